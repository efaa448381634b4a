/*
 * Plays the championship through the running MIDlet with GameDriver and checks the game's static
 * state: screen numbers in MainCanvas, MenuItem.vars and RaceScene. The tests run in name order;
 * a_ plays a whole championship in the test JVM, while b_ starts two fresh JVMs on one home
 * folder, the first setting options and finishing a race and the second checking they were kept.
 * newChampionship expects the main menu and leaves at the championship home (screen 6);
 * raceToResults expects that home and leaves on the results screen (77).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/** The championship: each test runs in the MIDlet that the test JVM starts; the restart test starts two more. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChampionshipTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Main menu to the championship's home: team, then driver (0 first, 1 second). */
    private static void newChampionship(int team, int driver) {
        GameDriver.choose("CHAMPIONSHIP");
        assertEquals(4, MainCanvas.currentScreen);
        // vars[9] is the next race's number, 1 at a new championship.
        assertEquals(1, MenuItem.vars[9]);
        // RIGHT steps vars[40], the TEAM choice of screen 4, until it names the wanted team.
        while (MenuItem.vars[40] != team) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        assertEquals(14, MainCanvas.currentScreen);
        // The DRIVER choice (vars[54]) starts at FIRST; one RIGHT picks SECOND.
        if (driver == 1) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        assertEquals(6, MainCanvas.currentScreen);
        // vars[51] is the player's driver slot, two per team: team 3, driver 1 gives slot 7.
        assertEquals(2 * team + driver, MenuItem.vars[51]);
    }

    /** From the home: the next race, ended at once by the cheat key 8, to the results; returns the race number. */
    private static int raceToResults() {
        int race = MenuItem.vars[9];
        GameDriver.choose("NEXT RACE");
        assertEquals(11, MainCanvas.currentScreen);
        // Race numbers start at 1 and tracks at 0, so race 1 runs on track 0.
        assertEquals(race - 1, RaceScene.selectedTrack);
        GameDriver.startRace("RACE");
        assertEquals(MenuItem.vars[51], RaceScene.playerCar.driverIndex);
        GameDriver.press('8');
        GameDriver.waitForScreen(77, 10000);
        return race;
    }

    @Test
    public void a_racesAddThePointsOfThePlacesAndTheStandingsFollow() throws Exception {
        GameDriver.start();
        GameDriver.enableCheats();
        newChampionship(3, 1);
        int[] points = new int[20];
        for (int race = 1; race <= 2; race++) {
            assertEquals(race, raceToResults());
            for (int place = 0; place < RaceScene.carCount; place++) {
                int driver = RaceScene.cars[place].driverIndex;
                // Places past the eighth all take pointTable[8]; each driver's running total must
                // match vars[20 + slot].
                points[driver] += MainCanvas.pointTable[Math.min(place, 8)];
                assertEquals(points[driver], MenuItem.vars[20 + driver]);
            }
            GameDriver.press(GameDriver.SOFT_RIGHT);
            assertEquals(6, MainCanvas.currentScreen);
            // Closing the results returns home with the race number raised by one.
            assertEquals(race + 1, MenuItem.vars[9]);
        }
        GameDriver.choose("TEAMS");
        assertEquals(7, MainCanvas.currentScreen);
        for (int row = 1; row < 10; row++) {
            assertTrue(MainCanvas.getTeamPoints(teamAt(row - 1)) >= MainCanvas.getTeamPoints(teamAt(row)));
        }
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.choose("DRIVERS");
        assertEquals(12, MainCanvas.currentScreen);
        // rankDrivers returns a row of the ranking; in this test it must hold the player's slot 7.
        int place = MainCanvas.rankDrivers();
        assertEquals(7, driverAt(place));
        for (int row = 1; row < 20; row++) {
            assertTrue(MenuItem.vars[20 + driverAt(row - 1)] >= MenuItem.vars[20 + driverAt(row)]);
        }
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(13, MainCanvas.currentScreen);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(6, MainCanvas.currentScreen);

        // retiring returns to the home, the race not counted
        GameDriver.choose("NEXT RACE");
        GameDriver.startRace("RACE");
        // After retiring, vars[9] stays 3, so the same race comes next.
        GameDriver.retire();
        assertEquals(6, MainCanvas.currentScreen);
        assertEquals(3, MenuItem.vars[9]);

        // the last races, then the final standings; a new championship after them
        raceToResults();
        GameDriver.press(GameDriver.SOFT_RIGHT);
        // This race is the last, its number equal to trackCount; its results lead to the final
        // standings (78).
        assertEquals(RaceScene.trackCount, raceToResults());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(78, MainCanvas.currentScreen);
        assertEquals(MainCanvas.rankDrivers(), MainCanvas.driverRank);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, MainCanvas.currentScreen);
        GameDriver.choose("CHAMPIONSHIP");
        // No selected item means no CONTINUE? dialog: with the championship over, the screen goes
        // straight to team choice, and slot 7's points are back to 0.
        assertNull(MainCanvas.selectedItem);
        assertEquals(4, MainCanvas.currentScreen);
        assertEquals(0, MenuItem.vars[20 + 7]);
    }

    /** The team on a row of the team standings screen. */
    private static int teamAt(int row) throws Exception {
        return shown("sortedSlots")[row];
    }

    /** The driver on a row of the drivers screens. */
    private static int driverAt(int row) throws Exception {
        return shown("rankedSlots")[row];
    }

    private static int[] shown(String table) throws Exception {
        // The screens' sorted order is read by reflection, with setAccessible, from these
        // MainCanvas fields.
        java.lang.reflect.Field f = MainCanvas.class.getDeclaredField(table);
        f.setAccessible(true);
        return (int[]) f.get(null);
    }

    @Test
    public void b_progressAndOptionsAreKeptAfterARestart() throws Exception {
        File home = folder.newFolder();
        // Both runs share one home folder, so the second sees what the first saved.
        assertTrue(GameDriver.runInNewJvm(ChampionshipTest.class, "first", home));
        assertTrue(GameDriver.runInNewJvm(ChampionshipTest.class, "again", home));
    }

    /** One run of the MIDlet in a JVM of its own: exits 0 when its checks hold. */
    public static void main(String[] args) {
        int status = 1;
        try {
            GameDriver.start("file");
            if (args[0].equals("first")) {
                GameDriver.enableCheats();
                GameDriver.choose("OPTIONS");
                GameDriver.choose("CONTROLS");
                GameDriver.pressAll(new int[] {'1', '4', '6', '0', '2'});
                GameDriver.settle();
                // Row 3 of the options is LAPS (vars[4], default 1); one RIGHT moves it to 2,
                // which the second run checks.
                while (MainCanvas.selectedIndex != 3) {
                    GameDriver.press(GameDriver.DOWN);
                }
                GameDriver.press(GameDriver.RIGHT);
                GameDriver.press(GameDriver.SOFT_RIGHT);
                newChampionship(2, 0);
                raceToResults();
                GameDriver.press(GameDriver.SOFT_RIGHT);
                assertEquals(6, MainCanvas.currentScreen);
            } else {
                assertEquals(2, MenuItem.vars[4]);
                assertEquals(1 << 13, MenuItem.vars[12]);
                GameDriver.choose("CHAMPIONSHIP");
                assertNotNull(MainCanvas.selectedItem);
                // A saved championship brings up the CONTINUE? dialog; FIRE accepts it and returns
                // home at race 2 as slot 4 (team 2, first driver).
                GameDriver.press(GameDriver.FIRE);
                assertEquals(6, MainCanvas.currentScreen);
                assertEquals(2, MenuItem.vars[9]);
                assertEquals(4, MenuItem.vars[51]);
                int sum = 0;
                for (int i = 0; i < 20; i++) {
                    sum += MenuItem.vars[20 + i];
                }
                // One race gives out 10+8+6+5+4+3+2+1 = 39 points, and every later place scores 0
                // here.
                assertEquals(39, sum);
                GameDriver.press(GameDriver.SOFT_RIGHT);
                GameDriver.choose("CHAMPIONSHIP");
                assertNotNull(MainCanvas.selectedItem);
                // Declining the dialog starts afresh at team choice, with the race back at 1 and
                // the points cleared.
                GameDriver.press(GameDriver.SOFT_RIGHT);
                assertEquals(4, MainCanvas.currentScreen);
                assertEquals(1, MenuItem.vars[9]);
                assertEquals(0, MenuItem.vars[20 + 4]);
            }
            status = 0;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The exit status tells the parent JVM whether every check held; any failure leaves it at
        // 1.
        System.exit(status);
    }
}
