import java.io.DataInputStream;
import java.io.IOException;

// Animator for a 4-limb mesh with procedural limb animation driven by a shell's position and speed
public final class GoalNet extends Group {

    // Index mapping for x/y/z vertex indices (3 components x 4 limbs = 12 total)
    private static int[] xIndex;
    private static int[] yIndex;
    private static int[] zIndex;

    // Joint table (per starting joint, indices of the related joints)
    static int[][] jointTable;

    // Limb table (4 limbs, each with mesh/vertex pair indices)
    static int[][] limbTable;

    // Per-segment parameters passed to each Segment
    private static int[] limbSizes;
    private static int[] limbSpeeds;

    // Side index (0 or 1) for mirrored rendering
    private int side;

    // Base positions for each limb vertex
    private float[] baseX;
    private float[] baseY;
    private float[] baseZ;

    // Mesh vertex data arrays
    private short[][] meshVertices;

    // Segment objects for rendering
    private Segment[] segments;

    // Whether the animator is active (currently animating)
    private boolean active;

    // Animation phase in degrees
    private float phase;

    // Phase increment per frame
    private float phaseStep;

    // Target yaw and pitch angles for each limb joint
    private float[] targetYaw;
    private float[] targetPitch;

    // Current weight (strength) for each limb
    private float[] weight;

    // Constructor: loads limb data from DataInputStream and builds segments
    public GoalNet(int side, DataInputStream dis) throws IOException {
        super(16);
        this.targetYaw = new float[4];
        this.targetPitch = new float[4];
        this.side = side;
        this.baseX = new float[4];
        this.baseY = new float[4];
        this.baseZ = new float[4];
        this.weight = new float[4];
        this.layer = 1;

        // Read the four shape tables from the stream
        short[][] plainTriangles = (short[][]) readArray(2, 1, dis);
        // Row 0 supplies the base positions, so it needs at least 12 values, covering indices up
        // to 11.
        this.meshVertices = (short[][]) readArray(2, 1, dis);
        short[][] quadData = (short[][]) readArray(2, 1, dis);
        short[][] lineData = (short[][]) readArray(2, 1, dis);

        // Extract base positions from the first mesh vertex set
        short[] baseData = this.meshVertices[0];
        for (int i = 0; i < 4; i++) {
            this.baseX[i] = (float) baseData[xIndex[i]];
            this.baseY[i] = (float) baseData[yIndex[i]];
            this.baseZ[i] = (float) baseData[zIndex[i]];
        }

        // Add the first shape set as faces
        int numPlainTriangles = plainTriangles.length;
        // This must be 4, because sides, limbSizes and limbSpeeds have four entries and tick marks
        // segments 0 to 3.
        int numSegments = this.meshVertices.length;
        for (int i = 0; i < numPlainTriangles; i++) {
            addChild(new TriangleFace(plainTriangles[i], false, -2039584));
        }

        // Build one segment per mesh vertex set, each with its own color
        int[] sides = new int[]{1090453246, 1088479456, 1089532144, 1090453246};
        this.segments = new Segment[numSegments];
        for (int i = 0; i < numSegments; i++) {
            this.segments[i] = new Segment(this.meshVertices[i], sides[i], limbSizes[i], limbSpeeds[i]);
            addChild(this.segments[i]);
        }

        // Add the remaining faces and line data
        for (int i = 0; i < quadData.length; i++) {
            addChild(new TriangleFace(quadData[i], false, -12566464));
        }
        for (int i = 0; i < lineData.length; i++) {
            addChild(new LineSprite(lineData[i], -1862336770));
        }
    }

    // Animate limb rotations based on current phase and movement weight
    public final void tick() {
        float phaseSin;
        float maxWeight;
        if (this.active) {
            // Phase advances 30 degrees per frame, so the swing repeats every 12 frames.
            phaseSin = (float) Math.sin(this.phase * 0.017453292F);
            this.phase += this.phaseStep;
            // Starts from the weight of limb 0 before decay, so that value also counts toward the
            // stop test.
            maxWeight = this.weight[0];
            for (int i = 0; i < 4; i++) {
                // Compute limb rotation angles
                float yawRad = this.targetYaw[i] * 0.017453292F;
                float pitchRad = this.targetPitch[i] * 0.017453292F;
                float strength = phaseSin * this.weight[i];
                float dx = ((float) Math.cos(yawRad)) * strength;
                float dy = ((float) Math.sin(pitchRad)) * strength;
                float dz = ((float) Math.cos(pitchRad)) * -((float) Math.sin(yawRad)) * strength;
                if (this.side == 1) {
                    dz = -dz;
                }

                // Compute rotated position for this limb
                short rx = (short) ((int) (this.baseX[i] + dx));
                // The short casts truncate and wrap, so positions must stay within -32768..32767.
                short ry = (short) ((int) (this.baseY[i] + dy));
                short rz = (short) ((int) (this.baseZ[i] + dz));

                // Apply position to mesh vertex pairs
                int[] entries = limbTable[i];
                // limbTable rows are pairs (vertex set, limb slot in that set), so one joint can
                // move shared vertices in several segments.
                for (int j = entries.length - 2; j >= 0; j -= 2) {
                    short[] meshData = this.meshVertices[entries[j]];
                    int idx = entries[j + 1];
                    meshData[xIndex[idx]] = rx;
                    meshData[yIndex[idx]] = ry;
                    meshData[zIndex[idx]] = rz;
                }

                // Mark segment for redraw
                this.segments[i].markDirty();

                // Decay weight
                this.weight[i] = this.weight[i] * 0.96F;
                if (this.weight[i] > maxWeight) {
                    maxWeight = this.weight[i];
                }
            }
            // The animation stops once every weight is under 1, and the vertices stay where the
            // last tick put them.
            if (maxWeight < 1.0F) {
                this.active = false;
            }
        }
    }

