/*
 * Opening frame for BitmapOpeningTransition: the held image is cut into two halves, left and right
 * or top and bottom depending on direction. Each half is drawn offset outward from the centre by a
 * gap that shrinks to 0 as percent reaches 255.
 */
package com.dorrenix.smartbunny._gamebase.pagetransition;

import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.miniawt.gdi.BitmapFilter;

final class BitmapOpeningFilter extends BitmapFilter {

	private int direction;
	private Bitmap image;
	
	
	public BitmapOpeningFilter(BitmapOpeningTransition ft, int hv, Bitmap im, int r) {
		percent = 0;
		direction = hv;
		image = im;
	}


	@Override
	public final void filter() {
		if (bitmap == null || percent == 0 || image == null) return;
		
		if (direction == BitmapOpeningTransition.OPENING_HORIZONTAL) {
			// The offset is half the width times (255 - percent)/255: width 240 at percent 128
			// gives 59, so the left half is drawn at x -59 and the right half at x 179.
			int rcut = ((bitmap.width>>1)*(255-percent))/255;
			
			image.copyToBitmap(bitmap, -rcut, 0, 0, 0, image.width>>1, image.height);
			image.copyToBitmap(bitmap, (bitmap.width>>1)+rcut, 0, image.width>>1, 0, image.width>>1, image.height);
		} else if (direction == BitmapOpeningTransition.OPENING_VERTICAL) {
			int rcut = ((bitmap.height>>1)*(255-percent))/255;
			
			image.copyToBitmap(bitmap, 0, -rcut, 0, 0, image.width, image.height>>1);
			image.copyToBitmap(bitmap, 0, (bitmap.height>>1)+rcut, 0, image.height>>1, image.width, image.height>>1);
		}
	}
	
}
