import javax.microedition.lcdui.Graphics;

/**
 * The driving scene of the game. This class is responsible for loading
 * tracks, storing vehicles in the race and drawing the game in 3D.
 */
public class RaceScene {

    private static final int DISPLAY_WIDTH = 176;
    private static final int DISPLAY_HEIGHT = 208;

    public static int horizonOffset;

    public static int frameDelta;

    /**
     * Per-segment values read from the track, clamped to steps of 15
     * between -60 and 60.
     */
    public static byte[] segmentOffsets = new byte[256];

    public static int segmentCount;

    public static int lapCount;
    public static int carCount;

    public static int raceState = 0;
    public static int gameMode;
    public static int finishedCount;

    public static int outOfFuelCount;

    public static boolean hideRivals = false;

    public static boolean cheatsEnabled = false;

    /** Non-zero while the race ignores the controls (read by MainCanvas.buildInputMask). */
    public static int paused;

    public static Car playerCar;
    public static Car opponentCar;

    public static Car[] cars = new Car[20];

    /** Reference to cached image "fx" */
    public static Sprite fxSprite;

    /** Reference to cached image "ref" */
    public static Sprite refSprite;

    /** Road colour runs per scheme and row: run length in the top byte, RGB below */
    public static int[][][] colorRuns = new int[3][16][17];

    /* HUD sprites */
    public static Sprite backgroundSprite;
    public static Sprite lapSprite;
    public static Sprite positionSprite;
    public static Sprite gaugeSprite;
    public static Sprite gearSprite;
    public static Sprite speedBarSprite;
    public static Sprite rpmSprite;
    public static Sprite dashboardSprite;
    public static Sprite indicatorSprite;
    public static Sprite warningSprite;
    public static Sprite flagSprite;
    public static Sprite[] carSprites = new Sprite[10];

    public static String statusText;

    private static int messageTimer;
    private static int hudMessage;
    private static int warningEnd;
    public static int countdownTime;
    public static int finishDelay;
    public static boolean raceOver;

    private static final byte[] shuffleTable = {
        1, 2, 0
    };

    private static int trackWidth;
    private static int trackLength;
    private static int trackSpan;
    private static int trackZoom;

    public static int minimapWidth;
    public static int minimapHeight;
    public static Sprite minimapSprite;

    private static short[][] trackPoints = new short[segmentOffsets.length][2];

    private static int skyScroll;

    private static int horizonY;

    // Background sky
    public static boolean rainEnabled;
    public static int backdropFrame;
    public static int sideColor;
    public static int roadScheme;

    public static int selectedTrack = 0;

    public static int trackCount = 4;

    private static Sprite skyBuffer;
    private static Sprite skySprite;
    private static Sprite backdropSprite;

    private static int particleCount = 7;

    private static byte[] trackData = new byte[segmentOffsets.length * 3];

    private static int[] envRanges;

    private static int mapLength;

    private static Sprite envSprite;

    private static int spanX;
    private static int spanY;

    private static int spanWidth;
    private static int spanHeight;

    /** Team abbreviations */
    public static final String[] teamCodes = {
        "FER",
        "BAR",
        "REN",
        "BMW",
        "MCL",
        "SAU",
        "RBL",
        "TOY",
        "JOR",
        "MIN",
    };

    public static final String[][] driverNames = {
        {"L. SCHWARZ", "P. MEDEIROS"},
        {"U. WARREN", "Y. YAMAMOTO"},
        {"L. GARCIA", "K RUSSO"},
        {"A. WILLIAMS", "K. GERHARD"},
        {"H. ANDERSEN", "H. VERDUGO"},
        {"R. DAVID", "Y. CHAVES"},
        {"G. JOHNSON", "O. KRAMER"},
        {"S. RICCI", "D. SCHWARZ"},
        {"N. MOHNANI ", "C. PACHECO"},
        {"H. VISSER ", "R. SMIT"},
    };

    public static final byte[][] teamStats = {
        {0, 5, 4, 4, 4, 5, 5},
        {1, 3, 4, 3, 4, 3, 4},
        {2, 4, 4, 3, 5, 3, 4},
        {3, 4, 4, 3, 3, 3, 4},
        {4, 3, 3, 4, 4, 3, 5},
        {5, 3, 3, 4, 3, 3, 4},
        {6, 3, 4, 3, 3, 3, 3},
        {7, 4, 3, 3, 3, 3, 3},
        {8, 4, 4, 4, 2, 2, 2},
        {9, 3, 3, 3, 3, 3, 1},
    };

    /**
     * Car indices of the grid; index / 2 selects the team
     */
    public static int[] gridSlots = new int[20];

    /** Scenery values for each track: sky frame, side colour, road colour scheme */
    private static final int[][] sceneryTable = {
        {0, 0x208020, 1, 0},
        {2, 0x20d020, 0, 0},
        {0, 0x208020, 2, 0},
        {2, 0x20d020, 0, 0},
        {0, 0x40a040, 0, 0},
        {1, 0x40a040, 0, 0},
        {2, 0x40a040, 0, 0},
        {1, 0x40a040, 1, 0},
        {2, 0x40a040, 0, 0},
        {1, 0x20d020, 1, 0},
        {0, 0x208020, 1, 0},
        {2, 0x20d020, 0, 0},
        {0, 0x208020, 0, 0},
        {0, 0x40a040, 0, 0},
        {2, 0x40a040, 2, 0},
        {0, 0x208020, 0, 0},
        {1, 0x40a040, 1, 0},
        {0, 0x208020, 0, 0},
        {1, 0x40a040, 0, 0},
        {1, 0x20d020, 2, 0}
    };

    public static int playerIndex = -1;
    public static int opponentIndex = -1;

    private static long cameraDistance;
    private static long cameraHeight;

    /** Value set from dashboard height in cockpit view */
    private static int baseY;

    public static boolean cockpitView = false;

    private static short[][] sliceBounds = new short[192][3];

    private static int baseDistance;

    public static int stripX;

    public static int fogLevel;

    private static final void loadEffectSprites() {
        if (refSprite == null) {
            Resources.openPack("/ref");

            refSprite = Sprite.create(9);

            for (int i = 0; i < 9; i++) {
                Sprite.setFrame(refSprite, i, i, 0);
            }

            Resources.closePack();
        }

        if (fxSprite != null) {
            return;
        }

        Resources.openPack("/fx");

        fxSprite = Sprite.createSprite(0, 2, 1, 0);

        // Load the colour runs of the 3 road colour schemes
        for (int level = 0; level < 3; level++) {
            Resources.selectChunk(level + 1);

            for (int size = 0; size < 16; size++) {
                int index = 0;

                int currentColor = Resources.readColor();
                int repeatCount = 1;
                int color;

                for (int k = 1; k < 16; k++) {
                    color = Resources.readColor();

                    if (color != currentColor) {
                        colorRuns[level][size][index++] = (repeatCount << 24) | currentColor;
                        currentColor = color;

                        repeatCount = 1;
                    } else {
                        repeatCount++;
                    }
                }

                colorRuns[level][size][index] = (repeatCount << 24) | currentColor;
            }
        }

        Resources.closePack();
    }

