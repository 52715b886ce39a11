/*
 * Part of the J2ME-on-Android layer (stubs/): outside code that the repository does not hold,
 * written here from its callers. There is no audio device here: players are stand-ins.
 */
package javax.microedition.media;

public class Manager {

	public static Player createPlayer(String locator) {
		// The locator is ignored and creation never fails, unlike MIDP's MediaException.
		return new Player();
	}
}
