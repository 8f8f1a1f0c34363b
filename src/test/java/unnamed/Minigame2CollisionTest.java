/*
 * Parks level index 9 under the menu, places three pieces of ice by hand, then resumes the game.
 * It checks that two pieces colliding in one column push each other into other columns. It also
 * checks that a piece pushed onto its target column's bound moves on.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static unnamed.GameDriver.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.jupiter.api.Test;

class Minigame2CollisionTest {

	@Test
	void collidingIcePushesItsOwnPiecesAndAPushOntoAColumnBoundStillFalls() {
		GameScreen game = playLevel(9);
		press(SOFT_LEFT);
		awaitScreen("MainMenu");
		// The arrays are edited only after the loop has parked the game, so no frame runs on
		// half-set values.
		await("the game parked under the menu", () -> game.state == 7);

		// Slot 0 is empty; slot 1 lands on slot 2 in column 2; slot 3 was pushed right onto the
		// left bound of its target column 4.
		Sprite[] ice = (Sprite[]) field(game, "iceSprites");
		Image image = (Image) field(game, "iceImage");
		int[] xs = (int[]) field(game, "iceXs"), ys = (int[]) field(game, "iceYs");
		int[] columns = (int[]) field(game, "iceColumns"), targets = (int[]) field(game, "iceTargetColumns");
		int[] hits = (int[]) field(game, "hitCounts"), hitTargets = (int[]) field(game, "hitTargets");
		// Each row gives x, y, column and target column for one slot; an empty row leaves that
		// slot with no sprite.
		int[][] pieces = { {}, { 200, 150, 2, 2 }, { 195, 145, 2, 2 }, { 396, 140, 4, 4 }, {} };
		for (int i = 0; i < ice.length; i++) {
			ice[i] = null;
			if (pieces[i].length > 0) {
				ice[i] = new Sprite(image, image.getWidth(), image.getHeight() / 4);
				ice[i].setFrame(2);
				xs[i] = pieces[i][0];
				ys[i] = pieces[i][1];
				columns[i] = pieces[i][2];
				targets[i] = pieces[i][3];
				hits[i] = 0;
			}
		}
		// Slot 3 starts with one hit already counted, at x 396, its own position; the last await
		// expects that count to reset to 0.
		hitTargets[3] = 396;
		hits[3] = 1;
		setField(game, "patternDelay", 100000);

		press(FIRE);
		await("the game drawn again", () -> game.state == 5);
		await("the lower piece pushed a column to the left", () -> targets[2] == 0);
		assertEquals(2, targets[1], "the upper piece, in column 1, pushed one column right");
		await("the piece on the column bound moved on", () -> hits[3] == 0);
	}
}
