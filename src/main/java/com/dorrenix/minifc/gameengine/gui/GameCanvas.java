/*
 * GameCanvas is a window that builds sprite scenes from a properties template, draws them each
 * frame and turns key and mouse input into actions on GUI sprites. loadTemplate reads the template
 * keys in file order and parses each value into Attributes, whose "type" decides whether the entry
 * creates a scene, a sprite placed in a named container scene, a sound or a bitmap font. Textures,
 * models and sounds come from warehouses, and clearResources empties them when a template is
 * unloaded. Mouse input runs as a pick step before the window's mouse listener and an action step
 * after it; virtuallyClickButton lets key presses reuse that action step. Checkbox and edit box
 * changes are written back into the template and saved while it is marked dirty.
 */
package com.dorrenix.minifc.gameengine.gui;

import com.dorrenix.minifc.gameengine.Group;
import com.dorrenix.minifc.gameengine.Scene;
import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.sprite.SceneSprite;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.RealDevice;
import com.dorrenix.minifc.miniawt.VirtualDevice;
import com.dorrenix.minifc.miniawt.Window;
import com.dorrenix.minifc.miniawt.gdi.BitmapFont;
import com.dorrenix.minifc.miniawt.sound.Sound;
import com.dorrenix.minifc.ministl.ArrayList;
import com.dorrenix.minifc.ministl.Attributes;
import com.dorrenix.minifc.ministl.HashMap;
import com.dorrenix.minifc.ministl.MathUtil;
import com.dorrenix.minifc.ministl.Properties;
import com.dorrenix.minifc.ministl.StrBuf;
import com.dorrenix.minifc.ministl.StringUtil;

import java.util.Enumeration;

public class GameCanvas extends Window {
	
	/**
	 * Bit masks combined into pressedKeys: directions, action and game keys use the low bits, and
	 * number, star and pound keys use the high bits. KEY_STAR_MASK is the sign bit, so pressedKeys
	 * is negative while star is held.
	 */
	public static final int KEY_UP_MASK = 0x0001;
	public static final int KEY_DOWN_MASK = 0x0002;
	public static final int KEY_LEFT_MASK = 0x0004;
	public static final int KEY_RIGHT_MASK = 0x0008;
	public static final int KEY_ENTER_MASK = 0x0010;
	public static final int GAME_A_MASK = 0x0020;
	public static final int GAME_B_MASK = 0x0040;
	public static final int GAME_C_MASK = 0x0080;
	public static final int GAME_D_MASK = 0x0100;	
	public static final int KEY_NUM0_MASK = 0x100000;
	public static final int KEY_NUM1_MASK = 0x200000;
	public static final int KEY_NUM2_MASK = 0x400000;
	public static final int KEY_NUM3_MASK = 0x800000;
	public static final int KEY_NUM4_MASK = 0x1000000;
	public static final int KEY_NUM5_MASK = 0x2000000;
	public static final int KEY_NUM6_MASK = 0x4000000;
	public static final int KEY_NUM7_MASK = 0x8000000;
	public static final int KEY_NUM8_MASK = 0x10000000;
	public static final int KEY_NUM9_MASK = 0x20000000;
	public static final int KEY_STAR_MASK =  0x80000000;
	public static final int KEY_POUND_MASK =  0x40000000;
	public static final int GAME_UP_MASK = KEY_UP_MASK;
	public static final int GAME_DOWN_MASK = KEY_DOWN_MASK;
	public static final int GAME_LEFT_MASK = KEY_LEFT_MASK;
	public static final int GAME_RIGHT_MASK = KEY_RIGHT_MASK;
	public static final int GAME_ACTION_MASK = KEY_ENTER_MASK;
	
	/**
	 * Direction, action and game codes are compared with the value from Desktop.getGameAction,
	 * while number, star and pound codes are compared with the raw key code, which is their
	 * character value. KEY_SPACE shares the value 8 with KEY_ENTER.
	 */
	public static final int KEY_UP = 1;
	public static final int KEY_DOWN = 6;
	public static final int KEY_LEFT = 2;
	public static final int KEY_RIGHT = 5;
	public static final int KEY_ENTER = 8;
	public static final int KEY_SPACE = 8;//reused
	public static final int KEY_NUM0 = '0';
	public static final int KEY_NUM1 = '1';
	public static final int KEY_NUM2 = '2';
	public static final int KEY_NUM3 = '3';
	public static final int KEY_NUM4 = '4';
	public static final int KEY_NUM5 = '5';
	public static final int KEY_NUM6 = '6';
	public static final int KEY_NUM7 = '7';
	public static final int KEY_NUM8 = '8';
	public static final int KEY_NUM9 = '9';
	public static final int KEY_STAR = '*';
	public static final int KEY_POUND = '#';
	public static final int GAME_UP = KEY_UP;
	public static final int GAME_DOWN = KEY_DOWN;
	public static final int GAME_LEFT = KEY_LEFT;
	public static final int GAME_RIGHT = KEY_RIGHT;
	public static final int GAME_ACTION = KEY_ENTER;
	public static final int GAME_A = 9;
	public static final int GAME_B = 10;
	public static final int GAME_C = 11;
	public static final int GAME_D = 12;	
	
	
	/**
	 * Bit set of held keys, built from the masks above by defaultKeyboardProc: a bit is set on
	 * press and cleared on release.
	 */
	public int pressedKeys;
	/**
	 * Key code of the most recent release; a press sets it to 0, and getClickedKey reads it and
	 * clears it.
	 */
	public int clickedKey;
	
	/**
	 * When true, picking and keyboard handling stop at the topmost visible sprite scene even if it
	 * has no hit. When false they fall through to the scenes below it.
	 */
	public boolean pickingInTopScene = true;
	/**
	 * Lets repeated presses of the same navigation key pass the lastNavigationKey filter in
	 * defaultKeyboardProc.
	 */
	public boolean continousDvdAction = false;
	/**
	 * When true, a tip box hides again on the tip link's release. When false it stays open until
	 * the next mouse down anywhere, and that mouse down does nothing else.
	 */
	public boolean autoCloseTipBox = false;
	public boolean autoNormalizeTexture = false;
	public ImageWarehouse imageWarehouse = new ImageWarehouse();
	public ModelWarehouse modelWarehouse = new ModelWarehouse();
	public SoundWarehouse soundWarehouse = new SoundWarehouse();
	/**
	 * Used only when no progress listener is set: setLoadingProgress then calls update(), and
	 * paint shows a dotted progress message.
	 */
	public boolean displayDefaultLoadingProgressBar = true;
	
	/**
	 * Draw order follows list order, so index 0 is drawn first. Input walks the list from the end,
	 * which makes the last scene the topmost one.
	 */
	public ArrayList scenes = new ArrayList(8, "GameCanvas._scenes");
	
	public TemplateLoadingProgressListener pTemplateLoadingProgressListener;
	public DvdNavigationBoundaryListener pDvdNavigationBoundaryListener;
	
	/**
	 * Tip box sprite currently shown by a tip link, shared by all canvases. While it is set,
	 * keyboard focus navigation is ignored.
	 */
	public static Sprite _pPoppedOutTipBox;
	
	/**
	 * Sprite under the last mouse down or up, or the last virtually clicked sprite; the
	 * after-listener mouse step acts on it.
	 */
	Sprite pickedSprite;
	private String templateName;
	private String templateDocBase;
	/**
	 * True while loadTemplate runs; paint then shows progress instead of rendering the scenes.
	 */
	private boolean loading;
	private int loadingProgress;
	/**
	 * Sprites created by the current loadTemplate call, used by rescaleTextures and destructed
	 * before loadTemplate returns.
	 */
	private ArrayList loadedSprites;
	/**
	 * Keyed by StrBuf copies made in putUserObject; clearResources destructs those keys.
	 */
	private HashMap userObjects = new HashMap();
	private HashMap bitmapFonts = new HashMap();
	/**
	 * Key code of the last press that clicked an index-mode sprite; a repeat press of that code is
	 * dropped until it is cleared.
	 */
	private int lastNavigationKey;
	
	private StrBuf loadingMessageBuf = StrBuf.newInstance();

	private Properties template;
	/**
	 * Set when a persistent edit box or checkbox changes; saveIfModified writes the template only
	 * while this is true.
	 */
	private boolean templateDirty;
	/**
	 * Frame interval from the last animate call; render passes it to the scenes unless asked to
	 * reset.
	 */
	private float renderInterval;
	/**
	 * Reset to white at each load and changed by a PageSetting entry. The value is the default
	 * text color only for sprites that follow that entry in the template.
	 */
	private int defaultTextColor;
	private int defaultTextColorBright;
	
	/**
	 * Empty strings keep the template name and doc base non-null before any template is loaded.
	 */
	public GameCanvas() {
		templateName = "";
		templateDocBase = "";
	}
	
	/**
	 * Looks the key up in the language table through Application.getTextFromLT and passes
	 * defaultText as the fallback.
	 */
	public static String LT_TEXT(String key, String defaultText) {
		return Application.getTextFromLT(key, defaultText);
	}
	
	/**
	 * Identity wrapper that returns the character unchanged; the String overload below does the
	 * same for strings.
	 */
	public static char _TEXT(char text) {
		return text;
	}

	public static String _TEXT(String text) {
		return text;
	}
	
