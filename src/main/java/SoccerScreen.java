import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu, loading and table screen for the 128x128 canvas. The integer in state picks what paint
 * draws and which handler gets keys. Competition data lives in static fields so it survives when a
 * new instance replaces this one.
 */
class SoccerScreen extends FullCanvas implements Runnable
{
    /**
     * Match length in minutes. The settings menu keeps it between 1 and 9, and it is stored under
     * "TM".
     */
    private static byte matchMinutes;
    public static boolean changeSides;
    public static SoccerScreen mainMenu = null;
    private Displayable parentScreen;
    public static Random random;
    /**
     * 10, 25, 35 and 60 are loading screens, 20 is team select, 30 is the cup or league table, and
     * 40 and 50 are formation. 11, 12, 80, 100, 101 and 102 are menus, and 90 is help.
     */
    private byte state;
    private byte subState;
    private byte progress;
    /**
     * Set by changeState. Draw code uses it to paint the static background only on the first paint
     * after a switch, and then clears it.
     */
    private boolean transitionPending;
    private boolean running;
    /**
     * Zero makes the worker loop in run stop after one pass of updateState.
     */
    private byte runMode;
    /**
     * Set while changeState swaps images, so paint waits instead of drawing half-changed state.
     */
    private boolean paintBlocked;
    private boolean inputEnabled;
    private boolean repaintRequested;
    private byte fontHeight;
    private byte cursor;
    public static byte gameMode;
    private byte tableScroll;
    private static Formation[] teams;
    /**
     * Index chosen in the competition menu: 0 is the cup, 1 the league, 2 practice. Loading a save
     * without "CT" sets -1.
     */
    public static byte competitionType;
    public static boolean halfLength;
    public static boolean goldenGoal;
    private static byte score1;
    private static byte score2;
    private static byte team1;
    private static byte team2;
    public static byte[] colors;
    private static byte[] scores;
    /**
     * Holds 16 team ids. Slot 0 is always the player's team. In a cup, pairs (0,1), (2,3) and so
     * on meet in the first round.
     */
    private static byte[] teamOrder;
    /**
     * Counts are indexed by position in teamOrder, not by team id, so only the first 16 entries
     * are used.
     */
    private static byte[] wins;
    private static byte[] draws;
    private static byte[] losses;
    /**
     * Cup bracket. Slots 0-7 hold first-round winners, 8-11 the next round, 12-13 the round after,
     * and slot 14 the champion.
     */
    private static byte[] cupProgress;
    private static Image arrowImage;
    public static Image flagsImage;
    public static Image iconShadowImage;
    public static Image rcIcon;
    private static Image trophyImage;
    private static Image panelImage;
    private static Image logoImage;
    private static Image helpButtonImage;
    private static Image helpDigitsImage;
    private static Image digitsImage;
    private static int helpScroll;
    private int arrowWidth;
    private int arrowHeight;
    private String[] mainMenuItems = { "New Game", "Continue", "Settings", "Help", "About", "Exit" };
    private String[] modeItems = { "Advanced World Cup", "World League", "Practice", "Match Setting", "Back" };
    private String[] matchTypeItems = { "Match", "PenaltyShootout", "Back" };
    public static final String[] pauseItems = { "Resume game", "Settings", "Back to title" };
    private boolean helpUpPressed;
    private boolean helpDownPressed;
    /**
     * True only while drawHelp or drawAbout runs, so key handlers can drop input that arrives
     * mid-paint.
     */
    private boolean overlayActive;
    private boolean companyIntro;
    /**
     * Set when the canvas is hidden. It also tells finishIntro that the intro has already been
     * handled.
     */
    private boolean hidden;
    private boolean loadDone;
    private boolean splashMode;
    
    /**
     * Menu constructor. It reads the stored settings, then enters the given state through
     * prepareState, so 70 becomes 25 or 60.
     */
    SoccerScreen(final byte nextState) {
        super();
        this.splashMode = false;
        String s = SoccerMIDlet.recordStore.getValue("TM");
        // A missing or empty value falls back to 5 minutes. A non-numeric value makes
        // Byte.parseByte throw NumberFormatException.
        SoccerScreen.matchMinutes = ((s == null || s.equals("")) ? 5 : Byte.parseByte(s));
        s = SoccerMIDlet.recordStore.getValue("CS");
        // Change-sides is on by default: only an explicit value other than "true" turns it off.
        SoccerScreen.changeSides = (s == null || s.equals("true"));
        SoccerScreen.goldenGoal = false;
        this.fontHeight = (byte)Font.getFont(0, 0, 8).getHeight();
        this.changeState(this.prepareState(nextState));
    }
    
    /**
     * Releases images and resets data for the state being entered. It returns the state to switch
     * to, which differs from the input only for 70.
     */
    private byte prepareState(final byte state) {
        byte n = state;
        switch (state) {
            // New game: every table is reallocated and the team lineups are dropped.
            case 10: {
                SoccerScreen.helpButtonImage = null;
                SoccerScreen.helpDigitsImage = null;
                SoccerScreen.arrowImage = null;
                SoccerScreen.digitsImage = null;
                SoccerScreen.halfLength = false;
                this.cursor = 0;
                resetData(true);
                SoccerScreen.teams = null;
                break;
            }
            // 70 means continue a saved game. It resumes at 60 for a saved second half, otherwise
            // at 25, the between-match loading step.
            case 70: {
                SoccerScreen.helpButtonImage = null;
                SoccerScreen.helpDigitsImage = null;
                SoccerScreen.arrowImage = null;
                this.cursor = 0;
                resetData(false);
                SoccerScreen.teams = new Formation[2];
                if (SoccerScreen.halfLength) {
                    n = 60;
                    break;
                }
                n = 25;
                break;
            }
            case 25: {
                SoccerScreen.halfLength = false;
                this.cursor = 0;
                resetData(false);
                if (SoccerScreen.teams == null) {
                    SoccerScreen.teams = new Formation[2];
                    break;
                }
                break;
            }
            case 100:
            case 102: {
                SoccerScreen.helpButtonImage = null;
                SoccerScreen.helpDigitsImage = null;
                SoccerScreen.arrowImage = null;
                SoccerScreen.digitsImage = null;
                SoccerScreen.halfLength = false;
                this.cursor = 0;
                SoccerScreen.teams = null;
                break;
            }
            case 60: {
                this.cursor = 0;
                resetData(false);
                if (SoccerScreen.teams == null) {
                    SoccerScreen.teams = new Formation[2];
                    break;
                }
                break;
            }
        }
        return n;
    }
    
    /**
     * Joins the values with commas, for example {3,0,12} gives "3,0,12". Null gives "".
     */
    private static String bytesToString(final byte[] array) {
        String s = "";
        if (array == null) {
            return s;
        }
        for (int i = 0; i < array.length - 1; ++i) {
            s = s + array[i] + ",";
        }
        s += array[array.length - 1];
        return s;
    }
    
    /**
     * Inverse of bytesToString: "3,0,12" gives {3,0,12}. Every field must fit a byte or
     * Byte.parseByte throws.
     */
    private static byte[] stringToBytes(final String s) {
        byte[] array = null;
        final Vector vector = new Vector(32);
        if (s == "") {
            return array;
        }
        int n = 0;
        int start = 0;
        int n2;
        while ((n2 = s.indexOf(",", start)) != -1) {
            vector.addElement(s.substring(start, n2));
            start = n2 + 1;
        }
        vector.addElement(s.substring(start));
        array = new byte[vector.size()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = Byte.parseByte((String)vector.elementAt(i));
        }
        return array;
    }
    
    /**
     * Writes the whole competition to the record store. Booleans are stored as "true" or "false",
     * and arrays in comma form.
     */
    public static void saveGame() {
        SoccerMIDlet.recordStore.setValue("Half", "" + SoccerScreen.halfLength);
        SoccerMIDlet.recordStore.setValue("GG", "" + SoccerScreen.goldenGoal);
        SoccerMIDlet.recordStore.setValue("CT", "" + SoccerScreen.competitionType);
        SoccerMIDlet.recordStore.setValue("S1", "" + SoccerScreen.score1);
        SoccerMIDlet.recordStore.setValue("S2", "" + SoccerScreen.score2);
        SoccerMIDlet.recordStore.setValue("T1", "" + SoccerScreen.team1);
        SoccerMIDlet.recordStore.setValue("T2", "" + SoccerScreen.team2);
        SoccerMIDlet.recordStore.setValue("Teams", bytesToString(SoccerScreen.teamOrder));
        SoccerMIDlet.recordStore.setValue("Wins", bytesToString(SoccerScreen.wins));
        SoccerMIDlet.recordStore.setValue("Draws", bytesToString(SoccerScreen.draws));
        SoccerMIDlet.recordStore.setValue("Losses", bytesToString(SoccerScreen.losses));
        SoccerMIDlet.recordStore.setValue("Cup", bytesToString(SoccerScreen.cupProgress));
        SoccerMIDlet.recordStore.setValue("Color", bytesToString(SoccerScreen.colors));
        SoccerMIDlet.recordStore.setValue("Score", bytesToString(SoccerScreen.scores));
        SoccerMIDlet.recordStore.save();
    }
    
    /**
     * Missing or empty keys give defaults. Booleans are true for any stored text other than
     * "false", and arrays stay null.
     */
    public static void loadGame() {
        String value = SoccerMIDlet.recordStore.getValue("Half");
        SoccerScreen.halfLength = (value != null && !value.equals("false"));
        value = SoccerMIDlet.recordStore.getValue("GG");
        SoccerScreen.goldenGoal = (value != null && !value.equals("false"));
        value = SoccerMIDlet.recordStore.getValue("CT");
        // -1 here stands for no competition. The Continue item separately checks whether "CT"
        // exists at all.
        SoccerScreen.competitionType = ((value == null || value.equals("")) ? -1 : Byte.parseByte(value));
        value = SoccerMIDlet.recordStore.getValue("S1");
        SoccerScreen.score1 = ((value == null || value.equals("")) ? 0 : Byte.parseByte(value));
        value = SoccerMIDlet.recordStore.getValue("S2");
        SoccerScreen.score2 = ((value == null || value.equals("")) ? 0 : Byte.parseByte(value));
        value = SoccerMIDlet.recordStore.getValue("T1");
        SoccerScreen.team1 = ((value == null || value.equals("")) ? 0 : Byte.parseByte(value));
        value = SoccerMIDlet.recordStore.getValue("T2");
        SoccerScreen.team2 = ((value == null || value.equals("")) ? 0 : Byte.parseByte(value));
        value = SoccerMIDlet.recordStore.getValue("Teams");
        SoccerScreen.teamOrder = ((value != null && !value.equals("")) ? stringToBytes(value) : null);
        value = SoccerMIDlet.recordStore.getValue("Wins");
        SoccerScreen.wins = ((value != null && !value.equals("")) ? stringToBytes(value) : null);
        value = SoccerMIDlet.recordStore.getValue("Draws");
        SoccerScreen.draws = ((value != null && !value.equals("")) ? stringToBytes(value) : null);
        value = SoccerMIDlet.recordStore.getValue("Losses");
        SoccerScreen.losses = ((value != null && !value.equals("")) ? stringToBytes(value) : null);
        value = SoccerMIDlet.recordStore.getValue("Cup");
        SoccerScreen.cupProgress = ((value != null && !value.equals("")) ? stringToBytes(value) : null);
        value = SoccerMIDlet.recordStore.getValue("Color");
        SoccerScreen.colors = ((value != null && !value.equals("")) ? stringToBytes(value) : null);
        value = SoccerMIDlet.recordStore.getValue("Score");
        SoccerScreen.scores = ((value != null && !value.equals("")) ? stringToBytes(value) : null);
    }
    
