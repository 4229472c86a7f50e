import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Sprite
{
	//the part of the map in view
	public static int screenWidth;
	public static int screenHeight;

	//frames of a one-shot animation (crash, sign) or of a box's stay; 0 plays for ever
	public int group;
	//the centre, in pixels of the map
	public int posX;
	public int posY;
	public int width;
	public int height;
	public boolean active;
	//lives of the player, hits of an enemy, hits that a box takes away
	public byte amount;
	//who placed a box; whom a sign retires
	public Sprite owner;
	private int image;
	private int frame;

	public Sprite()
	{
	}
	//a copy of a loaded sprite
	public Sprite(Sprite source)
	{
		image = source.image;
		width = source.width;
		height = source.height;
		group = source.group;
		amount = source.amount;
	}

	//record: image name (UTF), group, amount (bytes)
	public void load(DataInputStream dataBuffer) throws IOException
	{
		setName(dataBuffer.readUTF());
		group = dataBuffer.readByte();
		amount = dataBuffer.readByte();
	}
	public void setName(String name)
	{
		image = Assets.loadHandle(getClass(), name);
		width = Assets.widthOf(image);
		height = Assets.heightOf(image);
	}
	//play one frame: a one-shot sprite is over after group frames
	public void update()
	{
		if (group > 0 && ++frame >= group)
		{
			active = false;
		}
	}
	public void reset()
	{
		frame = 0;
	}
	public void spawn()
	{
		active = true;
	}
	//visible and in play
	public void setFlag(boolean flag)
	{
		active = flag;
	}
	//true while a one-shot sprite plays
	public boolean isBlocked()
	{
		return active && group > 0;
	}
	//draw at the offset (dx, dy); false when it is not on the screen
	public boolean draw(Graphics g, int dx, int dy)
	{
		int x = posX + dx;
		int y = posY + dy;
		if (!active || x + width / 2 < 0 || x - width / 2 >= screenWidth
				|| y + height / 2 < 0 || y - height / 2 >= screenHeight)
		{
			return false;
		}
		Assets.drawHandle(g, image, x, y, Graphics.HCENTER | Graphics.VCENTER);
		return true;
	}
	public boolean overlaps(Sprite other)
	{
		return Math.abs(posX - other.posX) * 2 < width + other.width
				&& Math.abs(posY - other.posY) * 2 < height + other.height;
	}
	//out of play, back to its pool
	public void kill()
	{
		active = false;
		owner = null;
	}

	//a cell of the 3 x 3 around a sprite (4 is its own) as a column or row step: -1, 0 or 1
	public static int columnOf(int cell)
	{
		return cell % 3 - 1;
	}
	public static int rowOf(int cell)
	{
		return cell / 3 - 1;
	}
	//frame of the eight directions in reading order (up-left, up, up-right, left, right, down-left, down, down-right)
	public static int frameFor(int dx, int dy)
	{
		int column = Math.abs(dx) > Math.abs(dy) / 2 ? (dx > 0 ? 2 : 0) : 1;
		int row = Math.abs(dy) > Math.abs(dx) / 2 ? (dy > 0 ? 2 : 0) : 1;
		int cell = row * 3 + column;
		return cell > 4 ? cell - 1 : cell;
	}
}
