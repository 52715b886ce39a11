/*
 * Holds a growable character string in a block of a char array, located by chars, offset and
 * capacity, with count as the used length, so every index is shifted by offset. Storage is
 * requested through Application._allocBlock and released through Application._freeBlock. The
 * XBufHeap.Compactable getters and setters expose and replace the block's array, offset and size.
 * Instances come from a pool through the newInstance factories: destruct frees the block, which
 * makes isRecycleEligible true, and onRecycle requests a one-char block again. Appending and
 * inserting methods grow storage through ensureCapacity before they write.
 */
package com.dorrenix.minifc.ministl;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.gdi.Color;

public class StrBuf implements XBufHeap.Compactable, Recyclable {
	
	/**
	 * Assigned only through setBuffer, and null after destruct, which is what marks the instance
	 * as eligible for recycling.
	 */
	private char[] chars;
	/**
	 * Index in chars of the first character; every read and write adds it.
	 */
	private int offset;
	/**
	 * Chars reserved for this block; ensureCapacity compares lengths with this value, not with
	 * chars.length.
	 */
	private int capacity;
	/**
	 * Number of chars in use; chars between count and capacity hold leftover data.
	 */
	private int count;
	
	//////////////////////////////////////////////////
	// Object pool
	//////////////////////////////////////////////////
	
	private static ObjectPool pool = new ObjectPool(new StrBuf().getClass(), 500);
	
	//////////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////////
	
	public StrBuf() {
		// A fresh instance still requests a one-char block, because allocate turns a capacity of 0
		// into 1.
		allocate(0, false);
	}
	
	//////////////////////////////////////////////////
	// Public methods
	//////////////////////////////////////////////////
	
	public void append(char c) {
		ensureCapacity(count + 1);
		chars[offset + count] = c;
		count++;
	}
	
	public void append(float f) {
		append(String.valueOf(f));
	}
	
	public void append(int i) {
		// Formats through a pooled temporary StrBuf instead of a String, and destructs it
		// afterwards so its block is released.
		StrBuf str = newInstance();
		str.valueOf(i);
		append(str);
		str.destruct();
	}
	
	public void append(long l) {
		append(String.valueOf(l));
	}
	
	public void append(StrBuf str) {
		int newCount = count + str.count;
		ensureCapacity(newCount);
		System.arraycopy(str.chars, str.offset, chars, offset + count, str.count);
		count = newCount;
	}
	
	public void append(String str) {
		int newCount = count + str.length();
		ensureCapacity(newCount);
		str.getChars(0, str.length(), chars, offset + count);
		count = newCount;
	}
	
	public char charAt(int i) {
		return chars[offset + i];
	}
	
	public void clear() {
		// Releases the current block before requesting a one-char one, so a large buffer does not
		// stay reserved after clearing.
		destruct();
		allocate(0, false);
		count = 0;
	}
	
	public int compareTo(StrBuf str) {
		return compareToByLength(str, -1);
	}
	
	public int compareTo(String str) {
		return compareToByLength(str, -1);
	}
	
	/**
	 * A positive len compares only the first len chars and reports equal prefixes as 0. A len of 0
	 * or below compares whole strings, and a tie on the shared prefix returns the length
	 * difference. For example, "abc" against "abd" gives 0 with len 2 and 'c' - 'd' = -1 with len
	 * -1; "ab" against "abc" gives -1 with len -1.
	 */
	public int compareToByLength(StrBuf str, int len) {
		int minLen = Math.min(count, str.count);
		if(len > 0) {
			minLen = Math.min(minLen, len);
		}
		
		int i = 0;
		for( ; i < minLen; i++) {
			if(chars[offset + i] != str.chars[str.offset + i]) {
				break;
			}
		}
		
		if(i == minLen) {
			if(len > 0) {
				return 0;
			}
			else {
				return count - str.count;
			}
		}
		
		return chars[offset + i] - str.chars[i + str.offset];
	}
	
	public int compareToByLength(String str, int len) {
		int minLen = Math.min(count, str.length());
		if(len > 0) {
			minLen = Math.min(minLen, len);
		}
		
		int i = 0;
		for( ; i < minLen; i++) {
			if(chars[offset + i] != str.charAt(i)) {
				break;
			}
		}
		
		if(i == minLen) {
			if(len > 0) {
				return 0;
			}
			else {
				return count - str.length();
			}
		}
		
		return chars[offset + i] - str.charAt(i);
	}
	
