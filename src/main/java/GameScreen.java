/*
 * Runs one level of a tile-based game on its own thread, from loading to the result screen. start
 * stores the level resource name and launches run, which waits for the previous level's static
 * arrays to be released, reads the level stream in loadLevel, places the actors in initLevel, then
 * loops about every 120 ms. Each frame handles one queued key, updates signs, player, lanes and
 * enemies, resolves collisions, scrolls the view and repaints. paintScene draws the status bar and
 * viewport from the state the loop computes. The loop ends when stop or endLevel clears
 * gameThread, and run then clears the shared statics Character.lanes and Item.items.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Runnable
{
	/**
	 * Starts at 100, and loadLevel subtracts a share after each loading stage before setting it to
	 * 0; the loading screen reads it through getLoadProgress.
	 */
	private int loadProgress = 100;
	private String levelName;
	private Thread gameThread;
	private Assets canvas;
	/**
	 * Assigned from outside; initLevel, handleKey and endLevel call it, so it must be set before
	 * start.
	 */
	public Input actions;
	
	/**
	 * Screen translation added to every drawing position in paintScene, both for the viewport and
	 * for the status bar below it.
	 */
	public int offsetX;
	public int offsetY;
	/**
	 * Map pixel size minus viewport size, the upper clamp for viewX in run.
	 */
	private int maxScrollX;
	private int maxScrollY;
	public int canvasWidth;
	public int canvasHeight;
	/**
	 * Map pixel at the top-left corner of the viewport; drawing subtracts it to turn map positions
	 * into screen positions.
	 */
	private int viewX;
	private int viewY;
	/**
	 * Moves 4 px per frame toward destX, so the view lags behind the player after a step.
	 */
	private int scrollXOffset;
	private int scrollYOffset;
	/**
	 * Column of the player's cell times 16, recomputed after each direction key.
	 */
	private int destX;
	private int destY;

	/**
	 * Cap on enemies in play at once; the level header can override it.
	 */
	private int maxActiveEnemies = 5;
	private int activeEnemies;
	private boolean paused;
	
	private int cursorFrame;
	private int cursorMaxX;
	private int cursorMaxY;
	private int flagFrames;
	private int statusBar;
	private int laneIndicator;
	/**
	 * One entry per enemy index, set in paintScene when that enemy should get a blinking marker.
	 */
	private boolean[] showMarker;
	/**
	 * Remaining boxes per lane; the selected lane's count lives in player.stock and is written
	 * back by selectLayer.
	 */
	private byte signStock[];
	private short signAdvanceSpeed[];
	
	private TileMap map;
	private Character player;
	/**
	 * Masked millisecond clock, set at the start of each frame and used for pause and score
	 * timing.
	 */
	public static int currentTime;
	/**
	 * Player position before this frame's update, restored when the move is blocked or a crash
	 * happens.
	 */
	private int lostX;
	private int lostY;
	private Sprite crash;
	private Image buffer = null;
	private int score;
	private int enemiesLeft;
	private Character[] enemies;
	/**
	 * Index just past the last enemy spawned, so the next waiting enemy is enemies[lastEnemy].
	 */
	private int lastEnemy;
	/**
	 * Only enemies with an index below this are updated, drawn or collided.
	 */
	private int enemiesEntered;
	private Item[] items;
	private Lane[] lanes;
	private Sprite[] signs;
	
	/**
	 * Viewport band in which the player may move without scrolling.
	 */
	private int scrollAreaLeft;
	private int scrollAreaRight;
	
	private int scrollAreaTop;
	private int scrollAreaBottom;
	
	/**
	 * Clamp for the player's centre, keeping half its size inside the map.
	 */
	private int minX;
	private int maxX;
	private int minY;
	private int maxY;

	private boolean statusChanged;
	private boolean updateTimer;
	private int lastKeyCode;
	private boolean keyPending;
	private boolean inputOpen;
	private int totalScore;
	private int pauseTime;
	private int startTime;
	/**
	 * Time bonus in milliseconds at the start; endLevel subtracts countDownPerSecond for each
	 * elapsed second.
	 */
	private int countDownTime = 2000;
	private int countDownPerSecond = 20;
	private int blinkPhase;

	//constructor
	public GameScreen(Assets paramCanvas)
	{
		// Each handle is later passed to Assets for drawing or measuring.
		canvas = paramCanvas;
		flagFrames = Assets.loadHandle(getClass(), "");
		statusBar = Assets.loadHandle(getClass(), "");
		laneIndicator = Assets.loadHandle(getClass(), "");
		cursorFrame = Assets.loadHandle(getClass(), "");
		canvasWidth = canvas.getWidth();
		// The status bar sits below the viewport, so the playfield height excludes it.
		canvasHeight = canvas.getHeight() - Assets.heightOf(statusBar);
		if (!canvas.isDoubleBuffered())
		{
			// Without platform double buffering the scene is drawn here first and copied to the
			// screen in one step.
			this.buffer = Image.createImage(canvasWidth, canvasHeight);
		}
	}
	
	public void loadLevel(DataInputStream dataBuffer) throws IOException
	{
		// Header: a count, then one record per setting. Categories 0, 2 and 3 read one byte each;
		// any other category reads nothing more.
		for (int i = dataBuffer.readShort() - 1; i >= 0; i--)
		{
			byte category = dataBuffer.readByte();
			switch (category)
			{
				case 0:
					maxActiveEnemies = dataBuffer.readByte();
					break;
				case 2:
					// Stored as seconds.
					countDownTime = 1000 * dataBuffer.readByte();
					break;
				case 3:
					// Divides the bonus into points per second, so category 2 must come first.
					// Example: 60 s gives 60000, byte 5 gives 50, and 60000 / 50 = 1200 per
					// second.
					countDownPerSecond = dataBuffer.readByte();
					countDownPerSecond *= 10;
					countDownPerSecond = countDownTime / countDownPerSecond;
					break;
				default:
					break;
			}
		}
		// Repainting and yielding let the loading screen show progress between stages.
		loadProgress -= 10;
		canvas.repaint();
		Thread.yield();
		Sprite.screenWidth = canvasWidth;
		Sprite.screenHeight = canvasHeight;
		
		//limits for the off-screen enemy markers
		int tile = Assets.widthOf(cursorFrame);
		// The frame width limits both axes, keeping a marker fully on screen.
		cursorMaxX = canvasWidth - tile;
		cursorMaxY = canvasHeight - tile;
		
		map = new TileMap(this, canvasWidth, canvasHeight);
		map.load(dataBuffer);
		map.reveal(0, 0, 1, 1);
		loadProgress -= 20;
		canvas.repaint();
		Thread.yield();

		//load player & enemies
		int nObjects = dataBuffer.readShort();
		enemiesLeft = nObjects - 1;
		enemies = new Character[nObjects - 1];
		showMarker = new boolean[nObjects - 1];

		// The objects share 40 progress points. Example: 8 objects take 5 each; the integer
		// remainder is never subtracted.
		int s = 40 / nObjects;
		player = new Character();
		player.load(dataBuffer);
		player.setFlag(true);//visible
		player.dir = 0;
		loadProgress -= s;
		canvas.repaint();
		Thread.yield();
		//-------------
		//link the map & player
		map.player = player;
		// totalScore sums the highest reachable score, against which the result is compared.
		totalScore += player.amount * player.value;//for statistics
		//-------------
		
		//compute the minimum offset of screen from player 
		minX = player.width >> 1;
		maxX = map.pixelWidth - minX;
		minY = player.height >> 1;
		maxY = map.pixelHeight - minY;

		for (int j = 0; j < nObjects - 1; j++)
		{
			Character enemy = new Character();
			enemy.load(dataBuffer);
			// Only enemies with both life and a hit range get the player as anchor.
			if (enemy.life > 0 && enemy.hitRange > 0)
			{//if it is an agent
				enemy.anchor = this.player;
			}
			//-------------
			//link the map & player
			enemy.tileMap = this.map;
			//-------------
			enemy.dir = 0;
			totalScore += enemy.value;//for statistics
			enemies[j] = enemy;

			loadProgress -= s;
			canvas.repaint();
			Thread.yield();
		}
		//-------------
		//read crash sprite
		crash = new Sprite();
		crash.load(dataBuffer);
		crash.group = 6;
		//read number of layers
		nObjects = dataBuffer.readShort();
		signStock = new byte[nObjects];
		signAdvanceSpeed = new short[nObjects];
		lanes = new Lane[nObjects];
		signs = new Sprite[nObjects];
		for (int j = 0; j < nObjects; j++)
		{
			Sprite[] boxes;
			if (j == 0)
			{
				boxes = new Sprite[1];
			} else
			{
				boxes = new Sprite[3];
			}
			Sprite box = new Sprite();
			box.load(dataBuffer);
			// The counter drops before the test, so exactly numEvents records are read; 0 reads
			// none, and unknown types consume only their type byte.
			short numEvents = dataBuffer.readShort();
			do
			{
				numEvents--;
				if (numEvents >= 0)
				{
					byte eventType = dataBuffer.readByte();
					switch (eventType)
					{
						case 0:
							signs[j] = new Sprite();
							signs[j].setName(dataBuffer.readUTF());
							signs[j].group = 6;
							break;
						case 1:
							signStock[j] = dataBuffer.readByte();
							break;
						case 2:
							// The byte is scaled by 100; a byte of 3 gives a speed of 300.
							signAdvanceSpeed[j] = dataBuffer.readByte();
							signAdvanceSpeed[j] *= 100;
							break;
						case 3:
							box.amount = dataBuffer.readByte();
							break;
					}
				} else
				{
					break;
				}
			} while (true);
			if (signs[j] == null)
			{
				signs[j] = new Sprite(crash);
			}
			//initialize the sprite set
			boxes[0] = box;
			for (int c = boxes.length - 1; c > 0; c--)
			{
				boxes[c] = new Sprite(box);
			}
			Lane layer = new Lane(boxes);
			layer.startX = map.pixelWidth;
			layer.startY = map.pixelHeight;
			layer.map = map;
			lanes[j] = layer;
		}
		//give the player access to the layers
		Character.lanes = lanes;
		//initial stock of the player's layer
		player.stock = signStock[player.lane];
		//set initial layer position
		selectLayer(0);
		loadProgress -= 10;
		canvas.repaint();
		Thread.yield();
		
		//init items
		int count = dataBuffer.readShort();
		items = new Item[count];
		// run waits until this static is null again before loading a level.
		Item.items = items;
		for (int d = 0; d < count; d++)
		{
			Item item = new Item();
			item.load(dataBuffer);
			item.player = player;
			items[d] = item;
		}
		//scroll area
		loadProgress -= 10;
		canvas.repaint();
		Thread.yield();
		// With percent 0 the band shrinks to the centre line. Example: width 176 gives left =
		// right = 88, so the view follows the player continuously.
		int percent = 0;
		scrollAreaLeft = (100 - percent) * canvasWidth / 200;
		scrollAreaRight = canvasWidth - scrollAreaLeft;

		percent = 0;
		scrollAreaTop = (100 - percent) * canvasHeight / 200;
		scrollAreaBottom = canvasHeight - scrollAreaTop;

		// Largest view positions that keep the viewport inside the map.
		maxScrollX = map.pixelWidth - canvasWidth;
		maxScrollY = map.pixelHeight - canvasHeight;
		// The time bonus counts at two thirds of its start value; 2000 adds 1333.
		totalScore += (2 * countDownTime) / 3;
		loadProgress = 0;
	}
	//initialize level
	public void initLevel()
	{
		// Without option 16 the lives are halved, rounding up: 5 becomes 3, and 1 stays 1.
		if (!actions.hasOption(16))
		{
			player.amount = (byte) (((player.amount + 1) / 2));
		}
		updateTimer = true;
		//player has priority
		this.player.spawn();
		//spawn visible enemies
		for (int i = 0; i < enemies.length; i++)
		{
			Character entry = enemies[i];
			if (entry.active)
			{
				entry.spawn();
				lastEnemy = 1 + i;
				activeEnemies++;
				if (activeEnemies == maxActiveEnemies)
				{
					break;
				}
			}//if active 
		}
		enemiesEntered = lastEnemy;
		
		//so that the player has always priority
		this.player.enter();
		
		//player can collect items immediately
		this.player.moveTo(this.player.cell, 0);
		
		//activate collection of items at the beginning of the level.
		for (int i = enemiesEntered - 1; i >= 0; i--)
		{
			enemies[i].collect(items);
		}
		
		//set initial scrolling direction
		destX = Sprite.columnOf(this.player.cell) * 16;
		destY = Sprite.rowOf(this.player.cell) * 16;
		//---

		paused = true;
	}

	//end the level: the final score, and its result shown
	private void endLevel()
	{
		// Clearing the thread ends run's loop at its next check.
		gameThread = null;
		int s = 0;
		// Without option 16 the remaining-lives bonus is added and the score raised by half.
		// Example: 2 lives at 100 with score 300 gives 500, then 750. totalScore is raised by half
		// as well.
		if (player.amount > 0)
			s = player.amount * player.value;
		if (!actions.hasOption(16))
		{
			score += s;
			score += score / 2;
			totalScore += totalScore / 2;
		} else
			score += s / 2;
		//timer
		int dt = (currentTime - startTime) / 1000;
		// Time bonus only if the player survived. Example: 2000 - 30 s * 20 = 1400; a negative
		// result is dropped.
		if (player.isAlive())
		{
			s = countDownTime - (dt) * countDownPerSecond;
			if (s > 0)
			{
				score += s;
			}
		}
		// enemies.length - enemiesLeft is the number of enemies defeated.
		canvas.showResult(this.player.isAlive(), score,
				totalScore, enemies.length - enemiesLeft, dt);
	}
	///////////////////////////////////////////////////////
	// CANVAS INTERFACE
	///////////////////////////////////////////////////////
	//resume level 
	protected void resume()
	{
		updateTimer = true;
		paused = false;
		if (pauseTime > 0)
		{
			// Shifting startTime by the paused span keeps pauses out of the level time.
			startTime += currentTime - pauseTime;
			pauseTime = 0;
		}
	}
	protected void pause()
	{
		paused = true;
		pauseTime = currentTime;
		//to prevent player from moving
		if (player != null)
			player.stopAt(0, 0);
	}
	//--
	//queue a key press for the game thread
	public void queueKey(int paramKey)
	{
		// Runs on the UI thread. Only the latest key is kept, and run handles it at the start of
		// the next frame, so game state changes only on the game thread.
		if (paused || inputOpen)
			return;
		lastKeyCode = paramKey;
		keyPending = true;
	}
	//handle keyPressed
	private void handleKey(int paramKey)
	{
		// Per the existing comment this is the back key; it only shows the canvas again.
		if (paramKey == -1)
		{
			//back button
			canvas.display.setCurrent(canvas);
			return;
		}
		// Keys act only while the player is alive and the crash sprite is not blocked.
		if (player.isAlive() && !crash.isBlocked())
		{
			switch (paramKey)
			{
				case -4:
				case Canvas.KEY_POUND:
				case Canvas.KEY_STAR:
					// Star cycles backward, while -4 and pound cycle forward; both wrap around the
					// lanes.
					cycleLayer(paramKey != Canvas.KEY_STAR,true);
					break;
				default:
					paramKey = canvas.mapKey(paramKey);
					switch (paramKey)
					{
						case Canvas.LEFT:
							player.step(-1,0);
							break;
						case Canvas.RIGHT:
							player.step(1,0);
							break;
						//--
						case Canvas.UP:
							player.step(0,1);
							break;
						case Canvas.DOWN:
							player.step(0,-1);
							break;
						//--
						case Canvas.FIRE:
							// The status is repainted only when a box was actually placed.
							if (player.placeBox(player.cell))
							{
								statusChanged = true;
								actions.playSound(5);
							}
							//if current layer was removed :(
							if (player.stock == 0)
							{
								//search the previous valid layer
								cycleLayer(false, false);
								//in case of failure
								if (player.stock == 0)
								{
									//search the next valid layer
									cycleLayer(true, false);
								}
							}
							break;
						default:
							break;
					}
					break;
			}
		}
		// paramKey holds the mapped game action here, so only direction keys move the scroll
		// target.
		if (paramKey == Canvas.LEFT || paramKey == Canvas.RIGHT
				|| paramKey == Canvas.UP || paramKey == Canvas.DOWN)
		{
			destX = Sprite.columnOf(player.cell) * 16;
			destY = Sprite.rowOf(player.cell) * 16;
		}
	}

	protected void paintScene(Graphics g)
	{
		// A paused screen is left as it is.
		if(paused)
			return;
		//---
		//reset the translation
		g.translate(-g.getTranslateX(),-(g.getTranslateY()));
		//---
		//draw mask 
		g.setClip(0,0,canvas.getWidth(),canvas.getHeight());
		//draw status bar
		if (updateTimer)
			Assets.drawHandle(g, statusBar, 0, canvasHeight + offsetY, Graphics.TOP
					| Graphics.LEFT);
		
		//draw layer stock and amount
		if (statusChanged || updateTimer)
		{
			//status changed once only
			statusChanged = false;
			Digits.drawNumber(g, flagFrames, player.stock, 2, 71, 5 + canvasHeight + offsetY, 0, false);
			Digits.drawNumber(g, flagFrames, player.amount, 2, 46, 5 + canvasHeight + offsetY, 0, false);
			//draw layer indicator
			int h = Assets.heightOf(laneIndicator) / lanes.length;
			g.setClip(79, canvasHeight + offsetY + 3, Assets.widthOf(laneIndicator), h);
			g.drawImage(Assets.imageOf(laneIndicator), 79, 3 + canvasHeight + offsetY - (player.lane * h), Graphics.TOP
					| Graphics.LEFT);
		}
		// Cleared after the paint so the bar is not redrawn every frame.
		updateTimer = false;
		//create the viewport
		Graphics g0 = g;
		g.translate(offsetX - g.getTranslateX(), offsetY - g.getTranslateY());
		if (buffer != null)
		{
			g = buffer.getGraphics();
		}
		// White background under the map.
		g.setGrayScale(255);
		g.setClip(0, 0, canvasWidth, canvasHeight);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		//draw background
		map.draw(g, viewX, viewY);
		g.setClip(offsetX, offsetY, canvasWidth, canvasHeight);
		//draw opened blocks
		for (int s = lanes.length - 1; s >= 0; s--)
		{
			// Passing the negative view position converts each sprite's map coordinates to screen
			// coordinates.
			lanes[s].draw(g, -viewX, -viewY);
		}

		//display visible sprites
		for (int i = enemiesEntered - 1; i >= 0; i--)
		{
			Sprite entry = enemies[i];
			if (entry != null)
			{
				if (entry.active)
					entry.draw(g, -viewX, -viewY);
			}
			if (entry != null && entry.active)
			{
				// A marker is shown when draw returns false and the enemy is within the player's
				// hitRange on both axes.
				boolean collision = entry.draw(g, -viewX, -viewY);
				if (!collision)
				{
					//check whether the enemy is near the player
					if (Math.abs(entry.posX - player.posX) < player.hitRange
							&& Math.abs(entry.posY - player.posY) < player.hitRange)
					{
						showMarker[i] = true;
					} else
					{
						showMarker[i] = false;
					}
				} else
					showMarker[i] = false;
			} else
			//entry is null, no flag
			{
				showMarker[i] = false;
			}
		}//for each visible sprite

		//display player
		player.draw(g, -viewX, -viewY);
		//display crash
		if (crash.active)
			crash.draw(g, -viewX, -viewY);
		//display signs
		for (int s = signs.length - 1; s >= 0; s--)
		{
			if (signs[s].active)
				signs[s].draw(g, -viewX, -viewY);
		}
		//blinking markers for nearby enemies
		if (blinkPhase++ > 0)
		{
			if (blinkPhase > 3)
				blinkPhase = -2;
			for (int s = enemiesEntered - 1; s >= 0; s--)
			{
				if (showMarker[s])
				{
					Sprite entry = this.enemies[s];
					// The marker is clamped to the viewport edges so an enemy near the player
					// still gets a visible cursor.
					int x = entry.posX - viewX;
					if (x < 0)
						x = 0;
					if (x > cursorMaxX)
						x = cursorMaxX;
					int y = entry.posY - viewY;
					if (y < 0)
						y = 0;
					if (y > cursorMaxY)
						y = cursorMaxY;
					// Sprite.frameFor picks the frame from the marker's offset from the viewport
					// centre.
					Assets.drawFrame(g, cursorFrame, x, y, 1, 8, 0, Sprite
							.frameFor(x - (cursorMaxX >> 1), y - (cursorMaxY >> 1)));
				}
			}
		}
		if (g != g0)
		{
			// Copies the offscreen buffer to the screen when one is used.
			g0.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void run()
	{
		try
		{
			//wait until the previous level has been released
			while (Item.items != null)
			{
				Thread.sleep(200);
			}
			try
			{
				DataInputStream dataBuffer = new DataInputStream(getClass().getResourceAsStream(levelName));
				loadLevel(dataBuffer);
				dataBuffer.close();
			} catch (Exception x)
			{
			}
			initLevel();
			resume();
			canvas.repaint();
			// Masking keeps the millisecond value a positive int.
			startTime = (int) (System.currentTimeMillis() & 0x7fffffff);
			final Thread entry = Thread.currentThread();
			// Runs until stop or endLevel replaces or clears gameThread.
			while (gameThread == entry)
			{
//---				
				loadProgress--;
				long timer = System.currentTimeMillis();
				currentTime = (int) (timer & 0x7fffffff);
				if (keyPending)
				{
					keyPending = false;
					handleKey(lastKeyCode);
				}
				inputOpen = false;
//-
				if (!paused)
				{
					//update sprites
					//signs do update first!
					for (int i = signs.length - 1; i >= 0; i--)
					{
						Sprite sign = signs[i];
						if (sign.active)
						{
							sign.update();
							if (!sign.active && ((sign.owner) != null))
							{
								retireEnemy((Character) sign.owner);
								sign.owner = null;
							}
						}
					}
//					-- player
					if (player.active)
					{
						// A player with no movement idles, and a blocked player keeps its
						// position.
						if (player.moveDx == 0 && player.moveDy == 0)
						{
							player.idle();
						} else
						//if player is not blocked
						if (!player.isBlocked())
						{
							player.move();
						}
						//-- backup
						lostX = player.posX;
						lostY = player.posY;
						//--
						player.update();
						map.tick();
						int newState = map.probe(player);
						/*
						 * collision detection returns a bit set: 1 -> not free,
						 * 2 -> lost
						 */
						if ((newState & 2) > 0)
						{
							actions.vibrate(100);
							player.stopAt(0,0);
							player.amount--;
							player.setFlag(false);
							crash.setFlag(true);
							//place crash at lost position
							crash.reset();
							crash.posX = player.posX;
							crash.posY = player.posY;
							crash.spawn();
							actions.playSound(3);
							//---
						} else
						if ((newState & 1) > 0)
						{
							player.posX = lostX;
							player.posY = lostY;
							player.stopAt(0,0);
						}
						//--
						applyMapEvents();
						map.tick();
						//limit moves
						if (player.posX < minX)
						{
							player.posX = minX;
							player.stopAt(0,0);
						}
						if (player.posX > maxX)
						{
							player.posX = maxX;
							player.stopAt(0,0);
						}
						if (player.posY < minY)
						{
							player.posY = minY;
							player.stopAt(0,0);
						}
						if (player.posY > maxY)
						{
							player.posY = maxY;
							player.stopAt(0,0);
						}
						//------
						final int s = (destX - scrollXOffset);
						if (s != 0)
						{
							//delay the scrolling in the X direction
							if (s > 0)
								scrollXOffset += 4;
							else
								scrollXOffset -= 4;
						}
						//in the X direction
						int mapX = player.posX - (viewX - scrollXOffset);
						if (mapX < scrollAreaLeft)
						{
							viewX -= (scrollAreaLeft - mapX);
							if (viewX < 0)
								viewX = 0;
						}
						if (mapX > scrollAreaRight)
						{
							viewX += (mapX - scrollAreaRight);
							if (viewX > maxScrollX)
								viewX = maxScrollX;
						}
						final int k = (destY - scrollYOffset);
						if (k != 0)
						{
							//delay the scrolling in the Y direction
							if (k > 0)
								scrollYOffset += 4;
							else
								scrollYOffset -= 4;
						}
						int mapY = player.posY - (viewY - scrollYOffset);
						if (mapY < scrollAreaTop)
						{
							viewY -= (scrollAreaTop - mapY);
							if (viewY < 0)
								viewY = 0;
						}
						if (mapY > scrollAreaBottom)
						{
							viewY += (mapY - scrollAreaBottom);
							if (viewY > maxScrollY)
								viewY = maxScrollY;
						}
					}
					//update layer
					for (int i = lanes.length - 1; i >= 0; i--)
					{
						map.tick();
						//each layer updates itself independently
						lanes[i].update();
						applyMapEvents();
						map.tick();
					}
					//update enemies
					for (int s = enemiesEntered - 1; s >= 0; s--)
					{
						Character character = enemies[s];
						if (!character.active)
							continue;//disabled
						if ((character.isBlocked()) || character.moveDx ==0 && character.moveDy == 0)
						{
							character.idle();
						}else
						{
							character.move();
						}
						character.update();
					}
					// Leaves before painting if stop was called during the update.
					if (gameThread != entry)
						break;//onStop
					map.scrollTo(viewX, viewY);
					canvas.repaint();
					// Paints synchronously so the frame is complete before collisions run.
					canvas.serviceRepaints();

					//test player collision
					if (player.active)
						for (int s = enemiesEntered - 1; s >= 0; s--)
						{
							Character character = enemies[s];
							if (!character.active)
								continue;//disabled
							if (character.overlaps(player))
							{
								player.posX = lostX;
								player.posY = lostY;
								player.stopAt(0,0);
								score += character.value;
								player.amount--;
								player.setFlag(false);
								actions.vibrate(100);
								character.amount--;
								character.setFlag(false);
								retireEnemy(character);
								//place crash at lost position
								crash.setFlag(true);
								crash.reset();
								crash.posX = player.posX;
								crash.posY = player.posY;
								crash.spawn();
								actions.playSound(3);
							}
						}//for each object
					//test flat collision with layers
					for (int s = lanes.length - 1; s >= 0; s--)
					{
						collideWith(lanes[s].getSprites(), player, signs[s]);
					}//for each layer
					//--
					for (int s = enemiesEntered - 1; s >= 0; s--)
					{
						Character character = enemies[s];
						if (character == null)
							continue;
						if (!character.active)
							continue;//disabled
						for (int e = lanes.length - 1; e >= 0; e--)
						{
							collideWith(lanes[e].getSprites(), character, signs[e]);
						}
					}
					//--
					if (!player.active)
					{
						crash.update();
						//is crash completed?
						if (!crash.isBlocked())
						{
							if (!player.isAlive())
							{
								player.setFlag(false);
								endLevel();
							} else
							{
								//resume position
								player.posX = lostX;
								player.posY = lostY;
								player.setFlag(true);
								statusChanged = true;
							}
						}
					}
				}
//---				
				timer += 120;
				Thread.yield();
				//limit the frame rate
				while (timer >= System.currentTimeMillis())
				{
					if (paused)
						break;
				}
			}
		} catch (InterruptedException e)
		{
		}
		// Releasing the shared statics lets the next level's run pass its wait.
		player = null;
		enemies = null;
		lanes = null;
		items = null;
		Character.lanes = null;
		Item.items = null;
	}
	
	private void applyMapEvents()
	{
		// Boxes go to lane boxLane. If that is the player's lane its stock grows too; if the
		// player's lane is empty, the player switches to boxLane.
		if (map.pendingBoxes > 0)
		{
			//transfer blocks
			signStock[map.boxLane] += map.pendingBoxes;
			//update player stock too
			if (map.boxLane == player.lane)
			{
				player.stock += map.pendingBoxes;
				statusChanged = true;
			}
			if (player.stock == 0)
			{
				selectLayer(map.boxLane);
				statusChanged = true;
			}
		}
		if (map.pendingLives > 0)
		{
			//add amount
			player.amount += map.pendingLives;
			statusChanged = true;
		}
		if (map.pendingScore > 0)
		{
			score += map.pendingScore;
		}
		if (map.pendingFlag)
		{
		}
	}
	
	private void retireEnemy(Character entry)
	{
		// An enemy with lives left is only shown again; a dead one is killed and counted.
		if (entry.isAlive())
			entry.setFlag(true);
		else
		{
			entry.kill();
			//update status
			if (--enemiesLeft == 0)
			{
				endLevel();
			} else if (--activeEnemies < maxActiveEnemies)
			{
				//bring the next waiting enemy into play
				Character nEntry;
				// Skips entries that are inactive or already dead, and stops quietly when the list
				// runs out.
				do
				{
					if (lastEnemy >= enemies.length)
					{
						return;
					}
					nEntry = enemies[lastEnemy];
					lastEnemy++;
				} while (!nEntry.active || !nEntry.isAlive());
				//---
				nEntry.spawn();
				nEntry.collect(items);
				activeEnemies++;
				// Raises enemiesEntered so the loops in run include the new enemy.
				if (this.enemiesEntered < lastEnemy)
				{
					this.enemiesEntered = lastEnemy;
				}
				//---	
			}
		}
	}

	//compute collision
	private boolean collideWith(Sprite[] fromBoxes, Character target, Sprite crashSprite)
	{
		// Only the first overlapping box applies the hit, but every overlapping box is removed.
		// The return value reports whether any hit happened.
		if (!target.active)
			return false;
		boolean collision = false;
		for (int s = fromBoxes.length - 1; s >= 0; s--)
		{
			Sprite box = fromBoxes[s];
			//check if the block is active
			if (!box.active)
				continue;
			//skip blocks owned by the target
			if (box.owner == target)
			{
				continue;
			}
			//only collisions involving the player count
			if ((box.owner != player) && (target != player))
			{
				continue;
			}
			if (box.overlaps(target))
			{
				//stop on collision
				if (!collision)
				{
					collision = true;
					target.setFlag(false);
					if (target.isAlive())
					{
						//remove blocks
						target.amount -= box.amount;
						if (target.amount < 0)
							target.amount = 0;
					}
					if (target == player)
					{
						crashSprite = crash;
						actions.playSound(3);
						actions.vibrate(100);
					} else
					{
						//update score
						score += target.value;
						actions.playSound(4);
						//let the sign retire the enemy when it finishes
						if (crashSprite != null)
						{
							//or now, when another enemy takes the sign over
							if (crashSprite.owner != null)
								retireEnemy((Character) crashSprite.owner);
							crashSprite.owner = target;
						} else
						{
							retireEnemy(target);
						}
					}
					//place crash at lost position
					if (crashSprite != null)
					{
						crashSprite.setFlag(true);
						crashSprite.reset();
						crashSprite.posX = target.posX;
						crashSprite.posY = target.posY;
						crashSprite.spawn();
					}
				}
				box.setFlag(false);
				box.kill();
			}
		}
		return collision;
	}

	//select next layer
	private void cycleLayer(boolean forward,boolean wrap)
	{
		// Searches from the player's lane for a lane whose signStock is not 0. Without wrap the
		// search stops at the end; with wrap it wraps once, so it ends after at most one full
		// circle.
		int d = player.lane;//searchStart pos
		if (!forward)
		{
			do
			{
				if (--d < 0 && !wrap)
				{
					break;//search in the same direction only!
//---
				}
				if (d == -1)
				{
					//wrap around once
					d = lanes.length - 1;
					wrap = false;
				}
				if (signStock[d] != 0)//valid
				{
					selectLayer(d);
					statusChanged = true;
					break;
//---
				}
				//try next layer
			} while (true);
			return;
		}
		//forward
		do
		{
			// Example: 3 lanes, lane 1, stocks 4, 0, 0: d = 2 is empty, d = 3 wraps to 0, and lane
			// 0 is selected.
			if (++d >= lanes.length && !wrap)
			{
				break;//search in the same direction only!
//---
			}
			if (d == lanes.length)
			{
				//wrap around once
				d = 0;
				wrap = false;
			}
			if (signStock[d] != 0)//valid
			{
				selectLayer(d);
				statusChanged = true;
				break;
//---
			}
			//try next layer
		} while (true);
	}
	
	//select layer indicated by d
	private void selectLayer(int d)
	{
		// The current lane's stock is saved before the switch so it is restored when the player
		// returns.
		signStock[player.lane] = player.stock;//current layer stock
		//set new layer
		player.lane = (short) d;
		player.stock = signStock[d];
		//separated moving speed and switching duration
		player.moveSpeed = signAdvanceSpeed[d];
		// switchTime is set 2000 ms before currentTime.
		player.switchTime = currentTime - 2000;
	}

	public int getLoadProgress()
	{
		return loadProgress;
	}
	public void stop()
	{
		// The loop exits at its next check, and run then clears the shared statics.
		gameThread = null;
	}
	public void start(String levelName)
	{
		this.levelName = levelName;
		// Each call starts a fresh thread, and run waits for the previous level's cleanup.
		gameThread = new Thread(this);
		gameThread.start();
	}
}
