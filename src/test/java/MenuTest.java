/*
 * Drives the game from start-up through its main menu, competition list, match-setting, help and
 * about screens by simulated key presses, reading private fields through Emu to check each
 * screen's state. Each test begins on the main menu. The match-setting test and the store test
 * check that settings go into a SoundStore as length-prefixed pairs and come back when a
 * SoccerScreen is built again. Static state such as SoccerMIDlet.recordStore,
 * SoundStore.soundEnabled and the match settings is shared between tests, so tests that swap it
 * put it back.
 */
import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    /**
     * The main-menu screen returned by Emu.start(), whose cursor and item list the tests read.
     */
    private SoccerScreen menu;

    @Before
    public void toMainMenu() throws Exception {
        menu = Emu.start();
        // Five UP presses cannot move the menu cursor below 0, as the cursor test shows, so each
        // test starts with the cursor on "New Game".
        Emu.key(Emu.UP, Emu.UP, Emu.UP, Emu.UP, Emu.UP);
    }

    @Test
    public void startUpLoadsOnTheSplashesAndEndsOnTheMainMenu() throws Exception {
        assertArrayEquals(new String[] {"New Game", "Continue", "Settings", "Help", "About", "Exit"},
                (String[]) Emu.get(menu, "mainMenuItems"));
        // company splash: countries; title splash: glyphs, match and shoot-out images
        assertNotNull(Formation.getCountryName((byte) 0));
        // Only non-zero width is checked, which needs the glyphs to have been loaded by the title
        // splash.
        assertTrue(SoccerMIDlet.getTextWidth("ab", (byte) 0) > 0);
        assertNotNull(Match.ballImage);
        assertNotNull(Emu.get(PenaltyCanvas.class, "backgroundImage"));
        Sound music = (Sound) Emu.get(SoccerMIDlet.soundPlayer, "music");
        // Music is loaded during start-up but must not yet be playing once the main menu is
        // reached.
        assertEquals(Sound.SOUND_STOPPED, music.getState());
    }

    @Test
    public void cursorMovesWithinTheMenuAndSoftKeysSelectOrGoBack() throws Exception {
        Emu.key(Emu.UP);
        assertEquals(0, (byte) (Byte) Emu.get(menu, "cursor"));
        // Seven DOWN presses from 0 stop at 5, the last of the six items, so the cursor is clamped
        // rather than wrapping.
        Emu.key(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN);
        assertEquals(5, (byte) (Byte) Emu.get(menu, "cursor"));
        // UP moves from Exit to About, and SOFT1 selects it like FIRE.
        Emu.key(Emu.UP, Emu.SOFT1);
        Emu.screen(102);
        // SOFT2 goes back from the About screen to the main menu.
        Emu.key(Emu.SOFT2);
        Emu.screen(100);
    }

    @Test
    public void soundOffPlaysNothing() throws Exception {
        Sound[] effects = (Sound[]) Emu.get(SoccerMIDlet.soundPlayer, "effects");
        SoundStore.soundEnabled = false;
        // With sound off the effect must stay stopped. With sound back on the same call must start
        // it, so the flag is checked at play time.
        SoccerMIDlet.soundPlayer.playEffect(1);
        assertEquals(Sound.SOUND_STOPPED, effects[1].getState());
        SoundStore.soundEnabled = true;
        SoccerMIDlet.soundPlayer.playEffect(1);
        assertNotEquals(Sound.SOUND_STOPPED, effects[1].getState());
    }

    @Test
    public void newGameLoadsTheCompetitionMenuAndMatchSettingIsStored() throws Exception {
        Emu.key(Emu.FIRE);
        SoccerScreen modes = Emu.screen(11);
        assertArrayEquals(new String[] {"Advanced World Cup", "World League", "Practice", "Match Setting", "Back"},
                (String[]) Emu.get(modes, "modeItems"));
        // Three DOWN presses move to "Match Setting", the fourth mode item.
        Emu.key(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Emu.screen(80);
        byte minutes = (Byte) Emu.get(SoccerScreen.class, "matchMinutes");
        boolean sides = SoccerScreen.changeSides;
        // FIRE steps the minutes, DOWN moves to the next item, and FIRE flips the change-sides
        // flag, each save going straight to the record store.
        Emu.key(Emu.FIRE, Emu.DOWN, Emu.FIRE);
        // The minutes cycle through 1 to 9, so 5 becomes 6 and 9 wraps to 1.
        byte expected = (byte) (minutes == 9 ? 1 : minutes + 1);
        assertEquals("" + expected, SoccerMIDlet.recordStore.getValue("TM"));
        assertEquals("" + !sides, SoccerMIDlet.recordStore.getValue("CS"));

        // Clearing both values before building a new screen proves the constructor reads them back
        // from keys "TM" and "CS".
        Emu.set(SoccerScreen.class, "matchMinutes", (byte) 0);
        SoccerScreen.changeSides = sides;
        new SoccerScreen((byte) 80);
        assertEquals(expected, (byte) (Byte) Emu.get(SoccerScreen.class, "matchMinutes"));
        assertEquals(!sides, SoccerScreen.changeSides);

        // UP returns to the minutes item. Nine more FIRE presses make one full 1-to-9 cycle,
        // ending on the same value.
        Emu.key(Emu.UP);
        for (int i = 0; i < 9; i++) {
            Emu.key(Emu.FIRE);
            byte now = (Byte) Emu.get(SoccerScreen.class, "matchMinutes");
            assertTrue(now >= 1 && now <= 9);
        }
        assertEquals(expected, (byte) (Byte) Emu.get(SoccerScreen.class, "matchMinutes"));
        Emu.key(Emu.SOFT2);
        Emu.screen(100);
    }

    @Test
    public void helpScrollsWithinItsBoundsAndFireReturns() throws Exception {
        // Index 3 is "Help".
        Emu.key(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Emu.screen(90);
        Emu.key(Emu.DOWN);
        assertEquals(-17, Emu.get(SoccerScreen.class, "helpScroll"));
        for (int i = 0; i < 10; i++) {
            Emu.key(Emu.DOWN);
        }
        // Eleven DOWN presses would reach -187, but the scroll stops at -119, seven steps of 17.
        assertEquals(-119, Emu.get(SoccerScreen.class, "helpScroll"));
        for (int i = 0; i < 10; i++) {
            Emu.key(Emu.UP);
        }
        assertEquals(0, Emu.get(SoccerScreen.class, "helpScroll"));
        Emu.key(Emu.FIRE);
        Emu.screen(100);
        // The cursor is still on Help, so one DOWN reaches About and FIRE opens it.
        Emu.key(Emu.DOWN, Emu.FIRE);
        Emu.screen(102);
        Emu.key(Emu.FIRE);
        Emu.screen(100);
    }

    @Test
    public void storeWritesLengthPrefixedPairsAndReadsThemBack() throws Exception {
        SoundStore store = SoundStore.open("Format");
        store.setValue("vol", "5");
        store.save();
        byte[] record = RecordStore.openRecordStore("Format", false).getRecord(1);
        // Each key and value is written as a length byte followed by its characters: "vol" gives
        // 3,'v','o','l' and "5" gives 1,'5'.
        assertArrayEquals(new byte[] {3, 'v', 'o', 'l', 1, '5'}, record);
        store.setValue("vol", "12");
        store.save();
        // Saving again rewrites the single record rather than adding one.
        assertEquals(1, RecordStore.openRecordStore("Format", false).getNumRecords());
        assertEquals("12", SoundStore.open("Format").getValue("vol"));
    }

    @Test
    public void missingKeysFallBackToTheirDefaults() throws Exception {
        SoundStore saved = SoccerMIDlet.recordStore;
        try {
            // A store with no saved keys, so every read returns null.
            SoccerMIDlet.recordStore = SoundStore.open("Empty");
            assertNull(SoccerMIDlet.recordStore.getValue("TM"));
            SoccerScreen.changeSides = false;
            new SoccerScreen((byte) 80);
            // With nothing saved, the constructor falls back to 5 minutes and sets changeSides to
            // true.
            assertEquals(5, (byte) (Byte) Emu.get(SoccerScreen.class, "matchMinutes"));
            assertTrue(SoccerScreen.changeSides);
        } finally {
            // The store is shared static state, so it is restored for the tests that follow.
            SoccerMIDlet.recordStore = saved;
        }
    }

    @Test
    public void bytesRoundTripThroughTheirCommaForm() throws Exception {
        byte[] values = {3, 0, -1, 127, -128};
        String text = (String) Emu.call(SoccerScreen.class, "bytesToString", new Class<?>[] {byte[].class}, (Object) values);
        assertEquals("3,0,-1,127,-128", text);
        assertArrayEquals(values, (byte[]) Emu.call(SoccerScreen.class, "stringToBytes", new Class<?>[] {String.class}, text));
        // A null array gives an empty string rather than an exception.
        assertEquals("", Emu.call(SoccerScreen.class, "bytesToString", new Class<?>[] {byte[].class}, (Object) null));
    }

    @Test
    public void randomIndexStaysBelowItsBound() {
        boolean[] seen = new boolean[3];
        // Two thousand draws with bound 3 must stay in range and must hit every value at least
        // once.
        for (int i = 0; i < 2000; i++) {
            int value = SoccerScreen.randomIndex(3);
            assertTrue(value >= 0 && value < 3);
            seen[value] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }
}
