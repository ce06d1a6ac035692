/*
 * Draws a four-vertex quad as a wire grid of perspective-correct lines. addToList adds the quad to
 * depthFaces only when all four vertices have negative depth and their projected bounding box
 * overlaps the clip rectangle, optionally computing viewDepth first. onUpdate then draws the edge
 * from vertex 0 to 2 plus stepsA lines swept toward edge 1–3, and the edge from 0 to 1 plus stepsB
 * lines swept toward edge 2–3. Each of these lines is interpolated in view space before
 * projection.
 */
import java.util.Vector;

public final
class Segment extends SharedPolygon {

	private int color;
	private int stepsA;
	private int stepsB;

	public Segment( short[] indices, int color, int stepsA, int stepsB ) {
		super( indices, false );
		layer = 1;
		this.color = color;
		this.stepsA = stepsA;
		this.stepsB = stepsB;
	}

	public final void setup() {
	}

	public final void update() {
		computeExtents();
	}

	public final void addToList( Vector depthFaces, boolean computeDepth ) {
		if ( visible ) {
			short vertexIdx0 = indices[ 0 ];
			short vertexIdx1 = indices[ 1 ];
			short vertexIdx2 = indices[ 2 ];
			short vertexIdx3 = indices[ 3 ];
			// A single vertex with depth zero or above rejects the whole quad before any
			// projection.
			if ( depth[ vertexIdx0 ] < 0.0f &&
			     depth[ vertexIdx1 ] < 0.0f &&
			     depth[ vertexIdx2 ] < 0.0f &&
			     depth[ vertexIdx3 ] < 0.0f ) {
				project( vertexIdx0 );
				project( vertexIdx1 );
				project( vertexIdx2 );
				project( vertexIdx3 );
				float faceXmin = screenX[ vertexIdx1 ] > screenX[ vertexIdx0 ] ? screenX[ vertexIdx0 ] : screenX[ vertexIdx1 ];
				float faceXmax = screenX[ vertexIdx1 ] < screenX[ vertexIdx0 ] ? screenX[ vertexIdx0 ] : screenX[ vertexIdx1 ];
				float faceYmin = screenY[ vertexIdx1 ] > screenY[ vertexIdx0 ] ? screenY[ vertexIdx0 ] : screenY[ vertexIdx1 ];
				float faceYmax = screenY[ vertexIdx1 ] < screenY[ vertexIdx0 ] ? screenY[ vertexIdx0 ] : screenY[ vertexIdx1 ];
				float faceB01 = screenX[ vertexIdx3 ] > screenX[ vertexIdx2 ] ? screenX[ vertexIdx2 ] : screenX[ vertexIdx3 ];
				float faceB02 = screenX[ vertexIdx3 ] < screenX[ vertexIdx2 ] ? screenX[ vertexIdx2 ] : screenX[ vertexIdx3 ];
				float faceB03 = screenY[ vertexIdx3 ] > screenY[ vertexIdx2 ] ? screenY[ vertexIdx2 ] : screenY[ vertexIdx3 ];
				float faceB04 = screenY[ vertexIdx3 ] < screenY[ vertexIdx2 ] ? screenY[ vertexIdx2 ] : screenY[ vertexIdx3 ];
				// faceB05 to faceB08 merge the min and max of vertices 0–1 with those of vertices
				// 2–3 into the quad's screen bounding box.
				float faceB05 = faceB03 > faceYmin ? faceYmin : faceB03;
				float faceB06 = faceB04 < faceYmax ? faceYmax : faceB04;
				float faceB07 = faceB01 > faceXmin ? faceXmin : faceB01;
				float faceB08 = faceB02 < faceXmax ? faceXmax : faceB02;
				// The box must overlap the half-open clip area [clipXf, clipRightf) by [clipYf,
				// clipBottomf); a box that only touches the right or bottom edge is dropped.
				if ( faceB07 < clipRightf &&
				     faceB05 < clipBottomf &&
				     faceB08 >= clipXf &&
				     faceB06 >= clipYf ) {
					if ( computeDepth ) {
						viewDepth = ( y - scaleO ) * scaleT + ( -( x - scaleN ) * scaleV + ( z - scaleP ) * scaleW ) * scaleU;
					}
					depthFaces.addElement( this );
				}
			}
		}
	}

	public final void onUpdate() {
		directGraphics.setARGBColor( color );
		gfx.setClip( clipX, clipY, clipWidth, clipHeight - 1 );
		short i0 = indices[ 0 ];
		short i1 = indices[ 1 ];
		short i2 = indices[ 2 ];
		short i3 = indices[ 3 ];
		gfx.drawLine( (int) screenX[ i0 ], (int) screenY[ i0 ], (int) screenX[ i2 ], (int) screenY[ i2 ] );
		// Per-step deltas split edges 0→1 and 2→3 into stepsA parts; a stepsA of 0 gives infinite
		// deltas, but the loop then runs zero times, leaving only the direct line.
		drawSteps( ( viewX[ i1 ] - viewX[ i0 ] ) / (float) stepsA, ( viewY[ i1 ] - viewY[ i0 ] ) / (float) stepsA, ( depth[ i1 ] - depth[ i0 ] ) / stepsA, ( viewX[ i3 ] - viewX[ i2 ] ) / (float) stepsA, ( viewY[ i3 ] - viewY[ i2 ] ) / (float) stepsA, ( depth[ i3 ] - depth[ i2 ] ) / stepsA, viewX[ i0 ], viewY[ i0 ], depth[ i0 ], viewX[ i2 ], viewY[ i2 ], depth[ i2 ], stepsA );
		gfx.drawLine( (int) screenX[ i0 ], (int) screenY[ i0 ], (int) screenX[ i1 ], (int) screenY[ i1 ] );
		drawSteps( ( viewX[ i2 ] - viewX[ i0 ] ) / (float) stepsB, ( viewY[ i2 ] - viewY[ i0 ] ) / (float) stepsB, ( depth[ i2 ] - depth[ i0 ] ) / stepsB, ( viewX[ i3 ] - viewX[ i1 ] ) / (float) stepsB, ( viewY[ i3 ] - viewY[ i1 ] ) / (float) stepsB, ( depth[ i3 ] - depth[ i1 ] ) / stepsB, viewX[ i0 ], viewY[ i0 ], depth[ i0 ], viewX[ i1 ], viewY[ i1 ], depth[ i1 ], stepsB );
	}

	private static void drawSteps( float stepX1, float stepY1, float stepZ1, float stepX2, float stepY2, float stepZ2, float startX1, float startY1, float startZ1, float startX2, float startY2, float startZ2, int stepCount ) {
		// Each step adds its increment before drawing, so step stepCount lands on the end vertices
		// and the last line is the far edge; for stepCount 4, lines sit at 1/4, 2/4, 3/4 and 4/4.
		for (int s = 0; s < stepCount; s++ ) {
			startX1 += stepX1;
			startY1 += stepY1;
			startZ1 += stepZ1;
			startX2 += stepX2;
			startY2 += stepY2;
			startZ2 += stepZ2;
			// Interpolating in view space and dividing by depth per endpoint keeps the grid
			// spacing perspective-correct, unlike stepping in screen space.
			float screenX1 = scaleQ - scaleS * startX1 / startZ1;
			float screenY1 = scaleR + scaleS * startY1 / startZ1;
			float screenX2 = scaleQ - scaleS * startX2 / startZ2;
			float screenY2 = scaleR + scaleS * startY2 / startZ2;
			gfx.drawLine( (int) screenX1, (int) screenY1, (int) screenX2, (int) screenY2 );
		}
	}

}
