/*
 * Plays the story through the running MIDlet and checks story boxes, job messages, the quests of
 * both areas, the level load, the results, the timed activity and Continue after a restart. The
 * private helpers wrap the harness. paused runs set-ups inside the pause menu, at and drive place
 * entities in 16.16 fixed-point coordinates, and showing, read, until and reloaded wait on the
 * dialog and loading fields. Each test can then read the boxes in the order the scripts show them.
 * Entities are int arrays taken by index through game.entity.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The story jobs played through the real MIDlet: story boxes and job messages, the quests of both
 * levels, the move to level 1, the results, the timed activity and Continue. Set-ups that put
 * entities where a script waits run while the pause menu holds the world.
 */
public class StoryTest extends MidletTest {
    private interface Setup {
        void run() throws Exception;
    }

    /** Opens the pause menu, which stops the world update, runs the set-up and resumes. */
    private void paused(Setup setup) throws Exception {
        // The asserts make a set-up fail at once if SOFT_RIGHT did not open the menu, as happens
        // while a titled box is up.
        game.tap(Game.SOFT_RIGHT);
        assertTrue("the pause menu holds the world", game.b("pauseMenuOpen"));
        setup.run();
        game.tap(Game.FIRE);
        assertFalse(game.b("pauseMenuOpen"));
    }

    private int[] e(int index) {
        return game.entity(index);
    }

    /**
     * Converts whole pixels to the 16.16 form that setPosition is given: 420 becomes 420 << 16 =
     * 27525120.
     */
    private void at(int index, int x, int y) {
        game.call("setPosition", e(index), x << 16, y << 16);
    }

    /** The player takes the entities down, as his attacks do. */
    private void kill(int... indexes) {
        for (int index : indexes) {
            // Passes 1000 as the hit amount with the player's entity as attacker, and the tests
            // expect one call to take each entity down.
            game.call("hitActor", e(index), 1000, e(0));
        }
    }

    /**
     * True only when every bit of flags is set in slot 9: has(38, 0x804) needs both 0x800 and 0x4.
     */
    private boolean has(int index, int flags) {
        return flags == (e(index)[9] & flags);
    }

    private int quest() {
        return (Integer) game.call("findActiveQuest");
    }

    /**
     * Looks for an exact string in the message queue, such as a text entry or "-$5".
     */
    private boolean message(String text) {
        return ((Vector<?>) game.get("messageQueue")).contains(text);
    }

    /** Waits until story box n is on screen. */
    private void showing(int box) throws Exception {
        // Takes the text id from slot 1 of box n, then waits until currentDialog carries that text
        // and its lines exist.
        final String text = game.text(((int[][]) game.get("boxes"))[box][1]);
        game.waitFor(() -> {
            Object[] shown = (Object[]) game.get("currentDialog");
            return null != shown && text.equals(shown[1]) && null != game.get("dialogTextLines");
        });
    }

    /** Waits for story box n, reads it page by page to its end and closes it. */
    private void read(int box) throws Exception {
        showing(box);
        final Object shown = game.get("currentDialog");
        int lines = ((Vector<?>) game.get("dialogTextLines")).size();
        // Each FIRE taps the box on while lines lie beyond the visible rows. With 7 lines and 4
        // rows, three taps run for end 4, 5 and 6 and the fourth closes the box. Until then the
        // box must stay the same object.
        for (int end = game.i("dialogVisibleRows"); end < lines; end++) {
            game.tap(Game.FIRE);
            assertSame("a box is read to its end before it closes", shown, game.get("currentDialog"));
        }
        game.tap(Game.FIRE);
        // The wait is for a different currentDialog rather than null, so a queued box may take its
        // place.
        game.waitFor(() -> shown != game.get("currentDialog"));
    }

    /** Waits for the condition, reading any story box that shows up meanwhile. */
    private void until(final Callable<Boolean> condition) throws Exception {
        game.waitFor(() -> {
            // Only titled boxes are tapped, at most once per check, so the condition is tested
            // between taps.
            if (null != game.get("dialogTextLines") && (Boolean) game.call("hasTitledDialog")) {
                game.tap(Game.FIRE);
            }
            return condition.call();
        });
    }

    /** Waits, past any story box, until a level load has finished, and closes its loading box. */
    private void reloaded() throws Exception {
        // loadingScreen together with confirmPending marks a finished load that is waiting for a
        // key.
        until(() -> game.b("loadingScreen") && game.b("confirmPending"));
        game.closeLoadingBox();
    }

    /** Puts the player beside the car and presses key 1; true when he got in. */
    private boolean enter(final int car) throws Exception {
        // Puts the player 14 pixels lower in y than the car and waits until the vehicle field
        // holds that same car array before pressing 1. The result can be false, as when the player
        // is held.
        paused(() -> at(0, e(car)[0] >> 16, (e(car)[1] >> 16) - 14));
        game.waitFor(() -> e(car) == game.get("vehicle"));
        game.tap('1');
        return (Boolean) game.call("isInVehicle");
    }

