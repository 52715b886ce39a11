/*
 * Wraps one MIDP media Player for a named sound file and tracks its state in status, which changes
 * only after a player call returns without an exception. A preloaded sound creates its player in
 * the constructor and keeps it. Otherwise play and loop create the player on demand, and
 * playerUpdate closes it at end of media or on stop, so the next play builds a fresh one. The
 * static enabled flag, set through Speaker.setSwitch, silences every instance at once.
 */
package com.dorrenix.minifc.miniawt.sound;

import com.dorrenix.minifc.ministl.StrBuf;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Sound resource class, manages sound resource
 *
 */
public class Sound implements PlayerListener {
	public static final int PLAY_ONCE = 0;
	public static final int PLAY_ENDLESS = 1;
	public static final int SOUND_STOPPED = 0;
	public static final int SOUND_PAUSED = 1;
	public static final int SOUND_PLAYING = 2;
	static boolean enabled = true;

	public int playMode;
	public Player player;

	public StrBuf fileName = StrBuf.newInstance();
	public int status;

	private boolean preloaded;

	public Sound(String name, boolean preload) {
		preloaded = preload;
		fileName.set(name);

		if (preloaded)
			createPlayer();
	}

	/**
	 * Registers this object as the listener so that playerUpdate receives the end-of-media and
	 * stop events.
	 */
	private void createPlayer() {
		player = Manager.createPlayer(fileName.toString());
		
		if (player != null) {
			player.realize();
			player.prefetch();
			player.addPlayerListener(this);
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.removePlayerListener(this);
	
			player.close();
			player = null;
		}
	}
	
	public static Sound loadSound(String soundName) {
		return loadSound(soundName, true);
	}
	
	public static Sound loadSound(String soundName, boolean preload) {
		return new Sound(soundName, preload);
	}

	public void destruct() {
		releasePlayer();

		if (fileName != null) {
			fileName.destruct();
			fileName = null;
		}
	}

	public boolean isPlaying() {
		return enabled && player != null && status == SOUND_PLAYING;
	}

	public void loop() {
		if (!preloaded && player == null)
			createPlayer();

		if (!enabled || player == null || status == SOUND_PLAYING)
			return;

		// A loop count of -1 repeats without end, and playMode records the mode so that resume can
		// choose loop over play.
		player.setLoopCount(-1);
		
		// An exception from start is swallowed and leaves status and playMode unchanged.
		try {
			player.start();
			status = SOUND_PLAYING;
			playMode = PLAY_ENDLESS;
		} catch (Exception exception) {
		}
	}

	public void pause() {
		if (!enabled || status != SOUND_PLAYING || player == null)
			return;

		try {
			player.pause();
			status = SOUND_PAUSED;
		} catch (Exception exception) {
		}
	}

	public void play() {
		if (!preloaded && player == null)
			createPlayer();

		if (!enabled || player == null || status == SOUND_PLAYING)
			return;

		player.setLoopCount(1);

		try {
			player.start();
			status = SOUND_PLAYING;
			playMode = PLAY_ONCE;
		} catch (Exception exception) {
		}
	}

	public void playerUpdate(Player player, String event, Object eventData) {
		// For PLAY_ENDLESS the status stays SOUND_PLAYING at end of media; only a one-shot sound
		// is marked stopped.
		if (event.equals("endOfMedia")) {
			if (playMode == PLAY_ONCE)
				status = SOUND_STOPPED;
			
			if (!preloaded)
				releasePlayer();
		}
		else if (event.equals("stopped")) {
			if (!preloaded)
				releasePlayer();
		}
	}

	public void resume() {
		// Sound was paused
		if (!enabled || status != SOUND_PAUSED)
			return;

		// Restarts through loop or play, which get past their SOUND_PLAYING check because the
		// status is SOUND_PAUSED.
		if (playMode == PLAY_ENDLESS)
			loop();
		else
			play();
	}

	public void stop() {
		if (!enabled || player == null || status == SOUND_STOPPED)
			return;

		try {
			player.stop();
			status = SOUND_STOPPED;
		} catch (Exception exception) {
		}
	}
}
