/**
 * Callback of an Animator: onStep when it moves to another point, onStart when it loads the next
 * queued entry.
 */
public interface AnimatorListener {

	/**
	 * No arguments are passed, so a listener reads any state it needs itself.
	 */
	public void onStep();

	public void onStart();
}
