/*
 * Part of the J2ME-on-Android layer (stubs/): outside code that the repository does not hold,
 * written here from its callers. The display of a MIDlet is its Activity's content view.
 */
package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

public class Display {

	private final MIDlet midlet;

	private Display(MIDlet midlet) {
		this.midlet = midlet;
	}

	public static Display getDisplay(MIDlet midlet) {
		// A new Display is made on each call, whereas MIDP keeps one per MIDlet.
		return new Display(midlet);
	}

	public void setCurrent(Canvas canvas) {
		midlet.setContentView(canvas.createView(midlet));
	}
}
