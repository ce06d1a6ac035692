/*
 * Owns a width-by-height int pixel buffer, all zero when created, that can be wrapped in a
 * ClipCanvas or turned into an Image with alpha processing on.
 */
import javax.microedition.lcdui.Image;

public final
class Frame extends GameUtils {

	int
			width,
			height;
	private int pixelCount;
	int[] pixels;

	public static Frame create( int w, int h ) {
		return new Frame( w, h );
	}

	private Frame( int w, int h ) {
		width = w;
		height = h;
		pixelCount = width * height;
		pixels = new int[ pixelCount ];
		fillArray( 0, pixels, 0, pixelCount );
	}

	public final ClipCanvas wrap() {
		return new ClipCanvas( this );
	}

	public final Image toImage() {
		return Image.createRGBImage( pixels, width, height, true );
	}

}
