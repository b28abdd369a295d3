/*
 * Checks helper rules of the game one method at a time: each test calls a method by name on a
 * fresh Game, sets by hand only the fields that method reads, and compares the returned value or
 * the fields it changed. Values with fractions are 16.16 fixed point, so 1 << 16 is 1.0, and
 * angles are radians at that scale. Entity arrays have 23 slots; only the slots a test sets matter
 * and the rest stay 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** Rules the merged pieces share, run on freshly loaded game classes without the data files. */
public class RulesTest {
    /**
     * JUnit builds a new instance for each test method, so fields set in one test do not carry
     * into the next.
     */
    private final Game game = new Game();

    /**
     * Turns a raw key code into the game's action number.
     */
    private int action(int keyCode) {
        return (Integer) game.call("keyToAction", keyCode);
    }

    @Test
    public void keyToActionMapsSoftKeysPhoneKeysAndTheKeypadJoystick() {
        // Soft key codes -6, -7 and -8 map to actions 7, 8 and 9, star and hash to 5 and 6, and an
        // unknown code to -1.
        assertEquals(7, action(-6));
        assertEquals(8, action(-7));
        assertEquals(9, action(-8));
        assertEquals(5, action('*'));
        assertEquals(6, action('#'));
        assertEquals(-1, action(-10));
        // the keypad is a joystick while numpadDirections is set
        assertEquals(0, action('2'));
        assertEquals(3, action('4'));
        assertEquals(4, action('5'));
        assertEquals(1, action('6'));
        assertEquals(2, action('8'));
        assertEquals(11, action('1'));
        assertEquals(10, action('0'));
        // name entry clears numpadDirections: every digit is a digit
        game.set("numpadDirections", false);
        // Without joystick mode digit d maps to 10 + d, so '9' gives 19.
        assertEquals(12, action('2'));
        assertEquals(15, action('5'));
        assertEquals(19, action('9'));
    }

    /**
     * Builds a test font in which every glyph advance is 5 except the space at 3.
     */
    private void font(int spacing) {
        byte[] widths = new byte[256];
        Arrays.fill(widths, (byte) 5);
        widths[' '] = 3;
        game.set("glyphWidths", widths);
        game.set("fontSpacing", spacing);
    }

    @Test
    public void measureTextAddsTheAdvancesAndTheSpacingOnce() {
        font(1);
        // "ab" measures 5 + 5 + 1 = 11: the spacing is added once per string, not per glyph, so
        // even the empty string measures 1, and "a b" gives 5 + 3 + 5 + 1 = 14.
        assertEquals(11, game.call("measureText", "ab"));
        assertEquals(1, game.call("measureText", ""));
        assertEquals(14, game.call("measureText", "a b"));
    }

    @Test
    public void wrapTextBreaksAtSpacesAtNewlinesAndInsideLongWords() {
        font(1);
        // "aaa bbb" measures 34, too wide for 20 but within 40; a newline always breaks, a single
        // word wider than the limit is split inside itself, and empty text still yields one empty
        // line.
        assertEquals(Arrays.asList("aaa", "bbb"), game.call("wrapText", "aaa bbb", 20));
        assertEquals(Arrays.asList("aaa bbb"), game.call("wrapText", "aaa bbb", 40));
        assertEquals(Arrays.asList("a", "b"), game.call("wrapText", "a\nb", 100));
        assertEquals(Arrays.asList("aaaa", "aa"), game.call("wrapText", "aaaaaa", 20));
        assertEquals(Arrays.asList(""), game.call("wrapText", "", 20));
    }

