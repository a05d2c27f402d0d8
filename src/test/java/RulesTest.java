/*
 * Every test shares one live game that reachPlay reaches once, and reflects into its GameBoard by
 * name; call, field, intField and set look the game up anew on each use, so a game object replaced
 * during play is still the one reached. A test waits in settle for state 2, plants a board with
 * layout inside the lock and calls the rule directly, then settles again once the lock is released
 * so the loop can finish what the test began, such as a cascade.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules play rests on, run by the live game's own GameBoard (through the MIDlet's class
 * loader) while the game loop is held on GameBoard.lock: swap legality, runs in both directions,
 * gravity and refill, cascade scoring, the gauge completing a level.
 */
public class RulesTest {

    /**
     * Shared by every test in the class, so the board one test leaves is where the next begins.
     */
    static Phone phone;
    static Object lock;

    @BeforeClass
    public static void reachPlay() throws Exception {
        phone = PlayTest.startClassic();
        lock = phone.get("GameBoard.lock");
    }

    static Object game() throws Exception {
        return phone.get(PlayTest.GAME);
    }

    /**
     * Takes the first declared method with that name and argument count; argument types are not
     * compared, and boxed arguments are unboxed by invoke.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : game().getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(game(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Field field(String name) throws Exception {
        Field f = game().getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int intField(String name) throws Exception {
        return field(name).getInt(game());
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(game(), value);
    }

    static int[] cells() throws Exception {
        return (int[]) field("cells").get(game());
    }

    /**
     * A board without runs: (col + 2 row) % 4, with one spare move far right (4 4 . over a 4) so
     * that the game goes on; planted codes (5, 6) come on top.
     */
    static void layout(int... planted) throws Exception {
        int[] c = cells();
        // Codes repeat with period 4 and each row is shifted by 2: row 0 is 0 1 2 3 0 1 2 3 and
        // row 1 is 2 3 0 1 2 3 0 1, so no neighbours across or down share a code.
        for (int i = 0; i < 64; i++) c[i] = (i % 8 + 2 * (i / 8)) % 4;
        // Row 0 then reads 0 1 2 3 0 4 4 3, with a 4 at (1,7) under the 3, so moving that 4 up is
        // a legal move.
        c[5] = 4;
        c[6] = 4;
        c[15] = 4;
        // planted is read as (cell, code) pairs and must have an even length; layout(0, 5, 1, 5,
        // 10, 5) sets cells 0, 1 and 10 to 5.
        for (int k = 0; k < planted.length; k += 2) c[planted[k]] = planted[k + 1];
        // The codes were written straight into the live cells array, so syncTiles runs after all
        // of them.
        call("syncTiles");
        set("_minCol", 0);
        set("_maxCol", 7);
        set("_maxRow", 7);
        set("_comboCount", 0);
    }

    static void settle() throws Exception {
        // Without this pause, a state still at 2 from before the last change would pass the wait
        // at once.
        Thread.sleep(300);
        assertTrue("board settles, state " + phone.get(PlayTest.GAME + "._state"), phone.waitFor(PlayTest.GAME + "._state", 2, 15000));
        Thread.sleep(300);
    }

    @Test
    public void swapIsLegalOnlyWhenItMakesARun() throws Exception {
        settle();
        synchronized (lock) {
            // Cell 10 is (1,2), under the gap at (0,2), which holds a 2.
            layout(0, 5, 1, 5, 10, 5); // 5 5 . on row 0, a 5 below the gap
            int[] before = cells().clone();
            set("_state", 3);
            ((int[]) field("selected").get(game()))[0] = 10;
            ((int[]) field("selected").get(game()))[1] = 11;
            // Swapping cells 10 and 11 moves the 5 to (1,3), next to a 2 and under a 3, so no run
            // forms.
            assertFalse("sideways makes no run", (Boolean) call("swapSelected"));
            assertTrue("refused swap leaves the cells", java.util.Arrays.equals(before, cells()));
        }
        settle();
        synchronized (lock) {
            layout(0, 5, 1, 5, 10, 5);
            assertTrue("the hint finds the move", (Boolean) call("hasMatch"));
            set("_state", 3);
            ((int[]) field("selected").get(game()))[0] = 10;
            ((int[]) field("selected").get(game()))[1] = 2;
            // Cell 2 takes the 5 from cell 10 and completes 5 5 5 across row 0.
            assertTrue("up makes 5 5 5", (Boolean) call("swapSelected"));
            assertEquals(5, cells()[2]);
        }
        settle();
    }

