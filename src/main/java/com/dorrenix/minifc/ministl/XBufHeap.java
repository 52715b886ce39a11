/*
 * Sub-allocates ranges of one large typed Java array to Compactable owners, which hold the array
 * plus an offset and size. Free ranges sit in freeBlocks as packed longs, and owners sit in
 * usedBlocks. alloc searches the free list and compacts with _gc when total free space suffices.
 * Above gcThreshold it can move small owners out to private arrays, and otherwise it gives the
 * owner a private array. free returns a range to the list, and renderMonitor draws both lists as a
 * strip.
 */
package com.dorrenix.minifc.ministl;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.gdi.Bitmap;

import javax.microedition.lcdui.Graphics;

public class XBufHeap {
	public static final int TYPE_OBJ = 0;
	public static final int TYPE_LONG = 1;
	public static final int TYPE_INT = 2;
	public static final int TYPE_SHORT = 3;
	public static final int TYPE_CHAR = 4;
	public static final int TYPE_BYTE = 5;
	
	public static final String[] strType = { "Obj", "Long", "Int", "Short", "Char", "Byte" };
	public static final int[] bitMove = { 2, 3, 2, 1, 1, 0 };
	
	private long lastMonitorTime = 0L;
	
	public int type;
	public int capacity;
	public Object buffer;
	
	/**
	 * Minimum aligned request size at which alloc may move small owners into private arrays; 0
	 * disables that path.
	 */
	private int gcThreshold;
	/**
	 * Each entry is (offset << 32) | size, appended unsorted; entries are joined only by _gc.
	 */
	private ArrayListLong freeBlocks;
	private ArrayList usedBlocks;
	/**
	 * Sum of the sizes in freeBlocks, kept in step by addFreeBlock, clearFreeBlocks and alloc.
	 */
	private int freeSize;
	/**
	 * Set by alloc and free only while the console is open; renderMonitor redraws when it is set.
	 */
	private boolean monitorDirty;
	
	public Bitmap bmpMonitor;

	public XBufHeap(Application wndApp, int type, int initialCount) {
		this(wndApp, type, initialCount, 0);
	}

	public XBufHeap(Application wndApp, int type, int initialCount,
			int gcThresHold) {
		this.type = type;
		capacity = initialCount;
		this.gcThreshold = gcThresHold;
		buffer = getJavaArray(this.type, capacity);
		freeBlocks = new ArrayListLong(64, 50);
		usedBlocks = new ArrayList(64, 50, "XBufHeap.usedBlocks");
		addFreeBlock(0, capacity);
	}

	/**
	 * Scans from the newest entry backwards and returns the first packed entry whose size fits, or
	 * 0 when none does; the caller splits it.
	 */
	private long findFreeBlock(int size) {
		int sz = freeBlocks.size;
		long[] elementData = freeBlocks.buffer;
		for (int i = sz - 1; i >= 0; i--) {
			long entry = elementData[i];
			if ((int) entry >= size)
				return entry;
		}
		return 0L;
	}

	private void clearFreeBlocks() {
		freeBlocks.removeAllElements();
		freeSize = 0;
	}

	// A free block is packed as (offset << 32) | size.
	private void addFreeBlock(int offset, int size) {
		long t = ((long) (offset)) << 32;
		t |= size;
		freeBlocks.addElement(t);
		freeSize += size;
	}

	private void removeUsedBlock(Object compactable, boolean doClear) {
		int sz = usedBlocks.size;
		Object[] elementData = usedBlocks.buffer;
		for (int i = 0, t = usedBlocks.bufferOffset; i < sz; i++) {
			if (elementData[t++] == compactable) {
				usedBlocks.removeElementAt(i);
				// Object slots are nulled so the released range no longer holds references.
				if (doClear && type == TYPE_OBJ) {
					Compactable c = (Compactable) compactable;
					MathUtil.clearObjectBuffer((Object[]) c.getBuffer(), c
							.getBufferOffset(), c.getBufferSize(), null);
				}
				return;
			}
		}
	}

