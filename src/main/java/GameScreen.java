import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Match screen: runs the kick-off sequence, restarts, fouls and cards,
 * substitutions from the squad list and the pause menu.
 */
public final class GameScreen extends ManagerScreen {
    /**
     * Options scene taken from midlet.scene_list[2] in onLoad; it receives the outcome (0 after
     * the full-time steps, 1 when menu item 4 is chosen), both TeamStats objects and any
     * camera-view change made in the menu.
     */
    OptionsScene hudState;
    /**
     * Index into game.sections for the side data of teams[0]; endIndex is the same for teams[1] in
     * a match. Both also select the badge and digit images that onLoad hands to the HUD.
     */
    private int startIndex;
    private int endIndex;
    /**
     * Index into difficultyDelays, so it must be 0, 1 or 2; onLoad also passes it to
     * activeCar.setDifficulty.
     */
    int difficulty;
    /**
     * Chooses the user's team: 0 means teams[0], any other value teams[1]. It is also the first
     * constructor argument of teams[0], and with 0 the random formation in onLoad goes to the away
     * side.
     */
    private int sideIndex;
    /**
     * Passed unchanged as the first constructor argument of teams[1]; nothing else here reads it.
     */
    private int maxRounds;
    /**
     * Divides Player.speedScale (1 / laneCount) and multiplies tickRate in onLoad, so a larger
     * value both shrinks the speed scale and needs more ticks per clock unit; zero would make the
     * speed scale infinite.
     */
    private int laneCount;
    /**
     * Low 16 bits of the last setPhase event: 2 to 10 for restarts and scripted steps, -1 while
     * the ball is in play (set by resumePlay).
     */
    int phaseKind;
    /**
     * Passed to scheduler.setup in onLoad as its fourth argument.
     */
    private int roundLimit;
    /**
     * High 16 bits of the last setPhase event; 65536 or 131072 when the stoppage carries a card. A
     * nonzero value keeps update from starting queued substitutions during that stoppage.
     */
    int phaseFlags;
    // set when one of the user's players is sent off
    private boolean pendingMenuToggle;
    /**
     * Pitch change applied to the camera each frame during the drifting scripted steps; setPhase
     * picks its sign against the random start, e.g. +0.25 from a low start pitch and -0.25 from a
     * high one.
     */
    private float pitchStep;
    /**
     * Frame at which the current phase ends; update tests frameIndex for equality with it, so an
     * end frame already in the past is never matched by that check.
     */
    int phaseEndTick;
    /**
     * Its setCrowd calls follow the sequence: on during the scripted steps, off in training; pause
     * is called when phase 8 starts.
     */
    Scheduler scheduler;
    Ball ball;
    Team[] teams;
    Team activeCar;
    /**
     * Two team indices used by onBallOut cases 4 and 5 to choose which team restarts; starts as
     * {1, 0} and both entries flip in switchEnds at the second-half set-up.
     */
    private int[] lanesOwner = new int[2];
    /**
     * Player followed during phase 8; setPhase takes ball.nextTarget but switches to
     * ball.lastTarget when that player is the position-0 player of the team about to kick off.
     */
    Player focusTarget;
    SceneGraph sceneGraph;
    CameraController camera;
    /**
     * Running ticks since the current half's kick-off; reset to 0 when step 10 or 21 ends.
     */
    float elapsedTicks;
    /**
     * 1 / tickRate; turns elapsedTicks into clock units and scales pendingScore in computeScore.
     */
    private float secondsPerTick;
    /**
     * Ticks per clock unit, laneCount * 60000 / 2970 in integer arithmetic: laneCount 1 gives 20,
     * so secondsPerTick is 0.05 and 45 units take 900 running ticks; laneCount 2 gives 40 and 1800
     * ticks.
     */
    private float tickRate;
    /**
     * Match clock rebuilt from elapsedTicks on each running tick; step 11 waits for 45 and step 22
     * for 90, which works because tickRoundTime adds 45 during steps 22 and 23 after elapsedTicks
     * restarts at the second-half kick-off.
     */
    int roundTime;
    /**
     * Clock value that ends the extra time: computeScore() plus 45 or 90, set in step 11 or 22.
     */
    private int thresholdTick;
    /**
     * Step of the match sequence: 0 to 10 before the first kick-off, 11 first half, 12 its extra
     * time, 13 to 21 between the halves and the second-half set-up, 22 second half, 23 its extra
     * time, 24 to 31 the full-time steps, 33 training.
     */
    int roundTimer;
    /**
     * Step a skip key jumps to in the skippable steps: 10 before the first kick-off, 18 between
     * the halves, 21 during the second-half set-up, 31 at full time. Steps 10 and 21 also end by
     * moving to resumeTimer + 1.
     */
    private int resumeTimer;
    /**
     * Team index that kicks off after a scripted sequence (0 for the first half, 1 for the second)
     * and after phase 8 (the team other than the one given to phase 8).
     */
    private int opponentIndex;
    Hud hud;
    private boolean menuOpen;
    /**
     * 0, 1 or 2; openMenu hides that many leading items through the table {0, 2, 3}.
     * updateMenuCount sets 0 or 1 and the full-time step 24 sets 2.
     */
    private int menuCount;
    private TitledPanel popup;
    /**
     * Vertical position at which setActive draws image 11 and the pitch while teamPanel.id is 1;
     * choosing menu item 1 in update adds popup.y to it.
     */
    public static int scoreX;
    /**
     * Squad rows still selectable in the list; removeFromOrder shrinks it, and list rows at or
     * past it are ignored.
     */
    private int orderSize;
    /**
     * Lineup the teams actually use, squad row per slot; order below is the lineup arranged in the
     * squad list. applySwap compares the two to find pending changes, and undoConflicts and
     * copyOrder bring currentOrder in line.
     */
    private int[] currentOrder;
    int[] order;
    /**
     * Number of pairs in pendingPairs; each pair is an on-pitch slot and the slot of the bench
     * player who replaces it.
     */
    int pendingCount;
    /**
     * Number of pairs in conflictPairs, each two on-pitch slots whose players trade positions.
     */
    private int conflictCount;
    // pairs of slots: pending substitutions and pending position swaps
    private Vector pendingPairs;
    /**
     * Flat list of Integer slot pairs for pending position swaps, read two elements at a time.
     */
    private Vector conflictPairs;
    /**
     * Camera target saved by update when a substitution run starts and restored by
     * nextSubstitution when it ends.
     */
    Vector3 pendingTarget;
    /**
     * Index into cameraAngles and into the setups in focusCamera, so it must be 0, 1 or 2.
     */
    int cameraView;
    /**
     * View chosen in the open menu; closeMenu applies it only when it differs from cameraView.
     */
    private int savedCameraView;
    /**
     * Camera pitch for each view, used by focusCamera and by the camera sweep that ends setPhase
     * case 10.
     */
    private static final float[] cameraAngles = {45.0F, 90.0F, 0.0F};
    /**
     * Goalkeeper put into phase 5 by observe; releaseObserved resets it only while it is still in
     * that phase.
     */
    private Goalkeeper observedTrack;
    /**
     * First argument of rollChance in onCollision, by difficulty; a true roll lets a challenge
     * made during recovery go unpunished.
     */
    private static int[] difficultyDelays = {60, 30, 0};
    /**
     * Ball spot for the next restart, written by awardFreeKick and onBallOut; when phase 5 ends,
     * update copies it into ball.launchX and launchZ.
     */
    public float pendingX;
    public float pendingZ;
    /**
     * Kind of the last free kick in the low 16 bits (2 or 3, or 4 once it becomes a penalty) with
     * any card flag above.
     */
    private int lastFlags;
    /**
     * Player charged with the last offence; setPhase points the camera at this player when a card
     * is shown.
     */
    public Player selectedTarget;
    /**
     * Player taking the last free kick; setupFreeKick sets this player's team heading.
     */
    public Player aimTarget;
    /**
     * Armed by onBallEvent and consumed by the next onBallPlayed, which turns it into a free kick
     * when the touching player is ball.nextTarget.
     */
    private boolean pendingFire;
    /**
     * Set by onBallEvent when reachCode is 0 after a kind-3 free kick; onBallOut cases 4 and 5
     * then choose phase 6 instead of phase 8.
     */
    private boolean pendingEscape;
    /**
     * True while the ball is in play; the clock and the 64-frame stopKarts call only run then.
     * startPhase clears it; resumePlay and resume set it.
     */
    public boolean running;
    /**
     * Set while a substitution run is in progress so update doesn't start another; cleared by
     * nextSubstitution after the last substitution.
     */
    public boolean roundEnded;
    /**
     * Request to carry out queued substitutions at the next stoppage without a card; cleared when
     * the run starts, by nextSubstitution and by resume.
     */
    public boolean pendingFireFlag;
    /**
     * Weight of stoppages since the last extra-time calculation; awardFreeKick and startPhase add
     * to it, and computeScore turns it into clock units and clears it.
     */
    private int pendingScore;
    /**
     * When set, the next onBallOut starts phase 5 for this player's team instead of the usual
     * choice; cleared there and by clearRestart.
     */
    Player hoverTarget;
    /**
     * Free-kick rating from setupFreeKick, clamped to 0 to 5.
     */
    int tickCount;
    // row of the squad list marked for a swap, -1 when none
    private int selectedSlot;
    // league of the match, shown in the intro popup
    Tournament competition;

