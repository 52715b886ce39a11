/*
 * Provides a reversible character-substitution cipher over printable ASCII. It uses the cipher to
 * build and check a watermark made of an eight-hex-digit mask followed by the application name
 * enciphered with that mask. encryptString and decryptString shift each character in the range 33
 * to 126 by the same amounts in opposite directions, so decrypting with the same mask restores the
 * text.
 */
package com.dorrenix.minifc.ministl;

import com.dorrenix.minifc.miniawt.Application;

public class OsUtil {
	public final char CHR_LF = '\n';
	public final char CHR_CR = '\r';
	public static String applicationName;
	public static boolean legacyApplicationSupport = false;
	
	private static void applyCipher(StrBuf sb, String maskString, boolean encryptFlag) {
    	int nBias = encryptFlag ? +1 : -1;
    	int nLen;
    	char oneChar;
    	int oneInt;
    	int nDelta = 0;
    	
    	nLen = maskString.length();
    	for (int i = 0; i < nLen; i++) {
    		oneChar = maskString.charAt(i);
    		oneInt = oneChar;
    		if (oneInt < 0) oneInt += 256;
    		nDelta += oneInt;
    	}
    	
    	// The sum of the mask's character codes becomes a fixed offset of 10 to 41 added to every
    	// shift; for example, codes summing to 100 give 100 & 31 = 4, then 14.
    	nDelta &= 0x1F; // 0~31
    	nDelta += 10;   // 10~41
    	
    	nLen = sb.length();
    	char subChar;
    	int subInt;
    	int count = 0;
    	
    	for (int i = 0; i < nLen; i++) {
    		oneChar = sb.charAt(i);
    		oneInt = oneChar;
    		if (oneInt < 0) oneInt += 256;
    		if (oneInt >= 33 && oneInt <= 126) {
        		subChar = maskString.charAt(count);
        		subInt = subChar;
        		if (subInt < 0) subInt += 256;
        		
        		// Each mask character contributes its hex digit value, 0 to 15; any other
        		// character contributes 0.
        		if (subInt >= '0' && subInt <= '9') {
        			subInt -= '0';
        		}
        		else if (subInt >= 'a' && subInt <= 'f') {
        			subInt += 10;
        			subInt -= 'a';
        		}
        		else if (subInt >= 'A' && subInt <= 'F') {
        			subInt += 10;
        			subInt -= 'A';
        		}
        		else {
        			subInt = 0;
        		}
        		
        		oneInt += (subInt + nDelta) * nBias;
        		// Each shift is at most 15 + 41 = 56, below the range width of 94, so a single
        		// wrap keeps the result within 33..126.
        		if (oneInt > 126) {
        			oneInt -= 94;
        		}
        		else if (oneInt < 33) {
        			oneInt += 94;
        		}
        		
        		sb.setCharAt(i, (char) oneInt);
        		
        		// The mask position advances only on shifted characters and cycles back to the
        		// start, so spaces and control characters neither change nor consume mask
        		// positions.
        		count++;
        		if (count > maskString.length() - 1) count = 0;
    		}
    	}
	}
	
	public static void decryptString(StrBuf sb, String maskString) {
		applyCipher(sb, maskString, false);
	}
	
	public static void encryptString(StrBuf sb, String maskString) {
		applyCipher(sb, maskString, true);
	}
	    
    public static String generateAppWatermark() {
		// The low 32 bits of the current time seed the mask, so repeated calls can produce
		// different watermarks for the same name.
		int seed = (int) System.currentTimeMillis(); 
		String maskString = generateMaskString(seed);
		StrBuf encryptedAppName = StrBuf.newInstance(Application.getApplicationName());
		encryptString(encryptedAppName, maskString);
		String output = new StringBuffer()
			.append(maskString)
			.append(encryptedAppName)
			.toString();
		encryptedAppName.destruct();
		return output;
    }
    
    public static String generateMaskString(int seed) {
		String maskString = Integer.toHexString(seed);
		int len = maskString.length();
		// Pads to exactly eight characters with trailing zeros; for example, seed 255 gives "ff",
		// then "ff000000".
		if (len > 8) {
			maskString = maskString.substring(0, 8);
		}
		else if (len < 8) {
			for (int i = 0; i < (8 - len); i++) {
				maskString = new StringBuffer().append(maskString).append('0').toString();
			}
		}
		return maskString;
    }
    
    /**
     * Prints a stack trace carrying the message without propagating any exception to the caller.
     */
    public static void throwException(String msg) {
		try{
			throw new Exception(msg);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
    }

    public static boolean verifyAppWatermark(String watermark) {
		String cmpString = Application.getApplicationName();
		// The first eight characters are taken as the mask, matching the layout
		// generateAppWatermark produces; a watermark shorter than eight characters makes substring
		// throw.
		String maskChars = watermark.substring(0, 8);
		StrBuf encryptedName = StrBuf.newInstance(watermark.substring(8));
		OsUtil.decryptString(encryptedName, maskChars);
		String decryptedName = encryptedName.toString();
		encryptedName.destruct();
	
		// The comparison ignores case.
		if (decryptedName.equalsIgnoreCase(cmpString))
			return true;
		else 
			return false;
    }
}
