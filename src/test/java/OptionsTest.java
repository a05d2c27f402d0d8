import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Options: sound and vibration switched off on screen 21, saved to app.bin on Back and read back
 * by the next start.
 */
public class OptionsTest {

    static final String SCREEN = "GameBoard.context.renderer.activeScreen.mode";

    @Test
    public void switchesAreSavedAndReadBackAfterARestart() throws Exception {
        Phone phone = Phone.toMainMenu();
        assertEquals("the answer Yes turned the sound on", "true", String.valueOf(phone.get("GameBoard.context.renderer.musicOn")));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue("options", phone.waitFor(SCREEN, 21, 10000));
        Thread.sleep(1500);
        phone.press(Phone.FIRE);
        assertTrue("sound off", phone.waitFor("GameBoard.context.renderer.musicOn", false, 2000));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue("vibration off", phone.waitFor("GameBoard.context.renderer.soundOn", false, 2000));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("back to the main menu", phone.waitFor(SCREEN, 20, 10000));
        assertEquals("saved", "false", String.valueOf(phone.get("GameBoard.context.renderer.saveNeeded")));

        phone = Phone.restart();
        // Not the first run any more: the language is known, so the start asks about the sound.
        assertTrue("sound question after the restart", phone.waitFor(SCREEN, 23, 10000));
        assertEquals("vibration read back", "false", String.valueOf(phone.get("GameBoard.context.renderer.soundOn")));
        // The question clears the sound flag before asking, so the stored byte is read directly:
        // int DeviceID, byte version, byte sound, byte vibration.
        RecordStore store = RecordStore.openRecordStore("app.bin", false);
        byte[] app = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        assertEquals("version", 2, app[4]);
        assertEquals("sound saved off", 0, app[5]);
        assertEquals("vibration saved off", 0, app[6]);
    }
}
