/*
 * Plays level index 10 on one life and checks that one to three of the ten fish are small. It then
 * idles until play ends, and checks that lives stop at zero.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.jupiter.api.Test;

class Minigame3Test {

	@Test
	void aThirdOfTheFishAtMostAreSmallAndRunningOutOfAirOnTheLastLifeEndsTheGame() {
		toMenu();
		MainCanvas.gameLife = 1;
		GameScreen game = playLevel(10);
		long start = game.timer.getElapsed();
		int[] kinds = (int[]) field(game, "fishIsBig");
		// The tenth fish timer reaching zero or more is taken to mean that every fish has spawned,
		// so the sizes counted after it are final.
		await("the fish spawned", () -> ((int[]) field(game, "fishTimers"))[9] >= 0);
		int small = 0;
		for (int i = 0; i < kinds.length; i++) {
			small += kinds[i] == 0 ? 1 : 0;
		}
		assertTrue(small >= 1 && small <= 3, small + " small fish of 10");

		await("the last life lost", () -> game.gameState != 2);
		assertTrue(game.timer.getElapsed() < start, "the clock ran during play");
		toResultPage(game);
		assertEquals(0, game.lives, "no lives below zero");
		assertEquals(0, MainCanvas.gameLife);
	}
}
