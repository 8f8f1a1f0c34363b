/*
 * Checks that New Game clears the saved score and shows the story at level 0, and that the story
 * stays under the in-game menu. It then steps through the level 1 intro into the level1 game in
 * mode 1.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static unnamed.GameDriver.*;

import org.junit.jupiter.api.Test;

class NewGameTest {

	@Test
	void newGameTellsTheStoryAndTheIntroThenStartsLevelOne() {
		toMenu();
		press(FIRE);
		Screen story = awaitScreen("OpeningScreen");
		assertEquals(0, canvas.currentLevel);
		assertNull(new SaveStore("PoliTheBear").read("game score"), "New Game cleared the saved game");

		// The left soft key over the story opens the menu on page 2, where Fire continues back to
		// the same story screen.
		press(SOFT_LEFT);
		awaitScreen("MainMenu");
		assertEquals(2, MainMenuScreen.currentPage, "the in-game menu over the story");
		press(FIRE);
		awaitGone("MainMenu");
		assertEquals(story, awaitScreen("OpeningScreen"));

		press(SOFT_RIGHT);
		Screen intro = awaitScreen("ResultScreen");
		assertEquals("Level 1", ((String[]) field(intro, "wrappedLines"))[0], "the first level's intro text");
		press(SOFT_RIGHT);
		GameScreen game = (GameScreen) awaitScreen("level1");
		assertEquals(1, field(game, "levelMode"));
	}
}