	/**
	 * Walks the visible sprite scenes from the top down and converts the point to scene-local
	 * coordinates before asking each scene for a hit. For example, a click at (100,100) on a scene
	 * at (20,40) asks that scene about (80,60). The result is stored in pickedSprite as well as
	 * returned. With pickingInTopScene set, the first visible sprite scene ends the search even on
	 * a miss.
	 */
	private Sprite pickSprite(int mouseX, int mouseY) {
		pickedSprite = null;
		for(int i=scenes.size -1 ; i>=0 ; i--) {
			Scene scene = (Scene)scenes.elementAt(i);
			if(scene.type == Scene.SCENE_SPRITE) {
				SceneSprite sceneSprite = (SceneSprite)scene;
				if(sceneSprite.visible == false) {
					continue;
				}
				pickedSprite = sceneSprite.pickSpriteAt(mouseX-scene.x, mouseY-scene.y);
				if(pickingInTopScene || pickedSprite != null) {
					break;
				}
			}
		}
		return pickedSprite;
	}	
	
	/**
	 * Returns null when there is no "container" attribute or when no scene of that name has been
	 * added yet.
	 */
	private Scene getContainerScene(Attributes attributes) {
		StrBuf containerName = attributes.getAttribute("container");
		return containerName != null ? getScene(containerName.toString()) : null;
	}
	
	/**
	 * Redraws the offscreen buffer of every visible buffered scene, because render only flips
	 * those buffers and would otherwise show stale content.
	 */
	private void updateSceneBuffers() {
		for(int i=0, size=scenes.size; i<size; i++) {
			Scene scene = (Scene)scenes.elementAt(i);
			if(scene.visible && scene.buffered) {
				scene.updateBuffer(true);
			}
		}
	}
	
	/**
	 * A progress listener takes precedence; without one, update() leads to paint, which turns
	 * loadingProgress into the waiting box text.
	 */
	private void setLoadingProgress(int progress) {
	    loadingProgress = progress;
		if (pTemplateLoadingProgressListener != null) {
			pTemplateLoadingProgressListener.handleProgressEvent(templateName, progress);
		} else {
			if(displayDefaultLoadingProgressBar) {
				update();
			}
		}
	}
	
	/**
	 * On the action key, clicks the focused item. On a direction key press, moves the scene's
	 * focus to the best-scoring qualified sprite on that side. If no sprite qualifies, the
	 * boundary listener is called instead.
	 */
	private final void navigateDvdFocus(SceneSprite sceneSprite, int type, int code)
	{
		Sprite sprite, newSprite;
		Sprite currentFocusItem = sceneSprite.focusedItem;
		
		// The action key becomes a virtual mouse down on press and mouse up on release. It returns
		// even when the focused item is hidden, so no navigation happens on that key.
		if (code == GAME_ACTION && currentFocusItem != null) {
			// simulate click the focused item... 
			if (currentFocusItem.visible) {
				// sanity check
				virtuallyClickButton(currentFocusItem, type == KEY_RELEASED ? MOUSE_STATUS_UP : MOUSE_STATUS_DOWN);
			}
			return;
		}
		
		if (_pPoppedOutTipBox != null) {
			// no keyboard navigation while a tip box is popped out
			return;
		}

		// navigate on key press only
		if (type != KEY_PRESSED) {
			return;
		}
		
		Group oldTargetSprite = null;
		int oldTargetDistance = Integer.MAX_VALUE;
		// With no current focus, the origin (-16,-16) lies above and left of typical sprite
		// positions, so RIGHT or DOWN picks the sprite closest to that corner. setFocusOnFirstItem
		// relies on this.
		int prevCenterX = -0x10, prevCenterY = -0x10;
		
		if (currentFocusItem != null) {
			prevCenterX = currentFocusItem.x + (currentFocusItem.width >> 1);
			prevCenterY = currentFocusItem.y + (currentFocusItem.height >> 1);
		}
		
		ArrayList groups = sceneSprite.groups;
		newSprite = null;
		int prioriy = Desktop.virtualToDesktop(10);
		// Weight for the offset across the travel direction, taken from the scene's priority level
		// and passed through MathUtil.crop with bounds 0 and 100.
		prioriy = MathUtil.crop(sceneSprite.DvdNavigationDirectionPriorityLevel, 0, 100);
		for(int i=0, size=groups.size; i<size; i++)		// find new focus item
		{
			sprite = (Sprite)groups.elementAt(i);
			
			// Hidden items, items marked unreachable, static sprites (GUI_NONGUI) and the current
			// focus are never navigation targets.
			if (sprite.visible == false || sprite.dvdNavigationUnreachable ||
				sprite.guiType == Sprite.GUI_NONGUI || sprite == currentFocusItem) {
				continue;
			}
			
			if (sceneSprite.pDvdNavigationItemFilterListener != null) {
				if (! sceneSprite.pDvdNavigationItemFilterListener.isItemQualified(currentFocusItem, sprite)) {
					continue;
				}
			}
			
			// direction support: 0 = all directions, 1 = horizontal, 2 = vertical
			int focusDirection = sceneSprite.DvdNavigationDirectionSupport;
			
			int spriteCenterX = sprite.x + (sprite.width >> 1);
			int spriteCenterY = sprite.y + (sprite.height >> 1);
			int distanceX = Math.abs(spriteCenterX - prevCenterX);
			int distanceY = Math.abs(spriteCenterY - prevCenterY);
			
			// Horizontal moves are scored only when the scene supports all directions (0) or
			// horizontal ones (1). An unsupported direction scores no candidate, so the boundary
			// listener is called.
			if ((code == GAME_LEFT || code == GAME_RIGHT) && 
				(focusDirection == 1 ||
				 focusDirection == 0)) {
				
				int newTargetDistance;
				
				// Candidates must lie strictly on the requested side; a sprite whose center has
				// the same x as the origin is never picked for left or right.
				if (code == GAME_LEFT && spriteCenterX >= prevCenterX) {
					continue;
				}
				
				if (code == GAME_RIGHT && spriteCenterX <= prevCenterX) {
					continue;
				}
				
				// Score is the offset along the move plus the cross offset times the weight. With
				// weight 3, a sprite 40 to the right and 10 off-axis scores 70 and beats one 90 to
				// the right on the same row. With weight 0, vertical offset is ignored.
				newTargetDistance = distanceX + distanceY * prioriy;
				
				// Using <= means that on equal scores the sprite later in the groups list wins.
				if (newTargetDistance <= oldTargetDistance) {
					oldTargetSprite = sprite;
					oldTargetDistance = newTargetDistance;
				}
				
				continue;
			}
			
			if ((code == GAME_UP || code == GAME_DOWN) && 
				(focusDirection == 2 ||
				 focusDirection == 0)) {
				
				int newTargetDistance;
				
				if (code == GAME_UP && spriteCenterY >= prevCenterY) {
					continue;
				}
				
				if (code == GAME_DOWN && spriteCenterY <= prevCenterY) {
					continue;
				}
				
				// Same scoring with the axes swapped: vertical offset plus horizontal offset times
				// the weight.
				newTargetDistance = distanceY + distanceX * prioriy;
				
				if (newTargetDistance <= oldTargetDistance) {
					oldTargetSprite = sprite;
					oldTargetDistance = newTargetDistance;
				}
				
				continue;
			}
		}
		
		if (oldTargetSprite != null) {
			newSprite = (Sprite)oldTargetSprite;
		}
		
		// No qualified sprite leaves the focus unchanged and reports the boundary, if a listener
		// is set.
		if (newSprite != null) {
			sceneSprite._setDVDNavigationFocus(newSprite, true);
		} else if(pDvdNavigationBoundaryListener != null) {
			pDvdNavigationBoundaryListener.onReachBoundary(sceneSprite, type, code);
		}
	}
	
	/**
	 * Writes the status into the template entry named after the sprite; it does not set
	 * templateDirty, so callers that need a save mark the template themselves.
	 */
	private void saveSpriteStatus(Sprite sprite) {
		template.setPropertyAttribute(sprite.name.toString(), "status", String.valueOf(sprite.status));		
	}
	
