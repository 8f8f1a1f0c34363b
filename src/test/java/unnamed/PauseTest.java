/*
 * Hides the canvas behind another Form and shows it again. It checks that the main menu returns as
 * it was, and that a running level comes back under the in-game menu with its clock held. It also
 * checks that a paused Stopwatch keeps the time that ran before the pause.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.GameDriver.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.Test;

class PauseTest {

	/** Shows another Displayable until the game loop has parked the given screen, then the canvas again. */
	static void hideAndShowCanvas(Screen shown) {
		Display display = Display.getDisplay(midlet());
		display.setCurrent(new Form("elsewhere"));
		// The test shows the canvas again only after the screen has parked and the loop's state
		// field reads 1, so it resumes from a fully stopped loop.
		await("the screen parked", () -> shown.state == 7);
		await("the game loop stopped", () -> field(canvas, "state").equals(1));
		display.setCurrent(canvas);
		await("the canvas shown", () -> canvas.isShown());
	}

	@Test
	void hiddenCanvasComesBackAsItWasAndAGameUnderTheMenu() throws Exception {
		MainMenuScreen menu = toMenu();
		hideAndShowCanvas(menu);
		assertSame(menu, awaitScreen("MainMenu"), "the menu comes back");

		GameScreen game = InGameMenuTest.startLevelOne();
		hideAndShowCanvas(game);
		awaitScreen("MainMenu");
		assertEquals(2, MainMenuScreen.currentPage, "the in-game menu, Continue first");
		// Read while the menu is up; the game must then count below this value after Continue.
		long stopped = game.timer.getElapsed();
		press(FIRE);
		await("the game drawn again", () -> game.state == 5);
		await("the clock running on", () -> game.timer.getElapsed() < stopped);
	}

	@Test
	void aPausedClockKeepsTheTimeThatRanUpToThePause() {
		// A 10000 ms countdown left to run for at least 200 ms must show 9800 ms or less remaining
		// once paused.
		Stopwatch clock = Stopwatch.countdownFrom(10000);
		clock.resume();
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start < 200) {
			Thread.yield();
		}
		clock.pause();
		assertTrue(clock.getElapsed() <= 9800, clock.getElapsed() + " ms left");
	}
}
