/*
 * Runs one match half, or a practice match, on a full-screen canvas. A background thread calls
 * updateMatch about every 100 ms and then repaints at once; updateMatch drives a state machine
 * held in the static gameState byte through loading, intro, kick-off, play, stoppages, goals and
 * the end of the half. setState is the only writer of gameState. It stops the clock, runs the
 * setup for the new state and stamps stateStartTime, so every timed state measures from frameTime.
 * Key callbacks only record lastKey, keyDownTime and releasedKey, and updatePlayers turns them
 * into movement, passes, shots and tackles on the next tick. paint chooses a camera, clamps it to
 * the pitch and draws the pitch, the players sorted by depth, and the HUD; when the half ends,
 * control passes to SoccerScreen or PenaltyCanvas.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor starts the game thread, and handleKey or updateMatch set running to false to end
 * it. instance and gameState are static, so a newly built Match takes both over.
 */
public class Match extends FullCanvas implements Runnable{

    /**
     * Set by the constructor and set back to null by releaseTeams.
     */
    public static Match instance;

    /**
     * The right soft key cycles it from 0 to 9 during loading. Value 1 skips player sprites, 2
     * skips the whole player layer, 3 skips player updates, 4 updates players without their active
     * flag and 5 leaves them still. Any non-zero value also shows drawDebug's figures.
     */
    public static byte debugMode = 0;

    /**
     * The team credited when the ball goes in past y 0, so it attacks the top goal while team 1 -
     * homeSide attacks the bottom one. The target arrow is drawn at the top when this is 0 and at
     * the bottom otherwise.
     */
    public byte homeSide;
    /**
     * GS_KICK_OFF, and GS_PLAY when nothing is selected, look up the nearest player index in
     * teams[userSide]. After a goal it becomes the team that conceded.
     */
    public byte userSide;
    /**
     * One of the MATCH_FIRST_HALF, MATCH_SECOND_HALF or MATCH_PRACTICE values. It decides the
     * 45-minute clock offset and what happens when time runs out.
     */
    private byte matchType;

    /**
     * Index 0 is the team the keys control, since selection, markers and the pass target all read
     * teams[0]. releaseTeams sets the array to null.
     */
    private Formation[] teams;
    /**
     * The ball is a Player whose team and slot name its holder; team -1 with slot -1 means nobody
     * holds it.
     */
    private Player ball;

    /**
     * Loaded by loadImages. drawPitch draws pitchBackground above and beside the top goal line,
     * and drawStats draws statBKG behind the statistics.
     */
    public static Image pitchBackground;
    public static Image pitchBackgroundAlt;
    public static Image statBKG;

    private static Image ballBImage, keeperTopImage, keeperBottomImage, arrowYellowImage, indicatorImage, gamePanelImage;

    public static Image ballImage, arrowImage;
    private Image bannerImage;

    /**
     * Sprite frame sizes taken from the sheets in loadImages; they stay correct only while sprite
     * sizes fit the byte range, below 128 px.
     */
    private static byte ballHalfWidth, ballHeight, ballBHalfWidth, ballBHeight, arrowWidth, arrowHeight;

    /**
     * Index into teams[0] of the player the keys move. It starts at 0, and selectPlayer is the
     * only code that changes it.
     */
    private byte selectedPlayer;
    /**
     * The team and index that last took the ball in updateMatch. They decide which side gets a
     * throw-in or corner and whether a foul lands in a penalty box.
     */
    private byte possessionTeam;
    private byte possessionPlayer;
    /**
     * Team and index of the tackler carded in updateMatch; drawEventText shows this player's name
     * and the penalty path uses the team.
     */
    private byte fouledTeam;
    private byte fouledPlayer;

    public static final byte
            MATCH_FIRST_HALF = 0,
            MATCH_SECOND_HALF = 1,
            MATCH_PRACTICE = 2;

    /**
     * Also passed to SoccerScreen.recordResult as the match result.
     */
    public static final byte
            MATCH_USER      = 0,
            MATCH_AWAY      = 1,
            MATCH_HOME      = 2;

    /**
     * These values double as stoppageReason, the state GS_STOPPAGE or GS_SHOW_TIME hands over to
     * when it ends.
     */
    private static final byte
            GS_IDLE = 0,
            GS_LOADING = 9,
            GS_INTRO = 10,
            GS_KICK_OFF = 20,
            GS_PLAY = 50,
            GS_END_MATCH = 60,
            GS_HALF_TIME = 65,
            GS_GOAL_SCORED = 70,
            GS_THROW_IN = 80,
            GS_CORNER_KICK = 90,
            GS_PENALTY = 100,
            GS_GOAL_KICK = 110,
            GS_STOPPAGE = 120,
            GS_FOUL_YELLOW = 121,
            GS_FOUL_RED = 122,
            GS_PENALTY_KICK_RESULT = 123,
            GS_SHOW_TIME = 124;

    /**
     * Screen size in pixels, and the pitch size in world units measured from the top-left corner
     * of the touch and goal lines. The centre spot is at 220, 312.
     */
    private static final int
            WIDTH = 176,
            HEIGHT = 208,
            PITCH_WIDTH = 440,
            PITCH_HEIGHT = 624;

    /**
     * Per team: drawStats labels column 0 Corner, 1 Yellow Card, 2 Red Card and 3 Shoot. This
     * class increments columns 0 to 2.
     */
    public byte [][] stats;

    /**
     * Must run before any Match paints, because the draw methods read these static images. The
     * ball sheets hold two frames side by side, each half the sheet wide. The arrow sheet holds
     * four frames, each a quarter wide.
     */
    public static void loadImages(){
        ballImage = SoccerMIDlet.loadImage("/ball.png");
        ballHalfWidth = (byte)(ballImage.getWidth() / 2);
        ballHeight = (byte)ballImage.getHeight();

        ballBImage = SoccerMIDlet.loadImage("/ball_b.png");
        ballBHalfWidth = (byte)(ballBImage.getWidth() / 2);
        ballBHeight = (byte)ballBImage.getHeight();

        indicatorImage = SoccerMIDlet.loadImage("/indicator.png");
        keeperTopImage = SoccerMIDlet.loadImage("/keep_u.png");
        keeperBottomImage = SoccerMIDlet.loadImage("/keep_l.png");
        arrowImage = SoccerMIDlet.loadImage("/arrow.png");
        // drawMarker chooses among the four arrow frames by the screen edge the player lies
        // beyond, and uses frame 3 above a visible player.
        arrowWidth = (byte)(arrowImage.getWidth() / 4);
        arrowHeight = (byte)arrowImage.getHeight();
        arrowYellowImage = SoccerMIDlet.loadImage("/arrow_y.png");
        gamePanelImage = SoccerMIDlet.loadImage("/gamepanel.png");

        pitchBackground = SoccerMIDlet.loadImage("/bk1.png");
        pitchBackgroundAlt = SoccerMIDlet.loadImage("/bk2.png");
        statBKG = SoccerMIDlet.loadImage("/statistics.png");
    }

    /**
     * Static, so isInMatch and isPlayControlState can read it without an instance.
     */
    private static byte gameState = 0;

    /**
     * The state entered when GS_STOPPAGE or GS_SHOW_TIME ends. After GS_STOPPAGE hands over, it is
     * reset to 0, which is GS_IDLE.
     */
    private static byte stoppageReason;

    /**
     * Progress passed to drawLoadingScreen: 0 on entering GS_LOADING, then 30, 60 and 100 as each
     * team is prepared.
     */
    private byte loadingY;

    /**
     * The view rectangle in pitch coordinates. paint recomputes it on every frame before anything
     * is drawn.
     */
    private int camX, camY, camRight, camBottom;

    private boolean running, started, drawAllowed, goldenGoal, clockRunning;

    /**
     * lastKey is the held key, or 0 when none is held. releasedKey is set only for a key held more
     * than 100 ms, and updatePlayers consumes it.
     */
    private int lastKey, releasedKey;
    /**
     * frameTime is read once per loop pass and is the time base for all timing. clockPausedAt is
     * the frameTime the clock last advanced from, or 0 when the clock is stopped. matchTicks is
     * the running-clock milliseconds this half, and matchLength is the limit.
     */
    private long keyDownTime, keyHeldTime, stateStartTime, frameTime, playStartTime, clockPausedAt, matchTicks, matchLength, lastActionTime;

    private boolean paused, actionPending;

    /**
     * Goal-line x the shot arrow aims at. It sweeps from 165 to 275 in steps of arrowStep, 3 px
     * every 100 ms.
     */
    private int arrowX;
    private byte arrowStep;
    private long lastArrowTime;

    /**
     * frameCount, fpsWindowStart and fps belong to the frame-rate display in drawDebug.
     */
    private int frameCount;
    private long fpsWindowStart;
    private long fps;
    private int kickInput;

    private byte menuIndex;
    private boolean menuOpen;

    /**
     * Update and render milliseconds summed over 10 loop passes; the last complete sums are shown
     * by drawDebug.
     */
    private int loopCounter;
    private long updateMillis, lastUpdateMillis, renderMillis, lastRenderMillis;

    /**
     * Records whether the clock was running when pauseGame ran, so resumeGame restarts it only in
     * that case.
     */
    public boolean resumeOnShow;
    private long clockSnapshot;

    /**
     * The ball position at the end of the previous checkBallOut. isBallInGoal uses it to find
     * where the ball crossed a goal line.
     */
    public int lastBallX, lastBallY;

    /**
     * Starts the game thread at once, in GS_LOADING with the clock stopped. matchLength is the
     * milliseconds of running clock shown as one 45-minute period. The second half sets userSide
     * 1 and takes homeSide from SoccerScreen.changeSides.
     */
    public Match(byte matchType, Formation teamA, Formation teamB, long matchLength, boolean allowDraw, boolean goldenGoal){
        // Asks for a garbage collection before the match allocates its arrays, the ball and the
        // thread.
        System.gc();

        instance = this;

        this.matchType = matchType;
        this.drawAllowed = allowDraw;
        this.goldenGoal = goldenGoal;

        teams = new Formation[2];
        teams[0] = teamA;
        teams[1] = teamB;

        this.matchLength = matchLength;

        matchTicks = 0;
        clockPausedAt = 0;
        // The arrow starts at the left end of its sweep, moving right by 3.
        arrowStep = 3;
        arrowX = 165;
        lastArrowTime = 0;

        stats = new byte[2][4];

        // The ball starts on the centre spot, 220, 312, at height 0.
        ball = new Player((byte)71, 220, 312, 0, true);
        ball.resetTimers(System.currentTimeMillis());

        switch(this.matchType){
            case MATCH_FIRST_HALF:
            case MATCH_PRACTICE:
                homeSide = 0;
                userSide = 0;
                started = true;
                setState(GS_LOADING);
            break;
            case MATCH_SECOND_HALF:
                homeSide = (byte)(SoccerScreen.changeSides ? 1:0);
                userSide = 1;
                started = true;
                setState(GS_LOADING);
            break;
        }

        // The clock stays stopped until GS_PLAY, or a stoppage that keeps time running, calls
        // resumeClock.
        pauseClock();

        paused = false;

        // running must be true before the thread starts, or run exits at once.
        running = true;
        new Thread(this).start();
    }

