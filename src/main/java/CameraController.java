/*
 * Places a 3D camera relative to a target Vector3 and moves it there smoothly. It can also run an
 * orbit shot and keep its x/z position inside a rectangle. The parameterised setup(...) configures
 * the controller. The no-argument setup() is the per-frame step: it eases angles and offsets,
 * moves the camera toward the wanted offset, clamps it, and calls update() only when something
 * changed. update() rebuilds the Transform, hands it to graphics3D, and publishes the position in
 * scaleN/scaleO/scaleP. updateTrig() publishes the angle sines and cosines in scaleT to scaleW,
 * which SceneNode.addToList reads for view depth. A shot runs startShot, then setShotMode to
 * reverse it, then finishes through setFinish or on its own.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

// Camera controller with smooth interpolation, orbit shots, and spatial clamping
public final class CameraController extends GameObject {

    // Camera target to orbit around
    Vector3 target;

    // Whether the shake offset is applied
    private boolean followTarget;

    // Current shake offsets
    private float shakeX;
    private float shakeY;

    // Shake timing and amplitude
    private int shakeInterval;
    private int shakeTimer;
    private float shakeAmpX;
    private float shakeAmpY;

    // Movement interpolation parameters
    private float moveSpeed;
    private float accel;
    private float progress;
    private float progressStep;
    private int steps;

    // Clamping bounds for camera position
    private float clampMinX;
    private float clampMaxX;
    private float clampMinZ;
    private float clampMaxZ;

    // Camera array (1 camera for the game)
    static Camera[] cameras;

    // Transform array (1 transform for the camera)
    static Transform[] transforms;

    private Camera camera;
    private Transform transform;

    // Resting offset of the camera from the target
    private float distance;
    private float height;

    // Relative position offsets
    private float relativeX;
    private float relativeZ;
    private float relativeY;

    // Whether a clamped axis also moves the other axis along the view direction
    private boolean collide;

    // Center of the clamping bounds
    private float centerX;
    private float centerZ;

    // Half-extents of the clamping bounds
    private float rangeX;
    private float rangeZ;

    // Scale of the clamping bounds and its easing
    private float zoomFactor;
    private int zoomFrames;
    private float zoomStep;

    // Field of view and orientation
    private float halfFov;
    private float yaw;
    float pitch;

    // Global zoom multiplier
    private static float baseZoom = 1.0F;

    private float zoom;

    // Shot timing
    int shotFrames;
    private int pendingFrames;
    private float stepX;

    // Movement velocities
    private float speedH;
    private float speedX;
    private float speedZ;
    private float speedW;

    private float offsetZ;

    // Orbit shot state
    private boolean shotActive;
    private boolean dirty;
    private int shotIndex;
    private int shotDirection;
    private int shotEnd;
    private float yawOffset;
    float pitchOffset;
    private float startYaw;
    private float startPitch;
    private float yawStep;
    private float pitchStep;
    int mode;

    // Shot completion flags
    private boolean finishing;
    private boolean finishAtTarget;

    // Initialize static camera and transform arrays
    public static void initCameras(int capacity) {
        // Fills the shared arrays with one Camera and one Transform each.
        cameras = new Camera[1];
        transforms = new Transform[1];
        for (int i = 0; i < 1; i++) {
            cameras[i] = new Camera();
            transforms[i] = new Transform();
        }
    }

    // Reset zoom to the global base value
    public final void resetZoom() {
        this.zoom = baseZoom;
    }

    // Set zoom to a multiple of the global base zoom
    public final void setZoom(float zoom) {
        // Scales from the global base: setZoom(2) with baseZoom 1 gives zoom 2, which doubles the
        // wanted offset from the target and the per-frame step cap.
        this.zoom = baseZoom * zoom;
    }

    // Constructor: bind camera and transform, initialize dirty flag
    public CameraController(Camera camera, Transform transform) {
        // Starts dirty so the first per-frame setup() calls update() even if the position has not
        // moved.
        this.dirty = true;
        this.camera = camera;
        this.transform = transform;
        this.transform.setIdentity();
    }

    // Set field of view and update perspective
    public final void setFov(float fov, float far) {
        this.halfFov = fov / 2.0F;
        // The full angle goes to setPerspective with the clip aspect and a near plane of 1. Only
        // half of it is kept for the scale below.
        this.camera.setPerspective(fov, clipWidthf / clipHeightf, 1.0F, far);
        float rad = this.halfFov * 0.017453292F;
        // scaleS is (clipHeight/2)/tan(halfFov), a projection scale. For a fov of 60 and a clip
        // height of 320, halfFov is 30 and scaleS = 160/0.577, about 277.
        scaleS = ((clipHeightf / 2.0F) * (float) Math.cos(rad)) / (float) Math.sin(rad);
        this.dirty = true;
    }

    // Set yaw angle
    public final void setYaw(float yaw) {
        // Any angle change sets dirty, so the next per-frame step recomputes the trig values and
        // rebuilds the transform.
        this.yaw = normalizeAngle(yaw);
        this.dirty = true;
    }

    // Set pitch angle
    public final void setPitch(float pitch) {
        this.pitch = normalizeAngle(pitch);
        this.dirty = true;
    }

    // Adjust pitch incrementally
    public final void adjustPitch(float delta) {
        setPitch(this.pitch + delta);
    }

    // Precompute sine/cosine of yaw and pitch for orientation calculations
    private void updateTrig() {
        // Angles are negated and turned into radians by pi/180. The yaw sine and cosine go to
        // scaleT/scaleU, the pitch ones to scaleV/scaleW.
        float yawRad = (-this.yaw) * 0.017453292F;
        float pitchRad = (-this.pitch) * 0.017453292F;
        scaleT = (float) Math.sin(yawRad);
        scaleU = (float) Math.cos(yawRad);
        scaleV = (float) Math.sin(pitchRad);
        scaleW = (float) Math.cos(pitchRad);
    }

    // Rebuild the camera transform matrix from position and angles
    public final void update() {
        this.transform.setIdentity();
        // Translating first and rotating after makes the camera turn about its own position. The
        // pitch field turns about the Y axis and the yaw field about the X axis.
        this.transform.postTranslate(this.x, this.y, this.z);
        this.transform.postRotate(this.pitch, 0.0F, 1.0F, 0.0F);
        this.transform.postRotate(this.yaw, 1.0F, 0.0F, 0.0F);
        graphics3D.setCamera(this.camera, this.transform);
        // Publishes the camera position that SceneNode uses as the origin for view depth.
        scaleN = this.x;
        scaleO = this.y;
        scaleP = this.z;
    }

    // Setup camera parameters including target and limits
    public final void setup(Vector3 target, float distance, float height, float accel, float moveSpeed, float centerX, float centerZ, float rangeX, float rangeZ, boolean collide) {
        this.distance = distance;
        this.height = height;
        this.zoom = baseZoom;
        this.shotActive = false;
        this.mode = 0;
        this.shotFrames = 0;
        this.pendingFrames = 0;
        this.speedH = 0.0F;
        this.speedZ = 0.0F;
        this.offsetZ = 0.0F;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.rangeX = rangeX;
        this.rangeZ = rangeZ;
        // Sets zoomFactor to 1 with one pending zoom frame, so the next per-frame step computes
        // the clamp rectangle as center plus or minus range.
        setZoomIn(true);
        this.collide = collide;
        this.accel = accel;
        this.moveSpeed = moveSpeed;
        // A progress of exactly 1.0 means no start-up easing is running.
        this.progress = 1.0F;
        this.progressStep = 0.0F;
        this.steps = 0;
        this.shakeInterval = 10;
        // setTarget calls stopShake after setting followTarget, so shake state is always cleared
        // here and shakeTimer set to the interval.
        setTarget(target);
    }

    // Snap the camera to its resting position relative to the target
    public final void follow() {
        // Snaps with no easing. At pitch 0, sin is 0 and cos is 1, so x = target.x and z =
        // target.z + distance*zoom, with height*zoom above the target.
        updateTrig();
        this.y = this.target.y + (this.height * this.zoom);
        this.x = this.target.x + ((this.distance * (-scaleV)) * this.zoom);
        this.z = this.target.z + ((this.distance * scaleW) * this.zoom);
        update();
    }

    // Set the follow target and cancel any shake
    public final void setTarget(Vector3 target) {
        this.target = target;
        this.followTarget = true;
        stopShake();
    }

    // Apply a shake effect centered on the target
    public final void shake(float x, float y) {
        // The offsets take effect at once only if the timer has reached the interval, as after
        // stopShake. Otherwise only the amplitudes are stored, and the per-frame step applies them
        // when the timer reaches the interval.
        this.followTarget = true;
        this.shakeAmpX = x;
        this.shakeAmpY = y;
        if (this.shakeTimer >= this.shakeInterval) {
            this.shakeX = x;
            this.shakeY = y;
            this.shakeTimer = 0;
        }
    }

    // Stop the shake effect
    public final void stopShake() {
        if (this.followTarget) {
            this.followTarget = false;
            this.shakeAmpY = 0.0F;
            this.shakeAmpX = 0.0F;
            this.shakeY = 0.0F;
            this.shakeX = 0.0F;
            // Putting the timer at the interval lets the next shake() apply its offsets at once.
            this.shakeTimer = this.shakeInterval;
        }
    }

    // Start an orbit shot towards the given shot parameters
    public final void startShot(int frames, Shot shot) {
        // Both counters get the frame count. pendingFrames counts down the offset easing, and
        // shotFrames is kept for the reverse and finish steps.
        this.pendingFrames = frames;
        this.shotFrames = frames;
        this.mode = 1;
        this.shotActive = true;
        // shotIndex climbs from 0 toward shotEnd by shotDirection, one per frame, while yawOffset
        // and pitchOffset grow.
        this.shotEnd = this.shotFrames;
        this.shotIndex = 0;
        this.shotDirection = 1;
        this.yawOffset = 0.0F;
        // Per-frame yaw increment: angleDelta between the current yaw and shot.yawDelta, spread
        // over the frames.
        this.yawStep = angleDelta(this.yaw, shot.yawDelta) / ((float) this.shotFrames);
        this.startYaw = this.yaw;
        this.pitchOffset = 0.0F;
        this.pitchStep = angleDelta(this.pitch, shot.pitchDelta);
        // A counter-clockwise shot takes the long way round: a pitch delta of 90 becomes -270, and
        // -30 becomes 330.
        if (!shot.clockwise) {
            if (this.pitchStep < 0.0F) {
                this.pitchStep += 360.0F;
            } else {
                this.pitchStep -= 360.0F;
            }
        }
        this.pitchStep /= (float) this.shotFrames;
        this.startPitch = this.pitch;
        this.zoom = baseZoom;
        // speedZ, offsetZ and speedH now hold the camera's current x, z and y offsets from the
        // target.
        this.speedZ = this.x - this.target.x;
        this.offsetZ = this.z - this.target.z;
        this.speedH = this.y - this.target.y;
        // Per-frame increments that bring those offsets to the shot's forward (x), vertical (z)
        // and lateral (y) values. Going from 0 to 100 over 20 frames gives 5 per frame.
        this.speedX = (shot.forward - this.speedZ) / ((float) this.shotFrames);
        this.speedW = (shot.vertical - this.offsetZ) / ((float) this.shotFrames);
        this.stepX = (shot.lateral - this.speedH) / ((float) this.shotFrames);
        this.finishing = false;
    }

    // Reverse the running shot and return the camera in the given mode
    public final void setShotMode(int mode) {
        this.mode = mode;
        // Re-arms the offset easing for the same number of frames the shot took, so this relies on
        // startShot having set shotFrames.
        this.pendingFrames = this.shotFrames;
        switch (this.mode) {
            case 0:
                // Mode 0 turns the x/z offset into a radius beyond distance: offsets (300,400)
                // give 500; with distance 400, speedZ is 100 and speedX is -5 per frame over 20
                // frames.
                this.speedZ = ((float) Math.sqrt((double) ((this.speedZ * this.speedZ) + (this.offsetZ * this.offsetZ)))) - this.distance;
                this.offsetZ = 0.0F;
                this.speedH -= this.height;
                this.speedX = (-this.speedZ) / ((float) this.shotFrames);
                this.speedW = 0.0F;
                this.stepX = (-this.speedH) / ((float) this.shotFrames);
                break;
            case 1:
                float pitchRad = (-this.startPitch) * 0.017453292F;
                float sinPitch = (float) Math.sin(pitchRad);
                float cosPitch = (float) Math.cos(pitchRad);
                // Mode 1 eases the raw offsets toward the resting position at the shot's start
                // pitch.
                this.speedX = (((-sinPitch) * this.distance) - this.speedZ) / ((float) this.shotFrames);
                this.speedW = ((cosPitch * this.distance) - this.offsetZ) / ((float) this.shotFrames);
                this.stepX = (this.height - this.speedH) / ((float) this.shotFrames);
                break;
        }
        // With the steps negated, shotIndex counts back to 0 while yawOffset and pitchOffset
        // unwind, so the angles head back to startYaw and startPitch.
        this.shotDirection = -1;
        this.shotEnd = 0;
        this.yawStep = -this.yawStep;
        this.pitchStep = -this.pitchStep;
    }

    // Mark the shot as finishing with optional target lock
    public final void setFinish(boolean lockTarget) {
        // Only marks the flag; the next per-frame setup() does the finishing work.
        this.finishing = true;
        this.finishAtTarget = lockTarget;
    }

    // Enable clamping at the base bounds (true) or disable clamping (false)
    public final void setZoomIn(boolean zoomIn) {
        if (zoomIn) {
            this.zoomFrames = 1;
            this.zoomStep = 0.0F;
            this.zoomFactor = 1.0F;
            return;
        }
        // Float.MAX_VALUE acts as a sentinel that switches off the whole clamping block in the
        // per-frame step.
        this.zoomFactor = Float.MAX_VALUE;
    }

    // Ease the movement parameters in over the given number of frames
    public final void setZoomFrames(int frames) {
        // Makes the per-frame step ease its movement in: progress rises by 1/frames per frame.
        // With 4 frames, progress is 0.25 on the first frame, so the speed is moveSpeed*4.
        this.steps = frames;
        this.progressStep = 1.0F / ((float) frames);
        this.progress = 0.0F;
    }

    // Per-frame camera update: interpolation, shot orbit, position, and bounds clamping
    public final void setup() {
        // Saved so update() runs only when the position or angles actually changed.
        float prevX = this.x;
        float prevY = this.y;
        float prevZ = this.z;
        if (this.target != null) {
            float movementSpeed;
            float accelMult;
            if (this.finishing) {
                int frames = this.shotFrames;
                setZoomIn(true);
                // How far the camera sits outside the last rectangle, in range units, never below
                // 1. With center 0, rangeX 100 and x 150, the factor is 1 + 50/100 = 1.5.
                this.zoomFactor = Math.max(Math.max(1.0F + (Math.max(this.clampMinX - this.x, this.x - this.clampMaxX) / this.rangeX), 1.0F + (Math.max(this.clampMinZ - this.z, this.z - this.clampMaxZ) / this.rangeZ)), 1.0F);
                if (this.zoomFactor <= 1.0F || frames <= 0) {
                    this.zoomFrames = 1;
                    this.zoomStep = 0.0F;
                } else {
                    // The rectangle first widens to hold the camera, then shrinks back to factor 1
                    // over shotFrames frames, here by -0.5/frames each frame.
                    this.zoomFrames = frames;
                    this.zoomStep = (1.0F - this.zoomFactor) / ((float) frames);
                }
                // Restores the shot's starting angles and recomputes trig at once, because the
                // snap below uses scaleV and scaleW.
                this.yaw = this.startYaw;
                this.pitch = this.startPitch;
                updateTrig();
                this.mode = 0;
                this.shotActive = false;
                this.finishing = false;
                this.shotFrames = 0;
                this.pendingFrames = 0;
                this.speedH = 0.0F;
                this.speedZ = 0.0F;
                if (this.finishAtTarget) {
                    // Snaps to the resting offset without the zoom multiplier.
                    this.x = this.target.x + (this.distance * (-scaleV));
                    this.z = this.target.z + (this.distance * scaleW);
                    this.y = this.target.y + this.height;
                }
            }
            if (this.progress != 1.0F) {
                this.progress += this.progressStep;
                // During easing, accelMult is never below 1 and movementSpeed is divided by
                // progress, so early frames get a larger step cap.
                accelMult = Math.max(this.accel * this.progress, 1.0F);
                movementSpeed = this.moveSpeed / this.progress;
                this.steps--;
                if (this.steps == 0) {
                    // Forced to exactly 1.0 so the != test ends the easing even if the float sum
                    // drifts.
                    this.progress = 1.0F;
                }
            } else {
                accelMult = this.accel;
                movementSpeed = this.moveSpeed;
            }
            if (this.shotActive) {
                if (this.shotIndex != this.shotEnd) {
                    this.shotIndex += this.shotDirection;
                    this.yawOffset += this.yawStep;
                    this.pitchOffset += this.pitchStep;
                }
                // The angles chase startYaw plus the accumulated offsets rather than jumping to
                // them.
                float diffYaw = angleDelta(this.yaw, (this.yawOffset + this.startYaw));
                float diffPitch = angleDelta(this.pitch, (this.pitchOffset + this.startPitch));
                // Each step is diff/(1.5*accelMult), capped at movementSpeed/60 degrees. A diff of
                // 30 with accelMult 4 gives 5, and a moveSpeed of 120 caps it at 2. Gaps of 0.05
                // degrees or less are ignored.
                float dampedAccel = 1.5F * accelMult;
                float angleLimit = movementSpeed / 60.0F;
                if (Math.abs(diffYaw) > 0.05F) {
                    setYaw(((this.yaw + Math.max(Math.min(diffYaw / dampedAccel, angleLimit), -angleLimit))));
                }
                if (Math.abs(diffPitch) > 0.05F) {
                    adjustPitch(Math.max(Math.min(diffPitch / dampedAccel, angleLimit), -angleLimit));
                }
                // Ends only after a reverse has brought shotIndex back to 0 and no angle setter
                // has run since the last update. If the offset easing is also done, the finish
                // runs on the next frame.
                if (!this.dirty && this.shotEnd == 0 && this.shotIndex == 0) {
                    this.shotActive = false;
                    if (this.pendingFrames == 0 && this.shotFrames > 0) {
                        setFinish(false);
                    }
                }
            }
            if (this.dirty) {
                updateTrig();
            }
            // Offsets move one increment per frame until pendingFrames reaches 0.
            if (this.pendingFrames > 0) {
                this.pendingFrames--;
                this.speedH += this.stepX;
                this.speedZ += this.speedX;
                this.offsetZ += this.speedW;
            }
            switch (this.mode) {
                case 0:
                    // Mode 0 places the camera on a circle around the target using the pitch trig,
                    // with a radius of distance plus speedZ.
                    this.relativeY = this.height + this.speedH;
                    float radius = this.distance + this.speedZ;
                    this.relativeX = (-scaleV) * radius;
                    this.relativeZ = scaleW * radius;
                    break;
                case 1:
                    // Mode 1 uses the eased offsets as they are.
                    this.relativeY = this.speedH;
                    this.relativeX = this.speedZ;
                    this.relativeZ = this.offsetZ;
                    break;
            }
            if (this.followTarget) {
                int timer = this.shakeTimer;
                int temp = this.shakeTimer;
                this.shakeTimer = temp + 1;
                if (timer == this.shakeInterval) {
                    this.shakeX = this.shakeAmpX;
                    this.shakeY = this.shakeAmpY;
                }
                // shakeX moves x and shakeY moves z; the vertical offset is not shaken.
                this.relativeX += this.shakeX;
                this.relativeY = this.relativeY;
                this.relativeZ += this.shakeY;
            }
            float endX = this.relativeX * this.zoom;
            float endZ = this.relativeZ * this.zoom;
            float endY = this.relativeY * this.zoom;
            // The gap between the wanted offset and the camera's current offset from the target.
            float deltaX = endX - (this.x - this.target.x);
            float deltaY = endY - (this.y - this.target.y);
            float deltaZ = endZ - (this.z - this.target.z);
            float distance;
            if ((distance = (float) Math.sqrt((double) ((deltaX * deltaX) + (deltaY * deltaY) + (deltaZ * deltaZ)))) > 0.0F) {
                // Covers 1/accelMult of the gap, capped at movementSpeed*zoom. A gap of 90 with
                // accelMult 3 gives 30, and a moveSpeed of 20 caps it at 20. The > 0 test avoids
                // dividing by a zero distance.
                float step = Math.min(distance / accelMult, movementSpeed * this.zoom);
                this.x += (deltaX / distance) * step;
                this.y += (deltaY / distance) * step;
                this.z += (deltaZ / distance) * step;
            }
            if (this.zoomFactor != Float.MAX_VALUE) {
                // The bounds are recomputed only while zoom frames remain, then stay fixed.
                if (this.zoomFrames > 0) {
                    this.zoomFrames--;
                    this.zoomFactor += this.zoomStep;
                    this.clampMinX = this.centerX - (this.rangeX * this.zoomFactor);
                    this.clampMaxX = this.centerX + (this.rangeX * this.zoomFactor);
                    this.clampMinZ = this.centerZ - (this.rangeZ * this.zoomFactor);
                    this.clampMaxZ = this.centerZ + (this.rangeZ * this.zoomFactor);
                }
                // At most one axis is clamped per frame, checked in order: min x, max x, min z,
                // max z. The other axis is only limited to the rectangle.
                if (this.x < this.clampMinX) {
                    if (this.collide) {
                        // With collide set, z slides by the wanted offset's z/x ratio, keeping the
                        // camera on its line toward the target.
                        this.z -= (endZ * (this.x - this.clampMinX)) / endX;
                    }
                    if (this.z < this.clampMinZ) {
                        this.z = this.clampMinZ;
                    } else if (this.z > this.clampMaxZ) {
                        this.z = this.clampMaxZ;
                    }
                    this.x = this.clampMinX;
                } else if (this.x > this.clampMaxX) {
                    if (this.collide) {
                        this.z -= (endZ * (this.x - this.clampMaxX)) / endX;
                    }
                    if (this.z < this.clampMinZ) {
                        this.z = this.clampMinZ;
                    } else if (this.z > this.clampMaxZ) {
                        this.z = this.clampMaxZ;
                    }
                    this.x = this.clampMaxX;
                } else if (this.z < this.clampMinZ) {
                    if (this.collide) {
                        // The same slide for z clamps: x moves by the x/z ratio of the wanted
                        // offset.
                        this.x -= (endX * (this.z - this.clampMinZ)) / endZ;
                    }
                    if (this.x < this.clampMinX) {
                        this.x = this.clampMinX;
                    } else if (this.x > this.clampMaxX) {
                        this.x = this.clampMaxX;
                    }
                    this.z = this.clampMinZ;
                } else if (this.z > this.clampMaxZ) {
                    if (this.collide) {
                        this.x -= (endX * (this.z - this.clampMaxZ)) / endZ;
                    }
                    if (this.x < this.clampMinX) {
                        this.x = this.clampMinX;
                    } else if (this.x > this.clampMaxX) {
                        this.x = this.clampMaxX;
                    }
                    this.z = this.clampMaxZ;
                }
            }
        }
        // The transform is rebuilt only when the angles or position changed, and dirty is cleared
        // afterward.
        if (this.dirty || this.x != prevX || this.y != prevY || this.z != prevZ) {
            update();
            this.dirty = false;
        }
    }
}
