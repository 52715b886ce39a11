/*
 * A Compactable record of element type, backing buffer, offset and size, exposed both as public
 * fields and through the interface getters and setters; alloc and free delegate to Application's
 * block allocator.
 */
package com.dorrenix.minifc.ministl;

import com.dorrenix.minifc.miniawt.Application;

public class XBufBlock implements XBufHeap.Compactable {
	public int type;
	public int offset;
	public int size;
	public Object buffer;
	
	/**
	 * Leaves buffer null until alloc is called.
	 */
	public XBufBlock(int type){
		this.type = type;
	}
	
	/**
	 * Allocates at once with the given size.
	 */
	public XBufBlock(int type, int size){
		this.type = type;
		alloc(size);
	}
	
	public void alloc(int size){
		this.size = size;
		Application._allocBlock(this, this.size, false);
	}
	
	/**
	 * Does nothing when buffer is already null; nulling it afterwards makes a second free a no-op.
	 */
	public void free(){
		if (buffer != null){
			Application._freeBlock(this);
			buffer = null;
		}
	}

	/* (non-Javadoc)
	 * @see com.dorrenix.minifc.ministl.XBufHeap.Compactable#getBuffer()
	 */
	public Object getBuffer() {
		return buffer;
	}

	/* (non-Javadoc)
	 * @see com.dorrenix.minifc.ministl.XBufHeap.Compactable#getBufferOffset()
	 */
	public int getBufferOffset() {
		return offset;
	}

	/* (non-Javadoc)
	 * @see com.dorrenix.minifc.ministl.XBufHeap.Compactable#getBufferSize()
	 */
	public int getBufferSize() {
		return size;
	}

	/* (non-Javadoc)
	 * @see com.dorrenix.minifc.ministl.XBufHeap.Compactable#getBufferType()
	 */
	public int getBufferType() {
		return type;
	}

	/* (non-Javadoc)
	 * @see com.dorrenix.minifc.ministl.XBufHeap.Compactable#setBuffer(java.lang.Object)
	 */
	public void setBuffer(Object buf) {
		this.buffer = buf;
	}

	/* (non-Javadoc)
	 * @see com.dorrenix.minifc.ministl.XBufHeap.Compactable#setBufferOffset(int)
	 */
	public void setBufferOffset(int off) {
		this.offset = off;
	}

	/* (non-Javadoc)
	 * @see com.dorrenix.minifc.ministl.XBufHeap.Compactable#setBufferSize(int)
	 */
	public void setBufferSize(int len) {
		this.size = len;
	}
}
