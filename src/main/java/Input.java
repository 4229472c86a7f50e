import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

//the player's options and the phone's feedback
public class Input
{
	//bit 16: a level starts with all lives, for half the score
	public int options;
	private Display display;

	public Input(Display display)
	{
		this.display = display;
	}
	public boolean hasOption(int option)
	{
		return (options & option) != 0;
	}
	//a tone a sound: 3 crash, 4 enemy hit, 5 box placed
	public void playSound(int sound)
	{
		try
		{
			Manager.playTone(60 + 4 * sound, 150, 80);
		} catch (MediaException e)
		{
		}
	}
	//vibrate for the milliseconds
	public void vibrate(int duration)
	{
		display.vibrate(duration);
	}
}
