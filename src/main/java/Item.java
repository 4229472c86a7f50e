import java.io.DataInputStream;
import java.io.IOException;

public class Item
{
	//the level's items, until the level is released
	public static Item[] items;
	public Character player;
	//0 lives, 1 score, 2 + k boxes for lane k
	int kind;
	int amount;
	int column;
	int row;
	boolean taken;

	//record: column, row, kind, amount (bytes)
	public void load(DataInputStream dataBuffer) throws IOException
	{
		column = dataBuffer.readByte();
		row = dataBuffer.readByte();
		kind = dataBuffer.readByte();
		amount = dataBuffer.readByte();
	}
	//whoever stands on it takes it: true when that is its player
	boolean take(Character taker)
	{
		if (taken || taker.posX / 16 != column || taker.posY / 16 != row)
			return false;
		taken = true;
		return taker == player;
	}
}
