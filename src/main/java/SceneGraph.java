/*
 * Holds the scene for 3D drawing: up to 30 scene nodes in a fixed array, front and back lists of
 * render passes, and a buffer that can be ordered by view depth. The constructor sets the viewport
 * and projection centre and stores itself in GameObject.scene. In a frame, beginFrame binds the 3D
 * target to the clipped graphics, then render sets up the foreground and the static layer and
 * marks the clip rectangle dirty.
 */
import java.util.Vector;

public final class SceneGraph
  extends GameUtils
{
  int size;
  private int capacity;
  
  SceneNode[] entries;
  Vector spritePool = SceneNode.allNodes;
  int cursor;
  CameraController[] effects;
  
  public static CameraController layer;
  SceneNode foreground;
  Vector frontList, backList;
  SceneNode[] sortBuffer = new SceneNode[SceneNode.allNodes.capacity()];
  
  /**
   * This clears static references so the scene and the node pool can be collected. A new
   * SceneGraph cannot be built afterwards until SceneNode.allNodes is set again, because its
   * field initializers read it.
   */
  public static void releaseGraphicsResources()
  {
    GameObject.clipBounds = null;
    layer = null;
    GameObject.scene = null;
    SharedPolygon.releaseGraphicsResources();
    SceneNode.allNodes = null;
    System.gc();
  }
  
  public SceneGraph()
  {
    graphics3D.setViewport(clipX, clipY, clipWidth, clipHeight);
    // The projection centre is the middle of the clip rectangle; e.g. a clip x of 0 and a width of
    // 240 give 120.
    GameObject.scaleQ = clipXf + clipWidthf / 2.0F;
    GameObject.scaleR = clipYf + clipHeightf / 2.0F;
    
    capacity = 30;
    size = 0;
    entries = new SceneNode[capacity];
    
    cursor = 0;
    
    effects = new CameraController[1];
    
    GameObject.scene = this;
    
    frontList = new Vector();
    backList = new Vector();
  }
  
  public final boolean addEntry(SceneNode entry)
  {
    // When all 30 slots are used this returns false and leaves the array unchanged.
    if (size < capacity) {
      entries[(size++)] = entry;
      return true;
    }
    
    return false;
  }
  
  public final boolean removeEntry(SceneNode entry)
  {
    for (int i = 0; i < size; i++) {
      if (entries[i] == entry)
      {
        // Shifting the tail down one slot keeps the order of the rest; e.g. with size 5 and a
        // match at 2, size becomes 4 and entries 3 and 4 move to 2 and 3. Only the first match is
        // removed.
        size -= 1;int count = size - i;
        if (count > 0) System.arraycopy(entries, i + 1, entries, i, count);
        entry.release();
        
        return true;
      }
    }
    
    return false;
  }
  
  public final void addFrontLayer(RenderPass layer)
  {
    frontList.addElement(layer);
  }
  
  public final void addBackLayer(RenderPass layer)
  {
    backList.addElement(layer);
  }
  
  public final RenderPass getLayer(int index)
  {
    // Indexes run through the front list first and then the back list; with 2 front passes, index
    // 3 returns back element 1.
    return index >= frontList.size() ? 
      (RenderPass) backList.elementAt(index - frontList.size()) : 
      (RenderPass) frontList.elementAt(index);
  }
  
  public final void render()
  {
    foreground.setup();

    layer.setup();
    
    midlet.markDirty(clipX, clipY, clipX + clipWidth, clipY + clipHeight);
  }
  
  public static void beginFrame()
  {
    gfx.setClip(clipX, clipY, clipWidth, clipHeight);
    graphics3D.bindTarget(gfx, false, 0);
  }
  
  /**
   * Hoare-style quicksort of sortBuffer from left to right, both inclusive, into ascending
   * viewDepth, with the middle element as pivot; both bounds must be valid indices.
   */
  final void sortByDepth(int left, int right)
  {
    int a = left, b = right;
    
    float p = ((SceneNode) this.sortBuffer[(left + right >> 1)]).viewDepth;
    
    do
    {
      while (((SceneNode) this.sortBuffer[a]).viewDepth < p) a++;
      while (((SceneNode) this.sortBuffer[b]).viewDepth > p) b--;
      
      if (a <= b)
      {
        SceneNode t = this.sortBuffer[a];
        this.sortBuffer[a] = this.sortBuffer[b];
        this.sortBuffer[b] = t;
        
        a++;
        b--;
      }
    } while (a <= b);
    
    if (left < b) sortByDepth(left, b);
    if (a < right) sortByDepth(a, right);
  }
}