	/**
	 * Builds a scene from template attributes and adds it under the given name; position and size
	 * are in desktop pixels.
	 */
	private void createScene(StrBuf name, Attributes attributes, int type) {
		int canvasWidth = width;
		int canvasHeight = height;
		StrBuf value;
		int n;
		int x, y;
		int w = canvasWidth, h = canvasHeight;
		int color, indexTextColor, indexTextSize, indexOffsetX, indexOffsetY;
		StrBuf navigationMode;
		Scene scene = null;
		
		value = attributes.getAttribute("width");
		if (value != null) {
			n = attributes.getAttributeInt("width", 0);
			// If the value contains '%', the number is a percentage of the canvas: "50%" on a
			// 480-wide canvas gives (int)(480*50*0.01+0.5) = 240. Otherwise it is converted from
			// virtual to desktop units.
			w = (value.indexOf('%') != -1) ? (int)(canvasWidth * n * 0.01f + 0.5f) :
											 Desktop.virtualToDesktop(n);
		}
		
		value = attributes.getAttribute("height");
		if (value != null) {
			n = attributes.getAttributeInt("height", 0);
			h = (value.indexOf('%') != -1) ? (int)(canvasHeight * n * 0.01f + 0.5f) :
											 Desktop.virtualToDesktop(n);
		}
		
		value = attributes.getAttribute("x");
		if (value != null && value.equals("CENTER")) {
			// CENTER centers the scene: a 240-wide scene on a 480 canvas gets x = 120.
			x = (canvasWidth - w) >> 1;
		} else {
			x = Desktop.virtualToDesktop(attributes.getAttributeInt("x", 0));
			
			// virtualContainerWidth centers a layout made for a narrower area. If it converts to
			// 400 pixels on a 480 canvas, x shifts right by 40. virtualContainerHeight on y works
			// the same way.
			n = attributes.getAttributeInt("virtualContainerWidth", 0);
			if (n > 0) {
				x += (canvasWidth - Desktop.virtualToDesktop(n)) >> 1;
			}			
		}
		
		value = attributes.getAttribute("y");
		if (value != null && value.equals("CENTER")) {
			y = (canvasHeight - h) >> 1;
		} else {
			y = Desktop.virtualToDesktop(attributes.getAttributeInt("y", 0));
			
			n = attributes.getAttributeInt("virtualContainerHeight", 0);
			if (n > 0) {
				y += (canvasHeight - Desktop.virtualToDesktop(n)) >> 1;
			}			

		}
		
		color = attributes.getAttributeColor("bkgColor", 0xFFFFFFFF);
		
		value = attributes.getAttribute("bkgTexture");
		Texture texture = value != null ? 
				imageWarehouse.getTexture(templateDocBase, value.toString(), false) : null;
			
		// Only sprite scenes are built. For any other type, scene stays null and nothing is added.
		if (type == Scene.SCENE_SPRITE) {

			indexTextColor = attributes.getAttributeColor("indexTextColor", 0x00FFFF00);
			indexTextSize = Desktop.virtualToDesktop(attributes.getAttributeInt("indexTextSize", 14));
			indexOffsetX = Desktop.virtualToDesktop(attributes.getAttributeInt("indexOffsetX", 0));
			indexOffsetY = Desktop.virtualToDesktop(attributes.getAttributeInt("indexOffsetY", 0));

			navigationMode = attributes.getAttribute("navigationMode");
			
			// The names map to 0 (index mode) and 1 (DVD focus mode); any other text is parsed as
			// a number, and a missing attribute means index mode.
			if (navigationMode != null) {
				// INDEX_MODE, DVD_MODE
				n = navigationMode.equals("INDEX_MODE") ? 0 :
												   (navigationMode.equals("DVD_MODE") ? 1 :
																				 	 navigationMode.parseInt());
			} else {
				n = 0;
			}
			
			scene = new SceneSprite(x, y, w, h, color, texture, 
									indexTextColor, indexTextSize, 
									indexOffsetX, indexOffsetY, n);
		}
		
		if (scene != null) {
			scene.visible = attributes.getAttributeBool("visible", true);
			scene.buffered = attributes.getAttributeBool("buffered", false);
			scene.transparentColor = attributes.getAttributeColor("transparentColor", 0);
			
			addScene(name.toString(), scene);
		}
		
	}

	/**
	 * Frees everything a template loaded: scenes are destructed and removed, warehouses are
	 * emptied, and user object and bitmap font keys are destructed. Bitmap fonts are destructed
	 * too, but user object values are not.
	 */
	private void clearResources() {
		
		for(int i=0, size=scenes.size; i<size; i++) {
			((Scene)scenes.elementAt(i)).destruct();
		}
		scenes.removeAllElements();
		imageWarehouse.cleanStock();
		modelWarehouse.cleanStock();
		// sounds are kept on TAO_JAVAME
		if(RealDevice.osSubtype != RealDevice.TAO_JAVAME){
		  soundWarehouse.cleanStock();
		}
		
		Enumeration keys = userObjects.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			if (key instanceof StrBuf) {
				((StrBuf)key).destruct();
			}
		}
		userObjects.clear();
		
		// clean bitmap fonts
		keys = bitmapFonts.keys();
		while (keys.hasMoreElements()) {
			// Both the font and its name key are destructed here, so addBitmapFont takes ownership
			// of both arguments.
			StrBuf key = (StrBuf) keys.nextElement();
			BitmapFont bmFont = (BitmapFont)bitmapFonts.get(key);
			bmFont.destruct();
			key.destruct();
		}
		bitmapFonts.clear();
		
		pickedSprite = null;
		
		loadingMessageBuf.clear();

