import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;

import com.nokia.mid.ui.DirectUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The footballers (Player, Goalkeeper, OutfieldPlayer) in a match built as the menu
 * starts one: GameScreen configured like OptionsScene.startMatch, onLoad, then stepped frame by
 * frame as the game loop does.
 */
public class PlayerTest {
    private GameScreen match;
    private Image screen;
    private Team home;
    private Team away;
    private Ball ball;

    @Before
    public void startMatch() throws Exception {
        GameMidlet midlet = TestHost.game();
        ManagerScreen.game = new GameState();
        ManagerScreen.loadClub("lfp");
        // All four screens are built here, unlike the other tests.
        midlet.scene_list = new ManagerScreen[] {new SoundPromptScreen(), new SplashScreen(), new OptionsScene(), new GameScreen()};
        screen = Image.createImage(240, 320);
        GameUtils.gfx = screen.getGraphics();
        GameUtils.directGraphics = DirectUtils.getDirectGraphics(GameUtils.gfx);
        GameUtils.graphics3D = Graphics3D.getInstance();
        match = (GameScreen) midlet.scene_list[3];
        // as OptionsScene.startMatch: the user's club at home, assisted play, match length 2
        match.configure(0, 1, 0, 1, 1, 2, 0, 0);
        Tournament friendly = new Tournament(ManagerScreen.game);
        friendly.title = "";
        match.competition = friendly;
        match.onLoad();
        home = match.teams[0];
        away = match.teams[1];
        ball = match.ball;
    }

    @After
    public void releaseKeys() {
        // The key flags are static and would otherwise stay held into the next test.
        GameMidlet.selectHeld = GameMidlet.num0Held = GameMidlet.hashHeld = false;
        GameMidlet.upHeld = GameMidlet.downHeld = GameMidlet.leftHeld = GameMidlet.rightHeld = false;
    }

    private void step() {
        // This step does no painting; frame() draws when a test needs the picture.
        match.update();
        GameUtils.advanceFrame();
    }

    private void steps(int n) {
        for (int i = 0; i < n; i++) {
            step();
        }
    }

    /** FIRE held skips the intro and takes the kick-off; returns once play is open. */
    private void kickOff() {
        // FIRE is held every frame, for 3000 frames at most.
        for (int i = 0; i < 3000 && match.phaseKind != -1; i++) {
            GameMidlet.selectHeld = true;
            step();
        }
        GameMidlet.selectHeld = false;
        assertEquals(-1, match.phaseKind);
        // past the passes the assisted side plays by itself after its kick-off
        home.hopPhase = 0;
    }

    /** Gives p the ball at his feet in open play. */
    private Player give(Player p, float x, float z, float heading) {
        ball.resetAt(x, 0.0F, z);
        // The player is placed 30 units toward -x from the ball, at the same z, idle, with burst
        // 1.
        p.x = x - 30.0F;
        p.z = z;
        p.resetToIdle();
        p.setHeading(heading);
        p.setBurst(1);
        return p;
    }

    /** Steps until the team's controlled player is p (the one nearest the ball). */
    private void control(Player p) {
        // Up to 30 frames are allowed for his team to hand him control.
        for (int i = 0; i < 30 && p.team.target != p; i++) {
            step();
        }
        assertSame(p, p.team.target);
    }

    /** Screen point of p's feet after a drawn frame. */
    private int[] feet(Player p) {
        frame();
        // x is the middle of the sprite's width and y its bottom edge.
        return new int[] {(int) (p.sideStep + p.model.columns * p.viewScale / 2), (int) (((OrbitView) p).phase + p.model.rows * p.viewScale)};
    }

    private void frame() {
        GameUtils.gfx.setClip(0, 0, 240, 320);
        GameUtils.gfx.setColor(0x208020);
        // The top 240 rows are filled green first, so the colours counted come from this frame.
        GameUtils.gfx.fillRect(0, 0, 240, 240);
        match.setActive(true);
    }

