import javax.microedition.lcdui.Graphics;

/**
 * A racing car, either an AI opponent or the player's car.
 *
 * <p>Each car is permanently attached to one of the 20 slots in
 * {@link #cars}.  Physical attributes (top speed, acceleration,
 * cornering, etc.) are copied from one of the two speed-profile tables.
 *
 * <p>Positions are tracked as two values per car:
 * <ul>
 *   <li><em>absPosition</em> – the car's position on the current lap,
 *       used for rendering.</li>
 *   <li><em>absDistance</em> – the car's position counting every segment
 *       crossed since the start, used for comparisons between cars.</li>
 * </ul>
 *
 * <p>When {@code isPlayer} is 1 the car is driven by {@link #inputFlags}
 * through {@link #updatePhysics(int)} and plays engine sounds; otherwise
 * {@link #updateRacing(int)} moves it.
 */
public class Car {

    // ---- Physics properties (loaded from a profile table) ----

    /** Maximum forward speed. */
    private int topSpeed;

    /** Acceleration coefficient. */
    private int accel;

    /** Deceleration (drag) coefficient applied when not accelerating. */
    private int drag;

    /** Steering turn rate for cornering. */
    private int turnRate;

    /**
     * Pit-stop duration in seconds; multiplied by 1 000 to start the pit timer.
     */
    private int pitDuration;

    /** Top speed scaled by {@link #speedScale}. */
    private int scaledTopSpeed;

    /**
     * Gear-to-acceleration mapping: one entry per gear.
     * The row is chosen by the car's acceleration class.
     */
    private short[] accelTable;

    // ---- Position and state ----

    /** Current segment index along the track. */
    public int segment;

    /** Total segments crossed since race start (never resets on lap wrap). */
    public int totalSegments;

    /**
     * Position on the current lap: {@code (segment × 256 + segmentOffset) × 2000}.
     * Updated every frame; used for rendering.
     */
    public int absPosition;

    /**
     * Race distance: {@code (totalSegments × 256 + segmentOffset) × 2000}.
     * Used to compare cars with each other.
     */
    public int absDistance;

    /** Fractional progress within the current segment. */
    public int segmentOffset;

    /**
     * Lateral position across the raceway width; 0 is the centre.
     */
    public int lateralPos;

    /**
     * Smoothed heading that follows {@link #carAngle}; compared with
     * {@link #segmentAngle} to give {@link #angleDiff}.
     */
    public int trackAngle;

    /** Steering target heading, kept within 40 of the segment angle. */
    public int carAngle;

    /** Difference between car heading and segment heading (slip indicator). */
    public int angleDiff;

    /** Player steering-wheel input: –500 (full left) to +500 (full right). */
    public int steerWheel;

    /**
     * Steering offset used to pick the car frame; decays to 0 without input.
     */
    public int steerOffset;

    /** Current speed. */
    public int speed;

    /** Current segment's base angle (from track geometry). */
    public int segmentAngle;

    /** Remaining fuel. Starts at 1 600; a pit stop adds 16 per update. */
    public int fuel;

    /** Current gear index 0–7. */
    public int gear;

    /**
     * Fraction within the current gear band, scaled to 256.
     * Derived from {@link #speedThresholds} each frame.
     */
    public int speedFraction;

    /** Number of completed laps. */
    public int lapsDone;

    /** Elapsed time for the current lap. */
    public int lapTime;

    /** Best lap time recorded for the race. */
    public int bestLapTime;

    /**
     * Pit-stop state machine:
     * <ul>
     *   <li>0 – racing normally</li>
     *   <li>1 – heading for the pit lane</li>
     *   <li>2 – stopped in the pit (refuelling)</li>
     *   <li>3 – pulling out of the pit</li>
     * </ul>
     */
    public int state;

    /** Generic state timer (milliseconds). Counts down through pit stages. */
    public int timer;

    /**
     * Set after a pit stop and cleared when the next lap is completed;
     * prevents a second pit stop on the same lap.
     */
    public boolean lapPending;

    /** Set when fuel runs out; the car can no longer accelerate. */
    public boolean outOfFuel;

    /**
     * {@code true} until the car first passes segment 6; that first
     * crossing does not count as a lap.
     */
    public boolean firstLap;

    /**
     * Countdown timer (in ms) for the collision-bump animation.
     * Non-zero while the bump is active.
     */
    public int collisionTimer;

    /** Horizontal shake offset applied when drawing. */
    public int slideDir;

    /**
     * Finish position assigned when the car completes the race or runs
     * out of fuel.  –1 = still racing.
     */
    public int finishOrder;

    /**
     * Fuel level below which this car will attempt to pit.
     * Initialised to 800 and recalculated after the first lap from the
     * fuel used on that lap.
     */
    public int fuelThreshold;

    /**
     * Lateral position the AI steers back toward.
     */
    public int lateralTarget;

    /** Millisecond countdown before an AI car heads for the pit. */
    public int pitDelay;

    /**
     * Scale applied to the top speed of an AI car depending on its distance
     * to the player: 128 when far ahead, 435 when far behind, 256 otherwise.
     */
    public int speedScale;

