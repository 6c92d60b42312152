/*
 * Runs the game's menus, team selection, tournament tables, formation editor, help and about
 * pages, and the start-up splash screens on a 128x128 full-screen canvas. The byte field state
 * picks which draw method paint calls and which handler keyPressed calls. changeState swaps the
 * state, loads or frees that screen's images and, for loading states, starts a worker thread whose
 * run loop calls updateState, which works through updateLoad steps and then moves on to the next
 * state. The cup and league data live in static arrays shared by every instance, are written to
 * and read from SoccerMIDlet.recordStore by saveGame and loadGame, and are reset by prepareState
 * before a state is entered. The second constructor instead runs in splash mode: it shows one
 * image while a thread loads assets, then finishIntro replaces it with the next screen.
 */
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
 * One instance is the current menu screen; going back to the start builds a new instance in
 * loading state 10 and makes it current, while the static tournament fields carry over.
 */
class SoccerScreen extends FullCanvas implements Runnable
{
    /**
     * Length of a whole match in minutes, 1 to 9 from the settings menu, 5 when "TM" is missing or
     * empty; a practice match gets matchMinutes * 60 * 1000 ms and each league or cup half gets
     * half of that.
     */
    private static byte matchMinutes;
    /**
     * Read from "CS" in the constructor; a missing value counts as true, and any stored value
     * other than "true" counts as false.
     */
    public static boolean changeSides;
    /**
     * Set to each new screen that key handlers create at state 10 and make current.
     */
    public static SoccerScreen mainMenu = null;
    /**
     * Only ever set to null in this class; the sound menu's Back item returns to the main menu
     * only while it is null, and state 101 loads the logo only while it is null.
     */
    private Displayable parentScreen;
    public static Random random;
    /**
     * Screen code that paint, keyPressed and updateState switch on, for example 11 competition
     * menu, 20 team select, 30 table, 40 and 50 formation editor, 90 help, 100 main menu.
     */
    private byte state;
    /**
     * Reset to 0 by every changeState; team select uses 0 while the player picks a team and 1
     * while the computer's team is picked.
     */
    private byte subState;
    /**
     * Loading bar fill from 0 to 100, drawn by drawLoadingScreen.
     */
    private byte progress;
    /**
     * Set by each changeState and cleared by the draw methods that paint a full background only on
     * the first paint after the change.
     */
    private boolean transitionPending;
    /**
     * Loop condition of the worker; stopThread clears it and startThread starts a new worker only
     * while it is false.
     */
    private boolean running;
    /**
     * changeState sets it to 0 for loading states, so the run loop stops itself after one
     * updateState pass.
     */
    private byte runMode;
    /**
     * True for the duration of changeState; paint yields until it is false again.
     */
    private boolean paintBlocked;
    /**
     * Cleared at the start of changeState and set again only by states that take keys, so loading
     * screens ignore keys.
     */
    private boolean inputEnabled;
    /**
     * keyPressed sets it before calling a handler; handlers that hand the display to another
     * screen clear it so this canvas is not repainted.
     */
    private boolean repaintRequested;
    private byte fontHeight;
    /**
     * Selected menu row, flag index 0 to 31 on the team grid, or formation row 0 to 12, depending
     * on state.
     */
    private byte cursor;
    /**
     * Cursor of the practice menu: 0 plays a match, 1 a penalty shoot-out.
     */
    public static byte gameMode;
    /**
     * First league row shown; handleTableKey keeps it between 0 and 11 so five rows of sixteen
     * fit.
     */
    private byte tableScroll;
    /**
     * Slot 0 holds the player's side, slot 1 the computer's; null until a loading state builds it.
     */
    private static Formation[] teams;
    /**
     * Cursor index taken from the competition menu: 0 cup, 1 league, 2 practice, 3 settings, 4
     * back; loadGame sets -1 when no value is stored.
     */
    public static byte competitionType;
    public static boolean secondHalf;
    public static boolean goldenGoal;
    private static byte score1;
    private static byte score2;
    /**
     * Team indices 0 to 31 of the current pairing; the same index picks a flag-sheet cell and
     * country data in Formation.
     */
    private static byte team1;
    private static byte team2;
    public static byte[] colors;
    private static byte[] scores;
    /**
     * Sixteen team indices; slot 0 is set to the player's own pick, and consecutive pairs (0,1),
     * (2,3) and so on are the first cup round.
     */
    private static byte[] teamOrder;
    /**
     * wins, draws and losses are indexed by position in teamOrder, not by team index, so only the
     * first 16 of their 32 entries are used.
     */
    private static byte[] wins;
    private static byte[] draws;
    private static byte[] losses;
    /**
     * Cup bracket: slots 0-7 hold first-round winners, 8-11 the next round, 12-13 the round after,
     * 14 the champion; undecided slots hold -1.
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
    /**
     * Vertical offset of the help rows, from 0 down to -119 in steps of 17; static, so it is reset
     * by entering state 90.
     */
    private static int helpScroll;
    /**
     * Width of one arrow frame: arrow.png is cut into 4 frames, scrollarrow.png into 2.
     */
    private int arrowWidth;
    private int arrowHeight;
    /**
     * Order matters: handleMainMenuKey switches on the cursor index, so 0 is new game and 5 is
     * exit.
     */
    private String[] mainMenuItems = { "New Game", "Continue", "Settings", "Help", "About", "Exit" };
    /**
     * The selected index becomes competitionType, so reordering these entries changes which
     * competition starts.
     */
    private String[] modeItems = { "Advanced World Cup", "World League", "Practice", "Match Setting", "Back" };
    private String[] matchTypeItems = { "Match", "PenaltyShootout", "Back" };
    public static final String[] pauseItems = { "Resume game", "Settings", "Back to title" };
    /**
     * Set on a help UP or DOWN press and cleared on release; while set, the arrow is drawn offset
     * and the help rows are redrawn.
     */
    private boolean helpUpPressed;
    private boolean helpDownPressed;
    /**
     * True only while drawHelp or drawAbout is painting; the help and about key handlers drop keys
     * during that time.
     */
    private boolean overlayActive;
    /**
     * Chooses which splash is shown and which assets the splash thread loads.
     */
    private boolean companyIntro;
    /**
     * Set by hideNotify and by finishIntro; finishIntro does its work only while it is still
     * false, so the splash advances once.
     */
    private boolean hidden;
    /**
     * Set by the splash thread after its assets are loaded; finishIntro waits for it.
     */
    private boolean loadDone;
    /**
     * Set only by the splash constructor; makes paint, keyPressed and run take their splash paths.
     */
    private boolean splashMode;
    
    /**
     * Reads the match settings from the record store and enters nextState after prepareState has
     * reset data and possibly remapped it, for example 70 to 25 or 60.
     */
    SoccerScreen(final byte nextState) {
        super();
        this.splashMode = false;
        String value = SoccerMIDlet.recordStore.getValue("TM");
        SoccerScreen.matchMinutes = ((value == null || value.equals("")) ? 5 : Byte.parseByte(value));
        value = SoccerMIDlet.recordStore.getValue("CS");
        SoccerScreen.changeSides = (value == null || value.equals("true"));
        SoccerScreen.goldenGoal = false;
        // Height of the small plain system font (face 0, style 0, size 8).
        this.fontHeight = (byte)Font.getFont(0, 0, 8).getHeight();
        this.changeState(this.prepareState(nextState));
    }
    
