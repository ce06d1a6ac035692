import javax.microedition.lcdui.Graphics;

/**
 * One footballer of a team (a Team holds eleven). It is a scene billboard drawn from sprite
 * set 0 (pl_spr.bin) and a drawable of the team's render passes. Position and facing are the
 * inherited scene fields: x = across the pitch, z = along it (the goals are at z = +-4016), y =
 * height, and scale = heading in degrees (x moves by cos, z by -sin). The team calls one of the
 * hooks onTick .. onFinish on every player each frame (Team.update), then tick() to move it.
 * Goalkeeper and OutfieldPlayer (the outfield players) implement the hooks.
 */
public abstract class Player extends ProjectedSprite implements Listener {

    // Shared with the match: the referee/match screen, the ball and the HUD (set by GameScreen)
    static GameScreen match;
    static Ball ball;
    static Hud sound;

    /** Timing scale of the match speed (1 / laneCount); larger steps when it is smaller. */
    static float speedScale = 1.0F;

    /** The receiver of the ball holder's pass, marked by a render pass. */
    static Player passTarget;
    /** The player the last pass went to; he runs on to the ball (onResume). */
    static Player lastTarget;
    static Player previousTarget;

    /** Kit colour table (ARGB) indexed through TeamInfo.offsetOf. */
    static int[] palette;

    /** [animState][state to start]: whether that state may start while the animation state runs. */
    static boolean[][] stateTable;

    /**
     * Run-up spots of a set-piece taker, {distance behind the ball, to the left}, along the aim:
     * straight (goal kick, plus 70 back) and angled (corners, free kicks, penalties).
     */
    static float[] anchorA = {0.0F, 0.0F};
    static float[] anchorB = {70.0F, 30.0F};

    // Animation states (animState)
    static final int ANIM_STAND = 0;
    static final int ANIM_RUN = 1;
    static final int ANIM_KICK = 2;
    static final int ANIM_DASH = 4;
    static final int ANIM_GETUP = 5;
    static final int ANIM_FALLEN = 6;
    static final int ANIM_GESTURE = 7;
    static final int ANIM_BLOCK = 8;
    static final int ANIM_PICKUP = 15;
    static final int ANIM_DIVE = 17;

    // Animation sequences (rows of the tables below); 53 is the keeper's kick-out (Goalkeeper)
    static final int SEQ_STAND = 0;
    static final int SEQ_RUN = 1;
    static final int SEQ_KICK = 2;
    static final int SEQ_SLIDE = 3;
    static final int SEQ_BLOCK = 4;
    static final int SEQ_FALL = 5;
    static final int SEQ_GESTURE = 6;
    static final int SEQ_PICKUP = 13;
    static final int SEQ_KEEPER_KICK = 53;

    // Sprite poses of pl_spr.bin: frame = pose * 8 + facing
    private static final int POSE_STAND = 0;
    private static final int POSE_RUN_A = 1;
    private static final int POSE_RUN_B = 2;
    private static final int POSE_KICK = 3;
    private static final int POSE_SLIDE = 4;
    private static final int POSE_LIE = 5;
    private static final int POSE_ARMS_UP = 6;
    private static final int POSE_DEJECTED = 7;
    private static final int POSE_CROUCH = 8;
    private static final int POSE_HOLD = 9;
    private static final int POSE_DIVE_LEFT = 10;
    private static final int POSE_DIVE_RIGHT = 11;
    private static final int POSE_WAVE = 12;
    private static final int POSE_LOW_LEFT = 13;
    private static final int POSE_LOW_RIGHT = 14;

    // Animation data of the player sprites, per sequence and point: frames = pose * 8 (Animator
    // env table), sprites = cumulative phase thresholds (Animator level table; spans is the same
    // table, read as the phase at which a point ends), and the keeper's hand offsets at each point:
    // offY = height, frameW = ahead, frameH = to his right.
    static short[][] frames;
    static short[][] sprites;
    static short[][] spans;
    static float[][] offY;
    static float[][] frameW;
    static float[][] frameH;

    // Keeper shots (weapon types 0 smother, 1 catch, 2 jump catch, 3/4 high dive right/left,
    // 5/6 low dive right/left): sequence, contact point and jump curve per shot kind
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

    // Shot grid: rows by height (row 0 highest), columns by side offset of the crossing point
    // (column 0 farthest to the keeper's right)
    static int gridRows;
    static int gridCols;
    static float gridCellWidth;
    static float gridCellHeight;
    static byte[][] gridShot;
    static byte[][] gridFrame;
    static short[][] gridTiming;

    // Limits of the AI, by position line (record.position 0..3) or by track segment (0..4)
    static int[] phaseLimits;
    static int[] maxSteps;
    static byte[][][] decisionTable;
    static float[] dodgeScale;
    static int[] moveLimit;
    static float[] moveThreshold;

    PlayerRecord record;
    int index;
    /** Lineup row of the player's record (TeamInfo.getEntry / order). */
    int id;
    Team team;
    Team opponent;

    /** TeamInfo position, set every frame by the team. */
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
    Player target;

    int animState;
    int actionTimer;
    /** 0 without the ball, 1 with the ball at the feet, 2 with the ball in the hands. */
    int state;
    int aiState = -1;
    int phase;
    int behaviour;
    boolean decided;
    int boost;
    /** Frames since the player took the ball. */
    int frameCounter;
    int phaseTimer;
    int stepCount;
    int nextPhaseTime;
    int nextDecisionTime;
    int cooldown;
    boolean ignoreHits;
    boolean canAttack;
    int waitFrames;
    /** Frames left of a turn with the ball, in which challengers hold back (OutfieldPlayer). */
    int holdTime;
    int pose;
    int score;

    float speed;
    float runSpeed;
    float reach;
    /** The heading kept while the keeper winds up a shot. */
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
    /** The user pressed FIRE without the ball: a tackle. */
    private boolean tackleRequest;
    /** Set when the player moved this frame; the user's keys set steered, which stops the AI moving him. */
    private boolean moved;
    private boolean steered;
    /** Frame of the player's last kick; he cannot take his own kick back at once. */
    private int kickFrame = -100;
    private int dashTicks;
    /** Frames in the current hook (aiState), the challenger's progress. */
    private int stateFrames;
    private int lastAiState = -1;

    short[] path;
    private int pathIndex;
    private boolean pathFacing;

    /**
     * index = slot in the team (Team.karts), entry = lineup row of the record (TeamInfo.getEntry),
     * number = running number over both squads (14 up for the second team, substitutes after 11).
     */
    public Player(PlayerRecord record, int index, int entry, Team own, Team other, int number) {
        super(0, 8, 0.0F, 0.0F, 0);
        this.record = record;
        this.index = index;
        this.team = own;
        this.opponent = other;
        // the lineup row: goal notes, sendings-off and the substitution log are kept by row
        this.id = entry;
        // one sprite pixel is 3 world units: the cell's bottom centre stands on the player's feet
        // (a view-space offset; screen y grows as the view y shrinks)
        this.radius = -1.5F * this.model.columns;
        this.depth = 3.0F * (this.model.rows - 1);
        // ratings are 0..99: speed gives the running speed, range the kicking power, defense the
        // tackling and the keeper's handling, level the keeper's jumping
        this.runSpeed = 12.0F + record.speed * 10.0F / 100.0F;
        this.power = 0.6F + record.range * 0.4F / 100.0F;
        this.skill = record.defense;
        this.scaleBase = 0.9F + record.level * 0.2F / 100.0F;
        this.reach = 30.0F;
        this.renderer = new Animator(this, 4, frames, sprites, false, false);
        // Setting the heading fills cosHeading and sinHeading before the first move reads them.
        this.setHeading(0.0F);
    }

    // ---------------------------------------------------------------------------------------
    // Hooks dispatched by the team every frame (Team.resolveTargets / markTargets / update)

    /** The user-controlled player. */
    public abstract void onTick();

