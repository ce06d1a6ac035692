/*
 * Runs one side of a match. It holds up to 11 karts, builds rows of goal positions from formation
 * tables that are loaded once and shared by both sides, and each frame runs a command state
 * machine that moves a chosen kart, the camera, the shell and the HUD through kick-offs, set
 * pieces, substitutions and removals. The statics screen, shell, marquee and gameScreen must be
 * set, and loadTables must run, before a Team is built. initGroups must run before setOpponent
 * creates the karts. After that, setCommand switches state and update is the per-frame step.
 * Inside update the command logic runs first, then every kart ticks, updateSpeeds rewrites the
 * goal positions and computeDistances refreshes each kart's distance and angle to the shell.
 */
import java.io.DataInputStream;

/**
 * frameIndex, the frame counter that every deadline in this class is measured against, belongs to
 * GameUtils, as nextDeadline shows by naming it there.
 */
public final class Team extends GameUtils {

    // Frame tables read from tconst.bin:
    // tableA holds, per kart count and formation kind, the indices into tableC..tableF.
    // tableB holds the base X/Z pair of every frame.
    // tableC, tableD, tableE and tableF hold the remaining offset bytes of a frame.
    private static byte[][][] tableA, tableC, tableD, tableE, tableF;
    /**
     * Rows are indexed directly by frame number 0-12 for every frame, while the other tables are
     * reached through the references in tableA.
     */
    private static byte[][] tableB;

    // Frame rows blended across the track segments, chosen by the holding state.
    private static int[][] slotTable = {
        {0, 2, 3, 4, 6},  // holding == 0
        {0, 1, 3, 5, 6}   // holding == 1
    };

    /**
     * Indexed by side: the extra frames added to shot deadlines are 8 for side 0 and 55 for side
     * 1.
     */
    private static final int[] randomRange = {8, 55};

    /**
     * Static and shared by both sides. Other code sets them before initGroups and setOpponent run,
     * and clearStatics nulls them.
     */
    static SceneGraph screen;
    static Ball shell;
    static Hud marquee;
    static GameScreen gameScreen;

    /**
     * Filled by initGroups from screen layers 2, 1, 0, 3, 4 and 5. A takes side 0's target, B the
     * pass receiver, C every kart on the field, D the kart being sent off in chaseTarget, E the
     * opposing keeper during a penalty and F the kicker while aiming a free kick.
     */
    private static RenderPass groupA;
    private static RenderPass groupB;
    private static RenderPass groupC;
    private static RenderPass groupD;
    private static RenderPass groupE;
    private static RenderPass groupF;

    /**
     * The value last passed to setCommand. It selects the branch in update, updateSpeeds and
     * updateCommand.
     */
    private int command;
    /**
     * A frame number. Several branches test frameIndex == deadline, so that work runs only on that
     * exact frame, and they raise pendingFireFlag one frame earlier.
     */
    private int deadline;
    /**
     * Frame from which a shot or decision may proceed. Command 1 on side 1 fires at it, and
     * shouldFire returns true once it has passed.
     */
    private int endTime;
    /**
     * Frame at which scatterKarts next recomputes the receiver's run point from the lead kart.
     */
    private int retargetTime;
    /**
     * Step inside the current command. Commands 13 and 15 start at -1, the others at 0, and
     * command 3 passes through 11 before 1.
     */
    private int subState;
    /**
     * phase and phaseDeadline step the substitution in updateLaunch. Phase 0 walks the old kart
     * off and phase 1 walks the new kart on. Each phase gives up after 250 frames.
     */
    private int phase;
    private int phaseDeadline;

    /**
     * Its kind selects the tableA column for the frames, and getEntry supplies the record for each
     * kart slot.
     */
    TeamInfo formation;

    /**
     * Set by setOpponent. Several commands read the opponent's target, keeper and scale, and write
     * its targetSpeed and flags.
     */
    Team opponent;

    /** Number of active karts; starts at 11 and shrinks when a kart is removed. */
    int kartCount;

    /**
     * Slots 0 to kartCount-1 are live. Slot 0 is always built as a Goalkeeper, and several
     * commands cast it back to one.
     */
    Player[] karts = new Player[11];

    /** Side 0 reads player input; side 1 is computer-driven. */
    int side;

    /** Selects which target-resolving variant runs on side 0. */
    private int difficulty;

    /** True when side is 0 and difficulty is 1. */
    boolean isPlayerSide;

    /** Non-zero shifts the kart ids by 14. */
    int mode;

    /** +1 or -1; mirrors the field along Z. */
    float scale;

    /** 0 when scale is -1, otherwise 1. */
    int direction;

    int spare;

    /** 1 while the kart targeted by the shell belongs to this player, else 0. */
    private int holding;

    /** Consecutive running frames in which this side held the shell. */
    int idleFrames;

    /** Track segment (0-4) used to pick the blended frame rows. */
    int segment;

    /** Row of frames used for the goal positions. */
    private int frameRow;

    /** 13 frame rows of 11 (X, Z) goal pairs. */
    private short[][] frames = new short[13][22];

    /**
     * 0 means no override. planPath sets it to the row length plus one and resetPath clears it.
     */
    private int sortedCount;
    /**
     * These three arrays hold override goals consumed by updateSpeeds and steerToward with one
     * cursor, so the slot numbers in sortedIndex must rise from entry to entry, as planPath writes
     * them.
     */
    private short[] sortedIndex = new short[11];
    private short[] sortedX = new short[11];
    private short[] sortedY = new short[11];

    /**
     * Camera pitch offset saved when free-kick aiming starts, so that up and down can move the
     * pitch by at most 4 units either way.
     */
    private float savedOffset;

    /**
     * farX and aimZ are the point the kicker walks to before a set piece, and nearX is the X where
     * the shell is placed in command 4.
     */
    private float farX;
    private float aimZ;
    private float nearX;
    /**
     * Read by command 13 to orient the camera shot and the computer's aim; this class never writes
     * it.
     */
    float heading;
    /**
     * 1 when the pending point has positive X in command 4. It selects the curveTable column.
     */
    private int variant;
    /** 1 when this side wears its second kit (set by GameScreen, read by the HUD marker). */
    int altKit;
    /**
     * Built from curveTable in command 4 or from spinTable in command 15. Its arcing and spinning
     * flags change camera timing and finishing.
     */
    private ShotProfile profile;

    /**
     * Entries used by aimTable: four floats passed to Shot as its first, second, fourth and fifth
     * arguments, with 0 in the middle.
     */
    private static float[] shotA = {-9.5F, 180.0F, 650.0F, -3100.0F};
    private static float[] shotB = {-13.0F, 0.0F, 1600.0F, 10000.0F};
    private static float[] shotC = {-9.5F, 0.0F, 650.0F, 3100.0F};
    private static float[] shotD = {-13.0F, 180.0F, 1600.0F, -10000.0F};

    /**
     * Entries used by curveTable: nine floats. The last two are tested against zero and passed to
     * ShotProfile as booleans.
     */
    private static float[] shotE = {-12.5F, 279.0F, -2900.0F, 950.0F, 350.0F, -10.0F, 1.0F, 0.0F, 0.0F};
    private static float[] shotF = {-15.5F, 83.0F, 7800.0F, 1450.0F, 320.0F, 0.0F, 0.0F, 1.0F, 1.0F};
    private static float[] shotG = {-12.5F, 81.5F, 2900.0F, 950.0F, 350.0F, 10.0F, -1.0F, 1.0F, 1.0F};
    private static float[] shotH = {-12.5F, 81.5F, 2900.0F, 950.0F, 350.0F, 0.0F, 0.0F, 1.0F, 1.0F};
    private static float[] shotI = {-12.5F, 261.0F, -2900.0F, 950.0F, -350.0F, 10.0F, -1.0F, 0.0F, 0.0F};
    private static float[] shotJ = {-15.5F, 62.5F, 7000.0F, 1450.0F, 3000.0F, 0.0F, 0.0F, 1.0F, 1.0F};
    private static float[] shotK = {-12.5F, 99.0F, 2900.0F, 950.0F, -350.0F, -10.0F, 1.0F, 1.0F, 1.0F};
    private static float[] shotL = {-12.5F, 99.0F, 2900.0F, 950.0F, -350.0F, 0.0F, 0.0F, 1.0F, 1.0F};
    private static float[] shotM = {-12.5F, 279.0F, -2900.0F, 950.0F, 350.0F, -10.0F, 1.0F, 1.0F, 1.0F};
    private static float[] shotN = {-12.5F, 278.5F, -2900.0F, 950.0F, 350.0F, 0.0F, 0.0F, 1.0F, 1.0F};
    private static float[] shotO = {-12.5F, 99.0F, 2900.0F, 950.0F, -350.0F, -10.0F, 1.0F, 0.0F, 0.0F};

    /**
     * Entries used by spinTable: six floats. ShotProfile gets 0 for its third and sixth arguments,
     * the sixth entry as a boolean, and true as the last argument.
     */
    private static float[] shotP = {-15.0F, 180.0F, 980.0F, -3400.0F, 1.0F, 1.0F};
    private static float[] shotQ = {-20.0F, 0.0F, 1600.0F, 4400.0F, 0.0F, 1.0F};
    private static float[] shotR = {-15.0F, 0.0F, 980.0F, 3400.0F, -1.0F, 1.0F};
    private static float[] shotS = {-20.0F, 180.0F, 1600.0F, -4400.0F, 0.0F, 1.0F};
    private static float[] shotT = {-20.0F, 180.0F, 1600.0F, -4400.0F, 0.0F, 0.0F};

    // Indexed by [level][direction][side].
    private static float[][][][] aimTable = {{{shotA, shotB}, {shotC, shotC}}, {{shotA, shotB}, {shotC, shotD}}, {{shotA, shotB}, {shotC, shotC}}};

    // Indexed by [level][direction][variant][side].
    private static float[][][][][] curveTable =
{{{{shotE, shotF}, {shotG, shotH}}, {{shotI, shotJ}, {shotK, shotL}}},
 {{{shotE, shotF}, {shotG, shotH}}, {{shotI, shotJ}, {shotK, shotL}}},
 {{{shotM, shotN}, {shotG, shotH}}, {{shotI, shotJ}, {shotO, shotL}}}};

    // Indexed by [level][direction][side].
    private static float[][][][] spinTable =
{{{shotP, shotQ}, {shotR, shotS}}, {{shotP, shotQ}, {shotR, shotS}}, {{shotP, shotQ}, {shotR, shotT}}};

    /**
     * Slot of the kart nearest the shell. computeDistances rewrites it every frame.
     */
    int nearestIndex;
    /**
     * Set to 1 or 2 from the parity of frameIndex when a kick-off starts.
     */
    int hopPhase;
    /**
     * Preferred target in commands 0 and 19. scatterKarts and shouldFire read its input and wait
     * state, and releaseTarget resets its action.
     */
    Player leadKart;

    /**
     * The kart the current command drives. lastTarget remembers the previous one so that a change
     * can be detected and the old kart released.
     */
    Player target;

    Player lastTarget;

    /**
     * Frame until which commands 0 and 19 keep the current target instead of switching to the
     * nearest kart. Each switch sets it 10 frames ahead.
     */
    private int cooldownUntil = 0;

    /**
     * True only while update runs the command logic, and false while karts tick afterwards.
     */
    boolean updating;

    /**
     * Frames with the shell held while the game runs. Command 18 turns it into a percentage and
     * resets it.
     */
    private int hitCount;

    TeamStats score;

    /**
     * Set by command 6 to a random point near the opposing end, with its X sign chosen at random.
     */
    float kickX, kickY;

    /**
     * Run point of the pass receiver in scatterKarts, refreshed at retargetTime.
     */
    private float moveX;
    private float moveZ;

    /**
     * Wait-frame limit that the lead kart's waitFrames must pass before shouldFire can roll for a
     * shot. It is set to 15, 20 or 40 depending on the situation.
     */
    private int threshold;

    /**
     * Used as the goal-line Z of this side in planPath, pushAhead, steerToward and command 3.
     */
    float trackZ;

    float trackX;

    /**
     * During a substitution, currentKart is the leaving kart and spawned its replacement. spawned
     * is non-null only in phase 0, and while set it is ticked and finished in update alongside the
     * team.
     */
    private Player spawned, currentKart;
    /**
     * kartIndex, savedX and savedZ record the slot and goal position of the replaced kart, so that
     * the new kart takes over both.
     */
    private int kartIndex;
    private float savedX;
    private float savedZ;
    /**
     * Passed as a heading in command 17. It is 180 after resetPositions and Float.MAX_VALUE after
     * applyFrame, in which case karts face the shell instead.
     */
    private float speedLimit;
    /**
     * Value copied into forcedY by commands 5, 12, 13 and 14, and -1 when the shell's position
     * should drive the frame blending.
     */
    private float targetSpeed;

    // Angle window used when picking a pass target (85 for the player side, else 60).
    private float maxSpeed = 60.0F;
    // Score-based bias between -100000 and 100000.
    private int steer;
    /**
     * Animation frames picked at random when karts arrive in command 17. resetPositions uses {0,
     * 0, 0, 2}, so three of four picks are 0.
     */
    private int[] commandPool;
    /**
     * One-shot override of the track position used by steerToward. Values of 0 or more are used
     * once and reset to -1.
     */
    float forcedY;

    /**
     * Must run after screen is set and before setOpponent or launchKart, which add karts to
     * groupC.
     */
    public static void initGroups() {
        groupA = screen.getLayer(2);
        groupB = screen.getLayer(1);
        groupC = screen.getLayer(0);
        groupD = screen.getLayer(3);
        groupE = screen.getLayer(4);
        groupF = screen.getLayer(5);
    }

