import javax.microedition.lcdui.Graphics;

/**
 * An axis-aligned box given by its edges (right and bottom exclusive). An empty box has its edges
 * inverted, so the first union after reset() equals the added box.
 */
public final class Rect {

	int left;
	int top;
	int right;
	int bottom;

	public Rect() {
		reset();
	}

	public Rect(int left, int top, int right, int bottom) {
		set(left, top, right, bottom);
	}

	public final void set(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public final void reset() {
		// Half-range sentinels keep right - left inside int. An empty box gives -0x7FFFFFFE here,
		// where the int extremes would overflow.
		left = top = 0x3FFFFFFF;
		right = bottom = -0x3FFFFFFF;
	}

	/** Grows the box to cover the given one. */
	public final void union(int left, int top, int right, int bottom) {
		if (left < this.left)
			this.left = left;
		if (top < this.top)
			this.top = top;
		if (right > this.right)
			this.right = right;
		if (bottom > this.bottom)
			this.bottom = bottom;
	}

	/** Shrinks the box to its overlap with the given one. */
	public final void clipTo(int left, int top, int right, int bottom) {
		// Disjoint boxes are not detected here, and the result can end with left >= right, which
		// is an empty box.
		if (left > this.left)
			this.left = left;
		if (top > this.top)
			this.top = top;
		if (right < this.right)
			this.right = right;
		if (bottom < this.bottom)
			this.bottom = bottom;
	}

	public final void intersect(Rect rect) {
		clipTo(rect.left, rect.top, rect.right, rect.bottom);
	}

	public final void applyClip(Graphics g) {
		// Edges become width and height here, e.g. edges 10, 20, 50, 60 give a 40 x 40 clip at
		// (10, 20).
		g.setClip(left, top, right - left, bottom - top);
	}
}