    private int count(int argb) {
        return TestHost.countPixels(screen, argb);
    }

    @Test
    public void drawnInTheTeamKitWithShadowAndMarker() {
        Player p = home.karts[5];
        int[] row = p.model.table[p.paletteRow];
        assertEquals(2, p.paletteRow);
        // The home keeper uses row 1 and the home outfield row 2; the away outfield uses row 4.
        assertEquals(1, home.karts[0].paletteRow);
        assertEquals(4, away.karts[5].paletteRow);
        // the shirt shade of the home kit word, copied from the kit colour table
        int shirt = Player.palette[TeamInfo.offsetOf(home.formation.homeKit, 2) + 2];
        assertEquals(shirt, row[19 + 3 * 5 + 2]);
        kickOff();
        give(p, 0.0F, 1000.0F, 90.0F);
        control(p);
        match.camera.setTarget(p);
        match.resetCamera();
        step();
        frame();
        // the frame drawn is pose * 8 + the facing
        assertEquals(0, p.renderer.currentValue() % 8);
        assertTrue(count(shirt) > 10);
        // his shadow, and the marker over the player the user controls
        assertTrue(count(0xFF1C3C14) > 0);
        assertTrue(count(0xFFFFE040) > 0);
    }

    @Test
    public void arrowKeysRunTheUserPlayerWithTheBallAcrossTheScreen() {
        kickOff();
        Player p = give(home.karts[7], -1800.0F, 3000.0F, 90.0F);
        control(p);
        // the camera holds still on the spot
        Vector3 spot = new Vector3();
        spot.x = p.x;
        spot.z = p.z;
        match.camera.setTarget(spot);
        match.resetCamera();
        step();
        int[] from = feet(p);
        // RIGHT is GameMidlet's downHeld: the player turns to the camera's right and runs there
        GameMidlet.downHeld = true;
        steps(8);
        GameMidlet.downHeld = false;
        // His heading matches the camera's pitch to within a degree.
        assertEquals(GameUtils.normalizeAngle(match.camera.pitch), p.scale, 1.0F);
        int[] to = feet(p);
        // He moved at least 20 pixels right and less than 10 pixels up or down.
        assertTrue(to[0] - from[0] > 20);
        assertTrue(Math.abs(to[1] - from[1]) < 10);
        // He still has the ball.
        assertSame(p, ball.hitTarget);
        // UP runs him away from the camera, up the screen
        GameMidlet.leftHeld = true;
        steps(8);
        GameMidlet.leftHeld = false;
        assertTrue(feet(p)[1] < to[1] - 10);
    }

    @Test
    public void fireKeyPassesToTheMarkedTeamMate() {
        kickOff();
        Player p = give(home.karts[7], -1800.0F, 3000.0F, 90.0F);
        Player mate = home.karts[3];
        // The mate is placed 600 upfield and 50 across, so he is the one marked.
        mate.x = -1750.0F;
        mate.z = 2400.0F;
        control(p);
        assertSame(mate, p.target);
        GameMidlet.selectHeld = true;
        step();
        assertTrue(ball.inFlight);
        // While the ball is in flight, the kicker is held in nextTarget and nobody has it.
        assertSame(p, ball.nextTarget);
        assertNull(ball.hitTarget);
        assertSame(mate, Player.lastTarget);
        // The ball's heading is within 15 degrees of the bearing to the mate.
        assertTrue(GameUtils.angleDiff(ball.scale, GameUtils.atan2Degrees(mate.x - ball.x, mate.z - ball.z)) < 15.0F);
        // the receiver runs on to it and takes it
        for (int i = 0; i < 60 && ball.hitTarget == null; i++) {
            step();
        }
        assertSame(mate, ball.hitTarget);
        // State 1 means the ball is at his feet; state 2 means it is in his hands.
        assertEquals(1, mate.state);
    }

