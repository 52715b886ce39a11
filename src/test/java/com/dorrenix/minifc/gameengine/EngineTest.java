/*
 * Robolectric tests that launch the reversi App through Start and check engine behaviour: a scene
 * rendering into its own bitmap, stepping a texture's surfaces, checkbox defaults, the message and
 * input pads giving the page its mouse listener back, and score lists kept per group. Each test
 * launches the app again and keeps it in app.
 */
package com.dorrenix.minifc.gameengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorrenix.minifc.gameengine.gui.GameCanvas;
import com.dorrenix.minifc.gameengine.gui.InputPad;
import com.dorrenix.minifc.gameengine.gui.MessagePad;
import com.dorrenix.minifc.gameengine.logic.ScoreBoard;
import com.dorrenix.minifc.gameengine.sprite.RenderPipelineSprite;
import com.dorrenix.minifc.gameengine.sprite.SceneSprite;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.Window;
import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.ministl.OsUtil;
import com.dorrenix.smartbunny.reversi.App;
import com.dorrenix.smartbunny.reversi.MidletTestRunner;
import com.dorrenix.smartbunny.reversi.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidletTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineTest {
	private App app;

	/**
	 * Alpha is masked off so pixels compare as 0xRRGGBB.
	 */
	private static int pixel(Bitmap bitmap, int x, int y) {
		return bitmap.image._androidBitmap.getPixel(x, y) & 0xFFFFFF;
	}

	@Test
	public void aSceneRendersIntoABitmapFromItsOwnCorner() throws Exception {
		app = Start.launch(null);
		// The game scenes are used only after the tap has run and isGameInitialized is set.
		Start.tap(app, app.pPage, app.pPage.getSprite("btnStartGame"));
		Start.await("the game page", () -> app.pCanvas.isGameInitialized);
		// The help box sits in the middle of the page, below its top.
		SceneSprite help = (SceneSprite) app.pCanvas.getScene("sceneHelp");
		assertTrue(help.y > 0);
		Bitmap bitmap = help.renderToBitmap();
		// Both corners read the scene colour in bitmap coordinates, although help.y > 0, so
		// rendering starts at the scene's own corner.
		assertEquals(0x1E2850, pixel(bitmap, 1, 1));
		assertEquals(0x1E2850, pixel(bitmap, help.width - 2, help.height - 2));

		// Sorting by z an empty scene has nothing to sort.
		SceneSprite empty = new SceneSprite(0, 0, 4, 4, 0xFF0000, null, 0, 0, 0, 0, 0);
		((RenderPipelineSprite) empty.getRenderPipeline()).sortSpriteByZOrder = true;
		// An empty 4x4 scene still comes out filled with 0xFF0000 when z sorting is turned on.
		assertEquals(0xFF0000, pixel(empty.renderToBitmap(), 2, 2));
	}

	@Test
	public void theNextFrameOfAnAnimatedTextureIsShownOnRequest() {
		app = Start.launch(null);
		Texture texture = new Texture(4, 4, 0xFF0000, false);
		texture.surfaces = new Bitmap[] { new Bitmap(4, 4, true), new Bitmap(4, 4, true) };
		texture.surfaceNum = 2;
		// With two surfaces, switching from the first surface gives surface number 1.
		texture.switchToNextSurface();
		assertEquals(1, texture.getCurrentSurfaceNo());
	}

	@Test
	public void aCheckboxWithoutAStatusReadsAsTheCallersDefault() {
		app = Start.launch(null);
		// btnStartGame has no checkbox status, so the default passed is returned; the one-argument
		// form gives false.
		assertTrue(app.pPage.getCheckboxStatus("btnStartGame", true));
		assertFalse(app.pPage.getCheckboxStatus("btnStartGame"));
	}

	@Test
	public void padsHandTheMouseBackWhenTheyClose() throws Exception {
		app = Start.launch(null);
		GameCanvas page = app.pPage;
		// The page's listener is saved before any pad opens, so it can be compared after the
		// closes.
		Window.MouseListener listener = page.pMouseListener;
		MessagePad.open(page, "message", "title", "context", MessagePad.MSGPAD_OK, null);
		MessagePad.close();
		// A second close finds no pad shown and leaves the page's listener alone.
		MessagePad.close();
		assertSame(listener, page.pMouseListener);

		// Each input takes its own limits; the first one allowed three characters.
		Sprite target = page.getSprite("txtVersion");
		final int[] closed = new int[1];
		// The static listener counts every closing of the pad.
		InputPad.pInputPadListener = (sprite, text, ok, title) -> closed[0]++;
		// A limit of 3 cuts "abcdef" to "abc" in the edit box.
		InputPad.getUserInput(page, "first", target, "abcdef", "message", 3, false);
		// The same pad scene, found by this name, is read again for the second input.
		SceneSprite pad = (SceneSprite) page.getScene("$$$_scene_OG_InputPad_$$$");
		assertEquals("abc", pad.getSprite("btnEditbox_INPUTPAD").getText().toString());
		Start.tap(app, page, pad.getSprite("btnCancel_INPUTPAD"));
		Start.await("the pad to close", () -> closed[0] == 1);

		// For legacy applications the page hears a click on the target when the pad closes.
		final int[] clicks = new int[1];
		// The page's listener is swapped for one that adds up the arg of each click.
		page.pMouseListener = (canvas, status, arg, x, y) -> clicks[0] += arg;
		OsUtil.legacyApplicationSupport = true;
		InputPad.getUserInput(page, "second", target, "abcdef", "message", 6, false);
		assertEquals("abcdef", pad.getSprite("btnEditbox_INPUTPAD").getText().toString());
		Start.tap(app, page, pad.getSprite("btnOk_INPUTPAD"));
		Start.await("the click on the target", () -> clicks[0] == 1);
		assertEquals("abcdef", target.getText().toString());
		// The static flag is set back so later tests do not run in legacy mode.
		OsUtil.legacyApplicationSupport = false;
	}

	@Test
	public void anUngroupedScoreKeepsTheScoresOfGroups() {
		app = Start.launch(null);
		// Lists of one entry each, so one score fills a list.
		ScoreBoard.init(1);
		ScoreBoard.addNewScore("easy player", 50, null, null, "easy");
		// A score with no group leaves the easy list's entry in place.
		ScoreBoard.addNewScore("player", 70, null, null);
		// The easy list is still full, and 40 does not beat its 50.
		assertFalse(ScoreBoard.willBeInHighScoreList(40, "easy"));
		// 60 beats the 50 in the full easy list.
		assertTrue(ScoreBoard.willBeInHighScoreList(60, "easy"));
	}
}
