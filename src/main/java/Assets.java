import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//the canvas of the game, and the images that it draws by handle
public class Assets extends Canvas
{
	private static Vector images = new Vector();
	public Display display;
	public GameScreen game;

	protected void paint(Graphics g)
	{
		int progress = game.getLoadProgress();
		if (progress > 0)
		{
			//loading bar
			int w = getWidth() - 20;
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xffffff);
			g.drawRect(10, getHeight() / 2 - 4, w, 8);
			g.fillRect(10, getHeight() / 2 - 4, w * (100 - progress) / 100, 8);
		} else
		{
			game.paintScene(g);
		}
	}
	protected void keyPressed(int keyCode)
	{
		game.queueKey(keyCode);
	}
	protected void showNotify()
	{
		game.resume();
	}
	protected void hideNotify()
	{
		game.pause();
	}
	//game action of a key, the number keys 2, 4, 5, 6, 8 too
	public int mapKey(int keyCode)
	{
		switch (keyCode)
		{
			case KEY_NUM2:
				return UP;
			case KEY_NUM4:
				return LEFT;
			case KEY_NUM5:
				return FIRE;
			case KEY_NUM6:
				return RIGHT;
			case KEY_NUM8:
				return DOWN;
		}
		return getGameAction(keyCode);
	}
	//the result of the level, in place of the game
	public void showResult(boolean won, int score, int totalScore, int enemiesRemoved, int seconds)
	{
		Form result = new Form(won ? "Level won" : "Level lost");
		result.append("Score " + score + " of " + totalScore + "\nEnemies removed " + enemiesRemoved
				+ "\nSeconds " + seconds);
		display.setCurrent(result);
	}

	//the handle of an image resource; a name that loads nothing gives a blank 16 x 16 image
	public static int loadHandle(Class owner, String name)
	{
		Image image;
		try
		{
			image = Image.createImage(owner.getResourceAsStream(name));
		} catch (Exception e)
		{
			image = Image.createImage(16, 16);
		}
		images.addElement(image);
		return images.size() - 1;
	}
	public static Image imageOf(int handle)
	{
		return (Image) images.elementAt(handle);
	}
	public static int widthOf(int handle)
	{
		return imageOf(handle).getWidth();
	}
	public static int heightOf(int handle)
	{
		return imageOf(handle).getHeight();
	}
	public static void drawHandle(Graphics g, int handle, int x, int y, int anchor)
	{
		g.drawImage(imageOf(handle), x, y, anchor);
	}
	//frame of an image cut into columns x rows, counted along the rows
	public static void drawFrame(Graphics g, int handle, int x, int y, int columns, int rows, int anchor, int frame)
	{
		Image image = imageOf(handle);
		int w = image.getWidth() / columns;
		int h = image.getHeight() / rows;
		g.drawRegion(image, frame % columns * w, frame / columns * h, w, h, 0, x, y, anchor);
	}
}
