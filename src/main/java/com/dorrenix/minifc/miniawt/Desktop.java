/*
 * Desktop is a Canvas that owns the window list, maps a fixed virtual screen onto the real screen,
 * and routes input to the focused window. updateScaling must run first, because it computes the
 * desktop geometry, creates graphicBuffer and sets initialized. Until then, painting does nothing
 * and key and pointer callbacks are dropped. After that, each callback only encodes an event into
 * Application.eventQueue, and the dispatch methods later deliver it to focusedWindow. A paint
 * draws the background, the visible windows in list order, the virtual T-pad, the filters and the
 * console, then blacks out any letterbox bars.
 */
package com.dorrenix.minifc.miniawt;

import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.miniawt.gdi.BitmapFilter;
import com.dorrenix.minifc.ministl.ArrayList;
import com.dorrenix.minifc.ministl.MathUtil;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Desktop
        extends Canvas {
    /**
     * The desktop area's size and top-left offset, in real-screen pixels, are derived by
     * updateScaling. The offset can be negative when the mapping bleeds past the screen edge.
     */
    public static int height;
    public static int width;
    public static int x;
    public static int y;
    /**
     * Virtual-to-desktop factor in 16.16 fixed point; the conversion helpers bypass the arithmetic
     * when it equals MathUtil.ONE.
     */
    public static int scaling;
    public static boolean hasDoubleBuffer = false;
    public Bitmap bkgBitmap;
    /**
     * 0xFFFFFFFF serves as "no colour": paintDesktop fills the background only for other values
     * and only when there is no bkgBitmap.
     */
    public int bkgColor = 0xFFFFFFFF;
    public int bkgBitmapFillMode = BACKGROUND_BITMAP_FILLING_FIT;
    public Bitmap graphicBuffer;
    /**
     * Windows are painted from index 0 upward, so later entries cover earlier ones.
     */
    public ArrayList windows = new ArrayList(4, 50, "Desktop.windows");
    public Window focusedWindow = null;
    private ArrayList filters = new ArrayList(4, 50, "Desktop.filters");
    /**
     * repaintPending marks an outstanding repaint() call; repaintRequested records a refresh that
     * arrived while one was pending, and paint runs one extra pass for it.
     */
    private boolean repaintPending;
    private boolean repaintRequested;
    /**
     * When true, paintDesktop calls paint() on every window; when false, windows that are
     * rendering get animate() instead.
     */
    private boolean animating;
    /**
     * When set, painting starts at this window's index and skips every later window whose
     * rectangle does not overlap it.
     */
    public static Window singleWindowBeingUpdated;
    private VirtualTPad virtualTPad = null;
    public static final int BACKGROUND_BITMAP_FILLING_FIT = 0;
    public static final int BACKGROUND_BITMAP_FILLING_TILE = 1;
    public static final int IMPERFECT_MAPPING_BY_PADDING = 0;
    public static final int IMPERFECT_MAPPING_BY_BLEEDING = 1;
    public static int imperfectMappingMode = IMPERFECT_MAPPING_BY_PADDING;
    public static Font font = Font.getFont(64, 0, 8);
    boolean initialized;

    public Desktop() {
        Thread.currentThread();
    }


    /**
     * Does nothing until updateScaling has set initialized. The animating flag is copied once, so
     * a refresh during the pass does not switch windows between paint and animate midway.
     */
    private void paintDesktop(Graphics g) {
        if (initialized) {
            boolean animatingNow = animating;
            // The live Graphics is attached to graphicBuffer, so getGraphics and anything drawing
            // through the buffer target the current paint surface.
            graphicBuffer.graphics = g;
            // Window and background drawing use desktop coordinates; the translation is undone
            // before the letterbox bars, which are drawn in screen coordinates.
            g.translate(x, y);
            if (bkgBitmap != null) {
                if (bkgBitmapFillMode == BACKGROUND_BITMAP_FILLING_FIT) {
                    bkgBitmap.scaleToGraphics(g, 0, 0, width, height);
                } else {
                    if (RealDevice.osSubtype == RealDevice.LG_JAVAME) {
                        g.drawRect(0, 0, width, height);
                    }
                    bkgBitmap.tileToGraphics(g, 0, 0, width, height);
                }
            } else if (bkgColor != 0xFFFFFFFF) {
                g.setColor(bkgColor);
                g.fillRect(0, 0, width, height);
            }

            Window updateWindow = singleWindowBeingUpdated;
            int startIndex = 0;
            if (updateWindow != null) {
                startIndex = indexOfWindow(updateWindow);
            }
            int count = windows.size;
            for (int i = startIndex; i < count; i++) {
                Window w = (Window) windows.elementAt(i);
                if (w.visible) {

                    // Only repaint windows overlapping the window being updated
                    if (updateWindow != null && i != startIndex) {
                        int left = w.x;
                        int right = left + w.width;
                        int top = w.y;
                        int bottom = top + w.height;
                        int ul = updateWindow.x;
                        int ur = ul + updateWindow.width;
                        int ut = updateWindow.y;
                        int ub = ut + updateWindow.height;
                        // Rectangles are treated as half-open, so sharing only an edge counts as
                        // no overlap. For example, w spanning x 0 to 100 and the updated window
                        // spanning x 100 to 150 gives ul(100) >= right(100), and w is skipped.
                        if ((left >= ur) || (ul >= right) || (top >= ub) || (ut >= bottom)) {
                            continue;
                        }
                    }
                    if (animatingNow || Application._pausedInBackground || (!w.rendering)) {
                        w.paint();
                    } else {
                        w.animate();
                    }
                    w.onPaint();
                }
            }
            // The T-pad is drawn here only when the canvas reports double buffering.
            if ((hasDoubleBuffer) && (virtualTPad != null)
                    && (virtualTPad.visible)) {
                virtualTPad._paint();
            }

            // Filters run in the order they were added, after all windows, each through its pre,
            // main and post steps.
            count = filters.size;
            for (int i = 0; i < count; i++) {
                BitmapFilter f = (BitmapFilter) filters.elementAt(i);
                f.preFilter();
                f.filter();
                f.postFilter();
            }
            Application.console.render();
            g.translate(-x, -y);
            g.setColor(0x00000000);
            int xx = x;
            int yy = y;
            int ww = width;
            int hh = height;
            int goldenWidth = Application.width;
            int goldenHeight = Application.height;
            // Black out the letterbox bars around the desktop area
            if (hh < goldenHeight) {
                g.fillRect(0, 0, goldenWidth, yy);
                g.fillRect(0, hh + yy, goldenWidth, goldenHeight - (hh + yy));
            } else if (ww < goldenWidth) {
                g.fillRect(0, 0, xx, goldenHeight);
                g.fillRect(xx + ww, 0, goldenWidth - (xx + ww), goldenHeight);

            }
        }
    }

    /**
     * The raw size is kept in realWidth and realHeight, while the working size may be snapped. For
     * example, 240x300 becomes 240x320 and realHeight stays 300. Only heights strictly between 292
     * and 320 (or 212 and 240 for 320-wide) are snapped.
     */
    static void setRealResolution(int width, int height) {
        Application.realWidth = width;
        Application.realHeight = height;

        // Snap slightly short screens to the full QVGA height
        if (width == 240 && (height < 320) && (height > 292)) {
            height = 320;
        } else if (width == 320 && (height < 240) && (height > 212)) {
            height = 240;
        }
        Application.height = height;
        Application.width = width;

        RealDevice.screenHeight = height;
        RealDevice.screenWidth = width;
    }

    /**
     * Hidden windows are ignored even if they report rendering.
     */
    final boolean isAnyWindowRendering() {
        Window win;
        int count = windows.size;
        for (int i = 0; i < count; i++) {
            win = (Window) windows.elementAt(i);
            if ((win != null) && (win.visible) && (win.isRendering())) {
                return true;
            }
        }
        return false;
    }

    public static float desktopToVirtual(float i) {
        return (scaling == MathUtil.ONE) ? i : 65536.0F * i / scaling;
    }

    public static float virtualToDesktop(float i) {
        return (scaling == MathUtil.ONE) ? i : scaling * i / 65536.0F;
    }

    /**
     * The result truncates toward zero, and inputs of 32768 or more in magnitude overflow the
     * 16-bit shift.
     */
    public static int desktopToVirtual(int i) {
        return (scaling == MathUtil.ONE) ? i : (i << 16) / scaling;
    }

    public static int virtualToDesktop(int i) {
        // Adding 32768 before the shift rounds to the nearest pixel. For example, at scaling 98304
        // (1.5), i = 3 gives (294912 + 32768) >> 16 = 5.
        return (scaling == MathUtil.ONE) ? i : i * scaling + 32768 >> 16;
    }

    final int indexOfWindow(Window w) {
        return windows.indexOf(w);
    }

    final Window windowAt(int i) {
        return (Window) windows.elementAt(i);
    }

    /**
     * There are three cases. Equal sizes need no scaling. Equal aspect ratios scale uniformly, for
     * example virtual 240x320 on a 480x640 screen gives scaling 131072. Otherwise the code fits
     * one axis and centres the other.
     */
    final void updateScaling() {
        int virtualWidth = VirtualDevice.screenWidth;
        int virtualHeight = VirtualDevice.screenHeight;
        if ((virtualWidth == Application.width)
                && (virtualHeight == Application.height)) {

            scaling = MathUtil.ONE;
            width = Application.width;
            height = Application.height;
            x = 0;
            y = 0;
        } else {
            int virtualRatio = ((virtualWidth << 16) / virtualHeight);
            int screenRatio = ((Application.width << 16) / Application.height);
            if (screenRatio == virtualRatio) {

                scaling = ((Application.width << 16) / virtualWidth);
                width = Application.width;
                height = Application.height;
                x = 0;
                y = 0;
            } else {
                boolean flag;
                // flag true means fitting the height; the screen is relatively wider, so padding
                // bars go left and right.
                if (screenRatio > virtualRatio) {
                    flag = true;
                } else {
                    flag = false;
                }

                // Bleeding inverts the choice, so the other axis overflows the screen instead of
                // leaving bars. For virtual 240x320 on a 480x800 screen, padding gives scaling
                // 131072, height 640 and y 80. Bleeding gives scaling 163840, width 600 and x -60.
                if (imperfectMappingMode == IMPERFECT_MAPPING_BY_BLEEDING) {
                    if (flag) {
                        flag = false;
                    } else {
                        flag = true;
                    }
                }

                if (flag) {
                    scaling = ((Application.height << 16) / virtualHeight);
                    width = virtualToDesktop(virtualWidth);
                    height = Application.height;
                    x = Application.width - width >> 1;
                    y = 0;
                } else {
                    scaling = ((Application.width << 16) / virtualWidth);
                    width = Application.width;
                    height = virtualToDesktop(virtualHeight);
                    x = 0;
                    y = Application.height - height >> 1;
                }
            }
        }

        hasDoubleBuffer = isDoubleBuffered();
        // A fresh buffer object with no pixel storage; it only describes the desktop size until
        // paint or firstPaint attaches a Graphics. Filters added earlier keep the previous buffer
        // object.
        graphicBuffer = new Bitmap();
        graphicBuffer.pixelBuffer = null;
        graphicBuffer.width = width;
        graphicBuffer.height = height;
        graphicBuffer.pixelNum = (width * height);
        graphicBuffer.bitsPerPixel = 32;
        float[] fontSize = new float[3];
        fontSize[0] = 14.0f;
        fontSize[1] = 12.0f;
        fontSize[2] = 16.0f;
        // Three base text sizes defined in virtual units are converted to desktop pixels.
        for (int i = 0; i < 3; i++) {
            Font._textSize[i] = virtualToDesktop(fontSize[i]);
        }
        initialized = true;
    }


    /**
     * Every window is notified, whether or not it is visible or focused.
     */
    final void dispatchActivation(boolean activate) {
        int count = windows.size;
        for (int i = 0; i < count; i++) {
            ((Window) windows.elementAt(i)).defaultActivationProc(activate);
        }
    }

    /**
     * The third axis value is always passed as 0.
     */
    final void dispatchAccelerometerEvent(int x, int y) {
        if ((focusedWindow != null) && (focusedWindow.visible) && (focusedWindow.userInputEnabled)) {
            focusedWindow.defaultAccelerometerProc(x, y, 0);
            if (focusedWindow.pAccelerometerListener != null) {
                focusedWindow.pAccelerometerListener.handleAccelerometerEvent(focusedWindow, x, y, 0);
            }
        }
    }

    final void dispatchKeyEvent(int keycode, int type) {
        if ((focusedWindow != null) && (focusedWindow.visible) && (focusedWindow.userInputEnabled)) {
            focusedWindow.defaultKeyboardProc(keycode, type);
            // focusedWindow is read again after the default handler, so a cleared focus is not
            // dereferenced and a newly focused window's listener is the one called.
            if ((focusedWindow != null) && (focusedWindow.pKeyboardListener != null)) {
                focusedWindow.pKeyboardListener.handleKeyboardEvent(focusedWindow, keycode, type);
            }
        }
    }

    /**
     * px and py are in real-screen pixels. The desktop bounds check accepts mouseX equal to width,
     * while the window check excludes w.width.
     */
    final void dispatchMouseEvent(int type, int px, int py) {
        int mouseX = px - x;
        int mouseY = py - y;
        if ((mouseX < 0) || (mouseX > width)) {
            return;
        }
        if ((mouseY < 0) || (mouseY > height)) {
            return;
        }
        // The T-pad sees desktop coordinates first; if it consumes the event, no window receives
        // it.
        if ((virtualTPad != null)
                && (virtualTPad.visible)
                && (virtualTPad.handlePointerEvent(type, mouseX, mouseY))) {
            return;
        }
        // Only the focused window receives pointer events, even when the point lies over another
        // window.
        Window w = focusedWindow;
        if ((w == null) || (!w.visible) || (!w.userInputEnabled)) {
            return;
        }
        int localX = mouseX - w.x;
        int localY = mouseY - w.y;
        if ((localX < 0) || (localX >= w.width)) {
            return;
        }
        if ((localY < 0) || (localY >= w.height)) {
            return;
        }
        // The default procs get window-local coordinates, but the listener gets desktop
        // coordinates. For a window at x 20, a tap at desktop x 50 reaches the procs as 30 and the
        // listener as 50.
        w.defaultMouseProcBeforeEventListener(type, localX, localY);
        if ((focusedWindow != null) && (focusedWindow.pMouseListener != null)) {
            focusedWindow.pMouseListener.handleMouseEvent(focusedWindow, type, 0, mouseX, mouseY);
        }
        if (focusedWindow != null) {
            focusedWindow.defaultMouseProcAfterEventListener(type, localX, localY);
        }
    }

    // First paint: hands the graphics over and starts the application
    @Override
    protected final void firstPaint(Graphics g) {
        graphicBuffer.graphics = g;
        Application.instance.onCreate();
        Application.instance.startApp();
    }

    /**
     * The filter is bound to whatever graphicBuffer exists now, so this should be called after
     * updateScaling.
     */
    public final void addFilter(BitmapFilter f) {
        f.setTargetBitmap(graphicBuffer);
        filters.addElement(f);
    }

    public final void addWindow(Window w) {
        addWindow(w, "");
    }

    /**
     * Adding a window already in the list does nothing; otherwise the new window goes on top, is
     * named, and then its create handlers run.
     */
    public final void addWindow(Window w, String name) {
        if (!windows.contains(w)) {
            w.name.set(name);
            windows.addElement(w);
            w.defaultCreateProc();
            w.onCreate();
        }
    }

    @Override
    protected final void keyPressed(int keycode) {
        if (initialized) {
            // Type 1 marks keyboard events; the key code travels in the action field.
            Application.eventQueue.enqueue(
                    EventQueue.encodeEvent(1, Window.KEY_PRESSED, keycode));
        }
    }

    @Override
    protected final void keyReleased(int keycode) {
        if (initialized) {
            Application.eventQueue.enqueue(
                    EventQueue.encodeEvent(1, Window.KEY_RELEASED, keycode));
        }
    }

    // Pointer coordinates are packed as x << 16 | y
    @Override
    protected final void pointerPressed(int px, int py) {
        if (initialized) {
            // Type 2 marks pointer events; each coordinate must fit in 16 bits for px and py to
            // stay separable.
            Application.eventQueue.enqueue(
                    EventQueue.encodeEvent(2, Window.MOUSE_STATUS_DOWN, px << 16 | py));
        }
    }

    @Override
    protected final void pointerReleased(int px, int py) {
        if (initialized) {
            Application.eventQueue.enqueue(
                    EventQueue.encodeEvent(2, Window.MOUSE_STATUS_UP, px << 16 | py));
        }
    }

    @Override
    protected final void pointerDragged(int px, int py) {
        if (initialized) {
            Application.eventQueue.enqueue(
                    EventQueue.encodeEvent(2, Window.MOUSE_STATUS_DRAG, px << 16 | py));
        }
    }

    // Paints the desktop, once more if a refresh arrived meanwhile
    @Override
    protected final void paint(Graphics g) {
        paintDesktop(g);
        // Clearing the pending flag before the extra pass lets a refresh made during that pass
        // schedule a new repaint.
        repaintPending = false;
        if (repaintRequested) {
            repaintRequested = false;
            paintDesktop(g);
        }
    }

    @Override
    protected final void paintSkipped() {
        repaintPending = false;
    }

    public final void enableDoubleBuffer() {
    }

    public final Bitmap getBuffer() {
        return graphicBuffer;
    }

    /**
     * Returns the same Graphics as getGraphics, the one attached by the latest paint.
     */
    public final Graphics getDirectGraphics() {
        return getGraphics();
    }

    public final Window getFocusedWindow() {
        return focusedWindow;
    }

    public final Graphics getGraphics() {
        return graphicBuffer.graphics;
    }

    public final VirtualTPad getVirtualTPad() {
        return virtualTPad;
    }

    /**
     * Returns the first window in list order whose name matches, or null.
     */
    public final Window getWindow(String name) {
        Window w;
        int count = windows.size;
        for (int i = 0; i < count; i++) {
            w = (Window) windows.elementAt(i);
            if (w.name.equals(name)) {
                return w;
            }
        }
        return null;
    }

    public final ArrayList getWindows() {
        return windows;
    }

    @Override
    public final void hideNotify() {
    }

    public final void initVirtualTPad(int normalColor, int pressedColor) {
        initVirtualTPad(normalColor, pressedColor, 0, 0, VirtualTPad.BUTTON_ALL, VirtualTPad.BY_ORIENTATION);
    }

    public final void initVirtualTPad(
            int normalColor, int pressedColor, int offsetX, int offsetY) {
        initVirtualTPad(normalColor, pressedColor, offsetX, offsetY, VirtualTPad.BUTTON_ALL, VirtualTPad.BY_ORIENTATION);
    }

    public final void initVirtualTPad(
            int normalColor, int pressedColor, int offsetX,
            int offsetY, int buttonBits) {
        initVirtualTPad(normalColor, pressedColor, offsetX, offsetY, buttonBits, VirtualTPad.BY_ORIENTATION);
    }

    /**
     * This does nothing before a Graphics has been attached by a paint, or if a T-pad already
     * exists; call uninitVirtualTPad first to replace one.
     */
    public final void initVirtualTPad(
            int normalColor, int pressedColor, int offsetX,
            int offsetY, int buttonBits, int layout) {
        if ((getGraphics() == null) || (virtualTPad != null)) {
            return;
        }
        virtualTPad = new VirtualTPad(
                normalColor, pressedColor, offsetX, offsetY,
                buttonBits, layout);
        virtualTPad.setVisible(true);
    }

    public final void paintToGraphics(Graphics g) {
        paintDesktop(g);
    }

    /**
     * Keeps at most one repaint() outstanding; any number of refreshes while it is pending
     * collapse into one extra pass. The latest animation flag wins.
     */
    public final void refresh(boolean animation) {
        animating = animation;
        if (repaintPending) {
            repaintRequested = true;
        } else {
            repaintPending = true;
            repaint();
        }
    }

    public final void removeAllFilters() {
        filters.removeAllElements();
    }

    /**
     * Matches by identity and removes only the first occurrence.
     */
    public final void removeFilter(BitmapFilter f) {
        BitmapFilter tempFilter;
        int count = filters.size;
        for (int i = 0; i < count; i++) {
            tempFilter = (BitmapFilter) filters.elementAt(i);
            if (tempFilter == f) {
                filters.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * The destroy handlers run before the window leaves the list, and focus is cleared if it
     * pointed at this window.
     */
    public final void removeWindow(Window w) {
        if (windows.contains(w)) {
            w.onDestroy();
            w.defaultDestroyProc();
            windows.removeElement(w);
            if (focusedWindow == w) {
                focusedWindow = null;
            }
        }
    }

    /**
     * A window not in the list is ignored, and focus stays unchanged.
     */
    public final void setFocusedWindow(Window w) {
        if (windows.contains(w)) {
            focusedWindow = w;
        }
    }

    /**
     * Type 4 carries the window's list index at the time of the call, not the window itself; a
     * window not in the list enqueues nothing.
     */
    public final void setFocusedWindowByMessage(Window w) {
        int windowIndex = indexOfWindow(w);
        if (windowIndex != -1) {
            Application.eventQueue.enqueue(
                    EventQueue.encodeEvent(4, 0, windowIndex));
        }
    }

    @Override
    public final void showNotify() {
        // startApp runs here only before updateScaling has completed.
        if (!initialized) {
            Application.instance.startApp();
        }
    }

    public final void uninitVirtualTPad() {
        if (virtualTPad == null) {
            return;
        }
        virtualTPad = null;
    }
}
