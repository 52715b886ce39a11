package com.dorrenix.minifc.miniawt.gdi;

import com.dorrenix.minifc.miniawt.RealDevice;
import com.dorrenix.minifc.ministl.StrBuf;
import com.dorrenix.minifc.ministl.StringUtil;

import javax.microedition.lcdui.Graphics;

/**
 *  Scalable bitmap-based text display system with 
 *  optional character case conversion <p>
 *
 */
public
class BitmapFont {
	/**
	 *  Text should be drawn flush with the left-hand margin.
	 */
	public static final int ALIGN_LEFT = 0;
	
	/**
	 *  Text should be drawn centered.
	 */
	public static final int ALIGN_CENTER = 1;
	
	/**
	 *  Text should be drawn flush with the right-hand margin.
	 */
	public static final int ALIGN_RIGHT = 2;
	
	/**
	 *  Text should use characters as they are given.
	 */
	public static final int NO_CONVERTION = 0;

	/**
	 *  Text should be converted to uppercase before drawing.
	 */
	public static final int TO_UPPER_CASE = 1;
	
	/**
	 *  Text should be converted to lowercase before drawing.
	 */
	public static final int TO_LOWER_CASE = 2;
	
	private int columns;
	private int rows;
	private int firstChar;
	/**
	 * One of NO_CONVERTION, TO_UPPER_CASE or TO_LOWER_CASE; any other value leaves characters
	 * unchanged.
	 */
	private int caseMode;
	/**
	 * True means glyphs sit on a regular grid of columns x rows cells. False means variable-width
	 * glyphs whose starts are marked in the top pixel row.
	 */
	private boolean proportional;
	
	private int glyphCount;
	private int glyphWidth;
	private int glyphHeight;
	/**
	 * Used only in marker mode: x of each glyph on the sheet, indexed by character code minus
	 * firstChar.
	 */
	private int glyphStarts[];
	private int glyphWidths[];
	/**
	 * Marker mode sets this to 1 so drawing skips the marker row at the top of the sheet.
	 */
	private int topOffset;
	private Bitmap sheet;
	
	/**
	 *  Constructor with the layout flag set to true (glyphs laid out
	 *  on a regular grid).
	 *  
	 *  @param font				Image containing all glyphs
	 *  @param columns			Number of glyph columns
	 *  @param rows				Number of glyph rows
	 *  @param charCase			Case mode (NO_CONVERTION, TO_UPPER_CASE, or TO_LOWER_CASE)
	 *  @param firstChar		Character code of first glyph in font bitmap
	 *  @param increment		Not used
	 */
	public BitmapFont(Bitmap font, int columns, int rows, int charCase, int firstChar, int increment) {
		this(font, columns, rows, charCase, firstChar, increment, true);
	}
	
	/**
	 *  Constructor which specifies all parameters required for
	 *  bitmap text.
	 *  
	 *  @param font				Image containing all glyphs
	 *  @param columns			Number of glyph columns
	 *  @param rows				Number of glyph rows
	 *  @param charCase			Case mode (NO_CONVERTION, TO_UPPER_CASE, or TO_LOWER_CASE)
	 *  @param firstChar		Character code of first glyph in font bitmap
	 *  @param increment		Not used
	 *  @param prop				True if the glyphs sit on a regular grid; false if
	 *  						their starts are marked by pixels in the top row
	 */
	public BitmapFont(Bitmap font, int columns, int rows, int charCase, int firstChar, int increment, boolean prop) {
		init(font, columns, rows, charCase, firstChar, prop);
	}

	/**
	 *  Shortened constructor using the given image; glyphs are laid out
	 *  on a regular grid.
	 *  
	 *  @param fontImage		Image containing all glyphs
	 *  @param fontPath			Not used
	 *  @param columns			Number of glyph columns
	 *  @param rows				Number of glyph rows
	 *  @param charCase			(NO_CONVERTION, TO_UPPER_CASE, or TO_LOWER_CASE)
	 *  @param firstChar		Character code of first glyph in font bitmap 
	 */
	public BitmapFont(Bitmap fontImage, String fontPath, int columns, int rows, int charCase, int firstChar) {
		this(fontImage, columns, rows, charCase, firstChar, 0, true);
	}
	
