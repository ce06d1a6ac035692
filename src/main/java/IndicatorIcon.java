/**
 * A 12-pixel square arrow that, only while flagBit3 is non-zero, paints the index-th 12-pixel
 * slice of image 10 by shifting the image left under the clip.
 */
public final class IndicatorIcon extends Widget {
   private int index; // 0=left, 1=right, 2=up, 3=down

   public IndicatorIcon(ManagerScreen manager, int x, int y, int index) {
      super(manager, -1);
      this.bounds.set(x, y, x + 12, y + 12);
      this.index = index;
   }

   public final int update() {
      return -1;
   }

   public final void paint() {
      if(this.flagBit3 != 0) {
         this.bounds.applyClip(gfx);
         gfx.drawImage(loadImage(10), this.bounds.left - this.index * 12, this.bounds.top, 20);
      }
   }
}
