/*
 * Wraps one bitmap or a sequence of frame surfaces: loaded from an image file, allocated blank, or
 * copied from another texture. Power-of-two sizing is optional and pads the size. With several
 * surfaces, the code keeps bitmap pointing at surfaces[0], and resize and the mirror and rotate
 * operations rebuild every frame. Animation accumulates elapsed time per frame in
 * switchToNextSurface and moves the frame index through setCurrentSurfaceNo, which notifies the
 * listener. A full clone deep-copies every bitmap, while a shallow clone shares them, and its
 * destruct only drops references.
 */
package com.dorrenix.minifc.gameengine;

import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.ministl.MathUtil;
import com.dorrenix.minifc.ministl.StrBuf;

public class Texture {
    public static final int QUALITY_DONOT_CARE = 0;
    public static final int QUALITY_HIGH = 1;
    public static final int QUALITY_LOW = 2;

    //clone type
    public static final int NOT_CLONE = 0;
    public static final int FULL_CLONE = 1;
    public static final int SHALLOW_CLONE = 2;

    public static final int MIRROR_ALONG_X = 0;
    public static final int MIRROR_ALONG_Y = 1;
    public static final int MIRROR_ALONG_XY = 2;

    public static final int ROTATION_LEFT_90 = 0;
    public static final int ROTATION_RIGHT_90 = 1;
    public static final int ROTATION_180 = 2;


    public Bitmap bitmap;
    public Bitmap[] surfaces;
    /**
     * A value of 1 means only bitmap is used and surfaces may be null; more than 1 means surfaces
     * holds every frame.
     */
    public int surfaceNum = 1;
    public StrBuf fileName = StrBuf.newInstance();

    public int width, height;
    public int originalWidth, originalHeight;
    /**
     * Exponents from getClosetPowerOf2, set only when power-of-two sizing is requested; the padded
     * size is 1 << bitWidth by 1 << bitHeight.
     */
    public int bitWidth, bitHeight;
    private int currentSurfaceIndex;
    /**
     * Time spent on the current frame so far; it is reset to zero on each advance and by
     * resetAnimation.
     */
    private float animationTime;
    public int renderingQuality;
    public boolean cycleParity;

    /**
     * destruct frees the name and the bitmaps only when this is not SHALLOW_CLONE.
     */
    public int cloneType = NOT_CLONE;

    private boolean powerOfTwo;
    public boolean animationEnabled;
    public boolean animationLooping;
    public TextureAnimationListener pAnimationListener;

    public Object userDefined;

    public interface TextureAnimationListener {
        void handleAnimationEvent(Texture textureUnderAnimation, int indexAniSurface);
        void animationFinished(Texture textureUnderAnimation);
    }

    public Texture() {

    }

    public Texture(String fileName, boolean isPowerOfTwo) {
        this(fileName, isPowerOfTwo, false);
    }

    /**
     * forceSingle loads even a multi-frame file as one bitmap. Images are created up front only
     * for textures without power-of-two sizing, and only when
     * Bitmap.createImageCanBoostPerformance is set.
     */
    public Texture(String fileName, boolean isPowerOfTwo, boolean forceSingle) {
        this.powerOfTwo = isPowerOfTwo;
        this.fileName.set(fileName);
        loadBitmap(fileName, isPowerOfTwo, forceSingle);

        if (Bitmap.createImageCanBoostPerformance && !powerOfTwo) {
            createBitmapImage();
        }
    }

    public Texture(int w, int h, boolean isPowerOfTwo) {
        this.powerOfTwo = isPowerOfTwo;
        // A null fileName makes recreateBitmap reallocate a blank bitmap instead of reloading from
        // a file.
        this.fileName = null;
        allocateBitmap(w, h, isPowerOfTwo);
    }

    public Texture(int w, int h, int color, boolean isPowerOfTwo) {
        this.powerOfTwo = isPowerOfTwo;
        this.fileName = null;
        allocateBitmap(w, h, isPowerOfTwo);
        bitmap.clear(color);
    }

