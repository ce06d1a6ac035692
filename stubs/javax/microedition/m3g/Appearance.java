// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: only the members the game calls.
// It draws nothing; the game keeps its own projection and draws its 2D parts with lcdui.
package javax.microedition.m3g;

public class Appearance {
    public void setTexture(int index, Texture2D texture) {
    }

    public void setPolygonMode(PolygonMode polygonMode) {
    }

    public void setCompositingMode(CompositingMode compositingMode) {
    }
}
