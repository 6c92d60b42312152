/*
 * Turns sound and vibration off on the settings screen, exits from the main menu, and checks that
 * a newly built SoccerMIDlet reads both flags back from the record store.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RestartTest {
    @Test
    public void exitQuitsAndARestartReadsTheSettingsBack() throws Exception {
        SoccerScreen menu = Emu.start();
        Emu.key(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Emu.screen(101);
        // On the settings screen FIRE toggles sound, and DOWN then FIRE toggles vibration. The
        // last DOWN and FIRE return to the main menu.
        Emu.key(Emu.FIRE, Emu.DOWN, Emu.FIRE, Emu.DOWN, Emu.FIRE);
        assertFalse(SoundStore.soundEnabled);
        assertFalse(SoundStore.vibrationEnabled);

        Emu.screen(100);
        // Five DOWN presses stop at Exit, the last item, wherever the cursor started.
        Emu.key(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        assertFalse((Boolean) Emu.get(SoccerMIDlet.instance, "isRunning"));

        // Setting both flags true first proves the constructor reloads them as false.
        SoundStore.soundEnabled = true;
        SoundStore.vibrationEnabled = true;
        new SoccerMIDlet();
        assertFalse(SoundStore.soundEnabled);
        assertFalse(SoundStore.vibrationEnabled);
    }
}
