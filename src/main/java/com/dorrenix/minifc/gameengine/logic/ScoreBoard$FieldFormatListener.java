package com.dorrenix.minifc.gameengine.logic;

import com.dorrenix.minifc.ministl.StrBuf;

/**
 * Lets the game rewrite a field's text in place before it is drawn.
 */
public interface ScoreBoard$FieldFormatListener {
    void formatField(String field, StrBuf value);
}