	/**
	 *  Shortened constructor loading the font image from a resource; glyphs
	 *  are laid out on a regular grid.
	 *  
	 *  @param path				Resource path of font file
	 *  @param fontName			Name of font file
	 *  @param columns			Number of glyph columns
	 *  @param rows				Number of glyph rows
	 *  @param charCase			(NO_CONVERTION, TO_UPPER_CASE, or TO_LOWER_CASE)
	 *  @param firstChar		Character code of first glyph in font bitmap 
	 */
	public BitmapFont(String path, String fontName, int columns, int rows, int charCase, int firstChar) {
		this(path, fontName, columns, rows, charCase, firstChar, 0, true);
	}
	
	/**
	 *  Partially shortened constructor defaults other values. 
	 *  
	 *  @param fontPath			Resource path of font file
	 *  @param fontName			Name of font file
	 *  @param columns			Number of glyph columns
	 *  @param rows				Number of glyph rows
	 *  @param charCase			Case mode (NO_CONVERTION, TO_UPPER_CASE, or TO_LOWER_CASE)
	 *  @param firstChar		Character code of first glyph in font bitmap
	 *  @param increment		Not used
	 */
	public BitmapFont(String fontPath, String fontName, int columns, int rows, int charCase, int firstChar, int increment) {
		this(fontPath, fontName, columns, rows, charCase, firstChar, increment, true);
	}
	
	/**
	 *  Full constructor specifies all parameters of a bitmap-based font.  
	 *  
	 *  @param fontPath			Resource path of font file
	 *  @param fontName			Name of font file
	 *  @param columns			Number of glyph columns
	 *  @param rows				Number of glyph rows
	 *  @param charCase			Case mode (NO_CONVERTION, TO_UPPER_CASE, or TO_LOWER_CASE)
	 *  @param firstChar		Character code of first glyph in font bitmap
	 *  @param increment		Not used
	 *  @param proportional		True if the glyphs sit on a regular grid; false if
	 *  						their starts are marked by pixels in the top row
	 */
	public BitmapFont(String fontPath, String fontName, int columns, int rows, int charCase, int firstChar, int increment, boolean proportional) {
		init(Bitmap.loadFromFile(StringUtil.makeFullResourceName(fontPath, fontName)), columns, rows, charCase, firstChar, proportional);
	}
	
	/**
	 * ASCII letters differ from their other case by 32, for example 'a' (97) to 'A' (65).
	 * Non-letters pass through unchanged.
	 */
	private int convertChar(char src) {
		if (caseMode == TO_UPPER_CASE) {
			if (src >= 'a' && src <= 'z') {
				return src - 32;
			}
		}
		else if (caseMode == TO_LOWER_CASE) {
			if (src >= 65 && src <= 90) {
				return src + 32;
			}
		}
		
		return (int)src;
	}
	
