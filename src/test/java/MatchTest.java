import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;

import com.nokia.mid.ui.DirectUtils;

import org.junit.Before;
import org.junit.Test;

/**
 * A match as the menu starts it: OptionsScene's GameScreen.configure and pushState, then
 * what GameMidlet.run does with scene 3 (onLoad, update and setActive each frame, onResume when the
 * match has asked for the menu back with popState).
 */
public class MatchTest {
    private OptionsScene menu;
    private GameScreen match;

    @Before
    public void host() throws Exception {
        GameMidlet midlet = TestHost.game();
        ManagerScreen.game = new GameState();
        ManagerScreen.loadClub("lfp");
        ManagerScreen.game.selectSection(0);
        // Slots 0 and 1 stay null: only the menu (slot 2) and the match (slot 3) are driven, and
        // each is told its own slot through currentIndex.
        midlet.scene_list = new ManagerScreen[] {null, null, new OptionsScene(), new GameScreen()};
        menu = (OptionsScene) midlet.scene_list[2];
        match = (GameScreen) midlet.scene_list[3];
        menu.currentIndex = 2;
        match.currentIndex = 3;
        // what GameMidlet.setupGraphics does with the canvas graphics
        GameUtils.gfx = Image.createImage(240, 320).getGraphics();
        // This wraps GameUtils.gfx, so it has to come after the line above.
        GameUtils.directGraphics = DirectUtils.getDirectGraphics(GameUtils.gfx);
        GameUtils.graphics3D = Graphics3D.getInstance();
    }

    /** Club 0 against club 1; userSide 0 = the user plays club 0, 1 = both sides are the computer's. */
    private void start(int userSide) {
        // These are the same arguments as PlayerTest's setup, apart from userSide.
        match.configure(0, 1, userSide, 1, 1, 2, 0, 0);
        match.competition = new Tournament(ManagerScreen.game);
        match.competition.title = "Liga";
        // The menu state pushed here is what the match's popState brings back; left() watches for
        // its selection 5.
        menu.pushState(5);
        match.onLoad();
    }

    /** True once the match has handed control back to the menu (popState restores selection 5). */
    private boolean left() {
        return menu.lastSelection == 5;
    }

    /** Runs up to n frames; confirm is pressed every 7th frame when press is set. */
    private int frames(int n, boolean press) {
        for (int i = 0; i < n; i++) {
            // Confirm is held back while the pause menu or the squad list is open, so a press
            // never picks one of their rows.
            if (press && i % 7 == 0 && match.teamPanel == null && match.listPanel == null) {
                GameMidlet.selectHeld = true;
            }
            match.update();
            if (left()) {
                // This runs as soon as the match asks for the menu, as the game loop does when
                // screens switch; the frame index is returned.
                match.onResume();
                return i;
            }
            // A full repaint is asked for on frames 0, 25, 50 and so on.
            match.setActive(i % 25 == 0);
            GameUtils.advanceFrame();
        }
        return n;
    }

    /** Skips the intro and takes the kick-off: frames until the ball is in open play. */
    private void untilPlay() {
        // Phase -1 is open play; the 3000-frame cap keeps a stuck match from hanging the test.
        for (int i = 0; i < 3000 && !(match.running && match.phaseKind == -1); i++) {
            // Each call is one frame, so confirm goes down on every 7th frame.
            frames(1, i % 7 == 0);
        }
        assertTrue(match.running);
    }

    /** One key in the pause menu (or the squad list), then one frame. */
    private void key(int which) {
        // This clears a confirm left over from frames(), so only the chosen key acts.
        GameMidlet.selectHeld = false;
        // Key 0 opens the pause menu, 1 is DOWN, 2 is RIGHT (the flag names are swapped, as
        // MenuTest notes), and anything else confirms.
        switch (which) {
            case 0: GameMidlet.rightSoftHeld = true; break;
            case 1: GameMidlet.rightHeld = true; break;
            case 2: GameMidlet.downHeld = true; break;
            default: GameMidlet.selectHeld = true; break;
        }
        frames(1, false);
    }

