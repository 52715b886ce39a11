package com.dorrenix.minifc.ministl;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Walks the buckets from the last index to the first, and each chain from head to tail.
 */
final class HashMapEnumerator implements Enumeration {
	private HashMapEntry next;

	private HashMapEntry[] buckets;

	private int pos;

	private boolean returnKeys;

	/**
	 * Create a new enumeration over the supplied data
	 * 
	 * @param buckets
	 *            the buckets over which to iterate
	 * @param returnKeys
	 *            Return keys if this is true, return values if it is false.
	 */
	HashMapEnumerator(HashMapEntry[] buckets, boolean returnKeys) {
		this.buckets = buckets;
		this.returnKeys = returnKeys;
		// pos starts past the end and is decremented before every bucket read.
		pos = buckets.length;
	}

	/**
	 * Tests if this enumeration contains more elements.
	 * 
	 * @return <code>true</code> if and only if this enumeration object
	 *         contains at least one more element to provide;
	 *         <code>false</code> otherwise.
	 */
	public final boolean hasMoreElements() {
		if (next == null) {
			while (true) {
				// pos keeps decreasing after it runs out, so later calls also return false.
				if (pos-- <= 0){
					return false;
				}
				if ((next = buckets[pos]) != null){
					return true;
				}
			}
		}
		return true;
	}

	/**
	 * Returns the next element in this enumeration.
	 * 
	 * @return the next element in this enumeration.
	 * @exception NoSuchElementException
	 *                if no more elements exist.
	 */
	public final Object nextElement() {
		if (next == null) {
			while (pos-- > 0) {
				if ((next = buckets[pos]) != null){
					break;
				}
			}
		}
		if (next == null) {
			throw new NoSuchElementException("HashMapEnumerator");
		}

		Object result = next;
		// Advancing along the chain first, so next becomes null at the chain end and the following
		// call moves on to the next bucket.
		next = next.next;
		return returnKeys ? ((HashMapEntry) result).key
				: ((HashMapEntry) result).value;
	}
}
