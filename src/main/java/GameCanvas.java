import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that also runs the game loop, with all state held in static fields, so only one game can
 * be live at a time. Entity arrays are int[] records: [0] and [1] are the position in 16.16 fixed
 * point (>> 16 gives pixels), [3] the heading, [7] the kind, [8] the stats row, [9] flag bits,
 * [10] the speed, [15] health, [16] the state, and [17] the milliseconds spent in that state.
 * <p>
 * Holds all game state in static fields; canvas is the one instance, and findObjectAt and
 * findNeighbour return it to mean the tile map rather than an actor. Actors are int[] records:
 * [0],[1] position in 16.16 fixed point, [2] a copy of [1] unless bit 131072 of [9] is set, [3]
 * angle, [7] kind, [8] row in actorStats, [9] flag bits, [15] health, [16] and [17] animation and
 * frame.
 * <p>
 * Each actor is an int[] with these slots: [0],[1] position in 16.16 fixed point; [3] heading;
 * [4..6] position and heading saved at the start of a tick so a blocked move can be undone; [7]
 * type; [8] row in actorStats; [9] flags, where bits 1 and 2 put an actor out of play for
 * targeting; [10] speed; [12] reach; [13] steer target index; [14] the actor's own index in
 * entities; [16] state; [17] timer; [18] route value; [19] weapons row; [20] AI mode; [21]
 * target index, -1 for none.
 * <p>
 * Key presses arrive on the event thread and are stored in keyPressed and keyQueue, and processKeys
 * consumes them later in one pass, so a press and release that both happen between two frames
 * still reaches the game logic once.
 */
final class GameCanvas extends Canvas implements Runnable {
    private static MIDlet midlet;
    private static GameCanvas canvas;
    private static Display display;
    /**
     * Clock read by the sprite phase command, opcode 5.
     */
    private static long lastTickTime;
    private static boolean paused;
    private static boolean pauseApplied;
    private static boolean relativeSteering = true;
    /**
     * Indexed by the result of keyToAction, so every key code keyToAction returns other than -1 must lie in
     * 0..19.
     */
    private static boolean[] keyPressed = new boolean[20];
    private static boolean numpadDirections = true;
    private static int frameDelay = 10;
    private static boolean gameOver;
    /**
     * Scratch boxes shared by drawSprite. A nested call overwrites them, so an image command after
     * a child in the same frame uses the child's box.
     */
    private static int[] drawBox = new int[5];
    private static int[] clipBox = new int[5];
    private static int[] tileOverlapBox = new int[5];
    private static Random random = new Random();
    private static int[] sineTable;
    private static int sineSteps;
    private static String[] imageNames;
    private static Image[] images;
    private static short[] spriteRanges;
    private static short[] spriteCommands;
    private static short[] frameBounds;
    private static String[] texts;
    private static boolean soundEnabled;
    private static int[] highScores;
    private static int languageIndex;
    private static Image fontImage;
    private static int lineHeight;
    private static byte[] glyphWidths;
    private static short[] glyphOffsets;
    private static int fontSpacing;
    private static Object[] formatArgs;
    private static int[] heatThresholds;
    private static short[] animTable;
    private static int[] heat;
    private static short[][][] animations;
    private static MusicManager musicManager;
    private static Player[] players;
    private static int[] freeSpot;
    private static int gameState;
    private static int vehicleIndex;
    private static String[] levelFiles;
    private static byte[] cachedSave;
    private static int[] scriptTimers;
    private static byte[] tileMap;
    private static int vehicleRespawnRange;
    private static int walkerRespawnRange;
    private static int[][] ringSideDirs;
    private static int[][] ringStepDirs;
    private static Vector targetCandidates;
    private static boolean autoTurning;
    private static int autoTurnDelay;
    private static int slotOffsetX;
    private static boolean bossAlive;
    private static boolean loadingScreen;
    private static int[] mainMenuItems;
    private static int coins;
    private static int missionKills;
    private static String playerName;
    private static Vector messageQueue;
    private static int[] normalItems;
    private static int[] altItems;
    private static StringBuffer nameBuffer;
    private static long lastInputTime;
    private static int linesPerPage;
    private static int savedHalfWidth;
    private static int savedHalfHeight;
    private static int otherSavedHalfWidth;
    private static int otherSavedHalfHeight;
    private static int cameraTargetX;
    private static int dialogRightLabelId;
    private static int autoTurnLeft;
    private static int slotOffsetY;
    private static int pendingState;
    private static int elapsed;
    private static int areaIndex;
    private static int[] stats;
    private static int[] otherStats;
    private static short originX;
    private static short originY;
    private static short bgTileHeight;
    private static short bgTileWidth;
    private static short bgCols;
    private static short bgRows;
    private static byte[] frameMap;
    private static short[] tileSpriteIds;
    private static Image[] frameImages;
    private static int[] bgImageIds;
    private static short mapCols;
    private static short mapRows;
    private static short tileShift;
    private static int bestScore;
    private static int[][] actorStats;
    private static int[][] entities;
    private static int[][] actorOffsets;
    private static int[][] activeEntities;
    private static int activeEntityCount;
    private static int[] player;
    private static int activity;
    private static int phase;
    private static int activityTarget;
    private static int activityClock;
    private static boolean targetOnLeft;
    private static int pressedSide;
    private static int actionTimer;
    private static boolean canAttack = true;
    private static boolean respawnEnabled;
    private static int returnY;
    private static int returnX;
    private static int returnArea;
    private static int returnDelay;
    private static int dialogTimer;
    private static Vector pendingDialogs;
    private static Object[] currentDialog;
    private static Vector dialogTextLines;
    private static int dialogScroll;
    private static int dialogVisibleRows;
    private static int messageTimer;
    private static int pauseScreen;
    private static int[] pauseMenuItems;
    private static boolean pauseMenuOpen;
    private static int freezeTimer;
    private static boolean dialogOpen;
    private static int[] markedEntity;
    private static short[] arrowIcons;
    private static int[] interactTarget;
    private static boolean freeService;
    private static int[][] speedTable;
    private static boolean cutsceneMode;
    private static boolean bannerVisible;
    private static int bannerHeight;
    private static boolean cameraFollowing;
    private static int cameraTargetY;
    private static int followSpeed;
    private static int[] cameraFocus;
    private static int focusX;
    private static int focusY;
    private static int cameraCenterX;
    private static int cameraCenterY;
    private static int marginX;
    private static int marginY;
    private static int shakeTimeLeft;
    private static int shakeAmount;
    private static boolean[] boxRepeats;
    private static int[][] boxes;
    private static boolean[] boxShown;
    private static boolean curtainClosing;
    private static int curtainHeight;
    private static int curtainHoldTime;
    private static int[] tileImageIds;
    private static int[] loadingTextIds;
    private static boolean worldBlocked;
    private static int[] slotValues;
    private static boolean[] slotDirty;
    private static Vector resultLabels;
    private static Vector resultValues;
    private static int loadProgress;
    private static int loadingTextIndex;
    private static String dialogTitle;
    private static boolean confirmPending;
    private static int loadedMessageIndex;
    private static boolean demoEnabled;
    private static boolean buyBeforeDemo;
    private static boolean demoTimedOut;
    private static String gmgProperty4;
    private static long demoStartTime;
    private static boolean demoPrompt;
    private static boolean demoTimerOn;
    private static String gameLinkUrl;
    private static boolean gameLinkOn;
    private static boolean menuLinkChosen;
    private static boolean promptNeedsClear = true;
    private static boolean languageChosen;
    private static String[][] languageTexts;
    private static String[] soundNames;
    private static String[] usedSounds;
    private static int[] soundLoopCounts;
    private static boolean[] soundIsMusic;
    private static int currentWeapon;
    private static boolean pushingAgainstActor;
    private static boolean clampVehicleSpeed;
    private static int totalCarsTaken;
    private static int questTargetCount;
    private static int[][] weapons;
    private static int halfWidth;
    private static int halfHeight;
    private static int collisionCase;
    private static int[] vehicle;
    private static int targetCycle;
    private static int cursor;
    private static int[] gearSpeeds;
    private static int gear;
    private static int questCarsTaken;
    private static final int RATE_SHIFT = 10;
    private static int questEarnings;
    private static boolean rebuildingQuests;
    private static boolean playTutorial;
    private static int angleIndex;
    private static int[][] quests;
    private static boolean inGame;
    private static boolean gameOver2;
    private static int totalTakedowns;
    private static int previousIndex;
    private static byte[] savedSlots;
    private static boolean gameInProgress;
    private static boolean alertActive;
    private static int[] menuItems;
    private static int selectedIndex;
    private static int menuTopRow;
    private static int menuRowCount;
    private static int chosenItem;
    private static int chosenMenuTopRow;
    private static String title;
    private static String lastMessage;
    private static Vector wrappedLines;
    private static int wrappedTextColor;
    private static int lineCount;
    private static int topIndex;
    private static int lastLine;
    private static int maxNameLength;
    private static char lastChar;
    private static int dialogTextId;
    private static int dialogLeftLabelId;
    private static int otherHalfWidth;
    private static int otherHalfHeight;
    private static int tileWidthFixed;
    private static int tileHeightFixed;
    private static int actionHoldTime;
    private static int tileW;
    private static int tileH;
    private static byte lastTileType;
    private static int vehicleSpeed;
    private static int spawnCursor;
    private static int activityCooldown;
    private static int minigameValue;
    private static int activityElapsed;
    private static boolean quit;
    private static boolean isGore;
    private static boolean goreEnabled = false;
    /**
     * Holds at most 8 presses per frame, and presses beyond that are dropped from the queue.
     */
    private static int[] keyQueue = new int[8];
    private static int keyQueueLength = 0;
    private static int lastTextKey;
    private static boolean saveDisabled;

