/*
 * Splits a String into tokens separated by any char of a delimiter set. hasMoreTokens stores the
 * position after skipped delimiters in peekPosition. nextToken uses that stored value once and
 * resets it to -1; without one, it skips delimiters itself. With returnDelimiters true no
 * delimiters are skipped, and scanToken returns each delimiter as a one-char token. maxDelimiter
 * holds the highest delimiter char, so any larger char skips the indexOf lookup.
 */
package com.dorrenix.minifc.ministl;

import java.util.Enumeration;
import java.util.NoSuchElementException;

//////////////////////////////////////////////////
//Public classes
//////////////////////////////////////////////////

public class StringTokenizer implements Enumeration {
	
	private String input;
	private String delimiters;
	private boolean returnDelimiters;
	private int position = 0;
	private int end;
	private int peekPosition = -1;
	private char maxDelimiter;
	
	//////////////////////////////////////////////////
	// Public methods
	//////////////////////////////////////////////////
	
	public StringTokenizer(String input) {
		this(input, " \t\n\r\f", false);
	}
	
	public StringTokenizer(String input, String delimiters) {
		this(input, delimiters, false);
	}
	
	public StringTokenizer(String input, String delimiters, boolean returnDelimiters) {
		this.input = input;
		end = input.length();
		this.delimiters = delimiters;
		this.returnDelimiters = returnDelimiters;
		
		computeMaxDelimiter();
	}
	
	/**
	 * Counts from the current position without moving it. With input "a,b" and delimiters "," it
	 * gives 2, or 3 when delimiters are returned.
	 */
	public int countTokens() {
		int count = 0;
		for(int p = position; p < end; count++) {
			int start = skipDelimiters(p);
			if(start >= end) {
				break;
			}
			p = scanToken(start);
		}
		return count;
	}
	
	public boolean hasMoreElements() {
		return hasMoreTokens();
	}
	
	public boolean hasMoreTokens() {
		peekPosition = skipDelimiters(position);
		return peekPosition < end;
	}
	
	public Object nextElement() {
		return nextToken();
	}
	
	public String nextToken() {
		position = peekPosition >= 0 ? peekPosition : skipDelimiters(position);
		peekPosition = -1;
		if(position >= end) {
			throw new NoSuchElementException();
		}
		int start = position;
		position = scanToken(position);
		return input.substring(start, position);
	}
	
	//////////////////////////////////////////////////
	// Private methods
	//////////////////////////////////////////////////
	
	private int skipDelimiters(int start) {
		// The constructor accepts a null delimiter set, but it fails here on the first scan.
		if(delimiters == null) {
			throw new NullPointerException();
		}
		int pos = start;
		while(!returnDelimiters && pos < end) {
			char c = input.charAt(pos);
			if(c > maxDelimiter || delimiters.indexOf(c) < 0) {
				break;
			}
			pos++;
		}
		return pos;
	}
	
	private void computeMaxDelimiter() {
		if(delimiters == null) {
			maxDelimiter = 0;
			return;
		}
		char max = 0;
		for(int i = 0; i < delimiters.length(); i++) {
			char c = delimiters.charAt(i);
			if(max < c) {
				max = c;
			}
		}
		maxDelimiter = max;
	}
	
	private int scanToken(int start) {
		int pos = start;
		while(pos < end) {
			char c = input.charAt(pos);
			if(c <= maxDelimiter && delimiters.indexOf(c) >= 0) {
				break;
			}
			pos++;
		}
		// In returnDelimiters mode, a token that starts on a delimiter is that single delimiter;
		// without this step the position would never advance past it.
		if(returnDelimiters && start == pos) {
			char c = input.charAt(pos);
			if(c <= maxDelimiter && delimiters.indexOf(c) >= 0) {
				pos++;
			}
		}
		return pos;
	}
	
}