	    Application._clearXBuffer();
	    Application.gc();
	}
	
	/**
	 * Writes the template only when something marked it dirty, then clears the flag.
	 */
	private void saveIfModified() {
		if (templateDirty) {
			template.save();
			templateDirty = false;
		}
	}
	
	/**
	 * For non-tiled sprites whose texture was resized, scales the clip rectangle by the same
	 * ratio. For example, an original width of 100 now 150 turns clipW 40 into 60, using integer
	 * division. The bright texture is used when there is no normal texture.
	 */
	private void rescaleTextures() {
		
		for (int i=0, size=loadedSprites.size; i<size; i++) {
			Sprite sprite = (Sprite)loadedSprites.elementAt(i);
			if (sprite.textureTiling) {
				continue;
			}
			
			Texture texture = sprite.texture;
			if (texture == null) {
				texture = sprite.textureBright;
			}
			if (texture == null) {
				continue;
			}
			
			if (texture.originalWidth != texture.width ||
				texture.originalHeight != texture.height) {
				sprite.clipW = sprite.clipW * texture.width / texture.originalWidth;
				sprite.clipH = sprite.clipH * texture.height / texture.originalHeight;
			}
		}
	}
	
	/**
	 * Five textures shared by all canvases; each slot may be null.
	 */
	public static Texture[] _DVDActionTokens;	
	
	/**
	 * Destructs any previous tokens, then loads each non-null entry of files resolved against
	 * docBase and resizes it from virtual to desktop size. files needs at least five entries.
	 */
	public static void setDVDActionToken(String docBase, String[] files) {
		
		if (_DVDActionTokens != null) {
			for (int i=0; i<5; i++) {
				if (_DVDActionTokens[i] != null) {
					_DVDActionTokens[i].destruct();
				}
			}
			_DVDActionTokens = null;
		}
		
		_DVDActionTokens = new Texture[5];
		for (int i=0; i<5; i++) {
			Texture t;
			if (files[i] != null) {
				t = new Texture(StringUtil.makeFullResourceName(docBase, files[i]), false);
				t.resize(Desktop.virtualToDesktop(t.width), Desktop.virtualToDesktop(t.height));
				_DVDActionTokens[i] = t;
			} else {
				_DVDActionTokens[i] = null;
			}
		}
	}
	
	/**
	 * Ignored while disableBitmapFont is set. Otherwise the map keeps the name and font, and
	 * clearResources destructs both.
	 */
	public void addBitmapFont(StrBuf name, BitmapFont bmFont) {
		if (disableBitmapFont) {
			return;
		}
		bitmapFonts.put(name, bmFont);
	}
	
	/**
	 * Adding a scene object that is already present does nothing. A new scene draws into the
	 * desktop graphic buffer, a buffered one gets its bitmap here, and it is appended on top of
	 * the others.
	 */
	public void addScene(String sceneName, Scene scene) {
		if(scenes.indexOf(scene) == -1){
		  scene.name.set(sceneName);
		  scene.container = this;
		  scene._targetBitmap = Application.desktop.graphicBuffer;
		  if(scene.buffered){
			scene.getBitmap();			
		  }
		  scenes.addElement(scene);
		}
	}
	
	/**
	 * One frame in fixed order: tick the timer, preRender, render with the timer interval,
	 * postRender. The idle task runs only on frames where tick returned true, with
	 * idleTaskInterval multiplied by 0.001.
	 */
	public final void animate() {
		
		boolean tick = _ticker.tick();
		renderInterval = _ticker.interval;
						
		preRender(renderInterval);
		
		render(false);
		
		postRender(renderInterval);
		
		if (tick) {
			doIdleTask(_ticker.idleTaskInterval * 0.001f);
		}
		
	}
	
	public void clearKeyEvent() {
		pressedKeys = 0;
		clickedKey = 0;
	}
	
	
	/**
	 * On activation, repaints unless a render is in progress, and resets the ticker.
	 */
	public void defaultActivationProc(boolean code) {
		if (code) {
			if (!rendering) {
				repaint();
			}
			_ticker.reset();
		}
	}
	
	/**
	 * Updates pressedKeys and clickedKey, then gives the key to the topmost visible sprite scenes.
	 * An index-mode scene clicks the sprite whose index matches; a DVD-mode scene moves focus on
	 * navigation keys.
	 */
	public final void defaultKeyboardProc(int type, int keyCode) {
		int gameAction = -1;
		int keyMask = 0, gamekeyMask = 0, gamekeyClearMask = 0;
		
		// Codes with no game action may throw IllegalArgumentException; gameAction then stays -1
		// and only the number mask applies.
		try {
			gameAction = Application.desktop.getGameAction(keyCode);
		} catch (IllegalArgumentException ex) {
		}
		
		clickedKey = (type == KEY_RELEASED ? keyCode : 0);
		
		switch (keyCode) {
			
			case KEY_NUM0:	keyMask = KEY_NUM0_MASK; break;
			case KEY_NUM1:	keyMask = KEY_NUM1_MASK; break;
			case KEY_NUM2:	keyMask = KEY_NUM2_MASK; break;
			case KEY_NUM3:	keyMask = KEY_NUM3_MASK; break;
			case KEY_NUM4:	keyMask = KEY_NUM4_MASK; break;
			case KEY_NUM5:	keyMask = KEY_NUM5_MASK; break;
			case KEY_NUM6:	keyMask = KEY_NUM6_MASK; break;
			case KEY_NUM7:	keyMask = KEY_NUM7_MASK; break;
			case KEY_NUM8:	keyMask = KEY_NUM8_MASK; break;
			case KEY_NUM9:	keyMask = KEY_NUM9_MASK; break;
			case KEY_STAR:	keyMask = KEY_STAR_MASK; break;
			case KEY_POUND:	keyMask = KEY_POUND_MASK; break;	
			default: keyMask = 0; break;
		}
		
		switch (gameAction) {
			case GAME_LEFT:	gamekeyMask = GAME_LEFT_MASK; gamekeyClearMask = GAME_RIGHT_MASK; break;
			case GAME_RIGHT: gamekeyMask = GAME_RIGHT_MASK; gamekeyClearMask = GAME_LEFT_MASK; break;
			case GAME_UP: gamekeyMask = GAME_UP_MASK; gamekeyClearMask = GAME_DOWN_MASK; break;
			case GAME_DOWN: gamekeyMask = GAME_DOWN_MASK; gamekeyClearMask = GAME_UP_MASK; break;
			case GAME_ACTION: gamekeyMask = GAME_ACTION_MASK; break;	
			case GAME_A: gamekeyMask = GAME_A_MASK; break;
			case GAME_B: gamekeyMask = GAME_B_MASK; break;		
			case GAME_C: gamekeyMask = GAME_C_MASK; break;	
			case GAME_D: gamekeyMask = GAME_D_MASK; break;	
			// Keys with no game action use the number or symbol mask: '5' gives KEY_NUM5_MASK, and
			// unknown keys give 0.
			default: gamekeyMask = keyMask;	break;
		}
		
		// A press also clears the opposite direction. Holding LEFT (0x0004) and pressing RIGHT
		// yields 0x0008, not 0x000C.
		if (type == KEY_PRESSED) {
			pressedKeys = (pressedKeys | gamekeyMask);
			pressedKeys = (pressedKeys&~gamekeyClearMask);
		} else {
			pressedKeys = (pressedKeys&~gamekeyMask);
		}
		
		boolean isNaviKey = 
			(gameAction == GAME_LEFT ||
			 gameAction == GAME_RIGHT ||
			 gameAction == GAME_UP ||
			 gameAction == GAME_DOWN ||
			 gameAction == GAME_ACTION);


		// A repeated press of the key that last navigated is swallowed, except for navigation keys
		// while continousDvdAction is set; releases (KEY_RELEASED) always pass so the matching release
		// reaches the scene.
		if (lastNavigationKey == keyCode && type != KEY_RELEASED && (!isNaviKey || !continousDvdAction)) {
			
			return;
		}
		

		for(int i=scenes.size -1 ; i>=0 ; i--) {
			Scene scene = (Scene)scenes.elementAt(i);
			if(scene.visible == false || scene.type != Scene.SCENE_SPRITE) {
				continue;
			}
			
			SceneSprite sceneSprite = (SceneSprite)scene;

			boolean indexMode = (sceneSprite.keyboardNavigationMode == 0);
			
			if (indexMode) {			
				// index mode
				ArrayList groups = scene.groups;
				for(int j=0, sizeJ=groups.size; j<sizeJ; j++) {
					Sprite sprite = (Sprite)groups.elementAt(j);
					if (sprite.visible == false || sprite.guiType == Sprite.GUI_NONGUI) {
						continue;
					}
					int index = sprite._index;
					// Index 0 means no index. An "UP" index stored as KEY_UP matches the game
					// action, and a "7" index stored as '7' matches the raw key code.
					if(index != 0 && (index == keyCode || index == gameAction)) {
						virtuallyClickButton(sprite, type == KEY_RELEASED ? MOUSE_STATUS_UP : MOUSE_STATUS_DOWN);
						// A click clears all key state and records the press in lastNavigationKey,
						// so repeats are blocked until the release clears it.
						pressedKeys = 0;
						clickedKey = 0;
						lastNavigationKey = (type == KEY_RELEASED ? 0 : keyCode);
						return;					
					}
				}
			} else if (isNaviKey) {
				navigateDvdFocus((SceneSprite)scene, type, gameAction);
			}
					
			// Handling stops at this scene in DVD mode or when pickingInTopScene is set. Only an
			// unmatched index-mode scene lets the key reach the scenes below.
			if(pickingInTopScene || !indexMode) {
				lastNavigationKey = 0;
				break;
			}
		}

	}
	
	/**
	 * Runs after the window's mouse listener and acts on pickedSprite chosen by the before step;
	 * drags are ignored.
	 */
	public final void defaultMouseProcAfterEventListener(int type, int mouseX, int mouseY) {
		if (type == MOUSE_STATUS_DRAG) {
			return;
		}
		
		// With autoCloseTipBox off, a mouse down while a tip box is open only closes it; the press
		// does nothing else.
		if (autoCloseTipBox == false && _pPoppedOutTipBox != null) {
			// Close the tip box.			
			if (type == MOUSE_STATUS_DOWN) {
				_pPoppedOutTipBox.visible = false;
				_pPoppedOutTipBox = null;
				
				update();
				return;
			}
		}
		
		// Only sprites with groupType GROUP_SPRITE get the built-in GUI handling.
		if (pickedSprite == null || pickedSprite.groupType != Group.GROUP_SPRITE) {
			return;
		}
		
		Sprite sprite = pickedSprite;
		int guiType = sprite.guiType;
		// static sprites do not react
		if (guiType == Sprite.GUI_NONGUI) {
			return;
		}
		switch (guiType) {
		case Sprite.GUI_BUTTON:
			if (type == MOUSE_STATUS_DOWN) {
				sprite.status = Sprite.STATUS_BRIGHT;
			} else if (type == MOUSE_STATUS_UP) {
				sprite.status = Sprite.STATUS_NORMAL;
			}
			break;
		}
		
		if (guiType == Sprite.GUI_EDITBOX) {
			
			if (type == MOUSE_STATUS_UP) {
				// _extraInfo holds "maxLength,title"; a negative length forbids empty input. For
				// example, "-8,Name" gives maxLength 8, allowEmpty false and title "Name".
				StrBuf info = (StrBuf)sprite._extraInfo;
				int index = info.indexOf(',');
				StrBuf substr = info.substring(0, index);
				int maxLength = substr.parseInt();
				substr.destruct();
				
				boolean allowEmpty = true;
				if (maxLength < 0) {
					maxLength = -maxLength;
					allowEmpty = false;
				}
				
				substr = info.substring(index +1);
				String title = substr.toString();
				
				InputPad.getUserInput(this, title, sprite, sprite.getText().toString(), title, maxLength, allowEmpty);
				
				substr.destruct();
				if (sprite._persistent) {
					templateDirty = true;
				}
			}
			
		} else if (guiType == Sprite.GUI_CHECKBOX) {
			
			// A checkbox with a group name acts as one radio item of that group; without one it
			// toggles on its own.
			if (type == MOUSE_STATUS_DOWN) {
				StrBuf checkboxGroupName = (StrBuf)sprite._extraInfo;
				if (checkboxGroupName != null) {
					setCheckboxGroupStatus(checkboxGroupName.toString(), sprite);
				} else {
					setCheckboxStatus(sprite, sprite.status == Sprite.STATUS_NORMAL);
				}
			}
			
		} else if (guiType == Sprite.GUI_HYPERLINK) {
			
			// The link fires on release only if this sprite went bright on a down; handleHyperLink
			// then loads the template named in _extraInfo.
			if (type == MOUSE_STATUS_DOWN) {
				sprite.status = Sprite.STATUS_BRIGHT;
			} else if (type == MOUSE_STATUS_UP) {
				if (sprite.status == Sprite.STATUS_BRIGHT) {
					sprite.status = Sprite.STATUS_NORMAL;
					StrBuf info = (StrBuf)sprite._extraInfo;
					if (info != null && info.length() != 0) {
						handleHyperLink(info);
					}
				}
			}
			
		} else if (guiType == Sprite.GUI_TIPLINK) {
			
			// _extraInfo names a sprite in any scene, which is shown on mouse down and remembered
			// as the open tip box.
			StrBuf info = (StrBuf)sprite._extraInfo;
			if (info != null) {
				Sprite _sprite = (Sprite)getGroup(info.toString());
				if (_sprite != null) {
					if (type == MOUSE_STATUS_DOWN) {
						sprite.status = Sprite.STATUS_BRIGHT;
						_sprite.visible = true;
						_pPoppedOutTipBox = _sprite;
					} else if (type == MOUSE_STATUS_UP) {
						if (sprite.status == Sprite.STATUS_BRIGHT) {
							sprite.status = Sprite.STATUS_NORMAL;
							if (autoCloseTipBox) {
								_sprite.visible = false;
								_pPoppedOutTipBox = null;
							}
						}
					}
				}
			}
		}
		
		// Buffered scenes are redrawn before update so status changes above become visible.
		updateSceneBuffers();
		update();
	}	
	
	/**
	 * Picks the sprite under the pointer for the after-listener step. On mouse down in a DVD-mode
	 * scene, it also moves focus to the picked sprite.
	 */
	public final void defaultMouseProcBeforeEventListener(int type, int mouseX, int mouseY) {
		if (type == MOUSE_STATUS_DRAG) {
			return;
		}
		
		Sprite prevPickedSprite = pickedSprite;
		pickedSprite = pickSprite(mouseX, mouseY);
		
		if (pickedSprite != null) {
			// setup scene DVD navigation focus
			if (type == MOUSE_STATUS_DOWN) { 
				SceneSprite sceneSprite = (SceneSprite)pickedSprite.container;
				if (sceneSprite.keyboardNavigationMode == 1) {
					sceneSprite._setDVDNavigationFocus(pickedSprite, false);
				}
			}
		} else {
			
			// When the release misses every sprite, the point is moved to the center of the
			// previously picked sprite and picked again. For example, a sprite at (10,10) sized
			// 60x20 in a scene at (0,40) gives (40,60), so the after step normally sees that
			// sprite again.
			if (type == MOUSE_STATUS_UP && prevPickedSprite != null) {
				
				Sprite sprite = prevPickedSprite;
				SceneSprite scene = (SceneSprite)sprite.container;
				
				int fakeX = scene.x + sprite.x + (sprite.width >> 1);
				int fakeY = scene.y + sprite.y + (sprite.height >> 1);
				pickSprite(fakeX, fakeY);
				
				
			}
		}
			
	}
	
	/**
	 * Drops the warehouses and maps, destructs the scene list and then the window itself.
	 */
	public void destruct() {
		
		imageWarehouse = null;
		modelWarehouse = null;
		soundWarehouse = null;
		userObjects = null;
		bitmapFonts = null;
		
		scenes.destruct();
		scenes = null;
		
		super.destruct();
	}
	
	/**
	 * Hook with no default behavior; nothing in this class calls it.
	 */
	public void displayLoadingMessage(String text, int percentage) {
		
	}
	
	/**
	 * Hook called by animate on ticking frames, with the interval in units scaled by 0.001.
	 */
	public void doIdleTask(float dt) {
		
	}
	
	public BitmapFont getBitmapFont(StrBuf name) {
		return name == null ? null : (BitmapFont)bitmapFonts.get(name);
	}
	
	/**
	 * Wraps the name in a temporary StrBuf for the lookup and destructs it afterwards; a null name
	 * returns null.
	 */
	public BitmapFont getBitmapFont(String name) {		
		if (name == null) {
			return null;
		}
		StrBuf strName = StrBuf.newInstance(name);
		BitmapFont bmFont = getBitmapFont(strName);
		strName.destruct();
		return bmFont;
	}
	
	/**
	 * Counts checkboxes of the named group in every sprite scene, hidden ones included.
	 */
	public int getCheckboxGroupItemNumber(String name) {
		int num = 0;
		for(int i=0, size=scenes.size; i<size; i++) {
			Scene scene = (Scene)scenes.elementAt(i);
			if(scene.type != Scene.SCENE_SPRITE) {
				continue;
			}
			ArrayList groups = scene.groups;
			for (int j=0, sizeJ=groups.size; j<sizeJ; j++) {
				Sprite sprite = (Sprite)groups.elementAt(j);
				if (sprite.guiType == Sprite.GUI_CHECKBOX) {
					StrBuf checkboxGroupName = (StrBuf)sprite._extraInfo;
					if(checkboxGroupName != null && checkboxGroupName.equals(name)) {
						num++;
					}
				}
			}
		}
		
		return num;
	}
	
	/**
	 * Reads the "selected" index that setCheckboxGroupStatus stored in the template entry named
	 * after the group; it returns -1 when none is stored.
	 */
	public int getCheckboxGroupStatus(String name) {
		StrBuf selected = template.getPropertyAttribute(name, "selected");
		int index = -1;
		if (selected == null) {
			index = -1;
		} else {
			index = selected.parseInt();
			selected.destruct();
		}
		return index;
	}
	
	public boolean getCheckboxStatus(String name) {
		return getCheckboxStatus(name, false);
	}
	
	/**
	 * Reads the status saved in the template, not the sprite's current field, so it reflects only
	 * changes made through saveSpriteStatus.
	 */
	public boolean getCheckboxStatus(String name, boolean defaultValue) {
		return template.getPropertyAttributeBool(name, "status", defaultValue);
	}
	
	/**
	 * Returns the last released key once and then resets it to 0; getCurrentClickedKey behaves the
	 * same way.
	 */
	public int getClickedKey() {
		int key = clickedKey;
		clickedKey = 0;
		return key;
	}
	
	public int getCurrentClickedKey() {
		int key = clickedKey;
		clickedKey = 0;
		return key;
	}
	
	public Sprite getCurrentPickedSprite() {
		return pickedSprite;
	}
	
	/**
	 * Unlike getClickedKey, this leaves pressedKeys unchanged; getPressedKeys is the same.
	 */
	public int getCurrentPressedKeys() {
		return pressedKeys;
	}
	
	/**
	 * Scenes are searched from the bottom up, so a name used in two scenes resolves to the lower
	 * scene.
	 */
	public Group getGroup(String name) {
		Group group;
		for(int i=0, size=scenes.size; i<size; i++) {
			group = ((Scene)scenes.elementAt(i)).getGroup(name);
			if(group != null) {
				return group;
			}
		}
		
		return null;
	}	
	
	public int getPressedKeys() {
		return pressedKeys;
	}	
	
	public Scene getScene(String name) {
		return (Scene)(name != null ? scenes.elementByName(name) : null);
	}
	
	public ArrayList getScenes() {
		return scenes;
	}
	
	/**
	 * Sounds are stored as user objects under their template key; an object of another type under
	 * that name throws ClassCastException.
	 */
	public Sound getSound(StrBuf name) {
		return name == null ? null : (Sound)getUserObject(name);
	}
	
	public Sound getSound(String name) {
		if (name == null) {
			return null;
		}
		StrBuf strName = StrBuf.newInstance(name);
		Sound sound = getSound(strName);
		strName.destruct();
		return sound;
	}
	
	public Sprite getSprite(String name) {
		return (Sprite)getGroup(name);
	}
	
	public Properties getTemplate() {
		return template;
	}
	
	public String getTemplateDocBase() {
		return templateDocBase;
	}
	
	public String getTemplateName() {
		return templateName;
	}
	
	public Object getUserObject(StrBuf name) {
		return userObjects.get(name);
	}
	
	/**
	 * Loads the href as a new template from the same doc base, unloading the current one first.
	 */
	public void handleHyperLink(StrBuf info) {
		if(info != null){
		  loadTemplate(templateDocBase, info.toString());
		}
	}	
	
	/**
	 * Another signature for convenient usage
	 *
	 * @param docBase the document base of the template
	 * @param name the template name
	 */
	public void loadTemplate(String docBase, String name) {
		// Passing true unloads the current template, running templateOnUnload and saving if dirty,
		// before the new one is read.
		loadTemplate(docBase, name, true);
	}	
	
	/**
	 * Pass false for reserved to load something like tip text on top of the current template
	 *
	 * @param docBase the document base of the template
	 * @param name the template name
	 * @param reserved true to unload the current template first, false to keep it
	 */ 
	public void loadTemplate(String docBase, String name, boolean reserved)
	{
		// Key state is cleared so keys held during the switch do not carry over into the new
		// template.
		pressedKeys = 0;
		clickedKey = 0;
		
		defaultTextColor = 0x00FFFFFF;
		defaultTextColorBright = 0x00FFFFFF;
		String backupDocBase = null;
		String backupName = null;
		
		// First load clears resources and creates a Properties object. A replacing load unloads
		// the old template first. An overlay load reads into the same Properties object and
		// remembers the old name and doc base to restore at the end.
		if (template == null) {
				clearResources();
				template = new Properties();
		} else if (reserved) {
				unloadTemplate();
				template = new Properties();
		} else {
				backupDocBase  = templateDocBase;
				backupName = templateName;
		}
		
		templateName = name;
		templateDocBase = docBase;

		Application.gc();
		
		Application.instance.openWaittingBox("Loading        ");
		
		// paint shows progress instead of rendering while this is set.
		loading = true;
		ArrayList keys = new ArrayList(128, "GameCanvas._newKeys");
		loadedSprites = new ArrayList(64, "GameCanvas._sptLoaded");
		StrBuf key;
		StrBuf value;
		StrBuf text;
		Scene scene;
		
		// Keys come back in file order, and order matters: a sprite finds its container scene and
		// bitmap fonts by name, so those entries must come earlier.
		template.load(docBase, name, keys);
		int size = keys.size;
		
		Attributes attributes  = new Attributes();
		
		for(int i=0; i<size; i++) {
			
			key = (StrBuf)keys.elementAt(i);
			
			// skip the comments read from properties file
			if (key.indexOf("_COMMENT_LINE_") == 0) {
				continue;
			}
			
			value = template.getProperty(key);
			// One Attributes object is reused for every key and cleared at the end of each
			// iteration.
			attributes.load(value);
			
			// A failure in one entry is logged with its key and value, and loading continues with
			// the next entry.
			try {
				boolean handled = false;
				StrBuf type = attributes.getAttribute("type");
				if (type != null) {
					
					if(type.equals("PageSetting")) {
						defaultTextColor = attributes.getAttributeColor("defaultTextColor", defaultTextColor);
						defaultTextColorBright = attributes.getAttributeColor("defaultTextColorBright", defaultTextColorBright);
						handled = true;
						
					} else if (type.equals("SceneSprite")) {
						
						createScene(key, attributes, Scene.SCENE_SPRITE);
						handled = true;
						
					} else if (type.equals("Scene3D")) {
						
						createScene(key, attributes, Scene.SCENE_3D);
						handled = true;
						
					} else if (type.equals("Sprite")) {
						
						int w = Desktop.virtualToDesktop(attributes.getAttributeInt("width", -1));
						int h = Desktop.virtualToDesktop(attributes.getAttributeInt("height", -1));
						Sprite sprite = new Sprite(0, 0, w, h);
						int guiType = Sprite.GUI_NONGUI;
						
						StrBuf param = attributes.getAttribute("GUIType");
						if (param != null) {
							if (param.equalsIgnoreCase("BUTTON")) {
								guiType = Sprite.GUI_BUTTON;
								sprite.guiType = guiType;
							} else if (param.equalsIgnoreCase("EDITBOX")) {
								sprite.guiType = Sprite.GUI_EDITBOX;
								
								sprite._persistent = attributes.getAttributeBool("persistent", false);
								
								int maxLength = attributes.getAttributeInt("maxLength", 10);
								
								// maxLength is at least 1. Combined with allowEmpty false and
								// title "Name", a length of 12 gives info "-12,Name"; a missing
								// title gives "-12, ".
								maxLength = maxLength <= 0 ? 1 : maxLength;
								boolean allowEmpty = attributes.getAttributeBool("allowEmpty", true);								
								
								StrBuf title = attributes.getAttribute("title");
								
								// a negative length marks that empty input is not allowed
								if (!allowEmpty) {
									maxLength = -maxLength;
								}
								StrBuf info = StrBuf.newInstance(maxLength + ",");
								
								if (title != null) {
									info.append(title);
								} else {
									info.append(" ");
								}
								
								sprite._extraInfo = info;
								
							} else if (param.equalsIgnoreCase("CHECKBOX")) {
								
								guiType = Sprite.GUI_CHECKBOX;
								sprite.guiType = guiType;
								
								param = attributes.getAttribute("group");
								
								// The group name stays in _extraInfo, where the mouse and
								// checkbox-group methods compare it.
								sprite._extraInfo = StrBuf.newInstance(param);
								sprite._persistent = attributes.getAttributeBool("persistent", false);
								
							} else if (param.equalsIgnoreCase("HYPERLINK") || param.equalsIgnoreCase("TIPLINK")) {
								
								guiType = param.equalsIgnoreCase("hyperlink") ? 3 : 4 ;
								sprite.guiType = guiType;
								
								// href is a template name for a hyperlink and a sprite name for a
								// tip link.
								param = attributes.getAttribute("href");
								
								sprite._extraInfo = StrBuf.newInstance(param);
								
							}
						}
						
						// Text from the language table's LTID entry wins when it is non-empty;
						// otherwise the plain text attribute is used.
						if (Application.languageTable != null) {	
							StrBuf rstID =  attributes.getAttribute("LTID");
							if (rstID != null &&
								(text = (StrBuf)Application.languageTable.get(rstID)) != null &&
								text.length() != 0) {
								sprite.setText(text);
							} else {
								sprite.setText(attributes.getAttribute("text"));
							}
						} else {
							sprite.setText(attributes.getAttribute("text"));
						}

						sprite.textSize = Desktop.virtualToDesktop(attributes.getAttributeInt("textSize", 16));
						
						// Links are underlined unless told otherwise. textBold plus textUnderline
						// gives style 4|1 = 5.
						boolean underlineDefault = (sprite.guiType == Sprite.GUI_HYPERLINK ||
													sprite.guiType == Sprite.GUI_TIPLINK);
						// font style bits: 4 = underlined, 2 = italic, 1 = bold
						sprite.textFontStyle = (attributes.getAttributeBool("textUnderline", underlineDefault) ? 4 : 0x00000000)|
											   (attributes.getAttributeBool("textItalic", false) ? 2 : 0x00000000)|
											   (attributes.getAttributeBool("textBold", false) ? 1 : 0x00000000);
						
						sprite.textOffsetX = Desktop.virtualToDesktop(attributes.getAttributeInt("textOffsetX", 0));
						sprite.textOffsetY = Desktop.virtualToDesktop(attributes.getAttributeInt("textOffsetY", 0));
						sprite.textPadding = Desktop.virtualToDesktop(attributes.getAttributeInt("textPadding", 0));
						sprite.textFormatted = attributes.getAttributeBool("textFormatted", false);

						sprite.textColor = attributes.getAttributeColor("textColor", defaultTextColor);
						sprite.textColorBright = attributes.getAttributeColor("textColorBright",  defaultTextColorBright);
						sprite.textShadow = attributes.getAttributeColor("textShadow", 0xFFFFFFFF);
						
						// A recognized alignment also turns on textFormatted; an unrecognized
						// value changes neither field.
						param = attributes.getAttribute("textAlignment");
						if (param != null) {
						  boolean validTextAlignment = true;
						  if (param.equalsIgnoreCase("LEFT")) {
							  sprite.textAlignment = Sprite.ALIGN_LEFT;
						  } else if (param.equalsIgnoreCase("CENTER")) {
							  sprite.textAlignment = Sprite.ALIGN_CENTER;
						  } else if (param.equalsIgnoreCase("RIGHT")) {
							  sprite.textAlignment = Sprite.ALIGN_RIGHT;
						  } else {
							  validTextAlignment = false;
						  }

						  if (validTextAlignment) {
							  sprite.textFormatted = true;
						  }
						}
						
						param = attributes.getAttribute("bitmapFont");
						if (param != null) {
							sprite.bitmapFont = getBitmapFont(param);
						}
						param = attributes.getAttribute("bitmapFontBright");
						if (param != null) {
							sprite.bitmapFontBright = getBitmapFont(param);
						} else {
							// The bright font falls back to the normal font, just as the bright
							// colors below fall back to the normal ones.
							sprite.bitmapFontBright = sprite.bitmapFont;
						}
						
						sprite.visible = attributes.getAttributeBool("visible", true);
						sprite.color = attributes.getAttributeColor("color", 0xFFFFFFFF);
						sprite.colorBright = attributes.getAttributeColor("colorBright", sprite.color);
						sprite.frame = attributes.getAttributeColor("frame", 0xFFFFFFFF);
						sprite.frameBright = attributes.getAttributeColor("frameBright", sprite.frame);
						sprite.frameBevel = attributes.getAttributeInt("frameBevel", 0);
						sprite.frameBevelBright = attributes.getAttributeInt("frameBevelBright", 0);
						sprite.frameBevelThickness = attributes.getAttributeInt("frameBevelThickness", 1);
						
						// status: 0 = normal, 1 = bright
						int status = 0;
						param = attributes.getAttribute("status");
						if (param != null) {
							// Status accepts the two names or a plain number.
							status = param.equals("STATUS_NORMAL") ? 
										0 : 
										(param.equals("STATUS_BRIGHT") ? 1 : param.parseInt()) ;
						}
						sprite.status = status;	
						
						boolean textureAnimationDisabled = attributes.getAttributeBool("firstFrameOnly", false);
						
						Texture textureNormal = null;
						Texture textureBright = null;
						Texture textureAlpha = null;
						
						StrBuf textureName = attributes.getAttribute("texture");
						if (textureName != null) {
							textureNormal = imageWarehouse.getTexture(templateDocBase, textureName.toString(), false, textureAnimationDisabled);
						}
						textureName = attributes.getAttribute("textureBright");
						if (textureName != null) {
							textureBright = imageWarehouse.getTexture(templateDocBase, textureName.toString(), false, textureAnimationDisabled);
						}
						textureName = attributes.getAttribute("textureAlpha");
						if (textureName != null) {
							textureAlpha = imageWarehouse.getTexture(templateDocBase, textureName.toString(), false, textureAnimationDisabled);
						}
						
						sprite.textureTransparency = attributes.getAttributeInt("textureTransparency", 0);
						sprite.textureTiling = attributes.getAttributeBool("textureTiling", false);
						
						boolean animationEnabled = attributes.getAttributeBool("animationEnabled", true);
						if (textureNormal != null || textureBright != null) {
							
							// A missing bright texture reuses the normal one, so both states show
							// the same image, and animationEnabled is applied to each.
							if (textureBright == null) {
								textureBright = textureNormal;
							}
							
							Texture texes[] = new Texture[2];
							texes[0] = textureNormal;
							texes[1] = textureBright;
							
							for (int j=0; j<2; j++) {
								if (texes[j] != null) {
									texes[j].animationEnabled = animationEnabled;
								}
							}
							
							sprite.setTextures(
									textureNormal,
									textureBright,
									textureAlpha,
									attributes.getAttributeInt("clipX", -1),
									attributes.getAttributeInt("clipY", -1),
									attributes.getAttributeInt("clipW", -1),
									attributes.getAttributeInt("clipH", -1),
									true);
							
							// When the requested width or height came out negative, the size set
							// by setTextures is converted from virtual to desktop units.
							boolean disabled = !(w >= 0 && h >= 0);
							
							if (disabled) {
								sprite.width = Desktop.virtualToDesktop(sprite.width);
								sprite.height = Desktop.virtualToDesktop(sprite.height);
							}
						}
						
						// On wide screens the sprite is stretched by 400/320 when its virtual size
						// is under 400: a width of 240 becomes 300. Landscape stretches the width
						// and portrait stretches the height.
						if (attributes.getAttributeBool("wideScreenAutoFit", false)) {
							if (VirtualDevice.screenAspectratio == VirtualDevice.SCREEN_ASPECTRATIO_WIDE) {
								if (VirtualDevice.screenOrientation == VirtualDevice.SCREEN_ORIENTATION_LANDSCAPE) {
									if (Desktop.desktopToVirtual(sprite.width) < 400) {										
										sprite.width = sprite.width * 400 / 320;
									}
								} else if (VirtualDevice.screenOrientation == VirtualDevice.SCREEN_ORIENTATION_PORTRAIT) {
									if (Desktop.desktopToVirtual(sprite.height) < 400) {										
										sprite.height = sprite.height * 400 / 320;
									}
								}
							}
						}
						
						// The container must be an already added sprite scene; if it is missing,
						// the use below throws, the catch logs it and the sprite is dropped.
						SceneSprite container = (SceneSprite)getContainerScene(attributes);
						
						// coordinates
						
						param = attributes.getAttribute("x");
						if (param != null) {
							// CENTER is relative to the container scene's size, not the canvas.
							sprite.x = param.equals("CENTER") ? ((container.width - sprite.width) >> 1) : Desktop.virtualToDesktop(param.parseInt());
						}
						
						param = attributes.getAttribute("y");
						if (param != null) {
							sprite.y = param.equals("CENTER") ? ((container.height - sprite.height) >> 1) : Desktop.virtualToDesktop(param.parseInt());
						}
						
						param = attributes.getAttribute("z");
						boolean zspecified = (param != null);
						// Without a z attribute, the sprite's z becomes the container's group
						// count when it is added.
						int z = zspecified ? param.parseInt() : 0;
						
						// navigation mode 0: index mode
						if (container.keyboardNavigationMode == 0) {
							
							param = attributes.getAttribute("index");
							
							// Direction names map to their key codes; any other text uses its
							// first character, so "5" matches the raw '5' key code.
							if (param != null) {
								int keyIndex = 0;
								if (param.compareTo("LEFT") == 0) {
									keyIndex = KEY_LEFT;
								} else if (param.compareTo("RIGHT") == 0) {
									keyIndex = KEY_RIGHT;
								} else if (param.compareTo("UP") == 0) {
									keyIndex = KEY_UP;
								} else if (param.compareTo("DOWN") == 0) {
									keyIndex = KEY_DOWN;
								} else if (param.compareTo("ACTION") == 0 ||
										param.compareTo("ENTER") == 0) {
									keyIndex = KEY_ENTER;
								}
							
								if (keyIndex != 0) {
									sprite._index = keyIndex;
								} else {
									sprite._index = param.charAt(0);
								}
							}

							// Packs both offsets into one int, each shifted by 10000 to stay
							// non-negative, with X in the high 16 bits. Offsets 5 and -3 give
							// (10005<<16) | 9997.
							sprite._indexXY = 
								(Desktop.virtualToDesktop(attributes.getAttributeInt("indexOffsetX", 0))+10000)<<16 |						
								(Desktop.virtualToDesktop(attributes.getAttributeInt("indexOffsetY", 0))+10000);							
						}
						
						// Texture normalization is considered only when the desktop scale is not
						// one.
						if(Desktop.scaling != MathUtil.ONE) {
							boolean normalizeTexture = attributes.getAttributeBool("normalizeTexture", false);
							
							if ((normalizeTexture || autoNormalizeTexture) && !sprite.textureTiling) {
								sprite._normalizeTexture(autoNormalizeTexture);
							}
						}
						
					    ArrayList groups = container.groups;
					    
					    // number > 0 adds that many sprites named key plus position: "btn" with 3
					    // gives btn0, btn1 and btn2. The first one is this sprite and the rest are
					    // clones.
					    int number = attributes.getAttributeInt("number", 0);
					    if (number > 0)
					    {
					    	String ccKey = key.toString();
						    for (int j=0; j<number; j++) {
						    	
						    	Sprite cloneSprite = j == 0 ? sprite : sprite.getClone();
						    	cloneSprite.z = zspecified ? z : groups.size;
						    	container.addGroup(ccKey + j, cloneSprite);
						    	loadedSprites.addElement(cloneSprite);
						    }
						    
					    } else {
					    	if (zspecified == false) {
					    		z = groups.size;					    		
					    	}					    	
					    	sprite.z = z;
					    	container.addGroup(key.toString(), sprite);
					    	loadedSprites.addElement(sprite);
					    }
					    	
					    // default focus
					    
					    if (sprite.guiType != Sprite.GUI_NONGUI) {
					    	if (attributes.getAttributeBool("defaultFocus", false)) {
					    		container.focusedItem = sprite;
					    	}					    	
					    }					    
					    
						handled = true;
						
					} else if (type.equals("Group3D") || type.equals("Chip3D")) {
						
						handled = true;
						
					} else if (type.equals("Fog") || type.equals("Light") || type.equals("LOD")) {
						
						handled = true;
						
					} else if (type.equals("Sound")) {
						
						StrBuf src = attributes.getAttribute("src");
						boolean prepared = attributes.getAttributeBool("prepared", true);
						if(src != null) {
							// The sound is stored as a user object under the entry's key, which
							// getSound later looks up.
							Sound sound = soundWarehouse.getSound(templateDocBase, src.toString(), prepared);
							putUserObject(key, sound);
						}
						
						handled = true;
						
					} else if (type.equals("BitmapFont")) {
						
						// A font already loaded under this key is kept. A new font also needs a
						// bitmap and positive columns and rows, and normalizeBitmap resizes it by
						// the desktop scale.
						if (disableBitmapFont == false && getBitmapFont(key) == null) {
							StrBuf bitmapName = attributes.getAttribute("bitmap");
							if (bitmapName != null) {
								int columns = attributes.getAttributeInt("columns", 0);
								int rows = attributes.getAttributeInt("rows", 0);
								int caseConvertion = attributes.getAttributeInt("caseConvertion", 1);
								int startCode = attributes.getAttributeInt("startCode", 32);
								int transparency = attributes.getAttributeInt("transparency", 0);
								boolean monospace = attributes.getAttributeBool("monospace", true);
								if (bitmapName != null && columns > 0 && rows > 0) {
									BitmapFont font = new BitmapFont(templateDocBase, 
																	 bitmapName.toString(), 
																	 columns, 
																	 rows, 
																	 caseConvertion,
																	 startCode,
																	 transparency,
																	 monospace);
									addBitmapFont(StrBuf.newInstance(key), font);
									
									if (Desktop.scaling != MathUtil.ONE) {
										boolean disable = attributes.getAttributeBool("normalizeBitmap", false);
										if (disable) {
											font.resize(Desktop.scaling);
										}
									}
								}
							}
						}
						
						handled = true;
						
					} else if (type.equals("checkboxGroup")) {
						
						// The entry stays in the template, and setCheckboxGroupStatus stores the
						// group's "selected" index only when such an entry exists.
						getContainerScene(attributes);
						
						handled = true;
						
					} else {
						
						// Unknown types go to the subclass hook; handled stays false, so they
						// never report progress.
						processUnknownProperty(template, key);
						
					}
				} else {
					handled = true;
				}
				
				if (handled) {
					// Progress is reported when both low bits of i are zero, that is every fourth
					// key: key 20 of 50 reports 40.
					if (((i&1) == 0) && (((i>>1)&1) == 0)) {
						setLoadingProgress(i*100/size);
					}
				}
				
			} catch (Exception ex) {
				
				Application.println("Exception in loading template:\t" + key + " = " + value);
				
				ex.printStackTrace();
			}
			
			attributes.clear();
		}
	
		// Runs after all sprites exist, using loadedSprites before it is destructed below.
		if(Desktop.scaling != MathUtil.ONE) {
			rescaleTextures();
		}
		
		setLoadingProgress(100);
		
		// loadedSprites is destructed here and is not valid after loading.
		keys.destruct();
	    loadedSprites.destruct();
		
		loading = false;
		
		// Buffers are rebuilt before and after templateOnLoad, so changes made by the hook also
		// reach buffered scenes.
		updateSceneBuffers();
		templateOnLoad();
		updateSceneBuffers();
		
		for(int i=0, _size=scenes.size; i<_size; i++) {
			scene = (Scene)scenes.elementAt(i);
			if(scene.type != Scene.SCENE_SPRITE) {
				continue;
			}
			SceneSprite sceneSprite = (SceneSprite) scene;
			// Each scene's initial focus is announced with null as the previous item.
			if (sceneSprite.pFocusItemActiveListener != null && sceneSprite.focusedItem != null) {
				sceneSprite.pFocusItemActiveListener.onItemGetFocus(null, sceneSprite.focusedItem);
			}
		}
		
		// After an overlay load, the original name and doc base are restored and the template's
		// file points back at them, so later saves write the base template.
		if (reserved) {
			pickedSprite = null;
		} else {
			if (backupName != null) {
				templateName = backupName;
				templateDocBase = backupDocBase;
			}
			template.setFileName(templateDocBase, templateName);
		}
				
		
		// Pending events and lastNavigationKey are cleared before the waiting box closes.
		Application.clearAllEvents();
		lastNavigationKey = 0;
		Application.gc();
		Application.instance.closeWaittingBox();
	}
	
	/**
	 * When not loading, draws all scenes with a zero interval. During loading, shows "Loading "
	 * plus seven characters, with a dot for each i up to progress/16. Progress 40 gives 2, so
	 * three dots and four spaces, and 100 gives seven dots.
	 */
	public void paint() {
		
		if(!loading) {
			render(true);
	    	if (!Desktop.hasDoubleBuffer) {
	    	}
		} else if (displayDefaultLoadingProgressBar) {
			
			loadingMessageBuf.set("Loading ");
			int percent = loadingProgress >>4;
			for (int i=0; i<7; i++) {
				loadingMessageBuf.append(i <= percent ? '.' : ' ');
			}

			String text = loadingMessageBuf.toString();
			Application.instance.setWaittingBoxMessage(text);
		}
		
	}
	
	/**
	 * Hook called by animate after render; preRender below is called before it.
	 */
	public void postRender(float dt) {
		
	}
	
	public void preRender(float dt) {
		
	}
	
	/**
	 * Hook for template entries whose type this class does not handle.
	 */
	public void processUnknownProperty(Properties template, StrBuf key) {
		
	}	
	
	/**
	 * Stores a copy of the name, so the caller keeps its own StrBuf; clearResources destructs the
	 * copy.
	 */
	public void putUserObject(StrBuf name, Object object) {
		userObjects.put(StrBuf.newInstance(name), object);
	}
	
	/**
	 * Removes the scene from drawing and input without destructing it.
	 */
	public void removeScene(Scene scene) {
		scenes.removeElement(scene);
	}	
	
	/**
	 * Draws visible scenes in list order, so later scenes cover earlier ones. Buffered scenes show
	 * their last buffer through flipBuffer instead of rendering. reset passes a zero interval to
	 * the scenes and their listeners.
	 */
	public void render(boolean reset) {
		
		Scene scene;
		
		for(int i=0, size=scenes.size; i<size; i++) {
			
			scene = (Scene)scenes.elementAt(i);
			
			if(scene.visible) {
				float dt = reset ? 0f : renderInterval;				
				
				if (scene.pScenePreRenderListener != null) {
					scene.pScenePreRenderListener.preRender(scene, dt);
				}
				
				if(!scene.buffered) {
				   scene.render(dt);
				} else {
				   scene.flipBuffer();
				}
				
				if (scene.pScenePostRenderListener != null) {
					scene.pScenePostRenderListener.postRender(scene, dt);
				}
				
			}
		}
		
	}
	
	/**
	 * Marks the template dirty so that saveIfModified always writes it.
	 */
	public void saveTemplate() {
		templateDirty = true;
		saveIfModified();
	}	
	
	/**
	 * The index counts the group's checkboxes in scene order, then group order. For a group with 2
	 * items in the first scene and 3 in the second, index 3 is the second item of the second
	 * scene. An index out of range changes nothing.
	 */
	public void setCheckboxGroupStatus(String name, int index) {
		Sprite sprite = null;
		int size = scenes.size;
		boolean breakFlag = false;
		// the index counts the group's checkboxes across all scenes
		int k = 0;
		for(int i=0; i<size; i++) {
			Scene scene = (Scene)scenes.elementAt(i);
			if(scene.type != Scene.SCENE_SPRITE) {
				continue;
			}
			ArrayList groups = scene.groups;
			int _sizej = groups.size;
			for (int j=0; j<_sizej; j++) {
				sprite = (Sprite)groups.elementAt(j);
				if(sprite.guiType == Sprite.GUI_CHECKBOX){
					StrBuf checkboxGroupName = (StrBuf)sprite._extraInfo;
					if(checkboxGroupName != null && checkboxGroupName.equals(name)) {
						if (k == index) {
							breakFlag = true;
							break;
						}
						k++;
					}
				}
			}
			if(breakFlag) {
				break;
			}
		}
		
		if (!breakFlag) {
			sprite = null;
		}
			
		if (sprite != null) {
			setCheckboxGroupStatus(name, sprite);
		}
	}	
	
	/**
	 * Acts only on checkboxes in the given sprite's own scene: the sprite gets status 1 and the
	 * group's others get 0. Each changed status is saved to the template, and persistent items
	 * mark it dirty. seleIndex stays -1 if the sprite is not in the group.
	 */
	public void setCheckboxGroupStatus(String groupName, Sprite sprite) {
		ArrayList groups = ((SceneSprite)sprite.container).groups;
		int size = groups.size;
		Sprite checkboxSprite;
		int nIndex = 0;
		int seleIndex = -1;
		
		for (int i=0; i<size; i++) {
			checkboxSprite = (Sprite)groups.elementAt(i);
			if (checkboxSprite.guiType == Sprite.GUI_CHECKBOX) {
				StrBuf name = (StrBuf)checkboxSprite._extraInfo;
				if (name != null && name.equals(groupName)) {
					if (checkboxSprite == sprite) {
						seleIndex = nIndex;
					}
					boolean checked = (nIndex == seleIndex);
					if (checkboxSprite.status != (checked ? 1 : 0)) {
						checkboxSprite.status = (checked ? 1 : 0);
						saveSpriteStatus(checkboxSprite);
					}			
					nIndex++;
					if (checkboxSprite._persistent) {
						templateDirty = true;
					}
				}
			}
		}	
		
		String index = String.valueOf(seleIndex);
		
		if (template.getProperty(groupName) != null) {
			template.setPropertyAttribute(groupName, "selected", index);		
		}
	}	
	
	/**
	 * Sets the status and saves it to the template; only persistent checkboxes mark the template
	 * for writing.
	 */
	public void setCheckboxStatus(Sprite sprite, boolean checked) {
		sprite.status = (checked ? 1 : 0);
		saveSpriteStatus(sprite);
		
		if (sprite._persistent) {
			templateDirty = true;
		}
	}
	
	/**
	 * Looks the sprite up with getGroup, which searches scenes from the bottom up.
	 */
	public void setCheckboxStatus(String name, boolean checked) {
		setCheckboxStatus((Sprite)getGroup(name), checked);
	}
	
	/**
	 * Simulates a DOWN press. With no current focus the search starts from the (-16,-16) origin,
	 * so the topmost qualified sprite is chosen, weighted by horizontal distance.
	 */
	public void setFocusOnFirstItem(SceneSprite sceneSprite) {
		navigateDvdFocus(sceneSprite, KEY_PRESSED, KEY_DOWN);
	}
	
	public void templateOnLoad() {
		
	}	
	
	public void templateOnUnload() {
		
	}
	
	/**
	 * The hook runs before the save, so changes it makes to the template are still written;
	 * resources are cleared even when no template is loaded.
	 */
	public void unloadTemplate() {
		if (template != null) {
			templateOnUnload();
			saveIfModified();
			template.unload();
			template = null;
		}
		clearResources();
	}
	
	/**
	 * Treats the sprite as clicked at its center: pickedSprite is set, and a down moves focus to
	 * it. The window's mouse listener receives screen coordinates by adding the canvas origin, and
	 * the after-listener step gets canvas coordinates. Key state is cleared afterwards.
	 */
	public final void virtuallyClickButton(Sprite sprite, int type) {
		pickedSprite = sprite;
		SceneSprite sceneSprite = (SceneSprite)pickedSprite.container;
		int centerX = sceneSprite.x + sprite.x + (sprite.width >> 1);
		int centerY = sceneSprite.y + sprite.y + (sprite.height >> 1);				
		if (type == MOUSE_STATUS_DOWN) {
			sceneSprite._setDVDNavigationFocus(pickedSprite, false);
		}
		if (pMouseListener != null) {
			pMouseListener.handleMouseEvent(this, type, 0, x + centerX, y + centerY);
		}
		defaultMouseProcAfterEventListener(type, centerX, centerY);
		// Clear the key state after the simulated click
		pressedKeys = 0;
		clickedKey = 0;
	}
	 
	 /**
	  * Shared by all canvases; while set, bitmap font entries are skipped and addBitmapFont stores
	  * nothing.
	  */
	 public static boolean disableBitmapFont = false;
	 
	public interface DvdNavigationBoundaryListener {
		/**
		 * Will be invoked when the scene sprite navigation process reaches a boundary,
		 * i.e. no navigation-able item lies in the requested direction
		 *
		 * @param sceneSprite - the scene sprite
		 * @param type - event type
		 * @param code - key code that results in navigation
		 */
		public void onReachBoundary(SceneSprite sceneSprite, int type, int code);	
	}

	public interface PostRenderListener {

		public void handlePostRender(float dt);
		
	}

	public interface PreRenderListener {

		public void handlePreRender(float dt);
		
	}

	/**
	 * Receives the template name and percentage from setLoadingProgress: every fourth handled key,
	 * then 100 at the end.
	 */
	public interface TemplateLoadingProgressListener {
		
		public void handleProgressEvent(String templateName, int percentage);

	}
	 
}