    /**
     * The null check on tableA means the file is read only once per process, and the tables are
     * shared by every Team.
     */
    public static void loadTables() {
        try {
            if (tableA == null) {
                DataInputStream dis;

                // Read order must match the file: a count and that many tableA entries, one tableB
                // array, then a count and that many entries for each of tableC, tableD, tableE and
                // tableF.
                tableA = new byte[(dis = new DataInputStream(openResource("tconst.bin"))).readUnsignedShort()][][];
                for (int i = 0; i < tableA.length; i++) {
                    tableA[i] = (byte[][]) readArray(1, 0, dis);
                }
                tableB = (byte[][]) readArray(1, 0, dis);

                tableC = new byte[dis.readUnsignedShort()][][];
                for (int i = 0; i < tableC.length; i++) {
                    tableC[i] = (byte[][]) readArray(1, 0, dis);
                }
                tableD = new byte[dis.readUnsignedShort()][][];
                for (int i = 0; i < tableD.length; i++) {
                    tableD[i] = (byte[][]) readArray(1, 0, dis);
                }

                tableE = new byte[dis.readUnsignedShort()][][];
                for (int i = 0; i < tableE.length; i++) {
                    tableE[i] = (byte[][]) readArray(1, 0, dis);
                }
                tableF = new byte[dis.readUnsignedShort()][][];
                for (int i = 0; i < tableF.length; i++) {
                    tableF[i] = (byte[][]) readArray(1, 0, dis);
                }
                dis.close();
                System.gc();
            }
        } catch(Throwable thrown) {
            // Any failure, including checked IOExceptions, leaves here as an unchecked throw
            // through rethrow, so callers need no throws clause.
            throw rethrow(thrown);
        }
    }

    /**
     * Drops the scene, shell, HUD, screen and layer references between matches. initGroups must
     * run again before karts are added.
     */
    public static void clearStatics() {
        screen = null;
        shell = null;
        marquee = null;
        gameScreen = null;
        groupA = null;
        groupB = null;
        groupC = null;
        groupD = null;
        groupE = null;
        groupF = null;
        System.gc();
    }

    /*
     * Fills all 13 frame rows of this team from the loaded tables,
     * using the current kart count and formation kind.
     */
    public final void loadFrames() {
        // Must be rerun whenever kartCount changes, because the tableA row depends on it.
        // chaseTarget does so after removing a kart.
        for (int u = 0; u < 13; u++) {
            fillFrame(kartCount, formation.kind, u, frames[u], 32.0F);
        }
    }

    /**
     * Writes one frame into out: two base values from tableB, then the bytes from tableC, then
     * either tableF or tableD and tableE, each multiplied by scale. out must be long enough for
     * all of them, and frame rows here hold 22 shorts.
     */
    public static void fillFrame(int tierDepth,
                                  int slotIndex,
                                  int frameIndex,
                                  short[] out,
                                  float scale) {

        // refs[0..3] select the rows of tableC, tableD, tableE and tableF.
        byte[] refs = tableA[11 - tierDepth][slotIndex];

        // Base X and Z from tableB, scaled to world units.
        int cursor = 0;
        // With the scale of 32 used by loadFrames, a stored byte of 10 becomes 320 world units.
        out[cursor++] = (short)(tableB[frameIndex][0] * scale);
        out[cursor++] = (short)(tableB[frameIndex][1] * scale);

        byte[] infoC = tableC[refs[0]][frameIndex];
        for (int i = 0; i < infoC.length; i++) {
            out[cursor++] = (short)(infoC[i] * scale);
        }

        // Frames 11 and 12 take their remaining values from tableF,
        // the others from tableD and tableE.
        if (frameIndex >= 11) {
            // Frame 11 reads entry 0 of tableF and frame 12 reads entry 1.
            byte[] infoF = tableF[refs[3]][frameIndex - 11];
            for (int i = 0; i < infoF.length; i++) {
                out[cursor++] = (short)(infoF[i] * scale);
            }
        } else {
            byte[] infoD = tableD[refs[1]][frameIndex];
            for (int i = 0; i < infoD.length; i++) {
                out[cursor++] = (short)(infoD[i] * scale);
            }
            byte[] infoE = tableE[refs[2]][frameIndex];
            for (int i = 0; i < infoE.length; i++) {
                out[cursor++] = (short)(infoE[i] * scale);
            }
        }
    }

    /**
     * kartCount must be set before loadFrames, which reads it, and setScale sets trackZ and
     * direction. The karts themselves are created later by setOpponent.
     */
    public Team(int side, TeamInfo def, float direction, int mode) {
        this.side = side;
        this.formation = def;
        this.mode = mode;

        this.kartCount = 11;
        this.loadFrames();
        this.setScale(direction);
    }

    /**
     * Only side 0 with difficulty 1 widens the pass-angle window from 60 to 85 degrees. Every
     * other combination keeps 60.
     */
    public final void setDifficulty(int idx) {

        difficulty = idx;

        isPlayerSide = side == 0 && difficulty == 1;

        maxSpeed = 60.0F;
        if (isPlayerSide) {
            maxSpeed = 85.0F;
        }
    }

    /**
     * Only an exact -1 gives direction 0. Any other value, including 1, gives direction 1 and
     * selects the second entry of the shot tables.
     */
    private void setScale(float scale) {
        this.scale = scale;
        if (this.scale == -1.0F) {
            direction = 0;
        } else {
            direction = 1;
        }

        // Signed half-lengths of the field.
        trackZ = 4016.0F * this.scale;

        trackX = 3191.0F * this.scale;
    }

    /* Mirrors this side by negating the scale. */
    public final void flipScale() {
        setScale(-scale);
    }

    /*
     * Swaps two karts, updates their stored indices and recomputes
     * the distances to the shell.
     */
    public final void swapSlots(int a, int b) {
        // Stored indices must match slots because chaseTarget compacts by index and distanceTo
        // skips the kart by index. nearestIndex also refers to slots, so distances are recomputed.
        Player aiOpponent = this.karts[a];
        this.karts[a] = this.karts[b];
        this.karts[b] = aiOpponent;
        this.karts[a].index = a;
        this.karts[b].index = b;
        this.computeDistances();
    }

    /*
     * Starts replacing the kart at idx: builds the substitute from the
     * formation entry picked by the game screen's order, places it at the
     * start point and hands the camera and labels over.
     */
    public final void launchKart(int idx, boolean flag) {

        // Saves the leaving kart and its goal before anything else changes, because the
        // replacement is placed on that goal and updateLaunch later walks it there.
        currentKart = karts[idx];
        savedX = currentKart.goalX;
        savedZ = currentKart.goalZ;

        kartIndex = idx;

        int k = gameScreen.order[idx];

        PlayerRecord record = formation.getEntry(k);

        // Id for the new kart: 11 past the side's base (0 or 14), plus one for each substitution
        // already made, so ids do not collide with the starting karts.
        int u = startOffset() + 11 + score.sequence;

        // The leaving kart's id goes to the score log before sequence is incremented.
        score.logs.addElement(new Integer(currentKart.id));

        if (record.position == 0) {
            spawned = new Goalkeeper(record, kartIndex, k, this, opponent, u);
        } else {
            spawned = new OutfieldPlayer(record, kartIndex, k, this, opponent, u);
        }

        spawned.applyColorScheme();

        score.sequence++;

        screen.addEntry(spawned);

        groupC.addListener(spawned);

        // The new kart starts at X -2758 and 520 times scale in Z. The leaving kart walks towards
        // the same X in updateLaunch.
        spawned.x = -2758.0F;
        spawned.z = 520.0F * scale;
        spawned.setHeading(0.0F);
        spawned.reset();

        // goalX and goalZ are restored after reset, so the new kart inherits the replaced kart's
        // formation spot.
        spawned.goalX = savedX;
        spawned.goalZ = savedZ;

        // A pending target pointing at the replaced kart moves to the new one.
        if (gameScreen.pendingTarget == currentKart) {
            gameScreen.pendingTarget = spawned;
        }

        // The camera follows the leaving kart first and is handed to the new kart in updateLaunch.
        gameScreen.camera.setTarget(currentKart);

        if (flag) {
            gameScreen.resetCamera();
        }

        // Clears any controlled target and labels the leaving kart on the HUD. Phase 0 then gets
        // 250 frames before it is forced.
        clearGroups();
        releaseTarget();
        marquee.setLeftLabel(currentKart);
        marquee.setMode(4);
        this.phase = 0;
        this.phaseDeadline = frameIndex + 250;


    }

    private void updateLaunch() {
        // An action press skips the wait. Because of the short-circuit, the deadline check only
        // matters when no action was consumed.
        boolean done = GameMidlet.consumeAction() || frameIndex >= this.phaseDeadline;

        switch (this.phase) {
            case 0: {
                // The leaving kart walks off; then the new kart takes its slot.
                float dist = measureDistance(this.currentKart, 3);

                // The swap happens once the leaving kart runs within the 625 threshold of (-2758,
                // 400 * scale), or at once when skipped.
                if (done || (Player.stateTable[this.currentKart.animState][Player.ANIM_RUN] && dist <= 625.0F)) {
                    // The game screen's references move to the new kart before the slot is
                    // overwritten, and the old kart leaves the screen and groupC only after the
                    // swap.
                    gameScreen.replaceTarget(this.currentKart, this.spawned);
                    karts[kartIndex] = this.spawned;
                    gameScreen.camera.setTarget(this.spawned);
                    if (done) {
                        gameScreen.resetCamera();
                    }
                    marquee.setRightLabel(this.spawned);
                    marquee.setMode(5);
                    this.spawned = null;
                    // Remove the replaced kart from the screen and update group.
                    screen.removeEntry(this.currentKart);
                    groupC.removeListener(this.currentKart);
                    this.currentKart = null;
                    this.phaseDeadline = frameIndex + 250;
                    this.phase++;
                }
                break;
            }

            case 1: {
                // The new kart walks to the saved goal point.
                Player spawned = karts[this.kartIndex];
                // Called with -1 so that it moves nothing but holds every other kart in place,
                // while moveTo below walks the new kart.
                measureDistance(spawned, -1);
                float result = spawned.moveTo(1.0F, this.savedX, this.savedZ, false, false, 0);

                // On a skip the kart snaps to the saved goal. nextSubstitution is told whether it
                // was skipped.
                if (done || result <= 625.0F) {
                    if (done) {
                        spawned.x = this.savedX;
                        spawned.z = this.savedZ;
                    }
                    spawned.tryIdle();

                    gameScreen.nextSubstitution(done);
                }
                break;
            }
        }
    }

    /* Re-issues the marquee text and setup of the current command. */
    public final void updateCommand() {

        // Repeats the HUD text for the current command, and for commands 1 and 8 also repeats the
        // setup, without touching subState or deadlines. Commands 6, 7, 12, 17, 18 and 19 do
        // nothing here.
        switch(this.command) {

            case 1:
                gameScreen.resetCamera();
                startRun();
                return;

            case 2:
                marquee.queueText(fillPlaceholderById(72, this.nearestKart().record.name), 1, 18);
                return;
            case 3:
            case 4:
                marquee.queueText(fillPlaceholderById(72, this.target.record.name), 1, 18);
                return;
            case 5:
            case 13:
            case 14:
                marquee.queueText(fillPlaceholderById(74, gameScreen.selectedTarget.record.name), 1, 18);
                return;

            case 8:
                gameScreen.resetCamera();
                selectFrame(12);
                applyFrameKarts();
                return;

            case 9:

                if (this.target != null) {
                    this.target.setCurrent(true);
                }
                marquee.queueText(fillPlaceholderById(72, opponent.nearestKart().record.name), 1, 18);
                return;

            case 10:
            case 11:
                marquee.queueText(fillPlaceholderById(72, opponent.target.record.name), 1, 18);
                return;
            case 15:
            case 16:
                marquee.queueText(fillPlaceholderById(73, gameScreen.aimTarget.record.name), 1, 18);
                return;
        }
    }

    private static int nextDeadline() {
        int frames = 5;
        if(gameScreen.pendingCount > 0) frames  += 15;
        // The deadline is 5 frames ahead, or 20 while gameScreen.pendingCount is above 0.
        return GameUtils.frameIndex + frames;
    }

    /**
     * Only side 0 uses layers A and B, so side 1 leaves them untouched.
     */
    private void clearGroups() {
        if(this.side == 0) {
            groupB.clearListeners();
            groupA.clearListeners();
        }
    }

    /**
     * Writes ignoreHits on every live kart. Set pieces set it to true and clear it once the shell
     * is in flight.
     */
    private void setAllFlags(boolean flag) {
        for(int i = 0; i < this.kartCount; i++) {
            this.karts[i].ignoreHits = flag;
        }
    }

    /**
     * Creates all karts with consecutive ids from startOffset: slot 0 as a Goalkeeper from entry
     * 0, the rest as outfield karts from entries 1 to kartCount-1. initGroups must have run first.
     */
    public final void setOpponent(Team opponent) {
        this.opponent = opponent;
        int startBase = startOffset();

        this.karts[0] = new Goalkeeper(this.formation.getEntry(0), 0, 0, this, this.opponent, startBase++);
        screen.addEntry(this.karts[0]);
        groupC.addListener(this.karts[0]);

        for(int k = 1; k < this.kartCount; k++) {

            this.karts[k] = new OutfieldPlayer(this.formation.getEntry(k), k, k, this, this.opponent, startBase++);
            screen.addEntry(this.karts[k]);
            groupC.addListener(this.karts[k]);
        }
    }

    /**
     * Calls applyColorScheme on every live kart.
     */
    public final void tickKarts() {
        for (int idx = 0; idx < this.kartCount; idx++) {
            karts[idx].applyColorScheme();
        }
    }

    /**
     * Id base for this side: 14 when mode is non-zero, else 0.
     */
    private int startOffset() {
        if(this.mode != 0) return 14;
        else return 0;
    }


