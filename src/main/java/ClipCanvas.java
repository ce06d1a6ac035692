/*
 * Software drawing surface over a Frame's pixel array. drawImage and fillRect first intersect
 * their target rectangle with clipRect. They then combine each covered pixel with blendColors and
 * write the result straight into source.pixels, using source.width as the row stride. setClip
 * resets the clip to the whole frame before narrowing it, so clips replace each other rather than
 * nest. setColor keeps color and blended updated together.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClipCanvas extends GameUtils {

	Frame source;
	
	Rect clipRect;
	int width;
	int height;

	private int color;
	int blended;

	Font font;
	
	public ClipCanvas(Frame source) {
		
		this.clipRect = new Rect();
		this.color = 0;
		this.blended = reverseBytes(this.color);
		
		this.source = source;
		
		this.updateSize();
		
	}

	private void updateSize() {
		width = source.width;
		height = source.height;
		
		clipRect.set(0, 0, width, height);
	}

	public final void setClip(int clipX, int clipY, int clipWidth, int clipHeight) {
		
		// Restoring the full-frame rectangle first means each setClip call is measured against the
		// whole frame, not against the previous clip.
		this.updateSize();

		int clipRight = clipX + clipWidth;
		int clipBottom = clipY + clipHeight;

		this.clipRect.clipTo(clipX, clipY, clipRight, clipBottom);

		// Afterwards width and height hold the size of the clipped area, not of the frame.
		this.width = clipRect.right - clipRect.left;
		this.height = clipRect.bottom - clipRect.top;
		
	}

	public final void drawImage(Image image, int x, int y, int anchor) {
		
		int w = image.getWidth();
		int h = image.getHeight();

		// Shifts the anchor point to the top-left corner. For example, a 40-pixel-tall image with
		// BOTTOM at y = 100 starts at y = 60, and with VCENTER it starts at y = 80.
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= h;
		else if ((anchor & Graphics.VCENTER) != 0)
			y -= h >> 1;

		if ((anchor & Graphics.RIGHT) != 0)
			x -= w;
		else if ((anchor & Graphics.HCENTER) != 0)
			x -= w >> 1;

		Rect imageRect = new Rect(x, y, x + w, y + h);

		imageRect.intersect(clipRect);

		// Reuses w and h as the visible size, so the buffer, the getRGB call and the blend all
		// cover only the clipped part.
		if ((w = imageRect.right - imageRect.left) <= 0 || (h = imageRect.bottom - imageRect.top) <= 0)
			return;

		int[] buffer = new int[w * h];
		
		// imageRect.left - x and imageRect.top - y are how far clipping moved the start into the
		// image, so a partly hidden image reads only its visible pixels.
		image.getRGB(buffer, 0, w, imageRect.left - x, imageRect.top - y, w, h);
		
		blendPixels(buffer, 0, w, w, h, this.source.pixels, imageRect.top * this.source.width + imageRect.left, this.source.width);
		
	}
	
	public static void blendPixels(int[] in, int ii, int istride, int x, int y, int[] out, int oi, int ostride) {
		
		// After each row, istep and ostep skip the rest of that row. For example, istride 10 with
		// x 4 gives istep 6.
		int istep = istride - x;
		int ostep = ostride - x;

		// The outer loop ends once ii has advanced y full input rows.
		int iYstep = ii + y * istride;

		while (ii < iYstep) {
			
			int iXstep = ii + x;
			
			while (ii < iXstep) {
				out[oi] = blendColors(in[ii], out[oi]);
				ii++;
				oi++;
			}
			
			ii += istep;
			oi += ostep;
			
		}
		
	}

	public final void fillRect(int x, int y, int width, int height) {

		Rect rect = new Rect(x, y, x + width, y + height);

		rect.intersect(this.clipRect);

		if ((width = rect.right - rect.left) <= 0 || (height = rect.bottom - rect.top) <= 0)
			return;

		int left = rect.left;
		int top = rect.top;

		int[] buffer = this.source.pixels;

		// For a 100-wide frame and a 30-wide rectangle, step is 70, which moves index from a row's
		// end to the next row's start.
		int step = this.source.width - width;

		int index = top * this.source.width + left;
		// Each row advances index by exactly source.width, so it lands on end after height rows.
		int end = index + this.source.width * height;

		while (index < end) {

			int next = index + width;

			while (index < next) {
				buffer[index] = blendColors(color, buffer[index]);
				index++;
			}

			index += step;
			
		}
		
	}
	
	public final void setColor(int color) {
		this.color = color;
		this.blended = reverseBytes(this.color);
	}

}
