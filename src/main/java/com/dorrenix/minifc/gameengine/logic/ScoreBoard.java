/*
 * Keeps a high-score table in a private RMS record store named after the application, plus the
 * static layout state that ScoreBoardRenderer reads to draw it. Each record is one comma-separated
 * text of key:value pairs, which parseFieldValue reads back by key. addNewScore rewrites a group's
 * records as the sorted top maxEntries and marks the shared cache stale. willBeInHighScoreList
 * answers the same ranking question without writing anything. init must run before initDisplay,
 * because init creates the renderer that initDisplay attaches to the sprite; uninitDisplay
 * detaches it and frees the cache the renderer filled.
 */
package com.dorrenix.minifc.gameengine.logic;

import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.ministl.ArrayList;
import com.dorrenix.minifc.ministl.OsUtil;
import com.dorrenix.minifc.ministl.StrBuf;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class ScoreBoard {
    // Predefined fields
    public static final String FIELD_NAME = "name";
    /**
     * Keys double as search text, because parseFieldValue looks for the first place the key
     * appears anywhere in a record.
     */
    public static final String FIELD_SCORE = "score";
    public static final String FIELD_GROUP = "group";
    public static final String FIELD_EXTRA1 = "extra1";
    public static final String FIELD_EXTRA2 = "extra2";
    public static final String FIELD_DATE = "date";
    public static final String FIELD_TIMESTAMP = "timestamp";

    /**
     * Zero or less means no display is set up. uninitDisplay sets it to -1, and the renderer then
     * draws only the sprite base.
     */
    static int columnCount;

    /**
     * fieldNames, fieldLabels and columnWidths are parallel arrays of columnCount entries.
     * initDisplay fills them and the renderer reads them column by column.
     */
    static String[] fieldNames;
    static String[] fieldLabels;

    /**
     * Holds pixel widths, not weights, once initDisplay has scaled them.
     */
    static int[] columnWidths;

    /**
     * Group whose records the renderer loads. Null reads like the empty group, which takes every
     * record in the store.
     */
    static String groupName;
    /**
     * Text drawn in the cells of rows past the last stored score; null draws as an empty string.
     */
    static String emptyText;

    // Current configuration
    private static int maxEntries = 5;
    private static boolean higherIsBetter = true;

    /**
     * Parsed records the renderer draws from, created on its first render. cacheStale tells the
     * renderer to reload them from the store, and addNewScore and uninitDisplay set it.
     */
    static ArrayList cachedScores = null;
    static boolean cacheStale = true;

    /**
     * Created once by init and shared by every sprite that initDisplay sets up.
     */
    private static ScoreBoardRenderer renderingListener;

    /**
     * Optional hook the renderer calls with each field value before drawing it, so the value can
     * be rewritten in place.
     */
    public static FieldFormatListener pFieldFormatListener;

    /**
     * Returns null for a null entry, which the renderer relies on for empty rows.
     */
    static StrBuf getFieldValue(StrBuf entry, String field) {
        return parseFieldValue(entry, field);
    }

    static void resetCache() {
        clearCachedScores();
    }

    static void sortEntries(ArrayList entries) {
        sortByScore(entries);
    }

    static void loadRecords(RecordStore store, String group, ArrayList scores) {
        loadRecords(store, group, scores, false);
    }

    /**
     * Appends matching records as StrBuf entries the caller must destruct, and frees non-matching
     * ones at once. With delete set, each record taken is also removed from the store, so the
     * caller can write the kept set back as new records. A store error is printed and the list
     * keeps whatever was read so far.
     */
    private static void loadRecords(RecordStore store, String group, ArrayList scores, boolean delete) {
        String grp = group == null ? "" : group;

        try {
            RecordEnumeration enu = store.enumerateRecords(null, null, false);

            while (enu.hasNextElement()) {
                int id = enu.nextRecordId();
                byte[] data = store.getRecord(id);

                StrBuf entry = StrBuf.newInstance(new String(data));
                StrBuf sgroup = parseFieldValue(entry, FIELD_GROUP);
                // An empty group reads every record, so the ungrouped board shows scores from
                // all groups; a rewrite with delete takes only the ungrouped records.
                boolean f = (grp.length() == 0 && !delete) || sgroup.equals(grp);
                sgroup.destruct();
                if (f) {
                    scores.addElement(entry);

                    if (delete) {
                        store.deleteRecord(id);
                    }
                } else {
                    entry.destruct();
                }
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public static void addNewScore(String name, int score, String extra1, String extra2) {
        addNewScore(name, score, extra1, extra2, "");
    }

    /**
     * Loads and deletes the group's records, adds the new entry, sorts, keeps the top maxEntries
     * and stores those as new records. Records of other groups stay untouched.
     */
    public static void addNewScore(String name, int score, String extra1, String extra2, String group) {
        try {
            ArrayList scores;
            RecordStore store;
            int i;
            int size;

            // Loads current scores from db
            scores = new ArrayList(10, 50, "ScoreBoard.scores");
            // Opened with create set, so the first score ever saved creates the store.
            store = RecordStore.openRecordStore(buildStoreName(), true, RecordStore.AUTHMODE_PRIVATE, true);
            loadRecords(store, group, scores, true);

            // Adds new score
            group = group == null ? "" : group;

            Calendar dt = Calendar.getInstance(TimeZone.getDefault());
            // The record layout is group, name, score, extra1, extra2, date and timestamp, each as
            // key:value, separated by commas.
            StrBuf s = StrBuf.newInstance(FIELD_GROUP + ":");
            s.append(group);
            s.append("," + FIELD_NAME + ":");
            s.append(name);
            s.append("," + FIELD_SCORE + ":");
            s.append(score);
            s.append("," + FIELD_EXTRA1 + ":");
            s.append(extra1 != null ? extra1 : "");
            s.append("," + FIELD_EXTRA2 + ":");
            s.append(extra2 != null ? extra2 : "");
            s.append("," + FIELD_DATE + ":");
            // Calendar months are zero-based, so one is added. Each part is padded to two digits,
            // so month 3 gives 03.
            int year = dt.get(Calendar.YEAR);
            int month = dt.get(Calendar.MONTH) + 1;
            int day = dt.get(Calendar.DAY_OF_MONTH);
            StrBuf d = StrBuf.newInstance();
            if (year < 10) {
                d.append("0");
            }
            d.append(String.valueOf(year));
            d.append("/");
            if (month < 10) {
                d.append("0");
            }
            d.append(String.valueOf(month));
            d.append("/");
            if (day < 10) {
                d.append("0");
            }
            d.append(String.valueOf(day));
            s.append(d);
            d.destruct();
            s.append("," + FIELD_TIMESTAMP + ":");
            // HOUR_OF_DAY gives a 24-hour clock: hour 7, minute 5 and second 9 give 07:05:09.
            int hour = dt.get(Calendar.HOUR_OF_DAY);
            int minute = dt.get(Calendar.MINUTE);
            int second = dt.get(Calendar.SECOND);
            StrBuf t = StrBuf.newInstance();
            if (hour < 10) {
                t.append("0");
            }
            t.append(String.valueOf(hour));
            t.append(":");
            if (minute < 10) {
                t.append("0");
            }
            t.append(String.valueOf(minute));
            t.append(":");
            if (second < 10) {
                t.append("0");
            }
            t.append(String.valueOf(second));
            s.append(t);
            t.destruct();

            scores.addElement(s);

            // Sort scores by score value
            sortByScore(scores);

            // Ensures only top maxEntries scores are saved
            for (i = (size = scores.size) - 1; i >= ScoreBoard.maxEntries; --i) {
                ((StrBuf) scores.elementAt(i)).destruct();
                // Walks back from the end so removals don't shift entries not yet visited. With
                // maxEntries 5 and 6 entries, only index 5 is removed.
                scores.removeElementAt(i);
            }

            // Save new scores
            for (i = 0, size = scores.size; i < size; ++i) {
                StrBuf str = (StrBuf) scores.elementAt(i);
                byte[] data = str.toByteArray();
                // Each entry gets a new record id, since the old records were deleted while
                // loading. The buffer is freed right after it is written.
                store.addRecord(data, 0, str.length());
                str.destruct();
            }

            store.closeRecordStore();

            scores.destruct();

            // Makes the renderer reload from the store on its next frame.
            cacheStale = true;
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the first occurrence of the key, skips the key and its colon, then cuts at the next
     * comma. For "group:,name:Ann,score:120,extra1:" and the key score, the substring is
     * "120,extra1:", and deleting from the comma leaves "120". Returns a new StrBuf the caller
     * must destruct, or null for a null entry.
     */
    private static StrBuf parseFieldValue(StrBuf entry, String field) {
        StrBuf value = null;
        if (entry == null) {
            value = null;
        } else {
            int start = entry.indexOf(field);
            value = entry.substring(start + field.length() + 1);
            int end = value.indexOf(',');
            if (end != -1) {
                value.deleteLast(value.length() - end);
            }
        }

        return value;
    }

    static String getStoreName() {
        return buildStoreName();
    }

    /**
     * Exchange sort on the list's backing array: each pass moves the best remaining score to slot
     * i, in the order higherIsBetter picks. For [50, 80, 70] with higher better, pass 0 gives [80,
     * 50, 70] and pass 1 gives [80, 70, 50]. Both scores are parsed again for every compared pair.
     */
    private static void sortByScore(ArrayList v) {
        ArrayList s = v;
        int size = s.size;
        // Elements sit in buf starting at offset, so every index is shifted by it.
        Object[] buf = (Object[]) s.getBuffer();
        int offset = s.getBufferOffset();

        for (int i = 0; i < size; ++i) {
            for (int j = i + 1; j < size; ++j) {
                StrBuf vi = parseFieldValue((StrBuf) buf[offset + i], FIELD_SCORE);
                StrBuf vj = parseFieldValue((StrBuf) buf[offset + j], FIELD_SCORE);
                int scorei = vi.parseInt();
                int scorej = vj.parseInt();
                vi.destruct();
                vj.destruct();

                boolean swap = false;
                if (higherIsBetter) {
                    swap = scorei < scorej;
                } else {
                    swap = scorei > scorej;
                }

                if (swap) {
                    Object t = buf[offset + i];
                    buf[offset + i] = buf[offset + j];
                    buf[offset + j] = t;
                }
            }
        }
    }

    static int getMaxEntries() {
        return ScoreBoard.maxEntries;
    }

    /**
     * The name is the application name followed by :Score. Writes, checks and the renderer all use
     * it.
     */
    private static String buildStoreName() {
        StrBuf s = StrBuf.newInstance(OsUtil.applicationName);
        s.append(":Score");
        String name = s.toString();
        s.destruct();
        return name;
    }

    /**
     * Frees each cached buffer before emptying the list. cachedScores must already exist.
     */
    private static void clearCachedScores() {
        for (int i = 0, size = cachedScores.size; i < size; ++i) {
            ((StrBuf) cachedScores.elementAt(i)).destruct();
        }

        cachedScores.removeAllElements();
    }

    public static void init(int maxEntries) {
        init(maxEntries, true);
    }

    /**
     * Later writes, checks and cache loads use the new values. Stored records stay as written
     * until the next addNewScore for their group.
     */
    public static void init(int maxEntries, boolean higherIs) {
        ScoreBoard.maxEntries = maxEntries;
        ScoreBoard.higherIsBetter = higherIs;
        if (renderingListener == null) {
            renderingListener = new ScoreBoardRenderer();
        }
    }

    public static void initDisplay(Sprite sprite,
            int columns,
            String[] fieldNames,
            String[] fieldLabels,
            int[] columnWeights) {
        initDisplay(sprite, columns, fieldNames, fieldLabels, columnWeights, null, null);
    }

    /**
     * Does nothing unless columns is positive. fieldNames and fieldLabels, and columnWeights when
     * given, need at least columns entries.
     */
    public static void initDisplay(Sprite sprite,
            int columns,
            String[] fieldNames,
            String[] fieldLabels,
            int[] columnWeights,
            String groupName,
            String emptyFieldValue) {
        if (columns > 0) {
            sprite.pRenderingListener = renderingListener;
            sprite.setText("");
            sprite.guiType = Sprite.GUI_NONGUI;
            sprite.status = Sprite.STATUS_NORMAL;
            ScoreBoard.columnCount = columns;
            ScoreBoard.fieldNames = new String[columns];
            ScoreBoard.fieldLabels = new String[columns];
            ScoreBoard.columnWidths = new int[columns];

            ScoreBoard.groupName = groupName != null ? new String(groupName) : null;
            ScoreBoard.emptyText = emptyFieldValue != null ? new String(emptyFieldValue) : null;

            int totalWeight = 0;
            for (int col = 0; col < columns; ++col) {
                ScoreBoard.fieldNames[col] = new String(fieldNames[col]);
                ScoreBoard.fieldLabels[col] = new String(fieldLabels[col]);
                if (columnWeights != null) {
                    ScoreBoard.columnWidths[col] = columnWeights[col];
                    totalWeight += columnWeights[col];
                }
            }

            int width = sprite.width;
            // Weights are scaled to the sprite width, so width 240 with weights {1, 2, 1} gives
            // 60, 120 and 60. With no weights, or weights that sum to zero, the columns share the
            // width equally.
            if (totalWeight != 0) {
                for (int col = 0; col < columns; ++col) {
                    ScoreBoard.columnWidths[col] = width * ScoreBoard.columnWidths[col] / totalWeight;
                }
            } else {
                int colWidth = width / columns;
                for (int col = 0; col < columns; ++col) {
                    ScoreBoard.columnWidths[col] = colWidth;
                }
            }

            // Integer division can leave the sum below the sprite width; 100 over 3 equal columns
            // gives 99. The sprite is narrowed to that sum.
            int w = 0;
            for (int col = 0; col < columns; ++col) {
                w += ScoreBoard.columnWidths[col];
            }

            int height = sprite.height;
            // Height is rounded down to a multiple of maxEntries, so 100 with 6 entries gives 96.
            sprite.setSize(w, height / ScoreBoard.maxEntries * ScoreBoard.maxEntries);
        }
    }

    public static void uninitDisplay(Sprite sprite) {
        // The guard makes a second call, or a call without initDisplay, do nothing.
        if (ScoreBoard.columnCount > 0) {
            sprite.pRenderingListener = null;
            ScoreBoard.fieldNames = null;
            ScoreBoard.fieldLabels = null;
            ScoreBoard.columnWidths = null;
            ScoreBoard.groupName = null;
            ScoreBoard.emptyText = null;
            // -1 makes the renderer skip the fields.
            ScoreBoard.columnCount = -1;
            // The cache only exists once the board has been rendered
            if (cachedScores != null) {
                clearCachedScores();
                cachedScores.destruct();
                ScoreBoard.cachedScores = null;
            }
            // Forces a reload when a display is set up again.
            ScoreBoard.cacheStale = true;
        }
    }

    public static boolean willBeInHighScoreList(int score) {
        return willBeInHighScoreList(score, "");
    }

    /**
     * Uses the same ranking as the sort. It returns true if fewer than maxEntries records are
     * stored or the score strictly beats any stored one, so a tie with last place does not
     * qualify. The empty group counts records of every group, because loadRecords reads them all.
     */
    public static boolean willBeInHighScoreList(int score, String group) {
        boolean result = false;

        try {
            ArrayList scores = new ArrayList(10, 50, "ScoreBoard.scores");
            // Opened without create, so a missing store throws RecordStoreNotFoundException and
            // any score then qualifies.
            RecordStore store = RecordStore.openRecordStore(buildStoreName(), false);
            loadRecords(store, group, scores);
            store.closeRecordStore();

            int size = scores.size;
            if (size < ScoreBoard.maxEntries) {
                // The list is not full yet, so any score fits in
                for (int i = 0; i < size; ++i) {
                    ((StrBuf) scores.elementAt(i)).destruct();
                }
                result = true;
            } else {
                for (int i = 0; i < size; ++i) {
                    StrBuf entry = (StrBuf) scores.elementAt(i);

                    // Once a beaten score is found, the remaining entries are only freed.
                    if (!result) {
                        StrBuf vscore = parseFieldValue(entry, FIELD_SCORE);
                        int s = vscore.parseInt();
                        vscore.destruct();

                        if (higherIsBetter) {
                            result = score > s;
                        } else {
                            result = score < s;
                        }
                    }

                    entry.destruct();
                }
            }

            scores.destruct();
        } catch (RecordStoreNotFoundException e) {
            result = true;
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

        return result;
    }

    public interface FieldFormatListener {
        void formatField(String field, StrBuf value);
    }
}
