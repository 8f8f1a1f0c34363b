/*
 * Checks that turning sound off saves "0" and that a new canvas reads it back. It also checks that
 * Up from the top row wraps to Exit, which ends the MIDlet.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static unnamed.GameDriver.*;

import org.junit.jupiter.api.Test;

import com.al.polithebear.BearMIDlet;

class MenuTest {

	@Test
	void soundIsSavedForTheNextStartAndUpWrapsToExit() {
		MainMenuScreen menu = toMenu();
		assertEquals(0, MainMenuScreen.currentPage);
		press(DOWN);
		press(FIRE);
		await("sound off", () -> MainMenuScreen.currentPage == 1);
		assertEquals("0", new String(new SaveStore("PoliTheBear").read("is sound on")));
		// Set to 1 first, so the 0 read after constructing a MainCanvas can only come from the
		// saved value.
		MainCanvas.soundSetting = 1;
		new MainCanvas(canvas.app);
		assertEquals(0, MainCanvas.soundSetting, "read back at the next start");
		press(FIRE);
		await("sound on", () -> MainMenuScreen.currentPage == 0);

		// Fire put the selection back on the sound row, so two Up presses wrap past the top to
		// Exit at index 5.
		press(UP, 2);
		assertEquals(5, field(menu, "selectedItem"), "up from the first row wraps to Exit");
		press(FIRE);
		await("the MIDlet ended", () -> !(midlet() instanceof BearMIDlet));
		assertFalse(midlet() instanceof BearMIDlet);
	}
}
