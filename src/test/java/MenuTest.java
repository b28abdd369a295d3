/*
 * Drives the whole MIDlet through a Game driver: each test builds a fresh game, taps keys, waits
 * for a numbered game state and reads fields of the running game by name. Menu item ids in
 * menuItems are text ids, so game.text(id) is the label an item shows, and selectMenu picks an
 * item by that id. The assertions show states 4, 5, 6, 7, 8 and 9 acting as the main menu, a text
 * screen, options, name entry, a yes/no dialog and the loading box. The last test calls the
 * scrolling and menu-key helpers directly on an unstarted game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

/** The jobs of the menus and screens, played through the real MIDlet. */
public class MenuTest extends MidletTest {
    /**
     * Reads the item list of the current menu; each test reads it again after a screen change,
     * since the list differs per screen and per game progress.
     */
    private int[] items() {
        return (int[]) game.get("menuItems");
    }

    @Test
    public void mainMenuMovesTheHighlightSelectsAndRemembersTheLastItem() throws Exception {
        game = new Game().toMenu(false);
        // Without a game in progress the main menu has five items; item 34 appears only once a
        // game exists, as the tutorial test shows.
        assertArrayEquals(new int[] {35, 21, 30, 31, 19}, items());
        // Two downs from the first item leave the highlight on index 2, which is Help, item 30.
        game.tap(Game.DOWN, Game.DOWN);
        assertEquals(2, game.i("selectedIndex"));
        game.tap(Game.UP, Game.UP, Game.UP);
        assertEquals("the highlight stops at the top", 0, game.i("selectedIndex"));
        // From index 0, two downs return to Help and FIRE opens it as text screen state 5, whose
        // title is the item's own label.
        game.tap(Game.DOWN, Game.DOWN, Game.FIRE);
        game.waitState(5);
        assertEquals(game.text(30), game.get("title"));
        // Leaving with the right soft key returns to the menu with the highlight still on the item
        // that was opened, not reset to the top.
        game.tap(Game.SOFT_RIGHT);
        game.waitState(4);
        assertEquals("the cursor comes back to Help", 2, game.i("selectedIndex"));
        // Opening item 21 and coming back moves the remembered index to 1, the position of 21 in
        // the list.
        game.selectMenu(21);
        game.waitState(6);
        game.tap(Game.SOFT_RIGHT);
        game.waitState(4);
        assertEquals(1, game.i("selectedIndex"));
    }

    @Test
    public void optionsSwitchTheMusicAtOnceAndSaveTheControls() throws Exception {
        game = new Game().toMenu(false);
        // Music is off on a fresh start, so the first FIRE on the options screen switches it on.
        assertFalse(game.playing(0));
        game.selectMenu(21);
        game.waitState(6);
        assertArrayEquals("no Reset without a game", new int[] {25, 28}, items());
        game.tap(Game.FIRE);
        assertTrue(game.b("soundEnabled"));
        assertTrue("the menu music starts", game.playing(0));
        // The sound entry's label turns from 25 to 24 while the screen stays open; a second FIRE
        // silences the menu music again.
        assertEquals(24, items()[0]);
        game.tap(Game.FIRE);
        assertFalse(game.playing(0));
        // Down to the steering entry: FIRE clears relativeSteering and its label turns from 28 to
        // 29, the same pair updateToggleLabels uses in RulesTest.
        game.tap(Game.DOWN, Game.FIRE);
        assertFalse(game.b("relativeSteering"));
        assertEquals(29, items()[1]);
        // The settings record is written as soon as the option changes, before the screen is left;
        // byte 2 holds the steering choice, 0 once it is off.
        byte[] save = game.savedRecord();
        assertEquals(28, save[0]);
        assertEquals("the controls are saved at once", 0, save[2]);
        game.tap(Game.SOFT_RIGHT);
        game.waitState(4);
    }

    @Test
    public void helpScrollsPageByPageAndAboutShowsTheVersion() throws Exception {
        // The version property set on the driver is what About must print in place of its %1
        // placeholder.
        game = new Game().property("MIDlet-Version", "2.5").toMenu(false);
        game.selectMenu(30);
        game.waitState(5);
        // Worked case: with 7 lines and 3 per page the top goes 0, 3, 6 and stops once it is not
        // below 7 - 3 = 4, so pages counts 3, matching (7 - 1) / 3 + 1.
        int lines = game.i("lineCount");
        int page = game.i("linesPerPage");
        assertTrue("help is longer than a page", lines > page);
        int pages = 1;
        while (game.i("topIndex") < lines - page) {
            int top = game.i("topIndex");
            // Each left soft key press moves the top down by exactly one page, even when that page
            // runs past the last line.
            game.tap(Game.SOFT_LEFT);
            assertEquals(top + page, game.i("topIndex"));
            pages++;
        }
        assertEquals((lines - 1) / page + 1, pages);
        // Up from the last page steps back one page: in the 7-and-3 case the top goes from 6 to 6
        // - 0 - 3 = 3.
        game.tap(Game.UP);
        assertEquals(lines - 1 - (lines - 1) % page - page, game.i("topIndex"));
        game.tap(Game.SOFT_RIGHT);
        game.waitState(4);
        game.selectMenu(31);
        game.waitState(5);
        // The About box keeps its text in lastMessage; CLEAR closes it and returns to the main
        // menu.
        String about = (String) game.get("lastMessage");
        assertTrue(about, about.contains("2.5"));
        assertFalse(about.contains("%1"));
        game.tap(Game.CLEAR);
        game.waitState(4);
    }

