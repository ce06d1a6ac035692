/*
 * Simulates one ball's flight from a float table shared by all balls and loaded from shot.bin.
 * launch turns heading, elevation, speed and spin into a start velocity, and step moves one table
 * sample per call through integrate. predictPath runs the same integration nine samples ahead on
 * saved state to fill pathX, pathY and pathZ. Each position is a base point plus a table-scaled
 * offset turned by the cached cos and sin of the heading, and a drop below y 0 becomes a damped
 * bounce. setup compares the new position with the one it stored in launchX, launchY and launchZ
 * on its previous call, which lets it detect crossings of fixed x and z planes, redirect the ball
 * through the aim helpers, call the GoalNet reactions and report an action code to the GameScreen.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Ball extends Sprite implements Listener {
    /**
     * One animation row of five entries; setup sets renderer.pointIndex to heading / 36, which
     * ranges 0 to 4.
     */
    private static short[][] frameIndices = {{0, 1, 2, 3, 4}};
    private static short[][] frameTimes = {{1024, 2048, 3072, 4096, 5120}};

    /**
     * Shared by every Ball and read by launch and integrate, where each entry scales the velocity
     * as 20 * (1 - sample).
     */
    private static float[] trajectory;
    private static int trajectoryLength;
    private GameScreen game;
    private GoalNet[] turrets;
    private Sprite trail;

    /**
     * Set whenever the motion restarts (a ground bounce or any aim helper); the next setup applies
     * the 25x spin turn and the 0.4 decay, then clears it.
     */
    private boolean justFired;

    boolean inFlight;
    /**
     * Besides the reset point, launchX, launchY and launchZ hold the position stored at the end of
     * the previous setup, so setup and evaluateSide compare them with x, y, z to find a plane
     * crossed during the last move.
     */
    float launchX;
    private float launchY;
    float launchZ;
    /**
     * Grows by 0.4 per step while trajIndex grows by 1; both restart whenever the motion restarts,
     * so the table is read from the latest bounce or redirect.
     */
    private float elapsedTime;
    private int trajIndex;
    private float trajSample;
    private float inverseSample;
    private float velX;
    private float velY;
    /**
     * Caps velY after a bounce; each bounce lowers it to 80% of the new velY, so later bounces
     * cannot rise higher.
     */
    private float maxVelY;
    private float dX;
    private float dY;
    /**
     * Length of the latest per-step move (dX, dY), not of velX and velY.
     */
    float speed;
    private float offsetX;
    private float offsetY;
    /**
     * The offsetY at which y reaches 0: -baseY after launch or a redirect, then 0 once a bounce
     * has put baseY on the ground.
     */
    private float groundY;
    /**
     * Cached by setHeading from scale; integrate moves +x by cos and -z by sin of the forward
     * offset.
     */
    float cosTheta;
    float sinTheta;
    /**
     * Steps since launch; the aim helpers do not reset it, and step stops the flight at 1024.
     */
    private int stepCount;
    /**
     * Origin of the current arc; integrate adds the turned offsets to it.
     */
    private float baseX;
    private float baseY;
    private float baseZ;
    /**
     * Degrees added to the heading by each setup; spinRate feeds it and both decay there.
     */
    float spin;
    float spinRate;
    /**
     * Rolling phase in 0..179 for the animation, separate from the movement angle kept in scale.
     */
    private int heading;

    /**
     * Cleared by setup when the ball passes an outer x or z plane above y 100; isEnabled and
     * onNotify then treat the ball as gone until resetAt.
     */
    private boolean inBounds = true;
    /**
     * Set by each step and by resetAt so predictPath recomputes only after the motion has changed.
     */
    private boolean pathDirty;
    float[] pathX;
    float[] pathY;
    float[] pathZ;

    boolean ricochet;

    /**
     * getTarget prefers hitTarget over nextTarget; releaseHolder clears only hitTarget.
     */
    Player hitTarget;
    Player nextTarget;
    Player lastTarget;

    int targetIndex;
    /**
     * Set when a crossing is judged an overflow; while the ball stays past the plane, evaluateSide
     * keeps calling handleOverflow instead of handleBounce, and the flag clears once the stored
     * position is back before the plane.
     */
    private boolean pendingEscape;
    int tickCount2;
    /**
     * Sector of the latest counted crossing for each end plane, -1 otherwise; a match is possible
     * only when the next call counts another crossing, which happens after an aim helper leaves z
     * exactly on the plane and setup copies it into launchZ.
     */
    private int[] lastSectors = {-1, -1};

    public static void loadStartupData() throws IOException {
        // Must run before any launch, since launch reads trajectory[0]; the length is cached so
        // integrate and step can bound trajIndex.
        float[] floats = (float[]) readArrayOfType(0, 3, 4, new DataInputStream(openResource("shot.bin")));
        trajectory = floats;
        trajectoryLength = floats.length;
    }

    public static void releaseGraphicsResources() {
        // loadStartupData must run again before the next launch, because launch and integrate
        // index this array.
        trajectory = null;
    }

    public Ball(GameScreen game) {
        super(7, 16.0F, 5);
        // Trail sprite that onNotify places at the ball's x and z.
        trail = new Sprite(8, 0.0F, 1);
        trail.renderer = new Animator(this, 1, Animator.zeroTable, Animator.fullTable, false, false);

        this.game = game;
        turrets = this.game.scheduler.turrets;
        renderer = new Animator(this, 1, frameIndices, frameTimes, false, false);
        // Nine slots, one for each predictPath sample.
        pathX = new float[9];
        pathY = new float[9];
        pathZ = new float[9];
    }

    public final void resetAt(float lx, float ly, float lz) {
        // Stops first so no flight continues from the old position; setting launch fields equal to
        // x, y, z makes the next setup see no crossing.
        stop();
        launchX = lx;
        x = lx;
        launchY = ly;
        y = ly;
        launchZ = lz;
        z = lz;
        // -1 so the first crossing at either end plane is never taken for a repeat.
        lastSectors[0] = -1;
        lastSectors[1] = -1;
        justFired = false;
        pathDirty = true;
        ricochet = false;
        inBounds = true;
        visible = true;
        lastTarget = null;
        nextTarget = null;
        hitTarget = null;
        targetIndex = -1;
        pendingEscape = false;
    }

    /**
     * Moves only x, y, z; base and offsets stay, so during flight the next integrate puts the ball
     * back on its arc.
     */
    public final void setPosition(float px, float py, float pz) {
        x = px;
        y = py;
        z = pz;
    }

    /**
     * In flight the base moves too, so integrate continues the arc from the shifted point instead
     * of snapping back; y never changes here.
     */
    public final void shift(float dx, float dz) {
        x += dx;
        z += dz;
        if (inFlight) {
            baseX += dx;
            baseZ += dz;
        }
    }

    public final Player getTarget() {
        if (hitTarget != null) return hitTarget;
        return nextTarget;
    }

    /**
     * The holder lets go (after a kick); the last kicker stays in nextTarget. Not SceneNode.release,
     * which detaches the node from the scene.
     */
    public final void releaseHolder() {
        hitTarget = null;
    }

    /**
     * Compares squared distance, so rangeSq must already be squared: a ball 3 and 4 units away on
     * two axes is within 25 but not 24.
     */
    public final boolean isWithinRange(float px, float py, float pz, float rangeSq) {
        float dx = px - x;
        float dy = py - y;
        float dz = pz - z;
        return dx * dx + dy * dy + dz * dz <= rangeSq;
    }

    /**
     * headingDeg sets the direction on the ground; the elevation splits speedIn into forward velX
     * and upward velY.
     */
    public final void launch(float headingDeg, float elevationDeg, float speedIn, float spinIn, Player target, int index) {
        nextTarget = target;
        targetIndex = index;
        setHeading(headingDeg);

        float elevRad = elevationDeg * 0.017453292F;
        velX = (float) Math.cos(elevRad) * speedIn;
        velY = (float) Math.sin(elevRad) * speedIn;
        maxVelY = Float.MAX_VALUE;
        float absSpin = Math.abs(spinIn);
        // Spin grows with speed up to double: speedIn 100 and spinIn 10 give min(0.2, 1) = 0.2, so
        // (0.2 * 10 + 10) * 0.012 = 0.144, then spinRate = 100 * 0.144 * 0.0014 = 0.02016; the
        // sign of spinIn is restored next.
        spin = (Math.min(speedIn * speedIn * 2e-05F, 1.0F) * absSpin + absSpin) * 0.012F;
        if (spinIn < 0.0F) {
            spin = -spin;
        }
        spinRate = speedIn * spin * 0.0014F;
        // The current position becomes the arc origin and groundY = -baseY, so an offsetY below it
        // means y below 0.
        baseX = x;
        baseY = y;
        baseZ = z;
        groundY = -baseY;
        elapsedTime = 0.4F;
        trajIndex = 0;
        stepCount = 0;
        offsetX = 0.0F;
        offsetY = 0.0F;
        inFlight = true;
        // Primes dX, dY and speed from sample 0 so speed has a value before the first step;
        // offsetX and offsetY stay 0, so the first integrate measures its move from the origin.
        trajSample = trajectory[trajIndex];
        inverseSample = 1.0F - trajSample;
        float scaleK = 20.0F * inverseSample;
        dX = velX * scaleK;
        dY = scaleK * (velY + 196.0F) - 196.0F * elapsedTime;
        speed = (float) Math.sqrt(dX * dX + dY * dY);
    }

    /**
     * Position stays; clearing speed and spin lets setup's heading turn and rolling animation fade
     * out.
     */
    public final void stop() {
        inFlight = false;
        speed = 0.0F;
        spinRate = 0.0F;
        spin = 0.0F;
    }

    /**
     * Moves back to the position last stored by setup or resetAt, keeping y; nothing happens
     * unless in flight.
     */
    public final void returnToLaunch() {
        if (inFlight) {
            shift(launchX - x, launchZ - z);
        }
    }

    /**
     * Position, base, offsets, velocities, table position and groundY are saved first and restored
     * after, so the preview leaves the real flight where it was; pathDirty skips the work until a
     * step or reset changes the motion.
     */
    public final void predictPath() {
        if (pathDirty) {
            float savedElapsed = elapsedTime;
            int savedTrajIndex = trajIndex;
            int savedStepCount = stepCount;
            float savedOffsetX = offsetX;
            float savedOffsetY = offsetY;
            float savedDX = dX;
            float savedDY = dY;
            float savedSpeed = speed;
            float savedVelX = velX;
            float savedVelY = velY;
            float savedMaxVelY = maxVelY;
            float savedBaseX = baseX;
            float savedBaseY = baseY;
            float savedBaseZ = baseZ;
            float savedX = x;
            float savedY = y;
            float savedZ = z;
            float savedGroundY = groundY;
            // Once the shell stops, the remaining samples repeat the last position, because
            // integrate is skipped while inFlight is false, or once the table runs out, where
            // step stops the flight.
            for (int sample = 0; sample < 9; sample++) {
                if (inFlight && trajIndex < trajectoryLength - 1) integrate();
                pathX[sample] = x;
                pathY[sample] = y;
                pathZ[sample] = z;
                elapsedTime += 0.4F;
                trajIndex++;
                stepCount++;
            }
            elapsedTime = savedElapsed;
            trajIndex = savedTrajIndex;
            stepCount = savedStepCount;
            offsetX = savedOffsetX;
            offsetY = savedOffsetY;
            dX = savedDX;
            dY = savedDY;
            speed = savedSpeed;
            velX = savedVelX;
            velY = savedVelY;
            maxVelY = savedMaxVelY;
            baseX = savedBaseX;
            baseY = savedBaseY;
            baseZ = savedBaseZ;
            x = savedX;
            y = savedY;
            z = savedZ;
            groundY = savedGroundY;
            // justFired is cleared rather than restored, so a bounce met only in the preview does
            // not count as one in the next setup.
            justFired = false;
            pathDirty = false;
        }
    }

    public final void step() {
        if (visible && inFlight) {
            integrate();
            // Any move invalidates the nine-sample preview.
            pathDirty = true;
            elapsedTime += 0.4F;
            trajIndex++;
            stepCount++;
            // Stops after 1024 steps, at the last table entry, or when a slow move (speed below 1)
            // ends no higher than that speed, e.g. speed 0.5 at y 0.3.
            if (stepCount >= 1024 || trajIndex >= trajectoryLength - 1 || (speed < 1.0F && y <= speed)) {
                stop();
            }
        }
    }

    /**
     * Closed form per sample: offset = 20 * (1 - sample) * velocity, minus 196 * elapsedTime
     * vertically; if a sample were 0.5, scaleK is 10, so velX 30 gives offsetX 300 and velY 10 at
     * elapsedTime 0.4 gives 2060 - 78.4 = 1981.6.
     */
    private void integrate() {
        trajSample = trajectory[trajIndex];
        inverseSample = 1.0F - trajSample;
        float scaleK = 20.0F * inverseSample;
        float prevOffsetX = offsetX;
        float prevOffsetY = offsetY;
        offsetX = velX * scaleK;
        offsetY = scaleK * (velY + 196.0F) - 196.0F * elapsedTime;
        // This step's move; speed and the bounce below both use it.
        dX = offsetX - prevOffsetX;
        dY = offsetY - prevOffsetY;
        speed = (float) Math.sqrt(dX * dX + dY * dY);

        // offsetY below groundY means y went below 0, so the move turns into a bounce.
        if (offsetY < groundY) {
            // New velocities come from the last move: dY -5 gives velY min(9.27, maxVelY), and
            // maxVelY then drops to 80% of that, 7.416, capping the next bounce.
            velX = dX * 2.44F;
            velY = Math.min(-dY * 1.854F, maxVelY);
            maxVelY = velY * 8.0F / 10.0F;
            elapsedTime = 0.0F;
            // -1 because step increments it to 0 right after, restarting the table along with
            // elapsedTime.
            trajIndex = -1;
            // The forward offset is folded into the base and baseY + groundY is 0, so the new arc
            // starts on the ground at the contact point.
            baseX += cosTheta * offsetX;
            baseY += groundY;
            baseZ -= sinTheta * offsetX;
            x = baseX;
            y = baseY;
            z = baseZ;
            groundY = 0.0F;
            offsetX = 0.0F;
            offsetY = 0.0F;
            // A bounce with |dX| under 0.06 zeroes speed, which with y at 0 meets step's slow-ball
            // test and ends the flight.
            if (Math.abs(dX) < 0.06F) {
                speed = 0.0F;
            }
            justFired = true;
            ricochet = false;
        } else {
            // Between bounces the position is the base plus the offset turned to the heading.
            x = baseX + cosTheta * offsetX;
            y = baseY + offsetY;
            z = baseZ - sinTheta * offsetX;
        }
    }


    /**
     * Runs after a move: tests the end planes (the second only when the first reports -1), then
     * the side and outer planes, turns the heading by spin, advances the rolling phase, reports
     * the action and stores the position for the next call's crossing tests.
     */
    public final void setup() {
        int action;
        switch (action = evaluateSide(0)) {
            case -1:
                switch (action = evaluateSide(1)) {
                    // 7, 9 and 11 are side 1's deflection results (side + 6, 8, 10), as 6, 8 and
                    // 10 are side 0's.
                    case 7:
                    case 9:
                    case 11:
                        vibrate2();
                        break;
                    default:
                        break;
                }
                break;
            case 6:
            case 8:
            case 10:
                vibrate2();
                break;
            default:
                break;
        }

        // Crossing ±2516 from inside sets action 3; crossing ±2984 below y 100 rebounds off that
        // plane and above it leaves the field; once already past it, checkGroundReach may hide the
        // ball.
        if (x < -2516f) {
            if (launchX >= -2516f) {
                action = 3;
            } else if (x < -2984f) {
                if (launchX >= -2984f) {
                    if (y <= 100f) {
                        // yawOffset 90 maps heading θ to 180 - θ, so cos flips and sin stays: x
                        // motion reverses, z motion goes on, at 60% of the last move.
                        aimAtLevel(-2984f, y, z, 90f, 0.6f);
                    } else {
                        inBounds = false;
                    }
                } else {
                    // x + 3000 is the distance left to -3000; x -2990 gives 10, and at y 90 the
                    // test (90 - 100) * 2 + 10 = -10 hides the ball.
                    checkGroundReach(x + 3000f);
                }
            }
        } else if (x > 2516f) {
            if (launchX <= 2516f) {
                action = 3;
            } else if (x > 2984f) {
                if (launchX <= 2984f) {
                    if (y <= 100f) {
                        aimAtLevel(2984f, y, z, 90f, 0.6f);
                    } else {
                        inBounds = false;
                    }
                } else {
                    checkGroundReach(-x + 3000f);
                }
            }
        }

        // The ±4484 planes work like the ±2984 ones, rebounding with yawOffset 0, which maps θ to
        // -θ and so reverses z motion.
        if (z < -4484f) {
            if (launchZ >= -4484f) {
                if (y <= 100f) {
                    aimAtLevel(x, y, -4484f, 0f, 0.6f);
                } else {
                    inBounds = false;
                }
            } else {
                checkGroundReach(z + 4500f);
            }
        } else if (z > 4484f) {
            if (launchZ <= 4484f) {
                if (y <= 100f) {
                    aimAtLevel(x, y, 4484f, 0f, 0.6f);
                } else {
                    inBounds = false;
                }
            } else {
                checkGroundReach(-z + 4500f);
            }
        }

        // After a restart the turn is 25 times the spin and decay is 0.4 instead of 0.928;
        // normally spin 0.1 with spinRate 0.01 turns 0.1 degrees, then spin becomes 0.11 * 0.928 =
        // 0.10208.
        if (justFired) {
            setHeading(scale + spin * 25.0F);
            spin = (spin + spinRate) * 0.4F;
            spinRate *= 0.4F;
            justFired = false;
        } else {
            setHeading(scale + spin);
            spin = (spin + spinRate) * 0.928F;
            spinRate *= 0.928F;
        }

        // Phase advances with speed and spin: speed 10 and spin 0.02 give (10 + 6) * 3 = 48, so a
        // phase of 150 becomes (150 + 48 + 180) % 180 = 18 and frame 18 / 36 = 0.
        int step = (int) ((speed + Math.abs(spin) * 300.0F) * 3.0F) % 180;
        this.heading = (this.heading + step + 180) % 180;
        int headingValue = this.heading;
        renderer.pointIndex = headingValue / 36;
        // action is -1 when nothing was crossed, else the evaluateSide result, or 3 for the ±2516
        // planes.
        game.onBallOut(action);
        // Stored only after every test, so the next setup treats this position as the start of its
        // move.
        launchX = x;
        launchY = y;
        launchZ = z;
    }

    /**
     * Restarts the motion from a point on a plane: heading becomes 2 * yawOffset - heading,
     * velocities are the last move scaled by velScale, the table restarts, and groundY = -startY
     * keeps the ground at y 0.
     */
    private void aimAtLevel(float startX, float startY, float startZ,
            float yawOffset, float velScale) {
        setHeading(-scale + yawOffset + yawOffset);
        velY = dY * velScale;
        velX = dX * velScale;
        elapsedTime = 0.4F;
        trajIndex = 0;
        groundY = -startY;
        baseY = startY;
        y = startY;
        baseX = startX;
        x = startX;
        baseZ = startZ;
        z = startZ;
        offsetX = 0.0F;
        offsetY = 0.0F;
        justFired = true;
    }

    /**
     * As aimAtLevel, with spinOffset added to the mirrored heading.
     */
    private void aimAtLevelWithSpin(float startX, float startY, float startZ,
            float yawOffset, float spinOffset, float velScale) {
        setHeading(-scale + yawOffset + yawOffset + spinOffset);
        velY = dY * velScale;
        velX = dX * velScale;
        elapsedTime = 0.4F;
        trajIndex = 0;
        groundY = -startY;
        baseY = startY;
        y = startY;
        baseX = startX;
        x = startX;
        baseZ = startZ;
        z = startZ;
        offsetX = 0.0F;
        offsetY = 0.0F;
        justFired = true;
    }

    /**
     * Turns the last move (dX, dY) by curveAngle in the forward-up plane and scales it by
     * curveScale: 90 degrees gives velX = dY * curveScale and velY = -dX * curveScale, 180
     * reverses it; speed must be non-zero, since it normalises the move.
     */
    private void aimAtCurve(float startX, float startY, float startZ,
            float yawOffset, float curveAngle, float curveScale) {
        float nx = dY / speed;
        float ny = dX / speed;
        float radians;
        float sinA = (float) Math.sin(radians = curveAngle * 0.017453292F);
        float cosA = (float) Math.cos(radians);
        float mag = speed * curveScale;
        velY = (nx * cosA - sinA * ny) * mag;
        velX = (ny * cosA + nx * sinA) * mag;
        // With the scale negation and setHeading(-scale) below, the heading ends as it was when
        // velX came out negative and as its mirror -heading otherwise.
        if (velX < 0.0F) {
            velX = -velX;
            scale = -scale;
        }
        elapsedTime = 0.4F;
        trajIndex = 0;
        groundY = -startY;
        baseY = startY;
        y = startY;
        baseX = startX;
        x = startX;
        baseZ = startZ;
        z = startZ;
        offsetX = 0.0F;
        offsetY = 0.0F;
        setHeading(-scale);
        justFired = true;
    }

    /**
     * As aimAtCurve, but the heading becomes 2 * yawOffset - scale + spinOffset, and a negative
     * velX also flips spinOffset.
     */
    private void aimAtCurveWithSpin(float startX, float startY, float startZ,
            float yawOffset, float spinOffset, float curveAngle, float curveScale) {
        float nx = dY / speed;
        float ny = dX / speed;
        float radians;
        float sinA = (float) Math.sin(radians = curveAngle * 0.017453292F);
        float cosA = (float) Math.cos(radians);
        float mag = speed * curveScale;
        velY = (nx * cosA - sinA * ny) * mag;
        velX = (ny * cosA + nx * sinA) * mag;
        if (velX < 0.0F) {
            velX = -velX;
            scale = -scale;
            spinOffset = -spinOffset;
        }
        elapsedTime = 0.4F;
        trajIndex = 0;
        groundY = -startY;
        baseY = startY;
        y = startY;
        baseX = startX;
        x = startX;
        baseZ = startZ;
        z = startZ;
        offsetX = 0.0F;
        offsetY = 0.0F;
        setHeading(-scale + yawOffset + yawOffset + spinOffset);
        justFired = true;
    }

    /**
     * Hides the ball once reach <= 2 * (100 - y), so a higher ball needs less room left before it
     * disappears.
     */
    private void checkGroundReach(float reach) {
        if ((y - 100f) * 2f + reach <= 0f) {
            visible = false;
        }
    }

    /**
     * Tests the end plane z = -4016 for side 0 or +4016 for side 1; returns -1 when z is not past
     * it, 0 when past with no new event, side + 1 after handleBounce, side + 4 after
     * handleOverflow, and side + 6, 8 or 10 for a first deflection.
     */
    private int evaluateSide(int side) {
        int result = -1;
        float limit;
        int nowBeyond;
        int launchWithin;
        float turnLimit;

        switch (side) {
            case 0:
                limit = -4016f;
                nowBeyond = (z < limit) ? 1 : 0;
                launchWithin = (launchZ >= limit) ? 1 : 0;
                turnLimit = -179f;
                break;
            default:
                limit = 4016f;
                nowBeyond = (z > limit) ? 1 : 0;
                launchWithin = (launchZ <= limit) ? 1 : 0;
                turnLimit = 179f;
                break;
        }

        // A crossing counts only when the stored position was at or before the plane.
        if (nowBeyond != 0) {
            result = 0;
            if (launchWithin != 0) {
                float dx = x - launchX;
                float dy = y - launchY;
                float dz = z - launchZ;
                // Interpolates along z to the plane: launchZ -4000 to z -4032 with dx 10 gives
                // zSpan -16 over dz -32, so hitX = launchX + 5; dz cannot be 0 here, since z is
                // past the plane and launchZ is not.
                float zSpan = limit - launchZ;
                float stepX = dx * zSpan / dz;
                float stepY = dy * zSpan / dz;
                float hitX = launchX + stepX;
                float hitY = launchY + stepY;

                // x adds 1 inside ±342, 2 outside ±390, nothing between; y adds 4 below 220, 8
                // above 268, nothing between; so 5 is inside on both, 0 is in both bands, and 1
                // and 4 are in one band.
                int sector = 0;
                if (hitX > -342f && hitX < 342f) {
                    sector += 1;
                } else if (hitX < -390f || hitX > 390f) {
                    sector += 2;
                }

                if (hitY < 220f) {
                    sector += 4;
                } else if (hitY > 268f) {
                    sector += 8;
                }

                int sameZone = (sector == lastSectors[side]) ? 1 : 0;
                lastSectors[side] = sector;

                switch (sector) {
                    case 0: {
                        // On a repeat crossing below 244 within ±366 the ball counts as through
                        // (overflow); otherwise handleBounce keeps it out.
                        if (sameZone != 0) {
                            if (hitY < 244f) {
                                if (hitX > 0f) {
                                    if (hitX < 366f) {
                                        pendingEscape = true;
                                        handleOverflow(side);
                                        result = side + 4;
                                        break;
                                    }
                                } else if (hitX > -366f) {
                                    pendingEscape = true;
                                    handleOverflow(side);
                                    result = side + 4;
                                    break;
                                }
                            }
                            handleBounce(side);
                            result = side + 1;
                            break;
                        }

                        // Bit 1 when |hitX| is beyond 366, bit 2 when hitY is below 244; overshoot
                        // and heightGap set the deflection angles.
                        int mask = 0;
                        float overshoot;

                        if (hitX > 0f) {
                            if ((overshoot = 366f - hitX) < 0f) {
                                mask += 1;
                            }
                        } else if ((overshoot = -366f - hitX) > 0f) {
                            mask += 1;
                        }

                        float heightGap;
                        if ((heightGap = 244f - hitY) > 0f) {
                            mask += 2;
                        }

                        switch (mask) {
                            case 0:
                                // With mask 0 heightGap is at most 0, so the curve is 0 or
                                // negative: hitY 256 gives -12 * 179 / 24 = -89.5 degrees.
                                aimAtCurve(hitX, hitY, limit, 0f,
                                        heightGap * 179f / 24f, 2.25f);
                                break;
                            case 1:
                            case 2:
                                // The turn follows the miss past 366: hitX 370 gives overshoot -4,
                                // and on side 0 spinOffset -4 * -179 / 24, about 29.8 degrees.
                                aimAtCurveWithSpin(hitX, hitY, limit,
                                        scale - 90f,
                                        overshoot * turnLimit / 24f,
                                        heightGap * 179f / 24f, 2.25f);
                                break;
                            case 3:
                                aimAtLevelWithSpin(hitX, hitY, limit,
                                        scale - 90f,
                                        overshoot * turnLimit / 24f,
                                        2.25f);
                                break;
                            default:
                                break;
                        }
                        // The deflection is shown on the hud and returned as side + 10, which
                        // setup answers with vibrate2.
                        game.hud.queueText(getText(87), 1, 20);
                        result = side + 10;
                        break;
                    }

                    case 1: {
                        if (sameZone != 0) {
                            if (hitY < 244f) {
                                pendingEscape = true;
                                handleOverflow(side);
                                result = side + 4;
                                break;
                            }
                            handleBounce(side);
                            result = side + 1;
                            break;
                        }
                        // First crossing in sector 1: curved deflection by the height gap to 244,
                        // returned as side + 8.
                        aimAtCurve(hitX, hitY, limit, 0f, (244f - hitY) * 179f / 24f, 2.25f);
                        game.hud.queueText(getText(86), 1, 20);
                        result = side + 8;
                        break;
                    }

                    case 4: {
                        if (sameZone != 0) {
                            if (hitX > 0f) {
                                if (hitX < 366f) {
                                    pendingEscape = true;
                                    handleOverflow(side);
                                    result = side + 4;
                                    break;
                                }
                            } else if (hitX > -366f) {
                                pendingEscape = true;
                                handleOverflow(side);
                                result = side + 4;
                                break;
                            }
                            handleBounce(side);
                            result = side + 1;
                            break;
                        }
                        // First crossing in sector 4: level rebound turned by the miss toward
                        // ±366, returned as side + 6.
                        float overshoot;
                        if (hitX > 0f) {
                            overshoot = 366f - hitX;
                        } else {
                            overshoot = -366f - hitX;
                        }

                        aimAtLevelWithSpin(hitX, hitY, limit, scale - 90f,
                                overshoot * turnLimit / 24f, 2.25f);
                        game.hud.queueText(getText(85), 1, 20);
                        result = side + 6;
                        break;
                    }

                    case 5: {
                        // Sector 5 is a clean pass; with hitTarget in state 2 nothing is done and
                        // 0 is returned.
                        if (hitTarget != null && hitTarget.state == 2) {
                            break;
                        }
                        pendingEscape = true;
                        handleOverflow(side);
                        result = side + 4;
                        break;
                    }

                    default:
                        handleBounce(side);
                        result = side + 1;
                        break;
                }
            } else {
                // Still past the plane after an earlier crossing: keep applying the handler that
                // crossing chose.
                if (pendingEscape) {
                    handleOverflow(side);
                } else {
                    handleBounce(side);
                }
                lastSectors[side] = -1;
            }
        } else {
            lastSectors[side] = -1;
            // Stored position past the plane but current one back before it: the ball has come
            // out, so overflow handling ends.
            if (launchWithin == 0) {
                pendingEscape = false;
            }
        }

        return result;
    }

    /**
     * Keeps a ball past the end plane inside |x| <= 366, y <= 244 and |z| <= 4260: each face it
     * crossed gets a startReaction code (1, 2, 3 or 0) and a damped rebound onto that face, 0.2
     * scale or a 180-degree curve at 0.01 for y; later checks see the position set by earlier
     * ones.
     */
    private void handleOverflow(int side) {
        if (x > 366f) {
            turrets[side].startReaction(this, 1, true);
            aimAtLevel(366f, y, z, 90f, 0.2f);
        } else if (x < -366f) {
            turrets[side].startReaction(this, 2, true);
            aimAtLevel(-366f, y, z, 90f, 0.2f);
        }

        if (y > 244f) {
            turrets[side].startReaction(this, 3, true);
            aimAtCurveWithSpin(x, 244f, z, 90f, 180f, 180f, 0.01f);
        }

        int beyond;
        float limit;
        switch (side) {
            case 0:
                beyond = (z < -4260f) ? 1 : 0;
                limit = -4260f;
                break;
            default:
                beyond = (z > 4260f) ? 1 : 0;
                limit = 4260f;
                break;
        }
        if (beyond != 0) {
            turrets[side].startReaction(this, 0, true);
            aimAtLevel(x, y, limit, 0f, 0.2f);
        }
    }

    /**
     * The reverse case: when the ball is now inside that box but its stored position was outside a
     * face, it is put back on that face and rebounded, with the same codes passed to startReaction
     * with false.
     */
    private void handleBounce(int side) {
        int zClear;
        int launchBeyond;
        float limit;
        switch (side) {
            case 0:
                zClear = (z >= -4260f) ? 1 : 0;
                launchBeyond = (launchZ < -4260f) ? 1 : 0;
                limit = -4260f;
                break;
            default:
                zClear = (z <= 4260f) ? 1 : 0;
                launchBeyond = (launchZ > 4260f) ? 1 : 0;
                limit = 4260f;
                break;
        }
        if (zClear != 0 && y <= 244f && x >= -366f && x <= 366f) {
            if (launchX > 366f) {
                turrets[side].startReaction(this, 1, false);
                aimAtLevel(366f, y, z, 90f, 0.2f);
            } else if (launchX < -366f) {
                turrets[side].startReaction(this, 2, false);
                aimAtLevel(-366f, y, z, 90f, 0.2f);
            }
            if (launchY >= 244f) {
                turrets[side].startReaction(this, 3, false);
                aimAtCurveWithSpin(x, 244f, z, 90f, 180f, 180f, 1.7f);
            }
            if (launchBeyond != 0) {
                turrets[side].startReaction(this, 0, false);
                aimAtLevel(x, y, limit, 0f, 0.2f);
            }
        }
    }

    /**
     * scale is read back after setScale instead of using angleDeg, so the cached cos and sin
     * follow what setScale stored.
     */
    private void setHeading(float angleDeg) {
        setScale(angleDeg);
        float radians = scale * 0.017453292F;
        cosTheta = (float) Math.cos(radians);
        sinTheta = (float) Math.sin(radians);
    }

    public final boolean isEnabled() {
        return visible && inBounds;
    }

    /**
     * Only while in bounds: the trail takes the ball's x and z (its y is left as is), is projected
     * by addToList without joining a list, then drawn by onUpdate.
     */
    public final void onNotify(int layer) {
        if (inBounds) {
            trail.x = x;
            trail.z = z;
            trail.addToList(null, false);
            trail.onUpdate();
        }
    }
}
