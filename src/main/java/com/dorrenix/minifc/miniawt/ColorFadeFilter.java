package com.dorrenix.minifc.miniawt;

import com.dorrenix.minifc.miniawt.gdi.BitmapFilter;
import com.dorrenix.minifc.miniawt.gdi.Color;
import com.dorrenix.minifc.ministl.MathUtil;

/**
 * Blends a bitmap toward one color by the inherited percent.
 */
final class ColorFadeFilter extends BitmapFilter {

	/**
	 * Color used for fading toward
	 */
	private int color;
	
	/**
	 * The ColorFadeTransition class
	 */
	private final ColorFadeTransition transition;

	/**
	 * Constructs the ColorFadeFilter.
	 * 
	 * @param transition
	 *            The class that creates this ColorFadeFilter.
	 * @param fadeColor
	 *            Color used for fading.
	 * @param resultMixColor
	 *            Not used.
	 */
	public ColorFadeFilter(ColorFadeTransition transition, int fadeColor,
			int resultMixColor) {
		this.transition = transition;
		color = fadeColor;
		percent = 0;
	}

	// Public methods
	@Override
	public final void filter() {
		// A zero percent leaves the bitmap unchanged.
		if (bitmap == null || percent == 0x00) {
			return;
		}
		if (bitmap.pixelBuffer == null) {
			// Bitmaps without a pixel buffer are covered by tiling a fade bitmap filled with the
			// color and the percent as alpha.
			MathUtil.clearBuffer(ColorFadeTransition.getFadeBitmap(transition).pixelBuffer,
					ColorFadeTransition.getFadeBitmap(transition).pixelOffset,
					ColorFadeTransition.getFadeBitmap(transition).pixelNum, color
							| (percent << 0x18));
			ColorFadeTransition.getFadeBitmap(transition).tileToGraphics(bitmap.graphics, 0, 0,
					bitmap.width, bitmap.height);
		} else {
			int width = bitmap.width;
			int height = bitmap.height;
			int[] pBuffer = bitmap.pixelBuffer;
			int pOffset = bitmap.pixelOffset;
			int pAdjust = width;
			for (int j = 0; j < height; j++) {
				int p = pOffset;
				for (int i = 0; i < width; i++) {
					int c = pBuffer[p];
					// Each pixel is blended in place, row by row, with a stride equal to the
					// width.
					pBuffer[p++] = Color.modulate(color, c, this.percent);
				}
				pOffset += pAdjust;
			}
		}
	}
}