    /** Moves the car the player drives, and the player in it, to the point. */
    private void drive(final int x, final int y) throws Exception {
        // Car and player both move to the point so that the player stays with the car he drives.
        paused(() -> {
            at((Integer) game.call("getVehicleIndex"), x, y);
            at(0, x, y);
        });
    }

    /** A new game moved on to area 1, with quests 0-6 done as the exit leaves them. */
    private void toAreaOne(boolean tutorial, boolean inCar) throws Exception {
        // Quests 0 to 6 and the pistol are handed out inside the pause menu, and enterArea puts
        // the player at 896, 864. After play, area 1 must be current.
        game = new Game().toMenu(false).newGame(tutorial);
        if (inCar) {
            assertTrue(enter(2));
        }
        paused(() -> {
            for (int quest = 0; quest < 7; quest++) {
                game.call("completeQuest", quest);
            }
            // The pistol that quest 3's script hands over.
            game.call("setWeapon", 1);
            game.call("enterArea", 1, 896, 864);
        });
        game.play();
        assertEquals(1, game.i("areaIndex"));
    }

    @Test
    public void storyBoxesQueueHoldTheWorldUntilReadAndJobMessagesCarryKarmaAndCash() throws Exception {
        game = new Game().toMenu(false).newGame(false);
        // A new game without the tutorial opens box 3. While this titled box is up, holding RIGHT
        // for 300 ms must not move the player and SOFT_RIGHT must not open the pause menu.
        showing(3);
        assertTrue("a titled box", (Boolean) game.call("hasTitledDialog"));
        int x = e(0)[0];
        game.hold(Game.RIGHT, 300);
        assertEquals("a titled box holds the world", x, e(0)[0]);
        game.tap(Game.SOFT_RIGHT);
        assertFalse("no pause over a box", game.b("pauseMenuOpen"));
        read(3);
        // Boxes requested while the menu holds the world are shown in the order asked: 7, then 3.
        paused(() -> {
            game.call("showBox", 7);
            game.call("showBox", 3);
        });
        read(7);
        read(3);
        paused(() -> {
            game.call("showBox", 7);
            // Asking for box 7 again after it has been read queues nothing.
            assertTrue("box 7 shows once", ((Vector<?>) game.get("pendingDialogs")).isEmpty());
        });
        game.hold(Game.RIGHT, 300);
        assertTrue("the world runs again", e(0)[0] > x);

        // Driving car 1 to 420, 330 brings box 4. Killing entities 12 and 13 then posts text 79,
        // adds takedowns and leads to box 5 with quest 2 active.
        assertTrue(enter(1));
        drive(420, 330);
        read(4);
        paused(() -> kill(12, 13));
        assertTrue(message(game.text(79)));
        assertTrue("karma for the takedowns", game.i("totalTakedowns") > 0);
        read(5);
        assertEquals(2, quest());
        game.tap('1');
        assertFalse((Boolean) game.call("isInVehicle"));
        // The first two slots of object 16 serve as its position, and standing there must raise
        // coins to 5. Killing the player then posts text 78 and "-$5" and leaves coins at 0.
        final int[] cash = (int[]) game.call("findObjectById", 16);
        paused(() -> game.call("setPosition", e(0), cash[0], cash[1]));
        game.waitFor(() -> 5 == game.i("coins"));
        paused(() -> kill(0));
        assertTrue(message(game.text(78)));
        assertTrue("the job's cash is taken back", message("-$5"));
        assertEquals(0, game.i("coins"));
    }

