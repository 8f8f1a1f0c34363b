/*
 * Covers the start of the game and two helpers. It checks that the splash gives way on a key, that
 * SaveStore keeps only what was committed, and that LocalizedStrings reads a last line with no
 * line break.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class StartTest {

	@Test
	void splashGivesWayToTheMainMenuOnAKey() {
		assertNotNull(GameDriver.toMenu());
		GameDriver.awaitGone("Splash");
	}

	@Test
	void savedValuesAreReadBackByANewStore() {
		// The emulator starts first, so that the record store calls run inside it.
		GameDriver.start();
		SaveStore store = new SaveStore("SaveStoreTest");
		store.write("kept", new byte[] { 1, 2 });
		store.write("dropped", new byte[] { 3 });
		store.remove("dropped");
		store.commit();
		// Written after the commit, so the new store, which reads the record in its constructor,
		// must not see it; dropped was removed before the commit.
		store.write("uncommitted", new byte[] { 4 });

		SaveStore again = new SaveStore("SaveStoreTest");
		assertArrayEquals(new byte[] { 1, 2 }, again.read("kept"));
		assertNull(again.read("dropped"));
		assertNull(again.read("uncommitted"));
	}

	@Test
	void aStringsFileWhoseLastLineHasNoLineBreakIsReadWhole() {
		LocalizedStrings strings = new LocalizedStrings(1);
		// The timeout makes a read that never returns fail the test instead of hanging it.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> strings.loadStrings("-lastline"));
		assertEquals("1", strings.translate("first"));
		assertEquals("2", strings.translate("last"));
	}
}
