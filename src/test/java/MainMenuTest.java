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
        assertEquals(5, MainCanvas.menuItems.length);
        assertEquals("QUICK RACE", MainCanvas.menuItems[0].label);
    }
}
