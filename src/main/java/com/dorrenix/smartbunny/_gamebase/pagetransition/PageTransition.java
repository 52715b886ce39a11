/*
 * Integer codes naming page transitions, plus entry points that make a window visible and refresh
 * the desktop while the window's input is switched off.
 */
package com.dorrenix.smartbunny._gamebase.pagetransition;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Window;

public class PageTransition {

	public static final int NUM_TRANSITIONS		= 8;
	public static final int TRANS_VOID			= -1;
	public static final int TRANS_COLOR_FADING_BLACK		= 0;
	public static final int TRANS_BITMAP_FADING			= 1;
	public static final int TRANS_BITMAP_SLIDING_RIGHTWARD	= 2;
	public static final int TRANS_BITMAP_SLIDING_UPWARD		= 3;
	public static final int TRANS_BITMAP_SLIDING_DOWNWARD	= 4;
	public static final int TRANS_BITMAP_ZOOMING			= 5;
	public static final int TRANS_BITMAP_OPENING_HORIZONTAL	= 6;
	public static final int TRANS_BITMAP_OPENING_VERTICAL	= 7;
	public static final int TRANS_BITMAP_SLIDING_LEFTWARD	= 8;
	public static final int TRANS_MOSAIC_TILE				= 9;
	
	
	
	
	/**
	 * Acts only for TRANS_COLOR_FADING_BLACK and TRANS_MOSAIC_TILE, passing reserveImage false;
	 * any other code returns without doing anything.
	 */
	public static void performPreloadingTransition(Window wnd, int transition) {
		if (transition == TRANS_COLOR_FADING_BLACK
				|| transition == TRANS_MOSAIC_TILE)
		{
			performTransition(wnd, transition, false);
		}
	}
	
	
	
	
	public static void performTransition(Window wnd, int transition) {
		performTransition(wnd, transition, true);
	}
	
	
	
	public static void performTransition(Window wnd, int transition, boolean reserveImage) {
		wnd.visible = true;
		wnd.userInputEnabled = false;

		Application.desktop.refresh(true);
		
		// Input is switched back on unconditionally, even if the window had it off before this
		// call.
		wnd.userInputEnabled = true;
	}
}
