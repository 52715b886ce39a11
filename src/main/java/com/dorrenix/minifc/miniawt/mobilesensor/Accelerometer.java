/*
 * A placeholder sensor: getData writes nothing and returns false, so recordStatus leaves
 * recordedStatus at its initial zeros.
 */
package com.dorrenix.minifc.miniawt.mobilesensor;

/**
 * Not implemented yet!
 *
 */
public class Accelerometer {
	public boolean initialized;
	public boolean isActive;

	public int[] recordedStatus = new int[3];

	public boolean getData(int out[]) {
		return false;
	}

	public void initialize() {
	}

	public void recordStatus() {
		getData(recordedStatus);
	}

	public void uninitialize() {
	}
}