    /**
     * When the flag is true every table is reallocated. When false, only null tables are created,
     * so loaded data survives.
     */
    private static void resetData(final boolean b) {
        if (SoccerScreen.teamOrder == null || b) {
            SoccerScreen.teamOrder = new byte[16];
        }
        if (SoccerScreen.colors == null || b) {
            SoccerScreen.colors = new byte[2];
        }
        if (SoccerScreen.wins == null || b) {
            SoccerScreen.wins = new byte[32];
        }
        if (SoccerScreen.draws == null || b) {
            SoccerScreen.draws = new byte[32];
        }
        if (SoccerScreen.losses == null || b) {
            SoccerScreen.losses = new byte[32];
        }
        if (SoccerScreen.cupProgress == null || b) {
            SoccerScreen.cupProgress = new byte[16];
            // -1 marks a bracket slot that has not been decided yet
            for (int i = 0; i < 16; ++i) {
                SoccerScreen.cupProgress[i] = -1;
            }
        }
    }
    
    /**
     * Runs one numbered loading step for the current state. The caller advances the step and
     * repaints in between.
     */
    public void updateLoad(final byte b) {
        switch (this.state) {
            case 10: {
                switch (b) {
                    case 0: {
                        // The state is always 10 inside this branch, so the progress values are
                        // 40, 80 and 100. The 25 branch gives 20, 40 and 60.
                        this.progress = (byte)((this.state == 10) ? 40 : 20);
                        break;
                    }
                    case 1: {
                        this.progress = (byte)((this.state == 10) ? 80 : 40);
                        break;
                    }
                    case 2: {
                        if (SoccerScreen.arrowImage == null) {
                            SoccerScreen.arrowImage = SoccerMIDlet.loadImage("arrow.png");
                        }
                        // The arrow sheet has four frames side by side, so one frame is a quarter
                        // of the width.
                        this.arrowWidth = SoccerScreen.arrowImage.getWidth() / 4;
                        this.arrowHeight = SoccerScreen.arrowImage.getHeight();
                        if (this.state == 25) {
                            this.loadFlags();
                        }
                        this.progress = (byte)((this.state == 10) ? 100 : 60);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 25: {
                if (SoccerScreen.teams == null) {
                    SoccerScreen.teams = new Formation[2];
                }
                switch (b) {
                    case 0: {
                        SoccerScreen.teams[0] = new Formation(false);
                        this.progress = (byte)((this.state == 10) ? 40 : 20);
                        break;
                    }
                    case 1: {
                        SoccerScreen.teams[1] = new Formation(true);
                        this.progress = (byte)((this.state == 10) ? 80 : 40);
                        break;
                    }
                    case 2: {
                        if (SoccerScreen.arrowImage == null) {
                            SoccerScreen.arrowImage = SoccerMIDlet.loadImage("arrow.png");
                        }
                        this.arrowWidth = SoccerScreen.arrowImage.getWidth() / 4;
                        this.arrowHeight = SoccerScreen.arrowImage.getHeight();
                        this.loadFlags();
                        this.progress = (byte)((this.state == 10) ? 100 : 60);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 60: {
                switch (b) {
                    case 0: {
                        if (SoccerScreen.teams[0] == null) {
                            SoccerScreen.teams[0] = new Formation(false);
                        }
                        this.progress = 40;
                        break;
                    }
                    case 1: {
                        if (SoccerScreen.teams[1] == null) {
                            SoccerScreen.teams[1] = new Formation(true);
                        }
                        this.progress = 80;
                        break;
                    }
                    case 2: {
                        this.loadFlags();
                        // One cell of the 8x4 flag sheet becomes a team's flag image.
                        final int n = SoccerScreen.flagsImage.getWidth() / 8;
                        final int n2 = SoccerScreen.flagsImage.getHeight() / 4;
                        Image img = DirectUtils.createImage(n, n2, 0);
                        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(img.getGraphics());
                        // A team that is already loaded keeps its cards and substitutions.
                        if (SoccerScreen.teams[0].getTeamIndex() == -1) {
                            SoccerScreen.teams[0].loadTeam(SoccerScreen.team1);
                        }
                        // Team 13 sits at column 13 % 8 = 5 and row 1. The sheet is shifted left
                        // by five cells and up by one cell.
                        directGraphics.drawImage(SoccerScreen.flagsImage, -(SoccerScreen.team1 % 8) * n, -SoccerScreen.team1 / 8 * n2, 20, 0);
                        SoccerScreen.teams[0].setFlagImage(img);
                        try {
                            // Waits one second between building the two teams.
                            Thread.sleep(1000L);
                        }
                        catch (Exception ex) {}
                        img = DirectUtils.createImage(n, n2, 0);
                        directGraphics = DirectUtils.getDirectGraphics(img.getGraphics());
                        if (SoccerScreen.teams[1].getTeamIndex() == -1) {
                            SoccerScreen.teams[1].loadTeam(SoccerScreen.team2);
                        }
                        directGraphics.drawImage(SoccerScreen.flagsImage, -(SoccerScreen.team2 % 8) * n, -SoccerScreen.team2 / 8 * n2, 20, 0);
                        SoccerScreen.teams[1].setFlagImage(img);
                        if (SoccerScreen.arrowImage == null) {
                            SoccerScreen.arrowImage = SoccerMIDlet.loadImage("arrow.png");
                        }
                        this.arrowWidth = SoccerScreen.arrowImage.getWidth() / 4;
                        this.arrowHeight = SoccerScreen.arrowImage.getHeight();
                        this.progress = 100;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            // The flag sheet must already be loaded here. States 20 and 30 load it before 35 is
            // entered.
            case 35: {
                final int n3 = SoccerScreen.flagsImage.getWidth() / 8;
                final int n4 = SoccerScreen.flagsImage.getHeight() / 4;
                Image img2 = DirectUtils.createImage(n3, n4, 0);
                DirectGraphics directGraphics2 = DirectUtils.getDirectGraphics(img2.getGraphics());
                if (SoccerScreen.teams == null) {
                    SoccerScreen.teams = new Formation[2];
                }
                switch (b) {
                    case 0: {
                        SoccerScreen.teams[0] = new Formation(false);
                        SoccerScreen.teams[0].loadTeam(SoccerScreen.team1);
                        directGraphics2.drawImage(SoccerScreen.flagsImage, -(SoccerScreen.team1 % 8) * n3, -SoccerScreen.team1 / 8 * n4, 20, 0);
                        SoccerScreen.teams[0].setFlagImage(img2);
                        this.progress = 40;
                        break;
                    }
                    case 1: {
                        SoccerScreen.teams[1] = new Formation(true);
                        SoccerScreen.teams[1].loadTeam(SoccerScreen.team2);
                        directGraphics2.drawImage(SoccerScreen.flagsImage, -(SoccerScreen.team2 % 8) * n3, -SoccerScreen.team2 / 8 * n4, 20, 0);
                        SoccerScreen.teams[1].setFlagImage(img2);
                        this.progress = 80;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Loads the 8x4 flag sheet once and keeps it until a state releases it.
     */
    private void loadFlags() {
        if (SoccerScreen.flagsImage == null) {
            final Image loadImage = SoccerMIDlet.loadImage("/flags.png");
            final int width = loadImage.getWidth();
            final int height = loadImage.getHeight();
            // The file image is copied into a mutable image of the same size, because an image
            // loaded from a file cannot be drawn on.
            SoccerScreen.flagsImage = Image.createImage(width, height);
            final Graphics graphics = SoccerScreen.flagsImage.getGraphics();
            graphics.drawImage(loadImage, 0, 0, 20);
            SoccerScreen.rcIcon = SoccerMIDlet.loadImage("/funflag.png");
            SoccerScreen.iconShadowImage = DirectUtils.createImage(width / 8, height / 4, 0xFF000000);
            if (SoundStore.rcEnabled) {
                // When SoundStore.rcEnabled is set, the cell at column 5, row 0 is painted over with
                // a second flag. rcEnabled is set after the player wins a competition.
                graphics.drawImage(SoccerScreen.rcIcon, width / 8 * 5, height / 4 * 0, 20);
            }
        }
    }
    
    public void paint(final Graphics graphics) {
        // Runs the collector before every paint to keep heap free on small devices.
        System.gc();
        // Waits for a running changeState to finish before drawing.
        while (this.paintBlocked) {
            try {
                Thread.yield();
            }
            catch (Exception ex) {}
        }
        graphics.setFont(Font.getFont(64, 0, 8));
        if (this.splashMode) {
            if (SoccerScreen.panelImage != null) {
                // In splash mode the picture is drawn once and then dropped, so later repaints
                // leave the screen as it is.
                graphics.drawImage(SoccerScreen.panelImage, 64, 64, 3);
                SoccerScreen.panelImage = null;
            }
            return;
        }
        switch (this.state) {
            case 10:
            case 25:
            case 35:
            case 60: {
                this.drawLoading(graphics);
                break;
            }
            case 20: {
                this.drawTeamSelect(graphics);
                break;
            }
            case 30: {
                this.drawTable(graphics);
                break;
            }
            case 40:
            case 50: {
                this.drawFormation(graphics);
                break;
            }
            case 11: {
                this.drawCompetitionMenu(graphics);
                break;
            }
            case 12: {
                this.drawMatchTypeMenu(graphics);
                break;
            }
            case 80: {
                this.drawSettings(graphics);
                break;
            }
            case 90: {
                this.drawHelp(graphics);
                break;
            }
            case 100: {
                this.drawMainMenu(graphics);
                break;
            }
            case 102: {
                this.drawAbout(graphics);
                break;
            }
            case 101: {
                this.drawSoundMenu(graphics);
                break;
            }
            default: {}
        }
    }
    
    /**
     * The running check prevents a second loop thread while one is active.
     */
    public synchronized void startThread() {
        if (!this.running) {
            this.running = true;
            new Thread(this).start();
        }
    }
    
    /**
     * Clears the flag, then sleeps 100 ms so the loop can see it. The loop sleeps up to 66 ms per
     * frame.
     */
    public synchronized void stopThread() {
        this.running = false;
        try {
            Thread.sleep(100L);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Stops the loop. Marking the canvas hidden also makes finishIntro skip its screen change.
     */
    protected void hideNotify() {
        this.hidden = true;
        this.stopThread();
    }
    
    protected void showNotify() {
    }
    
    protected void keyPressed(final int n) {
        if (this.splashMode) {
            return;
        }
        // No key input is handled during loading steps.
        if (this.state == 25 || this.state == 35 || this.state == 60 || this.state == 65) {
            return;
        }
        // -7 is FullCanvas.KEY_SOFTKEY2. On the main menu it exits, anywhere else it returns to
        // the main menu, but only while input is enabled.
        if (n == -7) {
            if (this.inputEnabled) {
                switch (this.state) {
                    case 100: {
                        SoccerMIDlet.instance.quit();
                        break;
                    }
                    default: {
                        this.stopThread();
                        this.changeState(this.prepareState((byte)100));
                        break;
                    }
                }
            }
            return;
        }
        // Handlers clear this when they have already replaced the display, which avoids a repaint
        // of the old screen.
        this.repaintRequested = true;
        if (this.inputEnabled) {
            switch (this.state) {
                case 11: {
                    this.handleModeKey(n);
                    break;
                }
                case 20: {
                    this.handleTeamSelectKey(n);
                    break;
                }
                case 30: {
                    this.handleTableKey(n);
                    break;
                }
                case 40:
                case 50: {
                    this.handleFormationKey(n);
                    break;
                }
                case 101: {
                    this.handleSoundKey(n);
                    break;
                }
                case 100: {
                    this.handleMainMenuKey(n);
                    break;
                }
                case 90: {
                    this.handleHelpKey(n);
                    break;
                }
                case 12: {
                    this.handleMatchTypeKey(n);
                    break;
                }
                case 80: {
                    this.handleSettingsKey(n);
                    break;
                }
                case 102: {
                    this.handleAboutKey(n);
                    break;
                }
            }
        }
        if (this.repaintRequested) {
            this.refreshScreen();
        }
    }
    
    /**
     * Only the help screen reacts to key release, to draw the scroll arrows back up.
     */
    protected void keyReleased(final int n) {
        if (this.inputEnabled) {
            if (this.state == 90) {
                this.repaintRequested = false;
                this.handleHelpRelease(n);
                if (this.repaintRequested) {
                    this.refreshScreen();
                }
            }
        }
    }
    
    /**
     * Splash instances do one timed load and hand over. Other instances loop at about 15 frames
     * per second until runMode is 0 or the loop is stopped.
     */
    public void run() {
        if (!this.splashMode) {
            while (this.running) {
                final long currentTimeMillis = System.currentTimeMillis();
                this.updateState();
                // Loading states set runMode to 0, so updateState runs once and the thread ends.
                if (this.runMode == 0 || !this.running) {
                    this.stopThread();
                    return;
                }
                this.refreshScreen();
                // keep roughly 15 frames per second
                final long n = 66L - (System.currentTimeMillis() - currentTimeMillis);
                if (n <= 0L) {
                    continue;
                }
                try {
                    Thread.sleep(n);
                }
                catch (Exception ex) {}
            }
            return;
        }
        final long currentTimeMillis2 = System.currentTimeMillis();
        // The country data loads while the company splash is shown, and the fonts and the match
        // and shoot-out images load while the title splash is shown.
        if (this.companyIntro) {
            Formation.loadAssets();
        }
        else {
            SoccerMIDlet.loadImages();
            Match.loadImages();
            PenaltyCanvas.loadImages();
        }
        this.loadDone = true;
        // the splash stays visible for at least three seconds
        final long n2 = 3000L - (System.currentTimeMillis() - currentTimeMillis2);
        if (n2 > 0L) {
            try {
                Thread.sleep(n2);
            }
            catch (Exception ex2) {}
        }
        this.finishIntro();
    }
    
    /**
     * Switches screens. Painting is blocked and the loop stopped first, then the images the new
     * state needs are loaded and those only the old state used are dropped.
     */
    public void changeState(final byte state) {
        this.paintBlocked = true;
        final byte state2 = this.state;
        this.stopThread();
        this.state = state;
        this.subState = 0;
        this.inputEnabled = false;
        this.transitionPending = true;
        SoccerScreen.trophyImage = null;
        SoccerScreen.panelImage = null;
        switch (state) {
            // No break: state 10 also needs the loading setup of the states below.
            case 10: {
                if (SoccerScreen.logoImage == null) {
                    SoccerScreen.logoImage = SoccerMIDlet.loadImage("/logo.png");
                }
            }
            case 25:
            case 35:
            case 60: {
                // The loading states start the worker thread, which runs their steps in
                // updateState.
                this.progress = 10;
                this.runMode = 0;
                this.startThread();
                break;
            }
            case 11:
            case 12:
            case 80: {
                // The digit strip is reloaded each time one of these menus is entered.
                SoccerScreen.digitsImage = SoccerMIDlet.loadImage("/0to9b.png");
                this.inputEnabled = true;
                break;
            }
            case 20: {
                // The team grid needs the flag sheet.
                this.loadFlags();
                this.inputEnabled = true;
                break;
            }
            case 30: {
                this.loadFlags();
                if (SoccerScreen.trophyImage == null) {
                    SoccerScreen.trophyImage = SoccerMIDlet.loadImage("/cup.png");
                }
                if (SoccerScreen.competitionType == 1) {
                    SoccerScreen.panelImage = SoccerMIDlet.loadImage("/leaguepanel.png");
                }
                else {
                    SoccerScreen.panelImage = SoccerMIDlet.loadImage("/cuppanel.png");
                }
                this.inputEnabled = true;
                break;
            }
            case 40: {
                this.cursor = 0;
                SoccerScreen.panelImage = SoccerMIDlet.loadImage("/court.png");
                this.inputEnabled = true;
                break;
            }
            case 50: {
                SoccerScreen.halfLength = true;
                this.cursor = 0;
                SoccerScreen.panelImage = SoccerMIDlet.loadImage("/court.png");
                this.inputEnabled = true;
                break;
            }
            case 90: {
                SoccerScreen.helpButtonImage = SoccerMIDlet.loadImage("/helpbut.png");
                SoccerScreen.helpDigitsImage = SoccerMIDlet.loadImage("/helpdigi.png");
                SoccerScreen.arrowImage = SoccerMIDlet.loadImage("/scrollarrow.png");
                this.arrowWidth = SoccerScreen.arrowImage.getWidth() / 2;
                this.arrowHeight = SoccerScreen.arrowImage.getHeight();
                SoccerScreen.helpScroll = 0;
                this.helpUpPressed = false;
                this.helpDownPressed = false;
                this.overlayActive = false;
                this.inputEnabled = true;
                break;
            }
            case 100: {
                if (SoccerScreen.logoImage == null) {
                    SoccerScreen.logoImage = SoccerMIDlet.loadImage("/logo.png");
                }
                this.inputEnabled = true;
                break;
            }
            case 102: {
                this.inputEnabled = true;
                break;
            }
            case 101: {
                if (this.parentScreen == null && SoccerScreen.logoImage == null) {
                    SoccerScreen.logoImage = SoccerMIDlet.loadImage("/logo.png");
                }
                this.inputEnabled = true;
                break;
            }
        }
        // Cleanup runs only on a real change of state, so re-entering the same state keeps its
        // images.
        if (state2 != state) {
            // The logo is kept only for the states that draw the menu box over it, plus loading
            // state 10.
            if (state != 10 && state != 101 && state != 100 && state != 11 && state != 12 && state != 80) {
                SoccerScreen.logoImage = null;
            }
            if (state2 == 90) {
                SoccerScreen.helpButtonImage = null;
                SoccerScreen.helpDigitsImage = null;
                SoccerScreen.arrowImage = null;
            }
        }
        this.paintBlocked = false;
        // States 20 and 30 are not repainted here. A key handler that enters them repaints after
        // it, and the loading step of state 25 repaints after entering 30.
        if (state != 20 && state != 30) {
            this.refreshScreen();
        }
    }
    
    public void clearPanel() {
        SoccerScreen.panelImage = null;
    }
    
    public void refreshScreen() {
        this.repaint();
        this.serviceRepaints();
    }
    
    // result: 0 = first team won, 1 = second team won, anything else = draw
    public static void recordResult(final byte b) {
        // Cup: the first undecided slot is the match being recorded, so the bracket is filled
        // strictly in slot order.
        if (SoccerScreen.competitionType == 0) {
            byte b2;
            for (b2 = 0; b2 < SoccerScreen.cupProgress.length && SoccerScreen.cupProgress[b2] != -1; ++b2) {}
            // Slots 0-7 take a winner from teamOrder, and slots 8-14 take one from earlier slots.
            // For slot 12 with result 1, the winner is cupProgress[(12-8)*2+1] = cupProgress[9].
            SoccerScreen.cupProgress[b2] = ((b2 > 7) ? SoccerScreen.cupProgress[(b2 - 8) * 2 + b] : SoccerScreen.teamOrder[b2 * 2 + b]);
        }
        else {
            // League: the table row found is the position in teamOrder, and that position indexes
            // wins, draws and losses.
            for (byte b3 = 0; b3 < SoccerScreen.teamOrder.length; ++b3) {
                if (SoccerScreen.teamOrder[b3] == SoccerScreen.team1) {
                    if (b == 0) {
                        final byte[] wins = SoccerScreen.wins;
                        final byte b4 = b3;
                        ++wins[b4];
                    }
                    else if (b == 1) {
                        final byte[] losses = SoccerScreen.losses;
                        final byte b5 = b3;
                        ++losses[b5];
                    }
                    else {
                        final byte[] draws = SoccerScreen.draws;
                        final byte b6 = b3;
                        ++draws[b6];
                    }
                }
                else if (SoccerScreen.teamOrder[b3] == SoccerScreen.team2) {
                    if (b == 1) {
                        final byte[] wins2 = SoccerScreen.wins;
                        final byte b7 = b3;
                        ++wins2[b7];
                    }
                    else if (b == 0) {
                        final byte[] losses2 = SoccerScreen.losses;
                        final byte b8 = b3;
                        ++losses2[b8];
                    }
                    else {
                        final byte[] draws2 = SoccerScreen.draws;
                        final byte b9 = b3;
                        ++draws2[b9];
                    }
                }
            }
        }
    }
    
    // returns a random value from 0 to n - 1
    public static int randomIndex(final int n) {
        int abs;
        do {
            // Zero is rejected, so each of 1..n maps to 0..n-1. With n = 32, the remainder is
            // 0..32 and the return is 0..31.
            abs = Math.abs(SoccerScreen.random.nextInt()) % (n + 1);
        } while (abs == 0);
        return abs - 1;
    }
    
    private void updateState() {
        switch (this.state) {
            case 10:
            case 25:
            case 60: {
                // Loading states run three steps and repaint after each one to move the progress
                // bar.
                for (byte b = 0; b < 3; ++b) {
                    this.updateLoad(b);
                    this.refreshScreen();
                }
                if (this.state == 10) {
                    this.changeState((byte)11);
                }
                else if (this.state == 25) {
                    if (SoccerScreen.competitionType == 0) {
                        // simulate the other cup matches until the player's team is due
                        byte round;
                        do {
                            // The round index is the first undecided bracket slot.
                            for (round = 0; round < SoccerScreen.cupProgress.length && SoccerScreen.cupProgress[round] != -1; ++round) {}
                            // This fires only after slots 0-14 are all filled, once the player is
                            // out and the rest of the cup has been simulated. Setting team1 to the
                            // player then ends the loop.
                            if (round == SoccerScreen.cupProgress.length - 1) {
                                SoccerScreen.team1 = SoccerScreen.teamOrder[0];
                                SoccerScreen.team2 = SoccerScreen.teamOrder[SoccerScreen.teamOrder.length - 1];
                            }
                            else if (round > 7) {
                                // Slot 8 pairs the winners in slots 0 and 1, and slot 12 pairs
                                // those in slots 8 and 9.
                                SoccerScreen.team1 = SoccerScreen.cupProgress[(round - 8) * 2];
                                SoccerScreen.team2 = SoccerScreen.cupProgress[(round - 8) * 2 + 1];
                            }
                            else {
                                SoccerScreen.team1 = SoccerScreen.teamOrder[round * 2];
                                SoccerScreen.team2 = SoccerScreen.teamOrder[round * 2 + 1];
                            }
                            // The player's team is always the first of its pair, because its wins
                            // land in even slots 0, 8 and 12.
                            if (SoccerScreen.team1 != SoccerScreen.teamOrder[0]) {
                                final Formation teamLineup = new Formation(true);
                                final Formation teamLineup2 = new Formation(true);
                                teamLineup.setTeamIndex(SoccerScreen.team1);
                                teamLineup2.setTeamIndex(SoccerScreen.team2);
                                recordResult(Match.compareTeams(teamLineup, teamLineup2, false));
                            }
                        } while (SoccerScreen.team1 != SoccerScreen.teamOrder[0]);
                    }
                    else {
                        // b2 is the number of games the player's team has played. Each other
                        // position b3 is paired with position b3 + b2 when that index exists.
                        byte b2 = (byte)(SoccerScreen.wins[0] + SoccerScreen.draws[0] + SoccerScreen.losses[0]);
                        for (byte b3 = 1; b3 < SoccerScreen.teamOrder.length; ++b3) {
                            final byte b4 = (byte)(b3 + b2);
                            if (b4 < SoccerScreen.teamOrder.length) {
                                SoccerScreen.team1 = SoccerScreen.teamOrder[b3];
                                SoccerScreen.team2 = SoccerScreen.teamOrder[b4];
                                final Formation teamLineup3 = new Formation(true);
                                final Formation teamLineup4 = new Formation(true);
                                teamLineup3.setTeamIndex(SoccerScreen.team1);
                                teamLineup4.setTeamIndex(SoccerScreen.team2);
                                recordResult(Match.compareTeams(teamLineup3, teamLineup4, true));
                            }
                        }
                        // After 15 games the opponent index would be 16, so it is held at 15, the
                        // last position.
                        if (b2 == SoccerScreen.teamOrder.length - 1) {
                            --b2;
                        }
                        SoccerScreen.team1 = SoccerScreen.teamOrder[0];
                        // The player's next opponent is the position one past the games played.
                        // For example, 3 games played gives teamOrder[4].
                        SoccerScreen.team2 = SoccerScreen.teamOrder[b2 + 1];
                    }
                    this.progress = 100;
                    this.refreshScreen();
                    this.changeState((byte)30);
                    this.refreshScreen();
                }
                else if (this.state == 60) {
                    this.changeState((byte)50);
                }
                break;
            }
            case 35: {
                // Only two steps run here, one per team. The flag sheet stays loaded until
                // changeState leaves state 35.
                for (byte b5 = 0; b5 < 2; ++b5) {
                    this.updateLoad(b5);
                    this.refreshScreen();
                }
                // Practice goes straight to a match. gameMode 0 is a normal match and 1 is a
                // penalty shootout.
                if (SoccerScreen.competitionType == 2) {
                    this.clearPanel();
                    switch (SoccerScreen.gameMode) {
                        case 0: {
                            // When both teams wear the same kit, the computer team moves to the
                            // next one.
                            if (SoccerScreen.teams[0].getKit() == SoccerScreen.teams[1].getKit()) {
                                SoccerScreen.teams[1].setKit((byte)(SoccerScreen.teams[1].getKit() + 1), (byte)1, false);
                            }
                            // Minutes become milliseconds: 5 minutes gives 300000.
                            Display.getDisplay(SoccerMIDlet.instance).setCurrent(new Match((byte)2, SoccerScreen.teams[0], SoccerScreen.teams[1], SoccerScreen.matchMinutes * 60 * 1000, true, false));
                            break;
                        }
                        case 1: {
                            Display.getDisplay(SoccerMIDlet.instance).setCurrent(new PenaltyCanvas(SoccerScreen.teams[0], SoccerScreen.teams[1], (byte)0, false, null, (byte[][])null, false));
                            break;
                        }
                    }
                }
                else {
                    // Cup and league go to the formation screen before kick-off.
                    this.changeState((byte)40);
                }
                this.repaintRequested = false;
                break;
            }
            case 90: {
                this.updateIdle();
                break;
            }
            default: {
                break;
            }
        }
    }
    
    private void drawLoading(final Graphics graphics) {
        String string = "Loading...";
        switch (this.state) {
            case 35: {
                string = "Organizing Team...";
                break;
            }
        }
        drawLoadingScreen(graphics, string, this.progress);
    }
    
    /**
     * Fixed 128x128 layout. n is the progress from 0 to 100.
     */
    public static void drawLoadingScreen(final Graphics graphics, final String s, final int n) {
        graphics.setColor(4835071);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(10545663);
        graphics.fillRect(0, 32, 128, 65);
        graphics.setColor(14286847);
        graphics.fillRect(0, 47, 128, 35);
        graphics.setColor(0);
        graphics.fillRect(31, 66, 65, 14);
        graphics.fillRect(30, 67, 67, 12);
        graphics.fillRect(29, 68, 69, 10);
        graphics.setColor(16777215);
        graphics.fillRect(31, 67, 65, 11);
        graphics.fillRect(30, 68, 67, 9);
        graphics.setColor(0);
        graphics.fillRect(32, 68, 63, 9);
        graphics.fillRect(31, 69, 65, 7);
        final Font font = graphics.getFont();
        graphics.setFont(Font.getFont(0, 0, 8));
        SoccerMIDlet.drawOutlinedText(graphics, s, 64, 42, 0, 16777215, 33);
        graphics.setFont(font);
        // The fill width scales 0-100 to 0-41 pixels, so progress 60 fills 24 pixels.
        final int n2 = 41 * n / 100;
        graphics.setColor(16768710);
        graphics.drawLine(32, 69, 32, 75);
        graphics.drawLine(32, 69, 32 + n2, 69);
        graphics.setColor(16736079);
        graphics.fillRect(33, 70, n2, 3);
        graphics.setColor(12648448);
        graphics.fillRect(33, 73, n2, 3);
    }
    
    private int drawMenuBox(final Graphics graphics, final int n, final boolean b) {
        // The box is n*10+15 pixels tall and is centred on y = 69. Six items give height 75 and
        // top 32.
        final int n2 = 69 - (n * 10 + 5 + 4 + 6) / 2;
        if (b) {
            // The logo is drawn only on the first paint after a state change, and later paints
            // redraw just the box over it.
            this.transitionPending = false;
            graphics.drawImage(SoccerScreen.logoImage, 64, 64, 3);
        }
        drawBox(graphics, n, n2, this.cursor);
        return n2;
    }
    
    public static void drawBox(final Graphics graphics, final int n, final int n2, final byte b) {
        graphics.setColor(0);
        graphics.fillRect(0, n2, 128, n * 10 + 5 + 4 + 6);
        graphics.setColor(38901);
        graphics.fillRect(1, n2 + 1, 126, n * 10 + 5 + 4 + 6 - 3);
        graphics.setColor(7929855);
        graphics.drawLine(1, n2, 126, n2);
        graphics.drawLine(1, n2 + n * 10 + 5 + 4 + 1, 126, n2 + n * 10 + 5 + 4 + 1);
        graphics.setColor(0);
        graphics.drawLine(1, n2 + 3, 126, n2 + 3);
        graphics.setColor(8357512);
        graphics.drawLine(1, n2 + n * 10 + 5 + 4, 126, n2 + n * 10 + 5 + 4);
        graphics.setColor(11254976);
        graphics.fillRect(1, n2 + 4, 126, n * 10 + 5);
        graphics.setColor(8357512);
        // The highlight bar sits 8 pixels below the box top plus 10 per row. Row 2 in a box at 32
        // starts at y = 60.
        graphics.fillRect(1, b * 10 + n2 + 5 + 5 - 2, 126, 9);
        graphics.setColor(16777215);
        graphics.fillRect(1, b * 10 + n2 + 5 + 5 - 2, 125, 8);
        graphics.setColor(16742400);
        graphics.fillRect(2, b * 10 + n2 + 5 + 5 - 1, 124, 7);
    }
    
    private void handleModeKey(final int n) {
        // -6 is FullCanvas.KEY_SOFTKEY1, and it acts like FIRE in every menu.
        int n2 = this.getGameAction(n);
        if (n == -6) {
            n2 = 8;
        }
        switch (n2) {
            case 1: {
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = 0;
                    break;
                }
                break;
            }
            case 6: {
                ++this.cursor;
                if (this.cursor >= this.modeItems.length) {
                    this.cursor = (byte)(this.modeItems.length - 1);
                    break;
                }
                break;
            }
            case 8: {
                // The competition type is the raw menu index. Reordering modeItems changes the
                // meaning of 0, 1 and 2 throughout the cup and league code.
                SoccerScreen.competitionType = this.cursor;
                this.cursor = 0;
                // The last item is Back.
                if (SoccerScreen.competitionType == this.modeItems.length - 1) {
                    this.stopThread();
                    this.changeState((byte)100);
                    break;
                }
                if (SoccerScreen.competitionType == 2) {
                    this.changeState((byte)12);
                    break;
                }
                if (SoccerScreen.competitionType == 3) {
                    this.changeState((byte)80);
                    break;
                }
                this.changeState((byte)20);
                break;
            }
        }
    }
    
    private void drawCompetitionMenu(final Graphics graphics) {
        final int drawMenuBox = this.drawMenuBox(graphics, this.modeItems.length, this.transitionPending && this.state == 11);
        for (int i = 0; i < this.modeItems.length; ++i) {
            SoccerMIDlet.drawText(graphics, this.modeItems[i], 64, drawMenuBox + 5 + 5 + i * 10, 1);
        }
    }
    
    private void handleMainMenuKey(final int n) {
        int n2 = this.getGameAction(n);
        if (n == -6) {
            n2 = 8;
        }
        switch (n2) {
            case 1: {
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = 0;
                    break;
                }
                break;
            }
            case 6: {
                ++this.cursor;
                if (this.cursor >= this.mainMenuItems.length) {
                    this.cursor = (byte)(this.mainMenuItems.length - 1);
                    break;
                }
                break;
            }
            case 8: {
                switch (this.cursor) {
                    case 2: {
                        this.cursor = 0;
                        this.parentScreen = null;
                        this.changeState((byte)101);
                        break;
                    }
                    case 1: {
                        final String value = SoccerMIDlet.recordStore.getValue("CT");
                        // With no saved competition type, Continue starts a new game.
                        if (value == null || value.equals("")) {
                            this.changeState(this.prepareState((byte)10));
                            break;
                        }
                        loadGame();
                        // loadGame must run before prepareState(70), which keeps the loaded tables
                        // and picks the resume state from halfLength.
                        this.changeState(this.prepareState((byte)70));
                        break;
                    }
                    case 0: {
                        this.changeState(this.prepareState((byte)10));
                        break;
                    }
                    case 5: {
                        SoccerMIDlet.instance.quit();
                        break;
                    }
                    case 3: {
                        this.changeState((byte)90);
                        break;
                    }
                    case 4: {
                        this.changeState((byte)102);
                        break;
                    }
                }
                break;
            }
        }
    }
    
    private void drawMainMenu(final Graphics graphics) {
        final int drawMenuBox = this.drawMenuBox(graphics, this.mainMenuItems.length, this.transitionPending && this.state == 100);
        for (int i = 0; i < this.mainMenuItems.length; ++i) {
            SoccerMIDlet.drawText(graphics, this.mainMenuItems[i], 64, drawMenuBox + 5 + 5 + i * 10, 1);
        }
    }
    
    private void handleMatchTypeKey(final int n) {
        int n2 = this.getGameAction(n);
        if (n == -6) {
            n2 = 8;
        }
        switch (n2) {
            case 1: {
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = 0;
                    break;
                }
                break;
            }
            case 6: {
                ++this.cursor;
                if (this.cursor >= this.matchTypeItems.length) {
                    this.cursor = (byte)(this.matchTypeItems.length - 1);
                    break;
                }
                break;
            }
            case 8: {
                // gameMode is the raw index in matchTypeItems.
                SoccerScreen.gameMode = this.cursor;
                if (this.cursor == 2) {
                    // Back builds a fresh screen in state 10, which resets all tables and reaches
                    // the competition menu through loading.
                    SoccerScreen.mainMenu = new SoccerScreen((byte)10);
                    Display.getDisplay(SoccerMIDlet.instance).setCurrent(SoccerScreen.mainMenu);
                    this.repaintRequested = false;
                }
                else {
                    this.changeState((byte)20);
                }
                this.cursor = 0;
                break;
            }
        }
    }
    
    private void drawMatchTypeMenu(final Graphics graphics) {
        final int drawMenuBox = this.drawMenuBox(graphics, this.matchTypeItems.length, this.transitionPending && this.state == 12);
        for (int i = 0; i < this.matchTypeItems.length; ++i) {
            SoccerMIDlet.drawText(graphics, this.matchTypeItems[i], 64, drawMenuBox + 5 + 5 + i * 10, 1);
        }
    }
    
    private void handleSettingsKey(final int n) {
        int n2 = this.getGameAction(n);
        if (n == -6) {
            n2 = 8;
        }
        switch (n2) {
            case 6: {
                ++this.cursor;
                // The settings box has three rows.
                if (this.cursor >= 3) {
                    this.cursor = 2;
                    break;
                }
                break;
            }
            case 1: {
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = 0;
                    break;
                }
                break;
            }
            case 8: {
                switch (this.cursor) {
                    case 0: {
                        ++SoccerScreen.matchMinutes;
                        // Match time cycles 1 to 9 and then wraps back to 1.
                        if (SoccerScreen.matchMinutes > 9) {
                            SoccerScreen.matchMinutes = 1;
                        }
                        break;
                    }
                    case 1: {
                        SoccerScreen.changeSides = !SoccerScreen.changeSides;
                        break;
                    }
                    case 2: {
                        SoccerScreen.mainMenu = new SoccerScreen((byte)10);
                        Display.getDisplay(SoccerMIDlet.instance).setCurrent(SoccerScreen.mainMenu);
                        this.repaintRequested = false;
                        break;
                    }
                }
                // Settings are stored on every FIRE, including on Back.
                SoccerMIDlet.recordStore.setValue("TM", "" + SoccerScreen.matchMinutes);
                SoccerMIDlet.recordStore.setValue("CS", "" + SoccerScreen.changeSides);
                SoccerMIDlet.recordStore.save();
                break;
            }
        }
    }
    
    private void drawSettings(final Graphics graphics) {
        final int drawMenuBox = this.drawMenuBox(graphics, 3, this.transitionPending && this.state == 80);
        // x is the left edge that centres the full label. The minute digit is drawn into the gap
        // after "Match Time ".
        final int n = 64 - SoccerMIDlet.getTextWidth("Match Time   min.", (byte)0) / 2;
        SoccerMIDlet.drawText(graphics, "Match Time   min.", n, drawMenuBox + 5 + 5, 4);
        // the digit strip holds 0-9; clip to the current minute count
        graphics.setClip(n + SoccerMIDlet.getTextWidth("Match Time ", (byte)0), drawMenuBox + 5 + 5, SoccerScreen.digitsImage.getWidth() / 10, SoccerScreen.digitsImage.getHeight());
        // Each digit is a tenth of the strip width. With 6-pixel digits, 5 minutes shifts the
        // strip 30 pixels left.
        graphics.drawImage(SoccerScreen.digitsImage, n + SoccerMIDlet.getTextWidth("Match Time ", (byte)0) - SoccerScreen.matchMinutes * SoccerScreen.digitsImage.getWidth() / 10, drawMenuBox + 5 + 5, 20);
        SoccerMIDlet.drawText(graphics, "Change Side " + (SoccerScreen.changeSides ? "Enabled" : "Disabled"), 64, drawMenuBox + 5 + 5 + 10, 1);
        SoccerMIDlet.drawText(graphics, "Back", 64, drawMenuBox + 5 + 5 + 20, 1);
    }
    
    private void handleTeamSelectKey(final int n) {
        int n2 = this.getGameAction(n);
        if (n == -6) {
            n2 = 8;
        }
        switch (n2) {
            case 6: {
                // Flags form an 8x4 grid of 32 cells. Up and down move by 8 and wrap within the
                // column, so cursor 3 moving up becomes 27.
                this.cursor += 8;
                if (this.cursor >= 32) {
                    this.cursor -= 32;
                }
                break;
            }
            case 1: {
                this.cursor -= 8;
                if (this.cursor < 0) {
                    this.cursor += 32;
                    break;
                }
                break;
            }
            case 5: {
                // Left and right step through all 32 cells and wrap at the ends.
                ++this.cursor;
                if (this.cursor >= 32) {
                    this.cursor = 0;
                    break;
                }
                break;
            }
            case 2: {
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = 31;
                }
                break;
            }
            case 8: {
                switch (this.subState) {
                    case 0: {
                        SoccerScreen.team1 = this.cursor;
                        if (SoccerScreen.competitionType == 2) {
                            // Practice needs a second pick, the computer team.
                            this.subState = 1;
                            return;
                        }
                        // fill the remaining slots with distinct random teams
                        SoccerScreen.teamOrder[0] = this.cursor;
                        // 16 of 32 teams are drawn, so the retry loop always finds an unused id.
                        for (byte b = 1; b < SoccerScreen.teamOrder.length; ++b) {
                            while (true) {
                                boolean b2 = true;
                                byte randomIndex = (byte)randomIndex(32);
                                for (byte b3 = 0; b3 < b; ++b3) {
                                    if (SoccerScreen.teamOrder[b3] == randomIndex) {
                                        b2 = false;
                                        break;
                                    }
                                }
                                if (b2) {
                                    SoccerScreen.teamOrder[b] = randomIndex;
                                }
                                if (b2) {
                                    break;
                                }
                            }
                        }
                        // The first opponent is the second team in the order, matching the first
                        // pairing of the cup and league.
                        SoccerScreen.team2 = SoccerScreen.teamOrder[1];
                        this.changeState((byte)30);
                        return;
                    }
                    case 1: {
                        // Picking the player's own team again does nothing.
                        if (SoccerScreen.team1 != this.cursor) {
                            SoccerScreen.team2 = this.cursor;
                            // The loop is stopped and input waits one second before loading
                            // starts.
                            this.stopThread();
                            try {
                                Thread.sleep(1000L);
                            }
                            catch (Exception ex) {}
                            this.changeState((byte)35);
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            default: {
                break;
            }
        }
    }
    
    private void drawSquare(final Graphics graphics, final int color, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        graphics.setColor(color);
        graphics.fillRect(n3 + 1, n4 + 1, n5, n6);
        graphics.setColor(n);
        graphics.fillRect(n3, n4, n5, n6);
        graphics.setColor(n2);
        graphics.fillRect(n3 + 1, n4 + 1, n5 - 2, n6 - 2);
    }
    
    public void drawStatBar(final Graphics graphics, final int n, final int n2, final byte b) {
        // A value of 0 to 127 becomes 1 to 8 segments: 0 gives 1, 64 gives 4 and 127 gives 8.
        // Eight segments span 25 pixels, which fits the 27-pixel frame.
        final byte b2 = (byte)(b * 7 / 127 + 1);
        for (byte b3 = 0; b3 < b2; ++b3) {
            graphics.setColor(12680960);
            graphics.fillRect(b3 * 3 + n, n2, 4, 6);
            graphics.setColor(16774487);
            graphics.fillRect(b3 * 3 + n + 1, n2 + 1, 2, 4);
        }
    }
    
    private void drawTeamSelect(final Graphics graphics) {
        DirectUtils.getDirectGraphics(graphics);
        if (this.transitionPending && this.state == 20) {
            this.transitionPending = false;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
        }
        this.drawFlagGrid(graphics);
        graphics.setColor(8032148);
        graphics.fillRect(1, 118, 126, 9);
        graphics.setColor(16777215);
        graphics.fillRect(1, 118, 125, 8);
        graphics.setColor(14871534);
        graphics.fillRect(2, 119, 124, 7);
        // During the second pick, the left panel keeps showing the player's chosen team.
        final byte n2 = (this.subState == 0) ? this.cursor : SoccerScreen.team1;
        final byte countryPower = Formation.getCountryRating(n2, (byte)0);
        final byte countrySkill = Formation.getCountryRating(n2, (byte)1);
        final byte countryReact = Formation.getCountryRating(n2, (byte)2);
        final String countryName = Formation.getCountryName(n2);
        graphics.setColor(15990271);
        graphics.fillRect(1, 1, 125, 13);
        graphics.fillRect(1, 16, 125, 44);
        graphics.setColor(25505);
        graphics.drawLine(1, 14, 63, 14);
        graphics.drawLine(1, 60, 63, 60);
        graphics.setColor(38645);
        graphics.fillRect(2, 2, 62, 12);
        graphics.setColor(6668022);
        graphics.fillRect(2, 17, 62, 43);
        if (this.subState == 1) {
            graphics.setColor(25505);
            graphics.drawLine(64, 1, 64, 60);
            graphics.setColor(13179940);
            graphics.drawLine(65, 14, 126, 14);
            graphics.drawLine(65, 60, 126, 60);
            graphics.drawLine(126, 1, 126, 60);
            graphics.setColor(16730705);
            graphics.fillRect(66, 2, 60, 12);
            graphics.setColor(16754586);
            graphics.fillRect(66, 17, 60, 43);
        }
        else {
            graphics.setColor(6908265);
            graphics.drawLine(64, 1, 64, 60);
            graphics.drawLine(65, 14, 126, 14);
            graphics.drawLine(65, 60, 126, 60);
            graphics.drawLine(126, 1, 126, 60);
            graphics.setColor(9539985);
            graphics.fillRect(66, 2, 60, 12);
            graphics.setColor(12500670);
            graphics.fillRect(66, 17, 60, 43);
        }
        this.drawPlayerStats(graphics, 0, 0, countryPower, countrySkill, countryReact, 7298);
        graphics.setColor(16777215);
        graphics.drawString(countryName, 32, 3, 17);
        if (this.subState == 1) {
            final byte countryPower2 = Formation.getCountryRating(this.cursor, (byte)0);
            final byte countrySkill2 = Formation.getCountryRating(this.cursor, (byte)1);
            final byte countryReact2 = Formation.getCountryRating(this.cursor, (byte)2);
            final String countryName2 = Formation.getCountryName(this.cursor);
            this.drawPlayerStats(graphics, 64, 0, countryPower2, countrySkill2, countryReact2, 13179940);
            graphics.setColor(16777215);
            graphics.drawString(countryName2, 96, 3, 17);
            SoccerMIDlet.drawText(graphics, "Select computer team", 64, 120, 1);
        }
        else {
            SoccerMIDlet.drawText(graphics, "Select your team", 64, 120, 1);
        }
    }
    
    private void drawFlagGrid(final Graphics graphics) {
        graphics.setColor(5334636);
        graphics.fillRect(2, 62, 125, 55);
        graphics.setColor(16777215);
        graphics.drawLine(1, 62, 1, 116);
        graphics.drawLine(2, 62, 125, 62);
        graphics.setColor(11584456);
        graphics.fillRect(2, 63, 124, 53);
        // the flag sheet is 8 columns by 4 rows
        final int n = SoccerScreen.flagsImage.getWidth() / 8;
        final int n2 = SoccerScreen.flagsImage.getHeight() / 4;
        final int n3 = 15;
        final int n4 = 11;
        final int n5 = 6;
        final int n6 = 70;
        for (byte b = 0; b < 32; ++b) {
            // Cells are 15x11 pixels from (6,70), so team 10 sits at (36,81).
            final int n7 = b % 8 * n3 + n5;
            final int n8 = b / 8 * n4 + n6;
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0);
            // The shadow is drawn one pixel down and right, before the clip narrows to the flag
            // cell.
            graphics.fillRect(n7 + 1, n8 + 1, n, n2);
            graphics.setClip(n7, n8, n, n2);
            graphics.drawImage(SoccerScreen.flagsImage, n7 - b % 8 * n, n8 - b / 8 * n2, 0);
        }
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(16777215);
        graphics.drawRect(this.cursor % 8 * n3 + n5 - 1, this.cursor / 8 * n4 + n6 - 1, n + 2, n2 + 2);
        graphics.setColor(16711680);
        graphics.drawRect(this.cursor % 8 * n3 + n5 - 2, this.cursor / 8 * n4 + n6 - 2, n + 4, n2 + 4);
    }
    
    private void drawPlayerStats(final Graphics graphics, final int n, final int n2, final byte n3, final byte n4, final byte n5, final int n6) {
        DirectUtils.getDirectGraphics(graphics);
        SoccerMIDlet.drawText(graphics, "power", n + 4, n2 + 26, 4);
        SoccerMIDlet.drawText(graphics, "skill", n + 4, n2 + 37, 4);
        SoccerMIDlet.drawText(graphics, "react", n + 4, n2 + 48, 4);
        graphics.setClip(0, 0, 128, 128);
        for (byte b = 0; b < 3; ++b) {
            this.drawSquare(graphics, n6, 10682359, 0, n + 32, n2 + 24 + b * 11, 27, 8);
        }
        this.drawStatBar(graphics, n + 33, n2 + 25, n3);
        this.drawStatBar(graphics, n + 33, n2 + 36, n4);
        this.drawStatBar(graphics, n + 33, n2 + 47, n5);
    }
    
    /**
     * In the cup any key continues, and in the league FIRE continues while up and down scroll.
     */
    private void handleTableKey(final int n) {
        if (SoccerScreen.competitionType == 0) {
            // Slot 14 is decided, so the cup is over.
            if (SoccerScreen.cupProgress[14] != -1) {
                if (SoccerScreen.cupProgress[14] == SoccerScreen.teamOrder[0]) {
                    // Winning sets rcEnabled, which loadFlags reads. It is also stored under "RC". The
                    // loaded flag sheet gets the second flag at cell 5 at once.
                    SoundStore.rcEnabled = true;
                    SoccerScreen.flagsImage.getGraphics().drawImage(SoccerScreen.rcIcon, SoccerScreen.flagsImage.getWidth() / 8 * 5, 0, 20);
                    SoccerMIDlet.recordStore.setValue("RC", "true");
                    SoccerMIDlet.recordStore.save();
                }
                SoccerScreen.mainMenu = new SoccerScreen((byte)10);
                Display.getDisplay(SoccerMIDlet.instance).setCurrent(SoccerScreen.mainMenu);
                this.repaintRequested = false;
            }
            else {
                this.changeState((byte)35);
            }
        }
        else {
            int n2 = this.getGameAction(n);
            if (n == -6) {
                n2 = 8;
            }
            switch (n2) {
                case 8: {
                    // Any other competition, or a league season not yet at 15 games, goes on to
                    // the next match.
                    if (SoccerScreen.competitionType != 1 || SoccerScreen.wins[0] + SoccerScreen.draws[0] + SoccerScreen.losses[0] != 15) {
                        this.changeState((byte)35);
                        break;
                    }
                    // the season is over; the player wins if no team has more points
                    int n3 = SoccerScreen.wins[0] * 3 + SoccerScreen.draws[0];
                    boolean b = true;
                    // The player needs only to not be beaten on points, so a tie for first still
                    // counts as a win.
                    for (byte b2 = 1; b2 < 16; ++b2) {
                        if (n3 < SoccerScreen.wins[b2] * 3 + SoccerScreen.draws[b2]) {
                            b = false;
                            break;
                        }
                    }
                    if (b) {
                        SoundStore.rcEnabled = true;
                        SoccerScreen.flagsImage.getGraphics().drawImage(SoccerScreen.rcIcon, SoccerScreen.flagsImage.getWidth() / 8 * 5, 0, 20);
                        SoccerMIDlet.recordStore.setValue("RC", "true");
                        SoccerMIDlet.recordStore.save();
                    }
                    SoccerScreen.mainMenu = new SoccerScreen((byte)10);
                    Display.getDisplay(SoccerMIDlet.instance).setCurrent(SoccerScreen.mainMenu);
                    this.repaintRequested = false;
                    break;
                }
                case 1: {
                    if (SoccerScreen.competitionType == 1) {
                        --this.tableScroll;
                        if (this.tableScroll < 0) {
                            this.tableScroll = 0;
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 6: {
                    if (SoccerScreen.competitionType == 1) {
                        ++this.tableScroll;
                        // Five rows are shown. The scroll stops at 16 - 5 = 11, which shows rows
                        // 11 to 15.
                        if (this.tableScroll >= SoccerScreen.teamOrder.length - 4) {
                            this.tableScroll = (byte)(SoccerScreen.teamOrder.length - 4 - 1);
                            break;
                        }
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    private void drawTable(final Graphics graphics) {
        if (SoccerScreen.competitionType == 0) {
            this.drawCupBracket(graphics);
        }
        else {
            this.drawLeagueTable(graphics);
        }
    }
    
    /**
     * Draws first-round pairs along the bottom row and each decided slot at its own spot higher
     * up.
     */
    private void drawCupBracket(final Graphics graphics) {
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setColor(0);
        graphics.drawRect(0, 0, 128, 128);
        graphics.drawImage(SoccerScreen.panelImage, 64, 64, 3);
        graphics.setColor(16777215);
        graphics.drawString("World Cup", 64, 3, 17);
        final int n = 16;
        final int n2 = 14;
        final int[] array = { 12, 26, 40, 54, 70, 84, 98, 112 };
        final int n3 = SoccerScreen.flagsImage.getWidth() / 8;
        final int n4 = SoccerScreen.flagsImage.getHeight() / 4;
        graphics.setColor(0);
        int i = 0;
        // first-round pairings, two flags stacked per column
        while (i < SoccerScreen.teamOrder.length) {
            // Each column holds one pair: teams 0 and 1 at x = 12, teams 2 and 3 at x = 26, and so
            // on.
            final int n5 = array[i / 2] - n3 / 2 + 1;
            final int n6 = 104;
            graphics.fillRect(n5 + 1, n6 + 1, n3, n4);
            graphics.setClip(n5, n6, n3, n4);
            graphics.drawImage(SoccerScreen.flagsImage, n5 - SoccerScreen.teamOrder[i] % 8 * n3, n6 - SoccerScreen.teamOrder[i] / 8 * n4, 20);
            graphics.setClip(0, 0, 128, 128);
            ++i;
            final int n7 = n6 + (n4 + 3);
            graphics.fillRect(n5 + 1, n7 + 1, n3, n4);
            graphics.setClip(n5, n7, n3, n4);
            graphics.drawImage(SoccerScreen.flagsImage, n5 - SoccerScreen.teamOrder[i] % 8 * n3, n7 - SoccerScreen.teamOrder[i] / 8 * n4, 20);
            graphics.setClip(0, 0, 128, 128);
            ++i;
        }
        // The red frame always marks the bottom-left flag, which is teamOrder[0], the player.
        graphics.setColor(16777215);
        graphics.drawRect(8, 104, 11, 8);
        graphics.setColor(16711680);
        graphics.drawRect(7, 103, 13, 10);
        final int[][] array2 = { { 12, 87 }, { 28, 87 }, { 40, 87 }, { 56, 87 }, { 70, 87 }, { 86, 87 }, { 98, 87 }, { 114, 87 }, { 19, 69 }, { 49, 69 }, { 77, 69 }, { 107, 69 }, { 33, 55 }, { 93, 55 }, { 63, 47 } };
        graphics.setColor(0);
        int j;
        // array2 holds one position for each of slots 0-14. The scan stops at the first undecided
        // slot.
        for (j = 0; j < SoccerScreen.cupProgress.length && SoccerScreen.cupProgress[j] != -1; ++j) {
            final int n8 = array2[j][0] - n3 / 2;
            final int n9 = array2[j][1] - n4;
            graphics.fillRect(n8 + 1, n9 + 1, n3, n4);
            graphics.setClip(n8, n9, n3, n4);
            graphics.drawImage(SoccerScreen.flagsImage, n8 - SoccerScreen.cupProgress[j] % 8 * n3, n9 - SoccerScreen.cupProgress[j] / 8 * n4, 20);
            graphics.setClip(0, 0, 128, 128);
            // Every bracket slot the player has reached gets a red frame.
            if (SoccerScreen.cupProgress[j] == SoccerScreen.teamOrder[0]) {
                graphics.setColor(16711680);
                graphics.drawRect(n8 - 1, n9 - 1, n3 + 2, n4 + 2);
            }
        }
        // j equals 15 only when every slot through the final is decided.
        if (j == SoccerScreen.cupProgress.length - 1) {
            directGraphics.drawImage(SoccerScreen.trophyImage, 64, n + 2, 17, 0);
        }
    }
    
    private void drawLeagueTable(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        // One panel image is tiled three times. The lowest copy is clipped to the strip from y =
        // 110 to 122.
        graphics.setClip(0, 110, 128, 13);
        graphics.drawImage(SoccerScreen.panelImage, 1, 57, 20);
        graphics.setClip(0, 0, 128, 128);
        graphics.drawImage(SoccerScreen.panelImage, 1, 29, 20);
        graphics.drawImage(SoccerScreen.panelImage, 1, 1, 20);
        graphics.setColor(17664);
        graphics.drawLine(60, 123, 123, 123);
        graphics.drawLine(60, 124, 124, 124);
        graphics.setColor(39899);
        graphics.drawLine(1, 125, 126, 125);
        graphics.drawLine(1, 126, 126, 126);
        final int n = 14;
        graphics.setColor(16777215);
        graphics.drawString("Name", 3, 3 * n, 20);
        graphics.setColor(0);
        graphics.drawString("W", 67, 3 * n, 17);
        graphics.drawString("D", 85, 3 * n, 17);
        graphics.drawString("L", 101, 3 * n, 17);
        graphics.drawString("P", 118, 3 * n, 17);
        for (int i = 0; i < 5; ++i) {
            // Row b is the position in teamOrder and indexes the win, draw and loss arrays.
            final byte b = (byte)(i + this.tableScroll);
            if (b >= SoccerScreen.teamOrder.length) {
                break;
            }
            // The player's row, position 0, is drawn in red.
            if (b == 0) {
                graphics.setColor(16711680);
            }
            else {
                graphics.setColor(0);
            }
            graphics.drawString(Formation.getCountryName(SoccerScreen.teamOrder[b]), 3, (i + 4) * n - 1, 0);
            final byte b2 = SoccerScreen.wins[b];
            String s;
            // Values under 10 are padded to two digits: 7 becomes "07".
            if (b2 < 10) {
                s = new StringBuffer().append("0").append(b2).toString();
            }
            else {
                s = new StringBuffer().append("").append(b2).toString();
            }
            graphics.drawString(s, 67, (i + 4) * n, 17);
            final byte b3 = SoccerScreen.draws[b];
            String s2;
            if (b3 < 10) {
                s2 = new StringBuffer().append("0").append(b3).toString();
            }
            else {
                s2 = new StringBuffer().append("").append(b3).toString();
            }
            graphics.drawString(s2, 85, (i + 4) * n, 17);
            final byte b4 = SoccerScreen.losses[b];
            String s3;
            if (b4 < 10) {
                s3 = new StringBuffer().append("0").append(b4).toString();
            }
            else {
                s3 = new StringBuffer().append("").append(b4).toString();
            }
            graphics.drawString(s3, 101, (i + 4) * n, 17);
            // Points are 3 per win plus 1 per draw. After 15 games the maximum is 45, which fits a
            // byte.
            final byte b5 = (byte)(SoccerScreen.wins[b] * 3 + SoccerScreen.draws[b]);
            String s4;
            if (b5 < 10) {
                s4 = new StringBuffer().append("0").append(b5).toString();
            }
            else {
                s4 = new StringBuffer().append("").append(b5).toString();
            }
            graphics.drawString(s4, 118, (i + 4) * n, 17);
        }
        boolean b6 = true;
        byte b8;
        byte b7 = b8 = -1;
        for (int j = 0; j < SoccerScreen.teamOrder.length; ++j) {
            // The trophy appears only when every team has played teamOrder.length - 1 games.
            if (SoccerScreen.wins[j] + SoccerScreen.draws[j] + SoccerScreen.losses[j] < SoccerScreen.teamOrder.length - 1) {
                b6 = false;
            }
            else {
                final byte b9 = (byte)(SoccerScreen.wins[j] * 3 + SoccerScreen.draws[j]);
                if (b9 > b7 || b8 == -1) {
                    b8 = (byte)j;
                    b7 = b9;
                }
            }
        }
        if (b6) {
            graphics.drawImage(SoccerScreen.trophyImage, 64, n - 5, 17);
        }
    }
    
    /**
     * Cursor 0 is the formation row, 1 the jersey row, and 2-12 are the 11 player rows.
     */
    private void handleFormationKey(final int n) {
        int n2 = this.getGameAction(n);
        if (n == -6) {
            n2 = 8;
        }
        switch (n2) {
            case 2: {
                switch (this.cursor) {
                    case 0: {
                        SoccerScreen.teams[0].prevFormation();
                        break;
                    }
                    case 1: {
                        // The kit cannot change while halfLength is set.
                        if (!SoccerScreen.halfLength) {
                            SoccerScreen.teams[0].setKit((byte)(SoccerScreen.teams[0].getKit() - 1), (byte)0, true);
                            break;
                        }
                        break;
                    }
                    default: {
                        // swap the selected player with the first one on the bench
                        final boolean[] array = new boolean[12];
                        for (byte b = 0; b < 12; ++b) {
                            array[b] = true;
                        }
                        for (byte b2 = 0; b2 < 11; ++b2) {
                            array[SoccerScreen.teams[0].getPlayerIndex(b2)] = false;
                        }
                        for (byte b3 = 0; b3 < 12; ++b3) {
                            if (array[b3]) {
                                SoccerScreen.teams[0].setPlayerPosition((byte)(this.cursor - 2), b3);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 5: {
                switch (this.cursor) {
                    case 0: {
                        SoccerScreen.teams[0].nextFormation();
                        break;
                    }
                    case 1: {
                        if (!SoccerScreen.halfLength) {
                            SoccerScreen.teams[0].setKit((byte)(SoccerScreen.teams[0].getKit() + 1), (byte)0, true);
                            break;
                        }
                        break;
                    }
                    default: {
                        final boolean[] array = new boolean[12];
                        for (byte b = 0; b < 12; ++b) {
                            array[b] = true;
                        }
                        for (byte b2 = 0; b2 < 11; ++b2) {
                            array[SoccerScreen.teams[0].getPlayerIndex(b2)] = false;
                        }
                        for (byte b3 = 0; b3 < 12; ++b3) {
                            if (array[b3]) {
                                SoccerScreen.teams[0].setPlayerPosition((byte)(this.cursor - 2), b3);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 8: {
                if (SoccerScreen.teams[0].canSubstitute()) {
                    // When the kits clash, the computer team moves to the next kit.
                    if (SoccerScreen.teams[0].getKit() == SoccerScreen.teams[1].getKit()) {
                        SoccerScreen.teams[1].setKit((byte)(SoccerScreen.teams[1].getKit() + 1), (byte)1, false);
                    }
                    this.stopThread();
                    this.clearPanel();
                    // Each call gets half the match time in milliseconds: 5 minutes gives 150000.
                    Display.getDisplay(SoccerMIDlet.instance).setCurrent(new Match(SoccerScreen.halfLength ? (byte)1 : (byte)0, SoccerScreen.teams[0], SoccerScreen.teams[1], SoccerScreen.matchMinutes * 60 * 1000 / 2, SoccerScreen.competitionType == 1, SoccerScreen.goldenGoal));
                    this.repaintRequested = false;
                    break;
                }
                break;
            }
            case 1: {
                --this.cursor;
                if (this.cursor < 0) {
                    // There are 13 rows, 0 to 12, and the cursor wraps at both ends.
                    this.cursor = 12;
                }
                // With halfLength set the jersey row is skipped in both directions.
                if (SoccerScreen.halfLength && this.cursor == 1) {
                    this.cursor = 0;
                    break;
                }
                break;
            }
            case 6: {
                ++this.cursor;
                if (this.cursor >= 13) {
                    this.cursor = 0;
                }
                if (SoccerScreen.halfLength && this.cursor == 1) {
                    this.cursor = 2;
                    break;
                }
                break;
            }
        }
    }
    
    private void drawFormation(final Graphics graphics) {
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(27012);
        graphics.fillRect(66, 9, 61, 118);
        graphics.setColor(38645);
        graphics.fillRect(1, 1, 64, 43);
        graphics.setColor(15530239);
        graphics.fillRect(66, 9, 60, 117);
        graphics.fillRect(1, 1, 64, 42);
        graphics.setColor(11254976);
        graphics.fillRect(67, 10, 59, 116);
        graphics.setColor(11132671);
        graphics.fillRect(2, 15, 63, 13);
        graphics.setColor(38645);
        graphics.fillRect(4, 54, 58, 29);
        graphics.setColor(11403264);
        graphics.fillRect(66, 1, 61, 7);
        graphics.drawLine(1, 51, 64, 51);
        graphics.setColor(16773856);
        graphics.fillRect(1, 46, 5, 5);
        graphics.fillRect(66, 1, 5, 6);
        graphics.setColor(16733011);
        graphics.fillRect(2, 47, 63, 4);
        graphics.fillRect(67, 2, 59, 5);
        graphics.setColor(16765886);
        graphics.drawLine(6, 46, 64, 46);
        graphics.drawLine(71, 1, 125, 1);
        graphics.setColor(15990271);
        graphics.fillRect(1, 52, 64, 33);
        graphics.setColor(26278);
        graphics.drawLine(1, 44, 64, 44);
        graphics.fillRect(3, 53, 60, 31);
        graphics.fillRect(1, 87, 64, 40);
        graphics.setColor(8507135);
        graphics.fillRect(1, 87, 63, 39);
        graphics.setColor(38645);
        graphics.fillRect(2, 2, 63, 13);
        graphics.fillRect(2, 28, 63, 16);
        graphics.fillRect(4, 54, 58, 29);
        graphics.fillRect(2, 88, 62, 38);
        graphics.setColor(6733558);
        graphics.fillRect(4, 59, 57, 13);
        graphics.setColor(11198206);
        graphics.fillRect(4, 63, 57, 5);
        graphics.setColor(11992690);
        graphics.fillRect(4, 78, 57, 3);
        graphics.setColor(6212098);
        graphics.fillRect(4, 81, 57, 2);
        if (this.cursor < 2) {
            SoccerMIDlet.drawText(graphics, "Please", 4, 95, 4);
            SoccerMIDlet.drawText(graphics, "Select", 4, 105, 4);
            SoccerMIDlet.drawText(graphics, (this.cursor == 0) ? "Formation" : "Jersey", 4, 115, 4);
        }
        graphics.drawImage(SoccerScreen.panelImage, 8, 5, 20);
        // each 4-bit group of the formation holds the player count of one line
        short n = SoccerScreen.teams[0].getFormation();
        byte b = 0;
        // The groups sit at bit 0, bit 4 and bit 12. Bits 8-11 are skipped by the extra shift. For
        // 0x4033 the lines hold 3, 3 and 4.
        for (byte b2 = 0; b2 < 3; ++b2) {
            final byte b3 = (byte)(n & 0xF);
            // Lines are drawn right to left at x = 46, 34 and 22.
            final int n2 = (2 - b2) * 12 + 20 + 2;
            final int n3 = 5 + ((b3 == 1) ? 16 : 4);
            int n4;
            if (b3 != 1) {
                // Dots spread over the pitch height: 4 players are 128 / 15 = 8 pixels apart. A
                // single player sits at y = 21 with no spacing.
                n4 = 128 / (5 * (b3 - 1));
            }
            else {
                n4 = 0;
            }
            for (int i = 0; i < b3; ++i) {
                // b counts the players in earlier lines, so each dot's cursor row is b + i + 2.
                graphics.setColor((this.cursor == b + i + 2) ? 16711680 : 0);
                graphics.drawRect(n2, n3 + i * n4, 1, 1);
            }
            n >>= 4;
            if (b2 == 1) {
                n >>= 4;
            }
            b += b3;
        }
        graphics.setColor((this.cursor == 12) ? 16711680 : 0);
        graphics.drawRect(8, 21, 1, 1);
        if (this.cursor > 1) {
            graphics.setColor(8357512);
            // Rows are about 10.5 pixels apart: 116 pixels over 11 players.
            graphics.fillRect(66, (this.cursor - 2) * 116 / 11 + 10, 60, 7);
            graphics.setColor(16777215);
            graphics.fillRect(66, (this.cursor - 2) * 116 / 11 + 10, 59, 6);
            graphics.setColor(16742400);
            graphics.fillRect(67, (this.cursor - 2) * 116 / 11 + 11, 58, 5);
        }
        else {
            int n5 = 1;
            // For the formation row the arrows frame the left panel. For the jersey row they sit
            // at a fixed spot beside the kit.
            int n6 = n5 + 64 - this.arrowWidth - 1;
            int n7 = this.cursor * 128 / 3 + 21 - this.arrowHeight / 2;
            if (this.cursor == 1) {
                n5 = 5;
                n6 = 55;
                n7 = 68;
            }
            graphics.setClip(n5, n7, this.arrowWidth, this.arrowHeight);
            graphics.drawImage(SoccerScreen.arrowImage, n5, n7, 0);
            graphics.setClip(n6, n7, this.arrowWidth, this.arrowHeight);
            // The right arrow is the second frame of the sheet, shifted left by one frame width.
            graphics.drawImage(SoccerScreen.arrowImage, n6 - this.arrowWidth, n7, 0);
            graphics.setClip(0, 0, 128, 128);
        }
        SoccerScreen.teams[0].drawPlayer(graphics, (byte)(-1), 33, 81);
        for (byte b4 = 0; b4 < 11; ++b4) {
            // The player's name is drawn left-aligned and the positionName text right-aligned in
            // the same row.
            SoccerMIDlet.drawText(graphics, SoccerScreen.teams[0].getPlayerName(b4), 64 + this.arrowWidth + 2, b4 * 116 / 11 + 11, 4);
            SoccerMIDlet.drawText(graphics, Formation.getPositionName(SoccerScreen.teams[0].getPlayer(b4).getPositionCode()), 128 - this.arrowWidth - 2, b4 * 116 / 11 + 11, 8);
        }
        if (this.cursor > 1) {
            graphics.setClip(0, 0, 128, 128);
            // Stats for the player under the cursor, shown as the power, skill and react bars.
            this.drawPlayerStats(graphics, 0, 68, SoccerScreen.teams[0].getPlayer((byte)(this.cursor - 2)).getPower(), SoccerScreen.teams[0].getPlayer((byte)(this.cursor - 2)).getAccuracy(), SoccerScreen.teams[0].getPlayer((byte)(this.cursor - 2)).getSpeed(), 7298);
        }
    }
    
    private void handleHelpKey(final int n) {
        // Keys that arrive while the help screen is painting are dropped.
        if (this.overlayActive) {
            this.repaintRequested = false;
            return;
        }
        int n2 = this.getGameAction(n);
        if (n == -6) {
            n2 = 8;
        }
        switch (n2) {
            case 8: {
                this.changeState((byte)100);
                this.repaintRequested = false;
                break;
            }
            case 1: {
                this.helpUpPressed = true;
                this.helpDownPressed = false;
                // Scrolling moves 17 pixels, one help row, per press. It stays between 0 and -119,
                // which is seven rows.
                SoccerScreen.helpScroll += 17;
                if (SoccerScreen.helpScroll > 0) {
                    SoccerScreen.helpScroll = 0;
                }
                break;
            }
            case 6: {
                this.helpDownPressed = true;
                this.helpUpPressed = false;
                SoccerScreen.helpScroll -= 17;
                if (SoccerScreen.helpScroll < -119) {
                    SoccerScreen.helpScroll = -119;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Release clears the pressed arrow and repaints it in the raised style.
     */
    private void handleHelpRelease(final int n) {
        if (this.overlayActive) {
            this.repaintRequested = false;
            return;
        }
        int n2 = this.getGameAction(n);
        if (n == -6) {
            n2 = 8;
        }
        switch (n2) {
            case 1: {
                this.helpUpPressed = false;
                this.repaintRequested = true;
                break;
            }
            case 6: {
                this.helpDownPressed = false;
                this.repaintRequested = true;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    private void updateIdle() {
        switch (this.subState) {
            default: {}
        }
    }
    
    private void drawHelp(final Graphics graphics) {
        this.overlayActive = true;
        this.drawOverlay(graphics, (byte)90);
        this.drawHelpContents(graphics);
        this.overlayActive = false;
    }
    
    private void drawOverlay(final Graphics graphics, final byte b) {
        if (this.transitionPending && this.state == b) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(16777215);
            graphics.fillRect(1, 1, 126, 14);
            graphics.fillRect(1, 16, 126, 110);
            graphics.setColor(38645);
            graphics.fillRect(2, 2, 125, 12);
            graphics.setColor(25505);
            graphics.drawLine(1, 14, 126, 14);
            graphics.setColor(5546924);
            graphics.drawLine(1, 126, 126, 126);
            graphics.drawLine(126, 17, 126, 125);
        }
    }
    
    private void drawHelpContents(final Graphics graphics) {
        // help rows are rendered off-screen, then copied into the window
        final Image image = Image.createImage(118, 109);
        final Graphics buffer = image.getGraphics();
        // The help rows and title are redrawn only on the first paint or while an arrow is held.
        // Other paints update just the scroll bar.
        if (this.transitionPending || this.helpUpPressed || this.helpDownPressed) {
            graphics.setColor(16777215);
            graphics.drawString("Help", 64, 3, 17);
            buffer.setColor(15007742);
            buffer.fillRect(0, 0, image.getWidth(), image.getHeight());
        }
        final int n = 120;
        final int n2 = 16;
        graphics.setColor(3855084);
        graphics.fillRect(n, n2, 127 - n, 127 - n2);
        graphics.setColor(550030);
        graphics.fillRect(n + 1, n2 + 8, 127 - n - 1, 127 - n2 - 16);
        // A pressed arrow is drawn one pixel lower and further right, and its highlight edge turns
        // black.
        graphics.setClip(((this.helpUpPressed ? 2 : 1) + n), ((this.helpUpPressed ? 3 : 2) + n2), this.arrowWidth, this.arrowHeight);
        graphics.drawImage(SoccerScreen.arrowImage, ((this.helpUpPressed ? 2 : 1) + n), ((this.helpUpPressed ? 3 : 2) + n2), 20);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(this.helpUpPressed ? 0 : 13172735);
        graphics.drawLine(n, n2, n + 6, n2);
        graphics.drawLine(n, n2, n, n2 + 6);
        graphics.setClip(((this.helpDownPressed ? 2 : 1) + n), ((this.helpDownPressed ? 107 : 106) + n2), this.arrowWidth, this.arrowHeight);
        graphics.drawImage(SoccerScreen.arrowImage, ((this.helpDownPressed ? 2 : 1) + n) - this.arrowWidth, ((this.helpDownPressed ? 107 : 106) + n2), 20);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(this.helpDownPressed ? 0 : 13172735);
        graphics.drawLine(n, n2 + 104, n + 6, n2 + 104);
        graphics.drawLine(n, n2 + 104, n, n2 + 110);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.drawRect(n, n2 + 7, 127 - n, 127 - n2 - 14 - 1);
        // The thumb moves from y = 24 at the top to y = 42 at scroll -119.
        final int n3 = n2 + 8 + 18 * -SoccerScreen.helpScroll / 119;
        graphics.setColor(13172735);
        graphics.drawLine(n, n3, n + 6, n3);
        graphics.drawLine(n, n3, n, n3 + 76);
        graphics.setColor(3855084);
        graphics.fillRect(n + 1, n3 + 1, 6, 76);
        graphics.setColor(0);
        graphics.drawLine(n, n3 + 77, n + 6, n3 + 77);
        if (this.transitionPending || this.helpUpPressed || this.helpDownPressed) {
            final int n4 = 25;
            final int n5 = SoccerScreen.helpScroll + 3;
            final int n6 = 52;
            final int n7 = 17;
            final int width = SoccerScreen.helpButtonImage.getWidth();
            final int height = SoccerScreen.helpButtonImage.getHeight();
            final int charHeight = SoccerMIDlet.getFrameHeight((byte)0);
            // The digit strip has 11 frames. Row b uses frame b.
            final int n8 = SoccerScreen.helpDigitsImage.getWidth() / 11;
            final int height2 = SoccerScreen.helpDigitsImage.getHeight();
            final int n9 = n4 - n8 / 2 - 1;
            buffer.setColor(0);
            final String[][] array = { { "go upperleft", "" }, { "go upwards", "" }, { "go upperright", "" }, { "go left", "" }, { "shoot or", "slide tackle" }, { "go right", "" }, { "go lowerleft", "" }, { "go downwards", "" }, { "go lowerright", "" }, { "pass or", "change player" }, { "shoot or", "slide tackle" }, { "curve left", "" }, { "curve right", "" } };
            for (byte b = 0; b < 11; ++b) {
                // A row is drawn only if any part of its 17-pixel height falls inside the
                // 109-pixel buffer.
                if (n5 + b * n7 > -17 && n5 + b * n7 < 126) {
                    buffer.drawImage(SoccerScreen.helpButtonImage, n4, n5 + b * n7, 17);
                    buffer.setClip(n9, n5 + b * n7 + 4, n8, height2);
                    buffer.drawImage(SoccerScreen.helpDigitsImage, n9 - b * n8, n5 + b * n7 + 4, 20);
                    buffer.setClip(0, 0, image.getWidth(), image.getHeight());
                    // Rows 4, 9 and 10 have two-line captions. The others are centred on the
                    // button.
                    if (b < 9 && b != 4) {
                        SoccerMIDlet.drawText(buffer, array[b][0], n6, n5 + b * n7 + (height - charHeight) / 2, 4);
                    }
                    else {
                        SoccerMIDlet.drawText(buffer, array[b][0], n6, n5 + b * n7 + 2, 4);
                        SoccerMIDlet.drawText(buffer, array[b][1], n6, n5 + b * n7 + 2 + charHeight + 1, 4);
                    }
                }
            }
            // the two curve rows show a key combination
            if (n5 + 11 * n7 > -17 && n5 + 11 * n7 < 126) {
                buffer.drawImage(SoccerScreen.helpButtonImage, n4 - 3 - width / 2, n5 + 11 * n7, 17);
                buffer.setClip(n9 - 3 - width / 2, n5 + 11 * n7 + 4, n8, height2);
                buffer.drawImage(SoccerScreen.helpDigitsImage, n9 - 3 - width / 2 - 10 * n8, n5 + 11 * n7 + 4, 20);
                buffer.setClip(0, 0, image.getWidth(), image.getHeight());
                buffer.drawLine(n4 - 2, n5 + 11 * n7 + height / 2, n4 + 2, n5 + 11 * n7 + height / 2);
                buffer.drawLine(n4, n5 + 11 * n7 + height / 2 - 2, n4, n5 + 11 * n7 + height / 2 + 2);
                buffer.drawImage(SoccerScreen.helpButtonImage, n4 + 4 + width / 2, n5 + 11 * n7, 17);
                buffer.setClip(n9 + 4 + width / 2, n5 + 11 * n7 + 4, n8, height2);
                buffer.drawImage(SoccerScreen.helpDigitsImage, n9 + 4 + width / 2 - 3 * n8, n5 + 11 * n7 + 4, 20);
                buffer.setClip(0, 0, image.getWidth(), image.getHeight());
                SoccerMIDlet.drawText(buffer, array[11][0], n6, n5 + 11 * n7 + (height - charHeight) / 2, 4);
            }
            if (n5 + 12 * n7 > -17 && n5 + 12 * n7 < 126) {
                buffer.drawImage(SoccerScreen.helpButtonImage, n4 - 3 - width / 2, n5 + 12 * n7, 17);
                buffer.setClip(n9 - 3 - width / 2, n5 + 12 * n7 + 4, n8, height2);
                buffer.drawImage(SoccerScreen.helpDigitsImage, n9 - 3 - width / 2 - 10 * n8, n5 + 12 * n7 + 4, 20);
                buffer.setClip(0, 0, image.getWidth(), image.getHeight());
                buffer.drawLine(n4 - 2, n5 + 12 * n7 + height / 2, n4 + 2, n5 + 12 * n7 + height / 2);
                buffer.drawLine(n4, n5 + 12 * n7 + height / 2 - 2, n4, n5 + 12 * n7 + height / 2 + 2);
                buffer.drawImage(SoccerScreen.helpButtonImage, n4 + 4 + width / 2, n5 + 12 * n7, 17);
                buffer.setClip(n9 + 4 + width / 2, n5 + 12 * n7 + 4, n8, height2);
                buffer.drawImage(SoccerScreen.helpDigitsImage, n9 + 4 + width / 2 - 5 * n8, n5 + 12 * n7 + 4, 20);
                buffer.setClip(0, 0, image.getWidth(), image.getHeight());
                SoccerMIDlet.drawText(buffer, array[12][0], n6, n5 + 12 * n7 + (height - charHeight) / 2, 4);
            }
            // The buffer is copied below the title bar at (2,17).
            graphics.drawImage(image, 2, 17, 20);
            this.transitionPending = false;
        }
    }
    
    private void handleAboutKey(final int n) {
        if (this.overlayActive) {
            this.repaintRequested = false;
            return;
        }
        int n2 = this.getGameAction(n);
        if (n == -6) {
            n2 = 8;
        }
        switch (n2) {
            case 8: {
                this.changeState((byte)100);
                this.repaintRequested = false;
                break;
            }
            default: {}
        }
    }
    
    private void drawAbout(final Graphics graphics) {
        this.overlayActive = true;
        this.drawOverlay(graphics, (byte)102);
        this.drawAboutText(graphics);
        this.overlayActive = false;
    }
    
    /**
     * The text is redrawn on every paint, but the background only on the first one.
     */
    private void drawAboutText(final Graphics graphics) {
        if (this.transitionPending) {
            graphics.setColor(16777215);
            graphics.drawString("About", 64, 3, 17);
            graphics.setColor(15007742);
            graphics.fillRect(0, 16, 128, 112);
        }
        final Font font = graphics.getFont();
        graphics.setFont(Font.getFont(64, 0, 8));
        graphics.setColor(0);
        graphics.drawString("Studio Gamma", 3, 20, 20);
        graphics.drawString("Dream Team Soccer", 3, 35, 20);
        graphics.drawString("v. 1.00", 3, 50, 20);
        graphics.drawString("Program by Studio Gamma", 3, 65, 20);
        graphics.drawString("(c) Studio Gamma 2003.", 3, 80, 20);
        graphics.drawString("All rights reserved.", 3, 95, 20);
        graphics.setFont(font);
    }
    
    private void handleSoundKey(final int n) {
        int n2 = this.getGameAction(n);
        if (n == -6) {
            n2 = 8;
        }
        switch (n2) {
            case 6: {
                ++this.cursor;
                if (this.cursor >= 3) {
                    this.cursor = 2;
                    break;
                }
                break;
            }
            case 1: {
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = 0;
                    break;
                }
                break;
            }
            case 8: {
                switch (this.cursor) {
                    case 1: {
                        SoundStore.vibrationEnabled = !SoundStore.vibrationEnabled;
                        break;
                    }
                    case 0: {
                        SoundStore.soundEnabled = !SoundStore.soundEnabled;
                        break;
                    }
                    case 2: {
                        // Back returns to the main menu only when parentScreen is null.
                        if (this.parentScreen == null) {
                            this.changeState((byte)100);
                            break;
                        }
                        break;
                    }
                }
                // Sound and vibration flags are stored on every FIRE.
                SoccerMIDlet.recordStore.setValue("SOUND", "" + SoundStore.soundEnabled);
                SoccerMIDlet.recordStore.setValue("VIBRATION", "" + SoundStore.vibrationEnabled);
                SoccerMIDlet.recordStore.save();
                break;
            }
        }
    }
    
    private void drawSoundMenu(final Graphics graphics) {
        final int n = 0;
        final int drawMenuBox = this.drawMenuBox(graphics, 3, this.transitionPending && this.state == 101);
        SoccerMIDlet.drawText(graphics, "Sound " + (SoundStore.soundEnabled ? "On" : "Off"), 64, drawMenuBox + 5 + 5 + n * 10, 1);
        SoccerMIDlet.drawText(graphics, "Vibration " + (SoundStore.vibrationEnabled ? "On" : "Off"), 64, drawMenuBox + 5 + 5 + 10 + n * 10, 1);
        SoccerMIDlet.drawText(graphics, "Back", 64, drawMenuBox + 5 + 5 + 20 + n * 10, 1);
    }
    
    /**
     * Splash constructor. It shows the company or title picture, and the worker thread loads data
     * and then calls finishIntro.
     */
    public SoccerScreen(final boolean companyIntro) {
        super();
        this.splashMode = true;
        this.hidden = false;
        this.loadDone = false;
        this.inputEnabled = false;
        this.companyIntro = companyIntro;
        if (this.companyIntro) {
            SoccerScreen.panelImage = SoccerMIDlet.loadImage("/company.png");
            SoccerMIDlet.soundPlayer.playMusic();
        }
        else {
            SoccerScreen.panelImage = SoccerMIDlet.loadImage("/logo.png");
            SoccerMIDlet.soundPlayer.resumeMusic();
        }
        this.inputEnabled = true;
        new Thread(this).start();
    }
    
    /**
     * Runs once. The hidden flag marks it done, and it is skipped if the canvas was hidden first.
     * It waits for loading, polling every 100 ms.
     */
    public synchronized void finishIntro() {
        if (!this.hidden) {
            this.hidden = true;
            while (!this.loadDone) {
                try {
                    Thread.sleep(100L);
                }
                catch (Exception ex) {}
            }
            // The company splash leads to the title splash, and the title splash starts the game
            // and opens the main menu.
            if (this.companyIntro) {
                Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerScreen(false));
            }
            else {
                SoccerMIDlet.soundPlayer.stopMusic(0);
                Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerScreen((byte)100));
            }
        }
    }
    
    static {
        // The seed is the clock, so team draws differ between runs.
        SoccerScreen.random = new Random(System.currentTimeMillis());
        SoccerScreen.helpScroll = 0;
    }
}
