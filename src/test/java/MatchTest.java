/*
 * Plays a practice match between teams 0 and 1 through the menus and checks Match, Player and
 * Formation: movement keys, shots, passes and tackles, cards, restarts after the ball leaves the
 * pitch, the clock and the pause menu. Each test starts in state 20, where kickoff waits for a
 * key, with ball holding the match's ball. Tests that move players or the ball by hand usually
 * call pauseGame first and resumeGame afterwards, so play picks up only a finished setup. A few
 * tests drive Player.update directly with chosen times to measure motion per second.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

public class MatchTest {
    private Match match;
    private Player ball;

    /** Practice > Match with teams 0 and 1, through the menus. */
    static Match practiceMatch() throws Exception {
        Emu.start();
        Emu.key(Emu.FIRE);
        Emu.screen(11);
        // On menu 11, DOWN, DOWN then FIRE picks Practice; FIRE on 12 then picks Match.
        Emu.key(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Emu.screen(12);
        Emu.key(Emu.FIRE);
        Emu.screen(20);
        // FIRE takes team 0, and RIGHT then FIRE takes team 1 as the opponent.
        Emu.key(Emu.FIRE, Emu.RIGHT, Emu.FIRE);
        return Emu.shown(Match.class);
    }

    @Before
    public void startPractice() throws Exception {
        match = practiceMatch();
        Emu.waitFor(() -> match.getState() == 20, 30000);
        ball = match.getBall();
    }

    private void kickOff() throws Exception {
        // Any first key starts play; RIGHT is held long enough for the key loop to see it.
        Emu.hold(Emu.RIGHT, 250);
        Emu.waitFor(() -> match.getState() == 50, 5000);
    }

    private Player selected() throws Exception {
        // The user controls the team-0 player in the slot that selectedPlayer names.
        return match.getTeam((byte) 0).getPlayer((Byte) Emu.get(match, "selectedPlayer"));
    }

    private void giveBall(int team, int slot) throws Exception {
        Player holder = match.getTeam((byte) team).getPlayer((byte) slot);
        // The ball is put at the holder's feet at ground height, and setTeamSlot gives that side
        // possession.
        ball.setPosition(holder.getX(), holder.getY(), 0);
        ball.setTeamSlot((byte) team, (byte) slot);
    }

    private void dropBall(int x, int y) {
        // Clearing the target and zeroing the delta leaves a still, loose ball, so only its
        // position decides what play does next.
        ball.clearTarget();
        ball.setDelta(0, 0, 0, false);
        ball.setPosition(x, y, 0);
    }

    @Test
    public void kickOffWaitsForTheFirstKey() throws Exception {
        Thread.sleep(800);
        // 800 ms with no key still leaves the match waiting at kickoff.
        assertEquals(20, match.getState());
        kickOff();
    }

    @Test
    public void theSelectedPlayerMovesWithArrowsAndDiagonalDigits() throws Exception {
        kickOff();
        Player player = selected();
        int x = player.getX(), y = player.getY();
        // Digit 9 moves down and right at once; each velocity component is a unit step of -1, 0 or
        // 1.
        Emu.hold(Emu.KEY_NUM9, 600);
        assertEquals(1, player.getVelX());
        assertEquals(1, player.getVelY());
        assertTrue(player.getX() > x && player.getY() > y);
        x = player.getX();
        Emu.hold(Emu.LEFT, 600);
        assertEquals(-1, player.getVelX());
        assertEquals(0, player.getVelY());
        assertTrue(player.getX() < x);
    }

    @Test
    public void fireShootsHashPassesOrChangesThePlayerAndASideKeyBendsTheBall() throws Exception {
        kickOff();
        Emu.waitFor(() -> ball.getTeam() == 0, 3000);
        // Holding FIRE while team 0 has the ball shoots, so the ball comes loose, moving and
        // lifted.
        Emu.hold(Emu.FIRE, 350);
        Emu.waitFor(() -> ball.getTeam() == -1, 2000);
        assertTrue(ball.getDeltaY() != 0 || ball.getDeltaX() != 0);
        assertTrue(ball.getDeltaZ() > 0 || ball.getZ() > 0);
        Emu.hold(Emu.LEFT, 150);
        // A side key pressed after the shot sets curveDir, -1 for LEFT.
        assertEquals((byte) -1, Emu.get(ball, "curveDir"));

        match.pauseGame();
        byte before = (Byte) Emu.get(match, "selectedPlayer");
        // Picks a slot other than the one selected, so the change of player shows.
        byte slot = (byte) (before == 0 ? 1 : 0);
        match.getTeam((byte) 1).getPlayer((byte) 5).setHuman(false);
        giveBall(1, 5);
        match.getTeam((byte) 0).getPlayer(slot).setPosition(ball.getX(), ball.getY(), 0);
        match.resumeGame();
        Emu.hold(Emu.KEY_POUND, 350);
        // With team 1 holding the ball and this player on it, # changes the selection to that
        // player.
        Emu.waitFor(() -> (Byte) Emu.get(match, "selectedPlayer") == slot, 2000);

        giveBall(0, slot);
        Emu.hold(Emu.KEY_POUND, 350);
        // Once team 0 has the ball, # passes it instead.
        Emu.waitFor(() -> ball.getTeam() == -1, 2000);
        // a pass rolls along the ground; a shot is lifted
        assertTrue(ball.getDeltaZ() <= 0 && ball.getZ() == 0);
        assertTrue(ball.getDeltaX() != 0 || ball.getDeltaY() != 0);
    }

    @Test
    public void holdingFireWithoutTheBallStartsASlideTackle() throws Exception {
        kickOff();
        match.pauseGame();
        giveBall(1, 5);
        match.resumeGame();
        // FIRE held while the opponents have the ball puts the selected player into state 2, the
        // slide.
        Emu.hold(Emu.FIRE, 1300);
        assertEquals(2, selected().getState());

        // a slide covers 10 units a second, however many frames update it
        match.pauseGame();
        Player slider = match.getTeam((byte) 1).getPlayer((byte) 9);
        // The slider is reset to state 0 before the velocity is set, and only then put back into
        // the slide.
        slider.setMode((byte) 0);
        slider.setState((byte) 0);
        slider.setVelocity(1, 0, 0);
        slider.setState((byte) 2);
        int x = slider.getX();
        long start = System.currentTimeMillis();
        for (int t = 100; t <= 900; t += 100) {
            slider.update(start + t, false);
        }
        // Nine updates 100 ms apart cover 0.9 s, so at 10 units a second the slider moves 9.
        assertEquals(x + 9, slider.getX());
    }

    @Test
    public void computerPlayersChaseAndWinALooseBall() throws Exception {
        kickOff();
        Player opponent = match.getTeam((byte) 1).getPlayer((byte) 4);
        int x = opponent.getX(), y = opponent.getY();
        // The ball is dropped 40 units to the right of opponent 4; the wait ends once he moves or
        // takes it.
        dropBall(opponent.getX() + 40, opponent.getY());
        Emu.waitFor(() -> ball.getTeam() == 1 || opponent.getX() != x || opponent.getY() != y, 5000);
        dropBall(opponent.getX(), opponent.getY());
        Emu.waitFor(() -> ball.getTeam() == 1, 5000);
        // possessionTeam follows the computer side's pickup.
        assertEquals(1, (byte) (Byte) Emu.get(match, "possessionTeam"));
    }

    @Test
    public void ballsOverTheLinesRestartPlayAndAGoalCounts() throws Exception {
        kickOff();
        // over the goal line off the defending side: goal kick
        Emu.set(match, "possessionTeam", (byte) 0);
        dropBall(100, -30);
        Emu.waitFor(() -> match.getState() == 120 || match.getState() == 50 && ball.getTeam() != -1, 2000);
        // The goal kick goes to slot 10, the keeper.
        assertEquals(10, ball.getSlot());
        Emu.waitFor(() -> match.getState() == 50, 5000);

        // off the attackers: corner for the user's team, taken with fire
        Emu.set(match, "possessionTeam", (byte) 1);
        dropBall(100, -30);
        Emu.waitFor(() -> match.getState() == 90, 5000);
        // stats[0][0] has counted the corner for team 0.
        assertEquals(1, match.stats[0][0]);
        Emu.hold(Emu.FIRE, 350);
        Emu.waitFor(() -> match.getState() == 50, 5000);

        // over the side line: throw-in, taken by the keeper still selected after a goal kick;
        // the move keys step the pass target
        Emu.call(match, "selectPlayer", new Class<?>[] {byte.class}, (byte) 10);
        Emu.set(match, "possessionTeam", (byte) 1);
        // x -30 is past the side line, which leads to the throw-in (state 80).
        dropBall(-30, 300);
        Emu.waitFor(() -> match.getState() == 80, 5000);
        Player thrower = selected();
        byte lane = thrower.getLane();
        Emu.hold(Emu.RIGHT, 200);
        // RIGHT moves the thrower's pass target, which shows as a change of lane; FIRE then
        // throws.
        Emu.waitFor(() -> thrower.getLane() != lane, 2000);
        Emu.hold(Emu.FIRE, 350);
        Emu.waitFor(() -> match.getState() == 50, 5000);

        // between the posts: a goal for the home side, and the other side kicks off
        dropBall(220, -30);
        Emu.waitFor(() -> match.getState() == 70, 2000);
        assertEquals(1, match.getTeam(match.homeSide).getScore());
        assertEquals(1 - match.homeSide, match.userSide);
        Emu.waitFor(() -> match.getState() == 20, 5000);
    }

    @Test
    public void theClockRunsOnlyInPlayAndTheEndShowsTheStatistics() throws Exception {
        long before = (Long) Emu.get(match, "matchTicks");
        Thread.sleep(300);
        // The clock stays still while kickoff waits at state 20.
        assertEquals(before, (long) (Long) Emu.get(match, "matchTicks"));
        kickOff();
        Thread.sleep(500);
        long running = (Long) Emu.get(match, "matchTicks");
        assertTrue(running > before);
        match.pauseGame();
        Thread.sleep(300);
        long paused = (Long) Emu.get(match, "matchTicks");
        Thread.sleep(300);
        // Two reads 300 ms apart while paused must match.
        assertEquals(paused, (long) (Long) Emu.get(match, "matchTicks"));
        match.resumeGame();
        // Pushing matchTicks past matchLength ends the match at once; state 124 is then left with
        // FIRE.
        Emu.set(match, "matchTicks", (Long) Emu.get(match, "matchLength") + 1);
        Emu.waitFor(() -> match.getState() == 124, 2000);
        Emu.key(Emu.FIRE);
        // a practice match then goes back through New Game loading to the competition menu
        Emu.screen(11);
    }

    @Test
    public void pauseMenuResumesTogglesSoundAndGoesBackToTitle() throws Exception {
        kickOff();
        // SOFT1 pauses the match and FIRE resumes it.
        Emu.key(Emu.SOFT1);
        assertTrue((Boolean) Emu.get(match, "paused"));
        Emu.key(Emu.FIRE);
        assertFalse((Boolean) Emu.get(match, "paused"));

        boolean sound = SoundStore.soundEnabled;
        // SOFT2 opens the menu; DOWN, FIRE, UP, FIRE flips soundEnabled once, and DOWN, FIRE then
        // closes the menu and unpauses.
        Emu.key(Emu.SOFT2, Emu.DOWN, Emu.FIRE, Emu.UP, Emu.FIRE);
        assertEquals(!sound, SoundStore.soundEnabled);
        Emu.key(Emu.DOWN, Emu.FIRE);
        assertFalse((Boolean) Emu.get(match, "paused"));

        // hideNotify, which MIDP calls when the canvas leaves the display, pauses the match as
        // well.
        match.hideNotify();
        assertTrue((Boolean) Emu.get(match, "paused"));
        // The third menu entry passes through the splash to menu 100 and stops the match loop.
        Emu.key(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Emu.waitFor(() -> Emu.current() instanceof SoccerScreen, 5000);
        assertTrue((Boolean) Emu.get(Emu.current(), "splashMode"));
        Emu.screen(100);
        assertFalse((Boolean) Emu.get(match, "running"));
    }

    @Test
    public void formationsGiveEachSlotItsPositionCode() throws Exception {
        Formation team = new Formation(true);
        // Slot 0 has code 0 and slot 10 has code 70 in both formations; the outfield codes change
        // with the formation.
        byte[] first = {0, 20, 40, 1, 21, 41, 3, 13, 33, 43, 70};
        for (byte i = 0; i < 11; i++) {
            assertEquals(first[i], team.getPlayer(i).getPositionCode());
        }
        team.nextFormation();
        byte[] second = {0, 40, 1, 11, 21, 31, 41, 3, 23, 43, 70};
        for (byte i = 0; i < 11; i++) {
            assertEquals(second[i], team.getPlayer(i).getPositionCode());
        }
        team.prevFormation();
        // One step forward and two back land on formations[6].
        team.prevFormation();
        assertEquals(Formation.formations[6], team.getFormation());
    }

    @Test
    public void nearestAndOpenPlayerSkipSentOffPlayers() throws Exception {
        match.pauseGame();
        Formation team = match.getTeam((byte) 0);
        for (byte i = 0; i < 11; i++) {
            // Players stand in a row 20 units apart, at x = 100 to 300, with the ball at x = 100.
            team.getPlayer(i).setPosition(100 + i * 20, 300, 0);
        }
        team.getPlayer((byte) 0).setVelocity(1, 0, 0);
        ball.setPosition(100, 300, 0);
        team.setBall(ball);
        // Slot 1 is returned even though slot 0 stands on the ball.
        assertEquals(1, team.findNearestPlayer((byte) 0));
        // Stat 5 at 2 (two cards, as in the card test) makes slot 1 skipped, so slot 2 is next.
        team.setPlayerStat(team.getRosterIndex((byte) 1), (byte) 5, (byte) 2);
        assertEquals(2, team.findNearestPlayer((byte) 0));
        team.findOpenPlayer((byte) 0);
        // findOpenPlayer leaves its choice in the searching player's lane, here 2.
        assertEquals(2, team.getPlayer((byte) 0).getLane());
    }

    @Test
    public void frictionAndGravityBringTheBallToRestOnTheGround() {
        Player loose = new Player((byte) 71, 100, 100, 0, true);
        // The timers start at 1000, so the first update at 1100 covers 100 ms.
        loose.resetTimers(1000);
        loose.setDelta(40, -20, 15, true);
        int highest = 0;
        for (long now = 1100; now < 60000; now += 100) {
            loose.update(now, false);
            highest = Math.max(highest, loose.getZ());
        }
        assertTrue(highest > 0);
        assertEquals(0, loose.getZ());
        assertEquals(0, loose.getDeltaX());
        assertEquals(0, loose.getDeltaY());
        // The ball ends up moving the way its delta pointed: x up by 40 and y down by 20 per step.
        assertTrue(loose.getX() > 100 && loose.getY() < 100);
        int x = loose.getX();
        loose.update(70000, false);
        // A ball at rest stays put however much time passes.
        assertEquals(x, loose.getX());
    }

    @Test
    public void onlyANearbyPlayerTakesTheBallAndOnlyTheKeeperTakesItHigh() throws Exception {
        match.pauseGame();
        Player outfield = match.getTeam((byte) 1).getPlayer((byte) 3);
        Player keeper = match.getTeam((byte) 1).getPlayer((byte) 10);
        ball.clearTarget();
        // the reach is a squared distance of half the player's width squared: 8 of 12 units, not 9
        for (int[] c : new int[][] {{0, 1}, {8, 1}, {9, 0}}) {
            ball.setPosition(outfield.getX() + c[0], outfield.getY(), 0);
            outfield.updateDistance(ball);
            assertEquals(c[1] == 1, outfield.canIntercept(ball));
        }
        // At height 6 an outfield player misses the ball while the keeper reaches it; at height 8
        // the keeper misses too.
        ball.setPosition(outfield.getX(), outfield.getY(), 6);
        outfield.updateDistance(ball);
        assertFalse(outfield.canIntercept(ball));
        ball.setPosition(keeper.getX(), keeper.getY(), 6);
        keeper.updateDistance(ball);
        assertTrue(keeper.canIntercept(ball));
        ball.setPosition(keeper.getX(), keeper.getY(), 8);
        assertFalse(keeper.canIntercept(ball));
    }

    @Test
    public void aBallCountsAsInTheGoalOnlyBetweenThePosts() throws Exception {
        match.pauseGame();
        Class<?>[] none = {};
        ball.setDelta(0, -40, 0, false);
        // With the ball moving straight up the pitch, x values from 171 to 269 count and 170 and
        // 270 do not.
        for (int[] c : new int[][] {{171, 1}, {269, 1}, {170, 0}, {270, 0}}) {
            ball.setPosition(c[0], -3, 0);
            assertEquals(c[1] == 1, Emu.call(match, "isBallInGoal", none));
        }
        // a diagonal ball is judged where it crossed the line
        ball.setDelta(30, -30, 0, false);
        match.lastBallX = 200;
        match.lastBallY = 10;
        ball.setPosition(230, -20, 0);
        // From (200, 10) to (230, -20), x moves 1 for each unit y drops, so the line y = 0 is
        // crossed at x 210, between the posts.
        assertEquals(true, Emu.call(match, "isBallInGoal", none));
        match.lastBallX = 290;
        ball.setPosition(320, -20, 0);
        // From (290, 10) the crossing is at x 300, outside the posts.
        assertEquals(false, Emu.call(match, "isBallInGoal", none));
    }

    @Test
    public void aTackleFoulIsAYellowCardAndTheNextARedOne() throws Exception {
        kickOff();
        // every roll comes out 0, so a tackle along the holder's direction is a foul
        Random saved = SoccerScreen.random;
        // SoccerScreen.random is shared, so it is restored in finally for later tests.
        SoccerScreen.random = Emu.fixedRolls(1);
        try {
            for (int card = 1; card <= 2; card++) {
                Emu.waitFor(() -> match.getState() == 50, 8000);
                match.pauseGame();
                Player holder = match.getTeam((byte) 1).getPlayer((byte) 5);
                // Holder and tackler stand on the same spot facing the same way, with the tackler
                // mid-slide.
                holder.setPosition(220, 300, 0);
                holder.setVelocity(1, 0, 0);
                holder.setHuman(false);
                giveBall(1, 5);
                Player tackler = selected();
                tackler.setPosition(220, 300, 0);
                tackler.setVelocity(1, 0, 0);
                tackler.setState((byte) 2);
                match.getTeam((byte) 0).setBall(ball);
                match.resumeGame();
                byte slot = (Byte) Emu.get(match, "selectedPlayer");
                Formation team = match.getTeam((byte) 0);
                int expected = card;
                // Stat 5 of the tackler's roster entry goes to 1 after the first foul and to 2
                // after the second.
                Emu.waitFor(() -> team.getPlayerStat(team.getRosterIndex(slot), (byte) 5) == expected, 3000);
                // stats[0][1] counts the yellow and stats[0][2] the red.
                assertEquals(1, match.stats[0][card]);
                holder.setHuman(true);
                // The selection is reset so the second round books the same player again.
                Emu.set(match, "selectedPlayer", slot);
            }
        } finally {
            SoccerScreen.random = saved;
        }
    }
}
