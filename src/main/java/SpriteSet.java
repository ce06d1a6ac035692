import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile resource data read from a stream.
 */

public class SpriteSet extends DataBlock {
	
	
	protected static byte[] paletteR;
	protected static byte[] paletteG;
	
	/**
	 * This is one pixel buffer shared by all sets, and each drawFrame overwrites it.
	 */
	static int[] levels;
	static int tileCount;
	static int tileStride;
	static int tileSize;
	static int[] tileOffsets;

	static int[][] tileRows;
	
	int[] widths;
	int[] heights;
	int[] offsetsX;
	int[] offsetsY;
	int columns, rows, maxWidth, maxHeight;
	int[] codes;
	byte[] pattern;
	int[][] table;
	
	public static void clearTables() {
		levels = null;
		paletteR = null;
		paletteG = null;
		System.gc();
	}
	
	/**
	 * Reads a sprite set into slot; maxScale is the largest scale it will be drawn at, which sizes
	 * the shared pixel buffer made by finishLoad.
	 */
	public static void load(int slot, String file, float maxScale) {
		try {
			DataInputStream stream = new DataInputStream(openResource(file));
			SpriteSet map = new SpriteSet(stream);
			instances[slot] = map;
			stream.close();
			// Stride and count only grow, so the buffer covers every set at its largest scale,
			// with 1 added against truncation. For example, maxWidth 40 at scale 1.5 gives 61.
			tileStride = Math.max(tileStride, (int) (map.maxWidth * maxScale) + 1);
			tileCount = Math.max(tileCount, (int) (map.maxHeight * maxScale) + 1);
			System.gc();
		} catch (IOException e) {
			// The IOException is rethrown unchecked and keeps only its message text.
			throw new RuntimeException(e.toString());
		}
	}
	
	/**
	 * Allocates the shared ARGB buffer for the sets loaded so far: tileStride pixels wide and
	 * tileCount rows high.
	 */
	public static void finishLoad() {
		// This must run after the loads it should cover. clearTables drops the buffer, so
		// drawFrame cannot run until finishLoad runs again.
		tileSize = tileStride * tileCount;
		levels = new int[tileSize];
		System.gc();
	}
	
	public SpriteSet(DataInputStream input) throws IOException {
		
		super(input);
		
		// Column and row counts are single unsigned bytes, 0 to 255.
		this.columns = input.readUnsignedByte();
		this.rows  = input.readUnsignedByte();
		
		// All four per-tile byte arrays are indexed by the width array's length, so they must be
		// at least as long.
		byte[] tileWidth = (byte[])readArray(0, 0, input);
		byte[] tileHeight = (byte[])readArray(0, 0, input);
		
		byte[] tileOffsetX = (byte[])readArray(0, 0, input);
		byte[] tileOffsetY = (byte[])readArray(0, 0, input);
		
		this.codes = (int[])readArray(0, 2, input);
		this.pattern = (byte[])readArrayOfType(0, 0, 2, input);
		
		this.table = (int[][])readArray(2, 2, input);

		int count = tileWidth.length;
		
		this.widths = new int[count];
		this.heights = new int[count];
		this.offsetsX = new int[count];
		this.offsetsY = new int[count];
		
		this.maxWidth = 0;
		this.maxHeight = 0;

		for (int i = 0; i < count; i++) {
	
			// Masking reads bytes as unsigned, so a stored -1 becomes 255 instead of a negative
			// size.
			this.widths[i] = tileWidth[i] & 0xFF;
			this.heights[i] = tileHeight[i] & 0xFF;
	
			this.offsetsX[i] = tileOffsetX[i] & 0xFF;
			this.offsetsY[i] = tileOffsetY[i] & 0xFF;
			
			// Largest tile width and height over all tiles; both stay 0 when there are no tiles.
			this.maxWidth = Math.max(maxWidth, this.widths[i]);
			this.maxHeight = Math.max(maxHeight, this.heights[i]);
			
		}
		
	}
	
