/*
 * Flat-colored polygon drawn as a strip of triangles. update refreshes its pool vertices and
 * extents. addToList appends the face to a list when every vertex has negative depth and its
 * projected bounds overlap the clip area. onUpdate fills each triangle in the face's color.
 */
import java.util.Vector;

public final class TriangleFace extends SharedPolygon {

	private int color;
	
	public TriangleFace(short[] vertices, boolean valid, int color) {
		super(vertices, valid);
		
		layer = 1;
		this.color = color;
		
	}
	
	public final void setup() {}
	
	public final void update() {
		
		this.computeExtents();
		
	}

	public final void addToList(Vector clip, boolean sorted) {
		
		int i = 0;
		boolean visible = false;

		if (this.visible) {

			// the face is skipped as soon as one vertex is not in front of the viewer
			for (; i < this.vertexCount && !visible; i++) {
				// The loop stops at the first vertex whose depth is zero or more.
				visible |= !(depth[this.indices[i]] < 0.0f);
			}

			if (!visible) {
				
				float minX = Float.MAX_VALUE;
				float maxX = Float.MIN_VALUE;
				float minY = Float.MAX_VALUE;
				float maxY = Float.MIN_VALUE;

				short index = 0;

				for (i = 0; i < this.vertexCount; i++) {

					project(index = indices[i]);

					minX = minX > screenX[index] ? screenX[index] : minX;
					maxX = maxX < screenX[index] ? screenX[index] : maxX;
					minY = minY > screenY[index] ? screenY[index] : minY;
					maxY = maxY < screenY[index] ? screenY[index] : maxY;

				}

				// The face is kept only when its projected bounding box overlaps the clip
				// rectangle.
				if (minX < clipRightf && minY < clipBottomf && maxX >= clipXf && maxY >= clipYf) {
					
					if (sorted) {
						// The sort key is computed only when the list will be sorted. It depends
						// on the face center relative to the scale origin.
						this.viewDepth = (this.y - scaleO) * scaleT
								+ ((this.x - scaleN) * -scaleV + (this.z - scaleP) * scaleW) * scaleU;
					}

					clip.addElement(this);
					
				}

			}

		}
		
	}

	public final void onUpdate() {

		directGraphics.setARGBColor(color);
		gfx.setClip(clipX, clipY, clipWidth, clipHeight - 1);

		// Consecutive index triples form a strip. For example, 5 vertices give triangles (0,1,2),
		// (1,2,3) and (2,3,4).
		int length = this.vertexCount - 2;

		for (int j = 0; j < length; j++) {

			short i1 = indices[j];
			short i2 = indices[j + 1];
			short i3 = indices[j + 2];

			int x1 = (int) screenX[i1];
			int y1 = (int) screenY[i1];
			int x2 = (int) screenX[i2];
			int y2 = (int) screenY[i2];
			int x3 = (int) screenX[i3];
			int y3 = (int) screenY[i3];

			gfx.fillTriangle(x1, y1, x2, y2, x3, y3);
			
		}
		
	}

}
