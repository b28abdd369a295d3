import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Runnable {

	private static MIDlet midlet;
	private static GameCanvas canvas;
	private static Display display;

	private static long lastTickTime;

	private static boolean paused;
	private static boolean loaded;
	private static boolean quit;

	private static boolean active = true;

	private static boolean[] keyPressed = new boolean[20];

	private static boolean visible = true;

	private static int frameDelay = 10;

	private static boolean isGore;
	private static boolean goreEnabled = false;
	private static boolean active2 = true;
	private static boolean active3 = true;
	private static int[] clipBox = new int[5];

	// strings
	private static String[] texts;

	private static boolean cheatEnabled;
	private static int deviceW;
	private static short[] collisionMap;
	private static Object[] formatArgs;
	private static int[] vibratorData;
	private static short[] animTable;
	private static int[] cooldowns;
	private static boolean busy;
	private static short[][][] animations;
	private static boolean soundReady;
	private static Stage currentStage;
	private static String[] itemNames;
	private static String[] itemDescriptions;
	private static boolean[] itemOwned;
	private static boolean inGame;
	private static int[] playerStats;
	private static int currentMusic;
	private static boolean menuLocked;
	private static int animMode;
	private static boolean inputLocked;
	private static boolean hudHidden;
	private static String statusText;
	private static boolean gameOver2;
	private static int bestScore;
	private static int coins;
	private static int combo;
	private static int badKarma;
	private static int bonusKarma;
	private static int boardWidth;
	private static int boardHeight;
	private static int[][] actionQueue;
	private static int scrollX;
	private static int scrollY;
	private static String[] dialogLines;
	private static int activeIndex;
	private static int previousIndex;
	private static byte[] cachedSave;
	private static boolean fadeOut;
	private static int[] cooldowns2;
	private static byte[] dataBytes;
	private static boolean bonusUnlocked;
	private static Vector pendingEvents;
	private static boolean compactLayout;
	private static int countdown;
	private static int chainCount;
	private static boolean bonusActive;
	private static boolean alertActive;
	private static int elapsed;
	private static int[] menuItems4;
	private static int[] currentMenuItems;
	private static int selectedIndex;
	private static int introStep;
	private static int chosenItem;
	private static int prevTop;
	private static String title;
	private static String lastMessage;
	private static StringBuffer nameBuffer;
	private static long lastInputTime;
	private static int maxNameLength;
	private static char lastChar;
	private static int itemHeight;
	private static int itemGap;
	private static int bulletCount;
	private static short levelWidth;
	private static short levelHeight;
	private static short tileCount;
	private static short spawnX;
	private static short spawnY;
	private static byte[] frameMap;
	private static short[] animIndexes;
	private static Image[] frameImages;
	private static short frameCount;
	private static byte[] recordBuffer;
	private static int[][] entities;
	private static int[][] blockGrid;
	private static int entityCount;
	private static int[] player;
	private static int phase;
	private static int activityArg;
	private static int bankBalance;
	private static int shopStock;
	private static int shopPrice;
	private static int debtAmount;
	private static Vector highlightList;
	private static Object[] cachedObjects;
	private static int lightLevel;
	private static boolean forceReset;
	private static int[] player2;
	private static boolean aimLocked;
	private static boolean bannerVisible;
	private static int bannerHeight;
	private static boolean cameraFollowing;
	private static int bombCount;
	private static int cameraTargetY;
	private static int followSpeed;
	private static int[] cameraFocus;
	private static int focusX;
	private static int focusY;
	private static int cameraBaseX;
	private static int cameraBaseY;
	private static int marginX;
	private static int marginY;
	private static int bulletSpeed;
	private static boolean[] boxEnabled;
	private static int[][] boxes;
	private static boolean[] boxHit;
	private static int[] softKeySprites;
	private static int[] gridCells;
	private static boolean[] cellOccupied;
	private static Vector dialogQueue;
	private static Vector animQueue;
	private static int gameClock;
	private static int dialogIndex;
	private static String dialogTitle;
	private static boolean confirmPending;
	private static int dialogHeight;
	private static boolean demo;
	private static boolean cheatUsed;
	private static String gmgProperty4;
	private static long startTime;
	private static boolean bossIntro;
	private static boolean menuOnly;
	private static String fallbackUrl;
	private static boolean gameLinkOn;


	/**
	 * Half-open 128x140 rectangle whose top-left is the camera base minus the margins. For
	 * example, base 200 and margin 64 accept x from 136 to 263.
	 */
	private static boolean isInsidePanel(int i, int i2) {
		int i3 = cameraBaseX - marginX;
		int i4 = cameraBaseY - marginY;
		if (i < i3 || i >= i3 + 128 || i2 < i4 || i2 >= i4 + 140) {
			return false;
		}
		return true;
	}

	private static void clearSlotDirty() {
		int length = cellOccupied.length;
		for (int i = 0; i < length; i++) {
			cellOccupied[i] = false;
		}
	}

	private static void setSlotValue(int i, int i2) {
		gridCells[i] = i2;
		cellOccupied[i] = true;
	}

	private static void advanceGameClock(int i) {
		// The clock only moves forward; lower values are ignored and do not even refresh the
		// display.
		if (i < gameClock) {
			return;
		}
		gameClock = i;

		// On reaching 1000 in any state except 1, a pending confirmation is flagged. If
		// dialogHeight is not -1, texts[dialogHeight] is shown under the title texts[3].
		if (1000 <= gameClock) {
			if (1 != countdown) {
				confirmPending = true;

				if (-1 != dialogHeight) {
					int i2 = dialogHeight;
					title = texts[3];
					lastMessage = texts[i2];
					drawMessage();
					setPlaying(true);
				}
			}
		}

		refreshDisplay();
	}

	/**
	 * Only records the request; run() performs the change on its next tick. With bonus set, it
	 * also resets gameClock and the dialog. dialogTitle requires 162 + activeIndex to be a valid
	 * index into texts.
	 */
	private static void enterState(int i, boolean bonus) {
		chainCount = i;
		bonusActive = bonus;
		if (bonus) {
			gameClock = 0;
			dialogHeight = -1;
			dialogIndex = softKeySprites[randomInt(softKeySprites.length)];
			dialogTitle = texts[162 + activeIndex];
		}
	}

	private static void changeState(int i, boolean redraw) {
		// countdown stays 0 until the end of this method, so the run loop's per-state switch
		// matches no case while the old state is torn down and the new one set up.
		int i3 = countdown; // old state
		countdown = 0;

		if (redraw) {
			refreshDisplay();
		}

		// end the current state:
		switch (i3) {
			case 3:
				unloadImage(0);
				break;

			case 4:
				setMenuItems((int[]) null);
				break;

			case 5:
				clearMessages();
				break;

			case 6:
				setMenuItems((int[]) null);
				break;

			case 7:
				nameBuffer = null;
				visible = true;
				break;

			case 8:
				active2 = true;
				clearMessages();
				break;

			case 9:
				// The quest rollback is skipped when the requested next state is 9 again.
				if (9 != chainCount) {
					int i4 = actionQueue.length - 1;
					while (i4 >= 0 && !isQuestInProgress(i4)) {
						i4--;
					}
					if (!isQuestFinished(actionQueue.length - 1)) {
						resetQuest(i4);
					}
				}

				setSlotValue(6, player[15]);
				setSlotValue(5, currentMusic);

				try {
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					new DataOutputStream(byteArrayOutputStream);
					dataBytes = byteArrayOutputStream.toByteArray();
				} catch (Exception e) {
				}

				forceReset = false;

				player2 = null;
				setActivity(-1);

				player = null;
				entities = null;

				blockGrid = null;
				entityCount = 0;

				frameMap = null;
				recordBuffer = null;
				frameImages = null;
				animIndexes = null;

				clearMenu();
				bulletSpeed = 0;
				clearTargets();
				unloadAllImages();
				break;

			case 10:
				animQueue = null;
				dialogQueue = null;
				break;
		}
		int i5 = i;

		// start the next state:
		clearKeys();
		switch (i5) {
			case 4:

				if (!demo) {
					try {
						// A missing property makes toLowerCase throw, and the catch turns that
						// into false. Once demo is true it stays true, because it is only
						// overwritten while false.
						bossIntro = midlet.getAppProperty("Demo-Enabled").toLowerCase().equals("true");
					} catch (Exception e2) {
						bossIntro = false;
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

				if (!demo) {
					demo = bossIntro;
				}
				try {
					fallbackUrl = SaintsRow2.midlet.getAppProperty("Game-Link");
				} catch (Exception e4) {
					fallbackUrl = null;
				}

				loadImage(3);
				int[] iArr = menuItems4;

				int[] iArr2 = new int[7];
				iArr2[1] = 35;
				iArr2[2] = 21;
				iArr2[3] = 30;
				iArr2[4] = 31;
				iArr2[5] = 176;
				iArr2[6] = 19;
				iArr2[0] = 34;
				if (gameLinkOn) {
					iArr = iArr2;
				}
				// Item 34 is dropped from the menu once isReady() reports true.
				if (isReady()) {
					iArr = removeValue(iArr, 34);
				}

				setMenuItems(iArr);

				// This restores the cursor to the previously chosen item. If that item is no
				// longer in the list, selectedIndex keeps its old value.
				for (int i4 = 0; i4 < currentMenuItems.length; i4++) {
					if (chosenItem == currentMenuItems[i4]) {
						selectedIndex = i4;
						introStep = prevTop;
					}
				}
				break;

			case 5:
				drawMessage();
				break;
			case 6:
				refreshMenuItems();
				break;
			case 7:

				StringBuffer stringBuffer = new StringBuffer();
				nameBuffer = stringBuffer;
				stringBuffer.append(statusText);
				System.out.println(statusText);
				lastChar = 0;
				// The name editor starts from statusText, allows at most 9 characters, and hides
				// with visible = false until state 7 ends.
				maxNameLength = 9;
				visible = false;

				break;
			case 8:

				showScreenMessage();
				break;
			case 9:

				loadLevel();
				break;

			case 10:

				dialogQueue = new Vector();
				animQueue = new Vector();

				dialogQueue.addElement(texts[72]);
				dialogQueue.addElement(texts[73]);
				dialogQueue.addElement(texts[71]);

				animQueue.addElement(Integer.toString(boardWidth));

				animQueue.addElement(Integer.toString(coins));

				animQueue.addElement(Integer.toString(boardHeight));

				break;
		}

		// Restarting the tick clock here keeps the time spent tearing down and loading from
		// counting as one long frame on the next tick.
		lastTickTime = System.currentTimeMillis();
		countdown = i;
	}

	private static void processEntity(int i, boolean i2) {
		setHidden(entities[i], i2);
	}

	private static void addEntityFlags(int i, int i2) {

		// Setting flag 4 makes this entity player2, so the last one flagged wins.
		int[] iArr = entities[i];
		iArr[9] = iArr[9] | i2;
		if (0 != (4 & i2)) {
			player2 = entities[i];
		}
	}

	private static void removeEntityFlags(int i, int i2) {

		// Flag 4 marks the entity held in player2. Clearing it rescans for the first entity still
		// carrying flag 4, and player2 becomes null if none does.
		int[] iArr = entities[i];
		iArr[9] = iArr[9] & (~i2);
		if (0 != (4 & i2)) {
			player2 = null;
			int i3 = 0;
			while (true) {
				if (i3 >= entities.length) {
					break;
				} else if (0 != (entities[i3][9] & 4)) {
					player2 = entities[i3];
					break;
				} else {
					i3++;
				}
			}
		}
	}

	private static boolean hasEntityFlag(int i, int i2) {
		if (0 != (entities[i][9] & i2)) {
			return true;
		}
		return false;
	}

	private static boolean isWithinRange(int i, int i2, int i3) {
		// Positions are 16.16 fixed point, and the range is given in whole units. For example, 3
		// becomes 196608, and the test is strictly less than.
		if (chebyshevDistance(entities[i], entities[i2]) < (i3 << 16)) {
			return true;
		}
		return false;
	}

	private static void moveEntityTo(int i, int i2, int i3) {
		// Whole-unit coordinates are converted to 16.16 fixed point.
		setPosition(entities[i], i2 << 16, i3 << 16);
		updateState(entities[i]);
	}

	private static void setTimer(int i, int i2) {
		// A running timer (value above 0) is never overwritten; the call returns and the old value
		// is kept.
		if (cooldowns2[i] > 0) {
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("Error: Timer ").append(i).append(" is already set");
			stringBuffer.toString();
			return;
		}
		cooldowns2[i] = i2;
	}

	private static void completeQuest2(int i) {
		// 4 is the completed status, so completeQuest runs only on the first transition.
		if (actionQueue[i][0] < 4) {
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("Quest Completed: ").append(texts[actionQueue[i][1]]).append("#").append(i);
			stringBuffer.toString();
			actionQueue[i][0] = 4;
			completeQuest(i);
		}
	}

	private static void applyKarma(boolean z) {
		if (z) {
			addMessage(texts[79]);
			boardWidth += combo;
			boardHeight += bonusKarma;
		} else {
			addMessage(texts[78]);
			addCash(-badKarma);
		}
		resetStats();
	}

	private static void setAimLock(boolean z) {
		if (fadeOut) {
			return;
		}
		if (z) {
			bannerHeight = 0;
			aimLocked = true;
			bannerVisible = true;
			return;
		}
		aimLocked = false;
	}

	private static void startCameraFollow(int i, int i2) {
		if (fadeOut) {
			return;
		}
		int i3 = 200;
		int i4 = i;
		cameraFollowing = true;
		cameraFocus = entities[i4];
		// The follow speed is a fixed 200 in 16.16, whatever i2 holds.
		followSpeed = i3 << 16;
		applyTarget();
		if (0 == i3) {
			focusX = bombCount;
			focusY = cameraTargetY;
		}
	}

	private static void loadEntryStrings(int i) {
		if (fadeOut) {
			return;
		}
		int i2 = i;
		// Each box's pairs are (title text index, body text index), and a title index of -1 uses
		// statusText. A box is added only once unless boxEnabled is set.
		if (boxEnabled[i2] || !boxHit[i2]) {
			int[] iArr = boxes[i2];
			for (int i3 = 0; i3 < iArr.length; i3 += 2) {
				int i4 = iArr[i3];
				String str = -1 != i4 ? texts[i4] : statusText;
				String str2 = texts[iArr[i3 + 1]];
				// insert before the first entry that has no title
				int i5 = 0;
				while (i5 < highlightList.size()) {
					if (null == ((Object[]) highlightList.elementAt(i5))[0]) {
						break;
					}
					i5++;
				}
				Object[] objArr = new Object[3];
				objArr[0] = str;
				objArr[1] = str2;
				highlightList.insertElementAt(objArr, i5);
				if (null != cachedObjects) {
					if (null == ((Object[]) highlightList.lastElement())[0]) {
						lightLevel = 0;
					}
				}
			}

			boxHit[i2] = true;
		}
	}

	private static void setVolumePercent(int i, int i2) {
		if (fadeOut) {
			return;
		}

		// 3276800 is 50 << 16, so a percentage maps onto 0..50 in 16.16. For example, 40 gives
		// 1310720 (20.0). The product overflows int above about 655.
		addAmount(i, (i2 * 3276800) / 100);
	}

	private static void refreshIfActive() {
		if (isDead()) {
			releaseHero();
		}
	}

	private static int getPlayerStat14() {
		if (isDead()) {
			return playerStats[14];
		}
		return -1;
	}

	private static void setScrollOffset(int i) {
		int i2 = i;
		currentMusic = i;
	}

	private static void activateEntity(int i) {
		int[] iArr = entities[i];
		animMode = 1;
		setAnimation(iArr, 1);
	}

	private static void enterArea(int i, int i2, int i3) {
		// Entry coordinates are stored as 16.16 in slots 3 and 4 and marked dirty.
		setSlotValue(3, i2 << 16);

		setSlotValue(4, i3 << 16);

		if (isDead()) {
			setSlotValue(1, playerStats[8]);
			setSlotValue(2, playerStats[3]);
			setSlotValue(7, playerStats[15]);
			setSlotValue(8, playerStats[9]);
		}

		// The previous index is kept before switching, then state 9 is requested with a redraw.
		previousIndex = activeIndex;
		activeIndex = i;

		enterState(9, true);
	}

	private static void initViewport(int viewX, int viewY, int vpW, int vpH) {

		int nammet = 3000;
		int nummet = 594;
		int maxpow = 836;

		int cur_camDist = 0;

		activityArg = cur_camDist;
		debtAmount = nammet;
		bankBalance = cur_camDist;
		shopStock = maxpow;
		shopPrice = nummet;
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

			readHeader(dataInputStream);
			readStringTables(dataInputStream);
			isGore = false;
			String appProperty = midlet.getAppProperty("Gore");
			if (null != appProperty) {
				if (appProperty.toLowerCase().equals("on")) {
					isGore = true;
				}
			}
			String appProperty2 = midlet.getAppProperty("MIDlet-Version");
			if (null == appProperty2) {
				appProperty2 = "1.0";
			}
			String[] strArr = texts;
			int i11 = 42;
			strArr[42] = new String(strArr[42]);
			String[] strArr2 = texts;
			Object[] objArr = formatArgs;
			Object[] objArr2 = formatArgs;
			int i = 0;
			objArr[0] = appProperty2;
			Object[] objArr3 = objArr2;
			String str = strArr2[42];
			// substitute the version into the "%1" placeholder
			if (null != objArr3) {
				// This runs once, replacing the first "%1" in texts[42] with the version. For
				// example, "v%1" becomes "v1.0" when MIDlet-Version is absent.
				for (int i2 = 0; i2 >= 0; i2--) {
					StringBuffer stringBuffer = new StringBuffer();
					stringBuffer.append("%").append(1);
					String stringBuffer2 = stringBuffer.toString();
					int indexOf = str.indexOf(stringBuffer2);
					if (indexOf >= 0) {
						String substring = str.substring(indexOf + stringBuffer2.length());
						if (null == objArr3[0]) {
							stringBuffer2 = "null";
						} else {
							stringBuffer2 = objArr3[0].toString();
						}

						StringBuffer stringBuffer3 = new StringBuffer();
						stringBuffer3.append(str.substring(0, indexOf)).append(stringBuffer2).append(substring);
						str = stringBuffer3.toString();
					}
				}
			}
			strArr[i11] = str;
			changeState(1, true);
			advanceGameClock(100);

			readTileMap(dataInputStream);

			// Sections of bin.all are read strictly in sequence. This order must match the file
			// layout, and each advanceGameClock call marks load progress from 100 to 1000.
			short[][][] sArr = new short[dataInputStream.readShort()][][];
			for (int i3 = 0; i3 < sArr.length; i3++) {
				short[][] sArr2 = new short[dataInputStream.readShort()][];
				for (int i4 = 0; i4 < sArr2.length; i4++) {
					sArr2[i4] = readShortArray(dataInputStream);
				}
				sArr[i3] = sArr2;
			}

			animations = sArr;
			StringBuffer stringBuffer4 = new StringBuffer();
			stringBuffer4.append(animations.length).append(" clips loaded");
			stringBuffer4.toString();
			advanceGameClock(300);

			loadSounds(dataInputStream);

			advanceGameClock(400);

			animTable = readShortArray(dataInputStream);

			loadQuests(dataInputStream);

			loadTypeTable(dataInputStream);
			advanceGameClock(500);

			loadWeapons(dataInputStream);

			loadTriggers(dataInputStream);

			advanceGameClock(600);

			loadBoxes(dataInputStream);

			dialogLines = readStringArray(dataInputStream);

			dataInputStream.close();
			advanceGameClock(750);
			resetState();
			try {
				RecordStore openRecordStore = RecordStore.openRecordStore("saintsrow2", true);
				byte[] bArr = null;
				try {
					bArr = openRecordStore.getRecord(1);
				} catch (Exception unused2) {
				}
				openRecordStore.closeRecordStore();
				if (null != bArr) {

					DataInputStream dataInputStream2 = new DataInputStream(new ByteArrayInputStream(bArr));

					// The first byte 28 marks a save layout this reader understands. Any other
					// value leaves the defaults from resetState.
					if (28 == dataInputStream2.readByte()) {
						inGame = dataInputStream2.readBoolean();
						active = dataInputStream2.readBoolean();
						goreEnabled = dataInputStream2.readBoolean();
						// The saved gore setting only applies when the Gore property is "on".
						if (!isGore) {
							goreEnabled = false;
						}
						compactLayout = dataInputStream2.readBoolean();
						statusText = dataInputStream2.readUTF();
						bestScore = dataInputStream2.readInt();
						coins = dataInputStream2.readInt();
						gameOver2 = dataInputStream2.readBoolean();
						boardWidth = dataInputStream2.readInt();
						boardHeight = dataInputStream2.readInt();
						combo = dataInputStream2.readInt();
						badKarma = dataInputStream2.readInt();
						bonusKarma = dataInputStream2.readInt();
						for (int i5 = 0; i5 < cooldowns.length; i5++) {
							cooldowns[i5] = dataInputStream2.readByte();
						}
						for (int i6 = 0; i6 < actionQueue.length; i6++) {
							actionQueue[i6][0] = dataInputStream2.readByte();
						}

						activeIndex = dataInputStream2.readByte();
						previousIndex = dataInputStream2.readByte();

						// Fills exactly cachedSave.length bytes, so that array must already have
						// the size the writer used.
						dataInputStream2.readFully(cachedSave);
						dataBytes = new byte[dataInputStream2.readShort()];
						dataInputStream2.readFully(dataBytes);
						if (dataBytes.length == 0) {
							dataBytes = null;
						}
						bonusUnlocked = dataInputStream2.readBoolean();

						// Reads no more flags than boxHit can hold, so a save holding a different
						// count still loads.
						int min = Math.min((int) dataInputStream2.readShort(), boxHit.length);
						while (i < min) {
							boxHit[i] = dataInputStream2.readBoolean();
							i++;
						}
					}
					dataInputStream2.close();
				}
			} catch (Exception e) {
				e.toString();
				resetState();
			}

			lastTickTime = System.currentTimeMillis();

			advanceGameClock(800);
			loadImage(0);
			advanceGameClock(900);
			loadImage(3);

			advanceGameClock(1000);
			soundReady = false;
			title = null;
			itemHeight = 49;
			itemGap = 8;
			bulletCount = 9;
			enterState(8, false);
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	static void setPausedState(boolean z) {
		// After shutdown, pause requests are ignored.
		if (quit) {
			return;
		}

		paused = z;

		if (z) {
			int i = 1;

			// States above 2 get one synchronous repaint, and alertActive then stops per-state
			// updates until it is cleared.
			if (countdown > 2) {

				canvas.repaint();
				canvas.serviceRepaints();
				alertActive = true;
				active2 = true;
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
			if (menuOnly && System.currentTimeMillis() - startTime > 240000L) {
				bossIntro = true;
				active2 = true;
				cheatUsed = true;
				changeState(4, false);
				startTime = System.currentTimeMillis();
			}
			// loaded holds the pause state last acted on, so music stop/resume and key clearing
			// happen once per change, not every loop.
			if (paused != loaded) {
				if (paused) {
					setMusicPlaying(false);
					clearKeys();
				} else {
					resumeClock();
				}
				loaded = paused;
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
			// bonusActive passed as the redraw flag.
			if (0 != chainCount) {
				changeState(chainCount, bonusActive);
				chainCount = 0;
			} else if (!bonusActive && !alertActive) {
				switch (countdown) {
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

		currentStage.stopAll();
		currentStage = null;
		saveGame();
		midlet.notifyDestroyed();
	}
}
