/*
 * A desktop transition temporarily adds a BitmapFilter and steps its percentage across a fixed
 * number of frames. Each step refreshes the desktop and sleeps to hold the requested frame rate.
 * Subclasses supply _bitmapFilter and may override the pre and post hooks, which bracket the frame
 * loop. The filter is removed once the loop ends.
 */
package com.dorrenix.minifc.miniawt;

import com.dorrenix.minifc.miniawt.gdi.BitmapFilter;

public abstract class DesktopTransition {
    public BitmapFilter _bitmapFilter;
    public float _duration;
    public int _fps;

    public DesktopTransition(float duration, int frameRate) {
        _duration = duration;
        _fps = frameRate;
    }

    public void postTransit() {
    }

    public void preTransit() {
    }

    public void transit(boolean backward) {
        Desktop d = Application.desktop;
        // The frame count truncates; for example, 0.5 s at 20 fps gives 10. Anything under one
        // frame returns before touching the desktop.
        int n = (int) (_duration * _fps);
        if (n == 0) {
            return;
        }
        d.addFilter(_bitmapFilter);
        // The integer frame period is 50 ms at 20 fps.
        int time = 1000 / _fps;
        // n + 1 steps cover both ends, so the percentage runs 0 to 255 forward or 255 to 0
        // backward.
        int i = backward ? n : 0;
        int bound = backward ? -1 : (n + 1);
        int increment = backward ? -1 : 1;
        preTransit();
        long lastTime = System.currentTimeMillis();
        long currentTime;
        long elapsedTime;
        while (i != bound) {
            _bitmapFilter.setPercentage(255 * i / n);
            d.refresh(true);

            currentTime = System.currentTimeMillis();
            elapsedTime = currentTime - lastTime;
            // Only the remainder of the frame period is slept; a slow refresh gets no sleep.
            // lastTime is taken after sleeping, so each period starts fresh.
            if (time > elapsedTime) {
                Application.sleep(time - elapsedTime);
            }
            lastTime = System.currentTimeMillis();
            i += increment;
        }

        postTransit();
        d.removeFilter(_bitmapFilter);
    }

    /**
     * With no argument, the transition runs backward.
     */
    public void transit() {
        transit(true);
    }
}