    /** Distance up to which the car slows after a corner hint; 0 when inactive. */
    public int slowUntil;

    /**
     * Place in the race, 0 for the leader: the number of entries of
     * {@link RaceScene#cars} ahead of this car, checked for collisions.
     */
    public int rank;

    /**
     * Index into {@link #cars} of the last car checked during
     * the collision scan.
     */
    public int lastIndex;

    /**
     * This car's slot in {@link #cars}.
     */
    public int index;

    /**
     * Set to 1 for the player's own car (uses player-physics mode).
     * Set to 0 for standard AI cars.
     */
    public int isPlayer;

    /**
     * The driver, passed to {@link #setDriver(int, boolean)}; half of it is the
     * team and selects the row of {@link RaceScene#teamStats}.
     */
    public int driverIndex;

    /**
     * Input bit flags: bit 0 = steer left, bit 1 = steer right,
     * bit 2 = accelerate, bit 3 = brake/decelerate, bit 4 = leave the pit.
     * Read by {@link #updatePhysics(int)}.
     */
    public int inputFlags;

    /** Whether {@link #drawRival(Graphics)} draws this car. */
    public boolean visible;

    /** Static model cache, one entry per car type index (0–9). */
    private static Sprite[] modelCache = new Sprite[10];

    /** Sprite used for the close-up (player) view. */
    private Sprite cachedModel;

    /** Sprite used when the car is drawn on the track. */
    private Sprite model;

    /**
     * Speed-profile table A (default).
     * <pre>
     * Row 0 – acceleration
     * Row 1 – top speed
     * Row 2 – drag/braking
     * Row 3 – turn rate
     * Row 4 – pit stop duration (seconds)
     * Columns 0–5 are the variants (column 0 is unused).
     * </pre>
     */
    private static final short[][] speedProfileA = {
        {0, 70, 90, 110, 130, 150},
        {0, 2500, 3000, 3000, 3500, 3500},
        {0, 100, 150, 200, 250, 300},
        {0, 280, 340, 400, 460, 500},
        {0, 10, 9, 8, 7, 6}
    };

    /**
     * Speed-profile table B, used when requested in
     * {@link #setDriver(int, boolean)}.
     */
    private static final short[][] speedProfileB = {
        {0, 110, 120, 130, 140, 150},
        {0, 3000, 3250, 3250, 3500, 3500},
        {0, 500, 500, 600, 600, 600},
        {0, 560, 570, 580, 590, 500},
        {0, 7, 7, 7, 7, 7}
    };

    /** Per-gear acceleration rows, one row per acceleration class. */
    private static final short[][] gearAccel = {
        {250, 250, 160, 130, 110, 87, 65, 46},
        {260, 260, 170, 135, 113, 89, 67, 47},
        {270, 270, 180, 140, 115, 91, 68, 48},
        {280, 280, 190, 145, 117, 93, 69, 49},
        {290, 290, 200, 150, 120, 95, 70, 50}
    };

    /**
     * Gear speed thresholds.  Index 0 = redline; index 7 = idle.
     * {@link #speedFraction} is calculated against these values.
     */
    private static final short[] speedThresholds = {
        3500, 3000, 2500, 2250, 2000, 1500, 1000, 0
    };

    /** All 20 static car slots. */
    public static Car[] cars = new Car[20];

    static {
        // Each slot stores its own array position in index; checkCollision reads the bumped rival
        // back through lastIndex.
        for (int i = 0; i < 20; i++) {
            cars[i] = new Car();
            cars[i].index = i;
        }
    }

    private Car() {
    }

    /**
     * Builds the close-up sprite for type index i (0–9) once and caches it; a cached sprite is
     * reused without opening the pack again.
     */
    public void createModel(int i) {
        if (modelCache[i] != null) {
            cachedModel = modelCache[i];
            return;
        }
        if (RaceScene.gameMode < 2) {
            Resources.openPack("/car");
            // The palette is chosen per type index and is reset before the pack is closed.
            Sprite.setPalette(3 + i);
            cachedModel = Sprite.create(10);
            // Ten frames in pairs: 0–1 straight, 2–5 reuse image rows 1 and 2 with flag 8192, and
            // 6–9 use the same rows without it. drawCar picks among these by wheel frame.
            Sprite.setFrames(cachedModel, 0, 0, 2, 1, 0);
            Sprite.setFrames(cachedModel, 2, 1, 2, 1, 8192);
            Sprite.setFrames(cachedModel, 4, 2, 2, 1, 8192);
            Sprite.setFrames(cachedModel, 6, 1, 2, 1, 0);
            Sprite.setFrames(cachedModel, 8, 2, 2, 1, 0);
            Sprite.resetPalette();
            Resources.closePack();
        }
        // Marks this car as player-driven; setModel sets it back to 0, so whichever of the two ran
        // last decides the update mode.
        isPlayer = 1;
        // Every car in RaceScene.cars shares this one close-up sprite.
        for (int slot = 0; slot < RaceScene.cars.length; slot++) {
            RaceScene.cars[slot].cachedModel = cachedModel;
        }
        modelCache[i] = cachedModel;
    }

