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
    ResultScreen hudState;
    private int startIndex;
    private int endIndex;
    private int difficulty;
    private int sideIndex;
    private int maxRounds;
    private int laneCount;
    int phaseKind;
    private int roundLimit;
    int phaseFlags;
    // set when one of the user's players is sent off
    private boolean pendingMenuToggle;
    private float pitchStep;
    int phaseEndTick;
    Scheduler scheduler;
    Ball playerCar;
    Team[] cars;
    Team activeCar;
    private int[] lanesOwner = new int[2];
    Player focusTarget;
    SceneGraph sceneGraph;
    Camera camera;
    float elapsedTicks;
    private float secondsPerTick;
    private float tickRate;
    int roundTime;
    private int thresholdTick;
    int roundTimer;
    private int resumeTimer;
    private int opponentIndex;
    Hud hud;
    private boolean menuOpen;
    private int menuCount;
    private Popup popup;
    public static int scoreX;
    private int orderSize;
    private int[] currentOrder;
    int[] order;
    int pendingCount;
    private int conflictCount;
    // pairs of slots: pending substitutions and pending position swaps
    private Vector pendingPairs;
    private Vector conflictPairs;
    Entity pendingTarget;
    int cameraView;
    private int savedCameraView;
    private static final float[] cameraAngles = {45.0F, 90.0F, 0.0F};
    private UserPlayer observedTrack;
    private static int[] difficultyDelays = {60, 30, 0};
    public float pendingX;
    public float pendingZ;
    private int lastFlags;
    public Player selectedTarget;
    public Player aimTarget;
    private boolean pendingFire;
    private boolean pendingEscape;
    public boolean running;
    public boolean roundEnded;
    public boolean pendingFireFlag;
    private int pendingScore;
    Player hoverTarget;
    int tickCount;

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
        // Player timing scales down as laneCount grows; training uses a fixed 0.5.
        Player.tickScale = 1.0F / laneCount;
        roundTimer = 0;
    }

    public final void configureTraining(int startIndex, int cameraView, int roundLimit) {
        this.startIndex = startIndex;
        difficulty = 0;
        sideIndex = 0;
        this.cameraView = cameraView;
        this.roundLimit = roundLimit;
        menuOpen = false;
        Player.tickScale = 0.5F;
        // roundTimer 33 marks training throughout this class.
        roundTimer = 33;
    }

    public final void startRound() {
        System.currentTimeMillis();
        roundTimer = 24;
        startPhase(10, 0);
    }

    public static void initTeamRatings(int teamA, int teamB, TeamStats profileA, TeamStats profileB) {
        // the home team gets a 10% rating advantage
        int fillCount = Math.max((database.teams[teamA].rating() * 110 / 100 - 175) / 15, 0);
        int fillCount2 = Math.max((database.teams[teamB].rating() - 175) / 15, 0);
        // The larger of two draws favours higher values.
        profileA.bonus = Math.max(random(fillCount), random(fillCount));
        profileB.bonus = Math.max(random(fillCount2), random(fillCount2));
    }

    private void initOrder() {
        pendingCount = 0;
        conflictCount = 0;
        pendingPairs = new Vector();
        conflictPairs = new Vector();
        orderSize = database.squadSize;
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
        swap(order, fromSlot, toSlot);
        pendingCount = 0;
        conflictCount = 0;
        pendingPairs.removeAllElements();
        conflictPairs.removeAllElements();
label_l5_for_loop:
        for (int i = 0; i < activeCar.playerCount; i++) {
            if (currentOrder[i] != order[i]) {
                int pendingSlot = 0;
                if ((pendingSlot = indexOf(currentOrder, order[i])) < activeCar.playerCount) {
                    // both players are on the pitch: a position swap
                    int j = 0;
                    int conflictCount2 = conflictPairs.size();
                    // Pairs are stored flat as (slot, otherSlot), so j steps by two; a swap
                    // already recorded from the other end is skipped so each position swap is
                    // counted once.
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
                    if (pendingCount >= 3 - activeCar.stats.substitutions) {
                        // Swapping the same two slots again restores the order and rebuilds the
                        // lists for it, so a refused swap leaves order and both lists as they were
                        // before the call.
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
     * Moves the player at slot to the end of order, shifting later slots up by one, and shrinks
     * orderSize so the list treats that player as unavailable; for example slot 2 of [0,1,2,3]
     * gives [0,1,3,2].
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
     * currentOrder is the applied order; applySwap compares order against it to find what is still
     * pending.
     */
    private void copyOrder() {
        System.arraycopy(order, 0, currentOrder, 0, order.length);
    }

    // Applies pending position swaps, except those involving the controlled player.
    private void undoConflicts() {
        int pinSlot = -1;
        Player pendingTarget = activeCar.controlled;
        if (pendingTarget != null) {
            pinSlot = pendingTarget.slot;
        }
        // Walks the flat pair list from the last pair back so that removing a pair never shifts
        // the pairs still to be visited; with conflictCount 3 it starts at index 4.
        for (int i = (conflictCount - 1) << 1; i >= 0; i -= 2) {
            int low = (Integer) conflictPairs.elementAt(i);
            int high = (Integer) conflictPairs.elementAt(i + 1);
            // A swap touching the controlled player stays pending and is retried on a later
            // update, because conflictCount stays above zero.
            if (pinSlot == low || pinSlot == high) {
                continue;
            }
            activeCar.swapPlayers(low, high);
            swap(currentOrder, low, high);
            conflictCount--;
            // Both removals use index i because the second element slides into i after the first
            // is removed.
            conflictPairs.removeElementAt(i);
            conflictPairs.removeElementAt(i);
        }
    }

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
        if (activeCar.controlled == oldTarget) {
            activeCar.controlled = newTarget;
        }
        if (activeCar.marked == oldTarget) {
            activeCar.marked = newTarget;
        }
        if (focusTarget == oldTarget) {
            focusTarget = newTarget;
        }
        if (playerCar.holder == oldTarget) {
            playerCar.holder = null;
        }
        if (playerCar.owner == oldTarget) {
            playerCar.owner = null;
        }
        Player.refreshTargets();
    }

    public final void nextSubstitution(boolean success) {
        // Each call consumes one pending pair from the front; activeCar.substitute is expected to
        // call back here until none remain, and the last call restores the camera and play.
        if (pendingCount-- > 0) {
            int pinSlot = (Integer) pendingPairs.elementAt(0);
            pendingPairs.removeElementAt(0);
            pendingPairs.removeElementAt(0);
            activeCar.substitute(pinSlot, success);
        } else {
            roundEnded = false;
            pendingFireFlag = false;
            camera.follow(pendingTarget);
            if (success) {
                resetCamera();
            }
            pendingTarget = null;
            unfreeze();
            tick--;
            activeCar.finishSubstitutions();
            hud.setMode(0);
        }
    }

    private void focusCamera(Entity focus) {
        camera.setPitch(-20.0F);
        camera.setYaw(cameraAngles[cameraView]);
        switch (cameraView) {
            default:
                break;
            case 0: {
                camera.setBounds(focus, 4242.64F, 1500.0F, 9.0F, 120.0F, 2490.0F, 2475.0F, 2260.0F, 3775.0F, true);
                break;
            }
            case 1: {
                camera.setBounds(focus, 4242.64F, 1500.0F, 9.0F, 120.0F, 3304.0F, 0.0F, 2516.0F, 4016.0F, false);
                break;
            }
            case 2: {
                camera.setBounds(focus, 4242.64F, 1500.0F, 9.0F, 120.0F, 0.0F, 4000.0F, 2516.0F, 3500.0F, false);
                break;
            }
        }
    }

    public final void update() {
        boolean repaint = false;
        if (teamPanel != null) {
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
                            loadBackground(9);
                            System.gc();
                            ListView.setStyle(smallFont.height(), smallFont.height(), textColor, highlightColor);
                            selectedSlot = -1;
                            squadList = new ListView(this);
                            int[] colors = new int[database.squadSize];
                            ListView.fill(colors, 6, 0, activeCar.playerCount);
                            ListView.fill(colors, 10, activeCar.playerCount, orderSize);
                            ListView.fill(colors, 14, orderSize, database.squadSize);
                            squadList.setData(database.playerNames(database.userTeam, true, order), new String[] {text(23), text(24), text(25)}, new int[] {3, 6, 3}, new int[] {24, 20, 20}, colors);
                            int width = Math.min(squadList.contentWidth + 16 + 16, 204);
                            int x = (screenWidth - width) >> 1;
                            int y = (screenHeight - 192) >> 1;
                            setPopupArea(x, y, width, 192);
                            popup = new Popup(x, y, width, 192, text(8), (width << 3) / 10, -1207957488, 536872976, 16, 48, width - 16 - 16, 128);
                            squadList.setBounds(areaX + 16, areaY + 48, areaWidth - 16 - 16, areaHeight - 48 - 16);
                            squadList.layout();
                            squadList.select(0);
                            break;
                        }
                        case 1: {
                            clearScene();
                            loadBackground(10);
                            System.gc();
                            loadImageRange(11, 12);
                            showPopup(7);
                            scoreX += popup.y;
                            setSprite(1, 63, scoreX, -5);
                            break;
                        }
                        case 3: {
                            closeMenu();
                            break;
                        }
                        case 4: {
                            closeMenu();
                            hudState.outcome = 1;
                            finish();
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
        if (squadList != null) {
            int selected = squadList.poll();
            // Rows at or beyond orderSize can't be picked, and no new swap is allowed while
            // earlier substitutions or position swaps are still waiting to be carried out.
            if (selected >= 0 && selected < orderSize && pendingCount < 1 && conflictCount < 1) {
                if (selectedSlot >= 0) {
                    int slotA = order[selectedSlot];
                    int slotB = order[selected];
                    // only players whose positions allow it may be swapped
                    if (allowedSwaps[activeCar.roster.get(slotA).position][activeCar.roster.get(slotB).position]) {
                        // Picking the marked row again just clears the mark.
                        if (selectedSlot == selected) {
                            squadList.unmark(selectedSlot);
                            selectedSlot = -1;
                        } else if (!activeCar.stats.isSentOff(slotA) && !activeCar.stats.isSentOff(slotB) && applySwap(selectedSlot, selected)) {
                            squadList.swapRows(selectedSlot, selected);
                            squadList.select(selected);
                            squadList.unmark(selectedSlot);
                            selectedSlot = -1;
                        }
                    }
                } else {
                    selectedSlot = selected;
                    squadList.mark(selectedSlot);
                }
            }
            repaint = true;
        }
        if (repaint) {
            manager.repaint(screenX, screenY, screenX + screenWidth, screenY + screenHeight);
        }
        if (GameCanvas.menuPressed) {
            GameCanvas.menuPressed = false;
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
        if (roundTimer != 33) {
            tickRoundTime();
        }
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
            // No break: these steps also fall into the skip check below.
            case 31: {
                camera.rotate(pitchStep);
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
                if (GameCanvas.firePressed()) {
                    popup = null;
                    // Skipping jumps to resumeTimer, the step each sequence stores as its end, and
                    // ends the current phase on this tick.
                    roundTimer = resumeTimer;
                    phaseEndTick = tick;
                }
                break;
            }
            case 11: {
                // Half time at 45 minutes; the added time shown is computeScore(), and play waits
                // until roundTime reaches 45 plus that value.
                if (roundTime >= 45) {
                    int score = computeScore();
                    thresholdTick = score + 45;
                    hud.showLines(new String[] {text(91), format(92, "" + score)}, new short[] {1, 1}, 1);
                    hud.caption = text(46);
                    roundTimer = 12;
                }
                break;
            }
            case 12: {
                if (roundTime >= thresholdTick) {
                    hud.caption = null;
                    System.currentTimeMillis();
                    roundTimer = 13;
                    startPhase(10, 0);
                }
                break;
            }
            case 22: {
                // Full time at 90 minutes, with added time worked out the same way as at half
                // time.
                if (roundTime >= 90) {
                    int score = computeScore();
                    thresholdTick = score + 90;
                    hud.showLines(new String[] {text(91), format(92, "" + score)}, new short[] {1, 1}, 1);
                    hud.caption = text(46);
                    roundTimer = 23;
                }
                break;
            }
            case 23: {
                if (roundTime >= thresholdTick) {
                    hud.caption = null;
                    startRound();
                }
                break;
            }
            case 33: {
                if (!playerCar.moving) {
                    cars[0].startTraining();
                    setPhase(9, 0);
                }
                break;
            }
            default:
                break;
        }
        // phaseEndTick marks when the current phase runs out; what follows depends on phaseKind.
        if (tick == phaseEndTick) {
            hud.update();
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
                    playerCar.restartX = pendingX;
                    playerCar.restartZ = pendingZ;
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
                            // During the scripted sequences each expired phase advances roundTimer
                            // by one step and starts the next step through setPhase.
                            roundTimer = roundTimer + 1;
                            setPhase(phaseKind, 0);
                            break;
                        }
                        case 10:
                        case 21: {
                            // The kick-off step ends the sequence: roundTimer moves past the
                            // stored resumeTimer and the match clock restarts from zero.
                            roundTimer = resumeTimer + 1;
                            updateMenuCount();
                            elapsedTicks = 0.0F;
                            hud.clockVisible = true;
                            setPhase(9, opponentIndex);
                            break;
                        }
                        case 31: {
                            hudState.outcome = 0;
                            finish();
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
            roundEnded = true;
            pendingFireFlag = false;
            freeze();
            pendingTarget = camera.target;
            copyOrder();
            hud.showText(text(95), 2, 10);
            nextSubstitution(false);
        }
        if (conflictCount > 0) {
            undoConflicts();
        }
        playerCar.update();
        // Teams rethink only every 64th tick and only while the ball is in play, but move on every
        // tick.
        boolean fullTick = tick % 64 == 0 && running;
        for (int i = 0; i < cars.length; i++) {
            if (fullTick) {
                cars[i].think();
            }
            cars[i].update();
        }
        playerCar.updateEffects();
        if (camera.mode == 0) {
            if (camera.target instanceof Player) {
                camera.setZoom(0.8F);
            } else if (camera.target == playerCar && phaseKind != 10) {
                if (phaseKind == -1 && playerCar.holder == null) {
                    camera.center();
                }
                // zoom out as the ball nears the corners of the pitch
                float playerScale = (2E07F - (playerCar.posX * playerCar.posX + playerCar.posZ * playerCar.posZ)) / 1.65E07F;
                camera.setZoom(playerScale < 1.0F ? 1.0F : playerScale);
            }
        }
        sceneGraph.update();
    }

    private void openMenu() {
        popup = null;
        System.gc();
        loadImageRange(9, 10);
        freeze();
        showPopup(0);
        teamPanel = new Menu(this, new String[] {text(8), text(4), text(15), text(35), text(36)}, new String[][] {null, null, {text(16), text(18), text(17)}, null, null}, image(9));
        teamPanel.setPosition(popup.x + (popup.width >> 1), popup.y + 48, 17);
        teamPanel.setOption(2, cameraView);
        savedCameraView = cameraView;
        // menuCount selects how many leading menu items are disabled: none in a normal match, two
        // in training or before the match starts, three after full time.
        int itemCount = new int[] {0, 2, 3}[menuCount];
        int first;
        for (first = 0; first < itemCount; first++) {
            teamPanel.items[first].enabled = false;
        }
        // The camera option is available only in training or while the ball is in play.
        teamPanel.items[2].enabled = roundTimer == 33 || running;
        if (teamPanel.items[0].enabled) {
            // The substitution entry is blocked after one of the user's players has been sent off
            // until play resumes.
            teamPanel.items[0].enabled = !pendingMenuToggle;
        }
        // Moves the initial focus to the first enabled item; at least one item has to be enabled
        // or this runs past the array.
        while (!teamPanel.items[first].enabled) {
            first++;
        }
        teamPanel.focus = first;
        teamPanel.layout();
    }

    private void closeMenu() {
        // savedCameraView holds the option chosen in the menu; the camera is re-aimed and snapped
        // only when it differs.
        if (savedCameraView != cameraView) {
            cameraView = savedCameraView;
            hudState.cameraView = cameraView;
            if (camera.target != null) {
                focusCamera(camera.target);
            } else {
                focusCamera(playerCar);
            }
            camera.snap();
        }
        freeImageRange(5, 14);
        ListView.cache = null;
        System.gc();
        clearScene();
        unfreeze();
        menuOpen = false;
    }

    private void clearScene() {
        popup = null;
        clearLayers();
        clearOverlays();
        elements.removeAllElements();
        System.gc();
    }

    private void updateMenuCount() {
        menuCount = 1;
        // In a match menuCount is 0; without an active team or in training it is 1.
        if (activeCar != null && roundTimer != 33) {
            menuCount = 0;
        }
    }

    private void tickRoundTime() {
        if (running) {
            elapsedTicks += 1.0F;
            // roundTime is whole match minutes; secondsPerTick is the reciprocal of ticks per
            // minute.
            roundTime = (int) (elapsedTicks * secondsPerTick);
            switch (roundTimer) {
                case 22:
                case 23: {
                    // second half
                    roundTime += 45;
                    break;
                }
                default: {
                    for (int i = 0; i < cars.length; i++) {
                        cars[i].setMinute(roundTime);
                    }
                    break;
                }
            }
        }
    }

    // The low 16 bits of phaseEvent select the phase, the high bits carry card flags.
    public final void setPhase(int phaseEvent, int teamIndex) {
        phaseKind = phaseEvent & 0xFFFF;
        // For example 0x20002 gives phaseKind 2 and phaseFlags 0x20000, a free kick with a red
        // card.
        phaseFlags = phaseEvent & 0xFFFF0000;
        // With a card the camera goes to the offender and play is frozen while it is shown.
        switch (phaseFlags) {
            case 65536: {
                camera.follow(selectedTarget);
                freeze();
                break;
            }
            case 131072: {
                camera.follow(selectedTarget);
                freeze();
                break;
            }
            default:
                break;
        }
        switch (phaseKind) {
            case 2: {
                clearRestart();
                releaseObserved();
                hud.setMode(0);
                setupFreeKick(teamIndex);
                if (phaseFlags == 0) {
                    hud.showMessage(36, 3, 0);
                    camera.follow(aimTarget);
                }
                break;
            }
            case 3: {
                clearRestart();
                releaseObserved();
                hud.setMode(0);
                setupFreeKick(teamIndex);
                if (phaseFlags == 0) {
                    hud.showMessage(36, 3, 0);
                }
                break;
            }
            case 4: {
                clearRestart();
                releaseObserved();
                hud.setMode(0);
                cars[teamIndex ^ 1].setOrder(15);
                cars[teamIndex].setOrder(16);
                if (phaseFlags == 0) {
                    hud.showMessage(38, 3, 0);
                    camera.follow(aimTarget);
                }
                break;
            }
            case 5: {
                clearRestart();
                releaseObserved();
                hud.setMode(0);
                hud.showMessage(39, 3, 0);
                cars[teamIndex].setOrder(9);
                cars[teamIndex ^ 1].setOrder(2);
                break;
            }
            case 6: {
                clearRestart();
                releaseObserved();
                hud.setMode(0);
                hud.showMessage(40, 3, 0);
                cars[teamIndex ^ 1].setOrder(3);
                cars[teamIndex].setOrder(10);
                break;
            }
            case 7: {
                clearRestart();
                releaseObserved();
                hud.setMode(0);
                hud.showMessage(41, 3, 0);
                cars[teamIndex ^ 1].setOrder(4);
                cars[teamIndex].setOrder(11);
                break;
            }
            case 8: {
                releaseObserved();
                opponentIndex = teamIndex ^ 1;
                hud.setMode(0);
                hud.showMessage(42, 4, 2);
                scheduler.pause();
                focusTarget = playerCar.owner;
                // If the ball is held by the goalkeeper of the team now taking the goal kick, the
                // focus goes to the previous owner instead.
                if (playerCar.lastOwner != null && focusTarget != null && focusTarget.role.line == 0 && focusTarget.team == cars[opponentIndex]) {
                    focusTarget = playerCar.lastOwner;
                }
                cars[opponentIndex].setOrder(7);
                // The phase lasts as long as the value returned by the setOrder call for the
                // conceding team.
                phaseEndTick = tick + cars[teamIndex].setOrder(6) * 33 / 33;
                break;
            }
            case 9: {
                if (GameCanvas.sound != null) {
                    GameCanvas.sound.stop();
                }
                if (GameCanvas.sound != null) {
                    GameCanvas.sound.play(4, 0);
                }
                clearRestart();
                playerCar.setPosition(0.0F, 0.0F, 0.0F);
                focusCamera(playerCar);
                resetCamera();
                Player.refreshTargets();
                // In training only the one team is ordered into position.
                if (roundTimer == 33) {
                    cars[teamIndex].setOrder(19);
                } else {
                    hud.setMode(0);
                    hud.showMessage(32, 4, 0);
                    cars[teamIndex].setOrder(1);
                    cars[teamIndex ^ 1].setOrder(8);
                }
                break;
            }
            case 10: {
                switch (roundTimer) {
                    case 0: {
                        if (GameCanvas.sound != null) {
                            GameCanvas.sound.play(2, 0);
                        }
                        updateMenuCount();
                        resumeTimer = 10;
                        opponentIndex = 0;
                        hud.setMode(3);
                        hud.caption = null;
                        hud.clockVisible = false;
                        scheduler.setCrowd(true);
                        roundTime = 0;
                        playerCar.setPosition(0.0F, 0.0F, 0.0F);
                        // The intro camera starts from one of two sides and slowly rotates, in the
                        // direction of pitchStep, during the steps that call camera.rotate.
                        int entryMode = random(2);
                        switch (entryMode) {
                            case 0: {
                                camera.setYaw(10 - random(40));
                                pitchStep = 0.25F;
                                break;
                            }
                            case 1: {
                                camera.setYaw(162 + random(10));
                                pitchStep = -0.25F;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        camera.setPitch(-6.5F);
                        camera.setBounds(playerCar, 10000.0F, 1550.0F, 9.0F, 120.0F, 0.0F, 0.0F, 20000.0F, 20000.0F, false);
                        camera.snap();
                        cars[0].setOrder(17);
                        cars[1].setOrder(17);
                        String intro = text(89);
                        hud.showText(intro, 1, 1);
                        phaseEndTick = tick + 70;
                        return;
                    }
                    case 1: {
                        showPopup(1);
                        phaseEndTick = tick + 110;
                        return;
                    }
                    case 2: {
                        popup = null;
                        Entity startPoint = new Entity();
                        startPoint.posX = -3250.0F;
                        camera.follow(startPoint);
                        camera.playShot(80, new CameraShot(-13.0F, 65.0F, 6000.0F, 1300.0F, 2600.0F));
                        cars[0].presentPlayers();
                        String topLine = text(45);
                        hud.showText(topLine, 1, 1);
                        phaseEndTick = tick + 120;
                        return;
                    }
                    case 3: {
                        cars[1].presentPlayers();
                        phaseEndTick = tick + 120;
                        return;
                    }
                    case 4: {
                        camera.follow(cars[0].players[cars[0].playerCount - 1]);
                        camera.playShot(100, new CameraShot(-7.0F, 320.0F, -2200.0F, 600.0F, 3200.0F));
                        phaseEndTick = tick + 100;
                        return;
                    }
                    case 5: {
                        phaseEndTick = tick + 150;
                        return;
                    }
                    case 6: {
                        popup = null;
                        phaseEndTick = tick + 30;
                        return;
                    }
                    case 7: {
                        camera.follow(cars[1].players[cars[1].playerCount - 1]);
                        camera.playShot(120, new CameraShot(-7.0F, 220.0F, -2200.0F, 600.0F, -3200.0F));
                        phaseEndTick = tick + 40;
                        return;
                    }
                    case 8: {
                        phaseEndTick = tick + 150;
                        return;
                    }
                    case 9:
                    case 16:
                    case 27:
                    case 29: {
                        popup = null;
                        phaseEndTick = tick + 40;
                        return;
                    }
                    case 10: {
                        cars[opponentIndex].setSide(11);
                        cars[opponentIndex ^ 1].setSide(12);
                        // 32767 in placePlayers data appears to be used as a marker value by Team;
                        // both teams get the same array.
                        short[] playerRestart = new short[] {32767, 32767};
                        cars[0].placePlayers(playerRestart);
                        cars[1].placePlayers(playerRestart);
                        // The only case that breaks out of the inner switch, so it goes on to the
                        // camera sweep below.
                        break;
                    }
                    case 13: {
                        updateMenuCount();
                        camera.follow(playerCar);
                        camera.center();
                        resumeTimer = 18;
                        hud.showMessage(33, 4, 0);
                        hud.setMode(0);
                        hud.showText(text(93), 0, 1);
                        cars[0].setOrder(18);
                        cars[1].setOrder(18);
                        phaseEndTick = tick + 70;
                        return;
                    }
                    case 14:
                        // No break: step 14 shows its text, then shares the set-up of step 25.
                        hud.showText(text(11), 0, 1);
                    case 25: {
                        hud.clockVisible = false;
                        scheduler.setCrowd(true);
                        playerCar.setPosition(0.0F, 0.0F, 0.0F);
                        camera.setPitch(-7.0F);
                        switch (random(2)) {
                            case 0:
                                camera.setYaw(30 + random(10));
                                pitchStep = 0.125F;
                                break;
                            case 1:
                                camera.setYaw(150 - random(10));
                                pitchStep = -0.125F;
                                break;
                            default:
                                break;
                        }
                        camera.setBounds(playerCar, 8000.0F, 1550.0F, 9.0F, 120.0F, 0.0F, 0.0F, 20000.0F, 20000.0F, false);
                        camera.snap();
                        phaseEndTick = tick + 70;
                        return;
                    }
                    case 15:
                        // No break: step 15 switches the HUD mode, then waits like step 28.
                        hud.setMode(3);
                    case 28: {
                        phaseEndTick = tick + 150;
                        return;
                    }
                    case 17:
                    case 30: {
                        phaseEndTick = tick + 150;
                        return;
                    }
                    case 18:
                    case 31: {
                        popup = null;
                        phaseEndTick = tick + 100;
                        return;
                    }
                    case 19: {
                        // second half kick-off
                        resumeTimer = 21;
                        opponentIndex = 1;
                        hud.setMode(3);
                        hud.clockVisible = false;
                        scheduler.setCrowd(true);
                        roundTime = 45;
                        playerCar.setPosition(0.0F, 0.0F, 0.0F);
                        int entryMode = random(2);
                        switch (entryMode) {
                            case 0: {
                                camera.setYaw(50 + random(40));
                                pitchStep = 0.25F;
                                break;
                            }
                            case 1: {
                                camera.setYaw(160 - random(20));
                                pitchStep = -0.25F;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        camera.setPitch(-6.5F);
                        camera.setBounds(playerCar, 9000.0F, 1500.0F, 9.0F, 120.0F, 0.0F, 0.0F, 20000.0F, 20000.0F, false);
                        camera.snap();
                        // Ends are switched before sides are assigned so the teams take their new
                        // halves.
                        switchEnds();
                        cars[opponentIndex].setSide(11);
                        cars[opponentIndex ^ 1].setSide(12);
                        cars[0].setOrder(17);
                        cars[1].setOrder(17);
                        String intro = text(90);
                        hud.showText(intro, 1, 1);
                        phaseEndTick = tick + 60;
                        return;
                    }
                    case 20: {
                        Entity startPoint = new Entity();
                        startPoint.posX = -3250.0F;
                        camera.follow(startPoint);
                        camera.playShot(80, new CameraShot(-13.0F, 65.0F, 6000.0F, 1300.0F, 2600.0F));
                        short[] launch = {-2416, (short) (int) (100.0F * cars[0].direction), 32767, 32767};
                        cars[0].placePlayers(launch);
                        short[] launch2 = {-2416, (short) (int) (100.0F * cars[1].direction), 32767, 32767};
                        cars[1].placePlayers(launch2);
                        String label = text(45);
                        hud.showText(label, 1, 1);
                        phaseEndTick = tick + 290;
                        return;
                    }
                    // Breaks out to the camera sweep below.
                    case 21:
                        break;
                    case 24: {
                        menuCount = 2;
                        camera.follow(playerCar);
                        camera.center();
                        resumeTimer = 31;
                        hud.showMessage(35, 4, 0);
                        hud.setMode(0);
                        hud.showText(text(10), 0, 1);
                        cars[0].setOrder(18);
                        cars[1].setOrder(18);
                        phaseEndTick = tick + 70;
                        return;
                    }
                    case 26:
                        hud.setMode(3);
                        showPopup(6);
                        // No break: falls into default, which returns.
                        phaseEndTick = tick + 100;
                    default:
                        return;
                    case 33: {
                        updateMenuCount();
                        scheduler.setCrowd(false);
                        cars[0].startTraining();
                        setPhase(9, 0);
                        return;
                    }
                }
                // camera sweep towards the kick-off
                camera.follow(playerCar);
                float angle;
                float radians = (angle = cameraAngles[cameraView]) * 0.017453292F;
                camera.playShot(130, new CameraShot(-20.0F, angle, 4242.64F * (float) Math.sin(radians), 1500.0F, 4242.64F * (float) Math.cos(radians)));
                phaseEndTick = tick + 230;
                break;
            }
            default:
                break;
        }
    }

    // Decides whether the free kick is a direct shot at goal.
    private void setupFreeKick(int act) {
        // Distance and angle are measured from the free kick spot to the goal of the offending
        // team.
        float dz = selectedTarget.team.goalZ - pendingZ;
        float dist = (float) Math.sqrt(pendingX * pendingX + dz * dz);
        float d = -pendingX;
        float ang = angleOf(d, dz);
        aimTarget.team.aimAngle = ang;
        if (ang > 180.0F) {
            ang = -ang;
        }
        // Score rises by 0.007 per unit closer than 2800 and falls by 0.045 per degree away from
        // straight on; at 1500 units, 20 degrees off, 9.1 - 0.9 gives 8, clamped to 5. Above 1
        // means a direct shot.
        float score = 0.007F * (2800.0F - dist) - 0.045F * angleDiff(ang, 90.0F);
        tickCount = Math.max(Math.min((int) score, 5), 0);
        if (tickCount > 1) {
            cars[act].setOrder(14);
            cars[act ^ 1].setOrder(13);
        } else {
            cars[act].setOrder(12);
            cars[act ^ 1].setOrder(5);
        }
    }

    public final void resumePlay() {
        running = true;
        phaseKind = -1;
        pendingMenuToggle = false;
        if (roundTimer != 33) {
            hud.setMode(1);
            cars[0].setOrder(0);
            cars[1].setOrder(0);
        }
    }

    public final void resetCamera() {
        camera.reset();
        camera.snap();
    }

    public final void paint(boolean paintPlayfield) {
        if (SceneGraph.activeCamera != null) {
            SceneGraph.bindTarget();
            // transform all vertices into view space
            int vertexCount = Vertices.count;
            // Every vertex is moved relative to the camera origin, rotated by yaw about the
            // vertical axis and then by pitch; projected is cleared so each vertex is projected
            // again this frame.
            for (int i = 0; i < vertexCount; i++) {
                float dx = Vertices.x[i] - Vertices.originX;
                float dy = Vertices.y[i] - Vertices.originY;
                float dz = Vertices.z[i] - Vertices.originZ;
                Vertices.viewX[i] = dx * Vertices.cosYaw + dz * Vertices.sinYaw;
                float tz = -dx * Vertices.sinYaw + dz * Vertices.cosYaw;
                Vertices.viewY[i] = dy * Vertices.cosPitch - tz * Vertices.sinPitch;
                Vertices.viewZ[i] = dy * Vertices.sinPitch + tz * Vertices.cosPitch;
                Vertices.projected[i] = false;
            }
            sceneGraph.visible.removeAllElements();
            for (int i = 0; i < sceneGraph.nodeCount; i++) {
                SceneNode node = sceneGraph.nodes[i];
                if (node.dirty) {
                    node.rebuild();
                    node.dirty = false;
                }
                node.collect(sceneGraph.visible, true);
            }
            SceneGraph sortMgr = sceneGraph;
            int visibleCount;
            if ((visibleCount = sceneGraph.visible.size()) > 0) {
                sortMgr.visible.copyInto(sortMgr.sortBuffer);
                // Visible nodes are sorted through sortBuffer and then written back in sorted
                // order.
                sortMgr.sort(0, visibleCount - 1);
                for (int i = 0; i < visibleCount; i++) {
                    sortMgr.visible.setElementAt(sortMgr.sortBuffer[i], i);
                }
            }
            SceneNode.flush();
            sceneGraph.background.render();
            // lastColor tracks the current render mode: 2 means the 3D target is bound and 1 means
            // it is released for 2D drawing.
            int lastColor = sceneGraph.background.renderMode;
            int managerCount = sceneGraph.prePasses.size();
            for (int i = 0; i < managerCount; i++) {
                lastColor = ((RenderPass) sceneGraph.prePasses.elementAt(i)).apply(lastColor);
            }
            int meshCount = sceneGraph.visible.size();
            for (int i = 0; i < meshCount; i++) {
                SceneNode node = (SceneNode) sceneGraph.visible.elementAt(i);
                // switch between 3D and 2D rendering only when the mode changes
                if (node.renderMode != lastColor) {
                    switch (lastColor = node.renderMode) {
                        case 1: {
                            SceneGraph.graphics3D.releaseTarget();
                            break;
                        }
                        case 2: {
                            SceneGraph.bindTarget();
                            break;
                        }
                        default:
                            break;
                    }
                }
                node.render();
            }
            int customCount = sceneGraph.postPasses.size();
            for (int i = 0; i < customCount; i++) {
                lastColor = ((RenderPass) sceneGraph.postPasses.elementAt(i)).apply(lastColor);
            }
            // The frame must end with the 3D target released so the HUD and popups can draw.
            if (lastColor == 2) {
                SceneGraph.graphics3D.releaseTarget();
            }
        }
        hud.paint(paintPlayfield);
        if (popup != null) {
            Popup.graphics.setClip(popup.x, popup.y, popup.width, popup.height);
            for (int i = 0; i < popup.imageCount; i++) {
                RgbImage picture = popup.images[i];
                Graphics target = Popup.graphics;
                target.drawRGB(picture.pixels, 0, picture.width, popup.x + popup.offsetsX[i], popup.y + popup.offsetsY[i], picture.width, picture.height, true);
            }
        }
        paintOverlays();
        if (teamPanel != null && teamPanel.id == 1) {
            paintBackground(GameScreen.graphics);
            GameScreen.graphics.drawImage(image(11), 151, scoreX, 3);
            drawCursor(151, scoreX, GameScreen.graphics);
        }
    }

    private void switchEnds() {
        // Each team's goal owner flips at half time.
        lanesOwner[0] ^= 1;
        lanesOwner[1] ^= 1;
        cars[0].changeEnds();
        cars[1].changeEnds();
    }

    public final void observe(UserPlayer track) {
        observedTrack = track;
        observedTrack.mode = 5;
    }

    public final void releaseObserved() {
        if (observedTrack != null && observedTrack.mode == 5) {
            observedTrack.mode = 0;
            observedTrack.aimRow = -1;
            observedTrack.aimCol = -1;
            observedTrack = null;
        }
    }

    public final void onLoad() {
        try {
            System.gc();
            Image[] tickers = null;
            Image[] digitSheets = null;
            TeamInfo leader = null;
            int skin = 0;
            hudState = (ResultScreen) manager.screens[2];
            super.onLoad();
            manager.beginLoading();
            setViewport(0, 0, 240, 240);
            TeamInfo home = database.teams[startIndex];
            if (roundTimer != 33) {
                leader = database.teams[endIndex];
                // the computer-controlled side gets a random formation
                TeamInfo teamForPolicy = home;
                if (sideIndex == 0) {
                    teamForPolicy = leader;
                }
                teamForPolicy.formation = (new byte[] {0, 1, 2, 3, 4, 4, 5, 5, 6, 7, 7, 7, 8, 8, 8})[random(15)];
                ImageSet badgeSet = (ImageSet) Resources.sets[4];
                tickers = new Image[] {badgeSet.image(startIndex), badgeSet.image(endIndex)};
                SpriteSet digitPool = (SpriteSet) Resources.sets[5];
                digitSheets = new Image[] {digitPool.image(startIndex, startIndex), digitPool.image(endIndex, endIndex)};
                // Integer arithmetic: with laneCount 2 it is 120000 / 2970, giving 40 ticks per
                // minute, so 45 minutes take 1800 ticks.
                tickRate = laneCount * 60000 / 2970;
                secondsPerTick = 1.0F / tickRate;
                // skin is 0 or 1, from the combined team levels divided by levelDivisor.
                skin = Math.min(Math.max((home.level + leader.level) / database.levelDivisor, 0), 1);
                cars = new Team[2];
            } else {
                cars = new Team[1];
            }
            ImageSet.unload(4);
            SpriteSet.unload(5);
            SpriteSet.reset();
            Player.screen = this;
            Team.screen = this;
            Team.scene = sceneGraph = createScene();
            scheduler = createScheduler();
            System.gc();
            byte teamRegion = home.region;
            // The stadium settings come from the home team's region, each taken modulo the size of
            // its table.
            scheduler.setup((new int[] {0, 0, 0, 1, 1, 2})[teamRegion % 6], (new int[] {0, 1})[teamRegion % 2],
                    (new int[] {0, 0, 1, 0, 2, 0, 3})[teamRegion % 7], roundLimit, skin);
            System.gc();
            System.gc();
            BitmapFont hudFont = new BitmapFont(Font.getFont(0, 0, 8), 18, 16.0F);
            font = hudFont;
            boldFont = hudFont;
            smallFont = hudFont;
            font.style = 1;
            setFontSet(2);
            SpriteSet.load(0, "pl_spr.bin", 2.0F);
            SpriteSet.load(1, "sj.bin", 2.0F);
            SpriteSet.load(2, "india.bin", 2.0F);
            SpriteSet.load(3, "banderin.bin", 2.0F);
            SpriteSet.commit();
            ImageSet.load(7, "ball.bin");
            ImageSet.load(8, "sball.bin");
            DataInputStream stream;
            readGraphics(stream = new DataInputStream(openResource("csbgfxs.bin")));
            stream.close();
            System.gc();
            initOrder();
            loadImageRange(28, 31);
            System.gc();
            Ball.init();
            Player.init();
            Team.init();
            scheduler.build();
            sceneGraph.background = scheduler;
            Ball ball = new Ball(this);
            playerCar = ball;
            Team.ball = ball;
            Player.ball = ball;
            sceneGraph.layer(0).add(playerCar);
            sceneGraph.add(playerCar);
            cars[0] = new Team(sideIndex, home, 1.0F, 0);
            hudState.homeStats = cars[0].stats = new TeamStats();
            lanesOwner[0] = 1;
            lanesOwner[1] = 0;
            if (roundTimer != 33) {
                cars[1] = new Team(maxRounds, leader, -1.0F, 1);
                hudState.awayStats = cars[1].stats = new TeamStats();
                cars[0].setOpponent(cars[1]);
                cars[1].setOpponent(cars[0]);
                // Kit choice: 0 both home kits, 1 away team changes, 2 both change,
                // 3 home team changes; if every combination clashes, take the most distinct one.
                int kitChoice = 0;
                int[] distances;
                (distances = new int[4])[0] = TeamInfo.colorDistance(home.homeKit, leader.homeKit, Player.palette);
                // 1906000 is the smallest color distance treated as distinct; the first pairing
                // above it is used.
                if (distances[0] < 1906000) {
                    distances[1] = TeamInfo.colorDistance(home.homeKit, leader.awayKit, Player.palette);
                    if (distances[1] < 1906000) {
                        distances[2] = TeamInfo.colorDistance(home.awayKit, leader.awayKit, Player.palette);
                        if (distances[2] < 1906000) {
                            distances[3] = TeamInfo.colorDistance(home.awayKit, leader.homeKit, Player.palette);
                            if (distances[3] < 1906000) {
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
                switch (kitChoice) {
                    case 2:
                        // No break: choice 2 also changes the away kit through case 1.
                        cars[0].altKit = 1;
                    case 1:
                        cars[1].altKit = 1;
                        break;
                    case 3:
                        cars[0].altKit = 1;
                        break;
                    default:
                        break;
                }
                cars[1].initialize();
            } else {
                cars[0].setOpponent((Team) null);
            }
            cars[0].initialize();
            activeCar = cars[0];
            if (sideIndex != 0) {
                activeCar = cars[1];
            }
            activeCar.setDifficulty(difficulty);
            camera = createCamera();
            // The new camera is registered with the scene; sceneGraph.cameras[0] becomes the
            // active one.
            sceneGraph.cameras[sceneGraph.cameraCount++] = camera;
            Billboard.camera = SceneGraph.activeCamera = sceneGraph.cameras[0];
            Hud matchHud = new Hud(this, tickers, digitSheets);
            hud = matchHud;
            Team.hud = matchHud;
            Player.hud = matchHud;
            // The kick-off sequence starts here; play begins only after it ends.
            setPhase(10, 0);
            startTimer();
            manager.endLoading();
            System.gc();
            running = false;
            pendingEscape = false;
            pendingFire = false;
            pendingMenuToggle = false;
            pendingFireFlag = false;
            roundEnded = false;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void onUnload() {
        if (GameCanvas.sound != null) {
            GameCanvas.sound.stop();
        }
        super.onUnload();
        font = boldFont = titleFont = null;
        ImageSet.unload(7);
        ImageSet.unload(8);
        SpriteSet.unload(0);
        SpriteSet.unload(1);
        SpriteSet.unload(2);
        SpriteSet.unload(3);
        freeImageRange(5, 52);
        ListView.cache = null;
        System.gc();
        hud = null;
        hudState = null;
        sceneGraph = null;
        camera = null;
        pendingTarget = null;
        SceneGraph.release();
        hoverTarget = null;
        aimTarget = null;
        selectedTarget = null;
        focusTarget = null;
        observedTrack = null;
        Player.release();
        playerCar = null;
        Ball.release();
        cars = null;
        activeCar = null;
        Team.release();
        scheduler.release();
        scheduler = null;
        clearScene();
        loadQueue.removeAllElements();
        System.gc();
    }

    public final void onMenuChanged(Widget panel, int index) {
        if (panel == teamPanel) {
            switch (teamPanel.id) {
                case 0: {
                    if (index == 1) {
                        savedCameraView = teamPanel.option(2);
                    }
                    break;
                }
                case 1: {
                    database.userTeam.formation = (byte) ((Menu) panel).focus;
                    activeCar.applyFormation();
                    return;
                }
                default:
                    break;
            }
        }
    }

    private void showPopup(int popupType) {
        popup = null;
        System.gc();
        popup = createPopup(popupType);
        popup.x = (screenWidth - popup.width) >> 1;
        popup.y = (screenHeight - popup.height) >> 1;
        setPopupArea(popup.x, popup.y, popup.width, popup.height);
    }

    private void clearRestart() {
        pendingEscape = false;
        pendingFire = false;
        hoverTarget = null;
    }

    public final void onTackle(UserPlayer track) {
        switch (phaseKind) {
            case -1: {
                // Applies only when the ball is held by the tackled player's team and ball state
                // is not 2.
                if (playerCar.owner.team != track.team || playerCar.state == 2) {
                    break;
                }
                awardFreeKick(track, track.opponents.kicker(), track.posX, track.posZ, 3, 0);
                break;
            }
            default:
                break;
        }
    }

    public final void onCollision(Player offender, Player victim, int severity) {
        switch (phaseKind) {
            case -1: {
                int phaseCancel = -1;
                // Severity 2 is always a booking; otherwise a foul is given if the offender is
                // still recovering and the chance, smaller for higher difficulty, fails.
                if (severity == 2) {
                    phaseCancel = 65536;
                } else if (offender.recoveryTick > tick && !chance(difficultyDelays[severity], 100)) {
                    if (chance(20, 100)) {
                        phaseCancel = 65536;
                    } else {
                        phaseCancel = 0;
                    }
                }
                if (phaseCancel != -1) {
                    float targetX = victim.posX;
                    float targetZ = victim.posZ;
                    // a goalkeeper without the ball hands the free kick to a team-mate
                    if (victim.role.line == 0) {
                        if (!victim.isHoldingBall()) {
                            victim = victim.team.replacement(victim, targetX, targetZ);
                        } else {
                            phaseCancel = 65536;
                        }
                    }
                    awardFreeKick(offender, victim, targetX, targetZ, 2, phaseCancel);
                }
                break;
            }
            default:
                break;
        }
    }

    public final void onBallPlayed(Player player) {
        pendingEscape = false;
        if (pendingFire) {
            pendingFire = false;
            if (playerCar.owner == player) {
                awardFreeKick(player, player.opponents.kicker(), player.posX, player.posZ, 3, -1);
            }
        }
    }

    // Flags an offside when the most advanced attacker is beyond the last defender.
    public final void checkOffside(Player player) {
        Player forward;
        Player defender;
        if (player.posZ * player.team.direction < 0.0F && playerCar.state != 1 && (playerCar.heading - 180.0F) * player.team.direction < 0.0F
                && (forward = player.team.extremePlayer(1.0F)) != player && forward.depth < 4016.0F && (Player.passTarget == forward || chance(40, 100))
                && (defender = player.opponents.extremePlayer(-1.0F)).depth > forward.depth) {
            forward.team.stats.offsides++;
            awardFreeKick(forward, defender, forward.posX, forward.posZ, 3, -1);
            hud.showMessage(37, 3, 0);
        }
    }

    protected static boolean isOutOfPlay(Player player) {
        if (!(player.posX < -2556.0F) && !(player.posX > 2556.0F) && !(player.posZ < -4056.0F) && !(player.posZ > 4056.0F)) {
            return false;
        }
        return true;
    }

    protected final void checkOutOfPlay(Player player) {
        if (isOutOfPlay(player) && phaseKind == -1 && roundTimer != 33) {
            // A player must stay outside the bounds for more than 11 consecutive checks; any check
            // inside resets the count.
            if (++player.outTicks <= 11) {
                return;
            }
            // The free kick spot is clamped 140 units inside the out-of-play bounds.
            float clampedX = player.posX < -2416.0F ? -2416.0F : player.posX;
            float targetX = clampedX > 2416.0F ? 2416.0F : clampedX;
            float clampedZ = player.posZ < -3916.0F ? -3916.0F : player.posZ;
            float targetZ = clampedZ > 3916.0F ? 3916.0F : clampedZ;
            awardFreeKick(player, player.opponents.kicker(), targetX, targetZ, 3, 65536);
        }
        player.outTicks = 0;
    }

    public final void awardFreeKick(Player offender, Player taker, float targetX, float targetZ, int kind, int flags) {
        if (flags != -1) {
            // players about to be substituted are not booked
            boolean substituted = false;
            if (pendingCount > 0 && offender.team == activeCar) {
                // Searches the flat pending pairs from the last pair; the first element of each
                // pair is the slot leaving the pitch.
                for (int i = pendingCount - 1 << 1; i >= 0; i -= 2) {
                    if (((Integer) pendingPairs.elementAt(i)).intValue() == offender.slot) {
                        substituted = true;
                        break;
                    }
                }
            }
            if (substituted) {
                flags = -1;
            }
        }
        // Foul kind 2 awards nothing when the team taking the kick is human controlled.
        if (kind != 2 || taker.team.humanInput == null) {
            Team team = offender.team;
            int teamIndex = team.index;
            selectedTarget = offender;
            lastFlags = kind;
            aimTarget = taker;
            // Fouls inside the penalty area: a kind 3 free kick is moved to the edge of the area,
            // while a kind 2 foul gives a penalty half the time and is ignored otherwise.
            if (offender.inPenaltyArea(targetX, targetZ)) {
                if (kind == 3) {
                    // move the free kick to the nearest edge of the penalty area
                    float margin = team.direction * 2816.0F;
                    float leftLimit = -1476.0F;
                    float rightLimit = 1476.0F;
                    float leftDistance = Math.abs(targetX - leftLimit);
                    float rightDistance = Math.abs(targetX - rightLimit);
                    float depthDistance = Math.abs(targetZ - margin);
                    // Picks the nearest of the two side lines and the front line of the area.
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
                    if (chance(50, 100)) {
                        return;
                    }
                    // penalty
                    team.stats.penalties++;
                    lastFlags = 4;
                    pendingX = 0.0F;
                    pendingZ = 3191.0F * team.direction;
                    // pendingScore collects stoppage weights; computeScore turns it into added
                    // minutes.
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
            pendingScore += 128;
            // Card flags decide the count and the extra stoppage; a red card also records the
            // offender as sent off.
            switch (lastFlags & ~0xffff) {
                case 65536:
                    team.stats.yellowCards++;
                    pendingScore += 128;
                    break;
                case 131072: {
                    TeamStats teamStats = team.stats;
                    teamStats.redCards++;
                    teamStats.sentOff.addElement(new Integer(offender.id));
                    pendingScore += 256;
                    if (offender.team == activeCar) {
                        pendingMenuToggle = true;
                    }
                    break;
                }
                default:
                    break;
            }
            team.stats.fouls++;
            startPhase(lastFlags, teamIndex);
        }
    }

    public final void onBallEvent(int reachCode) {
        pendingFire = true;
        // Kind 3 free kicks taken straight out of play mark the next goal line crossing as a
        // corner to the other side.
        if (reachCode == 0 && (lastFlags & 0xffff) == 3) {
            pendingEscape = true;
        }
    }

    // a second booking is a red card
    private static int bookPlayer(Player target) {
        // Returns the flag value to be OR-ed into the phase event: 65536 for a first booking,
        // 131072 for the second.
        if (++target.bookings >= 2) {
            return 131072;
        }
        return 65536;
    }

    public final void onBallOut(int localIndex) {
        if (phaseKind != -1 || roundTimer == 33) {
            return;
        }
        // A pending hoverTarget overrides the normal out-of-play decision with a throw-in for that
        // team.
        if (hoverTarget != null) {
            startPhase(5, hoverTarget.team.index);
            hoverTarget = null;
            return;
        }
        Player target = playerCar.lastTouchedBy();
        if (target == null) {
            return;
        }
        int value = target.team.index;
        switch (localIndex) {
            default:
                break;
            // Goal line cases: if the last touch came from the defending team, it is a corner;
            // otherwise a goal kick at the six-yard box.
            case 1: {
                if (target.team.direction == -1.0F) {
                    if (playerCar.posX > 0.0F) {
                        pendingX = 2515.0F;
                    } else {
                        pendingX = -2515.0F;
                    }
                    pendingZ = -4015.0F;
                    startPhase(7, value);
                } else {
                    if (playerCar.posX > 0.0F) {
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
                if (target.team.direction == 1.0F) {
                    if (playerCar.posX > 0.0F) {
                        pendingX = 2515.0F;
                    } else {
                        pendingX = -2515.0F;
                    }
                    pendingZ = 4015.0F;
                    startPhase(7, value);
                } else {
                    if (playerCar.posX > 0.0F) {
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
                // Throw-in from the side where the ball left, at the position stored as restartZ.
                if (playerCar.posX > 0.0F) {
                    pendingX = 2541.0F;
                } else {
                    pendingX = -2541.0F;
                }
                pendingZ = playerCar.restartZ;
                startPhase(5, value);
                break;
            }
            case 4: {
                if (pendingEscape && target.team.side == 1) {
                    // lanesOwner is swapped at half time, so the team index for each goal follows
                    // the change of ends.
                    startPhase(6, lanesOwner[0]);
                } else {
                    startPhase(8, lanesOwner[1]);
                }
                pendingEscape = false;
                break;
            }
            case 5: {
                if (pendingEscape && target.team.side == 0) {
                    startPhase(6, lanesOwner[1]);
                } else {
                    startPhase(8, lanesOwner[0]);
                }
                pendingEscape = false;
                break;
            }
        }
    }

    private int computeScore() {
        // For example pendingScore 1024 with secondsPerTick 0.025 gives 1024 × 0.025 × 0.04, about
        // 1 minute; the score is cleared once used.
        int base = (int) ((float) pendingScore * secondsPerTick * 0.04F);
        pendingScore = 0;
        return base;
    }

    private void startPhase(int phaseEvent, int localIndex) {
        running = false;
        // Each kind of stoppage adds its weight to pendingScore before the phase starts.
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

    public final void resume() {
        running = true;
        pendingMenuToggle = false;
        pendingFireFlag = false;
    }

    /**
     * Rethrows any Throwable unchecked so onLoad needs no throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
