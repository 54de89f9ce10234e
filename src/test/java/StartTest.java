/*
 * JUnit tests drive the Phone helper through startup and through a menu choice that ends the
 * midlet, checking the recorded boot sequence each time.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{

	@Test
	public void splashThenLogoThenNameEntry () throws Exception
	{
		Phone.start ();
		assertEquals ("1 2 14 ", Phone.boot.toString ());
		assertTrue (Phone.titleStarted);
	}

	@Test
	public void exitEndsTheMidlet () throws Exception
	{
		Phone.start ();
		Phone.mode (3);
		Phone.set ("menuCursor", 6);
		Phone.press (Phone.FIRE);
		assertEquals (13, Phone.i ("mode"));
		assertNotSame (Phone.midlet, org.microemu.MIDletBridge.getCurrentMIDlet ());
		// After the midlet has ended, a fresh start must record the same boot sequence again.
		Phone.start ();
		assertEquals ("1 2 14 ", Phone.boot.toString ());
	}

}
