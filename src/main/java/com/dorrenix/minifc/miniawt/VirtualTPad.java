/*
 * An on-screen directional pad that turns pointer events into key events for the desktop. The
 * constructor sizes the pad at three quarters of the shorter screen side and places it by layout.
 * It then creates buttons from percentage geometry filtered by a bit mask, and TPadButton turns
 * those percentages into pixel offsets within the pad. handlePointerEvent hit-tests the visible
 * buttons and dispatches KEY_PRESSED and KEY_RELEASED with each button's key code. The iconize
 * button toggles between the active and iconized states and also drags the pad. The first draw of
 * the iconize button starts a hint box that ends after six seconds.
 */
package com.dorrenix.minifc.miniawt;

import com.dorrenix.minifc.ministl.ArrayList;
import com.dorrenix.minifc.ministl.MathUtil;

import javax.microedition.lcdui.Graphics;

public class VirtualTPad {

	/**
	 * When set, _paint hands each visible button to this listener instead of calling
	 * TPadButton.draw.
	 */
	public static interface VirtualTPadPaintListener {
		public void paintButton(TPadButton button);
	}

	public static final int BY_ORIENTATION = -1;
	public static final int ONE_HAND_TPAD = 0;
	public static final int TWO_HAND_TPAD = 1;
	/**
	 * Each BUTTON_* value is a single bit, so a buttonBits mask selects any subset of buttons;
	 * BUTTON_ALL covers every one of them.
	 */
	public static final int BUTTON_ALL = 0xFFFF;
	public static final int BUTTON_ICONIZE = 0x0001;
	public static final int BUTTON_LEFT = 0x0002;
	public static final int BUTTON_RIGHT = 0x0004;
	public static final int BUTTON_UP = 0x0008;
	public static final int BUTTON_DOWN = 0x0010;
	public static final int BUTTON_ENTER = 0x0020;
	public static final int STATE_ACTIVE = 0;
	public static final int STATE_ICONIZED = 1;

	/**
	 * Cleared on the first draw of the iconize button, which stamps hintStartTime at that moment.
	 */
	private boolean hintPending = true;
	private String hintText = "Virtual T-Pad >> ";
	private ArrayList buttons = new ArrayList(16, 50, "Virtual T-Pad");
	// Position and size of the T-Pad
	public int x, y,
			width, height;
	// Colors of the buttons at normal and pressed state
	private int normalColor, pressedColor;
	// Offset of position
	public int offsetX, offsetY;
	// Layout of TPad
	private int layout;
	/**
	 * Starts as iconized; the constructor applies it through setState once the buttons exist, so
	 * at first only the iconize button is visible.
	 */
	private int state = STATE_ICONIZED;
	private Graphics graphics;
	// Flag indicated whether TPad is visible or not.
	boolean visible = false;
	// The time when the hint box was first drawn.
	private long hintStartTime = 0L;
	// Flag indicated whether TPad hint box is drawn or not.
	private boolean showingHintBox = true;
	// Offset used for dragging the iconized T-Pad.
	private int dragOffsetX, dragOffsetY;
	// Flag indicated whether TPad is in dragging or not.
	private boolean dragging = false;
	// The distance of pointer dragging, used to determine if the T-Pad is
	// dragged or clicked.
	private int dragDistance = 0;

	public VirtualTPadPaintListener pVirtualTPadPaintListener;

	// Public methods
	/**
	 * Constructs the T-Pad. With BY_ORIENTATION, the layout is determined by
	 * the orientation of the device.
	 * 
	 * @param normalColor
	 *            The color of the T-Pad at normal state.
	 * @param pressedColor
	 *            The color of the T-Pad at pressed state.
	 * @param offsetX
	 *            The x offset of the T-Pad relative to its auto-calculated
	 *            position.
	 * @param offsetY
	 *            The y offset of the T-Pad relative to its auto-calculated
	 *            position.
	 * @param buttonBits
	 *            A bit field selecting the buttons of the T-Pad.
	 * @param layout
	 *            Layout of the T-Pad.
	 */
	VirtualTPad(int normalColor, int pressedColor, int offsetX, int offsetY,
			int buttonBits, int layout) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		Desktop desktop = Application.desktop;
		// BY_ORIENTATION picks TWO_HAND_TPAD when the desktop is wider than tall, and
		// ONE_HAND_TPAD otherwise, including on a square screen.
		this.layout = layout == BY_ORIENTATION ? (desktop.width > desktop.height ? TWO_HAND_TPAD
				: ONE_HAND_TPAD)
				: layout;
		int smaller = Math.min(desktop.width, desktop.height);
		int greater = Math.max(desktop.width, desktop.height);

