/*
 * Runs the game on its own thread as a full-screen canvas: start() seeds the clock and random
 * source, loads startup data, sizes the sound player and launches run(). run() builds the four
 * scenes, switches scenes when scene_requested changes, updates the current scene and calls
 * runFrame. runFrame paces frames at about 33 ms, renders, turns polled key states into
 * edge-detected static flags, and starts queued sounds once their frame is reached. The static
 * Held flags are shared with other code, which reads them and clears some through consumeAction.
 * Rendering centres a 240x320 area on the screen and flushes either the whole screen or the union
 * of regions passed to markDirty. Pausing, from hideNotify or pause, shows a scrolling message
 * until the star key is pressed, and stop saves the options scene's settings.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameMidlet extends GameCanvas implements Runnable {
    
    /**
     * Union of regions passed to markDirty since the last render, in 240x320 game coordinates;
     * render flushes only this area when no full redraw is due, then resets it.
     */
    private Rect dirtyRect = new Rect();

    midlet app;
    
    // 0 = stopped, 1 = running, 2 = paused
    private static int state = 0;
    
    private Thread gameThread = null;
    private Thread indicatorThread;
    
    private LoadingScreen loadingIndicator = null;
    
    static SoundPlayer sound;
    
    /**
     * When true, the next render clears the borders, tells the scene to draw in full and flushes
     * the whole screen; the full flush clears it.
     */
    boolean needsRepaint;
    
    /**
     * Set by markDirty so that render flushes only dirtyRect.
     */
    private boolean regionDirty;

    /**
     * True while render itself calls flushGraphics, so the paint that this flush causes does not
     * request a full redraw.
     */
    private boolean flushing;
    
    private int screenWidth = 0;
    
    private int screenHeight;
    
    /**
     * Offsets of the centred 240x320 area, set once in setupGraphics; for a 360x640 screen offsetX
     * = (360 - 240) >> 1 = 60, offsetY = (640 - 320) >> 1 = 160, offsetRight = 300 and
     * offsetBottom = 480.
     */
    private int offsetX;
    
    private int offsetY;
    
    private int offsetRight;
    
    private int offsetBottom;
    
    /**
     * True whenever either offset is non-zero, including negative offsets on a small screen; on an
     * exact 240x320 screen render applies no translation.
     */
    private boolean centerOnScreen;
    
    /**
     * Set by enterPause and cleared only in runFrame when star is pressed; while it is set, run
     * only calls runFrame and render draws the scrolling message.
     */
    private boolean pauseShown;
    
    private Font font;
    
    /**
     * Position of the pause message: posY centres it vertically and posX scrolls it leftwards.
     */
    private int posY;
    
    private int posX;
    
    private int textWidth;
    
    private String pauseText = "\u6e38\u620f\u6682\u505c\uff0c \u6309*\u952e\u8fd4\u56de";

    /**
     * Starts at -1 so that it differs from scene_requested (0) on the first pass of run, which
     * loads scene 0.
     */
    private int scene_current = -1;

    /**
     * Index into scene_list; run acts on a change at the start of its next loop pass.
     */
    int scene_requested;

    ManagerScreen scene;

    /**
     * Built in run; stop casts entry 2 to OptionsScene, so that slot must keep that type.
     */
    ManagerScreen scene_list[];

    /**
     * super(false) keeps key events flowing to keyPressed and keyReleased alongside getKeyStates
     * polling; the canvas registers itself in GameUtils.midlet.
     */
    public GameMidlet(midlet owner) {
        super(false);
        this.setFullScreenMode(true); 
        this.app = owner;
        GameUtils.midlet = this;
    }

/**
 * Static key flags shared across the game. The soft keys, star, hash and digit flags come from key
 * events; the direction, select and fire flags come from polling in runFrame.
 */
public static boolean hashHeld;
public static boolean starHeld;
public static boolean selectHeld;
public static boolean upHeld;
public static boolean downHeld;
public static boolean leftHeld;
public static boolean rightHeld;
public static boolean rightSoftHeld;
public static boolean leftSoftHeld;
public static boolean num0Held;
public static boolean num1Held;
public static boolean num3Held;
public static boolean num7Held;
public static boolean num9Held;
public static boolean fireHeld;
public static boolean softFireHeld;

/**
 * Bit masks tested against getKeyStates(); entry i drives keyBits[i] and the flags for index i in
 * runFrame.
 */
