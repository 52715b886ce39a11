/*
 * Fading frame for BitmapFadingTransition: each filter call blends the held image over the target
 * bitmap with weight 255 - percent, and does nothing while percent is 0 or either bitmap is null.
 */
package com.dorrenix.smartbunny._gamebase.pagetransition;

import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.miniawt.gdi.BitmapFilter;

final class BitmapFadingFilter extends BitmapFilter {

	private Bitmap image;
	
	
	
	public BitmapFadingFilter(BitmapFadingTransition ft, Bitmap image, int ratio0255) {
		percent = 0;
		this.image = image;
	}

	
	
	@Override
	public final void filter() {
		if (bitmap == null || percent == 0 || image == null) return;
		
		image.blendToBitmap(bitmap, 255 - percent, 0, 0, bitmap.width, bitmap.height);
	}
	
}
