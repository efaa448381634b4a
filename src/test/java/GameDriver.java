/**
 * Test helper: starts the real MIDlet headless in MicroEmulator inside the test's JVM
 * (system class loader, so the game's static state is visible) and drives it by keys.
 */
public class GameDriver {
    /**
     * The negative codes are game key codes, and 42 and 35 are the character codes of '*' and '#'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            STAR = 42, POUND = 35;

    /**
     * Keeps the emulator to one launch per JVM, because all test classes share the game's static
     * state.
     */
    private static boolean started;

    public static void start() {
        start("memory");
    }

    /** Starts the MIDlet once per JVM, its record store in memory or in files, and waits for the main menu. */
    public static void start(final String rms) {
        // After the first call, a call only waits for the main menu, so the record store argument
        // of a later call has no effect.
        if (!started) {
            started = true;
            new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "MainMidlet"});
                }
            }).start();
        }
        waitFor("main menu", new Condition() {
            public boolean holds() {
                // Both conditions must hold, because choose() reads menuItems as soon as this
                // returns.
                return MainCanvas.currentScreen == 0 && MainCanvas.menuItems != null;
            }
        }, 30000);
        settle();
    }

    public interface Condition {
        boolean holds();
    }

    /**
     * Polls every 20 ms. An AssertionError makes JUnit report a failure, and its message includes
     * the screen the game is stuck on.
     */
    public static void waitFor(String what, Condition c, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + MainCanvas.currentScreen + ")");
            }
            sleep(20);
        }
    }

    /**
     * Waits until no screen change is under way and the game has run a few more frames:
     * a screen's setup (and a music player starting) may hold the game's thread after the screen is set.
     */
    public static void settle() {
        waitFor("the screen to settle", new Condition() {
            public boolean holds() {
                return !MainCanvas.isAnimating() && MainCanvas.pendingScreen == 0 && !Sprite.loading;
            }
        }, 20000);
        // Sampled after the screen has settled, so the wait below needs at least four frames drawn
        // from this point.
        final int frame = Resources.frameCount;
        waitFor("the game's next frames", new Condition() {
            public boolean holds() {
                return Resources.frameCount > frame + 3;
            }
        }, 20000);
    }

    /** Presses and releases a key, as a user would, then waits for the screen to settle. */
    public static void press(int key) {
        MainMidlet.game.keyPressed(key);
        // held until the game takes it (menus clear the input), a second at most
        long end = System.currentTimeMillis() + 1000;
        // The loop runs at least once, so the key is held for 40 ms or more even when the game
        // clears inputMask at once.
        do {
            sleep(40);
        } while (MainCanvas.inputMask != 0 && System.currentTimeMillis() < end);
        MainMidlet.game.keyReleased(key);
        // Gives the game's thread time to see the release before settle() samples the frame count.
        sleep(60);
        settle();
    }

    public static void pressAll(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
    }

    /** Moves the selection to the menu item labelled so and presses FIRE. */
    public static void choose(String label) {
        // Bounded by the item count, so a missing label ends after one round of the menu instead
        // of pressing forever.
        for (int i = 0; i < MainCanvas.menuItems.length && !label.equals(MainCanvas.menuItems[MainCanvas.selectedIndex].label); i++) {
            press(DOWN);
        }
        if (!label.equals(MainCanvas.menuItems[MainCanvas.selectedIndex].label)) {
            throw new AssertionError("no item " + label + " on screen " + MainCanvas.currentScreen);
        }
        press(FIRE);
    }

    /** From the race: pause, the pause menu's third item (RETIRE, or END PRACTICE), and YES. */
    public static void retire() {
        press(SOFT_RIGHT);
        // Passed by position, because this item's label differs between a race and a practice.
        choose(MainCanvas.menuItems[2].label);
        // Answers YES on the confirmation.
        press(FIRE);
    }

    /** The right soft key (BACK) until the main menu. */
    public static void backToMainMenu() {
        while (MainCanvas.currentScreen != 0) {
            press(SOFT_RIGHT);
        }
    }

    /** Presses # five times on the help screen: the cheat keys. */
    public static void enableCheats() {
        choose("HELP");
        for (int i = 0; i < 5; i++) {
            press(POUND);
        }
        press(FIRE);
    }

    /** Main menu, quick race, track, team: to the race type screen. */
    public static void toRaceType(int track, int team) {
        choose("QUICK RACE");
        choose("START");
        // vars[6] holds the chosen track and vars[5] the team. RIGHT must wrap round to reach a
        // value below the current one.
        while (MenuItem.vars[6] != track) {
            press(RIGHT);
        }
        press(FIRE);
        while (MenuItem.vars[5] != team) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** Chooses a race type and waits for the race to be loaded. */
    public static void startRace(String type) {
        choose(type);
        // Screen 70 is the race.
        waitForScreen(70, 20000);
    }

    /**
     * Runs main(phase) of a test class in a JVM of its own, as the phone starts the MIDlet anew;
     * its record store stays in files under home. True when the run exits with 0.
     */
    public static boolean runInNewJvm(Class main, String phase, java.io.File home) throws Exception {
        // Uses the same java and class path as this run. user.home decides where the file record
        // store is kept, so runs given the same home see the same records.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), main.getName(), phase).inheritIO().start();
        // Blocks with no timeout until the child JVM exits.
        return p.waitFor() == 0;
    }

    /** Waits for a screen. */
    public static void waitForScreen(final int screen, long timeoutMs) {
        waitFor("screen " + screen, new Condition() {
            public boolean holds() {
                // currentScreen is set before the screen's setup ends, so the pending screen and
                // loading are checked as well.
                return MainCanvas.currentScreen == screen && MainCanvas.pendingScreen == 0 && !Sprite.loading;
            }
        }, timeoutMs);
        settle();
    }

    public static void sleep(long ms) {
        // An interrupt is swallowed, so the sleep may end early.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
