/*
 * Part of the J2ME-on-Android layer (stubs/): outside code that the repository does not hold,
 * written here from its callers. The Canvas is shown as an Android View. It owns one offscreen
 * bitmap of the view's size with one Graphics on it: repaint() paints through the subclass at once
 * on the calling thread (one paint at a time), and the view copies that bitmap to the screen.
 * The subclass gets firstPaint(g) on the first paint, paint(g) on the later ones, paintSkipped()
 * when a requested paint cannot happen, keyPressed/keyReleased(keyCode) for keys and
 * pointerPressed/pointerReleased/pointerDragged(x, y) in view pixels.
 */
package javax.microedition.lcdui;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public abstract class Canvas {

	// Key codes of the navigation keys, as MIDP devices commonly report them, and their game
	// actions UP, LEFT, RIGHT, DOWN and FIRE
	private static final int[] NAVIGATION_KEY_CODES = { -1, -3, -4, -2, -5 };
	private static final int[] NAVIGATION_GAME_ACTIONS = { 1, 2, 5, 6, 8 };

	private final Object paintLock = new Object();
	private View view;
	private android.graphics.Bitmap screen;
	private Graphics graphics;
	private boolean painted;

	protected abstract void firstPaint(Graphics g);

	protected abstract void paint(Graphics g);

	protected abstract void paintSkipped();

	protected abstract void keyPressed(int keyCode);

	protected abstract void keyReleased(int keyCode);

	protected abstract void pointerPressed(int x, int y);

	protected abstract void pointerReleased(int x, int y);

	protected abstract void pointerDragged(int x, int y);

	public void showNotify() {
	}

	public void hideNotify() {
	}

	View createView(Context context) {
		if (view == null) {
			view = new CanvasView(context);
		}
		return view;
	}

	/**
	 * Gives 0 until the view is first sized, unlike MIDP, where the size is known at once.
	 */
	public int getWidth() {
		return screen != null ? screen.getWidth() : 0;
	}

	public int getHeight() {
		return screen != null ? screen.getHeight() : 0;
	}

	public boolean isDoubleBuffered() {
		return true;
	}

	public void setFullScreenMode(boolean mode) {
		if (view != null && view.getContext() instanceof Activity) {
			((Activity) view.getContext()).getWindow().setFlags(mode ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Paints at once on the calling thread, whereas in MIDP repaint() only requests a later paint.
	 */
	public final void repaint() {
		synchronized (paintLock) {
			if (graphics == null) {
				paintSkipped();
				return;
			}
			if (!painted) {
				painted = true;
				firstPaint(graphics);
			} else {
				paint(graphics);
			}
		}
		view.postInvalidate();
	}

	public int getGameAction(int keyCode) {
		for (int i = 0; i < NAVIGATION_KEY_CODES.length; i++) {
			if (NAVIGATION_KEY_CODES[i] == keyCode) {
				return NAVIGATION_GAME_ACTIONS[i];
			}
		}
		return 0;
	}

	public int getKeyCode(int gameAction) {
		for (int i = 0; i < NAVIGATION_GAME_ACTIONS.length; i++) {
			if (NAVIGATION_GAME_ACTIONS[i] == gameAction) {
				return NAVIGATION_KEY_CODES[i];
			}
		}
		throw new IllegalArgumentException("Invalid game action: " + gameAction);
	}

	// Android key code to MIDP key code: the D-pad gives the navigation key codes, digits and
	// letters their characters; 0 means the key is not one of the phone's keys.
	private static int toKeyCode(int androidKeyCode) {
		switch (androidKeyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			return NAVIGATION_KEY_CODES[0];
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return NAVIGATION_KEY_CODES[1];
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return NAVIGATION_KEY_CODES[2];
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return NAVIGATION_KEY_CODES[3];
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return NAVIGATION_KEY_CODES[4];
		case KeyEvent.KEYCODE_STAR:
			return '*';
		case KeyEvent.KEYCODE_POUND:
			return '#';
		}
		if (androidKeyCode >= KeyEvent.KEYCODE_0 && androidKeyCode <= KeyEvent.KEYCODE_9) {
			return '0' + androidKeyCode - KeyEvent.KEYCODE_0;
		}
		if (androidKeyCode >= KeyEvent.KEYCODE_A && androidKeyCode <= KeyEvent.KEYCODE_Z) {
			return 'A' + androidKeyCode - KeyEvent.KEYCODE_A;
		}
		return 0;
	}

	private final class CanvasView extends View {

		CanvasView(Context context) {
			super(context);
			setFocusable(true);
			setFocusableInTouchMode(true);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// The size is taken once: the engine keeps the Graphics of the first paint.
			if (screen == null && w > 0 && h > 0) {
				synchronized (paintLock) {
					screen = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
					graphics = new Graphics(new android.graphics.Canvas(screen));
				}
				requestFocus();
				// Called only once, on the first size, whereas MIDP calls showNotify each time the
				// Canvas is shown.
				showNotify();
				repaint();
			}
		}

		@Override
		protected void onDetachedFromWindow() {
			hideNotify();
			super.onDetachedFromWindow();
		}

		@Override
		protected void onDraw(android.graphics.Canvas canvas) {
			synchronized (paintLock) {
				if (screen != null) {
					canvas.drawBitmap(screen, 0, 0, null);
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				pointerPressed(x, y);
				return true;
			case MotionEvent.ACTION_UP:
				pointerReleased(x, y);
				return true;
			case MotionEvent.ACTION_MOVE:
				pointerDragged(x, y);
				return true;
			}
			return super.onTouchEvent(event);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			int code = toKeyCode(keyCode);
			if (code == 0) {
				return super.onKeyDown(keyCode, event);
			}
			// Repeats are dropped here, whereas MIDP reports them through keyRepeated.
			if (event.getRepeatCount() == 0) {
				keyPressed(code);
			}
			return true;
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			int code = toKeyCode(keyCode);
			if (code == 0) {
				return super.onKeyUp(keyCode, event);
			}
			keyReleased(code);
			return true;
		}
	}
}
