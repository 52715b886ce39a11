/*
 * Splits, trims and parses StrBuf text. Every split goes through one static list that
 * splitIntoList empties and refills, so each call overwrites the previous call's pieces; split and
 * splitToArray copy them out, and strsplit wraps split for plain Strings.
 */
package com.dorrenix.minifc.ministl;

public class StringUtil {
	private static ArrayList strings = new ArrayList(64, "StringUtil._strings");
	
	/**
	 * Fills strings with trimmed pieces of src cut at split. Separators between quote characters
	 * are ignored. When contain is nonzero, a piece lacking it is appended, with the separator, to
	 * the previous piece: with contain '=', "x=1,2,y=3" gives "x=1,2" and "y=3".
	 */
	private static void splitIntoList(StrBuf src, char split, char contain, char quotes){
		strings.removeAllElements();
		if (src.length() == 0){
			return;
		}
		if (src.indexOf(split) == -1){
			StrBuf t = StrBuf.newInstance(src);
			t.trim();
			strings.addElement(t);
			return;
		}
		int j, start = 0, len = src.length();
		boolean inQuotes = false;
		for (int i = 0; i < len; i++){
			char c = src.charAt(i);
			if (quotes != 0 && c == quotes){
				inQuotes = !inQuotes;
			}
			if (c == split && !inQuotes){
				j = i - start;
				StrBuf strings2 = src.substring(start, j);
				if (contain != 0 && strings2.indexOf(contain) == -1){
					if (strings.size != 0){
						StrBuf sb = (StrBuf)strings.elementAt(strings.size - 1);
						sb.append(split);
						sb.append(strings2);
					}
				} else {
					strings.addElement(strings2);
				}
				start = i + 1;
			}
		}
		
		// The tail is added only if the loop produced a piece. Otherwise the list stays empty and
		// callers fall back to the whole src, as when every separator is inside quotes.
		if (strings.size != 0){
			StrBuf s = src.substring(start, len - start);
			if (s != null){
				if (contain != 0 && s.indexOf(contain) == -1){
					StrBuf sb = (StrBuf)strings.elementAt(strings.size - 1);
					sb.append(split);
					sb.append(s);
				} else {
					strings.addElement(s);
				}
			}
		}

		for (int i = 0; i < strings.size; i++) {
			StrBuf sb = (StrBuf)strings.elementAt(i);
			if (sb != null){
				sb.trim();
			}
		}
	}
	
	public static int atocolor(StrBuf s){
		s.trim(" \t\"()");
		return s.toColor();
	}
	
	public static void getKeyAndValue(StrBuf s, char split, StrBuf key, StrBuf value){
		int p = s.indexOf(split);
		// p <= 0 covers both a missing separator and one at the start: "=b" yields key "=b" and an
		// empty value, while "a=b" yields "a" and "b".
		if (p <= 0){
			key.set(s);
			value.set("");
		} else {
			key.set(s, 0, p);
			value.set(s, p + 1, s.length() - (p + 1));
		}
		key.trim();
		value.trim();
	}
	
	public static void getKeyAndValue(String s, char split, StrBuf key, StrBuf value){
		int p = s.indexOf(split);
		if (p <= 0){
			key.set(s);
			value.set("");
		} else {
			key.set(s, 0, p);
			value.set(s, p + 1, s.length() - (p + 1));
		}
		key.trim();
		value.trim();
	}
	
	/**
	 * Rejects any char whose low or high byte exceeds 0x7F; 0xE9, for example, fails on its low
	 * byte.
	 */
	public static boolean isANSIString(StrBuf s){
		char[] arr = (char[])s.getBuffer();
		for (int i = s.length(), idx = s.getBufferOffset(); i > 0; i--){
			char c = arr[idx++];
			if ((c & 0xFF) > 0x7F || c >> 8 > 0x7F){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns null for a null dst. Otherwise it joins src and dst, turns backslashes into slashes
	 * and collapses doubled slashes, then releases the temporary StrBuf.
	 */
	public static String makeFullResourceName(String src, String dst) {
		StrBuf output;
		String fullName;
		if (dst == null) {
			return null;
		}

		output = StrBuf.newInstance(src);
		output.append(dst);
		output.replace('\\', '/');
		output.trimTwoDot();
		output.replace("//", "/");
		fullName = output.toString();
		output.destruct();
		return fullName;
	}

	public static StrBuf[] split(StrBuf src, char split){
		return split(src, split, (char)0, (char)0);
	}
	
	public static StrBuf[] split(StrBuf src, char split, char must, char quotes){
		splitIntoList(src, split, must, quotes);
		if (strings.size == 0){
			return new StrBuf[] { StrBuf.newInstance(src) };
		}
		return (StrBuf[])strings.toArray(new StrBuf[strings.size]);
	}
	
	public static int splitToArray(StrBuf src, char split, char must, char quotes, StrBuf[] dest){
		splitIntoList(src, split, must, quotes);
		if (strings.size == 0){
			dest[0] = StrBuf.newInstance(src);
			return 1;
		}
		// dest is filled only when it can hold every piece; the piece count is returned either
		// way.
		if (dest.length >= strings.size){
			strings.toArray(dest);
		}
		return strings.size;
	}
	
	public static int splitToArray(StrBuf src, char split, StrBuf[] dest){
		return splitToArray(src, split, (char)0, (char)0, dest);
	}
	
	public static String[] strsplit(String src, char split) {
		StrBuf m = StrBuf.newInstance(src);
		StrBuf[] mm = split(m, split);
		String[] s = new String[mm.length];
		for (int i = 0; i < s.length; i++) {
			s[i] = mm[i].toString();
			mm[i].destruct();
		}
		m.destruct();
		return s;
	}
}
