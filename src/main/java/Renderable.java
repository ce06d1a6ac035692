import javax.microedition.lcdui.Image;

/**
 * One stage of a LayerStack frame: render gets the output of the stage before it (null for the
 * first) and returns the image for the given frame.
 */
public abstract class Renderable extends GameUtils {

	public abstract void reset();

	public abstract void dispose();

	/**
	 * The returned image is passed to the next stage, so returning null hands null on.
	 */
	public abstract Image render(int frame, Image image);
}
