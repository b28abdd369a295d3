import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Each actor is an int[] with these slots: [0],[1] position in 16.16 fixed point; [3] heading;
 * [4..6] position and heading saved at the start of a tick so a blocked move can be undone; [7]
 * type; [8] row in actorStats; [9] flags, where bits 1 and 2 put an actor out of play for
 * targeting; [10] speed; [12] reach; [13] steer target index; [14] the actor's own index in
 * entities; [16] state; [17] timer; [18] route value; [19] actorTypes row; [20] AI mode; [21]
 * target index, -1 for none.
 */
final class GameCanvas extends Canvas implements Runnable {

    private static MIDlet midlet;

    private static boolean paused;
    private static boolean loaded;
    private static boolean dirty;

    private static boolean active = true;
    private static boolean[] keyPressed = new boolean[20];

    private static boolean visible = true;
    private static boolean gameOver;
    private static boolean autoStop = true;
    private static boolean needsClear = true;

    private static int[] clipBox = new int[5];

    private static int[] levelIds;

    private static int frame;

    private static Image[] images;
    private static short[] spriteRanges;
    private static short[] attributes;
    private static String[] strings;
    private static String[][] menuItems;
    private static short[] animIndexes;
    private static short[][][] animations;
    private static MusicManager currentStage;

    private static Player[] players;
    private static int[] levelBounds;
    private static int[] focusSprite;
    private static boolean animating;
    private static int pickSeed;
    private static int cursor;
    private static int[] actorDefs;
    private static int pathLength;
    private static boolean chasing;
    private static String statusText;
    private static int bonusKarma;
    private static int currentSlot;
    private static int comboCount;
    private static String[] dialogLines;
    private static int activeIndex;
    private static byte[] cachedSave;
    private static boolean autoTarget;
    private static int[][] pathNodes;
    private static Vector events;
    private static int[][] actorTypes;
    private static short bulletSprite;
    private static short cellWidth;
    private static short bossSprite;
    private static short[] animTable;
    private static short mapCols;
    private static int[][] actorStats;
    private static int[][] entities;
    private static int[][] actorOffsets;
    private static int[] player;
    private static boolean tutorialDone;
    private static int[][] animTable2;
    private static boolean bannerVisible;
    private static int bulletSpeed;

    private static int enemyBullets;

