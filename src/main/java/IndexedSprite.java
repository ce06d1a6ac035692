/**
 * Abstract orbit view with one segment that takes its sprite sheet from SpriteSheet instance slot
 * index.
 */
public abstract class IndexedSprite
    extends OrbitView {

  SpriteSheet sprite;

  public IndexedSprite(int index, float size) {
    super(1, 0.0F, size);
    this.segments = 1;
    this.sprite = (SpriteSheet) SpriteSheet.instances[index];
  }
}
