/*
 * Chained hash-map node with hash, key, value and next link, recyclable once its key is null.
 */
package com.dorrenix.minifc.ministl;

final class HashMapEntry implements Recyclable {
	int hash;

	Object key;

	Object value;

	HashMapEntry next;

	public HashMapEntry() {
	}

	public final boolean isRecycleEligible() {
		return key == null;
	}

	public final void onRecycle() {
	}
}