    @Test
    public void levelZeroQuestsRunTheirScriptsAndRestartWhenThePlayerIsWrecked() throws Exception {
        // The tutorial choice makes quest 0 the first active quest.
        game = new Game().toMenu(false).newGame(true);
        assertEquals("the tutorial answer picks quest 0", 0, quest());
        read(0);
        assertTrue(enter(1));
        read(1);
        // Entity 38 carries both marker bits and is the marked entity, while its pixel position
        // lies off screen.
        assertTrue("objective and destination markers", has(38, 0x804));
        assertSame("the edge arrow points at it", e(38), game.get("markedEntity"));
        assertFalse((Boolean) game.call("isOnScreen", e(38)[0] >> 16, e(38)[1] >> 16));
        // Reaching 600, 504 brings box 2, and quest 1 becomes active.
        drive(600, 504);
        read(2);
        assertEquals("quest 0 opens quest 1", 1, quest());
        read(3);
        assertTrue(has(14, 0x800));
        assertTrue(has(7, 4));
        drive(420, 330);
        read(4);
        assertTrue(has(12, 4) && has(13, 4) && has(15, 0x800));
        assertTrue("the thugs are out", (Boolean) game.call("isVisible", e(12)));
        // The first takedown clears flag 4 on entity 12 but leaves quest 1 active, and only the
        // second opens quest 2.
        paused(() -> kill(12));
        assertFalse(has(12, 4));
        assertEquals(1, quest());
        paused(() -> kill(13));
        read(5);
        assertEquals("both takedowns open quest 2", 2, quest());

        // Killing the car the player drives posts text 78 and reloads the level. The player comes
        // back at object 15 with quest 2 restarted.
        paused(() -> kill((Integer) game.call("getVehicleIndex")));
        assertTrue(message(game.text(78)));
        reloaded();
        int[] respawn = (int[]) game.call("findObjectById", 15);
        assertArrayEquals("back at the safe house", new int[] {respawn[0], respawn[1]},
                new int[] {e(0)[0], e(0)[1]});
        assertEquals("quest 2 starts again", 2, quest());
        // Slot 1 of scriptTimers above 3000 shows that the quest's timer started over.
        assertTrue("with its timer", ((int[]) game.get("scriptTimers"))[1] > 3000);
        assertTrue(game.b("bossAlive"));
    }

    @Test
    public void finishingQuestSixAtTheExitLoadsAreaOneWhereQuestSevenStarts() throws Exception {
        game = new Game().toMenu(false).newGame(false);
        paused(() -> {
            // Completing quests 1 to 5 leaves quest 6 active, which brings box 21 and marks entity
            // 43.
            for (int quest = 1; quest < 6; quest++) {
                game.call("completeQuest", quest);
            }
        });
        assertEquals(6, quest());
        read(21);
        assertTrue("the exit is marked", has(43, 0x804));
        assertTrue(enter(2));
        // Driving car 2 to 56, 820 loads area 1 with the player still in the car at 896, 864. The
        // car's slot 7 is then 9, and quest 7 is active.
        drive(56, 820);
        game.closeLoadingBox();
        assertEquals(1, game.i("areaIndex"));
        assertArrayEquals(new int[] {896, 864}, new int[] {e(0)[0] >> 16, e(0)[1] >> 16});
        assertTrue("the car came along", (Boolean) game.call("isInVehicle"));
        assertEquals(9, ((int[]) game.get("vehicle"))[7]);
        assertEquals(7, quest());
        // The reads skip 5 bytes, then a UTF string, then 8 + 1 + 20 + 6 + 12 = 47 bytes, which
        // puts the next byte at the saved area, and it must be 1.
        DataInputStream save = new DataInputStream(new ByteArrayInputStream(game.savedRecord()));
        save.skipBytes(5);
        save.readUTF();
        save.skipBytes(8 + 1 + 20 + 6 + 12);
        assertEquals("the level load saved area 1", 1, save.readByte());
        read(22);
        assertTrue(has(34, 4));
    }

    @Test
    public void levelOneQuestsPanTheCameraBehindBarsAndTheLastClosesTheCurtain() throws Exception {
        toAreaOne(false, false);
        // Completing quests 7 to 9 and placing the player at 639, 780 starts the scene with box
        // 30.
        paused(() -> {
            for (int quest = 7; quest < 10; quest++) {
                game.call("completeQuest", quest);
            }
            at(0, 639, 780);
        });
        read(30);
        // During the scene the camera follows entity 13 behind letterbox bars grown to 18. After
        // box 31 the bars go and the camera returns to the player.
        game.waitFor(() -> game.b("cameraFollowing") && game.i("bannerHeight") == 18);
        assertTrue("letterbox bars", game.b("bannerVisible"));
        assertSame("the camera pans to the ambush", e(13), game.get("cameraFocus"));
        read(31);
        game.waitFor(() -> !game.b("bannerVisible"));
        assertFalse("the camera is back on the player", game.b("cameraFollowing"));
        // Killing 14, 13 and 16 brings box 32 and quest 11. Box 33 then brings in entity 18, and
        // the second round of kills sends out the warehouse car.
        paused(() -> kill(14, 13, 16));
        read(32);
        assertEquals(11, quest());
        read(33);
        assertTrue(has(18, 4));
        paused(() -> kill(14, 13, 16, 18));
        game.waitFor(() -> game.b("cameraFollowing") && game.b("bannerVisible"));
        assertTrue("the warehouse car comes out", (Boolean) game.call("isVisible", e(28)));
        read(34);
        // Slot 16 of entity 28 reaching 3 comes with slot 15 at 0. The curtain then closes with no
        // active quest, and at height 80 it holds the world in state 9, so SOFT_RIGHT opens no
        // pause menu.
        game.waitFor(() -> 3 == e(28)[16]);
        assertEquals("the car blows", 0, e(28)[15]);
        game.waitFor(() -> game.b("curtainClosing"));
        assertEquals(-1, quest());
        game.waitFor(() -> 80 == game.i("curtainHeight"));
        game.tap(Game.SOFT_RIGHT);
        assertFalse("the curtain holds the world", game.b("pauseMenuOpen"));
        assertEquals(9, game.i("gameState"));
    }

