/*
 * Paints text and numbers into off-screen images and measures them. SpriteUtil's widths,
 * alignment, wrapping and stream reading are checked against the shipped resources, and drawNumber
 * against digits drawn one by one. Pixels are compared as whole arrays or through box, which finds
 * the white ones.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** SpriteUtil's rules on the shipped fonts and text table, and RallyCanvas.drawNumber's digits. */
public class SpriteUtilTest
{

	@Before
	public void phone () throws Exception
	{
		Phone.start ();
	}

	/**
	 * The text is given as an index into the text table.
	 */
	static int width (int font, int text) throws Exception
	{
		return (Integer) Phone.call (Phone.sprite, "textWidth", font, text);
	}

	static int height (int font) throws Exception
	{
		return (Integer) Phone.call (Phone.sprite, "fontHeight", font);
	}

	interface Paint
	{
		void on (Graphics g) throws Exception;
	}

	static int[] draw (Paint paint) throws Exception
	{
		Image image = Phone.screen ();
		Graphics g = image.getGraphics ();
		// A new Graphics draws in black, so this clears the image and box sees only what is drawn
		// white.
		g.fillRect (0, 0, 176, 220);
		paint.on (g);
		return Phone.pixels (image);
	}

	/** The box {left, top, right, bottom} around what was drawn, right and bottom exclusive. */
	static int[] box (int rgb[])
	{
		// The box starts inverted, so an image with no white gives left > right; n % 176 is x and
		// n / 176 is y.
		int box[] = { 176, 220, 0, 0 };
		for (int n = 0; n < rgb.length; n++)
		{
			if ((rgb[n] & 0xffffff) != 0xffffff)
			{
				continue;
			}
			box[0] = Math.min (box[0], n % 176);
			box[1] = Math.min (box[1], n / 176);
			box[2] = Math.max (box[2], n % 176 + 1);
			box[3] = Math.max (box[3], n / 176 + 1);
		}
		return box;
	}

	static void text (Graphics g, int text, int x, int y, int anchor) throws Exception
	{
		Phone.call (Phone.sprite, "drawText", g, 0, text, x, y, anchor, Phone.get ("SCREEN_CLIP"));
	}

	@Test
	public void textFitsWhereTheScreensDrawIt () throws Exception
	{
		assertTrue (height (0) >= 10 && height (0) <= 12);
		for (int digit = 0; digit < 10; digit++)
		{
			// Each digit of text 73 fits the step drawNumber takes: 6 pixels in font 0, 5 in font
			// 1.
			assertTrue ((Integer) Phone.call (Phone.sprite, "measureIndices", 0, 73, digit, digit + 1) <= 6);
			assertTrue ((Integer) Phone.call (Phone.sprite, "measureIndices", 1, 73, digit, digit + 1) <= 5);
		}
		for (int item = 0; item < 7; item++)
		{
			assertTrue (width (0, item) <= 132);
		}
		for (String menu : new String[] { "setupMenuItems", "modeMenuItems", "careerMenuItems", "trackNames" })
		{
			for (int item : (int[]) Phone.get (Phone.midlet.getClass (), menu))
			{
				// Menu items must fit 90 pixels and track names 175, inside the 176-wide screen.
				assertTrue (width (0, item) > 0 && width (0, item) <= (menu.equals ("trackNames") ? 175 : 90));
			}
		}
	}

	@Test
	public void alignmentPlacesTheMeasuredText () throws Exception
	{
		final int options = width (0, 3);
		// Each anchor is checked against the measured width. Right-aligned text ends at 175 and at
		// most 5 short of it, and centred text stays within half the width plus one pixel.
		int right[] = box (draw (g -> text (g, 3, 175, 0, Graphics.RIGHT | Graphics.TOP)));
		assertTrue (right[0] >= 175 - options && right[2] <= 175 && right[2] >= 170);
		int centre[] = box (draw (g -> text (g, 3, 88, 100, Graphics.HCENTER | Graphics.BOTTOM)));
		assertTrue (centre[0] >= 88 - options / 2 - 1 && centre[2] <= 88 + options / 2 + 1);
		assertTrue (centre[1] >= 100 - height (0) && centre[3] <= 100);
		int left[] = box (draw (g -> text (g, 3, 10, 50, Graphics.LEFT | Graphics.VCENTER)));
		assertTrue (left[0] >= 10 && left[2] <= 10 + options);
		assertTrue (left[1] >= 50 - height (0) / 2 && left[3] <= 50 + height (0) / 2 + 1);
	}

	@Test
	public void wrappingBreaksAtSpacesWithinTheWidth () throws Exception
	{
		for (int text : new int[] { 65, 67, 69, 70, 71 })
		{
			// Lines are {start, length} and must cover the whole text in order, with no gaps.
			Vector<?> lines = (Vector<?>) Phone.call (Phone.sprite, "wrapText", text, 156, 0);
			assertTrue (lines.size () > 1);
			int next = 0;
			for (Object entry : lines)
			{
				int line[] = (int[]) entry;
				assertEquals (next, line[0]);
				next = line[0] + line[1];
				// A line that ends inside the text ends at the space it breaks on, which is left
				// out of the measured width; the last line is measured whole.
				int end = next == (Integer) Phone.call (Phone.sprite, "getStringLength", text) ? next : next - 1;
				assertTrue ((Integer) Phone.call (Phone.sprite, "measureIndices", 0, text, line[0], end) <= 156);
			}
			assertEquals ((int) (Integer) Phone.call (Phone.sprite, "getStringLength", text), next);
		}
	}

	@Test
	public void resourcesAreReadWholeFromAStreamThatGivesLess () throws Exception
	{
		// A JAR's stream may hand over fewer bytes than asked for in one read.
		byte data[] = { 5, 1, 2, 3, 4, 9 };
		DataInputStream in = new DataInputStream (new ByteArrayInputStream (data)
		{
			@Override
			public synchronized int read (byte b[], int off, int len)
			{
				// Hands over one byte per read, so readBytes must keep reading until all 6 arrive.
				return super.read (b, off, Math.min (len, 1));
			}
		});
		assertArrayEquals (data, (byte[]) Phone.call (Phone.sprite, "readBytes", in, 6));
	}

	@Test
	public void drawNumberPutsTheDigitsInOrder () throws Exception
	{
		final int value[] = { 30517 };
		for (final int font : new int[] { 0, 1 })
		{
			final int step = font == 0 ? 6 : 5;
			// drawSubText(73, digit, 1, ...) draws one digit. Anchor 20, TOP | LEFT, steps right
			// from x 10; anchor 24, TOP | RIGHT, steps left from 170, last digit first.
			assertArrayEquals (draw (g -> {
				for (int n = 0; n < 5; n++)
				{
					Phone.call ("drawSubText", 73, "30517".charAt (n) - '0', 1, 10 + n * step, 0, 20, font, g);
					Phone.call ("drawSubText", 73, "30517".charAt (4 - n) - '0', 1, 170 - n * step, 100, 24, font, g);
				}
			}), draw (g -> {
				Phone.call ("drawNumber", value[0], 10, 0, 20, font, g);
				Phone.call ("drawNumber", value[0], 170, 100, 24, font, g);
			}));
		}
		// A negative value draws as a single 0.
		assertArrayEquals (draw (g -> Phone.call ("drawSubText", 73, 0, 1, 10, 0, 20, 0, g)),
				draw (g -> Phone.call ("drawNumber", -5, 10, 0, 20, 0, g)));
	}

}