	/**
	 * Draws frame scaled, with (x, y) the top-left corner of the scaled columns x rows cell.
	 * Palette entries are ARGB; alpha (0 to 255) scales their alpha.
	 */
	public final void drawFrame(float x, float y, float scale, int frame, int[] palette, int alpha, Graphics graphics) {
		int region = this.indices[frame];
		int w = this.widths[region];
		int h = this.heights[region];
		// The shared buffer was sized for the largest scale given to load.
		scale = Math.min(scale, Math.min(tileStride / (float) w, tileCount / (float) h));
		int width = (int) (w * scale);
		int height = (int) (h * scale);
		// Nothing is drawn when truncation takes either side to 0.
		if (width > 0 && height > 0) {
			int left = placeX(frame, region);
			int top = placeY(frame, region);
			// Rows are packed from index 0 with stride width, and after the clamp width * height
			// never exceeds tileSize. Anchor 20 is Graphics.TOP | Graphics.LEFT.
			decode(frame, region, palette, alpha, width, height, levels, 0, width);
			// Drawn as an image: the host's drawRGB ignores the clip and the alpha.
			graphics.drawImage(Image.createRGBImage(levels, width, height, true), (int) (x + left * scale),
					(int) (y + top * scale), 20);
		}
	}
	
	/**
	 * An unscaled copy of frame placed on its full columns x rows cell (transparent elsewhere), in
	 * palette row paletteRow.
	 */
	public final Image image(int frame, int paletteRow) {
		int region = this.indices[frame];
		// A fresh int array is all 0, which is transparent ARGB, so only the region's pixels show
		// on the cell.
		int[] pixels = new int[this.columns * this.rows];
		// The region is decoded unscaled at its placed offset, with the cell width as stride.
		decode(frame, region, this.table[paletteRow], 255, this.widths[region], this.heights[region], pixels,
				placeY(frame, region) * this.columns + placeX(frame, region), this.columns);
		return Image.createRGBImage(pixels, this.columns, this.rows, true);
	}
	
	// Offsets are measured from the mirrored edge, as in SpriteSheet.drawFrame.
	private int placeX(int frame, int region) {
		// With bit 0 set, the offset is measured from the right edge. For example, columns 32,
		// width 10 and offset 4 give x 18.
		return (this.flags[frame] & 1) == 0 ? this.offsetsX[region] : this.columns - this.widths[region] - this.offsetsX[region];
	}
	
	private int placeY(int frame, int region) {
		// Bit 1 mirrors vertically in the same way, measuring from the bottom edge.
		return (this.flags[frame] & 2) == 0 ? this.offsetsY[region] : this.rows - this.heights[region] - this.offsetsY[region];
	}
	
	/**
	 * Region pixels start at pattern[codes[region]], one palette index byte per pixel, row by row.
	 * They are sampled nearest-neighbour to width x height, mirrored by the frame flags.
	 */
	private void decode(int frame, int region, int[] palette, int alpha, int width, int height, int[] out, int offset, int stride) {
		int w = this.widths[region];
		int h = this.heights[region];
		int base = this.codes[region];
		int mirror = this.flags[frame];
		for (int j = 0; j < height; j++) {
			// Rows are sampled nearest-neighbour. For example, h 20 and height 30 give source rows
			// 0, 0, 1, 2, 2, 3, and so on, always below h.
			int sy = j * h / height;
			if ((mirror & 2) != 0) {
				// Flipping after the mapping keeps sy within 0..h-1.
				sy = h - 1 - sy;
			}
			int row = base + sy * w;
			int pos = offset + j * stride;
			for (int i = 0; i < width; i++) {
				int sx = i * w / width;
				if ((mirror & 1) != 0) {
					sx = w - 1 - sx;
				}
				// The index byte is masked to 0..255, so the palette needs an entry for every
				// index used.
				int argb = palette[this.pattern[row + sx] & 0xFF];
				if (alpha < 255) {
					// For example, palette alpha 255 at alpha 128 gives 255 * 128 / 255 = 128, and
					// the colour bits are kept. At 255 the result would be unchanged, so the step
					// is skipped.
					argb = ((argb >>> 24) * alpha / 255 << 24) | (argb & 0xFFFFFF);
				}
				out[pos + i] = argb;
			}
		}
	}
	
}
