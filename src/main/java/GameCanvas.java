import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable {
    private static MIDlet midlet;
    private static GameCanvas canvas;
    private static Display display;
    /**
     * Clock read by the sprite phase command, opcode 5.
     */
    private static long lastTickTime;
    private static boolean paused;
    private static boolean loaded;
    private static boolean dirty;
    private static boolean active = true;
    private static boolean[] keyPressed = new boolean[20];
    private static int[] slotValues = new int[8];
    private static int frameCounter = 0;
    private static boolean visible = true;
    private static int frameDelay = 10;
    private static boolean gameOver;
    private static boolean debugMode = false;
    private static boolean debugFrameTime = true;
    private static boolean debugFPS = true;
    /**
     * Scratch boxes shared by drawSprite. A nested call overwrites them, so an image command after
     * a child in the same frame uses the child's box.
     */
    private static int[] drawBox = new int[5];
    private static int[] clipBox = new int[5];
    private static int[] counters = new int[5];
    private static Random random = new Random();
    private static int[] sineTable;
    private static int sineSteps;
    private static String[] imageNames;
    private static Image[] images;
    private static short[] spriteRanges;
    private static short[] spriteCommands;
    private static short[] frameOffsets;
    private static String[] texts;
    private static boolean soundReady;
    private static String[][] menuItems;
    private static int[] menuSelection;
    private static int menuIndex;
    private static Image backgroundImage;
    private static int screenMode;
    private static byte[] resourceBytes;
    private static short[] levelData;
    private static int levelIndex;
    private static Object[] objectSlots;
    private static int[] speedLevels;
    private static short[] tileData;
    private static int[] statValues;
    private static boolean levelLoaded;
    private static short[][][] animationSets;
    private static boolean soundEnabled;
    private static Stage currentStage;
    private static String[] captions;
    private static String[] helpLines;
    private static Player[] players;
    private static int[] playerStates;
    private static boolean[] soundPlaying;
    private static boolean vibrationEnabled;
    private static int[] softKeys;
    private static int[] keyCodes;
    private static int keyState;
    private static boolean keyRepeat;
    private static int lastKeyCode;
    private static int inputDelay;
    private static int screenState;
    private static int[] stateStack;
    private static int stateDepth;
    private static boolean stateChanged;
    private static int nextState;
    private static int stateTimer;
    private static int transitionTimer;
    private static boolean transitionActive;
    private static String transitionText;
    private static boolean messageVisible;
    private static int messageX;
    private static int messageY;
    private static int messageWidth;
    private static int messageHeight;
    private static int scrollOffset;
    private static int scrollMax;
    private static int scrollSpeed;
    private static int[][] textLayout;
    private static int selectedOption;
    private static int optionCount;
    private static boolean confirmVisible;
    private static String[] dialogLines;
    private static int dialogX;
    private static int dialogY;
    private static byte[] saveData;
    private static boolean saveDirty;
    private static int[] highScores;
    private static byte[] recordBuffer;
    private static boolean recordLoaded;
    private static int viewRange;
    private static int viewRangeY;
    private static int worldWidth;
    private static boolean worldWrap;
    private static int worldHeight;
    private static int[][] directionVectors;
    private static int[][] sideVectors;
    private static int cameraX;
    private static int cameraY;
    private static Vector actionQueue;
    private static int[][] pathNodes;
    private static boolean chasing;
    private static int chaseTimer;
    private static int targetIndex;
    private static int killCount;
    private static boolean bossAlive;
    private static boolean bonusActive;
    private static int bonusTimer;
    private static int[] bonusSprites;
    private static int[] enemySprites;
    private static int lives;
    private static int score;
    private static int hiScore;
    private static int coins;
    private static int combo;
    private static String playerName;
    private static String statusText;
    private static Vector messageQueue;
    private static int areaLeft;
    private static int areaTop;
    private static int areaRight;
    private static int areaBottom;
    private static int areaWidth;
    private static int areaHeight;
    private static int[] normalItems;
    private static int[] altItems;
    private static StringBuffer nameBuffer;
    private static int lastKey;
    private static long lastInputTime;
    private static int cursorPos;
    private static char currentChar;
    private static int comboTimer;
    private static int flashTimer;
    private static int shakeTimer;
    private static int blinkTimer;
    private static int bombCount;
    private static int bulletCount;
    private static int ammo;
    private static int coinCount;
    private static int chainCount;
    private static int countdown;
    private static int elapsed;
    private static int activeIndex;
    private static int[] regionX;
    private static int[] regionY;
    private static short originX;
    private static short originY;
    private static short cellWidth;
    private static short bulletSprite;
    private static short bossSprite;
    private static short explosionSprite;
    private static byte[] frameMap;
    private static short[] animIndexes;
    private static Image[] frameImages;
    private static int[] frameList;
    private static short mapCols;
    private static short mapRows;
    private static int spawnX;
    private static int spawnY;
    private static byte[] mapBuffer;
    private static short tileShift;
    private static int bestScore;
    private static int bestTime;
    private static byte currentMode;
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
    private static boolean aiEnabled;
    private static int heatLevel;
    private static int digLevel;
    private static int actionTimer;
    private static boolean canAttack;
    private static boolean autoTarget;
    private static int shopPrice;
    private static int shopStock;
    private static int bankBalance;
    private static int debtAmount;
    private static int lightLevel;
    private static Vector highlightList;
    private static Object[] cachedObjects;
    private static Vector activeSprites;
    private static int menuScroll;
    private static int gravityStep;
    private static int messageTimer;
    private static Vector dialogQueue;
    private static int jumpHeight;
    private static int[] dirKeyCodes;
    private static boolean forceReset;
    private static int freezeTimer;
    private static boolean dialogOpen;
    private static int[] companion;
    private static short[] arrowIcons;
    private static int[] gridPos;
    private static int scoreMultiplier;
    private static boolean tutorialDone;
    private static int[][] animTable;
    private static boolean aimLocked;
    private static boolean bannerVisible;
    private static int bannerHeight;
    private static boolean cameraFollowing;
    private static int cameraTargetY;
    private static int followSpeed;
    private static int cameraOffset;
    private static int[] cameraFocus;
    private static int focusX;
    private static int focusY;
    private static int cameraBaseX;
    private static int cameraBaseY;
    private static int marginX;
    private static int marginY;
    private static int bulletSpeed;
    private static int enemyBullets;
    private static boolean[] boxEnabled;
    private static int[][] boxes;
    private static boolean[] boxHit;
    private static boolean footerVisible;
    private static int footerHeight;
    private static int bossHp;
    private static int[] stageList;
    private static int[] softKeySprites;
    private static boolean autoFire;
    private static int[] gridCells;
    private static boolean[] cellOccupied;
    private static Vector animQueue;
    private static Vector eventQueue;
    private static int gameClock;
    private static int dialogIndex;
    private static String dialogTitle;
    private static boolean confirmPending;
    private static int dialogHeight;
    private static boolean canBuy;
    private static boolean hardMode;
    private static boolean cheatUsed;
    private static String launchProperty;
    private static long startTime;
    private static boolean bossIntro;
    private static boolean compactLayout;
    private static String fallbackUrl;
    private static boolean gameLinkEnabled;
    private static boolean endingRequested;
    private static boolean exitRequested;
    private static Graphics cachedGraphics;

    static {
        int[] factorials = {65536, 65536, 131072, 393216, 1572864, 7864320, 47185920, 330301440, -1652555776};
        // quarter-wave sine table in 16.16 fixed point, from 0 to pi/2
        sineTable = new int[]{0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 30893, 33692, 36409,
                39039, 41575, 44011, 46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571,
                64276, 64826, 65220, 65457, 65536};
        // There are 33 entries, so 32 segments, each spanning 102944/32 of a quarter turn.
        sineSteps = sineTable.length - 1;
        soundReady = false;
        objectSlots = new Object[4];
        // In 16.16 these are 2, 10, 20, 30 and 40.
        speedLevels = new int[]{131072, 655360, 1310720, 1966080, 2621440};
        statValues = new int[6];
        soundEnabled = true;
        new Object();
        vibrationEnabled = true;
        softKeys = new int[4];
        inputDelay = 0;
        selectedOption = -1;
        highScores = new int[5];
        // 160 in 16.16, which is 10485760.
        viewRange = Math.max(128, 160) << 16;
        viewRangeY = Math.max(128, 160) << 16;
        directionVectors = new int[][]{{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        // Entry i equals directionVectors[3 - i].
        sideVectors = new int[][]{{-1, 0}, {0, 1}, {1, 0}, {0, -1}};
        actionQueue = new Vector();
        chasing = false;
        targetIndex = -1;
        killCount = 0;
        bossAlive = false;
        bonusActive = false;
        bonusSprites = new int[]{34, 35, 21, 30, 31, 19};
        normalItems = new int[]{24, 28, 40};
        altItems = new int[]{24, 28, 40};
        blinkTimer = 0;
        bombCount = 0;
        bulletCount = 0;
        ammo = 0;
        coinCount = 0;
        chainCount = 0;
        countdown = 0;
        elapsed = 0;
        activeIndex = -1;
        autoTarget = true;
        highlightList = new Vector();
        dialogQueue = new Vector();
        dirKeyCodes = new int[]{20, 36, 21, 30, 22};
        arrowIcons = new short[]{156, 154, 157, 155};
        marginX = 64;
        marginY = 70;
        footerVisible = false;
        footerHeight = 0;
        stageList = new int[]{1};
        softKeySprites = new int[]{159, 160, 161};
        gridCells = new int[9];
        cellOccupied = new boolean[9];
        dialogTitle = "";
        confirmPending = false;
        dialogHeight = -1;
        canBuy = false;
        hardMode = false;
        cheatUsed = false;
        compactLayout = false;
        gameLinkEnabled = false;
        endingRequested = false;
        int[] extraSprites = {165, 166, 167, 168, 169, 170, 171, 172};
        exitRequested = false;
        cachedGraphics = null;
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
        frameOffsets = new short[frameCount << 2];
        int offset = 0;
        for (int frame = 1; frame <= frameCount; frame++) {
            frameOffsets[offset++] = stream.readShort();
            frameOffsets[offset++] = stream.readShort();
            frameOffsets[offset++] = stream.readShort();
            frameOffsets[offset++] = stream.readShort();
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
                new StringBuffer().append("Loading image: ").append(imageNames[index]).toString();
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
        new StringBuffer().append("Unloading image: ").append(imageNames[index]).toString();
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
        // Frame f uses the four shorts at frameOffsets[f*4] (left, top, width, height) and the
        // commands from spriteRanges[f] up to spriteRanges[f+1].
        int offset = frame << 2;
        int left = frameOffsets[offset++];
        int top = frameOffsets[offset++];
        short width = frameOffsets[offset++];
        short height = frameOffsets[offset];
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
                        // horizontal mirror, 1 for a vertical one, and 3 when both are set. 20 is
                        // TOP|LEFT.
                        graphics.drawRegion(image, srcX, srcY, drawBox[2] - drawBox[0], drawBox[3] - drawBox[1],
                                (0 != (flags & 1) ? 2 : 0) ^ (0 != (flags & 2) ? 1 : 0), drawBox[0], drawBox[1], 20);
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
}
