import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Key presses arrive on the event thread and are stored in keyDown and keyQueue, and processKeys
 * consumes them later in one pass, so a press and release that both happen between two frames
 * still reaches the game logic once.
 */
final class GameCanvas extends Canvas implements Runnable {
    private static MIDlet midlet;
    private static GameCanvas instance;
    private static long now;
    private static boolean started;
    private static boolean loaded;
    private static boolean classicControls = true;
    /**
     * Indexed by the result of mapKey, so every key code mapKey returns other than -1 must lie in
     * 0..19.
     */
    private static boolean[] keyDown = new boolean[20];
    /**
     * Holds at most 8 presses per frame, and presses beyond that are dropped from the queue.
     */
    private static int[] keyQueue = new int[8];
    private static int keyQueueLength = 0;
    private static boolean firstFrame = true;
    private static boolean vibrationOn = false;
    private static boolean fullRedraw = true;
    private static Image[] images;
    private static String[] texts;
    private static boolean languageChosen;
    private static String[][] languages;
    private static int languageIndex;
    private static int screenWidth;
    private static int screenHeight;
    private static short[] animationData;
    private static int[] missionProgress;
    private static Player[] sounds;
    private static int[] soundVolumes;
    private static boolean soundOn;
    private static int[] targetEntity;
    private static int currentLevel;
    private static boolean paused;
    private static int viewSwitchCount;
    private static boolean vehicleEntered;
    private static int speedThreshold;
    private static String playerName;
    private static boolean tutorialDone;
    private static int cash;
    private static int respect;
    private static int totalKills;
    private static int totalDeaths;
    private static int totalTime;
    private static int checkpointX;
    private static int checkpointY;
    private static int[][] missions;
    private static int cameraX;
    private static int cameraY;
    private static int mapColumn;
    private static int mapRow;
    private static byte[] unlockFlags;
    private static byte[] extraData;
    private static boolean gameFinished;
    private static int[][] tileMap;
    private static boolean nameEntered;
    private static int state;
    private static boolean messageShown;
    private static boolean popupVisible;
    private static int splashTime;
    private static String dialogText;
    private static String dialogSubText;
    private static int scrollOffset;
    private static StringBuffer nameBuffer;
    private static int lastTextKey;
    private static long lastTextKeyTime;
    private static int maxNameLength;
    private static char pendingChar;
    private static int dialogTextId;
    private static int dialogYesState;
    private static int dialogNoState;
    private static short offsetX;
    private static short offsetY;
    private static int[] player;
    private static int minigameType;
    private static int minigameActive;
    private static int minigameValue;
    private static int minigameLastKey;
    private static int minigameTimer;
    private static boolean minigameReversed;
    private static int minigameCounter;
    private static boolean pauseMenuOpen;
    private static boolean inputLocked;
    private static boolean[] achievements;
    private static boolean quickKeysEnabled;
    private static boolean messageDismissable;
    private static boolean saveDisabled;
    private static boolean exitRequested;

    /**
     * States 0 to 2 are never paused or resumed when the canvas is hidden or shown.
     */
    protected final void hideNotify() {
        if (state <= 2) {
            return;
        }
        setPaused(true);
    }

    protected final void showNotify() {
        if (state <= 2) {
            return;
        }
        setPaused(false);
    }

    protected final void keyPressed(int keyCode) {
        int key = mapKey(keyCode);
        if (-1 == key) {
            return;
        }
        // The held state is set even when the queue is full, so a dropped press still counts as
        // held until released.
        keyDown[key] = true;
        if (keyQueueLength < keyQueue.length) {
            keyQueue[keyQueueLength++] = key;
        }
    }