    /**
     * Loads the images used in the driver's HUD
     */
    private static final void loadHud() {
        Resources.openPack("/hud");

        if (dashboardSprite != null) {
            dashboardSprite.dispose();
        }

        dashboardSprite = Sprite.create(3);
        {
            Sprite.setPalette(13 + gridSlots[playerIndex] / 2);

            Sprite.setFrame(dashboardSprite, 0, 5, 0);
            Sprite.setFrame(dashboardSprite, 2, 5, 8192);

            // Cabin center
            Sprite.setFrame(dashboardSprite, 1, 6, 0);
        }
        Sprite.resetPalette();

        if (gearSprite != null) {
            Resources.closePack();
            return;
        }

        backgroundSprite = Sprite.createSprite(0, 0);
        positionSprite = Sprite.createSprite(1, 0);
        lapSprite = Sprite.createSprite(10, 0);

        rpmSprite = Sprite.createSprite(3, 5, 1, 0);
        speedBarSprite = Sprite.createSprite(2, 2, 1, 0);

        indicatorSprite = Sprite.createSprite(7, 2, 1, 0);
        warningSprite = Sprite.createSprite(8, 2, 1, 0);
        flagSprite = Sprite.createSprite(9, 5, 1, 0);

        gaugeSprite = Sprite.createSprite(11, 1, 2, 0);
        gearSprite = Sprite.createSprite(12, 0);

        Resources.closePack();
    }

    /**
     * Writes a time value in the format "mm:ss:SSS" into the font's buffer
     */
    public static final StringBuffer formatTime(final BitmapFont font, final String title, final int millis) {
        int ms = millis % 1000;
        int seconds = millis / 1000 % 60;
        int min = (millis / 60000) % 60;

        if (title != null) {
            font.setText(title);
        }

        font.appendPadded(min, 2).append(':');
        font.appendPadded(seconds, 2).append(':');
        return font.appendPadded(ms, 3);
    }

    public static final int curveSum(int segIdx) {
        int sum = 0;

        segIdx += 3;
        segIdx %= segmentCount;

        for (int i = 0; i < 3; i++) {
            int nextSegIdx = (segIdx + 1) % segmentCount;
            int nextAngle;

            nextAngle = segmentAngle(nextSegIdx);
            sum += MainCanvas.angleDiff(segmentAngle(segIdx), nextAngle);

            segIdx = nextSegIdx;
        }

        return sum;
    }

    public static final int steeringHint(final int segIdx) {
        int sum = curveSum(playerCar.segment);

        // Direction of the curve ahead
        if (sum < -60) {
            return -1;
        }
        if (sum > 60) {
            return 1;
        }

        return 0;
    }

    /**
     * Updates the countdown, the finish state and the on-screen messages
     * of the player.
     */
    private static final void updateStage() {
        boolean warningsEnabled = MenuItem.vars[3] == 0;

        if (countdownTime > 0) {
            countdownTime = Math.max(0, countdownTime - frameDelta);
            return;
        }

        // Race over
        if (playerCar.finishOrder >= 0 || playerCar.outOfFuel) {
            hudMessage = 3;
            messageTimer = 2500;

            statusText = playerCar.outOfFuel ? MenuItem.labels[26] : MenuItem.labels[25];

            if (!raceOver) {
                if (!MainCanvas.twoPlayer || opponentCar.finishOrder >= 0) {
                    raceOver = true;
                    finishDelay = 3000;
                }
            } else {
                finishDelay -= frameDelta;
            }

        // Near the end of the lap
        } else if (warningsEnabled && playerCar.segment >= segmentCount - 13 && playerCar.segment <= segmentCount - 3 && playerCar.finishOrder < 0 && playerCar.state == 0 && !playerCar.lapPending && raceState != 2 && !hideRivals) {
            hudMessage = 4;
            messageTimer = 2500;

            // Key 0x10 switches the car into state 1
            if (playerCar.isPlayer == 1 && (MainCanvas.gameKeys & 0x10) != 0) {
                MainCanvas.inputMask = 0;
                playerCar.state = 1;
            }
        }

        // Curve warnings
        if (warningsEnabled && hudMessage <= 2) {
            int sum = steeringHint(playerCar.segment);

            if (sum != 0) {
                int stage = (sum < 0 ? 1 : 2);

                if (stage != hudMessage) {
                    warningEnd = playerCar.absDistance + (2000 * 640) * 2;
                    hudMessage = stage;
                }
            }
        }

        // A curve warning ends once the car has covered the distance
        if (hudMessage == 1 || hudMessage == 2) {
            if (playerCar.absDistance > warningEnd) {
                hudMessage = 0;
                messageTimer = 0;
            } else {
                messageTimer = 2500;
            }
        }

        if (hudMessage != 0) {
            messageTimer -= frameDelta;
            if (messageTimer < 0) {
                hudMessage = 0;
                messageTimer = 0;
            }
        }
    }

