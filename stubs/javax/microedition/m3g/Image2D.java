// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: only the members the game calls.
// It draws nothing; the game keeps its own projection and draws its 2D parts with lcdui.
package javax.microedition.m3g;

public class Image2D {
    /**
     * Any format or image passes; M3G checks both.
     */
    public Image2D(int format, Object image) {
    }

    public Image2D(int format, int width, int height) {
    }

    public void set(int x, int y, int width, int height, byte[] image) {
    }
}
