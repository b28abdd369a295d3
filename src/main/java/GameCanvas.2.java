import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Holds all game state in static fields; canvas is the one instance, and findObjectAt and
 * findNeighbour return it to mean the tile map rather than an actor. Actors are int[] records:
 * [0],[1] position in 16.16 fixed point, [2] a copy of [1] unless bit 131072 of [9] is set, [3]
 * angle, [7] kind, [8] row in actorStats, [9] flag bits, [15] health, [16] and [17] animation and
 * frame.
 */
final class GameCanvas extends Canvas implements Runnable {

  private static MIDlet midlet;
  private static GameCanvas canvas;

  private static boolean paused;
  private static boolean loaded;

  private static boolean dirty;
  private static boolean active = true;

  private static boolean keyPressed[] = new boolean[20];

  private static int[] slotValues = new int[8];

  private static int frameCounter = 0;

  private static boolean visible = true;
  private static boolean gameOver;
  private static boolean debugMode = false;
  private static boolean active2 = true;
  private static boolean active3 = true;

  private static int[] drawBox = new int[5];
  private static int[] clipBox = new int[5];

  private static Random random = new Random();

  private static String[] imageNames;
  private static Image[] images;

  private static String[] texts;
  private static boolean loaded2;
  private static String pageFiles[][];
  private static int[] highScores;
  private static int menuIndex;
  private static Image background;
  private static int lineHeight;
  private static byte[] mapData;
  private static short[] collisionMap;
  private static int frameCounter2;
  private static int gameFlags[];
  private static int[] cooldowns;
  private static short animations[][][];
  private static boolean soundReady;
  private static MusicManager currentStage;
  private static String sNames[];
  private static String usedSounds[];
  private static Player[] players;
  private static int counters2[];
  private static boolean keyStates[];
  private static int currentMusic;
  private static boolean animating;
  private static boolean endingShown;
  private static int combo;
  private static int boardHeight;
  private static int comboCount;
  private static int actorTypes[][];
  private static int extentA;
  private static int extentB;
  private static int collisionCase;
  private static int regionX[];
  private static short tileShift;
  private static int actorStats[][];
  private static int[][] blockGrid;
  private static int entityCount;
  private static int[] gridCells;
  private static boolean[] cellOccupied;