    @Test
    public void nameEntryTypesWithMultiTapDeletesAndRefusesAnEmptyName() throws Exception {
        game = new Game().toMenu(false);
        // The first visit only checks that the right soft key leaves name entry for the menu; the
        // second visit is the one that types.
        game.selectMenu(35);
        game.waitState(7);
        game.tap(Game.SOFT_RIGHT);
        game.waitState(4);
        game.selectMenu(35);
        game.waitState(7);
        final StringBuffer name = (StringBuffer) game.get("nameBuffer");
        // The buffer starts with the default name, text 75, and each CLEAR removes one committed
        // character until it is empty.
        assertEquals(game.text(75), name.toString());
        while (name.length() > 0) {
            game.tap(Game.CLEAR);
        }
        // Accepting with the left soft key while the buffer is empty keeps the game in name entry.
        game.tap(Game.SOFT_LEFT);
        assertEquals("an empty name is refused", 7, game.i("gameState"));
        // Two taps on key 7 cycle to the second letter of that key's letter string, text 61, which
        // waits in lastChar before it joins the name.
        game.tap('7', '7');
        String letters = game.text(61);
        assertEquals(letters.charAt(1), game.get("lastChar"));
        game.tap('3');
        assertEquals("another key commits the letter", String.valueOf(letters.charAt(1)), name.toString());
        // With a letter pending, CLEAR discards only that letter and leaves the committed one.
        game.tap(Game.CLEAR);
        assertEquals("clear drops the pending letter first", '\0', game.get("lastChar"));
        assertEquals(1, name.length());
        // No other key follows this tap, so the test waits for the pending letter to be committed
        // on its own.
        game.tap('3');
        game.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return 2 == name.length();
            }
        });
        // Key 3's letters come from text 57; as the second character of the name its first letter
        // is stored in lower case.
        assertEquals("later letters are lower case", Character.toLowerCase(game.text(57).charAt(0)), name.charAt(1));
        // Twelve taps on keys 2 to 9 in turn, each differing from the one before so every tap
        // commits; the name still ends at 9 characters, and accepting it opens dialog text 51.
        for (int i = 0; i < 12; i++) {
            game.tap('2' + i % 8);
        }
        game.tap(Game.SOFT_LEFT);
        game.waitState(8);
        assertEquals(9, ((String) game.get("playerName")).length());
        assertEquals(51, game.i("dialogTextId"));
    }

    @Test
    public void newGameTutorialAnswerStartsLevelZeroBehindTheLoadingBox() throws Exception {
        game = new Game().toMenu(false);
        game.selectMenu(35);
        game.waitState(7);
        // Accepting the default name leads to the dialog, whose left soft key starts a new game
        // with the tutorial and shows the loading box in state 9.
        game.tap(Game.SOFT_LEFT);
        game.waitState(8);
        game.tap(Game.SOFT_LEFT);
        game.waitState(9);
        assertTrue(game.b("loadingScreen"));
        assertEquals(game.text(162), game.get("dialogTitle"));
        assertEquals(157, game.i("loadingTextIndex"));
        // Once play has begun the player is in area 0 and quest 0, the tutorial, is the active
        // one.
        game.play();
        assertEquals(0, game.i("areaIndex"));
        assertEquals("the tutorial", 0, game.call("findActiveQuest"));
        // The right soft key opens the pause menu; four downs and FIRE pick its fifth entry and
        // the left soft key confirms, which returns to the main menu.
        game.tap(Game.SOFT_RIGHT);
        assertTrue("the pause menu opens", game.b("pauseMenuOpen"));
        game.tap(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.SOFT_LEFT);
        game.waitState(4);
        assertEquals("Continue now leads the menu", 34, items()[0]);
        // With a game in progress, item 35 first asks with dialog 46 before name entry, and
        // declining the tutorial question with the right soft key makes quest 1 the active one.
        game.selectMenu(35);
        game.waitState(8);
        assertEquals(46, game.i("dialogTextId"));
        game.tap(Game.SOFT_LEFT);
        game.waitState(7);
        game.tap(Game.SOFT_LEFT);
        game.waitState(8);
        game.tap(Game.SOFT_RIGHT);
        game.closeLoadingBox();
        assertEquals("no tutorial", 1, game.call("findActiveQuest"));
    }

    @Test
    public void resetGameAsksAndClearsTheProgress() throws Exception {
        // A game left through the pause menu, as in the tutorial test, stays in progress, so
        // Options gains a third item, 40.
        game = new Game().toMenu(false).newGame(true);
        game.tap(Game.SOFT_RIGHT);
        game.tap(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.SOFT_LEFT);
        game.waitState(4);
        game.selectMenu(21);
        game.waitState(6);
        assertEquals(40, items()[2]);
        // The third item asks with dialog 45; the right soft key declines and returns to Options
        // with the game kept, while the left soft key accepts, drops the game and returns to the
        // five-item main menu.
        game.tap(Game.DOWN, Game.DOWN, Game.FIRE);
        game.waitState(8);
        assertEquals(45, game.i("dialogTextId"));
        game.tap(Game.SOFT_RIGHT);
        game.waitState(6);
        assertTrue(game.b("gameInProgress"));
        game.tap(Game.DOWN, Game.DOWN, Game.FIRE);
        game.waitState(8);
        game.tap(Game.SOFT_LEFT);
        game.waitState(4);
        assertFalse("the game is gone", game.b("gameInProgress"));
        assertArrayEquals(new int[] {35, 21, 30, 31, 19}, items());
    }

    @Test
    public void exitAsksAndYesSavesAndEndsTheMidlet() throws Exception {
        // Item 19 asks with dialog 44 and the right soft key cancels back to the menu; after the
        // left soft key the MIDlet stops running on its own, so the test polls until it has, then
        // checks that quit is set and the music manager released.
        game = new Game().toMenu(true);
        game.selectMenu(19);
        game.waitState(8);
        assertEquals(44, game.i("dialogTextId"));
        game.tap(Game.SOFT_RIGHT);
        game.waitState(4);
        game.selectMenu(19);
        game.waitState(8);
        game.tap(Game.SOFT_LEFT);
        game.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !game.running();
            }
        });
        assertTrue(game.b("quit"));
        assertEquals("the sound is stopped", null, game.get("musicManager"));
    }

    @Test
    public void moreGamesHandsItsAddressToThePlatformOnlyWhenEnabled() throws Exception {
        // Enabling the link property and giving an address adds item 176 just before item 19.
        game = new Game().property("GameLinkEnabled", "true").property("GMG_Property_4", "http://localhost/more")
                .toMenu(false);
        assertArrayEquals(new int[] {35, 21, 30, 31, 176, 19}, items());
        game.selectMenu(176);
        // Item 176 asks with dialog 177; declining sends nothing to the platform, while accepting
        // passes exactly the configured address as one platform request and the MIDlet then stops
        // running.
        game.waitState(8);
        assertEquals(177, game.i("dialogTextId"));
        game.tap(Game.SOFT_RIGHT);
        game.waitState(4);
        assertTrue(game.platformRequests.isEmpty());
        game.selectMenu(176);
        game.waitState(8);
        game.tap(Game.SOFT_LEFT);
        game.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !game.running();
            }
        });
        assertEquals("[http://localhost/more]", game.platformRequests.toString());
    }

    @Test
    public void scrollPageMovesOnlyWithinTheText() {
        // Runs the helpers on a game that is never started, with the fields they read set by hand.
        // Worked case: 7 lines, 3 per page, top 0. Action 0 at the top fails; action 2 moves the
        // top from 0 to 3 to 6, and lastLine becomes 6 + 3 = 9. A further action 2 fails because 6
        // is already the last page top, and action 1 does not scroll.
        Game rules = new Game();
        rules.set("lineCount", 7);
        rules.set("linesPerPage", 3);
        rules.set("topIndex", 0);
        assertFalse((Boolean) rules.call("scrollPage", 0, false));
        assertTrue((Boolean) rules.call("scrollPage", 2, false));
        assertTrue((Boolean) rules.call("scrollPage", 2, false));
        assertEquals(6, rules.i("topIndex"));
        assertEquals(9, rules.i("lastLine"));
        assertFalse("no page after the last", (Boolean) rules.call("scrollPage", 2, false));
        assertFalse((Boolean) rules.call("scrollPage", 1, false));
        rules.set("wrappedLines", new Vector<String>());
        rules.set("menuItems", new int[] {1, 2, 3});
        rules.set("menuRowCount", 3);
        rules.set("selectedIndex", 2);
        // In a list of three with the highlight on the last row, action 2 returns -1 and the
        // highlight stays; action 7 returns the highlighted item id, 3, and action 9 returns 23
        // instead of an item.
        assertEquals(-1, rules.call("handleMenuListKey", 2));
        assertEquals("the highlight stops at the bottom", 2, rules.i("selectedIndex"));
        assertEquals(3, rules.call("handleMenuListKey", 7));
        assertEquals(23, rules.call("handleMenuListKey", 9));
    }
}
