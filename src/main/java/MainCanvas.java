/*
 * Runs the menu front end of a racing game on a fixed 176 by 208 screen. paint() is called once
 * per frame: it advances the slide or column transition, draws the screen chosen by currentScreen,
 * then handles inputMask through handleMenuInput. goToScreen only records nextScreen and starts a
 * transition; when the transition ends, changeScreen loads that screen's menu table and sets up
 * race, championship and ranking state, which lives in the shared MenuItem.vars array. Heavy
 * loading is requested through pendingScreen and done by handleScreenChange. Helpers store stats
 * in a record store, rank drivers and teams by points, draw seeded random numbers and do angle
 * math in 256 steps per turn.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Every field and method is static, so all screens share one set of state together with
 * MenuItem.vars.
 */
public class MainCanvas extends Resources
{
    public static Graphics screen;
    public static Sprite titleImage;
    public static BitmapFont titleFont;
    public static BitmapFont numberFont;
    public static String statusText;
    public static Sprite pilotsImage;
    /**
     * Index into menuItems of the highlighted row; moveSelection keeps it in range by wrapping.
     */
    public static int selectedIndex;
    /**
     * Non-null while a dialog row is open; handleMenuInput then sends input to its yes or no
     * action instead of moving the selection.
     */
    public static MenuItem selectedItem;
    public static MenuItem[] menuItems;
    /**
     * Menu rows per screen id; changeScreen uses it only for ids below 18.
     */
    public static MenuItem[][] menuTables;
    /**
     * Starts at -1 (see the static block), which goToScreen treats as a screen to leave at once,
     * without a transition.
     */
    public static int currentScreen;
    public static int previousScreen;
    /**
     * Target of the running transition; updateAnimation passes it to changeScreen when the
     * transition ends.
     */
    public static int nextScreen;
    /**
     * Deferred work code read by handleScreenChange: 1 loads game assets, 2 starts the race, 0
     * means nothing is pending.
     */
    public static int pendingScreen;
    public static Sprite logoImage;
    public static int splashTimer;
    public static BitmapFont bodyFont;
    public static BitmapFont clockFont;
    public static Sprite backImage1;
    public static Sprite backImage2;
    public static Sprite tileStrip;
    public static Sprite navArrows;
    public static Sprite confirmButton;
    public static Sprite iconSprite;
    /**
     * Set to 1 on screen 6, 0 on screen 8 and 2 on screen 2; only mode 1 adds championship points
     * in initResults, and pickNextScreen branches on it.
     */
    public static int gameMode;
    public static int helpPage;
    public static int pilotStride;
    /**
     * Top y of the first results row; it starts at 208, just below the screen, and decreases as
     * the list scrolls up.
     */
    public static int scrollY;
    /**
     * Number of driver slots, two per team, used by the grid setup and the rankings.
     */
    public static int slotCount;
    public static int teamRank;
    public static int driverRank;
    public static Sprite loadingBarSprite;
    public static Sprite barSprite;
    /**
     * Driver ids sorted by points, filled by rankDrivers and drawn by drawRankingPage.
     */
    private static int[] rankedSlots;
    /**
     * Team ids sorted by team points, filled by rankTeams and drawn by drawRanking.
     */
    private static int[] sortedSlots;
    /**
     * Team ids for the current field; pickTeams and changeScreen put the player's team at index 0.
     */
    private static int[] slotOrder;
    /**
     * Driver ids the starting grid is drawn from; entry 0 holds the player's driver.
     */
    private static int[] slotSequence;
    public static boolean inputLocked;
    /**
     * Points by finishing position; every position past the end of the table reuses its last
     * entry, 0.
     */
    public static final byte[] pointTable;
    public static int selectedTeam;
    public static Sprite selectedCar;
    public static int gameKeys;
    public static boolean twoPlayer;
    public static int secondPlayerKeys;
    public static int auxValue;
    public static int auxState;
    public static int keysDefined;
    public static int cheatPresses;
    /**
     * Lap counts chosen by vars[4] when a race is set up.
     */
    public static final int[] speedTable;
    /**
     * Name for each input bit position, looked up by settingText through firstSetBit.
     */
    public static final String[] buttonNames;

    /**
     * Results layout values, set by initResults from the pilots image height.
     */
    private static int visibleRows;
    private static int rowSpacing;
    private static int sliceHeight;
    /**
     * One width per character of the matching font's character string, in the same order.
     */
    private static final byte[] numberFontWidths;
    private static final byte[] clockFontWidths;
    private static final byte[] titleFontWidths;
    private static final byte[] bodyFontWidths;
    private static Random random;
    private static Random altRandom;
    private static int randomCalls;
    public static int[] savedScores;
    public static int[] savedTimes;
    public static int[] savedLevels;
    public static short[] sinTable;
    public static short[] atanTable;
    public static int tickCounter;
    /**
     * Horizontal offset of each row during a slide; at most 16 rows can move.
     */
    private static int[] animOffsets;
    /**
     * Width of each of the eight black transition columns.
     */
    private static int[] barHeights;
    /**
     * In slide modes, the last (slide in) or first (slide out) row released so far; in column
     * modes, the number of columns moving.
     */
    private static int animTarget;
    public static int inputMask;
    /**
     * 0 idle, 1 rows sliding in, 2 rows sliding out, 3 columns closing, 4 columns opening.
     */
    private static int animState;
    private static int itemCount;
    private static int animTimer;
    /**
     * Milliseconds left in the current transition; every transition lasts 1000 ms.
     */
    private static int transitionTimer;
    public static int pendingCommand2;
    /**
     * Set when no saved stats were found; loadGameAssets passes it to MenuItem.loadMenus.
     */
    private static boolean defaultsApplied;

    /**
     * Clears row offsets and stops any transition without running its end step. changeScreen calls
     * this first, so a new screen never starts with stale offsets.
     */
    public static final void resetItems() {
        for (int i = 0; i < MainCanvas.animOffsets.length; ++i) {
            MainCanvas.animOffsets[i] = 0;
        }
        MainCanvas.animState = 0;
        MainCanvas.transitionTimer = 0;
    }

    /**
     * Starts closing eight columns over the current screen, from zero width toward 26 each. When
     * the 1000 ms timer runs out, updateAnimation switches to nextScreen and calls beginPanelShow.
     */
    public static final void beginPanelHide() {
        MainCanvas.animState = 3;
        MainCanvas.transitionTimer = 1000;
        MainCanvas.animTarget = 0;
        MainCanvas.animTimer = 0;
        for (int i = 0; i < 8; ++i) {
            MainCanvas.barHeights[i] = 0;
        }
    }

    /**
     * Starts from fully closed columns, 26 px each, which updateAnimation halves every frame until
     * the new screen shows.
     */
    public static final void beginPanelShow() {
        MainCanvas.animState = 4;
        MainCanvas.transitionTimer = 1000;
        MainCanvas.animTarget = 0;
        MainCanvas.animTimer = 0;
        for (int i = 0; i < 8; ++i) {
            MainCanvas.barHeights[i] = 26;
        }
    }

    /**
     * Rows start one full screen width (-176) to the left and are released one at a time. Without
     * a menu, six rows are assumed, which matches the six strips drawTitle cuts the title image
     * into.
     */
    public static final void beginSlideUp() {
        MainCanvas.animState = 1;
        MainCanvas.transitionTimer = 1000;
        MainCanvas.animTarget = 0;
        MainCanvas.animTimer = 0;
        MainCanvas.itemCount = ((MainCanvas.menuItems == null) ? 6 : MainCanvas.menuItems.length);
        for (int i = 0; i < MainCanvas.animOffsets.length; ++i) {
            MainCanvas.animOffsets[i] = -176;
        }
    }

    /**
     * Rows slide out to the right, starting with the last row (animTarget = itemCount - 1);
     * earlier rows are released as time passes.
     */
    public static final void beginSlideDown() {
        MainCanvas.animState = 2;
        MainCanvas.transitionTimer = 1000;
        MainCanvas.itemCount = ((MainCanvas.menuItems == null) ? 6 : MainCanvas.menuItems.length);
        MainCanvas.animTarget = MainCanvas.itemCount - 1;
        MainCanvas.animTimer = 0;
        for (int i = 0; i < MainCanvas.animOffsets.length; ++i) {
            MainCanvas.animOffsets[i] = 0;
        }
    }

    /**
     * Each column is drawn 2 px wider than its stored width, so a closing column that stops
     * growing at 25 still covers its 26 px slot. Eight slots of 26 px span 208 px; everything past
     * x 176 falls outside the screen.
     */
    public static final void drawBars() {
        switch (MainCanvas.animState) {
            case 3:
            case 4: {
                MainCanvas.screen.setColor(0);
                int x = 0;
                for (int i = 0; i < 8; ++i) {
                    final int h = MainCanvas.barHeights[i];
                    if (h > 0) {
                        MainCanvas.screen.fillRect(x, 0, h + 2, 208);
                    }
                    x += 26;
                }
                break;
            }
        }
    }

