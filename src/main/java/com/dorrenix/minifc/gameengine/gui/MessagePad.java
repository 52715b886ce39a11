/*
 * Shows a small dialog on a GameCanvas, with a frame, a title, a message and Ok, Yes and No
 * buttons, built as a named SceneSprite. open builds that scene the first time and reuses it
 * later, taking over the canvas mouse listener so clicks go to the single MessagePad instance.
 * handleMouseEvent presses and releases the buttons, and a release calls hideWithResult. That
 * method restores the earlier mouse listener, hides the scene and passes the button to the static
 * listener. init has to run before the first open, because textures, fonts and colors are read
 * only while the scene is being built.
 */
package com.dorrenix.minifc.gameengine.gui;

import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.sprite.SceneSprite;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.Window;
import com.dorrenix.minifc.miniawt.gdi.Color;
import com.dorrenix.minifc.ministl.ArrayList;
import com.dorrenix.minifc.ministl.StrBuf;

/**
 * The Class MessagePad.
 */
public class MessagePad implements Window.MouseListener
{
    
    /** The canvas. */
    private GameCanvas canvas;
    
    /** The instance. */
    private static MessagePad instance;
    
    /**
     * Instantiates a new message pad.
     *
     * @param canvas the canvas
     */
    private MessagePad(GameCanvas canvas)
    {
        // The canvas is stored only when the instance is created, so later open calls keep using
        // this canvas until uninit clears the instance, whatever canvas they pass.
        this.canvas = canvas;
        context = null;
    }
    
    /** The context. */
    private String context;
    
    /** The text color. */
    private static int textColor = 0;
    
    /** The text color bright. */
    private static int textColorBright = 0xffffff;
    
    /** The texture path. */
    private static String texturePath;     // 资源路径
    
    /** The frame texture name. */
    private static String frameTextureName;   // frame纹理
    
    /** The button texture name. */
    private static String buttonTextureName;   // button纹理
    
    /** The font name. */
    private static String fontName;          // font名称
    
    /** The bright font name. */
    private static String brightFontName;          // Bright font名称

    /** The Constant MSGPAD_NONE. */
    public static final int MSGPAD_NONE = 0;
    
    /** The Constant MSGPAD_OK. */
    public static final int MSGPAD_OK = 1;
    
    /** The Constant MSGPAD_YESNO. */
    public static final int MSGPAD_YESNO = 2;

    /**
     * Listener notified when the message pad opens and closes.
     */
    public interface MessagePadListener
    {
        /**
         * On open.
         *
         * @param state the context
         */
        public void onOpen(String state);
        
        /**
         * On close.
         *
         * @param state the context
         * @param btn the pressed button
         */
        public void onClose(String state, int btn);
    };

    /** The Constant MSGPAD_BUTTON_OK. */
    public static final int MSGPAD_BUTTON_OK = 0;
    
    /** The Constant MSGPAD_BUTTON_YES. */
    public static final int MSGPAD_BUTTON_YES = 1;
    
    /** The Constant MSGPAD_BUTTON_NO. */
    public static final int MSGPAD_BUTTON_NO = 2;

    /** The message listener. */
    private static MessagePadListener messageListener;

    /**
     * Initializes the message pad appearance.
     *
     * @param textColor the text color
     * @param textColorBright the text color bright
     * @param texturePath the texture path
     * @param frameTextureName the frame texture name
     * @param buttonTextureName the button texture name
     * @param fontName the font name
     * @param brightFontName the bright font name
     */
    public static void init(int textColor, int textColorBright, String texturePath, String frameTextureName, 
        String buttonTextureName, String fontName, String brightFontName)
    {
        // These static settings are read only in the scene-building branch of open, so a change
        // made after the first open does not reach sprites that already exist.
        MessagePad.textColor = textColor;
        MessagePad.textColorBright = textColorBright;
        // A null texturePath keeps the previous path, while the names below are reset to null when
        // null is passed.
        if (texturePath != null) MessagePad.texturePath = new String(texturePath);
        // A null frame name makes open draw the frame as a plain grey rectangle instead of a
        // texture.
        if (frameTextureName != null)
            MessagePad.frameTextureName = new String(frameTextureName);
        else
            MessagePad.frameTextureName = null;
        if (buttonTextureName != null)
            MessagePad.buttonTextureName = new String(buttonTextureName);
        else
            MessagePad.buttonTextureName = null;
        if (fontName != null)
            MessagePad.fontName = new String(fontName);
        else
            MessagePad.fontName = null;
        if (brightFontName != null)
            MessagePad.brightFontName = new String(brightFontName);
        else
            MessagePad.brightFontName = null;
    }
    
