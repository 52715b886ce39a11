/*
 * Part of the J2ME-on-Android layer (stubs/): outside code that the repository does not hold,
 * written here from its callers.
 */
package javax.microedition.media;

public interface PlayerListener {

	void playerUpdate(Player player, String event, Object eventData);
}
