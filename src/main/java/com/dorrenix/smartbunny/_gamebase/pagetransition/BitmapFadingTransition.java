/*
 * Fade transition over a still image. The image is the bitmap given or, when that is null, a copy
 * of the desktop's current graphic buffer, and it goes to a BitmapFadingFilter set as this
 * transition's filter. preTransit does nothing.
 */
package com.dorrenix.smartbunny._gamebase.pagetransition;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.DesktopTransition;
import com.dorrenix.minifc.miniawt.gdi.Bitmap;

public class BitmapFadingTransition extends DesktopTransition {

	private Bitmap bitmap;
	private boolean ownsBitmap = false;
	
	
	/**
	 * @param bmp 中间过渡图像，为null时使用Desktop所缓存的画面作为中间画面
	 */
	public BitmapFadingTransition(float secTime, int frameInterval, Bitmap bmp) {
		super(secTime, frameInterval);

		bitmap = bmp;
		if (bitmap == null) {
			Bitmap curBmp = Application.desktop.graphicBuffer;
			bitmap = new Bitmap(curBmp.width, curBmp.height, true);
			curBmp.copyToBitmap(bitmap);
			ownsBitmap = true;
		}

		_bitmapFilter = new BitmapFadingFilter(this, bitmap, 0);
	}

	@Override
	public void preTransit() {
		
	}
	
	
	@Override
	public void postTransit() {
		// Only a copy made by the constructor is destroyed; a bitmap passed in is left for the
		// caller.
		if (ownsBitmap) {
			bitmap.destruct();
			bitmap = null;
		}
	}
}
