/*
 * Drives races in the running game. Some run live with the game thread. Others use holdRace to
 * pause it and then call the update methods directly, so each result can be worked out. They cover
 * the countdown and controls, the road edge, ranks and collisions, the finish and prizes, a race
 * alone, the pit stop and pausing.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class RaceTest
{

	/**
	 * The rows are fetched again before each test, since start may have relaunched the game.
	 */
	static int rivals[][];

	@Before
	public void phone () throws Exception
	{
		Phone.start ();
		rivals = (int[][]) Phone.get ("opponentState");
	}

	/** Starts from the new game menu, as a player does: a race, or a career at its menu. */
	static void startRace (int raceType) throws Exception
	{
		Phone.set ("raceType", raceType);
		Phone.set ("setupCursor", 0);
		Phone.mode (4);
		Phone.press (Phone.FIRE);
		assertEquals (raceType == 2 ? 9 : 0, Phone.i ("mode"));
	}

	/** The race past its countdown with its updates stopped, for the test to make them. */
	static void holdRace (int raceType) throws Exception
	{
		startRace (raceType);
		Phone.set ("paused", true);
		// setGameMode(0) ends the countdown, gameMode 1, at once.
		Phone.call ("setGameMode", 0);
	}

	@Test
	public void realRaceFromTheCountdown () throws Exception
	{
		startRace (1);
		assertEquals (1, Phone.i ("gameMode"));
		assertTrue (Phone.waitFor (5000, () -> Phone.i ("gameMode") == 0));
		// countdownTicks ends in 35..39.
		assertEquals (7, Phone.i ("countdownTicks") / 5);
		// A held key acts once a frame, and a frame sleeps 25 ms. Speed 100 takes 100 / accel = 20 frames
		// (500 ms); a curve can outrun the steering until the road's edge pushes the car back.
		assertTrue (Phone.hold (Phone.UP, 5000, () -> Phone.i ("speed") > 100));
		assertTrue (((Long) Phone.get ("raceDistance")) > 0);
		final int speed = Phone.i ("speed");
		assertTrue (Phone.hold (Phone.DOWN, 5000, () -> Phone.i ("speed") < speed));
		final int left = Phone.i ("carX");
		assertTrue (Phone.hold (Phone.LEFT, 5000, () -> Phone.i ("carX") < left));
		final int right = Phone.i ("carX");
		assertTrue (Phone.hold (Phone.RIGHT, 5000, () -> Phone.i ("carX") > right));
		// With no key down, the lean is back to 0.
		assertEquals (0, Phone.i ("carLean"));
	}

	@Test
	public void roadEdgeKnocksTheCarBack () throws Exception
	{
		holdRace (1);
		int edge = ((int[][]) Phone.get ("segments"))[Phone.i ("segmentCount") - 1][0];
		Phone.set ("carX", edge + 50);
		Phone.set ("speed", 200);
		Phone.call ("updateSpeed");
		// Off the road, each updateSpeed keeps 70% of the speed, 200 to 140 and then 140 to 98. It
		// also moves carX by 12, from +50 to +62 and from +300 to +288.
		assertEquals (140, Phone.i ("speed"));
		assertEquals (edge + 62, Phone.i ("carX"));
		Phone.set ("carX", edge + 300);
		Phone.call ("updateSpeed");
		assertEquals (98, Phone.i ("speed"));
		assertEquals (edge + 288, Phone.i ("carX"));
	}

	@Test
	public void rivalsAreOvertakenAndCollide () throws Exception
	{
		holdRace (1);
		long distance = (Long) Phone.get ("raceDistance");
		for (int rival[] : rivals)
		{
			rival[1] = (int) distance + 2;
		}
		// With rival 3 at +9 and the others at +2, playerRank is 1 behind it, and the order shows
		// id 6 as the player; 20 ahead, the player leads.
		rivals[3][1] = (int) distance + 9;
		Phone.call ("updateRanks");
		assertEquals (1, Phone.i ("playerRank"));
		int order[][] = (int[][]) Phone.get ("opponentOrder");
		assertEquals (3, order[0][0]);
		assertEquals (6, order[1][0]);
		Phone.set ("raceDistance", distance + 20);
		Phone.call ("updateRanks");
		assertEquals (0, Phone.i ("playerRank"));
		for (int place = 1; place < 7; place++)
		{
			// The rows are kept non-decreasing in column 1.
			assertTrue (order[place - 1][1] <= order[place][1]);
		}

		// Side by side: the car and the rival push each other apart.
		rivals[0][1] = (int) distance + 23;
		rivals[0][4] = 0;
		int x = Phone.i ("carX");
		rivals[0][0] = x + 10;
		Phone.call ("updateOpponent", 0);
		assertEquals (x - 24, Phone.i ("carX"));
		assertEquals (x + 16, rivals[0][0]);
		// Running into a standing rival from behind stops the car.
		rivals[0][0] = Phone.i ("carX");
		rivals[0][1] = (int) distance + 26;
		rivals[0][3] = 0;
		Phone.set ("speed", 200);
		Phone.call ("updateOpponent", 0);
		assertEquals (0, Phone.i ("speed"));
	}

	@Test
	public void finishComesAtTheTrackLengthAndPaysPrizes () throws Exception
	{
		holdRace (1);
		// One short of TRACK_LENGTHS minus segmentCount, the race goes on.
		int length = ((int[]) Phone.get ("TRACK_LENGTHS"))[Phone.i ("trackIndexSel")] - Phone.i ("segmentCount");
		Phone.set ("raceDistance", (long) length - 1);
		Phone.call ("updateRace");
		assertEquals (0, Phone.i ("gameMode"));

		// Rival 2 at +9 wins. On track 1 the places score 2200, 1100, 550 and 0, and the player's
		// 1100 takes money from 100 to 1200; after mode 16, a single race returns to the main
		// menu.
		Phone.set ("trackIndexSel", 1);
		Phone.set ("raceDistance", (long) length);
		for (int rival[] : rivals)
		{
			rival[1] = length + 2;
		}
		rivals[2][1] = length + 9;
		Phone.set ("money", 100);
		Phone.call ("updateRace");
		assertEquals (2, Phone.i ("gameMode"));
		int results[][] = (int[][]) Phone.get ("finishStandings");
		assertArrayEquals (new int[] { 2, 2200 }, results[0]);
		assertArrayEquals (new int[] { 6, 1100 }, results[1]);
		assertEquals (550, results[2][1]);
		assertEquals (0, results[3][1]);
		assertEquals (1200, Phone.i ("money"));
		assertTrue (Phone.waitFor (4000, () -> Phone.i ("mode") == 16));
		Phone.press (Phone.RIGHT_SOFT);
		assertEquals (3, Phone.i ("mode"));
		assertEquals (0, Phone.i ("menuSubMode"));
	}

	@Test
	public void raceAloneReturnsToTheMainMenu () throws Exception
	{
		// raceType 0 has no rivals, and its finish goes straight to the main menu without mode 16.
		holdRace (0);
		assertEquals (0, Phone.i ("opponentCount"));
		Phone.set ("raceDistance", 5000L);
		Phone.call ("updateRace");
		assertEquals (2, Phone.i ("gameMode"));
		assertTrue (Phone.waitFor (4000, () -> Phone.i ("mode") == 3));
		assertEquals (0, Phone.i ("menuSubMode"));
	}

	@Test
	public void pitStopRefuelsWhenTheSignShows () throws Exception
	{
		startRace (1);
		assertTrue (Phone.waitFor (5000, () -> Phone.i ("gameMode") == 0));
		// FIRE does nothing with pitStopTicks 0, but at -80 it stops the car and starts the pit
		// stop, gameMode 3.
		Phone.set ("fuelTimer", 300);
		Phone.set ("pitStopTicks", 0);
		Phone.press (Phone.FIRE);
		assertEquals (0, Phone.i ("gameMode"));
		Phone.set ("pitStopTicks", -80);
		Phone.press (Phone.FIRE);
		assertEquals (3, Phone.i ("gameMode"));
		assertEquals (0, Phone.i ("speed"));
		// Refuelling adds 5 a frame up to 1500: 240 frames of at least 25 ms, 6 s; a frame is given 100 ms.
		assertTrue (Phone.waitFor ((1500 - 300) / 5 * 100, () -> Phone.i ("gameMode") == 0));
		assertEquals (1500, Phone.i ("fuelTimer"));

		// Without fuel the car can't pass speed 100.
		Phone.set ("paused", true);
		Phone.set ("fuelTimer", 0);
		Phone.set ("speed", 90);
		// Without fuel, ten accelerates from 90 stop at 100, and one updateSpeed from 150 leaves
		// 140.
		for (int n = 0; n < 10; n++)
		{
			Phone.call ("accelerate");
		}
		assertEquals (100, Phone.i ("speed"));
		Phone.set ("speed", 150);
		Phone.call ("updateSpeed");
		assertEquals (140, Phone.i ("speed"));
	}

	@Test
	public void pauseResumeAndContinue () throws Exception
	{
		startRace (1);
		assertTrue (Phone.waitFor (5000, () -> Phone.i ("gameMode") == 0));
		// LEFT_SOFT toggles pause, and UP does not speed up a paused car. RIGHT_SOFT leaves for
		// the main menu on item 0, whose FIRE resumes the race still paused.
		Phone.press (Phone.LEFT_SOFT);
		assertTrue ((Boolean) Phone.get ("paused"));
		Phone.press (Phone.UP);
		assertEquals (0, Phone.i ("speed"));
		Phone.press (Phone.LEFT_SOFT);
		assertFalse ((Boolean) Phone.get ("paused"));
		Phone.press (Phone.RIGHT_SOFT);
		assertEquals (3, Phone.i ("mode"));
		assertEquals (0, Phone.i ("menuCursor"));
		Phone.press (Phone.FIRE);
		assertEquals (0, Phone.i ("mode"));
		assertTrue ((Boolean) Phone.get ("paused"));

		// showNotify and the MIDlet's pauseApp each pause a running race.
		Phone.set ("paused", false);
		Phone.call ("showNotify");
		assertTrue ((Boolean) Phone.get ("paused"));
		Phone.set ("paused", false);
		Phone.midlet.getClass ().getMethod ("pauseApp").invoke (Phone.midlet);
		assertTrue ((Boolean) Phone.get ("paused"));
	}

}
