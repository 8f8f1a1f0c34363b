/*
 * Follows won levels through their result pages. A win adds a life and saves the level, score and
 * lives as text, and the right soft key leads to the next level's intro. After the fourth level, a
 * bonus text and a story page come before the Level 5 intro.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static unnamed.GameDriver.*;

import org.junit.jupiter.api.Test;

class LevelResultTest {

	/**
	 * Uses a new SaveStore, so only committed values are seen; if the key is absent, read returns
	 * null and new String throws.
	 */
	static String saved(String key) {
		return new String(new SaveStore("PoliTheBear").read(key));
	}

	@Test
	void wonLevelsAddALifeAreSavedAndLeadOnWithABonusAndStoryAfterEveryFourth() {
		Screen page = endLevel(toMenu(), 0, false, 120, 3);
		assertEquals(1, canvas.currentLevel);
		assertEquals(4, MainCanvas.gameLife);
		assertEquals("1", saved("game resume"));
		assertEquals("120", saved("game score"));
		assertEquals("4", saved("Game Life"));
		assertEquals("Level cleared!", ((String[]) field(page, "lines"))[0], "the won text of level 1");
		press(SOFT_RIGHT);
		awaitGone("IntermizzoScreen");
		awaitScreen("ResultScreen");
		assertEquals("Level 2", ((String[]) field(canvas.findWidget("ResultScreen"), "wrappedLines"))[0]);

		Screen intro = canvas.findWidget("ResultScreen");
		press(SOFT_LEFT);
		awaitScreen("MainMenu");
		press(FIRE);
		awaitGone("MainMenu");
		assertEquals(intro, awaitScreen("ResultScreen"), "Continue brings the intro back");

		// Winning level index 3 moves currentLevel to 4, the fifth level, so the intro that
		// follows the bonus and story reads "Level 5".
		Screen fourth = endLevel(intro, 3, false, 500, 4);
		assertEquals(4, canvas.currentLevel);
		press(SOFT_RIGHT);
		await("the bonus text", () -> field(fourth, "bonusShown").equals(1));
		assertEquals("Bonus!", ((String[]) field(fourth, "lines"))[0]);
		press(SOFT_RIGHT);
		Screen story = awaitScreen("OpeningScreen");
		assertEquals(1, field(story, "storyIndex"));
		press(SOFT_RIGHT);
		awaitScreen("ResultScreen");
		assertEquals("Level 5", ((String[]) field(canvas.findWidget("ResultScreen"), "wrappedLines"))[0]);
	}
}
