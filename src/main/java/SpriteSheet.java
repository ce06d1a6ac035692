/*
 * Parses a sprite sheet resource and keeps it in a DataBlock slot. The constructor reads size,
 * pixel format and mode, then either palette pairs (mode 3) or tint parameter rows, the per-image
 * and per-region tables, and a packed pixel buffer. When mode 3 has palettes, or mode is 6, it
 * decodes every image with encodePng, once per palette or once plain plus once per tint row
 * through AlphaBlend, and then drops the raw data. drawFrame maps a frame to a region through the
 * inherited indices and flags and draws that part of the decoded image.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
    extends DataBlock {

  int width;
  int height;
  private byte pixelFormat;
  private byte mode;
  private byte[][][] frameData;
  private int frameCount;
  private int[][] tintParams;
  private int frameTotal;
  private int[] offsets;
  private byte[] pixels;
  private Image[][] frameImages;
  private byte[] imageIndex;
  private int[] regionWidth;
  private int[] regionHeight;
  private int[] regionOffsetX;
  private int[] regionOffsetY;
  private int[] regionX;
  private int[] regionY;
  private short[] regionXData;
  private short[] regionYData;

  /**
   * Any failure, checked or not, escapes as thrown by rethrow$, without a throws clause.
   */
  public static void loadSprite(int index, String path) {
    try {
      DataInputStream stream = new DataInputStream(openResource(path));
      instances[index] = new SpriteSheet(stream);
      stream.close();
      System.gc();
    }
    catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }

  private SpriteSheet(DataInputStream stream) throws IOException {
    // Reads must follow the file's field order exactly.
    super(stream);
    this.width = stream.readUnsignedByte();
    this.height = stream.readUnsignedByte();
    this.pixelFormat = stream.readByte();
    this.mode = stream.readByte();
    if (this.mode == 3) {
      int paletteCount;
      // A count of zero leaves frameData null, so nothing is decoded.
      if ( (paletteCount = stream.readUnsignedShort()) > 0) {
        this.frameData = new byte[paletteCount][][];
        for (int i = 0; i < paletteCount; i++) {
          // Each entry is a pair: element 0 and element 1 go to encodePng as the two palettes.
          this.frameData[i] = (byte[][]) (byte[][]) readArray(2,
              0  /* byte[][]*/, stream);
        }
      }
    }
    else {
      this.tintParams = (int[][]) (int[][]) readArray(2, 2
  /* int[][]*/, stream);
      // Rows of at least nine ints, one row per tinted variant; when absent, frameCount stays 0.
      if (this.tintParams != null) {
        this.frameCount = this.tintParams.length;
      }
    }
    this.regionXData = (short[]) (short[]) readArray(0,
        1  /* short[]*/, stream);
    this.regionYData = (short[]) (short[]) readArray(0,
        1  /* short[]*/, stream);
    this.offsets = (int[]) (int[]) readArray(0,
        2  /* int[]*/, stream);
    this.pixels = (byte[]) (byte[]) readArrayOfType(0, 0
  /* byte[]*/, 2, stream);
    // One image per regionXData entry; regionXData and regionYData give its size, and its bytes
    // run from offsets[i] to offsets[i+1], so offsets {0, 120, 300} describe images of 120 and 180
    // bytes.
    this.frameTotal = this.regionXData.length;
    this.imageIndex = (byte[]) (byte[]) readArray(0, 0
  /* byte[]*/, stream);
    byte[] widthBytes = (byte[]) (byte[]) readArray(0, 0
  /* byte[]*/, stream);
    byte[] heightBytes = (byte[]) (byte[]) readArray(0, 0
  /* byte[]*/, stream);
    byte[] offsetYBytes = (byte[]) (byte[]) readArray(0, 0
  /* byte[]*/, stream);
    byte[] offsetXBytes = (byte[]) (byte[]) readArray(0, 0
  /* byte[]*/, stream);
    short[] xValues = (short[]) (short[]) readArray(0, 1
  /* short[]*/, stream);
    short[] yValues = (short[]) (short[]) readArray(0, 1
  /* short[]*/, stream);
    int length = widthBytes.length;
    this.regionWidth = new int[length];
    this.regionHeight = new int[length];
    this.regionOffsetY = new int[length];
    this.regionOffsetX = new int[length];
    this.regionX = new int[length];
    this.regionY = new int[length];
    // Bytes are masked to 0..255 and shorts to 0..65535.
    for (int i = 0; i < length; i++) {
      this.regionWidth[i] = widthBytes[i] & 0xff;
      this.regionHeight[i] = heightBytes[i] & 0xff;
      this.regionOffsetY[i] = offsetYBytes[i] & 0xff;
      this.regionOffsetX[i] = offsetXBytes[i] & 0xff;
      this.regionX[i] = xValues[i] & 0xffff;
      this.regionY[i] = yValues[i] & 0xffff;
    }
    // Other modes without palettes keep the raw data and leave frameImages null.
    if (this.frameData != null || this.mode == 6) {
      SpriteSheet sheet = this;
      if (sheet.mode == 3) {
        int paletteCount = sheet.frameData.length;
        sheet.frameImages = new Image[paletteCount][sheet.frameTotal];
        for (int i = 0; i < paletteCount; i++) {
          for (int frame = 0; frame < sheet.frameTotal; frame++) {
            sheet.frameImages[i][frame] = encodePng(sheet.regionXData[frame],
                sheet.regionYData[frame],
                sheet.pixelFormat,
                sheet.mode, sheet.frameData[i][0],
                sheet.frameData[i][1],
                sheet.pixels, sheet.offsets[frame],
                sheet.offsets[frame + 1] - sheet.offsets[frame]);
          }
        }
      }
      else {
        // Row 0 holds untinted images; row i+1 holds them tinted by tintParams[i].
        sheet.frameImages = new Image[sheet.frameCount + 1][sheet.frameTotal];
        for (int i = 0; i < sheet.frameTotal; i++) {
          sheet.frameImages[0][i] = encodePng(sheet.regionXData[i],
              sheet.regionYData[i],
              sheet.pixelFormat,
              sheet.mode, null, null, sheet.pixels, sheet.offsets[i],
              sheet.offsets[i + 1] - sheet.offsets[i]);
        }
        for (int i = 0; i < sheet.frameCount; i++) {
          int[] params = sheet.tintParams[i];
          for (int frame = 0; frame < sheet.frameTotal; frame++) {
            sheet.frameImages[i + 1][frame]
                = new AlphaBlend(params[0],
                                         params[1], params[2], params[3],
                                         params[4], params[5], params[6],
                                         params[7], params[8]).apply(encodePng(
                sheet.regionXData[frame],
                sheet.regionYData[frame],
                sheet.pixelFormat,
                sheet.mode, null, null,
                sheet.pixels, sheet.offsets[frame],
                sheet.offsets[frame + 1] - sheet.offsets[frame]));
          }
        }
      }
      // Only the decoded images, imageIndex and the region tables are kept after this.
      sheet.frameData = null;
      sheet.offsets = null;
      sheet.pixels = null;
      sheet.regionXData = null;
      sheet.regionYData = null;
      sheet.tintParams = null;
      System.gc();
    }
  }

  /**
   * Flag bit 0 mirrors horizontally, measuring the offset from the right of the width box; bit 1
   * does the same vertically. Width 32, region width 10 and offset 4 give dx = x + 4, or x + 18
   * when mirrored. regionOffsetY moves x and regionOffsetX moves y.
   */
  public final void drawFrame(float posX, float posY, int frame, int variant,
                                   Graphics graphics) {
    int x = (int) posX;
    int y = (int) posY;
    short region = this.indices[frame];
    byte flags = this.flags[frame];
    int w = this.regionWidth[region];
    int h = this.regionHeight[region];
    int dx;
    if ( (flags & 1) == 0) {
      dx = x + this.regionOffsetY[region];
    }
    else {
      dx = x + (this.width - w - this.regionOffsetY[region]);
    }
    int dy;
    if ( (flags & 2) == 0) {
      dy = y + this.regionOffsetX[region];
    }
    else {
      dy = y + (this.height - h - this.regionOffsetX[region]);
    }
    // variant picks the palette slot (mode 3) or the tint slot (0 untinted).
    graphics.drawRegion(this.frameImages[variant][this.imageIndex[region]],
                        this.regionX[region], this.regionY[region], w, h, sliceOrder[flags],
                        dx, dy, 20);
  }

  /**
   * Takes index as a region number directly, without the indices table, and crops from row 0: the
   * untinted images, or the first palette in mode 3. Needs decoded images.
   */
  public final Image
      createFrameImage(int index) {
    int region = index;
    SpriteSheet sheet = this;
    return cropImage(frameImages[0][sheet.imageIndex[region]],
                             sheet.regionX[region], sheet.regionY[region],
                             sheet.regionWidth[region], sheet.regionHeight[region]);
  }

  /**
   * The unchecked cast to T lets a checked exception be thrown without being declared; it never
   * returns, and the return type only lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
