/*
 * Decodes a GIF stream into 0xAARRGGBB bitmaps. FrameSequence.decode hands the data stream to
 * readFrames and closes it afterwards. readFrames reads the header and any global colour table,
 * then walks the blocks: a graphic control extension sets the disposal, delay and transparent
 * index for the next image, and each image's LZW data is expanded by decodeLzw and painted onto
 * one canvas that persists across images. With a target bitmap the first image ends the decode;
 * otherwise every composited frame replaces the static allFrames.
 */
package com.dorrenix.minifc.miniawt.gdi.imagedecoder.gif;

import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.miniawt.gdi.imagedecoder.FrameSequence;
import com.dorrenix.minifc.ministl.MathUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Decodes GIF87a/GIF89a images. Every frame is composited at the full logical screen size, its
 * pixels are 0xAARRGGBB, and transparency is binary: a transparent pixel is written as
 * TRANSPARENT_PIXEL, which is then the bitmap's transparentColor.
 */
public final class GifDecoder {
	/**
	 * Zero is also the default of a new int array, so the canvas starts out fully transparent.
	 */
	private static final int TRANSPARENT_PIXEL = 0x00000000;
	/**
	 * This is the 12-bit code limit: the table stops growing at 4096 entries and codeSize never
	 * passes 12.
	 */
	private static final int MAX_CODES = 4096;

	/**
	 * Frames of the last decode that was given no bitmap; never empty.
	 */
	private static Bitmap[] allFrames = new Bitmap[] { new Bitmap() };

	/**
	 * Returns the shared static array itself, which the next decode given a null bitmap replaces.
	 */
	public static Bitmap[] getAllFrames() {
		return allFrames;
	}

	/**
	 * With a bitmap the first image is decoded into it; with null every frame is kept for
	 * getAllFrames().
	 */
	public static void decode(InputStream inputStream, Bitmap bitmap) {
		// FrameSequence returns null when a bitmap was given, so allFrames is only replaced when
		// every frame was kept.
		Bitmap[] frames = FrameSequence.decode(inputStream, bitmap, GifDecoder::readFrames);
		if (bitmap == null) {
			allFrames = frames;
		}
	}

	/**
	 * The low byte comes first: bytes 0x04, 0x01 give 0x0104, that is 260.
	 */
	private static int readShort(DataInputStream in) throws IOException {
		return in.readUnsignedByte() | (in.readUnsignedByte() << 8);
	}

