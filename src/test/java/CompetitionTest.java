/*
 * Drives SoccerScreen's cup and league modes in two ways: by pressing keys from the main menu, or
 * by writing its private static tables with Emu.set and then calling recordResult, saveGame and
 * loadGame or showing a screen in a chosen state. SoccerScreen keeps its competition state in
 * static fields that every test in the JVM shares, so each test first sets competitionType,
 * teamOrder and the result tables it relies on. playHalf ends a half by pushing matchTicks past
 * matchLength rather than waiting out the clock. The checks rely on two layouts. teamOrder holds
 * 16 team indices by table position. In cupProgress, -1 marks an undecided slot, slots 0 to 7 take
 * the winners of positions 2s and 2s + 1, and slot 8 + k takes the winner of slots 2k and 2k + 1.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class CompetitionTest {
    /**
     * Main menu from Emu.start; the continue test replaces it with a menu it builds itself.
     */
    private SoccerScreen menu;

    @Before
    public void shortMatches() throws Exception {
        // Emu.start launches the MIDlet only on its first call; later calls just show a new main
        // menu, so the running MIDlet and its statics carry over between tests.
        menu = Emu.start();
        // Blanks the CT record and writes the store, so each test begins from the same saved CT
        // value whatever an earlier test left there.
        SoccerMIDlet.recordStore.setValue("CT", "");
        SoccerMIDlet.recordStore.save();
    }

    /**
     * Reflection returns the live array, so a test can read what SoccerScreen writes into it
     * afterwards.
     */
    static byte[] bytes(String name) throws Exception {
        return (byte[]) Emu.get(SoccerScreen.class, name);
    }

    static Formation team(int i) throws Exception {
        // Index 0 is the player's side: the tests compare its team index with teamOrder[0].
        return ((Formation[]) Emu.get(SoccerScreen.class, "teams"))[i];
    }

    /** Sets the 16 table positions to teams first, first + step, and so on. */
    static byte[] setTeamOrder(int first, int step) throws Exception {
        byte[] order = new byte[16];
        for (int i = 0; i < 16; i++) {
            // setTeamOrder(20, -1) gives 20, 19, … 5, and setTeamOrder(31, -1) gives 31 down to
            // 16; each value is cast to byte.
            order[i] = (byte) (first + i * step);
        }
        Emu.set(SoccerScreen.class, "teamOrder", order);
        return order;
    }

    /** Sets a cup bracket with no slot decided. */
    static byte[] setEmptyCup() throws Exception {
        byte[] cup = new byte[16];
        // The array installed here is the one returned, so assertions on it see the slots
        // recordResult fills in.
        java.util.Arrays.fill(cup, (byte) -1);
        Emu.set(SoccerScreen.class, "cupProgress", cup);
        return cup;
    }

    /** From the main menu through New Game and team 0 to the competition's table. */
    private SoccerScreen toTable(int competition) throws Exception {
        // This key sequence follows the main menu's item order and has to change if that order
        // does.
        Emu.key(Emu.UP, Emu.UP, Emu.UP, Emu.UP, Emu.UP, Emu.FIRE);
        Emu.screen(11);
        // Competition 0 leads to the cup and 1 to the league, as the later checks on
        // competitionType show.
        for (int i = 0; i < competition; i++) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE);
        Emu.screen(20);
        // Screen 20 is where a team is picked; FIRE takes the highlighted entry, team 0.
        Emu.key(Emu.FIRE);
        return Emu.screen(30);
    }

    /** Plays one half: the first key starts play, then the clock is run to the end of the half. */
    static void playHalf(Match match, Emu.Step duringPlay) throws Exception {
        // Accepts state 20, where kickoff waits for a key, and also state 50 in case play is
        // already running.
        Emu.waitFor(() -> match.getState() == 20 || match.getState() == 50, 30000);
        // Holding RIGHT is the first key, which starts play.
        Emu.hold(Emu.RIGHT, 250);
        Emu.waitFor(() -> match.getState() == 50, 10000);
        // Runs while play is live, so its changes to scores or stats are made before the half
        // closes.
        duringPlay.run();
        // One tick past matchLength ends the half on the next update instead of after real
        // minutes; state 124 follows and FIRE leaves it.
        Emu.set(match, "matchTicks", (Long) Emu.get(match, "matchLength") + 1);
        Emu.waitFor(() -> match.getState() == 124, 10000);
        Emu.key(Emu.FIRE);
    }

    @Test
    public void cupRoundKeepsCardsOverHalfTimeAndFillsTheBracket() throws Exception {
        SoccerScreen table = toTable(0);
        byte[] order = bytes("teamOrder");
        assertEquals(0, order[0]);
        // Collects all 16 positions into a set, so any repeated team index makes the size fall
        // below 16.
        assertEquals(16, new java.util.HashSet<Object>(java.util.Arrays.asList(order[0], order[1], order[2], order[3], order[4], order[5],
                order[6], order[7], order[8], order[9], order[10], order[11], order[12], order[13], order[14], order[15])).size());
        Emu.key(Emu.FIRE);
        Emu.screen(40);
        // The first cup round pairs position 0 with position 1, so the opponent shown is order[1].
        assertEquals(order[1], team(1).getTeamIndex());
        Emu.key(Emu.FIRE);
        // Gives roster entry 3 of team 0 a value of 1 in stat 5, the stat the card test in
        // MatchTest raises per card; the check after half time shows it survives the break.
        playHalf(Emu.shown(Match.class), () -> team(0).setPlayerStat((byte) 3, (byte) 5, (byte) 1));

        SoccerScreen second = Emu.screen(50);
        // The saved "Half" record marks that the competition is paused between halves.
        assertEquals("true", SoccerMIDlet.recordStore.getValue("Half"));
        assertEquals(1, team(0).getPlayerStat((byte) 3, (byte) 5));
        Emu.key(Emu.DOWN);
        // One DOWN takes the half-time cursor to 2; UP then FIRE starts the second half, which the
        // next line picks up as a Match.
        assertEquals(2, (byte) (Byte) Emu.get(second, "cursor"));
        Emu.key(Emu.UP, Emu.FIRE);
        Match match = Emu.shown(Match.class);
        // A goal for match team 0 makes the player's side win, which cup[0] == order[0] then
        // confirms.
        playHalf(match, () -> match.getTeam((byte) 0).setScore((byte) 1));

        Emu.screen(30);
        byte[] cup = bytes("cupProgress");
        assertEquals(order[0], cup[0]);
        // Slot s holds one side of the pair at positions 2s and 2s + 1; slot 3, for example, holds
        // order[6] or order[7].
        for (int slot = 1; slot < 8; slot++) {
            assertTrue(cup[slot] == order[slot * 2] || cup[slot] == order[slot * 2 + 1]);
        }
        // Slot 8 stays -1 because no second-round game has been played yet.
        assertEquals(-1, cup[8]);
        // The next opponent is the winner of slot 1, the player's second-round opponent.
        assertEquals(cup[1], Emu.get(SoccerScreen.class, "team2"));
        assertEquals("false", SoccerMIDlet.recordStore.getValue("Half"));
    }

    @Test
    public void leagueRoundPlaysEveryPairAndTheTableScrolls() throws Exception {
        SoccerScreen table = toTable(1);
        Emu.key(Emu.FIRE);
        Emu.screen(40);
        Emu.key(Emu.FIRE);
        // Both halves are played with no change, so the game ends 0-0 and positions 0 and 1 each
        // get a draw.
        playHalf(Emu.shown(Match.class), () -> { });
        Emu.screen(50);
        Emu.key(Emu.FIRE);
        playHalf(Emu.shown(Match.class), () -> { });

        table = Emu.screen(30);
        byte[] wins = bytes("wins"), draws = bytes("draws"), losses = bytes("losses");
        assertEquals(1, draws[0]);
        assertEquals(1, draws[1]);
        // the other positions b meet b + 1, the player's games so far
        int games = 0;
        for (int position = 0; position < 16; position++) {
            assertTrue(wins[position] + draws[position] + losses[position] >= 1);
            games += wins[position] + draws[position] + losses[position];
        }
        // In this round the pairs are (0,1), (1,2) … (14,15). That makes 15 games, each counted
        // once for both sides: positions 0 and 15 have 1 game, positions 1 to 14 have 2, and the
        // total is 1 + 28 + 1 = 30.
        assertEquals(2 * 15, games);
        // With one game played, the player's next opponent is two places down the table.
        assertEquals(bytes("teamOrder")[2], Emu.get(SoccerScreen.class, "team2"));
        for (int i = 0; i < 20; i++) {
            Emu.key(Emu.DOWN);
        }
        // Twenty presses stop at 11, so tableScroll is capped there; one UP then brings it back to
        // 10.
        assertEquals(11, (byte) (Byte) Emu.get(table, "tableScroll"));
        Emu.key(Emu.UP);
        assertEquals(10, (byte) (Byte) Emu.get(table, "tableScroll"));
    }

    @Test
    public void continueResumesAtHalfTimeOrBetweenMatchesOrStartsANewGame() throws Exception {
        toTable(1);
        Emu.key(Emu.FIRE);
        Emu.screen(40);
        Emu.key(Emu.FIRE);
        playHalf(Emu.shown(Match.class), () -> { });
        Emu.screen(50);
        // A copy is taken because the live array is nulled below and rebuilt by the reload.
        byte[] order = bytes("teamOrder").clone();

        // quit and restart: nothing of the competition is left in memory
        for (String table : new String[] {"teamOrder", "wins", "draws", "losses", "cupProgress", "teams"}) {
            Emu.set(SoccerScreen.class, table, null);
        }
        // The statics are reset as well, so anything seen after Continue has to come from the
        // record store.
        SoccerScreen.secondHalf = false;
        SoccerScreen.competitionType = -1;
        menu = new SoccerScreen((byte) 100);
        javax.microedition.lcdui.Display.getDisplay(SoccerMIDlet.instance).setCurrent(menu);
        Emu.screen(100);
        // DOWN then FIRE picks Continue; while "Half" is "true" it resumes at the half-time
        // screen.
        Emu.key(Emu.DOWN, Emu.FIRE);
        Emu.screen(50);
        assertArrayEquals(order, bytes("teamOrder"));
        assertEquals(1, SoccerScreen.competitionType);
        assertEquals(order[0], team(0).getTeamIndex());

        // With "Half" set to "false", Continue lands on the table (30) instead of the half-time
        // screen.
        SoccerMIDlet.recordStore.setValue("Half", "false");
        Emu.screen(50);
        // SOFT2 leaves screen 50 for the main menu.
        Emu.key(Emu.SOFT2);
        Emu.screen(100);
        Emu.key(Emu.DOWN, Emu.FIRE);
        Emu.screen(30);

        SoundStore saved = SoccerMIDlet.recordStore;
        try {
            // A newly opened store holds no saved game, so Continue falls through to screen 11,
            // the same screen New Game reaches.
            SoccerMIDlet.recordStore = SoundStore.open("Fresh");
            Emu.screen(30);
            Emu.key(Emu.SOFT2);
            Emu.screen(100);
            Emu.key(Emu.DOWN, Emu.FIRE);
            Emu.screen(11);
        } finally {
            // Restored in finally so later tests see the original store even when an assertion
            // fails.
            SoccerMIDlet.recordStore = saved;
        }
    }

    @Test
    public void recordResultFillsTheCupBracketInSlotOrder() throws Exception {
        SoccerScreen.competitionType = 0;
        byte[] order = setTeamOrder(20, -1);
        byte[] cup = setEmptyCup();
        // Result 1 lets the second team of a pair through. With order 20 down to 5, cup[0] becomes
        // order[1], which is 19.
        SoccerScreen.recordResult((byte) 1);
        assertEquals(order[1], cup[0]);
        for (int i = 1; i < 8; i++) {
            // Result 0 lets the first team through, filling slots 1 to 7 in turn; slot 7 gets
            // order[14].
            SoccerScreen.recordResult((byte) 0);
        }
        assertEquals(order[14], cup[7]);
        SoccerScreen.recordResult((byte) 1);
        // Slot 8 pairs slots 0 and 1, so result 1 copies cup[1].
        assertEquals(cup[1], cup[8]);
    }

    @Test
    public void recordResultCountsLeagueWinsDrawsAndLossesByTablePosition() throws Exception {
        SoccerScreen.competitionType = 1;
        setTeamOrder(31, -1);
        Emu.set(SoccerScreen.class, "wins", new byte[32]);
        Emu.set(SoccerScreen.class, "draws", new byte[32]);
        Emu.set(SoccerScreen.class, "losses", new byte[32]);
        // Team indices 28 and 24 sit at table positions 3 and 7, because position p holds 31 - p.
        Emu.set(SoccerScreen.class, "team1", (byte) 28);
        Emu.set(SoccerScreen.class, "team2", (byte) 24);
        // Result 0 is a win for team1, 1 is a win for team2, and 2 is a draw, giving position 3 a
        // 1-2-1 record and position 7 a 2-1-1 record.
        SoccerScreen.recordResult((byte) 0);
        SoccerScreen.recordResult((byte) 1);
        SoccerScreen.recordResult((byte) 1);
        SoccerScreen.recordResult((byte) 2);
        assertEquals(1, bytes("wins")[3]);
        assertEquals(2, bytes("losses")[3]);
        assertEquals(2, bytes("wins")[7]);
        assertEquals(1, bytes("losses")[7]);
        assertEquals(1, bytes("draws")[3]);
        assertEquals(1, bytes("draws")[7]);
        // Wins and draws are counted by table position, never by team index, so index 28 and
        // position 0 stay at zero.
        assertEquals(0, bytes("wins")[28] + bytes("draws")[0]);
    }

    @Test
    public void aBeatenPlayerHasTheRestOfTheCupSimulated() throws Exception {
        SoccerScreen.competitionType = 0;
        setTeamOrder(0, 1);
        byte[] cup = setEmptyCup();
        // Team 1 has beaten the player's team 0 in slot 0, which knocks the player out.
        cup[0] = 1;
        Emu.set(SoccerScreen.class, "teams", null);
        // Showing state 25 leads to the table (30), and the rest of the cup is played out without
        // the player on the way there.
        SoccerScreen screen = new SoccerScreen((byte) 25);
        javax.microedition.lcdui.Display.getDisplay(SoccerMIDlet.instance).setCurrent(screen);
        Emu.screen(30);
        for (int slot = 8; slot < 15; slot++) {
            int a = cup[(slot - 8) * 2], b = cup[(slot - 8) * 2 + 1];
            // Each later slot holds one of the two slots it pairs, e.g. slot 8 holds cup[0] or
            // cup[1].
            assertTrue(cup[slot] == a || cup[slot] == b);
        }
        Emu.key(Emu.FIRE);
        // With the player out, FIRE on the table ends the cup at screen 11.
        Emu.screen(11);
    }

    @Test
    public void leagueRoundPairsPositionsByGamesPlayed() throws Exception {
        SoccerScreen.competitionType = 1;
        byte[] order = setTeamOrder(10, 1);
        byte[] wins = new byte[32];
        // Two wins for position 0 means the player has played two games.
        wins[0] = 2;
        Emu.set(SoccerScreen.class, "wins", wins);
        Emu.set(SoccerScreen.class, "draws", new byte[32]);
        Emu.set(SoccerScreen.class, "losses", new byte[32]);
        Emu.set(SoccerScreen.class, "teams", null);
        javax.microedition.lcdui.Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerScreen((byte) 25));
        Emu.screen(30);
        byte[] draws = bytes("draws"), losses = bytes("losses");
        // After two games the offset is 3, so the player meets position 3.
        assertEquals(order[3], Emu.get(SoccerScreen.class, "team2"));
        // positions 1..13 meet positions 3..15
        assertEquals(1, wins[1] + draws[1] + losses[1]);
        assertEquals(1, wins[2] + draws[2] + losses[2]);
        // Position 5 meets both 2 and 8, hence two games; position 1 meets only 4, and position 15
        // meets only 12.
        assertEquals(2, wins[5] + draws[5] + losses[5]);
        assertEquals(1, wins[15] + draws[15] + losses[15]);
        assertEquals(2, wins[0]);
        int games = 0;
        for (int position = 1; position < 16; position++) {
            games += wins[position] + draws[position] + losses[position];
        }
        // The pairs (1,4) to (12,15) make 12 games and 24 team results; position 2's game brings
        // the total to 26.
        assertEquals(26, games);
    }

    @Test
    public void winningTheCupUnlocksEntry32AndEndsTheCup() throws Exception {
        SoccerScreen.competitionType = 0;
        setTeamOrder(0, 1);
        byte[] cup = setEmptyCup();
        // Every slot up to and including the final slot 14 is won by team 0, so the player has
        // taken the cup.
        java.util.Arrays.fill(cup, 0, 15, (byte) 0);
        SoundStore.rcEnabled = false;
        SoccerScreen.flagsImage = null;
        javax.microedition.lcdui.Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerScreen((byte) 30));
        Emu.screen(30);
        int[] cell5 = new int[1], funflag = new int[1];
        SoccerScreen.rcIcon.getRGB(funflag, 0, 1, 1, 1, 1, 1);
        // Reads one pixel inside cell 5 of an 8-cell-wide flags image; for a width of 160 that is
        // x = 20 * 5 + 1 = 101. It is compared with the pixel at (1, 1) of rcIcon.
        SoccerScreen.flagsImage.getRGB(cell5, 0, 1, SoccerScreen.flagsImage.getWidth() / 8 * 5 + 1, 1, 1, 1);
        assertNotEquals(funflag[0], cell5[0]);
        Emu.key(Emu.FIRE);
        Emu.screen(11);
        // After the table is left, the cup win has turned rcEnabled on, stored "RC" as "true",
        // drawn rcIcon into cell 5 and given country 32 the name of country 5.
        assertTrue(SoundStore.rcEnabled);
        SoccerScreen.flagsImage.getRGB(cell5, 0, 1, SoccerScreen.flagsImage.getWidth() / 8 * 5 + 1, 1, 1, 1);
        assertEquals(funflag[0], cell5[0]);
        assertEquals("true", SoccerMIDlet.recordStore.getValue("RC"));
        assertEquals(Formation.getCountryName((byte) 32), Formation.getCountryName((byte) 5));
    }

    /** The player ends the season 10-0-5; the rival has the given wins. */
    private static void endSeason(int rivalWins) throws Exception {
        SoccerScreen.competitionType = 1;
        // Position 0's 15 games make a finished season; position 7 is the rival.
        byte[] wins = new byte[32], losses = new byte[32];
        wins[0] = 10;
        losses[0] = 5;
        wins[7] = (byte) rivalWins;
        // An all-zero teamOrder is enough here because only the result tables decide the outcome.
        Emu.set(SoccerScreen.class, "teamOrder", new byte[16]);
        Emu.set(SoccerScreen.class, "wins", wins);
        Emu.set(SoccerScreen.class, "draws", new byte[32]);
        Emu.set(SoccerScreen.class, "losses", losses);
        // Cleared before each run so the assertion reflects this season alone.
        SoundStore.rcEnabled = false;
        javax.microedition.lcdui.Display.getDisplay(SoccerMIDlet.instance).setCurrent(new SoccerScreen((byte) 30));
        Emu.screen(30);
        Emu.key(Emu.FIRE);
        Emu.screen(11);
    }

    @Test
    public void theLeagueEndsAfterRound15AndATieForFirstStillWins() throws Exception {
        // A tie on 10 wins still turns rcEnabled on, while a rival with 11 wins leaves it off.
        endSeason(10);
        assertTrue(SoundStore.rcEnabled);
        endSeason(11);
        assertFalse(SoundStore.rcEnabled);
    }

    @Test
    public void compareTeamsDrawsOnlyWhenAllowed() throws Exception {
        Formation a = new Formation(true), b = new Formation(true);
        a.setTeamIndex((byte) 0);
        b.setTeamIndex((byte) 0);
        boolean drew = false;
        for (int i = 0; i < 3000; i++) {
            // Result 2 is a draw: over 3000 tries it never comes up when draws are disallowed, and
            // it comes up at least once when they are allowed.
            assertTrue(Match.compareTeams(a, b, false) != 2);
            drew |= Match.compareTeams(a, b, true) == 2;
        }
        assertTrue(drew);
    }

    @Test
    public void saveAndLoadRoundTripEveryTable() throws Exception {
        SoccerScreen.secondHalf = true;
        SoccerScreen.goldenGoal = true;
        SoccerScreen.competitionType = 1;
        Emu.set(SoccerScreen.class, "score1", (byte) 2);
        Emu.set(SoccerScreen.class, "score2", (byte) 3);
        Emu.set(SoccerScreen.class, "team1", (byte) 4);
        Emu.set(SoccerScreen.class, "team2", (byte) 5);
        String[] tables = {"teamOrder", "wins", "draws", "losses", "cupProgress", "colors", "scores"};
        byte[][] values = new byte[tables.length][];
        for (int t = 0; t < tables.length; t++) {
            // Each table gets its own index and a -1, so a swapped table or a lost sign would show
            // after loading.
            values[t] = new byte[] {(byte) t, -1, 7, (byte) (t * 9)};
            Emu.set(SoccerScreen.class, tables[t], values[t].clone());
        }
        SoccerScreen.saveGame();
        SoccerScreen.secondHalf = false;
        SoccerScreen.goldenGoal = false;
        SoccerScreen.competitionType = 0;
        // Scalars and tables are wiped after saving, so every asserted value has to come back from
        // loadGame.
        for (String name : new String[] {"score1", "score2", "team1", "team2"}) {
            Emu.set(SoccerScreen.class, name, (byte) 0);
        }
        for (String table : tables) {
            Emu.set(SoccerScreen.class, table, null);
        }
        SoccerScreen.loadGame();
        assertTrue(SoccerScreen.secondHalf);
        assertTrue(SoccerScreen.goldenGoal);
        assertEquals(1, SoccerScreen.competitionType);
        assertEquals((byte) 2, Emu.get(SoccerScreen.class, "score1"));
        assertEquals((byte) 3, Emu.get(SoccerScreen.class, "score2"));
        assertEquals((byte) 4, Emu.get(SoccerScreen.class, "team1"));
        assertEquals((byte) 5, Emu.get(SoccerScreen.class, "team2"));
        for (int t = 0; t < tables.length; t++) {
            // The table name serves as the failure message.
            assertArrayEquals(tables[t], values[t], bytes(tables[t]));
        }
    }
}
