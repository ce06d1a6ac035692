/*
 * Tile map decoded from a byte array and drawn one layer at a time. reset must run before render.
 * It parses the layer count, then for each layer a type byte, row and column counts, and the tile
 * bytes row by row. render cuts square tiles from a horizontal strip image into a new image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap extends Renderable {
  private byte[] data;
  private byte layerCount;
  private byte[] tileTypes;
  private byte[][][] tiles;
  Image tileImage;
  int tileSize;

  public TileMap(byte[] data) {
    this.data = data;
  }

  public final void reset() {
    int start = 0;
    byte[] bytes = this.data;
    int pos = start + 1;
    this.layerCount = bytes[start];
    this.tileTypes = new byte[this.layerCount];
    this.tiles = new byte[this.layerCount][][];

    for (int layer = 0; layer < this.layerCount; ++layer) {
      this.tileTypes[layer] = bytes[pos++];
      // The row count comes before the column count. For example, bytes 2 and 3 give two rows of
      // three tiles, followed by six tile bytes.
      this.tiles[layer] = new byte[bytes[pos++]][bytes[pos++]];

      for (int row = 0; row < this.tiles[layer].length; ++row) {
        for (int col = 0; col < this.tiles[layer][row].length; ++col) {
          this.tiles[layer][row][col] = bytes[pos++];
        }
      }
    }

  }

  public final void dispose() {
    this.tileImage = null;
    System.gc();
  }

  public final Image render(int layer, Image source) {
    int size = this.tileSize;
    if (source != null) {
      // When a source strip is given, its height sets the tile size. Otherwise tileSize is used.
      size = source.getHeight();
    }

    int rows = this.tiles[layer].length;
    int cols = this.tiles[layer][0].length;
    int height = size * rows;
    int width = size * cols;
    int mirrorY = 0;
    // type 1 layers get a vertically mirrored copy drawn above the original
    switch (this.tileTypes[layer]) {
      case 1:
        // For example, 4 rows of 16 pixels give height 64. The image becomes 128 tall, with the
        // original in the lower half.
        mirrorY = height;
        height *= 2;
        break;
      default:
        break;
    }

    Image result = Image.createImage(width, height);
    Graphics g = result.getGraphics();

    for (int row = 0; row < rows; ++row) {
      for (int col = 0; col < cols; ++col) {
        Image tileSource = source;
        int tile;
        // negative entries refer to the shared tile image
        if ((tile = this.tiles[layer][row][col]) < 0) {
          // Entry -1 selects tile 0 of tileImage and -3 selects tile 2.
          tile = -tile - 1;
          tileSource = this.tileImage;
        }

        int x = col * size;
        int y = row * size;
        // Tile n is read from x = n * size in the strip. Anchor 20 is TOP | LEFT.
        g.drawRegion(tileSource, tile * size, 0, size, size, 0, x, mirrorY + y, 20);
        switch (this.tileTypes[layer]) {
          case 1:
            // The flipped copy of row y lands at mirrorY - y - size, so row 0 sits just above the
            // original and the rows run upward.
            g.drawRegion(tileSource, tile * size, 0, size, size, 1, x, mirrorY - y - size, 20);
          default:
        }
      }
    }

    return result;
  }
}
