/**
 * Extends the Interpolator position tween with a scalar value that moves linearly from its value
 * at setTarget time to valueTarget, scaled by owner.wobble; setTarget must run before advance so
 * delta is set.
 */
public final class MovingPanel extends Interpolator {
    static SpriteSet cachedLayer;
    static int frameCount = 0;
    static int frameIndex3 = 0;
    private float previousValue;
    float value;
    private float target;
    private float delta;

    public MovingPanel(BoardScreen owner) {
        super(owner);
    }

    public final void setPosition(float x, float y, float value) {
        setStart(x, y);
        this.value = value;
    }

    public final void setTarget(int mode, float x, float y, float valueTarget, float size) {
        setTarget(mode, x, y, size);
        previousValue = value;
        target = valueTarget;
        delta = target - previousValue;
    }

    public final void advance() {
        super.advance();
        // Example: from 0.5 to 1.0 with wobble 0.4 gives 0.7.
        value = previousValue + delta * owner.wobble;
    }
}
