/*
 * Runs a timed round in which a bear moves along two crossing corridors while seals rise from four
 * holes and strike at zones around them. Held keys move the bear in onKeysChanged. updateGame
 * advances the spawn and ambush countdowns in update ticks, tests hit zones and expires the hit
 * and warning windows. The paint methods advance every seal, ambush and ice animation by one step
 * per paint, so seal timing is counted in painted frames. The per-hole arrays sealTimers,
 * sealModes, sealAttacking and sealRetreated are shared by these paths, as are targetTimer,
 * sealShowing and bearLane for the single ambush seal. getOutcome turns the timer, hits and lives
 * into a result code and adds the end-of-round bonus once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

/**
 * Level 4 mini-game: the bear moves across the ice while seals surface from the holes.
 */
public final class Minigame4 extends GameScreen {
    /**
     * Round number 1 to 3 from start; it selects levelDurations[level - 1], the setup in
     * startPhase, the bonus table and the score cap of level * 100.
     */
    private int level;
    /**
     * Points of this round only, capped by addScore; baseScore + score is the running total shown
     * at gameState 9 and in the result text.
     */
    public int score;
    /**
     * Grows by moveStep on each accepted step and is cleared on a hit, so awardTimeBonus only sees
     * movement since the last hit.
     */
    private int distanceMoved;
    private int baseScore;
    private boolean firstRun;
    public static String[] playInstructions;
    public static String keyInstruction;
    private String scoreText;
    /**
     * Milliseconds after hitStartTime during which triggerHit cannot start another hit.
     */
    private long hitCooldown;
    private long hitStartTime;
    private long nowTime;
    private boolean hitActive;
    private boolean pendingLoss;
    /**
     * Length in milliseconds of the warning window; while warning is true, a seal leaving its
     * strike pose does not queue the ice animation.
     */
    private long fleeDelay;
    private long warnStart;
    private long warnNow;
    private boolean warning;
    private long[] levelDurations;
    /**
     * Index 0 and 1 are the home x and y; index 2 is the half-width of the vertical corridor and
     * also the base margin from the screen edges; index 3 is the half-height of the horizontal
     * corridor.
     */
    private int[] bearHome;
    private int[][] iceSpots;
    /**
     * Hole positions for the ready sprite: holes 0 and 2 on the left (x 0), 1 and 3 on the right
     * (x 165), 0 and 1 at the top (y 40), 2 and 3 at the bottom (y 190).
     */
    private int[][] sealSpawns;
    /**
     * Indexed [hole][pose]; pose is the hole's mode 0..2 in paintSealPose and 0 or 2 in
     * paintAmbushSeal.
     */
    private int[][][] sealSlots;
    /**
     * Indexed [hole][mode]; where paintIce draws the ice animation after a seal retreats.
     */
    private int[][][] shadowPoints;
    /**
     * Ambush body position indexed by the lane it blocks: 0 top, 1 left, 2 right, 3 bottom, as
     * chosen in paintSealBody.
     */
    private int[][] sealTopPos;
    private int tailOffsetY;
    /**
     * [0][0] holds the y limits 120 and 210 splitting upper and lower areas, [1][hole] a rectangle
     * x-min, x-max, y-min, y-max for mode 1, and [2][0] the x limits 85 and 155 for the left and
     * right areas.
     */
    private int[][][] zoneBounds;
    /**
     * Ambush hit limits in checkSealHits: index 0 for lane 0 (y below 130), 1 for lane 3 (y above
     * 210), 2 for lane 1 (x below 115), 3 for lane 2 (x above 130).
     */
    private int[] sealThresholds;
    /**
     * Movement margins in pairs per direction, plain then with an ambush seal in the way: 0 and 1
     * up, 4 and 5 down, 6 and 7 left, 2 and 3 right.
     */
    private int[] zoneMargins;
    private Image background;
    private Image softkeyLeft;
    private Sprite bearAttackedSprite;
    private Sprite bearUpSprite;
    private Sprite bearDownSprite;
    private Sprite bearRunSprite;
    private Sprite bearStaySprite;
    private Sprite waterShadowSprite;
    private Sprite sealReadySprite;
    private Sprite sealTopSprite;
    private Sprite sealTopLeftSprite;
    private Sprite sealLeftSprite;
    private Sprite sealDownLeftSprite;
    private Sprite sealDownSprite;
    private Sprite sealStaySprite;
    private Sprite sealTailSprite;
    private Sprite iceSprite;
    /**
     * Pose read by paintBear: 0 and 1 standing, mirrored and not; 2 up; 3 down; 4 and 5 running,
     * mirrored and not; 6 and 7 hit, mirrored and not.
     */
    private byte bearState;
    /**
     * Centre of the bear in pixels; paintBear centres each sprite on it and the hit tests compare
     * it with the zones.
     */
    private int[] bearPos;
    private int moveStep;
    /**
     * Counts accepted steps; walking frames advance once it reaches animInterval.
     */
    private int animTick;
    private int animInterval;
    /**
     * True only during the body phase of paintAmbush; it enables the lane hits and the tighter
     * movement limits.
     */
    private boolean sealShowing;
    /**
     * Paint counts per hole: -1 means idle, 0 arms the hole, and paintSeals increments it each
     * paint until the animation ends.
     */
    private int[] sealTimers;
    /**
     * Attack mode 0, 1 or 2 per hole, set by launchSeal; once set, an entry stays until that hole
     * is launched again.
     */
    private int[] sealModes;
    /**
     * True during the strike phase in paintSeals; checkSealHits tests only holes with this flag.
     */
    private boolean[] sealAttacking;
    /**
     * Set when a seal leaves its strike pose with no warning running; paintIce clears it when the
     * ice animation reaches its last frame.
     */
    private boolean[] sealRetreated;
    /**
     * Paints per animation phase of a seal or the ambush.
     */
    private int frameDuration;
    private int pickedSlot;
    private int maxDelay;
    private int speedBonus;
    /**
     * Up to two spawn channels, each counting update ticks up to spawnLimits; -1 marks an idle
     * channel waiting for paintSeals to restart it. Both start at 0 with limit 0, so they fire on
     * the first tick.
     */
    private int[] spawnTimers;
    private int[] spawnLimits;
    /**
     * How many channels updateGame services: 1 in level 1 and during an ambush, 2 otherwise.
     */
    private int activeSpawns;
    /**
     * Hole of the running ambush, or -1; launchSeal avoids it.
     */
    private int targetSlot;
    /**
     * Paint count of the ambush animation, or -1 when none runs.
     */
    private int targetTimer;
    private int targetSide;
    /**
     * Update ticks toward ambushLimit; -1 means no ambush is scheduled, which holds for the whole
     * of levels 1 and 2.
     */
    private int ambushTimer;
    private int ambushLimit;
    /**
     * Lane blocked by the ambush body, 0 top, 1 left, 2 right, 3 bottom; set by paintSealBody and
     * kept after the ambush, so it only counts while sealShowing is true.
     */
    private int bearLane;
    private int sealFrameCounter;
    private int sealFrameInterval;
    /**
     * Paint counter shared by the ice animations of all holes.
     */
    private int iceFrame;
    private int iceInterval;
    private int progress;
    private int sleepMillis;
    public static String[] levelMusic;

