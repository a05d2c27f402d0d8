import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Saving and resuming a game: a game left from the pause menu comes back after a restart with
 * its board and score; what saveCurrentGame writes PlayScreen reads back field for field; a
 * stored DeviceID or version byte that differs from the build's resets the game slots.
 */
public class SaveTest {

    static final String GAME = PlayTest.GAME;
    static final String SCREEN = PlayTest.SCREEN;

    static Object call(Object o, String name, Object... args) throws Exception {
        for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o instanceof Class ? null : o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The record of store id (0 app.bin, 1 n.bin, 2 t.bin) as the game reads it. */
    static byte[] store(Phone phone, int id) throws Exception {
        Class board = phone.midlet.getClass().getClassLoader().loadClass("GameBoard");
        Object name = call(board, "openDataFile", (byte) id);
        return (byte[]) call(board, "readWriteRecord", name, null, 0, false);
    }

    static int gameInt(Phone phone, String field) throws Exception {
        return ((Integer) phone.get(GAME + "." + field)).intValue();
    }

    /** Plays the hinted move: the cursor to the hint cell, then each direction until one scores. */
    static void playHint(Phone phone) throws Exception {
        int hint = gameInt(phone, "_hintCell");
        int score = gameInt(phone, "score");
        PlayTest.moveCursorTo(phone, hint);
        for (int dir : new int[] { Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT }) {
            phone.press(Phone.FIRE);
            assertTrue(phone.waitFor(GAME + "._state", 3, 2000));
            phone.press(dir);
            Thread.sleep(1500);
            if (gameInt(phone, "_state") == 3) {
                phone.press(Phone.FIRE);
            }
            assertTrue("settled", phone.waitFor(GAME + "._state", 2, 10000));
            if (gameInt(phone, "score") != score) {
                return;
            }
        }
        throw new AssertionError("the hinted move did not score");
    }

    @Test
    public void aGameLeftComesBackAfterARestart() throws Exception {
        Phone phone = PlayTest.startClassic();
        playHint(phone);
        playHint(phone);
        int[] cells = PlayTest.cells(phone);
        int score = gameInt(phone, "score");

        phone.press(Phone.SOFT_RIGHT); // Menu: the pause menu, and the game is saved
        assertTrue("pause menu", phone.waitFor(SCREEN + ".mode", 22, 5000));
        Thread.sleep(1000);
        phone.press(Phone.DOWN); // Quit to menu
        phone.press(Phone.FIRE);
        assertTrue("leave without a name?", phone.waitFor(SCREEN + ".mode", 23, 5000));
        Thread.sleep(1000);
        phone.press(Phone.LEFT); // "No" sends command 2, the main menu ("Yes" sends 1, back)
        phone.press(Phone.FIRE);
        assertTrue("main menu", phone.waitFor(SCREEN + ".mode", 20, 10000));

        phone = Phone.restart();
        assertTrue("sound question", phone.waitFor(SCREEN + ".mode", 23, 10000));
        Thread.sleep(1500);
        phone.press(Phone.FIRE);
        assertTrue("intro", phone.waitFor(SCREEN + ".mode", 27, 10000));
        Thread.sleep(1500);
        phone.press(Phone.FIRE);
        assertTrue("main menu", phone.waitFor(SCREEN + ".mode", 20, 30000));
        Thread.sleep(1500);
        phone.press(Phone.FIRE); // Play Classic
        assertTrue("resume dialog", phone.waitFor(SCREEN + ".mode", 23, 10000));
        Thread.sleep(1500);
        phone.press(Phone.FIRE); // Yes
        assertTrue("play screen", phone.waitFor(SCREEN + ".mode", 18, 10000));
        assertTrue("board ready", phone.waitFor(GAME + "._state", 2, 15000));
        assertArrayEquals("cells", cells, PlayTest.cells(phone));
        assertEquals("score", score, gameInt(phone, "score"));

        playHint(phone); // play goes on
        assertTrue(gameInt(phone, "score") > score);
    }

    /** Closing the MIDlet (destroyApp) in a game saves it: a restart finds the score it had. */
    @Test
    public void aGameClosedByThePhoneIsSaved() throws Exception {
        Phone phone = PlayTest.startClassic();
        playHint(phone);
        int score = gameInt(phone, "score");
        phone.midlet.getClass().getMethod("destroyApp", boolean.class).invoke(phone.midlet, true);

        phone = Phone.restart();
        assertTrue("sound question", phone.waitFor(SCREEN + ".mode", 23, 10000));
        byte[] saved = store(phone, 1);
        assertEquals("resumable", 0, saved[0]);
        assertEquals("score at 84", score, ((saved[86] & 255) << 8) | (saved[87] & 255));
    }

    /** A language chosen from the main menu is kept when the MIDlet is closed there. */
    @Test
    public void aLanguageChosenBeforeClosingIsKept() throws Exception {
        Phone phone = Phone.toMainMenu();
        for (int i = 0; i < 5; i++) phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue("language screen", phone.waitFor(SCREEN + ".mode", 31, 10000));
        Thread.sleep(1500);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue("main menu", phone.waitFor(SCREEN + ".mode", 20, 10000));
        phone.midlet.getClass().getMethod("destroyApp", boolean.class).invoke(phone.midlet, true);

        phone = Phone.restart();
        assertTrue("sound question", phone.waitFor(SCREEN + ".mode", 23, 10000));
        assertEquals("French kept", "14", String.valueOf(phone.get("GameBoard.context.renderer.mode")));
    }

    /**
     * An interruption (pauseApp, as the canvas's hideNotify calls it) saves the game; resuming
     * that save (command 85) restores every saved field on a new game.
     */
    @Test
    public void whatAnInterruptionSavesIsReadBack() throws Exception {
        Phone phone = PlayTest.startClassic();
        Object lock = phone.get("GameBoard.lock");
        Object app = phone.get("GameBoard.context.renderer");
        Object game = phone.get(GAME);
        Object gauge = phone.get("GameBoard.context.renderer.gauge");
        int[] cells;
        synchronized (lock) {
            cells = ((int[]) phone.get(GAME + ".cells")).clone();
            game.getClass().getField("cheatsEnabled").setBoolean(game, true);
            game.getClass().getField("_multiplier").setInt(game, 3);
            game.getClass().getField("bestMatch").setInt(game, 5);
            game.getClass().getField("totalMatches").setInt(game, 9);
            game.getClass().getField("cascadeTotal").setInt(game, 2);
            game.getClass().getField("score").setInt(game, 1234);
            gauge.getClass().getField("value").setInt(gauge, 50);
            phone.midlet.getClass().getMethod("pauseApp").invoke(phone.midlet);
        }
        assertTrue("paused", phone.waitFor("GameBoard.midlet.suspended", true, 5000));
        byte[] saved = store(phone, 1);
        assertEquals("slot size", 96, saved.length);
        assertEquals("resumable", 0, saved[0]);
        assertEquals("score at 84", 1234, ((saved[86] & 255) << 8) | (saved[87] & 255));

        phone.midlet.getClass().getMethod("startApp").invoke(phone.midlet);
        assertTrue("pause menu", phone.waitFor(SCREEN + ".mode", 22, 5000));
        Thread.sleep(1500); // shown: its resources are in use until then
        synchronized (lock) {
            call(app, "handleCommand", 85); // resume Play Classic
        }
        assertTrue("play screen", phone.waitFor(SCREEN + ".mode", 18, 5000));
        assertTrue("board ready, state " + phone.get(GAME + "._state") + " screen " + phone.get(SCREEN + ".mode"), phone.waitFor(GAME + "._state", 2, 15000));
        assertTrue("a new game object", game != phone.get(GAME));
        assertArrayEquals("cells", cells, PlayTest.cells(phone));
        assertEquals(true, phone.get(GAME + ".cheatsEnabled"));
        assertEquals("level", 3, gameInt(phone, "_multiplier"));
        assertEquals(5, gameInt(phone, "bestMatch"));
        assertEquals(9, gameInt(phone, "totalMatches"));
        assertEquals(2, gameInt(phone, "cascadeTotal"));
        assertEquals(1234, gameInt(phone, "score"));
        assertEquals("gauge mode", 1, phone.get("GameBoard.context.renderer.gauge.gaugeMode"));
        assertEquals("gauge value", 50, phone.get("GameBoard.context.renderer.gauge.value"));
        assertEquals("gauge active", 0, phone.get("GameBoard.context.renderer.gauge.state"));
        assertEquals("level 3 target", 700, phone.get("GameBoard.context.renderer.gauge.maxValue"));
    }

    /** A store written under another DeviceID, or by another version, is replaced by defaults. */
    @Test
    public void anotherDeviceOrVersionResetsTheSlots() throws Exception {
        Phone phone = PlayTest.startClassic();
        Object lock = phone.get("GameBoard.lock");
        synchronized (lock) {
            call(phone.get("GameBoard.context.renderer"), "saveCurrentGame");
        }
        assertEquals("resumable", 0, store(phone, 1)[0]);

        // Same build again (no DeviceID, stored -1): the save is kept.
        phone = Phone.restart();
        assertTrue("sound question", phone.waitFor(SCREEN + ".mode", 23, 10000));
        assertEquals("kept", 0, store(phone, 1)[0]);

        phone = Phone.restart("DeviceID: 1234567890");
        assertTrue("language screen", phone.waitFor(SCREEN + ".mode", 31, 10000));
        assertEquals("reset", 1, store(phone, 1)[0]);
        byte[] app = store(phone, 0);
        assertEquals("DeviceID stored", 1234567890, ((app[0] & 255) << 24) | ((app[1] & 255) << 16) | ((app[2] & 255) << 8) | (app[3] & 255));
        assertEquals("version", 2, app[4]);

        // Mark the slot resumable again and store another version byte: the next start resets.
        byte[] slot = store(phone, 1);
        slot[0] = 0;
        app[4] = 3;
        synchronized (lock = phone.get("GameBoard.lock")) {
            Class board = phone.midlet.getClass().getClassLoader().loadClass("GameBoard");
            call(board, "readWriteRecord", call(board, "openDataFile", (byte) 1), slot, -1, true);
            call(board, "readWriteRecord", call(board, "openDataFile", (byte) 0), app, -1, true);
        }
        phone = Phone.restart("DeviceID: 1234567890");
        assertTrue("language screen", phone.waitFor(SCREEN + ".mode", 31, 10000));
        assertEquals("reset", 1, store(phone, 1)[0]);
        assertEquals("version", 2, store(phone, 0)[4]);
    }
}
