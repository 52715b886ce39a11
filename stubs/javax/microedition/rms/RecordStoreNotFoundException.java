/*
 * Part of the J2ME-on-Android layer (stubs/): outside code that the repository does not hold,
 * written here from its callers.
 */
package javax.microedition.rms;

public class RecordStoreNotFoundException extends RecordStoreException {

	/**
	 * Unlike MIDP, which also has a no-argument constructor, this stub has only this one.
	 */
	public RecordStoreNotFoundException(String message) {
		super(message);
	}
}