    /** The computer's active player (and the user's, when the team plays assisted). */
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
        this.setAnimation(SEQ_STAND);
    }

    protected void updateShot() {
    }

    // ---------------------------------------------------------------------------------------
    // Match setup

    /** Loads the shared tables; called once per match before the teams are built. */
    public static void init() {
        // the sprite set's first palette row holds the kit colour blocks (TeamInfo.offsetOf)
        palette = ((SpriteSet) DataBlock.instances[0]).table[0];
        initStates();
        initSequences();
        initKeeper();
        initLimits();
    }

    /** Standing and running allow every state; the actions, falls and dives allow none. */
    private static void initStates() {
        // The table is 18 × 18 so that ANIM_DIVE (17) can index it. Only rows ANIM_STAND and
        // ANIM_RUN are set; every other state refuses all starts until endAction returns to
        // standing.
        stateTable = new boolean[18][18];
        for (int i = 0; i < 18; i++) {
            stateTable[ANIM_STAND][i] = true;
            stateTable[ANIM_RUN][i] = true;
        }
    }

    private static void initSequences() {
        frames = new short[54][];
        sprites = new short[54][];
        offY = new float[54][];
        frameW = new float[54][];
        frameH = new float[54][];
        sequence(SEQ_STAND, new int[] {POSE_STAND}, new int[] {1});
        sequence(SEQ_RUN, new int[] {POSE_RUN_A, POSE_STAND, POSE_RUN_B, POSE_STAND}, new int[] {3, 3, 3, 3});
        sequence(SEQ_KICK, new int[] {POSE_RUN_B, POSE_KICK, POSE_KICK, POSE_STAND}, new int[] {1, 3, 2, 1});
        sequence(SEQ_SLIDE, new int[] {POSE_SLIDE, POSE_LIE, POSE_CROUCH}, new int[] {12, 6, 4});
        sequence(SEQ_BLOCK, new int[] {POSE_KICK, POSE_STAND}, new int[] {6, 2});
        sequence(SEQ_FALL, new int[] {POSE_LIE, POSE_CROUCH}, new int[] {24, 6});
        // gestures 0 wave, 1 dejected, 2 arms up (Team.setAnimFrame)
        sequence(SEQ_GESTURE, new int[] {POSE_WAVE, POSE_STAND, POSE_WAVE, POSE_STAND}, new int[] {8, 4, 8, 2});
        sequence(SEQ_GESTURE + 1, new int[] {POSE_DEJECTED}, new int[] {30});
        sequence(SEQ_GESTURE + 2, new int[] {POSE_ARMS_UP, POSE_STAND, POSE_ARMS_UP, POSE_STAND}, new int[] {6, 4, 6, 2});
        // the keeper: stand, ready, ball in the hands, picking the ball up
        sequence(10, new int[] {POSE_STAND}, new int[] {1});
        sequence(11, new int[] {POSE_CROUCH}, new int[] {1});
        sequence(12, new int[] {POSE_HOLD}, new int[] {1});
        sequence(SEQ_PICKUP, new int[] {POSE_CROUCH, POSE_HOLD}, new int[] {4, 2});
        // dives 14..20 for the shot kinds 0..6, one tick a point (Goalkeeper times them by
        // stepSize); the hands meet the ball at point 2 (1 in a catch)
        int[] highLeft = {POSE_CROUCH, POSE_DIVE_LEFT, POSE_DIVE_LEFT, POSE_DIVE_LEFT, POSE_LOW_LEFT, POSE_LOW_LEFT};
        int[] highRight = {POSE_CROUCH, POSE_DIVE_RIGHT, POSE_DIVE_RIGHT, POSE_DIVE_RIGHT, POSE_LOW_RIGHT, POSE_LOW_RIGHT};
        int[] lowLeft = {POSE_CROUCH, POSE_LOW_LEFT, POSE_LOW_LEFT, POSE_LOW_LEFT, POSE_LOW_LEFT};
        int[] lowRight = {POSE_CROUCH, POSE_LOW_RIGHT, POSE_LOW_RIGHT, POSE_LOW_RIGHT, POSE_LOW_RIGHT};
        int[] diveTicks = {1, 1, 1, 1, 1, 1};
        int[] lowTicks = {1, 1, 1, 1, 1};
        sequence(14, lowLeft, lowTicks);
        hands(14, 90.0F, 0.0F, 0.0F);
        sequence(15, new int[] {POSE_CROUCH, POSE_HOLD, POSE_HOLD}, new int[] {1, 1, 1});
        hands(15, 20.0F, 0.0F, 111.0F);
        sequence(16, new int[] {POSE_CROUCH, POSE_ARMS_UP, POSE_ARMS_UP, POSE_STAND}, new int[] {1, 1, 1, 1});
        hands(16, 0.0F, 0.0F, 186.0F);
        sequence(17, highRight, diveTicks);
        hands(17, 0.0F, 102.0F, 111.0F);
        sequence(18, highLeft, diveTicks);
        hands(18, 0.0F, -102.0F, 111.0F);
        sequence(19, lowRight, lowTicks);
        hands(19, 0.0F, 102.0F, 30.0F);
        sequence(20, lowLeft, lowTicks);
        hands(20, 0.0F, -102.0F, 30.0F);
        // getting up after a dive: without the ball 21..23, with it 24..26 (forward, left, right)
        sequence(21, new int[] {POSE_LOW_LEFT, POSE_CROUCH, POSE_STAND}, new int[] {4, 4, 2});
        sequence(22, new int[] {POSE_LOW_LEFT, POSE_CROUCH, POSE_STAND}, new int[] {4, 4, 2});
        sequence(23, new int[] {POSE_LOW_RIGHT, POSE_CROUCH, POSE_STAND}, new int[] {4, 4, 2});
        sequence(24, new int[] {POSE_LOW_LEFT, POSE_CROUCH, POSE_HOLD}, new int[] {4, 4, 2});
        sequence(25, new int[] {POSE_LOW_LEFT, POSE_CROUCH, POSE_HOLD}, new int[] {4, 4, 2});
        sequence(26, new int[] {POSE_LOW_RIGHT, POSE_CROUCH, POSE_HOLD}, new int[] {4, 4, 2});
        // the keeper's kick-out: the ball is dropped, then kicked at point 2
        sequence(SEQ_KEEPER_KICK, new int[] {POSE_HOLD, POSE_STAND, POSE_KICK, POSE_KICK, POSE_STAND}, new int[] {3, 3, 2, 3, 2});
        // spans and sprites are one table; changing either changes both.
        spans = sprites;
    }

    /** One sequence: the poses and how many ticks (at step 1024) each is shown. */
    private static void sequence(int row, int[] poses, int[] ticks) {
        short[] f = new short[poses.length];
        short[] levels = new short[poses.length];
        int phase = 0;
        for (int i = 0; i < poses.length; i++) {
            // Each pose owns 8 frames, one per facing. The animator adds the facing to this base.
            f[i] = (short) (poses[i] * 8);
            // Phases add up tick × 1024 and are stored as shorts. A sequence must therefore total
            // at most 31 ticks; the longest, 30, reaches 30720. Example: SEQ_KICK {1, 3, 2, 1}
            // gives 1024, 4096, 6144, 7168.
            phase += ticks[i] * 1024;
            levels[i] = (short) phase;
        }
        frames[row] = f;
        sprites[row] = levels;
    }

    /** The same hand offset at every point of a keeper sequence. */
    private static void hands(int row, float ahead, float right, float height) {
        int n = frames[row].length;
        offY[row] = new float[n];
        frameW[row] = new float[n];
        frameH[row] = new float[n];
        for (int i = 0; i < n; i++) {
            offY[row][i] = height;
            frameW[row][i] = ahead;
            frameH[row][i] = right;
        }
    }

    private static void initKeeper() {
        // All keeper shot arrays are indexed by shot kind 0..6 and must keep length 7.
        spriteOf = new byte[] {14, 15, 16, 17, 18, 19, 20};
        defaultFrame = new byte[] {2, 1, 2, 2, 2, 2, 2};
        curveOf = new byte[] {3, 2, 2, 0, 0, 1, 1};
        defaultTiming = new short[] {3, 2, 3, 3, 3, 2, 2};
        // 0 moves sideways facing the ball, 1 runs or dives toward the contact point
        attackFlag = new byte[] {1, 0, 0, 0, 0, 0, 0};
        // dives end on the ground and need getting up; the catches do not
        shotFrames = new byte[] {1, 0, 0, 1, 1, 1, 1};
        maxX = new float[] {60.0F, 60.0F, 60.0F, 200.0F, 200.0F, 170.0F, 170.0F};
        minX = new float[] {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
        maxY = new float[] {0.0F, 10.0F, 70.0F, 150.0F, 150.0F, 30.0F, 30.0F};
        // normalised displacement and lift along a jump: 0 dive, 1 low dive, 2 step and jump, 3 smother
        distanceCurves = new float[][] {
            {0.0F, 0.2F, 0.42F, 0.62F, 0.78F, 0.9F, 0.97F, 1.0F, 1.0F, 1.0F},
            {0.0F, 0.35F, 0.65F, 0.85F, 0.95F, 1.0F, 1.0F, 1.0F},
            {0.0F, 0.4F, 0.75F, 0.95F, 1.0F, 1.0F, 1.0F, 1.0F},
            {0.0F, 0.3F, 0.55F, 0.75F, 0.9F, 1.0F, 1.0F, 1.0F}};
        liftCurves = new float[][] {
            {0.0F, 0.45F, 0.8F, 1.0F, 0.9F, 0.65F, 0.35F, 0.1F, 0.0F, 0.0F},
            {0.0F, 0.6F, 1.0F, 0.6F, 0.2F, 0.0F, 0.0F, 0.0F},
            {0.0F, 0.6F, 0.95F, 1.0F, 0.7F, 0.3F, 0.0F, 0.0F},
            {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F}};
        // follow-up after a shot kind, without [0] and with [1] the ball
        shotTable = new int[][] {{21, SEQ_STAND, SEQ_STAND, 23, 22, 23, 22}, {24, 12, 12, 26, 25, 26, 25}};
        // stance [with the ball][ready for a penalty]
        idleAnimTable = new int[][] {{10, 11}, {12, 12}};
        gridRows = 6;
        gridCols = 7;
        gridCellWidth = 120.0F;
        gridCellHeight = 50.0F;
        gridShot = new byte[][] {
            {3, 3, 3, 2, 4, 4, 4},
            {3, 3, 3, 2, 4, 4, 4},
            {3, 3, 3, 2, 4, 4, 4},
            {3, 3, 3, 1, 4, 4, 4},
            {5, 5, 5, 1, 6, 6, 6},
            {5, 5, 5, 0, 6, 6, 6}};
        // These are filled from the per-kind defaults, so every gridShot value must be a kind from
        // 0 to 6.
        gridFrame = new byte[gridRows][gridCols];
        gridTiming = new short[gridRows][gridCols];
        for (int r = 0; r < gridRows; r++) {
            for (int c = 0; c < gridCols; c++) {
                int kind = gridShot[r][c];
                gridFrame[r][c] = defaultFrame[kind];
                gridTiming[r][c] = defaultTiming[kind];
            }
        }
    }

    private static void initLimits() {
        // frames a keeper holds the ball and steps he takes with it at his feet, by line
        phaseLimits = new int[] {100, 60, 60, 60};
        maxSteps = new int[] {30, 20, 20, 20};
        // how a challenger closes down the holder, [segment][possession / 100][frames pressing / 20]:
        // 0 takes the goal side, 1 and 2 close in, 3 presses at full speed; the nearer the own
        // goal (segment 0), the sooner he presses
        decisionTable = new byte[5][4][];
        byte[][] rows = {
            {1, 2, 2, 3, 3, 3, 3, 3},
            {0, 1, 2, 2, 3, 3, 3, 3},
            {0, 0, 1, 2, 2, 3, 3, 3},
            {0, 0, 1, 1, 2, 2, 3, 3},
            {0, 1, 1, 2, 2, 3, 3, 3}};
        for (int s = 0; s < 5; s++) {
            for (int p = 0; p < 4; p++) {
                // Each possession step shifts the segment one row toward row 0. Segment 3 with
                // possession 1 uses row 2. The rows are shared arrays, so writing into one entry
                // changes every cell that uses that row.
                decisionTable[s][p] = rows[Math.max(s - p, 0)];
            }
        }
        dodgeScale = new float[] {1.2F, 1.1F, 1.0F, 0.9F, 0.8F};
        // frames with the ball before a player looks to pass, and the room ahead he wants (by line)
        moveLimit = new int[] {60, 60, 90, 120};
        moveThreshold = new float[] {250.0F, 250.0F, 220.0F, 180.0F};
    }

    public static void clearStatics() {
        match = null;
        ball = null;
        sound = null;
        releaseCache();
    }

    /** Forgets the pass target references (after a substitution or a removal). */
    public static void releaseCache() {
        passTarget = null;
        lastTarget = null;
        previousTarget = null;
    }

    /** Per-sequence step so that a sequence plays one point per tick on average. */
    static int stepSize(short[] levels) {
        // Example: SEQ_RUN ends at 12288 over 4 points, which gives step 3072. A sequence with one
        // point gives its whole length.
        return levels[levels.length - 1] / levels.length;
    }

    /** Colours the sprite in the team's kit (keeper kit for the keeper), first or second kit. */
    public void applyColorScheme() {
        int kit = this.record.position == 0 ? 0 : 1;
        // Each team mode owns two palette rows, the keeper kit first. Mode 1 gives row 3 for the
        // keeper and 4 for the others.
        this.paletteRow = 1 + this.team.mode * 2 + kit;
        this.team.formation.copyRows((byte) kit, this.team.altKit, palette, this.model.table[this.paletteRow]);
    }

    public void reset() {
        this.speed = 0.0F;
        this.animState = ANIM_STAND;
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
        this.dashTicks = 0;
        this.pendingKick = 0;
        this.tackleRequest = false;
        // setHeading with the current heading refreshes cosHeading and sinHeading.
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
        this.pendingKick = 0;
        if (!current) {
            // Leaving control stops a running player where he stands.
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
        if (this.holdTime > 0) {
            this.holdTime--;
        }
        // frames since the ball was taken / since the last state change / waiting to take a kick
        this.frameCounter++;
        this.phaseTimer++;
        if (this.canAttack) {
            this.waitFrames++;
        } else {
            this.waitFrames = 0;
        }
        if (this.aiState != this.lastAiState) {
            this.lastAiState = this.aiState;
            this.stateFrames = 0;
        } else {
            this.stateFrames++;
        }
        this.keepPossession();
        if (this.pendingFire) {
            // jump along the shot curve: distance and lift from the curve entry of this tick (the
            // contact tick reads entry tableRatio * burstCounter, Goalkeeper)
            float[] dist = distanceCurves[this.ownerIndex];
            // The lift curve must be as long as the distance curve of the same index (10, 8, 8,
            // 8), because both are read with the same i.
            float[] lift = liftCurves[this.ownerIndex];
            // This is the curve entry for this tick. With tableRatio 1.5 the ticks read entries 0,
            // 1, 3, 4, 6 and so on. Reaching the last entry pins the player there and ends the
            // jump.
            int i = (int) (this.tableRatio * this.fireDelay);
            this.fireDelay += 1.0F;
            if (i >= dist.length - 1) {
                i = dist.length - 1;
                this.pendingFire = false;
            }
            this.x = this.moveStartX + this.shotCos * this.aimSpeedRaw * dist[i];
            this.z = this.moveStartZ - this.shotSin * this.aimSpeedRaw * dist[i];
            // rangeB scales the lift. A curve of all zeros (the smother) keeps the keeper at
            // moveStartY.
            this.y = this.moveStartY + this.rangeB * lift[i];
        } else if (this.y > 0.0F) {
            // When no jump is running, a player left in the air lands at once.
            this.y = 0.0F;
        }
        if (this.settled) {
            // the set-piece taker is on his run-up spot: kick with the aim the team set
            this.settled = false;
            this.canAttack = false;
            ball.launch(this.aimAngle, this.aimOffset, this.throwSpeed, this.spinRate, this, 0);
            // the aim is spent: the next set piece is aimed anew
            this.throwSpeed = 0.0F;
            this.kicked();
        }
        if (this.dashTicks > 0) {
            this.updateDash();
        }
        this.updateShot();
        if (this.animState == ANIM_KICK && !this.done) {
            this.updateKickOut();
        }
        this.endAction();
        // Only a free ball can be taken, and never while an action pause runs.
        if (ball.hitTarget == null && this.actionTimer == 0) {
            this.collectBall();
        }
        if (ball.hitTarget == this) {
            this.carryBall();
        }
        this.renderer.tick();
        if (this.animState != ANIM_DIVE) {
            this.baseHeading = this.scale;
        }
        // A kick request lasts only while the player holds the ball. A press made during a
        // stoppage without the ball is dropped at the end of this frame.
        if (ball.hitTarget != this) {
            this.pendingKick = 0;
        }
        // moved is cleared after endAction has read it. The hooks of the next frame set it again
        // before the next tick, so a player no hook moved stops running.
        this.moved = false;
        this.steered = false;
        this.postUpdate();
    }

    public void postUpdate() {
    }

    /**
     * Keeps state in step with the ball: 0 without it, at least 1 while holding it. Play stopping
     * makes the holder let go (the restart places the ball), and in open play a lead player who
     * lost the ball is no longer the team's lead.
     */
    private void keepPossession() {
        if (ball.hitTarget == this) {
            // Any phaseKind other than −1 is a stoppage: the holder lets go and state drops to 0.
            if (match.phaseKind != -1) {
                ball.releaseHolder();
                this.state = 0;
            } else if (this.state == 0) {
                this.state = 1;
            }
        } else if (this.state != 0) {
            this.state = 0;
        }
        // A player in his kick animation keeps the lead until the kick sequence ends; kicked()
        // gives up the lead itself.
        if (match.phaseKind == -1 && this.team.leadKart == this && ball.hitTarget != this && this.animState != ANIM_KICK) {
            this.team.leadKart = null;
        }
    }

    /** Ends the one-shot actions when their sequence has played: back to the stance. */
    private void endAction() {
        switch (this.animState) {
            case ANIM_RUN:
                if (!this.moved) {
                    this.animState = ANIM_STAND;
                    this.speed = 0.0F;
                    this.playStance();
                } else if (this.renderer.tableIndex != SEQ_RUN) {
                    this.setAnimation(SEQ_RUN);
                }
                break;
            case ANIM_KICK:
            case ANIM_DASH:
            case ANIM_GETUP:
            case ANIM_FALLEN:
            case ANIM_GESTURE:
            case ANIM_BLOCK:
            case ANIM_PICKUP:
                // looped is cleared here, so the end of the sequence acts only once.
                if (this.renderer.looped) {
                    this.renderer.looped = false;
                    this.animState = ANIM_STAND;
                    this.dashTicks = 0;
                    this.playStance();
                }
                break;
            default:
                break;
        }
    }

    /** Keeps a held ball at the feet (state 1) or in the hands (state 2). */
    private void carryBall() {
        if (this.state == 2) {
            ball.setPosition(this.x + this.cosHeading * 20.0F, this.y + (this.animState == ANIM_DIVE ? 40.0F : 110.0F), this.z - this.sinHeading * 20.0F);
        } else {
            ball.setPosition(this.x + this.cosHeading * this.reach, 0.0F, this.z - this.sinHeading * this.reach);
        }
    }

    /**
     * Takes the ball when it is free, low and within reach, in open play. The keeper takes it in
     * his hands inside his penalty area, unless a team-mate kicked it to him; a fast ball may get away.
     */
    private boolean collectBall() {
        if (ball.hitTarget == this) {
            return true;
        }
        // Using the ANIM_RUN column means only a standing or running player can take the ball.
        // Within 10 frames of his own kick, the player that ball.nextTarget names cannot take it
        // back.
        if (ball.hitTarget != null || match.phaseKind != -1 || !stateTable[this.animState][ANIM_RUN]
                || ball.nextTarget == this && GameUtils.frameIndex < this.kickFrame + 10) {
            return false;
        }
        boolean hands = this.record.position == 0 && this.inPenaltyArea(ball.x, ball.z)
            && (ball.nextTarget == null || ball.nextTarget.team != this.team || ball.targetIndex == 2);
        float dx = ball.x - this.x;
        float dz = ball.z - this.z;
        float r = this.reach + 10.0F;
        // The hands reach up to 240 and the feet up to 60, within a radius of reach + 10 (40). A
        // ball at speed 45 or more is held only by a roll: handling 50 gives 700 of 1000.
        if (ball.y < (hands ? 240.0F : 60.0F) && dx * dx + dz * dz <= r * r
                && (ball.speed < 45.0F || rollChance(500 + (int) this.skill * 4, 1000))) {
            this.take(hands ? 2 : 1);
            // This is checked again because take returns early when onBallPlayed has stopped play,
            // which leaves the ball free.
            return ball.hitTarget == this;
        }
        return false;
    }

    /** The player touches the ball and keeps it (kind 1 at the feet, 2 in the hands). */
    private void take(int kind) {
        match.onBallPlayed(this);
        // onBallPlayed can stop play. In that case nobody takes the ball and state stays as it
        // was.
        if (match.phaseKind != -1) {
            // a second touch of the taker stopped play
            return;
        }
        this.setBurst(kind);
        if (this.record.position == 0) {
            this.team.leadKart = this;
            if (kind == 2) {
                this.animState = ANIM_PICKUP;
                this.playSequence(SEQ_PICKUP, 1024);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Movement

    /**
     * Runs one frame toward (tx, tz) at factor times the running speed and returns the squared
     * distance left. faceTravel keeps the running heading (otherwise the player turns to the ball
     * on arrival and for the last 300 units), stop puts the player to the standing animation on
     * arrival, gait 1 side-steps facing the ball. A player the user steers this frame is not moved.
     */
    public final float moveTo(float factor, float tx, float tz, boolean faceTravel, boolean stop, int gait) {
        float dx = tx - this.x;
        float dz = tz - this.z;
        float distSq = dx * dx + dz * dz;
        if (!stateTable[this.animState][ANIM_RUN] || this.actionTimer > 0 || this.steered) {
            return distSq;
        }
        float step = this.runSpeed * factor;
        float dist = (float) Math.sqrt(distSq);
        // Within one step the player lands exactly on the target and 0 is returned. This is the
        // distance that callers test against 625 (25²).
        if (dist <= step) {
            this.x = tx;
            this.z = tz;
            this.speed = 0.0F;
            if (!faceTravel) {
                this.setHeading(this.targetX);
            }
            if (stop && this.animState == ANIM_RUN) {
                this.animState = ANIM_STAND;
                this.playStance();
            }
            return 0.0F;
        }
        float bearing = atan2Degrees(dx, dz);
        this.x += dx / dist * step;
        this.z += dz / dist * step;
        this.speed = step;
        // This reads as gait == 1 or (not faceTravel and closer than 300).
        if (gait == 1 || !faceTravel && dist < 300.0F) {
            // side-steps facing the ball (a short shuffle into place, a keeper on his line)
            this.setHeading(this.targetX);
        } else {
            this.setHeading(bearing);
        }
        this.startMoving();
        dist -= step;
        // The return is the squared distance left after this step, not before it.
        return dist * dist;
    }

    private void startMoving() {
        this.animState = ANIM_RUN;
        this.moved = true;
        this.stepCount++;
    }

    /** Runs along the own heading (the user's keys, a dribble). */
    private void run(float factor) {
        if (!stateTable[this.animState][ANIM_RUN] || this.actionTimer > 0) {
            return;
        }
        this.speed = this.runSpeed * factor;
        // the user's player stays on the field's surround
        this.x = Math.min(Math.max(this.x + this.cosHeading * this.speed, -2650.0F), 2650.0F);
        this.z = Math.min(Math.max(this.z - this.sinHeading * this.speed, -4200.0F), 4200.0F);
        this.startMoving();
    }

    /** Runs to the ball and takes it when it is free and in reach. */
    public final void chase(float factor) {
        this.moveTo(factor, ball.x, ball.z, true, false, 0);
        this.collectBall();
    }

    /** Keeps to the formation position, facing the ball. */
    public final void moveTowardPlayer(float factor, int gait) {
        this.moveTo(factor, this.goalX, this.goalZ, false, true, gait);
    }

    /**
     * Takes the formation position drawn toward the ball, easing in: factor 1 runs there, a
     * larger factor covers only 1/factor of the gap a frame. The player keeps his eyes on the ball.
     */
    public final void followBall(float factor, int gait) {
        // The spot is pulled a quarter of the way across and a tenth of the way along toward the
        // ball. A ball at x 800 moves a post at x 0 to 200.
        float gx = this.goalX + (ball.x - this.goalX) * 0.25F;
        float gz = this.goalZ + (ball.z - this.goalZ) * 0.1F;
        float dx = gx - this.x;
        float dz = gz - this.z;
        float gap = (float) Math.sqrt(dx * dx + dz * dz);
        if (gap > 8.0F) {
            // The step becomes runSpeed × min(gap / factor / runSpeed, 1), which is gap / factor
            // when that is smaller. With runSpeed 17 and factor 4, a gap of 40 moves 10 and a gap
            // of 100 moves the full 17.
            this.moveTo(Math.min(gap / factor / this.runSpeed, 1.0F), gx, gz, false, true, gait);
        }
        // moveTo faces the bearing on long runs; here the player turns back to the ball.
        if (this.moved) {
            this.setHeading(this.targetX);
        }
    }

    /**
     * Stands on the line between the ball and the middle of the own goal, 150 out, and comes off
     * his line to meet a ball closer in (the keeper's loose ball, Goalkeeper).
     */
    public final void defendGoal(float factor) {
        // The goal middle is at x = 0, so the ball's x is already its offset from the goal.
        float gz = this.team.trackZ;
        float dx = ball.x;
        float dz = ball.z - gz;
        float d = (float) Math.sqrt(dx * dx + dz * dz);
        float r = Math.max(Math.min(150.0F, d * 0.5F), d - 40.0F);
        // At d = 0 there is no direction to divide by, so the keeper stays where he is.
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

    /** Walks the path point by point; true on the frame the last point is reached (false without a path). */
    public final boolean followPath(float factor) {
        if (this.path == null) {
            return false;
        }
        // Points are x, z pairs, so the array length must be even. A point counts as reached
        // within 25 units.
        if (this.moveTo(factor, this.path[this.pathIndex], this.path[this.pathIndex + 1], this.pathFacing, false, 0) <= 625.0F) {
            this.pathIndex += 2;
            if (this.pathIndex >= this.path.length) {
                this.path = null;
                this.animState = ANIM_STAND;
                this.playStance();
                return true;
            }
        }
        return false;
    }

    /** Runs to the set-piece position behind the ball (run-up) and faces the aim. */
    public final boolean moveRelativeTo(float[] anchor, float back, float side) {
        if (this.throwSpeed == 0.0F) {
            this.aimSetPiece();
        }
        float rad = this.aimAngle * 0.017453292F;
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        float b = anchor[0] + back;
        float l = anchor[1] + side;
        // The spot lies b back along the aim and l to its left. At aim 0 with anchorB and no extra
        // offset, it is 70 toward −x and 30 toward −z of the ball.
        float tx = ball.x - c * b - s * l;
        float tz = ball.z + s * b - c * l;
        if (this.moveTo(0.6F, tx, tz, true, true, 0) <= 625.0F) {
            this.setHeading(this.aimAngle);
            return true;
        }
        return false;
    }

    /**
     * The computer's own aim for a kick its team did not aim (goal kicks, corners): a long ball
     * upfield from near the own goal, otherwise a lifted cross into the box.
     */
    private void aimSetPiece() {
        if (Math.abs(ball.z - this.team.trackZ) < 1000.0F) {
            this.aimAngle = this.getTargetHeading() + (random.nextFloat() - 0.5F) * 50.0F;
            this.aimOffset = 25.0F + random.nextFloat() * 10.0F;
            this.throwSpeed = 280.0F + random.nextFloat() * 120.0F;
        } else {
            float dx = (random.nextFloat() - 0.5F) * 800.0F - ball.x;
            // The aim point is three quarters of the way from the centre to the attacked goal
            // line, anywhere within 400 across the pitch.
            float dz = -this.team.trackZ * 0.75F - ball.z;
            this.aimAngle = atan2Degrees(dx, dz);
            this.aimOffset = 25.0F;
            // The kick speed grows with the distance: 4800 away gives 300.
            this.throwSpeed = (float) Math.sqrt(dx * dx + dz * dz) / 16.0F;
        }
        this.spinRate = 0.0F;
    }

    /**
     * Squared distance to the own formation point (goalX, goalZ): how far a defender pressing the
     * ball or a keeper off his line has strayed from his place.
     */
    public final float distanceToTarget() {
        float dx = this.goalX - this.x;
        float dz = this.goalZ - this.z;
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
        return atan2Degrees(-this.x, -this.team.trackZ - this.z);
    }

    /** The heading the user's keys point, or the current one without a key. */
    public final float getSteerAngle() {
        float h = this.keyHeading();
        return h < 0.0F ? this.scale : h;
    }

    /** Heading between the two posts of the goal this team attacks. */
    public final float getMidHeading() {
        float gz = -this.team.trackZ;
        // The posts stand at x = ±366.
        return angleMidpoint(atan2Degrees(-366.0F - this.x, gz - this.z), atan2Degrees(366.0F - this.x, gz - this.z));
    }

    /** Turns to face the pitch centre (kick-offs, set pieces). */
    public final void steerToCenter() {
        this.setHeading(atan2Degrees(-this.x, -this.z));
    }

    public final boolean isBehindLine(float lineZ) {
        return this.team.scale * (this.z - lineZ) > 0.0F;
    }

    /** Inside the own goal area (the 5.5 m box): the keeper claims the ball there. */
    public final boolean isInBox(float px, float pz) {
        // The test pz × scale <= 4016 keeps points behind the goal line out. The box spans ±916
        // across and 550 deep.
        return px >= -916.0F && px <= 916.0F && Math.abs(pz - this.team.trackZ) <= 550.0F
            && pz * this.team.scale <= 4016.0F;
    }

    /** Inside the own penalty area (40 x 16.5 m box). */
    public final boolean inPenaltyArea(float px, float pz) {
        return px >= -1540.0F && px <= 1540.0F && Math.abs(pz - this.team.trackZ) <= 1250.0F
            && pz * this.team.scale <= 4016.0F;
    }

    /** Within the keeper's reach area (the own 5.5 m box widened). */
    public final boolean isInRange(float px, float pz) {
        return px >= -980.0F && px <= 980.0F && Math.abs(pz - this.team.trackZ) <= 800.0F;
    }

    public final boolean isHoldingBall() {
        return ball.hitTarget == this;
    }

    /** In the opponents' half. */
    public final boolean isOutside() {
        return this.z * this.team.scale < 0.0F;
    }

    /** Within 1500 of the opponents' goal line. */
    public final boolean isFarOutside() {
        // 2516 is 4016 − 1500.
        return this.z * this.team.scale < -2516.0F;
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
        return this.z * this.team.scale > -3000.0F;
    }

    /** How long the player has kept to his current hook: a challenger grows bolder with it. */
    public final int getProgress() {
        // 80 frames in a hook give 20.
        return this.stateFrames / 4;
    }

    // ---------------------------------------------------------------------------------------
    // Animation

    /** Loops an animation sequence. */
    public final void setAnimation(int sequence) {
        this.drawSegment(1, sequence, 1024, false);
    }

    /** A gesture (0 wave, 1 dejected, 2 arms up); the player stands still until it ends. */
    public final void setAnimFrame(int gesture) {
        if (stateTable[this.animState][ANIM_GESTURE]) {
            this.speed = 0.0F;
            this.animState = ANIM_GESTURE;
            // Mode 2 plays the gesture once, unlike setAnimation's mode 1; endAction returns the
            // player to standing when it ends.
            this.playAnimation(2, SEQ_GESTURE + gesture, 1024);
        }
    }

    public final void playAnimation(int mode, int sequence, int step) {
        this.drawSegment(mode, sequence, step, false);
    }

    /** Plays a sequence once; the animator's looped flag marks its end. */
    public final void playSequence(int sequence, int step) {
        this.drawSegment(2, sequence, step, false);
    }

    // ---------------------------------------------------------------------------------------
    // Actions

    /** Stops running. */
    public final void tryIdle() {
        this.speed = 0.0F;
        if (this.animState == ANIM_RUN) {
            this.animState = ANIM_STAND;
            this.playStance();
        }
    }

    public final void resetToIdle() {
        this.clearPath();
        this.speed = 0.0F;
        this.animState = ANIM_STAND;
        this.actionTimer = 0;
        this.dashTicks = 0;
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
        ball.stop();
        ball.hitTarget = this;
        // a new possession: the holder decides afresh, and a pass to him has arrived
        this.decided = false;
        // The pass has arrived, so the receiver's hook (onResume) ends.
        if (lastTarget == this) {
            lastTarget = null;
        }
        if (kind == 2) {
            // the keeper with the ball in his hands leads his team until he lets it go
            this.team.leadKart = this;
        }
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
        this.animState = ANIM_RUN;
    }

    public final void resumePlay() {
        this.phase = 0;
        this.decided = false;
    }

    /** Makes this player the taker of a restart (1 = kick-off or throw-in, 0 = kick). */
    public final void requestAction(int kind) {
        this.team.leadKart = this;
        this.pendingMode = kind;
        this.canAttack = true;
        this.waitFrames = 0;
    }

    /** Sets the restart action; 0 ends it and frees the team's lead player. */
    public final void tryStartAction(int kind) {
        this.pendingMode = kind;
        this.canAttack = kind != 0;
        if (kind == 0 && this.team.leadKart == this) {
            this.team.leadKart = null;
        }
    }

    /** Makes this player the team's lead player, the taker of a throw-in (1) or free kick (0). */
    public final void applyDecision(int kind) {
        this.requestAction(kind);
        if (kind == 1) {
            // the thrower faces the pitch to find a team-mate
            this.steerToCenter();
        }
    }

    /** Takes the restart: a throw-in to a team-mate (kind 1) or a kick. */
    private boolean playRestart(int kind) {
        if (kind != 1) {
            // With no chosen receiver the taker plays a long ball instead of a pass.
            return this.tryAttack(this.target != null ? 0 : 2);
        }
        Player mate = this.target != null ? this.target : this.team.findNearestAt(this, this.x, this.z);
        if (mate == null) {
            return false;
        }
        float dx = mate.x - this.x;
        float dz = mate.z - this.z;
        // The throw speed is 12 + d / 11: a mate 550 away gets 62.
        ball.launch(atan2Degrees(dx, dz), 20.0F, 12.0F + (float) Math.sqrt(dx * dx + dz * dz) / 11.0F, 0.0F, this, 2);
        passTarget = lastTarget = mate;
        this.kicked();
        return true;
    }

    /** After a kick: the kick animation, a short pause, and the restart and lead role end. */
    private void kicked() {
        this.kickFrame = GameUtils.frameIndex;
        // A kicker hidden for the restart shows again with his kick.
        this.visible = true;
        this.state = 0;
        this.canAttack = false;
        this.tryStartAction(0);
        this.animState = ANIM_KICK;
        this.playSequence(SEQ_KICK, 1024);
        // The 8-frame pause blocks moveTo, run and collectBall, so the kicker does not chase his
        // own ball at once.
        this.actionTimer = 8;
    }

    /**
     * Kicks the ball at the feet (or placed beside the taker of a set piece): 0 = pass to the own
     * target (a cross from the wing, a lofted ball when far), 1 = shot at goal, 2 = long ball or
     * clearance. Returns true when the ball was played.
     */
    public final boolean tryAttack(int kind) {
        // The ball must be free or at this player's feet and within 120. A set-piece ball beside
        // the taker passes this test.
        if (ball.hitTarget != null && ball.hitTarget != this || this.targetDistance > 120.0F
                || !stateTable[this.animState][ANIM_KICK]) {
            return false;
        }
        float dir;
        float lift;
        float kick;
        switch (kind) {
            case 0: {
                Player mate = this.target != null ? this.target : this.team.findNearestAt(this, this.x, this.z);
                if (mate == null) {
                    return false;
                }
                // lead the receiver by his run
                float tx = mate.x + mate.cosHeading * mate.speed * 8.0F;
                float tz = mate.z - mate.sinHeading * mate.speed * 8.0F;
                float dx = tx - this.x;
                float dz = tz - this.z;
                float d = (float) Math.sqrt(dx * dx + dz * dz);
                dir = atan2Degrees(dx, dz);
                // A cross needs the passer on a wing (beyond 1400) within 1500 of the goal line.
                // The receiver must be inside the lane and within 1250 of that goal line (2766 =
                // 4016 − 1250).
                if (Math.abs(this.x) > 1400.0F && this.isFarOutside() && Math.abs(mate.x) < 1540.0F && mate.z * this.team.scale < -2766.0F) {
                    // a cross from the wing into the box
                    lift = 25.0F;
                    kick = 30.0F + d / 20.0F;
                } else if (d > 1800.0F) {
                    lift = 15.0F;
                    kick = 20.0F + d / 16.0F;
                } else {
                    // a launch at speed v rolls about 11.5 v along the ground
                    lift = 0.0F;
                    // A 900-unit pass is kicked at 12 + 100 = 112.
                    kick = 12.0F + d / 9.0F;
                }
                passTarget = lastTarget = mate;
                break;
            }
            case 1: {
                float gz = -this.team.trackZ;
                float aimX;
                float h = this.keyHeading();
                // The sine test keeps the keys pointing toward the goal line, and the same test
                // keeps the division below from dividing by zero.
                if (this.team.side == 0 && this.team.target == this && h >= 0.0F
                        && Math.sin(h * 0.017453292F) * (this.z - gz) > 0.0F) {
                    // the user shoots where his keys point, at most to the posts
                    float rad = h * 0.017453292F;
                    // aimX is where the key heading crosses the goal line. A heading of 90 gives
                    // aimX = x.
                    aimX = this.x + (float) (Math.cos(rad) * (this.z - gz) / Math.sin(rad));
                    aimX = Math.min(Math.max(aimX, -330.0F), 330.0F);
                } else {
                    // away from the keeper
                    Player keeper = this.opponent != null ? this.opponent.karts[0] : null;
                    // With the keeper at x > 0, the aim lies between −300 and −140; otherwise
                    // between 140 and 300.
                    aimX = (keeper != null && keeper.x > 0.0F ? -220.0F : 220.0F) + (random.nextFloat() - 0.5F) * 160.0F;
                }
                float dz = gz - this.z;
                float d = (float) Math.sqrt((aimX - this.x) * (aimX - this.x) + dz * dz);
                // The spread is ±(100 − skill) / 16 degrees: defense 20 gives ±5.
                dir = atan2Degrees(aimX - this.x, dz) + (random.nextFloat() - 0.5F) * (100.0F - this.skill) / 8.0F;
                lift = 2.0F + random.nextFloat() * 8.0F + (d > 2500.0F ? 4.0F : 0.0F);
                // power runs from 0.6 to 0.996, so shots leave at 240 to about 280.
                kick = 180.0F + 100.0F * this.power;
                break;
            }
            default:
                // out of the own box the ball goes where the player faces, in it away from goal
                dir = this.inPenaltyArea(this.x, this.z) ? this.getTargetHeading() + (random.nextFloat() - 0.5F) * 60.0F : this.scale;
                lift = 25.0F;
                kick = 150.0F + 60.0F * this.power;
                break;
        }
        ball.launch(dir, lift, kick, 0.0F, this, 0);
        ball.releaseHolder();
        this.kicked();
        // Shots are exempt, and offside is judged only in open play.
        if (kind != 1 && match.phaseKind == -1) {
            match.checkOffside(this);
        }
        return true;
    }

    /**
     * The keeper's kick-out (Goalkeeper.startAttack dropped the ball): at the kick point of
     * the sequence, kind 1 punts it upfield, kind 2 throws it to his pass target.
     */
    private void updateKickOut() {
        if (this.renderer.tableIndex != SEQ_KEEPER_KICK || this.renderer.pointIndex < 2) {
            return;
        }
        // done stops tick calling this again. The kick-out therefore happens once, at the first
        // tick on point 2 or later.
        this.done = true;
        if (ball.hitTarget == null && match.phaseKind == -1) {
            if (this.pendingMode == 2 && this.target != null) {
                float dx = this.target.x - ball.x;
                float dz = this.target.z - ball.z;
                ball.launch(atan2Degrees(dx, dz), 12.0F, 15.0F + (float) Math.sqrt(dx * dx + dz * dz) / 12.0F, 0.0F, this, 1);
                passTarget = lastTarget = this.target;
            } else if (this.pendingMode == 1) {
                ball.launch(this.scale, 35.0F, 200.0F + 100.0F * this.power, 0.0F, this, 1);
            }
        }
        // The kick frame is set even when nothing was launched, so the keeper does not pick the
        // ball straight back up.
        this.kickFrame = GameUtils.frameIndex;
        this.tryStartAction(0);
    }

    /** A lunge (slide) at the ball; it takes a loose ball or tackles the holder it meets. */
    public final boolean tryDash() {
        if (!stateTable[this.animState][ANIM_DASH] || ball.hitTarget == this || this.actionTimer > 0) {
            return false;
        }
        this.animState = ANIM_DASH;
        // The slide lasts 10 ticks at 1.6 × runSpeed, slowing by 0.85 each tick. With runSpeed 17
        // it covers about 27.2 × 5.35 ≈ 146.
        this.dashTicks = 10;
        this.speed = this.runSpeed * 1.6F;
        this.setHeading(atan2Degrees(ball.x - this.x, ball.z - this.z));
        this.playSequence(SEQ_SLIDE, 1024);
        return true;
    }

    private void updateDash() {
        this.dashTicks--;
        this.x += this.cosHeading * this.speed;
        this.z -= this.sinHeading * this.speed;
        this.speed *= 0.85F;
        float dx = ball.x - this.x;
        float dz = ball.z - this.z;
        // The slide meets the ball within reach + 15 (45) and below 80 high.
        if (ball.y < 80.0F && dx * dx + dz * dz <= (this.reach + 15.0F) * (this.reach + 15.0F) && match.phaseKind == -1) {
            Player holder = ball.hitTarget;
            if (holder == null) {
                if (ball.nextTarget != this || GameUtils.frameIndex >= this.kickFrame + 10) {
                    this.take(1);
                    this.dashTicks = 0;
                }
            } else if (holder.team != this.team) {
                this.tackle(holder, 1);
                this.dashTicks = 0;
            }
        }
        if (this.dashTicks == 0) {
            // back on his feet after the slide
            this.speed = 0.0F;
            // After the slide the player waits 12 frames, whether or not he met the ball.
            this.actionTimer = 12;
        }
    }

    /** A standing tackle on the holder when he is close. */
    public final boolean tryBlock() {
        Player holder = ball.hitTarget;
        if (holder == null || holder.team == this.team || !stateTable[this.animState][ANIM_BLOCK]
                || this.targetDistance > 80.0F || match.phaseKind != -1) {
            return false;
        }
        this.animState = ANIM_BLOCK;
        this.speed = 0.0F;
        this.setHeading(this.targetX);
        this.playSequence(SEQ_BLOCK, 1024);
        this.tackle(holder, 0);
        return true;
    }

    /**
     * A challenge on the holder, reported to the referee (GameScreen.onCollision: a late one, from
     * behind or within 15 frames of the last, may be a foul). If play goes on, the tackler's
     * defense against the holder's speed decides who has the ball; a won slide floors the holder.
     */
    private void tackle(Player holder, int severity) {
        // The holder runs within 60 degrees of the bearing from the tackler to him, so the tackler
        // comes from behind. Only onCollision sees this one-frame deadline, because it is replaced
        // just below.
        if (angleDiff(holder.scale, atan2Degrees(holder.x - this.x, holder.z - this.z)) < 60.0F) {
            this.recoveryTick = GameUtils.frameIndex + 1;
        }
        match.onCollision(this, holder, severity);
        // Set after the referee call, so the next challenge within 15 frames is the one that gets
        // judged as too soon.
        this.recoveryTick = GameUtils.frameIndex + 15;
        if (match.phaseKind != -1) {
            return;
        }
        // The odds are 450 + 8 × (defense − holder's speed) + 150 for a slide, out of 1000.
        // Defense 70 against speed 60 in a slide gives 450 + 80 + 150 = 680. The sum is not
        // clamped, so it can go below 0 or above 1000.
        if (rollChance(450 + (int) ((this.skill - holder.record.speed) * 8.0F) + severity * 150, 1000)) {
            ball.releaseHolder();
            holder.state = 0;
            // A dispossessed holder is blocked for 15 frames; after a slide he also goes down.
            holder.actionTimer = 15;
            if (severity == 1) {
                holder.animState = ANIM_FALLEN;
                holder.playSequence(SEQ_FALL, 1024);
            }
            this.take(1);
        }
    }

    /**
     * The user's tackle: with the team on assisted play it is tried whenever an opposing holder
     * is close; otherwise FIRE without the ball slides at a holder nearby or blocks one at hand.
     */
    public final boolean tryBrake() {
        Player holder = ball.hitTarget;
        boolean asked = this.tackleRequest;
        this.tackleRequest = false;
        if (holder == null || holder.team == this.team || this.actionTimer > 0) {
            return false;
        }
        // On assisted play no press is needed, but the holder must be within 60. Otherwise a press
        // slides at a holder 80..250 away and blocks at 80 or less.
        if (!this.team.isPlayerSide) {
            if (!asked) {
                return false;
            }
            if (this.targetDistance > 80.0F) {
                return this.targetDistance < 250.0F && this.tryDash();
            }
        } else if (this.targetDistance > 60.0F) {
            return false;
        }
        if (this.tryBlock()) {
            // The 15-frame pause stops a block from being repeated on the following frames.
            this.actionTimer = 15;
            return true;
        }
        return false;
    }

    /** Plays the kick the user asked for with the ball at the feet; true when the ball was played. */
    public final boolean tryPass() {
        if (this.pendingKick != 0 && ball.hitTarget == this) {
            int kind = this.pendingKick;
            this.pendingKick = 0;
            // pendingKick 1..3 maps to tryAttack kinds 0..2.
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

    /**
     * Dribbles toward the goal this team attacks, turning up to |turn| degrees away from the
     * nearest opponent ahead (the sign picks the side when he is straight ahead). Returns the
     * distance to that opponent, or -1 with none ahead.
     */
    public final float steerAround(float factor, float turn) {
        float want = this.getTargetHeading();
        float result = -1.0F;
        Player opp = this.opponent != null ? this.opponent.findKartInDirection(this, want, true) : null;
        if (opp != null) {
            // searchDist is read as a squared distance.
            result = (float) Math.sqrt(this.searchDist);
            if (result < 400.0F) {
                float side = angleDelta(want, this.searchAngle);
                // The turn away fades from |turn| at contact to 0 at 400. At 100 away with turn 40
                // that is 30 degrees.
                float away = (1.0F - result / 400.0F) * Math.abs(turn);
                want += side > 0.0F || side == 0.0F && turn < 0.0F ? -away : away;
            }
        }
        // keep off the touchlines
        if (Math.abs(this.x) > 2200.0F) {
            // Beyond 2200 from the centre, the wanted heading is averaged with one pointing
            // straight at x = 0.
            want = angleMidpoint(want, atan2Degrees(-this.x, 0.0F));
        }
        float diff = angleDelta(this.scale, want);
        // A turn is capped at 15 degrees a frame. A capped turn by the holder starts the 6-frame
        // hold.
        float maxTurn = 15.0F;
        if (diff > maxTurn) {
            diff = maxTurn;
        } else if (diff < -maxTurn) {
            diff = -maxTurn;
        }
        if (!this.steered) {
            this.setHeading(this.scale + diff);
            if (Math.abs(diff) >= maxTurn && ball.hitTarget == this && this.holdTime == 0) {
                // a sharp turn with the ball: challengers hold back while it lasts
                this.holdTime = 6;
            }
            this.run(factor);
        }
        return result;
    }

    /** Runs straight at the goal line this team attacks. */
    public final void driveStraight(float factor) {
        this.moveTo(factor, this.x, -this.team.trackZ, true, false, 0);
    }

    public final void playHorn() {
    }

    /** Heading of the direction keys held (relative to the camera), or -1 without one. */
    private float keyHeading() {
        float dx = 0.0F;
        float dz = 0.0F;
        // GameMidlet's names are swapped: upHeld = LEFT, downHeld = RIGHT, leftHeld = UP, rightHeld = DOWN
        if (GameMidlet.upHeld) dx -= 1.0F;
        if (GameMidlet.downHeld) dx += 1.0F;
        if (GameMidlet.leftHeld) dz -= 1.0F;
        if (GameMidlet.rightHeld) dz += 1.0F;
        if (dx == 0.0F && dz == 0.0F) {
            return -1.0F;
        }
        // screen right is the camera's pitch heading, screen up that plus 90
        return normalizeAngle(atan2Degrees(dx, dz) + match.camera.pitch);
    }

    /** The user-controlled player: the direction keys run it (a sprint on the wing adds boost). */
    public final void updateInput() {
        this.updateTactic();
        float h = this.keyHeading();
        if (h >= 0.0F && stateTable[this.animState][ANIM_RUN] && this.actionTimer == 0) {
            this.setHeading(h);
            // The holder runs at 0.9, a free player at 1.0; boost 512 adds 0.5 to either.
            this.run((ball.hitTarget == this ? 0.9F : 1.0F) + this.boost / 1024.0F);
            this.steered = true;
        }
        match.checkOutOfPlay(this);
    }

    /** The user-controlled player: FIRE passes, '0' shoots, '#' plays a long ball; FIRE tackles without the ball. */
    public final void updateTactic() {
        int kick = 0;
        if (GameMidlet.selectHeld) {
            GameMidlet.selectHeld = false;
            kick = 1;
        } else if (GameMidlet.num0Held) {
            GameMidlet.num0Held = false;
            kick = 2;
        } else if (GameMidlet.hashHeld) {
            GameMidlet.hashHeld = false;
            kick = 3;
        }
        if (kick != 0) {
            // During a stoppage a press always counts as a kick request, which lets the set-piece
            // taker play the ball.
            if (ball.hitTarget == this || match.phaseKind != -1) {
                this.pendingKick = kick;
            } else {
                this.tackleRequest = true;
            }
        }
    }

    /** Set piece taken by the user: LEFT/RIGHT turn to pick the receiver; true once the ball was played. */
    public final boolean processInput(int preset) {
        if (GameMidlet.upHeld) {
            // Each frame a key is held turns the taker 4 degrees.
            this.setHeading(this.scale + 4.0F);
        } else if (GameMidlet.downHeld) {
            this.setHeading(this.scale - 4.0F);
        }
        this.updateTactic();
        if (this.pendingKick == 0) {
            return false;
        }
        this.pendingKick = 0;
        return this.playRestart(preset);
    }

    /** Set piece taken by the computer: true once the ball was played. */
    public final boolean chooseTarget(int preset, int event) {
        // A negative event means the computer's taker is not ready; the ball stays put.
        if (event < 0) {
            return false;
        }
        return this.playRestart(preset);
    }

    /** The user's keeper walks with the keys. */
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

    /** Rethinks the running speed: a trailing team runs up to 5% faster (Team.lerpSteer). */
    public final void updateSpeedFactor() {
        // Speed 50 gives 17 before the factor, which varies between 16.15 and 17.85.
        this.runSpeed = (12.0F + this.record.speed * 10.0F / 100.0F) * (1.0F + this.team.lerpSteer(-0.05F, 0.05F));
    }

    // ---------------------------------------------------------------------------------------
    // Render pass drawable

    public boolean isEnabled() {
        return this.visible;
    }

    /**
     * The passes of the scene: 0 the shadow (under every sprite), 1 the pass receiver's ring,
     * 2 the marker over the user's player and a ring at the team-mate he would pass to, 3 the card of a booked
     * player, 4 the keeper facing the user's penalty, 5 the user's free-kick taker.
     */
    public void onNotify(int priority) {
        // Only a negative view depth is drawn.
        if (this.viewDepth >= 0.0F) {
            return;
        }
        Graphics g = gfx;
        float s = this.viewScale;
        // the int phase of this class hides the inherited screen y
        float top = super.phase;
        int fx = (int) (this.sideStep + this.model.columns * s / 2.0F);
        // the ground under the feet (lower than them while the player is in the air)
        int fy = (int) (top + (this.model.rows - 1) * s + this.y * s / 3.0F);
        // The shadow never shrinks below 4 × 2 pixels.
        int w = Math.max((int) (22.0F * s), 4);
        int h = Math.max((int) (7.0F * s), 2);
        switch (priority) {
            case 0:
                g.setColor(0x1C3C14);
                g.fillArc(fx - w / 2, fy - h / 2, w, h, 0, 360);
                break;
            case 1:
                g.setColor(0xF8F800);
                g.drawArc(fx - w / 2 - 2, fy - h / 2 - 1, w + 4, h + 2, 0, 360);
                break;
            case 2:
                if (this.team.target != this) {
                    break;
                }
                this.drawMarker(fx, top, s);
                // the team-mate his pass would go to
                if (this.target != null && this.target.viewDepth < 0.0F) {
                    // The ring is drawn from here, so it shows only the pass choice of the user's
                    // player.
                    this.target.onNotify(1);
                }
                break;
            case 3:
                // resultType 0 draws a yellow card, any other value a red one.
                g.setColor(this.resultType == 0 ? 0xF8E000 : 0xE00000);
                g.fillRect(fx + w / 2, (int) top, Math.max((int) (6.0F * s), 3), Math.max((int) (9.0F * s), 4));
                break;
            default:
                // Bit 2 of the frame index makes the marker blink: 4 frames on, 4 frames off.
                if ((GameUtils.frameIndex & 4) == 0) {
                    this.drawMarker(fx, top, s);
                }
                break;
        }
    }

    /** The marker sprite (set 2, india.bin) over the player's head. */
    private void drawMarker(int fx, float top, float s) {
        SpriteSet marker = (SpriteSet) DataBlock.instances[2];
        // The marker never scales below 0.5.
        float ms = Math.max(s, 0.5F);
        marker.drawFrame(fx - marker.columns * ms / 2.0F, top - marker.rows * ms, ms, 0, marker.table[0], 255, gfx);
    }
}
