/*
 * Shows one half of an icon in a strip at y 300 to 320, at x 240 - halfWidth for layer 0 and x 0
 * otherwise, switches to the other half while the matching soft key is held, and reports the key's
 * release through update.
 */
import javax.microedition.lcdui.Image;

public final class Indicator extends Widget {
   private boolean active = false;
   private Image icon;
   private int halfWidth;

   public Indicator(ManagerScreen screen, int layer, Image icon) {
      super(screen, layer);
      this.icon = icon;
      this.halfWidth = this.icon.getWidth() >> 1;
      int startX = 0;
      if(this.layer == 0) {
         startX = 240 - this.halfWidth;
      }

      // The region is half the icon wide, so the clip shows one half; paint's shift by halfWidth
      // brings in the other.
      this.bounds.union(startX, 300, startX + this.halfWidth, 320);
      this.screen.elements.addElement(this);
   }

   public final void paint() {
      int x = this.bounds.left;
      if(this.active) {
         x -= this.halfWidth;
      }

      this.bounds.applyClip(gfx);
      // 20 is Graphics.TOP | LEFT, so bounds.top and x give the icon's top-left corner.
      gfx.drawImage(this.icon, x, this.bounds.top, 20);
   }

   /**
    * Returns this layer once the held key is let go, otherwise -1; dirty marks the change for
    * repainting.
    */
   public final int update() {
      if(this.visible) {
         boolean menuFlag = GameMidlet.rightSoftHeld;
         if(this.layer == 0) {
            menuFlag = GameMidlet.leftSoftHeld;
         }

         if(this.active != menuFlag) {
            this.active = menuFlag;
            this.dirty = true;
            if(!this.active) {
               return this.layer;
            }
         }
      }

      return -1;
   }
}
