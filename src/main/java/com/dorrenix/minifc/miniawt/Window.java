package com.dorrenix.minifc.miniawt;

import com.dorrenix.minifc.miniawt.timing.Ticker;
import com.dorrenix.minifc.ministl.StrBuf;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for desktop windows; the empty methods are hooks for subclasses.
 */
public class Window {

	public static final int MOUSE_STATUS_UP = 0;
	public static final int MOUSE_STATUS_DOWN = 1;
	public static final int MOUSE_STATUS_MOVE = 2;
	public static final int MOUSE_STATUS_DRAG = 3;
	public static final int KEY_RELEASED = 0;
	public static final int KEY_PRESSED = 1;

	public int x, y, width, height;
	// Flag indicating the visibility of the window
	public boolean visible = true;
	// Name of the window as identifier
	public StrBuf name = StrBuf.newInstance();
	// Flag indicating whether user input responds.
	public boolean userInputEnabled = true;
	public MouseListener pMouseListener;
	public KeyboardListener pKeyboardListener;
	public AccelerometerListener pAccelerometerListener;
	protected boolean rendering;
	public Ticker _ticker = new Ticker();

	// Public methods
	public Window() {
	}

	/**
	 * Creates the window with default size and location.
	 */
	public void create() {
		create("");
	}

	public void create(String name) {
		create(0, 0, Desktop.width, Desktop.height, name);
	}

	/**
	 * Creates the window with the specified initial values.
	 * 
	 * @param x
	 *            Window's x offset relative to the desktop.
	 * @param y
	 *            Window's y offset relative to the desktop.
	 * @param width
	 *            Width of the window.
	 * @param height
	 *            Height of the window.
	 */
	public void create(int x, int y, int width, int height) {
		create(x, y, width, height, "");
	}

	public void create(int x, int y, int width, int height, String name) {
		Desktop desktop = Application.desktop;
		// Before the desktop is initialized this does nothing, leaving position, size and
		// registration unset.
		if (desktop.initialized) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			desktop.addWindow(this, name);
		}
	}

	public void animate() {
	}

	/**
	 * Removes the window from desktop.
	 */
	public void destroy() {
		Application.desktop.removeWindow(this);
	}

	public void destruct() {
	}

	/**
	 * Disables graphics object clipping of the window.
	 */
	public void disableGraphicsClipping() {
		Graphics g = Application.desktop.graphicBuffer.graphics;
		g.setClip(0, 0, Application.width, Application.height);
	}

	/**
	 * Enables clipping of the desktop's graphics buffer, limiting the clip
	 * area to this window.
	 */
	public void enableGraphicsClipping() {
		Graphics g = Application.desktop.graphicBuffer.graphics;
		// setClip is already relative to the current translation, as the window's drawing is.
		g.setClip(x, y, width, height);
	}

	public void defaultCreateProc() {
	}

	public void defaultDestroyProc() {
	}

	public void defaultActivationProc(boolean isActive) {
	}

	public void defaultMouseProcBeforeEventListener(int status, int x, int y) {
	}

	public void defaultMouseProcAfterEventListener(int status, int x, int y) {
	}

	public void defaultKeyboardProc(int type, int keyCode) {
	}

	public void defaultAccelerometerProc(int rawX, int rawY, int rawZ) {
	}

	public Graphics getDirectGraphics() {
		return Application.desktop.getDirectGraphics();
	}

	public Graphics getGraphics() {
		return Application.desktop.getGraphics();
	}

	public Ticker getTicker() {
		return _ticker;
	}

	public boolean isRendering() {
		return rendering;
	}

	public void onCreate() {
	}

	public void onDestroy() {
	}

	public void onPaint() {
	}

	public void paint() {
	}

	public void render() {
	}

	/**
	 * Queues a repaint event for this window.
	 */
	public void repaint() {
		Desktop desktop = Application.desktop;
		int index = desktop.indexOfWindow(this);
		// Windows not registered with the desktop are not repainted.
		if (index != -1) {
			// 3: repaint event
			Application.eventQueue.enqueue(EventQueue.encodeEvent(
					3, 0, index));
		}
	}

	/**
	 * Sets this window as the focused window.
	 */
	public void setFocus() {
		Application.desktop.setFocusedWindow(this);
	}

	/**
	 * Enables the rendering and resets the associated ticker.
	 */
	public void startRender() {
		rendering = true;
		// Resetting the ticker keeps time that passed while rendering was stopped out of the next
		// frame.
		_ticker.reset();
	}

	/**
	 * Disables the rendering for this Window.
	 */
	public void stopRender() {
		rendering = false;
	}

	/**
	 * Sends an update signal to the Application (a signal that a repaint is
	 * needed).
	 */
	public void update() {
		Desktop desktop = Application.desktop;
		if (desktop != null) {
			desktop.refresh(true);
		}
	}

	public static interface KeyboardListener {

		public void handleKeyboardEvent(Window window, int type, int keyCode);
	}

	public static interface AccelerometerListener {

		public void handleAccelerometerEvent(Window window, int rawX, int rawY,
				int rawZ);
	}

	public static interface MouseListener {

		public void handleMouseEvent(Window window, int status, int x, int y,
				int clickCount);
	}
}
