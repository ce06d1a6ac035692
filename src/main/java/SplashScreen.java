/*
 * Runs a timed splash sequence. Each update past the deadline, or on a consumed action, advances
 * selection and loads the next of five images. The first four images show for 1450 ms on white,
 * the fifth for 19000 ms, and then scene 2 is requested. setActive paints the current image
 * centred on a 240x320 screen. onResume drops the image references and calls System.gc.
 */
import javax.microedition.lcdui.Image;

public final class SplashScreen extends ManagerScreen {
    /**
     * Starts at Long.MIN_VALUE so the first update always passes the time check.
     */
    private long nextChangeTime = -9223372036854775808L;
    private Image currentImage;
    private int backgroundColor;

    public final void onResume() {
        super.onResume();
        currentImage = null;
        releaseImageRange(0, 4);
        midlet.scene_list[1] = null;
        System.gc();
    }

    public final void update() {
        long now;
        // The non-short-circuit | evaluates consumeAction on every update, not only before the
        // deadline.
        if ((now = System.currentTimeMillis()) > nextChangeTime | GameMidlet.consumeAction()) {
            ++selection;
            switch (selection) {
                case 0:
                    backgroundColor = 16777215;
                    currentImage = loadImage(0);
                    releaseImage(0);
                    nextChangeTime = now + 1450L;
                    if (GameMidlet.sound != null) {
                        GameMidlet.sound.play(0, 1);
                    }
                    break;
                case 1:
                    backgroundColor = 16777215;
                    currentImage = loadImage(1);
                    releaseImage(1);
                    nextChangeTime = now + 1450L;
                    break;
                case 2:
                    backgroundColor = 16777215;
                    currentImage = loadImage(2);
                    releaseImage(2);
                    nextChangeTime = now + 1450L;
                    break;
                case 3:
                    backgroundColor = 16777215;
                    currentImage = loadImage(3);
                    releaseImage(3);
                    nextChangeTime = now + 1450L;
                    break;
                case 4:
                    // Case 4 keeps the background colour set by the previous case.
                    currentImage = loadImage(4);
                    releaseImage(4);
                    nextChangeTime = now + 19000L;
                    break;
                case 5:
                    // Returns before setting needsRepaint, since the screen is being left.
                    midlet.setRequestedScene(2);
                    return;
            }

            midlet.needsRepaint = true;
        }
    }

    public final void setActive(boolean fromHistory) {
        if (currentImage != null) {
            resetClip(gfx);
            gfx.setColor(backgroundColor);
            gfx.fillRect(0, 0, 240, 320);
            // Anchor 3 is HCENTER plus VCENTER, so the image is centred at (120, 160).
            gfx.drawImage(currentImage, 120, 160, 3);
        }
    }

    public final void handleEvent(Widget type, int param) {
    }
}
