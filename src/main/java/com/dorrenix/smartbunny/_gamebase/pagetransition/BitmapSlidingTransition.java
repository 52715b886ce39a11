/*
 * Sliding transition over a still image. lrud takes one of the SLIDING_ values below, and the
 * image is the given bitmap or, when that is null, a copy of the desktop's current graphic buffer.
 * Both go to a BitmapSlidingFilter set as this transition's filter.
 */
package com.dorrenix.smartbunny._gamebase.pagetransition;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.DesktopTransition;
import com.dorrenix.minifc.miniawt.gdi.Bitmap;

public class BitmapSlidingTransition extends DesktopTransition {

	public static final int SLIDING_LEFTWARD = 0;
	public static final int SLIDING_RIGHTWARD = 1;
	public static final int SLIDING_UPWARD = 2;
	public static final int SLIDING_DOWNWARD = 3;

	private Bitmap bitmap;
	private boolean ownsBitmap = false;
	
	
	
	public BitmapSlidingTransition(float secTime, int frameInterval, int lrud,
			Bitmap bmp) {
		super(secTime, frameInterval);
		ownsBitmap = false;

		bitmap = bmp;
		if (bitmap == null) {
			Bitmap curBmp = Application.desktop.graphicBuffer;
			bitmap = new Bitmap(curBmp.width, curBmp.height, true);
			curBmp.copyToBitmap(bitmap);
			ownsBitmap = true;
		}

		_bitmapFilter = new BitmapSlidingFilter(this, lrud, bitmap, 0);
	}

	
	
	@Override
	public void preTransit() {
		// Nothing needs to be done, leaving this empty is OK.
	}

	
	
	@Override
	public void postTransit() {
		// Only a bitmap copied in the constructor is destroyed here; a caller's bitmap is left
		// alone.
		if (ownsBitmap) {
			bitmap.destruct();
			bitmap = null;
		}
	}

}
