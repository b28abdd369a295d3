import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that also runs the game loop, with all state held in static fields, so only one game can
 * be live at a time. Entity arrays are int[] records: [0] and [1] are the position in 16.16 fixed
 * point (>> 16 gives pixels), [3] the heading, [7] the kind, [8] the stats row, [9] flag bits,
 * [10] the speed, [15] health, [16] the state, and [17] the milliseconds spent in that state.
 */
final class GameCanvas extends Canvas implements Runnable {
    private static MIDlet midlet;
    private static boolean running;
    private static boolean loading;
    private static boolean paused;
    private static boolean digitalSteering = true;
    private static boolean[] keyPressed = new boolean[20];
    private static int keyState = 0;
    private static boolean soundEnabled = true;
    private static boolean vibrationEnabled;
    private static boolean demoMode = false;
    private static boolean showHints = true;
    private static boolean firstRun = true;
    private static int[] scores = new int[5];
    private static Random random = new Random();
    private static int frameCount;
    private static String[] menuItems;
    private static Image[] images;
    private static short[] imageRegions;
    private static short[] frameData;
    private static String[] texts;
    private static int menuIndex;
    private static short[] animationData;
    private static int[] cooldowns;
    private static boolean repaintNeeded;
    private static short[][][] animations;
    private static boolean musicEnabled;
    private static Player[] soundPlayers;
    private static int[] vehicle;
    private static int aimIndex;
    private static boolean actionHeld;
    private static int actionHoldTime;
    private static int currentRepeat;
    private static boolean autoTurning;
    private static int autoTurnDelay;
    private static int autoTurnRemaining;
    private static int vehicleSpeed;
    private static boolean clampVehicleSpeed;
    private static String pendingText;
    private static boolean menuOpen;
    private static int coins;
    private static int gameState;
    private static int[][] levelData;
    private static int currentSlot;
    private static boolean bossAlive;
    private static int world;
    private static byte[] saveData;
    private static boolean sequenceSkipped;
    private static int[] eventTimers;
    private static byte[] scratchBuffer;
    private static int vehicleRange;
    private static int pedestrianRange;
    private static int spawnCursor;
    private static boolean spawningEnabled;
    private static int spawnVariant;
    private static int searchOffsetX;
    private static int searchOffsetY;
    private static Vector pendingEvents;
    private static int activityCooldown;
    private static String statusText;
    private static Vector textLines;
    private static short tileSetId;
    private static short tileCount;
    private static short tileColumns;
    private static byte[] collisionMap;
    private static short[] tileIndices;
    private static short mapCols;
    private static short mapRows;
    private static byte[] tileMap;
    private static int tileWidth;
    private static int tileHeight;
    private static int[][] actorStats;
    private static int[][] entities;
    private static int[][] visibleEntities;
    private static int entityCount;
    private static int[] player;
    private static int activity;
    private static int activityStage;
    private static int activityTarget;
    private static int activityTime;
    private static int activityScore;
    private static int heatLevel;
    private static int actionTimer;
    private static boolean aiEnabled;
    private static boolean canAttack;
    private static int activityElapsed;
    private static int returnArea;
    private static int returnX;
    private static int returnY;
    private static int activityDuration;
    private static Vector dialogQueue;
    private static Object[] currentDialog;
    private static Vector dialogLines;
    private static int dialogTimer;
    private static int dialogLine;
    private static Vector messageQueue;
    private static int messageTimer;
    private static boolean forceReset;
    private static boolean gameOver;
    private static int[] interactTarget;
    private static int freezeTimer;
    private static boolean tutorialDone;
    private static boolean bannerOpening;
    private static boolean bannerVisible;
    private static int bannerHeight;
    private static boolean cameraFollowing;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int followSpeed;
    private static int focusX;
    private static int focusY;
    private static int cameraBaseX;
    private static int cameraBaseY;
    private static int marginX;
    private static int marginY;
    private static int shakeTime;
    private static int shakeAmount;
    private static boolean footerVisible;
    private static int footerHeight;
    private static int footerTimeLeft;
    private static boolean updateBlocked;

