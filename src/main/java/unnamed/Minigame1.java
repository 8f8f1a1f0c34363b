/*
 * Runs a timed minigame in one of three modes set by start(), with four limbs whose hit counts in
 * hitsLeft must all be driven to zero. In mode 1, keypad key 1, 3, 7 or 9 scores only while the
 * matching randomly chosen icon is shown. In mode 2, key -5 scores when the energy bar is full and
 * a marker walking a 69-point loop is inside a limb's index window. In mode 3, such a press starts
 * a random countdown, and the release must land near its end. Calls are expected in this order:
 * constructor, start(), load(), then updateGame(), paintScene() and the key handlers; getOutcome()
 * reports the end and unload() drops the images.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Minigame1 extends GameScreen
{
    /**
     * Index 0 is played on every scoring press and index 1 on a miss; load() preloads both through
     * MainCanvas.
     */
    private String[] soundFiles = {"/success.mid", "/fail.mid"};
    private int emptyCounter;
    /**
     * Arm and leg images hold three frames side by side: 1 is set on a scoring press, 0 on release
     * while hits remain, and 2 on release once that limb's count is zero. The mirrored sprites
     * reuse the same image with a mirror transform.
     */
    private Sprite leftArmSprite;
    private Sprite leftLegSprite;
    private Sprite mirroredArmSprite;
    private Sprite mirroredLegSprite;
    /**
     * headSprite1 has three frames and headSprite2 two; headUp picks which one paintArmsAndLegs
     * draws.
     */
    private Sprite headSprite1;
    private Sprite headSprite2;
    private Sprite ropeUpSprite;
    private Sprite ropeDownMirrorSprite;
    private Sprite ropeDownSprite;
    /**
     * Icon sprites exist only in mode 1; each has two frames, which updateGame alternates through
     * setIconFrame.
     */
    private Sprite icon1Sprite;
    private Sprite icon1MirrorSprite;
    private Sprite icon2Sprite;
    private Sprite icon2MirrorSprite;
    private Image iconImage;
    private Image pathBearImage;
    private Image circleImage;
    private Image softkeyLeftImage;
    private Image energyImage;
    /**
     * Current marker point in pathPoints, from 0 to 68; it wraps at either end.
     */
    private int pathIndex = 0;
    /**
     * Whole seconds counted in mode 3 since the press; paintTimer uses it to show what is left.
     */
    private int elapsedSeconds;
    private String resultText = "";
    /**
     * Set to 1 while a mode 3 countdown is pending and 0 otherwise. At 1 the bar and marker stand
     * still and paintScene shows the countdown.
     */
    private int pendingAction = 0;
    /**
     * Holds each image in turn during load() and ends as the background that paintScene draws
     * first.
     */
    private Image currentImage;
    private int loadProgress;
    /**
     * Pause in ms after each loading step.
     */
    private int loadDelay = 100;
    /**
     * Index into hitsLeft and timerPositions for the running countdown; 4 means none.
     */
    private int selectedSlot = 4;
    /**
     * Timer length for each mode, indexed by levelMode - 1.
     */
    private int[] levelTimesMs = {60000, 60000, 60000};
    /**
     * Half-width in ms of the mode 3 release window around timeLimitMs.
     */
    private int tolerance = 200;
    /**
     * Hits each limb needs in each mode: 7 in mode 1, 3 in mode 2 and 1 in mode 3.
     */
    private int[] levelCounts = {7, 3, 1};
    private int levelMode = 1;
    /**
     * Time in ms between the mode 3 press and the release of key -5.
     */
    private long holdDuration = 0L;
    private int barSpacing = 4;
    private int barGap = 1;
    /**
     * Starts at 20, so the first mode 1 update picks an icon at once.
     */
    private int tickCounter = 20;
    /**
     * Values 0 to 3 pick the limb whose icon shows and whose key scores in mode 1; 4 shows no
     * icon.
     */
    private int activeIconIndex = 0;
    /**
     * Length of the mode 3 countdown, from 2000 to 5000 ms, set by startCountdown.
     */
    private int timeLimitMs = 0;
    private int toggleState = 0;
    /**
     * Time of the mode 3 press; 0 means no press is being timed.
     */
    private long pressStartTime;
    private int iconWidth = 38;
    /**
     * Limb and head positions are fixed screen coordinates for each sprite's top-left corner.
     */
    private int[] armPosition = {36, 87};
    private int[] mirroredArmPosition = {143, 87};
    private int[] legPosition = {31, 175};
    private int[] mirroredLegPosition = {118, 175};
    private boolean headUp = true;
    private int[] headPosition = {82, 80};
    /**
     * The constructor subtracts this once from every path point.
     */
    private int[] pathOffset = {10, 23};
    private int[] barSize = {4, 7};
    /**
     * RGB rows: row 0 is used while the bar fills and row 2 once it is full.
     */
    private int[][] barColors = {{238, 134, 30}, {34, 151, 221}, {0, 255, 64}};
    /**
     * Points the marker moves per update; load() sets it to 1.
     */
    private int pathStep = levelMode;
    /**
     * Energy bar fill, from 0 to maxProgress; each 10 units draws one segment, so 160 gives 16
     * segments.
     */
    private int progress;
    private int maxProgress = 160;
    private int[] circlePosition = {25, 80};
    private int[] ropeUpLeftPosition = {35, 87};
    private int[] ropeUpRightPosition = {183, 87};
    private int[] ropeDownLeftPosition = {32, 265};
    private int[] ropeDownRightPosition = {140, 265};
    /**
     * Equals the 69 entries of pathPoints; the constructor shifts exactly that many.
     */
    private int pathLength = 69;
    /**
     * Where paintTimer draws the countdown for each of the slots 0 to 3.
     */
    private int[][] timerPositions = {{15, 110}, {210, 110}, {15, 252}, {210, 252}};
    /**
     * Inclusive pathIndex windows. Row 0 scores the left leg (slot 2), row 1 the left arm (slot
     * 0), row 2 the mirrored arm (slot 1) and row 3 the mirrored leg (slot 3).
     */
    private int[][] zoneRanges = {{4, 7}, {23, 26}, {45, 49}, {62, 65}};
    /**
     * Shared by all instances and indexed by the constructor's pMode.
     */
    public static String[] playInstructions = new String[3];
    public static String[] keyInstructions = new String[3];
    /**
     * Closed loop the marker follows in modes 2 and 3.
     */
    private int[][] pathPoints = {{117, 270}, {107, 269}, {96, 267}, {86, 264}, {78, 260}, {72, 257}, {68, 254}, {63, 250}, {57, 245}, {52, 240},
            {47, 234}, {44, 229}, {41, 223}, {38, 218}, {36, 214}, {34, 206}, {32, 200}, {31, 191}, {30, 182}, {31, 171}, {32, 162}, {35, 154},
            {37, 148}, {40, 142}, {43, 137}, {46, 131}, {51, 126}, {56, 120}, {61, 115}, {65, 112}, {71, 108}, {76, 105}, {84, 102}, {94, 98},
            {106, 95}, {117, 94}, {127, 95}, {138, 97}, {146, 99}, {151, 101}, {158, 104}, {164, 108}, {170, 112}, {175, 116}, {180, 121},
            {184, 125}, {188, 130}, {191, 135}, {194, 140}, {196, 144}, {200, 154}, {203, 163}, {204, 172}, {205, 181}, {204, 193}, {200, 210},
            {198, 217}, {195, 222}, {192, 228}, {189, 232}, {185, 237}, {180, 244}, {176, 247}, {171, 251}, {166, 255}, {160, 258}, {153, 262},
            {142, 266}, {133, 268}};
    private int direction = 1; // 1 - forward 0 - backward
    /**
     * Remaining hits per limb: 0 is the left arm, 1 the mirrored arm, 2 the left leg and 3 the
     * mirrored leg. A zero count makes paintScene draw that limb's rope.
     */
    private int[] hitsLeft = new int[4];
    private int layoutHeight;
	/**
	 * Score carried in through start(); paintScene and the result texts add this round's
	 * calculateScore result to it.
	 */
	private int baseScore = 0;
	public Minigame1(int pMode, int pLevel)
	{
		// pMode indexes playInstructions and keyInstructions, so it must be 0..2 and both arrays
		// must be filled first.
		super("level1", playInstructions[pMode], keyInstructions[pMode], 1, pLevel);

		// Shifts every point by pathOffset, so {117, 270} becomes {107, 247}. As an instance
		// field, pathPoints is fresh for each instance, so each point is shifted only once.
		for(int i = 0;i < pathLength;i++)
		{
			pathPoints[i][0] -= pathOffset[0];
			pathPoints[i][1] -= pathOffset[1];
		}
	}
	
    /**
     * Reports load() progress: 10, 20, 40, 60, 70, 80, 90, and then 100 once every resource has
     * loaded.
     */
    public final int getProgress()
    {
    	return loadProgress;
    }

	/**
	 * Must run before load(), which sizes hitsLeft and picks images by levelMode. Values outside
	 * 1..3 fail on levelCounts[levelMode - 1].
	 */
	public final void start(int pMode, int pScore, int pLives)
	{
		levelMode = pMode;

		setLives(pLives);

		baseScore = pScore;
		// Shows the carried score before this round adds anything.
		setDisplayScore(baseScore);
	}

    public final void load()
    {
        // Base loading runs first, then this screen's own resources.
        super.load();

        // getOutcome() counts this down before it reports a finished game.
        emptyCounter = 20;
        try
        {
            // Resets the marker step to 1 on every load, whatever the mode.
            pathStep = 1;
            // Every limb starts with the mode's count, for example 3 hits each in mode 2.
            for (int j = 0; j < hitsLeft.length; j++)
            {
                hitsLeft[j] = levelCounts[levelMode - 1];
            }
            currentImage = Image.createImage("/level1_leftarm.png");
            // Dividing the width by 3 splits the strip into its three frames; both arm sprites
            // share one image.
            leftArmSprite = new Sprite(currentImage, currentImage.getWidth() / 3, currentImage.getHeight());
            mirroredArmSprite = new Sprite(currentImage, currentImage.getWidth() / 3, currentImage.getHeight());
            mirroredArmSprite.setTransform(Sprite.TRANS_MIRROR);
            loadProgress = 10;
            // Each pause keeps loadProgress at its current value for at least loadDelay ms.
            Thread.sleep(loadDelay);
            currentImage = Image.createImage("/level1_leftleg.png");
            leftLegSprite = new Sprite(currentImage, currentImage.getWidth() / 3, currentImage.getHeight());
            mirroredLegSprite = new Sprite(currentImage, currentImage.getWidth() / 3, currentImage.getHeight());
            mirroredLegSprite.setTransform(Sprite.TRANS_MIRROR);
            loadProgress = 20;
            Thread.sleep(loadDelay);
            currentImage = Image.createImage("/level1_head1.png");
            headSprite1 = new Sprite(currentImage, currentImage.getWidth() / 3, currentImage.getHeight());
            // Mode 1 loads the icons here, and other modes load the bear, circle and energy images
            // below; the paint code branches on the same levelMode tests.
            if (levelMode == 1)
            {
                currentImage = Image.createImage("/level1_icon_2.png");
                icon1Sprite = new Sprite(currentImage, currentImage.getWidth() / 2, currentImage.getHeight());
                icon1MirrorSprite = new Sprite(currentImage, currentImage.getWidth() / 2, currentImage.getHeight());
                icon1MirrorSprite.setTransform(Sprite.TRANS_MIRROR);
            }
            loadProgress = 40;
            Thread.sleep(loadDelay);
            currentImage = Image.createImage("/level1_head2.png");
            // This head image is split into two frames rather than three.
            headSprite2 = new Sprite(currentImage, currentImage.getWidth() / 2, currentImage.getHeight());
            if (levelMode == 1)
            {
                currentImage = Image.createImage("/level1_icon_3.png");
                icon2Sprite = new Sprite(currentImage, currentImage.getWidth() / 2, currentImage.getHeight());
                icon2MirrorSprite = new Sprite(currentImage, currentImage.getWidth() / 2, currentImage.getHeight());
                icon2MirrorSprite.setTransform(Sprite.TRANS_MIRROR);
            }
            loadProgress = 60;
            Thread.sleep(loadDelay);
            currentImage = Image.createImage("/level1_rope_up.png");
            ropeUpSprite = new Sprite(currentImage, currentImage.getWidth(), currentImage.getHeight());
            currentImage = Image.createImage("/level1_rope_down.png");
            loadProgress = 70;
            Thread.sleep(loadDelay);
            ropeDownSprite = new Sprite(currentImage, currentImage.getWidth(), currentImage.getHeight());
            // Both down-rope sprites share one image; paintRopeDownRight applies the mirror
            // transform when it paints.
            ropeDownMirrorSprite = new Sprite(currentImage, currentImage.getWidth(), currentImage.getHeight());
            loadProgress = 80;
            Thread.sleep(loadDelay);
            softkeyLeftImage = Image.createImage("/softkey_menu_left.png");
            if (levelMode != 1)
            {
                pathBearImage = Image.createImage("/bear.png");
                circleImage = Image.createImage("/Level1_circle.png");
                energyImage = Image.createImage("/level1_energy.png");

            }
            loadProgress = 90;
            Thread.sleep(loadDelay);
            // The last image loaded stays in currentImage as the background.
            currentImage = Image.createImage("/level1_bg.jpg");
            if (levelMode == 1)
            {
                // All four icons share one spot, centered horizontally, because only one is drawn
                // at a time. It sits twice the softkey height plus layoutHeight above the bottom
                // of the available height.
                icon1Sprite.setPosition(getWidth() / 2 - iconWidth / 2, getAvailableHeight() - softkeyLeftImage.getHeight() * 2 - layoutHeight);
                icon1MirrorSprite.setPosition(getWidth() / 2 - iconWidth / 2, getAvailableHeight() - softkeyLeftImage.getHeight() * 2 - layoutHeight);
                icon2Sprite.setPosition(getWidth() / 2 - iconWidth / 2, getAvailableHeight() - softkeyLeftImage.getHeight() * 2 - layoutHeight);
                icon2MirrorSprite.setPosition(getWidth() / 2 - iconWidth / 2, getAvailableHeight() - softkeyLeftImage.getHeight() * 2 - layoutHeight);
                iconImage = Image.createImage("/level1_icon_1.png");
            }
			((MainCanvas)manager).loadClip(soundFiles[0]);
			((MainCanvas)manager).loadClip(soundFiles[1]);
            // Reached only if nothing above threw.
            loadProgress = 100;
        }
        catch (Exception e)
        {
            // On failure, loadProgress keeps the last value reached, and the timer and bar below
            // are still set up.
            e.printStackTrace();
        }
        startTimer(levelTimesMs[levelMode - 1]);
        // The bar starts full, so the first press in modes 2 and 3 can score at once.
        progress = maxProgress;
    }

    public final void onGameStateChanged()
    {
        // In game state 9, the shown score is refreshed to baseScore plus this round's bonus.
        if (gameState == 9)
        {
            setDisplayScore(baseScore + calculateScore(levelMode));
        }
    }

    public final void paintEnergyBar(Graphics g)
    {
        // The frame image is centered horizontally, 20 px above the bottom of the available
        // height.
        g.drawImage(energyImage, getWidth() / 2 - energyImage.getWidth() / 2, getAvailableHeight() - 20, Graphics.LEFT | Graphics.TOP);
        // Uses color row 0 while filling and row 2 once full.
        if (progress != maxProgress)
        {
            g.setColor(barColors[0][0],barColors[0][1],barColors[0][2]);
        }
        else
        {
            g.setColor(barColors[2][0],barColors[2][1],barColors[2][2]);
        }
        // Draws progress / 10 segments. Segment i sits at barSpacing * i + (i - 1) * barGap from
        // the frame's left edge: i = 1 at 4, i = 2 at 9 and i = 16 at 79.
        for (int i = 1; i <= progress / 10; i++)
        {
            g.fillRect(getWidth() / 2 - energyImage.getWidth() / 2 + barSpacing * i + (i - 1) * barGap, getAvailableHeight() - 20 + barSpacing, barSize[0], barSize[1]);
        }
    }

    public final void increaseBar()
    {
        // Adds 5 per call and clamps at maxProgress, so an empty bar fills in 32 calls.
        progress += 5;
        if (progress >= maxProgress)
        {
            progress = maxProgress;
        }
    }
    
    public final void onTimeout()
    {
        // Starts the round over: every count returns to the mode's value, limbs and head go to
        // frame 0, and a new full timer starts. Because no count is zero afterwards, every rope
        // disappears.
        for (int i = 0; i < 4; i++)
        {
            hitsLeft[i] = levelCounts[levelMode - 1];
        }
        mirroredArmSprite.setFrame(0);
        mirroredLegSprite.setFrame(0);
        leftArmSprite.setFrame(0);
        leftLegSprite.setFrame(0);
        headSprite1.setFrame(0);
        startTimer(levelTimesMs[levelMode - 1]);
    }

    public final void updateGame()
    {
        // The game advances only in game state 2.
        if (gameState == 2)
        {
            if (levelMode == 3)
            {
                // While a press is timed and within timeLimitMs, elapsedSeconds counts up.
                // Otherwise onTimeExpired runs, so in mode 3 timer.pause() is called on every tick
                // without a running countdown, and timer.resume() is called only from
                // startCountdown.
                if (pressStartTime > 0L && System.currentTimeMillis() - pressStartTime < timeLimitMs)
                {
                    // With a 3000 ms limit, elapsedSeconds becomes 1 on the first tick past 0 ms,
                    // 2 past 1000 ms and 3 past 2000 ms.
                    if (System.currentTimeMillis() - pressStartTime > 1000 * elapsedSeconds)
                    {
                        elapsedSeconds++;
                    }
                }
                else
                {
                    onTimeExpired();
                }
            }
            if (levelMode == 1)
            {
                // A new icon is picked every 21 calls: a value of 20 triggers a pick and resets
                // the counter to 0, and then it counts up from 1 to 20.
                if (tickCounter == 20)
                {
                    do
                    {
                        // The random draw gives 0 to 4. The loop draws again while it lands on a
                        // limb with no hits left, and it always stops on 4, which shows no icon.
                        activeIconIndex = Math.abs(random.nextInt() % 5);
                    }
                    while (activeIconIndex != 4 && hitsLeft[activeIconIndex] == 0);
                    tickCounter = 0;
                }
                else
                {
                    tickCounter++;
                }
                // Flips the icon frame when tickCounter is 3, 7, 11, 15 or 19.
                if (tickCounter % 4 == 3)
                {
                    toggleState = toggleState == 1 ? 0 : 1;
                    setIconFrame(toggleState);
                }
            }
            // The bar fills and the marker moves only while no countdown is pending.
            if (levelMode >= 2 && pendingAction == 0)
            {
                increaseBar();
                if (direction == 1)
                {
                    // Going forward past the last point wraps to 0, and going backward below 0
                    // wraps to 68, so with step 1 the marker runs 67, 68, 0.
                    if (pathIndex + pathStep <= pathPoints.length - 1)
                    {
                        pathIndex += pathStep;
                    }
                    else
                    {
                        pathIndex = 0;
                    }
                }
                else
                {
                    if (pathIndex - pathStep >= 0)
                    {
                        pathIndex -= pathStep;
                    }
                    else
                    {
                        pathIndex = pathPoints.length - 1;
                    }
                }

            }
        }
    }

    public final void paintScene(Graphics g)
    {
        // Draw order sets the layering: background, top bar, ropes under the limbs, clock, score,
        // softkey, the mode's items, the countdown, and lives last.
        g.drawImage(currentImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		
        ((MainCanvas)manager).paintTopBar(g);

        // A rope is drawn for each limb whose count has reached zero.
        if (hitsLeft[0] == 0)
        {
            paintRopeLeft(g);
        }
        if (hitsLeft[1] == 0)
        {
            paintRopeRight(g);
        }
        if (hitsLeft[2] == 0)
        {
            paintRopeDownLeft(g);
        }
        if (hitsLeft[3] == 0)
        {
            paintRopeDownRight(g);
        }
        paintArmsAndLegs(g);
        paintClock(g);
        paintScore(g);
        paintSoftkey(g);
        if (levelMode == 1)
        {
            g.drawImage(iconImage, getWidth() / 2 - iconImage.getWidth() / 2, getAvailableHeight() - softkeyLeftImage.getHeight() * 2 - layoutHeight, Graphics.LEFT | Graphics.TOP);
            paintActiveIcon(g);
        }
        if (levelMode >= 2)
        {
            paintEnergyBar(g);
            g.drawImage(circleImage, circlePosition[0], circlePosition[1], Graphics.LEFT | Graphics.TOP);
            // The bear image's top-left corner sits on the current shifted path point.
            g.drawImage(pathBearImage, pathPoints[pathIndex][0], pathPoints[pathIndex][1], Graphics.LEFT | Graphics.TOP);
        }
        // The countdown text shows only while a mode 3 countdown is pending.
        if (pendingAction == 1)
        {
            paintTimer(g);
        }
        paintLives(g);
    }

    public final void setIconFrame(int pFrame)
    {
        // Valid only in mode 1, where load() creates the icon sprites.
        icon1Sprite.setFrame(pFrame);
        icon1MirrorSprite.setFrame(pFrame);
        icon2Sprite.setFrame(pFrame);
        icon2MirrorSprite.setFrame(pFrame);
    }

    public final void paintActiveIcon(Graphics g)
    {
        // Slots 0 to 3 match the hitsLeft slots and keys 1, 3, 7 and 9; 4 or any other value draws
        // nothing.
        switch (activeIconIndex)
        {
            case 0:
                icon1Sprite.paint(g);
                break;
            case 1:
                icon1MirrorSprite.paint(g);
                break;
            case 2:
                icon2Sprite.paint(g);
                break;
            case 3:
                icon2MirrorSprite.paint(g);
                break;
        }
    }

    public final void paintSoftkey(Graphics g)
    {
        g.drawImage(softkeyLeftImage, 0, getAvailableHeight() - softkeyLeftImage.getHeight(), Graphics.LEFT | Graphics.TOP);
    }

    public final void paintArmsAndLegs(Graphics g)
    {
        // Positions are set again on every paint, and headUp picks which head sprite is drawn.
        leftArmSprite.setPosition(armPosition[0], armPosition[1]);
        leftArmSprite.paint(g);
        headSprite1.setPosition(headPosition[0], headPosition[1]);
        headSprite2.setPosition(headPosition[0], headPosition[1]);
        if (headUp)
        {
            headSprite1.paint(g);
        }
        else
        {
            headSprite2.paint(g);
        }
        leftLegSprite.setPosition(legPosition[0], legPosition[1]);
        leftLegSprite.paint(g);
        mirroredLegSprite.setPosition(mirroredLegPosition[0], mirroredLegPosition[1]);
        mirroredLegSprite.paint(g);
        mirroredArmSprite.setPosition(mirroredArmPosition[0], mirroredArmPosition[1]);
        mirroredArmSprite.paint(g);
    }

    public final void paintRopeLeft(Graphics g)
    {
        // ropeUpSprite serves both upper ropes, so each paint moves it first.
        ropeUpSprite.setPosition(ropeUpLeftPosition[0], ropeUpLeftPosition[1]);
        ropeUpSprite.paint(g);
    }

    public final void paintRopeRight(Graphics g)
    {
        ropeUpSprite.setPosition(ropeUpRightPosition[0], ropeUpRightPosition[1]);
        ropeUpSprite.paint(g);
    }

    public final void paintRopeDownLeft(Graphics g)
    {
        ropeDownSprite.setPosition(ropeDownLeftPosition[0], ropeDownLeftPosition[1]);
        ropeDownSprite.paint(g);
    }

    public final void paintRopeDownRight(Graphics g)
    {
        // The mirror is set before setPosition: a Sprite's setTransform can shift it to keep its
        // reference pixel in place, and the later setPosition pins it to the given corner.
        ropeDownMirrorSprite.setTransform(Sprite.TRANS_MIRROR);
        ropeDownMirrorSprite.setPosition(ropeDownRightPosition[0], ropeDownRightPosition[1]);
        ropeDownMirrorSprite.paint(g);
    }

    public final void onKeyRelease(int pKey, long pTimestamp)
    {
        if (gameState == 2)
        {
            // Mode 1: releasing a limb's key shows frame 0 while hits remain, or frame 2 once its
            // count is zero. Releasing an arm key also puts the head back up with headSprite1 at
            // frame 0.
            if (levelMode == 1)
            {
                if (pKey == Canvas.KEY_NUM1)
                {
                    if (hitsLeft[0] > 0)
                    {
                        leftArmSprite.setFrame(0);
                        headSprite1.setFrame(0);
                        headUp = true;
                    }
                    else
                    {
                        leftArmSprite.setFrame(2);
                        headSprite1.setFrame(0);
                        headUp = true;
                    }
                }
                if (pKey == Canvas.KEY_NUM3)
                {
                    if (hitsLeft[1] > 0)
                    {
                        mirroredArmSprite.setFrame(0);
                        headSprite1.setFrame(0);
                        headUp = true;
                    }
                    else
                    {
                        mirroredArmSprite.setFrame(2);
                        headSprite1.setFrame(0);
                        headUp = true;
                    }
                }
                if (pKey == Canvas.KEY_NUM7)
                {
                    if (hitsLeft[2] > 0)
                    {
                        leftLegSprite.setFrame(0);
                        headSprite1.setFrame(0);
                    }
                    else
                    {
                        leftLegSprite.setFrame(2);
                        headSprite1.setFrame(0);
                    }
                }
                if (pKey == Canvas.KEY_NUM9)
                {
                    if (hitsLeft[3] > 0)
                    {
                        mirroredLegSprite.setFrame(0);
                        headSprite1.setFrame(0);
                    }
                    else
                    {
                        mirroredLegSprite.setFrame(2);
                        headSprite1.setFrame(0);
                    }
                }
            }
            if (levelMode == 3)
            {
                if (pKey == -5)
                {
                    // Hold time runs from the press recorded in onKeysChanged. Clearing the start
                    // time means the next updateGame sees no timed press and runs onTimeExpired.
                    holdDuration = System.currentTimeMillis() - pressStartTime;
                    pressStartTime = 0L;
                }
                // a release of -5 close enough to the countdown end counts for the selected slot
                if (pKey == -5 && selectedSlot < 4 && timeLimitMs + tolerance > holdDuration && holdDuration > timeLimitMs - tolerance)
                {
                    // With timeLimitMs at 3000, a hold of 2850 ms lies strictly between 2800 and
                    // 3200 and scores; a hold of exactly 3200 ms does not.
                    hitsLeft[selectedSlot]--;
                    selectedSlot = 4;
                }
            }
            // Mode 2: any release of -5 settles all four limbs the same way, at frame 0 or 2
            // depending on the remaining count.
            if (levelMode == 2 && pKey == -5)
            {
                if (hitsLeft[0] > 0)
                {
                    leftArmSprite.setFrame(0);
                    headSprite1.setFrame(0);
                    headUp = true;
                }
                else
                {
                    leftArmSprite.setFrame(2);
                    headSprite1.setFrame(0);
                    headUp = true;
                }
                if (hitsLeft[1] > 0)
                {
                    mirroredArmSprite.setFrame(0);
                    headSprite1.setFrame(0);
                    headUp = true;
                }
                else
                {
                    mirroredArmSprite.setFrame(2);
                    headSprite1.setFrame(0);
                    headUp = true;
                }
                if (hitsLeft[2] > 0)
                {
                    leftLegSprite.setFrame(0);
                    headSprite1.setFrame(0);
                }
                else
                {
                    leftLegSprite.setFrame(2);
                    headSprite1.setFrame(0);
                }
                if (hitsLeft[3] > 0)
                {
                    mirroredLegSprite.setFrame(0);
                    headSprite1.setFrame(0);
                }
                else
                {
                    mirroredLegSprite.setFrame(2);
                    headSprite1.setFrame(0);
                }
            }
        }
    }

    private void onTimeExpired()
    {
        // Settles all four limbs the same way as a mode 2 release, clears the pending countdown
        // and pauses the timer. updateGame calls it on every mode 3 tick that has no timed press.
        if (hitsLeft[0] > 0)
        {
            leftArmSprite.setFrame(0);
            headSprite1.setFrame(0);
            headUp = true;
        }
        else
        {
            leftArmSprite.setFrame(2);
            headSprite1.setFrame(0);
            headUp = true;
        }
        if (hitsLeft[1] > 0)
        {
            mirroredArmSprite.setFrame(0);
            headSprite1.setFrame(0);
            headUp = true;
        }
        else
        {
            mirroredArmSprite.setFrame(2);
            headSprite1.setFrame(0);
            headUp = true;
        }
        if (hitsLeft[2] > 0)
        {
            leftLegSprite.setFrame(0);
            headSprite1.setFrame(0);
        }
        else
        {
            leftLegSprite.setFrame(2);
            headSprite1.setFrame(0);
        }
        if (hitsLeft[3] > 0)
        {
            mirroredLegSprite.setFrame(0);
            headSprite1.setFrame(0);
        }
        else
        {
            mirroredLegSprite.setFrame(2);
            headSprite1.setFrame(0);
        }
        pendingAction = 0;
        timer.pause();
    }

    private void startCountdown()
    {
        // Acts only after the caller has set pendingAction to 1. The limit is (|random % 4| + 2) *
        // 1000, so from 2000 to 5000 ms.
        if (pendingAction == 1)
        {
            timer.resume();
            timeLimitMs = (Math.abs(random.nextInt() % 4) + 2) * 1000;
            elapsedSeconds = 0;
        }
    }

    public final void paintTimer(Graphics g)
    {
        // Shows timeLimitMs / 1000 - (elapsedSeconds - 1): with a 3000 ms limit it reads 4 before
        // the first tick, then 3, 2 and 1.
        if (selectedSlot < 4)
        {
            MainCanvas.getFont().draw(g, String.valueOf(timeLimitMs / 1000 - (elapsedSeconds - 1)), timerPositions[selectedSlot][0], timerPositions[selectedSlot][1], Graphics.LEFT | Graphics.TOP);
        }
    }

    public final void toggleDirection()
    {
        if (direction == 1)
        {
            direction = 0;
        }
        else
        {
            direction = 1;
        }
    }

    /**
     * Mode 3 press, read from key state index 16. A hit here only starts a countdown; the limb's
     * count drops on release, in onKeyRelease.
     */
    public final void onKeysChanged(boolean[] pKeys)
    {
        if (gameState == 2 && pKeys[16] && levelMode == 3)
        {
            // Without a full bar a press scores nothing, and the fail clip plays only when no
            // countdown is pending.
            if (progress == maxProgress)
            {
                if (pathIndex >= zoneRanges[0][0] && pathIndex <= zoneRanges[0][1])
                {
                    // A limb with no hits left makes a press inside its window silent.
                    if (hitsLeft[2] > 0)
                    {
                        leftLegSprite.setFrame(1);
                        headSprite1.setFrame(1);
                        toggleDirection();
                        // pendingAction becomes 1 before startCountdown, which acts only when it
                        // is already 1. A press during a pending countdown still changes frames
                        // and direction here but starts no new countdown.
                        if (pendingAction == 0)
                        {
							((MainCanvas)manager).playClip(soundFiles[0],1);
                            pendingAction = 1;
                            selectedSlot = 2;
                            startCountdown();
                            pressStartTime = System.currentTimeMillis();
                        }
                    }
                }
                else if (pathIndex >= zoneRanges[1][0] && pathIndex <= zoneRanges[1][1])
                {
                    if (hitsLeft[0] > 0)
                    {
                        leftArmSprite.setFrame(1);
                        headSprite2.setFrame(0);
                        headUp = false;
                        toggleDirection();
                        if (pendingAction == 0)
                        {
							((MainCanvas)manager).playClip(soundFiles[0],1);
                            pendingAction = 1;
                            selectedSlot = 0;
                            startCountdown();
                            pressStartTime = System.currentTimeMillis();
                        }
                    }
                }
                else if (pathIndex >= zoneRanges[2][0] && pathIndex <= zoneRanges[2][1])
                {
                    if (hitsLeft[1] > 0)
                    {
                        mirroredArmSprite.setFrame(1);
                        headSprite2.setFrame(1);
                        headUp = false;
                        toggleDirection();
                        if (pendingAction == 0)
                        {
							((MainCanvas)manager).playClip(soundFiles[0],1);
                            pendingAction = 1;
                            selectedSlot = 1;
                            startCountdown();
                            pressStartTime = System.currentTimeMillis();
                        }
                    }
                }
                else if (pathIndex >= zoneRanges[3][0] && pathIndex <= zoneRanges[3][1])
                {
                    if (hitsLeft[3] > 0)
                    {
                        mirroredLegSprite.setFrame(1);
                        headSprite1.setFrame(2);
                        // Unlike the other windows, the direction flips here only when a new
                        // countdown starts.
                        if (pendingAction == 0)
                        {
							((MainCanvas)manager).playClip(soundFiles[0],1);
                            toggleDirection();
                            pendingAction = 1;
                            selectedSlot = 3;
                            startCountdown();
                            pressStartTime = System.currentTimeMillis();
                        }
                    }
                }
                else
                {
					((MainCanvas)manager).playClip(soundFiles[1],1);
                }
            }
            else if (pendingAction == 0)
            {
				((MainCanvas)manager).playClip(soundFiles[1],1);
            }
            // Any mode 3 press empties the bar, which refills only after the countdown clears
            // pendingAction.
            progress = 0;
        }
    }

    public final void onKey(int pKey, long pTimestamp)
    {
        if (gameState == 2)
        {
            // Mode 2: -5 scores immediately when the bar is full and the marker is inside the
            // window of a limb with hits left. That limb's count drops, its frames change and the
            // marker reverses.
            if (pKey == -5 && levelMode == 2)
            {
                if (progress == maxProgress)
                {
                    if (pathIndex >= zoneRanges[0][0] && pathIndex <= zoneRanges[0][1])
                    {
                        if (hitsLeft[2] > 0)
                        {
							((MainCanvas)manager).playClip(soundFiles[0],1);
                            leftLegSprite.setFrame(1);
                            headSprite1.setFrame(1);
                            hitsLeft[2]--;
                            toggleDirection();
                        }
                    }
                    else if (pathIndex >= zoneRanges[1][0] && pathIndex <= zoneRanges[1][1])
                    {
                        if (hitsLeft[0] > 0)
                        {
							((MainCanvas)manager).playClip(soundFiles[0],1);
                            leftArmSprite.setFrame(1);
                            headSprite2.setFrame(0);
                            headUp = false;
                            hitsLeft[0]--;
                            toggleDirection();
                        }
                    }
                    else if (pathIndex >= zoneRanges[2][0] && pathIndex <= zoneRanges[2][1])
                    {
                        if (hitsLeft[1] > 0)
                        {
							((MainCanvas)manager).playClip(soundFiles[0],1);
                            mirroredArmSprite.setFrame(1);
                            headSprite2.setFrame(1);
                            headUp = false;
                            hitsLeft[1]--;
                            toggleDirection();
                        }
                    }
                    else if (pathIndex >= zoneRanges[3][0] && pathIndex <= zoneRanges[3][1])
                    {
                        if (hitsLeft[3] > 0)
                        {
							((MainCanvas)manager).playClip(soundFiles[0],1);
                            mirroredLegSprite.setFrame(1);
                            headSprite1.setFrame(2);
                            hitsLeft[3]--;
                            toggleDirection();
                        }
                    }
                    else
                    {
						((MainCanvas)manager).playClip(soundFiles[1],1);
                    }
                }
                else
                {
					((MainCanvas)manager).playClip(soundFiles[1],1);
                }
                // The bar empties on every -5 press, hit or miss.
                progress = 0;
            }
            // Mode 1: only the key matching activeIconIndex scores. Other keys, or an index of 4,
            // do nothing and play no clip.
            if (levelMode == 1)
            {
                if (pKey == Canvas.KEY_NUM1 && activeIconIndex == 0)
                {
                    if (hitsLeft[0] > 0)
                    {
						((MainCanvas)manager).playClip(soundFiles[0],1);
                        leftArmSprite.setFrame(1);
                        headSprite2.setFrame(0);
                        headUp = false;

                        hitsLeft[0]--;
                    }
                }
                else if (pKey == Canvas.KEY_NUM3 && activeIconIndex == 1)
                {
                    if (hitsLeft[1] > 0)
                    {
						((MainCanvas)manager).playClip(soundFiles[0],1);
                        mirroredArmSprite.setFrame(1);
                        headSprite2.setFrame(1);
                        headUp = false;
                        hitsLeft[1]--;
                    }
                }
                else if (pKey == Canvas.KEY_NUM7 && activeIconIndex == 2)
                {
                    if (hitsLeft[2] > 0)
                    {
						((MainCanvas)manager).playClip(soundFiles[0],1);
                        leftLegSprite.setFrame(1);
                        headSprite1.setFrame(1);
                        hitsLeft[2]--;
                    }
                }
                else if (pKey == Canvas.KEY_NUM9 && activeIconIndex == 3)
                {
                    if (hitsLeft[3] > 0)
                    {
						((MainCanvas)manager).playClip(soundFiles[0],1);
                        mirroredLegSprite.setFrame(1);
                        headSprite1.setFrame(2);
                        hitsLeft[3]--;
                    }
                }
            }
        }
        // The base handler runs for every key, in any game state.
        super.onKey(pKey, pTimestamp);
    }

    /**
     * Returns 0 while play goes on and 1 once all limbs are done. When timer.getElapsed() reaches 0
     * it returns -1 if lives is 0, otherwise -2. The result text joins goodResultTexts[0], this
     * round's score, goodResultTexts[1], the total including baseScore, and goodResultTexts[2].
     */
    public final int getOutcome()
    {
        if (hitsLeft[0] + hitsLeft[1] + hitsLeft[2] + hitsLeft[3] <= 0)
        {
            // The first 20 calls after every count reaches zero still return 0, so the finish is
            // reported on the 21st call.
            if (emptyCounter > 0)
            {
                emptyCounter--;
                return 0;
            }
            timer.pause();
            resultText = new StringBuffer().append(goodResultTexts[0]).append(calculateScore(levelMode))
                    .append(goodResultTexts[1]).append(baseScore + calculateScore(levelMode))
                    .append(goodResultTexts[2]).toString();
            setResultTexts(resultText, gameOverText);
            return 1;
        }
        else if (timer.getElapsed() == 0L)
        {
			// With lives left, -2 is returned without pausing the timer or setting the result
			// texts.
			if(lives == 0)
			{
				timer.pause();
				resultText = new StringBuffer().append(goodResultTexts[0]).append(calculateScore(levelMode))
						.append(goodResultTexts[1]).append(baseScore + calculateScore(levelMode))
						.append(goodResultTexts[2]).toString();
				setResultTexts(resultText, gameOverText);
				return -1;
			}
			else
            	return -2;
        }
        return 0;
    }

    public final void onCommand(int pCommand, String pLabel)
    {
        // Opens dialog 16 through MainCanvas only when state is 5 and the command is -6; every
        // other command is ignored here.
        if (state == 5 && pCommand == -6)
        {
			((MainCanvas)manager).showDialog(this, 16);
        }
    }

    /**
     * Zero when lives is 0. Otherwise it is timer.getElapsed() * 2 * multiplier / 1000, capped
     * at 100, 200 or 300. With 60000 ms and multiplier 3 that gives 360, capped to 300.
     */
    public final int calculateScore(int multiplier)
    {
        int result = 0;
        if (lives != 0)
        {
            int bonus;
            // Any multiplier other than 1 or 2 gets the 300 cap. With multiplier 1 and 30000 from
            // getElapsed(), 30000 * 2 / 1000 gives 60, which is under the cap of 100.
            if (multiplier == 1)
            {
                bonus = 100;
            }
            else if (multiplier == 2)
            {
                bonus = 200;
            }
            else
            {
                bonus = 300;
            }
            // parseInt throws if getElapsed() is outside the int range. With multiplier 3 the int
            // product overflows once getElapsed() exceeds 357913941.
            result = Math.min(bonus, Integer.parseInt(Long.toString(timer.getElapsed())) * 2 * multiplier / 1000);
        }
        return result;
    }
    
    public final void unload()
    {
        // Drops every image and sprite, so load() must run again before any paint or key handler
        // uses them. After that it stops audio playback and requests garbage collection.
        currentImage = null;
        energyImage = null;
        softkeyLeftImage = null;
        leftArmSprite = null;
        leftLegSprite = null;
        mirroredArmSprite = null;
        mirroredLegSprite = null;
        headSprite1 = null;
        headSprite2 = null;
        ropeUpSprite = null;
        ropeDownMirrorSprite = null;
        ropeDownSprite = null;
        icon1Sprite = null;
        icon1MirrorSprite = null;
        icon2Sprite = null;
        icon2MirrorSprite = null;
        iconImage = null;
        pathBearImage = null;
        circleImage = null;
		((MainCanvas)manager).stopPlayback();
        System.gc();
    }

}