    /**
     * stage indexes playInstructions, so it must be 0..2.
     */
    public Minigame4(int stage, int levelIndex) {
        super("Level4", playInstructions[stage], keyInstruction, 1, levelIndex);
        level = 0;
        score = 0;
        distanceMoved = 0;
        baseScore = 0;
        firstRun = true;
        scoreText = "";
        hitCooldown = 2000L;
        hitActive = false;
        pendingLoss = false;
        fleeDelay = 600L;
        warning = false;

        levelDurations = new long[] { 45000L, 60000L, 120000L };
        bearHome = new int[] { 130, 170, 40, 20 };

        iceSpots = new int[][] {
            { 5, 90 },
            { 180, 90 },
            { 5, 245 },
            { 180, 245 }
        };
        sealSpawns = new int[][] {
            { 0, 40 },
            { 165, 40 },
            { 0, 190 },
            { 165, 190 }
        };
        sealSlots = new int[][][] {
            { { 15, 55 }, { 15, 75 }, { -15, 65 } },
            { { 115, 55 }, { 135, 75 }, { 170, 65 } },
            { { 10, 210 }, { 20, 170 }, { 0, 160 } },
            { { 110, 210 }, { 145, 170 }, { 165, 160 } }
        };
        shadowPoints = new int[][][] {
            { { 100, 50 }, { 80, 90 }, { 15, 110 } },
            { { 100, 50 }, { 100, 90 }, { 170, 110 } },
            { { 90, 200 }, { 80, 120 }, { 20, 110 } },
            { { 100, 200 }, { 100, 120 }, { 160, 105 } }
        };
        sealTopPos = new int[][] {
            { 85, 55 },
            { 5, 145 },
            { 150, 145 },
            { 85, 225 }
        };
        tailOffsetY = 30;
        zoneBounds = new int[][][] {
            { { 120, 210 } },
            {
                { 84, 140, 120, 170 },
                { 110, 168, 120, 170 },
                { 75, 137, 170, 210 },
                { 114, 214, 170, 210 }
            },
            { { 85, 155 } }
        };
        sealThresholds = new int[] { 130, 210, 115, 130 };
        zoneMargins = new int[] { 15, 25, 5, 20, 25, 25, 15, 20 };

        bearState = 1;
        // A separate array, so moving the bear never changes bearHome.
        bearPos = new int[] { bearHome[0], bearHome[1] };
        moveStep = 10;
        animTick = 0;
        animInterval = 2;
        sealShowing = false;
        sealTimers = new int[] { -1, -1, -1, -1 };
        sealModes = new int[] { -1, -1, -1, -1 };
        sealAttacking = new boolean[4];
        sealRetreated = new boolean[4];
        frameDuration = 3;
        pickedSlot = 0;
        // Replaced by setTuning in load; used as a modulus for random waits, so it must stay above
        // 0.
        maxDelay = 20;
        speedBonus = 0;
        spawnTimers = new int[2];
        spawnLimits = new int[2];
        activeSpawns = 1;
        targetSlot = -1;
        targetTimer = -1;
        targetSide = 0;
        ambushTimer = -1;
        ambushLimit = 10;
        bearLane = 0;
        sealFrameCounter = 0;
        sealFrameInterval = 2;
        iceFrame = 0;
        iceInterval = 3;
        progress = 0;
        sleepMillis = 100;
    }

    /**
     * background holds each image only long enough to build its sprite; the last assignment leaves
     * the backdrop in it. Frame width is image width divided by the frame count. progress is
     * reported through getProgress. Any failed load is swallowed, leaving later fields null
     * and progress below 100.
     */
    public final void load() {
        super.load();
        try {
            background = Image.createImage("/level4_bear_attacked.png");
            bearAttackedSprite = new Sprite(background, background.getWidth() / 2, background.getHeight());
            background = Image.createImage("/level4_bear_stay.png");
            bearStaySprite = new Sprite(background, background.getWidth() / 2, background.getHeight());
            progress = 10;

            background = Image.createImage("/level4_bear_up.png");
            bearUpSprite = new Sprite(background, background.getWidth() / 3, background.getHeight());
            background = Image.createImage("/level4_bear_down.png");
            bearDownSprite = new Sprite(background, background.getWidth() / 3, background.getHeight());
            progress = 20;
            // Three pauses of sleepMillis add at least 300 ms to loading; an interrupt lands in
            // the catch below and stops the load.
            Thread.sleep((long) sleepMillis);

            background = Image.createImage("/level4_bear_run.png");
            bearRunSprite = new Sprite(background, background.getWidth() / 3, background.getHeight());
            background = Image.createImage("/level4_water_shadow.png");
            waterShadowSprite = new Sprite(background, background.getWidth() / 2, background.getHeight());
            progress = 30;

            background = Image.createImage("/level4_seal_ready.png");
            sealReadySprite = new Sprite(background, background.getWidth() / 2, background.getHeight());
            background = Image.createImage("/level4_seal_top.png");
            sealTopSprite = new Sprite(background, background.getWidth() / 2, background.getHeight());
            progress = 40;
            Thread.sleep((long) sleepMillis);

            background = Image.createImage("/level4_seal_top_left.png");
            sealTopLeftSprite = new Sprite(background, background.getWidth() / 2, background.getHeight());
            background = Image.createImage("/level4_seal_left.png");
            sealLeftSprite = new Sprite(background, background.getWidth() / 2, background.getHeight());
            progress = 50;

            background = Image.createImage("/level4_seal_down_left.png");
            sealDownLeftSprite = new Sprite(background, background.getWidth() / 2, background.getHeight());
            background = Image.createImage("/level4_seal_down.png");
            sealDownSprite = new Sprite(background, background.getWidth() / 2, background.getHeight());
            progress = 80;
            Thread.sleep((long) sleepMillis);

            background = Image.createImage("/level4_seal_tail.png");
            sealTailSprite = new Sprite(background, background.getWidth() / 2, background.getHeight());
            background = Image.createImage("/level4_seal_ice.png");
            iceSprite = new Sprite(background, background.getWidth() / 3, background.getHeight());
            progress = 90;

            background = Image.createImage("/level4_seal_stay.png");
            // A single frame: the ambush body never animates, only its tail does.
            sealStaySprite = new Sprite(background, background.getWidth(), background.getHeight());
            background = Image.createImage("/level4_bg.jpg");
            // progress reads 100 before the soft key image and clips are loaded, so a failure in
            // those steps still reports 100.
            progress = 100;
            softkeyLeft = Image.createImage("/softkey_menu_left.png");

            for (int i = 0; i < levelMusic.length; ++i) {
                ((MainCanvas) manager).loadClip(levelMusic[i]);
            }
            // Replaces the constructor's moveStep, maxDelay and frameDuration with 10, 25 and 3.
            setTuning(10, 25, 3);
        } catch (Exception e) {
        }
    }

    public final void start(int level, int baseScore, int lives) {
        this.level = level;
        this.baseScore = baseScore;
        setLives(lives);
        setDisplayScore(this.baseScore);
        // this.level must be set first, because startPhase indexes levelDurations with this.level
        // - 1.
        startPhase(level);
    }

    /**
     * Example: in level 2 the cap is 200, so adding 150 to a score of 100 leaves 200.
     */
    public final void addScore(int amount) {
        this.score += amount;
        if (this.score >= this.level * 100) {
            this.score = this.level * 100;
        }
    }

