/*
 * Robolectric tests of the graphics layer: colour parsing and Color's channel arithmetic, the GIF,
 * MNG and JPEG decoders fed with images built here through ImageIO or by hand, masked blends,
 * clearing, tiling, scaling, wrapped bitmap-font and platform-font text, and sprite texture
 * transparency. Expected values are traced from the encoded inputs.
 */
package com.dorrenix.minifc.miniawt.gdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.gdi.imagedecoder.gif.GifDecoder;
import com.dorrenix.minifc.miniawt.gdi.imagedecoder.jpg.JpegDecoder;
import com.dorrenix.minifc.miniawt.gdi.imagedecoder.mng.MngDecoder;
import com.dorrenix.minifc.ministl.StrBuf;
import com.dorrenix.smartbunny.reversi.App;
import com.dorrenix.smartbunny.reversi.MidletTestRunner;
import com.dorrenix.smartbunny.reversi.Start;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidletTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {
	/**
	 * RGB without alpha; tests OR in 0xFF000000 when comparing raw pixel buffers.
	 */
	private static final int RED = 0xFF0000, BLUE = 0x0000FF, GREEN = 0x00FF00;

	@Before
	public void createApplication() {
		// The engine's buffers are handed out by the Application, which App's constructor makes.
		Robolectric.buildActivity(App.class);
	}

	@Test
	public void templateColoursAreRgbWithoutAlpha() {
		// Semicolon-separated decimal channels: 100 is 0x64.
		assertEquals(0x006400, StrBuf.newInstance("0;100;0").toColor());
		// White must not read as -1, which means "no colour".
		assertEquals(0x00FFFFFF, StrBuf.newInstance("255;255;255").toColor());
		// A hex string is not read as a colour and gives -1.
		assertEquals(-1, StrBuf.newInstance("0x00FF00").toColor());
		// The RGB bits flip (0xFF00FF becomes 0x00FF00) and alpha 0x7F stays.
		assertEquals(0x7F00FF00, Color.getNegative(0x7FFF00FF));
		// (255 + 0 + 0) / 3 = 85.
		assertEquals(85, Color.getAverage(0xFF0000));
	}

	@Test
	public void channelArithmeticClampsEachChannel() {
		// The bevel of a sprite frame: lighter and darker by 0x404040.
		assertEquals(0xFFFF40, Color.add(0xF0F000, 0x404040));
		// 0x10 - 0x40 and 0x20 - 0x40 clamp to 0; 0x50 - 0x40 is 0x10.
		assertEquals(0x001000, Color.sub(0x105020, 0x404040));
		// Each channel times 0xFF, divided by 0xFF, is unchanged.
		assertEquals(0x804020, Color.multiply(0x804020, 0xFFFFFF));
		// 0x80 * 0x80 / 255 = 64 = 0x40, 0x40 * 0x80 / 255 = 32 = 0x20, blue times 0 is 0; the
		// 0xFEFEFE mask hides the lowest bit so rounding may differ by one.
		assertEquals(0x402000, Color.multiply(0x804020, 0x808000) & 0xFEFEFE);
	}

	@Test
	public void modulateWeighsTheFirstColourAndKeepsTheSecondAlpha() {
		// A fade passes (fade colour, pixel, percent): 0 leaves the pixel, 255 is the fade colour.
		assertEquals(0xFF123456, Color.modulate(0x000000, 0xFF123456, 0));
		// Weight 255 takes the first colour's RGB of zero but keeps the second's alpha 0xFF.
		assertEquals(0xFF000000, Color.modulate(0x000000, 0xFF123456, 255));
		// Alpha 0x80 of the second colour is kept even though the first colour has none.
		assertEquals(0x80FF00FF, Color.modulate(0xFFFFFF, 0x80FF00FF, 0));
		// (255 * 128 + 0 * 127) / 255 = 128 = 0x80 per channel; alpha comes from the second
		// colour, 0.
		assertEquals(0x00808080, Color.modulate(0xFFFFFF, 0x000000, 128) & 0x00FEFEFE);
	}

	// Two 4x3 frames: the first red with a transparent top-left pixel, the second blue.
	private static byte[] twoFrameGif() throws IOException {
		// Four entries: 0 red, 1 blue, 2 green, 3 black; index 3 is marked transparent in the
		// first frame.
		IndexColorModel palette = new IndexColorModel(8, 4, new byte[] { (byte) 255, 0, 0, 0 },
				new byte[] { 0, 0, (byte) 255, 0 }, new byte[] { 0, (byte) 255, 0, 0 });
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MemoryCacheImageOutputStream output = new MemoryCacheImageOutputStream(bytes);
		writer.setOutput(output);
		// A write sequence puts both images in one GIF stream.
		writer.prepareWriteSequence(null);
		for (int frame = 0; frame < 2; frame++) {
			BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_BYTE_INDEXED, palette);
			for (int y = 0; y < 3; y++) {
				for (int x = 0; x < 4; x++) {
					// Frame 0 is index 0 (red) except index 3 at (0, 0); frame 1 is all index 1
					// (blue).
					image.getRaster().setSample(x, y, 0, frame == 0 ? ((x | y) == 0 ? 3 : 0) : 1);
				}
			}
			IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
			IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_gif_image_1.0");
			IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
			// Hundredths of a second: these decode to 0.10 and 0.25.
			control.setAttribute("delayTime", frame == 0 ? "10" : "25");
			control.setAttribute("transparentColorFlag", frame == 0 ? "TRUE" : "FALSE");
			control.setAttribute("transparentColorIndex", "3");
			metadata.setFromTree("javax_imageio_gif_image_1.0", root);
			writer.writeToSequence(new IIOImage(image, null, metadata), null);
		}
		writer.endWriteSequence();
		output.close();
		return bytes.toByteArray();
	}

	@Test
	public void gifFirstImageGoesIntoTheGivenBitmap() throws IOException {
		Bitmap bitmap = new Bitmap();
		// A given bitmap receives only the first image.
		GifDecoder.decode(new ByteArrayInputStream(twoFrameGif()), bitmap);
		assertEquals(4, bitmap.width);
		assertEquals(3, bitmap.height);
		assertTrue(bitmap.hasTransparentColor);
		// The transparent top-left pixel equals transparentColor and has alpha 0.
		assertEquals(bitmap.transparentColor, bitmap.pixelBuffer[bitmap.pixelOffset]);
		assertEquals(0, bitmap.pixelBuffer[bitmap.pixelOffset] >>> 24);
		// Offset 2 * 4 + 3 is the last pixel, at row 2, column 3.
		assertEquals(0xFF000000 | RED, bitmap.pixelBuffer[bitmap.pixelOffset + 2 * 4 + 3]);
	}

	@Test
	public void gifAllFramesKeepTheirTimesAndComposite() throws IOException {
		GifDecoder.decode(new ByteArrayInputStream(twoFrameGif()), null);
		Bitmap[] frames = GifDecoder.getAllFrames();
		assertEquals(2, frames.length);
		assertEquals(0.10f, frames[0].frameTime, 1e-6);
		assertEquals(0.25f, frames[1].frameTime, 1e-6);
		// Frame 1 covers the whole canvas, so its top-left is blue although frame 0 left it
		// transparent.
		assertEquals(0xFF000000 | BLUE, frames[1].pixelBuffer[frames[1].pixelOffset]);
		// A missing resource decodes to one empty frame, never to none.
		GifDecoder.decode(null, null);
		assertEquals(1, GifDecoder.getAllFrames().length);
	}

	/**
	 * A chunk is its length, type, data, then a CRC-32 over type and data, all big-endian.
	 */
	private static void writeChunk(DataOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	private static byte[] ints(int... values) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int value : values) {
			out.writeInt(value);
		}
		return bytes.toByteArray();
	}

	// A 6x4 MNG at 100 ticks per second: a 6x4 green frame, then a 2x2 red layer at (4, 2) held
	// for 50 ticks.
	private static byte[] twoFrameMng() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(0x8A4D4E470D0A1A0AL);
		// Width 6, height 4, 100 ticks per second; the decoder reads only these three of the ints.
		writeChunk(out, "MHDR", ints(6, 4, 100, 0, 2, 0, 1));
		int[][] layers = { { 6, 4, GREEN, 0, 0 }, { 2, 2, RED, 4, 2 } };
		for (int[] layer : layers) {
			if (layer == layers[1]) {
				// Framing mode 1, an empty name ended by 0, a nonzero flag so the delay is read,
				// three more flag bytes skipped, then the int 50.
				writeChunk(out, "FRAM", new byte[] { 1, 0, 2, 0, 0, 0, 0, 0, 0, 50 });
				ByteArrayOutputStream defi = new ByteArrayOutputStream();
				// The four bytes the decoder skips, then left 4 and top 2.
				defi.write(new byte[4]);
				defi.write(ints(layer[3], layer[4]));
				writeChunk(out, "DEFI", defi.toByteArray());
			}
			BufferedImage image = new BufferedImage(layer[0], layer[1], BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < layer[1]; y++) {
				for (int x = 0; x < layer[0]; x++) {
					image.setRGB(x, y, layer[2]);
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			byte[] data = png.toByteArray();
			// The 8-byte PNG signature is dropped because the decoder writes its own before each
			// IHDR.
			out.write(data, 8, data.length - 8);
		}
		writeChunk(out, "MEND", new byte[0]);
		return bytes.toByteArray();
	}

	@Test
	public void mngFramesAreDrawnOverEachOtherAtTheirOffsets() throws IOException {
		Bitmap first = new Bitmap();
		MngDecoder.decode(new ByteArrayInputStream(twoFrameMng()), first);
		assertEquals(6, first.width);
		assertEquals(4, first.height);
		// Offset 5 is row 0, column 5.
		assertEquals(0xFF000000 | GREEN, first.pixelBuffer[first.pixelOffset + 5]);
		// Every canvas pixel is opaque, so no alpha channel is reported.
		assertFalse(first.hasAlphaChannel);

		MngDecoder.decode(new ByteArrayInputStream(twoFrameMng()), null);
		Bitmap[] frames = MngDecoder.getAllFrames();
		assertEquals(2, frames.length);
		// The first frame uses the default delay of 1 tick, 1 / 100 = 0.01; the second uses 50 /
		// 100 = 0.5.
		assertEquals(0.01f, frames[0].frameTime, 1e-6);
		assertEquals(0.5f, frames[1].frameTime, 1e-6);
		int[] pixels = frames[1].pixelBuffer;
		int offset = frames[1].pixelOffset;
		// Row 2, column 3 lies left of the red layer at x 4 and 5 and keeps the green of the frame
		// before.
		assertEquals(0xFF000000 | GREEN, pixels[offset + 2 * 6 + 3]);
		assertEquals(0xFF000000 | RED, pixels[offset + 2 * 6 + 4]);
		// Row 3, column 5 is the layer's bottom-right pixel.
		assertEquals(0xFF000000 | RED, pixels[offset + 3 * 6 + 5]);
	}

	@Test
	public void baselineJpegDecodes() throws IOException {
		// 32x16, red on the left half and blue on the right, as a JFIF baseline with subsampling.
		BufferedImage image = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 32; x++) {
				image.setRGB(x, y, x < 16 ? RED : BLUE);
			}
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		final int[] size = new int[2];
		final int[] pixels = new int[32 * 16];
		new JpegDecoder().decode(new ByteArrayInputStream(jpeg.toByteArray()), new JpegDecoder.PixelArray() {
			public void setPixel(int x, int y, int color) {
				// Coordinates outside 32x16 are ignored so the array is never overrun.
				if (x < 32 && y < 16) {
					pixels[y * 32 + x] = color;
				}
			}

			public void setSize(int w, int h) {
				size[0] = w;
				size[1] = h;
			}
		});
		assertEquals(32, size[0]);
		assertEquals(16, size[1]);
		// Both samples sit well away from the colour edge at x = 16; JPEG is lossy, so channels
		// are checked against ranges.
		int left = pixels[8 * 32 + 4];
		int right = pixels[8 * 32 + 28];
		assertTrue(Integer.toHexString(left), ((left >> 16) & 0xFF) > 200 && (left & 0xFF) < 60);
		assertTrue(Integer.toHexString(right), (right & 0xFF) > 200 && ((right >> 16) & 0xFF) < 60);

		// A file cut off inside its image data decodes as far as it goes.
		byte[] whole = jpeg.toByteArray();
		int scan = 0;
		// Finds the bytes 0xFF 0xDA, the start-of-scan marker.
		while ((whole[scan] & 0xFF) != 0xFF || (whole[scan + 1] & 0xFF) != 0xDA) {
			scan++;
		}
		// Keeping 20 bytes past the marker leaves the frame header whole, so setSize still gets
		// the width.
		byte[] cut = java.util.Arrays.copyOf(whole, scan + 20);
		size[0] = 0;
		new JpegDecoder().decode(new ByteArrayInputStream(cut), new JpegDecoder.PixelArray() {
			public void setPixel(int x, int y, int color) {
			}

			public void setSize(int w, int h) {
				size[0] = w;
			}
		});
		assertEquals(32, size[0]);
	}

	private static Bitmap filled(int width, int height, int color) {
		Bitmap bitmap = new Bitmap(width, height, true);
		bitmap.clear(color);
		return bitmap;
	}

	private static int red(int color) {
		return (color >> 16) & 0xFF;
	}

	@Test
	public void maskedBlendsWeighEachPixelByItsAlphaAndItsOwnMask() {
		Start.launch(null);
		// A source pixel with alpha 200 under a white mask covers most of the red below it.
		Bitmap screen = filled(4, 4, 0xFF000000 | RED);
		// Alpha 0xC8 is 200 of 255.
		Bitmap source = filled(4, 4, 0xC8000000 | BLUE);
		source.hasAlphaChannel = true;
		Bitmap white = filled(4, 4, 0xFFFFFFFF);
		source.blendToBitmap(screen, white, 0, 0, 0, 4, 4);
		int pixel = screen.pixelBuffer[screen.pixelOffset];
		// Mostly blue, with little red left and no green.
		assertTrue(Integer.toHexString(pixel), (pixel & 0xFF) > 180 && red(pixel) < 80 && (pixel & 0xFF00) == 0);

		// To a Graphics: a mask black on the left and white on the right, its pixels placed
		// elsewhere in their block than the source's are.
		Bitmap opaque = new Bitmap(4, 4, true, new int[32]);
		opaque.setBufferOffset(16);
		opaque.clear(0xFF000000 | RED);
		Bitmap mask = filled(4, 4, 0xFF000000);
		// Columns 2 and 3 of the mask are white.
		mask.clear(0xFFFFFFFF, 2, 0, 2, 4);
		Bitmap target = new Bitmap(4, 4, false);
		target.graphics.setColor(BLUE);
		target.graphics.fillRect(0, 0, 4, 4);
		opaque.blendToGraphics(target.graphics, mask, 0, 0, 0, 4, 4);
		// Where the mask is black the target stays blue; where it is white the red shows.
		assertEquals(BLUE, target.image._androidBitmap.getPixel(0, 1) & 0xFFFFFF);
		assertTrue(red(target.image._androidBitmap.getPixel(3, 1)) > 200);
	}

	@Test
	public void clearingAndTilingStayInsideTheirArea() {
		Start.launch(null);
		// Three columns from x -2 reach only column 0.
		Bitmap bitmap = filled(4, 4, 0xFF000000 | BLUE);
		bitmap.clear(0xFF000000 | RED, -2, 0, 3, 4);
		assertEquals(0xFF000000 | RED, bitmap.pixelBuffer[bitmap.pixelOffset]);
		assertEquals(0xFF000000 | BLUE, bitmap.pixelBuffer[bitmap.pixelOffset + 1]);

		// 3x3 tiles over a 4x4 area: the partial tiles end at the area's edge.
		Bitmap target = new Bitmap(8, 8, false);
		target.graphics.setColor(BLUE);
		target.graphics.fillRect(0, 0, 8, 8);
		// (3, 3) is in the partial second tile inside the 4x4 area; (5, 5) lies outside it and
		// stays blue.
		filled(3, 3, 0xFF000000 | RED).tileToGraphics(target.graphics, 0, 0, 4, 4);
		assertEquals(RED, target.image._androidBitmap.getPixel(3, 3) & 0xFFFFFF);
		assertEquals(BLUE, target.image._androidBitmap.getPixel(5, 5) & 0xFFFFFF);
	}

	@Test
	public void aResizedCopyOfAnImageIsScaled() {
		Start.launch(null);
		Bitmap image = new Bitmap(2, 2, false);
		image.graphics.setColor(RED);
		image.graphics.fillRect(0, 0, 2, 2);
		// The 2x2 image is scaled to 4x4, so the far corner is red too.
		Bitmap copy = new Bitmap(image, 4, 4);
		assertEquals(0xFF000000 | RED, copy.image._androidBitmap.getPixel(3, 3));
	}

	// The columns of row y that are drawn in a colour other than black
	private static String ink(android.graphics.Bitmap bitmap, int y) {
		StringBuilder columns = new StringBuilder();
		for (int x = 0; x < bitmap.getWidth(); x++) {
			columns.append((bitmap.getPixel(x, y) & 0xFFFFFF) != 0 ? '#' : '.');
		}
		return columns.toString();
	}

	@Test
	public void rightAlignedTextWrapsAtAWordAndEndsAtTheRightEdge() {
		Start.launch(null);
		// A font of 4x4 glyphs: the space is black, '!' and '"' are white.
		Bitmap sheet = filled(12, 4, 0xFFFFFFFF);
		sheet.clear(0xFF000000, 0, 0, 4, 4);
		BitmapFont font = new BitmapFont(sheet, 3, 1, BitmapFont.NO_CONVERTION, ' ', 0);
		Bitmap area = new Bitmap(13, 8, false);
		area.graphics.setColor(0);
		area.graphics.fillRect(0, 0, 13, 8);
		// Width 13 holds three glyphs. The first line "! " is right-aligned to columns 5-12 with
		// its black space at 9-12, so only 5-8 show; the second line "!!" fills 5-12.
		font.drawFormattedText(area.graphics, 0, 0, 13, 8, "! !!", 0, BitmapFont.ALIGN_RIGHT);
		assertEquals(".....####....", ink(area.image._androidBitmap, 1));
		assertEquals(".....########", ink(area.image._androidBitmap, 5));

		// The same with the platform's font.
		Bitmap text = new Bitmap(120, 60, false);
		Graphics g = text.graphics;
		g.setColor(0);
		g.fillRect(0, 0, 120, 60);
		g.setColor(0xFFFFFF);
		Font platform = g.getFont();
		// The box fits "llll W" plus one pixel, so "WWWW" must wrap onto a line of its own.
		int width = platform.stringWidth("llll W") + 1;
		NativeGraphics.drawFormattedText(g, 0, 0, width, 60, "llll WWWW", NativeGraphics.ALIGN_RIGHT);
		String firstLine = ink(text.image._androidBitmap, platform.getHeight() / 2);
		// The first line's last ink lies right of width minus the width of " W", so it ends near
		// the right edge.
		assertTrue(firstLine, firstLine.lastIndexOf('#') > width - platform.stringWidth(" W"));
	}

	@Test
	public void aTransparentTextureOfTheSpritesSizeIsBlended() {
		// A flipped disc fades: its texture has the cell's size and a transparency is set.
		Bitmap screen = new Bitmap(8, 8, false);
		screen.graphics.setColor(BLUE);
		screen.graphics.fillRect(0, 0, 8, 8);
		Sprite sprite = new Sprite(0, 0, 8, 8);
		Texture red = new Texture(8, 8, 0xFF000000 | RED, false);
		sprite.setTextures(red, red, null);
		// 128 of 255 mixes red and blue about equally, so both channels land between 100 and 160.
		sprite.textureTransparency = 128;
		sprite.render(screen, true, 0, 0, 0, false);
		int pixel = screen.image._androidBitmap.getPixel(4, 4);
		assertTrue(Integer.toHexString(pixel), ((pixel >> 16) & 0xFF) > 100 && ((pixel >> 16) & 0xFF) < 160);
		assertTrue(Integer.toHexString(pixel), (pixel & 0xFF) > 100 && (pixel & 0xFF) < 160);
	}
}
