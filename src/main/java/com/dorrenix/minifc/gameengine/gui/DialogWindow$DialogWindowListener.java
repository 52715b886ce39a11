package com.dorrenix.minifc.gameengine.gui;

/**
 * Listener for handling DialogWindow events.
 */
public interface DialogWindow$DialogWindowListener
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
