/*
 * Plays penalty kicks through practice mode, a level knockout cup match and a foul in the box, and
 * checks aim, power, dive choice, the shared score sheet, sudden death, the pause menu and the
 * keeper's save rule. A kick runs on its own thread, so the tests press or hold keys only after
 * polling the canvas's gameState, and they wait for the next PenaltyCanvas to be shown. Tests
 * replace the static SoccerScreen.random to fix the rolls, and restoreRandom puts the saved
 * generator back after each test.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PenaltyTest {
    /**
     * The generator in place when the test began, restored afterwards so fixed rolls do not leak
     * into later tests.
     */
    private Random saved;

    @Before
    public void start() throws Exception {
        Emu.start();
        saved = SoccerScreen.random;
    }

    @After
    public void restoreRandom() {
        SoccerScreen.random = saved;
    }

    /** Every roll gives 0: the computer never dives the right way and keepers never save. */
    private static void rollZero() {
        SoccerScreen.random = Emu.fixedRolls(1);
    }

    /** Practice, then the given mode, then teams 0 and 1. */
    private static void practice(int mode) throws Exception {
        // From the main menu, FIRE opens the competition list, and two DOWN presses reach
        // "Practice" at index 2.
        Emu.key(Emu.FIRE);
        Emu.screen(11);
        Emu.key(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Emu.screen(12);
        for (int i = 0; i < mode; i++) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE);
        Emu.screen(20);
    }

    private static byte state(PenaltyCanvas canvas) throws Exception {
        // Reads the private state byte polled by every wait in these tests.
        return (Byte) Emu.get(canvas, "gameState");
    }

    /** Takes one kick as the user: kicker aims left and charges, keeper dives to 7. */
    private static void takeKick(PenaltyCanvas canvas) throws Exception {
        // Keys count only once gameState is 10, and the helper returns once it reaches 50, so
        // callers can then wait for the next screen.
        Emu.waitFor(() -> state(canvas) == 10, 5000);
        // When the player in the "keeper" field is human, the user keeps goal and presses 7 to
        // choose the dive. Otherwise the user kicks by holding LEFT and then STAR.
        Player kicker = (Player) Emu.get(canvas, "keeper");
        if (kicker.isHuman()) {
            Emu.key(Emu.KEY_NUM7);
        } else {
            Emu.hold(Emu.LEFT, 150);
            Emu.hold(Emu.KEY_STAR, 450);
        }
        Emu.waitFor(() -> state(canvas) == 50, 8000);
    }

    @Test
    public void practiceMatchPicksBothTeamsAndPlaysAFullLengthMatch() throws Exception {
        practice(0);
        SoccerScreen select = (SoccerScreen) Emu.current();
        // Two FIRE presses pick the first team and stay on the select screen at subState 1. RIGHT
        // and FIRE then pick team 1 as the opponent.
        Emu.key(Emu.FIRE, Emu.FIRE);
        assertEquals(20, (byte) (Byte) Emu.get(select, "state"));
        assertEquals(1, (byte) (Byte) Emu.get(select, "subState"));
        Emu.key(Emu.RIGHT, Emu.FIRE);
        Match match = Emu.shown(Match.class);
        assertEquals(Match.MATCH_PRACTICE, (byte) (Byte) Emu.get(match, "matchType"));
        // The length is in milliseconds, so a 5-minute setting gives 300000.
        assertEquals((Byte) Emu.get(SoccerScreen.class, "matchMinutes") * 60000L, (long) (Long) Emu.get(match, "matchLength"));
        assertEquals(1, match.getTeam((byte) 1).getTeamIndex());
    }

    @Test
    public void practiceShootOutAlternatesKickerAndKeeperUntilASoftKey() throws Exception {
        rollZero();
        practice(1);
        Emu.key(Emu.FIRE, Emu.RIGHT, Emu.FIRE);
        PenaltyCanvas first = Emu.shown(PenaltyCanvas.class);
        assertFalse(((Player) Emu.get(first, "keeper")).isHuman());
        Emu.waitFor(() -> state(first) == 10, 5000);
        Emu.hold(Emu.LEFT, 150);
        Emu.hold(Emu.KEY_STAR, 450);
        // Holding LEFT for 150 ms and STAR for 450 ms gives aim 0 and power 1.
        assertEquals(0, (byte) (Byte) Emu.get(first, "aimIndex"));
        assertEquals(1, (byte) (Byte) Emu.get(first, "power"));
        Emu.waitFor(() -> state(first) == 50, 8000);
        assertFalse(PenaltyCanvas.keeperSaved);

        Emu.waitFor(() -> Emu.current() != first, 5000);
        PenaltyCanvas second = Emu.shown(PenaltyCanvas.class);
        // Kicker and keeper swap each kick, so the second kick has the user in goal.
        assertTrue(((Player) Emu.get(second, "keeper")).isHuman());
        Emu.waitFor(() -> state(second) == 10, 5000);
        Emu.key(Emu.KEY_NUM7);
        Emu.waitFor(() -> state(second) >= 20, 3000);
        assertEquals(7, (byte) (Byte) Emu.get(second, "shotChoice"));
        Emu.waitFor(() -> state(second) == 50, 8000);
        Emu.waitFor(() -> Emu.current() != second, 5000);
        Emu.shown(PenaltyCanvas.class);
        // SOFT1 on the third kick leaves the shoot-out for the competition list.
        Emu.key(Emu.SOFT1);
        Emu.screen(11);
    }

    /** A cup's second half from its formation screen, 0-0 when the time runs out. */
    private static PenaltyCanvas levelCupMatch() throws Exception {
        Emu.key(Emu.FIRE);
        Emu.screen(11);
        // "Advanced World Cup" is the first mode, and each FIRE moves one screen further, through
        // 20, 30 and 40, to the match.
        Emu.key(Emu.FIRE);
        Emu.screen(20);
        Emu.key(Emu.FIRE);
        Emu.screen(30);
        Emu.key(Emu.FIRE);
        Emu.screen(40);
        SoccerScreen.secondHalf = true;
        Emu.key(Emu.FIRE);
        Match match = Emu.shown(Match.class);
        Emu.waitFor(() -> match.getState() == 20 || match.getState() == 50, 30000);
        Emu.hold(Emu.RIGHT, 250);
        Emu.waitFor(() -> match.getState() == 50, 5000);
        // Both scores are forced to 0 and the clock is pushed one tick past the match length, so
        // the match ends level.
        match.getTeam((byte) 0).setScore((byte) 0);
        match.getTeam((byte) 1).setScore((byte) 0);
        Emu.set(match, "matchTicks", (Long) Emu.get(match, "matchLength") + 1);
        Emu.waitFor(() -> match.getState() == 124, 3000);
        // From the end-of-match state 124, FIRE starts the shoot-out.
        Emu.key(Emu.FIRE);
        return Emu.shown(PenaltyCanvas.class);
    }

    @Test
    public void aLevelKnockoutMatchGoesToAShootOutThatKeepsTheScore() throws Exception {
        PenaltyCanvas canvas = levelCupMatch();
        // One row per side, and -1 marks a kick not yet taken.
        byte[][] results = (byte[][]) Emu.get(canvas, "shotResults");
        assertEquals(2, results.length);
        assertEquals(-1, results[0][0]);
        takeKick(canvas);
        Emu.waitFor(() -> results[0][0] != -1, 5000);
        // A goal is written as 1 and a save as 0.
        assertEquals(PenaltyCanvas.keeperSaved ? 0 : 1, results[0][0]);
        Emu.waitFor(() -> Emu.current() != canvas, 5000);
        PenaltyCanvas next = Emu.shown(PenaltyCanvas.class);
        // The next kick's canvas gets the same array, so the score sheet lasts through the whole
        // shoot-out.
        assertSame(results, Emu.get(next, "shotResults"));
        assertTrue(((Player) Emu.get(next, "keeper")).isHuman());
    }

    @Test
    public void fiveRoundsDecideTheShootOutOrGoToSuddenDeath() throws Exception {
        PenaltyCanvas canvas = levelCupMatch();
        rollZero();
        byte[][] results = (byte[][]) Emu.get(canvas, "shotResults");
        // level after the home side's five: the away side's fifth goal levels it again
        takeKick(canvas);
        // Home has scored all five, and the away side's fifth kick cannot be saved under rollZero,
        // so it ends 5-5.
        PenaltyCanvas away = awaySideKick(results, new byte[] {1, 1, 1, 1, 1}, new byte[] {1, 1, 1, 1, -1});
        Emu.waitFor(() -> results[1][4] == 1, 8000);
        Emu.waitFor(() -> Emu.current() != away, 5000);
        PenaltyCanvas sudden = Emu.shown(PenaltyCanvas.class);
        // retryRound is false after a level fifth round, so the first sudden-death kick starts a
        // new round.
        assertFalse((Boolean) Emu.get(PenaltyCanvas.class, "retryRound"));
        // sudden death: the home side scores, the away side then scores too, so it goes on
        takeKick(sudden);
        Emu.waitFor(() -> Emu.current() != sudden, 5000);
        // After the home side scores in sudden death, retryRound is true while the away side's
        // answer is pending.
        assertTrue((Boolean) Emu.get(PenaltyCanvas.class, "retryRound"));
        PenaltyCanvas answer = Emu.shown(PenaltyCanvas.class);
        takeKick(answer);
        Emu.waitFor(() -> Emu.current() != answer, 5000);
        assertFalse((Boolean) Emu.get(PenaltyCanvas.class, "retryRound"));
        // The away goal levels the round again, so no cup result is written and the first entry
        // stays -1.
        assertEquals(-1, ((byte[]) Emu.get(SoccerScreen.class, "cupProgress"))[0]);
    }

    @Test
    public void aShootOutWonInFiveRoundsIsRecordedAndTheCupGoesOn() throws Exception {
        PenaltyCanvas canvas = levelCupMatch();
        rollZero();
        byte[][] results = (byte[][]) Emu.get(canvas, "shotResults");
        takeKick(canvas);
        // Five home goals against none in four away kicks decides it with the fifth kick.
        awaySideKick(results, new byte[] {1, 1, 1, 1, 1}, new byte[] {0, 0, 0, 0, -1});
        // the cup's other ties need real rolls
        SoccerScreen.random = saved;
        Emu.screen(30);
        byte[] cup = (byte[]) Emu.get(SoccerScreen.class, "cupProgress");
        assertEquals(((byte[]) Emu.get(SoccerScreen.class, "teamOrder"))[0], cup[0]);
        // The cup saves the next match as not starting in the second half.
        assertEquals("false", SoccerMIDlet.recordStore.getValue("Half"));
    }

    /** Sets the score sheet, then lets the away side take its fifth kick against the user. */
    private static PenaltyCanvas awaySideKick(byte[][] results, byte[] home, byte[] away) throws Exception {
        // Waits for a kick canvas whose "keeper" field holds a team-1 player, then overwrites the
        // first five entries of both rows just before that kick decides the shoot-out.
        Emu.waitFor(() -> Emu.current() instanceof PenaltyCanvas && ((Player) Emu.get(Emu.current(), "keeper")).getTeam() == 1, 8000);
        PenaltyCanvas canvas = (PenaltyCanvas) Emu.current();
        System.arraycopy(home, 0, results[0], 0, 5);
        System.arraycopy(away, 0, results[1], 0, 5);
        takeKick(canvas);
        return canvas;
    }

    @Test
    public void aFoulInTheBoxIsAPenaltyWhoseGoalCountsInTheMatch() throws Exception {
        Match match = MatchTest.practiceMatch();
        Emu.waitFor(() -> match.getState() == 20, 30000);
        Emu.hold(Emu.RIGHT, 250);
        Emu.waitFor(() -> match.getState() == 50, 5000);
        match.pauseGame();
        Player ball = match.getBall();
        // Team 1's player in slot 5 is made computer-controlled and given the ball. The user's
        // selected player is put at the same point, moving the same way and in state 2, so a
        // tackle is judged there.
        Player holder = match.getTeam((byte) 1).getPlayer((byte) 5);
        holder.setHuman(false);
        holder.setPosition(220, 60, 0);
        holder.setVelocity(1, 0, 0);
        ball.setPosition(220, 60, 0);
        ball.setTeamSlot((byte) 1, (byte) 5);
        Player tackler = match.getTeam((byte) 0).getPlayer((Byte) Emu.get(match, "selectedPlayer"));
        tackler.setPosition(220, 60, 0);
        tackler.setVelocity(1, 0, 0);
        tackler.setState((byte) 2);
        Emu.set(match, "possessionTeam", match.homeSide);
        // Zero rolls mean the keeper cannot save the penalty.
        rollZero();
        match.resumeGame();

        PenaltyCanvas penalty = Emu.shown(PenaltyCanvas.class);
        takeKick(penalty);
        assertFalse(PenaltyCanvas.keeperSaved);
        Emu.waitFor(() -> Emu.current() == match, 5000);
        // The penalty goal is added to team 1's match score once the match screen is back.
        Emu.waitFor(() -> match.getTeam((byte) 1).getScore() == 1, 3000);
    }

    @Test
    public void theShootOutPausesWithResumeSettingsAndBackToTitle() throws Exception {
        PenaltyCanvas canvas = levelCupMatch();
        Emu.waitFor(() -> state(canvas) == 10, 5000);
        Emu.key(Emu.SOFT1);
        assertTrue((Boolean) Emu.get(canvas, "menuVisible"));
        // The first pause item, reached by FIRE, closes the menu and resumes.
        Emu.key(Emu.FIRE);
        assertFalse((Boolean) Emu.get(canvas, "menuVisible"));
        boolean sound = SoundStore.soundEnabled;
        // The second item opens settings, where UP and FIRE flip sound, and DOWN and FIRE close
        // the menu.
        Emu.key(Emu.SOFT1, Emu.DOWN, Emu.FIRE);
        assertTrue((Boolean) Emu.get(canvas, "settingsOpen"));
        Emu.key(Emu.UP, Emu.FIRE);
        assertEquals(!sound, SoundStore.soundEnabled);
        Emu.key(Emu.DOWN, Emu.FIRE);
        assertFalse((Boolean) Emu.get(canvas, "menuVisible"));
        // The third item leaves the shoot-out for the main menu.
        Emu.key(Emu.SOFT1, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Emu.waitFor(() -> Emu.current() instanceof SoccerScreen, 5000);
        Emu.screen(100);
    }

    @Test
    public void theKeeperSavesOnlyInTheKeypadCellOfTheShot() throws Exception {
        practice(1);
        Emu.key(Emu.FIRE, Emu.RIGHT, Emu.FIRE);
        PenaltyCanvas canvas = Emu.shown(PenaltyCanvas.class);
        Emu.waitFor(() -> state(canvas) == 10, 5000);
        // leaving the screen stops the kick's thread, so the shot is set up by hand
        Emu.start();
        // a high roll always beats the keeper's reach check
        SoccerScreen.random = Emu.fixedRolls(60);
        for (byte digit = 1; digit <= 9; digit++) {
            for (byte aim = 0; aim < 3; aim++) {
                for (byte height = 0; height < 3; height++) {
                    Emu.set(canvas, "shotChoice", digit);
                    Emu.set(canvas, "aimIndex", aim);
                    Emu.set(canvas, "power", height);
                    canvas.setState((byte) 30);
                    // Keypad digits form a 3-by-3 grid: column (digit-1)%3 must equal aim and row
                    // (9-digit)/3 must equal height. For example, 7 gives column 0 and row 0, 3
                    // gives column 2 and row 2, and 5 gives the middle cell.
                    boolean cell = (digit - 1) % 3 == aim && (9 - digit) / 3 == height;
                    assertEquals("digit " + digit + " aim " + aim + " height " + height, cell, PenaltyCanvas.keeperSaved);
                }
            }
        }
        // With zero rolls even the matching cell, 5 at aim 1 and height 1, is not saved.
        rollZero();
        Emu.set(canvas, "shotChoice", (byte) 5);
        Emu.set(canvas, "aimIndex", (byte) 1);
        Emu.set(canvas, "power", (byte) 1);
        canvas.setState((byte) 30);
        assertFalse(PenaltyCanvas.keeperSaved);
    }
}