    @Test
    public void questsActivateOnceResetAndFinish() {
        // Three quests with all counters at 0: none is active, so findActiveQuest returns -1.
        game.set("texts", new String[] {"title", "text"});
        game.set("quests", new int[3][3]);
        assertEquals(-1, game.call("findActiveQuest"));
        // Activation succeeds only once; resetting an active quest sets its first counter to 1 and
        // succeeds, and a second reset is refused.
        assertTrue((Boolean) game.call("activateQuest", 1));
        assertFalse("an active quest is refused", (Boolean) game.call("activateQuest", 1));
        assertEquals(1, game.call("findActiveQuest"));
        assertTrue((Boolean) game.call("resetQuest", 1));
        assertEquals(1, ((int[][]) game.get("quests"))[1][0]);
        assertFalse("a reset quest is not in progress", (Boolean) game.call("resetQuest", 1));
        // A completed quest reports both finished and in progress, is no longer the active one,
        // and cannot be activated again.
        game.call("activateQuest", 1);
        game.call("completeQuest", 1);
        assertTrue((Boolean) game.call("isQuestFinished", 1));
        assertTrue((Boolean) game.call("isQuestInProgress", 1));
        assertEquals(-1, game.call("findActiveQuest"));
        assertFalse("a finished quest is refused", (Boolean) game.call("activateQuest", 1));
    }

    @Test
    public void heatMetersClampAndFindThresholdGivesTheWantedLevel() {
        // Six heat meters; the test works on meter 5. Adding 2 << 16 lifts its threshold from 0 to
        // 1 and another 10 << 16 to 2. Adding 1 << 30 clamps the meter at 3276800, which is 50 <<
        // 16 and threshold 5, and a large negative amount clamps it at 0 instead of wrapping.
        int[] heat = (int[]) game.get("heat");
        assertEquals(6, heat.length);
        assertEquals(0, game.call("findThreshold", 5));
        game.call("addAmount", 5, 131072);
        assertEquals(1, game.call("findThreshold", 5));
        game.call("addAmount", 5, 10 << 16);
        assertEquals(2, game.call("findThreshold", 5));
        game.call("addAmount", 5, 1 << 30);
        assertEquals(3276800, heat[5]);
        assertEquals(5, game.call("findThreshold", 5));
        game.call("addAmount", 5, -(1 << 30));
        assertEquals(0, heat[5]);
        // Meter -1 is out of range: adding to it reports false and its threshold reads 0.
        assertFalse((Boolean) game.call("addAmount", -1, 5));
        assertEquals(0, game.call("findThreshold", -1));
    }

    @Test
    public void angleHelpersAgreeOnDirections() {
        // fixedAngle takes x then y: +x gives 0, +y gives 102944, about pi/2 in 16.16, -x about
        // pi, and the zero vector gives Integer.MIN_VALUE as no direction.
        assertEquals(0, game.call("fixedAngle", 10 << 16, 0));
        assertEquals(102944, game.call("fixedAngle", 0, 10 << 16));
        assertEquals(205888, Math.abs((Integer) game.call("fixedAngle", -10 << 16, 0)));
        assertEquals(Integer.MIN_VALUE, game.call("fixedAngle", 0, 0));
        // With 4 sectors pi/2 falls in sector 1 and -pi/2 wraps round to sector 3.
        assertEquals(1, game.call("angleToSector", 102944, 4, false));
        assertEquals(3, game.call("angleToSector", -102944, 4, false));
        // The difference wraps into one turn: 400000 - 10000 = 390000, minus a full turn of 2 *
        // 205888 = 411776, gives -21776.
        assertEquals(-21776, game.call("angleDifference", 400000, 10000));
        // The sine of pi/2 has magnitude 65536, which is 1.0.
        assertEquals(65536, Math.abs((Integer) game.call("fixedSin", 102944)));
    }

    @Test
    public void removeValueAndMenuTogglesFollowTheSettings() {
        // removeValue drops every copy of the value and keeps the order of the rest.
        assertTrue(Arrays.equals(new int[] {35, 21}, (int[]) game.call("removeValue", new int[] {34, 35, 34, 21}, 34)));
        game.set("soundEnabled", false);
        game.set("relativeSteering", true);
        // Each toggle label follows its setting: sound off gives 25 instead of 24, relative
        // steering on gives 28 instead of 29, and other ids such as 40 pass through unchanged.
        int[] items = (int[]) game.call("updateToggleLabels", new int[] {24, 29, 40});
        assertTrue(Arrays.equals(new int[] {25, 28, 40}, items));
    }

