/*
 * Opening transition over a still image split at the middle. hv picks OPENING_HORIZONTAL or
 * OPENING_VERTICAL, and the image is the given bitmap or, when that is null, a copy of the
 * desktop's current graphic buffer. Both go to a BitmapOpeningFilter set as this transition's
 * filter, and postTransit destroys the bitmap only if it is that copy.
 */
package com.dorrenix.smartbunny._gamebase.pagetransition;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.DesktopTransition;
import com.dorrenix.minifc.miniawt.gdi.Bitmap;

/**
 * 画面中间开合进行过渡
 */
public class BitmapOpeningTransition extends DesktopTransition {

	public static final int OPENING_HORIZONTAL = 0;
	public static final int OPENING_VERTICAL = 1;

	private Bitmap bitmap;
	private boolean ownsBitmap = false;
	

	public BitmapOpeningTransition(float secTime, int frameInterval, int hv,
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

		_bitmapFilter = new BitmapOpeningFilter(this, hv, bitmap, 0);
	}

	@Override
	public void preTransit() {
	}

	@Override
	public void postTransit() {
		if (ownsBitmap) {
			bitmap.destruct();
			bitmap = null;
		}
	}

}
