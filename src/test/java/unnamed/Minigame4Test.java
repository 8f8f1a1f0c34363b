/*
 * Starts level index 3 with three lives and lets the seals catch an idle bear three times,
 * pressing Fire after each lost life except the last. It then checks that no lives are left and
 * that the lost level's page is shown.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static unnamed.GameDriver.*;

import org.junit.jupiter.api.Test;

class Minigame4Test {

	@Test
	void sealsCatchAnIdleBearUntilNoLivesAreLeft() {
		MainCanvas.gameLife = 3;
		GameScreen game = playLevel(3);
		for (int lives = 2; lives >= 0; lives--) {
			final int left = lives;
			await("a seal's hit", () -> game.lives == left);
			if (lives > 0) {
				await("Lost life", () -> game.gameState == 13);
				press(FIRE);
			}
		}
		toResultPage(game);
		assertEquals(0, MainCanvas.gameLife);
		assertEquals(1, field(canvas.findWidget("IntermizzoScreen"), "resultCode"), "the lost level's page");
	}
}