    public void setModel(Sprite model) {
        this.model = model;
        this.isPlayer = 0;
    }

    /**
     * Assign a speed-profile and calculate physics parameters.
     * @param driverIndex the driver; half of it is the team.
     * @param useProfileB when true use {@link #speedProfileB};
     *                    otherwise use {@link #speedProfileA}.
     */
    public void setDriver(int driverIndex, boolean useProfileB) {
        this.driverIndex = driverIndex;
        // Drivers 2n and 2n+1 share row n of teamStats.
        loadTables(useProfileB ? speedProfileB : speedProfileA, RaceScene.teamStats[driverIndex / 2]);
        if (!useProfileB) {
            // In profile-A mode, take the top speed from the column given by
            // element 6, then nudge it with a small random variance.
            this.topSpeed = speedProfileA[1][RaceScene.teamStats[driverIndex / 2][6]];
            // The random offset is up to ±750 before the 3 250 cap; e.g. 3 000 + 400 gives 3 250.
            this.topSpeed = Math.min(3250, this.topSpeed + MainCanvas.randomRange(-750, 750));
        }
    }

    /**
     * Populate physics fields from a profile matrix and column indices.
     * @param table    source matrix.
     * @param indices  per-row column selectors.
     */
    private void loadTables(short[][] table, byte[] indices) {
        // Selector 1 picks both the gearAccel row (one lower, since that table has no unused row)
        // and the accel column. Column 0 of each profile row is unused, so the selectors must be
        // 1–5.
        this.accelTable = gearAccel[indices[1] - 1];
        this.accel = table[0][indices[1]];
        this.topSpeed = table[1][indices[2]];
        this.drag = table[2][indices[3]];
        this.turnRate = table[3][indices[4]];
        this.pitDuration = table[4][indices[5]];
    }

    // ---- Position getters; a finished car reports the finish position ----


    public int getDistance() {
        // (6 × 256 + 0) × 2000 = 3 072 000, the lap line at segment 6, offset 0. A car that
        // finished, rather than one that ran dry, reports that point, matching the two getters
        // below.
        return (this.finishOrder >= 0 && !this.outOfFuel) ? 3072000 : this.absPosition;
    }

    public int getSegmentIndex() {
        return (this.finishOrder >= 0 && !this.outOfFuel) ? 6 : this.segment;
    }

    public int getSegmentOffset() {
        return (this.finishOrder >= 0 && !this.outOfFuel) ? 0 : this.segmentOffset;
    }

    /**
     * Initialises this car at the given starting position and grid order.
     *
     * @param startSegment starting position in 1/256 segment units.
     * @param gridOrder    lateral grid position, multiplied by 30.
     */
    public void reset(int startSegment, int gridOrder) {
        // E.g. 1 300 gives segment 5, offset 20.
        this.segment = startSegment / 256;
        this.segmentOffset = startSegment % 256;
        this.totalSegments = this.segment;
        this.lateralPos = 30 * gridOrder;
        this.segmentAngle = RaceScene.segmentAngle(this.segment);
        // trackAngle is kept in 1/16 steps (4 096 per turn), hence the shift.
        this.trackAngle = this.segmentAngle << 4;
        this.carAngle = this.segmentAngle;
        this.speed = 0;
        this.angleDiff = 0;
        this.steerWheel = 0;
        this.steerOffset = 0;
        // The grid lies before segment 6, so the first crossing of it only clears this flag.
        this.firstLap = true;
        this.lateralTarget = this.lateralPos;
        this.lapsDone = 0;
        this.fuel = 1600;
        // Until lap 1 is done, the AI pits once fuel drops below half of the starting 1 600.
        this.fuelThreshold = 800;
        this.gear = 0;
        this.speedFraction = 0;
        this.lapTime = 0;
        this.bestLapTime = 0;
        this.finishOrder = -1;
        this.lapPending = false;
        this.state = 0;
        this.collisionTimer = 0;
        this.slowUntil = 0;
        this.speedScale = 256;
        this.outOfFuel = false;
    }

    // ----------------------------------------------------------------
    // Core movement helpers
    // ----------------------------------------------------------------

    /**
     * Decrement segmentOffset by a fixed amount (clamped to 0).
     * Used to snap a car backward when it collides with a rival.
     */
    private void consumeOffset(int amount) {
        this.segmentOffset -= amount;
        if (this.segmentOffset < 0) {
            this.segmentOffset = 0;
        }
    }

    // ----------------------------------------------------------------
    // Collision handling
    // ----------------------------------------------------------------

