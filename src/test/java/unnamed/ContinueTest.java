/*
 * Checks that the menu offers Continue only once a game is saved, and that Continue resumes the
 * saved level, score and lives after a restart.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static unnamed.GameDriver.*;

import org.junit.jupiter.api.Test;

class ContinueTest {

	@Test
	void aSavedGameContinuesAtItsLevelWithItsScoreAndLivesAfterARestart() {
		toMenu();
		MainMenuScreen menu = restart();
		assertEquals(0, MainMenuScreen.currentPage, "no Continue without a saved game");

		endLevel(menu, 0, false, 120, 3);
		// Zeroed so that the asserted 4 lives and 120 points can come only from the store read at
		// restart; level 1 was won with 3 lives, so 4 were saved.
		MainCanvas.gameScore = 0;
		MainCanvas.gameLife = 0;
		restart();
		assertEquals(4, MainMenuScreen.currentPage, "the menu with Continue");

		press(DOWN);
		press(FIRE);
		GameScreen game = (GameScreen) awaitScreen("Minigame - Level2");
		assertEquals(1, canvas.currentLevel);
		assertEquals(4, game.lives, "the saved lives");
		assertEquals(120, game.displayScore, "the saved score");
	}
}
