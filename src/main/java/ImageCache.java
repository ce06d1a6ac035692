import javax.microedition.lcdui.Image;

// Cache for loaded images with handle-based access and optional single-use mode
public final class ImageCache extends Renderable {

    // When true, images are released immediately after loading (one-shot access)
    private boolean releaseOnGet = true;

    // Integer handle table for all cached images
    int[] handles;

    public final void reset() {
    }

    // Release all cached image handles
    public final void dispose() {
        // A slot holding -1 is empty and is skipped, so the table may contain unused entries
        // without causing a release call.
        for (int i = 0; i < handles.length; i++) {
            if (handles[i] != -1) {
                releaseImage(handles[i]);
            }
        }
    }

    // Load an image by handle from the cache
    public final Image render(int handle, Image image) {
        int val;
        // Returns null for an empty slot; an out-of-range handle throws
        // ArrayIndexOutOfBoundsException.
        if ((val = handles[handle]) == -1) {
            return null;
        }
        // The image parameter is overwritten before use, so any value passed in is ignored.
        image = loadImage(val);
        if (releaseOnGet) {
            releaseImage(val);
        }
        return image;
    }
}