    @Test
    public void slotOffsetsWalkTheSquareRingAroundTheCentre() {
        Vector<String> seen = new Vector<String>();
        // computeSlotOffset fills slotOffsetX and slotOffsetY for one slot and returns false past
        // the last slot of the ring; ring 1 has 8 cells, each one step from the centre on its
        // larger axis, starting at 0,-1 and then 1,0.
        for (int slot = 0; (Boolean) game.call("computeSlotOffset", slot, 1); slot++) {
            int x = game.i("slotOffsetX");
            int y = game.i("slotOffsetY");
            assertEquals(1, Math.max(Math.abs(x), Math.abs(y)));
            seen.add(x + "," + y);
        }
        assertEquals(8, seen.size());
        assertEquals("0,-1", seen.get(0));
        assertEquals("1,0", seen.get(1));
    }

    @Test
    public void thePoliceQuotaGrowsWithThePoliceHeat() {
        // Three cars of kind 12; slot 9 is 1 on two of them and 0 on the first.
        int[][] cars = {new int[23], new int[23], new int[23]};
        for (int[] car : cars) {
            car[7] = 12;
            car[9] = 1;
        }
        cars[0][9] = 0;
        game.set("activeEntities", cars);
        game.set("activeEntityCount", 3);
        // At zero heat the count already meets the quota; with meter 5 at 200 << 14, the clamped
        // maximum 50 << 16, the quota rises above it.
        assertTrue("one car on the streets is enough without heat", (Boolean) game.call("checkQuota", 5, 12));
        ((int[]) game.get("heat"))[5] = 200 << 14;
        assertFalse("more may come at the highest heat", (Boolean) game.call("checkQuota", 5, 12));
        assertFalse("only the police has a quota", (Boolean) game.call("checkQuota", 3, 12));
    }

    @Test
    public void killsByThePlayerRaiseTheVictimsGangHeatOrElseThePolice() {
        // The victim's kind 7 selects the single actorStats row. Its slot 15 holds 10, so a hit of
        // 10 kills: the meter named by slot 18, here 3, rises by 10 << 14, missionKills counts the
        // kill and the victim's slot 20 is set to 1.
        game.set("entities", new int[0][]);
        game.set("actorStats", new int[][] {{7, 0, 10, 0, 0, 0}});
        int[] player = new int[23];
        player[7] = 2;
        int[] guard = new int[23];
        guard[7] = 7;
        guard[15] = 10;
        guard[18] = 3;
        guard[21] = -1;
        assertTrue((Boolean) game.call("hitActor", guard, 10, player));
        int[] heat = (int[]) game.get("heat");
        assertEquals(10 << 14, heat[3]);
        assertEquals(1, game.i("missionKills"));
        assertEquals("the victim hunts its attacker", 1, guard[20]);
        // A copy with slot 18 at -1 sends the kill heat to meter 5 instead, 2 << 14 here; a first
        // hit of 4 against its 10 adds nothing, the next 6 kills it, and any later hit returns
        // false.
        int[] walker = guard.clone();
        walker[9] = 0;
        walker[15] = 10;
        walker[18] = -1;
        game.call("hitActor", walker, 4, player);
        assertEquals("a wound is no kill", 0, heat[5]);
        game.call("hitActor", walker, 6, player);
        assertEquals(2 << 14, heat[5]);
        assertFalse("the dead take no damage", (Boolean) game.call("hitActor", walker, 6, player));
    }

    @Test
    public void aChasingCarStopsOnlyOnItsTargetAndAWallLeavesItsSpeed() {
        // A kind-11 car moving at 20 << 16 with 4 in slot 21; only a collision with an entity
        // whose slot 14 equals 4 sets its speed to 0, while a null other, as for a wall, or a
        // different slot 14 keeps the speed.
        int[] car = new int[23];
        car[7] = 11;
        car[10] = 20 << 16;
        car[21] = 4;
        game.call("onCollide", car, null);
        assertEquals("a wall is no target", 20 << 16, car[10]);
        int[] other = new int[23];
        other[7] = 2;
        other[14] = 5;
        game.call("onCollide", car, other);
        assertEquals(20 << 16, car[10]);
        other[14] = 4;
        game.call("onCollide", car, other);
        assertEquals(0, car[10]);
    }
}
