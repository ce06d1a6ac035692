// Trail effect: renders dotted lines along a moving position via an Interpolator
public final class TrailEffect extends Interpolator {

    // Color table for the trail (all 4 entries set to the same alpha-faded white)
    private static int[] colors = new int[4];

    // Whether the trail is rendered as a vertical line (true) or a horizontal line (false)
    public boolean active;

    // Source position (origin of the trail)
    private float startX;
    private float startY;

    // Target end position for move interpolation
    private float targetX2;
    private float targetY2;

    // Cosine/sine of the movement angle
    private float cosAngle2;
    private float sinAngle2;

    // Current end position of the trail (updated each frame by advance())
    private float x2;
    private float y2;

    // Total length of the movement segment
    private float length;

    // Optional clipping flag: when true, skips rendering in a band between clipX2 and clipY2
    private boolean clipped;
    private int clipX2;
    private int clipY2;

    public TrailEffect(BoardScreen owner) {
        super(owner);
    }

    // Set the start position and the end point directly
    public final void setPosition(float x1, float y1, float x2, float y2) {
        setStart(x1, y1);
        this.x2 = x2;
        this.y2 = y2;
    }

    // Start a move to (targetX, targetY) with interpolation mode and duration
    public final void startMove(int interpMode, float startX, float startY, float targetX, float targetY, float frames) {
        setTarget(interpMode, startX, startY, frames);
        // The new start is the current end point, so the trail continues from wherever the
        // previous move left it; the startX/startY arguments only feed setTarget.
        this.startX = this.x2;
        this.startY = this.y2;
        this.targetX2 = targetX;
        this.targetY2 = targetY;

        float dx = this.targetX2 - this.startX;
        float dy = this.targetY2 - this.startY;

        // Total distance of the trail
        this.length = (float) Math.sqrt((dx * dx) + (dy * dy));

        // Direction angle in radians (converted from degrees)
        float ang = atan2Degrees(dx, dy) * 0.017453292F;

        // Precompute sin/cos for advancing the end point
        this.sinAngle2 = (float) Math.sin(ang);
        this.cosAngle2 = (float) Math.cos(ang);
    }

    // Set a clip band: pixels between clipX and clipY are skipped during drawing
    public final void setClip(float clipX, float clipY) {
        this.clipX2 = (int) clipX;
        this.clipY2 = (int) clipY;
        this.clipped = true;
    }

    // Remove the clip band
    public final void clearClip() {
        this.clipped = false;
    }

    // Update the end position along the movement angle based on the owner's current factor
    public final void advance() {
        super.advance();

        // Advance x2/y2 from startX/startY along the angle scaled by the current factor
        this.x2 = this.startX + ((this.length * this.cosAngle2) * this.owner.wobble);
        // Y is subtracted because screen y grows downward while the angle is measured with y up.
        this.y2 = this.startY - ((this.length * this.sinAngle2) * this.owner.wobble);
    }

    // Render the trail by drawing colored 2x2 pixel blocks with step of 4
    public final void draw() {
        // Alpha falls with depth but never below 8; for z = 200 this gives 150 - 60 = 90.
        int alpha = Math.max((int) (this.z * 0.75F) - 60, 8);
        int color = (alpha << 24) | 0xFFFFFF;
        for (int i = colors.length - 1; i >= 0; i--) {
            colors[i] = color;
        }
        int offset;
        if (this.active) {
            // Vertical trail: draw along the y range
            offset = (int) this.x - 1;
            // Draws only when the column lies within 12..227, the horizontal range also used as
            // the limits of the horizontal trail.
            if (offset >= 12 && offset < 228) {
                int current;
                if (this.y < 51.0F) {
                    // Rounds the start up to the first point at or below y = 51 that keeps the
                    // 4-pixel spacing from y; for y = 45 that is 45 + 8 = 53.
                    current = (int) this.y + ((51 - (int) this.y + 4 - 1) / 4) * 4;
                } else {
                    current = (int) this.y;
                }
                int end;
                if (this.y2 > 300.0F) {
                    // Caps the end at the last point of the 4-pixel grid that is still at or above
                    // 300, keeping dots aligned with the start.
                    end = (int) this.y + ((300 - (int) this.y) / 4) * 4;
                } else {
                    end = (int) this.y2;
                }
                // The gap is left out only while the owner is not animating and a clip band is
                // set.
                if (this.owner.animating || !this.clipped) {
                    for (int i = current; i < end; i += 4) {
                        gfx.drawRGB(colors, 0, 2, offset, i, 2, 2, true);
                    }
                } else {
                    for (int i = current; i < this.clipX2; i += 4) {
                        gfx.drawRGB(colors, 0, 2, offset, i, 2, 2, true);
                    }
                    // Resumes at the first grid point at or after clipY2, so dots after the gap
                    // keep the same 4-pixel phase.
                    for (int i = current + ((((this.clipY2 - current) + 4) - 1) / 4) * 4; i < end; i += 4) {
                        gfx.drawRGB(colors, 0, 2, offset, i, 2, 2, true);
                    }
                }
            }
        } else {
            // Horizontal trail: draw along the x range
            offset = (int) this.y - 1;
            if (offset >= 51 && offset < 300) {
                int current;
                if (this.x < 12.0F) {
                    // Same round-up as the vertical case, against the left limit x = 12.
                    current = (int) this.x + ((12 - (int) this.x + 4 - 1) / 4) * 4;
                } else {
                    current = (int) this.x;
                }
                int end;
                if (this.x2 > 228.0F) {
                    end = (int) this.x + ((228 - (int) this.x) / 4) * 4;
                } else {
                    end = (int) this.x2;
                }
                for (int i = current; i < end; i += 4) {
                    gfx.drawRGB(colors, 0, 2, i, offset, 2, 2, true);
                }
            }
        }
    }
}
