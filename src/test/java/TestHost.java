import java.util.ArrayList;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: sets up the host's emulator context and a 240x320 device once, headless, with its
 * record stores in memory, then builds the game the way midlet.startApp does behind the launch trial.
 */
public class TestHost {
    private static boolean ready;

    /**
     * Runs once per JVM; synchronized so threads that start together set it up only once.
     */
    static synchronized void emulator() {
        if (ready) {
            return;
        }
        // Must be set before any AWT class loads, or it has no effect.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private DisplayComponent displayComponent = new NoUiDisplayComponent();
            private InputMethod inputMethod = new J2SEInputMethod();
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            // Game resources such as stadium.bin are read from the test classpath.
            public java.io.InputStream getResourceAsStream(String name) {
                return TestHost.class.getResourceAsStream(name);
            }

            // The test host opens no URLs.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common emulator = new Common(context);
        ArrayList params = new ArrayList();
        params.add("--rms");
        // Record stores live in memory, so they last only as long as the JVM; tests in one run
        // still share them, hence clearRecords.
        params.add("memory");
        params.add("--resizableDevice");
        params.add("240");
        params.add("320");
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        ready = true;
    }

    /** A new MIDlet instance of the game's own class, as the host makes it. */
    static midlet newMidlet() {
        emulator();
        // A fresh context on this thread for each new MIDlet, so each one gets its own.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        return new midlet();
    }

    /** The game canvas with its start-up data loaded, as GameMidlet.start does, without its thread. */
    static GameMidlet game() throws Exception {
        GameMidlet game = new GameMidlet(newMidlet());
        // A fixed seed makes random-driven start-up and match results repeat across runs.
        GameUtils.random = new Random(7);
        GameUtils.loadStartupData();
        return game;
    }

    /** How many pixels of the 240x240 match view in the image have exactly this colour. */
    static int countPixels(javax.microedition.lcdui.Image screen, int argb) {
        int[] rgb = new int[240 * 240];
        // Reads only the top 240 rows, the match view.
        screen.getRGB(rgb, 0, 240, 0, 0, 240, 240);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] == argb) {
                n++;
            }
        }
        return n;
    }

    static void clearRecords() throws Exception {
        emulator();
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null when there are no stores.
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore.deleteRecordStore(names[i]);
        }
    }
}