    private void menuItem(int item) {
        key(0);
        // Each DOWN moves the selection by one, so item must be reachable or this loop never ends.
        while (match.teamPanel.selected < item) {
            key(1);
        }
    }

    /** Picks a row of the squad list (the list reports it after its 4-frame blink). */
    private void pickRow(int row) {
        match.listPanel.select(row);
        key(3);
        frames(5, false);
    }

    @Test
    public void matchPlaysFromKickOffToTheFinalWhistle() {
        start(1);
        assertEquals(0, match.roundTimer);
        assertFalse(match.hud.showHeader);
        Team home = match.teams[0];
        boolean halfTime = false;
        int goals = 0;
        int lastKind = -1;
        int maxMinute = 0;
        for (int i = 0; i < 20000 && !left(); i++) {
            frames(1, false);
            if (left()) {
                break;
            }
            // roundTimer stays 12 through the added time and turns 13 at the half-time whistle
            // (see the stoppage test).
            halfTime |= match.roundTimer == 13;
            // A goal is counted on the frame phase 8 begins, so a goal phase lasting many frames
            // counts once.
            goals += match.phaseKind == 8 && lastKind != 8 ? 1 : 0;
            lastKind = match.phaseKind;
            maxMinute = Math.max(maxMinute, match.roundTime);
            if (match.roundTimer == 22 && match.running) {
                // the clock and the score line are shown in the second half
                assertTrue(match.hud.showHeader);
                assertEquals("" + home.score.score, match.hud.labels[0]);
            }
        }
        assertTrue(left());
        assertTrue(halfTime);
        assertTrue(maxMinute >= 90);
        // Outcome 0 is a match played to the end; quitting gives 1.
        assertEquals(0, menu.outcome);
        // The menu receives the home side's own stats object.
        assertSame(home.score, menu.homeStats);
        assertEquals(goals, menu.homeStats.score + menu.awayStats.score);
        // each goal is noted as (scorer id, minute, own goal)
        assertEquals(goals * 3, menu.homeStats.notes.size() + menu.awayStats.notes.size());
        assertTrue(menu.homeStats.bonus + menu.awayStats.bonus <= 100 && menu.homeStats.bonus > 0);
        // onResume let go of the match
        assertNull(match.hud);
        assertNull(match.teams);
    }

    @Test
    public void pauseMenuOffersThreeCameraViewsAndFollowsPlay() {
        start(0);
        untilPlay();
        // This is indexed by view % 3: the views go 1, 2, then back to 0, with pitch 90, 0 and
        // then 45.
        float[] pitch = {45.0F, 90.0F, 0.0F};
        for (int view = 1; view <= 3; view++) {
            // Pause menu item 2 is the camera; RIGHT steps it to the next view.
            menuItem(2);
            key(2);
            // resume
            key(1);
            key(3);
            assertNull(match.teamPanel);
            assertEquals(view % 3, match.cameraView);
            // The choice is carried over to the menu's own camera setting.
            assertEquals(view % 3, menu.cameraView);
            assertEquals(pitch[view % 3], match.camera.pitch, 0.01F);
        }
        frames(20, false);
        assertSame(match.ball, match.camera.target);
        // a shot that ends beyond the pitch's camera bounds eases back into them, without a jump
        CameraController camera = match.camera;
        camera.startShot(30, new Shot(camera.pitch, 45.0F, 0.0F, 600.0F, 0.0F));
        camera.setZoomIn(false);
        camera.x += 4000.0F;
        camera.setFinish(false);
        float x = camera.x;
        camera.setup();
        // The camera ends within 400 of where it stood, although it was pushed 4000 past the
        // bounds.
        assertEquals(x, camera.x, 400.0F);
    }