    /**
     * Uninit.
     */
    public static void uninit()
    {
        // texturePath and both colors are kept, so a later open without init still uses them.
        frameTextureName = null;
        buttonTextureName = null;
        fontName = null;
        brightFontName = null;
        // Dropping the instance makes the next open create a new MessagePad bound to the canvas
        // passed then, with no saved previous mouse listener.
        instance = null;
    }
    
    /**
     * Open.
     *
     * @param canvas the canvas
     * @param msg the msg
     * @param title the title
     * @param context the context
     * @param btn the btn
     * @param listener the listener
     */
    public static void open(GameCanvas canvas, String msg, String title, String context, int btn, MessagePadListener listener)
    {
        // 初始化实例
        if (instance == null)
            instance = new MessagePad(canvas);
        
        // 设置消息监听器
        messageListener = listener;
        
        // 保存上下文，可以省略消息和标题相同或类似的时候区别不同使用上下文
        instance.context = (context != null) ? new String(context) : null;
        
        // This fixed scene name is the key shared by open, isOpened, hideWithResult and getScene
        // to find the dialog on the canvas.
        SceneSprite scene = (SceneSprite)instance.canvas.getScene("$$$_scene_OG_MsgPad_$$$");
        Sprite btnOk = null, btnYes, btnNo;

        // The scene and its sprites are built only once; on later calls the else branch only
        // replaces the title and message text and moves the scene to the end of the list.
        if (scene == null)
        {
            Texture tFrame = null, tButton = null;
            
            // 取得画布的图像仓库
            ImageWarehouse imageWarehouse = instance.canvas.imageWarehouse;
                
            // 装载纹理
            if (frameTextureName != null) tFrame = imageWarehouse.getTexture(texturePath, frameTextureName, false);
            // With no button name, tButton stays null, and the buttons get null textures below.
            if (buttonTextureName != null) tButton = imageWarehouse.getTexture(texturePath, buttonTextureName, false);

            // 取得基础模版
            instance.canvas.getTemplate();
            
            // 修正场景大小
            int sceneWidth  = Desktop.virtualToDesktop(220);
            // Sizes and offsets are given in virtual units (220 by 85 for the whole pad) and
            // converted to desktop pixels, and every child sprite is placed relative to the scene.
            int sceneHeight = Desktop.virtualToDesktop(85);
            
            // 修正位置
            int sceneX = (instance.canvas.width - sceneWidth) >> 1;
            // Shifting right by one halves the leftover space, which centres the pad; for example,
            // a canvas width of 480 and a scene width of 220 give x = (480 - 220) >> 1 = 130.
            int sceneY = (instance.canvas.height - sceneHeight) >> 1;

            // 创建场景
            scene = new SceneSprite(sceneX,
                                    sceneY,
                                    sceneWidth,
                                    sceneHeight,
                                    -1, 
                                    null, 
                                    0xffff00, 
                                    14,
                                    10,
                                    -10,
                                    1);

            // 添加场景
            instance.canvas.addScene("$$$_scene_OG_MsgPad_$$$", scene);
       
            // sprite初始大小为场景大小
            Sprite sptFrame = new Sprite(0, 0, sceneWidth, sceneHeight);
            Sprite sptTitle, sptMessage;
 
            // 添加frame
            scene.addGroup("sptFrame_MSGBOX", sptFrame);

            // 设置纹理
            if (tFrame == null)
            {
                // With no frame texture, the frame uses a flat grey color instead.
                sptFrame.color = 0x808080;
                sptFrame.frame = 0;
            }
            else
            {
                sptFrame.setTextures(tFrame, null, null);
            }

            int textSize = Desktop.virtualToDesktop(16);
            
            // 添加title sprite
            sptTitle = new Sprite(Desktop.virtualToDesktop(10), 
                                  Desktop.virtualToDesktop(8),
                                  Desktop.virtualToDesktop(200), 
                                  Desktop.virtualToDesktop(18));
            sptTitle.textSize = textSize;
            sptTitle.textColor = textColor;
            // The title gets both the normal and the bright font, while the message sprite below
            // gets only the normal font.
            sptTitle.bitmapFont = instance.canvas.getBitmapFont(fontName);
            sptTitle.bitmapFontBright = instance.canvas.getBitmapFont(brightFontName);
            sptTitle.textAlignment = Sprite.ALIGN_CENTER;
            sptTitle.textFormatted = true;
            sptTitle.setText(title);
            scene.addGroup("pSptTitle_MSGBOX", sptTitle);
            
            // 添加消息 sprite
            sptMessage = new Sprite(Desktop.virtualToDesktop(10), 
                                    Desktop.virtualToDesktop(26),
                                    Desktop.virtualToDesktop(200),
                                    Desktop.virtualToDesktop(32));
            sptMessage.textSize = textSize;
            sptMessage.textColor = textColor;
            sptMessage.bitmapFont = instance.canvas.getBitmapFont(fontName);
            sptMessage.textAlignment = Sprite.ALIGN_LEFT;
            sptMessage.textFormatted = true;
            sptMessage.setText(msg);
            scene.addGroup("pSptMessage_MSGBOX", sptMessage);

            // buttons
            btnOk = new Sprite(0, 0, 
                               Desktop.virtualToDesktop(40), 
                               Desktop.virtualToDesktop(18));
            btnOk.setTextures(tButton, tButton, null);
            btnOk.textSize = textSize;
            btnOk.bitmapFont = instance.canvas.getBitmapFont(fontName);
            btnOk.bitmapFontBright = instance.canvas.getBitmapFont(brightFontName);
            
            // 调整文字位置
            btnOk.textOffsetY = Desktop.virtualToDesktop(1);

            // 调整字体位置和颜色，边框颜色等
            btnOk.textColorBright = textColorBright;
            btnOk.textColor = textColorBright;
            btnOk.textAlignment = Sprite.ALIGN_CENTER;
            btnOk.textFormatted = true;
            btnOk.guiType = Sprite.GUI_BUTTON; // 显示方式
            // Fallback button colors apply only when both textures are missing; with a frame
            // texture but no button texture, the buttons get no explicit colors.
            if (tFrame == null && tButton == null)
            {
                btnOk.color = Color.getColor(90, 80, 60);
                btnOk.colorBright = Color.getColor(50, 40, 20);
                btnOk.frame = 0;
                btnOk.frameBright = 0xffffffff;
            }
            // The clones are made before text and position are set, so all three buttons share
            // size, fonts, colors and GUI type and differ only in what follows.
            btnYes = btnOk.getClone();
            btnNo = btnOk.getClone();    
            btnOk.setText("Ok");
            btnYes.setText("Yes");
            btnNo.setText("No");
            
            int y = Desktop.virtualToDesktop(58);
            // Ok at virtual x 90 and 40 wide is centred in the 220-wide pad (90 + 20 = 110). Yes
            // at 60 and No at 120 sit on either side of it with a 20-unit gap.
            btnOk.setLocation(Desktop.virtualToDesktop(90), y);
            btnYes.setLocation(Desktop.virtualToDesktop(60), y);
            btnNo.setLocation(Desktop.virtualToDesktop(120), y);
            
            // 存储坐标
            btnOk.userDefined = new Integer((btnOk.x << 16) + btnOk.y);
            // Each button packs its rest position as x in the high 16 bits and y in the low 16
            // bits, so handleMouseEvent can move the button back. For example, x 90 and y 58 give
            // 90 * 65536 + 58 = 5898298. Unpacking is correct only while y stays between 0 and
            // 65535.
            btnYes.userDefined = new Integer((btnYes.x << 16) + btnYes.y);
            btnNo.userDefined = new Integer((btnNo.x << 16) + btnNo.y);
            
            scene.addGroup("btnOk_MSGBOX", btnOk);
            scene.addGroup("btnYes_MSGBOX", btnYes);
            scene.addGroup("btnNo_MSGBOX", btnNo);
        }
        else
        {
            // The reuse branch finds the buttons by the same names used when they were added.
            btnOk = scene.getSprite("btnOk_MSGBOX");
            btnYes = scene.getSprite("btnYes_MSGBOX");
            btnNo = scene.getSprite("btnNo_MSGBOX");
            
            // 设置标题和消息
            scene.getSprite("pSptTitle_MSGBOX").setText(title);
            scene.getSprite("pSptMessage_MSGBOX").setText(msg);
            
            // 调整场景顺序到队尾
            ArrayList scenes = instance.canvas.scenes;
            // Moves the pad's scene to the end of the canvas scene list, after every other scene.
            // This is skipped when it is already last.
            if (scenes.indexOf(scene) < scenes.size - 1)
            {
                scenes.removeElement(scene);
                scenes.addElement(scene);
            }
        }
        
        // 设置按钮显示
        if (btn == MSGPAD_NONE)
        {
            // MSGPAD_NONE hides every button and leaves the scene's focused item as it was.
            btnOk.visible = false;
            btnYes.visible = false;
            btnNo.visible = false;
        }
        // Any btn value other than the three constants leaves button visibility and focus as the
        // previous open set them.
        if (btn == MSGPAD_YESNO)
        {
            btnOk.visible = false;
            btnYes.visible = true;
            btnNo.visible = true;
            
            // For a Yes/No pad, focus starts on Yes.
            scene.focusedItem = btnYes;
        }
        else if (btn == MSGPAD_OK)
        {
            btnOk.visible = true;
            btnYes.visible = false;
            btnNo.visible = false;
            
            scene.focusedItem = btnOk;
        }

        // The previous listener is saved only when none is held, so reopening while the pad is
        // open does not save the pad itself. Saving the pad would stop hideWithResult from
        // restoring the real listener.
        if (instance.previousMouseListener == null)
            instance.previousMouseListener = instance.canvas.pMouseListener;
            
        // 拦截消息
        instance.canvas.pMouseListener = instance; 

        // 显示消息窗口
        scene.visible = true;

        // 更新scene
        if (scene.buffered) scene.updateBuffer();
        
        // 启动MSGPAD开启动作
        if (messageListener != null) 
        {
            // onOpen runs after the scene is visible and its buffer updated, and it receives the
            // context stored by this call.
            messageListener.onOpen(instance.context);
        }
        
        // 如果SceneSprite带有选中对象监听器，通知当前焦点对象
        if (scene.pFocusItemActiveListener != null && scene.focusedItem != null)
            scene.pFocusItemActiveListener.onItemGetFocus(null, scene.focusedItem); // 激活当前焦点对象

        // The canvas is refreshed after focus is handed out, so the shown pad reflects the focus
        // set above.
        instance.canvas.update();
        Application.clearAllEvents();
    }
    
