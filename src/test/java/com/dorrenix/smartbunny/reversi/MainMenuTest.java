/*
 * Checks the main menu shown at launch, and one sliding animation. The launch test reads the
 * menu's buttons and version text, then reloads the template without its Version property. It also
 * checks that the loading dialog is closed, and samples the focused button's text size over time
 * to see that rendering goes on. The slide test runs Slideable.perform on a background thread and
 * waits for it to end.
 */
package com.dorrenix.smartbunny.reversi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.ministl.StrBuf;
import com.dorrenix.smartbunny._gamebase.GenericPage;
import com.dorrenix.smartbunny._gamebase.Slideable;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(MidletTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuTest {

	@Test
	public void launchShowsTheTrialMainMenu() throws Exception {
		App app = Start.launch(null);
		GenericPage page = app.pPage;
		assertEquals("MainEntry.txt", page.getTemplateName());
		assertNotNull(page.getScene("MainMenu"));
		String[] buttons = { "btnStartGame", "btnGameSetting", "btnUserManual", "btnExit" };
		for (String name : buttons) {
			Sprite button = page.getSprite(name);
			// Each button must be visible, take input (non-zero guiType) and carry a label.
			assertTrue(name, button.visible && button.guiType != 0 && button.getText().length() > 0);
		}
		assertEquals("Version 1.0 (Trial)", page.getSprite("txtVersion").getText().toString().trim());
		// A template without a version shows 1.0.
		page.getTemplate().removeProperty(StrBuf.newInstance("Version"));
		// The version text is cleared first, so the text read after templateOnLoad must come from
		// the reload.
		page.getSprite("txtVersion").setText("");
		page.templateOnLoad();
		assertEquals("Version 1.0 (Trial)", page.getSprite("txtVersion").getText().toString().trim());

		// The waiting box showed the loader's text and is closed.
		ProgressDialog box = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(box).getMessage().toString().startsWith("Loading"));
		assertFalse(box.isShowing());

		// The menu keeps rendering: the focused item's text size pulses.
		Sprite focused = page.getSprite("btnStartGame");
		Set<Integer> sizes = new HashSet<Integer>();
		// There are 20 samples taken 40 ms apart, about 0.8 s in all. Seeing more than one size
		// shows the pulse is running.
		for (int i = 0; i < 20; i++) {
			sizes.add(focused.textSize);
			Start.waitFor(40);
		}
		assertTrue(sizes.toString(), sizes.size() > 1);
	}

	@Test
	public void aSlideAtFixedSpeedEndsAndGivesTheInputBack() throws Exception {
		App app = Start.launch(null);
		Sprite button = app.pPage.getSprite("btnExit");
		Slideable slide = new Slideable(app.pPage);
		// The button slides 40 pixels to the right.
		slide.addSlidingObject(button, button.x + 40, button.y);
		Thread sliding = new Thread(() -> slide.perform(Slideable.FIXED_SPEED, true));
		// A daemon thread cannot keep the test JVM alive if the slide never ends. join waits at
		// most 5 s, and then the thread must be gone.
		sliding.setDaemon(true);
		sliding.start();
		sliding.join(5000);
		assertFalse(sliding.isAlive());
		assertTrue(app.pPage.userInputEnabled);
	}
}
