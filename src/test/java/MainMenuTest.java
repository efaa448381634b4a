import static org.junit.Assert.assertEquals;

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
}
