/*
 * Loads menu screens from resource packs and draws their items. loadPool must run first, because
 * every string field is read as an index into the shared pool. loadMenus then reads text tables
 * and, for each menu, a list of items tagged with kind 1 (button), 2 (option selector) or 3
 * (button with dialog data). It reads the fields in a fixed order that depends on the kind. Option
 * items keep their chosen index in the shared vars array or in their own localValue, and all items
 * share the static offsetX when drawn.
 */
import javax.microedition.lcdui.Graphics;

public class MenuItem {
    // -----------------------------------------------------------------------
    // Static loader
    // -----------------------------------------------------------------------

    private static final int readScaledX() {
        // Coordinates are stored in thousandths of the 176-pixel width, so a stored 500 becomes
        // 88.
        return Resources.readShort() * 176 / 1000;
    }

    private static final int readScaledY() {
        // Same idea for the 208-pixel height: a stored 500 becomes 104.
        return Resources.readShort() * 208 / 1000;
    }

    private static final String readString() {
        return pool[Resources.readUnsignedShort()];
    }

    private static final String[] readStringArray() {
        // Reads an index, passes twice that index to Resources.pushOffset, then reads a count and
        // that many pool indices before Resources.popOffset.
        Resources.pushOffset(Resources.readUnsignedShort() * 2);
        int n = Resources.readUnsignedShort();
        String[] arr = new String[n];
        for (int j = 0; j < n; j++) {
            arr[j] = readString();
        }
        Resources.popOffset();
        return arr;
    }

    public static final void loadPool(String file) {
        Resources.openPack(file);
        // The first int is read and discarded; the second gives the number of UTF strings that
        // follow.
        Resources.readInt();
        int n = Resources.readInt();
        pool = new String[n];
        for (int i = 0; i < n; i++) {
            pool[i] = Resources.readUTF();
        }
        Resources.closePack();
    }

    public static final MenuItem[][] loadMenus(String file, boolean loadDefaults) {
        Resources.openPack(file);

        // The heading count is followed by that many string arrays, then the labels array and the
        // names array, all read before any menu data.
        int numHeadings = Resources.readUnsignedShort();
        texts = new String[numHeadings][];
        for (int i = 0; i < numHeadings; i++) {
            texts[i] = readStringArray();
        }
        labels = readStringArray();
        names = readStringArray();

        int numMenus = Resources.readUnsignedShort();
        MenuItem[][] menus = new MenuItem[numMenus][];

        for (int m = 0; m < numMenus; m++) {
            int count = Resources.readUnsignedShort();
            menus[m] = new MenuItem[count];

            for (int c = 0; c < count; c++) {
                MenuItem item = new MenuItem();
                // Kind is stored negated in an unsigned short: 0xFFFF casts to -1 and negates to
                // 1, and 0xFFFE gives kind 2.
                item.kind = -(short) Resources.readUnsignedShort();

                switch (item.kind) {
                    case 1:
                    case 3:
                        item.label = readString();
                        item.labelX = readScaledX();
                        item.y = readScaledY();
                        item.align = Resources.readShort();
                        item.targetScreen = Resources.readShort();
                        // Kind 3 shares the kind 1 layout but has dialog geometry, a hint, footer
                        // strings and yes/no action values inserted before showMode.
                        if (item.kind == 3) {
                            item.boxX = readScaledX();
                            item.boxY = readScaledY();
                            item.boxWidth = readScaledX();
                            item.boxHeight = readScaledY();
                            item.hint = readString();
                            item.footers = readStringArray();
                            item.yesAction = Resources.readShort();
                            item.noAction = Resources.readShort();
                        }
                        item.showMode = Resources.readShort();
                        break;

                    case 2:
                        item.label = readString();
                        item.labelX = readScaledX();
                        item.y = readScaledY();
                        item.align = Resources.readShort();
                        item.targetScreen = Resources.readShort();
                        item.valueX = readScaledX();
                        item.valueY = readScaledY();
                        item.options = readStringArray();
                        // The default is always read so the stream stays aligned, but it is
                        // applied only when loadDefaults is true; otherwise any value already in
                        // vars is kept.
                        short defaultVal = Resources.readShort();
                        item.valueAlign = Resources.readShort();
                        item.varIndex = Resources.readShort();
                        item.leftX = readScaledX();
                        item.rightX = readScaledX();
                        item.fontId = Resources.readShort();
                        item.showMode = Resources.readShort();
                        if (loadDefaults) {
                            item.setValue(defaultVal);
                        }
                        break;

                    default:
                        // Any other kind ends loading at once: the pack is closed, and this slot,
                        // the rest of this menu and all later menus stay null.
                        Resources.closePack();
                        return menus;
                }

                menus[m][c] = item;
            }
            // Sprite.loadingTick is called once for each menu that is read in full.
            Sprite.loadingTick();
        }

        Resources.closePack();
        return menus;
    }

