package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import main.GameScreen;

/**
 * One sound resource and its MMAPI player: the background music (GameMenu.bgmPlayer) or one
 * sound effect (GameMenu.soundEffects[i]). A missing or unplayable file leaves the player null,
 * and then every call does nothing.
 */
public final class SoundPlayer {

	/** Resource name as given, without the leading '/'. */
	public String soundName;
	/** Whether the sound repeats until stopped. */
	public boolean looping;
	private Player player;

	public SoundPlayer() {
	}

	/**
	 * Replaces the current sound with the resource name (resolved as "/" + name). kind 1 is
	 * MIDI, 2 is WAV.
	 */
	public void load(String name, boolean loop, int kind) {
		if (player != null) {
			// The old player is released before a new one is made.
			player.close();
			player = null;
		}
		soundName = name;
		looping = loop;
		try {
			// getResourceAsStream on a class needs a leading '/' to resolve from the resource
			// root.
			InputStream stream = "".getClass().getResourceAsStream(name.startsWith("/") ? name : "/" + name);
			if (stream != null) {
				// Any kind other than 1 is treated as WAV.
				player = Manager.createPlayer(stream, kind == 1 ? "audio/midi" : "audio/x-wav");
				player.realize();
			}
		} catch (Throwable e) {
			// Any failure, including realize, leaves no player, so later calls do nothing.
			player = null;
		}
	}

	/**
	 * Music: loads name unless it is already the current sound, then starts it. A sound that is
	 * playing goes on; one stopped by stop() resumes. The callers check the music flag.
	 */
	public void play(String name, boolean loop, int kind) {
		// The same name is not loaded again, so music that is already playing keeps its position.
		if (player == null || !name.equals(soundName)) {
			load(name, loop, kind);
		}
		start(loop, false);
	}

	/** Sound effect: plays the loaded sound from the start, once or looping, if sound is on. */
	public void play(boolean loop) {
		if (GameScreen.soundOn) {
			start(loop, true);
		}
	}

	public void stop() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
		}
	}

	/** The MMAPI player state (Player.STARTED is 400), or Player.CLOSED when nothing is loaded. */
	public int getState() {
		return player == null ? Player.CLOSED : player.getState();
	}

	private void start(boolean loop, boolean rewind) {
		if (player == null) {
			return;
		}
		try {
			if (player.getState() == Player.STARTED) {
				// Music already playing with the same loop setting continues untouched. A changed
				// setting needs stop first, because MMAPI rejects setLoopCount on a started
				// player.
				if (!rewind && loop == looping) {
					return;
				}
				player.stop();
			}
			looping = loop;
			// -1 repeats until stopped.
			player.setLoopCount(loop ? -1 : 1);
			if (rewind) {
				// Effects always start from the beginning; music resumes where stop() left it.
				player.setMediaTime(0);
			}
			player.start();
		} catch (Exception e) {
		}
	}
}
