/*
 * A growable long list held in a slice of a long array allocated through Application._allocBlock.
 * Values start at buffer[bufferOffset], size counts them, and bufferSize is the slice's capacity,
 * which the Compactable accessors let the heap read and replace.
 */
package com.dorrenix.minifc.ministl;

import com.dorrenix.minifc.miniawt.Application;

/**
 * mini "Array" used in MyMiniFC, store long objects
 *
 */
public class ArrayListLong implements XBufHeap.Compactable {
	private int initialSize;
	private int growthPercent;

	public int bufferOffset;
	public int bufferSize;
	public int size;

	public long[] buffer;

	public ArrayListLong(int initialSize, int growthPercent) {
		this.initialSize = initialSize;
		Application._allocBlock(this, initialSize, false);

		this.growthPercent = growthPercent;
	}

	public void addElement(long obj) {
		if (this.size >= this.bufferSize) {
			int oldSize = bufferSize;
			// At 50 percent, 3 grows to 4, since 50 * 3 / 100 is 1; a zero increase still adds one
			// slot.
			int newSize = growthPercent * oldSize / 100 + oldSize;

			if (newSize == oldSize)
				newSize++;

			Application._allocBlock(this, newSize, true);
		}

		this.buffer[bufferOffset + size] = obj;
		this.size++;
	}

	public void destruct() {
		if (this.buffer != null) {
			this.size = 0;
			Application._freeBlock(this);
			this.buffer = null;
		}
	}

	public long elementAt(int idx) {
		// Reads without a range check; idx must lie in 0..size-1.
		return buffer[idx + bufferOffset];
	}

	public Object getBuffer() {
		return buffer;
	}

	public int getBufferOffset() {
		return bufferOffset;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public int getBufferType() {
		return XBufHeap.TYPE_LONG;
	}

	public ArrayListLong getClone() {
		// The clone's capacity equals size, and it grows by 50 percent.
		ArrayListLong clone = new ArrayListLong(this.size, 50);

		System.arraycopy(buffer, bufferOffset, clone.buffer, clone.bufferOffset, size);
		clone.size = this.size;

		return clone;
	}

	public void removeAllElements() {
		// The stored values remain in the buffer; setting size to 0 drops them, and capacity is
		// restored to the initial value.
		this.size = 0;

		if (this.bufferSize != this.initialSize) {
			Application._allocBlock(this, this.initialSize, false);
		}
	}

	public void removeElementAt(int idx) {
		System.arraycopy(buffer, bufferOffset + idx + 1, buffer, bufferOffset + idx, size - idx - 1);
		this.size--;
	}

	public void setBuffer(Object buffer) {
		this.buffer = (long[]) buffer;
	}

	public void setBufferOffset(int offset) {
		this.bufferOffset = offset;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public void trimToSize() {
		if (this.bufferSize != this.size)
			Application._allocBlock(this, this.size, true);
	}
}
