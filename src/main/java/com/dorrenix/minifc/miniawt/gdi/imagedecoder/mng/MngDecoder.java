package com.dorrenix.minifc.miniawt.gdi.imagedecoder.mng;

import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.miniawt.gdi.imagedecoder.FrameSequence;
import com.dorrenix.minifc.miniawt.gdi.Color;
import com.dorrenix.minifc.miniawt.gdi.imagedecoder.png.PngDecoder;
import com.dorrenix.minifc.ministl.MathUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Decodes MNG animations made of PNG datastreams. Each embedded PNG is one frame: it is decoded
 * through PngDecoder and drawn over the previous frame at the offset of the last DEFI chunk, on a
 * canvas of the MHDR size. A frame lasts the FRAM interframe delay (one tick until a FRAM sets
 * one) divided by the MHDR ticks per second.
 */
public final class MngDecoder {
	/**
	 * The 8-byte signatures as big-endian longs, as readLong reads them.
	 */
	private static final long MNG_SIGNATURE = 0x8A4D4E470D0A1A0AL;
	private static final long PNG_SIGNATURE = 0x89504E470D0A1A0AL;
	/**
	 * Chunk types are four ASCII bytes, read here with readInt.
	 */
	private static final int MHDR = 0x4D484452, FRAM = 0x4652414D, DEFI = 0x44454649;
	private static final int IHDR = 0x49484452, IEND = 0x49454E44, MEND = 0x4D454E44;

	/**
	 * Frames of the last decode that was given no bitmap; never empty.
	 */
	private static Bitmap[] allFrames = new Bitmap[] { new Bitmap() };

	public static Bitmap[] getAllFrames() {
		return allFrames;
	}

	/**
	 * With a bitmap the first frame is decoded into it; with null every frame is kept for
	 * getAllFrames().
	 */
	public static void decode(InputStream inputStream, Bitmap bitmap) {
		Bitmap[] frames = FrameSequence.decode(inputStream, bitmap, MngDecoder::readFrames);
		if (bitmap == null) {
			allFrames = frames;
		}
	}

	private static void readFrames(DataInputStream in, Bitmap target, Vector frames) throws IOException {
		if (in.readLong() != MNG_SIGNATURE) {
			throw new IOException("Not an MNG image");
		}
		// A frame that comes before any MHDR is dropped, because canvas is still null.
		int width = 0, height = 0, ticksPerSecond = 1, delay = 1, left = 0, top = 0;
		int[] canvas = null;
		ByteArrayOutputStream png = null;

		// A stream that ends before MEND throws EOFException, which FrameSequence catches, keeping
		// the frames made so far.
		for (int chunkType = 0; chunkType != MEND; ) {
			int length = in.readInt();
			chunkType = in.readInt();
			byte[] data = new byte[length];
			in.readFully(data);
			// The CRC is kept only to copy it into the rebuilt PNG.
			int crc = in.readInt();
			DataInputStream fields = new DataInputStream(new ByteArrayInputStream(data));

			// An embedded PNG datastream runs from IHDR to IEND
			if (chunkType == IHDR) {
				// A fresh buffer gets the PNG signature, so PngDecoder sees a standalone file.
				png = new ByteArrayOutputStream();
				new DataOutputStream(png).writeLong(PNG_SIGNATURE);
			}
			// Runs before the IEND branch, so IEND itself is copied in.
			if (png != null) {
				DataOutputStream chunk = new DataOutputStream(png);
				chunk.writeInt(length);
				chunk.writeInt(chunkType);
				chunk.write(data);
				chunk.writeInt(crc);
			}

			if (chunkType == MHDR) {
				width = fields.readInt();
				height = fields.readInt();
				// A zero rate becomes 1, so the frame time division is defined.
				ticksPerSecond = Math.max(fields.readInt(), 1);
				// Starts at zero alpha, fully transparent.
				canvas = new int[width * height];
			} else if (chunkType == FRAM && length > 1) {
				// framing mode, a zero-terminated name, four change flags, then the delay
				fields.readUnsignedByte();
				// Skips the name up to its zero terminator.
				while (fields.available() > 0 && fields.readUnsignedByte() != 0) {
				}
				// The delay is read only when the first change flag is set and 8 bytes remain. For
				// example, 1, 0, 2, 0, 0, 0 followed by 0, 0, 0, 50 sets a delay of 50.
				if (fields.available() >= 8 && fields.readUnsignedByte() != 0) {
					fields.skipBytes(3);
					delay = fields.readInt();
				}
			} else if (chunkType == DEFI && length >= 12) {
				// The first four bytes are skipped; the offsets are signed.
				fields.skipBytes(4);
				left = fields.readInt();
				top = fields.readInt();
			} else if (chunkType == IEND && png != null) {
				Image layer = PngDecoder.decode(new ByteArrayInputStream(png.toByteArray()));
				// Cleared before the checks, so a failed layer is not carried into the next one.
				png = null;
				if (layer == null || canvas == null) {
					continue;
				}
				drawLayer(layer, canvas, width, height, left, top);

				Bitmap frame = target != null ? target : new Bitmap();
				frame.init(width, height, true);
				MathUtil.copyBuffer(frame.pixelBuffer, frame.pixelOffset, canvas, 0, canvas.length);
				// Stops at the first pixel that is not fully opaque.
				for (int i = 0; i < canvas.length && !frame.hasAlphaChannel; i++) {
					frame.hasAlphaChannel = (canvas[i] >>> 24) != 0xFF;
				}
				// 50 ticks at 100 per second is 0.5 s; the default single tick gives 0.01 s.
				frame.frameTime = (float) delay / ticksPerSecond;
				if (target != null) {
					return;
				}
				frames.addElement(frame);
			}
		}
	}

	// Draws the layer over the canvas: its alpha weighs its colour against an opaque canvas below.
	private static void drawLayer(Image layer, int[] canvas, int width, int height, int left, int top) {
		int layerWidth = layer.getWidth();
		int layerHeight = layer.getHeight();
		int[] pixels = new int[layerWidth * layerHeight];
		layer.getRGB(pixels, 0, layerWidth, 0, 0, layerWidth, layerHeight);
		// Negative offsets start at the first layer pixel that lands on the canvas; the canvas
		// edges clip the rest.
		for (int y = Math.max(0, -top); y < layerHeight && top + y < height; y++) {
			for (int x = Math.max(0, -left); x < layerWidth && left + x < width; x++) {
				int pixel = pixels[y * layerWidth + x];
				int alpha = pixel >>> 24;
				int position = (top + y) * width + left + x;
				// An opaque layer pixel, or an empty canvas pixel, is copied as is. A layer alpha
				// of 0 leaves the canvas; anything else mixes, keeping the canvas alpha.
				if (alpha == 0xFF || (canvas[position] >>> 24) == 0) {
					canvas[position] = pixel;
				} else if (alpha != 0) {
					canvas[position] = Color.modulate(pixel, canvas[position], alpha);
				}
			}
		}
	}
}
