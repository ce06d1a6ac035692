import javax.microedition.lcdui.Graphics;

/**
 * One footballer of a team (an AiPlayer holds eleven). It is a scene billboard drawn from sprite
 * set 0 and a drawable of the team's render passes. Position and facing are the inherited scene
 * fields: x = across the pitch, z = along it (the goals are at z = +-4016), y = height, and scale
 * = heading in degrees (x moves by cos, z by -sin). The team calls one of the hooks onTick ..
 * onFinish on every player each frame (AiPlayer.update), then tick() to move it. TankController
 * (the keeper) and EnemyController (the outfield players) implement the hooks.
 */
public abstract class AiOpponent extends ProjectedSprite implements Listener {

    // Shared with the match: the referee/match screen, the ball and the HUD (set by GameScreen)
    static GameScreen race;
    static Shell world;
    static MarqueeScreen sound;

    /** Timing scale of the match speed (1 / laneCount); larger steps when it is smaller. */
    static float speedScale = 1.0F;

    /** The receiver of the ball holder's pass, marked by a render pass. */
    static AiOpponent passTarget;
    /** The player the last pass went to; he runs on to the ball (onResume). */
    static AiOpponent lastTarget;
    static AiOpponent previousTarget;

    /** Kit colour table (24-bit colours) indexed through Formation.offsetOf. */
    static int[] palette;

    /** [animState][action]: whether an action may start while the animation state runs. */
    static boolean[][] stateTable;

    /**
     * Run-up spots of a set-piece taker, {distance behind the ball, sideways} along the aim:
     * straight (goal kick, plus 70 back) and angled (corners, free kicks, penalties).
     */
    static float[] anchorA = {0.0F, 0.0F};
    static float[] anchorB = {70.0F, 30.0F};

    // Animation data of the player sprites: per sequence the frame values and the cumulative
    // phase thresholds (Animator env/level tables), per sequence and frame the contact offsets.
    static short[][] sprites;
    static short[][] spans;
    static float[][] offY;
    static float[][] frameW;
    static float[][] frameH;

    // Keeper shots (dives, jumps, catches): sequence, contact frame and jump curve per shot kind
    static byte[] spriteOf;
    static byte[] defaultFrame;
    static byte[] curveOf;
    static short[] defaultTiming;
    static byte[] attackFlag;
    static byte[] shotFrames;
    static float[] maxX;
    static float[] minX;
    static float[] maxY;
    static float[][] distanceCurves;
    static float[][] liftCurves;
    static int[][] shotTable;
    static int[][] idleAnimTable;

    // Shot grid: rows by height, columns by side offset of the crossing point
    static int gridRows;
    static int gridCols;
    static float gridCellWidth;
    static float gridCellHeight;
    static byte[][] gridShot;
    static byte[][] gridFrame;
    static short[][] gridTiming;

    // Per-difficulty limits of the AI
    static int[] phaseLimits;
    static int[] maxSteps;
    static byte[][][] decisionTable;
    static float[] dodgeScale;
    static int[] moveLimit;
    static float[] moveThreshold;

    UnitRecord record;
    int index;
    int id;
    AiPlayer trackInfo;
    AiPlayer otherTrack;

    /** Formation position, set every frame by the team. */
    float goalX;
    float goalZ;

    float cosHeading;
    float sinHeading;

    /** Distance to the ball this frame and the frame before; targetX = bearing to the ball. */
    float targetDistance;
    float bestDistance;
    float targetX;

    float searchDist;
    float searchAngle;

    /** Own pass choice (see onFinish). */
    AiOpponent target;

    int animState;
    int actionTimer;
    /** 0 without the ball, 1 with the ball at the feet, 2 with the ball in the hands. */
    int state;
    int aiState = -1;
    int phase;
    int behaviour;
    boolean decided;
    int boost;
    int frameCounter;
    int phaseTimer;
    int stepCount;
    int nextPhaseTime;
    int nextDecisionTime;
    int cooldown;
    boolean ignoreHits;
    boolean canAttack;
    int waitFrames;
    int holdTime;
    int pose;
    int score;

