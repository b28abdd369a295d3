/*
 * Generates every resource file the game loads into one output directory: a packed bin.all, a
 * rendered font.png, two level files, and placeholder PNG and MIDI files. main first fills shared
 * static tables (texts in T, sprite frames in BOXES and CMDS, animation clips in CLIPS, halo and
 * map-cell frame ids in UNDERLAYS and CELLS), then serialises them section by section through one
 * DataOutputStream, so the build calls must come before the matching write calls. The level
 * builders share the static cols, rows and map grid: grid lays out a road network, clearAround and
 * open carve space for entities and script points, and level validates placement before writing
 * the file. An inconsistency found while building a level stops the run with an
 * IllegalStateException.
 */
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources: bin.all, font.png, l0.bin, l1.bin, i0..i8.png and s0..s7.mid.
 * Usage: java src/gen/java/GenerateData.java outDir. The output is deterministic.
 */
public class GenerateData {
    /**
     * Output directory read by save and so by every writer; main sets it before anything is saved.
     */
    static File out;

    public static void main(String[] args) throws Exception {
        // The first argument, if any, names the output directory; otherwise a path relative to the
        // working directory is used.
        out = new File(args.length > 0 ? args[0] : "target/generated-resources");
        // Creates missing parent directories too; if creation fails, the first save throws
        // FileNotFoundException.
        out.mkdirs();
        // Both build steps must run before the writers below, which read T, BOXES, CMDS, CLIPS,
        // UNDERLAYS and CELLS; buildSprites also fills CELLS, which level writes into each level
        // file.
        buildTexts();
        buildSprites();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(bytes);
        // Sections are appended in a fixed order with no total-length prefix, so a reader must
        // consume them in this same order: font, texts, sprite frames, clips, sounds, halo frame
        // ids, tables, then the level file list.
        writeFont(s);
        writeTexts(s);
        writeSprites(s);
        writeClips(s);
        writeSounds(s);
        // Halo frame ids: a count of 6 followed by the six ids filled in buildSprites.
        writeShorts(s, UNDERLAYS);
        writeTables(s);
        // Level list: count 2, then resource paths that match the l0.bin and l1.bin files saved
        // below.
        s.writeShort(2);
        s.writeUTF("/l0.bin");
        s.writeUTF("/l1.bin");
        save("bin.all", bytes.toByteArray());
        // level0 and level1 each rebuild the shared map through grid, so each must be fully
        // written into its byte array before the next starts; level returns the finished bytes.
        save("l0.bin", level0());
        save("l1.bin", level1());
        // A new TYPE_INT_ARGB image starts with every pixel 0, so each file is one transparent
        // pixel, saved under the names i0.png..i8.png that writeSprites lists.
        BufferedImage blank = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 9; i++) {
            png("i" + i + ".png", blank);
        }
        // Silent MIDI: header chunk (format 0, one track, 96 ticks) and a track with only end-of-track.
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        // The same silent file is saved under all eight names s0.mid..s7.mid that writeSounds
        // lists.
        for (int i = 0; i < 8; i++) {
            save("s" + i + ".mid", midi);
        }
    }

    /**
     * Writes the whole array to a file in out, replacing any existing file; try-with-resources
     * closes the stream even when write throws.
     */
    static void save(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    /**
     * Encodes the image as PNG in memory first, so that save writes it in one call.
     */
    static void png(String name, BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        save(name, b.toByteArray());
    }

    /**
     * Writes a short count followed by one short per value; values outside the short range keep
     * only their low 16 bits, as DataOutputStream.writeShort does.
     */
    static void writeShorts(DataOutputStream s, int[] v) throws IOException {
        s.writeShort(v.length);
        for (int x : v) {
            s.writeShort(x);
        }
    }

    // ---------------------------------------------------------------- font (section 1, /font.png)

    /** Glyphs ' '..'~': width digit, then 8 rows of 5 bits (base 32, leftmost column = bit 4). */
    static final String GLYPHS = "2000000001GGGGG0G03KK0000005AAVAVAA054FKE5U405PP248JJ05CIK8LID01GG000000"
        + "28GGGGG802G88888G050A4V4A005044V440020000088G4000U00001000000G0511248GG05EHJLPHE038O8888S05EH1248V"
        + "05U11E11U0526AIV2205VGU11HE05EGGUHHE05V12488805EHHEHHE05EHHF11E0100G00G0020080088G4248G8420400U0U00"
        + "04G84248G05EH1240405EHNLNGE05EHHVHHH05UHHUHHU05EHGGGHE05UHHHHHU05VGGUGGV05VGGUGGG05EHGNHHF05HHHVHHH"
        + "03S88888S0572222IC05HIKOKIH05GGGGGGV05HRLLHHH05HPLJHHH05EHHHHHE05UHHUGGG05EHHHLID05UHHUKIH05FGGE11U"
        + "05V44444405HHHHHHE05HHHHHA405HHHLLLA05HHA4AHH05HHA444405V1248GV03SGGGGGS05GG8421103S44444S054AH00000"
        + "5000000V02G8000000500E1FHF05GGUHHHU0400EGGGE0511FHHHF0500EHVGE04688S8880500FHHF1E5GGUHHHH01G0GGGGG0"
        + "34044444O4GGIKOKI02GGGGGG80500QLLLL0500UHHHH0500EHHHE0500UHHUGG500FHHF11400MOGGG0500FGE1U0488S8886"
        + "0500HHHHF0500HHHA40500HHLLA0500HA4AH0500HHHF1E500V248V03488G88401GGGGGGG03G88488G05008L2000";

    /**
     * White glyphs with a black outline (text is drawn on black, purple, yellow and white boxes and
     * over the map). Each glyph cell is w+2 px wide and 10 px high; the advance is w+1, the stored
     * width w+2 and the spacing 1, so neighbouring cells overlap only on their outline column.
     */
    static void writeFont(DataOutputStream s) throws IOException {
        // srcX is each glyph's x offset in font.png and width its cell width; codes outside
        // 32..126 stay 0 here and are not read, since the table below substitutes the space entry
        // for them.
        int[] srcX = new int[256], width = new int[256];
        int total = 0;
        // Glyphs are packed left to right in code order; each GLYPHS record is 9 characters, so
        // code c starts at index (c - 32) * 9. Example: if code 32 has width digit w, its cell
        // spans w + 2 px and code 33 starts at srcX = w + 2.
        for (int c = 32; c < 127; c++) {
            srcX[c] = total;
            width[c] = GLYPHS.charAt((c - 32) * 9) - '0' + 2;
            total += width[c];
        }
        // The strip is total px wide and 10 px high: 8 glyph rows plus one outline row above and
        // one below.
        BufferedImage img = new BufferedImage(total, 10, BufferedImage.TYPE_INT_ARGB);
        // Starts at 33: the space cell is left fully transparent and only its width is used.
        for (int c = 33; c < 127; c++) {
            int w = width[c] - 2;
            // Glyph bits sit at offset (2,2) inside a 12-row, (w+4)-column grid, so the 3x3 window
            // read below, at indices up to y+2 = 11 and x+2 = w+3, never leaves the array.
            boolean[][] on = new boolean[12][w + 4];
            for (int r = 0; r < 8; r++) {
                // Character.digit with radix 32 turns each row character into a 5-bit mask; column
                // k reads bit 4 - k, so a glyph narrower than 5 uses only the high bits.
                int bits = Character.digit(GLYPHS.charAt((c - 32) * 9 + 1 + r), 32);
                for (int k = 0; k < w; k++) {
                    on[r + 2][k + 2] = (bits >> (4 - k) & 1) != 0;
                }
            }
            // Image pixel (x, y) shows grid cell (x+1, y+1), that is glyph pixel (x-1, y-1): a
            // glyph pixel at row 0, column 0 lands at (1,1) and its outline fills (0..2, 0..2).
            for (int y = 0; y < 10; y++) {
                for (int x = 0; x < w + 2; x++) {
                    // edge becomes true when the pixel or any of its 8 neighbours is lit; a lit
                    // pixel is painted white first, so only unlit pixels next to a lit one turn
                    // black and the rest stay transparent.
                    boolean edge = false;
                    for (int dy = 0; dy < 3; dy++) {
                        for (int dx = 0; dx < 3; dx++) {
                            edge |= on[y + dy][x + dx];
                        }
                    }
                    if (on[y + 1][x + 1]) {
                        img.setRGB(srcX[c] + x, y, 0xFFFFFFFF);
                    } else if (edge) {
                        img.setRGB(srcX[c] + x, y, 0xFF000000);
                    }
                }
            }
        }
        png("font.png", img);
        s.writeShort(0);
        // Names the image saved as font.png above.
        s.writeUTF("font");
        s.writeShort(0);
        s.writeInt(0);
        s.writeShort(1); // spacing
        // Always 256 (offset, width) pairs, one per possible byte value, regardless of how many
        // glyphs exist.
        for (int c = 0; c < 256; c++) {
            boolean known = c >= 32 && c < 127;
            s.writeShort(known ? srcX[c] : srcX[32]); // other codes: blank advance of a space
            s.writeShort(known ? width[c] : width[32]);
        }
        s.writeShort(0);
        s.writeInt(0);
    }

    // ---------------------------------------------------------------- texts (section 2)

    static final String[] T = new String[192];
    /**
     * Base text ids: quest titles 81..92, quest descriptions 93..104, story boxes 105..139, then
     * the two speaker names. The ranges touch, so adding a quest or box runs into the next range;
     * a 36th box would be overwritten by t(CONTACT), which runs after the box loop.
     */
    static final int QT = 81, QD = 93, BOX = 105, CONTACT = 140, TIP = 141;

    /**
     * Stores text v under id i; a later call with the same id replaces the earlier text.
     */
    static void t(int i, String v) {
        T[i] = v;
    }

    /**
     * Fills the 192 text slots by id; writeTables refers to quest and box texts through QT, QD,
     * BOX, CONTACT and TIP, so these ranges and the arrays below must stay aligned.
     */
    static void buildTexts() {
        t(1, "English");
        t(2, "Loading...");
        t(3, "Welcome");
        t(4, "New in town. Take cars, do jobs for your contact and win the streets. "
            + "The pause menu shows your current objective.");
        t(5, "OK");
        t(6, "More");
        t(8, "Yes");
        t(9, "No");
        t(10, "Back");
        t(12, "Select");
        t(14, "Rob");
        t(15, "Change");
        t(17, "Close");
        t(19, "Exit");
        t(20, "Resume");
        t(21, "Options");
        t(22, "Main menu");
        t(23, "Back");
        t(24, "Sound: on");
        t(25, "Sound: off");
        t(28, "Controls: classic");
        t(29, "Controls: direct");
        t(30, "Help");
        t(31, "About");
        t(32, "Enter your name");
        t(33, "Name");
        t(34, "Continue");
        t(35, "New game");
        t(36, "Objective");
        t(37, "Tutorial");
        t(38, "Keys 0-9: letters");
        t(39, "Left key: done");
        t(40, "Reset game");
        t(41, "Walk with the arrow keys and attack with fire. The nearest enemy is the target; "
            + "# picks the next one. Key 1 gets you into a car next to you and out again. "
            + "In classic controls up and down change gear and left and right steer; in direct "
            + "controls you drive toward the arrow you press. Marked people and places show your "
            + "goal, and an arrow at the screen edge points to them. Cash and health lie in the "
            + "street. Attacks bring the police; drive into a service point to lose them for $50. "
            + "If you go down you start again at the safe house and pay $100.");
        // %1 is stored literally; no substitution happens here.
        t(42, "City jobs\nVersion %1\nA small top-down city action game.");
        t(44, "Exit game?");
        t(45, "Delete saved progress?");
        t(46, "Start a new game? Saved progress is lost.");
        t(47, "Quit to the main menu?");
        t(48, "Paused");
        t(49, "Enable sound?");
        t(51, "Play the tutorial?");
        t(53, "Game paused. Press OK to go on.");
        // Id 54 + n holds the string for key n, e.g. id 56 is "abc2".
        String[] keys = {" 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
        for (int i = 0; i < 10; i++) {
            t(54 + i, keys[i]);
        }
        t(68, "The End");
        t(69, "Keep playing?");
        t(70, "Results");
        t(71, "Cars taken");
        t(72, "Takedowns");
        t(73, "Cash");
        t(75, "Player");
        t(76, "You are down!");
        t(77, "Not enough cash");
        t(78, "Job failed");
        t(79, "Job done");
        t(80, "It's locked");
        t(157, "A new life in the city starts now.");
        t(159, "Tip: follow the marker to your next goal.");
        t(160, "Tip: a service point gets the police off your back.");
        t(161, "Tip: beaten enemies drop cash.");
        t(162, "Old Town");
        t(163, "Harbour");
        t(176, "More games");
        t(177, "Visit the web site?");
        t(186, "Demo version");
        t(187, "Buy");
        t(188, "Get the full game?");
        t(189, "Thanks for playing");
        t(190, "Later");
        t(191, "Exit");
        // Twelve (title, description) pairs stored at QT + i and QD + i; writeTables emits exactly
        // 12 quest entries, so this array and that count must match.
        String[][] quests = {
            {"Tutorial", "Get into a car and drive to the marked spot."},
            {"First job", "Drive to the drop-off, then beat the two thugs."},
            {"Locked car", "Visit the garage, take the guarded car and bring it back."},
            {"Meeting", "Meet the contact up north, then take out the leader down south."},
            {"Car theft", "Beat the four gang members and bring their car to the garage."},
            {"Pick-up", "Collect both friends by car, bring them home and defend the place."},
            {"Moving on", "Walk to the exit marker to reach the harbour."},
            {"Arrival", "Beat the thugs waiting near the harbour gate."},
            {"Armoured car", "See the contact, beat the guards and deliver their car."},
            {"Manhunt", "See the contact, then hunt down the targets one by one."},
            {"Ambush", "Meet the contact and beat the three attackers."},
            {"Showdown", "Beat the four bosses at the warehouse."}};
        for (int i = 0; i < 12; i++) {
            t(QT + i, quests[i][0]);
            t(QD + i, quests[i][1]);
        }
        // 35 story lines stored at BOX..BOX+34; writeTables writes 35 boxes and gives the first
        // three the TIP speaker and the rest CONTACT.
        String[] boxes = {
            "Tutorial: get into one of the parked cars.",
            "Tutorial: now drive to the marked spot.",
            "Tutorial done. Your first job is waiting.",
            "Quest 1: take a car to the drop-off point.",
            "Quest 1: two thugs are here, beat them both.",
            "Quest 1 done: both thugs are down.",
            "Quest 2: drive to the garage first.",
            "Quest 2: the locked car is out west; beat its two guards.",
            "Quest 2: you have the car, bring it to the garage.",
            "Quest 2 done: the car is in the garage.",
            "Quest 3: meet the contact up north.",
            "Quest 3: here is a pistol.",
            "Quest 3: the leader waits down south; take him out.",
            "Quest 4: four gang members guard a car up north.",
            "Quest 4: you have their car, drive it to the garage.",
            "Quest 4 done: the car is in the garage.",
            "Quest 5: pick up the first friend by car.",
            "Quest 5: drive both friends home.",
            "Quest 5: the gang followed you; defend the place.",
            "Quest 5 done: the attackers are beaten.",
            "Quest 5: friend on board, go on to the next.",
            "Quest 6: walk to the exit marker to leave town.",
            "Quest 7: a thug waits nearby, beat him.",
            "Quest 7 done: the gate is clear.",
            "Quest 8: go and see the contact.",
            "Quest 8: beat the two guards and take the locked car.",
            "Quest 8 done: the car is delivered.",
            "Quest 9: hunt down the first target.",
            "Quest 9: one target is left.",
            "Quest 9 done: all targets are down.",
            "Quest 10: it is an ambush, get ready.",
            "Quest 10: three attackers are coming.",
            "Quest 10 done: the ambush is beaten.",
            "Quest 11: the four bosses are at the warehouse.",
            "Quest 11: their car is about to blow."};
        for (int i = 0; i < boxes.length; i++) {
            t(BOX + i, boxes[i]);
        }
        t(CONTACT, "Contact");
        t(TIP, "Tip");
        // Every gap gets a placeholder so writeTexts never meets null; v.getBytes on a null entry
        // would throw NullPointerException.
        for (int i = 0; i < T.length; i++) {
            if (T[i] == null) {
                T[i] = "(unused " + i + ")";
            }
        }
    }

    /**
     * Text section: a short, an int, the entry count, then each text as a byte length and its
     * ISO-8859-1 bytes, one byte per character, and a trailing short.
     */
    static void writeTexts(DataOutputStream s) throws IOException {
        s.writeShort(1);
        s.writeInt(0);
        s.writeShort(T.length);
        for (String v : T) {
            // Characters outside ISO-8859-1 are replaced by the charset's replacement byte rather
            // than failing; all texts above are plain ASCII.
            byte[] b = v.getBytes("ISO-8859-1");
            s.writeShort(b.length);
            s.write(b);
        }
        s.writeShort(0);
    }

    // ---------------------------------------------------------------- sprite frames (section 3)

    static final int NF = 232;
    /**
     * BOXES holds each frame's bounding box {left, top, width, height} relative to its anchor;
     * CMDS holds its encoded drawing commands. Both are indexed by frame id and must be non-null
     * for every id below NF before writeSprites runs.
     */
    static final short[][] BOXES = new short[NF][], CMDS = new short[NF][];
    /**
     * Frame ids reserved for the frames given explicit ids in buildSprites; the leading and
     * trailing commas let contains match whole numbers only, so 15 does not match 152.
     */
    static final String FIXED = ",152,154,155,156,157,158,165,166,168,182,185,186,187,188,200,201,202,203,204,206,229,230,231,";
    /**
     * Next candidate id for automatic allocation; ids are handed out in ascending order.
     */
    static int nextFrame;

    /**
     * Defines frame id (-1 = next free id) with box l,t,w,h. The shape list is groups of
     * {colour, opcode, x, y, w, h}: opcode 11 fillRect or 13 fillArc at offset x,y, or 4 = draw
     * child frame w at offset x,y (colour ignored).
     */
    static int fr(int id, int l, int t, int w, int h, int... sh) {
        // Auto-allocation skips reserved ids, so a fixed frame defined later does not replace an
        // automatic one; an id at or beyond NF throws ArrayIndexOutOfBoundsException on the BOXES
        // store.
        if (id < 0) {
            while (FIXED.contains("," + nextFrame + ",")) {
                nextFrame++;
            }
            id = nextFrame++;
        }
        BOXES[id] = new short[] {(short) l, (short) t, (short) w, (short) h};
        // Encoding: 6, colour high half, colour low half sets the colour; 3, x, y sets the offset;
        // then 11 or 13 with w, h, or 4 with a child id. Colour and offset commands are emitted
        // only when they change. Example: fc(-1, YELLOW, 11, 8, -1, 3, 3) gives 6, 255, 0xE040, 3,
        // 8, -1, 11, 3, 3.
        ArrayList<Integer> c = new ArrayList<>();
        // col starts at -1, which no 24-bit colour here equals, so the first drawing shape always
        // emits a colour; ox, oy start at 0,0, so a first shape at the anchor emits no offset
        // command.
        int col = -1, ox = 0, oy = 0;
        for (int i = 0; i < sh.length; i += 6) {
            int op = sh[i + 1];
            if (op != 4 && sh[i] != col) {
                col = sh[i];
                Collections.addAll(c, 6, col >> 16, col & 0xFFFF);
            }
            if (sh[i + 2] != ox || sh[i + 3] != oy) {
                ox = sh[i + 2];
                oy = sh[i + 3];
                Collections.addAll(c, 3, ox, oy);
            }
            c.add(op);
            c.add(sh[i + 4]);
            if (op == 4) {
                col = -1; // the child may change the colour
            } else {
                c.add(sh[i + 5]);
            }
        }
        CMDS[id] = new short[c.size()];
        for (int i = 0; i < c.size(); i++) {
            // Each value keeps only its low 16 bits, so a colour low half such as 0xE040 keeps its
            // bit pattern even though it is negative as a short.
            CMDS[id][i] = (short) (int) c.get(i);
        }
        return id;
    }

    /** A 24x24 box around the anchor, used by most in-game sprites. */
    static int fc(int id, int... sh) {
        return fr(id, -12, -12, 24, 24, sh);
    }

    /**
     * Animation clips by index: each clip is an array of directions, each direction a list of
     * frame ids.
     */
    static final ArrayList<short[][]> CLIPS = new ArrayList<>();

    static void clip(int index, int[]... dirs) {
        // Pads with nulls so clips may be defined out of order; writeClips reads c.length on every
        // entry, so every index up to the largest must be set before writing. buildSprites sets
        // all of 0..61.
        while (CLIPS.size() <= index) {
            CLIPS.add(null);
        }
        short[][] c = new short[dirs.length][];
        for (int d = 0; d < dirs.length; d++) {
            c[d] = new short[dirs[d].length];
            for (int k = 0; k < dirs[d].length; k++) {
                c[d][k] = (short) dirs[d][k];
            }
        }
        CLIPS.set(index, c);
    }

    /**
     * Frame ids of the six halo discs, written as their own section by main.
     */
    static int[] UNDERLAYS = new int[6];
    /**
     * Frame ids of the seven map cells; level writes this list into each level file, and its
     * per-tile bytes index it.
     */
    static int[] CELLS = new int[7];

    // Clip bases of the character types and vehicles (type table column 1).
    static final int C_PLAYER = 0, C_CONTACT = 8, C_PED = 16, C_CAR = 24, C_TRAFFIC = 25, C_POLICE_CAR = 26,
        C_MISSION_CAR = 27, C_SPARE_CAR = 28, C_EXPLOSION = 29, C_GANG = 30, C_COP = 38, C_GUARD = 46,
        C_FRIEND = 54;
    /**
     * Colours are 24-bit RGB with no alpha; fr splits each into two shorts.
     */
    static final int SKIN = 0xF0C8A0, DARK = 0x282828, GLASS = 0x203040, YELLOW = 0xFFE040, WHITE = 0xFFFFFF,
        RED = 0xE02020, BLUE = 0x2050E0, BLACK = 0, GREEN = 0x40D040, GREY = 0x909090;

    static void buildSprites() {
        int[] dx = {1, 0, -1, 0}, dy = {0, 1, 0, -1}; // E, S, W, N (clip direction order)
        // Gun rectangles {x, y, w, h} per direction stick out toward the heading; each flash
        // rectangle starts right at its gun's outer end, e.g. east gun x 3..7, flash x 8..10.
        int[][] gun = {{3, 0, 5, 2}, {-2, 3, 2, 5}, {-8, -2, 5, 2}, {0, -8, 2, 5}};
        int[][] flash = {{8, -1, 3, 3}, {-3, 8, 3, 3}, {-11, -3, 3, 3}, {-1, -11, 3, 3}};
        int[] muzzle = new int[4];
        for (int d = 0; d < 4; d++) {
            // Flashes are separate frames so each direction's fire frame can draw one as a child
            // over its aim frame.
            muzzle[d] = fc(-1, YELLOW, 11, flash[d][0], flash[d][1], 3, 3);
        }
        // Characters: body disc in the type colour, head shifted toward the heading.
        int[][] people = {{C_PLAYER, 0x9B4DDB}, {C_CONTACT, 0xE0B020}, {C_PED, 0x70A8E0}, {C_GANG, 0xE07820},
            {C_COP, 0x2848B0}, {C_GUARD, 0xC02828}, {C_FRIEND, 0xF080B0}};
        for (int[] p : people) {
            // dim halves each RGB channel: the shift moves every channel down a bit and the mask
            // drops the bit that slid in from the channel above. Example: 0x9B4DDB becomes
            // 0x4D266D.
            int col = p[1], dim = (col >> 1) & 0x7F7F7F;
            int[] stand = new int[4], stride = new int[4], aim = new int[4], fire = new int[4];
            for (int d = 0; d < 4; d++) {
                // The body is an 8x8 disc centred on the anchor; the 4x4 head is centred one pixel
                // toward the heading, e.g. at (1,0) when facing east.
                stand[d] = fc(-1, col, 13, -4, -4, 8, 8, SKIN, 13, dx[d] - 2, dy[d] - 2, 4, 4);
                // Feet sit 4 px ahead and 2 px to the side, mirrored through the anchor: facing
                // east fx = 4, fy = 2, so the feet are 3x3 squares centred on (4,2) and (-4,-2).
                int fx = 4 * dx[d] - 2 * dy[d], fy = 4 * dy[d] + 2 * dx[d];
                // The stand frame is drawn last as a child, so the body covers the inner parts of
                // the feet.
                stride[d] = fc(-1, DARK, 11, fx - 1, fy - 1, 3, 3, DARK, 11, -fx - 1, -fy - 1, 3, 3,
                    0, 4, 0, 0, stand[d], 0);
                // aim and fire reuse earlier frames by reference, so a change to stand shows in
                // every frame built on it.
                aim[d] = fc(-1, 0, 4, 0, 0, stand[d], 0, DARK, 11, gun[d][0], gun[d][1], gun[d][2], gun[d][3]);
                fire[d] = fc(-1, 0, 4, 0, 0, aim[d], 0, 0, 4, 0, 0, muzzle[d], 0);
            }
            // Downed figure: a flattened disc in the dimmed colour with a dark-red patch; one
            // frame serves state 3, which has a single direction.
            int dead = fc(-1, dim, 13, -5, -3, 10, 6, 0xA01010, 13, -1, 0, 5, 3);
            // Hit flash: a white disc with a small disc in the type colour, shared by all four
            // directions of state 4.
            int hit = fc(-1, WHITE, 13, -4, -4, 8, 8, col, 13, -2, -2, 4, 4);
            int b = p[0];
            // One array per state, indexed by direction; there is no s3 because state 3 is a
            // single direction holding dead.
            int[][] s0 = new int[4][], s1 = new int[4][], s2 = new int[4][], s4 = new int[4][], s5 = new int[4][],
                s6 = new int[4][], s7 = new int[4][];
            for (int d = 0; d < 4; d++) {
                s0[d] = new int[] {stand[d]};
                s1[d] = new int[] {stand[d], stride[d]};
                s2[d] = new int[] {stride[d], stand[d], stride[d], stand[d]};
                s4[d] = new int[] {hit, stand[d]};
                s5[d] = new int[] {aim[d]};
                s6[d] = new int[] {fire[d], aim[d]};
                s7[d] = new int[] {stride[d]};
            }
            // States: 0 idle, 1 walk, 2 run, 3 down, 4 hit, 5 aim, 6 attack, 7 dive.
            clip(b, s0);
            clip(b + 1, s1);
            clip(b + 2, s2);
            clip(b + 3, new int[] {dead});
            clip(b + 4, s4);
            clip(b + 5, s5);
            clip(b + 6, s6);
            clip(b + 7, s7);
        }
        // Vehicles: 16x10 px east-west, 10x16 px north-south; the dark strip is the windscreen.
        int[][] cars = {{C_CAR, 0x3070C0}, {C_TRAFFIC, 0xC8A838}, {C_POLICE_CAR, 0xE8E8E8}, {C_MISSION_CAR, 0xB02060}};
        // Per direction, in order E, S, W, N: body, roof and windscreen rectangles as {x, y, w,
        // h}; the windscreen sits on the roof's side toward the heading.
        int[][] carDirs = {{-8, -5, 16, 10, -4, -4, 6, 8, 2, -4, 2, 8}, {-5, -8, 10, 16, -4, -4, 8, 6, -4, 2, 8, 2},
            {-8, -5, 16, 10, -2, -4, 6, 8, -4, -4, 2, 8}, {-5, -8, 10, 16, -4, -2, 8, 6, -4, -4, 8, 2}};
        // Frames of the first car row, reused for the spare car clip so it needs no frames of its
        // own.
        int[] parked = null;
        for (int[] c : cars) {
            int[] f = new int[4];
            for (int d = 0; d < 4; d++) {
                int[] g = carDirs[d];
                // Roof colour is the body colour halved per channel plus 0x40 per channel; halved
                // channels are at most 0x7F, so the sum stays below 0x100 and never carries.
                // Example: 0x3070C0 gives 0x5878A0.
                int roof = ((c[1] >> 1) & 0x7F7F7F) + 0x404040;
                int[] sh = {c[1], 11, g[0], g[1], g[2], g[3], roof, 11, g[4], g[5], g[6], g[7],
                    GLASS, 11, g[8], g[9], g[10], g[11]};
                if (c[0] == C_POLICE_CAR) { // light bar
                    // E and W get a bar running north-south across the car, N and S one running
                    // east-west; the red and blue halves meet at the anchor.
                    int[] bar = d % 2 == 0 ? new int[] {RED, 11, -1, -3, 2, 3, BLUE, 11, -1, 0, 2, 3}
                        : new int[] {RED, 11, -3, -1, 3, 2, BLUE, 11, 0, -1, 3, 2};
                    // Appended after the body shapes so the bar draws on top.
                    int[] both = Arrays.copyOf(sh, sh.length + bar.length);
                    System.arraycopy(bar, 0, both, sh.length, bar.length);
                    sh = both;
                }
                // A 16x16 box fits both the 16x10 and the 10x16 orientations.
                f[d] = fr(-1, -8, -8, 16, 16, sh);
            }
            clip(c[0], new int[] {f[0]}, new int[] {f[1]}, new int[] {f[2]}, new int[] {f[3]});
            if (parked == null) {
                parked = f;
            }
        }
        // Uses the first car row's frames, so the spare car looks like a regular car in the C_CAR
        // colour.
        clip(C_SPARE_CAR, new int[] {parked[0]}, new int[] {parked[1]}, new int[] {parked[2]}, new int[] {parked[3]});
        // Clip 29: blast played over a destroyed vehicle.
        clip(C_EXPLOSION, new int[] {
            fr(-1, -10, -10, 20, 20, 0xFFF060, 13, -5, -5, 10, 10),
            fr(-1, -10, -10, 20, 20, 0xFF9020, 13, -8, -8, 16, 16, 0xFFF060, 13, -4, -4, 8, 8),
            fr(-1, -10, -10, 20, 20, 0xE04010, 13, -10, -10, 20, 20, 0xFF9020, 13, -6, -6, 12, 12),
            fr(-1, -10, -10, 20, 20, 0x606060, 13, -9, -9, 18, 18, 0x404040, 13, -5, -5, 10, 10)});
        // Gang halo drawn under kinds 5 and 7 by route (global animTable): 0 none, 1..4 gangs, 5 police.
        int[] halo = {GREY, 0x20C0C0, 0x30D030, 0xE03030, 0xE08020, 0x3050E0};
        // Stored in UNDERLAYS in the same order as the colours, so each halo's position in that
        // section is its route value.
        for (int i = 0; i < 6; i++) {
            UNDERLAYS[i] = fc(-1, halo[i], 13, -7, -7, 14, 14);
        }
        // Map cells (16x16, box at 0,0): grass, building A, building B, walkway, road, road with lane
        // dash at the bottom (westbound row) and at the right (southbound column).
        int road = 0x4C4C54, dash = 0xD8D8D8;
        // CELLS index order is the per-tile byte level writes: 0 grass for cleared ground, 1 and 2
        // buildings, 3 walkway, 4 road, 5 westbound lane, 6 southbound lane.
        CELLS[0] = fr(-1, 0, 0, 16, 16, 0x4A8A3C, 11, 0, 0, 16, 16, 0x3A7030, 11, 3, 4, 2, 2, 0x3A7030, 11, 10, 11, 2, 2);
        CELLS[1] = fr(-1, 0, 0, 16, 16, 0x8C5A46, 11, 0, 0, 16, 16, 0x74483A, 11, 2, 2, 12, 12);
        CELLS[2] = fr(-1, 0, 0, 16, 16, 0x5C6878, 11, 0, 0, 16, 16, 0x4A5464, 11, 2, 2, 12, 12);
        CELLS[3] = fr(-1, 0, 0, 16, 16, 0xA8A8A0, 11, 0, 0, 16, 16, 0x909088, 11, 0, 15, 16, 1, 0x909088, 11, 15, 0, 1, 16);
        CELLS[4] = fr(-1, 0, 0, 16, 16, road, 11, 0, 0, 16, 16);
        CELLS[5] = fr(-1, 0, 0, 16, 16, road, 11, 0, 0, 16, 16, dash, 11, 4, 15, 8, 1);
        CELLS[6] = fr(-1, 0, 0, 16, 16, road, 11, 0, 0, 16, 16, dash, 11, 15, 4, 1, 8);
        // Fixed ids used by the code.
        fc(168, YELLOW, 11, -3, -16, 7, 2, YELLOW, 11, -2, -14, 5, 2, YELLOW, 11, -1, -12, 3, 2); // objective
        fc(158, GREEN, 11, -3, -20, 7, 2, GREEN, 11, -2, -18, 5, 2, GREEN, 11, -1, -16, 3, 2); // car to enter
        int m = 0xFF3070; // destination: corner brackets of a 24 px square
        fc(188, m, 11, -12, -12, 6, 2, m, 11, -12, -12, 2, 6, m, 11, 6, -12, 6, 2, m, 11, 10, -12, 2, 6,
            m, 11, -12, 10, 6, 2, m, 11, -12, 6, 2, 6, m, 11, 6, 10, 6, 2, m, 11, 10, 6, 2, 6);
        fc(206, RED, 11, -3, -3, 7, 2, RED, 11, -2, -1, 5, 2, RED, 11, -1, 1, 3, 2); // attack target
        // Ids 156, 154, 157 and 155 draw a yellow wedge on a 9x9 black square, narrowing toward
        // east, south, west and north respectively; like every explicit id here they are reserved
        // in FIXED.
        fc(156, BLACK, 11, -4, -4, 9, 9, YELLOW, 11, -3, -3, 2, 7, YELLOW, 11, -1, -2, 2, 5, YELLOW, 11, 1, -1, 2, 3);
        fc(154, BLACK, 11, -4, -4, 9, 9, YELLOW, 11, -3, -3, 7, 2, YELLOW, 11, -2, -1, 5, 2, YELLOW, 11, -1, 1, 3, 2);
        fc(157, BLACK, 11, -4, -4, 9, 9, YELLOW, 11, 2, -3, 2, 7, YELLOW, 11, 0, -2, 2, 5, YELLOW, 11, -2, -1, 2, 3);
        fc(155, BLACK, 11, -4, -4, 9, 9, YELLOW, 11, -3, 2, 7, 2, YELLOW, 11, -2, 0, 5, 2, YELLOW, 11, -1, -2, 3, 2);
        fc(187, YELLOW, 11, -1, 0, 2, 2); // police badge over kind 6
        fc(186, RED, 11, -4, -2, 4, 4, BLUE, 11, 0, -2, 4, 4); // wanted (HUD)
        fc(200, SKIN, 13, -4, -3, 8, 6, 0xC09070, 11, -3, -1, 6, 1); // fists (HUD)
        fc(203, GREY, 11, -5, -3, 10, 3, GREY, 11, 2, 0, 3, 4); // pistol (HUD)
        fc(152, GREY, 11, -6, -3, 12, 3, GREY, 11, 3, 0, 2, 4, 0x606060, 11, -1, 0, 2, 4); // gun (HUD)
        // Box left -11 with width 11 and top -10 with height 10 puts the anchor at this frame's
        // bottom-right corner.
        fr(204, -11, -10, 11, 10, WHITE, 11, -8, -8, 2, 7, WHITE, 11, -5, -8, 2, 7); // pause soft key
        fc(166, 0x30A040, 11, -4, -3, 8, 6, 0x1C6428, 11, -1, -1, 2, 2); // cash
        fc(201, WHITE, 11, -4, -4, 8, 8, RED, 11, -1, -3, 2, 6, RED, 11, -3, -1, 6, 2); // health
        fc(202, 0x2050C0, 11, -7, -7, 14, 14, YELLOW, 11, -4, -1, 8, 2, YELLOW, 11, -1, -4, 2, 8); // service point
        fc(165, YELLOW, 13, -6, -1, 6, 6, DARK, 11, -3, 0, 1, 3); // mini-game timer
        fc(182, GREY, 13, -5, -5, 10, 10, 0x606060, 13, -2, -2, 4, 4); // mini-game side, idle
        fc(185, YELLOW, 13, -5, -5, 10, 10, 0xFF8000, 13, -2, -2, 4, 4); // mini-game side, active
        // Splash screens and logo (128x160 screen).
        fr(231, -28, -28, 56, 56, 0xFF8000, 13, -28, -28, 56, 56, BLACK, 13, -20, -20, 40, 40,
            0xFF8000, 13, -12, -12, 24, 24, WHITE, 13, -4, -4, 8, 8);
        // Concentric rectangles alternating blue and white, drawn largest first so each covers the
        // middle of the previous one, then a white bar.
        fr(229, -30, -20, 60, 40, BLUE, 11, -30, -20, 60, 40, WHITE, 11, -26, -16, 52, 32, BLUE, 11, -22, -12, 44, 24,
            WHITE, 11, -18, -2, 36, 4);
        int sky = 0x5A3A8A;
        // Skyline: a dark 112x36 backdrop, seven purple blocks of varying height, yellow 2x2
        // windows, and a road strip with a yellow edge; the 38 px box height reaches the last
        // stripe ending at y = 19.
        fr(230, -56, -18, 112, 38, 0x1A1A2A, 11, -56, -18, 112, 36, sky, 11, -52, -6, 14, 20, sky, 11, -36, -14, 12, 28,
            sky, 11, -22, -2, 16, 16, sky, 11, -4, -16, 10, 30, sky, 11, 8, -8, 16, 22, sky, 11, 26, -12, 12, 26,
            sky, 11, 40, -4, 12, 18, YELLOW, 11, -33, -10, 2, 2, YELLOW, 11, -28, -4, 2, 2, YELLOW, 11, -1, -12, 2, 2,
            YELLOW, 11, 0, -4, 2, 2, YELLOW, 11, 12, -4, 2, 2, YELLOW, 11, 30, -8, 2, 2, YELLOW, 11, 44, 0, 2, 2,
            0x404048, 11, -56, 14, 112, 4, YELLOW, 11, -56, 18, 112, 2);
        // Any id still unset, reserved or never reached by allocation, gets an empty frame with a
        // zero box, so writeSprites can write all NF entries.
        for (int i = 0; i < NF; i++) {
            if (BOXES[i] == null) {
                fr(i, 0, 0, 0, 0); // unused id: empty frame
            }
        }
    }

    /**
     * Sprite section: NF boxes, each followed by the running end offset of its commands, then all
     * command lists concatenated in id order, then the image list. Example: if frame 0 has 9
     * command values and frame 1 has 15, the ends written are 9 and 24.
     */
    static void writeSprites(DataOutputStream s) throws IOException {
        s.writeShort(NF);
        int end = 0;
        for (int i = 0; i < NF; i++) {
            for (short v : BOXES[i]) {
                s.writeShort(v);
            }
            end += CMDS[i].length;
            s.writeShort(end);
        }
        for (short[] c : CMDS) {
            for (short v : c) {
                s.writeShort(v);
            }
        }
        // Nine image paths matching the i0.png..i8.png files saved by main.
        s.writeShort(9);
        for (int i = 0; i < 9; i++) {
            s.writeUTF("/i" + i + ".png");
        }
    }

    /**
     * Clip section: clip count, then per clip its direction count, and per direction its frame
     * count and frame ids.
     */
    static void writeClips(DataOutputStream s) throws IOException {
        s.writeShort(CLIPS.size());
        for (short[][] c : CLIPS) {
            s.writeShort(c.length);
            for (short[] d : c) {
                s.writeShort(d.length);
                for (short v : d) {
                    s.writeShort(v);
                }
            }
        }
    }

    // ---------------------------------------------------------------- sounds (section 5)

    /** name, MIME type, loop count (-1 = endless) and a music flag; 0 menu music, 6 game music. */
    static void writeSounds(DataOutputStream s) throws IOException {
        // Exactly eight entries, matching the s0.mid..s7.mid files saved by main.
        s.writeShort(8);
        for (int i = 0; i < 8; i++) {
            boolean music = i == 0 || i == 6;
            s.writeUTF("/s" + i + ".mid");
            s.writeUTF("audio/midi");
            // Music loops without end; every other sound plays once.
            s.writeInt(music ? -1 : 1);
            s.writeBoolean(music);
        }
    }

    // ---------------------------------------------------------------- tables (sections 7-11)

    // Type table rows.
    static final int R_PLAYER = 0, R_CONTACT = 1, R_PED = 2, R_DRIVER = 3, R_GANG = 4, R_COP = 5, R_GUARD = 6,
        R_CAR = 7, R_TRAFFIC = 8, R_POLICE_CAR = 9, R_MISSION_CAR = 10, R_MARK = 11, R_PICKUP_POOL = 12,
        R_SERVICE = 13, R_FRIEND = 14, R_RESPAWN = 15, R_PICKUP = 16, R_SPARE_CAR = 17;
    /**
     * Pixel values are scaled by PX, 16 fractional bits, so a half width of 8 px is written as
     * 524288.
     */
    static final int PX = 65536;
    /** kind, clip base, health, half width px, half height px, gear row. */
    static final int[][] TYPES = {
        {2, C_PLAYER, 100, 4, 4, 0}, {1, C_CONTACT, 100, 4, 4, 0}, {3, C_PED, 20, 4, 4, 0}, {4, C_PED, 20, 4, 4, 0},
        {5, C_GANG, 40, 4, 4, 0}, {6, C_COP, 50, 4, 4, 0}, {7, C_GUARD, 50, 4, 4, 0},
        {8, C_CAR, 150, 8, 5, 0}, {10, C_TRAFFIC, 150, 8, 5, 0}, {12, C_POLICE_CAR, 200, 8, 5, 1},
        {8, C_MISSION_CAR, 250, 8, 5, 1}, {0, 0, 1, 4, 4, 0}, {13, 0, 1, 8, 8, 0}, {17, 0, 1, 16, 16, 0},
        {1, C_FRIEND, 60, 4, 4, 0}, {15, 0, 1, 4, 4, 0}, {13, 0, 1, 8, 8, 0}, {8, C_SPARE_CAR, 150, 8, 5, 0}};

    /**
     * Writes the remaining tables in order: quests, types, weapons, gear rows and story boxes;
     * each starts with its entry count as a short.
     */
    static void writeTables(DataOutputStream s) throws IOException {
        s.writeShort(12); // quests: title and description texts
        for (int i = 0; i < 12; i++) {
            // Each quest refers to its texts by id rather than embedding strings.
            s.writeInt(QT + i);
            s.writeInt(QD + i);
        }
        // Each type row: kind and clip base as ints, health as a short, half sizes scaled by PX,
        // and the gear row index; only the police car and mission car rows use gear row 1.
        s.writeShort(TYPES.length);
        for (int[] r : TYPES) {
            s.writeInt(r[0]);
            s.writeInt(r[1]);
            s.writeShort(r[2]);
            s.writeInt(r[3] * PX);
            s.writeInt(r[4] * PX);
            s.writeInt(r[5]);
        }
        // Weapons: damage, attack time ms, reach px, sound. 0 fists, 1 pistol, 2 machine gun, 3 guard gun.
        int[][] weapons = {{10, 300, 14, 2}, {25, 400, 56, 3}, {20, 250, 64, 4}, {6, 800, 48, 5}};
        s.writeShort(weapons.length);
        for (int[] w : weapons) {
            s.writeShort(w[0]);
            s.writeShort(w[1]);
            // Reach is scaled by PX: the pistol's 56 px becomes 3670016.
            s.writeInt(w[2] * PX);
            s.writeInt(w[3]);
        }
        // Gear rows: target speed in px per 1024 ms for gears 0 (reverse) .. 6.
        int[][] gears = {{-25, 0, 25, 40, 55, 70, 85}, {-30, 0, 30, 50, 70, 90, 110}};
        s.writeShort(gears.length);
        for (int[] g : gears) {
            for (int v : g) {
                // Reverse is negative: -25 px becomes -1638400 after scaling.
                s.writeInt(v * PX);
            }
        }
        // Story boxes 0..34: one (speaker, line) pair each. Start boxes may repeat after a retry;
        // box 20 shows twice in quest 5; the rest show once (some are re-triggered every event).
        String repeat = ",0,3,6,10,13,16,20,21,22,24,33,";
        s.writeShort(35);
        for (int i = 0; i < 35; i++) {
            // The comma-wrapped lookup matches whole ids only, so box 2 is not matched by 20 or
            // 22.
            s.writeBoolean(repeat.contains("," + i + ","));
            // Line count per box, always 1 here.
            s.writeShort(1);
            // Boxes 0..2 are spoken by TIP, all others by CONTACT.
            s.writeInt(i < 3 ? TIP : CONTACT);
            s.writeInt(BOX + i);
        }
    }

    // ---------------------------------------------------------------- levels

    /**
     * City grid with a 10-tile period: walkway, two road lanes, walkway, 6 tiles of buildings.
     * Horizontal roads: westbound row above the eastbound row; vertical roads: southbound column
     * left of the northbound column (right-hand traffic). Outer roads form a ring; inner
     * crossings let one direction through and turn the other right.
     */
    static int cols, rows;
    /**
     * Tile codes per map cell, row-major at index y * cols + x: 0 cleared ground, 1 building, 9
     * walkway, 10 to 13 road lanes running east, west, south and north.
     */
    static byte[] map;

    static int cls(int p) { // 0 walkway, 1/2 road lane, 3 block
        // The tile's position within its 10-tile period picks the class: 0 and 3 walkway, 1 and 2
        // the two lanes, 4..9 block. Example: p = 23 gives m = 3, a walkway.
        int m = p % 10;
        return m == 0 || m == 3 ? 0 : m < 3 ? m : 3;
    }

    /**
     * Lays out the road grid into the shared map for a c by r tile level, with seed fixing which
     * inner crossings let row traffic through; it must run before the other level helpers, which
     * all read cols, rows and map.
     */
    static void grid(int c, int r, long seed) {
        cols = c;
        rows = r;
        map = new byte[c * r];
        // Number of road bands across and down whose lanes fit inside the edge: for 54 rows, (54 -
        // 4) / 10 + 1 = 6 bands at rows 1-2, 11-12, ..., 51-52, with row 53 as the edge.
        int nh = (r - 4) / 10 + 1, nv = (c - 4) / 10 + 1;
        Random rnd = new Random(seed);
        // One random choice per crossing, drawn row by row, so the same seed yields the same
        // crossings; only inner crossings use it.
        boolean[][] through = new boolean[nh][nv];
        for (boolean[] row : through) {
            for (int j = 0; j < nv; j++) {
                row[j] = rnd.nextBoolean();
            }
        }
        // Crossing tiles {top-left, top-right, bottom-left, bottom-right}.
        int[] h = {11, 11, 10, 10}, v = {12, 13, 12, 13}, tl = {12, 11, 12, 10}, tr = {11, 11, 12, 13},
            bl = {12, 13, 10, 10}, br = {11, 13, 10, 13};
        for (int y = 0; y < r; y++) {
            for (int x = 0; x < c; x++) {
                int cx = cls(x), cy = cls(y), t;
                if (x == 0 || y == 0 || x == c - 1 || y == r - 1) {
                    t = 9; // outer walkway
                } else if (cx == 1 || cx == 2) {
                    if (cy == 1 || cy == 2) {
                        // k numbers the crossing's four tiles: 0 top-left, 1 top-right, 2
                        // bottom-left, 3 bottom-right; i and j are band indices, e.g. tile x = 12,
                        // y = 12 lies in band i = 1, j = 1 with k = 3.
                        int i = y / 10, j = x / 10, k = (cy - 1) * 2 + cx - 1;
                        boolean top = i == 0, bottom = i == nh - 1, left = j == 0, right = j == nv - 1;
                        // Ring corners first, then ring edges pass along the edge, then inner
                        // crossings use the random choice. With h, a southbound lane entering from
                        // above lands on top-left code 11 and turns west; with v, a westbound lane
                        // entering from the right lands on top-right code 13 and turns north.
                        int[] kind = top && left ? tl : top && right ? tr : bottom && left ? bl : bottom && right ? br
                            : top || bottom ? h : left || right ? v : through[i][j] ? h : v;
                        t = kind[k];
                    } else {
                        // Column lanes outside crossings: the left lane runs south, the right one
                        // north.
                        t = cx == 1 ? 12 : 13;
                    }
                } else if (cy == 1 || cy == 2) {
                    // Row lanes: the upper lane runs west, the lower one east.
                    t = cy == 1 ? 11 : 10;
                } else {
                    // Tiles in line with a walkway row or column stay walkway; the rest of a block
                    // is building.
                    t = cx == 0 || cy == 0 ? 9 : 1;
                }
                map[y * c + x] = (byte) t;
            }
        }
        // Every lane tile must lead onto another lane tile that does not point straight back.
        int[] ddx = {1, -1, 0, 0}, ddy = {0, 0, 1, -1};
        for (int y = 0; y < r; y++) {
            for (int x = 0; x < c; x++) {
                // Lane code minus 10 indexes the step direction: 0 east, 1 west, 2 south, 3 north.
                int t = map[y * c + x] - 10;
                if (t >= 0 && t < 4) {
                    int nx = x + ddx[t], ny = y + ddy[t];
                    int n = nx < 0 || ny < 0 || nx >= c || ny >= r ? 1 : map[ny * c + nx] - 10;
                    // n ^ 1 pairs east with west and south with north, so this rejects a next tile
                    // that is not a lane or runs exactly opposite. Example: an eastbound tile (t =
                    // 0) facing a westbound one (n = 1) fails since 1 ^ 1 = 0.
                    if (n < 0 || n > 3 || (n ^ 1) == t) {
                        throw new IllegalStateException("dead end at tile " + x + "," + y);
                    }
                }
            }
        }
    }

    /**
     * Tiles outside the map count as solid, as do building tiles; cleared ground, walkways and
     * lanes do not.
     */
    static boolean solid(int tx, int ty) {
        return tx < 0 || ty < 0 || tx >= cols || ty >= rows || map[ty * cols + tx] == 1;
    }

    /** Clears building tiles within rx/ry px of (x,y) and opens the shortest way to the street. */
    static void clearAround(int x, int y, int rx, int ry) {
        // Converts the pixel box to a tile range with 16 px tiles; the upper bounds use x + rx - 1
        // so a box ending exactly on a tile edge does not take the next tile. Example: x = 836, rx
        // = 7 gives tiles 51..52.
        int x0 = (x - rx) >> 4, x1 = (x + rx - 1) >> 4, y0 = (y - ry) >> 4, y1 = (y + ry - 1) >> 4;
        open(x0, y0, x1, y1);
        // For each direction (0 east, 1 west, 2 south, 3 north), looks for the nearest strip as
        // wide or tall as the cleared box with no solid tile, up to 8 tiles away; the shortest
        // wins and a tie keeps the earlier direction. If none is free within reach, no corridor is
        // opened.
        int best = -1, bestLen = 99;
        for (int d = 0; d < 4; d++) {
            for (int k = 1; k < 9; k++) {
                int ax = d == 0 ? x1 + k : d == 1 ? x0 - k : x0, bx = d == 0 ? x1 + k : d == 1 ? x0 - k : x1;
                int ay = d == 2 ? y1 + k : d == 3 ? y0 - k : y0, by = d == 2 ? y1 + k : d == 3 ? y0 - k : y1;
                // Stops this direction at the map edge, where solid would report every tile as
                // blocked anyway.
                if (ax < 0 || ay < 0 || bx >= cols || by >= rows) {
                    break;
                }
                boolean free = true;
                for (int ty = ay; ty <= by; ty++) {
                    for (int tx = ax; tx <= bx; tx++) {
                        free &= !solid(tx, ty);
                    }
                }
                if (free) {
                    if (k < bestLen) {
                        bestLen = k;
                        best = d;
                    }
                    break;
                }
            }
        }
        // Opens from the box edge up to the free strip, turning building tiles in between into
        // cleared ground; the free strip itself is unchanged, since open only touches building
        // tiles.
        if (best == 0) {
            open(x1, y0, x1 + bestLen, y1);
        } else if (best == 1) {
            open(x0 - bestLen, y0, x0, y1);
        } else if (best == 2) {
            open(x0, y1, x1, y1 + bestLen);
        } else if (best == 3) {
            open(x0, y0 - bestLen, x1, y0);
        }
    }

    /**
     * Turns building tiles (1) in the inclusive rectangle, clamped to the map, into cleared ground
     * (0), leaving walkways and lanes as they are.
     */
    static void open(int x0, int y0, int x1, int y1) {
        for (int ty = Math.max(0, y0); ty <= Math.min(rows - 1, y1); ty++) {
            for (int tx = Math.max(0, x0); tx <= Math.min(cols - 1, x1); tx++) {
                if (map[ty * cols + tx] == 1) {
                    map[ty * cols + tx] = 0;
                }
            }
        }
    }

    /**
     * True for kinds 1..12, the rows that take up space: people and vehicles, but not markers,
     * pickups, the service point or the respawn row.
     */
    static boolean body(int[] type) {
        return type[0] > 0 && type[0] < 13;
    }

    /**
     * Throws if any solid tile lies under the box widened by 2 px on each side; the upper bound
     * adds 1 rather than 2 because it is inclusive. Example: y = 600, hh = 4 checks tile row 37
     * only.
     */
    static void checkFree(int x, int y, int hw, int hh, String what) {
        for (int ty = (y - hh - 2) >> 4; ty <= (y + hh + 1) >> 4; ty++) {
            for (int tx = (x - hw - 2) >> 4; tx <= (x + hw + 1) >> 4; tx++) {
                if (solid(tx, ty)) {
                    throw new IllegalStateException(what + " at " + x + "," + y + " touches a wall");
                }
            }
        }
    }

    /**
     * Builds a level file. ents: {index, type row, x, y}, index -1 = any free slot; every script
     * point gets its surroundings cleared of buildings.
     */
    static byte[] level(int[][] ents, int[][] points) throws IOException {
        // Clearing only removes buildings, so the checks further down, which run after all
        // clearing, see the final map; a third element in a point overrides the default 7 px
        // radius.
        for (int[] p : points) {
            int r = p.length > 2 ? p[2] : 7;
            clearAround(p[0], p[1], r, r);
        }
        for (int[] e : ents) {
            int[] ty = TYPES[e[1]];
            if (body(ty)) { // only things that collide need room around them
                // Clearance is the half size plus 3 px, e.g. 11 by 8 px for a car.
                clearAround(e[2], e[3], ty[3] + 3, ty[4] + 3);
            }
        }
        // Entities with an explicit index take that slot, duplicates throw, and the -1 entries
        // fill the remaining slots in listed order. There are exactly ents.length slots, so every
        // slot ends up filled; an explicit index at or beyond that length throws
        // ArrayIndexOutOfBoundsException.
        int[][] list = new int[ents.length][];
        ArrayDeque<int[]> fill = new ArrayDeque<>();
        for (int[] e : ents) {
            if (e[0] >= 0) {
                if (list[e[0]] != null) {
                    throw new IllegalStateException("slot " + e[0] + " used twice");
                }
                list[e[0]] = e;
            } else {
                fill.add(e);
            }
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i] == null) {
                list[i] = fill.poll();
            }
        }
        for (int[] e : list) {
            int[] ty = TYPES[e[1]];
            // Non-body entities are checked with a 2 px half size, so they too must sit clear of
            // buildings.
            checkFree(e[2], e[3], body(ty) ? ty[3] : 2, body(ty) ? ty[4] : 2, "entity type " + e[1]);
            // Kinds 3, 5 and 6 (pedestrians, gang and cops) must start on a walkway tile (9);
            // cleared ground does not count.
            if ((ty[0] == 3 || ty[0] == 5 || ty[0] == 6) && map[(e[3] >> 4) * cols + (e[2] >> 4)] != 9) {
                throw new IllegalStateException("walker off the walkway at " + e[2] + "," + e[3]);
            }
        }
        for (int[] p : points) {
            // Each script point needs at least a 4 px half box free of walls.
            checkFree(p[0], p[1], 4, 4, "script point");
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(b);
        // Level file layout: header values and cell size, the cell frame ids, one cell index per
        // tile, a second block with the raw tile codes, then the entity list.
        s.writeShort(0);
        s.writeShort(8); // origin = centre of cell (0,0), so cell (0,0) covers pixels 0..15
        s.writeShort(8);
        s.writeShort(16);
        s.writeShort(16);
        s.writeShort(cols);
        s.writeShort(rows);
        writeShorts(s, CELLS);
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                int t = map[y * cols + x], cx = cls(x), cy = cls(y);
                boolean crossing = (cx == 1 || cx == 2) && (cy == 1 || cy == 2);
                // Maps tile codes to CELLS indices; building blocks alternate between the two
                // building cells by block parity, e.g. blocks (0,0) and (1,1) get cell 1 and block
                // (1,0) cell 2. Eastbound and northbound lanes and all crossing tiles use the
                // plain road cell.
                s.writeByte(t == 0 ? 0 : t == 1 ? 1 + ((x / 10 + y / 10) & 1) : t == 9 ? 3
                    : crossing ? 4 : t == 11 ? 5 : t == 12 ? 6 : 4);
            }
        }
        s.writeInt(65536); // 16 px tiles
        s.writeInt(65536);
        s.writeByte(1);
        s.writeShort(0);
        s.writeShort(0);
        s.writeShort(cols);
        s.writeShort(rows);
        // Raw codes, one byte per tile in row-major order, as built by grid and changed by open.
        s.write(map);
        // The entity count is one byte, so it must stay at most 255; each entity is its type row,
        // x and y in pixels and a zero byte.
        s.writeByte(list.length);
        for (int[] e : list) {
            s.writeByte(e[1]);
            s.writeShort(e[2]);
            s.writeShort(e[3]);
            s.writeByte(0);
        }
        s.writeShort(0);
        return b.toByteArray();
    }

    /** Level 0, 64x54 tiles (1024x864 px): quests 0-6. Safe house around (836,594). */
    static byte[] level0() throws IOException {
        // Seed 1 fixes this level's crossings; another seed reshapes the roads and can move
        // walkways from under the placed walkers, which level then rejects.
        grid(64, 54, 1);
        // Slots 1..6, 8..11 and the other gaps are filled by the -1 rows in listed order, so
        // reordering those rows changes their slot numbers.
        int[][] ents = {
            {0, R_PLAYER, 808, 600}, {7, R_CONTACT, 836, 594},
            {12, R_GUARD, 460, 376}, {13, R_GUARD, 490, 376}, // thugs of quest 1, near point 15
            {14, R_MARK, 420, 344}, {15, R_MARK, 470, 344}, {17, R_MARK, 760, 664}, // drop-off, fight, garage
            {18, R_MISSION_CAR, 74, 562}, {19, R_GUARD, 116, 555}, {20, R_GUARD, 110, 584},
            {21, R_MARK, 470, 40}, {23, R_MARK, 500, 712}, {25, R_MISSION_CAR, 272, 53},
            {30, R_FRIEND, 232, 376}, {31, R_FRIEND, 632, 216}, {38, R_MARK, 600, 504}, {43, R_MARK, 56, 824},
            {-1, R_CAR, 776, 648}, {-1, R_CAR, 744, 648}, {-1, R_CAR, 776, 536}, {-1, R_SPARE_CAR, 712, 648},
            {-1, R_RESPAWN, 808, 620}, {-1, R_SERVICE, 888, 536}, {-1, R_PICKUP, 856, 620}, {-1, R_PICKUP, 600, 696},
            {-1, R_PED, 100, 168}, {-1, R_PED, 260, 216}, {-1, R_PED, 420, 376}, {-1, R_PED, 580, 536},
            {-1, R_PED, 740, 696}, {-1, R_PED, 120, 648}, {-1, R_PED, 650, 328}, {-1, R_PED, 900, 488},
            {-1, R_GANG, 232, 488}, {-1, R_GANG, 392, 648}, {-1, R_GANG, 552, 168},
            {-1, R_COP, 712, 376}, {-1, R_COP, 872, 216},
            {-1, R_TRAFFIC, 100, 24}, {-1, R_TRAFFIC, 260, 184}, {-1, R_TRAFFIC, 420, 504}, {-1, R_TRAFFIC, 580, 664},
            {-1, R_TRAFFIC, 740, 824}, {-1, R_TRAFFIC, 900, 344}, {-1, R_POLICE_CAR, 120, 344},
            {-1, R_POLICE_CAR, 300, 664}, {-1, R_DRIVER, 100, 56}, {-1, R_DRIVER, 260, 56}, {-1, R_DRIVER, 420, 56},
            {-1, R_PICKUP_POOL, 300, 32}, {-1, R_PICKUP_POOL, 340, 32}, {-1, R_PICKUP_POOL, 380, 32},
            {-1, R_PICKUP_POOL, 420, 32}, {-1, R_PICKUP_POOL, 460, 32}};
        // A third value sets the clearing radius, here 11 px around the two mission cars at
        // (272,53) and (74,562).
        int[][] points = {{836, 594}, {506, 50}, {502, 753}, {475, 753}, {504, 777}, {242, 79}, {260, 90}, {280, 86},
            {299, 73}, {272, 53, 11}, {74, 562, 11}, {116, 555}, {110, 584}, {858, 596}, {815, 596}, {844, 699},
            {805, 696}, {826, 694}, {864, 698}};
        return level(ents, points);
    }

    /** Level 1, 74x64 tiles (1184x1024 px): quests 7-11. The player arrives at (896,864). */
    static byte[] level1() throws IOException {
        // Rebuilds the shared map with a different size and seed, replacing level 0's grid.
        grid(74, 64, 2);
        // As in level 0, slot gaps such as 1..6 are filled by the -1 rows in listed order.
        int[][] ents = {
            {0, R_PLAYER, 896, 864}, {7, R_CONTACT, 600, 648}, {12, R_MISSION_CAR, 935, 248},
            {13, R_GUARD, 893, 242}, {14, R_GUARD, 857, 250}, {15, R_MARK, 720, 504}, {16, R_GUARD, 300, 216},
            {18, R_GUARD, 232, 536}, {20, R_GUARD, 640, 152}, {28, R_MISSION_CAR, 1060, 344},
            {34, R_GUARD, 808, 856}, {35, R_GUARD, 968, 856},
            {-1, R_SPARE_CAR, 936, 856}, {-1, R_CAR, 744, 856}, {-1, R_CAR, 1064, 696}, {-1, R_RESPAWN, 896, 864},
            {-1, R_SERVICE, 1016, 856}, {-1, R_PICKUP, 872, 808}, {-1, R_PICKUP, 440, 376},
            {-1, R_PED, 100, 168}, {-1, R_PED, 420, 216}, {-1, R_PED, 740, 376}, {-1, R_PED, 1060, 536},
            {-1, R_PED, 260, 696}, {-1, R_PED, 580, 808}, {-1, R_PED, 900, 648}, {-1, R_PED, 1120, 168},
            {-1, R_GANG, 392, 488}, {-1, R_GANG, 712, 168}, {-1, R_GANG, 1032, 328},
            {-1, R_COP, 552, 376}, {-1, R_COP, 872, 536},
            {-1, R_TRAFFIC, 100, 24}, {-1, R_TRAFFIC, 260, 184}, {-1, R_TRAFFIC, 420, 504}, {-1, R_TRAFFIC, 580, 664},
            {-1, R_TRAFFIC, 740, 824}, {-1, R_TRAFFIC, 900, 344}, {-1, R_POLICE_CAR, 120, 344},
            {-1, R_POLICE_CAR, 1000, 664}, {-1, R_DRIVER, 100, 56}, {-1, R_DRIVER, 260, 56}, {-1, R_DRIVER, 420, 56},
            {-1, R_PICKUP_POOL, 300, 32}, {-1, R_PICKUP_POOL, 340, 32}, {-1, R_PICKUP_POOL, 380, 32},
            {-1, R_PICKUP_POOL, 420, 32}, {-1, R_PICKUP_POOL, 460, 32}};
        // The first point is the arrival spot, the same position as the player and the respawn
        // row.
        int[][] points = {{896, 864}, {935, 248, 11}, {857, 250}, {893, 242}, {110, 753}, {1169, 47}, {639, 800},
            {745, 792}, {752, 814}, {745, 834}, {949, 394}, {977, 378}, {1005, 378}, {1030, 387}};
        return level(ents, points);
    }
}
