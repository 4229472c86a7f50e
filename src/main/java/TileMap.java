import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class TileMap
{
	//tiles: 0 free, 1 wall (not free), 2 hazard (the player is lost there); 16 x 16 pixels
	private static final int[] TILE_COLORS = {0xc0c0c0, 0x404040, 0xc00000};
	//items: lives, score, boxes
	private static final int[] ITEM_COLORS = {0x00c000, 0xe0c000, 0x0000e0};

	public Character player;
	public int pixelWidth;
	public int pixelHeight;
	//events for the game, cleared by tick(): boxes for the lane boxLane, lives, score, new cells seen
	public int pendingBoxes;
	public int boxLane;
	public int pendingLives;
	public int pendingScore;
	public boolean pendingFlag;

	private int viewWidth;
	private int viewHeight;
	private int columns;
	private int rows;
	private byte[] tiles;
	private boolean[] seen;

	public TileMap(GameScreen game, int width, int height)
	{
		viewWidth = width;
		viewHeight = height;
	}

	//record: columns, rows (bytes), then a byte a tile, row after row
	public void load(DataInputStream dataBuffer) throws IOException
	{
		columns = dataBuffer.readByte();
		rows = dataBuffer.readByte();
		tiles = new byte[columns * rows];
		dataBuffer.readFully(tiles);
		seen = new boolean[tiles.length];
		pixelWidth = columns * 16;
		pixelHeight = rows * 16;
	}
	//mark the cells as seen
	public void reveal(int column, int row, int width, int height)
	{
		for (int r = Math.max(row, 0); r < row + height && r < rows; r++)
		{
			for (int c = Math.max(column, 0); c < column + width && c < columns; c++)
			{
				pendingFlag |= !seen[r * columns + c];
				seen[r * columns + c] = true;
			}
		}
	}
	//the view has moved to (x, y): what is in it is seen
	public void scrollTo(int x, int y)
	{
		reveal(x / 16, y / 16, viewWidth / 16 + 1, viewHeight / 16 + 1);
	}
	public void tick()
	{
		pendingBoxes = 0;
		pendingLives = 0;
		pendingScore = 0;
		pendingFlag = false;
	}
	//the tile at the pixel (x, y); out of the map is a wall
	int tileAt(int x, int y)
	{
		if (x < 0 || y < 0 || x >= pixelWidth || y >= pixelHeight)
			return 1;
		return tiles[y / 16 * columns + x / 16];
	}
	//1 the character's tile is not free, 2 it is lost there; else it takes the items there
	public int probe(Character character)
	{
		int tile = tileAt(character.posX, character.posY);
		if (tile != 0)
			return tile;
		for (int i = Item.items.length - 1; i >= 0; i--)
		{
			Item item = Item.items[i];
			if (item.take(character))
			{
				if (item.kind == 0)
				{
					pendingLives += item.amount;
				} else if (item.kind == 1)
				{
					pendingScore += item.amount;
				} else
				{
					pendingBoxes += item.amount;
					boxLane = item.kind - 2;
				}
			}
		}
		return 0;
	}
	//draw the view whose top left is (x, y) on the map
	public void draw(Graphics g, int x, int y)
	{
		for (int r = y / 16; r < rows && r * 16 < y + viewHeight; r++)
		{
			for (int c = x / 16; c < columns && c * 16 < x + viewWidth; c++)
			{
				int i = r * columns + c;
				g.setColor(seen[i] ? TILE_COLORS[tiles[i]] : 0);
				g.fillRect(c * 16 - x, r * 16 - y, 16, 16);
			}
		}
		for (int i = Item.items.length - 1; i >= 0; i--)
		{
			Item item = Item.items[i];
			if (!item.taken)
			{
				g.setColor(ITEM_COLORS[Math.min(item.kind, 2)]);
				g.fillRect(item.column * 16 + 4 - x, item.row * 16 + 4 - y, 8, 8);
			}
		}
	}
}
