import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The timed game's gauge (GaugeController mode 2): starts half full, loses one unit per level
 * budget / 60 ms, gains 3 per combo unit of a match, and reports the bad state (game over) when
 * it runs empty, after which it no longer moves.
 */
public class TimedGaugeTest {

    private GaugeController gauge;

    @Before
    public void gauge() throws Exception {
        GameBoard.graphics = new Graphics2((short) 0, (short) 0, (short) 320, (short) 240);
        GameBoard.context = new GameContext();
        BejeweledScreen scene = (BejeweledScreen) ScoreTableTest.bare(BejeweledScreen.class);
        scene.currentGame = (GameBoard) ScoreTableTest.bare(GameBoard.class);
        // The bar colours are res 10 #37-45; a loaded reader stands for the resource.
        ObjectStreamReader r10 = new ObjectStreamReader();
        r10.objects = new Object[46];
        for (int k = 37; k < 46; k++) {
            r10.objects[k] = new short[] { (short) k, 0, 0 };
        }
        r10.state = 6;
        scene.resourceCache = new ObjectStreamReader[33];
        scene.resourceCache[10] = r10;
        GameBoard.context.renderer = scene;
        gauge = new GaugeController();
        gauge.progress = new Widget2();
        gauge.top = new Widget2();
        gauge.bottom = new Widget2();
        gauge.left = new ColorRect();
        gauge.center = new ColorRect();
        gauge.colorBar = new ColorRect();
        gauge.colorFrame = new ColorRect();
    }

    @Test
    public void theLevelBudgetDrainsTheGaugeAndEmptyEndsTheGame() {
        gauge.configure(2, 1);
        assertEquals("half full", 60, gauge.value);
        assertEquals("155 s over 60 units", 2583, gauge.stepIncrement);
        gauge.advance(2582);
        assertEquals(60, gauge.value);
        gauge.advance(1);
        assertEquals(59, gauge.value);
        gauge.advance(10000);
        assertEquals("one unit per tick at most, the rest carried", 58, gauge.value);

        gauge.applyDelta(40, true, 2);
        assertEquals("a match with combo 2 gains 6", 64, gauge.value);

        for (int i = 0; i < 200 && gauge.state == 0; i++) {
            gauge.advance(2583);
        }
        assertEquals("empty", 0, gauge.value);
        assertEquals("bad: the game is over", 2, gauge.state);
        assertTrue(gauge.locked);
        gauge.advance(100000);
        gauge.applyDelta(40, true, 5);
        assertEquals("a locked gauge stays empty", 0, gauge.value);

        gauge.configure(2, 6);
        assertEquals("level 6 and up: 30 s", 500, gauge.stepIncrement);
    }
}
