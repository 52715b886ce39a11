/*
 * Base game screen that connects a loaded template's scenes to sound, an on-screen touch pad, a
 * modal message box, a help overlay and custom focus frames. Mouse releases arrive through
 * handleMouseEvent. If the message box is showing, it closes the box and passes the box's context
 * string to handleMsgBoxMouseEvent; otherwise it passes the click to handleCanvasMouseEvent. Both
 * handlers may pause or resume rendering through stopCanvas and startCanvas, or end the game
 * through exitGame. onCreate must run before printTime, because it creates the shared static text
 * buffer. sceneGame, sceneMsgBox and sceneHelp must be assigned before the message box, help or
 * focus methods are used.
 */
package com.dorrenix.smartbunny._gamebase;

import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.gui.GameCanvas;
import com.dorrenix.minifc.gameengine.sprite.SceneSprite;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.VirtualDevice;
import com.dorrenix.minifc.miniawt.VirtualTPad;
import com.dorrenix.minifc.miniawt.Window;
import com.dorrenix.minifc.miniawt.gdi.NativeGraphics;
import com.dorrenix.minifc.miniawt.sound.Sound;
import com.dorrenix.minifc.ministl.StrBuf;

import javax.microedition.lcdui.Graphics;

/**
 * Acts as its own mouse, focus-change and focus-painting listener; onCreate registers it for mouse
 * events and useCustomFocusBox registers it for focus painting.
 */
