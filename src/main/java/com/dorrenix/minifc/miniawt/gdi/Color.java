package com.dorrenix.minifc.miniawt.gdi;

/**
 * Colour helpers. A colour is 0x00RRGGBB (-1 means "no colour"); a pixel is 0xAARRGGBB. Channel
 * arithmetic works on the RGB bytes and clamps each channel to 0..255.
 */
public class Color {

	/**
	 * Each argument is cut to its low byte, so values above 255 wrap rather than clamp:
	 * getColor(256, 0, 0) is 0.
	 */
	public static int getColor(int r, int g, int b) {
		return ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
	}

	/**
	 * Inverts the RGB channels and keeps the alpha byte.
	 */
	public static int getNegative(int color) {
		return color ^ 0x00FFFFFF;
	}

	/**
	 * The mean of the three channels, 0..255.
	 */
	public static int getAverage(int color) {
		return (((color >> 16) & 0xFF) + ((color >> 8) & 0xFF) + (color & 0xFF)) / 3;
	}

	/**
	 * Saturating sum per channel that keeps color1's alpha byte. For example, red 0xF0 + 0x40
	 * stops at 0xFF.
	 */
	public static int add(int color1, int color2) {
		int r = Math.min(((color1 >> 16) & 0xFF) + ((color2 >> 16) & 0xFF), 0xFF);
		int g = Math.min(((color1 >> 8) & 0xFF) + ((color2 >> 8) & 0xFF), 0xFF);
		int b = Math.min((color1 & 0xFF) + (color2 & 0xFF), 0xFF);
		return (color1 & 0xFF000000) | (r << 16) | (g << 8) | b;
	}

	/**
	 * Difference per channel, floored at 0, keeping color1's alpha byte. For example, 0x10 - 0x40
	 * gives 0.
	 */
	public static int sub(int color1, int color2) {
		int r = Math.max(((color1 >> 16) & 0xFF) - ((color2 >> 16) & 0xFF), 0);
		int g = Math.max(((color1 >> 8) & 0xFF) - ((color2 >> 8) & 0xFF), 0);
		int b = Math.max((color1 & 0xFF) - (color2 & 0xFF), 0);
		return (color1 & 0xFF000000) | (r << 16) | (g << 8) | b;
	}

	/**
	 * Per channel color1 * color2 / 255, so white leaves a colour unchanged and black gives black.
	 */
	public static int multiply(int color1, int color2) {
		// Integer division truncates: 0x80 * 0x80 / 0xFF is 64.25, which becomes 0x40.
		int r = ((color1 >> 16) & 0xFF) * ((color2 >> 16) & 0xFF) / 0xFF;
		int g = ((color1 >> 8) & 0xFF) * ((color2 >> 8) & 0xFF) / 0xFF;
		int b = (color1 & 0xFF) * (color2 & 0xFF) / 0xFF;
		return (color1 & 0xFF000000) | (r << 16) | (g << 8) | b;
	}

	/**
	 * Mixes the RGB of two colours, weight (0..255) being the share of color1: 0 gives color2,
	 * 255 gives color1. The result keeps color2's alpha byte.
	 */
	public static int modulate(int color1, int color2, int weight) {
		// weight + rest is 255, so for a weight in 0..255 each channel stays in 0..255. For
		// example, 0xFF at weight 128 against 0 gives 128.
		int rest = 0xFF - weight;
		int r = (((color1 >> 16) & 0xFF) * weight + ((color2 >> 16) & 0xFF) * rest) / 0xFF;
		int g = (((color1 >> 8) & 0xFF) * weight + ((color2 >> 8) & 0xFF) * rest) / 0xFF;
		int b = ((color1 & 0xFF) * weight + (color2 & 0xFF) * rest) / 0xFF;
		return (color2 & 0xFF000000) | (r << 16) | (g << 8) | b;
	}
}