    /**
     * Moves the transition on by dt milliseconds and returns true while it is still running. Row
     * and column motion happens once per call, not per millisecond; only the release of the next
     * row (every 100 ms) and the 1000 ms total depend on dt.
     */
    public static final boolean updateAnimation(final int dt) {
        if (MainCanvas.animState == 0) {
            return false;
        }
        MainCanvas.animTimer += dt;
        switch (MainCanvas.animState) {
            case 1: {
                // Each released row halves its offset once per call: -176, -88, -44, ... -1, 0.
                // Integer division rounds toward zero, so the row settles exactly at 0.
                if (MainCanvas.animTimer > 100) {
                    MainCanvas.animTimer = 0;
                    MainCanvas.animTarget = Math.min(MainCanvas.itemCount - 1, MainCanvas.animTarget + 1);
                }
                for (int i = 0; i <= MainCanvas.animTarget; ++i) {
                    MainCanvas.animOffsets[i] /= 2;
                }
                break;
            }
            case 2: {
                // Released rows close half the remaining gap to 176 once per call: 0, 88, 132,
                // 154, ... and stop at 175, where (176 - 175) / 2 is 0.
                if (MainCanvas.animTimer > 100) {
                    MainCanvas.animTimer = 0;
                    MainCanvas.animTarget = Math.max(0, MainCanvas.animTarget - 1);
                }
                for (int i = MainCanvas.itemCount - 1; i >= MainCanvas.animTarget; --i) {
                    MainCanvas.animOffsets[i] += (176 - MainCanvas.animOffsets[i]) / 2;
                }
                break;
            }
            case 3: {
                // One more column starts moving per call, up to all eight. Each grows by half the
                // remaining gap to 26: 0, 13, 19, 22, 24, 25.
                MainCanvas.animTarget = Math.min(8, MainCanvas.animTarget + 1);
                for (int i = 0; i < MainCanvas.animTarget; ++i) {
                    MainCanvas.barHeights[i] += (26 - MainCanvas.barHeights[i]) / 2;
                }
                break;
            }
            case 4: {
                // Opening columns shrink 26, 13, 6, 3, 1, 0. Column i starts i calls later than
                // column 0.
                MainCanvas.animTarget = Math.min(8, MainCanvas.animTarget + 1);
                for (int i = 0; i < MainCanvas.animTarget; ++i) {
                    MainCanvas.barHeights[i] /= 2;
                }
                break;
            }
        }
        // When the timer expires, a slide out or column close changes to the next screen and at
        // once starts the matching entry transition. A finished slide in or column opening simply
        // stops.
        MainCanvas.transitionTimer -= dt;
        if (MainCanvas.transitionTimer < 0) {
            MainCanvas.transitionTimer = 0;
            if (MainCanvas.animState == 2) {
                MainCanvas.animState = 0;
                changeScreen(MainCanvas.nextScreen);
                beginSlideUp();
                return false;
            }
            if (MainCanvas.animState == 3) {
                MainCanvas.animState = 0;
                changeScreen(MainCanvas.nextScreen);
                beginPanelShow();
                return false;
            }
            MainCanvas.animState = 0;
            return false;
        }
        return true;
    }

    /**
     * Returns 0 when idle, so screens can always add this offset to their x positions.
     */
    public static final int getItemOffset(final int index) {
        return (MainCanvas.animState == 0) ? 0 : MainCanvas.animOffsets[index];
    }

    public static final boolean isAnimating() {
        return MainCanvas.animState != 0;
    }

    /**
     * Loads shared menu graphics in two groups, guarded by loadingBarSprite and pilotsImage; after
     * the first load, later calls from changeScreen skip both. Sprites 0 to 5 are created while
     * the menu pack is open.
     */
    public static final void initMenuScreen() {
        Sprite.setMode((RaceScene.gameMode == 0) ? 0 : 2);
        if (MainCanvas.loadingBarSprite == null) {
            Sprite.beginBatch(0);
            Resources.openPack("/menu");
            MainCanvas.tileStrip = Sprite.createSprite(0, 0);
            MainCanvas.confirmButton = Sprite.createSprite(1, 2, 1, 0);
            MainCanvas.navArrows = Sprite.createSprite(2, 2, 1, 0);
            MainCanvas.barSprite = Sprite.createSprite(3, 2, 1, 0);
            MainCanvas.loadingBarSprite = Sprite.createSprite(4, 1, 2, 0);
            MainCanvas.iconSprite = Sprite.createSprite(5, 0);
            Resources.closePack();
        }
        if (MainCanvas.pilotsImage != null) {
            return;
        }
        Sprite.beginBatch(0);
        MainCanvas.backImage1 = Sprite.createSprite("/back1.png");
        MainCanvas.backImage2 = Sprite.createSprite("/back2.png");
        MainCanvas.pilotsImage = Sprite.createSprite("/pilots.png");
        // One tenth of the pilots image width; drawPilot shifts flipped portraits left by this
        // amount.
        MainCanvas.pilotStride = MainCanvas.pilotsImage.getWidth() / 10;
        Sprite.endBatch();
    }

    /**
     * Writes default key bindings into vars 11 to 15, the five entries buildInputMask and the
     * key-definition screen use; each value is a mask of raw key bits.
     */
    public static final void applyDefaultValues() {
        MenuItem.vars[11] = 20;
        MenuItem.vars[15] = 8;
        MenuItem.vars[12] = 1;
        MenuItem.vars[13] = 2;
        MenuItem.vars[14] = 262144;
    }

    /**
     * Loads vars from the record store. If no record exists, the defaults are applied and
     * defaultsApplied is set for the menu loader.
     */
    public static final void loadOrDefaultStats() {
        if (!loadScores("fastest1_119", MenuItem.vars)) {
            MainCanvas.defaultsApplied = true;
            applyDefaultValues();
        }
    }

    /**
     * Stores the whole vars array; saveScores keeps only 24 bits per value.
     */
    public static final void saveStats() {
        saveScores("fastest1_119", MenuItem.vars);
    }

    /**
     * Reads the sin and arc lookup tables used by angleOf and loads the stats, then enters the
     * logo screen (80). Because currentScreen is still -1, goToScreen switches at once.
     */
    public static final void initGameData() {
        loadTables();
        loadOrDefaultStats();
        goToScreen(80);
    }

    /**
     * Resets the clip before filling, so clipped drawing earlier in the frame cannot leave part of
     * the screen unfilled.
     */
    public static final void clearScreen() {
        MainCanvas.screen.setColor(0);
        MainCanvas.screen.setClip(0, 0, 176, 208);
        MainCanvas.screen.fillRect(0, 0, 176, 208);
    }

    /**
     * Computes the player's final driver and team positions once, on entry. Setting vars[9] to 100
     * marks the championship as finished, which canSelectItem checks.
     */
    public static final void initFinalStandings() {
        initMenuScreen();
        MainCanvas.menuItems = null;
        MainCanvas.driverRank = rankDrivers();
        MainCanvas.teamRank = rankTeams();
        MenuItem.vars[9] = 100;
    }

    public static final void drawFinalStandings() {
        clearScreen();
        if (MainCanvas.backImage1 != null) {
            MainCanvas.backImage1.draw(MainCanvas.screen);
        }
        final int x = getItemOffset(0);
        MainCanvas.titleFont.drawText(MainCanvas.screen, MenuItem.labels[18], x + 88, 20, Graphics.HCENTER);
        drawPilot(RaceScene.playerCar.driverIndex, x + 70, 41, false);
        // Picks the label drawn after the driver position from the last digit of the 1-based
        // position. Positions 11 to 19 (driverRank 10 to 18) take the default label. Example:
        // driverRank 1 gives 2, so labels[20]; driverRank 11 gives 12, but 11 / 10 == 1, so
        // labels[22].
        switch (MainCanvas.driverRank / 10 == 1 ? 0 : (MainCanvas.driverRank + 1) % 10) {
            case 1: {
                MainCanvas.titleFont.setText(MenuItem.labels[19]);
                break;
            }
            case 2: {
                MainCanvas.titleFont.setText(MenuItem.labels[20]);
                break;
            }
            case 3: {
                MainCanvas.titleFont.setText(MenuItem.labels[21]);
                break;
            }
            default: {
                MainCanvas.titleFont.setText(MenuItem.labels[22]);
                break;
            }
        }
        // The number is drawn first, and the label starts 3 px after the number's measured width.
        int kx = x + 52;
        MainCanvas.numberFont.setText("").append(MainCanvas.driverRank + 1);
        MainCanvas.numberFont.drawBuffer(MainCanvas.screen, kx, 114, Graphics.BOTTOM);
        kx += MainCanvas.numberFont.textWidth() + 3;
        MainCanvas.titleFont.drawBuffer(MainCanvas.screen, kx, 114, Graphics.BOTTOM);
        // The player's team is driverIndex / 2, because each team owns two consecutive driver
        // indices.
        MainCanvas.titleFont.setText(MenuItem.labels[23]).append(" ").append(RaceScene.teamCodes[RaceScene.playerCar.driverIndex / 2]);
        MainCanvas.titleFont.drawBuffer(MainCanvas.screen, 88, 149, Graphics.HCENTER | Graphics.VCENTER);
        MainCanvas.titleFont.setText("").append(MainCanvas.teamRank + 1);
        // The team position's label is chosen from its last digit only.
        switch ((MainCanvas.teamRank + 1) % 10) {
            case 1: {
                MainCanvas.titleFont.appendText(MenuItem.labels[19]);
                break;
            }
            case 2: {
                MainCanvas.titleFont.appendText(MenuItem.labels[20]);
                break;
            }
            case 3: {
                MainCanvas.titleFont.appendText(MenuItem.labels[21]);
                break;
            }
            default: {
                MainCanvas.titleFont.appendText(MenuItem.labels[22]);
                break;
            }
        }
        MainCanvas.titleFont.drawBuffer(MainCanvas.screen, 88, 166, Graphics.HCENTER | Graphics.VCENTER);
        drawGround();
        // Any input bit returns to screen 0; the input is cleared so it is not handled again.
        if (MainCanvas.inputMask != 0) {
            goToScreen(0);
            MainCanvas.pendingCommand = 0;
            MainCanvas.inputMask = 0;
        }
    }

    /**
     * Sets up the results list. In mode 1 with raceState 0, points are added here once, on entry
     * to screen 77. They follow the car's index in RaceScene.cars, so car 0 earns pointTable[0] =
     * 10.
     */
    public static final void initResults() {
        initMenuScreen();
        MainCanvas.menuItems = null;
        MainCanvas.scrollY = 208;
        if (MainCanvas.gameMode == 1 && RaceScene.raceState == 0) {
            for (int i = 0; i < RaceScene.carCount; ++i) {
                final Car car = RaceScene.cars[i];
                // Positions past the end of the table reuse its last entry: with 20 cars, index 12
                // reads pointTable[8] = 0.
                MenuItem.vars[20 + car.driverIndex] += MainCanvas.pointTable[Math.min(i, MainCanvas.pointTable.length - 1)];
            }
            // vars[9] counts races held, and vars[55] sums the player's best laps.
            ++MenuItem.vars[9];
            MenuItem.vars[55] += RaceScene.playerCar.bestLapTime;
        }
        // Rows are rowSpacing apart and highlighted sliceHeight tall. Two spare rows cover partly
        // visible rows at both edges. Example: an image 120 high gives slice 30, spacing 40 and
        // 208 / 40 + 2 = 7 rows.
        MainCanvas.sliceHeight = MainCanvas.pilotsImage.getHeight() / 4;
        MainCanvas.rowSpacing = MainCanvas.pilotsImage.getHeight() / 3;
        MainCanvas.visibleRows = 208 / MainCanvas.rowSpacing + 2;
        for (int i = 0; i < RaceScene.carCount; ++i) {
            final Car car = RaceScene.cars[i];
            // Cars out of fuel show time 0. A car with no lap time gets one built from the
            // player's: car i gets the player's time + 500 * i + 0..499, so car 3 lands 1500 to
            // 1999 higher.
            if (car.outOfFuel) {
                car.bestLapTime = 0;
            }
            else if (car.bestLapTime == 0) {
                car.bestLapTime = RaceScene.playerCar.bestLapTime + 500 * i + nextRandomBelow(500);
            }
        }
    }

