/*
 * Starts the game as a MIDlet: the constructor publishes this instance, builds the full-screen
 * RallyCanvas, initialises SoundPlayer and makes the canvas current, while pauseApp and exit hand
 * state changes back to RallyCanvas. The static int tables are fixed index lists kept here so
 * other classes can reach them.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

final
public class GameMidlet extends MIDlet
{

	public
	static MIDlet midlet;

	private static RallyCanvas Rally;

	public static Display display;

	public final static int mainMenuItems[] = new int[] { 0, 1, 2, 3, 4, 5, 6 };

	public final static int setupMenuItems[] = new int[] { 7, 8, 9 };

	public final static int modeMenuItems[] = new int[] { 13, 14, 15 };

	public final static int softKeyLabels[] = new int[] { 29, 30, 31, 32, 33, 34, 35, 36, 37, 38 };

	public final static int careerMenuItems[] = new int[] { 16, 17, 18 };

	public final static int trackNames[] = new int[] { 19, 20, 21, 22, 23, 24, 25, 26, 27, 28 };

	public final static int opponentNames[] = new int[] { 42, 43, 44, 45, 46, 47 };

	public final static int optionItems[][] = new int[][] {
				{ 49, 50 },
				{ 49, 50 },
				{ 53, 54, 55 },
				{ 48, 51, 52 }
	};

	public final static int helpPages[][] = new int[][] {
				{ 57, 58, 59, 60, 61 },
				{ 63 },
				{ 65 },
				{ 67 },
				{ 69 },
				{ 70 },
				{ 71 },
				{ 56, 62, 64, 66, 68, 68, 68 }
	};

	public final static int aboutLines[] = new int[] { 74, 75, 76, 77, 78, 79 };

	public final static int upgradeNames[] = new int[] { 81, 82, 83 };

	public final static int carDescriptions[][] = new int[][] {
				{ 91, 92, 93, 94 },
				{ 95, 96, 97 },
				{ 98, 99, 100 },
				{ 101, 102, 103 },
				{ 104, 105, 106 },
				{ 107, 108, 109 },
				{ 110, 111, 112 }
	};

	public
	GameMidlet ()
	{
		super ();
		// Set before anything else, since SpriteUtil.openResource loads resources through this
		// field.
		midlet = this;
		Rally = new RallyCanvas (this);
		Rally.setFullScreenMode (true);
		// The instance is only registered here, and SoundPlayer.play needs it; the class's static
		// block also loads all eight tracks on this first use.
		new SoundPlayer ();	//init
		display = Display.getDisplay (this);
		display.setCurrent (Rally);
	}

	public final
	void startApp()
	{
	}

	public final
	void pauseApp ()
	{
		// Flagged on RallyCanvas so the canvas can see the pause; startApp does not clear it.
		RallyCanvas.paused = true;
		notifyPaused ();
	}

	public final
	void exit()
	{
		RallyCanvas.releaseRaceImages();
		destroyApp(false);
		notifyDestroyed();
	}

	public final
	void destroyApp (boolean unconditional)
	{
		display.setCurrent (null);
		notifyDestroyed ();
	}

}
