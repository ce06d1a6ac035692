/*
 * Places a sprite-set image in the scene: addToList turns the position into camera-relative
 * offsets with the shared scale values, and only when the resulting depth is negative computes
 * screen position, size and a direction index and queues the object. onUpdate then draws the frame
 * given by the renderer's current value plus that direction index, with the object's palette row
 * and alpha.
 */
import java.util.Vector;

public class ProjectedSprite
    extends SceneObject {

  SpriteSet model;
  private float deltaX;
  private float deltaY;
  private float deltaZ;
  private float viewX;
  private float viewY;
  protected float viewScale;

  public ProjectedSprite(int modelIndex, int id, float startX, float startY, int flags) {
    super(id, startX, startY, flags);
    this.model = (SpriteSet) DataBlock.instances[modelIndex];
  }

  public final void update() {}

  public void setup() {}

  public final void onStep() {}

  public final void onStart() {}

  public void reset() {}

  public final void addToList(Vector vector, boolean computeDepth) {
    if (this.visible) {
      this.deltaX = this.x - scaleN;
      float dz = this.y - scaleO;
      this.deltaY = this.z - scaleP;
      this.deltaZ = -this.deltaX * scaleV + this.deltaY * scaleW;
      this.viewDepth = dz * scaleT + this.deltaZ * scaleU;
      // At zero or positive depth nothing is projected or queued and the earlier screen values
      // remain.
      if (this.viewDepth < 0.0F) {
        this.viewX = this.deltaX * scaleW + this.deltaY * scaleV + radius;
        this.viewY = dz * scaleU - this.deltaZ * scaleT + depth;
        this.sideStep = scaleQ - scaleS * this.viewX / this.viewDepth;
        this.phase = scaleR + scaleS * this.viewY / this.viewDepth;
        // The size grows as depth nears zero; the minus sign offsets the negative depth.
        this.viewScale = -(scaleS * 3.0F / this.viewDepth);
        // pick the sprite direction from the heading relative to the camera
        this.sides = (int) ( (scale + step + 360.0F -
                              atan2Degrees(this.deltaX, this.deltaY) + 90.0F) / doubleStep) %
            segments;
        // A null vector still updates the projection fields without queueing.
        if (vector != null) {
          vector.addElement(this);
        }
      }
    }
  }

  public void onUpdate() {
    applyClip();
    this.model.drawFrame(this.sideStep, this.phase, this.viewScale,
                          this.renderer.currentValue() + this.sides,
                          this.model.table[this.paletteRow],
                          this.alpha, gfx);
  }
}
