/*
 * A growable object list whose storage is a slice of a larger array. Elements occupy
 * buffer[bufferOffset] through buffer[bufferOffset + size - 1], and bufferSize is the slice's
 * capacity. Application._allocBlock hands out the slice, and the Compactable getters and setters
 * let the heap read and replace buffer, offset and capacity. Lookups call equals on the stored
 * elements, so a null stored element makes them throw NullPointerException.
 */
package com.dorrenix.minifc.ministl;

import com.dorrenix.minifc.miniawt.Application;

/**
 * mini "Array" used in MyMiniFC
 *
 */
public class ArrayList implements XBufHeap.Compactable {
	private int initialSize;
	private int growthPercent;

	public int bufferOffset;
	public int bufferSize;
	public int size;

	public Object[] buffer;
	public String name;

	public ArrayList() {
		this(8, 50, "");
	}
	
	public ArrayList(int initialSize) {
		this(initialSize, 50, "");
	}

	public ArrayList(int initialSize, int growthPercent) {
		this(initialSize, growthPercent, null);
	}

	public ArrayList(int initialSize, int growthPercent, String name) {
		this.name = name;

		this.initialSize = initialSize;
		Application._allocBlock(this, initialSize, false);

		this.growthPercent = growthPercent;
	}

	public ArrayList(int initialSize, String name) {
		this(initialSize, 50, name);
	}

	private void grow() {
		int oldSize = bufferSize;

		// At 50 percent, 8 grows to 12 and then to 18; for 0 or 1 the increase rounds to zero, so
		// one slot is added to make sure the list always grows.
		int newSize = growthPercent * oldSize / 100 + oldSize;

		if (newSize == oldSize)
			newSize++;

		// Passes true here and in trimToSize, where held elements must remain, and false where the
		// list is new or has been emptied.
		Application._allocBlock(this, newSize, true);
	}

	public void addElement(Object obj) {
		if (this.size >= this.bufferSize) { // needs to grow
			grow();
		}

		this.buffer[bufferOffset + size] = obj;
		this.size++;
	}

	public boolean contains(Object obj) {
		int idx = bufferOffset;
		
		for (int cnt = 0; cnt < this.size; cnt++) {
			if (this.buffer[idx++].equals(obj))
				return true;
		}

		return false;
	}

	public void destruct() {
		if (this.buffer != null) {
			this.size = 0;
			Application._freeBlock(this);
			this.buffer = null;
		}
	}

	public Object elementAt(int idx) {
		// Checks the index against capacity, not size; an index out of that range returns null.
		if (idx < 0 || idx > (bufferSize - 1))
			return null;

		return buffer[idx + bufferOffset];
	}

	public Object elementByName(String name) {
		int idx = indexOf(name);
		if (idx == -1)
			return null;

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
		return XBufHeap.TYPE_OBJ;
	}

	public ArrayList getClone() {
		// The clone's capacity equals this list's size and its growth is 50 percent whatever this
		// list uses; element references are shared.
		ArrayList clone = new ArrayList(this.size, 50);

		System.arraycopy(buffer, bufferOffset, clone.buffer, clone.bufferOffset, size);
		clone.size = this.size;

		return clone;
	}

	public int indexOf(Object obj) { // using equals instead of "=="
		int idx = bufferOffset;
		
		for (int cnt = 0; cnt < this.size; cnt++) {
			if (this.buffer[idx++].equals(obj))
				return cnt;
		}
		
		return -1;
	}

	public void insertElementAt(int idx, Object obj) {
		if (this.size >= this.bufferSize) { // needs to grow
			grow();
		}

		// Shifts the tail right by one; idx must lie in 0..size.
		System.arraycopy(buffer, bufferOffset + idx, buffer, bufferOffset + idx + 1, size - idx);

		this.buffer[bufferOffset + idx] = obj;
		this.size++;
	}

	public void removeAllElements() {
		removeAllElements(true);
	}

	public void removeAllElements(boolean compact) {
		MathUtil.clearObjectBuffer(buffer, bufferOffset, size, null);
		this.size = 0;

		if (!compact)
			return;

		if (this.bufferSize != this.initialSize) {
			Application._allocBlock(this, this.initialSize, false);
		}
	}

	public boolean removeElement(Object obj) { // using equals instead of "=="
		int idx = bufferOffset;
		
		for (int cnt = 0; cnt < this.size; cnt++) {
			if (this.buffer[idx++].equals(obj)) {
				// Only the first match is removed; later elements shift left by one.
				System.arraycopy(buffer, bufferOffset + cnt + 1, buffer, bufferOffset + cnt, size - cnt - 1);
				this.size--;
				return true;
			}
		}
		
		return false;
	}

	public void removeElementAt(int idx) {
		System.arraycopy(buffer, bufferOffset + idx + 1, buffer, bufferOffset + idx, size - idx - 1);
		this.size--;
	}

	public void setBuffer(Object buffer) {
		this.buffer = (Object[]) buffer;
	}

	public void setBufferOffset(int offset) {
		this.bufferOffset = offset;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public void setElementAt(int idx, Object element) {
		buffer[bufferOffset + idx] = element;
	}

	public Object[] toArray(Object[] array) {
		System.arraycopy(buffer, bufferOffset , array, 0, size);

		return array;
	}

	public void trimToSize() {
		if (this.bufferSize != this.size)
			Application._allocBlock(this, this.size, true);
	}
}
