/*
 * Drives the help pages of the main menu. It walks the topic list, scrolls one topic's text, steps
 * back to the list and then to the menu, and reopens help after leaving a scrolled topic.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.jupiter.api.Test;

class HelpTest {

	@Test
	void topicsScrollOpenAndStepBack() {
		MainMenuScreen menu = toMenu();
		press(DOWN, 3);
		press(FIRE);
		await("help", () -> field(menu, "inHelp").equals(true));
		// Twelve Down presses stop at the eleventh topic, index 10, without wrapping; with nine
		// visible rows, the top row moves to 2.
		press(DOWN, 12);
		assertEquals(10, field(menu, "selectedHelp"), "the last of 11 topics");
		assertEquals(2, field(menu, "topHelpRow"), "the list scrolled past 9 rows");
		// Six Up presses from topic 10 select topic 4, whose text begins "Levels 1, 5 and 9.".
		press(UP, 6);
		press(FIRE);
		await("topic text", () -> field(menu, "inHelpDetail").equals(true));
		String[] lines = (String[]) field(menu, "detailLines");
		assertTrue(lines.length > 9 && lines[0].startsWith("Levels 1, 5 and 9."), "the Stretching topic");
		// One Down press per line overshoots the end, so the scroll must stop at the line count
		// minus nine, which is the last full page.
		press(DOWN, lines.length);
		assertEquals(lines.length - 9, field(menu, "detailScroll"), "scrolled to the last full page");
		press(SOFT_RIGHT);
		await("back to the topics", () -> field(menu, "inHelpDetail").equals(false));
		assertEquals(true, field(menu, "inHelp"));
		press(SOFT_LEFT);
		await("back to the menu", () -> field(menu, "inHelp").equals(false));

		// Leaving help from a scrolled topic, then opening a short one.
		press(FIRE);
		await("help again", () -> field(menu, "inHelp").equals(true));
		press(DOWN, 4);
		press(FIRE);
		await("topic text", () -> field(menu, "inHelpDetail").equals(true));
		press(DOWN, 5);
		press(SOFT_LEFT);
		await("back to the menu", () -> field(menu, "inHelp").equals(false));
		press(FIRE);
		await("help again", () -> field(menu, "inHelp").equals(true));
		press(FIRE);
		await("the first topic's text", () -> field(menu, "inHelpDetail").equals(true));
		// The short first topic must still reach the drawn state, even though the topic before it
		// was left scrolled five lines down.
		frame();
		await("the short topic drawn", () -> menu.state == 5);
	}
}