    /**
     * Check whether this car is close behind and aligned with any rival.
     * If so, move this car to the rival's position, slow it down and start
     * the bump timer.
     *
     * @return {@code true} while a collision bump is active.
     */
    private boolean checkCollision(int elapsed) {
        // Scans only while no bump is running, so lastIndex stays on the car that was hit for the
        // whole bump.
        if (collisionTimer == 0 && !RaceScene.hideRivals && state == 0) {
            int idx = this.rank;
            // Walks from rank − 1 down to 0, over the cars ahead, and stops at the first hit.
            while (idx-- > 0) {
                Car rival = RaceScene.cars[idx];
                lastIndex = rival.index;
                if (rival.collisionTimer <= 0 && rival.state == 0) {
                    // Shift binds looser than minus, so this is the difference shifted by 8; under
                    // 5 means less than 1 280 lateral units apart.
                    int latDist = Math.abs(lateralPos - rival.lateralPos >> 8);
                    // 333 << 8 is 85 248 distance units, about 42 offset steps of 2 000 behind the
                    // rival.
                    boolean inCollisionZone = latDist < 5 && rival.absDistance > absDistance && (rival.absDistance - absDistance >> 8) < 333;
                    if (inCollisionZone) {
                        // topSpeed must be non-zero here, so setDriver has to run before the first
                        // update. At top speed the bump lasts 100–139 ms.
                        collisionTimer = 30 + speed * 70 / topSpeed + MainCanvas.nextRandomBelow(40);
                        if (isPlayer == 1 && MenuItem.vars[0] == 2) {
                            SoundManager.play(5, false);
                        }
                        // Moves the car onto the rival's segment and keeps totalSegments
                        // consistent across the lap wrap; e.g. the rival at 1 and this car at 40
                        // of 42 gives 3.
                        int shift = rival.segment - segment;
                        if (shift < 0) {
                            shift += RaceScene.segmentCount;
                        }
                        segment = rival.segment;
                        segmentOffset = rival.segmentOffset;
                        totalSegments += shift;
                        consumeOffset(51);
                        // Multiplying before dividing keeps 60 % with no loss to the integer
                        // division; 3 000 becomes 1 800.
                        speed *= 3;
                        speed /= 5;
                        break;
                    }
                }
            }
        }
        if (collisionTimer > 0) {
            Car rival = cars[lastIndex];
            // The rival that was hit keeps a speed of at least 1 500 while the bump lasts.
            rival.speed = Math.max((rival.speed + elapsed / 32), 1500);
            // With dt = 50 the car loses 1 offset step per update.
            consumeOffset(elapsed / 30);
            collisionTimer -= elapsed;
            slideDir = Resources.frameToggle ? -2 : 2;
            return true;
        }
        // Overshoot is cleared so the next scan, which needs exactly 0, can start.
        if (collisionTimer < 0) {
            collisionTimer = 0;
        }
        return false;
    }

    /**
     * Moves {@link #lateralPos} toward {@code target} by a limited step.
     *
     * @param target   desired lateralPos.
     * @param deadBand distance from target within which no adjustment is made.
     * @param dt       elapsed milliseconds; the step is at most {@code dt × 8}.
     * @return the steering delta applied this frame.
     */
    private int steerToward(int target, int deadBand, int dt) {
        int diff = target - lateralPos;
        if (Math.abs(diff) > deadBand) {
            int sign = MainCanvas.signum(diff);
            // For dt = 50 the step is at most 400; it is capped by |diff|, so it never passes the
            // target.
            int amount = Math.min(dt << 3, diff * sign) * sign;
            lateralPos += amount;
            return amount;
        }
        return 0;
    }

    public void update(int dt) {
        if (this.isPlayer == 0) {
            updateRacing(dt);
        } else {
            updatePhysics(dt);
        }
        // E.g. segment 3, offset 128 gives (768 + 128) × 2000 = 1 792 000. One segment is 512 000
        // units, so absDistance stays within int range only while totalSegments is below about 4
        // 194.
        this.absPosition = (((this.segment << 8) + this.segmentOffset) * 2000);
        this.absDistance = (((this.totalSegments << 8) + this.segmentOffset) * 2000);
    }

    // ----------------------------------------------------------------
    // AI update (called when isPlayer == 0)
    // ----------------------------------------------------------------

