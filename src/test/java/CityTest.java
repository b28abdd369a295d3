/*
 * JUnit tests that play level 0 of the real MIDlet through the Game helper: each test starts from
 * the state that city() builds, then pokes the game's statics, holds or taps keys, and waits for
 * the game loop, which runs on its own thread, to react. Entities are the game's own int arrays,
 * so a reference taken once shows the loop's later writes; fields 0 and 1 hold 16.16 fixed-point
 * positions. Because the loop runs in real time, checks either poll through until() or sleep long
 * enough for a few ticks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

/** The jobs of play in level 0, through the real MIDlet. */
public class CityTest extends MidletTest {
    /**
     * Entity 0's array, taken in city(); the tests read its fields directly for position,
     * direction, health and state.
     */
    private int[] player;

    /** Level 0 with the tutorial, its first tip read and closed, the player on foot. */
    @Before
    public void city() throws Exception {
        // toMenu(true) answers the sound question with yes, and newGame(true) picks the tutorial
        // and then closes the loading box and texts.
        game = new Game().toMenu(true).newGame(true);
        // The tutorial's first tip may open a tick or more after the world starts, so closing
        // texts before it appears would leave it to block the world later.
        game.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return (Boolean) game.call("hasTitledDialog");
            }
        });
        game.closeTexts();
        player = game.entity(0);
    }


    /**
     * Fixed-point 16.16 to whole pixels: 776 << 16 shifts back to 776; the arithmetic shift floors
     * negative values.
     */
    private int x(int[] e) {
        return e[0] >> 16;
    }

    private int y(int[] e) {
        return e[1] >> 16;
    }

    /**
     * The game's moveEntityTo takes whole pixels, unlike setPosition, which the tests give 16.16
     * values.
     */
    private void moveTo(int entity, int px, int py) {
        game.call("moveEntityTo", entity, px, py);
    }

    private int tile(int[] e) {
        return (Integer) game.call("tileAt", x(e), y(e));
    }

    /**
     * Stands the player 14 pixels east of the car, waits until the game offers that car as the
     * vehicle, enters with key '1' and closes the tip that the tutorial queues; returns the car's
     * live array.
     */
    private int[] enterCar(int index) throws Exception {
        final int[] car = game.entity(index);
        moveTo(0, x(car) + 14, y(car));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return car == game.get("vehicle");
            }
        });
        // The character '1' is sent as its key code, 49.
        game.tap('1');
        waitAndCloseTheTip();
        return car;
    }

    /** Entering the first car in the tutorial queues a tip, which holds the world until read. */
    private void waitAndCloseTheTip() throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return (Boolean) game.call("hasTitledDialog");
            }
        });
        game.closeTexts();
    }

    /**
     * Polls every 10 ms and fails after 15 seconds with a dump of the screen state and threads.
     */
    private void until(Callable<Boolean> condition) throws Exception {
        game.waitFor(condition);
    }

    @Test
    public void onFootTheKeysMoveThePlayerWallsStopHimAndTheCameraFollows() throws Exception {
        int startX = x(player);
        game.hold(Game.LEFT, 300);
        assertEquals("faces west", 205888, player[3]);
        assertTrue(x(player) < startX);
        // A full second more to the left is enough to reach the building; the next 500 ms must
        // leave x unchanged.
        game.hold(Game.LEFT, 1000);
        int atWall = x(player);
        game.hold(Game.LEFT, 500);
        assertEquals("the building stops him", atWall, x(player));
        // On open ground the camera's centre x equals the player's x exactly.
        assertEquals(atWall, game.i("cameraCenterX"));
        game.hold(Game.DOWN, 500);
        assertEquals(102944, player[3]);
        // Near the map's corner, the camera stops at 64 and 70 instead of following him to 24, 24.
        moveTo(0, 24, 24);
        // Gives the loop time to move the camera and repaint the HUD before any pixels are read.
        Thread.sleep(200);
        assertEquals("the camera stays inside the map", 64, game.i("cameraCenterX"));
        assertEquals(70, game.i("cameraCenterY"));
        // Pixel colours are compared as 0xRRGGBB, with alpha masked off by pixel().
        assertEquals("the HUD health bar is full", 4552117, game.pixel(62, 4));
        assertEquals("no wanted icon", 0, game.pixel(7, 5));
        // Damage of 50 halves the bar, and the addAmount call makes him wanted, which the icon
        // scan below shows.
        game.call("applyDamage", player, 50);
        game.call("addAmount", 5, 5 << 16);
        Thread.sleep(200);
        assertEquals("half of it is gone", 15335424, game.pixel(62, 4));
        boolean icon = false;
        // Any non-black pixel on row 5 between x 3 and 11 counts, so the icon's exact shape is not
        // pinned.
        for (int x = 3; x < 12; x++) {
            icon |= 0 != game.pixel(x, 5);
        }
        assertTrue("the wanted icon", icon);
    }

    @Test
    public void pushingAgainstAParkedCarFor400msDivesPastIt() throws Exception {
        int[] car = game.entity(1);
        // Twenty pixels east of the parked car, so holding LEFT pushes the player against it.
        moveTo(0, x(car) + 20, y(car));
        game.press(Game.LEFT);
        // State 7 in field 16 is the dive; polling waits as long as the push takes to trigger it.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return 7 == player[16];
            }
        });
        game.release(Game.LEFT);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return 7 != player[16];
            }
        });
        // The car is read again so its current x is compared with where the dive left the player.
        assertTrue("past the car", x(player) < x(game.entity(1)));
    }

    @Test
    public void keyOneGetsIntoAFreeCarAndOutAgainButALockedCarRefuses() throws Exception {
        final int[] car = game.entity(1);
        moveTo(0, x(car) + 14, y(car));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return car == game.get("vehicle");
            }
        });
        // Flag 0x2000 locks the car: key '1' then queues text 80 and leaves him on foot.
        game.call("addEntityFlags", 1, 0x2000);
        game.tap('1');
        assertEquals(game.text(80), ((java.util.Vector<?>) game.get("messageQueue")).lastElement());
        assertFalse((Boolean) game.call("isInVehicle"));
        game.call("removeEntityFlags", 1, 0x2000);
        game.tap('1');
        assertTrue("inside", (Boolean) game.call("isInVehicle"));
        // Field 7 reads 9 with him inside and 8 after he gets out.
        assertEquals(9, car[7]);
        waitAndCloseTheTip();
        game.tap('1');
        assertFalse((Boolean) game.call("isInVehicle"));
        assertEquals(8, car[7]);
        assertNull(game.get("vehicle"));
        // The Manhattan distance above 8 shows he was put beside the car, not on it.
        assertTrue("out beside the car", Math.abs(x(player) - x(car)) + Math.abs(y(player) - y(car)) > 8);
    }

    @Test
    public void gearsAndSteeringDriveTheCarWhichStopsAtWalls() throws Exception {
        int[] car = enterCar(1);
        int gear = game.i("gear");
        game.tap(Game.UP);
        assertEquals(gear + 1, game.i("gear"));
        int heading = car[3];
        game.hold(Game.RIGHT, 400);
        assertTrue("steers", heading != car[3]);
        int fromX = x(car), fromY = y(car);
        Thread.sleep(600);
        assertTrue("moves", fromX != x(car) || fromY != y(car));
        assertEquals("the player rides along", x(car), x(player));
        // Five DOWN taps reach gear 0 from any gear up to five, so the check holds whatever gear
        // he started in.
        game.tap(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN);
        assertEquals(0, game.i("gear"));
        // Puts the car south of the buildings and turns it so that three gears up drive it into
        // them.
        game.call("setPosition", car, 776 << 16, 648 << 16);
        game.call("setDirection", car, 308832);
        game.tap(Game.UP, Game.UP, Game.UP);
        Thread.sleep(1500);
        // After 1.5 s of driving, y must still be 640 or more; the message prints position and
        // heading if it is not.
        assertTrue("the buildings north of the walkway stop the car at " + y(car) + " heading " + car[3], y(car) >= 640);
        assertTrue("it was driving", car[10] > 0 || car[11] > 0);
        assertTrue(1 != tile(car));
    }

    @Test
    public void firePoundAndKillsRaiseTheHeatWhichDecays() throws Exception {
        final int[] walker = game.entity(10);
        // Ten pixels from the player, the walker is the nearest target when fire is held.
        moveTo(10, x(player) + 10, y(player));
        int health = walker[15];
        game.hold(Game.FIRE, 150);
        assertEquals("fire picks the nearest target", 10, player[21]);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return walker[15] < 20;
            }
        });
        assertTrue(walker[15] < health);
        int[][] weapons = (int[][]) game.get("weapons");
        assertTrue("the weapon's sound", game.playing(weapons[game.i("currentWeapon")][4]));
        // At most 20 bursts of 300 ms, so a miss fails on the kill count below instead of hanging.
        for (int tries = 0; walker[15] > 0 && tries < 20; tries++) {
            game.hold(Game.FIRE, 300);
        }
        assertEquals(1, game.i("missionKills"));
        int next = player[21];
        // POUND must pick another target, and -1 would mean none.
        game.tap(Game.POUND);
        assertTrue("pound cycles to another target", next != player[21] && -1 != player[21]);
        final int[] heat = (int[]) game.get("heat");
        assertTrue("the police heat rises", heat[5] > 0);
        final int raised = heat[5];
        // Heat falls on its own, so the wait ends once it drops below its peak.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return heat[5] < raised;
            }
        });
    }

    @Test
    public void cashAndHealthPickupsAreTakenOnFootAndExpire() throws Exception {
        int[] cash = game.entity(8);
        int coins = game.i("coins");
        moveTo(0, x(cash), y(cash));
        Thread.sleep(300);
        // The cash pickup is worth 5 coins; bit 0 of field 9 marks it taken.
        assertEquals(coins + 5, game.i("coins"));
        assertEquals("taken", 1, cash[9] & 1);
        int[] other = game.entity(9);
        // At full health (100) the health pickup must stay on the ground.
        other[19] = 3;
        player[15] = 100;
        moveTo(0, x(other), y(other));
        Thread.sleep(300);
        assertEquals("not at full health", 0, other[9] & 1);
        // Forty pixels away, so the pickup is not taken; with field 17 set to 9800 it expires
        // within 400 ms, and bit 0 is set then too.
        moveTo(0, x(other) + 40, y(other));
        player[15] = 20;
        other[17] = 9800;
        Thread.sleep(400);
        assertEquals("expired", 1, other[9] & 1);
    }

    @Test
    public void wreckedForFourSecondsCostsACheckupAndRestartsAtTheRecoveryPoint() throws Exception {
        game.set("coins", 300);
        ((int[]) game.get("heat"))[5] = 3 << 16;
        // Damage of 1000 wrecks him at once: state 3 in field 16.
        game.call("applyDamage", player, 1000);
        assertEquals(3, player[16]);
        game.waitState(9);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return game.b("loadingScreen");
            }
        });
        // The checkup costs 100 of the 300 coins, and the wanted level is cleared.
        assertEquals(200, game.i("coins"));
        assertEquals(0, ((int[]) game.get("heat"))[5]);
        game.play();
        // Read again through entities after the restart, and compared with entity 5, the recovery
        // point.
        int[] again = game.entity(0);
        assertEquals(100, again[15]);
        int[] point = game.entity(5);
        assertEquals(x(point), x(again));
        assertEquals(y(point), y(again));
    }

    @Test
    public void pauseMenuOpensWithRightSoftOrClearAndShowsTheObjective() throws Exception {
        game.call("applyDamage", game.entity(2), 1000);
        // Destroying car 2 starts track 1, which the pause must stop.
        assertTrue(game.playing(1));
        game.tap(Game.CLEAR);
        assertTrue(game.b("pauseMenuOpen"));
        assertFalse("the pause stops the sound", game.playing(1));
        // The second pause item opens screen 36, where the objective is wrapped into lines.
        game.tap(Game.DOWN, Game.FIRE);
        assertEquals(36, game.i("pauseScreen"));
        assertNotNull(game.get("wrappedLines"));
        game.tap(Game.SOFT_RIGHT, Game.UP, Game.FIRE);
        assertFalse("resumed", game.b("pauseMenuOpen"));
        // A box shown while worldBlocked is set must keep SOFT_RIGHT from opening the pause menu.
        game.set("worldBlocked", true);
        game.call("showBox", 0);
        Thread.sleep(200);
        game.tap(Game.SOFT_RIGHT);
        assertFalse("refused while the world is held", game.b("pauseMenuOpen"));
    }

    @Test
    public void withTheControlsOffTheKeysAccelerateBrakeAndTurnTheCarRound() throws Exception {
        // With relative steering off, the keys are compass directions: east ahead of the car
        // speeds it up, west behind it brakes.
        game.set("relativeSteering", false);
        int[] car = enterCar(3);
        game.hold(Game.RIGHT, 100);
        game.hold(Game.RIGHT, 100);
        assertEquals("east is ahead: faster", 3, game.i("gear"));
        game.hold(Game.LEFT, 100);
        game.hold(Game.LEFT, 100);
        game.hold(Game.LEFT, 100);
        // Braking at gear 0 starts an automatic turn, after which the gear is 2.
        assertEquals("west is behind: braking to the lowest gear", 0, game.i("gear"));
        assertTrue(game.b("autoTurning"));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !game.b("autoTurning");
            }
        });
        assertEquals("turned round", 2, game.i("gear"));
        // angleDifference can be negative, so its magnitude is tested against the 51472 tolerance.
        assertTrue(Math.abs((Integer) game.call("angleDifference", car[3], 205888)) < 51472);
    }

    @Test
    public void takingATrafficCarThrowsItsDriverOut() throws Exception {
        final int[] traffic = game.entity(36);
        // The traffic car must be visible (bit 0 of field 9 clear) and in state 2 before it can be
        // taken.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return 0 == (traffic[9] & 1) && 2 == traffic[16];
            }
        });
        game.call("setAnimation", traffic, 1);
        moveTo(0, x(traffic), y(traffic) + 12);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return traffic == game.get("vehicle");
            }
        });
        game.tap('1');
        assertTrue((Boolean) game.call("isInVehicle"));
        assertEquals(1, game.i("questCarsTaken"));
        boolean thrown = false;
        // Entities 46 to 48 are checked for a visible driver within 40 pixels of the car.
        for (int i = 46; i <= 48; i++) {
            int[] driver = game.entity(i);
            thrown |= 0 == (driver[9] & 1) && Math.abs(x(driver) - x(traffic)) < 40;
        }
        assertTrue("a driver is out", thrown);
    }

    @Test
    public void wantedPlayersAreHuntedByPoliceAndGangsFollowAndAttack() throws Exception {
        // a police car from the pool, put on the southbound lane beside the player as a respawn does
        final int[] police = game.entity(44);
        // Officers 34 and 35 are hidden first, so the check below sees them come out of the police
        // car.
        game.call("setEntityVisible", 34, false);
        game.call("setEntityVisible", 35, false);
        moveTo(44, 824, 540);
        game.call("setEntityVisible", 44, true);
        game.call("setAnimation", police, 2);
        Thread.sleep(300);
        // Field 20 of the police car stays 0 while he is not wanted.
        assertEquals("not while the player is not wanted", 0, police[20]);
        game.call("addAmount", 5, 10 << 16);
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Field 20 becomes 1 with field 21 at 0, the player's index.
                return 1 == police[20] && 0 == police[21];
            }
        });
        until(new Callable<Boolean>() {
            public Boolean call() {
                int[] officer = game.entity(34);
                int[] other = game.entity(35);
                // && binds tighter than ||, so this is true when either officer is visible with
                // field 20 set to 1.
                return 0 == (officer[9] & 1) && 1 == officer[20] || 0 == (other[9] & 1) && 1 == other[20];
            }
        });
        game.call("setEntityVisible", 12, true);
        moveTo(12, x(player) + 30, y(player));
        game.call("setRoute", 12, 3);
        final int health = player[15];
        // Raising entry 3 of the amounts makes gang member 12, on route 3, attack until health
        // falls.
        game.call("addAmount", 3, 3 << 16);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return player[15] < health;
            }
        });
        assertEquals("the gang member follows the player", 1, game.entity(12)[20]);
    }

    @Test
    public void aDestroyedCarShakesTheScreenAndPlaysItsSound() throws Exception {
        game.call("applyDamage", game.entity(2), 1000);
        assertEquals(3, game.entity(2)[16]);
        // A destroyed car starts a 1000 ms shake.
        assertEquals(1000, game.i("shakeTimeLeft"));
        assertTrue(game.playing(1));
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The margins leave 64 and 70 while shaking and return to 64 when the timer
                // reaches 0.
                return 64 != game.i("marginX") || 70 != game.i("marginY");
            }
        });
        until(new Callable<Boolean>() {
            public Boolean call() {
                return 0 == game.i("shakeTimeLeft") && 64 == game.i("marginX");
            }
        });
    }

    @Test
    public void pedestriansWalkOnWalkwaysFleeWhenHitAndComeBackNearTheCamera() throws Exception {
        final int[] walker = game.entity(28);
        // Ten checks about 100 ms apart show the walker staying on tile 9, the walkway.
        for (int i = 0; i < 10; i++) {
            assertEquals("on the walkway", 9, tile(walker));
            Thread.sleep(100);
        }
        // 26 starts at (120,648) in the level file, far from the player
        final int[] far = game.entity(26);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return Math.abs(x(far) - x(player)) < 200 && Math.abs(y(far) - y(player)) < 200;
            }
        });
        assertEquals(9, tile(far));
        until(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 36; i <= 42; i++) {
                    int[] car = game.entity(i);
                    // Only the first visible car of kind 10 within 176 pixels decides; if its tile
                    // is outside 10 to 17, polling tries again.
                    if (10 == car[7] && 0 == (car[9] & 1) && Math.abs(x(car) - x(player)) <= 176
                            && Math.abs(y(car) - y(player)) <= 176) {
                        int lane = tile(car);
                        return lane >= 10 && lane <= 17;
                    }
                }
                return false;
            }
        });
        // Shooting the walker sends it into state 2, fleeing.
        moveTo(28, x(player) + 10, y(player));
        game.hold(Game.FIRE, 150);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return 2 == walker[16];
            }
        });
    }

    @Test
    public void theMinigameNextToAWalkerPaysOutAtAHundred() throws Exception {
        final int[] walker = game.entity(24);
        moveTo(24, x(player), y(player) + 10);
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Ends either when the activity is offered or when the walker has walked away, so
                // the assertion below fails rather than the wait timing out.
                return 0 == game.i("activity") || 1 == walker[16] && i(game.call("chebyshevDistance", walker, player)) >= 20 << 16;
            }
        });
        assertEquals(0, game.i("activity"));
        int coins = game.i("coins");
        game.tap(Game.SOFT_LEFT);
        assertEquals(1, game.i("phase"));
        assertEquals(30, game.i("minigameValue"));
        // Each round waits until no side is pressed, then taps the target's side; twelve rounds at
        // most.
        for (int tries = 0; game.i("minigameValue") < 100 && tries < 12; tries++) {
            until(new Callable<Boolean>() {
                public Boolean call() {
                    return -1 == game.i("pressedSide");
                }
            });
            game.tap(game.b("targetOnLeft") ? Game.LEFT : Game.RIGHT);
        }
        until(new Callable<Boolean>() {
            public Boolean call() {
                return -1 == game.i("activity");
            }
        });
        assertEquals(coins + 100, game.i("coins"));
        // The cooldown is compared within 200 ms, since ticks pass before the read.
        assertEquals(60000, game.i("activityCooldown"), 200);
        assertTrue(((int[]) game.get("heat"))[5] > 0);
    }

    /**
     * Unboxes a call result; a non-Integer throws ClassCastException.
     */
    private static int i(Object o) {
        return (Integer) o;
    }

    @Test
    public void theServicePointClearsTheWantedLevelForMoney() throws Exception {
        int[] car = enterCar(1);
        int[] point = game.entity(6);
        int[] heat = (int[]) game.get("heat");
        heat[5] = 5 << 16;
        game.set("freeService", false);
        // Twenty coins are too few for the service: text 77 is queued and heat stays.
        game.set("coins", 20);
        game.call("setPosition", car, point[0], point[1]);
        until(new Callable<Boolean>() {
            public Boolean call() {
                java.util.Vector<?> messages = (java.util.Vector<?>) game.get("messageQueue");
                return !messages.isEmpty() && game.text(77).equals(messages.lastElement());
            }
        });
        assertTrue("still wanted", heat[5] > 0);
        // At 120 coins the service takes 50, clears the heat and starts freezeTimer.
        game.set("coins", 120);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return game.i("freezeTimer") > 0;
            }
        });
        assertEquals(70, game.i("coins"));
        assertEquals(0, heat[5]);
    }
}
