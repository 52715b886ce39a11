/*
 * Sets only the DesktopTransition timing: no bitmap filter is installed, and both the pre-transit
 * and post-transit hooks do nothing.
 */
package com.dorrenix.smartbunny._gamebase.pagetransition;

import com.dorrenix.minifc.miniawt.DesktopTransition;

public class MosaicTileTransition extends DesktopTransition {

	
	public MosaicTileTransition(float secondsTime, int frameInterval, int cols) {
		super(secondsTime, frameInterval);
	}

	
	
	@Override
	public void preTransit() {
		
		
	}
	
	
	
	@Override
	public void postTransit() {
		
		
	}
}