	private static int[] readColorTable(DataInputStream in, int packed) throws IOException {
		// The low three bits give the size: 0 gives 2 entries and 7 gives 256, at three RGB bytes
		// each. Alpha is forced to 0xFF, so a palette colour can never equal TRANSPARENT_PIXEL.
		int[] table = new int[2 << (packed & 7)];
		for (int i = 0; i < table.length; i++) {
			table[i] = 0xFF000000 | (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
		}
		return table;
	}

	// Concatenates data sub-blocks up to the zero-length terminator
	private static byte[] readSubBlocks(DataInputStream in) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] block = new byte[255];
		// The size byte is at most 255, which is why block has that size; a stream ending before
		// the terminator throws from readUnsignedByte.
		for (int size = in.readUnsignedByte(); size != 0; size = in.readUnsignedByte()) {
			in.readFully(block, 0, size);
			data.write(block, 0, size);
		}
		return data.toByteArray();
	}

	private static void readFrames(DataInputStream in, Bitmap target, Vector frames) throws IOException {
		byte[] signature = new byte[6];
		in.readFully(signature);
		if (signature[0] != 'G' || signature[1] != 'I' || signature[2] != 'F') {
			throw new IOException("Not a GIF image");
		}
		int width = readShort(in);
		int height = readShort(in);
		int packed = in.readUnsignedByte();
		in.readUnsignedByte(); // background colour index
		in.readUnsignedByte(); // pixel aspect ratio
		// Bit 0x80 flags a global table; without one, an image with no local table paints nothing
		// because of the colors != null test.
		int[] globalColors = (packed & 0x80) != 0 ? readColorTable(in, packed) : null;

		int[] canvas = new int[width * height]; // all TRANSPARENT_PIXEL
		// These hold the last graphic control extension's values and are reset once each image has
		// been emitted.
		int disposal = 0, delay = 0, transparentIndex = -1;
		// Sticky: once any image had a transparent index, every later frame is flagged, since the
		// canvas may still hold transparent pixels.
		boolean anyTransparency = false;

		// in.read() gives -1 at the end of the stream, which ends the loop just as the 0x3B
		// trailer does.
		for (int blockType = in.read(); blockType != 0x3B && blockType != -1; blockType = in.read()) {
			if (blockType == 0x21) {
				int label = in.readUnsignedByte();
				// The sub-blocks of every extension are read, known or not, so the stream ends up
				// just past it.
				byte[] data = readSubBlocks(in);
				if (label == 0xF9 && data.length >= 4) { // graphic control extension
					// Example: packed byte 0x09 gives disposal (0x09 >> 2) & 7 = 2 and sets the
					// transparent flag bit 1.
					disposal = (data[0] >> 2) & 7;
					delay = (data[1] & 0xFF) | ((data[2] & 0xFF) << 8);
					transparentIndex = (data[0] & 1) != 0 ? (data[3] & 0xFF) : -1;
				}
				continue;
			}
			// The IOException is caught by FrameSequence, which keeps the frames added so far.
			if (blockType != 0x2C) {
				throw new IOException("Unknown GIF block " + blockType);
			}
			int left = readShort(in);
			int top = readShort(in);
			int frameWidth = readShort(in);
			int frameHeight = readShort(in);
			int framePacked = in.readUnsignedByte();
			int[] colors = (framePacked & 0x80) != 0 ? readColorTable(in, framePacked) : globalColors;
			int minCodeSize = in.readUnsignedByte();
			// decodeLzw always returns frameWidth * frameHeight indices, padded with zeros when
			// the data runs short.
			byte[] indices = decodeLzw(readSubBlocks(in), minCodeSize, frameWidth * frameHeight);
			// Disposal 3 needs the canvas as it was before this image, so a copy is taken before
			// painting.
			int[] previous = disposal == 3 ? canvas.clone() : null;

			anyTransparency |= transparentIndex != -1;
			boolean interlaced = (framePacked & 0x40) != 0;
			for (int i = 0, pass = 0, row = 0; i < frameHeight; i++) {
				int y = top + (interlaced ? row : i);
				for (int x = 0; x < frameWidth; x++) {
					int index = indices[i * frameWidth + x] & 0xFF;
					// Transparent indices leave the canvas as it was, so the previous frame shows
					// through; pixels past the screen and indices past the table are skipped.
					if (index != transparentIndex && y < height && left + x < width && colors != null && index < colors.length) {
						canvas[y * width + left + x] = colors[index];
					}
				}
				if (interlaced) {
					// Rows come every 8th from 0, every 8th from 4, every 4th from 2, every 2nd from 1
					row += pass == 0 || pass == 1 ? 8 : (pass == 2 ? 4 : 2);
					// Advances through passes until row fits. With frameHeight 3: row 0, then 8
					// and 4 are too large, so 2, then 6 gives 1; the order is 0, 2, 1.
					while (row >= frameHeight && pass < 3) {
						pass++;
						row = pass == 1 ? 4 : (pass == 2 ? 2 : 1);
					}
				}
			}

			Bitmap frame = target != null ? target : new Bitmap();
			frame.init(width, height, true);
			MathUtil.copyBuffer(frame.pixelBuffer, frame.pixelOffset, canvas, 0, canvas.length);
			frame.hasTransparentColor = anyTransparency;
			frame.transparentColor = TRANSPARENT_PIXEL;
			// The delay is in hundredths of a second: 25 gives 0.25.
			frame.frameTime = delay / 100.0f;
			// The rest of the stream is left unread; FrameSequence closes it.
			if (target != null) {
				return;
			}
			frames.addElement(frame);

			// Only this image's rectangle, clipped to the screen, is cleared.
			if (disposal == 2) { // restore to background
				for (int y = top; y < top + frameHeight && y < height; y++) {
					for (int x = left; x < left + frameWidth && x < width; x++) {
						canvas[y * width + x] = TRANSPARENT_PIXEL;
					}
				}
			} else if (previous != null) {
				canvas = previous;
			}
			// An image with no graphic control extension of its own thus gets no disposal, no
			// delay and no transparency.
			disposal = 0;
			delay = 0;
			transparentIndex = -1;
		}
	}

	// Variable-length-code LZW, as GIF stores its colour indices
	private static byte[] decodeLzw(byte[] data, int minCodeSize, int pixelCount) {
		byte[] pixels = new byte[pixelCount];
		// For minCodeSize 2: clear code 4, end code 5, first free code 6, and codes start 3 bits
		// wide.
		int clearCode = 1 << minCodeSize;
		int codeSize = minCodeSize + 1;
		int nextCode = clearCode + 2;
		short[] prefix = new short[MAX_CODES];
		byte[] suffix = new byte[MAX_CODES];
		byte[] stack = new byte[MAX_CODES + 1];
		for (int i = 0; i < clearCode; i++) {
			suffix[i] = (byte) i;
		}
		int bits = 0, datum = 0, position = 0, count = 0;
		int oldCode = -1, first = 0;
		while (count < pixelCount) {
			// Codes are packed from the low bit, so each new byte is placed above the bits already
			// held.
			while (bits < codeSize) {
				if (position >= data.length) {
					return pixels;
				}
				datum |= (data[position++] & 0xFF) << bits;
				bits += 8;
			}
			int code = datum & ((1 << codeSize) - 1);
			datum >>>= codeSize;
			bits -= codeSize;
			// Resets the table and the code width; oldCode -1 makes the next code be emitted
			// directly.
			if (code == clearCode) {
				codeSize = minCodeSize + 1;
				nextCode = clearCode + 2;
				oldCode = -1;
				continue;
			}
			if (code == clearCode + 1) { // end of information
				break;
			}
			if (oldCode == -1) {
				pixels[count++] = suffix[code];
				oldCode = first = code;
				continue;
			}
			int inCode = code;
			int top = 0;
			if (code >= nextCode) { // the code being defined: previous string plus its first index
				stack[top++] = (byte) first;
				code = oldCode;
			}
			// The string is found by walking prefix links, pushing suffixes in reverse order until
			// a root index is reached.
			while (code >= clearCode) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xFF;
			stack[top++] = (byte) first;
			if (nextCode < MAX_CODES) {
				prefix[nextCode] = (short) oldCode;
				suffix[nextCode] = (byte) first;
				nextCode++;
				// The width grows when nextCode reaches the current limit: at codeSize 3, nextCode
				// 8 makes it 4.
				if (nextCode == (1 << codeSize) && codeSize < 12) {
					codeSize++;
				}
			}
			// The code as read, not the root reached by the walk, becomes the prefix of the next
			// entry.
			oldCode = inCode;
			// The stack pops back into stream order; output past pixelCount is dropped.
			while (top > 0 && count < pixelCount) {
				pixels[count++] = stack[--top];
			}
		}
		return pixels;
	}
}
