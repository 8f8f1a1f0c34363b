package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the opening image with a scrollable story text
 */
public final class OpeningScreen extends Screen implements Scene {

    private Image openingImage;
    private Image backgroundImage;
    private Image snowImage;
    private Image menuKeyImage;
    private Image nextKeyImage;
    private int progress = 0;
    private int delay = 100;
    private int lineCount;
    private String[] lines;
    private int visibleLines;
    private int margin = 20;
    private int listHeight;
    // How many lines of text can display on screen(multi-lines)
    private int pageRows;
    public static String[] storyTexts = new String[4];
    private int storyIndex = 0;
    private int topOffset = 0;
    public static final int[] arrowSize = new int[] { 8, 16 };
    private int arrowGap = 20;
    private int[] arrowPos = { 0, 0 };
    private int[] imagePos = { 25, 7 };

    /**
     * Loads the images and wraps the story text
     */
    public final void load() {
        try {

        	MainCanvas.getFont().currentColor = MainCanvas.fontColors[1];
        	progress = 20;
        	Thread.sleep(delay);
        	backgroundImage = Image.createImage("/result_bg.png");
            // Each group of four levels shares one story entry, so with four keys only levels
            // below 16 are valid.
            storyIndex = ((MainCanvas)manager).currentLevel / 4;            
            openingImage = Image.createImage(new StringBuffer().append("/").append("opening.jpg").toString());
            lines = MainCanvas.getFont().wrapText(MainCanvas.toLineBreaks(storyTexts[storyIndex]), getWidth() - topOffset - margin);
            lineCount = lines.length;
            progress = 50;
            Thread.sleep(delay);
            snowImage = Image.createImage("/result_snow.png");
            progress = 80;
            Thread.sleep(delay);
            menuKeyImage = Image.createImage("/softkey_menu_left.png");
            // This is the space left for text under the opening image, the soft keys and one font
            // line. pageRows is how many lines fit in it.
            listHeight = this.getAvailableHeight() - openingImage.getHeight() - menuKeyImage.getHeight()
                    - MainCanvas.getFont().getHeight() * 1;
            pageRows = listHeight / MainCanvas.getFont().getHeight();
            // visibleLines is the index one past the last line shown; it starts at a full page or
            // at all lines.
            if (lineCount > pageRows) {
                visibleLines = pageRows;
            } else {
                visibleLines = lineCount;
            }
            progress = 100;
            Thread.sleep(delay);
            nextKeyImage = Image.createImage("/softkey_next_right.png");
            arrowPos[0] = getWidth() - (arrowSize[1] >> 1);
            arrowPos[1] = this.getAvailableHeight() - arrowGap - nextKeyImage.getHeight() * 2;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unloads all resources for this screen
     */
    public final void unload() {
    	openingImage = null;
    	backgroundImage = null;
    	snowImage = null;
    	menuKeyImage= null;
    	nextKeyImage = null;
    	// Throws if load() failed before lines was set.
    	for(int i=0; i<lines.length; ++i)
    		lines[i] = null;
    	
    	lines = null;
    	

    	System.gc();
    }

    /**
     * Empty method because this screen not needs update
     */
    public final void update() {
    }

    /**
     * Draws the opening image, story text, soft keys and scroll arrows
     */
    public final void paint(Graphics g) {
        if(openingImage != null) {
            g.drawImage(openingImage, 0, imagePos[0], Graphics.LEFT | Graphics.TOP);

            // Draw top bar
            ((MainCanvas)manager).paintTopBar(g);

            int i;
            // Tiles only whole background widths, so a remainder narrower than one tile stays
            // unpainted.
            for (i = 0; i < getWidth() / backgroundImage.getWidth(); i++) {
                g.drawImage(backgroundImage, (backgroundImage.getWidth() * i), openingImage.getHeight()
                        + snowImage.getHeight(), 20);
            }
            g.drawImage(snowImage, 0, openingImage.getHeight(), Graphics.LEFT | Graphics.TOP);
            paintSoftKeys(g);
            paintLines(g);

            // The up arrow shows when lines above are hidden, and the down arrow shows when lines
            // below remain.
            if (pageRows != lineCount) {
                if (visibleLines > pageRows) {
                    paintUpArrow(g);
                }
                if (visibleLines < lineCount) {
                    paintDownArrow(g);
                }
            }
        }
    }

    /**
     * Draws "^" on upper side
     * 
     * @param g
     */
    public final void paintUpArrow(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillTriangle(arrowPos[0], arrowPos[1], arrowPos[0] - (arrowSize[1] >> 1), arrowPos[1] + arrowSize[0],
                arrowPos[0] + (arrowSize[1] >> 1), arrowPos[1] + arrowSize[0]);
    }

    /**
     * Draws "v" on down side
     * 
     * @param g
     */
    public final void paintDownArrow(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillTriangle(arrowPos[0] - (arrowSize[1] >> 1), arrowPos[1] + arrowSize[0] + arrowGap, arrowPos[0],
                arrowPos[1] + arrowSize[0] * 2 + arrowGap, arrowPos[0] + (arrowSize[1] >> 1), arrowPos[1] + arrowSize[0]
                        + arrowGap);
    }

    /**
     * Writes lines
     * 
     * @param g
     */
    public final void paintLines(Graphics g) {
        int j = 0;
        // Draws up to a page of lines ending just before visibleLines, with a row pitch of the
        // font height plus lineSpacing.
        for (int i = Math.max(0, visibleLines - pageRows); i < visibleLines; i++) {
            MainCanvas.getFont().draw(g, lines[i], margin / 4,   openingImage.getHeight() +
                     (MainCanvas.getFont().getHeight()+MainCanvas.lineSpacing) * (j + 1), Graphics.LEFT | Graphics.TOP);
            j++;
        }
    }

    /**
     * Paints soft keys with texts
     * 
     * @param g
     */
    public final void paintSoftKeys(Graphics g) {
        g.drawImage(menuKeyImage, 0, this.getAvailableHeight() - menuKeyImage.getHeight(), Graphics.LEFT | Graphics.TOP);

        g.drawImage(nextKeyImage, getWidth() - nextKeyImage.getWidth(), this.getAvailableHeight()
                - nextKeyImage.getHeight(), Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Scrolls the text up or down
     */
    public final void onKey(int key, long eventTime) {
        if (lineCount > pageRows) {
            if ((key == -1) && (visibleLines > pageRows)) {
                visibleLines--;
            }
            if ((key == -2) && (visibleLines < lineCount)) {
                visibleLines++;
            }
        }
    }

    public final void onCommand(int key, String cmd) {
        if (key == -6) {
            if (cmd.equals("Menu")) {
            	((MainCanvas)manager).showDialog(this, 16); 
            }
        } else if (key == -7) {
            if (cmd.equals("Next")) {
            	// A won level goes to the nickname form; otherwise it goes back to the
            	// introduction.
            	if(((MainCanvas)manager).allLevelsWon)
            	{
                    DialogManager.route(new Message(1, "Nickname Form", "0".getBytes(),
                            null), this, manager);
            	}
            	else
            	{
                    DialogManager.route(new Message(1, "Introduction", "0".getBytes(),
                            null), this, manager);
            	}
                manager.closeNamedWidget(name);
            }
        }

    }

    /**
     * @return the progress
     */
    public final int getProgress() {
        return progress;
    }

}