    public void updateRacing(int dt) {
        // During the countdown the AI neither moves nor counts lap time.
        if (RaceScene.countdownTime > 0) {
            return;
        }
        lapTime += dt;
        this.inputFlags = updatePitStop(dt);
        // Faster when far behind the player, slower when far ahead.
        int sd = RaceScene.playerCar.absDistance - this.absDistance;
        if (sd > 3072000) {
            this.speedScale = 435;
        } else if (sd < -1536000) {
            this.speedScale = 128;
        } else if (this.speedScale == 128 && sd > -512000) {
            this.speedScale = 256;
        } else if (this.speedScale == 435 && sd < -512000) {
            this.speedScale = 256;
        }
        // E.g. topSpeed 3 000 becomes 5 097 at 435 and 1 500 at 128.
        this.scaledTopSpeed = this.topSpeed * this.speedScale >> 8;
        // dt 50 with accel 110 gives 10 per update.
        int inc = dt * this.accel >> 9;
        this.speed = Math.min(this.speed + inc, this.scaledTopSpeed);
        // While bumped or standing still, the car burns no fuel and does not advance.
        if (checkCollision(dt) || this.speed == 0) {
            return;
        }
        // Fuel drops by 1 per update, not per millisecond.
        --this.fuel;
        if (this.fuel < 0) {
            this.fuel = 0;
        }
        if (this.state == 1) {
            // Heads for lateral 8 704 with no dead band; updatePitStop stops the car once it
            // reaches 7 680.
            this.steerToward(8704, 0, dt);
        } else if (this.state == 0) {
            // Drifts back to lateralTarget only when more than 1 920 away.
            this.steerToward(this.lateralTarget, 1920, dt);
            if (this.slowUntil == 0) {
                // A non-zero hint starts a slow zone of 1 536 000, three segments. Speed then
                // drops by dt per update but not below 1 500, and a car already slower keeps its
                // speed.
                if (RaceScene.steeringHint(this.segment) != 0) {
                    this.slowUntil = this.absDistance + 1536000;
                }
            } else if (this.absDistance < this.slowUntil) {
                this.speed = Math.max(this.speed - dt, Math.min(this.speed, 1500));
            } else {
                this.slowUntil = 0;
            }
        }
        // At |lateralPos| ≥ 8 192 the car is off the road and is slowed to 1 500.
        if (Math.abs(this.lateralPos) >= 8192 && this.speed > 1500) {
            this.speed = Math.max(this.speed - dt, 1500);
        }
        // In states 2 and 3 the car does not move along the track.
        if (this.state < 2) {
            // Speed 3 000 advances 40 offset steps per update.
            this.segmentOffset += this.speed / 75;
        }
        // Strictly greater: an offset of exactly 256 is kept until the next step, and the
        // remainder carries into the next segment.
        if (this.segmentOffset > 256) {
            this.segmentOffset -= 256;
            ++this.segment;
            ++this.totalSegments;
            if (this.segment == RaceScene.segmentCount) {
                this.segment = 0;
            }
            // Segment 6 is the line where laps are counted.
            if (this.segment == 6) {
                if (!this.firstLap) {
                    ++this.lapsDone;
                    this.lapPending = false;
                    if (this.lapsDone == 1) {
                        // The threshold is the fuel used on lap 1 plus 1/16; e.g. 400 used gives 6
                        // 800 >> 4 = 425.
                        this.fuelThreshold = (1600 - this.fuel) * 17 >> 4;
                    }
                    // Subtracts 0–49 as jitter before comparing with the best lap.
                    this.lapTime -= MainCanvas.nextRandomBelow(50);
                    if (this.bestLapTime > this.lapTime || this.bestLapTime == 0) {
                        this.bestLapTime = this.lapTime;
                    }
                    this.lapTime = 0;
                    // Finish places are handed out in crossing order, and not once raceState is 2.
                    if (this.lapsDone == RaceScene.lapCount && RaceScene.raceState != 2) {
                        this.finishOrder = RaceScene.finishedCount++;
                    }
                } else {
                    this.firstLap = false;
                }
            }
        }
    }

    // ----------------------------------------------------------------
    // Player-mode update (called when isPlayer == 1)
    // ----------------------------------------------------------------

