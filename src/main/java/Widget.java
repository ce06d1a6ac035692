/**
 * Base for screen elements; new widgets start visible and dirty so they draw on their first pass.
 */
public abstract class Widget extends GameUtils {

	ManagerScreen screen;
	int layer;
	boolean visible;
	boolean dirty;
	Rect bounds = new Rect();

	public Widget(ManagerScreen screen, int layer) {
		this.screen = screen;
		this.layer = layer;
		visible = true;
		dirty = true;
	}

	/**
	 * Unlinking does not repaint the area under bounds; recycle does that on its own.
	 */
	public void remove() {
		screen.elements.removeElement(this);
		// Requests garbage collection right after dropping the screen's reference.
		System.gc();
	}

	public void markDirty() {
		dirty = true;
	}

	public void recycle() {
		// Recycling only repaints the background under the bounds; it does not unlink the widget.
		ManagerScreen.drawBackground(bounds);
	}

	public abstract int update();

	public abstract void paint();

}