	private void init(Bitmap fontImage, int columns, int rows, int charCase, int firstChar, boolean prop) {
		// On these device subtypes the sheet needs its platform image built before it can be
		// drawn.
		if (RealDevice.osSubtype == RealDevice.BLACKBERRY_JAVAME || RealDevice.osSubtype == RealDevice.NOKIA_JAVAME) {
			fontImage.createImage();
		}

		this.rows = rows;
		this.columns = columns;
		this.caseMode = charCase;
		this.firstChar = firstChar;
		this.proportional = prop;
		this.sheet =  fontImage;
		
		glyphCount = rows * columns;
				
		if (!proportional) {
			// Marker mode keeps per-glyph widths in glyphWidths; glyphWidth stays 0 and is not
			// used for layout.
			glyphWidth = 0;
			// The top row holds markers, not glyph pixels, so it is left out of the glyph height.
			glyphHeight = sheet.height - 1;
			glyphStarts = new int[glyphCount];
			glyphWidths = new int[glyphCount];
			topOffset = 1;
		}
		else {
			// Integer division: for a 100-pixel-wide sheet with 16 columns, each cell is 6 pixels
			// wide and the remainder is ignored.
			glyphWidth = sheet.width / columns;
			glyphHeight = sheet.height / rows;
			glyphStarts = null;
			glyphWidths = null;
			topOffset = 0;
		}
		
		// Search the top row for the marker pixels that delimit the glyphs
		if (!proportional) {
			int [] pixelBuffer = sheet.pixelBuffer;
			int offset = sheet.pixelOffset;
			int i = 0;
			int glyphCounter = 0;
			// The colour of the top-left pixel is the marker, so pixel 0 always starts glyph 0.
			int marker = pixelBuffer[offset];
			
			do {
				if (pixelBuffer[offset + i] == marker) {	
					glyphStarts[glyphCounter] = i;
					glyphCounter++;
				}
				
				i++;
			}
			while (glyphCounter < glyphCount && i < sheet.width);
			
			for (i = 0; i < glyphCount; i++) {
				int start = glyphStarts[i];
				// Each glyph runs up to the next start and the last one runs to the sheet edge.
				// For example, starts 0, 5, 9 on a 12-pixel sheet give widths 5, 4 and 3.
				int end = i < (glyphCount - 1) ? glyphStarts[i + 1] : sheet.width;
				
				glyphWidths[i] = end - start;
			}
		}
	}
	
	/**
	 * target must be a Bitmap or a Graphics; anything else fails the cast. A pixel copy is used
	 * when the line height equals the glyph height, otherwise the glyph is scaled to dstWidth x
	 * dstHeight.
	 */
	private void drawGlyph(Object target, int dstX, int dstY, int dstWidth, int dstHeight, int srcX, int srcY, int srcWidth, int srcHeight) {
		if (dstHeight == glyphHeight) {
			if (target instanceof Bitmap) {
				sheet.copyToBitmap((Bitmap)target, dstX, dstY, srcX, srcY, srcWidth, srcHeight);				
			}
			else {
				sheet.copyToGraphics((Graphics)target, dstX, dstY, srcX, srcY, srcWidth, srcHeight);
			}
		} else {
			if (target instanceof Bitmap) {
				sheet.scaleToBitmap((Bitmap)target, dstX, dstY, dstWidth, dstHeight, srcX, srcY, srcWidth, srcHeight);
			}
			else {
				sheet.scaleToGraphics((Graphics)target, dstX, dstY, dstWidth, dstHeight, srcX, srcY, srcWidth, srcHeight);
			}
		}
	}
	
//-----------------------------------------------------------------------------
// PUBLIC METHODS
//-----------------------------------------------------------------------------
	/**
	 *  Unloads the bitmap font from memory.
	 *
	 */
	public void destruct() {
		sheet.destruct();
		glyphStarts = null;
		glyphWidths = null;
	}
	