    public void updatePhysics(int dt) {
        // The countdown clears input; while pitting, the state machine's flags replace the
        // player's.
        if (RaceScene.countdownTime > 0) {
            this.inputFlags = 0;
        } else if (this.state != 0) {
            int flags = this.updatePitStop(dt);
            if (flags >= 0) {
                this.inputFlags = flags;
            }
        }
        this.slideDir = 0;
        if (RaceScene.countdownTime == 0) {
            this.lapTime += dt;
        }
        boolean isCruising = true;
        if ((this.inputFlags & 1) != 0) {
            // steerWheel follows input even when stationary; steerOffset and heading change only
            // while moving.
            this.steerWheel = Math.max(-500, this.steerWheel - dt);
            if (this.speed > 0) {
                this.steerOffset = Math.max(-500, this.steerOffset - dt);
                // dt 50 with turnRate 400 turns by 78 of 4 096 units per update.
                this.carAngle -= dt * this.turnRate >> 8;
                if (this.carAngle < 0) {
                    this.carAngle += 4096;
                }
                isCruising = false;
            }
        } else if ((this.inputFlags & 2) != 0) {
            this.steerWheel = Math.min(500, this.steerWheel + dt);
            if (this.speed > 0) {
                this.steerOffset = Math.min(500, this.steerOffset + dt);
                this.carAngle += dt * this.turnRate >> 8;
                if (this.carAngle >= 4096) {
                    this.carAngle -= 4096;
                }
                isCruising = false;
            }
        } else {
            // Without steering input the offset decays toward 0 by dt per update, and the target
            // heading snaps to the smoothed one.
            int diff = Math.min(dt, Math.abs(this.steerOffset));
            this.steerOffset += ((this.steerOffset < 0) ? diff : (-diff));
            this.carAngle = this.trackAngle;
        }
        // While pitting, steering does not cut acceleration.
        if (this.state != 0) {
            isCruising = true;
        }
        // Compared in 256-step units; carAngle is held within ±40 of the segment angle, and & 0xFF
        // wraps across 0.
        int latDist = MainCanvas.angleDiff(this.carAngle >> 4, this.segmentAngle);
        if (Math.abs(latDist) > 40) {
            this.carAngle += latDist / 2;
            if (latDist > 0) {
                this.carAngle = (this.segmentAngle - 40 & 0xFF) << 4;
            } else {
                this.carAngle = (this.segmentAngle + 40 & 0xFF) << 4;
            }
        }
        // trackAngle closes 4/3 of the gap to carAngle, at most 56 units (3.5 steps) per update,
        // then wraps into 0–4 095.
        int turn = MainCanvas.angleDiff(this.trackAngle >> 4, this.carAngle >> 4) << 4;
        turn = Math.min(Math.abs(turn) * 4 / 3, 56) * MainCanvas.signum(turn);
        this.trackAngle += turn;
        if (this.trackAngle < 0) {
            this.trackAngle += 4096;
        } else if (this.trackAngle >= 4096) {
            this.trackAngle -= 4096;
        }
        boolean isDecelerating = false;
        boolean hasAccelerated = false;
        boolean isBraked = false;
        boolean isCollision = false;
        this.angleDiff = MainCanvas.angleDiff(this.trackAngle >> 4, this.segmentAngle);
        // Brake (bit 3) wins over accelerate (bit 2).
        if ((this.inputFlags & 8) == 0 && (this.inputFlags & 4) != 0) {
            if (this.outOfFuel) {
                // A car without fuel loses 2 × dt per update even when accelerating.
                this.speed = Math.max(this.speed - 2 * dt, 0);
            } else {
                // The player's acceleration comes from the current gear entry and overwrites the
                // profile value in accel.
                this.accel = this.accelTable[this.gear];
                int accelInc = dt * this.accel >> 9;
                // While steering, acceleration is halved; above 2 500 it becomes a loss of a third
                // of the increment.
                if (!isCruising) {
                    if (this.speed > 2500) {
                        accelInc = -accelInc / 3;
                    } else {
                        accelInc /= 2;
                    }
                }
                this.speed = Math.min(this.speed + accelInc, this.topSpeed);
            }
            hasAccelerated = true;
        } else {
            // dt 50 with drag 200 removes 39 per update; isDecelerating is set only while speed
            // stays above 0.
            this.speed -= dt * this.drag >> 8;
            if (this.speed < 0) {
                this.speed = 0;
            } else {
                isDecelerating = true;
            }
        }
        if (this.speed != 0) {
            this.fuel = Math.max(0, this.fuel - 1);
            // The first car to run dry takes place carCount − 1, the next carCount − 2, and so on.
            if (this.fuel == 0 && !this.outOfFuel && RaceScene.raceState != 2 && this.finishOrder < 0) {
                this.outOfFuel = true;
                ++RaceScene.outOfFuelCount;
                this.finishOrder = RaceScene.carCount - RaceScene.outOfFuelCount;
            }
            // Index 64 + a is a quarter turn on, giving the cosine for forward motion; the sine
            // gives sideways drift, cut to a third.
            int totalAngle = this.angleDiff & 0xFF;
            int sx = MainCanvas.sinTable[64 + totalAngle] >> 2;
            int sy = MainCanvas.sinTable[totalAngle] >> 2;
            int xAdjust = this.speed * sx >> 8;
            int yAdjust = -(this.speed * sy >> 8) / 3;
            // At 8 192 or more from the centre the car is off road: it shakes and is slowed to 1
            // 500.
            if (Math.abs(this.lateralPos + yAdjust) >= 8192) {
                this.slideDir = Resources.frameToggle ? -1 : 1;
                if (this.speed > 1500) {
                    isDecelerating = true;
                    this.speed = Math.max(this.speed - 2 * dt, 1500);
                }
            }
            // At least dt/10 offset steps per update, so a car pointing sideways still moves along
            // the track.
            int speedAdjust = Math.max(xAdjust / 75, dt / 10);
            // Beyond 8 704 the sideways move is dropped, keeping the car inside that edge.
            if (Math.abs(this.lateralPos + yAdjust) > 8704) {
                yAdjust = 0;
                if (this.speed > 1500) {
                    isDecelerating = true;
                    this.speed = Math.max(this.speed - 2 * dt, 1500);
                }
            }
            this.segmentOffset += speedAdjust;
            this.lateralPos += yAdjust;
            if (this.segmentOffset > 256) {
                this.segmentOffset -= 256;
                ++this.segment;
                ++this.totalSegments;
                if (this.segment == RaceScene.segmentCount) {
                    this.segment = 0;
                }
                // The player refreshes the segment angle on every crossing; the steering limits
                // use it.
                this.segmentAngle = RaceScene.segmentAngle(this.segment);
                if (this.segment == 6) {
                    if (!this.firstLap) {
                        ++this.lapsDone;
                        this.lapPending = false;
                        this.lapTime -= MainCanvas.nextRandomBelow(50);
                        if (this.bestLapTime > this.lapTime || this.bestLapTime == 0) {
                            this.bestLapTime = this.lapTime;
                        }
                        this.lapTime = 0;
                        if (this.lapsDone == RaceScene.lapCount && RaceScene.raceState != 2) {
                            this.finishOrder = RaceScene.finishedCount++;
                        }
                    } else {
                        this.firstLap = false;
                    }
                }
            }
            // Collisions are checked after moving, and only while speed is non-zero.
            if (this.checkCollision(dt)) {
                isDecelerating = true;
            }
        }
        // Finds the first threshold from index 1 below speed; e.g. speed 2 600 stops at 2 500:
        // gear 6, fraction (100 << 8) / 500 = 51. Speed 0 runs through all bands to gear 0; above
        // 3 000 gives gear 7, measured against 3 500.
        int newGear = 7;
        short currSpeed = 0;
        int band = 1;
        while (band <= 7) {
            currSpeed = Car.speedThresholds[band];
            if (this.speed > currSpeed) {
                break;
            }
            --newGear;
            ++band;
        }
        if (newGear > 0) {
            this.speedFraction = (this.speed - currSpeed << 8) / (Car.speedThresholds[band - 1] - currSpeed);
        } else {
            this.speedFraction = 0;
        }
        if (this.isPlayer == 1) {
            if (isDecelerating) {
                if (SoundManager.getPlayingIndex() >= 0) {
                    SoundManager.stopAll();
                }
            } else if (hasAccelerated && newGear > this.gear && MenuItem.vars[0] == 2) {
                SoundManager.playOnce(1 + newGear / 2);
            }
        }
        this.gear = newGear;
    }

