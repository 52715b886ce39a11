package com.dorrenix.minifc.gameengine.gui;

import com.dorrenix.minifc.gameengine.sprite.Sprite;

/**
 * Listener for user final selection on an InputPad.
 *
 * @see InputPad#getUserInput(GameCanvas, String, Sprite, String, String, int, boolean)
 */
public interface InputPad$InputPadListener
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
