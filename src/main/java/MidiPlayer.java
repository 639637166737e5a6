import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one song, the MIDI resource /<song>.mid, on the device's media player. One player sounds
 * at a time, so it is static.
 */
public final class MidiPlayer {
	public static Player player;
	public String source;
	public InputStream stream;

	public MidiPlayer(String song) {
		source = "/" + song + ".mid";
	}

	public void prepare() throws Exception {
		stream = getClass().getResourceAsStream(source);
		player = Manager.createPlayer(stream, "audio/midi");
		player.realize();
		player.prefetch();
	}

	public static void playLoop() throws Exception {
		player.setLoopCount(-1);
		player.start();
	}

	public static void playOnce() throws Exception {
		player.setLoopCount(1);
		player.start();
	}
}
