/*
 * Checks that the left soft key during level 1 opens the in-game menu and freezes the game's
 * countdown. It also checks that Continue brings the same game back running from about where it
 * stopped.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.jupiter.api.Test;

class InGameMenuTest {

	/** New Game from the menu through the story and intro pages into level 1, until the clock runs. */
	static GameScreen startLevelOne() {
		// Fire on the menu starts New Game; the right soft key then steps past the story page and
		// then past the level intro.
		press(FIRE);
		awaitScreen("OpeningScreen");
		press(SOFT_RIGHT);
		awaitScreen("ResultScreen");
		press(SOFT_RIGHT);
		return play((GameScreen) awaitScreen("level1"));
	}

	@Test
	void menuSoftKeyPausesTheGameAndContinueBringsItBackRunning() throws Exception {
		toMenu();
		GameScreen game = startLevelOne();
		press(SOFT_LEFT);
		MainMenuScreen menu = (MainMenuScreen) awaitScreen("MainMenu");
		assertEquals(2, MainMenuScreen.currentPage);
		long stopped = game.timer.getElapsed();
		Thread.sleep(300);
		assertEquals(stopped, game.timer.getElapsed(), "the clock stands still under the menu");

		press(FIRE);
		awaitGone("MainMenu");
		await("the game drawn again", () -> game.state == 5);
		assertEquals(2, game.gameState);
		// The timer counts down, so a smaller value means it runs again; a drop of less than two
		// seconds shows that it resumed rather than restarted.
		await("the clock running on", () -> game.timer.getElapsed() < stopped);
		assertTrue(stopped - game.timer.getElapsed() < 2000, "the clock goes on from where it stopped");
	}
}
