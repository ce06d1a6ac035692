/**
 * Camera shot of a set piece, with the starting bob of the aim arrow and its bob direction.
 */
public final class ShotProfile extends Shot {
    // Short turn of the camera; a long (non-arcing) turn gets twice the frames
    boolean arcing;
    // The camera returns after the kick instead of finishing at the target
    boolean spinning;
    // Initial bob of the aim arrow
    float startHeight;
    // Bob direction of the aim arrow (+1, -1 or 0)
    float spinScale;

    public ShotProfile(float yawDelta, float pitchDelta, float forward, float lateral, float vertical, float startHeight, float spinScale, boolean arcing, boolean spinning) {
        super(yawDelta, pitchDelta, forward, lateral, vertical);
        this.startHeight = startHeight;
        this.spinScale = spinScale;
        this.arcing = arcing;
        this.spinning = spinning;
        // This overrides the true set by Shot. A non-arcing profile turns the long way, which
        // takes twice the frames.
        this.clockwise = arcing;
    }
}
