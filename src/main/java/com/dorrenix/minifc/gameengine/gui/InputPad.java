package com.dorrenix.minifc.gameengine.gui;

import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.sprite.SceneSprite;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.Window;
import com.dorrenix.minifc.miniawt.gdi.Color;
import com.dorrenix.minifc.ministl.ArrayList;
import com.dorrenix.minifc.ministl.OsUtil;
import com.dorrenix.minifc.ministl.StrBuf;

/**
 * The InputPad is a GUI for inputting a string, using a keypad full of char buttons. A 40 keys
 * keypad appears centered on the canvas and lets the user insert some text string. The string is
 * then passed to the listener's onClose().
 * <p>
 * The pad is built as a scene named "$$$_scene_OG_InputPad_$$$" the first time it is needed,
 * containing the sprites "sptFrame_INPUTPAD", "sptMessage_INPUTPAD", "btnEditbox_INPUTPAD",
 * "btnCaps_INPUTPAD", "btnClear_INPUTPAD", "btnDel_INPUTPAD", "btnCancel_INPUTPAD",
 * "btnOk_INPUTPAD" and the "key_n_INPUTPAD" keys.
 */
public class InputPad implements Window.MouseListener {
  private static InputPad instance;

  /**
   * This is the index of the first key sprite among the scene groups. The 40 keys follow it
   * without a gap, in row-major order.
   */
  private static int keyGroupStart;
  private static String imageDirectory;
  private static String frameImage;
  private static String keyImage;
  private static String buttonImage;

  private GameCanvas canvas;
  private boolean wasRendering;
  private Sprite targetSprite;

  private String text, title;
  private int maxLength;
  private boolean allowEmpty, capsLock;
  private Window.MouseListener previousMouseListener;

  private static int textColor;
  private static Sprite editBox;

  private static final int keyCount = 40;
  /**
   * Characters in this string are grayed out and disabled on the keypad, and they are also refused
   * when typing.
   */
  public static String unallowedChar = "~!@#$%^&*()+`=[]\\{}|;':\",/<>?";

  /**
   * Listener for a user-made selection of a value.
   *
   * @see #getUserInput
   */
  public static InputPadListener pInputPadListener;

  /**
   * Constructor
   */
  private InputPad(GameCanvas canvas, int maxLength, boolean allowEmpty) {
    this.canvas = canvas;
    text = "";
    title = null;
    // The length is capped at 20 whatever the caller asks for; getUserInput sets it again on
    // each call.
    this.maxLength = Math.min(maxLength, 20);
    this.allowEmpty = allowEmpty;
    capsLock = false;
    previousMouseListener = null;
  }

  /**
   * Set the text color and the images used to build the pad.
   */
  public static void init(String imageDirectory, int textColor, String frameImage,
      String keyImage, String buttonImage) {
    InputPad.textColor = textColor;

    if (imageDirectory != null)
      InputPad.imageDirectory = new String(imageDirectory);
    if (frameImage != null)
      InputPad.frameImage = new String(frameImage);
    else
      InputPad.frameImage = null;
    if (keyImage != null)
      InputPad.keyImage = new String(keyImage);
    else
      InputPad.keyImage = null;
    if (buttonImage != null)
      InputPad.buttonImage = new String(buttonImage);
    else
      InputPad.buttonImage = null;
  }

  /**
   * Is an InputPad opened at this moment?
   */
  public static boolean isOpened() {
    // The pad counts as open only while its scene exists and is visible. After closing, the
    // instance is kept and the scene is only hidden.
    if (instance == null)
      return false;
    SceneSprite scene = (SceneSprite) instance.canvas.getScene("$$$_scene_OG_InputPad_$$$");
    return scene != null ? scene.visible : false;
  }

  /**
   * Destructor
   */
  public static void uninit() {
    frameImage = null;
    keyImage = null;
    buttonImage = null;
    instance = null;
  }

