import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A timed game through the running MIDlet: a full gauge starts level 2, whose clock runs again;
 * its gauge runs empty, the results offer the name entry, a name typed on the keys goes into the
 * Action table, which the next screen shows.
 */
public class HighScoreTest {

    static final String SCENE = "GameBoard.context.renderer";
    static final String SCREEN = SCENE + ".activeScreen.mode";

    static void set(Phone phone, String path, int value) throws Exception {
        int dot = path.lastIndexOf('.');
        Object o = phone.get(path.substring(0, dot));
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(path.substring(dot + 1));
                f.setAccessible(true);
                f.setInt(o, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(path);
    }

    @Test
    public void aTimedGameEndsANameIsTypedAndTheTableShowsIt() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue("Play Action", phone.waitFor(SCREEN, 18, 10000));
        assertTrue("board ready", phone.waitFor(SCENE + ".currentGame._state", 2, 15000));
        if (Boolean.TRUE.equals(phone.get(SCENE + ".activeScreen.tutorial"))) {
            phone.press(Phone.SOFT_LEFT); // "Play" leaves the tutorial
            assertTrue("tutorial left", phone.waitFor(SCENE + ".currentGame.tutorial", false, 5000));
            assertTrue("new board ready", phone.waitFor(SCENE + ".currentGame._state", 2, 15000));
        }
        assertEquals("timed gauge", "2", String.valueOf(phone.get(SCENE + ".gauge.gaugeMode")));
        synchronized (phone.get("GameBoard.lock")) {
            set(phone, SCENE + ".gauge.value", 200); // full on the next step: level 2
        }
        assertTrue("level 2", phone.waitFor(SCENE + ".currentGame._multiplier", 2, 15000));
        assertTrue("level 2 board", phone.waitFor(SCENE + ".currentGame._state", 2, 15000));
        int start = (Integer) phone.get(SCENE + ".gauge.value");
        Thread.sleep(4000);
        assertTrue("the new round's clock runs", (Integer) phone.get(SCENE + ".gauge.value") < start);
        synchronized (phone.get("GameBoard.lock")) {
            // A score for the table, and one unit left on the gauge: the drain ends the game.
            set(phone, SCENE + ".currentGame.score", 4321);
            set(phone, SCENE + ".gauge.value", 1);
        }
        assertTrue("results", phone.waitFor(SCREEN, 26, 20000));
        assertTrue("the left key offers the name entry", phone.waitFor(SCENE + ".activeScreen.leftPanel.state", 91, 10000));
        Thread.sleep(1500);
        phone.press(Phone.SOFT_LEFT);
        assertTrue("name entry", phone.waitFor(SCREEN, 25, 10000));
        Thread.sleep(1500);
        for (char c : "zox".toCharArray()) {
            phone.press(c); // QWERTY keys, upper case in this field
        }
        phone.press(Phone.SOFT_RIGHT); // deletes the X
        phone.press('e');
        phone.press('7'); // a phone key types its digit
        assertEquals("ZOE7", phone.text(SCENE + ".activeScreen.content.text"));
        phone.press(Phone.FIRE);
        assertTrue("the table", phone.waitFor(SCREEN, 24, 10000));
        for (int t = 0; t < 100 && phone.get(SCENE + ".activeScreen.leftLabel") == null; t++) {
            Thread.sleep(50); // loading, then enter() fills the labels
        }

        assertEquals("third in the Action table", "2", String.valueOf(phone.get(SCENE + ".newScoreRank")));
        assertEquals(4321, ((int[]) phone.get(SCENE + ".highScores"))[7]);
        assertEquals("ZOE7", phone.text(SCENE + ".playerNames.7"));
        assertEquals("shown as the third name", "ZOE7", phone.text(SCENE + ".activeScreen.screenData.objects.8.text"));
        assertEquals("4321", phone.text(SCENE + ".activeScreen.screenData.objects.9.text"));
    }
}
