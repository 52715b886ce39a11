/*
 * Sprite is a rectangular drawable element with a background color, up to three textures (normal,
 * bright and alpha mask), a frame with an optional bevel, and a text string, drawn in that order
 * by render onto a Graphics or a Bitmap's graphics. The status inherited from Group picks between
 * the normal and the bright set of colors, textures, bevel, text color and bitmap font.
 * setTextures assigns the textures and derives the size and clip rectangle when they are left
 * negative. normalizeTextures then resizes the textures to the sprite size and rescales the clip
 * rectangle to match. setText stores text in a sprite-owned StrBuf after replacing escape
 * sequences, and destruct releases that buffer, the extra info and the textures.
 */
package com.dorrenix.minifc.gameengine.sprite;

import com.dorrenix.minifc.gameengine.Group;
import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.gui.GameCanvas;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.miniawt.gdi.BitmapFont;
import com.dorrenix.minifc.miniawt.gdi.Color;
import com.dorrenix.minifc.miniawt.gdi.NativeGraphics;
import com.dorrenix.minifc.ministl.StrBuf;
import com.dorrenix.minifc.ministl.StringUtil;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Sprite extends Group {

	public static final int BEVEL_NONE = 0;
	public static final int BEVEL_RAISED = 1;
	public static final int BEVEL_SUNKEN = 2;

	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;

	public static final int GUI_NONGUI = 0;
	public static final int GUI_BUTTON = 1;
	public static final int GUI_CHECKBOX = 2;
	public static final int GUI_HYPERLINK = 3;
	public static final int GUI_TIPLINK = 4;
	public static final int GUI_EDITBOX = 5;

	public Texture texture;
	public Texture textureBright;
	public Texture textureAlpha;
	public int textureTransparency;
	public boolean textureTiling;
	/**
	 * Background fill color; -1, the constructor default, skips the fill in render.
	 */
	public int color;
	public int colorBright;
	/**
	 * Frame outline color; -1 means no frame is drawn.
	 */
	public int frame;
	public int frameBright;
	public int frameBevel;
	public int frameBevelBright;
	public int frameBevelThickness;
	public int textTypeface;
	public int textSize;
	public int textFontStyle;
	public int textColor;
	public int textColorBright;
	public int textShadow; /* -1: without shadow */
	public int textAlignment;
	public int textOffsetX;
	public int textOffsetY;
	public int textPadding;
	public int guiType;
	public boolean textFormatted;
	public boolean textSingleLine;

	public BitmapFont bitmapFont;
	public BitmapFont bitmapFontBright;
	public boolean dvdNavigationUnreachable;

	public int _index;
	public int _indexXY;
	public Object _extraInfo;
	public boolean _persistent;

	private StrBuf text;

	/**
	 * Source rectangle inside the current texture bitmap that render copies, scales, blends or
	 * tiles into the sprite area.
	 */
	public int clipX;
	public int clipY;
	public int clipW;
	public int clipH;

	public RenderingListener pRenderingListener;

	public interface RenderingListener {

		public boolean render(Sprite sprite, Object device, boolean asBitmap, int screenX, int screenY, float mpf, boolean cycleParity);

	}

	public Sprite() {
		// Width and height of -1 mark the sprite as unsized, so setTextures takes its size from
		// the texture's original size. clipW and clipH also start at -1 here.
		this(0, 0, -1, -1);
	}

	public Sprite(int x, int y, int width, int height) {
		this.color = -1;
		this.colorBright = -1;
		this.frame = -1;
		this.frameBright = -1;
		this.textureTransparency = 0;
		this.textTypeface = Font.FACE_PROPORTIONAL;
		this.textSize = Desktop.virtualToDesktop(16);
		this.textFontStyle = 0;
		this.textColor = 0xffffff;
		this.textColorBright = 0xffffff;
		this.textShadow = -1;
		this.textAlignment = ALIGN_LEFT;
		this.frameBevel = BEVEL_NONE;
		this.frameBevelBright = BEVEL_NONE;
		this.frameBevelThickness = 1;
		this.guiType = GUI_NONGUI;
		this._indexXY = -1;
		this.text = StrBuf.newInstance();
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.clipX = 0;
		this.clipY = 0;
		this.clipW = this.width;
		this.clipH = this.height;
	}

	/**
	 * Resizes the sprite's textures to the sprite's size.
	 */
	public boolean _normalizeTexture(boolean respectiveDesktopSize) {
		// Each texture is resized only when its size differs from the sprite's. With
		// respectiveDesktopSize true, a texture only grows: at 32x32 it is resized for a 48x40
		// sprite but left alone for a 24x40 sprite. Returns true if at least one texture was
		// resized.
		boolean resized = false;
		int tileWidth = this.width;
		int tileHeight = this.height;
		if (texture != null && (texture.width != tileWidth || texture.height != tileHeight)) {
			if (respectiveDesktopSize == false || (tileWidth >= texture.width && tileHeight >= texture.height)) {
				texture.resize(tileWidth, tileHeight);
				resized = true;
			}
		}
		if (textureBright != null && (textureBright.width != tileWidth || textureBright.height != tileHeight)) {
			if (respectiveDesktopSize == false || (tileWidth >= textureBright.width && tileHeight >= textureBright.height)) {
				textureBright.resize(tileWidth, tileHeight);
				resized = true;
			}
		}
		if (textureAlpha != null && (textureAlpha.width != tileWidth || textureAlpha.height != tileHeight)) {
			if (respectiveDesktopSize == false || (tileWidth >= textureAlpha.width && tileHeight >= textureAlpha.height)) {
				textureAlpha.resize(tileWidth, tileHeight);
				resized = true;
			}
		}
		return resized;
	}

	/**
	 * Resizes without the clip rescaling that normalizeTextures performs.
	 */
	public boolean _normalizeTextures() {
		return _normalizeTexture(false);
	}

	@Override
	public void destruct() {
		super.destruct();
		// Each reference is nulled after destruct, so a second destruct call skips it. Only a
		// StrBuf held in _extraInfo is destructed; other types are just dropped.
		if (text != null) {
			text.destruct();
			text = null;
		}
		if (_extraInfo != null) {
			if (_extraInfo instanceof StrBuf) {
				((StrBuf) _extraInfo).destruct();
			}
			_extraInfo = null;
		}
		if (texture != null) {
			texture.destruct();
			texture = null;
		}
		if (textureBright != null) {
			textureBright.destruct();
			textureBright = null;
		}
		if (textureAlpha != null) {
			textureAlpha.destruct();
			textureAlpha = null;
		}
	}

	/**
	 * The clone refers to the same Texture and BitmapFont objects as this sprite, while the text
	 * is set into the clone's own buffer. _extraInfo must be a StrBuf or null, since any other
	 * type fails the cast.
	 */
	public Sprite getClone() {
		Sprite sprite = new Sprite();
		sprite.name.set(this.name);
		sprite.clipX = this.clipX;
		sprite.clipY = this.clipY;
		sprite.clipW = this.clipW;
		sprite.clipH = this.clipH;
		sprite.status = this.status;
		sprite.texture = this.texture;
		sprite.textureBright = this.textureBright;
		sprite.textureAlpha = this.textureAlpha;
		sprite.textureTransparency = this.textureTransparency;
		sprite.textureTiling = this.textureTiling;
		sprite.color = this.color;
		sprite.colorBright = this.colorBright;
		sprite.frame = this.frame;
		sprite.frameBright = this.frameBright;
		sprite.frameBevel = this.frameBevel;
		sprite.frameBevelBright = this.frameBevelBright;
		sprite.frameBevelThickness = this.frameBevelThickness;
		sprite.textTypeface = this.textTypeface;
		sprite.textSize = this.textSize;
		sprite.textFontStyle = this.textFontStyle;
		sprite.textColor = this.textColor;
		sprite.textColorBright = this.textColorBright;
		sprite.textShadow = this.textShadow;
		sprite.textAlignment = this.textAlignment;
		sprite.textOffsetX = this.textOffsetX;
		sprite.textOffsetY = this.textOffsetY;
		sprite.textPadding = this.textPadding;
		sprite.guiType = this.guiType;
		sprite.textFormatted = this.textFormatted;
		sprite.bitmapFont = this.bitmapFont;
		sprite.bitmapFontBright = this.bitmapFontBright;
		sprite.text.set(this.text);
		if (this._extraInfo != null) {
			sprite._extraInfo = StrBuf.newInstance((StrBuf) (this._extraInfo));
		}
		sprite.visible = this.visible;
		sprite.x = this.x;
		sprite.y = this.y;
		sprite.z = this.z;
		sprite.width = this.width;
		sprite.height = this.height;
		sprite.groupType = this.groupType;
		sprite.status = this.status;
		sprite._persistent = this._persistent;
		sprite.userDefined = this.userDefined;
		return sprite;
	}

	public Font getFont() {
		// textFontStyle indexes the eight-entry textFont table, so it must stay in 0..7.
		return textFont[textFontStyle];
	}

	public StrBuf getText() {
		return text;
	}

	public void normalizeTextures() {
		// The clip is rescaled only if a texture was actually resized, so at least one
		// representative texture is non-null here. Multiplying before dividing keeps precision:
		// clipW 30, width 50 and original width 32 gives 1500 / 32 = 46.
		if (_normalizeTexture(false) == true) {
			Texture representative = (texture != null ? texture : textureBright);
			if (representative == null) {
				representative = textureAlpha;
			}
			int convWidth = representative.originalWidth;
			int convHeight = representative.originalHeight;
			clipW = clipW * width / convWidth;
			clipH = clipH * height / convHeight;
		}
	}

	public void render(Object device, boolean asBitmap, int screenX, int screenY, float mpf, boolean cycleParity) {
		// When asBitmap is true, device must be a Bitmap, otherwise a Graphics.
		Graphics g = (asBitmap == true) ? ((Bitmap) device).graphics : (Graphics) device;
		int tileWidth = this.width;
		int tileHeight = this.height;

		// The local textColor holds the background fill color (color or colorBright) and hides the
		// field of the same name until the text step uses this.textColor.
		int textColor;
		int frameColor;
		int frameBevel;
		Texture texImage;
		// STATUS_NORMAL selects the normal look and any other value selects the bright look.
		if (status == STATUS_NORMAL) {
			textColor = color;
			frameColor = frame;
			frameBevel = this.frameBevel;
			texImage = texture;
		} else {
			textColor = colorBright;
			frameColor = frameBright;
			frameBevel = this.frameBevelBright;
			texImage = textureBright;
		}
		Texture texAlpha = textureAlpha;

		/* render the background color */
		if (textColor != -1) {
			g.setColor(textColor);
			g.fillRect(screenX, screenY, tileWidth, tileHeight);
		}

		/* render the texture */
		if (texImage != null) {
			Bitmap bitmap = texImage.getCurrentSurface();
			// A clip larger than the bitmap ends render early, so the frame and text are skipped
			// as well.
			if ((clipW > bitmap.width) || (clipH > bitmap.height)) {
				return;
			}
			if (textureTiling == false) {

			    boolean oneToOne = ((tileWidth == bitmap.width) && (tileHeight == bitmap.height));

				// The fastest path is a direct copy, and it is only taken when no scaling, no
				// transparency and no alpha mask are needed. Scaling is used next when nothing needs
				// blending, and blending is the fallback for any transparency or alpha.
				if (oneToOne && (textureTransparency == 0) && (texAlpha == null)) {
					bitmap.copyToGraphics(g, screenX, screenY, clipX, clipY, clipW, clipH);

				} else if ((textureTransparency == 0) && (bitmap.hasAlphaChannel == false) && (texAlpha == null)) {
					bitmap.scaleToGraphics(g, screenX, screenY, tileWidth, tileHeight, clipX, clipY, clipW, clipH);

				} else {
					Bitmap alphaMask = (texAlpha != null) ? texAlpha.getSurface(texImage.getCurrentSurfaceNo()) : null;
					bitmap.blendToGraphics(g, alphaMask, textureTransparency, screenX, screenY, tileWidth, tileHeight, clipX, clipY, clipW, clipH);
				}

			} else {
				// Tiling ignores transparency and the alpha mask.
				bitmap.tileToGraphics(g, screenX, screenY, tileWidth, tileHeight, clipX, clipY, clipW, clipH);
			}

			// The surface advances only when the parity passed in differs from the stored one. A
			// texture drawn several times in one cycle therefore advances once.
			if(texImage.animationEnabled && texImage.cycleParity != cycleParity) {
                texImage.switchToNextSurface(mpf);
				texImage.cycleParity = cycleParity;
			}
		}

		/* render the frame */
		if (frameColor != -1) {
			// The frame sits one pixel outside the tile. MIDP drawRect covers width + 1 pixels, so
			// a width of tileWidth + 1 spans from screenX - 1 to screenX + tileWidth.
			int frameX = screenX - 1;
			int frameY = screenY - 1;
			int frameW = tileWidth + 1;
			int frameH = tileHeight + 1;
			if (frameBevel == BEVEL_NONE) {
				/* a second, inner rectangle on highly scaled desktops */
				boolean uses2px = (Desktop.scaling >= 131072);
				g.setColor(frameColor);
				g.drawRect(frameX, frameY, frameW, frameH);
				if (uses2px) {
					frameX++;
					frameY++;
					g.drawRect(frameX, frameY, frameW - 2, frameH - 2);
				}
			} else {
				// Shrinking by one lets the bevel lines end on the tile's outer edge. A drawRect
				// with zero height or width draws a single line.
				frameW--;
				frameH--;
				int i, bevel, color1, color2, color3;
				bevel = Desktop.virtualToDesktop(frameBevelThickness);
				// For a raised bevel, the top and left edges use the frame color plus 0x404040 and
				// the bottom and right edges use the color minus it. For a sunken bevel the two
				// colors are swapped.
				color1 = Color.add(frameColor, 0x404040);
				color2 = Color.sub(frameColor, 0x404040);
				color3 = color2;
				if (frameBevel == BEVEL_SUNKEN) {
					color3 = color1;
					color1 = color2;
				}

				// Iteration i draws one ring inset by i pixels. The bevel is therefore as many
				// pixels thick as frameBevelThickness converted to desktop units.
				for (i = 0; i < bevel; i++) {
					g.setColor(color1);
					g.drawRect(frameX + i, frameY + i, frameW - (i << 1), 0);
					g.drawRect(frameX + i, frameY + i, 0, frameH - (i << 1));
					g.setColor(color3);
					g.drawRect(frameX + i + 1, frameY + frameH - i, frameW - (i << 1) - 1, 0);
					g.drawRect(frameX + frameW - i, frameY + i + 1, 0, frameH - (i << 1) - 1);
				}
			}
		}

		/* render the text */
		if (text.length() != 0) {
			// The text box is offset first. For formatted text it is then shrunk by textPadding on
			// every side, so a padding of 4 and a width of 100 give 92. Finally it is inset one
			// pixel at the left and narrowed by two.
			screenX += textOffsetX;
			screenY += textOffsetY;
			if (textFormatted == true) {
				screenX += textPadding;
				screenY += textPadding;
				tileWidth -= (textPadding << 1);
				tileHeight -= (textPadding << 1);
			}
			screenX += 1;
			tileWidth -= 2;
			boolean bitmapRendered = false;
			BitmapFont bitmapFont = (status == STATUS_NORMAL ? this.bitmapFont : this.bitmapFontBright);
			// A bitmap font is used only when one is set for the current status, bitmap fonts are
			// not globally disabled, and the text passes isANSIString. Otherwise the native font
			// path below draws it.
			if ((bitmapFont != null) && (GameCanvas.disableBitmapFont == false) && (StringUtil.isANSIString(text) == true)) {
				if (textFormatted == true) {
					bitmapFont.drawFormattedText(g, screenX, screenY, tileWidth, tileHeight, text, textSize, textAlignment);
				} else {
					// Unformatted bitmap text ignores the box size and the alignment.
					bitmapFont.drawText(g, screenX, screenY, text, textSize);
				}
				bitmapRendered = true;
			}
			if (bitmapRendered == false) {
				// The native font depends only on textFontStyle; textTypeface and textSize are not
				// consulted here.
				g.setFont(textFont[textFontStyle]);
				if (textFormatted == true) {
					// The shadow is drawn first, one pixel down and to the right, so the main text
					// lands on top of it.
					if (textShadow != -1) {
						g.setColor(textShadow);
						NativeGraphics.drawFormattedText(g, screenX + 1, screenY + 1, tileWidth, tileHeight, text, textAlignment);
					}
					g.setColor(status == STATUS_NORMAL ? this.textColor : textColorBright);
					NativeGraphics.drawFormattedText(g, screenX, screenY, tileWidth, tileHeight, text, textAlignment);
				} else {
					if (textShadow != -1) {
						g.setColor(textShadow);
						NativeGraphics.drawText(g, screenX + 1, screenY + 1, text);
					}
					g.setColor(status == STATUS_NORMAL ? this.textColor : textColorBright);
					NativeGraphics.drawText(g, screenX, screenY, text);
				}
			}

		}
	}

	public void setLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * A literal backslash followed by n becomes a line break, ^c becomes a colon and ^q a double
	 * quote.
	 */
	public void setText(StrBuf text) {
		this.text.set(text);
		this.text.replace("\\n", lineBreak);
		this.text.replace("^c", ":");
		this.text.replace("^q", "\"");
	}

	public void setText(String text) {
		this.text.set(text);
		this.text.replace("\\n", lineBreak);
		this.text.replace("^c", ":");
		this.text.replace("^q", "\"");
	}

	public void setTextures(Texture tex1, Texture tex2, Texture tex3) {
		// Negative clip values tell the full overload to derive the clip from the texture.
		setTextures(tex1, tex2, tex3, -1, -1, -1, -1, false);
	}

	public void setTextures(Texture tex1, Texture tex2, Texture tex3, int clipX, int clipY, int clipW, int clipH) {
		setTextures(tex1, tex2, tex3, clipX, clipY, clipW, clipH, false);
	}

	public void setTextures(Texture tex1, Texture tex2, Texture tex3, int clipX, int clipY, int clipW, int clipH, boolean enabledTouchPanel) {
		this.texture = tex1;
		this.textureBright = tex2;
		this.textureAlpha = tex3;

		// Size and clip come from the normal texture, or from the bright one if it is null. An
		// alpha texture alone changes neither.
		Texture texture = (this.texture != null) ? this.texture : ((this.textureBright != null) ? this.textureBright : null);
		if (texture != null) {
			// The size is taken from the texture only while either dimension is still negative, so
			// an explicit size is kept.
			if ((width < 0) || ((height < 0))) {
				width = texture.originalWidth;
				height = texture.originalHeight;
			}
			// An alpha mask whose current size differs from the chosen texture's original size is
			// discarded.
			if ((this.textureAlpha != null) && ((this.textureAlpha.width != texture.originalWidth) || (this.textureAlpha.height != texture.originalHeight))) {
				this.textureAlpha = null;
			}
			// If any clip value is negative, the clip covers the whole texture. The texture's
			// current size is used, or its original size when enabledTouchPanel is true.
			if (clipX < 0 || clipY < 0 || clipW < 0 || clipH < 0) {
				this.clipX = 0;
				this.clipY = 0;
				this.clipW = (enabledTouchPanel == false) ? texture.width : texture.originalWidth;
				this.clipH = (enabledTouchPanel == false) ? texture.height : texture.originalHeight;
			} else {
				this.clipX = clipX;
				this.clipY = clipY;
				this.clipW = clipW;
				this.clipH = clipH;
			}
		}
	}

	private static String lineBreak;
	static {
		lineBreak = "\n";
	}

	public static final Font[] textFont;
	static {
		// The three loops yield every index 0..7 as (i << 2) | (j << 1) | k. Each index is passed
		// as the MIDP style bits for bold (1), italic (2) and underlined (4), with a proportional
		// face at small size.
		textFont = new Font[8];
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				for (int k = 0; k < 2; k++) {
					int style = (i << 2) | (j << 1) | k;
					textFont[style] = Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_SMALL);
				}
			}
		}
	}
}
