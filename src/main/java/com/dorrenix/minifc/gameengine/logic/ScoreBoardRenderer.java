/*
 * Draws the scoreboard sprite: first its plain background, then a table laid out from ScoreBoard's
 * static column settings and its cached, sorted records. The cache is reloaded from the record
 * store only when ScoreBoard has marked it stale. Each cell is drawn by moving and resizing the
 * same sprite, setting its text and rendering it, then restoring its geometry.
 */
package com.dorrenix.minifc.gameengine.logic;

import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.ministl.ArrayList;
import com.dorrenix.minifc.ministl.StrBuf;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

final class ScoreBoardRenderer implements Sprite.RenderingListener {
    /**
     * Shrinks the cell by one pixel each way so neighbouring cells don't touch, and draws null
     * text as empty. Geometry is restored afterwards, but the text stays set.
     */
    private static void drawField(Sprite s, int x, int y,
            int w, int h,
            Object g, boolean firstTime, String text) {
        int x1 = s.x;
        int y1 = s.y;
        int w1 = s.width;
        int h1 = s.height;

        s.x = x;
        s.y = y;
        s.width = w - 1;
        s.height = h - 1;

        s.setText(text != null ? text : "");
        s.render(g, firstTime, s.x, s.y, 0f, false);

        s.x = x1;
        s.y = y1;
        s.width = w1;
        s.height = h1;
    }

    @Override
    public final boolean render(Sprite sprite, Object g, boolean firstTime,
            int x, int y, float z, boolean viewChanged) {
        // Renders the sprite itself without frame, color and texture
        {
            int frame = sprite.frame;
            int color = sprite.color;
            Texture tex = sprite.texture;

            sprite.frame = -1;
            sprite.color = -1;
            sprite.texture = null;

            sprite.render(g, firstTime, x, y, z, viewChanged);

            sprite.frame = frame;
            sprite.color = color;
            sprite.texture = tex;
        }

        // Draws fields
        if (ScoreBoard.columnCount > 0) {
            // Caches records if necessary
            if (ScoreBoard.cacheStale) {
                // A missing store leaves the cache empty. Either way cacheStale is cleared, so the
                // store is not reopened on every frame.
                if (ScoreBoard.cachedScores == null) {
                    ScoreBoard.cachedScores = new ArrayList(10, 50,
                            "ScoreBoard.scores");
                } else {
                    ScoreBoard.resetCache();
                }

                try {
                    RecordStore store = RecordStore.openRecordStore(ScoreBoard.getStoreName(), false);
                    ScoreBoard.loadRecords(store, ScoreBoard.groupName,
                            ScoreBoard.cachedScores);
                    ScoreBoard.sortEntries(ScoreBoard.cachedScores);
                    store.closeRecordStore();
                } catch (RecordStoreNotFoundException e) {
                    // No scores stored yet
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }

                ScoreBoard.cacheStale = false;
            }

            StrBuf entry = null;
            final int maxEntries = ScoreBoard.getMaxEntries();
            final int oldStatus = sprite.status;
            final int columnCount = ScoreBoard.columnCount;
            sprite.status = Sprite.STATUS_NORMAL;

            int stepY;
            {
                final int height = sprite.height;
                // One extra slot holds the label row. Height 120 with 5 entries gives stepY 20,
                // with labels at y and rows from y + 20 to y + 100.
                stepY = height / (maxEntries + 1);
            }

            for (int i = 0, posY = y + stepY; i < maxEntries; ++i, posY += stepY) {
                // Only the first maxEntries cached entries are shown. Slots past the end get a
                // null entry and therefore emptyText.
                entry = (i < ScoreBoard.cachedScores.size) ? (StrBuf) ScoreBoard.cachedScores.elementAt(i)
                        : null;

                for (int j = 0, posX = x; j < columnCount; ++j) {
                    final int w = ScoreBoard.columnWidths[j];
                    String field = ScoreBoard.fieldNames[j];

                    StrBuf v = ScoreBoard.getFieldValue(entry, field);
                    if (v != null) {
                        if (ScoreBoard.pFieldFormatListener != null) {
                            // The listener may rewrite v before it is turned into text.
                            ScoreBoard.pFieldFormatListener.formatField(field, v);
                        }

                        drawField(sprite, posX, posY, w, stepY,
                                g, firstTime, v.toString());
                        v.destruct();
                    } else {
                        drawField(sprite, posX, posY, w, stepY,
                                g, firstTime, ScoreBoard.emptyText);
                    }

                    posX += ScoreBoard.columnWidths[j];
                }
            }

            // STATUS_BRIGHT marks the label row, drawn in the top slot after the score rows use
            // STATUS_NORMAL.
            sprite.status = Sprite.STATUS_BRIGHT;

            for (int j = 0, posX = x, posY = y; j < columnCount; ++j) {
                final int w = ScoreBoard.columnWidths[j];
                drawField(sprite, posX, posY, w, stepY,
                        g, firstTime, ScoreBoard.fieldLabels[j]);

                posX += ScoreBoard.columnWidths[j];
            }

            sprite.status = oldStatus;
            // Clears the text left by the last drawField call.
            sprite.setText("");
        }

        return true;
    }
}
