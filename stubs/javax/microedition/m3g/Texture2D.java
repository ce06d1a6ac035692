// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: only the members the game calls.
// It draws nothing; the game keeps its own projection and draws its 2D parts with lcdui.
package javax.microedition.m3g;

public class Texture2D {
    /**
     * Skips M3G's power-of-two image size check.
     */
    public Texture2D(Image2D image) {
    }

    public void setFiltering(int levelFilter, int imageFilter) {
    }
}
