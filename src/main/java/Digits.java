import javax.microedition.lcdui.Graphics;

public class Digits
{
	//a number of the given digits from a strip of the frames 0 to 9; blankZeros leaves out leading zeros
	public static void drawNumber(Graphics g, int handle, int value, int digits, int x, int y, int spacing,
			boolean blankZeros)
	{
		int w = Assets.widthOf(handle) / 10 + spacing;
		for (int i = digits - 1; i >= 0; i--)
		{
			if (value > 0 || !blankZeros || i == digits - 1)
			{
				Assets.drawFrame(g, handle, x + i * w, y, 10, 1, Graphics.TOP | Graphics.LEFT, value % 10);
			}
			value /= 10;
		}
	}
}
