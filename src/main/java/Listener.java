/**
 * A 2D drawable held by a RenderPass. Enabled listeners are drawn in the pass, with
 * the pass priority passed to onNotify.
 */
public interface Listener {

	public boolean isEnabled();

	/**
	 * Receives the priority of the pass drawing this listener.
	 */
	public void onNotify(int priority);
}
