/*
 * Loads a MIDI file through a binary DataReader and plays it from an in-memory copy; stop releases
 * the player so play can start another one.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {
	public Player player;
	private GameScreen game;
	private DataReader file;
	
	public MidiPlayer(GameScreen game, String fileName) {
		this.game = game;
		this.file = new DataReader(this.game, fileName, 0);
	}
	
	public final void play(int loopCount) {
		try {
			int length = file.length;
			byte[] data = new byte[length];
			// Rewinds so that play can be called again on the same file.
			file.pos = 0;
			file.readBytes(data, length);
			
			player = Manager.createPlayer(new ByteArrayInputStream(data, 0, length), "audio/midi");
			player.realize();
			player.setLoopCount(loopCount);
			player.start();
		}catch(Exception e) {}
	}
	
	public final void stop() {
		try {
			if(player == null) return;
			player.stop();
			player.close();
			player = null;
		}catch(MediaException me) {}
	}
}
