/*
 * Runs one soccer match on a 128 by 128 full-screen canvas that looks onto a 256 by 384 pitch. The
 * constructor starts a thread, and its run loop, about every 100 ms, calls update and then
 * repaints. update drives a state machine kept in the static state field, and paint places a
 * camera window around the ball or a restart receiver, then draws the pitch, the depth-sorted
 * players, the ball, the arrows and the HUD. Key events only record which key is held or released
 * and when, and updateControls turns them into moves, shots and passes by the selected team-0
 * player. When a half or the match ends, the canvas hands control to a menu screen, a saved
 * half-time screen or a PenaltyCanvas, and releases its teams and images.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MatchCanvas extends FullCanvas implements Runnable {

    /**
     * Nonzero values change drawing and updating: 1 hides the player sprites, 2 skips the whole
     * sprite pass, 3 freezes the players, 4 and 5 change or skip player updates, and any nonzero
     * value draws frame statistics.
     */
    public static byte debugMode = 0;
    /**
     * Which end team 0 attacks. At 0, shots aim at the goal line at y 0 and drawPitch puts the aim
     * arrow at the top; any other value aims at y 384 and drawOverlay puts the arrow at the
     * bottom.
     */
    public byte side;
    /**
     * Team whose findClosest picks the selected player at each kickoff; a goal sets it to the team
     * that conceded.
     */
    public byte humanSide;
    public static MatchCanvas instance;
    /**
     * 0 ends in the half-time state 65, while 1 and 2 end in the full-time state 60; 1 also adds
     * 45 minutes to the clock, and 2 returns to a menu without recording a result.
     */
    private byte matchType;
    private TeamLineup[] teams;
    /**
     * The ball is a Player: getTeam and getTargetIndex name its holder, with -1 meaning nobody
     * holds it.
     */
    private Player ball;
    private Image ballImage;
    private Image ballImageHi;
    private Image keeperTopImage;
    private Image keeperBottomImage;
    private Image arrowImage;
    private Image arrowSelectedImage;
    private Image nameLabel;
    private Image scoreboardImage;
    private Image clockImage;
    private Image[] shadowImages;
    /**
     * Half of ball.png's width, used as one frame's width, so the strip holds two frames chosen by
     * the ball's action code.
     */
    private byte ballHalfWidth;
    private byte ballHeight;
    private byte ballHiHalfWidth;
    private byte ballHiHeight;
    /**
     * One quarter of arrow.png's width; both arrow images are four-frame strips, and a single
     * frame is picked by clipping.
     */
    private byte arrowWidth;
    private byte arrowHeight;
    private byte selectedPlayer;
    /**
     * Team of the last player whose tryIntercept took the ball; decides who gets throw-ins,
     * corners and goal kicks.
     */
    private byte lastTouchTeam;
    private byte lastTouchPlayer;
    /**
     * Static so that isInPlay and isRestartState can read it without an instance; every change
     * goes through setState.
     */
    private static byte state = 0;
    /**
     * State that the 120 pause returns to; it also chooses the banner text shown during that
     * pause.
     */
    private static byte previousState;
    private byte loadProgress;
    private int viewLeft;
    private int viewTop;
    private int viewRight;
    private int viewBottom;
    private boolean running;
    private boolean inputEnabled;
    private boolean allowDraw;
    private boolean twoPlayer;
    /**
     * While set, update adds the time since pauseStart to matchTime, so the match clock advances
     * only in states that call pauseTimer.
     */
    private boolean timerPaused;
    /**
     * Code of the key currently held, 0 when none; clearing it makes keyReleased ignore that key's
     * release.
     */
    private int heldKey;
    private int releasedKey;
    private long keyPressTime;
    private long heldDuration;
    private long stateStart;
    /**
     * Set once at the start of each run pass and used as the clock by every other method.
     */
    private long now;
    private long matchTime;
    private long pauseStart;
    /**
     * Time of the first entry to state 50 after a kickoff; zero blocks the end-of-time check in
     * update.
     */
    private long kickoffTime;
    /**
     * Real milliseconds of play that map onto 45 clock minutes.
     */
    private long matchDuration;
    private Font matchFont;
    private boolean paused;
    private boolean ballTouched;
    /**
     * Pitch x that the aim arrow points at, swept back and forth between about 96 and 160; shots
     * use it as their target x.
     */
    private int swayX;
    private byte swayStep;
    private long lastSwayTime;
    private int frameCount;
    private long fpsStart;
    private byte menuIndex;
    private boolean inSubmenu;
    private int loopCount;
    private long updateTime;
    private long renderTime;
    private long lastClockUpdate;
    private long lastRenderMs;
    private long lastUpdateMs;
    private long fps;
    /**
     * Time of the user's last shot or pass; a sideways key pressed within a second of it calls
     * ball.setSide once.
     */
    private long lastBallKickTime;
    /**
     * Ball position at the end of the previous handleBallOut, used to find where the ball crossed
     * a goal line.
     */
    int ballPrevX;
    int ballPrevY;

    MatchCanvas(byte matchType, TeamLineup teamA, TeamLineup teamB, long matchDuration, boolean allowDraw, boolean twoPlayerMode) {
        System.gc();
        instance = this;
        this.matchType = matchType;
        this.allowDraw = allowDraw;
        twoPlayer = twoPlayerMode;
        teams = new TeamLineup[2];
        teams[0] = teamA;
        teams[1] = teamB;
        this.matchDuration = matchDuration;
        matchTime = 0L;
        pauseStart = 0L;
        swayStep = 3;
        swayX = 96;
        lastSwayTime = 0L;
        // The ball starts at the centre spot (128, 192) of the 256 by 384 pitch.
        ball = new Player((byte)71, 128, 192, 0, true);
        ball.setTimerLimit((byte)2);
        ball.resetTimers(System.currentTimeMillis());
        // Proportional, bold, large system font used for the state banners.
        matchFont = Font.getFont(64, 1, 16);
        inputEnabled = true;
        // Every match type starts in loading state 9. Type 1 also takes side from the saved
        // changeSides flag and uses team 1 as humanSide.
        switch (this.matchType) {
            default:
                break;

            case 0:
            case 2:
                side = 0;
                humanSide = 0;
                setState((byte)9);
                break;

            case 1:
                side = (byte)(SoccerScreen.changeSides ? 1 : 0);
                humanSide = 1;
                setState((byte)9);
                break;
        }
        // The clock stays stopped until state 50 calls pauseTimer.
        resumeTimer();
        paused = false;
        running = true;
        // The loop runs until running is cleared by quitting from the pause menu or by the end of
        // the half or match.
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * Picks a result from two lineups without playing. Each team's weight is the sum of its
     * countryRed, countryGreen and countryBlue values, and each side draws randomIndex with its
     * weight as the bound. The higher draw wins, giving 0 for teamA and 1 for teamB; equal draws
     * return 2 when draws are allowed and are drawn again otherwise. For example, draws of 7 and 4
     * return 0.
     */
    public static byte compareTeams(TeamLineup teamA, TeamLineup teamB, boolean allowDraw) {
        int scoreA = TeamLineup.countryRed(teamA.getTeam()) + TeamLineup.countryGreen(teamA.getTeam()) + TeamLineup.countryBlue(teamA.getTeam());
        int scoreB = TeamLineup.countryRed(teamB.getTeam()) + TeamLineup.countryGreen(teamB.getTeam()) + TeamLineup.countryBlue(teamB.getTeam());
        int index = 0;
        int bestA = 0;
        do {
            index = SoccerScreen.randomIndex(scoreA);
            bestA = SoccerScreen.randomIndex(scoreB);
        } while (!allowDraw && index == bestA);
        if (index > bestA) return 0;
        if (bestA > index) return 1;
        return 2;
    }

    /**
     * The loading state shows only a progress screen. In other states the camera window is placed
     * first, because every draw helper subtracts viewLeft and viewTop from pitch coordinates.
     */
    public void paint(Graphics g) {
        resetClip(g);

        if (getState() == 9) {
            drawLoading(g);
            return;
        }

        // State 10 uses a fixed window at x -10 and y 128 to 256. At throw-ins and corners held by
        // team 0, the window centres on the receiver named by the taker's slot; in every other
        // case it centres on the ball.
        if (getState() == 10) {
            viewLeft = -10;
            viewRight = viewLeft + 128;
            viewTop = 128;
            viewBottom = viewTop + 128;
        } else if ((getState() == 90 || getState() == 80) && ball.getTeam() == 0) {
            Player player = teams[0].getPlayer(teams[0].getPlayer(ball.getTargetIndex()).getSlot());
            viewLeft = player.getPosX() - 64;
            viewRight = player.getPosX() + 64;
            viewTop = player.getPosY() - 64;
            viewBottom = player.getPosY() + 64;
        } else {
            viewLeft = ball.getPosX() - 64;
            viewRight = ball.getPosX() + 64;
            viewTop = ball.getPosY() - 64;
            viewBottom = ball.getPosY() + 64;
        }

        // Keeps the 128-pixel window at most 10 pixels past either side of the 256-wide pitch,
        // moving both edges so the width stays the same. Ball x 20 gives viewLeft -44, which
        // becomes -10 with viewRight 118; ball x 240 gives viewRight 304, which becomes 265 with
        // viewLeft 137.
        if (viewLeft < -10) {
            viewRight += -viewLeft - 10;
            viewLeft = -10;
        } else if (viewRight >= 255 + 1 + 10) {
            viewLeft -= viewRight - (255 + 1) - 10 + 1;
            viewRight = 255 + 1 + 10 - 1;
        }

        // The vertical limits are 30 pixels above the pitch and 20 below it. For example, ball y
        // 10 gives viewTop -54, which becomes -30 with viewBottom 98.
        if (viewTop < -30) {
            viewBottom += -viewTop - 30;
            viewTop = -30;
        } else if (viewBottom >= 383 + 1 + 20) {
            viewTop -= viewBottom - (383 + 1) - 20 + 1;
            viewBottom = 383 + 1 + 20 - 1;
        }

        // Playing and restart states draw the full scene. The ball is drawn in one of three layers
        // by its height: at most 5 inside the depth pass, above 5 and below 8 after the arrows,
        // and 8 or more here, above the overlay and under the HUD.
        switch (state) {
            default:
                break;

            case 10:
            case 20:
            case 50:
            case 80:
            case 90:
            case 120:
                drawPitch(g);
                drawPlayers(g);
                drawOverlay(g);
                if (ball.getPosZ() >= 8) {
                    drawBall(g);
                }
                drawHud(g);
                drawStateBanner(g);
                if (debugMode != 0) {
                    drawDebug(g);
                }
                break;

            // Banner states draw only their text and no pitch.
            case 60:
            case 65:
            case 70:
            case 110:
                drawStateBanner(g);
                break;
        }

        // The pause menu is drawn last, over everything else.
        if (paused) {
            PenaltyCanvas.drawPauseMenu(g, inSubmenu, menuIndex);
        }
    }

    /**
     * While paused, keys go to the pause menu. Otherwise keys -6 and -7 pause the match, except
     * during loading, when they are stored like any other key. Every other key is stored with its
     * press time for updateControls, but state 120 takes no new key.
     */
    protected void keyPressed(int keyCode) {
        if (inputEnabled) {
            if (paused) {
                handleKey(keyCode);
            } else if (keyCode != -6 && keyCode != -7 || state == 9) {
                if (state != 120) {
                    heldKey = keyCode;
                    keyPressTime = now;
                }
            } else {
                pauseMatch();
                flushFrame();
            }
        }
    }

    /**
     * Only the release of the stored key counts: its hold time is kept, and its code is left in
     * releasedKey for the next updateControls pass. A key already cleared by an auto-fire has
     * heldKey at 0, so its release is ignored.
     */
    protected void keyReleased(int keyCode) {
        if (keyCode == heldKey) {
            heldDuration = now - keyPressTime;
            releasedKey = heldKey;
            heldKey = 0;
        }
    }

    /**
     * Builds the cached scoreboard and clock images, which read teams, so the teams must still be
     * set when the canvas is shown. Then it makes three shadow discs of 4, 6 and 8 pixels and
     * resumes play.
     */
    protected void showNotify() {
        buildScoreboard();
        buildClockImage();
        shadowImages = new Image[3];
        for (byte i = 0; i < 3; i++) {
            // Each image starts fully transparent (ARGB 0) before its disc is filled.
            shadowImages[i] = DirectUtils.createImage(i * 2 + 4, i * 2 + 4, 0);
            Graphics g = shadowImages[i].getGraphics();
            g.setColor(810324);
            g.fillArc(0, 0, i * 2 + 4, i * 2 + 4, 0, 360);
        }
        resumeMatch();
    }

    /**
     * Losing the screen leaves the match in the pause menu.
     */
    protected void hideNotify() {
        pauseMatch();
    }

    /**
     * Runs the pause menu's three items, indexes 0 to 2, clamped at the ends rather than wrapped.
     * Key -6 and fire both select. Key -7 first moves to the resume item, which is 2 in the
     * settings submenu and 0 in the main menu, so it resumes from either one. Main item 1 opens
     * the submenu, whose first two items toggle sound and vibration.
     */
    private void handleKey(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (keyCode == -6) gameAction = 8;
        if (keyCode == -7) { menuIndex = inSubmenu ? (byte)2 : (byte)0; gameAction = 8; }
        boolean refresh = true;
        switch (gameAction) {
            case 1:
                menuIndex--;
                if (menuIndex < 0) menuIndex = 0;
                break;
            case 6:
                menuIndex++;
                if (menuIndex >= 2) menuIndex = 2;
                break;
            case 8:
                if (inSubmenu) {
                    switch (menuIndex) {
                        case 0:
                            SoundStore.soundEnabled = !SoundStore.soundEnabled;
                            break;
                        case 1:
                            SoundStore.vibrationEnabled = !SoundStore.vibrationEnabled;
                            break;
                        case 2:
                            resumeMatch();
                            break;
                    }
                } else {
                    switch (menuIndex) {
                        case 0:
                            resumeMatch();
                            break;
                        case 1:
                            inSubmenu = true;
                            break;
                        case 2:
                            // Quitting skips the last repaint, because releaseTeams has cleared
                            // the teams and ball that paint uses.
                            refresh = false;
                            inputEnabled = false;
                            releaseTeams();
                            running = false;
                            Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerScreen(false));
                            break;
                    }
                }
                break;
        }
        if (refresh) flushFrame();
    }

    /**
     * False in states 0, 10, 60, 65 and 100; true in all others, loading included.
     */
    public static boolean isInPlay() {
        return state != 100 && state != 10 && state != 0 && state != 60 && state != 65;
    }

    /**
     * True during kickoff setup and during the throw-in (80) and corner (90) states.
     */
    public static boolean isRestartState() {
        return state == 90 || state == 10 || state == 80;
    }

    /**
     * Each pass reads now once, then updates and repaints unless paused, then sleeps for the rest
     * of a 100 ms slot, so the loop aims at about ten passes a second and a slow pass simply runs
     * late. Update and render times are summed over 10 passes for drawDebug.
     */
    public void run() {
        loopCount = 0;
        updateTime = 0L;
        renderTime = 0L;
        while (running) {
            now = System.currentTimeMillis();
            if (!paused) {
                loopCount++;
                long t0 = System.currentTimeMillis();
                update();
                updateTime += System.currentTimeMillis() - t0;
                t0 = System.currentTimeMillis();
                // teams is null after dispose, which update can call partway through a pass.
                if (teams != null) flushFrame();
                renderTime += System.currentTimeMillis() - t0;
                if (loopCount == 10) {
                    lastUpdateMs = updateTime;
                    lastRenderMs = renderTime;
                    loopCount = 0;
                    renderTime = 0L;
                    updateTime = 0L;
                }
            }
            long elapsed = 100L - (System.currentTimeMillis() - now);
            if (elapsed > 0L) {
                try { Thread.sleep(elapsed); } catch (Exception ex) {}
            }
        }
    }

    /**
     * Starts the clock: on each pass while timerPaused is set, update adds now minus pauseStart to
     * matchTime.
     */
    public void pauseTimer() {
        pauseStart = now;
        timerPaused = true;
    }

    /**
     * Stops the clock; setState calls this on every state change.
     */
    public void resumeTimer() {
        timerPaused = false;
        pauseStart = 0L;
    }

    public void pauseMatch() {
        paused = true;
        inSubmenu = false;
    }

    /**
     * Restarts the teams' moves and the ball's timers at the current now before clearing paused;
     * the null checks cover calls made after dispose.
     */
    public void resumeMatch() {
        if (teams != null) {
            for (byte i = 0; i < 2; i++) {
                teams[i].startMoves();
            }
        }
        if (ball != null) ball.resetTimers(now);
        paused = false;
        inSubmenu = false;
    }

    /**
     * Lets both lineups release their resources, then drops every reference here through dispose.
     */
    public void releaseTeams() {
        teams[0].release();
        teams[1].release();
        dispose();
    }

    /**
     * Also clears the static instance and resets the shared state to 0, so isInPlay returns false
     * after a match.
     */
    public void dispose() {
        instance = null;
        teams = null;
        ball = null;
        ballImage = null;
        ballImageHi = null;
        keeperTopImage = null;
        keeperBottomImage = null;
        arrowImage = null;
        arrowSelectedImage = null;
        nameLabel = null;
        scoreboardImage = null;
        clockImage = null;
        shadowImages = null;
        setState((byte)0);
    }

    public TeamLineup getTeam(byte index) {
        return teams[index];
    }

    public Player getBall() {
        return ball;
    }

    public long getStateElapsed() {
        return now - stateStart;
    }

    public byte getState() {
        return state;
    }

    /**
     * Sets the shared state, stops the clock, runs the entry work of the new state and then stamps
     * stateStart, so getStateElapsed and the timed waits in update count from entry. States
     * without a case get only these common steps.
     */
    private void setState(byte newState) {
        state = newState;
        resumeTimer();
        switch (newState) {
            case 9:
                loadProgress = 0;
                break;

            // Kickoff setup lines both teams up and sets the clock back to zero.
            case 10:
                teams[0].setupKickoff();
                teams[1].setupKickoff();
                matchTime = 0L;
                break;

            // Kickoff: the players go back to position and the ball stops at the centre spot. The
            // player that teams[humanSide].findClosest returns is selected. Clearing ballTouched
            // makes state 20 wait for the first key, and clearing kickoffTime keeps time from
            // running out before play starts.
            case 20:
                teams[0].resetPositions();
                teams[1].resetPositions();
                ball.resetAim();
                ball.setVelocity(0, 0, 0, false);
                ball.setPos(128, 192, 0);
                teams[0].applyPlayerState(ball);
                teams[1].applyPlayerState(ball);
                selectPlayer(teams[humanSide].findClosest((byte)-1));
                ballTouched = false;
                kickoffTime = 0L;
                SoccerMIDlet.game.playSound(1);
                break;

            // Open play starts the clock through pauseTimer. kickoffTime is stamped only on the
            // first entry after a kickoff, which arms the end-of-time check in update.
            case 50:
                pauseTimer();
                teams[0].applyPlayerState(ball);
                teams[1].applyPlayerState(ball);
                if (selectedPlayer == -1) selectPlayer(teams[humanSide].findClosest((byte)-1));
                if (kickoffTime == 0L) kickoffTime = now;
                break;

            // State 60 clears the aim and kickoffTime, then falls through to 65, so both states
            // make the selected player active again.
            case 60:
                ball.resetAim();
                kickoffTime = 0L;
            case 65:
                teams[0].getPlayer(selectedPlayer).setActive(true);
                break;

            case 70:
                ball.resetAim();
                kickoffTime = 0L;
                break;

            // At throw-ins and corners, team 0 picks its target from the selected player.
            case 80:
            case 90:
                teams[0].chooseTarget(selectedPlayer);
                break;

            // The 120 pause keeps the clock running, except after a goal kick.
            case 120:
                if (previousState != 110) pauseTimer();
                break;

            default:
                break;
        }
        stateStart = now;
    }

    /**
     * Clips to the whole 128 by 128 screen; helpers that clip to one sprite frame call this
     * afterwards.
     */
    private void resetClip(Graphics g) {
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Repaints at once, so the frame is on screen before the caller goes on; loading relies on
     * this to show each progress step.
     */
    private void flushFrame() {
        repaint();
        serviceRepaints();
    }


    private void drawLoading(Graphics g) {
        SoccerScreen.drawLoadingScreen(g, "Preparing Match...", loadProgress);
    }


    /**
     * Draws the text for the end, half-time, goal and restart states, centred at x 64. The win
     * text compares getTactic values, which hold the goals here because a goal increments them. In
     * state 120 the text comes from previousState: 110 shows a goal kick, 80 a throw-in and 90 a
     * corner; the pause after an interception (50) shows nothing.
     */
    private void drawStateBanner(Graphics g) {
        Font saved = g.getFont();
        g.setColor(16711680);
        g.setFont(matchFont);
        switch (state) {
            case 60:
                SoccerMIDlet.drawOutlinedString(g, "Match Ended", 64, 50, 16777215, 255, 17);
                SoccerMIDlet.drawOutlinedString(g, teams[0].getTactic() == teams[1].getTactic() ? "Draw" : teams[0].getTactic() < teams[1].getTactic() ? "You lost" : "You win", 64, 80, 16777215, 255, 17);
                break;
            case 65:
                SoccerMIDlet.drawOutlinedString(g, "First Half", 64, 30, 16777215, 255, 17);
                SoccerMIDlet.drawOutlinedString(g, "Ended", 64, 60, 16777215, 255, 17);
                break;
            case 70:
                SoccerMIDlet.drawOutlinedString(g, "Goal!!", 64, 64, 16777215, 255, 17);
                break;
            case 110:
                SoccerMIDlet.drawOutlinedString(g, "Goal Kick", 64, 50, 16777215, 255, 17);
                break;
            case 120:
                if (previousState == 110) SoccerMIDlet.drawOutlinedString(g, "Goal Kick", 64, 50, 16777215, 255, 17);
                else if (previousState == 80) SoccerMIDlet.drawOutlinedString(g, "Throw-in", 64, 50, 16777215, 255, 17);
                else if (previousState == 90) SoccerMIDlet.drawOutlinedString(g, "Corner", 64, 50, 16777215, 255, 17);
                break;
        }
        // Restores the caller's font so later drawing is not affected.
        g.setFont(saved);
    }

    /**
     * Stripes are 19 pixels tall, start at y -38 and alternate between two colours. Each one is
     * filled across the screen width only when it meets the window.
     */
    private void drawPitch(Graphics g) {
        boolean lightStripe = false;
        for (int i = -2; i < 22; i++) {
            int stripeY = i * 19;
            if (stripeY >= viewTop - 19 && stripeY <= viewBottom) {
                int screenY = stripeY - viewTop;
                g.setColor(lightStripe ? 61200 : 36368);
                g.fillRect(0, screenY, 128, 19);
            }
            lightStripe = !lightStripe;
        }
        g.setColor(16777215);
        g.drawRect(-viewLeft, -viewTop, 255, 383);
        // One quarter arc for each pitch corner, in the order top-left, top-right, bottom-right,
        // bottom-left, each starting 90 degrees further round; arcs well off screen are skipped.
        for (int i = 0; i < 4; i++) {
            int cx = -viewLeft + (i == 1 || i == 2 ? 1 : 0) * 255 - 5;
            int cy = -viewTop + (i == 2 || i == 3 ? 1 : 0) * 383 - 5;
            if (cx > -5 && cx < 133 && cy > -5 && cy < 133)
                g.drawArc(cx, cy, 10, 10, -i * 90, -90);
        }
        // The halfway line at y 192 and a centre circle of radius 25, drawn only when the window
        // comes within 25 pixels of them.
        if (viewTop < 192 + 25 && viewBottom > 192 - 25) {
            g.drawLine(-viewLeft, 192 - viewTop, 255 - viewLeft, 192 - viewTop);
            g.drawArc(128 - viewLeft - 25, 192 - viewTop - 25, 51, 51, 0, 360);
        }
        // Top end: the 128 by 48 box, the goal area, the arc, the spot at (128, 32), and the top
        // goal image anchored by its bottom centre (anchor 33) on the end line.
        if (viewTop < 48) {
            g.drawRect(64 - viewLeft, -viewTop, 128, 48);
            g.drawRect(96 - viewLeft, -viewTop, 64, 19);
            g.drawArc(96 - viewLeft, 48 - viewTop - 9, 64, 19, 0, -180);
            g.drawRect(128 - viewLeft, 32 - viewTop, 2, 2);
            g.drawImage(keeperTopImage, 131 - viewLeft, 0 - viewTop, 33);
        }
        // The bottom end mirrors the top; its goal image is drawn later by drawOverlay so that it
        // covers the players.
        if (viewBottom > 336) {
            g.drawRect(64 - viewLeft, 336 - viewTop, 128, 47);
            g.drawRect(96 - viewLeft, 365 - viewTop, 64, 18);
            g.drawArc(96 - viewLeft, 384 - viewTop - 48 - 9, 64, 19, 0, 180);
            g.drawRect(128 - viewLeft, 351 - viewTop, 2, 2);
        }
        // When team 0 holds the ball and attacks the top goal, frame 2 of the arrow strip marks
        // swayX. It sits on the end line when that line is in view, and at y 11, below the HUD
        // bar, otherwise.
        if (ball.getTeam() == 0 && side == 0 && state != 120) {
            int ax = swayX - viewLeft;
            int ay = 11;
            if (viewTop < 0) ay = -viewTop;
            g.setClip(ax, ay, arrowWidth, arrowHeight);
            g.drawImage(arrowImage, ax - arrowWidth * 2, ay, 20);
        }
        resetClip(g);
    }

    private void drawPlayers(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        byte headSlot = 0;
        // Ball and players kept as a linked list sorted by screen y, drawn back to front
        int[][] depthOrder = new int[23][4];
        // Each row holds team, index, screen y and the next row, with -1 ending the list. Row 0 is
        // the ball, with team and index -1, and rows 1 to 22 are the players; headSlot starts at
        // the ball, which is the only node at first.
        for (byte i = 0; i < depthOrder.length; i++) depthOrder[i][2] = 9999;
        int ballScreenY = ball.getPosY() - viewTop;
        depthOrder[0][0] = -1;
        depthOrder[0][1] = -1;
        depthOrder[0][2] = ballScreenY;
        depthOrder[0][3] = -1;
        byte count = 0;
        for (byte t = 0; t < 2; t++) {
            for (byte i = 0; i < 11; i++) {
                count++;
                int py = teams[t].getPlayer(i).getPosY() - viewTop;
                depthOrder[count][0] = t;
                depthOrder[count][1] = i;
                depthOrder[count][2] = py;
                byte prev = headSlot;
                byte next = 0;
                // The walk moves from the head while the new y is at or below the current node's
                // y, and next ends on the last node not below it. If the walk never moves, the new
                // node becomes the head; otherwise it goes after next, so the list runs from
                // smallest y to largest and equal values keep their insertion order. For example,
                // with the ball at 50 followed by 80, a player at 60 goes between them.
                while (py >= depthOrder[prev][2]) {
                    next = prev;
                    prev = (byte)depthOrder[prev][3];
                    if (prev == -1) break;
                }
                if (prev == headSlot) {
                    depthOrder[count][3] = headSlot;
                    headSlot = count;
                } else {
                    depthOrder[count][3] = depthOrder[next][3];
                    depthOrder[next][3] = count;
                }
            }
        }
        // Debug mode 2 skips this whole pass. Shadows come first so that every sprite covers them;
        // the ball's shadow sits half the ball's height lower, and each shadow's size comes from
        // height divided by 10.
        if (debugMode != 2) {
            drawShadow(g, ball.getPosX() - viewLeft, ball.getPosY() - viewTop + ballHeight / 2, ball.getPosZ() / 10);
            for (byte i = 0; i < 11; i++) {
                Player p0 = teams[0].getPlayer(i);
                drawShadow(g, p0.getPosX() - viewLeft, p0.getPosY() - viewTop, p0.getPosZ() / 10);
                Player p1 = teams[1].getPlayer(i);
                drawShadow(g, p1.getPosX() - viewLeft, p1.getPosY() - viewTop, p1.getPosZ() / 10);
            }
            resetClip(g);
            // Draws in list order, top of the screen first, so lower sprites overlap higher ones;
            // here the ball is drawn only when its height is at most 5.
            do {
                byte t = (byte)depthOrder[headSlot][0];
                byte idx = (byte)depthOrder[headSlot][1];
                if (t == -1 && idx == -1) {
                    if (ball.getPosZ() <= 5) drawBall(g);
                } else {
                    int px = teams[t].getPlayer(idx).getPosX() - viewLeft;
                    int py = depthOrder[headSlot][2];
                    if (debugMode != 1) teams[t].drawPlayer(g, dg, idx, px, py);
                }
                headSlot = (byte)depthOrder[headSlot][3];
            } while (headSlot != -1);
            // Outside the 120 pause, drawSprite marks the selected player. When team 0 holds the
            // ball, the player named by the selected player's slot also gets the second arrow
            // image.
            if (state != 120) {
                Player p = teams[0].getPlayer(selectedPlayer);
                int px = p.getPosX() - viewLeft;
                int py = p.getPosY() - viewTop;
                drawSprite(g, arrowImage, px, py);
                if (ball.getTeam() == 0) {
                    p = teams[0].getPlayer(p.getSlot());
                    px = p.getPosX() - viewLeft;
                    py = p.getPosY() - viewTop;
                    drawSprite(g, arrowSelectedImage, px, py);
                }
            }
            resetClip(g);
            // The middle layer for balls above height 5 and below 8.
            if (ball.getPosZ() > 5 && ball.getPosZ() < 8) {
                drawBall(g);
            }
        }
    }

    /**
     * On screen, frame 3 of the strip is centred above the point, raised by the selected player's
     * height plus 2; screen y at or above 11, under the HUD bar, counts as off screen. Off screen,
     * the point is clamped to an edge, and frame 0, 1, 2 or 3 is picked for left, right, top or
     * bottom. For example, x -20 and y 60 give frame 0 at (0, 60).
     */
    private void drawSprite(Graphics g, Image sprite, int x, int y) {
        if (x > -5 && x < 133 && y > 11 && y < 133) {
            int sx = x - arrowWidth / 2;
            int sy = y - teams[0].getPlayerHeight(selectedPlayer) - 2 - arrowHeight;
            g.setClip(sx, sy, arrowWidth, arrowHeight);
            g.drawImage(sprite, sx - arrowWidth * 3, sy, 20);
        } else {
            byte edge = (byte)(x < 0 ? 0 : (x > 128 ? 1 : (y <= 11 ? 2 : 3)));
            int sx = x > 0 ? (x < 128 ? x : 128 - arrowWidth) : 0;
            int sy = y > 0 ? (y < 128 ? y : 128 - arrowHeight) : 11;
            g.setClip(sx, sy, arrowWidth, arrowHeight);
            g.drawImage(sprite, sx - edge * arrowWidth, sy, 20);
        }
    }

    /**
     * A ball above height 5 uses the ball_b strip. It is centred on its x, with its base at the
     * ground y raised by height / 10, so height 30 lifts it by 3 pixels. A held ball moves 3
     * pixels along the holder's direction. At a throw-in it also shifts toward the nearer side of
     * the screen by the holder's width and rises by three fifths of the holder's height.
     */
    private void drawBall(Graphics g) {
        Object img = null;
        byte w;
        byte h;
        if (ball.getPosZ() > 5) {
            img = ballImageHi;
            w = ballHiHalfWidth;
            h = ballHiHeight;
        } else {
            img = ballImage;
            w = ballHalfWidth;
            h = ballHeight;
        }
        int px = ball.getPosX() - viewLeft - w / 2;
        int py = ball.getPosY() - viewTop - h - ball.getPosZ() / 10;
        if (ball.getTeam() != -1 && ball.getTargetIndex() != -1) {
            px += teams[ball.getTeam()].getPlayer(ball.getTargetIndex()).getDirX() * 3;
            py += teams[ball.getTeam()].getPlayer(ball.getTargetIndex()).getDirY() * 3;
        }
        if (state == 80) {
            px += (px < 64 ? -1 : 1) * teams[ball.getTeam()].getPlayerWidth(ball.getTargetIndex());
            py -= (teams[ball.getTeam()].getPlayerHeight(ball.getTargetIndex()) * 3) / 5;
        }
        // The clip shows one frame, and getActionCode picks that frame's offset within the strip.
        g.setClip(px, py, w, h);
        g.drawImage((Image)img, px - ball.getActionCode() * w, py, 0);
        resetClip(g);
    }


    /**
     * size is height / 10: above 10 takes the 4-pixel disc, 6 to 10 the 6-pixel disc, and 5 or
     * less the 8-pixel disc, so raised objects get smaller shadows. For example, height 120 gives
     * 12 and the 4-pixel disc. Shadows wholly off screen are skipped.
     */
    private void drawShadow(Graphics g, int x, int y, int size) {
        byte index = (byte)(size > 5 ? (size > 10 ? 0 : 1) : 2);
        int w = shadowImages[index].getWidth();
        int px = x - w / 2;
        int py = y - w / 2;
        if (px > -w && px < 128 && py > -w && py < 128) {
            g.drawImage(shadowImages[index], px, py, 20);
        }
    }

    /**
     * Drawn after the players: the bottom goal image, the holder's name label at the bottom left
     * when the ball has a team and a role, and, when team 0 attacks the bottom goal, frame 3 of
     * the arrow strip at swayX. The arrow sits at the screen bottom and moves up to the end line
     * once that line is in view.
     */
    private void drawOverlay(Graphics g) {
        if (viewBottom > 336) {
            g.drawImage(keeperBottomImage, 131 - viewLeft, 374 - viewTop, 17);
        }
        if (ball.getTeam() != -1 && ball.getRole() != -1) {
            g.drawImage(nameLabel, 2, 115, 20);
        }
        if (ball.getTeam() == 0 && side != 0 && state != 120) {
            int ax = swayX - viewLeft;
            int ay = 128 - arrowHeight;
            if (viewBottom > 384) ay = 128 - (viewBottom - 384) - arrowHeight;
            g.setClip(ax, ay, arrowWidth, arrowHeight);
            g.drawImage(arrowImage, ax - arrowWidth * 3, ay, 20);
        }
        resetClip(g);
    }

    /**
     * A 10-pixel bar along the top, with the clock centred at x 25 and the score centred at x 96.
     */
    private void drawHud(Graphics g) {
        g.setColor(815976);
        g.fillRect(1, 1, 128, 9);
        g.setColor(0);
        g.drawLine(1, 10, 128, 10);
        g.setColor(16764823);
        g.drawLine(0, 0, 0, 10);
        g.drawLine(0, 0, 128, 0);
        drawClock(g);
        drawScore(g);
    }

    /**
     * The clock image is rebuilt only after matchTime has moved more than 1000 ms past the last
     * build.
     */
    private void drawClock(Graphics g) {
        if (matchTime - lastClockUpdate > 1000L) {
            lastClockUpdate = matchTime;
            buildClockImage();
        }
        g.drawImage(clockImage, 25, 3, 17);
    }

    private void drawScore(Graphics g) {
        g.drawImage(scoreboardImage, 96, 2, 17);
    }

    /**
     * Counts paint calls. Once more than 1000 ms have passed since fpsStart, fps becomes frames
     * times 1000 divided by the elapsed ms, so 9 frames in 1125 ms give 8; the first call only
     * stamps fpsStart. The second and third rows show the update and render times summed over the
     * last 10 loop passes.
     */
    private void drawDebug(Graphics g) {
        frameCount++;
        if (fpsStart == 0L) {
            fpsStart = now;
            fps = 0L;
        } else {
            long elapsed = now - fpsStart;
            if (elapsed > 1000L) {
                fps = (frameCount * 1000) / elapsed;
                fpsStart = now;
                frameCount = 0;
            }
            g.setColor(16777215);
            g.drawString("" + debugMode + "/" + fps, 0, 12, 0);
        }
        if (loopCount > 0) {
            g.drawString(lastUpdateMs + "", 0, 25, 0);
            g.drawString(lastRenderMs + "", 0, 38, 0);
        }
    }

    /**
     * Adds the running clock time first, then does the work of the current state; states change
     * only through setState.
     */
    private void update() {
        if (timerPaused) {
            matchTime += now - pauseStart;
            pauseStart = now;
        }
        switch (state) {
            // Loading: images load one after another, and progress 30, 60 and 100 is painted
            // between the steps, because run repaints only after update returns. Loading ends in
            // kickoff setup.
            case 9:
                ballImage = SoccerMIDlet.loadImage("/ball.png");
                ballHalfWidth = (byte)(ballImage.getWidth() / 2);
                ballHeight = (byte)ballImage.getHeight();
                ballImageHi = SoccerMIDlet.loadImage("/ball_b.png");
                ballHiHalfWidth = (byte)(ballImageHi.getWidth() / 2);
                ballHiHeight = (byte)ballImageHi.getHeight();
                keeperTopImage = SoccerMIDlet.loadImage("/keep_u.png");
                keeperBottomImage = SoccerMIDlet.loadImage("/keep_l.png");
                arrowImage = SoccerMIDlet.loadImage("/arrow.png");
                arrowSelectedImage = SoccerMIDlet.loadImage("/arrow_y.png");
                // The arrow strips hold four frames; the frame height comes from the selected
                // arrow image.
                arrowWidth = (byte)(arrowImage.getWidth() / 4);
                arrowHeight = (byte)arrowSelectedImage.getHeight();
                loadProgress = 30;
                flushFrame();
                teams[0].loadBodies();
                loadProgress = 60;
                flushFrame();
                teams[1].loadBodies();
                loadProgress = 100;
                flushFrame();
                setState((byte)10);
                break;
            case 10:
                updateControls();
                // Setup waits until every player of both teams is still.
                if (teams[0].allStill() && teams[1].allStill()) setState((byte)20);
                break;
            case 20:
                updateControls();
                // Kickoff waits for the first move, shot or pass key.
                if (ballTouched) setState((byte)50);
                break;
            case 50:
                // Time runs out only after play has started since the last kickoff: type 0 goes to
                // half time (65), and types 1 and 2 go to full time (60).
                if (matchTime > matchDuration && kickoffTime != 0L) {
                    if (matchType == 0) setState((byte)65);
                    else if (matchType == 1 || matchType == 2) setState((byte)60);
                    SoccerMIDlet.game.playSound(0);
                    break;
                }
                updateControls();
                teams[0].applyPlayerState(ball);
                teams[1].applyPlayerState(ball);
                // Checks team 0 first and each team in index order, and stops at the first player
                // whose tryIntercept takes the ball. A team-0 touch selects that player. A touch
                // by index 10 repositions both teams and enters the 120 pause, which returns to
                // 50. The name label is rebuilt for the new holder.
                boolean didTouch = false;
                for (byte t = 0; t < 2 && !didTouch; t++) {
                    for (int k = 0; k < 11 && !didTouch; k++) {
                        if (teams[t].getPlayer((byte)k).tryIntercept(ball)) {
                            lastTouchTeam = t;
                            lastTouchPlayer = (byte)k;
                            if (t == 0) selectPlayer((byte)k);
                            if (k == 10) {
                                teams[ball.getTeam()].moveAll((byte)2, false);
                                teams[1 - ball.getTeam()].moveAll((byte)0, false);
                                previousState = 50;
                                setState((byte)120);
                            }
                            buildNameLabel();
                            didTouch = true;
                        }
                    }
                }
                // Team 0's target is refreshed, and the out-of-play check runs on every pass.
                teams[0].chooseTarget(selectedPlayer);
                handleBallOut();
                break;
            case 60:
            case 65:
                // After 1000 ms in an end state, match type 2 returns to menu screen 10 with no
                // result stored.
                if (now - stateStart > 1000L) {
                    if (matchType == 2) {
                        releaseTeams();
                        running = false;
                        SoccerScreen.mainMenu = new SoccerScreen((byte)10);
                        Display.getDisplay(SoccerMIDlet.instance).setCurrent(SoccerScreen.mainMenu);
                        break;
                    }
                    // Half time saves with secondHalf set before leaving this canvas.
                    if (state == 65) {
                        dispose();
                        running = false;
                        SoccerScreen.secondHalf = true;
                        SoccerScreen.saveGame();
                        SoccerScreen.mainMenu = new SoccerScreen((byte)60);
                        Display.getDisplay(SoccerMIDlet.instance).setCurrent(SoccerScreen.mainMenu);
                        break;
                    }
                    running = false;
                    // At full time with draws not allowed and equal scores, play goes to a penalty
                    // shootout; the lineups are kept in locals because dispose clears teams.
                    // Otherwise the result is recorded as 0 when team 0 is ahead, 1 when it is
                    // behind and 2 for a draw. It is saved with secondHalf cleared, and the
                    // results screen is shown before the teams are released.
                    if (!allowDraw && teams[0].getTactic() == teams[1].getTactic()) {
                        // Two rows of five slots, every one set to -1.
                        byte[][] playerSlots = new byte[2][5];
                        for (byte i = 0; i < 2; i++) {
                            for (byte j = 0; j < 5; j++) playerSlots[i][j] = -1;
                        }
                        TeamLineup ta = teams[0];
                        TeamLineup tb = teams[1];
                        dispose();
                        Display.getDisplay(SoccerMIDlet.instance).setCurrent(new PenaltyCanvas(ta, tb, (byte)0, false, this, playerSlots));
                    } else {
                        if (teams[0].getTactic() > teams[1].getTactic()) {
                            SoccerScreen.recordResult((byte)0);
                        } else if (teams[0].getTactic() < teams[1].getTactic()) {
                            SoccerScreen.recordResult((byte)1);
                        } else {
                            SoccerScreen.recordResult((byte)2);
                        }
                        SoccerScreen.secondHalf = false;
                        SoccerScreen.saveGame();
                        SoccerScreen.mainMenu = new SoccerScreen((byte)25);
                        Display.getDisplay(SoccerMIDlet.instance).setCurrent(SoccerScreen.mainMenu);
                        releaseTeams();
                    }
                }
                break;
            case 70:
                // The goal banner stays for 2000 ms, then play goes to kickoff.
                if (now - stateStart > 2000L) setState((byte)20);
                break;
            case 80:
            case 90:
                updateControls();
                // The restart ends once the ball has left the taker, with no team and no target.
                if (ball.getTeam() == -1 && ball.getTargetIndex() == -1) setState((byte)50);
                break;
            case 110:
                // Reached only when the 120 pause returns after a goal kick: play resumes at once,
                // and the holder's markClock is called.
                resumeMatch();
                setState((byte)50);
                teams[ball.getTeam()].getPlayer(ball.getTargetIndex()).markClock();
                break;

            case 120:
                updateControls();
                // Leaves the pause after 2000 ms, or sooner once every player is still. After
                // corners and throw-ins it always waits the full 2000 ms.
                if (now - stateStart > 2000L || teams[0].allStill() && teams[1].allStill() && previousState != 90 && previousState != 80) {
                    setState(previousState);
                }
                break;
        }
    }

    /**
     * True when the ball crosses, or would cross, the nearer goal line between x 102 and 154. With
     * no x speed the current x is tested, and with no y speed the result is false.
     */
    private boolean isBallInGoalMouth() {
        if (ball.getVelX() == 0) return ball.getPosX() >= 102 && ball.getPosX() <= 154;
        if (ball.getVelY() == 0) return false;
        // x where the line from the previous position crosses the goal line
        int targetY = (ball.getPosY() < 192 ? 0 : 384);
        // For example, previous (120, 10) and now (130, -10) give (-10 * 130 + -10 * 120) / -20 =
        // 125, which is inside the goal mouth.
        int y3 = (targetY - ballPrevY) * ball.getPosX();
        int y2 = (ball.getPosY() - targetY) * ballPrevX;
        y3 += y2;
        int y1 = ball.getPosY() - ballPrevY;
        y3 /= y1;
        return (y3 >= 102 && y3 <= 154);
    }

    /**
     * Needs a holder: a 60 by 10 transparent image with the holder team's flag over a black
     * rectangle offset by one pixel, and the holder's name from x 12.
     */
    private void buildNameLabel() {
        nameLabel = DirectUtils.createImage(60, 10, 0);
        Graphics g = nameLabel.getGraphics();
        g.setColor(0);
        g.fillRect(1, 1, teams[ball.getTeam()].getFlag().getWidth(), teams[ball.getTeam()].getFlag().getHeight());
        g.drawImage(teams[ball.getTeam()].getFlag(), 0, 0, 20);
        SoccerMIDlet.drawText(g, teams[ball.getTeam()].getPlayerName(ball.getTargetIndex()), 12, 2, 4);
    }

    /**
     * A 40 by 10 image with the score centred. The flags sit just left and right of the text,
     * placed using half the text width; anchor 24 sets the left flag's right edge at that point.
     */
    private void buildScoreboard() {
        scoreboardImage = DirectUtils.createImage(40, 10, 0);
        Graphics g = scoreboardImage.getGraphics();
        int cx = scoreboardImage.getWidth() / 2;
        int ty = 0;
        String score = teams[0].getTactic() + "-" + teams[1].getTactic();
        int tw = SoccerMIDlet.textWidth(score) / 2;
        SoccerMIDlet.drawText(g, score, cx, ty + 1, 1);
        resetClip(g);
        g.drawImage(teams[0].getFlag(), cx - tw - 7, ty, 24);
        g.drawImage(teams[1].getFlag(), cx + tw + 6, ty, 20);
    }

    private void buildClockImage() {
        // Scales played time onto 45 minutes. matchDuration 180000 and matchTime 90000 give 1350
        // seconds, shown as 22:30, or 67:30 for match type 1, which adds 45 minutes.
        long totalSeconds = (matchTime * 45L * 60L) / matchDuration;
        byte seconds = (byte)(totalSeconds % 60L);
        byte minutes = (byte)((totalSeconds / 60L) + (matchType == 1 ? 45 : 0));
        String minStr = minutes < 10 ? "0" + minutes : "" + minutes;
        String secStr = seconds < 10 ? "0" + seconds : "" + seconds;
        String timeStr = minStr + ":" + secStr;
        clockImage = DirectUtils.createImage(25, 5, 0);
        Graphics g = clockImage.getGraphics();
        SoccerMIDlet.drawText(g, timeStr, clockImage.getWidth() / 2, 0, 1);
    }

    /**
     * Must run once per open-play pass: it detects goals and balls that leave the pitch, sets up
     * the restart, and stores the ball position for the next crossing test.
     */
    private void handleBallOut() {
        // A goal needs the ball past y 0 or y 384, crossing inside the goal mouth, and at most 8
        // high; every other case takes the first branch.
        if ((ball.getPosY() >= 0 || !isBallInGoalMouth()) && (ball.getPosY() <= 384 || !isBallInGoalMouth()) || ball.getPosZ() > 8) {
            // A ball past an end line leads to a goal kick or a corner. A ball past a side line
            // while still between the end lines is a throw-in (the else branch). Otherwise play
            // goes on.
            if (ball.getPosX() >= 0 && ball.getPosX() <= 256 || ball.getPosY() <= 0 || ball.getPosY() >= 384) {
                if (ball.getPosY() < 0 || ball.getPosY() > 384) {
                    // A goal kick is given when the ball leaves over the top line off team side,
                    // or over the bottom line off the other team; any other exit over an end line
                    // is a corner.
                    if (ball.getPosY() < 0 && lastTouchTeam == side || ball.getPosY() > 384 && lastTouchTeam != side) {
                        awardGoalKick();
                    } else {
                        awardCorner();
                    }
                    buildNameLabel();
                }
            } else {
                // Throw-in for the team that did not touch last. The taker is the selected player
                // for team 0 and randomIndex(10) for team 1; it is placed on the touchline at the
                // ball's y, faces into the pitch and gets state 7.
                byte team = (byte)(1 - lastTouchTeam);
                byte target = (byte)(team == 0 ? selectedPlayer : SoccerScreen.randomIndex(10));
                teams[0].resetPositions();
                teams[1].resetPositions();
                teams[team].getPlayer(target).setPos(ball.getPosX() < 0 ? 0 : 256, ball.getPosY(), 0);
                teams[team].getPlayer(target).setDirs(ball.getPosX() < 0 ? 1 : -1, 0, 0);
                teams[team].getPlayer(target).setState((byte)7);
                // The receiver of taker 9 or the keeper wraps to 0.
                byte slot = (byte)(target + 1);
                if (slot >= 10) slot = 0;
                // The receiver stands 25 pixels inside the same touchline at the same y and is
                // stored as the taker's slot.
                teams[team].getPlayer(slot).setPos(ball.getPosX() < 0 ? 25 : 230, ball.getPosY(), 0);
                teams[team].getPlayer(slot).setState((byte)0);
                teams[team].getPlayer(target).setSlot(slot);
                ball.setTeamAndTarget(team, (byte)target);
                previousState = 80;
                setState((byte)120);
            }
        } else {
            // A ball over the top line scores for team side, and one over the bottom line scores
            // for the other team; for example, side 0 and ball y -3 give team 0 a goal.
            int side2 = 1 - side;
            if (ball.getPosY() < 0) {
                side2 = side;
            }
            teams[side2].setTactic((byte)(teams[side2].getTactic() + 1));
            buildScoreboard();
            SoccerMIDlet.game.vibrate(30, 500L);
            // The team that conceded picks the selected player at the next kickoff.
            humanSide = (byte)(ball.getPosY() < 0 ? 1 - side : side);
            // The ball is parked just past the line at the nearer post and painted at once,
            // because the goal state that follows paints only its banner.
            ball.setPos(ball.getPosX() < 128 ? 102 : 154, ball.getPosY() < 192 ? -4 : 388, ball.getPosZ());
            repaint();
            serviceRepaints();
            setState((byte)70);
        }
        ballPrevX = ball.getPosX();
        ballPrevY = ball.getPosY();
    }

    /**
     * The goal kick goes to player 10 of team 1 - side at the top end, or of team side at the
     * bottom. It faces into the pitch and is selected if it is on team 0. moveAll gets 2 for the
     * kicking team and 0 for the other before the 120 pause, which returns to 110.
     */
    private void awardGoalKick() {
        byte team = (byte)(ball.getPosY() < 192 ? 1 - side : side);
        int index = 10;
        ball.setTeamAndTarget(team, (byte)index);
        lastTouchTeam = team;
        lastTouchPlayer = (byte)index;
        getTeam((byte)team).getPlayer((byte)index).setDirs(0, ball.getPosY() < 192 ? 1 : -1, 0);
        getTeam((byte)team).getPlayer((byte)index).setState((byte)0);
        if (team == 0) {
            selectPlayer((byte)index);
        }
        teams[team].moveAll((byte)2, false);
        teams[1 - team].moveAll((byte)0, false);
        previousState = 110;
        setState((byte)120);
    }

    /**
     * Corner for the team that did not touch last; a random taker of 10 becomes 0. The taker
     * stands on the nearest corner and faces diagonally inward. The receiver stands at x 25 or
     * 230, at y 19 (384 / 20) near the top or y 364 (384 * 19 / 20) near the bottom.
     */
    private void awardCorner() {
        byte team = (byte)(1 - lastTouchTeam);
        byte target = team == 0 ? selectedPlayer : (byte)SoccerScreen.randomIndex(10);
        if (target == 10) target = 0;
        ball.setTeamAndTarget(team, (byte)target);
        lastTouchTeam = team;
        lastTouchPlayer = (byte)target;
        previousState = 90;
        setState((byte)120);
        teams[0].resetPositions();
        teams[1].resetPositions();
        teams[team].getPlayer((byte)target).setPos(ball.getPosX() < 128 ? 0 : 256, ball.getPosY() < 192 ? 0 : 384, 0);
        teams[team].getPlayer((byte)target).setDirs(ball.getPosX() < 128 ? 1 : -1, ball.getPosY() < 192 ? 1 : -1, 0);
        teams[team].getPlayer((byte)target).setState((byte)0);
        byte slot = (byte)(target + 1);
        if (slot == 10) slot = 0;
        teams[team].getPlayer(slot).setPos(ball.getPosX() < 128 ? 25 : 230, 384 * (ball.getPosY() < 192 ? 1 : 19) / 20, 0);
        teams[team].getPlayer(slot).setState((byte)0);
        teams[team].getPlayer((byte)target).setSlot(slot);
    }

    /**
     * Only when the index changes does the old team-0 player become active with state 0; the new
     * one is always set inactive.
     */
    private void selectPlayer(byte newIndex) {
        if (newIndex != selectedPlayer) {
            teams[0].getPlayer(selectedPlayer).setActive(true);
            teams[0].getPlayer(selectedPlayer).setState((byte)0);
        }
        selectedPlayer = newIndex;
        teams[0].getPlayer(selectedPlayer).setActive(false);
    }

    /**
     * Reads keys only in kickoff (20), open play (50), throw-ins (80) and corners (90). Outside
     * kickoff it then updates every player, the ball and the aim sweep.
     */
    private void updateControls() {
        boolean powerShot = false;
        boolean pass = false;
        boolean shoot = false;
        boolean moving = false;
        boolean idle = false;
        byte dx = 0;
        byte dy = 0;
        byte spin = 0;
        Player p = teams[0].getPlayer(selectedPlayer);
        if (getState() == 20 || getState() == 50 || getState() == 80 || getState() == 90) {
            int action = 0;
            // getGameAction may throw IllegalArgumentException for a code it cannot map; that key
            // is then dropped.
            try {
                action = getGameAction(heldKey);
            } catch (Exception e) {
                heldKey = 0;
            }
            if (heldKey != 0) {
                // Game actions 1, 2, 5 and 6 move up, left, right and down; number keys 1, 3, 7
                // and 9 give diagonals. Star and 5 shoot, and hash passes, once held longer than
                // 1000 ms; clearing heldKey then makes the release be ignored.
                switch (action) {
                    case 1: dy = -1; moving = true; break;
                    case 2: dx = -1; moving = true; break;
                    case 5: dx = 1; moving = true; break;
                    case 6: dy = 1; moving = true; break;
                }
                switch (heldKey) {
                    case 49: dx = -1; dy = -1; moving = true; break;
                    case 51: dx = 1; dy = -1; moving = true; break;
                    case 55: dx = -1; dy = 1; moving = true; break;
                    case 57: dx = 1; dy = 1; moving = true; break;
                    case 42: if (now - keyPressTime > 1000L) { shoot = true; heldKey = 0; } break;
                    case 53: if (now - keyPressTime > 1000L) { shoot = true; heldKey = 0; } break;
                    case 35: if (now - keyPressTime > 1000L) { pass = true; heldKey = 0; } break;
                }
            } else {
                idle = true;
            }
            // Any move, shot or pass counts as the touch that ends the kickoff wait in state 20.
            if (moving || shoot || pass) ballTouched = true;
            if (moving && (state == 90 || state == 80)) {
                // During throw-ins and corners, left and right step the taker's receiver index,
                // wrapping within 0..10 and skipping the taker, and turn the taker to face it. The
                // key is used up and nobody moves.
                do {
                    if (dx < 0) p.setSlot((byte)(p.getSlot() == 0 ? 10 : p.getSlot() - 1));
                    else if (dx > 0) p.setSlot((byte)(p.getSlot() == 10 ? 0 : p.getSlot() + 1));
                } while (p.getSlot() == selectedPlayer);
                Player q = teams[0].getPlayer(p.getSlot());
                p.setDirs(q.getPosX() - p.getPosX(), q.getPosY() - p.getPosY(), 0);
                heldKey = 0;
                return;
            }
            // A purely sideways key within 1000 ms of the user's last shot or pass calls
            // ball.setSide; clearing lastBallKickTime keeps it to once per kick.
            if (dx != 0 && dy == 0 && now - lastBallKickTime < 1000L) {
                lastBallKickTime = 0L;
                ball.setSide(dx);
            } else if (p.getKind() != 2 && (moving || idle)) {
                if (getState() == 50) {
                    if (idle) {
                        p.setState((byte)0);
                        dx = p.getDirX();
                        dy = p.getDirY();
                    } else {
                        p.setState((byte)1);
                    }
                } else {
                    dx = p.getDirX();
                    dy = p.getDirY();
                }
                p.setDirs(dx, dy, spin);
            }
            // Each release is handled once, and powerShot is set only when the key was released
            // within 1000 ms of being pressed.
            if (releasedKey != 0) {
                switch (releasedKey) {
                    case 42:
                    case 53:
                        shoot = true;
                        if (now - keyPressTime <= 1000L) powerShot = true;
                        break;
                    case 35:
                        pass = true;
                        if (now - keyPressTime <= 1000L) powerShot = true;
                        break;
                }
                releasedKey = 0;
            }
            // No shot is possible at a throw-in. When the selected player holds the ball, a corner
            // is kicked along x ±1 toward the centre and y +1 when side is 0, else -1; any other
            // shot aims at swayX on the goal line of side. Then open play resumes. If someone else
            // holds the ball, the selected player gets state 2.
            if (shoot) {
                if (getState() != 80) {
                    if (ball.getTeam() == 0 && ball.getTargetIndex() == selectedPlayer) {
                        if (getState() == 90) {
                            p.shootAt(ball, ball.getPosX() < 128 ? 1 : -1, side == 0 ? 1 : -1, powerShot);
                        } else {
                            p.shootAt(ball, swayX - p.getPosX(), (side == 0 ? 0 : 384) - p.getPosY(), powerShot);
                        }
                        lastBallKickTime = now;
                        setState((byte)50);
                    } else if (ball.getTeam() != -1) {
                        p.setState((byte)2);
                    }
                }
            } else if (pass) {
                if (ball.getTeam() == 0 && ball.getTargetIndex() == selectedPlayer) {
                    p.passTo(ball, powerShot);
                    lastBallKickTime = now;
                    setState((byte)50);
                } else {
                    selectPlayer(teams[0].findClosest(selectedPlayer));
                }
            }
        }
        if (state != 20) {
            if (debugMode != 3) {
                for (byte t = 0; t < 2; t++) {
                    // When a team's closest player is index 10, findClosest is called again with
                    // 10.
                    if (teams[t].findClosest((byte)-1) == 10) {
                        teams[t].findClosest((byte)10);
                    }
                    for (byte i = 0; i < 11; i++) {
                        if (debugMode == 4) {
                            teams[t].getPlayer(i).update(now, false);
                        } else if (debugMode != 5) {
                            // The second argument is false only during the 120 pause.
                            teams[t].getPlayer(i).update(now, state != 120);
                        }
                    }
                }
            }
            ball.update(now, false);
            // Every 100 ms swayX moves by 3, and the step flips sign once it passes 96 or 160. For
            // example, 159 becomes 162, which flips the step, so the next value is 159.
            if (now - lastSwayTime > 100L) {
                lastSwayTime = now;
                swayX += swayStep;
                if (swayX < 96 || swayX > 160) {
                    swayStep *= -1;
                }
            }
        }
    }
}
