/*
 * Walks the menu's linked pages and the app's life cycle. It covers the settings page and its
 * saved difficulty, the manual and farewell pages, the options menu, launch arguments, key
 * navigation, pausing with a sound playing, and restarts. Taps go through Start to whichever
 * window is visible, and page changes are awaited by template name. Several tests finish the app
 * and launch or restart it to check what carries over and which activity becomes current.
 */
package com.dorrenix.smartbunny.reversi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.dorrenix.minifc.gameengine.gui.GameCanvas;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.sound.Sound;
import com.dorrenix.minifc.ministl.Properties;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidletTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagesTest {

	private App app;


	private void tap(String name) {
		// The menu page takes the tap while it is visible; otherwise the game canvas does.
		GameCanvas window = app.pPage.visible ? app.pPage : app.pCanvas;
		Start.tap(app, window, window.getSprite(name));
	}

	// The name is set when a template starts loading; taps made before it is done are dropped.
	private void awaitPage(String template) throws Exception {
		Start.await(template, () -> app.pPage.visible && template.equals(app.pPage.getTemplateName()));
		Start.waitFor(300);
	}

	// The difficulty as the game reads it when it starts
	private int storedDifficulty() {
		Properties settings = new Properties();
		settings.load(app.guiBase, "Setting.txt");
		// Falls back to 1 when the attribute is absent.
		return settings.getPropertyAttributeInt("difficultyLevel", "selected", 1);
	}

	private int status(String name) {
		// As these tests read it, status is 1 for a checked or focused item and 0 otherwise.
		return app.pPage.getSprite(name).status;
	}

	@Test
	public void theChosenDifficultyIsSavedAndSetsTheNextGame() throws Exception {
		app = Start.launch(null);
		tap("btnGameSetting");
		awaitPage("Setting.txt");
		assertEquals(1, status("chkNormal"));
		tap("chkHard");
		Start.await("Hard checked", () -> status("chkHard") == 1);
		// Checking Hard unchecks Normal: the boxes hold one choice.
		assertEquals(0, status("chkNormal"));
		tap("lnkBack");
		awaitPage("MainEntry.txt");
		// Leaving the page has stored Hard as 2.
		assertEquals(2, storedDifficulty());

		// Closed and started again, the app shows and uses the choice.
		app.finish();
		app = Start.launch(null);
		tap("btnGameSetting");
		awaitPage("Setting.txt");
		assertEquals(1, status("chkHard"));
		// A sum of 0 means neither Easy nor Normal is checked.
		assertEquals(0, status("chkEasy") + status("chkNormal"));
		tap("lnkBack");
		awaitPage("MainEntry.txt");
		tap("btnStartGame");
		Start.await("the game", () -> app.pCanvas.isGameInitialized);
		Field difficulty = Canvas.class.getDeclaredField("difficulty");
		difficulty.setAccessible(true);
		assertEquals(2, difficulty.getInt(app.pCanvas));
	}

	@Test
	public void theUserManualIsALinkedPage() throws Exception {
		app = Start.launch(null);
		tap("btnUserManual");
		awaitPage("Manual.txt");
		assertTrue(app.pPage.getSprite("sptRules").getText().toString().contains("straight lines of white discs"));
		tap("lnkBack");
		awaitPage("MainEntry.txt");
	}

	@Test
	public void exitLeadsToTheFarewellPage() throws Exception {
		app = Start.launch(null);
		tap("btnExit");
		awaitPage("Bye.txt");
		tap("lnkBack");
		awaitPage("MainEntry.txt");
		tap("btnExit");
		awaitPage("Bye.txt");
		tap("btnQuitToOS");
		Start.await("the app to finish", () -> app.isFinishing());
	}

	@Test
	public void theOptionsMenuClearsDataAndExits() throws Exception {
		app = Start.launch(null);
		Properties settings = new Properties();
		settings.load(app.guiBase, "Setting.txt");
		// 0 is stored so that the reset back to the default 1 shows.
		settings.setPropertyAttribute("difficultyLevel", "selected", "0");
		settings.save();
		assertEquals(0, storedDifficulty());
		// Menu item 1002 resets the stored difficulty and leaves the app running. Item 1001
		// finishes it.
		assertTrue(shadowOf(app).clickMenuItem(1002));
		assertEquals(1, storedDifficulty());
		assertFalse(app.isFinishing());
		assertTrue(shadowOf(app).clickMenuItem(1001));
		assertTrue(app.isFinishing());
	}

	@Test
	public void theLaunchArgumentOpensAGameOrAPage() throws Exception {
		// A launch argument can go straight to the game, skipping the menu page, which stays
		// hidden.
		app = Start.launch("Action:startGame");
		Start.await("the game", () -> app.pCanvas.isGameInitialized);
		assertEquals("GameCanvas.txt", app.pCanvas.getTemplateName());
		assertFalse(app.pPage.visible);
		app.finish();

		// gotoPage opens the named template.
		app = Start.launch("Action:gotoPage(Setting.txt)");
		awaitPage("Setting.txt");
	}

	@Test
	public void keysMoveTheFocusAndFireClicks() throws Exception {
		app = Start.launch(null);
		Start.key(app, "DPAD_DOWN");
		Start.await("focus on Settings", () -> status("btnGameSetting") == 1);
		assertEquals(0, status("btnStartGame"));
		Start.key(app, "DPAD_UP");
		Start.await("focus on Start Game", () -> status("btnStartGame") == 1);
		Start.key(app, "ENTER");
		Start.await("the game", () -> app.pCanvas.isGameInitialized);

		// On the board: down twice and right three times from the top-left reach (2,3).
		for (String key : new String[] { "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT" }) {
			Start.key(app, key);
			// The pause after each key spaces the presses out.
			Start.waitFor(100);
		}
		// 2 * 8 + 3 = 19.
		Sprite focused = app.pCanvas.getSprite("sptCell19");
		Start.await("focus on (2,3)", () -> app.pCanvas.sceneGame.focusedItem == focused);
		Start.key(app, "DPAD_CENTER");
		// A played cell stops taking input. The status returns to "Your turn." once the CPU has
		// answered.
		Start.await("the move at (2,3)", () -> focused.guiType == 0 && "Your turn.".equals(app.pCanvas.getSprite("sptStatusBar").getText().toString()));
	}

	@Test
	public void pauseStopsTheLoopAndSoundsUntilResume() throws Exception {
		ActivityController<App> controller = Start.start(null);
		app = controller.get();
		Sound sound = Sound.loadSound("GUI/sound.wav", false);
		Application.speaker.playSound(sound);
		assertTrue(sound.isPlaying());
		// Played again while it plays, the sound keeps its player and its one place in the list.
		Player player = sound.player;
		Application.speaker.playSound(sound);
		assertSame(player, sound.player);
		assertEquals(1, Application.speaker.channels.size);

		// Pausing pauses the sound. A tap made while paused is not acted on yet, so after 500 ms
		// the menu is still showing.
		controller.pause();
		assertEquals(Sound.SOUND_PAUSED, sound.status);
		Start.waitFor(300);
		tap("btnStartGame");
		Start.waitFor(500);
		assertEquals("MainEntry.txt", app.pPage.getTemplateName());

		// Resuming restarts the sound, and the held tap then goes through and opens the game.
		controller.resume();
		assertTrue(sound.isPlaying());
		Start.await("the tap made while paused", () -> app.pCanvas.isGameInitialized);
	}

	@Test
	public void aRestartAskedWhilePausedEndsTheOldApp() throws Exception {
		ActivityController<App> controller = Start.start(null);
		app = controller.get();
		controller.pause();
		Start.waitFor(300);
		// A restart asked for while paused must still finish the old app.
		Application.restart(null);
		Start.await("the old app to finish", () -> app.isFinishing());
	}

	@Test
	public void restartStartsTheAppAgainWithItsArgument() throws Exception {
		app = Start.launch(null);
		Application.restart("Action:gotoPage(Setting.txt)");
		Start.await("the old app to finish", () -> app.isFinishing());
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The restart schedules an alarm, and the test fires its PendingIntent by hand.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		Start.waitFor(100);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(App.class.getName(), started.getComponent().getClassName());
		// The new activity is App, with the restart argument passed as the ACTIVITY_ARGUMENT
		// extra.
		assertEquals("Action:gotoPage(Setting.txt)", started.getStringExtra("ACTIVITY_ARGUMENT"));

		app = Start.startIntent(started).get();
		awaitPage("Setting.txt");
		// The restarted activity becomes Application.instance and opens the page named in its
		// argument.
		assertSame(app, Application.instance);
		tap("lnkBack");
		awaitPage("MainEntry.txt");
	}
}
