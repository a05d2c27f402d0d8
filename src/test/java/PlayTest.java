import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * A game of Play Classic through the running MIDlet: the cursor goes to the hint cell, the gem
 * is picked up with FIRE and pushed each way until a swap is taken; refused swaps leave the cells
 * as they were, the taken one changes them and scores.
 */
public class PlayTest {

    static final String GAME = "GameBoard.context.renderer.currentGame";
    static final String SCREEN = "GameBoard.context.renderer.activeScreen";

    /** First run up to a Play Classic board waiting for input, past the tutorial if it shows. */
    static Phone startClassic() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.press(Phone.FIRE);
        assertTrue("play screen", phone.waitFor(SCREEN + ".mode", 18, 10000));
        assertTrue("board ready", phone.waitFor(GAME + "._state", 2, 15000));
        if (Boolean.TRUE.equals(phone.get(SCREEN + ".tutorial"))) {
            phone.press(Phone.SOFT_LEFT); // "Play": command 99 leaves the tutorial
            assertTrue("tutorial left", phone.waitFor(GAME + ".tutorial", false, 5000));
            Thread.sleep(500);
            assertTrue("new board ready", phone.waitFor(GAME + "._state", 2, 15000));
        }
        return phone;
    }

    /** Moves the board cursor to a cell (row * 8 + column) with the arrow keys. */
    static void moveCursorTo(Phone phone, int cell) throws Exception {
        int row = (Integer) phone.get(SCREEN + ".boardCursor.row");
        int col = (Integer) phone.get(SCREEN + ".boardCursor.column");
        for (; row > cell / 8; row--) phone.press(Phone.UP);
        for (; row < cell / 8; row++) phone.press(Phone.DOWN);
        for (; col > cell % 8; col--) phone.press(Phone.LEFT);
        for (; col < cell % 8; col++) phone.press(Phone.RIGHT);
    }

    static int[] cells(Phone phone) throws Exception {
        return ((int[]) phone.get(GAME + ".cells")).clone();
    }

    @Test
    public void aLegalSwapChangesTheCellsAndTheScore() throws Exception {
        Phone phone = startClassic();
        assertEquals(0, ((Integer) phone.get(GAME + ".score")).intValue());
        int hint = (Integer) phone.get(GAME + "._hintCell");
        assertTrue("a legal move exists", hint >= 0);
        moveCursorTo(phone, hint);
        assertEquals(hint, (Integer) phone.get(SCREEN + ".boardCursor.row") * 8 + (Integer) phone.get(SCREEN + ".boardCursor.column"));

        phone.press(Phone.FIRE);
        assertTrue("gem picked up", phone.waitFor(GAME + "._state", 3, 2000));
        phone.press(Phone.FIRE);
        assertTrue("gem put down", phone.waitFor(GAME + "._state", 2, 2000));

        int[] before = cells(phone);
        boolean swapped = false;
        for (int dir : new int[] { Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT }) {
            phone.press(Phone.FIRE);
            assertTrue(phone.waitFor(GAME + "._state", 3, 2000));
            phone.press(dir);
            Thread.sleep(1500);
            if (((Integer) phone.get(GAME + "._state")).intValue() == 3) {
                phone.press(Phone.FIRE); // no neighbour that way: put the gem down
            }
            assertTrue("settled", phone.waitFor(GAME + "._state", 2, 10000));
            if (((Integer) phone.get(GAME + ".score")).intValue() > 0) {
                swapped = true;
                break;
            }
            // Refused (or off the board): undone, nothing scored.
            assertTrue("a refused swap is undone", Arrays.equals(before, cells(phone)));
        }
        assertTrue("one of the four directions is the hinted move", swapped);
        assertFalse("cells changed", Arrays.equals(before, cells(phone)));
        int score = (Integer) phone.get(GAME + ".score");
        assertTrue("score " + score, score >= 10);
        byte[] shown = (byte[]) phone.get(SCREEN + ".scoreLabel.text.data");
        int n = 0;
        while (n < shown.length && shown[n] != 0) n++;
        assertEquals("score shown", String.valueOf(score), new String(shown, 0, n, "ISO-8859-1"));
    }

    @Test
    public void playAfterTheWholeTutorialStartsAFreshGame() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.press(Phone.FIRE);
        assertTrue("play screen", phone.waitFor(SCREEN + ".mode", 18, 10000));
        assertTrue("tutorial", phone.waitFor(SCREEN + ".tutorial", true, 10000));
        assertTrue("tutorial ended", phone.waitFor(SCREEN + ".gameOver", true, 90000));
        phone.press(Phone.SOFT_LEFT);
        assertTrue("tutorial left", phone.waitFor(GAME + ".tutorial", false, 5000));
        assertTrue("new board ready", phone.waitFor(GAME + "._state", 2, 15000));
        Thread.sleep(2000);
        assertEquals(1, phone.get(GAME + "._multiplier"));
        assertEquals(0, phone.get(GAME + ".score"));
        assertEquals(0, phone.get(GAME + ".totalMatches"));
        assertEquals(0, phone.get("GameBoard.context.renderer.gauge.state"));
        assertEquals("0", phone.text(SCREEN + ".scoreLabel.text"));
    }

    /** The pause menu's Resume returns a running game to the board, and an ended one to its results. */
    @Test
    public void resumeGoesBackToTheBoardOrToTheResults() throws Exception {
        Phone phone = startClassic();
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("pause menu", phone.waitFor(SCREEN + ".mode", 22, 5000));
        Thread.sleep(1500);
        phone.press(Phone.FIRE);
        assertTrue("board", phone.waitFor(SCREEN + ".mode", 18, 5000));
        assertTrue("board ready", phone.waitFor(GAME + "._state", 2, 15000));
        Thread.sleep(1500);
        Object game = phone.get(GAME);
        game.getClass().getField("waiting").setBoolean(game, true); // as onIdle sets it at the end
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("pause menu", phone.waitFor(SCREEN + ".mode", 22, 5000));
        Thread.sleep(1500);
        phone.press(Phone.FIRE);
        assertTrue("results", phone.waitFor(SCREEN + ".mode", 26, 5000));
    }
}
