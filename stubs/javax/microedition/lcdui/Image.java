/*
 * Part of the J2ME-on-Android layer (stubs/): outside code that the repository does not hold,
 * written here from its callers. An Image wraps an Android Bitmap.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class Image {

	public Bitmap _androidBitmap;

	public Image(Bitmap bitmap) {
		_androidBitmap = bitmap;
	}

	// A mutable image, fully transparent
	public static Image createImage(int width, int height) {
		// MIDP makes the new image white instead.
		return new Image(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}

	// Decodes PNG or JPEG data
	public static Image createImage(InputStream stream) throws IOException {
		if (stream == null) {
			// MIDP throws NullPointerException here instead.
			throw new IOException("No image data");
		}
		Bitmap bitmap = BitmapFactory.decodeStream(stream);
		if (bitmap == null) {
			throw new IOException("Image data can not be decoded");
		}
		return new Image(bitmap);
	}

	public Graphics getGraphics() {
		return new Graphics(new android.graphics.Canvas(_androidBitmap));
	}

	public int getWidth() {
		return _androidBitmap.getWidth();
	}

	public int getHeight() {
		return _androidBitmap.getHeight();
	}

	public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
		_androidBitmap.getPixels(rgbData, offset, scanlength, x, y, width, height);
	}
}
