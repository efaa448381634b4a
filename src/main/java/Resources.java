/*
 * Runs the game's frame loop on its own thread, turns key events into bits of
 * MainCanvas.inputMask, and loads binary packs into memory for big-endian parsing. run calls
 * MainCanvas.initGameData once; each frame it then measures a capped frame time, advances the
 * clock and toggles, lets MainCanvas switch screens and update the race, and repaints
 * synchronously. The reader keeps one shared cursor over the one open pack: openPack loads it,
 * selectChunk moves the cursor to a chunk, and each read advances position. pushOffset and
 * popOffset nest jumps within the current chunk. A paletted byte buffer takes lines and is
 * converted to ARGB pixels.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas: its thread and frame loop, the key input, the reader of the
 * resource packs and the paletted buffer the minimap is drawn in.
 *
 * <p>A pack is a chunk table (chunk count, then each chunk's offset) followed
 * by the chunks; every file the game reads through here is one.
 */
public class Resources extends Canvas implements Runnable {
    public boolean running;
    public Thread thread;
    public static boolean paused;

    /** Milliseconds of the last frame: the game's clock. */
    public static int frameTime;
    public static int frameCount;
    public static boolean frameToggle;
    /** Flips a few times a second (HUD warnings). */
    public static boolean blink;
    public static int pendingCommand;
    private static int clock;

    private static byte[] data;
    private static int chunkStart;
    private static int position;
    private static int[] offsetStack = new int[8];
    private static int offsetDepth;

    private static byte[] buffer;
    static int bufferWidth;
    static int bufferHeight;
    private static int[] bufferColors;
    private static boolean bufferTransparent;

    public Resources() {
        setFullScreenMode(true);
    }