    /**
     * Make a fully independent clone of specified texture.
     * It takes much time to create the clone.
     */
    public Texture(Texture texture) {
        cloneType = FULL_CLONE;
        powerOfTwo = texture.powerOfTwo;
        width = texture.width;
        height = texture.height;

        bitWidth = texture.bitWidth;
        bitHeight = texture.bitHeight;

        originalWidth = texture.originalWidth;
        originalHeight = texture.originalHeight;

        surfaceNum = texture.surfaceNum;
        currentSurfaceIndex = texture.currentSurfaceIndex;
        animationTime = texture.animationTime;
        animationEnabled = texture.animationEnabled;
        animationLooping = texture.animationLooping;
        cycleParity = texture.cycleParity;

        renderingQuality = texture.renderingQuality;
        pAnimationListener = texture.pAnimationListener;
        fileName.set(texture.fileName);

        bitmap = new Bitmap(texture.bitmap);

        if (surfaceNum > 1) {
            surfaces = new Bitmap[surfaceNum];
            // Frame 0 reuses the copied bitmap, so bitmap and surfaces[0] stay the same object in
            // the clone.
            surfaces[0] = bitmap;
            for (int i = 1; i < surfaceNum; ++i) {
                surfaces[i] = new Bitmap(texture.surfaces[i]);
            }
        }
    }

    /**
     * Get a shallow copy of specified texture.
     * It is very fast and can save memory, but do not manipulate these two textures (clone and original) any more.
     */
    public Texture getShallowClone() {
        Texture c = new Texture();
        c.cloneType = SHALLOW_CLONE;
        c.powerOfTwo = powerOfTwo;
        c.width = width;
        c.height = height;

        c.bitWidth = bitWidth;
        c.bitHeight = bitHeight;

        c.originalWidth = originalWidth;
        c.originalHeight = originalHeight;

        c.surfaceNum = surfaceNum;
        c.currentSurfaceIndex = currentSurfaceIndex;
        c.animationTime = animationTime;
        c.animationEnabled = animationEnabled;
        c.animationLooping = animationLooping;
        c.cycleParity = cycleParity;

        c.renderingQuality = renderingQuality;
        c.pAnimationListener = pAnimationListener;
        // The name buffer and every bitmap are shared with the original, not copied; the
        // SHALLOW_CLONE type stops the clone's destruct from freeing them.
        c.fileName = fileName;

        c.bitmap = bitmap;

        if (surfaceNum > 1) {
            c.surfaces = new Bitmap[surfaceNum];
            c.surfaces[0] = bitmap;
            for (int i = 1; i < surfaceNum; ++i) {
                c.surfaces[i] = surfaces[i];
            }
        } else {
            c.surfaces = null;
        }
        return c;
    }

    /**
     * Records the requested size as the original size and builds a bitmap cleared to zero. With
     * power-of-two sizing, width and height grow to the padded size, e.g. exponents 7 and 6 give a
     * 128 by 64 bitmap while originalWidth and originalHeight keep the request.
     */
    private void allocateBitmap(int w, int h, boolean isPowerOfTwo) {
        originalWidth = w;
        originalHeight = h;
        width = w;
        height = h;

        if (isPowerOfTwo) {
            bitWidth = MathUtil.getClosetPowerOf2(originalWidth);
            bitHeight = MathUtil.getClosetPowerOf2(originalHeight);
            int nw = 1 << bitWidth;
            int nh = 1 << bitHeight;

            if (originalWidth != nw || originalHeight != nh) {
                width = nw;
                height = nh;
            }
        }

        bitmap = new Bitmap(width, height, true);
        bitmap.clear(0x00000000);
    }

