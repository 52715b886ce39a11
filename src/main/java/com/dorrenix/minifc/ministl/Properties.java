/*
 * Holds string settings as StrBuf key/value pairs in a HashMap. They are read from a text
 * resource, and values saved on the device override them. load resolves the resource name and
 * calls loadFromResource, which detects a byte order mark, reads lines with readLine, joins
 * continuation lines, expands {name} references and stores each pair through putProperty, then
 * applies records from the matching RMS store. save writes only entries that differ from a fresh
 * parse of the resource. The map owns its keys and values: replacing or clearing destroys them.
 */
package com.dorrenix.minifc.ministl;

import com.dorrenix.minifc.miniawt.Application;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Properties extends HashMap {
	public static final int WRITE_BACK_WHOLE_FILE = 0;
	public static final int WRTTE_DIFF_TO_RECORDSTORE = 1;
	
	public char propDelimiter;
	public char attriDelimiter;
	public char keyValDelimiter;
	public int savingMothod;
	/**
	 * Counted across every load and never reset by this class.
	 */
	public int commentLineNumber;
	/**
	 * Set by each readLine call; the caller uses it to tell a blank line (null, false) from the
	 * end of input (null, true).
	 */
	private boolean endOfFile;
	/**
	 * Static, so shared by all instances; string lookups copy the key here instead of allocating a
	 * StrBuf per call.
	 */
	private static StrBuf keyBuffer = StrBuf.newInstance();
	private static Attributes attributes = new Attributes();
	/**
	 * Non-null only while loadFromResource runs, so put records first-seen keys only during a
	 * load.
	 */
	private ArrayList newKeys;
	/**
	 * Also picks the record store name, so save needs it set by load or setFileName.
	 */
	private String fileName;
	
	// Returns 0 for plain text, 1 for UTF-16 LE, 2 for UTF-16 BE and 3 for UTF-8 (by byte order mark).
	private static int detectEncoding(InputStream sr) {
		int encodingType = 0;
		
		try {
			// Mark then reset leaves the byte order mark in the stream; loadFromResource later
			// drops the decoded mark from the first line.
			sr.mark(4);
			int len;
			byte[] head = new byte[3];
			len = sr.read(head);
			if (len >= 2) {
				if (head[0] == (byte)0xFF && head[1] == (byte)0xFE) {
					encodingType = 1;
				}
				else if (head[0] == (byte)0xFE && head[1] == (byte)0xFF) {
					encodingType = 2;
				}
				else {
					encodingType = 0;
				}
			} else {
				encodingType = 0;
			}

			// Checked after the two-byte marks, so a UTF-8 mark (EF BB BF) overrides the
			// plain-text result.
			if (len >= 3) {
				if (head[0] == (byte)0xEF && head[1] == (byte)0xBB && head[2] == (byte)0xBF) {
					encodingType = 3;
				}
			}
			sr.reset(); 
		} catch (IOException e) {
		}
		return encodingType;
	}
	
	public Properties() {
		this('=', ',', ':');
	}
	
	public Properties(char propDelimiter, char attriDelimiter, char keyValDelimiter) {
		super(256);
		// propDelimiter separates key and value both in resource lines and in saved records; the
		// defaults make lines look like "key=value".
		savingMothod = WRTTE_DIFF_TO_RECORDSTORE;
		this.propDelimiter = propDelimiter;
		this.attriDelimiter = attriDelimiter;
		this.keyValDelimiter = keyValDelimiter;
	}
	
	private int findRecordId(RecordStore rs, StrBuf key) {
		try {
			// Linear scan that decodes every record; a record matches when its text starts with
			// the key and the delimiter that follows it.
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				int id = re.nextRecordId();
				byte[] data = rs.getRecord(id);
				StrBuf sb = StrBuf.newInstance(new String(data));
				int pos = sb.indexOf(key.toString() + propDelimiter);
				sb.destruct();
				if (pos == 0) {
					return id;
				}
			}
		} catch (RecordStoreException e1) {
			e1.printStackTrace();
		}
		// Also returned on a store error, which makes save add a new record.
		return -1;
	}
	
	// A CR (carriage return) by itself ( 0x0D or 
	// \r), 
	// a basic LF (line feed) with no CR (0x0A or 
	//\n), 
	// or a CR+LF sequence (0x0D0A).
	private StrBuf readLine(InputStreamReader sr, int encodingType) {
		// A CR+LF ending stops at the CR, so the next call reads an empty line at the LF and
		// returns null without setting endOfFile.
		StrBuf temp = StrBuf.newInstance(256);
		int cha, cha2;
		boolean bigEndian;
		try {
			endOfFile = false;
			if (encodingType == 0 || encodingType == 3) {
				while ((cha = sr.read()) != -1) {
					if ((char)cha == 0x0D || (char)cha == 0x0A)
						break;
					temp.append((char)cha);
				}
				if (cha == -1)
					endOfFile = true;
				
			} else {
				// Each pair of values read is combined as low | high << 8, with the pair swapped
				// first for big-endian; only the low value is tested for CR or LF.
				bigEndian = encodingType == 2;
				for (;;) {
					cha = sr.read();
					cha2 = sr.read();
					if (cha == -1 || cha2 == -1) {
						endOfFile = true;
						break;
					}
					if (bigEndian) {
						int tmp = cha;
						cha = cha2;
						cha2 = tmp;
					}
					if ((char)cha == 0x0D || (char)cha == 0x0A)
						break;
					temp.append((char)(cha | (cha2 << 8)));
				}
			}
			// An empty line comes back as null; a line holding only a "//" comment comes back as
			// an empty, non-null StrBuf.
			if (temp.length() == 0) {
				temp.destruct();
				temp = null;
			} else {
				int pos = temp.indexOf("//", 0);
				if (pos != -1) {
					temp.setLength(pos);
				}
				temp.trim();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return temp;
	}
	
	private String getRecordStoreName() {
		// Builds "<applicationName>:<base name>", stripping directories and extension, so
		// "/res/ui/main.txt" gives "main".
		StrBuf name = StrBuf.newInstance(OsUtil.applicationName);
		name.append(':');
		StrBuf sb = StrBuf.newInstance(fileName);
		int pos = sb.lastIndexOf('/');
		if (pos != -1)
			sb.deleteFirst(pos + 1);
		pos = sb.lastIndexOf('.');
		if (pos != -1)
			sb.deleteLast(sb.length() - pos);
		name.append(sb);
		int len = name.length();
		// Longer names lose half the excess from each end; a 26-character name drops 3 at the
		// front and 3 at the back, giving 20.
		if (len > 20) {
			int delta = len - 20;
			name.deleteFirst(delta >> 1);
			name.deleteLast(delta >> 1);
		}
		String result = name.toString();
		sb.destruct();
		name.destruct();
		return result;
	}
	
	/**
	 * Returns true when an existing value was replaced; then the old value and the passed key are
	 * destroyed, so callers must not reuse that key.
	 */
	private boolean putProperty(StrBuf key, StrBuf value) {
		boolean replace = false;
		if (containsKey(key)) {
			StrBuf oldv = (StrBuf)get(key);
			put(key, value);
			oldv.destruct();
			key.destruct();
			replace = true;
		} else {
			put(key, value);
		}
		return replace;
	}
	
	private boolean loadFromResource(String fileName, boolean includeRecordStore, ArrayList newKeys) {
		StrBuf line;
		StrBuf key,value;
		boolean bBOM = true;
		
		this.setFileName(fileName);
		
		InputStream sr;
		sr = Application.getResourceAsStream(this.fileName);
		if (sr != null) {
			int encodingType;
			// detectEncoding needs mark and reset, so streams without them are wrapped.
			if (!sr.markSupported())
				sr = new BufferedInputStream(sr);
			encodingType = detectEncoding(sr);
			InputStreamReader isr = null;
			try {
				if (encodingType == 3) {
					isr = new InputStreamReader(sr, "UTF-8");
				} else {
					isr = new InputStreamReader(sr);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			this.newKeys = newKeys;
			for (;;) {
				line = readLine(isr, encodingType);
				// Null before end of input is a blank line and is skipped; null at the end stops
				// the loop.
				if (line == null) {
					if (endOfFile)
						break;
					continue;
				}
				// The first non-null line of any marked file starts with the decoded mark
				// character, which is removed here.
				if (bBOM) {
					if (encodingType != 0)
						line.deleteFirst(1);
					bBOM = false;
				}
				if (line.length() > 0) {
					for (;;) {
						//check for multilines
						int p = line.length() - 1;
						// A trailing backslash joins the next non-blank line: "a=1,\" followed by
						// "b=2" becomes "a=1,b=2".
						boolean multipleLines = line.lastIndexOf('\\') == p;
						if (!multipleLines)
							break;
						StrBuf ln = readLine(isr, encodingType);
						if (ln != null) {
							line.delete(p, 1);
							line.append(ln);
							ln.destruct();
						} else if (endOfFile)
							break;
					}					
				}
				// A line whose first character is '#', or that is empty once a "//" comment or the
				// byte order mark is removed, is counted and skipped.
				if (line.length() == 0 || line.charAt(0) == '#') {
					commentLineNumber++;
					line.destruct();
					continue;
				}
				
				boolean recursive;
				do {
					recursive = false;
					// Only the first '{' and first '}' are examined, so an unknown name ends
					// expansion even if later braces name a known key; continue jumps to the loop
					// test with recursive false.
					int p1 = line.indexOf('{');
					int p2 = line.indexOf('}');
					if (p1 == -1 || p2 == -1 || p1 >= p2)
						continue;
					// substring takes a start and a length; with "icon={base}/a.png" and base=/img
					// loaded earlier, the key is "base" and the line becomes "icon=/img/a.png".
					key = line.substring(p1 + 1, p2 - p1 - 1);
					key.trim();
					value = (StrBuf)get(key);
					if (value != null) {
						StrBuf whole = line.substring(p1, p2 - p1 + 1);
						line.replace(whole, value);
						whole.destruct();
						key.destruct();
						recursive = true;
					} else {
						key.destruct();
					}
				} while (recursive);
				
				key = StrBuf.newInstance();
				value = StrBuf.newInstance();
				// A later line with the same key replaces the earlier value through putProperty.
				StringUtil.getKeyAndValue(line, propDelimiter, key, value);
				putProperty(key, value);
				line.destruct();
				// Handles a last line that ends without CR or LF.
				if (endOfFile)
					break;
			}
			try {
				isr.close();
				sr.close();
			} catch (IOException err) {
				err.printStackTrace();
			}
		} else {
			Application.throwException("Error: can not find resource: " + fileName);
			return false;
		}		
		if (includeRecordStore) {
			RecordStore rs = null;
			try {
				try {
					// Opened without creating, so a missing store is skipped and only the resource
					// values remain.
					rs = RecordStore.openRecordStore(getRecordStoreName(), false, RecordStore.AUTHMODE_PRIVATE, false);						
				} catch (RecordStoreNotFoundException e) {
				}
				
				if (rs != null) {
					RecordEnumeration re = rs.enumerateRecords(null, null, false);
					while (re.hasNextElement()) {
						int id = re.nextRecordId();
						byte[] data = rs.getRecord(id);
						StrBuf sb = StrBuf.newInstance(new String(data));
						key = StrBuf.newInstance();
						value = StrBuf.newInstance();
						StringUtil.getKeyAndValue(sb, propDelimiter, key, value);
						// Saved records override values read from the resource.
						putProperty(key, value);
						sb.destruct();
					}
					rs.closeRecordStore();
				}
			} catch (RecordStoreException e1) {
				e1.printStackTrace();
			}
		}
		this.newKeys = null;
		return true;
	}
	
	public void clear() {
		StrBuf key, val;
		Enumeration iter = keys();
		while (iter.hasMoreElements()) {
			key = (StrBuf)iter.nextElement();
			val = (StrBuf)get(key);
			key.destruct();
			val.destruct();
		}
		// keyBuffer is shared by every instance, so it is emptied here too.
		keyBuffer.clear();
		super.clear();
	}
	
	public StrBuf getProperty(StrBuf key) {
		return (StrBuf)get(key);
	}
	
	public StrBuf getProperty(String key) {
		keyBuffer.set(key);
		return getProperty(keyBuffer);
	}
	
	public StrBuf getPropertyAttribute(String key, String attribute) {
		StrBuf value = getProperty(key);
		if (value == null)
			return null;
		attributes.load(value);
		// The result is a new StrBuf the caller owns; the shared attributes are cleared for the
		// next call.
		StrBuf result = StrBuf.newInstance(attributes.getAttribute(attribute));
		attributes.clear();
		return result;
	}
	
	public boolean getPropertyAttributeBool(String key, String attribute) {
		return getPropertyAttributeBool(key, attribute, false);
	}
	
	public boolean getPropertyAttributeBool(String key, String attribute, boolean defaultValue) {
		StrBuf value = getProperty(key);
		if (value != null) {
			attributes.load(value);
			defaultValue = attributes.getAttributeBool(attribute, defaultValue);
			attributes.clear();
		}
		return defaultValue;
	}
	
	public int getPropertyAttributeColor(String key, String attribute) {
		return getPropertyAttributeColor(key, attribute, 0);
	}
	
	public int getPropertyAttributeColor(String key, String attribute, int defaultValue) {
		StrBuf value = getProperty(key);
		if (value != null) {
			attributes.load(value);
			defaultValue = attributes.getAttributeColor(attribute, defaultValue);
			attributes.clear();
		}
		return defaultValue;
	}
	
	public float getPropertyAttributeFloat(String key, String attribute) {
		return getPropertyAttributeFloat(key, attribute, 0);
	}
	
	public float getPropertyAttributeFloat(String key, String attribute, float defaultValue) {
		StrBuf value = getProperty(key);
		if (value != null) {
			attributes.load(value);
			defaultValue = attributes.getAttributeFloat(attribute, defaultValue);
			attributes.clear();
		}
		return defaultValue;
	}
	
	public int getPropertyAttributeInt(String key, String attribute) {
		return getPropertyAttributeInt(key, attribute, 0);
	}
	
	public int getPropertyAttributeInt(String key, String attribute, int defaultValue) {
		StrBuf value = getProperty(key);
		if (value != null) {
			attributes.load(value);
			defaultValue = attributes.getAttributeInt(attribute, defaultValue);
			attributes.clear();
		}
		return defaultValue;
	}
	
	public boolean getPropertyBool(String key, boolean defaultValue) {
		keyBuffer.set(key);
		StrBuf value = getProperty(keyBuffer);
		// Only the exact text "TRUE" or "FALSE" is matched; other text goes through parseInt, so
		// "1" gives true and "0" false.
		if (value == null || value.equals(""))
			return defaultValue;
		else if (value.equals("TRUE"))
			return true;
		else if (value.equals("FALSE"))
			return false;		
		return (value.parseInt() != 0);
	}
	
	public float getPropertyFloat(String key, float defaultValue) {
		keyBuffer.set(key);
		StrBuf value = getProperty(keyBuffer);
		if (value == null || value.equals(""))
			return defaultValue;
		// Float.parseFloat throws NumberFormatException on text that is not a number.
		return Float.parseFloat(value.toString());
	}
	
	public int getPropertyInt(String key, int defaultValue) {
		keyBuffer.set(key);
		StrBuf value = getProperty(keyBuffer);
		if (value == null || value.equals(""))
			return defaultValue;
		return value.parseInt();
	}
	
	public boolean load(String packageName, String fileName) {
		return load(packageName, fileName, null, false);
	}
	
	public boolean load(String packageName, String fileName, ArrayList newKeys) {
		return load(packageName, fileName, newKeys, false);
	}
	
	public boolean load(String packageName, String fileName, ArrayList newKeys, boolean append) {
		fileName = StringUtil.makeFullResourceName(packageName, fileName);
		return loadFromResource(fileName, true, newKeys);
	}
	
	public int propertyNumber() {
		return size();
	}

	public Object put(Object key, Object value) {
		// Keys that already exist are not added, so newKeys lists each key once, in first-seen
		// order.
		if (newKeys != null && !containsKey(key))
			newKeys.addElement(key);
		return super.put(key, value);
	}
	
	public Object remove(Object key) {
		return super.remove(key);
	}
	
	public void removeProperty(StrBuf key) {
		remove(key);
	}
	
	public void save() {
		if (this.fileName != null) {
			// Reparses the resource alone, without records, as the baseline to compare against.
			Properties refprops = new Properties(propDelimiter, attriDelimiter, keyValDelimiter);
			refprops.loadFromResource(fileName, false, null);
			try {
				RecordStore rs = RecordStore.openRecordStore(getRecordStoreName(), true, RecordStore.AUTHMODE_PRIVATE, true);
				StrBuf key, val;
				
				Enumeration iter = keys();
				while (iter.hasMoreElements()) {
					key = (StrBuf)iter.nextElement();
					val = getProperty(key);
					
					// Keys missing from the resource or holding a different value are written as
					// "key<delimiter>value", overwriting their record when findRecordId finds one.
					boolean neededToSave = false;
					if (refprops.get(key) == null)
						neededToSave = true;
					else if (!val.equals(refprops.getProperty(key))) {
						neededToSave = true;
					}
					if (neededToSave) {
						int id = findRecordId(rs, key);
						try {
							StrBuf sb = StrBuf.newInstance(key);
							sb.append(propDelimiter);
							sb.append(val);
							int len = sb.length();
							byte[] data = sb.toByteArray();
							if (id != -1) {
								rs.setRecord(id, data, 0, len);
							} else {
								rs.addRecord(data, 0, len);
							}
							sb.destruct();
						} catch (RecordStoreException e) {
							e.printStackTrace();
						}
					}
				}
				// Deletes records for removed keys and stale ones: with "a=1" in the file and a
				// saved "a=2", setting a back to 1 writes nothing above and deletes the "a=2"
				// record here.
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				while (re.hasNextElement()) {
					int id = re.nextRecordId();
					byte[] data = rs.getRecord(id);
					StrBuf sb = StrBuf.newInstance(new String(data));
					key = StrBuf.newInstance();
					val = StrBuf.newInstance();
					StringUtil.getKeyAndValue(sb, propDelimiter, key, val);
					sb.destruct();
					StrBuf oldvalue = getProperty(key);
					if (oldvalue == null || !oldvalue.equals(val)) {
						rs.deleteRecord(id);
					}
					key.destruct();
					val.destruct();
				}
				rs.closeRecordStore();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
			refprops.clear();
		}
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public void setFileName(String packageName, String fileName) {
		// Gives the same name as load, so save can target a resource that was never loaded.
		fileName = StringUtil.makeFullResourceName(packageName, fileName);
		this.fileName = fileName;
	}
	
	public void setProperty(String key, String value) {
		putProperty(StrBuf.newInstance(key), StrBuf.newInstance(value));
	}
	
	public void setPropertyAttribute(String key, String attribute, String value) {
		// Does nothing for a missing key; otherwise the whole value is rebuilt from the attributes
		// and the old value is destroyed by putProperty.
		StrBuf keyvalue = getProperty(key);
		if (keyvalue == null)
			return;
		attributes.load(keyvalue);
		attributes.setAttribute(attribute, value);
		putProperty(StrBuf.newInstance(key), attributes.convertToString());
		attributes.clear();
	}
	
	public void unload() {
		clear();
		// With fileName null, later save calls do nothing.
		fileName = null;
	}
}
