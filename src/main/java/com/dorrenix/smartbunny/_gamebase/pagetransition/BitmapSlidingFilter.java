/*
 * Sliding frame for BitmapSlidingTransition: the held image is drawn shifted along one axis by a
 * distance that falls to 0 as percent reaches 255. For three of the four directions, the target's
 * own content is first copied over itself by the complementary shift.
 */
package com.dorrenix.smartbunny._gamebase.pagetransition;

import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.miniawt.gdi.BitmapFilter;

final class BitmapSlidingFilter extends BitmapFilter {

	private int direction;
	private Bitmap image;

	
	
	public BitmapSlidingFilter(BitmapSlidingTransition ft, int lrud, Bitmap image, int ratio0255) {
		percent = 0;
		direction = lrud;
		this.image = image;
	}

	
	
	@Override
	public final void filter() {
		if (bitmap == null || percent == 0 || image == null) return;
		
		if (direction == BitmapSlidingTransition.SLIDING_LEFTWARD 
				|| direction == BitmapSlidingTransition.SLIDING_RIGHTWARD)
		{
			// The cut is the width times (255 - percent)/255: width 240 at percent 64 gives 179,
			// so leftward draws the image at x -179 and shifts the existing content to x 61.
			int cutRight = (bitmap.width*(255-percent))/255;
			
			if (direction == BitmapSlidingTransition.SLIDING_LEFTWARD) {
				bitmap.copyToBitmap(bitmap, bitmap.width-cutRight, 0);
				image.copyToBitmap(bitmap, -cutRight, 0);
			} else {
				// Rightward mirrors this: existing content moves to cut - width and the image
				// starts at x cut.
				bitmap.copyToBitmap(bitmap, cutRight-bitmap.width, 0);
				image.copyToBitmap(bitmap, cutRight, 0);
			}
		} else if ( direction == BitmapSlidingTransition.SLIDING_UPWARD
				 || direction == BitmapSlidingTransition.SLIDING_DOWNWARD) 
		{
			int cutDown = (bitmap.height*(255-percent))/255;
			
			if (direction == BitmapSlidingTransition.SLIDING_UPWARD) {
				image.copyToBitmap(bitmap, 0, -cutDown);
			} else {
				bitmap.copyToBitmap(bitmap, 0, cutDown-bitmap.height);
				image.copyToBitmap(bitmap, 0, cutDown);
			}
		}
		
		
	}
}
