package com.dorrenix.minifc.miniawt.gdi;

import com.dorrenix.minifc.ministl.StrBuf;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 *  Drawing functions which embellish the Graphics class. 
 *
 */
public
class NativeGraphics  {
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
	
	private static int min3(int a, int b, int c) {
		return Math.min(Math.min(a, b), c); 
	}

	private static int max3(int a, int b, int c) {
		return Math.max(Math.max(a, b), c); 
	}

	/**
	 * Sign of the cross product of A->B with A->P, and of A->B with A->Q. A zero (a point on line
	 * AB) never counts as the same side, so points on an edge are not treated as inside.
	 */
	private static boolean onSameSide(int px, int py, int qx, int qy, int ax, int ay, int bx, int by) {
		int cp1 = (bx - ax) * (py - ay) - (by - ay) * (px - ax);
		int cp2 = (bx - ax) * (qy - ay) - (by - ay) * (qx - ax);
		return cp1 * cp2 > 0; 
	}

//-----------------------------------------------------------------------------
// PUBLIC METHODS
//-----------------------------------------------------------------------------
	/**
	 *  Outlines an ellipse in the given color.
	 *  
	 *  @param g			The graphics context on which to render
	 *  @param x			The x rendering position
	 *  @param y			The y rendering position
	 *  @param width		The width of the rendering area
	 *  @param height		The height of the rendering area
	 *  @param rgb			The color of the ellipse
	 */
	public static void drawEllipse(Graphics g, int x, int y, int width, int height, int rgb) {
		g.setColor(rgb);
		g.drawArc(x, y, width, height, 0, 360);
	}

	/**
	 *  Draws text with word-wrapping for multi-line text.
	 *  
	 *  @param g			The graphics context on which to render
	 *  @param left			The left edge of the text area
	 *  @param top			The top edge of the text area
	 *  @param width		The width of the text area
	 *  @param height		The height of the text area
	 *  @param str			The text to be rendered
	 *  @param align		The alignment flag (ALIGN_LEFT, 
	 *  					ALIGN_CENTER, or ALIGN_RIGHT)
	 */
	public static void drawFormattedText(Graphics g, int left, int top, int width, int height, StrBuf str, int align) {
		Font font = g.getFont();
		int fontHeight = font.getHeight();

		int i;
		int end;
		int leftOffset = 0;
		int x = left;
		int y = top;
		int bottom = top + height;
		int charCount = str.length();

		char [] strArray = (char [])str.getBuffer();
		int strOffset = str.getBufferOffset();
		
		for (i = 0; i < charCount; i++) {
			boolean skipPixels = str.charAt(i) == '\n';
			// Width of the pending line from leftOffset through i inclusive, measured again for
			// every character.
			int w = font.charsWidth(strArray, strOffset + leftOffset, i - leftOffset + 1);
			
			if (w >= width - 1 || i == (charCount - 1) || skipPixels) {
				if (w >= width - 1 && !skipPixels) {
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

					// With no break point in the line, it is cut at the overrun character.
					if (checkI != leftOffset) {
						i = checkI;
					}
				}

				end = i == (charCount - 1) && !skipPixels ? i + 1 : i;

				// A line that begins with the newline itself draws nothing.
				if (end != leftOffset && strArray[strOffset + leftOffset] != '\n') {
					// Alignment uses the width of the characters drawn on this line.
					int leftover = width - font.charsWidth(strArray, strOffset + leftOffset, end - leftOffset);

					if (align == ALIGN_CENTER) {
						x += leftover >> 1;
					}
					else if (align == ALIGN_RIGHT) {
						x += leftover;
					}
					
					g.drawChars(strArray, strOffset + leftOffset, end - leftOffset, x, y, Graphics.TOP | Graphics.LEFT);
				}

				if (skipPixels) {
					// Skip the newline
					leftOffset = i + 1;	
				}
				else {
					// Continue with the character at the break position
					leftOffset = i;								
				}

				y += fontHeight;
				x = left;
				
				// Stops at the end of the text or when the next line would start at or below
				// bottom.
				if (i == (charCount - 1) || y >= bottom) {
					break;
				}
			}
		}
	}

	public static void drawFormattedText(Graphics g, int left, int top, int width, int height, String text, int align) {
		StrBuf str = StrBuf.newInstance(text);
		drawFormattedText(g, left, top, width, height, str, align);
		str.destruct();
	}

	/**
	 *  Outlines a polygon bounded by any number of given points.
	 *  
	 *  @param g			The graphics context on which to render.
	 *  @param x			An array containing all of the x-coordinates of 
	 *  					the end points. 
	 *  @param y			An array containing all of the y-coordinates of 
	 *  					the end points.
	 */
	public static void drawPolygon(Graphics g, int x[], int y[]) {
		// Needs at least one point. The last point is joined back to the first to close the
		// outline.
		int end = x.length - 1;
		
		for (int i = 0; i < end; i++) {
			g.drawLine(x[i], y[i], x[i + 1], y[i + 1]);
		}
		
		g.drawLine(x[end], y[end], x[0], y[0]);
	}
	
	public static void drawRect(Graphics g, int x, int y, int width, int height, int rgb) {
		g.setColor(rgb);
		g.drawRect(x, y, width, height);
	}
	
