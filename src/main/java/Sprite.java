/*
 * Projects the position relative to the scaleN, scaleO and scaleP values in addToList, then
 * onUpdate draws one frame of an IndexedSprite sheet, chosen by projected size, animation value
 * and viewing side.
 */
import java.util.Vector;

public class Sprite extends IndexedSprite {
   private int maxFrames;
   private int frameStride;
   private float frameDuration;

   private float drawOffsetX;
   private float drawOffsetY;
   private float relX;
   private float relZ;
   private float viewX;
   private float projectX;
   private float projectY;
   private float depthScale;

   public Sprite(int spriteIndex, float f, int frameStride) {
      super(spriteIndex, f);
      this.maxFrames = 10;
      this.frameStride = frameStride;
      // One size step is 1/11, so the frame is depthScale * 11 capped at maxFrames 10; depthScale
      // 0.5 gives 5 and frame index 5 * frameStride plus the animator value plus sides.
      this.frameDuration = 1.0F / (float)(this.maxFrames + 1);
      // Centres the image on the projected point: width 16 gives -7.5.
      this.drawOffsetX = -(this.sprite.width / 2.0F) + 0.5F;
      this.drawOffsetY = -(this.sprite.height / 2.0F) + 0.5F;
   }

   public final void update() {
   }

   public void setup() {
   }

   public final void onStep() {
   }

   public final void onStart() {
   }

   /**
    * Nothing is computed unless visible, and only a negative viewDepth is projected; list may be
    * null, which Ball's trail uses to project without collecting.
    */
   public final void addToList(Vector list, boolean flag) {
      if(this.visible) {
         this.relX = this.x - this.scaleN;
         float relY = this.y - this.scaleO;
         this.relZ = this.z - this.scaleP;
         this.viewX = -this.relX * this.scaleV + this.relZ * this.scaleW;
         this.viewDepth = relY * this.scaleT + this.viewX * this.scaleU;
         if(this.viewDepth < 0.0F) {
            this.projectX = this.relX * this.scaleW + this.relZ * this.scaleV + this.radius;
            this.projectY = relY * this.scaleU - this.viewX * this.scaleT + this.depth;
            this.sideStep = this.scaleQ - this.scaleS * this.projectX / this.viewDepth;
            this.phase = this.scaleR + this.scaleS * this.projectY / this.viewDepth;
            // viewDepth is negative here, so the sign of depthScale follows scaleS; a negative
            // frame makes onUpdate skip drawing.
            this.depthScale = -(this.scaleS * 3.0F / this.viewDepth);
            // sides picks the facing column from the heading, step and the angle to the point,
            // divided by doubleStep and wrapped by segments.
            this.sides = (int)((this.scale + this.step + 360.0F - atan2Degrees(this.relX, this.relZ) + 90.0F) / this.doubleStep % (float)this.segments);
            if(list != null) {
               list.addElement(this);
            }
         }
      }
   }

   public final void onUpdate() {
      int frame = (int)(this.depthScale / this.frameDuration);
      if(frame >= 0) {
         applyClip();
         this.sprite.drawFrame(this.sideStep + this.drawOffsetX, this.phase + this.drawOffsetY, (frame > this.maxFrames?this.maxFrames:frame) * this.frameStride + this.renderer.currentValue() + this.sides, 0, gfx);
      }
   }
}
