/*
 * Gets images and their transparency data from PNG streams: decode hands the whole stream to the
 * platform's Image.createImage, while getTransparencyInfo reads the PNG chunk list itself up to
 * the first IDAT chunk. From those chunks it learns the colour type, the palette and any tRNS
 * chunk, then sets the transparency flags on a Bitmap. The palette goes into a static scratch
 * block, shared across calls, which is freed once the chunk scan ends.
 */
package com.dorrenix.minifc.miniawt.gdi.imagedecoder.png;

import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.miniawt.gdi.Color;
import com.dorrenix.minifc.ministl.XBufBlock;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngDecoder {
	private static XBufBlock scratchBlock = new XBufBlock(2); // for reusing palette block

	/**
	 * Returns null when the platform throws IOException, after printing its stack trace.
	 */
	public static Image decode(InputStream inputStream) {
		Image image = null;
		
		try {
			if (false) {
				throw (IOException) null;
			}
			image = Image.createImage(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return image;
	}
	
	public static void getTransparencyInfo(Bitmap bitmap, DataInputStream dataInput) {
		byte colorType = 3;
		boolean hasTransparentColor = false;
		int transparentColor = 0;
		int[] palette = null;
		int paletteSize = 0;
		
		try {
			// The eight leading bytes must equal the fixed signature value; otherwise the method
			// returns at once and leaves the bitmap's flags untouched.
			long header = dataInput.readLong();
			if (header != -8552249625308161526L)
				return;
			
			while (true) {
				int dataLength = dataInput.readInt();
				int blockType = dataInput.readInt();
				
				if (blockType == 1229472850) // IHDR
				{
					// IHDR holds 4+4+1 bytes of width, height and bit depth before the colour
					// type, then 3 bytes of compression, filter and interlace methods, 13 bytes in
					// all.
					dataInput.skip(9);
					colorType = dataInput.readByte();
					dataInput.skip(3);
				}
				else if (blockType == 1229278788) // IDAT
					break;
				else if (blockType == 1347179589) // PLTE
				{
					// Three bytes per entry, so a 48-byte PLTE gives 16 colours, stored from
					// scratchBlock.offset onward.
					int colorCount = dataLength / 3;
					
					if (dataLength < 0 || colorCount > 256)
						break;
					
					scratchBlock.alloc(colorCount);
					paletteSize = colorCount;
					palette = (int[]) scratchBlock.buffer;
					for (int idx = scratchBlock.offset; idx < scratchBlock.offset + colorCount; idx++)
						palette[idx] = Color.getColor(dataInput.readUnsignedByte(), dataInput.readUnsignedByte(), dataInput.readUnsignedByte());
				}
				else if (blockType == 1951551059) // tRNS
				{
					if (colorType == 3)
					{
						if (palette == null || dataLength < 1 || dataLength > paletteSize)
							break;
						hasTransparentColor = true;
						// The palette entry at index dataLength - 1 becomes the transparent colour
						// (a 4-byte tRNS picks entry 3); the tRNS bytes themselves are not read
						// here.
						transparentColor = palette[dataLength - 1 + scratchBlock.offset];
						hasTransparentColor = true;
					}
					else
					{
						dataInput.skip(dataLength);
					}
				}
				else
					dataInput.skip(dataLength);

				// Consumes the 4-byte CRC that follows each chunk's data.
				dataInput.readInt();
				
				if (hasTransparentColor && (palette != null || colorType != 3))
					break;
			}
			
			dataInput.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		scratchBlock.free();
		// Runs after the loop ends or after an IOException: colour type 6 sets hasAlphaChannel,
		// type 3 copies the tRNS result, and other types leave both flags false.
		bitmap.hasTransparentColor = false;
		bitmap.hasAlphaChannel = false;
		
		if (colorType != 2) {
			if (colorType == 6)
				bitmap.hasAlphaChannel = true;
			else if (colorType == 3) {
				bitmap.hasTransparentColor = hasTransparentColor;
				bitmap.transparentColor = transparentColor;
			}
		}
	}
}
