/*
 * Shows the result screen after a level, with a picture and scrollable text chosen by whether the
 * level was won. load reads a result code from the Message, picks the win or lose text and picture
 * for the current level, wraps the text into lines and works out how many lines fit. paint draws
 * nothing until load has set the picture; after that it draws the scene, a window of lines and
 * scroll arrows, and onKey moves that window. onCommand either swaps in bonus text once or routes
 * to the next scene and closes this one. progress tells a loader how far load has got.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntermizzoScreen extends Screen implements Scene {
    private Image levelImage;
    private Image backgroundTile;
    private Image snowImage;
    private Image leftSoftkeyImage;
    private Image rightSoftkeyImage;
    private Message result;
    /**
     * load raises this in stages (10, 30, 50, 80, 90, 100), and getProgress returns it.
     */
    private int progress = 0;
    /**
     * Milliseconds load sleeps between stages.
     */
    private int loadDelay = 100;
    /**
     * Rows are indexed by currentLevel - 1, so 13 rows cover levels 1 to 13. Column 0 is read when
     * resultCode is 0, column 1 otherwise.
     */
    public static String[][] resultTexts = new String[13][2];
    private String[][] imagePaths = new String[13][2];
    private int resultCode;
    private int lineCount;
    private String[] lines;
    private String[] bonusLines;
    /**
     * Exclusive end of the drawn window of lines. Scrolling keeps it between visibleLineCount and
     * lineCount.
     */
    private int lastVisibleLine;
    private int margin = 20;
    private int textAreaHeight;
    private int visibleLineCount;
    private int bonusShown = 0;
    private int bonusIndex = 0;
    private int textInset = 0;
    /**
     * Only index 1 is read here, as the gap between the picture and the first text row.
     */
    private int[] textPadding = {8, 10};
    public static String[] bonusTexts = new String[3];
    /**
     * Index 0 is a scroll arrow's height and index 1 its base width.
     */
    public static final int[] arrowSizes = {8, 16};
    private int arrowGap = 40;
    /**
     * Tip x and y of the up arrow. The down arrow is placed from the same point, arrowGap lower.
     */
    private int[] arrowPosition = {0, 0};

    /**
     * Rows repeat every four levels: rows 0, 4 and 8 share the level01 pictures, and so on, while
     * row 12 has its own pair.
     */
    public final void initImagePaths() {
        this.imagePaths[0][0] = "/level01_win.jpg";
        this.imagePaths[0][1] = "/level01_lose.jpg";
        this.imagePaths[4][0] = "/level01_win.jpg";
        this.imagePaths[4][1] = "/level01_lose.jpg";
        this.imagePaths[8][0] = "/level01_win.jpg";
        this.imagePaths[8][1] = "/level01_lose.jpg";
        this.imagePaths[1][0] = "/level02_win.jpg";
        this.imagePaths[1][1] = "/level02_lose.jpg";
        this.imagePaths[5][0] = "/level02_win.jpg";
        this.imagePaths[5][1] = "/level02_lose.jpg";
        this.imagePaths[9][0] = "/level02_win.jpg";
        this.imagePaths[9][1] = "/level02_lose.jpg";
        this.imagePaths[2][0] = "/level03_win.jpg";
        this.imagePaths[2][1] = "/level03_lose.jpg";
        this.imagePaths[6][0] = "/level03_win.jpg";
        this.imagePaths[6][1] = "/level03_lose.jpg";
        this.imagePaths[10][0] = "/level03_win.jpg";
        this.imagePaths[10][1] = "/level03_lose.jpg";
        this.imagePaths[3][0] = "/level04_lose.jpg";
        this.imagePaths[3][1] = "/level04_lose.jpg";
        this.imagePaths[7][0] = "/level04_lose.jpg";
        this.imagePaths[7][1] = "/level04_lose.jpg";
        this.imagePaths[11][0] = "/level04_lose.jpg";
        this.imagePaths[11][1] = "/level04_lose.jpg";
        this.imagePaths[12][0] = "/level04_win.jpg";
        this.imagePaths[12][1] = "/level04_lose.jpg";
    }

    public IntermizzoScreen(Message result) {
        this.result = result;
    }

    @Override
    public final void load() {
        try {
            MainCanvas.getFont().currentColor = MainCanvas.fontColors[1];
            this.backgroundTile = Image.createImage("/result_bg.png");
            this.progress = 10;
            Thread.sleep(this.loadDelay);
            initImagePaths();
            // 0 picks the win column of resultTexts and imagePaths; any other value picks column
            // 1.
            this.resultCode = this.result.readInt();
            this.progress = 30;
            Thread.sleep(this.loadDelay);
            // Wrap width is the screen width less textInset and margin, so a 240 pixel screen
            // gives 220 pixels.
            this.lines = MainCanvas.getFont().wrapText(MainCanvas.toLineBreaks(resultTexts[((MainCanvas) super.manager).currentLevel - 1][this.resultCode == 0 ? 0 : 1]), getWidth() - this.textInset - this.margin);
            this.levelImage = Image.createImage(this.imagePaths[((MainCanvas) super.manager).currentLevel - 1][this.resultCode == 0 ? 0 : 1]);
            this.lineCount = this.lines.length;
            this.progress = 50;
            Thread.sleep(this.loadDelay);
            this.snowImage = Image.createImage("/result_snow.png");
            this.progress = 80;
            Thread.sleep(this.loadDelay);
            this.leftSoftkeyImage = Image.createImage("/softkey_menu_left.png");
            // every fourth level, when won, has an extra bonus text shown after the result text
            if (((MainCanvas) super.manager).currentLevel % 4 == 0 && this.resultCode == 0 && this.bonusShown == 0) {
                // Integer division groups levels by four: resume levels 1-4 give 0, 5-8 give 1 and
                // 9-12 give 2, matching the three bonusTexts.
                this.bonusIndex = (((MainCanvas) super.manager).getResumeLevel() - 1) / 4;
                this.bonusLines = MainCanvas.getFont().wrapText(MainCanvas.toLineBreaks(bonusTexts[this.bonusIndex]), getWidth() - this.textInset - this.margin);
            }
            this.progress = 90;
            Thread.sleep(this.loadDelay);
            this.rightSoftkeyImage = Image.createImage("/softkey_next_right.png");
            // Puts the Message back at its start so it can be read again.
            this.result.rewind();
            this.textAreaHeight = (getAvailableHeight() - this.levelImage.getHeight()) - this.leftSoftkeyImage.getHeight();
            this.textAreaHeight -= MainCanvas.getFont().getHeight();
            this.visibleLineCount = this.textAreaHeight / MainCanvas.getFont().getHeight();
            // The window starts at the top, showing all lines if they fit and visibleLineCount
            // lines otherwise.
            if (this.lineCount > this.visibleLineCount) {
                this.lastVisibleLine = this.visibleLineCount;
            } else {
                this.lastVisibleLine = this.lineCount;
            }
            // x is half the base width from the right edge, so the base's right corner meets the
            // edge. y sits arrowGap plus two softkey heights above the bottom.
            this.arrowPosition[0] = getWidth() - (arrowSizes[1] / 2);
            this.arrowPosition[1] = getAvailableHeight() - this.arrowGap;
            this.arrowPosition[1] = this.arrowPosition[1] - (this.rightSoftkeyImage.getHeight() * 2);
            this.progress = 100;
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    @Override
    public final void unload() {
        // After this, levelImage is null, so paint draws nothing.
        for (int i = 0; i < this.lines.length; i++) {
            this.lines[i] = null;
        }
        for (int i2 = 0; i2 < this.imagePaths.length; i2++) {
            this.imagePaths[i2][0] = null;
            this.imagePaths[i2][1] = null;
        }
        this.imagePaths = null;
        this.lines = null;
        this.bonusLines = null;
        this.imagePaths = null;
        this.levelImage = null;
        this.backgroundTile = null;
        this.snowImage = null;
        this.leftSoftkeyImage = null;
        this.rightSoftkeyImage = null;
        this.result = null;
        System.gc();
    }

    @Override
    public final void update() {
    }

    @Override
    public final void paint(Graphics g) {
        if (this.levelImage != null) {
            // Anchor 20 is Graphics.TOP | LEFT, as in every drawImage call here.
            g.drawImage(this.levelImage, 0, 0, 20);
            ((MainCanvas) super.manager).paintTopBar(g);
            // The loop runs width / tile width times in integer division, so e.g. 240 / 64 draws 3
            // tiles under the picture.
            for (int i = 0; i < getWidth() / this.backgroundTile.getWidth(); i++) {
                g.drawImage(this.backgroundTile, this.backgroundTile.getWidth() * i, this.levelImage.getHeight(), 20);
            }
            // The snow strip's bottom lines up with the picture's bottom edge, so it overlays the
            // picture.
            g.drawImage(this.snowImage, 0, this.levelImage.getHeight() - this.snowImage.getHeight(), 20);
            drawSoftkeys(g);
            drawText(g);
            // The up arrow shows once the window has moved past the first lines; the down arrow
            // shows while lines remain below it.
            if (this.lastVisibleLine > this.visibleLineCount) {
                drawUpArrow(g);
            }
            if (this.lastVisibleLine < this.lineCount) {
                drawDownArrow(g);
            }
        }
    }

    public final void drawSoftkeys(Graphics g) {
        g.drawImage(this.leftSoftkeyImage, 0, getAvailableHeight() - this.leftSoftkeyImage.getHeight(), 20);
        g.drawImage(this.rightSoftkeyImage, getWidth() - this.rightSoftkeyImage.getWidth(), getAvailableHeight() - this.rightSoftkeyImage.getHeight(), 20);
    }

    public final void drawText(Graphics g) {
        int i = 0;
        // Draws the window that ends before lastVisibleLine and starts visibleLineCount lines
        // earlier, never below 0. With lastVisibleLine 12 and 9 visible, lines 3 to 11 are drawn,
        // each row stepping down by the line height plus MainCanvas.lineSpacing.
        int max = Math.max(0, this.lastVisibleLine - this.visibleLineCount);
        for (int i2 = max; i2 < this.lastVisibleLine; i2++) {
            // x is margin / 4, which is 5 pixels. Rows start half a font height plus
            // textPadding[1] below the picture.
            MainCanvas.getFont().draw(g, this.lines[i2], this.margin / 4, this.levelImage.getHeight() + this.textPadding[1] + (MainCanvas.getFont().getHeight() / 2) + ((MainCanvas.getFont().getHeight() + MainCanvas.lineSpacing) * i), 20);
            i++;
        }
    }

    @Override
    public final void onKey(int key, long eventTime) {
        // Keys scroll only when the text is longer than the window. Key -2 moves the window down
        // one line and key -1 moves it back up, within the bounds of lastVisibleLine.
        if (this.lineCount > this.visibleLineCount) {
            if (key == -2) {
                if (this.lastVisibleLine < this.lineCount) {
                    this.lastVisibleLine++;
                }
            }
            if (key == -1 && this.lastVisibleLine > this.visibleLineCount) {
                this.lastVisibleLine--;
            }
        }
    }

    public final void drawUpArrow(Graphics g) {
        g.setColor(255, 255, 255);
        // The triangle's tip is at arrowPosition, and its base is 16 wide and 8 pixels lower.
        g.fillTriangle(this.arrowPosition[0], this.arrowPosition[1], this.arrowPosition[0] - (arrowSizes[1] / 2), this.arrowPosition[1] + arrowSizes[0], this.arrowPosition[0] + (arrowSizes[1] / 2), this.arrowPosition[1] + arrowSizes[0]);
    }

    public final void drawDownArrow(Graphics g) {
        g.setColor(255, 255, 255);
        // The base is at arrowPosition y + 8 + arrowGap and the tip 8 pixels below it, so this
        // triangle points down.
        g.fillTriangle(this.arrowPosition[0] - (arrowSizes[1] / 2), this.arrowPosition[1] + arrowSizes[0] + this.arrowGap, this.arrowPosition[0], this.arrowPosition[1] + (arrowSizes[0] * 2) + this.arrowGap, this.arrowPosition[0] + (arrowSizes[1] / 2), this.arrowPosition[1] + arrowSizes[0] + this.arrowGap);
    }

    @Override
    public final void onCommand(int id, String label) {
        // Command -6 opens dialog 16 over this screen.
        if (id == -6) {
            ((MainCanvas) super.manager).showDialog(this, 16);
        }
        if (id == -7) {
            // On a won level that is a multiple of four, the first -7 shows the bonus lines
            // prepared in load. Setting bonusShown to 1 makes the next -7 take the branches below.
            if (((MainCanvas) super.manager).currentLevel % 4 == 0 && this.resultCode == 0 && this.bonusShown == 0) {
                try {
                    this.levelImage = Image.createImage("/level04_win.jpg");
                } catch (Exception e) {
                }
                this.bonusShown = 1;
                this.bonusIndex = (((MainCanvas) super.manager).getResumeLevel() - 1) / 4;
                this.lines = this.bonusLines;
                this.lineCount = this.lines.length;
                if (this.lineCount > this.visibleLineCount) {
                    this.lastVisibleLine = this.visibleLineCount;
                } else {
                    this.lastVisibleLine = this.lineCount;
                }
            } else if (this.resultCode == 0 && ((MainCanvas) super.manager).currentLevel < ((MainCanvas) super.manager).getLevelCount()) {
                if (((MainCanvas) super.manager).currentLevel % 4 == 0) {
                    byte[] bytes = String.valueOf(((MainCanvas) super.manager).currentLevel).getBytes();
                    DialogManager.route(new Message(1, "open end", bytes, null), this, super.manager);
                } else {
                    byte[] bytes2 = String.valueOf(((MainCanvas) super.manager).currentLevel).getBytes();
                    DialogManager.route(new Message(1, "Introduction", bytes2, null), this, super.manager);
                }
                super.manager.closeNamedWidget(super.name);
            } else if (((MainCanvas) super.manager).currentLevel == ((MainCanvas) super.manager).getLevelCount() && this.resultCode == 0) {
                ((MainCanvas) super.manager).allLevelsWon = true;
                DialogManager.route(new Message(1, "open end", null, null), this, super.manager);
                super.manager.closeNamedWidget(super.name);
            } else {
                ((MainCanvas) super.manager).returnMenu = 0;
                // Any other case, such as a lost level, resets returnMenu and routes to the "Nickname
                // Form".
                DialogManager.route(new Message(1, "Nickname Form", null, null), this, super.manager);
                super.manager.closeNamedWidget(super.name);
            }
        }
    }

    @Override
    public final int getProgress() {
        return this.progress;
    }
}