    @Test
    public void theCurtainLeadsToTheResultsAndKeepPlayingAnswersYesOrNo() throws Exception {
        toAreaOne(false, false);
        read(22);
        // Two kills, 35 cash and settleQuest set the figures. Completing quest 11 then reaches
        // state 10, whose values must be "2", "35" and "0" under texts 72, 73 and 71.
        paused(() -> {
            kill(13, 14);
            game.call("addCash", 35);
            game.call("settleQuest", true);
            game.call("completeQuest", 11);
        });
        game.waitState(10);
        assertEquals(Arrays.asList(game.text(72), game.text(73), game.text(71)), game.get("resultLabels"));
        assertEquals(Arrays.asList("2", "35", "0"), game.get("resultValues"));
        game.tap(Game.FIRE);
        game.waitState(8);
        assertEquals(69, game.i("dialogTextId"));
        // SOFT_LEFT on dialog 69 plays on in area 1 with the curtain open. Entering state 10 again
        // and answering SOFT_RIGHT returns to the menu in state 4.
        game.tap(Game.SOFT_LEFT);
        game.play();
        assertEquals("yes plays on in area 1", 1, game.i("areaIndex"));
        assertFalse(game.b("curtainClosing"));
        game.call("enterState", 10, false);
        game.waitState(10);
        game.tap(Game.FIRE);
        game.waitState(8);
        game.tap(Game.SOFT_RIGHT);
        game.waitState(4);
    }

    @Test
    public void aDestroyedMissionCarStartsTheTimedActivityThatTakesThePlayerToTheSafeHouse() throws Exception {
        game = new Game().toMenu(false).newGame(false);
        paused(() -> {
            // Killing entity 18 after quest 1 posts text 78 and starts activity 1. It also sets
            // flag 0x4000 on the player, which keeps him out of car 1.
            game.call("completeQuest", 1);
            kill(18);
        });
        assertTrue(message(game.text(78)));
        assertEquals(1, game.i("activity"));
        assertTrue("the player is held", has(0, 0x4000));
        assertFalse("no car while held", enter(1));
        // The reload ends the activity, clears the flag and puts the player at 836, 594 in area 0
        // with quest 2 restarted.
        reloaded();
        assertEquals(0, game.i("areaIndex"));
        assertArrayEquals(new int[] {836, 594}, new int[] {e(0)[0] >> 16, e(0)[1] >> 16});
        assertEquals(-1, game.i("activity"));
        assertFalse(has(0, 0x4000));
        assertEquals("quest 2 starts again", 2, quest());
    }

    @Test
    public void continueAfterARestartRestoresAreaQuestsMoneyKarmaHeatCarWeaponAndTheTutorialChoice() throws Exception {
        // Starts in area 1 with the tutorial chosen and the player in car 2. It then changes
        // takedowns, cash and heat slot 2 while the pause menu stays open, with no resume before
        // the restart.
        toAreaOne(true, true);
        game.tap(Game.SOFT_RIGHT);
        assertTrue(game.b("pauseMenuOpen"));
        kill(34);
        game.call("settleQuest", true);
        game.call("addCash", 25);
        game.call("addAmount", 2, 3 << 16);
        // The restart must bring back area, coins, takedowns, heat and the tutorial choice before
        // the menu. Continue (34) then restores position, car, pistol and quest progress.
        game = game.restart();
        game.waitState(2);
        game.tap(Game.FIRE);
        game.waitState(8);
        assertEquals(1, game.i("areaIndex"));
        assertEquals(25, game.i("coins"));
        assertEquals(1, game.i("totalTakedowns"));
        assertEquals("the heat meter", 3 << 16, ((int[]) game.get("heat"))[2]);
        assertTrue("the tutorial answer", game.b("playTutorial"));
        game.tap(Game.SOFT_RIGHT);
        game.skipSplash();
        game.selectMenu(34);
        game.play();
        assertEquals(1, game.i("areaIndex"));
        assertArrayEquals(new int[] {896, 864}, new int[] {e(0)[0] >> 16, e(0)[1] >> 16});
        assertTrue("back in the car", (Boolean) game.call("isInVehicle"));
        assertEquals(9, ((int[]) game.get("vehicle"))[7]);
        assertEquals("the pistol", 1, game.i("currentWeapon"));
        assertTrue((Boolean) game.call("isQuestFinished", 6));
        assertEquals(7, quest());
    }
}