private static int[] keyMasks = new int[] { 4, 32, 2, 64, 256 };
/**
 * Eight-bit history for each polled key, with bit 0 for this frame and bit 1 for the previous
 * frame.
 */
private static int[] keyBits = new int[keyMasks.length];
private static long startTime;
/**
 * Time when the last frame wait ended; runFrame aims for the next frame 33 ms after it.
 */
private static long lastFrameTime;

    /**
     * Clears every key history and flag so no press carries over a pause. Because the histories
     * are zeroed, a key still down at the next poll reads as a new press.
     */
    private static void resetKeys() {
        int count = keyBits.length;

        for(int index = 0; index < count; ++index) {
            keyBits[index] = 0;
        }

        softFireHeld = false;
        fireHeld = false;
        num9Held = false;
        num7Held = false;
        num3Held = false;
        num1Held = false;
        num0Held = false;
        leftSoftHeld = false;
        rightSoftHeld = false;
        rightHeld = false;
        leftHeld = false;
        downHeld = false;
        upHeld = false;
        selectHeld = false;
        starHeld = false;
        hashHeld = false;
    }

/**
 * Key codes of the star, hash and digit keys, the character codes that Canvas uses for them.
 */
private static final int KEY_NUM_STAR = 42;
private static final int KEY_NUM_HASH = 35;
private static final int KEY_NUM0 = 48;
private static final int KEY_NUM1 = 49;
private static final int KEY_NUM3 = 51;
private static final int KEY_NUM7 = 55;
private static final int KEY_NUM9 = 57;

/**
 * Only the soft keys (-7, -6), hash, star and digits 0, 1, 3, 7 and 9 set a flag; any other code
 * is ignored.
 */
protected void keyPressed( int keyCode )
{
	switch( keyCode )
	{
	case -7:
		leftSoftHeld = true;
		break;
	case -6:
		rightSoftHeld = true;
		break;
	case KEY_NUM_HASH:
		hashHeld = true;
		break;
	case KEY_NUM_STAR:
		starHeld = true;
		break;
	case KEY_NUM0:
		num0Held = true;
		break;
	case KEY_NUM1:
		num1Held = true;
		break;
	case KEY_NUM3:
		num3Held = true;
		break;
	case KEY_NUM7:
		num7Held = true;
		break;
	case KEY_NUM9:
		num9Held = true;
		break;
	}
}

/**
 * Auto-repeat changes no flag, so a held key counts once until it is released and pressed again.
 */
protected void keyRepeated( int keyCode )
{
	switch( keyCode )
	{
	case -7:
		break;
	case -6:
		break;
	case KEY_NUM_HASH:
		break;
	case KEY_NUM_STAR:
		break;
	case KEY_NUM0:
		break;
	case KEY_NUM1:
		break;
	case KEY_NUM3:
		break;
	case KEY_NUM7:
		break;
	case KEY_NUM9:
		break;
	}
}

/**
 * Clears the same flags that keyPressed sets.
 */
protected void keyReleased( int keyCode )
{
	switch( keyCode )
	{
	case -7:
		leftSoftHeld = false;
		break;
	case -6:
		rightSoftHeld = false;
		break;
	case KEY_NUM_HASH:
		hashHeld = false;
		break;
	case KEY_NUM_STAR:
		starHeld = false;
		break;
	case KEY_NUM0:
		num0Held = false;
		break;
	case KEY_NUM1:
		num1Held = false;
		break;
	case KEY_NUM3:
		num3Held = false;
		break;
	case KEY_NUM7:
		num7Held = false;
		break;
	case KEY_NUM9:
		num9Held = false;
		break;
	}
}

/**
 * Starts the clock, seeds the random source with the start time, loads data, then gives the sound
 * player one slot per sound file; for example, 5 files give 5 Player and 5 VolumeControl slots.
 * The game thread starts last, after all of this is set up.
 */
