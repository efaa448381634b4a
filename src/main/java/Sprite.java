import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image, or frames cut from one or more images, drawn with drawRegion.
 * Chunk numbers are those of the pack open in {@link Resources}.
 * Transform 8192 mirrors a frame horizontally.
 */
public class Sprite {
    /** The first image (a font draws its sheet from it). */
    public Image image;
    /**
     * Per frame: its image, and x, y, width, height at regions[4 * frame]; the frame count is
     * fixed by create.
     */
    private Image[] images;
    private int[] regions;
    private int[] transforms;
    private boolean hidden;

    /** True between beginBatch and endBatch: MainCanvas.paint draws the loading bar. */
    public static boolean loading;
    private static int stepsTotal;
    private static int stepsDone;
    private static byte[] palette;
    public static int mode;
    public static int frameRate = 35;

    public static Sprite create(int frames) {
        Sprite s = new Sprite();
        s.images = new Image[frames];
        s.regions = new int[frames * 4];
        s.transforms = new int[frames];
        return s;
    }

    private void setRegion(int frame, Image img, int x, int y, int w, int h, int transform) {
        // Only the first image set becomes image, the one getWidth, drawRegion and drawSegment
        // use.
        if (image == null) {
            image = img;
        }
        images[frame] = img;
        regions[frame * 4] = x;
        regions[frame * 4 + 1] = y;
        regions[frame * 4 + 2] = w;
        regions[frame * 4 + 3] = h;
        transforms[frame] = transform;
    }

    /** Frame f is the whole image of the chunk. */
    public static void setFrame(Sprite s, int frame, int chunk, int transform) {
        setFrames(s, frame, chunk, 1, 1, transform);
    }