    /**
     * Resets the shared fields for the state about to be entered and returns the state to use;
     * only 70 is remapped, all other codes come back unchanged.
     */
    private byte prepareState(final byte state) {
        byte next = state;
        switch (state) {
            // New game: resetData(true) wipes every table and teams is dropped so the next loading
            // builds fresh Formations.
            case 10: {
                SoccerScreen.helpButtonImage = null;
                SoccerScreen.helpDigitsImage = null;
                SoccerScreen.arrowImage = null;
                SoccerScreen.digitsImage = null;
                SoccerScreen.secondHalf = false;
                this.cursor = 0;
                resetData(true);
                SoccerScreen.teams = null;
                break;
            }
            // Resume: resetData(false) keeps the arrays loadGame just filled and only allocates
            // those that were missing; a save taken in the second half resumes at 60, otherwise at
            // 25.
            case 70: {
                SoccerScreen.helpButtonImage = null;
                SoccerScreen.helpDigitsImage = null;
                SoccerScreen.arrowImage = null;
                this.cursor = 0;
                resetData(false);
                // A fresh two-slot array with empty entries, so state 60 loading builds both
                // Formations from the saved team indices.
                SoccerScreen.teams = new Formation[2];
                if (SoccerScreen.secondHalf) {
                    next = 60;
                    break;
                }
                next = 25;
                break;
            }
            // Before a table screen: resetData(false) leaves results in place and the existing
            // Formations are kept.
            case 25: {
                SoccerScreen.secondHalf = false;
                this.cursor = 0;
                resetData(false);
                if (SoccerScreen.teams == null) {
                    SoccerScreen.teams = new Formation[2];
                    break;
                }
                break;
            }
            // Entering the main menu or about page drops the teams and the help and digit images,
            // and clears secondHalf.
            case 100:
            case 102: {
                SoccerScreen.helpButtonImage = null;
                SoccerScreen.helpDigitsImage = null;
                SoccerScreen.arrowImage = null;
                SoccerScreen.digitsImage = null;
                SoccerScreen.secondHalf = false;
                this.cursor = 0;
                SoccerScreen.teams = null;
                break;
            }
            // Second-half loading keeps any Formations still held so cards and substitutions made
            // in the first half survive.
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
        return next;
    }
    
    /**
     * Joins the values with commas for the record store, for example {3,-1,7} gives "3,-1,7"; null
     * gives "".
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
     * Inverse of bytesToString: "3,-1,7" is split at each comma and each piece parsed with
     * Byte.parseByte, giving {3,-1,7}; loadGame calls it only with non-empty strings.
     */
    private static byte[] stringToBytes(final String s) {
        byte[] array = null;
        final Vector vector = new Vector(32);
        if (s == "") {
            return array;
        }
        int start = 0;
        int comma;
        while ((comma = s.indexOf(",", start)) != -1) {
            vector.addElement(s.substring(start, comma));
            start = comma + 1;
        }
        // The text after the last comma is the final element, so "5" with no comma gives a
        // one-element array.
        vector.addElement(s.substring(start));
        array = new byte[vector.size()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = Byte.parseByte((String)vector.elementAt(i));
        }
        return array;
    }
    
    /**
     * Writes every tournament field under its own key as text, booleans as "true" or "false", then
     * commits with save; loadGame reads the same keys back.
     */
    public static void saveGame() {
        SoccerMIDlet.recordStore.setValue("Half", "" + SoccerScreen.secondHalf);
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
     * Restores what saveGame wrote; a missing boolean reads as false, a missing "CT" as -1,
     * missing numbers as 0 and missing arrays as null, which resetData(false) later replaces with
     * fresh arrays.
     */
    public static void loadGame() {
        String value = SoccerMIDlet.recordStore.getValue("Half");
        SoccerScreen.secondHalf = (value != null && !value.equals("false"));
        value = SoccerMIDlet.recordStore.getValue("GG");
        SoccerScreen.goldenGoal = (value != null && !value.equals("false"));
        value = SoccerMIDlet.recordStore.getValue("CT");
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
     * With all set, every table is reallocated empty; otherwise only null tables are allocated, so
     * data restored by loadGame is kept.
     */
    private static void resetData(final boolean all) {
        if (SoccerScreen.teamOrder == null || all) {
            SoccerScreen.teamOrder = new byte[16];
        }
        if (SoccerScreen.colors == null || all) {
            SoccerScreen.colors = new byte[2];
        }
        if (SoccerScreen.wins == null || all) {
            SoccerScreen.wins = new byte[32];
        }
        if (SoccerScreen.draws == null || all) {
            SoccerScreen.draws = new byte[32];
        }
        if (SoccerScreen.losses == null || all) {
            SoccerScreen.losses = new byte[32];
        }
        if (SoccerScreen.cupProgress == null || all) {
            SoccerScreen.cupProgress = new byte[16];
            // -1 marks a bracket slot that has not been decided yet
            for (int i = 0; i < 16; ++i) {
                SoccerScreen.cupProgress[i] = -1;
            }
        }
    }
    
    /**
     * Performs one numbered step of the current loading state and advances progress; updateState
     * calls it with steps 0 to 2 for states 10, 25 and 60 and steps 0 to 1 for state 35,
     * repainting after each.
     */
    public void updateLoad(final byte step) {
        switch (this.state) {
            case 10: {
                switch (step) {
                    case 0: {
                        // Inside case 10 the state is 10, so these steps give 40, 80 and 100.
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
                        // arrow.png holds four frames side by side; arrowHeight is the full
                        // height.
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
                // prepareState(25) leaves teams non-null, but a null array is still replaced here
                // before slots are filled.
                if (SoccerScreen.teams == null) {
                    SoccerScreen.teams = new Formation[2];
                }
                switch (step) {
                    case 0: {
                        // Slot 0 is built with false and slot 1 with true, the same split used by
                        // states 35 and 60.
                        SoccerScreen.teams[0] = new Formation(false);
                        // In state 25 these steps reach 20, 40 and 60; updateState sets 100 after
                        // it has simulated the other matches.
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
                switch (step) {
                    case 0: {
                        // Only missing Formations are created, so a resumed game gets new ones and
                        // a running game keeps its own.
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
                        final int cellWidth = SoccerScreen.flagsImage.getWidth() / 8;
                        final int cellHeight = SoccerScreen.flagsImage.getHeight() / 4;
                        Image img = DirectUtils.createImage(cellWidth, cellHeight, 0);
                        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(img.getGraphics());
                        // A team that is already loaded keeps its cards and substitutions.
                        if (SoccerScreen.teams[0].getTeamIndex() == -1) {
                            SoccerScreen.teams[0].loadTeam(SoccerScreen.team1);
                        }
                        // The sheet is drawn shifted by minus the cell's offset so the wanted cell
                        // lands at 0,0 of the one-cell image; team 13 is column 5, row 1, so the
                        // shift is -5 cell widths and -1 cell height.
                        directGraphics.drawImage(SoccerScreen.flagsImage, -(SoccerScreen.team1 % 8) * cellWidth, -SoccerScreen.team1 / 8 * cellHeight, 20, 0);
                        SoccerScreen.teams[0].setFlagImage(img);
                        try {
                            Thread.sleep(1000L);
                        }
                        catch (Exception ex) {}
                        // A new blank image is made for the second team so the two Formations do
                        // not share one flag image.
                        img = DirectUtils.createImage(cellWidth, cellHeight, 0);
                        directGraphics = DirectUtils.getDirectGraphics(img.getGraphics());
                        if (SoccerScreen.teams[1].getTeamIndex() == -1) {
                            SoccerScreen.teams[1].loadTeam(SoccerScreen.team2);
                        }
                        directGraphics.drawImage(SoccerScreen.flagsImage, -(SoccerScreen.team2 % 8) * cellWidth, -SoccerScreen.team2 / 8 * cellHeight, 20, 0);
                        SoccerScreen.teams[1].setFlagImage(img);
                        // Leaving help frees arrowImage, so it is reloaded here if needed before
                        // the formation screen draws arrows.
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
            // Builds both sides fresh for each match from team1 and team2 and gives each its own
            // flag image; progress ends at 80 and updateState then leaves the state.
            case 35: {
                // flagsImage is loaded by changeState when entering state 20 or 30, the screens
                // that lead to state 35.
                final int cellWidth = SoccerScreen.flagsImage.getWidth() / 8;
                final int cellHeight = SoccerScreen.flagsImage.getHeight() / 4;
                Image img = DirectUtils.createImage(cellWidth, cellHeight, 0);
                DirectGraphics directGraphics = DirectUtils.getDirectGraphics(img.getGraphics());
                if (SoccerScreen.teams == null) {
                    SoccerScreen.teams = new Formation[2];
                }
                switch (step) {
                    case 0: {
                        SoccerScreen.teams[0] = new Formation(false);
                        SoccerScreen.teams[0].loadTeam(SoccerScreen.team1);
                        directGraphics.drawImage(SoccerScreen.flagsImage, -(SoccerScreen.team1 % 8) * cellWidth, -SoccerScreen.team1 / 8 * cellHeight, 20, 0);
                        SoccerScreen.teams[0].setFlagImage(img);
                        this.progress = 40;
                        break;
                    }
                    case 1: {
                        SoccerScreen.teams[1] = new Formation(true);
                        SoccerScreen.teams[1].loadTeam(SoccerScreen.team2);
                        directGraphics.drawImage(SoccerScreen.flagsImage, -(SoccerScreen.team2 % 8) * cellWidth, -SoccerScreen.team2 / 8 * cellHeight, 20, 0);
                        SoccerScreen.teams[1].setFlagImage(img);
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
     * Loads the flag sheet once into a mutable image so that a cell can later be painted over;
     * later calls do nothing while flagsImage is set.
     */
    private void loadFlags() {
        if (SoccerScreen.flagsImage == null) {
            final Image sheet = SoccerMIDlet.loadImage("/flags.png");
            final int width = sheet.getWidth();
            final int height = sheet.getHeight();
            // A mutable copy is needed because a decoded image cannot be drawn into in MIDP.
            SoccerScreen.flagsImage = Image.createImage(width, height);
            final Graphics graphics = SoccerScreen.flagsImage.getGraphics();
            graphics.drawImage(sheet, 0, 0, 20);
            SoccerScreen.rcIcon = SoccerMIDlet.loadImage("/funflag.png");
            // One opaque black image the size of one flag cell.
            SoccerScreen.iconShadowImage = DirectUtils.createImage(width / 8, height / 4, 0xFF000000);
            if (SoundStore.rcEnabled) {
                // When SoundStore.rcEnabled is set, the cell at column 5, row 0 is painted over with
                // a second flag. rcEnabled is set after the player wins a competition.
                graphics.drawImage(SoccerScreen.rcIcon, width / 8 * 5, height / 4 * 0, 20);
            }
        }
    }
    
    /**
     * Called by the system or by refreshScreen; it waits out any state change, sets the bold-free
     * proportional small font, then draws the screen that matches state.
     */
    public void paint(final Graphics graphics) {
        System.gc();
        // changeState clears images and sets state in several steps, so painting waits here until
        // it is done.
        while (this.paintBlocked) {
            try {
                Thread.yield();
            }
            catch (Exception ex) {}
        }
        graphics.setFont(Font.getFont(64, 0, 8));
        // In splash mode the image is drawn centred once and then released, so later paints leave
        // the screen as it is.
        if (this.splashMode) {
            if (SoccerScreen.panelImage != null) {
                graphics.drawImage(SoccerScreen.panelImage, 64, 64, 3);
                SoccerScreen.panelImage = null;
            }
            return;
        }
        // The loading states share one drawing; 40 and 50 share the formation editor.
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
     * Synchronized with stopThread; the running check keeps a second worker from starting while
     * one is running.
     */
    public synchronized void startThread() {
        if (!this.running) {
            this.running = true;
            new Thread(this).start();
        }
    }
    
    /**
     * Clears the loop flag and sleeps 100 ms so a running loop can see it before the caller goes
     * on.
     */
    public synchronized void stopThread() {
        this.running = false;
        try {
            Thread.sleep(100L);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Marking the canvas hidden makes a pending finishIntro skip its screen change.
     */
    protected void hideNotify() {
        this.hidden = true;
        this.stopThread();
    }
    
    protected void showNotify() {
    }
    
    /**
     * Keys are ignored in splash mode, while a loading state is shown, and, except for the right
     * soft key check, while input is disabled.
     */
    protected void keyPressed(final int keyCode) {
        if (this.splashMode) {
            return;
        }
        if (this.state == 25 || this.state == 35 || this.state == 60 || this.state == 65) {
            return;
        }
        // The right soft key exits on the main menu. Anywhere else it returns to
        // the main menu, but only while input is enabled.
        if (keyCode == KEY_SOFTKEY2) {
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
        // Handlers that set a different Displayable clear this so refreshScreen is not called on
        // the old canvas.
        this.repaintRequested = true;
        if (this.inputEnabled) {
            switch (this.state) {
                case 11: {
                    this.handleModeKey(keyCode);
                    break;
                }
                case 20: {
                    this.handleTeamSelectKey(keyCode);
                    break;
                }
                case 30: {
                    this.handleTableKey(keyCode);
                    break;
                }
                case 40:
                case 50: {
                    this.handleFormationKey(keyCode);
                    break;
                }
                case 101: {
                    this.handleSoundKey(keyCode);
                    break;
                }
                case 100: {
                    this.handleMainMenuKey(keyCode);
                    break;
                }
                case 90: {
                    this.handleHelpKey(keyCode);
                    break;
                }
                case 12: {
                    this.handleMatchTypeKey(keyCode);
                    break;
                }
                case 80: {
                    this.handleSettingsKey(keyCode);
                    break;
                }
                case 102: {
                    this.handleAboutKey(keyCode);
                    break;
                }
            }
        }
        if (this.repaintRequested) {
            this.refreshScreen();
        }
    }
    
    /**
     * Only the help screen reacts to releases, to draw a scroll arrow as no longer pressed.
     */
    protected void keyReleased(final int keyCode) {
        if (this.inputEnabled) {
            if (this.state == 90) {
                this.repaintRequested = false;
                this.handleHelpRelease(keyCode);
                if (this.repaintRequested) {
                    this.refreshScreen();
                }
            }
        }
    }
    
    /**
     * In normal mode the loop runs updateState and stops when runMode is 0, which changeState sets
     * for loading states, so each worker does one pass; in splash mode it loads assets and then
     * calls finishIntro.
     */
    public void run() {
        if (!this.splashMode) {
            while (this.running) {
                final long frameStart = System.currentTimeMillis();
                this.updateState();
                // A state change inside updateState may have started a new worker, which
                // stopThread here does not affect because startThread checks running before the
                // new thread reads it.
                if (this.runMode == 0 || !this.running) {
                    this.stopThread();
                    return;
                }
                this.refreshScreen();
                // keep roughly 15 frames per second
                final long wait = 66L - (System.currentTimeMillis() - frameStart);
                if (wait <= 0L) {
                    continue;
                }
                try {
                    Thread.sleep(wait);
                }
                catch (Exception ex) {}
            }
            return;
        }
        final long splashStart = System.currentTimeMillis();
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
        final long remaining = 3000L - (System.currentTimeMillis() - splashStart);
        if (remaining > 0L) {
            try {
                Thread.sleep(remaining);
            }
            catch (Exception ex) {}
        }
        // Hands over to the next screen only after both the loading and the minimum display time
        // are done.
        this.finishIntro();
    }
    
    /**
     * Blocks painting, stops the worker, sets the new state with input off, loads that state's
     * images and flags, frees images other states no longer need, then unblocks painting and
     * repaints except for states 20 and 30.
     */
    public void changeState(final byte state) {
        this.paintBlocked = true;
        final byte previousState = this.state;
        this.stopThread();
        this.state = state;
        this.subState = 0;
        this.inputEnabled = false;
        this.transitionPending = true;
        SoccerScreen.trophyImage = null;
        SoccerScreen.panelImage = null;
        switch (state) {
            // No break: state 10 loads the logo and then falls through to start the loading worker
            // like 25, 35 and 60.
            case 10: {
                if (SoccerScreen.logoImage == null) {
                    SoccerScreen.logoImage = SoccerMIDlet.loadImage("/logo.png");
                }
            }
            case 25:
            case 35:
            case 60: {
                // The worker's single updateState pass runs all of this state's loading steps.
                this.progress = 10;
                this.runMode = 0;
                this.startThread();
                break;
            }
            case 11:
            case 12:
            case 80: {
                // Menu states 11, 12 and 80 load the digit strip, which only the settings screen
                // draws.
                SoccerScreen.digitsImage = SoccerMIDlet.loadImage("/0to9b.png");
                this.inputEnabled = true;
                break;
            }
            case 20: {
                this.loadFlags();
                this.inputEnabled = true;
                break;
            }
            case 30: {
                this.loadFlags();
                // trophyImage was set to null above, so the cup image is loaded on every entry to
                // the table.
                if (SoccerScreen.trophyImage == null) {
                    SoccerScreen.trophyImage = SoccerMIDlet.loadImage("/cup.png");
                }
                // The league gets its own panel; cup and any other type use the cup panel.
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
                // Entering 50 marks the second half, which locks the jersey row in
                // handleFormationKey.
                SoccerScreen.secondHalf = true;
                this.cursor = 0;
                SoccerScreen.panelImage = SoccerMIDlet.loadImage("/court.png");
                this.inputEnabled = true;
                break;
            }
            case 90: {
                SoccerScreen.helpButtonImage = SoccerMIDlet.loadImage("/helpbut.png");
                SoccerScreen.helpDigitsImage = SoccerMIDlet.loadImage("/helpdigi.png");
                SoccerScreen.arrowImage = SoccerMIDlet.loadImage("/scrollarrow.png");
                // scrollarrow.png has two frames: up at the left, down at the right.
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
        // The logo is kept only for states whose menu box draws it, and help images are freed only
        // when leaving help, so repeated changes to the same state keep them.
        if (previousState != state) {
            if (state != 10 && state != 101 && state != 100 && state != 11 && state != 12 && state != 80) {
                SoccerScreen.logoImage = null;
            }
            if (previousState == 90) {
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
    
    /**
     * Frees the large panel image before the display is handed to a match screen.
     */
    public void clearPanel() {
        SoccerScreen.panelImage = null;
    }
    
    /**
     * serviceRepaints blocks until the pending paint has run, so callers see the screen updated on
     * return.
     */
    public void refreshScreen() {
        this.repaint();
        this.serviceRepaints();
    }
    
    // result: 0 = first team won, 1 = second team won, anything else = draw
    public static void recordResult(final byte result) {
        if (SoccerScreen.competitionType == 0) {
            byte slot;
            for (slot = 0; slot < SoccerScreen.cupProgress.length && SoccerScreen.cupProgress[slot] != -1; ++slot) {}
            SoccerScreen.cupProgress[slot] = ((slot > 7) ? SoccerScreen.cupProgress[(slot - 8) * 2 + result] : SoccerScreen.teamOrder[slot * 2 + result]);
        }
        else {
            // League: the result is credited to whichever teamOrder positions hold team1 and
            // team2; team1 wins on 0, team2 on 1, both draw on anything else.
            for (byte i = 0; i < SoccerScreen.teamOrder.length; ++i) {
                if (SoccerScreen.teamOrder[i] == SoccerScreen.team1) {
                    if (result == 0) {
                        ++SoccerScreen.wins[i];
                    }
                    else if (result == 1) {
                        ++SoccerScreen.losses[i];
                    }
                    else {
                        ++SoccerScreen.draws[i];
                    }
                }
                else if (SoccerScreen.teamOrder[i] == SoccerScreen.team2) {
                    if (result == 1) {
                        ++SoccerScreen.wins[i];
                    }
                    else if (result == 0) {
                        ++SoccerScreen.losses[i];
                    }
                    else {
                        ++SoccerScreen.draws[i];
                    }
                }
            }
        }
    }
    
    // returns a random value from 0 to n - 1
    public static int randomIndex(final int n) {
        int roll;
        do {
            roll = Math.abs(SoccerScreen.random.nextInt()) % (n + 1);
        } while (roll == 0);
        return roll - 1;
    }
    
    /**
     * Per-pass work of the worker. Loading states run their steps and then change state; 10 goes
     * to 11, 25 simulates the other teams' games and goes to 30, 60 goes to 50, and 35 starts a
     * practice match or goes to 40.
     */
    private void updateState() {
        switch (this.state) {
            case 10:
            case 25:
            case 60: {
                // A repaint after each step lets the loading bar show each progress value.
                for (byte step = 0; step < 3; ++step) {
                    this.updateLoad(step);
                    this.refreshScreen();
                }
                if (this.state == 10) {
                    this.changeState((byte)11);
                }
                else if (this.state == 25) {
                    // Cup: repeatedly finds the first undecided slot, works out its pairing and
                    // simulates it until the pairing has the player's team first. The player
                    // starts at teamOrder[0] and each winner slot it can reach is the first of the
                    // next pair, so it is never team2.
                    if (SoccerScreen.competitionType == 0) {
                        // simulate the other cup matches until the player's team is due
                        byte round;
                        do {
                            for (round = 0; round < SoccerScreen.cupProgress.length && SoccerScreen.cupProgress[round] != -1; ++round) {}
                            // Slot 15 is undecided only once slots 0-14 are filled, so this case
                            // means the cup is over; setting team1 to the player's team ends the
                            // loop. A player knocked out early is carried here as the remaining
                            // games are simulated.
                            if (round == SoccerScreen.cupProgress.length - 1) {
                                SoccerScreen.team1 = SoccerScreen.teamOrder[0];
                                SoccerScreen.team2 = SoccerScreen.teamOrder[SoccerScreen.teamOrder.length - 1];
                            }
                            else if (round > 7) {
                                SoccerScreen.team1 = SoccerScreen.cupProgress[(round - 8) * 2];
                                SoccerScreen.team2 = SoccerScreen.cupProgress[(round - 8) * 2 + 1];
                            }
                            else {
                                SoccerScreen.team1 = SoccerScreen.teamOrder[round * 2];
                                SoccerScreen.team2 = SoccerScreen.teamOrder[round * 2 + 1];
                            }
                            if (SoccerScreen.team1 != SoccerScreen.teamOrder[0]) {
                                final Formation teamA = new Formation(true);
                                final Formation teamB = new Formation(true);
                                teamA.setTeamIndex(SoccerScreen.team1);
                                teamB.setTeamIndex(SoccerScreen.team2);
                                // A simulated result is written through recordResult exactly as a
                                // played match would be.
                                recordResult(Match.compareTeams(teamA, teamB, false));
                            }
                        } while (SoccerScreen.team1 != SoccerScreen.teamOrder[0]);
                    }
                    else {
                        // played is the number of games the player's team has played. Each other
                        // position is paired with position + played when that index exists.
                        byte played = (byte)(SoccerScreen.wins[0] + SoccerScreen.draws[0] + SoccerScreen.losses[0]);
                        // With played = 2, positions 1 and 3, 2 and 4, up to 13 and 15 meet, while
                        // position 0 plays position 3 below.
                        for (byte position = 1; position < SoccerScreen.teamOrder.length; ++position) {
                            final byte opponent = (byte)(position + played);
                            if (opponent < SoccerScreen.teamOrder.length) {
                                SoccerScreen.team1 = SoccerScreen.teamOrder[position];
                                SoccerScreen.team2 = SoccerScreen.teamOrder[opponent];
                                final Formation teamA = new Formation(true);
                                final Formation teamB = new Formation(true);
                                teamA.setTeamIndex(SoccerScreen.team1);
                                teamB.setTeamIndex(SoccerScreen.team2);
                                recordResult(Match.compareTeams(teamA, teamB, true));
                            }
                        }
                        // After all 15 games played is 15, and dropping it to 14 keeps
                        // teamOrder[played + 1] inside the 16 slots.
                        if (played == SoccerScreen.teamOrder.length - 1) {
                            --played;
                        }
                        SoccerScreen.team1 = SoccerScreen.teamOrder[0];
                        SoccerScreen.team2 = SoccerScreen.teamOrder[played + 1];
                    }
                    // The bar is shown full before the table replaces it; changeState(30) does not
                    // repaint, hence the second refreshScreen.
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
                for (byte step = 0; step < 2; ++step) {
                    this.updateLoad(step);
                    this.refreshScreen();
                }
                // Practice goes straight into play; cup and league open the formation editor
                // first.
                if (SoccerScreen.competitionType == 2) {
                    this.clearPanel();
                    switch (SoccerScreen.gameMode) {
                        case 0: {
                            // When both sides share a kit the computer's kit index is moved up by
                            // one before the match starts.
                            if (SoccerScreen.teams[0].getKit() == SoccerScreen.teams[1].getKit()) {
                                SoccerScreen.teams[1].setKit((byte)(SoccerScreen.teams[1].getKit() + 1), (byte)1, false);
                            }
                            // Practice uses the whole match length in one run, while the formation
                            // screen passes half of it per half.
                            Display.getDisplay(SoccerMIDlet.instance).setCurrent(new Match(Match.MATCH_PRACTICE, SoccerScreen.teams[0], SoccerScreen.teams[1], SoccerScreen.matchMinutes * 60 * 1000, true, false));
                            break;
                        }
                        case 1: {
                            Display.getDisplay(SoccerMIDlet.instance).setCurrent(new PenaltyCanvas(SoccerScreen.teams[0], SoccerScreen.teams[1], (byte)0, false, null, null, false));
                            break;
                        }
                    }
                }
                else {
                    this.changeState((byte)40);
                }
                // The display now shows another screen, or changeState has already repainted, so
                // no further repaint is requested.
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
    
    /**
     * Picks the caption for the loading screen: team building in state 35 says it is organizing
     * the team.
     */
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
     * Fixed 128x128 layout. progress runs from 0 to 100.
     */
    public static void drawLoadingScreen(final Graphics graphics, final String text, final int progress) {
        // The background bands and the rounded bar frame are drawn at fixed coordinates.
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
        // The caption is centred on x = 64 with its bottom at y = 42 (anchor HCENTER | BOTTOM) in
        // the small plain font, then the caller's font is put back.
        SoccerMIDlet.drawOutlinedText(graphics, text, 64, 42, 0, 16777215, 33);
        graphics.setFont(font);
        // The bar is 41 pixels at progress 100; progress 40 gives 41 * 40 / 100 = 16 pixels.
        final int fillWidth = 41 * progress / 100;
        graphics.setColor(16768710);
        graphics.drawLine(32, 69, 32, 75);
        graphics.drawLine(32, 69, 32 + fillWidth, 69);
        graphics.setColor(16736079);
        graphics.fillRect(33, 70, fillWidth, 3);
        graphics.setColor(12648448);
        graphics.fillRect(33, 73, fillWidth, 3);
    }
    
    private int drawMenuBox(final Graphics graphics, final int itemCount, final boolean withLogo) {
        // The box is itemCount*10+15 pixels tall and is centred on y = 69. Six items give height 75
        // and top 32.
        final int top = 69 - (itemCount * 10 + 5 + 4 + 6) / 2;
        // The logo is drawn only on the first paint after a state change; later paints redraw just
        // the box over the same area.
        if (withLogo) {
            this.transitionPending = false;
            graphics.drawImage(SoccerScreen.logoImage, 64, 64, 3);
        }
        drawBox(graphics, itemCount, top, this.cursor);
        return top;
    }
    
    /**
     * Draws a menu box of itemCount rows starting at top and highlights row selected; row i's
     * highlight starts at top + 8 + i * 10, so with top 32 and selected 2 it starts at y = 60.
     */
    public static void drawBox(final Graphics graphics, final int itemCount, final int top, final byte selected) {
        graphics.setColor(0);
        graphics.fillRect(0, top, 128, itemCount * 10 + 5 + 4 + 6);
        graphics.setColor(38901);
        graphics.fillRect(1, top + 1, 126, itemCount * 10 + 5 + 4 + 6 - 3);
        graphics.setColor(7929855);
        graphics.drawLine(1, top, 126, top);
        graphics.drawLine(1, top + itemCount * 10 + 5 + 4 + 1, 126, top + itemCount * 10 + 5 + 4 + 1);
        graphics.setColor(0);
        graphics.drawLine(1, top + 3, 126, top + 3);
        graphics.setColor(8357512);
        graphics.drawLine(1, top + itemCount * 10 + 5 + 4, 126, top + itemCount * 10 + 5 + 4);
        graphics.setColor(11254976);
        graphics.fillRect(1, top + 4, 126, itemCount * 10 + 5);
        graphics.setColor(8357512);
        graphics.fillRect(1, selected * 10 + top + 5 + 5 - 2, 126, 9);
        graphics.setColor(16777215);
        graphics.fillRect(1, selected * 10 + top + 5 + 5 - 2, 125, 8);
        graphics.setColor(16742400);
        graphics.fillRect(2, selected * 10 + top + 5 + 5 - 1, 124, 7);
    }
    
    /**
     * UP and DOWN stop at the first and last row rather than wrapping; FIRE stores the row as
     * competitionType and routes from it.
     */
    private void handleModeKey(final int keyCode) {
        // The left soft key acts like FIRE in every menu.
        int action = this.getGameAction(keyCode);
        if (keyCode == KEY_SOFTKEY1) {
            action = FIRE;
        }
        switch (action) {
            case UP: {
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = 0;
                    break;
                }
                break;
            }
            case DOWN: {
                ++this.cursor;
                if (this.cursor >= this.modeItems.length) {
                    this.cursor = (byte)(this.modeItems.length - 1);
                    break;
                }
                break;
            }
            case FIRE: {
                SoccerScreen.competitionType = this.cursor;
                this.cursor = 0;
                // The last row is Back; the cursor was reset above, so the main menu opens with
                // its first row selected.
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
                // Cup and league both start with the team grid.
                this.changeState((byte)20);
                break;
            }
        }
    }
    
    private void drawCompetitionMenu(final Graphics graphics) {
        // The logo is drawn behind the box only while this state has just been entered.
        final int top = this.drawMenuBox(graphics, this.modeItems.length, this.transitionPending && this.state == 11);
        for (int i = 0; i < this.modeItems.length; ++i) {
            SoccerMIDlet.drawText(graphics, this.modeItems[i], 64, top + 5 + 5 + i * 10, 1);
        }
    }
    
    /**
     * Rows follow mainMenuItems: new game, continue, settings, help, about, exit.
     */
    private void handleMainMenuKey(final int keyCode) {
        int action = this.getGameAction(keyCode);
        if (keyCode == KEY_SOFTKEY1) {
            action = FIRE;
        }
        switch (action) {
            case UP: {
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = 0;
                    break;
                }
                break;
            }
            case DOWN: {
                ++this.cursor;
                if (this.cursor >= this.mainMenuItems.length) {
                    this.cursor = (byte)(this.mainMenuItems.length - 1);
                    break;
                }
                break;
            }
            case FIRE: {
                switch (this.cursor) {
                    case 2: {
                        this.cursor = 0;
                        this.parentScreen = null;
                        this.changeState((byte)101);
                        break;
                    }
                    case 1: {
                        // saveGame always writes "CT", so a missing or empty value means there is
                        // no save and Continue starts a new game instead.
                        final String value = SoccerMIDlet.recordStore.getValue("CT");
                        if (value == null || value.equals("")) {
                            this.changeState(this.prepareState((byte)10));
                            break;
                        }
                        loadGame();
                        // loadGame must run before prepareState(70), which keeps the loaded tables
                        // and picks the resume state from secondHalf.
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
        final int top = this.drawMenuBox(graphics, this.mainMenuItems.length, this.transitionPending && this.state == 100);
        for (int i = 0; i < this.mainMenuItems.length; ++i) {
            SoccerMIDlet.drawText(graphics, this.mainMenuItems[i], 64, top + 5 + 5 + i * 10, 1);
        }
    }
    
    /**
     * FIRE stores the row as gameMode; Back builds a new screen that restarts the menu flow from
     * loading state 10.
     */
    private void handleMatchTypeKey(final int keyCode) {
        int action = this.getGameAction(keyCode);
        if (keyCode == KEY_SOFTKEY1) {
            action = FIRE;
        }
        switch (action) {
            case UP: {
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = 0;
                    break;
                }
                break;
            }
            case DOWN: {
                ++this.cursor;
                if (this.cursor >= this.matchTypeItems.length) {
                    this.cursor = (byte)(this.matchTypeItems.length - 1);
                    break;
                }
                break;
            }
            case FIRE: {
                SoccerScreen.gameMode = this.cursor;
                if (this.cursor == 2) {
                    SoccerScreen.mainMenu = new SoccerScreen((byte)10);
                    Display.getDisplay(SoccerMIDlet.instance).setCurrent(SoccerScreen.mainMenu);
                    // This canvas is no longer shown, so it must not be repainted after the key.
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
        final int top = this.drawMenuBox(graphics, this.matchTypeItems.length, this.transitionPending && this.state == 12);
        for (int i = 0; i < this.matchTypeItems.length; ++i) {
            SoccerMIDlet.drawText(graphics, this.matchTypeItems[i], 64, top + 5 + 5 + i * 10, 1);
        }
    }
    
    /**
     * FIRE changes the selected setting and then saves both settings, including when Back is
     * chosen.
     */
    private void handleSettingsKey(final int keyCode) {
        int action = this.getGameAction(keyCode);
        if (keyCode == KEY_SOFTKEY1) {
            action = FIRE;
        }
        switch (action) {
            case DOWN: {
                ++this.cursor;
                if (this.cursor >= 3) {
                    this.cursor = 2;
                    break;
                }
                break;
            }
            case UP: {
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = 0;
                    break;
                }
                break;
            }
            case FIRE: {
                switch (this.cursor) {
                    case 0: {
                        ++SoccerScreen.matchMinutes;
                        // Minutes cycle 1 to 9: pressing at 9 gives 1.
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
                SoccerMIDlet.recordStore.setValue("TM", "" + SoccerScreen.matchMinutes);
                SoccerMIDlet.recordStore.setValue("CS", "" + SoccerScreen.changeSides);
                SoccerMIDlet.recordStore.save();
                break;
            }
        }
    }
    
    /**
     * Writes the caption with a gap where the current minute digit is cut out of the digit strip.
     */
    private void drawSettings(final Graphics graphics) {
        final int top = this.drawMenuBox(graphics, 3, this.transitionPending && this.state == 80);
        final int x = 64 - SoccerMIDlet.getTextWidth("Match Time   min.", (byte)0) / 2;
        SoccerMIDlet.drawText(graphics, "Match Time   min.", x, top + 5 + 5, 4);
        // the digit strip holds 0-9; clip to the current minute count
        graphics.setClip(x + SoccerMIDlet.getTextWidth("Match Time ", (byte)0), top + 5 + 5, SoccerScreen.digitsImage.getWidth() / 10, SoccerScreen.digitsImage.getHeight());
        // The strip is shifted left by matchMinutes digit widths so that digit lands in the clip;
        // at 5 minutes the sixth frame shows.
        graphics.drawImage(SoccerScreen.digitsImage, x + SoccerMIDlet.getTextWidth("Match Time ", (byte)0) - SoccerScreen.matchMinutes * SoccerScreen.digitsImage.getWidth() / 10, top + 5 + 5, 20);
        SoccerMIDlet.drawText(graphics, "Change Side " + (SoccerScreen.changeSides ? "Enabled" : "Disabled"), 64, top + 5 + 5 + 10, 1);
        SoccerMIDlet.drawText(graphics, "Back", 64, top + 5 + 5 + 20, 1);
    }
    
    /**
     * The 32 flags form an 8 by 4 grid that wraps in every direction; DOWN from 27 gives 35 - 32 =
     * 3, LEFT from 0 gives 31.
     */
    private void handleTeamSelectKey(final int keyCode) {
        int action = this.getGameAction(keyCode);
        if (keyCode == KEY_SOFTKEY1) {
            action = FIRE;
        }
        switch (action) {
            case DOWN: {
                this.cursor += 8;
                if (this.cursor >= 32) {
                    this.cursor -= 32;
                }
                break;
            }
            case UP: {
                this.cursor -= 8;
                if (this.cursor < 0) {
                    this.cursor += 32;
                    break;
                }
                break;
            }
            case RIGHT: {
                ++this.cursor;
                if (this.cursor >= 32) {
                    this.cursor = 0;
                    break;
                }
                break;
            }
            case LEFT: {
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = 31;
                }
                break;
            }
            case FIRE: {
                switch (this.subState) {
                    case 0: {
                        SoccerScreen.team1 = this.cursor;
                        // Practice has no table, so the second FIRE picks the computer's team
                        // instead.
                        if (SoccerScreen.competitionType == 2) {
                            this.subState = 1;
                            return;
                        }
                        // fill the remaining slots with distinct random teams
                        SoccerScreen.teamOrder[0] = this.cursor;
                        for (byte i = 1; i < SoccerScreen.teamOrder.length; ++i) {
                            while (true) {
                                boolean unused = true;
                                // Retries until the drawn team is not in slots 0 to i-1; with 16
                                // slots and 32 teams there are always unused teams left.
                                byte team = (byte)randomIndex(32);
                                for (byte j = 0; j < i; ++j) {
                                    if (SoccerScreen.teamOrder[j] == team) {
                                        unused = false;
                                        break;
                                    }
                                }
                                if (unused) {
                                    SoccerScreen.teamOrder[i] = team;
                                }
                                if (unused) {
                                    break;
                                }
                            }
                        }
                        // The player's first opponent is the team drawn into slot 1.
                        SoccerScreen.team2 = SoccerScreen.teamOrder[1];
                        this.changeState((byte)30);
                        return;
                    }
                    case 1: {
                        // Picking the player's own team as opponent is ignored.
                        if (SoccerScreen.team1 != this.cursor) {
                            SoccerScreen.team2 = this.cursor;
                            this.stopThread();
                            try {
                                Thread.sleep(1000L);
                            }
                            catch (Exception ex) {}
                            // Practice goes on to building both teams in state 35.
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
    
    /**
     * Draws a box with a one-pixel shadow offset down and right, a border and a filled inside.
     */
    private void drawSquare(final Graphics graphics, final int shadowColor, final int borderColor, final int fillColor, final int x, final int y, final int width, final int height) {
        graphics.setColor(shadowColor);
        graphics.fillRect(x + 1, y + 1, width, height);
        graphics.setColor(borderColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(fillColor);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
    }
    
    /**
     * Draws value * 7 / 127 + 1 segments, so 0 gives 1 and 127 gives 8; a value of 64 gives 448 /
     * 127 + 1 = 4. Segments are spaced 3 pixels apart, so 8 span 25 pixels.
     */
    public void drawStatBar(final Graphics graphics, final int x, final int y, final byte value) {
        final byte segments = (byte)(value * 7 / 127 + 1);
        for (byte i = 0; i < segments; ++i) {
            graphics.setColor(12680960);
            graphics.fillRect(i * 3 + x, y, 4, 6);
            graphics.setColor(16774487);
            graphics.fillRect(i * 3 + x + 1, y + 1, 2, 4);
        }
    }
    
    /**
     * Left panel shows the hovered team while the player chooses, then the player's chosen team;
     * the right panel is highlighted and shows the hovered team only while the computer's team is
     * chosen.
     */
    private void drawTeamSelect(final Graphics graphics) {
        DirectUtils.getDirectGraphics(graphics);
        // The screen is cleared to black only on the first paint after entering state 20.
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
        final byte shownTeam = (this.subState == 0) ? this.cursor : SoccerScreen.team1;
        final byte countryPower = Formation.getCountryRating(shownTeam, (byte)0);
        final byte countrySkill = Formation.getCountryRating(shownTeam, (byte)1);
        final byte countryReact = Formation.getCountryRating(shownTeam, (byte)2);
        final String countryName = Formation.getCountryName(shownTeam);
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
    
    /**
     * Flag t is drawn at x = 6 + (t % 8) * 15, y = 70 + (t / 8) * 11 with a black drop shadow;
     * team 13 sits at 81, 81. The selected flag gets a white and then a red frame.
     */
    private void drawFlagGrid(final Graphics graphics) {
        graphics.setColor(5334636);
        graphics.fillRect(2, 62, 125, 55);
        graphics.setColor(16777215);
        graphics.drawLine(1, 62, 1, 116);
        graphics.drawLine(2, 62, 125, 62);
        graphics.setColor(11584456);
        graphics.fillRect(2, 63, 124, 53);
        // the flag sheet is 8 columns by 4 rows
        final int cellWidth = SoccerScreen.flagsImage.getWidth() / 8;
        final int cellHeight = SoccerScreen.flagsImage.getHeight() / 4;
        final int stepX = 15;
        final int stepY = 11;
        final int left = 6;
        final int top = 70;
        for (byte team = 0; team < 32; ++team) {
            final int x = team % 8 * stepX + left;
            final int y = team / 8 * stepY + top;
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0);
            graphics.fillRect(x + 1, y + 1, cellWidth, cellHeight);
            // Clipping to one cell while drawing the shifted sheet shows only that team's flag.
            graphics.setClip(x, y, cellWidth, cellHeight);
            graphics.drawImage(SoccerScreen.flagsImage, x - team % 8 * cellWidth, y - team / 8 * cellHeight, 0);
        }
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(16777215);
        graphics.drawRect(this.cursor % 8 * stepX + left - 1, this.cursor / 8 * stepY + top - 1, cellWidth + 2, cellHeight + 2);
        graphics.setColor(16711680);
        graphics.drawRect(this.cursor % 8 * stepX + left - 2, this.cursor / 8 * stepY + top - 2, cellWidth + 4, cellHeight + 4);
    }
    
    /**
     * Draws the three labelled rating bars in boxes 11 pixels apart, starting 24 pixels below y.
     */
    private void drawPlayerStats(final Graphics graphics, final int x, final int y, final byte power, final byte skill, final byte react, final int frameColor) {
        DirectUtils.getDirectGraphics(graphics);
        SoccerMIDlet.drawText(graphics, "power", x + 4, y + 26, 4);
        SoccerMIDlet.drawText(graphics, "skill", x + 4, y + 37, 4);
        SoccerMIDlet.drawText(graphics, "react", x + 4, y + 48, 4);
        graphics.setClip(0, 0, 128, 128);
        for (byte i = 0; i < 3; ++i) {
            this.drawSquare(graphics, frameColor, 10682359, 0, x + 32, y + 24 + i * 11, 27, 8);
        }
        this.drawStatBar(graphics, x + 33, y + 25, power);
        this.drawStatBar(graphics, x + 33, y + 36, skill);
        this.drawStatBar(graphics, x + 33, y + 47, react);
    }
    
    /**
     * In the cup any key continues. Once slot 14 holds a champion the tournament ends, otherwise
     * the next match is built. In the league FIRE continues and UP and DOWN scroll.
     */
    private void handleTableKey(final int keyCode) {
        if (SoccerScreen.competitionType == 0) {
            if (SoccerScreen.cupProgress[14] != -1) {
                if (SoccerScreen.cupProgress[14] == SoccerScreen.teamOrder[0]) {
                    // Winning sets rcEnabled, which loadFlags reads. It is also stored under "RC". The
                    // loaded flag sheet gets the second flag at cell 5 at once.
                    SoundStore.rcEnabled = true;
                    SoccerScreen.flagsImage.getGraphics().drawImage(SoccerScreen.rcIcon, SoccerScreen.flagsImage.getWidth() / 8 * 5, 0, 20);
                    SoccerMIDlet.recordStore.setValue("RC", "true");
                    SoccerMIDlet.recordStore.save();
                }
                // A finished cup goes back to a fresh loading screen that leads to the competition
                // menu.
                SoccerScreen.mainMenu = new SoccerScreen((byte)10);
                Display.getDisplay(SoccerMIDlet.instance).setCurrent(SoccerScreen.mainMenu);
                this.repaintRequested = false;
            }
            else {
                this.changeState((byte)35);
            }
        }
        else {
            int action = this.getGameAction(keyCode);
            if (keyCode == KEY_SOFTKEY1) {
                action = FIRE;
            }
            switch (action) {
                case FIRE: {
                    // Fewer than 15 games for the player means the season goes on with the next
                    // match.
                    if (SoccerScreen.competitionType != 1 || SoccerScreen.wins[0] + SoccerScreen.draws[0] + SoccerScreen.losses[0] != 15) {
                        this.changeState((byte)35);
                        break;
                    }
                    // the season is over; the player wins if no team has more points
                    int points = SoccerScreen.wins[0] * 3 + SoccerScreen.draws[0];
                    boolean won = true;
                    for (byte i = 1; i < 16; ++i) {
                        // Only a team with strictly more points stops the win, so a tie on points
                        // still counts as the player winning.
                        if (points < SoccerScreen.wins[i] * 3 + SoccerScreen.draws[i]) {
                            won = false;
                            break;
                        }
                    }
                    if (won) {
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
                case UP: {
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
                case DOWN: {
                    if (SoccerScreen.competitionType == 1) {
                        ++this.tableScroll;
                        // Scrolling stops at 11 so rows 11 to 15 are the last five shown.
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
    
    /**
     * The cup shows a bracket, every other type the league table.
     */
    private void drawTable(final Graphics graphics) {
        if (SoccerScreen.competitionType == 0) {
            this.drawCupBracket(graphics);
        }
        else {
            this.drawLeagueTable(graphics);
        }
    }
    
    /**
     * The first round sits at the bottom: pair k of teamOrder fills column k with one flag at y =
     * 104 and the other cellHeight + 3 below. Winner slots are drawn higher up at slotPositions,
     * and the player's first-round flag at column 0 is framed.
     */
    private void drawCupBracket(final Graphics graphics) {
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setColor(0);
        graphics.drawRect(0, 0, 128, 128);
        graphics.drawImage(SoccerScreen.panelImage, 64, 64, 3);
        graphics.setColor(16777215);
        graphics.drawString("World Cup", 64, 3, 17);
        final int top = 16;
        final int[] columnX = { 12, 26, 40, 54, 70, 84, 98, 112 };
        final int cellWidth = SoccerScreen.flagsImage.getWidth() / 8;
        final int cellHeight = SoccerScreen.flagsImage.getHeight() / 4;
        graphics.setColor(0);
        int i = 0;
        // first-round pairings, two flags stacked per column
        while (i < SoccerScreen.teamOrder.length) {
            final int x = columnX[i / 2] - cellWidth / 2 + 1;
            final int y = 104;
            graphics.fillRect(x + 1, y + 1, cellWidth, cellHeight);
            graphics.setClip(x, y, cellWidth, cellHeight);
            graphics.drawImage(SoccerScreen.flagsImage, x - SoccerScreen.teamOrder[i] % 8 * cellWidth, y - SoccerScreen.teamOrder[i] / 8 * cellHeight, 20);
            graphics.setClip(0, 0, 128, 128);
            ++i;
            final int lowerY = y + (cellHeight + 3);
            graphics.fillRect(x + 1, lowerY + 1, cellWidth, cellHeight);
            graphics.setClip(x, lowerY, cellWidth, cellHeight);
            graphics.drawImage(SoccerScreen.flagsImage, x - SoccerScreen.teamOrder[i] % 8 * cellWidth, lowerY - SoccerScreen.teamOrder[i] / 8 * cellHeight, 20);
            graphics.setClip(0, 0, 128, 128);
            ++i;
        }
        graphics.setColor(16777215);
        graphics.drawRect(8, 104, 11, 8);
        graphics.setColor(16711680);
        graphics.drawRect(7, 103, 13, 10);
        final int[][] slotPositions = { { 12, 87 }, { 28, 87 }, { 40, 87 }, { 56, 87 }, { 70, 87 }, { 86, 87 }, { 98, 87 }, { 114, 87 }, { 19, 69 }, { 49, 69 }, { 77, 69 }, { 107, 69 }, { 33, 55 }, { 93, 55 }, { 63, 47 } };
        graphics.setColor(0);
        int j;
        // slotPositions holds one position for each of slots 0-14. The scan stops at the first
        // undecided slot.
        for (j = 0; j < SoccerScreen.cupProgress.length && SoccerScreen.cupProgress[j] != -1; ++j) {
            // Each winner flag is centred on its x and ends at its y.
            final int slotX = slotPositions[j][0] - cellWidth / 2;
            final int slotY = slotPositions[j][1] - cellHeight;
            graphics.fillRect(slotX + 1, slotY + 1, cellWidth, cellHeight);
            graphics.setClip(slotX, slotY, cellWidth, cellHeight);
            graphics.drawImage(SoccerScreen.flagsImage, slotX - SoccerScreen.cupProgress[j] % 8 * cellWidth, slotY - SoccerScreen.cupProgress[j] / 8 * cellHeight, 20);
            graphics.setClip(0, 0, 128, 128);
            // Any slot won by the player's team gets a red frame.
            if (SoccerScreen.cupProgress[j] == SoccerScreen.teamOrder[0]) {
                graphics.setColor(16711680);
                graphics.drawRect(slotX - 1, slotY - 1, cellWidth + 2, cellHeight + 2);
            }
        }
        // The loop stops at slot 15 only when slots 0-14 are all filled, so the trophy appears
        // once the cup has a champion.
        if (j == SoccerScreen.cupProgress.length - 1) {
            directGraphics.drawImage(SoccerScreen.trophyImage, 64, top + 2, 17, 0);
        }
    }
    
    /**
     * The panel image is drawn three times to tile the background, then five 14-pixel rows from
     * tableScroll are listed below a header at y = 42.
     */
    private void drawLeagueTable(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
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
        final int rowHeight = 14;
        graphics.setColor(16777215);
        graphics.drawString("Name", 3, 3 * rowHeight, 20);
        graphics.setColor(0);
        graphics.drawString("W", 67, 3 * rowHeight, 17);
        graphics.drawString("D", 85, 3 * rowHeight, 17);
        graphics.drawString("L", 101, 3 * rowHeight, 17);
        graphics.drawString("P", 118, 3 * rowHeight, 17);
        for (int i = 0; i < 5; ++i) {
            // position is the row's place in teamOrder and indexes the win, draw and loss arrays.
            final byte position = (byte)(i + this.tableScroll);
            if (position >= SoccerScreen.teamOrder.length) {
                break;
            }
            // Position 0 is the player's team and is written in red.
            if (position == 0) {
                graphics.setColor(16711680);
            }
            else {
                graphics.setColor(0);
            }
            graphics.drawString(Formation.getCountryName(SoccerScreen.teamOrder[position]), 3, (i + 4) * rowHeight - 1, 0);
            final byte won = SoccerScreen.wins[position];
            String wonText;
            // Counts below 10 get a leading zero, so 7 prints as "07".
            if (won < 10) {
                wonText = new StringBuffer().append("0").append(won).toString();
            }
            else {
                wonText = new StringBuffer().append("").append(won).toString();
            }
            graphics.drawString(wonText, 67, (i + 4) * rowHeight, 17);
            final byte drawn = SoccerScreen.draws[position];
            String drawnText;
            if (drawn < 10) {
                drawnText = new StringBuffer().append("0").append(drawn).toString();
            }
            else {
                drawnText = new StringBuffer().append("").append(drawn).toString();
            }
            graphics.drawString(drawnText, 85, (i + 4) * rowHeight, 17);
            final byte lost = SoccerScreen.losses[position];
            String lostText;
            if (lost < 10) {
                lostText = new StringBuffer().append("0").append(lost).toString();
            }
            else {
                lostText = new StringBuffer().append("").append(lost).toString();
            }
            graphics.drawString(lostText, 101, (i + 4) * rowHeight, 17);
            // Three points per win and one per draw: 5 wins and 2 draws give 17.
            final byte points = (byte)(SoccerScreen.wins[position] * 3 + SoccerScreen.draws[position]);
            String pointsText;
            if (points < 10) {
                pointsText = new StringBuffer().append("0").append(points).toString();
            }
            else {
                pointsText = new StringBuffer().append("").append(points).toString();
            }
            graphics.drawString(pointsText, 118, (i + 4) * rowHeight, 17);
        }
        // The trophy is drawn only when every team has at least 15 games, that is once the whole
        // season has been simulated and played.
        boolean allPlayed = true;
        byte leader;
        byte bestPoints = leader = -1;
        for (int j = 0; j < SoccerScreen.teamOrder.length; ++j) {
            if (SoccerScreen.wins[j] + SoccerScreen.draws[j] + SoccerScreen.losses[j] < SoccerScreen.teamOrder.length - 1) {
                allPlayed = false;
            }
            else {
                final byte teamPoints = (byte)(SoccerScreen.wins[j] * 3 + SoccerScreen.draws[j]);
                if (teamPoints > bestPoints || leader == -1) {
                    leader = (byte)j;
                    bestPoints = teamPoints;
                }
            }
        }
        if (allPlayed) {
            graphics.drawImage(SoccerScreen.trophyImage, 64, rowHeight - 5, 17);
        }
    }
    
    /**
     * Rows are 0 formation, 1 jersey, 2 to 12 the eleven starters. LEFT and RIGHT change formation
     * or kit; on a starter row both put in the first roster index 0 to 11 not held by a starter.
     */
    private void handleFormationKey(final int keyCode) {
        int action = this.getGameAction(keyCode);
        if (keyCode == KEY_SOFTKEY1) {
            action = FIRE;
        }
        switch (action) {
            case LEFT: {
                switch (this.cursor) {
                    case 0: {
                        SoccerScreen.teams[0].prevFormation();
                        break;
                    }
                    case 1: {
                        // The kit cannot change while secondHalf is set.
                        if (!SoccerScreen.secondHalf) {
                            SoccerScreen.teams[0].setKit((byte)(SoccerScreen.teams[0].getKit() - 1), (byte)0, true);
                            break;
                        }
                        break;
                    }
                    default: {
                        // swap the selected player with the first one on the bench
                        final boolean[] onBench = new boolean[12];
                        for (byte i = 0; i < 12; ++i) {
                            onBench[i] = true;
                        }
                        for (byte i = 0; i < 11; ++i) {
                            onBench[SoccerScreen.teams[0].getRosterIndex(i)] = false;
                        }
                        for (byte i = 0; i < 12; ++i) {
                            if (onBench[i]) {
                                // The starter at row cursor - 2 is replaced, so that starter
                                // becomes the unused index and a second press can bring it back.
                                SoccerScreen.teams[0].setRosterIndex((byte)(this.cursor - 2), i);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case RIGHT: {
                switch (this.cursor) {
                    case 0: {
                        SoccerScreen.teams[0].nextFormation();
                        break;
                    }
                    case 1: {
                        if (!SoccerScreen.secondHalf) {
                            SoccerScreen.teams[0].setKit((byte)(SoccerScreen.teams[0].getKit() + 1), (byte)0, true);
                            break;
                        }
                        break;
                    }
                    default: {
                        final boolean[] onBench = new boolean[12];
                        for (byte i = 0; i < 12; ++i) {
                            onBench[i] = true;
                        }
                        for (byte i = 0; i < 11; ++i) {
                            onBench[SoccerScreen.teams[0].getRosterIndex(i)] = false;
                        }
                        for (byte i = 0; i < 12; ++i) {
                            if (onBench[i]) {
                                SoccerScreen.teams[0].setRosterIndex((byte)(this.cursor - 2), i);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case FIRE: {
                // The match starts only when canSubstitute returns true for the player's side.
                if (SoccerScreen.teams[0].canSubstitute()) {
                    if (SoccerScreen.teams[0].getKit() == SoccerScreen.teams[1].getKit()) {
                        SoccerScreen.teams[1].setKit((byte)(SoccerScreen.teams[1].getKit() + 1), (byte)1, false);
                    }
                    this.stopThread();
                    this.clearPanel();
                    // Each half gets half the match length, for example 5 minutes gives 150000 ms;
                    // the league flag and goldenGoal are passed on.
                    Display.getDisplay(SoccerMIDlet.instance).setCurrent(new Match(SoccerScreen.secondHalf ? Match.MATCH_SECOND_HALF : Match.MATCH_FIRST_HALF, SoccerScreen.teams[0], SoccerScreen.teams[1], SoccerScreen.matchMinutes * 60 * 1000 / 2, SoccerScreen.competitionType == 1, SoccerScreen.goldenGoal));
                    this.repaintRequested = false;
                    break;
                }
                break;
            }
            case UP: {
                --this.cursor;
                // UP from row 0 wraps to row 12, DOWN from row 12 back to row 0.
                if (this.cursor < 0) {
                    this.cursor = 12;
                }
                // With secondHalf set the jersey row is skipped in both directions.
                if (SoccerScreen.secondHalf && this.cursor == 1) {
                    this.cursor = 0;
                    break;
                }
                break;
            }
            case DOWN: {
                ++this.cursor;
                if (this.cursor >= 13) {
                    this.cursor = 0;
                }
                if (SoccerScreen.secondHalf && this.cursor == 1) {
                    this.cursor = 2;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Draws the fixed frame, the pitch panel with one dot per outfield player, the arrows or the
     * row highlight for the cursor, the kit preview, the list of starters, and the stats of the
     * selected starter.
     */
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
        short formation = SoccerScreen.teams[0].getFormation();
        byte before = 0;
        for (byte line = 0; line < 3; ++line) {
            final byte count = (byte)(formation & 0xF);
            final int x = (2 - line) * 12 + 20 + 2;
            final int top = 5 + ((count == 1) ? 16 : 4);
            int spacing;
            if (count != 1) {
                spacing = 128 / (5 * (count - 1));
            }
            else {
                spacing = 0;
            }
            for (int i = 0; i < count; ++i) {
                // before counts the players in earlier lines, so each dot's cursor row is
                // before + i + 2.
                graphics.setColor((this.cursor == before + i + 2) ? 16711680 : 0);
                graphics.drawRect(x, top + i * spacing, 1, 1);
            }
            formation >>= 4;
            if (line == 1) {
                formation >>= 4;
            }
            before += count;
        }
        // A separate dot at (8, 21) is highlighted when the cursor is on row 12.
        graphics.setColor((this.cursor == 12) ? 16711680 : 0);
        graphics.drawRect(8, 21, 1, 1);
        if (this.cursor > 1) {
            graphics.setColor(8357512);
            // Starter rows are 116 / 11 pixels apart from y = 10; cursor 5 gives 3 * 116 / 11 + 10
            // = 41.
            graphics.fillRect(66, (this.cursor - 2) * 116 / 11 + 10, 60, 7);
            graphics.setColor(16777215);
            graphics.fillRect(66, (this.cursor - 2) * 116 / 11 + 10, 59, 6);
            graphics.setColor(16742400);
            graphics.fillRect(67, (this.cursor - 2) * 116 / 11 + 11, 58, 5);
        }
        else {
            int leftX = 1;
            int rightX = leftX + 64 - this.arrowWidth - 1;
            // On the formation row the arrows sit at the panel edges; on the jersey row they are
            // fixed beside the kit preview.
            int arrowY = this.cursor * 128 / 3 + 21 - this.arrowHeight / 2;
            if (this.cursor == 1) {
                leftX = 5;
                rightX = 55;
                arrowY = 68;
            }
            graphics.setClip(leftX, arrowY, this.arrowWidth, this.arrowHeight);
            graphics.drawImage(SoccerScreen.arrowImage, leftX, arrowY, 0);
            graphics.setClip(rightX, arrowY, this.arrowWidth, this.arrowHeight);
            // Drawing the strip one frame to the left shows its second frame in the right clip.
            graphics.drawImage(SoccerScreen.arrowImage, rightX - this.arrowWidth, arrowY, 0);
            graphics.setClip(0, 0, 128, 128);
        }
        SoccerScreen.teams[0].drawPlayer(graphics, (byte)(-1), 33, 81);
        for (byte i = 0; i < 11; ++i) {
            SoccerMIDlet.drawText(graphics, SoccerScreen.teams[0].getPlayerName(i), 64 + this.arrowWidth + 2, i * 116 / 11 + 11, 4);
            SoccerMIDlet.drawText(graphics, Formation.getPositionName(SoccerScreen.teams[0].getPlayer(i).getPositionCode()), 128 - this.arrowWidth - 2, i * 116 / 11 + 11, 8);
        }
        if (this.cursor > 1) {
            graphics.setClip(0, 0, 128, 128);
            // The stat bars reuse the team-select layout with the selected starter's power,
            // accuracy and speed.
            this.drawPlayerStats(graphics, 0, 68, SoccerScreen.teams[0].getPlayer((byte)(this.cursor - 2)).getPower(), SoccerScreen.teams[0].getPlayer((byte)(this.cursor - 2)).getAccuracy(), SoccerScreen.teams[0].getPlayer((byte)(this.cursor - 2)).getSpeed(), 7298);
        }
    }
    
    /**
     * FIRE returns to the main menu; UP and DOWN move the rows 17 pixels and mark the arrow as
     * pressed until release.
     */
    private void handleHelpKey(final int keyCode) {
        if (this.overlayActive) {
            this.repaintRequested = false;
            return;
        }
        int action = this.getGameAction(keyCode);
        if (keyCode == KEY_SOFTKEY1) {
            action = FIRE;
        }
        switch (action) {
            case FIRE: {
                this.changeState((byte)100);
                this.repaintRequested = false;
                break;
            }
            case UP: {
                this.helpUpPressed = true;
                this.helpDownPressed = false;
                SoccerScreen.helpScroll += 17;
                if (SoccerScreen.helpScroll > 0) {
                    SoccerScreen.helpScroll = 0;
                }
                break;
            }
            case DOWN: {
                this.helpDownPressed = true;
                this.helpUpPressed = false;
                SoccerScreen.helpScroll -= 17;
                // The rows can move up by 7 steps at most, 7 * 17 = 119.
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
     * Releasing UP or DOWN clears the pressed look and asks for a repaint so the arrow and rows
     * are redrawn.
     */
    private void handleHelpRelease(final int keyCode) {
        if (this.overlayActive) {
            this.repaintRequested = false;
            return;
        }
        int action = this.getGameAction(keyCode);
        if (keyCode == KEY_SOFTKEY1) {
            action = FIRE;
        }
        switch (action) {
            case UP: {
                this.helpUpPressed = false;
                this.repaintRequested = true;
                break;
            }
            case DOWN: {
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
    
    /**
     * overlayActive makes key handlers drop keys that arrive while this paint is running.
     */
    private void drawHelp(final Graphics graphics) {
        this.overlayActive = true;
        this.drawOverlay(graphics, (byte)90);
        this.drawHelpContents(graphics);
        this.overlayActive = false;
    }
    
    /**
     * Draws the window frame only on the first paint after entering forState, so later paints
     * leave it in place.
     */
    private void drawOverlay(final Graphics graphics, final byte forState) {
        if (this.transitionPending && this.state == forState) {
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
        // The rows are redrawn only on the first paint or while an arrow is held; other paints
        // only update the scroll bar.
        if (this.transitionPending || this.helpUpPressed || this.helpDownPressed) {
            graphics.setColor(16777215);
            graphics.drawString("Help", 64, 3, 17);
            buffer.setColor(15007742);
            buffer.fillRect(0, 0, image.getWidth(), image.getHeight());
        }
        final int barX = 120;
        final int barY = 16;
        graphics.setColor(3855084);
        graphics.fillRect(barX, barY, 127 - barX, 127 - barY);
        graphics.setColor(550030);
        graphics.fillRect(barX + 1, barY + 8, 127 - barX - 1, 127 - barY - 16);
        graphics.setClip(((this.helpUpPressed ? 2 : 1) + barX), ((this.helpUpPressed ? 3 : 2) + barY), this.arrowWidth, this.arrowHeight);
        graphics.drawImage(SoccerScreen.arrowImage, ((this.helpUpPressed ? 2 : 1) + barX), ((this.helpUpPressed ? 3 : 2) + barY), 20);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(this.helpUpPressed ? 0 : 13172735);
        graphics.drawLine(barX, barY, barX + 6, barY);
        graphics.drawLine(barX, barY, barX, barY + 6);
        graphics.setClip(((this.helpDownPressed ? 2 : 1) + barX), ((this.helpDownPressed ? 107 : 106) + barY), this.arrowWidth, this.arrowHeight);
        graphics.drawImage(SoccerScreen.arrowImage, ((this.helpDownPressed ? 2 : 1) + barX) - this.arrowWidth, ((this.helpDownPressed ? 107 : 106) + barY), 20);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(this.helpDownPressed ? 0 : 13172735);
        graphics.drawLine(barX, barY + 104, barX + 6, barY + 104);
        graphics.drawLine(barX, barY + 104, barX, barY + 110);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.drawRect(barX, barY + 7, 127 - barX, 127 - barY - 14 - 1);
        // The thumb moves 18 pixels over the whole scroll range: offset 0 puts it at y = 24, -68
        // at 34, -119 at 42.
        final int thumbY = barY + 8 + 18 * -SoccerScreen.helpScroll / 119;
        graphics.setColor(13172735);
        graphics.drawLine(barX, thumbY, barX + 6, thumbY);
        graphics.drawLine(barX, thumbY, barX, thumbY + 76);
        graphics.setColor(3855084);
        graphics.fillRect(barX + 1, thumbY + 1, 6, 76);
        graphics.setColor(0);
        graphics.drawLine(barX, thumbY + 77, barX + 6, thumbY + 77);
        if (this.transitionPending || this.helpUpPressed || this.helpDownPressed) {
            final int buttonX = 25;
            final int rowsTop = SoccerScreen.helpScroll + 3;
            final int textX = 52;
            final int rowHeight = 17;
            final int width = SoccerScreen.helpButtonImage.getWidth();
            final int height = SoccerScreen.helpButtonImage.getHeight();
            final int charHeight = SoccerMIDlet.getFrameHeight((byte)0);
            // The digit strip has 11 frames. Each row uses the frame of its own number.
            final int digitWidth = SoccerScreen.helpDigitsImage.getWidth() / 11;
            final int digitHeight = SoccerScreen.helpDigitsImage.getHeight();
            final int digitX = buttonX - digitWidth / 2 - 1;
            buffer.setColor(0);
            final String[][] captions = { { "go upperleft", "" }, { "go upwards", "" }, { "go upperright", "" }, { "go left", "" }, { "shoot or", "slide tackle" }, { "go right", "" }, { "go lowerleft", "" }, { "go downwards", "" }, { "go lowerright", "" }, { "pass or", "change player" }, { "shoot or", "slide tackle" }, { "curve left", "" }, { "curve right", "" } };
            for (byte row = 0; row < 11; ++row) {
                // Only rows whose top falls between -17 and 126 are drawn.
                if (rowsTop + row * rowHeight > -17 && rowsTop + row * rowHeight < 126) {
                    buffer.drawImage(SoccerScreen.helpButtonImage, buttonX, rowsTop + row * rowHeight, 17);
                    buffer.setClip(digitX, rowsTop + row * rowHeight + 4, digitWidth, digitHeight);
                    // Row k shows frame k of the digit strip on its button.
                    buffer.drawImage(SoccerScreen.helpDigitsImage, digitX - row * digitWidth, rowsTop + row * rowHeight + 4, 20);
                    buffer.setClip(0, 0, image.getWidth(), image.getHeight());
                    // Rows 4, 9 and 10 have two-line captions; every other row has one line
                    // centred on the button.
                    if (row < 9 && row != 4) {
                        SoccerMIDlet.drawText(buffer, captions[row][0], textX, rowsTop + row * rowHeight + (height - charHeight) / 2, 4);
                    }
                    else {
                        SoccerMIDlet.drawText(buffer, captions[row][0], textX, rowsTop + row * rowHeight + 2, 4);
                        SoccerMIDlet.drawText(buffer, captions[row][1], textX, rowsTop + row * rowHeight + 2 + charHeight + 1, 4);
                    }
                }
            }
            // the two curve rows show a key combination
            if (rowsTop + 11 * rowHeight > -17 && rowsTop + 11 * rowHeight < 126) {
                buffer.drawImage(SoccerScreen.helpButtonImage, buttonX - 3 - width / 2, rowsTop + 11 * rowHeight, 17);
                buffer.setClip(digitX - 3 - width / 2, rowsTop + 11 * rowHeight + 4, digitWidth, digitHeight);
                // The first button of this row shows frame 10 and the second frame 3, joined by a
                // small plus sign.
                buffer.drawImage(SoccerScreen.helpDigitsImage, digitX - 3 - width / 2 - 10 * digitWidth, rowsTop + 11 * rowHeight + 4, 20);
                buffer.setClip(0, 0, image.getWidth(), image.getHeight());
                buffer.drawLine(buttonX - 2, rowsTop + 11 * rowHeight + height / 2, buttonX + 2, rowsTop + 11 * rowHeight + height / 2);
                buffer.drawLine(buttonX, rowsTop + 11 * rowHeight + height / 2 - 2, buttonX, rowsTop + 11 * rowHeight + height / 2 + 2);
                buffer.drawImage(SoccerScreen.helpButtonImage, buttonX + 4 + width / 2, rowsTop + 11 * rowHeight, 17);
                buffer.setClip(digitX + 4 + width / 2, rowsTop + 11 * rowHeight + 4, digitWidth, digitHeight);
                buffer.drawImage(SoccerScreen.helpDigitsImage, digitX + 4 + width / 2 - 3 * digitWidth, rowsTop + 11 * rowHeight + 4, 20);
                buffer.setClip(0, 0, image.getWidth(), image.getHeight());
                SoccerMIDlet.drawText(buffer, captions[11][0], textX, rowsTop + 11 * rowHeight + (height - charHeight) / 2, 4);
            }
            if (rowsTop + 12 * rowHeight > -17 && rowsTop + 12 * rowHeight < 126) {
                buffer.drawImage(SoccerScreen.helpButtonImage, buttonX - 3 - width / 2, rowsTop + 12 * rowHeight, 17);
                buffer.setClip(digitX - 3 - width / 2, rowsTop + 12 * rowHeight + 4, digitWidth, digitHeight);
                buffer.drawImage(SoccerScreen.helpDigitsImage, digitX - 3 - width / 2 - 10 * digitWidth, rowsTop + 12 * rowHeight + 4, 20);
                buffer.setClip(0, 0, image.getWidth(), image.getHeight());
                buffer.drawLine(buttonX - 2, rowsTop + 12 * rowHeight + height / 2, buttonX + 2, rowsTop + 12 * rowHeight + height / 2);
                buffer.drawLine(buttonX, rowsTop + 12 * rowHeight + height / 2 - 2, buttonX, rowsTop + 12 * rowHeight + height / 2 + 2);
                buffer.drawImage(SoccerScreen.helpButtonImage, buttonX + 4 + width / 2, rowsTop + 12 * rowHeight, 17);
                buffer.setClip(digitX + 4 + width / 2, rowsTop + 12 * rowHeight + 4, digitWidth, digitHeight);
                // This row pairs frame 10 with frame 5.
                buffer.drawImage(SoccerScreen.helpDigitsImage, digitX + 4 + width / 2 - 5 * digitWidth, rowsTop + 12 * rowHeight + 4, 20);
                buffer.setClip(0, 0, image.getWidth(), image.getHeight());
                SoccerMIDlet.drawText(buffer, captions[12][0], textX, rowsTop + 12 * rowHeight + (height - charHeight) / 2, 4);
            }
            graphics.drawImage(image, 2, 17, 20);
            // Clearing the flag stops the rows from being redrawn until an arrow is pressed again.
            this.transitionPending = false;
        }
    }
    
    /**
     * FIRE returns to the main menu; keys arriving during the about paint are dropped.
     */
    private void handleAboutKey(final int keyCode) {
        if (this.overlayActive) {
            this.repaintRequested = false;
            return;
        }
        int action = this.getGameAction(keyCode);
        if (keyCode == KEY_SOFTKEY1) {
            action = FIRE;
        }
        switch (action) {
            case FIRE: {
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
     * The background and title are drawn only on the first paint; the fixed credit lines are
     * redrawn in the small proportional font each time and the caller's font is put back.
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
    
    /**
     * FIRE toggles sound or vibration and stores both flags as "true" or "false"; Back returns to
     * the main menu only while parentScreen is null.
     */
    private void handleSoundKey(final int keyCode) {
        int action = this.getGameAction(keyCode);
        if (keyCode == KEY_SOFTKEY1) {
            action = FIRE;
        }
        switch (action) {
            case DOWN: {
                ++this.cursor;
                if (this.cursor >= 3) {
                    this.cursor = 2;
                    break;
                }
                break;
            }
            case UP: {
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = 0;
                    break;
                }
                break;
            }
            case FIRE: {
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
                        if (this.parentScreen == null) {
                            this.changeState((byte)100);
                            break;
                        }
                        break;
                    }
                }
                SoccerMIDlet.recordStore.setValue("SOUND", "" + SoundStore.soundEnabled);
                SoccerMIDlet.recordStore.setValue("VIBRATION", "" + SoundStore.vibrationEnabled);
                SoccerMIDlet.recordStore.save();
                break;
            }
        }
    }
    
    /**
     * Lists the sound and vibration flags as On or Off with a Back row in a three-row menu box.
     */
    private void drawSoundMenu(final Graphics graphics) {
        final int top = this.drawMenuBox(graphics, 3, this.transitionPending && this.state == 101);
        SoccerMIDlet.drawText(graphics, "Sound " + (SoundStore.soundEnabled ? "On" : "Off"), 64, top + 5 + 5, 1);
        SoccerMIDlet.drawText(graphics, "Vibration " + (SoundStore.vibrationEnabled ? "On" : "Off"), 64, top + 5 + 5 + 10, 1);
        SoccerMIDlet.drawText(graphics, "Back", 64, top + 5 + 5 + 20, 1);
    }
    
    /**
     * Splash mode: shows the company image with music started, or the title image with music
     * resumed, and starts the loading thread at once without startThread, so running stays false.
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
     * Runs once from the splash thread after at least three seconds; it waits for loading to
     * finish, then shows the title splash after the company splash, or stops the music and opens
     * the main menu after the title splash.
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
        // Seeded from the clock so team draws and random choices differ between runs.
        SoccerScreen.random = new Random(System.currentTimeMillis());
        SoccerScreen.helpScroll = 0;
    }
}
