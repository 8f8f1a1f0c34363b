/*
 * An underwater fishing level in which a bear swims around a scrolling world and catches fish with
 * the fire key. Depending on the mode, it also dodges darts that fall from the surface and keeps
 * an oxygen gauge filled by staying near the top. load builds every sprite and steps loadProgress
 * for the loading screen, and start picks the difficulty and mode. After that, updateGame runs
 * spawning, collision and gauge logic each tick, paintScene draws the layers, and onKeysChanged and
 * onKey change bearPosition, bearState and catchPending. Slot arrays use -1 for a free entry, and
 * getOutcome turns the shared flags into a win, loss or continue result.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Minigame3 extends GameScreen
{
	/**
	 * Indexed by the constructor's level argument, so both arrays must be filled for indexes 0 to
	 * 2 before an instance is built.
	 */
	public static String[] playInstructions = new String[3];
	public static String[] keyInstructions = new String[3];
	/**
	 * Serves as a scratch image while load builds each sprite; after load it holds the oxygen bar
	 * image that paintGauge draws.
	 */
	private Image bearSwimSprite;
   private Image underwaterImage;
	private Image softKeyImage;
   private Image iceImage;
   private Image backRockImage;
   private Image frontRockImage;

   /**
    * Index 0 is played on every catch; index 1 is played when a dart hits or the oxygen runs out.
    */
   private String[] sounds = {"/success.mid", "/fail.mid"};
	/**
	 * Ranges from 1 to 3; it picks levelDurations[difficulty - 1], sets the score cap of
	 * difficulty * 100 and scales the per-fish and time bonuses.
	 */
	private int difficulty = 1;
	/**
	 * Points earned in this level only; baseScore is added to it for the displayed total.
	 */
	public int score = 0;
	private int baseScore = 0;
	private String winMessage = "CONGRATULATIONS--Good job!  You did it!";
   private long[] levelDurations = { 60000L, 90000L, 120000L };
   /**
    * Chooses the animation in paintBear: 0 and 1 swim, 2 to 5 are catch results, 6 and 7 are the
    * lose flicker, and 8 and 9 swim up. States 0, 2, 3, 6 and 8 draw mirrored; the rest draw
    * unflipped.
    */
   private byte bearState = 1;
	/**
	 * Index 0 is the top limit for the bear and the base of the oxygen zone, index 1 the right
	 * margin, index 2 the extra depth allowed below the world and index 3 the left limit; twice
	 * index 3 is how far fish and darts may drift past the left edge.
	 */
	private int[] boundaryInsets = { 55, 10, 90, 15 };
	/**
	 * World coordinates of the bear's top-left corner; every draw subtracts cameraOffset to get
	 * screen coordinates.
	 */
	private int[] bearPosition = { 0, 0 };
   private int[] bearOffset = {0, 0};
   /**
    * World position of the view's top-left corner, moved only by updateCamera and the resets.
    */
   private int[] cameraOffset = new int[2];
   private int[] worldSize = {480, 480};
   /**
    * Edge distances that the camera keeps around the bear: index 0 top, index 1 right, index 2
    * bottom, index 3 left.
    */
   private int[] cameraMargins = {100, 10, 10, 15};
   private int[] hudPosition = {5, 40};
   /**
    * Index 0 is the highest y a fish may rise to and the base of fish spawn heights, indexes 1 and
    * 2 place the gauge bar inside its frame, index 4 trims the top of the dart hit box, and
    * indexes 5 and 6 shift the shadow.
    */
   private int[] hudInsets = {120, 17, 7, 10, 10, 2, 28};
   /**
    * Index 0 and index 1 are the empty bar's width and height, index 2 is the full oxygen amount
    * and index 3 is the current oxygen, which starts full.
    */
   private int[] gaugeSizes = {72, 5, 72, 72};
	/**
	 * Divides the world into an upper and a lower band; spawnFish places new fish in the band the
	 * bear is not in.
	 */
	private int waterLevel = 320;
   private Sprite bearSprite;
   private Sprite bearUpSprite;
   private Sprite catchSuccessSprite;
   private Sprite catchFailSprite;
   private Sprite fishSprite;
   private Sprite fishSpriteAlt;
   private Sprite backgroundSprite;
   private Sprite dartSprite;
   private Sprite fishCounterSprite;
   private Sprite largeBubbleSprite;
   private Sprite mediumBubbleSprite;
   private Sprite smallBubbleSprite;
   private Sprite shadowSprite;
   /**
    * Sets how many of the ten fish slots spawnFish refills; setMode raises it to 10 in every mode.
    */
   private int fishCount = 3;
   /**
    * A value of -1 marks a free slot. A value of 0 or more means the fish is live, and the value
    * then counts paints until the next swim frame, so resetting it to 0 keeps the fish alive.
    */
   private int[] fishTimers = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   private int fishFrameDelay = 3;
   private int[][] fishPositions =
   {
      {-1, 0},
      {-1, 0},
      {-1, 0},
      {-1, 0},
      {-1, 0},
      {-1, 0},
      {-1, 0},
      {-1, 0},
      {-1, 0},
      {-1, 0}
   };
   private int[][] fishSpeeds = {
      {0, 0},
      {0, 0},
      {0, 0},
      {0, 0},
      {0, 0},
      {0, 0},
      {0, 0},
      {0, 0},
      {0, 0},
      {0, 0},
   };
   /**
    * A value of 1 moves the fish left with no transform; 0 moves it right and draws it mirrored.
    */
   private int[] fishFacing = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * A value of 0 makes the fish rise until it passes hudInsets[0], then it flips to 1 and sinks.
    */
   private int[] fishVerticalDir = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Kind 0 fish flee from the bear in checkFishCollisions; spawnFish sets the kind for small fish
    * only, from 0 to 2.
    */
   private int[] fishKind = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
   private int[] fishFrame = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * A value of 0 draws with fishSprite and scores points when caught; 1 draws with fishSpriteAlt
    * and changes bearSpeeds when caught.
    */
   private int[] fishIsBig = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private int dartCount = 2;
	/**
	 * A value of -1 marks a free dart slot and 0 a falling dart; dartActive drops to 0 after a
	 * hit, so one dart can end the level only once.
	 */
	private int[] dartStates = {-1, -1, -1, -1};
	private int[][] dartPositions =
	{
		{0, 0},
		{0, 0},
		{0, 0},
		{0, 0}
	};
	private int[][] dartSpeeds =
	{
	    {0, 0},
       {0, 0},
       {0, 0},
       {0, 0}
	};
   private int[] dartFrame = {0, 0, 0, 0};
   private int[] dartActive = {0, 0, 0, 0};
	/**
	 * Set to 1 by the fire key and held until checkFishCollisions settles the attempt as a catch
	 * or a miss.
	 */
	private int catchPending = 0;
	private boolean dartsEnabled = false;
	/**
	 * Index 0 is the step for up, left and right moves; index 1 is the step for moving down and
	 * for the sideways drift while moving up or down.
	 */
	private int[] bearSpeeds = {6, 4, 2};
	private int bearFrameTick = 0;
	private int bearFrameDelay = 2;
	private int catchFrameTick = 0;
	private int catchFrameDelay = 4;
	/**
	 * How long, in milliseconds, the bearSpeeds values set by catching a big fish stay in effect
	 * before updateSpeedBoost restores them.
	 */
	private long catchSuccessDuration = 5000L;
	private long speedBoostStart;
	private long nowMillis;
	private boolean speedBoostActive = false;
	private boolean levelFinished = false;
	private int bearAnimTick = 0;
	/**
	 * The lose states draw the bear on only one paint in every seven, which gives a flicker.
	 */
	private int bearAnimDelay = 7;
	private int[] dartFrameTick = {-1, -1, -1, -1};
	private int dartFrameDelay = 2;
	private boolean oxygenEnabled = false;
	/**
	 * Index 0 counts refill ticks and index 1 counts drain ticks. With delays of 1 and 4, the
	 * gauge refills by 1 per update and drains by 1 every 4 updates, so a full gauge of 72 empties
	 * in about 288 updates.
	 */
	private int[] gaugeTicks =
	{
		0,
		0
	};
	private int[] gaugeTickDelays =
	{
		1,
		4
	};
   /**
    * The x value is set in load so the counter sits flush with the right screen edge.
    */
   private int[] counterPosition = {0, 40};
   /**
    * Index 0 is the target of 8 small fish and index 1 the number caught so far; getOutcome counts
    * the level as won when index 1 reaches 8.
    */
   private int[] fishTally =
   {
		8,
		0
	};
	/**
	 * Five rows of four bubble slots, where -1 is free and 0 is rising; spawnBubbles refills every
	 * free slot on each update.
	 */
	private int[][] bubbleActive =
	{
		{-1, -1, -1, -1},
		{-1, -1, -1, -1},
		{-1, -1, -1, -1},
		{-1, -1, -1, -1},
		{-1, -1, -1, -1}
	};
	private int[][][] bubblePositions =
	{
	   {
	      {0, 0},
	      {0, 0},
	      {0, 0},
	      {0, 0}
      },
      {
	      {0, 0},
	      {0, 0},
	      {0, 0},
	      {0, 0}
      },
      {
	      {0, 0},
	      {0, 0},
	      {0, 0},
	      {0, 0}
      },
      {
	      {0, 0},
	      {0, 0},
	      {0, 0},
	      {0, 0}
      },
      {
	      {0, 0},
	      {0, 0},
	      {0, 0},
	      {0, 0}
      }
	};
	private int[][][] bubbleSpeeds =
	{
	  {
	     {0, 0},
	     {0, 0},
	     {0, 0},
        {0, 0}
     },
     {
         {0, 0},
         {0, 0},
         {0, 0},
         {0, 0}
     },
     {
         {0, 0},
         {0, 0},
         {0, 0},
         {0, 0}
     },
     {
         {0, 0},
         {0, 0},
         {0, 0},
         {0, 0}
     },
     {
         {0, 0},
         {0, 0},
         {0, 0},
         {0, 0}
     }
	};
	private int[][] bubbleKind =
	{
		{0, 0, 0, 0},
		{0, 0, 0, 0},
		{0, 0, 0, 0},
		{0, 0, 0, 0},
		{0, 0, 0, 0}
	};
	/**
	 * Cycles 0, 1, 2, 3 and shifts x by minus, plus, plus, minus the sideways speed, so a bubble
	 * wobbles with no net drift.
	 */
	private int[][] bubblePhase =
	{
		{0, 0, 0, 0},
		{0, 0, 0, 0},
		{0, 0, 0, 0},
		{0, 0, 0, 0},
		{0, 0, 0, 0}
	};

	private int bubbleX = 0;
	private int shadowFrameTick = 0;
	private int shadowFrameDelay = 7;
	private boolean shadowVisible = false;
	/**
	 * Length of the catch window in milliseconds; a fire press starts a new attempt only after
	 * updateCatchCooldown has cleared catchInProgress.
	 */
	private long catchCooldown = 400L;
	private long catchStartTime;
	private long catchNowTime;
	private boolean catchInProgress = false;
   /**
    * Rises from 0 to 100 in steps of 10 during load, and getProgress reports it.
    */
   private int loadProgress = 0;
   private int loadDelayMs = 100;
   /**
    * Keeps the time bonus from being added more than once even though getOutcome runs repeatedly
    * after a win.
    */
   private boolean firstTick = true;

	public Minigame3(int stage, int levelIndex)
	{
      // Both level strings come from the static arrays, so a stage outside 0 to 2 throws before
      // the superclass runs.
      super("Level3", playInstructions[stage], keyInstructions[stage], 1, levelIndex);
	}

	public final void load()
	{
		super.load();

      // Any exception stops loading at that point, and the empty handler leaves the later fields
      // null and loadProgress at its last step.
      try
      {
         // Bear swim (4 frames across)
         bearSwimSprite = Image.createImage("/level3_bear_swim.png");
         // Each strip is cut into equal frames by dividing its width by the frame count, so the
         // artwork must be a single row of same-sized frames.
         bearSprite = new Sprite(bearSwimSprite,
            bearSwimSprite.getWidth() / 4,
            bearSwimSprite.getHeight());

         // Bear swim up (4 frames across)
         bearSwimSprite = Image.createImage("/level3_bear_up.png");
         bearUpSprite = new Sprite(bearSwimSprite,
            bearSwimSprite.getWidth() / 4,
            bearSwimSprite.getHeight());

         // Bear catching fish success (3 frames across)
         bearSwimSprite = Image.createImage("/level3_bear_catch_success.png");
         catchSuccessSprite = new Sprite(bearSwimSprite,
            bearSwimSprite.getWidth() / 3,
            bearSwimSprite.getHeight());

         // Each progress step is followed by a short sleep, which gives the loading screen time to
         // show the new value.
         loadProgress = 10;
         Thread.sleep(loadDelayMs);

           
         // Bear catching fish fail (3 frames across)
         bearSwimSprite = Image.createImage("/level3_bear_catch_fail.png");
         catchFailSprite = new Sprite(bearSwimSprite,
            bearSwimSprite.getWidth() / 3,
            bearSwimSprite.getHeight());

	      // Fish (2 frames across)
	      bearSwimSprite = Image.createImage("/level3_fish.png");
	      fishSprite = new Sprite(bearSwimSprite,
	            bearSwimSprite.getWidth() / 2,
	            bearSwimSprite.getHeight());

	      // Fish (2 frames across)
	      bearSwimSprite = Image.createImage("/level3_fish_2.png");
	      fishSpriteAlt = new Sprite(bearSwimSprite,
	            bearSwimSprite.getWidth() / 2,
	            bearSwimSprite.getHeight());
		   
		   loadProgress = 20;
		   Thread.sleep(loadDelayMs);
		   
          // Underwater background tile
          bearSwimSprite = Image.createImage("/level3_underwater_bg.png");
          // Single-frame sprite; paintBackground moves it to the negative camera offset, and other
          // methods then read its x and y as the world origin on screen and use six times its
          // width and height as the world's extent.
          backgroundSprite = new Sprite(bearSwimSprite,
            bearSwimSprite.getWidth(),
            bearSwimSprite.getHeight());

          // Underwater background image
          underwaterImage = Image.createImage("/level3_underwater_bg.png");

		   loadProgress = 30;		   
		   Thread.sleep(loadDelayMs);

          // The ice strip is tiled along the top of the world and the back rock along the bottom.
          iceImage = Image.createImage("/level3_ice.png");
          backRockImage = Image.createImage("/level3_back_rock.png");

		   loadProgress = 40;
		   Thread.sleep(loadDelayMs);
		   
          frontRockImage = Image.createImage("/level3_front_rock.png");

           // Bubble sprites (simple 1:1)
           bearSwimSprite = Image.createImage("/level03_large_bubble.png");
           largeBubbleSprite = new Sprite(bearSwimSprite,
              bearSwimSprite.getWidth(),
              bearSwimSprite.getHeight());

		   loadProgress = 50;
		   Thread.sleep(loadDelayMs);

           bearSwimSprite = Image.createImage("/level03_medium_bubble.png");
           mediumBubbleSprite = new Sprite(bearSwimSprite,
              bearSwimSprite.getWidth(),
              bearSwimSprite.getHeight());

           bearSwimSprite = Image.createImage("/level03_small_bubble.png");
           smallBubbleSprite = new Sprite(bearSwimSprite,
              bearSwimSprite.getWidth(),
              bearSwimSprite.getHeight());

		   loadProgress = 60;		   
		   Thread.sleep(loadDelayMs);

           // Dart sprite (2 frames across)
           bearSwimSprite = Image.createImage("/level03_dart.png");
           dartSprite = new Sprite(bearSwimSprite,
              bearSwimSprite.getWidth() / 2,
              bearSwimSprite.getHeight());

		   // This step does not sleep, unlike the steps around it.
		   loadProgress = 70;
		   
           // Fish counter sprite
           bearSwimSprite = Image.createImage("/level03_fish_counter.png");
           fishCounterSprite = new Sprite(bearSwimSprite,
              bearSwimSprite.getWidth(),
              bearSwimSprite.getHeight());

		   loadProgress = 80;
		   Thread.sleep(loadDelayMs);

           // Shadow sprite
           bearSwimSprite = Image.createImage("/level3_underwater_shadow.png");
           shadowSprite = new Sprite(bearSwimSprite,
              bearSwimSprite.getWidth(),
              bearSwimSprite.getHeight());

		   loadProgress = 90;		   
		   Thread.sleep(loadDelayMs);
		   
           // Softkey image
           softKeyImage = Image.createImage("/softkey_menu_left.png");

           // Audio
			  ((MainCanvas) manager).loadClip(sounds[0]);
			  ((MainCanvas) manager).loadClip(sounds[1]);
			  
			  // Progress reaches 100 before the last image and the starting position are set, so
			  // the loading screen can finish slightly before load returns.
			  loadProgress = 100;

           // Oxygen bar image, drawn by the gauge
           bearSwimSprite = Image.createImage("/level03_o2_bar.png");

           // Post-load initialization
             bearPosition[0] = (getWidth() / 4) - (bearSprite.getWidth() / 2);
             // Together with the x set above, this centres the bear vertically and places its
             // centre a quarter of the way across the screen; onTimeout repeats the same
             // placement.
             bearPosition[1] = (getAvailableHeight() / 2) - (bearSprite.getHeight() / 2);
             cameraOffset[0] = 0;
             cameraOffset[1] = 0;
             // Right-aligns the fish counter using the counter sprite's width.
             counterPosition[0] = getWidth() - fishCounterSprite.getWidth();
      }
      catch (Exception e)
      {

      }
	}

	/**
	 * The level number serves as both difficulty and mode. difficulty is assigned before setMode
	 * because setMode reads levelDurations[difficulty - 1]; for example, level 2 gives 10 fish,
	 * darts and a 90000 ms timer.
	 */
	public final void start(int level, int startScore, int lives)
	{
		difficulty = level;
		baseScore = startScore;
      setDisplayScore(baseScore);
      setLives(lives);
      setMode(level);
	}

	/**
	 * Caps the running score at difficulty * 100 with no lower bound. At difficulty 1, eight small
	 * fish at 4 points each give 32, well under the cap of 100.
	 */
	public final void addScore(int points)
	{
		score += points;
		if (score >= difficulty * 100)
		{
			score = difficulty * 100;
		}
	}

	/**
	 * Adds the remaining whole seconds multiplied by the difficulty, and by a further 1.5 at
	 * difficulty 3. For example, 40 seconds left at difficulty 3 gives 40 * 3 * 3 / 2 = 180, which
	 * addScore then caps at 300; any other difficulty adds nothing.
	 */
	public final void addTimeBonus()
	{
		switch (difficulty)
		{
			case 1:
				addScore(((int) timer.getElapsed() / 1000) * difficulty);
				break;
			case 2:
            addScore(((int) timer.getElapsed() / 1000) * difficulty);
				break;
			case 3:
            addScore((((int) timer.getElapsed() / 1000) * difficulty * 3) / 2);
		}
	}

	public final void updateGame()
	{
		// The game logic runs only while gameState is 2. Spawning comes first, so freed slots refill
		// before collisions are checked, and the cooldown is checked after collisions, so a catch
		// attempt stays open for its whole window.
		if (gameState == 2)
		{
			spawnFish();
			updateCamera();
			spawnBubbles();
			checkFishCollisions();
			spawnDarts();
			checkDartHits();
			updateOxygen();		
			if (catchInProgress == true)
			{
				updateCatchCooldown();
			}
			if (speedBoostActive == true)
			{	
			   updateSpeedBoost();
			}
		}
	}

	/**
	 * Draws back to front. The fish, dart, bubble and shadow paint methods also move and animate
	 * their objects, so each call to this method is also a simulation step; the bubbles are drawn
	 * after the HUD and therefore appear over it.
	 */
	public final void paintScene(Graphics g)
	{
      paintBackground(g);

      paintShadow(g);
      paintDarts(g);
      paintBear(g);
      paintFish(g);

      ((MainCanvas) manager).paintTopBar(g);

      paintLives(g);
      paintClock(g);
      paintScore(g);
      paintOxygenGauge(g);
      paintFishCounter(g);
      paintBubbles(g);

      paintSoftKeys(g);
	}

	/**
	 * Scrolls only when the bear crosses an inner margin of the view. For example, with a left
	 * margin of 15, a bear at x = 40 and the camera at 30, the test 40 < 45 holds and the camera
	 * moves to 25, putting the bear 15 px from the left edge.
	 */
	public final void updateCamera()
	{
      // Horizontal camera offset
      if (bearPosition[0] >= cameraMargins[3] - 1 && bearPosition[0] < cameraOffset[0] + cameraMargins[3])
      {
         cameraOffset[0] = bearPosition[0] - cameraMargins[3];
      }
      else if (bearPosition[0] < worldSize[0] - bearSprite.getWidth() - cameraMargins[1])
      {
         if (bearPosition[0] > cameraOffset[0] + (getWidth() - bearSprite.getWidth() - cameraMargins[1]))
         {
            cameraOffset[0] = bearPosition[0] - (getWidth() - bearSprite.getWidth() - cameraMargins[1]);
         }
      }

      // Vertical camera offset
      if (bearPosition[1] >= cameraMargins[0] - 1 && bearPosition[1] < cameraOffset[1] + cameraMargins[0])
      {
         cameraOffset[1] = bearPosition[1] - cameraMargins[0];
      }
      else if (bearPosition[1] < worldSize[1] - bearSprite.getHeight() - cameraMargins[2])
      {
         if (bearPosition[1] > cameraOffset[1] + (getAvailableHeight() - bearSprite.getHeight() - cameraMargins[2]))
         {
            cameraOffset[1] = bearPosition[1] - (getAvailableHeight() - bearSprite.getHeight() - cameraMargins[2]);
         }
      }
	}

	public final void paintBear(Graphics g)
	{
   	 // Each case sets the facing transform and the screen position before painting, because the
   	 // sprites are shared between states.
   	 switch (bearState)
	    {
         case 0: // Swim forward flip horizontal
            bearSprite.setTransform(Sprite.TRANS_MIRROR);
            bearSprite.setPosition(bearPosition[0] - cameraOffset[0], bearPosition[1] - cameraOffset[1]);
            // With a delay of 2, the first frame change comes on the third paint and every second
            // paint after that.
            if (bearFrameTick >= bearFrameDelay)
            {
               bearFrameTick = 0;
               bearSprite.nextFrame();
            }
            bearFrameTick++;
            bearSprite.paint(g);
           break;
         case 1: // Swim forward normal
            bearSprite.setTransform(Sprite.TRANS_NONE);
            bearSprite.setPosition(bearPosition[0] - cameraOffset[0], bearPosition[1] - cameraOffset[1]);
            if (bearFrameTick >= bearFrameDelay)
            {
               bearFrameTick = 0;
               bearSprite.nextFrame();
            }
            bearFrameTick++;
            bearSprite.paint(g);
            break;
         case 2: // Catch success flip horizontal
            catchSuccessSprite.setTransform(Sprite.TRANS_MIRROR);
            catchSuccessSprite.setPosition(bearPosition[0] - cameraOffset[0], bearPosition[1] - cameraOffset[1]);
            if (catchFrameTick >= catchFrameDelay)
            {
               // A catch animation plays to its last frame and then returns to the swim state with
               // the same facing. The sprite stays on that last frame, and catchFrameTick is left
               // at its limit, so the next catch immediately wraps to frame 0.
               if (catchSuccessSprite.getFrame() != catchSuccessSprite.getFrameSequenceLength() - 2)
               {
                  catchFrameTick = 0;
                  catchSuccessSprite.nextFrame();
               }
               else
               {
                  catchSuccessSprite.nextFrame();
                  bearState = 0;
               }
            }
            catchFrameTick++;
            catchSuccessSprite.paint(g);
            break;
         case 3: // Catch fail flip horizontal
            catchFailSprite.setTransform(Sprite.TRANS_MIRROR);
            catchFailSprite.setPosition(bearPosition[0] - cameraOffset[0], bearPosition[1] - cameraOffset[1]);
            if (catchFrameTick >= catchFrameDelay)
            {
               if (catchFailSprite.getFrame() != catchFailSprite.getFrameSequenceLength() - 2)
               {
                  catchFrameTick = 0;
                  catchFailSprite.nextFrame();
               }
               else
               {
                  catchFailSprite.nextFrame();
                  bearState = 0;
               }
            }
            catchFrameTick++;
            catchFailSprite.paint(g);
            break;
         case 4: // Catch success normal
            catchSuccessSprite.setTransform(Sprite.TRANS_NONE);
            catchSuccessSprite.setPosition(bearPosition[0] - cameraOffset[0], bearPosition[1] - cameraOffset[1]);
            if (catchFrameTick >= catchFrameDelay)
            {
               if (catchSuccessSprite.getFrame() != catchSuccessSprite.getFrameSequenceLength() - 2)
               {
                  catchFrameTick = 0;
                  catchSuccessSprite.nextFrame();
               }
               else
               {
                  catchSuccessSprite.nextFrame();
                  bearState = 1;
               }
            }
            catchFrameTick++;
 	         catchSuccessSprite.paint(g);
 	         break;
         case 5: // Catch fail normal
            catchFailSprite.setTransform(Sprite.TRANS_NONE);
            catchFailSprite.setPosition(bearPosition[0] - cameraOffset[0], bearPosition[1] - cameraOffset[1]);
            if (catchFrameTick >= catchFrameDelay)
            {
               if (catchFailSprite.getFrame() != catchFailSprite.getFrameSequenceLength() - 2)
               {
                  catchFrameTick = 0;
                  catchFailSprite.nextFrame();
               }
               else
               {
                  catchFailSprite.nextFrame();
                  bearState = 1;
               }
            }
            catchFrameTick++;
            catchFailSprite.paint(g);
            break;
         case 6: // Show lose animation on bear swim sprite flipped
            bearSprite.setTransform(Sprite.TRANS_MIRROR);
 	         bearSprite.setPosition(bearPosition[0] - cameraOffset[0], bearPosition[1] - cameraOffset[1]);
		      // The sprite is painted only on the paint where the tick reaches its delay, which
		      // makes the losing bear blink.
		      if (bearAnimTick >= bearAnimDelay)
		      {
		         bearAnimTick = 0;
			      bearSprite.nextFrame();
			      bearSprite.paint(g);
		      }
		      bearAnimTick++;
		      break;
			case 7: // Show lose animation on bear swim sprite normal
            bearSprite.setTransform(Sprite.TRANS_NONE);
            bearSprite.setPosition(bearPosition[0] - cameraOffset[0], bearPosition[1] - cameraOffset[1]);
            if (bearAnimTick >= bearAnimDelay)
            {
               bearAnimTick = 0;
               bearSprite.nextFrame();
               bearSprite.paint(g);
            }
            bearAnimTick++;
            break;
			case 8: // Swim up flip horizontal
				bearUpSprite.setTransform(Sprite.TRANS_MIRROR);
				bearUpSprite.setPosition(bearPosition[0] - cameraOffset[0], bearPosition[1] - cameraOffset[1]);
				if (bearFrameTick >= bearFrameDelay)
				{
					bearFrameTick = 0;
					bearUpSprite.nextFrame();
				}
				bearFrameTick++;
				bearUpSprite.paint(g);
			   break;
			case 9: // Swim up normal
				bearUpSprite.setTransform(Sprite.TRANS_NONE);
				bearUpSprite.setPosition(bearPosition[0] - cameraOffset[0], bearPosition[1] - cameraOffset[1]);
				if (bearFrameTick >= bearFrameDelay)
				{
					bearFrameTick = 0;
					bearUpSprite.nextFrame();
				}
				bearFrameTick++;
				bearUpSprite.paint(g);
				break;
		}
	}

	/**
	 * Refills free slots among the first fishCount. A random side chooses the start, and
	 * facing-left fish begin at six background widths so they swim in from the right. Math.abs of
	 * nextInt() % n always yields a value from 0 to n-1.
	 */
	public final void spawnFish()
	{
		for (int i = 0; i < fishCount; i++)
		{
			if (fishTimers[i] == -1)
			{
			   if (Math.abs(random.nextInt() % 2) == 1)
				{
					fishPositions[i][0] = backgroundSprite.getWidth() * 6;
					fishFacing[i] = 1;
					fishVerticalDir[i] = Math.abs(random.nextInt() % 2);
				}
				else
				{
					fishPositions[i][0] = backgroundSprite.getX();
					fishFacing[i] = 0;
					fishVerticalDir[i] = Math.abs(random.nextInt() % 2);
				}
				// Draws heights from 120 to 419 until one falls in the band opposite the bear
				// relative to waterLevel. Because that range straddles 320, a suitable height
				// turns up after a few draws.
				while (!(fishTimers[i] >= 0))
				{
					int smallCount = 0;
					for (int j = 0; j < fishCount; j++)
					{
						if (fishIsBig[j] == 0)
						{
							smallCount++;
						}
					}
					if (smallCount < fishCount / 3)
					{
						fishIsBig[i] = 0;
					}
					else
					{
						fishIsBig[i] = 1;
					}
					fishPositions[i][1] = Math.abs(random.nextInt() % 300) + hudInsets[0];
					if (bearPosition[1] - backgroundSprite.getY() < waterLevel &&
					      fishPositions[i][1] > waterLevel)
					{
						fishTimers[i] = 0;
					}
					else if (bearPosition[1] - backgroundSprite.getY() >= waterLevel &&
					      fishPositions[i][1] < waterLevel)
					{
						fishTimers[i] = 0;
					}
					if (fishIsBig[i] == 0)
					{
						if (bearPosition[1] - backgroundSprite.getY() < waterLevel &&
						      fishPositions[i][1] > waterLevel)
						{
							fishTimers[i] = 0;
						}
						else if (bearPosition[1] - backgroundSprite.getY() >= waterLevel &&
						      fishPositions[i][1] < waterLevel)
						{
							fishTimers[i] = 0;
						}
						// Small fish swim sideways at 3 to 7 px and vertically at 0 to 2 px per
						// paint; big fish get a fresh height from 120 to 419, 3 to 5 px sideways
						// and 0 to 1 px vertically.
						fishSpeeds[i][0] = Math.abs(random.nextInt() % 5) + 3;
						fishSpeeds[i][1] = Math.abs(random.nextInt() % 3);
						fishKind[i] = Math.abs(random.nextInt() % 3);
					}
					else
					{
						fishPositions[i][1] = Math.abs(random.nextInt() % 300) + 120;
						fishSpeeds[i][0] = Math.abs(random.nextInt() % 3) + 3;
						fishSpeeds[i][1] = Math.abs(random.nextInt() % 2);
					}
				}
			}
		}
	}

	public final void paintFish(Graphics g)
	{
		// Walks all ten slots rather than only fishCount, so fish that are still live keep moving
		// after a mode change.
		for (int i = 0; i < fishTimers.length; i++)
		{
			if (fishTimers[i] >= 0)
			{
				// Fish facing left
				if (fishFacing[i] == 1)
				{
					if (fishIsBig[i] == 0)
					{
						fishSprite.setTransform(Sprite.TRANS_NONE);
						fishSprite.setPosition(fishPositions[i][0] - cameraOffset[0], fishPositions[i][1] - cameraOffset[1]);
					}
					else
					{
						fishSpriteAlt.setTransform(Sprite.TRANS_NONE);
						fishSpriteAlt.setPosition(fishPositions[i][0] - cameraOffset[0], fishPositions[i][1] - cameraOffset[1]);
					}
					// Toggles between the two swim frames every fishFrameDelay paints, using the
					// slot's own timer; the frame is applied to the shared sprite just before
					// painting.
					if (fishTimers[i] >= fishFrameDelay)
					{
						fishTimers[i] = 0;
						if (fishFrame[i] == 0)
						{
							fishFrame[i] = 1;
						}
						else
						{
							fishFrame[i] = 0;
						}
						if (fishIsBig[i] == 0)
						{
							fishSprite.setFrame(fishFrame[i]);
						}
						else
						{
							fishSpriteAlt.setFrame(fishFrame[i]);
						}
					}
					fishTimers[i]++;
					if (fishIsBig[i] == 0)
					{
						fishSprite.paint(g);
					}
					else
					{
						fishSpriteAlt.paint(g);
					}
					// A left-moving fish is freed once it passes 30 px left of the background's x
					// or sinks below six background heights.
					if (fishPositions[i][0] >= backgroundSprite.getX() - (boundaryInsets[3] * 2) &&
					   fishPositions[i][1] <= backgroundSprite.getHeight() * 6)
					{
						fishPositions[i][0] -= fishSpeeds[i][0];
						if (fishVerticalDir[i] == 0)
						{
							// A rising fish stops at hudInsets[0] and turns to sink; nothing in
							// this method stops a sinking fish except the freeing test.
							if (fishPositions[i][1] >= hudInsets[0])
							{
								fishPositions[i][1] -= fishSpeeds[i][1];
							}
							else
							{
								fishVerticalDir[i] = 1;
							}
						}
						else
						{
							fishPositions[i][1] += fishSpeeds[i][1];
						}
					}
					else
					{
						fishTimers[i] = -1;
					}
				}
				// Fish facing right
				else
				{
					if (fishIsBig[i] == 0)
					{
						fishSprite.setTransform(Sprite.TRANS_MIRROR);
						fishSprite.setPosition(fishPositions[i][0] - cameraOffset[0], fishPositions[i][1] - cameraOffset[1]);
					}
					else
					{
						fishSpriteAlt.setTransform(Sprite.TRANS_MIRROR);
						fishSpriteAlt.setPosition(fishPositions[i][0] - cameraOffset[0], fishPositions[i][1] - cameraOffset[1]);
					}
					if (fishTimers[i] >= fishFrameDelay)
					{
						fishTimers[i] = 0;
						if (fishFrame[i] == 0)
						{
							fishFrame[i] = 1;
						}
						else
						{
							fishFrame[i] = 0;
						}
						if (fishIsBig[i] == 0)
						{
							fishSprite.setFrame(fishFrame[i]);
						}
						else
						{
							fishSpriteAlt.setFrame(fishFrame[i]);
						}
					}
					fishTimers[i]++;
					if (fishIsBig[i] == 0)
					{
						fishSprite.paint(g);
					}
					else
					{
						fishSpriteAlt.paint(g);
					}
					// A right-moving fish is freed only after passing six background widths.
					if (fishPositions[i][0] <= backgroundSprite.getWidth() * 6)
					{
						fishPositions[i][0] += fishSpeeds[i][0];
						if (fishVerticalDir[i] == 0)
						{
							if (fishPositions[i][1] >= hudInsets[0])
							{
								fishPositions[i][1] -= fishSpeeds[i][1];
							}
							else
							{
								fishVerticalDir[i] = 1;
							}
						}
						else
						{
							fishPositions[i][1] += fishSpeeds[i][1];
						}
					}
					else
					{
						fishTimers[i] = -1;
					}
				}
			}
		}
	}

	/**
	 * Handles two things: kind 0 fish fleeing from the bear, and the result of a pending catch.
	 */
	public final void checkFishCollisions()
	{
		for (int i = 0; i < fishTimers.length; i++)
		{
			if (fishTimers[i] >= 0)
			{
             // Fish of kind 0 turn away and speed up near the bear
				 if (fishKind[i] == 0)
				 {
				    if (bearState == 0)
				    {
				       // The flee box is centred on the bear's left edge when the bear faces left
				       // (state 0). The fish is turned to swim the same way the bear faces, away
				       // from it, and sped up to 10 px per paint.
				       if (fishPositions[i][0] + fishSprite.getWidth() / 2 <= bearPosition[0] + bearSprite.getWidth() / 2 &&
								fishPositions[i][0] + fishSprite.getWidth() / 2 >= bearPosition[0] - bearSprite.getWidth() / 2 &&
								fishPositions[i][1] + fishSprite.getHeight() / 2 <= bearPosition[1] + bearSprite.getHeight() + (bearSprite.getHeight() / 3) &&
								fishPositions[i][1] + fishSprite.getHeight() / 2 >= bearPosition[1] - bearSprite.getHeight() / 3)
				       {
		                if (fishFacing[i] == 0)
		                {
		                	fishFacing[i] = 1;
		               }
		                fishSpeeds[i][0] = 10;							               
				       }
					}
					else if (bearState == 1)
					{
				       if (fishPositions[i][0] + fishSprite.getWidth() / 2 <= bearPosition[0] + bearSprite.getWidth() + (bearSprite.getWidth() / 2) &&
								fishPositions[i][0] + fishSprite.getWidth() / 2 >= bearPosition[0] + bearSprite.getWidth() - bearSprite.getWidth() / 2 &&
								fishPositions[i][1] + fishSprite.getHeight() / 2 <= bearPosition[1] + bearSprite.getHeight() - (bearSprite.getHeight() / 3) &&
								fishPositions[i][1] + fishSprite.getHeight() / 2 >= bearPosition[1] - bearSprite.getHeight() / 3)
				       {
		                if (fishFacing[i] == 1)
		                {
		                	fishFacing[i] = 0;
		               }
		                fishSpeeds[i][0] = 10;						               
		          }
					}
				 }
			 }
			 // A catch counts when a fish's centre is inside a smaller box at the bear's mouth.
			 // The slot is then freed and the success animation starts. Small fish add one to the
			 // tally until it reaches 8 and score 4, 6 or 14 points by difficulty; big fish set
			 // bearSpeeds to 3, 2 and 1 for catchSuccessDuration.
			 if (catchPending == 1)
			 {
				 if (bearState == 0)
				 {
					 if (fishPositions[i][0] + fishSprite.getWidth() / 2 <= bearPosition[0] + bearSprite.getWidth() / 2 &&
								fishPositions[i][0] + fishSprite.getWidth() / 2 >= bearPosition[0] - bearSprite.getWidth() / 3 &&
								fishPositions[i][1] + fishSprite.getHeight() / 2 <= bearPosition[1] + bearSprite.getHeight() + (bearSprite.getHeight() / 4) &&
								fishPositions[i][1] + fishSprite.getHeight() / 2 >= bearPosition[1] - bearSprite.getHeight() / 4)
					 {
						 fishTimers[i] = -1;
						 bearState = 2;
						 if (fishIsBig[i] == 0)
						 {
							 if (fishTally[1] < fishTally[0])
							 {
								 fishTally[1]++;
                         ((MainCanvas) manager).playClip(sounds[0], 1);
								 switch (difficulty)
								 {
									case 1:
										addScore(4);
										break;
									case 2:
										addScore(6);
										break;
									case 3:
										addScore(14);
										break;
									default:
										break;
								}
							}
						}
						else
						{
                     ((MainCanvas) manager).playClip(sounds[0], 1);
							speedBoostActive = true;
							speedBoostStart = System.currentTimeMillis();
							bearSpeeds[0] = 3;
							bearSpeeds[1] = 2;
							bearSpeeds[2] = 1;
						}
						catchPending = 0;
					}
					else if (catchInProgress == false)
					{
						catchPending = 0;
						bearState = 3;
					}
				}
				else if (bearState == 1)
				{
					if (fishPositions[i][0] + fishSprite.getWidth() / 2 <= bearPosition[0] + bearSprite.getWidth() + (bearSprite.getWidth() / 3) &&
								fishPositions[i][0] + fishSprite.getWidth() / 2 >= bearPosition[0] + bearSprite.getWidth() - bearSprite.getWidth() / 2 &&
								fishPositions[i][1] + fishSprite.getHeight() / 2 <= bearPosition[1] + bearSprite.getHeight() - (bearSprite.getHeight() / 4) &&
								fishPositions[i][1] + fishSprite.getHeight() / 2 >= bearPosition[1] - bearSprite.getHeight() / 4)
					 {
						 fishTimers[i] = -1;
						 bearState = 4;
						 if (fishIsBig[i] == 0)
						 {
							 if (fishTally[1] < fishTally[0])
							 {
								 fishTally[1]++;
                         ((MainCanvas) manager).playClip(sounds[0], 1);
								 switch (difficulty)
								 {
									case 1:
										addScore(4);
										break;
									case 2:
										addScore(6);
										break;
									case 3:
										addScore(14);
										break;
									default:
										break;
								}
							}
						}
						else
						{
                     ((MainCanvas) manager).playClip(sounds[0], 1);
							speedBoostActive = true;
							speedBoostStart = System.currentTimeMillis();
							bearSpeeds[0] = 3;
							bearSpeeds[1] = 2;
							bearSpeeds[2] = 1;
						}
						catchPending = 0;
					}
					else if (catchInProgress == false)
					{
						catchPending = 0;
						bearState = 5;
					}
				}
			}
		}
	}

	/**
	 * Restores the normal speeds once 5000 ms have passed since the big fish was caught.
	 */
	public final void updateSpeedBoost()
	{
		nowMillis = System.currentTimeMillis();
		if (nowMillis - speedBoostStart >= catchSuccessDuration)
		{
			bearSpeeds[0] = 6;
			bearSpeeds[1] = 4;
			bearSpeeds[2] = 3;
			speedBoostActive = false;
		}
	}

	public final void paintBackground(Graphics g)
	{
      // Tiles as many whole underwater images as fit in worldSize, so any remainder is left
      // uncovered, and shifts them by the camera offset.
      for (int i = 0; i < worldSize[0] / underwaterImage.getWidth(); i++)
      {
         for (int j = 0; j < worldSize[1] / underwaterImage.getHeight(); j++)
         {
            g.drawImage(underwaterImage, (underwaterImage.getWidth() * i) - cameraOffset[0],
               (underwaterImage.getHeight() * j) - cameraOffset[1], Graphics.TOP | Graphics.LEFT);
         }
      }

      // Placing this sprite at the negative camera offset is what makes its x and y the on-screen
      // world origin that later draws and bounds checks use.
      backgroundSprite.setPosition(0 - cameraOffset[0], 0 - cameraOffset[1]);
      backgroundSprite.paint(g);

		for (int i = 0; i < worldSize[0] / iceImage.getWidth(); i++)
		{
		   g.drawImage(iceImage, backgroundSprite.getX() + (iceImage.getWidth() * i),
		      backgroundSprite.getY(), Graphics.TOP | Graphics.LEFT);
		}
		for (int i = 0; i < worldSize[0] / backRockImage.getWidth(); i++)
		{
		   g.drawImage(backRockImage, backgroundSprite.getX() + (backRockImage.getWidth() * i),
		      backgroundSprite.getY() + (backgroundSprite.getHeight() * 6) - backRockImage.getHeight(),
            Graphics.TOP | Graphics.LEFT);
		}
		// A single front rock sits in the bottom-right corner of the six-by-six background extent.
		g.drawImage(frontRockImage, backgroundSprite.getX() + (backgroundSprite.getWidth() * 6) - frontRockImage.getWidth(),
		   backgroundSprite.getY()	+ (backgroundSprite.getHeight() * 6) - frontRockImage.getHeight(),
         Graphics.TOP | Graphics.LEFT);
	}
	
	public final void spawnBubbles()
	{
		for (int i = 0; i < bubbleActive.length; i++)
		{
				// Picks one of five columns 90 px apart plus a jitter from 0 to 49, so all slots
				// in a row freed in the same update rise from the same x.
				bubbleX = Math.abs(random.nextInt() % 5) * 90 + Math.abs(random.nextInt() % 50);
				for (int j = 0; j < bubbleActive[i].length; j++)
				{
					if (bubbleActive[i][j] == -1)
					{
						bubblePositions[i][j][0] = bubbleX;
						// New bubbles start at the bottom of the six-background-high world.
						bubblePositions[i][j][1] = backgroundSprite.getY() + backgroundSprite.getHeight() * 6;
						switch (Math.abs(random.nextInt() % 3))
						{
							// Small bubble
							case 0:
								bubbleKind[i][j] = 0;
								// Math.abs of nextInt() % 1 is always 0, so the wobble step is
								// exactly 1, 2 or 3 px for small, medium and large bubbles, while
								// the rise is 2 to 3, 3 to 5 or 4 to 7 px per paint.
								bubbleSpeeds[i][j][0] = Math.abs(random.nextInt() % 1) + 1;
								bubbleSpeeds[i][j][1] = Math.abs(random.nextInt() % 2) + 2;
								break;
							// Medium bubble
							case 1:
								bubbleKind[i][j] = 1;
								bubbleSpeeds[i][j][0] = Math.abs(random.nextInt() % 1) + 2;
								bubbleSpeeds[i][j][1] = Math.abs(random.nextInt() % 3) + 3;
								break;
							// Large bubble
							case 2:
								bubbleKind[i][j] = 2;
								bubbleSpeeds[i][j][0] = Math.abs(random.nextInt() % 1) + 3;
								bubbleSpeeds[i][j][1] = Math.abs(random.nextInt() % 4) + 4;
								break;
						}
						bubbleActive[i][j] = 0;
					}
				}
		}
	}

	public final void paintBubbles(Graphics g)
	{
		for (int i = 0; i < bubbleActive.length; i++)
		{
			for (int j = 0; j < bubbleActive[i].length; j++)
			{
				if (bubbleActive[i][j] >= 0)
				{
					switch(bubbleKind[i][j])
					{
						// Small bubble
						case 0:
							// The bubble's x is shifted by the camera but its y is not, so bubbles
							// follow horizontal scrolling only.
							smallBubbleSprite.setPosition(bubblePositions[i][j][0] - cameraOffset[0], bubblePositions[i][j][1]);
							smallBubbleSprite.paint(g);
							// A bubble rises until it reaches 4.5 background heights below the
							// background's top. For example, a 60 px tile gives a limit of 180 +
							// 90 = 270 px, after which the slot is freed and spawnBubbles reuses
							// it.
							if (bubblePositions[i][j][1] > backgroundSprite.getY() + backgroundSprite.getHeight() * 3 + backgroundSprite.getHeight() * 3 / 2)
							{
								bubblePositions[i][j][1] -= bubbleSpeeds[i][j][1];
								switch (bubblePhase[i][j])
								{
									case 0:
										bubblePositions[i][j][0] -= bubbleSpeeds[i][j][0];
										bubblePhase[i][j]++;
										break;
									case 1:
										bubblePositions[i][j][0] += bubbleSpeeds[i][j][0];
										bubblePhase[i][j]++;
										break;
									case 2:
										bubblePositions[i][j][0] += bubbleSpeeds[i][j][0];
										bubblePhase[i][j]++;
										break;
									case 3:
										bubblePositions[i][j][0] -= bubbleSpeeds[i][j][0];
										bubblePhase[i][j] = 0;
										break;
								}
							}
							else
							{
								bubbleActive[i][j] = -1;
							}
							break;
						// Medium bubble
						case 1:
							mediumBubbleSprite.setPosition(bubblePositions[i][j][0] - cameraOffset[0], bubblePositions[i][j][1]);
							mediumBubbleSprite.paint(g);
							// Medium bubbles add a random 0 to 19 px to the limit, drawn again on
							// every paint, so they pop at slightly uneven heights.
							if (bubblePositions[i][j][1] > backgroundSprite.getY() + backgroundSprite.getHeight() * 3 + backgroundSprite.getHeight() * 3 / 2 + Math.abs(random.nextInt() % 20))
							{
								bubblePositions[i][j][1] -= bubbleSpeeds[i][j][1];
								switch (bubblePhase[i][j])
								{
									case 0:
										bubblePositions[i][j][0] -= bubbleSpeeds[i][j][0];
										bubblePhase[i][j]++;
										break;
									case 1:
										bubblePositions[i][j][0] += bubbleSpeeds[i][j][0];
										bubblePhase[i][j]++;
										break;
									case 2:
										bubblePositions[i][j][0] += bubbleSpeeds[i][j][0];
										bubblePhase[i][j]++;
										break;
									case 3:
										bubblePositions[i][j][0] -= bubbleSpeeds[i][j][0];
										bubblePhase[i][j] = 0;
										break;
								}
							}
							else
							{
								bubbleActive[i][j] = -1;
							}
							break;
						// Large bubble
						case 2:
							largeBubbleSprite.setPosition(bubblePositions[i][j][0] - cameraOffset[0], bubblePositions[i][j][1]);
							largeBubbleSprite.paint(g);
							if (bubblePositions[i][j][1] > backgroundSprite.getY() + backgroundSprite.getHeight() * 3 + backgroundSprite.getHeight() * 3 / 2)
							{
								bubblePositions[i][j][1] -= bubbleSpeeds[i][j][1];
								switch (bubblePhase[i][j])
								{
									case 0:
										bubblePositions[i][j][0] -= bubbleSpeeds[i][j][0];
										bubblePhase[i][j]++;
										break;
									case 1:
										bubblePositions[i][j][0] += bubbleSpeeds[i][j][0];
										bubblePhase[i][j]++;
										break;
									case 2:
										bubblePositions[i][j][0] += bubbleSpeeds[i][j][0];
										bubblePhase[i][j]++;
										break;
									case 3:
										bubblePositions[i][j][0] -= bubbleSpeeds[i][j][0];
										bubblePhase[i][j] = 0;
										break;
								}
							}
							else
							{
								bubbleActive[i][j] = -1;
							}
						break;
					}
				}
			}
		}
	}

	public final void spawnDarts()
	{
		if (dartsEnabled)
		{
			for (int i = 0; i < dartCount; i++)
			{
				if (dartStates[i] == -1)
				{
					// Darts start at a random x from 1.5 to 6 background widths and 5 to 19 px
					// above the background's top, then fall at 12 px down and 2 px left per paint.
					dartPositions[i][0] = Math.abs(random.nextInt() % (backgroundSprite.getWidth() * 3 + backgroundSprite.getWidth() * 3 / 2)) + backgroundSprite.getWidth() * 3 / 2;
					dartPositions[i][1] = backgroundSprite.getY() - (Math.abs(random.nextInt() % 15) + 5);
					dartSpeeds[i][0] = 2;
					dartSpeeds[i][1] = 12;
					dartStates[i] = 0;
					dartActive[i] = 1;
				}
			}
		}
	}

	public final void paintDarts(Graphics g)
	{
	   for (int i = 0; i < dartCount; i++)
		{
			if (dartStates[i] >= 0)
			{
	         dartSprite.setPosition(dartPositions[i][0] - cameraOffset[0], dartPositions[i][1] - cameraOffset[1]);
	         // The tick starts at -1, so a new dart's first frame change comes on its fourth
	         // paint.
	         if (dartFrameTick[i] >= dartFrameDelay)
	         {
		         dartFrameTick[i] = 0;
		         if (dartFrame[i] == 0)
		         {
		         	dartFrame[i] = 1;
		        	}
		         else
		         {
		        		dartFrame[i] = 0;
		         }
		         dartSprite.setFrame(dartFrame[i]);
	         }
	         dartFrameTick[i]++;
	         dartSprite.paint(g);
	         if (dartPositions[i][0] >= backgroundSprite.getX() - (boundaryInsets[3] * 2) &&
						   dartPositions[i][1] <= backgroundSprite.getHeight() * 6)
				{
					dartPositions[i][0] -= dartSpeeds[i][0];
					dartPositions[i][1] += dartSpeeds[i][1];
					// Once the dart's bottom passes a quarter of the world height, its fall slows
					// to 3 px per paint, and past half of it to 1 px.
					if (dartPositions[i][1] + dartSprite.getHeight() > backgroundSprite.getY() + worldSize[1] / 2)
					{
				     dartSpeeds[i][1] = 1;
					}
					else if (dartPositions[i][1] + dartSprite.getHeight() > backgroundSprite.getY() + worldSize[1] / 4)
					{
						dartSpeeds[i][1] = 3;
					}
				}
				else
				{
			      // A dart that drifts past the left edge or sinks below six background heights
			      // frees its slot for spawnDarts.
			      dartStates[i] = -1;
				}
			}
		}
	}

	public final void checkDartHits()
	{
		for (int i = 0; i < dartStates.length; i++)
		{
			if (dartStates[i] >= 0 && dartActive[i] > 0)
			{
				// The hit box covers the middle half of the bear's width and runs from
				// hudInsets[4] below its top to an eighth of its height above its bottom, tested
				// against the dart's bottom edge.
				if (dartPositions[i][0] <= bearPosition[0] + bearSprite.getWidth() - (bearSprite.getWidth() / 4) &&
					   dartPositions[i][0] >= bearPosition[0] + bearSprite.getWidth() / 4 &&
						dartPositions[i][1] + dartSprite.getHeight() <= bearPosition[1] + bearSprite.getHeight() - (bearSprite.getHeight() / 8) &&
						dartPositions[i][1] + dartSprite.getHeight() >= bearPosition[1] + hudInsets[4])
				{
					dartActive[i] = 0;
					// Setting levelFinished makes getOutcome return -2. The bear switches to the lose
					// flicker matching its facing; bears in a catch animation keep their state.
					levelFinished = true;
               ((MainCanvas) manager).playClip(sounds[1], 1);
					if (bearState == 0 || bearState == 8)
					{
						bearState = 6;
					}
					else if (bearState == 1 || bearState == 9)
					{
						bearState = 7;
					}
				}
			}
		}
	}

	public final void paintGauge(Graphics g)
	{
	   // Draws the bar frame and then a black strip of full width as the empty gauge, which
	   // paintOxygenGauge covers with the current level.
	   g.drawImage(bearSwimSprite, hudPosition[0], hudPosition[1], Graphics.TOP | Graphics.LEFT);
	   g.setColor(0, 0, 0);
		g.fillRect(hudPosition[0] + hudInsets[1], hudPosition[1] + hudInsets[2],
		   gaugeSizes[0], gaugeSizes[1]);
	}

	public final void paintOxygenGauge(Graphics g)
	{
		if (oxygenEnabled)
		{
		   paintGauge(g);
		   g.setColor(180, 0, 93);
			// The coloured strip is gaugeSizes[3] px wide, from 0 to 72, over the black
			// background.
			g.fillRect(hudPosition[0] + hudInsets[1], hudPosition[1] + hudInsets[2],
			   gaugeSizes[3], gaugeSizes[1]);
		}
	}

	public final void updateOxygen()
	{
		if (oxygenEnabled)
		{
			// Within 20 px of the top limit, the bear switches to swim-up while keeping its
			// facing, and the oxygen refills.
			if (bearPosition[1] <= boundaryInsets[0] + 20)
			{
				if (bearState == 0 || bearState == 8)
				{
					bearState = 8;
				}
				if (bearState == 1 || bearState == 9)
				{
				   bearState = 9;
				}
				// Refilling needs a level above zero, so a gauge that has hit 0 never recovers
				// here.
				if (gaugeSizes[3] > 0 && gaugeSizes[3] < gaugeSizes[2])
				{
					if (gaugeTicks[0] >= gaugeTickDelays[0])
					{
					   gaugeTicks[0] = 0;
						gaugeSizes[3]++;
					}
					gaugeTicks[0]++;
				}
			}
			else
			{
			   if (gaugeSizes[3] > 0)
			   {
					if (gaugeTicks[1] >= gaugeTickDelays[1])
					{
				      gaugeTicks[1] = 0;
						gaugeSizes[3]--;
					}
					gaugeTicks[1]++;
				}
			   else
			   {
               ((MainCanvas) manager).playClip(sounds[1], 1);
					levelFinished = true;
				}
			}
		}
	}

	public final void paintFishCounter(Graphics g)
	{
	   fishCounterSprite.setPosition(counterPosition[0], counterPosition[1]);
	   fishCounterSprite.paint(g);
	   paintCounterTicks(g);
	   paintCollectedTicks(g);
	}

	public final void paintCounterTicks(Graphics g)
	{
		g.setColor(255, 220, 179);
		// Draws eight rounded pill marks 7 px apart (8 * i - i), each a 4 x 8 block with a 2 px
		// cap above and below; for example, mark 3 starts 37 px into the counter.
		for (int i = 0; i < 8; i++)
		{
			g.fillRect(counterPosition[0] + 16 + ((8 * i)) - i, counterPosition[1] + 4, 4, 8);
			g.drawLine(counterPosition[0] + 17 + ((8 * i)) - i, counterPosition[1] + 3, counterPosition[0] + 18 + ((8 * i)) - i, counterPosition[1] + 3);
			g.drawLine(counterPosition[0] + 17 + ((8 * i)) - i, counterPosition[1] + 12, counterPosition[0] + 18 + ((8 * i)) - i, counterPosition[1] + 12);
		}
	}

	public final void paintCollectedTicks(Graphics g)
	{
		// Repaints the first fishTally[1] marks in the collected colour over the empty ones.
		if (fishTally[1] <= fishTally[0])
		{
			g.setColor(255, 155, 59);
			for (int i = 0; i < fishTally[1]; i++)
			{
				g.fillRect(counterPosition[0] + 16 + ((8 * i)) - i, counterPosition[1] + 4, 4, 8);
				g.drawLine(counterPosition[0] + 17 + ((8 * i)) - i, counterPosition[1] + 3, counterPosition[0] + 18 + ((8 * i)) - i, counterPosition[1] + 3);
				g.drawLine(counterPosition[0] + 17 + ((8 * i)) - i, counterPosition[1] + 12, counterPosition[0] + 18 + ((8 * i)) - i, counterPosition[1] + 12);
			}
		}
	}

	public final void paintShadow(Graphics g)
	{
	   // Pins the shadow to the world's bottom-right corner, 2 px right and 28 px up.
	   shadowSprite.setPosition(backgroundSprite.getX() + (backgroundSprite.getWidth() * 6 - shadowSprite.getWidth()) + hudInsets[5],
	      backgroundSprite.getY() + (backgroundSprite.getHeight() * 6 - shadowSprite.getHeight()) - hudInsets[6]);
		// The paint that toggles visibility draws nothing, so the shadow shows for about 7 paints
		// and hides for about 8.
		if (shadowFrameTick >= shadowFrameDelay)
		{
			shadowFrameTick = 0;
			if (shadowVisible)
			{
			   shadowVisible = false;
			}
			else
			{
			   shadowVisible = true;
			}
		}
		else if (shadowVisible)
		{
		   shadowSprite.paint(g);
		}
		shadowFrameTick++;
	}

	public final void onKey(int keyCode, long time)
	{
		if (gameState == 2)
		{
			// Fire key starts a catch
			if (keyCode == -5)
			{
				// Only the first press of an attempt records the start time and sets catchPending;
				// presses during the window keep catchInProgress true without restarting the
				// timer.
				if (catchInProgress == false)
				{
					catchStartTime = System.currentTimeMillis();
		         catchPending = 1;
				}
				catchInProgress = true;
			}
		}
		// The superclass always gets the key as well, whatever the state.
		super.onKey(keyCode, time);
	}

	public final void onKeyRelease(int keyCode, long time)
	{
	}

	public final void updateCatchCooldown()
	{
		catchNowTime = System.currentTimeMillis();
		// Ends the catch window catchCooldown ms after the press that started it.
		if (catchNowTime - catchStartTime >= catchCooldown)
		{
			catchInProgress = false;
		}
	}

	public final void onKeysChanged(boolean[] keys)
	{
		// Key slots 12 to 15 are up, down, left and right, and the else-if chain handles only one
		// per tick in that order. All movement is frozen during the catch animations (states 2 to
		// 5).
		if (gameState == 2)
		{
			// Up
			if (keys[12])
			{
				if (bearState == 2 || bearState == 4 || bearState == 3 ||
					bearState == 5)
				{
				}
				else
				{
					// Moving up uses bearSpeeds[0] down to the top limit, plus a sideways drift of
					// bearSpeeds[1] in the facing direction; any state other than 0 or 8 becomes
					// right-facing swim.
					if (bearPosition[1] >= boundaryInsets[0])
					{
				      bearPosition[1] -= bearSpeeds[0];
					}
					if (bearState == 0 || bearState == 8)
					{
						if (bearPosition[0] >= boundaryInsets[3])
						{
				         bearPosition[0] -= bearSpeeds[1];
						}
					}
					else
					{
				      bearState = 1;
				      if (bearPosition[0] + bearSprite.getWidth() <= backgroundSprite.getWidth() * 6 - boundaryInsets[1])
				      {
						   bearPosition[0] += bearSpeeds[1];
				      }
					}
				}
			}
			// Down
			else if (keys[13])
			{
				if (bearState == 2 || bearState == 4 || bearState == 3 ||
					bearState == 5)
				{
				}
				else
				{
					// Moving down may go 90 px past six background heights, and it drifts left
					// only when the state is exactly 0.
					if (bearPosition[1] <= (backgroundSprite.getY() + backgroundSprite.getHeight() * 6 +
				      boundaryInsets[2]))
					{
				      bearPosition[1] += bearSpeeds[1];
					}
					if (bearState == 0)
					{
						if (bearPosition[0] >= boundaryInsets[3])
						{
				         bearPosition[0] -= bearSpeeds[1];
						}
					}
					else
					{
						bearState = 1;
						if (bearPosition[0] + bearSprite.getWidth() <= backgroundSprite.getWidth() * 6 - boundaryInsets[1])
						{
						   bearPosition[0] += bearSpeeds[1];
						}
					}
				}
			}
			// Left
			else if (keys[14])
			{
				if (bearState == 2 || bearState == 4 || bearState == 3 ||
				      bearState == 5)
				{
				}
				else
				{
				   // Both limits are in world coordinates: the bear's left edge stays right of
				   // boundaryInsets[3], its right edge left of the world's width less boundaryInsets[1].
				   if (bearPosition[0] >= boundaryInsets[3])
				   {
						bearPosition[0] -= bearSpeeds[0];
				   }
			      bearState = 0;
				}
			}
			// Right
			else if (keys[15])
			{
			   if (bearState == 2 || bearState == 4 || bearState == 3 ||
				      bearState == 5)
	         {
	      	}
			   else
			   {
			   	if (bearPosition[0] + bearSprite.getWidth() <= backgroundSprite.getWidth() * 6 - boundaryInsets[1])
			   	{
			   		bearPosition[0] += bearSpeeds[0];
			   	}
				   bearState = 1;
			   }
			}
		}
	}

	public final void onGameStateChanged()
	{
		// When gameState is 9, the combined score is pushed to the display.
		if (gameState == 9)
		{
			setDisplayScore(baseScore + score);
		}
	}

	public final void unload()
	{
      super.unload();

		// Drops every image and sprite reference so the memory can be reclaimed; load must run
		// again before any paint, since the paint methods use these fields.
		bearSwimSprite = null;
		underwaterImage = null;
		bearSprite = null;
		bearUpSprite = null;
		catchSuccessSprite = null;
		catchFailSprite = null;
		fishSprite = null;
		fishSpriteAlt = null;
		backgroundSprite = null;
		dartSprite = null;
		fishCounterSprite = null;
		largeBubbleSprite = null;
		mediumBubbleSprite = null;
		smallBubbleSprite = null;
		shadowSprite = null;
		softKeyImage = null;
		iceImage = null;
		backRockImage = null;
		frontRockImage = null;
		((MainCanvas) manager).stopPlayback();
		System.gc();
	}

	public final void setMode(int mode)
	{
		// Mode 1 has fish only, mode 2 adds darts and mode 3 adds the oxygen gauge. Each mode
		// starts the timer from levelDurations[difficulty - 1], so difficulty must be 1 to 3; any
		// other mode keeps the defaults and starts no timer.
		switch (mode)
		{
			case 1:
			fishCount = 10;
			dartsEnabled = false;
			oxygenEnabled = false;
			startTimer(levelDurations[difficulty - 1]);
			break;
			case 2:
			fishCount = 10;
			dartCount = 2;
			dartsEnabled = true;
			oxygenEnabled = false;
			startTimer(levelDurations[difficulty - 1]);
			break;
			case 3:
			fishCount = 10;
			dartCount = 2;
			dartsEnabled = true;
			oxygenEnabled = true;
			startTimer(levelDurations[difficulty - 1]);
			break;
		}
	}

	/**
	 * Frees every fish and dart slot; bubbles and dartActive are left as they are.
	 */
	public final void resetFish()
	{
		for (int i = 0; i < fishTimers.length; i++)
		{
			fishTimers[i] = -1;
		}
		for (int i = 0; i < dartStates.length; i++)
		{
			dartStates[i] = -1;
		}
	}

	public final void onTimeout()
	{
      // Restarts the round with a fresh timer, empty slots, a tally of 0, full oxygen, the camera
      // at the origin and the bear back at its starting spot facing right; score and difficulty
      // are not touched.
      startTimer(levelDurations[difficulty - 1]);
      resetFish();
      fishTally[1] = 0;
      gaugeSizes[3] = gaugeSizes[2];
      bearOffset[0] = 0;
		bearOffset[1] = 0;
		cameraOffset[0] = 0;
		cameraOffset[1] = 0;
      bearPosition[0] = (getWidth() / 4) - (bearSprite.getWidth() / 2);
      bearPosition[1] = (getAvailableHeight() / 2) - (bearSprite.getHeight() / 2);
      bearState = 1;
	}

	public final void onCommand(int command, String label)
	{
		// Only command -6 in state 5 opens dialog 16.
		if (state == 5)
		{
			if (command == -6)
			{
            ((MainCanvas) manager).showDialog(this, 16);
			}
		}
	}

	public final void paintSoftKeys(Graphics g)
	{
      // Anchors the soft-key image to the bottom-left corner of the available height.
      g.drawImage(softKeyImage, 0, getAvailableHeight() - softKeyImage.getHeight(), Graphics.TOP | Graphics.LEFT);
	}

	public final int getProgress()
   {
      // Reports load progress from 0 to 100, as set step by step in load.
      return loadProgress;
   }

	public final int getOutcome()
	{
		// Checked in this order: a win needs 8 small fish with time not yet negative and
		// lives above 0; then time running out or levelFinished from a dart or empty
		// oxygen, each while lives is above 0; then lives of 0.
		if (timer.getElapsed() >= 0L && lives > 0 && fishTally[1] >= 8)
		{
			timer.pause();
			if (firstTick)
			{
				addTimeBonus();
				firstTick = false;
			}
			// Splices the level score and the running total between goodResultTexts 0 to 2; for example,
			// score 40 with base 100 inserts 40 and then 140.
			winMessage = goodResultTexts[0] + score + goodResultTexts[1] +
			   (baseScore + score) + goodResultTexts[2];
			setResultTexts(winMessage, gameOverText);
			return 1;
		}
		else if (timer.getElapsed() <= 0L && lives > 0)
		{
			score = 0;
			return -2;
		}
		else if (levelFinished == true && lives > 0)
		{
			levelFinished = false;
			score = 0;
			return -2;
		}
		else if (lives == 0)
		{
			score = 0;
			timer.pause();
         // Reuses winMessage, which still holds its initial text unless a win has already rebuilt
         // it.
         setResultTexts(winMessage, gameOverText);
			return -1;
		}
		return 0;
	}
}
