/**
 * Facing billboard drawn through a scaled sprite set: an OrbitView with a palette row and an
 * alpha (0 to 255) for SpriteSet.drawFrame.
 */
public abstract class SceneObject extends OrbitView {

	// Row of the sprite set's palette table used to draw this object
	int paletteRow;

	// Opacity passed to the sprite set, 255 = opaque
	int alpha;

	public SceneObject(int segments, float offsetX, float offsetY, int paletteRow) {
		super(segments, offsetX, offsetY);
		this.paletteRow = paletteRow;
		// The object starts fully opaque, and drawFrame scales palette alpha only when alpha is
		// below 255.
		this.alpha = 255;
	}
}
