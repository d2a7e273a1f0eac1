import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas implements Runnable
{

	public static MainCanvas instance;
	public static int gameState;
	public static int nextState;
	public static boolean inputBlocked = true;
	public static boolean needsRepaint;
	public static Image buffer;
	public static Graphics dg;
	public static Graphics g;
	public static int keyState;
	public static int frameCount;
	public static short pageCount;
	public static byte stateData[];
	public static byte highScoreData[];
	public static short highScores[];
	public static int highScoreState = -1;
	public static long startTime;
	public static Image images[];
	public static final short initialValues[] = {
			57, 49, 57, 49, 0, 0
	};
	public static byte levelFlags[];
	public static short bonusLevelData[];
	public static int cursor;
	public static short mapObjects[];
	public static Vector activeObjects;
	public static byte groupOffsets[];
	public static byte groupData[];
	public static int timer;
	public static int textScrollDirection;
	public static int checkpoint;
	public static byte levelBuffer[];
	public static int levelTheme;
	public static int score;
	public static int spawnX;
	public static int spawnY;
	public static int animFrame;
	public static int animTimer;
	public static int menuSelection;
	public static int menuScroll;
	public static int messageTimer;
	public static int messageId;
	public static int flashTimer;
	public static int shakeTimer;
	public static int bossHealth;
	public static int ammo;
	public static int lives;
	public static int health;
	public static int weapon;
	public static int enemyCount;
	public static boolean specialItemTaken;
	public static byte objectTemplates[];
	public static byte collisionMap[];
	public static byte paths[][];
	public static byte pathCount;
	public static int wAmount;
	public static int level;
	public static boolean bonusMode;
	public static short playerShots[];
	public static short enemyShots[];
	public static short levelItems[];
	public static byte itemStates[];
	public static short effects[];
	public static boolean tilesetChanged;
	public static boolean reloadTileTable;
	public static RecordStore rs;
	public static short textIndex[];
	public static byte textData[];
	public static byte wrappedText[];
	public static short lineOffsets[];
	public static Image fontImage;
	public static byte glyphX[];
	public static byte glyphY[];
	public static byte glyphWidths[];
	public static byte fontHeight;
	public static byte spaceWidth;
	public static int lineCount;
	public static int textScroll;
	public static int maxTextScroll;
	public static long lastScrollTime;
	public static Image mapTiles;
	public static byte tileMap[];
	public static short tileCoords[];
	public static short lastRow;
	public static short lastColumn;
	public static short mapWidth;
	public static short mapHeight;
	public static short tileCount;
	public static short doubleTileCount;
	public static int scrollX;
	public static int scrollY;
	private static int firstColumn;
	private static int firstRow;
	private static int columnOffset;
	private static int rowOffset;


	public static final void loadLevel()
	{
		try
		{
			byte tileset = 0;
			DataInputStream dataInputStream = openResource("l");
			byte levelCount;
			levelCount = dataInputStream.readByte();
			for (int i = 0; i < levelCount; i++)
			{
				short size = dataInputStream.readShort();
				// Bonus mode always takes the last entry; otherwise the entry at index level.
				// Every entry is read or skipped by its size so the tile tables that follow start
				// at the right place.
				if ((bonusMode && i == levelCount - 1) || (!bonusMode && i == level))
				{
					tileset = dataInputStream.readByte();
					if (bonusMode)
					{
						bonusLevelData = readShorts(dataInputStream, 29);
						continue;
					}
					levelTheme = dataInputStream.readByte();
					mapWidth = dataInputStream.readShort();
					mapHeight = dataInputStream.readShort();
					tileMap = readBytes(dataInputStream, mapWidth * mapHeight);
					pathCount = dataInputStream.readByte();
					paths = new byte[pathCount][];
					spawnX = dataInputStream.readShort();
					spawnY = dataInputStream.readShort();
					for (int j = 0; j < paths.length; j++)
					{
						paths[j] = new byte[dataInputStream.readByte()];
						dataInputStream.read(paths[j]);
					}

					groupOffsets = new byte[paths.length + 1];
					// Slot 0 stays 0, so group g spans groupOffsets[g] to groupOffsets[g + 1]; the
					// last offset is the length of groupData.
					dataInputStream.read(groupOffsets, 1, groupOffsets.length - 1);
					groupData = new byte[groupOffsets[groupOffsets.length - 1]];
					dataInputStream.read(groupData);
					byte itemCount = dataInputStream.readByte();
					// ten shorts per item; the first seven slots stay empty
					levelItems = new short[(itemCount + 7) * 10];
					// Type -1 marks the seven reserved slots as unused.
					for (int j = 0; j < 7 * 10; j += 10)
					{
						levelItems[j + 0] = -1;
					}

					for (int j = 7 * 10; j < levelItems.length; j += 10)
					{
						levelItems[j + 0] = (short) dataInputStream.readByte();
						levelItems[j + 1] = dataInputStream.readShort();
						levelItems[j + 2] = dataInputStream.readShort();
						if (levelItems[j + 0] < 60)
						{
							// A type 29 item whose special item is already taken keeps fields 3 to
							// 7 at 0.
							if (levelItems[j + 0] == 29 && specialItemTaken)
							{
								continue;
							}
							// Templates for item types 16 and up start at byte 120, three bytes
							// each; type 20 uses bytes 133 and 134.
							levelItems[j + 3] = (short) objectTemplates[120 + (3 * (levelItems[j + 0] - 16)) + 1];
							levelItems[j + 4] = (short) objectTemplates[120 + (3 * (levelItems[j + 0] - 16)) + 2];
							levelItems[j + 5] = lookupCode(levelItems[j + 0]);
						}

						// Types 60 and above skip the template lookup, so fields 3 and 4 are 0 and
						// fields 6 and 7 equal the position.
						levelItems[j + 6] = (short) (levelItems[j + 1] + levelItems[j + 3]);
						levelItems[j + 7] = (short) (levelItems[j + 2] - levelItems[j + 4]);
					}

					byte objectCount = dataInputStream.readByte();
					// eight shorts per map object
					mapObjects = new short[objectCount * 8];
					for (int k = 0; k < mapObjects.length; k += 8)
					{
						mapObjects[k + 0] = (short) dataInputStream.readByte();
						mapObjects[k + 1] = dataInputStream.readShort();
						mapObjects[k + 2] = dataInputStream.readShort();
						for (int l = 0; l < 2; l++)
						{
							mapObjects[k + 5 + l] = (short) dataInputStream.readByte();
						}

						// Object templates start at byte 252, six bytes each; field 7 is never set
						// here.
						mapObjects[k + 3] = (short) (objectTemplates[(21 * 12) + (6 * mapObjects[k + 0]) + 0] << 1);
						mapObjects[k + 4] = (short) objectTemplates[(21 * 12) + (6 * mapObjects[k + 0]) + 1];
						if (mapObjects[k + 0] == 4)
						{
							mapObjects[k + 6] = convertObjectParam(mapObjects[k + 6]);
							// Object type 4 keeps its converted parameter in the low byte and a
							// random value in the high byte.
							mapObjects[k + 6] += (randomInt(1, 2) << 8);
						}
					}

				}
				else
				{
					dataInputStream.skip(size);
				}
			}

			if (tilesetChanged)
			{
				if (reloadTileTable)
				{
					// The tile tables follow the level entries in the same resource, so this read
					// only works after the loop above.
					byte tableCount = dataInputStream.readByte();
					for (int i = 0; i < tableCount; i++)
					{
						short size = dataInputStream.readShort();
						if (i == tileset)
						{
							tileCount = (short) dataInputStream.readByte();
							// Two tile counts mark where the third block of tileCoords begins.
							doubleTileCount = (short) (tileCount << 1);
							tileCoords = readShorts(dataInputStream, tileCount * 3);
						}
						else
						{
							dataInputStream.skip(size);
						}
					}

					reloadTileTable = false;
				}
				dataInputStream.close();
				DataInputStream dataInputStream1;
				int ai[] = readOffsets(dataInputStream1 = openResource("f"));
				// Skip to where this tileset's image starts; the image ends at the next offset.
				dataInputStream1.skip(ai[tileset]);
				mapTiles = readImage(dataInputStream1, ai[tileset], ai[tileset + 1]);
				dataInputStream1.close();
				tilesetChanged = false;
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}


	/**
	 * Types 59 and up map to 0, types 16 to 40 map to 1 to 25, and the rest map to 1000 plus a
	 * template byte.
	 */
	public static final short lookupCode(int i)
	{
		if (i >= 59)
		{
			return 0;
		}
		i -= 16;
		if (i <= 24)
		{
			return ((short) (1 + i));
		}
		return ((short) (1000 + objectTemplates[120 + (3 * i) + 0]));
	}


	public static final void unloadLevel()
	{
		levelBuffer = null;
		paths = (byte[][]) null;
		playerShots = null;
		enemyShots = null;
		levelItems = null;
		itemStates = null;
		effects = null;
		collisionMap = null;
		tileMap = null;
		mapObjects = null;
		activeObjects = null;
		groupOffsets = null;
		groupData = null;
		// Tile graphics are freed only when the next level needs another set, matching loadLevel.
		if (tilesetChanged)
		{
			mapTiles = null;
			if (reloadTileTable)
			{
				tileCoords = null;
			}

		}
		System.gc();
	}


	public static final void loadImages(int i)
	{
		DataInputStream dataInputStream;
		if (i == 0)
		{
			dataInputStream = openResource("p0");
		}
		else
		{
			dataInputStream = openResource("p1");
		}
		try
		{
			int ai[] = readOffsets(dataInputStream);
			byte abyte0[];
			if (i == 0)
			{
				abyte0 = new byte[dataInputStream.readByte()];
				dataInputStream.read(abyte0);
			}
			else
			{
				// Only one of the five lists is read and it is then discarded; images 4 to 11 are
				// always loaded for this set.
				for (int j = 0; j < 5; j++)
				{
					if (i - 1 == j)
					{
						dataInputStream.read(new byte[dataInputStream.readByte()]);
						continue;
					}
					dataInputStream.skip(dataInputStream.readByte());
				}

				abyte0 = new byte[8];
				for (int k = 0; k < 8; k++)
				{
					abyte0[k] = (byte) (k + 4);
				}

				// Indices in abyte0 are taken relative to i, so 4 makes image 4 the first.
				i = 4;
			}
			int l = 0;
			for (int i1 = 0; i1 < abyte0.length; i1++)
			{
				// Skips only the gap from the end of the last image read, so the indices in abyte0
				// must be ascending.
				dataInputStream.skip(ai[(abyte0[i1] - i + 1)] - ai[l + 1]);
				l = abyte0[i1] - i;
				images[l + i] = readImage(dataInputStream, ai[l + 1], ai[l + 1 + 1]);
				instance.refresh();
				l++;
			}

			dataInputStream.close();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}


	public static final boolean recordStoreExists(String s)
	{
		closeRecordStore();
		try
		{
			rs = RecordStore.openRecordStore(s, false);
			// Reading record 1 checks that the store holds a record, not just that it exists.
			rs.getRecord(1);
			closeRecordStore();
			return true;
		}
		catch (Exception exception)
		{
			return false;
		}
	}


	public static final void deleteRecordStore(String s)
	{
		closeRecordStore();
		try
		{
			RecordStore.deleteRecordStore(s);
		}
		catch (Exception exception)
		{
		}
	}


	public static final void closeRecordStore()
	{
		try
		{
			// With no store open, the exception is swallowed, so this can be called at any time.
			rs.closeRecordStore();
			rs = null;
		}
		catch (Exception exception)
		{
		}
	}


	public static final void saveHighScores()
	{
		// Deleting first makes the new record record 1, the only one the loader reads.
		deleteRecordStore("SaH");
		try
		{
			rs = RecordStore.openRecordStore("SaH", true);
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream;
			(dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeInt(highScoreState);
			dataoutputstream.write(highScoreData);
			for (int i = 0; i < 12; i++)
			{
				dataoutputstream.writeShort(highScores[i]);
			}

			byte abyte0[] = bytearrayoutputstream.toByteArray();
			rs.addRecord(abyte0, 0, abyte0.length);
			rs.closeRecordStore();
		}
		catch (Exception exception)
		{
		}
	}


	public static final void loadHighScores()
	{
		// Allocated before opening the store, so empty scores exist when nothing is saved.
		highScoreData = new byte[12 * 11];
		highScores = new short[12];
		closeRecordStore();
		try
		{
			rs = RecordStore.openRecordStore("SaH", false);
			DataInputStream dataInputStream;
			highScoreState = (dataInputStream = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)))).readInt();
			dataInputStream.read(highScoreData);
			for (int i = 0; i < 12; i++)
			{
				highScores[i] = dataInputStream.readShort();
			}

			rs.closeRecordStore();
			rs = null;
		}
		catch (Exception exception)
		{
		}
	}


	public static final void saveGame()
	{
		deleteRecordStore("SaG");
		try
		{
			rs = RecordStore.openRecordStore("SaG", true);
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream;
			(dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeByte(level);
			dataoutputstream.writeByte(wAmount);
			dataoutputstream.writeShort(score);
			dataoutputstream.writeByte(checkpoint);
			dataoutputstream.writeBoolean(specialItemTaken);
			byte abyte0[] = bytearrayoutputstream.toByteArray();
			rs.addRecord(abyte0, 0, abyte0.length);
			rs.closeRecordStore();
		}
		catch (Exception exception)
		{
		}
	}


	public static final void loadGame()
	{
		closeRecordStore();
		try
		{
			rs = RecordStore.openRecordStore("SaG", false);
			DataInputStream dataInputStream;
			level = (dataInputStream = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)))).readByte();
			wAmount = dataInputStream.readByte();
			score = dataInputStream.readShort();
			checkpoint = dataInputStream.readByte();
			specialItemTaken = dataInputStream.readBoolean();
			rs.closeRecordStore();
			rs = null;
		}
		catch (Exception exception)
		{
		}
	}


	public static final void saveSettings()
	{
		deleteRecordStore("SaS");
		try
		{
			rs = RecordStore.openRecordStore("SaS", true);
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream;
			(dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeBoolean(Settings.soundEnabled);
			dataoutputstream.writeBoolean(Settings.vibrationEnabled);
			byte abyte0[] = bytearrayoutputstream.toByteArray();
			rs.addRecord(abyte0, 0, abyte0.length);
			rs.closeRecordStore();
		}
		catch (Exception exception)
		{
		}
	}


	public static final void loadSettings()
	{
		closeRecordStore();
		try
		{
			rs = RecordStore.openRecordStore("SaS", false);
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(rs.getRecord(1));
			DataInputStream dataInputStream;
			Settings.soundEnabled = (dataInputStream = new DataInputStream(bytearrayinputstream)).readBoolean();
			Settings.vibrationEnabled = dataInputStream.readBoolean();
			rs.closeRecordStore();
			rs = null;
		}
		catch (Exception exception)
		{
		}
	}



	public static final void loadFont(DataInputStream dataInputStream, int ai[])
	{
		try
		{
			fontImage = readImage(dataInputStream, ai[0], ai[1]);
			int i = dataInputStream.readUnsignedByte();
			glyphX = readBytes(dataInputStream, i);
			glyphY = readBytes(dataInputStream, i);
			glyphWidths = readBytes(dataInputStream, i);
			fontHeight = dataInputStream.readByte();
			spaceWidth = dataInputStream.readByte();
			// One byte of the font data is skipped.
			dataInputStream.readByte();
			textIndex = readShorts(dataInputStream, dataInputStream.readUnsignedShort());
			textData = readBytes(dataInputStream, dataInputStream.readUnsignedShort());
			// Rounds up by 8: an entry 17 bytes long gives 3 pages.
			pageCount = (short) ((textIndex[9] - textIndex[8] - 1) / 8 + 1);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}


	/*
	 * Width of a text code: glyphs are >= 0, -1 is a space, -2/-3/-4 are
	 * control codes, and codes from -16 down are spaces of a given width.
	 */
	public static final int charWidth(int i)
	{
		try
		{
			if (i >= 0)
			{
				return glyphWidths[i];
			}
			if (i == -3 || i == -4 || i == -2)
			{
				return 0;
			}
			if (i == -1)
			{
				return spaceWidth;
			}
			if (i > -16)
			{
				return glyphWidths[i];
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			return 0;
		}
		// Codes from -16 down are spaces of width -13 - code: -16 gives 3, -18 gives 5.
		return -16 - i + 3;
	}


	public static final int drawChar(int i, int j, int k, int l, int i1)
	{
		int j1 = charWidth(i);
		if (i >= 0)
		{
			j += alignOffset(l & 3, j1);
			k += alignOffset(l >>> 2, fontHeight);
			applyClip(i1);
			g.clipRect(j, k, j1, fontHeight);
			// Anchor 20 is TOP | LEFT; the clip cuts the glyph out of the font sheet.
			g.drawImage(fontImage, j - glyphX[i], k - glyphY[i], 20);
		}
		return j1;
	}


	public static final int textWidth(int i)
	{
		return textWidth(textData, textIndex[i], textIndex[i + 1]);
	}


	public static final int textWidth(byte abyte0[], int i, int j)
	{
		int k = 0;
		for (int l = i; l < j; l++)
		{
			// One pixel of spacing follows every character.
			k += charWidth(abyte0[l]) + 1;
		}

		return k;
	}

	public static final void drawText(int i, int j, int k,
			int l, int i1)
	{
		drawText(textData, textIndex[i], textIndex[i + 1], j, k, l, i1);
	}

	public static final void drawText(byte abyte0[],
			int i, int j, int k, int l, int i1, int j1)
	{
		if ((i1 & 3) != 0)
		{
			k += alignOffset(i1 & 3, textWidth(abyte0, i, j));
		}
		if (i1 > 3)
		{
			l += alignOffset(i1 >>> 2, fontHeight);
		}
		for (int k1 = i; k1 < j; k1++)
		{
			// Alignment was already applied to the whole string, so each character is drawn
			// unaligned.
			k += 1 + drawChar(abyte0[k1], k, l, 0, j1);
		}
	}

	/*
	 * Breaks text entry index into lines no wider than maxWidth, filling
	 * wrappedText and lineOffsets.
	 */
	public static final void wrapText(int index, int maxWidth)
	{
		// Output never grows past the input, because each space becomes at most one byte.
		byte abyte0[] = new byte[textIndex[index + 1] - textIndex[index] << 1];
		short lines[] = new short[(abyte0.length >> 3) + 2];
		short lineStart;
		short lastBreak = lineStart = textIndex[index];
		short pos = lineStart;
		short outPos = 0;
		short lineIndex = 1;
		// lines holds end offsets into wrappedText, so line n runs from lines[n] to lines[n + 1].
		lines[0] = 0;
		do
		{
			int width = textWidth(textData, lineStart, pos);
			// A line starting with -4 is indented by a width-5 space.
			if (textData[lineStart] == -4)
			{
				width += charWidth(-18);
			}
			// A -2 or the end of the entry forces a break; otherwise a line breaks only at a
			// space.
			if (textData[pos] != -2 && pos != textIndex[index + 1])
			{
				if (textData[pos] == -1)
				{
					if (width > maxWidth)
					{
						outPos = justifyLine(abyte0, lineStart, outPos, lastBreak - lineStart, maxWidth);
						lines[lineIndex++] = outPos;
						lineStart = (short) (lastBreak + 1);
					}
					// lastBreak is the last space seen, where an overlong line is cut.
					lastBreak = pos;
				}
			}
			else
			{
				if (width > maxWidth)
				{
					short end = justifyLine(abyte0, lineStart, outPos, lastBreak - lineStart, maxWidth);
					lines[lineIndex++] = end;
					outPos = justifyLine(abyte0, lastBreak + 1, end, pos - (lastBreak + 1), maxWidth);
					lines[lineIndex++] = outPos;
				}
				else
				{
					outPos = justifyLine(abyte0, lineStart, outPos, pos - lineStart, maxWidth);
					lines[lineIndex++] = outPos;
				}
				lineStart = (short) (pos + 1);
				lastBreak = (short) (pos + 1);
			}
		}
		while (++pos <= textIndex[index + 1]);
		wrappedText = new byte[lines[lineIndex - 1]];
		lineOffsets = new short[lineIndex];
		System.arraycopy(abyte0, 0, wrappedText, 0, wrappedText.length);
		System.arraycopy(lines, 0, lineOffsets, 0, lineOffsets.length);
		lineCount = lineIndex - 1;
		// 14 lines fit on screen
		if (lineIndex <= 14)
		{
			maxTextScroll = 0;
		}
		else
		{
			// For example, 20 lines give lineIndex 21 and let the text scroll by 6.
			maxTextScroll = lineIndex - 14 - 1;
		}
		textScroll = 0;
	}

	/*
	 * Copies one line of textData into abyte0 at outPos, widening its spaces,
	 * and returns the position after the line.
	 */
	public static final short justifyLine(byte abyte0[], int start, int outPos, int length, int width)
	{
		int gaps = 0;
		if (length == 0)
		{
			return (short) outPos;
		}
		if (textData[start] == -4)
		{
			width -= charWidth(-18);
		}
		int i = start;
		// A line starting with -3 counts no gaps, so it is copied unchanged.
		if (textData[start] != -3)
		{
			for (; i < start + length - 1; i++)
			{
				// Only a space that directly follows a glyph counts as a gap.
				if (textData[i] >= 0 && textData[i + 1] == -1)
				{
					gaps++;
				}
			}
		}
		int spare = width - (textWidth(textData, start, start + length) - gaps * spaceWidth);
		int extra = 0;
		int gapWidth;
		if (gaps >= 1 && spare < 81 && gameState == 14)
		{
			// Spare width is split evenly and the remainder goes to the first gaps: spare 10 over
			// 3 gaps gives 4, 3, 3.
			gapWidth = spare / gaps;
			extra = spare % gaps;
		}
		else
		{
			gapWidth = gaps * 2;
		}
		int pos = start;
		while (gaps > 0)
		{
			if (textData[pos] == -1)
			{
				System.arraycopy(textData, start, abyte0, outPos, pos - start);
				gaps--;
				int space = gapWidth;
				if (extra > 0)
				{
					space++;
					extra--;
				}
				length -= pos - start + 1;
				outPos += pos - start;
				start = pos + 1;
				// Width 2 stays a plain space, wider gaps become a width code, and narrower ones
				// are dropped.
				if (space == 2)
				{
					abyte0[outPos++] = -1;
				}
				else if (space > 2)
				{
					abyte0[outPos++] = (byte) (-13 - space);
				}
			}
			pos++;
		}
		System.arraycopy(textData, start, abyte0, outPos, length);
		return (short) (outPos + length);
	}

	public static final void scrollText()
	{
		if (maxTextScroll > 0 && textScrollDirection != 0 && !needsRepaint && !inputBlocked)
		{
			if (textScrollDirection < 0)
			{
				if (textScroll <= 0)
				{
					return;
				}
			}
			else if (textScroll >= maxTextScroll)
			{
				return;
			}
			// Scrolls at most one line every 100 ms and stops at either end.
			if (System.currentTimeMillis() - lastScrollTime >= 100L)
			{
				needsRepaint = true;
				textScroll += textScrollDirection;
				lastScrollTime = System.currentTimeMillis();
			}
		}
	}


	public static final void initMapBuffer()
	{
		if (bonusMode)
		{
			// Bonus mode draws from the tile image itself rather than a scroll buffer.
			buffer = mapTiles;
			return;
		}
		// The buffer is 12 by 15 tiles of 16 pixels.
		buffer = Image.createImage(192, 240);
		dg = buffer.getGraphics();
		fillMapBuffer();
	}


	public static final void fillMapBuffer()
	{
		useBufferGraphics();
		// Offsets reset to 0 so buffer row and column 0 again hold the first visible tile.
		columnOffset = 0;
		rowOffset = 0;
		firstColumn = scrollX >> 4;
		firstRow = scrollY >> 4;
		for (int i = 0; i < 12 && i + firstColumn < mapWidth; i++)
		{
			int k = i << 4;
			for (int i1 = 0; i1 < 15 && i1 + firstRow < mapHeight; i1++)
			{
				int k1 = i1 << 4;
				g.setClip(k, k1, 16, 16);
				byte byte1 = tileMap[firstColumn + i + ((i1 + firstRow) * mapWidth)];
				// tileCoords holds x values at [t] and y values at [tileCount + t]; shifting the
				// tile sheet by these puts tile t in the 16x16 clip.
				g.drawImage(mapTiles, k - tileCoords[byte1], k1 - tileCoords[tileCount + byte1], 0);
			}

		}

		useScreenGraphics();
	}


	/*
	 * The buffer is a wrapping 12x15 grid of tiles: only a newly exposed row
	 * or column is redrawn, then the buffer is drawn to the screen in four
	 * pieces.
	 */
	public static final void scrollMap()
	{
		useBufferGraphics();
		int i = scrollX >> 4;
		int j = scrollY >> 4;
		int newRow = -1;
		int rowSlot = 0;
		// rowOffset is the buffer row that holds firstRow. Scrolling up moves it back and redraws
		// there; scrolling down redraws the slot it leaves, which now shows the row 14 below the
		// new top.
		if (j != firstRow)
		{
			if (j < firstRow)
			{
				rowOffset--;
				if (rowOffset < 0)
				{
					rowOffset = 14;
				}
				newRow = j;
				rowSlot = rowOffset;
			}
			else
			{
				rowSlot = rowOffset;
				rowOffset++;
				if (rowOffset >= 15)
				{
					rowOffset = 0;
				}
				newRow = j + 15 - 1;
			}
			firstRow = j;
		}
		int newColumn = -1;
		int columnSlot = 0;
		if (i != firstColumn)
		{
			if (i < firstColumn)
			{
				columnOffset--;
				if (columnOffset < 0)
				{
					columnOffset = 11;
				}
				newColumn = i;
				columnSlot = columnOffset;
			}
			else
			{
				columnSlot = columnOffset;
				columnOffset++;
				if (columnOffset >= 12)
				{
					columnOffset = 0;
				}
				newColumn = i + 12 - 1;
			}
			firstColumn = i;
		}
		if (newRow >= 0 && j <= lastRow)
		{
			int l = rowSlot << 4;
			int j1 = columnOffset << 4;
			for (int k1 = 0; k1 < 12 && k1 + firstColumn < mapWidth; k1++)
			{
				// Wrap to the buffer width, since drawing starts at columnOffset rather than 0.
				j1 %= 192;
				g.setClip(j1, l, 16, 16);
				byte byte1 = tileMap[k1 + i + (newRow * mapWidth)];
				g.drawImage(mapTiles, j1 - tileCoords[byte1], l - tileCoords[tileCount + byte1], 0);
				j1 += 16;
			}

		}
		if (newColumn >= 0 && i <= lastColumn)
		{
			int i1 = columnSlot << 4;
			int l1 = rowOffset << 4;
			for (int i2 = 0; i2 < 15 && i2 + j < mapHeight; i2++)
			{
				l1 %= 240;
				g.setClip(i1, l1, 16, 16);
				byte byte2 = tileMap[newColumn + ((i2 + j) * mapWidth)];
				g.drawImage(mapTiles, i1 - tileCoords[byte2], l1 - tileCoords[tileCount + byte2], 0);
				l1 += 16;
			}

		}
		useScreenGraphics();
		int k = scrollX % 16 + (columnOffset << 4);
		int i1 = scrollY % 16 + (rowOffset << 4);
		resetClip();
		// The buffer wraps at 192x240, so the view can straddle its right and bottom edges;
		// drawing it at four offsets fills the screen. For example, scrollX 37 with columnOffset 3
		// gives k = 5 + 48 = 53, drawn at -53 and 139.
		g.drawImage(buffer, -k, -i1, 0);
		g.drawImage(buffer, 192 - k, -i1, 0);
		g.drawImage(buffer, -k, 240 - i1, 0);
		g.drawImage(buffer, 192 - k, 240 - i1, 0);
	}



	public static final DataInputStream openResource(String file)
	{
		// The leading slash makes the name absolute from the root of the jar.
		return new DataInputStream(
				MainMidlet.instance.getClass().getResourceAsStream("/" + file));
	}
}