  /**
   * Open and handle the InputPad, building the InputPad scene if not already present.
   *
   * @param canvas       The canvas on which the pad is shown.
   * @param title        An identifier passed back to the listener's onClose().
   * @param targetSprite The sprite which receives the text when the pad is closed with Ok.
   * @param initText     The initial text to edit.
   * @param message      The message shown on the top of the dialog.
   * @param maxLength    The maximum number of characters allowed, at most 20.
   * @param allowEmpty   True for allowing to leave an empty user string when closing the
   *                     InputPad.
   */
  public static void getUserInput(GameCanvas canvas, String title, Sprite targetSprite,
      String initText, String message, int maxLength, boolean allowEmpty) {
    if (InputPad.instance == null)
      InputPad.instance = new InputPad(canvas, maxLength, allowEmpty);

    InputPad inputPad = InputPad.instance;
    inputPad.maxLength = Math.min(maxLength, 20);
    inputPad.allowEmpty = allowEmpty;

    inputPad.targetSprite = targetSprite;
    inputPad.title = title != null ? new String(title) : null;

    // Set initial text
    if (initText != null)
      inputPad.text = initText.substring(0, Math.min(initText.length(), inputPad.maxLength));
    else
      inputPad.text = "";

    // Scene builder. Build a scene containing the whole input pad only if needed.
    SceneSprite scene = (SceneSprite) inputPad.canvas.getScene("$$$_scene_OG_InputPad_$$$");
    if (scene == null) {
      // Set visual properties
      Texture textureFrame = null, textureKey = null, textureButton = null;
      ImageWarehouse texWarehouse = inputPad.canvas.imageWarehouse;
      if (frameImage != null)
        textureFrame = texWarehouse.getTexture(imageDirectory, frameImage, false);
      if (keyImage != null)
        textureKey = texWarehouse.getTexture(imageDirectory, keyImage, false);
      if (buttonImage != null)
        textureButton = texWarehouse.getTexture(imageDirectory, buttonImage, false);

      inputPad.canvas.getTemplate();
      int w = Desktop.virtualToDesktop(230), h = Desktop.virtualToDesktop(160);
      // The shift binds looser than the subtraction, so this is (width - w) / 2, which centers the
      // pad on the canvas.
      int x = inputPad.canvas.width - w >> 1;
      int y = inputPad.canvas.height - h >> 1;

      scene = new SceneSprite(x, y, w, h, -1, null, 16776960, 14, 10, -10, 1);
      inputPad.canvas.addScene("$$$_scene_OG_InputPad_$$$", scene);

      Sprite spriteFrame = new Sprite(0, 0, w, h);
      scene.addGroup("sptFrame_INPUTPAD", spriteFrame);

      // If no background is available then use a plain colored frame
      if (textureFrame == null) {
        scene.bkgColor = Color.getColor(75, 75, 75);
        spriteFrame.frame = 16777215;
        // For a dark text color the frame colors are inverted so the text stays readable.
        if (Color.getAverage(InputPad.textColor) < 128)
        {
          scene.bkgColor = Color.getNegative(scene.bkgColor);
          spriteFrame.frame = Color.getNegative(spriteFrame.frame);
        }
      } else {
        spriteFrame.setTextures(textureFrame, null, null);
      }

      // Prepare the 10x4 keypad, empty sprites with proper location get
      // dynamic text labels later. Create also the editbox and the control
      // buttons (Caps, Clear, Del, OK, Cancel).

      int xBox = Desktop.virtualToDesktop(6), yBox = Desktop.virtualToDesktop(5);
      int wBox = Desktop.virtualToDesktop(220), hBox = Desktop.virtualToDesktop(16);

      int keyTextSize = Desktop.virtualToDesktop(16);

      // Create message label sprite
      Sprite spriteMessage = new Sprite(xBox, yBox, wBox, hBox);
      spriteMessage.textSize = keyTextSize;
      spriteMessage.textColorBright = spriteMessage.textColor = InputPad.textColor;
      spriteMessage.textAlignment = Sprite.ALIGN_CENTER;
      spriteMessage.textFormatted = true;
      scene.addGroup("sptMessage_INPUTPAD", spriteMessage);

      // Create editbox sprite
      xBox = Desktop.virtualToDesktop(21);
      yBox = Desktop.virtualToDesktop(25);
      wBox = Desktop.virtualToDesktop(190);
      hBox = Desktop.virtualToDesktop(16);

      editBox = new Sprite(xBox, yBox, wBox, hBox);
      editBox.color = InputPad.textColor;
      editBox.frame = Color.getNegative(InputPad.textColor);
      editBox.textColorBright = editBox.textColor = Color.getNegative(InputPad.textColor);
      editBox.textSize = keyTextSize;
      editBox.textFormatted = false;
      scene.addGroup("btnEditbox_INPUTPAD", editBox);

      // Create user action button sprites
      Sprite spriteCaps = new Sprite(0, 0, Desktop.virtualToDesktop(40), Desktop.virtualToDesktop(20));
      spriteCaps.setTextures(textureButton, textureButton, null);
      spriteCaps.textSize = keyTextSize;
      spriteCaps.textOffsetY = Desktop.virtualToDesktop(1);
      spriteCaps.textColorBright = spriteCaps.textColor = Color.getNegative(InputPad.textColor);
      spriteCaps.textAlignment = Sprite.ALIGN_CENTER;
      spriteCaps.textFormatted = true;
      spriteCaps.guiType = Sprite.GUI_BUTTON;
      if (textureButton == null) {
        spriteCaps.color = Color.getColor(90, 80, 60);
        spriteCaps.colorBright = Color.getColor(50, 40, 20);
        spriteCaps.frame = 0;
        spriteCaps.frameBright = -1;
        if (Color.getAverage(spriteCaps.textColor) < 128)
        {
          spriteCaps.color = Color.getNegative(spriteCaps.color);
          spriteCaps.colorBright = Color.getNegative(spriteCaps.colorBright);
        }
      }
      Sprite spriteClear = spriteCaps.getClone();
      Sprite spriteDel = spriteCaps.getClone();
      Sprite spriteCancel = spriteCaps.getClone();
      Sprite spriteOk = spriteCaps.getClone();

      // The Caps button toggles
      spriteCaps.guiType = Sprite.GUI_CHECKBOX;
      spriteCaps.setText("Caps");
      spriteClear.setText("Clear");
      spriteDel.setText("Del");
      spriteCancel.setText("Canc.");
      spriteOk.setText("Ok");
      int yButton = Desktop.virtualToDesktop(128);
      spriteCaps.setLocation(Desktop.virtualToDesktop(10), yButton);
      spriteClear.setLocation(Desktop.virtualToDesktop(51), yButton);
      spriteDel.setLocation(Desktop.virtualToDesktop(92), yButton);
      spriteOk.setLocation(Desktop.virtualToDesktop(140), yButton);
      spriteCancel.setLocation(Desktop.virtualToDesktop(181), yButton);
      // Remember the original location, packed as (x << 16) + y
      spriteCaps.userDefined = new Integer((spriteCaps.x << 16) + spriteCaps.y);
      spriteClear.userDefined = new Integer((spriteClear.x << 16) + spriteClear.y);
      spriteDel.userDefined = new Integer((spriteDel.x << 16) + spriteDel.y);
      spriteCancel.userDefined = new Integer((spriteCancel.x << 16) + spriteCancel.y);
      spriteOk.userDefined = new Integer((spriteOk.x << 16) + spriteOk.y);

      scene.addGroup("btnCaps_INPUTPAD", spriteCaps);
      scene.addGroup("btnClear_INPUTPAD", spriteClear);
      scene.addGroup("btnDel_INPUTPAD", spriteDel);
      scene.addGroup("btnCancel_INPUTPAD", spriteCancel);
      scene.addGroup("btnOk_INPUTPAD", spriteOk);

      // Create the keypad keys (labels are set later)
      keyGroupStart = scene.groups.size;
      // Keys drawn without a texture are made 2 virtual units smaller, which leaves a visible gap
      // between the plain squares.
      int keySide = Desktop.virtualToDesktop(18 - ((textureKey != null) ? 0 : 2));
      int keyColor = -1, otherColor = -1, keyFrame = -1;
      if (textureKey == null) {
        keyColor = Color.getColor(100, 100, 100);
        otherColor = Color.getColor(60, 60, 60);
        keyFrame = 0;
        if (Color.getAverage(InputPad.textColor) < 128) {
          keyColor = Color.getNegative(keyColor);
          otherColor = Color.getNegative(otherColor);
          keyFrame = 0;
        }
      }

      for (int row = 0; row < 4; ++row)
        for (int col = 0; col < 10; ++col) {
          // The keys sit on a 21-unit pitch, e.g. row 1, col 2 gives virtual position (53, 66).
          int xKey = Desktop.virtualToDesktop(col * 21 + 11), yKey = Desktop.virtualToDesktop(row * 21 + 45);

          Sprite spriteKey = new Sprite(xKey, yKey, keySide, keySide);
          // A non-null userDefined is what makes a picked sprite count as a button in
          // handleMouseEvent. The frame and message sprites have none, so they are ignored.
          spriteKey.userDefined = new Integer((xKey << 16) + yKey);
          spriteKey.textFormatted = false;
          spriteKey.textSize = keyTextSize;
          spriteKey.setTextures(textureKey, textureKey, null);
          spriteKey.guiType = Sprite.GUI_BUTTON;
          if (textureKey == null) {
            spriteKey.color = keyColor;
            spriteKey.colorBright = otherColor;
            spriteKey.frame = keyFrame;
          }
          // The name encodes row and col as (row << 8) | col, e.g. row 2, col 3 gives
          // "key_515_INPUTPAD".
          scene.addGroup("key_" + ((row << 8) | col) + "_INPUTPAD", spriteKey);
        }

      // Now set labels to the just created keypad
      inputPad.updateKeyLabels();

    } else {
      // Restore z order if this is not the top scene anymore
      ArrayList scenes = inputPad.canvas.scenes;
      int myIndex = scenes.indexOf(scene);
      // If I'm not the last scene then re-add me as last scene
      if (myIndex < scenes.size - 1) {
        scenes.removeElement(scene);
        scenes.addElement(scene);
      }
    }

    InputPad.editBox.setText(inputPad.text);
    Sprite messageLabel = scene.getSprite("sptMessage_INPUTPAD");
    messageLabel.setText(message);

    // Give focus to the "OK" button so it can be pressed without the mouse
    scene.focusedItem = scene.getSprite("btnOk_INPUTPAD");

    // The original listener is saved only once, so opening the pad again while it is open does not
    // store the pad as its own previous listener.
    if (inputPad.previousMouseListener == null)
      inputPad.previousMouseListener = inputPad.canvas.pMouseListener;
    inputPad.canvas.pMouseListener = inputPad;

    // Display scene on the canvas
    scene.visible = true;
    if (scene.buffered)
      scene.updateBuffer();

    // Stop game loop: no animation must occur while user is inputting some
    // text.
    inputPad.wasRendering = inputPad.canvas.isRendering();
    // The rendering state is recorded before stopping, so closePad() restarts the render loop only
    // if it was running before.
    inputPad.canvas.stopRender();
    inputPad.canvas.update();

    // Queued events are cleared so that input already waiting is not delivered to the newly opened
    // pad.
    Application.clearAllEvents();
  }

