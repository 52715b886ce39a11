/*
 * Zooming frame for BitmapZoomingTransition: the held image is scaled into a rectangle centred on
 * the target, and that rectangle grows with percent.
 */
package com.dorrenix.smartbunny._gamebase.pagetransition;

import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.miniawt.gdi.BitmapFilter;

final class BitmapZoomingFilter extends BitmapFilter {

	private Bitmap zoomBitmap;
	
	
	
	public BitmapZoomingFilter(BitmapZoomingTransition ft, Bitmap zoomBitmap, int ratio0255) {
		percent = 0;
		
		this.zoomBitmap = zoomBitmap;
	}

	
	
	@Override
	public final void filter() {
		if (bitmap == null || percent == 0 || zoomBitmap == null) return;
		
		// The size is percent/255 of the target: for 240 by 320 at percent 128, the image fills
		// 120 by 160 placed at 60, 80.
		int zoomingWidth = (bitmap.width * percent) / 255;
		int zoomingHeight = (bitmap.height * percent) / 255;
		int zoomingX = (bitmap.width - zoomingWidth) >> 1;
		int zoomingY = (bitmap.height - zoomingHeight) >> 1;
		
		zoomBitmap.scaleToBitmap(bitmap, zoomingX, zoomingY, zoomingWidth, zoomingHeight);
	}
	
	
}
