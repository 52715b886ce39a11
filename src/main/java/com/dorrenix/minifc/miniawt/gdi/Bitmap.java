/*
 * Holds a 32-bit ARGB image in one of two forms: a slice of a shared int heap (pixelBuffer from
 * pixelOffset, pixelNum entries, row-major with stride width), or a mutable Image with its own
 * Graphics. loadFromFile picks a decoder for GIF, PNG, MNG or JPEG resources by file name. The
 * copy, scale, tile, blend, mirror and rotate operations clip the destination rectangle first; the
 * scaling ones then step through source indices in 10-bit fixed point. Blending, scaling and
 * copying to a bitmap fall back to the Graphics counterpart when the destination has no pixel
 * array. An Image cached from the pixels is drawn by copyToGraphics in preference to them, so it
 * must be rebuilt with updateImage after the pixels change. Masked blending onto Graphics goes
 * through one screen-sized static scratch bitmap and static clip fields shared by every instance.
 */
package com.dorrenix.minifc.miniawt.gdi;

import android.graphics.Canvas;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.RealDevice;
import com.dorrenix.minifc.miniawt.gdi.imagedecoder.gif.GifDecoder;
import com.dorrenix.minifc.miniawt.gdi.imagedecoder.mng.MngDecoder;
import com.dorrenix.minifc.miniawt.gdi.imagedecoder.png.PngDecoder;
import com.dorrenix.minifc.ministl.MathUtil;
import com.dorrenix.minifc.ministl.XBufHeap;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Exposes the pixel array, its offset and its length to XBufHeap through the Compactable getters
 * and setters near the end of the class.
 */
public class Bitmap implements XBufHeap.Compactable {
	public static final int CO_GRAYSCALE = 0;
	public static final int CO_INVERSE = 1;
	public static final int CO_COLADD = 2;
	public static final int CO_COLSUB = 3;
	public static final int CO_COLMULTIPLY = 4;
	public static final int CO_COLSCALE = 5;
	public static final int CO_COLMODULATE = 6;
	/**
	 * Read by rotateToBitmap: ROTATION_180 mirrors both axes, ROTATION_RIGHT_90 transposes and
	 * then reverses columns, and any other value transposes and then reverses rows.
	 */
	public static final int ROTATION_LEFT_90 = 0;
	public static final int ROTATION_RIGHT_90 = 1;
	public static final int ROTATION_180 = 2;
	//
	public int width;
	public int height;
	public int bitsPerPixel;
	/**
	 * May be an array shared with other bitmaps; only the pixelNum entries starting at pixelOffset
	 * belong to this one. It is null for Image-backed bitmaps.
	 */
	public int[] pixelBuffer;
	public int pixelOffset;
	public int pixelNum;
	//
	public int textureId = -1;
	public boolean isInGPU;
	//
	public Image image;
	/**
	 * Non-null only when init created an Image; copyToBitmap uses it to route copies into this
	 * bitmap through Graphics.
	 */
	public Graphics graphics;
	//
	public boolean hasTransparentColor;
	/**
	 * Compared as a full ARGB int by colorOperate and _setAlphaByTransparentColor; the default has
	 * all bits set.
	 */
	public int transparentColor = 0xFFFFFFFF;
	public boolean hasAlphaChannel;
	//
	public float frameTime;
	public String fileName;
	//
	private static Bitmap scratchBitmap;
	/**
	 * Written by the masked blendToGraphics loop and read right after by its final copyToGraphics.
	 */
	private static int clipX, clipY, clipWidth, clipHeight;
	//
	public static boolean createImageCanBoostPerformance = (RealDevice.osSubtype == RealDevice.BLACKBERRY_JAVAME || RealDevice.osSubtype == RealDevice.NOKIA_JAVAME || RealDevice.osSubtype == RealDevice.LG_JAVAME);

	/**
	 * Leaves width, height and storage empty; loadFromFile fills them later through init or a
	 * decoder.
	 */
	public Bitmap() {
		image = null;
		graphics = null;
	}

	public Bitmap(int width, int height) {
		this(width, height, true, null);
	}

	public Bitmap(int width, int height, boolean createInHeap) {
		this(width, height, createInHeap, null);
	}

	/**
	 * With createInHeap true and a supplied array, that array is adopted at offset 0. With
	 * createInHeap false, the array is ignored and an Image is created instead.
	 */
	public Bitmap(int newWidth, int newHeight, boolean createInHeap, int[] existingPixelBuffer) {
		init(newWidth, newHeight, createInHeap, existingPixelBuffer);
	}