    /** Frames f.. are the cells of the chunk image's grid, row by row. */
    public static void setFrames(Sprite s, int frame, int chunk, int cols, int rows, int transform) {
        Image img = loadChunk(chunk);
        // Integer division: pixels left past the last whole cell are never drawn. Frames frame to
        // frame + cols * rows - 1 must exist.
        int w = img.getWidth() / cols;
        int h = img.getHeight() / rows;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                s.setRegion(frame++, img, c * w, r * h, w, h, transform);
            }
        }
    }

    public static Sprite createSprite(int chunk, int transform) {
        return createSprite(chunk, 1, 1, transform);
    }

    public static Sprite createSprite(int chunk, int cols, int rows, int transform) {
        Sprite s = create(cols * rows);
        setFrames(s, 0, chunk, cols, rows, transform);
        return s;
    }

    public static Sprite createSprite(String file) {
        try {
            return wrap(Image.createImage(file));
        } catch (Exception e) {
            throw new RuntimeException("cannot load " + file);
        }
    }

    public static Sprite createBlank(int width, int height) {
        return wrap(Image.createImage(width, height));
    }

    /** The image of the Resources buffer. */
    public static Sprite fromBuffer() {
        return wrap(Image.createRGBImage(Resources.bufferPixels(), Resources.bufferWidth, Resources.bufferHeight, true));
    }

    private static Sprite wrap(Image img) {
        Sprite s = create(1);
        s.setRegion(0, img, 0, 0, img.getWidth(), img.getHeight(), 0);
        // Each loaded image counts one loading step; beginBatch should be given the number of
        // loads in the batch.
        step();
        return s;
    }

    private static Image loadChunk(int chunk) {
        byte[] png = Resources.chunkBytes(chunk);
        // The colours are swapped in the PNG bytes before decoding, since the decoded image cannot
        // be changed.
        if (palette != null) {
            recolor(png);
        }
        step();
        return Image.createImage(png, 0, png.length);
    }

    /** Images loaded until resetPalette take their colours from this palette chunk. */
    public static void setPalette(int chunk) {
        palette = Resources.chunkBytes(chunk);
    }

    public static void resetPalette() {
        palette = null;
    }

    /** Replaces the PNG's PLTE entries by the palette's and mends the chunk's CRC. */
    private static void recolor(byte[] png) {
        // Skip the 8-byte signature. A chunk is its length, its type, the data and a 4-byte CRC,
        // so the next starts 12 + length further on.
        int at = 8;
        while (at + 8 <= png.length) {
            int length = (png[at] & 0xFF) << 24 | (png[at + 1] & 0xFF) << 16 | (png[at + 2] & 0xFF) << 8 | png[at + 3] & 0xFF;
            if (png[at + 4] == 'P' && png[at + 5] == 'L' && png[at + 6] == 'T' && png[at + 7] == 'E') {
                // At most length bytes: a longer palette cannot reach the CRC, and a shorter one
                // replaces only the first entries.
                System.arraycopy(palette, 0, png, at + 8, Math.min(length, palette.length));
                // CRC-32 over type and data, as PNG checks it. The mask is the polynomial when the
                // low bit is 1 and 0 otherwise.
                int crc = ~0;
                for (int i = at + 4; i < at + 8 + length; i++) {
                    crc ^= png[i] & 0xFF;
                    for (int k = 0; k < 8; k++) {
                        crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
                    }
                }
                crc = ~crc;
                for (int k = 0; k < 4; k++) {
                    // Stored big-endian. Only the first PLTE is changed; a PNG without one is left
                    // as it was.
                    png[at + 8 + length + k] = (byte) (crc >> (24 - 8 * k));
                }
                return;
            }
            at += 12 + length;
        }
    }

    public static void setMode(int m) {
        mode = m;
    }

    public static void setFrameRate(int fps) {
        frameRate = fps;
    }

    // ---- Loading screen ----

    public static void beginBatch(int steps) {
        loading = true;
        stepsTotal = steps;
        stepsDone = 0;
    }

    public static void endBatch() {
        loading = false;
    }

    private static void step() {
        if (loading) {
            stepsDone++;
        }
    }

    /** Percentage of the batch's steps done. */
    public static int getProgress() {
        // 0 with no batch declared; capped at 100 when more steps occur than declared.
        return stepsTotal == 0 ? 0 : Math.min(100, stepsDone * 100 / stepsTotal);
    }

    public static void loadingTick() {
        step();
        showProgress(0);
    }

    /** Repaints at once: loading runs on the game thread. */
    public static void showProgress(int stage) {
        if (loading && MainMidlet.game != null) {
            MainMidlet.game.repaint();
            // serviceRepaints makes the paint happen now rather than after the load ends.
            MainMidlet.game.serviceRepaints();
        }
    }

    /** No decoded images are cached: nothing to drop. */
    public static void clearCache() {
    }

    // ---- Reading ----

    public Graphics getGraphics() {
        return image.getGraphics();
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public int getFrameWidth(int frame) {
        return regions[frame * 4 + 2];
    }

    public int getFrameHeight(int frame) {
        return regions[frame * 4 + 3];
    }

    public int getFrameCount() {
        return images.length;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void dispose() {
        // Afterwards frames draw nothing. image is null, so getWidth, getHeight, getGraphics,
        // drawRegion and drawSegment must not be called.
        hidden = true;
        image = null;
        images = new Image[images.length];
    }

    // ---- Drawing ----

    /** Centred on the screen. */
    public void draw(Graphics g) {
        // The centre of the 176x208 screen.
        draw(g, 88, 104);
    }

    /** Centred on x, y. */
    public void draw(Graphics g, int x, int y) {
        drawFrameCentered(g, 0, x, y);
    }

    public void drawTopLeft(Graphics g, int x, int y) {
        drawFrame(g, 0, x, y);
    }

    public void drawFrame(Graphics g, int frame, int x, int y) {
        drawFrame(g, frame, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public void drawFrameCentered(Graphics g, int frame, int x, int y) {
        drawFrame(g, frame, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** x is the centre and y the bottom of the frame. */
    public void drawFrameAnchored(Graphics g, int frame, int x, int y) {
        drawFrame(g, frame, x, y, Graphics.HCENTER | Graphics.BOTTOM);
    }

    private void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
        Image img = images[frame];
        // Frames never set, or dropped by dispose, are skipped.
        if (img == null) {
            return;
        }
        int r = frame * 4;
        g.drawRegion(img, regions[r], regions[r + 1], regions[r + 2], regions[r + 3],
                transforms[frame] == 8192 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0, x, y, anchor);
    }

    /** Part of the first image, top-left at x, y. */
    public void drawRegion(Graphics g, int x, int y, int sx, int sy, int w, int h) {
        g.drawRegion(image, sx, sy, w, h, 0, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /** Cell i of the first image cut in cols x rows, top-left at x, y. */
    public void drawSegment(Graphics g, int i, int cols, int rows, int x, int y) {
        int w = image.getWidth() / cols;
        int h = image.getHeight() / rows;
        // Cell i is column i % cols of row i / cols.
        g.drawRegion(image, i % cols * w, i / cols * h, w, h, 0, x, y, Graphics.LEFT | Graphics.TOP);
    }
}
