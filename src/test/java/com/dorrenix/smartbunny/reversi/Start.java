package com.dorrenix.smartbunny.reversi;

import static org.robolectric.Shadows.shadowOf;

import com.dorrenix.minifc.gameengine.gui.GameCanvas;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.Desktop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches App in Robolectric, its host here, and runs the steps given in the property
 * "steps", separated by ';': tap X Y, key NAME (an Android KEYCODE_ name), menu ID, wait MS,
 * shot NAME (writes target/screens/NAME.png). The property "argument" becomes the launch
 * intent's ACTIVITY_ARGUMENT. Not part of the test suite; see the README for its command.
 */
@RunWith(MidletTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * Set by the uncaught-exception handler on whatever thread fails, and read by waitFor on the
	 * test thread.
	 */
	private static volatile Throwable uncaught;
	private static ActivityController<App> current;

	/** Launches App as Android does, with the launch argument when there is one. */
	public static App launch(String argument) {
		return start(argument).get();
	}

	public static ActivityController<App> start(String argument) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), App.class);
		if (argument != null && !argument.isEmpty()) {
			intent.putExtra("ACTIVITY_ARGUMENT", argument);
		}
		return startIntent(intent);
	}

	public static ActivityController<App> startIntent(Intent intent) {
		// As on Android, the app that was on screen is paused before another one starts: the
		// engine's event loop is shared by all of them.
		if (current != null) {
			current.pause();
		}
		// Cleared on each launch, so an error left by an earlier app does not fail this one.
		uncaught = null;
		ShadowLog.stream = System.out;
		// A thread that dies is reported here, and the next waitFor turns its error into a test
		// failure.
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
			uncaught = error;
			error.printStackTrace();
		});
		current = Robolectric.buildActivity(App.class, intent).setup();
		return current;
	}

	/** The view that the game draws on. */
	public static View screen(App app) {
		// The first child of the content view is the view that the app set with setContentView.
		return ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Waits in real time while Android's main looper keeps running. */
	public static void waitFor(long milliseconds) throws InterruptedException {
		long end = System.currentTimeMillis() + milliseconds;
		// Runs at least once, so waitFor(0) still idles the looper and checks for errors. Each
		// round moves the looper clock 10 ms and sleeps 10 ms, so wait 2000 is about 200 rounds.
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		if (uncaught != null) {
			throw new AssertionError("Uncaught error", uncaught);
		}
	}

	/** Waits as waitFor does until the condition holds, for 15 seconds at most. */
	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); ) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			waitFor(20);
		}
	}

	/** A tap at the centre of a sprite of the given window. */
	public static void tap(App app, GameCanvas window, Sprite sprite) {
		// Screen pixels are the sum of the nested offsets. A sprite at x 40 with width 31 is
		// tapped at 55, plus the x of its container, its window and the Desktop.
		tap(app, Desktop.x + window.x + sprite.container.x + sprite.x + sprite.width / 2,
				Desktop.y + window.y + sprite.container.y + sprite.y + sprite.height / 2);
	}

	/** A touch down and up at screen pixels (x, y). */
	public static void tap(App app, int x, int y) {
		View view = screen(app);
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// Made relative to the view, which takes its events in view coordinates.
			MotionEvent event = MotionEvent.obtain(now, now, action, x - location[0], y - location[1], 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	public static void key(App app, String name) {
		int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	public static Bitmap shot(App app) {
		View view = screen(app);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void run() throws Exception {
		App app = launch(System.getProperty("argument"));
		String steps = System.getProperty("steps", "wait 2000; shot start");
		for (String step : steps.split(";")) {
			// A blank step, as between ";;", gives "" and fails as unknown. A step without its
			// argument throws ArrayIndexOutOfBoundsException.
			String[] words = step.trim().split("\\s+");
			System.out.println("step: " + step.trim());
			switch (words[0]) {
			case "tap":
				tap(app, Integer.parseInt(words[1]), Integer.parseInt(words[2]));
				break;
			case "key":
				key(app, words[1]);
				break;
			case "menu":
				shadowOf(app).clickMenuItem(Integer.parseInt(words[1]));
				break;
			case "wait":
				waitFor(Long.parseLong(words[1]));
				break;
			case "shot":
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				shot(app).compress(Bitmap.CompressFormat.PNG, 100, png);
				Path file = Paths.get("target", "screens", words[1] + ".png").toAbsolutePath();
				Files.createDirectories(file.getParent());
				Files.write(file, png.toByteArray());
				System.out.println("screenshot: " + file);
				break;
			default:
				throw new IllegalArgumentException("Unknown step: " + step);
			}
		}
		// Reports any uncaught error left by the last step.
		waitFor(0);
	}
}