    protected final void keyReleased(int keyCode) {
        int key = mapKey(keyCode);
        if (-1 == key) {
            return;
        }
        // Release only clears the held state and leaves the queue alone, so a press queued before
        // its release is still processed.
        keyDown[key] = false;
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
            if (popupVisible) {
                if (7 == key || 9 == key || 4 == key) {
                    popupVisible = false;
                }
            } else if (messageShown) {
                // Only a dismissable message reacts to the select, fire and back keys
                boolean dismissed = false;
                if (messageDismissable) {
                    switch (key) {
                        case 4:
                        case 7:
                            dismissed = true;
                            break;
                        case 9:
                            setState(4, false);
                            dismissed = true;
                            break;
                        default:
                            break;
                    }
                    if (dismissed) {
                        messageDismissable = false;
                    }
                }
                if (dismissed) {
                    messageShown = false;
                }
            } else {
                switch (state) {
                    case 2:
                        if (null != languages) {
                            switch (key) {
                                case 0:
                                    // Adding languages.length before the modulo keeps the index
                                    // non-negative, so with 3 languages index 0 steps back to (0 -
                                    // 1 + 3) % 3 = 2.
                                    languageIndex = (languageIndex - 1 + languages.length) % languages.length;
                                    break;
                                case 2:
                                    languageIndex = (languageIndex + 1) % languages.length;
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
                        if (splashTime / 3000 != 0) {
                            splashTime += 3000 - splashTime % 3000;
                        }
                        break;
                    case 4:
                        switch (menuSelect(key)) {
                            case 19:
                                dialogText = texts[19];
                                dialogTextId = 44;
                                dialogYesState = 8;
                                dialogNoState = 9;
                                setState(8, false);
                                break;
                            case 21:
                                setState(6, false);
                                break;
                            case 30:
                                dialogText = texts[30];
                                dialogSubText = texts[41];
                                setState(5, false);
                                break;
                            case 31:
                                dialogText = texts[31];
                                dialogSubText = texts[42];
                                setState(5, false);
                                break;
                            case 34:
                                setState(9, true);
                                break;
                            case 35:
                                // Starting this entry without a player name goes to name entry
                                // (state 7) instead of the confirmation dialog.
                                if (needsPlayerName()) {
                                    setState(7, false);
                                    break;
                                }
                                dialogText = texts[35];
                                dialogTextId = 46;
                                dialogYesState = 8;
                                dialogNoState = 9;
                                setState(8, false);
                                break;
                            case 176:
                                dialogText = " ";
                                dialogTextId = 177;
                                dialogYesState = 8;
                                dialogNoState = 9;
                                setState(8, false);
                                // The flag is set after the dialog state is entered, and the
                                // dialog text is a single space so that only dialogTextId 177
                                // carries the question.
                                exitRequested = true;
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
                                    if ('\0' != pendingChar) {
                                        pendingChar = '\0';
                                    } else if (nameBuffer.length() > 0) {
                                        nameBuffer.deleteCharAt(nameBuffer.length() - 1);
                                    }
                                    action = -1;
                                    break;
                                case 4:
                                case 7:
                                    // The pending letter is committed before validation, so a name
                                    // whose last letter is still cycling is checked in full.
                                    commitPendingChar();
                                    if (!nameInvalid()) {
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
                                        if (key == lastTextKey && '\0' != pendingChar && 1 < letters.length()) {
                                            int position = letters.indexOf(pendingChar);
                                            pendingChar = letters.charAt(-1 == position ? 0 : (position + 1) % letters.length());
                                        } else {
                                            commitPendingChar();
                                            // Once nameBuffer holds maxNameLength characters, a
                                            // new key only commits the pending letter and starts
                                            // no new one.
                                            if (nameBuffer.length() < maxNameLength) {
                                                pendingChar = letters.charAt(0);
                                            }
                                        }
                                        lastTextKey = key;
                                        lastTextKeyTime = now;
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
                                    // finishNameEntry has run.
                                    finishNameEntry();
                                    System.out.println(playerName);
                                    playerName = new String(nameBuffer);
                                    System.out.println(playerName);
                                    nameEntered = true;
                                    dialogText = texts[37];
                                    dialogTextId = 51;
                                    dialogYesState = 8;
                                    dialogNoState = 9;
                                    setState(8, false);
                                    break;
                                case 10:
                                    setState(4, false);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 8:
                        // Keys 7 and 4 choose the yes state, and keys 8 and 9 choose the no state.
                        if (key == 7 || key == 4) {
                            selectDialogOption(dialogYesState);
                        } else if (key == 8 || key == 9) {
                            selectDialogOption(dialogNoState);
                        }
                        break;
                    case 9:
                        {
                            boolean handled;
                            // An open pause menu takes every key, so quick keys, minigame and
                            // movement handling are skipped until it closes.
                            if (!pauseMenuOpen) {
                                handled = false;
                            } else {
                                switch (key) {
                                    case 4:
                                    case 7:
                                        // The pause menu is closed only when menuAction(2, false)
                                        // returns false.
                                        if (!menuAction(2, false)) {
                                            closePauseMenu(false);
                                        }
                                        break;
                                    case 9:
                                        setState(4, false);
                                        break;
                                    default:
                                        menuAction(key, false);
                                        break;
                                }
                                handled = true;
                            }
                            // Quick keys come first, then action keys, then the minigame, and
                            // movement only receives keys that none of them used.
                            if (!handled && !handleQuickKey(key) && !handleActionKey(key)) {
                                boolean minigameHandled;
                                if (minigameType != -1) {
                                    // Only key 7 starts a minigame, and only while none is active.
                                    // Type 0 starts at value 30 with a random direction.
                                    if (key == 7 && minigameActive == 0) {
                                        minigameActive = 1;
                                        startMinigame();
                                        switch (minigameType) {
                                            case 0:
                                                minigameValue = 30;
                                                minigameLastKey = -1;
                                                minigameTimer = 0;
                                                minigameReversed = random(2) == 0;
                                                minigameCounter = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                        minigameHandled = true;
                                    } else if (minigameActive != 0) {
                                        minigameHandled = false;
                                        if (minigameType == 0) {
                                            // Check the quick keys with their extra handling switched off
                                            boolean savedQuickKeys = quickKeysEnabled;
                                            quickKeysEnabled = false;
                                            boolean quickKeyUsed = handleQuickKey(key);
                                            quickKeysEnabled = savedQuickKeys;
                                            if (quickKeyUsed) {
                                                minigameHandled = true;
                                            } else if (minigameLastKey == -1 && (key == 1 || key == 3)) {
                                                if (minigameReversed ^ key == 1) {
                                                    minigameValue += 10;
                                                } else {
                                                    minigameValue -= 10;
                                                }
                                                minigameLastKey = key;
                                                minigameTimer = 200;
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
                                    int[] entity = currentEntity();
                                    // Keys move nothing while bit 1 of entity[9] is set.
                                    if (0 == (entity[9] & 1)) {
                                        switch (entity[7]) {
                                            case 2:
                                                // On foot, movement is blocked while bit 0x4000 of
                                                // player[9] is set or input is locked.
                                                if (0 == (player[9] & 0x4000) && !inputLocked) {
                                                    switch (key) {
                                                        case 0:
                                                        case 1:
                                                        case 2:
                                                        case 3:
                                                            // Direction keys only turn the player while
                                                            // player[16] is 7.
                                                            if (7 == player[16]) {
                                                                player[3] = inputDirection();
                                                            }
                                                            break;
                                                        case 6:
                                                            viewSwitchCount++;
                                                            player[21] = nextViewMode();
                                                            break;
                                                        case 11:
                                                            // A target is locked only when one exists and
                                                            // player[16] is neither 8 nor 7.
                                                            if (null != targetEntity && player[16] != 8 && player[16] != 7) {
                                                                lockTarget(false);
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                                break;
                                            case 9:
                                                if (!inputLocked) {
                                                    if (key == 11) {
                                                        if (canExitVehicle()) {
                                                            exitVehicle();
                                                            // vehicleEntered is cleared only when canExitVehicle
                                                            // allowed the exit.
                                                            vehicleEntered = false;
                                                        }
                                                    } else if (classicControls) {
                                                        switch (key) {
                                                            case 0:
                                                                // Each press steps the speed until accelerate
                                                                // returns false or entity[11] passes speedThreshold,
                                                                // so one press moves the speed across the threshold
                                                                // in a single frame.
                                                                while (accelerate() && entity[11] <= speedThreshold) {
                                                                    // keep accelerating until the speed passes the threshold
                                                                }
                                                                break;
                                                            case 2:
                                                                while (decelerate() && entity[11] >= speedThreshold) {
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
                                                                if (Math.abs(angleDiff(inputDirection(), entity[3])) <= 102944) {
                                                                    accelerate();
                                                                } else {
                                                                    decelerate();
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
                        // dialogTextId 69 and no dialogText.
                        if (4 != key && 7 != key) {
                            break;
                        }
                        dialogText = null;
                        dialogTextId = 69;
                        dialogYesState = 8;
                        dialogNoState = 9;
                        setState(8, false);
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
        for (int index = 0; index < keyDown.length; index++) {
            keyDown[index] = false;
        }
        keyQueueLength = 0;
    }

    /**
     * serviceRepaints blocks until the pending paint has finished, so the screen is current when
     * this returns.
     */
    private static void repaintNow() {
        instance.repaint();
        instance.serviceRepaints();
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
            out.writeBoolean(soundOn);
            out.writeBoolean(classicControls);
            out.writeBoolean(vibrationOn);
            out.writeBoolean(nameEntered);
            // writeUTF throws on a null playerName, and the catch below then skips the whole save.
            out.writeUTF(playerName);
            out.writeInt(cash);
            out.writeInt(respect);
            out.writeBoolean(tutorialDone);
            out.writeInt(checkpointX);
            out.writeInt(checkpointY);
            out.writeInt(totalKills);
            out.writeInt(totalDeaths);
            out.writeInt(totalTime);
            for (int index = 0; index < missionProgress.length; index++) {
                // writeByte keeps only the low 8 bits, so progress values, mission states,
                // mapColumn and mapRow above 255 do not survive a save.
                out.writeByte(missionProgress[index]);
            }
            for (int index = 0; index < missions.length; index++) {
                out.writeByte(missions[index][0]);
            }
            out.writeByte(mapColumn);
            out.writeByte(mapRow);
            // unlockFlags is written without a length, so the reader must know its size in
            // advance.
            out.write(unlockFlags);
            if (extraData == null) {
                // A null extraData is saved as a length of 0 with no bytes.
                extraData = new byte[0];
            }
            out.writeShort(extraData.length);
            out.write(extraData);
            out.writeBoolean(gameFinished);
            // The count is stored as 16 bits so the reader knows how many booleans follow.
            out.writeShort(achievements.length);
            for (int index = 0; index < achievements.length; index++) {
                out.writeBoolean(achievements[index]);
            }
            byte[] data = bytes.toByteArray();
            try {
                // Deleting the store first means it always holds exactly one record after a
                // successful save. The exception when no store exists yet is ignored.
                RecordStore.deleteRecordStore("saintsrow2");
            } catch (Exception ignored) {}
            RecordStore store = RecordStore.openRecordStore("saintsrow2", true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }
}
