/*
 * Plays a looping loading animation. The constructor reads the piece layout and the sprite frames
 * from a resource. run repaints through midlet.render at a fixed delay and advances the frame
 * counter, and draw paints every piece at its own offset in the frames. releaseResources stops the
 * run loop and drops the images; draw and releaseResources are synchronized, so they do not
 * interleave.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class LoadingScreen extends GameUtils implements Runnable {
  private long frameDelay;
  private int background;
  private Image[] frames;
  private byte[] layout;
  private int frameIndex = 0;
  private int originX;
  private int originY;
  private int width;
  private int height;
  private int frameCount;
  private volatile boolean running;
  private boolean failed;

  public LoadingScreen(long frameDelay, int background) {
    try {
      this.frameDelay = frameDelay;
      this.background = background;
      DataInputStream stream = new DataInputStream(openResource("loading.bin"));
      this.width = stream.readUnsignedByte();
      this.height = stream.readUnsignedByte();
      this.layout = (byte[]) readArray(0, 0, stream);
      loadTileData(stream);
      stream.close();
      System.gc();
      this.frameCount = spriteCount;
      this.frames = new Image[this.frameCount];
      for (int index = 0; index < this.frameCount; ++index) {
        this.frames[index] = buildSpriteFrame(0, index);
      }
      // The frames are now built as images, so the tile data is released before the animation
      // starts.
      releaseTileData();
      // centered on a 240x320 screen
      this.originX = 120 - (this.width >> 1);
      this.originY = 160 - (this.height >> 1);
      this.failed = false;
      // Set here rather than in run, so a stop that comes before the thread runs still ends it.
      this.running = true;
    } catch (Exception e) {
      this.releaseResources();
      // run checks this flag and returns at once, so a failed load never paints.
      this.failed = true;
    }
  }

  public final void run() {
    if (!this.failed) {
      while (this.running) {
        try {
          midlet.render();
          Thread.sleep(this.frameDelay);
          // The counter is never wrapped here; draw takes it modulo frameCount.
          ++this.frameIndex;
        } catch (Exception e) {
        }
      }

    }
  }

  public final synchronized void draw(boolean clearScreen) {
    try {
      // True repaints the whole 240x320 screen in the background colour; false only marks the
      // animation box for repaint.
      if (clearScreen) {
        gfx.setColor(this.background);
        resetClip(gfx);
        gfx.fillRect(0, 0, 240, 320);
      } else {
        midlet.markDirty(this.originX, this.originY, this.originX + this.width, this.originY + this.height);
      }

      gfx.setClip(this.originX, this.originY, this.width, this.height);
      // layout holds (x, y) offset pairs, one per animated piece
      for (int index = this.layout.length - 1; index > 0; index -= 2) {
        // Each piece shows a frame shifted by its pair number, which staggers the pieces. With a
        // 6-byte layout the loop visits 5, 3 and 1, so pieces 2, 1 and 0 show frames frameIndex +
        // 2, + 1 and + 0, modulo frameCount.
        gfx.drawImage(this.frames[(this.frameIndex + (index >> 1)) % this.frameCount], this.originX + this.layout[index - 1], this.originY + this.layout[index], 20);
      }

    } catch (Exception e) {
    }
  }

  public final synchronized void releaseResources() {
    try {
      this.frames = null;
      this.layout = null;
      this.running = false;
      System.gc();
    } catch (Exception e) {
    }
  }
}
