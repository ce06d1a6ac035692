/**
 * Slides an element between its home spot and one of four off-screen edges over 20 steps, using a
 * Slide. update moves the position by the slide's curve, snaps it to the target at the end and
 * adds the swept area to clipRect. paintIfDirty adds the drawn rectangle to clipRect and clears
 * the redraw flag. startSlideFrom turns the element on and slides it home; startSlideTo slides it
 * out but leaves it active. deactivate turns it off only after a slide has finished.
 */
public final class Tween extends GameUtils {

	static float screenHeight;
	static float bottomLimit;
	private Rect clipRect;
	private int offsetX;
	private int offsetY;
	private int width;
	private int height;
	boolean active;
	boolean needsRedraw;
	boolean finished;
	private Slide tween;
	float posX;
	float posY;
	private float prevX;
	private float prevY;
	private float homeX;
	private float homeY;
	float marginX;
	float marginY;

	public Tween(float homeX, float homeY, float marginX, float marginY, Rect clipRect, int offsetX, int offsetY, int width, int height) {
		this.homeX = homeX;
		this.homeY = homeY;
		this.marginX = marginX;
		this.marginY = marginY;
		this.clipRect = clipRect;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.width = width;
		this.height = height;
	}

	public final boolean update() {
		if (tween != null) {
			prevX = posX;
			prevY = posY;
			Slide slide;
			// Step type 0 moves by a fixed stepX and stepY until its duration runs out; the other
			// types pass a sine or cosine of progress to Slide.step.
			if (!(slide = tween).finished) {
				switch(slide.steps) {
				case 0:
					if (--slide.duration > 0) {
						slide.target.posX += slide.stepX;
						slide.target.posY += slide.stepY;
					} else {
						slide.finished = true;
					}
					break;
				case 1:
					// 0.017453292 is pi/180, which turns progress from degrees into radians.
					slide.step((float)Math.sin((double)(slide.progress * 0.017453292F)));
					break;
				case 2:
				case 3:
					slide.step((float)Math.cos((double)(slide.progress * 0.017453292F)));
				}

				if (slide.finished) {
					slide.target.posX = slide.targetX;
					slide.target.posY = slide.targetY;
				}
			}

			if (tween.finished) {
				finished = true;
				tween = null;
			}

			// Adding 0.5 before the cast rounds the far edges. With prevX 10, posX 30 and marginX
			// 50, the area spans x 10 to 80.
			int oldRight = (int)(prevX + marginX + 0.5F);
			int oldBottom = (int)(prevY + marginY + 0.5F);
			int newRight = (int)(posX + marginX + 0.5F);
			int newBottom = (int)(posY + marginY + 0.5F);
			if (clipRect != null) {
				clipRect.union((int)(prevX < posX ? prevX : posX), (int)(prevY < posY ? prevY : posY), oldRight > newRight ? oldRight : newRight, oldBottom > newBottom ? oldBottom : newBottom);
			}

			needsRedraw = true;
		}

		return needsRedraw;
	}

	public final void requestRedraw() {
		if (active) {
			needsRedraw = true;
		}
	}

	public final boolean paintIfDirty() {
		if (active && needsRedraw) {
			if (clipRect != null) {
				int left = (int)posX + offsetX;
				int top = (int)posY + offsetY;
				clipRect.union(left, top, left + width, top + height);
			}

			needsRedraw = false;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Edge 0 starts marginX off the left, edge 1 at x 240, edge 2 at screenHeight minus marginY,
	 * and any other edge at bottomLimit.
	 */
	public final void startSlideFrom(int edge) {
		switch(edge) {
		case 0:
			posX = -marginX;
			posY = homeY;
			break;
		case 1:
			posX = 240.0F;
			posY = homeY;
			break;
		case 2:
			posX = homeX;
			posY = screenHeight - marginY;
			break;
		default:
			posX = homeX;
			posY = bottomLimit;
		}

		tween = new Slide(this, homeX, homeY, 20);
		finished = false;
		active = true;
	}

	/**
	 * The first argument is never read.
	 */
	public final void startSlideTo(int unused, int edge) {
		float targetY;
		float targetX;
		switch(edge) {
		case 0:
			targetX = -marginX;
			targetY = homeY;
			break;
		case 1:
			targetX = 240.0F;
			targetY = homeY;
			break;
		case 2:
			targetX = homeX;
			targetY = screenHeight - marginY;
			break;
		default:
			targetX = homeX;
			targetY = bottomLimit;
		}

		tween = new Slide(this, targetX, targetY, 20);
		finished = false;
	}

	public final void deactivate() {
		if (finished) {
			active = false;
			finished = false;
		}
	}
}
