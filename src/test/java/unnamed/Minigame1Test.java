/*
 * Wins level 1 by pressing each limb's number key while that limb is the active icon and still has
 * hits left. It then checks that the clock ran, that the clock stopped on the result message, and
 * that the win added a life and some score.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.jupiter.api.Test;

class Minigame1Test {

	/**
	 * The 1, 3, 7 and 9 keys, indexed the same way as hitsLeft and activeIconIndex.
	 */
	private static final int[] LIMB_KEYS = { '1', '3', '7', '9' };

	@Test
	void modeOneIsWonByHittingTheShownLimbsAndGoesOnToTheResultPage() {
		toMenu();
		GameScreen game = InGameMenuTest.startLevelOne();
		long start = game.timer.getElapsed();
		int[] left = (int[]) field(game, "hitsLeft");
		// left is the game's own array, so this loop sees the count drop as each hit lands.
		while (left[0] + left[1] + left[2] + left[3] > 0) {
			int icon = (Integer) field(game, "activeIconIndex");
			if (icon < 4 && left[icon] > 0) {
				press(LIMB_KEYS[icon]);
			} else {
				frame();
			}
		}
		await("the result message", () -> game.gameState == 9);
		assertTrue(game.timer.getElapsed() < start, "the clock ran during play");
		Stopwatch clock = game.timer;
		long stopped = clock.getElapsed();
		press(FIRE);
		awaitScreen("IntermizzoScreen");
		assertEquals(stopped, clock.getElapsed(), "the clock stopped on the message");
		assertEquals(4, MainCanvas.gameLife, "three lives and one for the win");
		assertTrue(MainCanvas.gameScore > 0);
	}
}
