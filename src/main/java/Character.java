import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public class Character extends Sprite
{
	//the lanes of boxes that the player places
	public static Lane[] lanes;
	//the cells faced by dir 0, 1, 2, 3: right, down, left, up
	private static final int[] FACING = {5, 7, 3, 1};
	private static final Random random = new Random();

	//the facing that enter() takes
	public int dir;
	//the neighbouring cell faced (see Sprite.columnOf)
	public int cell = 4;
	//the player's lane and its stock of boxes
	public short lane;
	public byte stock;
	//milliseconds between two steps, and the time of the last one
	public int moveSpeed;
	public int switchTime;
	//the motion in cells, y downward
	public int moveDx;
	public int moveDy;
	//score of a hit on an enemy; of each life left to the player at the end
	public int value;
	//how often, in percent, an agent heads for its anchor
	public int life;
	//how near, in pixels, an agent notices its anchor; the player's reach for the enemy markers
	public int hitRange;
	public Character anchor;
	//the map that an enemy keeps to
	public TileMap tileMap;
	//the move that update() makes
	private int stepX;
	private int stepY;

	//record: a sprite's, then column, row, speed (x 100 ms), value (short), life, hitRange (short)
	public void load(DataInputStream dataBuffer) throws IOException
	{
		super.load(dataBuffer);
		posX = dataBuffer.readByte() * 16 + 8;
		posY = dataBuffer.readByte() * 16 + 8;
		moveSpeed = dataBuffer.readByte() * 100;
		value = dataBuffer.readShort();
		life = dataBuffer.readByte();
		hitRange = dataBuffer.readShort();
		active = true;
	}
	public boolean isAlive()
	{
		return amount > 0;
	}
	public void enter()
	{
		cell = FACING[dir];
	}
	//face and walk: dy counts upward
	public void step(int dx, int dy)
	{
		face((1 - dy) * 3 + dx + 1);
	}
	private void face(int toCell)
	{
		cell = toCell;
		moveDx = columnOf(toCell);
		moveDy = rowOf(toCell);
	}
	//keep the motion (dx, dy): (0, 0) stops it
	public void stopAt(int dx, int dy)
	{
		moveDx = dx;
		moveDy = dy;
	}
	//n cells toward the cell, made by update()
	public void moveTo(int toCell, int n)
	{
		stepX = columnOf(toCell) * 16 * n;
		stepY = rowOf(toCell) * 16 * n;
	}
	//waiting for its next step
	public boolean isBlocked()
	{
		return GameScreen.currentTime - switchTime < moveSpeed;
	}
	public void move()
	{
		switchTime = GameScreen.currentTime;
		if (tileMap != null && tileMap.tileAt(posX + moveDx * 16, posY + moveDy * 16) != 0)
		{
			stopAt(0, 0);
			return;
		}
		moveTo(cell, 1);
	}
	//an enemy chooses where to go: an agent heads for its anchor, the others wander
	public void idle()
	{
		if (tileMap == null)
			return;
		if (anchor != null && random.nextInt(100) < life)
		{
			int dx = anchor.posX - posX;
			int dy = anchor.posY - posY;
			if (Math.abs(dx) < hitRange && Math.abs(dy) < hitRange)
			{
				if (Math.abs(dx) > Math.abs(dy))
					step(dx > 0 ? 1 : -1, 0);
				else
					step(0, dy > 0 ? -1 : 1);
				return;
			}
		}
		if (moveDx == 0 && moveDy == 0)
		{
			face(FACING[random.nextInt(4)]);
		}
	}
	public void update()
	{
		posX += stepX;
		posY += stepY;
		stepX = 0;
		stepY = 0;
		if (tileMap != null)
		{
			collect(Item.items);
		}
	}
	//take the items where it stands
	public void collect(Item[] items)
	{
		for (int i = items.length - 1; i >= 0; i--)
		{
			items[i].take(this);
		}
	}
	//place a box of its lane on the cell, from its stock
	public boolean placeBox(int toCell)
	{
		Lane layer = lanes[lane];
		int x = posX + columnOf(toCell) * 16;
		int y = posY + rowOf(toCell) * 16;
		if (stock <= 0 || layer.map.tileAt(x, y) != 0)
			return false;
		Sprite[] boxes = layer.getSprites();
		for (int i = boxes.length - 1; i >= 0; i--)
		{
			Sprite box = boxes[i];
			if (!box.active)
			{
				box.reset();
				box.posX = x;
				box.posY = y;
				box.owner = this;
				box.spawn();
				stock--;
				return true;
			}
		}
		return false;
	}
}