    /**
     * Each team rolls against the sum of its three rating values. With tieAllowed false a tie is
     * rerolled, so 2 is never returned; with it true there is a single roll and a tie returns 2.
     * Returns 0 when teamA rolls higher and 1 when teamB does.
     */
    public static byte compareTeams(Formation teamA, Formation teamB, boolean tieAllowed){
        int rollA, rollB;
        rollA = rollB = 0;
        byte result;
        do{
            // Each roll comes from SoccerScreen.randomIndex, given the sum of that team's three
            // country ratings.
            rollA = SoccerScreen.randomIndex(Formation.getCountryRating(teamA.getTeamIndex(), (byte)0) + Formation.getCountryRating(teamA.getTeamIndex(), (byte)1) + Formation.getCountryRating(teamA.getTeamIndex(), (byte)2));
            rollB = SoccerScreen.randomIndex(Formation.getCountryRating(teamB.getTeamIndex(), (byte)0) + Formation.getCountryRating(teamB.getTeamIndex(), (byte)1) + Formation.getCountryRating(teamB.getTeamIndex(), (byte)2));
        }while(!tieAllowed && rollA == rollB);

        if(rollA > rollB){
            result = 0;
        }else if(rollB > rollA){
            result = 1;
        }else{
            result = 2;
        }
        return result;
    }

    public void paint(Graphics g){
        // Earlier drawing may have narrowed the clip, so the full screen is restored first.
        resetClip(g);
        //run loading screen
        if(getState() == GS_LOADING){
            // While loading, only the progress screen is drawn; the teams may not be ready yet.
            SoccerScreen.drawLoadingScreen(g, "Preparing Match...", loadingY);
            return;
        }

        if(getState() == GS_INTRO){
            // The intro view is fixed at x -14 to 162 and y 208 to 416, around the centre circle.
            camX = -14;
            camRight = camX + WIDTH;
            camY = 208;
            camBottom = camY + HEIGHT;
        }else if((getState() == GS_CORNER_KICK || getState() == GS_THROW_IN || getState() == GS_FOUL_YELLOW || getState() == GS_FOUL_RED) && ball.getTeam() == 0){
            // During a set piece or foul with team 0 on the ball, the view centres on the player
            // named by the holder's lane, the pass target, instead of the ball.
            Player linkedPlayer = teams[0].getPlayer(teams[0].getPlayer(ball.getSlot()).getLane());
            camX = linkedPlayer.getX() - (WIDTH / 2);
            camRight = linkedPlayer.getX() + (WIDTH / 2);
            camY = linkedPlayer.getY() - (HEIGHT / 2);
            camBottom = linkedPlayer.getY() + (HEIGHT / 2);
        }else{
            // Default view centred on the ball. Example: ball at 220, 312 gives camX 132, camRight
            // 308, camY 208, camBottom 416.
            camX = ball.getX() - (WIDTH / 2);
            camRight = ball.getX() + (WIDTH / 2);
            camY = ball.getY() - (HEIGHT / 2);
            camBottom = ball.getY() + (HEIGHT / 2);
        }

        //ensure that the camera does not go beyond the boundaries of the pitch
        if(camX < -14){
            // Horizontal limits are -14 to 453, a 14 px margin beyond the 0 to 440 lines. Example:
            // camX -30 moves camRight right by 16 and sets camX -14. camRight 470 moves camX left
            // by 470 - 440 - 14 + 1 = 17.
            camRight += -camX - 14;
            camX = -14;
        }else if(camRight >= 454){
            camX -= camRight - PITCH_WIDTH - 14 + 1;
            camRight = 453;
        }
        // Vertical limits are -104 to 679, wide enough to show the images drawn above the top line
        // from y -56.
        if(camY < -104){
            camY = -104;
            camBottom = camY + HEIGHT;
        }else if(camBottom >= 680){
            camBottom = 679;
            camY = camBottom - HEIGHT;
        }

        // The live match states draw the whole scene and then fall into the GS_END_MATCH and
        // GS_HALF_TIME case to add the event text and debug overlay. Those two states reach only
        // that text and debug step.
        switch(gameState){
            case GS_INTRO:
            case GS_KICK_OFF:
            case GS_PLAY:
            case GS_GOAL_SCORED:
            case GS_THROW_IN:
            case GS_CORNER_KICK:
            case GS_PENALTY:
            case GS_GOAL_KICK:
            case GS_STOPPAGE:
            case GS_FOUL_YELLOW:
            case GS_FOUL_RED:
            case GS_PENALTY_KICK_RESULT:
                drawPitch(g);

                drawPlayers(g);

                drawOverlay(g);

                // A ball at height 8 or more is drawn after players and overlays so it passes over
                // them. Lower balls are drawn inside drawPlayers.
                if(ball.getZ() >= 8){
                    drawBall(g);
                }

                drawHud(g);

                resetClip(g);
                g.setColor(0xffffff);
                for(int i = 0; i < 5; i++){
                }

            case GS_END_MATCH:
            case GS_HALF_TIME:

                drawEventText(g);

                if(debugMode != 0){
                    drawDebug(g);
                }
            break;
            case GS_SHOW_TIME:
                // For the first 2 s after a half ends, the scene stays up with the "Match Ended"
                // or "First Half" text. After that the statistics screen shows until a key is
                // pressed.
                if(frameTime - stateStartTime < 2000){
                    drawPitch(g);

                    drawPlayers(g);

                    drawOverlay(g);

                    if(ball.getZ() >= 8){
                        drawBall(g);
                    }

                    drawHud(g);

                    drawEventText(g);
                }else{
                    drawStats(g);
                }
            break;
        }

        if(paused){
            // The pause menu is drawn last, over whatever the state drew.
            PenaltyCanvas.drawPauseMenu(g, menuOpen, menuIndex);
        }
    }

    public void keyPressed(int keyCode){
        // While paused every key goes to the menu. In GS_SHOW_TIME any key moves on to the stored
        // end state, GS_HALF_TIME or GS_END_MATCH, which updateMatch then acts on.
        if(paused){
            handleKey(keyCode);
        }else if(getState() == GS_SHOW_TIME){
            setState(stoppageReason);
        }else if((keyCode != KEY_SOFTKEY1 && keyCode != KEY_SOFTKEY2) || gameState == GS_LOADING){
            //right soft key cycles the debug display while loading
            if(keyCode == KEY_SOFTKEY2){
                // Only during loading can the right soft key reach this branch; at any other time
                // a soft key pauses instead. Keys are not recorded during GS_STOPPAGE.
                debugMode = (byte)((debugMode+1) % 10);
            }else if(gameState != GS_STOPPAGE){
                lastKey = keyCode;
                // The press is stamped with the last loop tick's frameTime rather than the exact
                // moment, so hold times are measured in loop steps.
                keyDownTime = frameTime;
            }
        }else{
            pauseGame();
            repaintNow();
        }
    }

    public void keyReleased(int keyCode){
        // Only the release of the tracked key counts. A hold over 100 ms becomes releasedKey for
        // updatePlayers. Example: pressed at frameTime 5000 and released when frameTime is 5100,
        // the hold is exactly 100, so the tap is dropped.
        if(keyCode == lastKey){
            keyHeldTime = frameTime - keyDownTime;
            if(keyHeldTime > 100){
                releasedKey = lastKey;
            }
            lastKey = 0;
        }
    }

    public void showNotify(){
        if(gameState == GS_PENALTY){

        }
        // Being shown again resumes play directly, without waiting on the pause menu; resumeGame
        // does nothing unless the game is paused.
        resumeGame();
    }

    public void hideNotify(){
        pauseGame();
    }

