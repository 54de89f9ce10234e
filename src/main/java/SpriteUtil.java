/*
 * Reads bitmap fonts and a table of encoded strings from resources, then measures, draws and wraps
 * that text. Each of the three fonts has a .def file of per-glyph x and y offsets into its PNG
 * strip plus advances, and a glyph is drawn by clipping to its cell and shifting the whole image
 * under it. Strings are runs of glyph indices in charData, bounded by stringStarts, where a
 * negative index draws nothing and only moves the pen. loadTable must run before any string call,
 * and loadFont before any call that uses that font.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final
public class SpriteUtil
{

	public
	static final DataInputStream openResource(String name) { return new DataInputStream( GameMidlet.midlet.getClass().getResourceAsStream("/" + name)); }

	public
	static final byte[] readBytes(DataInputStream dataInputStream, int count) throws Exception
	{
		byte data[] = new byte[count];
		dataInputStream.readFully(data);
		return data;
	}

	public
	static final short[] readShorts(DataInputStream dataInputStream, int count) throws Exception
	{
		short data[] = new short[count];
		for (int i = 0; i < count; i++)
		{
			data[i] = dataInputStream.readShort();
		}
		return data;
	}

	//// FONT

	private
	static final byte xOffsets[][] = new byte[3][];

	private
	static final byte yOffsets[][] = new byte[3][];

	private
	static final byte advances[][] = new byte[3][];

	private
	static final byte lineHeights[] = new byte[3];

	private
	static final byte baseWidths[] = new byte[3];

	private
	static final byte letterSpacing[] = new byte[3];

	public
	static final Image images[] = new Image[3];

	public
	static final void loadFont(int fontId) throws Exception
	{
		if (images[fontId] == null)
		{
			DataInputStream is = openResource("f" + fontId + ".def");
			// One count byte, so each array holds at most 255 glyphs.
			int dataLength = is.readUnsignedByte();
			xOffsets[fontId] = readBytes(is, dataLength);
			yOffsets[fontId] = readBytes(is, dataLength);
			advances[fontId] = readBytes(is, dataLength);
			if (fontId == 0)
			{
				// Done only inside the null check, so these two advances drop by one once per
				// load.
				advances[fontId][38]--;
				advances[fontId][87]--;
			}
			lineHeights[fontId] = is.readByte();
			baseWidths[fontId] = is.readByte();
			letterSpacing[fontId] = is.readByte();
			is.close();
			images[fontId] = loadImage("/f" + fontId + ".png");
		}
	}

	public
	static final int getAdvance(int fontId, int index)
	{
		if(index < 0)
		{
			// A negative index has no glyph and only moves on; with a base width of 4 this gives
			// 6.
			return baseWidths[fontId] + 2;
		}
		return advances[fontId][index];
	}

	public
	static final int drawChar(Graphics graphics, int fontId, int index, int x, int y, int anchor, int clip[])
	{
		int width = index >= 0 ? advances[fontId][index] : baseWidths[fontId];
		if (index >= 0)
		{
			int height = fontHeight(fontId);
			x += alignX(width, anchor);
			y += alignY(height, anchor);
			// The caller's rectangle is reapplied first, so each glyph's cell clip narrows that
			// rectangle rather than the previous glyph's cell.
			setClipRect(graphics, clip);
			graphics.clipRect(x, y, width, height);
			// Shifts the strip so this glyph's cell, found at its x and y offsets, lands on x and
			// y.
			graphics.drawImage(images[fontId], (x - xOffsets[fontId][index]) - 1, y - yOffsets[fontId][index], 0);
		}
		return getAdvance(fontId, index);
	}

	public
	static final int alignX(int width, int anchor)
	{
		// For example, a width of 15 centred gives -7.
		if((anchor & Graphics.HCENTER) == Graphics.HCENTER)
		{
			return -(width >>> 1);
		}
		// A width of 15 right-anchored gives -15; any other anchor gives 0.
		return (anchor & Graphics.RIGHT) != Graphics.RIGHT ? 0 : -width;
	}

	public
	static final int alignY(int height, int anchor)
	{
		if((anchor & Graphics.VCENTER) == Graphics.VCENTER)
		{
			return -(height >>> 1);
		}
		return (anchor & Graphics.BOTTOM) != Graphics.BOTTOM ? 0 : -height;
	}

	//// TABLE

	private
	static short[] stringStarts;

	private
	static byte[] charData;

	public
	static final void loadTable(int tableId) throws Exception
	{
		DataInputStream is = openResource("t" + tableId);
		// String i spans stringStarts[i] up to stringStarts[i+1], so n strings need n+1 offsets.
		stringStarts = readShorts(is, is.readUnsignedShort());
		charData = readBytes(is, is.readUnsignedShort());
		is.close();
	}

	public
	static final int getStringLength(int index) { return stringStarts[index + 1] - stringStarts[index]; }

	public
	static final int textWidth(int fontId, int index) { return measureRange(fontId, charData, stringStarts[index], stringStarts[index + 1]); }

	public
	static final int measureRange(int fontId, byte data[], int start, int end)
	{
		int width = 0;
		for(int i = start; i < end; i++)
		{
			// Each glyph counts its advance plus 1 minus the letter spacing, so advances 5 and 3
			// with spacing 2 measure 4 + 2 = 6.
			width += getAdvance(fontId, data[i]) + 1 - letterSpacing[fontId];
		}
		return width;
	}

	public
	static final int fontHeight(int fontId) { return lineHeights[fontId]; }

	public
	static final void drawText(Graphics graphics, int fontId, int index, int x, int y, int anchor, int clip[]) { drawBytes(graphics, fontId, charData, stringStarts[index], stringStarts[index + 1], x, y, anchor, clip); }

	public
	static final void drawSubText(Graphics graphics, int fontId, int stringId, int start, int len, int x, int y, int anchor, int clip[]) { drawBytes(graphics, fontId, charData, stringStarts[stringId] + start, stringStarts[stringId] + start + len, x, y, anchor, clip); }

	public
	static final void drawBytes(Graphics graphics, int fontId, byte data[], int start, int end, int x, int y, int anchor, int clip[])
	{
		x += alignX(measureRange(fontId, data, start, end), anchor);
		y += alignY(fontHeight(fontId), anchor);
		for(int i = start; i < end; i++)
		{
			// Anchor 0, because the run as a whole has already been aligned.
			x += drawChar(graphics, fontId, data[i], x, y, 0, clip);
		}
	}

	//// MISC

	public
	static final void setClipRect(Graphics graphics, int clip[]) { graphics.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]); }

	public
	static final Image loadImage(String path)
	{
		Image image = null;
		System.out.println("getImage " + path);
		// On an IOException the image stays null, which is what the caller gets back.
		try { image = Image.createImage(path); }
		catch (IOException ioException)
		{
			System.out.println("Error " + path);
			ioException.printStackTrace();
		}
		return image;
	}

	public
	static final Vector wrapText(int stringId, int maxWidth, int fontId)
	{
		// Each entry is {start, length} relative to the string, ready for drawSubText. The
		// separator search starts past the first glyph, and an empty string still yields one entry
		// {0, 0}.
		Vector lines = new Vector();
		int currentPos = 1;
		int lineStart = 0;
		int newLineEnd = 0;
		int totalLength = getStringLength(stringId);
		do
		{
			// char -1 separates words; fall back to the string end
			if((newLineEnd = indexOfChar(stringId, -1, currentPos)) == -1)
			{
				newLineEnd = getStringLength(stringId);
			}
			if(measureIndices(fontId, stringId, lineStart, newLineEnd) > maxWidth)
			{
				// Example: with glyphs AB, separator, CD, separator, EF (length 8), if AB,
				// separator, CD measures too wide, the entry {0, 3} is emitted with the separator
				// kept and the next line starts at 3; if CD, separator, EF then fits, {3, 5} ends
				// the list.
				lines.addElement(new int[] { lineStart, currentPos - lineStart });
				lineStart = currentPos;
				currentPos = currentPos + 1;
				continue;
			}
			if(newLineEnd == totalLength)
			{
				lines.addElement(new int[] { lineStart, newLineEnd - lineStart });
				return lines;
			}
			currentPos = newLineEnd + 1;
		}
		while(true);
	}

	public
	static final int indexOfChar(int stringId, int glyph, int start)
	{
		// Returns the position relative to the string, or -1 if the glyph is not found.
		for(int i = stringStarts[stringId] + start; i < stringStarts[stringId + 1]; i++)
		{
			if(charData[i] == glyph)
			{
				return i - stringStarts[stringId];
			}
		}
		return -1;
	}

	public
	static final int measureIndices(int fontId, int stringId, int start, int end)
	{
		return measureRange(fontId, charData, stringStarts[stringId] + start, stringStarts[stringId] + end);
	}

}