    /**
     * Checks if is opened.
     *
     * @return true, if is opened
     */
    public static boolean isOpened()
    {
        // "Opened" means the named scene exists and is visible; with no instance, the answer is
        // false.
        if (instance == null) return false;
        
        SceneSprite scene = (SceneSprite)instance.canvas.getScene("$$$_scene_OG_MsgPad_$$$");
        return (scene != null) ? scene.visible : false;
    }
    
    /** The previous mouse listener. */
    private Window.MouseListener previousMouseListener;
    
    /**
     * Hide with result.
     *
     * @param btn the btn
     */
    private void hideWithResult(int btn)
    {
        // 取得场景
        SceneSprite scene; 
    
        // 恢复拦截消息
        canvas.pMouseListener = previousMouseListener; 
        // Clearing this lets the next open capture whatever listener is current at that time.
        previousMouseListener = null;
        
        // 隐藏消息窗口
        scene = (SceneSprite)canvas.getScene("$$$_scene_OG_MsgPad_$$$");
        if (scene != null)
        {
            // The scene is hidden and the listener restored before onClose runs, so onClose can
            // call open again. That open then finds no saved listener and saves the restored one.
            scene.visible = false;
            canvas.update();
        }
        
        // 启动MSGPAD关闭动作，将弹出按钮序号带回
        if (messageListener != null) 
        {
            // context is the value given to the latest open, so a listener can tell apart pads
            // with the same text.
            messageListener.onClose(context, btn);
        }
    }