    /**
     * Goal X is taken as stored while goal Z is multiplied by scale, so flipping the scale mirrors
     * the formation only along Z.
     */
    protected final void selectFrame(int index) {
        this.frameRow = index;

        for (int col = 0; col < this.kartCount; col++) {
            Player unit = this.karts[col];

            int frameIndex = frames[this.frameRow][col + col];
            unit.goalX = frameIndex;
            unit.goalZ = frames[this.frameRow][col + col + 1] * this.scale;

        }
    }

    /* Moves every kart straight onto its goal position. */
    private void applyFrameKarts() {
        // Snaps every kart onto its goal at ground level, then clears targets, which also
        // refreshes distances from the new positions.
        for (int idx = 0; idx < kartCount; idx++) {
            Player aiOpponent = this.karts[idx];

            aiOpponent.x = aiOpponent.goalX;
            aiOpponent.z = aiOpponent.goalZ;
            aiOpponent.y = 0;
            aiOpponent.reset();
        }

        clearTargets();
    }

    /**
     * computeDistances must run before the heading loop, because setHeading uses targetX, the
     * angle to the shell from the new positions.
     */
    private void clearTargets() {
        this.leadKart = null;
        this.idleFrames = 0;
        this.lastTarget = null;
        this.forcedY = -1.0F;
        this.computeDistances();

        for (int idx = 0; idx < this.kartCount; idx++) {
            Player aiOpponent = this.karts[idx];
            aiOpponent.setHeading(aiOpponent.targetX);
        }
    }

    /**
     * Each kart gets a three-point path ending at a Z that grows with its distance from the last
     * slot. For example, with 11 karts, slot 10 ends at 300 + 98 plus a small random amount, about
     * 398, times scale, and slot 0 ends beyond 1378.
     */
    public final void resetPositions() {
        short x1 = (short) (100.0F * this.scale);
        short x2 = (short) (200.0F * this.scale);

        for(int k = 0; k < this.kartCount; k++) {
            this.karts[k].setPath(new short[]{-1516, x1, -1316, x2, -1258, (short) ((300 + (this.kartCount - k) * (98 + randomInt(4))) * this.scale)}, false);
        }

        this.speedLimit = 180.0F;
        this.commandPool = new int[]{0, 0, 0, 2};
    }

    /**
     * Every kart follows the same path. speedLimit set to Float.MAX_VALUE tells command 17 to face
     * each kart at the shell on arrival.
     */
    public final void applyFrame(short[] frame) {
        for (int idx = 0; idx < this.kartCount; idx++) {
            this.karts[idx].setPath(frame, false);
        }

        this.speedLimit = Float.MAX_VALUE;
        this.commandPool = new int[]{0};
    }

    /*
     * Switches to a new command and prepares its state.
     * Returns 180 for command 6, otherwise 0.
     */
        public final int setCommand(int command) {
                // Resets the state that update's branch for the new command expects: subState,
                // deadlines, targets, frame rows and HUD text. Commands that never set subState
                // rely on whatever value it holds.
                this.command = command;

                switch(this.command) {

                    case 1:
                        startRun();
                        break;
                    case 2:
                        // The nearest kart is the one last found by computeDistances. The 50-frame
                        // deadline gives it time to reach the shell before the decision.
                        marquee.queueTextIfRoom(new String[]{getText(82), fillPlaceholderById(72, this.nearestKart().record.name)}, new short[]{1, 1}, 18);
                        this.clearGroups();
                        this.threshold = 15;
                        this.deadline = frameIndex + 50;
                        break;
                    case 3:
                        this.clearGroups();
                        this.subState = 0;
                        // The keeper takes the kick. Its path goes to 366 on the pending point's
                        // side of center at 96% of trackZ, then to the pending X on the goal line.
                        this.target = this.lastTarget = this.karts[0];
                        int startX = 366;
                        if (gameScreen.pendingX < 0.0F) {
                            startX = -366;
                        }
                        this.target.setPath(new short[]{(short)startX, (short) (this.trackZ * 0.96F), (short) gameScreen.pendingX, (short) this.trackZ}, true);
                        marquee.queueText(fillPlaceholderById(72, this.target.record.name), 1, 18);
                        break;
                    case 4:

                        this.clearGroups();
                        this.subState = 0;
                        this.deadline = frameIndex + 40;
                        // farX lies 250 beyond the pending X and nearX 80 inside it, on the side
                        // of its sign. For example, pendingX 1000 gives farX 1250 and nearX 920.
                        // The kicker is the kart nearest (nearX, pendingZ).
                        if (gameScreen.pendingX > 0.0F) {
                            this.variant = 1;
                            this.farX = gameScreen.pendingX + 250.0F;
                            this.nearX = gameScreen.pendingX - 80.0F;
                        } else {
                            this.variant = 0;
                            this.farX = gameScreen.pendingX - 250.0F;
                            this.nearX = gameScreen.pendingX + 80.0F;
                        }

                        if (this.direction == 0) {
                            this.aimZ = gameScreen.pendingZ + 80.0F;
                        } else {
                            this.aimZ = gameScreen.pendingZ - 80.0F;
                        }

                        this.target = this.lastTarget = this.findKartAt(this.nearX, gameScreen.pendingZ);
                        this.selectFrame(7);
                        marquee.queueText(fillPlaceholderById(72, this.target.record.name), 1, 18);
                        this.score.count++;
                        break;

                    case 5:
                        this.clearGroups();
                        this.releaseTarget();
                        this.subState = 0;
                        // A shell behind the line forces both sides' blending to 3012, which is
                        // segment 1 at 1406/1606 of the way, and raises the wait threshold to 40.
                        // Otherwise blending follows the shell and the threshold is 20.
                        if (gameScreen.aimTarget.isBehindLine(gameScreen.pendingZ)) {
                            this.targetSpeed = 3012.0F;
                            this.opponent.targetSpeed = 3012.0F;
                            this.threshold = 40;
                        } else {
                            this.targetSpeed = -1.0F;
                            this.opponent.targetSpeed = -1.0F;
                            this.threshold = 20;
                        }
                        marquee.queueText(fillPlaceholderById(74, gameScreen.selectedTarget.record.name), 1, 18);
                        break;
                    case 6:
                        // Three notes are appended in order: kart id, round time and whether the
                        // kart belongs to the other side. Readers of score.notes depend on that
                        // triple layout.
                        Player focus = gameScreen.focusTarget;
                        boolean foreign = focus.team != this;
                        this.score.notes.addElement(new Integer(focus.id));
                        this.score.notes.addElement(new Integer(gameScreen.roundTime));
                        this.score.notes.addElement(new Boolean(foreign));
                        marquee.recordMove(focus, foreign);
                        if (foreign) {
                            marquee.queueText(fillPlaceholderById(81, focus.record.name), 3, 15);
                        } else {
                            marquee.queueText(fillPlaceholderById(80, focus.record.name), 5, 15);
                        }
                        this.clearGroups();
                        // The sign factor is -1 or +1 from bit 1 of a random int. The X magnitude
                        // lies between 1516 and 2016, and the Y magnitude between 3316 and 3616,
                        // times the opponent's scale.
                        kickX = (2516.0F - (500.0F + random.nextFloat() * 500.0F)) * ((random.nextInt() & 2) - 1);
                        kickY = (4016.0F - (400.0F + random.nextFloat() * 300.0F)) * opponent.scale;
                        this.deadline = frameIndex + 20;
                        return 180;
                    case 7:
                        this.clearGroups();
                        break;
                    case 8:
                        this.clearGroups();
                        this.selectFrame(12);
                        this.applyFrameKarts();
                        break;
                    case 9:
                        this.clearGroups();
                        this.deadline = frameIndex + 40;
                        break;
                    case 10:
                        this.clearGroups();
                        break;
                    case 11:
                        this.clearGroups();
                        this.selectFrame(8);
                        // Karts whose slot in frame row 8 is exactly (plus or minus 352, 4000) get
                        // ignoreHits. The others have it cleared.
                        short[] row = this.frames[this.frameRow];
                        for(int slot = 0; slot < this.kartCount; slot++) {
                            int pair = slot + slot;
                            karts[slot].ignoreHits = (row[pair] == -352 || row[pair] == 352) && row[pair + 1] == 4000;
                        }
                        break;
                    case 12:
                        this.clearGroups();
                        // Only when phaseFlags is set does chaseTarget's first step get a 50-frame
                        // deadline. Commands 14 and 16 do the same.
                        if (gameScreen.phaseFlags != 0) {
                            this.subState = 0;
                            this.deadline = frameIndex + 50;
                        }
                        break;
                    case 13:
                        this.clearGroups();
                        this.releaseTarget();
                        screen.layer.stopShake();
                        // The kicker walks to 250 units past the pending point along this side's
                        // scale, and 200 units outward in X.
                        this.aimZ = gameScreen.pendingZ + 250.0F * this.scale;
                        if (gameScreen.pendingX >= 0.0F) {
                            this.farX = gameScreen.pendingX + 200.0F;
                        } else {
                            this.farX = gameScreen.pendingX - 200.0F;
                        }

                        this.target = this.lastTarget = gameScreen.aimTarget;
                        // 8032 clamps to segment 4 in steerToward, while the opponent's 803.2
                        // truncates to 803, which is segment 0 blended halfway.
                        this.targetSpeed = 8032.0F;
                        this.opponent.targetSpeed = 803.2F;
                        this.subState = -1;
                        marquee.queueText(fillPlaceholderById(74, gameScreen.selectedTarget.record.name), 1, 18);
                        break;
                    case 14:
                        this.clearGroups();
                        if (gameScreen.phaseFlags != 0) {
                            this.subState = 0;
                            this.deadline = frameIndex + 50;
                        }
                        break;
                    case 15:
                        this.clearGroups();
                        this.releaseTarget();
                        screen.layer.stopShake();
                        // The walk-up point is 60 units off the pending X and 250 units off its Z.
                        // Both directions flip with direction.
                        if (this.direction == 0) {
                            this.farX = gameScreen.pendingX + 60.0F;
                            this.aimZ = gameScreen.pendingZ - 250.0F;
                        } else {
                            this.farX = gameScreen.pendingX - 60.0F;
                            this.aimZ = gameScreen.pendingZ + 250.0F;
                        }

                        this.target = this.lastTarget = gameScreen.aimTarget;
                        setAllFlags(true);
                        this.selectFrame(9);
                        this.subState = -1;
                        marquee.queueTextIfRoom(new String[]{fillPlaceholderById(76, gameScreen.selectedTarget.record.name), fillPlaceholderById(73, gameScreen.aimTarget.record.name)}, new short[]{0, 1}, 18);
                        break;
                    case 16:
                        this.clearGroups();
                        this.releaseTarget();
                        // The own keeper returns to idle facing side 0 and is observed by the game
                        // screen. Frame row 10 becomes the goal set.
                        Goalkeeper tank = (Goalkeeper)this.karts[0];
                        tank.targetSide = 0;
                        tank.resetToIdle();
                        gameScreen.observe(tank);
                        this.selectFrame(10);
                        this.setAllFlags(true);
                        if (gameScreen.phaseFlags != 0) {
                            this.subState = 0;
                            this.deadline = frameIndex + 50;
                        }
                        break;
                    case 17:
                        this.clearGroups();
                        // Karts line up from X -3770 going further negative by 300 to 570 units
                        // each, with Z between 85 and 115 times scale, then clearTargets faces
                        // them at the shell.
                        float nextX = -3770.0F;
                        for(int slot = 0; slot < this.kartCount; slot++) {
                            Player kart = this.karts[slot];
                            kart.x = nextX;
                            kart.z = (85.0F + random.nextFloat() * 30.0F) * scale;
                            kart.y = 0.0F;
                            nextX -= 300.0F + random.nextFloat() * 270.0F;
                            kart.reset();
                        }
                        this.clearTargets();
                        break;
                    case 18:
                        this.clearGroups();
                        this.releaseTarget();
                        // Each kart walks a two-point path to about X -3770 with a small random Z.
                        for(int slot = 0; slot < this.kartCount; slot++) {
                            this.karts[slot].setPath(new short[]{-2616, (short) (random.nextFloat() * 300.0F - 150.0F), -3770, (short) (random.nextFloat() * 100.0F - 50.0F)}, true);
                        }

                        // Possession share as a whole percent. For example, 300 held frames out of
                        // 600 elapsed ticks gives 50.
                        int share = hitCount * 100 / (int)gameScreen.elapsedTicks;
                        switch(gameScreen.roundTimer) {
                            case 13:
                                this.score.bonus = share;
                                break;
                            case 24:
                                // The shift binds after the addition, so this averages the two
                                // values. For example, a bonus of 40 and a share of 60 give 50.
                                this.score.bonus = this.score.bonus + share >> 1;
                                break;
                        }

                        this.hitCount = 0;
                        break;
                    case 19:
                        // Command 19 only resumes the game here. In update it shares the
                        // target-selection branch with command 0.
                        gameScreen.resumePlay();
                        gameScreen.resume();
            }
            return 0;
        }

        /* Target handling used by side 0 with difficulty 0. */
        private void resolveTargets() {
            // Updates and ticks the target, then resets the kart that Player.lastTarget holds,
            // when it belongs to this side and is not the target.
            Player current;
            if ((current = this.target) != null) {
                current.updateBest();
                current.onTick();
            }

            Player previous;
            if ((previous = Player.lastTarget) != null && previous != this.target && previous.team == this) {
                previous.onReset2();
            }

            this.markTargets(previous);
        }

        /* Target handling used by side 1 and by side 0 with difficulty 1. */
        private void resolveTargetsAlt() {

            // Unlike resolveTargets, the target is paused when it differs from Player.lastTarget,
            // and that kart is resumed whether or not it is the target.
            Player current;
            if ((current = this.target) != null) {
                current.updateBest();
            }

            Player previous = Player.lastTarget;
            if (this.target != null && previous != this.target) {
                this.target.onPause();
            }

            if (previous != null && previous.team == this) {
                previous.onResume();
            }

            this.markTargets(previous);
        }