    /**
     * distanceMoved sums moveStep for every step the bear took, so this bonus rewards covering
     * little ground. Each level pays a flat part, a full bonus below a first limit and a linear
     * falloff up to a second limit, all capped by addScore. Example for level 1: at 1000 the award
     * is 33 + 70 - 3*200/50 = 91; at exactly 800 the sum of 103 is cut to 100.
     */
    public final void awardTimeBonus() {
        switch (this.level) {
            case 1:
                this.addScore(33);
                if (this.distanceMoved < 800) {
                    this.addScore(67);
                } else if (this.distanceMoved < 1800) {
                    this.addScore(70 - 3 * (this.distanceMoved - 800) / 50);
                }
                break;
            // At 4200 the award is 65 + 140 - 5*700/50 = 135; below 3500 it is 65 + 135 = 200,
            // exactly the cap, and at 3500 the sum of 205 is cut to 200.
            case 2:
                this.addScore(65);
                if (this.distanceMoved < 3500) {
                    this.addScore(135);
                } else if (this.distanceMoved < 4900) {
                    this.addScore(140 - 5 * (this.distanceMoved - 3500) / 50);
                }
                break;
            // At 4500 the award is 100 + 200 - 8*500/50 = 220; at 5250 and above only the flat 100
            // is paid.
            case 3:
                this.addScore(100);
                if (this.distanceMoved < 4000) {
                    this.addScore(200);
                } else if (this.distanceMoved < 5250) {
                    this.addScore(200 - 8 * (this.distanceMoved - 4000) / 50);
                }
        }
    }

    public final void addDistance(int amount) {
        this.distanceMoved += amount;
    }

    /**
     * Drops the image and sprite references, stops playback and requests a collection; softkeyLeft
     * is kept, and the paint and input code need load to run again.
     */
    public final void unload() {
        super.unload();
        this.background = null;
        this.bearAttackedSprite = null;
        this.bearUpSprite = null;
        this.bearDownSprite = null;
        this.bearRunSprite = null;
        this.bearStaySprite = null;
        this.waterShadowSprite = null;
        this.sealReadySprite = null;
        this.sealTopSprite = null;
        this.sealTopLeftSprite = null;
        this.sealLeftSprite = null;
        this.sealDownLeftSprite = null;
        this.sealDownSprite = null;
        this.sealStaySprite = null;
        this.sealTailSprite = null;
        this.iceSprite = null;
        ((MainCanvas) manager).stopPlayback();
        System.gc();
    }

    /**
     * Only forwards; movement comes from the held-key array in onKeysChanged.
     */
    public final void onKey(int key, long eventTime) {
        super.onKey(key, eventTime);
    }

    /**
     * Acts only in gameState 2 and handles one direction per call in the order up (12), down (13),
     * left (14), right (15), so a held earlier key hides later ones. A vertical step needs x
     * within bearHome[0] ± bearHome[2] and snaps x to home; a horizontal step needs y within
     * bearHome[1] ± bearHome[3] and snaps y. Each accepted step moves moveStep pixels and feeds
     * animTick and distanceMoved.
     */
    public final void onKeysChanged(boolean[] heldKeys) {
        if (gameState == 2) {
            if (heldKeys[12]) {
                bearState = 2;
                // Example: home x 130 with half-width 40 allows up only for x in 90..170, and y
                // must stay at least 40 + top bar height + 15.
                if (bearPos[0] >= bearHome[0] - bearHome[2]
                    && bearPos[0] <= bearHome[0] + bearHome[2]
                    && bearPos[1] >= bearHome[2] + ((MainCanvas) manager).getTopBarHeight() + zoneMargins[0]) {
                    // With an ambush body in lane 0 the bear must also stay at or below 40 + top
                    // bar + half the body height + 25; a refused step leaves the unmirrored stand.
                    if (bearLane != 0 || !sealShowing) {
                        animTick += 1;
                        bearPos[0] = bearHome[0];
                        bearPos[1] -= moveStep;
                        addDistance(moveStep);
                        return;
                    }
                    if (bearPos[1] >= bearHome[2] + ((MainCanvas) manager).getTopBarHeight() + sealStaySprite.getHeight() / 2 + zoneMargins[1]) {
                        animTick += 1;
                        bearPos[0] = bearHome[0];
                        bearPos[1] -= moveStep;
                        addDistance(moveStep);
                        return;
                    }
                    bearState = 1;
                    return;
                }
                bearState = 1;
                return;
            }
            if (heldKeys[13]) {
                bearState = 3;
                if (bearPos[0] >= bearHome[0] - bearHome[2]
                    && bearPos[0] <= bearHome[0] + bearHome[2]
                    && bearPos[1] <= getAvailableHeight() - bearHome[2] - zoneMargins[4]) {
                    // With the body in lane 3 the bottom limit shrinks by half the body height,
                    // using margin 25 instead of 25 plain.
                    if (bearLane != 3 || !sealShowing) {
                        animTick += 1;
                        bearPos[0] = bearHome[0];
                        bearPos[1] += moveStep;
                        addDistance(moveStep);
                        return;
                    }
                    if (bearPos[1] <= getAvailableHeight() - bearHome[2] - sealStaySprite.getHeight() / 2 - zoneMargins[5]) {
                        animTick += 1;
                        bearPos[0] = bearHome[0];
                        bearPos[1] += moveStep;
                        addDistance(moveStep);
                        return;
                    }
                    bearState = 1;
                    return;
                }
                bearState = 1;
                return;
            }
            if (heldKeys[14]) {
                bearState = 4;
                if (bearPos[1] >= bearHome[1] - bearHome[3]
                    && bearPos[1] <= bearHome[1] + bearHome[3]
                    && bearPos[0] >= bearHome[2] + zoneMargins[6]) {
                    // With the body in lane 1 the bear must keep x at least 40 + body width + 20;
                    // a refused left step leaves the mirrored stand 0.
                    if (bearLane != 1 || !sealShowing) {
                        animTick += 1;
                        bearPos[0] -= moveStep;
                        bearPos[1] = bearHome[1];
                        addDistance(moveStep);
                        return;
                    }
                    if (bearPos[0] >= bearHome[2] + sealStaySprite.getWidth() + zoneMargins[7]) {
                        animTick += 1;
                        bearPos[0] -= moveStep;
                        bearPos[1] = bearHome[1];
                        addDistance(moveStep);
                        return;
                    }
                    bearState = 0;
                    return;
                }
                bearState = 0;
                return;
            }
            if (heldKeys[15]) {
                bearState = 5;
                if (bearPos[1] >= bearHome[1] - bearHome[3]
                    && bearPos[1] <= bearHome[1] + bearHome[3]
                    && bearPos[0] <= getWidth() - bearHome[2] - zoneMargins[2]) {
                    // Plain limit is screen width - 45; with the body in lane 2 it becomes screen
                    // width - 40 - body width - 20.
                    if (bearLane != 2 || !sealShowing) {
                        animTick += 1;
                        bearPos[0] += moveStep;
                        bearPos[1] = bearHome[1];
                        addDistance(moveStep);
                        return;
                    }
                    if (bearPos[0] <= getWidth() - bearHome[2] - sealStaySprite.getWidth() - zoneMargins[3]) {
                        animTick += 1;
                        bearPos[0] += moveStep;
                        bearPos[1] = bearHome[1];
                        addDistance(moveStep);
                        return;
                    }
                    bearState = 1;
                    return;
                }
                bearState = 1;
                return;
            }
            // No direction held: a running or walking pose drops to the matching stand, mirrored
            // after left and unmirrored otherwise; poses 0, 1, 6 and 7 stay as they are.
            if (bearState == 4) {
                bearState = 0;
                return;
            }
            if (bearState == 5 || bearState == 2 || bearState == 3) {
                bearState = 1;
            }
        }
    }

