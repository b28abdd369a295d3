/*
 * Follows a first start of the MIDlet from the language choice, through the sound question and the
 * timed splash stages, to a main menu that opens with New game and offers no Continue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest extends MidletTest {
    @Test
    public void startReachesTheMainMenuThroughLanguageSoundAndSplash() throws Exception {
        game = new Game().start();
        game.waitState(2);
        // The language list is read only once a Canvas is current, and the second text of its
        // first entry must be English.
        game.waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return game.current() instanceof Canvas;
            }
        });
        assertEquals("English", ((String[][]) game.get("languageTexts"))[0][1]);
        // FIRE picks the language and shows dialog 49, and SOFT_LEFT answers it with sound on and
        // moves to the splash in state 3.
        game.tap(Game.FIRE);
        game.waitState(8);
        assertEquals(49, game.i("dialogTextId"));
        game.tap(Game.SOFT_LEFT);
        game.waitState(3);
        assertTrue(game.b("soundEnabled"));
        // Text 42 must contain "1.0" even though no MIDlet-Version property is given.
        assertTrue("MIDlet-Version absent", game.text(42).contains("1.0"));
        game.waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return game.i("elapsed") >= 3000;
            }
        });
        // FIRE pressed once elapsed reaches 3000 ms must push elapsed to at least 6000 ms.
        game.tap(Game.FIRE);
        assertTrue("a key skips to the next splash stage", game.i("elapsed") >= 6000);
        game.waitState(4);
        game.waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() throws Exception {
                return game.playing(0);
            }
        });
        int[] items = (int[]) game.get("menuItems");
        assertEquals(35, items[0]);
        assertFalse("no Continue without a game", contains(items, 34));
        assertEquals(game.text(35), "New game");
    }

    /**
     * Scans items one by one and returns false for an empty array.
     */
    static boolean contains(int[] items, int item) {
        for (int i : items) {
            if (i == item) {
                return true;
            }
        }
        return false;
    }
}
