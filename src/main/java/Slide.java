/**
 * Moves a Tween from its position at construction toward a target point along a straight line. The
 * constructor works out the direction, the distance and a per-call progress step. Each call to
 * step places the target at the start plus distance times the caller's t along that direction, and
 * counts progress toward angleSpan. Once progress has reached angleSpan, the next call to step
 * sets finished.
 */
public final class Slide extends GameUtils {
  int steps = 1;
  public boolean finished;
  Tween target;
  private float startX;
  private float startY;
  float targetX;
  float targetY;
  private float sinAngle;
  private float cosAngle;
  private float distance;
  float progress;
  private float angleSpan;
  private float angleStep;
  float stepX;
  float stepY;
  int duration;

  public Slide(Tween target, float targetX, float targetY, float frames) {
    this.target = target;
    this.startX = this.target.posX;
    this.startY = this.target.posY;
    this.targetX = targetX;
    this.targetY = targetY;
    this.finished = false;
    float deltaX = this.targetX - this.startX;
    float deltaY = this.targetY - this.startY;
    this.angleSpan = 0.0F;
    // steps is 1 at this point, so the case 1 branch runs and angleSpan ends at 90.
    switch (this.steps) {
      case 0:
        this.stepX = deltaX / frames;
        this.stepY = deltaY / frames;
        this.duration = 20;
      default:
        break;
      case 3:
        this.angleSpan = 90.0F;
      case 1:
      case 2:
        // degrees to radians
        float angle = atan2Degrees(deltaX, deltaY) * 0.017453292F;
        this.sinAngle = (float) Math.sin(angle);
        this.cosAngle = (float) Math.cos(angle);
        this.distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        this.progress = 0.0F;
        this.angleSpan += 90.0F;
        // For example, 3 frames give 30 per step: progress goes 30, 60, 90, and the fourth step
        // sets finished.
        this.angleStep = this.angleSpan / frames;
    }

  }

  final void step(float t) {
    if (this.progress == this.angleSpan) {
      this.finished = true;
    } else {
      this.progress += this.angleStep;
      this.progress = this.progress > this.angleSpan ? this.angleSpan : this.progress;
      // Position depends only on t; progress only decides when the slide is finished.
      this.target.posX = this.startX + this.distance * this.cosAngle * t;
      this.target.posY = this.startY - this.distance * this.sinAngle * t;
    }
  }
}