public void start() {
        state = 1;
        startTime = lastFrameTime = System.currentTimeMillis();
        GameUtils.random = new Random(startTime);

        // A loading failure is ignored, so the game still starts.
        try {
            GameUtils.loadStartupData();
        } catch (Exception e) {}

        sound = new SoundPlayer();
        SoundPlayer player = sound;
        player.playerCount = GameUtils.soundFiles.length;
        player.players = new Player[player.playerCount];
        player.volumeControls = new VolumeControl[player.playerCount];
        player.currentTrack = -1;
        player.loopCount = 0;
        player.pendingQueue.removeAllElements();
        // Makes the first frame a full redraw.
        needsRepaint = true;
        regionDirty = false;
        gameThread = new Thread(this);
        gameThread.start();
    }

   /**
    * Called when the canvas stops being shown; the game pauses just as with pause().
    */
   public synchronized void hideNotify() {
        this.enterPause();
    }

    /**
     * Brings back graphics and input, but the pause message stays until star is pressed in
     * runFrame.
     */
    public synchronized void showNotify() {
        this.exitPause();
    }

    public synchronized void pause() {
        this.enterPause();
    }

    public synchronized void resume() {
        this.exitPause();
    }


    /**
     * Does nothing if already paused. It stops the current track and lays out the message: with a
     * 20-pixel font, posY = (320 - 20) >> 1 = 150, and posX = 240 starts the text just past the
     * right edge.
     */
    private void enterPause() {
        if(state != 2) {
            state = 2;
            if(sound != null) {
                sound.stopTrack(sound.currentTrack);
            }

            this.font = Font.getFont(0, 0, 8);
            int fontHeight = this.font.getHeight();
            this.posY = 320 - fontHeight >> 1;
            this.posX = 240;
            this.textWidth = this.font.stringWidth(this.pauseText);
            this.pauseShown = true;
        }
    }

    /**
     * Binds fresh graphics and clears keys before setting state 1. notifyAll wakes runFrame's
     * wait, which then sees state 1; the synchronized callers hold the monitor that notifyAll
     * needs.
     */
    private void exitPause() {
        if(state != 1) {
            this.setupGraphics(this.getGraphics());
            resetKeys();
            state = 1;
        }

        this.notifyAll();
    }

    /**
     * Writes the options scene's settings to a byte array and saves it as a record. Errors are
     * ignored and both streams are closed either way, then the graphics resources are released.
     */
    public synchronized void stop() {
        if(this.scene_list != null) {
            OptionsScene options;
            if((options = (OptionsScene)this.scene_list[2]) != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);

                try {
                    options.writeSettings(out);
                    GameUtils.saveRecord("ch_LFP2009CFG", bytes.toByteArray());
                } catch (Exception e) {
                } finally {
                    try {
                        bytes.close();
                    } catch (Exception e) {
                    }

                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        // State 0 keeps runFrame in its wait loop.
        state = 0;
        gameThread = null;
        GameUtils.releaseGraphicsResources();
        System.gc();
    }

    /**
     * Does nothing if an indicator already exists; while one exists, render draws it instead of
     * the scene.
     */
    public void startLoadingIndicator() {
        if(this.loadingIndicator == null) {
            // The first frame clears the screen to the indicator's background.
            this.needsRepaint = true;
            this.loadingIndicator = new LoadingScreen(50L, -12353081);
            this.indicatorThread = new Thread(this.loadingIndicator);
            this.indicatorThread.start();
        }
    }

    /**
     * Clears the field before joining, so render stops drawing the indicator while its thread
     * finishes.
     */
    public void stopLoadingIndicator() {
        if(this.loadingIndicator != null) {
            this.loadingIndicator.releaseResources();
            this.loadingIndicator = null;

            try {
                this.indicatorThread.join();
            } catch (Exception e) {
            }

            this.indicatorThread = null;
        }
    }

    /**
     * Restarts the frame clock, so the next frame is timed from now (used at the end of a long
     * load).
     */
    public static void startTimer() {
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Waits out the rest of the frame: with lastFrameTime 1000 and the time now 1010, delay is 23
     * ms; at 1040 the delay is -7, so it only yields. While the game is not running, it keeps
     * repeating short waits that notifyAll can cut short.
     */
    private void runFrame() {
        // Wait for the next frame (about 33 ms) while the game is running
        do {
            try {
                long delay;
                if((delay = lastFrameTime - System.currentTimeMillis() + 33L) > 0L) {
                    synchronized(this) {
                        this.wait(delay);
                    }
                } else {
                    Thread.yield();
                }
            } catch (Exception e) {
            }

            lastFrameTime = System.currentTimeMillis();
        } while(state != 1);

        this.render();
        int keyStates = this.getKeyStates();
        int count = keyBits.length;

        for(int index = 0; index < count; ++index) {
            // Shift key history left
            keyBits[index] = keyBits[index] << 1 & 255;
            
            // Set bit 0 if key is now pressed
            if((keyStates & keyMasks[index]) != 0) {
                keyBits[index] |= 1;
            }
            
            // Low bits 01 mean just pressed and 10 mean just released. A value of 255 means held
            // for eight frames, which sets fireHeld or softFireHeld for indices 2 and 3; 3 with
            // fewer frames held does nothing.
            switch(keyBits[index] & 3) {
            case 1: // Key press detected
                switch(index) {
                case 0: upHeld = true; break;
                case 1: downHeld = true; break;
                case 2: leftHeld = true; break;
                case 3: rightHeld = true; break;
                case 4: selectHeld = true; break;
                }
                break;
                
            case 2: // Key release detected
                switch(index) {
                case 0: upHeld = false; break;
                case 1: downHeld = false; break;
                // Releasing these keys also ends the long-press fire flags.
                case 2: fireHeld = false; leftHeld = false; break;
                case 3: softFireHeld = false; rightHeld = false; break;
                case 4: selectHeld = false; break;
                }
                break;
                
            default: // Long press pattern detected (keyBits == 255)
                if(keyBits[index] == 255) {
                    switch(index) {
                    case 2: fireHeld = true; break;
                    case 3: softFireHeld = true; break;
                    }
                }
                break;
            }
        }

        if(this.pauseShown) {
            // Only star dismisses the pause message; it clears the keys, restarts the current
            // track with its loop count and forces a full redraw.
            if(starHeld) {
                starHeld = false;
                this.font = null;
                this.pauseShown = false;
                resetKeys();
                if(sound != null) {
                    sound.play(sound.currentTrack, sound.loopCount);
                }

                this.needsRepaint = true;
            }
        } else if(sound != null) {
            SoundPlayer player = sound;
            int index = 0;

            // Queue entries are triples: start time, track, loop count
            while(index < player.pendingQueue.size()) { 
                // Each entry whose start frame is reached is played and its three elements are
                // removed at the same index, because each removal shifts the rest down. An entry
                // not yet due is skipped by 3; for example, an entry due at frame 40 waits while
                // frameIndex is 39.
                if(GameUtils.frameIndex >= ((Integer)player.pendingQueue.elementAt(index)).intValue()) {
                    player.play(((Integer)player.pendingQueue.elementAt(index + 1)).intValue(), ((Integer)player.pendingQueue.elementAt(index + 2)).intValue());
                    player.pendingQueue.removeElementAt(index);
                    player.pendingQueue.removeElementAt(index);
                    player.pendingQueue.removeElementAt(index);
                } else {
                    index += 3;
                }
            }
        }
    }

    /**
     * Screen metrics are computed only on the first call, while screenWidth is still 0; later
     * calls only rebind the graphics objects.
     */
    private void setupGraphics(Graphics graphics) {
        GameUtils.gfx = graphics;
        GameUtils.directGraphics = DirectUtils.getDirectGraphics(graphics);
        GameUtils.graphics3D = Graphics3D.getInstance();
        if(this.screenWidth == 0) {
            this.screenWidth = this.getWidth();
            this.screenHeight = this.getHeight();
            this.offsetX = this.screenWidth - 240 >> 1;
            this.offsetY = this.screenHeight - 320 >> 1;
            this.offsetRight = this.offsetX + 240;
            this.offsetBottom = this.offsetY + 320;
            this.centerOnScreen = this.offsetX != 0 || this.offsetY != 0;
        }

    }

    public synchronized void paint(Graphics graphics) {
        // Flags a full redraw; all drawing happens in render on the game thread. The host's
        // flushGraphics shows the off-screen buffer only through here, so it is drawn as well,
        // and a repaint that render's own flush asks for needs no full redraw.
        super.paint(graphics);
        if(!this.flushing)
        this.needsRepaint = true;
    }

    /**
     * Draws nothing while the canvas is not shown. It binds graphics lazily, positions the 240x320
     * area, draws the current content and flushes.
     */
    public void render() {
        if(this.isShown()) {
            if(GameUtils.gfx == null) {
                this.setupGraphics(this.getGraphics());
            }

            Graphics gfx = GameUtils.gfx;
            if(this.centerOnScreen) {
                if(this.needsRepaint) {
                    // Clear the borders around the centered 240x320 area
                    gfx.translate(-gfx.getTranslateX(), -gfx.getTranslateY());
                    gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, this.screenWidth, this.offsetY);
                    gfx.fillRect(0, this.offsetBottom, this.screenWidth, this.screenHeight - this.offsetBottom);
                    gfx.fillRect(0, this.offsetY, this.offsetX, 320);
                    gfx.fillRect(this.offsetRight, this.offsetY, this.screenWidth - this.offsetRight, 320);
                    gfx.translate(this.offsetX, this.offsetY);
                } else {
                    gfx.translate(-gfx.getTranslateX() + this.offsetX, -gfx.getTranslateY() + this.offsetY);
                }
            }

            if(!this.pauseShown) {
                if(this.loadingIndicator != null) {
                    this.loadingIndicator.draw(this.needsRepaint);
                } else {
                    GameUtils.resetClip(gfx);
                    boolean fullRepaint = this.needsRepaint;
                    if(this.scene != null && !this.scene.isPaused) {
                        // The scene is told whether a full redraw is due.
                        this.scene.setActive(fullRepaint);
                    }
                }

                this.flushing = true;
                if(this.needsRepaint) {
                    this.flushGraphics();
                    this.needsRepaint = false;
                } else if(this.regionDirty) {
                    // Converts the dirty rectangle to screen coordinates: with offsets 60 and 160,
                    // a rectangle of 10,20 to 50,60 flushes at 70,180 with size 40x40.
                    this.flushGraphics(this.offsetX + this.dirtyRect.left, this.offsetY + this.dirtyRect.top, this.dirtyRect.right - this.dirtyRect.left, this.dirtyRect.bottom - this.dirtyRect.top);
                }

                this.flushing = false;
                // Cleared even after a full flush, so marks from this frame do not carry into the
                // next.
                this.regionDirty = false;
                this.dirtyRect.reset();
            } else {
                // Pause screen with scrolling text
                gfx.setClip(0, 0, 240, 320);
                gfx.setColor(5267584);
                gfx.fillRect(0, 0, 240, 320);
                gfx.setColor(0);
                gfx.drawString(this.pauseText, this.posX + 2, this.posY + 2, 20);
                gfx.setColor(16316664);
                gfx.drawString(this.pauseText, this.posX, this.posY, 20);
                this.posX -= 2;
                if(this.posX < -this.textWidth) {
                    this.posX = 240;
                }

                this.flushGraphics();
            }
        }
    }

    /**
     * Coordinates are in the 240x320 area; render adds the centring offsets when it flushes.
     */
    public void markDirty(int left, int top, int right, int bottom) {
        this.dirtyRect.union(left, top, right, bottom);
        this.regionDirty = true;
    }

    public void markDirty(Rect rect) {
        this.dirtyRect.union(rect.left, rect.top, rect.right, rect.bottom);
        this.regionDirty = true;
    }

    /**
     * Reports whether star, 0, select or hash is down and clears all four, so one press triggers
     * one action.
     */
    public static boolean consumeAction() {
        if(starHeld || num0Held || selectHeld || hashHeld) {
            hashHeld = false;
            selectHeld = false;
            num0Held = false;
            starHeld = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes effect at the top of run's next loop pass.
     */
    public void setRequestedScene(int sceneIndex) {
        this.scene_requested = sceneIndex;
    }

    public void run() {
        // Any exception ends the loop, and with it the game thread, without a report.
        try {
            this.scene_list = new ManagerScreen[] {
                    new SoundPromptScreen(), new SplashScreen(), new OptionsScene(), new GameScreen()
            };

            for(int index = 0; index < this.scene_list.length; ++index) {
                this.scene_list[index].currentIndex = index;
            }

            this.scene_requested = 0;
            System.currentTimeMillis();

            while(true) {
                // While the pause message shows, frames keep rendering but no scene is updated or
                // switched.
                while(this.pauseShown) {
                    this.runFrame();
                }

                if(this.scene_requested != this.scene_current) {
                    // The outgoing scene gets onResume before the new scene's onLoad, followed by
                    // a full redraw.
                    if(this.scene != null) {
                        this.scene.onResume();
                    }

                    this.scene_current = this.scene_requested;
                    this.scene = this.scene_list[this.scene_current];
                    this.scene.onLoad();
                    this.needsRepaint = true;
                }

                // A paused scene is not updated, but frames still render and the frame counter
                // still advances.
                if(!this.scene.isPaused) {
                    this.scene.update();
                }

                this.runFrame();
                // Advances the frame count that the sound queue's start frames are compared
                // against.
                GameUtils.advanceFrame();
            }
        } catch (Exception e) {
        }
    }
}
