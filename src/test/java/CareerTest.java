/*
 * Plays career mode through the running game. newCareer starts a career from the new game menu and
 * checks the reset. The tests then walk the career menu, the track map, the upgrades, a finished
 * race, and a save and load. All of this is static state in RallyCanvas, reached through Phone,
 * and it lasts from one test to the next, so each test first sets the fields its asserts depend
 * on.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class CareerTest
{

	@Before
	public void phone () throws Exception
	{
		Phone.start ();
	}

	/**
	 * Rows are {racer id, points}, as the asserts below read them.
	 */
	static int[][] standings () throws Exception
	{
		return (int[][]) Phone.get ("standings");
	}

	/** A new career from the new game menu: it resets the career, saves it and opens its menu. */
	static void newCareer () throws Exception
	{
		// These values differ from the defaults, so the asserts after startRace(2) prove the
		// reset: money becomes 100, row 0's points become 0, row 6 is {6, 0} again, and savedGame
		// shows the career saved at once.
		Phone.set ("money", 4000);
		standings ()[0][1] = 99;
		// After a race alone there are no rivals: every racer's points are cleared all the same.
		Phone.set ("opponentCount", 0);
		standings ()[6][0] = 0;
		standings ()[6][1] = 99;
		Phone.set ("savedGame", 0);
		RaceTest.startRace (2);
		assertEquals (9, Phone.i ("mode"));
		assertEquals (100, Phone.i ("money"));
		assertEquals (0, standings ()[0][1]);
		assertArrayEquals (new int[] { 6, 0 }, standings ()[6]);
		assertEquals (1, Phone.i ("savedGame"));
	}

	@Test
	public void careerMenuRaceAndTheStandingsAfterIt () throws Exception
	{
		newCareer ();
		// UP wraps from item 0 to item 2, whose FIRE opens the upgrades, mode 8. Back on the menu,
		// UP then FIRE on item 1 opens the track map, mode 7.
		Phone.set ("careerCursor", 0);
		Phone.press (Phone.UP);
		assertEquals (2, Phone.i ("careerCursor"));
		Phone.press (Phone.FIRE);
		assertEquals (8, Phone.i ("mode"));
		Phone.press (Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
		assertEquals (7, Phone.i ("mode"));
		Phone.mode (9);
		Phone.press (Phone.RIGHT_SOFT);
		assertEquals (3, Phone.i ("mode"));
		assertEquals (2, Phone.i ("menuSubMode"));
		Phone.press (Phone.FIRE);
		assertEquals (9, Phone.i ("mode"));

		// Item 0 races on the chosen track. paused stops the game thread while the test arranges
		// the finish.
		Phone.set ("careerCursor", 0);
		Phone.set ("money", 1000);
		Phone.set ("trackIndexSel", 4);
		Phone.press (Phone.FIRE);
		assertEquals (0, Phone.i ("mode"));
		assertEquals (4, Phone.i ("trackIndexSel"));
		Phone.set ("paused", true);
		// The player finishes second behind rival 5; rival 1 had points from earlier races.
		standings ()[1][1] = 5000;
		// Row 0 is first place and id 6 is the player, so the player is second, as playerRank 1
		// says.
		int order[][] = (int[][]) Phone.get ("opponentOrder");
		int places[] = { 5, 6, 0, 1, 2, 3, 4 };
		for (int place = 0; place < 7; place++)
		{
			order[place][0] = places[place];
		}
		Phone.set ("playerRank", 1);
		Phone.call ("setGameMode", 2);
		// Second place on track 4 pays 900 and the finish takes 800. Points go 1800, 900 and 450
		// and are added to earlier ones; the table is sorted, so rival 1 with 5000 stays first.
		assertEquals (1000 + 900 - 800, Phone.i ("money"));
		int expected[][] = { { 1, 5000 }, { 5, 1800 }, { 6, 900 }, { 0, 450 }, { 2, 0 }, { 3, 0 }, { 4, 0 } };
		for (int place = 0; place < 7; place++)
		{
			assertEquals (expected[place][1], standings ()[place][1]);
			// Places 4 to 6 all have 0 points, so their ids are not compared.
			assertTrue (place > 3 || expected[place][0] == standings ()[place][0]);
		}
		// RIGHT_SOFT on the finish screen, mode 16, returns to the career menu and unlocks the
		// track at trackIndexSel.
		Phone.mode (16);
		((byte[]) Phone.get ("trackUnlocked"))[4] = 0;
		Phone.press (Phone.RIGHT_SOFT);
		assertEquals (9, Phone.i ("mode"));
		assertEquals (1, ((byte[]) Phone.get ("trackUnlocked"))[4]);
	}

	@Test
	public void trackMapChoosesWhatTheMoneyPays () throws Exception
	{
		// LEFT wraps from 0 to 9, the last of ten tracks.
		Phone.set ("trackCursor", 0);
		Phone.set ("trackIndexSel", 0);
		Phone.mode (7);
		Phone.press (Phone.LEFT);
		assertEquals (9, Phone.i ("trackCursor"));
		Phone.press (Phone.DOWN, Phone.RIGHT);
		assertEquals (1, Phone.i ("trackCursor"));
		Phone.call ("paintTrackMap", Phone.screen ().getGraphics ());
		// Track 1 needs 1000. With 999, FIRE leaves both the map and the track unchanged; with
		// 1000, it takes the track.
		Phone.set ("money", 999);
		Phone.press (Phone.FIRE);
		assertEquals (7, Phone.i ("mode"));
		assertEquals (0, Phone.i ("trackIndexSel"));
		Phone.set ("money", 1000);
		Phone.press (Phone.FIRE);
		assertEquals (9, Phone.i ("mode"));
		assertEquals (1, Phone.i ("trackIndexSel"));
	}

	@Test
	public void upgradesCostMoneyAndRaiseTheCar () throws Exception
	{
		byte levels[] = (byte[]) Phone.get ("upgradeLevels");
		levels[0] = levels[1] = levels[2] = 0;
		Phone.set ("trackIndexSel", 0);
		Phone.set ("money", 600);
		Phone.set ("upgradeCursor", 0);
		Phone.mode (8);
		Phone.press (Phone.LEFT);
		assertEquals (2, Phone.i ("upgradeCursor"));
		// Level 1 costs 100 and level 2 costs 300, so 600 buys both and leaves 200, too little for
		// level 3 at 800.
		Phone.press (Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
		assertEquals (2, levels[1]);
		assertEquals (200, Phone.i ("money"));
		Phone.press (Phone.FIRE);
		assertEquals (2, levels[1]);
		assertEquals (200, Phone.i ("money"));
		// Level 3 is the top, so the second FIRE buys nothing; upgrade 2's first level costs 100.
		Phone.set ("money", 5000);
		Phone.press (Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
		assertEquals (3, levels[1]);
		assertEquals (1, levels[2]);
		assertEquals (5000 - 800 - 100, Phone.i ("money"));
		Phone.press (Phone.RIGHT_SOFT);
		assertEquals (9, Phone.i ("mode"));

		levels[0] = 2;
		Phone.set ("raceType", 2);
		Phone.set ("trackIndexSel", 7);
		Phone.call ("startLevel");
		assertEquals (450, Phone.i ("maxSpeed"));
		assertEquals (6 + 12, Phone.i ("steerMax"));
		assertEquals (8, Phone.i ("accel"));
		// The rivals of a career race are faster on a track higher in the prize order (9 of 10 here).
		int level = Phone.i ("levelSetting") * 350 / 8;
		for (int rival[] : (int[][]) Phone.get ("opponentState"))
		{
			assertTrue (rival[5] >= 175 + level + 350 * 9 / 10 / 2 && rival[5] < 245 + level + 350 * 9 / 10 / 2);
		}
	}

	@Test
	public void savedCareerLoadsBackAndContinues () throws Exception
	{
		newCareer ();
		@SuppressWarnings ("unchecked")
		Vector<Object> name = (Vector<Object>) Phone.get ("nameLetters");
		name.removeAllElements ();
		name.addElement (Integer.valueOf (17));
		name.addElement (Integer.valueOf (0));
		Phone.set ("money", 1234);
		Phone.set ("trackIndexSel", 3);
		Phone.set ("carSkin", 2);
		byte levels[] = (byte[]) Phone.get ("upgradeLevels");
		levels[2] = 3;
		((byte[]) Phone.get ("trackUnlocked"))[5] = 1;
		// Row ids are saved as they stand, so row 6 comes back with id 0.
		standings ()[0][0] = 6;
		standings ()[0][1] = 700;
		standings ()[6][0] = 0;
		Phone.call ("saveGame");

		// Each saved field is cleared first, so each assert below proves a restore.
		name.removeAllElements ();
		Phone.set ("money", 0);
		Phone.set ("trackIndexSel", 0);
		Phone.set ("carSkin", 0);
		levels[2] = 0;
		((byte[]) Phone.get ("trackUnlocked"))[5] = 0;
		Phone.set ("menuSubMode", 0);
		Phone.set ("raceType", 0);
		Phone.call ("loadGame");
		assertEquals (1234, Phone.i ("money"));
		assertEquals (3, Phone.i ("trackIndexSel"));
		assertEquals (2, Phone.i ("carSkin"));
		assertEquals (3, levels[2]);
		assertEquals (1, ((byte[]) Phone.get ("trackUnlocked"))[5]);
		assertArrayEquals (new int[] { 6, 700 }, standings ()[0]);
		assertEquals (0, standings ()[6][0]);
		assertEquals ("[17, 0]", name.toString ());
		assertEquals (2, Phone.i ("raceType"));

		// After a load, the main menu starts on item 0 instead of skipping it, and FIRE there
		// resumes the career.
		Phone.mode (3);
		assertEquals (0, Phone.i ("menuCursor"));
		Phone.press (Phone.FIRE);
		assertEquals (9, Phone.i ("mode"));
	}

}
