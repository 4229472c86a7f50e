/*
 * Plays the game in MicroEmulator's headless runner and checks it through the canvas, fields read
 * by reflection, the result form and painted pixels. Each test calls start(), which launches
 * GameMIDlet and waits for the Assets canvas to become current. A held start leaves the level
 * loading until the test sets Item.items to null and calls play(). key() feeds presses through the
 * canvas, and await() polls fields until they match. After every test, stop() stops the game,
 * waits for Item.items to become null and then destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

//plays the shipped level in MicroEmulator, started as the README starts it
public class GameTest
{
	private MIDlet midlet;
	private Assets canvas;
	private GameScreen game;
	/**
	 * Set only by play(), so it stays null after a held start until play() runs.
	 */
	private Character player;

	//start the MIDlet; held, the game waits as for the release of a previous level
	private void start(boolean held) throws Exception
	{
		// The empty array must be in place before Headless.main runs, so the game is held from its
		// first frame.
		if (held)
			Item.items = new Item[0];
		// The system class loader puts the MIDlet and this test on the same classes, so both see
		// one Item.items and one set of other static fields.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
		midlet = MIDletBridge.getCurrentMIDlet();
		// There is no time limit, so a failure in startApp hangs here instead of failing.
		while (!(Display.getDisplay(midlet).getCurrent() instanceof Assets))
			Thread.sleep(10);
		canvas = (Assets) Display.getDisplay(midlet).getCurrent();
		game = canvas.game;
		if (!held)
			play();
	}
	private void play() throws Exception
	{
		// Loading is over once the progress turns negative; key() relies on it then falling with
		// each frame.
		while (game.getLoadProgress() >= 0)
			Thread.sleep(10);
		player = (Character) value(game, "player");
	}
	@After
	public void stop() throws Exception
	{
		//the game thread ends before the emulator lets go of the MIDlet
		game.stop();
		// Polls with no limit; Item.items going null is what lets the MIDlet be destroyed.
		while (Item.items != null)
			Thread.sleep(10);
		MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
	}
	//a key into the canvas, taken by the game thread
	private void key(int keyCode) throws Exception
	{
		// Calls keyPressed directly, which queues the key with game.queueKey.
		canvas.keyPressed(keyCode);
		await(game, "keyPending", false);
		//and the frame that handles it is over
		int frame = game.getLoadProgress();
		for (int i = 0; i < 500 && game.getLoadProgress() >= frame; i++)
			Thread.sleep(5);
	}
	private static Object value(Object owner, String name) throws Exception
	{
		Field field;
		try
		{
			field = owner.getClass().getField(name);
		} catch (NoSuchFieldException e)
		{
			// getDeclaredField looks only at the runtime class, so inherited fields such as
			// Sprite's public posX must be found by getField above.
			field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
		}
		return field.get(owner);
	}
	//wait up to 10 s for the field to hold the value
	private static void await(Object owner, String name, Object expected) throws Exception
	{
		// Comparing string forms lets a boxed Integer or Boolean match the expected value, so
		// await(player, "posY", 24) compares "24" with "24".
		for (int i = 0; i < 500 && !String.valueOf(value(owner, name)).equals(String.valueOf(expected)); i++)
			Thread.sleep(20);
		assertEquals(name, String.valueOf(expected), String.valueOf(value(owner, name)));
	}
	//the result of the level, once it shows
	private String result() throws Exception
	{
		Display display = Display.getDisplay(midlet);
		// If no Form shows within 10 s, the cast below throws.
		for (int i = 0; i < 500 && !(display.getCurrent() instanceof Form); i++)
			Thread.sleep(20);
		Form result = (Form) display.getCurrent();
		// Form.append(String) adds a StringItem, so item 0 holds the score text.
		return result.getTitle() + ": " + ((StringItem) result.get(0)).getText();
	}
	private Image paint()
	{
		Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		// Paints directly into an off-screen image of the canvas's size, so pixels can be read
		// back.
		canvas.paint(screen.getGraphics());
		return screen;
	}
	private static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte.
		return rgb[0] & 0xffffff;
	}

	@Test
	public void theLoadingBarShowsThenTheLevelPlays() throws Exception
	{
		start(true);
		Image screen = paint();
		// While the game is held, paint() draws the loading bar: black at the top left and the
		// white outline starting at (10, height / 2 - 4).
		assertEquals(0, pixel(screen, 1, 1));
		assertEquals(0xffffff, pixel(screen, 10, canvas.getHeight() / 2 - 4));
		//bit 16 keeps all the lives
		game.actions.options = 16;
		Item.items = null;
		play();
		assertEquals(3, player.amount);
		screen = paint();
		int x = player.posX - (Integer) value(game, "viewX");
		int y = player.posY - (Integer) value(game, "viewY");
		assertEquals(0xffffff, pixel(screen, x, y));
		// The player's centre is white, and the tile 16 pixels to its left has the colour of a
		// seen free tile.
		assertEquals(0xc0c0c0, pixel(screen, x - 16, y));
	}

	@Test
	public void thePlayerWalksStopsAtAWallAndTheViewLeads() throws Exception
	{
		start(false);
		//facing right: the view is 16 pixels right of centring the player
		await(game, "viewX", player.posX + 16 - 88);
		key(Canvas.KEY_NUM2);
		// KEY_NUM2 maps to UP; the player walks up to 1 × 16 + 8 = 24 and then stops, and stays
		// there.
		await(player, "posY", 24);
		await(player, "moveDy", 0);
		Thread.sleep(300);
		assertEquals(24, player.posY);
		assertEquals(-16, value(game, "scrollYOffset"));
	}

	@Test
	public void anEnemyCostsALifeThenTheHazardTheLastOne() throws Exception
	{
		start(false);
		Sprite crash = (Sprite) value(game, "crash");
		int x = player.posX;
		assertEquals(2, player.amount);
		//the agent comes along the row
		await(player, "amount", 1);
		await(crash, "active", true);
		assertFalse(player.active);
		await(player, "active", true);
		assertFalse(crash.active);
		assertEquals(x, player.posX);
		// -3 maps to LEFT, as keysMapToGameActions checks; the player ends at 8 × 16 + 8, the
		// centre of column 8, with no lives.
		key(-3);
		assertEquals("Level lost: Score", result().substring(0, 17));
		assertEquals(0, player.amount);
		assertEquals(8 * 16 + 8, player.posX);
	}

	@Test
	public void aBoxStopsAnEnemyItsSignRetiresItAndAWaitingOneEnters() throws Exception
	{
		start(false);
		Character agent = ((Character[]) value(game, "enemies"))[0];
		Sprite sign = ((Sprite[]) value(game, "signs"))[0];
		key(Canvas.KEY_NUM5);
		// FIRE places a box from lane 0, taking the stock from 5 to 4.
		assertEquals(4, player.stock);
		await(agent, "amount", 0);
		await(sign, "active", true);
		assertEquals(50, value(game, "score"));
		//the waiting agent enters and takes the item where it stands
		assertFalse(Item.items[3].taken);
		await(game, "lastEnemy", 3);
		assertTrue(Item.items[3].taken);
		assertFalse(sign.active);
		assertFalse(agent.active);
		assertEquals(3, value(game, "enemiesLeft"));
		assertEquals(2, player.amount);
		//a box that stays its time goes back to the stock
		key(Canvas.KEY_NUM5);
		assertEquals(3, player.stock);
		// Once the box's stay is over, Lane.update hands it back and the stock returns to 4.
		await(player, "stock", 4);
	}

	@Test
	public void twoEnemiesStoppedWhileOneSignPlaysAreBothRemoved() throws Exception
	{
		start(false);
		Character[] enemies = (Character[]) value(game, "enemies");
		Sprite[] boxes = ((Lane[]) value(game, "lanes"))[1].getSprites();
		//the agent and the wanderer stand still
		for (int i = 0; i < 2; i++)
			enemies[i].moveSpeed = Integer.MAX_VALUE;
		key(Canvas.KEY_POUND);
		key(Canvas.KEY_NUM5);
		key(Canvas.KEY_NUM5);
		//the two boxes of lane 1 put on them at once
		for (int i = 0; i < 2; i++)
		{
			// placeBox scans from the last index, so the two FIRE presses fill boxes 2 and then 1,
			// and box 2 - i lands on enemy i.
			boxes[2 - i].posX = enemies[i].posX;
			boxes[2 - i].posY = enemies[i].posY;
		}
		await(game, "enemiesLeft", 2);
	}

	@Test
	public void aLaneWithNoEventsStillGetsASign() throws Exception
	{
		start(true);
		//the shipped level with no events in its last lane: a count of 0 for the
		//4 events (9 bytes) that stand before the 26 bytes of the items
		byte[] level = new byte[486];
		new DataInputStream(getClass().getResourceAsStream("/level.dat")).readFully(level);
		ByteArrayOutputStream edited = new ByteArrayOutputStream();
		// Keeps 486 - 37 = 449 bytes, writes a zero count in two bytes, then the last 26 bytes:
		// 477 bytes in all.
		edited.write(level, 0, level.length - 37);
		edited.write(new byte[2]);
		edited.write(level, level.length - 26, 26);
		// A second game on the same canvas loads the edited level directly while the held game
		// waits.
		GameScreen other = new GameScreen(canvas);
		other.actions = game.actions;
		try
		{
			other.loadLevel(new DataInputStream(new ByteArrayInputStream(edited.toByteArray())));
			assertEquals(0, ((byte[]) value(other, "signStock"))[1]);
			other.paintScene(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
		} finally
		{
			//the held game goes on
			Item.items = null;
			// Releasing the held game lets stop() end it the usual way.
			play();
		}
	}

	@Test
	public void lanesChangeWithTheKeysAndWhenTheStockRunsOut() throws Exception
	{
		start(false);
		// KEY_POUND selects lane 1 with 3 in stock and a 100 ms step; KEY_STAR goes back to lane 0
		// with 5.
		key(Canvas.KEY_POUND);
		assertEquals(1, player.lane);
		assertEquals(3, player.stock);
		assertEquals(100, player.moveSpeed);
		key(Canvas.KEY_STAR);
		assertEquals(0, player.lane);
		assertEquals(5, player.stock);
		key(-4);
		for (int i = 3; i > 0; i--)
			key(Canvas.KEY_NUM5);
		assertEquals(0, player.lane);
		assertEquals(5, player.stock);
		assertEquals(0, ((byte[]) value(game, "signStock"))[1]);
	}

	@Test
	public void pickupsAddLivesScoreAndBoxes() throws Exception
	{
		start(false);
		key(-2);
		// -2 maps to DOWN; the walk ends at row 14, whose centre is 14 × 16 + 8 = 232.
		await(player, "posY", 14 * 16 + 8);
		assertEquals(3, player.amount);
		assertEquals(100, value(game, "score"));
		assertEquals(5, ((byte[]) value(game, "signStock"))[1]);
	}

	@Test
	public void anAgentHeadingIntoAWallStaysOffIt() throws Exception
	{
		start(false);
		TileMap map = (TileMap) value(game, "map");
		Character agent = ((Character[]) value(game, "enemies"))[0];
		//above the wall at (8, 4), the player below to the right
		agent.posX = 8 * 16 + 8;
		agent.posY = 3 * 16 + 8;
		for (int i = 0; i < 10; i++)
		{
			Thread.sleep(150);
			// move() checks the tile ahead before stepping, so the agent never stands on the wall,
			// checked every 150 ms for 1.5 s.
			assertEquals(0, map.tileAt(agent.posX, agent.posY));
		}
		assertEquals(3, agent.posY / 16);
	}

	@Test
	public void theLevelIsWonWhenTheLastEnemyIsGone() throws Exception
	{
		start(false);
		//as if the other enemies were gone
		Field left = GameScreen.class.getDeclaredField("enemiesLeft");
		left.setAccessible(true);
		// With one enemy left, the box placed next must end the level as won.
		left.set(game, 1);
		key(Canvas.KEY_NUM5);
		assertEquals("Level won: Score", result().substring(0, 16));
	}

	@Test
	public void hidingTheScreenPausesTheGameAndItsTimer() throws Exception
	{
		start(false);
		key(Canvas.KEY_NUM2);
		Display display = Display.getDisplay(midlet);
		// Making another screen current triggers hideNotify, and so game.pause.
		display.setCurrent(new Form(""));
		await(game, "paused", true);
		int y = player.posY;
		int startTime = (Integer) value(game, "startTime");
		Thread.sleep(500);
		assertEquals(y, player.posY);
		display.setCurrent(canvas);
		await(game, "paused", false);
		// The time spent paused, at least 500 ms, is added to startTime on resume.
		assertTrue((Integer) value(game, "startTime") - startTime >= 500);
		Thread.sleep(300);
		assertEquals(y, player.posY);
	}

	@Test
	public void aNearbyEnemyOffTheScreenGetsAMarkerAtItsEdge() throws Exception
	{
		start(false);
		Character wanderer = ((Character[]) value(game, "enemies"))[1];
		wanderer.moveSpeed = Integer.MAX_VALUE;
		wanderer.posX = player.posX + 120;
		wanderer.posY = player.posY;
		int y = player.posY - (Integer) value(game, "viewY");
		int marker = 0;
		// OR-ing six paints catches the white marker even on frames where it is not drawn.
		for (int i = 0; i < 6; i++)
			marker |= pixel(paint(), canvas.getWidth() - 8, y);
		assertTrue(((boolean[]) value(game, "showMarker"))[1]);
		assertEquals(0xffffff, marker);
	}

	@Test
	public void keysMapToGameActions() throws Exception
	{
		start(false);
		int[] keys = {Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM8, -2, -3, -5};
		int[] actions = {Canvas.UP, Canvas.LEFT, Canvas.FIRE, Canvas.RIGHT, Canvas.DOWN, Canvas.DOWN, Canvas.LEFT, Canvas.FIRE};
		for (int i = 0; i < keys.length; i++)
			assertEquals(actions[i], canvas.mapKey(keys[i]));
	}

	@Test
	public void digitsAndMarkersTakeTheirFrames() throws Exception
	{
		start(false);
		Image screen = Image.createImage(4, 1);
		int strip = Assets.loadHandle(getClass(), "/digits.png");
		Digits.drawNumber(screen.getGraphics(), strip, 47, 2, 0, 0, 1, false);
		// With spacing 1 and 1-pixel frames, digits are 2 pixels apart; the expected colours
		// assume frame k of the strip is red k × 20.
		assertEquals(4 * 20 << 16, pixel(screen, 0, 0));
		assertEquals(7 * 20 << 16, pixel(screen, 2, 0));
		//the eight directions in reading order
		int[] dx = {-9, 0, 9, -9, 9, -9, 0, 9};
		int[] dy = {-9, -9, -9, 0, 0, 9, 9, 9};
		for (int i = 0; i < 8; i++)
			assertEquals(i, Sprite.frameFor(dx[i], dy[i]));
	}
}
