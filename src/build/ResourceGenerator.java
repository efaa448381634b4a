import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes every resource file the game opens into the given folder (the build's classes):
 * the packs read by Resources (a chunk table, then the chunks), the sine and arc tables,
 * the string pool, the menus, the tracks, and blank placeholder art (flat one-colour
 * indexed PNGs of the sizes the layout needs) and silent sounds.
 * Run by the build: java src/build/ResourceGenerator.java target/classes
 */
public class ResourceGenerator {
    /**
     * Target folder for every file written; set once by main before any writer runs.
     */
    static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        out.mkdirs();
        tables();
        art();
        tracks();
        strings();
        sounds();
    }

    // ---- Writers ----

    interface Body {
        void write(DataOutputStream d) throws IOException;
    }

    /**
     * Collects what body writes through a DataOutputStream, so every number lands big-endian.
     */
    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        body.write(new DataOutputStream(b));
        return b.toByteArray();
    }

    static void file(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    /** A pack: chunk count, each chunk's offset in the file, then the chunks. */
    static void pack(String name, List<byte[]> chunks) throws IOException {
        file(name, bytes(d -> {
            // Chunk count as a short: only its low 16 bits are kept, so a pack holds at most 65535
            // chunks.
            d.writeShort(chunks.size());
            // Offsets count from the start of the file, past the 2-byte count and one 4-byte
            // offset per chunk: with 3 chunks the first starts at 14.
            int offset = 2 + 4 * chunks.size();
            for (byte[] c : chunks) {
                d.writeInt(offset);
                offset += c.length;
            }
            for (byte[] c : chunks) {
                d.write(c);
            }
        }));
    }

    static void pack(String name, byte[] chunk) throws IOException {
        List<byte[]> one = new ArrayList<>();
        one.add(chunk);
        pack(name, one);
    }

    /** A blank placeholder: a flat indexed PNG of one palette colour. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        // Each PNG scanline is a filter byte followed by w palette indices; all zeros means filter
        // none and every pixel is entry 0. A 16x14 image takes 17 * 14 = 238 bytes.
        byte[] raw = new byte[(w + 1) * h];
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        // One deflate call must return the whole stream. Zeros shrink far below raw.length, and
        // the 64 spare bytes cover the zlib header and checksum, even for a 1x1 image.
        byte[] buf = new byte[raw.length + 64];
        byte[] idat = java.util.Arrays.copyOf(buf, deflater.deflate(buf));
        deflater.end();
        return bytes(d -> {
            d.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
            pngChunk(d, "IHDR", bytes(c -> {
                c.writeInt(w);
                c.writeInt(h);
                // Bit depth 8, colour type 3 (indexed), then default compression, filter and no
                // interlace.
                c.write(new byte[] {8, 3, 0, 0, 0});
            }));
            pngChunk(d, "PLTE", palette(rgb));
            pngChunk(d, "IDAT", idat);
            pngChunk(d, "IEND", new byte[0]);
        });
    }

    static void pngChunk(DataOutputStream d, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        // The PNG CRC covers the chunk type and data but not the length.
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        // getValue holds the CRC in the low 32 bits of a long; the cast keeps exactly those bits.
        d.writeInt((int) crc.getValue());
    }

    /** A palette chunk: the PLTE entries that Sprite.setPalette puts in the images. */
    static byte[] palette(int rgb) {
        // A single RGB entry, entry 0, the one every pixel uses. Stored alone as a chunk, the same
        // 3 bytes become a palette for Sprite.setPalette.
        return new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb};
    }

    // ---- Sine and arc tables: /s ----

    static void tables() throws IOException {
        pack("s", bytes(d -> {
            d.writeInt(1);
            // 320 entries, 256 a turn, scaled by 1024: entry 64 is 1024. The 64 past a full turn
            // let a cosine be read as entry i + 64 without wrapping.
            d.writeShort(320);
            for (int i = 0; i < 320; i++) {
                d.writeShort((int) Math.round(1024 * Math.sin(2 * Math.PI * i / 256)));
            }
            // angle (1024 a turn) whose cosine is i / 256: MainCanvas.angleOf
            d.writeShort(257);
            // 257 entries cover both ends: i = 0 gives 256 (a quarter turn), i = 128 gives 171, i
            // = 256 gives 0.
            for (int i = 0; i <= 256; i++) {
                d.writeInt((int) Math.round(Math.acos(i / 256.0) * 1024 / (2 * Math.PI)));
            }
        }));
    }

    // ---- Art: blank placeholders ----

    static final int[] TEAM_COLORS = {
        0xd01010, 0xe0e0e0, 0x3070e0, 0x2050a0, 0xa0a0a0, 0x1030a0, 0x181870, 0xe06060, 0xe0d010, 0x303030
    };

    static List<byte[]> list() {
        return new ArrayList<>();
    }

    static void art() throws IOException {
        file("logo.png", png(120, 60, 0xffffff));
        file("title.png", png(176, 120, 0xc00000));
        file("back1.png", png(176, 208, 0x102040));
        file("back2.png", png(176, 208, 0x202020));
        file("pilots.png", png(180, 160, 0xd0a080));
        // font sheets: the sum of the character widths of MainCanvas's width tables
        file("menu1.png", png(310, 9, 0xffffff));
        file("menu2.png", png(340, 12, 0xffd000));
        file("hud1.png", png(92, 12, 0xffffff));
        file("hud2.png", png(142, 14, 0xffffff));

        // Chunk numbers are positions in each list: inserting or reordering shifts every later
        // chunk. A "cols x rows" note is the grid Sprite.setFrames cuts with integer division, so
        // sizes should divide by it: 104 wide, 2x1, gives two 52-pixel frames.
        List<byte[]> menu = list();
        menu.add(png(16, 14, 0x404040));   // tile strip
        menu.add(png(104, 18, 0x606060));  // soft-key button, 2x1
        menu.add(png(16, 10, 0xffffff));   // arrows, 2x1
        menu.add(png(12, 8, 0x00c000));    // bar gauge, 2x1
        menu.add(png(120, 16, 0x00c000));  // loading bar, 1x2
        menu.add(png(5, 5, 0xffffff));     // start marker
        pack("menu", menu);

        List<byte[]> hud = list();
        hud.add(png(60, 42, 0x000000));    // time panel
        hud.add(png(40, 11, 0x000080));    // position box
        hud.add(png(80, 8, 0x00c000));     // speed bar, 2x1
        hud.add(png(50, 8, 0xff0000));     // rev lights, 5x1
        // Kept so that the chunks after it keep their numbers.
        hud.add(png(1, 1, 0x000000));      // unused
        hud.add(png(48, 60, 0x808080));    // cockpit side
        hud.add(png(80, 40, 0x808080));    // cockpit centre
        hud.add(png(32, 16, 0xff0000));    // start lights, 2x1
        hud.add(png(160, 20, 0xffff00));   // pit signs, 2x1
        hud.add(png(150, 24, 0xffff00));   // flags, 5x1
        hud.add(png(40, 11, 0x000080));    // lap box
        hud.add(png(40, 16, 0xff8000));    // fuel gauge, 1x2
        hud.add(png(12, 12, 0x000000));    // gear
        // The hud images are chunks 0 to 12. The ten team palettes follow as raw 3-byte chunks 13
        // to 22, not PNGs.
        for (int c : TEAM_COLORS) {
            hud.add(palette(c));
        }
        pack("hud", hud);

        List<byte[]> fx = list();
        fx.add(png(16, 8, 0xc0c0c0));      // spray, 2x1
        // road colour schemes: 16 rows of 16 colours, kerb, grey road and white lines
        int[][] schemes = {{0xc00000, 0x606060, 0xffffff}, {0x0000c0, 0x707070, 0xffffff}, {0xc0c000, 0x505050, 0xe0e0e0}};
        for (int[] s : schemes) {
            // A scheme is 256 colours of 3 bytes each, 768 bytes in all.
            fx.add(bytes(d -> {
                for (int row = 0; row < 16; row++) {
                    for (int col = 0; col < 16; col++) {
                        // Columns 0 and 15 are kerb, switching between the scheme colour and white
                        // every 2 rows. Columns 7 and 8 carry the line in rows 0 to 3 and 8 to 11,
                        // so it is dashed 4 on, 4 off.
                        int c = col == 0 || col == 15 ? ((row & 2) == 0 ? s[0] : 0xffffff)
                                : (col == 7 || col == 8) && (row & 4) == 0 ? s[2] : s[1];
                        // Red as one byte, then green and blue as the low 16 bits of the short.
                        d.writeByte(c >> 16);
                        d.writeShort(c);
                    }
                }
            }));
        }
        pack("fx", fx);

        List<byte[]> ref = list();
        for (int i = 0; i < 9; i++) {
            // Nine sizes from 44x8 down to 4x1. The max calls keep both sides at least 1, as a PNG
            // needs: row 8 would be 0 high.
            ref.add(png(Math.max(2, 44 - 5 * i), Math.max(1, 8 - i), 0x303040));
        }
        pack("ref", ref);

        List<byte[]> sky = list();
        // Chunk 0 here is a palette, not an image; the sky images are chunks 1 to 4.
        sky.add(palette(0x606070));        // rain sky
        sky.add(png(16, 120, 0x4080e0));   // sky tile, down to the horizon
        sky.add(png(176, 20, 0x306030));   // backdrops
        sky.add(png(176, 16, 0x505050));
        sky.add(png(176, 24, 0x407040));
        pack("sky", sky);

        // roadside objects: 7 types, 4 distances each, near to far
        List<byte[]> env = list();
        // Header chunk: the object type count, then the distance count of each type. It must agree
        // with the objects array and the k loop below.
        env.add(bytes(d -> {
            d.writeShort(7);
            for (int i = 0; i < 7; i++) {
                d.writeShort(4);
            }
        }));
        int[][] objects = {{12, 40, 0x106010}, {20, 20, 0xffffff}, {30, 14, 0xd0d0d0}, {10, 30, 0x208020},
            {30, 14, 0xff0000}, {16, 24, 0x806040}, {6, 10, 0xff0000}};
        for (int[] o : objects) {
            for (int k = 0; k < 4; k++) {
                // Each distance halves the size: 12x40 gives 12x40, 6x20, 3x10, 1x5. max keeps a
                // side from reaching 0.
                env.add(png(Math.max(1, o[0] >> k), Math.max(1, o[1] >> k), o[2]));
            }
        }
        pack("env", env);

        List<byte[]> car = list();
        for (int i = 0; i < 3; i++) {
            car.add(png(96, 34, 0x808080)); // car poses: straight, turning, turning hard; 2x1
        }
        for (int c : TEAM_COLORS) {
            car.add(palette(c));
        }
        pack("car", car);

        // Unlike car, the palettes come first here (chunks 0 to 9) and the images are chunks 10 to
        // 19.
        List<byte[]> carO = list();
        for (int c : TEAM_COLORS) {
            carO.add(palette(c));
        }
        for (int i = 0; i < 10; i++) {
            // From 44x26 down to 8x8 at the tenth distance.
            carO.add(png(44 - 4 * i, 26 - 2 * i, 0x808080)); // the car at ten distances, near to far
        }
        pack("carO", carO);
    }

    // ---- Tracks: /maps ----

    /**
     * Each track: its name, then pieces (turn, segments): a turn of that many 256ths of a circle
     * spread evenly over the segments, 0 for a straight. The turns add up to one full circle, so the
     * loop closes; what little gap is left is shared out over the points. Corners of 64 over 3 segments
     * (and hairpins of 128 over 6) are sharp enough for the curve warnings; the finish line (segment 6)
     * lies on the first straight.
     */
    static final Object[][] TRACKS = {
        {"MONZA", new int[] {0, 10, 64, 3, 0, 15, 64, 3, 0, 11, 32, 2, -32, 2, 0, 9, 64, 3, 0, 14, 64, 3, 0, 14}},
        {"MONACO", new int[] {0, 9, 64, 3, 0, 10, 64, 3, 0, 12, -128, 6, 0, 2, 128, 6, 0, 11, 64, 3, 0, 17, 64, 3, 0, 12}},
        {"SILVERSTONE", new int[] {0, 14, 32, 2, 0, 13, 64, 3, 0, 15, 64, 3, 0, 8, -32, 2, 0, 10, 32, 2, 0, 7, 64, 3, 0, 11, 32, 2, 0, 3}},
        {"SUZUKA", new int[] {0, 23, 64, 3, 0, 6, 64, 3, 0, 10, -64, 3, 0, 14, 64, 3, 0, 11, 64, 3, 0, 24, 64, 3, 0, 2}},
    };

    static void tracks() throws IOException {
        List<byte[]> maps = list();
        // Chunk 0 is the track count; track t is chunk t + 1, in TRACKS order.
        maps.add(bytes(d -> d.writeShort(TRACKS.length)));
        for (Object[] t : TRACKS) {
            int[] pieces = (int[]) t[1];
            List<double[]> walk = new ArrayList<>();
            double heading = 0, x = 0, y = 0;
            for (int i = 0; i < pieces.length; i += 2) {
                for (int k = 0; k < pieces[i + 1]; k++) {
                    // A point is recorded before the step, so each point is the start of its
                    // segment.
                    walk.add(new double[] {x, y});
                    // The heading is in 256ths of a turn: a 64-over-3 corner turns 21.33 per
                    // segment.
                    heading += (double) pieces[i] / pieces[i + 1];
                    x += 24 * Math.cos(heading * Math.PI / 128);
                    y += 24 * Math.sin(heading * Math.PI / 128);
                }
            }
            int n = walk.size();
            int[][] p = new int[n][2];
            // The minimums start far above any coordinate. The maximums may start at 0, as the
            // shifted points are never below 4.
            int minX = 1 << 20, minY = 1 << 20, maxX = 0, maxY = 0;
            for (int i = 0; i < n; i++) {
                // Subtracts i/n of the final gap (x, y): point 0 stays put and the last point
                // moves almost the whole gap. With a gap of (6, -3) and n = 60, point 30 moves by
                // (-3, 1.5).
                p[i][0] = (int) Math.round(walk.get(i)[0] - x * i / n);
                p[i][1] = (int) Math.round(walk.get(i)[1] - y * i / n);
                minX = Math.min(minX, p[i][0]);
                minY = Math.min(minY, p[i][1]);
            }
            for (int[] q : p) {
                // Shift so the smallest coordinate is 4; width and length add the same 4-unit
                // margin on the far side.
                q[0] -= minX - 4;
                q[1] -= minY - 4;
                maxX = Math.max(maxX, q[0]);
                maxY = Math.max(maxY, q[1]);
            }
            int width = maxX + 4, length = maxY + 4;
            maps.add(bytes(d -> {
                // Only the low 8 bits of the segment count are written, so a track must stay under
                // 256 segments. MONZA has 89.
                d.writeByte(n);
                d.writeShort(width);
                d.writeShort(length);
                d.writeShort(Math.max(width, length));
                for (int[] q : p) {
                    d.writeShort(q[0]);
                    d.writeShort(q[1]);
                    d.writeByte(0);
                }
            }));
        }
        pack("maps", maps);
    }

    // ---- Strings: /text (the pool) and /menus_en ----

    static final List<String> pool = new ArrayList<>();
    static final Map<String, Integer> poolIndex = new HashMap<>();

    /**
     * Each distinct string is stored once, and the same text always gets the same index: "TEAM",
     * three times in LABELS, takes one pool entry.
     */
    static int str(String s) {
        return poolIndex.computeIfAbsent(s, k -> {
            pool.add(k);
            return pool.size() - 1;
        });
    }

    // Graphics anchors
    static final int HCENTER = 1, LEFT = 4, RIGHT = 8;

    /**
     * Positions count: the pause menu's retire item reuses LABELS[30].
     */
    static final String[] LABELS = {
        "TEAM", "DRIVER", "ACCELERATION", "TOP SPEED", "BRAKES", "HANDLING", "PIT CREW", "POS", "DRIVER", "TEAM",
        "PTS", "ACCELERATE", "LEFT", "RIGHT", "PIT", "BRAKE", "PRESS A KEY FOR", "HELP", "FINAL STANDINGS", "ST",
        "ND", "RD", "TH", "TEAM", "LOADING", "FINISHED", "OUT OF", "FUEL", "PRESS ", "FOR PIT STOP",
        "RETIRE", "END PRACTICE"
    };

    static final String[][] HELP = {
        {"RACE AGAINST 19 RIVALS", "OVER THE LAPS CHOSEN", "IN THE OPTIONS.", "", "UP OR FIRE: ACCELERATE", "DOWN: BRAKE",
            "LEFT, RIGHT: STEER", "HASH KEY: COCKPIT VIEW", "SOFT KEY: PAUSE"},
        {"FUEL RUNS DOWN AS YOU", "DRIVE. NEAR THE END OF", "A LAP PRESS THE PIT", "KEY (9) TO REFUEL.", "",
            "HOLD IT TO LEAVE THE", "PIT BEFORE THE TANK", "IS FULL."},
        {"CHAMPIONSHIP: RACE", "EVERY TRACK. POINTS", "10 8 6 5 4 3 2 1", "FOR THE FIRST EIGHT.", "",
            "PROGRESS IS SAVED."},
        {"CHEAT KEYS", "PRESS THE HASH KEY", "FIVE TIMES", "ON THIS PAGE.", "", "8: END THE RACE", "7: SKIP A THIRD OF",
            "THE TRACK", "*: DEMO RACE FROM", "THE MAIN MENU"},
    };

    static final String[] TEAM_CODES = {"FER", "BAR", "REN", "BMW", "MCL", "SAU", "RBL", "TOY", "JOR", "MIN"};

    /** String arrays of the menus file: stored after the menus, referenced by word offset. */
    static final List<int[]> arrays = new ArrayList<>();

    /**
     * Returns the array's index in arrays; its word offset is only known once the menus are
     * written.
     */
    static int array(String... s) {
        int[] a = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            a[i] = str(s[i]);
        }
        arrays.add(a);
        return arrays.size() - 1;
    }

    /** Menu writer: shorts, and array references patched once the arrays are placed. */
    static final List<int[]> words = new ArrayList<>();

    /**
     * A plain word is a pair {value, -1}. A reference from ref is {0, array index}, replaced by
     * the array's offset when the file is written.
     */
    static void w(int... values) {
        for (int v : values) {
            words.add(new int[] {v, -1});
        }
    }

    static void ref(int arrayIndex) {
        words.add(new int[] {0, arrayIndex});
    }

    /**
     * Thousandths of the 176-pixel width, rounded up: sx(12) = 69, sx(88) = 500.
     */
    static int sx(int px) {
        return (px * 1000 + 175) / 176;
    }

    /**
     * Thousandths of the 208-pixel height, rounded up: sy(190) = 914.
     */
    static int sy(int py) {
        return (py * 1000 + 207) / 208;
    }

    /** Kind 1: a button going to screen targetScreen. */
    static void button(String label, int y, int targetScreen) {
        w(-1, str(label), sx(88), sy(y), HCENTER, targetScreen, 0);
    }

    /** Kind 1, showMode 1: the left (align LEFT) or right (align RIGHT) soft key. */
    static void soft(String label, int align, int targetScreen) {
        w(-1, str(label), sx(88), sy(190), align, targetScreen, 1);
    }

    /** Kind 3: a button with a YES / NO dialog when canSelectItem(showMode) holds. */
    static void dialog(String label, int y, int targetScreen, String hint, int yes, int no, int showMode) {
        w(-3, str(label), sx(88), sy(y), HCENTER, targetScreen, sx(11), sy(29), sx(154), sy(149), str(hint));
        ref(array("YES", "NO"));
        w(yes, no, showMode);
    }

    /** Kind 2: a choice of options stored in MenuItem.vars[index]; FIRE goes to targetScreen. */
    static void option(String label, int y, int targetScreen, int index, int def, int valueX, int left, int right, String... options) {
        w(-2, str(label), sx(12), sy(y), LEFT, targetScreen, sx(valueX), sy(y));
        ref(array(options));
        w(def, HCENTER, index, sx(left), sx(right), 0, 0);
    }

    static void menu(int count) {
        w(count);
    }

    static void strings() throws IOException {
        // The help pages are the first arrays made, so page i is array i, which the refs below
        // rely on.
        for (String[] page : HELP) {
            array(page);
        }
        int labels = array(LABELS);
        String[] names = new String[TRACKS.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = (String) TRACKS[i][0];
        }
        int trackNames = array(names);

        // Header: page count, a reference to each page, the labels and the track names, then the
        // menu count.
        w(HELP.length);
        for (int i = 0; i < HELP.length; i++) {
            ref(i);
        }
        ref(labels);
        ref(trackNames);
        // Menus 0 to 17 follow, each opening with its item count; adding a screen means raising
        // this.
        w(18);
        // 0 main menu
        menu(5);
        button("QUICK RACE", 60, 1);
        dialog("CHAMPIONSHIP", 80, 4, "CONTINUE?", 2, 9, 2);
        button("OPTIONS", 100, 3);
        button("HELP", 120, 64);
        soft("EXIT", RIGHT, 19);
        // 1 quick race
        menu(2);
        button("START", 80, 8);
        soft("BACK", RIGHT, 0);
        // 2 not joined
        menu(0);
        // 3 options
        menu(9);
        option("SOUND", 24, -1, 0, 1, 130, 96, 164, "OFF", "MUSIC", "EFFECTS");
        option("ACCELERATION", 42, -1, 1, 0, 130, 96, 164, "AUTO", "MANUAL");
        option("WARNINGS", 60, -1, 3, 0, 130, 96, 164, "ON", "OFF");
        option("LAPS", 78, -1, 4, 1, 130, 96, 164, "2", "3", "5", "7");
        option("WEATHER", 96, -1, 7, 0, 130, 96, 164, "RANDOM", "RAIN", "DRY");
        option("VIEW", 114, -1, 53, 0, 130, 96, 164, "OUTSIDE", "COCKPIT");
        button("CONTROLS", 136, 52);
        dialog("RESET CONTROLS", 156, -1, "RESET?", 1, 0, 0);
        soft("BACK", RIGHT, 50);
        // 4 championship: team
        menu(3);
        // The championship team is kept in vars[40], and the quick-race team in vars[5] below.
        option("TEAM", 162, 14, 40, 0, 130, 96, 164, TEAM_CODES);
        soft("NEXT", LEFT, 14);
        soft("BACK", RIGHT, 0);
        // 5 not joined
        menu(0);
        // 6 championship home
        menu(4);
        button("NEXT RACE", 100, 11);
        button("TEAMS", 120, 7);
        button("DRIVERS", 140, 12);
        soft("BACK", RIGHT, 0);
        // 7 team standings
        menu(1);
        soft("BACK", RIGHT, 6);
        // 8 quick race: track
        menu(3);
        // The track choice lists the tracks in TRACKS order, the order of the maps chunks.
        option("TRACK", 100, 15, 6, 0, 110, 50, 170, names);
        soft("NEXT", LEFT, 15);
        soft("BACK", RIGHT, 1);
        // 9 race type
        menu(4);
        button("PRACTICE", 60, 74);
        button("QUALIFYING", 80, 71);
        button("RACE", 100, 72);
        soft("BACK", RIGHT, 15);
        // 10 pause
        menu(4);
        button("CONTINUE", 60, 76);
        button("OPTIONS", 80, 3);
        dialog(LABELS[30], 100, -1, "SURE?", 10, 0, 0);
        soft("BACK", RIGHT, 76);
        // 11 championship: next race
        menu(3);
        button("QUALIFYING", 120, 71);
        button("RACE", 140, 72);
        soft("BACK", RIGHT, 6);
        // 12 drivers 1-10
        menu(2);
        soft("MORE", LEFT, 13);
        soft("BACK", RIGHT, 6);
        // 13 drivers 11-20
        menu(1);
        soft("BACK", RIGHT, 12);
        // 14 championship: driver
        menu(3);
        option("DRIVER", 150, 6, 54, 0, 120, 70, 170, "FIRST", "SECOND");
        soft("NEXT", LEFT, 6);
        soft("BACK", RIGHT, 4);
        // 15 quick race: team
        menu(3);
        option("TEAM", 162, 9, 5, 0, 130, 96, 164, TEAM_CODES);
        soft("NEXT", LEFT, 9);
        soft("BACK", RIGHT, 8);
        // 16, 17 not joined
        menu(0);
        menu(0);

        // place the arrays after the menus, each at a word offset
        int[] offsets = new int[arrays.size()];
        int at = words.size();
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = at;
            at += 1 + arrays.get(i).length;
        }
        pack("menus_en", bytes(d -> {
            for (int[] v : words) {
                // A resolved offset is written as a short and must fit in 16 bits.
                d.writeShort(v[1] < 0 ? v[0] : offsets[v[1]]);
            }
            for (int[] a : arrays) {
                d.writeShort(a.length);
                for (int s : a) {
                    d.writeShort(s);
                }
            }
        }));
        // Written last: the menus above add strings through str, so the pool is only complete
        // here. writeUTF prefixes each string with its byte length.
        pack("text", bytes(d -> {
            d.writeInt(1);
            d.writeInt(pool.size());
            for (String s : pool) {
                d.writeUTF(s);
            }
        }));
    }

    // ---- Sounds: silent ----

    static void sounds() throws IOException {
        // /0: a MIDI file whose one track is a minute of silence (96 ticks a beat at 120 bpm: 11520 ticks).
        // Not shorter: the emulator restarts a looping player from Java Sound's event thread at each end,
        // and a stop or a rewind from the game at that moment can deadlock the two threads.
        file("0", bytes(d -> {
            d.writeBytes("MThd");
            // Header: 6 bytes long, format 0, one track, 96 ticks a beat.
            d.writeInt(6);
            d.writeShort(0);
            d.writeShort(1);
            d.writeShort(96);
            d.writeBytes("MTrk");
            // The track is exactly the 5 bytes below.
            d.writeInt(5);
            // Shift binds tighter than |: 11520 >> 7 is 90, so the delta-time is the two bytes
            // 0x80 | 90, then 0, followed by the end-of-track event. Two bytes reach only 16383
            // ticks; a longer delta needs a third byte and a new length above.
            d.write(new byte[] {(byte) (0x80 | 11520 >> 7), 11520 & 0x7f, (byte) 0xff, 0x2f, 0});
        }));
        // /1../5: AMR files of silent (NO_DATA) frames
        for (int i = 1; i <= 5; i++) {
            file(String.valueOf(i), bytes(d -> {
                d.writeBytes("#!AMR\n");
                for (int k = 0; k < 50; k++) {
                    // A frame here is its header byte alone: 0x7c has frame type 15 (NO_DATA) and
                    // the quality bit set. At 20 ms a frame, 50 make one second.
                    d.writeByte(0x7c);
                }
            }));
        }
    }
}
