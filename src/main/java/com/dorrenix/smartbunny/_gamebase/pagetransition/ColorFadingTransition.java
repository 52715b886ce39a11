/*
 * Fades toward a solid colour. When the filter's target has no pixel buffer, preTransit makes a 32
 * by 32 bitmap filled with the colour at full alpha for the filter to blend, and postTransit frees
 * it under the same test. The target must therefore be attached before preTransit runs.
 */
package com.dorrenix.smartbunny._gamebase.pagetransition;

import com.dorrenix.minifc.miniawt.DesktopTransition;
import com.dorrenix.minifc.miniawt.gdi.Bitmap;

public class ColorFadingTransition extends DesktopTransition {

	private int color;
	private Bitmap bitmap;

	public ColorFadingTransition(float secTime, int frameInterval, int rgbColor) {
		super(secTime, frameInterval);
		
		this.color = rgbColor;
		_bitmapFilter = new ColorFadingFilter(this, rgbColor, 0);
	}

	@Override
	public void preTransit() {
		if (_bitmapFilter.bitmap.pixelBuffer == null) {
			bitmap = new Bitmap(32, 32, true);
			bitmap.clear(color | 0xff000000);
		}
	}

	@Override
	public void postTransit() {
		if (_bitmapFilter.bitmap.pixelBuffer == null) {
			bitmap.destruct();
			bitmap = null;
		}
	}


	/**
	 * Package-level accessor that lets ColorFadingFilter reach the private fill bitmap.
	 */
	static Bitmap getBitmap(ColorFadingTransition cft) {
		return cft.bitmap;
	}
}