    /**
     * Prepares a full match: roundTimer 0 makes the setPhase(10, 0) in onLoad start the steps
     * before the first kick-off, and laneCount fixes the player speed scale. Must be called before
     * onLoad.
     */
    public final void configure(int startIndex, int endIndex, int sideIndex, int maxRounds, int difficulty, int laneCount, int cameraView, int roundLimit) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.sideIndex = sideIndex;
        this.maxRounds = maxRounds;
        this.laneCount = laneCount;
        this.cameraView = cameraView;
        menuOpen = false;
        this.difficulty = difficulty;
        this.roundLimit = roundLimit;
        Player.speedScale = 1.0F / laneCount;
        roundTimer = 0;
    }

    /**
     * Prepares the one-team mode marked by roundTimer 33: difficulty 0, the user on teams[0] and a
     * speed scale of 0.5. endIndex, laneCount and the clock fields keep their values, since onLoad
     * and tickRoundTime skip them in this mode.
     */
    public final void configureTraining(int startIndex, int cameraView, int roundLimit) {
        this.startIndex = startIndex;
        difficulty = 0;
        sideIndex = 0;
        this.cameraView = cameraView;
        this.roundLimit = roundLimit;
        menuOpen = false;
        Player.speedScale = 0.5F;
        roundTimer = 33;
    }

    /**
     * Starts the full-time steps: roundTimer 24 selects setPhase case 24, and startPhase stops the
     * clock first.
     */
    public final void startRound() {
        System.currentTimeMillis();
        roundTimer = 24;
        startPhase(10, 0);
    }

    /**
     * Sets each side's TeamStats.score to the larger of two randomInt draws whose bound grows with
     * the section's average rating. Example: averages of 220 give (242 - 175) / 15 = 4 for teamA
     * and (220 - 175) / 15 = 3 for teamB; averages below 175 give a bound of 0.
     */
    public static void initTeamRatings(int teamA, int teamB, TeamStats profileA, TeamStats profileB) {
        // the home team gets a 10% rating advantage
        int fillCount = Math.max((game.sections[teamA].averageRating() * 110 / 100 - 175) / 15, 0);
        int fillCount2 = Math.max((game.sections[teamB].averageRating() - 175) / 15, 0);
        profileA.score = Math.max(randomInt(fillCount), randomInt(fillCount));
        profileB.score = Math.max(randomInt(fillCount2), randomInt(fillCount2));
    }

    /**
     * Resets the squad order to the identity, one entry per row of a section, with no pending
     * changes; onLoad calls it before the teams are built.
     */
    private void initOrder() {
        pendingCount = 0;
        conflictCount = 0;
        pendingPairs = new Vector();
        conflictPairs = new Vector();
        orderSize = game.rowsPerSection;
        currentOrder = new int[orderSize];
        order = new int[orderSize];
        for (int i = 0; i < orderSize; i++) {
            order[i] = i;
        }
        copyOrder();
    }

    // Swaps two squad slots and rebuilds the lists of pending position swaps
    // and substitutions; refuses (and swaps back) when more than three
    // substitutions would be used.
    private boolean applySwap(int fromSlot, int toSlot) {
        // Swaps in order first, then rebuilds both pair lists from scratch by comparing the first
        // kartCount slots of order with currentOrder, so earlier swaps that cancel out leave
        // nothing pending.
        swapElements(order, fromSlot, toSlot);
        pendingCount = 0;
        conflictCount = 0;
        pendingPairs.removeAllElements();
        conflictPairs.removeAllElements();
label_l5_for_loop:
        for (int i = 0; i < activeCar.kartCount; i++) {
            // Example: with kartCount 11, swapping slot 3 with bench slot 12 makes order[3] 12,
            // and indexOf(currentOrder, 12) returns 12, not below 11, so (3, 12) is a
            // substitution. Swapping slots 3 and 5 records (3, 5) at i = 3 and finds the reverse
            // pair at i = 5.
            if (currentOrder[i] != order[i]) {
                int pendingSlot = 0;
                if ((pendingSlot = indexOf(currentOrder, order[i])) < activeCar.kartCount) {
                    // both players are on the pitch: a position swap
                    int j = 0;
                    int conflictCount2 = conflictPairs.size();
                    // Skips a swap already recorded from the other slot, so each position swap is
                    // listed once.
                    for (j = 0; j < conflictCount2; j += 2) {
                        if (((Integer) conflictPairs.elementAt(j)).intValue() == pendingSlot && ((Integer) conflictPairs.elementAt(j + 1)).intValue() == i) {
                            continue label_l5_for_loop;
                        }
                    }
                    conflictCount++;
                    conflictPairs.addElement(new Integer(i));
                    conflictPairs.addElement(new Integer(pendingSlot));
                } else {
                    // a bench player comes on: a substitution
                    if (pendingCount >= 3 - activeCar.score.sequence) {
                        // Example: with score.sequence at 1 the limit is 2, so a third bench
                        // player brought on finds pendingCount at 2; the recursive call restores
                        // order and rebuilds both lists for it before false is returned.
                        applySwap(fromSlot, toSlot);
                        return false;
                    }
                    pendingCount++;
                    pendingPairs.addElement(new Integer(i));
                    pendingPairs.addElement(new Integer(pendingSlot));
                }
            }
        }
        return true;
    }

    /**
     * Moves the row in slot to the end of order, shifting later rows up, copies order into
     * currentOrder and shrinks orderSize. Example: order {0, 1, 2, 3, 4} and slot 1 give {0, 2, 3,
     * 4, 1}. The shift covers the whole array, not only the first orderSize rows, and the copy
     * drops any pending difference between the two orders.
     */
    public final void removeFromOrder(int slot) {
        int lastSlot = order.length;
        int removed = order[slot];
        System.arraycopy(order, slot + 1, order, slot, lastSlot - slot - 1);
        order[lastSlot - 1] = removed;
        copyOrder();
        orderSize--;
    }

    /**
     * Makes the lineup in use match the edited one; both arrays have one entry per row from
     * initOrder.
     */
    private void copyOrder() {
        System.arraycopy(order, 0, currentOrder, 0, order.length);
    }

    // Applies pending position swaps, except those involving the controlled player.
    private void undoConflicts() {
        // Slot of the player the user controls; swaps touching it stay pending, and because update
        // calls this on every frame while conflictCount is above zero, they are applied once
        // control passes to another player.
        int pinSlot = -1;
        Player pendingTarget = activeCar.target;
        if (pendingTarget != null) {
            pinSlot = pendingTarget.index;
        }
        // Walks the pairs from last to first so removing a pair doesn't shift pairs still to be
        // visited; (conflictCount - 1) << 1 is the index of the last pair's first element.
        for (int i = (conflictCount - 1) << 1; i >= 0; i -= 2) {
            int low = (Integer) conflictPairs.elementAt(i);
            int high = (Integer) conflictPairs.elementAt(i + 1);
            if (pinSlot == low || pinSlot == high) {
                continue;
            }
            activeCar.swapSlots(low, high);
            swapElements(currentOrder, low, high);
            conflictCount--;
            // The second removal at the same index takes the pair's second element, which has
            // moved down into it.
            conflictPairs.removeElementAt(i);
            conflictPairs.removeElementAt(i);
        }
    }

    /**
     * Points every stored reference to oldTarget at newTarget, except the ball's hit and next
     * targets, which are cleared, then drops Player's cache.
     */
    public final void replaceTarget(Player oldTarget, Player newTarget) {
        if (selectedTarget == oldTarget) {
            selectedTarget = newTarget;
        }
        if (aimTarget == oldTarget) {
            aimTarget = newTarget;
        }
        if (hoverTarget == oldTarget) {
            hoverTarget = newTarget;
        }
        if (activeCar.target == oldTarget) {
            activeCar.target = newTarget;
        }
        if (activeCar.lastTarget == oldTarget) {
            activeCar.lastTarget = newTarget;
        }
        if (focusTarget == oldTarget) {
            focusTarget = newTarget;
        }
        if (ball.hitTarget == oldTarget) {
            ball.hitTarget = null;
        }
        if (ball.nextTarget == oldTarget) {
            ball.nextTarget = null;
        }
        Player.releaseCache();
    }

    /**
     * Carries out queued substitutions one per call: each call removes the first pair and passes
     * its on-pitch slot to activeCar.launchKart. Once none remain it undoes the set-up made in
     * update. The post-decrement runs even at zero, so after the closing call pendingCount is -1,
     * which the tests elsewhere (above 0, below 1) treat like zero.
     */
    public final void nextSubstitution(boolean success) {
        if (pendingCount-- > 0) {
            int pinSlot = (Integer) pendingPairs.elementAt(0);
            pendingPairs.removeElementAt(0);
            pendingPairs.removeElementAt(0);
            activeCar.launchKart(pinSlot, success);
        } else {
            roundEnded = false;
            pendingFireFlag = false;
            // Restores the target saved when the run began; resetCamera re-applies zoom and
            // following only when success is true.
            camera.setTarget(pendingTarget);
            if (success) {
                resetCamera();
            }
            pendingTarget = null;
            // Pairs with the pushState made in update when the run began.
            GameUtils.popState();
            frameIndex--;
            activeCar.updateCommand();
            hud.setMode(0);
        }
    }

    /**
     * Sets a fixed yaw and the pitch of the current view, then frames the focus with view-specific
     * limits; a cameraView outside 0 to 2 throws on cameraAngles before the switch is reached.
     */
    private void focusCamera(Vector3 focus) {
        camera.setYaw(-20.0F);
        camera.setPitch(cameraAngles[cameraView]);
        switch (cameraView) {
            default:
                break;
            case 0: {
                camera.setup(focus, 4242.64F, 1500.0F, 9.0F, 120.0F, 2490.0F, 2475.0F, 2260.0F, 3775.0F, true);
                break;
            }
            case 1: {
                camera.setup(focus, 4242.64F, 1500.0F, 9.0F, 120.0F, 3304.0F, 0.0F, 2516.0F, 4016.0F, false);
                break;
            }
            case 2: {
                camera.setup(focus, 4242.64F, 1500.0F, 9.0F, 120.0F, 0.0F, 4000.0F, 2516.0F, 3500.0F, false);
                break;
            }
        }
    }

    /**
     * Runs one frame. Panel and list input come first; while the pause menu is open it returns
     * before the clock, phase changes and simulation, so the match stands still. Otherwise it
     * ticks the clock, advances roundTimer, ends a phase whose end frame has come, starts queued
     * substitutions, applies position swaps, steps ball and teams, sets the zoom and renders the
     * scene graph.
     */
    public final void update() {
        boolean repaint = false;
        if (teamPanel != null) {
            // Panel id 0 is the pause menu built in openMenu; a panel with id 1 closes the menu as
            // soon as it reports a selection.
            switch (teamPanel.id) {
                default:
                    break;
                case 0: {
                    switch (teamPanel.selection()) {
                        default:
                            break;
                        case 0: {
                            // open the squad list for substitutions
                            clearScene();
                            releaseImage(9);
                            System.gc();
                            MenuList.buildStrip(smallFont.getLineAdvance(), smallFont.getLineAdvance(), palette, shadowPalette);
                            selectedSlot = -1;
                            listPanel = new MenuList(this);
                            // Row colours: 6 for players on the pitch, 10 for the rest of the
                            // selectable squad, 14 for rows moved out by removeFromOrder.
                            int[] colors = new int[game.rowsPerSection];
                            MenuList.fillRange(colors, 6, 0, activeCar.kartCount);
                            MenuList.fillRange(colors, 10, activeCar.kartCount, orderSize);
                            MenuList.fillRange(colors, 14, orderSize, game.rowsPerSection);
                            listPanel.setData(game.buildRows(game.currentSection, true, order), new String[] {getText(23), getText(24), getText(25)}, new int[] {3, 6, 3}, new int[] {24, 20, 20}, colors);
                            // Width is the list content plus 16 pixels on each side, at most 204,
                            // centred in the clip area with a fixed height of 192; the list sits
                            // inside with a 48-pixel top band and 16-pixel margins.
                            int width = Math.min(listPanel.contentWidth + 16 + 16, 204);
                            int x = (clipWidth - width) >> 1;
                            int y = (clipHeight - 192) >> 1;
                            setBounds(x, y, width, 192);
                            // The title band takes 80% of the width, e.g. 163 of 204 pixels.
                            popup = new TitledPanel(x, y, width, 192, getText(8), (width << 3) / 10, -1207957488, 536872976, 16, 48, width - 16 - 16, 128);
                            listPanel.setBounds(screenX + 16, screenY + 48, screenWidth - 16 - 16, screenHeight - 48 - 16);
                            listPanel.updateLayout();
                            listPanel.select(0);
                            break;
                        }
                        case 1: {
                            clearScene();
                            releaseImage(10);
                            System.gc();
                            preloadImages(11, 12);
                            showPopup(7);
                            scoreX += popup.y;
                            createTactics(1, 63, scoreX, -5);
                            break;
                        }
                        case 3: {
                            closeMenu();
                            break;
                        }
                        case 4: {
                            closeMenu();
                            // Outcome 1 marks leaving through menu item 4, as opposed to 0 at the
                            // end of the full-time steps.
                            hudState.outcome = 1;
                            ManagerScreen.popState();
                            return;
                        }
                    }
                    break;
                }
                case 1: {
                    int selected = teamPanel.selection();
                    if (selected >= 0) {
                        closeMenu();
                    }
                    break;
                }
            }
            repaint = true;
        }
        if (listPanel != null) {
            int selected = listPanel.update();
            // Squad edits are accepted only for rows below orderSize and only while no
            // substitution or position swap is pending, so one batch is carried out before the
            // next can be made.
            if (selected >= 0 && selected < orderSize && pendingCount < 1 && conflictCount < 1) {
                if (selectedSlot >= 0) {
                    int slotA = order[selectedSlot];
                    int slotB = order[selected];
                    // only players whose positions allow it may be swapped
                    if (activeGrid[activeCar.formation.getEntry(slotA).position][activeCar.formation.getEntry(slotB).position]) {
                        if (selectedSlot == selected) {
                            listPanel.unmarkRow(selectedSlot);
                            selectedSlot = -1;
                        } else if (!activeCar.score.isSentOff(slotA) && !activeCar.score.isSentOff(slotB) && applySwap(selectedSlot, selected)) {
                            listPanel.swapRows(selectedSlot, selected);
                            listPanel.select(selected);
                            listPanel.unmarkRow(selectedSlot);
                            selectedSlot = -1;
                        }
                    }
                } else {
                    // A first press marks the row; the next press on another row attempts the
                    // swap.
                    selectedSlot = selected;
                    listPanel.markRow(selectedSlot);
                }
            }
            repaint = true;
        }
        if (repaint) {
            midlet.markDirty(screenX, screenY, screenX + screenWidth, screenY + screenHeight);
        }
        // The right soft key toggles the pause menu; clearing the flag makes one press toggle
        // once.
        if (GameMidlet.rightSoftHeld) {
            GameMidlet.rightSoftHeld = false;
            menuOpen = !menuOpen;
            if (menuOpen) {
                openMenu();
            } else {
                closeMenu();
            }
        }
        if (menuOpen) {
            return;
        }
        // Training (roundTimer 33) runs without a clock.
        if (roundTimer != 33) {
            tickRoundTime();
        }
        // Steps with a camera pitch drift fall through into the skippable steps, so they take both
        // actions.
        switch (roundTimer) {
            case 0:
            case 1:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31: {
                // No break: these steps also accept the skip key below.
                camera.adjustPitch(pitchStep);
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
            case 20:
            case 21:
            case 24: {
                // a key press skips the current sequence step
                if (GameMidlet.consumeAction()) {
                    popup = null;
                    // A skip jumps to resumeTimer and ends the phase on this frame, so the
                    // phase-end block below acts at once. Example: a key during step 3 sets
                    // roundTimer 10, and the block then moves to step 11 and sets up the kick-off,
                    // leaving out step 10's camera sweep.
                    roundTimer = resumeTimer;
                    phaseEndTick = frameIndex;
                }
                break;
            }
            case 11: {
                // At 45 clock units the extra time is worked out from pendingScore and announced,
                // then step 12 waits for it to run out.
                if (roundTime >= 45) {
                    int score = computeScore();
                    // Example: laneCount 1 (secondsPerTick 0.05) and pendingScore 4000 give 4000 *
                    // 0.05 * 0.04 = 8, so the half goes on until roundTime reaches 53.
                    thresholdTick = score + 45;
                    hud.queueTextIfRoom(new String[] {getText(91), fillPlaceholderById(92, "" + score)}, new short[] {1, 1}, 1);
                    hud.subtitle = getText(46);
                    roundTimer = 12;
                }
                break;
            }
            case 12: {
                if (roundTime >= thresholdTick) {
                    hud.subtitle = null;
                    System.currentTimeMillis();
                    roundTimer = 13;
                    // Step 13 begins the steps between the halves through setPhase case 13.
                    startPhase(10, 0);
                }
                break;
            }
            case 22: {
                // Same as step 11 for the second half, with 90 as the base.
                if (roundTime >= 90) {
                    int score = computeScore();
                    thresholdTick = score + 90;
                    hud.queueTextIfRoom(new String[] {getText(91), fillPlaceholderById(92, "" + score)}, new short[] {1, 1}, 1);
                    hud.subtitle = getText(46);
                    roundTimer = 23;
                }
                break;
            }
            case 23: {
                if (roundTime >= thresholdTick) {
                    hud.subtitle = null;
                    startRound();
                }
                break;
            }
            case 33: {
                // In training, once the ball reports itself disabled, the team is reset and a new
                // kick-off is set up.
                if (!ball.isEnabled()) {
                    teams[0].resetKarts();
                    setPhase(9, 0);
                }
                break;
            }
            default:
                break;
        }
        // Ends the current phase on its scheduled frame: restarts 2 to 7 and the kick-off 9 return
        // to open play, phase 8 leads into a kick-off by opponentIndex, and phase 10 advances the
        // scripted steps.
        if (frameIndex == phaseEndTick) {
            hud.skipAnimation();
            switch (phaseKind) {
                case 2:
                case 3:
                case 4:
                case 6:
                case 7: {
                    resumePlay();
                    break;
                }
                case 5: {
                    resumePlay();
                    // The ball receives the restart spot only after resumePlay, as the phase ends.
                    ball.launchX = pendingX;
                    ball.launchZ = pendingZ;
                    break;
                }
                case 8: {
                    setPhase(9, opponentIndex);
                    break;
                }
                case 9: {
                    resumePlay();
                    break;
                }
                case 10: {
                    // In the scripted steps each finished phase advances roundTimer by one and
                    // re-enters setPhase(10) for the next step.
                    switch (roundTimer) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30: {
                            roundTimer = roundTimer + 1;
                            setPhase(phaseKind, 0);
                            break;
                        }
                        case 10:
                        case 21: {
                            // Steps 10 and 21 end the kick-off set-up: roundTimer becomes 11 or 22
                            // (resumeTimer + 1), the tick count restarts, and opponentIndex kicks
                            // off.
                            roundTimer = resumeTimer + 1;
                            updateMenuCount();
                            elapsedTicks = 0.0F;
                            hud.showHeader = true;
                            setPhase(9, opponentIndex);
                            break;
                        }
                        case 31: {
                            // Step 31 ends the match: outcome 0 is recorded and the state popped,
                            // so nothing else runs this frame.
                            hudState.outcome = 0;
                            ManagerScreen.popState();
                            return;
                        }
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // substitutions are carried out at the next stoppage
        if (pendingFireFlag && !roundEnded && pendingCount > 0 && phaseFlags == 0) {
            // roundEnded blocks a second run; copyOrder here makes the lineup in use include these
            // substitutions, so later squad edits are compared against it.
            roundEnded = true;
            pendingFireFlag = false;
            GameUtils.pushState();
            pendingTarget = camera.target;
            copyOrder();
            hud.queueText(getText(95), 2, 10);
            nextSubstitution(false);
        }
        if (conflictCount > 0) {
            undoConflicts();
        }
        ball.step();
        // Every 64th frame while the ball is in play, each team's stopKarts runs before its
        // update.
        boolean fullTick = frameIndex % 64 == 0 && running;
        for (int i = 0; i < teams.length; i++) {
            if (fullTick) {
                teams[i].stopKarts();
            }
            teams[i].update();
        }
        ball.setup();
        if (camera.mode == 0) {
            if (camera.target instanceof Player) {
                camera.setZoom(0.8F);
            } else if (camera.target == ball && phaseKind != 10) {
                if (phaseKind == -1 && ball.hitTarget == null) {
                    camera.stopShake();
                }
                // zoom out as the ball nears the corners of the pitch
                float playerScale = (2E07F - (ball.x * ball.x + ball.z * ball.z)) / 1.65E07F;
                camera.setZoom(playerScale < 1.0F ? 1.0F : playerScale);
            }
        }
        sceneGraph.render();
    }

    /**
     * Builds the pause menu: item 0 opens the squad list, item 2 holds a three-choice option
     * stored as the camera view, item 3 closes the menu and item 4 leaves the match; update acts
     * on the choices. The state pushed here is popped by closeMenu.
     */
    private void openMenu() {
        popup = null;
        System.gc();
        preloadImages(9, 10);
        GameUtils.pushState();
        showPopup(0);
        teamPanel = new IconStrip(this, new String[] {getText(8), getText(4), getText(15), getText(35), getText(36)}, new String[][] {null, null, {getText(16), getText(18), getText(17)}, null, null}, loadImage(9));
        teamPanel.setPosition(popup.x + (popup.width >> 1), popup.y + 48, 17);
        teamPanel.setOption(2, cameraView);
        savedCameraView = cameraView;
        // Example: menuCount 1 hides items 0 and 1; menuCount 2 hides items 0 to 2, though item 2
        // may be shown again just below.
        int itemCount = new int[] {0, 2, 3}[menuCount];
        int first;
        for (first = 0; first < itemCount; first++) {
            teamPanel.items[first].visible2 = false;
        }
        // The view option is shown in training or while the ball is in play, whatever menuCount
        // hid.
        teamPanel.items[2].visible2 = roundTimer == 33 || running;
        // After one of the user's players is sent off, the squad list stays hidden until play
        // resumes.
        if (teamPanel.items[0].visible2) {
            teamPanel.items[0].visible2 = !pendingMenuToggle;
        }
        // The search for the first selectable item starts at itemCount, so item 2 is not chosen
        // first even when it was made visible again.
        while (!teamPanel.items[first].visible2) {
            first++;
        }
        teamPanel.selected = first;
        teamPanel.layout();
    }

    /**
     * Applies a view chosen in the menu, refocusing on the camera's current target or on the ball,
     * then frees menu images 5 to 14 and the list strip and pops the state pushed by openMenu.
     */
    private void closeMenu() {
        if (savedCameraView != cameraView) {
            cameraView = savedCameraView;
            hudState.cameraView = cameraView;
            if (camera.target != null) {
                focusCamera(camera.target);
            } else {
                focusCamera(ball);
            }
            camera.follow();
        }
        releaseImageRange(5, 14);
        MenuList.stripImage = null;
        System.gc();
        clearScene();
        GameUtils.popState();
        menuOpen = false;
    }

    /**
     * Drops the popup, both panels and all screen elements so their images can be collected.
     */
    private void clearScene() {
        popup = null;
        destroyTeamPanel();
        destroyListPanel();
        elements.removeAllElements();
        System.gc();
    }

    /**
     * 0 during a match once a user team exists, 1 in training or before that; openMenu turns it
     * into the number of hidden items.
     */
    private void updateMenuCount() {
        menuCount = 1;
        if (activeCar != null && roundTimer != 33) {
            menuCount = 0;
        }
    }

    /**
     * Adds one tick only while the ball is in play and rebuilds roundTime from it, then passes the
     * clock to each team's updateSteer; stoppages leave the clock still.
     */
    private void tickRoundTime() {
        if (running) {
            elapsedTicks += 1.0F;
            roundTime = (int) (elapsedTicks * secondsPerTick);
            // During steps 22 and 23 the second-half offset is added before the teams see the
            // clock.
            switch (roundTimer) {
                case 22:
                case 23: {
                    // second half
                    // No break: the sides' score bias (Team.updateSteer) follows the clock to
                    // 90 minutes, so it goes on in the second half.
                    roundTime += 45;
                }
                default: {
                    for (int i = 0; i < teams.length; i++) {
                        teams[i].updateSteer(roundTime);
                    }
                    break;
                }
            }
        }
    }

    // The low 16 bits of phaseEvent select the phase, the high bits carry card flags.
    public final void setPhase(int phaseEvent, int teamIndex) {
        phaseKind = phaseEvent & 0xFFFF;
        phaseFlags = phaseEvent & 0xFFFF0000;
        // A card turns the camera to the offender and pushes the state; the free-kick animations
        // below are then skipped because phaseFlags is nonzero.
        switch (phaseFlags) {
            case 65536: {
                camera.setTarget(selectedTarget);
                GameUtils.pushState();
                break;
            }
            case 131072: {
                camera.setTarget(selectedTarget);
                GameUtils.pushState();
                break;
            }
            default:
                break;
        }
        switch (phaseKind) {
            // Kind 2 comes from onCollision and kind 3 from onTackle, checkOffside, checkOutOfPlay
            // and onBallPlayed; every restart first drops leftover restart flags and any observed
            // goalkeeper.
            case 2: {
                clearRestart();
                releaseObserved();
                hud.setMode(0);
                setupFreeKick(teamIndex);
                if (phaseFlags == 0) {
                    hud.setupAnimation(36, 3, 0);
                    camera.setTarget(aimTarget);
                }
                break;
            }
            case 3: {
                clearRestart();
                releaseObserved();
                hud.setMode(0);
                setupFreeKick(teamIndex);
                if (phaseFlags == 0) {
                    hud.setupAnimation(36, 3, 0);
                }
                break;
            }
            case 4: {
                clearRestart();
                releaseObserved();
                hud.setMode(0);
                // Phase 4, the penalty from awardFreeKick: teamIndex is the offender's team, which
                // gets command 16, and the other team gets 15.
                teams[teamIndex ^ 1].setCommand(15);
                teams[teamIndex].setCommand(16);
                if (phaseFlags == 0) {
                    hud.setupAnimation(38, 3, 0);
                    camera.setTarget(aimTarget);
                }
                break;
            }
            case 5: {
                clearRestart();
                releaseObserved();
                hud.setMode(0);
                hud.setupAnimation(39, 3, 0);
                teams[teamIndex].setCommand(9);
                teams[teamIndex ^ 1].setCommand(2);
                break;
            }
            case 6: {
                clearRestart();
                releaseObserved();
                hud.setMode(0);
                hud.setupAnimation(40, 3, 0);
                teams[teamIndex ^ 1].setCommand(3);
                teams[teamIndex].setCommand(10);
                break;
            }
            case 7: {
                clearRestart();
                releaseObserved();
                hud.setMode(0);
                hud.setupAnimation(41, 3, 0);
                teams[teamIndex ^ 1].setCommand(4);
                teams[teamIndex].setCommand(11);
                break;
            }
            case 8: {
                releaseObserved();
                // Phase 8: the team at teamIndex gets command 6, whose return value sets how many
                // frames the phase lasts, and the other team becomes opponentIndex and kicks off
                // when it ends.
                opponentIndex = teamIndex ^ 1;
                hud.setMode(0);
                hud.setupAnimation(42, 4, 2);
                scheduler.pause();
                focusTarget = ball.nextTarget;
                if (ball.lastTarget != null && focusTarget != null && focusTarget.record.position == 0 && focusTarget.team == teams[opponentIndex]) {
                    focusTarget = ball.lastTarget;
                }
                teams[opponentIndex].setCommand(7);
                phaseEndTick = frameIndex + teams[teamIndex].setCommand(6);
                break;
            }
            case 9: {
                if (GameMidlet.sound != null) {
                    GameMidlet.sound.clearQueue();
                }
                if (GameMidlet.sound != null) {
                    GameMidlet.sound.play(4, 0);
                }
                clearRestart();
                // Kick-off: ball to the centre and the camera refocused on it with the current
                // view.
                ball.resetAt(0.0F, 0.0F, 0.0F);
                focusCamera(ball);
                resetCamera();
                Player.releaseCache();
                // In training only the one team gets command 19; a match gives the kicking team 1
                // and the other 8.
                if (roundTimer == 33) {
                    teams[teamIndex].setCommand(19);
                } else {
                    hud.setMode(0);
                    hud.setupAnimation(32, 4, 0);
                    teams[teamIndex].setCommand(1);
                    teams[teamIndex ^ 1].setCommand(8);
                }
                break;
            }
            case 10: {
                // Scripted steps: most set a phase length and return; steps 10 and 21 break out to
                // the shared camera sweep after the switch.
                switch (roundTimer) {
                    case 0: {
                        if (GameMidlet.sound != null) {
                            GameMidlet.sound.play(2, 0);
                        }
                        updateMenuCount();
                        resumeTimer = 10;
                        opponentIndex = 0;
                        hud.setMode(3);
                        hud.subtitle = null;
                        hud.showHeader = false;
                        scheduler.setCrowd(true);
                        roundTime = 0;
                        ball.resetAt(0.0F, 0.0F, 0.0F);
                        // Starts from a low or a high random pitch and drifts back with a
                        // pitchStep of the opposite sign.
                        int entryMode = randomInt(2);
                        switch (entryMode) {
                            case 0: {
                                camera.setPitch(10 - randomInt(40));
                                pitchStep = 0.25F;
                                break;
                            }
                            case 1: {
                                camera.setPitch(162 + randomInt(10));
                                pitchStep = -0.25F;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        camera.setYaw(-6.5F);
                        camera.setup(ball, 10000.0F, 1550.0F, 9.0F, 120.0F, 0.0F, 0.0F, 20000.0F, 20000.0F, false);
                        camera.follow();
                        teams[0].setCommand(17);
                        teams[1].setCommand(17);
                        String intro = getText(89);
                        hud.queueText(intro, 1, 1);
                        // Ends in 70 frames; the phase-end block in update then moves roundTimer
                        // to 1.
                        phaseEndTick = frameIndex + 70;
                        return;
                    }
                    case 1: {
                        showPopup(1);
                        phaseEndTick = frameIndex + 110;
                        return;
                    }
                    case 2: {
                        popup = null;
                        Vector3 startPoint = new Vector3();
                        startPoint.x = -3250.0F;
                        camera.setTarget(startPoint);
                        camera.startShot(80, new Shot(-13.0F, 65.0F, 6000.0F, 1300.0F, 2600.0F));
                        teams[0].resetPositions();
                        String topLine = getText(45);
                        hud.queueText(topLine, 1, 1);
                        phaseEndTick = frameIndex + 120;
                        return;
                    }
                    case 3: {
                        teams[1].resetPositions();
                        phaseEndTick = frameIndex + 120;
                        return;
                    }
                    case 4: {
                        // Focuses on the last player in teams[0].karts.
                        camera.setTarget(teams[0].karts[teams[0].kartCount - 1]);
                        camera.startShot(100, new Shot(-7.0F, 320.0F, -2200.0F, 600.0F, 3200.0F));
                        phaseEndTick = frameIndex + 100;
                        return;
                    }
                    case 5: {
                        phaseEndTick = frameIndex + 150;
                        return;
                    }
                    case 6: {
                        popup = null;
                        phaseEndTick = frameIndex + 30;
                        return;
                    }
                    case 7: {
                        camera.setTarget(teams[1].karts[teams[1].kartCount - 1]);
                        camera.startShot(120, new Shot(-7.0F, 220.0F, -2200.0F, 600.0F, -3200.0F));
                        phaseEndTick = frameIndex + 40;
                        return;
                    }
                    case 8: {
                        phaseEndTick = frameIndex + 150;
                        return;
                    }
                    case 9:
                    case 16:
                    case 27:
                    case 29: {
                        popup = null;
                        phaseEndTick = frameIndex + 40;
                        return;
                    }
                    case 10: {
                        teams[opponentIndex].selectFrame(11);
                        teams[opponentIndex ^ 1].selectFrame(12);
                        short[] playerRestart = new short[] {32767, 32767};
                        teams[0].applyFrame(playerRestart);
                        teams[1].applyFrame(playerRestart);
                        break;
                    }
                    case 13: {
                        updateMenuCount();
                        camera.setTarget(ball);
                        camera.stopShake();
                        resumeTimer = 18;
                        hud.setupAnimation(33, 4, 0);
                        hud.setMode(0);
                        hud.queueText(getText(93), 0, 1);
                        teams[0].setCommand(18);
                        teams[1].setCommand(18);
                        phaseEndTick = frameIndex + 70;
                        return;
                    }
                    // Step 14 adds text 11 and falls into step 25's set-up.
                    case 14:
                        hud.queueText(getText(11), 0, 1);
                    case 25: {
                        hud.showHeader = false;
                        scheduler.setCrowd(true);
                        ball.resetAt(0.0F, 0.0F, 0.0F);
                        camera.setYaw(-7.0F);
                        switch (randomInt(2)) {
                            case 0:
                                camera.setPitch(30 + randomInt(10));
                                pitchStep = 0.125F;
                                break;
                            case 1:
                                camera.setPitch(150 - randomInt(10));
                                pitchStep = -0.125F;
                                break;
                            default:
                                break;
                        }
                        camera.setup(ball, 8000.0F, 1550.0F, 9.0F, 120.0F, 0.0F, 0.0F, 20000.0F, 20000.0F, false);
                        camera.follow();
                        phaseEndTick = frameIndex + 70;
                        return;
                    }
                    // Step 15 also sets HUD mode 3 before sharing step 28's length.
                    case 15:
                        hud.setMode(3);
                    case 28: {
                        phaseEndTick = frameIndex + 150;
                        return;
                    }
                    case 17:
                    case 30: {
                        phaseEndTick = frameIndex + 150;
                        return;
                    }
                    case 18:
                    case 31: {
                        popup = null;
                        phaseEndTick = frameIndex + 100;
                        return;
                    }
                    case 19: {
                        // second half kick-off
                        resumeTimer = 21;
                        opponentIndex = 1;
                        hud.setMode(3);
                        hud.showHeader = false;
                        scheduler.setCrowd(true);
                        roundTime = 45;
                        ball.resetAt(0.0F, 0.0F, 0.0F);
                        int entryMode = randomInt(2);
                        switch (entryMode) {
                            case 0: {
                                camera.setPitch(50 + randomInt(40));
                                pitchStep = 0.25F;
                                break;
                            }
                            case 1: {
                                camera.setPitch(160 - randomInt(20));
                                pitchStep = -0.25F;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        camera.setYaw(-6.5F);
                        camera.setup(ball, 9000.0F, 1500.0F, 9.0F, 120.0F, 0.0F, 0.0F, 20000.0F, 20000.0F, false);
                        camera.follow();
                        // Switches ends: both teams' scale flips along with lanesOwner, the only
                        // call to switchEnds.
                        switchEnds();
                        teams[opponentIndex].selectFrame(11);
                        teams[opponentIndex ^ 1].selectFrame(12);
                        teams[0].setCommand(17);
                        teams[1].setCommand(17);
                        String intro = getText(90);
                        hud.queueText(intro, 1, 1);
                        phaseEndTick = frameIndex + 60;
                        return;
                    }
                    case 20: {
                        Vector3 startPoint = new Vector3();
                        startPoint.x = -3250.0F;
                        camera.setTarget(startPoint);
                        camera.startShot(80, new Shot(-13.0F, 65.0F, 6000.0F, 1300.0F, 2600.0F));
                        // The second field is 100 × scale, +100 or -100 depending on the end the
                        // team now plays toward.
                        short[] launch = {-2416, (short) (100.0F * teams[0].scale), 32767, 32767};
                        teams[0].applyFrame(launch);
                        short[] launch2 = {-2416, (short) (100.0F * teams[1].scale), 32767, 32767};
                        teams[1].applyFrame(launch2);
                        String label = getText(45);
                        hud.queueText(label, 1, 1);
                        phaseEndTick = frameIndex + 290;
                        return;
                    }
                    // Step 21 only runs the camera sweep after the switch.
                    case 21:
                        break;
                    case 24: {
                        menuCount = 2;
                        camera.setTarget(ball);
                        camera.stopShake();
                        resumeTimer = 31;
                        hud.setupAnimation(35, 4, 0);
                        hud.setMode(0);
                        hud.queueText(getText(10), 0, 1);
                        teams[0].setCommand(18);
                        teams[1].setCommand(18);
                        phaseEndTick = frameIndex + 70;
                        return;
                    }
                    // Step 26 sets its length and then falls into the default return.
                    case 26:
                        hud.setMode(3);
                        showPopup(6);
                        phaseEndTick = frameIndex + 100;
                    default:
                        return;
                    // Training leaves out the scripted steps and goes straight to a kick-off for
                    // team 0.
                    case 33: {
                        updateMenuCount();
                        scheduler.setCrowd(false);
                        teams[0].resetKarts();
                        setPhase(9, 0);
                        return;
                    }
                }
                // camera sweep towards the kick-off
                camera.setTarget(ball);
                float angle;
                // 0.017453292 is π / 180. Example: view 0 (45 degrees) puts the shot about 3000
                // along each axis, since 4242.64 × sin 45° ≈ 3000.
                float radians = (angle = cameraAngles[cameraView]) * 0.017453292F;
                camera.startShot(130, new Shot(-20.0F, angle, 4242.64F * (float) Math.sin(radians), 1500.0F, 4242.64F * (float) Math.cos(radians)));
                phaseEndTick = frameIndex + 230;
                break;
            }
            default:
                break;
        }
    }

    // Decides whether the free kick is a direct shot at goal.
    private void setupFreeKick(int act) {
        // Distance and direction from the spot to (0, trackZ) of the offender's team; the
        // direction also becomes the taker's team heading.
        float dz = selectedTarget.team.trackZ - pendingZ;
        float dist = (float) Math.sqrt(pendingX * pendingX + dz * dz);
        float d = -pendingX;
        float ang = atan2Degrees(d, dz);
        aimTarget.team.heading = ang;
        if (ang > 180.0F) {
            ang = -ang;
        }
        // Example, with angleDiff at 0: dist 2500 gives 0.007 × 300 = 2.1, tickCount 2, so
        // commands 14 and 13; dist 2700 gives 0.7, tickCount 0, so commands 12 and 5. A dist of
        // 2800 or more scores at most 0.
        float score = 0.007F * (2800.0F - dist) - 0.045F * angleDiff(ang, 90.0F);
        tickCount = Math.max(Math.min((int) score, 5), 0);
        // act is the offender's team index, which gets the first command of each pair.
        if (tickCount > 1) {
            teams[act].setCommand(14);
            teams[act ^ 1].setCommand(13);
        } else {
            teams[act].setCommand(12);
            teams[act ^ 1].setCommand(5);
        }
    }

    /**
     * Returns to open play: the clock runs again, phaseKind -1 lets the referee callbacks act, the
     * squad list returns to the menu, and in a match both teams get command 0.
     */
    public final void resumePlay() {
        running = true;
        phaseKind = -1;
        pendingMenuToggle = false;
        if (roundTimer != 33) {
            hud.setMode(1);
            teams[0].setCommand(0);
            teams[1].setCommand(0);
        }
    }

    /**
     * Used after the kick-off set-up and after a successful substitution run.
     */
    public final void resetCamera() {
        camera.resetZoom();
        camera.follow();
    }

    /**
     * Draws one frame: transforms the shared vertices into view space, updates dirty nodes, sorts
     * visible nodes by depth, draws the foreground, front passes, nodes and back passes, then the
     * HUD, popup, screen elements and tactics image. No scene is drawn until onLoad sets
     * SceneGraph.layer.
     */
    public final void setActive(boolean paintPlayfield) {
        if (SceneGraph.layer != null) {
            SceneGraph.beginFrame();
            // transform all vertices into view space
            int vertexCount = SharedPolygon.vertexCount2;
            for (int i = 0; i < vertexCount; i++) {
                float dx = SharedPolygon.vertexX[i] - GameObject.scaleN;
                float dy = SharedPolygon.vertexY[i] - GameObject.scaleO;
                float dz = SharedPolygon.vertexZ[i] - GameObject.scaleP;
                // Two planar rotations: x and z mix through scaleW and scaleV, then y and the
                // rotated z through scaleU and scaleT; depth is the rotated component along the
                // view.
                SharedPolygon.viewX[i] = dx * GameObject.scaleW + dz * GameObject.scaleV;
                float tz = -dx * GameObject.scaleV + dz * GameObject.scaleW;
                SharedPolygon.viewY[i] = dy * GameObject.scaleU - tz * GameObject.scaleT;
                SharedPolygon.depth[i] = dy * GameObject.scaleT + tz * GameObject.scaleU;
                // Marks each vertex as not yet projected this frame.
                SharedPolygon.projected[i] = false;
            }
            // The visible list is rebuilt every frame; addToList decides which nodes enter it.
            sceneGraph.spritePool.removeAllElements();
            for (int i = 0; i < sceneGraph.size; i++) {
                SceneNode node = sceneGraph.entries[i];
                if (node.dirty) {
                    node.update();
                    node.dirty = false;
                }
                node.addToList(sceneGraph.spritePool, true);
            }
            SceneGraph sortMgr = sceneGraph;
            int visibleCount;
            if ((visibleCount = sceneGraph.spritePool.size()) > 0) {
                // Sorted through sortBuffer, which must hold at least as many entries as are
                // visible, then written back in order.
                sortMgr.spritePool.copyInto(sortMgr.sortBuffer);
                sortMgr.sortByDepth(0, visibleCount - 1);
                for (int i = 0; i < visibleCount; i++) {
                    sortMgr.spritePool.setElementAt(sortMgr.sortBuffer[i], i);
                }
            }
            applyClip();
            sceneGraph.foreground.onUpdate();
            // Tracks the render mode through all passes so a node switches mode only when it
            // differs; each pass returns the mode it leaves.
            int lastColor = sceneGraph.foreground.layer;
            int managerCount = sceneGraph.frontList.size();
            for (int i = 0; i < managerCount; i++) {
                lastColor = ((RenderPass) sceneGraph.frontList.elementAt(i)).notifyListeners(lastColor);
            }
            int meshCount = sceneGraph.spritePool.size();
            for (int i = 0; i < meshCount; i++) {
                SceneNode node = (SceneNode) sceneGraph.spritePool.elementAt(i);
                // switch between 3D and 2D rendering only when the mode changes
                if (node.layer != lastColor) {
                    switch (lastColor = node.layer) {
                        case 1: {
                            graphics3D.releaseTarget();
                            break;
                        }
                        case 2: {
                            SceneGraph.beginFrame();
                            break;
                        }
                        default:
                            break;
                    }
                }
                node.onUpdate();
            }
            int customCount = sceneGraph.backList.size();
            for (int i = 0; i < customCount; i++) {
                lastColor = ((RenderPass) sceneGraph.backList.elementAt(i)).notifyListeners(lastColor);
            }
            // Closes mode 2 if the frame ends in it.
            if (lastColor == 2) {
                graphics3D.releaseTarget();
            }
        }
        hud.draw(paintPlayfield);
        if (popup != null) {
            gfx.setClip(popup.x, popup.y, popup.width, popup.height);
            for (int i = 0; i < popup.pieceCount; i++) {
                Frame picture = popup.pieces[i];
                Graphics target = gfx;
                // Popup pieces are RGB arrays drawn with alpha, clipped to the popup box.
                target.drawRGB(picture.pixels, 0, picture.width, popup.x + popup.pieceX[i], popup.y + popup.pieceY[i], picture.width, picture.height, true);
            }
        }
        repaintElements();
        // The tactics image and pitch are drawn over the elements while panel id 1 is open.
        if (teamPanel != null && teamPanel.id == 1) {
            resetClip(gfx);
            gfx.drawImage(loadImage(11), 151, scoreX, 3);
            drawPitch(151, scoreX, gfx);
        }
    }

    private void switchEnds() {
        lanesOwner[0] ^= 1;
        lanesOwner[1] ^= 1;
        teams[0].flipScale();
        teams[1].flipScale();
    }

    public final void observe(Goalkeeper track) {
        observedTrack = track;
        observedTrack.phase = 5;
    }

    public final void releaseObserved() {
        if (observedTrack != null && observedTrack.phase == 5) {
            observedTrack.phase = 0;
            observedTrack.lastMode = -1;
            observedTrack.currentMode = -1;
            observedTrack = null;
        }
    }

    /**
     * Builds the whole match: fonts, sprites, tile data, scheduler, ball, teams, camera and HUD,
     * then starts the first phase; any Throwable is rethrown unchanged.
     */
    public final void onLoad() {
        try {
            System.gc();
            Image[] tickers = null;
            Image[] digitSheets = null;
            TeamInfo leader = null;
            int skin = 0;
            hudState = (OptionsScene) midlet.scene_list[2];
            super.onLoad();
            midlet.startLoadingIndicator();
            setClipRect(0, 0, 240, 240);
            TeamInfo home = game.sections[startIndex];
            // Only a match has an away team, badges, digit images and a clock; training builds
            // teams[0] alone.
            if (roundTimer != 33) {
                leader = game.sections[endIndex];
                // the computer-controlled side gets a random formation
                TeamInfo teamForPolicy = home;
                if (sideIndex == 0) {
                    teamForPolicy = leader;
                }
                // Picks the computer side's formation kind from a 15-entry table in which 7 and 8
                // appear three times each, 4 and 5 twice and the rest once.
                teamForPolicy.kind = (new byte[] {0, 1, 2, 3, 4, 4, 5, 5, 6, 7, 7, 7, 8, 8, 8})[randomInt(15)];
                SpriteSheet badgeSet = (SpriteSheet) DataBlock.instances[4];
                // Badge and digit images are made before clearInstance(4) and clearInstance(5)
                // below release their sources.
                tickers = new Image[] {badgeSet.createFrameImage(startIndex), badgeSet.createFrameImage(endIndex)};
                SpriteSet digitPool = (SpriteSet) DataBlock.instances[5];
                digitSheets = new Image[] {digitPool.image(startIndex, startIndex), digitPool.image(endIndex, endIndex)};
                // Integer division: laneCount 1 gives 20 rather than 20.2.
                tickRate = laneCount * 60000 / 2970;
                secondsPerTick = 1.0F / tickRate;
                // 1 when the two tiers add up to at least sectionCount, otherwise 0.
                skin = Math.min(Math.max((home.tier + leader.tier) / game.sectionCount, 0), 1);
                teams = new Team[2];
            } else {
                teams = new Team[1];
            }
            SpriteSheet.clearInstance(4);
            SpriteSet.clearInstance(5);
            SpriteSet.clearTables();
            // Static links are set before the scene, ball and teams are created, since those
            // objects reach the screen through them.
            Player.match = this;
            Team.gameScreen = this;
            Team.screen = sceneGraph = createScene();
            scheduler = createScheduler();
            System.gc();
            byte teamRegion = home.slot;
            // The home section's slot picks three scheduler settings through tables indexed modulo
            // 6, 2 and 7. Example: slot 9 gives indices 3, 1 and 2, so the values 1, 1 and 1.
            scheduler.setup((new int[] {0, 0, 0, 1, 1, 2})[teamRegion % 6], (new int[] {0, 1})[teamRegion % 2],
                    (new int[] {0, 0, 1, 0, 2, 0, 3})[teamRegion % 7], roundLimit, skin);
            System.gc();
            System.gc();
            // One painter serves as main, info and small font.
            TextPainter hudFont = new TextPainter(Font.getFont(0, 0, 8), 18, 16.0F);
            mainFont = hudFont;
            infoFont = hudFont;
            smallFont = hudFont;
            mainFont.leading = 1;
            loadTexts(2);
            SpriteSet.load(0, "pl_spr.bin", 2.0F);
            SpriteSet.load(1, "sj.bin", 2.0F);
            SpriteSet.load(2, "india.bin", 2.0F);
            SpriteSet.load(3, "banderin.bin", 2.0F);
            SpriteSet.finishLoad();
            SpriteSheet.loadSprite(7, "ball.bin");
            SpriteSheet.loadSprite(8, "sball.bin");
            DataInputStream stream;
            loadTileData(stream = new DataInputStream(openResource("csbgfxs.bin")));
            stream.close();
            System.gc();
            // The squad order must exist before the squad list or substitutions are used.
            initOrder();
            preloadImages(28, 31);
            System.gc();
            Ball.loadStartupData();
            Player.init();
            Team.loadTables();
            Team.initGroups();
            scheduler.build();
            sceneGraph.foreground = scheduler;
            // The ball is registered both as a listener of layer 0 and as a scene entry.
            ball = new Ball(this);
            Team.shell = ball;
            Player.ball = ball;
            sceneGraph.getLayer(0).addListener(ball);
            sceneGraph.addEntry(ball);
            // teams[0] plays with scale 1 and teams[1] with -1, toward opposite ends; switchEnds
            // flips both.
            teams[0] = new Team(sideIndex, home, 1.0F, 0);
            hudState.homeStats = teams[0].score = new TeamStats();
            lanesOwner[0] = 1;
            lanesOwner[1] = 0;
            // Only a match builds teams[1], links the two teams as opponents and chooses kits.
            if (roundTimer != 33) {
                teams[1] = new Team(maxRounds, leader, -1.0F, 1);
                hudState.awayStats = teams[1].score = new TeamStats();
                teams[0].setOpponent(teams[1]);
                teams[1].setOpponent(teams[0]);
                // Kit choice: 0 both home kits, 1 away team changes, 2 both change,
                // 3 home team changes; if every combination clashes, take the most distinct one.
                int kitChoice = 0;
                int[] distances;
                (distances = new int[4])[0] = TeamInfo.colorDistance(home.homeKit, leader.homeKit, Player.palette);
                // 1906000 is the distance below which two kits clash; each later combination is
                // tried only when the one before clashes.
                if (distances[0] < 1906000) {
                    distances[1] = TeamInfo.colorDistance(home.homeKit, leader.awayKit, Player.palette);
                    if (distances[1] < 1906000) {
                        distances[2] = TeamInfo.colorDistance(home.awayKit, leader.awayKit, Player.palette);
                        if (distances[2] < 1906000) {
                            distances[3] = TeamInfo.colorDistance(home.awayKit, leader.homeKit, Player.palette);
                            if (distances[3] < 1906000) {
                                // Picks the largest distance; ties keep the earlier choice because
                                // the comparison is strict.
                                int best = distances[0];
                                for (int i = 1; i < 4; i++) {
                                    if (distances[i] > best) {
                                        kitChoice = i;
                                        best = distances[i];
                                    }
                                }
                            } else {
                                kitChoice = 3;
                            }
                        } else {
                            kitChoice = 2;
                        }
                    } else {
                        kitChoice = 1;
                    }
                }
                // Case 2 falls into case 1 so both teams change.
                switch (kitChoice) {
                    case 2:
                        teams[0].altKit = 1;
                    case 1:
                        teams[1].altKit = 1;
                        break;
                    case 3:
                        teams[0].altKit = 1;
                        break;
                    default:
                        break;
                }
                teams[1].tickKarts();
            } else {
                teams[0].setOpponent((Team) null);
            }
            teams[0].tickKarts();
            // The user's team, chosen by sideIndex, and the team the squad list and substitutions
            // act on.
            activeCar = teams[0];
            if (sideIndex != 0) {
                activeCar = teams[1];
            }
            activeCar.setDifficulty(difficulty);
            CameraController.initCameras(1);
            camera = createCamera();
            // The camera is appended at the scene's effect cursor; effects[0] then becomes the
            // layer that setActive waits for.
            sceneGraph.effects[sceneGraph.cursor++] = camera;
            GameObject.clipBounds = SceneGraph.layer = sceneGraph.effects[0];
            Hud matchHud = new Hud(this, tickers, digitSheets);
            hud = matchHud;
            Team.marquee = matchHud;
            Player.sound = matchHud;
            // Begins step 0 of the match, or in training the direct kick-off of case 33.
            setPhase(10, 0);
            GameMidlet.startTimer();
            midlet.stopLoadingIndicator();
            System.gc();
            // The flags are cleared after setPhase, so no restart left from setup carries into
            // play.
            running = false;
            pendingEscape = false;
            pendingFire = false;
            pendingMenuToggle = false;
            pendingFireFlag = false;
            roundEnded = false;
        } catch (Throwable thrown) {
            // rethrow never returns; the throw keyword only satisfies the compiler.
            throw rethrow(thrown);
        }
    }

    /**
     * Tears down everything onLoad built and clears the static links, so onLoad must run again
     * before update or setActive.
     */
    public final void onResume() {
        if (GameMidlet.sound != null) {
            GameMidlet.sound.clearQueue();
        }
        super.onResume();
        mainFont = infoFont = smallFont = null;
        SpriteSheet.clearInstance(7);
        SpriteSheet.clearInstance(8);
        SpriteSet.clearInstance(0);
        SpriteSet.clearInstance(1);
        SpriteSet.clearInstance(2);
        SpriteSet.clearInstance(3);
        releaseImageRange(5, 52);
        MenuList.stripImage = null;
        System.gc();
        hud = null;
        hudState = null;
        sceneGraph = null;
        camera = null;
        pendingTarget = null;
        SceneGraph.releaseGraphicsResources();
        hoverTarget = null;
        aimTarget = null;
        selectedTarget = null;
        focusTarget = null;
        observedTrack = null;
        Player.clearStatics();
        ball = null;
        Ball.releaseGraphicsResources();
        teams = null;
        activeCar = null;
        Team.clearStatics();
        scheduler.release();
        scheduler = null;
        clearScene();
        stateStack.removeAllElements();
        System.gc();
    }

    /**
     * Menu id 0, event index 1, records the view option for closeMenu; id 1 sets the current
     * section's formation kind to the selected icon and reloads the user team's frames.
     */
    public final void handleEvent(Widget panel, int index) {
        if (panel == teamPanel) {
            switch (teamPanel.id) {
                case 0: {
                    if (index == 1) {
                        savedCameraView = teamPanel.option(2);
                    }
                    break;
                }
                case 1: {
                    game.currentSection.kind = (byte) ((IconStrip) panel).selected;
                    activeCar.loadFrames();
                    return;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Replaces any popup with a new one, centres it in the clip area and sets the screen bounds to
     * it.
     */
    private void showPopup(int popupType) {
        popup = null;
        System.gc();
        popup = createPopup(popupType);
        popup.x = (clipWidth - popup.width) >> 1;
        popup.y = (clipHeight - popup.height) >> 1;
        setBounds(popup.x, popup.y, popup.width, popup.height);
    }

    /**
     * Drops restart flags and the hover player left from open play so they can't act during a
     * restart.
     */
    private void clearRestart() {
        pendingEscape = false;
        pendingFire = false;
        hoverTarget = null;
    }

    /**
     * In open play, a tackle by a player of ball.nextTarget's team, with targetIndex not 2, gives
     * a kind-3 free kick against the tackler, taken by the nearest opponent and counted toward a
     * booking.
     */
    public final void onTackle(Goalkeeper track) {
        switch (phaseKind) {
            case -1: {
                if (ball.nextTarget.team != track.team || ball.targetIndex == 2) {
                    break;
                }
                awardFreeKick(track, track.opponent.nearestKart(), track.x, track.z, 3, 0);
                break;
            }
            default:
                break;
        }
    }

    public final void onCollision(Player offender, Player victim, int severity) {
        switch (phaseKind) {
            case -1: {
                // -1 means no foul, 0 a foul counted toward a booking, 65536 a booking.
                int phaseCancel = -1;
                if (severity == 2) {
                    phaseCancel = 65536;
                } else if (offender.recoveryTick > frameIndex && !rollChance(difficultyDelays[difficulty], 100)) {
                    if (rollChance(20, 100)) {
                        phaseCancel = 65536;
                    } else {
                        phaseCancel = 0;
                    }
                }
                if (phaseCancel != -1) {
                    float targetX = victim.x;
                    float targetZ = victim.z;
                    // a goalkeeper without the ball hands the free kick to a team-mate
                    if (victim.record.position == 0) {
                        // A position-0 victim holding the ball always makes it a booking.
                        if (!victim.isHoldingBall()) {
                            victim = victim.team.findNearestAt(victim, targetX, targetZ);
                        } else {
                            phaseCancel = 65536;
                        }
                    }
                    // Kind 2; awardFreeKick may still drop it, or turn it into a penalty inside
                    // the area.
                    awardFreeKick(offender, victim, targetX, targetZ, 2, phaseCancel);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Any touch clears pendingEscape; an armed onBallEvent becomes a kind-3 free kick without card
     * against the player when that player is ball.nextTarget.
     */
    public final void onBallPlayed(Player player) {
        pendingEscape = false;
        if (pendingFire) {
            pendingFire = false;
            if (ball.nextTarget == player) {
                awardFreeKick(player, player.opponent.nearestKart(), player.x, player.z, 3, -1);
            }
        }
    }

    // Flags an offside when the most advanced attacker is beyond the last defender.
    public final void checkOffside(Player player) {
        Player forward;
        Player defender;
        // Tests run left to right and assign forward and defender as they go, so rollChance(40,
        // 100) is called only when the forward isn't Player.passTarget, and defender is found only
        // when every earlier test passes.
        if (player.z * player.team.scale < 0.0F && ball.targetIndex != 1 && (ball.scale - 180.0F) * player.team.scale < 0.0F
                && (forward = player.team.findNearestToLine(1.0F)) != player && forward.searchDist < 4016.0F && (Player.passTarget == forward || rollChance(40, 100))
                && (defender = player.opponent.findNearestToLine(-1.0F)).searchDist > forward.searchDist) {
            // The offence is charged to the forward, with the last defender taking the kick.
            forward.team.score.offsides++;
            awardFreeKick(forward, defender, forward.x, forward.z, 3, -1);
            hud.setupAnimation(37, 3, 0);
        }
    }

    protected static boolean isOutOfPlay(Player player) {
        // Written as negated comparisons, so a NaN coordinate counts as in play.
        if (!(player.x < -2556.0F) && !(player.x > 2556.0F) && !(player.z < -4056.0F) && !(player.z > 4056.0F)) {
            return false;
        }
        return true;
    }

    protected final void checkOutOfPlay(Player player) {
        if (isOutOfPlay(player) && phaseKind == -1 && roundTimer != 33) {
            // A player must be out for 12 checks in a row before the free kick; earlier checks
            // return without resetting the count.
            if (++player.outTicks <= 11) {
                return;
            }
            // Example: a player at x 2600 gives a spot at x 2416; z is clamped to ±3916 the same
            // way.
            float clampedX = player.x < -2416.0F ? -2416.0F : player.x;
            float targetX = clampedX > 2416.0F ? 2416.0F : clampedX;
            float clampedZ = player.z < -3916.0F ? -3916.0F : player.z;
            float targetZ = clampedZ > 3916.0F ? 3916.0F : clampedZ;
            awardFreeKick(player, player.opponent.nearestKart(), targetX, targetZ, 3, 65536);
        }
        // Reached when the player is back in play, outside open play, in training, or right after
        // the award.
        player.outTicks = 0;
    }

    /**
     * Records offender and taker, picks the spot, applies the card and the stats, then starts the
     * restart phase for the offender's team index. flags: -1 no card, 65536 a booking, 131072 a
     * straight red, any other value counts the foul.
     */
    public final void awardFreeKick(Player offender, Player taker, float targetX, float targetZ, int kind, int flags) {
        if (flags != -1) {
            // players about to be substituted are not booked
            boolean substituted = false;
            // Only the user's team has pending substitutions; the scan checks the first slot of
            // each pair, the player due to go off.
            if (pendingCount > 0 && offender.team == activeCar) {
                for (int i = pendingCount - 1 << 1; i >= 0; i -= 2) {
                    if (((Integer) pendingPairs.elementAt(i)).intValue() == offender.index) {
                        substituted = true;
                        break;
                    }
                }
            }
            if (substituted) {
                flags = -1;
            }
        }
        // A kind-2 award whose taker's team has side 0 is dropped with no stoppage.
        if (kind != 2 || taker.team.side != 0) {
            Team team = offender.team;
            int teamIndex = team.mode;
            selectedTarget = offender;
            lastFlags = kind;
            aimTarget = taker;
            if (offender.inPenaltyArea(targetX, targetZ)) {
                if (kind == 3) {
                    // move the free kick to the nearest edge of the penalty area
                    float margin = team.scale * 2816.0F;
                    float leftLimit = -1476.0F;
                    float rightLimit = 1476.0F;
                    float leftDistance = Math.abs(targetX - leftLimit);
                    float rightDistance = Math.abs(targetX - rightLimit);
                    float depthDistance = Math.abs(targetZ - margin);
                    // Example with scale 1 and a spot at (-1200, 2600): left distance 276, right
                    // 2676, depth 216, so the kick moves to (-1200, 2816).
                    if (leftDistance < rightDistance) {
                        if (leftDistance < depthDistance) {
                            pendingX = leftLimit;
                            pendingZ = targetZ;
                        } else {
                            pendingX = targetX;
                            pendingZ = margin;
                        }
                    } else if (rightDistance < depthDistance) {
                        pendingX = rightLimit;
                        pendingZ = targetZ;
                    } else {
                        pendingX = targetX;
                        pendingZ = margin;
                    }
                } else {
                    // When rollChance(50, 100) is true the award is dropped with nothing recorded;
                    // otherwise it becomes a penalty.
                    if (rollChance(50, 100)) {
                        return;
                    }
                    // penalty
                    team.score.penalties++;
                    lastFlags = 4;
                    pendingX = 0.0F;
                    // Penalty spot at z 3191 on the offender's end, by its scale.
                    pendingZ = 3191.0F * team.scale;
                    pendingScore += 256;
                }
            } else {
                pendingX = targetX;
                pendingZ = targetZ;
            }
            switch (flags) {
                case -1:
                    break;
                case 65536:
                    lastFlags |= bookPlayer(offender);
                    break;
                case 131072:
                    lastFlags |= flags;
                    break;
                default:
                    // every third foul earns a booking
                    lastFlags |= ++offender.foulCount % 3 == 0 ? bookPlayer(offender) : 0;
                    break;
            }
            // Each award adds 128, plus 128 for a yellow or 256 for a red; a penalty adds 256 more
            // here and 448 in startPhase, 832 in all without a card.
            pendingScore += 128;
            // Only the high bits choose the card.
            switch (lastFlags & ~0xffff) {
                case 65536:
                    team.score.yellowCards++;
                    pendingScore += 128;
                    break;
                case 131072: {
                    TeamStats teamStats = team.score;
                    teamStats.redCards++;
                    teamStats.sentOff.addElement(new Integer(offender.id));
                    pendingScore += 256;
                    // Hides the squad list in the menu until play resumes.
                    if (offender.team == activeCar) {
                        pendingMenuToggle = true;
                    }
                    break;
                }
                default:
                    break;
            }
            team.score.fouls++;
            // lastFlags carries the kind in its low bits and the card in its high bits, as
            // setPhase expects.
            startPhase(lastFlags, teamIndex);
        }
    }

    /**
     * Arms pendingFire for onBallPlayed; reachCode 0 after a kind-3 free kick also arms
     * pendingEscape for onBallOut.
     */
    public final void onBallEvent(int reachCode) {
        pendingFire = true;
        if (reachCode == 0 && (lastFlags & 0xffff) == 3) {
            pendingEscape = true;
        }
    }

    // a second booking is a red card
    private static int bookPlayer(Player target) {
        // Only bookings count; a straight red from the flags adds none.
        if (++target.bookings >= 2) {
            return 131072;
        }
        return 65536;
    }

    /**
     * Chooses the restart when the ball leaves play, only in open play during a match:
     * hoverTarget's team takes phase 5 if set; otherwise the team of ball.getTarget() restarts,
     * with no restart when that is null.
     */
    public final void onBallOut(int localIndex) {
        if (phaseKind != -1 || roundTimer == 33) {
            return;
        }
        if (hoverTarget != null) {
            startPhase(5, hoverTarget.team.mode);
            hoverTarget = null;
            return;
        }
        Player target = ball.getTarget();
        if (target == null) {
            return;
        }
        int value = target.team.mode;
        switch (localIndex) {
            default:
                break;
            case 1: {
                // Example: localIndex 1, target team scale -1, ball.x 300: spot (2515, -4015) and
                // phase 7; with scale 1 the spot is (680, -3578) and phase 6. Case 2 mirrors this
                // at positive z.
                if (target.team.scale == -1.0F) {
                    if (ball.x > 0.0F) {
                        pendingX = 2515.0F;
                    } else {
                        pendingX = -2515.0F;
                    }
                    pendingZ = -4015.0F;
                    startPhase(7, value);
                } else {
                    if (ball.x > 0.0F) {
                        pendingX = 680.0F;
                    } else {
                        pendingX = -680.0F;
                    }
                    pendingZ = -3578.0F;
                    startPhase(6, value);
                }
                break;
            }
            case 2: {
                if (target.team.scale == 1.0F) {
                    if (ball.x > 0.0F) {
                        pendingX = 2515.0F;
                    } else {
                        pendingX = -2515.0F;
                    }
                    pendingZ = 4015.0F;
                    startPhase(7, value);
                } else {
                    if (ball.x > 0.0F) {
                        pendingX = 680.0F;
                    } else {
                        pendingX = -680.0F;
                    }
                    pendingZ = 3578.0F;
                    startPhase(6, value);
                }
                break;
            }
            case 3: {
                if (ball.x > 0.0F) {
                    pendingX = 2541.0F;
                } else {
                    pendingX = -2541.0F;
                }
                // The restart spot lies at x ±2541 on the ball's side and at ball.launchZ.
                pendingZ = ball.launchZ;
                startPhase(5, value);
                break;
            }
            case 4: {
                // pendingEscape together with the target team's direction picks phase 6, otherwise
                // phase 8; the team index comes from lanesOwner, which flips at the second-half
                // set-up.
                if (pendingEscape && target.team.direction == 1) {
                    startPhase(6, lanesOwner[0]);
                } else {
                    startPhase(8, lanesOwner[1]);
                }
                pendingEscape = false;
                break;
            }
            case 5: {
                if (pendingEscape && target.team.direction == 0) {
                    startPhase(6, lanesOwner[1]);
                } else {
                    startPhase(8, lanesOwner[0]);
                }
                pendingEscape = false;
                break;
            }
        }
    }

    /**
     * Converts pendingScore to clock units and resets it. Example: laneCount 1 and pendingScore
     * 832 give 832 × 0.05 × 0.04 = 1.66, truncated to 1.
     */
    private int computeScore() {
        int base = (int) ((float) pendingScore * secondsPerTick * 0.04F);
        pendingScore = 0;
        return base;
    }

    final void startPhase(int phaseEvent, int localIndex) {
        // Stops the clock, adds the weight of the restart kind, then hands over to setPhase.
        running = false;
        // Only the low 16 bits choose the weight; free kicks (kinds 2 and 3) add nothing here.
        switch (phaseEvent & 65535) {
            default:
                break;
            case 4: {
                pendingScore += 448;
                break;
            }
            case 5: {
                pendingScore += 128;
                break;
            }
            case 6: {
                pendingScore += 256 + 128;
                break;
            }
            case 7: {
                pendingScore += 128 + 128;
                break;
            }
            case 8: {
                pendingScore += 256 + 128 + 64;
                break;
            }
        }
        setPhase(phaseEvent, localIndex);
    }

    /**
     * Restarts the clock and clears the card and substitution flags without touching phaseKind or
     * team commands, unlike resumePlay.
     */
    public final void resume() {
        running = true;
        pendingMenuToggle = false;
        pendingFireFlag = false;
    }

    /**
     * The cast to the type parameter is unchecked, so the original Throwable, checked or not, is
     * thrown unwrapped; the RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
