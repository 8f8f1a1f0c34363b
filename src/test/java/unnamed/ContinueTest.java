package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static unnamed.GameDriver.*;

import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.Test;

class ContinueTest {

	@Test
	void aSavedGameContinuesAtItsLevelWithItsScoreAndLivesAfterARestart() {
		endLevel(toMenu(), 0, false, 120, 3);

		// The next start: a new canvas reads the same record store, as the MIDlet does when it starts.
		MainCanvas.gameScore = 0;
		MainCanvas.gameLife = 0;
		MainCanvas restarted = new MainCanvas(canvas.app);
		Display.getDisplay(midlet()).setCurrent(restarted);
		await("the old loop stopped", () -> field(canvas, "state").equals(6));
		canvas = restarted;
		restarted.startLoop();
		awaitScreen("Splash");
		press(FIRE);
		awaitScreen("MainMenu");
		assertEquals(4, MainMenuScreen.currentPage, "the menu with Continue");

		press(DOWN);
		press(FIRE);
		GameScreen game = (GameScreen) awaitScreen("Minigame - Level2");
		assertEquals(1, restarted.currentLevel);
		assertEquals(4, game.currentScore, "the saved lives");
		assertEquals(120, game.displayScore, "the saved score");
	}
}
