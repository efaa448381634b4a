/*
 * Checks the main menu the shared headless game opens on, that its entries open their screens and
 * the back key returns, and that centred text is placed line by line. The menu tests drive the
 * game's static state through GameDriver, so each ends on the main menu; the font test draws into
 * an off-screen image and reads back its pixels.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuTest {
    @BeforeClass
    public static void startGame() {
        GameDriver.start();
    }

    @Test
    public void startsToTheMainMenu() {
        assertEquals(0, MainCanvas.currentScreen);
        assertEquals(18, MainCanvas.menuTables.length);
        assertEquals(5, MainCanvas.menuItems.length);
        assertEquals("QUICK RACE", MainCanvas.menuItems[0].label);
        assertEquals(MenuItem.labels[24], "LOADING");
    }

    @Test
    public void eachEntryOpensItsScreenAndBackReturns() {
        GameDriver.press(GameDriver.UP);
        // UP from the first of the five items wraps to the last, and DOWN wraps back to 0.
        assertEquals(4, MainCanvas.selectedIndex);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, MainCanvas.selectedIndex);
        String[] entries = {"QUICK RACE", "CHAMPIONSHIP", "OPTIONS", "HELP"};
        int[] screens = {1, 4, 3, 64};
        for (int i = 0; i < entries.length; i++) {
            GameDriver.choose(entries[i]);
            assertEquals(screens[i], MainCanvas.currentScreen);
            GameDriver.press(GameDriver.SOFT_RIGHT);
            assertEquals(0, MainCanvas.currentScreen);
        }
    }

    @Test
    public void eachLineOfCentredTextIsCentredOnItsOwnWidth() {
        BitmapFont font = new BitmapFont(new byte[] {4, 6}, "AB", 1);
        font.setSheet(Sprite.createSprite("/menu2.png"));
        Image image = Image.createImage(176, 40);
        font.drawText(image.getGraphics(), "A|BB", 88, 0, Graphics.HCENTER);
        // The messages give A as 5 wide and BB as 14, so HCENTER at 88 starts them at 88 - 5/2 =
        // 86 and 88 - 14/2 = 81; the second line is read one lineHeight lower.
        assertEquals("A: 5 wide", 86, leftmostDrawn(image, 0));
        assertEquals("BB: 14 wide", 81, leftmostDrawn(image, font.lineHeight));
    }

    private static int leftmostDrawn(Image image, int y) {
        int[] row = new int[176];
        image.getRGB(row, 0, 176, 0, y, 176, 1);
        for (int x = 0; x < 176; x++) {
            if ((row[x] & 0xffffff) != 0xffffff) {
                return x;
            }
        }
        return -1;
    }
}