        /**
         * Every other kart except the target and skip enters the state while this side holds the
         * shell, and exits it otherwise. Both loops run from the last slot down.
         */
        private void markTargets(Player skip) {
            int idx;
            if (this.holding == 1) {
                for (idx = this.kartCount - 1; idx >= 0; --idx) {
                    Player kart;
                    if ((kart = this.karts[idx]) != this.target && kart != skip) {
                        kart.onEnterState();
                    }
                }

            } else {
                for (idx = this.kartCount - 1; idx >= 0; --idx) {
                    Player kart;
                    if ((kart = this.karts[idx]) != this.target && kart != skip) {
                        kart.onExitState();
                    }
                }

            }
        }

    /*
     * Per-frame update: runs the current command's state machine,
     * then updates every kart, the goal positions and the distances.
     */
        public final void update() {

        // holding is 1 while the shell's target kart belongs to this side.
        Player tgtKart;
        // Computed before the command logic, so every branch, updateSpeeds and clampToTrack see
        // this frame's value.
        if ((tgtKart = shell.getTarget()) != null
            && tgtKart.team == this) {
            holding = 1;
        } else {
            holding = 0;
        }

        updating = true;

         // At the end of a round only the side running substitutions steps updateLaunch, and the
         // other side just holds its positions.
         if (gameScreen.roundEnded) {
            if (this == gameScreen.activeCar) {
                updateLaunch();
            } else {
                holdPosition();
            }
        } else {
            switch (command) {

                case 0:
                case 19:
                    target = leadKart;
                    // The nearest kart replaces a missing lead kart only after the 10-frame
                    // cooldown. A keeper is skipped, except in command 19, where the kart nearest
                    // the shell other than the keeper is taken instead.
                    if (target == null && cooldownUntil < frameIndex && nearestIndex >= 0) {
                        if (karts[nearestIndex].record.position != 0) {
                            target = karts[nearestIndex];
                        } else if (command == 19) {
                            target = findNearestAt(karts[nearestIndex], shell.x, shell.z);
                        }
                    }
                    if (target == null) target = lastTarget;
                    // On side 0 a new target faces the shell unless it is the keeper, joins layer
                    // A, and the old target loses its current flag. The difficulty then picks the
                    // resolver.
                    if (side == 0) {
                        if (target != lastTarget) {
                            cooldownUntil = frameIndex + 10;
                            if (lastTarget != null) lastTarget.setCurrent(false);
                            if (target != null) {
                                if (target.record.position != 0) target.setHeading(target.targetX);
                                groupA.addListener(target);
                            }
                            lastTarget = target;
                        }
                        switch (difficulty) {
                            case 0:
                                resolveTargets();
                                break;
                            case 1:
                                resolveTargetsAlt();
                                break;
                        }
                        break;
                    }
                        // Side 1 records the change without touching layers and always uses the
                        // alternative resolver.
                        if (target != lastTarget) {
                            cooldownUntil = frameIndex + 10;
                            if (lastTarget != null) lastTarget.setCurrent(false);
                            lastTarget = target;
                        }
                       resolveTargetsAlt();
                    break;

                // Kick-off. Side 0 waits until the target can attack and the player presses. Side
                // 1 fires at endTime while pendingCount is above 0, and otherwise when shouldFire
                // allows. Both stop the scheduler and end the phase on the next frame.
                case 1:
                    if (side == 0) {
                        if (target.canAttack) {
                            gameScreen.pendingFireFlag = true;
                            if (GameMidlet.consumeAction()) {
                                gameScreen.scheduler.setEnabled(false);
                                target.tryAttack(0);
                                gameScreen.phaseEndTick = 1 + frameIndex;
                                gameScreen.resume();
                            }
                        }
                    } else {
                        boolean fire = false;
                        if (gameScreen.pendingCount > 0) {
                            if (frameIndex == this.endTime - 1) {
                                gameScreen.pendingFireFlag = true;
                            } else if (frameIndex >= this.endTime) {
                                fire = true;
                            }
                        } else {
                            fire = shouldFire();
                        }
                        if (fire) {
                            gameScreen.scheduler.setEnabled(false);
                            target.tryAttack(0);
                            gameScreen.phaseEndTick = 1 + frameIndex;
                            gameScreen.resume();
                        }
                    }
                    break;

                // Before the deadline the nearest kart chases the shell. At the deadline it
                // decides, and endTime is set 60 frames ahead on side 1 or 200 on side 0.
                // Afterwards scatterKarts runs with run offsets between 400 and 800.
                case 2:
                    if (frameIndex < deadline) {
                        measureDistance(nearestKart(), 0);
                        if (frameIndex == deadline - 1) {
                            gameScreen.pendingFireFlag = true;
                        }
                        break;
                    }
                    if (frameIndex == deadline) {
                        nearestKart().applyDecision(1);
                        if (side == 1) {
                            endTime = frameIndex + 60;
                            break;
                        } else {
                            endTime = frameIndex + 200;
                            break;
                        }
                    }
                    scatterKarts(1, 600.0F + (random.nextFloat() - 0.5F) * 400.0F, 600.0F + (random.nextFloat() - 0.5F) * 400.0F);
                    break;

                case 3:
                    CameraController camera = screen.layer;
                      // Both sides' frame blending is forced every frame: 4016 gives segment 2
                      // here and 2008 gives segment 1 for the opponent.
                      forcedY = 4016.0F;
                      opponent.forcedY = 2008.0F;
                    measureDistance(target, -1);
                    switch (subState) {
                        case 0:
                            releaseTarget();
                            // The keeper must finish its path before the shell is placed at the
                            // pending point and the camera moves to it.
                            if (Player.stateTable[target.animState][Player.ANIM_RUN] && target.followPath(1.0F)) {
                                target.resetToIdle();
                                shell.resetAt(gameScreen.pendingX, 0.0F, gameScreen.pendingZ);
                                camera.setTarget(shell);
                                deadline = nextDeadline();
                                subState = 11;
                            }
                            break;

                        case 11:
                            if (frameIndex == deadline - 1) {
                                gameScreen.pendingFireFlag = true;
                            } else if (frameIndex >= deadline && Player.stateTable[target.animState][Player.ANIM_RUN] && target.moveTo(1.0F, gameScreen.pendingX, trackZ, true, true, 0) <= 625.0F) {
                                gameScreen.pendingFireFlag = false;
                                ((Goalkeeper) target).targetSide = 0;
                                target.resetToIdle();
                                target.steerToCenter();
                                shell.tickCount2 = 2;
                                shell.nextTarget = target;
                                int delay = 30;
                                int level = gameScreen.difficulty;
                                float[] aimAngle = aimTable[level][direction][side];
                                Shot shot = new Shot(aimAngle[0], aimAngle[1], 0.0F, aimAngle[2], aimAngle[3]);
                                // The condition holds when the level is 0 or 2, direction is 0 and
                                // side is 0. Only then does the camera use a 60-frame delay and
                                // zoom instead of 30.
                                if (!(level != 0 && level != 2 || direction != 0 || side != 0)) {
                                    delay = 60;
                                    camera.setZoomFrames(60);
                                }
                                camera.startShot(delay, shot);
                                camera.setZoomIn(false);
                                // For example, side 0 with the 30-frame delay gets 30 + 8 + 25 =
                                // 63 frames. Side 1 gets 30 + 55 = 85.
                                deadline = frameIndex + delay + randomRange[side];
                                if (side == 0) {
                                    deadline += 25;
                                }
                                if (side == 1) {
                                    marquee.setMode(1);
                                }
                                subState = 1;
                            }
                            break;

                        case 1:
                            if (frameIndex == deadline) {
                                if (side == 0) {
                                    target.setCurrent(true);

                                    float angle = 10.0F;
                                    float angle2 = 30.0F;
                                    // The factor 33 / 33 cancels, so the step is 3.2 / speedScale.
                                    // With speedScale 1 this gives 14 steps, a center of 20
                                    // degrees and a start offset of -22.4.
                                    float step = 3.2F / target.speedScale * 33.0F / 33.0F;
                                    int steps = (int) (45.0F / step + 0.5F);
                                    marquee.spawnFlash(0, (angle + angle2) / 2.0F, -step * steps / 2.0F);
                                    marquee.flash.startBobbing(step, steps);
                                    marquee.flash.startRotation(angle, angle2);
                                    marquee.setMode(1);
                                    subState = 2;
                                } else {
                                    subState = 3;
                                    gameScreen.resume();

                                }
                            }
                            break;

                        case 2:
                            marquee.flash.tick();
                            float strength = 0.0F;
                            // Up, select or key 0, and down give 320, 400 and 480. If several keys
                            // are down in the same frame the later check wins, so down takes
                            // priority.
                            if (GameMidlet.upHeld) {
                                GameMidlet.upHeld = false;
                                strength = 320.0F;
                            }
                            if (GameMidlet.selectHeld || GameMidlet.num0Held) {
                                GameMidlet.num0Held = GameMidlet.selectHeld = false;
                                strength = 400.0F;
                            }
                            if (GameMidlet.downHeld) {
                                GameMidlet.downHeld = false;
                                strength = 480.0F;
                            }
                            if (strength > 0.0F) {
                                target.throwSpeed = strength;
                                target.aimOffset = marquee.flash.rotation;
                                target.aimAngle = camera.pitch + marquee.flash.bobAngle + 90.0F;
                                marquee.removeFlash();
                                subState = 3;
                                gameScreen.resume();

                            }
                            break;

                        case 3:
                            target.chase(1.0F);
                            // The kicker chases the shell until it is within 150 units and in
                            // place relative to anchor A. The camera then switches to shot mode 0
                            // with twice its shot frames.
                            if (target.targetDistance < 150.0F && target.moveRelativeTo(Player.anchorA, 70.0F, 0.0F)) {
                                target.settled = true;
                                camera.setShotMode(0);
                                camera.setZoomFrames(camera.shotFrames << 1);
                                subState = 4;
                            }
                            break;

                        case 4:
                            // Once the shell flies, its ricochet flag is set, the ball event is
                            // reported and the phase ends on the next frame.
                            if (shell.inFlight) {
                                shell.ricochet = true;
                                gameScreen.onBallEvent(-1);
                                gameScreen.phaseEndTick = 1 + frameIndex;
                            }
                            break;
                    }
                    break;

                // A curved free kick in the same pattern as command 3: walk up, set the camera at
                // the deadline, wait for arrival, aim, kick and wait for flight.
                case 4:
                    CameraController camera2 = screen.layer;
                    measureDistance(target, -1);
                    switch (subState) {
                        case 0:
                            if (frameIndex < this.deadline) {

                                target.moveTo(1.2F, this.farX, aimZ, true, true, 0);
                                if (frameIndex == deadline - 1) {
                                    gameScreen.pendingFireFlag = true;
                                }
                            } else if (frameIndex == deadline) {
                                gameScreen.pendingFireFlag = false;
                                shell.resetAt(nearX, 0.0F, gameScreen.pendingZ);
                                shell.tickCount2 = 2;
                                shell.nextTarget = target;
                                camera2.setTarget(shell);
                                // Indexed by level, direction, variant and side. A profile that
                                // does not arc doubles the camera delay to 50 frames and zooms.
                                float[] dat = curveTable[gameScreen.difficulty][direction][variant][side];
                                profile = new ShotProfile(dat[0], dat[1], dat[2],
                                        dat[3], dat[4], dat[5],
                                        dat[6], dat[7] != 0.0F,
                                        dat[8] != 0.0F);
                                int delay = 25;
                                if (!profile.arcing) {
                                    delay = 50;
                                    camera2.setZoomFrames(50);
                                }
                                camera2.startShot(delay, profile);
                                camera2.setZoomIn(false);
                                endTime = frameIndex + delay + randomRange[side];

                            } else if (frameIndex > this.deadline && Player.stateTable[target.animState][Player.ANIM_RUN] && target.moveTo(1.2F, this.farX, aimZ, true, true, 0) <= 625.0F) {
                                target.resetToIdle();
                                target.steerToCenter();
                                if (side == 1) {
                                    marquee.setMode(1);
                                }
                                subState = 1;
                            }
                            break;

                        case 1:
                            if (frameIndex >= endTime) {
                                if (side == 0) {
                                    target.setCurrent(true);
                                    float angle = 5.0F;
                                    float angle2 = 30.0F;
                                    // The step is 2 / speedScale. With speedScale 1 this gives 15
                                    // steps. The bobbing is scaled by the profile's spinScale.
                                    float step = 2.0F / target.speedScale * 33.0F / 33.0F;
                                    int steps = (int) (30.0F / step + 0.5F);
                                    marquee.spawnFlash(1, (angle + angle2) / 2.0F, profile.startHeight);
                                    marquee.flash.startBobbing(step * profile.spinScale, steps);
                                    marquee.flash.startRotation(angle, angle2);
                                    marquee.setMode(2);
                                    marquee.progress = 50.0F;
                                    marquee.scrollPos = 0.0F;
                                    subState = 2;
                                } else {
                                    subState = 5;
                                    gameScreen.resume();
                                }
                            }
                            break;
                        case 2:
                            marquee.flash.tick();
                            if (GameMidlet.consumeAction()) {
                                marquee.flash.stopRotation();
                                marquee.flash.stopBobbing();
                                // Three presses follow in order: the first freezes angle and
                                // height and starts the sway, the second freezes the sway and
                                // starts the power scroll, and the third releases the kick.
                                float result3 = 7.0F / target.speedScale * 33.0F / 33.0F;
                                marquee.flash.startSway(-8.0F, 8.0F, result3 / 6.25F);
                                subState = 3;
                            }
                             break;
                        case 3:
                            marquee.flash.tick();
                            if (GameMidlet.consumeAction()) {
                                marquee.flash.stopSway();
                                float result4 = 7.0F / target.speedScale * 33.0F / 33.0F;
                                marquee.startScroll(100.0F * target.power, result4);
                                subState = 4;
                            }
                            break;
                        case 4:
                            marquee.flash.tick();
                            if (GameMidlet.consumeAction()) {
                                target.aimOffset = marquee.flash.rotation;
                                target.aimAngle = camera2.pitch + marquee.flash.bobAngle + 90.0F;
                                if (!profile.spinning) {
                                    camera2.setFinish(true);
                                }

                                // With scrollPos at its starting 0 the throw speed is 150, and
                                // each unit adds 3, so 50 gives 300.
                                target.throwSpeed = 150.0F + marquee.scrollPos * 3.0F;
                                target.spinRate = marquee.flash.sway;
                                marquee.stopScroll();
                                marquee.removeFlash();
                                marquee.setMode(1);
                                subState = 5;
                                gameScreen.resume();

                            }
                            break;

                        case 5:
                            target.chase(0.7F);
                            if (target.targetDistance < 150.0F && target.moveRelativeTo(Player.anchorB, 0.0F, 0.0F)) {
                                target.settled = true;

                                if (profile.spinning) {
                                    camera2.setShotMode(1);
                                    camera2.setZoomFrames(camera2.shotFrames << 1);
                                }
                                subState = 6;
                            }
                            break;

                        case 6:
                            if (shell.inFlight) {
                                shell.ricochet = true;
                                opponent.setAllFlags(false);

                                gameScreen.onBallEvent(-1);
                                gameScreen.phaseEndTick = 1 + frameIndex;
                            }
                            break;
                    }
                    break;

                // forcedY is refreshed from targetSpeed every frame, because steerToward consumes
                // it once per frame.
                case 5:
                    float spread = 400.0F;
                    forcedY = targetSpeed;

                    switch(subState) {
                        case 0: {
                            releaseTarget();
                            Player aim;
                            if (!Player.stateTable[(aim = gameScreen.aimTarget).animState][Player.ANIM_RUN]) {
                                measureDistance(aim, -1);
                            } else {
                                // Advances only when the aiming kart runs within range of the
                                // pending point, no kart of either side is out of play and
                                // phaseFlags is clear.
                                if (measureDistance(aim, 1) < 625.0F && allClear() && opponent.allClear() && gameScreen.phaseFlags == 0) {
                                    deadline = nextDeadline();
                                    ++subState;
                                }
                            }
                            break;
                        }
                        case 1: {
                            Player aim;
                            float aimDist = measureDistance(aim = gameScreen.aimTarget, 1);
                            // The shell is placed one frame before the deadline, together with the
                            // fire flag. The decision then waits until the kart is within range.
                            if (frameIndex == deadline - 1) {
                                gameScreen.pendingFireFlag = true;
                                shell.resetAt(gameScreen.pendingX, 0.0F, gameScreen.pendingZ);
                            } else if (aimDist < 625.0F && frameIndex >= deadline) {
                                marquee.queueText(fillPlaceholderById(72, aim.record.name), 1, 18);
                                aim.steerToCenter();
                                aim.applyDecision(0);
                                if (side == 1) {
                                    endTime = frameIndex + 60;
                                } else {
                                    endTime = frameIndex + 200;
                                }
                                ++subState;
                            }
                            break;
                        }
                        case 2:
                            scatterKarts(0, spread, spread);
                    }
                    break;

                // Action ends the phase on the next frame. At the deadline the camera switches to
                // the kart that caused the event, while every kart tries to chase.
                case 6:

                    releaseTarget();

                    if (GameMidlet.consumeAction()) {
                        gameScreen.phaseEndTick = 1 + frameIndex;
                    }
                    if (frameIndex == deadline) {
                        screen.layer.setTarget(gameScreen.focusTarget);
                    }
                    for (int i = this.kartCount - 1; i >= 0; --i) {
                        this.karts[i].tryChase();
                    }
                    break;

                // Idle: each running kart has a 40-in-1000 roll per frame to play animation frame
                // 1.
                case 7:
                    releaseTarget();
                    for (int i = this.kartCount - 1; i >= 0; --i) {
                        Player unit;
                        (unit = karts[i]).tryIdle();
                        if (Player.stateTable[unit.animState][Player.ANIM_RUN] && rollChance(40, 1000)) {
                            unit.setAnimFrame(1);
                        }
                    }
                    break;

                case 9:
                    releaseTarget();
                    Player chosen = null;
                    if (side == 0 && frameIndex >= deadline && target != null) {
                        if (frameIndex == deadline) {
                            target.setCurrent(true);
                        }
                        (chosen = target).updateInput();
                        // The player-side kart is driven by input only from the deadline on,
                        // and only while the side has one (a sending-off clears it). Otherwise
                        // side 0 runs the branch below, where chosen may stay null, so
                        // measureDistance receives null.
                        chosen.updateTactic();

                    } else {
                        Player shellKart;
                        // Runs only while the opponent has a lead kart and a pass target. The
                        // nearest own kart heads 120 units closer to center in X and 120 units
                        // further out in Z. For example, a pass target at (500, -1000) gives (380,
                        // -1120).
                        if (opponent.leadKart != null && (shellKart = Player.passTarget) != null) {
                            float dest1 = shellKart.x;
                            float dest2 = shellKart.z;
                            chosen = findKartAt(dest1, dest2);
                            float dest1a;
                            if (dest1 > 0.0F) {
                                dest1a = dest1 - 120.0F;
                            } else {
                                dest1a = dest1 + 120.0F;
                            }
                            float dest2a;
                            if (dest2 > 0.0F) {
                                dest2a = dest2 + 120.0F;
                            } else {
                                dest2a = dest2 - 120.0F;
                            }
                            chosen.moveTo(0.8F, dest1a, dest2a, false, false, 0);
                        }
                    }
                    measureDistance(chosen, -1);
                    break;

                // Commands 10 and 11 move no kart specially. Goals come from updateSpeeds.
                case 10:
                case 11:
                    releaseTarget();
                    holdPosition();
                    break;

                // While phaseFlags is set, the sending-off sequence in chaseTarget runs; otherwise
                // karts hold.
                case 12:
                    releaseTarget();

                    forcedY = targetSpeed;

                    if (gameScreen.phaseFlags != 0) {
                        chaseTarget();
                    } else {
                        holdPosition();
                    }
                    break;

                // Free kick with a wall. The opponent lines its wall up once everything is clear,
                // then the kicker walks up and aims, and the wall and keeper react.
                case 13:
                    CameraController camera3 = screen.layer;

                    forcedY = targetSpeed;

                    measureDistance(target, -1);

                    switch(subState) {

                        case -1:
                            releaseTarget();
                            target.tryIdle();
                            if (allClear() && opponent.allClear() && gameScreen.phaseFlags == 0) {
                                // Planning is done by the opponent, so the opponent's own goal
                                // overrides line its wall in front of the pending point.
                                opponent.planPath();
                                deadline = frameIndex + 40;
                                ++subState;
                            }
                            break;
                        case 0:
                            if (frameIndex < deadline) {
                                releaseTarget();
                                target.tryIdle();
                                if (frameIndex == deadline - 1) {
                                    gameScreen.pendingFireFlag = true;
                                }
                            } else if (frameIndex == deadline) {
                                gameScreen.pendingFireFlag = false;
                                marquee.queueText(fillPlaceholderById(72, target.record.name), 1, 18);
                                shell.resetAt(gameScreen.pendingX, 0.0F, gameScreen.pendingZ);
                                shell.tickCount2 = 2;
                                shell.nextTarget = target;
                                camera3.setTarget(shell);
                                endTime = frameIndex + randomRange[side];
                                float rad;
                                // The camera sits 3100 units from the shell on the side opposite
                                // heading, at height 920. Side 0 also waits 25 extra frames. Side
                                // 1 gets a shake towards the goal instead.
                                if (side == 0) {
                                    rad = (heading + 180.0F) * 0.017453292F;
                                    camera3.startShot(25, new Shot(-12.5F, heading - 90.0F, (float) Math.cos(rad) * 3100.0F, 920.0F, -(float) Math.sin(rad) * 3100.0F));
                                    camera3.setZoomIn(false);
                                    endTime += 25;
                                } else {
                                    pushAhead(0.5F);
                                }
                            } else if (frameIndex > deadline && Player.stateTable[target.animState][Player.ANIM_RUN]) {
                                // Advancing needs both the kicker's arrival and every wall kart of
                                // the opponent reaching its planned spot.
                                if (target.moveTo(0.6F, this.farX, aimZ, false, true, 0) <= 625.0F) {
                                    target.resetToIdle();
                                    target.steerToCenter();

                                    if (opponent.allArrived()) {
                                        ++subState;
                                    }
                                }
                            }
                            break;
                        case 1:
                            if (frameIndex >= endTime) {
                                Goalkeeper oppTank;
                                (oppTank = (Goalkeeper) opponent.karts[0]).targetSide = 1;
                                oppTank.resetToIdle();
                                if (side == 0) {
                                    target.setCurrent(true);
                                    float angle = 5.0F;
                                    float angle2 = 30.0F;
                                    float step = 3.2F / target.speedScale * 33.0F / 33.0F;
                                    // 70 / 3.2 gives 22 steps at speedScale 1. The pitch offset is
                                    // saved here so that aiming can move it at most 4 units.
                                    int steps = (int) (70.0F / step + 0.5F);
                                    groupF.addListener(target);
                                    savedOffset = camera3.pitchOffset;
                                    marquee.spawnFlash(2, (angle + angle2) / 2.0F, -step * steps / 2.0F);
                                    marquee.flash.startBobbing(step, steps);
                                    marquee.flash.startRotation(angle, angle2);
                                    marquee.setMode(2);
                                    marquee.progress = 50.0F;
                                    marquee.scrollPos = 0.0F;
                                    subState = 2;
                                } else {
                                    // The computer draws aimOffset within 10 of 17.5, aimAngle
                                    // within 20 of heading, throw speed from 250 up to 400 and
                                    // spin within 6 either way.
                                    target.aimOffset = 17.5F + (random.nextFloat() - 0.5F) * 20.0F;
                                    target.aimAngle = heading + (random.nextFloat() - 0.5F) * 40.0F;
                                    target.throwSpeed = 250.0F + random.nextFloat() * 150.0F;
                                    target.spinRate = (random.nextFloat() - 0.5F) * 12.0F;
                                    subState = 5;
                                    gameScreen.resume();
                                }
                            }
                            break;
                        case 2:
                            marquee.flash.tick();
                            if (GameMidlet.consumeAction()) {
                                marquee.flash.stopRotation();
                                marquee.flash.stopBobbing();
                                float swayStep = 7.0F / target.speedScale * 33.0F / 33.0F;
                                marquee.flash.startSway(-8.0F, 8.0F, swayStep / 6.25F);
                                subState = 3;
                                groupF.removeListener(target);
                            } else {
                                // Up and down tilt the camera 0.5 per frame, limited to 4 units
                                // from the saved offset.
                                if (GameMidlet.upHeld && camera3.pitchOffset < savedOffset + 4.0F) {
                                    camera3.pitchOffset += 0.5F;
                                } else if (GameMidlet.downHeld && camera3.pitchOffset > savedOffset - 4.0F) {
                                    camera3.pitchOffset -= 0.5F;
                                }
                            }
                            break;
                        case 3:
                            marquee.flash.tick();
                            if (GameMidlet.consumeAction()) {
                                marquee.flash.stopSway();
                                float scrollStep = 7.0F / target.speedScale * 33.0F / 33.0F;
                                marquee.startScroll(100.0F * target.power, scrollStep);
                                subState = 4;
                            }
                            break;
                        case 4:
                            marquee.flash.tick();
                            if (GameMidlet.consumeAction()) {
                                target.aimOffset = marquee.flash.rotation;
                                target.aimAngle = camera3.pitch + marquee.flash.bobAngle + 90.0F;
                                camera3.setFinish(true);
                                target.throwSpeed = 150.0F + marquee.scrollPos * 3.0F;
                                target.spinRate = marquee.flash.sway;
                                marquee.stopScroll();
                                marquee.removeFlash();
                                marquee.setMode(1);
                                pushAhead(0.4F);
                                subState = 5;
                                gameScreen.resume();
                            }
                            break;
                        case 5:
                            target.chase(0.65F);
                            if (target.targetDistance < 150.0F && target.moveRelativeTo(Player.anchorB, 0.0F, 0.0F)) {
                                target.settled = true;
                                subState = 6;
                            }
                            break;
                        case 6:
                            if (shell.inFlight) {
                                shell.ricochet = true;
                                // Once the shell is in flight, both sides' ignoreHits flags clear
                                // and the opponent drops its wall overrides through resetPath.
                                setAllFlags(false);
                                opponent.setAllFlags(false);
                                opponent.resetPath();
                                gameScreen.onBallEvent(-1);
                                gameScreen.phaseEndTick = 1 + frameIndex;
                            }
                            break;
                    }
                    break;



                // While phaseFlags is set this runs the sending-off sequence. Otherwise a keeper
                // in animation state 1 is put back to idle facing side 0 and observed before
                // everyone holds.
                case 14:
                    releaseTarget();
                    forcedY = targetSpeed;
                    if (gameScreen.phaseFlags != 0) {
                        chaseTarget();
                        break;
                    } else {
                        Goalkeeper tank;
                        if (Player.stateTable[(tank = (Goalkeeper) karts[0]).animState][1]) {
                            tank.targetSide = 0;
                            tank.resetToIdle();
                            gameScreen.observe(tank);
                        }
                        holdPosition();
                    }
                    break;

                // Penalty. The same walk-up and camera pattern, but advancing also needs the
                // opposing keeper within range of its target, and a computer kicker hands control
                // of the keeper to the player.
                case 15:
                    CameraController camera4 = screen.layer;
                    measureDistance(target, -1);
                     switch (subState) {
                         case -1:
                             releaseTarget();
                             target.tryIdle();
                             if (allClear() && opponent.allClear() && gameScreen.phaseFlags == 0) {
                                 deadline = frameIndex + 40;
                                 ++subState;
                             }
                             break;
                         case 0:
                            if (frameIndex < deadline) {
                                releaseTarget();
                                target.tryIdle();
                                 if (frameIndex == deadline - 1) {
                                     gameScreen.pendingFireFlag = true;
                                 }
                            } else if (frameIndex == deadline) {
                                gameScreen.pendingFireFlag = false;
                                shell.resetAt(gameScreen.pendingX, 0.0F, gameScreen.pendingZ);
                                shell.tickCount2 = 2;
                                camera4.setTarget(shell);
                                float[] dat = spinTable[gameScreen.difficulty][direction][side];
                                profile = new ShotProfile(dat[0], dat[1], 0.0F,
                                        dat[2], dat[3], 0.0F,
                                        dat[4], dat[5] != 0.0F,
                                        true);
                                int delay = 25;
                                if (!profile.arcing) {
                                    delay = 50;
                                    camera4.setZoomFrames(50);
                                }
                                 camera4.startShot(delay, profile);
                                camera4.setZoomIn(false);
                                endTime = frameIndex + delay + randomRange[side];
                            } else if (frameIndex > deadline && Player.stateTable[target.animState][Player.ANIM_RUN] && target.moveTo(0.6F, this.farX, aimZ, false, true, 0) <= 625.0F && opponent.karts[0].distanceToTarget() <= 625.0F) {
                                target.resetToIdle();
                                target.steerToCenter();
                                subState = 1;
                            }
                            break;
                         case 1:
                            if (frameIndex >= endTime) {
                                 Goalkeeper oppTank;
                                (oppTank = (Goalkeeper) opponent.karts[0]).targetSide = 1;
                                oppTank.resetToIdle();
                                if (side == 0) {
                                    target.setCurrent(true);
                                    float angle = 5.0F;
                                    float angle2 = 30.0F;
                                    float step = 3.2F / target.speedScale * 33.0F / 33.0F;
                                     int steps = (int) (70.0F / step + 0.5F);
                                     float spinStep = step * profile.spinScale;
                                    marquee.spawnFlash(2, (angle + angle2) / 2.0F, -spinStep * steps / 2.0F);
                                    marquee.flash.startBobbing(spinStep, steps);
                                    marquee.flash.startRotation(angle, angle2);
                                    marquee.setMode(2);
                                    marquee.progress = 50.0F;
                                    marquee.scrollPos = 0.0F;

                                    subState = 2;
                                } else {
                                    // With the computer shooting, the opposing keeper joins layer
                                    // E and step 7 waits for a dive key.
                                    groupE.addListener(oppTank);
                                    subState = 7;
                                 }
                            }
                            break;
                         case 2:
                             marquee.flash.tick();
                             if (GameMidlet.consumeAction()) {
                                 marquee.flash.stopRotation();
                                 marquee.flash.stopBobbing();
                                 float swayStep = 7.0F / target.speedScale * 33.0F / 33.0F;
                                 marquee.flash.startSway(-8.0F, 8.0F, swayStep / 6.25F);
                                 subState = 3;
                             }
                             break;
                         case 3:
                             marquee.flash.tick();
                             if (GameMidlet.consumeAction()) {
                                 marquee.flash.stopSway();
                                 float scrollStep = 7.0F / target.speedScale * 33.0F / 33.0F;
                                 marquee.startScroll(100.0F * target.power, scrollStep);
                                 subState = 4;
                             }
                             break;
                         case 4:
                             marquee.flash.tick();
                             if (GameMidlet.consumeAction()) {
                                 target.aimOffset = marquee.flash.rotation;
                                 target.aimAngle = camera4.pitch + marquee.flash.bobAngle + 90.0F;
                                 camera4.setFinish(true);
                                 target.throwSpeed = 150.0F + marquee.scrollPos * 3.0F;
                                 target.spinRate = marquee.flash.sway;
                                 marquee.stopScroll();
                                 marquee.removeFlash();
                                 marquee.setMode(1);
                                 camera4.shake(0.0F, -500.0F * scale);
                                 subState = 5;
                                 gameScreen.resume();
                             }
                              break;
                          case 5:
                             target.chase(0.65F);
                              if (target.targetDistance < 150.0F && target.moveRelativeTo(Player.anchorB, 0.0F, 0.0F)) {
                                  target.settled = true;
                                  subState = 6;
                              }
                             break;
                          case 6:
                             if (shell.inFlight) {
                                  shell.ricochet = true;
                                  setAllFlags(false);
                                  opponent.setAllFlags(false);
                                  gameScreen.onBallEvent(-1);
                                  gameScreen.phaseEndTick = 1 + frameIndex;
                              }
                              break;
                          case 7:
                              // The opposing keeper picks its dive from the pressed key.
                              Goalkeeper lt = (Goalkeeper) opponent.karts[0];
                             if (GameMidlet.upHeld) {
                                 GameMidlet.upHeld = false;
                                 lt.currentMode = 0;
                             } else if (GameMidlet.downHeld) {
                                 GameMidlet.downHeld = false;
                                 lt.currentMode = 2;
                             } else if (GameMidlet.leftHeld) {
                                 GameMidlet.leftHeld = false;
                                 lt.currentMode = 3;
                             } else if (GameMidlet.rightHeld) {
                                 GameMidlet.rightHeld = false;
                                 lt.currentMode = 1;
                             }

                              // Nothing happens while currentMode is still -1. Up, right, down and
                              // left set 0, 1, 2 and 3. The shot's own direction is drawn at
                              // random afterwards, independent of the dive.
                              if (lt.currentMode != -1) {
                                  lt.lastMode = randomInt(4);
                                  target.aimAngle = 90.0F * scale;
                                  // The base angle is 90 times scale. Kick 0 turns 14 to 22
                                  // degrees one way and kick 2 the other way, both with an offset
                                  // from 5 up to 22. Kick 1 uses offset 5 and kick 3 offset 23.
                                  // Speed runs from 220 up to 280.
                                  switch(lt.lastMode) {
                                      case 0:
                                          target.aimOffset = 5.0F + random.nextFloat() * 17.0F;
                                          target.aimAngle -= 14.0F + random.nextFloat() * 8.0F;
                                          break;
                                      case 1:
                                          target.aimOffset = 5.0F;
                                          break;
                                      case 2:
                                          target.aimOffset = 5.0F + random.nextFloat() * 17.0F;
                                          target.aimAngle += 14.0F + random.nextFloat() * 8.0F;
                                          break;
                                      case 3:
                                          target.aimOffset = 23.0F;
                                  }

                                  target.throwSpeed = 220.0F + random.nextFloat() * 60.0F;
                                  groupE.removeListener(lt);
                                  camera4.setFinish(true);
                                  camera4.shake(0.0F, -500.0F * scale);
                                 subState = 5;
                                 gameScreen.resume();
                              }
                     }
                    break;


                case 16:

                    releaseTarget();
                    if (gameScreen.phaseFlags != 0) {
                        chaseTarget();
                    } else {
                        holdPosition();
                    }

                    break;

                // Karts walk their paths. On arrival they pick an animation from commandPool and a
                // heading. Standing karts replay one with a 50-in-1000 roll between round timer
                // values 4 and 9.
                case 17:
                    for (int x = this.kartCount - 1; x >= 0; x--) {
                        Player kart;
                        if ((kart = this.karts[x]).followPath(1.0F)) {
                            kart.setAnimFrame(this.commandPool[randomInt(this.commandPool.length)]);
                            if (this.speedLimit != Float.MAX_VALUE) {
                                kart.setHeading(this.speedLimit);
                            } else {
                                kart.setHeading(kart.targetX);
                            }
                        } else if (kart.animState == Player.ANIM_STAND && gameScreen.roundTimer > 3 && gameScreen.roundTimer < 10 && rollChance(50, 1000)) {
                            kart.setAnimFrame(this.commandPool[randomInt(this.commandPool.length)]);
                        }
                    }
                    break;

                // Karts walk their paths very slowly, at a factor of 0.02, and go idle on arrival.
                case 18:
                    releaseTarget();
                    for (int i = kartCount - 1; i >= 0; i--) {
                        Player unit;
                        if ((unit = karts[i]).followPath(0.02F)) {
                            unit.resetToIdle();
                        }
                    }
                    break;
            }
        }
        // Every kart ticks, and the replacement too while one exists, before goals and distances
        // are refreshed.
        updating = false;
        for (int i = this.kartCount - 1; i >= 0; i--) {
            this.karts[i].tick();
        }
        if (spawned != null) {
            spawned.tick();
        }

        // Count the frames in which this side holds the shell.
        if (gameScreen.running) {
            if (holding == 0) {
                idleFrames = 0;
            } else {
                // hitCount keeps counting across frames of holding, while idleFrames resets
                // whenever the shell is lost.
                hitCount++;
                idleFrames++;
            }
        }
        // Goals are rewritten after the ticks and distances after that, so the next frame's
        // command logic sees the nearest kart and angles from this frame's movement.
        updateSpeeds();
        computeDistances();

        for (int i = kartCount - 1; i >= 0; i--) {
            this.karts[i].onFinish();
        }
        if (spawned != null) {
            this.spawned.onFinish();
        }
        // Counts the shell's tickCount2 down to 0. Set pieces set it to 2 when placing the shell.
        if (shell.tickCount2 > 0) {
            shell.tickCount2--;
        }
    }