    private void handleKey(int keyCode){
        int gameAction = getGameAction(keyCode);

        // Soft keys and number keys are mapped to game actions. The right soft key sets menuIndex
        // to the resume row of whichever menu is open and fires it, so it always resumes.
        switch(keyCode){
            case KEY_SOFTKEY2:
                menuIndex = (byte)(menuOpen ? 1:0);
                gameAction = FIRE;
            break;
            case KEY_SOFTKEY1:
            case KEY_NUM5:
                gameAction = FIRE;
                break;
            case KEY_NUM2:
                gameAction = UP;
                break;
            case KEY_NUM4:
                gameAction = LEFT;
                break;
            case KEY_NUM6:
                gameAction = RIGHT;
            break;
            case KEY_NUM8:
                gameAction = DOWN;
            break;
        }

        boolean repaint = true;

        switch(gameAction){
            // The main menu has rows 0 to 2 and the submenu rows 0 and 1, and UP and DOWN clamp to
            // those ranges.
            case UP:
                menuIndex--;
                if(menuIndex < 0){
                    menuIndex = 0;
                }
            break;
            case DOWN:
                menuIndex++;
                if(menuIndex >= (byte)(menuOpen ? 1:2)){
                    menuIndex = (byte)(menuOpen ? 1:2);
                }
            break;
            case FIRE:
                if(!menuOpen){
                    switch(menuIndex){
                        // Main menu: 0 resumes, 1 opens the submenu, 2 leaves the match.
                        case 0:
                            resumeGame();
                        break;
                        case 1:
                            menuOpen = true;
                        break;
                        case 2:
                            // There is no repaint here, because leaveMatch sets the ball and teams
                            // to null and paint would read them.
                            repaint = false;
                            leaveMatch();
                            running = false;
                            Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerScreen(false));
                        break;
                    }
                }else{
                    // Submenu: 0 toggles the shared sound flag, 1 resumes.
                    switch(menuIndex){
                        case 0:
                            SoundStore.soundEnabled = !SoundStore.soundEnabled;
                        break;
                        case 1:
                            resumeGame();
                        break;
                    }
                }
            break;
        }
        if(repaint){
            repaintNow();
        }
    }

    public static boolean isInMatch(){
        // Any state not in this list, including GS_LOADING and GS_SHOW_TIME, counts as in the
        // match.
        return gameState != GS_PENALTY && gameState != GS_INTRO && gameState != GS_IDLE && gameState != GS_END_MATCH && gameState != GS_HALF_TIME;
    }

    public static boolean isPlayControlState(){
        // The set-piece and card states plus GS_INTRO; in the set-piece and card states the
        // direction keys step the pass target instead of moving the player.
        return gameState == GS_CORNER_KICK || gameState == GS_INTRO || gameState == GS_THROW_IN || gameState == GS_FOUL_YELLOW || gameState == GS_FOUL_RED;
    }

    public void run(){
        long now;
        loopCounter = 0;
        updateMillis = renderMillis = 0;

        // Fixed-step loop. Each pass measures from frameTime and sleeps for what is left of 100
        // ms; for example, 30 ms of work leaves a 70 ms sleep. A pass that takes 100 ms or more
        // does not sleep at all.
        while(running){
			frameTime = System.currentTimeMillis();
            // While paused the loop keeps ticking frameTime but neither updates nor paints, so
            // resumeGame can restamp timers with a current time.
            if(!paused){
                loopCounter++;
                now = System.currentTimeMillis();
                updateMatch();
				
				updateMillis += System.currentTimeMillis() - now;
				
				now = System.currentTimeMillis();
				// teams is null once the match is released, and paint would fail, so no repaint is
				// made then.
				if(teams != null){
					repaintNow();
				}
				renderMillis += System.currentTimeMillis() - now;

				// Every 10 updated passes the sums are published for drawDebug and start again
				// from zero.
				if(loopCounter == 10){
					lastUpdateMillis = updateMillis;
					lastRenderMillis = renderMillis;
					loopCounter = 0;
					updateMillis = renderMillis = 0l;
				}
            }
            now = 100 - (System.currentTimeMillis() - frameTime);
            if(now > 0){
                try{
                    Thread.sleep(now);
                }catch(Exception e){}
            }
        }
    }

    public void resumeClock(){
        // Moving clockPausedAt to now makes updateMatch count only the time after this tick. A
        // value of 0 in pauseClock marks the clock as stopped.
        clockPausedAt = frameTime;
        clockRunning = true;
    }

    public void pauseClock(){
        clockRunning = false;
        clockPausedAt = 0;
    }

    public void pauseGame(){
        // Repeated calls do nothing. resumeOnShow remembers whether the clock ran so resumeGame
        // restarts it only in that case.
        if(!paused){
            paused = true;
            menuOpen = false;
            if(clockRunning){
                resumeOnShow = true;
                pauseClock();
            }else{
                resumeOnShow = false;
            }
        }
    }

    public void resumeGame(){
        if(paused){
            if(teams != null){
                for(byte i = 0; i < 2; i++){
                    // Team and ball timers are restamped with frameTime before play continues, so
                    // the paused gap is not taken as elapsed time.
                    teams[i].stampTime();
                }
            }
            if(ball != null){
                ball.resetTimers(frameTime);
            }

            if(resumeOnShow == true){
                resumeOnShow = false;
                resumeClock();
            }

            paused = false;
            menuOpen = false;
        }
    }

    public void leaveMatch(){
        // Players are released before releaseTeams sets teams to null; calling them in the other
        // order would leave nothing to release.
        teams[0].releasePlayers();
        teams[1].releasePlayers();
        releaseTeams();
    }

    public void releaseTeams(){
        instance = null;
        teams = null;
        ball = null;
        // Going to GS_IDLE also stops the clock, through setState.
        setState(GS_IDLE);
    }

    public Formation getTeam(byte teamNo){
        return teams[teamNo];
    }

    public Player getBall(){
        return ball;
    }

    public long getStateElapsed(){
        // Milliseconds, by loop time, since the last setState.
        return frameTime - stateStartTime;
    }

    public byte getState(){
        return gameState;
    }

    public void setState(byte state){
        // Every state change stops the clock first; only GS_PLAY and some stoppages restart it.
        // stateStartTime is stamped after the case code, so when a case calls setState itself, the
        // inner state stays set and only the stamp is repeated.
        gameState = state;
        pauseClock();

        switch(state){
            case GS_LOADING:
                loadingY = 0;
            break;
            case GS_INTRO:
                teams[0].setupKickOff();
                teams[1].setupKickOff();
                // Resetting matchTicks here starts each half's clock at zero.
                matchTicks = 0;
            break;
            case GS_KICK_OFF:
                teams[0].resetPositions();
                teams[1].resetPositions();
                // The ball is stopped on the centre spot and handed to both teams. actionPending
                // is cleared so GS_KICK_OFF waits for a key, and playStartTime is cleared so the
                // next GS_PLAY stamps it again.
                ball.clearTarget();
                ball.setDelta(0, 0, 0, false);
                ball.setPosition(220, 312, 0);
                teams[0].setBall(ball);
                teams[1].setBall(ball);
                selectPlayer(teams[userSide].findNearestPlayer((byte)-1));
                actionPending = false;
                playStartTime = 0;
                SoccerMIDlet.soundPlayer.playEffect(1);
            break;
            case GS_PLAY:
                resumeClock();
                teams[0].setBall(ball);
                teams[1].setBall(ball);
                if(selectedPlayer == -1){
                    selectPlayer(teams[userSide].findNearestPlayer((byte)-1));
                }
                // playStartTime is stamped only on the first entry after a kick-off, so later
                // returns to play keep the original value that the time-up check needs.
                if(playStartTime == 0){
                    playStartTime = frameTime;
                }
            break;
            case GS_END_MATCH:
                // GS_END_MATCH falls through to GS_HALF_TIME. Both call setHuman(true) on the
                // selected player, as selectPlayer does when a player loses selection.
                ball.clearTarget();
                playStartTime = 0;
            case GS_HALF_TIME:
                teams[0].getPlayer(selectedPlayer).setHuman(true);
            break;
            case GS_GOAL_SCORED:
                ball.clearTarget();
                // Clearing playStartTime means the time-up check cannot fire until play restarts
                // after the kick-off.
                playStartTime = 0;
            break;
            case GS_THROW_IN:
            case GS_CORNER_KICK:
                teams[0].findOpenPlayer(selectedPlayer);
            break;
            case GS_STOPPAGE:
                // The clock keeps running through throw-ins, corners and the restart after slot 10
                // takes the ball; it stays stopped for goal kicks and cards.
                if(stoppageReason != GS_GOAL_KICK && stoppageReason != GS_FOUL_YELLOW && stoppageReason != GS_FOUL_RED){
                    resumeClock();
                }
            break;
            case GS_FOUL_YELLOW:
            case GS_FOUL_RED:
                //a foul inside either penalty box becomes a penalty kick
                if(ball.getX() > 110 && ball.getX() < 330){
                    // The box covers x 110 to 330 and y below 78 at the top or above 546 at the
                    // bottom. A foul there on the team attacking that end hands control to
                    // PenaltyCanvas and parks this match in GS_PENALTY.
                    if((ball.getY() < 78 && possessionTeam == homeSide) || (ball.getY() > 546 && possessionTeam != homeSide)){
                        Display.getDisplay(SoccerMIDlet.instance).setCurrent(new PenaltyCanvas(teams[1-fouledTeam], teams[fouledTeam], possessionPlayer, possessionTeam == 1, this, null, true));
                        setState(GS_PENALTY);
                    }
                }
            break;
            case GS_PENALTY_KICK_RESULT:
                // After a save the ball goes to slot 10 of fouledTeam and play restarts through a
                // stoppage. Otherwise 1 - fouledTeam scores and fouledTeam kicks off as the
                // conceding side.
                if(PenaltyCanvas.keeperSaved){
                    ball.setTeamSlot(fouledTeam, (byte)10);
                    ball.setDelta(0, 0, 0, false);

                    teams[ball.getTeam()].movePlayersTo((byte)2, false);
                    teams[1-ball.getTeam()].movePlayersTo((byte)0, false);
                    stoppageReason = GS_PLAY;
                    setState(GS_STOPPAGE);
                }else{
                    teams[1 - fouledTeam].setScore((byte)(teams[1-fouledTeam].getScore() + 1)); // score goal
                    userSide = fouledTeam;
                    setState(GS_GOAL_SCORED);
                }
            break;
        }
        stateStartTime = frameTime;
    }

    public static void resetClip(Graphics g){
        g.setClip(0,0,WIDTH,HEIGHT);
    }

    private void repaintNow(){
        // serviceRepaints makes paint finish before this returns, so the game thread never updates
        // while a frame is half drawn.
        repaint();
        serviceRepaints();
    }

    private void drawEventText(Graphics g){
        // The caller's font is saved and put back at the end, because drawScore and the pause menu
        // draw after this.
        Font font = g.getFont();
        g.setColor(0xff0000);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        switch(gameState){
            case GS_GOAL_SCORED:
                SoccerMIDlet.drawOutlinedText(g, "Goal!!", WIDTH / 2, HEIGHT / 2, 0xffffff, 0xff, Graphics.HCENTER | Graphics.TOP);
                break;
            case GS_STOPPAGE:
                switch(stoppageReason){
                    case GS_THROW_IN:
                        SoccerMIDlet.drawOutlinedText(g, "Throw-in", WIDTH / 2, HEIGHT / 2, 0xffffff, 0xff, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case GS_CORNER_KICK:
                        SoccerMIDlet.drawOutlinedText(g, "Corner", WIDTH / 2, HEIGHT / 2, 0xffffff, 0xff, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case GS_GOAL_KICK:
                        SoccerMIDlet.drawOutlinedText(g, "Goal Kick", WIDTH / 2, HEIGHT / 2, 0xffffff, 0xff, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case GS_FOUL_YELLOW:
                        SoccerMIDlet.drawOutlinedText(g, "Yellow Card", WIDTH / 2, HEIGHT / 2 - 23, 0xffffff, 0xff, Graphics.HCENTER | Graphics.BOTTOM);
                        g.setColor(0xffffff);
                        // The card is a 35 by 41 white rounded rectangle with the coloured card
                        // inset 2 px inside it, centred above the carded player's name.
                        g.fillRoundRect(70, 83, 35, 41, 10, 10);
                        g.setColor(0xffff00);
                        g.fillRoundRect(72, 85, 31, 37, 10, 10);
                        SoccerMIDlet.drawOutlinedText(g, teams[fouledTeam].getPlayerName(fouledPlayer), WIDTH / 2, HEIGHT / 2 + 22, 0xffffff, 0xff, Graphics.HCENTER | Graphics.TOP);
                    break;
                    case GS_FOUL_RED:
                        SoccerMIDlet.drawOutlinedText(g, "Red Card", WIDTH / 2, HEIGHT / 2 - 23, 0xffffff, 0xff, Graphics.HCENTER | Graphics.BOTTOM);
                        g.setColor(0xffffff);
                        g.fillRoundRect(70, 83, 35, 41, 10, 10);
                        g.setColor(0xff0000);
                        g.fillRoundRect(72, 85, 31, 37, 10, 10);
                        SoccerMIDlet.drawOutlinedText(g, teams[fouledTeam].getPlayerName(fouledPlayer), WIDTH / 2, HEIGHT / 2 + 22, 0xffffff, 0xff, Graphics.HCENTER | Graphics.TOP);
                    break;
                }
            break;
            case GS_SHOW_TIME:
                if(frameTime - stateStartTime < 2000){
                    switch(stoppageReason){
                        case GS_END_MATCH:
                            SoccerMIDlet.drawOutlinedText(g, "Match Ended", WIDTH / 2, 84, 0xffffff, 0xff, Graphics.HCENTER | Graphics.TOP);
                            String msg;
                            // The result is read from team 0's side: fewer goals than team 1 shows
                            // "You lost".
                            if(teams[0].getScore() == teams[1].getScore()){
                                msg = "Draw";
                            }else if(teams[0].getScore() < teams[1].getScore()){
                                msg = "You lost";
                            }else{
                                msg = "You win";
                            }
                            SoccerMIDlet.drawOutlinedText(g, msg, WIDTH / 2, 124, 0xffffff, 0xff, Graphics.HCENTER | Graphics.TOP);
                            break;
                        case GS_HALF_TIME:
                            SoccerMIDlet.drawOutlinedText(g, "First Half", WIDTH / 2, 84, 0xffffff, 0xff, Graphics.HCENTER | Graphics.TOP);
                            SoccerMIDlet.drawOutlinedText(g, "Ended", WIDTH / 2, 124, 0xffffff, 0xff, Graphics.HCENTER | Graphics.TOP);
                            break;
                    }
                }
            break;
        }
        g.setFont(font);
    }

    private void drawPitch(Graphics g){
        //alternating grass stripes
        boolean dark = false;
        // 24 stripes, 31 px each, from y -62 to 682, with only those overlapping the view filled.
        // Example: camY 208 and camBottom 416 fill stripes 6 to 13, from y 186 to 403.
        int offset = -2;
        int stripeHeight = 31;
        int y;
        for(int i = offset; i < offset + 24; i++){
            y = i * stripeHeight;
            if(y >= camY - stripeHeight && y <= camBottom){
                y -= camY;
                g.setColor(dark ? 0xef10:0x8e10);
                g.fillRect(0, y, WIDTH, stripeHeight);
            }
            dark = !dark;
        }

        //line of pitch
        g.setColor(0xffffff);
        // Outline of the pitch lines. The loop then draws a 14 px quarter arc at each corner: 0
        // top-left, 1 top-right, 2 bottom-right, 3 bottom-left, each turned by a further 90
        // degrees.
        g.drawRect(-camX, -camY, PITCH_WIDTH - 1, PITCH_HEIGHT - 1);
        int x;
        for(int i = 0; i < 4; i++){
            x = (i == 1 || i == 2 ? 1:0) * (PITCH_WIDTH - 1) - camX - 7;
            y = (i == 2 || i == 3 ? 1:0) * (PITCH_HEIGHT - 1) - camY - 7;
            if(x > -7 && x < 183 && y > -7 && y < 183){
                g.drawArc(x, y, 14, 14, -i * 90, -90);
            }
        }
        // The halfway line and centre circle of radius 44 are drawn only when the view overlaps y
        // 268 to 356, 312 plus or minus 44.
        if(camY < 356 && camBottom > 268){
            g.drawLine(-camX, 312 - camY, 439 - camX, 312 - camY);
            g.drawArc(220 - camX - 44, 312 - camY - 44, 88, 88, 0, 360);
        }

        if(camY < -56){
            // pitchBackground is drawn centred at x 220 from y -56, with copies 5 px to each side
            // when the view reaches past it.
            g.drawImage(pitchBackground, 220 - camX, -56 - camY, Graphics.HCENTER | Graphics.TOP);
        }
        if(camX < (PITCH_WIDTH - pitchBackground.getWidth()) / 2){
            g.drawImage(pitchBackground, (PITCH_WIDTH - pitchBackground.getWidth()) / 2 - 5 - camX, -56 - camY, Graphics.TOP | Graphics.RIGHT);
        }
        if(camRight > (PITCH_WIDTH + pitchBackground.getWidth()) / 2){
            g.drawImage(pitchBackground, (PITCH_WIDTH + pitchBackground.getWidth()) / 2 + 5 - camX, -56 - camY, Graphics.TOP | Graphics.LEFT);
        }

        if(camY < 78){
            // Top penalty area, x 110 to 330 and y 0 to 78; six-yard box, 165 to 275 and 0 to 31;
            // arc; and spot at 220, 52. keeperTopImage sits above the top line.
            g.drawRect(110 - camX, -camY, 220, 78);
            g.drawRect(165 - camX, -camY, 110, 31);
            g.drawArc(165 - camX, 78 - camY - 15, 110, 31, 0, -180);
            g.drawRect(220 - camX, 52 - camY, 2, 2);

            g.drawImage(keeperTopImage, 223 - camX, 0 - camY, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if(camBottom > 546){
            // Bottom penalty area mirrored: from 546, the six-yard box from 593 and the spot at
            // 571. Its keeper image is drawn later, in drawOverlay, so it covers players.
            g.drawRect(110 - camX, 546 - camY, 220, 77);
            g.drawRect(165 - camX, 593 - camY, 110, 30);
            g.drawArc(165 - camX, PITCH_HEIGHT - camY - 78 - 15, 110, 31, 0, 180);
            g.drawRect(220 - camX, 571 - camY, 2, 2);
        }

        // Team 0 holds the ball while attacking the top goal, so arrow frame 2 marks arrowX. It is
        // drawn at y 37, below the HUD panel, or lower at the top line when that line is further
        // down the screen; for example, camY -60 puts it at 60.
        if(ball.getTeam() == 0 && homeSide == 0 && gameState != GS_STOPPAGE){
            int screenX = arrowX - camX;
            int screenY = 37;
            if(camY < 0){
                screenY = -camY;
            }

            g.setClip(screenX,screenY, arrowWidth, arrowHeight);
            g.drawImage(arrowImage, screenX - (2 * arrowWidth), screenY, Graphics.TOP | Graphics.LEFT);
        }
        resetClip(g);
    }

    private void drawPlayers(Graphics g){
        int screenX, screenY, drawY;
        byte teamNo, i, lookAhead, previous;
        screenX = screenY = 0;

        //draw order: a linked list sorted by screen y, column 3 holds the index of the next entry
        byte listHead = 0;
        // Depth-sort list: entry 0 is the ball, then up to 22 players. Columns hold team, index,
        // screen y and the next entry's index, with -1 ending the list.
        int [][]linkedList = new int[23][4];

        //unused slots sort after every player
        for(int slot = 0; slot < linkedList.length; slot++){
            // Unused entries sort after every player.
            linkedList[slot][2] = 9999;
        }
        drawY = ball.getY() - camY;
        linkedList[0][0] = -1;
        linkedList[0][1] = -1;
        linkedList[0][2] = drawY;
        linkedList[0][3] = -1;
        byte listPointer = 0;

        for(teamNo = 0; teamNo < 2; teamNo++){
            for(i = 0; i < 11; i++){
                // Players whose stat 5 is 2, set by a red card, are left out of the list and so
                // are not drawn.
                if(teams[teamNo].getPlayerStat(i, (byte)5) != 2){
                    listPointer++;

                    drawY = teams[teamNo].getPlayer(i).getY() - camY;
                    linkedList[listPointer][0] = teamNo;
                    linkedList[listPointer][1] = i;
                    linkedList[listPointer][2] = drawY;

                    // Walks from the head while the new y is not above the entry, so equal y
                    // values go after earlier entries. Example: ball at y 100, a player at y 80
                    // becomes the new head, and a player at y 120 is linked after the ball.
                    lookAhead = listHead;
                    previous = 0;
                    while(drawY >= linkedList[lookAhead][2]){
                        previous = lookAhead;
                        lookAhead = (byte)linkedList[lookAhead][3];
                        if(lookAhead == -1){
                            break;
                        }
                    }
                    if(lookAhead == listHead){
                        linkedList[listPointer][3] = listHead;
                        listHead = listPointer;
                    }else{
                        linkedList[listPointer][3] = linkedList[previous][3];
                        linkedList[previous][3] = listPointer;
                    }
                }
            }
        }

        if(debugMode != 2){
            // Shadow dots are drawn first, for the ball and every player without a red card, so
            // all sprites cover them.
            drawDot(g, ball.getX() - camX, ball.getY() - camY, ball.getZ() / 10);

            Player player;
            for(i = 0; i < 11; i++){
                player = teams[0].getPlayer(i);
                if(teams[0].getPlayerStat(teams[0].getRosterIndex(i), (byte)5) != 2){
                    drawDot(g, player.getX() - camX, player.getY() - camY, player.getZ() / 10);
                }
                player = teams[1].getPlayer(i);
                if(teams[1].getPlayerStat(teams[1].getRosterIndex(i), (byte)5) != 2){
                    drawDot(g, player.getX() - camX, player.getY() - camY, player.getZ() / 10);
                }
            }

            if(gameState != GS_STOPPAGE){
                Player selected = teams[0].getPlayer(selectedPlayer);
                // The indicator sheet has two halves; bit 1 of frameTime chooses which half shows
                // under the selected player.
                screenX = selected.getX() - camX - (indicatorImage.getWidth() / 4);
                screenY = selected.getY() - camY - (indicatorImage.getHeight() / 2);
                if(screenX > -indicatorImage.getWidth() / 2 && screenX < WIDTH && screenY > -indicatorImage.getHeight() && screenY < HEIGHT){
                    g.setClip(screenX, screenY, indicatorImage.getWidth() / 2, indicatorImage.getHeight());
                    g.drawImage(indicatorImage, screenX - (((frameTime & 2) > 0 ? 1:0) * indicatorImage.getWidth() / 2), screenY, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0,0,WIDTH,HEIGHT);
                }
            }

            resetClip(g);
            // Entries are drawn from the head down the list, so sprites lower on the screen cover
            // higher ones. The ball is drawn in its place in the list only when it is at height 5
            // or below.
            do{
                teamNo = (byte)linkedList[listHead][0];
                i = (byte)linkedList[listHead][1];
                if(teamNo == -1 && i == -1){
                    if(ball.getZ() <= 5){
                        drawBall(g);
                    }
                }else{
                    screenX = teams[teamNo].getPlayer(i).getX() - camX;
                    screenY = linkedList[listHead][2];

                    if(debugMode != 1){
                        teams[teamNo].drawPlayer(g, i, screenX, screenY);
                    }
                }
                listHead = (byte)linkedList[listHead][3];
            }while(listHead != -1);

            if(gameState != GS_STOPPAGE){
                Player selected = teams[0].getPlayer(selectedPlayer);
                screenX = selected.getX() - camX;
                screenY = selected.getY() - camY;

                // The arrow marks the selected player. When team 0 holds the ball, a yellow arrow
                // also marks that player's lane target.
                drawMarker(g, arrowImage, screenX, screenY);

                if(ball.getTeam() == 0){
                    Player linked = teams[0].getPlayer(selected.getLane());
                    screenX = linked.getX() - camX;
                    screenY = linked.getY() - camY;
                    drawMarker(g, arrowYellowImage, screenX, screenY);
                }
            }
            resetClip(g);

            // Heights 6 and 7 are drawn after all players. Together with the list and paint's
            // 8-and-above case, an integer height is drawn exactly once.
            if(ball.getZ() > 5 && ball.getZ() < 8){
                drawBall(g);
            }
        }
    }

    private void drawMarker(Graphics g, Image image, int offsetX, int offsetY){
        int drawX, drawY;
        byte frame;
        // On screen, with a 5 px margin and y below the 37 px HUD, frame 3 sits above the head,
        // lifted by the selected player's height plus 2 px.
        if(offsetX > -5 && offsetX < 181 && offsetY > 37 && offsetY < 213){
            frame = 3;

            drawX = offsetX - (arrowWidth / 2);
            drawY = offsetY - teams[0].getPlayerHeight(selectedPlayer) - 2 - arrowHeight;
            g.setClip(drawX, drawY, arrowWidth, arrowHeight);
            g.drawImage(image, drawX - (frame * arrowWidth), drawY, Graphics.TOP | Graphics.LEFT);
        }else{
            //off screen: point towards the player from the screen edge
            if(offsetX < 0){
                // Off screen, the frame faces the edge the player lies beyond, and the position is
                // clamped onto that edge. Example: offsetX -30 and offsetY 100 give frame 0 at 0,
                // 100.
                frame = 0;
            }else if(offsetX > WIDTH){
                frame = 1;
            }else if(offsetY <= 37){
                frame = 2;
            }else{
                frame = 3;
            }

            if(offsetX > 0){
                if(offsetX < WIDTH){
                    drawX = offsetX;
                }else{
                    drawX = WIDTH - arrowWidth;
                }
            }else{
                drawX = 0;
            }
            if(offsetY > 0){
                if(offsetY < HEIGHT){
                    drawY = offsetY;
                }else{
                    drawY = HEIGHT - arrowHeight;
                }
            }else{
                drawY = 37;
            }
            g.setClip(drawX, drawY, arrowWidth, arrowHeight);
            g.drawImage(image, drawX - (frame * arrowWidth), drawY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawBall(Graphics g){
        int drawX, drawY;
        Image image = null;
        byte height, halfWidth;
        // Above height 5 the ball_b sheet is used. getFrameValue chooses a frame halfWidth wide,
        // and height raises the sprite by z/10 px.
        if(ball.getZ() > 5){
            image = ballBImage;
            halfWidth = ballBHalfWidth;
            height = ballBHeight;
        }else{
            image = ballImage;
            halfWidth = ballHalfWidth;
            height = ballHeight;
        }

        drawX = ball.getX() - camX - (halfWidth / 2);
        drawY = ball.getY() - camY - height - (ball.getZ() / 10);
        // A held ball is pushed ahead of its holder by three times the holder's velocity, so it
        // sits in front of the player's feet.
        if(ball.getTeam() != -1 && ball.getSlot() != -1){
            drawX += teams[ball.getTeam()].getPlayer(ball.getSlot()).getVelX() * 3;
            drawY += teams[ball.getTeam()].getPlayer(ball.getSlot()).getVelY() * 3;
        }
        if(getState() == GS_THROW_IN){
            // On a throw-in the ball is raised by 3/5 of the thrower's height and shifted 2/3 of
            // the thrower's width outward, left when on the left half of the screen. Example:
            // width 12 gives 8 px.
            drawX += (drawX < 88 ? -1:1) * teams[ball.getTeam()].getPlayerWidth(ball.getSlot()) * 2/3;
            drawY -= teams[ball.getTeam()].getPlayerHeight(ball.getSlot()) * 3/5;
        }
        g.setClip(drawX, drawY, halfWidth, height);
        g.drawImage(image, drawX - (ball.getFrameValue() * halfWidth), drawY, 0);
        resetClip(g);
    }

    private void drawDot(Graphics g, int x, int y, int height){
        int dotW, dotH;
        // height is z/10: 8 px on the ground, 6 px above 5 and 4 px above 10. Example: z 70 gives
        // 7 and a 6 px dot.
        if(height > 10){
            dotW = dotH = 4;
        }else if(height > 5){
            dotW = dotH = 6;
        }else{
            dotW = dotH = 8;
        }

        g.setColor(0x0C5D54);
        x -= (dotW / 2);
        y -= (dotH / 2);
        if(x > -dotW && x < WIDTH && y > -dotH && y < HEIGHT){
            g.fillArc(x, y, dotW, dotH, 0, 360);
        }
    }

    private void drawOverlay(Graphics g){
        if(camBottom > 546){
            // The bottom keeper image is drawn after the players so it covers them.
            g.drawImage(keeperBottomImage, 223 - camX, 600 - camY, Graphics.HCENTER | Graphics.TOP);
        }
        // The holder's flag and name are shown along the bottom of the screen whenever someone
        // holds the ball.
        if(ball.getTeam() != -1 && ball.getSlot() != -1){
            Formation.drawIcon(g, teams[ball.getTeam()].getTeamIndex(), 2, 187, false);
            SoccerMIDlet.drawTextSpaced(g, teams[ball.getTeam()].getPlayerName(ball.getSlot()), (byte)1, 21, 193, 4, false);
        }
        // Team 0 holds the ball while attacking the bottom goal, so arrow frame 3 marks arrowX at
        // the screen bottom. It is lifted to the goal line when the view reaches below 624; for
        // example, camBottom 650 lifts it by 26 px.
        if(ball.getTeam() == 0 && homeSide != 0 && gameState != GS_STOPPAGE){
            int screenX = arrowX - camX;
            int screenY = HEIGHT - arrowHeight;
            if(camBottom > PITCH_HEIGHT)screenY = HEIGHT - (camBottom - PITCH_HEIGHT) - arrowHeight;
            g.setClip(screenX,screenY, arrowWidth, arrowHeight);
            g.drawImage(arrowImage, screenX - (3 * arrowWidth), screenY, Graphics.TOP | Graphics.LEFT);
        }

        resetClip(g);
    }

    private void drawHud(Graphics g){
        g.drawImage(gamePanelImage, 2, 4, Graphics.TOP | Graphics.LEFT);

        drawClock(g);
        drawScore(g);
    }

    private void drawClock(Graphics g){
        // clockSnapshot keeps the ticks read for this frame.
        clockSnapshot = matchTicks;
        // Scales running clock time to a 45-minute period on screen. Example: matchLength 150000
        // and matchTicks 75000 give 75000*2700/150000 = 1350 s, shown as 22:30. The second half
        // adds 45 minutes, so it reads 67:30. matchLength must be non-zero.
        long adjustedTime = (matchTicks * 45 * 60) / matchLength;
        // Minutes and seconds are printed with a leading zero below 10, so 5 minutes 7 seconds
        // reads 05:07.
        byte seconds = (byte)(adjustedTime % 60);
        byte minutes = (byte)((adjustedTime / 60) + (matchType == MATCH_SECOND_HALF ? 45:0));

        String timeText =  (minutes < 10 ? ("0" + minutes):("" + minutes));
        timeText += ":";
        timeText += (seconds < 10 ? ("0" + seconds):("" + seconds));

        SoccerMIDlet.drawTextSpaced(g, timeText, (byte)2, 39, 14, Graphics.HCENTER, false);
    }

    private void drawScore(Graphics g){
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font oldFont = g.getFont();
        g.setFont(font);
        int drawX = 118;
        int drawY = 12;
        String text;
        // The score is team 0's count, then team 1's, as read by getScore.
        text = "" + teams[0].getScore() + "-" + teams[1].getScore();

        font.stringWidth(text);
        // The score is drawn between the two flags, which are placed at x 80 and 139.
        SoccerMIDlet.drawTextSpaced(g, text, (byte)2, drawX, drawY + 2, 1, true);

        Formation.drawIcon(g, teams[0].getTeamIndex(), 80, 13, false);
        Formation.drawIcon(g, teams[1].getTeamIndex(), 139, 13, false);
        g.setFont(oldFont);
    }

    private void drawStats(Graphics g){
        g.drawImage(statBKG, 0, 0, Graphics.TOP | Graphics.LEFT);
        SoccerMIDlet.drawText(g, "Statistics", (byte)3, WIDTH / 2, 17, Graphics.HCENTER);
        g.setClip(0,0,WIDTH,HEIGHT);
        // Team 0's figures go in the column at x 31 and team 1's at x 145, with the label centred
        // between them.
        SoccerMIDlet.drawOutlinedText(g, Formation.getCountryName(teams[0].getTeamIndex()), 31, 39, 0x000000, 0xffffff, Graphics.HCENTER | Graphics.TOP);
        SoccerMIDlet.drawOutlinedText(g, Formation.getCountryName(teams[1].getTeamIndex()), 145, 39, 0x000000, 0xffffff, Graphics.HCENTER | Graphics.TOP);
        SoccerMIDlet.drawOutlinedText(g, "" + stats[0][3], 31, 60, 0x000000, 0xffffff, Graphics.HCENTER | Graphics.TOP);
        SoccerMIDlet.drawOutlinedText(g, "Shoot", WIDTH / 2, 60, 0x000000, 0xffffff, Graphics.HCENTER | Graphics.TOP);
        SoccerMIDlet.drawOutlinedText(g, "" + stats[1][3], 145, 60, 0x000000, 0xffffff, Graphics.HCENTER | Graphics.TOP);

        SoccerMIDlet.drawOutlinedText(g, "" + stats[0][0], 31, 85, 0x000000, 0xffffff, Graphics.HCENTER | Graphics.TOP);
        SoccerMIDlet.drawOutlinedText(g, "Corner", WIDTH / 2, 85, 0x000000, 0xffffff, Graphics.HCENTER | Graphics.TOP);
        SoccerMIDlet.drawOutlinedText(g, "" + stats[1][0], 145, 85, 0x000000, 0xffffff, Graphics.HCENTER | Graphics.TOP);

        SoccerMIDlet.drawOutlinedText(g, "" + stats[0][1], 31, 111, 0x000000, 0xffffff, Graphics.HCENTER | Graphics.TOP);
        SoccerMIDlet.drawOutlinedText(g, "Yellow Card", WIDTH / 2, 111, 0x000000, 0xffffff, Graphics.HCENTER | Graphics.TOP);
        SoccerMIDlet.drawOutlinedText(g, "" + stats[1][1], 145, 111, 0x000000, 0xffffff, Graphics.HCENTER | Graphics.TOP);

        SoccerMIDlet.drawOutlinedText(g, "" + stats[0][2], 31, 135, 0x000000, 0xffffff, Graphics.HCENTER | Graphics.TOP);
        SoccerMIDlet.drawOutlinedText(g, "Red Card", WIDTH / 2, 135, 0x000000, 0xffffff, Graphics.HCENTER | Graphics.TOP);
        SoccerMIDlet.drawOutlinedText(g, "" + stats[1][2], 145, 135, 0x000000, 0xffffff, Graphics.HCENTER | Graphics.TOP);
    }
    
    private void drawDebug(Graphics g){
        frameCount++;
        // The first call only opens a window. After that, the frame rate is the count over each
        // window longer than 1 s; for example, 11 frames in 1100 ms gives 10.
        if(fpsWindowStart == 0){
            fpsWindowStart = frameTime;
            fps = 0;
        }else{
            long delta = frameTime - fpsWindowStart;
            if(delta > 1000){
                fps = (frameCount * 1000) / delta;
                fpsWindowStart = frameTime;
                frameCount = 0;
            }

            g.setColor(0xffffff);
            g.drawString("" + debugMode + "/" + fps, 0, 20, 0);
        }
		
		if(loopCounter > 0){
			// Update and render milliseconds summed over the last 10 loop passes.
			g.drawString("" + lastUpdateMillis, 0, 41, 0);
			g.drawString("" + lastRenderMillis, 0, 62, 0);
		}

    }

    private void updateMatch(){
        if(clockRunning){
            // The clock advances by the time since the last tick. Example: clockPausedAt 4000 and
            // frameTime 4100 add 100 and move clockPausedAt to 4100.
            matchTicks += frameTime - clockPausedAt;
            clockPausedAt = frameTime;
        }
        switch(gameState){
            case GS_LOADING:
                // Both teams are prepared in a single loop pass, with a synchronous repaint
                // between steps so the progress bar moves.
                loadingY = 30;
                repaintNow();
                teams[0].tick();
                loadingY = 60;
                repaintNow();
                teams[1].tick();
                loadingY = 100;
                repaintNow();
                setState(GS_INTRO);
                break;

            case GS_INTRO:
                updatePlayers();
                // The intro runs until every player of both teams is idle.
                if(teams[0].allPlayersIdle() && teams[1].allPlayersIdle()){
                    setState(GS_KICK_OFF);
                }
                break;

            case GS_KICK_OFF:
                updatePlayers();
                // Kick-off holds the clock until the first move, pass or shot key sets
                // actionPending.
                if(actionPending){
                    setState(GS_PLAY);
                }
                break;

            case GS_PLAY:
                // The half ends only once play has started after a kick-off and the clock has
                // passed matchLength.
                if(matchTicks > matchLength && playStartTime != 0){
                    // The first half stops at half time; the second half and a practice match end
                    // the match.
                    if(matchType == MATCH_FIRST_HALF){
                        stoppageReason = GS_HALF_TIME;
                        setState(GS_SHOW_TIME);
                    }else if(matchType == MATCH_SECOND_HALF || matchType == MATCH_PRACTICE){
                        stoppageReason = GS_END_MATCH;
                        setState(GS_SHOW_TIME);
                    }
                    SoccerMIDlet.soundPlayer.playEffect(0);
                }else{
                    updatePlayers();

                    teams[0].setBall(ball);
                    teams[1].setBall(ball);

                    Player player;
                    byte teamNo, playerNo;
                    boolean jump = false;
                    // Team 0 is checked before team 1, and the first player able to intercept ends
                    // both loops through jump, so at most one player takes the ball per tick.
                    for(teamNo = 0; teamNo < 2 && !jump; teamNo++){
                        for(playerNo = 0; playerNo < 11 && !jump; playerNo++){
                            if(teams[teamNo].getPlayerStat(teams[teamNo].getRosterIndex(playerNo), (byte)5) != 2){
                                player = teams[teamNo].getPlayer(playerNo);

                                if(player.canIntercept(ball)){
                                    boolean takeBall = true;
                                    // State 2 is the tackle state set in updatePlayers, and it can
                                    // foul only when someone holds the ball.
                                    if(player.getState() == 2 && ball.getTeam() != -1 && ball.getSlot() != -1){
                                        //a tackle matching the owner's direction is a foul one time in five
                                        Player compare = teams[ball.getTeam()].getPlayer(ball.getSlot());

                                        if(((player.getVelX() != 0 && player.getVelX() == compare.getVelX()) || (player.getVelY() != 0 && player.getVelY() == compare.getVelY())) && SoccerScreen.randomIndex(5) == 0){
                                            fouledTeam = teamNo;
                                            fouledPlayer = playerNo;
                                            byte opposingTeam;
                                            byte releasedPlayer;

                                            // Stat 5 at 0 means no card yet, so a first foul gives
                                            // a yellow card and a later one a red card.
                                            if(teams[teamNo].getPlayerStat(teams[teamNo].getRosterIndex(playerNo), (byte)5) == 0){
                                                //yellow card
                                                opposingTeam = ball.getTeam();
                                                // The holder's team moves with movePlayersTo(2) and
                                                // the other team with movePlayersTo(0). The holder
                                                // stands at the ball facing the centre line, and the
                                                // next index, wrapping 9 and 10 to 0, waits 44 from
                                                // the nearer touch line at the ball's y.
                                                releasedPlayer = ball.getSlot();

                                                teams[opposingTeam].movePlayersTo((byte)2, true);
                                                teams[1-opposingTeam].movePlayersTo((byte)0, true);

                                                teams[opposingTeam].getPlayer(releasedPlayer).setPosition(ball.getX(), ball.getY(), 0);
                                                teams[opposingTeam].getPlayer(releasedPlayer).setVelocity(ball.getX() < 220 ? 1 : -1, opposingTeam == homeSide ? -1:0, 0);
                                                teams[opposingTeam].getPlayer(releasedPlayer).setState((byte)0);
                                                byte linkIndex = (byte)(releasedPlayer + 1);
                                                if(linkIndex >= 10){
                                                    linkIndex = 0;
                                                }
                                                teams[opposingTeam].getPlayer(linkIndex).setPosition(ball.getX() < 220 ? 44:PITCH_WIDTH - 44, ball.getY(), 0);
                                                teams[opposingTeam].getPlayer(linkIndex).setState((byte)0);

                                                teams[teamNo].setPlayerStat(teams[teamNo].getRosterIndex(playerNo), (byte)5, (byte)1);
                                                stats[fouledTeam][1]++;
                                                stoppageReason = GS_FOUL_YELLOW;
                                                setState(GS_STOPPAGE);
                                                takeBall = false;
                                            }else{
                                                //red card
                                                opposingTeam = ball.getTeam();
                                                // Same restart as the yellow card, except that stat
                                                // 5 becomes 2. That leaves the player out of later
                                                // drawing, updates and interceptions.
                                                releasedPlayer = ball.getSlot();

                                                teams[opposingTeam].movePlayersTo((byte)2, true);
                                                teams[1-opposingTeam].movePlayersTo((byte)0, true);

                                                teams[opposingTeam].getPlayer(releasedPlayer).setPosition(ball.getX(), ball.getY(), 0);
                                                teams[opposingTeam].getPlayer(releasedPlayer).setVelocity(ball.getX() < 220 ? 1 : -1, opposingTeam == homeSide ? -1:0, 0);
                                                teams[opposingTeam].getPlayer(releasedPlayer).setState((byte)0);
                                                byte linkIndex = (byte)(releasedPlayer + 1);
                                                if(linkIndex >= 10){
                                                    linkIndex = 0;
                                                }
                                                teams[opposingTeam].getPlayer(linkIndex).setPosition(ball.getX() < 220 ? 44:PITCH_WIDTH - 44, ball.getY(), 0);
                                                teams[opposingTeam].getPlayer(linkIndex).setState((byte)0);

                                                teams[teamNo].setPlayerStat(teams[teamNo].getRosterIndex(playerNo), (byte)5, (byte)2);
                                                stats[fouledTeam][2]++;
                                                stoppageReason = GS_FOUL_RED;
                                                setState(GS_STOPPAGE);
                                                takeBall = false;
                                            }
                                        }
                                    }
                                    if(takeBall){
                                        // The ball stops with its new holder. Slot 10 records a
                                        // kick time and is set back to state 0.
                                        ball.setTeamSlot(player.getTeam(), player.getIndex());
                                        ball.setDelta(0,0,0, false);

                                        if(player.getIndex() == 10){
                                            player.recordKickTime();
                                            player.setState((byte)0);
                                        }
                                        possessionTeam = teamNo;
                                        possessionPlayer = playerNo;
                                        if(teamNo == 0){
                                            // When team 0 takes the ball the catcher becomes the
                                            // selected player.
                                            selectPlayer(playerNo);
                                        }

                                        // When slot 10 takes the ball, both teams move back and
                                        // play restarts through a stoppage. Its reason, GS_PLAY,
                                        // keeps the clock running.
                                        if(playerNo == 10){
                                            teams[ball.getTeam()].movePlayersTo((byte)2, false);
                                            teams[1-ball.getTeam()].movePlayersTo((byte)0, false);
                                            stoppageReason = GS_PLAY;
                                            setState(GS_STOPPAGE);
                                        }
                                        updateBanner();
                                    }
                                    jump = true;
                                }
                            }
                        }
                    }
                    // Runs after interceptions so the pass target reflects the current holder.
                    teams[0].findOpenPlayer(selectedPlayer);
                    
                    checkBallOut();
                }
                break;

            case GS_END_MATCH:
            case GS_HALF_TIME:
                // A practice match goes straight back to the game screen, with no result or
                // shootout.
                if(matchType == MATCH_PRACTICE){
                    // A practice match goes straight back to SoccerScreen((byte)10).
                    leaveMatch();
                    running = false;
                    Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerScreen((byte)10));
                }else if(gameState == GS_HALF_TIME){
                    // Half time releases the match before handing over to SoccerScreen. running
                    // false ends the loop after this frame.
                    releaseTeams();
                    // running false lets the loop finish its current pass and stop, since the
                    // screen has already moved on.
                    running = false;
                    SoccerScreen.secondHalf = true;
                    SoccerScreen.saveGame();
                    Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerScreen((byte)60));
                }else{
                    running = false;

                    // A level score goes to a shootout only when drawAllowed is false. The
                    // score is the count read by getScore, which goals in checkBallOut
                    // and penalty results increment.
                    if(!drawAllowed && teams[0].getScore() == teams[1].getScore()){
                        //start penalty shootout
                        byte[] [] penaltyList = new byte[2][5];
                        // Both five-kick lists start at -1. The teams are copied out before
                        // releaseTeams sets the array to null.
                        for(byte i = 0; i < 2; i++){
                            for(byte ii = 0; ii < 5; ii++){
                                penaltyList[i][ii] = -1;
                            }
                        }
                        Formation teamA, teamB;
                        teamA = teams[0];
                        teamB = teams[1];
                        releaseTeams();
                        Display.getDisplay(SoccerMIDlet.instance).setCurrent(new PenaltyCanvas(teamA, teamB, (byte)0, false, this, penaltyList, false));
                    }else{
                        //report the winner

                        if(teams[0].getScore() > teams[1].getScore()){
                            // A level score with drawAllowed true reaches the last branch and
                            // records MATCH_HOME.
                            SoccerScreen.recordResult(MATCH_USER);
                        }else if(teams[0].getScore() < teams[1].getScore()){
                            SoccerScreen.recordResult(MATCH_AWAY);
                        }else{
                            SoccerScreen.recordResult(MATCH_HOME);
                        }

                        SoccerScreen.secondHalf = false;
                        SoccerScreen.saveGame();
                        Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerScreen((byte)25));
                        leaveMatch();
                    }
                }
                break;
            case GS_GOAL_SCORED:
                // The "Goal!!" text stays for 2 s before the kick-off.
                if(frameTime - stateStartTime > 2000){
                    setState(GS_KICK_OFF);
                }
                break;
            case GS_THROW_IN:
            case GS_CORNER_KICK:
                updatePlayers();
                // Set pieces and cards end once the ball is loose, that is, after the pass or shot
                // has left the taker.
                if(ball.getTeam() == -1 && ball.getSlot() == -1){
                    setState(GS_PLAY);
                }
                break;
            case GS_GOAL_KICK:
                // A goal kick goes straight to play and stamps the holder's kick time.
                // setState(GS_PLAY) runs before the lookup, which reads the ball's current holder.
                resumeGame();
                setState(GS_PLAY);
                getTeam(ball.getTeam()).getPlayer(ball.getSlot()).recordKickTime();
                break;
            case GS_STOPPAGE:
                updatePlayers();
                // A stoppage ends after 2 s, or earlier once all players are idle. Corners,
                // throw-ins and cards always wait the full 2 s.
                if(frameTime - stateStartTime > 2000 || ((teams[0].allPlayersIdle() && teams[1].allPlayersIdle()) && stoppageReason != GS_CORNER_KICK && stoppageReason != GS_THROW_IN && stoppageReason != GS_FOUL_YELLOW && stoppageReason != GS_FOUL_RED)){
                    setState(stoppageReason);
                    // Cleared after the hand-off, because setState reads stoppageReason only when
                    // entering GS_STOPPAGE.
                    stoppageReason = 0;
                }
                break;
            case GS_FOUL_YELLOW:
            case GS_FOUL_RED:
                updatePlayers();
                if(ball.getTeam() == -1 && ball.getSlot() == -1){
                    setState(GS_PLAY);
                }
                break;
        }
    }

    private boolean isBallInGoal(){
        if(ball.getVelX() == 0){
            // With no sideways motion the ball crossed at its own x, so it counts between the
            // posts at 171 and 269. Purely sideways motion never counts.
            return ball.getX() >= 171 && ball.getX() <= 269;
        }else if(ball.getVelY() == 0){
            return false;
        }else{
            //find where the ball crossed the line of the goal

            int goalY = ball.getY() < PITCH_HEIGHT/2 ? 0:PITCH_HEIGHT;
            // Interpolates x where the path from the last position crosses y 0 or 624. Example:
            // from 200, 10 to 230, -20 gives ((-10 × 230) + (-20 × 200)) / -30 = 210, inside the
            // posts.
            int crossX = (((goalY - lastBallY) * ball.getX()) + ((ball.getY() - goalY) * lastBallX)) / (ball.getY() - lastBallY);
            return crossX >= 171 && crossX <= 269;
        }
    }

    private void updateBanner(){
        // A 60 by 10 image filled with ARGB 0 gets the holder's flag, with a black backing offset
        // 1 px, and the player's name.
        bannerImage = DirectUtils.createImage(60, 10, 0);
        Graphics g = bannerImage.getGraphics();
        g.setColor(0x000000);
        g.fillRect(1, 1, teams[ball.getTeam()].getFlagImage().getWidth(), teams[ball.getTeam()].getFlagImage().getHeight());
        g.drawImage(teams[ball.getTeam()].getFlagImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
        SoccerMIDlet.drawText(g, teams[ball.getTeam()].getPlayerName(ball.getSlot()), (byte)0, 12, 2, 4);
    }

    private void checkBallOut(){
        // A goal needs the ball past a goal line, a crossing between the posts and a height of 8
        // or less.
        if(((ball.getY() < 0 && isBallInGoal()) || (ball.getY() > PITCH_HEIGHT && isBallInGoal())) && ball.getZ() <= 8){
            //goal
            byte scoredSide = (byte)(ball.getY() < 0 ? homeSide : 1 - homeSide);
            // A goal past the top line counts for homeSide and one past the bottom line for the
            // other team.
            teams[scoredSide].setScore((byte)(teams[scoredSide].getScore() + 1));
            SoccerMIDlet.soundPlayer.vibrate(30, 500L);
            // userSide becomes the conceding team, and GS_KICK_OFF picks the kick-off player from
            // it.
            userSide = (byte)(ball.getY() < 0 ? 1 - homeSide : homeSide);
            // The ball is parked just beyond the line at the nearer post, y -4 or 628, and drawn
            // at once before GS_GOAL_SCORED starts.
            ball.setPosition(ball.getX() < 220 ? 171 : 269, ball.getY() < 312 ? -4 : 628, ball.getZ());
            repaint();
            serviceRepaints();
            setState(GS_GOAL_SCORED);
        }else if((ball.getX() >= 0 && ball.getX() <= PITCH_WIDTH) || ball.getY() <= 0 || ball.getY() >= PITCH_HEIGHT){
            if(ball.getY() < 0 || ball.getY() > PITCH_HEIGHT){
                //over the goal line: goal kick for the defenders, corner for the attackers
                if((ball.getY() < 0 && possessionTeam == homeSide) || (ball.getY() > PITCH_HEIGHT && possessionTeam != homeSide)){
                    // Both restarts set the holder, so the banner is rebuilt afterwards.
                    restartGoalKick();
                }else{
                    cornerKick();
                }
                updateBanner();
            }
        }else{
            //over the touch line: throw-in
            byte side = (byte)(1 - possessionTeam);
            // The throw goes to the team that did not last take the ball. Team 0 throws with its
            // selected player; the other team picks a random index.
            byte restartPlayer = (byte)(side == 0 ? selectedPlayer : SoccerScreen.randomIndex(10));

            teams[0].resetPositions();
            teams[1].resetPositions();

            // The thrower stands on the touch line at the ball's y, faces the field and enters
            // state 7.
            teams[side].getPlayer(restartPlayer).setPosition(ball.getX() < 0 ? 0:PITCH_WIDTH, ball.getY(), 0);
            teams[side].getPlayer(restartPlayer).setVelocity(ball.getX() < 0 ? 1 : -1, 0, 0);
            teams[side].getPlayer(restartPlayer).setState((byte)7);

            // The receiver is the next player number, with 9 and the keeper wrapping to 0.
            byte linkIndex = (byte)(restartPlayer + 1);
            if(linkIndex >= 10){
                linkIndex = 0;
            }
            teams[side].getPlayer(linkIndex).setPosition(ball.getX() < 0 ? 44:PITCH_WIDTH - 44, ball.getY(), 0);
            teams[side].getPlayer(linkIndex).setState((byte)0);

            ball.setTeamSlot(side, restartPlayer);
            stoppageReason = GS_THROW_IN;
            setState(GS_STOPPAGE);
        }
        lastBallX = ball.getX();
        lastBallY = ball.getY();
    }

    private void restartGoalKick(){
        // The team defending the end where the ball went out takes the kick from slot 10, facing
        // into the field.
        byte side = (byte)(ball.getY() < PITCH_HEIGHT / 2 ? (1 - homeSide) : homeSide);

        byte restartPlayer = 10;

        ball.setTeamSlot(side, restartPlayer);
        getTeam(side).getPlayer(restartPlayer).setVelocity(0, ball.getY() < PITCH_HEIGHT / 2 ? 1:-1, 0);
        getTeam(side).getPlayer(restartPlayer).setState((byte)0);

        if(side == 0){
            selectPlayer(restartPlayer);
        }

        // The kicking team moves with movePlayersTo(2) and the other team with movePlayersTo(0)
        // before the stoppage starts.
        teams[side].movePlayersTo((byte)2, false);
        teams[1 - side].movePlayersTo((byte)0, false);
        stoppageReason = GS_GOAL_KICK;
        setState(GS_STOPPAGE);
    }

    private void cornerKick(){
        byte side = (byte)(1 - possessionTeam);
        // The corner goes to the team that did not last take the ball. Slot 10 never takes a
        // corner and is replaced by 0.
        byte restartPlayer = (byte)(side != 0 ? SoccerScreen.randomIndex(10) : selectedPlayer);
        if(restartPlayer == 10){
            restartPlayer = 0;
        }
        ball.setTeamSlot(side, restartPlayer);
        // The corner is counted before the stoppage starts. Repositioning after setState is fine,
        // because setState does not move players for GS_STOPPAGE.
        stats[side][0]++;

        stoppageReason = GS_CORNER_KICK;
        setState(GS_STOPPAGE);

        teams[0].resetPositions();
        teams[1].resetPositions();

        // The taker stands on the corner nearest the ball and faces diagonally into the field.
        teams[side].getPlayer(restartPlayer).setPosition(ball.getX() < 220 ? 0:PITCH_WIDTH, ball.getY() < PITCH_HEIGHT / 2 ? 0:PITCH_HEIGHT, 0);
        teams[side].getPlayer(restartPlayer).setVelocity(ball.getX() < 220 ? 1 : -1, ball.getY() < PITCH_HEIGHT / 2 ? 1:-1, 0);
        teams[side].getPlayer(restartPlayer).setState((byte)0);

        byte linkIndex = (byte)(restartPlayer + 1);
        if(linkIndex == 10){
            linkIndex = 0;
        }

        // The receiver waits 44 from the touch line, 1/20 or 19/20 down the pitch, at y 31 or 592.
        teams[side].getPlayer(linkIndex).setPosition(ball.getX() < 220 ? 44:PITCH_WIDTH - 44, PITCH_HEIGHT * (ball.getY() < PITCH_HEIGHT / 2 ? 1:19)/20, 0);
        teams[side].getPlayer(linkIndex).setState((byte)0);
    }

    private void selectPlayer(byte player){
        // The previous player is handed back to the computer and reset to state 0 only when the
        // selection really changes. teams[0] must exist and both indices must be valid.
        if(player != selectedPlayer){
            teams[0].getPlayer(selectedPlayer).setHuman(true);
            teams[0].getPlayer(selectedPlayer).setState((byte)0);
        }
        selectedPlayer = player;
        teams[0].getPlayer(selectedPlayer).setHuman(false);
    }

    private void updatePlayers(){
        boolean softKick = false;
        int tackle = 0;
        int pass = 0;
        int move = 0;
        int noMove = 0;
        byte newX = 0;
        byte newY = 0;
        byte newZ = 0;
        Player player = null;

        player = teams[0].getPlayer(selectedPlayer);

        // Keys are read only in the states where the user plays the ball; other states only move
        // players and the ball.
        if(getState() == GS_KICK_OFF || getState() == GS_PLAY || getState() == GS_THROW_IN || getState() == GS_CORNER_KICK || getState() == GS_FOUL_YELLOW || getState() == GS_FOUL_RED){
            int key = 0;

            try{
                // A key code with no game action makes getGameAction throw; the catch then clears
                // the key.
                key = getGameAction(lastKey);
            }catch(Exception e){
                lastKey = 0;
            }

            if(lastKey != 0){
                switch(key){
                    case UP:
                        move = 1;
                        newY = -1;
                        break;
                    case LEFT:
                        move = 1;
                        newX = -1;
                        break;
                    case RIGHT:
                        // RIGHT is ignored for NUM5 and STAR so that those keys act only through
                        // the second switch.
                        if(lastKey != KEY_NUM5 && lastKey != KEY_STAR){
                            if(kickInput == 0){
                                kickInput = 4;
                            }
                            move = 1;
                            newX = 1;
                        }
                        break;
                    case DOWN:
                        move = 1;
                        newY = 1;
                        break;
                    case FIRE:
                        if(lastKey != KEY_POUND){
                            if(kickInput == 0){
                                kickInput = 5;
                            }
                            // Fire held over 1 s shoots or tackles at once, without waiting for
                            // the release, and clears the key so it fires only once.
                            if(frameTime - keyDownTime > 1000){
                                tackle = 1;
                                lastKey = 0;
                            }
                        }
                        break;
                }

                switch(lastKey){
                    case KEY_POUND:
                        if(kickInput == 0){
                            kickInput = 3;
                        }
                        // Pound held over 1 s passes at once; star and 5 held over 1 s act like
                        // fire.
                        if(frameTime - keyDownTime > 1000){
                            pass = 1;
                            lastKey = 0;
                        }
                        break;
                    case KEY_STAR:
                        if(kickInput == 0){
                            kickInput = 2;
                        }
                        if(frameTime - keyDownTime > 1000){
                            tackle = 1;
                            lastKey = 0;
                        }
                        break;
                    case KEY_NUM1:
                        move = 1;
                        newX = -1;
                        newY = -1;
                        break;
                    case KEY_NUM2:
                        move = 1;
                        newY = -1;
                        break;
                    case KEY_NUM3:
                        move = 1;
                        newX = 1;
                        newY = -1;
                        break;
                    case KEY_NUM4:
                        move = 1;
                        newX = -1;
                        break;
                    case KEY_NUM5:
                        if(kickInput == 0){
                            kickInput = 1;
                        }
                        if(frameTime - keyDownTime > 1000){
                            tackle = 1;
                            lastKey = 0;
                        }
                        break;
                    case KEY_NUM6:
                        move = 1;
                        newX = 1;
                        break;
                    case KEY_NUM7:
                        move = 1;
                        newY = 1;
                        newX = -1;
                        break;
                    case KEY_NUM8:
                        move = 1;
                        newY = 1;
                        break;
                    case KEY_NUM9:
                        move = 1;
                        newX = 1;
                        newY = 1;
                        break;
                }
            }else{
                noMove = 1;
            }
            
            if(move != 0 || tackle != 0 || pass != 0){
                // Any move, pass or shot input sets actionPending, which ends GS_KICK_OFF.
                actionPending = true;
            }

            if(move != 0 && (gameState == GS_CORNER_KICK || gameState == GS_THROW_IN || gameState == GS_FOUL_YELLOW || gameState == GS_FOUL_RED)){
                //step the pass target left or right through the team
                do{
                    // At a set piece, left and right step the lane target through the team,
                    // skipping the taker except on cards. The taker then faces the target, and the
                    // key is cleared so each press moves one step.
                    if(newX < 0){
                        player.setLane((byte)(player.getLane() - 1));
                    }else if(newX > 0){
                        player.setLane((byte)(player.getLane() + 1));
                    }
                }while(player.getLane() == selectedPlayer && gameState != GS_FOUL_YELLOW && gameState != GS_FOUL_RED);
                Player linked = teams[0].getPlayer(player.getLane());
                player.setVelocity(linked.getX() - player.getX(), linked.getY() - player.getY(), 0);
                lastKey = 0;
                // Returning here skips the shot and pass handling and the player updates for this
                // tick.
                return;
            }else if(newX != 0 && newY == 0 && frameTime - lastActionTime < 1000){
                lastActionTime = 0;
                ball.setCurveDir(newX);
            }else if(player.getState() != 2){
                if(move != 0 || noMove != 0){
                    if(getState() == GS_PLAY){
                        // In play, no key sets state 0 and keeps the current heading, while a key
                        // sets state 1 with the new direction. Other input states keep the heading
                        // either way.
                        if(noMove != 0){
                            player.setState((byte)0);
                            newX = player.getVelX();
                            newY = player.getVelY();
                        }else{
                            player.setState((byte)1);
                        }
                    }else{
                        newX = player.getVelX();
                        newY = player.getVelY();
                    }

                    player.setVelocity(newX, newY, newZ);
                }
            }

            if(releasedKey != 0){
                // A release of fire, star or 5 shoots or tackles and pound passes. A hold of 1 s
                // or less makes the kick soft.
                if(getGameAction(releasedKey) == FIRE && releasedKey != KEY_POUND){
                    tackle = 1;
                    // A release within one second of the press sets softKick for the shot or
                    // pass.
                    if(frameTime - keyDownTime <= 1000){
                        softKick = true;
                    }
                }else{
                    switch(releasedKey){
                        case KEY_POUND:
                            pass = 1;
                            if(frameTime - keyDownTime <= 1000){
                                softKick = true;
                            }
                            break;
                        case KEY_STAR:
                        case KEY_NUM5:
                            tackle = 1;
                            if(frameTime - keyDownTime <= 1000){
                                softKick = true;
                            }
                            break;
                    }
                }
                releasedKey = 0;
            }

            if(tackle != 0){
                if(getState() != GS_THROW_IN){
                    if(ball.getTeam() == 0 && ball.getSlot() == selectedPlayer){
                        if(getState() == GS_CORNER_KICK){
                            // On a corner the shot is a unit step toward the centre line and the
                            // attacked goal. Otherwise it aims at arrowX on the attacked goal
                            // line; for example, a player at 200, 150 with arrowX 230 and homeSide
                            // 0 shoots by 30, -150.
                            player.shoot(ball, ball.getX() < 220 ? 1:-1, homeSide == 0 ? 1:-1, softKick);
                        }else{
                            player.shoot(ball, arrowX - player.getX(), (homeSide == 0 ? 0 : PITCH_HEIGHT) - player.getY(), softKick);
                        }
                        lastActionTime = frameTime;
                        setState(GS_PLAY);
                    }else if(ball.getTeam() != -1){
                        // Without the ball, fire starts a tackle, state 2, which updateMatch
                        // checks for a foul, but only while someone holds the ball.
                        player.setState((byte)2);
                    }
                }else if(ball.getTeam() == 0 && ball.getSlot() == selectedPlayer){
                    // On a throw-in, fire passes instead of shooting.
                    player.pass(ball, false);
                    lastActionTime = frameTime;
                    setState(GS_PLAY);
                }
            }else if(pass != 0){
                if(ball.getTeam() == 0 && ball.getSlot() == selectedPlayer){
                    player.pass(ball, softKick);
                    lastActionTime = frameTime;
                    setState(GS_PLAY);
                }else{
                    // Pass without the ball changes the selection to the index findNearestPlayer
                    // returns for the current selection.
                    selectPlayer(teams[0].findNearestPlayer(selectedPlayer));
                }
            }
        }
        
        // Players, ball and arrow stay still during the kick-off wait.
        if(GS_KICK_OFF != gameState){
            if(debugMode != 3){
                byte teamNo, playerNo;
                //update players
                for(teamNo = 0; teamNo < 2; teamNo++){
                    if(teams[teamNo].findNearestPlayer((byte)-1) == 10){
                        teams[teamNo].findNearestPlayer((byte)10);
                    }
                    for(playerNo = 0; playerNo < 11; playerNo++){
                        if(teams[teamNo].getPlayerStat(playerNo, (byte)5) != 2){
                            if(debugMode != 4){
                                if(debugMode != 5){
                                    // During a stoppage players update with the flag false.
                                    teams[teamNo].getPlayer(playerNo).update(frameTime, gameState != GS_STOPPAGE);
                                }
                            }else{
                                teams[teamNo].getPlayer(playerNo).update(frameTime, false);
                            }
                        }
                    }
                }
            }
            ball.update(frameTime, false);
                    
            //sweep the target arrow across the goal mouth
            if(frameTime - lastArrowTime > 100){
                lastArrowTime = frameTime;
                arrowX += arrowStep;
                // Example: arrowX 275 steps to 278, which is past 275, so the step becomes -3 and
                // the arrow turns on the next step.
                if(arrowX < 165 || arrowX > 275){
                    arrowStep = (byte)-arrowStep;
                }
            }
        }
    }
}
