import javax.microedition.lcdui.Image;

/**
 * Recolour filter built from one tint set (nine ints) of a sprite sheet. The tinted images are
 * never drawn (SpriteSheet always draws set 0), so apply returns the image unchanged.
 */
public final class AlphaBlend {

	/**
	 * The nine tint values are not kept, so every instance behaves alike.
	 */
	public AlphaBlend(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8) {
	}

	public final Image apply(Image image) {
		return image;
	}
}