    /**
     * Calls updateSpeedFactor on every live kart.
     */
    public final void stopKarts() {
        for (int idx = kartCount - 1; idx >= 0; idx--) {
            karts[idx].updateSpeedFactor();
        }
    }

    /* Runs the sequence for the selected kart, which may end with its removal. */
    private void chaseTarget() {
        // Step 0 waits for the deadline, then plays the animation and text. Step 1 waits 70
        // frames. Step 2 walks the kart off. Only phaseFlags 131072 leads to step 2; any other
        // value just clears the flags.
        Player aiOpponent = gameScreen.selectedTarget;

            switch (this.subState) {
                case 0:
                    measureDistance(aiOpponent, -1);
                    aiOpponent.tryIdle();
                    if (frameIndex == this.deadline) {
                        groupD.addListener(aiOpponent);
                        aiOpponent.setAnimFrame(1);
                        int textId;
                        // phaseFlags 65536 gives result type 0 and text 43. Any other non-zero
                        // value gives result type 1 and text 44.
                        if (gameScreen.phaseFlags == 65536) {
                            aiOpponent.resultType = 0;
                            textId = 43;
                        } else {
                            aiOpponent.resultType = 1;
                            textId = 44;
                        }
                        marquee.setupAnimation(textId, 3, 0);
                        this.deadline = frameIndex + 70;
                        this.subState = 1;
                        return;
                    }
                    break;
                case 1:
                    measureDistance(aiOpponent, -1);
                    if (frameIndex == this.deadline) {
                        groupD.removeListener(aiOpponent);
                        if (gameScreen.phaseFlags == 131072) {
                            this.subState = 2;
                            return;
                        }
                        gameScreen.phaseFlags = 0;
                        this.popState();
                        return;
                    }
                    break;
                case 2:
                    float dist = measureDistance(aiOpponent, 2);
                    if (GameMidlet.consumeAction() || Player.stateTable[aiOpponent.animState][Player.ANIM_RUN] && dist <= 625.0F) {
                        gameScreen.phaseFlags = 0;
                        this.popState();
                        Player removed;
                        int removedIndex;
                        // Karts are removed only while more than 7 remain, so for example 8
                        // becomes 7. A further removal at 7 ends the round instead.
                        if (this.kartCount > 7) {
                            removed = aiOpponent;
                            Team player = this;
                            screen.removeEntry(aiOpponent);
                            groupC.removeListener(aiOpponent);
                            player.kartCount--;
                            removedIndex = removed.index;
                            // Later slots shift down one place and their indices drop by 1, so the
                            // stored indices stay equal to the slots.
                            for (int slot = removedIndex; slot < player.kartCount; ++slot) {
                                player.karts[slot] = player.karts[slot + 1];
                                player.karts[slot].index--;
                            }
                            // Frames are rebuilt for the smaller count. Targets and the cache are
                            // dropped because they may refer to the removed kart.
                            player.loadFrames();
                            player.lastTarget = null;
                            player.target = null;
                            Player.releaseCache();
                            if (gameScreen.activeCar == player) {
                                gameScreen.removeFromOrder(removedIndex);
                            }
                            shell.resetAt(gameScreen.pendingX, 0.0F, gameScreen.pendingZ);
                            gameScreen.camera.setTarget(shell);
                            gameScreen.resetCamera();
                            return;
                        }
                        // Too few karts: the round restarts and the opponent's score is raised to
                        // at least one more than this side's. For example, scores of 1 here and 0
                        // there become 2 there.
                        gameScreen.startRound();
                        this.opponent.score.score = Math.max(this.opponent.score.score, this.score.score + 1);
                        marquee.refreshLabels();
                        marquee.queueText(getText(94), 3, 0);
                    }
                    break;
            }
    }