    /**
     * Draws the HUD info only visible by player
     */
    private static final void drawHud(final Graphics g) {
        int pos;
        int y = 0;

        int sum;

        backgroundSprite.drawTopLeft(g, 0, 0);

        formatTime(MainCanvas.clockFont, "", playerCar.lapTime);
        MainCanvas.clockFont.drawBuffer(g, 2, y + 10, 0);

        formatTime(MainCanvas.clockFont, "", playerCar.bestLapTime);
        MainCanvas.clockFont.drawBuffer(g, 2, y + 31, 0);

        if (raceState != 2 && !hideRivals) {
            int px = 3;
            int py = y + 76 + 12;

            positionSprite.drawTopLeft(g, y + 1, y + 76);

            MainCanvas.numberFont.setText("").append(Math.min(lapCount, playerCar.lapsDone + 1));
            MainCanvas.numberFont.drawBuffer(g, px, py, 0);
            MainCanvas.titleFont.setText("/").append(lapCount);
            MainCanvas.titleFont.drawBuffer(g, px + MainCanvas.numberFont.textWidth(), py, 0);

            py = y + 43 + 12;

            px = 3;
            lapSprite.drawTopLeft(g, y + 1, y + 43);

            MainCanvas.numberFont.setText("").append(playerCar.rank + 1);
            MainCanvas.numberFont.drawBuffer(g, px, py, 0);
            MainCanvas.titleFont.setText("/").append(carCount);
            MainCanvas.titleFont.drawBuffer(g, px + MainCanvas.numberFont.textWidth(), py, 0);
        }

        if (cockpitView) {
            int x = playerCar.slideDir;

            // Cabin floor
            int y2 = DISPLAY_HEIGHT - dashboardSprite.getFrameHeight(0);

            dashboardSprite.drawFrame(g, 0, x, y2);
            x += dashboardSprite.getFrameWidth(0);

            dashboardSprite.drawFrame(g, 1, x, y2);
            dashboardSprite.drawFrame(g, 2, x + dashboardSprite.getFrameWidth(1), y2);

            g.setColor(0x1d1212);
            y2 += dashboardSprite.getFrameHeight(1);
            g.fillRect(x, y2, dashboardSprite.getFrameWidth(1), DISPLAY_HEIGHT - y2);
            {
                int lightY = y2 << 8;
                int tilt = (rpmSprite.getFrameHeight(0) * playerCar.steerWheel) << 8;

                // Lights shifted by the steering wheel value
                tilt = tilt / -1500;
                lightY = lightY + tilt / 2;
                tilt = (tilt / 5);

                for (int i = 0; i < 5; i++) {
                    rpmSprite.drawFrame(g, i, x, lightY >> 8);
                    lightY -= tilt;
                    x += rpmSprite.getFrameWidth(i);
                }
            }
        }

        int y2;

        int boxWidth = gaugeSprite.getFrameWidth(0);
        int boxHeight = gaugeSprite.getFrameHeight(0);

        if (cockpitView) {
            pos = DISPLAY_WIDTH - boxWidth - 2 - gearSprite.getWidth() - 2;
            y2 = 1 + minimapSprite.getHeight() + 4;
        } else {
            pos = 3;
            y2 = DISPLAY_HEIGHT - boxHeight - 3;
        }

        gearSprite.drawTopLeft(g, pos, y2 - 1);
        pos = pos + (gearSprite.getWidth() + 2);

        // Fuel gauge
        sum = playerCar.fuel * boxWidth;

        sum = sum / (1600);
        g.setClip(pos, y2, sum, boxHeight);
        gaugeSprite.drawFrame(g, 0, pos, y2);

        g.setClip(pos + sum, y2, boxWidth - sum, boxHeight);
        gaugeSprite.drawFrame(g, 1, pos, y2);

        g.setClip(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);

        // Fuel warning
        if (playerCar.fuel < 1600 / 10) {
            if (Resources.blink) {
                g.setColor(255, 255, 255);
                g.drawRect(pos, y2, boxWidth, boxHeight);
            }
        }

        // Speedometer
        boxWidth = MainCanvas.bodyFont.defaultWidth * 5;
        boxHeight = (MainCanvas.bodyFont.lineHeight * 2) + 2;

        pos = cockpitView ? DISPLAY_WIDTH - boxWidth : 136;
        y2 = DISPLAY_HEIGHT - boxHeight;

        g.setColor(0);
        g.fillRect(pos, y2, boxWidth, boxHeight);
        MainCanvas.bodyFont.setText("").append(playerCar.speed / 10).append("|KM/H");
        MainCanvas.bodyFont.drawBuffer(g, pos + 1, y2 + 1, 0);

        boxWidth = speedBarSprite.getFrameWidth(0);
        boxHeight = speedBarSprite.getFrameHeight(0);

        // Gear number
        MainCanvas.clockFont.setText("").append(playerCar.gear);

        if (cockpitView) {
            pos = boxHeight + 4;
            y2 = DISPLAY_HEIGHT - boxHeight - 2;

            g.setColor(0);
            g.fillRect(pos + 1, y2, boxHeight, boxHeight);

            MainCanvas.clockFont.drawBuffer(g, pos + 4, y2 + 3, 0);
        } else {
            pos = 4 + 8 + gearSprite.getWidth() + gaugeSprite.getFrameWidth(0);
            y2 = DISPLAY_HEIGHT - boxHeight - 2;
            sum = playerCar.speedFraction * boxWidth;
            sum = sum >> 8;

            g.setClip(pos, y2, sum, boxHeight);
            speedBarSprite.drawFrame(g, 0, pos, y2);

            g.setClip(pos + sum, y2, boxWidth - sum, boxHeight);
            speedBarSprite.drawFrame(g, 1, pos, y2);

            g.setClip(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);

            g.setColor(0);
            g.fillRect(pos + boxWidth + 1, y2, boxHeight, boxHeight);

            MainCanvas.clockFont.drawBuffer(g, pos + boxWidth + 4, y2 + 3, 0);
        }

        // Start signal countdown
        if (countdownTime > 0) {
            y = 4200 - countdownTime - 1;
            y = y / 600;
            sum = 58;
            pos = 104;

            for (int i = 0; i < 5; i++) {
                int frame = 0;
                if (y == 6) {
                    frame = 0;
                } else if (i < y) {
                    frame = 1;
                }

                indicatorSprite.drawFrameCentered(g, frame, sum, pos);
                sum = sum + indicatorSprite.getFrameWidth(0);
            }

        } else if (playerCar.state != 0) {
            switch (playerCar.state) {
            case 2:
                warningSprite.drawFrameAnchored(g, 0, 88, 104);
                break;

            case 3:
                warningSprite.drawFrameAnchored(g, 1, 88, 104);
                break;

            default:
                break;
            }

        } else if (hudMessage != 0) {
            switch (hudMessage) {
            case 1:
                // Curve warning, curve sum negative
                flagSprite.drawFrameCentered(g, Resources.blink ? 0 : 1, 88, 104);
                break;

            case 2:
                // Curve warning, curve sum positive
                flagSprite.drawFrameCentered(g, Resources.blink ? 2 : 3, 88, 104);
                break;

            case 3:
                // Race completed / fuel empty
                pos = 104;

                if (!playerCar.outOfFuel) {
                    if (Resources.blink) {
                        flagSprite.drawFrameCentered(g, 4, 88, pos);
                    }

                    MainCanvas.titleFont.drawText(g, statusText, 88,
                                  pos + (flagSprite.getFrameHeight(0) / 2) + 2, Graphics.HCENTER);
                } else {
                    MainCanvas.titleFont.drawText(g, MenuItem.labels[26], 88, pos, Graphics.HCENTER);
                    MainCanvas.titleFont.drawText(g, MenuItem.labels[27], 88, pos + MainCanvas.titleFont.lineHeight, Graphics.HCENTER);
                }
                break;

            case 4:
                if (Resources.blink) {
                    break;
                }

                MainCanvas.titleFont.setText(MenuItem.labels[28])
                        .append(MainCanvas.settingText(MenuItem.vars[14]));

                pos = 104 - MainCanvas.titleFont.lineHeight;
                sum = 88;

                MainCanvas.titleFont.drawBuffer(g, sum, pos, Graphics.HCENTER);
                MainCanvas.titleFont.drawText(g, MenuItem.labels[29], sum, 104, Graphics.HCENTER);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Loads the track points and segment data
     */
    public static final void loadTrack(final int index) {
        Resources.openPack("/maps");

        trackCount = Resources.readShort();

        Resources.selectChunk(index + 1);

        // The amount of steps in the map
        segmentCount = Resources.readUnsignedByte();
        trackWidth = Resources.readShort();
        trackLength = Resources.readShort();
        trackSpan = Resources.readShort();

        for (int i = 0; i < segmentCount; i++) {
            trackPoints[i][0] = (short)Resources.readShort();
            trackPoints[i][1] = (short)Resources.readShort();

            byte offs = (byte)Resources.readByte();
            offs = (byte) (offs / 15);

            if (offs > 4) {
                offs = 4;
            } else if (offs < -4) {
                offs = -4;
            }

            segmentOffsets[i] = (byte)(offs * 15);
        }

        Resources.closePack();
    }

    /**
     * Builds the roadside object data, two object types per byte
     * (low nibble left side, high nibble right side)
     */
    private static final boolean buildTrackData()  {
        int i = 0;

        int begin;
        int end;

        for (begin = 6*3; i < begin;) {
            trackData[i++] = (byte)('P');
            trackData[i++] = (byte)('\u0005');
        }

        trackData[i] = (9);
        i++;

        end = (segmentCount - 13) * 3;
        mapLength = segmentCount * 3;

        while (i < end) {
            int sum;

            // Curvature of the road ahead of this segment
            sum = curveSum(i/3);

            if (sum > 60 || sum < -60) {
                int curveProps = (sum > 60) ? 'F' : 'D';

                sum = shuffleTable[MainCanvas.nextRandom() % (shuffleTable.length)] |
                      (shuffleTable[MainCanvas.nextRandom() % (shuffleTable.length)] << 4);
                trackData[i++] = (byte)(sum);

                sum = shuffleTable[MainCanvas.nextRandom() % (shuffleTable.length)] |
                      (shuffleTable[MainCanvas.nextRandom() % (shuffleTable.length)] << 4);
                trackData[i++] = (byte)(sum);

                for (int stop = Math.min(i + 2 + 9, end); i < stop;) {
                    trackData[i++] = (byte)curveProps;
                }
            }

            sum = MainCanvas.nextRandom() & 63;
            if (sum > 32 && sum < 37) {
                trackData[i++] = (byte)('\n');
                continue;
            }

            sum = shuffleTable[MainCanvas.nextRandom() % (shuffleTable.length)] |
                  (shuffleTable[MainCanvas.nextRandom() % (shuffleTable.length)] << 4);

            trackData[i++] = (byte)(sum);
        }

        for (end = (segmentCount - 3 + 1) * 3; i < end;) {
            trackData[i++] = (byte)0x83;
            trackData[i++] = (byte)'\u0003';
        }

        // Random props
        for (; i < mapLength; i++) {
            int sum =
                shuffleTable[MainCanvas.nextRandom() % (shuffleTable.length)] |
                (shuffleTable[MainCanvas.nextRandom() % (shuffleTable.length)] << 4);

            trackData[i] = (byte)(sum);
        }

        return true;
    }

    /**
     * Renders the track outline into the minimap sprite
     */
    public static final void buildMinimap() {
        int i;

        int mapHeight = 41;

        i = 7 * mapHeight / 3;
        trackZoom = (mapHeight << 8) / ((trackLength));
        minimapWidth = Math.min(i, (trackWidth * trackZoom) >> 8);

        minimapWidth += 4;
        minimapHeight = 4 + mapHeight;

        if (minimapSprite != null) {
            minimapSprite.dispose();
        }

        Resources.createBuffer(minimapWidth, minimapHeight, 3, true);
        Resources.setBufferColor(0, 0xff00ff);
        Resources.setBufferColor(1, 0);
        Resources.setBufferColor(2, 0xffffff);

        Resources.clearBuffer(0);
        {
            int x1 = trackPoints[0][0] * trackZoom >> 8;
            int y1 = trackPoints[0][1] * trackZoom >> 8;
            int x2, y2;

            for (i = 1; i <= segmentCount; i++) {
                x2 = trackPoints[i % (segmentCount)][0] * trackZoom >> 8;
                y2 = trackPoints[i % (segmentCount)][1] * trackZoom >> 8;

                // Shadow, then the line itself
                Resources.drawBufferLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1, 1);
                Resources.drawBufferLine(x1, y1, x2, y2, 2);

                x1 = x2;
                y1 = y2;
            }
        }

        minimapSprite = Sprite.fromBuffer();
    }

    private static final void drawMinimapDot(final Graphics g, final int segIdx) {
        int x0 = DISPLAY_WIDTH - minimapWidth - 1
              + (trackPoints[segIdx][0] * trackZoom >> 8);
        int y0 = (trackPoints[segIdx][1] * trackZoom >> 8) - 1;

        g.fillRect(x0 - 2, y0 - 1, 4, 4);
    }

    public static final void drawMinimapMarker(final Graphics g, int minimapX, int minimapY) {
        int offs = trackZoom;

        minimapX += trackPoints[6][0] * offs >> 8;
        minimapY += trackPoints[6][1] * offs >> 8;

        MainCanvas.iconSprite.drawTopLeft(g, minimapX, minimapY);
    }

    private static final void drawMinimap(final Graphics g) {
        int x0 = DISPLAY_WIDTH - minimapWidth - 1;
        int y0 = 1;

        g.setClip(x0, y0, minimapWidth, minimapHeight);
        minimapSprite.drawTopLeft(g, x0, y0);

        g.setClip(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);

        // Draw start point
        drawMinimapMarker(g, DISPLAY_WIDTH - minimapWidth - 3, -2);

        // Rival positions
        if (!hideRivals && raceState != 2) {
            g.setColor(0xff0000);

            for (int i = 0; i < carCount; i++) {
                Car car = cars[i];
                if (car == playerCar || car == opponentCar) {
                    continue;
                }

                drawMinimapDot(g, car.segment);
            }
        }

        if (opponentCar != null) {
            g.setColor(0x0000ff);
            drawMinimapDot(g, opponentCar.segment);
        }

        g.setColor(0xffffff);
        drawMinimapDot(g, playerCar.segment);
    }

    /**
     * Prepares the sky buffer
     */
    private static final void buildSky() {
        particleCount = MainCanvas.randomRangeAlt(10, 15);

        if (skySprite == null) {
            skySprite = Sprite.create(2);
            backdropSprite = Sprite.create(3);

            Resources.openPack("/sky");

            Sprite.setFrame(skySprite, 0, 1, 0);

            Sprite.setPalette(0);
            Sprite.setFrame(skySprite, 1, 1, 0);

            Sprite.resetPalette();

            Sprite.setFrame(backdropSprite, 0, 2, 0);
            Sprite.setFrame(backdropSprite, 1, 3, 0);
            Sprite.setFrame(backdropSprite, 2, 4, 0);

            Resources.closePack();
        }

        if (skyBuffer == null) {
            skyBuffer = Sprite.createBlank(DISPLAY_WIDTH, skySprite.getFrameHeight(0));
        }

        Graphics g = skyBuffer.getGraphics();

        int skyFrame = 0;

        if (rainEnabled) {
            skyFrame = 1;
        }

        for (int i = 0; i < DISPLAY_WIDTH; i += skySprite.getFrameWidth(skyFrame)) {
            skySprite.drawFrame(g, skyFrame, i, 0);
        }

        // Track backdrop along the bottom of the sky
        backdropSprite.drawFrame(g, backdropFrame,
            0,
            skySprite.getFrameHeight(skyFrame) - backdropSprite.getFrameHeight(backdropFrame));
    }

    private static final void drawSky(final Graphics g) {
        int splitX;

        int skyY;
        int step;

        // Random white flash in rain
        if (rainEnabled && (Resources.frameCount & 0xf) == 0 && MainCanvas.randomRangeAlt(0, 8) == 0) {
            g.setClip(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
            g.setColor(-1);
            g.fillRect(0, 0, DISPLAY_WIDTH, horizonY);

            return;
        }

        step = 0;
        if (playerCar.speed != 0) {
            step += MainCanvas.signum(playerCar.angleDiff) * 2;
        }
        skyScroll += step;

        if (skyScroll < 0) {
            skyScroll = DISPLAY_WIDTH - 1;
        } else if (skyScroll >= DISPLAY_WIDTH) {
            skyScroll = 0;
        }

        skyY = horizonY - skyBuffer.getHeight();

        while (skyScroll < 0) {
            skyScroll += DISPLAY_WIDTH;
        }

        splitX = DISPLAY_WIDTH - skyScroll;

        g.setClip(0, 0, splitX, horizonY);
        skyBuffer.drawTopLeft(g, -skyScroll, skyY);

        if (skyScroll == 0) {
            return;
        }

        g.setClip(splitX, 0, skyScroll, horizonY);
        skyBuffer.drawTopLeft(g, splitX, skyY);

        g.setClip(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
    }

    /**
     * Loads the roadside sprites and their frame ranges
     */
    private static final void loadEnvironment() {
        if (envRanges != null) {
            return;
        }

        Resources.openPack("/env");
        Resources.selectChunk(0);

        // Number of frame ranges
        int i = Resources.readShort();
        int offs = 0;

        envRanges = new int[i * 2];

        int end = i;
        for (i = 0; i < end; i++) {
            int size = Resources.readShort();

            // Set offset + size
            envRanges[i * 2 + 0] = offs;
            envRanges[i * 2 + 1] = size;
            offs += size;
        }

        envSprite = Sprite.create(offs);

        for (i = 0; i < offs; i++) {
            Sprite.setFrame(envSprite, i, i + 1, 0);
        }

        Resources.closePack();
    }

    /**
     * Fills a rectangle given in slice units (256 = slice width)
     */
    private static final void fillSlice(final Graphics g, int x, int y, int x2, int y2,
            final short[] slice) {
        int w = slice[1] - slice[0];

        x = slice[0] + (x * w >> 8);
        int width = x2 * w >> 8;

        y = slice[2] + (y * w >> 8);
        int height = y2 * w >> 8;

        if (height < 0) {
            g.fillRect(x, y + height, width, -height);
        } else {
            g.fillRect(x, y, width, height);
        }
    }

    /**
     * Computes a rectangle given in slice units into spanX, spanY,
     * spanWidth and spanHeight
     */
    private static final void computeSpan(int x, int y, int x2, int y2,
            final short[] slice) {
        int w = slice[1] - slice[0];

        spanX = slice[0] + (x * w >> 8);
        spanWidth = x2 * w >> 8;

        spanY = slice[2] + (y * w >> 8);
        int h = y2 * w >> 8;

        if (h < 0) {
            spanY += h;
            spanHeight = -h;
        } else {
            spanHeight = h;
        }
    }

    private static final int envOffset(int a) {
        a--;

        int i = envRanges[a * 2 + 1];

        // Frame within the range chosen by distance
        i = ((256 - fogLevel) * i) >> 8;

        if (i < 0) {
            i = 0;
        } else if (i >= envRanges[a * 2 + 1]) {
            i = envRanges[a * 2 + 1] - 1;
        }

        return (envRanges[a * 2 + 0] + i);
    }

    private static final void drawEnvironment(final Graphics g) {
        g.setClip(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);

        int offs = (playerCar.getDistance() >> 8) / 666;
        int i = 9;
        offs += 9;
        int segIdx = offs % mapLength;
        int w;

        // From far to near; a segment without a slice is skipped
        while (i-- > 0) {
            short[] seg = findSlice(666 * (segIdx) << 8, 0);
            if (seg == null) {
                segIdx = (segIdx - 1 + mapLength) % mapLength;
                continue;
            }

            // Draw props for left side and right side
            for (int sign = 0; sign < 2; sign++) {
                int val = trackData[(segIdx)];

                if (sign != 0) {
                    val = val >> 4;
                }

                val = val & 15;

                if (val >= 1) {
                    // Type 5 is shown as type 3 once the countdown is over
                    if (val == 5 && countdownTime == 0) {
                        val = 3;
                    }

                    // Large structures, shaded by distance
                    if (val >= 8 && fogLevel < 230) {
                        int grayShade;

                        g.setClip(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);

                        grayShade = MainCanvas.clampValue(fogLevel-1, 0, 255);

                        if (val == 8) {
                            g.setColor(0);
                            fillSlice(g, 240, -240, 90, 235, seg);
                            fillSlice(g, 150, -260, 120, 70, seg);

                            setShadedColor(g, 0x808080, grayShade);
                            fillSlice(g, (256 + 10),
                                      (0), 190, -256, seg);
                            fillSlice(g, (128 + 10), -310,
                                      318, 70, seg);

                        } else if (val == 9) {
                            setShadedColor(g, 0x808080, grayShade);
                            fillSlice(g, -200, (0), 25, -300, seg);
                            fillSlice(g, 430, (0), 25, -300, seg);

                            g.setColor(0);
                            fillSlice(g, -200, -300, 640, 100, seg);

                        } else if (val == 10) {
                            grayShade = grayShade << 1;

                            setShadedColor(g, 0x909090, grayShade);

                            fillSlice(g, -25, 0, 15, -140, seg);
                            fillSlice(g, 256 + 10, (0), 15, -140, seg);

                            setShadedColor(g, 0xffffff,
                                grayShade);
                            fillSlice(g, -50, (0), 30, -200, seg);
                            fillSlice(g, 276, (0), 30, -200, seg);

                            computeSpan(-50, -200, 256 + 100, 80, seg);
                            g.fillRect(spanX, spanY, spanWidth, spanHeight);

                        } else if (val == 11) {
                            grayShade = grayShade << 1;

                            setShadedColor(g, 0xffffff,
                                           grayShade);

                            fillSlice(g, 300, 0, 10, -130, seg);
                            fillSlice(g, 520, 0, 10, -130, seg);

                            computeSpan(256 + 10, -200, 290, 80, seg);
                            g.fillRect(spanX, spanY, spanWidth, spanHeight);
                        }
                    }

                    if (val == 8) {
                        val = 7;
                    }

                    // Draw env sprites
                    if (val > 0 && val < 8) {
                        w  = envOffset(val);
                        int x;

                        if (val == 7) {
                            // Placed on the road edge
                            x = (sign == 0) ? seg[0] : seg[1];
                        } else {
                            // Placed beside the road edge
                            x = (sign == 0) ?
                                seg[0] - envSprite.getFrameWidth(w) :
                                seg[1] + envSprite.getFrameWidth(w);
                        }

                        short y = seg[2];
                        envSprite.drawFrameAnchored(g, w, x, y);
                    }
                }
            }

            segIdx = (segIdx - 1 + mapLength) % mapLength;
        }
    }

    /**
     * Resets the car database
     */
    public static final void resetCars() {
        carCount = 0;
    }

    public static final void addCar(final int index) {
        gridSlots[carCount++] = index;
    }

    public static final void addPlayerCar(final int index) {
        playerIndex = carCount;
        gridSlots[carCount++] = index;
    }

    /**
     * Loads all resources of the race and places the cars on the grid
     */
    public static final void startRace() {
        Sprite.beginBatch(160);
        Sprite.clearCache();

        Sprite.setMode(gameMode == 0 ? 0 : 2);

        Sprite.showProgress(0);

        loadHud(); // HUD sprites
        loadEnvironment(); // Environment sprites
        loadEffectSprites();
        backdropFrame = sceneryTable[selectedTrack][0];
        buildSky();

        Sprite.showProgress(1);

        loadTrack(selectedTrack);
        buildTrackData();

        hideRivals = raceState == 1;

        Sprite.showProgress(0);

        buildMinimap();

        Sprite.showProgress(1);

        int i, modelIndex, frame;

        int count = 0;
        System.arraycopy(Car.cars, 0, cars, 0, 20);

        // Load car sprites
        if (gameMode < 2) {
            if (gameMode == 1) {
                Sprite.showProgress(2);
            }

            // Load player model and opponent models first.
            int playerDriver = gridSlots[playerIndex];
            modelIndex = playerDriver / 2;

            if (carSprites[modelIndex] == null) {
                Resources.openPack("/carO");

                Sprite.setPalette(modelIndex);

                carSprites[modelIndex] = Sprite.create(10);
                for (i = 0; i < 10; i++) {
                    Sprite.setFrame(carSprites[modelIndex], i, 10 + i, 0);
                }

                Sprite.resetPalette();

                count = 1;

                if (MainCanvas.twoPlayer) {
                    modelIndex = gridSlots[opponentIndex];
                    modelIndex = modelIndex / 2;

                    Sprite.setPalette(modelIndex);

                    carSprites[modelIndex] = Sprite.create(10);
                    for ( i = 0; i < 10; i++) {
                        Sprite.setFrame(carSprites[modelIndex], i, 10 + i, 0);
                    }

                    Sprite.resetPalette();
                    count++;
                }

                // Load the rest of sprites, at most 10 models in total
                for (i = 0; i < carCount; i++) {
                    if (count >= 10) {
                        break;
                    }

                    modelIndex = gridSlots[i] / 2;

                    if (carSprites[(modelIndex)] == null) {
                        Sprite.setPalette(modelIndex);

                        carSprites[(modelIndex)] = Sprite.create(10);
                        for (frame = 0; frame < 10; frame++) {
                            Sprite.setFrame(carSprites[(modelIndex)], frame, 10 + frame, 0);
                        }

                        Sprite.resetPalette();

                        count++;
                    }
                }

                Resources.closePack();

                // Fallback to the player's car sprites if null.
                modelIndex = gridSlots[playerIndex] / 2;
                Sprite sampleSprite = carSprites[modelIndex];

                for (i = 0; i < carSprites.length; i++) {
                    if (carSprites[i] != null) {
                        continue;
                    }

                    carSprites[i] = sampleSprite;
                }
            }
        }

        // Place cars on the grid, the first one furthest ahead
        for (i = 0, count = carCount - 1;
             i < carCount; i++, count--) {
            int carIndex = gridSlots[i];
            Car car = cars[i];

            if (hideRivals) {
                car.reset(0, 0);
            } else {
                car.reset(64 * (count + 1),
                          ((i & 1) == 0) ? -128 : 128);
            }

            car.setModel(carSprites[carIndex/2]);
            car.setDriver(carIndex,
                                i == playerIndex || i == opponentIndex);
        }

        playerCar = cars[playerIndex];
        playerCar.createModel(gridSlots[playerIndex] / 2);
        playerCar.isPlayer = 1;

        opponentCar = null;

        playerIndex = opponentIndex = -1;
        raceOver = false;

        countdownTime = (4200);
        finishDelay = (0);
        messageTimer = 0;
        hudMessage = 0;
        outOfFuelCount = 0;

        finishedCount = 0;

        // Per-track scenery
        sideColor = sceneryTable[selectedTrack][1];
        roadScheme = sceneryTable[selectedTrack][2];

        refreshCockpit();

        // Now in race.
        if (gameMode == 1) {
            gameMode = 2;
        }

        Sprite.endBatch();
        Sprite.clearCache();
    }

    /**
     * Sorts cars by distance covered and assigns their ranks
     */
    private static final void sortCars() {
        for (int i = 0; i < carCount - 1; i++) {
            for (int j = i + 1; j < carCount; j++) {
                Car a = cars[i];
                Car b = cars[j];

                if ((a.absDistance < b.absDistance)) {
                    cars[i] = b;
                    cars[j] = a;
                }
            }
        }

        int rank = finishedCount;
        Car car;

        // Once a vehicle has completed the race it keeps its rank
        if (raceOver) {
            for (int i = 0; i < carCount; i++) {
                car = cars[i];

                if (car.finishOrder < 0) {
                    car.rank = rank++;
                    car.finishOrder = car.rank;
                } else {
                    car.rank = car.finishOrder;
                }
            }

        // Dynamic positions
        } else for (int i = 0; i < carCount; i++) {
            car = cars[i];

            if (car.finishOrder < 0) {
                car.rank = rank++;
            } else {
                car.rank = car.finishOrder;
            }
        }
    }

    /**
     * Applies controls and behaviors to the cars in the circuit
     */
    private static final void updateCars() {
        for (int i = 0; i < carCount; i++) {
            Car car = cars[i];

            if (car.isPlayer == 1) {
                car.inputFlags = MainCanvas.gameKeys;
            } else if (car.isPlayer == 2) {
                car.inputFlags = MainCanvas.secondPlayerKeys;
            } else {
                car.inputFlags = 0;
            }

            car.update(frameDelta);
        }

        sortCars();
    }

    private static final void drawCars(final Graphics g) {
        int namesToDraw = 10;
        int i;

        if (!hideRivals) {
            for (i = carCount; i-- > 0;) {
                Car car = cars[i];

                if (car == playerCar) {
                    continue;
                }

                // At most 10 on-screen rivals are marked visible
                if (car.isOnScreen()) {
                    car.visible = namesToDraw > 0;
                    namesToDraw--;
                    continue;
                }

                car.visible = false;
            }
        }

        for (i = 0; i < carCount; i++) {
            Car car = cars[i];

            if (car == playerCar) {
                car.paint(g);
            } else {
                if (!hideRivals) {
                    car.drawRival(g);
                }
            }
        }
    }

    /**
     * Applies player input
     */
    public static final void updateGame() {
        if (MainCanvas.pendingScreen != 0) {
            return;
        }

        frameDelta = Resources.frameTime;

        updateCars();
        updateStage();

        if (cheatsEnabled) {
            // Debug: finish the race
            if ((MainCanvas.inputMask & 0x20000) != 0) {
                MainCanvas.pendingCommand = 0;
                MainCanvas.inputMask = 0;

                raceOver = true;
                MainCanvas.goToScreen(77);
            }

            // Debug: advance by a third of the track
            if ((MainCanvas.inputMask & 0x10000) != 0) {
                int seg;

                // Reset input queue
                MainCanvas.pendingCommand = 0;
                MainCanvas.inputMask = 0;

                seg = (segmentCount) / 3;

                playerCar.totalSegments += seg;
                playerCar.segment += seg;
                playerCar.segment %= (segmentCount);

                if (MainCanvas.twoPlayer) {
                    opponentCar.totalSegments += seg;
                    opponentCar.segment += seg;
                    opponentCar.segment %= (segmentCount);
                }
            }
        }

        // Sync the view with the setting
        if (playerCar.state == 0 && MenuItem.vars[53] == 1 != cockpitView) {
            refreshCockpit();
        }
        // Toggle cockpit view
        else if ((MainCanvas.inputMask & 0x100000) != 0) {
            MenuItem.vars[53] ^= 1;
            refreshCockpit();
            MainCanvas.inputMask = 0;
        }

        // Leave the race once the finish delay has run out
        if (finishDelay < 0 && !MainCanvas.isAnimating()) {
            MainCanvas.goToScreen(77);
        }
    }

    /**
     * Draws the whole scene on the canvas
     */
    public static final void paintGame(final Graphics g) {
        if (MainCanvas.pendingScreen != 0) {
            return;
        }

        drawSky(g);
        drawRoad(g);
        drawEnvironment(g);
        drawCars(g);

        if (rainEnabled) {
            g.setColor(-1);

            for (int i = 0; i < particleCount; i++) {
                int posX = MainCanvas.randomRangeAlt(0, DISPLAY_WIDTH);
                int posY = MainCanvas.randomRangeAlt(0, DISPLAY_HEIGHT);

                g.drawLine(posX, posY, posX - 3, posY + 6);
            }
        }

        drawMinimap(g);
        drawHud(g);
    }

    /**
     * Switches between the cockpit view and the outside view
     */
    public static final void setCockpitView(final boolean look) {
        cockpitView = look;

        if (cockpitView) {
            baseY = DISPLAY_HEIGHT -
                    (dashboardSprite != null ? (dashboardSprite.getFrameHeight(0) / 2) : 0);
            cameraDistance = 123200L;
            cameraHeight = 33280L;
        } else {
            baseY = DISPLAY_HEIGHT;
            cameraDistance = 22 << 12;
            cameraHeight = 26 << 10;
        }

        horizonY = 0;
    }

    /** Applies the view stored in option 53 */
    public static final void refreshCockpit() {
        setCockpitView(MenuItem.vars[53] == 1);
    }

    /**
     * Converts from 3D world coordinates to the virtual camera viewport
     */
    public static final int perspectiveX(int x, int y) {
        long i;

        i = cameraDistance * x / (1 + y + 65536);
        // Screen centre
        i = i + ((DISPLAY_WIDTH << 8) >> 1);
        // Subpixel coordinates
        i = i >> 8;

        return (int)i;
    }

    /**
     * Converts from 3D world coordinates to the virtual camera viewport
     */
    public static final int perspectiveY(int y) {
        int i;

        i = (int)(-cameraHeight * y / (1 + y + 65536));
        i = i + (DISPLAY_HEIGHT << 8);
        i = i >> 8;

        return i;
    }

    /**
     * Quadratic Bezier interpolation, offs runs from 0 to 256
     */
    private static final int lerpScaled(int x1, int x2, int x3, int offs) {
        long sq = (offs * offs) >> 8;
        long inv = 256 - offs;
        long i;

        i = x1 * ((inv * inv) >> 8) + x2 * ((offs * inv) >> 7);
        i = i + x3 * sq;
        i = i >> 8;
        return (int)i;
    }

    private static final void drawRoadLine(final Graphics g, int x0, int y, int mapOffset,
                                           final int[] colorRuns, int grayShade) {
        int layer;

        // Total run length of a row
        int count = 16;
        int runIndex;
        // Length of the current run
        int runSide;
        // Fixed point x position of the run end
        int xPos;
        int step;
        int lastX;
        int lastColor;

        runIndex = 0;
        layer = colorRuns[runIndex++];
        runSide = layer >> 24;

        step = (mapOffset << 8) >> 4;

        xPos = (x0 << 8) + step * runSide;

        lastColor = colorRuns[0];

        // X coordinate for the current run
        lastX = x0;
        // X coordinate for the end of the run
        x0 = (xPos >> 8);

        // Side colour left of the road
        if (lastX > 0) {
            setShadedColor(g, sideColor, grayShade);
            g.drawLine(0, (y), lastX, (y));
        }

        for (; count > 0;) {
            if (x0 > 0 && lastX < DISPLAY_WIDTH) {
                setShadedColor(g, lastColor, grayShade);
                g.drawLine(lastX, (y), x0, (y));
            }

            count -= runSide;

            layer = colorRuns[(runIndex++)];
            lastColor = layer;
            runSide = layer >> 24;

            lastX = x0;
            x0 = (xPos += step * runSide) >> 8;
        }

        // Side colour right of the road
        if (lastX < DISPLAY_WIDTH) {
            setShadedColor(g, sideColor,
                           grayShade);
            g.drawLine(lastX, (y), DISPLAY_WIDTH, (y));
        }
    }

    private static final void fillRoadSlice(final Graphics g, int roadX, int roadY, int stripWidth,
            int sliceHeight, final int[] colorRuns, int a) {
        int acc, tmp;
        int layer;

        int lastX;
        int runIndex;

        // Length of the current run
        int len;

        // Total run length of a row
        int count = 16;
        int lastColor;
        int x2;

        runIndex = 0;
        layer = colorRuns[runIndex++];

        len = layer >> 24;

        tmp = (stripWidth << 8) >> 4;

        acc = (roadX << 8) + tmp * len;

        lastColor = colorRuns[0];

        // X coordinate for the current run
        lastX = roadX;

        // X coordinate for the end of the run
        x2 = (acc >> 8);

        // Side colour left of the road
        if (lastX > 0) {
            setShadedColor(g, sideColor, a);
            g.fillRect(0, roadY, lastX, sliceHeight);
        }

        for (; count > 0;) {
            if (x2 > 0 && lastX < DISPLAY_WIDTH) {
                setShadedColor(g, lastColor, a);
                g.fillRect(lastX, roadY, x2 - lastX, sliceHeight);
            }

            count -= len;

            layer = colorRuns[(runIndex++)];
            lastColor = layer;
            len = layer >> 24;

            lastX = x2;
            x2 = (acc += tmp * len) >> 8;
        }

        // Side colour right of the road
        if (lastX < DISPLAY_WIDTH) {
            setShadedColor(g, sideColor, a);
            g.fillRect(lastX, roadY, DISPLAY_WIDTH - lastX, sliceHeight);
        }
    }

    /**
     * Sets the colour scaled by grayShade / 256, each channel clamped to 255.
     */
    private static final void setShadedColor(final Graphics g, final int color, int grayShade) {
        int b = color & 0xff;
        int green = (color >> 8) & 0xff;
        int r = (color >> 16) & 0xff;

        r = (r * grayShade) >> 8;
        green = (green * grayShade) >> 8;
        b = (b * grayShade) >> 8;

        if (r > 0xff) {
            r = 0xff;
        }
        if (green > 0xff) {
            green = 0xff;
        }
        if (b > 0xff) {
            b = 0xff;
        }

        g.setColor(r, green, b);
    }

    /**
     * Draws the road over three segments and records the screen slices
     */
    private static final void drawRoad(final Graphics g) {
        int a, b, c;

        // Curvature of the previous, current and next segment
        int segIdx = playerCar.getSegmentIndex();
        int drawY2 = 0;

        a = (MainCanvas.angleDiff(playerCar.trackAngle >> 4,
                                   segmentAngle((segIdx - 1))) *
              500) << 8;
        a /= 40;

        b = (MainCanvas.angleDiff(playerCar.trackAngle >> 4,
                                   segmentAngle((segIdx + 0))) *
              500) << 8;
        b /= 40;

        c = (MainCanvas.angleDiff(playerCar.trackAngle >> 4,
                                   segmentAngle((segIdx + 1))) *
              500) << 8;
        c /= 40;

        int x0, x1, prevX;
        int z;

        x0 = -(250 << 8) - (playerCar.getSegmentOffset() * b >> 8);
        x0 -= horizonOffset;

        prevX = x0 - a;
        x1 = x0 + b;

        // Colors to draw road with
        int[][] bands = colorRuns[roadScheme];

        int dz = 8000;
        int prevY;
        int line;

        int roadSlices = 64;

        z = -(playerCar.getSegmentOffset() * 2000);

        baseDistance = z;

        g.setClip(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);

        for (line = 0; line < 3; line++) {
            prevY = perspectiveY(z);

            for (int i = 0; i < roadSlices; i++) {
                int baseX;

                if (i < (roadSlices / 2)) {
                    baseX = lerpScaled(prevX + a / 2,
                                       x0,
                                       x0 + b / 2,
                                       (128 + (i << 2)));
                } else {
                    baseX = lerpScaled(x0 + b / 2,
                                       x1,
                                       x1 + c / 2,
                                       ((i - (roadSlices / 2)) << 2));
                }

                int rightX = baseX + 128000;

                int left = perspectiveX(baseX, z);
                int right = perspectiveX(rightX, z);

                drawY2 = perspectiveY((z + dz));

                short[] slice = sliceBounds[(line << 6) + i];

                if (left <= right && left >= -32768 && right <= 32767) {
                    slice[0] = (short)left;
                    slice[1] = (short)right;
                    slice[2] = (short)drawY2;
                } else {
                    slice[0] = -32768;
                    slice[1] = 32767;
                }

                if (left <= right && drawY2 <= prevY) {
                    int shade = (((z / dz) * 3) + 80) << 1;

                    if (shade < 0) {
                        shade = 0;
                    }

                    int top = Math.max(0, drawY2);
                    int bottom = Math.min(baseY, prevY);

                    int band = (i) >> 2 & 15;

                    int width = right - left;
                    int rows = bottom - top;

                    if (rows > 0) {
                        if (rows == 1) {
                            drawRoadLine(g, left, drawY2, width,
                                         bands[(band)], shade);
                        } else {
                            fillRoadSlice(g, left, drawY2, width, rows,
                                          bands[(band)], shade);
                        }
                    }
                }

                prevY = drawY2;
                z += dz;
            }

            // Next segment
            segIdx++;
            segIdx = segIdx % (segmentCount);

            prevX = x0;
            x0 = x1;
            x1 += c;

            a = b;
            b = c;

            c = (MainCanvas.angleDiff(((playerCar.trackAngle >> 4)),
                                    segmentAngle((segIdx + 1))) * 500) << 8;
            c = c / 40;
        }

        horizonY = Math.max(horizonY, drawY2);
    }

    /**
     * Returns the direction of a segment in the track
     */
    public static final int segmentAngle(int segIdx) {
        if (segIdx < 0) {
            segIdx += segmentCount;
        } else if (segIdx >= segmentCount) {
            segIdx -= segmentCount;
        }

        int nextSegIdx = (segIdx + 1) % (segmentCount);

        int x1, y1;
        int x2, y2;

        x1 = trackPoints[segIdx][0];
        y1 = trackPoints[segIdx][1];

        x2 = trackPoints[nextSegIdx][0];
        y2 = trackPoints[nextSegIdx][1];

        return MainCanvas.angleOf((x2 - x1) << 4, (y2 - y1) << 4);
    }

    /**
     * Finds the screen slice for a track position, or null if none is
     * visible. stripX receives the X on screen for the lateral offset posY
     * (-256 left edge, 256 right edge).
     */
    public static final short[] findSlice(int posX, int posY) {
        int delta = wrappedDelta(playerCar.getDistance(), posX);
        int row = (delta - baseDistance) / 2000;
        int dist = delta / 2000;

        // Out of the drawn range
        if (dist > 819 || dist < -51) {
            return null;
        }

        fogLevel = 256 - (((dist + 51) << 8) / 870);

        int index = MainCanvas.clampValue((row << 6) >> 8, 0, 191);

        // Skip slices that were not visible
        for (; index < 192 && sliceBounds[index][0] == -32768; index++) {
        }

        if (index >= 192) {
            return null;
        }

        short[] slice = sliceBounds[index];

        stripX = slice[0] + (((slice[1] - slice[0])) * (posY + 256) >> 9);
        return slice;
    }

    /**
     * Returns a positive or negative delta between the current value and your
     * reference point in a loopback
     */
    public static final int wrappedDelta(final int mark, final int value) {
        int delta;

        delta = mark > value ? (mark - value) : (value - mark);

        int map = (segmentCount * 2000) << 8;
        if (delta > map >> 1) {
            delta = (map - delta);

            return ((value > mark) ? -delta : delta);
        }

        return (value > mark) ? delta : -delta;
    }
}