    @Test
    public void runsAreFoundAcrossAndDown() throws Exception {
        settle();
        synchronized (lock) {
            layout(26, 5, 27, 5, 28, 5, 14, 6, 22, 6, 30, 6); // row 3 cols 2-4; col 6 rows 1-3
            // Arguments are (row, column, code); a run is reported from its middle cell as well as
            // from its first.
            assertTrue((Boolean) call("isHorizontalRun", 3, 3, 5));
            assertTrue((Boolean) call("isHorizontalRun", 3, 2, 5));
            assertFalse((Boolean) call("isVerticalRun", 3, 3, 5));
            // Column 6 holds 6 at rows 1 to 3, so rows 1 and 2 both see the run downward but not
            // across.
            assertTrue((Boolean) call("isVerticalRun", 2, 6, 6));
            assertTrue((Boolean) call("isVerticalRun", 1, 6, 6));
            assertFalse((Boolean) call("isHorizontalRun", 2, 6, 6));
            assertFalse("two in a row is no run", (Boolean) call("isHorizontalRun", 0, 0, 0));
            // Puts back the base board, so no planted run is left behind for the loop.
            layout();
        }
    }

    @Test
    public void gemsFallAndNewOnesFillTheTop() throws Exception {
        settle();
        synchronized (lock) {
            layout(44, 5, 52, 5, 60, 5); // column 4, rows 5-7
            int[] before = cells().clone();
            assertTrue((Boolean) call("scanMatches"));
            call("dropTiles", true);
            int[] c = cells();
            // With rows 5 to 7 of column 4 cleared, every gem above falls three rows: row r takes
            // what row r - 3 held, so row 7 gets row 4's code.
            for (int row = 7; row >= 3; row--) assertEquals("row " + row, before[(row - 3) * 8 + 4], c[row * 8 + 4]);
            for (int row = 0; row < 3; row++) assertTrue("refilled", c[row * 8 + 4] >= 0 && c[row * 8 + 4] <= 6);
            for (int i = 0; i < 64; i++) if (i % 8 != 4) assertEquals("other columns stay", before[i], c[i]);
        }
        settle();
    }

    @Test
    public void cascadesScoreMore() throws Exception {
        settle();
        int cascades;
        synchronized (lock) {
            set("_multiplier", 1);
            // At multiplier 1 a three-run scores 10, combo 2 doubles it to 20, and a four-run
            // alone also scores 20.
            assertEquals(10, call("calcScore", 3, 1));
            assertEquals(20, call("calcScore", 3, 2));
            assertEquals(20, call("calcScore", 4, 1));
            set("_multiplier", 3);
            assertEquals(60, call("calcScore", 4, 2)); // (20 + 10) x 4 / 2
            set("_multiplier", 9);
            assertEquals(999, call("calcScore", 8, 12));
            set("_multiplier", 1);
            // Row 7 cols 0-2 clear; row 6 falls to 6 6 6 next to the 6 at (7,3): a cascade.
            layout(56, 5, 57, 5, 58, 5, 49, 6, 50, 6, 59, 6);
            set("score", 0);
            // layout does not reset this total, so the cascade check compares against the value
            // taken here.
            cascades = intField("cascadeTotal");
            assertTrue((Boolean) call("scanMatches"));
            assertEquals("first run, combo 1", 10, intField("score"));
            // Only the drop runs inside the lock; the loop picks up the cascade it causes once the
            // lock is released.
            call("dropTiles", true);
        }
        settle();
        assertTrue("a cascade ran", intField("cascadeTotal") > cascades);
        // 10 from the first run plus at least 20 for the cascade run at combo 2 gives 30 or more.
        assertTrue("the cascade run scores with combo 2: " + intField("score"), intField("score") >= 30);
    }

    @Test
    public void aFullGaugeCompletesTheLevel() throws Exception {
        settle();
        int level = intField("_multiplier");
        int target = (Integer) phone.get("GameBoard.context.renderer.gauge.maxValue");
        synchronized (lock) {
            // Adds five times the gap between the gauge's value and maxValue; for example,
            // maxValue 500 at value 100 gives 2000.
            call("addScore", target * 5 - 5 * (Integer) phone.get("GameBoard.context.renderer.gauge.value"));
            assertEquals(1, ((Integer) phone.get("GameBoard.context.renderer.gauge.state")).intValue());
        }
        // The loop raises the level only after the lock is released, so the test waits for it
        // here.
        assertTrue("next level", phone.waitFor(PlayTest.GAME + "._multiplier", level + 1, 15000));
        settle();
        assertTrue("new target", (Integer) phone.get("GameBoard.context.renderer.gauge.maxValue") > target);
        assertEquals("gauge empty again", 0, ((Integer) phone.get("GameBoard.context.renderer.gauge.value")).intValue());
        assertTrue("full board", (Boolean) call("isFull"));
    }
}
