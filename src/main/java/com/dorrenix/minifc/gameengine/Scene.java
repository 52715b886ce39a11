/*
 * Holds an ordered list of named groups and a render pipeline, and decides which bitmap a frame is
 * drawn into. getBitmap picks, in order, a bitmap redirected by renderToBitmap, the canvas target
 * when unbuffered, or a lazily built offscreen buffer. The background and the pipeline draw into
 * that bitmap. flipBuffer then copies the buffer onto the target at the scene's canvas position,
 * but only on a double-buffered desktop. A background listener, when set, replaces the built-in
 * background drawing, and destruct releases the name, every group, the pipeline and the buffer.
 */
package com.dorrenix.minifc.gameengine;

import com.dorrenix.minifc.gameengine.gui.GameCanvas;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.ministl.ArrayList;
import com.dorrenix.minifc.ministl.MathUtil;
import com.dorrenix.minifc.ministl.StrBuf;

import javax.microedition.lcdui.Graphics;

public abstract class Scene {
    public static final int SCENE_SPRITE = 0;
    public static final int SCENE_3D = 1;
    public static final int DEFAULT_INDEX_COLOR = 0xffff00;
    public static final int DEFAULT_INDEX_FONT_SIZE = 14;
    public int type;
    public int x, y;
    public int width, height;
    public boolean visible;
    public boolean buffered;
    public int bkgColor;
    /**
     * The offscreen buffer is tagged with this colour, and it is also the colour the buffer is
     * erased to; only the low 24 bits are used when erasing.
     */
    public int transparentColor;
    public Texture bkgTexture;
    public ArrayList groups;
    public RenderPipeline renderPipeline;
    public StrBuf name;
    public Object userDefined;

    /**
     * While set, getBitmap returns this bitmap and the desktop offsets become zero, so a render
     * lands here; renderToBitmap sets it and clears it around one render.
     */
    public Bitmap _redirectedBitmap;
    /**
     * Returned by getBitmap for unbuffered scenes and used as the destination of flipBuffer; this
     * class never assigns it.
     */
    public Bitmap _targetBitmap;
    public ScenePreRenderListener    pScenePreRenderListener;
    public ScenePostRenderListener   pScenePostRenderListener;
    public SceneBackgroundRenderingListener pSceneBackgroundRenderingListener;

    /**
     * Offscreen bitmap owned by the scene: getBitmap builds it, and it is freed when buffering is
     * off or on destruct.
     */
    private Bitmap buffer;

    public GameCanvas container;

    public interface SceneBackgroundRenderingListener {
        void renderBackground(Scene scene);
    }

    public interface ScenePostRenderListener {
        void postRender(Scene scene, float timeElapsed);
    }

    public interface ScenePreRenderListener {
        void preRender(Scene scene, float timeElapsed);
    }

    public Scene() {
        transparentColor = 0x000000;
        name = StrBuf.newInstance();
        visible = true;
        groups = new ArrayList(8, "Scene.groups");
    }

    private void releaseBuffer() {
        if (buffer != null) {
            buffer.destruct();
            buffer = null;
        }
    }

    private void eraseBitmapBackground() {
        // Writes straight into the Android bitmap behind the buffer with the top byte of
        // transparentColor cleared; buffer must already exist.
        buffer.image._androidBitmap.eraseColor(transparentColor & 0x00ffffff);
    }

    /**
     * Tries the listener first, then the texture, then bkgColor; with no texture and a bkgColor of
     * -1 the caller's array is left as it was.
     */
    public void _renderBackgroundIntoArray(int[] rgbBuffer) {
        if (pSceneBackgroundRenderingListener != null) {
            pSceneBackgroundRenderingListener.renderBackground(this);
        } else if (bkgTexture != null) {
            Bitmap bmp = bkgTexture.bitmap;
            int w = bmp.width;
            int h = bmp.height;

            // For a same-size texture this is a flat copy of rgbBuffer.length pixels, so the array
            // is expected to hold width*height entries; otherwise copy2DBuffer is given both
            // sizes.
            if (w == width && h == height) {
                MathUtil.copyBuffer(rgbBuffer, 0, bmp.pixelBuffer, bmp.pixelOffset, rgbBuffer.length);
            } else {
                MathUtil.copy2DBuffer(rgbBuffer, 0, width, height, bmp.pixelBuffer, bmp.pixelOffset, w, h);
            }
        } else if (bkgColor != -1) {
            MathUtil.clearBuffer(rgbBuffer, 0, rgbBuffer.length, this.bkgColor);
        }
    }

    /**
     * Draws at the scene's desktop offset, which is zero when buffered or redirected because those
     * bitmaps start at the scene's origin; the listener is handled by renderBackground, not here.
     */
    public void _renderBackgroundIntoBitmap(Bitmap dest) {
        Graphics g = dest.graphics;
        int dx = getXOnDesktop();
        int dy = getYOnDesktop();

        if (bkgTexture != null) {
            Bitmap bmp = bkgTexture.bitmap;
            if (bmp.width == width && bmp.height == height) {
                bmp.copyToBitmap(dest, dx, dy, -1, -1, -1, -1);
            } else {
                // A texture of another size is scaled from its full area to the scene's width and
                // height.
                bmp.scaleToBitmap(dest, dx, dy, width, height, 0, 0, bmp.width, bmp.height);
            }
        } else if (bkgColor != -1) {
            g.setColor(bkgColor);
            g.fillRect(dx, dy, width, height);
        }
    }

    // application can render the whole scene by itself
    public Bitmap renderToBitmap() {
        // A black-filled bitmap at scene size; render(0) draws into it because getBitmap returns
        // the redirected bitmap first.
        Bitmap newBmp = new Bitmap(width, height, false);
        newBmp.graphics.setColor(0);
        newBmp.graphics.fillRect(0, 0, newBmp.width, newBmp.height);
        _redirectedBitmap = newBmp;
        render(0);
        _redirectedBitmap = null;
        return newBmp;
    }