    // ----------------------------------------------------------------
    // Rendering
    // ----------------------------------------------------------------

    /**
     * Draw one race car, handling wheel-angle graphics, side-slip,
     * and rain spray.
     *
     * @param g       graphics context.
     * @param stripX  x centre of car in screen space.
     * @param topY    bottom of the car graphic at this depth.
     */
    private void drawCar(Graphics g, int stripX, int topY) {
        // A finished car is drawn with the track sprite at its slice, like a rival.
        if (this.finishOrder >= 0) {
            short[] slice = RaceScene.findSlice(this.absPosition, this.lateralPos / 30);
            if (slice == null) {
                return;
            }
            // A higher fogLevel picks an earlier frame: fogLevel 0 gives the last frame (for up to
            // 256 frames), 255 gives frame 0.
            int spriteIdx = (256 - RaceScene.fogLevel - 1) * model.getFrameCount() / 256;
            int sx = RaceScene.stripX;
            int sy = slice[2] + (model.getFrameHeight(spriteIdx) >> 1);
            this.model.drawFrameAnchored(g, spriteIdx, sx, sy);
            return;
        }
        // Frames alternate only while moving.
        int frame = (Resources.frameToggle && this.speed != 0) ? 1 : 0;
        int x = stripX + this.slideDir;
        // Each wheel step is 250 of offset; the full-turn frame needs angleDiff beyond ±40,
        // otherwise it falls back to the half turn.
        int wheelFrame = MainCanvas.clampValue(this.steerOffset / 250, -2, 2);
        if (wheelFrame == -2 && this.angleDiff > -40) {
            wheelFrame = -1;
        } else if (wheelFrame == 2 && this.angleDiff < 40) {
            wheelFrame = 1;
        }
        if (RaceScene.rainEnabled) {
            RaceScene.refSprite.drawFrameAnchored(g, frame, x, topY + RaceScene.refSprite.getFrameHeight(frame) * 4 / 5);
        }
        if (wheelFrame == 0) {
            this.cachedModel.drawFrameAnchored(g, frame, x, topY);
        } else if (wheelFrame < 0) {
            // −1 gives frames 2–3, −2 gives 4–5, +1 gives 6–7, +2 gives 8–9; frame adds the
            // toggle.
            this.cachedModel.drawFrameAnchored(g, 2 + wheelFrame * -2 + frame - 2, x, topY);
        } else {
            this.cachedModel.drawFrameAnchored(g, 6 + wheelFrame * 2 + frame - 2, x, topY);
        }
        if (this.speed != 0 && RaceScene.rainEnabled) {
            int carW2 = this.cachedModel.getFrameWidth(0) / 2;
            int carW54 = 5 * carW2 / 4;
            RaceScene.fxSprite.drawFrame(g, frame, x + MainCanvas.randomRangeAlt(-carW54, -carW2), topY + MainCanvas.randomRangeAlt(-2, 2));
            RaceScene.fxSprite.drawFrame(g, frame, x + MainCanvas.randomRangeAlt(carW2, carW54), topY + MainCanvas.randomRangeAlt(-2, 2));
        }
    }

    /**
     * Update the horizontal parallax for this car and render it.
     */
    public void paint(Graphics g) {
        // lateralPos 8 192 gives 68 266. horizonOffset closes a third of the gap per call, so it
        // lags behind lateral moves.
        int target = this.lateralPos * 500 / 60;
        int shift = RaceScene.cockpitView ? target : target * 3 / 4;
        RaceScene.horizonOffset += (shift - RaceScene.horizonOffset) / 3;
        // In cockpit view only the offset is updated; the car is not drawn.
        if (RaceScene.cockpitView) {
            return;
        }
        drawCar(g, RaceScene.perspectiveX(target - RaceScene.horizonOffset, 51200), 195);
    }