    /*
     * Puts the karts on the kick-off frame, makes the kart nearest to the
     * shell the target and picks the kart it passes to.
     */
    private void startRun() {
        // Karts are placed before the nearest kart is read, because applyFrameKarts refreshes
        // nearestIndex through clearTargets.
        selectFrame(11);
        applyFrameKarts();
        target = lastTarget = karts[nearestIndex];
        target.requestAction(1);
        target.visible = false;

        Player receiver;
        // With selPoint 0 the distanceTo cost ignores X, so the receiver is the kart behind with
        // the lowest distance plus angle penalty. It may be null.
        receiver = distanceTo(target, 0.0F);
        Player.lastTarget = receiver;
        Player.previousTarget = receiver;
        Player.passTarget = receiver;

        if (this.side == 0) {
            this.clearGroups();
            groupA.addListener(this.target);
            groupB.addListener(Player.passTarget);
            if (this.isPlayerSide) {
                // Side 0 sets the hop phase only for the player side. Side 1 also gets threshold
                // 15 and a 60-frame endTime for shouldFire.
                this.hopPhase = 1 + (frameIndex & 1);
            }

        } else {
            this.threshold = 15;
            this.endTime = frameIndex + 60;
            this.hopPhase = 1 + (frameIndex & 1);
        }


        marquee.queueText(fillPlaceholderById(72, this.target.record.name), 1, 15);
    }



