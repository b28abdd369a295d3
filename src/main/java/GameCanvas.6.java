import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable {
    private static MIDlet midlet;
    private static GameCanvas canvas;
    private static long lastTime;
    private static boolean active;
    private static boolean loaded;
    private static boolean enabled = true;
    private static boolean[] keyPressed = new boolean[20];
    private static int[] slotValues = new int[8];
    private static int frameDelay = 10;
    private static boolean debugMode = false;
    private static boolean active2 = true;
    private static boolean active3 = true;
    private static int[] drawBox = new int[5];
    private static int[] clipBox = new int[5];
    private static int[] counters = new int[5];
    private static short[] frameOffsets;
    private static String[] texts;
    private static boolean loaded2;
    private static byte[] mapData;
    private static short[] animTable;
    private static int[] cooldowns;
    private static boolean dirty;
    private static boolean soundReady;
    private static MusicManager currentStage;
    private static Player[] players;
    private static int[] counters2;
    private static boolean inGame;
    private static int[] focusSprite;
    private static int currentMusic;
    private static boolean animating;
    private static int frameTick;
    private static boolean chasing;
    private static boolean endingShown;
    private static String statusText;
    private static boolean gameOver2;
    private static int badKarma;
    private static int[][] actionQueue;
    private static int currentSlot;
    private static String[] dialogLines;
    private static int activeIndex;
    private static byte[] cachedSave;
    private static byte[] dataBytes;
    private static boolean autoTarget;
    private static int[][] actorTypes;
    private static int[] menuItems4;
    private static String title;
    private static String lastMessage;
    private static Vector menuItems2;
    private static int lineCount;
    private static int selectedLine;
    private static int cursorPos;
    private static long lastInputTime;
    private static int itemHeight;
    private static int itemGap;
    private static int bulletCount;
    private static int extentA;
    private static int extentB;
    private static int extentC;
    private static int extentD;
    private static int comboTimer;
    private static int flashTimer;
    private static int shakeTimer;
    private static int blinkTimer;
    private static int collisionCase;
    private static int[] regionX;
    private static int[] regionY;
    private static short originX;
    private static short originY;
    private static short bulletSprite;
    private static short cellWidth;
    private static short bossSprite;
    private static short explosionSprite;
    private static byte[] frameMap;
    private static short[] animIndexes;
    private static Image[] frameImages;
    private static int[] frameList;
    private static short mapCols;
    private static short mapRows;
    private static int tileWidthFixed;
    private static int tileHeightFixed;
    private static byte[] recordBuffer;
    private static short tileShift;
    private static int tileW;
    private static int tileH;
    private static byte lastTileType;
    private static int[][] actorStats;
    private static int[][] entities;
    private static int[][] actorOffsets;
    private static int[][] blockGrid;
    private static int entityCount;
    private static int[] player;
    private static int activity;
    private static int phase;
    private static int activityTarget;
    private static int activityArg;
    private static boolean dirty3;
    private static Vector highlightList;
    private static Object[] cachedObjects;
    private static Vector activeSprites;
    private static int lightLevel;
    private static int menuScroll;
    private static int gravityStep;
    private static Vector messageQueue;
    private static int messageTimer;
    private static int[] dirKeyCodes;
    private static boolean forceReset;
    private static int jumpHeight;
    private static boolean dialogOpen;
    private static int[] gridPos;
    private static int[][] animTable2;
    private static boolean bannerVisible;
    private static int bannerHeight;
    private static boolean cameraFollowing;
    private static int bombCount;
    private static int cameraTargetY;
    private static int[] cameraFocus;
    private static int bulletSpeed;
    private static boolean[] boxEnabled;
    private static int[][] boxes;
    private static boolean[] boxHit;
    private static boolean footerVisible;
    private static int bossHp;
    private static int[] backupPos;
    private static boolean autoFire;
    private static int[] stageConfig;
    private static boolean[] cellOccupied;

    // Tries each axis of the move separately and keeps the first one that is free.
    private static boolean collideMoving(int[] moving, int[] other) {
        int sideIndex;
        switch (collisionCase) {
            case 0:
                // In case 0, other is read before any null check, so other must be non-null
                // whenever collisionCase is 0.
                if ((Math.abs(moving[4] - other[0]) >= extentA + extentC) || (Math.abs(moving[1] - other[1]) >= extentB + extentD)) {
                    moving[0] = moving[4];
                    return true;
                }
                if ((Math.abs(moving[0] - other[0]) >= extentA + extentC) || (Math.abs(moving[5] - other[1]) >= extentB + extentD)) {
                    moving[1] = moving[5];
                    return true;
                }
                if ((Math.abs(moving[0] - other[4]) >= extentA + extentC) || (Math.abs(moving[1] - other[1]) >= extentB + extentD)) {
                    other[0] = other[4];
                    return true;
                }
                if ((Math.abs(moving[0] - other[0]) >= extentA + extentC) || (Math.abs(moving[1] - other[5]) >= extentB + extentD)) {
                    other[1] = other[5];
                    return true;
                }
                // Adds half the divisor before dividing, which rounds field 6 to the nearest
                // multiple of 102944: 0 gives 0, 51472 gives 1, 102944 gives 1, 154416 gives 2.
                // Odd results swap the two half extents below.
                sideIndex = (moving[6] + 51472) / 102944;
                // On an odd index, regionX[3] and regionX[4] trade places as the half width and
                // half height. comboTimer and flashTimer are only scratch values here.
                comboTimer = 0 == (sideIndex & 1) ? regionX[3] : regionX[4];
                flashTimer = 0 == (sideIndex & 1) ? regionX[4] : regionX[3];
                if ((Math.abs(moving[4] - other[0]) < comboTimer + extentC) && (Math.abs(moving[5] - other[1]) < flashTimer + extentD)) {
                    sideIndex = (other[6] + 51472) / 102944;
                    shakeTimer = 0 == (sideIndex & 1) ? regionY[3] : regionY[4];
                    blinkTimer = 0 == (sideIndex & 1) ? regionY[4] : regionY[3];
                    if ((Math.abs(moving[0] - other[4]) >= extentA + shakeTimer) || (Math.abs(moving[1] - other[5]) >= extentB + blinkTimer)) {
                        other[0] = other[4];
                        other[1] = other[5];
                        // Field 3 is copied from field 6 only when the two extents differ. With
                        // equal extents, field 3 keeps its old value.
                        if (extentC != extentD) {
                            other[3] = other[6];
                        }
                        return true;
                    }
                } else {
                    moving[0] = moving[4];
                    moving[1] = moving[5];
                    if (extentA != extentB) {
                        moving[3] = moving[6];
                    }
                    return true;
                }
                // Falls through to the common tail below. That tail applies both full moves and
                // returns false.
                break;
            case 1:
                // Case 1 tests against the tile map. It tries the x step, then the y step with the
                // current extents. Then it tries each again with the swapped extents, which also
                // commits field 6 into field 3.
                sideIndex = (moving[6] + 51472) / 102944;
                comboTimer = 0 == (sideIndex & 1) ? regionX[3] : regionX[4];
                flashTimer = 0 == (sideIndex & 1) ? regionX[4] : regionX[3];
                if (!overlapsTiles(moving[4], moving[1], extentA, extentB)) {
                    moving[0] = moving[4];
                    return true;
                }
                if (!overlapsTiles(moving[0], moving[5], extentA, extentB)) {
                    moving[1] = moving[5];
                    return true;
                }
                if (!overlapsTiles(moving[4], moving[1], comboTimer, flashTimer)) {
                    moving[0] = moving[4];
                    if (extentA != extentB) {
                        moving[3] = moving[6];
                    }
                    return true;
                }
                if (!overlapsTiles(moving[0], moving[5], comboTimer, flashTimer)) {
                    moving[1] = moving[5];
                    if (extentA != extentB) {
                        moving[3] = moving[6];
                    }
                    return true;
                }
                break;
        }
        // Every path that reaches here applies the candidate positions in fields 4 and 5 anyway.
        // So false does not mean the move was blocked, only that no single-axis step was free.
        moving[0] = moving[4];
        moving[1] = moving[5];
        if (extentA != extentB) {
            moving[3] = moving[6];
        }
        // Only this tail tolerates a null other. Case 1 and unknown cases never read it before
        // this point.
        if (null != other) {
            other[0] = other[4];
            other[1] = other[5];
            if (extentC != extentD) {
                other[3] = other[6];
            }
        }
        return false;
    }

    private static int tileAt(int x, int y) {
        int tileX = x / tileW;
        int tileY = y / tileH;
        if (tileX >= 0
            && tileY >= 0
            && tileX < mapCols
            && tileY < mapRows) {
            // Same row-major layout as isSolidTile. Coordinates here are whole pixels divided by
            // tileW and tileH, not fixed point.
            return recordBuffer[
                tileY * mapCols + tileX];
        }
        // Out-of-range cells read as type 1, matching isSolidTile.
        return 1;
    }

    private static boolean overlapsTiles(int x, int y, int halfW, int halfH) {
        int minTileX;
        int maxTileX;
        int minTileY;
        int maxTileY;
        // lastTileType is reset here and then set by every isSolidTile call. After a call it holds
        // the type of the last tile examined, or 0 when the map is absent.
        lastTileType = 0;
        // With no map loaded, nothing counts as a collision.
        if (recordBuffer == null) {
            return false;
        }
        drawBox[0] = x - halfW;
        drawBox[2] = x + halfW;
        drawBox[1] = y - halfH;
        drawBox[3] = y + halfH;
        // Box edges and tile sizes are both in 16.16 fixed point. An edge left of or above the map
        // produces indexes below zero, and isSolidTile treats those as solid.
        minTileX = floorDiv(drawBox[0], tileWidthFixed);
        maxTileX = floorDiv(drawBox[2], tileWidthFixed);
        minTileY = floorDiv(drawBox[1], tileHeightFixed);
        maxTileY = floorDiv(drawBox[3], tileHeightFixed);
        for (int tx = minTileX; tx <= maxTileX; tx++) {
            for (int ty = minTileY; ty <= maxTileY; ty++) {
                if (isSolidTile(tx, ty)) {
                    clipBox[0] = tx * tileWidthFixed;
                    clipBox[2] = clipBox[0] + tileWidthFixed;
                    clipBox[1] = ty * tileHeightFixed;
                    clipBox[3] = clipBox[1] + tileHeightFixed;
                    // Intersection of the box with the tile, kept in counters.
                    int left = Math.max(drawBox[0], clipBox[0]);
                    int top = Math.max(drawBox[1], clipBox[1]);
                    int right = Math.min(drawBox[2], clipBox[2]);
                    int bottom = Math.min(drawBox[3], clipBox[3]);
                    // counters keeps the intersection of the last solid tile examined, even when
                    // it had zero area and the search went on.
                    if (counters != null) {
                        counters[0] = left;
                        counters[1] = top;
                        counters[2] = right;
                        counters[3] = bottom;
                    }
                    // Strict comparisons mean a box that only shares an edge with a solid tile
                    // does not collide. The first tile with a positive-area overlap ends the
                    // search.
                    if (left < right && top < bottom) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isSolidTile(int tileX, int tileY) {
        if (tileX >= 0
            && tileY >= 0
            && tileX < mapCols
            && tileY < mapRows) {
            // The map is stored row-major, one byte per tile, and only type 1 is solid.
            switch (lastTileType = recordBuffer[
                tileY * mapCols + tileX]) {
                case 1:
                    return true;
                default:
                    return false;
            }
        }
        // Anything outside the map is solid and reports type 1, which keeps actors inside the map
        // bounds.
        lastTileType = 1;
        return true;
    }

    /**
     * Each record is int, int, short, int, int, int, 22 bytes in all. The count is a signed short.
     */
    private static void loadTypeTable(DataInputStream stream) throws IOException {
        actorStats = new int[
            stream.readShort()][6];
        for (int i = 0; i < actorStats.length; i++) {
            actorStats[i][0] = stream.readInt();
            actorStats[i][1] = stream.readInt();
            actorStats[i][2] = stream.readShort();
            actorStats[i][3] = stream.readInt();
            actorStats[i][4] = stream.readInt();
            actorStats[i][5] = stream.readInt();
        }
    }

    /**
     * Count is one unsigned byte (0 to 255). Each record is a type byte, x and y shorts, and one
     * skipped byte, 6 bytes in all.
     */
    private static void loadObjects(DataInputStream stream) throws IOException {
        entities = new int[
            stream.readUnsignedByte()][23];
        blockGrid = new int[
            entities.length][];
        actorOffsets = new int[
            entities.length][];
        for (int i = 0; i < entities.length; i++) {
            int type;
            int[] entity;
            entities[i] = entity = new int[23];
            entity[7] = actorStats[
                type = stream.readUnsignedByte()][0];
            entity[14] = i;
            entity[8] = type;
            // Map positions become 16.16 fixed point. 10 becomes 655360.
            entity[0] = stream.readShort() << 16;
            entity[1] = stream.readShort() << 16;
            stream.readByte();
        }
        // Entry 0 is always the player, so a file with no objects fails here.
        player = entities[0];
        player[9] |= 262144;
        new StringBuffer()
            .append("Objects loaded: ")
            .append(entities.length)
            .toString();
        stream.readShort();
        focusSprite = null;
        currentMusic = 0;
        // State is updated in a second pass, after every entity exists and player is set.
        for (int i = 0; i < entities.length; i++) {
            updateState(entities[i]);
        }
    }

    /**
     * Matches field 7, the value copied from actorStats, not the type index. Returns the first
     * match for which isVisible is false, or null.
     */
    private static int[] findObjectByType(int type) {
        for (int i = 0; i < entities.length; i++) {
            int[] entity;
            if ((entity = entities[i])[7] == type
                && !isVisible(entity)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * May return null when isDead is true and no object was assigned to focusSprite.
     */
    private static int[] getActiveObjects() {
        return isDead()
            ? focusSprite
            : player;
    }

    /**
     * Matches field 8, which loadObjects sets to the type index. Returns the first match, or null.
     */
    private static int[] findObjectById(int id) {
        for (int i = 0; i < entities.length; i++) {
            if (entities[i][8] == id) {
                return entities[i];
            }
        }
        return null;
    }

    /**
     * For entities of types 1, 5, 6, 7, 11 and 12 whose field 20 is 1, a field-21 reference to
     * oldObj's index is moved to newObj's index. When newObj is null it becomes -1. oldObj must
     * not be null.
     */
    private static void retargetObjects(int[] oldObj, int[] newObj) {
        for (int i = 0; i < entityCount; i++) {
            int[] block;
            int flag;
            block = blockGrid[i];
            flag = 0;
            switch (block[7]) {
                case 1:
                case 5:
                case 6:
                case 7:
                    flag = 1 == block[20] ? 1 : 0;
                    break;
                case 11:
                case 12:
                    flag = 1 == block[20] ? 1 : 0;
                    break;
            }
            if (flag != 0
                && block[21] == oldObj[14]) {
                block[21] = newObj == null
                    ? -1
                    : newObj[14];
            }
        }
    }

    private static void setActivity(int newActivity) {
        activity = newActivity;
        phase = 0;
        activityTarget = -1;
        activityArg = 0;
        dirty3 = false;
        new StringBuffer()
            .append("Activity_SetCurrent: ")
            .append(newActivity)
            .toString();
    }

    private static void clearMenu() {
        cachedObjects = null;
        activeSprites = null;
        lightLevel = 0;
        menuScroll = 0;
        highlightList.removeAllElements();
        messageQueue.removeAllElements();
        messageTimer = 0;
    }

    private static boolean hasMenuItems() {
        if (cachedObjects == null) {
            return false;
        }
        if (null != cachedObjects[0]) {
            return true;
        }
        return false;
    }

    private static void addMessage(String message) {
        messageQueue.insertElementAt(
            message,
            messageQueue.size());
        // Every new message restarts the timer, so a burst of messages keeps the queue visible.
        messageTimer = 1000;
    }

    /**
     * Returns false only when no menu is shown. Otherwise every key is consumed, including ones it
     * ignores.
     */
    private static boolean handleMenuKey(int key) {
        if (!hasMenuItems()) {
            return false;
        }
        switch (key) {
            default:
                break;
            case 0:
                if (menuScroll > 0) {
                    menuScroll--;
                }
                break;
            // gravityStep is the visible window. With 10 items and a window of 4, menuScroll stops
            // at 6.
            case 2:
                if (null != activeSprites
                    && menuScroll + gravityStep < activeSprites
                    .size()) {
                    menuScroll++;
                }
                break;
            case 4:
            // Scrolls one line if more lines remain. Otherwise it closes the list and clears the
            // keys.
            case 7:
                if (null != activeSprites
                    && menuScroll + gravityStep < activeSprites
                    .size()) {
                    handleMenuKey(2);
                } else {
                    clearKeys();
                    lightLevel = 0;
                }
                break;
        }
        return true;
    }

    private static boolean setPaused(boolean paused) {
        // Pausing is refused while autoFire is set, and then false is returned.
        if (paused && autoFire) {
            return false;
        }
        forceReset = paused;
        if (paused) {
            resetTo(dirKeyCodes);
            currentStage.stopAll();
        } else {
            resetTo(null);
            clearKeys();
        }
        return true;
    }

    private static boolean handleKeyPress(int key) {
        // While not paused, only keys 8 and 9 are handled, and they open the pause menu.
        if (!forceReset) {
            if (key != 8 && key != 9) {
                return false;
            }
            return setPaused(true);
        }
        // jumpHeight names the open pause sub-screen. Keys 8 and 9 return from a sub-screen to the
        // pause list.
        switch (jumpHeight) {
            case 21:
                if (key == 8 || key == 9) {
                    setMenuItems((int[]) null);
                    resetTo(dirKeyCodes);
                } else {
                    handleMenuInput(key);
                }
                return true;
            case 22:
                if (key == 8 || key == 9) {
                    clearMessages();
                    resetTo(dirKeyCodes);
                } else if (key == 7 || key == 4) {
                    enterState(4, false);
                }
                return true;
            case 36:
                if (key != 8 && key != 9) {
                    if (key == 7) {
                        scrollPage(2, false);
                    } else {
                        scrollPage(key, false);
                    }
                } else {
                    menuItems2 = null;
                    resetTo(dirKeyCodes);
                }
                return true;
            case 30:
                if (key != 8 && key != 9) {
                    handleKey(key);
                } else {
                    clearMessages();
                    resetTo(dirKeyCodes);
                }
                return true;
            default:
                // handleMenuKey2 picks the next sub-screen, and 20 resumes play.
                jumpHeight = handleMenuKey2(key);
                switch (jumpHeight) {
                    case 20:
                        {
                            setPaused(false);
                            break;
                        }
                    case 21:
                        refreshMenuItems();
                        break;
                    case 22:
                        {
                            title = texts[19];
                            itemHeight = 47;
                            itemGap = 5;
                            bulletCount = 10;
                            showScreenMessage();
                            break;
                        }
                    case 30:
                        {
                            title = texts[30];
                            lastMessage = texts[41];
                            drawMessage();
                            break;
                        }
                    case 36:
                        {
                            int slot;
                            if ((slot = findActiveQuest()) != -1) {
                                wrapText(
                                    texts[actionQueue[slot][2]],
                                    0,
                                    113,
                                    86);
                            }
                            break;
                        }
                }
                break;
        }
        return true;
    }

    private static void paintScreen(Graphics graphics) {
        if (!forceReset) {
            if (!autoFire) {
                drawSprite(
                    graphics,
                    204,
                    128,
                    160);
            }
            return;
        }
        switch (jumpHeight) {
            case 21:
                drawOptionsScreen(graphics);
                return;
            case 22:
                drawListScreen(graphics);
                return;
            case 30:
                drawMainScreen(graphics);
                return;
            case 36:
                {
                    Graphics graphics1;
                    int slot;
                    graphics1 = graphics;
                    slot = findActiveQuest();
                    drawScreenFrame(
                        graphics1,
                        texts[36]);
                    drawTitleAndFooter(
                        graphics1,
                        -1 != slot
                            && selectedLine < lineCount - cursorPos
                            ? texts[6]
                            : null,
                        texts[10]);
                    if (-1 != slot) {
                        drawText(
                            graphics1,
                            wrapText(
                                texts[actionQueue[slot][1]],
                                120),
                            0,
                            64,
                            41,
                            3);
                        drawWrappedLines(graphics1, 4, 57);
                        drawScrollBar(
                            graphics1,
                            118,
                            60,
                            6,
                            80,
                            16777215);
                    }
                    return;
                }
        }
        System.out.println("Pausa");
        drawScreenFrame(graphics, texts[48]);
        drawMenuList(
            graphics,
            9,
            31,
            105,
            112);
        drawTitleAndFooter(
            graphics,
            texts[12],
            null);
    }

    private static void resetTo(int[] items) {
        setMenuItems(items);
        // jumpHeight becomes -1 only when setMenuItems left a menu in place. Otherwise the current
        // sub-screen id stays.
        if (null == menuItems4) {
            return;
        }
        jumpHeight = -1;
    }

    /**
     * Opening is refused if already open. Closing always clears messages.
     */
    private static boolean setPlaying(boolean playing) {
        if (playing && dialogOpen) {
            return false;
        }
        dialogOpen = playing;
        if (!playing) {
            clearMessages();
        }
        return true;
    }

    /**
     * Each trigger record is 7 ints, 28 bytes.
     */
    private static void loadTriggers(DataInputStream stream) throws IOException {
        animTable2 = new int[
            stream.readShort()][7];
        for (int i = 0; i < animTable2.length; i++) {
            for (int j = 0; j < 7; j++) {
                animTable2[i][j] = stream.readInt();
            }
        }
    }

    private static void clearTargets() {
        cameraFollowing = false;
        cameraFocus = null;
    }

    /**
     * Does nothing until a focus point is set.
     */
    private static void applyTarget() {
        if (null == cameraFocus) {
            return;
        }
        bombCount = cameraFocus[0];
        cameraTargetY = cameraFocus[1];
    }

    /**
     * Each box is a flag, a point count and that many int pairs, stored flat as x, y. A count of 3
     * gives an array of 6.
     */
    private static void loadBoxes(DataInputStream stream) throws IOException {
        boxEnabled = new boolean[
            stream.readShort()];
        boxes = new int[
            boxEnabled.length][];
        boxHit = new boolean[
            boxEnabled.length];
        for (int i = 0; i < boxEnabled.length; i++) {
            boxEnabled[i] = stream.readBoolean();
            boxes[i] = new int[
                stream.readShort() << 1];
            for (int j = 0; j < boxes[i].length; j += 2) {
                boxes[i][j] = stream.readInt();
                boxes[i][j + 1] = stream.readInt();
            }
        }
    }

    private static boolean startTransition(boolean visible) {
        footerVisible = visible;
        bannerHeight = 0;
        bossHp = 3000;
        return true;
    }

    private static void loadLevel() {
        int i;
        DataInputStream stream;
        DataInputStream stream2;
        int j;
        // Cleared first so that pausing is allowed again during and after the load.
        autoFire = false;
        activity = -1;
        phase = 0;
        bannerVisible = false;
        currentStage.stopAll();
        Thread.yield();
        advanceGameClock(100);
        unloadImage(3);
        // Any exception stops loading at the failing step. The player and stage setup after the
        // catch still runs on whatever was loaded.
        try {
            frameList = backupPos;
            advanceGameClock(200);
            loadImage(5);
            advanceGameClock(300);
            loadImage(2);
            loadImage(4);
            advanceGameClock(400);
            stream = new DataInputStream(
                canvas.getClass().getResourceAsStream(
                    dialogLines[activeIndex]));
            stream2 = stream;
            stream.readShort();
            originX = stream2.readShort();
            originY = stream2.readShort();
            bulletSprite = stream2.readShort();
            cellWidth = stream2.readShort();
            bossSprite = stream2.readShort();
            explosionSprite = stream2.readShort();
            // Moves the origin from the cell centre to its top-left corner. For example, originX
            // 100 with a cell 24 wide becomes 88.
            originX -= bulletSprite >> 1;
            originY -= cellWidth >> 1;
            animIndexes = readShortArray(stream2);
            frameMap = new byte[
                bossSprite * explosionSprite];
            stream2.readFully(frameMap);
            frameImages = new Image[256];
            // Pre-render every frame used by the level into its own image.
            for (i = 0; i < frameList.length; i++) {
                Thread.yield();
                loadImage(frameList[i]);
                Image image = null;
                for (j = 0; j < frameMap.length; j++) {
                    int index;
                    short spriteId;
                    // frameMap bytes are read unsigned (0 to 255), which is why frameImages has
                    // 256 slots. A short of -1 (0xFFFF) marks an index with no sprite.
                    if (-1
                        != (spriteId = animIndexes[
                        index = frameMap[j] & 0xff])) {
                        // The mask makes sprite ids unsigned, 0 to 65535. frameOffsets holds four
                        // shorts per sprite, and the first two are negated so the sprite lands at
                        // the image origin.
                        int spriteIndex = spriteId & 0xFFFF;
                        // Each frame index is rendered at most once. An index stays null until
                        // drawSpriteScript returns true for it, so it is retried with each later
                        // entry of frameList.
                        if (null == frameImages[index]) {
                            if (image == null) {
                                image = Image.createImage(
                                    bulletSprite,
                                    cellWidth);
                            }
                            if (drawSpriteScript(
                                image.getGraphics(),
                                spriteIndex,
                                -frameOffsets[spriteIndex << 2],
                                -frameOffsets[(spriteIndex << 2) + 1],
                                0)) {
                                // The image now belongs to this index. A new blank image is
                                // created only when another frame needs one, so a failed draw
                                // reuses the same image.
                                frameImages[index] = image;
                                image = null;
                            }
                        }
                    }
                }
                unloadImage(frameList[i]);
            }
            frameList = null;
            j = 0;
            // Shifting the stored value by 4 gives 16.16 fixed point. A stored 65536 becomes
            // 1048576, so tileW is 16.
            tileWidthFixed = stream2.readInt() << 4;
            tileHeightFixed = stream2.readInt() << 4;
            tileW = tileWidthFixed >> 16;
            tileH = tileHeightFixed >> 16;
            // tileShift is the smallest j with 2^j >= tileW: 16 gives 4, 24 gives 5, and 1 gives
            // 0.
            for (int bit = 1; bit < tileW; bit <<= 1) {
                j++;
            }
            tileShift = (short) j;
            byte layerFlag;
            // The map layer is read only when this flag is positive.
            if ((layerFlag = stream2.readByte()) > 0) {
                stream2.readShort();
                stream2.readShort();
                mapCols = stream2.readShort();
                mapRows = stream2.readShort();
                recordBuffer = new byte[
                    mapCols * mapRows];
                stream2.readFully(recordBuffer);
            }
            Thread.yield();
            advanceGameClock(500);
            // Objects are read from the same stream, after the map. actorStats must already be
            // loaded, since each object's type indexes it.
            loadObjects(stream);
            stream.close();
            advanceGameClock(600);
            loadImage(6);
            loadImage(7);
            loadImage(8);
            advanceGameClock(700);
            if (null != dataBytes) {
                new DataInputStream(
                    new ByteArrayInputStream(
                        dataBytes));
            }
        } catch (Exception exception) {
        }
        advanceGameClock(800);
        Thread.yield();
        gridPos = null;
        bulletSpeed = 0;
        clearTargets();
        // Each cellOccupied flag enables one stageConfig override. Flag 3 runs after flag 0, so an
        // explicit position wins over the entry-point object.
        if (cellOccupied[0]) {
            for (i = 0; i < entities.length; i++) {
                int[] entity;
                if ((entity = entities[i])[7]
                    == 15
                    && entity[8] == stageConfig[0]) {
                    setPosition(
                        player,
                        entity[0],
                        entity[1]);
                    break;
                }
            }
        }
        if (cellOccupied[3]) {
            setPosition(
                player,
                stageConfig[3],
                stageConfig[4]);
        }
        // Runs after the player is placed, so the object starts on the player's position. Its
        // field 7 is refreshed because field 8 changes.
        if (cellOccupied[1]) {
            focusSprite =
                findObjectById(17);
            if (null != focusSprite) {
                focusSprite[8] = stageConfig[1];
                focusSprite[7] = actorStats[
                    focusSprite[8]][0];
                focusSprite[0] = player[0];
                focusSprite[1] = player[1];
                updateState(focusSprite);
                setDirection(
                    focusSprite,
                    stageConfig[2]);
                setHidden(focusSprite, true);
                focusSprite[9] = stageConfig[8];
                enterStage(true);
            }
        }
        if (cellOccupied[6]) {
            player[15] = stageConfig[6];
        }
        // Needs the object from flag 1. Without it this override is skipped.
        if (cellOccupied[7] && null != focusSprite) {
            focusSprite[15] = stageConfig[7];
        }
        advanceGameClock(950);
        updateGame(10);
        Thread.yield();
        autoTarget = true;
        refreshQuests();
        Thread.yield();
        saveGame();
        updateGame(10);
        clearSlotDirty();
        advanceGameClock(1000);
        String message;
        // Each level has its own entry in texts starting at 162. Only a non-empty text is queued
        // as a message.
        if ((message =
            texts[162 + activeIndex]).length() > 0) {
            addMessage(message);
        }
        startTransition(false);
    }
}
