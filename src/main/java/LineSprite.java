/*
 * Draws one coloured line between the first two vertex indices of a shared polygon. addToList
 * queues it only when both endpoints have negative depth and their projected bounding box overlaps
 * the clip area, and onUpdate then draws between those two projected points.
 */
import java.util.Vector;

public final class LineSprite
    extends SharedPolygon {

  private int color;

  public LineSprite(short[] vertices, int color) {
    super(vertices, false);
    this.layer = 1;
    this.color = color;
  }

  public final void setup() {}

  public final void update() {
    computeExtents();
  }

  public final void addToList(Vector vector, boolean computeDepth) {
    if (this.visible) {
      short start = this.indices[0];
      short end = this.indices[1];
      // Both endpoints need negative depth; if either does not, the whole line is skipped rather
      // than clipped.
      if (LineSprite.depth[start] < 0.0F && LineSprite.depth[end] < 0.0F) {
        project(start);
        project(end);
        float minX = screenX[end] > screenX[start] ? screenX[start] :
            screenX[end];
        float maxX = screenX[end] < screenX[start] ? screenX[start] :
            screenX[end];
        float minY = screenY[end] > screenY[start] ? screenY[start] :
            screenY[end];
        float maxY = screenY[end] < screenY[start] ? screenY[start] :
            screenY[end];
        // Left and top clip edges are inclusive, right and bottom exclusive.
        if (minX < clipRightf
            && minY < clipBottomf && maxX >= clipXf && maxY >= clipYf) {
          if (computeDepth) {
            // Depth comes from the object's own position, not from the endpoints.
            this.viewDepth
                = (this.y - scaleO) * scaleT + (-(this.x - scaleN) * scaleV + (this.z - scaleP) * scaleW) *
                scaleU;
          }
          vector.addElement(this);
        }
      }
    }
  }

  public final void onUpdate() {
    directGraphics.setARGBColor(this.color);
    gfx.setClip(clipX, clipY, clipWidth, clipHeight - 1);
    short start = this.indices[0];
    short end = this.indices[1];
    gfx.drawLine( (int) screenX[start],
                        (int) screenY[start],
                        (int) screenX[end],
                        (int) screenY[end]);
  }
}
