import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

/**
 * A texture slot of a LayerStack: hands a mesh its Texture2D, made from one of the stack's frames.
 */
public abstract class Layer {

	LayerStack stack;

	Texture2D texture2D;

	public abstract Texture2D getTexture(int imageFormat, int levelFilter, int imageFilter);

	/**
	 * Wraps the image in this slot's texture with the given level and image filters.
	 */
	public final void createTexture(Image2D image, int levelFilter, int imageFilter) {
		// Each call builds a new Texture2D and replaces the one held in texture2D.
		texture2D = new Texture2D(image);
		texture2D.setFiltering(levelFilter, imageFilter);
	}
}
