import java.util.Vector;

// Abstract child node with visibility, dirty flag, depth-keyed list insertion, and parent propagation
public abstract class SceneNode extends GameObject {

    // Rendering layer
    int layer;

    // Local-space bounding box extents
    float extentX;
    float extentY;
    float extentZ;

    // Shared node list
    static Vector allNodes;

    // Parent group node
    Group parent;

    // View depth relative to the camera
    float viewDepth;

    // Dirty flag for re-rendering
    boolean dirty;

    // Visibility flag
    boolean visible;

    public SceneNode() {
        // A new node starts dirty, so markDirty does nothing on it, and nothing reaches its parent
        // until the flag is cleared.
        this.dirty = true;
        this.visible = true;
    }

    // Add this node to a render list with optional depth computation
    public void addToList(Vector list, boolean computeZ) {
        // An invisible node is neither listed nor re-measured, and it keeps its previous
        // viewDepth.
        if (this.visible) {
            if (computeZ) {
                // Depth is the camera-relative offset projected onto the view direction, used to
                // order the render list.
                this.viewDepth = (y - scaleO) * scaleT + (-(x - scaleN) * scaleV + (z - scaleP) * scaleW) * scaleU;
            }
            list.addElement(this);
        }
    }

    // Abstract per-frame update method
    public abstract void onUpdate();

    // Mark this node dirty and propagate up to parent
    public final void markDirty() {
        // Stops at a node that is already dirty, so each ancestor is marked at most once per clean
        // cycle.
        if (!this.dirty) {
            this.dirty = true;
            if (this.parent != null) {
                this.parent.markDirty();
            }
        }
    }

    // Release references: clear parent and trigger GC
    public void release() {
        // Only this node's link to its parent is dropped here.
        this.parent = null;
        System.gc();
    }
}
