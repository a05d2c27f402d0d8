import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A first start in German (the language screen's third row): the main menu reads its texts
 * from the German resources.
 */
public class LanguageTest {

    @Test
    public void mainMenuShowsTheChosenLanguage() throws Exception {
        Phone phone = Phone.toMainMenu(2);
        assertEquals("the first row", "Klassisch spielen", phone.text("GameBoard.context.renderer.activeScreen.content.items.0.firstChild.text"));
    }

    /** Focusing a row of the language screen shows the soft keys in that row's language. */
    @Test
    public void theItalianRowShowsItsOwnLabels() throws Exception {
        Phone phone = Phone.start();
        assertTrue(phone.waitFor("GameBoard.context.renderer.activeScreen.mode", 31, 10000));
        Thread.sleep(1500);
        for (int k = 0; k < 3; k++) {
            phone.press(Phone.DOWN);
        }
        assertEquals("Scegli", phone.text("GameBoard.context.renderer.activeScreen.leftLabel.text"));
        assertEquals("Esci", phone.text("GameBoard.context.renderer.activeScreen.rightLabel.text"));
    }
}