    /**
     * Puts every kart on frame row 3 and leaves this side without a target.
     */
    public final void resetKarts() {
        this.clearGroups();
        this.selectFrame(3);
        this.applyFrameKarts();
        this.lastTarget = null;
        this.target = null;
    }

    /* True when no kart of this side is out of bounds. */
    private boolean allClear() {
        // Stops at the first kart that GameScreen reports as out of play.
        for (int i = this.kartCount - 1; i >= 0; --i) {
            if (GameScreen.isOutOfPlay(this.karts[i])) {
                return false;
            }
        }

        return true;
    }

    /* Resets the lead kart's action, if there is a lead kart. */
    private void releaseTarget() {
        // Does nothing when there is no lead kart.
        if (leadKart != null) {
            leadKart.tryStartAction(0);
        }
    }


    /*
     * Moves the given kart by the chosen mode and returns its remaining
     * distance; all other karts keep to their own positions.
     *   0: chase the shell
     *   1: move to the pending point
     *   2: move to (-2758, 0)
     *   3: move to (-2758, 400 * scale)
     */
    private float measureDistance(Player unit, int t) {
        // With t of -1 or any other value outside 0-3, no kart is moved by the switch and
        // MAX_VALUE is returned, so callers use that form just to hold every other kart while
        // moving the given one themselves.
        float dist = Float.MAX_VALUE;

        // One speed factor, drawn from the score bias, is shared by the moved kart and every other
        // kart this frame.
        float speed = this.randomSpeedFactor();

        switch(t) {
            case 0:
                unit.chase(speed);
                dist = unit.targetDistance;
                break;
            case 1:
                dist = unit.moveTo(speed, gameScreen.pendingX, gameScreen.pendingZ, false, true, 0);
                break;
            case 2:
                dist = unit.moveTo(speed, -2758.0F, 0.0F, true, true, 0);
                break;
            case 3:
                dist = unit.moveTo(speed, -2758.0F, 400.0F * this.scale, true, true, 0);
        }

        for(int x = this.kartCount - 1; x >= 0; x--) {
            Player other;
            if ((other = this.karts[x]) != unit) {
                other.moveTowardPlayer(speed, 0);
            }
        }

        return dist;
    }

    /**
     * Every kart steps through moveTowardPlayer at the same speed factor, with no kart singled
     * out.
     */
    private void holdPosition() {
        float speed = this.randomSpeedFactor();
        for (int x = this.kartCount - 1; x >= 0; x--) {
            this.karts[x].moveTowardPlayer(speed, 0);
        }

    }

    /**
     * Ranges from 0.5 at steer -100000 to 1.0 at 100000, and is 0.75 at 0.
     */
    private float randomSpeedFactor() {
        return 0.75F + this.lerpSteer(-0.25F, 0.25F);
    }

    /*
     * Keeps the lead kart and the shell's target in play: the other karts hold
     * their positions, the shell's target runs to a point projected by the lead
     * kart, and the lead kart's input or choice decides when the phase ends.
     */
    private void scatterKarts(int ignorePreset, float aimX, float aimZ) {
        // The lead kart and the pass receiver are excluded from holding. A keeper receiver just
        // holds, and any other receiver runs at factor 1.5 to the projected point.
        this.leadKart.updateBest();
        Player aiOpponent = Player.passTarget;

        float speed = this.randomSpeedFactor();

        int i;

        Player kart;

        for (i = this.kartCount - 1; i >= 0; --i) {
            if ((kart = this.karts[i]) != this.leadKart && kart != aiOpponent) {
                kart.moveTowardPlayer(speed, 0);
            }
        }

        if (aiOpponent != null) {
            if (aiOpponent.record.position == 0) {
                aiOpponent.moveTowardPlayer(speed, 0);
            } else {
                // The run point is refreshed 15 or more frames apart, with a random extra wait,
                // rather than every frame.
                if (this.retargetTime <= frameIndex) {
                    this.moveX = this.leadKart.projectX(aimX);
                    this.moveZ = this.leadKart.projectY(aimZ);
                    this.retargetTime = frameIndex + (15 + randomInt(10));
                }
                aiOpponent.moveTo(1.5F, this.moveX, this.moveZ, false, false, 0);
            }
        }

        // Side 0 waits for the lead kart's input. If none arrives by endTime, ignorePreset 0
        // awards a free kick at the lead kart's position and ignorePreset 1 starts phase 5. Only a
        // handled input reaches the phase end below.
        if (this.side == 0) {
            if (!this.leadKart.processInput(ignorePreset)) {
                if (frameIndex == this.endTime) {
                    if (ignorePreset == 0) {
                        gameScreen.awardFreeKick(this.leadKart, this.leadKart.opponent.nearestKart(), this.leadKart.x, this.leadKart.z, 3, 0);
                        return;
                    }
                    gameScreen.startPhase(5, this.mode);
                    return;
                }
                return;
            }
        } else {
            // Side 1 lets the lead kart choose, passing event 0 when shouldFire allows. Only a
            // completed choice ends the phase, and with ignorePreset 0 it also marks the
            // opponent's target current.
            if (this.opponent.target != null) {
                gameScreen.checkOutOfPlay(this.opponent.target);
            }
            int eventId = -1;
            if (this.shouldFire()) {
                eventId = 0;
            }
            if (!this.leadKart.chooseTarget(ignorePreset, eventId)) {
                return;
            }
            if (ignorePreset == 0 && this.opponent.target != null) {
                this.opponent.target.setCurrent(true);
            }
        }

        gameScreen.phaseEndTick = 1 + frameIndex;
    }

    /**
     * Returns true once endTime is reached. Before that it needs waitFrames above threshold, a
     * kart able to attack and a passed roll whose chance runs from 0 at steer -100000 to 100 per
     * 1000 at 100000.
     */
    private boolean shouldFire() {
            if (frameIndex < this.endTime && (leadKart.waitFrames <= threshold || !leadKart.canAttack || !rollChance(50 + (int)this.lerpSteer(-50.0F, 50.0F), 1000))) {
                return false;
            } else {
                return true;
            }
        }


    /* Updates each kart's distance and angle to the shell and the nearest kart's index. */
    private void computeDistances() {
        // The loop runs over live karts from the last slot down.
        float shellX = shell.x;
        float shellY = shell.z;
        float bestDist = Float.MAX_VALUE;

        for (int i = this.kartCount - 1; i >= 0; --i) {
            Player unit = this.karts[i];
            float dx = shellX - unit.x;
            float dz = shellY - unit.z;
            float dist = (float) Math.sqrt(dx * dx + dz * dz);

            // The previous frame's distance moves to bestDistance before the new one is stored, so
            // karts can compare the two.
            unit.bestDistance = unit.targetDistance;
            unit.targetDistance = dist;
            unit.targetX = atan2Degrees(dx, dz);

            // Strict less-than while counting down means ties go to the higher slot. With no live
            // karts, nearestIndex keeps its old value.
            if (dist < bestDist) {
                bestDist = dist;
                this.nearestIndex = i;
            }
        }
    }

    /* Shakes the camera along the direction from the pending point towards the goal. */
    private void pushAhead(float duration) {
        // Strength scales with duration: 0.5 gives 457.5 and 0.4 gives 366.
        float strength = duration * 915.0F;
        float angle = atan2Degrees(-gameScreen.pendingX, -this.trackZ - gameScreen.pendingZ) * 0.017453292F;

        screen.layer.shake((float) Math.cos(angle) * strength, -((float) Math.sin(angle) * strength));
    }

   /**
    * Checks only the wall slots from planPath, 1 to sortedCount-1, skipping the keeper. Each must
    * be within 25 units, a squared distance of 625, of its goal. Arrived karts roll 100 in 1000 to
    * play frame 2. With no wall it returns true.
    */
   private boolean allArrived() {
        boolean arrived = true;

        for (int slot = 1; slot < this.sortedCount; ++slot) {

            Player kart;

            float dx = (kart = this.karts[this.sortedIndex[slot]]).goalX - kart.x;
            float dz = kart.goalZ - kart.z;

            if (dx * dx + dz * dz > 625.0F) {
                arrived = false;
            } else if (rollChance(100, 1000)) {
                kart.setAnimFrame(2);
            }
        }

        return arrived;
    }

    /**
     * arg1 is scaled so that 90 maps to the full 100000. The sign is positive when this side
     * trails and negative when it leads. For example, 45 while trailing gives 50000.
     */
    public final void updateSteer(int arg1) {
        if (this.opponent.score.score > this.score.score) {
            this.steer = arg1 * 100000 / 90;
        } else if (this.opponent.score.score < this.score.score) {
            this.steer = arg1 * -100000 / 90;
        } else {
            this.steer = 0;
        }

        // Clamps values of arg1 past 90 to the range used by lerpSteer.
        this.steer = this.steer > 100000 ? 100000 : this.steer;
        this.steer = this.steer < -100000 ? -100000 : this.steer;
    }

    /* Moves goal positions away from nearby opposing karts. */
    private void clampToTrack() {
        // Without the shell and in segments 0-1, karts mark opponents within 420 units. With the
        // shell and in segments 2-4, they move out of range of nearby opponents. Keepers and karts
        // with ignoreHits are skipped in both cases.
        if (this.holding == 0) {
            if (this.segment < 2) {
                for (int i = 0; i < kartCount; i++) {
                    Player aiOpponent;
                    if (!(aiOpponent = this.karts[i]).ignoreHits && aiOpponent.record.position != 0) {
                        // 176400 is 420 squared, measured from the kart's goal and not its
                        // position.
                        Player near = this.opponent.findNearestKart(aiOpponent.goalX, aiOpponent.goalZ, 176400.0F);
                        if (near != null) {
                            // The goal sits 40 units from the opponent, closer to center in X and
                            // further out in Z. For example, an opponent at (300, -500) gives
                            // (260, -540).
                            if(near.x > 0.0F) {
                                aiOpponent.goalX = near.x - 40.0F;
                            }else{
                                aiOpponent.goalX = near.x + 40.0F;
                            }

                            if(near.z > 0.0F) {
                                aiOpponent.goalZ = near.z + 40.0F;
                            }else{
                                aiOpponent.goalZ = near.z - 40.0F;
                            }
                        }
                    }
                }
            }
        } else {
            if (this.segment >= 2) {
                for (int i = 0; i < kartCount; i++) {

                    Player aiOpponent;
                    if (!(aiOpponent = this.karts[i]).ignoreHits && aiOpponent.cooldown == 0 && aiOpponent.record.position != 0) {

                        // Within 150 units (22500 is 150 squared), the goal is pushed to exactly
                        // 150 units from the opponent along the line from it through the goal,
                        // then clamped to plus or minus 2116 in X and 3996 in Z.
                        Player near = this.opponent.findNearestKart(aiOpponent.goalX, aiOpponent.goalZ, 22500.0F);
                        if (near != null) {

                            float angle = atan2Degrees(aiOpponent.goalX - near.x, aiOpponent.goalZ - near.z) * 0.017453292F;

                            aiOpponent.goalX = Math.min(Math.max(near.x + (float) Math.cos(angle) * 150.0F, -2116.0F), 2116.0F);
                            aiOpponent.goalZ = Math.min(Math.max(near.z - (float) Math.sin(angle) * 150.0F, -3996.0F), 3996.0F);
                            // For 8 frames updateSpeeds and steerToward skip this kart's goal and
                            // only count down, so the pushed goal stands.
                            aiOpponent.cooldown = 8;
                        }
                    }
                }
            }
        }
    }