    float speed;
    float runSpeed;
    float reach;
    float baseHeading;
    float skill;
    float power;
    float scaleBase;

    // Set-piece kick: speed, lift, direction and curl
    float throwSpeed;
    float aimOffset;
    float aimAngle;
    float spinRate;
    boolean settled;
    int resultType;

    // Jump/dive motion: start point, speed and lift scales along the curve ownerIndex
    boolean evaluated;
    boolean pendingFire;
    int pendingMode;
    boolean done = true;
    float aimSpeedRaw;
    float rangeB;
    float shotCos;
    float shotSin;
    float tableRatio;
    int ownerIndex;
    float moveStartX;
    float moveStartY;
    float moveStartZ;
    float fireDelay;

    // Referee state (GameScreen): tackle recovery deadline, fouls, yellow cards, frames off the pitch
    int recoveryTick;
    int foulCount;
    int bookings;
    int outTicks;

    /** The user's kick request: 1 pass, 2 shot, 3 long ball. */
    private int pendingKick;

    short[] path;
    private int pathIndex;
    private boolean pathFacing;

    public AiOpponent(UnitRecord record, int index, int entry, AiPlayer own, AiPlayer other, int id) {
        super(0, 8, 0.0F, 0.0F, 0);
        this.record = record;
        this.index = index;
        this.trackInfo = own;
        this.otherTrack = other;
        this.id = id;
        // ratings are 0..99: speed gives the running speed, range the kicking power, defense the
        // keeper's handling and level his jumping
        this.runSpeed = 14.0F + record.speed * 6.0F / 100.0F;
        this.power = 0.5F + record.range / 200.0F;
        this.skill = record.defense;
        this.scaleBase = 0.9F + record.level * 0.2F / 100.0F;
        this.reach = 30.0F;
        if (sprites != null) {
            this.renderer = new Animator(this, 4, sprites, spans, false, false);
        }
        this.setHeading(0.0F);
    }

    // ---------------------------------------------------------------------------------------
    // Hooks dispatched by the team every frame (AiPlayer.resolveTargets / markTargets / update)

    /** The user-controlled player. */
    public abstract void onTick();

    /** The computer's active player. */
    public abstract void onPause();

    /** The receiver of the last pass. */
    public abstract void onResume();

    /** The user's previous active player. */
    public abstract void onReset2();

    /** The other players while the own team has the ball. */
    public abstract void onEnterState();

    /** The other players while the own team defends. */
    public abstract void onExitState();

    /** After all have moved: choose the pass target. */
    public abstract void onFinish();

    protected void playStance() {
        this.setAnimation(0);
    }

    protected void updateShot() {
    }

    // ---------------------------------------------------------------------------------------
    // Match setup

    /** Loads the shared tables; called once per match before the teams are built. */
    public static void init() {
        // the sprite set's first palette row holds the kit colour blocks (Formation.offsetOf)
        palette = ((TileMap) DataBlock.instances[0]).table[0];
        // 18 animation states by 18 actions; the moving states 0 (stand) and 1 (run) allow all
        stateTable = new boolean[18][18];
        for (int i = 0; i < 18; i++) {
            stateTable[0][i] = true;
            stateTable[1][i] = true;
        }
    }

    public static void clearStatics() {
        race = null;
        world = null;
        sound = null;
        releaseCache();
    }

    /** Forgets the pass target references (after a substitution or a removal). */
    public static void releaseCache() {
        passTarget = null;
        lastTarget = null;
        previousTarget = null;
    }

    /** Per-animation-sequence step so that a sequence plays one point per tick on average. */
    static int stepSize(short[] levels) {
        return levels[levels.length - 1] / levels.length;
    }

    /** Colours the sprite in the team's kit (keeper kit for the keeper), first or second kit. */
    public void applyColorScheme() {
        int kit = this.record.attack == 0 ? 0 : 1;
        this.paletteRow = 1 + this.trackInfo.mode * 2 + kit;
        this.trackInfo.formation.copyRows((byte) kit, this.trackInfo.altKit, palette, this.model.table[this.paletteRow]);
    }

