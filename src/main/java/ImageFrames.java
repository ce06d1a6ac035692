/*
 * Renderable that builds sprites from stored frame data. render ignores its image argument and
 * gives buildSprite the id, the first byte array of the frame and, when present, the second.
 */
import javax.microedition.lcdui.Image;

public final class ImageFrames extends Renderable {

	private int[] ids;
	private byte[][][] frames;
	
	public ImageFrames(int[] ids, byte[][][] frames) {
		this.ids = ids;
		this.frames = frames;
	}

	public final void reset() {}

	public final void dispose() {}

	public final Image render(int index, Image image) {
		
		byte[] offset = null;
		
		// A frame with a single array gets a null offset.
		if (frames[index].length > 1) {
			offset = frames[index][1];
		}
		
		return buildSprite(ids[index], frames[index][0], offset);	
	
	}

}
