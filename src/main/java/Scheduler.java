import java.io.DataInputStream;
import java.io.IOException;

/**
 * The stadium. Its M3G meshes (pitch and stands) are drawn first, as the scene background, in the
 * order they are read; the two goal nets (turrets, side 0 at negative z, side 1 at positive z) are
 * scene nodes of their own so they sort with the players. Everything is read from stadium.bin.
 */
public final class Scheduler extends SceneNode {

    // Goal nets, indexed by side
    GoalNet[] turrets;

    private TileMesh[] meshes;

    // Stadium settings from the home team's region; how they pick the look is not recovered yet
    private int styleA;
    private int styleB;
    private int styleC;
    private int roundLimit;
    private int skin;

    // Crowd state switched by the match sequence
    boolean crowd;
    boolean enabled = true;

    public Scheduler() {
        layer = 2;
    }

    public final void setup(int styleA, int styleB, int styleC, int roundLimit, int skin) {
        this.styleA = styleA;
        this.styleB = styleB;
        this.styleC = styleC;
        this.roundLimit = roundLimit;
        this.skin = skin;
    }

    /**
     * Reads the nets, the texture frames and slots and the meshes. The shared polygon arrays must
     * exist (the scene is created first) and csbgfxs.bin must be loaded when ImageFrames are used.
     */
    public final void build() throws IOException {
        // TileMesh startup data is loaded before any mesh is built from the stream below.
        TileMesh.loadStartupData();
        DataInputStream dis = new DataInputStream(openResource("stadium.bin"));
        // The joint and limb tables are static and shared by both nets, so they are read before
        // either GoalNet.
        GoalNet.jointTable = (int[][]) readArray(2, 2, dis);
        GoalNet.limbTable = (int[][]) readArray(2, 2, dis);
        turrets = new GoalNet[2];
        for (int i = 0; i < 2; i++) {
            turrets[i] = new GoalNet(i, dis);
            // Each net joins the scene's fixed 30-entry list, and a full list leaves it out.
            scene.addEntry(turrets[i]);
        }

        // texture slots
        int count = dis.readUnsignedByte();
        Layer[] slots = new Layer[count];
        for (int i = 0; i < count; i++) {
            int kind = dis.readUnsignedByte();
            // The signed texture index byte comes before any kind-specific data.
            byte textureIndex = dis.readByte();
            TextureSlot slot;
            // Kind 1 carries two unsigned shorts for a TextureBuilder, and any other kind reads
            // nothing more.
            if (kind == 1) {
                slot = new TextureBuilder(dis.readUnsignedShort(), dis.readUnsignedShort());
            } else {
                slot = new TextureSlot();
            }
            slot.textureIndex = textureIndex;
            slots[i] = slot;
        }

        // frame sources
        count = dis.readUnsignedByte();
        Renderable[] sources = new Renderable[count];
        for (int i = 0; i < count; i++) {
            // Source type 0 is an ImageCache, 1 is ImageFrames, and any other value is a TileMap.
            switch (dis.readUnsignedByte()) {
                case 0: {
                    ImageCache cache = new ImageCache();
                    cache.handles = (int[]) readArray(0, 2, dis);
                    sources[i] = cache;
                    break;
                }
                case 1: {
                    int[] ids = (int[]) readArray(0, 2, dis);
                    byte[][][] palettes = new byte[dis.readUnsignedShort()][][];
                    for (int j = 0; j < palettes.length; j++) {
                        palettes[j] = (byte[][]) readArray(2, 0, dis);
                    }
                    sources[i] = new ImageFrames(ids, palettes);
                    break;
                }
                default: {
                    TileMap map = new TileMap((byte[]) readArray(0, 0, dis));
                    map.tileSize = dis.readUnsignedByte();
                    int image = dis.readByte();
                    // A negative image byte means no tile image, and tileImage is left unset.
                    if (image >= 0) {
                        map.tileImage = loadImage(image);
                    }
                    sources[i] = map;
                    break;
                }
            }
        }
        byte[][] frameLayers = (byte[][]) readArray(2, 0, dis);
        // The stack gets one frame per row of frameLayers, and sources are added in stream order.
        LayerStack stack = new LayerStack(slots, frameLayers.length);
        for (int i = 0; i < sources.length; i++) {
            stack.addLayer(sources[i]);
        }
        stack.setFrameLayers(frameLayers);

        // meshes, farthest first
        meshes = new TileMesh[dis.readUnsignedByte()];
        for (int i = 0; i < meshes.length; i++) {
            short[] positions = (short[]) readArray(0, 1, dis);
            short[] texCoords = (short[]) readArray(0, 1, dis);
            int[] stripLengths = (int[]) readArray(0, 2, dis);
            int flags = dis.readInt();
            // The slot byte indexes the slots read above, and a value at or past their count
            // throws.
            meshes[i] = new TileMesh(positions, texCoords, stripLengths, flags, slots[dis.readUnsignedByte()]);
        }
        dis.close();
        // This runs after the stream is closed, once every layer and mesh exists.
        stack.updateLayers();
        update();
    }

    public final void setCrowd(boolean crowd) {
        this.crowd = crowd;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void pause() {
        enabled = false;
    }

    /**
     * Per-frame tick: swings the nets.
     */
    public final void setup() {
        // This is valid only between build and release, since turrets is null before build and
        // after it.
        for (int i = 0; i < turrets.length; i++) {
            turrets[i].tick();
        }
    }

    // Uploads the positions of changed meshes
    public final void update() {
        for (int i = 0; i < meshes.length; i++) {
            if (meshes[i].dirty) {
                meshes[i].update();
                // The flag is cleared after the upload, so a mesh changed again is uploaded on the
                // next call.
                meshes[i].dirty = false;
            }
        }
    }

    // Drawn with the 3D target bound, before every other node
    public final void onUpdate() {
        for (int i = 0; i < meshes.length; i++) {
            meshes[i].onUpdate();
        }
    }

    public final void release() {
        // Meshes are released before the shared TileMesh resources, and super.release clears the
        // parent last.
        for (int i = 0; i < meshes.length; i++) {
            meshes[i].release();
        }
        meshes = null;
        turrets = null;
        GoalNet.jointTable = null;
        GoalNet.limbTable = null;
        TileMesh.releaseGraphicsResources();
        super.release();
    }
}