    // -----------------------------------------------------------------------
    // Kind discriminators
    // -----------------------------------------------------------------------

    public boolean isOption() {
        return kind == 2;
    }

    public boolean isDialog() {
        return kind == 3;
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    public boolean isSelectable() {
        // Needs bit 0 of showMode set and a button kind, so option items are never selectable
        // through this check.
        return (showMode & 1) == 1 && (kind == 1 || kind == 3);
    }

    public void draw(Graphics g, int flags) {
        switch (kind) {
            case 1:
                drawButton(g, flags);
                break;
            case 2:
                drawOption(g, flags);
                break;
            case 3:
                // Kind 3 draws like a plain button here; its dialog is drawn separately through
                // drawDialog.
                drawButton(g, flags);
                break;
        }
    }

    // -----------------------------------------------------------------------
    // String pool and loaded text tables
    // -----------------------------------------------------------------------

    public static String[] pool;
    public static String[][] texts;
    public static String[] labels;
    public static String[] names;

    // -----------------------------------------------------------------------
    // Shared option values (90 slots)
    // -----------------------------------------------------------------------

    public static int[] vars = new int[90];

    // -----------------------------------------------------------------------
    // Item kind: 1, 2 or 3
    // -----------------------------------------------------------------------
    private int kind;

    // -----------------------------------------------------------------------
    // Common fields
    // -----------------------------------------------------------------------
    public int labelX;
    public int y;
    public int align;
    public String label;
    public String hint;
// -----------------------------------------------------------------------
// Type 2 fields
// -----------------------------------------------------------------------
    public int valueX;
    public int valueY;
    public int valueAlign;
    public int leftX;
    public int rightX;
    public String[] options;
    private int localValue;
// -----------------------------------------------------------------------
// Type 3 fields
// -----------------------------------------------------------------------
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    public String[] footers;
// -----------------------------------------------------------------------
// Other fields
// -----------------------------------------------------------------------
    public int targetScreen;
    public int varIndex;
    public int fontId;
    public int showMode;
    public int yesAction;
    public int noAction;
// -----------------------------------------------------------------------
// Horizontal offset applied when drawing
// -----------------------------------------------------------------------
    public static int offsetX = 0;

    // -----------------------------------------------------------------------
    // Types 1 and 3 — drawButton
    // -----------------------------------------------------------------------
    public void drawButton(Graphics g, int focused) {
        // showMode 1 draws a confirm button on the bottom row; any other value draws a 128 by 14
        // bar at the item's y.
        if (showMode == 1) {
            int btnW = MainCanvas.confirmButton.getFrameWidth(0);
            // Keeps the button 17 pixels from the chosen edge: with btnW 40, right alignment
            // centres it at 176-17-20 = 139 and left alignment at 17+20 = 37.
            int btnX = offsetX + (align == Graphics.RIGHT
                    ? 176 - 17 - (btnW >> 1)
                    : 0x11 + (btnW >> 1));
            int btnY = 187;
            MainCanvas.confirmButton.drawFrameCentered(g, focused, btnX, btnY);
            MainCanvas.titleFont.drawText(g, label, btnX, btnY,
                    Graphics.HCENTER | Graphics.VCENTER);
        } else {
            int bx = offsetX + 23;
            int by = y - 2;
            g.setColor(0);
            g.drawRect(bx, by, 127, 13);
            // A focus value of 1 fills the bar amber; any other value fills it red.
            g.setColor(focused == 1 ? 0xFFB000 : 0xFF0000);
            g.fillRect(bx + 1, by + 1, 126, 12);
            MainCanvas.titleFont.drawText(g, label,
                    offsetX + labelX, by + 1 + 6,
                    align | Graphics.VCENTER);
        }
    }

    // -----------------------------------------------------------------------
    // Type 2 — selected option index
    // -----------------------------------------------------------------------
    public void moveSelection(int dir) {
        int cur = getValue();
        // Wraps in both directions: with 3 options, index 0 and dir -1 give (0-1+3)%3 = 2. dir
        // must not be less than -options.length, or the result goes negative.
        setValue((cur + dir + options.length) % options.length);
    }

    public int getValue() {
        // A negative varIndex keeps the value private to this item.
        return varIndex >= 0 ? vars[varIndex] : localValue;
    }

    public void setValue(int v) {
        if (varIndex >= 0) {
            vars[varIndex] = v;
        } else {
            localValue = v;
        }
    }

    // -----------------------------------------------------------------------
    // Type 2 — drawOption
    // -----------------------------------------------------------------------
    public void drawOption(Graphics g, int focused) {
        g.setColor(0);
        if (focused == 1) {
            // When focused and showMode is 1, a black box is drawn at the value row, then an amber
            // highlight over the label row.
            if (showMode == 1) {
                int bx = offsetX + leftX;
                int by = valueY;
                g.fillRect(bx, by, 128, 14);
                g.setColor(0xFFB000);
                g.fillRect(offsetX + 24, y - 1, 126, 12);
            }
            // Frame 0 is the left arrow at leftX; frame 1 is placed so that its right edge meets
            // rightX.
            MainCanvas.navArrows.drawFrame(g, 0,
                    offsetX + leftX,
                    valueY);
            MainCanvas.navArrows.drawFrame(g, 1,
                    offsetX + rightX - MainCanvas.navArrows.getFrameWidth(0),
                    valueY);
        } else if (showMode == 1) {
            g.fillRect(offsetX + 23, y - 2, 128, 14);
            g.setColor(0xFF0000);
            g.fillRect(offsetX + 24, y - 1, 126, 12);
        }
        // A fontId of 1 picks the title font; any other value picks the body font.
        BitmapFont font = fontId == 1
                ? MainCanvas.titleFont : MainCanvas.bodyFont;
        font.drawText(g, label,
                offsetX + labelX, y,
                align);
        // The stored value is used directly as an array index, so it must lie within options.
        font.drawText(g, options[getValue()],
                offsetX + valueX, valueY,
                valueAlign);
    }

    // -----------------------------------------------------------------------
    // Type 3 — drawDialog
    // -----------------------------------------------------------------------
    public void drawDialog(Graphics g) {
        // Falls back to a solid black screen when no background image is loaded.
        if (MainCanvas.backImage2 != null) {
            MainCanvas.backImage2.draw(g);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
        }
        g.setColor(0xFFFFFF);
        // Draws a white rectangle, then a black one inset by 2 pixels on every side, leaving a
        // 2-pixel white frame.
        g.fillRect(11, 29, 154, 149);
        g.setColor(0);
        g.fillRect(13, 31, 150, 145);
        // The bottom bar matches the tile strip's height when there is one, otherwise one
        // title-font line plus 2.
        int barH = MainCanvas.tileStrip == null
                ? MainCanvas.titleFont.lineHeight + 2
                : MainCanvas.tileStrip.getHeight();
        g.setColor(0);
        g.fillRect(0, 208 - barH, 176, barH);
        MainCanvas.titleFont.drawText(g, hint, 35, 41, 0);
        // footers must hold at least two entries: the first is drawn bottom-left and the second
        // bottom-right.
        MainCanvas.titleFont.drawText(g, footers[0], 0, 208, Graphics.LEFT | Graphics.BOTTOM);
        MainCanvas.titleFont.drawText(g, footers[1], 176, 208, Graphics.RIGHT | Graphics.BOTTOM);
    }
}
