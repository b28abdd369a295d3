import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable {
    private static MIDlet midlet;
    private static long lastTickTime;
    private static boolean paused;
    private static boolean loaded;
    private static boolean dirty;
    private static boolean active = true;
    private static int[] slotValues = new int[8];
    private static boolean active2 = true;
    private static boolean active3 = true;
    private static String[] texts;
    private static String[][] menuItems;
    private static int menuIndex;
    private static int lineHeight;
    private static byte[] mapData;
    private static int frameCounter2;
    private static Player[] players;
    private static int[] focusSprite;
    private static int currentMusic;
    private static int frameTick;
    private static int coins;
    private static int[][] actionQueue;
    private static String[] dialogLines;
    private static int screenState;
    private static boolean bonusActive;
    private static boolean alertActive;
    private static int elapsed;
    private static String title;
    private static int lineCount;
    private static int rowsLeft;
    private static int cursorPos;
    private static StringBuffer nameBuffer;
    private static int maxNameLength;
    private static char lastChar;
    private static short originX;
    private static short originY;
    private static short bulletSprite;
    private static short cellWidth;
    private static short bossSprite;
    private static short explosionSprite;
    private static byte[] frameMap;
    private static Image[] frameImages;
    private static int[][] actorStats;
    private static int[][] entities;
    private static int[][] blockGrid;
    private static int entityCount;
    private static int[] player;
    private static int activity;
    private static int phase;
    private static int activityArg;
    private static int cursorValue;
    private static int heatLevel;
    private static boolean aiEnabled;
    private static int animFrame2;
    private static Object[] cachedObjects;
    private static Vector activeSprites;
    private static int menuScroll;
    private static int gravityStep;
    private static Vector messageQueue;
    private static int messageTimer;
    private static boolean forceReset;
    private static boolean dialogOpen;
    private static int[] player2;
    private static short[] arrowIcons;
    private static int freezeTimer;
    private static boolean bannerVisible;
    private static int bannerHeight;
    private static int cameraBaseX;
    private static int cameraBaseY;
    private static int marginX;
    private static int marginY;
    private static boolean footerVisible;
    private static int footerHeight;
    private static boolean autoFire;
    private static Vector dialogQueue;
    private static Vector animQueue;
    private static int gameClock;
    private static int dialogIndex;
    private static String dialogTitle;
    private static boolean confirmPending;
    private static boolean bossIntro;
    private static boolean compactLayout;
    private static Graphics cachedGraphics;

    protected final void paint(Graphics graphics) {
        cachedGraphics = graphics;
        // This prompt replaces all per-state drawing, except while paused or while the alert is
        // showing.
        if (bossIntro && !paused && !alertActive) {
            // interruption prompt drawn over a black screen
            boolean compact = compactLayout;
            // The black fill happens only on the first paint after active2 is set. Later repaints
            // draw the text over what is already there.
            if (active2) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 128, 160);
                active2 = false;
            }
            // Monospace, plain, small font. Anchor 65 is HCENTER|BASELINE, 68 is LEFT|BASELINE and
            // 72 is RIGHT|BASELINE.
            Font font = Font.getFont(32, 0, 8);
            graphics.setFont(font);
            graphics.setColor(255, 255, 255);
            graphics.drawString(texts[186], 64, 60, 65);
            graphics.drawString(texts[187], 2, 158, 68);
            // In compact layout the second line sits one font height below the first, with a
            // different right-hand label. Otherwise it sits two heights down.
            if (compact) {
                graphics.drawString(texts[189], 64, 60 + font.getHeight(), 65);
                graphics.drawString(texts[191], 126, 158, 72);
            } else {
                graphics.drawString(texts[188], 64, 60 + (font.getHeight() << 1), 65);
                graphics.drawString(texts[190], 126, 158, 72);
            }
        } else {
            switch (screenState) {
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
                            // gameClock 0..1000 maps to 0..60 pixels inside the 63-pixel outline;
                            // for example, 250 gives 15. Multiplying before dividing keeps small
                            // values from rounding to zero.
                            graphics.fillRect(34, barY + 2, 60 * gameClock / 1000, 3);
                        }
                        break;
                    }
                case 2:
                    {
                        if (null != menuItems && null != menuItems[0]) {
                            int clipX = graphics.getClipX();
                            int clipY = graphics.getClipY();
                            int clipWidth = graphics.getClipWidth();
                            int clipHeight = graphics.getClipHeight();
                            graphics.setColor(0);
                            graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
                            int rowHeight = lineHeight + 4;
                            // Centres the block of rows within the clip. For example, 3 rows of 16
                            // in a 160-high clip start at 56.
                            int top = clipHeight / 2 - menuItems.length * rowHeight / 2;
                            for (int row = 0; row < menuItems.length; row++) {
                                if (row == menuIndex) {
                                    graphics.setColor(16777215);
                                    // The highlight is a fixed 80 pixels wide, centred in the
                                    // clip.
                                    graphics.fillRect(clipX + (clipWidth - 80) / 2, clipY + top + row * rowHeight, 80,
                                            rowHeight);
                                }
                                drawText(graphics, menuItems[row][1], 0, clipX + clipWidth / 2,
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
                                    if (active3) {
                                        graphics.setColor(7294602);
                                        graphics.fillRect(0, 0, 128, 160);
                                    }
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
                        drawScreenFrame(graphics, (String) null);
                        drawSprite(graphics, 230, 64, 22);
                        drawMenuList(graphics, 14, 44, 100, 104);
                        drawTitleAndFooter(graphics, texts[12], (String) null);
                        break;
                    }
                case 5:
                    drawMainScreen(graphics);
                    break;
                case 6:
                    drawOptionsScreen(graphics);
                    break;
                case 7:
                    {
                        drawScreenFrame(graphics, (String) null);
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
                        // While bonusActive or forceReset is set, the map, entities, HUD and text
                        // boxes are skipped. paintScreen and the dialog and footer overlays still
                        // run.
                        if (!bonusActive) {
                            if (!forceReset) {
                                int offsetX = marginX - cameraBaseX;
                                int offsetY = marginY - cameraBaseY + 10;
                                int clipWidth = graphics.getClipWidth();
                                int clipHeight = graphics.getClipHeight();
                                graphics.translate(offsetX, offsetY);
                                // The clip is set in translated coordinates so that on screen it
                                // covers x 0..128 and y 10..150. This leaves 10-pixel bars at the
                                // top and bottom for the HUD, which is drawn after the translation
                                // is undone.
                                graphics.setClip(-offsetX, -offsetY + 10, 128, 140);
                                // draw only the tiles inside the clip
                                int firstCol = Math.max(0, (graphics.getClipX() - originX) / bulletSprite);
                                int firstRow = Math.max(0, (graphics.getClipY() - originY) / cellWidth);
                                int lastCol = Math.min(bossSprite,
                                        firstCol + (graphics.getClipWidth() + (bulletSprite - 1)) / bulletSprite + 1);
                                int lastRow = Math.min(explosionSprite,
                                        firstRow + (graphics.getClipHeight() + (cellWidth - 1)) / cellWidth + 1);
                                for (int row = firstRow; row < lastRow; row++) {
                                    // frameMap is row-major, with bossSprite columns per row and
                                    // explosionSprite rows. The byte is masked so it reads as
                                    // 0..255 when used as an index into frameImages.
                                    int tile = row * bossSprite + firstCol;
                                    int x = originX + bulletSprite * firstCol;
                                    int y = originY + cellWidth * row;
                                    int col = firstCol;
                                    while (col < lastCol) {
                                        // Anchor 20 is TOP|LEFT, so x and y are the tile's
                                        // top-left corner.
                                        graphics.drawImage(frameImages[frameMap[tile] & 0xff], x, y, 20);
                                        col++;
                                        tile++;
                                        x += bulletSprite;
                                    }
                                }
                                // sort entities by depth before drawing them
                                boolean swapped;
                                do {
                                    swapped = false;
                                    for (int k = 0; k < entityCount - 1; k++) {
                                        if (blockGrid[k][2] > blockGrid[k + 1][2]) {
                                            int[] entity = blockGrid[k];
                                            blockGrid[k] = blockGrid[k + 1];
                                            blockGrid[k + 1] = entity;
                                            swapped = true;
                                        }
                                    }
                                } while (swapped);
                                for (int k = 0; k < entityCount; k++) {
                                    int[] entity = blockGrid[k];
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
                                        // arrow for player2 reacts to either of these two bits
                                        // (0x804).
                                        if (0 != (entity[9] & 4)) {
                                            drawSprite(graphics, 168, entity[0] >> 16, entity[1] >> 16);
                                        }
                                        if (0 != (entity[9] & 0x800)) {
                                            drawSprite(graphics, 188, entity[0] >> 16, entity[1] >> 16);
                                        }
                                        if (entity == focusSprite && !isDead()) {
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
                                if (null != player2 && (isVisible(player2) && 0 != (player2[9] & 0x804))) {
                                    int px = player2[0] >> 16;
                                    int py = player2[1] >> 16;
                                    if (!isInsidePanel(px, py)) {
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
                                    if (getStat(5) != 0) {
                                        drawSprite(graphics, 186, 7, 5);
                                    }
                                    drawText(graphics, new StringBuffer().append("$").append(coins).toString(), 0, 15, 5,
                                            6);
                                    int musicIcon = -1;
                                    switch (currentMusic) {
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
                                    int[] current = getActiveObjects();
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
                                                drawTitleAndFooter(graphics, texts[14], (String) null);
                                                break;
                                            }
                                            graphics.setColor(7294602);
                                            graphics.fillRect(16, 21, 96, 29);
                                            graphics.setColor(0);
                                            graphics.drawRect(16, 21, 96, 29);
                                            switch (heatLevel) {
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
                                                    fixedSin(fixedMul(fixedDiv(animFrame2 << 16, 65536000),
                                                            fixedMul(262144, 205888))),
                                                    131072) >> 16;
                                            drawSprite(graphics, aiEnabled ? 185 : 182, 26, 35 + (aiEnabled ? bob : 0));
                                            drawSprite(graphics, aiEnabled ? 182 : 185, 101, 35 + (aiEnabled ? 0 : bob));
                                            drawSprite(graphics, 165, 41, 29);
                                            // activityArg out of 5000 fills 44 pixels; for
                                            // example, 2500 gives 22.
                                            int timeFill = 44 * activityArg / 5000;
                                            graphics.setColor(16645122);
                                            graphics.fillRect(47, 28, timeFill, 5);
                                            graphics.setColor(1774692);
                                            graphics.fillRect(timeFill + 47, 28, 44 - timeFill, 5);
                                            drawSprite(graphics, 166, 41, 41);
                                            // A negative cursorValue is clamped to an empty bar.
                                            int valueFill = Math.max(44 * cursorValue / 100, 0);
                                            graphics.setColor(8234968);
                                            graphics.fillRect(47, 37, valueFill, 5);
                                            graphics.setColor(1774692);
                                            graphics.fillRect(valueFill + 47, 37, 44 - valueFill, 5);
                                            // paintScreen here runs with autoFire cleared. The
                                            // saved value is put back straight after, so the later
                                            // paintScreen call sees the real setting.
                                            boolean savedAutoFire = autoFire;
                                            autoFire = false;
                                            paintScreen(graphics);
                                            autoFire = savedAutoFire;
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
                                    if (cachedObjects == null) {
                                        graphics.fillRect(graphics.getClipX(),
                                                graphics.getClipY() + graphics.getClipHeight() - bannerHeight,
                                                graphics.getClipWidth(), bannerHeight);
                                    }
                                }
                                if (null != cachedObjects) {
                                    if (hasMenuItems()) {
                                        Object[] box = cachedObjects;
                                        int scroll = menuScroll;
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
                                        // result is stored in the static gravityStep on every
                                        // paint.
                                        gravityStep = 26 / rowHeight;
                                        graphics.setColor(7294602);
                                        graphics.fillRect(0, 102, 128, 58);
                                        graphics.setColor(12563456);
                                        graphics.fillRect(0, 104, 128, 12);
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 148, 128, 12);
                                        drawText(graphics, (String) box[0], 0, 8, 110, 6);
                                        int end = Math.min(scroll + gravityStep, size);
                                        for (int k = scroll; k < end; k++) {
                                            drawText(graphics, (String) lines.elementAt(k), 0, 8,
                                                    119 + (k - scroll) * rowHeight, 20);
                                        }
                                        if (size > gravityStep) {
                                            graphics.setColor(12563456);
                                            graphics.fillRect(122, 119, 1, 26);
                                            // range is at least 1 here because size exceeds
                                            // gravityStep. The thumb travels 20 pixels: scroll 0
                                            // puts it at y 121, and scroll equal to range puts it
                                            // at y 141.
                                            int range = size - gravityStep;
                                            graphics.setColor(12563456);
                                            graphics.fillRect(119, 121 + scroll * 20 / range, 7, 2);
                                        }
                                        // texts[5] once the last rows are visible, texts[6] while
                                        // more remain below.
                                        drawTitleAndFooter(graphics, texts[scroll + gravityStep >= size ? 5 : 6],
                                                (String) null);
                                        activeSprites = lines;
                                    } else {
                                        Object[] box = cachedObjects;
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
                                        activeSprites = lines;
                                    }
                                }
                                if (messageTimer > 0) {
                                    int rise = 25 - 0 * messageTimer / 1000;
                                    messageQueue.firstElement();
                                    String messageLabel = texts[79];
                                    drawText(graphics, (String) messageQueue.firstElement(), 0, 64, 80 - rise, 3);
                                }
                            }
                            paintScreen(graphics);
                            if (dialogOpen) {
                                drawScreenFrame(graphics, title);
                                drawWrappedLines(graphics, 9, 31);
                                drawScrollBar(graphics, 117, 32, 4, 110, 16777215);
                                // texts[6] while rows remain past the current position, texts[17]
                                // once the end is reached.
                                drawTitleAndFooter(graphics, rowsLeft < lineCount - cursorPos ? texts[6] : texts[17],
                                        (String) null);
                            }
                            if (footerVisible) {
                                graphics.setColor(0);
                                graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                                        footerHeight);
                                graphics.fillRect(graphics.getClipX(),
                                        graphics.getClipY() + graphics.getClipHeight() - footerHeight,
                                        graphics.getClipWidth(), footerHeight);
                                // On a 160-pixel clip, two 80-pixel bars meet and cover the whole
                                // screen. Only then is texts[68] shown.
                                if (footerHeight == 80) {
                                    drawText(graphics, texts[68], 0, 64, 80, 3);
                                }
                            }
                        }
                        break;
                    }
                case 10:
                    {
                        drawScreenFrame(graphics, texts[70]);
                        drawLines(graphics, dialogQueue, 0, 9, 87, 6);
                        drawLines(graphics, animQueue, 0, 114, 87, 10);
                        drawTitleAndFooter(graphics, texts[5], (String) null);
                        break;
                    }
                default:
                    break;
            }
            // The alert overlay is drawn after everything else, so it covers every state and takes
            // precedence over the bonus box.
            if (alertActive) {
                drawScreenFrame(graphics, texts[48]);
                drawLines(graphics, wrapText(texts[53], 105), 0, 64, 81 - lineHeight / 2, 17);
                drawTitleAndFooter(graphics, texts[5], (String) null);
            } else if (bonusActive) {
                drawScreenFrame(graphics, dialogTitle);
                graphics.setColor(4866895);
                graphics.drawRect(4, 31, 119, 102);
                drawLines(graphics, wrapText(texts[dialogIndex], 110), 0, 64, 82, 3);
                if (confirmPending) {
                    drawTitleAndFooter(graphics, texts[5], (String) null);
                } else {
                    drawText(graphics, texts[2], 0, 64, 141, 3);
                    graphics.setColor(7294602);
                    graphics.drawRect(4, 150, 119, 7);
                    // Same 0..1000 scale as the loading bar, spread over 116 pixels.
                    graphics.fillRect(6, 152, 116 * gameClock / 1000, 4);
                }
            }
        }
        if (bossIntro && !paused && !alertActive) {
            return;
        }
    }
}