    // Start the animation response to a shell
    public final void startReaction(Ball shell, int direction, boolean param) {
        // A new reaction is ignored while one is still running.
        if (!this.active) {
            this.phase = 0.0F;
            this.phaseStep = 30.0F;
            this.active = true;
            float yaw = 0.0F;
            float pitch = 0.0F;
            int joint = 0;
            switch (direction) {
                case 2:
                    // Direction 2 uses joint 1 and the mirrored flag, then shares the depth-based
                    // yaw of direction 1.
                    joint++;
                    param = !param;
                    // fall through
                case 1:
                    // Yaw from the depth position
                    if (shell.z >= 4016.0F) {
                        // Depth 4016..4260 maps linearly to yaw -90..0; for z = 4138 the yaw is
                        // -45.
                        yaw = -((4260.0F - shell.z) * 90.0F / 244.0F);
                    } else {
                        // Depth -4016..-4260 maps to yaw -90..0, so z = -4138 gives -45.
                        yaw = (-4260.0F - shell.z) * 90.0F / 244.0F;
                    }
                    if (!param) {
                        // This equals yaw - 180, so -45 becomes -225.
                        yaw = -(180.0F - yaw);
                    }
                    break;
                case 3:
                    if (param) {
                        pitch = 90.0F;
                    } else {
                        pitch = -90.0F;
                    }
                    break;
            }
            // Directions 0 and 3 take yaw from x; a negative x selects the next joint.
            if (direction == 0 || direction == 3) {
                // Yaw from the horizontal position
                if (shell.x >= 0.0F) {
                    // For x = 0 this gives 135, for x = 366 it gives 90.
                    yaw = 90.0F + (366.0F - shell.x) * 45.0F / 366.0F;
                } else {
                    joint++;
                    // Negative x gives 45 to 90: x = 0 gives 45 and x = -366 gives 90, mirroring
                    // the 90 to 135 of positive x.
                    yaw = 90.0F - (-366.0F - shell.x) * 45.0F / -366.0F;
                }
            }
            // Height at or above 122 is shifted down 45 degrees; below it selects the lower pair
            // of joints, adding 2.
            if (direction != 3) {
                // Pitch from the shell height
                float pitchDelta = (shell.y * 45.0F) / 244.0F;
                if (shell.y >= 122.0F) {
                    pitch = pitchDelta + -45.0F;
                } else {
                    joint += 2;
                    pitch = pitchDelta;
                }
            }
            // The other side is mirrored by negating yaw and reflecting pitch about 90 degrees.
            if (this.side == 1) {
                yaw = -yaw;
                pitch = 180.0F - pitch;
            }
            // joint ends in 0..3. It gets 1 for direction 2 or for negative x in directions 0 and
            // 3, plus 2 for a height below 122 outside direction 3.
            this.targetYaw[joint] = yaw;
            this.targetPitch[joint] = pitch;

            // Compute per-limb weights from shell proximity
            for (int i = 0; i < 4; i++) {
                float dx = this.baseX[i] - shell.x;
                float dy = this.baseY[i] - shell.y;
                // Weight grows with shell speed and falls with squared distance, with height
                // counting ten times as much; it is clamped to 0..50.
                float proximity = ((754122.7F - ((dx * dx) + ((dy * dy) * 10.0F))) * shell.speed) * 1.0E-6F;
                this.weight[i] = Math.min(Math.max(proximity, 0.0F), 50.0F);
            }

            // Set related joint angles based on direction
            int[] limbEntry = jointTable[joint];
            this.targetYaw[limbEntry[2]] = yaw;
            this.targetPitch[limbEntry[5]] = pitch;
            float childYaw = yaw + 180.0F;
            switch (direction) {
                case 0:
                    this.targetYaw[limbEntry[0]] = -childYaw;
                    this.targetYaw[limbEntry[1]] = -childYaw;
                    this.targetPitch[limbEntry[3]] = -pitch;
                    this.targetPitch[limbEntry[4]] = -pitch;
                    return;
                case 1:
                case 2:
                    this.targetYaw[limbEntry[0]] = yaw;
                    this.targetYaw[limbEntry[1]] = yaw;
                    this.targetPitch[limbEntry[3]] = -pitch;
                    this.targetPitch[limbEntry[4]] = -pitch;
                    return;
                case 3:
                    this.targetYaw[limbEntry[0]] = -childYaw;
                    this.targetYaw[limbEntry[1]] = -childYaw;
                    this.targetPitch[limbEntry[3]] = pitch;
                    this.targetPitch[limbEntry[4]] = pitch;
                    return;
            }
        }
    }

    static {
        // Initialize index constants
        xIndex = new int[]{0, 3, 6, 9};
        yIndex = new int[]{1, 4, 7, 10};
        zIndex = new int[]{2, 5, 8, 11};
        limbSizes = new int[]{21, 7, 7, 21};
        limbSpeeds = new int[]{7, 7, 7, 7};
    }
}
