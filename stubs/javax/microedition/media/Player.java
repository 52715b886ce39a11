/*
 * Part of the J2ME-on-Android layer (stubs/): a plain stand-in for a media player. No sound is
 * made; it keeps the player's state and tells its listeners when it is stopped.
 */
package javax.microedition.media;

import java.util.ArrayList;

public class Player {

	private static final int UNREALIZED = 100;
	private static final int REALIZED = 200;
	private static final int PREFETCHED = 300;
	private static final int STARTED = 400;
	private static final int CLOSED = 0;

	private final ArrayList<PlayerListener> listeners = new ArrayList<PlayerListener>();
	private int state = UNREALIZED;
	private int loopCount = 1;

	private void report(String event) {
		for (PlayerListener listener : new ArrayList<PlayerListener>(listeners)) {
			listener.playerUpdate(this, event, null);
		}
	}

	public void realize() {
		state = REALIZED;
	}

	public void prefetch() {
		state = PREFETCHED;
	}

	public void setLoopCount(int count) {
		loopCount = count;
	}

	public void addPlayerListener(PlayerListener listener) {
		listeners.add(listener);
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.remove(listener);
	}

	public void start() {
		// No "started" event is sent here, unlike MIDP.
		state = STARTED;
	}

	public void pause() {
		state = PREFETCHED;
	}

	public void stop() {
		if (state == STARTED) {
			state = PREFETCHED;
			report("stopped");
		}
	}

	public void close() {
		state = CLOSED;
	}
}
