/*
 * Robolectric tests of the desktop: Application.callSerially running a task queued from inside
 * another task, DesktopTransition keeping its frame rate and calling its filter only while it
 * runs, and window clipping on a buffer whose graphics are translated.
 */
package com.dorrenix.minifc.miniawt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.miniawt.gdi.BitmapFilter;
import com.dorrenix.smartbunny.reversi.App;
import com.dorrenix.smartbunny.reversi.MidletTestRunner;
import com.dorrenix.smartbunny.reversi.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidletTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesktopTest {

	@Test
	public void aOneShotTaskCanScheduleTheNextOne() throws Exception {
		Start.launch(null);
		final boolean[] ran = new boolean[1];
		// The inner call is made while the first task runs; await polls until the flag is set.
		Application.callSerially(() -> Application.callSerially(() -> ran[0] = true, "second"), "first");
		Start.await("the second task", () -> ran[0]);
	}

	/**
	 * Counts the calls to the transition's filter by replacing _bitmapFilter.
	 */
	private static class Transition extends DesktopTransition {
		int frames;

		Transition(float duration, int frameRate) {
			super(duration, frameRate);
			_bitmapFilter = new BitmapFilter() {
				public void filter() {
					frames++;
				}
			};
		}
	}

	@Test
	public void transitionsKeepTheirFrameRateAndLeaveNoFilterBehind() throws Exception {
		ActivityController<App> controller = Start.start(null);
		controller.pause();
		// Six steps at 5 frames a second: seven frames, 200 ms apart.
		Transition transition = new Transition(1.2f, 5);
		long start = System.currentTimeMillis();
		transition.transit(false);
		// The run at 5 frames a second takes at least 1300 ms of wall time.
		assertTrue(System.currentTimeMillis() - start >= 1300);
		int frames = transition.frames;
		assertTrue(frames >= 7);
		// A refresh after the transition must not call its filter again, so the count stays the
		// same.
		Application.desktop.refresh(true);
		assertEquals(frames, transition.frames);

		// Too short for one step, it draws nothing and leaves the desktop as it was.
		Transition none = new Transition(0.1f, 5);
		none.transit(false);
		Application.desktop.refresh(true);
		// The filter was never called.
		assertEquals(0, none.frames);
	}

	@Test
	public void windowClippingFollowsTheDesktopsTranslation() throws Exception {
		ActivityController<App> controller = Start.start(null);
		App app = controller.get();
		controller.pause();
		Bitmap buffer = new Bitmap(Application.width, Application.height, false);
		Bitmap desktopBuffer = Application.desktop.graphicBuffer;
		// The desktop's buffer is swapped for the test buffer and restored once the fill is done.
		Application.desktop.graphicBuffer = buffer;
		// Everything drawn to the buffer is shifted 21 pixels down.
		buffer.graphics.translate(0, 21);
		app.pPage.enableGraphicsClipping();
		buffer.graphics.setColor(0xFF0000);
		buffer.graphics.fillRect(0, 0, Application.width, Application.height);
		Application.desktop.graphicBuffer = desktopBuffer;
		// The window's top row on the buffer is 21 below its top on the desktop.
		assertEquals(0xFFFF0000, buffer.image._androidBitmap.getPixel(app.pPage.x + 1, app.pPage.y + 21));
		// The row just above the window stays untouched, as 0.
		assertEquals(0, buffer.image._androidBitmap.getPixel(app.pPage.x + 1, app.pPage.y + 20));
	}
}
