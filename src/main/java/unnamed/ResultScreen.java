/*
 * Shows a level's text page under a character picture. load wraps introTexts[currentLevel] into
 * lines and sizes a scrolling window to the space left. It raises loadProgress through 20, 50, 80
 * and 100, sleeping between steps, and getProgress reports each step. paint draws the picture,
 * tiled background, snow, soft keys, the visible lines and scroll arrows. onKey moves the window,
 * and onCommand reacts to the Menu and Next soft keys.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResultScreen extends Screen
  implements Scene
{
  private Image characterImage;
  private Image resultBgImage;
  private Image snowImage;
  private Image softkeyLeftImage;
  private Image nextImage;
  private int loadProgress = 0;
  /**
   * Milliseconds slept after each progress step in load.
   */
  private int loadDelay = 100;

  /**
   * Number of wrapped lines; scrolling and the arrows compare it with pageRows.
   */
  private int lineCount;

  private String[] wrappedLines;

  /**
   * Exclusive end index of the visible lines, from min(pageRows, lineCount) up to lineCount.
   */
  private int windowEnd;

  /**
   * Taken off the wrap width, and a quarter of it, 5 pixels, is the left inset of each drawn line.
   */
  private int lineMargin = 20;
  private int listBottom;
  private int pageRows;

  public static String[] introTexts = new String[12];
  private int lineGapFactor = 2;
  private int scrollOffset = 0;
  /**
   * Index 0 is an arrow's height and index 1 its base width.
   */
  public static final int[] arrowSize = { 8, 16 };
  /**
   * Vertical distance between the up arrow's base and the down arrow's base.
   */
  private int arrowGap = 50;
  private int[] arrowPos = { 0, 0 };

  /**
   * Only titlePos[0] is read, as the y offset of the character image and of the background and
   * snow drawn with it.
   */
  private int[] titlePos = { 25, 7 };
  /**
   * Any exception prints its trace and stops loading, leaving the later images null; paint draws
   * only once characterImage exists.
   */
  public final void load()
  {
    try
    {
      MainCanvas.getFont().currentColor = MainCanvas.fontColors[1]; 
      loadProgress = 20;
      Thread.sleep(loadDelay);

      resultBgImage = Image.createImage("/result_bg.png");
      // The text and the character image are both chosen by currentLevel, so introTexts and
      // introImages must have an entry for each level.
      wrappedLines = MainCanvas.getFont().wrapText(MainCanvas.toLineBreaks(introTexts[((MainCanvas)manager).currentLevel]), getWidth() - scrollOffset - lineMargin);
      characterImage = Image.createImage(new StringBuffer().append("/").append(MainCanvas.introImages[((MainCanvas)manager).currentLevel]).toString());

      lineCount = wrappedLines.length;
      loadProgress = 50;
      Thread.sleep(loadDelay);

      snowImage = Image.createImage("/result_snow.png");
      loadProgress = 80;
      Thread.sleep(loadDelay);

      softkeyLeftImage = Image.createImage("/softkey_menu_left.png");
      // Space for text is what remains after the character image, the soft key bar and two spare
      // font rows; pageRows is how many rows fit in it.
      listBottom = getAvailableHeight() - characterImage.getHeight() - 
        softkeyLeftImage.getHeight() - MainCanvas.getFont().getHeight() * lineGapFactor;
      // E.g. available height 300, a 150-pixel character image, a 30-pixel soft key image and a
      // 12-pixel font give listBottom 300 - 150 - 30 - 24 = 96 and 8 rows.
      pageRows = (listBottom / MainCanvas.getFont().getHeight());

      // The window starts on the first page.
      if (lineCount > pageRows)
        windowEnd = pageRows;
      else
        windowEnd = lineCount;
      loadProgress = 100;
      Thread.sleep(loadDelay);

      nextImage = Image.createImage("/softkey_next_right.png");
      // The arrows are centred 8 pixels in from the right edge, above the bottom by arrowGap plus
      // two soft key heights.
      arrowPos[0] = (getWidth() - arrowSize[1] / 2);
      arrowPos[1] = (getAvailableHeight() - arrowGap - nextImage.getHeight() * 2);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Needs the wrap from load, since wrappedLines is read without a null check.
   */
  public final void unload()
  {
    characterImage = null;
    resultBgImage = null;
    snowImage = null;
    softkeyLeftImage = null;
    nextImage = null;
    for (int i = 0; i < wrappedLines.length; i++) {
      wrappedLines[i] = null;
    }
    wrappedLines = null;
    System.gc();
  }

  public final void update()
  {
  }

  public final void paint(Graphics g) {
    if (characterImage != null) {
      g.drawImage(characterImage, 0, titlePos[0], 20);
      ((MainCanvas)manager).paintTopBar(g);

      // Only whole tiles are drawn: a 240-pixel screen and a 100-pixel tile give 2 copies.
      for (int i = 0; i < getWidth() / resultBgImage.getWidth(); i++) {
        g.drawImage(resultBgImage, resultBgImage.getWidth() * i, 
          characterImage.getHeight() + titlePos[0], 20);
      }
      // The snow is bottom-aligned with the character image.
      g.drawImage(snowImage, 0, characterImage.getHeight() - 
        snowImage.getHeight() + 
        titlePos[0], 20);
      drawSoftKeys(g);
      drawLines(g);

      // scroll arrows only when the text does not fit
      if (pageRows != lineCount)
      {
        if (windowEnd > pageRows) {
          drawUpArrow(g);
        }
        if (windowEnd < lineCount) {
          drawDownArrow(g);
        }
      }
    }
  }

  public final void drawUpArrow(Graphics g)
  {
    g.setColor(255, 255, 255);
    // Apex at arrowPos with the 16-pixel base 8 pixels below, so it points up.
    g.fillTriangle(arrowPos[0], arrowPos[1], 
      arrowPos[0] - arrowSize[1] / 2, arrowPos[1] + arrowSize[0], 
      arrowPos[0] + arrowSize[1] / 2, arrowPos[1] + arrowSize[0]);
  }

  public final void drawDownArrow(Graphics g) {
    g.setColor(255, 255, 255);
    // Mirrors the up arrow arrowGap pixels lower, pointing down.
    g.fillTriangle(arrowPos[0] - arrowSize[1] / 2, arrowPos[1] + arrowSize[0] + arrowGap, 
      arrowPos[0], arrowPos[1] + arrowSize[0] * 2 + arrowGap, 
      arrowPos[0] + arrowSize[1] / 2, 
      arrowPos[1] + arrowSize[0] + arrowGap);
  }

  public final void drawLines(Graphics g) {
    MainCanvas.getFont().currentColor = MainCanvas.fontColors[1];

    // windowEnd marks the end of the window, so the pageRows lines just before it are drawn;
    // e.g. 12 lines, 5 rows, windowEnd 8 draws lines 3 to 7.
    int startIndex = Math.max(0, windowEnd - pageRows);
    int rowCount = 0;

    for (int i = startIndex; i < windowEnd; i++) {
      // Row r's top is the image height plus the font height plus (font height + lineSpacing) × (r
      // + 1), so even the first row sits two font rows below the image.
      MainCanvas.getFont().draw(g, wrappedLines[i], lineMargin / 4, 
        characterImage.getHeight() + MainCanvas.getFont().getHeight() + (
        MainCanvas.getFont().getHeight() + MainCanvas.lineSpacing) * (rowCount + 1), 
        20);

      rowCount++;
    }
  }

  public final void drawSoftKeys(Graphics g)
  {
    g.drawImage(softkeyLeftImage, 0, getAvailableHeight() - 
      softkeyLeftImage.getHeight(), 20);

    g.drawImage(nextImage, getWidth() - nextImage.getWidth(), 
      getAvailableHeight() - 
      nextImage.getHeight(), 20);
  }

  public final void onKey(int keyCode, long eventTime) {
    // Scrolling moves the window end between pageRows and lineCount, and only when the text
    // overflows.
    if (lineCount > pageRows) {
      if (keyCode == -1) {
        if (windowEnd > pageRows)
          windowEnd -= 1;
      }

      if (keyCode == -2)
        if (windowEnd < lineCount)
          windowEnd += 1;
    }
  }

  /**
   * Acts only while the inherited state is 5; -6 with Menu opens dialog 16, and -7 with Next
   * routes a type 1 message whose body is the level number as decimal text, then closes this
   * screen.
   */
  public final void onCommand(int keyCode, String command)
  {
    if (state == 5) {
      if (keyCode == -6) {
        if (command.equals("Menu")) {
          ((MainCanvas)manager).showDialog(this, 16);
        }
      } else if ((keyCode == -7) && 
        (command.equals("Next"))) {
        DialogManager.route(new Message(1, "Minigame",
          String.valueOf(((MainCanvas)manager).currentLevel).getBytes(), null), this, manager);
        manager.closeNamedWidget(name);
      }
    }
  }

  public final int getProgress() {
    return loadProgress;
  }
}
