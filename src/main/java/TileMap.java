/*
 * Renders a tile map as a horizontally scrolling background, using one off-screen image per
 * visible column and repainting each image as it leaves the view. The constructor loads the tile
 * sheet, the sprites and the map, or copies the map arrays from another instance, and then fills
 * every column image. scroll advances the pixel position and repaints the column that has left the
 * view with the next map column. drawBackground draws the column images in ring order. drawSprites
 * draws sprite tiles from one fixed map row, driven by its own offset set through moveOffset.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	int tilesAcross;
	private int tilesDown;
	private int rowOffset;
	int tileSize;
	int tileHeight;
	private int viewWidth = 240;
	private int scrollX;
	private Image[] buffers;
	static Image tileSheet;
	static Sprite[] sprites;
	private int bufferIndex;
	private int scrollOffset;
	byte[] mapData;
	byte[] spawnCodes;
	int rowStride;
	int mapWidth;
	private int mapHeight;

	public TileMap(int level, int rows, int rowOffset, int themeId, int startX, int startY, TileMap shared, Image[] buffers)
	{
		this.buffers = buffers;
		tilesAcross = 11;
		tilesDown = rows;
		this.rowOffset = rowOffset;
		tileSize = 24;
		tileHeight = 24;

		switch (themeId)
		{
		case 1:
			Level.backgroundStyle = 1;
			break;
		case 2:
			Level.backgroundStyle = 2;
			break;
		case 3:
			Level.backgroundStyle = 3;
			break;
		case 4:
			Level.backgroundStyle = 4;
			break;
		case 5:
			Level.backgroundStyle = 5;
			break;
		case 6:
			Level.backgroundStyle = 6;
			break;
		}

		// With a non-null shared instance, the static tile sheet and sprites loaded by an earlier
		// instance are reused.
		if (shared == null)
		{
			try
			{
				int theme = themeId;
				// Theme 9 takes its tile sheet from theme 6, but its sprite file names below still
				// use the unchanged themeId.
				if (themeId == 9) theme = 6;

				tileSheet = Image.createImage("/gfx/tile_0" + theme + ".png");
			}
			catch (IOException e)
			{
				System.out.println("Scroll Exception: File not found /gfx/tile_0" + themeId + ".png");
			}

			sprites = new Sprite[5];
			for (int i = 0; i < 5; i++)
				sprites[i] = new Sprite("/gfx/tile_0" + themeId + "_" + (char)(98 + i) + ".png", 1, 1, true);
		}

		tileSheet.getWidth();
		tileSheet.getHeight();

		if (shared == null)
			loadLevel("/level/level_0" + themeId + ".lyr");
		else
		{
			mapData = shared.mapData;
			mapWidth = shared.mapWidth;
			mapHeight = shared.mapHeight;
			rowStride = shared.rowStride;
			spawnCodes = shared.spawnCodes;
		}

		renderBuffers();
	}

	/**
	 * The tileId is 1-based and the sheet is eight 24-pixel tiles wide. The sheet is shifted so
	 * that only the wanted tile lands in the clip. Example: tileId 10 becomes index 9, which is
	 * sheet column 1 and row 1, so the sheet is drawn at x -24 and y row*24-24.
	 */
	private static void drawTile(Graphics graphics, int source, int row, int tileId)
	{
		tileId--;
		int dstY = row * 24;
		graphics.setClip(0, dstY, 24, 24);
		int dstX = 0 - tileId % 8 * 24;
		dstY -= tileId / 8 * 24;
		graphics.drawImage(tileSheet, dstX, dstY, 0);
	}

	private void renderBuffers()
	{
		for (int col = 0; col < tilesAcross; col++)
		{
			Graphics graphics = buffers[col].getGraphics();
			for (int row = 0; row < tilesDown; row++)
			{
				// rowOffset chooses the first map row shown.
				int mapIndex = col + (row + rowOffset) * rowStride;
				drawTile(graphics, 0, row, mapData[mapIndex]);
			}
		}
		// The first tilesAcross map columns are now drawn, so the next column to paint is
		// tilesAcross.
		bufferIndex = tilesAcross;
	}

	public final void scroll(int amount)
	{
		// Example: with scrollX 20 and amount 6, the tile index goes from 0 to 1, so buffer 0 is
		// repainted with map column bufferIndex.
		int prevTileIdx = scrollX / tileSize;
		int newTileIdx = (scrollX + amount) / tileSize;

		if (prevTileIdx != newTileIdx)
		{
			// The column buffer that scrolled out of view is redrawn with the next map column
			int dstCol = bufferIndex++;
			Graphics graphics = buffers[prevTileIdx].getGraphics();
			for (int srcRow = 0; srcRow < tilesDown; srcRow++)
			{
				int mapIndex = dstCol + (srcRow + rowOffset) * rowStride;
				drawTile(graphics, 0, srcRow, mapData[mapIndex]);
			}

			if (bufferIndex >= mapWidth)
				bufferIndex = 0;
		}

		scrollX += amount;
		// Wraps at the ring width of 11*24 = 264 pixels. For example, 270 becomes 6.
		if (scrollX > tilesAcross * tileSize)
			scrollX %= tilesAcross * tileSize;
	}

	public final void moveOffset(int amount)
	{
		scrollOffset += amount;
	}

	public final void drawBackground(Graphics graphics, int dstX, int dstY)
	{
		graphics.setClip(0, dstY, viewWidth, 320);
		int pixelOffset = 0 - scrollX;
		// Java's remainder keeps the dividend's sign. For example, scrollX 30 gives -6, and
		// drawing starts from buffer 30/24 = 1.
		int shiftedOffset = pixelOffset % tileSize;
		int activeIdx = scrollX / tileSize;
		int bufIdx = activeIdx % tilesAcross;
		for (int i = 0; i < tilesAcross; i++)
		{
			graphics.drawImage(buffers[bufIdx], dstX + shiftedOffset, dstY, 0);
			bufIdx = (bufIdx + 1) % tilesAcross;
			dstX += tileSize;
		}
	}

	public final void drawSprites(Graphics graphics, int dstX, int dstY, int scrollOffset)
	{
		int col = this.scrollOffset / tileSize;
		int pixelOffset = this.scrollOffset % tileSize;
		// Reads map row 8. The index moves back one row at a time until it lies inside the map.
		int mapIndex = col + rowStride * 8;
		while (mapIndex >= mapHeight * mapWidth)
			mapIndex -= mapWidth;

		for (int i = 0; i < tilesAcross; i++)
		{
			// Byte values from 79 upward select sprites 0 to 4. Each sprite is drawn with its
			// bottom edge at dstY.
			if (mapData[mapIndex] != 0 && mapData[mapIndex] >= 79)
				sprites[mapData[mapIndex] - 79].draw(graphics, dstX - pixelOffset, dstY - sprites[mapData[mapIndex] - 79].frameHeight);
			mapIndex++;
			if (mapIndex == mapHeight * mapWidth)
				mapIndex -= mapWidth;
			dstX += tileSize;
		}
	}

	/**
	 * Maps a signed byte to 0..255. For example, -1 becomes 255.
	 */
	private static int unsigned(byte value)
	{
		int result = value;
		if (value < 0)
		{
			result += 256;
		}
		return result;
	}

	private void loadLevel(String filename)
	{
		bufferIndex = tilesAcross;
		scrollX = 0;
		scrollOffset = 0;
		mapData = null;
		spawnCodes = null;
		System.gc();
		byte[] buffer = new byte[8];
		InputStream stream = getClass().getResourceAsStream(filename);
		try
		{
			// Header: width and height as big-endian 16-bit values
			stream.read(buffer, 0, 4);
			// Example: the header bytes 0x01 and 0x2C give a width of 300.
			mapWidth = unsigned(buffer[1]) + (unsigned(buffer[0]) << 8);
			mapHeight = unsigned(buffer[3]) + (unsigned(buffer[2]) << 8);
			rowStride = mapWidth;
			mapData = new byte[mapWidth * mapHeight];
			spawnCodes = new byte[mapWidth];

			new DataInputStream(stream).readFully(mapData, 0, mapWidth * mapHeight);
			stream.read(buffer, 0, 2);
			int count = unsigned(buffer[1]) + (unsigned(buffer[0]) << 8);

			for (int i = 0; i < mapWidth; i++)
				spawnCodes[i] = 0;

			// Each record is three bytes: byte 0 is the column and byte 2 is the code plus 80. The
			// first code for a column fills the low four bits, and a later one is added shifted
			// left by four. Example: codes 83 and then 81 give 3, then 3 + 16 = 19.
			for (int i = 0; i < count; i++)
			{
				stream.read(buffer, 0, 3);
				if (spawnCodes[unsigned(buffer[0])] == 0)
					spawnCodes[unsigned(buffer[0])] = (byte)(buffer[2] - 80);
				else
					spawnCodes[unsigned(buffer[0])] = (byte)(spawnCodes[unsigned(buffer[0])] + (buffer[2] - 80 << 4));
			}
		}
		catch (Exception e)
		{
			// A read failure is only printed. Loading continues with whatever arrays were filled.
			System.out.println("ERROR: chargement Level Exception: " + e);
		}
		try
		{
			stream.close();
		}
		catch (Exception e)
		{
		}
		System.gc();
	}
}