	public static void drawText(Graphics g, int x, int y, StrBuf str) {
		g.drawChars((char[])str.getBuffer(), str.getBufferOffset(), str.length(), x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public static void drawText(Graphics g, int x, int y, String text) {
		g.drawChars(text.toCharArray(), 0, text.length(), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 *  Fills an ellipse in the given color.
	 *  
	 *  @param g			The graphics context on which to render
	 *  @param x			The x rendering position
	 *  @param y			The y rendering position
	 *  @param width		The width of the rendering area
	 *  @param height		The height of the rendering area
	 *  @param rgb			The color of the ellipse
	 */
	public static void fillEllipse(Graphics g, int x, int y, int width, int height, int rgb) {
		g.setColor(rgb);
		g.fillArc(x, y, width, height, 0, 360);
	}
	
	/**
	 *  Fills a polygon (bounded by a given number of points) using the
	 *  current color. <p>
	 *  The polygon is triangulated by ear clipping: the vertex with the
	 *  smallest x and its two neighbours form a triangle. If no other vertex
	 *  lies inside it, the triangle is filled and the vertex removed.
	 *  Otherwise the polygon is split along the diagonal to the leftmost
	 *  vertex inside the triangle and both parts are filled.
	 *  
	 *  @param g			The graphics context on which to render.
	 *  @param x			An array containing all of the x-coordinates of 
	 *  					the end points. 
	 *  @param y			An array containing all of the y-coordinates of 
	 *  					the end points.
	 */
	public static void fillPolygon(Graphics g, int x[], int y[]) {
		int poly_vertex;
		int m;
		int vn;
		int vp;
		int i;
		int k;

		// Arrays shrink each pass. Fewer than 3 points draws nothing, and x and y are assumed to
		// have equal length.
		while (x.length > 2) {
			// Find the vertex with smallest x value
			int min_x = x[0];
			
			m = 0;
			
			for (i = 1; i < x.length; i++) {
				if (x[i] < min_x) {
					min_x = x[i];
					m = i;
				}
			}
			
			poly_vertex = m;
			
			// Get its two neighbors
			vp = (poly_vertex + 1) % x.length;
			// Vertex indices wrap around, so vp and vn are the ring neighbours of the leftmost
			// vertex.
			vn = poly_vertex <= 0 ? x.length - 1 : poly_vertex - 1;
			
			int closes = -1;										// Index 

			// A triangle has no other vertex to test and is filled directly.
			if (x.length > 3) {
				// Find the leftmost other vertex inside the triangle
				for (i = 0; i < x.length; i++) {
					if (i != poly_vertex && i != vp && i != vn) {
						// A cheap bounding-box test runs before the three side tests.
						boolean inside = (x[i] >= min3(x[poly_vertex], x[vp], x[vn])) & (x[i] <= max3(x[poly_vertex], x[vp], x[vn]));
						boolean insideY = (y[i] >= min3(y[poly_vertex], y[vp], y[vn])) & (y[i] <= max3(y[poly_vertex], y[vp], y[vn]));
						
						if (inside && insideY) {
							inside = onSameSide(x[i], y[i], x[poly_vertex], y[poly_vertex], x[vp], y[vp], x[vn], y[vn]);
							
							if (inside) {
								inside = onSameSide(x[i], y[i], x[vp], y[vp], x[poly_vertex], y[poly_vertex], x[vn], y[vn]);
								
								if (inside) {
									inside = onSameSide(x[i], y[i], x[vn], y[vn], x[poly_vertex], y[poly_vertex], x[vp], y[vp]);
									
									// Among the vertices inside, the one with the smallest x is
									// kept, so the diagonal to it stays inside the polygon.
									if (inside && (closes == -1 || x[i] < x[closes])) {
										closes = i;
									}
								}
							}
						}
					}
				}
			}
				
			if (closes == -1){
				// No vertex inside the triangle: fill it and clip the ear
				g.fillTriangle(x[poly_vertex], y[poly_vertex], x[vp], y[vp], x[vn], y[vn]);
				
				int newX[] = new int[x.length - 1];
				int newY[] = new int[y.length - 1];

				int [] [] output = {
					newX,
					newY,
				};
				
				// Get remainder of original polygon with poly_vertex deleted
				for (k = 0, i = 0; i < x.length; i++) {
					if (i != poly_vertex) {
						output[0][k] = x[i];
						output[1][k] = y[i];
						k++;
					}
				}
				
				x = output[0];
				y = output[1];
			}
			else {
				// Split the polygon along the diagonal to the vertex found inside
				int numLoA = closes < poly_vertex ? x.length - poly_vertex + closes + 1 : closes - poly_vertex + 1;
				int [] [] loPoly = new int[2][numLoA];
				// The rest runs from closes forward back to poly_vertex. Both diagonal endpoints
				// are shared, hence +2; in the example above it is 4 vertices: 1, 2, 3, 4.
				int numHiA = x.length - numLoA + 2;
				int [] [] hiPoly = new int[2][numHiA];

				for (k = 0, i = poly_vertex; k < numLoA; i = (i + 1) % x.length, k++) {
					loPoly[0][k] = x[i];
					loPoly[1][k] = y[i];
				}
				
				for (k = 0, i = closes; k < numHiA; i = (i + 1) % x.length, k++) {
					hiPoly[0][k] = x[i];
					hiPoly[1][k] = y[i];
				}
			
				int [] [] [] output = {
					loPoly,
					hiPoly,
				};

				// Fill lopoly (low vertex to point_index), then continue with hipoly (point_index to low vertex)
				fillPolygon(g, output[0][0], output[0][1]);
				x = output[1][0];
				y = output[1][1];
			}
		}
	}
	
	public static void fillRect(Graphics g, int x, int y, int width, int height, int rgb) {
		g.setColor(rgb);
		g.fillRect(x, y, width, height);
	}
}
