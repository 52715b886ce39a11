/*
 * Colour fade frame for ColorFadingTransition. It takes one of two paths depending on whether the
 * target bitmap exposes a pixel buffer, and nothing happens while percent is 0.
 */
package com.dorrenix.smartbunny._gamebase.pagetransition;

import com.dorrenix.minifc.miniawt.gdi.BitmapFilter;
import com.dorrenix.minifc.miniawt.gdi.Color;

import javax.microedition.lcdui.Graphics;

final class ColorFadingFilter extends BitmapFilter {

	private final ColorFadingTransition transition;
	private int color;
	
	
	public ColorFadingFilter(ColorFadingTransition ft, int rgbColor, int ratio0255) {
		transition = ft;
		color = rgbColor;
		percent = 0;
	}

	
	
	@Override
	public final void filter() {
		if (bitmap == null || percent == 0) return;
		
		// Without a pixel buffer, the transition's 32 by 32 fill bitmap is blended through
		// Graphics; that bitmap exists only after preTransit has made it.
		if (bitmap.pixelBuffer == null) {
			Graphics g = bitmap.graphics;
			ColorFadingTransition.getBitmap(transition).blendToGraphics(g, 255 - percent, 0, 0, bitmap.width, bitmap.height);
			
		} else {
			int w = bitmap.width;
			int h = bitmap.height;
			int rgb;
			
			int[] pixelArray = bitmap.pixelBuffer;
			int startOffset = bitmap.pixelOffset;
			
			// Each pixel is replaced by Color.modulate of the colour and that pixel at percent;
			// rows are read as packed, w ints apart starting from pixelOffset.
			for (int y = 0; y < h; ++y) {
				int row = startOffset;
				for (int x = 0; x < w; ++x) {
					rgb = pixelArray[row];
					pixelArray[row] = Color.modulate(color, rgb, percent);
					++row;
				}
				startOffset += w;
			}
		}
	}
	
}
