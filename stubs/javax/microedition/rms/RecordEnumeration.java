/*
 * Part of the J2ME-on-Android layer (stubs/): outside code that the repository does not hold,
 * written here from its callers. It walks the record ids that a store held when it was made.
 */
package javax.microedition.rms;

public class RecordEnumeration {

	private final Integer[] ids;
	private int next;

	RecordEnumeration(Integer[] ids) {
		this.ids = ids;
	}

	public boolean hasNextElement() {
		return next < ids.length;
	}

	public int nextRecordId() {
		// Past the end this throws ArrayIndexOutOfBoundsException, not MIDP's
		// InvalidRecordIDException.
		return ids[next++];
	}
}
