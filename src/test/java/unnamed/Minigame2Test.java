/*
 * Starts level index 1 with two lives and lets idle play lose one. It checks that the new round's
 * clock is reset to 40000 ms, then lets the last life go. Finally, it checks that no lives are
 * left and that the lost level's page is shown.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.jupiter.api.Test;

class Minigame2Test {

	@Test
	void iceOnTheIdleFloeCostsALifeUntilTheGameIsLost() {
		toMenu();
		MainCanvas.gameLife = 2;
		GameScreen game = playLevel(1);
		long start = game.timer.getElapsed();
		await("Lost life", () -> game.gameState == 13);
		assertEquals(1, game.lives);
		assertTrue(game.timer.getElapsed() == 40000, "a new round's clock");
		press(FIRE);
		await("a new round", () -> game.gameState == 2);
		await("the clock running", () -> game.timer.getElapsed() < start);
		toResultPage(game);
		assertEquals(0, MainCanvas.gameLife);
		assertEquals(1, field(canvas.findWidget("IntermizzoScreen"), "resultCode"), "the lost level's page");
	}
}
