import java.util.Vector;

public final class GameScreen2
  extends GameUtils
{
  int size;
  private int capacity;
  
  ChildNode[] entries;
  Vector spritePool = ChildNode.allNodes;
  int cursor;
  CameraController[] effects;
  
  public static CameraController layer;
  ChildNode foreground;
  Vector frontList, backList;
  ChildNode[] sortBuffer = new ChildNode[ChildNode.allNodes.capacity()];
  
  /**
   * This clears static references so the scene and the node pool can be collected. A new
   * GameScreen2 cannot be built afterwards until ChildNode.allNodes is set again, because its
   * field initializers read it.
   */
  public static void releaseGraphicsResources()
  {
    GameObject.clipBounds = null;
    layer = null;
    GameObject.scene = null;
    SharedPolygon.releaseGraphicsResources();
    ChildNode.allNodes = null;
    System.gc();
  }
  
  public GameScreen2()
  {
    graphics3D.setViewport(clipX, clipY, clipWidth, clipHeight);
    // This is the centre point of the clip rectangle, in float coordinates.
    GameObject.scaleQ = clipXf + clipWidthf / 2.0F;
    GameObject.scaleR = clipYf + clipHeightf / 2.0F;
    
    capacity = 30;
    size = 0;
    entries = new ChildNode[capacity];
    
    cursor = 0;
    
    effects = new CameraController[1];
    
    GameObject.scene = this;
    
    frontList = new Vector();
    backList = new Vector();
  }
  
  /**
   * The list has a fixed capacity of 30. Once full, the entry is rejected and false is returned,
   * and the list does not grow.
   */
  public final boolean addEntry(ChildNode entry)
  {
    if (size < capacity) {
      entries[(size++)] = entry;
      return true;
    }
    
    return false;
  }
  
  public final boolean removeEntry(ChildNode entry)
  {
    for (int i = 0; i < size; i++) {
      if (entries[i] == entry)
      {
        // Later entries are shifted down one place to keep the order, and the now-stale last slot
        // is left as it is. Only the first matching occurrence is removed.
        size -= 1;int count = size - i;
        if (count > 0) System.arraycopy(entries, i + 1, entries, i, count);
        entry.release();
        
        return true;
      }
    }
    
    return false;
  }
  
  public final void addFrontLayer(ListenerGroup layer)
  {
    frontList.addElement(layer);
  }
  
  public final void addBackLayer(ListenerGroup layer)
  {
    backList.addElement(layer);
  }
  
  /**
   * Front layers come first in the index order, and back layers follow them at offset
   * frontList.size().
   */
  public final ListenerGroup getLayer(int index)
  {
    return index >= frontList.size() ? 
      (ListenerGroup) backList.elementAt(index - frontList.size()) : 
      (ListenerGroup) frontList.elementAt(index);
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
   * This is a Hoare-style quicksort on viewDepth, ascending, over sortBuffer[left..right]
   * inclusive. Every slot in that range must hold a node.
   */
  final void sortByDepth(int left, int right)
  {
    int a = left, b = right;
    
    float p = ((ChildNode) this.sortBuffer[(left + right >> 1)]).viewDepth;
    
    do
    {
      while (((ChildNode) this.sortBuffer[a]).viewDepth < p) a++;
      while (((ChildNode) this.sortBuffer[b]).viewDepth > p) b--;
      
      if (a <= b)
      {
        ChildNode t = this.sortBuffer[a];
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