  /**
   * Maps a key code to an action: 0 to 4 for up, right, down, left and fire; 5 for star, 6 for
   * pound; 7 to 9 for codes -6, -7 and -8; 10 to 19 for digits 0 to 9; -1 when unmapped.
   */
  private static int keyToAction(int keyCode) {
      // with direction keys enabled, the number pad doubles as a joystick
      if (visible) {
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
      (new StringBuffer()).append("Unknown key: ").append(keyCode).toString();
      return -1;
  }

  /**
   * Layout is a short page count, then per page a skipped int, a short string count, each string
   * as a short length plus ISO-8859-1 bytes, and a trailing short kept in highScores[i].
   */
  private static void readStringTables(DataInputStream stream) throws IOException {
    int pageCount = stream.readShort();
    pageFiles = new String[pageCount][];
    highScores = new int[pageFiles.length];
    for (int i = 0; i < pageFiles.length; i++) {
      stream.readInt();
      int count = stream.readShort();
      pageFiles[i] = new String[count];
      for (int j = 0; j < pageFiles[i].length; j++) {
        byte[] temp = new byte[stream.readShort()];
        stream.readFully(temp);
        pageFiles[i][j] = new String(temp, "ISO-8859-1");
      }
      highScores[i] = stream.readShort();
    }

    // Blocks until loaded2 is true, handling keys and repainting every 100 ms; menuIndex is read
    // only after this and must lie within the page count.
    if (!loaded2) {
        changeState(2, false);
        while (true) {
            if (loaded2) {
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

    texts = pageFiles[menuIndex];
    // Only the selected page is kept; the others are released.
    pageFiles = null;
    System.gc();
  }

  /**
   * Reads a bitmap font: the strip image "/<name>.png", a spacing value, then 256 pairs of source
   * x offset and glyph width indexed by char code. Stored widths have the spacing subtracted. Any
   * exception is passed to rethrow$.
   */
  private static void loadImage(DataInputStream stream) {
      try {
          stream.readShort();
          byte[] widths = new byte[256];
          short[] offsets = new short[256];
          short baseline = 0;
          Image image = Image.createImage((new StringBuffer()).append("/").append(stream.readUTF()).append(".png").toString());
          stream.readShort();
          stream.readInt();

          baseline = stream.readShort();
          for (int i = 0; i < 256; i++) {
              offsets[i] = stream.readShort();
              // The width is narrowed to a byte before the spacing is subtracted, so values
              // outside -128..127 wrap.
              widths[i] = (byte) stream.readShort();
              widths[i] -= baseline;
          }

          stream.readShort();
          stream.readInt();

          background = image;
          lineHeight = image.getHeight();
          mapData = widths;
          collisionMap = offsets;
          frameCounter2 = baseline;
      } catch (Throwable thrown) {
          throw rethrow$(thrown);
      }
  }

  /**
   * Sum of stored widths plus the spacing once. Example: widths 5 and 6 with spacing 1 measure
   * "ab" as 12. Characters above 255 use the entry of their low byte.
   */
  private static int measureText(String text) {
      char[] arr = text.toCharArray();
      int sum = 0;
      for (int i = 0, max = arr.length, incr = 1; i < max; i += incr) {
          sum += mapData[arr[i] & 255];
      }
      sum += frameCounter2;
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
      byte metrics[] = mapData;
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

      if ((anchor & 1) != 0) {
          px -= width / 2;
      }
      if ((anchor & 8) != 0) {
          px -= width;
      }
      if ((anchor & 2) != 0) {
          py -= height / 2;
      }
      if ((anchor & 32) != 0) {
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
      byte[] widths = mapData;
      short[] offsets = collisionMap;
      int baseline = frameCounter2;
      int yRel = y0 - py;
      int xShift = x0 - px;
      int rowSpan = 0 + lineHeight;
      // Rows of the font strip to copy, relative to the text top, so text partly above the clip is
      // cut from rowStart.
      int rowEnd = Math.min(rowSpan, yRel + visibleHeight);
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
                  g.drawRegion(background, srcX, rowStart, drawWidth + baseline, rowCount, 0, currentX, currentY, 4 | 16);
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
      if ((anchor & 2) != 0) {
          py -= totalHeight / 2;
          py += spacing / 2;
      }
      if ((anchor & 32) != 0) {
            py -= totalHeight;
            py += spacing;
      }

      for (int i = 0; i < lines.size(); i++) {
          drawText(g, (String) lines.elementAt(i), 0, px, py + i * spacing, anchor);
      }
  }

  /**
   * Adds to cooldowns[var], clamped to 0..200<<14 (3276800); var -1 means no slot and returns
   * false.
   */
  private static boolean addAmount(int var, int amount) {
      if (var == -1) {
          return false;
      } else {
          amount = Math.max(0, Math.min(200 << 14, cooldowns[var] + amount));
      }
      cooldowns[var] = amount;
      return true;
  }

  /**
   * Index of the first gameFlags entry above cooldowns[var], or gameFlags.length when none is; -1
   * gives 0. Example: {100, 200} with 150 gives 1.
   */
  private static int findThreshold(int var) {
      if (var == -1) {
          return 0;
      }
      for (int i = 0; i < gameFlags.length; i++) {
          if (cooldowns[var] < gameFlags[i]) {
              return i;
          }
      }

      return gameFlags.length;
  }

  /**
   * Only kind 5 can meet a quota. Counts actors of kind id, visible and total; the quota holds
   * once the visible count reaches 1 + total * cooldowns[5] / (200<<14), or 1 for id 6. Example:
   * total 4 with cooldowns[5] at half the cap needs 3.
   */
  private static boolean checkQuota(int type, int id) {
      if (type != 5) {
          return false;
      }
      int data[];
      int count = 0;
      int total = 0;
      for (int i = 0; i < entityCount; i++) {
          if ((data = blockGrid[i])[7] == id) {
              if (isVisible(data)) {
                  count++;
              }
              total++;
          }
      }

      int amount = 1;
      if (id != 6) {
          amount = 1 + total * cooldowns[type] / (200 << 14);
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
          sNames = new String[count];
          usedSounds = new String[count];
          players = new Player[count];
          counters2 = new int[count];
          keyStates = new boolean[count];

          for (int i = 0; i < players.length; i++) {
              sNames[i] = stream.readUTF();
              usedSounds[i] = stream.readUTF();
              counters2[i] = stream.readInt();
              keyStates[i] = stream.readBoolean();

              StringBuffer buffer = new StringBuffer();
              buffer.append("Loading sound: ").append(sNames[i]);
              buffer.toString();
          }
      } catch (Exception ex) {
      }

      setMusicPlaying(true);
      MusicManager stage = currentStage = new MusicManager();
      MusicManager manager;

      try {
          // only build players when the MMAPI classes are present
          Class.forName("javax.microedition.media.Player");
          Class.forName("javax.microedition.media.Manager");

          manager = stage;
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
  private static void setMusicPlaying(boolean var) {
      if (!var) {
          currentStage.stopAll();
      }
  }

  /**
   * Ids 0 to 7 play the matching track and other ids do nothing; with soundReady false every call
   * stops all music instead.
   */
  private static void playSound(int id) {
      if (soundReady) {
          MusicManager stage = currentStage;
          int type = id;
          MusicManager manager;

          switch (type) {
              case 0:
                  manager = stage;
                  manager.playTrack(manager.tracks[0]);
                  break;
              case 1:
                  manager = stage;
                  manager.playTrack(manager.tracks[1]);
                  break;
              case 2:
                  manager = stage;
                  manager.playTrack(manager.tracks[2]);
                  break;
              case 3:
                  manager = stage;
                  manager.playTrack(manager.tracks[3]);
                  break;
              case 4:
                  manager = stage;
                  manager.playTrack(manager.tracks[4]);
                  break;
              case 5:
                  manager = stage;
                  manager.playTrack(manager.tracks[5]);
                  break;
              case 6:
                  manager = stage;
                  manager.playTrack(manager.tracks[6]);
                  break;
              case 7:
                  manager = stage;
                  manager.playTrack(manager.tracks[7]);
                  break;
          }
      } else {
          currentStage.stopAll();
      }
  }

  /**
   * Restores spawn state: health from actorStats[data[8]][2], animation 0, [13], [18] and [21] to
   * -1, then per-kind settings. Bit 128 is set for kinds 1 and 3 to 7; [18] ends as 5 for kinds 6
   * and 12 and 0 for kind 2.
   */
  private static void resetSprite(int[] data) {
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
              setHidden(data, false);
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
              // currentMusic changes only when grid cell 5 is occupied.
              if (cellOccupied[5]) {
                  currentMusic = gridCells[5];
              }
              break;
          case 9:
              break;
          case 4:
              data[9] |= 128;
              setHidden(data, false);
              break;
          case 13:
              if (16 != data[8]) {
                  setHidden(data, false);
              }
              break;
      }

  }

  /**
   * Kinds 1 to 12 get owner 0; every other kind gets -1.
   */
  private static void updateState(int[] data) {
      resetSprite(data);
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
              setOwnerId(data, 0);
              break;
          default:
              setOwnerId(data, -1);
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

  private static void setDirection(int[] data, int val) {
      // 411776 is about 2*pi*65536, so angles are 16.16 radians; 102944 in findObjectAt is a
      // quarter turn.
      data[3] = normalizeAngle(val, 411776);
  }

  private static void setAimTowards(int[] data, int fromX, int fromY) {
      setDirection(data, fixedAtan2(fromX, fromY));
  }

  private static int chebyshevDistance(int[] data, int[] ref) {
      return Math.max(Math.abs(ref[0] - data[0]), Math.abs(ref[1] - data[1]));
  }

  /**
   * true clears bit 0 and false sets it; isVisible treats a clear bit 0 as visible, so
   * setHidden(data, false) hides.
   */
  private static void setHidden(int[] data, boolean show) {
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
   * true clears bit 1048576 and false sets it.
   */
  private static void setLocked(int[] data, boolean lock) {
      if (lock) {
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
                  animating = Integer.MIN_VALUE != directionAngle();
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
                          int damage = 0;
                          int[] typeData = actorStats[source[8]];
                          int sRange = 3932160;
                          int torque = Math.min(sRange, Math.abs(target[10]));
                          damage = interpolate(0, typeData[2], 0, sRange, torque);
                          if (performAction(source, damage, target)) {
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
                      endingShown = true;
                      if (null != source) {
                          performAction(source, 1, target);
                      }
                      break;
                  case 11:
                      if (-1 != target[21] && source[14] == target[21]) {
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
  private static void setAnimation(int[] data, int var) {
      if (var == data[16]) {
          return;
      }
      data[16] = var;
      data[17] = 0;
  }

  private static Object findObjectAt(int[] data, int x, int y, int require, int exclude) {
      // Bit 268435456 marks the caller so the scan skips it; it is cleared before returning.
      data[9] |= 268435456;
      int excludeMask = 1 | 268435456;
      int borders = 64;
      Object object = null;
      for (int i = 0; i < entityCount; i++) {

          int[] actor;
          if (hasFlags(actor = blockGrid[i], borders, excludeMask)) {
              int ex = x, ey = y;
              int[] worldAnimation = actor;
              if (0 == worldAnimation[22]) {
                  collisionCase = 0;
              }
              boolean collides = false;

              switch (collisionCase) {
                  case 0:
                      regionX = actorStats[worldAnimation[8]];
                      // odd quarter turns swap the box extents
                      int dirFlip = (worldAnimation[3] + 51472) / 102944;
                      extentA = 0 == (dirFlip & 1) ? regionX[3] : regionX[4];
                      extentB = 0 == (dirFlip & 1) ? regionX[4] : regionX[3];
                      // Inclusive test: a point exactly extentA away still hits.
                      collides = Math.abs(worldAnimation[0] - ex) < extentA + 1
                              && Math.abs(worldAnimation[1] - ey) < extentB + 1;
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
              && (borders & (64)) == borders
              && (borders & excludeMask) == 0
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
      int[] actor = data;
      for (int i = 0; i < entityCount; i++) {
          int[] element;
          if ((element = blockGrid[i]) != actor
                  && hasFlags(element, require, exclude)
                  && collidesWith(element, actor)) {
              return element;
          }
      }

      if ((64 & require) == require
              && (64 & exclude) == 0
              && collidesWith(actor, null)) {
          return canvas;
      }

      return null;
  }

  /**
   * Does nothing for an actor with zero health. Bit 1024 halves the amount, rounding down: 7
   * becomes 3. The kind-specific reaction runs before the damage.
   */
  private static boolean performAction(int[] actor, int amount, int[] target) {
      if (actor[15] == 0) {
          return false;
      }

      if (0 != (actor[9] & 1024)) {
          amount = amount * 50 / 100;
      }
      switch (actor[7]) {
          case 3:
          case 4:
              approachTarget(actor, target);
              break;
          case 5:
          case 7:
              tryMove(actor, target);
              break;
          case 6:
              tryMove(actor, target);
              break;
          case 11:
              updateTargetLock(actor, target);
              break;
          case 12:
              updateTargetLock(actor, target);
              break;
      }

      boolean inflicted = applyDamage(actor, amount);
      // On a kill against kind 2 or 9, when the target's [18] is 0 and the actor's differs,
      // cooldowns[actor[18]] gains 163840 (10<<14), or cooldowns[5] gains 32768 (2<<14) when the
      // actor's [18] is -1. resolveCollisions runs for every kill.
      if (actor[15] == 0) {
          if (2 == target[7]
                  || 9 == target[7]) {
              int needed = target[18];
              int given = actor[18];
              if (needed != given && needed == 0) {
                  int amt = 163840;
                  if (given == -1) {
                      given = 5;
                      amt = 32768;
                  }
                  addAmount(given, amt);
              }
              combo++;
          }
          resolveCollisions(target);
      }

      return inflicted;
  }

  /**
   * Returns true only when a positive amount was applied; bit 4096 blocks all damage. Health is
   * clamped at 0 and updateActor runs only on the hit that reaches 0, because later calls return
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
          updateActor(target);
      }

      if (amount > 0) {
          return true;
      } else {
          return false;
      }
  }
}
