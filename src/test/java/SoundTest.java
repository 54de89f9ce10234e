/*
 * Checks which track each game event starts and when requests are dropped, by watching
 * SoundPlayer's current player and its MicroEmulator state. Each test begins with sound on and a
 * race started.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class SoundTest
{

	@Before
	public void phone () throws Exception
	{
		Phone.start ();
		Phone.set ("soundSetting", 0);
		Phone.set ("raceType", 1);
		Phone.mode (10);
		Phone.call ("startRace");
	}

	static Object current () throws Exception
	{
		return Phone.get (Phone.sound, "currentPlayer");
	}

	static Object player (int track) throws Exception
	{
		return ((Object[]) Phone.get (Phone.sound, "players"))[track];
	}

	static void lastPlay (long millisAgo) throws Exception
	{
		// Setting lastPlayTime millisAgo in the past controls whether the next request counts as
		// too soon.
		Phone.field (Phone.sound, "lastPlayTime").set (null, System.currentTimeMillis () - millisAgo);
	}

	/** The event starts its track: the track's player becomes current and is started by MicroEmulator. */
	static void plays (int track, Phone.Check event) throws Exception
	{
		// 5 s back is never too soon here. The event's boolean is ignored; Check only needs one to
		// be returned.
		lastPlay (5000);
		event.ok ();
		assertTrue ("track " + track, Phone.waitFor (3000, () -> current () == player (track)
				&& ((Player) current ()).getState () == Player.STARTED));
	}

	@Test
	public void eachEventPlaysItsTrack () throws Exception
	{
		final int rivals[][] = (int[][]) Phone.get ("opponentState");
		// One event per track, 0 to 7, each set up so its sound is due.
		plays (0, () -> {
			Phone.set ("countdownTicks", 34);
			return Phone.call ("paintCountdown", Phone.screen ().getGraphics ()) == null;
		});
		plays (1, () -> {
			Phone.set ("speed", 50);
			return Phone.call ("brake") == null;
		});
		plays (2, () -> {
			Phone.set ("carX", -500);
			return Phone.call ("updateSpeed") == null;
		});
		plays (3, () -> {
			rivals[0][0] = Phone.i ("carX") + 10;
			rivals[0][1] = (int) (long) (Long) Phone.get ("raceDistance") + 3;
			rivals[0][4] = 0;
			return Phone.call ("updateOpponent", 0) == null;
		});
		plays (4, () -> Phone.call ("setGameMode", 2) == null);
		plays (5, () -> {
			Phone.set ("stateTicks", 0L);
			return Phone.call ("paintLogo", Phone.screen ().getGraphics ()) == null;
		});
		plays (6, () -> Phone.call ("setGameMode", 3) == null);
		plays (7, () -> {
			Phone.set ("fuelTimer", 100);
			Phone.set ("speed", 0);
			return Phone.call ("accelerate") == null;
		});
	}

	@Test
	public void tracksAskedForTooSoonAreDropped () throws Exception
	{
		// As the class loads them: each slot holds a realized player, and the last one loaded is current.
		Phone.call (Phone.sound, "loadTrack", 2);
		Phone.call (Phone.sound, "loadTrack", 1);
		final Player loaded = (Player) player (2);
		plays (1, () -> Phone.call (Phone.sound, "play", 1) == null);
		Object brakes = current ();
		// A request 400 ms after the last is dropped, and so is track 7 at 900 ms, while track 2
		// at 900 ms plays.
		lastPlay (400);
		Phone.call (Phone.sound, "play", 2);
		// The sleep gives a wrongly started track time to become current.
		Thread.sleep (300);
		assertSame (brakes, current ());
		lastPlay (900);
		Phone.call (Phone.sound, "play", 7);
		Thread.sleep (300);
		assertSame (brakes, current ());
		lastPlay (900);
		Phone.call (Phone.sound, "play", 2);
		assertTrue (Phone.waitFor (3000, () -> current () == player (2)));
		// The slot's player that the new one replaces is closed, though it was not current.
		assertEquals (Player.CLOSED, loaded.getState ());
		// The same track again: its first player is closed, not left open.
		final Player edge = (Player) current ();
		assertTrue (Phone.waitFor (3000, () -> edge.getState () == Player.STARTED));
		lastPlay (5000);
		Phone.call (Phone.sound, "play", 2);
		assertTrue (Phone.waitFor (3000, () -> edge.getState () == Player.CLOSED));
	}

}
