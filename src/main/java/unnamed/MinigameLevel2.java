/*
 * Runs a minigame round in which a piece on the sea row dodges ice that falls from the horizon
 * while a bear walks beside it. load reads the images, builds the sprites and calls resetLevel,
 * which sets positions, counters and the timer. While gameState is 2, onKeysChanged moves the
 * camera, the piece and the bear from held keys. updateGame spawns ice from the chosen pattern,
 * moves each piece along a line in world X and tests for hits, and paintScene draws from the same
 * fields. Setting finished, by a hit or by lost contact, stops updates and switches painting to
 * the lose animation, which getOutcome waits for.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MinigameLevel2 extends GameScreen {

    /**
     * Indexed by the stage passed to the constructor, so that stage must be 0, 1 or 2.
     */
    public static String playInstructions[] = new String[3], keyInstructions[] = new String[3];
    private Image bearFramesImage, bearLoseImage, water01Image, water02Image, iceImage, seaImage, skyImage, hillImage, iceToBearImage, breakIceImage, softkeyImage;
    private Sprite playerSprite, bearSprite, water01Sprite, water02Sprite;
    /**
     * These values serve both as moveState codes, which paintPlayer reads to choose the water
     * effect, and as the frame set in resetLevel, where STATE_IDLE selects frame 0.
     */
    private int STATE_IDLE = 0, STATE_LEFT = 1, STATE_RIGHT = 2, moveState;
    // config
    private final int[] levelTimeLimits = {40000,
            60000,
            80000};

    /**
     * Added to playerX and subtracted from the player row to place the lose animation in
     * paintBear.
     */
    private final int[] loseImageOffset = {11, 20};

    /**
     * Margins trimmed from an ice piece in checkBearHit: [0] from its right edge and [1] from its
     * bottom edge.
     */
    private final int[] notIceSize = {14, 14};
    /**
     * Each row is {x, y, width, height} of one region of breakIceImage; paintSplash steps through
     * rows 0 to 4.
     */
    private final int[][] breakIceFrames = {{0, 0, 57, 38},// break ice frames
            {0, 38, 57, 40},
            {0, 80, 57, 23},
            {0, 102, 57, 20},
            {0, 123, 57, 18},
    };
    /**
     * Same {x, y, width, height} layout inside bearLoseImage. paintBear advances one row every
     * third paint during its first 14 paints, so at most rows 0 to 4 are used.
     */
    private final int[][] bearLoseFrames = {{0, 0, 75, 42},// bear jump lose frames
            {0, 42, 75, 25},
            {0, 67, 75, 39},
            {0, 107, 75, 36},
            {0, 145, 75, 34}};
    private String failMusicPath = "/fail.mid";
    /**
     * Offsets below the spawn row 133; passing each one switches a falling piece from frame 3 down
     * to frame 0.
     */
    private final int[] fallThresholds = {10, 30, 60, 120}; // Fall distance thresholds for frame changes
    /**
     * The gap between [0] and playerBounds[0] (100 - 75 = 25) is the resting distance the bear
     * walks back to after a key is released.
     */
    private final int[] bearXBounds = {100, 245}; // Start X and Y of the bear
    private final int[] playerBounds = {75, 275}; // Start X and Y of the player
    /**
     * World X at which spawnIce places a new piece; resetLevel also points columnXs at this same
     * array.
     */
    private final int[] iceColumnX = {100, 160, 200, 260, 280}; // X positions for ice columns

    /**
     * World X toward which a piece converges at the player row, and also the bounds used by
     * getColumn: below 110 is column 0, below 204 column 1, below 284 column 2, below 396 column
     * 3, else column 4.
     */
    private final int[] columnBounds = {8, 110, 204, 284, 396};
    private final int[] speedSteps = {1, 2, 3}; // hill scroll steps
    /**
     * Camera ranges that pick the hill scroll step. 50 to 79 and 160 to 189 give step 2, 80 to 109
     * and 130 to 159 give step 1, 110 to 129 leaves the hill still, and anything outside 50 to 189
     * gives step 3, which makes the hills move at a different rate from the sky.
     */
    private final int[] zoneBounds = {50, 80, 110, 130, 160, 190};
    /**
     * playerX and bearX are screen positions, while ice X values are in world space and are drawn
     * at worldX - cameraX.
     */
    private int playerX, bearX, bearY, skyOffset, hillOffset, cameraX;
    /**
     * One Y and one world X per ice slot, parallel to iceSprites.
     */
    private int[] iceYs = new int[5], iceXs = new int[5];
    private int patternIndex, loseTimer, water01Timer, water02LeftTimer, water02RightTimer;
    private int breakTimer, breakFrame, frameCounter, loseFrameIndex, idleTimer;

    private int[] columnXs = new int[5];
    private int baseY;
    /**
     * levelIndex runs from 1 to 3 and indexes levelTimeLimits through levelIndex - 1.
     */
    private int baseScore, missCount = 0, resultFlag = 0, levelIndex = 1;
    /**
     * 0 means the bear is touching the player; otherwise it holds the time of the first key frame
     * without contact.
     */
    private long lastHitTime;
    private Sprite[] iceSprites = new Sprite[5];
    /**
     * Both start at -1. The first updateIce call spawns nothing and only loads the delay of entry
     * 0, so entry 0 spawns on the second call.
     */
    private int patternStep = -1, patternDelay = -1;
    /**
     * iceColumns holds the column a piece spawned in, and iceTargetColumns holds the columnBounds
     * index it converges toward.
     */
    private int[] iceColumns = new int[5];
    private int[] iceTargetColumns = new int[5];
    private boolean finished, loseTextDrawn;
    private boolean playerIdle;
    private boolean bearReturningRight;
    private boolean bearReturningLeft;
    /**
     * Written by resolveCollisions and read once by the next updateGame pass, which uses
     * hitTargets as the line origin and then clears the count.
     */
    private int[] hitCounts = new int[5];
    private int[] hitTargets = new int[5];
    /**
     * Splash points queued by resolveCollisions; paintScene draws the first splashCount entries
     * and then resets the count to 0.
     */
    private int[][] splashPositions = new int[80][2];
    private int splashCount;
    private int splashGap = 10;

    /**
     * loadProgress is reported by getProgress. sleepMillis is the pause between load steps that
     * lets a progress display advance.
     */
    private int loadProgress, sleepMillis = 100;
    private String resultText = "";
    /**
     * Each entry is {column 0..4, fall speed per frame, frames to wait before the next entry}.
     * Entry i also supplies the fall speed of ice slot i in updateGame, so the slot number and the
     * entry number are tied together.
     */
    private int[][][] patterns = {{{3, 1, 0}, {1, 1, 0}, {4, 1, 10}, {4, 1, 10}, {1, 2, 15},
            {4, 1, 15}, {3, 1, 15}, {0, 2, 15}, {2, 2, 20}, {4, 1, 20},
            {3, 2, 20}, {1, 2, 20}, {0, 2, 20}, {1, 2, 20}, {2, 2, 20},
            {0, 1, 20}, {3, 1, 25}, {4, 1, 25}, {1, 2, 25}, {0, 2, 25},
            {2, 1, 25}, {3, 1, 25}, {1, 1, 25}, {4, 1, 25}, {2, 2, 25},
            {1, 1, 25}, {3, 1, 25}, {0, 1, 25}, {1, 1, 25}, {2, 2, 30},
            {4, 1, 30}, {2, 1, 33}, {1, 2, 30}, {1, 1, 30}, {2, 2, 30},
            {3, 1, 30}, {0, 1, 30}, {3, 2, 33}, {2, 2, 30}, {0, 1, 30},
            {1, 2, 30}, {3, 3, 30}, {4, 2, 30}, {2, 1, 30}, {4, 1, 30},
            {0, 2, 35}, {2, 1, 35}, {3, 1, 35}, {1, 1, 35}, {4, 1, 35},
            {2, 2, 35}, {1, 1, 35}, {3, 1, 35}, {0, 1, 35}, {1, 1, 35},
            {2, 2, 40}, {4, 1, 40}, {2, 1, 40}, {3, 1, 40}, {1, 1, 40},
            {4, 1, 40}, {2, 2, 45}, {0, 1, 50}, {4, 1, 50}, {1, 2, 55},
            {4, 1, 55}, {3, 1, 55}, {0, 2, 55}, {2, 2, 60}, {4, 1, 60},
            {3, 2, 60}, {1, 2, 60}}};


    /**
     * The instruction strings are looked up with _stage; _levelIndex is passed only to the base
     * class, and the field levelIndex keeps its value until start sets it.
     */
    public MinigameLevel2(int _stage, int _levelIndex) {
        super("Minigame - Level2", playInstructions[_stage], keyInstructions[_stage], 1, _levelIndex);
    }

    /**
     * Loads in five steps that raise loadProgress from 20 to 100, pausing between steps. Any
     * exception is printed, and resetLevel still runs afterwards.
     */
    public final void load() {
        super.load();
        try {
            bearFramesImage = Image.createImage("/lv2_bear.png");
            bearLoseImage = Image.createImage("/lv2_bear_lose.png");
            loadProgress = 20;
            Thread.sleep(sleepMillis);
            iceImage = Image.createImage("/lv2_ice01.png");
            seaImage = Image.createImage("/lv2_sea.png");
            loadProgress = 30;
            Thread.sleep(sleepMillis);
            skyImage = Image.createImage("/lv2_sky.jpg");
            water01Image = Image.createImage("/lv2_water01.png");
            loadProgress = 40;
            Thread.sleep(sleepMillis);
            water02Image = Image.createImage("/lv2_water02.png");
            iceToBearImage = Image.createImage("/lv2_ice_toBear.png");
            loadProgress = 50;
            Thread.sleep(sleepMillis);
            hillImage = Image.createImage("/lv2_hill.png");
            breakIceImage = Image.createImage("/lv2_breakIce.png");
            loadProgress = 60;
            Thread.sleep(sleepMillis);
            softkeyImage = Image.createImage("/" + "softkey_menu_left.png");
            // Frame grids are cut from the image sizes: the player image holds 2 frames stacked
            // vertically, the bear image a 2-by-3 grid of 6, water01 holds 2 and water02 holds 3.
            playerSprite = new Sprite(iceToBearImage, iceToBearImage.getWidth(), iceToBearImage.getHeight() / 2);
            bearSprite = new Sprite(bearFramesImage, bearFramesImage.getWidth() / 2, bearFramesImage.getHeight() / 3);
            loadProgress = 80;
            Thread.sleep(sleepMillis);
            water01Sprite = new Sprite(water01Image, water01Image.getWidth(), water01Image.getHeight() / 2);
            water02Sprite = new Sprite(water02Image, water02Image.getWidth(), water02Image.getHeight() / 3);
            loadProgress = 100;
            ((MainCanvas) manager).loadClip(failMusicPath);
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }
        resetLevel();
    }

    public final int getProgress() {
        return loadProgress;
    }

    /**
     * resetLevel reads levelIndex for the time limit, so a level set here reaches the timer only
     * at the next resetLevel, such as the one in onTimeout. updateGame and scoring read it
     * directly.
     */
    public final void start(int _level, int _score, int _lives) {
        levelIndex = _level;
        setLives(_lives);
        baseScore = _score;
        setDisplayScore(baseScore);
    }

    /**
     * Restores every per-round value, so playerSprite and bearSprite must already exist, which
     * means load has to run first.
     */
    private void resetLevel() {
        playerSprite.setFrame(STATE_IDLE);
        bearSprite.setFrame(STATE_IDLE);

        playerX = playerBounds[0]; // start x of the player
        bearX = bearXBounds[0]; // start x of the bear
        bearY = bearXBounds[1]; // start y of the bear
        // Sky, hill and camera all start at 120, partway along the 480-pixel world, so the player
        // can scroll both ways.
        skyOffset = 120;
        hillOffset = 120;
        cameraX = 120;
        moveState = STATE_IDLE;
        finished = false;
        patternStep = -1;
        patternDelay = -1;
        // Level 1 starts the timer with 40000, level 2 with 60000 and level 3 with 80000.
        startTimer(levelTimeLimits[levelIndex - 1]); // level time limit
        loseTimer = 0;
        water01Timer = 0;
        water02LeftTimer = 0;
        water02RightTimer = 0;
        breakFrame = 0;
        breakTimer = 0;
        loseFrameIndex = 0;
        loseTextDrawn = false;
        idleTimer = 0;
        lastHitTime = 0L;
        playerIdle = true;
        bearReturningRight = false;
        bearReturningLeft = false;
        splashCount = 0;

        int i;
        for (i = 0; i < iceSprites.length; i++) {
            iceSprites[i] = null;
            hitTargets[i] = 0;
            hitCounts[i] = 0;
        }
        i = 0;
        int j;
        for (; i < 80; ++i)
            for (j = 0; j < 2; ++j)
                splashPositions[i][j] = 0;

        // patterns holds a single pattern, so this remainder is always 0.
        patternIndex = Math.abs(random.nextInt()) % patterns.length;
        baseY = 133;
        // This assigns the reference, not a copy, so columnXs and iceColumnX are the same array.
        columnXs = iceColumnX;
        missCount = 0;
    }

    /**
     * Drops every image and sprite reference, so load must run again before the screen is updated
     * or painted.
     */
    public final void unload() {
        for (int i = 0; i < iceSprites.length; i++)
            iceSprites[i] = null;

        iceSprites = null;
        bearFramesImage = null;
        bearLoseImage = null;
        water01Image = null;
        water02Image = null;
        iceImage = null;
        seaImage = null;
        skyImage = null;
        hillImage = null;
        iceToBearImage = null;
        breakIceImage = null;
        softkeyImage = null;
        playerSprite = null;
        bearSprite = null;
        water01Sprite = null;
        water02Sprite = null;
        ((MainCanvas) manager).stopPlayback();
        System.gc();
    }

    public final void onKey(int keyCode, long eventTime) {
        super.onKey(keyCode, eventTime);
    }

    /**
     * Acts only in gameState 2 before the round ends. Index 15 moves right and index 14 moves
     * left; when both are held, right wins because it is tested first.
     */
    public final void onKeysChanged(boolean[] statuses) {
        if (gameState == 2 && !finished) {
            if (statuses[15]) {
                bearReturningRight = false;
                bearReturningLeft = false;
                playerIdle = false;
                moveState = STATE_RIGHT;

                // The bear steps 5 only while the player is more than 10 pixels from the right
                // edge.
                if (playerX < getWidth() - playerSprite.getWidth() - 10) {
                    bearX += 5;
                }

                // Within 35 px of the player's right edge the bear is pushing, so the no-contact
                // timer is cleared. Otherwise its first frame starts the failure clock tested in
                // updateGame.
                if (bearX + 35 <= playerX + playerSprite.getWidth()) {
                    bearX += 3;
                    lastHitTime = 0L;
                    idleTimer = 0;
                } else {
                    idleTimer++;
                    if (idleTimer == 1)
                        lastHitTime = System.currentTimeMillis();
                }

                // Transform 2 is the mirror transform, so the bear faces right.
                bearSprite.setTransform(2);

                // getFrame returns the position in the current frame sequence. The default
                // sequence plays frames 0, 1 and 2, and then the sequence switches to {3, 4, 5},
                // which resets the position to 0. After that the walk loops over frames 3, 4 and
                // 5, restarting the sequence each time position 2 is reached.
                if (bearSprite.getFrame() == 2)
                    bearSprite.setFrameSequence(new int[]{3, 4, 5});
                else
                    bearSprite.nextFrame();

                // (100 - 75) / 2 is 12, so once the bear is more than 12 pixels right of the
                // player it drops one pixel and the player shows frame 1.
                if (bearX - playerX > (bearXBounds[0] - playerBounds[0]) / 2) {
                    bearY = bearXBounds[1] + 1;
                    playerSprite.setFrame(1);
                    playerSprite.setTransform(0);
                } else
                    bearY = bearXBounds[1];
                // 480 is the world width, so the camera stops once the right edge of the screen
                // reaches the end of the world. The player moves only while the camera is still
                // scrolling.
                if (cameraX < 480 - getWidth()) {
                    cameraX += 5;
                    skyOffset++;
                    if (cameraX >= zoneBounds[0] && cameraX < zoneBounds[5]) {
                        if (cameraX >= zoneBounds[0] && cameraX < zoneBounds[1] || cameraX >= zoneBounds[4] && cameraX < zoneBounds[5])
                            hillOffset += speedSteps[1];
                        else if (cameraX >= zoneBounds[1] && cameraX < zoneBounds[2] || cameraX >= zoneBounds[3] && cameraX < zoneBounds[4])
                            hillOffset += speedSteps[0];
                    } else
                        hillOffset += speedSteps[2];

                    if (playerX < getWidth() - playerSprite.getWidth() - 10)
                        playerX += 5;
                }
            } else if (statuses[14]) {
                bearReturningRight = false;
                bearReturningLeft = false;
                playerIdle = false;
                moveState = STATE_LEFT;

                if (playerX > 10)
                    bearX -= 5;

                // Contact on this side means the bear's right edge, less 35 pixels, has reached
                // the player's left edge.
                if (bearX + bearSprite.getWidth() - 35 >= playerX) {
                    bearX -= 3;
                    lastHitTime = 0L;
                    idleTimer = 0;
                    playerSprite.setFrame(1);
                    playerSprite.setTransform(2);
                } else {
                    idleTimer++;
                    if (idleTimer == 1)
                        lastHitTime = System.currentTimeMillis();
                }

                bearSprite.setTransform(0);
                if (bearSprite.getFrame() == 2)
                    bearSprite.setFrameSequence(new int[]{3, 4, 5});
                else
                    bearSprite.nextFrame();

                // This mirrors the 12-pixel test of the right branch, this time for the bear
                // drifting to the left of that gap.
                if (bearX - playerX < (bearXBounds[0] - playerBounds[0]) / 2) {
                    bearY = bearXBounds[1] + 1;
                    playerSprite.setFrame(1);
                    playerSprite.setTransform(2);
                } else
                    bearY = bearXBounds[1];

                // Same zone stepping as the right branch, but subtracted as the camera moves left
                // toward 0.
                if (cameraX > 0) {
                    cameraX -= 5;
                    skyOffset--;
                    if (cameraX >= zoneBounds[0] && cameraX < zoneBounds[5]) {
                        if (cameraX >= zoneBounds[0] && cameraX < zoneBounds[1] || cameraX >= zoneBounds[4] && cameraX < zoneBounds[5])
                            hillOffset -= speedSteps[1];
                        else if (cameraX >= zoneBounds[1] && cameraX < zoneBounds[2] || cameraX >= zoneBounds[3] && cameraX < zoneBounds[4])
                            hillOffset -= speedSteps[0];
                    } else
                        hillOffset -= speedSteps[2];

                    if (playerX > 10)
                        playerX -= 5;
                }
            }
        }
    }

    /**
     * Each release of key code -3 or -4 during play adds a miss, and each miss costs 2 * level
     * points in calculateScore. The release also clears the contact clock and marks the bear to
     * walk back toward the 25-pixel resting gap: to the right when the gap is below 25, otherwise
     * to the left.
     */
    public final void onKeyRelease(int keyCode, long eventTime) {
        if (gameState == 2) {
            switch (keyCode) {
                case -4:
                case -3:
                    missCount++;
                    moveState = STATE_IDLE;
                    water02RightTimer = 0;
                    water02LeftTimer = 0;
                    lastHitTime = 0L;
                    idleTimer = 0;
                    if (bearX - playerX < bearXBounds[0] - playerBounds[0])
                        bearReturningLeft = true;
                    else
                        bearReturningRight = true;
                    playerIdle = true;
                    break;
            }
        }
    }

    public final void updateGame() {
        if (gameState != 2) return;

        // On levels 2 and 3, losing contact with the bear for more than 30 ms ends the round. The
        // fail clip plays only on the change to finished.
        if (levelIndex > 1 && lastHitTime > 0L && System.currentTimeMillis() - lastHitTime > 30L) {
            if (!finished)
                ((MainCanvas) manager).playClip(failMusicPath, 1);
            finished = true;
        }
        if (finished) return;

        // Spawning comes before the move loop, so a new piece gets its first move and frame update
        // in the same call.
        updateIce();

        for (int i = 0; i < iceSprites.length; i++) {
            if (iceSprites[i] == null) continue;

            // A collision from the previous pass bends the path once, from the pushed X toward the
            // new target column. Later passes go back to the spawn column as the line origin but
            // keep that new target.
            if (hitCounts[i] > 0) {
                iceXs[i] = computeIceX(hitTargets[i], baseY, columnBounds[iceTargetColumns[i]], iceYs[i]);
                hitCounts[i] = 0;
            } else
                iceXs[i] = computeIceX(columnXs[iceColumns[i]], baseY, columnBounds[iceTargetColumns[i]], iceYs[i]);

            // Only level 3 lets pieces bump each other; spawnIce also randomises the target column
            // on that level.
            if (levelIndex == 3)
                resolveCollisions();

            // The speed comes from pattern entry i, as described on patterns.
            iceYs[i] += patterns[patternIndex][i][1];
            iceSprites[i].setPosition(iceXs[i] - cameraX, iceYs[i]);

            // The frame depends on Y after the move. Below 143 the frame is 3. From 143 to 162 it
            // is frame 2 plus 1 extra pixel, from 163 to 192 frame 1 plus 1, and from 193 to 252
            // frame 0. A frame-0 piece adds 2 more, and it keeps frame 0 further down. For
            // example, a speed-1 piece at 160 moves to 161, takes frame 2 and ends the pass at
            // 162.
            if (iceYs[i] < fallThresholds[0] + 133)
                iceSprites[i].setFrame(3);
            else if (iceYs[i] >= fallThresholds[0] + 133 && iceYs[i] < fallThresholds[1] + 133) {
                iceSprites[i].setFrame(2);
                iceYs[i]++;
            } else if (iceYs[i] >= fallThresholds[1] + 133 && iceYs[i] < fallThresholds[2] + 133) {
                iceSprites[i].setFrame(1);
                iceYs[i] = iceYs[i] + 0 + 1;
            } else if (iceYs[i] >= fallThresholds[2] + 133 && iceYs[i] < fallThresholds[3] + 133)
                iceSprites[i].setFrame(0);

            if (iceSprites[i].getFrame() == 0)
                iceYs[i] += 2;
        }
        // Hits are tested after every piece has moved, so a hit uses this pass's positions.
        checkBearHit();

        // Below the 25-pixel resting gap, a bear flagged by onKeyRelease walks right 3 pixels per
        // update. Once the gap reaches 25, the else branch clears that flag, so the bear settles
        // near the resting gap.
        if (bearX - playerX < bearXBounds[0] - playerBounds[0]) {
            bearReturningRight = false;
            if (bearReturningLeft) {
                playerSprite.setFrame(1);
                bearSprite.setTransform(2);

                if (bearSprite.getFrame() == 2)
                    bearSprite.setFrameSequence(new int[]{3, 4, 5});
                else
                    bearSprite.nextFrame();

                bearX += 3;
                return;
            } else if (playerIdle) {
                playerSprite.setFrame(0);
                return;
            }
        } else {
            bearReturningLeft = false;
            if (bearReturningRight) {
                bearX -= 3;
                bearSprite.setTransform(0);

                if (bearSprite.getFrame() == 2) {
                    bearSprite.setFrameSequence(new int[]{3, 4, 5});
                    return;
                } else {
                    bearSprite.nextFrame();
                    return;
                }
            } else if (playerIdle)
                playerSprite.setFrame(0);
        }
    }

    /**
     * The score is 2*(38-misses)*level + 50*level, floored at the bonus 0 and capped at 100, 200
     * or 300 by level. For level 2 with 5 misses that is 132 + 100 = 232, which the cap brings to
     * 200. No lives left always gives 0.
     */
    public final int calculateScore(int _level) {
        int maxPerLevel = 0, missBonus;

        if (_level == 1)
            maxPerLevel = 100;
        else if (_level == 2)
            maxPerLevel = 200;
        else
            maxPerLevel = 300;

        // A negative miss count is clamped to 0 before it enters the bonus.
        if (missCount <= 0)
            missCount = 0;
        if (lives == 0)
            return 0;

        missBonus = Math.max(0, 2 * (38 - missCount) * _level);
        return Math.min(maxPerLevel, missBonus + _level * 50);
    }

    /**
     * Takes the line origin (_targetX, _startY), the converging X posX and the current row posY.
     */
    private int computeIceX(int _targetX, int _startY, int posX, int posY) {
        // X comes from a straight line through (_targetX, _startY) at an inverse slope given by
        // computeSlope, scaled by 100 to stay in integer maths. With _targetX 100, _startY 133,
        // posX 110 and posY 153, the slope is (133-275+35)*100/(100-110) = 1070, so X = 100 +
        // 100*20/1070 = 101.
        // A target right on posX has no slope: the piece falls straight down at _targetX.
        if (_targetX == posX)
            return _targetX;
        return _targetX + 100 * (posY - _startY) / computeSlope(_targetX, _startY, posX);
    }

    /**
     * This returns the height the line falls for each 100 pixels of X, from the start row down to
     * 35 above the player's row (275). computeIceX does not call it when _targetX0 equals posX.
     */
    private int computeSlope(int _targetX0, int posY, int posX) {
        return (posY - playerBounds[1] + 35) * 100 / (_targetX0 - posX);
    }

    /**
     * Live slots are first packed into indices so that each pair of live pieces is tested once. A
     * pair collides only when both show the same frame. The piece whose spawn column is higher or
     * equal is pushed right by splashGap and retargeted one column right of its current column.
     * The other is pushed left and retargeted one column left, and both are clamped to columns 0
     * to 4.
     */
    private void resolveCollisions() {
        int count = 0;
        int[] indices = new int[iceSprites.length];

        for (int slot = 0; slot < iceSprites.length; ++slot) {
            if (iceSprites[slot] != null) {
                indices[count] = slot;
                count++;
            }
        }

        for (int p = 0; p < count; p++) {
            for (int q = p + 1; q < count; q++) {
                // i and j are the slot numbers of the pair, not their positions p and q in the
                // compacted list indices[].
                int i = indices[p];
                int j = indices[q];
                if (iceSprites[i].getFrame() == iceSprites[j].getFrame()
                        && collides(i, j, iceSprites[i].getFrame())) {
                    hitCounts[i]++;
                    hitCounts[j]++;
                    int col;
                    if (iceColumns[i] - iceColumns[j] >= 0) {
                        col = getColumn(iceXs[i]);
                        hitTargets[i] = iceXs[i] + splashGap;
                        hitTargets[j] = iceXs[j] - splashGap;
                        // The splash is queued near the left-hand piece, offset 55 pixels left
                        // here and 75 pixels left in the other branch, and 20 pixels below that
                        // piece's Y.
                        splashPositions[splashCount][0] = iceXs[j] - 55;
                        splashPositions[splashCount][1] = iceYs[j] + 20;

                        if (col == 0)
                            iceTargetColumns[j] = 0;
                        else
                            iceTargetColumns[j] = col - 1;

                        if (col == 4)
                            iceTargetColumns[i] = 4;
                        else
                            iceTargetColumns[i] = col + 1;
                    }
                    if (iceColumns[i] - iceColumns[j] < 0) {
                        col = getColumn(iceXs[j]);
                        hitTargets[i] = iceXs[i] - splashGap;
                        hitTargets[j] = iceXs[j] + splashGap;
                        splashPositions[splashCount][0] = iceXs[i] - 75;
                        splashPositions[splashCount][1] = iceYs[i] + 20;

                        if (col == 0)
                            iceTargetColumns[i] = 0;
                        else
                            iceTargetColumns[i] = col - 1;

                        if (col == 4)
                            iceTargetColumns[j] = 4;
                        else
                            iceTargetColumns[j] = col + 1;
                    }

                    splashCount++;
                }
            }
        }
    }

    /**
     * The margin trimmed from the width depends on the frame: 11 for frame 0, 16 for frame 1, 21
     * for frame 2 and 25 otherwise. Overlap holds when i's left edge lies strictly inside j's
     * trimmed span, or when i lies left of j and its trimmed right edge passes j's left edge. It
     * also needs i's Y strictly between j's top and j's top plus height. With a margin of 11 and a
     * width of 60, X values 100 and 140 give 149 > 140, so they overlap.
     */
    private boolean collides(int i, int j, int frame) {
        int i2;
        if (frame == 0)
            i2 = 11;
        else if (frame == 1)
            i2 = 16;
        else if (frame == 2)
            i2 = 21;
        else
            i2 = 25;

        boolean case1 = (iceXs[i] > iceXs[j] && iceXs[i] < iceXs[j] + iceSprites[i].getWidth() - i2);
        boolean case2 = (iceXs[i] + iceSprites[i].getWidth() - i2 > iceXs[j] &&
                iceXs[i] + iceSprites[i].getWidth() - i2 < iceXs[j] + iceSprites[i].getWidth() - i2);

        if ((case1 || case2) && iceYs[i] > iceYs[j] && iceYs[i] < iceYs[j] + iceSprites[i].getHeight())
            return true;
        return false;
    }

    /**
     * The first bound the value falls below decides the column. For example, 250 is not below 110
     * or 204 but is below 284, so it gives column 2; anything at 396 or above gives column 4.
     */
    private int getColumn(int _xValue) {
        int i = 0;

        for (; i < 4; i++)
            if (_xValue < columnBounds[i + 1])
                return i;

        return 4;
    }

    /**
     * A hit needs vertical overlap between the ice, minus notIceSize[1] of bottom margin, and the
     * player's row, and then either the left edge or the trimmed right edge inside the player's
     * span. Ice X is in world space, so the player X is shifted by cameraX before the
     * compare.
     */
    private void checkBearHit() {
        // The first piece that hits plays the fail clip, ends the round and stops the scan.
        for (int i = 0; i < iceSprites.length; i++)
            if (iceSprites[i] != null && (iceYs[i] + iceSprites[i].getHeight()) - notIceSize[1] >= playerBounds[1]
                    && iceYs[i] <= playerBounds[1] + playerSprite.getHeight()) {
                if ((iceXs[i] > playerX + cameraX && iceXs[i] < playerX + cameraX + playerSprite.getWidth())
                        || ((iceXs[i] - notIceSize[0]) + iceSprites[i].getWidth() > playerX + cameraX
                        && (iceXs[i] - notIceSize[0]) + iceSprites[i].getWidth() < playerX + cameraX + playerSprite.getWidth())) {
                    ((MainCanvas) manager).playClip(failMusicPath, 1);
                    finished = true;
                    return;
                }
            }
    }

    /**
     * Takes the first free slot; when all five slots are in use, the pattern entry is dropped. The
     * sprite cuts the ice image into 4 frames stacked vertically and starts on frame 3, the one
     * used near the spawn row.
     */
    private void spawnIce(int col, int speedStep) {
        for (int i = 0; i < iceSprites.length; i++)
            if (iceSprites[i] == null) {
                iceSprites[i] = new Sprite(iceImage, iceImage.getWidth(), iceImage.getHeight() / 4);
                iceSprites[i].setFrame(3);
                iceSprites[i].setPosition(iceColumnX[col] - cameraX, 133);
                iceXs[i] = iceColumnX[col];
                iceYs[i] = 133;
                iceColumns[i] = col;
                // On level 3 the piece heads toward a random column from 0 to 4, so it crosses
                // lanes as it falls; on other levels it converges toward the columnBounds entry
                // with its own spawn index.
                if (levelIndex == 3) {
                    iceTargetColumns[i] = Math.abs(random.nextInt()) % 5;
                    return;
                }
                iceTargetColumns[i] = col;
                return;
            }
    }

    private void updateIce() {
        // A piece is freed once its screen Y passes the available height. The Y of a falling piece
        // is the same on screen and in the world, because only X is shifted by the camera.
        for (int i = 0; i < iceSprites.length; i++)
            if (iceSprites[i] != null && iceSprites[i].getY() > getAvailableHeight())
                iceSprites[i] = null;

        // A delay of d keeps the next entry back for d further calls. For example, entry 2 has a
        // delay of 10, so after entry 1 spawns, entry 2 appears on the 11th call after that.
        patternDelay--;
        if (patternDelay < 0) {
            if (patternStep >= 0 && patternStep < patterns[patternIndex].length)
                spawnIce(patterns[patternIndex][patternStep][0], patterns[patternIndex][patternStep][1]);

            patternStep++;
            if (patternStep < patterns[patternIndex].length)
                patternDelay = patterns[patternIndex][patternStep][2];
        }
    }

    /**
     * Anchor 20 is TOP combined with LEFT. The sky is drawn twice, side by side, shifted by
     * skyOffset. Extra hill copies appear only near the ends of the camera range, where the two
     * fixed copies would leave a gap.
     */
    public final void paintScene(Graphics _g) {
        _g.drawImage(skyImage, 0 - skyOffset, 0, 20);
        _g.drawImage(skyImage, getWidth() - skyOffset, 0, 20);

        if (cameraX > getWidth() / 2)
            _g.drawImage(hillImage, getWidth() / 2 * 3 - hillOffset, 98, 20);
        if (cameraX < 160)
            _g.drawImage(hillImage, 0 - hillOffset, 98, 20);

        _g.drawImage(hillImage, getWidth() / 2 - hillOffset, 98, 20);
        _g.drawImage(hillImage, getWidth() - hillOffset, 98, 20);

        // Enough sea tiles to cover the width, plus one, laid along the bottom of the sky image.
        for (int i = 0; i < getWidth() / seaImage.getWidth() + 1; i++) // draw sea
            _g.drawImage(seaImage, i * seaImage.getWidth(), skyImage.getHeight(), 20);

        ((MainCanvas) manager).paintTopBar(_g);

        // Queued collision splashes are drawn on this paint only, because the count is cleared
        // right after.
        for (int i = 0; i < splashCount; i++)
            paintSplash(_g, splashPositions[i][0], splashPositions[i][1]);

        splashCount = 0;

        // After the round ends the player is hidden, and paintBear draws the lose animation at the
        // player's position instead.
        if (!finished)
            paintPlayer(_g);

        paintIce(_g);
        paintBear(_g);
        paintClock(_g);
        paintScore(_g);
        paintSoftkey(_g);
        paintLives(_g);
    }

    /**
     * frameCounter is advanced here and read by paintBear, so the player and the bear bob in step.
     * Over each 16 paints the player sits one pixel low for paints 0 to 3, level for 4 to 7 and 12
     * to 15, and one pixel high for 8 to 11.
     */
    private void paintPlayer(Graphics _g) {
        frameCounter++;
        if (frameCounter % 16 < 4)
            playerSprite.setPosition(playerX, playerBounds[1] + 1);
        else if (frameCounter % 16 >= 4 && frameCounter % 16 < 8 || frameCounter % 16 >= 12)
            playerSprite.setPosition(playerX, playerBounds[1]);
        else if (frameCounter % 16 >= 8 && frameCounter % 16 < 12)
            playerSprite.setPosition(playerX, playerBounds[1] - 1);

        playerSprite.paint(_g);

        // When idle, the water01 effect is drawn on both sides, mirrored on the left, and it
        // advances one frame every third paint.
        if (moveState == STATE_IDLE) {
            water01Timer++;
            water01Sprite.setTransform(0);

            water01Sprite.setPosition(playerX + playerSprite.getWidth(), playerBounds[1] + playerSprite.getHeight() - water01Sprite.getHeight());
            water01Sprite.paint(_g);
            water01Sprite.setTransform(2);
            water01Sprite.setPosition(playerX - water01Sprite.getWidth(), playerBounds[1] + playerSprite.getHeight() - water01Sprite.getHeight());
            water01Sprite.paint(_g);

            if (water01Timer % 3 == 0)
                water01Sprite.nextFrame();
        }

        // When moving, the water02 effect trails behind: on the right side while moving left and
        // on the left side while moving right.
        if (moveState == STATE_LEFT) {
            water02LeftTimer++;
            water02Sprite.setPosition(playerX + playerSprite.getWidth(), playerBounds[1] + playerSprite.getHeight() - water02Sprite.getHeight());
            water02Sprite.paint(_g);

            if (water02LeftTimer % 3 == 0)
                water02Sprite.nextFrame();

        } else if (moveState == STATE_RIGHT) {
            water02RightTimer++;
            water02Sprite.setPosition(playerX - water02Sprite.getWidth(), playerBounds[1] + playerSprite.getHeight() - water02Sprite.getHeight());
            water02Sprite.paint(_g);

            if (water02RightTimer % 3 == 0)
                water02Sprite.nextFrame();
        }
    }

    private void paintBear(Graphics _g) {
        if (!finished) {
            if (frameCounter % 16 < 4)
                bearSprite.setPosition(bearX, bearY + 1);
            else if (frameCounter % 16 >= 4 && frameCounter % 16 < 8 || frameCounter % 16 >= 12)
                bearSprite.setPosition(bearX, bearY);
            else if (frameCounter % 16 >= 8 && frameCounter % 16 < 12)
                bearSprite.setPosition(bearX, bearY - 1);
            bearSprite.paint(_g);
            return;
        }

        // The lose frames are drawn during the first 14 paints after finishing. getOutcome reports
        // the result only once loseTimer passes 15.
        loseTimer++;

        if (loseTimer < 15) {
            _g.drawRegion(bearLoseImage, bearLoseFrames[loseFrameIndex][0], bearLoseFrames[loseFrameIndex][1],
                    bearLoseFrames[loseFrameIndex][2], bearLoseFrames[loseFrameIndex][3], 0,
                    playerX + loseImageOffset[0], (playerBounds[1] - loseImageOffset[1]), 20);
            if (loseTimer % 3 == 0)
                loseFrameIndex++;
        }

        if (!loseTextDrawn)
            paintSplash(_g, playerX, playerBounds[1]);
    }

    private void paintIce(Graphics _g) {
        for (int i = 0; i < iceSprites.length; i++)
            if (iceSprites[i] != null)
                iceSprites[i].paint(_g);
    }

    /**
     * breakTimer and breakFrame are shared by every call, so all splashes advance one common
     * animation. Once breakFrame reaches 5 nothing more is drawn until resetLevel sets it back to
     * 0.
     */
    private void paintSplash(Graphics _g, int x, int y) {
        int drawY;
        breakTimer++;

        if (breakTimer % 3 == 0)
            breakFrame++;

        // Frames 0 and 1 are drawn above y by their own height, and later frames hang down from y.
        // Each frame is centred on x; for example, frame 0 at y 275 has its top at 237.
        if (breakFrame < 5) {
            if (breakFrame == 0 || breakFrame == 1)
                drawY = y - breakIceFrames[breakFrame][3];
            else
                drawY = y;

            _g.drawRegion(breakIceImage, breakIceFrames[breakFrame][0], breakIceFrames[breakFrame][1],
                    breakIceFrames[breakFrame][2], breakIceFrames[breakFrame][3], 0, x - breakIceFrames[breakFrame][2] / 2, drawY, 20);
        }
    }

    /**
     * In state 9 the round score is added to the score carried in through start.
     */
    public final void onGameStateChanged() {
        if (gameState == 9) {
            setDisplayScore(baseScore + calculateScore(levelIndex));
            System.out.println("SHOW_RESULT");
        }
    }

    /**
     * Starts a fresh round and restores the full six-frame bear walk, which the keys had narrowed
     * to frames 3 to 5.
     */
    public final void onTimeout() {
        resetLevel();
        bearSprite.setFrameSequence(new int[]{0, 1, 2, 3, 4, 5});
    }

    public final void onCommand(int _commandId, String _label) {
        if (state == 5 && _commandId == -6) {
            ((MainCanvas) manager).showDialog(this, 16);
        }
    }

    /**
     * Draws the softkey image at the bottom left of the available height.
     */
    public final void paintSoftkey(Graphics _g) {
        _g.drawImage(softkeyImage, 0, getAvailableHeight() - softkeyImage.getHeight(), 20);
    }

    /**
     * Returns -1 once the lose animation has played and no lives remain, and -2 if lives remain.
     * It returns 1 when timer.getElapsed() is 0, and 0 while play continues. The two result texts
     * combine the round score with the running total.
     */
    public final int getOutcome() {
        if (finished && loseTimer > 15 && timer.getElapsed() != 0L) {
            if (lives == 0) {
                resultText = goodResultTexts[0] + calculateScore(levelIndex) + goodResultTexts[1] + (baseScore + calculateScore(levelIndex)) + goodResultTexts[2];
                setResultTexts(resultText, gameOverText);
                return -1;
            } else
                return -2;
        }
        if (timer.getElapsed() == 0L) {
            resultText = goodResultTexts[0] + calculateScore(levelIndex) + goodResultTexts[1] + (baseScore + calculateScore(levelIndex)) + goodResultTexts[2];
            setResultTexts(resultText, gameOverText);
            return 1;
        }
        if (resultFlag == 1) {
            resultText = goodResultTexts[0] + calculateScore(levelIndex) + goodResultTexts[1] + (baseScore + calculateScore(levelIndex)) + goodResultTexts[2];
            setResultTexts(resultText, gameOverText);
            return 1;
        }
        return 0;
    }
}