    /**
     * Reacts to an actor being hit or triggered, by its type, and then runs the quest script keyed
     * on the actor's index.
     */
    private static void updateActor(int[] ent) {
        // The mask includes bit 2, so the targeting checks against (flags & 3) drop this actor
        // from then on.
        ent[9] |= 0x104002;

        switch (ent[7]) {
            case 0x01:
            case 0x03:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x07:
                spawnChild(ent);
                break;

            case 0x02:
                spawnChild(ent);
                addMessage(strings[76]);
                break;

            case 0x08:
            case 0x09:
            case 0x0a:
            case 0x0b:
            case 0x0c:
            {
                ent[10] = 0;
                ent[17] = 0;
                setAnimation(ent, 3);
                int cooldown = 15;
                int pauseTime = 1000;
                bulletSpeed = pauseTime * 1;
                enemyBullets = cooldown * 1;
                // If the hero is inside this actor, eject the hero first. The saved slots are set
                // to the current position so a later rollback cannot move the hero back inside.
                // releaseHero clears focusSprite, so the recursive call for the hero cannot take
                // this branch again.
                if (ent == focusSprite) {
                    player[4] = player[0];
                    player[5] = player[1];
                    player[6] = player[3];
                    releaseHero();
                    player[15] = 0;
                    updateActor(player);
                }
                currentStage.stopAll();
                playSound(1);
                break;
            }
        }

        // The event is the actor's index in entities. Hex event values match the decimal indexes
        // passed to the flag helpers, e.g. 0x13 is 19.
        int event = ent[14];

        switch (activeIndex) {
            case 0: {
                switch (findActiveQuest()) {
                    case 1: {
                        if (event == 0xc || event == 0xd) {
                            comboCount++;
                        }
                        // The threshold is tested on every call, not only on the call that
                        // incremented. While comboCount stays at the value, any later event
                        // repeats the step. comboCount is never reset here.
                        if (comboCount == 2) {
                            loadEntryStrings(5);
                            applyKarma(true);
                            completeQuest2(1);
                        }
                        if (event == 0) {
                            advanceQuest(1);
                        }
                        if (event == 0xc) {
                            removeEntityFlags(12, 4);
                        }
                        if (event == 0xd) {
                            removeEntityFlags(13, 4);
                        }
                        break;
                    }
                    case 2: {
                        if (event == 0 || event == 0x12) {
                            advanceQuest(2);
                        }
                        if (event == 0x13 || event == 0x14) {
                            comboCount++;
                        }
                        if (comboCount == 2) {
                            removeEntityFlags(18, 8192);
                        }
                        if (event == 0x13) {
                            removeEntityFlags(19, 4);
                        }
                        if (event == 0x14) {
                            removeEntityFlags(20, 4);
                        }
                        break;
                    }
                    case 3: {
                        if (event == 0xc) {
                            removeEntityFlags(12, 4);
                            applyKarma(true);
                            completeQuest2(3);
                        }
                        if (event == 0) {
                            advanceQuest(3);
                        }
                        if (event == 0xc) {
                            removeEntityFlags(12, 4);
                        }
                        break;
                    }
                    case 4: {
                        if (event == 0 || event == 0x19) {
                            advanceQuest(4);
                        }
                        if (event == 0xc || event == 0xd || event == 0x13 || event == 0x14) {
                            comboCount++;
                        }
                        if (comboCount == 4 && hasEntityFlag(25, 256)) {
                            addEntityFlags(25, 4);
                            removeEntityFlags(25, 8448);
                        }
                        if (event == 0xc) {
                            removeEntityFlags(12, 4);
                        }
                        if (event == 0xd) {
                            removeEntityFlags(13, 4);
                        }
                        if (event == 0x13) {
                            removeEntityFlags(19, 4);
                        }
                        if (event == 0x14) {
                            removeEntityFlags(20, 4);
                        }
                        break;
                    }
                    case 5: {
                        if (event == 0 || event == currentSlot) {
                            advanceQuest(5);
                        }
                        if (hasEntityFlag(event, 256)) {
                            advanceQuest(5);
                        }
                        if (event == 0xc || event == 0xd || event == 0x13 || event == 0x14) {
                            comboCount++;
                        }
                        if (comboCount == 4) {
                            removeEntityFlags(12, 4);
                            loadEntryStrings(19);
                            setTimer(4, 1 * 1000);
                        }
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (findActiveQuest()) {
                    case 7: {
                        if (event == 0) {
                            advanceQuest(7);
                        }
                        if (event == 0x22) {
                            removeEntityFlags(34, 4);
                            processEntity(35, true);
                            addEntityFlags(35, 4);
                            setRoute(35, 1);
                        }
                        if (event == 0x23) {
                            removeEntityFlags(35, 4);
                            setTimer(2, 1 * 1000);
                            return;
                        }
                        break;
                    }
                    case 8: {
                        if (event == 0 || event == 0xc) {
                            advanceQuest(8);
                        }
                        if (event == 0xe || event == 0xd) {
                            comboCount++;
                        }
                        if (comboCount == 2) {
                            removeEntityFlags(12, 8192);
                        }
                        if (event == 0xe) {
                            removeEntityFlags(14, 4);
                        }
                        if (event == 0xd) {
                            removeEntityFlags(13, 4);
                            return;
                        }
                        break;
                    }
                    case 9: {
                        if (event == 0) {
                            advanceQuest(9);
                        }
                        if (event == 0x10) {
                            removeEntityFlags(16, 4);
                            processEntity(18, true);
                            setRoute(18, 1);
                            addEntityFlags(18, 4);
                        }
                        if (event == 0x12) {
                            removeEntityFlags(18, 4);
                            moveEntityTo(14, 110, 753);
                            setRoute(14, 1);
                            addEntityFlags(14, 4);
                        }
                        if (event == 0xe) {
                            removeEntityFlags(14, 4);
                            moveEntityTo(13, 1169, 47);
                            setRoute(13, 1);
                            addEntityFlags(13, 4);
                        }
                        if (event == 0xd) {
                            removeEntityFlags(13, 4);
                            loadEntryStrings(28);
                            processEntity(20, true);
                            setRoute(20, 1);
                            addEntityFlags(20, 4);
                        }
                        if (event == 0x14) {
                            removeEntityFlags(20, 4);
                            setTimer(1, 2 * 1000);
                            return;
                        }
                        break;
                    }
                    case 10: {
                        if (event == 0) {
                            advanceQuest(10);
                        }
                        if (event == 0xe || event == 0xd || event == 0x10) {
                            comboCount++;
                        }
                        if (comboCount == 3) {
                            loadEntryStrings(32);
                            applyKarma(true);
                            completeQuest2(10);
                        }
                        if (event == 0xe) {
                            removeEntityFlags(14, 4);
                        }
                        if (event == 0xd) {
                            removeEntityFlags(13, 4);
                        }
                        if (event == 0x10) {
                            removeEntityFlags(16, 4);
                            return;
                        }
                        break;
                    }
                    case 11: {
                        if (event == 0) {
                            advanceQuest(11);
                        }
                        if (event == 0xe || event == 0xd || event == 0x12 || event == 0x10) {
                            comboCount++;
                        }
                        if (comboCount == 4) {
                            setTimer(1, 800);
                            autoTarget = false;
                            processEntity(28, true);
                        }
                        if (event == 0xe) {
                            removeEntityFlags(14, 4);
                        }
                        if (event == 0xd) {
                            removeEntityFlags(13, 4);
                        }
                        if (event == 0x12) {
                            removeEntityFlags(18, 4);
                        }
                        if (event == 0x10) {
                            removeEntityFlags(16, 4);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Shared per-tick prelude. True means the caller must skip its own movement this tick.
     */
    private static boolean tickActor(int[] ent, int step) {
        if (ent[16] == 3) {
            return true;
        }

        // State 3 returns before this point, so its saved position is not refreshed.
        ent[4] = ent[0];
        ent[5] = ent[1];
        ent[6] = ent[3];

        int state = ent[16];
        int timer = ent[17];

        switch (state) {
            // Only re-aims here. steerTo acts only in states 0 and 2, so in state 10 it never
            // returns true.
            case 10:
                if (steerTo(ent, step, ent[13], ent[12])) {
                    return true;
                }
                break;
            case 4:
                // State 4 always blocks movement. After 3000 timer units it switches back to
                // animation 0.
                if (timer > 3000) {
                    setAnimation(ent, 0);
                }
                return true;
            case 5:
                if (timer > 1000) {
                    setAnimation(ent, 0);
                }
                break;
            case 6: {
                int typeIndex = ent[19];
                // The length of state 6 comes from the actorTypes row that followPath stored in
                // [19].
                if (!(timer > actorTypes[typeIndex][2])) {
                    break;
                }
                setAnimation(ent, 5);
                break;
            }
        }
        return false;
    }

    /**
     * State 8 is never drawn. Types 5 and 7 get an underlay drawn before the body, and type 6 gets
     * an overlay drawn after it.
     */
    private static void drawActor(int[] ent, Graphics graphics) {
        if (8 == ent[16]) {
            return;
        }

        // Integer pixel coordinates come from the 16.16 positions.
        int sx = ent[0] >> 16;
        int sy = ent[1] >> 16;

        switch (ent[7]) {
            case 5:
            case 7: {
                int spriteIdx;
                if ((spriteIdx = ent[18]) > 0 && 0 == (2 & ent[9])) {
                    drawSprite(graphics, animIndexes[spriteIdx], sx, sy);
                }
                break;
            }
        }

        short[] frameData;
        short[][] frameSet;
        // State 10 reuses the frames of animation 2.
        int animOffset = 10 == ent[16] ? 2 : ent[16];

        // The frame set is picked by heading, and the frame by timer: one cycle per 500 timer
        // units. With 4 frames and a timer of 750, 750*4/500 = 6, and 6 % 4 gives frame 2.
        drawSprite(graphics,
                (frameData = (frameSet = animations[
                        actorStats[ent[8]][1] + animOffset])
                [wrapAngleIndex(ent[3], frameSet.length, false)])
                [ent[17] * frameData.length / 500 % frameData.length], sx, sy);

        switch (ent[7]) {
            case 6: {
                drawSprite(graphics, 0xBB, sx, sy);
                break;
            }
        }
    }

    /**
     * Moves along the heading. Speed is 16.16 per 1024 step units.
     */
    private static void moveActor(int[] ent, int step, int speed) {
        if (speed == 0) {
            return;
        }

        // A speed of 30<<16 with step 1000 gives 1966080*1000>>10 = 1920000, about 29.3 pixels.
        // The product overflows int once step passes about 1092 at that speed.
        int delta = speed * step >> 10;

        int angle;

        // 102944 is a quarter of 411776, the full range used for random headings. The shifted sine
        // therefore gives the x component.
        ent[0] += fixedMul(delta, fixedSin((angle = ent[3]) + 102944));
        ent[1] += fixedMul(delta, fixedSin(ent[3]));
    }

    /**
     * Performs the typed action on entities[pathIndex]. False only when the index is -1.
     */
    private static boolean followPath(int[] ent, int typeIndex, int pathIndex) {
        int[] path = -1 == pathIndex ? null : entities[pathIndex];
        if (null == path) {
            return false;
        }

        int[] pathCopy = path;
        int[] entCopy = ent;
        int type = typeIndex;

        performAction(pathCopy, actorTypes[type][1], entCopy);

        resolveCollisions(entCopy);

        playSound(actorTypes[type][4]);

        // If the action put the actor into state 3, it keeps that state and is not re-aimed.
        if (ent[16] == 3) {
            return true;
        }

        ent[10] = 0;
        setAimTowards(ent, path[0] - ent[0], path[1] - ent[1]);

        // Stored so that tickActor can time state 6 with actorTypes[typeIndex][2].
        ent[19] = typeIndex;

        setAnimation(ent, 6);
        return true;
    }

    /**
     * Re-aims at entities[targetIndex] on every call. Distance is Chebyshev, compared against
     * range in the same 16.16 units. Returns true only when the actor is idle (state 0) and
     * already within range.
     */
    private static boolean steerTo(int[] ent, int step, int targetIndex, int range) {
        int[] target = entities[targetIndex];
        int dist = chebyshevDistance(ent, target);

        setAimTowards(ent, target[0] - ent[0], target[1] - ent[1]);

        switch (ent[16]) {
            case 0:
                ent[10] = 0;
                if (dist < range) {
                    return true;
                }
                setAnimation(ent, 2);
                break;
            case 2:
                if (dist < range) {
                    setAnimation(ent, 0);
                } else {
                    // Fixed pursuit speed of 30 pixels per 1024 step units. A move that lands on
                    // another object is undone from the saved slots.
                    ent[10] = 1 * 30 << 16;
                    moveActor(ent, step, ent[10]);
                    if (null != findObjectAt(ent, ent[0], ent[1], 64, 1)) {
                        ent[0] = ent[4];
                        ent[1] = ent[5];
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Only types 1 and 3 to 6 spawn a child. Every path still stops the actor and writes MIN_VALUE
     * into ent[2].
     */
    private static void spawnChild(int[] ent) {
        ent[10] = 0;
        setAnimation(ent, 3);

        int[] ent1 = ent;
        int posX = ent[0];
        int posY = ent1[1];

        int spawnType;
        switch (ent1[7]) {
            case 1:
            case 3:
            case 4:
                spawnType = 0;
                break;
            case 5:
                // Picks the child kind at random: 1 or 2 when randomInt(100) exceeds 50, otherwise
                // 3.
                spawnType = randomInt(100) > 50 ? 1 : 3;
                break;
            case 6:
                spawnType = randomInt(100) > 50 ? 2 : 3;
                break;
            default:
                ent[2] = Integer.MIN_VALUE;
                return;
        }

        int[] ent2;
        // The child reuses a pooled type-13 object. If none is found, nothing spawns and no
        // message is given.
        if ((ent2 = findObjectByType(13)) != null) {
            setHidden(ent2, true);

            ent2[19] = spawnType;
            ent2[17] = 0;

            setPosition(ent2, posX, posY);

            ent2[2] = -2147483647;
        }
        ent[2] = Integer.MIN_VALUE;
    }

    /**
     * Puts the hero inside focusSprite. Without force, a focus with flag 0x2000 refuses entry, and
     * the quest script and the entry attack run.
     */
    private static void enterStage(boolean force) {
        if (null == focusSprite) {
            return;
        }
        if (!force && 0 != (focusSprite[9] & 0x2000)) {
            addMessage(strings[80]);
            return;
        }

        // Hero state 8 is the value drawActor skips and isDead reports.
        setAnimation(player, 8);

        if (!force) {
            int event = focusSprite[14];

            switch (activeIndex) {
                case 0: {
                    switch (findActiveQuest()) {
                        case 0: {
                            if (hasEntityFlag(31, 256)) {
                                loadEntryStrings(1);
                                removeEntityFlags(31, 256);
                                setVolumePercent(5, 50);
                                addEntityFlags(38, 2052);
                                tutorialDone = true;
                            }
                            break;
                        }
                        case 2: {
                            if (event == 0x12 && hasEntityFlag(18, 4)) {
                                loadEntryStrings(8);
                                removeEntityFlags(18, 4);
                                addEntityFlags(17, 2048);
                                addEntityFlags(18, 256);
                                addEntityFlags(7, 4);
                            }
                            break;
                        }
                        case 4: {
                            if (event == 0x19 && hasEntityFlag(25, 4) && !hasEntityFlag(7, 256)) {
                                loadEntryStrings(14);
                                removeEntityFlags(25, 4);
                                addEntityFlags(17, 2048);
                                moveEntityTo(7, 836, 594);
                                addEntityFlags(7, 4100);
                            }
                            if (event == 0x19 && hasEntityFlag(7, 256)) {
                                removeEntityFlags(25, 4);
                                removeEntityFlags(7, 256);
                                addEntityFlags(17, 2048);
                                addEntityFlags(7, 4100);
                            }
                            break;
                        }
                        case 5: {
                            if (hasEntityFlag(event, 4)) {
                                removeEntityFlags(event, 4);
                                if (!hasEntityFlag(30, 1) && !hasEntityFlag(7, 256)) {
                                    addEntityFlags(30, 4);
                                }
                                if (!hasEntityFlag(31, 1) && !hasEntityFlag(7, 256)) {
                                    addEntityFlags(31, 4);
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    switch (findActiveQuest()) {
                        case 8: {
                            if (event == 0xc && hasEntityFlag(12, 4)) {
                                removeEntityFlags(12, 4);
                                addEntityFlags(15, 2052);
                            }
                            break;
                        }
                        case 11: {
                            if (event == 0xc && hasEntityFlag(12, 4)) {
                                removeEntityFlags(12, 4);
                                addEntityFlags(15, 2052);
                            }
                            break;
                        }
                    }
                    break;
                }
            }

            // Entering something not of type 8 that is not idle counts as an attack on it and
            // earns bonus karma.
            if (focusSprite[7] != 8 && 0 != focusSprite[16]) {
                { prepareAttack(acquireBullet(focusSprite), player); }
                if (12 == focusSprite[7]) {
                    // 196608 is 3<<16, i.e. 3.0 in 16.16.
                    addAmount(5, 196608);
                }
                resolveCollisions(player);
                bonusKarma++;
            }
        }
        // Drop the hero's own target, then hand over to the focus anyone who was targeting the
        // hero.
        player[21] = -1;
        retargetObjects(player, focusSprite);

        int[] focus = focusSprite;
        int savedTarget = player[18];

        int[] ent = focus;
        int nextState = 9;
        int[] ent1 = focus;

        focus[7] = nextState;
        setAnimation(ent, 1);
        // The focus becomes type 9 and inherits the hero's route value.
        ent[18] = savedTarget;

        actorDefs = animTable2[actorStats[ent[8]][5]];
        pathLength = 1;

        player[10] = 0;

        setHidden(player, false);
    }

    private static boolean isDead() {
        if (!(player[16] == 8)) {
            return false;
        }

        return true;
    }

    /**
     * Does nothing unless findFreeSpot succeeds. It writes the exit position into
     * levelBounds[0..1], so the hero stays inside when there is no room.
     */
    private static void releaseHero() {
        if (null == focusSprite || !findFreeSpot(focusSprite, player, levelBounds)) {
            return;
        }

        setPosition(player, levelBounds[0], levelBounds[1]);
        setAnimation(player, 0);
        retargetObjects(focusSprite, player);

        int[] focus = focusSprite;

        int[] ent = focus;
        // The focus gets back its base type from actorStats and loses its route.
        int nextState = actorStats[ent[8]][0];
        int[] ent1 = focus;

        focus[7] = nextState;
        setAnimation(ent, 0);
        ent[18] = -1;

        // Read before focusSprite is cleared.
        int event = focusSprite[14];
        focusSprite = null;
        setHidden(player, true);
        int lastEvent = event;

        switch (activeIndex) {
            case 0: {
                switch (findActiveQuest()) {
                    case 0:
                    case 1:
                        break;
                    // Exactly undoes the flags that enterStage set for event 0x12 in quest 2.
                    case 2: {
                        if (lastEvent == 0x12) {
                            addEntityFlags(18, 4);
                            removeEntityFlags(17, 2048);
                            removeEntityFlags(18, 256);
                            removeEntityFlags(7, 4);
                        }
                        break;
                    }
                    case 3:
                        break;
                    case 4: {
                        // Undoes the quest 4 entry and marks entity 7 with 256. The next entry
                        // then takes enterStage's second branch, which skips moveEntityTo.
                        if (lastEvent == 0x19) {
                            removeEntityFlags(7, 4100);
                            removeEntityFlags(17, 2048);
                            addEntityFlags(25, 4);
                            addEntityFlags(7, 256);
                        }
                        break;
                    }
                    case 5: {
                        if (lastEvent == currentSlot && hasEntityFlag(currentSlot, 256)) {
                            addEntityFlags(currentSlot, 4);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    // Fixed-point angle for the pressed direction key, or MIN_VALUE when none applies.
    private static int directionAngle() {
        int angle = Integer.MIN_VALUE;
        if (bannerVisible) {
            return angle;
        }

        // Priority when several keys are held: 1, 2, 3, then 0, at quarter-turn steps.
        if (keyPressed[1]) {
            angle = 0;
        } else if (keyPressed[2]) {
            angle = 102944;
        } else if (keyPressed[3]) {
            angle = 205888;
        } else if (keyPressed[0]) {
            angle = 308832;
        }
        return angle;
    }

    /**
     * Keeps the current target while it is in play and inside the panel. Otherwise it picks a new
     * one from a reset seed.
     */
    private static void chooseTarget() {
        if (-1 != player[21]) {
            int[] target = entities[player[21]];

            if (0 != (target[9] & 3)) {
                player[21] = -1;
                return;
            }

            if (isInsidePanel(target[0] >> 16, target[1] >> 16)) {
                return;
            }
        }

        pickSeed = 0;
        player[21] = pickTarget();
    }

    /**
     * Random walk used when no steer target is set. Returns true when tickActor blocks the tick.
     */
    private static boolean updateWalker(int[] ent, int step) {
        if (tickActor(ent, step)) {
            return true;
        }

        switch (ent[16]) {
            case 0: {
                // Speed is 10<<16 plus a random extra below 10<<16.
                ent[10] = 655360 + randomInt(655360);

                int angle;
                if (null == actorOffsets[ent[14]]) {
                    // The probe offset is allocated lazily, one per actor index. Slots 0 and 1
                    // hold a look-ahead scaled by the stats in columns 3 and 4, and slot 3 holds
                    // the heading.
                    actorOffsets[ent[14]] = new int[4];
                }
                angle = randomInt(4) * 102944;

                int[] ent1;
                int[] ent2 = ent1 = actorOffsets[ent[14]];

                ent1[0] = fixedMul(actorStats[ent[8]][3], fixedSin(angle + 102944));
                ent1[1] = fixedMul(actorStats[ent[8]][4], fixedSin(angle));
                ent1[3] = angle;

                // No break: a freshly chosen heading is walked in the same tick.
                setAnimation(ent, 1);
            }
            case 1: {
                int savedAngle = ent[3];
                int[] ent1 = actorOffsets[ent[14]];
                ent[3] = ent1[3];
                moveActor(ent, step, ent[10]);
                // A step is kept only if the tile ahead by the probe offset is 9 and no object is
                // hit. Otherwise the move and heading are undone and the actor idles.
                if (!(9 == tileAt(ent[0] + ent1[0] >> 16, ent[1] + ent1[1] >> 16))
                        || null != findObjectAt(ent, ent[0], ent[1], 64, 1)) {
                    ent[0] = ent[4];
                    ent[1] = ent[5];
                    ent[3] = savedAngle;

                    setAnimation(ent, 0);
                }
                break;
            }
            case 2: {
                ent[10] = 1 * 30 << 16;
                moveActor(ent, step, ent[10]);

                if (null != findObjectAt(ent, ent[0], ent[1], 64, 1)) {
                    ent[0] = ent[4];
                    ent[1] = ent[5];
                    // When blocked while fleeing, pick any heading in the full turn.
                    ent[3] = randomInt(411776);
                }
                break;
            }
        }
        return false;
    }

    /**
     * Flees. The aim vector runs from the target to the actor, so animation 2 walks away. Does
     * nothing when already fleeing or out of play.
     */
    private static void approachTarget(int[] ent, int[] target) {
        if (ent[16] == 2) {
            return;
        }

        if (0 != (ent[9] & 3)) {
            return;
        }

        setAimTowards(ent, ent[0] - target[0], ent[1] - target[1]);
        setAnimation(ent, 2);
    }

    /**
     * Dispatch on AI mode [20]. Modes 0 and 3 wander or steer, with mode 3 never wandering; mode 1
     * pursues [21]; mode 2 only ticks.
     */
    private static void updateAi(int[] ent, int step) {
        int dt, range;
        int[] object;
        switch (ent[20]) {
            case 0:
            case 3: {
                dt = step;
                int[] ent1 = ent;

                if (-1 != ent1[13]) {
                    if (tickActor(ent1, dt)) {
                        return;
                    }
                    steerTo(ent1, dt, ent1[13], ent1[12]);
                } else {
                    if (3 != ent1[20]) {
                        if (updateWalker(ent1, dt)) {
                            return;
                        }
                    }
                }

                int[] ent2 = ent1;

                // A route of -1 means no leader. A nonzero route uses getActiveObjects. A zero
                // route checks one actor per call, round-robin through a shared cursor, so a full
                // scan takes entities.length calls.
                int[] target = ent2[18] == -1 ? null
                        : ent2[18] != 0 ? (findThreshold(ent2[18]) == 0 ? null : getActiveObjects())
                                : ((findThreshold((object = entities[cursor++ % entities.length])[18]) == 0 ? null : object));

                if (null != target) {
                    if (0 == (target[9] & 3)) {
                        if (0 == (ent1[9] & 3)) {
                            range = Math.max(Math.abs(ent1[0] - target[0]), Math.abs(ent1[1] - target[1]));
                            // 5242880 is 80<<16: leaders within 80 pixels on either axis are
                            // followed.
                            if (range <= 5242880) {
                                followLeader(ent1, target);
                            }
                        }
                    }
                }
                return;
            }
            case 1: {
                dt = step;
                int[] ent1 = ent;
                if (!tickActor(ent, dt)) {
                    int targetIndex = ent1[21];

                    // A target that has gone out of play sends the actor back to mode 0, idle.
                    if (-1 == targetIndex || 0 != (entities[targetIndex][9] & 3)) {
                        ent1[20] = 0;
                        ent1[21] = -1;
                        setAnimation(ent1, 0);
                        break;
                    }

                    // Selects the actorTypes row. Types 5 and 6 pick a row from the route
                    // threshold; everything else uses row 3.
                    int animIndex = 3;
                    switch (ent1[7]) {
                        case 5:
                            switch (findThreshold(ent1[18])) {
                                case 2:
                                    animIndex = 0;
                                    break;
                                case 3:
                                case 4:
                                    animIndex = 1;
                                    break;
                                case 5:
                                    animIndex = 2;
                                    break;
                            }
                            break;
                        case 6:
                            switch (findThreshold(ent1[18])) {
                                case 3:
                                case 4:
                                    animIndex = 0;
                                    break;
                                case 5:
                                    animIndex = 1;
                                    break;
                            }
                            break;
                    }

                    // Column 3 of the row is the reach. The action fires only once steerTo reports
                    // the actor idle within reach.
                    if (steerTo(ent1, dt, targetIndex, actorTypes[animIndex][3])) {
                        followPath(ent1, animIndex, targetIndex);
                    }
                }
                break;
            }
            case 2: {
                dt = step;
                int[] ent1 = ent;
                tickActor(ent, dt);
                break;
            }
        }
    }

    /**
     * Route -1 calls setHidden(ent, false) and leaves the stored route unchanged.
     */
    private static void setRoute(int index, int route) {
        int[] ent = entities[index];

        if (route == -1) {
            setHidden(ent, false);
            return;
        }

        ent[18] = route;
    }

    /**
     * Switches to pursuit mode, aimed at the leader's own index.
     */
    private static void followLeader(int[] ent, int[] leader) {
        ent[20] = 1;
        ent[21] = leader[14];
        setAnimation(ent, 5);
    }
}
