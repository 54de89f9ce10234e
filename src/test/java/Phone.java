/*
 * Boots the game in MicroEmulator and gives the tests a small toolkit on it. start launches or
 * relaunches the MIDlet and waits through its boot screens. get, i, set and call reach
 * RallyCanvas's statics and methods by name. press and hold feed keys to the canvas, and waitFor
 * polls for what the game thread brings about. Until the MIDlet ends, every test shares one game
 * and its state.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game as the phone does: MicroEmulator's headless host creates GameMidlet from target/classes
 * through its own MIDlet class loader, shows the canvas and keeps its thread painting. The game's classes
 * live in that loader, so the tests reach its static state by reflection.
 */
public final class Phone
{

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static MIDlet midlet;

	/**
	 * RallyCanvas.instance, the receiver that call uses for instance methods.
	 */
	static Object canvas;

	static Class<?> game;

	static Class<?> sound;

	static Class<?> sprite;

	public static synchronized void start () throws Exception
	{
		// If the same MIDlet is still current, the game is running, so there is no reboot and the
		// boot record is kept.
		if (midlet != null && MIDletBridge.getCurrentMIDlet () == midlet)
		{
			return;
		}
		if (midlet == null)
		{
			Headless.main (new String[] { "--rms", "memory", "--classpath", "target/classes", "GameMidlet" });
		}
		else
		{
			// After the MIDlet has ended, the phone starts it again with a new class loader.
			((Common) get (Common.class, "instance")).initMIDlet (true);
		}
		midlet = MIDletBridge.getCurrentMIDlet ();
		// Loading through the MIDlet's loader matters: the same names from the test's loader would
		// be other classes with their own statics.
		ClassLoader loader = midlet.getClass ().getClassLoader ();
		game = loader.loadClass ("RallyCanvas");
		sound = loader.loadClass ("SoundPlayer");
		sprite = loader.loadClass ("SpriteUtil");
		canvas = get ("instance");
		// Records the screens the phone shows until the name entry, and whether the title track
		// (SoundPlayer.play(5) on the logo screen) was current and started there.
		boot.setLength (0);
		titleStarted = false;
		Object players[] = (Object[]) get (sound, "players");
		int last = -1;
		// Polls every 5 ms for up to 15 s until mode 14 appears, appending each new mode once.
		for (long end = System.currentTimeMillis () + 15000; last != 14 && System.currentTimeMillis () < end; Thread.sleep (5))
		{
			int mode = i ("mode");
			if (mode != last)
			{
				boot.append (mode).append (' ');
				last = mode;
			}
			Player p = (Player) get (sound, "currentPlayer");
			titleStarted |= mode == 2 && p == players[5] && p.getState () == Player.STARTED;
		}
	}

	/** The modes seen from the MIDlet's start to the name entry. */
	public static final StringBuilder boot = new StringBuilder ();

	public static boolean titleStarted;

	/**
	 * setAccessible opens private fields too. The getters read fields as static, with no receiver.
	 */
	static Field field (Class<?> c, String name) throws Exception
	{
		Field f = c.getDeclaredField (name);
		f.setAccessible (true);
		return f;
	}

	public static Object get (Class<?> c, String name) throws Exception
	{
		return field (c, name).get (null);
	}

	public static Object get (String name) throws Exception
	{
		return get (game, name);
	}

	public static int i (String name) throws Exception
	{
		// Number covers int, long and byte fields alike.
		return ((Number) get (name)).intValue ();
	}

	public static void set (String name, Object value) throws Exception
	{
		field (game, name).set (null, value);
	}

	public static Object call (Class<?> c, String name, Object... args) throws Exception
	{
		// Searches only public methods, matched by name and argument count. The first match is
		// invoked, on canvas unless it is static, with reflection unboxing the arguments.
		for (Method m : c.getMethods ())
		{
			if (m.getName ().equals (name) && m.getParameterTypes ().length == args.length)
			{
				return m.invoke (java.lang.reflect.Modifier.isStatic (m.getModifiers ()) ? null : canvas, args);
			}
		}
		throw new NoSuchMethodException (name);
	}

	public static Object call (String name, Object... args) throws Exception
	{
		return call (game, name, args);
	}

	/** Presses and releases each key as the phone delivers it, past the game's input block. */
	public static void press (int... keys) throws Exception
	{
		for (int key : keys)
		{
			// Clearing inputBlockUntil before each key lets presses follow each other at once
			// rather than being ignored during the block.
			set ("inputBlockUntil", 0L);
			call ("keyPressed", key);
			call ("keyReleased", key);
		}
	}

	/** Holds a key down, so that the canvas repeats it on every frame, until the check holds or millis pass. */
	public static boolean hold (int key, long millis, Check check) throws Exception
	{
		set ("inputBlockUntil", 0L);
		call ("keyPressed", key);
		try
		{
			return waitFor (millis, check);
		}
		finally
		{
			// The key is released in the finally, so a failing check never leaves it down.
			call ("keyReleased", key);
		}
	}

	/** A screen-sized image to paint into; its pixels can be read back. */
	public static Image screen ()
	{
		return Image.createImage (176, 220);
	}

	public static int[] pixels (Image image)
	{
		// Row-major ARGB, so pixel (x, y) is at y * 176 + x.
		int rgb[] = new int[176 * 220];
		image.getRGB (rgb, 0, 176, 0, 0, 176, 220);
		return rgb;
	}

	public static void mode (int mode) throws Exception
	{
		call ("setMode", mode);
	}

	public static boolean waitFor (long millis, Check check) throws Exception
	{
		// Checks before waiting, so a condition that already holds returns at once; otherwise it
		// polls every 10 ms and gives up after millis.
		long end = System.currentTimeMillis () + millis;
		while (!check.ok ())
		{
			if (System.currentTimeMillis () > end)
			{
				return false;
			}
			Thread.sleep (10);
		}
		return true;
	}

	public interface Check
	{
		/**
		 * ok may throw, so lambdas can use the reflective helpers directly.
		 */
		boolean ok () throws Exception;
	}

}