    /*
     * Lines up the last lineCount karts in a row beside the pending point
     * and puts kart 0 on the goal line.
     */
    private void planPath() {
        // The wall holds gameScreen.tickCount karts, taken from the last slots, spaced 60 units
        // apart. sortedIndex holds 11 entries, so the count must not exceed 10.
        int count = gameScreen.tickCount;
        float lineWidth = count * 60.0F;

        float startX = gameScreen.pendingX;
        float startZ = gameScreen.pendingZ;

        float centerX;
        float angleOffset;
        if (gameScreen.pendingX >= 0.0F) {
            centerX = -366.0F;
            angleOffset = -90.0F * this.scale;
        } else {
            centerX = 366.0F;
            angleOffset = 90.0F * this.scale;
        }

        // The aim direction is from the pending point to 366 units on the side opposite the
        // pending X's sign, on the goal line.
        float diffX = -centerX - startX;
        float diffZ = this.trackZ - startZ;
        float angle = atan2Degrees(diffX, diffZ);

        float radians = angle * 0.017453292F;
        // The wall's first kart starts 915 units from the pending point along that direction.
        float targetX = startX + (float) Math.cos(radians) * 915.0F;
        float targetZ = startZ - (float) Math.sin(radians) * 915.0F;

        radians = (angle + angleOffset) * 0.017453292F;
        // edgeX and edgeZ lie half a wall width to the side, and the step direction is derived
        // from them so the row runs across the line of the shot.
        float edgeX = targetX + (float) Math.cos(radians) * (lineWidth / 2.0F);
        float edgeZ = targetZ - (float) Math.sin(radians) * (lineWidth / 2.0F);

        radians = (atan2Degrees(edgeX - startX, edgeZ - startZ) + angleOffset) * 0.017453292F;
        float stepX = (float) Math.cos(radians) * 60.0F;
        float stepZ = -(float) Math.sin(radians) * 60.0F;

        int slot = 1;
        // Slots are written in rising order after slot 0, which keeps the single cursor in
        // updateSpeeds and steerToward in step.
        int kartIndex = this.kartCount - count;

        while (kartIndex < this.kartCount) {
            this.karts[kartIndex].ignoreHits = true;

            this.sortedIndex[slot] = (short) kartIndex;
            this.sortedX[slot]     = (short) targetX;
            this.sortedY[slot]     = (short) targetZ;

            targetX += stepX;
            targetZ += stepZ;
            kartIndex++;
            slot++;
        }

        float deltaX = targetX - startX;
        float deltaZ = targetZ - startZ;

        this.sortedIndex[0] = 0;
        // Extends the line from the pending point through the end of the wall to the goal-line Z,
        // giving the X where that line meets the goal line.
        float destX = startX + diffZ * deltaX / deltaZ;
        float bound = 256.19998F;
        // The keeper stands two thirds of the way from the center X towards that crossing, limited
        // to 256.2 either side.
        this.sortedX[0] = (short) Math.min(Math.max((destX * 2.0F + centerX) / 3.0F, -bound), bound);
        this.sortedY[0] = (short) this.trackZ;

        this.sortedCount = count + 1;
    }

    /**
     * Zeroing both counts removes the wall overrides, so goals come from frame rows again.
     */
    private void resetPath() {
        GameScreen gs = gameScreen;
        gs.tickCount = 0;
        this.sortedCount = 0;
    }

/* Sets the goal positions of all karts for the current command. */
private void updateSpeeds() {
    // Commands 0, 3 and 10 blend rows without a keep-out circle. 5 and 12 keep goals 250 and 800
    // units from the pending point, 13 and 14 keep them 915 units away, and 4, 11, 15 and 16 use
    // the selected row as it stands. Other commands leave goals untouched.
    switch (this.command) {
        case 0:
        case 3:
        case 10:
            this.steerToward(0.0F, 0.0F, 0.0F, 0.0F);
            return;

        // Goals taken straight from the selected frame row.
        case 4:
        case 11:
        case 15:
        case 16:
            short[] row = this.frames[this.frameRow];
            int cacheIdx = 0;

            for (int slot = 0; slot < this.kartCount; ++slot) {
                Player opp;
                // A kart on cooldown keeps its goal and counts down. Otherwise a wall override
                // wins over the row.
                if ((opp = this.karts[slot]).cooldown > 0) {
                    --opp.cooldown;
                } else if (this.sortedCount > 0 && slot == this.sortedIndex[cacheIdx]) {
                    opp.goalX = (float)this.sortedX[cacheIdx];
                    opp.goalZ = (float)this.sortedY[cacheIdx++];
                } else {
                    int pair = slot + slot;
                    opp.goalX = (float)row[pair];
                    opp.goalZ = (float)row[pair + 1] * this.scale;
                }
            }

            this.clampToTrack();
            return;

        case 5:
        case 12:
            // Each squared radius matches its distance: 250 squared is 62500 and 800 squared is
            // 640000, so goals inside the circle are moved to its edge.
            this.steerToward(gameScreen.pendingX, gameScreen.pendingZ,
                    this.command == 5 ? 62500.0F : 640000.0F,
                    this.command == 5 ? 250.0F : 800.0F);
            return;

        case 13:
        case 14:
            this.steerToward(gameScreen.pendingX, gameScreen.pendingZ, 837225.0F, 915.0F);
            return;
    }
}


/*
 * Blends two frame rows by the shell's progress along the track, pulls the
 * goals towards the shell's X and keeps them out of the circle of squared
 * radius clampR2 around the anchor point.
 */
private void steerToward(float anchorX, float anchorZ, float clampR2, float clampD) {

    // A forced value is used once. Otherwise the track position counts from this side's end, less
    // 803. For example, shell Z 0 gives 3213, segment 2 with remainder 1. Shell Z at this side's
    // end gives -803, which is clamped to 0.
    int rawMaster;
    if (this.forcedY >= 0.0F) {
        rawMaster = (int) this.forcedY;
        this.forcedY = -1.0F;
    } else {
        rawMaster = (int) (4016.0F - shell.z * this.scale) - 803;
    }
    if (rawMaster < 0) rawMaster = 0;

    // Each segment spans 1606 units and anything past segment 4 clamps to it. For example, 7229
    // gives segment 4.
    this.segment = rawMaster / 1606;
    int remainder = rawMaster % 1606;
    if (this.segment > 4) this.segment = 4;

    int curRow   = slotTable[this.holding][this.segment];
    short[] rowA = this.frames[curRow];

    short[] rowB;
    if (this.segment < 4) {
        rowB = this.frames[slotTable[this.holding][this.segment + 1]];
    } else {
        rowB = rowA;
    }

    // For example, a remainder of 803 gives a droop of 0.5, halfway between the two rows.
    float droop = remainder / 1606.0F;
    int cacheIdx = 0;

    for (int slot = 0; slot < this.kartCount; slot++) {
        Player kart = this.karts[slot];
        if (kart.cooldown > 0) {
            kart.cooldown--;
        } else if (this.sortedCount > 0 && slot == this.sortedIndex[cacheIdx]) {
            kart.goalX = (float) this.sortedX[cacheIdx];
            kart.goalZ = (float) this.sortedY[cacheIdx++];
        } else {
            int i = slot + slot;
            float ax = rowA[i],  az = rowA[i + 1] * this.scale;
            float bx = rowB[i],  bz = rowB[i + 1] * this.scale;

            // For example, ax 100, bx 300 and droop 0.5 give 200. A shell at X -300 then pulls it
            // a fifth of the way to 100, while the keeper is pulled only 1/7.8 of the way.
            float vx = ax - (ax - bx) * droop;
            float vz = az - (az - bz) * droop;

            vx = (slot == 0)
                    ? vx - (vx - shell.x) / 7.8F
                    : vx - (vx - shell.x) / 5.0F;

            // A clampR2 of 0 disables the circle. Otherwise a goal inside it is put at distance
            // clampD from the anchor, at the angleMidpoint of the anchor-to-goal and
            // anchor-to-goal-mouth directions, within the field limits.
            if (clampR2 > 0.0F) {
                float dx = vx - anchorX;
                float dz = vz - anchorZ;
                if (dx * dx + dz * dz < clampR2) {
                    float toKart  = atan2Degrees(dx, dz);
                    float toGoal  = atan2Degrees(-anchorX, this.trackZ - anchorZ);
                    float angle   = angleMidpoint(toKart, toGoal) * 0.017453292F;
                    vx = Math.min(Math.max(anchorX + (float) Math.cos(angle) * clampD, -2116.0F), 2116.0F);
                    vz = Math.min(Math.max(anchorZ - (float) Math.sin(angle) * clampD, -3996.0F), 3996.0F);
                }
            }

            kart.goalX = vx;
            kart.goalZ = vz;
        }
    }
    // Marking runs after blending, so opponent proximity has the last word over frame-row goals.
    this.clampToTrack();
}

    /*
     * Returns the nearest other kart whose direction from the given kart lies
     * within 90 degrees of angle (inFront) or outside it (!inFront).
     */
    public final Player findKartInDirection(Player from, float angle, boolean inFront) {
        // Skips from itself. On success, from's searchDist and searchAngle get the squared
        // distance and direction of the pick; with no candidate both become -1.
        float fromX = from.x;
        float fromZ = from.z;
        float bestAngle = 0.0F;
        float bestDist = Float.MAX_VALUE;
        int bestIndex = -1;
        for (int i = this.kartCount - 1; i >= 0; i--) {
            Player other = this.karts[i];
            if (from != other) {
                float dx = other.x - fromX;
                float dz = other.z - fromZ;
                float direction = atan2Degrees(dx, dz);
                float distSq;
                if (angleDiff(angle, direction) <= 90.0F == inFront && (distSq = dx * dx + dz * dz) < bestDist) {
                    bestDist = distSq;
                    bestAngle = direction;
                    bestIndex = i;
                }
            }
        }
        if (bestIndex >= 0) {
            from.searchDist = bestDist;
            from.searchAngle = bestAngle;
            return this.karts[bestIndex];
        }
        from.searchDist = -1.0F;
        from.searchAngle = -1.0F;
        return null;
    }

    /**
     * Shorthand with no distance limit, so it returns null only when every live kart is skip.
     */
    public final Player findNearestAt(Player skip, float x, float z) {
        return findNearestAt(skip, x, z, Float.MAX_VALUE);
    }

    public final Player findNearestAt(Player skip, float x, float z, float maxDistSq) {
        int bestIndex = -1;
        for (int i = this.kartCount - 1; i >= 0; i--) {
            Player other;
            if ((other = this.karts[i]) != skip) {
                float dx = other.x - x;
                float dz = other.z - z;
                float distSq;
                // maxDistSq shrinks to each better match, so on return it holds the winner's
                // squared distance, which is stored in searchDist. Ties keep the higher slot.
                if ((distSq = dx * dx + dz * dz) < maxDistSq) {
                    maxDistSq = distSq;
                    bestIndex = i;
                }
            }
        }
        if (bestIndex >= 0) {
            this.karts[bestIndex].searchDist = maxDistSq;
            return this.karts[bestIndex];
        }
        return null;
    }

    /**
     * Nearest kart with no limit and no kart skipped. It returns null only with no live karts.
     */
    public final Player findKartAt(float x, float z) {
        return findNearestKart(x, z, Float.MAX_VALUE);
    }

    /**
     * Only karts strictly inside maxDistSq count, and the winner's squared distance goes to
     * searchDist.
     */
    public final Player findNearestKart(float x, float z, float maxDistSq) {
        int bestIndex = -1;
        for (int i = this.kartCount - 1; i >= 0; i--) {
            Player kart;
            float dx = (kart = this.karts[i]).x - x;
            float dz = kart.z - z;
            float distSq;
            if ((distSq = dx * dx + dz * dz) < maxDistSq) {
                maxDistSq = distSq;
                bestIndex = i;
            }
        }
        if (bestIndex >= 0) {
            this.karts[bestIndex].searchDist = maxDistSq;
            return this.karts[bestIndex];
        }
        return null;
    }

    /*
     * Picks the kart behind the given kart's heading, within the maxSpeed
     * angle window, with the lowest weighted distance to the shell.
     */
    public final Player distanceTo(Player unitList, float selPoint) {
        // The reference angle is unitList.scale turned by 180 degrees. Candidates must have an
        // angle to the shell within maxSpeed of it. The lowest cost wins, and null means none
        // qualified.
        float bestCost = Float.MAX_VALUE;
        float refHeading = normalizeAngle(unitList.scale + 180.0F);
        int refIndex = unitList.index;
        int bestIndex = -1;

        for(int i = this.kartCount - 1; i >= 0; --i) {
            if (i != refIndex) {
                Player other = this.karts[i];
                float diff;
                float cost;
                // Cost is distance to the shell, minus |x| times selPoint, plus 15 per degree of
                // difference. For example, a distance of 500 and 20 degrees with selPoint 0 cost
                // 800.
                if ((diff = angleDiff(refHeading, other.targetX)) < this.maxSpeed && (cost = other.targetDistance - Math.abs(other.x) * selPoint + diff * 15.0F) < bestCost) {
                    bestCost = cost;
                    bestIndex = i;
                }
            }
        }

        if (bestIndex == -1) {
            return null;
        } else {
            return this.karts[bestIndex];
        }
    }

    /* Returns the kart (not kart 0) closest to the end line chosen by lineScale. */
    public final Player findNearestToLine(float lineScale) {
        // Slot 0 is never chosen, so at least two live karts are needed. When lineScale equals
        // this side's scale, distance is measured to Z -4016, otherwise to Z 4016. It is stored in
        // searchDist.
        float bestDist = Float.MAX_VALUE;
        int bestIndex = -1;
        float limit = 4016.0F;
        if (this.scale == lineScale) {
            for (int i = this.kartCount - 1; i >= 1; i--) {
                float dist;
                if ((dist = this.karts[i].z + limit) < bestDist) {
                    bestIndex = i;
                    bestDist = dist;
                }
            }
        } else {
            for (int i = this.kartCount - 1; i >= 1; i--) {
                float dist;
                if ((dist = limit - this.karts[i].z) < bestDist) {
                    bestIndex = i;
                    bestDist = dist;
                }
            }
        }
        Player kart;
        (kart = this.karts[bestIndex]).searchDist = bestDist;
        return kart;
    }

    /**
     * Relies on computeDistances having run. nearestIndex is not set negative anywhere in this
     * class.
     */
    public final Player nearestKart() {
        if (nearestIndex >= 0) {
            return karts[nearestIndex];
        }
        return null;
    }

    /* Maps the score bias onto the range from unitList to selPoint. */
    public final float lerpSteer(float unitList, float selPoint) {
        // steer -100000 gives the first bound and 100000 the second. For example, 50000 maps 0.75
        // of the way, so the range -0.25 to 0.25 gives 0.125.
        return (float)(this.steer - -100000) / 200000.0F * (selPoint - unitList) + unitList;
    }

    /**
     * Casting to the inferred type parameter lets a checked Throwable be thrown without a throws
     * clause. The return type only lets callers write throw rethrow(...), since the method never
     * returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
