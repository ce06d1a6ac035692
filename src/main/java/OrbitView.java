/**
 * Scene node laid out on a ring of segments. The constructor derives its angular steps, and
 * drawSegment starts and activates the shared renderer.
 */
public abstract class OrbitView extends SceneNode implements AnimatorListener {
	
	Animator renderer;

	public OrbitView(int segments, float radius, float depth) {
		this.renderer = Animator.EMPTY;
		this.segments = segments;
		this.radius = radius;
		this.depth = depth;
		// For example, 6 segments give step 30 and doubleStep 60 degrees.
		this.step = 180.0f / (float) this.segments;
		this.doubleStep = this.step + this.step;
	}

	public final void setScale(float angle) {
		this.scale = normalizeAngle(angle);
	}
	
	protected final void drawSegment(int offset, int color, int count, boolean astigmatism) {
		
		renderer.start(offset, color, Animator.signExtend22(count));
		
		renderer.activate();
		
		// With astigmatism set, the renderer's phase starts one step increment back.
		if (astigmatism)
			renderer.phase = -renderer.stepIncrement;
		
	}
	
	int segments;
	int sides;
	float doubleStep;
	float step;
	float scale;
	float sideStep;
	float phase;
	float radius;
	float depth;

}