    public void run() {
        MainCanvas.initGameData();
        long last = System.currentTimeMillis();
        // The loop ends when running is cleared or screen 19 is reached, and then the MIDlet is
        // destroyed.
        while (running && MainCanvas.currentScreen != 19) {
            long now = System.currentTimeMillis();
            // Capped at 100 ms so a stall does not make the game leap, so a 250 ms gap counts as
            // 100. Pausing gives 0, which freezes clock and blink.
            frameTime = paused ? 0 : (int) Math.min(100, now - last);
            last = now;
            clock += frameTime;
            // clock / 200 alternates parity every 200 ms. For example, a clock of 450 gives 2,
            // which is even, so blink is true.
            blink = (clock / 200 & 1) == 0;
            frameToggle = !frameToggle;
            frameCount++;
            MainCanvas.handleScreenChange();
            MainCanvas.updateRace();
            repaint();
            serviceRepaints();
            // Sleeps for what is left of the frame budget. At a frameRate of 20 the budget is 50
            // ms, so a 35 ms frame sleeps 15. An overrun still sleeps 1 ms.
            long wait = 1000 / Sprite.frameRate - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(Math.max(1, wait));
            } catch (InterruptedException e) {
            }
        }
        MainMidlet.instance.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        MainCanvas.screen = g;
        MainCanvas.paint();
    }

    /** The key's bit: its index in MainCanvas.buttonNames, or -1. */
    private int keyBit(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // Digit keys 0 to 9 map to bits 9 to 18.
            return 9 + keyCode - Canvas.KEY_NUM0;
        }
        if (keyCode == Canvas.KEY_STAR) {
            return 19;
        }
        if (keyCode == Canvas.KEY_POUND) {
            return 20;
        }
        if (keyCode == -6 || keyCode == -7) {
            // Key code -6 gives bit 21 and -7 gives bit 22.
            return 15 - keyCode;
        }
        // Any other key falls back to its game action, which maps to bits 0 to 8.
        switch (getGameAction(keyCode)) {
            case Canvas.LEFT: return 0;
            case Canvas.RIGHT: return 1;
            case Canvas.UP: return 2;
            case Canvas.DOWN: return 3;
            case Canvas.FIRE: return 4;
            case Canvas.GAME_A: return 5;
            case Canvas.GAME_B: return 6;
            case Canvas.GAME_C: return 7;
            case Canvas.GAME_D: return 8;
        }
        return -1;
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        if (bit >= 0) {
            // pendingCommand keeps only the latest press and replaces any earlier one. inputMask
            // keeps every held key until it is released.
            pendingCommand = 1 << bit;
            MainCanvas.inputMask |= 1 << bit;
        }
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        if (bit >= 0) {
            MainCanvas.inputMask &= ~(1 << bit);
        }
    }

    // ---- Resource reader ----

    /** Reads the whole pack and selects its chunk 0. */
    public static void openPack(String name) {
        try {
            InputStream in = Resources.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] block = new byte[4096];
            int n;
            while ((n = in.read(block)) > 0) {
                out.write(block, 0, n);
            }
            in.close();
            data = out.toByteArray();
        } catch (Exception e) {
            // Any failure becomes this exception, including a missing resource, where the null
            // stream throws on read.
            throw new RuntimeException("cannot read " + name);
        }
        // Saved positions belong to the old pack, so the offset stack is emptied.
        offsetDepth = 0;
        selectChunk(0);
    }

    public static void closePack() {
        data = null;
    }

    public static void selectChunk(int index) {
        // Offsets are 4-byte absolute positions after the 2-byte count. Chunk 3's offset is read
        // at byte 14.
        position = 2 + 4 * index;
        chunkStart = readInt();
        position = chunkStart;
    }

    /** The bytes of a chunk of the open pack. */
    public static byte[] chunkBytes(int index) {
        // The chunk count is the big-endian short at bytes 0 and 1.
        int count = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
        selectChunk(index);
        int start = chunkStart;
        int end = data.length;
        // The last chunk runs to the end of the data. Any other chunk ends where the next begins.
        // This leaves chunk index + 1 selected.
        if (index + 1 < count) {
            selectChunk(index + 1);
            end = chunkStart;
        }
        byte[] bytes = new byte[end - start];
        System.arraycopy(data, start, bytes, 0, bytes.length);
        return bytes;
    }

    public static int readUnsignedByte() {
        return data[position++] & 0xFF;
    }

    public static int readByte() {
        return data[position++];
    }

    public static int readUnsignedShort() {
        return readUnsignedByte() << 8 | readUnsignedByte();
    }

    public static short readShort() {
        return (short) readUnsignedShort();
    }

    public static int readInt() {
        // Big-endian: for example, bytes 00 01 02 03 give 0x00010203.
        return readUnsignedShort() << 16 | readUnsignedShort();
    }

    public static int readColor() {
        // A 24-bit RGB colour from three bytes, with no alpha.
        return readUnsignedByte() << 16 | readUnsignedShort();
    }

    public static String readUTF() {
        // A 2-byte length prefix is followed by the bytes. position is moved past them before the
        // string is built from the bytes just skipped.
        int length = readUnsignedShort();
        position += length;
        try {
            return new String(data, position - length, length, "UTF-8");
        } catch (Exception e) {
            // Falls back to the platform's default encoding if UTF-8 is refused.
            return new String(data, position - length, length);
        }
    }

    /** The file's format number. */
    public static int readHeader() {
        return readInt();
    }

    public static int readCount() {
        return readUnsignedShort();
    }

    /** Goes to offset n of the chunk; popOffset comes back. */
    public static void pushOffset(int n) {
        // Holds at most 8 nested jumps. n is relative to the current chunk's start, and each push
        // needs a matching pop.
        offsetStack[offsetDepth++] = position;
        position = chunkStart + n;
    }

    public static void popOffset() {
        position = offsetStack[--offsetDepth];
    }

    // ---- Paletted drawing buffer ----

    public static void createBuffer(int width, int height, int colors, boolean transparent) {
        bufferWidth = width;
        bufferHeight = height;
        // One byte per pixel, holding a palette index.
        buffer = new byte[width * height];
        bufferColors = new int[colors];
        bufferTransparent = transparent;
    }

    public static void setBufferColor(int index, int rgb) {
        bufferColors[index] = rgb;
    }

    public static void clearBuffer(int index) {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) index;
        }
    }

    public static void drawBufferLine(int x1, int y1, int x2, int y2, int index) {
        int dx = Math.abs(x2 - x1);
        int dy = -Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        // Bresenham's error term. Both endpoints are drawn, and points outside the buffer are
        // skipped but the walk continues.
        int err = dx + dy;
        while (true) {
            if (x1 >= 0 && y1 >= 0 && x1 < bufferWidth && y1 < bufferHeight) {
                buffer[y1 * bufferWidth + x1] = (byte) index;
            }
            if (x1 == x2 && y1 == y2) {
                return;
            }
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x1 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y1 += sy;
            }
        }
    }

    /** The buffer as ARGB pixels; colour 0 is transparent when asked. */
    public static int[] bufferPixels() {
        int[] argb = new int[buffer.length];
        for (int i = 0; i < argb.length; i++) {
            int index = buffer[i];
            // Opaque alpha is added to the palette colour. Index 0 gives fully transparent 0 only
            // when the buffer was created transparent.
            argb[i] = (index == 0 && bufferTransparent) ? 0 : 0xFF000000 | bufferColors[index];
        }
        return argb;
    }
}
