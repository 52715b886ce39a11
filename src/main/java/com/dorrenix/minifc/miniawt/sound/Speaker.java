/*
 * Keeps the sounds started through playSound or loopSound in channels, so that pauseAllSounds,
 * resumeAllSounds and stopAllSounds can reach them all. Pausing or resuming a single sound
 * delegates without touching the list.
 */
package com.dorrenix.minifc.miniawt.sound;

import com.dorrenix.minifc.ministl.ArrayList;

/**
 * Sound manager class, in charge of all sounds
 *
 */
public class Speaker {
	public ArrayList channels = new ArrayList(16);

	public boolean isSoundPlaying(Sound sound) {
		return sound.isPlaying();
	}

	public void loopSound(Sound sound) {
		// contains uses equals, which Sound does not override, so each Sound object is listed
		// once.
		if (!channels.contains(sound))
			channels.addElement(sound);
		sound.loop();
	}

	public void pauseAllSounds() {
		for (int idx = channels.size - 1; idx >= 0; idx--) {
			Sound sound = (Sound) channels.elementAt(idx);
			sound.pause();
		}
	}

	public void pauseSound(Sound sound) {
		sound.pause();
	}

	public void playSound(Sound sound) {
		if (!channels.contains(sound))
			channels.addElement(sound);
		sound.play();
	}

	public void resumeAllSounds() {
		for (int idx = channels.size - 1; idx >= 0; idx--) {
			Sound sound = (Sound) channels.elementAt(idx);
			sound.resume();
		}
	}

	public void resumeSound(Sound sound) {
		sound.resume();
	}
	
	public void setSwitch(boolean enabled) {
		Sound.enabled = enabled;
	}

	public void stopAllSounds() {
		for (int idx = channels.size - 1; idx >= 0; idx--) {
			Sound sound = (Sound) channels.elementAt(idx);
			sound.stop();
		}
		
		// Also shrinks the list back to its initial capacity of 16.
		channels.removeAllElements();
	}

	public void stopSound(Sound sound) {
		channels.removeElement(sound);
		sound.stop();
	}
}