    /**
     * When flipped, the x position is moved left by pilotStride.
     */
    public static final void drawPilot(final int driver, final int x, final int y, final boolean flipped) {
        MainCanvas.pilotsImage.drawSegment(MainCanvas.screen, driver, 5, 4, x - (flipped ? MainCanvas.pilotStride : 0), y);
    }

    public static final void drawResults() {
        // firstRow skips rows that have already scrolled above the top. Example: scrollY -100 with
        // spacing 40 gives firstRow 2, and the first drawn row at y = -100 + 80 = -20.
        final int firstRow = Math.max(0, -MainCanvas.scrollY / MainCanvas.rowSpacing);
        int y = MainCanvas.scrollY + firstRow * MainCanvas.rowSpacing;
        // Drops to 0 or below once every row has scrolled off, which ends the screen further down.
        final int rowCount = Math.min(RaceScene.carCount - firstRow, MainCanvas.visibleRows);
        final int x = 31;
        clearScreen();
        if (MainCanvas.backImage1 != null) {
            MainCanvas.backImage1.draw(MainCanvas.screen);
        }
        for (int row = firstRow; row < firstRow + rowCount; ++row) {
            Car car = null;
            // Finds, by linear search, the car whose finishOrder matches this row.
            for (int i = 0; i < RaceScene.carCount; ++i) {
                car = RaceScene.cars[i];
                if (car.finishOrder == row) {
                    break;
                }
            }
            if (car != null) {
                String driverName = null;
                if (car == RaceScene.playerCar) {
                    MainCanvas.screen.setColor(64, 64, 255);
                    MainCanvas.screen.fillRect(0, y, 176, MainCanvas.sliceHeight);
                }
                drawPilot(car.driverIndex, x, y, false);
                MainCanvas.numberFont.setText("").append(row + 1);
                MainCanvas.numberFont.drawBuffer(MainCanvas.screen, 3, y, 0);
                // Driver names are indexed [team][seat], where the seat is the low bit of
                // driverIndex.
                driverName = RaceScene.driverNames[car.driverIndex / 2][car.driverIndex & 0x1];
                final String teamCode = RaceScene.teamCodes[car.driverIndex / 2];
                MainCanvas.titleFont.setText(driverName).append("|BEST:");
                RaceScene.formatTime(MainCanvas.titleFont, null, car.bestLapTime);
                if (MainCanvas.gameMode == 1) {
                    // Uses the same clamped pointTable lookup as initResults, so the points shown
                    // match the points awarded.
                    final byte points = MainCanvas.pointTable[Math.min(row, MainCanvas.pointTable.length - 1)];
                    MainCanvas.titleFont.appendText("|").append(points).append(' ').append(MenuItem.labels[10]);
                }
                MainCanvas.titleFont.appendText("|").append(teamCode);
                MainCanvas.titleFont.drawBuffer(MainCanvas.screen, x + 44, y, 0);
            }
            y += MainCanvas.rowSpacing;
        }
        drawGround();
        // Bit 0x4 scrolls back down by half the frame time, capped at 208. Otherwise the list
        // drifts up by frameTime / 32 rounded up (40 ms gives 2 px), or by half the frame time
        // with bit 0x10.
        if ((MainCanvas.inputMask & 0x4) != 0) {
            MainCanvas.scrollY = Math.min(208, MainCanvas.scrollY + (Resources.frameTime >> 1));
        }
        else {
            MainCanvas.scrollY -= (((MainCanvas.inputMask & 0x10) != 0) ? (Resources.frameTime >> 1) : ((Resources.frameTime + 31) >> 5));
        }
        // Leaves through screen 59, which changeScreen replaces with pickNextScreen's choice.
        if (!isAnimating() && (rowCount == 0 || (MainCanvas.inputMask & 0x600000) != 0)) {
            MainCanvas.pendingCommand = 0;
            MainCanvas.inputMask = 0;
            goToScreen(59);
        }
    }

    /**
     * The logo is shown for 1500 ms; pendingScreen is cleared so no earlier request runs during
     * the splash.
     */
    public static final void loadLogo() {
        MainCanvas.logoImage = Sprite.createSprite("/logo.png");
        MainCanvas.splashTimer = 1500;
        MainCanvas.pendingScreen = 0;
    }

    /**
     * Counts down by frame time, then frees the logo and moves to the title screen (81).
     */
    public static final void drawLogo() {
        clearScreen();
        if (MainCanvas.logoImage == null) {
            return;
        }
        MainCanvas.logoImage.draw(MainCanvas.screen);
        MainCanvas.splashTimer -= Resources.frameTime;
        if (MainCanvas.splashTimer < 0) {
            MainCanvas.logoImage.dispose();
            MainCanvas.logoImage = null;
            goToScreen(81);
        }
    }

    /**
     * The 2000 ms title time includes the image load: if loading took 300 ms, 1700 ms remain. At
     * least 1 ms is kept so drawTitle still reaches the point where it requests the asset load.
     */
    public static final void loadTitle() {
        final int startMs = (int)System.currentTimeMillis();
        MainCanvas.titleImage = Sprite.createSprite("/title.png");
        MainCanvas.splashTimer = Math.max(1, 2000 - (int)System.currentTimeMillis() + startMs);
        MainCanvas.menuItems = null;
        beginSlideUp();
    }

    /**
     * When the timer runs out, pendingScreen is set to 1, and handleScreenChange runs
     * loadGameAssets outside drawing. Once pilotsImage exists and no transition runs, the screen
     * moves to 0. That check comes before the titleImage null check because loadGameAssets frees
     * the title image.
     */
    public static final void drawTitle() {
        if (MainCanvas.pilotsImage != null && MainCanvas.animState == 0) {
            goToScreen(0);
            return;
        }
        if (MainCanvas.titleImage == null) {
            return;
        }
        final int imageHeight = MainCanvas.titleImage.getHeight();
        final int y = imageHeight / 6;
        if (MainCanvas.animState != 0) {
            // While sliding, the image is cut into six horizontal strips, centred vertically, each
            // drawn at its own row offset.
            for (int i = 0, top = (208 - imageHeight) / 2; i < 6; ++i, top += y) {
                final int offset = getItemOffset(i);
                MainCanvas.titleImage.drawRegion(MainCanvas.screen, offset, top, 0, y * i, 176, y);
            }
        }
        else {
            MainCanvas.screen.setClip(0, 0, 176, 208);
            MainCanvas.titleImage.draw(MainCanvas.screen);
        }
        if (MainCanvas.splashTimer > 0) {
            MainCanvas.splashTimer -= Resources.frameTime;
            if (MainCanvas.splashTimer <= 0) {
                MainCanvas.splashTimer = 0;
                MainCanvas.pendingScreen = 1;
            }
        }
    }

    /**
     * vars[0] == 0 turns sound off. 1 keeps track 0 looping, starting it only when nothing plays.
     * 2 stops all sound, but only when track 0 is the one playing.
     */
    public static final void updateSound() {
        SoundManager.setEnabled(MenuItem.vars[0] != 0);
        if (MenuItem.vars[0] == 1) {
            if (!SoundManager.isPlaying()) {
                SoundManager.play(0, true);
            }
        }
        else if (MenuItem.vars[0] == 2 && SoundManager.getPlayingIndex() == 0) {
            SoundManager.stopAll();
        }
    }

    /**
     * Frees the title image, then builds the four bitmap fonts, each with a width table whose
     * entries line up with its character string: 43 for the title font, 60 for the body font. Then
     * it loads text and menus. The sprite cache is cleared before and after.
     */
    public static final void loadGameAssets() {
        Sprite.beginBatch(0);
        Sprite.setFrameRate(35);
        Sprite.clearCache();
        MainCanvas.titleImage.dispose();
        MainCanvas.titleImage = null;
        SoundManager.loadPlayers(1, 5);
        MainCanvas.titleFont = new BitmapFont(MainCanvas.titleFontWidths, "ABCÇDEFGHIİJKLMNOÖPQRSŞTUÜVWXYZ0123456789/.", -1);
        MainCanvas.titleFont.defaultWidth = MainCanvas.titleFont.charWidth('.');
        MainCanvas.bodyFont = new BitmapFont(MainCanvas.bodyFontWidths, "ABCÇDEFGĞHIİJKLMNOÖPQRSŞTUÜVWXYZ0123456789.,:;!?()<>/*-&\\_'\"", 0);
        final Sprite sheet0 = Sprite.createSprite("/menu1.png");
        MainCanvas.bodyFont.setSheet(sheet0);
        final Sprite fontSheet = Sprite.createSprite("/hud1.png");
        MainCanvas.clockFont = new BitmapFont(MainCanvas.clockFontWidths, "0123456789:", -2);
        final Sprite sheet2 = Sprite.createSprite("/menu2.png");
        MainCanvas.titleFont.setSheet(sheet2);
        MainCanvas.clockFont.setSheet(fontSheet);
        MainCanvas.numberFont = new BitmapFont(MainCanvas.numberFontWidths, "0123456789", -1);
        final Sprite sheet3 = Sprite.createSprite("/hud2.png");
        MainCanvas.numberFont.setSheet(sheet3);
        MenuItem.loadPool("/text");
        // defaultsApplied tells loadMenus whether the stats were freshly defaulted.
        MainCanvas.menuTables = MenuItem.loadMenus("/menus_en", MainCanvas.defaultsApplied);
        initMenuScreen();
        Sprite.clearCache();
        updateSound();
    }

    /**
     * A team's points are the sum of its two drivers' points at vars[20 + driver]; team 3 reads
     * vars[26] + vars[27].
     */
    public static final int getTeamPoints(final int team) {
        return MenuItem.vars[20 + 2 * team] + MenuItem.vars[20 + 2 * team + 1];
    }

