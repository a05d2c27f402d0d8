/*
 * Drives an emulated phone from the main menu into the More games store and checks the product
 * buttons, the pages the MIDlet asks the phone to open, and how JAD edits given to Phone.start or
 * Phone.toMainMenu change the menu and the store check. Widget fields are read through dotted
 * paths, and keys are pressed between waits. openStore, buyAndConfirm and opens build on each
 * other, and opens counts new entries in the shared Phone.opened list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * More games: the main-menu row, the catalogue, Buy and the browser launch (JAD properties
 * MG_Impl, MG_PRODUCTS, MG_BUYURI_/MG_CATURI_<id>, Browser-Launch-Enabled; resource 15 ids).
 */
public class StoreTest {

    static final String SCREEN = "GameBoard.context.renderer.activeScreen.mode";
    static final String MENU = "GameBoard.context.renderer.activeScreen.content";
    static final String STORE = "GameBoard.context.renderer.activeScreen";
    static final String ACTIONS = STORE + ".screenData.objects.5";

    /** Main menu row 6 (More games), then the store. */
    static void openStore(Phone phone) throws Exception {
        // Six DOWN presses move the selection to row 6, the row the first test finds holding state
        // 87.
        for (int k = 0; k < 6; k++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        assertTrue("store", phone.waitFor(SCREEN, 14, 10000));
        Thread.sleep(1500);
    }

    /** Buy on the shown product, then Yes in the confirm dialog. */
    static void buyAndConfirm(Phone phone) throws Exception {
        phone.press(Phone.FIRE);
        assertTrue("confirm dialog", phone.waitFor(SCREEN, 23, 10000));
        Thread.sleep(1500);
        // The dialog's answers form a horizontal list whose first item is No, so RIGHT moves the
        // focus to Yes before FIRE.
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
    }

    /** The shown button, Yes, and the pages the MIDlet then asks the phone to open. */
    static String opens(Phone phone) throws Exception {
        // Only entries added after this size count, so pages opened by earlier tests are left out;
        // if nothing opens within 10 s, the sublist is empty and the result is "[]".
        int before = Phone.opened.size();
        buyAndConfirm(phone);
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms and stops at the first new entry or at the deadline.
        while (Phone.opened.size() == before && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return Phone.opened.subList(before, Phone.opened.size()).toString();
    }

    static String get(Phone phone, String path) throws Exception {
        return String.valueOf(phone.get(path));
    }

    @Test
    public void buyAsksThenOpensTheProductPage() throws Exception {
        Phone phone = Phone.toMainMenu();
        assertEquals("rows", "8", get(phone, MENU + ".count"));
        assertEquals("More games row", "87", get(phone, MENU + ".items.6.state"));
        openStore(phone);
        assertEquals("products", "3", get(phone, STORE + ".matchCount"));
        for (int k = 0; k < 3; k++) {
            assertEquals("GAME" + (k + 1), phone.text(STORE + ".matches." + k + ".first"));
        }
        // GAME1 has both URLs: Buy, then Get; GAME2 only a catalogue URL: Get.
        assertEquals("GAME1 buttons", "2", get(phone, ACTIONS + ".count"));
        // Item states are the commands the buttons run: -125 for Buy and -126 for Get.
        assertEquals("Buy", "-125", get(phone, ACTIONS + ".items.0.state"));
        assertEquals("Get", "-126", get(phone, ACTIONS + ".items.1.state"));
        // RIGHT moves the product strip to index 1 (GAME2), which has only a catalogue URL and so
        // only the Get button.
        phone.press(Phone.RIGHT);
        Thread.sleep(800);
        assertEquals("second product", "1", get(phone, STORE + ".matcher.selectedIndex"));
        assertEquals("GAME2 buttons", "1", get(phone, ACTIONS + ".count"));
        assertEquals("Get", "-126", get(phone, ACTIONS + ".items.0.state"));
        // LEFT returns to GAME1, so FIRE in opens() hits Buy and the buy URL is requested.
        phone.press(Phone.LEFT);
        Thread.sleep(800);
        assertEquals("platformRequest", "[http://localhost/gems/buy/GAME1]", opens(phone));

        // Without the store, the menu has 7 rows and Quit moves up into row 6.
        phone = Phone.toMainMenu("-MG_");
        assertEquals("rows without the store", "7", get(phone, MENU + ".count"));
        assertEquals("row 6 is Quit", "21", get(phone, MENU + ".items.6.state"));
    }

    @Test
    public void downMovesToGetWhichOpensTheCataloguePage() throws Exception {
        Phone phone = Phone.toMainMenu();
        openStore(phone);
        // DOWN moves the focus from Buy to Get, so the confirmed press requests the catalogue URL.
        phone.press(Phone.DOWN);
        assertEquals("platformRequest", "[http://localhost/gems/catalogue/GAME1]", opens(phone));
    }

    @Test
    public void theStoreNeedsAKnownImplAndAProductOfResource15() throws Exception {
        String[][] jads = { { "MG_Impl: static" }, { "MG_Impl: wap" }, { "MG_Impl: WapStatic " }, { "MG_Impl: web" },
                { "-MG_Impl" }, { "MG_PRODUCTS: GAME9,GAME10" }, { "-MG_PRODUCTS" } };
        // The expected matchedState for each JAD edit: static, wap and WapStatic (with its
        // trailing space) give 1, 2 and 3. web, no MG_Impl, products GAME9,GAME10 and no
        // MG_PRODUCTS each give 0.
        String[] states = { "1", "2", "3", "0", "0", "0", "0" };
        for (int k = 0; k < jads.length; k++) {
            Phone phone = Phone.start(jads[k]);
            assertTrue("checked", phone.waitFor("GameBoard.context.renderer.purchases.checked", true, 10000));
            // The check runs in one frame, under the game's lock.
            synchronized (phone.get("GameBoard.lock")) {
                assertEquals(jads[k][0], states[k], get(phone, "GameBoard.context.renderer.purchases.matchedState"));
            }
        }
    }

    @Test
    public void withoutBrowserLaunchTheStoreSaysItIsNotAvailable() throws Exception {
        Phone phone = Phone.toMainMenu("Browser-Launch-Enabled: 0");
        openStore(phone);
        int before = Phone.opened.size();
        buyAndConfirm(phone);
        // With Browser-Launch-Enabled 0, Yes leads to screen 13, and the next line checks that no
        // page was requested.
        assertTrue("not available", phone.waitFor(SCREEN, 13, 10000));
        assertEquals("no launch", before, Phone.opened.size());
        Thread.sleep(1500);
        // The right soft key is Back on screen 13 and returns to the store.
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("back in the store", phone.waitFor(SCREEN, 14, 10000));
    }
}
