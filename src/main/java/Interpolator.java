/**
 * Moves a point from a start position toward a target, scaled by the owner's wobble factor.
 * setTarget records the start, the planar distance and direction, and the depth change. Each
 * advance then puts x, y and z at the start plus wobble times those amounts, so wobble 0 gives the
 * start and wobble 1 gives the target.
 */
public abstract class Interpolator extends GameUtils {

	BoardScreen owner;
	
    boolean finished;
    
    float x, y, z;
    
    float targetX, targetY;
    
    private int mode;
    private float startX, startY, startZ;
    private float distance, cosAngle, sinAngle;
    private float targetZ, deltaZ;

    public Interpolator(BoardScreen owner) {
    	finished = true;
    	this.owner = owner;
    }

    public final void setStart(float sx, float sy) {
    	x = sx;
    	y = sy;
    	z = 0.0f;
    }
    
    public final void setTarget(int effect, float tx, float ty, float tz) {
        mode = effect;
        startX = x;
        startY = y;
        startZ = z;
        targetX = tx;
        targetY = ty;
        targetZ = tz;
        float dx = targetX - startX;
        float dy = targetY - startY;
        distance = (float)Math.sqrt(dx*dx + dy*dy);
        // Multiplying by pi/180 turns the degree result into radians for Math.sin and Math.cos.
        float angle = atan2Degrees(dx, dy) * 0.017453292F;
        sinAngle = (float)Math.sin(angle);
        cosAngle = (float)Math.cos(angle);
        deltaZ = targetZ - startZ;
        finished = false;
    }
    
    public void advance() {
        x = startX + cosAngle * distance * owner.wobble;
        // y subtracts the sine term while x adds the cosine term.
        y = startY - sinAngle * distance * owner.wobble;
        
        z = startZ + deltaZ * owner.wobble;

        // Only mode 2 sets finished, and only once the owner has stopped animating. In other modes
        // finished stays false.
        if (!owner.animating) {
            switch (mode) {
	            case 2:
	            	finished = true;
	            	break;
	            default:
		            break;
            }
        }
    }
}