	/**
	 * Quicksorts the owners in a[lo0..hi0] by buffer offset, partitioning around the mean of the
	 * two end offsets rather than around an element.
	 */
	private void sortByOffset(Object[] a, int lo0, int hi0) {
		int lo = lo0;
		int hi = hi0;

		if (lo >= hi) {
			return;
		}

		// Use the mean of the first and last offsets as pivot
		int mid = (((Compactable) a[lo0]).getBufferOffset() + ((Compactable) a[hi0])
				.getBufferOffset()) >> 1;

		// loop through the array until indices cross
		while (lo <= hi) {
			// find the first element that is greater than or equal to
			// the partition element starting from the left Index.
			while (((Compactable) a[lo]).getBufferOffset() < mid) {
				++lo;
			}

			// find an element that is smaller than or equal to
			// the partition element starting from the right Index.
			while (((Compactable) a[hi]).getBufferOffset() > mid) {
				--hi;
			}

			// if the indexes have not crossed, swap
			if (lo <= hi) {
				Object tt = a[lo];
				a[lo] = a[hi];
				a[hi] = tt;
				++lo;
				--hi;
			}
		}

		// If the right index has not reached the left side of array
		// must now sort the left partition
		if (lo0 < hi) {
			sortByOffset(a, lo0, hi);
		}

		// If the left index has not reached the right side of array
		// must now sort the right partition.
		if (lo < hi0) {
			sortByOffset(a, lo, hi0);
		}
	}

	public static Object getJavaArray(int type_, int capacity_) {
		Object result = null;
		switch (type_) {
		case TYPE_LONG:
			result = new long[capacity_];
			break;
		case TYPE_INT:
			result = new int[capacity_];
			break;
		case TYPE_SHORT:
			result = new short[capacity_];
			break;
		case TYPE_CHAR:
			result = new char[capacity_];
			break;
		case TYPE_BYTE:
			result = new byte[capacity_];
			break;
		case TYPE_OBJ:
			result = new Object[capacity_];
			break;
		}
		return result;
	}

	/**
	 * Compacts the heap by sorting owners by offset and sliding each down to the end of the
	 * previous one, leaving one free range at the top. Example: owners at [0,10) and [30,50) with
	 * capacity 100 end at [0,10) and [10,30), with [30,100) free.
	 */
	public void _gc() {
		// A single free range cannot grow by compacting, since its size stays the same.
		if (freeBlocks.size < 2)
			return;

		int size = usedBlocks.size;
		if (size == 0) {
			clearFreeBlocks();
			addFreeBlock(0, capacity);
			return;
		}

		Object buffer2 = buffer;
		Object[] t = usedBlocks.buffer;
		sortByOffset(t, usedBlocks.bufferOffset, usedBlocks.bufferOffset
				+ size - 1);

		int offset = 0, i = 0;
		Compactable compactable;
		while (i < size) {
			compactable = (Compactable) t[i];
			int off = compactable.getBufferOffset();
			int len = compactable.getBufferSize();
			if (off != offset) {
				System.arraycopy(buffer2, off, buffer2, offset, len);
				compactable.setBufferOffset(offset);
			}
			i++;
			offset += len;
		}
		clearFreeBlocks();
		addFreeBlock(offset, capacity - offset);
	}

	public void dumpInfo(){
		dumpInfo(true);
	}
	
	public void dumpInfo(boolean details) {
		int r, sz;
		sz = usedBlocks.size;
		r = freeBlocks.size;
		
		// capacity - freeSize is the used slot count; with capacity 200 and freeSize 50 this
		// prints 75%.
		System.out.println("***** XBufHeap: " + strType[type] + ", Used: " + ((capacity - freeSize) * 100 / capacity) + "%, Total Used Blocks: " + sz + ", Total free Blocks: " + r + " *****");
		if (!details){
			return;
		}
		Object[] elementData = usedBlocks.buffer;
		if (sz == 0){
			return;
		}
		
		System.out.println("Used Block List\n====================");
		for (int i = 0; i < sz; i++) {
			Compactable compactable = (Compactable) elementData[i];
			String msg = "offset=" + compactable.getBufferOffset() + ", size=" + compactable.getBufferSize() + ", owner=";
			if (compactable instanceof StrBuf){
				System.out.println(msg + (StrBuf)compactable);
			} else if (compactable instanceof Bitmap){
				System.out.println(msg + ((Bitmap)compactable).fileName);
			} else if (compactable instanceof ArrayList){
				System.out.println(msg + ((ArrayList)compactable).name);
			} else {
				System.out.println(msg + compactable);
			}
		}
		System.out.println("====================");
	}
	
