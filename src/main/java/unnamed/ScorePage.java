package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the top five scores over the play-area background. When the manager's runOver is 1,
 * it also inserts the just-played score and shows it blinking above the panel.
 */
public final class ScorePage extends Screen implements Scene {

	/** Background image of the play area. */
	private Image backgroundImage;
	private Image scoreBgImage;
	private Image snowImage;
	private Image bearImage;
	private Image scoreImage;

	/** Part of the score panel height left out when spacing the rows. */
	private int rowSpacing = 15;

	/** Top offset for the list of scores. */
	private int rowTopOffset = 10;

	/** Array of stored scores. */
	private int[] scores;

	/** Array of stored player names. */
	private String[] names;

	/** Newly submitted score entry: [name, score]. */
	private String[] newEntry = new String[2];

	private int loadProgress = 0;
	private int loadDelay = 100;

	private Image softkeyImage;

	// Blinking state toggles
	private int frameCounter = 0;
	private int blinkState = 0;

	// Text offsets: rank column X, name column X, and new entry Y offset
	private int[] columnX = { 10, 40, 20 };

	private int scoreYOffset = -5;
	private int bearYOffset = 0;
	private int snowYOffset = 0;

	/**
	 * Reads the new entry and the saved scores and player names.
	 */
	public final void loadScores() {
		// newEntry is filled only when runOver is 1; otherwise both slots stay null.
		if (((MainCanvas) super.manager).runOver == 1) {
			newEntry[0] = MainCanvas.nickname;
			newEntry[1] = "" + MainCanvas.gameScore;
		}
		// If either load throws, only the message is printed, and scores or names keep whatever
		// they held before.
		try {
			scores = ((MainCanvas) super.manager).loadScores();
			names = ((MainCanvas) super.manager).loadNames();
		} catch (Exception e) {
			System.out.println("ERROR!!!!!!!!!!!!!!!!!");
		}
	}

	/**
	 * Inserts the new score into the correct position if it qualifies for the top 5.
	 */
	public final void insertNewScore() {
		// Determine position
		for (int i = 0; i < 5; i++) {
			// The comparison is strict, so a tie never displaces a stored score. Example:
			// {50,40,30,20,10} with 35 stops at i=2, giving {50,40,35,30,20}; the 10 drops out.
			// Results are saved only when the entry qualifies.
			if (Integer.parseInt(newEntry[1]) > scores[i]) {
				shiftScores(i);
				names[i] = newEntry[0];
				scores[i] = Integer.parseInt(newEntry[1]);

				// Save updated data
				((MainCanvas) super.manager).saveResults(names, scores);
				break;
			}
		}
	}

	/**
	 * Shifts scores below the given index to make room for a new entry.
	 * @param pos The position where the new entry should be inserted.
	 */
	public final void shiftScores(int pos) {
		// Copies from the bottom up so each slot is read before it is overwritten. Whatever was at
		// index 4 is lost.
		for (int i = 4; i > pos; i--) {
			scores[i] = scores[i - 1];
			names[i] = names[i - 1];
		}
	}