    /**
     * Builds the driver list from slotOrder (team slotOrder[i / 2], seat i & 1) and sorts it high
     * to low by points, swapping only when one driver has strictly fewer. Returns the 0-based
     * position of the player's driver vars[51], or -1 if absent. The sorted list stays in
     * rankedSlots.
     */
    public static final int rankDrivers() {
        for (int i = 0; i < MainCanvas.slotCount; ++i) {
            final int team = MainCanvas.slotOrder[i / 2];
            MainCanvas.rankedSlots[i] = 2 * team + (i & 0x1);
        }
        for (int i = 0; i < MainCanvas.slotCount - 1; ++i) {
            for (int j = i + 1; j < MainCanvas.slotCount; ++j) {
                final int a = MainCanvas.rankedSlots[i];
                final int b = MainCanvas.rankedSlots[j];
                if (MenuItem.vars[20 + a] < MenuItem.vars[20 + b]) {
                    MainCanvas.rankedSlots[i] = b;
                    MainCanvas.rankedSlots[j] = a;
                }
            }
        }
        for (int i = MainCanvas.slotCount; i-- > 0;) {
            if (MainCanvas.rankedSlots[i] == MenuItem.vars[51]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sorts the first slotCount / 2 teams of slotOrder by team points. It returns the position of
     * slotOrder[0], the player's team, and leaves the order in sortedSlots.
     */
    public static final int rankTeams() {
        for (int i = 0; i < MainCanvas.slotOrder.length; ++i) {
            MainCanvas.sortedSlots[i] = MainCanvas.slotOrder[i];
        }
        for (int i = 0; i < MainCanvas.slotCount / 2 - 1; ++i) {
            for (int j = i + 1; j < MainCanvas.slotCount / 2; ++j) {
                final int a = MainCanvas.sortedSlots[i];
                final int b = MainCanvas.sortedSlots[j];
                if (getTeamPoints(a) < getTeamPoints(b)) {
                    MainCanvas.sortedSlots[i] = b;
                    MainCanvas.sortedSlots[j] = a;
                }
            }
        }
        for (int i = MainCanvas.slotCount / 2; i-- > 0;) {
            if (MainCanvas.sortedSlots[i] == MainCanvas.slotOrder[0]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tiles the strip across the full width along the top and bottom edges.
     */
    public static final void drawGround() {
        final int bottomY = 208 - MainCanvas.tileStrip.getHeight();
        for (int x = 0; x < 176; x += MainCanvas.tileStrip.getWidth()) {
            MainCanvas.tileStrip.drawTopLeft(MainCanvas.screen, x, 0);
            MainCanvas.tileStrip.drawTopLeft(MainCanvas.screen, x, bottomY);
        }
    }

    /**
     * Centres backImage1 on a black, fully unclipped screen and adds the ground strips;
     * drawBackdrop uses backImage2 and no strips.
     */
    public static void drawBackground() {
        MainCanvas.screen.setClip(0, 0, 176, 208);
        MainCanvas.screen.setColor(0);
        MainCanvas.screen.fillRect(0, 0, 176, 208);
        if (MainCanvas.backImage1 != null && !MainCanvas.backImage1.isHidden()) {
            MainCanvas.backImage1.draw(MainCanvas.screen, 88, 104);
        }
        drawGround();
    }

    public static final void drawBackdrop() {
        MainCanvas.screen.setColor(0);
        MainCanvas.screen.fillRect(0, 0, 176, 208);
        if (MainCanvas.backImage2 != null && !MainCanvas.backImage2.isHidden()) {
            MainCanvas.backImage2.draw(MainCanvas.screen, 88, 104);
        }
    }

    /**
     * During a transition, each row gets its own offset through MenuItem.offsetX. An open dialog
     * is drawn last, over the rows.
     */
    public static final void drawMenuItems() {
        if (MainCanvas.menuItems == null) {
            return;
        }
        if (!isAnimating()) {
            MenuItem.offsetX = 0;
        }
        for (int i = 0; i < MainCanvas.menuItems.length; ++i) {
            if (isAnimating()) {
                MenuItem.offsetX = getItemOffset(i);
            }
            MainCanvas.menuItems[i].draw(MainCanvas.screen, (i == MainCanvas.selectedIndex) ? 1 : 0);
        }
        if (MainCanvas.selectedItem != null) {
            MainCanvas.selectedItem.drawDialog(MainCanvas.screen);
        }
    }

    /**
     * Frame 0 is clipped to filledWidth = progress * width / 100 and frame 1 to the rest; progress
     * 40 with width 150 gives 60 px filled. The clip is then reset so the label above is not cut.
     */
    public static final void drawLoadingBar(final Graphics graphics) {
        final Sprite sprite = MainCanvas.loadingBarSprite;
        if (sprite == null || sprite.isHidden() || graphics == null) {
            return;
        }
        final int frameWidth = sprite.getFrameWidth(0);
        final int frameHeight = sprite.getFrameHeight(0);
        final int x = (176 - frameWidth) / 2;
        final int y = 208 - sprite.getFrameHeight(0) - 3;
        // loading bar: filled frame up to the current percentage, empty frame for the rest
        final int filledWidth = Sprite.getProgress() * frameWidth / 100;
        graphics.setClip(x, y, filledWidth, frameHeight);
        sprite.drawFrame(graphics, 0, x, y);
        graphics.setClip(x + filledWidth, y, frameWidth - filledWidth, frameHeight);
        sprite.drawFrame(graphics, 1, x, y);
        graphics.setClip(0, 0, 176, 208);
        MainCanvas.titleFont.drawText(graphics, MenuItem.labels[24], 88, y - 2, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Runs the work requested through pendingScreen, then clears it so the work happens only once.
     */
    public static final void handleScreenChange() {
        switch (MainCanvas.pendingScreen) {
            case 0: {
                return;
            }
            case 1: {
                loadGameAssets();
                break;
            }
            case 2: {
                RaceScene.startRace();
                break;
            }
        }
        MainCanvas.pendingScreen = 0;
    }

    public static final void updateRace() {
        if (MainCanvas.currentScreen == 70) {
            RaceScene.updateGame();
        }
    }

    /**
     * While sprites load, only the loading bar is drawn, so transitions and input wait. Otherwise
     * the order is: transition step, screen content, menu rows, input, then the columns on top of
     * everything.
     */
    public static final void paint() {
        if (Sprite.loading) {
            drawLoadingBar(MainCanvas.screen);
            return;
        }
        updateAnimation(Resources.frameTime);
        switch (MainCanvas.currentScreen) {
            case 3: {
                SoundManager.setEnabled(MenuItem.vars[0] != 0);
                drawBackdrop();
                updateSound();
                break;
            }
            case 81: {
                drawTitle();
                break;
            }
            case 80: {
                drawLogo();
                break;
            }
            case 0: {
                drawBackground();
                // With cheats on, input bit 0x80000 on screen 0 sets up a 20-car, 3-lap race in
                // the rain on the stored team and track, then goes to screen 73.
                if (RaceScene.cheatsEnabled && (MainCanvas.inputMask & 0x80000) != 0) {
                    MainCanvas.pendingCommand = 0;
                    MainCanvas.inputMask = 0;
                    MainCanvas.gameMode = 0;
                    RaceScene.carCount = 20;
                    RaceScene.lapCount = 3;
                    RaceScene.rainEnabled = true;
                    MainCanvas.slotCount = 20;
                    pickTeams(0);
                    MainCanvas.selectedTeam = MenuItem.vars[5];
                    RaceScene.selectedTrack = MenuItem.vars[6];
                    RaceScene.loadTrack(RaceScene.selectedTrack);
                    RaceScene.buildMinimap();
                    goToScreen(73);
                    break;
                }
                break;
            }
            case 64: {
                drawBackdrop();
                drawHelpPage();
                break;
            }
            case 1: {
                drawBackground();
                break;
            }
            case 10:
            case 22: {
                drawBackground();
                break;
            }
            case 2: {
                drawBackground();
                break;
            }
            case 6: {
                drawBackground();
                // The car sprite is chosen by the player's team (slot / 2); without one, the pilot
                // is drawn centred instead.
                int selectX = (animState != 0) ? getItemOffset(0) : 0;
                int playerSlot = MenuItem.vars[51];
                MainCanvas.selectedCar = RaceScene.carSprites[playerSlot / 2];
                if (MainCanvas.selectedCar != null) {
                    drawPilot(playerSlot, selectX + 44, 20, true);
                    MainCanvas.selectedCar.drawFrameCentered(MainCanvas.screen, 0, selectX + 132, 41);
                }
                else {
                    drawPilot(playerSlot, selectX + 88, 20, true);
                }
                break;
            }
            // Redraws the team stats for vars[40] and picks new random rivals every frame, writing
            // the team order back to vars[40..]. Entry 0 is the chosen team itself.
            case 4: {
                drawBackdrop();
                drawTeamPanel(40);
                MainCanvas.slotCount = RaceScene.teamCodes.length * 2;
                pickTeams(MenuItem.vars[40]);
                for (int i = 0; i < MainCanvas.slotCount / 2; ++i) {
                    MenuItem.vars[40 + i] = MainCanvas.slotOrder[i];
                }
                break;
            }
            case 15: {
                drawBackdrop();
                drawTeamPanel(5);
                break;
            }
            case 8: {
                // Screen 8 uses every team; drawTrackMap shows the track chosen in vars[6].
                MainCanvas.slotCount = RaceScene.teamStats.length * 2;
                MainCanvas.selectedTeam = MenuItem.vars[5];
                drawBackdrop();
                drawTrackMap(31);
                break;
            }
            case 11: {
                MainCanvas.slotCount = RaceScene.teamCodes.length * 2;
                MainCanvas.selectedTeam = MenuItem.vars[40];
                drawBackdrop();
                drawNextTrack();
                break;
            }
            case 14: {
                drawBackdrop();
                drawConfirm();
                break;
            }
            case 9: {
                drawBackdrop();
                break;
            }
            case 52: {
                drawBackdrop();
                // After five keys are defined, the bindings are saved and the earlier screen is
                // restored before switching to screen 3, so screen 3 records that screen as
                // previousScreen.
                if (MainCanvas.keysDefined == 5) {
                    saveStats();
                    MainCanvas.currentScreen = MainCanvas.previousScreen;
                    changeScreen(3);
                    break;
                }
                drawKeyPrompt();
                break;
            }
            case 51: {
                // Saves and unpauses on every frame this screen is shown.
                saveStats();
                Resources.paused = false;
                break;
            }
            case 7: {
                drawBackdrop();
                drawRanking();
                break;
            }
            case 70: {
                RaceScene.paintGame(MainCanvas.screen);
                break;
            }
            case 77: {
                drawResults();
                break;
            }
            case 78: {
                drawFinalStandings();
                break;
            }
            case 12:
            case 13: {
                drawBackdrop();
                drawRankingPage(MainCanvas.currentScreen - 12);
                break;
            }
            case 5: {
                drawBackdrop();
                break;
            }
        }
        // These screens show no menu rows.
        switch (MainCanvas.currentScreen) {
            case 51:
            case 52:
            case 70:
            case 77: {
                break;
            }
            default: {
                drawMenuItems();
                break;
            }
        }
        handleMenuInput();
        drawBars();
    }

    /**
     * Shows the prompt for the key being defined: keysDefined 0 to 4 selects labels 11 to 15. At
     * 5, paint leaves the screen before this runs.
     */
    public static final void drawKeyPrompt() {
        String keyLabel = "";
        if (MainCanvas.keysDefined == 0) {
            keyLabel = MenuItem.labels[11];
        }
        else if (MainCanvas.keysDefined == 1) {
            keyLabel = MenuItem.labels[12];
        }
        else if (MainCanvas.keysDefined == 2) {
            keyLabel = MenuItem.labels[13];
        }
        else if (MainCanvas.keysDefined == 3) {
            keyLabel = MenuItem.labels[14];
        }
        else if (MainCanvas.keysDefined == 4) {
            keyLabel = MenuItem.labels[15];
        }
        MainCanvas.titleFont.drawText(MainCanvas.screen, MenuItem.labels[16], 88, 83, Graphics.HCENTER);
        MainCanvas.titleFont.drawText(MainCanvas.screen, keyLabel, 88, 124, Graphics.HCENTER);
    }

    /**
     * Pages come from MenuItem.texts, one line every 10 px. Arrows appear only when a previous or
     * next page exists. Input is ignored while rows slide.
     */
    public static final void drawHelpPage() {
        final int offset = getItemOffset(0);
        int n = 0;
        int y = 31;
        final int x = offset + 17;
        final int linesOnPage = MenuItem.texts[MainCanvas.helpPage].length;
        final int pageTotal = MenuItem.texts.length - 1;
        MainCanvas.titleFont.drawText(MainCanvas.screen, MenuItem.labels[17], offset + 88, 4, Graphics.HCENTER);
        while (n < linesOnPage) {
            MainCanvas.bodyFont.drawText(MainCanvas.screen, MenuItem.texts[MainCanvas.helpPage][n], x, y, 0);
            y += 10;
            ++n;
        }
        if (MainCanvas.helpPage != 0) {
            MainCanvas.navArrows.drawFrame(MainCanvas.screen, 0, offset + 8, 182);
        }
        if (MainCanvas.helpPage != pageTotal) {
            MainCanvas.navArrows.drawFrame(MainCanvas.screen, 1, offset + 167 - MainCanvas.navArrows.getFrameWidth(0), 182);
        }
        // Five presses of bit 0x100000 turn cheats on; the counter resets on entering screen 64.
        if (MainCanvas.cheatPresses >= 5) {
            RaceScene.cheatsEnabled = true;
            MainCanvas.titleFont.drawText(MainCanvas.screen, "CHEAT", 88, 208, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (MainCanvas.isAnimating()) {
            return;
        }
        if ((MainCanvas.inputMask & 0x1) != 0) {
            MainCanvas.pendingCommand = 0;
            MainCanvas.inputMask = 0;
            // Page flips are clamped to 0 through pageTotal, the last page index.
            if (--MainCanvas.helpPage < 0) {
                MainCanvas.helpPage = 0;
            }
        }
        if ((MainCanvas.inputMask & 0x2) != 0) {
            MainCanvas.pendingCommand = 0;
            MainCanvas.inputMask = 0;
            if (++MainCanvas.helpPage >= pageTotal) {
                MainCanvas.helpPage = pageTotal;
            }
        }
        if ((MainCanvas.inputMask & 0x10) != 0 || (MainCanvas.inputMask & 0x600000) != 0) {
            goToScreen(0);
        }
        if ((MainCanvas.inputMask & 0x100000) != 0) {
            MainCanvas.pendingCommand = 0;
            MainCanvas.inputMask = 0;
            ++MainCanvas.cheatPresses;
        }
    }

    /**
     * Reloads the track only when vars[6] differs from RaceScene.selectedTrack; changeScreen sets
     * selectedTrack to -1 on screens 8 and 11 to force a reload. The minimap is centred and
     * clipped to its own size.
     */
    public static final void drawTrackMap(final int y) {
        if (MenuItem.vars[6] != RaceScene.selectedTrack) {
            RaceScene.selectedTrack = MenuItem.vars[6];
            RaceScene.loadTrack(RaceScene.selectedTrack);
            RaceScene.buildMinimap();
        }
        final int x = 88 - RaceScene.minimapWidth / 2 + getItemOffset(0);
        MainCanvas.screen.setClip(x, y, RaceScene.minimapWidth, RaceScene.minimapHeight);
        RaceScene.minimapSprite.drawTopLeft(MainCanvas.screen, x, y);
        MainCanvas.screen.setClip(0, 0, 176, 208);
        RaceScene.drawMinimapMarker(MainCanvas.screen, x, y);
    }

    /**
     * The track name is names[vars[9] - 1], the same index changeScreen puts in vars[6] on
     * entering screen 11.
     */
    public static final void drawNextTrack() {
        drawTrackMap(10);
        MainCanvas.titleFont.setText(MenuItem.names[MenuItem.vars[9] - 1]);
        final int x = getItemOffset(0) + 88;
        MainCanvas.titleFont.drawBuffer(MainCanvas.screen, x, 6 + RaceScene.minimapSprite.getHeight() + 2, Graphics.HCENTER);
    }

    /**
     * Draws five empty segments, then fill filled segments over them; fill 3 gives three filled
     * and two empty.
     */
    public static final void drawBarGauge(final int fill, final int x, final int y) {
        final int sw = MainCanvas.barSprite.getFrameWidth(0);
        for (int i = 0; i < 5; ++i) {
            MainCanvas.barSprite.drawFrame(MainCanvas.screen, 0, x + i * sw, y);
        }
        for (int i = 0; i < fill; ++i) {
            MainCanvas.barSprite.drawFrame(MainCanvas.screen, 1, x + i * sw, y);
        }
    }

    /**
     * Puts teamIndex first and the player's two drivers first in slotSequence. Then it draws
     * distinct random teams for the other slotCount / 2 - 1 places, tracking used teams in a bit
     * mask. The retry loop can only finish if slotCount / 2 is at most the number of teams.
     */
    public static final void pickTeams(final int teamIndex) {
        MainCanvas.slotOrder[0] = teamIndex;
        MainCanvas.slotSequence[0] = MenuItem.vars[51];
        MainCanvas.slotSequence[1] = MenuItem.vars[52];
        int mask = 1 << teamIndex;
        int teamId = 0;
        // pick distinct random teams for the remaining slots
        for (int i = 1; i < MainCanvas.slotCount / 2; ++i) {
            do {
                teamId = nextRandomBelow(RaceScene.teamStats.length);
            } while ((mask & 1 << teamId) != 0);
            MainCanvas.slotOrder[i] = teamId;
            MainCanvas.slotSequence[2 * i + 0] = 2 * teamId + 0;
            MainCanvas.slotSequence[2 * i + 1] = 2 * teamId + 1;
            mask |= 1 << teamId;
        }
    }

    /**
     * Shows five stat labels with gauges read from teamStats[team][1..5], plus both of the team's
     * pilots.
     */
    public static final void drawTeamPanel(final int varIndex) {
        final int team = MenuItem.vars[varIndex];
        final int offset = getItemOffset(0);
        MainCanvas.bodyFont.drawText(MainCanvas.screen, MenuItem.labels[0], offset + 88, 4, Graphics.HCENTER);
        MainCanvas.screen.setColor(0xFFFFFF);
        MainCanvas.bodyFont.drawText(MainCanvas.screen, MenuItem.labels[2], offset + 17, 104, 0);
        MainCanvas.bodyFont.drawText(MainCanvas.screen, MenuItem.labels[3], offset + 17, 114, 0);
        MainCanvas.bodyFont.drawText(MainCanvas.screen, MenuItem.labels[4], offset + 17, 124, 0);
        MainCanvas.bodyFont.drawText(MainCanvas.screen, MenuItem.labels[5], offset + 17, 135, 0);
        MainCanvas.bodyFont.drawText(MainCanvas.screen, MenuItem.labels[6], offset + 17, 145, 0);
        final byte[] row = RaceScene.teamStats[team];
        drawPilot(2 * team + 0, offset + 35, 41, false);
        drawPilot(2 * team + 1, offset + 105, 41, false);
        final int valueX = offset + 105;
        drawBarGauge(row[1], valueX, 104);
        drawBarGauge(row[2], valueX, 114);
        drawBarGauge(row[3], valueX, 124);
        drawBarGauge(row[4], valueX, 135);
        drawBarGauge(row[5], valueX, 145);
    }

    /**
     * vars[54] picks the player's seat: 0 keeps driver 2 * team, 1 swaps the two. Example: team 4,
     * side 1 gives player 9 and teammate 8. These are written to vars[51] and vars[52] every frame
     * and read later by rankings and grid setup.
     */
    public static final void drawConfirm() {
        final int x = getItemOffset(0);
        final int team = MenuItem.vars[40];
        final int side = MenuItem.vars[54];
        int driver = MenuItem.vars[40] * 2;
        int teammate = driver + 1;
        if (side == 1) {
            ++driver;
            --teammate;
        }
        MenuItem.vars[51] = driver;
        MenuItem.vars[52] = teammate;
        MainCanvas.bodyFont.drawText(MainCanvas.screen, MenuItem.labels[1], x + 88, 20, Graphics.HCENTER);
        MainCanvas.bodyFont.drawText(MainCanvas.screen, RaceScene.driverNames[team][side], x + 88, 128, Graphics.HCENTER);
        MainCanvas.pilotsImage.drawSegment(MainCanvas.screen, driver, 5, 4, x + 70, 83);
    }

    /**
     * Lists teams in sortedSlots order, which rankTeams fills when screen 7 is entered, and
     * highlights the player's team.
     */
    public static final void drawRanking() {
        final int x = getItemOffset(0);
        MainCanvas.bodyFont.drawText(MainCanvas.screen, MenuItem.labels[7], x + 10, 10, 0);
        MainCanvas.bodyFont.drawText(MainCanvas.screen, MenuItem.labels[9], x + 39, 10, 0);
        MainCanvas.bodyFont.drawText(MainCanvas.screen, MenuItem.labels[10], x + 158, 10, Graphics.RIGHT);
        for (int row = 0, y = 31; row < MainCanvas.slotCount / 2; ++row, y += 10) {
            final int i = MainCanvas.sortedSlots[row];
            if (i == MenuItem.vars[40]) {
                MainCanvas.screen.setColor(64, 64, 255);
                MainCanvas.screen.fillRect(x, y, 176, 10);
            }
            MainCanvas.bodyFont.setText("").append(row + 1);
            MainCanvas.bodyFont.drawBuffer(MainCanvas.screen, x + 10, y, 0);
            final int points = getTeamPoints(i);
            MainCanvas.bodyFont.drawText(MainCanvas.screen, RaceScene.teamCodes[i], x + 39, y, 0);
            MainCanvas.bodyFont.setText("").append(points);
            MainCanvas.bodyFont.drawBuffer(MainCanvas.screen, x + 158, y, Graphics.RIGHT);
        }
    }

    /**
     * Ten drivers per page: page 0 shows rows 0 to 9, page 1 rows 10 to slotCount - 1. Reads
     * rankedSlots, which rankDrivers fills on entering screens 12 and 13.
     */
    public static final void drawRankingPage(final int pageIndex) {
        final int x = getItemOffset(0);
        MainCanvas.bodyFont.drawText(MainCanvas.screen, MenuItem.labels[7], x + 10, 10, 0);
        MainCanvas.bodyFont.drawText(MainCanvas.screen, MenuItem.labels[8], x + 39, 10, 0);
        MainCanvas.bodyFont.drawText(MainCanvas.screen, MenuItem.labels[10], x + 158, 10, Graphics.RIGHT);
        int y = 31;
        for (int i = 10 * pageIndex, end = Math.min(10 * (pageIndex + 1), slotCount); i < end; ++i, y += 10) {
            final int rankSlot = rankedSlots[i];
            if (rankSlot == MenuItem.vars[51]) {
                MainCanvas.screen.setColor(64, 64, 255);
                MainCanvas.screen.fillRect(x, y, 176, 10);
            }
            MainCanvas.bodyFont.setText("").append(i + 1);
            MainCanvas.bodyFont.drawBuffer(MainCanvas.screen, x + 10, y, 0);
            final int points = MenuItem.vars[20 + rankSlot];
            MainCanvas.bodyFont.drawText(MainCanvas.screen, RaceScene.driverNames[rankSlot >> 1][rankSlot & 0x1], x + 39, y, 0);
            MainCanvas.bodyFont.setText("").append(points);
            MainCanvas.bodyFont.drawBuffer(MainCanvas.screen, x + 158, y, Graphics.RIGHT);
        }
    }

    /**
     * Reads record 1 of the named store; a missing store or record yields null rather than an
     * exception.
     */
    public static final byte[] loadRecord(final String s) {
        try {
            RecordStore store;
            try {
                store = RecordStore.openRecordStore(s, false);
            }
            catch (Exception e) {
                return null;
            }
            final byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return record;
        }
        catch (Exception e2) {
            return null;
        }
    }

    /**
     * Overwrites record 1 in an existing store. If that fails, it opens or creates the store and
     * adds the data as a new record. It returns false only when that second attempt also fails.
     */
    public static final boolean saveRecord(final String s, final byte[] data) {
        try {
            RecordStore store;
            try {
                store = RecordStore.openRecordStore(s, false);
                store.setRecord(1, data, 0, data.length);
            }
            catch (Exception e) {
                store = RecordStore.openRecordStore(s, true);
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        }
        catch (Exception e2) {
            return false;
        }
    }

    // each value is stored as 3 little-endian bytes
    public static final boolean loadScores(final String key, final int[] dest) {
        // Returns false when no record exists. If the record is short, values past its end read 0
        // while the result is still true. Values range from 0 to 16777215; bytes 0, 0, 4 give
        // 262144.
        final byte[] raw = loadRecord(key);
        if (raw != null) {
            int i = 0;
            int offset = 0;
            while (i < dest.length) {
                int value = 0;
                if (offset + 3 <= raw.length) {
                    value = ((raw[offset + 0] & 0xFF) << 0 | (raw[offset + 1] & 0xFF) << 8 | (raw[offset + 2] & 0xFF) << 16);
                }
                dest[i++] = value;
                offset += 3;
            }
            return true;
        }
        return false;
    }

    public static final void saveScores(final String key, final int[] values) {
        // Only the low 24 bits of each value are stored, so a negative number reads back as a
        // large positive one: -1 returns as 16777215.
        final byte[] raw = new byte[values.length * 3];
        for (int i = 0; i < raw.length; i += 3) {
            final int v = values[i / 3];
            raw[i + 0] = (byte)(v & 0xFF);
            raw[i + 1] = (byte)(v >> 8 & 0xFF);
            raw[i + 2] = (byte)(v >> 16 & 0xFF);
        }
        saveRecord(key, raw);
    }

    public static final boolean canSelectItem(final int type) {
        // The low bit of type is ignored. Kinds 2 and 3 need a championship under way (vars[9]
        // neither 0 nor 100); kinds 4 and 5 need it finished (vars[9] == 100).
        final int kind = type & 0xFFFFFFFE;
        if (kind == 2) {
            return MenuItem.vars[9] != 0 && MenuItem.vars[9] != 100;
        }
        if (kind == 4) {
            return MenuItem.vars[9] == 100;
        }
        return true;
    }

    /**
     * Returns the index of the lowest set bit; a mask of 0 also returns 0, the same as bit 0.
     */
    public static final int firstSetBit(final int mask) {
        int bit = 0;
        for (int value = 1, i = 0; i < 32; ++i, ++bit, value <<= 1) {
            if ((mask & value) != 0) {
                return bit;
            }
        }
        return 0;
    }

    /**
     * Names the lowest set bit: mask 0x8 gives index 3, so "DOWN".
     */
    public static final String settingText(final int mask) {
        return MainCanvas.buttonNames[firstSetBit(mask)];
    }

    public static final int lowestBitMask(final int mask) {
        // Only bits 0 to 4 are checked first, then bits 9 to 18, and the lowest set bit is
        // returned as a mask. Example: 0x12 gives 0x2. Bits only outside these ranges give 0,
        // which the key-definition screen ignores.
        int nav = mask & 0x1F;
        if (nav != 0) {
            return 1 << firstSetBit(nav);
        }
        nav = (mask & 0x7FE00);
        if (nav != 0) {
            return 1 << firstSetBit(nav);
        }
        return 0;
    }

    // maps the configured key bindings to game control bits
    public static final int buildInputMask(final int pressed) {
        // Each binding maps to one control bit: vars[12] to 0x1, vars[13] to 0x2, vars[11] to 0x4,
        // vars[15] to 0x8, and vars[14] to 0x10.
        int mask = 0;
        if ((pressed & MenuItem.vars[12]) != 0) {
            mask |= 0x1;
        }
        if ((pressed & MenuItem.vars[13]) != 0) {
            mask |= 0x2;
        }
        if ((pressed & MenuItem.vars[11]) != 0) {
            mask |= 0x4;
        }
        if ((pressed & MenuItem.vars[15]) != 0) {
            mask |= 0x8;
        }
        if ((pressed & MenuItem.vars[14]) != 0) {
            mask |= 0x10;
        }
        // vars[1] == 0 keeps bit 0x4 on at all times. The whole mask is 0 while RaceScene.paused
        // is non-zero.
        mask |= ((MenuItem.vars[1] == 0) ? 4 : 0);
        return (RaceScene.paused == 0) ? mask : 0;
    }

    public static final int pickNextScreen() {
        int next;
        // The checks run in order: a finished championship (vars[9] past trackCount in mode 1),
        // then raceState 1, then the game mode. Mode 1 also saves stats here.
        if (MenuItem.vars[9] > RaceScene.trackCount && MainCanvas.gameMode == 1) {
            next = 78;
        }
        else if (RaceScene.raceState == 1) {
            next = 75;
        }
        else if (MainCanvas.gameMode == 0) {
            next = 8;
        }
        else if (MainCanvas.gameMode == 1) {
            saveStats();
            next = 6;
        }
        else if (MainCanvas.gameMode == 2) {
            next = 20;
        }
        else {
            next = 0;
        }
        return next;
    }

    public static final void moveSelection(final int delta) {
        pendingCommand = 0;
        inputMask = 0;
        // Wraps around: with 5 rows, index 0 and delta -1 give (0 + 5 - 1) % 5 = 4. Adding the
        // length keeps the value non-negative for delta -1.
        selectedIndex = (selectedIndex + menuItems.length + delta) % menuItems.length;
    }

    public static final void handleMenuInput() {
        // No input is handled during transitions, so a key pressed while rows slide stays in
        // inputMask until they stop.
        if (isAnimating()) {
            return;
        }
        switch (currentScreen) {
            case 52: {
                // Stores one key per press; a key already bound is ignored, so the five bindings
                // stay distinct.
                final int key = lowestBitMask(inputMask);
                if (key != 0) {
                    pendingCommand = 0;
                    inputMask = 0;
                    for (int i = 0; i < keysDefined; ++i) {
                        if (MenuItem.vars[11 + i] == key) {
                            return;
                        }
                    }
                    MenuItem.vars[11 + keysDefined] = key;
                    ++keysDefined;
                }
                return;
            }
            case 70: {
                // Bits 0x600000 switch to screen 22 in mode 2 and to screen 10 otherwise. Unless
                // inputLocked is set, the race control bits come from buildInputMask.
                if ((inputMask & 0x600000) != 0) {
                    pendingCommand = 0;
                    inputMask = 0;
                    if (MainCanvas.gameMode == 2) {
                        changeScreen(22);
                    }
                    else {
                        changeScreen(10);
                    }
                }
                if (!MainCanvas.inputLocked) {
                    MainCanvas.gameKeys = buildInputMask(MainCanvas.inputMask);
                    break;
                }
                break;
            }
            default: {
                if (MainCanvas.menuItems == null) {
                    return;
                }
                if (MainCanvas.selectedItem == null) {
                    // Bit 0x400000 jumps to the last row; the other bit jumps to the
                    // second-to-last row if it is selectable. inputMask then becomes 0x10, so the
                    // activation branch below runs in the same call.
                    if ((MainCanvas.inputMask & 0x600000) != 0) {
                        if ((MainCanvas.inputMask & 0x400000) != 0) {
                            MainCanvas.selectedIndex = MainCanvas.menuItems.length - 1;
                        }
                        else if (MainCanvas.menuItems.length > 1 && MainCanvas.menuItems[MainCanvas.menuItems.length - 2].isSelectable()) {
                            MainCanvas.selectedIndex = MainCanvas.menuItems.length - 2;
                        }
                        MainCanvas.inputMask = 16;
                    }
                    final MenuItem item = MainCanvas.menuItems[MainCanvas.selectedIndex];
                    // Bits 0x4 and 0x8 always move the selection. Bits 0x1 and 0x2 move it only on
                    // selectable rows; on option rows they change the value instead.
                    if ((MainCanvas.inputMask & 0x4) != 0 || ((MainCanvas.inputMask & 0x1) != 0 && item.isSelectable())) {
                        moveSelection(-1);
                    }
                    else if ((MainCanvas.inputMask & 0x8) != 0 || ((MainCanvas.inputMask & 0x2) != 0 && item.isSelectable())) {
                        moveSelection(1);
                    }
                    else if ((MainCanvas.inputMask & 0x10) != 0) {
                        MainCanvas.pendingCommand = 0;
                        MainCanvas.inputMask = 0;
                        // A dialog row opens its dialog only when canSelectItem allows its
                        // showMode; otherwise it acts as a plain link to targetScreen.
                        if (item.isDialog()) {
                            if (canSelectItem(item.showMode)) {
                                MainCanvas.selectedItem = item;
                            }
                            else {
                                goToScreen(item.targetScreen);
                            }
                        }
                        else {
                            goToScreen(item.targetScreen);
                        }
                    }
                    else if ((MainCanvas.inputMask & 0x1) != 0 && item.isOption()) {
                        MainCanvas.pendingCommand = 0;
                        MainCanvas.inputMask = 0;
                        item.moveSelection(-1);
                    }
                    else if ((MainCanvas.inputMask & 0x2) != 0 && item.isOption()) {
                        MainCanvas.pendingCommand = 0;
                        MainCanvas.inputMask = 0;
                        item.moveSelection(1);
                    }
                }
                else if ((MainCanvas.inputMask & 0x200000) != 0 || (MainCanvas.inputMask & 0x10) != 0) {
                    runMenuAction(MainCanvas.selectedItem.yesAction);
                    MainCanvas.pendingCommand = 0;
                    MainCanvas.inputMask = 0;
                }
                else if ((MainCanvas.inputMask & 0x400000) != 0) {
                    runMenuAction(MainCanvas.selectedItem.noAction);
                    MainCanvas.pendingCommand = 0;
                    MainCanvas.inputMask = 0;
                }
            }
        }
    }

    public static final void goToScreen(final int screenId) {
        // Ignores negative ids. Records nextScreen and chooses how to leave: screens in the first
        // list switch at once, others close columns or slide rows out. The end of the transition
        // calls changeScreen(nextScreen).
        if (screenId < 0) {
            return;
        }
        MainCanvas.nextScreen = screenId;
        switch (MainCanvas.currentScreen) {
            case -1:
            case 2:
            case 19:
            case 52:
            case 55:
            case 56:
            case 57:
            case 76:
            case 80: {
                changeScreen(screenId);
                break;
            }
            case 9:
            case 11:
            case 59:
            case 70:
            case 77:
            case 78:
            case 81: {
                beginPanelHide();
                break;
            }
            default: {
                beginSlideDown();
                break;
            }
        }
    }

    public static final void changeScreen(int screenId) {
        if (screenId < 0) {
            return;
        }
        // The first switch redirects or finishes early for a few ids; any exception thrown inside
        // it is dropped.
        resetItems();
        try {
            switch (screenId) {
                case 6: {
                    // Screen 6 before any race has run (vars[9] == 0) becomes screen 4 instead.
                    if (MenuItem.vars[9] == 0) {
                        screenId = 4;
                        break;
                    }
                    break;
                }
                case 59: {
                    MainCanvas.currentScreen = pickNextScreen();
                    screenId = MainCanvas.currentScreen;
                    break;
                }
                case 50:
                case 54: {
                    if (screenId == 50) {
                        saveStats();
                    }
                    // Returns to the earlier screen's menu with previousScreen unchanged; id 50
                    // also saves.
                    MainCanvas.currentScreen = MainCanvas.previousScreen;
                    final MenuItem[] menuItems = MainCanvas.menuTables[MainCanvas.currentScreen];
                    MainCanvas.menuItems = menuItems;
                    MainCanvas.selectedIndex = 0;
                    return;
                }
                case 52: {
                    // Restarts key definition at the first key.
                    MainCanvas.currentScreen = screenId;
                    MainCanvas.keysDefined = 0;
                    return;
                }
            }
        }
        catch (Exception ex) {}
        MainCanvas.previousScreen = MainCanvas.currentScreen;
        MainCanvas.currentScreen = screenId;
        MainCanvas.selectedIndex = 0;
        // Only ids below 18 have menu tables; screens 3, 10 and 22 skip initMenuScreen.
        if (MainCanvas.currentScreen < 18) {
            if (MainCanvas.currentScreen != 3 && MainCanvas.currentScreen != 10 && MainCanvas.currentScreen != 22) {
                initMenuScreen();
            }
            MainCanvas.menuItems = MainCanvas.menuTables[MainCanvas.currentScreen];
        }
        else {
            MainCanvas.menuItems = null;
        }
        updateSound();
        switch (MainCanvas.currentScreen) {
            case 6: {
                // Copies the team order from vars[40..] into slotOrder and slotSequence, then puts
                // the player's and teammate's drivers from vars[51] and vars[52] at the first two
                // entries.
                MainCanvas.gameMode = 1;
                MainCanvas.slotCount = RaceScene.teamCodes.length * 2;
                for (int i = 0; i < MainCanvas.slotCount / 2; ++i) {
                    MainCanvas.slotOrder[i] = MenuItem.vars[40 + i];
                    MainCanvas.slotSequence[2 * i + 0] = 2 * MainCanvas.slotOrder[i] + 0;
                    MainCanvas.slotSequence[2 * i + 1] = 2 * MainCanvas.slotOrder[i] + 1;
                }
                MainCanvas.slotSequence[0] = MenuItem.vars[51];
                MainCanvas.slotSequence[1] = MenuItem.vars[52];
                break;
            }
            case 2: {
                MainCanvas.gameMode = 2;
                // A fixed seed gives mode 2 the same random sequence each time.
                randomSeed(-1426137394);
                break;
            }
            case 4: {
                RaceScene.gameMode = 0;
                // Clears every driver's points, sets the race counter to 1 and clears the lap time
                // sum.
                for (int i = 0; i < RaceScene.teamStats.length * 2; ++i) {
                    MenuItem.vars[20 + i] = 0;
                }
                MenuItem.vars[9] = 1;
                MenuItem.vars[55] = 0;
                break;
            }
            case 7: {
                rankTeams();
                break;
            }
            case 71:
            case 72:
            case 73:
            case 74:
            case 75: {
                // Race setup for screens 71 to 75. It falls through into case 70, so pendingScreen
                // = 2 asks handleScreenChange to start the race.
                RaceScene.resetCars();
                if (MainCanvas.currentScreen == 74) {
                    RaceScene.addPlayerCar(MainCanvas.slotSequence[0]);
                    RaceScene.lapCount = 1;
                    RaceScene.rainEnabled = ((nextRandom() & 0x1) != 0);
                }
                else {
                    // The grid is capped at 20. The player starts at a random slot on 72, at the
                    // previous rank on 75, and last (slotCount - 1) otherwise. Other slots take
                    // random unused entries of slotSequence; usedMask starts with bit 0, so the
                    // player's entry is never added twice.
                    MainCanvas.slotCount = Math.min(20, MainCanvas.slotCount);
                    final int playerSlot = (MainCanvas.currentScreen == 72) ? nextRandomBelow(MainCanvas.slotCount) : ((MainCanvas.currentScreen == 75) ? RaceScene.playerCar.rank : (MainCanvas.slotCount - 1));
                    int usedMask = 1;
                    for (int i = 0; i < MainCanvas.slotCount; ++i) {
                        if (i == playerSlot) {
                            RaceScene.addPlayerCar(MainCanvas.slotSequence[0]);
                        }
                        else {
                            int pick;
                            for (pick = 0; (usedMask & 1 << pick) != 0; pick = nextRandomBelow(MainCanvas.slotCount)) {}
                            usedMask |= 1 << pick;
                            RaceScene.addCar(MainCanvas.slotSequence[pick]);
                        }
                    }
                    // Laps: 1 on screen 71, otherwise speedTable[vars[4]], one of 2, 3, 5 or 7.
                    // Rain: always on 73; otherwise vars[7] 0 means random, 1 rain, 2 none.
                    RaceScene.lapCount = ((MainCanvas.currentScreen == 71) ? 1 : MainCanvas.speedTable[MenuItem.vars[4]]);
                    RaceScene.rainEnabled = MainCanvas.currentScreen == 73 || ((((MenuItem.vars[7] == 0) ? (nextRandom() & 0x1) : (2 - MenuItem.vars[7])) != 0));
                }
                // raceState is 2 on screen 74, 1 on 71 and 0 otherwise; initResults awards points
                // only when it is 0.
                RaceScene.raceState = ((MainCanvas.currentScreen == 74) ? 2 : ((MainCanvas.currentScreen == 71) ? 1 : 0));
                if (RaceScene.gameMode == 0 && MainCanvas.gameMode == 1 && MainCanvas.currentScreen != 71 && MainCanvas.currentScreen != 74) {
                    RaceScene.gameMode = 1;
                }
                MainCanvas.currentScreen = 70;
            }
            case 70: {
                MainCanvas.pendingScreen = 2;
                break;
            }
            case 76: {
                // Returns to the running race on screen 70 without setting up a new one.
                MainCanvas.currentScreen = 70;
                break;
            }
            case 8: {
                RaceScene.gameMode = 0;
                MenuItem.vars[6] = 0;
                RaceScene.selectedTrack = -1;
                MainCanvas.gameMode = 0;
                break;
            }
            case 12:
            case 13: {
                rankDrivers();
                break;
            }
            case 11: {
                MenuItem.vars[6] = MenuItem.vars[9] - 1;
                RaceScene.selectedTrack = -1;
                break;
            }
            case 14: {
                MenuItem.vars[54] = 0;
                break;
            }
            case 15: {
                RaceScene.gameMode = 0;
                break;
            }
            case 80: {
                loadLogo();
                break;
            }
            case 81: {
                loadTitle();
                break;
            }
            case 78: {
                initFinalStandings();
                break;
            }
            case 77: {
                initResults();
                break;
            }
            case 64: {
                MainCanvas.helpPage = 0;
                MainCanvas.cheatPresses = 0;
                break;
            }
            case 9: {
                // The first half of slotSequence holds seat 0 of each team and the second half
                // seat 1, with the player's team first in both halves. Example: slotCount 20, team
                // 3 puts 6 at entry 0 and 7 at entry 10.
                final int me = MenuItem.vars[5];
                final int half = MainCanvas.slotCount / 2;
                MainCanvas.slotSequence[0] = me * 2;
                MainCanvas.slotSequence[half] = me * 2 + 1;
                int usedMask = 1 << me;
                int slot = 0;
                for (int i = 1; i < half; ++i) {
                    do {
                        slot = nextRandomBelow(RaceScene.teamStats.length);
                    } while ((usedMask & 1 << slot) != 0);
                    MainCanvas.slotSequence[i] = 2 * slot + 0;
                    MainCanvas.slotSequence[i + half] = 2 * slot + 1;
                    usedMask |= 1 << slot;
                }
                break;
            }
            case 10: {
                MainCanvas.menuItems = MainCanvas.menuTables[10];
                // The third row's label depends on whether raceState is 2.
                MainCanvas.menuItems[2].label = ((RaceScene.raceState == 2) ? MenuItem.labels[31] : MenuItem.labels[30]);
                break;
            }
        }
    }

    /**
     * Runs a dialog action code; unknown codes do nothing, and every call closes the dialog.
     */
    public static final void runMenuAction(final int action) {
        switch (action) {
            case 10: {
                if (MainCanvas.gameMode == 0) {
                    goToScreen(1);
                    break;
                }
                if (MainCanvas.gameMode == 1) {
                    goToScreen(6);
                    break;
                }
                goToScreen(0);
                break;
            }
            case 2: {
                goToScreen(6);
                break;
            }
            case 9: {
                goToScreen(4);
                break;
            }
            case 11: {
                saveStats();
                goToScreen(0);
                break;
            }
            case 6: {
                goToScreen(0);
                break;
            }
            case 7: {
                saveStats();
                break;
            }
            case 13: {
                goToScreen(pickNextScreen());
                break;
            }
            case 8: {
                Resources.paused = false;
                break;
            }
            case 1: {
                applyDefaultValues();
                saveStats();
                break;
            }
        }
        MainCanvas.selectedItem = null;
    }

    public static void randomSeed(final int seed) {
        // Also resets the call counter kept by nextRandom.
        MainCanvas.random.setSeed(seed);
        randomCalls = 0;
    }

    public static int randomRangeAlt(final int min, final int max) {
        // Uses a separate generator that randomSeed leaves alone, so these draws do not shift the
        // seeded sequence. The range is inclusive.
        return min + (MainCanvas.altRandom.nextInt() & 0xFFFF) % (max + 1 - min);
    }

    public static int nextRandom() {
        // Keeps the low 16 bits, giving 0 to 65535.
        final int value = MainCanvas.random.nextInt() & 0xFFFF;
        ++randomCalls;
        return value;
    }

    public static int nextRandomBelow(final int bound) {
        // Modulo of a 16-bit draw, so bound must be positive; 0 throws ArithmeticException.
        return nextRandom() % bound;
    }

    public static int randomRange(final int min, final int max) {
        // The range is inclusive: (3, 5) gives 3 + r % 3, so 3 to 5.
        return min + nextRandom() % (max + 1 - min);
    }

    public static int clampValue(final int value, final int min, final int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    // angle in 256 steps per full turn, looked up from the arc table
    public static int angleOf(final int x, final int y) {
        // isqrt returns 16 times the square root of its input, so r is about sqrt(x * x + y * y).
        // idx = |x| * 256 / r lies between 0 and 256. Example: x 300, y 400 gives isqrt(976) = 499
        // and idx 153.
        final int r = isqrt(x * x + y * y >> 8);
        if (r == 0) {
            return 0;
        }
        final int idx = Math.abs((x << 8) / r);
        if (idx >= MainCanvas.atanTable.length) {
            return 0;
        }
        // Table entries are divided by 4, then mapped to the quadrant from the signs of x and y.
        final int angle = MainCanvas.atanTable[idx] / 4;
        if (y >= 0) {
            if (x >= 0) {
                return angle;
            }
            return 128 - angle;
        }
        else {
            if (x >= 0) {
                return 256 - angle;
            }
            return 128 + angle;
        }
    }

    // square root of (r << 8) by a fixed number of Newton steps
    public static int isqrt(final int r) {
        // Returns 16 * sqrt(r) after a fixed eight Newton steps from (r + 256) / 2, with no
        // convergence test. Example: r 4, n 1024 goes 130, 68, 41, 32, 32, so the result is 32.
        final long x = r;
        final long n = x << 8;
        if (x == 0L) {
            return 0;
        }
        long a = x + n / x >> 1;
        a = a + n / a >> 1;
        a = a + n / a >> 1;
        a = a + n / a >> 1;
        a = a + n / a >> 1;
        a = a + n / a >> 1;
        a = a + n / a >> 1;
        return (int)(a + n / a >> 1);
    }

    public static final int signum(final int value) {
        if (value < 0) {
            return -1;
        }
        if (value > 0) {
            return 1;
        }
        return 0;
    }

    public static int angleDiff(final int a, final int b) {
        // Signed shortest step from a to b on a 256-step circle. Example: a 10, b 20 gives 10; a
        // 20, b 10 gives -10; a 250, b 10 gives 16, going forward across the wrap.
        final int delta = (a > b) ? (a - b) : (b - a);
        if (delta <= 128) {
            return (b > a) ? delta : (-delta);
        }
        final int d = 256 - delta;
        return (b > a) ? (-d) : d;
    }

    public static final void loadTables() {
        // The "/s" pack holds a header, then a count and shorts for the sin table, then a count
        // and ints narrowed to short for the arc table.
        Resources.openPack("/s");
        Resources.readHeader();
        final int sinLength = Resources.readCount();
        MainCanvas.sinTable = new short[sinLength];
        for (int i = 0; i < sinLength; ++i) {
            MainCanvas.sinTable[i] = Resources.readShort();
        }
        final int atanLength = Resources.readCount();
        MainCanvas.atanTable = new short[atanLength];
        for (int i = 0; i < atanLength; ++i) {
            MainCanvas.atanTable[i] = (short)Resources.readInt();
        }
        Resources.closePack();
    }

    static {
        MainCanvas.statusText = "";
        MainCanvas.auxState = 0;
        // -1 makes the first goToScreen switch at once, with no transition.
        MainCanvas.currentScreen = -1;
        MainCanvas.previousScreen = -1;
        MainCanvas.nextScreen = -1;
        MainCanvas.selectedItem = null;
        MainCanvas.selectedIndex = 0;
        MainCanvas.pendingScreen = 0;
        MainCanvas.defaultsApplied = false;
        pointTable = new byte[] { 10, 8, 6, 5, 4, 3, 2, 1, 0 };
        numberFontWidths = new byte[] { 15, 5, 15, 15, 16, 15, 16, 15, 15, 15 };
        clockFontWidths = new byte[] { 9, 4, 9, 9, 9, 9, 9, 9, 9, 9, 7 };
        titleFontWidths = new byte[] {
            8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
            8, 8, 8, 8, 9, 8, 8, 8, 8, 8,
            8, 8, 8, 8, 8, 8, 8, 9, 8, 8,
            8, 8, 4, 8, 8, 8, 8, 8, 8, 8,
            8, 8, 6
        };
        bodyFontWidths = new byte[] {
            6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
            2, 2, 6, 6, 6, 8, 6, 6, 6, 6,
            6, 6, 6, 6, 6, 6, 6, 6, 8, 6,
            6, 6, 6, 3, 6, 6, 6, 6, 6, 6,
            6, 6, 2, 2, 2, 2, 2, 6, 3, 3,
            4, 4, 3, 6, 6, 5, 3, 6, 2, 4
        };
        MainCanvas.tickCounter = 0;
        // Up to 16 rows can slide; a menu with more rows than that would index past the array.
        MainCanvas.animOffsets = new int[16];
        MainCanvas.barHeights = new int[8];
        MainCanvas.animState = 0;
        MainCanvas.pendingCommand2 = -1;
        speedTable = new int[] { 2, 3, 5, 7 };
        MainCanvas.random = new Random();
        MainCanvas.altRandom = new Random();
        MainCanvas.savedScores = new int[3];
        MainCanvas.savedTimes = new int[3];
        MainCanvas.savedLevels = new int[3];
        // Sized from RaceScene.teamStats: team arrays get one entry per team and slot arrays two,
        // one per driver.
        MainCanvas.slotOrder = new int[RaceScene.teamStats.length];
        MainCanvas.slotSequence = new int[RaceScene.teamStats.length * 2];
        MainCanvas.sortedSlots = new int[RaceScene.teamStats.length];
        MainCanvas.rankedSlots = new int[RaceScene.teamStats.length * 2];
        buttonNames = new String[] { "LEFT", "RIGHT", "UP", "DOWN", "FIRE", "A", "B", "C", "D", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "S", "P", "MENU 1", "MENU 2", "MENU 3" };
    }
}
