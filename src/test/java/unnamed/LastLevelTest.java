/*
 * Ends level index 11, the last level, as won with 900 points. It checks that the run is over and
 * that no game is left to resume, then steps through the final bonus text and the ending story at
 * index 3 to the nickname form.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static unnamed.GameDriver.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.Test;

class LastLevelTest {

	@Test
	void winningLevelTwelveTellsTheEndingAndAsksForANickname() {
		Screen page = endLevel(toMenu(), 11, false, 900, 2);
		assertEquals(1, canvas.runOver, "the run is over");
		assertNull(new SaveStore("PoliTheBear").read("game resume"), "no game left to continue");
		press(SOFT_RIGHT);
		await("the last bonus text", () -> field(page, "bonusShown").equals(1));
		press(SOFT_RIGHT);
		Screen ending = awaitScreen("OpeningScreen");
		assertEquals(3, field(ending, "storyIndex"));
		press(SOFT_RIGHT);
		await("the nickname form", () -> Display.getDisplay(midlet()).getCurrent() instanceof Form);
	}
}
