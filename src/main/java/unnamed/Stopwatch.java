package unnamed;

/**
 * Measures milliseconds from System.currentTimeMillis(), counting up or down depending on mode.
 */
public final class Stopwatch {

	/**
	 * Creates paused stopwatch that counts down from elapsed until 0 and stops.
	 */
	public static final Stopwatch countdownFrom(long elapsed) {
		Stopwatch s = new Stopwatch(2);
		s.elapsed = elapsed;
		return s;
	}


	/** 1 counts up, 2 counts down to zero. */
	private final int mode;
	private long elapsed;
	private long lastTick;
	/**
	 * Starts paused, so countdownFrom returns a stopwatch that holds its value until start() or
	 * resume().
	 */
	private Boolean paused = new Boolean(true);

	private Stopwatch(int mode) {
		this.mode = mode;
	}

	public final synchronized void start() {
		paused = new Boolean(false);
		lastTick = System.currentTimeMillis();
	}

	public final synchronized void resume() {
		paused = new Boolean(false);
		lastTick = System.currentTimeMillis();
	}

	public final synchronized void pause() {
		elapsed = getElapsed();
		paused = new Boolean(true);
	}

	/** Returns the current value, bringing it up to date while running. */
	public final synchronized long getElapsed() {
		if (paused) {
			return elapsed;
		}
		long now = System.currentTimeMillis();
		switch (mode) {
		case 1 :
			elapsed += (now - lastTick);
			break;
		case 2 :
			// Clamped at zero. Example: 500 ms left with 800 ms passed gives 0.
			elapsed = Math.max(0L, elapsed - (now - lastTick));
			break;
		default :
			break;
		}
		// Moving lastTick here makes each interval count only once.
		lastTick = now;
		return elapsed;
	}
}
