import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The first-run path: language, the sound question, the intro, the main menu.
 */
public class StartTest {

    @Test
    public void firstRunReachesTheMainMenu() throws Exception {
        Phone phone = Phone.start();
        String screen = "GameBoard.context.renderer.activeScreen.mode";
        assertTrue("language screen", phone.waitFor(screen, 31, 10000));
        Thread.sleep(1500);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue("sound question", phone.waitFor(screen, 23, 10000));
        assertEquals("French chosen", "14", String.valueOf(phone.get("GameBoard.context.renderer.mode")));
        Thread.sleep(1500);
        phone.press(Phone.FIRE);
        assertTrue("intro", phone.waitFor(screen, 27, 10000));
        assertTrue("main menu", phone.waitFor(screen, 20, 20000));
    }

    /** A key pressed again while it is held (the phone's own key repeat) does not end the hold. */
    @Test
    public void aRepeatedPressKeepsTheKeyHeld() throws Exception {
        Phone phone = Phone.toMainMenu();
        DisplayAccess display = MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess();
        display.keyPressed(Phone.DOWN);
        display.keyPressed(Phone.DOWN);
        Thread.sleep(150);
        assertEquals("down still held", 2, phone.get("GameBoard.context.renderer.pressedKey"));
        display.keyReleased(Phone.DOWN);
    }
}
