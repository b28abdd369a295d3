import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The jobs of play in level 0, through the real MIDlet. */
public class CityTest {
    private Game game;
    private int[] player;

    /** Level 0 with the tutorial, its first tip read and closed, the player on foot. */
    @Before
    public void city() throws Exception {
        game = new Game().toMenu(false).newGame(true);
        game.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return (Boolean) game.call("hasMenuItems");
            }
        });
        game.closeTexts();
        player = game.entity(0);
    }

    @After
    public void stop() {
        game.stop();
    }

    private int x(int[] e) {
        return e[0] >> 16;
    }

    private int y(int[] e) {
        return e[1] >> 16;
    }

    private void moveTo(int entity, int px, int py) {
        game.call("moveEntityTo", entity, px, py);
    }

    /** Entering the first car in the tutorial queues a tip, which holds the world until read. */
    private void waitAndCloseTheTip() throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return (Boolean) game.call("hasMenuItems");
            }
        });
        game.closeTexts();
    }

    private void until(Callable<Boolean> condition) throws Exception {
        game.waitFor(condition);
    }

    @Test
    public void onFootTheKeysMoveThePlayerWallsStopHimAndTheCameraFollows() throws Exception {
        int startX = x(player);
        game.hold(Game.LEFT, 300);
        assertEquals("faces west", 205888, player[3]);
        assertTrue(x(player) < startX);
        game.hold(Game.LEFT, 1000);
        int atWall = x(player);
        game.hold(Game.LEFT, 500);
        assertEquals("the building stops him", atWall, x(player));
        assertEquals(atWall, game.i("cameraBaseX"));
        game.hold(Game.DOWN, 500);
        assertEquals(102944, player[3]);
        moveTo(0, 24, 24);
        Thread.sleep(200);
        assertEquals("the camera stays inside the map", 64, game.i("cameraBaseX"));
        assertEquals(70, game.i("cameraBaseY"));
    }

    @Test
    public void pushingAgainstAParkedCarFor400msDivesPastIt() throws Exception {
        int[] car = game.entity(1);
        moveTo(0, x(car) + 20, y(car));
        game.press(Game.LEFT);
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
        assertTrue("past the car", x(player) < x(game.entity(1)));
    }

    @Test
    public void keyOneGetsIntoAFreeCarAndOutAgainButALockedCarRefuses() throws Exception {
        final int[] car = game.entity(1);
        moveTo(0, x(car) + 14, y(car));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return car == game.get("focusSprite");
            }
        });
        game.call("addEntityFlags", 1, 0x2000);
        game.tap('1');
        assertEquals(game.text(80), ((java.util.Vector<?>) game.get("messageQueue")).lastElement());
        assertFalse((Boolean) game.call("isDead"));
        game.call("removeEntityFlags", 1, 0x2000);
        game.tap('1');
        assertTrue("inside", (Boolean) game.call("isDead"));
        assertEquals(9, car[7]);
        waitAndCloseTheTip();
        game.tap('1');
        assertFalse((Boolean) game.call("isDead"));
        assertEquals(8, car[7]);
        assertNull(game.get("focusSprite"));
        assertTrue("out beside the car", Math.abs(x(player) - x(car)) + Math.abs(y(player) - y(car)) > 8);
    }

    @Test
    public void gearsAndSteeringDriveTheCarWhichStopsAtWalls() throws Exception {
        final int[] car = game.entity(1);
        moveTo(0, x(car) + 14, y(car));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return car == game.get("focusSprite");
            }
        });
        game.tap('1');
        waitAndCloseTheTip();
        int gear = game.i("pathLength");
        game.tap(Game.UP);
        assertEquals(gear + 1, game.i("pathLength"));
        int heading = car[3];
        game.hold(Game.RIGHT, 400);
        assertTrue("steers", heading != car[3]);
        int fromX = x(car), fromY = y(car);
        Thread.sleep(600);
        assertTrue("moves", fromX != x(car) || fromY != y(car));
        assertEquals("the player rides along", x(car), x(player));
        game.tap(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN);
        assertEquals(0, game.i("pathLength"));
    }

    @Test
    public void firePoundAndKillsRaiseTheHeatWhichDecays() throws Exception {
        final int[] walker = game.entity(10);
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
        while (walker[15] > 0) {
            game.hold(Game.FIRE, 300);
        }
        assertEquals(1, game.i("combo"));
        int next = player[21];
        game.tap(Game.POUND);
        assertTrue("pound cycles to another target", next != player[21] && -1 != player[21]);
        final int[] heat = (int[]) game.get("cooldowns");
        assertTrue("the police heat rises", heat[5] > 0);
        final int raised = heat[5];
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
        assertEquals(coins + 5, game.i("coins"));
        assertEquals("taken", 1, cash[9] & 1);
        int[] other = game.entity(9);
        other[19] = 3;
        player[15] = 100;
        moveTo(0, x(other), y(other));
        Thread.sleep(300);
        assertEquals("not at full health", 0, other[9] & 1);
        moveTo(0, x(other) + 40, y(other));
        player[15] = 20;
        other[17] = 9800;
        Thread.sleep(400);
        assertEquals("expired", 1, other[9] & 1);
    }

    @Test
    public void wreckedForFourSecondsCostsACheckupAndRestartsAtTheRecoveryPoint() throws Exception {
        game.set("coins", 300);
        ((int[]) game.get("cooldowns"))[5] = 3 << 16;
        game.call("applyDamage", player, 1000);
        assertEquals(3, player[16]);
        game.waitState(9);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return game.b("bonusActive");
            }
        });
        assertEquals(200, game.i("coins"));
        assertEquals(0, ((int[]) game.get("cooldowns"))[5]);
        game.play();
        int[] again = game.entity(0);
        assertEquals(100, again[15]);
        int[] point = game.entity(5);
        assertEquals(x(point), x(again));
        assertEquals(y(point), y(again));
    }

    @Test
    public void pauseMenuOpensWithRightSoftOrClearAndShowsTheObjective() throws Exception {
        game.tap(Game.CLEAR);
        assertTrue(game.b("forceReset"));
        game.tap(Game.DOWN, Game.FIRE);
        assertEquals(36, game.i("jumpHeight"));
        assertNotNull(game.get("menuItems2"));
        game.tap(Game.SOFT_RIGHT, Game.UP, Game.FIRE);
        assertFalse("resumed", game.b("forceReset"));
        game.set("autoFire", true);
        game.call("loadEntryStrings", 0);
        Thread.sleep(200);
        game.tap(Game.SOFT_RIGHT);
        assertFalse("refused while the world is held", game.b("forceReset"));
    }
}
