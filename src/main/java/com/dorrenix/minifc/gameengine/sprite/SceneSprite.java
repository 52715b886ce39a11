package com.dorrenix.minifc.gameengine.sprite;

import com.dorrenix.minifc.gameengine.Scene;
import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.miniawt.Desktop;

public class SceneSprite extends Scene {
	/**
	 * FOUR_WAY_NAVIGATION is also compared against Sprite.guiType. Sprites with that guiType are
	 * skipped for tokens and picking.
	 */
	public static final int	FOUR_WAY_NAVIGATION		= 0;
	public static final int	NAVIGATION_DVDMENU		= 1;

	/**
	 * NAVIGATION_INDEXENTRY shares the value 0 with FOUR_WAY_NAVIGATION, so these are separate
	 * value sets for separate fields.
	 */
	public static final int	NAVIGATION_INDEXENTRY	= 0;
	public static final int	X_NAVIGATION			= 1;
	public static final int	Y_NAVIGATION			= 2;

	/*******************************************************************************************************************
	 * keyboard navigation mode: \li FOUR_WAY_NAVIGATION \li
	 * NAVIGATION_DVDMENU
	 */
	public int	keyboardNavigationMode			= SceneSprite.FOUR_WAY_NAVIGATION;
	/**
	 * show the navigation direction tokens when you use four way navigation
	 * mode or not
	 */
	public boolean		displayNavigationToken			= true;
	/**
	 * the priority level of automatically moving focus caused by pressing
	 * direction key
	 */
	public int	DvdNavigationDirectionPriorityLevel		= 5;
	/**
	 * supported navigation directions: \li NAVIGATION_INDEXENTRY \li
	 * X_NAVIGATION \li Y_NAVIGATION
	 */
	public int	DvdNavigationDirectionSupport	= SceneSprite.NAVIGATION_INDEXENTRY;

	/*******************************************************************************************************************
	 * color of focus box and navigation tokens on screen
	 */
	int	focusBoxColor					= 0xFFFF00;

	/*******************************************************************************************************************
	 * constructor of SceneSprite from Scene itself, you need to assign values
	 * to all these parameters of this constructor
	 * 
	 * @param keyboardNavigationMode
	 *            keyboard navigation mode
	 * @see public int keyboardNavigationMode
	 */
	public SceneSprite(final int x, final int y, final int width, final int height, final int backgroundColor, final Texture backgroundPattern, final int focusBoxColor, final int navigationTokenStartX, final int navigationTokenStartY, final int dvdMenuNavigationTokenMode, final int keyboardNavigationMode) {
		// Every listener and navigation field is reset here, so a new scene starts with no
		// callbacks and no focus.
		type = 0;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		bkgColor = backgroundColor;
		bkgTexture = backgroundPattern;
		focusedItem = null;
		this.keyboardNavigationMode = keyboardNavigationMode;
		displayNavigationToken = true;
		DvdNavigationDirectionPriorityLevel = 5;
		DvdNavigationDirectionSupport = 0;
		pSpriteRenderingListener = null;
		pFocusBoxPaintListener = null;
		pFocusItemActiveListener = null;
		pDvdNavigationItemFilterListener = null;
		this.focusBoxColor = focusBoxColor;

		/**
		 * navigation token offset: both values are biased by 10000, the high
		 * 16 bit stands for x and the low 16 bit stands for y
		 */
		navigationTokenOffset = ((navigationTokenStartY + 10000) << 16) | (dvdMenuNavigationTokenMode + 10000);

		// The pipeline keeps a back-reference to this scene, which its destruct clears.
		renderPipeline = new RenderPipelineSprite(this);
	}

	/*******************************************************************************************************************
	 * set new focused item
	 * 
	 * @param newFocus
	 *            new sprite item on which the focus will be set
	 * @param update
	 *            immediately repaint scene if this argument is set true
	 */
	public void _setDVDNavigationFocus(final Sprite newFocus, final boolean update) {
		if (pFocusItemActiveListener != null) {
			// The listener runs before the assignment, so it still sees the previous focus, which
			// may be null.
			pFocusItemActiveListener.onItemGetFocus(focusedItem, newFocus);
		}

		focusedItem = newFocus;

		if (update) {
			if (buffered) {
				// A buffered scene must refresh its bitmap first, or the repaint would show the
				// old focus box.
				updateBuffer(true, 0);
			}

			// Requesting a repaint during an ongoing render is skipped, which avoids a re-entrant
			// update.
			if (container.isRendering()) {
				return;
			}

			container.update();
		}
	}

	@Override
	public void destruct() {

		super.destruct();
	}

	public Sprite getSprite(final String name) {
		return (Sprite)getGroup(name);
	}

	/*******************************************************************************************************************
	 * get the sprite item at position (x, y)
	 */
	public Sprite pickSpriteAt(final int x, final int y) {
		// The search runs from last to first because later sprites are drawn on top, so the
		// topmost hit wins.
		for (int i = groups.size - 1; i >= 0; --i) {
			final Sprite sprite = (Sprite)groups.elementAt(i);

			if (!sprite.visible) {
				continue;
			}

			if (sprite.guiType == SceneSprite.FOUR_WAY_NAVIGATION) {
				continue;
			}

			final int item_X = sprite.x;
			final int item_Y = sprite.y;
			final int item_Width = sprite.width;
			final int item_Height = sprite.height;
			// The hit area is widened by 5 virtual units on every side to ease touch selection.
			final int touchCatchDelta = Desktop.virtualToDesktop(5);

			// The bounds are inclusive on all edges.
			if (x >= item_X - touchCatchDelta && x <= item_X + item_Width + touchCatchDelta && y >= item_Y - touchCatchDelta && y <= item_Y + item_Height + touchCatchDelta) {
				return sprite;
			}
		}

		// Null means no visible, pickable sprite lies near the point.
		return null;
	}

	public SpriteRenderingListener pSpriteRenderingListener;
	public FocusBoxPaintListener pFocusBoxPaintListener;
	public FocusItemActiveListener pFocusItemActiveListener;
	public DvdNavigationItemFilterListener pDvdNavigationItemFilterListener;

	public Sprite focusedItem;
	/*******************************************************************************************************************
	 * packed offset of the navigation tokens
	 */
	int	navigationTokenOffset;

    /*****************************************************************************************************************************************
	 * listener
	 ****************************************************************************************************************************************/
    public interface SpriteRenderingListener {
        /**
         * When set on the scene, this replaces every sprite's own rendering, including the
         * sprite's rendering listener.
         */
        public void renderSprite(Sprite sprite, Object renderer, boolean directBitmap, int x, int y, float deltaTime, boolean parity);
    }

    public interface DvdNavigationItemFilterListener {
        public boolean isItemQualified(Sprite scrObject, Sprite pDstObject);
    }

    public interface FocusItemActiveListener {
        public void onItemGetFocus(Sprite former, Sprite current);
    }

    public interface FocusBoxPaintListener {
        /**
         * Returning true tells the pipeline to skip its default focus box.
         */
        public boolean drawCustomFocusBox(SceneSprite scene, Sprite focusOject, float deltaTime);
    }
}