    public void renderToBitmap(Bitmap bmp) {
        if (bmp != null) {
            // A null bitmap or one whose size differs from the scene is ignored without any
            // signal.
            if (bmp.width != width || bmp.height != height) return;
            _redirectedBitmap = bmp;
            render(0);
            _redirectedBitmap = null;
        }
    }

    /**
     * Renames the group, points it at this scene and appends it; there is no check here for
     * duplicate names or for a group already in another scene.
     */
    public void addGroup(String name, Group grp) {
        grp.name.set(name);
        grp.container = this;
        groups.addElement(grp);
    }

    public void destruct() {
        if (name != null) {
            name.destruct();
            name = null;
        }

        // Each group is destructed, not just removed, so a group must not stay in use elsewhere
        // after this scene is destroyed.
        for (int i = 0, sz = groups.size; i < sz; ++i) {
            Group g = (Group) groups.elementAt(i);
            g.destruct();
        }
        groups.destruct();
        groups = null;

        if (renderPipeline != null) {
            renderPipeline.destruct();
            renderPipeline = null;
        }

        releaseBuffer();
    }

    public boolean equals(Object o) {
        if (o instanceof String) {
            return name.compareTo((String) o) == 0;
        }
        return this == o;
    }

    /**
     * Needs container, _targetBitmap and the buffer to be set whenever buffered is true.
     */
    public void flipBuffer() {
        if (buffered) {
            int x1 = container.x + x;
            int y1 = container.y + y;
            if (Desktop.hasDoubleBuffer) {
                buffer.copyToBitmap(_targetBitmap, x1, y1, 0, 0, width, height);
            }
        }
    }

    /**
     * Switching to unbuffered frees the offscreen buffer and returns the target bitmap. The buffer
     * is created lazily, once, at the scene size. While renderToBitmap runs, its bitmap is the one
     * returned.
     */
    public Bitmap getBitmap() {
        if (_redirectedBitmap != null) {
            return _redirectedBitmap;
        }
        if (!buffered) {
            releaseBuffer();
            return _targetBitmap;
        }

        if (buffer == null) {
            int w = width;
            int h = height;
            // Without a double-buffered desktop, both sides pass through roundUpPower2 before the
            // buffer is allocated, so its size may differ from the scene's.
            if (!Desktop.hasDoubleBuffer)    //for page flipping
            {
                w = MathUtil.roundUpPower2(w);
                h = MathUtil.roundUpPower2(h);
            }
            buffer = new Bitmap(w, h, false);
            buffer.transparentColor = transparentColor;//0x00RRGGBB
            buffer.hasTransparentColor = true;

            // With neither texture nor colour to repaint it, the new buffer starts erased to the
            // transparent colour.
            if (bkgTexture == null && bkgColor == -1) {
                eraseBitmapBackground();
            }
        }
        return buffer;
    }

    public Group getGroup(String name) {
        return (Group) groups.elementByName(name);
    }

    public RenderPipeline getRenderPipeline() {
        return renderPipeline;
    }

    public int getXOnDesktop() {
        // The offset is zero for the buffer or a redirected bitmap; otherwise it is the canvas x
        // plus the scene x, e.g. a canvas at 10 and a scene at 5 give 15.
        return (buffered || _redirectedBitmap != null) ? 0 : (container.x + x);
    }

    public int getYOnDesktop() {
        return (buffered || _redirectedBitmap != null) ? 0 : (container.y + y);
    }

    public int hashCode() {
        return super.hashCode();
    }

    /**
     * A scene counts as ready once a pipeline is attached; render does nothing until then.
     */
    public boolean isInitialized() {
        return renderPipeline != null;
    }

    public int numGroups() {
        return groups.size;
    }

    /**
     * This only empties the list: unlike destruct, it neither destructs the removed groups nor
     * clears their container.
     */
    public void removeAllGroups() {
        groups.removeAllElements();
    }

    public void removeGroup(Group g) {
        groups.removeElement(g);
    }

    public void removeGroup(String strName) {
        groups.removeElement(strName);
    }

    public void render(float timeElapsed) {
        if (renderPipeline != null)
            renderPipeline.render(timeElapsed);
    }

    /**
     * Only sprite scenes get a built-in background, drawn into whatever getBitmap selects, which
     * may allocate the buffer.
     */
    public void renderBackground() {
        if (pSceneBackgroundRenderingListener != null) {
            pSceneBackgroundRenderingListener.renderBackground(this);
        } else if (type == Scene.SCENE_SPRITE) {
            Bitmap b = getBitmap();
            _renderBackgroundIntoBitmap(b);
        }
    }

    public void setBuffered(boolean b) {
        buffered = b;
        // Turning buffering on allocates the buffer now, and turning it off frees the buffer,
        // unless a redirected bitmap makes getBitmap return early.
        getBitmap();    //create buffered image in advance
    }

    public void updateBuffer() {
        updateBuffer(false, 0);
    }

    public void updateBuffer(boolean clearScreen) {
        updateBuffer(clearScreen, 0);
    }

    /**
     * Does nothing for unbuffered scenes. clearScreen erases only when no texture or colour will
     * repaint the background, and an invisible scene is still erased but not drawn.
     */
    public void updateBuffer(boolean clearScreen, float timeElapsed) {
        if (buffered) {
            if (clearScreen && bkgTexture == null && bkgColor == -1) {
                eraseBitmapBackground();
            }

            if (visible) {
                render(timeElapsed);
            }
        }
    }
}
