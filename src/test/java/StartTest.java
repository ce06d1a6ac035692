/*
 * Checks the start-up chain, in some tests by running a real GameMidlet loop thread and in others
 * by calling scene methods directly. Threaded tests poll with short sleeps: waitFor waits until
 * the loop shows a given scene, and downTaken tells whether any scene update consumed the DOWN
 * flag. Because the key flags are static fields shared by the test thread and the game thread, a
 * flag that stays set means no scene handled it. endLoop stops the thread by nulling the scene,
 * and every threaded test calls it in a finally block.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The start chain: launch trial, start-up data, sound prompt, splash, pause, options record, loading indicator. */
public class StartTest {

    /** Starts the game loop as midlet.startApp does and waits for the sound prompt. */
    private static GameMidlet startLoop() throws Exception {
        TestHost.clearRecords();
        GameMidlet game = new GameMidlet(TestHost.newMidlet());
        game.start();
        waitFor(game, SoundPromptScreen.class);
        return game;
    }

    private static void waitFor(GameMidlet game, Class scene) throws Exception {
        // The wait is capped at 200 polls of 20 ms (4 s), and the assertion after it turns a
        // timeout into a test failure instead of a hang.
        for (int i = 0; i < 200 && !scene.isInstance(game.scene); i++) {
            Thread.sleep(20);
        }
        assertTrue(scene.isInstance(game.scene));
    }

    /** A null scene makes the loop's next step throw, which ends the game thread. */
    private static void endLoop(GameMidlet game) throws Exception {
        game.scene = null;
        Thread.sleep(150);
        // The scene is nulled again after the 150 ms wait, so the field ends up null even if the
        // loop wrote it in the meantime.
        game.scene = null;
    }

    private static void frames(int n) throws Exception {
        // n frames are approximated as n * 40 ms of sleep, so frames(5) waits 200 ms.
        Thread.sleep(n * 40);
    }

    /** Holds DOWN (GameMidlet's rightHeld) and tells whether a scene update took it within two seconds. */
    private static boolean downTaken() throws Exception {
        GameMidlet.rightHeld = true;
        // The loop polls up to 100 times at 20 ms each and exits as soon as a scene clears the
        // flag.
        for (int i = 0; i < 100 && GameMidlet.rightHeld; i++) {
            Thread.sleep(20);
        }
        return !GameMidlet.rightHeld;
    }

    @Test
    public void trialCountsLaunchesAndRefusesAtTheLimit() throws Exception {
        // Clearing the records starts the launch count at zero; after LIMIT checked launches the
        // next startApp must refuse.
        TestHost.clearRecords();
        midlet app = TestHost.newMidlet();
        for (int i = 0; i < TrialOnLaunches.LIMIT; i++) {
            assertFalse(TrialOnLaunches.expirationOnLaunches(app));
            TrialOnLaunches.lshjavaCheckedExpiration();
        }
        // started is reset first, so the final assertion reflects only this startApp call.
        midlet.started = false;
        app.startApp();
        // The host shows a new screen on its event thread.
        for (int i = 0; i < 50 && Display.getDisplay(app).getCurrent() == null; i++) {
            Thread.sleep(20);
        }
        assertTrue(Display.getDisplay(app).getCurrent() instanceof Form);
        assertFalse(midlet.started);
    }

    @Test
    public void startupDataLoads() throws Exception {
        TestHost.game();
        // All three checks fit the angle of the vector (a, -b) in degrees: (2, -1) gives atan2(1,
        // 2), about 26.57.
        assertEquals(45.0F, GameUtils.atan2Degrees(1, -1), 0.5F);
        assertEquals(135.0F, GameUtils.atan2Degrees(-1, -1), 0.5F);
        assertEquals(26.57F, GameUtils.atan2Degrees(2, -1), 0.5F);
        // Every text id from 0 to 34 must resolve to a non-empty string once start-up data is
        // loaded.
        for (int id = 0; id < 35; id++) {
            assertTrue(GameUtils.getText(id).length() > 0);
        }
    }