    public void reset() {
        this.speed = 0.0F;
        this.animState = 0;
        this.actionTimer = 0;
        this.state = 0;
        this.phase = 0;
        this.behaviour = 0;
        this.settled = false;
        this.pendingFire = false;
        this.done = true;
        this.path = null;
        this.waitFrames = 0;
        this.holdTime = 0;
        this.setHeading(this.scale);
        this.playStance();
    }

    public void setup() {
    }

    public final void setHeading(float angle) {
        this.setScale(angle);
        float rad = this.scale * 0.017453292F;
        this.cosHeading = (float) Math.cos(rad);
        this.sinHeading = (float) Math.sin(rad);
    }

    /** Marks this player as the one the user controls (or not). */
    public final void setCurrent(boolean current) {
        this.decided = false;
        if (!current) {
            this.tryIdle();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Per-frame step

    /** Moves the player one frame: timers, jump motion, ball at the feet, animation. */
    public void tick() {
        this.setup();
        if (this.actionTimer > 0) {
            this.actionTimer--;
        }
        // frames since the ball was taken / since the last state change / waiting to take a kick
        this.frameCounter++;
        this.phaseTimer++;
        if (this.canAttack) {
            this.waitFrames++;
        } else {
            this.waitFrames = 0;
        }
        if (this.pendingFire) {
            // jump along the shot curve: distance and lift from the curve entry of this tick
            this.fireDelay += 1.0F;
            float[] dist = distanceCurves[this.ownerIndex];
            float[] lift = liftCurves[this.ownerIndex];
            int i = (int) (this.tableRatio * this.fireDelay);
            if (i >= dist.length - 1) {
                i = dist.length - 1;
                this.pendingFire = false;
            }
            this.x = this.moveStartX + this.shotCos * this.aimSpeedRaw * dist[i];
            this.z = this.moveStartZ - this.shotSin * this.aimSpeedRaw * dist[i];
            this.y = this.moveStartY + this.rangeB * lift[i];
        } else if (this.y > 0.0F) {
            this.y = 0.0F;
        }
        if (this.settled) {
            // the set-piece taker is on his run-up spot: kick with the aim the team set
            this.settled = false;
            this.canAttack = false;
            world.launch(this.aimAngle, this.aimOffset, this.throwSpeed, this.spinRate, this, 0);
            this.actionTimer = 8;
        }
        this.updateShot();
        if (world.hitTarget == this) {
            this.carryBall();
        }
        this.renderer.tick();
        this.postUpdate();
    }

    public void postUpdate() {
    }

    /** Keeps a held ball at the feet (state 1) or in the hands (state 2). */
    private void carryBall() {
        if (this.state == 2) {
            world.setPosition(this.x + this.cosHeading * 20.0F, this.y + 110.0F, this.z - this.sinHeading * 20.0F);
        } else {
            world.setPosition(this.x + this.cosHeading * this.reach, 0.0F, this.z - this.sinHeading * this.reach);
        }
    }

    /** Takes the ball when it is free, low and within reach. Returns true when it is held now. */
    private boolean collectBall() {
        if (world.hitTarget == this) {
            return true;
        }
        // only in open play: at a set piece the ball waits on its spot for the kick
        if (world.hitTarget != null || race.phaseKind != -1 || !stateTable[this.animState][1]) {
            return false;
        }
        float dx = world.x - this.x;
        float dz = world.z - this.z;
        if (world.y < 60.0F && dx * dx + dz * dz <= (this.reach + 10.0F) * (this.reach + 10.0F)) {
            world.stop();
            world.lastTarget = world.hitTarget;
            world.hitTarget = this;
            this.state = 1;
            this.frameCounter = 0;
            this.phaseTimer = 0;
            race.onBallPlayed(this);
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Movement

    /**
     * Runs one frame toward (tx, tz) at factor times the running speed and returns the squared
     * distance left. faceTravel keeps the running heading on arrival (otherwise the player turns
     * to the ball), stop puts the player to the standing animation on arrival, gait 1 side-steps
     * facing the ball.
     */
    public final float moveTo(float factor, float tx, float tz, boolean faceTravel, boolean stop, int gait) {
        float dx = tx - this.x;
        float dz = tz - this.z;
        float distSq = dx * dx + dz * dz;
        if (!stateTable[this.animState][1] || this.actionTimer > 0) {
            return distSq;
        }
        float step = this.runSpeed * factor;
        float dist = (float) Math.sqrt(distSq);
        if (dist <= step) {
            this.x = tx;
            this.z = tz;
            this.speed = 0.0F;
            if (!faceTravel) {
                this.setHeading(this.targetX);
            }
            if (stop && this.animState == 1) {
                this.animState = 0;
                this.playStance();
            }
            return 0.0F;
        }
        float bearing = atan2Degrees(dx, dz);
        this.x += dx / dist * step;
        this.z += dz / dist * step;
        this.speed = step;
        if (gait == 1) {
            this.setHeading(this.targetX);
        } else {
            this.setHeading(bearing);
        }
        this.animState = 1;
        dist -= step;
        return dist * dist;
    }

    /** Runs to the ball and takes it when it is free and in reach. */
    public final void chase(float factor) {
        this.moveTo(factor, world.x, world.z, true, false, 0);
        this.collectBall();
    }

    /** Keeps to the formation position, facing the ball. */
    public final void moveTowardPlayer(float factor, int gait) {
        this.moveTo(factor, this.goalX, this.goalZ, false, true, gait);
    }

    /** Takes the team's position between the ball and the own goal. */
    public final void followBall(float factor, int gait) {
        float gx = this.goalX + (world.x - this.goalX) * 0.25F;
        float gz = this.goalZ + (world.z - this.goalZ) * 0.1F;
        this.moveTo(factor, gx, gz, false, true, gait);
    }

    /** Stands on the line between the ball and the middle of the own goal. */
    public final void defendGoal(float factor) {
        float gz = this.trackInfo.trackZ;
        float dx = world.x;
        float dz = world.z - gz;
        float d = (float) Math.sqrt(dx * dx + dz * dz);
        float r = d < 300.0F ? d * 0.5F : 150.0F;
        if (d > 0.0F) {
            this.moveTo(factor, dx / d * r, gz + dz / d * r, false, true, 1);
        }
    }

    public final void setPath(short[] points, boolean facing) {
        this.path = points;
        this.pathIndex = 0;
        this.pathFacing = facing;
    }

    public final void clearPath() {
        this.path = null;
        this.pathIndex = 0;
    }

    /** Walks the path point by point; true once the last point is reached. */
    public final boolean followPath(float factor) {
        if (this.path == null) {
            return true;
        }
        if (this.moveTo(factor, this.path[this.pathIndex], this.path[this.pathIndex + 1], this.pathFacing, false, 0) <= 625.0F) {
            this.pathIndex += 2;
            if (this.pathIndex >= this.path.length) {
                this.path = null;
                this.animState = 0;
                this.playStance();
                return true;
            }
        }
        return false;
    }

    /** Runs to the set-piece position behind the ball (run-up) and faces the aim. */
    public final boolean moveRelativeTo(float[] anchor, float back, float side) {
        float rad = this.aimAngle * 0.017453292F;
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        float b = anchor[0] + back;
        float l = anchor[1] + side;
        float tx = world.x - c * b - s * l;
        float tz = world.z + s * b - c * l;
        if (this.moveTo(0.6F, tx, tz, true, true, 0) <= 625.0F) {
            this.setHeading(this.aimAngle);
            return true;
        }
        return false;
    }

    /** Squared distance to the own pass target, or Float.MAX_VALUE without one. */
    public final float distanceToTarget() {
        if (this.target == null) {
            return Float.MAX_VALUE;
        }
        float dx = this.target.x - this.x;
        float dz = this.target.z - this.z;
        return dx * dx + dz * dz;
    }

    public final float projectX(float ahead) {
        return this.x + this.cosHeading * ahead;
    }

    public final float projectY(float ahead) {
        return this.z - this.sinHeading * ahead;
    }

    /** Heading to the middle of the goal this team attacks (at -trackZ). */
    public final float getTargetHeading() {
        return atan2Degrees(-this.x, -this.trackInfo.trackZ - this.z);
    }

    /** Keeps the heading of the current run; the keeper turns to the aim. */
    public final float getSteerAngle() {
        return this.scale;
    }

    public final float getMidHeading() {
        float gz = -this.trackInfo.trackZ;
        return angleMidpoint(atan2Degrees(-366.0F - this.x, gz - this.z), atan2Degrees(366.0F - this.x, gz - this.z));
    }

    /** Turns to face the pitch centre line (kick-offs, set pieces). */
    public final void steerToCenter() {
        this.setHeading(atan2Degrees(-this.x, -this.z));
    }

    public final boolean isBehindLine(float lineZ) {
        return this.trackInfo.scale * (this.z - lineZ) > 0.0F;
    }

    /** Inside the own penalty area (40 x 16.5 m box). */
    public final boolean isInBox(float px, float pz) {
        return px >= -1540.0F && px <= 1540.0F && Math.abs(pz - this.trackInfo.trackZ) <= 1250.0F
            && pz * this.trackInfo.scale <= 4016.0F;
    }

    /** Within the keeper's reach area (the own 5.5 m box widened). */
    public final boolean isInRange(float px, float pz) {
        return px >= -980.0F && px <= 980.0F && Math.abs(pz - this.trackInfo.trackZ) <= 800.0F;
    }

    public final boolean isHoldingBall() {
        return world.hitTarget == this;
    }

    /** In the opponents' half. */
    public final boolean isOutside() {
        return this.z * this.trackInfo.scale < 0.0F;
    }

    /** Within 1500 of the opponents' goal line. */
    public final boolean isFarOutside() {
        return this.z * this.trackInfo.scale < -2516.0F;
    }

    public final boolean isInsideLane() {
        return Math.abs(this.x) < 1540.0F;
    }

    public final boolean isInMidfield() {
        return Math.abs(this.z) < 2008.0F;
    }

    public final boolean isNearLine() {
        return Math.abs(this.x) > 1800.0F;
    }

    public final boolean isInTrackRange() {
        return this.z * this.trackInfo.scale > -3000.0F;
    }

    public final int getProgress() {
        return this.frameCounter;
    }

    // ---------------------------------------------------------------------------------------
    // Actions

    /** Loops an animation sequence. */
    public final void setAnimation(int sequence) {
        this.playSequence(sequence, 1024);
    }

    public final void setAnimFrame(int gesture) {
        this.playAnimation(2, gesture, 1024);
    }

    public final void playAnimation(int mode, int sequence, int step) {
        if (sprites != null) {
            this.drawSegment(mode, sequence, step, false);
        }
    }

    public final void playSequence(int sequence, int step) {
        if (sprites != null) {
            this.drawSegment(1, sequence, step, false);
        }
    }

    /** Stops running. */
    public final void tryIdle() {
        this.speed = 0.0F;
        if (this.animState == 1) {
            this.animState = 0;
            this.playStance();
        }
    }

    public final void resetToIdle() {
        this.clearPath();
        this.speed = 0.0F;
        this.animState = 0;
        this.actionTimer = 0;
        this.playStance();
    }

    public final void waitFrames(int frames) {
        this.actionTimer = frames;
    }

    public final void setDelay(int frames) {
        this.actionTimer = frames;
    }

    /** Takes the ball on contact: kind 2 catches it (held in the hands), 1 controls it. */
    public final void setBurst(int kind) {
        this.state = kind;
        this.frameCounter = 0;
        this.phaseTimer = 0;
        world.stop();
        world.lastTarget = world.hitTarget;
        world.hitTarget = this;
    }

    public final void addScore(int points) {
        this.score += points;
    }

    public final void resetScore() {
        this.score = 0;
    }

    public final void startTurn(int newState) {
        this.state = newState;
        this.phaseTimer = 0;
        this.stepCount = 0;
    }

    public final void startRun() {
        this.animState = 1;
    }

    public final void resumePlay() {
        this.phase = 0;
        this.decided = false;
    }

    /** Makes this player the taker of a restart (1 = kick-off or throw-in, 0 = kick). */
    public final void requestAction(int kind) {
        this.pendingMode = kind;
        this.canAttack = true;
        this.waitFrames = 0;
    }

    /** Sets the restart action; 0 ends it and frees the team's lead player. */
    public final void tryStartAction(int kind) {
        this.pendingMode = kind;
        this.canAttack = kind != 0;
        if (kind == 0 && this.trackInfo.leadKart == this) {
            this.trackInfo.leadKart = null;
        }
    }

    /** Makes this player the team's lead player, the taker of a throw-in (1) or free kick (0). */
    public final void applyDecision(int kind) {
        this.trackInfo.leadKart = this;
        this.requestAction(kind);
    }

    /** Takes the restart: a throw-in to the own target (kind 1) or a kick. */
    private boolean playRestart(int kind) {
        if (kind != 1) {
            return this.tryAttack(this.target != null ? 0 : 2);
        }
        if (this.target == null) {
            return false;
        }
        float dir = atan2Degrees(this.target.x - this.x, this.target.z - this.z);
        world.launch(dir, 20.0F, 10.0F + (float) Math.sqrt(this.distanceToTarget()) / 20.0F, 0.0F, this, 2);
        passTarget = lastTarget = this.target;
        this.tryStartAction(0);
        this.actionTimer = 8;
        return true;
    }

    /**
     * Kicks the held ball: 0 = pass to the own target, 1 = shot at goal, 2 = long ball ahead.
     * Returns true when the ball was played.
     */
    public final boolean tryAttack(int kind) {
        // the ball must be at the feet (or placed beside the taker of a set piece)
        if (world.hitTarget != null && world.hitTarget != this || this.targetDistance > 120.0F) {
            return false;
        }
        float dir;
        float lift;
        float kick;
        switch (kind) {
            case 0:
                if (this.target == null) {
                    return false;
                }
                dir = atan2Degrees(this.target.x - this.x, this.target.z - this.z);
                lift = 0.0F;
                // a launch at speed v carries the ball about 20 v along the ground
                kick = 10.0F + (float) Math.sqrt(this.distanceToTarget()) / 18.0F;
                passTarget = lastTarget = this.target;
                break;
            case 1:
                dir = this.getTargetHeading();
                lift = 8.0F;
                kick = 200.0F * this.power;
                break;
            default:
                dir = this.scale;
                lift = 25.0F;
                kick = 150.0F;
                break;
        }
        world.launch(dir, lift, kick, 0.0F, this, 0);
        world.releaseHolder();
        this.state = 0;
        this.tryStartAction(0);
        this.actionTimer = 8;
        race.onBallPlayed(this);
        return true;
    }

    public final boolean tryDash() {
        if (!stateTable[this.animState][3]) {
            return false;
        }
        this.moveTo(1.4F, world.x, world.z, true, false, 0);
        return this.collectBall();
    }

    public final boolean tryBlock() {
        return this.tryDash();
    }

    /** Tackles (user side): wins the ball from the holder when close. */
    public final boolean tryBrake() {
        AiOpponent holder = world.hitTarget;
        if (holder == null || holder.trackInfo == this.trackInfo || this.targetDistance > 60.0F) {
            return false;
        }
        world.releaseHolder();
        holder.state = 0;
        race.onCollision(this, holder, 0);
        // a second tackle within 20 frames is late (GameScreen.onCollision)
        this.recoveryTick = GameUtils.frameIndex + 20;
        return this.collectBall();
    }

    /** Dribbles with the ball at the feet; true when a pass or shot was played. */
    public final boolean tryPass() {
        if (this.pendingKick != 0) {
            int kind = this.pendingKick;
            this.pendingKick = 0;
            return this.tryAttack(kind - 1);
        }
        return false;
    }

    public final void tryChase() {
        this.chase(0.5F);
    }

    public final void tryPursue(short[] points, float offX, float offZ) {
        if (points != null) {
            this.moveTo(1.0F, points[0] + offX, points[1] + offZ, false, false, 0);
        }
    }

    public final float steerAround(float factor, float turn) {
        float h = this.getTargetHeading();
        float diff = angleDelta(this.scale, h);
        this.setHeading(diff > 0.0F ? this.scale + (turn < 0.0F ? -turn : turn) * 0.05F : this.scale - (turn < 0.0F ? -turn : turn) * 0.05F);
        this.moveTo(factor, this.projectX(this.runSpeed * 2.0F), this.projectY(this.runSpeed * 2.0F), true, false, 0);
        return diff;
    }

    public final void driveStraight(float factor) {
        this.moveTo(factor, this.x, -this.trackInfo.trackZ, true, false, 0);
    }

    public final void playHorn() {
    }

    /** The user-controlled player: the direction keys turn and run it. */
    public final void updateInput() {
        float dx = 0.0F;
        float dz = 0.0F;
        // GameMidlet's names are swapped: upHeld = LEFT, downHeld = RIGHT, leftHeld = UP, rightHeld = DOWN
        if (GameMidlet.upHeld) dx -= 1.0F;
        if (GameMidlet.downHeld) dx += 1.0F;
        if (GameMidlet.leftHeld) dz -= 1.0F;
        if (GameMidlet.rightHeld) dz += 1.0F;
        if (dx != 0.0F || dz != 0.0F) {
            float h = atan2Degrees(dx, dz) + race.camera.pitch + 90.0F;
            this.setHeading(h);
            this.moveTo(1.0F, this.projectX(this.runSpeed * 4.0F), this.projectY(this.runSpeed * 4.0F), true, false, 0);
        } else {
            this.tryIdle();
        }
        this.collectBall();
    }

    /** The user-controlled player: FIRE passes, '0' shoots, '#' plays a long ball. */
    public final void updateTactic() {
        if (GameMidlet.selectHeld) {
            GameMidlet.selectHeld = false;
            this.pendingKick = 1;
        } else if (GameMidlet.num0Held) {
            GameMidlet.num0Held = false;
            this.pendingKick = 2;
        } else if (GameMidlet.hashHeld) {
            GameMidlet.hashHeld = false;
            this.pendingKick = 3;
        }
    }

    /** Set piece taken by the user: true once the ball was played. */
    public final boolean processInput(int preset) {
        this.updateTactic();
        if (this.pendingKick == 0) {
            return false;
        }
        this.pendingKick = 0;
        return this.playRestart(preset);
    }

    /** Set piece taken by the computer: true once the ball was played. */
    public final boolean chooseTarget(int preset, int event) {
        if (event < 0) {
            return false;
        }
        return this.playRestart(preset);
    }

    public final void updateMovement() {
        this.updateInput();
    }

    public final void updateSupport() {
        this.tryIdle();
    }

    /** Publishes this player's pass choice as the marked receiver. */
    public final void updateBest() {
        passTarget = this.target;
    }

    /** Rethinks the running speed: a trailing team runs up to 5% faster (AiPlayer.lerpSteer). */
    public final void updateSpeedFactor() {
        this.runSpeed = (14.0F + this.record.speed * 6.0F / 100.0F) * (1.0F + this.trackInfo.lerpSteer(-0.05F, 0.05F));
    }

    // ---------------------------------------------------------------------------------------
    // Render pass drawable

    public boolean isEnabled() {
        return this.visible;
    }

    /** Draws the marker of a render pass at the projected foot point. */
    public void onNotify(int priority) {
        Graphics g = gfx;
        int px = (int) this.sideStep;
        // the int phase of this class hides the inherited screen y
        int py = (int) super.phase;
        g.setColor(priority == 0 ? 0x202020 : 0xF8F800);
        g.drawArc(px - 8, py - 3, 16, 6, 0, 360);
    }
}
