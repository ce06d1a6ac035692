// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: only the members the game calls.
// It draws nothing; the game keeps its own projection and draws its 2D parts with lcdui.
package javax.microedition.m3g;

public class VertexBuffer {
    public void setNormals(VertexArray normals) {
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
    }

    /**
     * Keeps nothing; M3G requires three-component positions.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
    }
}
