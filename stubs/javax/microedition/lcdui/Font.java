/*
 * Part of the J2ME-on-Android layer (stubs/): outside code that the repository does not hold,
 * written here from its callers. A Font measures text with an Android Paint. Its pixel size is
 * read from _textSize (SIZE_MEDIUM, SIZE_SMALL, SIZE_LARGE) each time, because the desktop sets
 * those sizes after its scaling is known, later than the fonts are made.
 */
package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

public class Font {

	public static final int FACE_PROPORTIONAL = 64;
	public static final int SIZE_SMALL = 8;
	private static final int SIZE_LARGE = 16;
	private static final int STYLE_BOLD = 1;
	private static final int STYLE_ITALIC = 2;
	private static final int STYLE_UNDERLINED = 4;

	public static float[] _textSize = new float[3];

	private final int style;
	private final int size;

	private Font(int style, int size) {
		this.style = style;
		this.size = size;
	}

	// Every face is drawn with the platform's proportional typeface.
	public static Font getFont(int face, int style, int size) {
		// Nothing is checked here, whereas MIDP throws IllegalArgumentException for an illegal
		// face, style or size.
		return new Font(style, size);
	}

	void applyTo(Paint paint) {
		paint.setTextSize(_textSize[size == SIZE_SMALL ? 1 : (size == SIZE_LARGE ? 2 : 0)]);
		paint.setTypeface((style & STYLE_BOLD) != 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		paint.setTextSkewX((style & STYLE_ITALIC) != 0 ? -0.25f : 0);
		paint.setUnderlineText((style & STYLE_UNDERLINED) != 0);
	}

	private Paint measuringPaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		applyTo(paint);
		return paint;
	}

	public int getHeight() {
		Paint.FontMetricsInt metrics = measuringPaint().getFontMetricsInt();
		return metrics.descent - metrics.ascent;
	}

	public int charsWidth(char[] ch, int offset, int length) {
		return (int) Math.ceil(measuringPaint().measureText(ch, offset, length));
	}

	public int stringWidth(String str) {
		return (int) Math.ceil(measuringPaint().measureText(str));
	}
}
