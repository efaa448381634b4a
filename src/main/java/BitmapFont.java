/*
 * Draws text from a single sprite sheet whose glyphs sit side by side, one per charset character,
 * each as wide as its entry in charWidths. init derives each glyph's left offset in the sheet and
 * an average width, and setSheet supplies the image and the line height. Text is built up in one
 * shared StringBuffer through setText, appendText and appendPadded, then drawn by drawBuffer.
 * drawBuffer clips the sheet to one glyph at a time, aligns each line separately and treats '|' as
 * a line break. setSheet must be called before anything is drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {

    public String toString() {
        return text.toString();
    }

    /**
     * Clears and refills the one shared buffer, then returns it so callers can keep appending;
     * drawText also calls this, so it replaces any text built up earlier.
     */
    public StringBuffer setText(String s) {
        text.setLength(0);
        text.append(s);
        return text;
    }

    public StringBuffer appendText(String s) {
        text.append(s);
        return text;
    }

    public StringBuffer appendPadded(int number, int minWidth) {
        // Counts decimal digits up to five; for example, number 7 with minWidth 3 gets two '0's
        // and appends "007", while 123 with minWidth 2 gets no padding.
        int digits = 1;
        if (number >= 10) digits = 2;
        if (number >= 100) digits = 3;
        if (number >= 1000) digits = 4;
        if (number >= 10000) digits = 5;

        int pad = minWidth - digits;
        while (pad-- > 0) text.append('0');
        text.append(number);
        return text;
    }

    public BitmapFont(byte[] charWidths, String charset, int charSpacing) {
        init(charWidths, charset, charSpacing);
    }

    public void setSheet(Sprite sheet) {
        this.sheet = sheet;
        // Every glyph is drawn at the full sheet height, so the sheet's height becomes the line
        // height.
        lineHeight = this.sheet.getHeight();
    }

    public void init(byte[] charWidths, String charset, int charSpacing) {
        this.charset = charset;
        this.spacing = charSpacing;
        this.charWidths = charWidths;

        // For widths {3,5,4}, the offsets come out as {0,3,8}, and the average width is 12/3 = 4.
        charOffsets = new int[this.charWidths.length];

        int offset = 0;
        for (int i = 0; i < this.charWidths.length; i++) {
            charOffsets[i] = offset;
            offset += this.charWidths[i];
        }
        // The average width is used for spaces and for characters missing from charset, and
        // charWidths must not be empty or this division fails.
        defaultWidth = offset / this.charWidths.length;
    }

    public int charWidth(char c) {
        int idx = charset.indexOf(c);
        return (idx >= 0) ? charWidths[idx] : defaultWidth;
    }

    public int textWidth() {
        return textWidth(0);
    }

    /** The width of the line that starts at index from, up to the next '|', as drawBuffer draws it. */
    private int textWidth(int from) {
        int total = 0;
        int i = from;
        for (; i < text.length() && text.charAt(i) != '|'; i++) {
            int idx = charset.indexOf(text.charAt(i));
            // A space counts as defaultWidth - spacing, so once the spacing term on the return
            // line adds spacing back, it totals defaultWidth, matching how drawBuffer advances for
            // a space.
            total += (text.charAt(i) == ' ') ? defaultWidth - spacing : (idx >= 0) ? charWidths[idx] : defaultWidth;
        }
        return total + spacing * (i - from);
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        setText(s);
        drawBuffer(g, x, y, anchor);
    }

    public void drawBuffer(Graphics g, int x, int y, int anchor) {
        int startX = x;
        int len = text.length();

        if ((anchor & Graphics.RIGHT) != 0) {
            // Only the first line is measured here; lines after a '|' are realigned inside the
            // loop.
            x -= textWidth();
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth() / 2;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight / 2;
        }

        Image sheetImage = sheet.image;
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            int charW;
            if (c == ' ') {
                // A space moves on by defaultWidth with no extra spacing, and nothing is drawn for
                // it.
                x += defaultWidth;
                continue;
            }
            // '|' starts a new line
            if (c == '|') {
                // Returns to the anchor column and shifts left by all or half of the next line's
                // width, depending on whether the anchor is RIGHT or HCENTER.
                x = startX - ((anchor & Graphics.RIGHT) != 0 ? textWidth(i + 1) : (anchor & Graphics.HCENTER) != 0 ? textWidth(i + 1) / 2 : 0);
                y += lineHeight;
                continue;
            }
            int idx = charset.indexOf(c);
            charW = (idx >= 0) ? charWidths[idx] : defaultWidth;
            if (idx >= 0) {
                // The clip is limited to the glyph's box and the whole sheet is drawn shifted left
                // by the glyph's offset, so only that glyph shows; an unknown character draws
                // nothing but still takes defaultWidth plus spacing.
                g.setClip(x, y, charW, lineHeight);
                g.drawImage(sheetImage, x - charOffsets[idx], y, Graphics.LEFT | Graphics.TOP);
            }
            x += charW + spacing;
        }
        // Resets the clip to the whole 176 by 208 area so that later drawing is not cut to the
        // last glyph.
        g.setClip(0, 0, 176, 208);
    }

    private StringBuffer text = new StringBuffer(64);
    private int spacing;
    private Sprite sheet;
    private byte[] charWidths;
    private int[] charOffsets;
    public int lineHeight;
    public int defaultWidth;
    public String charset;
}