	/**
	 *  Draws text with word-wrapping inside the given area, one character
	 *  at a time. A newline character starts a new line. Alignment is
	 *  applied per line.
	 *  
	 *  @param target			Rendering context to which the message
	 *  						will be copied (Bitmap or Graphics)
	 *  @param dstLeft			Left edge of rendering area
	 *  @param dstTop			Top edge of rendering area
	 *  @param dstWidth			Width of rendering area
	 *  @param dstHeight		Height of rendering area
	 *  @param str				Text to render
	 *  @param height			Line height; 0 uses the glyph height
	 *  @param align			Justification (ALIGN_RIGHT, ALIGN_CENTER, or
	 *  						ALIGN_LEFT (default))
	 */
	public void drawFormattedText(Object target, int dstLeft, int dstTop, int dstWidth, int dstHeight, StrBuf str, int height, int align) {
		if (height == 0) {
			height = glyphHeight;
		}
		
		int width = sheet.width;
		int srcHeight = sheet.height;
		int x = dstLeft;										// X position
		int y = dstTop;											// Y position
		int look;												// Index of glyph in font sequence
		int wrapX = 0;
		
		int i;
		int end;
		int leftOffset = 0;
		// 16.16 scale from glyph height to line height. For example, height 16 over glyphHeight 8
		// gives 131072 (2.0), so a 6-pixel grid glyph advances 12 pixels.
		int scale = (height << 16) / glyphHeight;
		int glyphSpace = (glyphWidth * scale) >> 16;
		int charCount = str.length();
		int skipPixels;
		
		for (i = 0; i < charCount; i++) {

			// A newline counts as 1 here: it adds no width and forces the pending line to be
			// drawn.
			skipPixels = str.charAt(i) == '\n' ? 1 : 0;
			
			if (skipPixels == 0) {
				if (proportional) {
					wrapX += glyphSpace;
				}
				else {
					look = convertChar(str.charAt(i)) - firstChar;
				
					if (look < 0 || look >= glyphCount) {
						// Characters outside the font are measured and drawn as glyph 0.
						look = 0;
					}
					
					wrapX += (glyphWidths[look] * scale) >> 16;
				}
			}

			// Draw: When wider than allotted width, last character, or a newline
			if (wrapX >= dstWidth - 1 || i == (charCount - 1) || skipPixels == 1) {
				if (wrapX >= dstWidth - 1 && i != (charCount - 1) && skipPixels == 0) {
					// Steps back to the last character that fits, so the one that overflowed starts
					// the next line.
					i--;
					
					// Do not step back before the start of the line
					if (i < leftOffset ) {
						i = leftOffset;
					}
					
					// Look back from the overrun for a word boundary
					int checkI = i;
					
					while (checkI > leftOffset) {
						char checkC = str.charAt(checkI);

						// Keep looking for the first non-word character before the current one
						if (checkC <= 32 || checkC > 253) {
							checkI++;
							break;
						}

						checkI--;
					}

					// If no break point exists, the line is cut at the overrun character rather
					// than moving the whole word.
					if (checkI != leftOffset) {
						i = checkI - 1;
					}
				}
				
				// Character i is the last one on this line; a newline is not drawn.
				end = skipPixels == 1 ? i : i + 1;

				if (end != leftOffset) {
					// Only the characters drawn on this line count toward the alignment.
					wrapX = 0;
					for (int k = leftOffset; k < end; k++) {
						look = convertChar(str.charAt(k)) - firstChar;
						wrapX += proportional ? glyphSpace : (glyphWidths[look < 0 || look >= glyphCount ? 0 : look] * scale) >> 16;
					}
					int leftover = dstWidth - wrapX;

					if (align == ALIGN_RIGHT) {
						x += leftover;
					}
					else if (align == ALIGN_CENTER) {
						x += leftover >> 1;
					}
							
					// Grid cell size in 16.16 fixed point, so that source positions keep their
					// fractional pixels before rounding down.
					int width2 = (width << 16) / columns;
					int height2 = (srcHeight << 16) / rows;
					
					// Draw block from leftOffset up to end (each character)
					while (leftOffset < end) {
						look = convertChar(str.charAt(leftOffset)) - firstChar;
						
						// Unknown characters use the first glyph
						if (look < 0 || look >= glyphCount ) {
							look = 0;
						}
						
						int sourceX;		// Position of next char on source
						int sourceY;
						int srcWidth;
						
						if (!proportional) {
							sourceX = glyphStarts[look];
							sourceY = topOffset;
							srcWidth = glyphWidths[look];
							glyphSpace = (srcWidth * scale) >> 16;
						} 
						else {
							int row = -1;
							
							// Row of the glyph within the grid
							for (int n = 0; n <= look; n += columns) {
								row++;
							}
							
							sourceX = (look - columns * row) * width2 >> 16;
							srcWidth = glyphWidth;
							sourceY = row * height2 >> 16;
						}
						
						drawGlyph(target, x, y, glyphSpace, height, sourceX, sourceY, srcWidth, glyphHeight);
						
						leftOffset++;
						x += glyphSpace;
					}
				}

				// The next line starts after character i, skipping a newline
				leftOffset = i + 1;

				// Begin new line but stay in bounds
				y += height;
				x = dstLeft;
				wrapX = 0;

				// Drawing stops at the end of the text or once the next line would start at or
				// below the area's bottom edge.
				if (i == (charCount - 1) || y >= dstTop + dstHeight) {
					break;
				}
			}
		}
	}

