import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

//the start: joins the canvas, the game and its feedback, and plays the level
public class GameMIDlet extends MIDlet
{
	private GameScreen game;

	protected void startApp()
	{
		if (game != null)
			return;
		Assets canvas = new Assets();
		canvas.display = Display.getDisplay(this);
		game = new GameScreen(canvas);
		canvas.game = game;
		game.actions = new Input(canvas.display);
		canvas.display.setCurrent(canvas);
		game.start("/level.dat");
	}
	protected void pauseApp()
	{
	}
	protected void destroyApp(boolean unconditional)
	{
		game.stop();
	}
}