		if (this.layout == ONE_HAND_TPAD) {
			// The subtraction binds before the shift, so x centres the pad. Example: a 240x320
			// desktop gives a 180-pixel pad at x 30, y 140, resting on the bottom edge.
			this.width = smaller * 3 >> 2;
			this.height = this.width;
			this.x = desktop.width - this.width >> 1;
			this.y = desktop.height - this.height;
		} else {
			// Example: a 320x240 desktop gives a 180-pixel pad centred at x 70, y 30.
			this.height = smaller * 3 >> 2;
			this.width = this.height;
			this.x = desktop.width - this.width >> 1;
			this.y = desktop.height - this.height >> 1;
		}
		// The offset moves the computed position; the two-hand branch below subtracts it again to
		// measure from the centred position.
		x += this.offsetX;
		y += this.offsetY;

		int upKeyCode = desktop.getKeyCode(1);
		int leftKeyCode = desktop.getKeyCode(2);
		int rightKeyCode = desktop.getKeyCode(5);
		int downKeyCode = desktop.getKeyCode(6);
		int fireKeyCode = desktop.getKeyCode(8);

		// Button geometry is in percent of the pad size. Without an enter button, the one-hand up
		// button moves to 39 and the left and right buttons to 50.
		boolean noEnter = (buttonBits & BUTTON_ENTER) == 0;
		if (this.layout == ONE_HAND_TPAD) {
			int vUpKey = noEnter ? 41 - 2 : 14;
			int horizontalKey = noEnter ? 50 : 41;

			// iconize; center; left; right; up; down
			addButton(buttonBits, 78, 78, 9, 9, BUTTON_ICONIZE, 0);
			// Both layouts add the iconize button first, and this list order is also the hit-test
			// and paint order.
			addButton(buttonBits, 41, 41, 18, 18, BUTTON_ENTER,
					fireKeyCode);
			addButton(buttonBits, 5, horizontalKey, 18, 18, BUTTON_LEFT,
					leftKeyCode);
			addButton(buttonBits, 77, horizontalKey, 18, 18,
					BUTTON_RIGHT, rightKeyCode);
			addButton(buttonBits, 41, vUpKey, 18, 18, BUTTON_UP,
					upKeyCode);
			addButton(buttonBits, 41, 68, 18, 18, BUTTON_DOWN,
					downKeyCode);
		} else {
			int glx = x - this.offsetX;
			int gly = y - this.offsetY;

			// percentages relative to the T-Pad, reaching the screen edges
			int left = (0 - glx) * 100 / width + 10;
			// These percentages can fall outside 0..100 so the buttons reach toward the screen
			// edges. For 320x240: left = -7000/180 + 10 = -38 + 10 = -28, right = 25000/180 - 30 =
			// 108, and bottom = 21000/180 - 30 = 86. Java division truncates toward zero.
			int right = (Desktop.width - glx) * 100 / width - 30;
			int bottom = (Desktop.height - gly) * 100 / height - 30;

			// The iconize button sits 10 percent to the right of the right column and 15 percent
			// below the enter button.
			addButton(buttonBits, right + 10, bottom + 5 + 10, 9, 9, BUTTON_ICONIZE, 0);
			addButton(buttonBits, 41, bottom, 18, 18, BUTTON_ENTER,
					fireKeyCode);
			addButton(buttonBits, left, 41, 18, 18, BUTTON_LEFT,
					leftKeyCode);
			addButton(buttonBits, right, 41, 18, 18, BUTTON_RIGHT,
					rightKeyCode);
			// Up and down each get one button on both sides, with the same type and key code, so
			// getButton returns only the left one.
			addButton(buttonBits, left, 10, 18, 18, BUTTON_UP,
					upKeyCode);
			addButton(buttonBits, right, 10, 18, 18, BUTTON_UP,
					upKeyCode);
			addButton(buttonBits, left, 72, 18, 18, BUTTON_DOWN,
					downKeyCode);
			addButton(buttonBits, right, 72, 18, 18, BUTTON_DOWN,
					downKeyCode);
		}
		// This graphics object is fetched once here and reused by every draw.
		this.graphics = desktop.getGraphics();
		this.normalColor = normalColor;
		this.pressedColor = pressedColor;

