/*
 * Moves queued sprites on one canvas toward their targets, redrawing the canvas after each step
 * until all have arrived. addSlidingObject records each sprite's current position as its start.
 * perform then blocks with key events cleared and user input off, steps the unfinished sprites by
 * the chosen mode, optionally puts them back at their starts, and empties the queue.
 */
package com.dorrenix.smartbunny._gamebase;

import com.dorrenix.minifc.gameengine.gui.GameCanvas;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.timing.Ticker;
import com.dorrenix.minifc.ministl.MathUtil;

import java.util.Vector;

public class Slideable {
	
	public static final int FIXED_TIME = 0;
	public static final int FIXED_SPEED = 1;
	public static final int DELTA_DISTANCE = 2;
	public static final int DELTA_DISTANCE_TIME = 3;
	
	public GameCanvas pCanvas;
	public Vector slidingQueue;
	private Ticker ticker;
	
	
	
	
	public static class SlidingObject {
		
		public Sprite pSprite;
		public int initialX, initialY, targetX, targetY;
		public boolean finished;
		
		public SlidingObject (Sprite pSpr, int x, int y) {
			finished = false;
			pSprite = pSpr;
			initialX = pSpr.x;
			initialY = pSpr.y;
			targetX = x;
			targetY = y;
		}
	}


	
	
	public Slideable(GameCanvas canvas) {
		pCanvas = canvas;
		ticker = new Ticker();
		slidingQueue = new Vector(4);
	}
	
	
	
	
	public void addSlidingObject(Sprite pSpr, int newX, int newY) {
		SlidingObject so = new SlidingObject(pSpr, newX, newY);
		slidingQueue.addElement(so);
	}
	
	
	
	
	/**
	 * Passes -1 seconds, so FIXED_TIME mode places each sprite at its target on the first frame.
	 */
	public void perform(int mode, boolean ifRestore) {
		perform(mode, ifRestore, -1.0f);
	}
	
	
	
	/**
	 * 个类所管理的SlidingObject对象，都是处于同一个Canvas上的。
	 * 实现每次Object移动时，都重新刷新画面，造成平滑移动的效果。
	 * @param ifRestore If the sprite's positions should be restored to the initial location.
	 */
	public void perform ( int mode, boolean ifRestore, float seconds ) {
		int i;
		boolean bMovementExists;
		SlidingObject so;
		Sprite pSpr;
		float fSlidingTime = 0.0f, fFactor;
		Point delta = new Point();
		Point curDelta = new Point();
		float fCurInterval;
		
		pCanvas.clearKeyEvent();
		pCanvas.userInputEnabled = false;
		
		// This first tick sets the starting point, so the loop's first interval measures only its
		// own frame.
		ticker.tick();
		do {
			ticker.tick();
			fSlidingTime += ticker.interval;
			fCurInterval = ticker.interval;
			
			// Only DELTA_DISTANCE_TIME reads the capped interval, where the cap stops one slow
			// frame from overshooting the target.
			if (ticker.interval > 0.1f) fCurInterval = 0.080000006f;
		
			
			// Any object still unfinished at the top of a pass keeps the loop running, so it ends
			// only after a pass finds all finished, by which time the canvas has been updated once
			// more.
			bMovementExists = false;
			for (i = slidingQueue.size()-1; i >= 0; --i) {
				so = (SlidingObject) slidingQueue.elementAt(i);
				
				if (so.finished) continue;
				else bMovementExists = true;
				
				pSpr = so.pSprite;
				
				if (mode == DELTA_DISTANCE) {
					int incSpeedX, incSpeedY;
					int dx = so.targetX - pSpr.x;
					int dy = so.targetY - pSpr.y;
					int absdx = Math.abs(dx);
					int absdy = Math.abs(dy);
					
					// A sprite is done within an eighth of its size on both axes, which is 4
					// pixels for a 32 by 32 sprite. Otherwise each frame moves a sixteenth of the
					// remaining distance, at least 1 pixel: dx 100 steps 6, dx 10 steps 1.
					if (absdx <= (pSpr.width>>3) && absdy <= (pSpr.height>>3)) {
						so.finished = true;
						bMovementExists = true;
						continue;
					}
					
					incSpeedX = MathUtil.sign(dx)*Math.max(absdx>>4, 1);
					incSpeedY = MathUtil.sign(dy)*Math.max(absdy>>4, 1);

					pSpr.x += incSpeedX;
					pSpr.y += incSpeedY;
				}
				else if (mode == FIXED_TIME) {
					// Elapsed time over seconds, clamped to 1, scales the path from the start:
					// start 0, target 100, seconds 0.5 and 0.2 elapsed gives x 40. Nonpositive
					// seconds jumps straight to the target.
					if (fSlidingTime >= seconds || seconds <= 0) 
						fFactor = 1.0f;
					else 
						fFactor = fSlidingTime/seconds;
					
					pSpr.x = (int)(so.initialX + fFactor*(so.targetX - so.initialX));
					pSpr.y = (int)(so.initialY + fFactor*(so.targetY - so.initialY));
					
					if (pSpr.x == so.targetX && pSpr.y == so.targetY) {
						so.finished = true;
						bMovementExists = true;
						continue;
					}
					
				}
				else if (mode == FIXED_SPEED) {
					// Sprites are not moved in this mode, so each one is finished at once.
					so.finished = true;
					continue;
				}
				else if (mode == DELTA_DISTANCE_TIME) {
					delta.set(so.targetX - pSpr.x, delta.y = so.targetY - pSpr.y);
					// The step is the remaining distance times interval/0.1, at least 1 pixel on a
					// moving axis: 50 at interval 0.02 steps 10.
					curDelta.set((int)(delta.x*fCurInterval/0.1f), (int)(delta.y*fCurInterval/0.1f));
					if (delta.x != 0 && curDelta.x == 0) curDelta.x = MathUtil.sign(delta.x);
					if (delta.y != 0 && curDelta.y == 0) curDelta.y = MathUtil.sign(delta.y);
					
					pSpr.x += curDelta.x;
					pSpr.y += curDelta.y;
					
					if (pSpr.x == so.targetX && pSpr.y == so.targetY) {
						so.finished = true;
						continue;
					}
					
					
				}
				bMovementExists = true;
			}
			
			pCanvas.update();
			
		} while (bMovementExists);
		
		
		for (i = slidingQueue.size()-1; i >= 0; --i) {
			so = (SlidingObject) slidingQueue.elementAt(i);
			if (ifRestore) {
				so.pSprite.setLocation(so.initialX, so.initialY);
			}
		}
		
		
		slidingQueue.removeAllElements();
		pCanvas.userInputEnabled = true;
		pCanvas.clearKeyEvent();
	}
	

}
