import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable {
	private static MIDlet midlet;

	private static boolean paused;

	private static boolean loaded;

	private static boolean dirty;

	private static boolean active = true;

	private static boolean visible = true;

	private static boolean gameOver;

	private static boolean debugMode = false;

	private static boolean active2 = true;

	private static boolean active3 = true;

	private static int[] clipBox = new int[5];

	private static String[] texts;

	private static boolean loaded2;

	private static int lineHeight;

	private static byte[] mapData;

	private static int frameCounter2;

	private static Object[] formatArgs;

	private static int[] cooldowns;

	private static boolean dirty2;

	private static short[][][] animations;

	private static boolean soundReady;

	private static int[] counters2;

	private static boolean inGame;

	private static int currentMusic;

	private static int pickSeed;

	private static String statusText;

	private static boolean gameOver2;

	private static int bestScore;

	private static int coins;

	private static int badKarma;

	private static int boardWidth;

	private static int boardHeight;

	private static int[][] actionQueue;

	private static String[] dialogLines;

	private static int activeIndex;

	private static int cameraY2;

	private static byte[] cachedSave;

	private static boolean fadeOut;

	private static byte[] dataBytes;

	private static boolean bonusUnlocked;

	private static int angleIndex;

	private static int[][] diagonalOffsets;

	private static int[][] pathNodes;

	private static int killCount;

	private static int coinCount;

	private static Vector events;

	private static int[][] actorTypes;

	private static boolean hardMode2;

	private static int countdown;

	private static boolean alertActive;

	private static int[] menuItems4;

	private static int selectedIndex;

	private static int introStep;

	private static int currentState;

	private static int chosenItem;

	private static int prevTop;

	private static String title;

	private static String lastMessage;

	private static Vector menuItems2;

	private static int fadeLevel;

	private static int lineCount;

	private static int hudOffset;

	private static int topIndex;

	private static int lastLine;

	private static int cursorPos;

	private static int[] normalItems;

	private static int[] altItems;

	private static StringBuffer nameBuffer;

	private static int maxNameLength;

	private static char lastChar;

	private static int itemHeight;

	private static int itemGap;

	private static int bulletCount;

	private static int extentA;

	private static int extentB;

	private static int extentC;

	private static int extentD;

	private static int collisionCase;

	private static int[] regionX;

	private static int[] regionY;

	private static short mapCols;

	private static short mapRows;

	private static int menuDepth;

	private static int animFrame;

	private static int[][] actorStats;

	private static int[][] blockGrid;

	private static int entityCount;

	private static int[] player;

	private static Vector highlightList;

	private static boolean forceReset;

	private static boolean[] visitedFlags;

	private static boolean autoFire;

	private static int dialogIndex;

	private static int dialogHeight;

	private static boolean canBuy;

	private static boolean hardMode;

	private static boolean cheatUsed;

	private static String gmgProperty4;

	private static long startTime;

	private static boolean bossIntro;

	private static boolean compactLayout;

	private static String fallbackUrl;

	private static boolean endingRequested;

	/**
	 * Lets every entity of type 3, 5, 6 or 7 react to the given mover; type 3
	 * only when the mover is within 70 units (16.16 fixed point) on both axes.
	 */
	private static void resolveCollisions(int[] mover) {
		for (int idx = 0; idx < entityCount; idx++) {
			int[] block;
			switch ((block = blockGrid[idx])[7]) {
			case 5: // '\005'
			case 7: // '\007'
				checkTarget(block, mover);
				break;

			case 6: // '\006'
				checkTarget(block, mover);
				break;

			case 3: // '\003'
				int distance;
				if ((distance = Math.max(Math.abs(block[0] - mover[0]),
						Math.abs(block[1] - mover[1]))) <= 0x460000) {
					approachTarget(block, mover);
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
		case 0: // '\0'
			return 0;

		case 1: // '\001'
			return 205888;

		case 2: // '\002'
			return 102944;

		case 3: // '\003'
			return 308832;

		case 4: // '\004'
			return 51472;

		case 5: // '\005'
			return 154416;

		case 6: // '\006'
			return 360304;

		case 7: // '\007'
			return 257360;

		default:
			return Integer.MIN_VALUE;
		}
	}

	/**
	 * Checks whether an actor can be placed at a specific position. The actor
	 * must keep its reach away from entities of type 2 and must not overlap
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
		for (int idx = 0; idx < entityCount; idx++) {
			int[] dialog_parent;
			int savedX;
			int savedY;
			if (actor != (dialog_parent = blockGrid[idx])) {
				switch (dialog_parent[7]) {
				case 2: // '\002'
					if (Math.abs(x - dialog_parent[0]) < actorStats[actor[8]][4]
							&& Math.abs(y - dialog_parent[1]) < actorStats[actor[8]][4]) {
						return false;
					}
					break;
				case 8: // '\b'
				case 9: // '\t'
				case 10: // '\n'
				case 12: // '\f'
					boolean collides;
					savedX = actor[0];
					savedY = actor[1];
					actor[0] = x;
					actor[1] = y;
					collides = collidesWith(actor, dialog_parent);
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
	 * radius into killCount and coinCount.
	 * 
	 * @param slot
	 *            index of the slot on the ring
	 * @param scale
	 *            radius of the ring
	 * @return false if the slot is past the last one of the ring
	 */
	private static boolean computeSlotOffset(int slot, int scale) {
		if (slot >= scale * 4 << 1) {
			return false;
		}
		int dir = slot % 4;
		killCount = scale * diagonalOffsets[dir][0];
		coinCount = scale * diagonalOffsets[dir][1];
		int step;
		int sign = ((step = slot / 4 + 1) % 2 == 0 ? 1 : -1) * (step / 2);
		killCount += sign * pathNodes[dir][0];
		coinCount += sign * pathNodes[dir][1];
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
		actorTypes = new int[stream.readShort()][5];
		for (int idx = 0; idx < actorTypes.length; idx++) {
			actorTypes[idx][1] = stream.readShort();
			actorTypes[idx][2] = stream.readShort();
			actorTypes[idx][3] = stream.readInt();
			actorTypes[idx][4] = stream.readInt();
		}
		new StringBuffer().append("Weapons loaded: ").append(actorTypes.length).toString();
	}

	/**
	 * Collects the entities of other teams that are visible and within reach,
	 * best scored first, and returns column 14 of the one chosen by pickSeed.
	 * 
	 * @return column 14 of the chosen entity, or -1 if there is none
	 */
	private static int pickTarget() {
		events.removeAllElements();
		while (true) {
			int bestVal = 0;
			int[] best = null;
			for (int idx = 0; idx < entityCount; idx++) {
				int[] enemy;
				if ((enemy = blockGrid[idx])[18] != player[18] && !events.contains(enemy)) {
					int baseRange = mapCols * menuDepth + mapRows * animFrame;
					int range = 0;
					if (enemy[21] == player[14]) {
						switch (enemy[7]) {
						case 3: // '\003'
						case 4: // '\004'
							range = baseRange * 3;
							break;
						case 5: // '\005'
						case 6: // '\006'
						case 7: // '\007'
							range = baseRange << 2;
							break;
						case 8: // '\b'
						case 10: // '\n'
							range = baseRange;
							break;
						case 11: // '\013'
						case 12: // '\f'
							range = baseRange << 1;
							break;
						default:
							break;
						}
					} else {
						switch (enemy[7]) {
						case 3: // '\003'
						case 4: // '\004'
						case 5: // '\005'
						case 6: // '\006'
						case 7: // '\007'
						case 8: // '\b'
						case 10: // '\n'
						case 11: // '\013'
						case 12: // '\f'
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
					if (score > bestVal && isInsidePanel(enemy[0] >> 16, enemy[1] >> 16)) {
						bestVal = score;
						best = enemy;
					}
				}
			}
			if (best == null) {
				break;
			}
			events.addElement(best);
		}
		if (0 != events.size()) {
			return ((int[]) events.elementAt(pickSeed % events.size()))[14];
		}
		return -1;
	}

	private static void resetGameState() {
		hardMode2 = false;
		statusText = texts[75];
		bestScore = 0;
		coins = 0;
		gameOver2 = false;
		boardWidth = 0;
		boardHeight = 0;
		resetStats();
		for (int idx = 0; idx < cooldowns.length; idx++) {
			cooldowns[idx] = 0;
		}
		dirty2 = false;
		for (int idx = 0; idx < actionQueue.length; idx++) {
			actionQueue[idx][0] = 1;
		}
		cameraY2 = -1;
		activeIndex = 0;
		(cachedSave = new byte[2])[activeIndex] = 1;
		fadeOut = false;
		dataBytes = null;
		bonusUnlocked = false;
		for (int idx = 0; idx < visitedFlags.length; idx++) {
			visitedFlags[idx] = false;
		}
		clearSlotDirty();
	}

	/**
	 * @return <code>!hardMode2</code>
	 */
	private static boolean isReady() {
		if (!hardMode2) {
			return true;
		}
		return false;
	}

	private static void setMenuItems(int[] items) {
		menuItems4 = items;
		selectedIndex = 0;
		introStep = 0;
		currentState = 0;
	}

	private static void drawMenuList(Graphics graphics, int x, int y, int w, int h) {
		if (null == menuItems4) {
			return;
		}
		int lineHeight = 12;
		int totalHeight = menuItems4.length * lineHeight;
		currentState = menuItems4.length;
		for (int row = 0; row < currentState; row++) {
			String label = texts[menuItems4[row]];
			int rowY = y + (h - totalHeight) / 2 + (row - introStep) * lineHeight;
			if (selectedIndex == row) {
				graphics.setColor(0xbfb400);
				graphics.fillRect(x, rowY, w, lineHeight);
			}
			drawText(graphics, label, 0, x + (w >> 1), rowY + 6, 3);
		}
	}

	/**
	 * @param graphics
	 * @param top_left
	 *            label in the bottom left corner, omitted if null
	 * @param bottom_left
	 *            label in the bottom right corner, omitted if null
	 */
	private static void drawTitleAndFooter(Graphics graphics, String top_left, String bottom_left) {
		if (null != top_left) {
			drawText(graphics, top_left, 0, 2, 160, 36);
		}
		if (null != bottom_left) {
			drawText(graphics, bottom_left, 0, 126, 160, 40);
		}
	}

	private static int handleMenuKey2(int key) {
		if (bossIntro && !paused && !alertActive) {
			if (!compactLayout) {
				if (key == 8) {
					bossIntro = false;
					hardMode = false;
					cheatUsed = false;
					compactLayout = true;
					startTime = System.currentTimeMillis();
				} else if (key == 7) {
					bossIntro = false;
					title = " ";
					itemHeight = 177;
					itemGap = 8;
					bulletCount = 9;
					changeState(8, false);
					hardMode = true;
					cheatUsed = false;
				}
			} else if (key == 8) {
				setMusicPlaying(false);
				SaintsRow2.midlet.kill_midlet();
				SaintsRow2.midlet.notifyDestroyed();
			} else if (key == 7) {
				bossIntro = false;
				title = " ";
				itemHeight = 177;
				itemGap = 8;
				bulletCount = 9;
				changeState(8, false);
				cheatUsed = true;
				hardMode = false;
			}
			return -1;
		}
		if (null == menuItems4) {
			return -1;
		}
		if (0 == menuItems4.length) {
			return -1;
		}
		if (0 == currentState) {
			return -1;
		}
		if (key == 2) {
			selectedIndex++;
		} else if (key == 0) {
			selectedIndex--;
		} else {
			if (key == 4 || key == 7) {
				prevTop = introStep;
				return chosenItem = menuItems4[selectedIndex];
			}
			if (key == 8 || key == 9) {
				return 23;
			}
		}
		if (selectedIndex < 0) {
			selectedIndex = 0;
		} else if (selectedIndex > menuItems4.length - 1) {
			selectedIndex = menuItems4.length - 1;
		}
		if (selectedIndex < introStep) {
			introStep = selectedIndex;
		}
		if (selectedIndex >= currentState) {
			introStep = selectedIndex - (currentState - introStep - 1);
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

	private static void drawMessage() {
		layoutText(lastMessage, 0, 105, null == title ? 129 : 112);
	}

	private static void clearMessages() {
		menuItems2 = null;
		lastMessage = null;
	}

	private static void drawMainScreen(Graphics graphics) {
		drawScreenFrame(graphics, title);
		drawWrappedLines(graphics, 9, title == null ? 14 : 31);
		drawScrollBar(graphics, 117, 32, 4, 110, 0xffffff);
		drawTitleAndFooter(graphics, topIndex < lineCount - cursorPos ? texts[6] : null, texts[10]);
	}

	private static void handleKey(int key) {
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
		hudOffset = 0;
		menuItems2 = wrapText(text, width);
		fadeLevel = 0;
		lineCount = menuItems2.size();
		topIndex = 0;
		lastLine = Math.min(lineCount, topIndex + height / lineHeight);
		cursorPos = height / lineHeight;
	}

	private static void drawWrappedLines(Graphics graphics, int x, int y) {
		int lh = lineHeight;
		for (int idx = topIndex; idx < Math.min(lastLine, lineCount); idx++) {
			drawText(graphics, (String) menuItems2.elementAt(idx), fadeLevel, x, y + (idx - topIndex) * lh, 20);
		}
	}

	private static void drawScrollBar(Graphics graphics, int x, int y, int w, int h, int color) {
		if (lastLine - topIndex == lineCount) {
			return;
		}
		int mid = 0x80;
		int top = 0xff;
		int floor = 0;
		int zero = 0;
		int redLevel = interpolate(red(0), red(color), zero, top, mid);
		int greenLevel = interpolate(green(0), green(color), zero, top, 0x80);
		int blueLevel = interpolate(0 & 0xff, color & 0xff, floor, top, 0x80);
		graphics.setColor(((redLevel & 0xff) << 16) | ((greenLevel & 0xff) << 8) | (blueLevel & 0xff));
		graphics.fillRect(x, y, w, h);

		int pageIdx = topIndex / cursorPos;
		int maxPages = (lineCount - 1) / cursorPos + 1;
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
		case 0: // '\0'
			if (topIndex > 0) {
				lastLine = (topIndex -= cursorPos) + cursorPos;
				return true;
			}
			break;

		case 2: // '\002'
			if (topIndex < lineCount - cursorPos) {
				lastLine = (topIndex += cursorPos) + cursorPos;
				return true;
			}
			break;

		case 1: // '\001'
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

		if (forceReset || isReady())
			source = removeValue(source, 40);
		setMenuItems(source);
		menuItems4 = updateToggleLabels(menuItems4);
	}

	private static void drawOptionsScreen(Graphics graphics) {
		drawScreenFrame(graphics, texts[21]);
		drawMenuList(graphics, 9, 31, 105, 112);
		drawTitleAndFooter(graphics, texts[40 == menuItems4[selectedIndex] ? 12 : 15], texts[10]);
	}

	private static void handleMenuInput(int key) {
		switch (handleMenuKey2(key)) {
		case 23: // '\027'
			enterState(4, false);
			return;

		case 24: // '\030'
		case 25: // '\031'
			setMusicPlaying(soundReady = !soundReady);
			if (soundReady) {
				if (!autoFire)
					playSound(0);
				else
					playSound(6);
			}
			menuItems4 = updateToggleLabels(menuItems4);
			return;

		case 28: // '\034'
		case 29: // '\035'
			active = !active;
			saveGame();
			menuItems4 = updateToggleLabels(menuItems4);
			return;

		case 40: // '('
			title = texts[40];
			itemHeight = 45;
			itemGap = 8;
			bulletCount = 9;
			enterState(8, false);
			break;
		}
	}

	private static int[] updateToggleLabels(int[] items) {
		for (int idx = 0; idx < items.length; idx++) {
			switch (items[idx]) {
			case 24: // '\030'
			case 25: // '\031'
				items[idx] = soundReady ? 24 : 25;
				break;

			case 28: // '\034'
			case 29: // '\035'
				items[idx] = active ? 28 : 29;
				break;
			}
		}

		return items;
	}

	/**
	 * <code>boolean flag = nameBuffer.length() == 0</code><br>
	 * 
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
	 * Takes the text of the current screen id (itemHeight) as message and lays
	 * it out.
	 */
	private static void showScreenMessage() {
		lastMessage = texts[itemHeight];
		drawMessage();
	}

	private static void drawListScreen(Graphics graphics) {
		if (itemHeight == 49) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
		} else {
			drawScreenFrame(graphics, title);
		}

		int lh = lineHeight;
		int startY = 87 - (title == null ? 6 : 0);
		for (int idx = topIndex; idx < lastLine; idx++) {
			drawText(graphics, (String) menuItems2.elementAt(idx), 0, 64, startY - lineCount * lh / 2 + (idx - topIndex) * lh, 17);
		}
		drawTitleAndFooter(graphics, itemGap != -1 ? texts[itemGap] : null, bulletCount != -1 ? texts[bulletCount] : null);
	}

	private static void handleScreenKey(int key) {
		switch (itemHeight) {
		case 45: // '-'
			if (key == 8) {
				resetGameState();
				enterState(4, false);
				return;
			}
			enterState(6, false);
			return;

		case 44: // ','
			if (key == 8) {
				shutdown();
				return;
			}
			enterState(4, false);
			return;

		case 46: // '.'
			if (key == 8) {
				resetGameState();
				enterState(7, false);
				return;
			}
			enterState(4, false);
			return;

		case 47: // '/'
			clearMessages();
			countdown = 9;
			if (key == 8) {
				enterState(4, false);
				return;
			}

		default:
			break;

		case 51: // '3'
			enterState(9, true);
			dialogIndex = 0x9d;
			dialogHeight = 4;
			bonusUnlocked = key == 8;
			return;

		case 69: // 'E'
			if (key == 8) {
				enterState(9, true);
				return;
			}
			enterState(4, false);
			return;

		case 49: // '1'
			setMusicPlaying(soundReady = key == 8);
			enterState(3, false);
			return;

		case 177:
			if (key == 8) {
				if ((cheatUsed || hardMode) && canBuy && !endingRequested) {
					try {
						setMusicPlaying(false);
						SaintsRow2.midlet.platformRequest(fallbackUrl);
						SaintsRow2.midlet.kill_midlet();
						SaintsRow2.midlet.notifyDestroyed();
					} catch (Exception e1) {
						return;
					}
					break;
				} else {
					setMusicPlaying(false);
					try {
						midlet.platformRequest(gmgProperty4);
						SaintsRow2.midlet.kill_midlet();
						midlet.notifyDestroyed();
					} catch (Exception e1) {
						return;
					}
				}
				break;
			}

			if (!cheatUsed && !hardMode || !canBuy || endingRequested) {
				enterState(4, false);
				endingRequested = false;
				break;
			}

			bossIntro = true;
			changeState(4, false);
			return;
		}
	}

	/**
	 * Stores the given value in column 22 of the attribute array.
	 * 
	 * @param target the attribute array; nothing happens if it is null
	 * @param id the value to store
	 */
	private static void setOwnerId(int[] target, int id) {
		if (null == target) {
			return;
		}
		target[0x16] = id;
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
		case 1: { // '\001'
			regionX = actorStats[a[8]];
			// extents swap when turned by an odd number of quarter turns
			int hx = (a[3] + 51472) / 102944;
			extentA = 0 == (hx & 1) ? regionX[3] : regionX[4];
			extentB = 0 == (hx & 1) ? regionX[4] : regionX[3];
			return overlapsTiles(a[0], a[1], extentA, extentB);
		}

		case 0: { // '\0'
			regionX = actorStats[a[8]];
			int hx = (a[3] + 51472) / 102944;
			extentA = 0 == (hx & 1) ? regionX[3] : regionX[4];
			extentB = 0 == (hx & 1) ? regionX[4] : regionX[3];
			regionY = actorStats[b[8]];
			int hy = (b[3] + 51472) / 102944;
			extentC = 0 == (hy & 1) ? regionY[3] : regionY[4];
			extentD = 0 == (hy & 1) ? regionY[4] : regionY[3];
			if (Math.abs(a[0] - b[0]) < extentA + extentC && Math.abs(a[1] - b[1]) < extentB + extentD)
				return true;
			return false;
		}
		}
		return false;
	}

}
