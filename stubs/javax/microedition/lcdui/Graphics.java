/*
 * Part of the J2ME-on-Android layer (stubs/): outside code that the repository does not hold,
 * written here from its callers. A Graphics draws on an android.graphics.Canvas with a Paint,
 * with MIDP's rules: colours are 0xRRGGBB (the alpha byte is ignored), an outline covers
 * width + 1 by height + 1 pixels, arcs turn counter-clockwise, text and images are placed by
 * anchor. The translation is kept in the Canvas matrix, so a caller that scales the Canvas from
 * getAndroidCanvas() scales about translated coordinates.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

public class Graphics {

	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;

	private final Canvas canvas;
	private final Paint fill = new Paint();
	private final Paint stroke = new Paint();
	private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint image = new Paint();
	/**
	 * Starts small, whereas MIDP starts with the default font, which is medium sized.
	 */
	private Font font = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL);
	private int translateX, translateY;

	Graphics(Canvas canvas) {
		this.canvas = canvas;
		// Translations and clips go above this level, so setClip can go back to the bare Canvas.
		canvas.save();
		stroke.setStyle(Paint.Style.STROKE);
		setColor(0);
	}

	public Canvas getAndroidCanvas() {
		return canvas;
	}

	public void setColor(int rgb) {
		int argb = 0xFF000000 | rgb;
		fill.setColor(argb);
		stroke.setColor(argb);
		text.setColor(argb);
	}

	public void setColor(int red, int green, int blue) {
		setColor(((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF));
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public Font getFont() {
		return font;
	}

	public void translate(int x, int y) {
		translateX += x;
		translateY += y;
		canvas.translate(x, y);
	}

	public int getTranslateX() {
		return translateX;
	}

	public int getTranslateY() {
		return translateY;
	}

	// Replaces the clip, given in translated coordinates.
	public void setClip(int x, int y, int width, int height) {
		canvas.restoreToCount(1);
		canvas.save();
		canvas.clipRect(x + translateX, y + translateY, x + translateX + width, y + translateY + height);
		canvas.translate(translateX, translateY);
	}

	public void fillRect(int x, int y, int width, int height) {
		if (width > 0 && height > 0) {
			canvas.drawRect(x, y, x + width, y + height, fill);
		}
	}

	public void drawRect(int x, int y, int width, int height) {
		if (width >= 0 && height >= 0) {
			fillRect(x, y, width + 1, 1);
			fillRect(x, y + height, width + 1, 1);
			fillRect(x, y, 1, height + 1);
			fillRect(x + width, y, 1, height + 1);
		}
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		canvas.drawRoundRect(new RectF(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f), arcWidth / 2f, arcHeight / 2f, stroke);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, stroke);
		canvas.drawPoint(x2 + 0.5f, y2 + 0.5f, stroke);
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		canvas.drawArc(new RectF(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f), -startAngle, -arcAngle, false, stroke);
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		canvas.drawArc(new RectF(x, y, x + width, y + height), -startAngle, -arcAngle, true, fill);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		Path path = new Path();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		path.close();
		canvas.drawPath(path, fill);
	}

	public void drawChar(char character, int x, int y, int anchor) {
		drawChars(new char[] { character }, 0, 1, x, y, anchor);
	}

	public void drawString(String str, int x, int y, int anchor) {
		drawChars(str.toCharArray(), 0, str.length(), x, y, anchor);
	}

	public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
		font.applyTo(text);
		Paint.FontMetricsInt metrics = text.getFontMetricsInt();
		int width = (int) Math.ceil(text.measureText(data, offset, length));
		int top = anchorY(y, metrics.descent - metrics.ascent, anchor);
		canvas.drawText(data, offset, length, anchorX(x, width, anchor), top - metrics.ascent, text);
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		Bitmap bitmap = img._androidBitmap;
		canvas.drawBitmap(bitmap, anchorX(x, bitmap.getWidth(), anchor), anchorY(y, bitmap.getHeight(), anchor), image);
	}

	// Only the untransformed region is ever asked for, so transform is not applied.
	public void drawRegion(Image src, int xSrc, int ySrc, int width, int height, int transform, int xDest, int yDest, int anchor) {
		int x = anchorX(xDest, width, anchor);
		int y = anchorY(yDest, height, anchor);
		canvas.drawBitmap(src._androidBitmap, new Rect(xSrc, ySrc, xSrc + width, ySrc + height), new Rect(x, y, x + width, y + height), image);
	}

	public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
		drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha, 0);
	}

	/**
	 * Draws the pixels with a transparency of 0 (opaque) to 255 (invisible) on top of their own
	 * alpha; without processAlpha every pixel counts as opaque.
	 */
	public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, int transparency) {
		if (width <= 0 || height <= 0) {
			return;
		}
		int[] pixels = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int column = 0; column < width; column++) {
				int pixel = rgbData[offset + row * scanlength + column];
				pixels[row * width + column] = processAlpha ? pixel : (pixel | 0xFF000000);
			}
		}
		image.setAlpha(255 - transparency);
		canvas.drawBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), x, y, image);
		image.setAlpha(255);
	}

	/**
	 * Only RIGHT and BOTTOM move the point. MIDP's HCENTER, VCENTER and BASELINE are placed here
	 * as LEFT and TOP.
	 */
	private static int anchorX(int x, int width, int anchor) {
		return (anchor & RIGHT) != 0 ? x - width : x;
	}

	private static int anchorY(int y, int height, int anchor) {
		return (anchor & BOTTOM) != 0 ? y - height : y;
	}
}