    public final void onCommand(int command, String label) {
        // Reacts only when state is 5 and the command code is -6, passing dialog id 16 to the
        // canvas.
        if (state == 5 && command == -6) {
            ((MainCanvas) manager).showDialog(this, 16);
        }
    }

    /**
     * Runs only in gameState 2. Per tick: spawn channels, ambush countdown, hit tests, cooldown
     * and warning expiry, then keepBearInBounds, so hits are tested on the position left by key
     * input before the bear can be pushed back.
     */
    public final void updateGame() {
        if (gameState == 2) {
            for (int i = 0; i < activeSpawns; ++i) {
                // A due channel goes idle whether or not a seal was launched; with two holes busy
                // the spawn is skipped and the channel waits for paintSeals to restart it.
                // Example: reset to 0 with limit 7, it fires on the eighth tick.
                if (spawnTimers[i] >= spawnLimits[i]) {
                    int activeCount = 0;
                    for (int j = 0; j < 4; ++j) {
                        if (sealTimers[j] != -1) {
                            ++activeCount;
                        }
                    }
                    if (activeCount < 2) {
                        launchSeal();
                    }
                    spawnTimers[i] = -1;
                } else if (spawnTimers[i] != -1) {
                    ++spawnTimers[i];
                }
            }

            // Same countdown scheme; spawnAmbush sets ambushTimer to -1 when it starts an ambush
            // or back to 0 when two seals are running.
            if (ambushTimer >= ambushLimit) {
                spawnAmbush();
            } else if (ambushTimer != -1) {
                ++ambushTimer;
            }

            checkSealHits();
            if (hitActive) {
                updateHitCooldown();
            }
            if (warning) {
                updateWarning();
            }
            keepBearInBounds();
        }
    }

    /**
     * Starts an ambush only when fewer than two seals run, so at least three holes are free for
     * the search below. Spawning narrows to one channel meanwhile; paintAmbush restores two when
     * the ambush ends.
     */
    public final void spawnAmbush() {
        int activeCount = 0;
        for (int i = 0; i < 4; ++i) {
            if (sealTimers[i] != -1) {
                ++activeCount;
            }
        }
        if (activeCount < 2) {
            activeSpawns = 1;
            // The remainder of a negative int is negative, so Math.abs keeps the result in 0..3.
            targetSlot = Math.abs(random.nextInt() % 4);
            while (sealTimers[targetSlot] != -1) {
                targetSlot = Math.abs(random.nextInt() % 4);
            }
            targetSide = Math.abs(random.nextInt() % 2);
            targetTimer = 0;
            ambushTimer = -1;
        } else {
            ambushTimer = 0;
        }
    }

    /**
     * Picks a free hole near the bear and its mode. Above y 120 it draws from top holes 0 and 1,
     * below y 210 from bottom holes 2 and 3, asking for mode 0; in the middle band, x below 85
     * draws from left holes 0 and 2 and x above 155 from right holes 1 and 3, asking for mode 2;
     * otherwise any hole gets mode 1. Drawing the ambush hole redraws from all four, so the result
     * can leave the preferred pair.
     */
    public final void launchSeal() {
        // Example: home (130, 170) lies between 120 and 210 and between 85 and 155, so a seal
        // launched while the bear is at home takes the last branch with mode 1.
        if (bearPos[1] < zoneBounds[0][0][0]) {
            pickedSlot = Math.abs(random.nextInt() % 2);
            while (sealTimers[pickedSlot] != -1 || targetSlot == pickedSlot) {
                if (targetSlot == pickedSlot) {
                    pickedSlot = Math.abs(random.nextInt() % 4);
                } else {
                    pickedSlot = Math.abs(random.nextInt() % 2);
                }
            }
            setSealMode(0);
        } else if (bearPos[1] > zoneBounds[0][0][1]) {
            pickedSlot = 2 + Math.abs(random.nextInt() % 2);
            while (sealTimers[pickedSlot] != -1 || targetSlot == pickedSlot) {
                if (targetSlot == pickedSlot) {
                    pickedSlot = Math.abs(random.nextInt() % 4);
                } else {
                    pickedSlot = 2 + Math.abs(random.nextInt() % 2);
                }
            }
            setSealMode(0);
        } else if (bearPos[0] < zoneBounds[2][0][0]) {
            pickedSlot = 2 * Math.abs(random.nextInt() % 2);
            while (sealTimers[pickedSlot] != -1 || targetSlot == pickedSlot) {
                if (targetSlot == pickedSlot) {
                    pickedSlot = Math.abs(random.nextInt() % 4);
                } else {
                    pickedSlot = 2 * Math.abs(random.nextInt() % 2);
                }
            }
            setSealMode(2);
        } else if (bearPos[0] > zoneBounds[2][0][1]) {
            pickedSlot = 2 * Math.abs(random.nextInt() % 2) + 1;
            while (sealTimers[pickedSlot] != -1 || targetSlot == pickedSlot) {
                if (targetSlot == pickedSlot) {
                    pickedSlot = Math.abs(random.nextInt() % 4);
                } else {
                    pickedSlot = 2 * Math.abs(random.nextInt() % 2) + 1;
                }
            }
            setSealMode(2);
        } else {
            pickedSlot = Math.abs(random.nextInt() % 4);
            while (sealTimers[pickedSlot] != -1 || targetSlot == pickedSlot) {
                pickedSlot = Math.abs(random.nextInt() % 4);
            }
            sealModes[pickedSlot] = 1;
        }
        // Setting 0 starts the hole's animation in paintSeals.
        sealTimers[pickedSlot] = 0;
    }

    /**
     * Gives pickedSlot the requested mode unless some entry already holds it, in which case mode 1
     * is used. The scan covers all four entries, including holes whose animation has ended.
     */
    public final void setSealMode(int mode) {
        for (int i = 0; i < 4; ++i) {
            if (sealModes[i] == mode) {
                sealModes[pickedSlot] = 1;
                return;
            }
        }
        sealModes[pickedSlot] = mode;
    }