		// Applies the initial iconized state, which hides every button except iconize.
		setState(state);
	}

	/**
	 * Returns true only when the event lands on a visible button; moving the pad during a drag
	 * returns false.
	 */
	final boolean handlePointerEvent(int eventType, int x, int y) {
		if (eventType == Window.MOUSE_STATUS_DRAG && dragging) {
			int temp1 = this.x, temp2 = this.y;
			this.x = x - dragOffsetX;
			this.y = y - dragOffsetY;
			// dragDistance keeps the largest move from a single event, not the total path, and on
			// release it decides whether the gesture was a drag.
			int dist = Math.max(Math.abs(this.x - temp1),
					Math.abs(this.y - temp2));
			if (this.dragDistance < dist) {
				this.dragDistance = dist;
			}
			return false;
		}
		int size = this.buttons.size;
		// The scan stops at the first hit, so buttons later in the list are not checked for
		// release on that event.
		for (int i = 0; i < size; i++) {
			TPadButton button = (TPadButton) this.buttons.elementAt(i);
			if (!button.visible) {
				continue;
			}

			int bx = this.x + button.x;
			int by = this.y + button.y;
			int bw = button.width;
			int bh = button.height;
			// Hit areas grow on every side by virtualToDesktop(5), and the iconize button also
			// grows by half its width. Example: an 18-pixel iconize button with an adjust of 5
			// spans 18 + 2 * (9 + 5) = 46 pixels.
			int extra = button.type == BUTTON_ICONIZE ? bw >> 1 : 0;
			int adjust = Desktop.virtualToDesktop(5);
			bx -= extra + adjust;
			by -= extra + adjust;
			bw += (extra + adjust) << 1;
			bh += (extra + adjust) << 1;

			if (x >= bx && x <= bx + bw && y >= by && y <= by + bh) {
				// Down and drag mark the button as pressed; any other status marks it normal.
				button.state = (eventType == Window.MOUSE_STATUS_DOWN || eventType == Window.MOUSE_STATUS_DRAG) ? TPadButton.STATE_PRESSED
						: TPadButton.STATE_NORMAL;

				if (button.type == BUTTON_ICONIZE) {
					if (eventType == Window.MOUSE_STATUS_UP) {
						dragging = false;
						// A release after a jump above 12 pixels ends a drag and resets the
						// distance. Otherwise it counts as a tap and toggles between active and
						// iconized.
						if (dragDistance > 12) {
							dragDistance = 0;
						} else {
							button.state = TPadButton.STATE_NORMAL;
							int newState = state == STATE_ACTIVE ? STATE_ICONIZED
									: STATE_ACTIVE;
							setState(newState);
						}
					} else if (eventType == Window.MOUSE_STATUS_DOWN) {
						// Records where inside the pad the press landed, so drag events keep that
						// point under the pointer.
						dragOffsetX = x - this.x;
						dragOffsetY = y - this.y;
						dragging = true;
					}
				} else if (eventType == Window.MOUSE_STATUS_DOWN) {
					Application.desktop.dispatchKeyEvent(
							Window.KEY_PRESSED, button.keyCode);
				} else if (eventType == Window.MOUSE_STATUS_UP) {
					Application.desktop.dispatchKeyEvent(
							Window.KEY_RELEASED, button.keyCode);
				}
				return true;
			} else if (button.state == TPadButton.STATE_PRESSED) {
				button.state = TPadButton.STATE_NORMAL;
				if (button.keyCode != 0) {
					Application.desktop.dispatchKeyEvent(Window.KEY_RELEASED,
							button.keyCode);
				}
			}
		}
		return false;
	}

	/**
	 * Visible buttons are painted in list order, by the listener if one is set.
	 */
	public void _paint() {
		if (pVirtualTPadPaintListener == null) {
			for (int i = 0; i < buttons.size; i++) {
				TPadButton b = (TPadButton) buttons.elementAt(i);
				if (b.visible) {
					TPadButton.draw(b);
				}
			}
		} else {
			for (int i = 0; i < buttons.size; i++) {
				TPadButton b = (TPadButton) buttons.elementAt(i);
				if (b.visible) {
					pVirtualTPadPaintListener.paintButton(b);
				}
			}
		}
	}

	public long getStartingTime() {
		return hintStartTime;
	}

	public int getState() {
		return state;
	}

	public boolean isShowingHintBox() {
		return showingHintBox;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setShowingHintBox(boolean showHintBox) {
		this.showingHintBox = showHintBox;
	}

	/**
	 * The active state shows every button and clears the hint flag. Any other value leaves only
	 * the iconize button visible.
	 */
	public void setState(int state) {
		this.state = state;
		if (this.state == STATE_ACTIVE) {
			for (int i = 0; i < this.buttons.size; i++) {
				((TPadButton) this.buttons.elementAt(i)).visible = true;
				showingHintBox = false;
			}
		} else {
			for (int i = 0; i < this.buttons.size; i++) {
				TPadButton b = (TPadButton) this.buttons.elementAt(i);
				b.visible = b.type == BUTTON_ICONIZE;
			}
		}
	}

	/**
	 * Each pressed button gets KEY_RELEASED before it is reset to normal, so the desktop is not
	 * left with a key held down.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;

		for (int i = 0; i < this.buttons.size; i++) {
			TPadButton button = (TPadButton) this.buttons.elementAt(i);

			if (button.state == TPadButton.STATE_PRESSED) {
				Application.desktop.dispatchKeyEvent(Window.KEY_RELEASED,
						button.keyCode);
			}
			button.state = TPadButton.STATE_NORMAL;
		}
	}

	// Helper methods
	private void addButton(int availableButtonBits, int relativeX,
			int relativeY, int relativeWidth, int relativeHeight, int buttonBit,
			int keyCode) {
		// A button is created only when its bit is in the mask, so getButton returns null for
		// unselected types.
		if ((availableButtonBits & buttonBit) != 0) {
			TPadButton button = new TPadButton(this, relativeX, relativeY,
					relativeWidth, relativeHeight, buttonBit, keyCode);
			this.buttons.addElement(button);
		}
	}

	/**
	 * Returns the first button of that type in creation order, or null if there is none.
	 */
	public TPadButton getButton(int buttonType) {
		for (int i = 0, size = this.buttons.size; i < size; i++) {
			TPadButton button = (TPadButton) this.buttons.elementAt(i);
			if (button.type == buttonType) {
				return button;
			}
		}
		return null;
	}

	// Inner class representing a virtual button
	public static class TPadButton {
		public static final int STATE_NORMAL = 0;
		public static final int STATE_PRESSED = 1;
		public static final int TRIANGLE_LEFT = 0;
		public static final int TRIANGLE_RIGHT = TRIANGLE_LEFT + 1;
		public static final int TRIANGLE_UP = TRIANGLE_RIGHT + 1;
		public static final int TRIANGLE_DOWN = TRIANGLE_UP + 1;
		// the margin of the round rectangle around the button
		private static final int roundRectRadius = Desktop.virtualToDesktop(4);
		// position and size relative to the T-Pad
		public int x, y, width, height;
		// Type of the virtual button, one of the BUTTON_* bits
		public int type;
		// Corresponding key code of the button
		protected int keyCode;
		// State flag of the button: it can be STATE_NORMAL or STATE_PRESSED
		protected int state;
		// Flag indicates whether the button is visible or not
		public boolean visible;
		// The T-Pad owning the button
		public VirtualTPad pTPad;

		/**
		 * Percentages become pixels by integer math from the owning pad's size, so the pad's width
		 * and height must be set before any button is made. Example: 41 percent of 180 is 73, and
		 * 18 percent is 32.
		 */
		public TPadButton(VirtualTPad tpad, int x, int y, int width, int height,
				int type, int keyCode) {
			this.type = type;
			this.keyCode = keyCode;
			this.visible = true;
			this.state = STATE_NORMAL;
			this.pTPad = tpad;
			// relative to TPad
			int parentWidth = this.pTPad.width;
			int parentHeight = this.pTPad.height;
			this.x = parentWidth * x / 100;
			this.y = parentHeight * y / 100;
			this.width = parentWidth * width / 100;
			this.height = parentHeight * height / 100;
		}

		/**
		 * The colour follows the state. The position is the pad position plus the button offset,
		 * so a dragged pad redraws with its buttons in place.
		 */
		static void draw(TPadButton button) {
			Graphics g = getGraphics(button.pTPad);
			// change color corresponding to button state
			g.setColor(button.state == STATE_NORMAL ? getNormalColor(button.pTPad)
					: getPressedColor(button.pTPad));

			int rx = button.pTPad.x + button.x;
			int ry = button.pTPad.y + button.y;
			// The iconize button is a square holding a minus sign, with a vertical bar added to
			// form a plus while the pad is iconized.
			if (button.type == VirtualTPad.BUTTON_ICONIZE) {
				g.drawRect(rx, ry, button.width, button.height);
				int halfW = button.width >> 1;
				int halfH = button.height >> 1;
				int offsetW = button.width >> 2;
				int offsetH = button.height >> 2;
				g.drawLine(rx + offsetW, ry + halfH, rx + button.width - offsetW, ry + halfH);
				if (getStateOf(button.pTPad) == STATE_ICONIZED) {
					g.drawLine(rx + halfW, ry + offsetH, rx + halfW, ry + button.height - offsetH);
				}
				if (isHintEnabled(button.pTPad)) {
					// The first draw stamps the start time; once more than 6000 ms have passed,
					// showingHintBox is cleared and the box stops drawing.
					if (isHintPending(button.pTPad)) {
						setHintStartTime(button.pTPad, System.currentTimeMillis());
						clearHintPending(button.pTPad);
					}
					long timeElapsed = System.currentTimeMillis() - getHintStartTime(button.pTPad);
					if (timeElapsed > 6000L) {
						disableHintBox(button.pTPad);
					} else {
						int textWidth = Desktop.font.stringWidth(getHintText(button.pTPad)) + Desktop.virtualToDesktop(16);
						int textHeight = Desktop.font.getHeight();
						// Places the box to the left of the button with a gap, centred vertically
						// on the button's middle.
						rx -= Desktop.virtualToDesktop(5) + textWidth;
						ry += halfH - (textHeight >> 1);
						g.setFont(Desktop.font);
						g.setColor(128, 128, 128);
						g.drawRect(rx, ry, textWidth, textHeight);
						// sways the hint text horizontally over time
						int offsetX = (int) ((MathUtil.sin(timeElapsed * 0.005f) + 1) * -4);
						int offsetY = Desktop.virtualToDesktop(-1);
						// For a sine value s in [-1, 1], the offset (s + 1) * -4 moves the
						// right-aligned text between 0 and 8 pixels left, and 4 pixels at time
						// zero.
						g.drawString(getHintText(button.pTPad), rx + textWidth + offsetX, ry + offsetY,
								Graphics.RIGHT | Graphics.TOP);
					}
				}
			} else {
				// The outline is enlarged by roundRectRadius on every side, with corner arcs a
				// quarter of the button's width and height.
				g.drawRoundRect(rx - roundRectRadius, ry - roundRectRadius, button.width + (roundRectRadius << 1),
						button.height + (roundRectRadius << 1), button.width >> 2, button.height >> 2);
				// draw the symbol of the button
				switch (button.type) {
				case VirtualTPad.BUTTON_LEFT:
					button.drawTriangle(rx, ry, button.width, button.height, TRIANGLE_LEFT);
					break;
				case VirtualTPad.BUTTON_RIGHT:
					button.drawTriangle(rx, ry, button.width, button.height, TRIANGLE_RIGHT);
					break;
				case VirtualTPad.BUTTON_UP:
					button.drawTriangle(rx, ry, button.width, button.height, TRIANGLE_UP);
					break;
				case VirtualTPad.BUTTON_DOWN:
					button.drawTriangle(rx, ry, button.width, button.height, TRIANGLE_DOWN);
					break;
				case VirtualTPad.BUTTON_ENTER:
					// The circle is inset by a quarter on each side: a 32-pixel button draws a
					// 16-pixel circle starting 8 pixels in.
					int offsetX = button.width >> 2;
					int offsetY = button.height >> 2;
					offsetX <<= 1;
					offsetY <<= 1;
					g.drawArc(rx + (button.width >> 2), ry + (button.height >> 2),
							button.width - offsetX, button.height - offsetY, 0, 360);
					break;
				}
			}
		}

		// Helper methods

		// Draws the specified triangle
		private void drawTriangle(int x, int y, int width, int height,
				int direction) {
			Graphics g = getGraphics(this.pTPad);
			// Every triangle fits the button box inset by a quarter; a 32x32 button at (0, 0) uses
			// 8 to 24 on both axes.
			int dx = width >> 2;
			int dy = height >> 2;
			int x1, y1, x2, y2, x3, y3, x4, y4;
			x1 = x + dx;
			x2 = x + width - dx;
			y1 = y + dy;
			y2 = y + height - dy;
			// Each case reorders the corners so that point 4 equals point 1. The first three lines
			// close the triangle and the last has zero length. An unknown direction collapses
			// every point to the origin.
			switch (direction) {
			case TRIANGLE_LEFT:
				x3 = x1;
				y3 = (y1 + y2) >> 1;// vertex
				x4 = x2;
				y4 = y1;// right top
				x1 = x2;
				break;
			case TRIANGLE_RIGHT:
				x3 = x2;
				y3 = (y1 + y2) >> 1;// vertex
				x4 = x1;
				y4 = y2;// left bottom
				x2 = x1;
				y2 = y1;// left top
				y1 = y4;
				break;
			case TRIANGLE_UP:
				x3 = x2;
				y3 = y2;// right bottom
				x4 = x1;
				y4 = y2;// left bottom
				x2 = (x1 + x2) >> 1;
				y2 = y1;// vertex
				y1 = y4;
				break;
			case TRIANGLE_DOWN:
				x3 = (x1 + x2) >> 1;
				y3 = y2; // vertex
				x4 = x1; // left top
				y4 = y1;
				y2 = y1; // right top
				break;
			default:
				x1 = y1 = x2 = y2 = x3 = y3 = x4 = y4 = 0;
			}
			// draw the triangle
			g.drawLine(x1, y1, x2, y2);
			g.drawLine(x2, y2, x3, y3);
			g.drawLine(x3, y3, x4, y4);
			g.drawLine(x4, y4, x1, y1);
		}
	}

	/**
	 * Each helper below reads or writes one private field of the given pad for the drawing code in
	 * TPadButton; the setters return the value assigned.
	 */
	private static boolean clearHintPending(VirtualTPad tpad) {
		return tpad.hintPending = false;
	}

	private static Graphics getGraphics(VirtualTPad tpad) {
		return tpad.graphics;
	}

	private static boolean isHintEnabled(VirtualTPad tpad) {
		return tpad.showingHintBox;
	}

	private static boolean isHintPending(VirtualTPad tpad) {
		return tpad.hintPending;
	}

	private static boolean disableHintBox(VirtualTPad tpad) {
		return tpad.showingHintBox = false;
	}

	private static long getHintStartTime(VirtualTPad tpad) {
		return tpad.hintStartTime;
	}

	private static int getStateOf(VirtualTPad tpad) {
		return tpad.state;
	}

	private static long setHintStartTime(VirtualTPad tpad, long time) {
		return tpad.hintStartTime = time;
	}

	private static int getNormalColor(VirtualTPad tpad) {
		return tpad.normalColor;
	}

	private static int getPressedColor(VirtualTPad tpad) {
		return tpad.pressedColor;
	}

	private static String getHintText(VirtualTPad tpad) {
		return tpad.hintText;
	}
}
