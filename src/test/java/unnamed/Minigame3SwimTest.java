package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.GameDriver.*;

import javax.microedition.lcdui.game.Sprite;

import org.junit.jupiter.api.Test;

class Minigame3SwimTest {

	@Test
	void theBearSwimsToTheRightEndOfTheWorldAndStaysInIt() {
		GameScreen game = playLevel(2);
		int[] bear = (int[]) field(game, "bearPosition");
		int width = ((Sprite) field(game, "bearSprite")).getWidth();
		// The world is six 80 px tiles wide, less a 10 px margin on the right; a stroke is 6 px.
		int right = 480 - 10;
		hold(RIGHT);
		await("the bear at the world's right end", () -> bear[0] + width > right - 6);
		frame();
		release(RIGHT);
		assertTrue(bear[0] + width <= right + 6, "the bear stops at the right end: " + bear[0]);
	}
}
