package com.dorrenix.minifc.gameengine.gui;

import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.Window;

/**
 * Show a dialog window, and load the given template. The window is centered
 * on the desktop. handleMouseEvent is handled automatically to relate an user
 * click to the picked sprite. A listener can be used to get the mouse event
 * and the template loaded event.
 */
public class DialogWindow extends GameCanvas implements
    Window.MouseListener
{
    /**
     * Only one dialog can exist at a time; open() does nothing while this is non-null and close()
     * resets it.
     */
    private static DialogWindow	 instance                = null;
    /**
     * Captured in onCreate() and restored in close(), so opening a dialog must go through create()
     * for close() to give focus back.
     */
    private static Window        previousFocusedWindow   = null;
    private static String        context                 = null;

    private String               templateFile, templateName;

    private DialogWindowListener listener;

    /**
     * Close the currently opened dialog window.
     */
    public static void close()
    {
        if (instance != null)
        {
            /*
             * Restore the previous focused window.
             */
            Application.desktop.setFocusedWindow(previousFocusedWindow);

            instance.unloadTemplate();
            instance.destroy();
            // Cleared only after destroy(), so isOpened() keeps reporting true while the teardown
            // is running.
            instance = null;

            /*
             * Update immediately the desktop so the area under the destroyed
             * window is repainted.
             */
            Application.desktop.refresh(true);
        }
    }

    /**
     * Return the string context given to open().
     */
    public static String getContext()
    {
        return context;
    }

    /**
     * Return the associated dialog window.
     */
    public static GameCanvas getWindow()
    {
        return DialogWindow.instance;
    }

    /**
     * Is any dialog opened?
     */
    public static boolean isOpened()
    {
        return instance != null;
    }

    /**
     * The constructor is private, so no other instance can be created. This is
     * needed because of the static reference.
     */
    private DialogWindow(DialogWindowListener newListener)
    {
        super();
        listener = newListener;
        pMouseListener = this;
    }

    /**
     * Create a dialog window from the given template file and template name,
     * centered in the desktop. The listener may be left null. A context string
     * may be given, useful to identify later for what reason the dialog is
     * opened. Does nothing if a dialog is already opened.
     */
    public static void open(
        String newTemplateFile,
        String newTemplateName,
        String newContext,
        int newWidth,
        int newHeight,
        DialogWindowListener newListener)
    {
        if (instance == null)
        {
            instance = new DialogWindow(newListener);
            instance.templateFile = newTemplateFile;
            instance.templateName = newTemplateName;
            // The context is static and is not cleared by close(), so getContext() still returns
            // the last value after the dialog closes.
            context = newContext;

            // Centering uses a shift by one as a halving, e.g. a desktop 240 wide and a dialog 200
            // wide gives x = 20. A dialog larger than the desktop gets a negative offset.
            int newX = (Desktop.width - newWidth) >> 1;
            int newY = (Desktop.height - newHeight) >> 1;

            // create() leads to onCreate(), which loads the template. The template fields must
            // therefore be set before this call.
            instance.create(newX, newY, newWidth, newHeight);
        }
    }

    /**
     * Relate any user mouse click to the picked sprite.
     */
    @Override
    public void handleMouseEvent(Window window, int type, int value,
        int mouseX, int mouseY)
    {
        /*
         * Listener: handle a mouse click on the picked sprite.
         */
        if (type == MOUSE_STATUS_UP)
        {
            Sprite sprite = getCurrentPickedSprite();
            if (sprite != null)
            {
                // The name is converted to a String first, because the listener takes a String
                // key.
                String name = sprite.name.toString();
                if (listener != null)
                {
                    listener.handleMouseEvent(context, name);
                }
            }
        }
    }

    /**
     * Load the template and inform that it has been loaded.
     */
    @Override
    public void onCreate()
    {
        // The template is loaded before the listener is notified, so onTemplateLoaded can already
        // change the loaded sprites.
        loadTemplate(templateFile, templateName);

        if (listener != null)
        {
            listener.onTemplateLoaded(context);
        }
        /*
         * Set this window as focused, so any user interaction is directed
         * towards it.
         */
        Desktop desktop = Application.desktop;
        // The focus is saved here rather than in open(), so it reflects the window that was
        // focused just before this dialog took over.
        previousFocusedWindow = desktop.getFocusedWindow();
        desktop.setFocusedWindowByMessage(this);

        repaint();
    }

    /**
     * Listener for handling DialogWindow events.
     */
    public interface DialogWindowListener
    {
        /**
         * Callback invoked when an user clicks a sprite in the dialog. The
         * context given to open() is provided to distinguish different dialogs.
         * The key parameter is the name of the clicked sprite.
         */
        public void handleMouseEvent(String newContext, String key);

        /**
         * Callback invoked when the template has been loaded. It's useful to apply
         * any post-load change.
         */
        public void onTemplateLoaded(String newContext);
    }
}
