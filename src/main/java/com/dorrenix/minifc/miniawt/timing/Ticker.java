/*
 * Paces a frame loop: each tick measures the time since the previous tick and clamps it to the
 * range set by setFpsLimit. It sleeps away the rest of a frame that was too short and exposes the
 * frame time in seconds as interval. Clamped frame times are summed, and once more than
 * idleTaskInterval milliseconds have passed, an average FPS is stored and tick returns true.
 */
package com.dorrenix.minifc.miniawt.timing;

import com.dorrenix.minifc.miniawt.Application;

/**
 * Timer tick class
 *
 */
public class Ticker {
	private static final int FPS_FLOAT_TO_FIXED_PRECISION = 8;

	public float interval;
	public boolean clampFps = true;
	
    private long idleElapsed;
    private long frameTimeSum;
    private long frameCount;
    private int fpsFixed; // fixed-point number with 8 fractional bits
    private long maxFrameTime;
    private long minFrameTime;
    private long pendingSleep;
    private int minFps;
    private int maxFps;
    public long idleTaskInterval = 2000; // 2 seconds
    public long sleepingTime = 0;
    public long time;

    public Ticker() {
    	setFpsLimit(8, 32);
    }
    
    public float getFpsFloat() {
    	return fpsFixed / ((float) (1 << FPS_FLOAT_TO_FIXED_PRECISION));
    }

    public int getFpsInt() {
    	// Rounds to the nearest integer: 30.5 fps is 7808, shifted right by 7 gives 61, plus 1 is
    	// 62, and halved is 31.
    	return ((fpsFixed >> (FPS_FLOAT_TO_FIXED_PRECISION - 1)) + 1) >> 1;
    }
    
    public void reset() {
    	time = System.currentTimeMillis();
        idleElapsed = 0;
        frameTimeSum = 0;
        frameCount = 0;
        fpsFixed =  0;
    }
    
    public void setFpsLimit(int minFps, int maxFps) {
        if (maxFps > 1000)
        	maxFps = 1000;
        	
        minFps = minFps <= 0 ? 1 : minFps;
        this.minFps = Math.max(minFps, 1);
        this.maxFps = Math.max(maxFps, 1);

    	// The default limits of 8 and 32 fps give 125 and 31 milliseconds, and capping maxFps at
    	// 1000 keeps minFrameTime at least 1.
    	maxFrameTime = 1000 / this.minFps;
    	minFrameTime = 1000 / this.maxFps;
        reset();
    }

    public boolean tick() {
        boolean reportFps = false;
        long now        = System.currentTimeMillis();
        long elapsed    = now - time;
        long clamped    = elapsed;
        
        // time is taken before sleeping, so the sleep counts toward the next tick's elapsed time.
        time = now;
        pendingSleep = 0;
        
        if (clampFps) {
	        if (elapsed > maxFrameTime) {
	            elapsed = clamped = maxFrameTime;
	        }
	        
	        if (elapsed < minFrameTime) { // check whether we need to sleep more
	            pendingSleep = minFrameTime - elapsed;
	            clamped = minFrameTime;
	        }
        }
        
        // Uses elapsed, which is clamped down to maxFrameTime but not up to minFrameTime: a 10 ms
        // frame gives 0.01, while 31 is added to frameTimeSum.
        interval = elapsed * 0.001F;
        if (interval < 1e-10F)
        	interval = 1e-10F;
        frameTimeSum += clamped;
        frameCount++;

        if ((pendingSleep + sleepingTime) != 0L) {
            Application.sleep(pendingSleep + sleepingTime);
        }

        // FPS measuring
        idleElapsed += elapsed;
        if (idleElapsed > idleTaskInterval) {
        	// Frames per second in 8-bit fixed point: 64 frames summing 1984 ms give 64000 << 8 /
        	// 1984 = 8258, about 32.26.
        	fpsFixed = (int) (((frameCount * 1000) << FPS_FLOAT_TO_FIXED_PRECISION) / frameTimeSum);
            idleElapsed = 0;
            frameTimeSum = 0;
            frameCount = 0;
            reportFps = true;
        }

        return reportFps;
    }
}
