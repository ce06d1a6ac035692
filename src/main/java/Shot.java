/**
 * Target of a camera orbit shot: the elevation and heading the camera turns to, and its offset
 * from the target (x, height, z) at the end of the shot.
 */
public class Shot {
    // Target elevation (CameraController yaw, rotation about X)
    float yawDelta;
    // Target heading (CameraController pitch, rotation about Y)
    float pitchDelta;
    // Offset from the target along x
    float forward;
    // Height above the target
    float lateral;
    // Offset from the target along z
    float vertical;
    // true: the heading turns the short way; false: the long way round
    boolean clockwise;

    public Shot(float yawDelta, float pitchDelta, float forward, float lateral, float vertical) {
        this.yawDelta = yawDelta;
        this.pitchDelta = pitchDelta;
        this.forward = forward;
        this.lateral = lateral;
        this.vertical = vertical;
        // Every plain Shot turns the short way. Only ShotProfile resets this flag, from its arcing
        // flag, after this constructor has run.
        this.clockwise = true;
    }
}