  /**
   * Close the InputPad by hiding it and releasing the mouse listener.
   */
  private void closePad(boolean closedWithOk) {
    if (text.length() == 0 && !allowEmpty)
      closedWithOk = false;

    // Release mouse focus
    canvas.pMouseListener = previousMouseListener;

    // Hide scene
    SceneSprite scene = (SceneSprite) canvas.getScene("$$$_scene_OG_InputPad_$$$");
    if (scene != null) {
      if (targetSprite != null) {
        // If user closed with Ok then set user text on target sprite
        // and also set the new attribute in the template
        if (closedWithOk) {
          targetSprite.setText(text);
          // This assumes the target sprite sits two containers below an object that has a
          // template. Its "text" attribute is updated so the template keeps the edited text.
          targetSprite.container.container.getTemplate().setPropertyAttribute(targetSprite.name.toString(), "text",
              text);
        }

        // Simulate a click on the target sprite for the previous mouse listener
        if (OsUtil.legacyApplicationSupport && previousMouseListener != null) {
          int mouseX = scene.x + targetSprite.x + (targetSprite.width >> 1);
          int mouseY = scene.y + targetSprite.y + (targetSprite.height >> 1);
          canvas.pickedSprite = targetSprite;

          previousMouseListener.handleMouseEvent(canvas, Window.MOUSE_STATUS_UP, closedWithOk ? 1 : 0, mouseX, mouseY);

          canvas.pickedSprite = null;
        }
      }
      scene.visible = false;
      canvas.update();
    }
    previousMouseListener = null;

    if (pInputPadListener != null)
      pInputPadListener.onClose(targetSprite, text, closedWithOk, title);

    if (wasRendering)
      canvas.startRender();

    // Caps lock is reset to off, but the key labels are not rebuilt here.
    capsLock = false;
  }