    /**
     * Check whether this car's bounding box intersects the visible screen.
     */
    public boolean isOnScreen() {
        short[] slice = RaceScene.findSlice(this.absPosition, this.lateralPos / 30);
        if (slice == null) {
            return false;
        }
        int spriteW = model.getFrameWidth(0);
        int spriteH = model.getFrameHeight(0);
        int h2 = spriteW >> 1;
        int h5 = spriteH >> 1;
        int sy = slice[2] - h5;
        int sx = RaceScene.stripX - h2;
        // Treats the screen as 176 × 208; vertically only the top edge is tested.
        return sy < 208 && sx + spriteW > 0 && sx < 176;
    }

    /**
     * Draws this car on the track when {@link #visible} is set.
     */
    public void drawRival(Graphics g) {
        if (!this.visible) {
            return;
        }
        short[] slice = RaceScene.findSlice(this.absPosition, this.lateralPos / 30);
        if (slice == null) {
            return;
        }
        int spriteIdx = (256 - RaceScene.fogLevel - 1) * model.getFrameCount() / 256;
        int sx = RaceScene.stripX;
        int sy = slice[2] + (model.getFrameHeight(spriteIdx) >> 1);
        // A rival ahead of the player uses the next frame, if there is one.
        if (this.absDistance > RaceScene.playerCar.absDistance && spriteIdx + 1 < model.getFrameCount()) {
            ++spriteIdx;
        }
        // The reflection is drawn only for the first 8 frames, using frame 1 + spriteIdx.
        if (RaceScene.rainEnabled && spriteIdx < 8) {
            RaceScene.refSprite.drawFrameAnchored(g, 1 + spriteIdx, sx, sy + RaceScene.refSprite.getFrameHeight(spriteIdx) * 4 / 5);
        }
        this.model.drawFrameAnchored(g, spriteIdx, sx, sy);
    }

    /**
     * Runs the pit-stop state machine.
     *
     * @return input flags to apply during a pit stop, or -1 when racing normally.
     */
    private final int updatePitStop(int dt) {
        // −1 tells updatePhysics to keep the player's own flags.
        int flags = -1;
        // Only AI cars start a pit stop here: between 13 and 3 segments before the lap end, still
        // racing, below the fuel threshold, not on the final lap and not already pitted this lap.
        // E.g. 60 segments gives 47–57.
        if (this.segment >= RaceScene.segmentCount - 13
                && this.segment <= RaceScene.segmentCount - 3
                && this.finishOrder < 0
                && this.state == 0
                && !this.lapPending
                && this.isPlayer == 0
                && this.fuel < this.fuelThreshold
                && this.lapsDone < RaceScene.lapCount - 1
                && this.pitDelay == 0) {
            // Waits 1 000–3 047 ms before turning toward the pit lane.
            this.pitDelay = 1000 + (MainCanvas.nextRandom() & 0x7FF);
        }
        if (this.pitDelay > 0) {
            this.pitDelay -= dt;
            if (this.pitDelay <= 0) {
                this.state = 1;
                this.pitDelay = 0;
            }
        }
        if (this.state != 0) {
            flags = 0;
            switch (this.state) {
                case 1: {
                    // Flags 6 mean right + accelerate, until lateral 7 680 is reached.
                    if (this.lateralPos < 7680 && this.isPlayer == 0) {
                        flags = 6;
                        break;
                    }
                    this.lateralPos = 7680;
                    this.lapPending = true;
                    this.state = 2;
                    this.timer = this.pitDuration * 1000;
                    this.speed = 0;
                    this.trackAngle = this.segmentAngle << 4;
                    this.carAngle = this.segmentAngle;
                    // The car is snapped to 7 680, then placed at 6 144 in the pit.
                    this.lateralPos = 6144;
                    this.steerWheel = 0;
                    this.steerOffset = 0;
                    if (this.isPlayer == 1) {
                        RaceScene.horizonOffset = 64000;
                        RaceScene.setCockpitView(true);
                        break;
                    }
                    break;
                }

                case 2: {
                    this.timer -= dt;
                    this.fuel += 16;
                    // Stays while fuel is below 1 600 and time remains, unless the player presses
                    // bit 4 after a quarter of the time has passed; e.g. pitDuration 8 gives 8 000
                    // ms, with leaving allowed below 6 000. Fuel can end up to 15 above 1 600.
                    if (this.fuel < 1600 && (this.timer >= this.pitDuration * 750 || this.isPlayer == 0 || (this.inputFlags & 16) == 0) && this.timer >= 0) {
                        break;
                    }
                    this.state = 3;
                    // Pulls out for 1 250 ms with left + accelerate (flags 5).
                    this.timer = 1250;
                    if (this.isPlayer == 1) {
                        RaceScene.refreshCockpit();
                        break;
                    }
                    break;
                }

                case 3: {
                    this.timer -= dt;
                    flags = 5;
                    if (this.timer < 0) {
                        this.state = 0;
                        break;
                    }
                    break;
                }
            }
        }
        return flags;
    }
}