    /**
     * Close.
     */
    public static void close()
    {
        // 关闭MSGPAD
        if (isOpened()) instance.hideWithResult(MSGPAD_BUTTON_OK);
    }
    
    /**
     * Gets the button.
     *
     * @param btn the btn
     * @return the button
     */
    public static Sprite getButton(int btn)
    {
        // getScene gives null when there is no instance or no built scene, and this method then
        // returns null.
        SceneSprite scene = MessagePad.getScene();
        
        if (scene != null)
        {
            // Any value other than OK or YES returns the No button.
            return (btn == MessagePad.MSGPAD_BUTTON_OK) ? scene.getSprite("btnOk_MSGBOX") : 
                   (btn == MessagePad.MSGPAD_BUTTON_YES) ? scene.getSprite("btnYes_MSGBOX") :
                   scene.getSprite("btnNo_MSGBOX");
        }
        
        return null;
    }
    
    /**
     * Gets the title sprite.
     *
     * @return the title sprite
     */
    public static Sprite getTitleSprite()
    {
        // This requires an earlier open; otherwise getScene returns null and this call throws a
        // NullPointerException. The same holds for getMessageSprite.
        return MessagePad.getScene().getSprite("pSptTitle_MSGBOX");
    }
    
    /**
     * Gets the message sprite.
     *
     * @return the message sprite
     */
    public static Sprite getMessageSprite()
    {
        return MessagePad.getScene().getSprite("pSptMessage_MSGBOX");
    }
    
