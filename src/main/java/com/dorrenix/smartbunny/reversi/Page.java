/*
 * Drives the menu page: while a MainEntry template is shown, each frame resizes the MainMenu text
 * using the accumulated time, and each template load plays the app's transition.
 */
package com.dorrenix.smartbunny.reversi;

import com.dorrenix.smartbunny._gamebase.GenericPage;
import com.dorrenix.smartbunny._gamebase.MiscUtil;
import com.dorrenix.smartbunny._gamebase.pagetransition.PageTransition;

public class Page extends GenericPage
{
	/**
	 * Static, so the accumulated time is shared by every Page and is never reset here.
	 */
	private static float animTime = 0;
	
	// Constructor
	public Page(App nApp)
	{
		super(nApp);
	}
		
	@Override
	public void preRender(float time)
	{
		// Animation
		if(getTemplateName().indexOf("MainEntry") != -1)
		{
			MiscUtil.changeSpriteTextSize(getScene("MainMenu"), 16, animTime);
			animTime += time;
		}
	}
	
	@Override
	public void templateOnLoad()
	{
		super.templateOnLoad();
		
		// Page transition effect
		PageTransition.performTransition(this, pApp.transitionMode);
	}
}
