/*
 * Layer that creates its texture on first request. It builds the stack's Image2D at textureIndex
 * only when that slot is empty, so layers with the same index share it, then calls createTexture.
 * Later calls return the cached texture2D.
 */
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

public class TextureSlot extends Layer {

	/**
	 * Must be set to a real slot before getTexture runs, because -1 as an array index throws.
	 */
	byte textureIndex = -1;

	public Texture2D getTexture(int bufferSize, int initWidth, int initHeight) {

		if (this.texture2D == null) {
			
			LayerStack stack = this.stack;
			
			byte index = this.textureIndex;
			int frame = bufferSize;
			
			if (stack.frames[index] == null) {
				stack.frames[index] = new Image2D(frame, stack.nextFrame());
			}

			createTexture(stack.frames[index], initWidth, initHeight);
			
		}

		return this.texture2D;
		
	}

}
