/*
 * Static helpers that draw a framed panel and a text list with an optional scrollbar, using the
 * font that MainCanvas gives when this class is first used. Positions are passed as p = {x, y} and
 * sizes as s = {width, height}.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WidgetRenderer {

    private static BitmapFont font = MainCanvas.getFont();
    public static int padding = 3;

    /**
     * Draws a white fill, a black outer border and three inset borders at 2, 3 and 4 px. With a
     * title, a bar of height h sits at inset 5 with the title centred in it; for example, s[0] 100
     * and title width 40 put the title at p[0]+30.
     */
    public static final void drawPanel(Graphics g, String title, int[] p, int[] s, int h) {
        g.setColor(0xffffff);
        g.fillRect(p[0], p[1], s[0], s[1]);

        g.setColor(0x000000);
        g.drawRect(p[0], p[1], s[0], s[1]);

        g.setColor(0xb1b0b0);
        g.drawRect(p[0] + 2, p[1] + 2, s[0] - 4, s[1] - 4);

        g.setColor(0x968f88);
        g.drawRect(p[0] + 3, p[1] + 3, s[0] - 6, s[1] - 6);

        g.setColor(0x383838);
        g.drawRect(p[0] + 4, p[1] + 4, s[0] - 8, s[1] - 8);

        if (title != null) {
            g.setColor(0x5a94f9);
            g.fillRect(p[0] + 5, p[1] + 5, s[0] - 9, h);

            g.setColor(0x383838);
            g.fillRect(p[0] + 5, h + p[1] + 5, s[0] - 9, 3);

            font.currentColor = MainCanvas.fontColors[0];

            font.draw(g, title, p[0] + 5 + (s[0] - 9 - font.measure(title)) / 2,
                    p[1] + 5 + (h - font.getHeight()) / 2, Graphics.TOP
                    | Graphics.LEFT);
        }
    }

    public static final void drawList(Graphics g, String[] items, int start, int[] p, int[] s) {
        drawScrollList(g, items, null, start, p, s, false);
    }

    /**
     * Rows that fit in the height; with font height 12 and padding 3, a height of 60 gives 4.
     */
    public static final int rowsFor(int height) {
        return height / (font.getHeight() + padding);
    }

    public static final void drawScrollList(Graphics g, String[] items,
            Image[] icos, int start, int[] p, int[] s, boolean drawScroll) {
        int h;
        int rows = rowsFor(s[1]);
        font.currentColor = MainCanvas.fontColors[1];
        // Draws from index start, so start plus rows must not pass items.length when the list is
        // longer than rows. Icons shift the text right by their width plus twice the padding.
        for (int j = 0; j < Math.min(rows, items.length); j++) {
            if (icos != null) {
                g.drawImage(icos[start + j], p[0] + 5 + padding, p[1] + padding + j * padding + j * font.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            font.draw(g, items[start + j], (p[0])
                    + 5
                    + (icos == null ? 0
                    : icos[start + j].getWidth() + 2 * padding),
                    p[1] + padding
                    + j
                    * padding
                    + j
                    * font.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
        }
        if (rows < items.length) {
            // The thumb height splits the track into one step per start value: 10 items, 4 rows
            // and height 60 give 7 steps of 8 px, so start 3 puts the thumb 24 px down.
            h = start * (s[1] / (items.length - rows + 1));
            int thumbHeight = s[1] / (items.length - rows + 1);
            g.setColor(0xffffff);
            g.fillRect(s[0] + p[0] - 3, p[1], 3,
                    s[1]);

            g.setColor(0x5a94f9);
            g.fillRect(s[0] + p[0] - 3, p[1] + h,
                    3, thumbHeight);
        }
    }
}
