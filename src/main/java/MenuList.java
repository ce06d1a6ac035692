/*
 * Draws a scrollable table with a fixed header row, built from a shared image strip of coloured
 * cell backgrounds, and moves a row selection with the keys. buildStrip must run before any
 * MenuList is built, since the constructors take their scroll step from the cell height it stores.
 * setData then takes the rows, column widths and alignments and paints the header into an
 * offscreen buffer. updateLayout centres the viewport and adds scroll arrows, and paint draws the
 * header plus only the visible body rows. update handles keys each tick, reports selection moves
 * through handleEvent and returns the chosen row after a short blink.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList extends ScrollPanel {
  static Image stripImage;
  private static int cellWidth;
  private static int cellHeight;
  private int selected = -1;
  private int rowCount;
  private Image buffer;
  private Graphics bufferGraphics;
  private int totalWidth;
  int visibleRows;
  private String[][] rows;
  private int[] columnCounts;
  private int[] alignments;
  private int[] rowColors;
  private int scrollSteps;
  private int savedColor;

  public static int[] createFilled(int ignoredValue, int length) {
    int[] result;
    // always fills with 6; the first argument is not used
    fillRange(result = new int[length], 6, 0, length);
    return result;
  }

  public static void fillRange(int[] array, int value, int from, int to) {
    for (; from < to; ++from) {
      array[from] = value;
    }

  }

  /**
   * Does nothing once the strip exists, so the first cell size and colours win. Each colour gets a
   * rectangle two cells wide, border first and fill over it. fillRect stops one pixel short of
   * drawRect's right and bottom edges, so the border shows only there. For example, width 10 and
   * four colours give an 80-pixel strip with rectangles at 0, 20, 40 and 60.
   */
  public static void buildStrip(int width, int height, int[] fillColors, int[] borderColors) {
    if (stripImage == null) {
      cellWidth = width;
      cellHeight = height;
      int doubledWidth = width * fillColors.length;
      doubledWidth <<= 1;
      int stripWidth;
      Graphics g;
      if ((g = (stripImage = Image.createImage(stripWidth = doubledWidth, cellHeight)).getGraphics()) != null) {
        int step;
        int rectWidth = (step = width + width) - 1;
        int rectHeight = cellHeight - 1;
        int x = 0;
        int color = 0;

        while (x < stripWidth) {
          g.setColor(borderColors[color]);
          g.drawRect(x, 0, rectWidth, rectHeight);
          g.setColor(fillColors[color]);
          g.fillRect(x, 0, rectWidth, rectHeight);
          x += step;
          ++color;
        }
      }
    }

  }

  public MenuList(ManagerScreen screen) {
    super(screen);
    // One key press scrolls exactly one row.
    super.setStep(cellHeight, cellHeight);
  }

  public MenuList(ManagerScreen screen, int x, int y, int width, int height) {
    super(screen);
    super.setStep(cellHeight, cellHeight);
    this.setBounds(x, y, width, height);
  }

  public final void setBounds(int x, int y, int width, int height) {
    super.setBounds(x, y, width, height);
    // One row of the height is taken by the header; height 100 and cell height 20 give 4 visible
    // body rows.
    this.visibleRows = height / cellHeight - 1;
  }

  /**
   * columnCounts gives each column's width in cells, and each rowColors entry is a strip offset
   * for its row, as drawCells uses it.
   */
  public final void setData(String[][] rows, String[] header, int[] columnCounts, int[] alignments, int[] rowColors) {
    this.rows = rows;
    this.columnCounts = columnCounts;
    this.alignments = alignments;
    this.rowCount = this.rows.length;
    this.rowColors = rowColors;
    this.totalWidth = 0;

    for (int column = 0; column < this.columnCounts.length; ++column) {
      this.totalWidth += this.columnCounts[column];
    }

    this.contentWidth = this.totalWidth * cellWidth;
    // The extra row is the header.
    this.contentHeight = (this.rowCount + 1) * cellHeight;
    // The buffer is created only on the first call, sized to that content width and one row high.
    if (this.buffer == null) {
      this.buffer = Image.createImage(this.contentWidth, cellHeight);
      this.bufferGraphics = this.buffer.getGraphics();
    }

    this.drawCells(header, 0, 0, 0, 0, true, this.bufferGraphics);
    this.scrollSteps = 0;
  }

  public final void updateLayout() {
    this.clampViewport();
    this.addArrows();
  }

  /**
   * style is an offset in cells into the strip. Inner cells show strip cell style and the closing
   * cell shows style + 1, so style 0 uses the first colour, 2 the second and 4 the third. The
   * caller's clip is saved and restored around each cell, because clipRect can only narrow it.
   */
  private void drawCells(String[] labels, int x, int y, int row, int style, boolean opaque, Graphics g) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    int rowY = y + (row * cellHeight);

    int column;
    for (column = 0; column < this.columnCounts.length; ++column) {
      int textX = x + 2;

      for (int cell = 0; cell < this.columnCounts[column] - 1; ++cell) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(x, rowY, cellWidth, cellHeight);
        g.drawImage(stripImage, x - style * cellWidth, rowY, 20);
        x += cellWidth;
      }

      // the last cell of a column uses the closing part of the strip
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      g.clipRect(x, rowY, cellWidth, cellHeight);
      g.drawImage(stripImage, x - (style + 1) * cellWidth, rowY, 20);
      x += cellWidth;
      int anchor = 20;
      // The header row keeps the top-left anchor, while body rows take the column alignment. Bit 8
      // right-aligns text at the column edge less 2, and bit 1 centres it, so a column from 0 to
      // 30 centres at (2 + 28) >> 1 = 15.
      if (row > 0) {
        if (((anchor = this.alignments[column]) & 8) != 0) {
          textX = x - 2;
        } else if ((anchor & 1) != 0) {
          textX = textX + x - 2 >> 1;
        }
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
      mainFont.drawTextColored(labels[column], textX, rowY, anchor, true, g, 1);
    }

    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public final void paint() {
    int x = this.bounds.left + this.scrollX;
    // The header comes from the buffer and scrolls only sideways; the body is clipped to the area
    // below it.
    gfx.setClip(this.bounds.left, this.bounds.top, this.viewportWidth, cellHeight);
    gfx.drawImage(this.buffer, x, this.bounds.top, 20);
    gfx.setClip(this.bounds.left, this.bounds.top + cellHeight, this.viewportWidth, this.viewportHeight - cellHeight);
    int y = this.bounds.top + this.scrollY;
    Graphics g = gfx;
    int first = 0;
    int last = this.rowCount;
    int clipTop;
    int clipBottom = (clipTop = g.getClipY()) + g.getClipHeight();
    // only draw rows that intersect the clip area
    int hiddenAbove;
    // Rows wholly above the clip are skipped. With top 100, scrollY -60 and cell height 20, y is
    // 40 and the clip starts at 120. hiddenAbove is then 60, so drawing starts at row 3, which
    // lands at 40 + 4 * 20 = 120.
    if ((hiddenAbove = clipTop - y - cellHeight) >= cellHeight) {
      first = hiddenAbove / cellHeight;
    }

    int hiddenBelow;
    // Whole rows below the clip bottom are dropped from the end in the same way.
    if ((hiddenBelow = y + this.contentHeight - clipBottom) >= cellHeight) {
      last -= hiddenBelow / cellHeight;
    }

    for (; first < last; ++first) {
      int style = this.rowColors[first];
      // The selection style overrides the row's own style.
      if (first == this.selected) {
        style = 2;
      }

      this.drawCells(this.rows[first], x, y, first + 1, style, true, g);
    }

  }

  public final void select(int row) {
    this.selected = row;
    this.dirty = true;
  }

  /**
   * savedColor holds a single value, so markRow and unmarkRow must be paired for one row before
   * another row is marked. Style 4 is the third strip colour.
   */
  public final void markRow(int row) {
    this.savedColor = this.rowColors[row];
    this.rowColors[row] = 4;
    if (row != this.selected) {
      this.dirty = true;
    }

  }

  public final void unmarkRow(int row) {
    this.rowColors[row] = this.savedColor;
    if (row != this.selected) {
      this.dirty = true;
    }

  }

  public final void swapRows(int first, int second) {
    String[] temp = this.rows[first];
    this.rows[first] = this.rows[second];
    this.rows[second] = temp;
  }

  /**
   * Returns -1 except on the tick that ends a confirmed selection, when it returns the selected
   * row.
   */
  public final int update() {
    int result = -1;
    int dy = 0;
    int dx = 0;
    if (this.scrollSteps > 0) {
      // blink the confirmed row before reporting it
      if ((--this.scrollSteps & 1) != 0) {
        this.dirty = true;
      } else {
        this.select(this.selected);
      }

      if (this.scrollSteps == 0) {
        result = this.selected;
      }
    } else {
      // Up and down scroll sideways by one step; if both are held, down wins.
      if (GameMidlet.upHeld) {
        dx = this.stepX;
      }

      if (GameMidlet.downHeld) {
        dx = -this.stepX;
      }

      // With no selection (-1), left and right only scroll vertically.
      if (this.selected >= 0) {
        if (GameMidlet.leftHeld || GameMidlet.fireHeld) {
          // Clearing the flag consumes the press, so the next call does not move again unless the
          // flag is set anew.
          GameMidlet.leftHeld = false;
          if (this.selected > 0) {
            this.dirty = true;
            this.select(this.selected - 1);
            // Scrolls up a row once the selection reaches the top visible row; with scrollY -60
            // and cell height 20 that is row 3.
            if (this.selected <= -this.scrollY / cellHeight) {
              dy = this.stepY;
            }

            this.screen.handleEvent(this, this.selected);
          }
        }

        if (GameMidlet.rightHeld || GameMidlet.softFireHeld) {
          GameMidlet.rightHeld = false;
          if (this.selected < this.rowCount - 1) {
            this.dirty = true;
            this.select(this.selected + 1);
            // Scrolls down once the selection reaches the last row that fits below the header;
            // with scrollY 0, viewport 100 and cell height 20 that is row 4.
            if (this.selected >= (-this.scrollY + this.viewportHeight) / cellHeight - 1) {
              dy = -this.stepY;
            }

            this.screen.handleEvent(this, this.selected);
          }
        }

        if (GameMidlet.selectHeld) {
          GameMidlet.selectHeld = false;
          this.scrollSteps = 4;
        }
      } else {
        if (GameMidlet.leftHeld) {
          dy = this.stepY;
        }

        if (GameMidlet.rightHeld) {
          dy = -this.stepY;
        }
      }
    }

    if (dy == 0 && dx == 0) {
      if (this.flagBit3 != this.prevFlagBit3) {
        this.updateArrows();
      }
    } else {
      this.scrollBy(dx, dy);
    }

    return result;
  }

  public final void scrollToRow(int row) {
    // Puts the row's top near the middle of the viewport, then clamps. Row 10 with cell height 20
    // and viewport 100 gives -(200 - 50 + 20) = -170, so the row draws at top - 170 + 11 * 20 =
    // top + 50.
    this.scrollVertical(-(row * cellHeight - (this.viewportHeight >> 1) + cellHeight));
  }

  public final void remove() {
    super.remove();
    this.buffer = null;
    this.bufferGraphics = null;
    System.gc();
  }
}
