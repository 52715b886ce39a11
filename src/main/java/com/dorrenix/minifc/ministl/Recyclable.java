/*
 * Contract for objects that can be checked and reset for reuse.
 */
package com.dorrenix.minifc.ministl;

public interface Recyclable {
	void onRecycle();
	boolean isRecycleEligible();
}