    @Test
    public void zeroShootsBetweenThePosts() {
        kickOff();
        Player p = give(home.karts[10], 300.0F, -2700.0F, 90.0F);
        control(p);
        GameMidlet.num0Held = true;
        step();
        assertSame(p, ball.nextTarget);
        assertTrue(ball.speed > 60.0F);
        // the ball's line crosses the goal line of the side it attacks between the posts
        float t = (ball.z - away.trackZ) / (float) Math.sin(ball.scale * 0.017453292F);
        float crossX = ball.x + (float) Math.cos(ball.scale * 0.017453292F) * t;
        assertTrue(t > 0.0F);
        assertTrue(Math.abs(crossX) < 366.0F);
    }

    @Test
    public void computerForwardNearTheBoxShootsAndTheKeeperDivesAtIt() {
        kickOff();
        Player forward = give(away.karts[10], 250.0F, 2700.0F, 270.0F);
        Player keeper = home.karts[0];
        boolean dived = false;
        // The loop stops when the keeper has the ball or play stops.
        for (int i = 0; i < 150 && ball.nextTarget != keeper && ball.hitTarget != keeper && match.phaseKind == -1; i++) {
            step();
            dived |= keeper.animState == Player.ANIM_DIVE;
        }
        // the shot was his, and it ended in the keeper's hands or off him, in the goal or out
        assertTrue(ball.nextTarget == forward || ball.lastTarget == forward || ball.hitTarget == keeper);
        assertTrue(dived || match.phaseKind == 8 || ball.hitTarget == keeper);
    }

    @Test
    public void keeperTakesAShotInHisHandsAndKicksItOut() {
        kickOff();
        Player keeper = away.karts[0];
        // a soft shot straight at him
        ball.resetAt(keeper.x, 0.0F, keeper.z + 800.0F);
        ball.launch(90.0F, 0.0F, 70.0F, 0.0F, home.karts[10], 0);
        for (int i = 0; i < 60 && ball.hitTarget != keeper; i++) {
            step();
        }
        assertSame(keeper, ball.hitTarget);
        // He holds the ball in his hands (state 2) and leads his side with it.
        assertEquals(2, keeper.state);
        assertSame(keeper, away.leadKart);
        // he leads his side until he lets it go, then it goes upfield
        for (int i = 0; i < 400 && ball.nextTarget != keeper; i++) {
            step();
        }
        assertSame(keeper, ball.nextTarget);
        steps(20);
        // The keeper is let go of after the kick, which travels more than 600 upfield.
        assertNull(away.leadKart);
        assertTrue(ball.z - keeper.z > 600.0F);
    }

    @Test
    public void userTackleFromBehindIsAFreeKickAgainstHim() {
        kickOff();
        Player holder = give(away.karts[6], 0.0F, 0.0F, 270.0F);
        Player tackler = home.karts[6];
        int fouls = home.score.fouls;
        // The tackler is re-placed 40 behind the holder each frame, since the holder runs away.
        for (int i = 0; i < 20 && match.phaseKind == -1; i++) {
            // close behind the holder, who runs away from him
            holder.setBurst(1);
            tackler.x = holder.x;
            tackler.z = holder.z - 40.0F;
            tackler.targetDistance = 40.0F;
            tackler.actionTimer = 0;
            tackler.resetToIdle();
            tackler.tryBlock();
            step();
        }
        assertEquals(fouls + 1, home.score.fouls);
        assertTrue(match.phaseKind == 2 || match.phaseKind == 3 || match.phaseKind == 4);
        // The foul is given against the tackler.
        assertSame(tackler, match.selectedTarget);
    }