    private void loadBitmap(String fileName, boolean isPowerOfTwo, boolean forceSingle) {
        Bitmap newBmp;

        // The file name is searched for .gif or .mng in all-lower or all-upper case, anywhere in
        // the name, e.g. a mixed-case .Gif is loaded as a single bitmap.
        if (!forceSingle && (fileName.indexOf(".gif") != -1 || fileName.indexOf(".GIF") != -1 ||
                fileName.indexOf(".mng") != -1 || fileName.indexOf(".MNG") != -1)) {
            Bitmap[] bitmaps = Bitmap.loadMultipleBitmapsFromFile(fileName);
            surfaceNum = bitmaps.length;
            // Frame 0 becomes bitmap; a file that yields only one frame leaves the surfaces array
            // unset.
            newBmp = bitmaps[0];

            if (surfaceNum > 1) {
                surfaces = new Bitmap[surfaceNum]; //surface array that comes from a multi-frame image
                for (int i = 0; i < surfaceNum; ++i) {
                    surfaces[i] = bitmaps[i];
                }
            }
        } else {
            newBmp = Bitmap.loadFromFile(fileName);
            surfaceNum = 1;
        }

        bitmap = newBmp;

        originalWidth = bitmap.width;
        originalHeight = bitmap.height;

        width = bitmap.width;
        height = bitmap.height;

        // Multi-frame loads start out animating and looping, while single-frame loads do neither.
        animationEnabled = (surfaceNum > 1);
        animationLooping = (surfaceNum > 1);

        if (isPowerOfTwo) {
            bitWidth = MathUtil.getClosetPowerOf2(originalWidth);
            bitHeight = MathUtil.getClosetPowerOf2(originalHeight);
            int nw = 1 << bitWidth;
            int nh = 1 << bitHeight;

            if (originalWidth != nw || originalHeight != nh) {
                // Padding goes through resize, which rebuilds every frame at the padded size and
                // updates width and height, while the original size keeps the file's dimensions.
                resize(nw, nh);
            }
        }
    }

    /**
     * Replaces each surface with a mirrored or rotated copy and destroys the old one. Quarter
     * turns swap the new bitmap's sides, e.g. 40x20 becomes 20x40. The copy keeps the transparency
     * settings and frame time, and it gets a platform image only if the source had one.
     */
    private void transformBitmap(boolean onlyMirror, int mirrorMode, int rotationMode) {
        boolean isSingleSurface = (surfaceNum == 1);

        for (int i = 0; i < surfaceNum; ++i) {
            Bitmap t, bmp;

            if (isSingleSurface) {
                bmp = bitmap;
            } else {
                bmp = surfaces[i];
            }

            if (bmp.pixelBuffer == null) {
                // A bitmap without a pixel buffer stops the whole transform, and any surfaces
                // already processed stay transformed.
                return; //unsupported
            }

            if (onlyMirror || rotationMode == ROTATION_180) {
                t = new Bitmap(bmp.width, bmp.height, true);
            } else {
                t = new Bitmap(bmp.height, bmp.width, true);
            }
            t.hasTransparentColor = bmp.hasTransparentColor;
            t.transparentColor = bmp.transparentColor;
            t.hasAlphaChannel = bmp.hasAlphaChannel;

            t.frameTime = bmp.frameTime;

            if (onlyMirror) {
                bmp.mirrorToBitmap(t, mirrorMode);
            } else {
                bmp.rotateToBitmap(t, rotationMode);
            }

            if (bmp.image != null) {
                t.createImage();
            }

            bmp.destruct();

            if (isSingleSurface) {
                bitmap = t;
            } else {
                surfaces[i] = t;
            }
        }

        if (!isSingleSurface) {
            bitmap = surfaces[0];
        }
    }

    public void createBitmapImage() {
        if (surfaceNum > 1) {
            for (int i = 0; i < surfaceNum; ++i)
                surfaces[i].createImage();
        } else {
            bitmap.createImage();
        }
    }

    /**
     * An owned texture frees its name and every bitmap, looping over the frames when there are
     * several; a shallow clone only drops its references so the original keeps its data.
     */
    public void destruct() {
        if (cloneType != SHALLOW_CLONE) {
            if (fileName != null) {
                fileName.destruct();
                fileName = null;
            }

            if (bitmap != null) {
                if (surfaceNum == 1) {
                    bitmap.destruct();
                } else {
                    for (int i = 0; i < surfaceNum; ++i)
                        surfaces[i].destruct();
                    surfaces = null;
                }
                bitmap = null;
            }
        } else {
            fileName = null;
            bitmap = null;
            // single-surface shallow clones have no surface array
            if (surfaces != null) {
                for (int i = 0; i < surfaceNum; ++i)
                    surfaces[i] = null;
            }
        }
    }

    /**
     * Get a full clone of current texture.
     * It will spend much time to create the clone.
     */
    public Texture getClone() {
        return new Texture(this);
    }


    /**
     * Single-surface textures return bitmap whatever the index says.
     */
    public Bitmap getCurrentSurface() {
        if (surfaceNum > 1) {
            return surfaces[currentSurfaceIndex];
        } else {
            return bitmap;
        }
    }

    public int getCurrentSurfaceNo() {
        return currentSurfaceIndex;
    }