    @Test
    public void substitutionsAreAtMostThreeAndKeeperOnlyForKeeper() {
        start(0);
        untilPlay();
        Team user = match.activeCar;
        // Three substitutions go through; the fourth pass checks that one more is refused.
        for (int sub = 0; sub < 4; sub++) {
            menuItem(0);
            key(3);
            if (sub == 0) {
                // the keeper (row 0) cannot swap with a bench defender (row 12)
                pickRow(0);
                pickRow(12);
                assertEquals(0, match.pendingCount);
                // order[12] == 12 means row 12 kept its place.
                assertEquals(12, match.order[12]);
                // Picking row 0 a second time lets it go, so the next two picks form the pair.
                pickRow(0);
            }
            pickRow(1 + sub);
            pickRow(12 + sub);
            if (sub == 3) {
                // a fourth substitution is refused
                assertEquals(0, match.pendingCount);
                assertEquals(4, match.order[4]);
                return;
            }
            assertEquals(1, match.pendingCount);
            key(0);
            // carried out at the next stoppage, here a throw-in
            match.startPhase(5, user.mode);
            // Frames run until the swap is counted in sequence and the stoppage is over.
            for (int i = 0; i < 1500 && (user.score.sequence == sub || match.roundEnded); i++) {
                frames(1, true);
            }
            assertEquals(sub + 1, user.score.sequence);
            // The bench player's entry now backs the player in the vacated slot.
            assertSame(user.formation.getEntry(12 + sub), user.karts[1 + sub].record);
            // Play goes back to open play, so the next round opens the pause menu the same way.
            untilPlay();
        }
    }

    @Test
    public void quitFromThePauseMenuAndTrainingStartAndEndTheSameWay() {
        start(0);
        untilPlay();
        menuItem(4);
        key(3);
        assertTrue(left());
        assertEquals(1, menu.outcome);
        assertNull(match.hud);
        // training: one side, no opponent, no clock; it ends the same way, from the pause menu
        menu.lastSelection = 0;
        match.configureTraining(0, 0, 0);
        menu.pushState(5);
        match.onLoad();
        assertEquals(1, match.teams.length);
        assertEquals(-1, match.phaseKind);
        frames(300, true);
        key(0);
        // substitutions and tactics are not offered in training
        assertFalse(match.teamPanel.items[0].visible2);
        assertFalse(match.teamPanel.items[1].visible2);
        // Items 0 and 1 are hidden, so the selection starts on 2; two DOWNs then reach quit at
        // item 4.
        assertEquals(2, match.teamPanel.selected);
        key(1);
        key(1);
        key(3);
        assertTrue(left());
        assertEquals(1, menu.outcome);
    }

    @Test
    public void ballOutGivesCornerGoalKickThrowInOrGoal() {
        start(0);
        untilPlay();
        Ball ball = match.ball;
        Team home = match.teams[0];
        Team away = match.teams[1];
        // the home side defends z = +4016 in the first half, the away side z = -4016
        Object[][] cases = {
            {away, Integer.valueOf(1), Integer.valueOf(7), Float.valueOf(-4015.0F)},
            {home, Integer.valueOf(1), Integer.valueOf(6), Float.valueOf(-3578.0F)},
            {home, Integer.valueOf(2), Integer.valueOf(7), Float.valueOf(4015.0F)},
            {away, Integer.valueOf(2), Integer.valueOf(6), Float.valueOf(3578.0F)},
            {away, Integer.valueOf(3), Integer.valueOf(5), Float.valueOf(-1000.0F)},
        };
        // The columns are: last toucher, how the ball went out (1 over z = -4016, 2 over z =
        // +4016, 3 over a touchline), the phase expected (7 corner, 6 goal kick, 5 throw-in), and
        // the z it is taken from. A throw-in keeps the ball's z of -1000.
        for (int i = 0; i < cases.length; i++) {
            Team toucher = (Team) cases[i][0];
            ball.resetAt(300.0F, 0.0F, -1000.0F);
            // The side that touched the ball last decides which side restarts.
            ball.nextTarget = toucher.karts[9];
            match.onBallOut(((Integer) cases[i][1]).intValue());
            assertEquals(((Integer) cases[i][2]).intValue(), match.phaseKind);
            assertEquals(((Float) cases[i][3]).floatValue(), match.pendingZ, 0.01F);
            // The ball went out at x = 300, so the restart is on that side of the pitch.
            assertTrue(match.pendingX > 0.0F);
            // This clears the phase before the next case.
            match.resumePlay();
        }
        // a ball over the line at z = -4016 between the posts is a goal for the home side
        ball.nextTarget = home.karts[10];
        match.onBallOut(4);
        assertEquals(8, match.phaseKind);
        assertEquals(1, home.score.score);
        assertEquals("1", match.hud.labels[0]);
        // then the away side kicks off, the ball back on the centre spot
        for (int i = 0; i < 400 && match.phaseKind != 9; i++) {
            frames(1, false);
        }
        assertEquals(9, match.phaseKind);
        assertEquals(0.0F, ball.z, 0.01F);
        assertFalse(ball.inFlight);
    }