    /**
     * Two tests per tick: holes flagged sealAttacking test their mode's zone, and while the ambush
     * body shows, the blocked lane's threshold is tested. Several calls in one tick are possible;
     * only the first outside the cooldown changes the pose.
     */
    public final void checkSealHits() {
        for (int i = 0; i < 4; ++i) {
            if (sealAttacking[i]) {
                switch (sealModes[i]) {
                    case 0:
                        if (i < 2) {
                            if (bearPos[1] < zoneBounds[0][0][0]) {
                                triggerHit();
                            }
                        } else if (bearPos[1] > zoneBounds[0][0][1]) {
                            triggerHit();
                        }
                        break;
                    // All four mode 1 rectangles contain home (130, 170); for hole 1 the bear is
                    // hit when x is 110..168 and y is 120..170.
                    case 1:
                        if (bearPos[0] >= zoneBounds[1][i][0]
                            && bearPos[0] <= zoneBounds[1][i][1]
                            && bearPos[1] >= zoneBounds[1][i][2]
                            && bearPos[1] <= zoneBounds[1][i][3]) {
                            triggerHit();
                        }
                        break;
                    case 2:
                        if (i == 0 || i == 2) {
                            if (bearPos[0] < zoneBounds[2][0][0]) {
                                triggerHit();
                            }
                        } else if (bearPos[0] > zoneBounds[2][0][1]) {
                            triggerHit();
                        }
                }
            }
        }

        // sealShowing limits these hits to the body phase. Example for lane 3: with the body
        // showing, any bear y above 210 is hit.
        if (targetTimer >= 0) {
            switch (bearLane) {
                case 0:
                    if (bearPos[1] < sealThresholds[0] && sealShowing) {
                        triggerHit();
                    }
                    break;
                case 1:
                    if (bearPos[0] < sealThresholds[2] && sealShowing) {
                        triggerHit();
                    }
                    break;
                case 2:
                    if (bearPos[0] > sealThresholds[3] && sealShowing) {
                        triggerHit();
                    }
                    break;
                case 3:
                    if (bearPos[1] > sealThresholds[1] && sealShowing) {
                        triggerHit();
                    }
            }
        }
    }

    /**
     * Starts a hit only outside the cooldown: a mirrored stand or run becomes pose 6, any other
     * pose except 6 and 7 becomes 7, and pendingLoss makes the next getOutcome return -2.
     * hitActive and warning are set on every call, but warnStart and hitStartTime are only taken
     * when a window opens, so repeated calls do not extend either window.
     */
    public final void triggerHit() {
        if (!hitActive) {
            if (bearState == 0 || bearState == 4) {
                bearState = 6;
                pendingLoss = true;
                hitStartTime = System.currentTimeMillis();
            } else if (bearState != 6 && bearState != 7) {
                bearState = 7;
                pendingLoss = true;
                hitStartTime = System.currentTimeMillis();
            }
        }
        hitActive = true;
        if (!warning) {
            warnStart = System.currentTimeMillis();
        }
        warning = true;
    }

    /**
     * Example: a hit at time t blocks new hits until t + 2000 ms; the check runs once per update
     * tick, so the release can lag by up to a tick.
     */
    public final void updateHitCooldown() {
        nowTime = System.currentTimeMillis();
        if (nowTime - hitStartTime >= hitCooldown) {
            hitActive = false;
        }
    }

    /**
     * Until 600 ms after warnStart, paintSeals does not queue the ice animation for retreating
     * seals.
     */
    public final void updateWarning() {
        warnNow = System.currentTimeMillis();
        if (warnNow - warnStart >= fleeDelay) {
            warning = false;
        }
    }

    /**
     * Backdrop, top bar, lives, clock, bear and score come first, so every seal is drawn over the
     * bear. While bottom hole 2 or 3 runs, the regular seals go last and cover the ice and ambush
     * layers; otherwise they go first. Painting also advances every animation, so each paint is
     * one step.
     */
    public final void paintScene(Graphics graphics) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(background, 0, 0, 20);
        ((MainCanvas) manager).paintTopBar(graphics);
        paintLives(graphics);
        paintClock(graphics);
        paintBear(graphics);
        paintScore(graphics);

