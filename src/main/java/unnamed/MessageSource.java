package unnamed;

import java.util.Vector;

/**
 * Queue of messages that its owner takes out with drain().
 */
public final class MessageSource implements Scene {
	public Vector commands = new Vector();
	private Vector pending = new Vector();

	/** Flush requests are ignored while this is 4. */
	private volatile int state;
	private int pendingCount;

	/**
	 * Reports pendingCount rather than a percentage.
	 */
	public final int getProgress() {
		return pendingCount;

	}

	/** Queues a code. */
	private final synchronized void enqueue(int code) {
		pending.addElement(new Integer(code));
		pendingCount++;
	}

	/**
	 * Copies, clears, and returns the queued commands in a new array.
	 */
	public final synchronized Message[] drain() {
		// Runs under the object lock, so the caller gets every queued message once. An empty queue
		// gives a zero-length array.
		Message[] flushed = new Message[commands.size()];
		commands.copyInto(flushed);
		commands.removeAllElements();
		return flushed;
	}

	/** Queues a flush request unless the state is 4. */
	public final synchronized void requestFlush() {
		// Requests made while state is 4 are dropped without queueing.
		if (state == 4) {
			return;
		}
		enqueue(1);
	}

}