  /**
   * Set the key labels for the current caps mode, graying out and disabling the
   * characters that are not allowed.
   */
  private void updateKeyLabels() {
    // Each string holds exactly keyCount (40) characters, one per key in row-major order. Changing
    // their length breaks charAt().
    final String charsLowercase = "1234567890qwertyuiopasdfghjkl/zxcvbnm-=.";
    final String charsUppercase = "!@#$%^`*()QWERTYUIOPASDFGHJKL\\ZXCVBNM_+:";

    int i, charIndex;

    String charset = capsLock ? charsUppercase : charsLowercase;

    int grayColor = 8421504;
    SceneSprite scene = (SceneSprite) canvas.getScene("$$$_scene_OG_InputPad_$$$");

    if (scene != null) {
      Sprite spriteKey;
      // Run through the keypad keys, set labels with proper text
      for (i = keyGroupStart; i < keyGroupStart + keyCount; ++i) {
        spriteKey = (Sprite) scene.groups.elementAt(i);
        charIndex = i - keyGroupStart;
        char chr = charset.charAt(charIndex);
        spriteKey.setText(String.valueOf(chr));
        // The label is shifted slightly, by 2 or 3 depending on caps mode, to keep it visually
        // centered on the key.
        spriteKey.textOffsetX = capsLock ? 2 : 3;
        // Disable some characters/buttons and set their color to gray
        if (unallowedChar.indexOf(chr) != -1) {
          spriteKey.textColorBright = grayColor;
          spriteKey.textColor = grayColor;
          spriteKey.guiType = Sprite.GUI_NONGUI;
        }
        // Restore characters/buttons and set their color to the text color
        else {
          spriteKey.textColor = spriteKey.textColorBright = textColor;
          spriteKey.guiType = Sprite.GUI_BUTTON;
        }
      }
    }
  }