        if (sealTimers[2] < 0 && sealTimers[3] < 0) {
            paintSeals(graphics);
            for (int i = 0; i < 4; ++i) {
                if (sealRetreated[i]) {
                    paintIce(graphics, i, sealModes[i]);
                }
            }
            paintAmbush(graphics);
        } else {
            for (int i = 0; i < 4; ++i) {
                if (sealRetreated[i]) {
                    paintIce(graphics, i, sealModes[i]);
                }
            }
            paintAmbush(graphics);
            paintSeals(graphics);
        }
        paintSoftkey(graphics);
    }

    /**
     * Draws the sprite for bearState centred on bearPos. Walking and running frames advance only
     * after animInterval accepted steps, so they stay still while blocked; standing and hit
     * sprites advance every paint. Transform 2 is Sprite.TRANS_MIRROR. Poses 6 and 7 fall back to
     * stands 0 and 1 after one paint, so the hit sprite shows for a single frame.
     */
    public final void paintBear(Graphics graphics) {
        switch (bearState) {
            case 2:
                bearUpSprite.setPosition(bearPos[0] - bearUpSprite.getWidth() / 2, bearPos[1] - bearUpSprite.getHeight() / 2);
                if (animTick >= animInterval) {
                    animTick = 0;
                    bearUpSprite.nextFrame();
                }
                bearUpSprite.paint(graphics);
                break;
            case 3:
                bearDownSprite.setPosition(bearPos[0] - bearDownSprite.getWidth() / 2, bearPos[1] - bearDownSprite.getHeight() / 2);
                if (animTick >= animInterval) {
                    animTick = 0;
                    bearDownSprite.nextFrame();
                }
                bearDownSprite.paint(graphics);
                break;
            case 4:
                bearRunSprite.setTransform(2);
                bearRunSprite.setPosition(bearPos[0] - bearRunSprite.getWidth() / 2, bearPos[1] - bearRunSprite.getHeight() / 2);
                if (animTick >= animInterval) {
                    animTick = 0;
                    bearRunSprite.nextFrame();
                }
                bearRunSprite.paint(graphics);
                break;
            case 5:
                bearRunSprite.setTransform(0);
                bearRunSprite.setPosition(bearPos[0] - bearRunSprite.getWidth() / 2, bearPos[1] - bearRunSprite.getHeight() / 2);
                if (animTick >= animInterval) {
                    animTick = 0;
                    bearRunSprite.nextFrame();
                }
                bearRunSprite.paint(graphics);
                break;
            case 0:
                bearStaySprite.setTransform(2);
                bearStaySprite.setPosition(bearPos[0] - bearStaySprite.getWidth() / 2, bearPos[1] - bearStaySprite.getHeight() / 2);
                bearStaySprite.nextFrame();
                bearStaySprite.paint(graphics);
                break;
            case 1:
                bearStaySprite.setTransform(0);
                bearStaySprite.setPosition(bearPos[0] - bearStaySprite.getWidth() / 2, bearPos[1] - bearStaySprite.getHeight() / 2);
                bearStaySprite.nextFrame();
                bearStaySprite.paint(graphics);
                break;
            case 6:
                bearAttackedSprite.setTransform(2);
                bearAttackedSprite.setPosition(bearPos[0] - bearAttackedSprite.getWidth() / 2, bearPos[1] - bearAttackedSprite.getHeight() / 2);
                bearAttackedSprite.nextFrame();
                bearAttackedSprite.paint(graphics);
                bearState = 0;
                break;
            case 7:
                bearAttackedSprite.setTransform(0);
                bearAttackedSprite.setPosition(bearPos[0] - bearAttackedSprite.getWidth() / 2, bearPos[1] - bearAttackedSprite.getHeight() / 2);
                bearAttackedSprite.nextFrame();
                bearAttackedSprite.paint(graphics);
                bearState = 1;
        }
    }

    /**
     * Each running hole is incremented before the phase test. With f = frameDuration and b =
     * speedBonus the phases are water shadow, ready frames 0 and 1, pose frame 0, strike (pose
     * frame 1 with sealAttacking), pose frame 0, ready frames 1 and 0, and the end at f*(11+b).
     */
    public final void paintSeals(Graphics graphics) {
        for (int i = 0; i < 4; ++i) {
            if (sealTimers[i] >= 0) {
                ++sealTimers[i];
                // Example with f 3 and b 0: shadow on counts 1..11, ready 12..17, pose 18..20,
                // strike 21..23, pose 24..26, ready 27..32, end at 33. With b 3 only the shadow
                // lengthens, to 20, and the rest shifts by 9.
                if (sealTimers[i] < frameDuration * (4 + speedBonus)) {
                    waterShadowSprite.setPosition(iceSpots[i][0], iceSpots[i][1]);
                    waterShadowSprite.nextFrame();
                    waterShadowSprite.paint(graphics);
                } else if (sealTimers[i] < frameDuration * (5 + speedBonus)) {
                    paintSealSide(graphics, i, 0);
                } else if (sealTimers[i] < frameDuration * (6 + speedBonus)) {
                    paintSealSide(graphics, i, 1);
                } else if (sealTimers[i] < frameDuration * (7 + speedBonus)) {
                    paintSealPose(graphics, i, 0);
                } else if (sealTimers[i] < frameDuration * (8 + speedBonus)) {
                    sealAttacking[i] = true;
                    paintSealPose(graphics, i, 1);
                } else if (sealTimers[i] < frameDuration * (9 + speedBonus)) {
                    // Leaving the strike clears the flag; the ice animation is queued only when no
                    // warning from a recent hit runs.
                    sealAttacking[i] = false;
                    if (!warning) {
                        sealRetreated[i] = true;
                    }
                    paintSealPose(graphics, i, 0);
                } else if (sealTimers[i] < frameDuration * (10 + speedBonus)) {
                    paintSealSide(graphics, i, 1);
                } else if (sealTimers[i] >= frameDuration * (11 + speedBonus)) {
                    // The hole goes idle; the new wait is 0..maxDelay - 1 update ticks, 0..24
                    // after setTuning.
                    sealTimers[i] = -1;
                    // restart only the first idle spawn timer
                    for (int j = 0; j < activeSpawns; ++j) {
                        if (spawnTimers[j] == -1) {
                            spawnTimers[j] = 0;
                            spawnLimits[j] = Math.abs(random.nextInt() % maxDelay);
                            break;
                        }
                    }
                } else {
                    // Reached only for counts from f*(10+b) to f*(11+b) - 1, the last ready frame,
                    // because the branch above tests >= rather than <.
                    paintSealSide(graphics, i, 0);
                }
            }
        }
    }

    /**
     * Advances targetTimer once per paint without speedBonus. With frameDuration 3: shadow 1..11,
     * ready 12..17, emerging 18..23, body 24..59 with sealShowing true, withdrawing 60..65,
     * sealShowing false from 66, ready 66..71, end at 72.
     */
    public final void paintAmbush(Graphics graphics) {
        if (targetTimer >= 0) {
            ++targetTimer;
            if (targetTimer < frameDuration * 4) {
                waterShadowSprite.setPosition(iceSpots[targetSlot][0], iceSpots[targetSlot][1]);
                waterShadowSprite.nextFrame();
                waterShadowSprite.paint(graphics);
            } else if (targetTimer < frameDuration * 5) {
                paintSealSide(graphics, targetSlot, 0);
            } else if (targetTimer < frameDuration * 6) {
                paintSealSide(graphics, targetSlot, 1);
            } else if (targetTimer < frameDuration * 7) {
                paintAmbushSeal(graphics, targetSlot, targetSide, 0);
            } else if (targetTimer < frameDuration * 8) {
                paintAmbushSeal(graphics, targetSlot, targetSide, 1);
            } else if (targetTimer < frameDuration * 20) {
                paintSealBody(graphics);
                sealShowing = true;
            } else if (targetTimer < frameDuration * 21) {
                paintAmbushSeal(graphics, targetSlot, targetSide, 1);
            } else if (targetTimer < frameDuration * 22) {
                paintAmbushSeal(graphics, targetSlot, targetSide, 0);
            } else if (targetTimer < frameDuration * 23) {
                paintSealSide(graphics, targetSlot, 1);
                sealShowing = false;
            } else if (targetTimer < frameDuration * 24) {
                paintSealSide(graphics, targetSlot, 0);
            } else {
                // Ending opens the second channel at once, keeping its previous limit, and
                // schedules the next ambush after 0..maxDelay - 1 update ticks.
                activeSpawns = 2;
                spawnTimers[1] = 0;
                targetSlot = -1;
                targetTimer = -1;
                ambushTimer = 0;
                ambushLimit = Math.abs(random.nextInt() % maxDelay);
            }
        }
    }

    /**
     * Maps hole and side to the blocked lane: side 0 gives top lane 0 for holes 0 and 1 and bottom
     * lane 3 for holes 2 and 3; side 1 gives left lane 1 for holes 0 and 2 and right lane 2 for
     * holes 1 and 3. The tail animates every sealFrameInterval paints.
     */
    public final void paintSealBody(Graphics graphics) {
        switch (targetSlot) {
            case 0:
                if (targetSide == 0) {
                    bearLane = 0;
                } else {
                    bearLane = 1;
                }
                break;
            case 1:
                if (targetSide == 0) {
                    bearLane = 0;
                } else {
                    bearLane = 2;
                }
                break;
            case 2:
                if (targetSide == 0) {
                    bearLane = 3;
                } else {
                    bearLane = 1;
                }
                break;
            case 3:
                if (targetSide == 0) {
                    bearLane = 3;
                } else {
                    bearLane = 2;
                }
        }

        // Right holes draw unmirrored with the tail right of the body; left holes mirror both and
        // shift the body right by the tail width. Example for lane 1 at (5, 145): tail at (5,
        // 175), body at x 5 + tail width.
        if (targetSlot == 1 || targetSlot == 3) {
            sealStaySprite.setTransform(0);
            sealStaySprite.setPosition(sealTopPos[bearLane][0], sealTopPos[bearLane][1]);
            sealTailSprite.setTransform(0);
            sealTailSprite.setPosition(sealTopPos[bearLane][0] + sealStaySprite.getWidth(), sealTopPos[bearLane][1] + tailOffsetY);
        } else {
            sealStaySprite.setTransform(2);
            sealStaySprite.setPosition(sealTopPos[bearLane][0] + sealTailSprite.getWidth(), sealTopPos[bearLane][1]);
            sealTailSprite.setTransform(2);
            sealTailSprite.setPosition(sealTopPos[bearLane][0], sealTopPos[bearLane][1] + tailOffsetY);
        }

        sealStaySprite.paint(graphics);
        ++sealFrameCounter;
        if (sealFrameCounter >= sealFrameInterval) {
            sealFrameCounter = 0;
            sealTailSprite.nextFrame();
        }
        sealTailSprite.paint(graphics);
    }

    /**
     * Mirrored for left holes 0 and 2; the frame argument picks between the two ready frames.
     */
    public final void paintSealSide(Graphics graphics, int slot, int frame) {
        if (slot == 0 || slot == 2) {
            sealReadySprite.setTransform(2);
        } else {
            sealReadySprite.setTransform(0);
        }
        sealReadySprite.setPosition(sealSpawns[slot][0], sealSpawns[slot][1]);
        sealReadySprite.setFrame(frame);
        sealReadySprite.paint(graphics);
    }

    /**
     * Side 0 draws sealLeftSprite at sealSlots[slot][0]; side 1 draws at sealSlots[slot][2] with
     * sealDownSprite for top holes and sealTopSprite for bottom holes. Left holes 0 and 2 are
     * mirrored.
     */
    public final void paintAmbushSeal(Graphics graphics, int slot, int side, int frame) {
        int pose = 0;
        switch (slot) {
            case 0:
                if (side == 0) {
                    pose = 0;
                } else {
                    pose = 2;
                }
                switch (pose) {
                    case 0:
                        sealLeftSprite.setTransform(2);
                        sealLeftSprite.setPosition(sealSlots[slot][0][0], sealSlots[slot][0][1]);
                        sealLeftSprite.setFrame(frame);
                        sealLeftSprite.paint(graphics);
                        break;
                    case 1:
                        sealDownLeftSprite.setTransform(2);
                        sealDownLeftSprite.setPosition(sealSlots[slot][1][0], sealSlots[slot][1][1]);
                        sealDownLeftSprite.setFrame(frame);
                        sealDownLeftSprite.paint(graphics);
                        break;
                    case 2:
                        sealDownSprite.setTransform(2);
                        sealDownSprite.setPosition(sealSlots[slot][2][0], sealSlots[slot][2][1]);
                        sealDownSprite.setFrame(frame);
                        sealDownSprite.paint(graphics);
                }
                break;
            case 1:
                if (side == 0) {
                    pose = 0;
                } else {
                    pose = 2;
                }
                switch (pose) {
                    case 0:
                        sealLeftSprite.setTransform(0);
                        sealLeftSprite.setPosition(sealSlots[slot][0][0], sealSlots[slot][0][1]);
                        sealLeftSprite.setFrame(frame);
                        sealLeftSprite.paint(graphics);
                        break;
                    case 1:
                        sealDownLeftSprite.setTransform(0);
                        sealDownLeftSprite.setPosition(sealSlots[slot][1][0], sealSlots[slot][1][1]);
                        sealDownLeftSprite.setFrame(frame);
                        sealDownLeftSprite.paint(graphics);
                        break;
                    case 2:
                        sealDownSprite.setTransform(0);
                        sealDownSprite.setPosition(sealSlots[slot][2][0], sealSlots[slot][2][1]);
                        sealDownSprite.setFrame(frame);
                        sealDownSprite.paint(graphics);
                }
                break;
            case 2:
                if (side == 0) {
                    pose = 0;
                } else {
                    pose = 2;
                }
                switch (pose) {
                    case 0:
                        sealLeftSprite.setTransform(2);
                        sealLeftSprite.setPosition(sealSlots[slot][0][0], sealSlots[slot][0][1]);
                        sealLeftSprite.setFrame(frame);
                        sealLeftSprite.paint(graphics);
                        break;
                    case 1:
                        sealTopLeftSprite.setTransform(2);
                        sealTopLeftSprite.setPosition(sealSlots[slot][1][0], sealSlots[slot][1][1]);
                        sealTopLeftSprite.setFrame(frame);
                        sealTopLeftSprite.paint(graphics);
                        break;
                    case 2:
                        sealTopSprite.setTransform(2);
                        sealTopSprite.setPosition(sealSlots[slot][2][0], sealSlots[slot][2][1]);
                        sealTopSprite.setFrame(frame);
                        sealTopSprite.paint(graphics);
                }
                break;
            case 3:
                if (side == 0) {
                    pose = 0;
                } else {
                    pose = 2;
                }
                switch (pose) {
                    case 0:
                        sealLeftSprite.setTransform(0);
                        sealLeftSprite.setPosition(sealSlots[slot][0][0], sealSlots[slot][0][1]);
                        sealLeftSprite.setFrame(frame);
                        sealLeftSprite.paint(graphics);
                        break;
                    case 1:
                        sealTopLeftSprite.setTransform(0);
                        sealTopLeftSprite.setPosition(sealSlots[slot][1][0], sealSlots[slot][1][1]);
                        sealTopLeftSprite.setFrame(frame);
                        sealTopLeftSprite.paint(graphics);
                        break;
                    case 2:
                        sealTopSprite.setTransform(0);
                        sealTopSprite.setPosition(sealSlots[slot][2][0], sealSlots[slot][2][1]);
                        sealTopSprite.setFrame(frame);
                        sealTopSprite.paint(graphics);
                }
        }
    }

    /**
     * Same sprite table as paintAmbushSeal, indexed by the hole's mode so all three positions are
     * used; mode 1 uses sealDownLeftSprite for top holes and sealTopLeftSprite for bottom holes. A
     * mode outside 0..2 draws nothing.
     */
    public final void paintSealPose(Graphics graphics, int slot, int frame) {
        switch (slot) {
            case 0:
                switch (sealModes[slot]) {
                    case 0:
                        sealLeftSprite.setTransform(2);
                        sealLeftSprite.setPosition(sealSlots[slot][0][0], sealSlots[slot][0][1]);
                        sealLeftSprite.setFrame(frame);
                        sealLeftSprite.paint(graphics);
                        break;
                    case 1:
                        sealDownLeftSprite.setTransform(2);
                        sealDownLeftSprite.setPosition(sealSlots[slot][1][0], sealSlots[slot][1][1]);
                        sealDownLeftSprite.setFrame(frame);
                        sealDownLeftSprite.paint(graphics);
                        break;
                    case 2:
                        sealDownSprite.setTransform(2);
                        sealDownSprite.setPosition(sealSlots[slot][2][0], sealSlots[slot][2][1]);
                        sealDownSprite.setFrame(frame);
                        sealDownSprite.paint(graphics);
                }
                break;
            case 1:
                switch (sealModes[slot]) {
                    case 0:
                        sealLeftSprite.setTransform(0);
                        sealLeftSprite.setPosition(sealSlots[slot][0][0], sealSlots[slot][0][1]);
                        sealLeftSprite.setFrame(frame);
                        sealLeftSprite.paint(graphics);
                        break;
                    case 1:
                        sealDownLeftSprite.setTransform(0);
                        sealDownLeftSprite.setPosition(sealSlots[slot][1][0], sealSlots[slot][1][1]);
                        sealDownLeftSprite.setFrame(frame);
                        sealDownLeftSprite.paint(graphics);
                        break;
                    case 2:
                        sealDownSprite.setTransform(0);
                        sealDownSprite.setPosition(sealSlots[slot][2][0], sealSlots[slot][2][1]);
                        sealDownSprite.setFrame(frame);
                        sealDownSprite.paint(graphics);
                }
                break;
            case 2:
                switch (sealModes[slot]) {
                    case 0:
                        sealLeftSprite.setTransform(2);
                        sealLeftSprite.setPosition(sealSlots[slot][0][0], sealSlots[slot][0][1]);
                        sealLeftSprite.setFrame(frame);
                        sealLeftSprite.paint(graphics);
                        break;
                    case 1:
                        sealTopLeftSprite.setTransform(2);
                        sealTopLeftSprite.setPosition(sealSlots[slot][1][0], sealSlots[slot][1][1]);
                        sealTopLeftSprite.setFrame(frame);
                        sealTopLeftSprite.paint(graphics);
                        break;
                    case 2:
                        sealTopSprite.setTransform(2);
                        sealTopSprite.setPosition(sealSlots[slot][2][0], sealSlots[slot][2][1]);
                        sealTopSprite.setFrame(frame);
                        sealTopSprite.paint(graphics);
                }
                break;
            case 3:
                switch (sealModes[slot]) {
                    case 0:
                        sealLeftSprite.setTransform(0);
                        sealLeftSprite.setPosition(sealSlots[slot][0][0], sealSlots[slot][0][1]);
                        sealLeftSprite.setFrame(frame);
                        sealLeftSprite.paint(graphics);
                        break;
                    case 1:
                        sealTopLeftSprite.setTransform(0);
                        sealTopLeftSprite.setPosition(sealSlots[slot][1][0], sealSlots[slot][1][1]);
                        sealTopLeftSprite.setFrame(frame);
                        sealTopLeftSprite.paint(graphics);
                        break;
                    case 2:
                        sealTopSprite.setTransform(0);
                        sealTopSprite.setPosition(sealSlots[slot][2][0], sealSlots[slot][2][1]);
                        sealTopSprite.setFrame(frame);
                        sealTopSprite.paint(graphics);
                }
        }
    }

    /**
     * Steps the ice sprite every iceInterval paints of the shared iceFrame counter. When the step
     * comes while the second-to-last frame shows, it clears sealRetreated, plays levelMusic[0] and
     * moves to the last frame without resetting iceFrame. With three frames, frame 1 is that
     * trigger; the sprite is not rewound, so the next ice animation's first paint wraps it to
     * frame 0.
     */
    public final void paintIce(Graphics graphics, int slot, int pose) {
        iceSprite.setPosition(shadowPoints[slot][pose][0], shadowPoints[slot][pose][1]);
        ++iceFrame;
        if (iceFrame >= iceInterval) {
            if (iceSprite.getFrame() != iceSprite.getFrameSequenceLength() - 2) {
                iceFrame = 0;
                iceSprite.nextFrame();
            } else {
                sealRetreated[slot] = false;
                ((MainCanvas) manager).playClip(levelMusic[0], 1);
                iceSprite.nextFrame();
            }
        }
        iceSprite.paint(graphics);
    }

    /**
     * While the ambush body shows, pushes the bear back from it: lanes 0 and 3 send it home, lane
     * 1 resets only x to home, lane 2 sets x to home - 5.
     */
    public final void keepBearInBounds() {
        if (sealShowing) {
            switch (bearLane) {
                case 0:
                    if (bearPos[1] < sealTopPos[bearLane][1] + sealStaySprite.getHeight() + bearUpSprite.getHeight() / 4) {
                        bearPos[0] = bearHome[0];
                        bearPos[1] = bearHome[1];
                    }
                    break;
                case 1:
                    // The left limit adds twice the body width and half the bear-up frame height
                    // to the body's x of 5.
                    if (bearPos[0] < sealTopPos[bearLane][0] + sealStaySprite.getWidth() * 2 + bearUpSprite.getHeight() / 2) {
                        bearPos[0] = bearHome[0];
                    }
                    break;
                case 2:
                    if (bearPos[0] > sealTopPos[bearLane][0] - sealStaySprite.getWidth() / 2) {
                        bearPos[0] = bearHome[0] - 5;
                    }
                    break;
                case 3:
                    // Example: sealTopPos[3] has y 225, so a bear with y above 225 returns to
                    // (130, 170).
                    if (bearPos[1] > sealTopPos[bearLane][1]) {
                        bearPos[0] = bearHome[0];
                        bearPos[1] = bearHome[1];
                    }
            }
        }
    }

    public final void onGameStateChanged() {
        // The display shows baseScore plus this round's score.
        if (gameState == 9) {
            setDisplayScore(baseScore + score);
        }
    }

    /**
     * Restarts the countdown with this level's full duration and returns the bear home, standing
     * unmirrored; level must be 1..3 for the index.
     */
    public final void onTimeout() {
        startTimer(levelDurations[level - 1]);
        bearState = 1;
        bearPos[0] = bearHome[0];
        bearPos[1] = bearHome[1];
    }

    /**
     * speed is pixels per step, maxDelay the exclusive bound of random waits and, as a modulus,
     * must not be 0, frames the paints per animation phase.
     */
    public final void setTuning(int speed, int maxDelay, int frames) {
        this.moveStep = speed;
        this.maxDelay = maxDelay;
        this.frameDuration = frames;
    }

    /**
     * Level 1: one channel, no ambush, 45 s. Level 2: two channels and speedBonus 3, which only
     * lengthens the shadow phase, 60 s. Level 3: as level 2 plus ambushes after ambushLimit 10
     * update ticks, 120 s. Other values start no timer; the switch uses the argument and the index
     * uses this.level, so both must agree, as start ensures.
     */
    public final void startPhase(int level) {
        switch (level) {
            case 1:
                activeSpawns = 1;
                ambushTimer = -1;
                startTimer(levelDurations[this.level - 1]);
                break;
            case 2:
                activeSpawns = 2;
                ambushTimer = -1;
                speedBonus = 3;
                startTimer(levelDurations[this.level - 1]);
                break;
            case 3:
                activeSpawns = 2;
                ambushTimer = 0;
                speedBonus = 3;
                startTimer(levelDurations[this.level - 1]);
        }
    }

    public final int getProgress() {
        // Rises from 0 to 100 during load; it stays lower if a load fails before the backdrop.
        return progress;
    }

    public final void paintSoftkey(Graphics graphics) {
        // Left edge, bottom aligned with the available height.
        graphics.drawImage(softkeyLeft, 0, getAvailableHeight() - softkeyLeft.getHeight(), 20);
    }

    /**
     * Result codes: 1 means time ran out with lives above zero, -2 means the bear was hit,
     * -1 means lives reached zero, and 0 means keep playing. The timeout test comes first,
     * so a hit on the tick time runs out still ends the round with 1.
     */
    public final int getOutcome() {
        if (timer.getElapsed() <= 0L && lives > 0) {
            // firstRun keeps the time bonus from being added again when getOutcome is called
            // repeatedly after time is up.
            if (firstRun) {
                awardTimeBonus();
                firstRun = false;
            }
            // goodResultTexts needs at least three entries. The text shows the round score, then the
            // running total.
            scoreText = new StringBuffer()
                .append(goodResultTexts[0])
                .append(score)
                .append(goodResultTexts[1])
                .append(baseScore + score)
                .append(goodResultTexts[2])
                .toString();
            timer.pause();
            setResultTexts(scoreText, gameOverText);
            return 1;
        }
        // A hit zeroes this round's score and distance, so both start over; lives are not changed
        // here.
        if (pendingLoss) {
            bearState = 1;
            pendingLoss = false;
            distanceMoved = 0;
            score = 0;
            return -2;
        }
        // The result text reuses scoreText as last set.
        if (lives == 0) {
            score = 0;
            timer.pause();
            setResultTexts(scoreText, gameOverText);
            return -1;
        }
        return 0;
    }

    static {
        // Three entries, null until assigned; the constructor passes playInstructions[stage] to
        // GameScreen.
        playInstructions = new String[3];
        // Index 0 is played by paintIce; load hands every entry to the canvas.
        levelMusic = new String[] {
            "/l4_attack.mid",
            "/win_level.mid",
            "/lost_level.mid"
        };
    }
}
