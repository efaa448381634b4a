/*
 * Runs quick races on one shared game with the cheat keys on: track and team choice, pause and
 * retire, a two-lap race with a pit stop, qualifying into the race, practice, and a lap counted
 * through a collision. Tests run in name order, each from the main menu back to it, sending keys
 * through GameDriver and reading RaceScene and the cars' static fields while the game thread runs.
 * Cheat keys shorten the races: '7' jumps ahead on the track and '8' ends a race for the results.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Quick race: each test starts and ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickRaceTest {
    @BeforeClass
    public static void startGame() {
        GameDriver.start();
        GameDriver.enableCheats();
    }

    @Test
    public void a_chosenTrackAndTeamReachTheRace() {
        GameDriver.choose("QUICK RACE");
        GameDriver.choose("START");
        assertEquals(8, MainCanvas.currentScreen);
        GameDriver.press(GameDriver.RIGHT);
        // One RIGHT on the track screen sets track 1 both in vars[6] and in
        // RaceScene.selectedTrack; FIRE then leads to screen 15 for the team, and the team's FIRE
        // to screen 9 for the race type.
        assertEquals(1, MenuItem.vars[6]);
        assertEquals(1, RaceScene.selectedTrack);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(15, MainCanvas.currentScreen);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(9, MainCanvas.currentScreen);
        GameDriver.startRace("RACE");
        assertEquals(2, RaceScene.playerCar.driverIndex / 2);
        assertEquals(20, RaceScene.carCount);
        assertEquals(1, RaceScene.selectedTrack);
        assertTrue("the loading bar ends full", Sprite.getProgress() > 90);
        assertEquals("the sky ends on track 1's backdrop (/sky chunk 4, 24 high)", 0x407040, skyPixelAbove(24));
        // # switches to the cockpit view and records it in vars[53]; a second # switches back.
        GameDriver.press(GameDriver.POUND);
        assertTrue(RaceScene.cockpitView);
        assertEquals(1, MenuItem.vars[53]);
        GameDriver.press(GameDriver.POUND);
        assertFalse(RaceScene.cockpitView);
        // The distance is taken before the countdown ends; once the countdown is 0 and the speed
        // is above 0, one more second must carry the car further.
        int distance = RaceScene.playerCar.absDistance;
        GameDriver.waitFor("the start and the car moving", new GameDriver.Condition() {
            public boolean holds() {
                return RaceScene.countdownTime == 0 && RaceScene.playerCar.speed > 0;
            }
        }, 10000);
        GameDriver.sleep(1000);
        assertTrue(RaceScene.playerCar.absDistance > distance);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(10, MainCanvas.currentScreen);
        GameDriver.choose(MenuItem.labels[30]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, MainCanvas.currentScreen);
        GameDriver.backToMainMenu();
    }

    @Test
    public void b_pauseHoldsTheRaceAndRetireLeavesIt() {
        GameDriver.toRaceType(0, 0);
        GameDriver.startRace("RACE");
        GameDriver.sleep(5000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(10, MainCanvas.currentScreen);
        // Taken on the pause menu: going into OPTIONS and back must move neither the car nor its
        // lap clock.
        int distance = RaceScene.playerCar.absDistance;
        int lapTime = RaceScene.playerCar.lapTime;
        GameDriver.choose("OPTIONS");
        assertEquals(3, MainCanvas.currentScreen);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(10, MainCanvas.currentScreen);
        assertEquals(distance, RaceScene.playerCar.absDistance);
        assertEquals(lapTime, RaceScene.playerCar.lapTime);
        GameDriver.choose("CONTINUE");
        assertEquals(70, MainCanvas.currentScreen);
        GameDriver.sleep(500);
        assertTrue(RaceScene.playerCar.absDistance > distance);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.choose(MenuItem.labels[30]);
        // The retire entry now waits with selectedItem set; SOFT_RIGHT backs out to screen 10 with
        // that entry still selected, so the first FIRE picks it again and the second confirms.
        assertTrue(MainCanvas.selectedItem != null);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(10, MainCanvas.currentScreen);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, MainCanvas.currentScreen);
        GameDriver.backToMainMenu();
    }

    @Test
    public void c_raceRunsToTheFinishAndTheResults() {
        MenuItem.vars[4] = 0;
        GameDriver.toRaceType(0, 3);
        GameDriver.startRace("RACE");
        assertEquals(2, RaceScene.lapCount);
        final Car player = RaceScene.playerCar;
        int skip = 0;
        boolean pitted = false;
        long deadline = System.currentTimeMillis() + 150000;
        while (player.finishOrder < 0) {
            assertEquals(70, MainCanvas.currentScreen);
            int n = RaceScene.segmentCount;
            // skip a third of the track, but never past the pit lane on the first lap, nor past the finish line
            if (player.segment > 8 && player.segment + n / 3 < (pitted ? n + 4 : n - 14)) {
                GameDriver.press('7');
                skip++;
            }
            // the pit key near the end of a lap: the car stops, refuels and leaves
            if (!pitted && !player.firstLap && player.segment >= n - 12 && player.segment <= n - 4) {
                // '9' asks for the pit: state 2 is the stop with speed 0, state 3 is leaving with
                // fuel of at least 1600 and lapPending set, and state 0 is racing again.
                GameDriver.press('9');
                GameDriver.waitFor("the pit stop", new GameDriver.Condition() {
                    public boolean holds() {
                        return player.state == 2;
                    }
                }, 2000);
                assertEquals(0, player.speed);
                GameDriver.waitFor("leaving the pit", new GameDriver.Condition() {
                    public boolean holds() {
                        return player.state == 3;
                    }
                }, 15000);
                assertTrue(player.fuel >= 1600);
                assertTrue(player.lapPending);
                GameDriver.waitFor("back on the track", new GameDriver.Condition() {
                    public boolean holds() {
                        return player.state == 0;
                    }
                }, 5000);
                pitted = true;
            }
            // keep to the road, as a player would
            MainMidlet.game.keyReleased(GameDriver.LEFT);
            MainMidlet.game.keyReleased(GameDriver.RIGHT);
            if (Math.abs(player.lateralPos) > 1500) {
                MainMidlet.game.keyPressed(player.lateralPos > 0 ? GameDriver.LEFT : GameDriver.RIGHT);
            }
            GameDriver.sleep(100);
            // Caps the loop at 20 jumps and 150 seconds, so a race that never finishes fails
            // instead of hanging.
            assertTrue("the race does not end", skip < 20 && System.currentTimeMillis() < deadline);
        }
        MainMidlet.game.keyReleased(GameDriver.LEFT);
        MainMidlet.game.keyReleased(GameDriver.RIGHT);
        assertEquals(2, player.lapsDone);
        assertTrue(player.bestLapTime > 0);
        GameDriver.waitForScreen(77, 10000);
        for (int i = 0; i < RaceScene.carCount; i++) {
            assertTrue(RaceScene.cars[i].finishOrder >= 0);
            assertTrue(RaceScene.cars[i].bestLapTime > 0 || RaceScene.cars[i].outOfFuel);
        }
        int scroll = MainCanvas.scrollY;
        GameDriver.sleep(500);
        assertTrue("the results scroll by themselves", MainCanvas.scrollY < scroll);
        // FIRE is held rather than pressed until the results have scrolled off screen 77; the next
        // screen must then be 8.
        MainMidlet.game.keyPressed(GameDriver.FIRE);
        GameDriver.waitFor("the results to scroll to their end", new GameDriver.Condition() {
            public boolean holds() {
                return MainCanvas.currentScreen != 77;
            }
        }, 30000);
        MainMidlet.game.keyReleased(GameDriver.FIRE);
        GameDriver.settle();
        assertEquals(8, MainCanvas.currentScreen);
        GameDriver.backToMainMenu();
    }

    @Test
    public void d_qualifyingThenTheRaceFromTheGridPlaceReached() {
        GameDriver.toRaceType(2, 1);
        GameDriver.startRace("QUALIFYING");
        // Qualifying is raceState 1, one lap with rivals hidden; the race after it must be
        // raceState 0 with rivals shown, and must put the player at the index equal to the rank
        // reached.
        assertEquals(1, RaceScene.raceState);
        assertTrue(RaceScene.hideRivals);
        assertEquals(1, RaceScene.lapCount);
        GameDriver.sleep(6000);
        GameDriver.press('8');
        GameDriver.waitForScreen(77, 10000);
        int place = RaceScene.playerCar.rank;
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor("the race", new GameDriver.Condition() {
            public boolean holds() {
                return MainCanvas.currentScreen == 70 && MainCanvas.pendingScreen == 0 && !Sprite.loading;
            }
        }, 20000);
        assertEquals(0, RaceScene.raceState);
        assertFalse(RaceScene.hideRivals);
        assertEquals(place, RaceScene.playerCar.index);
        assertEquals(1, RaceScene.playerCar.driverIndex / 2);
        GameDriver.retire();
        GameDriver.backToMainMenu();
    }

    @Test
    public void e_practiceIsAloneWithoutAFinish() {
        GameDriver.toRaceType(0, 4);
        GameDriver.startRace("PRACTICE");
        assertEquals(1, RaceScene.carCount);
        assertEquals(4, RaceScene.playerCar.driverIndex / 2);
        // Practice is raceState 2 with the player's car alone, and its pause menu shows labels[31]
        // as the third item.
        assertEquals(2, RaceScene.raceState);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(MenuItem.labels[31], MainCanvas.menuItems[2].label);
        GameDriver.choose(MenuItem.labels[31]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, MainCanvas.currentScreen);
        GameDriver.backToMainMenu();
    }

    @Test
    public void f_aBumpAcrossTheFinishLineKeepsTheLap() {
        GameDriver.toRaceType(0, 0);
        GameDriver.startRace("RACE");
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(10, MainCanvas.currentScreen);
        // while the race is paused: the player on the last segment of lap 2, the car ahead just over the line
        Car player = RaceScene.playerCar;
        // Taken at index rank - 1 of cars; its lateralPos is set to the player's so that the two
        // meet.
        Car rival = RaceScene.cars[player.rank - 1];
        int n = RaceScene.segmentCount;
        player.segment = n - 1;
        player.segmentOffset = 240;
        player.totalSegments = 2 * n - 1;
        // absDistance must match the new position as ((totalSegments << 8) + segmentOffset) *
        // 2000; the rival sits 256 - 240 + 5 = 21 units ahead, across the line.
        player.absDistance = ((player.totalSegments << 8) + player.segmentOffset) * 2000;
        player.speed = 1000;
        rival.segment = 0;
        rival.segmentOffset = 5;
        rival.totalSegments = 2 * n;
        rival.absDistance = ((rival.totalSegments << 8) + rival.segmentOffset) * 2000;
        rival.lateralPos = player.lateralPos;
        // One update(28) at speed 1000 must both set collisionTimer and still carry the player to
        // segment 0 with totalSegments 2n, so the bump does not cost the lap.
        player.update(28);
        assertTrue("the bump", player.collisionTimer > 0);
        assertEquals(0, player.segment);
        assertEquals(2 * n, player.totalSegments);
        GameDriver.choose(MenuItem.labels[30]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.backToMainMenu();
    }

    /** The colour of the race's sky buffer so many rows above its bottom. */
    private static int skyPixelAbove(int rows) {
        try {
            // Reads the private static skyBuffer by reflection and returns the pixel in column 0
            // that many rows above the bottom, without its alpha; any failure fails the test.
            java.lang.reflect.Field field = RaceScene.class.getDeclaredField("skyBuffer");
            field.setAccessible(true);
            Sprite sky = (Sprite) field.get(null);
            int[] pixel = new int[1];
            sky.image.getRGB(pixel, 0, 1, 0, sky.getHeight() - rows, 1, 1);
            return pixel[0] & 0xffffff;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
