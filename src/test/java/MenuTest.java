/*
 * Walks the menus by key presses and checks the mode and fields each press leaves. It covers name
 * entry, the main menu, the new game setup with car and race type, options, help, about and
 * standings. The options test puts its settings back, because the later tests share RallyCanvas's
 * statics.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class MenuTest
{

	@Before
	public void phone () throws Exception
	{
		Phone.start ();
	}

	static void cursor (int expected) throws Exception
	{
		assertEquals (expected, Phone.i ("letterCursor"));
	}

	@Test
	public void nameEntry () throws Exception
	{
		Phone.mode (14);
		@SuppressWarnings ("unchecked")
		Vector<Object> name = (Vector<Object>) Phone.get ("nameLetters");
		name.removeAllElements ();
		Phone.set ("letterCursor", 0);
		// LEFT from 0 reaches 5, and three UPs from 12 reach 27, where RIGHT then DOWN end back on
		// 27.
		Phone.press (Phone.LEFT);
		cursor (5);
		Phone.press (Phone.RIGHT, Phone.DOWN);
		cursor (12);
		Phone.press (Phone.UP, Phone.UP, Phone.UP);
		cursor (27);
		Phone.press (Phone.RIGHT, Phone.DOWN);
		cursor (27);
		// The name ends in a letter that also stands earlier: delete takes back the last one.
		for (int n = 0; n < 10; n++)
		{
			// Ten FIREs enter letter 7, with letter 1 second, but only eight letters stay: a name
			// holds at most eight.
			Phone.set ("letterCursor", n == 1 ? 1 : 7);
			Phone.press (Phone.FIRE);
		}
		assertEquals (8, name.size ());
		// The two presses that follow leave the first 7 in place and end the name with letter 0,
		// so the removal hit the last letter rather than the first equal one.
		Phone.set ("letterCursor", 27);
		Phone.press (Phone.FIRE);
		Phone.set ("letterCursor", 0);
		Phone.press (Phone.LEFT_SOFT);
		assertEquals ("[7, 1, 7, 7, 7, 7, 7, 0]", name.toString ());
		// RIGHT_SOFT goes to the main menu and stores the letters as bytes in nameBytes.
		Phone.press (Phone.RIGHT_SOFT);
		assertEquals (3, Phone.i ("mode"));
		assertArrayEquals (new byte[] { 7, 1, 7, 7, 7, 7, 7, 0 }, (byte[]) Phone.get ("nameBytes"));
		// The standings draw these letters on the player's row.
		Image before = Phone.screen ();
		Phone.call ("paintStandings", before.getGraphics ());
		name.setElementAt (Integer.valueOf (1), 0);
		Image after = Phone.screen ();
		Phone.call ("paintStandings", after.getGraphics ());
		assertFalse (java.util.Arrays.equals (Phone.pixels (before), Phone.pixels (after)));
	}

	@Test
	public void mainMenuSkipsContinueAndOpensEachItem () throws Exception
	{
		// With menuSubMode 0, the menu opens on item 1 and skips item 0. LEFT wraps to 6, and
		// RIGHT wraps past 0 back to 1.
		Phone.set ("menuSubMode", 0);
		Phone.set ("menuCursor", 0);
		Phone.mode (3);
		assertEquals (1, Phone.i ("menuCursor"));
		Phone.press (Phone.LEFT);
		assertEquals (6, Phone.i ("menuCursor"));
		Phone.press (Phone.RIGHT);
		assertEquals (1, Phone.i ("menuCursor"));
		int screens[] = { 4, 15, 11, 12, 10 };
		for (int item = 1; item <= 5; item++)
		{
			Phone.mode (3);
			Phone.set ("menuCursor", item);
			Phone.press (Phone.FIRE);
			assertEquals (screens[item - 1], Phone.i ("mode"));
		}
		Phone.press (Phone.RIGHT_SOFT);
		assertEquals (3, Phone.i ("mode"));
	}

	@Test
	public void newGameMenuModeAndCar () throws Exception
	{
		Phone.mode (4);
		Phone.set ("setupCursor", 0);
		// There are three setup items, so UP wraps from 0 to 2; FIRE there opens the car chooser,
		// mode 6.
		Phone.press (Phone.UP);
		assertEquals (2, Phone.i ("setupCursor"));
		Phone.press (Phone.FIRE);
		assertEquals (6, Phone.i ("mode"));
		Phone.set ("carCursor", 0);
		// There are four cars, so LEFT wraps 0 to 3. Each move is waited out until turnAnimOffset
		// is back to 0, and the two RIGHTs then go 3, 0, 1.
		Phone.press (Phone.LEFT);
		assertEquals (3, Phone.i ("carCursor"));
		assertTrue (Phone.waitFor (3000, () -> Phone.i ("turnAnimOffset") == 0));
		Phone.press (Phone.RIGHT);
		assertTrue (Phone.waitFor (3000, () -> Phone.i ("turnAnimOffset") == 0));
		Phone.press (Phone.RIGHT);
		assertEquals (1, Phone.i ("carCursor"));
		Phone.press (Phone.FIRE);
		assertEquals (1, Phone.i ("carSkin"));
		assertEquals (4, Phone.i ("mode"));
		Phone.press (Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
		assertEquals (5, Phone.i ("mode"));
		for (int level = 0; level < 3; level++)
		{
			// Each race type is reached by a move: from 1 UP to 0, from 0 DOWN to 1, from 1 DOWN
			// to 2. FIRE stores it and returns to setup.
			Phone.set ("raceTypeCursor", level == 0 ? 1 : level - 1);
			Phone.press (level == 0 ? Phone.UP : Phone.DOWN, Phone.FIRE);
			assertEquals (level, Phone.i ("raceType"));
			assertEquals (4, Phone.i ("mode"));
			Phone.mode (5);
		}
		Phone.mode (4);
		Phone.press (Phone.RIGHT_SOFT);
		assertEquals (3, Phone.i ("mode"));
	}

	@Test
	public void optionsAreKeptWithOkAndTakeEffect () throws Exception
	{
		Phone.set ("soundSetting", 0);
		Phone.set ("vibrationSetting", 0);
		Phone.set ("levelSetting", 1);
		Phone.mode (11);
		int options[] = (int[]) Phone.get ("menuSelections");
		options[3] = 0;
		Phone.press (Phone.UP);
		assertEquals (2, options[3]);
		Phone.press (Phone.RIGHT, Phone.RIGHT);
		assertEquals (0, options[2]);
		// These presses edit menuSelections to {1, 1, 0, 1}, yet soundSetting stays 0. The choices
		// take effect only when RIGHT_SOFT leaves, giving sound 1, vibration 1 and level 0.
		Phone.press (Phone.DOWN, Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
		assertArrayEquals (new int[] { 1, 1, 0, 1 }, options);
		assertEquals (0, Phone.i ("soundSetting"));
		Phone.press (Phone.RIGHT_SOFT);
		assertEquals (3, Phone.i ("mode"));
		assertEquals (1, Phone.i ("soundSetting"));
		assertEquals (1, Phone.i ("vibrationSetting"));
		assertEquals (0, Phone.i ("levelSetting"));

		// Sound off: no track starts.
		Phone.field (Phone.sound, "lastPlayTime").set (null, 0L);
		// lastPlayTime staying 0 shows that play returned before recording a start; the sleep
		// leaves time for a late one.
		Phone.call (Phone.sound, "play", 1);
		Thread.sleep (300);
		assertEquals (0L, Phone.get (Phone.sound, "lastPlayTime"));

		// Vibration off: the phone is not asked to vibrate.
		final Device device = DeviceFactory.getDevice ();
		final int vibrations[] = { 0 };
		// A proxy around MicroEmulator's Device counts vibrate calls and passes every call on. The
		// finally restores the real device for the tests that follow.
		DeviceFactory.setDevice ((Device) Proxy.newProxyInstance (Device.class.getClassLoader (), new Class[] { Device.class },
				(proxy, method, args) -> {
					vibrations[0] += method.getName ().equals ("vibrate") ? 1 : 0;
					return method.invoke (device, args);
				}));
		try
		{
			Phone.call (Phone.sound, "vibrate");
			assertEquals (0, vibrations[0]);
			Phone.set ("vibrationSetting", 0);
			Phone.call (Phone.sound, "vibrate");
			assertEquals (1, vibrations[0]);
		}
		finally
		{
			DeviceFactory.setDevice (device);
		}

		// The level sets the rivals' top speed.
		int rivals[][] = (int[][]) Phone.get ("opponentState");
		Phone.set ("raceType", 1);
		for (int level = 0; level < 3; level++)
		{
			Phone.set ("levelSetting", level);
			Phone.call ("initOpponents");
			for (int rival[] : rivals)
			{
				// The range rises by level * 350 / 8, which is 0, 43 and 87, giving 175..244,
				// 218..287 and 262..331.
				assertTrue (rival[5] >= 175 + level * 350 / 8 && rival[5] < 245 + level * 350 / 8);
			}
		}
		Phone.set ("soundSetting", 0);
		Phone.set ("levelSetting", 1);
	}

	@Test
	public void helpAboutAndStandings () throws Exception
	{
		Phone.set ("helpPage", 0);
		Phone.mode (12);
		// There are seven help pages; each LEFT_SOFT turns one, and the seventh wraps back to page
		// 0.
		for (int page = 1; page <= 7; page++)
		{
			Phone.call ("paintHelp", Phone.screen ().getGraphics ());
			Phone.press (Phone.LEFT_SOFT);
			assertEquals (page % 7, Phone.i ("helpPage"));
		}
		for (int screen : new int[] { 12, 10, 15 })
		{
			Phone.mode (screen);
			Phone.call (screen == 10 ? "paintAbout" : "paintStandings", Phone.screen ().getGraphics ());
			Phone.press (Phone.RIGHT_SOFT);
			assertEquals (3, Phone.i ("mode"));
		}
	}

}