    @Test
    public void slideTackleFromTheFrontWinsTheBallOrMisses() {
        kickOff();
        Player holder = give(away.karts[6], 0.0F, 0.0F, 270.0F);
        Player tackler = home.karts[6];
        boolean won = false;
        for (int i = 0; i < 20 && !won; i++) {
            holder.resetToIdle();
            holder.setBurst(1);
            tackler.resetToIdle();
            tackler.x = holder.x;
            tackler.z = holder.z + 150.0F;
            tackler.targetDistance = 120.0F;
            assertTrue(tackler.tryDash());
            // The loop runs until the dash ends or the holder loses the ball, for at most 10
            // frames.
            for (int j = 0; j < 10 && tackler.animState == Player.ANIM_DASH && ball.hitTarget == holder; j++) {
                step();
            }
            won = ball.hitTarget == tackler;
            // play goes on: a tackle from the front is no foul
            assertEquals(-1, match.phaseKind);
            // 15 frames pass before the next try.
            steps(15);
        }
        assertTrue(won);
        assertEquals(1, tackler.state);
    }

    @Test
    public void animationRunsKicksAndReturnsToTheStance() {
        kickOff();
        Player p = give(home.karts[7], -1800.0F, 3000.0F, 90.0F);
        control(p);
        GameMidlet.downHeld = true;
        steps(4);
        GameMidlet.downHeld = false;
        assertEquals(Player.ANIM_RUN, p.animState);
        assertEquals(Player.SEQ_RUN, p.renderer.tableIndex);
        int frame = p.renderer.currentValue();
        // He faces 0, so a running frame is 0, 8 or 16: pose 0, 1 or 2 times 8.
        assertTrue(frame == 8 || frame == 0 || frame == 16);
        GameMidlet.hashHeld = true;
        step();
        assertEquals(Player.ANIM_KICK, p.animState);
        assertEquals(Player.SEQ_KICK, p.renderer.tableIndex);
        // the kick plays once (7 ticks), then he stands (or runs) again
        steps(8);
        assertTrue(p.animState == Player.ANIM_STAND || p.animState == Player.ANIM_RUN);
        assertTrue(p.renderer.tableIndex != Player.SEQ_KICK);
    }

    @Test
    public void computerKeeperAimsHisGoalKickUpfield() {
        kickOff();
        Player keeper = away.karts[0];
        // The goal kick's x is set before the phase starts.
        match.pendingX = 300.0F;
        match.startPhase(6, 0);
        for (int i = 0; i < 600 && match.phaseKind != -1; i++) {
            step();
        }
        assertSame(keeper, ball.nextTarget);
        steps(30);
        // The kick lands more than 1500 from his own goal line.
        assertTrue(ball.z - away.trackZ > 1500.0F);
    }

    @Test
    public void userTakesHisFreeKickWithFire() {
        kickOff();
        // This is a foul by the away side at (-1000, 800), so the home side takes the free kick.
        match.awardFreeKick(away.karts[6], home.karts[6], -1000.0F, 800.0F, 3, -1);
        assertEquals(3, match.phaseKind);
        Player taker = match.aimTarget;
        assertSame(home, taker.team);
        for (int i = 0; i < 600 && match.phaseKind != -1; i++) {
            GameMidlet.selectHeld = true;
            step();
        }
        assertSame(taker, ball.nextTarget);
        assertTrue(ball.inFlight);
    }

    /** A ground ball played at the home keeper by kicker, until someone has it. */
    private void playAtKeeper(Player keeper, Player kicker) {
        ball.resetAt(keeper.x, 0.0F, keeper.z - 300.0F);
        // The ball is rolled at the keeper from 300 away.
        ball.launch(270.0F, 0.0F, 35.0F, 0.0F, kicker, 0);
        for (int i = 0; i < 60 && ball.hitTarget == null; i++) {
            step();
        }
        assertSame(keeper, ball.hitTarget);
    }

    @Test
    public void keeperTakesATeamMatesPassAtHisFeetAndAShotInHisHands() {
        kickOff();
        Player keeper = home.karts[0];
        playAtKeeper(keeper, home.karts[3]);
        // A team mate's pass is taken at the feet (1); an opponent's shot is taken in the hands
        // (2).
        assertEquals(1, keeper.state);
        playAtKeeper(keeper, away.karts[9]);
        assertEquals(2, keeper.state);
    }
}
