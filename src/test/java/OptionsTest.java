/*
 * Drives options, help, sound, the phone's pause and exit on one shared game, in name order so
 * that z_ runs last, after which the game thread is gone. Each earlier test ends on the main menu,
 * and the settings it changes live in MenuItem.vars, which the following tests see.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Options, controls, help and cheats, sound, the phone's pause, and exit (last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    @BeforeClass
    public static void startGame() {
        GameDriver.start();
    }

    private static void toOption(String label) {
        while (!label.equals(MainCanvas.menuItems[MainCanvas.selectedIndex].label)) {
            GameDriver.press(GameDriver.DOWN);
        }
    }

    @Test
    public void a_controlsAreRedefinedAndTheRaceAnswersToThem() {
        GameDriver.choose("OPTIONS");
        GameDriver.choose("CONTROLS");
        assertEquals(52, MainCanvas.currentScreen);
        // The two presses of '1' leave keysDefined at 1; after four more keys the screen returns
        // to 3, the options list.
        GameDriver.press('1');
        GameDriver.press('1');
        assertEquals(1, MainCanvas.keysDefined);
        GameDriver.pressAll(new int[] {'4', '6', '0', '2'});
        GameDriver.settle();
        assertEquals(3, MainCanvas.currentScreen);
        // Each key is kept as one bit, its digit plus 9: '1' gives 1 << 10, '4' 1 << 13, '6' 1 <<
        // 15, '0' 1 << 9 and '2' 1 << 11.
        assertEquals(1 << 10, MenuItem.vars[11]);
        assertEquals(1 << 13, MenuItem.vars[12]);
        assertEquals(1 << 15, MenuItem.vars[13]);
        assertEquals(1 << 9, MenuItem.vars[14]);
        assertEquals(1 << 11, MenuItem.vars[15]);
        toOption("ACCELERATION");
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, MenuItem.vars[1]);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, MainCanvas.currentScreen);

        GameDriver.toRaceType(0, 0);
        GameDriver.startRace("PRACTICE");
        GameDriver.waitFor("the start", new GameDriver.Condition() {
            public boolean holds() {
                return RaceScene.countdownTime == 0;
            }
        }, 10000);
        // Keys are held on the canvas directly here: with the keys redefined, UP must leave speed
        // at 0, while '1' must speed the car up and '4' must turn the wheel below 0.
        MainMidlet.game.keyPressed(GameDriver.UP);
        GameDriver.sleep(500);
        assertEquals(0, RaceScene.playerCar.speed);
        MainMidlet.game.keyReleased(GameDriver.UP);
        MainMidlet.game.keyPressed('1');
        GameDriver.sleep(1000);
        assertTrue(RaceScene.playerCar.speed > 0);
        MainMidlet.game.keyPressed('4');
        GameDriver.sleep(300);
        assertTrue(RaceScene.playerCar.steerWheel < 0);
        MainMidlet.game.keyReleased('4');
        MainMidlet.game.keyReleased('1');

        // RESET CONTROLS from the pause menu's options: back to the default keys
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.choose("OPTIONS");
        GameDriver.choose("RESET CONTROLS");
        // Choosing RESET CONTROLS leaves it as selectedItem; the following FIRE puts the default
        // bits back in vars 11, 12 and 14.
        assertNotNull(MainCanvas.selectedItem);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(20, MenuItem.vars[11]);
        assertEquals(1, MenuItem.vars[12]);
        assertEquals(1 << 18, MenuItem.vars[14]);
        toOption("ACCELERATION");
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        // Back from these options returns to the pause menu, screen 10; its labels[31] entry and
        // FIRE end the practice on screen 1, the quick race menu.
        assertEquals(10, MainCanvas.currentScreen);
        GameDriver.choose(MenuItem.labels[31]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, MainCanvas.currentScreen);
        GameDriver.backToMainMenu();
    }

    @Test
    public void b_helpPagesTurnAndTheCheatKeysWork() {
        GameDriver.choose("HELP");
        assertEquals(64, MainCanvas.currentScreen);
        int last = MenuItem.texts.length - 1;
        for (int i = 0; i < last + 2; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        assertEquals(last, MainCanvas.helpPage);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(last - 1, MainCanvas.helpPage);
        for (int i = 0; i < 5; i++) {
            assertFalse(RaceScene.cheatsEnabled);
            GameDriver.press(GameDriver.POUND);
        }
        GameDriver.sleep(100);
        assertTrue(RaceScene.cheatsEnabled);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, MainCanvas.currentScreen);

        // the demo race: 20 cars in the rain
        MenuItem.vars[7] = 2;
        // STAR on the main menu goes straight to a race on screen 70; with vars[7] at 2 it must
        // have 20 cars and rain.
        GameDriver.press(GameDriver.STAR);
        GameDriver.waitForScreen(70, 20000);
        assertEquals(20, RaceScene.carCount);
        assertTrue(RaceScene.rainEnabled);
        // '8' takes the race to screen 77, and back from there lands on screen 8, the track
        // choice.
        GameDriver.press('8');
        GameDriver.waitForScreen(77, 10000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(8, MainCanvas.currentScreen);
        GameDriver.backToMainMenu();
    }

    @Test
    public void c_musicFollowsTheSoundOption() {
        GameDriver.choose("OPTIONS");
        toOption("SOUND");
        // RIGHT cycles the SOUND value: at 1, music index 0 plays, the next value stops it, and
        // one more wraps vars[0] to 0 with nothing playing; the sleeps let the player start or
        // stop before each check.
        while (MenuItem.vars[0] != 1) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.sleep(300);
        assertEquals(0, SoundManager.getPlayingIndex());
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.sleep(300);
        assertEquals(-1, SoundManager.getPlayingIndex());
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, MenuItem.vars[0]);
        GameDriver.sleep(300);
        assertEquals(-1, SoundManager.getPlayingIndex());
        GameDriver.press(GameDriver.SOFT_RIGHT);
    }

    @Test
    public void d_thePhonesPauseStopsTheClock() {
        GameDriver.toRaceType(0, 0);
        GameDriver.startRace("PRACTICE");
        GameDriver.sleep(5000);
        // pauseApp must freeze lapTime and startApp must set it running again; the 200 ms wait
        // lets the pause take hold before the value is read.
        MainMidlet.instance.pauseApp();
        GameDriver.sleep(200);
        int lapTime = RaceScene.playerCar.lapTime;
        GameDriver.sleep(500);
        assertEquals(lapTime, RaceScene.playerCar.lapTime);
        MainMidlet.instance.startApp();
        GameDriver.sleep(500);
        assertTrue(RaceScene.playerCar.lapTime > lapTime);
        GameDriver.retire();
        assertEquals(1, MainCanvas.currentScreen);
        GameDriver.backToMainMenu();
    }

    @Test
    public void z_exitEndsTheMidlet() throws Exception {
        // Sent raw rather than through press(), which would wait for frames that never come once
        // the game thread ends; SOFT_RIGHT on the main menu must reach screen 19 and stop the
        // thread within 5 seconds.
        MainMidlet.game.keyPressed(GameDriver.SOFT_RIGHT);
        MainMidlet.game.thread.join(5000);
        assertEquals(19, MainCanvas.currentScreen);
        assertFalse(MainMidlet.game.thread.isAlive());
    }
}