public class GenericCanvas extends GameCanvas implements SceneSprite.FocusBoxPaintListener,
		SceneSprite.FocusItemActiveListener, Window.MouseListener
{
	/**
	 * Frame kinds passed to drawFocusFrame; each one decides how the focus texture is sized and
	 * placed around the selected item.
	 */
	public static final int FOCUSBOX_UNDERLINE = 0;
	public static final int FOCUSBOX_OUTLINE = 1;
	public static final int FOCUSBOX_MENU = 2;
		
	/**
	 * Button layouts for showMessageBox: MSG_OK shows only btnOk, MSG_YES_NO shows btnYes and
	 * btnNo, and MSG_NONE matches no case, so all three stay hidden.
	 */
	public static final int MSG_OK = 0;
	public static final int MSG_YES_NO = 1;
	public static final int MSG_NONE = 2;
	
	/**
	 * Context string stored by showTrialOverMsgBox and matched in handleMsgBoxMouseEvent to end
	 * the game.
	 */
	public static final String MSG_TRIAL_OVER = "TRIAL_OVER";
	
	/**
	 * Optional text sprites; printTime writes only when sptTime is set, and onCreate clears all
	 * three.
	 */
	public Sprite sptScore;
	public Sprite sptTime;
	public Sprite sptLevel;
	
	public GenericApp pApp;
	
	public boolean showFPS;
	public Graphics graphics;
	public boolean isGameInitialized;
	/**
	 * Decides in startCanvas between startRender and a single update.
	 */
	public boolean isAnimated;
	
	public SceneSprite sceneGame;
	public SceneSprite sceneMsgBox;
	public SceneSprite sceneHelp;
	
	public Texture txtFocus_underline;
	public Texture txtFocus_outline;
	public Texture txtFocus_menu;
	
	/**
	 * Static, so it is shared by every instance; each onCreate replaces it, onDestroy destructs
	 * it, and printTime relies on it existing.
	 */
	private static StrBuf textBuffer;

	public GenericCanvas(GenericApp app)
	{
		pApp = app;
		autoNormalizeTexture = true;
	}
	
	/**
	 * Reads the sound checkbox, where checked means muted. A checked btnSound stops whatever is
	 * playing and then turns the speaker switch off; an unchecked one turns the switch on. Runs on
	 * template load and whenever btnSound is clicked.
	 */
	private void updateSceneBuffers()
	{
		boolean soundOn;
		
		soundOn = !getCheckboxStatus("btnSound", false);
		
		if (!soundOn)
		{
			Application.speaker.stopAllSounds();
		}
			
		Application.speaker.setSwitch(soundOn);
	}
	
	/**
	 * Paints pFocus into the scene's bitmap around pSelectedItem. For a buffered scene the
	 * coordinates stay scene-local; otherwise the scene's x and y are added. Menu and outline
	 * frames use the texture size converted to desktop units and are centred on the item, e.g. a
	 * 40-wide frame over a 30-wide item starts 5 to its left.
	 */
	private static void drawFocusFrame(SceneSprite scene, Sprite pSelectedItem, Texture pFocus, int frame_type)
	{
		int tx = 0;
        int ty = 0;
        int tw = 0;
        int th = 0;
		int scene_ox = scene.buffered? 0:scene.x;
		int scene_oy = scene.buffered? 0:scene.y;

		if (frame_type == FOCUSBOX_MENU)
		{
			tw = Desktop.virtualToDesktop(pFocus.width);
			th = Desktop.virtualToDesktop(pFocus.height);
			tx = scene_ox + pSelectedItem.x
						  - ( (tw - pSelectedItem.width) >> 1 );;

			ty = scene_oy + pSelectedItem.y
						  - ( (th - pSelectedItem.height) >> 1 );
		}
		else if (frame_type == FOCUSBOX_OUTLINE)
		{
			tw = Desktop.virtualToDesktop(pFocus.width);
			th = Desktop.virtualToDesktop(pFocus.height);
			tx = scene_ox + pSelectedItem.x
						  - ( (tw - pSelectedItem.width) >> 1 );
	
			ty = scene_oy + pSelectedItem.y
						  - ( (th - pSelectedItem.height) >> 1 );
		}
		else if (frame_type == FOCUSBOX_UNDERLINE)
		{
			// The underline is at least 32 virtual units wide, is centred on the item, and starts
			// 3 virtual units above the item's bottom edge.
			tw = Math.max(pSelectedItem.width, Desktop.virtualToDesktop(32));
			th = Desktop.virtualToDesktop(pFocus.height);
			tx = scene_ox + pSelectedItem.x
						  - ( (tw - pSelectedItem.width) >> 1 );
			
			ty = scene_oy + pSelectedItem.y
						  + pSelectedItem.height
						  - Desktop.virtualToDesktop(3);
		}
		
		// Copies unscaled when the computed size equals the texture's own width and height;
		// otherwise scales to tw by th.
		if (tw == pFocus.width && th == pFocus.height)
		{
	        pFocus.bitmap.copyToBitmap(scene.getBitmap(), tx, ty);
		}
		else
		{
	        pFocus.bitmap.scaleToBitmap(scene.getBitmap(), tx, ty, tw, th);
		}
	}
	
	/**
	 * Sets up the virtual touch pad as one row (portrait) or one column (any other orientation) of
	 * five digit buttons followed by the big button. Sizes and offsets are given in virtual units
	 * and converted to desktop units. A negative buttonWidth or buttonHeight keeps the pad's
	 * default for that dimension.
	 */
	public static void initSingleLineTPad(int fgColor, boolean renderButton, int startX, int startY, int canvasMarginX, int canvasMarginY, int spaceX, int spaceY, int buttonWidth, int buttonHeight)
	{
		Application.desktop.initVirtualTPad(0x808080, 0x404040, 0, 0, VirtualTPad.BUTTON_ALL);
		
		VirtualTPad vTpad =  Application.desktop.getVirtualTPad();
		
		// Button 1 is the big button; the digits are buttons 2, 4, 8, 16 and 32, taken by the 2 <<
		// i lookup.
		VirtualTPad.TPadButton big = vTpad.getButton(1);
		VirtualTPad.TPadButton digits[];
		
		digits = new VirtualTPad.TPadButton[5];
		
		for (int i = 0; i < 5; i++)
			digits[i] = vTpad.getButton(2 << i);
		
		vTpad.setState(fgColor);
		vTpad.x = Desktop.virtualToDesktop(startX);
		vTpad.y = Desktop.virtualToDesktop(startY);
		
		
		big.visible = renderButton;
		
		if (buttonWidth >= 0)
		{
			int btnWidth = Desktop.virtualToDesktop(buttonWidth);
			// Scales the big button by the same ratio as the digits, e.g. big width 60, digit
			// width 30 and a new width of 40 give 80. digits[0] is read here, before the loop
			// resizes it.
			int bigbtnWidth =  (int)(1.0f * big.width * btnWidth / digits[0].width);
			
			big.width = bigbtnWidth;
			
			for (int i = 4; i >= 0; i--)
				digits[i].width = btnWidth;
				
		}
		
		if (buttonHeight >= 0)
		{
			int btnHeight = Desktop.virtualToDesktop(buttonHeight);
			int bigbtnHeight =  (int)(1.0f * big.height * btnHeight / digits[0].height);
			
			big.height = bigbtnHeight;
			
			for (int i = 4; i >= 0; i--)
				digits[i].height = btnHeight;
				
		}
		
		boolean isPortrait = VirtualDevice.screenOrientation == VirtualDevice.SCREEN_ORIENTATION_PORTRAIT;
		
		if (isPortrait)
		{	
			int tox,toy;
			
			int ox = Desktop.virtualToDesktop(canvasMarginX);
			// Step between buttons: 40-wide digits with a 10-unit desktop gap give x offsets 0,
			// 50, 100, 150, 200 and 250 (the last for the big button), each plus ox.
			tox = digits[0].width + Desktop.virtualToDesktop(spaceX);
			
			// the buttons are not laid out in index order
			digits[0].x = 0 + ox;
			digits[1].x = tox + ox;
			digits[4].x = (tox << 1) + ox;
			digits[2].x = tox * 3 + ox;
			digits[3].x = (tox << 2) + ox;
			big.x = tox * 5 + ox;
	
			toy = Desktop.virtualToDesktop(canvasMarginY);
			// Centres the big button vertically on the row, using the digit height set above.
			big.y = toy + ((digits[0].height - big.height) >> 1);
			digits[4].y = toy;
			digits[3].y = toy;
			digits[2].y = toy;
			digits[1].y = toy;
			digits[0].y = toy;
		}
		else
		{
			int tox,toy;
			
			int oy = Desktop.virtualToDesktop(canvasMarginY);
			// In a column the step uses the digit height and spaceY as the gap.
			tox = digits[0].height + Desktop.virtualToDesktop(spaceY);
			
			// the buttons are not laid out in index order
			digits[0].y = 0 + oy;
			digits[1].y = tox + oy;
			digits[4].y = (tox << 1) + oy;
			digits[2].y = tox * 3 + oy;
			digits[3].y = (tox << 2) + oy;
			big.y = tox * 5 + oy;
	
			// In the column, toy is the x offset, taken from canvasMarginX, and the big button is
			// centred horizontally on it.
			toy = Desktop.virtualToDesktop(canvasMarginX);
			big.x = toy + ((digits[0].width - big.width) >> 1);
			digits[4].x = toy;
			digits[3].x = toy;
			digits[2].x = toy;
			digits[1].x = toy;
			digits[0].x = toy;
		}
	}
	
	/**
	 * Polls the held keys and the last clicked key, then sends them in that order to the two
	 * overridable handlers.
	 */
	public void _handleKeyboard(float eclipsedTime) 
	{
		int keys, selection;
		
        keys = getCurrentPressedKeys();
        selection = getCurrentClickedKey();
        
        handlePressedKeys(keys, eclipsedTime);
        handleClickedKey(selection, eclipsedTime);
	}
	
	/**
	 * Stops rendering and all sounds and removes the touch pad before clearing the flags and
	 * passing exit_status to the app.
	 */
	public void exitGame(int exit_status)
	{
		stopCanvas();
        Application.desktop.uninitVirtualTPad();
		showFPS = false;
		isGameInitialized = false;
		pApp.exitGame(exit_status);
	}
	
	public void handleClickedKey(int skey, float eclipsedTime)
	{
		switch (skey)
		{
			// toggles the FPS display
			case 70:
				showFPS = !showFPS;
				
				break;
			default:
				break;
		}
	}
		
	/**
	 * Empty hook for subclasses, called on every keyboard poll before handleClickedKey.
	 */
	public void handlePressedKeys(int skeys, float eclipsedTime)
	{
	}
	
	public void playSound(Sound pSound)
	{
		playSound(pSound, true);
	}
	
	/**
	 * By default a new sound first silences everything else; pass false to leave other sounds
	 * playing.
	 */
	public void playSound(Sound pSound, boolean playExclusively)
	{
		if (playExclusively)
			Application.speaker.stopAllSounds();
		Application.speaker.playSound(pSound);
	}
	
	public void playSound(String name)
	{
		playSound(name, true);
	}
	
	/**
	 * Does nothing when getSound returns null.
	 */
	public void playSound(String name, boolean playExclusively)
	{
		Sound sound = getSound(name);
		if(sound != null)
		{
			playSound(sound, playExclusively);
		}
	}
	
	public void printFPS()
	{
		if (showFPS)
		{
			// Draws at the fixed position 8, 4 through the graphics captured in onCreate.
			NativeGraphics.drawText(graphics, 8, 4, "FPS:"
					+ getTicker().getFpsInt());
		}
	}
	
	public void printTime(float eclipsedTime)
	{
		if (sptTime != null)
		{
			// Splits seconds into whole minutes and seconds, each padded to two digits: 125.7
			// gives 2 and 5, written as 02:05. Values of 100 minutes or more print all their
			// digits.
			int timeMin = (int)(eclipsedTime / 60.0f);
			int timeSec = (int)(eclipsedTime - 60.0f * timeMin);
			
			textBuffer.clear();
			if (timeMin < 10)
				textBuffer.append("0");
	        
			textBuffer.append(timeMin);
			textBuffer.append(":");
	        
			if (timeSec < 10)
				textBuffer.append("0");
	        
			textBuffer.append(timeSec);
			sptTime.setText(textBuffer);
		}
	}
	
	@Override
	public void onCreate()
	{
		textBuffer = StrBuf.newInstance(64);
		
		// Registers this canvas for the events handled by handleMouseEvent.
		pMouseListener = this;
		graphics = getGraphics();
		continousDvdAction = false;
		isAnimated = false;
		showFPS = false;
		isGameInitialized = false;
		
		sptScore = null;
		sptTime = null;
		sptLevel = null;
	}
	
	@Override
	public void onDestroy()
	{
		textBuffer.destruct();
	}
	
	@Override
	public void handleMouseEvent(Window w, 
			int type, int selection, int x, int y)
	{
		// Only releases are handled.
		if (type == MOUSE_STATUS_UP)
		{
			// Releases where no sprite is picked are ignored.
			Sprite pPickedSprite = getCurrentPickedSprite();
			if (pPickedSprite != null)
			{
				String name = pPickedSprite.name.toString();
				
				// While the box is shown, any picked sprite closes it, even one outside the box,
				// and the box's stored context decides what the click means. The box is hidden
				// before the handler runs, so a resumed canvas updates without it.
				if (isMessageBoxVisible())
				{
					hideMessageBox();
					handleMsgBoxMouseEvent(getMessageBoxContext(), name);
				}
				else
					handleCanvasMouseEvent(w, type, x, y);
			}
		}
	}
	
	/**
	 * Assumes a picked sprite exists, which handleMouseEvent checks before calling. Exit and help
	 * both pause rendering and sound while their overlay is shown; btnHelpClose hides the help
	 * scene and resumes.
	 */
	public void handleCanvasMouseEvent(Window w, 
			int type, int x, int y)
	{
		
		String name = getCurrentPickedSprite().name.toString();
		
		if (name.compareTo("btnExit")==0)
		{
			stopCanvas();
			showMessageBox(Application.LT_TEXT("QUIT_GAME", "Quit Game Now?"), "MSG_QUIT_GAME", MSG_YES_NO);
		}
		else if (name.compareTo("btnHelp")==0)
		{
			stopCanvas();
			sceneHelp.visible = true;
		}
		else if (name.compareTo("btnSound")==0)
		{
			// Re-reads the sound checkbox so the speaker follows its new state.
			updateSceneBuffers();
		}
		else if (name.compareTo("btnHelpClose")==0)
		{
			sceneHelp.visible = false;
			
			startCanvas();			
		}
	}
	
	/**
	 * The context is kept as the text of a sprite in the message box scene, written by
	 * showMessageBox.
	 */
	public String getMessageBoxContext()
	{
		return sceneMsgBox.getSprite("sptMessageContext").getText().toString();
	}
	
	/**
	 * Only btnYes confirms a quit; any other name resumes the canvas. GAME_OVER_ contexts check
	 * WON before LOST, so a context containing both counts as won and one with neither ends as a
	 * tie; e.g. GAME_OVER_LOST exits with QUIT_LOST.
	 */
	public void handleMsgBoxMouseEvent(String msgbox_type, String name)
	{
		if (msgbox_type.compareTo("MSG_QUIT_GAME")==0)
		{
			if (name.compareTo("btnYes")==0)
					exitGame(GenericApp.QUIT_BYPLAYER);
			else
				startCanvas();
		}
		else if (msgbox_type.indexOf("GAME_OVER_") != -1)
		{
			int status = GenericApp.QUIT_TIE;
			
			if (msgbox_type.indexOf("WON") != -1)
				status = GenericApp.QUIT_WON;
			else if (msgbox_type.indexOf("LOST") != -1)
				status = GenericApp.QUIT_LOST;
			
			exitGame(status);
		}
		else if (msgbox_type.compareTo(MSG_TRIAL_OVER)==0)
			exitGame(4);
	}
	
	public void hideMessageBox()
	{
		sceneMsgBox.visible = false;
		update();
	}
	
	public boolean isMessageBoxVisible()
	{
		return sceneMsgBox.visible;
	}
	
	public void showMessageBox(String sMsg, String msgbox_type, int type)
	{
		Sprite btnOk, btnYes, btnNo;
		
		sceneMsgBox.getSprite("sptMessageContext").setText(msgbox_type);
		sceneMsgBox.getSprite("sptMessage").setText(sMsg);
		
		btnOk = sceneMsgBox.getSprite("btnOk");
		btnYes = sceneMsgBox.getSprite("btnYes");
		btnNo = sceneMsgBox.getSprite("btnNo");
		
		// All three buttons are reset first so nothing from an earlier box stays visible or
		// bright.
		btnOk.visible = false;
		btnYes.visible = false;
		btnNo.visible = false;
		
		btnOk.status = Sprite.STATUS_NORMAL;
		btnYes.status = Sprite.STATUS_NORMAL;
		btnNo.status = Sprite.STATUS_NORMAL;
		
		switch (type)
		{
		case MSG_OK:
			btnOk.visible = true;
			btnOk.status = Sprite.STATUS_BRIGHT;
			// The shown button is also brightened and made the focused item, so focus starts on OK
			// or Yes.
			sceneMsgBox.focusedItem = btnOk;
			break;
		case MSG_YES_NO:
			btnYes.visible = true;
			btnNo.visible = true;
			btnYes.status = Sprite.STATUS_BRIGHT;
			sceneMsgBox.focusedItem = btnYes;
			break;
		}

		sceneMsgBox.visible = true;
		update();
	}
	
	public void showTrialOverMsgBox()
	{
		showMessageBox(Application.LT_TEXT("TRIAL_OVER", "Trial Expired. Thank You."), MSG_TRIAL_OVER, MSG_OK);
	}

	public void startCanvas()
	{
		startCanvas(false);
	}

	/**
	 * Calls startRender only when isAnimated or force_fps is set; otherwise it calls update once.
	 */
	public void startCanvas(boolean force_fps)
	{
		if (isAnimated || force_fps)
			startRender();
		else
			update();
	}
	
	public void stopCanvas()
	{
		stopCanvas(true);
	}

	/**
	 * Sounds are stopped before rendering halts, and then a single update follows.
	 */
	public void stopCanvas(boolean stopSound)
	{
		if (stopSound)
			Application.speaker.stopAllSounds();
		stopRender();
		update();
	}
	
	/**
	 * Needs all three scenes assigned. A texture file missing from guiBase leaves its field null,
	 * and drawCustomFocusBox then returns false for the frames that use it.
	 */
	public void useCustomFocusBox()
	{
		sceneGame.pFocusBoxPaintListener = this;
		sceneMsgBox.pFocusBoxPaintListener = this;
		sceneHelp.pFocusBoxPaintListener = this;
		
		txtFocus_underline = Application.checkResourceExistence(pApp.guiBase, "focus_line.png") ? imageWarehouse.getTexture(pApp.guiBase, "focus_line.png", false) : null;
		txtFocus_outline = Application.checkResourceExistence(pApp.guiBase, "focus_outline.png") ? imageWarehouse.getTexture(pApp.guiBase, "focus_outline.png", false) : null;
		txtFocus_menu = Application.checkResourceExistence(pApp.guiBase, "focus_menu.png") ? imageWarehouse.getTexture(pApp.guiBase, "focus_menu.png", false) : null;
	}
	
	@Override
	public void templateOnLoad()
	{
		updateSceneBuffers();
	}
	
	@Override
	public void onItemGetFocus(Sprite pOldItem, Sprite pNewItem)
	{
		// Acts only on templates whose name contains GameCanvas.txt. Items at z 1000 or above keep
		// their status, matching the threshold drawCustomFocusBox uses for the menu frame.
		if (getTemplateName().indexOf("GameCanvas.txt") != -1)
		{
			if (pOldItem != null && pOldItem.z < 1000)
				pOldItem.status = Sprite.STATUS_NORMAL;
			
			if (pNewItem != null && pNewItem.z < 1000)
				pNewItem.status = Sprite.STATUS_BRIGHT;
		}
	}
	
	/**
	 * Returns whether a frame counts as drawn: true for the message box without painting anything,
	 * and false when the needed texture is absent or the scene is none of the three.
	 */
	@Override
	public boolean drawCustomFocusBox(SceneSprite scene, Sprite pSelectedItem, float eclipsedTime)
	{
		boolean drawn = false;
		
		if (scene == sceneGame)
		{
			if (pSelectedItem.z >= 1000)
			{
				if (txtFocus_menu != null)
				{
					drawFocusFrame(scene, pSelectedItem, txtFocus_menu, FOCUSBOX_MENU);
					drawn = true;
				}
			}
			else
			{
				if (txtFocus_outline != null)
				{
					drawFocusFrame(scene, pSelectedItem, txtFocus_outline, FOCUSBOX_OUTLINE);
					drawn = true;
				}
			}
		}
		else if (scene == sceneHelp)
		{
			if (txtFocus_underline != null)
			{
				drawFocusFrame(scene, pSelectedItem, txtFocus_underline, FOCUSBOX_UNDERLINE);
				drawn = true;
			}
		}
		else if (scene == sceneMsgBox)
		{
			drawn = true;
		}
		
		return drawn;
	}
	
}
