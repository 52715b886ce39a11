/*
 * Part of the J2ME-on-Android layer (stubs/): outside code that the repository does not hold,
 * written here from its callers.
 */
package javax.microedition.rms;

public class RecordStoreException extends Exception {

	/**
	 * Unlike MIDP, which also has a no-argument constructor, this stub has only this one.
	 */
	public RecordStoreException(String message) {
		super(message);
	}
}
