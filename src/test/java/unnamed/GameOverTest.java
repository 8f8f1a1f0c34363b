/*
 * Follows a lost level to the high-score table. It ends level index 5 as lost with 30 points,
 * takes the right soft key on the result page, types a nickname into the Form and sends its OK
 * command directly. It then checks the ranking, the blinking new entry and what the store holds
 * under the result keys. Last, it checks that leaving the page returns to the menu at level 0.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static unnamed.GameDriver.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.Test;

class GameOverTest {

	@Test
	void aLostGameAsksForANicknameAndRanksItBelowAnEqualScore() throws Exception {
		MainMenuScreen menu = toMenu();
		canvas.saveResults(new String[] { "ann", "bob", "cy", "dee", "ed" }, new int[] { 50, 40, 30, 20, 10 });
		endLevel(menu, 5, true, 30, 0);
		press(SOFT_RIGHT);
		await("the nickname form", () -> Display.getDisplay(midlet()).getCurrent() instanceof Form);
		// The loop's state field must also read 1, so the test does not act on the form while the
		// canvas is still running.
		await("the game loop stopped under the form", () -> field(canvas, "state").equals(1));
		Form form = (Form) Display.getDisplay(midlet()).getCurrent();
		((TextField) form.get(0)).setString("zed");
		// The listener is fetched by reflection from Displayable, so that OK can be sent to it
		// with the listener's own okCommand field.
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		CommandListener nicknameForm = (CommandListener) listener.invoke(form);
		nicknameForm.commandAction((Command) field(nicknameForm, "okCommand"), form);

		Screen page = awaitScreen("ScorePage");
		// The entered 30 ties cy's 30 and ranks below it, which pushes ed's 10 out of the five
		// places.
		assertArrayEquals(new String[] { "ann", "bob", "cy", "zed", "dee" }, (String[]) field(page, "names"));
		assertArrayEquals(new int[] { 50, 40, 30, 30, 20 }, (int[]) field(page, "scores"));
		assertArrayEquals(new String[] { "zed", "30" }, (String[]) field(page, "newEntry"), "the new entry blinks");
		// A fresh SaveStore reads only the committed record, so these asserts check what a restart
		// would see: rank 4 now holds zed and 30, and dee has moved down to rank 5.
		SaveStore afterRestart = new SaveStore("PoliTheBear");
		assertEquals("zed", new String(afterRestart.read("Name4Result")));
		assertEquals("30", new String(afterRestart.read("Date4Result")));
		assertEquals("dee", new String(afterRestart.read("Name5Result")));

		press(SOFT_LEFT);
		awaitGone("ScorePage");
		toMenu();
		assertEquals(0, canvas.currentLevel);
	}
}
