import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;

import com.nokia.mid.ui.DirectUtils;

import org.junit.Before;
import org.junit.Test;

/**
 * The match scene as GameScreen.onLoad builds it: the stadium and its goal nets from
 * stadium.bin, the sprite data, and the frames GameScreen.setActive draws.
 */
public class SceneTest {
    private GameScreen match;
    private Image screen;

    @Before
    public void startMatch() throws Exception {
        GameMidlet midlet = TestHost.game();
        ManagerScreen.game = new GameState();
        ManagerScreen.loadClub("lfp");
        Team.loadTables();
        // GameScreen must stay at index 3: the cast below and the scene lookups in the game use
        // this order.
        midlet.scene_list = new ManagerScreen[] {new SoundPromptScreen(), new SplashScreen(), new OptionsScene(), new GameScreen()};
        // what GameMidlet.setupGraphics does with the canvas graphics
        screen = Image.createImage(240, 320);
        // Every draw lands in screen, so count() reads what the frame drew.
        GameUtils.gfx = screen.getGraphics();
        GameUtils.directGraphics = DirectUtils.getDirectGraphics(GameUtils.gfx);
        GameUtils.graphics3D = Graphics3D.getInstance();
        match = (GameScreen) midlet.scene_list[3];
        // as OptionsScene.startMatch sets up a friendly of club 0 against club 1
        match.configure(0, 1, 0, 1, 1, 2, 0, 0);
        match.onLoad();
    }

    /** Draws one frame as GameMidlet.render does, over a cleared view (the M3G stand-in draws no pitch). */
    private void frame() {
        // Reset the clip first; a narrower clip left by an earlier draw would hide parts of this
        // frame.
        GameUtils.gfx.setClip(0, 0, 240, 320);
        GameUtils.gfx.setColor(0x208020);
        // Only the top 240 rows are the match view, the same area countPixels reads.
        GameUtils.gfx.fillRect(0, 0, 240, 240);
        match.setActive(true);
    }

    private int count(int argb) {
        return TestHost.countPixels(screen, argb);
    }

    /**
     * Returns the i-th Segment among the net's nodes, or null if there are fewer; other node types
     * are skipped and not counted.
     */
    private static Segment panel(GoalNet net, int i) {
        int k = 0;
        for (int j = 0; j < net.nodes.size(); j++) {
            // The && skips k++ for non-Segment nodes, so k counts only Segments.
            if (net.nodes.elementAt(j) instanceof Segment && k++ == i) {
                return (Segment) net.nodes.elementAt(j);
            }
        }
        return null;
    }

    private static float[] corner(GoalNet net, int i) {
        // Reads the shared vertex arrays, so the corner follows the joint as the net moves.
        int v = panel(net, 0).indices[i];
        return new float[] {SharedPolygon.vertexX[v], SharedPolygon.vertexY[v], SharedPolygon.vertexZ[v]};
    }

    private Player player(int side, int row, float x, float z) {
        // Moves a player of the live match in place, on the ground, without copying it.
        Player p = match.teams[side].karts[row];
        p.x = x;
        p.y = 0.0F;
        p.z = z;
        return p;
    }

    @Test
    public void stadiumIsTheBackgroundWithBothGoalNets() {
        Scheduler stadium = match.scheduler;
        assertTrue(match.sceneGraph.foreground == stadium);
        assertEquals(2, stadium.turrets.length);
        for (int side = 0; side < 2; side++) {
            GoalNet net = stadium.turrets[side];
            boolean inScene = false;
            for (int i = 0; i < match.sceneGraph.size; i++) {
                inScene |= match.sceneGraph.entries[i] == net;
            }
            assertTrue(inScene);
            // the back panel's corners are the four joints: top +x, top -x, bottom +x, bottom -x
            float back = side == 0 ? -4260.0F : 4260.0F;
            float[][] joints = {{366, 244, back}, {-366, 244, back}, {366, 0, back}, {-366, 0, back}};
            for (int j = 0; j < 4; j++) {
                float[] c = corner(net, j);
                assertEquals(joints[j][0], c[0], 0.0F);
                assertEquals(joints[j][1], c[1], 0.0F);
                assertEquals(joints[j][2], c[2], 0.0F);
            }
        }
        assertEquals(4, GoalNet.jointTable.length);
        assertEquals(4, GoalNet.limbTable.length);
        // the nets are drawn as 2D nodes of the frame
        frame();
        assertTrue(match.sceneGraph.spritePool.contains(panel(stadium.turrets[1], 0)));
    }

