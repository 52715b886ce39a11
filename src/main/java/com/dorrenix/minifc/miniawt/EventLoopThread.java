/*
 * Runs the application's event loop on its own thread. Each pass takes one encoded 64-bit event
 * from the queue and routes it to the desktop; when the queue returns 0 it pumps events and runs
 * the scheduled task instead. pauseLoop, resumeLoop and stopLoop work with run through this
 * thread's monitor. start must be used so that running is true before the loop begins.
 */
package com.dorrenix.minifc.miniawt;

final class EventLoopThread extends Thread {

	/**
	 * Indicates whether the main loop is running
	 */
	private boolean running;

	private boolean paused;

	EventLoopThread() {
	}

	public final void pauseLoop() {
		if (!paused) {
			synchronized (this) {
				paused = true;
			}
		}
	}

	public final void resumeLoop() {
		if (paused) {
			synchronized (this) {
				paused = false;
				notify();
			}
		}
	}

	public final void stopLoop() {
		running = false;
		// A paused loop is woken so that it can end.
		resumeLoop();
	}

	public final void run() {
		try {
			while (running) {
				synchronized (this) {
					// Paused is checked again after every wake, so a spurious wakeup or a
					// swallowed exception keeps the thread waiting until resumeLoop clears the
					// flag.
					while (paused) {
						try {
							wait();
						} catch (Exception e) {
						}
					}
				}
				long event = Application.eventQueue.dequeue();
				if (event != 0L) {
					if (Application.userInputEnabled) {
						Desktop desktop = Application.desktop;
						// The low word holds the type in its upper 16 bits and a 16-bit argument
						// below it, and the high word holds the payload; events are dropped while
						// Application.userInputEnabled is false.
						int low = (int) event;
						int type = low >> 16;
						int arg = low & 0xFFFF;
						int high = (int) (event >> 32);
						if (type == 1) {
							// key event
							desktop.dispatchKeyEvent(arg, high);
						} else if (type == 2) {
							// pointer event
							desktop.dispatchMouseEvent(arg, high >> 16, high
									& 0xFFFF);
						} else if (type == 5) {
							// accelerometer event, sign bits are kept in arg
							int accelX = high >> 16;
							// Example: arg 3 with high (5 << 16) | 7 gives x = -5 and y = -7.
							int accelY = high & 0xFFFF;
							if ((arg & 2) != 0) {
								accelX = -accelX;
							}
							if ((arg & 1) != 0) {
								accelY = -accelY;
							}
							desktop.dispatchAccelerometerEvent(accelX, accelY);
						} else if (type == 3) {
							// repaint event
							desktop.windowAt(high).update();
						} else if (type == 4) {
							// focus event
							desktop.setFocusedWindow(desktop.windowAt(high));
						}
					}
					// A dispatched event skips the scheduled task, so that task runs only on
					// passes that find the queue empty.
					continue;
				} else {
					Application.pumpEvents();
				}
				Application.runScheduledTask();
			}
		} catch (Throwable t) {
			Application.handleFatalError(t);
		}
		// This is reached after the loop stops or a throwable has been handled, and it finishes
		// the activity only when a restart exit is under way.
		if (Application.instance._isExitingForRestart) {
			Application.instance.finish();
		}
	}

	public final void start() {
		this.running = true;
		this.paused = false;
		super.start();
	}
}
