/*
 * Drives the MIDlet through the Game harness to check what surrounds a play session: hiding the
 * canvas pauses it behind an alert, the saved record survives a restart and feeds Continue, and
 * the demo prompt offers a buy link and a four-minute timer. Each test builds its own Game and
 * steps it with key taps. Where a change happens on the MIDlet's own thread, the test waits on a
 * condition through waitFor. It then reads the MIDlet's fields by name through get, b and i.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** The jobs around a session: interruptions, the saved settings, Continue, and the demo prompt. */
public class SessionTest extends MidletTest {
    /**
     * Returns once game.running() turns false, which the demo tests need after a key that should
     * end the MIDlet.
     */
    private void waitEnded() throws Exception {
        game.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !game.running();
            }
        });
    }

    @Test
    public void hidingTheCanvasPausesWithTheAlertAndAKeyClosesIt() throws Exception {
        game = new Game().toMenu(true);
        // The menu music starts on the first tick of state 4, which may come after toMenu returns.
        game.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return game.playing(0);
            }
        });
        // Keeps the canvas so that show can put back the same displayable that hide took away.
        javax.microedition.lcdui.Displayable canvas = game.current();
        game.hide();
        // The menu music stopping is the sign that the pause has been handled, so the flags are
        // read only after it.
        game.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !game.playing(0);
            }
        });
        assertTrue(game.b("paused"));
        assertTrue("the alert is up", game.b("alertActive"));
        game.show(canvas);
        assertFalse(game.b("paused"));
        // Ticks run during these 300 ms, so an alert that is still up shows it does not close by
        // itself.
        Thread.sleep(300);
        assertTrue("the alert waits for a key", game.b("alertActive"));
        // A lastTickTime within the last second shows the tick loop runs again after show, even
        // while the alert stays.
        assertTrue(System.currentTimeMillis() - (Long) game.get("lastTickTime") < 1000);
        // UP leaves the alert up and SOFT_LEFT closes it, so not every key dismisses it.
        game.tap(Game.UP);
        assertTrue(game.b("alertActive"));
        game.tap(Game.SOFT_LEFT);
        assertFalse(game.b("alertActive"));
        // pauseApp raises the alert again without hiding the canvas, CLEAR also closes it, and the
        // game stays in state 4.
        game.pauseApp();
        assertTrue(game.b("alertActive"));
        game.startApp();
        game.tap(Game.CLEAR);
        assertFalse(game.b("alertActive"));
        assertEquals(4, game.i("gameState"));
    }

    @Test
    public void theSaveKeepsNameControlsAndTheGameAcrossARestartAndContinueLoadsIt() throws Exception {
        game = new Game().toMenu(false);
        // Item 21 leads to state 6, where DOWN then FIRE change the controls setting that must
        // read as relativeSteering off after the restart, and SOFT_RIGHT returns to the menu.
        game.selectMenu(21);
        game.waitState(6);
        game.tap(Game.DOWN, Game.FIRE, Game.SOFT_RIGHT);
        game.waitState(4);
        // Item 35 (New game) opens the name entry in state 7: CLEAR, '5' and '2' edit the name,
        // SOFT_LEFT confirms, and SOFT_RIGHT answers the state 8 dialog before play.
        game.selectMenu(35);
        game.waitState(7);
        game.tap(Game.CLEAR, '5', '2', Game.SOFT_LEFT);
        game.waitState(8);
        game.tap(Game.SOFT_RIGHT);
        game.play();
        final String name = (String) game.get("playerName");
        // The keys above must leave the name as the first five characters of text 75 followed by
        // "ja".
        assertEquals(game.text(75).substring(0, 5) + "ja", name);
        // The first byte of the stored record must be 28.
        byte[] save = game.savedRecord();
        assertEquals(28, save[0]);
        // The restarted MIDlet must have the name, the controls setting and the game-in-progress
        // flag back by the time its state 8 dialog shows, before any menu choice.
        game = game.restart();
        game.waitState(2);
        game.tap(Game.FIRE);
        game.waitState(8);
        assertEquals(name, game.get("playerName"));
        assertFalse("the controls setting came back", game.b("relativeSteering"));
        assertTrue(game.b("gameInProgress"));
        game.tap(Game.SOFT_RIGHT);
        game.skipSplash();
        // With a game in progress, Continue (34) heads the menu, and choosing it shows the loading
        // box in state 9 before play resumes in area 0 with quest 1 active.
        assertEquals("Continue is offered", 34, ((int[]) game.get("menuItems"))[0]);
        game.selectMenu(34);
        game.waitState(9);
        assertTrue("behind the loading box", game.b("loadingScreen"));
        game.play();
        assertEquals(0, game.i("areaIndex"));
        assertEquals(1, game.call("findActiveQuest"));
    }

    @Test
    public void demoBuyScreenHandsTheGameLinkToThePlatform() throws Exception {
        // Demo-Enabled and Game-Link are given as application properties, and with them the demo
        // prompt covers the menu at start.
        game = new Game().property("Demo-Enabled", "true").property("Game-Link", "http://localhost/buy")
                .toMenu(false);
        assertTrue("the demo prompt covers the menu", game.b("demoPrompt"));
        // SOFT_LEFT on the prompt opens dialog 177, and answering SOFT_RIGHT there returns to the
        // menu with the prompt back.
        game.tap(Game.SOFT_LEFT);
        game.waitState(8);
        assertEquals(177, game.i("dialogTextId"));
        game.tap(Game.SOFT_RIGHT);
        game.waitState(4);
        assertTrue("no brings the prompt back", game.b("demoPrompt"));
        game.tap(Game.SOFT_LEFT);
        game.waitState(8);
        // A second SOFT_LEFT on the dialog ends the MIDlet, and the Game-Link value must be the
        // only platform request.
        game.tap(Game.SOFT_LEFT);
        waitEnded();
        assertEquals("[http://localhost/buy]", game.platformRequests.toString());
    }

    @Test
    public void demoLetsThePlayerIntoTheMenuForFourMinutesThenEnds() throws Exception {
        game = new Game().property("Demo-Enabled", "true").toMenu(false);
        // SOFT_RIGHT dismisses the prompt and starts the demo timer, and the menu still takes keys
        // meanwhile.
        game.tap(Game.SOFT_RIGHT);
        assertFalse(game.b("demoPrompt"));
        assertTrue(game.b("demoTimerOn"));
        game.tap(Game.DOWN);
        assertEquals("the menu works meanwhile", 1, game.i("selectedIndex"));
        // Setting demoStartTime 239000 ms back leaves one second of the 240000 ms limit, so the
        // prompt must still be absent after 200 ms; at 240001 ms back the limit is just passed and
        // the prompt must return.
        game.set("demoStartTime", System.currentTimeMillis() - 239000);
        Thread.sleep(200);
        assertFalse(game.b("demoPrompt"));
        game.set("demoStartTime", System.currentTimeMillis() - 240001);
        game.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return game.b("demoPrompt");
            }
        });
        // The returned prompt sits over a menu of items 35, 21, 30, 31 and 19, with no Continue
        // (34).
        assertArrayEquals(new int[] {35, 21, 30, 31, 19}, (int[]) game.get("menuItems"));
        // SOFT_RIGHT at the returned prompt ends the MIDlet without any platform request.
        game.tap(Game.SOFT_RIGHT);
        waitEnded();
        assertTrue(game.platformRequests.isEmpty());
    }
}
