/*
 * Checks that the saved progress survives a restart: the test overwrites the live high-score
 * table, the names and two flags under the game lock, calls saveProgress directly, then restarts
 * the phone on the same record stores. After the restart it reads every slot and flag back from
 * the new scene.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/**
 * app.bin: what BejeweledScreen.saveProgress writes, its constructor reads back after a restart
 * (settings, both high-score tables with names, the defaults flag).
 */
public class AppBinTest {

    @Test
    public void theTablesAndSettingsComeBackAfterARestart() throws Exception {
        Phone phone = Phone.start();
        // Mode 31 is the language screen, which a start on fresh stores shows first.
        assertTrue(phone.waitFor("GameBoard.context.renderer.activeScreen.mode", 31, 10000));
        Object scene = phone.get("GameBoard.context.renderer");
        Object[] names = (Object[]) phone.get("GameBoard.context.renderer.playerNames");
        int[] scores = (int[]) phone.get("GameBoard.context.renderer.highScores");
        // Holding the game's lock keeps the game loop from touching the table and flags while they
        // are rewritten and saved.
        synchronized (phone.get("GameBoard.lock")) {
            for (int i = 0; i < 10; i++) {
                // Scores fall and stay distinct, so a mixed-up slot is caught: i=0 gives 10000,
                // i=9 gives 9000-8000... down to 1009.
                scores[i] = 1000 * (10 - i) + i;
                // Each name is "N" plus the slot digit, followed by a zero terminator, for example
                // the bytes 'N','0',0.
                names[i].getClass().getField("data").set(names[i], ("N" + i + "\0").getBytes("ISO-8859-1"));
            }
            // Slot 7 gets only the terminator, so an empty name must also round-trip.
            names[7].getClass().getField("data").set(names[7], new byte[] { 0 });
            scene.getClass().getField("soundOn").setBoolean(scene, false);
            // namesDirty is the defaults flag; it is cleared so the restart must read back false.
            scene.getClass().getField("namesDirty").setBoolean(scene, false);
            scene.getClass().getField("saveNeeded").setBoolean(scene, true);
            scene.getClass().getMethod("saveProgress").invoke(scene);
        }
        phone = Phone.restart();
        // The first start chose a language (mode 11), so the next one asks about the sound.
        assertTrue(phone.waitFor("GameBoard.context.renderer.activeScreen.mode", 23, 10000));
        names = (Object[]) phone.get("GameBoard.context.renderer.playerNames");
        scores = (int[]) phone.get("GameBoard.context.renderer.highScores");
        for (int i = 0; i < 10; i++) {
            assertEquals("score " + i, 1000 * (10 - i) + i, scores[i]);
            byte[] data = (byte[]) names[i].getClass().getField("data").get(names[i]);
            // Names are two characters long, except slot 7, which is read with length 0.
            String name = new String(data, 0, i == 7 ? 0 : 2, "ISO-8859-1");
            assertEquals("name " + i, i == 7 ? "" : "N" + i, name);
            // The byte right after the name must still be the zero terminator.
            assertEquals("name " + i + " ends", 0, Array.getByte(data, name.length()));
        }
        assertFalse("vibration setting", (Boolean) phone.get("GameBoard.context.renderer.soundOn"));
        assertFalse("no longer the defaults", (Boolean) phone.get("GameBoard.context.renderer.namesDirty"));
    }
}