    // Per-frame update: dialogs, activities, respawning, scripted events, entities, collisions and camera.
    private static void updateGame(int deltaMs) {
        boolean blocked;
        // The world update is skipped for the frame while a reset is forced, a blocking dialog is
        // showing, an activity is running, the game is over, or the footer is shown.
        if (!forceReset) {
            if (0 == dialogTimer) {
                currentDialog = null;
                dialogLines = null;
                dialogLine = 0;
                if (!dialogQueue.isEmpty()) {
                    currentDialog = (Object[]) dialogQueue.firstElement();
                    dialogQueue.removeElementAt(0);
                    // Integer.MAX_VALUE is a sentinel, not a duration. The branch below never
                    // counts it down, so a blocking dialog holds the whole world update until
                    // something else sets dialogTimer back to a finite value. A timed dialog lasts
                    // 2000 ms and is clamped at 0, so the next queued dialog is taken on the
                    // following frame.
                    dialogTimer = isBlockingMessage() ? Integer.MAX_VALUE : 2000;
                }
            }
            boolean waitingForDialog;
            if (dialogTimer == Integer.MAX_VALUE) {
                waitingForDialog = true;
            } else {
                dialogTimer = Math.max(0, dialogTimer - deltaMs);
                // updateBlocked still holds the previous frame's value here, because it is
                // assigned further down. Messages therefore do not expire while the world was
                // frozen. When the head message expires it is removed, and the next one gets 1000
                // ms. If the queue is empty, messageTimer is left at or below zero.
                if (messageTimer > 0 && !updateBlocked && (messageTimer -= deltaMs) <= 0) {
                    messageQueue.removeElementAt(0);
                    if (!messageQueue.isEmpty()) {
                        messageTimer = 1000;
                    }
                }
                waitingForDialog = false;
            }
            if (!waitingForDialog) {
                if (activityStage > 0) {
                    activityTime += deltaMs;
                }
                boolean activityRunning;
                switch (activity) {
                    case 0:
                        switch (activityStage) {
                            case 0:
                                // Stage 0 lasts only while the player stays within 20 px of the
                                // target and the target remains in state 1. Otherwise the activity
                                // is dropped.
                                if (chebyshevDistance(player, entities[activityTarget]) < 1310720
                                        && entities[activityTarget][16] == 1) {
                                    break;
                                }
                                setActivity(-1);
                                break;
                            case 1:
                                // actionTimer fires once, when it crosses from positive to zero or
                                // below.
                                if (actionTimer > 0 && (actionTimer -= deltaMs) <= 0) {
                                    heatLevel = -1;
                                    aiEnabled = randomInt(2) == 0;
                                }
                                // Stage 1 ends after 5000 ms or on a score of 100. Only a positive
                                // score is paid out. Cooldown 5 rises by 65536, and a new activity
                                // 0 cannot start for 60000 ms.
                                if (activityTime > 5000 || activityScore == 100) {
                                    if (0 < activityScore) {
                                        addCash(activityScore);
                                    }
                                    setAnimation(entities[activityTarget], 2);
                                    adjustCooldown(5, 65536);
                                    refreshActor(player);
                                    activityCooldown = 60000;
                                    setActivity(-1);
                                }
                                activityElapsed += deltaMs;
                                break;
                            default:
                                break;
                        }
                        activityRunning = activityStage != 0;
                        break;
                    case 1:
                        // The timed activity clears player flag 0x4000 before returning to the
                        // saved area and position.
                        if (activityTime >= activityDuration) {
                            player[9] &= ~0x4000;
                            setActivity(-1);
                            enterArea(returnArea, returnX, returnY);
                        }
                        activityRunning = false;
                        break;
                    default:
                        activityRunning = false;
                        break;
                }
                if (!activityRunning && !gameOver) {
                    boolean footerShown;
                    if (!footerVisible) {
                        footerShown = false;
                    } else {
                        if (footerHeight < 80) {
                            // The footer grows at 35 px per second but by at least 1 px a frame,
                            // since 20 ms would otherwise give 0. An overshoot past 80 is clamped
                            // on the next frame. Its time only runs down at exactly 80, and a
                            // negative remainder enters state 10.
                            footerHeight += Math.max(deltaMs * 35 / 1000, 1);
                        } else if (footerHeight > 80) {
                            footerHeight = 80;
                        }
                        if (footerHeight == 80) {
                            footerTimeLeft -= deltaMs;
                        }
                        if (0 > footerTimeLeft) {
                            enterState(10, false);
                        }
                        footerShown = footerVisible;
                    }
                    if (!footerShown) {
                        blocked = false;
                    } else {
                        blocked = true;
                    }
                } else {
                    blocked = true;
                }
            } else {
                blocked = true;
            }
        } else {
            blocked = true;
        }
        updateBlocked = blocked;
        if (!blocked) {
            activityCooldown -= deltaMs;
            int focusXNow = focusX;
            int focusYNow = focusY;
            // Respawn one actor that has drifted out of range onto a fitting tile near the camera.
            for (int attempts = 1; attempts != 0; attempts--) {
                int[] actor = entities[spawnCursor % entities.length];
                // Actors with flag 0x10000 are never respawned.
                int kind = 0 == (actor[9] & 0x10000) ? actor[7] : -1;
                int dx = Math.abs(actor[0] - focusXNow);
                int dy = Math.abs(actor[1] - focusYNow);
                spawnSwitch: switch (kind) {
                    case 2:
                        break;
                    case 3:
                    case 5:
                    case 6:
                        {
                            if (dx <= pedestrianRange && dy <= pedestrianRange) {
                                break;
                            }
                            int range = pedestrianRange;
                            // Out-of-range walkers are deactivated first. When a spawn tile is
                            // found, they are moved and reset but not reactivated here.
                            setActive(actor, false);
                            // checkQuota returning true stops any relocation. The actor then stays
                            // inactive where it was.
                            if (spawningEnabled && !checkQuota(actor[18], actor[7])) {
                                // Focus coordinates are converted to pixels, then to tile cells.
                                // The radius is measured in tileWidth for both axes.
                                int cellX = (focusXNow >> 16) / tileWidth;
                                int cellY = (focusYNow >> 16) / tileHeight;
                                int radius = (range >> 16) / tileWidth;
                                int cellCount = radius * 4 << 1;
                                // The search starts at a random offset so respawns do not always
                                // pick the same tile. The index is taken modulo cellCount + 1, and
                                // the loop ends only when nextSearchOffset returns false or a tile
                                // is used. cellCount is radius * 8; for example, a 10-tile radius
                                // gives 80 cells.
                                for (int offset = randomInt(cellCount); nextSearchOffset(offset % (cellCount + 1), radius); offset++) {
                                    int tileX = cellX + searchOffsetX;
                                    int tileY = cellY + searchOffsetY;
                                    if (tileX >= 0 && tileY >= 0 && tileX < mapCols && tileY < mapRows
                                            && 9 == tileMap[tileY * mapCols + tileX]) {
                                        // + binds tighter than <<, so the whole pixel sum (tile
                                        // origin plus half a tile) is shifted to 16.16. For
                                        // example, tileX 3 with 16 px tiles gives (48 + 8) << 16.
                                        int spawnX = tileX * tileWidth + (tileWidth >> 1) << 16;
                                        int spawnY = tileY * tileHeight + (tileHeight >> 1) << 16;
                                        setPosition(actor, spawnX, spawnY);
                                        resetSprite(actor);
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    case 4:
                        if (dx <= pedestrianRange && dy <= pedestrianRange) {
                            break;
                        }
                        setActive(actor, false);
                        break;
                    case 10:
                    case 11:
                    case 12:
                        {
                            if (dx <= vehicleRange && dy <= vehicleRange) {
                                break;
                            }
                            int range = vehicleRange;
                            setActive(actor, false);
                            if (spawningEnabled && !checkQuota(actor[18], actor[7])) {
                                int cellX = (focusXNow >> 16) / tileWidth;
                                int cellY = (focusYNow >> 16) / tileHeight;
                                int radius = (range >> 16) / tileWidth;
                                int cellCount = radius * 4 << 1;
                                for (int offset = randomInt(cellCount); nextSearchOffset(offset % (cellCount + 1), radius); offset++) {
                                    int tileX = cellX + searchOffsetX;
                                    int tileY = cellY + searchOffsetY;
                                    if (tileX >= 0 && tileY >= 0 && tileX < mapCols && tileY < mapRows) {
                                        // Road tiles 10..13 each take every fourth respawn.
                                        int lane = tileMap[tileY * mapCols + tileX] - 10;
                                        switch (lane) {
                                            case 0:
                                            case 1:
                                            case 2:
                                            case 3:
                                                {
                                                    // spawnCursor does not change during the search, so
                                                    // only tiles of one lane value qualify for this
                                                    // respawn. All other road tiles are passed over.
                                                    if (spawnCursor % 4 != lane) {
                                                        break;
                                                    }
                                                    int spawnX = tileX * tileWidth + (tileWidth >> 1) << 16;
                                                    int spawnY = tileY * tileHeight + (tileHeight >> 1) << 16;
                                                    boolean placed;
                                                    // The actor was deactivated above and is reactivated
                                                    // only when both the placement and the reach test
                                                    // succeed. On failure the search goes on with the
                                                    // actor moved but inactive. break spawnSwitch ends
                                                    // the whole respawn on success, while the plain
                                                    // break keeps searching.
                                                    if (!canPlaceAt(actor, spawnX, spawnY)) {
                                                        placed = false;
                                                    } else {
                                                        setPosition(actor, spawnX, spawnY);
                                                        resetSprite(actor);
                                                        syncLastPosition(actor);
                                                        actor[3] = angleFor(actor[0], actor[1]);
                                                        actor[19] = spawnVariant;
                                                        if (!canReach(actor, actor[3])) {
                                                            placed = false;
                                                        } else {
                                                            setActive(actor, true);
                                                            setAnimation(actor, 2);
                                                            placed = true;
                                                        }
                                                    }
                                                    if (placed) {
                                                        break spawnSwitch;
                                                    }
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    default:
                        attempts++;
                        break;
                }
                spawnCursor++;
            }
            for (int index = 0; index < cooldowns.length; index++) {
                // Every cooldown decays by deltaMs * 3276 / 1024, with the arithmetic shift
                // rounding down. For example, 50 ms gives -160.
                adjustCooldown(index, deltaMs * -3276 >> 10);
            }
            // Scripted level events fired when a timer runs out.
            for (int timer = 0; timer < 5; timer++) {
                // A timer fires once, on the frame it crosses from positive to zero or below.
                // After that it stays non-positive, so it is skipped until it is started again.
                if (eventTimers[timer] > 0) {
                    eventTimers[timer] -= deltaMs;
                    if (eventTimers[timer] <= 0) {
                        switch (world) {
                            case 0:
                                switch (currentLevel()) {
                                    case 0:
                                        if (timer == 1) {
                                            showStoryText(0);
                                            setObjectFlags(31, 256);
                                        }
                                        // continue moves on to the next timer index. The outer
                                        // break is reached only for worlds other than 0 and 1.
                                        continue;
                                    case 1:
                                        if (timer == 1) {
                                            setObjectFlags(14, 2048);
                                            showStoryText(3);
                                            setObjectVisible(7, true);
                                            setObjectFlags(7, 4);
                                        }
                                        if (timer == 2) {
                                            setObjectVisible(7, false);
                                        }
                                        continue;
                                    case 2:
                                        if (timer == 1) {
                                            setObjectFlags(17, 2048);
                                            showStoryText(6);
                                            placeObject(7, 836, 594);
                                            setObjectFlags(7, 4100);
                                        }
                                        continue;
                                    case 3:
                                        if (timer == 1) {
                                            showStoryText(10);
                                            setObjectFlags(21, 2048);
                                            placeObject(7, 506, 50);
                                            setObjectFlags(7, 4100);
                                        }
                                        if (timer == 2) {
                                            showStoryText(12);
                                            placeObject(12, 502, 753);
                                            placeObject(13, 475, 753);
                                            placeObject(19, 504, 777);
                                            setObjectFacing(12, 3);
                                            setObjectFacing(13, 3);
                                            setObjectFacing(19, 3);
                                            setObjectFlags(12, 4);
                                        }
                                        continue;
                                    case 4:
                                        if (timer == 1) {
                                            showStoryText(13);
                                            placeObject(12, 242, 79);
                                            placeObject(13, 260, 90);
                                            placeObject(19, 280, 86);
                                            placeObject(20, 299, 73);
                                            setObjectFacing(12, 2);
                                            setObjectFacing(13, 2);
                                            setObjectFacing(19, 2);
                                            setObjectFacing(20, 2);
                                            setObjectFlags(12, 4);
                                            setObjectFlags(13, 4);
                                            setObjectFlags(19, 4);
                                            setObjectFlags(20, 4);
                                            placeObject(25, 272, 53);
                                            setObjectVisible(25, true);
                                            setObjectFlags(25, 8448);
                                        }
                                        continue;
                                    case 5:
                                        if (timer == 1) {
                                            showStoryText(16);
                                            setObjectVisible(30, true);
                                            setObjectFacing(30, 0);
                                            setObjectFlags(30, 4100);
                                        }
                                        if (timer == 2) {
                                            showStoryText(17);
                                            placeObject(7, 836, 594);
                                            setObjectFlags(7, 4356);
                                        }
                                        if (timer == 3) {
                                            setObjectFlags(12, 4);
                                            triggerEvent(2, 50);
                                        }
                                        if (timer == 4) {
                                            completeLevel(5);
                                        }
                                        continue;
                                    case 6:
                                        if (timer == 1) {
                                            showStoryText(21);
                                            setObjectFlags(43, 4);
                                            setObjectFlags(43, 2048);
                                        }
                                        continue;
                                    default:
                                        continue;
                                }
                            case 1:
                                switch (currentLevel()) {
                                    case 7:
                                        if (timer == 1) {
                                            showStoryText(22);
                                            setObjectVisible(34, true);
                                            setObjectFlags(34, 4);
                                            setObjectFacing(34, 1);
                                        }
                                        if (timer == 2) {
                                            showStoryText(23);
                                            setCutsceneMode(true);
                                            completeLevel(7);
                                        }
                                        continue;
                                    case 8:
                                        if (timer == 1) {
                                            showStoryText(24);
                                            setObjectVisible(7, true);
                                            setObjectFacing(7, 0);
                                            setObjectFlags(7, 4100);
                                        }
                                        continue;
                                    case 9:
                                        if (timer == 1) {
                                            showStoryText(29);
                                            setCutsceneMode(true);
                                            completeLevel(9);
                                        }
                                        continue;
                                    case 10:
                                        if (timer == 1) {
                                            setFlash(true);
                                            panCameraTo(13, 200);
                                            startTimer(2, 2000);
                                        }
                                        if (timer == 2) {
                                            showStoryText(31);
                                            startTimer(3, 1000);
                                        }
                                        if (timer == 3) {
                                            if (!sequenceSkipped) {
                                                finishSequence();
                                            }
                                            setFlash(false);
                                            triggerEvent(4, 60);
                                        }
                                        continue;
                                    case 11:
                                        if (timer == 0) {
                                            showStoryText(33);
                                            placeObject(14, 949, 394);
                                            placeObject(13, 977, 378);
                                            placeObject(16, 1005, 378);
                                            placeObject(18, 1030, 387);
                                            setObjectFlags(16, 4);
                                            setObjectFlags(18, 4);
                                            setObjectFlags(14, 4);
                                            setObjectFlags(13, 4);
                                            setObjectFacing(16, 4);
                                            setObjectFacing(18, 4);
                                            setObjectFacing(14, 4);
                                            setObjectFacing(13, 4);
                                            triggerEvent(4, 80);
                                        }
                                        if (timer == 1) {
                                            spawningEnabled = false;
                                            setFlash(true);
                                            panCameraTo(28, 200);
                                            startTimer(2, 2000);
                                        }
                                        if (timer == 2) {
                                            showStoryText(34);
                                            startTimer(3, 1000);
                                        }
                                        if (timer == 3) {
                                            launchObject(entities[28], 1000);
                                            startTimer(4, 2000);
                                        }
                                        if (timer == 4) {
                                            completeLevel(11);
                                        }
                                        continue;
                                    default:
                                        continue;
                                }
                            default:
                                break;
                        }
                    }
                }
            }
            // Level goals checked every frame.
            switch (world) {
                case 0:
                    switch (currentLevel()) {
                        case 0:
                            // The && chain assigns currentSlot only when hasObjectFlags passes.
                            // When it fails, currentSlot keeps the value from an earlier frame,
                            // and the second test in this level reads that value.
                            if (hasObjectFlags(38, 2052) && (currentSlot = findNearbyItem()) != -1 && isNear(currentSlot, 38, 15)) {
                                clearObjectFlags(38, 2052);
                                tutorialDone = false;
                                completeLevel(0);
                            }
                            break;
                        case 1:
                            if (hasObjectFlags(14, 2048) && (currentSlot = findNearbyItem()) != -1 && isNear(currentSlot, 14, 30)) {
                                clearObjectFlags(14, 2048);
                                setObjectFlags(15, 2048);
                                setObjectFlags(currentSlot, 256);
                                dropItem(currentSlot);
                                showStoryText(4);
                                startTimer(2, 500);
                                setObjectVisible(12, true);
                                setObjectVisible(13, true);
                                setObjectFacing(12, 3);
                                setObjectFacing(13, 3);
                                setObjectFlags(12, 4);
                                setObjectFlags(13, 4);
                            }
                            if (hasObjectFlags(15, 2048) && currentSlot != -1 && isNear(currentSlot, 15, 50)) {
                                clearObjectFlags(15, 2048);
                                triggerEvent(3, 50);
                            }
                            break;
                        case 2:
                            if (hasObjectFlags(17, 2048) && bossAlive && (currentSlot = findNearbyItem()) != -1 && isNear(currentSlot, 17, 30)) {
                                showStoryText(7);
                                clearObjectFlags(17, 2048);
                                placeObject(18, 74, 562);
                                placeObject(19, 116, 555);
                                placeObject(20, 110, 584);
                                setObjectVisible(18, true);
                                setObjectVisible(19, true);
                                setObjectVisible(20, true);
                                setObjectVisible(12, false);
                                setObjectVisible(13, false);
                                setObjectFacing(19, 3);
                                setObjectFacing(20, 3);
                                clearObjectFlags(7, 4);
                                setObjectFlags(18, 8196);
                                setObjectFlags(19, 4);
                                setObjectFlags(20, 4);
                                bossAlive = false;
                            }
                            if (hasObjectFlags(18, 4)) {
                                if ((currentSlot = findNearbyItem()) != -1) {
                                    if (isNear(currentSlot, 19, 30)) {
                                        playPickupSound();
                                        triggerEvent(3, 30);
                                    }
                                } else if (isNear(0, 19, 30)) {
                                    triggerEvent(3, 30);
                                }
                            }
                            if (hasObjectFlags(18, 256) && !bossAlive && isNear(18, 17, 30)) {
                                dropItem(18);
                                showStoryText(9);
                                clearObjectFlags(17, 2048);
                                setObjectVisible(19, false);
                                setObjectVisible(20, false);
                                setCutsceneMode(true);
                                completeLevel(2);
                            }
                            break;
                        case 3:
                            currentSlot = findNearbyItem();
                            if (-1 != currentSlot && hasObjectFlags(21, 2048) && isNear(currentSlot, 21, 30)) {
                                dropItem(currentSlot);
                                showStoryText(11);
                                clearObjectFlags(21, 2048);
                                clearObjectFlags(7, 4);
                                setObjective(1);
                                startTimer(2, 1000);
                            }
                            if (isNear(0, 23, 40)) {
                                triggerEvent(3, 50);
                            }
                            break;
                        case 4:
                            if ((currentSlot = findNearbyItem()) != -1) {
                                if (isNear(currentSlot, 19, 40) && hasObjectFlags(19, 4)) {
                                    playPickupSound();
                                    triggerEvent(2, 50);
                                }
                            } else if (isNear(0, 19, 30) && hasObjectFlags(19, 4)) {
                                triggerEvent(2, 50);
                            }
                            if (isNear(25, 17, 30)) {
                                dropItem(25);
                                showStoryText(15);
                                clearObjectFlags(17, 2048);
                                clearObjectFlags(7, 4);
                                completeLevel(4);
                            }
                            break;
                        case 5:
                            currentSlot = findNearbyItem();
                            if (-1 != currentSlot && isNear(currentSlot, 30, 30) && hasObjectFlags(30, 4)) {
                                showStoryText(20);
                                clearObjectFlags(30, 4);
                                setObjectVisible(30, false);
                                setObjectVisible(31, true);
                                setObjectFlags(currentSlot, 256);
                                setObjectFacing(31, 0);
                                setObjectFlags(31, 4100);
                            }
                            if (-1 != currentSlot && isNear(currentSlot, 31, 30) && hasObjectFlags(31, 4) && hasObjectFlags(currentSlot, 256)) {
                                showStoryText(20);
                                clearObjectFlags(31, 4);
                                setObjectVisible(31, false);
                                startTimer(2, 2000);
                            }
                            if (-1 != currentSlot && isNear(currentSlot, 7, 30) && hasObjectFlags(7, 256) && hasObjectFlags(currentSlot, 256)) {
                                dropItem(currentSlot);
                                clearObjectFlags(currentSlot, 256);
                                playPickupSound();
                                placeObject(30, 858, 596);
                                placeObject(31, 815, 596);
                                setObjectFacing(30, 0);
                                setObjectFacing(31, 0);
                                setObjectFacing(7, 0);
                                showStoryText(18);
                                clearObjectFlags(7, 260);
                                placeObject(12, 844, 699);
                                placeObject(13, 805, 696);
                                placeObject(19, 826, 694);
                                placeObject(20, 864, 698);
                                setObjectFacing(12, 2);
                                setObjectFacing(13, 2);
                                setObjectFacing(19, 2);
                                setObjectFacing(20, 2);
                                startTimer(3, 1000);
                            }
                            break;
                        case 6:
                            if (isNear(0, 43, 15) && hasObjectFlags(43, 4)) {
                                enterArea(1, 896, 864);
                                completeLevel(6);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (currentLevel()) {
                        case 8:
                            if (hasObjectFlags(7, 4) && isNear(0, 7, 30)) {
                                showStoryText(25);
                                clearObjectFlags(7, 4);
                                placeObject(12, 935, 248);
                                placeObject(14, 857, 250);
                                placeObject(13, 893, 242);
                                setObjectVisible(12, true);
                                setObjectVisible(14, true);
                                setObjectVisible(13, true);
                                setObjectFacing(14, 1);
                                setObjectFacing(13, 1);
                                setObjectFlags(12, 8196);
                                setObjectFlags(14, 4);
                                setObjectFlags(13, 4);
                                setObjective(2);
                            }
                            if (hasObjectFlags(14, 4)) {
                                if ((currentSlot = findNearbyItem()) != -1) {
                                    if (isNear(currentSlot, 14, 30)) {
                                        playPickupSound();
                                        triggerEvent(1, 50);
                                    }
                                } else if (isNear(0, 14, 30)) {
                                    triggerEvent(1, 50);
                                }
                            }
                            if (isNear(12, 15, 30)) {
                                dropItem(12);
                                showStoryText(26);
                                clearObjectFlags(15, 2052);
                                setCutsceneMode(true);
                                completeLevel(8);
                            }
                            break;
                        case 9:
                            if (hasObjectFlags(7, 4) && isNear(0, 7, 30)) {
                                showStoryText(27);
                                clearObjectFlags(7, 4);
                                setObjectVisible(16, true);
                                setObjectFacing(16, 1);
                                setObjectFlags(16, 4);
                            }
                            break;
                        case 10:
                            currentSlot = findNearbyItem();
                            // When an item is found, the break skips the on-foot check below. The
                            // player-proximity branch applies only when findNearbyItem returns -1.
                            if (-1 != currentSlot) {
                                if (hasObjectFlags(7, 4) && isNear(currentSlot, 7, 30)) {
                                    dropItem(currentSlot);
                                    showStoryText(30);
                                    clearObjectFlags(7, 4);
                                    placeObject(14, 745, 792);
                                    placeObject(13, 752, 814);
                                    placeObject(16, 745, 834);
                                    setObjectFlags(16, 4);
                                    setObjectFlags(14, 4);
                                    setObjectFlags(13, 4);
                                    setObjectFacing(16, 4);
                                    setObjectFacing(14, 4);
                                    setObjectFacing(13, 4);
                                    startTimer(1, 500);
                                }
                                break;
                            }
                            if (hasObjectFlags(7, 4) && isNear(0, 7, 30)) {
                                showStoryText(30);
                                clearObjectFlags(7, 4);
                                placeObject(14, 745, 792);
                                placeObject(13, 752, 814);
                                placeObject(16, 745, 834);
                                setObjectFlags(16, 4);
                                setObjectFlags(14, 4);
                                setObjectFlags(13, 4);
                                setObjectFacing(16, 4);
                                setObjectFacing(14, 4);
                                setObjectFacing(13, 4);
                                startTimer(1, 500);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Collect the active entities near the player (or flagged as always active).
            entityCount = 0;
            // Math.max(128, 140) is always 140, so the range is 280 px in 16.16. It is compared
            // with the Manhattan distance to the player. Actors with flag 0x40000 are collected at
            // any distance, and actors with bit 1 set are never collected.
            int visibleRange = Math.max(128, 140) << 1 << 16;
            for (int index = 0; index < entities.length; index++) {
                int[] actor = entities[index];
                if (0 == (actor[9] & 1)
                        && (0 != (actor[9] & 0x40000) || Math.abs(player[0] - actor[0]) + Math.abs(player[1] - actor[1]) <= visibleRange)) {
                    visibleEntities[entityCount++] = actor;
                }
            }
            for (int index = 0; index < entityCount; index++) {
                int[] actor = visibleEntities[index];
                // Bit 1 is tested again because an update earlier in this pass can deactivate an
                // actor collected further on.
                if (0 == (actor[9] & 1)) {
                    actor[17] += deltaMs;
                    switch (actor[7]) {
                        case 1:
                            {
                                tickActor(actor, deltaMs);
                                break;
                            }
                        case 2:
                            {
                                if (!tickActor(actor, deltaMs)) {
                                    if (bannerVisible ? false : keyPressed[4]) {
                                        switch (actor[16]) {
                                            case 0:
                                            case 1:
                                            case 2:
                                            case 5:
                                                assignTarget();
                                                // continue skips the rest of this actor's update,
                                                // including hold handling and movement, for the
                                                // frame.
                                                if (followPath(actor, aimIndex, actor[21])) {
                                                    assignTarget();
                                                    continue;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    boolean holdComplete;
                                    // Holding only counts in states 1 and 2, and actionHeld is
                                    // cleared on every frame it is read. It must be set again by
                                    // input each frame for the hold to keep growing. After more
                                    // than 400 ms the player is put into animation 7, unlocked,
                                    // given speed 60 px (3932160) and flag 0x20000, and the
                                    // vehicle reference is dropped.
                                    if (2 != player[16] && 1 != player[16] || !actionHeld) {
                                        actionHoldTime = 0;
                                        holdComplete = false;
                                    } else {
                                        actionHeld = false;
                                        if ((actionHoldTime += deltaMs) > 400) {
                                            holdComplete = true;
                                        } else {
                                            holdComplete = false;
                                        }
                                    }
                                    if (holdComplete) {
                                        setAnimation(player, 7);
                                        setLocked(player, false);
                                        player[10] = 3932160;
                                        player[9] |= 0x20000;
                                        player[2] = Integer.MAX_VALUE;
                                        vehicle = null;
                                        break;
                                    }
                                    switch (actor[16]) {
                                        case 0:
                                        case 5:
                                            {
                                                int angle;
                                                // Integer.MIN_VALUE from directionAngle means no
                                                // direction is held. Setting a heading also gives
                                                // speed 40 px (2621440) and resets actor[21] to -1
                                                // and currentRepeat to 0.
                                                if ((angle = directionAngle()) != Integer.MIN_VALUE) {
                                                    actor[3] = angle;
                                                    actor[10] = 2621440;
                                                    setAnimation(actor, 2);
                                                    actor[21] = -1;
                                                    currentRepeat = 0;
                                                }
                                                break;
                                            }
                                        case 1:
                                        case 2:
                                            {
                                                int angle;
                                                if ((angle = directionAngle()) == Integer.MIN_VALUE) {
                                                    actor[10] = 0;
                                                    setAnimation(actor, 0);
                                                    break;
                                                }
                                                actor[3] = angle;
                                                break;
                                            }
                                        case 7:
                                            // State 7 keeps moving at the speed set when it was
                                            // entered. It ends once findNeighbour finds nothing,
                                            // which stops and locks the actor and clears 0x20000.
                                            moveActor(actor, deltaMs, actor[10]);
                                            syncLastPosition(actor);
                                            if (null == findNeighbour(actor, 64, 1)) {
                                                actor[10] = 0;
                                                setAnimation(actor, 0);
                                                setLocked(actor, true);
                                                actor[9] &= ~0x20000;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    switch (actor[16]) {
                                        case 0:
                                        case 1:
                                        case 2:
                                            moveActor(actor, deltaMs, actor[10]);
                                            syncLastPosition(actor);
                                            // Remember the first free vehicle close to the player.
                                            vehicle = null;
                                            for (int other = 0; other < entityCount; other++) {
                                                int[] candidate = visibleEntities[other];
                                                int candidateKind = candidate[7];
                                                // Within 25 px on each axis (1638400), with bits 1
                                                // and 2 of the flags clear. The first match in
                                                // visibleEntities order wins, which is not
                                                // necessarily the closest.
                                                if ((candidateKind == 8 || candidateKind == 10 || candidateKind == 11
                                                        || candidateKind == 12) && 0 == (candidate[9] & 3)
                                                        && Math.abs(candidate[0] - actor[0]) < 1638400
                                                        && Math.abs(candidate[1] - actor[1]) < 1638400) {
                                                    vehicle = candidate;
                                                    break;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                        case 3:
                            {
                                updateWalker(actor, deltaMs);
                                break;
                            }
                        case 4:
                            {
                                updateWalker(actor, deltaMs);
                                break;
                            }
                        case 5:
                            updateAi(actor, deltaMs);
                            break;
                        case 6:
                            {
                                updateAi(actor, deltaMs);
                                break;
                            }
                        case 7:
                            {
                                updateAi(actor, deltaMs);
                                break;
                            }
                        case 8:
                            updateEntity(actor, deltaMs);
                            break;
                        case 9:
                            {
                                // The player is driving: steer the vehicle and keep the player on it.
                                int speed = vehicle[10];
                                if (clampVehicleSpeed) {
                                    clampVehicleSpeed = false;
                                    // Division happens before the shift, so the limit is the
                                    // distance covered in the last step per ms, scaled by 1024.
                                    // For example, 131072 (2 px) moved in 50 ms gives 2621 << 10 =
                                    // 2683904. deltaMs must be non-zero here. The flag is one-shot
                                    // and is cleared before use.
                                    int limit = approxHypot(vehicle[0] - vehicle[4], vehicle[1] - vehicle[5]) / deltaMs << 10;
                                    if (Math.abs(speed) > limit) {
                                        speed = sign(speed) * limit;
                                    }
                                }
                                vehicle[10] = speed;
                                vehicleSpeed = speed;
                                updateVehicleMotion(vehicle);
                                switch (actor[16]) {
                                    case 0:
                                    case 1:
                                    case 3:
                                        actor[11] = 0;
                                        setAnimation(actor, 2);
                                        break;
                                    case 2:
                                        {
                                            int actorSpeed;
                                            if ((actorSpeed = actor[10]) != 0) {
                                                int turn = 0;
                                                if (!bannerVisible) {
                                                    int direction;
                                                    if (digitalSteering) {
                                                        // Keys 1 and 3 turn opposite ways. The sign flips
                                                        // when vehicle[10] is negative, so steering follows
                                                        // the direction of travel while reversing.
                                                        direction = keyPressed[1] ? vehicle[10] < 0 ? -1 : 1
                                                                : keyPressed[3] ? vehicle[10] < 0 ? 1 : -1 : 0;
                                                    } else {
                                                        if (autoTurning && 0 == autoTurnDelay) {
                                                            // Auto-turn runs only after autoTurnDelay reaches 0,
                                                            // and uses up 131072 per 1024 ms. When the budget
                                                            // runs out, the tutorial is advanced two steps.
                                                            autoTurnRemaining -= deltaMs * 131072 >> 10;
                                                            direction = 1;
                                                        } else {
                                                            int inputAngle;
                                                            int angleOffset;
                                                            // The analog stick only steers when its angle is
                                                            // between 25736 and 102944 off the heading: from a
                                                            // quarter of a quarter-turn up to a full
                                                            // quarter-turn. Inside that band the sign of the
                                                            // offset picks the direction. Smaller offsets,
                                                            // larger ones, and no input (Integer.MIN_VALUE) give
                                                            // no turn.
                                                            int absOffset = Math.abs(angleOffset = angleDiff(inputAngle = directionAngle(), vehicle[3]));
                                                            direction = Integer.MIN_VALUE == inputAngle ? 0
                                                                    : absOffset >= 25736 && absOffset <= 102944 ? sign(angleOffset) : 0;
                                                        }
                                                    }
                                                    if (direction != 0) {
                                                        // The turn rate is a base of 131072 plus 655/65536
                                                        // of the forward speed, applied per 1024 ms.
                                                        // Reversing (negative speed) gets only the base. For
                                                        // example, speed 2621440 gives 26200 + 131072 =
                                                        // 157272, and over 50 ms that is 7679.
                                                        turn = direction * ((actorSpeed < 0 ? 0 : fixedMul(actorSpeed, 655)) + 131072) * deltaMs >> 10;
                                                    }
                                                }
                                                if (!digitalSteering && autoTurning) {
                                                    autoTurnDelay = Math.max(0, autoTurnDelay - deltaMs);
                                                    if (autoTurnRemaining <= 0) {
                                                        autoTurning = false;
                                                        advanceTutorial();
                                                        advanceTutorial();
                                                    }
                                                }
                                                // Without steering input, ease the heading toward the nearest snapped direction.
                                                int snapOffset;
                                                // The target heading is the nearest multiple of
                                                // 102944, a quarter of the 411776 wrap range; adding
                                                // half of that (51472) before the integer division
                                                // rounds to the nearest quarter. The heading eases
                                                // toward it at 65536 per 1024 ms, and the step is
                                                // cut to the remaining offset so it lands exactly.
                                                // For example, at 50 ms the step is 3200, but with
                                                // only 1000 left the turn becomes 1000.
                                                if (0 == turn && Math.abs(turn = sign(snapOffset = angleDiff(102944
                                                        * ((actor[3] + 51472) / 102944), actor[3])) * (deltaMs * 65536) >> 10)
                                                        > Math.abs(snapOffset)) {
                                                    turn = snapOffset;
                                                }
                                                if (turn != 0) {
                                                    // Headings are kept within the 411776 wrap range.
                                                    actor[3] = wrapAngle(actor[3] + turn, 411776);
                                                }
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                applyMovement(vehicle, deltaMs);
                                // The player rides the vehicle, copying its position and heading
                                // after the vehicle has moved.
                                setPosition(player, actor[0], actor[1]);
                                player[3] = actor[3];
                                break;
                            }
                        case 10:
                            updateAi2(actor, deltaMs);
                            break;
                        case 11:
                            updateBehavior(actor, deltaMs);
                            break;
                        case 12:
                            {
                                updateBehavior(actor, deltaMs);
                                break;
                            }
                        case 13:
                            {
                                // Pickup: expires after a while, otherwise collected on contact.
                                if (actor[17] > 10000) {
                                    setActive(actor, false);
                                    break;
                                }
                                // Collection needs the player on foot and within the pickup's
                                // radius from actorStats. A health pickup (variant 3) is left
                                // alone while health is at its maximum. Health is capped at that
                                // maximum, so +65 may add less.
                                if (null == vehicle && chebyshevDistance(actor, player) < actorStats[actor[8]][3]
                                        && (3 != actor[19] || player[15] != actorStats[player[8]][2])) {
                                    setActive(actor, false);
                                    switch (actor[19]) {
                                        case 0:
                                            addCash(5);
                                            break;
                                        case 1:
                                            addCash(10);
                                            break;
                                        case 2:
                                            addCash(15);
                                            break;
                                        case 3:
                                            {
                                                int maxHealth = actorStats[player[8]][2];
                                                player[15] = Math.min(player[15] + 65, maxHealth);
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
            for (int index = 0; index < entityCount; index++) {
                int[] actor = visibleEntities[index];
                if (-1 != actor[22]) {
                    boolean actorStatic = 0 != (0x80 & actor[9]);
                    if (0 == (0x100000 & actor[9])) {
                        // Each unordered pair is visited from both sides, and collidesWith is
                        // tested again on the second visit. If the first collideMoving has not
                        // separated them, both handlers run a second time in the same frame. Pairs
                        // where both actors have 0x80 set are never tested. Actors with 0x100000
                        // skip pair tests but are still checked against the map below.
                        for (int other = 0; other < entityCount; other++) {
                            int[] otherActor = visibleEntities[other];
                            if (actor != otherActor && -1 != otherActor[22] && 0 == (0x100000 & otherActor[9])) {
                                boolean otherStatic = 0 != (0x80 & otherActor[9]);
                                if ((!actorStatic || !otherStatic) && collidesWith(actor, otherActor)) {
                                    if (!actorStatic && !otherStatic) {
                                        collideMoving(actor, otherActor);
                                    }
                                    if (!otherStatic) {
                                        onCollide(otherActor, actor);
                                    }
                                    if (!actorStatic) {
                                        onCollide(actor, otherActor);
                                    }
                                }
                            }
                        }
                    }
                    if (!actorStatic && collidesWith(actor, null)) {
                        collideMoving(actor, null);
                        onCollide(actor, null);
                    }
                }
            }
            if (bannerVisible) {
                if (bannerOpening) {
                    if (bannerHeight < 18) {
                        // The banner opens and closes at 25 px per second, at least 1 px a frame,
                        // between 0 and 18. Reaching 0 while closing hides it.
                        bannerHeight += Math.max(deltaMs * 25 / 1000, 1);
                    }
                    if (bannerHeight > 18) {
                        bannerHeight = 18;
                    }
                } else {
                    if (bannerHeight > 0) {
                        bannerHeight -= Math.max(deltaMs * 25 / 1000, 1);
                    }
                    if (bannerHeight <= 0) {
                        bannerHeight = 0;
                        bannerVisible = false;
                    }
                }
            }
            // Screen shake jitters the camera margins.
            if (shakeTime > 0) {
                if ((shakeTime = Math.max(0, shakeTime - deltaMs)) > 0) {
                    // While shaking, each margin is offset by randomInt(shakeAmount) minus half of
                    // shakeAmount around its base of 64 or 70. The margins return to the base on
                    // the frame the shake runs out.
                    marginX = 64 + randomInt(shakeAmount) - shakeAmount / 2;
                    marginY = 70 + randomInt(shakeAmount) - shakeAmount / 2;
                } else {
                    marginX = 64;
                    marginY = 70;
                }
            }
            if (!cameraFollowing) {
                int[] subject;
                focusX = (subject = controlledActor())[0];
                focusY = subject[1];
            } else {
                applyTarget();
                int offsetX = cameraTargetX - focusX;
                int offsetY = cameraTargetY - focusY;
                int distance = approxHypot(offsetX, offsetY);
                // The camera snaps when the remaining distance is within one frame's travel, so it
                // never overshoots. A distance of 0 also takes this branch, so fixedDiv never
                // divides by zero.
                if (0 != distance && distance >= followSpeed * deltaMs / 1000) {
                    // deltaMs as a fixed-point fraction of a second; for example, about 0.05 for
                    // 50 ms.
                    int seconds = toFixed(0) + fixedDiv(toFixed(deltaMs), toFixed(1000));
                    int step = fixedMul(followSpeed, seconds);
                    focusX += fixedMul(fixedDiv(offsetX, distance), step);
                    focusY += fixedMul(fixedDiv(offsetY, distance), step);
                } else {
                    focusX = cameraTargetX;
                    focusY = cameraTargetY;
                }
            }
            int focusPixelX = focusX >> 16;
            // The camera centre is kept at least one margin from each map edge. For example, 40
            // columns of 16 px with margin 64 allow x from 64 to 576. On a map narrower than two
            // margins, Math.max wins and the centre is pinned at the margin.
            cameraBaseX = Math.max(marginX, Math.min(mapCols * tileWidth - marginX, focusPixelX));
            int focusPixelY = focusY >> 16;
            cameraBaseY = Math.max(marginY, Math.min(mapRows * tileHeight - marginY, focusPixelY));
            // freezeTimer keeps falling without a floor; only <= 0 is tested.
            freezeTimer -= deltaMs;
            if (activity == -1) {
                interactTarget = null;
                int index = 0;
                // Scans once for the first visible actor that either starts activity 0 or is a
                // kind 17 interactable within its stats radius. Reaching entityCount falls through
                // with interactTarget null. Every path leaves the loop through a break.
                while (true) {
                    if (index < entityCount) {
                        int[] actor = visibleEntities[index];
                        // Activity 0 can start only on foot, within 20 px (1310720) of a kind 3
                        // actor in state 1, once activityCooldown has gone negative, with the
                        // player not in state 7, and with canAttack set.
                        if (null == vehicle && actor[7] == 3 && actor[16] == 1 && chebyshevDistance(player, actor) < 1310720
                                && activityCooldown < 0 && 7 != player[16] && canAttack) {
                            setActivity(0);
                            activityTarget = index;
                            break;
                        }
                        if (chebyshevDistance(actor, player) >= actorStats[actor[8]][3] || actor[7] != 17) {
                            index++;
                            continue;
                        }
                        interactTarget = actor;
                    }
                    if (null != interactTarget) {
                        switch (interactTarget[7]) {
                            case 17:
                                if (canInteract() && freezeTimer <= 0) {
                                    retargetObjects(vehicle, null);
                                    // While tutorialDone is false, the interaction costs 50 coins.
                                    // Below that, the refusal text is queued only when no message
                                    // is pending, so repeated presses do not stack it. Each use
                                    // freezes interaction for 10000 ms and zeroes cooldowns[5].
                                    if (consumeKey(5) != 0) {
                                        if (!tutorialDone) {
                                            if (coins < 50) {
                                                if (messageQueue.isEmpty() && 0 >= messageTimer) {
                                                    addMessage(texts[77]);
                                                }
                                                break;
                                            }
                                            addCash(-50);
                                        }
                                        freezeTimer = 10000;
                                        cooldowns[5] = 0;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
            }
            // A wrecked controlled actor costs money and respawns at the recovery point.
            int[] subject;
            // A controlled actor that has been in state 3 for more than 4000 ms costs 100 cash,
            // clears cooldown 5, and is restored to full health.
            if ((subject = controlledActor())[16] == 3 && subject[17] > 4000) {
                int[] respawnPoint = findObjectById(15);
                addCash(-100);
                adjustCooldown(5, -cooldowns[5]);
                subject[15] = actorStats[subject[8]][2];
                if (respawnPoint != null) {
                    // The respawn point is converted from 16.16 to pixels. The return skips the
                    // state change below. Only when object 15 is missing does the game enter state
                    // 9.
                    enterArea(world, respawnPoint[0] >> 16, respawnPoint[1] >> 16);
                    return;
                }
                enterState(9, true);
            }
        }
    }
}