    public float getCurrentSurfaceTime() {
        return getSurfaceTime(currentSurfaceIndex);
    }

    public Bitmap getSurface(int index) {
        if (surfaceNum > 1) {
            return surfaces[index];
        } else {
            return bitmap;
        }
    }

    /**
     * Returns zero for single-surface textures and for indices at or beyond surfaceNum.
     */
    public float getSurfaceTime(int index) {
        if (surfaceNum > 1 && index < surfaceNum) {
            return surfaces[index].frameTime;
        }
        return 0.00f;
    }

    public void mirror(int mode) {
        transformBitmap(true, mode, 0);
    }

    /**
     * Reloads from the stored file name with the same power-of-two setting when there is one;
     * otherwise it allocates a zero-cleared blank at the original size.
     */
    public void recreateBitmap() {
        if (fileName != null) {
            loadBitmap(fileName.toString(), powerOfTwo, false);
        } else {
            allocateBitmap(originalWidth, originalHeight, powerOfTwo);
        }
    }

    public void resetAnimation() {
        setCurrentSurfaceNo(0);
        animationTime = 0.00f;
    }

    /**
     * Does nothing when the size already matches. Otherwise it builds a new bitmap per frame at
     * the requested size, destroys the old one, re-points bitmap at frame 0, and reads width and
     * height back from the result, leaving the original size untouched.
     */
    public void resize(int newWidth, int newHeight) {
        if (width != newWidth || height != newHeight) {
            if (surfaceNum > 1) //which means the texture has many surfaces to switch
            {
                Bitmap t, newSurface;
                for (int i = 0; i < surfaceNum; ++i) {
                    t = surfaces[i];
                    newSurface = new Bitmap(t, newWidth, newHeight);
                    surfaces[i] = newSurface;

                    t.destruct();
                }
                bitmap = surfaces[0];
            } else {
                Bitmap t = bitmap;
                bitmap = new Bitmap(t, newWidth, newHeight);
                t.destruct();
            }
            width = bitmap.width;
            height = bitmap.height;
        }
    }

    public void rotate(int mode) {
        transformBitmap(false, 0, mode);
    }

    /**
     * The index is passed through MathUtil.crop with bounds 0 and surfaceNum - 1, and the listener
     * is told the resulting index. Single-surface textures are reset to 0 without any
     * notification.
     */
    public void setCurrentSurfaceNo(int no) {
        if (surfaceNum > 1) {
            currentSurfaceIndex = MathUtil.crop(no, 0, surfaceNum - 1);

            if (pAnimationListener != null) {
                pAnimationListener.handleAnimationEvent(this, currentSurfaceIndex);
            }
        } else {
            currentSurfaceIndex = 0;
        }
    }

    public void switchTo(int index) {
        setCurrentSurfaceNo(index);
    }

    public void switchToNextSurface() {
        switchToNextSurface(Float.MAX_VALUE);
    }

    /**
     * Negative intervals are a no-op; the no-argument overload always advances. A frame advances
     * once accumulated time exceeds its frameTime, and the leftover time is dropped.
     */
    public void switchToNextSurface(float timeInterval) {
        if (surfaceNum == 1 || timeInterval < 0) return;
        animationTime += timeInterval;
        // E.g. with a frameTime of 0.1 and steps of 0.04, the totals run 0.04, 0.08, 0.12, so the
        // third call advances the frame.
        if (animationTime > getSurfaceTime(currentSurfaceIndex)) {
            animationTime = 0.00f;
            int nextSurfaceIndex = currentSurfaceIndex + 1;
            // Past the last frame, animationFinished fires each time the last frame's time runs
            // out. Without looping, the texture stays on its final frame; with looping, it
            // restarts at 0 and handleAnimationEvent fires.
            if (nextSurfaceIndex >= surfaceNum) {
                if (pAnimationListener != null) {
                    pAnimationListener.animationFinished(this);
                }
                if (!animationLooping) {
                    return;
                }
                nextSurfaceIndex = 0;
            }
            setCurrentSurfaceNo(nextSurfaceIndex);
        }
    }

    public void switchToRandomSurface() {
        // MathUtil.random(0, 10000) is reduced modulo the frame count; single-surface textures
        // always end on 0.
        setCurrentSurfaceNo(MathUtil.random(0, 10000) % surfaceNum);
    }
}
