import java.util.Vector;

public class ProjectedSprite
    extends SceneObject {

  Renderer model;
  private float deltaX;
  private float deltaY;
  private float deltaZ;
  private float viewX;
  private float viewY;
  protected float viewScale;

  public ProjectedSprite(int modelIndex, int id, float startX, float startY, int flags) {
    super(id, startX, startY, flags);
    this.model = (Renderer) DataBlock.instances[modelIndex];
  }

  public final void tick() {}

  public void prepare() {}

  public final void onRemove() {}

  public void reset() {}

  /**
   * Negative viewDepth means in front of the camera; only then is the sprite projected and, when a
   * vector is given, queued.
   */
  public final void collect(Vector vector, boolean computeDepth) {
    if (this.visible) {
      this.deltaX = this.posX - camX;
      float dz = this.posZ - camZ;
      this.deltaY = this.posY - camY;
      this.deltaZ = -this.deltaX * axisRightX + this.deltaY * axisUpW;
      this.viewDepth = dz * axisForwardZ + this.deltaZ * axisForwardY;
      if (this.viewDepth < 0.0F) {
        this.viewX = this.deltaX * axisUpW + this.deltaY * axisRightX + offsetX;
        this.viewY = dz * axisForwardY - this.deltaZ * axisForwardZ + offsetY;
        this.projX = centerX - focal * this.viewX / this.viewDepth;
        this.projY = centerY + focal * this.viewY / this.viewDepth;
        // The scale grows as the sprite gets nearer, since viewDepth is negative and approaches
        // zero.
        this.viewScale = -(focal * 3.0F / this.viewDepth);
        // pick the sprite direction from the heading relative to the camera
        this.sides = (int) ( (heading + angleOffset + 360.0F -
                              angleOf(this.deltaX, this.deltaY) + 90.0F) / angleStep) %
            sideCount;
        if (vector != null) {
          vector.addElement(this);
        }
      }
    }
  }

  public void draw() {
    project();
    this.model.draw(this.projX, this.projY, this.viewScale,
                          this.renderer.currentFrame() + this.sides,
                          this.model.frameMap[this.frameIndex],
                          this.alpha, gfx);
  }
}
