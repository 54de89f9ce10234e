/*
 * Plays short MIDI clips from resources, with one preloaded Player per track. play stores the
 * track index in the shared pendingTrack and starts a new thread on the single registered
 * instance. That thread's run checks the sound setting and a time gap, stops and closes the
 * current player, reloads that track's player and starts it. GameMidlet must construct the
 * instance before play is called.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final
public class SoundPlayer implements Runnable
{

	public
	static Player currentPlayer;

	private
	static final String trackPaths[] = new String[]
	{
				"/start.mid", "/breaks.mid", "/bordhit.mid",
				"/enemyhit.mid", "/finish.mid", "/title.mid",
				"/pitstop.mid", "/razgon.mid"
	};

	private
	static Player players[] = new Player[trackPaths.length];

	/**
	 * Written by play and read once at the start of run.
	 */
	private
	static int pendingTrack = 0;

	public
	static long lastPlayTime = 0;

	private
	static SoundPlayer instance;

	static
	{
		loadTrack (0);
		loadTrack (1);
		loadTrack (2);
		loadTrack (3);
		loadTrack (4);
		loadTrack (5);
		loadTrack (6);
		loadTrack (7);
		lastPlayTime = 0;
	}

	public
	SoundPlayer ()
	{
		instance = this;
	}

	public final static
	void play (int trackIndex)
	{
		pendingTrack = trackIndex;
		new Thread (instance).start ();
	}

	public final static
	Player loadPlayer (String path)
	{
		InputStream is = Object.class.getResourceAsStream(path);
		try
		{
			Player player = Manager.createPlayer(is, "audio/midi");
			player.realize();
			// Every load also becomes currentPlayer, so after the static block it is the last
			// track loaded.
			currentPlayer = player ;
			return player ;
		}
		catch (Exception exception) { exception.printStackTrace(); }
		return null ;
	}

	public final static
	void loadTrack (int i)
	{
		players[i] = loadPlayer (trackPaths[i]);
	}

	public final static
	void vibrate()
	{
		if (RallyCanvas.vibrationSetting == 1)
		{
			return ;
		}
		try
		{
			GameMidlet.display.vibrate(200);
		}
		catch (Exception e) { }
	}

	public final static
	void stopPlayback()
	{
		try
		{
			if (currentPlayer != null)
			{
				currentPlayer.stop();
			}
		}
		catch (Exception exception) { exception.printStackTrace(); }
	}

	/**
	 * Synchronized on the one shared instance, so the threads started by play run one after
	 * another.
	 */
	public final synchronized
	void run()
	{
		int track = pendingTrack;

		if (RallyCanvas.soundSetting == 1)
		{
			return;
		}

		// Track 7 needs a 1000 ms gap since the last play and other tracks need 800 ms; for
		// example, 900 ms after the last play track 7 is skipped while track 2 plays.
		if (track == 7 && System.currentTimeMillis() - lastPlayTime < 1000)
		{
			return ;
		}

		if (System.currentTimeMillis() - lastPlayTime < 800)
		{
			return ;
		}
		lastPlayTime = System.currentTimeMillis();

		stopPlayback();
		try
		{
			// The old player is closed, whichever track it belongs to, and so is the slot's player,
			// so that their resources are released. loadTrack then replaces the slot with a freshly
			// realized player.
			if (currentPlayer != null)
			{
				currentPlayer.close();
			}
			if (players[track] != null)
			{
				players[track].close();
			}
			loadTrack(track);
		}
		catch (Exception exception) { exception.printStackTrace(); }

		try
		{
			if (players[track] != null)
			{
				currentPlayer = players[track];
				players[track].realize();
				players[track].prefetch();
				players[track].start();
			}
		}
		catch (Exception exception) { exception.printStackTrace(); }
	}

}