	/**
	 * Wraps the String in a temporary StrBuf that is released after drawing.
	 */
	public void drawFormattedText(Object target, int dstLeft, int dstTop, int dstWidth, int dstHeight, String message, int height, int align) {
		StrBuf str = StrBuf.newInstance(message);
		drawFormattedText(target, dstLeft, dstTop, dstWidth, dstHeight, str, height, align);
		str.destruct();
	}
	
	/**
	 *  Draws the text on a single line starting at the given position.
	 *  
	 *  @param target			Rendering context to which the message
	 *  						will be copied (Bitmap or Graphics)
	 *  @param x				X-coordinate of left margin
	 *  @param y				Y-coordinate of top edge
	 *  @param str				Text to render
	 *  @param height			Line height; 0 uses the glyph height
	 */
	public void drawText(Object target, int x,int  y, StrBuf str, int height) {
		if (height == 0) {
			height = glyphHeight;
		}

		int width = sheet.width;
		int srcHeight = sheet.height;
		int look;	
		int sourceX = 0;
		
		int i;
		int scale = (height << 16) / glyphHeight;
		int glyphSpace = (glyphWidth * scale) >> 16;
		int charCount = str.length();
		
		// Defines the width/height of each block to cut up the glyphs
		int width2 = (width << 16) / columns;
		int height2 = (srcHeight << 16) / rows;

		// Draw every character
		for (i = 0; i < charCount; i++) {
			look = convertChar(str.charAt(i)) - firstChar;
						
			// Unknown characters use the first glyph
			if (look < 0 || look >= glyphCount ) {
				look = 0;
			}
			
			if (!proportional) {
				int sourceY = topOffset;
				sourceX = glyphStarts[look];
				// In marker mode the advance is recomputed per glyph from its own scaled width.
				glyphSpace = (glyphWidths[look] * scale) >> 16;
				
				drawGlyph(target, x, y, glyphSpace, height, sourceX, sourceY, glyphWidths[look], glyphHeight);
			}
			else {
				int row = -1;

				// Row of the glyph within the grid
				for (int n = 0; n <= look; n += columns) {
					row++;
				}
				
				sourceX = (look - columns * row) * width2 >> 16;  // Position of next char on source
				int sourceY = row *  height2 >> 16;
				drawGlyph(target, x, y, glyphSpace, height, sourceX, sourceY, glyphWidth, glyphHeight);
			}

			x += glyphSpace;
		}
	}
	
	public void drawText(Object target, int x,int  y, String message, int height) {
		StrBuf str = StrBuf.newInstance(message);
		drawText(target, x, y, str, height);
		str.destruct();
	}
	
	/**
	 * percentFp is 16.16 (65536 = 100%); the +32768 rounds to nearest. For example, 8 pixels at
	 * 98304 (150%) gives 12.
	 */
	public void resize(int percentFp) {
		if (percentFp != 65536) {
			glyphWidth  = (glyphWidth * percentFp + 32768) >> 16;
			glyphHeight = (glyphHeight * percentFp + 32768) >> 16; 
			// The marker row offset is scaled with the sheet so it still lines up with the glyph
			// rows.
			topOffset = !proportional ? (topOffset * percentFp + 32768) >> 16 : 0;
			
			if (!proportional) {
				for (int i = 0; i < glyphCount; i++) {
					// Scale up a lookup table of all character positions/widths
					glyphStarts[i] = (glyphStarts[i] * percentFp + 32768) >> 16;
					glyphWidths[i] = (glyphWidths[i] * percentFp + 32768) >> 16;
				}
			}
			
			// Always resize sheet to reflect scaled dimensions
			Bitmap newSheet = new Bitmap(sheet, (sheet.width * percentFp + 32768) >> 16, (sheet.height * percentFp + 32768) >> 16);
			sheet.destruct();
			sheet = newSheet;
		}
	}
}