    static {
        // quarter-wave sine table in 16.16 fixed point, from 0 to pi/2
        sineTable = new int[]{0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 30893, 33692, 36409,
                39039, 41575, 44011, 46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571,
                64276, 64826, 65220, 65457, 65536};
        // There are 33 entries, so 32 segments, each spanning 1/32 of a quarter turn (102944/32).
        sineSteps = sineTable.length - 1;
        soundEnabled = false;
        formatArgs = new Object[4];
        // In 16.16 these are 2, 10, 20, 30 and 40.
        heatThresholds = new int[]{131072, 655360, 1310720, 1966080, 2621440};
        heat = new int[6];
        freeSpot = new int[4];
        vehicleIndex = -1;
        scriptTimers = new int[5];
        // 160 in 16.16, which is 10485760.
        vehicleRespawnRange = Math.max(128, 160) << 16;
        walkerRespawnRange = Math.max(128, 160) << 16;
        ringSideDirs = new int[][]{{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        // Entry i equals ringSideDirs[3 - i].
        ringStepDirs = new int[][]{{-1, 0}, {0, 1}, {1, 0}, {0, -1}};
        targetCandidates = new Vector();
        autoTurning = false;
        slotOffsetX = 0;
        bossAlive = false;
        loadingScreen = false;
        mainMenuItems = new int[]{34, 35, 21, 30, 31, 19};
        normalItems = new int[]{24, 28, 40};
        altItems = new int[]{24, 28, 40};
        otherSavedHalfHeight = 0;
        cameraTargetX = 0;
        dialogRightLabelId = 0;
        autoTurnLeft = 0;
        slotOffsetY = 0;
        pendingState = 0;
        gameState = 0;
        elapsed = 0;
        areaIndex = -1;
        respawnEnabled = true;
        pendingDialogs = new Vector();
        messageQueue = new Vector();
        pauseMenuItems = new int[]{20, 36, 21, 30, 22};
        arrowIcons = new short[]{156, 154, 157, 155};
        marginX = 64;
        marginY = 70;
        curtainClosing = false;
        curtainHeight = 0;
        tileImageIds = new int[]{1};
        loadingTextIds = new int[]{159, 160, 161};
        slotValues = new int[9];
        slotDirty = new boolean[9];
        dialogTitle = "";
        confirmPending = false;
        loadedMessageIndex = -1;
        demoEnabled = false;
        buyBeforeDemo = false;
        demoTimedOut = false;
        demoTimerOn = false;
        gameLinkOn = false;
        menuLinkChosen = false;
    }


    /** Returns a uniformly distributed random number in [0, bound), or 0 if bound is not positive. */
    private static int randomInt(int bound) {
        // Rejection sampling, by the same rule as java.util.Random.nextInt(int). The sum overflows
        // negative when bits falls in the last, incomplete block of size bound, and such draws are
        // retried to avoid bias.
        int result = 0;
        if (bound > 0) {
            int bits;
            do {
                // Clearing the sign bit gives 0..2^31-1.
                bits = random.nextInt() & 0x7fffffff;
                result = bits % bound;
            } while (bits - result + bound - 1 < 0);
        }
        return result;
    }

    private static int sign(int value) {
        if (value > 0) {
            return 1;
        }
        if (value < 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Rounds toward negative infinity. For example, floorDiv(-7, 2) = -4.
     */
    private static int floorDiv(int value, int divisor) {
        return (value - floorMod(value, divisor)) / divisor;
    }

    /**
     * Expects a positive divisor, and the result lies in [0, divisor). For example, floorMod(-7,
     * 3) = 2.
     */
    private static int floorMod(int value, int divisor) {
        int remainder = value % divisor;
        if (remainder < 0) {
            remainder += divisor;
        }
        return remainder;
    }

    /** Linearly maps pos from [start, end] onto [from, to]. */
    private static int interpolate(int from, int to, int start, int end, int pos) {
        // Returns from when either range is empty. The long product avoids overflow, and the
        // division truncates toward zero. For example, interpolate(0, 100, 0, 10, 5) = 50.
        int result = from;
        int range = to - from;
        int span = end - start;
        if (range != 0 && span != 0) {
            result += (int) ((long) range * (pos - start) / span);
        }
        return result;
    }

    /**
     * Converts an int to 16.16. Values beyond ±32767 fall outside int and give 0.
     */
    private static int toFixed(int value) {
        long shifted = (long) value << 16;
        if (shifted <= 2147483647L && shifted >= -2147483648L) {
            return (int) shifted;
        }
        return 0;
    }

    /** Narrows to int, yielding 0 on overflow. */
    private static int toIntOrZero(long value) {
        if (value <= 2147483647L && value >= -2147483648L) {
            return (int) value;
        }
        return 0;
    }

    /**
     * Adding 32768 (0.5) rounds to nearest. For example, 1.5 is 98304, and 3.0 times 0.5 gives
     * 98304.
     */
    private static int fixedMul(int a, int b) {
        return toIntOrZero((long) a * b + 32768L >> 16);
    }

    /**
     * A zero divisor throws ArithmeticException.
     */
    private static int fixedDiv(int a, int b) {
        return toIntOrZero(((long) a << 16) / b);
    }

    /** Approximates the length of the vector (dx, dy) without a square root. */
    private static int approxDistance(int dx, int dy) {
        // Returns max + 5/16 of min, since the shifts subtract 11/16 of the smaller side. For
        // example, (300, 400) gives 493 against a true 500, and (3, 4) gives 6.
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int smaller = dx;
        if (dy < dx) {
            smaller = dy;
        }
        return dx + dy - (smaller >> 1) - (smaller >> 2) + (smaller >> 4);
    }

    /** Fixed-point sine; a full turn is 411776 (2*pi in 16.16). */
    private static int fixedSin(int angle) {
        // 411776 is a full turn, 205888 is pi and 102944 is pi/2. The angle is reduced to [0, pi),
        // and the second half of the turn is negated.
        int reduced = floorMod(angle, 411776);
        int sign = 1;
        if (reduced > 205888) {
            reduced -= 205888;
            sign = -1;
        }
        // Uses sin(pi - a) = sin(a), so only the first quarter is looked up.
        if (reduced > 102944) {
            reduced = 205888 - reduced;
        }
        int segmentStart = 0;
        for (int step = 0; step < sineSteps; step++) {
            // Segment ends are computed by integer division, so the last one lands exactly on
            // 102944. The first ends at 3217.
            int segmentEnd = 102944 * (step + 1) / sineSteps;
            if (reduced >= segmentStart && reduced <= segmentEnd) {
                return interpolate(sineTable[step], sineTable[step + 1], segmentStart, segmentEnd, reduced) * sign;
            }
            segmentStart = segmentEnd;
        }
        return 0;
    }

    /** Fixed-point angle of the vector (x, y); Integer.MIN_VALUE for the zero vector. */
    private static int fixedAngle(int x, int y) {
        if (x == 0 && y == 0) {
            return Integer.MIN_VALUE;
        }
        // direction and base place the quarter-turn angle t in its quadrant. With x > 0 and y > 0
        // the result is pi/2 - t. With x < 0 it is pi/2 + t. A negative y mirrors both cases into
        // the negative half.
        int direction = -1;
        int base = 102944;
        if (x < 0) {
            direction = 1;
            x = -x;
        }
        if (y < 0) {
            direction = -direction;
            base = -base;
            y = -y;
        }
        // Once the signs are folded, x and y are non-negative. The scanned value y*sin(t) -
        // x*cos(t) runs from -x at t = 0 to y at pi/2, with cos read from the table in reverse. So
        // a sign change lies between two steps, and its zero is interpolated. The result matches
        // atan2(y, x) in 16.16, between -pi and pi.
        int previous = fixedMul(y, sineTable[0]) - fixedMul(x, sineTable[sineSteps]);
        for (int step = 0; step < sineSteps; step++) {
            int current = fixedMul(y, sineTable[step + 1]) - fixedMul(x, sineTable[sineSteps - 1 - step]);
            if (previous <= 0 && current >= 0) {
                return interpolate(base + direction * 102944 * step / sineSteps,
                        base + direction * 102944 * (step + 1) / sineSteps, previous, current, 0);
            }
            previous = current;
        }
        return Integer.MIN_VALUE;
    }

    /** Difference of two angles, wrapped into (-pi, pi]. */
    private static int angleDifference(int first, int second) {
        // For example, 400000 minus 10000 gives -21776 rather than 390000.
        int difference = first - second;
        int wrapped = floorMod(difference, 411776);
        if (wrapped > 205888) {
            wrapped -= 411776;
        }
        return wrapped;
    }

    /** Maps an angle onto the nearest of the given number of sectors. */
    private static int angleToSector(int angle, int sectors, boolean flag) {
        for (; angle < 0; angle += 411776) {}
        return (angle * sectors + 205888) / 411776 % sectors;
    }

    private static int redOf(int color) {
        return color >> 16 & 0xff;
    }

    private static int greenOf(int color) {
        return color >> 8 & 0xff;
    }

    /**
     * Format: a short count followed by that many UTF strings. A negative count throws
     * NegativeArraySizeException.
     */
    private static String[] readStrings(DataInputStream stream) throws IOException {
        String[] strings = new String[stream.readShort()];
        for (int index = 0; index < strings.length; index++) {
            strings[index] = stream.readUTF();
        }
        return strings;
    }

    /**
     * Format: a short count followed by that many shorts.
     */
    private static short[] readShorts(DataInputStream stream) throws IOException {
        short[] values = new short[stream.readShort()];
        for (int index = 0; index < values.length; index++) {
            values[index] = stream.readShort();
        }
        return values;
    }

    /**
     * Reads a short frame count. Then, for each frame, it reads four bounds shorts and the
     * cumulative end of that frame's commands. spriteRanges[0] stays 0, so the last entry is the
     * total command count.
     */
    private static void loadSpriteData(DataInputStream stream) throws IOException {
        // Collects garbage before the large arrays are allocated.
        System.gc();
        short frameCount = stream.readShort();
        spriteRanges = new short[frameCount + 1];
        frameBounds = new short[frameCount << 2];
        int offset = 0;
        for (int frame = 1; frame <= frameCount; frame++) {
            frameBounds[offset++] = stream.readShort();
            frameBounds[offset++] = stream.readShort();
            frameBounds[offset++] = stream.readShort();
            frameBounds[offset++] = stream.readShort();
            spriteRanges[frame] = stream.readShort();
        }
        short commandCount = spriteRanges[spriteRanges.length - 1];
        spriteCommands = new short[commandCount];
        for (int index = 0; index < commandCount; index++) {
            spriteCommands[index] = stream.readShort();
        }
        // There are nine image slots however many names follow, so image indexes must stay below
        // 9.
        images = new Image[9];
        imageNames = readStrings(stream);
    }

    /**
     * Loads an image lazily and only once. A failed load leaves the slot null, so drawSprite
     * returns false and the next call tries again.
     */
    private static void loadImage(int index) {
        if (null == images[index]) {
            System.gc();
            try {
                images[index] = Image.createImage(imageNames[index]);
            } catch (Exception e) {
                // an image that fails to load stays null
            }
        }
    }

    /**
     * Dropping the reference before collecting lets the image memory be reclaimed.
     */
    private static void unloadImage(int index) {
        if (null == images[index]) {
            return;
        }
        images[index] = null;
        System.gc();
    }

    private static void unloadAllImages() {
        for (short index = 0; index < images.length; index++) {
            unloadImage(index);
        }
    }

    private static boolean drawSprite(Graphics graphics, int frame, int x, int y) {
        return drawSprite(graphics, frame, x, y, 0);
    }

    /**
     * Runs the command list of a sprite frame. Flag bit 1 mirrors horizontally,
     * bit 2 vertically, bit 4 hides child sprites. Returns false if a needed image is missing.
     */
    private static boolean drawSprite(Graphics graphics, int frame, int x, int y, int flags) {
        // Frame f uses the four shorts at frameBounds[f*4] (left, top, width, height) and the
        // commands from spriteRanges[f] up to spriteRanges[f+1].
        int offset = frame << 2;
        int left = frameBounds[offset++];
        int top = frameBounds[offset++];
        short width = frameBounds[offset++];
        short height = frameBounds[offset];
        // Mirroring flips the box about the anchor. For example, left -4 with width 10 spans
        // -4..5, and mirrored it spans -5..4.
        if (0 != (flags & 1)) {
            left = -(left + width - 1);
        }
        if (0 != (flags & 2)) {
            top = -(top + height - 1);
        }
        int boxLeft = left + x;
        int boxTop = top + y;
        drawBox[0] = boxLeft;
        drawBox[1] = boxTop;
        drawBox[2] = boxLeft + width;
        drawBox[3] = boxTop + height;
        clipBox[0] = graphics.getClipX();
        clipBox[1] = graphics.getClipY();
        clipBox[2] = clipBox[0] + graphics.getClipWidth();
        clipBox[3] = clipBox[1] + graphics.getClipHeight();
        // A frame outside the clip is skipped entirely and still reports true, without checking
        // its images.
        if (Math.max(drawBox[0], clipBox[0]) < Math.min(drawBox[2], clipBox[2])
                && Math.max(drawBox[1], clipBox[1]) < Math.min(drawBox[3], clipBox[3])) {
            int offsetX = 0;
            int offsetY = 0;
            short pos = spriteRanges[frame];
            short end = spriteRanges[frame + 1];
            while (pos != end) {
                short command = spriteCommands[pos++];
                // The low byte is the opcode. For opcode 0 the high byte is the image index.
                switch (command & 0xff) {
                    case 0: {
                        Image image = images[command >> 8];
                        if (null == image) {
                            return false;
                        }
                        short srcX = spriteCommands[pos++];
                        short srcY = spriteCommands[pos++];
                        // The region is always the whole frame box at drawBox, so the offsets from
                        // opcode 3 do not move image blits. The Sprite transforms used are 2 for a
                        // horizontal mirror, 1 for a vertical one, and 3 when both are set.
                        graphics.drawRegion(image, srcX, srcY, drawBox[2] - drawBox[0], drawBox[3] - drawBox[1],
                                (0 != (flags & 1) ? 2 : 0) ^ (0 != (flags & 2) ? 1 : 0), drawBox[0], drawBox[1], Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 1:
                        // Toggles only affect the later commands and children of this frame, not
                        // the box already computed.
                        flags ^= 1;
                        break;
                    case 2:
                        flags ^= 2;
                        break;
                    case 3:
                        // These offsets move later children, lines and shapes, and they are
                        // negated along each mirrored axis.
                        offsetX = 0 != (flags & 1) ? -spriteCommands[pos++] : spriteCommands[pos++];
                        offsetY = 0 != (flags & 2) ? -spriteCommands[pos++] : spriteCommands[pos++];
                        break;
                    case 4:
                        if (0 == (flags & 4)) {
                            short child = spriteCommands[pos++];
                            // A child passes on the current flags. A missing image anywhere aborts
                            // the whole frame with false, and whatever was already drawn stays on
                            // screen.
                            if (!drawSprite(graphics, child, x + offsetX, y + offsetY, flags)) {
                                return false;
                            }
                        } else {
                            // A hidden child still consumes its operand, which keeps pos aligned
                            // with the command stream.
                            pos++;
                        }
                        break;
                    case 5: {
                        // shows the following children only in one phase of the animation clock
                        long wantedPhase = spriteCommands[pos++];
                        // Operands are phase, period and count. For example, with period 200,
                        // count 3 and phase 1, a lastTickTime of 1250 gives 6 % 3 = 0, so the
                        // children are hidden. A period or count of 0 throws ArithmeticException.
                        // Each gate replaces the bit 4 set by the previous one.
                        long ticks = lastTickTime / spriteCommands[pos++];
                        if (wantedPhase == ticks % spriteCommands[pos++]) {
                            flags &= ~4;
                        } else {
                            flags |= 4;
                        }
                        break;
                    }
                    case 6: {
                        int high = spriteCommands[pos++] << 16;
                        // The colour is split over two shorts. Masking the low one stops its sign
                        // from spilling into the high bits. For example, 0x00FF and 0x8000 give
                        // 0xFF8000.
                        graphics.setColor(high | spriteCommands[pos++] & 0xffff);
                        break;
                    }
                    case 10: {
                        int startX = x + offsetX;
                        int startY = y + offsetY;
                        int dx = 0 == (flags & 1) ? spriteCommands[pos++] : -spriteCommands[pos++];
                        int dy = 0 == (flags & 2) ? spriteCommands[pos++] : -spriteCommands[pos++];
                        graphics.drawLine(startX, startY, startX + dx, startY + dy);
                        break;
                    }
                    case 11:
                    case 12:
                    case 13:
                    case 14: {
                        short shapeWidth = spriteCommands[pos++];
                        short shapeHeight = spriteCommands[pos++];
                        // When mirrored, a shape is shifted by its full size so that it extends
                        // the other way from the offset point.
                        int shapeX = x + offsetX + (0 == (flags & 1) ? 0 : -shapeWidth);
                        int shapeY = y + offsetY + (0 == (flags & 2) ? 0 : -shapeHeight);
                        switch (command & 0xff) {
                            case 11:
                                graphics.fillRect(shapeX, shapeY, shapeWidth, shapeHeight);
                                break;
                            case 12:
                                graphics.drawRect(shapeX, shapeY, shapeWidth, shapeHeight);
                                break;
                            case 13:
                                graphics.fillArc(shapeX, shapeY, shapeWidth, shapeHeight, 0, 360);
                                break;
                            case 14:
                                graphics.drawArc(shapeX, shapeY, shapeWidth, shapeHeight, 0, 360);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // Unknown opcodes consume no operand words.
                    default:
                        break;
                }
            }
            return true;
        }
        return true;
    }

  /**
   * Maps a key code to an action: 0 to 4 for up, right, down, left and fire; 5 for star, 6 for
   * pound; 7 to 9 for codes -6, -7 and -8; 10 to 19 for digits 0 to 9; -1 when unmapped.
   */
  private static int keyToAction(int keyCode) {
      // with direction keys enabled, the number pad doubles as a joystick
      if (numpadDirections) {
        switch (keyCode) {
          case Canvas.KEY_NUM2:
            return 0;
          case Canvas.KEY_NUM4:
            return 3;
          case Canvas.KEY_NUM5:
            return 4;
          case Canvas.KEY_NUM6:
            return 1;
          case Canvas.KEY_NUM8:
            return 2;
        }
      }

      // These raw codes are checked before getGameAction, so they win over any game action the
      // device gives them.
      switch (keyCode) {
        case -10:
          return -1;
        case -8:
          return 9;
        case -7:
          return 8;
        case -6:
          return 7;
        case KEY_POUND:
          return 6;
        case KEY_STAR:
          return 5;
        case KEY_NUM0:
        case KEY_NUM1:
        case KEY_NUM2:
        case KEY_NUM3:
        case KEY_NUM4:
        case KEY_NUM5:
        case KEY_NUM6:
        case KEY_NUM7:
        case KEY_NUM8:
        case KEY_NUM9:
          // Digits map in order: KEY_NUM0 (48) gives 10 and KEY_NUM9 gives 19.
          return keyCode + 10 - KEY_NUM0;
      }

      // getGameAction throws IllegalArgumentException for an invalid key code, which is then
      // treated as unmapped.
      try {
        switch (canvas.getGameAction(keyCode)) {
          case UP:
            return 0;
          case LEFT:
            return 3;
          case RIGHT:
            return 1;
          case DOWN:
            return 2;
          case FIRE:
            return 4;
        }
      } catch (IllegalArgumentException ex) {
      }

      // unknown key
      return -1;
  }

  /**
   * Layout is a short page count, then per page a skipped int, a short string count, each string
   * as a short length plus ISO-8859-1 bytes, and a trailing short kept in highScores[i].
   */
  private static void readStringTables(DataInputStream stream) throws IOException {
    int pageCount = stream.readShort();
    languageTexts = new String[pageCount][];
    highScores = new int[languageTexts.length];
    for (int i = 0; i < languageTexts.length; i++) {
      stream.readInt();
      int count = stream.readShort();
      languageTexts[i] = new String[count];
      for (int j = 0; j < languageTexts[i].length; j++) {
        byte[] temp = new byte[stream.readShort()];
        stream.readFully(temp);
        languageTexts[i][j] = new String(temp, "ISO-8859-1");
      }
      highScores[i] = stream.readShort();
    }

    // Blocks until languageChosen is true, handling keys and repainting every 100 ms; languageIndex is read
    // only after this and must lie within the page count.
    if (!languageChosen) {
        changeState(2, false);
        while (true) {
            if (languageChosen) {
                break;
            } else {
                processKeys();
                refreshDisplay();
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
            }
        }
    }

    texts = languageTexts[languageIndex];
    // Only the selected page is kept; the others are released.
    languageTexts = null;
    System.gc();
  }

  /**
   * Reads a bitmap font: the strip image "/<name>.png", a spacing value, then 256 pairs of source
   * x offset and glyph width indexed by char code. Stored widths have the spacing subtracted. Any
   * exception is passed to rethrow.
   */
  private static void loadFont(DataInputStream stream) {
      try {
          stream.readShort();
          byte[] widths = new byte[256];
          short[] offsets = new short[256];
          Image image = Image.createImage((new StringBuffer()).append("/").append(stream.readUTF()).append(".png").toString());
          stream.readShort();
          stream.readInt();

          short glyphSpacing = stream.readShort();
          for (int i = 0; i < 256; i++) {
              offsets[i] = stream.readShort();
              // The width is narrowed to a byte before the spacing is subtracted, so values
              // outside -128..127 wrap.
              widths[i] = (byte) stream.readShort();
              widths[i] -= glyphSpacing;
          }

          stream.readShort();
          stream.readInt();

          fontImage = image;
          lineHeight = image.getHeight();
          glyphWidths = widths;
          glyphOffsets = offsets;
          fontSpacing = glyphSpacing;
      } catch (Throwable thrown) {
          throw rethrow(thrown);
      }
  }

  /**
   * Sum of stored widths plus the spacing once. Example: widths 5 and 6 with spacing 1 measure
   * "ab" as 12. Characters above 255 use the entry of their low byte.
   */
  private static int measureText(String text) {
      char[] arr = text.toCharArray();
      int sum = 0;
      for (int i = 0, max = arr.length; i < max; i++) {
          sum += glyphWidths[arr[i] & 255];
      }
      sum += fontSpacing;
      return sum;
  }

  /**
   * Splits text into lines no wider than maxWidth, breaking at the last space in the line or,
   * without one, before the character that overflowed. Each line is trimmed, '\n' always ends a
   * line, and an empty string gives one empty line.
   */
  private static Vector wrapText(String text, int maxWidth) {
      int width = 0;
      int start = 0;
      int space = 0;
      byte metrics[] = glyphWidths;
      Vector lines = new Vector();

      int i = 0;
      for (int limit = text.length(); i <= limit; ) {
          boolean newLine = false;
          // past the end the text is treated as ending with a line break
          char c = '\n';
          if (i < limit) {
              c = text.charAt(i);
          }
          if (c == ' ') {
              space = i;
          }
          if (c == '\n') {
              newLine = true;
          } else if ((width += metrics[c & 255]) > maxWidth) {
              newLine = true;
          }

          if (newLine) {
              // With no space since start, or at a line break, the line ends at the current
              // character.
              if (space == start || c == '\n') {
                  space = i;
              }
              if (space != start) {
                  i = space;
              }
              // A space or newline at the break is skipped; otherwise scanning resumes at i, so
              // the overflowing character or the text after the chosen space starts the next line.
              if (c == '\n' || c == ' ') {
                  i++;
              }
              lines.addElement(text.substring(start, space).trim());
              start = i;
              space = i;
              width = 0;
          } else {
              i++;
          }

      }
      return lines;
  }

  /**
   * Anchor bits follow Graphics: HCENTER (1) and RIGHT (8) shift x, VCENTER (2) and BOTTOM (32)
   * shift y; otherwise px, py is the top-left corner. Example: width 40 with HCENTER at px 100
   * starts at 80.
   */
  private static void drawText(Graphics g, String text, int color, int px, int py, int anchor) {
      int width = measureText(text);
      int height = lineHeight;

      if ((anchor & Graphics.HCENTER) != 0) {
          px -= width / 2;
      }
      if ((anchor & Graphics.RIGHT) != 0) {
          px -= width;
      }
      if ((anchor & Graphics.VCENTER) != 0) {
          py -= height / 2;
      }
      if ((anchor & Graphics.BOTTOM) != 0) {
          py -= height;
      }

      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      // Only the intersection of the text box with the current clip is drawn; x0, y0 is its
      // top-left.
      int x0 = Math.max(clipX, px);
      int y0 = Math.max(clipY, py);
      int visibleWidth = Math.min(clipX + clipWidth, px + width) - x0;
      int visibleHeight = Math.min(clipY + clipHeight, py + height) - y0;

      char[] arr = text.toCharArray();
      int limit = text.length();
      int currentX = x0;
      int currentY = y0;
      byte[] widths = glyphWidths;
      short[] offsets = glyphOffsets;
      int glyphSpacing = fontSpacing;
      int yRel = y0 - py;
      int xShift = x0 - px;
      // Rows of the font strip to copy, relative to the text top, so text partly above the clip is
      // cut from rowStart.
      int rowEnd = Math.min(lineHeight, yRel + visibleHeight);
      int rowStart = Math.max(0, yRel);
      int rowCount = rowEnd - rowStart;

      if (rowCount > 0) {
          // blit each glyph from the font strip, cut to the visible part of the clip
          for (int charX = 0, i = 0; i < limit; i++) {
              int glyphIndex = arr[i] & 255;
              int glyphSrcX = offsets[glyphIndex];
              int glyphWidth = widths[glyphIndex];
              int glyphStart = Math.max(charX, xShift);
              int glyphEnd = Math.min(charX + glyphWidth, xShift + visibleWidth);
              int drawWidth = glyphEnd - glyphStart;
              if (drawWidth > 0) {
                  int srcX = glyphSrcX + (glyphStart - charX);
                  // Each blit is spacing pixels wider than the stored width while the pen moves
                  // only drawWidth, so neighbouring glyphs overlap by the spacing.
                  g.drawRegion(fontImage, srcX, rowStart, drawWidth + glyphSpacing, rowCount, 0, currentX, currentY, Graphics.LEFT | Graphics.TOP);
                  currentX += drawWidth;
              }

              // charX is the unclipped pen position and must advance even for glyphs outside the
              // clip.
              charX += widths[glyphIndex];
          }

      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Lines are lineHeight apart and the vertical anchor applies to the whole block. Example: three
   * lines of height 10 with VCENTER put line centres at py-10, py and py+10; with BOTTOM the last
   * line ends at py.
   */
  private static void drawLines(Graphics g, Vector lines, int color, int px, int py, int anchor) {
      int spacing = lineHeight;
      int totalHeight = spacing * lines.size();
      if ((anchor & Graphics.VCENTER) != 0) {
          py -= totalHeight / 2;
          py += spacing / 2;
      }
      if ((anchor & Graphics.BOTTOM) != 0) {
            py -= totalHeight;
            py += spacing;
      }

      for (int i = 0; i < lines.size(); i++) {
          drawText(g, (String) lines.elementAt(i), 0, px, py + i * spacing, anchor);
      }
  }

  /**
   * Adds to heat[meter], clamped to 0..200<<14 (3276800); meter -1 means none and returns
   * false.
   */
  private static boolean addAmount(int meter, int amount) {
      if (meter == -1) {
          return false;
      } else {
          amount = Math.max(0, Math.min(200 << 14, heat[meter] + amount));
      }
      heat[meter] = amount;
      return true;
  }

  /**
   * Index of the first heatThresholds entry above heat[meter], or heatThresholds.length when none is; -1
   * gives 0. Example: {100, 200} with 150 gives 1.
   */
  private static int findThreshold(int meter) {
      if (meter == -1) {
          return 0;
      }
      for (int i = 0; i < heatThresholds.length; i++) {
          if (heat[meter] < heatThresholds[i]) {
              return i;
          }
      }

      return heatThresholds.length;
  }

  /**
   * Only meter 5 can meet a quota. Counts actors of kind id, visible and total; the quota holds
   * once the visible count reaches 1 + total * heat[5] / (200<<14), or 1 for id 6. Example:
   * total 4 with heat[5] at half the cap needs 3.
   */
  private static boolean checkQuota(int meter, int id) {
      if (meter != 5) {
          return false;
      }
      int data[];
      int count = 0;
      int total = 0;
      for (int i = 0; i < activeEntityCount; i++) {
          if ((data = activeEntities[i])[7] == id) {
              if (isVisible(data)) {
                  count++;
              }
              total++;
          }
      }

      int amount = 1;
      if (id != 6) {
          amount = 1 + total * heat[meter] / (200 << 14);
      }

      if (count < amount) {
          return false;
      }

      return true;
  }

  /**
   * A read error in the table is swallowed, leaving later entries null or zero. The MusicManager
   * is installed before the MMAPI check, so stopAll has a target even without sound.
   */
  private static void loadSounds(DataInputStream stream) {
      try {
          int count = stream.readShort();
          soundNames = new String[count];
          usedSounds = new String[count];
          players = new Player[count];
          soundLoopCounts = new int[count];
          soundIsMusic = new boolean[count];

          for (int i = 0; i < players.length; i++) {
              soundNames[i] = stream.readUTF();
              usedSounds[i] = stream.readUTF();
              soundLoopCounts[i] = stream.readInt();
              soundIsMusic[i] = stream.readBoolean();
          }
      } catch (Exception ex) {
      }

      setMusicPlaying(true);
      MusicManager manager = musicManager = new MusicManager();

      try {
          // only build players when the MMAPI classes are present
          Class.forName("javax.microedition.media.Player");
          Class.forName("javax.microedition.media.Manager");

          for (int i = 0; i < manager.trackNames.length - 1; i++) {
              manager.tracks[i] = new AudioPlayer(manager.trackNames[i]);
          }

          manager.tracks[7] = new AudioPlayer(manager.trackNames[7]);

          for (int i = 0; i < manager.trackNames.length; i++) {
              manager.tracks[i].setVolume(100);
          }
      } catch (Exception e) {
          return;
      }
  }

  /**
   * Only false has an effect; true does nothing.
   */
  private static void setMusicPlaying(boolean musicOn) {
      if (!musicOn) {
          musicManager.stopAll();
      }
  }

  /**
   * Ids 0 to 7 play the matching track and other ids do nothing; with soundEnabled false every call
   * stops all music instead.
   */
  private static void playSound(int id) {
      if (soundEnabled) {
          MusicManager manager = musicManager;

          switch (id) {
              case 0:
                  manager.playTrack(manager.tracks[0]);
                  break;
              case 1:
                  manager.playTrack(manager.tracks[1]);
                  break;
              case 2:
                  manager.playTrack(manager.tracks[2]);
                  break;
              case 3:
                  manager.playTrack(manager.tracks[3]);
                  break;
              case 4:
                  manager.playTrack(manager.tracks[4]);
                  break;
              case 5:
                  manager.playTrack(manager.tracks[5]);
                  break;
              case 6:
                  manager.playTrack(manager.tracks[6]);
                  break;
              case 7:
                  manager.playTrack(manager.tracks[7]);
                  break;
          }
      } else {
          musicManager.stopAll();
      }
  }

  /**
   * Restores spawn state: health from actorStats[data[8]][2], animation 0, [13], [18] and [21] to
   * -1, then per-kind settings. Bit 128 is set for kinds 1 and 3 to 7; [18] ends as 5 for kinds 6
   * and 12 and 0 for kind 2.
   */
  private static void resetActor(int[] data) {
      data[10] = 0;
      data[11] = 0;
      data[12] = 0;
      data[13] = -1;
      data[9] = 0;
      data[16] = 0;
      data[17] = 0;
      data[15] = actorStats[data[8]][2];
      data[18] = -1;
      data[19] = 0;
      data[20] = 0;
      data[21] = -1;

      switch (data[7]) {
          case 1:
          case 3:
              data[9] |= 128;
              break;
          case 8:
              addStatusFlags(data);
              break;
          case 5:
              data[9] |= 128;
              data[19] = 3;
              break;
          case 6:
              data[18] = 5;
              data[9] |= 128;
              break;
          case 7:
              data[9] |= 128;
              data[20] = 3;
              break;
          case 10:
              addStatusFlags(data);
              setVisible(data, false);
              break;
          case 11:
              markDestroyed(data);
              break;
          case 12:
              data[18] = 5;
              markDestroyed(data);
              break;
          case 2:
              data[18] = 0;
              // currentWeapon changes only when grid cell 5 is occupied.
              if (slotDirty[5]) {
                  currentWeapon = slotValues[5];
              }
              break;
          case 9:
              break;
          case 4:
              data[9] |= 128;
              setVisible(data, false);
              break;
          case 13:
              if (16 != data[8]) {
                  setVisible(data, false);
              }
              break;
      }

  }

  /**
   * Kinds 1 to 12 get owner 0; every other kind gets -1.
   */
  private static void initActor(int[] data) {
      resetActor(data);
      switch (data[7]) {
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
          case 8:
          case 9:
          case 10:
          case 11:
          case 12:
              setCollisionGroup(data, 0);
              break;
          default:
              setCollisionGroup(data, -1);
              break;
      }

  }

  private static boolean hasFlags(int[] data, int require, int exclude) {
      if ((data[9] & require) == require
              && (data[9] & exclude) == 0) {
          return true;
      } else {
          return false;
      }
  }

  /**
   * [2] follows y unless bit 131072 of [9] is set.
   */
  private static void setPosition(int[] data, int x, int y) {
      data[0] = x;
      data[1] = y;
      if (0 == (data[9] & 131072)) {
          data[2] = y;
      }
  }

  private static void syncLastPosition(int[] data) {
      if (0 == (data[9] & 131072)) {
          data[2] = data[1];
      }
  }

  private static void setDirection(int[] data, int heading) {
      // 411776 is about 2*pi*65536, so angles are 16.16 radians; 102944 in findObjectAt is a
      // quarter turn.
      data[3] = floorMod(heading, 411776);
  }

  private static void setAimTowards(int[] data, int deltaX, int deltaY) {
      setDirection(data, fixedAngle(deltaX, deltaY));
  }

  private static int chebyshevDistance(int[] data, int[] ref) {
      return Math.max(Math.abs(ref[0] - data[0]), Math.abs(ref[1] - data[1]));
  }

  /**
   * true clears bit 0 and false sets it; isVisible treats a clear bit 0 as visible.
   */
  private static void setVisible(int[] data, boolean show) {
      if (show) {
          data[9] &= -2;
      } else {
          data[9] |= 1;
      }

  }

  private static boolean isVisible(int[] data) {
      return ((data[9] & 1) == 0);
  }

  /**
   * true clears bit 1048576 and false sets it; a set bit keeps the actor out of the actor-pair
   * collision tests.
   */
  private static void setCollidable(int[] data, boolean collidable) {
      if (collidable) {
          data[9] &= -1048577;
      } else {
          data[9] |= 1048576;
      }
  }

  private static void onCollide(int[] target, int[] source) {
      switch (target[7]) {
          case 2:
              // Kind 2 reacts only to a source with [10] at 0 and bit 128 clear.
              if (null != source && 0 == source[10] && 0 == (source[9] & 128)) {
                  pushingAgainstActor = Integer.MIN_VALUE != directionAngle();
              }
              break;
          case 9:
          case 11:
              if (null != source) {
                  switch (source[7]) {
                      case 1:
                      case 3:
                      case 4:
                      case 5:
                      case 6:
                      case 7:
                          // The source takes damage from interpolate over |target[10]|, capped at
                          // 3932160 (60<<16), against actorStats[source[8]][2]. These source kinds
                          // return here and skip the kind 9 and 11 handling below.
                          int[] typeData = actorStats[source[8]];
                          int maxImpactSpeed = 3932160;
                          int impactSpeed = Math.min(maxImpactSpeed, Math.abs(target[10]));
                          int damage = interpolate(0, typeData[2], 0, maxImpactSpeed, impactSpeed);
                          if (hitActor(source, damage, target)) {
                              if (source[15] > 0) {
                                  setAnimation(source, 4);
                                  source[2] = Integer.MIN_VALUE;
                              }
                              return;
                          } else {
                              return;
                          }
                      default:
                          break;
                  }
              }
              switch (target[7]) {
                  case 9:
                      clampVehicleSpeed = true;
                      if (null != source) {
                          hitActor(source, 1, target);
                      }
                      break;
                  case 11:
                      if (null != source && -1 != target[21] && source[14] == target[21]) {
                          target[10] = 0;
                      }
                      break;
              }
              break;
          default:
              break;
      }
  }

  /**
   * The frame restarts only when the animation changes.
   */
  private static void setAnimation(int[] data, int anim) {
      if (anim == data[16]) {
          return;
      }
      data[16] = anim;
      data[17] = 0;
  }

  private static Object findObjectAt(int[] data, int x, int y, int require, int exclude) {
      // Bit 268435456 marks the caller so the scan skips it; it is cleared before returning.
      data[9] |= 268435456;
      int excludeMask = 1 | 268435456;
      int requireMask = 64;
      Object object = null;
      for (int i = 0; i < activeEntityCount; i++) {

          int[] actor;
          if (hasFlags(actor = activeEntities[i], requireMask, excludeMask)) {
              if (0 == actor[22]) {
                  collisionCase = 0;
              }
              boolean collides = false;

              switch (collisionCase) {
                  case 0:
                      stats = actorStats[actor[8]];
                      // odd quarter turns swap the box extents
                      int quarterTurns = (actor[3] + 51472) / 102944;
                      halfWidth = 0 == (quarterTurns & 1) ? stats[3] : stats[4];
                      halfHeight = 0 == (quarterTurns & 1) ? stats[4] : stats[3];
                      // Inclusive test: a point exactly halfWidth away still hits.
                      collides = Math.abs(actor[0] - x) < halfWidth + 1
                              && Math.abs(actor[1] - y) < halfHeight + 1;
                      break;
              }

              if (collides) {
                  object = actor;
                  break;
              }
          }

      }

      // no actor hit: fall back to the tile map
      if (object == null
              && (requireMask & (64)) == requireMask
              && (requireMask & excludeMask) == 0
              && isSolidTile(x >> 16 >> tileShift, y >> 16 >> tileShift)) {
          object = canvas;
      }

      data[9] &= -268435457;
      return object;
  }

  /**
   * Returns the first other visible actor with bit 64 that collides with data, else canvas when
   * data overlaps the map, else null.
   */
  private static Object findNeighbour(int[] data, int width, int height) {
      int exclude = 1;
      int require = 64;
      for (int i = 0; i < activeEntityCount; i++) {
          int[] element;
          if ((element = activeEntities[i]) != data
                  && hasFlags(element, require, exclude)
                  && collidesWith(element, data)) {
              return element;
          }
      }

      if ((64 & require) == require
              && (64 & exclude) == 0
              && collidesWith(data, null)) {
          return canvas;
      }

      return null;
  }

  /**
   * Does nothing for an actor with zero health. Bit 1024 halves the amount, rounding down: 7
   * becomes 3. The kind-specific reaction runs before the damage.
   */
  private static boolean hitActor(int[] victim, int amount, int[] attacker) {
      if (victim[15] == 0) {
          return false;
      }

      if (0 != (victim[9] & 1024)) {
          amount = amount * 50 / 100;
      }
      switch (victim[7]) {
          case 3:
          case 4:
              fleeFrom(victim, attacker);
              break;
          case 5:
          case 7:
              tryPursue(victim, attacker);
              break;
          case 6:
              tryPursue(victim, attacker);
              break;
          case 11:
              updateTargetLock(victim, attacker);
              break;
          case 12:
              updateTargetLock(victim, attacker);
              break;
      }

      boolean inflicted = applyDamage(victim, amount);
      // On a kill by kind 2 or 9, when the attacker's [18] is 0 and the victim's differs,
      // heat[victim[18]] gains 163840 (10<<14), or heat[5] gains 32768 (2<<14) when the
      // victim's [18] is -1. alertNearby runs for every kill.
      if (victim[15] == 0) {
          if (2 == attacker[7]
                  || 9 == attacker[7]) {
              int attackerGroup = attacker[18];
              int meter = victim[18];
              if (attackerGroup != meter && attackerGroup == 0) {
                  int heatGain = 163840;
                  if (meter == -1) {
                      meter = 5;
                      heatGain = 32768;
                  }
                  addAmount(meter, heatGain);
              }
              missionKills++;
          }
          alertNearby(attacker);
      }

      return inflicted;
  }

  /**
   * Returns true only when a positive amount was applied; bit 4096 blocks all damage. Health is
   * clamped at 0 and onActorKilled runs only on the hit that reaches 0, because later calls return
   * early.
   */
  private static boolean applyDamage(int[] target, int amount) {
      if (target[15] == 0) {
          return false;
      }

      if (0 != (target[9] & 4096)) {
          return false;
      }

      target[15] -= amount;
      if (target[15] <= 0) {
          target[15] = 0;
          onActorKilled(target);
      }

      if (amount > 0) {
          return true;
      } else {
          return false;
      }
  }

    /**
     * Reacts to an actor being killed or wrecked, by its type, and then runs the quest script keyed
     * on the actor's index.
     */
    private static void onActorKilled(int[] ent) {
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
                addMessage(texts[76]);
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
                shakeTimeLeft = 1000;
                shakeAmount = 15;
                // If the hero is inside this actor, eject the hero first. The saved slots are then
                // set to the position outside so a later rollback cannot move the hero back inside.
                // releaseHero clears vehicle, so the recursive call for the hero cannot take
                // this branch again.
                if (ent == vehicle) {
                    releaseHero();
                    player[4] = player[0];
                    player[5] = player[1];
                    player[6] = player[3];
                    player[15] = 0;
                    onActorKilled(player);
                }
                musicManager.stopAll();
                playSound(1);
                break;
            }
        }

        // The event is the actor's index in entities. Hex event values match the decimal indexes
        // passed to the flag helpers, e.g. 0x13 is 19.
        int event = ent[14];

        switch (areaIndex) {
            case 0: {
                switch (findActiveQuest()) {
                    case 1: {
                        if (event == 0xc || event == 0xd) {
                            questTargetCount++;
                        }
                        // The threshold is tested on every call, not only on the call that
                        // incremented. While questTargetCount stays at the value, any later event
                        // repeats the step. questTargetCount is never reset here.
                        if (questTargetCount == 2) {
                            showBox(5);
                            settleQuest(true);
                            completeQuest(1);
                        }
                        if (event == 0) {
                            failQuest(1);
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
                            failQuest(2);
                        }
                        if (event == 0x13 || event == 0x14) {
                            questTargetCount++;
                        }
                        if (questTargetCount == 2) {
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
                            settleQuest(true);
                            completeQuest(3);
                        }
                        if (event == 0) {
                            failQuest(3);
                        }
                        if (event == 0xc) {
                            removeEntityFlags(12, 4);
                        }
                        break;
                    }
                    case 4: {
                        if (event == 0 || event == 0x19) {
                            failQuest(4);
                        }
                        if (event == 0xc || event == 0xd || event == 0x13 || event == 0x14) {
                            questTargetCount++;
                        }
                        if (questTargetCount == 4 && hasEntityFlag(25, 256)) {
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
                        if (event == 0 || event == vehicleIndex) {
                            failQuest(5);
                        }
                        if (hasEntityFlag(event, 256)) {
                            failQuest(5);
                        }
                        if (event == 0xc || event == 0xd || event == 0x13 || event == 0x14) {
                            questTargetCount++;
                        }
                        if (questTargetCount == 4) {
                            removeEntityFlags(12, 4);
                            showBox(19);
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
                            failQuest(7);
                        }
                        if (event == 0x22) {
                            removeEntityFlags(34, 4);
                            setEntityVisible(35, true);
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
                            failQuest(8);
                        }
                        if (event == 0xe || event == 0xd) {
                            questTargetCount++;
                        }
                        if (questTargetCount == 2) {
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
                            failQuest(9);
                        }
                        if (event == 0x10) {
                            removeEntityFlags(16, 4);
                            setEntityVisible(18, true);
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
                            showBox(28);
                            setEntityVisible(20, true);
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
                            failQuest(10);
                        }
                        if (event == 0xe || event == 0xd || event == 0x10) {
                            questTargetCount++;
                        }
                        if (questTargetCount == 3) {
                            showBox(32);
                            settleQuest(true);
                            completeQuest(10);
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
                            failQuest(11);
                        }
                        if (event == 0xe || event == 0xd || event == 0x12 || event == 0x10) {
                            questTargetCount++;
                        }
                        if (questTargetCount == 4) {
                            setTimer(1, 800);
                            respawnEnabled = false;
                            setEntityVisible(28, true);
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
                // The length of state 6 comes from the weapons row that attackTarget stored in
                // [19].
                if (!(timer > weapons[typeIndex][2])) {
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
                    drawSprite(graphics, animTable[spriteIdx], sx, sy);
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
                [angleToSector(ent[3], frameSet.length, false)])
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
        int delta = speed * step >> RATE_SHIFT;

        // 102944 is a quarter of 411776, the full range used for random headings. The shifted sine
        // therefore gives the x component.
        ent[0] += fixedMul(delta, fixedSin(ent[3] + 102944));
        ent[1] += fixedMul(delta, fixedSin(ent[3]));
    }

    /**
     * Hits entities[targetIndex] with the weapon's damage. False only when the index is -1.
     */
    private static boolean attackTarget(int[] ent, int weaponIndex, int targetIndex) {
        int[] target = -1 == targetIndex ? null : entities[targetIndex];
        if (null == target) {
            return false;
        }

        hitActor(target, weapons[weaponIndex][1], ent);

        alertNearby(ent);

        playSound(weapons[weaponIndex][4]);

        // If the action put the actor into state 3, it keeps that state and is not re-aimed.
        if (ent[16] == 3) {
            return true;
        }

        ent[10] = 0;
        setAimTowards(ent, target[0] - ent[0], target[1] - ent[1]);

        // Stored so that tickActor can time state 6 with weapons[weaponIndex][2].
        ent[19] = weaponIndex;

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

        int posX = ent[0];
        int posY = ent[1];

        int spawnType;
        switch (ent[7]) {
            case 1:
            case 3:
            case 4:
                spawnType = 0;
                break;
            case 5:
                // Picks the child kind at random: 1 when randomInt(100) exceeds 50, otherwise 3.
                spawnType = randomInt(100) > 50 ? 1 : 3;
                break;
            case 6:
                spawnType = randomInt(100) > 50 ? 2 : 3;
                break;
            default:
                ent[2] = Integer.MIN_VALUE;
                return;
        }

        int[] child;
        // The child reuses a pooled type-13 object. If none is found, nothing spawns and no
        // message is given.
        if ((child = findObjectByType(13)) != null) {
            setVisible(child, true);

            child[19] = spawnType;
            child[17] = 0;

            setPosition(child, posX, posY);

            child[2] = -2147483647;
        }
        ent[2] = Integer.MIN_VALUE;
    }

    /**
     * Puts the hero inside vehicle. Without force, a focus with flag 0x2000 refuses entry, and
     * the quest script and the entry attack run.
     */
    private static void enterVehicle(boolean force) {
        if (null == vehicle) {
            return;
        }
        if (!force && 0 != (vehicle[9] & 0x2000)) {
            addMessage(texts[80]);
            return;
        }

        // Hero state 8 is the value drawActor skips and isInVehicle reports.
        setAnimation(player, 8);

        if (!force) {
            int event = vehicle[14];

            switch (areaIndex) {
                case 0: {
                    switch (findActiveQuest()) {
                        case 0: {
                            if (hasEntityFlag(31, 256)) {
                                showBox(1);
                                removeEntityFlags(31, 256);
                                addHeatPercent(5, 50);
                                addEntityFlags(38, 2052);
                                freeService = true;
                            }
                            break;
                        }
                        case 2: {
                            if (event == 0x12 && hasEntityFlag(18, 4)) {
                                showBox(8);
                                removeEntityFlags(18, 4);
                                addEntityFlags(17, 2048);
                                addEntityFlags(18, 256);
                                addEntityFlags(7, 4);
                            }
                            break;
                        }
                        case 4: {
                            if (event == 0x19 && hasEntityFlag(25, 4) && !hasEntityFlag(7, 256)) {
                                showBox(14);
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
            if (vehicle[7] != 8 && 0 != vehicle[16]) {
                { prepareAttack(acquireBullet(vehicle), player); }
                if (12 == vehicle[7]) {
                    // 196608 is 3<<16, i.e. 3.0 in 16.16.
                    addAmount(5, 196608);
                }
                alertNearby(player);
                questCarsTaken++;
            }
        }
        // Drop the hero's own target, then hand over to the focus anyone who was targeting the
        // hero.
        player[21] = -1;
        retargetObjects(player, vehicle);

        int[] focus = vehicle;
        int heroRoute = player[18];

        focus[7] = 9;
        setAnimation(focus, 1);
        // The focus becomes type 9 and inherits the hero's route value.
        focus[18] = heroRoute;

        gearSpeeds = speedTable[actorStats[focus[8]][5]];
        gear = 1;

        player[10] = 0;

        setVisible(player, false);
    }

    private static boolean isInVehicle() {
        if (!(player[16] == 8)) {
            return false;
        }

        return true;
    }

    /**
     * Does nothing unless findFreeSpot succeeds. It writes the exit position into
     * freeSpot[0..1], so the hero stays inside when there is no room.
     */
    private static void releaseHero() {
        if (null == vehicle || !findFreeSpot(vehicle, player, freeSpot)) {
            return;
        }

        setPosition(player, freeSpot[0], freeSpot[1]);
        setAnimation(player, 0);
        retargetObjects(vehicle, player);

        int[] focus = vehicle;

        // The focus gets back its base type from actorStats and loses its route.
        focus[7] = actorStats[focus[8]][0];
        setAnimation(focus, 0);
        focus[18] = -1;

        // Read before vehicle is cleared.
        int event = vehicle[14];
        vehicle = null;
        setVisible(player, true);

        switch (areaIndex) {
            case 0: {
                switch (findActiveQuest()) {
                    case 0:
                    case 1:
                        break;
                    // Exactly undoes the flags that enterVehicle set for event 0x12 in quest 2.
                    case 2: {
                        if (event == 0x12) {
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
                        // then takes enterVehicle's second branch, which skips moveEntityTo.
                        if (event == 0x19) {
                            removeEntityFlags(7, 4100);
                            removeEntityFlags(17, 2048);
                            addEntityFlags(25, 4);
                            addEntityFlags(7, 256);
                        }
                        break;
                    }
                    case 5: {
                        if (event == vehicleIndex && hasEntityFlag(vehicleIndex, 256)) {
                            addEntityFlags(vehicleIndex, 4);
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

            if (isOnScreen(target[0] >> 16, target[1] >> 16)) {
                return;
            }
        }

        targetCycle = 0;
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

                int[] probe = actorOffsets[ent[14]];

                probe[0] = fixedMul(actorStats[ent[8]][3], fixedSin(angle + 102944));
                probe[1] = fixedMul(actorStats[ent[8]][4], fixedSin(angle));
                probe[3] = angle;

                // No break: a freshly chosen heading is walked in the same tick.
                setAnimation(ent, 1);
            }
            case 1: {
                int savedAngle = ent[3];
                int[] probe = actorOffsets[ent[14]];
                ent[3] = probe[3];
                moveActor(ent, step, ent[10]);
                // A step is kept only if the tile ahead by the probe offset is 9 and no object is
                // hit. Otherwise the move and heading are undone and the actor idles.
                if (!(9 == tileAt(ent[0] + probe[0] >> 16, ent[1] + probe[1] >> 16))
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
    private static void fleeFrom(int[] ent, int[] target) {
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
        int distance;
        int[] object;
        switch (ent[20]) {
            case 0:
            case 3: {

                if (-1 != ent[13]) {
                    if (tickActor(ent, step)) {
                        return;
                    }
                    steerTo(ent, step, ent[13], ent[12]);
                } else {
                    if (3 != ent[20]) {
                        if (updateWalker(ent, step)) {
                            return;
                        }
                    }
                }

                // A route of -1 means no target. A nonzero route uses getControlledActor. A zero
                // route checks one actor per call, round-robin through a shared cursor, so a full
                // scan takes entities.length calls.
                int[] target = ent[18] == -1 ? null
                        : ent[18] != 0 ? (findThreshold(ent[18]) == 0 ? null : getControlledActor())
                                : ((findThreshold((object = entities[cursor++ % entities.length])[18]) == 0 ? null : object));

                if (null != target) {
                    if (0 == (target[9] & 3)) {
                        if (0 == (ent[9] & 3)) {
                            distance = Math.max(Math.abs(ent[0] - target[0]), Math.abs(ent[1] - target[1]));
                            // 5242880 is 80<<16: targets within 80 pixels on either axis are
                            // pursued.
                            if (distance <= 5242880) {
                                startPursuit(ent, target);
                            }
                        }
                    }
                }
                return;
            }
            case 1: {
                if (!tickActor(ent, step)) {
                    int targetIndex = ent[21];

                    // A target that has gone out of play sends the actor back to mode 0, idle.
                    if (-1 == targetIndex || 0 != (entities[targetIndex][9] & 3)) {
                        ent[20] = 0;
                        ent[21] = -1;
                        setAnimation(ent, 0);
                        break;
                    }

                    // Selects the weapons row. Types 5 and 6 pick a row from the route
                    // threshold; everything else uses row 3.
                    int weaponIndex = 3;
                    switch (ent[7]) {
                        case 5:
                            switch (findThreshold(ent[18])) {
                                case 2:
                                    weaponIndex = 0;
                                    break;
                                case 3:
                                case 4:
                                    weaponIndex = 1;
                                    break;
                                case 5:
                                    weaponIndex = 2;
                                    break;
                            }
                            break;
                        case 6:
                            switch (findThreshold(ent[18])) {
                                case 3:
                                case 4:
                                    weaponIndex = 0;
                                    break;
                                case 5:
                                    weaponIndex = 1;
                                    break;
                            }
                            break;
                    }

                    // Column 3 of the row is the reach. The action fires only once steerTo reports
                    // the actor idle within reach.
                    if (steerTo(ent, step, targetIndex, weapons[weaponIndex][3])) {
                        attackTarget(ent, weaponIndex, targetIndex);
                    }
                }
                break;
            }
            case 2: {
                tickActor(ent, step);
                break;
            }
        }
    }

    /**
     * Route -1 calls setVisible(ent, false) and leaves the stored route unchanged.
     */
    private static void setRoute(int index, int route) {
        int[] ent = entities[index];

        if (route == -1) {
            setVisible(ent, false);
            return;
        }

        ent[18] = route;
    }

    /**
     * Switches to pursuit mode, aimed at the target's own index.
     */
    private static void startPursuit(int[] ent, int[] target) {
        ent[20] = 1;
        ent[21] = target[14];
        setAnimation(ent, 5);
    }

	private static void checkTarget( int[] entity, int[] mover ) {
		if( 1 == entity[ 20 ] ) return;
		if( -1 == entity[ 18 ] ) return;

		// Chebyshev distance in 16.16 units, so 5242880 (80 << 16) means 80 pixels on either axis.
		// Entities beyond that, or with no group, or with state 1 already set, are ignored.
		if( Math.max( Math.abs( entity[ 0 ] - mover[ 0 ] ), Math.abs( entity[ 1 ] - mover[ 1 ] ) ) > 5242880 ) {
			return;
		}

		int target = mover[ 14 ];
		// Index 14 holds an entity's own slot in entities. A same-group entity (equal index 18) is
		// not chased itself; its locked target in index 21 is used instead, and nothing happens
		// when it has none (-1).
		if( mover[ 18 ] == entity[ 18 ] ) {
			if( -1 == mover[ 21 ] ) {
				return;
			}

			target = mover[ 21 ];
		}

		tryPursue( entity, entities[ target ] );
	}

	private static void tryPursue( int[] entity, int[] target ) {
		if( 1 == entity[ 20 ] ) return;
		if( 0 !=
		  ( entity[ 9 ] & 3 ) ) return;
		if( 9 == entity[ 16 ] ) return;

		// Follow the found entity
		startPursuit( entity, target );
	}

	private static void addStatusFlags( int[] actor ) {
		actor[ 9 ] |= 0x60;
	}

	private static void updateEntity( int[] actor, int durationMillis ) {
		savePosition( actor );

		switch( actor[ 16 ] ) {
			case 0:
			case 1:
			case 3:
				// Stop
				actor[ 11 ]	= 0;

				break;
		}

		// Update physics
		applyMovement( actor, durationMillis );
	}

	private static void drawEntity( int[] entity, Graphics g ) {
		// Get frame data to draw current spite sequence
		short[][] frames = animations[ actorStats[ entity[ 8 ] ][ 1 ] ];

		// Draw sprite image
		drawSprite( g, frames[ angleToSector( entity[ 3 ], frames.length, false ) ][ 0 ], entity[ 0 ] >> 16, entity[ 1 ] >> 16 );

		// Bit 2, set when the actor is killed: play the death overlay
		if( 0 != ( entity[ 9 ] & 2 ) ) {

			short[] overlayFrames;
			int animLoopTimer = entity[ 17 ];
			// The overlay plays once over 1000 ms of index 17. For example, 8 frames at 500 ms
			// shows frame 4. The modulo keeps exactly 1000 in range, and past 1000 the overlay is
			// switched off.
			drawSprite( g, ( overlayFrames = animations[ 29 ][ 0 ] )[ ( animLoopTimer * overlayFrames.length / 1000 ) % overlayFrames.length], entity[ 0 ] >> 16, entity[ 1 ] >> 16 );

			// After 1000 ms the actor is hidden
			if( 1000 < animLoopTimer ) setVisible( entity, false );
		}
	}

	private static void savePosition( int[] entity ) {
		// Keep previous position for further processing
		entity[ 4 ]	= entity[ 0 ];
		entity[ 5 ]	= entity[ 1 ];
		entity[ 6 ]	= entity[ 3 ];
	}

	/**
	 * The duration is in milliseconds and ">> RATE_SHIFT" (10) divides by 1024, so rates are per 1024 ms.
	 * Braking is twice as fast as speeding up. For example, 16 ms of speeding up adds 16 * 6553600
	 * >> 10 = 102400 (1.5625 in 16.16). The product duration * 13107200 fits in an int only while
	 * duration stays at or below 163.
	 */
	private static void applyMovement( int[] entity, int duration ) {
		// Check movement acceleration
		int speed	= entity[ 10 ];

		// Math.max and Math.min clamp at the target speed in index 11, so a long frame never
		// overshoots it.
		if( speed > entity[ 11 ] ) {
			speed = Math.max( entity[ 11 ], speed - ( duration * 13107200 >> RATE_SHIFT ) );
		} else if( speed < entity[ 11 ] ) {
			speed = Math.min( entity[ 11 ], speed + ( duration * 6553600 >> RATE_SHIFT ) );
		}

		entity[ 10 ] = speed;

		// No movement
		boolean	move = ( 0 != ( entity[ 10 ] ) );
		if( ! move ) return;

		// Calculate step distance
		int angle = entity[ 3 ];
		// At 3276800 and 16 ms the step is 51200, about 0.78 pixel. The x axis uses the angle
		// shifted by a quarter turn, which makes it the cosine.
		speed = ( entity[ 10 ] * duration ) >> RATE_SHIFT;

		entity[ 0 ] +=  fixedMul( speed, fixedSin( angle + 102944 ) ); // quarter turn (PI / 2 in 16.16)
		entity[ 1 ] += fixedMul( speed, fixedSin( angle ) );

		syncLastPosition( entity );
	}

	/**
	 * Turns at most 0x40000 per 1024 ms toward targetAngle, and never past it. For example, 16 ms
	 * gives 4096. It returns false only when already aligned, and followRoad uses that to switch to
	 * full speed.
	 */
	private static boolean turnTowards( int[] entity, int durationMillis, int targetAngle ) {
		int turn,
			maxTurn,
			currentAngle = entity[ 3 ],
			diff = angleDifference( currentAngle, targetAngle );

		// Try to get the shortest path rotating by angle
		if( diff < 0 ) {
			maxTurn = 0x40000 * durationMillis >> RATE_SHIFT;
			turn = Math.min( maxTurn, -diff );
			currentAngle += turn;
		} else if( diff > 0 ) {
			maxTurn = 0x40000 * durationMillis >> RATE_SHIFT;
			turn = Math.min( maxTurn, diff );
			currentAngle -= turn;
		} else {
			// Directions match, no need to rotate
			return false;
		}

		// Keep the direction inside a full turn (2 * PI in 16.16)
		currentAngle = floorMod( currentAngle, 411776 );
		entity[ 3 ] = currentAngle;
		return true;
	}

	/**
	 * Tries four compass points around obj. The gap is first obj's stat 4 plus entity's stat 3,
	 * then both stat 3 values. The entity is moved to each candidate while testing and stays at
	 * the last one tried, even on failure. A spot counts as free when findNeighbour finds nothing.
	 */
	private static boolean findFreeSpot( int[] obj, int[] entity, int[] outPos ) {
		int length,
			distance = actorStats[ entity[ 8 ] ][ 3 ];
		int x, y;
		for( int i = 0; i < 2; ++i )
		{
			length = 0;
			switch( i )
			{
				case 0:
					length = actorStats[ obj[ 8 ] ][ 4 ] + distance;
				break;
				case 1:
					length = actorStats[ obj[ 8 ] ][ 3 ] + distance;
				break;
			}

			for( int j = 0; j < 4; ++j ) {
				x = obj[ 0 ];
				y = obj[ 1 ];
				switch( j ) {
					case 0: x += length; break;
					case 1: y += length; break;
					case 2: x -= length; break;
					case 3: y -= length; break;
				}

				// Try to occupy the position
				entity[ 0 ] = x;
				entity[ 1 ] = y;

				if( null == findNeighbour( entity, 64, 1 ) ) {
					outPos[ 0 ] = x;
					outPos[ 1 ] = y;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Mode 0 and type 11 never shoot. Type 12 draws objects of type 6, every other type draws type
	 * 4.
	 */
	private static int[] acquireBullet( int[] shooter ) {
		if( 0 == shooter[ 16 ] ) return null;

		// Get bullet type
		switch( shooter[ 7 ] ) {
			case 11: return null;

			default: return findObjectByType( 12 == shooter[ 7 ] ? 6 : 4 );
		}
	}

	private static void prepareAttack( int[] bullet, int[] dst ) {
		if( null == bullet ) return;

		resetActor( bullet );
		setPosition( bullet, dst[ 0 ], dst[ 1 ] );
		setVisible( bullet, true );

		// Type-6 bullets start on animation 0, all others on 2.
		setAnimation( bullet, 6 == bullet[ 7 ] ? 0 : 2 );
	}

	/**
	 * gear stays within 0..limit, and limit is 5, or 6 when flag 0x200 is set, so gearSpeeds
	 * needs at least limit + 1 entries. While busy both steps report true without moving.
	 */
	private static boolean shiftGearUp() {
		if( isBusy() ) return true;

		int limit = 0 == ( vehicle[ 9 ] & 0x200 ) ? 5 : 6;

		int index = gear;
		if( index < limit )
		{
			gear = ++index;

			// Next gear: set its target speed [11]
			vehicle[ 11 ] = gearSpeeds[ index ];
			autoTurning = false;
			return true;
		}

		return false;
	}

	private static boolean shiftGearDown() {
		if( isBusy() ) return true;

		int index = gear;
		if( index > 0 )
		{
			gear = --index;

			// Next gear: set its target speed [11]
			vehicle[ 11 ] = gearSpeeds[ index ];
			// Stepping back down to 0 starts a single automatic turn: a 1000 ms delay and a half turn
			// stored in autoTurnLeft. shiftGearUp clears autoTurning again.
			if( !autoTurning && 0 == gear ) {
				autoTurning = true;
				autoTurnDelay = 1000;
				autoTurnLeft = 205888; // PI in 16.16
			}

			return true;
		}

		return false;
	}

	/**
	 * Busy only once a started automatic turn has let its delay run down to 0.
	 */
	private static boolean isBusy() {
		return ( autoTurning && autoTurnDelay == 0 );
	}

	private static void followRoad( int[] actor, int durationMillis ) {
		savePosition( actor );

		switch( actor[ 16 ] ) {
			case 0:
			case 1:
			case 3:
				// Stop
				actor[ 11 ]	= 0;

				break;
			case 2:
				// Stop
				actor[ 11 ]	= 0;

				// Follow the direction tile underfoot
				int desiredAngle = angleFor( actor[ 0 ], actor[ 1 ] );
				if( Integer.MIN_VALUE != desiredAngle ) {
					// The way ahead is free
					if( canReach( actor, actor[ 3 ] ) ) {
						// Accelerate
						actor[ 11 ]	= 1638400;

						// Turn to it; full speed once aligned
						if( ! turnTowards( actor, durationMillis, desiredAngle ) ) {
							actor[ 11 ]	= 3276800;
						}

						// Keep the tile's direction index (angleIndex) in [19]
						actor[ 19 ] = angleIndex;
					}
				}

				break;
		}

		// Update physics
		applyMovement( actor, durationMillis );
	}

	private static boolean canReach( int[] entity, int angle ) {
		// Check possible collisions
		int distance = actorStats[ entity[ 8 ] ][ 3 ] >> 2;
		int x = entity[ 0 ] + fixedMul( distance, fixedSin( angle + 102944 ) );
		int y = entity[ 1 ] + fixedMul( distance, fixedSin( angle ) );
		return canPlaceAt( entity, x, y );
	}

	private static void markDestroyed( int[] actor ) {
		actor[ 9 ] |= 0x60;
		setVisible( actor, false );
	}

	/**
	 * Index 20 is the hunting state: 0 searches, 1 chases the entity whose slot is in index 21,
	 * with -1 meaning none. Modes 0 and 3 skip AI and only run locomotion.
	 */
	private static void updateBehavior( int[] actor, int durationMillis ) {
		int mode;

		// Update AI
		if( 3 == ( mode = actor[ 16 ] ) ||
			0 == mode ) {
			// Update locomotion
			updateEntity( actor, durationMillis );
			return;
		}

		switch( actor[ 20 ] ) {
			case 0:
				// Search for target
				followRoad( actor, durationMillis );

				int[] controlled = getControlledActor();
				if( controlled[ 18 ] == actor[ 18 ] ) break;

				// A nonzero value in bits 0..1 of index 9 marks an entity that can no longer be
				// targeted. The same test drops a locked target below. 0x1e0000 is 30 << 16.
				if( 0 == ( controlled[ 9 ] & 3 ) &&
					0 != findThreshold( actor[ 18 ] ) ) {
					// Start hunting
					setTarget( actor, controlled, 0x1e0000 );
				}

				break;
			case 1:
				// Check for locked entity state
				if( -1 == actor[ 21 ] || 0 != ( entities[ actor[ 21 ] ][ 9 ] & 3 ) ) {
					// Clear existing target
					actor[ 20 ]	= 0;
					actor[ 21 ]	= -1;
					actor[ 9 ]	&= ~0x10000;

					break;
				}

				int[] aim = entities[ actor[ 21 ] ];
				int distance = chebyshevDistance( actor, aim );

				// Save position in case of collision
				savePosition( actor );

				switch( actor[ 16 ] ) {
					case 0: case 3:
						// Stop
						actor[ 11 ]	= 0;
						break;
					case 1:
						// Stop
						actor[ 11 ]	= 0;

						// Target out of range
						if( actor[ 19 ] < distance ) {
							setAnimation( actor, 2 );
							break;
						}

						// Check for cooldown between attacks
						if( actor[ 17 ] < 1000 ) break;

						int[] bullet;
						if( ( bullet = acquireBullet( actor ) ) != null ) {
							// freeSpot is reused as scratch output for the spawn spot.
							if( findFreeSpot( actor, bullet, freeSpot ) ) {
								// Place
								prepareAttack( bullet, freeSpot );

								// Send it to the target
								startPursuit( bullet, entities[ actor[ 21 ] ] );
							}
						}

				                setAnimation( actor, 0 );
						break;
					case 2:
						// Stop
						actor[ 11 ]	= 0;

						// Not quite there yet
						if( distance < actor[ 19 ] ) {
							setAnimation( actor, 1 );
							break;
						}

						// Try to reach the target
						int angle = fixedAngle( aim[ 0 ] - actor[ 0 ], aim[ 1 ] - actor[ 1 ] );
						if( Integer.MIN_VALUE != angle ) {
							// Accelerate
							actor[ 11 ]	= Math.max( 3276800, fixedMul( aim[ 10 ], 78643 ) );

							// Adjust speed if too fast
							actor[ 11 ] = Math.min( actor[ 11 ], speedTable[ actorStats[ actor[ 8 ] ][ 5 ] ][ 5 ] );

							// Aim target
							turnTowards( actor, durationMillis, angle );
						}

						break;
				}

				// Update physics
				applyMovement( actor, durationMillis );
				break;
		}
	}

	private static void setTarget( int[] hunter, int[] target, int distance ) {
		// Update status
		hunter[ 20 ]	= 1;
		hunter[ 21 ]	= target[ 14 ];
		hunter[ 19 ]	= distance;
		// A hunter is not respawned away from its chase; losing the target clears the flag again.
		hunter[ 9 ]	|= 0x10000;
                setAnimation( hunter, 2 );
	}

	/**
	 * Only a searching actor in modes 1 or 2 is retargeted; an actor already hunting keeps its
	 * lock.
	 */
	private static void updateTargetLock( int[] hunter, int[] target ) {
		// Skip modes 0 and 3 and actors already hunting (state 1)
		int	state = hunter[ 20 ],
			mode = hunter[ 16 ];
		if( 3 == mode ||
			0 == mode ||
			1 == state ) return;

		setTarget( hunter, target, 0x1e0000 );
	}


	/**
	 * Resets player stats
	 */
	private static void resetStats() {
                missionKills = 0;
                questEarnings = 0;
                questCarsTaken = 0;
        }

	/**
	 * Adds cash to player balance
	 */
	private static void addCash( int amount ) {

                // The message shows the signed amount before clamping. Only gains add to questEarnings,
                // and the balance never ends below 0.
                coins += amount;

                addMessage( ( ( 0 > amount ) ? "-" : "" ) + "$" + Math.abs( amount ) );
                if( 0 < amount ) {
                    questEarnings += amount;
                }

                coins = Math.max( coins, 0 );
	}

	// --------------------------------------------
	// -------------------- QUESTS ----------------
	// --------------------------------------------

	/**
	 * Column 0 is the quest state and starts at 0. Column 1 indexes texts. States: 1 reset, 2
	 * active, 4 finished.
	 */
	private static void loadQuests( DataInputStream file ) throws IOException {

		quests = new int[ file.readShort() ][ 3 ];

		// Read quest data
		for ( int i = 0; i < quests.length; i++ ) {

			quests[ i ][ 1 ] = file.readInt();
			quests[ i ][ 2 ] = file.readInt();
		}


	}

	
	private static boolean activateQuest( int questIndex ) {

		// Active and finished quests are refused, so re-activating an active quest needs
		// resetQuest first.
		if( quests[ questIndex ][ 0 ] >= 2 ) {
			return false;
		}
				
		quests[ questIndex ][ 0 ] = 2;
		
		startQuest( questIndex );
		
		return true;
	}
	
	private static boolean resetQuest( int questIndex ) {

		if( !isQuestInProgress( questIndex ) ) {
			return false;
		}

		quests[ questIndex ][ 0 ] = 1;
		return true;
	}

	/**
	 * Any state above 1 counts, which includes finished (4). That lets resetQuest reopen a
	 * finished quest, and lets refreshQuests run both startQuest and runQuestFollowUp for it.
	 */
	private static boolean isQuestInProgress( int questIndex ) {

		if( 1 < quests[ questIndex ][ 0 ] ) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isQuestFinished( int questIndex ) {
		if( 4 == quests[ questIndex ][ 0 ] ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the first quest in state 2, or -1 if none.
	 */
	private static int findActiveQuest() {

		for( int i = 0; i < quests.length; i++ ) {
			if( quests[ i ][ 0 ] == 2 ) {
				return i;
			}
		}

		return -1;
	}


	private static void refreshQuests() {

		// rebuildingQuests stays set only while the level's quest entities are being rebuilt.
		rebuildingQuests = true;

		for( int i = 0; i < scriptTimers.length; i++ ) {
			scriptTimers[ i ] = 0;
		}

		// Reset the entities of each quest of the current level
		for( int i = 0; i < quests.length; i++ ) {
			switch( areaIndex ) {
			case 0: {
				switch( i ) {
				case 1: {
					setEntityVisible( 7, false );
					addEntityFlags( 7, 4096 );
					setEntityVisible( 12, false );
					setEntityVisible( 13, false );
				} break;
				case 3: {
					setEntityVisible( 7, false );
				} break;
				case 4: {
					setEntityVisible( 25, false );
					setEntityVisible( 12, false );
					setEntityVisible( 13, false );
					setEntityVisible( 19, false );
					setEntityVisible( 20, false );
					setEntityVisible( 7, false );
				} break;
				case 5: {
					setEntityVisible( 30, false );
					setEntityVisible( 31, false );
					setEntityVisible( 12, false );
					setEntityVisible( 13, false );
					setEntityVisible( 19, false );
					setEntityVisible( 20, false );
					setEntityVisible( 7, false );
				} break;
				}
			} break;
			case 1: {
				switch( i ) {
				case 8: {
					setEntityVisible( 7, false );
					setEntityVisible( 12, false );
					setEntityVisible( 14, false );
					setEntityVisible( 13, false );
				} break;
				case 9: {
					setEntityVisible( 7, false );
					setEntityVisible( 12, false );
					setEntityVisible( 14, false );
					setEntityVisible( 13, false );
					setEntityVisible( 16, false );
					setEntityVisible( 18, false );
					setEntityVisible( 20, false );
				} break;
				case 10: {
					setEntityVisible( 7, false );
				} break;
				case 11: {
					setEntityVisible( 28, false );
				} break;
				}
			} break;
			}
		}
		
		// Detectar quests 'completadas'
		// Activar automaticamente las InProgress (al Re-Iniciar nivel)
		for( int i = 0; i < quests.length; i++ ) {
			if( isQuestInProgress( i ) ) {
				// Setup objectives
				startQuest( i );
			}
			if( isQuestFinished( i ) ) {
				// Ativar objectivos adicionales
				runQuestFollowUp( i );
			}
		}

		// Starting quest of each level
		switch( areaIndex ) {
		case 0: {
			freeService = false;
			if( !isQuestFinished( 0 ) && !isQuestInProgress( 0 ) ) {
				// The opening quest of level 0 depends on playTutorial.
				activateQuest( playTutorial ? 0 : 1 );
			}
		} break;

		case 1: {
			if( isQuestFinished( 6 ) ) {
				activateQuest( 7 );
			}
		} break;
		}
		
		rebuildingQuests = false;
	}

	private static void failQuest( int questIndex ) {
		switch( areaIndex ) {
		case 0: {
			switch( questIndex ) {
			case 0: {
				settleQuest( false );
			} break;
			case 1: {
				settleQuest( false );
				setEntityVisible( 12, false );
				setEntityVisible( 13, false );
				setEntityVisible( 7, false );
			} break;
			case 2: {
				settleQuest( false );
				setEntityVisible( 19, false );
				setEntityVisible( 20, false );
				setEntityVisible( 7, false );
				boxShown[ 8 ] = false;

				if( !hasEntityFlag( 0, 2 ) ) {
					startTimedReturn( 0, 836, 594, 3000 );
				}
			} break;
			case 3: {
				settleQuest( false );
				removeEntityFlags( 12, 4 );
				removeEntityFlags( 13, 4 );
				removeEntityFlags( 19, 4 );
			} break;
			case 4: {
				settleQuest( false );
				setEntityVisible( 12, false );
				setEntityVisible( 13, false );
				setEntityVisible( 19, false );
				setEntityVisible( 20, false );
				setEntityVisible( 7, false );
				
				if( !hasEntityFlag( 0, 2 ) ) {
					startTimedReturn( 0, 836, 594, 3000 );
				}
			} break;
			case 5: {
				settleQuest( false );
				setEntityVisible( 30, false );
				setEntityVisible( 31, false );
				setEntityVisible( 12, false );
				setEntityVisible( 13, false );
				setEntityVisible( 19, false );
				setEntityVisible( 20, false );
				setEntityVisible( 7, false );
			} break;
			case 6: {
				settleQuest( false );
			} break;
			}
		} break;
		case 1: {
			switch( questIndex ) {
			case 7: {
				settleQuest( false );
			} break;
			case 8: {
				settleQuest( false );
				setEntityVisible( 7, false );
				setEntityVisible( 12, false );
				setEntityVisible( 14, false );
				setEntityVisible( 13, false );
			} break;
			case 9: {
				settleQuest( false );
				setEntityVisible( 7, false );
				setEntityVisible( 14, false );
				setEntityVisible( 13, false );
				setEntityVisible( 16, false );
				setEntityVisible( 18, false );
				setEntityVisible( 20, false );
			} break;
			case 10: {
				settleQuest( false );
				setEntityVisible( 7, false );
				setEntityVisible( 16, false );
				setEntityVisible( 14, false );
				setEntityVisible( 13, false );
			} break;
			case 11: {
				settleQuest( false );
				setEntityVisible( 16, false );
				setEntityVisible( 18, false );
				setEntityVisible( 14, false );
				setEntityVisible( 13, false );
			} break;
			}
		} break;
		}

		// Nothing is re-activated while the active object is in mode 3.
		if( 3 == getControlledActor()[ 16 ] ) return;

		// Restart the same quest
		resetQuest( questIndex );
		activateQuest( questIndex );
	}
                
	private static void startQuest( int questIndex ) {
		switch( areaIndex ) {
		case 0: {
			switch( questIndex ) {
			case 0: {
				if( !isQuestFinished( 0 ) ) {
					setTimer( 1, 2000 );
				}
			} break;
			case 1: {
				if( !isQuestFinished( 1 ) ) {
					setTimer( 1, 2000 );
					questTargetCount = 0;
				}
			} break;
			case 2: {
				bossAlive = true;
				questTargetCount = 0;
				if( !isQuestFinished( 2 ) ) {
					setTimer( 1, 4000 );
				}
			} break;
			case 3: {
				questTargetCount = 0;
				if( !isQuestFinished( 3 ) ) {
					setTimer( 1, 2000 );
				}
			} break;
			case 4: {
				questTargetCount = 0;
				if( !isQuestFinished( 4 ) ) {
					setTimer( 1, 4000 );
				}
			} break;
			case 5: {
				questTargetCount = 0;
				if( !isQuestFinished( 5 ) ) {
					setTimer( 1, 3000 );
				}
			} break;
			case 6: {
				questTargetCount = 0;
				if( !isQuestFinished( 6 ) ) {
					setTimer( 1, 2000 );
				}
			} break;
			}
		} break;
		case 1: {
			switch( questIndex ) {
			case 7: {
				questTargetCount = 0;
				if( !isQuestFinished( 7 ) ) {
					setTimer( 1, 1000 );
				}
			} break;
			case 8: {
				questTargetCount = 0;
				if( !isQuestFinished( 8 ) ) {
					setTimer( 1, 2000 );
				}
			} break;
			// Quests 9 and 10 route entity 7 instead of starting a timer.
			case 9: {
				questTargetCount = 0;
				if( !isQuestFinished( 9 ) ) {
					setEntityVisible( 7, true );
					setRoute( 7, 0 );
					addEntityFlags( 7, 4100 );
				}
			} break;
			case 10: {
				questTargetCount = 0;
				if( !isQuestFinished( 10 ) ) {
					moveEntityTo( 7, 639, 800 );
					setRoute( 7, 0 );
					addEntityFlags( 7, 4 );
				}
			} break;
			case 11: {
				questTargetCount = 0;
				if( !isQuestFinished( 11 ) ) {
					scriptTimers[ 1 ] = 0;
					setTimer( 0, 2000 );
				}
			} break;
			}
		} break;
		}
	}

	/**
	 * Each finished quest opens the next one. Quest 11 ends level 1 through startTransition. A
	 * vehicleIndex of -1 means no slot flag to clear.
	 */
	private static void runQuestFollowUp( int questIndex ) {
		switch( areaIndex ) {
		case 0: {
			switch( questIndex ) {
			case 0: {
				showBox( 2 );
				if ( vehicleIndex != -1 )
					removeEntityFlags( vehicleIndex, 256 );
				activateQuest( 1 );
			} break;
			case 1: {
				if ( vehicleIndex != -1 )
					removeEntityFlags( vehicleIndex, 256 );
				activateQuest( 2 );
				setEntityVisible( 7, false );
			} break;
			case 2: {
				if ( vehicleIndex != -1 )
					removeEntityFlags( vehicleIndex, 256 );
				setEntityVisible( 7, false );
				activateQuest( 3 );
			} break;
			case 3: {
				if ( vehicleIndex != -1 )
					removeEntityFlags( vehicleIndex, 256 );
				activateQuest( 4 );
			} break;
			case 4: {
				settleQuest( true );
				activateQuest( 5 );
				setEntityVisible( 7, false );
			} break;
			case 5: {
				settleQuest( true );

				activateQuest( 6 );
			} break;
			}
		} break;
		case 1: {
			switch( questIndex ) {
			case 7: {
				activateQuest( 8 );
			} break;
			case 8: {
				if ( vehicleIndex != -1 )
					removeEntityFlags( vehicleIndex, 256 );
				setEntityVisible( 7, false );
				activateQuest( 9 );
			} break;
			case 9: {
				if ( vehicleIndex != -1 )
					removeEntityFlags( vehicleIndex, 256 );
				setEntityVisible( 7, false );
				activateQuest( 10 );
			} break;
			case 10: {
				if ( vehicleIndex != -1 )
					removeEntityFlags( vehicleIndex, 256 );
				setEntityVisible( 7, false );
				activateQuest( 11 );
			} break;
			case 11: {
				if ( vehicleIndex != -1 )
					removeEntityFlags( vehicleIndex, 256 );
				setEntityVisible( 7, false );

				startTransition( true );
			} break;
			}
		} break;
		}
	}


	/**
	 * Lets every entity of type 3, 5, 6 or 7 react to the given mover; type 3
	 * only when the mover is within 70 units (16.16 fixed point) on both axes.
	 */
	private static void alertNearby(int[] mover) {
		for (int idx = 0; idx < activeEntityCount; idx++) {
			int[] block;
			switch ((block = activeEntities[idx])[7]) {
			case 5:
			case 7:
				checkTarget(block, mover);
				break;

			case 6:
				checkTarget(block, mover);
				break;

			case 3:
				if (Math.max(Math.abs(block[0] - mover[0]),
						Math.abs(block[1] - mover[1])) <= 0x460000) {
					fleeFrom(block, mover);
				}
				break;
			}
		}
	}

	/**
	 * Maps the direction tile under a 16.16 fixed-point position to an angle in
	 * 16.16 fixed-point radians.
	 * 
	 * @param x
	 *            x-axis position
	 * @param y
	 *            y-axis position
	 * @return the angle, or Integer.MIN_VALUE if the tile is no direction tile
	 */
	private static int angleFor(int x, int y) {
		switch (angleIndex = tileAt(x >> 16, y >> 16) - 10) {
		case 0:
			return 0;

		case 1:
			return 205888;

		case 2:
			return 102944;

		case 3:
			return 308832;

		case 4:
			return 51472;

		case 5:
			return 154416;

		case 6:
			return 360304;

		case 7:
			return 257360;

		default:
			return Integer.MIN_VALUE;
		}
	}

	/**
	 * Checks whether an actor can be placed at a specific position. The actor
	 * must stay more than its actorStats column 4 away from entities of type 2,
	 * on both axes, and must not overlap
	 * entities of types 8, 9, 10 and 12.
	 * 
	 * @param actor
	 *            array of actor attributes
	 * @param x
	 *            x-axis position
	 * @param y
	 *            y-axis position
	 * @return true if there is space for the actor
	 */
	private static boolean canPlaceAt(int[] actor, int x, int y) {
		for (int idx = 0; idx < activeEntityCount; idx++) {
			int[] other;
			int savedX;
			int savedY;
			if (actor != (other = activeEntities[idx])) {
				switch (other[7]) {
				case 2:
					if (Math.abs(x - other[0]) < actorStats[actor[8]][4]
							&& Math.abs(y - other[1]) < actorStats[actor[8]][4]) {
						return false;
					}
					break;
				case 8:
				case 9:
				case 10:
				case 12:
					boolean collides;
					savedX = actor[0];
					savedY = actor[1];
					actor[0] = x;
					actor[1] = y;
					collides = collidesWith(actor, other);
					actor[0] = savedX;
					actor[1] = savedY;
					if (collides) {
						return false;
					}
					break;
				default:
					break;
				}
			}
		}
		return true;
	}

	/**
	 * Computes the offset of the given slot on the square ring of the given
	 * radius into slotOffsetX and slotOffsetY.
	 * 
	 * @param slot
	 *            index of the slot on the ring
	 * @param radius
	 *            radius of the ring
	 * @return false if the slot is past the last one of the ring
	 */
	private static boolean computeSlotOffset(int slot, int radius) {
		if (slot >= radius * 4 << 1) {
			return false;
		}
		int dir = slot % 4;
		slotOffsetX = radius * ringSideDirs[dir][0];
		slotOffsetY = radius * ringSideDirs[dir][1];
		int step;
		int sideOffset = ((step = slot / 4 + 1) % 2 == 0 ? 1 : -1) * (step / 2);
		slotOffsetX += sideOffset * ringStepDirs[dir][0];
		slotOffsetY += sideOffset * ringStepDirs[dir][1];
		return true;
	}

	/**
	 * Loads the weapon table from a {@link DataInputStream}: a short count,
	 * then for each weapon two shorts and two ints, stored in columns 1 to 4.
	 * 
	 * @param stream
	 *            the stream to read from
	 */
	private static void loadWeapons(DataInputStream stream) throws IOException {
		weapons = new int[stream.readShort()][5];
		for (int idx = 0; idx < weapons.length; idx++) {
			weapons[idx][1] = stream.readShort();
			weapons[idx][2] = stream.readShort();
			weapons[idx][3] = stream.readInt();
			weapons[idx][4] = stream.readInt();
		}
	}

	/**
	 * Collects the entities of other teams that are visible and within reach,
	 * best scored first, and returns column 14 of the one chosen by targetCycle.
	 * 
	 * @return column 14 of the chosen entity, or -1 if there is none
	 */
	private static int pickTarget() {
		targetCandidates.removeAllElements();
		while (true) {
			int bestVal = 0;
			int[] best = null;
			for (int idx = 0; idx < activeEntityCount; idx++) {
				int[] enemy;
				if ((enemy = activeEntities[idx])[18] != player[18] && !targetCandidates.contains(enemy)) {
					int baseRange = mapCols * tileWidthFixed + mapRows * tileHeightFixed;
					int range = 0;
					if (enemy[21] == player[14]) {
						switch (enemy[7]) {
						case 3:
						case 4:
							range = baseRange * 3;
							break;
						case 5:
						case 6:
						case 7:
							range = baseRange << 2;
							break;
						case 8:
						case 10:
							range = baseRange;
							break;
						case 11:
						case 12:
							range = baseRange << 1;
							break;
						default:
							break;
						}
					} else {
						switch (enemy[7]) {
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 10:
						case 11:
						case 12:
							range = baseRange;
							break;
						default:
							break;
						}
					}
					int score;
					if (range > 0 && 0 != (enemy[9] & 3)) {
						score = 0;
					} else {
						score = range - Math.max(Math.abs(enemy[0] - player[0]),
								Math.abs(enemy[1] - player[1]));
					}
					if (score > bestVal && isOnScreen(enemy[0] >> 16, enemy[1] >> 16)) {
						bestVal = score;
						best = enemy;
					}
				}
			}
			if (best == null) {
				break;
			}
			targetCandidates.addElement(best);
		}
		if (0 != targetCandidates.size()) {
			return ((int[]) targetCandidates.elementAt(targetCycle % targetCandidates.size()))[14];
		}
		return -1;
	}

	private static void resetGameState() {
		gameInProgress = false;
		playerName = texts[75];
		bestScore = 0;
		coins = 0;
		gameOver2 = false;
		totalTakedowns = 0;
		totalCarsTaken = 0;
		resetStats();
		for (int idx = 0; idx < heat.length; idx++) {
			heat[idx] = 0;
		}
		for (int idx = 0; idx < quests.length; idx++) {
			quests[idx][0] = 1;
		}
		previousIndex = -1;
		areaIndex = 0;
		(cachedSave = new byte[2])[areaIndex] = 1;
		rebuildingQuests = false;
		savedSlots = null;
		playTutorial = false;
		for (int idx = 0; idx < boxShown.length; idx++) {
			boxShown[idx] = false;
		}
		clearSlotDirty();
	}

	/**
	 * @return <code>!gameInProgress</code>
	 */
	private static boolean noGameStarted() {
		if (!gameInProgress) {
			return true;
		}
		return false;
	}

	private static void setMenuItems(int[] items) {
		menuItems = items;
		selectedIndex = 0;
		menuTopRow = 0;
		menuRowCount = 0;
	}

	private static void drawMenuList(Graphics graphics, int x, int y, int w, int h) {
		if (null == menuItems) {
			return;
		}
		int rowSpacing = 12;
		int totalHeight = menuItems.length * rowSpacing;
		menuRowCount = menuItems.length;
		for (int row = 0; row < menuRowCount; row++) {
			String label = texts[menuItems[row]];
			int rowY = y + (h - totalHeight) / 2 + (row - menuTopRow) * rowSpacing;
			if (selectedIndex == row) {
				graphics.setColor(0xbfb400);
				graphics.fillRect(x, rowY, w, rowSpacing);
			}
			drawText(graphics, label, 0, x + (w >> 1), rowY + 6, 3);
		}
	}

	/**
	 * @param graphics
	 * @param leftLabel
	 *            label in the bottom left corner, omitted if null
	 * @param rightLabel
	 *            label in the bottom right corner, omitted if null
	 */
	private static void drawTitleAndFooter(Graphics graphics, String leftLabel, String rightLabel) {
		if (null != leftLabel) {
			drawText(graphics, leftLabel, 0, 2, 160, 36);
		}
		if (null != rightLabel) {
			drawText(graphics, rightLabel, 0, 126, 160, 40);
		}
	}

	private static int handleMenuListKey(int key) {
		if (demoPrompt && !paused && !alertActive) {
			if (!demoTimerOn) {
				if (key == 8) {
					demoPrompt = false;
					buyBeforeDemo = false;
					demoTimedOut = false;
					demoTimerOn = true;
					demoStartTime = System.currentTimeMillis();
				} else if (key == 7) {
					demoPrompt = false;
					title = " ";
					dialogTextId = 177;
					dialogLeftLabelId = 8;
					dialogRightLabelId = 9;
					changeState(8, false);
					buyBeforeDemo = true;
					demoTimedOut = false;
				}
			} else if (key == 8) {
				setMusicPlaying(false);
				GameMidlet.midlet.kill_midlet();
				GameMidlet.midlet.notifyDestroyed();
			} else if (key == 7) {
				demoPrompt = false;
				title = " ";
				dialogTextId = 177;
				dialogLeftLabelId = 8;
				dialogRightLabelId = 9;
				changeState(8, false);
				demoTimedOut = true;
				buyBeforeDemo = false;
			}
			return -1;
		}
		if (null == menuItems) {
			return -1;
		}
		if (0 == menuItems.length) {
			return -1;
		}
		if (0 == menuRowCount) {
			return -1;
		}
		if (key == 2) {
			selectedIndex++;
		} else if (key == 0) {
			selectedIndex--;
		} else {
			if (key == 4 || key == 7) {
				chosenMenuTopRow = menuTopRow;
				return chosenItem = menuItems[selectedIndex];
			}
			if (key == 8 || key == 9) {
				return 23;
			}
		}
		if (selectedIndex < 0) {
			selectedIndex = 0;
		} else if (selectedIndex > menuItems.length - 1) {
			selectedIndex = menuItems.length - 1;
		}
		if (selectedIndex < menuTopRow) {
			menuTopRow = selectedIndex;
		}
		if (selectedIndex >= menuRowCount) {
			menuTopRow = selectedIndex - (menuRowCount - menuTopRow - 1);
		}
		return -1;
	}

	/**
	 * Creates and returns a int[] without some value.
	 * 
	 * @param source source int array
	 * @param value value to remove
	 * @return new array with the elements of source, where all
	 * int values 'value' were removed.
	 */
	private static int[] removeValue(int[] source, int value) {
		int count = 0;
		for (int idx = 0; idx < source.length; idx++) {
			if (value != source[idx]) {
				count++;
			}
		}
		int[] result = new int[count];
		int pos = 0;
		for (int idx = 0; idx < source.length; idx++) {
			if (value != source[idx]) {
				result[pos++] = source[idx];
			}
		}
		return result;
	}

	private static void drawScreenFrame(Graphics graphics, String label) {
		graphics.setColor(7294602);
		graphics.fillRect(0, 0, 128, 160);
		graphics.setColor(0);
		graphics.fillRect(0, 148, 128, 12);
		if (null != label) {
			graphics.setColor(4866895);
			graphics.fillRect(4, 14, 120, 12);
			drawText(graphics, label, 0, 64, 20, 3);
		}
	}

	private static void layoutMessage() {
		layoutText(lastMessage, 0, 105, null == title ? 129 : 112);
	}

	private static void clearMessages() {
		wrappedLines = null;
		lastMessage = null;
	}

	private static void drawTextScreen(Graphics graphics) {
		drawScreenFrame(graphics, title);
		drawWrappedLines(graphics, 9, title == null ? 14 : 31);
		drawScrollBar(graphics, 117, 32, 4, 110, 0xffffff);
		drawTitleAndFooter(graphics, topIndex < lineCount - linesPerPage ? texts[6] : null, texts[10]);
	}

	private static void handleTextScreenKey(int key) {
		if (scrollPage(key, false)) {
			return;
		}
		if (key == 8 || key == 9) {
			enterState(4, false);
		}
		if (key == 7) {
			scrollPage(2, false);
		}
	}

	private static void layoutText(String text, int x, int width, int height) {
		wrappedLines = wrapText(text, width);
		wrappedTextColor = 0;
		lineCount = wrappedLines.size();
		topIndex = 0;
		lastLine = Math.min(lineCount, topIndex + height / lineHeight);
		linesPerPage = height / lineHeight;
	}

	private static void drawWrappedLines(Graphics graphics, int x, int y) {
		int lh = lineHeight;
		for (int idx = topIndex; idx < Math.min(lastLine, lineCount); idx++) {
			drawText(graphics, (String) wrappedLines.elementAt(idx), wrappedTextColor, x, y + (idx - topIndex) * lh, 20);
		}
	}

	private static void drawScrollBar(Graphics graphics, int x, int y, int w, int h, int color) {
		if (lastLine - topIndex == lineCount) {
			return;
		}
		int redLevel = interpolate(redOf(0), redOf(color), 0, 0xff, 0x80);
		int greenLevel = interpolate(greenOf(0), greenOf(color), 0, 0xff, 0x80);
		int blueLevel = interpolate(0, color & 0xff, 0, 0xff, 0x80);
		graphics.setColor(((redLevel & 0xff) << 16) | ((greenLevel & 0xff) << 8) | (blueLevel & 0xff));
		graphics.fillRect(x, y, w, h);

		int pageIdx = topIndex / linesPerPage;
		int maxPages = (lineCount - 1) / linesPerPage + 1;
		graphics.setColor(color);
		graphics.fillRect(x, y + h * pageIdx / maxPages, w, h / maxPages);
	}

	/**
	 * Scrolls the text one page up (action 0) or down (action 2).
	 * 
	 * @param action The scroll action to perform.
	 * @param wrap Not used.
	 * @return <code>true</code> only if the page was scrolled.
	 */
	private static boolean scrollPage(int action, boolean wrap) {
		switch (action) {
		case 0:
			if (topIndex > 0) {
				lastLine = (topIndex -= linesPerPage) + linesPerPage;
				return true;
			}
			break;

		case 2:
			if (topIndex < lineCount - linesPerPage) {
				lastLine = (topIndex += linesPerPage) + linesPerPage;
				return true;
			}
			break;

		case 1:
		default:
			return false;
		}
		return false;
	}

	/**
	 * Sets up the menu from the array normalItems or altItems (depending on
	 * gameOver state) and updates its toggle labels.
	 */
	private static void refreshMenuItems() {
		int[] source;
		if (gameOver) {
			source = altItems;
		} else {
			source = normalItems;
		}

		if (pauseMenuOpen || noGameStarted())
			source = removeValue(source, 40);
		setMenuItems(source);
		menuItems = updateToggleLabels(menuItems);
	}

	private static void drawOptionsScreen(Graphics graphics) {
		drawScreenFrame(graphics, texts[21]);
		drawMenuList(graphics, 9, 31, 105, 112);
		drawTitleAndFooter(graphics, texts[40 == menuItems[selectedIndex] ? 12 : 15], texts[10]);
	}

	private static void handleOptionsKey(int key) {
		switch (handleMenuListKey(key)) {
		case 23:
			enterState(4, false);
			return;

		case 24:
		case 25:
			setMusicPlaying(soundEnabled = !soundEnabled);
			if (soundEnabled) {
				if (!worldBlocked)
					playSound(0);
				else
					playSound(6);
			}
			menuItems = updateToggleLabels(menuItems);
			return;

		case 28:
		case 29:
			relativeSteering = !relativeSteering;
			saveGame();
			menuItems = updateToggleLabels(menuItems);
			return;

		case 40:
			title = texts[40];
			dialogTextId = 45;
			dialogLeftLabelId = 8;
			dialogRightLabelId = 9;
			enterState(8, false);
			break;
		}
	}

	private static int[] updateToggleLabels(int[] items) {
		for (int idx = 0; idx < items.length; idx++) {
			switch (items[idx]) {
			case 24:
			case 25:
				items[idx] = soundEnabled ? 24 : 25;
				break;

			case 28:
			case 29:
				items[idx] = relativeSteering ? 28 : 29;
				break;
			}
		}

		return items;
	}

	/**
	 * @return <code>nameBuffer.length() == 0</code>
	 */
	private static boolean isNameEmpty() {
		if (nameBuffer.length() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Appends lastChar to nameBuffer if it is below maxNameLength and lastChar
	 * is not zero (\u0000). The first character is kept as typed, later ones
	 * are lower-cased. lastChar is cleared afterwards.
	 * 
	 * @return true only if a character was appended
	 */
	private static boolean appendNameChar() {
		if (nameBuffer.length() < maxNameLength && '\0' != lastChar) {
			if (0 == nameBuffer.length()) {
				nameBuffer.append(lastChar);
			} else {
				nameBuffer.append(Character.toLowerCase(lastChar));
			}

			lastChar = '\0';
			return true;
		}

		return false;
	}

	/**
	 * Takes the text of the current screen id (dialogTextId) as message and lays
	 * it out.
	 */
	private static void showScreenMessage() {
		lastMessage = texts[dialogTextId];
		layoutMessage();
	}

	private static void drawListScreen(Graphics graphics) {
		if (dialogTextId == 49) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
		} else {
			drawScreenFrame(graphics, title);
		}

		int lh = lineHeight;
		int startY = 87 - (title == null ? 6 : 0);
		for (int idx = topIndex; idx < lastLine; idx++) {
			drawText(graphics, (String) wrappedLines.elementAt(idx), 0, 64, startY - lineCount * lh / 2 + (idx - topIndex) * lh, 17);
		}
		drawTitleAndFooter(graphics, dialogLeftLabelId != -1 ? texts[dialogLeftLabelId] : null, dialogRightLabelId != -1 ? texts[dialogRightLabelId] : null);
	}

	private static void handleScreenKey(int key) {
		switch (dialogTextId) {
		case 45:
			if (key == 8) {
				resetGameState();
				enterState(4, false);
				return;
			}
			enterState(6, false);
			return;

		case 44:
			if (key == 8) {
				shutdown();
				return;
			}
			enterState(4, false);
			return;

		case 46:
			if (key == 8) {
				resetGameState();
				enterState(7, false);
				return;
			}
			enterState(4, false);
			return;

		case 47:
			clearMessages();
			gameState = 9;
			if (key == 8) {
				enterState(4, false);
				return;
			}

		default:
			break;

		case 51:
			enterState(9, true);
			loadingTextIndex = 0x9d;
			loadedMessageIndex = 4;
			playTutorial = key == 8;
			return;

		case 69:
			if (key == 8) {
				enterState(9, true);
				return;
			}
			enterState(4, false);
			return;

		case 49:
			setMusicPlaying(soundEnabled = key == 8);
			enterState(3, false);
			return;

		case 177:
			if (key == 8) {
				if ((demoTimedOut || buyBeforeDemo) && demoEnabled && !menuLinkChosen) {
					try {
						setMusicPlaying(false);
						GameMidlet.midlet.platformRequest(gameLinkUrl);
						GameMidlet.midlet.kill_midlet();
						GameMidlet.midlet.notifyDestroyed();
					} catch (Exception e1) {
						return;
					}
					break;
				} else {
					setMusicPlaying(false);
					try {
						midlet.platformRequest(gmgProperty4);
						GameMidlet.midlet.kill_midlet();
						midlet.notifyDestroyed();
					} catch (Exception e1) {
						return;
					}
				}
				break;
			}

			if (!demoTimedOut && !buyBeforeDemo || !demoEnabled || menuLinkChosen) {
				enterState(4, false);
				menuLinkChosen = false;
				break;
			}

			demoPrompt = true;
			changeState(4, false);
			return;
		}
	}

	/**
	 * Stores the collision group in column 22 of the attribute array: 0 takes part in the
	 * actor-pair collision tests, -1 does not.
	 * 
	 * @param target the attribute array; nothing happens if it is null
	 * @param group the value to store
	 */
	private static void setCollisionGroup(int[] target, int group) {
		if (null == target) {
			return;
		}
		target[0x16] = group;
	}

	/**
	 * Box test of an entity against another entity, or against the map when
	 * the other one is null. Only entities with column 22 at zero take part.
	 */
	private static boolean collidesWith(int[] a, int[] b) {
		collisionCase = -1;
		if (0 == a[0x16] && null == b) {
			collisionCase = 1;
		} else if (0 == a[0x16] && 0 == b[0x16]) {
			collisionCase = 0;
		}
		switch (collisionCase) {
		case 1: {
			stats = actorStats[a[8]];
			// extents swap when turned by an odd number of quarter turns
			int quarterTurnsA = (a[3] + 51472) / 102944;
			halfWidth = 0 == (quarterTurnsA & 1) ? stats[3] : stats[4];
			halfHeight = 0 == (quarterTurnsA & 1) ? stats[4] : stats[3];
			return overlapsTiles(a[0], a[1], halfWidth, halfHeight);
		}

		case 0: {
			stats = actorStats[a[8]];
			int quarterTurnsA = (a[3] + 51472) / 102944;
			halfWidth = 0 == (quarterTurnsA & 1) ? stats[3] : stats[4];
			halfHeight = 0 == (quarterTurnsA & 1) ? stats[4] : stats[3];
			otherStats = actorStats[b[8]];
			int quarterTurnsB = (b[3] + 51472) / 102944;
			otherHalfWidth = 0 == (quarterTurnsB & 1) ? otherStats[3] : otherStats[4];
			otherHalfHeight = 0 == (quarterTurnsB & 1) ? otherStats[4] : otherStats[3];
			if (Math.abs(a[0] - b[0]) < halfWidth + otherHalfWidth && Math.abs(a[1] - b[1]) < halfHeight + otherHalfHeight)
				return true;
			return false;
		}
		}
		return false;
	}


    // Tries each axis of the move separately and keeps the first one that is free.
    private static boolean collideMoving(int[] moving, int[] other) {
        int quarterTurns;
        switch (collisionCase) {
            case 0:
                // In case 0, other is read before any null check, so other must be non-null
                // whenever collisionCase is 0.
                if ((Math.abs(moving[4] - other[0]) >= halfWidth + otherHalfWidth) || (Math.abs(moving[1] - other[1]) >= halfHeight + otherHalfHeight)) {
                    moving[0] = moving[4];
                    return true;
                }
                if ((Math.abs(moving[0] - other[0]) >= halfWidth + otherHalfWidth) || (Math.abs(moving[5] - other[1]) >= halfHeight + otherHalfHeight)) {
                    moving[1] = moving[5];
                    return true;
                }
                if ((Math.abs(moving[0] - other[4]) >= halfWidth + otherHalfWidth) || (Math.abs(moving[1] - other[1]) >= halfHeight + otherHalfHeight)) {
                    other[0] = other[4];
                    return true;
                }
                if ((Math.abs(moving[0] - other[0]) >= halfWidth + otherHalfWidth) || (Math.abs(moving[1] - other[5]) >= halfHeight + otherHalfHeight)) {
                    other[1] = other[5];
                    return true;
                }
                // Adds half the divisor before dividing, which rounds field 6 to the nearest
                // multiple of 102944: 0 gives 0, 51472 gives 1, 102944 gives 1, 154416 gives 2.
                // Odd results swap the two half extents below.
                quarterTurns = (moving[6] + 51472) / 102944;
                // On an odd index, stats[3] and stats[4] trade places as the half width and
                // half height. savedHalfWidth and savedHalfHeight are only scratch values here.
                savedHalfWidth = 0 == (quarterTurns & 1) ? stats[3] : stats[4];
                savedHalfHeight = 0 == (quarterTurns & 1) ? stats[4] : stats[3];
                if ((Math.abs(moving[4] - other[0]) < savedHalfWidth + otherHalfWidth) && (Math.abs(moving[5] - other[1]) < savedHalfHeight + otherHalfHeight)) {
                    quarterTurns = (other[6] + 51472) / 102944;
                    otherSavedHalfWidth = 0 == (quarterTurns & 1) ? otherStats[3] : otherStats[4];
                    otherSavedHalfHeight = 0 == (quarterTurns & 1) ? otherStats[4] : otherStats[3];
                    if ((Math.abs(moving[0] - other[4]) >= halfWidth + otherSavedHalfWidth) || (Math.abs(moving[1] - other[5]) >= halfHeight + otherSavedHalfHeight)) {
                        other[0] = other[4];
                        other[1] = other[5];
                        // Field 3 is copied from field 6 only when the two extents differ. With
                        // equal extents, field 3 keeps its old value.
                        if (otherHalfWidth != otherHalfHeight) {
                            other[3] = other[6];
                        }
                        return true;
                    }
                } else {
                    moving[0] = moving[4];
                    moving[1] = moving[5];
                    if (halfWidth != halfHeight) {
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
                quarterTurns = (moving[6] + 51472) / 102944;
                savedHalfWidth = 0 == (quarterTurns & 1) ? stats[3] : stats[4];
                savedHalfHeight = 0 == (quarterTurns & 1) ? stats[4] : stats[3];
                if (!overlapsTiles(moving[4], moving[1], halfWidth, halfHeight)) {
                    moving[0] = moving[4];
                    return true;
                }
                if (!overlapsTiles(moving[0], moving[5], halfWidth, halfHeight)) {
                    moving[1] = moving[5];
                    return true;
                }
                if (!overlapsTiles(moving[4], moving[1], savedHalfWidth, savedHalfHeight)) {
                    moving[0] = moving[4];
                    if (halfWidth != halfHeight) {
                        moving[3] = moving[6];
                    }
                    return true;
                }
                if (!overlapsTiles(moving[0], moving[5], savedHalfWidth, savedHalfHeight)) {
                    moving[1] = moving[5];
                    if (halfWidth != halfHeight) {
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
        if (halfWidth != halfHeight) {
            moving[3] = moving[6];
        }
        // Only this tail tolerates a null other. Case 1 and unknown cases never read it before
        // this point.
        if (null != other) {
            other[0] = other[4];
            other[1] = other[5];
            if (otherHalfWidth != otherHalfHeight) {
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
            return tileMap[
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
        if (tileMap == null) {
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
                    // Intersection of the box with the tile, kept in tileOverlapBox.
                    int left = Math.max(drawBox[0], clipBox[0]);
                    int top = Math.max(drawBox[1], clipBox[1]);
                    int right = Math.min(drawBox[2], clipBox[2]);
                    int bottom = Math.min(drawBox[3], clipBox[3]);
                    // tileOverlapBox keeps the intersection of the last solid tile examined, even when
                    // it had zero area and the search went on.
                    if (tileOverlapBox != null) {
                        tileOverlapBox[0] = left;
                        tileOverlapBox[1] = top;
                        tileOverlapBox[2] = right;
                        tileOverlapBox[3] = bottom;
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
            switch (lastTileType = tileMap[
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
        activeEntities = new int[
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
        stream.readShort();
        vehicle = null;
        currentWeapon = 0;
        // State is updated in a second pass, after every entity exists and player is set.
        for (int i = 0; i < entities.length; i++) {
            initActor(entities[i]);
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
     * May return null when isInVehicle is true and no object was assigned to vehicle.
     */
    private static int[] getControlledActor() {
        return isInVehicle()
            ? vehicle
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
        for (int i = 0; i < activeEntityCount; i++) {
            int[] block;
            int flag;
            block = activeEntities[i];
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
        activityClock = 0;
    }

    private static void clearDialogs() {
        currentDialog = null;
        dialogTextLines = null;
        dialogTimer = 0;
        dialogScroll = 0;
        pendingDialogs.removeAllElements();
        messageQueue.removeAllElements();
        messageTimer = 0;
    }

    private static boolean hasTitledDialog() {
        if (currentDialog == null) {
            return false;
        }
        if (null != currentDialog[0]) {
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
    private static boolean handleDialogKey(int key) {
        if (!hasTitledDialog()) {
            return false;
        }
        switch (key) {
            default:
                break;
            case 0:
                if (dialogScroll > 0) {
                    dialogScroll--;
                }
                break;
            // dialogVisibleRows is the visible window. With 10 items and a window of 4, dialogScroll stops
            // at 6.
            case 2:
                if (null != dialogTextLines
                    && dialogScroll + dialogVisibleRows < dialogTextLines
                    .size()) {
                    dialogScroll++;
                }
                break;
            case 4:
            // Scrolls one line if more lines remain. Otherwise it closes the list and clears the
            // keys.
            case 7:
                if (null != dialogTextLines
                    && dialogScroll + dialogVisibleRows < dialogTextLines
                    .size()) {
                    handleDialogKey(2);
                } else {
                    clearKeys();
                    dialogTimer = 0;
                }
                break;
        }
        return true;
    }

    private static boolean setPaused(boolean open) {
        // Pausing is refused while worldBlocked is set, and then false is returned.
        if (open && worldBlocked) {
            return false;
        }
        pauseMenuOpen = open;
        if (open) {
            setPauseMenu(pauseMenuItems);
            musicManager.stopAll();
        } else {
            setPauseMenu(null);
            clearKeys();
        }
        return true;
    }

    private static boolean handlePauseKey(int key) {
        // While not paused, only keys 8 and 9 are handled, and they open the pause menu.
        if (!pauseMenuOpen) {
            if (key != 8 && key != 9) {
                return false;
            }
            return setPaused(true);
        }
        // pauseScreen names the open pause sub-screen. Keys 8 and 9 return from a sub-screen to the
        // pause list.
        switch (pauseScreen) {
            case 21:
                if (key == 8 || key == 9) {
                    setMenuItems(null);
                    setPauseMenu(pauseMenuItems);
                } else {
                    handleOptionsKey(key);
                }
                return true;
            case 22:
                if (key == 8 || key == 9) {
                    clearMessages();
                    setPauseMenu(pauseMenuItems);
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
                    wrappedLines = null;
                    setPauseMenu(pauseMenuItems);
                }
                return true;
            case 30:
                if (key != 8 && key != 9) {
                    handleTextScreenKey(key);
                } else {
                    clearMessages();
                    setPauseMenu(pauseMenuItems);
                }
                return true;
            default:
                // handleMenuListKey picks the next sub-screen, and 20 resumes play.
                pauseScreen = handleMenuListKey(key);
                switch (pauseScreen) {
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
                            dialogTextId = 47;
                            dialogLeftLabelId = 5;
                            dialogRightLabelId = 10;
                            showScreenMessage();
                            break;
                        }
                    case 30:
                        {
                            title = texts[30];
                            lastMessage = texts[41];
                            layoutMessage();
                            break;
                        }
                    case 36:
                        {
                            int slot;
                            if ((slot = findActiveQuest()) != -1) {
                                layoutText(
                                    texts[quests[slot][2]],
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

    private static void drawPauseScreen(Graphics graphics) {
        if (!pauseMenuOpen) {
            if (!worldBlocked) {
                drawSprite(
                    graphics,
                    204,
                    128,
                    160);
            }
            return;
        }
        switch (pauseScreen) {
            case 21:
                drawOptionsScreen(graphics);
                return;
            case 22:
                drawListScreen(graphics);
                return;
            case 30:
                drawTextScreen(graphics);
                return;
            case 36:
                {
                    int slot;
                    slot = findActiveQuest();
                    drawScreenFrame(
                        graphics,
                        texts[36]);
                    drawTitleAndFooter(
                        graphics,
                        -1 != slot
                            && topIndex < lineCount - linesPerPage
                            ? texts[6]
                            : null,
                        texts[10]);
                    if (-1 != slot) {
                        drawLines(
                            graphics,
                            wrapText(
                                texts[quests[slot][1]],
                                120),
                            0,
                            64,
                            41,
                            3);
                        drawWrappedLines(graphics, 4, 57);
                        drawScrollBar(
                            graphics,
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

    private static void setPauseMenu(int[] items) {
        setMenuItems(items);
        // pauseScreen becomes -1 only when setMenuItems left a menu in place. Otherwise the current
        // sub-screen id stays.
        if (null == menuItems) {
            return;
        }
        pauseScreen = -1;
    }

    /**
     * Opening is refused if already open. Closing always clears messages.
     */
    private static boolean setDialogOpen(boolean open) {
        if (open && dialogOpen) {
            return false;
        }
        dialogOpen = open;
        if (!open) {
            clearMessages();
        }
        return true;
    }

    /**
     * Each speed row is 7 ints, 28 bytes: the target speed of each gear.
     */
    private static void loadSpeedTable(DataInputStream stream) throws IOException {
        speedTable = new int[
            stream.readShort()][7];
        for (int i = 0; i < speedTable.length; i++) {
            for (int j = 0; j < 7; j++) {
                speedTable[i][j] = stream.readInt();
            }
        }
    }

    private static void stopCameraFollow() {
        cameraFollowing = false;
        cameraFocus = null;
    }

    /**
     * Does nothing until a focus point is set.
     */
    private static void updateCameraTarget() {
        if (null == cameraFocus) {
            return;
        }
        cameraTargetX = cameraFocus[0];
        cameraTargetY = cameraFocus[1];
    }

    /**
     * Each box is a flag, a pair count and that many (title text, body text) index pairs, stored flat. A count of 3
     * gives an array of 6.
     */
    private static void loadBoxes(DataInputStream stream) throws IOException {
        boxRepeats = new boolean[
            stream.readShort()];
        boxes = new int[
            boxRepeats.length][];
        boxShown = new boolean[
            boxRepeats.length];
        for (int i = 0; i < boxRepeats.length; i++) {
            boxRepeats[i] = stream.readBoolean();
            boxes[i] = new int[
                stream.readShort() << 1];
            for (int j = 0; j < boxes[i].length; j += 2) {
                boxes[i][j] = stream.readInt();
                boxes[i][j + 1] = stream.readInt();
            }
        }
    }

    private static boolean startTransition(boolean showFooter) {
        curtainClosing = showFooter;
        bannerHeight = 0;
        curtainHoldTime = 3000;
        return true;
    }

    private static void loadLevel() {
        int i;
        DataInputStream stream;
        int j;
        // Cleared first so that pausing is allowed again during and after the load.
        worldBlocked = false;
        activity = -1;
        phase = 0;
        bannerVisible = false;
        musicManager.stopAll();
        Thread.yield();
        setLoadProgress(100);
        unloadImage(3);
        // Any exception stops loading at the failing step. The player and stage setup after the
        // catch still runs on whatever was loaded.
        try {
            bgImageIds = tileImageIds;
            setLoadProgress(200);
            loadImage(5);
            setLoadProgress(300);
            loadImage(2);
            loadImage(4);
            setLoadProgress(400);
            stream = new DataInputStream(
                canvas.getClass().getResourceAsStream(
                    levelFiles[areaIndex]));
            stream.readShort();
            originX = stream.readShort();
            originY = stream.readShort();
            bgTileWidth = stream.readShort();
            bgTileHeight = stream.readShort();
            bgCols = stream.readShort();
            bgRows = stream.readShort();
            // Moves the origin from the cell centre to its top-left corner. For example, originX
            // 100 with a cell 24 wide becomes 88.
            originX -= bgTileWidth >> 1;
            originY -= bgTileHeight >> 1;
            tileSpriteIds = readShorts(stream);
            frameMap = new byte[
                bgCols * bgRows];
            stream.readFully(frameMap);
            frameImages = new Image[256];
            // Pre-render every frame used by the level into its own image.
            for (i = 0; i < bgImageIds.length; i++) {
                Thread.yield();
                loadImage(bgImageIds[i]);
                Image image = null;
                for (j = 0; j < frameMap.length; j++) {
                    int index;
                    short spriteId;
                    // frameMap bytes are read unsigned (0 to 255), which is why frameImages has
                    // 256 slots. A short of -1 (0xFFFF) marks an index with no sprite.
                    if (-1
                        != (spriteId = tileSpriteIds[
                        index = frameMap[j] & 0xff])) {
                        // The mask makes sprite ids unsigned, 0 to 65535. frameBounds holds four
                        // shorts per sprite, and the first two are negated so the sprite lands at
                        // the image origin.
                        int spriteIndex = spriteId & 0xFFFF;
                        // Each frame index is rendered at most once. An index stays null until
                        // drawSprite returns true for it, so it is retried with each later
                        // entry of bgImageIds.
                        if (null == frameImages[index]) {
                            if (image == null) {
                                image = Image.createImage(
                                    bgTileWidth,
                                    bgTileHeight);
                            }
                            if (drawSprite(
                                image.getGraphics(),
                                spriteIndex,
                                -frameBounds[spriteIndex << 2],
                                -frameBounds[(spriteIndex << 2) + 1],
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
                unloadImage(bgImageIds[i]);
            }
            bgImageIds = null;
            j = 0;
            // Shifting the stored value by 4 gives 16.16 fixed point. A stored 65536 becomes
            // 1048576, so tileW is 16.
            tileWidthFixed = stream.readInt() << 4;
            tileHeightFixed = stream.readInt() << 4;
            tileW = tileWidthFixed >> 16;
            tileH = tileHeightFixed >> 16;
            // tileShift is the smallest j with 2^j >= tileW: 16 gives 4, 24 gives 5, and 1 gives
            // 0.
            for (int bit = 1; bit < tileW; bit <<= 1) {
                j++;
            }
            tileShift = (short) j;
            // The map layer is read only when this flag is positive.
            if (stream.readByte() > 0) {
                stream.readShort();
                stream.readShort();
                mapCols = stream.readShort();
                mapRows = stream.readShort();
                tileMap = new byte[
                    mapCols * mapRows];
                stream.readFully(tileMap);
            } else {
                // No map layer: nothing of the previous level's map is kept.
                tileMap = null;
                mapCols = mapRows = 0;
            }
            Thread.yield();
            setLoadProgress(500);
            // The saved slots are read before the objects, since placing them applies the
            // weapon slot.
            if (null != savedSlots) {
                DataInputStream slots = new DataInputStream(
                    new ByteArrayInputStream(
                        savedSlots));
                for (i = 0; i < slotValues.length; i++) {
                    slotDirty[i] = slots.readBoolean();
                    slotValues[i] = slots.readInt();
                }
            }
            // Objects are read from the same stream, after the map. actorStats must already be
            // loaded, since each object's type indexes it.
            loadObjects(stream);
            stream.close();
            setLoadProgress(600);
            loadImage(6);
            loadImage(7);
            loadImage(8);
            setLoadProgress(700);
        } catch (Exception exception) {
        }
        setLoadProgress(800);
        Thread.yield();
        interactTarget = null;
        shakeTimeLeft = 0;
        stopCameraFollow();
        // Each slotDirty flag enables one slotValues override. Flag 3 runs after flag 0, so an
        // explicit position wins over the entry-point object.
        if (slotDirty[0]) {
            for (i = 0; i < entities.length; i++) {
                int[] entity;
                if ((entity = entities[i])[7]
                    == 15
                    && entity[8] == slotValues[0]) {
                    setPosition(
                        player,
                        entity[0],
                        entity[1]);
                    break;
                }
            }
        }
        if (slotDirty[3]) {
            setPosition(
                player,
                slotValues[3],
                slotValues[4]);
        }
        // Runs after the player is placed, so the object starts on the player's position. Its
        // field 7 is refreshed because field 8 changes.
        if (slotDirty[1]) {
            vehicle =
                findObjectById(17);
            if (null != vehicle) {
                vehicle[8] = slotValues[1];
                vehicle[7] = actorStats[
                    vehicle[8]][0];
                vehicle[0] = player[0];
                vehicle[1] = player[1];
                initActor(vehicle);
                setDirection(
                    vehicle,
                    slotValues[2]);
                setVisible(vehicle, true);
                vehicle[9] = slotValues[8];
                enterVehicle(true);
            }
        }
        if (slotDirty[6]) {
            player[15] = slotValues[6];
        }
        // Needs the object from flag 1. Without it this override is skipped.
        if (slotDirty[7] && null != vehicle) {
            vehicle[15] = slotValues[7];
        }
        setLoadProgress(950);
        updateGame(10);
        Thread.yield();
        respawnEnabled = true;
        refreshQuests();
        Thread.yield();
        saveGame();
        updateGame(10);
        clearSlotDirty();
        setLoadProgress(1000);
        String message;
        // Each level has its own entry in texts starting at 162. Only a non-empty text is queued
        // as a message.
        if ((message =
            texts[162 + areaIndex]).length() > 0) {
            addMessage(message);
        }
        startTransition(false);
    }

    // Per-frame update: dialogs, activities, respawning, scripted events, entities, collisions and camera.
    private static void updateGame(int deltaMs) {
        boolean blocked;
        // The world update is skipped for the frame while the pause menu is open, a blocking dialog
        // is showing, an activity is running, the text window is open, or the curtain is closing.
        if (!pauseMenuOpen) {
            if (0 == dialogTimer) {
                currentDialog = null;
                dialogTextLines = null;
                dialogScroll = 0;
                if (!pendingDialogs.isEmpty()) {
                    currentDialog = (Object[]) pendingDialogs.firstElement();
                    pendingDialogs.removeElementAt(0);
                    // Integer.MAX_VALUE is a sentinel, not a duration. The branch below never
                    // counts it down, so a blocking dialog holds the whole world update until
                    // something else sets dialogTimer back to a finite value. A timed dialog lasts
                    // 2000 ms and is clamped at 0, so the next queued dialog is taken on the
                    // following frame.
                    dialogTimer = hasTitledDialog() ? Integer.MAX_VALUE : 2000;
                }
            }
            boolean waitingForDialog;
            if (dialogTimer == Integer.MAX_VALUE) {
                waitingForDialog = true;
            } else {
                dialogTimer = Math.max(0, dialogTimer - deltaMs);
                // worldBlocked still holds the previous frame's value here, because it is
                // assigned further down. Messages therefore do not expire while the world was
                // frozen. When the head message expires it is removed, and the next one gets 1000
                // ms. If the queue is empty, messageTimer is left at or below zero.
                if (messageTimer > 0 && !worldBlocked && (messageTimer -= deltaMs) <= 0) {
                    messageQueue.removeElementAt(0);
                    if (!messageQueue.isEmpty()) {
                        messageTimer = 1000;
                    }
                }
                waitingForDialog = false;
            }
            if (!waitingForDialog) {
                if (phase > 0) {
                    activityClock += deltaMs;
                }
                boolean activityRunning;
                switch (activity) {
                    case 0:
                        switch (phase) {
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
                                    pressedSide = -1;
                                    targetOnLeft = randomInt(2) == 0;
                                }
                                // Stage 1 ends after 5000 ms or on a score of 100. Only a positive
                                // score is paid out. Cooldown 5 rises by 65536, and a new activity
                                // 0 cannot start for 60000 ms.
                                if (activityClock > 5000 || minigameValue == 100) {
                                    if (0 < minigameValue) {
                                        addCash(minigameValue);
                                    }
                                    setAnimation(entities[activityTarget], 2);
                                    addAmount(5, 65536);
                                    alertNearby(player);
                                    activityCooldown = 60000;
                                    setActivity(-1);
                                }
                                activityElapsed += deltaMs;
                                break;
                            default:
                                break;
                        }
                        activityRunning = phase != 0;
                        break;
                    case 1:
                        // The timed activity clears player flag 0x4000 before returning to the
                        // saved area and position.
                        if (activityClock >= returnDelay) {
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
                if (!activityRunning && !dialogOpen) {
                    boolean footerShown;
                    if (!curtainClosing) {
                        footerShown = false;
                    } else {
                        if (curtainHeight < 80) {
                            // The curtain grows at 35 px per second but by at least 1 px a frame,
                            // since 20 ms would otherwise give 0. An overshoot past 80 is clamped
                            // on the next frame. Its time only runs down at exactly 80, and a
                            // negative remainder enters state 10.
                            curtainHeight += Math.max(deltaMs * 35 / 1000, 1);
                        } else if (curtainHeight > 80) {
                            curtainHeight = 80;
                        }
                        if (curtainHeight == 80) {
                            curtainHoldTime -= deltaMs;
                        }
                        if (0 > curtainHoldTime) {
                            enterState(10, false);
                        }
                        footerShown = curtainClosing;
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
        worldBlocked = blocked;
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
                            if (dx <= walkerRespawnRange && dy <= walkerRespawnRange) {
                                break;
                            }
                            // Out-of-range walkers are deactivated first. When a spawn tile is
                            // found, they are moved and reset but not reactivated here.
                            setVisible(actor, false);
                            // checkQuota returning true stops any relocation. The actor then stays
                            // inactive where it was.
                            if (respawnEnabled && !checkQuota(actor[18], actor[7])) {
                                // Focus coordinates are converted to pixels, then to tile cells.
                                // The radius is measured in tileW for both axes.
                                int cellX = (focusXNow >> 16) / tileW;
                                int cellY = (focusYNow >> 16) / tileH;
                                int radius = (walkerRespawnRange >> 16) / tileW;
                                int cellCount = radius * 4 << 1;
                                // The search starts at a random offset so respawns do not always
                                // pick the same tile. The index is taken modulo cellCount + 1, and
                                // the loop ends only when computeSlotOffset returns false or a tile
                                // is used. cellCount is radius * 8; for example, a 10-tile radius
                                // gives 80 cells.
                                for (int offset = randomInt(cellCount); computeSlotOffset(offset % (cellCount + 1), radius); offset++) {
                                    int tileX = cellX + slotOffsetX;
                                    int tileY = cellY + slotOffsetY;
                                    if (tileX >= 0 && tileY >= 0 && tileX < mapCols && tileY < mapRows
                                            && 9 == tileMap[tileY * mapCols + tileX]) {
                                        // + binds tighter than <<, so the whole pixel sum (tile
                                        // origin plus half a tile) is shifted to 16.16. For
                                        // example, tileX 3 with 16 px tiles gives (48 + 8) << 16.
                                        int spawnX = tileX * tileW + (tileW >> 1) << 16;
                                        int spawnY = tileY * tileH + (tileH >> 1) << 16;
                                        setPosition(actor, spawnX, spawnY);
                                        resetActor(actor);
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    case 4:
                        if (dx <= walkerRespawnRange && dy <= walkerRespawnRange) {
                            break;
                        }
                        setVisible(actor, false);
                        break;
                    case 10:
                    case 11:
                    case 12:
                        {
                            if (dx <= vehicleRespawnRange && dy <= vehicleRespawnRange) {
                                break;
                            }
                            setVisible(actor, false);
                            if (respawnEnabled && !checkQuota(actor[18], actor[7])) {
                                int cellX = (focusXNow >> 16) / tileW;
                                int cellY = (focusYNow >> 16) / tileH;
                                int radius = (vehicleRespawnRange >> 16) / tileW;
                                int cellCount = radius * 4 << 1;
                                for (int offset = randomInt(cellCount); computeSlotOffset(offset % (cellCount + 1), radius); offset++) {
                                    int tileX = cellX + slotOffsetX;
                                    int tileY = cellY + slotOffsetY;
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
                                                    int spawnX = tileX * tileW + (tileW >> 1) << 16;
                                                    int spawnY = tileY * tileH + (tileH >> 1) << 16;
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
                                                        resetActor(actor);
                                                        syncLastPosition(actor);
                                                        actor[3] = angleFor(actor[0], actor[1]);
                                                        actor[19] = angleIndex;
                                                        if (!canReach(actor, actor[3])) {
                                                            placed = false;
                                                        } else {
                                                            setVisible(actor, true);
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
            for (int index = 0; index < heat.length; index++) {
                // Every cooldown decays by deltaMs * 3276 / 1024, with the arithmetic shift
                // rounding down. For example, 50 ms gives -160.
                addAmount(index, deltaMs * -3276 >> RATE_SHIFT);
            }
            // Scripted level events fired when a timer runs out.
            for (int timer = 0; timer < 5; timer++) {
                // A timer fires once, on the frame it crosses from positive to zero or below.
                // After that it stays non-positive, so it is skipped until it is started again.
                if (scriptTimers[timer] > 0) {
                    scriptTimers[timer] -= deltaMs;
                    if (scriptTimers[timer] <= 0) {
                        switch (areaIndex) {
                            case 0:
                                switch (findActiveQuest()) {
                                    case 0:
                                        if (timer == 1) {
                                            showBox(0);
                                            addEntityFlags(31, 256);
                                        }
                                        // continue moves on to the next timer index. The outer
                                        // break is reached only for worlds other than 0 and 1.
                                        continue;
                                    case 1:
                                        if (timer == 1) {
                                            addEntityFlags(14, 2048);
                                            showBox(3);
                                            setEntityVisible(7, true);
                                            addEntityFlags(7, 4);
                                        }
                                        if (timer == 2) {
                                            setEntityVisible(7, false);
                                        }
                                        continue;
                                    case 2:
                                        if (timer == 1) {
                                            addEntityFlags(17, 2048);
                                            showBox(6);
                                            moveEntityTo(7, 836, 594);
                                            addEntityFlags(7, 4100);
                                        }
                                        continue;
                                    case 3:
                                        if (timer == 1) {
                                            showBox(10);
                                            addEntityFlags(21, 2048);
                                            moveEntityTo(7, 506, 50);
                                            addEntityFlags(7, 4100);
                                        }
                                        if (timer == 2) {
                                            showBox(12);
                                            moveEntityTo(12, 502, 753);
                                            moveEntityTo(13, 475, 753);
                                            moveEntityTo(19, 504, 777);
                                            setRoute(12, 3);
                                            setRoute(13, 3);
                                            setRoute(19, 3);
                                            addEntityFlags(12, 4);
                                        }
                                        continue;
                                    case 4:
                                        if (timer == 1) {
                                            showBox(13);
                                            moveEntityTo(12, 242, 79);
                                            moveEntityTo(13, 260, 90);
                                            moveEntityTo(19, 280, 86);
                                            moveEntityTo(20, 299, 73);
                                            setRoute(12, 2);
                                            setRoute(13, 2);
                                            setRoute(19, 2);
                                            setRoute(20, 2);
                                            addEntityFlags(12, 4);
                                            addEntityFlags(13, 4);
                                            addEntityFlags(19, 4);
                                            addEntityFlags(20, 4);
                                            moveEntityTo(25, 272, 53);
                                            setEntityVisible(25, true);
                                            addEntityFlags(25, 8448);
                                        }
                                        continue;
                                    case 5:
                                        if (timer == 1) {
                                            showBox(16);
                                            setEntityVisible(30, true);
                                            setRoute(30, 0);
                                            addEntityFlags(30, 4100);
                                        }
                                        if (timer == 2) {
                                            showBox(17);
                                            moveEntityTo(7, 836, 594);
                                            addEntityFlags(7, 4356);
                                        }
                                        if (timer == 3) {
                                            addEntityFlags(12, 4);
                                            addHeatPercent(2, 50);
                                        }
                                        if (timer == 4) {
                                            completeQuest(5);
                                        }
                                        continue;
                                    case 6:
                                        if (timer == 1) {
                                            showBox(21);
                                            addEntityFlags(43, 4);
                                            addEntityFlags(43, 2048);
                                        }
                                        continue;
                                    default:
                                        continue;
                                }
                            case 1:
                                switch (findActiveQuest()) {
                                    case 7:
                                        if (timer == 1) {
                                            showBox(22);
                                            setEntityVisible(34, true);
                                            addEntityFlags(34, 4);
                                            setRoute(34, 1);
                                        }
                                        if (timer == 2) {
                                            showBox(23);
                                            settleQuest(true);
                                            completeQuest(7);
                                        }
                                        continue;
                                    case 8:
                                        if (timer == 1) {
                                            showBox(24);
                                            setEntityVisible(7, true);
                                            setRoute(7, 0);
                                            addEntityFlags(7, 4100);
                                        }
                                        continue;
                                    case 9:
                                        if (timer == 1) {
                                            showBox(29);
                                            settleQuest(true);
                                            completeQuest(9);
                                        }
                                        continue;
                                    case 10:
                                        if (timer == 1) {
                                            setCutscene(true);
                                            startCameraFollow(13, 200);
                                            setTimer(2, 2000);
                                        }
                                        if (timer == 2) {
                                            showBox(31);
                                            setTimer(3, 1000);
                                        }
                                        if (timer == 3) {
                                            if (!rebuildingQuests) {
                                                stopCameraFollow();
                                            }
                                            setCutscene(false);
                                            addHeatPercent(4, 60);
                                        }
                                        continue;
                                    case 11:
                                        if (timer == 0) {
                                            showBox(33);
                                            moveEntityTo(14, 949, 394);
                                            moveEntityTo(13, 977, 378);
                                            moveEntityTo(16, 1005, 378);
                                            moveEntityTo(18, 1030, 387);
                                            addEntityFlags(16, 4);
                                            addEntityFlags(18, 4);
                                            addEntityFlags(14, 4);
                                            addEntityFlags(13, 4);
                                            setRoute(16, 4);
                                            setRoute(18, 4);
                                            setRoute(14, 4);
                                            setRoute(13, 4);
                                            addHeatPercent(4, 80);
                                        }
                                        if (timer == 1) {
                                            respawnEnabled = false;
                                            setCutscene(true);
                                            startCameraFollow(28, 200);
                                            setTimer(2, 2000);
                                        }
                                        if (timer == 2) {
                                            showBox(34);
                                            setTimer(3, 1000);
                                        }
                                        if (timer == 3) {
                                            applyDamage(entities[28], 1000);
                                            setTimer(4, 2000);
                                        }
                                        if (timer == 4) {
                                            completeQuest(11);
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
            switch (areaIndex) {
                case 0:
                    switch (findActiveQuest()) {
                        case 0:
                            // The && chain assigns vehicleIndex only when hasEntityFlag passes.
                            // When it fails, vehicleIndex keeps the value from an earlier frame,
                            // and the second test in this level reads that value.
                            if (hasEntityFlag(38, 2052) && (vehicleIndex = getVehicleIndex()) != -1 && isWithinRange(vehicleIndex, 38, 15)) {
                                removeEntityFlags(38, 2052);
                                freeService = false;
                                completeQuest(0);
                            }
                            break;
                        case 1:
                            if (hasEntityFlag(14, 2048) && (vehicleIndex = getVehicleIndex()) != -1 && isWithinRange(vehicleIndex, 14, 30)) {
                                removeEntityFlags(14, 2048);
                                addEntityFlags(15, 2048);
                                addEntityFlags(vehicleIndex, 256);
                                activateEntity(vehicleIndex);
                                showBox(4);
                                setTimer(2, 500);
                                setEntityVisible(12, true);
                                setEntityVisible(13, true);
                                setRoute(12, 3);
                                setRoute(13, 3);
                                addEntityFlags(12, 4);
                                addEntityFlags(13, 4);
                            }
                            if (hasEntityFlag(15, 2048) && vehicleIndex != -1 && isWithinRange(vehicleIndex, 15, 50)) {
                                removeEntityFlags(15, 2048);
                                addHeatPercent(3, 50);
                            }
                            break;
                        case 2:
                            if (hasEntityFlag(17, 2048) && bossAlive && (vehicleIndex = getVehicleIndex()) != -1 && isWithinRange(vehicleIndex, 17, 30)) {
                                showBox(7);
                                removeEntityFlags(17, 2048);
                                moveEntityTo(18, 74, 562);
                                moveEntityTo(19, 116, 555);
                                moveEntityTo(20, 110, 584);
                                setEntityVisible(18, true);
                                setEntityVisible(19, true);
                                setEntityVisible(20, true);
                                setEntityVisible(12, false);
                                setEntityVisible(13, false);
                                setRoute(19, 3);
                                setRoute(20, 3);
                                removeEntityFlags(7, 4);
                                addEntityFlags(18, 8196);
                                addEntityFlags(19, 4);
                                addEntityFlags(20, 4);
                                bossAlive = false;
                            }
                            if (hasEntityFlag(18, 4)) {
                                if ((vehicleIndex = getVehicleIndex()) != -1) {
                                    if (isWithinRange(vehicleIndex, 19, 30)) {
                                        releaseHeroIfDriving();
                                        addHeatPercent(3, 30);
                                    }
                                } else if (isWithinRange(0, 19, 30)) {
                                    addHeatPercent(3, 30);
                                }
                            }
                            if (hasEntityFlag(18, 256) && !bossAlive && isWithinRange(18, 17, 30)) {
                                activateEntity(18);
                                showBox(9);
                                removeEntityFlags(17, 2048);
                                setEntityVisible(19, false);
                                setEntityVisible(20, false);
                                settleQuest(true);
                                completeQuest(2);
                            }
                            break;
                        case 3:
                            vehicleIndex = getVehicleIndex();
                            if (-1 != vehicleIndex && hasEntityFlag(21, 2048) && isWithinRange(vehicleIndex, 21, 30)) {
                                activateEntity(vehicleIndex);
                                showBox(11);
                                removeEntityFlags(21, 2048);
                                removeEntityFlags(7, 4);
                                setWeapon(1);
                                setTimer(2, 1000);
                            }
                            if (isWithinRange(0, 23, 40)) {
                                addHeatPercent(3, 50);
                            }
                            break;
                        case 4:
                            if ((vehicleIndex = getVehicleIndex()) != -1) {
                                if (isWithinRange(vehicleIndex, 19, 40) && hasEntityFlag(19, 4)) {
                                    releaseHeroIfDriving();
                                    addHeatPercent(2, 50);
                                }
                            } else if (isWithinRange(0, 19, 30) && hasEntityFlag(19, 4)) {
                                addHeatPercent(2, 50);
                            }
                            if (isWithinRange(25, 17, 30)) {
                                activateEntity(25);
                                showBox(15);
                                removeEntityFlags(17, 2048);
                                removeEntityFlags(7, 4);
                                completeQuest(4);
                            }
                            break;
                        case 5:
                            vehicleIndex = getVehicleIndex();
                            if (-1 != vehicleIndex && isWithinRange(vehicleIndex, 30, 30) && hasEntityFlag(30, 4)) {
                                showBox(20);
                                removeEntityFlags(30, 4);
                                setEntityVisible(30, false);
                                setEntityVisible(31, true);
                                addEntityFlags(vehicleIndex, 256);
                                setRoute(31, 0);
                                addEntityFlags(31, 4100);
                            }
                            if (-1 != vehicleIndex && isWithinRange(vehicleIndex, 31, 30) && hasEntityFlag(31, 4) && hasEntityFlag(vehicleIndex, 256)) {
                                showBox(20);
                                removeEntityFlags(31, 4);
                                setEntityVisible(31, false);
                                setTimer(2, 2000);
                            }
                            if (-1 != vehicleIndex && isWithinRange(vehicleIndex, 7, 30) && hasEntityFlag(7, 256) && hasEntityFlag(vehicleIndex, 256)) {
                                activateEntity(vehicleIndex);
                                removeEntityFlags(vehicleIndex, 256);
                                releaseHeroIfDriving();
                                moveEntityTo(30, 858, 596);
                                moveEntityTo(31, 815, 596);
                                setRoute(30, 0);
                                setRoute(31, 0);
                                setRoute(7, 0);
                                showBox(18);
                                removeEntityFlags(7, 260);
                                moveEntityTo(12, 844, 699);
                                moveEntityTo(13, 805, 696);
                                moveEntityTo(19, 826, 694);
                                moveEntityTo(20, 864, 698);
                                setRoute(12, 2);
                                setRoute(13, 2);
                                setRoute(19, 2);
                                setRoute(20, 2);
                                setTimer(3, 1000);
                            }
                            break;
                        case 6:
                            if (isWithinRange(0, 43, 15) && hasEntityFlag(43, 4)) {
                                enterArea(1, 896, 864);
                                completeQuest(6);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (findActiveQuest()) {
                        case 8:
                            if (hasEntityFlag(7, 4) && isWithinRange(0, 7, 30)) {
                                showBox(25);
                                removeEntityFlags(7, 4);
                                moveEntityTo(12, 935, 248);
                                moveEntityTo(14, 857, 250);
                                moveEntityTo(13, 893, 242);
                                setEntityVisible(12, true);
                                setEntityVisible(14, true);
                                setEntityVisible(13, true);
                                setRoute(14, 1);
                                setRoute(13, 1);
                                addEntityFlags(12, 8196);
                                addEntityFlags(14, 4);
                                addEntityFlags(13, 4);
                                setWeapon(2);
                            }
                            if (hasEntityFlag(14, 4)) {
                                if ((vehicleIndex = getVehicleIndex()) != -1) {
                                    if (isWithinRange(vehicleIndex, 14, 30)) {
                                        releaseHeroIfDriving();
                                        addHeatPercent(1, 50);
                                    }
                                } else if (isWithinRange(0, 14, 30)) {
                                    addHeatPercent(1, 50);
                                }
                            }
                            if (isWithinRange(12, 15, 30)) {
                                activateEntity(12);
                                showBox(26);
                                removeEntityFlags(15, 2052);
                                settleQuest(true);
                                completeQuest(8);
                            }
                            break;
                        case 9:
                            if (hasEntityFlag(7, 4) && isWithinRange(0, 7, 30)) {
                                showBox(27);
                                removeEntityFlags(7, 4);
                                setEntityVisible(16, true);
                                setRoute(16, 1);
                                addEntityFlags(16, 4);
                            }
                            break;
                        case 10:
                            vehicleIndex = getVehicleIndex();
                            // When an item is found, the break skips the on-foot check below. The
                            // player-proximity branch applies only when getVehicleIndex returns -1.
                            if (-1 != vehicleIndex) {
                                if (hasEntityFlag(7, 4) && isWithinRange(vehicleIndex, 7, 30)) {
                                    activateEntity(vehicleIndex);
                                    showBox(30);
                                    removeEntityFlags(7, 4);
                                    moveEntityTo(14, 745, 792);
                                    moveEntityTo(13, 752, 814);
                                    moveEntityTo(16, 745, 834);
                                    addEntityFlags(16, 4);
                                    addEntityFlags(14, 4);
                                    addEntityFlags(13, 4);
                                    setRoute(16, 4);
                                    setRoute(14, 4);
                                    setRoute(13, 4);
                                    setTimer(1, 500);
                                }
                                break;
                            }
                            if (hasEntityFlag(7, 4) && isWithinRange(0, 7, 30)) {
                                showBox(30);
                                removeEntityFlags(7, 4);
                                moveEntityTo(14, 745, 792);
                                moveEntityTo(13, 752, 814);
                                moveEntityTo(16, 745, 834);
                                addEntityFlags(16, 4);
                                addEntityFlags(14, 4);
                                addEntityFlags(13, 4);
                                setRoute(16, 4);
                                setRoute(14, 4);
                                setRoute(13, 4);
                                setTimer(1, 500);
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
            activeEntityCount = 0;
            // Math.max(128, 140) is always 140, so the range is 280 px in 16.16. It is compared
            // with the Manhattan distance to the player. Actors with flag 0x40000 are collected at
            // any distance, and actors with bit 1 set are never collected.
            int visibleRange = Math.max(128, 140) << 1 << 16;
            for (int index = 0; index < entities.length; index++) {
                int[] actor = entities[index];
                if (0 == (actor[9] & 1)
                        && (0 != (actor[9] & 0x40000) || Math.abs(player[0] - actor[0]) + Math.abs(player[1] - actor[1]) <= visibleRange)) {
                    activeEntities[activeEntityCount++] = actor;
                }
            }
            for (int index = 0; index < activeEntityCount; index++) {
                int[] actor = activeEntities[index];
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
                                                chooseTarget();
                                                // continue skips the rest of this actor's update,
                                                // including hold handling and movement, for the
                                                // frame.
                                                if (attackTarget(actor, currentWeapon, actor[21])) {
                                                    chooseTarget();
                                                    continue;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    boolean holdComplete;
                                    // Holding only counts in states 1 and 2, and pushingAgainstActor is
                                    // cleared on every frame it is read. It must be set again by
                                    // input each frame for the hold to keep growing. After more
                                    // than 400 ms the player is put into animation 7, unlocked,
                                    // given speed 60 px (3932160) and flag 0x20000, and the
                                    // vehicle reference is dropped.
                                    if (2 != player[16] && 1 != player[16] || !pushingAgainstActor) {
                                        actionHoldTime = 0;
                                        holdComplete = false;
                                    } else {
                                        pushingAgainstActor = false;
                                        if ((actionHoldTime += deltaMs) > 400) {
                                            holdComplete = true;
                                        } else {
                                            holdComplete = false;
                                        }
                                    }
                                    if (holdComplete) {
                                        setAnimation(player, 7);
                                        setCollidable(player, false);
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
                                                // and targetCycle to 0.
                                                if ((angle = directionAngle()) != Integer.MIN_VALUE) {
                                                    actor[3] = angle;
                                                    actor[10] = 2621440;
                                                    setAnimation(actor, 2);
                                                    actor[21] = -1;
                                                    targetCycle = 0;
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
                                            // which stops the actor, makes it collidable again and clears 0x20000.
                                            moveActor(actor, deltaMs, actor[10]);
                                            syncLastPosition(actor);
                                            if (null == findNeighbour(actor, 64, 1)) {
                                                actor[10] = 0;
                                                setAnimation(actor, 0);
                                                setCollidable(actor, true);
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
                                            for (int other = 0; other < activeEntityCount; other++) {
                                                int[] candidate = activeEntities[other];
                                                int candidateKind = candidate[7];
                                                // Within 25 px on each axis (1638400), with bits 1
                                                // and 2 of the flags clear. The first match in
                                                // activeEntities order wins, which is not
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
                                    int limit = approxDistance(vehicle[0] - vehicle[4], vehicle[1] - vehicle[5]) / deltaMs << RATE_SHIFT;
                                    if (Math.abs(speed) > limit) {
                                        speed = sign(speed) * limit;
                                    }
                                }
                                vehicle[10] = speed;
                                vehicleSpeed = speed;
                                savePosition(vehicle);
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
                                                    if (relativeSteering) {
                                                        // Keys 1 and 3 turn opposite ways. The sign flips
                                                        // when vehicle[10] is negative, so steering follows
                                                        // the direction of travel while reversing.
                                                        direction = keyPressed[1] ? vehicle[10] < 0 ? -1 : 1
                                                                : keyPressed[3] ? vehicle[10] < 0 ? 1 : -1 : 0;
                                                    } else {
                                                        if (autoTurning && 0 == autoTurnDelay) {
                                                            // Auto-turn runs only after autoTurnDelay reaches 0,
                                                            // and uses up 131072 per 1024 ms. When the budget
                                                            // runs out, the car shifts up two gears.
                                                            autoTurnLeft -= deltaMs * 131072 >> RATE_SHIFT;
                                                            direction = 1;
                                                        } else {
                                                            int inputAngle;
                                                            int angleOffset;
                                                            // The held direction only steers when its angle is
                                                            // between 25736 and 102944 off the heading: from a
                                                            // quarter of a quarter-turn up to a full
                                                            // quarter-turn. Inside that band the sign of the
                                                            // offset picks the direction. Smaller offsets,
                                                            // larger ones, and no input (Integer.MIN_VALUE) give
                                                            // no turn.
                                                            int absOffset = Math.abs(angleOffset = angleDifference(inputAngle = directionAngle(), vehicle[3]));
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
                                                        turn = direction * ((actorSpeed < 0 ? 0 : fixedMul(actorSpeed, 655)) + 131072) * deltaMs >> RATE_SHIFT;
                                                    }
                                                }
                                                if (!relativeSteering && autoTurning) {
                                                    autoTurnDelay = Math.max(0, autoTurnDelay - deltaMs);
                                                    if (autoTurnLeft <= 0) {
                                                        autoTurning = false;
                                                        shiftGearUp();
                                                        shiftGearUp();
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
                                                if (0 == turn && Math.abs(turn = sign(snapOffset = angleDifference(102944
                                                        * ((actor[3] + 51472) / 102944), actor[3])) * (deltaMs * 65536) >> RATE_SHIFT)
                                                        > Math.abs(snapOffset)) {
                                                    turn = snapOffset;
                                                }
                                                if (turn != 0) {
                                                    // Headings are kept within the 411776 wrap range.
                                                    actor[3] = floorMod(actor[3] + turn, 411776);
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
                            followRoad(actor, deltaMs);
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
                                    setVisible(actor, false);
                                    break;
                                }
                                // Collection needs the player on foot and within the pickup's
                                // radius from actorStats. A health pickup (variant 3) is left
                                // alone while health is at its maximum. Health is capped at that
                                // maximum, so +65 may add less.
                                if (null == vehicle && chebyshevDistance(actor, player) < actorStats[actor[8]][3]
                                        && (3 != actor[19] || player[15] != actorStats[player[8]][2])) {
                                    setVisible(actor, false);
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
            for (int index = 0; index < activeEntityCount; index++) {
                int[] actor = activeEntities[index];
                if (-1 != actor[22]) {
                    boolean actorStatic = 0 != (0x80 & actor[9]);
                    if (0 == (0x100000 & actor[9])) {
                        // Each unordered pair is visited from both sides, and collidesWith is
                        // tested again on the second visit. If the first collideMoving has not
                        // separated them, both handlers run a second time in the same frame. Pairs
                        // where both actors have 0x80 set are never tested. Actors with 0x100000
                        // skip pair tests but are still checked against the map below.
                        for (int other = 0; other < activeEntityCount; other++) {
                            int[] otherActor = activeEntities[other];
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
                if (cutsceneMode) {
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
            if (shakeTimeLeft > 0) {
                if ((shakeTimeLeft = Math.max(0, shakeTimeLeft - deltaMs)) > 0) {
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
                focusX = (subject = getControlledActor())[0];
                focusY = subject[1];
            } else {
                updateCameraTarget();
                int offsetX = cameraTargetX - focusX;
                int offsetY = cameraTargetY - focusY;
                int distance = approxDistance(offsetX, offsetY);
                // The camera snaps when the remaining distance is within one frame's travel, so it
                // never overshoots. A distance of 0 also takes this branch, so fixedDiv never
                // divides by zero.
                if (0 != distance && distance >= followSpeed * deltaMs / 1000) {
                    // deltaMs as a fixed-point fraction of a second; for example, about 0.05 for
                    // 50 ms.
                    int seconds = fixedDiv(toFixed(deltaMs), toFixed(1000));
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
            cameraCenterX = Math.max(marginX, Math.min(mapCols * tileW - marginX, focusPixelX));
            int focusPixelY = focusY >> 16;
            cameraCenterY = Math.max(marginY, Math.min(mapRows * tileH - marginY, focusPixelY));
            // freezeTimer keeps falling without a floor; only <= 0 is tested.
            freezeTimer -= deltaMs;
            if (activity == -1) {
                interactTarget = null;
                int index = 0;
                // Scans once for the first visible actor that either starts activity 0 or is a
                // kind 17 interactable within its stats radius. Reaching activeEntityCount falls through
                // with interactTarget null. Every path leaves the loop through a break.
                while (true) {
                    if (index < activeEntityCount) {
                        int[] actor = activeEntities[index];
                        // Activity 0 can start only on foot, within 20 px (1310720) of a kind 3
                        // actor in state 1, once activityCooldown has gone negative, with the
                        // player not in state 7, and with canAttack set.
                        if (null == vehicle && actor[7] == 3 && actor[16] == 1 && chebyshevDistance(player, actor) < 1310720
                                && activityCooldown < 0 && 7 != player[16] && canAttack) {
                            setActivity(0);
                            activityTarget = actor[14];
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
                                if (isInVehicle() && freezeTimer <= 0) {
                                    retargetObjects(vehicle, null);
                                    // While freeService is false, the interaction costs 50 coins.
                                    // Below that, the refusal text is queued only when no message
                                    // is pending, so repeated presses do not stack it. Each use
                                    // freezes interaction for 10000 ms and zeroes heat[5].
                                    if (findThreshold(5) != 0) {
                                        if (!freeService) {
                                            if (coins < 50) {
                                                if (messageQueue.isEmpty() && 0 >= messageTimer) {
                                                    addMessage(texts[77]);
                                                }
                                                break;
                                            }
                                            addCash(-50);
                                        }
                                        freezeTimer = 10000;
                                        heat[5] = 0;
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
            if ((subject = getControlledActor())[16] == 3 && subject[17] > 4000) {
                int[] respawnPoint = findObjectById(15);
                addCash(-100);
                addAmount(5, -heat[5]);
                subject[15] = actorStats[subject[8]][2];
                if (respawnPoint != null) {
                    // The respawn point is converted from 16.16 to pixels. The return skips the
                    // state change below. Only when object 15 is missing does the game enter state
                    // 9.
                    enterArea(areaIndex, respawnPoint[0] >> 16, respawnPoint[1] >> 16);
                    return;
                }
                enterState(9, true);
            }
        }
    }

	/**
	 * Half-open 128x140 rectangle whose top-left is the camera base minus the margins. For
	 * example, base 200 and margin 64 accept x from 136 to 263.
	 */
	private static boolean isOnScreen(int x, int y) {
		int left = cameraCenterX - marginX;
		int top = cameraCenterY - marginY;
		if (x < left || x >= left + 128 || y < top || y >= top + 140) {
			return false;
		}
		return true;
	}

	private static void clearSlotDirty() {
		int length = slotDirty.length;
		for (int i = 0; i < length; i++) {
			slotDirty[i] = false;
		}
	}

	private static void setSlotValue(int slot, int value) {
		slotValues[slot] = value;
		slotDirty[slot] = true;
	}

	private static void setLoadProgress(int progress) {
		// The clock only moves forward; lower values are ignored and do not even refresh the
		// display.
		if (progress < loadProgress) {
			return;
		}
		loadProgress = progress;

		// On reaching 1000 in any state except 1, a pending confirmation is flagged. If
		// loadedMessageIndex is not -1, texts[loadedMessageIndex] is shown under the title texts[3].
		if (1000 <= loadProgress) {
			if (1 != gameState) {
				confirmPending = true;

				if (-1 != loadedMessageIndex) {
					title = texts[3];
					lastMessage = texts[loadedMessageIndex];
					layoutMessage();
					setDialogOpen(true);
				}
			}
		}

		refreshDisplay();
	}

	/**
	 * Only records the request; run() performs the change on its next tick. With showLoading set, it
	 * also resets loadProgress and the dialog. dialogTitle requires 162 + areaIndex to be a valid
	 * index into texts.
	 */
	private static void enterState(int state, boolean showLoading) {
		pendingState = state;
		loadingScreen = showLoading;
		if (showLoading) {
			loadProgress = 0;
			loadedMessageIndex = -1;
			loadingTextIndex = loadingTextIds[randomInt(loadingTextIds.length)];
			dialogTitle = texts[162 + areaIndex];
		}
	}

	private static void changeState(int state, boolean redraw) {
		// gameState stays 0 until the end of this method, so the run loop's per-state switch
		// matches no case while the old state is torn down and the new one set up.
		int oldState = gameState; // old state
		gameState = 0;

		if (redraw) {
			refreshDisplay();
		}

		// end the current state:
		switch (oldState) {
			case 3:
				unloadImage(0);
				break;

			case 4:
				setMenuItems(null);
				break;

			case 5:
				clearMessages();
				break;

			case 6:
				setMenuItems(null);
				break;

			case 7:
				nameBuffer = null;
				numpadDirections = true;
				break;

			case 8:
				promptNeedsClear = true;
				clearMessages();
				break;

			case 9:
				// The quest rollback is skipped when the requested next state is 9 again.
				if (9 != pendingState) {
					int quest = quests.length - 1;
					while (quest >= 0 && !isQuestInProgress(quest)) {
						quest--;
					}
					if (!isQuestFinished(quests.length - 1)) {
						resetQuest(quest);
					}
				}

				setSlotValue(6, player[15]);
				setSlotValue(5, currentWeapon);

				try {
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					// The slots the next level load applies, so that Continue after a restart
					// enters the area as it was entered: position, car, health and weapon.
					DataOutputStream slots = new DataOutputStream(byteArrayOutputStream);
					for (int slot = 0; slot < slotValues.length; slot++) {
						slots.writeBoolean(slotDirty[slot]);
						slots.writeInt(slotValues[slot]);
					}
					savedSlots = byteArrayOutputStream.toByteArray();
				} catch (Exception e) {
				}

				pauseMenuOpen = false;

				markedEntity = null;
				setActivity(-1);

				player = null;
				entities = null;

				activeEntities = null;
				activeEntityCount = 0;

				frameMap = null;
				tileMap = null;
				frameImages = null;
				tileSpriteIds = null;

				clearDialogs();
				shakeTimeLeft = 0;
				stopCameraFollow();
				unloadAllImages();
				break;

			case 10:
				resultValues = null;
				resultLabels = null;
				break;
		}

		// start the next state:
		clearKeys();
		switch (state) {
			case 4:

				if (!demoEnabled) {
					try {
						// A missing property makes toLowerCase throw, and the catch turns that
						// into false. Once demo is true it stays true, because it is only
						// overwritten while false.
						demoPrompt = midlet.getAppProperty("Demo-Enabled").toLowerCase().equals("true");
					} catch (Exception e2) {
						demoPrompt = false;
					}
				}
				try {
					gameLinkOn = midlet.getAppProperty("GameLinkEnabled").toLowerCase().equals("true");
				} catch (Exception e3) {
					gameLinkOn = false;
				}
				try {
					gmgProperty4 = midlet.getAppProperty("GMG_Property_4");
				} catch (Exception unused) {
				}

				if (!demoEnabled) {
					demoEnabled = demoPrompt;
				}
				try {
					gameLinkUrl = GameMidlet.midlet.getAppProperty("Game-Link");
				} catch (Exception e4) {
					gameLinkUrl = null;
				}

				loadImage(3);
				int[] items = mainMenuItems;

				int[] linkItems = {34, 35, 21, 30, 31, 176, 19};
				if (gameLinkOn) {
					items = linkItems;
				}
				// Item 34 is dropped from the menu once noGameStarted() reports true.
				if (noGameStarted()) {
					items = removeValue(items, 34);
				}

				setMenuItems(items);

				// This restores the cursor to the previously chosen item. If that item is no
				// longer in the list, the cursor stays on the first item.
				for (int row = 0; row < menuItems.length; row++) {
					if (chosenItem == menuItems[row]) {
						selectedIndex = row;
						menuTopRow = chosenMenuTopRow;
					}
				}
				break;

			case 5:
				layoutMessage();
				break;
			case 6:
				refreshMenuItems();
				break;
			case 7:

				StringBuffer stringBuffer = new StringBuffer();
				nameBuffer = stringBuffer;
				stringBuffer.append(playerName);
				System.out.println(playerName);
				lastChar = 0;
				// The name editor starts from playerName, allows at most 9 characters, and turns
				// the number pad's direction keys off (numpadDirections = false) until state 7 ends.
				maxNameLength = 9;
				numpadDirections = false;

				break;
			case 8:

				showScreenMessage();
				break;
			case 9:

				loadLevel();
				break;

			case 10:

				resultLabels = new Vector();
				resultValues = new Vector();

				resultLabels.addElement(texts[72]);
				resultLabels.addElement(texts[73]);
				resultLabels.addElement(texts[71]);

				resultValues.addElement(Integer.toString(totalTakedowns));

				resultValues.addElement(Integer.toString(coins));

				resultValues.addElement(Integer.toString(totalCarsTaken));

				break;
		}

		// Restarting the tick clock here keeps the time spent tearing down and loading from
		// counting as one long frame on the next tick.
		lastTickTime = System.currentTimeMillis();
		gameState = state;
	}

	private static void setEntityVisible(int index, boolean shown) {
		setVisible(entities[index], shown);
	}

	private static void addEntityFlags(int index, int flags) {

		// Setting flag 4 makes this entity markedEntity, so the last one flagged wins.
		entities[index][9] |= flags;
		if (0 != (4 & flags)) {
			markedEntity = entities[index];
		}
	}

	private static void removeEntityFlags(int index, int flags) {

		// Flag 4 marks the entity held in markedEntity. Clearing it rescans for the first entity still
		// carrying flag 4, and markedEntity becomes null if none does.
		entities[index][9] &= ~flags;
		if (0 != (4 & flags)) {
			markedEntity = null;
			int other = 0;
			while (true) {
				if (other >= entities.length) {
					break;
				} else if (0 != (entities[other][9] & 4)) {
					markedEntity = entities[other];
					break;
				} else {
					other++;
				}
			}
		}
	}

	private static boolean hasEntityFlag(int index, int flags) {
		if (0 != (entities[index][9] & flags)) {
			return true;
		}
		return false;
	}

	private static boolean isWithinRange(int index, int otherIndex, int range) {
		// Positions are 16.16 fixed point, and the range is given in whole units. For example, 3
		// becomes 196608, and the test is strictly less than.
		if (chebyshevDistance(entities[index], entities[otherIndex]) < (range << 16)) {
			return true;
		}
		return false;
	}

	private static void moveEntityTo(int index, int x, int y) {
		// Whole-unit coordinates are converted to 16.16 fixed point.
		setPosition(entities[index], x << 16, y << 16);
		initActor(entities[index]);
	}

	private static void setTimer(int timer, int ms) {
		// A running timer (value above 0) is never overwritten; the call returns and the old value
		// is kept.
		if (scriptTimers[timer] > 0) {
			return;
		}
		scriptTimers[timer] = ms;
	}

	private static void completeQuest(int quest) {
		// 4 is the completed status, so runQuestFollowUp runs only on the first transition.
		if (quests[quest][0] < 4) {
			quests[quest][0] = 4;
			runQuestFollowUp(quest);
		}
	}

	private static void settleQuest(boolean success) {
		if (success) {
			addMessage(texts[79]);
			totalTakedowns += missionKills;
			totalCarsTaken += questCarsTaken;
		} else {
			addMessage(texts[78]);
			addCash(-questEarnings);
		}
		resetStats();
	}

	private static void setCutscene(boolean on) {
		if (rebuildingQuests) {
			return;
		}
		if (on) {
			bannerHeight = 0;
			cutsceneMode = true;
			bannerVisible = true;
			return;
		}
		cutsceneMode = false;
	}

	private static void startCameraFollow(int index, int speed) {
		if (rebuildingQuests) {
			return;
		}
		cameraFollowing = true;
		cameraFocus = entities[index];
		// The follow speed is a fixed 200 in 16.16, whatever speed holds.
		followSpeed = 200 << 16;
		updateCameraTarget();
	}

	private static void showBox(int box) {
		if (rebuildingQuests) {
			return;
		}
		// Each box's pairs are (title text index, body text index), and a title index of -1 uses
		// playerName. A box is added only once unless boxRepeats is set.
		if (boxRepeats[box] || !boxShown[box]) {
			int[] pairs = boxes[box];
			for (int pair = 0; pair < pairs.length; pair += 2) {
				int titleIndex = pairs[pair];
				String heading = -1 != titleIndex ? texts[titleIndex] : playerName;
				String body = texts[pairs[pair + 1]];
				// insert before the first entry that has no title
				int insertAt = 0;
				while (insertAt < pendingDialogs.size()) {
					if (null == ((Object[]) pendingDialogs.elementAt(insertAt))[0]) {
						break;
					}
					insertAt++;
				}
				Object[] entry = new Object[3];
				entry[0] = heading;
				entry[1] = body;
				pendingDialogs.insertElementAt(entry, insertAt);
				if (null != currentDialog) {
					if (null == ((Object[]) pendingDialogs.lastElement())[0]) {
						dialogTimer = 0;
					}
				}
			}

			boxShown[box] = true;
		}
	}

	private static void addHeatPercent(int meter, int percent) {
		if (rebuildingQuests) {
			return;
		}

		// 3276800 is the meter cap 200 << 14, so percent is a share of a full meter. For example,
		// 40 gives 1310720. The product overflows int above about 655.
		addAmount(meter, (percent * 3276800) / 100);
	}

	private static void releaseHeroIfDriving() {
		if (isInVehicle()) {
			releaseHero();
		}
	}

	private static int getVehicleIndex() {
		if (isInVehicle()) {
			return vehicle[14];
		}
		return -1;
	}

	private static void setWeapon(int weapon) {
		currentWeapon = weapon;
	}

	private static void activateEntity(int index) {
		setAnimation(entities[index], 1);
	}

	private static void enterArea(int area, int x, int y) {
		// Entry coordinates are stored as 16.16 in slots 3 and 4 and marked dirty.
		setSlotValue(3, x << 16);

		setSlotValue(4, y << 16);

		if (isInVehicle()) {
			setSlotValue(1, vehicle[8]);
			setSlotValue(2, vehicle[3]);
			setSlotValue(7, vehicle[15]);
			setSlotValue(8, vehicle[9]);
		}

		// The previous index is kept before switching, then state 9 is requested with a redraw.
		previousIndex = areaIndex;
		areaIndex = area;

		enterState(9, true);
	}

	private static void startTimedReturn(int area, int x, int y, int delay) {
		activityClock = 0;
		returnDelay = delay;
		returnArea = area;
		returnX = x;
		returnY = y;
		player[9] |= 16384;
		setActivity(1);
		phase = 1;
	}

	GameCanvas(MIDlet mid) {
		// Full-screen mode is set before the canvas is shown. The static canvas must exist before
		// loadGameData, which reads resources through its class.
		setFullScreenMode(true);

		canvas = this;

		midlet = mid;
		display = Display.getDisplay(mid);

		display.setCurrent(this);
	}

	static void loadGameData() {
		try {

			DataInputStream dataInputStream = new DataInputStream(canvas.getClass().getResourceAsStream("/bin.all"));

			loadFont(dataInputStream);
			readStringTables(dataInputStream);
			isGore = false;
			String gore = midlet.getAppProperty("Gore");
			if (null != gore) {
				if (gore.toLowerCase().equals("on")) {
					isGore = true;
				}
			}
			String version = midlet.getAppProperty("MIDlet-Version");
			if (null == version) {
				version = "1.0";
			}
			texts[42] = new String(texts[42]);
			int i = 0;
			formatArgs[0] = version;
			String versionText = texts[42];
			// substitute the version into the "%1" placeholder
			if (null != formatArgs) {
				// This runs once, replacing the first "%1" in texts[42] with the version. For
				// example, "v%1" becomes "v1.0" when MIDlet-Version is absent.
				for (int i2 = 0; i2 >= 0; i2--) {
					String part = "%1";
					int indexOf = versionText.indexOf(part);
					if (indexOf >= 0) {
						String substring = versionText.substring(indexOf + part.length());
						if (null == formatArgs[0]) {
							part = "null";
						} else {
							part = formatArgs[0].toString();
						}

						StringBuffer joined = new StringBuffer();
						joined.append(versionText.substring(0, indexOf)).append(part).append(substring);
						versionText = joined.toString();
					}
				}
			}
			texts[42] = versionText;
			changeState(1, true);
			setLoadProgress(100);

			loadSpriteData(dataInputStream);

			// Sections of bin.all are read strictly in sequence. This order must match the file
			// layout, and each setLoadProgress call marks load progress from 100 to 1000.
			short[][][] clips = new short[dataInputStream.readShort()][][];
			for (int clip = 0; clip < clips.length; clip++) {
				short[][] directions = new short[dataInputStream.readShort()][];
				for (int direction = 0; direction < directions.length; direction++) {
					directions[direction] = readShorts(dataInputStream);
				}
				clips[clip] = directions;
			}

			animations = clips;
			setLoadProgress(300);

			loadSounds(dataInputStream);

			setLoadProgress(400);

			animTable = readShorts(dataInputStream);

			loadQuests(dataInputStream);

			loadTypeTable(dataInputStream);
			setLoadProgress(500);

			loadWeapons(dataInputStream);

			loadSpeedTable(dataInputStream);

			setLoadProgress(600);

			loadBoxes(dataInputStream);

			levelFiles = readStrings(dataInputStream);

			dataInputStream.close();
			setLoadProgress(750);
			resetGameState();
			try {
				RecordStore store = RecordStore.openRecordStore("citygame", true);
				byte[] record = null;
				try {
					record = store.getRecord(1);
				} catch (Exception ignored) {
				}
				store.closeRecordStore();
				if (null != record) {

					DataInputStream saveIn = new DataInputStream(new ByteArrayInputStream(record));

					// The first byte 28 marks a save layout this reader understands. Any other
					// value leaves the defaults from resetGameState.
					if (28 == saveIn.readByte()) {
						inGame = saveIn.readBoolean();
						relativeSteering = saveIn.readBoolean();
						goreEnabled = saveIn.readBoolean();
						// The saved gore setting only applies when the Gore property is "on".
						if (!isGore) {
							goreEnabled = false;
						}
						gameInProgress = saveIn.readBoolean();
						playerName = saveIn.readUTF();
						bestScore = saveIn.readInt();
						coins = saveIn.readInt();
						gameOver2 = saveIn.readBoolean();
						totalTakedowns = saveIn.readInt();
						totalCarsTaken = saveIn.readInt();
						missionKills = saveIn.readInt();
						questEarnings = saveIn.readInt();
						questCarsTaken = saveIn.readInt();
						for (int meter = 0; meter < heat.length; meter++) {
							heat[meter] = saveIn.readUnsignedByte() << 14;
						}
						for (int quest = 0; quest < quests.length; quest++) {
							quests[quest][0] = saveIn.readByte();
						}

						areaIndex = saveIn.readByte();
						previousIndex = saveIn.readByte();

						// Fills exactly cachedSave.length bytes, so that array must already have
						// the size the writer used.
						saveIn.readFully(cachedSave);
						savedSlots = new byte[saveIn.readShort()];
						saveIn.readFully(savedSlots);
						if (savedSlots.length == 0) {
							savedSlots = null;
						}
						playTutorial = saveIn.readBoolean();

						// Reads no more flags than boxShown can hold, so a save holding a different
						// count still loads.
						int min = Math.min(saveIn.readShort(), boxShown.length);
						while (i < min) {
							boxShown[i] = saveIn.readBoolean();
							i++;
						}
					}
					saveIn.close();
				}
			} catch (Exception e) {
				resetGameState();
			}

			lastTickTime = System.currentTimeMillis();

			setLoadProgress(800);
			loadImage(0);
			setLoadProgress(900);
			loadImage(3);

			setLoadProgress(1000);
			soundEnabled = false;
			title = null;
			dialogTextId = 49;
			dialogLeftLabelId = 8;
			dialogRightLabelId = 9;
			enterState(8, false);
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	static void setPausedState(boolean pause) {
		// After shutdown, pause requests are ignored.
		if (quit) {
			return;
		}

		paused = pause;

		if (pause) {
			// States above 2 get one synchronous repaint, and alertActive then stops per-state
			// updates until it is cleared.
			if (gameState > 2) {

				canvas.repaint();
				canvas.serviceRepaints();
				alertActive = true;
				promptNeedsClear = true;
			}
		}
	}

	private static void resumeClock() {
		setMusicPlaying(true);

		lastTickTime = System.currentTimeMillis();
	}

	final void runLoop() {
		run();
	}

	static void shutdown() {
		paused = false;
		// Setting quit ends run(), which then stops sounds, saves and destroys the MIDlet.
		quit = true;
		saveGame();
	}

	public final void run() {
		while (!quit) {
			// In menu-only mode, after 240000 ms (4 minutes) the game forces state 4 and restarts
			// the timer.
			if (demoTimerOn && System.currentTimeMillis() - demoStartTime > 240000L) {
				demoPrompt = true;
				promptNeedsClear = true;
				demoTimedOut = true;
				changeState(4, false);
				demoStartTime = System.currentTimeMillis();
			}
			// pauseApplied holds the pause state last acted on, so music stop/resume and key clearing
			// happen once per change, not every loop.
			if (paused != pauseApplied) {
				if (paused) {
					setMusicPlaying(false);
					clearKeys();
				} else {
					resumeClock();
				}
				pauseApplied = paused;
			}
			if (paused) {
				try {
					Thread.sleep(200L);
				} catch (Exception e) {
				}
				// The clock is kept current while paused, so resuming does not look like one huge
				// frame.
				lastTickTime = System.currentTimeMillis();
				continue;
			}

			long currentTimeMillis;
			int time;
			// wait until at least one frame interval has passed
			do {
				Thread.yield();
				currentTimeMillis = System.currentTimeMillis();
				time = (int) (currentTimeMillis - lastTickTime);
			} while (time < frameDelay);

			// A gap over 5.5 s is treated as a suspension. The app runs a hide/show cycle,
			// restarts the clock, and skips this frame's update.
			if (time > 5500) {
				hideNotify();
				setMusicPlaying(false);
				clearKeys();

				showNotify();
				resumeClock();
				continue;
			}
			// Clamp so that one slow frame advances the game by at most 100 ms.
			if (time > 100) {
				time = 100;
			}
			lastTickTime = currentTimeMillis;

			// A state requested through enterState is applied at the start of the next tick, with
			// loadingScreen passed as the redraw flag.
			if (0 != pendingState) {
				changeState(pendingState, loadingScreen);
				pendingState = 0;
			} else if (!loadingScreen && !alertActive) {
				switch (gameState) {
					case 3:
						elapsed += time;
						break;
					case 4:
					case 5:
					case 6:
					case 8:
						playSound(0);
						break;
					case 7:
						if (((int) (lastTickTime - lastInputTime)) >= 1000) {
							appendNameChar();
						}
						playSound(0);
						break;
					case 9:
						updateGame(time);
						break;
				}
			}

			processKeys();

			refreshDisplay();
		}

		musicManager.stopAll();
		musicManager = null;
		saveGame();
		midlet.notifyDestroyed();
	}

    protected final void paint(Graphics graphics) {
        // This prompt replaces all per-state drawing, except while paused or while the alert is
        // showing.
        if (demoPrompt && !paused && !alertActive) {
            // interruption prompt drawn over a black screen
            // The black fill happens only on the first paint after promptNeedsClear is set. Later repaints
            // draw the text over what is already there.
            if (promptNeedsClear) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 128, 160);
                promptNeedsClear = false;
            }
            // Monospace, plain, small font. Anchor 65 is HCENTER|BASELINE, 68 is LEFT|BASELINE and
            // 72 is RIGHT|BASELINE.
            Font font = Font.getFont(32, 0, 8);
            graphics.setFont(font);
            graphics.setColor(255, 255, 255);
            graphics.drawString(texts[186], 64, 60, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString(texts[187], 2, 158, Graphics.LEFT | Graphics.BASELINE);
            // With the demo timer on, the second line sits one font height below the first, with a
            // different right-hand label. Otherwise it sits two heights down.
            if (demoTimerOn) {
                graphics.drawString(texts[189], 64, 60 + font.getHeight(), Graphics.HCENTER | Graphics.BASELINE);
                graphics.drawString(texts[191], 126, 158, Graphics.RIGHT | Graphics.BASELINE);
            } else {
                graphics.drawString(texts[188], 64, 60 + (font.getHeight() << 1), Graphics.HCENTER | Graphics.BASELINE);
                graphics.drawString(texts[190], 126, 158, Graphics.RIGHT | Graphics.BASELINE);
            }
        } else {
            switch (gameState) {
                case 0:
                case 1:
                    {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, 160);
                        // texts can still be null during loading, in which case only the black
                        // screen is shown.
                        if (null != texts) {
                            drawText(graphics, texts[2], 0, 64, 80, 3);
                            int barY = 80 + lineHeight;
                            graphics.setColor(16777215);
                            graphics.drawRect(32, barY, 63, 6);
                            // loadProgress 0..1000 maps to 0..60 pixels inside the 63-pixel outline;
                            // for example, 250 gives 15. Multiplying before dividing keeps small
                            // values from rounding to zero.
                            graphics.fillRect(34, barY + 2, 60 * loadProgress / 1000, 3);
                        }
                        break;
                    }
                case 2:
                    {
                        if (null != languageTexts && null != languageTexts[0]) {
                            int clipX = graphics.getClipX();
                            int clipY = graphics.getClipY();
                            int clipWidth = graphics.getClipWidth();
                            int clipHeight = graphics.getClipHeight();
                            graphics.setColor(0);
                            graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
                            int rowHeight = lineHeight + 4;
                            // Centres the block of rows within the clip. For example, 3 rows of 16
                            // in a 160-high clip start at 56.
                            int top = clipHeight / 2 - languageTexts.length * rowHeight / 2;
                            for (int row = 0; row < languageTexts.length; row++) {
                                if (row == languageIndex) {
                                    graphics.setColor(16777215);
                                    // The highlight is a fixed 80 pixels wide, centred in the
                                    // clip.
                                    graphics.fillRect(clipX + (clipWidth - 80) / 2, clipY + top + row * rowHeight, 80,
                                            rowHeight);
                                }
                                drawText(graphics, languageTexts[row][1], 0, clipX + clipWidth / 2,
                                        clipY + top + row * rowHeight + rowHeight / 2, 3);
                            }
                        }
                        break;
                    }
                case 3:
                    {
                        // splash sequence, one stage every three seconds
                        int stage = elapsed / 3000;
                        switch (stage) {
                            case 0:
                            case 1:
                                {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 128, 160);
                                    drawSprite(graphics, stage == 0 ? 231 : 229, 64, 80);
                                    break;
                                }
                            case 2:
                                {
                                    graphics.setColor(7294602);
                                    graphics.fillRect(0, 0, 128, 160);
                                    int remaining = 3000 - elapsed % 3000;
                                    // During the last 1000 of stage 2 the sprite moves from y 80
                                    // to 22. For example, remaining 500 gives 22 + 29 = 51. State
                                    // 4 draws the same sprite at y 22, so the hand-off shows no
                                    // jump.
                                    drawSprite(graphics, 230, 64, remaining > 1000 ? 80 : 22 + remaining * 58 / 1000);
                                    break;
                                }
                            default:
                                {
                                    // The state change is made from paint once the splash stages
                                    // run out.
                                    enterState(4, false);
                                    break;
                                }
                        }
                        break;
                    }
                case 4:
                    {
                        drawScreenFrame(graphics, null);
                        drawSprite(graphics, 230, 64, 22);
                        drawMenuList(graphics, 14, 44, 100, 104);
                        drawTitleAndFooter(graphics, texts[12], null);
                        break;
                    }
                case 5:
                    drawTextScreen(graphics);
                    break;
                case 6:
                    drawOptionsScreen(graphics);
                    break;
                case 7:
                    {
                        drawScreenFrame(graphics, null);
                        drawText(graphics, texts[32], 0, 60, 25, 3);
                        graphics.setColor(12563456);
                        graphics.fillRect(27, 82, 74, 11);
                        drawText(graphics, texts[33], 0, 64, 87, 3);
                        graphics.setColor(4866895);
                        graphics.fillRect(27, 102, 74, 15);
                        graphics.setColor(0);
                        graphics.drawRect(27, 102, 73, 14);
                        String name = nameBuffer.toString();
                        int nameWidth = measureText(name);
                        drawText(graphics, name, 0, 64, 109, 3);
                        // pending character, or a blinking cursor while there is room left
                        String cursor = "";
                        // A pending character takes precedence. Otherwise "_" blinks, shown during
                        // the first 500 of every 1000 of lastTickTime, and only while the name is
                        // shorter than maxNameLength.
                        if ('\0' != lastChar) {
                            cursor = String.valueOf(lastChar);
                        } else if (name.length() < maxNameLength && lastTickTime % 1000L < 500L) {
                            cursor = "_";
                        }
                        // Placed at the right end of the centred name.
                        drawText(graphics, cursor, 0, 64 + nameWidth / 2, 109, 6);
                        drawText(graphics, texts[38], 0, 64, 125, 3);
                        drawText(graphics, texts[39], 0, 64, 139, 3);
                        // The left label is hidden while the name is empty.
                        drawTitleAndFooter(graphics, isNameEmpty() ? null : texts[5], texts[10]);
                        break;
                    }
                case 8:
                    drawListScreen(graphics);
                    break;
                case 9:
                    {
                        // While loadingScreen or pauseMenuOpen is set, the map, entities, HUD and text
                        // boxes are skipped. drawPauseScreen and the dialog and curtain overlays still
                        // run.
                        if (!loadingScreen) {
                            if (!pauseMenuOpen) {
                                int offsetX = marginX - cameraCenterX;
                                int offsetY = marginY - cameraCenterY + 10;
                                int clipWidth = graphics.getClipWidth();
                                int clipHeight = graphics.getClipHeight();
                                graphics.translate(offsetX, offsetY);
                                // The clip is set in translated coordinates so that on screen it
                                // covers x 0..128 and y 10..150. This leaves 10-pixel bars at the
                                // top and bottom for the HUD, which is drawn after the translation
                                // is undone.
                                graphics.setClip(-offsetX, -offsetY + 10, 128, 140);
                                // draw only the tiles inside the clip
                                int firstCol = Math.max(0, (graphics.getClipX() - originX) / bgTileWidth);
                                int firstRow = Math.max(0, (graphics.getClipY() - originY) / bgTileHeight);
                                int lastCol = Math.min(bgCols,
                                        firstCol + (graphics.getClipWidth() + (bgTileWidth - 1)) / bgTileWidth + 1);
                                int lastRow = Math.min(bgRows,
                                        firstRow + (graphics.getClipHeight() + (bgTileHeight - 1)) / bgTileHeight + 1);
                                for (int row = firstRow; row < lastRow; row++) {
                                    // frameMap is row-major, with bgCols columns per row and
                                    // bgRows rows. The byte is masked so it reads as
                                    // 0..255 when used as an index into frameImages.
                                    int tile = row * bgCols + firstCol;
                                    int x = originX + bgTileWidth * firstCol;
                                    int y = originY + bgTileHeight * row;
                                    int col = firstCol;
                                    while (col < lastCol) {
                                        graphics.drawImage(frameImages[frameMap[tile] & 0xff], x, y, Graphics.TOP | Graphics.LEFT);
                                        col++;
                                        tile++;
                                        x += bgTileWidth;
                                    }
                                }
                                // sort entities by depth before drawing them
                                boolean swapped;
                                do {
                                    swapped = false;
                                    for (int k = 0; k < activeEntityCount - 1; k++) {
                                        if (activeEntities[k][2] > activeEntities[k + 1][2]) {
                                            int[] entity = activeEntities[k];
                                            activeEntities[k] = activeEntities[k + 1];
                                            activeEntities[k + 1] = entity;
                                            swapped = true;
                                        }
                                    }
                                } while (swapped);
                                for (int k = 0; k < activeEntityCount; k++) {
                                    int[] entity = activeEntities[k];
                                    // Bit 1 of element 9 hides the entity entirely, overlays
                                    // included.
                                    if (0 == (entity[9] & 1)) {
                                        drawKind: switch (entity[7]) {
                                            case 1:
                                            case 3:
                                            case 4:
                                            case 5:
                                            case 6:
                                            case 7:
                                                drawActor(entity, graphics);
                                                break;
                                            case 2:
                                                drawActor(entity, graphics);
                                                break;
                                            case 8:
                                            case 9:
                                            case 10:
                                            case 11:
                                                drawEntity(entity, graphics);
                                                break;
                                            case 12:
                                                drawEntity(entity, graphics);
                                                break;
                                            case 13:
                                                {
                                                    int sprite;
                                                    switch (entity[19]) {
                                                        case 0:
                                                        case 1:
                                                        case 2:
                                                            sprite = 166;
                                                            break;
                                                        case 3:
                                                            sprite = 201;
                                                            break;
                                                        default:
                                                            // An element 19 value above 3 leaves only the kind
                                                            // switch. The overlay markers below are still drawn
                                                            // for that entity.
                                                            break drawKind;
                                                    }
                                                    drawSprite(graphics, sprite, entity[0] >> 16, entity[1] >> 16);
                                                    break;
                                                }
                                            case 17:
                                                {
                                                    // Kind 17 is not drawn while freezeTimer is
                                                    // positive.
                                                    if (freezeTimer <= 0) {
                                                        drawSprite(graphics, 202, entity[0] >> 16, entity[1] >> 16);
                                                    }
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                        // Overlay markers are drawn over the body. The off-screen
                                        // arrow for markedEntity reacts to either of these two bits
                                        // (0x804).
                                        if (0 != (entity[9] & 4)) {
                                            drawSprite(graphics, 168, entity[0] >> 16, entity[1] >> 16);
                                        }
                                        if (0 != (entity[9] & 0x800)) {
                                            drawSprite(graphics, 188, entity[0] >> 16, entity[1] >> 16);
                                        }
                                        if (entity == vehicle && !isInVehicle()) {
                                            drawSprite(graphics, 158, entity[0] >> 16, entity[1] >> 16);
                                        }
                                    }
                                }
                                // -1 means no target. Otherwise the marker sits 10 pixels above
                                // the target.
                                if (-1 != player[21]) {
                                    int[] target = entities[player[21]];
                                    drawSprite(graphics, 206, target[0] >> 16, (target[1] >> 16) - 10);
                                }
                                if (null != markedEntity && (isVisible(markedEntity) && 0 != (markedEntity[9] & 0x804))) {
                                    int px = markedEntity[0] >> 16;
                                    int py = markedEntity[1] >> 16;
                                    if (!isOnScreen(px, py)) {
                                        // off-screen: arrow pinned to the nearest clip edge
                                        int left = graphics.getClipX() + 5;
                                        int top = graphics.getClipY() + 5;
                                        int right = left + graphics.getClipWidth() - 10;
                                        int bottom = top + graphics.getClipHeight() - 10;
                                        int arrowX = Math.min(right, Math.max(left, px));
                                        int arrowY = Math.min(bottom, Math.max(top, py));
                                        int direction = 0;
                                        if (arrowX == left) {
                                            direction = 2;
                                        }
                                        if (arrowY == bottom) {
                                            direction = 1;
                                        }
                                        if (arrowY == top) {
                                            direction = 3;
                                        }
                                        drawSprite(graphics, arrowIcons[direction], arrowX, arrowY);
                                    }
                                }
                                // The translation is undone and the whole screen reopened before
                                // the HUD bars are painted.
                                graphics.translate(-offsetX, -offsetY);
                                graphics.setClip(0, 0, clipWidth, clipHeight);
                                if (!bannerVisible) {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 128, 10);
                                    graphics.fillRect(0, 150, 128, 10);
                                    if (findThreshold(5) != 0) {
                                        drawSprite(graphics, 186, 7, 5);
                                    }
                                    drawText(graphics, new StringBuffer().append("$").append(coins).toString(), 0, 15, 5,
                                            6);
                                    int musicIcon = -1;
                                    switch (currentWeapon) {
                                        case 0:
                                            musicIcon = 200;
                                            break;
                                        case 1:
                                            musicIcon = 203;
                                            break;
                                        case 2:
                                            musicIcon = 152;
                                            break;
                                        default:
                                            break;
                                    }
                                    drawSprite(graphics, musicIcon, 115, 5);
                                    graphics.setColor(4472629);
                                    graphics.drawRect(59, 2, 41, 5);
                                    int[] current = getControlledActor();
                                    // Current value over the actorStats maximum, scaled to a
                                    // 39-pixel bar; that maximum must not be zero. For example, 50
                                    // of 120 gives 39*50/120 = 16. The right 16 pixels take one
                                    // colour and the left 23 the other.
                                    int filled = 39 * current[15] / actorStats[current[8]][2];
                                    graphics.setColor(15335424);
                                    graphics.fillRect(60, 3, 39 - filled, 3);
                                    graphics.setColor(4552117);
                                    graphics.fillRect(99 - filled, 3, filled, 3);
                                }
                                switch (activity) {
                                    case 0:
                                        {
                                            if (phase == 0) {
                                                drawTitleAndFooter(graphics, texts[14], null);
                                                break;
                                            }
                                            graphics.setColor(7294602);
                                            graphics.fillRect(16, 21, 96, 29);
                                            graphics.setColor(0);
                                            graphics.drawRect(16, 21, 96, 29);
                                            switch (pressedSide) {
                                                case 1:
                                                    graphics.setColor(12497920);
                                                    graphics.fillRect(95, 29, 13, 13);
                                                    break;
                                                case 3:
                                                    graphics.setColor(12497920);
                                                    graphics.fillRect(20, 29, 13, 13);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // fixed-point bobbing offset
                                            int bob = fixedMul(
                                                    fixedSin(fixedMul(fixedDiv(activityElapsed << 16, 65536000),
                                                            fixedMul(262144, 205888))),
                                                    131072) >> 16;
                                            drawSprite(graphics, targetOnLeft ? 185 : 182, 26, 35 + (targetOnLeft ? bob : 0));
                                            drawSprite(graphics, targetOnLeft ? 182 : 185, 101, 35 + (targetOnLeft ? 0 : bob));
                                            drawSprite(graphics, 165, 41, 29);
                                            // activityClock out of 5000 fills 44 pixels; for
                                            // example, 2500 gives 22.
                                            int timeFill = 44 * activityClock / 5000;
                                            graphics.setColor(16645122);
                                            graphics.fillRect(47, 28, timeFill, 5);
                                            graphics.setColor(1774692);
                                            graphics.fillRect(timeFill + 47, 28, 44 - timeFill, 5);
                                            drawSprite(graphics, 166, 41, 41);
                                            // A negative minigameValue is clamped to an empty bar.
                                            int valueFill = Math.max(44 * minigameValue / 100, 0);
                                            graphics.setColor(8234968);
                                            graphics.fillRect(47, 37, valueFill, 5);
                                            graphics.setColor(1774692);
                                            graphics.fillRect(valueFill + 47, 37, 44 - valueFill, 5);
                                            // drawPauseScreen here runs with worldBlocked cleared. The
                                            // saved value is put back straight after, so the later
                                            // drawPauseScreen call sees the real setting.
                                            boolean savedAutoFire = worldBlocked;
                                            worldBlocked = false;
                                            drawPauseScreen(graphics);
                                            worldBlocked = savedAutoFire;
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                if (bannerVisible) {
                                    graphics.setColor(0);
                                    graphics.fillRect(graphics.getClipX(), graphics.getClipY(),
                                            graphics.getClipWidth(), bannerHeight);
                                    // The bottom bar is left out while a text box is up.
                                    if (currentDialog == null) {
                                        graphics.fillRect(graphics.getClipX(),
                                                graphics.getClipY() + graphics.getClipHeight() - bannerHeight,
                                                graphics.getClipWidth(), bannerHeight);
                                    }
                                }
                                if (null != currentDialog) {
                                    if (hasTitledDialog()) {
                                        Object[] box = currentDialog;
                                        int scroll = dialogScroll;
                                        Vector lines = (Vector) box[2];
                                        // The wrapped lines are cached in slot 2 of the box, so
                                        // the text is split once rather than on every repaint.
                                        if (null == lines) {
                                            box[2] = lines = wrapText((String) box[1], 110);
                                        }
                                        int size = lines.size();
                                        int rowHeight = lineHeight;
                                        // Rows that fit the 26-pixel text area; for example,
                                        // lineHeight 12 gives 2. lineHeight must not be zero. The
                                        // result is stored in the static dialogVisibleRows on every
                                        // paint.
                                        dialogVisibleRows = 26 / rowHeight;
                                        graphics.setColor(7294602);
                                        graphics.fillRect(0, 102, 128, 58);
                                        graphics.setColor(12563456);
                                        graphics.fillRect(0, 104, 128, 12);
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 148, 128, 12);
                                        drawText(graphics, (String) box[0], 0, 8, 110, 6);
                                        int end = Math.min(scroll + dialogVisibleRows, size);
                                        for (int k = scroll; k < end; k++) {
                                            drawText(graphics, (String) lines.elementAt(k), 0, 8,
                                                    119 + (k - scroll) * rowHeight, 20);
                                        }
                                        if (size > dialogVisibleRows) {
                                            graphics.setColor(12563456);
                                            graphics.fillRect(122, 119, 1, 26);
                                            // range is at least 1 here because size exceeds
                                            // dialogVisibleRows. The thumb travels 20 pixels: scroll 0
                                            // puts it at y 121, and scroll equal to range puts it
                                            // at y 141.
                                            int range = size - dialogVisibleRows;
                                            graphics.fillRect(119, 121 + scroll * 20 / range, 7, 2);
                                        }
                                        // texts[5] once the last rows are visible, texts[6] while
                                        // more remain below.
                                        drawTitleAndFooter(graphics, texts[scroll + dialogVisibleRows >= size ? 5 : 6],
                                                null);
                                        dialogTextLines = lines;
                                    } else {
                                        Object[] box = currentDialog;
                                        Vector lines = (Vector) box[2];
                                        if (null == lines) {
                                            box[2] = lines = wrapText((String) box[1], 124);
                                        }
                                        int rowHeight = lineHeight;
                                        int size = lines.size();
                                        int height = size * rowHeight;
                                        graphics.setColor(7294602);
                                        graphics.fillRect(0, 10, 128, height + 4);
                                        graphics.setColor(5059936);
                                        graphics.drawRect(0, 10, 128, height + 4);
                                        for (int k = 0; k < size; k++) {
                                            drawText(graphics, (String) lines.elementAt(k), 0, 2, 12 + k * rowHeight, 20);
                                        }
                                        dialogTextLines = lines;
                                    }
                                }
                                if (messageTimer > 0) {
                                    int rise = 25 - 0 * messageTimer / 1000;
                                    drawText(graphics, (String) messageQueue.firstElement(), 0, 64, 80 - rise, 3);
                                }
                            }
                            drawPauseScreen(graphics);
                            if (dialogOpen) {
                                drawScreenFrame(graphics, title);
                                drawWrappedLines(graphics, 9, 31);
                                drawScrollBar(graphics, 117, 32, 4, 110, 16777215);
                                // texts[6] while rows remain past the current position, texts[17]
                                // once the end is reached.
                                drawTitleAndFooter(graphics, topIndex < lineCount - linesPerPage ? texts[6] : texts[17],
                                        null);
                            }
                            if (curtainClosing) {
                                graphics.setColor(0);
                                graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                                        curtainHeight);
                                graphics.fillRect(graphics.getClipX(),
                                        graphics.getClipY() + graphics.getClipHeight() - curtainHeight,
                                        graphics.getClipWidth(), curtainHeight);
                                // On a 160-pixel clip, two 80-pixel bars meet and cover the whole
                                // screen. Only then is texts[68] shown.
                                if (curtainHeight == 80) {
                                    drawText(graphics, texts[68], 0, 64, 80, 3);
                                }
                            }
                        }
                        break;
                    }
                case 10:
                    {
                        drawScreenFrame(graphics, texts[70]);
                        drawLines(graphics, resultLabels, 0, 9, 87, 6);
                        drawLines(graphics, resultValues, 0, 114, 87, 10);
                        drawTitleAndFooter(graphics, texts[5], null);
                        break;
                    }
                default:
                    break;
            }
            // The alert overlay is drawn after everything else, so it covers every state and takes
            // precedence over the loading box.
            if (alertActive) {
                drawScreenFrame(graphics, texts[48]);
                drawLines(graphics, wrapText(texts[53], 105), 0, 64, 81 - lineHeight / 2, 17);
                drawTitleAndFooter(graphics, texts[5], null);
            } else if (loadingScreen) {
                drawScreenFrame(graphics, dialogTitle);
                graphics.setColor(4866895);
                graphics.drawRect(4, 31, 119, 102);
                drawLines(graphics, wrapText(texts[loadingTextIndex], 110), 0, 64, 82, 3);
                if (confirmPending) {
                    drawTitleAndFooter(graphics, texts[5], null);
                } else {
                    drawText(graphics, texts[2], 0, 64, 141, 3);
                    graphics.setColor(7294602);
                    graphics.drawRect(4, 150, 119, 7);
                    // Same 0..1000 scale as the loading bar, spread over 116 pixels.
                    graphics.fillRect(6, 152, 116 * loadProgress / 1000, 4);
                }
            }
        }
    }

    /**
     * States 0 to 2 are never paused or resumed when the canvas is hidden or shown.
     */
    protected final void hideNotify() {
        if (gameState <= 2) {
            return;
        }
        setPausedState(true);
    }

    protected final void showNotify() {
        if (gameState <= 2) {
            return;
        }
        setPausedState(false);
    }

    protected final void keyPressed(int keyCode) {
        int key = keyToAction(keyCode);
        if (-1 == key) {
            return;
        }
        // The held state is set even when the queue is full, so a dropped press still counts as
        // held until released.
        keyPressed[key] = true;
        if (keyQueueLength < keyQueue.length) {
            keyQueue[keyQueueLength++] = key;
        }
    }

    protected final void keyReleased(int keyCode) {
        int key = keyToAction(keyCode);
        if (-1 == key) {
            return;
        }
        // Release only clears the held state and leaves the queue alone, so a press queued before
        // its release is still processed.
        keyPressed[key] = false;
    }

    /**
     * Runs each queued press through the first layer that applies: an open popup, then a shown
     * message, then the handler for the current state. A popup or message takes the key even when
     * it does not react to it.
     */
    private static void processKeys() {
        for (int index = 0; index < keyQueueLength; index++) {
            int key = keyQueue[index];
            // While a popup is up only keys 7, 9 and 4 close it, and all other keys are ignored.
            if (alertActive) {
                if (7 == key || 9 == key || 4 == key) {
                    alertActive = false;
                }
            } else if (loadingScreen) {
                // Only a dismissable message reacts to the select, fire and back keys
                boolean dismissed = false;
                if (confirmPending) {
                    switch (key) {
                        case 4:
                        case 7:
                            dismissed = true;
                            break;
                        case 9:
                            enterState(4, false);
                            dismissed = true;
                            break;
                        default:
                            break;
                    }
                    if (dismissed) {
                        confirmPending = false;
                    }
                }
                if (dismissed) {
                    loadingScreen = false;
                }
            } else {
                switch (gameState) {
                    case 2:
                        if (null != languageTexts) {
                            switch (key) {
                                case 0:
                                    // Adding languageTexts.length before the modulo keeps the index
                                    // non-negative, so with 3 languages index 0 steps back to (0 -
                                    // 1 + 3) % 3 = 2.
                                    languageIndex = (languageIndex - 1 + languageTexts.length) % languageTexts.length;
                                    break;
                                case 2:
                                    languageIndex = (languageIndex + 1) % languageTexts.length;
                                    break;
                                case 4:
                                    languageChosen = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 3:
                        // Skip to the next 3-second step of the splash sequence
                        if (elapsed / 3000 != 0) {
                            elapsed += 3000 - elapsed % 3000;
                        }
                        break;
                    case 4:
                        switch (handleMenuListKey(key)) {
                            case 19:
                                title = texts[19];
                                dialogTextId = 44;
                                dialogLeftLabelId = 8;
                                dialogRightLabelId = 9;
                                enterState(8, false);
                                break;
                            case 21:
                                enterState(6, false);
                                break;
                            case 30:
                                title = texts[30];
                                lastMessage = texts[41];
                                enterState(5, false);
                                break;
                            case 31:
                                title = texts[31];
                                lastMessage = texts[42];
                                enterState(5, false);
                                break;
                            case 34:
                                enterState(9, true);
                                break;
                            case 35:
                                // Starting this entry without a player name goes to name entry
                                // (state 7) instead of the confirmation dialog.
                                if (noGameStarted()) {
                                    enterState(7, false);
                                    break;
                                }
                                title = texts[35];
                                dialogTextId = 46;
                                dialogLeftLabelId = 8;
                                dialogRightLabelId = 9;
                                enterState(8, false);
                                break;
                            case 176:
                                title = " ";
                                dialogTextId = 177;
                                dialogLeftLabelId = 8;
                                dialogRightLabelId = 9;
                                enterState(8, false);
                                // The flag is set after the dialog state is entered, and the
                                // dialog text is a single space so that only dialogTextId 177
                                // carries the question.
                                menuLinkChosen = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        handleTextScreenKey(key);
                        break;
                    case 6:
                        handleOptionsKey(key);
                        break;
                    case 7:
                        {
                            int action;
                            switch (key) {
                                case 3:
                                case 9:
                                    // Back first discards a letter still being cycled, and only
                                    // when there is none does it delete the last committed
                                    // character.
                                    if ('\0' != lastChar) {
                                        lastChar = '\0';
                                    } else if (nameBuffer.length() > 0) {
                                        nameBuffer.deleteCharAt(nameBuffer.length() - 1);
                                    }
                                    action = -1;
                                    break;
                                case 4:
                                case 7:
                                    // The pending letter is committed before validation, so a name
                                    // whose last letter is still cycling is checked in full.
                                    appendNameChar();
                                    if (!isNameEmpty()) {
                                        action = 5;
                                    } else {
                                        action = -1;
                                    }
                                    break;
                                case 8:
                                    action = 10;
                                    break;
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                case 18:
                                case 19:
                                    {
                                        // Multi-tap entry: repeated presses of one key cycle through its letters
                                        String letters = texts[key - 10 + 54];
                                        // Cycling needs the same key again, a pending letter and a
                                        // set of more than one letter. With "abc" and pending 'c',
                                        // position 2 moves to (2 + 1) % 3 = 0, so 'a' comes next.
                                        // A pending letter not found in the set restarts at the
                                        // first letter.
                                        if (key == lastTextKey && '\0' != lastChar && 1 < letters.length()) {
                                            int position = letters.indexOf(lastChar);
                                            lastChar = letters.charAt(-1 == position ? 0 : (position + 1) % letters.length());
                                        } else {
                                            appendNameChar();
                                            // Once nameBuffer holds maxNameLength characters, a
                                            // new key only commits the pending letter and starts
                                            // no new one.
                                            if (nameBuffer.length() < maxNameLength) {
                                                lastChar = letters.charAt(0);
                                            }
                                        }
                                        lastTextKey = key;
                                        lastInputTime = lastTickTime;
                                        action = -1;
                                        break;
                                    }
                                default:
                                    action = -1;
                                    break;
                            }
                            switch (action) {
                                case 5:
                                    // playerName is taken from nameBuffer only after
                                    // resetGameState has run.
                                    resetGameState();
                                    System.out.println(playerName);
                                    playerName = new String(nameBuffer);
                                    System.out.println(playerName);
                                    gameInProgress = true;
                                    title = texts[37];
                                    dialogTextId = 51;
                                    dialogLeftLabelId = 8;
                                    dialogRightLabelId = 9;
                                    enterState(8, false);
                                    break;
                                case 10:
                                    enterState(4, false);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 8:
                        // Keys 7 and 4 choose the yes state, and keys 8 and 9 choose the no state.
                        if (key == 7 || key == 4) {
                            handleScreenKey(dialogLeftLabelId);
                        } else if (key == 8 || key == 9) {
                            handleScreenKey(dialogRightLabelId);
                        }
                        break;
                    case 9:
                        {
                            boolean handled;
                            // An open pause menu takes every key, so quick keys, minigame and
                            // movement handling are skipped until it closes.
                            if (!dialogOpen) {
                                handled = false;
                            } else {
                                switch (key) {
                                    case 4:
                                    case 7:
                                        // The pause menu is closed only when scrollPage(2, false)
                                        // returns false.
                                        if (!scrollPage(2, false)) {
                                            setDialogOpen(false);
                                        }
                                        break;
                                    case 9:
                                        enterState(4, false);
                                        break;
                                    default:
                                        scrollPage(key, false);
                                        break;
                                }
                                handled = true;
                            }
                            // Quick keys come first, then action keys, then the minigame, and
                            // movement only receives keys that none of them used.
                            if (!handled && !handlePauseKey(key) && !handleDialogKey(key)) {
                                boolean minigameHandled;
                                if (activity != -1) {
                                    // Only key 7 starts a minigame, and only while none is active.
                                    // Type 0 starts at value 30 with a random direction.
                                    if (key == 7 && phase == 0) {
                                        phase = 1;
                                        startMinigame();
                                        switch (activity) {
                                            case 0:
                                                minigameValue = 30;
                                                pressedSide = -1;
                                                actionTimer = 0;
                                                targetOnLeft = randomInt(2) == 0;
                                                activityElapsed = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                        minigameHandled = true;
                                    } else if (phase != 0) {
                                        minigameHandled = false;
                                        if (activity == 0) {
                                            // Check the quick keys with their extra handling switched off
                                            boolean savedQuickKeys = worldBlocked;
                                            worldBlocked = false;
                                            boolean quickKeyUsed = handlePauseKey(key);
                                            worldBlocked = savedQuickKeys;
                                            if (quickKeyUsed) {
                                                minigameHandled = true;
                                            } else if (pressedSide == -1 && (key == 1 || key == 3)) {
                                                if (targetOnLeft ^ key == 1) {
                                                    minigameValue += 10;
                                                } else {
                                                    minigameValue -= 10;
                                                }
                                                pressedSide = key;
                                                actionTimer = 200;
                                                minigameHandled = true;
                                            }
                                        }
                                    } else {
                                        minigameHandled = false;
                                    }
                                } else {
                                    minigameHandled = false;
                                }
                                if (!minigameHandled) {
                                    int[] entity = getControlledActor();
                                    // Keys move nothing while bit 1 of entity[9] is set.
                                    if (0 == (entity[9] & 1)) {
                                        switch (entity[7]) {
                                            case 2:
                                                // On foot, movement is blocked while bit 0x4000 of
                                                // player[9] is set or input is locked.
                                                if (0 == (player[9] & 0x4000) && !cutsceneMode) {
                                                    switch (key) {
                                                        case 0:
                                                        case 1:
                                                        case 2:
                                                        case 3:
                                                            // Direction keys only turn the player while
                                                            // player[16] is 7.
                                                            if (7 == player[16]) {
                                                                player[3] = directionAngle();
                                                            }
                                                            break;
                                                        case 6:
                                                            targetCycle++;
                                                            player[21] = pickTarget();
                                                            break;
                                                        case 11:
                                                            // The hero enters the vehicle only when one is near and
                                                            // player[16] is neither 8 nor 7.
                                                            if (null != vehicle && player[16] != 8 && player[16] != 7) {
                                                                enterVehicle(false);
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                                break;
                                            case 9:
                                                if (!cutsceneMode) {
                                                    if (key == 11) {
                                                        if (isInVehicle()) {
                                                            releaseHero();
                                                            // autoTurning is cleared only when isInVehicle
                                                            // allowed the exit.
                                                            autoTurning = false;
                                                        }
                                                    } else if (relativeSteering) {
                                                        switch (key) {
                                                            case 0:
                                                                // Each press steps the speed until shiftGearUp
                                                                // returns false or entity[11] passes vehicleSpeed,
                                                                // so one press moves the speed across the threshold
                                                                // in a single frame.
                                                                while (shiftGearUp() && entity[11] <= vehicleSpeed) {
                                                                    // keep accelerating until the speed passes the threshold
                                                                }
                                                                break;
                                                            case 2:
                                                                while (shiftGearDown() && entity[11] >= vehicleSpeed) {
                                                                    // keep slowing down until the speed drops below the threshold
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    } else {
                                                        switch (key) {
                                                            case 0:
                                                            case 1:
                                                            case 2:
                                                            case 3:
                                                                // Accelerate towards the pressed direction, brake when it points away
                                                                if (Math.abs(angleDifference(directionAngle(), entity[3])) <= 102944) {
                                                                    shiftGearUp();
                                                                } else {
                                                                    shiftGearDown();
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    case 10:
                        // Only keys 4 and 7 leave this state, and they open the dialog with
                        // dialogTextId 69 and no title.
                        if (4 != key && 7 != key) {
                            break;
                        }
                        title = null;
                        dialogTextId = 69;
                        dialogLeftLabelId = 8;
                        dialogRightLabelId = 9;
                        enterState(8, false);
                        break;
                    default:
                        break;
                }
            }
        }
        // The queue is emptied even for keys no layer used, so presses never carry over to the
        // next frame.
        keyQueueLength = 0;
    }

    /**
     * Clears both held keys and queued presses, so nothing pressed before the call is seen
     * afterwards.
     */
    private static void clearKeys() {
        for (int index = 0; index < keyPressed.length; index++) {
            keyPressed[index] = false;
        }
        keyQueueLength = 0;
    }

    /**
     * serviceRepaints blocks until the pending paint has finished, so the screen is current when
     * this returns.
     */
    private static void refreshDisplay() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Writes the whole save as one record. The field order here is the file format, and the reader
     * must follow it exactly. Any exception ends the save silently.
     */
    private static void saveGame() {
        if (saveDisabled) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // This leading byte is written first, before any other field.
            out.writeByte(28);
            out.writeBoolean(inGame);
            out.writeBoolean(relativeSteering);
            out.writeBoolean(goreEnabled);
            out.writeBoolean(gameInProgress);
            // writeUTF throws on a null playerName, and the catch below then skips the whole save.
            out.writeUTF(playerName);
            out.writeInt(bestScore);
            out.writeInt(coins);
            out.writeBoolean(gameOver2);
            out.writeInt(totalTakedowns);
            out.writeInt(totalCarsTaken);
            out.writeInt(missionKills);
            out.writeInt(questEarnings);
            out.writeInt(questCarsTaken);
            for (int index = 0; index < heat.length; index++) {
                // A meter is kept in steps of 1<<14, so its cap 200<<14 fits in the byte and
                // every wanted-level threshold survives. writeByte keeps only the low 8 bits, so
                // mission states, areaIndex and previousIndex above 255 do not survive a save.
                out.writeByte(heat[index] >> 14);
            }
            for (int index = 0; index < quests.length; index++) {
                out.writeByte(quests[index][0]);
            }
            out.writeByte(areaIndex);
            out.writeByte(previousIndex);
            // cachedSave is written without a length, so the reader must know its size in
            // advance.
            out.write(cachedSave);
            if (savedSlots == null) {
                // A null savedSlots is saved as a length of 0 with no bytes.
                savedSlots = new byte[0];
            }
            out.writeShort(savedSlots.length);
            out.write(savedSlots);
            out.writeBoolean(playTutorial);
            // The count is stored as 16 bits so the reader knows how many booleans follow.
            out.writeShort(boxShown.length);
            for (int index = 0; index < boxShown.length; index++) {
                out.writeBoolean(boxShown[index]);
            }
            byte[] data = bytes.toByteArray();
            try {
                // Deleting the store first means it always holds exactly one record after a
                // successful save. The exception when no store exists yet is ignored.
                RecordStore.deleteRecordStore("citygame");
            } catch (Exception ignored) {}
            RecordStore store = RecordStore.openRecordStore("citygame", true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Lets a method without a throws clause pass on any Throwable: an Error is thrown as it is,
     * and a checked exception is wrapped so that the caller can write throw rethrow(t).
     */
    private static RuntimeException rethrow(Throwable thrown) {
        if (thrown instanceof RuntimeException) {
            return (RuntimeException) thrown;
        }
        if (thrown instanceof Error) {
            throw (Error) thrown;
        }
        return new RuntimeException(thrown.toString());
    }

    /**
     * Starts stage 1 of the minigame against its target: its clock restarts, the player stops
     * and turns to the target, and the target is held in its hit state until the result.
     */
    private static void startMinigame() {
        int[] target = entities[activityTarget];
        activityClock = 0;
        player[10] = 0;
        setAimTowards(player, target[0] - player[0], target[1] - player[1]);
        setAnimation(player, 5);
        setAnimation(target, 4);
    }
}
