/*
 * Draws a sprite scene each frame: the background, then every visible sprite in list order
 * (optionally sorted by ascending z), then either navigation tokens beside each sprite or a
 * blinking focus box around the focused sprite. Output goes into the scene's bitmap when it has
 * one, otherwise straight to the canvas graphics. A frame-parity flag passed to sprites and token
 * textures lets a shared token texture advance at most once per frame. Listeners on the scene or
 * on single sprites can replace drawing steps.
 */
package com.dorrenix.minifc.gameengine.sprite;

import com.dorrenix.minifc.gameengine.RenderPipeline;
import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.gui.GameCanvas;
import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.ministl.ArrayList;
import com.dorrenix.minifc.ministl.MathUtil;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class RenderPipelineSprite extends RenderPipeline {
	public SceneSprite				scene;

	private final Font		navigationFont	= Sprite.textFont[0];
	private float			blinkPhase;

	public RenderPipelineSprite(final SceneSprite scene) {
		super(0);

		this.scene = scene;
	}

	public boolean	sortSpriteByZOrder;

	/**
	 * In-place quicksort of sprites[aOffset+left .. aOffset+right] by ascending z, so lower z
	 * sprites are drawn first and higher ones paint over them. The pivot is the floored mean of
	 * the two end z values, e.g. ends 3 and 8 give pivot 5.
	 */
	private void quickSortSpritesByZ(final Object[] sprites, final int aOffset, int left, int right) {
		/*
		 * select pivot: average z of the left and right elements
		 */
		int i = left;
		int j = right;

		final int Z0 = ((Sprite)sprites[aOffset + left]).z;
		final int Z1 = ((Sprite)sprites[aOffset + right]).z;
		final int pivot = (Z0 + Z1) >> 1;

		/*
		 * start partitioning
		 */
		Object tempObj;

		// Scan from both ends for a pair on the wrong side of the pivot and swap it; once i and j
		// cross, the recursive calls sort [left..j] and [i..right].
		do {
			while (((Sprite)sprites[aOffset + i]).z < pivot) {
				++i;
			}
			while (((Sprite)sprites[aOffset + j]).z > pivot) {
				--j;
			}

			if (i <= j) {
				tempObj = sprites[aOffset + i];
				sprites[aOffset + i] = sprites[aOffset + j];
				sprites[aOffset + j] = tempObj;

				++i;
				--j;
			}
		}
		while (i <= j);

		/*
		 * partition elements on either side of pivot...then recurse the
		 * partitioning process
		 */
		if (left < j) {
			quickSortSpritesByZ(sprites, aOffset, left, j);
		}
		if (right > i) {
			left = i;
			quickSortSpritesByZ(sprites, aOffset, left, right);
		}
	}

	@Override
	public void destruct() {
		scene = null;

		super.destruct();
	}

	@Override
	public String getInfo() {
		return "OmniGraphics Sprite, 4.0, Sample Games Ltd.";
	}

	@Override
	public void render(final float deltaTime) {
		// Parity flips only for a positive time step, so a zero-delta redraw does not advance
		// animations keyed on it.
		if (deltaTime > 0) {
			cycleParity = !cycleParity;
		}

		scene.renderBackground();

		final Bitmap buffer = scene.getBitmap();
		final boolean directBitmap = buffer != null;
		final GameCanvas container = scene.container;
		// The overlays below always draw through this g, whichever target was chosen.
		final Graphics g = directBitmap ? buffer.graphics : container.getDirectGraphics();
		final int x_onDesktop = scene.getXOnDesktop();
		final int y_onDesktop = scene.getYOnDesktop();

		final SceneSprite.SpriteRenderingListener pSpriteRenderingListener = scene.pSpriteRenderingListener;

		final ArrayList groups = scene.groups;
		final int size = groups.size;

		// Sorting reorders scene.groups itself, so the new order persists and also affects any
		// later walk over the list.
		if (sortSpriteByZOrder && size > 0) {
			quickSortSpritesByZ(groups.buffer, groups.bufferOffset, 0, size - 1);
		}

		final Object renderer = directBitmap ? buffer : g;

		for (int i = 0; i < size; i++) {
			final Sprite sprite = (Sprite)groups.elementAt(i);

			if (!sprite.visible) {
				continue;
			}

			int x = sprite.x;
			int y = sprite.y;

			// A buffered scene draws into its own bitmap in scene coordinates; otherwise sprites
			// are shifted by the scene's desktop position.
			if (!scene.buffered) {
				x += x_onDesktop;
				y += y_onDesktop;
			}

			// A scene-wide listener replaces drawing for every sprite; failing that, a sprite's
			// own listener may draw it and return true to skip the default render.
			if (pSpriteRenderingListener != null) {
				pSpriteRenderingListener.renderSprite(sprite, renderer, directBitmap, x, y, deltaTime, cycleParity);
			} else if (sprite.pRenderingListener == null || !sprite.pRenderingListener.render(sprite, renderer, directBitmap, x, y, deltaTime, cycleParity)) {
				sprite.render(renderer, directBitmap, x, y, deltaTime, cycleParity);
			}
		}

		if (GameCanvas._pPoppedOutTipBox != null || !scene.displayNavigationToken || GameCanvas._pPoppedOutTipBox != null) {
			return;
		}

		if (scene.keyboardNavigationMode == SceneSprite.FOUR_WAY_NAVIGATION) {
			final int navigationTokenOffset = scene.navigationTokenOffset;
			// Two offsets are packed per int with a bias of 10000, e.g. 0x2713 in the high half
			// gives x 3, and 9998 in the low half gives y -2.
			final int token_X_offset = (navigationTokenOffset >> 16) - 10000;
			final int token_Y_offset = (navigationTokenOffset & 0x0000FFFF) - 10000;
			g.setFont(navigationFont);

			for (int i = 0; i < size; i++) {
				final Sprite sprite = (Sprite)groups.elementAt(i);

				if (!sprite.visible) {
					continue;
				}

				if (sprite.guiType == SceneSprite.FOUR_WAY_NAVIGATION) {
					continue;
				}

				final char index = (char)sprite._index;
				final int sprite_X = sprite.x + x_onDesktop + token_X_offset;
				final int sprite_Y = sprite.y + y_onDesktop + token_Y_offset;
				int tip_X, tip_Y;

				final int indexXY = sprite._indexXY;
				tip_X = sprite_X + (indexXY >> 16) - 10000;
				tip_Y = sprite_Y + (indexXY & 0x0000FFFF) - 10000;

				Texture token = null;
				int tokenType;

				// These control characters select one of five action-token images; other
				// characters at or below space are skipped, and printable ones are drawn as text.
				if (index == '\2' || index == '\5' || index == '\1' || index == '\6' || index == '\b') {
					if (GameCanvas._DVDActionTokens == null) {
						continue;
					}

					tokenType = 0;

					if (index == '\2') {
						tokenType = 0;
					} else if (index == '\1') {
						tokenType = 1;
					} else if (index == '\5') {
						tokenType = 2;
					} else if (index == '\6') {
						tokenType = 3;
					} else if (index == '\b') {
						tokenType = 4;
					}

					token = GameCanvas._DVDActionTokens[tokenType];

				} else if (index <= ' ') {
					continue;
				}

				if (token == null) {
					g.setColor(0x0);
					// A black copy one pixel down-right acts as a shadow under the coloured
					// character.
					g.drawChar(index, tip_X + 1, tip_Y + 1, Graphics.TOP | Graphics.LEFT);
					g.setColor(scene.focusBoxColor);
					g.drawChar(index, tip_X, tip_Y, Graphics.TOP | Graphics.LEFT);
				} else {
					// The texture records the parity it last advanced on, so a texture shared by
					// several sprites steps once per frame.
					if (token.animationEnabled && token.cycleParity != cycleParity) {
						token.switchToNextSurface(deltaTime);
						token.cycleParity = cycleParity;
					}
					token.getCurrentSurface().copyToGraphics(g, tip_X, tip_Y);
				}
			}
		} else {
			final Sprite focus = scene.focusedItem;

			if (focus != null) {
				if (!focus.visible) {
					return;
				}

				if (scene.pFocusBoxPaintListener != null) {
					// draw user content here
					if (scene.pFocusBoxPaintListener.drawCustomFocusBox(scene, focus, deltaTime)) {
						return;
					}
				}

				// draw default focus box
				if (deltaTime >= 0) {
					blinkPhase += deltaTime;

					// Keeps the accumulator bounded so the float stays precise enough for the sine
					// below.
					if (blinkPhase > 1e6f) {
						blinkPhase = 0;
					}
				}
				int tip_X = focus.x + x_onDesktop;
				int tip_Y = focus.y + y_onDesktop;
				// While the canvas is rendering, the box grows 2 pixels on every side whenever sin
				// is not positive, giving a blink; e.g. focus at (10,20) of 30x15 becomes a rect
				// at (8,18) of 34x19.
				int offset = container.isRendering() && !(MathUtil.sin(blinkPhase * 8f) > 0) ? 2 : 0;
				tip_X -= offset;
				tip_Y -= offset;
				int tipWidth = focus.width + offset + offset;
				int tipHeight = focus.height + offset + offset;

				g.setColor(0x0);
				g.drawRect(tip_X, tip_Y, tipWidth, tipHeight);
				g.setColor(scene.focusBoxColor);
				g.drawRect(tip_X - 1, tip_Y - 1, tipWidth, tipHeight);

			}
		}
	}
}
