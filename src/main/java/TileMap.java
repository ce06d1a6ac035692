import java.io.DataInputStream;
import java.io.IOException;

/**
 * Tile resource data read from a stream.
 */

public class TileMap extends DataBlock {
	
	
	protected static byte[] paletteR;
	protected static byte[] paletteG;
	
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
	
	public TileMap(DataInputStream input) throws IOException {
		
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
		this.pattern = (byte[])readPackedArray(0, 0, 2, input);
		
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
	
}