    @Test
    public void netSwingsWhenTheBallHitsItAndSettles() {
        Ball ball = match.ball;
        GoalNet net = match.scheduler.turrets[0];
        // The shot starts at z = -3000, aimed at side 0's back panel at z = -4260.
        ball.resetAt(100.0F, 0.0F, -3000.0F);
        ball.launch(90.0F, 8.0F, 200.0F, 0.0F, null, 0);
        float swing = 0.0F;
        for (int i = 0; i < 400; i++) {
            // the parts of GameScreen.update that move the ball and tick the stadium
            ball.step();
            ball.setup();
            match.sceneGraph.render();
            frame();
            float[] c = corner(net, 2);
            // Sums the distance moved in z and in x from the rest position (366, -4260).
            swing = Math.max(swing, Math.abs(c[2] + 4260.0F) + Math.abs(c[0] - 366.0F));
        }
        assertTrue("bottom +x joint moved " + swing, swing > 10.0F);
        float[] rest = corner(net, 2);
        // After 400 steps the joint must be back within 1 unit, so the swing has died out.
        assertEquals(-4260.0F, rest[2], 1.0F);
        assertEquals(366.0F, rest[0], 1.0F);
        // the other goal was not hit
        assertEquals(4260.0F, corner(match.scheduler.turrets[1], 2)[2], 0.0F);
    }

    @Test
    public void spriteDataLoadsAndDrawsInKitColours() {
        for (int slot = 0; slot < 4; slot++) {
            assertTrue(DataBlock.instances[slot] instanceof SpriteSet);
        }
        SpriteSet players = (SpriteSet) DataBlock.instances[0];
        assertEquals(120, players.indices.length);
        assertTrue(((SpriteSheet) DataBlock.instances[7]).indices.length >= 55);
        assertTrue(((SpriteSheet) DataBlock.instances[8]).indices.length >= 11);
        // one outfield player of each side next to the ball, in front of the camera
        Player home = player(0, 5, -150.0F, 0.0F);
        Player away = player(1, 5, 150.0F, 0.0F);
        frame();
        // Both counts rely on column 36 differing between the two palette rows; with equal colours
        // the sides could not be told apart.
        int homeShirt = players.table[home.paletteRow][36];
        int awayShirt = players.table[away.paletteRow][36];
        assertTrue(homeShirt != awayShirt);
        // count() matches the full ARGB value, alpha included.
        assertTrue(count(homeShirt) > 10);
        assertTrue(count(awayShirt) > 10);
        assertTrue(count(0xFFF8F8F8) > 0);
    }

    @Test
    public void nearerNodesAreDrawnLater() {
        // the camera looks along -z at the ball: the player at z = 300 stands in front of the other
        Player far = player(0, 5, 0.0F, -300.0F);
        Player near = player(1, 5, 0.0F, 300.0F);
        frame();
        java.util.Vector drawn = match.sceneGraph.spritePool;
        // The pool must be sorted by ascending viewDepth, so nearer nodes are drawn over farther
        // ones.
        for (int i = 1; i < drawn.size(); i++) {
            assertTrue(((SceneNode) drawn.elementAt(i - 1)).viewDepth <= ((SceneNode) drawn.elementAt(i)).viewDepth);
        }
        assertTrue(drawn.indexOf(far) < drawn.indexOf(near));
        assertTrue(near.viewDepth > far.viewDepth);
    }
}
