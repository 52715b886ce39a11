/*
 * Fades through one color by giving the base transition a ColorFadeFilter built with that color.
 * When the filter's bitmap has no pixel buffer, a 64x64 bitmap with an alpha channel exists for
 * the span of one transit.
 */
package com.dorrenix.minifc.miniawt;

import com.dorrenix.minifc.miniawt.gdi.Bitmap;

public class ColorFadeTransition extends DesktopTransition {

	private Bitmap fadeBitmap;
	
	public ColorFadeTransition(float movingDistanceInAnimationLoopCount,
			int movingFrameCount, int fadeColor) {
		super(movingDistanceInAnimationLoopCount, movingFrameCount);
		_bitmapFilter = new ColorFadeFilter(this, fadeColor, 0);
	}
	
	@Override
	public void preTransit() {
		if (_bitmapFilter.bitmap.pixelBuffer == null) {
			fadeBitmap = new Bitmap(64, 64, true);
			fadeBitmap.hasAlphaChannel = true;
		}
	}
	
	@Override
	public void postTransit() {
		// preTransit tests the same condition, so this destroys the bitmap created there.
		if (_bitmapFilter.bitmap.pixelBuffer == null) {
			fadeBitmap.destruct();
			fadeBitmap = null;
		}
	}
	
	static Bitmap getFadeBitmap(ColorFadeTransition transition) {
		return transition.fadeBitmap;
	}
	
}