    @Test
    public void stopKeepsOptionsForTheNextStart() throws Exception {
        TestHost.clearRecords();
        GameMidlet game = TestHost.game();
        OptionsScene options = new OptionsScene();
        options.soundSetting = 1;
        options.cameraView = 2;
        game.scene_list = new ManagerScreen[] {null, null, options, null};
        // stop must write soundSetting 1 and cameraView 2 to the settings record, because a fresh
        // OptionsScene reads them back.
        game.stop();
        OptionsScene next = new OptionsScene();
        assertEquals(1, next.soundSetting);
        assertEquals(2, next.cameraView);
        // The prompt offers the kept choice first.
        SoundPromptScreen prompt = new SoundPromptScreen();
        game.scene_list = new ManagerScreen[] {prompt, null, new OptionsScene(), null};
        prompt.onLoad();
        prompt.onResume();
        // After onLoad and onResume, the prompt has not changed the kept sound choice.
        assertEquals(1, ((OptionsScene) game.scene_list[2]).soundSetting);
    }

    @Test
    public void soundPromptChoiceSetsOptionAndPlayer() throws Exception {
        GameMidlet game = startLoop();
        try {
            // DOWN being taken shows the prompt is live; FIRE then confirms the second choice,
            // which leaves sound disabled and the prompt's slot emptied.
            assertTrue(downTaken());
            GameMidlet.selectHeld = true;
            waitFor(game, SplashScreen.class);
            assertEquals(1, ((OptionsScene) game.scene_list[2]).soundSetting);
            assertFalse(GameMidlet.sound.enabled);
            assertNull(game.scene_list[0]);
        } finally {
            endLoop(game);
        }
    }

    @Test
    public void splashSkipsToSceneTwo() throws Exception {
        GameMidlet game = TestHost.game();
        GameMidlet.sound = new SoundPlayer();
        SplashScreen splash = new SplashScreen();
        game.scene_list = new ManagerScreen[] {null, splash, null, null};
        splash.onLoad();
        splash.update();
        // The first update starts track 0 with a loop count of 1.
        assertEquals(0, GameMidlet.sound.currentTrack);
        assertEquals(1, GameMidlet.sound.loopCount);
        for (int step = 1; step <= 5; step++) {
            // Each of the five FIRE updates is checked first, so screen 2 is requested by the
            // fifth and not earlier.
            assertTrue(game.scene_requested != 2);
            GameMidlet.selectHeld = true;
            splash.update();
        }
        assertEquals(2, game.scene_requested);
        splash.onResume();
        // onResume releases the splash by emptying its slot.
        assertNull(game.scene_list[1]);
    }

    @Test
    public void pauseHoldsTheGameUntilStar() throws Exception {
        GameMidlet game = startLoop();
        try {
            game.pause();
            GameMidlet.rightHeld = true;
            frames(5);
            // While paused, DOWN stays unconsumed for 5 frames, and resume alone does not change
            // that; only key code 42 (the star key) lets scenes take input again.
            assertTrue(GameMidlet.rightHeld);
            game.resume();
            GameMidlet.rightHeld = true;
            frames(5);
            assertTrue(GameMidlet.rightHeld);
            game.keyPressed(42);
            assertTrue(downTaken());
        } finally {
            endLoop(game);
        }
    }

    @Test
    public void loadingIndicatorDrawsFromLoadingBin() throws Exception {
        GameMidlet game = TestHost.game();
        game.startLoadingIndicator();
        game.stopLoadingIndicator();
        Image screen = Image.createImage(240, 320);
        GameUtils.gfx = screen.getGraphics();
        new LoadingScreen(50L, 0xFF4381C7).draw(true);
        int[] rgb = new int[240 * 320];
        screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        // Alpha is masked off so only the colour is compared: the corner pixel must be the
        // background colour, and the count below proves something else was drawn over it.
        assertEquals(0x4381C7, rgb[0] & 0xFFFFFF);
        int other = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) != 0x4381C7) {
                other++;
            }
        }
        assertTrue(other > 0);
    }
}
