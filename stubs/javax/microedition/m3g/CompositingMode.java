// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: only the members the game calls.
// It draws nothing; the game keeps its own projection and draws its 2D parts with lcdui.
package javax.microedition.m3g;

public class CompositingMode {
    public void setAlphaThreshold(float threshold) {
    }

    public void setBlending(int mode) {
    }

    public void setColorWriteEnable(boolean enable) {
    }

    public void setAlphaWriteEnable(boolean enable) {
    }
}
