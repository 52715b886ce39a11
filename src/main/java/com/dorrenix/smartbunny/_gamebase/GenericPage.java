/*
 * Menu-style page that loads templates such as Setting.txt and Bye.txt and reacts to their buttons
 * on mouse release. Loading a template sets the desktop background image. For the main entry page
 * it also hooks the MainMenu scene's focus callbacks and fills in the version label. Unloading
 * clears the background again, and link navigation runs a page transition before the default
 * handling.
 */
package com.dorrenix.smartbunny._gamebase;

import com.dorrenix.minifc.gameengine.gui.GameCanvas;
import com.dorrenix.minifc.gameengine.sprite.SceneSprite;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Window;
import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.ministl.StrBuf;
import com.dorrenix.smartbunny._gamebase.pagetransition.PageTransition;

public class GenericPage extends GameCanvas implements SceneSprite.FocusBoxPaintListener,
		SceneSprite.FocusItemActiveListener, Window.MouseListener
{
	public GenericApp pApp;
	/**
	 * When true, the desktop background is left untouched on load and unload.
	 */
	public boolean renderOwnBackground;

	public GenericPage(GenericApp app)
	{
		pApp = app;
		autoNormalizeTexture = true; 
		renderOwnBackground = false;
	}
	
	/**
	 * Loads dsktopbkg.png from guiBase when on is true and clears it when false, setting fill mode
	 * 1 either way.
	 */
	private void setDesktopBackground(boolean on)
	{
		if (!renderOwnBackground)
		{
			String filename = pApp.guiBase + "dsktopbkg.png";
					
			Application.desktop.bkgBitmap = on ? Bitmap.loadFromFile(filename) : null;
			Application.desktop.bkgBitmapFillMode = 1;
		}
	}

	/**
	 * Reports every focus frame as drawn without painting one.
	 */
	@Override
	public boolean drawCustomFocusBox(SceneSprite scene, Sprite pSelectedItem, float eclipsedTime)
	{
		return true;
	}
	
	@Override
	public void handleHyperLink(StrBuf link)
	{
		// The transition runs before the link is followed.
		PageTransition.performPreloadingTransition(this, pApp.transitionMode);
		super.handleHyperLink(link);
	}

	@Override
	public void handleMouseEvent(Window w, 
			int type, int selection, int x, int y)
	{
		if (type == MOUSE_STATUS_UP)
		{
			Sprite pPickedSprite = getCurrentPickedSprite();
			if (pPickedSprite != null)
			{
				String name = pPickedSprite.name.toString();
				
				// Matched names: start the game, open settings, load Bye.txt with an immediate
				// update, or exit the application; btnUserManual does nothing.
				if (name.compareTo("btnStartGame") == 0)
				{
					pApp.startGame();
				}
				else if (name.compareTo("btnGameSetting") == 0)
				{
					loadTemplate(pApp.guiBase, "Setting.txt");
				}
				else if (name.compareTo("btnUserManual") == 0)
				{
				}
				else if (name.compareTo("btnExit") == 0)
				{
					loadTemplate(pApp.guiBase, "Bye.txt");
					update();
				}
				else if (name.compareTo("btnQuitToOS") == 0)
				{
					Application.exit();
				}
			}
		}
	}
	
	@Override
	public void onCreate()
	{
		pMouseListener = this;
	}

	@Override
	public void onItemGetFocus(Sprite pOldItem, Sprite pNewItem)
	{
		// Brightens the newly focused item and returns the old one to normal only on the main
		// entry template.
		if (getTemplateName().indexOf("MainEntry.txt") != -1)
		{
			if (pOldItem != null)
				pOldItem.status = Sprite.STATUS_NORMAL;
			
			if (pNewItem != null)
				pNewItem.status = Sprite.STATUS_BRIGHT;
		}
	}

	@Override
	public void templateOnLoad()
	{
		setDesktopBackground(true);
		
		if (getTemplateName().indexOf("MainEntry.txt") != -1)
		{
			SceneSprite scene_menu = (SceneSprite)getScene("MainMenu");
			
			scene_menu.pFocusItemActiveListener = this;
			scene_menu.pFocusBoxPaintListener = this;
			
			Sprite txtVersion = getSprite("txtVersion");
			
			if (txtVersion != null)
			{
				// Falls back to 1.0 when the template has no Version.
				StrBuf versionProperty = getTemplate().getProperty("Version");
				String version = versionProperty == null ? null : versionProperty.toString();
				// E.g. Version 2.3 in a trial edition, with the default texts, reads "Version 2.3
				// (Trial)"; a full edition keeps a trailing space.
				txtVersion.setText(Application.LT_TEXT("VERSION", "Version") + " " + (version == null ? "1.0" : version) + " " + (pApp.isTrialEdition ? Application.LT_TEXT("TRIAL", "(Trial)") : ""));
			}
		}
	}
	
	@Override
	public void templateOnUnload()
	{
		setDesktopBackground(false);
	}	

}
