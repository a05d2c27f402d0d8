/*
 * Before each test a bare BejeweledScreen is set up that holds only the score tables. Scores then
 * go in through a real GameScreen handling command 13, and a constructor-less GameBoard supplies
 * the mode and the score. The ten slots form two tables of five: mode m uses indices (m - 1) * 5
 * to m * 5 - 1, and table prints one mode's slots for comparison.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * The high-score table's insertion (GameScreen command 13, confirming the name entry): five
 * entries per mode, highest first, a tie goes above the old entry, the lowest entry drops off.
 */
public class ScoreTableTest {

    private BejeweledScreen scene;

    @Before
    public void scene() throws Exception {
        // These statics and the scene are made anew before every test, so each test starts from
        // the default tables.
        GameBoard.graphics = new Graphics2((short) 0, (short) 0, (short) 320, (short) 240);
        GameBoard.context = new GameContext();
        // Only the tables are needed: the scene is made without its constructor (no resources).
        scene = (BejeweledScreen) bare(BejeweledScreen.class);
        scene.highScores = new int[10];
        scene.playerNames = new ByteString[10];
        for (int i = 0; i < 10; i++) {
            scene.playerNames[i] = new ByteString();
        }
        // Fills in the defaults the assertions start from, with mode 1 running from RAVEN 10000
        // down to IRIS 500.
        scene.resetDefaults();
        // GameScreen is given no reference to the scene here, so the shared context is how it
        // reaches the tables.
        GameBoard.context.renderer = scene;
    }

    /** A new object of class c whose constructors have not run (sun.misc.Unsafe). */
    static Object bare(Class<?> c) throws Exception {
        Class<?> u = Class.forName("sun.misc.Unsafe");
        Field f = u.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        // The fields keep Java's defaults (null, 0, false) until a test sets them.
        return u.getMethod("allocateInstance", Class.class).invoke(f.get(null), c);
    }

    /** Confirms the name for a game of mode with score; the exit to command 86 is only recorded. */
    private void enter(int mode, int score, String name) throws Exception {
        GameBoard game = (GameBoard) bare(GameBoard.class);
        game._mode = mode;
        game.score = score;
        scene.currentGame = game;
        GameScreen screen = new GameScreen((byte) 25);
        // It is set to 24 first, so the 86 read after command 13 shows that handleCommand changed
        // it.
        screen.pendingState = 24;
        ChatInputBox box = new ChatInputBox();
        box.owner = new WrappedText();
        box.owner.text = GameBoard.stringToBytes(name);
        screen.content = box;
        screen.handleCommand(13);
        assertEquals("then the table screen", 86, screen.pendingState);
    }

    private String table(int mode) {
        StringBuilder b = new StringBuilder();
        for (int k = (mode - 1) * 5; k < mode * 5; k++) {
            // Each name is cut at the length cstrLength gives for its bytes.
            b.append(GameBoard.bytesToString(scene.playerNames[k], 0, GameBoard.cstrLength(scene.playerNames[k].data)))
                    .append(' ').append(scene.highScores[k]).append(k < mode * 5 - 1 ? ", " : "");
        }
        return b.toString();
    }

    @Test
    public void aScoreTakesItsPlaceAboveEqualOnesAndTheLowestDropsOff() throws Exception {
        // 4000 falls between TESS 5500 and NOEL 3000, so ANA takes index 2 and GUS 500 is pushed
        // off the end.
        enter(2, 4000, "ANA");
        assertEquals("BRUNO 10000, TESS 5500, ANA 4000, NOEL 3000, VERA 1500", table(2));
        assertEquals("rank in the mode's own table", 2, scene.newScoreRank);
        assertTrue("saved on leaving", scene.saveNeeded);
        assertFalse("no longer the defaults", scene.namesDirty);
        assertEquals("the other mode's table is untouched", "RAVEN 10000, OTTO 5500, LUNA 3000, FINN 1500, IRIS 500", table(1));

        enter(1, 3000, "BO");
        // BO 3000 ties LUNA 3000 and goes above it at rank 2, so IRIS 500 drops off.
        assertEquals("a tie goes above", "RAVEN 10000, OTTO 5500, BO 3000, LUNA 3000, FINN 1500", table(1));
        assertEquals(2, scene.newScoreRank);

        enter(1, 1500, "CY");
        // CY 1500 ties FINN 1500 in last place, takes rank 4 above it, and FINN drops off.
        assertEquals("equal to the last place still places", "RAVEN 10000, OTTO 5500, BO 3000, LUNA 3000, CY 1500", table(1));
        assertEquals(4, scene.newScoreRank);

        enter(2, 20000, "DEE");
        assertEquals("DEE 20000, BRUNO 10000, TESS 5500, ANA 4000, NOEL 3000", table(2));
        assertEquals(0, scene.newScoreRank);
    }

    @Test
    public void aScoreBelowTheTableChangesNothing() throws Exception {
        // 499 is below GUS 500 at the bottom, so nothing moves.
        enter(2, 499, "LOW");
        assertEquals("BRUNO 10000, TESS 5500, NOEL 3000, VERA 1500, GUS 500", table(2));
        assertEquals("no rank to highlight", -1, scene.newScoreRank);
    }
}
