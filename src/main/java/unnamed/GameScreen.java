/*
 * Runs a minigame screen as a numbered state machine. setGameState performs each transition's side
 * effects and then calls the subclass hook onGameStateChanged. update advances timed states
 * against stateTime and polls getOutcome (which returns 0 unless overridden) while in play (state
 * 2). onKey drives the help, ready and result flows, and paint draws the subclass scene plus an
 * overlay for the current state. Subclasses feed lives, score and countdown through setLives,
 * setDisplayScore and startTimer, and draw the HUD with paintLives, paintClock and paintScore.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends Screen
  implements Scene
{
  /**
   * Shared by every instance and refreshed by load with the width and available height; paint
   * centres the overlay texts on it, so it holds the last loaded screen's size.
   */
  public static int[] screenSize = new int[2];
  /**
   * Size in pixels of the help panel; load centres it and derives the text area and wrap width
   * from it.
   */
  private final int[] boardSize = { 200, 200 };

  /**
   * load overwrites both values, so only the life bar's right-aligned x and bottom y computed
   * there are used.
   */
  public int[] lifeBarPos = { 172, 287 };
  public int[] clockPos = { 185, 1 };
  /**
   * paintScore subtracts half the font height from the y value, so it is the vertical centre of
   * the score text.
   */
  public int[] scorePos = { 120, 12 };

  public static String howToPlayTitle;
  public static String keysTitle;

  private String messageText;
  private String helpText;

  /**
   * Starts at 0, the how-to-play text; onKey moves to 1 by direct assignment, and the other
   * changes in this class go through setGameState so its side effects and onGameStateChanged run.
   */
  public int gameState = 0;

  /**
   * Highest lives count seen by setLives; paintLives uses its sign to choose a layout.
   */
  private int maxLives;
  public int lives;
  public int displayScore = 0;

  private int[] textPos = new int[2];
  private int offsetY = 0;
  public Stopwatch timer;
  private String currentText;
  private BitmapFont font;
  private String[] lines;
  private int[] titlePos = new int[2];
  private int[] textArea = new int[2];
  private int visibleLines;
  private boolean timerRunning = false;
  /**
   * Time in milliseconds when the current timed state began; update compares it with the delays
   * below, and paint waits 200 ms from it in state 8.
   */
  private long stateTime;
  /**
   * Zero-based count of levels passed, shown as subLevel + 1 in the level text and compared with
   * maxLevels.
   */
  private int subLevel;
  public int maxLevels = 1;
  public Image bearImage;
  public Image clockImage;
  public Image scoreImage;
  public Image clockNumberImage;
  public Image lifeNumberImage;

  public static Random random = new Random(System.currentTimeMillis());

  /**
   * Overlay texts for states 4 and 13, 5 and 14, 3, 6 and 12 in that order; they draw as empty
   * strings until assigned.
   */
  public static String readyText = "";
  public static String goText = "";
  public static String levelText = "";
  public static String clearText = "";
  public static String lostLifeText = "";

  /**
   * Milliseconds update waits before leaving states 5 and 14, state 6, and state 12 respectively.
   */
  private int menuDelay = 1000;
  private int levelDelay = 2000;
  private int failDelay = 3500;

  private boolean useAltTexts;
  private String wonText = "";
  private String lostText = "";

  private String altWonText = "";
  private String altLostText = "";

  /**
   * While true, key code -5 does nothing in any state.
   */
  private boolean keyLocked;
  public static String gameOverText;
  public static String[] goodResultTexts = new String[3];

  private int margin = 0;

  /**
   * Index of the first wrapped line drawn in the help panel, held by onKey between 0 and
   * lines.length - visibleLines.
   */
  private int scrollOffset = 0;

  public GameScreen(String screenName, String messageText, String helpText, int levels, int variant)
  {
    super(screenName);
    font = MainCanvas.getFont();
    this.messageText = messageText;
    this.helpText = helpText;
    maxLevels = levels;

  }

  /**
   * Drops references for garbage collection; load must not run afterwards, since it writes into
   * textPos, titlePos and textArea, which are now null.
   */
  public void unload()
  {
    messageText = null;
    helpText = null;
    textPos = null;
    timer = null;
    currentText = null;
    lines = null;
    titlePos = null;
    textArea = null;
    bearImage = null;
  }

  /**
   * Each text must hold the separator "--" that showResultMessage splits on.
   */
  public final void setResultTexts(String won, String lost)
  {
    wonText = won;
    lostText = lost;
  }

  /**
   * Computes the help layout; e.g. on a 240 by 320 screen with offsetY 0 the panel starts at (20,
   * 60), the title at (25, 90) and the text area is 190 by 165, the height being 165 on any
   * screen.
   */
  public void load()
  {
    screenSize[0] = getWidth();
    screenSize[1] = getAvailableHeight();
    textPos[0] = ((getWidth() - boardSize[0]) / 2);
    textPos[1] = ((getAvailableHeight() - boardSize[1]) / 2 + offsetY);

    // Wraps to the panel width less 10 pixels of padding on each side and the margin, so 180
    // pixels while margin is 0.
    lines = font.wrapText(MainCanvas.toLineBreaks(messageText), boardSize[0] - 10 - 10 - margin);
    scrollOffset = 0;
    titlePos[0] = (textPos[0] + 5);
    titlePos[1] = (20 + textPos[1] + 10);

    textArea[0] = (boardSize[0] - 10);
    textArea[1] = (boardSize[1] + textPos[1] - 5 - (20 + textPos[1] + 10));
    // The life bar placement below reads both lifeNumberImage and bearImage, so both resources
    // must load.
    try
    {
      lifeNumberImage = Image.createImage("/life_number.png");
    } catch (Exception localException) {
    }
    try {
      bearImage = Image.createImage("/bear.png");
    } catch (Exception localException1) {
    }
    // How many wrapped lines fit in the text area height; onKey scrolls only when lines exceed it.
    visibleLines = WidgetRenderer.rowsFor(textArea[1]);

    lifeBarPos[1] = getAvailableHeight();
    // Leaves room at the right edge for the bear and three digit cells, each one eleventh of the
    // number strip; e.g. width 240, a 110-pixel strip and a 20-pixel bear give x = 240 - 30 - 20 =
    // 190.
    lifeBarPos[0] = (getWidth() - (lifeNumberImage.getWidth() / 11) * 3 - bearImage.getWidth());
  }

  /**
   * Run on entering state 10; with bearImage null, paintLives draws nothing.
   */
  private void hideBear() {
    bearImage = null;
    ((MainCanvas)manager).clearMessage();
  }

  /**
   * The guard lets only state 2 through; there it resumes a started countdown and the sound.
   */
  public final void onEnter()
  {
    if ((gameState == 0) || (gameState == 1) || (gameState == 9) || (gameState == 15) || 
      (gameState != 2))
      return;
    if ((timer != null) && (timerRunning))
      timer.resume(); 
    resumeSound();
  }

  /**
   * In states other than 0, 1, 9 and 15 it pauses any countdown and the sound.
   */
  public final void onExit()
  {
    if ((gameState == 0) || (gameState == 1) || (gameState == 9) || (gameState == 15)) {
      return;
    }
    if (timer != null)
      timer.pause(); 
    pauseSound();
  }

  /**
   * Sets the flag that paintClock and the state 2 resume rely on; the clock images load only on
   * the first call, and a failed load leaves paintClock drawing nothing.
   */
  public final void startTimer(long duration)
  {
    timerRunning = true;
    timer = Stopwatch.countdownFrom(duration);

    if (clockImage == null)
    {
      try {
        clockImage = Image.createImage("/clock.png");
        clockNumberImage = Image.createImage("/clock_number.png");
      }
      catch (Exception localException) {
      }
    }
  }

  /**
   * Outcome 1 counts as won; every other value, including 0, gives the lost text.
   */
  public final String getResultText() {
    if (getOutcome() == 1)
      return wonText;
    return lostText;
  }

  public final String getAltResultText() {
    if (getOutcome() == 1)
      return altWonText;
    return altLostText;
  }

  /**
   * Valid only in state 2 or 6; e.g. "Well done--Next time" gives the title "Well done" and body
   * "Next time", while a text without "--" makes substring throw.
   */
  public final void showResultMessage() throws IllegalStateException {
    if ((gameState == 2) || (gameState == 6)) {
      String optionText = null;
      if (!useAltTexts)
        optionText = getResultText();
      else
        optionText = getAltResultText();
      // option text has the form "title--body"
      int separatorIndex = optionText.indexOf("--");
      String titlePart = optionText.substring(0, separatorIndex);
      String bodyPart = optionText.substring(separatorIndex + 2);
      ((MainCanvas)manager).setMessage(titlePart, MainCanvas.toLineBreaks(bodyPart));
      // State 8 gives paint about 200 ms before it moves on to state 9.
      setGameState(8);
      return;
    }

    throw new IllegalStateException();
  }

  public final void setLives(int count) {
    // maxLives keeps the highest value ever passed in, while lives follows every change,
    // including the decrement on entering state 12.
    if (maxLives < count)
      maxLives = count;
    lives = count;
  }

  /**
   * The score digit image loads once, on the first call; paintScore draws the score itself with
   * the font.
   */
  public final void setDisplayScore(int score)
  {
    if (scoreImage == null) {
      try {
        scoreImage = Image.createImage("/score_number.png");
      }
      catch (Exception localException) {
      }
    }
    displayScore = score;
  }

  /**
   * Result codes read by checkOutcome: 0 keeps playing, 1 clears the level, -2 loses a life and -1
   * shows the result message.
   */
  public int getOutcome()
  {
    return 0;
  }

  public abstract void onGameStateChanged();

  public abstract void onTimeout();

  /**
   * Called from state 9; e.g. score 150 with 2 lives gives a body of 0, separator, 150, separator,
   * 2.
   */
  public final void showResult()
  {
    Message resultMsg = null;
    // The body starts with "1" and plain newlines when lives is 0, otherwise with "0" and
    // the platform line separator, followed by both scores.
    if (lives == 0)
      resultMsg = new Message(2, "Intermizzo",
        new StringBuffer().append("1\n").append(displayScore).append("\n").append(lives).toString()
        .getBytes(), null);
    else
      resultMsg = new Message(2, "Intermizzo", new StringBuffer().append("0").append(Message.getLineSeparator()).append(displayScore).append(Message.getLineSeparator()).append(lives).toString().getBytes(), null);
    // The message is routed before this screen closes and playback stops.
    DialogManager.route(resultMsg, this, manager);
    manager.closeNamedWidget(name);
    ((MainCanvas)manager).pausePlayback();
    ((MainCanvas)manager).stopPlayback();
  }

  /**
   * Outside states 0, 1, 9 and 11 keys only skip waits, turning 4 into 5 and 13 into 14; otherwise
   * key codes -2 and -1 scroll down and up and -5 confirms.
   */
  public void onKey(int keyCode, long eventTime)
  {
    if ((gameState != 0) && (gameState != 9) && (gameState != 11) && (gameState != 1)) {
      if (gameState == 4) {
        setGameState(5);
      } else {
        if (gameState != 13) return;
        setGameState(14);
      }

      return;
    }

    switch (keyCode) {
    case -2:
      if (gameState == 9) {
        ((MainCanvas)manager).scrollMessage(keyCode, eventTime);
        return;
      }
      if (visibleLines >= lines.length)
        return;
      // Stops at the last full page: with 10 lines and 6 visible rows the offset rises to 4 and
      // stays there.
      scrollOffset = (scrollOffset == lines.length - visibleLines ? lines.length - visibleLines : scrollOffset + 1);
      return;
    case -1:
      if (gameState == 9) {
        ((MainCanvas)manager).scrollMessage(keyCode, eventTime);
        return;
      }
      // Scrolling up stops at 0.
      scrollOffset = (scrollOffset == 0 ? 0 : scrollOffset - 1); break;
    case -5:
      if (keyLocked) break;
      if (gameState == 0) {
      // Direct assignment, so no setGameState side effects or onGameStateChanged; the panel
      // switches to the help text from the top.
      gameState = 1;
      lines = font.wrapText(MainCanvas.toLineBreaks(helpText), boardSize[0] - 10 - 10 - margin);
      scrollOffset = 0; return;
    }
      if (gameState == 1) {
      manager.popLabel();
      manager.pushLabels("Menu", "Back");
      // A single-level game skips the level intro (3) and goes straight to ready (4).
      if (maxLevels == 1)
        setGameState(4);
      else
        setGameState(3);
      return;
    }
      if (gameState == 11) {
      manager.popLabel();
      manager.pushLabels("Menu", "Back");
      // Confirming in state 11 returns to play and restarts sound.
      setGameState(2);
      resumeSound();
      return;
    }
      if (gameState != 9) break;
      if (getOutcome() == 1) {
      showResult();
      return;
    }
      // In state 9 the result is shown on outcome 1, or when no lives remain; otherwise the key is
      // ignored.
      if (lives != 0) break; showResult();
    }
  }

  /**
   * Per-frame game logic; update calls it in states 4 to 7 and 12 to 14, and in state 2 while
   * getOutcome is 0.
   */
  public abstract void updateGame();

  /**
   * In state 2 a non-zero outcome changes state instead of running updateGame for that frame.
   */
  private void checkOutcome()
  {
    if (gameState == 2) {
      int outcome = getOutcome();
      if (outcome == 0) {
        updateGame();
      } else if (outcome == -2)
        setGameState(12);
      else if (outcome == 1) {
        setGameState(6);
      }
      else if (outcome == -1)
        showResultMessage();
    }
  }

  /**
   * States without a branch here, such as 0, 1, 3, 8 and 9, neither advance nor call updateGame.
   */
  public final void update()
  {
    if (gameState == 6) {
      // State 6 advances to the next level's screen only after levelDelay and while levels remain;
      // updateGame keeps running during the wait.
      if ((System.currentTimeMillis() - stateTime > levelDelay) && 
        (subLevel < maxLevels)) {
        setGameState(3);
      }
      updateGame();
    } else if (gameState == 7) {
      updateGame();
    } else if ((gameState == 4) || (gameState == 13)) {
      updateGame();
    } else if (gameState == 12) {
      // After failDelay, outcome -1 returns straight to play; any other outcome goes to state 13 and
      // reports the timeout.
      if (System.currentTimeMillis() - stateTime > failDelay) {
        if (getOutcome() == -1)
          setGameState(2);
        else {
          setGameState(13);
          onTimeout();
        }
      }
      updateGame();
    } else if ((gameState == 5) || (gameState == 14)) {
      // The go text stays for menuDelay before play resumes.
      if (System.currentTimeMillis() - stateTime > menuDelay)
        setGameState(2);
      updateGame();
    } else {
      if (gameState != 2) return;
      checkOutcome();
    }
  }

  public final void setGameState(int newState)
  {
    // Assigned first, so a nested call below replaces it; the outer call then ends with the nested
    // state still set, and the hook sees that final state.
    gameState = newState;
    if (gameState == 2) {
      // timerRunning is set only by startTimer, so a game without a countdown skips the resume.
      if (timerRunning)
        timer.resume();
    } else if (gameState == 10)
      hideBear();
    else if (gameState == 6) {
      // Entering state 6 counts a level; on the last level it shows the result message at once, which
      // sets state 8.
      if (subLevel < maxLevels - 1) {
        subLevel += 1;
        stateTime = System.currentTimeMillis();
      } else {
        showResultMessage();
      }
      pauseSound();
    } else if (gameState == 7) {
      // State 7 is transient: it counts a level and re-enters immediately as state 3, so onGameStateChanged
      // runs for both.
      subLevel += 1;
      setGameState(3);
      pauseSound();
    } else if ((gameState == 3) || (gameState == 4) || (gameState == 13) || (gameState == 5) || (gameState == 14) || (gameState == 8)) {
      if (gameState == 5)
        resumeSound();
      // Restarts the clock that update and paint compare with the delays; entering state 5 also
      // restarts sound.
      stateTime = System.currentTimeMillis();
    } else if (gameState == 12) {
      if (timer != null)
        timer.pause();
      // A lost round costs one life and pauses the clock until state 2 is entered again.
      setLives(lives - 1);
      stateTime = System.currentTimeMillis();
    } else if ((this.gameState != 0) && (gameState != 11) && (gameState != 1)) {
      // Of the remaining states only 9 acts here, removing a soft key label and pausing; others
      // such as 15 go straight to the hook.
      if (this.gameState == 9) {
        manager.popLabel();
        onExit();
        pauseSound();
      }
    } else {
      // States 0, 1 and 11 land here: they drop a soft key label and pause sound, and in state 11
      // onExit also pauses the countdown.
      manager.popLabel();
      onExit();
      pauseSound();
    }

    // onGameStateChanged runs after every transition, including the nested ones above.
    onGameStateChanged();
    // Closing comes after the hook, so the subclass sees state 10 first.
    if (gameState == 10) {
      manager.popLabel();
      manager.closeNamedWidget(name);
    }
  }

  /**
   * The subclass scene is drawn first and the state overlay on top.
   */
  public final void paint(Graphics g)
  {
    paintScene(g);
    if ((gameState == 0) || (gameState == 1)) {
      if (gameState == 0) {
        currentText = howToPlayTitle;
        font.currentColor = MainCanvas.fontColors[1];
      } else if (gameState == 1) {
        currentText = keysTitle;
        font.currentColor = MainCanvas.fontColors[1];
      }
      WidgetRenderer.drawPanel(g, currentText, textPos, boardSize, 
        20);
      font.currentColor = MainCanvas.fontColors[1];
      // The list shows wrapped lines from scrollOffset inside the text area below the title.
      WidgetRenderer.drawList(g, lines, scrollOffset, titlePos, 
        textArea);
    } else {
      if ((gameState == 11) || (gameState == 9) || (gameState == 15)) {
        ((MainCanvas)manager).paintMessage(g);
        return;
      }
      if (gameState == 8) {
        // Moves on once more than 200 ms have passed since state 8 began; nothing is drawn over
        // the scene in state 8.
        if (stateTime - System.currentTimeMillis() + 200L < 0L)
          setGameState(9);
      } else
      {
        // the blinking texts alternate between two font colours
        int value;
        if (gameState == 6) {
          // Colour 1 when getResumeLevel is a multiple of 4, otherwise colour 0, so the text
          // blinks as that value changes.
          if (((MainCanvas)manager).getResumeLevel() % 4 == 0) value = 1; else {
            value = 0;
          }
          font.currentColor = MainCanvas.fontColors[value];
          font.draw(g, clearText, (screenSize[0] - font.measure(clearText)) / 2, screenSize[1] / 2, 20);
        }
        else if (gameState == 3) {
          value = ((MainCanvas)manager).getResumeLevel() % 4;
          // A remainder of 0 or 3 picks colour 1, and 1 or 2 picks colour 0.
          if ((value == 0) || (value == 3) || (value == 7) || (value == 11)) value = 1;
          else
            value = 0;
          font.currentColor = MainCanvas.fontColors[value];
          // Centred on the width of levelText plus " 3" rather than on the drawn text, so the
          // position is the same for every level number.
          font.draw(g, new StringBuffer().append(levelText).append(" ").append(subLevel + 1).toString(), (screenSize[0] - font.measure(new StringBuffer().append(levelText).append(" 3").toString())) / 2, screenSize[1] / 2, 20);
        } else {
          if ((gameState == 4) || (gameState == 13)) {
            value = ((MainCanvas)manager).getResumeLevel() % 4;
            if ((value == 0) || (value == 3) || (value == 7) || (value == 11)) value = 1;
            else
              value = 0;
            font.currentColor = MainCanvas.fontColors[value];
            // Centred horizontally on the screen width, with its top at half the screen height.
            font.draw(g, readyText, (screenSize[0] - font.measure(readyText)) / 2, screenSize[1] / 2, 20);
            return;
          }
          if ((gameState == 5) || (gameState == 14)) {
            value = ((MainCanvas)manager).getResumeLevel() % 4;
            if ((value == 0) || (value == 3) || (value == 7) || (value == 11)) value = 1;
            else
              value = 0;
            font.currentColor = MainCanvas.fontColors[value];
            font.draw(g, goText, (screenSize[0] - font.measure(goText)) / 2, screenSize[1] / 2, 20);
            return;
          }
          if (gameState == 12) {
            value = ((MainCanvas)manager).getResumeLevel() % 4;
            if ((value == 0) || (value == 3) || (value == 7) || (value == 11)) value = 1;
            else
              value = 0;
            font.currentColor = MainCanvas.fontColors[value];
            // Drawn for the failDelay period while update waits in state 12.
            font.draw(g, lostLifeText, (screenSize[0] - font.measure(lostLifeText)) / 2, screenSize[1] / 2, 20);
          }
        }
      }
    }
  }

  public abstract void paintScene(Graphics g);

  /**
   * Draws nothing once bearImage is null, as after state 10 or unload.
   */
  public final void paintLives(Graphics g)
  {
    if (bearImage == null) {
      return;
    }

    // With maxLives of 0 or more, one bear plus a digit count is drawn; the per-life bear row is
    // used only while maxLives is negative.
    if (maxLives > -1) {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT; the bear ends 2 pixels above lifeBarPos[1] and
      // the count starts 2 pixels to its right.
      g.drawImage(bearImage, lifeBarPos[0], 
        lifeBarPos[1] - bearImage.getHeight() - 2, 20);
      drawLivesCount(g, lives, lifeBarPos[0] + (
        bearImage.getWidth() + 2), lifeBarPos[1] - 
        bearImage.getHeight());
    } else {
      // One bear per life, 1 pixel apart, with their tops at lifeBarPos[1].
      for (int i = 0; i < lives; i++)
        g.drawImage(bearImage, lifeBarPos[0] + i * (
          bearImage.getWidth() + 1), lifeBarPos[1], 20);
    }
  }

  /**
   * Shows whole seconds from timer.getElapsed(); e.g. 12345 ms is drawn as 12.
   */
  public final void paintClock(Graphics g) {
    if ((!timerRunning) || (clockImage == null) || (clockNumberImage == null))
      return;
    g.drawImage(clockImage, clockPos[0], clockPos[1], 20);
    drawNumber(g, (int)(timer.getElapsed() / 1000L), clockPos[0] + clockImage
      .getWidth(), clockPos[1]);
  }

  /**
   * The image is a strip of 11 equal cells and digit d uses cell d + 1; e.g. with a 110-pixel
   * strip, 42 draws cell 5 at xOffset and cell 3 at xOffset + 10. A negative number fails in
   * Integer.parseInt on the "-" sign.
   */
  public final void drawNumber(Graphics g, int number, int xOffset, int yOffset)
  {
    String str = Integer.toString(number);
    for (int i = 0; i < str.length(); i++) {
      int digit = Integer.parseInt(str.substring(i, i + 1));
      g.drawRegion(clockNumberImage, (digit + 1) * clockNumberImage
        .getWidth() / 11, 0, clockNumberImage
        .getWidth() / 11, clockNumberImage
        .getHeight(), 0, xOffset + i * clockNumberImage
        .getWidth() / 11, yOffset, 20);
    }
  }

  /**
   * Cell 0 of the strip is drawn first at xOffset, and each digit follows one cell further right
   * using the same d + 1 cell rule as drawNumber.
   */
  public final void drawLivesCount(Graphics g, int number, int xOffset, int yOffset)
  {
    String str = Integer.toString(number);
    g.drawRegion(lifeNumberImage, 0, 0, 
      lifeNumberImage.getWidth() / 11, 
      lifeNumberImage.getHeight(), 0, xOffset, yOffset, 
      20);
    for (int i = 0; i < str.length(); i++) {
      int digit = Integer.parseInt(str.substring(i, i + 1));
      g.drawRegion(lifeNumberImage, (digit + 1) * lifeNumberImage
        .getWidth() / 11, 0, lifeNumberImage
        .getWidth() / 11, lifeNumberImage
        .getHeight(), 0, xOffset + i * lifeNumberImage
        .getWidth() / 11 + lifeNumberImage
        .getWidth() / 11, yOffset, 20);
    }
  }

  /**
   * The score is drawn as decimal text in font colour 1.
   */
  public final void paintScore(Graphics g) {
    font.currentColor = MainCanvas.fontColors[1];
    font.draw(g, Long.toString(displayScore), scorePos[0], 
      scorePos[1] - font.getHeight() / 2, 20);
  }

  public abstract int getProgress();

  public final void pauseSound()
  {
    ((MainCanvas)manager).pausePlayback();
  }

  /**
   * Resuming plays the clip MainCanvas holds as pending.
   */
  public final void resumeSound() {
    ((MainCanvas)manager).playPendingClip();
  }
}
