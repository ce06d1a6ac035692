/**
 * Keeps a rectangular view onto content larger or smaller than it, with scroll offsets running
 * from zero down to the negative overflow, and shows up to four arrow icons on sides where more
 * content lies. setBounds fixes the original rectangle and resets scrolling. clampViewport shrinks
 * and centres the bounds around small content, and addArrows must follow it, since the arrows are
 * placed from those bounds. scrollBy and scrollVertical clamp the offsets, and updateArrows
 * switches each arrow's visibility. contentWidth and contentHeight must be set before laying out.
 */
public abstract class ScrollPanel extends Widget {
  /**
   * These are the bounds passed to setBounds; clampViewport restarts from them each time, so
   * centring never accumulates.
   */
  private int originX;
  private int originY;
  private int viewWidth;
  private int viewHeight;
  /**
   * Scroll offsets are zero or negative, and content is drawn at the bounds plus these offsets.
   */
  int scrollX;
  int scrollY;
  int contentWidth;
  int contentHeight;
  int viewportWidth;
  int viewportHeight;
  int stepX = 2;
  int stepY = 2;
  private IndicatorIcon[] arrows = new IndicatorIcon[4];

  public ScrollPanel(ManagerScreen screen) {
    super(screen, -1);
    // The panel registers itself with the screen's element list on construction.
    this.screen.elements.addElement(this);
  }

  public ScrollPanel(ManagerScreen screen, int x, int y, int width, int height) {
    super(screen, -1);
    this.screen.elements.addElement(this);
    this.setBounds(x, y, width, height);
  }

  public void setBounds(int x, int y, int width, int height) {
    this.originX = x;
    this.originY = y;
    this.viewWidth = width;
    this.viewHeight = height;
    this.resetViewport();
  }

  private void resetViewport() {
    this.bounds.set(this.originX, this.originY, this.originX + this.viewWidth, this.originY + this.viewHeight);
    this.viewportWidth = this.viewWidth;
    this.viewportHeight = this.viewHeight;
    this.scrollX = 0;
    this.scrollY = 0;
  }

  protected final void clampViewport() {
    this.resetViewport();
    // center content that is smaller than the viewport
    int spareWidth;
    // With viewport 200 and content 150 there are 50 pixels spare, so each side moves in by 25 and
    // the viewport becomes 150 wide.
    if ((spareWidth = this.viewportWidth - this.contentWidth) > 0) {
      int halfWidth = spareWidth >> 1;
      this.bounds.left += halfWidth;
      this.bounds.right -= halfWidth;
      this.viewportWidth = this.contentWidth;
    }

    int spareHeight;
    if ((spareHeight = this.viewportHeight - this.contentHeight) > 0) {
      int halfHeight = spareHeight >> 1;
      this.bounds.top += halfHeight;
      this.bounds.bottom -= halfHeight;
      this.viewportHeight = this.contentHeight;
    }

  }

  public final void setStep(int stepX, int stepY) {
    this.stepX = stepX;
    this.stepY = stepY;
  }

  protected final void addArrows() {
    this.removeArrows();
    int center;
    if (this.contentHeight > this.viewportHeight) {
      // Arrows are 12 pixels square, centred on the bounds and placed just outside them.
      center = this.bounds.left + this.bounds.right - 12 >> 1;
      this.arrows[2] = new IndicatorIcon(this.screen, center, this.bounds.top - 12, 2);
      // Each arrow is created hidden, then updateArrows switches it on according to the current
      // scroll.
      this.arrows[2].visible = false;
      this.arrows[3] = new IndicatorIcon(this.screen, center, this.bounds.bottom, 3);
      this.arrows[3].visible = false;
      this.screen.elements.addElement(this.arrows[2]);
      this.screen.elements.addElement(this.arrows[3]);
      this.updateArrows();
    }

    if (this.contentWidth > this.viewportWidth) {
      center = this.bounds.top + this.bounds.bottom - 12 >> 1;
      this.arrows[0] = new IndicatorIcon(this.screen, this.bounds.left - 12, center, 0);
      this.arrows[0].visible = false;
      this.arrows[1] = new IndicatorIcon(this.screen, this.bounds.right, center, 1);
      this.arrows[1].visible = false;
      this.screen.elements.addElement(this.arrows[0]);
      this.screen.elements.addElement(this.arrows[1]);
      this.updateArrows();
    }

  }

  protected final void scrollBy(int dx, int dy) {
    int x = this.scrollX + dx;
    // The result stays between viewportWidth - contentWidth and 0, so content 300 wide in a 200
    // viewport allows -100 to 0.
    this.scrollX = Math.min(Math.max(Math.min(x, this.contentWidth - this.viewportWidth), this.viewportWidth - this.contentWidth), 0);
    this.scrollVertical(this.scrollY + dy);
    this.updateArrows();
    this.dirty = true;
  }

  protected final void scrollVertical(int y) {
    // This is the same clamp as scrollBy, applied vertically. It neither refreshes the arrows nor
    // marks the panel dirty, so callers such as scrollToRow must do that.
    this.scrollY = Math.min(Math.max(Math.min(y, this.contentHeight - this.viewportHeight), this.viewportHeight - this.contentHeight), 0);
  }

  protected final void updateArrows() {
    for (int index = 0; index < 4; ++index) {
      IndicatorIcon arrow;
      if ((arrow = this.arrows[index]) != null) {
        // A visible arrow is marked dirty both before and after the change, so its old area
        // repaints when it hides.
        if (arrow.visible) {
          arrow.dirty = true;
        }

        switch (index) {
          case 0:
            // Left and up show when scrolled away from the start; right and down show when content
            // extends past the viewport's far edge.
            arrow.visible = this.scrollX < 0;
            break;
          case 1:
            arrow.visible = this.viewportWidth < this.contentWidth + this.scrollX;
            break;
          case 2:
            arrow.visible = this.scrollY < 0;
            break;
          case 3:
            arrow.visible = this.viewportHeight < this.contentHeight + this.scrollY;
        }

        if (arrow.visible) {
          arrow.dirty = true;
        }
      }
    }

  }

  public final void removeArrows() {
    for (int index = 0; index < this.arrows.length; ++index) {
      IndicatorIcon arrow;
      if ((arrow = this.arrows[index]) != null) {
        this.screen.elements.removeElement(arrow);
        this.arrows[index] = null;
      }
    }

  }

  public void remove() {
    // The arrows are separate screen elements, so they are taken off the screen before the panel
    // itself.
    this.removeArrows();
    super.remove();
    System.gc();
  }
}
