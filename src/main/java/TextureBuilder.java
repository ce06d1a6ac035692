/*
 * Lazily builds an M3G texture whose pixels come from the owning LayerStack. The first getTexture
 * call reserves the stack's current frame index. When textureIndex is set, that call also renders
 * the frame and sizes the Image2D from it; later calls return the cached texture2D. uploadFrame
 * re-renders the reserved frame and copies it in only if its size still matches. encodePixels
 * packs getRGB output into the byte layouts for format 99 (RGB) or 100 (RGBA).
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

public final class TextureBuilder extends TextureSlot {
    private int format = 99;
    private int width;
    private int height;
    int stride;
    private Image2D texture;
    private int sourceIndex;

    public TextureBuilder(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final Texture2D getTexture(int valueMax, int x, int y) {
        if (texture2D == null) {
            Image image = null;
            // Records the frame index before the cursor moves, so uploadFrame can rebuild the same
            // frame later.
            sourceIndex = stack.frameCursor;

            if (textureIndex == -1) {
                // With no texture index the frame slot is still consumed, so the cursor advances
                // as it would after rendering. The constructor's size and the default RGB format
                // are used.
                stack.frameCursor++;
            } else {
                image = stack.nextFrame();
                format = valueMax;
                width = image.getWidth();
                height = image.getHeight();
            }

            texture = new Image2D(format, width, height);

            // Stride is bytes per row: 3 per pixel for RGB, 4 for RGBA; width 64 gives 192 or 256.
            // Other formats leave stride unchanged.
            switch (format) {
                case 99:
                    stride = width * 3;
                    break;
                case 100:
                    stride = width * 4;
                    break;
                default:
                    break;
            }

            createTexture(texture, x, y);
            if (textureIndex != -1) {
                uploadIfSized(image);
            }
        }

        return texture2D;
    }

    public final void uploadFrame() {
        uploadIfSized(stack.buildFrame(sourceIndex));
    }

    public final void setPixels(byte[] bytes) {
        texture.set(0, 0, width, height, bytes);
    }

    private void uploadIfSized(Image image) {
        // A size mismatch skips the upload without any error.
        if (image.getWidth() == width && image.getHeight() == height) {
            setPixels(toBytes(image));
        }
    }

    public final byte[] toBytes(Image image) {
        return encodePixels(image, format);
    }

    public static byte[] encodePixels(Image image, int format) {
        int width = image.getWidth();
        int height = image.getHeight();
        int pixelCount = width * height;
        int[] pixels = new int[pixelCount];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        byte[] result = null;

        switch (format) {
            case 99:
                result = new byte[pixelCount * 3];
                int offset = 0;

                for (int i = 0; i < pixelCount; i++) {
                    // getRGB yields 0xAARRGGBB ints; the byte cast keeps the low 8 bits, so this
                    // writes red, green and blue in order.
                    result[offset++] = (byte) (pixels[i] >> 16);
                    result[offset++] = (byte) (pixels[i] >> 8);
                    result[offset++] = (byte) pixels[i];
                }

                return result;
            case 100:
                // pixelCount << 2 allots four bytes per pixel.
                result = new byte[pixelCount << 2];
                offset = 0;

                for (int i = 0; i < pixelCount; i++) {
                    result[offset++] = (byte) (pixels[i] >> 24);
                    result[offset++] = (byte) (pixels[i] >> 16);
                    result[offset++] = (byte) (pixels[i] >> 8);
                    result[offset++] = (byte) pixels[i];
                }

                return result;
            // Any other format returns null.
            default:
                return result;
        }
    }
}
