/*
 * Builds one textured triangle-strip mesh whose look is picked by packed flag bits, then each
 * frame copies its current vertex positions into an M3G vertex buffer and renders it. Every
 * constructor call indexes the static polygon and compositing modes, so loadStartupData must run
 * before any TileMesh is built. releaseGraphicsResources clears those modes again. update
 * refreshes positions and onUpdate draws through the inherited graphics3D context.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * A single tile mesh: a triangle strip with texture, vertex/index buffers and rendering state.
 */
public final class TileMesh extends VertexShape
{

	/**
	 * Only the first plane is read, indexed by the low byte of the flags, so that byte must be 0
	 * or 1; each pair becomes the level and image filter arguments.
	 */
	private static int[][][] tileIndexTable = {
			{ { 208, 210 },
				{ 208, 210 } },
			{ { 208, 210 },
				{ 209, 209 } },
			{ { 209, 209 },
				{ 209, 209 } } };
	private static PolygonMode[] polygonModes;
	private static CompositingMode[] compositingModes;
	private VertexArray vertexArray;
	private VertexBuffer vertexBuffer;
	private IndexBuffer indexBuffer;
	private Appearance appearance;

	/**
	 * Creates the shared polygon and compositing modes used by the meshes.
	 */
	public static void loadStartupData()
	{
		// Four polygon modes cover perspective correction off/on and culling 162 (CULL_NONE)
		// off/on; the constructor picks one with flag bits 8-15.
		polygonModes = new PolygonMode[4];
		polygonModes[0] = new PolygonMode();
		polygonModes[1] = new PolygonMode();
		polygonModes[1].setPerspectiveCorrectionEnable(true);
		polygonModes[2] = new PolygonMode();
		polygonModes[2].setCulling(162);
		polygonModes[3] = new PolygonMode();
		polygonModes[3].setPerspectiveCorrectionEnable(true);
		polygonModes[3].setCulling(162);
		// Mode 0 keeps defaults; modes 1 and 2 use ALPHA blending (64) with alpha thresholds 1 and
		// 0.
		compositingModes = new CompositingMode[3];
		compositingModes[0] = new CompositingMode();
		compositingModes[1] = new CompositingMode();
		compositingModes[1].setAlphaThreshold(1.0F);
		compositingModes[1].setBlending(64);
		compositingModes[2] = new CompositingMode();
		compositingModes[2].setAlphaThreshold(0.0F);
		compositingModes[2].setBlending(64);
		polygonModes[0].setTwoSidedLightingEnable(false);
		polygonModes[1].setTwoSidedLightingEnable(false);
		polygonModes[2].setTwoSidedLightingEnable(false);
		polygonModes[3].setTwoSidedLightingEnable(false);
		compositingModes[0].setColorWriteEnable(true);
		compositingModes[0].setAlphaWriteEnable(true);
		compositingModes[1].setColorWriteEnable(true);
		compositingModes[1].setAlphaWriteEnable(true);
		compositingModes[2].setColorWriteEnable(true);
		compositingModes[2].setAlphaWriteEnable(true);
	}

	/**
	 * Drops the shared rendering state.
	 */
	public static void releaseGraphicsResources()
	{
		polygonModes = null;
		compositingModes = null;
	}

	public TileMesh(short[] positions, short[] texCoords, int[] stripLengths, int flags, Layer textures)
	{
		super(positions);
		layer = 2;
		// Positions are not set here; update fills this three-component short array each frame.
		vertexArray = new VertexArray(vertexCount, 3, 2);
		vertexBuffer = new VertexBuffer();
		vertexBuffer.setNormals(null);
		VertexArray texCoordArray = new VertexArray(vertexCount, 2, 2);
		texCoordArray.set(0, vertexCount, texCoords);
		vertexBuffer.setTexCoords(0, texCoordArray, 1.0F, null);
		// Indices are implicit from 0, with strips following one another as listed in
		// stripLengths.
		indexBuffer = new TriangleStripArray(0, stripLengths);
		int levelFilter;
		int imageFilter;
		int textureId;
		// 196608 is 0x30000, the low bits of the compositing index below, so any blended mesh gets
		// texture 100 with fixed filters. Example: flags 0x0201 give tileIndexTable[0][1] =
		// 208/210, texture 99, polygonModes[2] and compositingModes[0].
		if ((flags & 196608) != 0)
		{
			levelFilter = 208;
			imageFilter = 210;
			textureId = 100;
		}
		else
		{
			levelFilter = tileIndexTable[0][flags & 255][0];
			imageFilter = tileIndexTable[0][flags & 255][1];
			textureId = 99;
		}
		appearance = new Appearance();
		appearance.setTexture(0, textures.getTexture(textureId, levelFilter, imageFilter));
		// bits 8-15 select the polygon mode, bits 16-23 the compositing mode
		appearance.setPolygonMode(polygonModes[flags >> 8 & 255]);
		appearance.setCompositingMode(compositingModes[flags >> 16 & 255]);
	}

	public final void setup()
	{
	}

	public final void update()
	{
		computeExtents();
		vertexArray.set(0, vertexCount, vertices);
		// Scale 1 and no bias, so the short vertex values are used directly as coordinates.
		vertexBuffer.setPositions(vertexArray, 1.0F, null);
	}

	public final void onUpdate()
	{
		// A null transform renders the mesh with the identity transform.
		graphics3D.render(vertexBuffer, indexBuffer, appearance, null);
	}
}
