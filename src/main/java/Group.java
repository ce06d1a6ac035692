import java.util.Vector;

/**
 * Scene node holding child nodes. Children added here get this group as parent, so markDirty on a
 * child reaches the group. The group itself is never queued: addToList queues its children.
 */
public class Group extends SceneNode {

	// Child nodes in the order they were added
	Vector nodes;

	public Group(int capacity) {
		this.nodes = new Vector(capacity);
	}

	public final void addChild(SceneNode child) {
		this.nodes.addElement(child);
		child.parent = this;
	}

	// Rebuilds the dirty children
	public void update() {
		int count = this.nodes.size();
		for (int i = 0; i < count; i++) {
			SceneNode child = (SceneNode) this.nodes.elementAt(i);
			if (child.dirty) {
				child.update();
				// Cleared after update returns, so a dirty flag the child sets during its own
				// update is dropped.
				child.dirty = false;
			}
		}
	}

	// Per-frame tick of the children
	public void setup() {
		int count = this.nodes.size();
		for (int i = 0; i < count; i++) {
			((SceneNode) this.nodes.elementAt(i)).setup();
		}
	}

	// Marks the group and all its children for a rebuild
	public void paint() {
		int count = this.nodes.size();
		for (int i = 0; i < count; i++) {
			((SceneNode) this.nodes.elementAt(i)).dirty = true;
		}
		// Every child is flagged first, so the next update call rebuilds all of them.
		markDirty();
	}

	public void addToList(Vector list, boolean computeZ) {
		// A hidden group queues none of its children, whatever their own visibility.
		if (this.visible) {
			int count = this.nodes.size();
			for (int i = 0; i < count; i++) {
				((SceneNode) this.nodes.elementAt(i)).addToList(list, computeZ);
			}
		}
	}

	// Draws the children in order
	public void onUpdate() {
		int count = this.nodes.size();
		for (int i = 0; i < count; i++) {
			((SceneNode) this.nodes.elementAt(i)).onUpdate();
		}
	}

	public void release() {
		int count = this.nodes.size();
		for (int i = 0; i < count; i++) {
			((SceneNode) this.nodes.elementAt(i)).release();
		}
		// Children are released first, then the group's own state.
		super.release();
	}
}
