/*
 * Zoom transition over a still image. The given bitmap or, when that is null, a copy of the
 * desktop's current graphic buffer goes to a BitmapZoomingFilter set as this transition's filter.
 * postTransit destroys only a copy made here, leaving a caller's bitmap to the caller.
 */
package com.dorrenix.smartbunny._gamebase.pagetransition;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.DesktopTransition;
import com.dorrenix.minifc.miniawt.gdi.Bitmap;

public class BitmapZoomingTransition extends DesktopTransition {
	
	private Bitmap bitmap;
	private boolean ownsBitmap = false;
	
	
	public BitmapZoomingTransition ( float secTime, int frameInterval, Bitmap bmp ) {
		super(secTime, frameInterval);
		
		bitmap = bmp;
		if (bitmap == null) {
			Bitmap curBmp = Application.desktop.graphicBuffer;
			bitmap = new Bitmap(curBmp.width, curBmp.height, true);
			curBmp.copyToBitmap(bitmap);
			ownsBitmap = true;
		}

		_bitmapFilter = new BitmapZoomingFilter(this, bitmap, 0);
	}

	@Override
	public void preTransit() {
		// Nothing needs to be done, leaving this area empty is OK.
	}
	
	
	@Override
	public void postTransit() {
		if (ownsBitmap) {
			bitmap.destruct();
			bitmap = null;
		}
	}
}