    @Test
    public void foulsBringFreeKicksBookingsAndSendingsOff() {
        start(0);
        untilPlay();
        Team user = match.teams[0];
        Player offender = user.karts[5];
        Player victim = match.teams[1].karts[9];
        // a foul in the own box, not worth a penalty, moves the free kick to the edge of the box
        match.awardFreeKick(offender, victim, 0.0F, 3500.0F, 3, -1);
        assertEquals(3, match.phaseKind);
        // z = 3500 is inside the box, so the kick is set back to z = 2816.
        assertEquals(2816.0F, match.pendingZ, 0.01F);
        match.resumePlay();
        // every third foul is booked
        for (int foul = 1; foul <= 3; foul++) {
            match.awardFreeKick(offender, victim, 0.0F, 0.0F, 2, 0);
            // Flag 0x10000 marks a booking, shown with the clock stopped; only the third foul
            // raises it.
            assertEquals(foul == 3 ? 0x10000 : 0, match.phaseFlags);
            // the card is shown with the clock stopped
            for (int i = 0; i < 300 && match.phaseFlags != 0; i++) {
                frames(1, false);
            }
            match.resumePlay();
        }
        assertEquals(1, user.score.yellowCards);
        // a second booking is a red card: the player walks off and the side plays on with ten
        match.awardFreeKick(offender, victim, 0.0F, 0.0F, 2, 0x10000);
        // Flag 0x20000 is the sending-off.
        assertEquals(0x20000, match.phaseFlags);
        assertEquals(1, user.score.redCards);
        assertTrue(user.score.isSentOff(offender.id));
        for (int i = 0; i < 2000 && match.phaseFlags != 0; i++) {
            frames(1, false);
        }
        assertEquals(10, user.kartCount);
        // The sent-off player is gone from the side's list altogether.
        for (int i = 0; i < user.kartCount; i++) {
            assertTrue(user.karts[i] != offender);
        }
        // the removal let go of the user's player: a throw-in for his side still runs its course
        match.startPhase(5, 0);
        for (int i = 0; i < 400 && match.phaseKind == 5; i++) {
            frames(1, false);
        }
        assertEquals(-1, match.phaseKind);
    }

    @Test
    public void stoppagesAddTimeBeforeTheHalfTimeWhistle() {
        start(1);
        untilPlay();
        // eight throw-ins weigh 8 x 128 = 1024, one added minute at 40 ticks a minute
        for (int i = 0; i < 8; i++) {
            match.startPhase(5, i & 1);
            match.resumePlay();
        }
        // At 1799 ticks, one frame reaches 1800 = 45 x 40, the 45th minute, and the added minute
        // begins (roundTimer 12).
        match.elapsedTicks = 45 * 40 - 1;
        frames(1, false);
        assertEquals(45, match.roundTime);
        assertEquals(12, match.roundTimer);
        // At 1838 ticks, the next frame (1839) is still in added time; the one after (1840 = 46 x
        // 40) blows for half time.
        match.elapsedTicks = 46 * 40 - 2;
        frames(1, false);
        assertEquals(12, match.roundTimer);
        frames(1, false);
        assertEquals(46, match.roundTime);
        assertEquals(13, match.roundTimer);
    }
}
