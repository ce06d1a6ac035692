/**
 * Drives one player's reactions to the ball from key flags and random rolls. Each match handler
 * (onTick, onPause, onEnterState, onExitState, onResume, onReset2) first calls setMode, which
 * resets phase when the handler changes, then steps a phase machine. chooseAction and decideAction
 * pick between positioning, phase 1 and phase 2, and moveAndAim predicts where a flying ball
 * crosses the player's z. tryStartMove and tryLongJump pick a shot from tables and store its wait
 * steps, contact offsets and launch values in fields. updateShot counts those down each frame to
 * test contact and resolve it. playHonk sets both teams' forcedY while the ball is held.
 */
public final class Goalkeeper
extends Player {
    /**
     * Compared with currentMode by moveAndAim and tryStartMove. While the two differ, moveAndAim
     * goes straight to tryStartMove, and tryStartMove replaces the ball path's contact points with
     * a fixed point chosen by currentMode.
     */
    int lastMode = -1;
    int currentMode = -1;
    private boolean pendingReturn;
    /**
     * Largest targetDistance that tryLongJump accepts, indexed by its case: 0 when the ball is not
     * in flight, 1 when it flies with no hitTarget, 2 when it flies with a hitTarget.
     */
    private static float[] rangeLimits = new float[]{250.0f, 750.0f, 370.0f};
    /**
     * Set by chooseAction together with each non-zero result, then handed by decideAction to
     * rollChance against 1000. It is 1000 whenever the ball is in the box, and 150 or 350
     * otherwise.
     */
    private int chanceThreshold;
    /**
     * Shot type chosen from the grid by tryStartMove or by tryLongJump. It indexes spriteOf,
     * curveOf, minX, maxX, maxY and shotFrames, and types 3 and 4 change the queued text in
     * updateShot.
     */
    private int weaponType;
    /**
     * Side argument for moveAndAim and decideAction, and the column of idleAnimTable; setup only
     * recomputes it when match.phaseKind is -1.
     */
    int targetSide;
    /**
     * Copy of attackFlag for the weapon. Mode 0 keeps the body at startAngle and aims the contact
     * point separately; any other value turns the body onto the aim line. Mode 1 also reapplies
     * baseHeading during the wait in updateShot.
     */
    private byte attackMode;
    /**
     * Heading applied by beginShot when the shot animation starts.
     */
    private float startAngle;
    /**
     * Direction the shot aims at; a deflection in updateShot blends the ball's heading toward it.
     */
    private float aimAngle;
    /**
     * Sprite and per-step speed that beginShot passes to playSequence; frameSize also divides the
     * frame span to give burstCounter.
     */
    private int spriteId;
    private int frameSize;
    /**
     * Offset of the contact point from the player's position, already rotated into world axes;
     * updateShot adds it to x, y and z to measure the gap to the ball.
     */
    private float offsetX;
    private float offsetY;
    private float offsetZ;
    /**
     * Speed of the recovery sequence played when actionTimer reaches 1: 1024 normally, 512 in
     * state 2.
     */
    private int aimSpeed;
    /**
     * Animation steps from beginShot to the contact frame; updateShot counts it down once
     * stepsLeft is used up and tests contact when it hits zero.
     */
    private int burstCounter;
    /**
     * Steps to wait before beginShot so that contact lines up with the ball's path point; 0 starts
     * the shot at once.
     */
    private int stepsLeft;
    /**
     * Squared contact reach: 1296 (36 squared) after tryStartMove, 7396 (86 squared) after
     * tryLongJump.
     */
    private float maxDistSq;
    /**
     * True only after tryLongJump; it sends updateShot to the second contact branch and skips the
     * random deflection.
     */
    private boolean longRange;

    public Goalkeeper(PlayerRecord record, int index, int entry, Team own, Team other, int number) {
        super(record, index, entry, own, other, number);
    }

    @Override
    public final void reset() {
        super.reset();
        // Both modes go back to the value set by the field initialisers, so lastMode and
        // currentMode start out equal.
        this.currentMode = -1;
        this.lastMode = -1;
    }

    @Override
    protected final void playStance() {
        // state >> 1 maps states 0 and 1 to row 0 and states 2 and 3 to row 1; targetSide picks
        // the column.
        this.setAnimation(idleAnimTable[this.state >> 1][this.targetSide]);
    }

    @Override
    public final void setup() {
        super.setup();
        // Only when phaseKind is -1 is targetSide recomputed: 1 for a team in mode 0 with no
        // opponent, 0 otherwise. In any other phase it keeps its last value.
        if (this.match.phaseKind == -1) {
            this.targetSide = 0;
            if (this.team.mode == 0 && this.team.opponent == null) {
                this.targetSide = 1;
            }
        }
    }

    @Override
    public final void onTick() {
        // Every handler starts with setMode, so switching from another handler resets phase. A
        // positive actionTimer then freezes all decisions for this frame.
        this.setMode(2);
        if (this.actionTimer > 0) return;
        switch (this.phase) {
            case 0: {
                // While a kick, dive or get-up animation runs, neither movement nor key input is
                // handled.
                if (this.animState == ANIM_KICK) return;
                if (this.animState == ANIM_DIVE) return;
                if (this.animState == ANIM_GETUP) {
                    return;
                }
                this.updateMovement();
                switch (this.state) {
                    case 1: {
                        this.tryPass();
                        this.startRun();
                        break;
                    }
                    case 2: {
                        // In state 2 the player steers by getSteerAngle unless pose is 4.
                        if (this.pose != 4) {
                            this.setHeading(this.getSteerAngle());
                        }
                        // Holding for more than 150 phase ticks ends the hold through
                        // resetCooldown, which returns state to 1 without entering phase 3.
                        if (this.phaseTimer > 150) {
                            this.resetCooldown();
                            break;
                        }
                        // Each key flag is cleared as soon as it is read, so one press acts once.
                        // The left soft key leads to phase 3, which waits for nextPhaseTime.
                        if (GameMidlet.leftSoftHeld) {
                            GameMidlet.leftSoftHeld = false;
                            this.resetCooldown();
                            this.phase = 3;
                            break;
                        }
                        // Select and 0 both give attack type 1, and # gives type 2. Only the first
                        // matching key is handled in a frame.
                        if (GameMidlet.selectHeld || GameMidlet.num0Held) {
                            GameMidlet.num0Held = false;
                            GameMidlet.selectHeld = false;
                            this.startAttack(1);
                            break;
                        }
                        if (GameMidlet.hashHeld) {
                            GameMidlet.hashHeld = false;
                            this.startAttack(2);
                        }
                        break;
                    }
                }
            }
            break;
            case 3: {
                // Phase 3 ends on the exact frame nextPhaseTime, which resetCooldown and
                // startAttack set six frames ahead. It then turns, resumes play and returns to
                // phase 0.
                if (GameUtils.frameIndex == this.nextPhaseTime) {
                    this.startTurn(0);
                    this.resumePlay();
                    this.phase = 0;
                }
                break;
            }
        }
    }

    private void startAttack(int attackType) {
        // Refuses the attack when stateTable forbids going from the current animState to a kick,
        // leaving state and ball untouched.
        if (!stateTable[this.animState][ANIM_KICK]) {
            return;
        }
        this.pendingMode = attackType;
        this.playAnimation(2, 53, 1024);
        this.animState = ANIM_KICK;
        this.done = false;
        // Launches the ball along the player's heading (scale) with 40 as the third launch value,
        // then releases the holder.
        this.ball.launch(this.scale, 0.0f, 40.0f, 0.0f, this, 1);
        this.ball.releaseHolder();
        this.state = 1;
        // 1 + 5 lets phase 3 resume six frames later. The opponent's nearestKart gets its
        // nextDecisionTime eleven frames ahead, five frames after that.
        this.nextPhaseTime = GameUtils.frameIndex + 1 + 5;
        Player ballOwner;
        if (this.opponent != null && (ballOwner = this.opponent.nearestKart()) != null) {
            ballOwner.nextDecisionTime = GameUtils.frameIndex + 1 + 10;
        }
    }

    private void resetCooldown() {
        // Drops the current path, returns to state 1 and arms nextPhaseTime six frames ahead for a
        // phase 3 wait.
        this.clearPath();
        this.state = 1;
        this.nextPhaseTime = GameUtils.frameIndex + 1 + 5;
    }

    @Override
    public final void onPause() {
        this.setMode(3);
        if (this.actionTimer > 0) return;
        switch (this.phase) {
            case 0: {
                // Unlike onTick, phase 0 here is gated by the kick column of stateTable rather
                // than by three named animations.
                if (!stateTable[this.animState][ANIM_KICK]) return;
                this.updateSupport();
                switch (this.state) {
                    case 1: {
                        // While phaseTimer is within the position's limit and the roll fails, the
                        // player calls findKartInDirection along its heading. The base odds of 100
                        // against 1000 are shifted by lerpSteer(-300, 300); for example, a result
                        // of 150 gives rollChance(250, 1000).
                        if (this.phaseTimer <= phaseLimits[this.record.position] && !this.rollChance(100 + (int)this.team.lerpSteer(-300.0f, 300.0f), 1000)) {
                            this.opponent.findKartInDirection(this, this.scale, true);
                            // Fewer steps than maxSteps for the position keeps trailing; reaching
                            // the limit calls tryIdle.
                            if (this.stepCount < maxSteps[this.record.position]) {
                                this.updateTrailPosition();
                                return;
                            }
                            this.tryIdle();
                            return;
                        }
                        this.updateTrailPosition();
                        return;
                    }
                    case 2: {
                        // State 2 does nothing this frame while phaseTimer is within the position
                        // limit and a roll of 50 plus lerpSteer(-150, 150) against 1000 fails.
                        if (this.phaseTimer <= phaseLimits[this.record.position] && !this.rollChance(50 + (int)this.team.lerpSteer(-150.0f, 150.0f), 1000)) {
                            break;
                        }
                        // When isCloseToPlayer reports true, the ball is released: type 2 on a 700
                        // against 1000 roll, type 1 otherwise. Without that, resetCooldown leads
                        // into phase 3.
                        if (this.isCloseToPlayer()) {
                            if (this.rollChance(700, 1000)) {
                                this.startAttack(2);
                                return;
                            }
                            this.startAttack(1);
                            return;
                        }
                        this.resetCooldown();
                        this.phase = 3;
                    }
                }
                return;
            }
            case 3: {
                // Same exact-frame wait as phase 3 in onTick.
                if (GameUtils.frameIndex != this.nextPhaseTime) return;
                this.startTurn(0);
                this.resumePlay();
                this.phase = 0;
            }
        }
    }

    @Override
    public final void onResume() {
        this.setMode(4);
        if (this.actionTimer > 0) return;
        // Modes 4 and 5 only call tryIdle. setMode keeps phase when leaving either of them, so the
        // phase they inherit is kept.
        this.tryIdle();
    }

    @Override
    public final void onReset2() {
        this.setMode(5);
        if (this.actionTimer > 0) return;
        this.tryIdle();
    }

    @Override
    public final void onFinish() {
        // Stores team.distanceTo(this, 0) in target; isCloseToPlayer later reads target's x and z.
        this.target = this.team.distanceTo(this, 0.0f);
    }

    @Override
    public final void onExitState() {
        this.setMode(0);
        if (this.actionTimer > 0) return;
        switch (this.phase) {
            case 0: {
                // Phase 0 is the decision point: decideAction either switches to phase 1 or 2 or
                // positions the player on targetSide.
                this.decideAction(this.targetSide);
                return;
            }
            case 1: {
                // Phase 1 waits for a dive or pickup to end. With no hitTarget on the ball it
                // falls back to resetToIdleCooldown; otherwise it goes idle and returns to phase
                // 0.
                if (this.animState == ANIM_DIVE || this.animState == ANIM_PICKUP) {
                    return;
                }
                if (this.ball.hitTarget == null) {
                    this.resetToIdleCooldown();
                    return;
                }
                this.tryIdle();
                this.phase = 0;
                return;
            }
            case 2: {
                if (this.animState == ANIM_DIVE || this.animState == ANIM_DASH) {
                    return;
                }
                // pendingReturn false marks the way back. The player keeps positioning until
                // distanceToTarget is under 160000, then sets pendingReturn again and returns to
                // phase 0.
                if (!this.pendingReturn) {
                    this.moveAndAim(this.targetSide);
                    if (!(this.distanceToTarget() < 160000.0f)) return;
                    this.phase = 0;
                    this.pendingReturn = true;
                    return;
                }
                // Within 810000, chooseAction is rerun each frame. Any result other than 2 becomes
                // the new phase and is handled on a later frame.
                if (this.distanceToTarget() < 810000.0f) {
                    this.phase = this.chooseAction();
                    if (this.phase != 2) return;
                    // f is the z distance from the ball to the team's trackZ; the two atan2Degrees
                    // calls give the directions to x = -390 and x = 390 on that line.
                    float f = this.team.trackZ - this.ball.z;
                    // aim between the two goal posts, 210 units in front of the ball
                    float angle = this.angleMidpoint(this.atan2Degrees(-390.0f - this.ball.x, f), this.atan2Degrees(390.0f - this.ball.x, f)) * 0.017453292f;
                    // targetY is the z of the point 210 units from the ball along the midpoint
                    // angle, measured away from trackZ.
                    float targetY = this.ball.z - (float)Math.sin(angle) * 210.0f;
                    boolean bl;
                    decide: {
                        // Past 3816 in z (positive when team.scale is 1, negative otherwise),
                        // which is 200 short of the 4016 line used in tryStartMove, the player
                        // does not go to that point. It tries tryLongJump and falls back to
                        // defendGoal(1.0).
                        if (this.team.scale == 1.0f) {
                            if (targetY > 3816.0f) {
                                if (!this.tryLongJump()) {
                                    this.defendGoal(1.0f);
                                    bl = false;
                                    break decide;
                                }
                                bl = true;
                                break decide;
                            }
                        } else if (targetY < -3816.0f) {
                            if (!this.tryLongJump()) {
                                this.defendGoal(1.0f);
                                bl = false;
                                break decide;
                            }
                            bl = true;
                            break decide;
                        }
                        // Otherwise it moves there. If the ball is in range, it tries tryLongJump
                        // on a 100 against 1000 roll; if targetDistance is under 250, it tries
                        // tryDash on a 300 against 1000 roll. bl is whether either one started.
                        this.moveTo(1.0f, this.ball.x + (float)Math.cos(angle) * 210.0f, targetY, false, false, 1);
                        bl = this.isInRange(this.ball.x, this.ball.z) ? (this.rollChance(100, 1000) ? this.tryLongJump() : false) : (this.targetDistance < 250.0f && this.rollChance(300, 1000) ? this.tryDash() : false);
                    }
                    if (bl) {
                        this.phase = 0;
                        return;
                    }
                    return;
                }
                // Beyond 810000 the next frame takes the return branch above.
                this.pendingReturn = false;
                return;
            }
            case 5: {
                this.moveAndAim(this.targetSide);
                return;
            }
        }
    }

    /**
     * Results 1 and 2 take effect only when rollChance passes with the chanceThreshold that
     * chooseAction just set. A failed roll, result 0 or any other value falls back to moveAndAim
     * on the given side.
     */
    private void decideAction(int side) {
        int n = this.chooseAction();
        switch (n) {
            case 1: 
            case 2: {
                if (!this.rollChance(this.chanceThreshold, 1000)) break;
                this.phase = n;
                return;
            }
            case 0: {
                this.moveAndAim(side);
                return;
            }
        }
        this.moveAndAim(side);
    }

    /**
     * Returns 0 (position), 1 or 2; decideAction uses the non-zero results as phase numbers, and
     * every non-zero path also sets chanceThreshold.
     */
    private int chooseAction() {
        // While the ball's nextTarget is this player and tickCount2 is 0, the player stays put.
        if (this.ball.nextTarget == this && this.ball.tickCount2 == 0) {
            return 0;
        }
        boolean bl = this.isInBox(this.ball.x, this.ball.z);
        // The close-ball branch needs no dive running, targetDistance under 1200, and either a
        // ball speed below 25 or a ball heading within 140 degrees of the player's.
        if (this.animState != ANIM_DIVE && this.targetDistance < 1200.0f && (this.ball.speed < 25.0f || this.angleDiff(this.scale, this.ball.scale) < 140.0f)) {
            Player player = this.team.nearestKart();
            // If this player is its team's nearestKart, a ball with a hitTarget gives 2, a
            // disabled ball gives 0, and anything else gives 1. A ball in the box raises the
            // threshold to 1000.
            if (player == this) {
                if (this.ball.hitTarget != null) {
                    this.chanceThreshold = 150;
                    if (bl) {
                        this.chanceThreshold = 1000;
                    }
                    return 2;
                }
                if (!this.ball.isEnabled()) {
                    return 0;
                }
                this.chanceThreshold = 350;
                if (bl) {
                    this.chanceThreshold = 1000;
                }
                return 1;
            }
            // Otherwise only an opposing hitTarget matters. In the box it gives 2 at once;
            // outside, it gives 2 when its heading differs from this player's by more than 120
            // degrees, unless a teammate qualifies in the loop.
            player = this.ball.hitTarget;
            if (player != null && player.team != this.team) {
                if (bl) {
                    this.chanceThreshold = 1000;
                    return 2;
                }
                float f2 = player.scale;
                if (this.angleDiff(f2, this.scale) > 120.0f) {
                    Player[] mates = this.team.karts;
                    int count = this.team.kartCount;
                    int n = 1;
                    // a teammate closer to the ball and facing differently takes over
                    while (n < count) {
                        Player mate;
                        // The loop starts at index 1, so karts[0] is never checked.
                        if ((mate = mates[n]).targetDistance < this.targetDistance && stateTable[this.animState][ANIM_RUN] && this.angleDiff(f2, mate.scale) > 100.0f) {
                            return 0;
                        }
                        ++n;
                    }
                    this.chanceThreshold = 150;
                    return 2;
                }
            }
        }
        // Outside the close-ball case, a live ball in the box still gives 1 with threshold 1000.
        if (bl && this.ball.isEnabled()) {
            this.chanceThreshold = 1000;
            return 1;
        }
        return 0;
    }

    /**
     * Within 1000 of the point (0, trackZ), where the squared distance is under 1000000, the
     * player defends the goal. If an opponent is the ball's nextTarget in range, it may dive on a
     * 600 against 1000 roll, and a started dive returns to phase 0. Farther away it simply returns
     * to phase 0.
     */
    private void resetToIdleCooldown() {
        boolean bl = false;
        float f = this.ball.x;
        float f2 = this.team.trackZ - this.ball.z;
        if (f * f + f2 * f2 < 1000000.0f) {
            this.defendGoal(1.0f);
            bl = true;
            Player player = this.ball.nextTarget;
            if (player != null && player.team != this.team && this.isInRange(this.ball.x, this.ball.z) && this.rollChance(600, 1000) && this.tryLongJump()) {
                this.phase = 0;
            }
        }
        if (!bl) {
            this.phase = 0;
        }
    }

    @Override
    public final void onEnterState() {
        this.setMode(1);
        if (this.actionTimer > 0) return;
        switch (this.phase) {
            case 0: {
                // onEnterState always decides with side 0, whereas onExitState uses targetSide.
                this.decideAction(0);
                return;
            }
            case 1: {
                if (this.animState == ANIM_DIVE || this.animState == ANIM_PICKUP) {
                    return;
                }
                if (this.ball.hitTarget == null) {
                    this.resetToIdleCooldown();
                    return;
                }
                // With a hitTarget, phase 1 here follows the ball on side 0 instead of going idle.
                this.followBall(1.0f, 0);
                this.phase = 0;
            }
        }
    }

    private void moveAndAim(int side) {
        float f;
        // A running dive is never interrupted.
        if (this.animState == ANIM_DIVE) {
            return;
        }
        // While lastMode and currentMode differ, positioning is replaced by a save attempt whose
        // contact point comes from currentMode.
        if (this.lastMode != this.currentMode) {
            this.tryStartMove();
            return;
        }
        // predict where the flying ball crosses this player's line
        predict: {
            // Prediction needs a flying, moving ball with no hitTarget. f2 is the keeper's z minus
            // the ball's. When the ball has the larger z, its scale must lie strictly between 0
            // and 180; otherwise it must lie between 180 and 360. In both cases f2/speed must stay
            // within 35: f2 = -700 with speed 20 gives -35, which still passes.
            if (this.ball.hitTarget == null && this.ball.inFlight && this.ball.speed != 0.0f) {
                float f2;
                if ((f2 = this.z - this.ball.z) < 0.0f) {
                    if (f2 / this.ball.speed < -35.0f || this.ball.scale >= 180.0f || this.ball.scale <= 0.0f) {
                        f = Float.MIN_VALUE;
                        break predict;
                    }
                } else if (f2 / this.ball.speed > 35.0f || this.ball.scale <= 180.0f || this.ball.scale >= 360.0f) {
                    f = Float.MIN_VALUE;
                    break predict;
                }
                float f3;
                // The ball's x at the player's z follows from the cosTheta/sinTheta ratio. A zero
                // sinTheta or a crossing beyond 490 either way leaves no prediction, which
                // Float.MIN_VALUE marks.
                if (this.ball.sinTheta != 0.0f && (f3 = this.ball.x - f2 * this.ball.cosTheta / this.ball.sinTheta) >= -490.0f && f3 <= 490.0f) {
                    f = f3;
                } else {
                    f = Float.MIN_VALUE;
                }
            } else {
                f = Float.MIN_VALUE;
            }
        }
        if (f == Float.MIN_VALUE) {
            this.followBall(4.0f, side);
            return;
        }
        // If no save starts, the player moves along goalZ to 90% of the crossing plus 10% of
        // goalX; with f = 200 and goalX = 0 it aims at x = 180.
        if (!this.tryStartMove() && this.actionTimer <= 0) {
            this.moveTo(1.0f, f * 0.9f + this.goalX * 0.1f, this.goalZ, false, false, side);
        }
    }

    private void updateTrailPosition() {
        // Pressure from isCloseToPlayer turns with argument 2; otherwise the player turns with 0
        // and resumes play.
        if (this.isCloseToPlayer()) {
            this.startTurn(2);
        } else {
            this.startTurn(0);
            this.resumePlay();
        }
    }

    private boolean isCloseToPlayer() {
        // Reports true when target is null or when a roll of 400 plus lerpSteer(-250, 250) against
        // 1000 passes. Only on a failed roll are opponents checked: their nearestKart under 750
        // targetDistance, or findNearestKart finding one within 360000 of target. evaluated is set
        // on every call.
        boolean bl = true;
        this.evaluated = true;
        if (this.target != null && !this.rollChance(400 + (int)this.team.lerpSteer(-250.0f, 250.0f), 1000)) {
            Player player;
            bl = (player = this.opponent.nearestKart()) != null && player.targetDistance < 750.0f || this.opponent.findNearestKart(this.target.x, this.target.z, 360000.0f) != null;
        }
        return bl;
    }

    @Override
    public final void postUpdate() {
        super.postUpdate();
        // During a dive postUpdate leaves forcedY alone; updateShot calls playHonk itself while
        // the recovery timer runs.
        if (this.animState == ANIM_DIVE) return;
        this.playHonk();
    }

    @Override
    protected final void updateShot() {
        // Only animState 17 is handled. stepsLeft counts down the wait, beginShot starts the
        // animation, and burstCounter counts to the contact frame. After that, the looped flag and
        // actionTimer drive the recovery.
        switch (this.animState) {
            case 17: {
                if (!this.done) {
                    if (this.stepsLeft > 0) {
                        if (--this.stepsLeft == 0) {
                            this.beginShot();
                        } else if (this.attackMode == 1) {
                            this.setHeading(this.baseHeading);
                        }
                    } else if (this.burstCounter-- == 0) {
                        // Contact is resolved only when phaseKind is -1; otherwise the shot ends
                        // without touching the ball.
                        if (this.match.phaseKind == -1) {
                            float f = this.x + this.offsetX - this.ball.x;
                            float f2 = this.y + this.offsetY - this.ball.y;
                            float f3 = this.z + this.offsetZ - this.ball.z;
                            float distSq;
                            // The contact point is the position plus the rotated offsets, and its
                            // squared distance to the ball must be within maxDistSq.
                            if ((distSq = f * f + f2 * f2 + f3 * f3) <= this.maxDistSq) {
                                this.match.onBallPlayed(this);
                                if (this.match.roundTimer != 33) {
                                    this.match.onTackle(this);
                                }
                                // Faster balls, larger distances and more power lower the sum,
                                // while skill raises it. A sum at or below 0 deflects the ball,
                                // and above 0 takes the second branch. For example, speed 10,
                                // distSq 100, skill 50 and power 100 give 10 plus randomInt(1000).
                                // longRange always takes the second branch.
                                float power = this.aimSpeedRaw + this.rangeB;
                                if (!this.longRange && !(-(this.ball.speed * 24.0f) - distSq * 1.5f + this.skill * 12.0f - power * 2.0f + this.randomInt(1000) > 0.0f)) {
                                    float lift = this.random.nextFloat() * 40.0f - 20.0f;
                                    // The new heading moves from the ball's heading toward
                                    // aimAngle by their difference over 180, plus a spread of 35
                                    // degrees either way. The ball keeps its speed and gets a lift
                                    // between -20 and 20.
                                    float direction = this.angleLerp(this.ball.scale, this.aimAngle, this.angleDiff(this.aimAngle, this.ball.scale) / 180.0f) + this.random.nextFloat() * 70.0f - 35.0f;
                                    this.ball.lastTarget = this.ball.nextTarget;
                                    this.ball.launch(direction, lift, this.ball.speed, 0.0f, this, 1);
                                    this.ball.releaseHolder();
                                    // Text 60 is queued for a deflection, or 71 for weapons 3 and
                                    // 4 above 210 power.
                                    int n3 = 60;
                                    if ((this.weaponType == 3 || this.weaponType == 4) && power > 210.0f) {
                                        n3 = 71;
                                    }
                                    this.sound.queueText(this.fillPlaceholderById(n3, this.record.name), 1, 20);
                                } else {
                                    // The second branch calls setBurst(2), puts the camera on this
                                    // player and offers text 59 to queueTextIfRoom, or 71 for
                                    // weapons 3 and 4 above 190 power, together with the name.
                                    this.setBurst(2);
                                    this.match.camera.setTarget(this);
                                    int n2 = 59;
                                    if ((this.weaponType == 3 || this.weaponType == 4) && power > 190.0f) {
                                        n2 = 71;
                                    }
                                    this.sound.queueTextIfRoom(new String[]{this.fillPlaceholderById(n2, this.record.name), this.record.name}, new short[]{1, 1}, 20);
                                }
                            }
                        }
                        this.done = true;
                    }
                }
                // When the animation loops and the weapon has no shotFrames, the shot ends at once
                // with the stance and a 10-frame actionTimer. Otherwise the delay is 10 minus
                // lerpSteer(-20, 20), floored at 0, plus 20 in state 2, plus 2; a lerpSteer of 5
                // in state 1 gives 7.
                if (this.renderer.looped) {
                    this.renderer.looped = false;
                    if (this.shotFrames[this.weaponType] == 0) {
                        this.playStance();
                        this.match.camera.setTarget(this.ball);
                        this.actionTimer = 10;
                    } else {
                        int n = 10 - (int)this.team.lerpSteer(-20.0f, 20.0f);
                        this.actionTimer = n < 0 ? 0 : n;
                        this.aimSpeed = 1024;
                        if (this.state == 2) {
                            this.actionTimer += 20;
                            this.aimSpeed = 512;
                        }
                        this.actionTimer = 2 + this.actionTimer;
                    }
                } else if (this.actionTimer == 1) {
                    this.match.camera.setTarget(this.ball);
                    this.animState = ANIM_GETUP;
                    this.playSequence(shotTable[this.state >> 1][this.weaponType], this.aimSpeed);
                }
                // While actionTimer is between 1 and 10, forcedY keeps being updated.
                if (this.actionTimer > 0 && this.actionTimer < 11) {
                    this.playHonk();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    private void beginShot() {
        // Marks pendingFire, turns to startAngle and starts the shot sprite at frameSize speed; it
        // is called once stepsLeft is 0.
        this.pendingFire = true;
        this.setHeading(this.startAngle);
        this.playSequence(this.spriteId, this.frameSize);
    }

    private boolean tryStartMove() {
        // Plans a save against a flying ball when targetDistance is under 700 and stateTable
        // allows a dive. It finds the path segment crossing the reach line, maps the crossing to a
        // grid cell that picks the shot, and fills the shot fields. It returns true only when a
        // dive has been set up.
        if (this.targetDistance < 700.0f && this.ball.inFlight && stateTable[this.animState][ANIM_DIVE]) {
            this.ball.predictPath();
            // reachSq is 366 squared; lineY is the z bound, checked with both signs.
            float reachSq = 133956.0f;
            float lineY = 4016.0f;
            float aimHeading = this.scale;
            float cos = this.cosHeading;
            float sin = this.sinHeading;
            int attempt = 0;
            // At most two attempts. If the crossing segment lies beyond lineY either way, the
            // heading is recomputed to reach where the ball crosses that line, and the search runs
            // again.
            while (attempt < 2) {
                // origin is the point reach units ahead of the player; the normal is the heading
                // turned by -90 degrees.
                float originX = this.x + this.reach * cos;
                float originY = this.z - this.reach * sin;
                float normalAngle;
                float normalCos = (float)Math.cos(normalAngle = (aimHeading - 90.0f) * 0.017453292f);
                float normalSin = (float)Math.sin(normalAngle);
                int low = 0;
                int high = 8;
                int mid = 8;
                // binary search for the path segment that crosses the player's reach line
                while (true) {
                    search: {
                        // The search starts at the last point, index 8. A point with a
                        // non-negative projection lies on or past the reach line.
                        if (-(this.ball.pathX[mid] - originX) * -normalSin + (this.ball.pathZ[mid] - originY) * normalCos >= 0.0f) {
                            if ((high = mid - 1) >= low) {
                                break search;
                            }
                            // If even index 0 lies past the line, the player waits 10 frames and
                            // gives up. Otherwise mid steps back to the last point before the
                            // crossing.
                            if (mid == 0) {
                                this.waitFrames(10);
                                return false;
                            }
                            mid--;
                        } else {
                            if ((low = mid + 1) <= high) {
                                break search;
                            }
                            // When no point has crossed, the last point is used only if it lies
                            // beyond lineY either way, so that the line test below can run on it.
                            if (low == 9) {
                                if (!(this.ball.pathZ[high] < -lineY) && !(this.ball.pathZ[high] > lineY)) {
                                    return false;
                                }
                                mid = high;
                            }
                        }
                        float startX = this.ball.pathX[mid];
                        float startHeight = this.ball.pathY[mid];
                        float startY;
                        // The segment starts at path[mid], and mid is incremented so that
                        // path[mid] becomes its end; from here on mid is at least 1.
                        if ((startY = this.ball.pathZ[mid++]) < -lineY) {
                            // Beyond -lineY the ball's straight line from its current position is
                            // extended to z = -lineY. A crossing beyond 410 either way leaves
                            // nothing to save.
                            float dx = startX - this.ball.x;
                            float dy;
                            if ((dy = startY - this.ball.z) == 0.0f) {
                                dy = 1.0f;
                            }
                            float shift = dx * (-lineY - this.ball.z) / dy;
                            float crossX;
                            if ((crossX = this.ball.x + shift) > 410.0f || crossX < -410.0f) {
                                return false;
                            }
                            // The new heading puts the crossing on the reach circle of radius 366.
                            // depth is the player's z distance to the line and root the x
                            // half-width, so a line farther than 366 away cannot be reached. step
                            // is added or subtracted by side.
                            float depth = -lineY - this.z;
                            float rest;
                            if ((rest = reachSq - depth * depth) < 0.0f) {
                                return false;
                            }
                            float root = (float)Math.sqrt(rest);
                            if (crossX < this.x) {
                                aimHeading = this.atan2Degrees(-root, depth) - this.step + 90.0f;
                            } else {
                                aimHeading = this.atan2Degrees(root, depth) + this.step - 90.0f;
                            }
                            float rad;
                            cos = (float)Math.cos(rad = aimHeading * 0.017453292f);
                            sin = (float)Math.sin(rad);
                        } else {
                            if (!(startY > lineY)) {
                                float endX = this.ball.pathX[mid];
                                float endHeight = this.ball.pathY[mid];
                                float endY = this.ball.pathZ[mid];
                                // When lastMode differs from currentMode, the segment is replaced
                                // by a fixed vertical target. Modes 0 and 2 lie 200 to either side
                                // along team.scale at height 120; modes 1 and 3 sit at the
                                // player's x, at heights 20 and 200.
                                if (this.lastMode != this.currentMode) {
                                    switch (this.currentMode) {
                                        case 0: {
                                            startX = endX = this.x - this.team.scale * 200.0f;
                                            endHeight = 120.0f;
                                            startHeight = 120.0f;
                                            break;
                                        }
                                        case 1: {
                                            startX = endX = this.x;
                                            endHeight = 20.0f;
                                            startHeight = 20.0f;
                                            break;
                                        }
                                        case 2: {
                                            startX = endX = this.x + this.team.scale * 200.0f;
                                            endHeight = 120.0f;
                                            startHeight = 120.0f;
                                            break;
                                        }
                                        case 3: {
                                            startX = endX = this.x;
                                            endHeight = 200.0f;
                                            startHeight = 200.0f;
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                }
                                this.match.releaseObserved();
                                // Both ends are expressed along the reach line (side) and across
                                // it (depth). A depthDelta of 0 is replaced by 1 so the division
                                // stays finite.
                                float dx0 = startX - originX;
                                float dy0 = startY - originY;
                                float side0 = dx0 * normalCos + dy0 * -normalSin;
                                float depth0 = -dx0 * -normalSin + dy0 * normalCos;
                                float dx1 = endX - originX;
                                float dy1 = endY - originY;
                                float side1 = dx1 * normalCos + dy1 * -normalSin;
                                float depth1 = -dx1 * -normalSin + dy1 * normalCos;
                                float sideDelta = side1 - side0;
                                float heightDelta = endHeight - startHeight;
                                float depthDelta;
                                if ((depthDelta = depth1 - depth0) == 0.0f) {
                                    depthDelta = 1.0f;
                                }
                                // Side and height are blended by depth1/depthDelta. The height
                                // selects a row counted from the top, and 420 minus the side
                                // selects a column; a blend outside the grid returns false. For
                                // example, with gridRows 6 and gridCellHeight 40, a height of 90
                                // gives row 6 - 2 - 1 = 3.
                                float ratio = depth1 / depthDelta;
                                int row;
                                int col;
                                if ((row = gridRows - (int)((startHeight + heightDelta * ratio) / gridCellHeight) - 1) >= 0 && row < gridRows
                                        && (col = (int)((420.0f - (side0 + sideDelta * ratio)) / gridCellWidth)) >= 0 && col < gridCols) {
                                    this.weaponType = gridShot[row][col];
                                    this.spriteId = spriteOf[this.weaponType];
                                    byte frame = gridFrame[row][col];
                                    float frameX = frameW[this.spriteId][frame];
                                    float frameY = frameH[this.spriteId][frame];
                                    this.offsetY = offY[this.spriteId][frame];
                                    this.frameSize = stepSize(sprites[this.spriteId]);
                                    short span = spans[this.spriteId][frame];
                                    // burstCounter is the number of steps to the contact frame's
                                    // span, rounded to the nearest step, and stepsLeft is what
                                    // remains of mid. For example, span 5000 with frameSize 1024
                                    // gives (5000 - 512) / 1024 = 4, so mid 6 waits 2 steps.
                                    this.burstCounter = (span - (this.frameSize >> 1)) / this.frameSize;
                                    this.stepsLeft = mid - this.burstCounter;
                                    // An animation too long for mid is sped up to span/mid per
                                    // step, capped at 1024, and starts at once. For example, span
                                    // 5000 with mid 3 gives 1666, which is capped to 1024, giving
                                    // burstCounter 4 again.
                                    if (this.stepsLeft < 0) {
                                        this.frameSize = span / mid;
                                        if (this.frameSize > 1024) {
                                            this.frameSize = 1024;
                                        }
                                        this.burstCounter = (span - (this.frameSize >> 1)) / this.frameSize;
                                        this.stepsLeft = 0;
                                    }
                                    this.ownerIndex = curveOf[this.weaponType];
                                    float[] distanceCurve = distanceCurves[this.ownerIndex];
                                    float[] liftCurve = liftCurves[this.ownerIndex];
                                    // index works out to gridTiming[row][col] up to float
                                    // rounding, and it selects the entry of both curves.
                                    this.tableRatio = (float)gridTiming[row][col] / this.burstCounter;
                                    int index = (int)(this.tableRatio * this.burstCounter);
                                    this.attackMode = attackFlag[this.weaponType];
                                    float dist;
                                    switch (this.attackMode) {
                                        case 0: {
                                            this.offsetX = frameX * this.cosHeading + frameY * this.sinHeading;
                                            this.offsetZ = -frameX * this.sinHeading + frameY * this.cosHeading;
                                            float ddx = startX - (this.x + this.offsetX);
                                            float ddy = startY - (this.z + this.offsetZ);
                                            this.startAngle = aimHeading;
                                            this.aimAngle = this.atan2Degrees(ddx, ddy);
                                            float rad = this.aimAngle * 0.017453292f;
                                            this.shotCos = (float)Math.cos(rad);
                                            this.shotSin = (float)Math.sin(rad);
                                            dist = (float)Math.sqrt(ddx * ddx + ddy * ddy);
                                            break;
                                        }
                                        default: {
                                            float ddx = startX - this.x;
                                            float ddy = startY - this.z;
                                            float full = (float)Math.sqrt(ddx * ddx + ddy * ddy);
                                            this.startAngle = this.aimAngle = this.atan2Degrees(ddx, ddy);
                                            float rad = this.aimAngle * 0.017453292f;
                                            this.shotCos = (float)Math.cos(rad);
                                            this.shotSin = (float)Math.sin(rad);
                                            this.offsetX = frameX * this.shotCos + frameY * this.shotSin;
                                            this.offsetZ = -frameX * this.shotSin + frameY * this.shotCos;
                                            dist = full - frameX;
                                            break;
                                        }
                                    }
                                    // Each launch value is the distance or lift divided by its
                                    // curve entry. aimSpeedRaw is kept between minX and maxX times
                                    // scaleBase, and rangeB between 0 and maxY times scaleBase. A
                                    // curve entry of 0 or less leaves the value at 0 before
                                    // clamping.
                                    float lift = startHeight - this.offsetY;
                                    this.aimSpeedRaw = 0.0f;
                                    if (distanceCurve[index] > this.aimSpeedRaw) {
                                        this.aimSpeedRaw = dist / distanceCurve[index];
                                    }
                                    float maxPower = maxX[this.weaponType] * this.scaleBase;
                                    this.aimSpeedRaw = this.aimSpeedRaw < minX[this.weaponType] ? minX[this.weaponType] : this.aimSpeedRaw;
                                    this.aimSpeedRaw = this.aimSpeedRaw > maxPower ? maxPower : this.aimSpeedRaw;
                                    this.rangeB = 0.0f;
                                    if (liftCurve[index] > this.rangeB) {
                                        this.rangeB = lift / liftCurve[index];
                                    }
                                    float maxLift = maxY[this.weaponType] * this.scaleBase;
                                    this.rangeB = this.rangeB < 0.0f ? 0.0f : this.rangeB;
                                    this.rangeB = this.rangeB > maxLift ? maxLift : this.rangeB;
                                    // The start position is saved and tryIdle runs before
                                    // animState is set, so ANIM_DIVE replaces whatever state those
                                    // calls leave.
                                    this.moveStartX = this.x;
                                    this.moveStartY = this.y;
                                    this.moveStartZ = this.z;
                                    this.fireDelay = 0.0f;
                                    this.tryIdle();
                                    if (this.stepsLeft == 0) {
                                        this.beginShot();
                                    }
                                    this.longRange = false;
                                    // A contact reach of 36 units; with longRange false,
                                    // updateShot may deflect.
                                    this.maxDistSq = 1296.0f;
                                    this.animState = ANIM_DIVE;
                                    this.done = false;
                                    return true;
                                }
                                return false;
                            }
                            float dx = startX - this.ball.x;
                            float dy;
                            if ((dy = startY - this.ball.z) == 0.0f) {
                                dy = 1.0f;
                            }
                            float shift = dx * (lineY - this.ball.z) / dy;
                            float crossX;
                            if ((crossX = this.ball.x + shift) > 410.0f || crossX < -410.0f) {
                                return false;
                            }
                            float depth = lineY - this.z;
                            float rest;
                            if ((rest = reachSq - depth * depth) < 0.0f) {
                                return false;
                            }
                            float root = (float)Math.sqrt(rest);
                            if (crossX < this.x) {
                                aimHeading = this.atan2Degrees(-root, depth) + this.step - 90.0f;
                            } else {
                                aimHeading = this.atan2Degrees(root, depth) - this.step + 90.0f;
                            }
                            float rad;
                            cos = (float)Math.cos(rad = aimHeading * 0.017453292f);
                            sin = (float)Math.sin(rad);
                        }
                        attempt++;
                        // Leaves the search so the outer loop can retry with the new heading.
                        break;
                    }
                    // Midpoint of the remaining index range.
                    mid = low + high >> 1;
                }
            }
        }
        return false;
    }

    /**
     * Plans a dive without the segment search. The target is the ball now, its predicted path, or
     * a lead on the carrier, and a launch value beyond its table maximum rejects the dive.
     */
    private boolean tryLongJump() {
        if (!stateTable[this.animState][ANIM_DIVE]) {
            return false;
        }
        int n = 0;
        Player player = this.ball.hitTarget;
        if (this.ball.inFlight) {
            n = player == null ? 1 : 2;
        }
        float f = rangeLimits[n];
        if (this.targetDistance > f) {
            return false;
        }
        this.weaponType = 0;
        this.stepsLeft = 0;
        float f2 = this.ball.x;
        float f3 = this.ball.y;
        float f4 = this.ball.z;
        // For a free flying ball, weapon types 2, 1 and 0 are tested. The winner has the smallest
        // non-negative path height at its contact step above the frame's offY, and type 2 stays if
        // none qualifies.
        if (n == 1) {
            this.ball.predictPath();
            this.weaponType = 2;
            float f5 = Float.MAX_VALUE;
            // pick the shot whose contact height is closest above the ball
            for (int n2 = this.weaponType; n2 >= 0; n2--) {
                byte sprite = spriteOf[n2];
                byte frame = defaultFrame[n2];
                int step = stepSize(sprites[sprite]);
                float f6;
                if ((f6 = this.ball.pathY[(spans[sprite][frame] - (step >> 1)) / step] - offY[sprite][frame]) >= 0.0f && f6 < f5) {
                    f5 = f6;
                    this.weaponType = n2;
                }
            }
        }
        this.spriteId = spriteOf[this.weaponType];
        byte n8 = defaultFrame[this.weaponType];
        this.frameSize = stepSize(sprites[this.spriteId]);
        // Steps to the contact frame, rounded as in tryStartMove; stepsLeft stays 0, so the dive
        // starts at once.
        this.burstCounter = (spans[this.spriteId][n8] - (this.frameSize >> 1)) / this.frameSize;
        float f7 = frameW[this.spriteId][n8];
        float f8 = frameH[this.spriteId][n8];
        this.offsetY = offY[this.spriteId][n8];
        switch (n) {
            case 1: {
                f3 = this.ball.pathY[this.burstCounter];
                f2 = this.ball.pathX[this.burstCounter];
                f4 = this.ball.pathZ[this.burstCounter];
                break;
            }
            case 2: {
                // For a carried ball the aim leads the carrier along its heading by runSpeed times
                // the contact steps plus 50; runSpeed 8 with burstCounter 4 gives 82.
                float lead = player.runSpeed * this.burstCounter + 50.0f;
                f2 = player.x + lead * player.cosHeading;
                f3 = this.ball.y;
                f4 = player.z - lead * player.sinHeading;
                break;
            }
        }
        // Case 0 keeps the ball's current position, and a point outside isInRange rejects the
        // dive.
        if (!this.isInRange(f2, f4)) {
            return false;
        }
        this.ownerIndex = curveOf[this.weaponType];
        float[] fArray = distanceCurves[this.ownerIndex];
        float[] fArray2 = liftCurves[this.ownerIndex];
        this.tableRatio = (float)defaultTiming[this.weaponType] / this.burstCounter;
        int n10 = (int)(this.tableRatio * this.burstCounter);
        float dx = f2 - this.x;
        float dy = f4 - this.z;
        float f13 = (float)Math.sqrt(dx * dx + dy * dy);
        this.startAngle = this.atan2Degrees(dx, dy);
        float f14 = this.startAngle * 0.017453292f;
        this.shotCos = (float)Math.cos(f14);
        this.shotSin = (float)Math.sin(f14);
        this.offsetX = f7 * this.shotCos + f8 * this.shotSin;
        this.offsetZ = -f7 * this.shotSin + f8 * this.shotCos;
        float f10 = f13 - f7;
        float f11 = f3 - this.offsetY;
        this.aimSpeedRaw = 0.0f;
        // An unscaled value above maxX, or above maxY for the lift, rejects the dive. Accepted
        // values are clamped with caps of scaleBase times 1.1 times the table maximum.
        if (fArray[n10] > this.aimSpeedRaw) {
            this.aimSpeedRaw = f10 / fArray[n10];
        }
        float f15 = maxX[this.weaponType];
        if (this.aimSpeedRaw > f15) {
            return false;
        }
        float f16 = this.scaleBase * 1.1f;
        float f5 = f15 * f16;
        this.aimSpeedRaw = this.aimSpeedRaw < minX[this.weaponType] ? minX[this.weaponType] : this.aimSpeedRaw;
        this.aimSpeedRaw = this.aimSpeedRaw > f5 ? f5 : this.aimSpeedRaw;
        this.rangeB = 0.0f;
        if (fArray2[n10] > this.rangeB) {
            this.rangeB = f11 / fArray2[n10];
        }
        f15 = maxY[this.weaponType];
        if (this.rangeB > f15) {
            return false;
        }
        f3 = f15 * f16;
        this.rangeB = this.rangeB < 0.0f ? 0.0f : this.rangeB;
        this.rangeB = this.rangeB > f3 ? f3 : this.rangeB;
        this.moveStartX = this.x;
        this.moveStartY = this.y;
        this.moveStartZ = this.z;
        this.fireDelay = 0.0f;
        this.tryIdle();
        if (this.stepsLeft == 0) {
            this.beginShot();
        }
        this.longRange = true;
        // A contact reach of 86 units; longRange true makes updateShot skip the deflection roll.
        this.maxDistSq = 7396.0f;
        this.animState = ANIM_DIVE;
        this.done = false;
        return true;
    }

    private void setMode(int newMode) {
        // Acts only when aiState changes. Leaving modes 0 to 3 resets phase to 0 unless it is 5,
        // and entering mode 0 sets pendingReturn. Leaving 4 or 5 keeps the phase.
        if (this.aiState != newMode) {
            switch (this.aiState) {
                case 3: 
                case 2: 
                case 1: 
                case 0: {
                    if (this.phase == 5) break;
                    this.phase = 0;
                }
            }
            switch (newMode) {
                case 0: {
                    this.pendingReturn = true;
                }
            }
            this.aiState = newMode;
        }
    }

    private void playHonk() {
        // While the player holds the ball and roundTimer is not 33, forcedY is 2008 for its team
        // and 4016 for the opponent in state 1, swapped in state 2. The team's value is set even
        // when there is no opponent.
        if (this.match.roundTimer == 33) {
            return;
        }
        switch (this.state) {
            case 1: {
                if (!this.isHoldingBall()) {
                    return;
                }
                this.team.forcedY = 2008.0f;
                if (this.opponent == null) return;
                this.opponent.forcedY = 4016.0f;
                break;
            }
            case 2: {
                if (!this.isHoldingBall()) {
                    return;
                }
                this.team.forcedY = 4016.0f;
                if (this.opponent == null) return;
                this.opponent.forcedY = 2008.0f;
            }
        }
    }
}