  /**
   * Relates user action of "tap" (or "press") to a key action. Editbox and labels are updated
   * accordingly.
   */
  @Override
  public void handleMouseEvent(Window window, int status, int id, int mouseX, int mouseY) {
    // A press only shifts the sprite, and every action happens on release.
    if (status == Window.MOUSE_STATUS_DOWN || status == Window.MOUSE_STATUS_UP) {
      int offsetShadow;
      int xSprite, ySprite;

      Sprite sprite = canvas.getCurrentPickedSprite();
      if (sprite != null && sprite.userDefined != null) {
        StrBuf spriteName = sprite.name;
        int packedXY = ((Integer) sprite.userDefined).intValue();
        xSprite = packedXY >> 16;
        // This unpacks the position stored as (x << 16) + y. The mask keeps the lower 16 bits,
        // which are y.
        ySprite = packedXY & 0x0000FFFF;

        offsetShadow = Desktop.virtualToDesktop(1);

        // On press move the sprite to simulate it is being clicked
        if (status == Window.MOUSE_STATUS_DOWN) {
          int shadowX = xSprite + offsetShadow, shadowY = ySprite + offsetShadow;
          sprite.x = shadowX;
          sprite.y = shadowY;
        }
        // Else restore sprite coordinate to make it seen as not clicked
        else {
          sprite.x = xSprite;
          sprite.y = ySprite;

          // Handle "Caps"
          if (spriteName.compareTo("btnCaps_INPUTPAD") == 0) {
            // The Caps button is a toggle (GUI_CHECKBOX), so its status after the click decides the
            // mode.
            capsLock = sprite.status == Sprite.STATUS_BRIGHT;
            sprite.setText(capsLock ? "CAPS" : "Caps");
            updateKeyLabels();
          }
          // Handle "Clear"
          else if (spriteName.compareTo("btnClear_INPUTPAD") == 0) {
            text = "";
            editBox.setText(text);
          }
          // Handle "Del"
          else if (spriteName.compareTo("btnDel_INPUTPAD") == 0) {
            int len = text.length();
            if (len > 0) {
              text = text.substring(0, len - 1);
              editBox.setText(text);
            }
          }
          // Handle "Cancel"
          else if (spriteName.compareTo("btnCancel_INPUTPAD") == 0)
            closePad(false);
          // Handle "Ok"
          else if (spriteName.compareTo("btnOk_INPUTPAD") == 0)
            closePad(true);
          // Handle a keypad key
          else if (spriteName.indexOf("key_") != -1) {
            // The key label is read back from the sprite, so the typed character always matches
            // what the current caps mode shows.
            char chr = sprite.getText().charAt(0);
            if (text.length() < maxLength && unallowedChar.indexOf(chr) == -1) {
              text = text + chr;
              editBox.setText(text);
            }
            // The pad is redrawn directly only when the render loop is stopped, since a running
            // loop repaints it anyway.
            if (!canvas.isRendering())
              canvas.update();
          }
        }
      }
    }
  }

  /**
   * Listener for user final selection on an InputPad.
   *
   * @see InputPad#getUserInput(GameCanvas, String, Sprite, String, String, int, boolean)
   */
  public interface InputPadListener
  {
    /**
     * Handle user selection.
     *
     * @param targetSprite
     *            The gui target sprite, i.e. the sprite that receives the
     *            edited text. Useful, for example, to know in what label the
     *            text will go.
     * @param selectedString
     *            The resulting user-chosen string.
     * @param acceptedChoice
     *            true if user accepted (selected Ok in the pad), false if user
     *            canceled.
     * @param title
     *            the identifier that is associated to the current InputPad.
     *            See InputPad.getUserInput().
     */
    public void onClose(Sprite targetSprite, String selectedString,
        boolean acceptedChoice, String title);
  }
}
