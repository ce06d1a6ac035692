/*
 * Composes frame images from a list of Renderable layers. setFrameLayers supplies, for each frame,
 * an ordered list of layer indices. buildFrame passes one Image through each listed layer's render
 * call in turn. Each source Layer gets a back-reference to this stack when the stack is
 * constructed. nextFrame walks the frames in order through frameCursor, and setFrameLayers resets
 * the cursor to zero and resets every layer.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;

public final class LayerStack extends GameUtils {
    Image2D[] frames;
    Layer[] sources;
    private Vector layers = new Vector();
    /**
     * One row per frame index; each byte selects a position in layers.
     */
    private byte[][] frameLayers;
    int frameCursor;

    public LayerStack(Layer[] source, int frameCount) {
        sources = source;
        frames = new Image2D[frameCount];

        for (int i = 0; i < sources.length; i++) {
            sources[i].stack = this;
        }
    }

    public final void addLayer(Renderable layer) {
        layers.addElement(layer);
    }

    public final Renderable getLayer(int index) {
        return (Renderable) layers.elementAt(index);
    }

    public final void setFrameLayers(byte[][] layers) {
        frameLayers = layers;
        frameCursor = 0;

        for (int i = 0; i < this.layers.size(); i++) {
            ((Renderable) this.layers.elementAt(i)).reset();
        }
    }

    public final void updateLayers() {
        for (int i = 0; i < layers.size(); i++) {
            ((Renderable) layers.elementAt(i)).dispose();
        }
    }

    public final Image nextFrame() {
        return buildFrame(frameCursor++);
    }

    /**
     * Starts from null, so an empty index row returns null. Example: frameLayers[2] = {0, 3}
     * renders layer 0, then hands its result to layer 3.
     */
    public final Image buildFrame(int index) {
        Image image = null;
        int count = frameLayers[index].length;

        for (int i = 0; i < count; i++) {
            image = ((Renderable) layers.elementAt(frameLayers[index][i]))
                    .render(index, image);
        }

        return image;
    }
}