	/**
	 * Loads all resources needed for rendering and initializes values.
	 */
	public final void load() {
		try {
			loadScores();
			// insertNewScore reads newEntry, scores and names, so it must run after loadScores.
			if (((MainCanvas) super.manager).runOver == 1) {
				insertNewScore();
			}
			// Each sleep holds the current loadProgress value (40, 60, 80, 100) for loadDelay ms.
			softkeyImage = Image.createImage("/softkey_menu_left.png");
			loadProgress = 40;
			Thread.sleep(loadDelay);
			scoreBgImage = Image.createImage("/score_bg.png");
			backgroundImage = Image.createImage("/background01.jpg");
			loadProgress = 60;
			Thread.sleep(loadDelay);
			snowImage = Image.createImage("/result_snow.png");
			bearImage = Image.createImage("/bear_score.png");
			loadProgress = 80;
			Thread.sleep(loadDelay);
			scoreImage = Image.createImage("/score.png");
			loadProgress = 100;
			Thread.sleep(loadDelay);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates the logic and blinking effect.
	 */
	public final void update() {
		// 100000 is a multiple of 5, so the reset to 0 keeps the 5-frame blink cadence unbroken.
		frameCounter++;

		// Toggle blinking every 5 frames
		if (frameCounter % 5 == 0) {
			// One state lasts 5 frames, so a full on/off cycle takes 10 frames.
			blinkState = (blinkState == 0) ? 1 : 0;
		}

		if (frameCounter == 100000) {
			frameCounter = 0;
		}
	}

	/**
	 * Paints all UI elements, including scores, background, and overlays.
	 * @param g Graphics context
	 */
	public final void paint(Graphics g) {
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		g.drawImage(backgroundImage, 0, 0, 20);
		((MainCanvas) super.manager).paintTopBar(g);
		paintBackground(g);
		// The bottoms of the bear and the snow rest on the top edge of the score panel, and both
		// shift by snowYOffset.
		g.drawImage(bearImage, 0, getAvailableHeight() - scoreBgImage.getHeight() - bearImage.getHeight() + snowYOffset, 20);
		g.drawImage(snowImage, 0, getAvailableHeight() - scoreBgImage.getHeight() - snowImage.getHeight() + snowYOffset, 20);
		// Centred horizontally at the bear's top edge. scoreYOffset of -5 lifts it 5 px.
		g.drawImage(scoreImage, (getWidth() - scoreImage.getWidth()) / 2, getAvailableHeight() - scoreBgImage.getHeight() - bearImage.getHeight() + scoreYOffset + bearYOffset, 20);

		if (((MainCanvas) super.manager).runOver == 1) {
			paintNewEntry(g);
		}
		paintScoreRows(g);
		// Drawn last so the soft key sits over everything else.
		g.drawImage(softkeyImage, 0, this.getAvailableHeight() - softkeyImage.getHeight(), Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Renders the list of high scores and corresponding player names.
	 * @param g Graphics context
	 */
	public final void paintScoreRows(Graphics g) {
		// Row i is at panelTop + ((panelHeight - rowSpacing) / 5) * i + rowTopOffset. Example: a
		// 100 px panel gives a 17 px pitch, with rows at 10, 27, 44, 61 and 78. Scores sit 35 px
		// from the right edge.
		MainCanvas.getFont().currentColor = MainCanvas.fontColors[1];
		for (int i = 0; i < 5; i++) {
			MainCanvas.getFont().draw(g, (i + 1) + ".", columnX[0], getAvailableHeight() - scoreBgImage.getHeight() + (((scoreBgImage.getHeight() - rowSpacing) / 5) * i + rowTopOffset), Graphics.LEFT | Graphics.TOP);
			MainCanvas.getFont().draw(g, names[i], columnX[1], getAvailableHeight() - scoreBgImage.getHeight() + (((scoreBgImage.getHeight() - rowSpacing) / 5) * i + rowTopOffset), Graphics.LEFT | Graphics.TOP);
			MainCanvas.getFont().draw(g, scores[i] + "", (getWidth() - 35), getAvailableHeight() - scoreBgImage.getHeight() + (((scoreBgImage.getHeight() - rowSpacing) / 5) * i + rowTopOffset), Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Renders the new entry with blinking color effect to highlight it.
	 * @param g Graphics context
	 */
	public final void paintNewEntry(Graphics g) {
		if (blinkState == 1) {
			MainCanvas.getFont().currentColor = MainCanvas.fontColors[1];
		} else {
			MainCanvas.getFont().currentColor = MainCanvas.fontColors[0];
		}
		// Draw name and score for new entry
		MainCanvas.getFont().draw(g, newEntry[0], bearImage.getWidth() + columnX[0], getAvailableHeight() - scoreBgImage.getHeight() - bearImage.getHeight() + columnX[2] + 2, Graphics.LEFT | Graphics.TOP);
		MainCanvas.getFont().draw(g, newEntry[1], bearImage.getWidth() + MainCanvas.getFont().measure(newEntry[0]) + columnX[0] * 2, getAvailableHeight() - scoreBgImage.getHeight() - bearImage.getHeight() + columnX[2] + 2, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Tiles the score background along the bottom of the screen.
	 * @param g Graphics context
	 */
	public final void paintBackground(Graphics g) {
		// Integer division paints whole tiles only. Example: width 240 with a 100 px tile draws 2
		// tiles and leaves 40 px uncovered.
		for (int i = 0; i < getWidth() / (scoreBgImage.getWidth()); i++) {
			g.drawImage(scoreBgImage, scoreBgImage.getWidth() * i, getAvailableHeight() - scoreBgImage.getHeight(), Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Returns the loading progress. Required by the Scene interface.
	 * @return loadProgress value (0–100)
	 */
	public final int getProgress() {
		return loadProgress;
	}

	/**
	 * Handles soft-key command events.
	 * @param id Command ID
	 * @param label Command label
	 */
	public final void onCommand(int id, String label) {
		// Forcing returnMenu to 0 after a new entry makes the -6 command take the first routing branch.
		if (((MainCanvas) super.manager).runOver == 1) {
			((MainCanvas) super.manager).returnMenu = 0;
		}
		switch (id) {
			// Only command -6 is handled; every other id is ignored.
			case -6 :
				((MainCanvas) super.manager).setResults(scores, names);
				((MainCanvas) super.manager).runOver = 0;
				if (((MainCanvas) super.manager).returnMenu == 0) {
					((MainCanvas) super.manager).currentLevel = 0;
					((MainCanvas) super.manager).allLevelsWon = false;
					DialogManager.route(new Message(1, "Main Menu", "15".getBytes(), null), this, super.manager);
				} else if (((MainCanvas) super.manager).returnMenu == 2) {
					DialogManager.route(new Message(1, "Main Menu", "16".getBytes(), null), this, super.manager);

				} else {
					DialogManager.route(new Message(1, "Main Menu", "17".getBytes(), null), this, super.manager);
				}
				// Closes this page once the route has been requested.
				super.manager.closeNamedWidget(super.name);
				break;
			default :
				break;
		}
	}

	/**
	 * Unloads all images and releases the score data.
	 */
	public final void unload() {
		this.backgroundImage = null;
		this.scoreBgImage = null;
		this.snowImage = null;
		this.bearImage = null;
		this.scoreImage = null;
		this.scores = null;
		for (int i = 0; i < this.names.length; i++) {
			this.names[i] = null;
		}
		this.names = null;
		for (int i = 0; i < this.newEntry.length; i++) {
			this.newEntry[i] = null;
		}
		// An empty entry, not null: loadScores writes into it on the next load.
		this.newEntry = new String[2];
		this.softkeyImage = null;
		System.gc();
	}
}