	/**
	 * The copy uses the same storage kind as the source: heap pixels are copied with
	 * MathUtil.copyBuffer, and an Image-backed source is drawn onto the new Graphics. A cached
	 * image is built for the copy only when the source had one; for an Image-backed copy
	 * createImage does nothing, since image already exists.
	 */
	public Bitmap(Bitmap bitmap) {
		init(bitmap.width, bitmap.height, (bitmap.pixelBuffer != null));
		hasTransparentColor = bitmap.hasTransparentColor;
		transparentColor = bitmap.transparentColor;
		hasAlphaChannel = bitmap.hasAlphaChannel;
		frameTime = bitmap.frameTime;
		if (bitmap.pixelBuffer != null) {
			MathUtil.copyBuffer(pixelBuffer, pixelOffset, bitmap.pixelBuffer, bitmap.pixelOffset, pixelNum);
		} else {
			graphics.drawImage(bitmap.image, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (bitmap.image != null) {
			this.createImage();
		}
	}

	/**
	 * A heap source is drawn scaled onto a temporary Image and read back with getRGB at stride
	 * newWidth. An Image-backed source is scaled with Android's filtered createScaledBitmap and
	 * drawn onto the new surface.
	 */
	public Bitmap(Bitmap bitmap, int newWidth, int newHeight) {
		init(newWidth, newHeight, (bitmap.pixelBuffer != null));
		hasTransparentColor = bitmap.hasTransparentColor;
		transparentColor = bitmap.transparentColor;
		hasAlphaChannel = bitmap.hasAlphaChannel;
		frameTime = bitmap.frameTime;
		if (bitmap.pixelBuffer != null) {
			Image resizeImage = Image.createImage(newWidth, newHeight);
			bitmap.scaleToGraphics(resizeImage.getGraphics(), 0, 0, newWidth, newHeight);
			resizeImage.getRGB(pixelBuffer, pixelOffset, newWidth, 0, 0, newWidth, newHeight);
		} else {
			graphics.drawImage(new Image(android.graphics.Bitmap.createScaledBitmap(bitmap.image._androidBitmap, newWidth, newHeight, true)), 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (bitmap.image != null) {
			this.createImage();
		}
	}

	/**
	 * Keeps each pixel's RGB and sets alpha to 0xFF, except where the 24-bit RGB equals
	 * transparentColor, where alpha becomes 0. The match is against the whole int, so it needs
	 * transparentColor's top byte to be zero; for example, 0x00FF00FF makes magenta pixels fully
	 * transparent.
	 */
	public static void _setAlphaByTransparentColor(Bitmap bitmap) {
		int pos = bitmap.pixelOffset;
		int pixelNum = bitmap.pixelNum;
		int[] buffer = bitmap.pixelBuffer;
		int diffColor = bitmap.transparentColor;
		for (int i = 0; i < pixelNum; i++) {
			int color = buffer[pos] & 0x00FFFFFF;
			if (diffColor != color) {
				color |= 0xFF000000;
			}
			buffer[pos] = color;
			pos++;
		}
	}

	/**
	 * When the resource is missing, it reports the name to Application.resourceNotFoundException
	 * and returns null, so callers pass null on to the decoders.
	 */
	private static InputStream openResource(String fileName) {
		InputStream inputStream = Application.getResourceAsStream(fileName);
		if (inputStream == null) {
			Application.resourceNotFoundException(fileName);
			return null;
		}
		return inputStream;
	}

	/**
	 * The format is chosen by the first substring found in the lowercased name, tested in the
	 * order .gif, .png, .mng, then .jpg or .jpeg, so "a.gif.png" decodes as GIF. Other names, and
	 * any exception, return the bitmap only as far as it was filled, possibly with no pixels and
	 * zero size.
	 */
	public static Bitmap loadFromFile(String fileName) {
		Bitmap bitmap = new Bitmap();
		bitmap.fileName = fileName;
		String lowerCaseName = fileName.toLowerCase();
		try {
			if (lowerCaseName.indexOf(".gif") != -1) {
				GifDecoder.decode(openResource(fileName), bitmap);
			} else if (lowerCaseName.indexOf(".png") != -1) {
				Image decodedImage = PngDecoder.decode(openResource(fileName));
				if (decodedImage != null) {
					bitmap.init(decodedImage.getWidth(), decodedImage.getHeight(), true);
					// Transparency info is read from a second, fresh stream of the same resource,
					// because decode has consumed the first.
					InputStream inputStream = Application.getResourceAsStream(fileName);
					PngDecoder.getTransparencyInfo(bitmap, new DataInputStream(inputStream));
					bitmap.hasAlphaChannel = decodedImage._androidBitmap.hasAlpha();
					// Fills the heap block that init allocated just above, at stride width.
					decodedImage.getRGB(bitmap.pixelBuffer, bitmap.pixelOffset, bitmap.width, 0, 0, bitmap.width, bitmap.height);
				}
			} else if (lowerCaseName.indexOf(".mng") != -1) {
				MngDecoder.decode(openResource(fileName), bitmap);
			} else if (lowerCaseName.indexOf(".jpg") != -1 || lowerCaseName.indexOf(".jpeg") != -1) {
				InputStream inputStream = openResource(fileName);
				try {
					Image decodedImage = Image.createImage(inputStream);
					if (decodedImage != null) {
						bitmap.init(decodedImage.getWidth(), decodedImage.getHeight(), true);
						decodedImage.getRGB(bitmap.pixelBuffer, bitmap.pixelOffset, bitmap.width, 0, 0, bitmap.width, bitmap.height);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			System.out.println("ERROR: loading external image \"" + fileName + "\".");
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Matches only all-lowercase or all-uppercase extensions, and any other name returns null. The
	 * decoders run with a null target and then hand back their frames, so getAllFrames must follow
	 * decode. Every returned frame gets the file name.
	 */
	public static Bitmap[] loadMultipleBitmapsFromFile(String fileName) {
		Bitmap[] newFrameArray = null;
		if (fileName.indexOf(".gif") != -1 || fileName.indexOf(".GIF") != -1) {
			GifDecoder.decode(openResource(fileName), null);
			newFrameArray = GifDecoder.getAllFrames();
			for (int i = 0; i < newFrameArray.length; i++) {
				newFrameArray[i].fileName = fileName;
			}
		} else if (fileName.indexOf(".mng") != -1 || fileName.indexOf(".MNG") != -1) {
			MngDecoder.decode(openResource(fileName), null);
			newFrameArray = MngDecoder.getAllFrames();
			for (int i = 0; i < newFrameArray.length; i++) {
				newFrameArray[i].fileName = fileName;
			}
		}
		return newFrameArray;
	}

	/**
	 * The -1 source arguments select the whole bitmap.
	 */
	public void blendToBitmap(Bitmap destinationBitmap, int alpha, int destX, int destY, int destW, int destH) {
		blendToBitmap(destinationBitmap, null, alpha, destX, destY, destW, destH, -1, -1, -1, -1);
	}

	public void blendToBitmap(Bitmap destinationBitmap, int alpha, int destX, int destY, int destW, int destH, int sourceX, int sourceY, int sourceWidth, int sourceHeight) {
		blendToBitmap(destinationBitmap, null, alpha, destX, destY, destW, destH, sourceX, sourceY, sourceWidth, sourceHeight);
	}

	public void blendToBitmap(Bitmap destinationBitmap, Bitmap alphaMask, int alpha, int destX, int destY, int destW, int destH) {
		blendToBitmap(destinationBitmap, alphaMask, alpha, destX, destY, destW, destH, -1, -1, -1, -1);
	}

	/**
	 * Scales the source rectangle onto the destination rectangle with nearest-neighbour sampling
	 * and mixes each pixel in through Color.modulate. The weight is the pixel's own alpha (255
	 * when hasAlphaChannel is false), times the mask value when a mask is given, times 255 -
	 * alpha, with each product shifted right by 8. So alpha 0 gives nearly full weight and 255
	 * gives none. Pixels whose alpha byte is zero are skipped in both paths.
	 */
	public void blendToBitmap(Bitmap destinationBitmap, Bitmap alphaMask, int alpha, int destX, int destY, int destW, int destH, int sourceX, int sourceY, int sourceWidth, int sourceHeight) {
		if (destinationBitmap.pixelBuffer == null) {
			blendToGraphics(destinationBitmap.graphics, alphaMask, alpha, destX, destY, destW, destH, sourceX, sourceY, sourceWidth, sourceHeight);
			return;
		}
		if (destW <= 0 || destH <= 0) {
			return;
		}
		int sW = width, sH = height;
		// The source rectangle counts only when all four values are non-negative; otherwise the
		// whole bitmap from (0, 0) is used.
		if (sourceX >= 0 && sourceY >= 0 && sourceWidth >= 0 && sourceHeight >= 0) {
			sW = sourceWidth;
			sH = sourceHeight;
		} else {
			sourceX = 0;
			sourceY = 0;
		}
		// Rejects rectangles wholly outside the destination. The edge case destX == -destW passes
		// here and is caught by the clip check below.
		if (destX >= destinationBitmap.width || destY >= destinationBitmap.height || destX < -destW || destY < -destH) {
			return;
		}
		int clipX, clipY, clipWidth, clipHeight;
		// Cutting off the left edge advances the source proportionally: destX -10, destW 200 and
		// sW 100 give sourceX += 5 and clipWidth 190.
		if (destX < 0) {
			sourceX += (0 - destX) * sW / destW;
			clipWidth = destW - (0 - destX);
			clipX = 0;
		} else {
			clipWidth = destW;
			clipX = destX;
		}
		if (destY < 0) {
			sourceY += (0 - destY) * sH / destH;
			clipHeight = destH - (0 - destY);
			clipY = 0;
		} else {
			clipHeight = destH;
			clipY = destY;
		}
		if (destX + destW > destinationBitmap.width) {
			clipWidth -= (destX + destW) - destinationBitmap.width;
		}
		if (destY + destH > destinationBitmap.height) {
			clipHeight -= (destY + destH) - destinationBitmap.height;
		}
		if (clipWidth <= 0 || clipHeight <= 0) {
			return;
		}
		int[] destPixels = destinationBitmap.pixelBuffer;
		int d = destinationBitmap.pixelOffset;
		int[] sourcePixels = pixelBuffer;
		int s = pixelOffset;
		int[] alphaPixels = null;
		int a = 0;
		if (alphaMask != null) {
			alphaPixels = alphaMask.pixelBuffer;
			a = alphaMask.pixelOffset;
		}
		int sourceBitmapWidth = width;
		int destBitmapWidth = destinationBitmap.width;
		boolean sourceBitmapHasAlphaChannel = hasAlphaChannel; // without an alpha channel every pixel counts as opaque
		// Inverts the alpha argument, so it acts as a transparency amount.
		int sourceAlpha = 0xFF - alpha;
		// Source step per destination pixel, in 1/1024 units: sW 100 and destW 200 give 102400 /
		// 200 = 512, half a source pixel per step.
		int scaleIntX = (sW << 10) / destW; // 1/1024
		int scaleIntY = (sH << 10) / destH; // 1/1024
		int scaleIntFixedX;
		int scaleIntFixedY = 0;
		// The mask index uses the mask's offset but the source's width and coordinates, so the
		// mask must share the source's layout.
		int sourceY2 = sourceY * sourceBitmapWidth + a + sourceX;
		int destY2 = clipY * destBitmapWidth + d + clipX;
		int sourceY1 = sourceY * sourceBitmapWidth + s + sourceX;
		for (int y1 = 0; y1 < clipHeight; y1++) {
			// Both running indices are carried shifted left by 10 bits, and >> 10 recovers the
			// pixel index.
			scaleIntFixedX = (sourceY2 << 10);
			int sourceX2 = (sourceY1 << 10);
			if (alphaMask == null) {
				for (int destX2 = destY2, x1 = 0; x1 < clipWidth; x1++) {
					int color1 = sourcePixels[sourceX2 >> 10];
					// The signed shift plus 256 turns the alpha byte into 0..255.
					int alpha1 = color1 >> 24;
					if (alpha1 < 0) {
						alpha1 += 256;
					}
					if (alpha1 != 0) {
						int offset = destX2;
						// Example: an opaque pixel with alpha 0 gets weight 255 * 255 >> 8 = 254.
						destPixels[offset] = Color.modulate(color1, destPixels[offset], (sourceBitmapHasAlphaChannel ? (alpha1) : 255) * sourceAlpha >> 8);
					}
					destX2++;
					sourceX2 += scaleIntX;
				}
			} else {
				for (int destX2 = destY2, x1 = 0; x1 < clipWidth; x1++) {
					int color1 = sourcePixels[sourceX2 >> 10];
					int alpha1 = (color1 >>> 24);
					if (alpha1 != 0) {
						// Example: an opaque pixel over a mask value of 128 gives 255 * 128 >> 8 =
						// 127, then with alpha 0 a weight of 127 * 255 >> 8 = 126.
						alpha1 = (sourceBitmapHasAlphaChannel ? alpha1 : 255) * Color.getAverage(alphaPixels[scaleIntFixedX >> 10]) >> 8;
						int offset = destX2;
						destPixels[offset] = Color.modulate(color1, destPixels[offset], alpha1 * sourceAlpha >> 8);
					}
					destX2++;
					sourceX2 += scaleIntX;
					scaleIntFixedX += scaleIntX;
				}
			}
			// The vertical fraction accumulates, and each whole 1024 moves the source and mask
			// rows down by one. scaleIntY 512 repeats each source row twice, and values above 1024
			// skip rows.
			scaleIntFixedY += scaleIntY;
			while (scaleIntFixedY >= (1 << 10)) {
				scaleIntFixedY -= (1 << 10);
				sourceY1 += sourceBitmapWidth;
				sourceY2 += sourceBitmapWidth;
			}
			destY2 += destBitmapWidth;
		}
	}

	public void blendToGraphics(Graphics destinationGraphics, int alpha, int destX, int destY, int destW, int destH) {
		blendToGraphics(destinationGraphics, null, alpha, destX, destY, destW, destH, -1, -1, -1, -1);
	}

	public void blendToGraphics(Graphics destinationGraphics, int alpha, int destX, int destY, int destW, int destH, int sourceX, int sourceY, int sourceWidth, int sourceHeight) {
		blendToGraphics(destinationGraphics, null, alpha, destX, destY, destW, destH, sourceX, sourceY, sourceWidth, sourceHeight);
	}

	public void blendToGraphics(Graphics destinationGraphics, Bitmap alphaMask, int alpha, int destX, int destY, int destW, int destH) {
		blendToGraphics(destinationGraphics, alphaMask, alpha, destX, destY, destW, destH, -1, -1, -1, -1);
	}

	/**
	 * Without a mask, the Android canvas is scaled around (destX, destY) and the source rectangle
	 * is drawn with drawRGB. With a mask, the scaled source is written into the scratch bitmap
	 * with alpha replaced, and that region is then copied to the Graphics. Bitmaps without a pixel
	 * array draw nothing.
	 */
	public void blendToGraphics(Graphics destinationGraphics, Bitmap alphaMask, int alpha, int destX, int destY, int destW, int destH, int sourceX, int sourceY, int sourceWidth, int sourceHeight) {
		if (destW <= 0 || destH <= 0) {
			return;
		}
		int sW, sH;
		if (sourceX >= 0 && sourceY >= 0 && sourceWidth >= 0 && sourceHeight >= 0) {
			sW = sourceWidth;
			sH = sourceHeight;
		} else {
			sW = width;
			sH = height;
			sourceX = 0;
			sourceY = 0;
		}
		if (pixelBuffer == null) {
			return;
		}
		if (alphaMask != null) {
			// the masked result is built in a screen-sized scratch bitmap and then copied out
			if (Bitmap.scratchBitmap == null && Bitmap.scratchBitmap == null) {
				// Sized once from Application.width and height, so masked output is clipped to
				// that size on every later call.
				Bitmap.scratchBitmap = new Bitmap(Application.width, Application.height, true);
				Bitmap.scratchBitmap.hasAlphaChannel = true;
			}
			Bitmap callBitmap = scratchBitmap;
			boolean validCallBitmap = false;
			if (pixelBuffer == null) {} else {
				// Clipping here is against the scratch bitmap, not the target Graphics.
				if (destX >= callBitmap.width || destY >= callBitmap.height || destX < -destW || destY < -destH) {} else {
					int destUtilX, destUtilY, destUtilWidth, destUtilHeight;
					if (destX < 0) {
						sourceX += (0 - destX) * sW / destW;
						destUtilWidth = destW - (0 - destX);
						destUtilX = 0;
					} else {
						destUtilWidth = destW;
						destUtilX = destX;
					}
					if (destY < 0) {
						sourceY += (0 - destY) * sH / destH;
						destUtilHeight = destH - (0 - destY);
						destUtilY = 0;
					} else {
						destUtilHeight = destH;
						destUtilY = destY;
					}
					if (destX + destW > callBitmap.width) {
						destUtilWidth -= (destX + destW) - callBitmap.width;
					}
					if (destY + destH > callBitmap.height) {
						destUtilHeight -= (destY + destH) - callBitmap.height;
					}
					if (destUtilWidth > 0 && destUtilHeight > 0) {
						// The static clip fields keep the filled region for the copy after the
						// loop.
						clipX = destUtilX;
						clipY = destUtilY;
						clipWidth = destUtilWidth;
						clipHeight = destUtilHeight;
						int[] destPixels = callBitmap.pixelBuffer;
						int d = callBitmap.pixelOffset;
						int[] sourcePixels = pixelBuffer;
						int[] alphaPixels = null;
						// The mask is read at the source's index moved by the difference of their offsets.
						int a = 0;
						if (alphaMask != null) {
							alphaPixels = alphaMask.pixelBuffer;
							// Example: source offset 1000 and mask offset 5000 give a = 4000,
							// turning a source index into the mask index at the same pixel.
							a = alphaMask.pixelOffset - pixelOffset;
						}
						int destBitmapWidth = callBitmap.width;
						int sourceBitmapWidth = width;
						int sourceAlpha = 0xFF - alpha;
						int scaleIntX = (sW << 10) / destW; // 1/1024
						int scaleIntY = (sH << 10) / destH; // 1/1024
						// When false, scaled pixels are copied unchanged.
						boolean needModifyDestination = (alphaPixels != null || sourceAlpha != 0xFF);
						int sourceY2 = sourceY * sourceBitmapWidth + pixelOffset + sourceX;
						int y, x;
						int scaleIntFixedX, scaleIntFixedY;
						int destY2, destY1;
						int sourceY1 = -1;
						for (y = 0, scaleIntFixedY = 0, destY2 = destUtilY * destBitmapWidth + d + destUtilX; y < destUtilHeight; y++, destY2 += destBitmapWidth) {
							if (sourceY1 == sourceY2) { // same source row as before: repeat the previous destination row
								System.arraycopy(destPixels, destY2 - destBitmapWidth, destPixels, destY2, destUtilWidth);
							} else {
								if (needModifyDestination) {
									for (destY1 = destY2, x = 0, scaleIntFixedX = (sourceY2 << 10); x < destUtilWidth; x++, scaleIntFixedX += scaleIntX, destY1++) {
										int color1 = sourcePixels[scaleIntFixedX >> 10];
										int alpha2;
										if (alphaPixels != null) {
											alpha2 = Color.getAverage(alphaPixels[(scaleIntFixedX >> 10) + a]);
										} else {
											alpha2 = color1 >> 24;
											if (alpha2 < 0) {
												alpha2 += 256;
											}
										}
										// The RGB is kept, and alpha becomes the mask value (or
										// the pixel's own alpha) times 255 - alpha, shifted right
										// by 8; for example, mask 255 with alpha 0 gives 254.
										destPixels[destY1] = (color1 & 0x00FFFFFF) | ((alpha2 * sourceAlpha >> 8) << 24);
									}
								} else {
									for (destY1 = destY2, x = 0, scaleIntFixedX = (sourceY2 << 10); x < destUtilWidth; x++, scaleIntFixedX += scaleIntX, destY1++) {
										destPixels[destY1] = sourcePixels[scaleIntFixedX >> 10];
									}
								}
								// Remembers the sampled row start so a repeated source row is
								// copied instead of resampled.
								sourceY1 = sourceY2;
							}
							scaleIntFixedY += scaleIntY;
							while (scaleIntFixedY >= (1 << 10)) {
								scaleIntFixedY -= (1 << 10);
								sourceY2 += sourceBitmapWidth;
							}
						}
						validCallBitmap = true;
					}
				}
			}
			if (validCallBitmap) {
				// Source and destination coordinates match because the scratch bitmap uses the
				// same coordinate space as the target.
				scratchBitmap.copyToGraphics(destinationGraphics, clipX, clipY, clipX, clipY, clipWidth, clipHeight);
			}
		} else {
			// Without an Android canvas, nothing is drawn.
			Canvas canvas = destinationGraphics.getAndroidCanvas();
			if (canvas == null) {
				return;
			}
			canvas.save();
			// Scales around the destination origin so the unscaled sW by sH drawRGB covers destW
			// by destH; sW 100 and destW 300 give a factor of 3.
			canvas.scale(((float)destW) / sW, ((float)destH) / sH, destX, destY);
			if (alpha == 0) {
				// Alpha 0 uses the overload without alpha. Transparency is honoured when the
				// bitmap has a color key or an alpha channel.
				destinationGraphics.drawRGB(pixelBuffer, pixelOffset + sourceY * width + sourceX, width, destX, destY, sW, sH, hasTransparentColor || hasAlphaChannel);
			} else {
				destinationGraphics.drawRGB(pixelBuffer, pixelOffset + sourceY * width + sourceX, width, destX, destY, sW, sH, hasTransparentColor || hasAlphaChannel, alpha);
			}
			canvas.restore();
		}
	}

	/**
	 * Fills the whole heap slice through MathUtil.clearBuffer, or the whole surface through
	 * Graphics.
	 */
	public void clear(int color) {
		if (pixelBuffer != null) {
			MathUtil.clearBuffer(pixelBuffer, pixelOffset, pixelNum, color);
		} else {
			graphics.setColor(color);
			graphics.fillRect(0, 0, width, height);
		}
	}

	/**
	 * The heap path rejects empty or outside rectangles, clips, fills the first row and then
	 * duplicates it with arraycopy. The Graphics path fills the rectangle as given.
	 */
	public void clear(int color, int destX, int destY, int destW, int destH) {
		if (pixelBuffer != null) {
			// Uses <= -destW here, so a rectangle ending exactly at column 0 is rejected.
			if (destX >= width || destY >= height || destW <= 0 || destH <= 0 || destX <= -destW || destY <= -destH) {
				return;
			}
			if (destX < 0) {
				destW += destX;
				destX = 0;
			}
			if (destY < 0) {
				destH += destY;
				destY = 0;
			}
			if (destX + destW > width) {
				destW = width - destX;
			}
			if (destY + destH > height) {
				destH = height - destY;
			}
			int o = pixelOffset;
			int sourceY2 = destX + (destY * width + o);
			for (int x = 0; x < destW; x++) {
				pixelBuffer[sourceY2 + x] = color;
			}
			int sourceY1 = sourceY2 + width;
			for (int y = 1; y < destH; y++) {
				System.arraycopy(pixelBuffer, sourceY2, pixelBuffer, sourceY1, destW);
				sourceY1 += width;
			}
		} else {
			graphics.setColor(color);
			graphics.fillRect(destX, destY, destW, destH);
		}
	}

	/**
	 * Only CO_COLADD and CO_COLMULTIPLY change pixels; other indices leave them alone. Pixels
	 * exactly equal to transparentColor are skipped, and the rest get Color.add or Color.multiply
	 * with colorOperator2 and are forced opaque. updateImage then refreshes any cached image.
	 */
	public void colorOperate(int colorOperateIndex, int colorOperator1, int colorOperator2) {
		int j;
		int tc = transparentColor;
		int pos = pixelOffset;
		switch (colorOperateIndex) {
		case CO_COLADD:
			for (j = 0; j < pixelNum; j++) {
				int thisColor = pixelBuffer[pos];
				if (tc != thisColor) {
					pixelBuffer[pos] = Color.add(thisColor, colorOperator2) | 0xFF000000;
				}
				pos++;
			}
			break;
		case CO_COLMULTIPLY:
			for (j = 0; j < pixelNum; j++) {
				int thisColor = pixelBuffer[pos];
				if (tc != thisColor) {
					pixelBuffer[pos] = Color.multiply(thisColor, colorOperator2) | 0xFF000000;
				}
				pos++;
			}
			break;
		default:
			break;
		}
		this.updateImage();
	}

	public void copyToBitmap(Bitmap destinationBitmap) {
		copyToBitmap(destinationBitmap, 0, 0, -1, -1, -1, -1);
	}

	public void copyToBitmap(Bitmap destinationBitmap, int destX, int destY) {
		copyToBitmap(destinationBitmap, destX, destY, -1, -1, -1, -1);
	}

	/**
	 * Copies pixels 1:1 into the clipped destination rectangle; a destination with Graphics is
	 * handed to copyToGraphics. Without a transparent color, whole rows go through arraycopy with
	 * their alpha. With one, pixels whose alpha byte is zero are skipped.
	 */
	public void copyToBitmap(Bitmap destinationBitmap, int destX, int destY, int sourceX, int sourceY, int sourceWidth, int sourceHeight) {
		if (destinationBitmap.graphics != null) {
			copyToGraphics(destinationBitmap.graphics, destX, destY, sourceX, sourceY, sourceWidth, sourceHeight);
			return;
		}
		int dW = destinationBitmap.width, dH = destinationBitmap.height, sW = width, sH = height;
		if (sourceX >= 0 && sourceY >= 0 && sourceWidth >= 0 && sourceHeight >= 0) {
			sW = sourceWidth;
			sH = sourceHeight;
		} else {
			sourceX = 0;
			sourceY = 0;
		}
		// Rejects a zero-size source, or a source that lands wholly outside the destination.
		if (sW <= 0 || sH <= 0 || destX >= dW || destY >= dH || destX < -sW || destY < -sH) {
			return;
		}
		int clipWidth, clipHeight;
		int clipX, clipY;
		// Example: destX -3 moves sourceX 3 to the right and narrows the copy by 3.
		if (destX < 0) {
			clipWidth = sW - (0 - destX);
			clipX = 0;
			sourceX -= destX;
		} else {
			clipWidth = sW;
			clipX = destX;
		}
		if (destY < 0) {
			clipHeight = sH - (0 - destY);
			clipY = 0;
			sourceY -= destY;
		} else {
			clipHeight = sH;
			clipY = destY;
		}
		if (clipX + clipWidth > dW) {
			clipWidth -= (clipX + clipWidth - dW);
		}
		if (clipY + clipHeight > dH) {
			clipHeight -= (clipY + clipHeight - dH);
		}
		if (clipWidth <= 0 || clipHeight <= 0) {
			return;
		}
		int[] destPixels = destinationBitmap.pixelBuffer;
		int d = destinationBitmap.pixelOffset;
		int[] sourcePixels = this.pixelBuffer;
		int sw = width;
		int s = this.pixelOffset;
		int x, y;
		// Row starts in each buffer, each stepped by its own bitmap width.
		int x2, y2 = clipY * dW + d + clipX;
		int x1, y1 = sourceY * sw + s + sourceX;
		if (!hasTransparentColor) {
			for (y = 0; y < clipHeight; y++, y1 += sw, y2 += dW) {
				System.arraycopy(sourcePixels, y1, destPixels, y2, clipWidth);
			}
		} else {
			for (y = 0; y < clipHeight; y++, y1 += sw, y2 += dW) {
				for (x2 = y2, x1 = y1, x = 0; x < clipWidth; x2++, x1++, x++) {
					int color = sourcePixels[x1];
					if ((color >>> 24) != 0) { // check alpha channel
						destPixels[x2] = color;
					}
				}
			}
		}
	}

	public void copyToGraphics(Graphics graphics, int destX, int destY) {
		copyToGraphics(graphics, destX, destY, -1, -1, -1, -1);
	}

	/**
	 * Clamps the source rectangle only at the right and bottom edges; width 100, sourceX 80 and
	 * sourceWidth 50 give sourceW 20. A cached image is drawn when present, so pixel edits show
	 * only after updateImage. Otherwise the pixels go through drawRGB at stride width.
	 */
	public void copyToGraphics(Graphics graphics, int destX, int destY, int sourceX, int sourceY, int sourceWidth, int sourceHeight) {
		int sourceW, sourceH;
		if (sourceX < 0 || sourceY < 0 || sourceWidth < 0 || sourceHeight < 0) {
			sourceW = width;
			sourceH = height;
			sourceY = 0;
			sourceX = 0;
		} else {
			sourceW = sourceWidth;
			sourceH = sourceHeight;
		}
		if (sourceX + sourceW > width) {
			sourceW -= sourceX + sourceW - width;
		}
		if (sourceY + sourceH > height) {
			sourceH -= sourceY + sourceH - height;
		}
		if (image != null) {
			graphics.drawRegion(image, sourceX, sourceY, sourceW, sourceH, 0, destX, destY, Graphics.TOP | Graphics.LEFT);
		} else if (pixelBuffer != null && sourceW != 0 && sourceH != 0) {
			graphics.drawRGB(pixelBuffer, pixelOffset + sourceY * width + sourceX, width, destX, destY, sourceW, sourceH, hasTransparentColor || hasAlphaChannel);
		}
	}

	/**
	 * Builds the image only if none exists; an existing one is kept even after the pixels change,
	 * and updateImage replaces it.
	 */
	public void createImage() {
		if (image == null && pixelBuffer != null) {
			image = new Image(android.graphics.Bitmap.createBitmap(pixelBuffer, pixelOffset, width, width, height, android.graphics.Bitmap.Config.ARGB_8888));
		}
	}

	public void destruct() {
		destruct(false);
	}

	/**
	 * Returns the heap block through Application._freeBlock and drops every storage reference.
	 * keepInitialInfo preserves isInGPU and fileName; textureId is left as it is in both cases.
	 */
	public void destruct(boolean keepInitialInfo) {
		Application._freeBlock(this);
		pixelBuffer = null;
		image = null;
		graphics = null;
		if (!keepInitialInfo) {
			isInGPU = false;
			fileName = null;
		}
	}

	public void drawRect(int color, int destX, int destY, int destW, int destH) {
		paintRect(color, destX, destY, destW, destH, false);
	}

	public void drawRect(int color, int destX, int destY, int destW, int destH, boolean fill) {
		paintRect(color, destX, destY, destW, destH, fill);
	}

	public void fillRect(int color, int destX, int destY, int destW, int destH) {
		paintRect(color, destX, destY, destW, destH, true);
	}

	/**
	 * Forces alpha to 0xFF. A fill covering the whole bitmap goes through clear. Otherwise the
	 * rectangle is clipped, and each side flag records whether that outline edge is inside the
	 * bitmap, so clipped-off sides are not drawn at the border.
	 */
	private void paintRect(int color, int destX, int destY, int destW, int destH, boolean fill) {
		if (destW <= 0 || destH <= 0) {
			return;
		}
		color = (0xFF000000 | color);
		if (destX == 0 && destY == 0 && destW == width && destH == height && fill) {
			this.clear(color);
		} else {
			if (destX >= width || destY >= height || destX + destW <= 0 || destY + destH <= 0) {
				return;
			}
			int clipX, clipY, clipWidth, clipHeight;
			boolean leftOn;
			boolean topOn;
			boolean rightOn;
			boolean bottomOn;
			if (destX < 0) {
				clipX = 0;
				clipWidth = destW - (0 - destX);
				leftOn = false;
			} else {
				clipX = destX;
				clipWidth = destW;
				leftOn = true;
			}
			if (destY < 0) {
				clipY = 0;
				clipHeight = destH - (0 - destY);
				topOn = false;
			} else {
				clipY = destY;
				clipHeight = destH;
				topOn = true;
			}
			//
			if (destX + destW > width) {
				clipWidth -= (destX + destW) - width;
				rightOn = false;
			} else {
				rightOn = true;
			}
			if (destY + destH > height) {
				clipHeight -= (destY + destH) - height;
				bottomOn = false;
			} else {
				bottomOn = true;
			}
			if (pixelBuffer != null) {
				// Index of the clipped rectangle's top-left pixel.
				int pos = clipX + clipY * width + pixelOffset;
				int pos2 = 0;
				if (fill) {
					for (int i = 0; i < clipWidth; i++) {
						pixelBuffer[pos + i] = color;
					}
					pos2 = width;
					// Fill writes one row, then copies it to each following row.
					for (int j = 1; j < clipHeight; j++) {
						System.arraycopy(pixelBuffer, pos, pixelBuffer, pos + pos2, clipWidth);
						pos2 += width;
					}
				} else {
					if (topOn) {
						for (int i = 0; i < clipWidth; i++) {
							pixelBuffer[pos + i] = color;
						}
					}
					if (bottomOn) {
						pos2 = pos + (clipHeight - 1) * width;
						for (int i = 0; i < clipWidth; i++) {
							pixelBuffer[pos2 ] = color;
							pos2++;
						}
					}
					if (leftOn) {
						pos2 = pos;
						// The side loops skip the first and last rows, whose corners the top and
						// bottom edges draw.
						for (int i = 1; i < clipHeight - 1; i++) {
							pos2 += width;
							pixelBuffer[pos2] = color;
						}
					}
					if (rightOn) {
						pos2 = pos + clipWidth - 1;
						for (int i = 1; i < clipHeight - 1; i++) {
							pos2 += width;
							pixelBuffer[pos2] = color;
						}
					}
				}
			} else {
				// The Graphics path draws the clipped rectangle.
				graphics.setColor(color);
				if (fill) {
					graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
				} else {
					graphics.drawRect(clipX, clipY, clipWidth, clipHeight);
				}
			}
		}
	}

	// copies this bitmap's pixels into the destination flipped by mirror mode; transpose swaps rows and columns
	private void transformToBitmap(Bitmap destinationBitmap, int mirror, boolean transpose) {
		// The loops follow the destination size, so a transposed copy needs a destination of
		// height by width.
		int sourceStepY = width;
		int[] sourcePixels = pixelBuffer;
		int s = pixelOffset;
		int destBitmapWidth = destinationBitmap.width;
		int destBitmapHeight = destinationBitmap.height;
		int[] destPixels = destinationBitmap.pixelBuffer;
		int d = destinationBitmap.pixelOffset;
		int sourceStepX;
		// Transposing swaps the steps: moving along a destination row walks down a source column.
		if (transpose) {
			sourceStepX = sourceStepY;
			sourceStepY = 1;
		} else {
			sourceStepX = 1;
		}
		// MIRROR_ALONG_XY reverses rows and columns, which rotates by 180 degrees.
		if (mirror == MIRROR_ALONG_XY) {
			for (int y = 0; y < destBitmapHeight; y++) {
				int pos = s;
				for (int x = 0; x < destBitmapWidth; x++) {
					destPixels[(destBitmapHeight - 1 - y) * destBitmapWidth + d + (destBitmapWidth - 1 - x)] = sourcePixels[pos];
					pos += sourceStepX;
				}
				s += sourceStepY;
			}
		} else {
			// MIRROR_ALONG_X reverses the column order; any other value reverses the row order.
			boolean mirrorX = (mirror == MIRROR_ALONG_X);
			for (int y = 0; y < destBitmapHeight; y++) {
				if (mirrorX) {
					int pos = s;
					for (int x = 0; x < destBitmapWidth; x++) {
						destPixels[y * destBitmapWidth + d + (destBitmapWidth - 1 - x)] = sourcePixels[pos];
						pos += sourceStepX;
					}
				} else {
					int pos = s;
					for (int x = 0; x < destBitmapWidth; x++) {
						destPixels[(destBitmapHeight - 1 - y) * destBitmapWidth + d + x] = sourcePixels[pos];
						pos += sourceStepX;
					}
				}
				s += sourceStepY;
			}
		}
	}

	public void init(int width, int height, boolean createInHeap) {
		init(width, height, createInHeap, null);
	}

	/**
	 * Does nothing once a pixel array exists, so size and storage cannot be changed here. The heap
	 * path requests pixelNum ints through Application._allocBlock, or adopts the given array at
	 * offset 0. Otherwise a mutable Image and its Graphics are created.
	 */
	public void init(int newWidth, int newHeight, boolean createInHeap, int[] existingPixelBuffer) {
		if (pixelBuffer != null) {} else {
			width = newWidth;
			height = newHeight;
			pixelNum = width * height;
			bitsPerPixel = 32;
			if (createInHeap) {
				if (existingPixelBuffer == null) {
					Application._allocBlock(this, pixelNum, false);
				} else {
					pixelBuffer = existingPixelBuffer;
					pixelOffset = 0;
				}
				graphics = null;
			} else {
				image = Image.createImage(width, height);
				graphics = image.getGraphics();
			}
		}
	}

	@Override
	public int getBufferType() {
		return 2;
	}

	@Override
	public Object getBuffer() {
		return pixelBuffer;
	}

	@Override
	public void setBuffer(Object newBuffer) {
		// Any buffer that is not an int[] throws ClassCastException.
		pixelBuffer = (int[])newBuffer;
	}

	@Override
	public int getBufferOffset() {
		return pixelOffset;
	}

	@Override
	public void setBufferOffset(int newOffset) {
		pixelOffset = newOffset;
	}

	@Override
	public int getBufferSize() {
		return pixelNum;
	}

	@Override
	public void setBufferSize(int newBufferSize) {
		pixelNum = newBufferSize;
	}

	/**
	 * alignCorner takes a MIRROR_ALONG_* value, and the destination must match this bitmap's size.
	 */
	public void mirrorToBitmap(Bitmap destinationBitmap, int alignCorner) {
		transformToBitmap(destinationBitmap, alignCorner, false);
	}

	public static final int MIRROR_ALONG_X = 0, MIRROR_ALONG_Y = 1, MIRROR_ALONG_XY = 2;

	/**
	 * A 90-degree rotation needs swapped dimensions: a 3x2 source needs a 2x3 destination.
	 */
	public void rotateToBitmap(Bitmap destinationBitmap, int rotation) {
		if (rotation == ROTATION_180) {
			transformToBitmap(destinationBitmap, MIRROR_ALONG_XY, false);
		} else {
			int alignCorner = ((rotation == ROTATION_RIGHT_90) ? MIRROR_ALONG_X : MIRROR_ALONG_Y);
			transformToBitmap(destinationBitmap, alignCorner, true);
		}
	}

	public void scaleToBitmap(Bitmap destinationBitmap, int destX, int destY, int destW, int destH) {
		scaleToBitmap(destinationBitmap, destX, destY, destW, destH, -1, -1, -1, -1);
	}

	/**
	 * Nearest-neighbour copy without blending. Equal sizes go through copyToBitmap. With a
	 * transparent color, pixels with a zero alpha byte are skipped. Without one, rows repeated by
	 * upscaling are copied from the previous destination row.
	 */
	public void scaleToBitmap(Bitmap destinationBitmap, int destX, int destY, int destW, int destH, int sourceX, int sourceY, int sourceWidth, int sourceHeight) {
		if (destinationBitmap.pixelBuffer == null) {
			scaleToGraphics(destinationBitmap.graphics, destX, destY, destW, destH, sourceX, sourceY, sourceWidth, sourceHeight);
			return;
		}
		if (destW <= 0 || destH <= 0) {
			return;
		}
		int sW = width;
		int sH = height;
		if (sourceX >= 0 && sourceY >= 0 && sourceWidth >= 0 && sourceHeight >= 0) {
			sW = sourceWidth;
			sH = sourceHeight;
		} else {
			sourceX = 0;
			sourceY = 0;
		}
		if (destX >= destinationBitmap.width || destY >= destinationBitmap.height || destX < -destW || destY < -destH) {
			return;
		}
		if (destW == sW && destH == sH) {
			copyToBitmap(destinationBitmap, destX, destY, sourceX, sourceY, sW, sH);
			return;
		}
		int clipWidth;
		int clipHeight;
		int clipX;
		int clipY;
		if (destX < 0) {
			clipWidth = destW - (0 - destX);
			// Example: destX -20, sW 50 and destW 100 give sourceX += 10 and clipWidth 80.
			sourceX += ((0 - destX) * sW) / destW;
			clipX = 0;
		} else {
			clipWidth = destW;
			clipX = destX;
		}
		if (destY < 0) {
			clipHeight = destH - (0 - destY);
			sourceY += ((0 - destY) * sH) / destH;
			clipY = 0;
		} else {
			clipHeight = destH;
			clipY = destY;
		}
		if (clipX + clipWidth > destinationBitmap.width) {
			clipWidth -= ((clipX + clipWidth) - destinationBitmap.width);
		}
		if (clipY + clipHeight > destinationBitmap.height) {
			clipHeight -= ((clipY + clipHeight) - destinationBitmap.height);
		}
		if (clipWidth <= 0 || clipHeight <= 0) {
			return;
		}
		// True when there is no transparent color; only then are destination rows reused.
		boolean copyEveryEdge = (hasTransparentColor == false);
		int scaleIntX;
		int scaleIntY;
		int[] destPixels = destinationBitmap.pixelBuffer;
		int d = destinationBitmap.pixelOffset;
		int[] sourcePixels = pixelBuffer;
		int sourceBitmapWidth = width;
		int destBitmapWidth = destinationBitmap.width;
		int destX2;
		int sourceY2;
		int sourceY1 = -1;
		int destY2;
		int s = pixelOffset;
		scaleIntX = (sW<<10)/destW;
		scaleIntY = (sH<<10)/destH;
		destY2 = clipY*destBitmapWidth + d + clipX;
		sourceY2 = sourceY*sourceBitmapWidth + s + sourceX;
		for(int j=0, sy1 = sourceY1, sy2 = sourceY2, dy2 = destY2, scaleFixedY=0; j<clipHeight; j++){
			destX2 = dy2;
			if (copyEveryEdge == false) {
				for(int sx2 = (sy2<<10),i=0; i<clipWidth; sx2+=scaleIntX, i++, destX2++){
					int color = sourcePixels[sx2>>10];
					if(color>>>24 != 0){
						destPixels[destX2] = color;
					}
				}
			} else {
				// sy1 starts at -1, so the first row is always sampled.
				if(sy1 == sy2){
					System.arraycopy(destPixels, destX2-destBitmapWidth, destPixels, destX2, clipWidth);
				}else{
					for(int sx2 = (sy2<<10),i=0; i<clipWidth; sx2+=scaleIntX, i++, destX2++){
						destPixels[destX2] = sourcePixels[sx2>>10];
					}
					sy1 = sy2;
				}
			}
			scaleFixedY += scaleIntY;
			// Moves down one source row per whole 1024 of accumulated fraction.
			while(scaleFixedY >= (1<<10)){
				scaleFixedY -= (1<<10);
				sy2+=sourceBitmapWidth;
			}
			dy2+=destBitmapWidth;
		}
	}

	public void scaleToGraphics(Graphics graphics, int destX, int destY, int destW, int destH) {
		scaleToGraphics(graphics, destX, destY, destW, destH, -1, -1, -1, -1);
	}

	/**
	 * Equal sizes go through copyToGraphics, which can draw the cached image. Other sizes need a
	 * pixel array, so Image-only bitmaps draw nothing, and the stretch is done by scaling the
	 * canvas around (destX, destY).
	 */
	public void scaleToGraphics(Graphics graphics, int destX, int destY, int destW, int destH, int sourceX, int sourceY, int sourceWidth, int sourceHeight) {
		if (destW <= 0 || destH <= 0) {
			return;
		}
		int sW, sH;
		if (sourceX < 0 || sourceY < 0 || sourceWidth < 0 || sourceHeight < 0) {
			sW = width;
			sH = height;
			sourceY = 0;
			sourceX = 0;
		} else {
			sW = sourceWidth;
			sH = sourceHeight;
		}
		if (destW == sW && destH == sH) {
			copyToGraphics(graphics, destX, destY, sourceX, sourceY, sW, sH);
			return;
		}
		if (pixelBuffer != null) {
			Canvas canvas = graphics.getAndroidCanvas();
			if (canvas == null) {
				return;
			}
			canvas.save();
			canvas.scale(((float)destW) / sW, ((float)destH) / sH, destX, destY);
			graphics.drawRGB(pixelBuffer, pixelOffset + sourceY * width + sourceX, width, destX, destY, sW, sH, hasTransparentColor || hasAlphaChannel);
			canvas.restore();
		}
	}

	public void tileToBitmap(Bitmap destinationBitmap, int destX, int destY, int destW, int destH) {
		tileToBitmap(destinationBitmap, destX, destY, destW, destH, -1, -1, -1, -1);
	}

	/**
	 * Example: destW 250 and sW 100 give i = 2 and x = 50, so tiles go at 0 and 100 at full width
	 * and at 200 at width 50.
	 */
	public void tileToBitmap(Bitmap destinationBitmap, int destX, int destY, int destW, int destH, int sourceX, int sourceY, int sourceWidth, int sourceHeight) {
		int dW = destinationBitmap.width, dH = destinationBitmap.height, sW = width, sH = height;
		if (sourceX >= 0 && sourceY >= 0 && sourceWidth >= 0 && sourceHeight >= 0) {
			sW = sourceWidth;
			sH = sourceHeight;
		} else {
			sourceX = 0;
			sourceY = 0;
		}
		if (sW <= 0 || sH <= 0 || destX >= dW || destY >= dH) {
			return;
		}
		int i = destW / sW, j = destH / sH;
		int x = destW - i * sW, y = destH - j * sH;
		for (int y1 = 0; y1 <= j; y1++) {
			for (int x1 = 0; x1 <= i; x1++) {
				// With no remainder, the last column or row gets size 0, which copyToBitmap
				// rejects.
				copyToBitmap(destinationBitmap, destX + (x1 * sW), destY + (y1 * sH), sourceX, sourceY, (x1 == i) ? x : sW, (y1 == j) ? y : sH);
			}
		}
	}

	public void tileToGraphics(Graphics destinationGraphics, int destX, int destY, int destW, int destH) {
		tileToGraphics(destinationGraphics, destX, destY, destW, destH, 0, 0, -1, -1);
	}

	/**
	 * A width or height of -1 selects the whole bitmap; sW and sH must be nonzero because they
	 * divide. sourceX and sourceY pass through unchanged, and tiles of zero width or height are
	 * skipped.
	 */
	public void tileToGraphics(Graphics destinationGraphics, int destX, int destY, int destW, int destH, int sourceX, int sourceY, int sourceWidth, int sourceHeight) {
		int sW = (sourceWidth == -1) ? width : sourceWidth, sH = (sourceHeight == -1) ? height : sourceHeight;
		int i = destW / sW, j = destH / sH;
		int x = destW - i * sW, y = destH - j * sH;
		for (int j1 = 0; j1 <= j; j1++) {
			for (int i1 = 0; i1 <= i; i1++) {
				int w1 = sW, h1 = sH;
				if (i1 == i) {
					w1 = x;
				}
				if (j1 == j) {
					h1 = y;
				}
				if (w1 != 0 && h1 != 0) {
					copyToGraphics(destinationGraphics, destX + (i1 * sW), destY + (j1 * sH), sourceX, sourceY, w1, h1);
				}
			}
		}
	}

	/**
	 * Replaces the image only when one already exists; bitmaps without one need createImage.
	 */
	public void updateImage() {
		if (image == null || pixelBuffer == null) {} else {
			Image newImage = new Image(android.graphics.Bitmap.createBitmap(pixelBuffer, pixelOffset, width, width, height, android.graphics.Bitmap.Config.ARGB_8888));
			image = newImage;
		}
	}

}
