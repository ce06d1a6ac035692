/*
 * Keeps an ordered list of listeners for one pass with a fixed priority. notifyListeners walks the
 * list in insertion order, calls applyClip and then onNotify(priority) on each enabled listener,
 * and hands back a state value.
 */
import java.util.Vector;

public final class RenderPass extends GameUtils {
	 private Vector listeners;
	 private int priority;
	
	public RenderPass(int size, int priority) {
		this.listeners = new Vector(size);
		this.priority = priority;
	}

	public final void addListener(Listener listener) {
		this.listeners.addElement(listener);
	}

	public final void removeListener(Listener listener) {
		this.listeners.removeElement(listener);
	}

	public final void clearListeners() {
		this.listeners.removeAllElements();
		System.gc();
	}

	public final int notifyListeners(int state) {
		
		int index;
		int count = this.listeners.size();

		for (index = 0; index < count; index++) {
			
			Listener listener = (Listener)this.listeners.elementAt(index);
			
			if (listener.isEnabled()) {
				// The 3D target is released at most once per call. The method then returns 1, so a
				// caller that passes that value back skips the release on the next pass.
				if (1 != state) {
					
					state = 1;
					
					graphics3D.releaseTarget();
					
				}
				
				applyClip();
				listener.onNotify(this.priority);
			}
			
		}

		return state;
		
	}

}