	/**
	 * Removes up to len chars at start by shifting the tail left, clamping len at the end. With
	 * count 5, delete(3, 10) keeps 3 chars; a start at or past count changes nothing.
	 */
	public void delete(int start, int len) {
		if(count > 0 && start < count) {
			if(start + len > count) {
				len = count - start;
			}
			
			int newCount = count - len;
			System.arraycopy(chars, len + offset + start, chars, offset + start, newCount - start);
			count = newCount;
		}
	}
	
	public void deleteFirst(int len) {
		delete(0, len);
	}
	
	public void deleteLast(int len) {
		delete(count - len, len);
	}
	
	/**
	 * Frees the block and clears chars, which makes isRecycleEligible true; count is left as it
	 * was.
	 */
	public void destruct() {
		Application._freeBlock(this);
		chars = null;
		capacity = 0;
	}
	
	public boolean equals(Object o) {
		if(o != null && o instanceof StrBuf) {
			StrBuf str = (StrBuf)o;
			
			int i = 0;
			int j = 0;
			int len = count;
			if(len != str.count) {
				return false;
			}
			
			int offset1 = offset;
			int offset2 = str.offset;
			while(i < len) {
				if(chars[offset1 + i++] != str.chars[offset2 + j++]) {
					return false;
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	public boolean equals(String str) {
		if(str != null) {
			int i = 0;
			int len = count;
			if(len != str.length()) {
				return false;
			}
			
			int offset = this.offset;			
			while(i < len) {
				if(chars[offset + i] != str.charAt(i)) {
					return false;
				}
				i++;
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Folds only ASCII 'A' to 'Z' (codes 65 to 90) to lowercase by adding 32; every other char,
	 * including non-ASCII letters, must match exactly.
	 */
	public boolean equalsIgnoreCase(Object o) {
		if(o != null && o instanceof StrBuf) {
			StrBuf str = (StrBuf)o;
			
			if(str == null) {
				return false;
			}
			
			int len = length();
			if(len != str.length()) {
				return false;
			}
			
			for(int i = 0; i < len; i++) {
				int c1 = charAt(i);
				if(c1 <= 90 && c1 >= 65) {
					c1 += 32;
				}
				
				int c2 = str.charAt(i);
				if(c2 <= 90 && c2 >= 65) {
					c2 += 32;
				}
				
				if(c1 != c2) {
					return false;
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	public boolean equalsIgnoreCase(String str) {
		if(str != null) {
			if(str == null) {
				return false;
			}
			
			int len = length();
			if(len != str.length()) {
				return false;
			}
			
			for(int i = 0; i < len; i++) {
				int c1 = charAt(i);
				if(c1 <= 90 && c1 >= 65) {
					c1 += 32;
				}
				
				int c2 = str.charAt(i);
				if(c2 <= 90 && c2 >= 65) {
					c2 += 32;
				}
				
				if(c1 != c2) {
					return false;
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * These accessors implement XBufHeap.Compactable, exposing the block's array, start and size,
	 * and reporting chars as the element type.
	 */
	public Object getBuffer() {
		return chars;
	}

	public int getBufferOffset() {
		return offset;
	}

	public int getBufferSize() {
		return capacity;
	}

	public int getBufferType() {
		return XBufHeap.TYPE_CHAR;
	}
	
	public void getChars(int srcBegin, int srcEnd, char[] dst, int dstBegin) {
		System.arraycopy(chars, srcBegin + offset, dst, dstBegin, srcEnd - srcBegin);
	}
	
	/**
	 * Samples 32 chars at positions floor(i * n / 32) for i from 0 to 31, where n is count capped
	 * at 65535: off advances by n each step and off >> 5 divides by 32. With count 64 it reads
	 * every second char. With count 3 it reads index 0 eleven times, index 1 eleven times and
	 * index 2 ten times. Longer strings are sampled only within their first 65535 chars.
	 */
	public int hashCode() {
		int hashLen = 32;
		int n = count > 0xffff ? 0xffff : count;
		int skip = (n << 5) / 32;
		
		int ret = 0;
		for(int i = 0, off = 0; i < hashLen; i++) {
			ret = ret*31 + chars[offset + (off >> 5)];
			off += skip;
		}
		
		return ret;
	}
	
	public int indexOf(char ch) {
		return indexOf(ch, 0);
	}
	
	/**
	 * Scans from fromIndex up to count and returns the first match, or -1, including when
	 * fromIndex is at or past count.
	 */
	public int indexOf(char ch, int fromIndex) {
		int len = count;
		int ret = -1;
		
		for(int i = fromIndex, j = offset + fromIndex; i < len; i++, j++) {
			if(chars[j] == ch) {
				ret = i;
				break;
			}
		}
		
		return ret;
	}
	
	public int indexOf(StrBuf str) {
		return indexOf(str, 0);
	}
	
	/**
	 * Jumps to each occurrence of the needle's first char, then checks the rest. It gives up once
	 * a candidate would run past count, because later candidates start further right. An empty
	 * needle returns -1.
	 */
	public int indexOf(StrBuf str, int fromIndex) {
		int len = str.length();
		int ret = -1;
		
		for(int i = fromIndex; len > 0; ) {
			i = indexOf(str.charAt(0), i);
			if(i == -1) {
				break;
			}
			if(i + len > count) {
				ret = -1;
				break;
			}
			
			boolean match = true;
			for(int j = 1; j < len; j++) {
				if(str.charAt(j) != chars[offset + i + j]) {
					match = false;
				}
			}
			if(match) {
				ret = i;
				break;
			}
			
			i++;
		}
		
		return ret;
	}
	
	public int indexOf(String str) {
		return indexOf(str, 0);
	}
	
	/**
	 * Same search as the StrBuf overload, reading the needle through String.charAt.
	 */
	public int indexOf(String str, int fromIndex) {
		int len = str.length();
		int ret = -1;
		
		for(int i = fromIndex; len > 0; ) {
			i = indexOf(str.charAt(0), i);
			if(i == -1) {
				break;
			}
			if(i + len > count) {
				ret = -1;
				break;
			}
			
			boolean match = true;
			for(int j = 1; j < len; j++) {
				if(str.charAt(j) != chars[offset + i + j]) {
					match = false;
				}
			}
			if(match) {
				ret = i;
				break;
			}
			
			i++;
		}
		
		return ret;
	}
	
	/**
	 * Shifts the tail from index right by one before writing; offset is read only after
	 * ensureCapacity, which may replace the block.
	 */
	public void insert(char ch, int index) {
		ensureCapacity(count + 1);
		int off = offset + index;
		System.arraycopy(chars, off, chars, off + 1, count - index);
		chars[off] = ch;
		count++;
	}
	
	/**
	 * insertSpace opens a gap of str.count chars at index, and the copy fills it.
	 */
	public void insert(StrBuf str, int index) {
		insertSpace(str.count, index);
		System.arraycopy(str.chars, str.offset, chars, offset + index, str.count);
	}
	
	public void insert(String str, int index) {
		int len = str.length();
		insertSpace(len, index);
		str.getChars(0, len, chars, offset + index);
	}
	
	/**
	 * True only after destruct has cleared the buffer.
	 */
	public boolean isRecycleEligible() {
		return chars == null;
	}
	
	public int lastIndexOf(char ch) {
		int ret = -1;
		
		if(count > 0) {
			int i = count - 1;
			for(; ; i--) {
				if(i < 0) {
					break;
				}
				if(chars[offset + i] == ch) {
					ret = i;
					break;
				}
			}
		}
		
		return ret;
	}
	
	public int length() {
		return count;
	}
	
	public static StrBuf newInstance() {
		return (StrBuf)pool.newInstance();
	}
	
	/**
	 * Sizes a pooled instance to capacity chars; a capacity below the current count also shortens
	 * count.
	 */
	public static StrBuf newInstance(int capacity) {
		StrBuf str = (StrBuf)pool.newInstance();
		str.allocate(capacity, false);
		return str;
	}
	
	/**
	 * A null source gives null rather than an empty instance.
	 */
	public static StrBuf newInstance(StrBuf str) {
		if(str == null) {
			return null;
		}
		
		StrBuf ret = (StrBuf)pool.newInstance();
		ret.set(str);
		return ret;
	}
	
	public static StrBuf newInstance(String str) {
		if(str == null) {
			return null;
		}
		
		StrBuf ret = (StrBuf)pool.newInstance();
		ret.set(str);
		return ret;
	}
	
	public static StrBuf newInstance(char[] buffer, int offset, int len) {
		if(buffer == null) {
			return null;
		}
		
		StrBuf ret = (StrBuf)pool.newInstance();
		ret.set(buffer, offset, len);
		return ret;
	}
	
	/**
	 * Gives a reused instance a block again, since destruct left chars null.
	 */
	public void onRecycle() {
		allocate(0, false);
	}
	
	/**
	 * Accumulates the value as a negative number so that -2147483648 can be parsed, then negates
	 * it at the end for unsigned or '+' input. Parsing stops silently at the first non-digit:
	 * "12ab" gives 12, and "-42" goes -4, -42 and returns -42. An empty buffer, a non-digit right
	 * after the optional sign, or a lone "-" throws NumberFormatException.
	 */
	public int parseInt() {
		int res = 0;
		int len = this.length();
		if(len <= 0) {
			throw new NumberFormatException(toString());
		}
		
		boolean negativeSign = false;
		int i = 0;
		if(charAt(0) == '-') {
			negativeSign = true;
			i++;
		}
		else if(charAt(0) == '+') {
			i++;
		}
		
		int digit;
		if(i < len) {
			digit = charAt(i++) - '0';
			if(digit < 0 || digit > 9) {
				throw new NumberFormatException(toString());
			}
			
			res = -digit;
		}
		
		while(i < len && (digit = (charAt(i++) - '0')) >= 0 && digit <= 9) {
			res = res*10 - digit;
		}
		
		if(negativeSign) {
			// i <= 1 here means nothing was read after the '-', which happens only for the
			// one-char string "-".
			if(i <= 1) {
				throw new NumberFormatException(toString());
			}
		}
		else {
			res = -res;
		}
		
		return res;
	}
	
	public void replace(char findCh, char replaceCh) {
		for(int i = 0; i < count; i++) {
			if(chars[offset + i] == findCh) {
				chars[offset + i] = replaceCh;
			}
		}
	}
	
	/**
	 * Each match is resized in place, grown with insertSpace or shrunk with delete, and then
	 * overwritten. The search resumes after the written text, so the replacement is never matched
	 * again. With "a.b.c", "." and "--" the result is "a--b--c"; an empty findStr matches nothing.
	 */
	public void replace(StrBuf findStr, StrBuf replaceStr) {
		int findLen = findStr.length();
		int replaceLen = replaceStr.length();
		
		int i = 0;
		while(i != -1) {
			i = indexOf(findStr, i);
			if(i != -1) {
				if(findLen < replaceLen) {
					insertSpace(replaceLen - findLen, i);
				}
				else if(findLen > replaceLen) {
					delete(i, findLen - replaceLen);
				}
				
				replaceStr.getChars(0, replaceLen, chars, offset + i);
				i += replaceLen;
			}
		}
	}
	
	/**
	 * Same in-place algorithm as the StrBuf overload.
	 */
	public void replace(String findStr, String replaceStr) {
		int findLen = findStr.length();
		int replaceLen = replaceStr.length();
		
		int i = 0;
		while(i != -1) {
			i = indexOf(findStr, i);
			if(i != -1) {
				if(findLen < replaceLen) {
					insertSpace(replaceLen - findLen, i);
				}
				else if(findLen > replaceLen) {
					delete(i, findLen - replaceLen);
				}
				
				replaceStr.getChars(0, replaceLen, chars, offset + i);
				i += replaceLen;
			}
		}
	}
	
	/**
	 * Copying from itself is skipped. count is set before allocate so that allocate does not
	 * truncate it. An empty or block-less source leaves this instance sized but uncopied.
	 */
	public void set(StrBuf str) {
		if(str != null && str != this) {
			count = str.count;
			allocate(count, false);
			
			if(str.chars == null || count == 0) {
				return;
			}
			
			System.arraycopy(str.chars, str.offset, chars, offset, count);
		}
	}
	
	public void set(StrBuf str, int start, int len) {
		if(str != null) {
			count = len;
			allocate(count, false);
			
			if(str.chars == null || count == 0) {
				return;
			}
			
			System.arraycopy(str.chars, start + str.offset, chars, offset, count);
		}
	}
	
	public void set(String str) {
		if(str != null) {
			count = str.length();
			allocate(count, false);
			
			int coff = offset;
			for(int i = 0; i < count; i++) {
				chars[coff++] = str.charAt(i);
			}
		}
	}
	
	public void set(String str, int start, int len) {
		if(str != null) {
			count = len;
			allocate(count, false);
			
			int coff = offset;
			for(int i = 0; i < count; i++) {
				chars[coff++] = str.charAt(start + i);
			}
		}
	}

	/**
	 * A range running past the end of buffer is cut short: with a 10-char buffer, start 8 and len
	 * 5, overflow is 3 and only 2 chars are copied.
	 */
	public void set(char[] buffer, int start, int len) {
		count = len;
		allocate(count, false);
		
		int overflow = len + start - buffer.length;
		if(overflow > 0) {
			count -= overflow;
		}
		
		System.arraycopy(buffer, start, chars, offset, count);
	}
	
	public void setBuffer(Object buffer) {
		chars = (char[])buffer;
	}

	public void setBufferOffset(int offset) {
		this.offset = offset;
	}

	public void setBufferSize(int size) {
		capacity = size;
	}
	
	public void setCharAt(int i, char ch) {
		chars[offset + i] = ch;
	}
	
	/**
	 * Grows storage if needed but does not clear the chars between the old and new length.
	 */
	public void setLength(int count) {
		ensureCapacity(count);
		this.count = count;
	}
	
	public StrBuf substring(int start) {
		return substring(start, count - start);
	}
	
	/**
	 * A negative start is clamped to 0 and len to the chars remaining. An empty result (start at
	 * or past count, or len 0 or below) is null instead of an empty StrBuf. The result is a new
	 * pooled instance.
	 */
	public StrBuf substring(int start, int len) {
		if(start < 0) {
			start = 0;
		}
		
		if(start >= count || len <= 0) {
			return null;
		}
		if(start + len > count) {
			len = count - start;
		}
		
		StrBuf ret = newInstance(len);
		System.arraycopy(chars, start + offset, ret.chars, ret.offset, len);
		ret.count = len;
		
		return ret;
	}
	
	/**
	 * Keeps only the low 8 bits of each char, so values above 255 are narrowed.
	 */
	public byte[] toByteArray() {
		byte[] bytes = new byte[count];
		int i = 0;
		int cofx = offset;
		while(i < count) {
			bytes[i++] = (byte)chars[cofx++];
		}
		return bytes;
	}
	
	public char[] toCharArray() {
		char[] ret = new char[count];
		System.arraycopy(chars, offset, ret, 0, count);
		return ret;
	}
	
	/**
	 * Expects three ';'-separated decimal parts read through parseInt, and returns -1 when the
	 * split reports any other count.
	 */
	public int toColor() {
		int hex = -1;
		int len = StringUtil.splitToArray(this, ';', (char)0, (char)0, colorParts);
		if(len == 3) {
			hex = Color.getColor(colorParts[0].parseInt(), colorParts[1].parseInt(), colorParts[2].parseInt());
			colorParts[0].destruct();
			colorParts[1].destruct();
			colorParts[2].destruct();
		}		
		return hex;
	}
	
	/**
	 * Changes only ASCII 'A' to 'Z' (codes 65 to 90), like equalsIgnoreCase.
	 */
	public void toLowerCase() {
		int i = offset;
		int end = offset + count;
		while(i < end) {
			int ch = chars[i];
			if(ch <= 90 && ch >= 65) {
				chars[i] = (char)(ch + 32);
			}
			i++;
		}
	}
	
	public String toString() {
		return chars != null ? new String(chars, offset, count) : "";
	}
	
	/**
	 * end is exclusive, and both bounds count from the string's first char.
	 */
	public String toString(int start, int end) {
		return chars != null ? new String(chars, offset + start, end - start) : "";
	}
	
	public void toUpperCase() {
		int i = offset;
		int end = offset + count;
		while(i < end) {
			char ch = chars[i];
			if(ch >= 'a' && ch <= 'z') {
				chars[i] = (char)(ch - 'a' + 'A');
			}
			i++;
		}
	}
	
	public void trim() {
		trimLead(" \t\n\r");
		trimTrail(" \t\n\r");
	}
	
	public void trim(String trimChars) {
		trimLead(trimChars);
		trimTrail(trimChars);
	}
	
	public void trimLead() {
		trimLead(" \t\n\r");
	}
	
	/**
	 * Counts the leading chars found in trimChars and removes them with a single delete.
	 */
	public void trimLead(String trimChars) {
		if(count == 0) {
			return;
		}
		
		int i = 0;
		while(i < count) {
			if(trimChars.indexOf(chars[offset + i]) == -1) {
				break;
			}
			i++;
		}
		
		if(i > 0) {
			delete(0, i);
		}
	}
	
	public void trimTrail() {
		trimTrail(" \t\n\r");
	}
	
	/**
	 * count is stepped back to the last char kept, or to -1 when every char is trimmed, and the
	 * final increment turns that index into a length. For "ab  " the loop visits indices 3, 2 and
	 * 1, stops on 'b' and ends with count 2.
	 */
	public void trimTrail(String trimChars) {
		if(count == 0) {
			return;
		}
		
		do {
			count--;
		} while(count >= 0 && trimChars.indexOf(chars[offset + count]) != -1);
		count++;
	}
	
	/**
	 * Removes each "/../" together with the path segment before it, searching again from the start
	 * after each removal. "/a/b/../c" becomes "/a/c". When no '/' precedes the segment, start is
	 * clamped to 0, so "a/../b" becomes "b".
	 */
	public void trimTwoDot() {
		int idx = indexOf("/../");
		while(idx != -1) {
			int len = 4;
			int start = idx - 1;
			while(start >= 0 && chars[offset + start] != '/') {
				start--;
				len++;
			}
			if(start < 0) {
				start = 0;
			}
			delete(start, len);
			idx = indexOf("/../");
		}
	}
	
	/**
	 * Works on the non-positive value so that Integer.MIN_VALUE, whose positive form overflows, is
	 * handled; value % 10 then lies between -9 and 0, and its negation indexes digits. The 33
	 * slots leave room for the digits and a sign, and deleteFirst(i) shifts them to the front. For
	 * 305 the digits land in slots 30 to 32, and deleteFirst(30) leaves "305".
	 */
	public void valueOf(int value) {
		int i = 32;
		boolean negative;
		
		setLength(33);
		
		if(value < 0) {
			negative = true;
		}
		else {
			negative = false;
			value = -value;
		}
		
		// digits are written backwards from the end of the 33-char buffer
		while(value <= -10) {
			chars[i + offset] = digits[-(value % 10)];
			value /= 10;
			i--;
		}
		chars[i + offset] = digits[-value];
		if(negative) {
			chars[--i + offset] = '-';
		}
		
		deleteFirst(i);
	}
	
	//////////////////////////////////////////////////
	// Private methods
	//////////////////////////////////////////////////
	
	private void allocate(int capacity, boolean softalloc) {
		if(capacity < count) {
			count = capacity;
		}
		
		if(capacity == 0) {
			capacity = 1;
		}
		
		if(this.capacity != capacity) {
			Application._allocBlock(this, capacity, softalloc);
		}
	}
	
	/**
	 * Grows to len + 32 with softalloc set, so consecutive single-char appends do not reallocate
	 * each time.
	 */
	private void ensureCapacity(int len) {
		if(len > capacity) {
			allocate(len + 32, true);
		}
	}
	
	/**
	 * Shifts the tail from pos right by len and increases count. The gap keeps whatever chars were
	 * already there, so callers must overwrite it.
	 */
	private void insertSpace(int len, int pos) {
		int newCount = count + len;
		ensureCapacity(newCount);
		System.arraycopy(chars, offset + pos, chars, offset + pos + len, count - pos);
		count = newCount;
	}
	
	//////////////////////////////////////////////////
	// Symbols
	//////////////////////////////////////////////////
	
	private static final char[] digits = {
		'0' , '1' , '2' , '3' , '4' , '5' ,
		'6' , '7' , '8' , '9'
	};
	
	/**
	 * Scratch slots that StringUtil.splitToArray fills in toColor; because the array is static,
	 * all instances share it.
	 */
	private static StrBuf[] colorParts = new StrBuf[3];
	
}
