/*
 * Holds fire from a limb zone with a full bar, then lets go either 700 ms or 40 ms before the
 * press countdown ends. Only the late release takes a hit off the four that remain.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static unnamed.GameDriver.*;

import org.junit.jupiter.api.Test;

class Minigame1ReleaseTest {

	/**
	 * Ranges of pathIndex, lower bound included and upper bound excluded, in which a hold may
	 * start.
	 */
	private static final int[][] ZONES = { { 4, 7 }, { 23, 26 }, { 45, 49 }, { 62, 65 } };

	/** Holds fire from a limb's zone with a full bar and releases it at the given time from the countdown's end. */
	static int holdAndRelease(GameScreen game, long fromEnd) throws InterruptedException {
		await("a full bar in a zone", () -> {
			int at = (Integer) field(game, "pathIndex");
			boolean inZone = false;
			for (int[] zone : ZONES) {
				inZone |= at >= zone[0] && at < zone[1];
			}
			return inZone && field(game, "progress").equals(160);
		});
		hold(FIRE);
		await("the countdown", () -> (Long) field(game, "pressStartTime") > 0);
		// The countdown ends at its start time plus its limit; a negative fromEnd releases the key
		// that many milliseconds before that end.
		long end = (Long) field(game, "pressStartTime") + (Integer) field(game, "timeLimitMs");
		while (System.currentTimeMillis() < end + fromEnd) {
			Thread.sleep(5);
		}
		release(FIRE);
		// Waits until the hold is resolved, so the sum read afterwards includes its result.
		await("the countdown over", () -> field(game, "pendingAction").equals(0) && (Long) field(game, "pressStartTime") == 0);
		int[] left = (int[]) field(game, "hitsLeft");
		return left[0] + left[1] + left[2] + left[3];
	}

	@Test
	void modeThreeCountsOnlyAReleaseNearTheCountdownsEnd() throws Exception {
		MainCanvas.gameLife = 3;
		GameScreen game = playLevel(8);
		assertEquals(4, holdAndRelease(game, -700), "released too early");
		assertEquals(3, holdAndRelease(game, -40), "released on time");
	}
}
