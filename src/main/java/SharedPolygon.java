/**
 * Polygon whose vertices live in static shared arrays. The constructor adds each vertex to the
 * pool, reusing an entry with equal coordinates whose valid flag is false, and records pool
 * positions in indices. release removes the entries this polygon added and shifts later polygons
 * down. project caches screen coordinates per entry through the projected flags. The static arrays
 * and instances must be allocated, and vertexCount2 and count set, before any polygon is built.
 */
public abstract class SharedPolygon extends VertexShape  {

	short[] indices = new short[vertexCount];

	/**
	 * Captured before the constructor appends its vertices, so entries base up to mark are the
	 * ones this polygon added.
	 */
	private int base = vertexCount2;
	private int mark;
	private int slot;

	static boolean valid[];
	
	static float vertexX[];
	static float vertexY[];
	static float vertexZ[];
	
	static float viewX[];
	static float viewY[];
	static float depth[];
	
	static float screenX[];
	static float screenY[];

	static boolean projected[];

	static int vertexCount2;
	static int count;
	static SharedPolygon[] instances;

	public static void releaseGraphicsResources() {
		valid = null;
		vertexX = null;
		vertexY = null;
		vertexZ = null;
		viewX = null;
		viewY = null;
		depth = null;
		screenX = null;
		screenY = null;
		projected = null;
		instances = null;
		System.gc();
	}

	public static void project(int i) {

		if (projected[i]) {
			return;
		}

		projected[i] = true;
		// Screen position is a perspective divide of the view coordinates by depth, offset by
		// scaleQ and scaleR.
		screenX[i] = scaleQ - scaleS * viewX[i] / depth[i];
		screenY[i] = scaleR + scaleS * viewY[i] / depth[i];

	}

	public SharedPolygon(short[] sourceVertices, boolean isValid) {
		super(sourceVertices);
		
		int destIndex = 0;
		int srcIndex = 0;

		for (int i = 0; i < vertexCount; i++, srcIndex += 3) {

			int localIndex;

			// reuse a shared vertex with the same coordinates where one exists
			for (localIndex = 0; localIndex < vertexCount2; localIndex++) {
				// Coordinates match only when all three are equal and the entry is not flagged
				// valid. A repeated vertex within the same polygon also reuses its earlier entry.
				if (!valid[localIndex] && vertices[srcIndex] == vertexX[localIndex] && vertices[srcIndex + 1] == vertexY[localIndex]
						&& vertices[srcIndex + 2] == vertexZ[localIndex]) {
					indices[destIndex++] = (short) localIndex;
					break;
				}
			}

			// The search ran to the end without a match, so the vertex is appended as a new entry.
			if (localIndex == vertexCount2) {

				valid[vertexCount2] = isValid;
				vertexX[vertexCount2] = vertices[srcIndex];
				vertexY[vertexCount2] = vertices[srcIndex + 1];
				vertexZ[vertexCount2] = vertices[srcIndex + 2];
				indices[destIndex++] = (short) vertexCount2++;

			}

		}

		mark = vertexCount2;
		slot = count++;
		instances[slot] = this;
	}

	public final void release() {
		int size;

		if ((size = vertexCount2 - mark) > 0) {
			System.arraycopy(vertexX, mark, vertexX, base, size);
			System.arraycopy(vertexY, mark, vertexY, base, size);
			System.arraycopy(vertexZ, mark, vertexZ, base, size);
			System.arraycopy(valid, mark, valid, base, size);
		}

		// vertexOffset is the number of entries this polygon added. For example, with base 10,
		// mark 14 and vertexCount2 20, entries 14 to 19 move to 10 to 15 and vertexCount2 becomes
		// 16.
		int vertexOffset = mark - base;
		vertexCount2 -= vertexOffset;

		if ((size = count - slot - 1) > 0) {
			System.arraycopy(SharedPolygon.instances, slot + 1, SharedPolygon.instances, slot, size);
		}

		count--;

		// Later instances move down one slot, and their vertex ranges and their indices at or past
		// base shift down by the removed count.
		for (int i = slot; i < count; i++) {

			SharedPolygon polygon = SharedPolygon.instances[i];
			// Indices below the released base point at entries of earlier polygons and stay
			// unchanged.
			int offset = base;

			--polygon.slot;
			polygon.base -= vertexOffset;
			polygon.mark -= vertexOffset;

			for (int j = 0; j < polygon.vertexCount; j++) {

				if (polygon.indices[j] >= offset) {
					polygon.indices[j] -= vertexOffset;
				}

			}

		}

		indices = null;
		super.release();
	}

	protected final void computeExtents() {

		int offset;
		int index = (offset = vertexCount - 1) * 3;
		// The last vertex seeds the minimum and maximum, and the loop walks the rest backwards.
		// Each vertex is also written into its pool entry.
		short localIndex = this.indices[offset--];

		float minX = vertexX[localIndex] = vertices[index];
		float maxX = minX;
		float minY = vertexY[localIndex] = vertices[index + 1];
		float maxY = vertexY[localIndex];
		float minZ = vertexZ[localIndex] = vertices[index + 2];
		float maxZ = minZ;

		index -= 3;
		
		for (; offset >= 0; offset--, index -= 3) {

			float v1;
			float v2;
			float v3;
	
			localIndex = indices[offset];
	
			vertexX[localIndex] = v1 = vertices[index];
			vertexY[localIndex] = v2 = vertices[index + 1];
			vertexZ[localIndex] = v3 = vertices[index + 2];
	
			minX = v1 > minX ? minX : v1;
			minY = v2 > minY ? minY : v2;
			minZ = v3 > minZ ? minZ : v3;
	
			maxX = v1 < maxX ? maxX : v1;
			maxY = v2 < maxY ? maxY : v2;
			maxZ = v3 < maxZ ? maxZ : v3;

		}

		// Center and half-size come from the bounds. For example, X from 2 to 8 gives x 5 and
		// extentX 3.
		this.x = (maxX + minX) / 2.0f;
		this.y = (maxY + minY) / 2.0f;
		this.z = (maxZ + minZ) / 2.0f;

		this.extentX = maxX - this.x;
		this.extentY = maxY - this.y;
		this.extentZ = maxZ - this.z;

	}

}
