/*
 * Opens the About and score pages from the main menu, and checks that the left soft key closes
 * each one and the menu comes back.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static unnamed.GameDriver.*;

import org.junit.jupiter.api.Test;

class AboutAndScoresTest {

	@Test
	void aboutPageReturnsToTheMenu() {
		toMenu();
		// Four Down presses from the menu's starting row reach About; the score test uses two Down
		// presses to reach its page.
		press(DOWN, 4);
		press(FIRE);
		awaitScreen("AboutScreen");
		press(SOFT_LEFT);
		awaitGone("AboutScreen");
		toMenu();
	}

	@Test
	void scorePageShowsTheSavedFiveAndReturnsToTheMenu() {
		toMenu();
		// Saved straight through the canvas, so the page's names and scores arrays can be compared
		// in order.
		canvas.saveResults(new String[] { "ann", "bob", "cy", "dee", "ed" }, new int[] { 50, 40, 30, 20, 10 });
		press(DOWN, 2);
		press(FIRE);
		Screen page = awaitScreen("ScorePage");
		assertArrayEquals(new String[] { "ann", "bob", "cy", "dee", "ed" }, (String[]) field(page, "names"));
		assertArrayEquals(new int[] { 50, 40, 30, 20, 10 }, (int[]) field(page, "scores"));
		press(SOFT_LEFT);
		awaitGone("ScorePage");
		toMenu();
	}
}