	/**
	 * Gives compactable size slots, from the heap if a range fits or from a private array
	 * otherwise, optionally copying min(old, new) elements; an owner already in the heap is
	 * effectively resized.
	 */
	public void alloc(Compactable compactable, int size, boolean copy) {
		// Free blocks are searched with the size rounded up to 16
		int alignedSize = ((size + 15) >> 4) << 4;
		Object srcInf;
		int srcSize, srcOffset;
		long newBlock = 0L;

		__alloc: {
			if (freeBlocks.size != 0) {
				newBlock = findFreeBlock(alignedSize);
				if (newBlock == 0L) {
					// Enough free slots exist in total but are scattered, so compaction can create
					// one fitting range.
					if (freeSize >= alignedSize) {
						_gc();
						newBlock = findFreeBlock(alignedSize);
						if (newBlock != 0L) {
							break __alloc;
						}
					}
					if (gcThreshold > 0 && alignedSize >= gcThreshold) {
						// idx is how many slots are needed beyond the first free entry's size.
						// Used blocks smaller than half the request are summed in list order until
						// they cover it; for a request of 64 with a first entry of 40, that means
						// 24 slots.
						int idx = (alignedSize - (freeBlocks.size == 0 ? 0 : (int)(freeBlocks.buffer[0])));
						int sz = usedBlocks.size;
						Object[] elementData = usedBlocks.buffer;
						int sums = 0, szHalf = alignedSize >> 1;
						boolean usable = false;
						Compactable compactable2;
						int i = 0;
						while (i < sz) {
							compactable2 = (Compactable)elementData[i];
							int len = compactable2.getBufferSize();
							if (len < szHalf) {
								sums += len;
								if (sums >= idx) {
									usable = true;
									break;
								}
							}
							i++;
						}
						if (usable) {
							// Walking down from i keeps removeElementAt from shifting entries
							// still to be visited; each owner gets a private copy of its data
							// before its range is freed.
							for (; i >= 0; i--) {
								compactable2 = (Compactable)elementData[i];
								int off = compactable2.getBufferOffset();
								int len = compactable2.getBufferSize();
								Object ownArray = getJavaArray(type, len);
								System.arraycopy(buffer, off, ownArray, 0, len);
								addFreeBlock(off, len);
								// The old range is released, and cleared, while the owner still points to it.
								removeUsedBlock(compactable2, true);
								compactable2.setBufferOffset(0);
								compactable2.setBuffer(ownArray);
							}
							_gc();
						}
						newBlock = findFreeBlock(alignedSize);
						if (newBlock == 0L){
							newBlock = 0L;
						}
					} else {
						newBlock = 0L;
					}
				}
			}
		}
		
		// These are read after any compaction or eviction above, so the offset reflects where the
		// data now sits.
		srcInf = compactable.getBuffer();
		srcOffset = compactable.getBufferOffset();
		srcSize = compactable.getBufferSize();

		// True when the owner's data lives in this heap. Its old range is released before the new
		// one is placed, and the owner is already in usedBlocks.
		boolean external = (srcInf != null && srcInf == buffer);
		if (external) {
			addFreeBlock(srcOffset, srcSize);
		}
		if (newBlock != 0L) {
			if (!external){
				usedBlocks.addElement(compactable);
			}
			int sz = freeBlocks.size;
			long[] elementData = freeBlocks.buffer;
			for (int i = 0, j = freeBlocks.bufferOffset; i < sz; i++, j++) {
				long entry = elementData[j];
				if (entry == newBlock) {
					freeBlocks.removeElementAt(i);
					freeSize -= ((int) newBlock);
					break;
				}
			}
			int off = (int) (newBlock >> 32);

			// The remainder uses the unrounded size, so rounding slack returns to the free list: a
			// 48-slot entry at offset 100 serving size 20 leaves 28 free slots at 120.
			int delta = ((int) newBlock) - size;
			if (delta > 0) {
				addFreeBlock(off + size, delta);
			}
			compactable.setBuffer(buffer);
			compactable.setBufferOffset(off);
		} else {
			// No heap range fits, so the owner leaves usedBlocks without clearing, since its data
			// is copied and cleared below.
			if (external) {
				removeUsedBlock(compactable, false);
			}
			compactable.setBuffer(getJavaArray(type, size));
			compactable.setBufferOffset(0);
		}
		compactable.setBufferSize(size);
		if (srcInf != null) {
			if (copy){
				System.arraycopy(srcInf, srcOffset, compactable.getBuffer(), compactable.getBufferOffset(), Math.min(srcSize, size));
			}
			if (type == TYPE_OBJ){
				// Nulls the old object slots after copying so they hold no stale references.
				MathUtil.clearObjectBuffer((Object[])srcInf, srcOffset, srcSize, null);
			}
		}
		
		if (Application.console.isOpen()){
			monitorDirty = true;
		}
	}
	
