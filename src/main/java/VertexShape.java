// Abstract base shape with vertex array and computed bounding box
public abstract class VertexShape extends SceneNode {

    public int vertexCount;
    public short[] vertices;

    public VertexShape() {
    }

    // Constructor with vertex array (three coordinates per vertex)
    public VertexShape(short[] coords) {
        this.vertices = coords;
        // Any trailing one or two coordinates that do not form a full vertex are ignored.
        this.vertexCount = coords.length / 3;
    }

    // Compute bounding box extents and center point from vertex array
    protected void computeExtents() {
        float minX;
        // Requires at least one vertex; an empty array throws.
        float maxX = minX = (float) this.vertices[0];
        float minY;
        float maxY = minY = (float) this.vertices[1];
        float minZ;
        float maxZ = minZ = (float) this.vertices[2];
        int len = this.vertexCount * 3;
        int i = 3;
        while (i < len) {
            float cx = (float) this.vertices[i++];
            float cy = (float) this.vertices[i++];
            float cz = (float) this.vertices[i++];
            minX = cx > minX ? minX : cx;
            minY = cy > minY ? minY : cy;
            minZ = cz > minZ ? minZ : cz;
            maxX = cx < maxX ? maxX : cx;
            maxY = cy < maxY ? maxY : cy;
            maxZ = cz < maxZ ? maxZ : cz;
        }
        // Position becomes the box centre and the extents are half sizes; for x between 2 and 10,
        // x = 6 and extentX = 4.
        this.x = (maxX + minX) / 2.0F;
        this.y = (maxY + minY) / 2.0F;
        this.z = (maxZ + minZ) / 2.0F;
        this.extentX = maxX - this.x;
        this.extentY = maxY - this.y;
        this.extentZ = maxZ - this.z;
    }

    // Release vertex array and call base class cleanup
    public void release() {
        this.vertices = null;
        super.release();
    }
}
