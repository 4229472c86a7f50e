import javax.microedition.lcdui.Graphics;

public class Lane
{
	//where the boxes out of play are parked
	public int startX;
	public int startY;
	public TileMap map;
	private Sprite[] boxes;

	public Lane(Sprite[] boxes)
	{
		this.boxes = boxes;
	}
	public Sprite[] getSprites()
	{
		return boxes;
	}
	//play the boxes: one whose stay is over goes back to the player's stock
	public void update()
	{
		for (int i = boxes.length - 1; i >= 0; i--)
		{
			Sprite box = boxes[i];
			box.update();
			if (!box.active)
			{
				if (box.owner == map.player)
				{
					int index = Character.lanes.length - 1;
					while (Character.lanes[index] != this)
						index--;
					map.boxLane = index;
					map.pendingBoxes++;
					box.kill();
				}
				box.posX = startX;
				box.posY = startY;
			}
		}
	}
	public void draw(Graphics g, int dx, int dy)
	{
		for (int i = boxes.length - 1; i >= 0; i--)
		{
			boxes[i].draw(g, dx, dy);
		}
	}
}