	/**
	 * When dirty, redraws the cached strip at most once per second, with free ranges in white and
	 * used ranges in red. Positions are scaled by width / capacity, so offset 500 of 1000 on a
	 * 240-wide desktop maps to x 119. The bitmap is drawn on every call once it exists.
	 */
	public void renderMonitor(Graphics g, int x, int y){
		if (monitorDirty){
			long t = System.currentTimeMillis();
			if (t - lastMonitorTime >= 1000){
				lastMonitorTime = t;
				if (bmpMonitor == null){
					if (Desktop.width == 0){
						return;
					}
					bmpMonitor = new Bitmap(Desktop.width, 4, false);
				}
				int width = bmpMonitor.width - 1;
				int height = bmpMonitor.height;
				bmpMonitor.clear(0);
				Graphics g2 = bmpMonitor.graphics;
				height -= 1;
				int sz = freeBlocks.size;
				long[] elementData = freeBlocks.buffer;
				g2.setColor(0xFFFFFF);
				for (int i = 0; i < sz; i++) {
					long entry = elementData[i];
					g2.drawRect((int) (entry >> 32) * width / capacity, 0, (int)entry * width / capacity, height);
				}
				sz = usedBlocks.size;
				Object[] elementData2 = usedBlocks.buffer;
				g2.setColor(0xFF0000);
				for (int i = 0; i < sz; i++) {
					Compactable entry = (Compactable)elementData2[i];
					g2.drawRect(entry.getBufferOffset() * width / capacity, 0, entry.getBufferSize() * width / capacity, height);
				}

				monitorDirty = false;
			}
		}

		if (bmpMonitor != null){
			g.drawImage(bmpMonitor.image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Unknown owners are ignored; the released range is appended to freeBlocks and only joined
	 * with its neighbours at the next _gc.
	 */
	public void free(Compactable compactable) {
		int sz = usedBlocks.size;
		Object[] elementData = usedBlocks.buffer;
		Compactable entry;
		for (int i = 0; i < sz; i++){
			entry = (Compactable)elementData[i];
			if (entry == compactable){
				addFreeBlock(entry.getBufferOffset(), entry.getBufferSize());
				removeUsedBlock(entry, true);
				break;
			}
		}
		
		if (Application.console.isOpen()){
			monitorDirty = true;
		}
	}

	public interface Compactable {
		public Object getBuffer();

		public int getBufferOffset();

		public int getBufferSize();

		public int getBufferType();

		public void setBuffer(Object buf);

		public void setBufferOffset(int off);

		public void setBufferSize(int len);
	}
}
