/*
 * Runs one penalty kick on a full-screen canvas: one Player is the keeper and the other is the
 * shooter, and exactly one of them is human-controlled. A background thread calls updateGame about
 * every 66 ms and then repaints. The key handlers only set fields (aim flags, charge start time,
 * dive digit), and updateGame consumes them on the next frame. setState does the entry work for
 * each state, including deciding at STATE_SHOOTING whether the shot is saved. Two seconds after
 * the result appears, the canvas returns to the match, records a shootout kick and builds the next
 * PenaltyCanvas with the teams swapped, or ends the shootout.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PenaltyCanvas extends FullCanvas implements Runnable
{
	/**
	 * States advance in this order: waiting, winding, shooting, keeper moving, goal. setState does
	 * the one-time entry work for a state, and updateGame does the per-frame work and the timed
	 * moves to the next state.
	 */
	private static final byte STATE_WAITING       = 10;
	private static final byte STATE_WINDING       = 20;
	private static final byte STATE_SHOOTING      = 30;
	private static final byte STATE_KEEPER_MOVING = 40;
	private static final byte STATE_GOAL          = 50;
	private static final byte STATE_QUIT          = 60;
	
	/**
	 * The constructor picks the mode from its arguments, and the goal state uses the mode to
	 * choose what screen comes next.
	 */
	private static final byte MODE_MATCH_PENALTY  = 1;
	private static final byte MODE_SHOOTOUT       = 2;
	private static final byte MODE_PRACTICE       = 3;
	
	private static final int WHITE = 0xFFFFFF;
	
	/**
	 * Screen coordinates on the 176x208 canvas: the x positions of the left and middle spots, the
	 * bottom row for the run-up, and the fixed y rows of the two Players.
	 */
	private static final int LEFT_MARK   = 44;
	private static final int MIDDLE_MARK = 88;
	private static final int BOTTOM_MARK = 187;
	private static final int SHOOTER_Y   = 104;
	private static final int KEEPER_Y    = 191;

	private Player keeper;
	private Player shooter;
	private Player ball;
	
	private Formation playerTeam;
	private Formation opponentTeam;
	
	/**
	 * These images are static, so every kick's canvas shares them; loadImages fills them, and the
	 * shooter sheet and scoreboard background are also loaded lazily if still null.
	 */
	private static Image backgroundImage;
	private static Image penaltyBackgroundImage;
	private static Image shooterImage;
	private static Image markImage;
	
	/**
	 * In a match penalty this is the canvas to return to. While it is non-null, the soft keys open
	 * the pause menu instead of quitting.
	 */
	private FullCanvas returnCanvas;
	
	private byte gameState;
	private byte mode;
	private boolean fullRepaint;     // whether a full screen repaint should be done
	private boolean running;         // whether the game thread is running
	private Thread thread;           // the game thread last started; an older one ends
	private boolean inputEnabled;    // whether key input is accepted
	/**
	 * Static so the sudden-death flag carries from one kick's canvas to the next, since each kick
	 * builds a new PenaltyCanvas.
	 */
	private static boolean retryRound;
	
	private byte animFrame;          // the current frame of the shooter's animation
	private long lastFrameTime;      // the time at which the last frame of the shooter's animation was shown
	private byte aimIndex;           // the aimed column: 0 left, 1 middle, 2 right
	private byte power;              // the shot height, charged while * or 5 is held
	
	private long stateStartTime;                           // the time at which the current state was entered
	private byte shotChoice;                               // the keypad digit (1-9) picked for the dive
	/**
	 * Indexed [team][round] with 2 by 5 entries; the same array is handed to each following
	 * canvas, so results accumulate across kicks.
	 */
	private byte[][] shotResults = null;                   // per side and round: -1 not taken, 0 caught, 1 scored
	private boolean leftHeld;      // whether the left button is held
	private boolean rightHeld;     // whether the right button is held
	private long pressStartTime;     // the time at which * or 5 was pressed, 0 if not held
	
	/**
	 * Static and public; paint reads it for draw order and for the result banner text.
	 */
	public  static boolean keeperSaved;   // whether the last shot was caught
	
	/**
	 * True while paint runs; exitToMenu waits for it to clear before releasing the Players that
	 * paint draws.
	 */
	private boolean painting;
	private long lastBlinkTime;
	/**
	 * drawAimCursor XORs this with 0xFFFF every 500 ms, so it alternates 0x00ff00 and 0x0000ff.
	 */
	private int blinkColor = 0x00ff00;
	
	/**
	 * 0 to 2 on the pause list and 0 to 1 on the settings list, as clamped in handleMenuKey.
	 */
	private byte menuIndex;
	private boolean menuVisible;
	private boolean settingsOpen;
	
	public static void loadImages()
	{
		markImage = SoccerMIDlet.loadImage("/xo.png");
		backgroundImage = SoccerMIDlet.loadImage("/penaltyBK.png");
		penaltyBackgroundImage = SoccerMIDlet.loadImage("/penaltyBK_1.png");
		shooterImage = SoccerMIDlet.loadImage("/shooter.png");
	}
	
	/**
	 * The keeper is player keeperIndex of keeperTeam, and the shooter is always player 10 of
	 * shooterTeam. userKeeps decides which of the two is human.
	 */
	public PenaltyCanvas(Formation keeperTeam, Formation shooterTeam, byte keeperIndex, boolean userKeeps, FullCanvas canvas, byte[][] previousResults, boolean staggeredStart)
	{
		// Hints a collection before building a kick, since a new canvas is created for every kick.
		System.gc();
		fullRepaint = true;
		painting = false;
		playerTeam = keeperTeam;
		opponentTeam = shooterTeam;
		
		keeper = keeperTeam.getPlayer(keeperIndex);
		keeper.setPosition(53, KEEPER_Y, 0);
		// setHuman gets opposite values for keeper and shooter, so only one of them is
		// player-controlled.
		keeper.setHuman(userKeeps);
		keeper.setMode((byte)0);
		keeper.setState((byte)0);
		keeper.setVelocity(0, -1, 0);
		
		shooter = shooterTeam.getPlayer((byte)10);
		shooter.setPosition(MIDDLE_MARK, SHOOTER_Y, 0);
		shooter.setHuman(!userKeeps);
		shooter.setMode((byte)0);
		shooter.setState((byte)0);
		shooter.setVelocity(0, 1, 0);
		
		returnCanvas = canvas;
		ball = new Player((byte)71, 0, 0, 0, true);
		ball.setPosition(MIDDLE_MARK, 156, 0);
		
		try
		{
			if (shooterImage == null)
				shooterImage = SoccerMIDlet.loadImage("/shooter.png");
		}
		catch (Exception e)
		{
			SoccerMIDlet.showFatalError("shooter_");
		}
		
		opponentTeam.tick();
		
		// No results and no return canvas means a practice kick, a return canvas alone is a
		// penalty in a match, and given results continue the shootout.
		if (previousResults == null)
		{
			if (canvas == null)
				mode = MODE_PRACTICE;
			else
				mode = MODE_MATCH_PENALTY;
		}
		else
		{
			mode = MODE_SHOOTOUT;
			shotResults = previousResults;
		}
		
		// Resets input and aim for a fresh kick: centre column, zero power, first animation frame.
		leftHeld = false;
		rightHeld = false;
		shotChoice = 0;
		running = false;
		inputEnabled = true;
		aimIndex = 1;
		power = 0;
		animFrame = 0;
		lastFrameTime = 0;
		
		// Entering STATE_WAITING starts the game thread.
		setState(STATE_WAITING);
	}
	
	public void paint(Graphics g)
	{
		// The helpers called below narrow the clip for sprite sheets, so it is reset to the full
		// screen after each sprite.
		System.gc();
		Match.resetClip(g);
		painting = true;
		drawField(g);
		
		// After a goal the ball is drawn first and the opponent over it; in every other case the
		// ball is drawn on top.
		if ((gameState == STATE_GOAL || gameState == STATE_KEEPER_MOVING) && !keeperSaved)
		{
			drawBall(g);
			drawOpponent(g);
		}
		else
		{
			drawOpponent(g);
			drawBall(g);
		}
		
		g.setClip(0, 0, 176, 208);
		drawShooter(g);
		g.setClip(0, 0, 176, 208);
		
		// The aim cursor and power bar show only when the keeper is computer-controlled, that is,
		// when the user is aiming the shot.
		if (gameState == STATE_WAITING && !keeper.isHuman())
		{
			drawAimCursor(g);
			drawPowerBar(g);
		}
		
		if (mode == MODE_SHOOTOUT)
			drawScoreboard(g);
		
		if (gameState == STATE_GOAL)
			drawResultBanner(g);
		
		// Instructions show only while waiting, and only in a practice kick, a match penalty, or
		// before side 1 has taken its first kick.
		if (gameState == STATE_WAITING && (mode == MODE_PRACTICE || mode == MODE_MATCH_PENALTY || (shotResults != null && shotResults[1][0] == -1)))
		{
			String[] menu = null;
			
			if (keeper.isHuman() )
				menu = new String[] { "Press 1-9 to", "control the keeper" };
			else
				menu = new String[] { "Press left,right for direction", "*/5 to control height" };
			
			SoccerMIDlet.drawMenu(g, menu, 0);
		}
		
		// Drawn last so the pause menu overlays the whole scene.
		if (menuVisible) 
			drawPauseMenu(g, settingsOpen, menuIndex);
		
		painting = false;
	}
	
	/**
	 * Hiding the canvas stops the loop and arms the pause menu. showNotify then calls resume,
	 * which clears the menu again and restarts the thread.
	 */
	public void hideNotify() 
	{
		pause();
	}
	
	public void showNotify() 
	{
		resume();
	}
	
	private void resume()
	{
		fullRepaint = true;
		menuVisible = false;
		startThread();
	}
	
	private void pause() 
	{
		// Clearing running makes run exit after its current iteration.
		running = false;
		menuVisible = true;
		settingsOpen = false;
	}
	
	public void keyPressed(int keyCode) 
	{
		// While the pause menu is up, every key goes to the menu and none reaches the game.
		if (menuVisible)
		{
			handleMenuKey(keyCode);
			return;
		}
		
		if (keyCode == KEY_SOFTKEY2 || keyCode == KEY_SOFTKEY1) 
		{
			// With no canvas to return to, quitting goes through STATE_QUIT, which the next
			// updateGame frame handles by calling exitToMenu.
			if (returnCanvas == null)
				setState(STATE_QUIT);
			else
			{
				pause();
				requestRepaint();
			}
			return;
		}
		
		// Cleared on entering STATE_WINDING, so the aim, power and dive are frozen once the kick
		// starts.
		if (!inputEnabled)
			return;
		
		switch (gameState)
		{
			case STATE_WAITING:
				
				if (keeper.isHuman())
				{
					// Any digit 0 to 9 is stored, but updateGame only starts the kick when
					// shotChoice is above 0, so pressing 0 does nothing.
					if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) 
					{
						shotChoice = (byte)(keyCode - KEY_NUM0);
						return;
					}
				}
				else
				{
				// Only the press time is stored here; updateGame turns the time held into power,
				// and the key release starts the kick.
				if (keyCode == KEY_STAR || keyCode == KEY_NUM5)
				{
					pressStartTime = System.currentTimeMillis();
					return;
				}
				
				int action = getGameAction(keyCode);
				
				// Keys 4 and 6 steer like the left and right game actions.
				if (keyCode == KEY_NUM4)
					action = LEFT;
				else if (keyCode == KEY_NUM6)
					action = RIGHT;
				
				// Any other key in this state, including left and right, cancels a charge in
				// progress.
				pressStartTime = 0;
				
				switch (action) 
				{
					case LEFT:
						leftHeld = true;
						return;
						
					case RIGHT:
						rightHeld = true;
						return;
				}
						}
	}
	}
	
	public void keyReleased(int keyCode) 
	{
		if (!inputEnabled)
			return;
		
		// Releasing * or 5 after a charge starts the kick; pressStartTime 0 means no charge was
		// started.
		if ((keyCode == KEY_STAR || keyCode == KEY_NUM5) && pressStartTime != 0) 
		{
			setState(STATE_WINDING);
			return;
		}
		
		if (!inputEnabled)
			return;
		
		// Clears a direction flag that the next frame has not consumed yet.
		switch (getGameAction(keyCode)) 
		{
			case LEFT:
				leftHeld = false;
				break;
			case RIGHT:
				rightHeld = false;
				break;
		}
	}

	public void run()
	{
		// The loop ends when running is cleared, or when startThread has replaced this thread with
		// a newer one.
		while (running && thread == Thread.currentThread())
		{
			long startTime = System.currentTimeMillis();
			updateGame();
			
			// Checked again because updateGame can stop the loop while it hands the display to
			// another screen.
			if (running)
				requestRepaint();
				
			// The frame budget is 2000 / 30 = 66 ms in integer arithmetic. Only the time left
			// after update and paint is slept, and a slow frame runs the next one at once.
			long delayTime = 2000 / 30 - (System.currentTimeMillis() - startTime);
			
			if (delayTime > 0)
			{
				try
				{
					Thread.sleep(delayTime);
				}
				catch (Exception e)
				{
				}
			}
		}
	}
	
	/**
	 * Draws the pause or settings box: the title sits 22 px above the box, and the rows start at
	 * FRAME_Y + 10 = 99, 10 px apart.
	 */
	public static void drawPauseMenu(Graphics g, boolean settings, byte selIndex) 
	{
		final int FRAME_Y = 89;
		
		SoccerScreen.drawBox(g, 3, FRAME_Y, selIndex);
		
		SoccerMIDlet.drawOutlinedText(g, settings ? "Settings" : "Paused", 88,
				FRAME_Y + 5 - 22, 0x000000, 0x0000FF, Graphics.HCENTER | Graphics.TOP);
		
		int initialY = FRAME_Y + 5 + 5;
		
		if (settings) 
		{
			SoccerMIDlet.drawTextSpaced(g, new StringBuffer().append("Sound ").
					append(SoundStore.soundEnabled ? "On" : "Off").toString(),
					(byte)0, 88, initialY, 1, true);
			
			SoccerMIDlet.drawTextSpaced(g, "Back", (byte)0, 88,
					initialY + 10, 1, true);
		}
		else 
		{
			for (byte i = 0; i < SoccerScreen.pauseItems.length; i++) 
			{
				SoccerMIDlet.drawTextSpaced(g, SoccerScreen.pauseItems[i], (byte)0, 88, 
						initialY + (i * 10), 1, true); 
			}
		}
	}
	
	private void handleMenuKey(int keyCode) 
	{
		int action = getGameAction(keyCode);
		
		// Keypad keys are mapped onto game actions. The right soft key first selects the last row
		// (Back in settings, index 1; Resume on the pause list, index 0) and then falls through to
		// FIRE.
		switch (keyCode) 
		{
			case KEY_SOFTKEY2:
				menuIndex = (byte)(settingsOpen ? 1 : 0);
			case KEY_SOFTKEY1:
			case KEY_NUM5:
				action = FIRE;
				break;
			case KEY_NUM4:
				action = LEFT;
				break;
			case KEY_NUM6:
				action = RIGHT;
				break;
			case KEY_NUM2:
				action = UP;
				break;
			case KEY_NUM8:
				action = DOWN;
				break;
		}
		
		boolean needRepaint = true;
		switch (action)
		{
			case UP:
				// UP stops at row 0.
				if (--menuIndex < 0) 
					menuIndex = 0;
				break;
			case DOWN:
				// DOWN stops at row 1 in settings and at row 2 on the pause list.
				if (++menuIndex >= (byte)(settingsOpen ? 1 : 2))
					menuIndex = (byte)(settingsOpen ? 1 : 2);
				break;
			case FIRE:
				// In settings, row 0 toggles sound and row 1 resumes play. settingsOpen is only
				// reset by the next pause.
				if (settingsOpen) 
				{
					switch (menuIndex) 
					{
						case 0:
							SoundStore.soundEnabled = !SoundStore.soundEnabled;
							break;
						case 1:
							resume();
					}
					break;
				}
				
				// Row 0 resumes play, row 1 opens settings, and row 2 releases the Players and
				// shows a new SoccerScreen. No repaint follows because this canvas is no longer
				// shown.
				switch (menuIndex) 
				{
					case 0:
						resume();
						break;
					case 1:
						settingsOpen = true;
						break;
					case 2:
						needRepaint = false;
						release();
						Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerScreen(false));
						break;
				}
				break;
		}
		
		if (needRepaint)
			requestRepaint();
	}
	
	public void setState(byte state) 
	{
		// The state is stored before the entry work. stateStartTime is stamped after it, so
		// updateGame's timers count from the end of the setup.
		gameState = state;
		
		
		switch (gameState) 
		{
			case STATE_WAITING:
				
				// startThread does nothing if the loop is already running.
				startThread();
				break;
				
			case STATE_WINDING:
				
				inputEnabled = false;
				
				// The computer-controlled side is filled with random choices: the dive digit when
				// the shooter is human, or the aim and height when the keeper is human.
				if (shooter.isHuman())
					shotChoice = (byte)SoccerScreen.randomIndex(10);
				
				if (keeper.isHuman())
				{
					aimIndex = (byte)SoccerScreen.randomIndex(3);
					power = (byte)SoccerScreen.randomIndex(3);
				}
				else
					power /= 35;
				
				break;
				
			case STATE_SHOOTING:
				
				SoccerMIDlet.soundPlayer.playTone(440);
				
				keeper.setState((byte)1);
				// The ball's x move is -63, 0 or 63 for the left, middle or right column, and its
				// y move is -78, -99 or -110 for height 0, 1 or 2.
				ball.setDelta((aimIndex == 0 ? -63 : (aimIndex == 1 ? 0 : 63)), (power == 0 ? -78 : (power == 1 ? -99 : -110)), 0, false);
				
				// The keypad's column sets the shooter Player's x move: 1, 4, 7 give -48; 2, 5, 8
				// give 0; any other digit gives 53. Its row sets y: for example, digit 6 gives
				// (53, -29), and 7, 8, 9 or 0 give -7.
				shooter.setDelta((shotChoice == 1 || shotChoice == 4 || shotChoice == 7 ? -48 : (shotChoice == 2 || shotChoice == 5 || shotChoice == 8 ? 0 : 53)),
							  (shotChoice == 2 ? -44 : (shotChoice == 1 || shotChoice == 3 ? -39 : (shotChoice == 5 ? -26 : (shotChoice == 4 || shotChoice == 6 ? -29 : -7)))),
							  0, false);
				
				shooter.setVelocity((byte)(shotChoice == 1 || shotChoice == 4 || shotChoice == 7 ? -1 : (shotChoice == 2 || shotChoice == 5 || shotChoice == 8 ? 0 : 1)), 0, 0);
				shooter.setState((byte)(shotChoice == 5 || shotChoice == 2 ? 3 : (shotChoice == 8 ? 1 : (shotChoice == 4 || shotChoice == 7 ? 4 : 5))));
				
				ball.resetTimers(System.currentTimeMillis());
				shooter.resetTimers(System.currentTimeMillis());
				
				keeperSaved = false;
				
				// The dive matches the shot when the digit's keypad row equals the height (row 1
				// with power 2, row 2 with power 1, row 3 with power 0) and its column equals
				// aimIndex. A match is then saved only if the random roll over 127 minus the
				// keeper Player's speed plus the shooter's speed exceeds 10.
				if ((shotChoice == 1 && aimIndex == 0 && power == 2) || (shotChoice == 2 && aimIndex == 1 && power == 2) ||
					(shotChoice == 3 && aimIndex == 2 && power == 2) || (shotChoice == 4 && aimIndex == 0 && power == 1) ||
					(shotChoice == 6 && aimIndex == 2 && power == 1) || (shotChoice == 7 && aimIndex == 0 && power == 0 ) ||
					(shotChoice == 9 && aimIndex == 2 && power == 0) || (shotChoice == 5 && aimIndex == 1 && power == 1) ||
					(shotChoice == 8 && aimIndex == 1 && power == 0))
				{
					if (SoccerScreen.randomIndex(127 - keeper.getSpeed() + shooter.getSpeed()) > 10)
						keeperSaved = true;
				}
				
				break;
				
			case STATE_KEEPER_MOVING:
				
				// A save sends the ball to y 99 (KEEPER_Y - 92) and a goal sends it to y 100. A
				// goal also vibrates the device.
				if (keeperSaved)
				{
					ball.setDelta(0, 0, 0, false);
					ball.setTarget(ball.getX(), KEEPER_Y - 92);
				}
				else
				{
					SoccerMIDlet.soundPlayer.vibrate(30, 500L);
					ball.setDelta(0, 0, 0, false);
					ball.setTarget(ball.getX(), KEEPER_Y - 91);
				}
				
				shooter.setDelta(0, 0, 0, false);
				// The shooter Player walks back to its own row, and its pose depends on whether
				// the dive was in the middle column.
				shooter.setTarget(shooter.getX(), SHOOTER_Y);
				shooter.setState((byte)(shotChoice == 2 || shotChoice == 5 || shotChoice == 8 ? 1 : 6));
				
				break;
			
			default:
				break;
		}
		
		stateStartTime = System.currentTimeMillis();
	}
	
	public void release()
	{
		// Drops the Players and releases both formations' players. It is called before this canvas
		// hands the display to a non-penalty screen.
		running = false;
		ball = null;
		
		keeper = null;
		shooter = null;
		
		playerTeam.releasePlayers();
		opponentTeam.releasePlayers();
		
		playerTeam = null;
		opponentTeam = null;
	}
	
	public void stopThread()
	{
		// Ends the loop but keeps the formations, which the next kick's canvas reuses.
		running = false;
		ball = null;
	}
	
	/**
	 * Synchronized so that two callers cannot both see running false and start two loops.
	 */
	public synchronized void startThread()
	{
		if (!running) 
		{
			running = true;
			thread = new Thread(this);
			thread.start();
		}
	}
	
	private void exitToMenu()
	{
		// Polls once a second until a paint in progress finishes, so release does not null the
		// Players mid-draw.
		while (painting)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (Exception e)
			{
			}
		}
		
		release();
		Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerScreen((byte)10));
	}
	
	private void updateGame()
	{
		final long curTime = System.currentTimeMillis();
        
		switch (gameState)
		{
			case STATE_WAITING:
				
				// A human keeper's dive digit from 1 to 9 starts the kick on the next frame.
				if (keeper.isHuman() && shotChoice > 0)
				{
					setState(STATE_WINDING);
					break;
				}
				
				adjustAim();
				
				if (pressStartTime > 0) 
				{
					// Power is held time in ms divided by 10, capped at 100. When it reaches 100
					// the start time is reset, so holding for 1450 ms shows 45 again; the charge
					// cycles once a second.
					power = (byte)Math.min(100, (curTime - pressStartTime) / 10);
					
					if (power == 100)
						pressStartTime = curTime;
				}
				break;
				
			case STATE_WINDING:
				
				// The run-up advances one frame every 200 ms and holds at the last of its seven
				// frames. Winding ends after 600 ms, about three frames in.
				if (curTime - lastFrameTime > 200) 
				{
					animFrame++;
					
					if (animFrame > 6)
						animFrame = 6;
					
					lastFrameTime = curTime;
				}
				
				if (curTime - stateStartTime > 600)
					setState(STATE_SHOOTING);
				
				break;
				
			case STATE_SHOOTING:
				
				if (curTime - lastFrameTime > 200)
				{
					animFrame++;
					if (animFrame > 6)
						animFrame = 6;
					
					lastFrameTime = curTime;
				}
				
				// The shot flies for one second, and then the Players settle. The x velocity sign
				// follows the shooter Player's side of MIDDLE_MARK.
				if (curTime - stateStartTime > 1000)
				{
					setState(STATE_KEEPER_MOVING);
					shooter.setVelocity((shooter.getX() != MIDDLE_MARK ? (shooter.getX() < MIDDLE_MARK ? -1 : 1) : 0), shooter.getVelY(), shooter.getVelZ());
				}
				else
				{
				ball.update(curTime, false);
				shooter.update(curTime, false);
				}
				
				break;
				
			case STATE_KEEPER_MOVING:
				
				// Each mover is stepped only while its mode is non-zero. When both report mode 0,
				// the result is shown.
				if (ball.getMode() != 0)
					ball.update(curTime, false);
				
				if (shooter.getMode() != 0) 
					shooter.update(curTime, false);
				
				if (ball.getMode() == 0 && shooter.getMode() == 0)
					setState(STATE_GOAL);
				
				shooter.setVelocity((shooter.getX() != MIDDLE_MARK ? (shooter.getX() < MIDDLE_MARK ? -1 : 1) : 0), shooter.getVelY(), shooter.getVelZ());
				break;
				
			case STATE_GOAL:
				
				// The result stays on screen for 2 s, and then the loop stops and the next screen
				// is chosen.
				if (curTime - stateStartTime > 2000) 
				{
					running = false;
					
					switch (mode)
					{
						case MODE_MATCH_PENALTY:
							
							Display.getDisplay(SoccerMIDlet.instance).setCurrent(returnCanvas);
							((Match)returnCanvas).setState((byte)123);
							break;
							
						case MODE_SHOOTOUT:
							
							byte i;
							
							// Finds the first round that the keeper's team has not yet faced. If i
							// reaches 5, all five regular kicks are done and the sudden-death
							// rules below apply.
							for (i = 0; i < 5 && shotResults[keeper.getTeam()][i] != -1; i++);
							
							if (i == 5)
							{
								// In sudden death, a kick against team 0 that goes in sets
								// retryRound before team 1 keeps. With retryRound set, a save ends
								// the game for the side opposite the keeper, and a goal clears the
								// flag and continues. With it clear, a goal against team 1 ends
								// the game and a save continues.
								if (retryRound == true)
								{
									if (keeperSaved == true)
									{
										SoccerScreen.recordResult((byte)(1 - keeper.getTeam()));
										SoccerScreen.secondHalf = false;
										SoccerScreen.saveGame();
										Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerScreen((byte)25));
										release();
									}
									else
									{
										stopThread();
										retryRound = false;
										// Each new canvas swaps the two teams and flips who is
										// manual, so control alternates every kick. Passing
										// non-null results keeps the next canvas in
										// MODE_SHOOTOUT.
										Display.getDisplay(SoccerMIDlet.instance).setCurrent(new PenaltyCanvas(opponentTeam, playerTeam, (byte)0, !keeper.isHuman(), this, shotResults, false));
										
										returnCanvas = null;
									}
								}
								else
								{
									if (keeper.getTeam() == 0)
									{
										if (!keeperSaved)
											retryRound = true;
										
										stopThread();
										Display.getDisplay(SoccerMIDlet.instance).setCurrent(new PenaltyCanvas(opponentTeam, playerTeam, (byte)0, !keeper.isHuman(), this, shotResults, false));
										returnCanvas = null;
									}
									else
									{
										if (keeperSaved)
										{
											stopThread();
											Display.getDisplay(SoccerMIDlet.instance).setCurrent(new PenaltyCanvas(opponentTeam, playerTeam, (byte)0, !keeper.isHuman(), this, shotResults, false));
											returnCanvas = null;
										}
										else
										{
											SoccerScreen.recordResult(keeper.getTeam());
											SoccerScreen.secondHalf = false;
											SoccerScreen.saveGame();
											Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerScreen((byte)25));
											release();
										}
									}
								}
								
								return;
							}
							
							// Stores 0 for a save or 1 for a goal in the slot found above.
							shotResults[keeper.getTeam()][i] = (byte)(keeperSaved ? 0 : 1);
							
							// After team 1's fifth round, each side's 1 entries are counted; for
							// example, 3 against 2 records team 0 as the winner. A tie continues
							// with another kick, and because all slots are then filled, that kick
							// takes the sudden-death path.
							if (i == 4 && keeper.getTeam() == 1)
							{
								byte homeGoals = 0;
								byte awayGoals = 0;
								
								for (byte b = 0; b < 5; b++)
								{
									stopThread();
									
									if (shotResults[0][b] == 1)
										homeGoals++;
									if (shotResults[1][b] == 1)
										awayGoals++;
								}
								
								if (homeGoals > awayGoals)
								{
										SoccerScreen.recordResult((byte)0);
										SoccerScreen.secondHalf = false;
										SoccerScreen.saveGame();
										Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerScreen((byte)25));
										release();
								}
								else if (awayGoals > homeGoals)
								{
								        SoccerScreen.recordResult((byte)1);
								        SoccerScreen.secondHalf = false;
								        SoccerScreen.saveGame();
								        Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerScreen((byte)25));
								        release();
								}
								else // draw
								{
									retryRound = false;
									Display.getDisplay(SoccerMIDlet.instance).setCurrent(new PenaltyCanvas(opponentTeam, playerTeam, (byte)0, !keeper.isHuman(), this, shotResults, false));
									returnCanvas = null;
								}
							}
							else
							{
								stopThread();
								Display.getDisplay(SoccerMIDlet.instance).setCurrent(new PenaltyCanvas(opponentTeam, playerTeam, (byte)0, !keeper.isHuman(), this, shotResults, false));
								returnCanvas = null;
							}
							
							break;
							
						case MODE_PRACTICE:
							
							// Practice passes neither results nor a return canvas, so the new
							// canvas is again a practice kick.
							stopThread();
							// Practice mode keeps building a new kick with the teams swapped
							// and nothing to return to.
							Display.getDisplay(SoccerMIDlet.instance).setCurrent(new PenaltyCanvas(opponentTeam, playerTeam, (byte)0, !keeper.isHuman(), null, null, false));
							break;
					}
				}
				
				break;
				
			case STATE_QUIT:
				
				exitToMenu();
				break;
		}
	}
	
	private void requestRepaint()
	{
		if (fullRepaint) 
		{
			// A full repaint covers the whole screen; otherwise only the strip from y 16 to 208 is
			// redrawn. serviceRepaints waits for the paint, which ties the loop's pace to drawing.
			repaint();
		}
		else 
		{
			repaint(0, 16, 176, 192);
		}
		
		serviceRepaints();
	}
	
	private void drawResultBanner(Graphics g)
	{
		// The large bold font is for the banner only; the caller's font is restored afterwards.
		Font f = g.getFont();
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
		
		if (keeperSaved)
			SoccerMIDlet.drawOutlinedText(g, "Caught!!", 88, 83, WHITE, 0x0000FF, Graphics.HCENTER | Graphics.TOP);
		else
			SoccerMIDlet.drawOutlinedText(g, "Goal!!", 88, 83, WHITE, 0x0000FF, Graphics.HCENTER | Graphics.TOP);
		
		g.setFont(f);
	}

	private void drawField(Graphics g)
	{
		// Layers the pitch: the shared pitch image, the goal backdrop from y 27, a green field
		// from y 95, three lines at y 115 to 117, and a band from y 132 to 178.
		g.setClip(0, 0, 176, 208);
		g.drawImage(Match.pitchBackgroundAlt, 0, 0, Graphics.LEFT | Graphics.TOP);
		g.drawImage(backgroundImage, 0, 27, Graphics.LEFT | Graphics.TOP);
		
		g.setColor(0x00CA5E);
		g.fillRect(0, 95, 176, 113);
		
		g.setColor(0x96E9BD);
		g.drawLine(0, 115, 176, 115);
		g.drawLine(0, 117, 176, 117);
		
		g.setColor(0xEFFCF5);
		g.drawLine(0, 116, 176, 116);
		
		g.setColor(0x90FC00);
		g.fillRect(0, 132, 176, 46);
		
		if (shotResults != null)
			drawScoreboard(g);
	}

	private void drawOpponent(Graphics g)
	{
		opponentTeam.drawPlayer(g, (byte)10, shooter.getX(), shooter.getY());
		
		if (!shooter.isHuman() && gameState == STATE_WAITING)
		{
			// The arrow sheet is four frames wide. The clip starts at x - w/8 and the image at x -
			// 7w/8, so the visible quarter is the fourth frame.
			g.setClip(shooter.getX() - Match.arrowImage.getWidth() / 8, shooter.getY() - opponentTeam.getPlayerHeight(shooter.getIndex()) - Match.arrowImage.getHeight() + 1, Match.arrowImage.getWidth() / 4, Match.arrowImage.getHeight());
			g.drawImage(Match.arrowImage, shooter.getX() - (Match.arrowImage.getWidth() * 7) / 8, shooter.getY() - opponentTeam.getPlayerHeight(shooter.getIndex()), Graphics.BOTTOM | Graphics.LEFT);
		}
		
		g.setClip(0, 0, 176, 208);
	}

	private void drawBall(Graphics g)
	{
		// The ball sheet is two frames wide; getFrameValue shifts the image by half its width
		// inside the half-width clip.
		g.setClip(ball.getX() - Match.ballImage.getWidth() / 4, ball.getY() - Match.ballImage.getHeight() / 2, Match.ballImage.getWidth() / 2, Match.ballImage.getHeight());
		g.drawImage(Match.ballImage, (ball.getX() - Match.ballImage.getWidth() / 4) - ball.getFrameValue() * Match.ballImage.getWidth() / 2, ball.getY() - Match.ballImage.getHeight() / 2, 0);
		g.setClip(0, 0, 176, 208);
	}

	private void drawShooter(Graphics g)
	{
		// The sheet is 7 columns by 3 rows. The column is animFrame and the row is
		// playerTeam.getKit().
		final int SHOOTER_FRAME_WIDTH  = shooterImage.getWidth() / 7;
		final int SHOOTER_FRAME_HEIGHT = shooterImage.getHeight() / 3;
		
		// Frames 0 to 2 carry the shooter up and right from the left spot, and frames 3 to 6 stay
		// on the middle spot at y 156.
		final int[] SHOOTER_X = { LEFT_MARK, LEFT_MARK + 14, LEFT_MARK + 29, MIDDLE_MARK, MIDDLE_MARK, MIDDLE_MARK, MIDDLE_MARK };
		final int[] SHOOTER_Y_POS = { BOTTOM_MARK, BOTTOM_MARK - 10, BOTTOM_MARK - 20, 156, 156, 156, 156 };
		
		g.setClip(SHOOTER_X[animFrame] - SHOOTER_FRAME_WIDTH / 2, SHOOTER_Y_POS[animFrame] - SHOOTER_FRAME_HEIGHT, SHOOTER_FRAME_WIDTH, SHOOTER_FRAME_HEIGHT);
		g.drawImage(shooterImage, (SHOOTER_X[animFrame] - SHOOTER_FRAME_WIDTH / 2) - animFrame * SHOOTER_FRAME_WIDTH, (SHOOTER_Y_POS[animFrame] - SHOOTER_FRAME_HEIGHT) - playerTeam.getKit() * SHOOTER_FRAME_HEIGHT, Graphics.LEFT | Graphics.TOP);
		
		if (!keeper.isHuman() && gameState == STATE_WAITING)
		{
			g.setClip(SHOOTER_X[animFrame] - Match.arrowImage.getWidth() / 8, SHOOTER_Y_POS[animFrame] - SHOOTER_FRAME_HEIGHT - Match.arrowImage.getHeight(), Match.arrowImage.getWidth() / 4, Match.arrowImage.getHeight());
			// Shows the same fourth arrow frame as drawOpponent, above the run-up sprite.
			g.drawImage(Match.arrowImage, (SHOOTER_X[animFrame] - Match.arrowImage.getWidth() / 8) - (Match.arrowImage.getWidth() * 3) / 4, SHOOTER_Y_POS[animFrame] - SHOOTER_FRAME_HEIGHT - Match.arrowImage.getHeight(), Graphics.LEFT | Graphics.TOP);
		}
		
		g.setClip(0, 0, 176, 208);
	}

	private void drawAimCursor(Graphics g)
	{
		if (System.currentTimeMillis() - lastBlinkTime > 500) 
		{
			lastBlinkTime = System.currentTimeMillis();
			blinkColor ^= 0xFFFF;
		}
		
		g.setColor(blinkColor);
		// The cursor centre is 45 + 86 * aimIndex / 2, which gives x 45, 88 and 131 for columns 0,
		// 1 and 2; the two rectangles form a 9 by 9 plus sign.
		g.fillRect(45 + (86 * aimIndex) / 2 - 1, 74, 3, 9);
		g.fillRect(45 + (86 * aimIndex) / 2 - 4, 77, 9, 3);
	}

	private void drawPowerBar(Graphics g) 
	{
		final int POWER_BAR_X      = 157;
		final int POWER_BAR_Y      = 123;
		final int POWER_BAR_HEIGHT = 20;
		
		g.setColor(0xA38627);
		g.fillRect(POWER_BAR_X, POWER_BAR_Y, 5, POWER_BAR_HEIGHT + 2);
		
		g.setColor(WHITE);
		g.fillRect(POWER_BAR_X + 1, POWER_BAR_Y + 1, 3, POWER_BAR_HEIGHT);
		
		// The filled part grows from the bottom; for example, power 45 fills 20 * 45 / 100 = 9 px.
		int height = (POWER_BAR_HEIGHT * power) / 100;
		
		g.setColor(0xFF0000);
		g.fillRect(POWER_BAR_X + 1, POWER_BAR_Y + 1 + (POWER_BAR_HEIGHT - height), 3, height);
	}

	private void drawScoreboard(Graphics g)
	{
		final int BASE_X     = 74;
		final int BASE_Y     = 154;
		final int RESULTS_X  = BASE_X + 4;
		final int RESULTS_Y  = BASE_Y + 5;
		final int TEAM_WIDTH = 21;
		
		if (penaltyBackgroundImage == null)
			penaltyBackgroundImage = SoccerMIDlet.loadImage("/penaltyBK_1.png");
		
		g.drawImage(penaltyBackgroundImage, BASE_X, BASE_Y, Graphics.LEFT | Graphics.TOP);
		
		// Team icons sit 21 px apart and are placed by each Player's team number, so the rows stay
		// fixed as the sides swap roles.
		Formation.drawIcon(g, playerTeam.getTeamIndex(), RESULTS_X, RESULTS_Y + keeper.getTeam() * TEAM_WIDTH, true);
		Formation.drawIcon(g, opponentTeam.getTeamIndex(), RESULTS_X, RESULTS_Y + shooter.getTeam() * TEAM_WIDTH, true);
		
		Font f = g.getFont();
		
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		g.setColor(0xFFD88C);
		
		for (byte side = 0; side < 2; side++)
		{
			for (byte round = 0; round < 5; round++)
			{
				g.setClip(RESULTS_X + 23 + round * 14, RESULTS_Y + 5 + side * 18, markImage.getWidth() / 2, markImage.getHeight());
				// The mark sheet holds two frames: 0 shows the first half (saved) and 1 shows the
				// second (scored). A -1 shifts the image past the clip, so the slot stays empty.
				g.drawImage(markImage, (RESULTS_X + 23 + round * 14) - shotResults[side][round] * markImage.getWidth() / 2, RESULTS_Y + 5 + side * 18, Graphics.LEFT | Graphics.TOP);
			}
		}
		
		g.setFont(f);
		g.setClip(0, 0, 176, 208);
	}

	private void adjustAim()
	{
		// Moves the aim one column per key press, clamped to 0 to 2. The flag is cleared here, so
		// a held key does not keep moving it.
		if (leftHeld)
		{
			if (--aimIndex < 0)
				aimIndex = 0;
			
			leftHeld = false;
		}
		else if (rightHeld)
		{
			if (++aimIndex > 2)
				aimIndex = 2;
			
			rightHeld = false;
		}
	}
}