    /**
     * Gets the scene.
     *
     * @return the scene
     */
    public static SceneSprite getScene()
    {
        if (instance == null) return null;
        
        return (SceneSprite)instance.canvas.getScene("$$$_scene_OG_MsgPad_$$$");
    }
    
    /**
     * Gets the context.
     *
     * @return the context
     */
    public static String getContext()
    {
        return (instance != null) ? instance.context : null; 
    }
    
    /**
     * While the pad is open, it is the canvas mouse listener, so the previous listener gets no
     * mouse events until hideWithResult restores it.
     */
    @Override
    public void handleMouseEvent(Window window, int status, int x, int y, int modifiers)
    {
        // Only press and release are handled; every other status is dropped.
        if (status == Window.MOUSE_STATUS_DOWN || status == Window.MOUSE_STATUS_UP)
        {
            // 取得当前pick item
            Sprite sprite = canvas.getCurrentPickedSprite();
            // In this scene only the three buttons get a userDefined value, so clicks on the
            // frame, title or message are ignored.
            if (sprite != null && sprite.userDefined != null)
            {
                StrBuf name = sprite.name;
                int loc = ((Integer)sprite.userDefined).intValue();
                int tx = loc >> 16;
                // This unpacks the position stored in open; 5898298 gives tx = 90 and ty = 58.
                int ty = loc & 0xffff;
                int offset = Desktop.virtualToDesktop(1);
                
                // A press moves the button one virtual unit right and down to look pressed, and a
                // release puts it back at the stored position.
                if (status == Window.MOUSE_STATUS_DOWN)
                {
                    sprite.x = tx + offset;
                    sprite.y = ty + offset;
                }
                else 
                {
                    sprite.x = tx;
                    sprite.y = ty;

                    // 松开按钮时关闭MSGPAD
                    int btn = MessagePad.MSGPAD_BUTTON_OK;
                    
                    // A picked sprite with userDefined but none of these names reports
                    // MSGPAD_BUTTON_OK.
                    if (name.compareTo("btnYes_MSGBOX") == 0)
                        btn = MessagePad.MSGPAD_BUTTON_YES;
                    else if (name.compareTo("btnNo_MSGBOX") == 0)
                        btn = MessagePad.MSGPAD_BUTTON_NO;
                    else if (name.compareTo("btnOk_MSGBOX") == 0)
                        btn = MessagePad.MSGPAD_BUTTON_OK;
                        
                    // Any release over a button closes the pad, even if the press started
                    // elsewhere.
                    hideWithResult(btn);
                }
            }
        }
    }
}
