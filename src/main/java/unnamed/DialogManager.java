/*
 * Passes a message on to a GameView only when its tag is one of a fixed set of page names and has
 * not been seen since the last clearVisited(). Seen tags live in one static Vector that every
 * caller shares.
 */
package unnamed;

import java.util.Vector;

public final class DialogManager {
	private static Vector visitedPages = new Vector();
	static final byte OK = 1;
	static final byte NOT_FOUND = 3;

	public static final void clearVisited() {
		visitedPages.removeAllElements();
	}

	public static final byte route(Message message, Screen src, GameView dst) {
		// Each page is routed only once until clearVisited() is called
		if (visitedPages.contains(message.tag)) {
			// A repeated tag gets the same code as an unknown one, so callers cannot tell the two
			// apart.
			return NOT_FOUND;
		}
		// The tag is recorded before the name check, so an unlisted tag also counts as seen.
		visitedPages.addElement(message.tag);

		if (message.tag.equals("Main Menu")
			|| message.tag.equals("Score Page")
			|| message.tag.equals("About Page")
			|| message.tag.equals("Nickname Form")
			|| message.tag.equals("Minigame")
			|| message.tag.equals("Introduction")
			|| message.tag.equals("Intermizzo")
			|| message.tag.equals("open end")
			|| message.tag.equals("BPI Charge")
			|| message.tag.equals("BPI TRIAL NOTE")
			|| message.tag.equals("BPI TRIAL EXPIRED")
			|| message.tag.equals("BPI Charging")
			|| message.tag.equals("BPI Charged")) {
			dst.postMessage(message);
			return OK;
		}
		return NOT_FOUND;
	}
}
