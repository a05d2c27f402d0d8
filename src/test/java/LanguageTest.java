import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A first start in German (the language screen's third row): the main menu reads its texts
 * from the German resources.
 */
public class LanguageTest {

    @Test
    public void mainMenuShowsTheChosenLanguage() throws Exception {
        Phone phone = Phone.toMainMenu(2);
        assertEquals("the first row", "Klassisch spielen", phone.text("GameBoard.context.renderer.activeCommand.content.items.0.firstChild.text"));
    }
}
