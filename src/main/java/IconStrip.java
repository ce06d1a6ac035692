import javax.microedition.lcdui.Image;

/**
 * Vertical menu of OptionField rows. The focused row is drawn on the bar image with blinking
 * arrows around its choice; up/down move the focus over enabled rows, left/right change the
 * focused row's choice and FIRE confirms it. Events to the screen: 0 focus moved, 1 choice
 * changed.
 */
public final class IconStrip extends Widget {
   int id;
   Image image; // bar image: 8 px left cap, 27 px tile, 13 px right cap
   int stripHeight;
   private int spacing; // extra pixels between rows, may be negative
   OptionField[] items;
   int selected;
   private int count;
   private int width;
   private int height;
   private int anchorX;
   private int anchorY;
   private int anchor;

   public IconStrip(ManagerScreen screen, int id, int spacing, String[] labels, Image image) {
      this(screen, id, spacing, labels, null, image);
   }

   public IconStrip(ManagerScreen screen, String[] labels, String[][] choices, Image image) {
      this(screen, 0, 0, labels, choices, image);
   }

   private IconStrip(ManagerScreen screen, int id, int spacing, String[] labels, String[][] choices, Image image) {
      super(screen, -1);
      this.id = id;
      this.spacing = spacing;
      this.image = image;
      this.stripHeight = this.image.getHeight();
      this.count = labels.length;
      this.items = new OptionField[this.count];
      int maxWidth = 0;

      for(int index = 0; index < this.count; ++index) {
         // Row offsets step by stripHeight + spacing from the strip top; with a 30 px bar and
         // spacing -2 the rows sit at 0, 28 and 56.
         this.items[index] = new OptionField(screen, index * (this.stripHeight + this.spacing), this, labels[index], choices == null ? null : choices[index]);
         maxWidth = maxWidth > this.items[index].width ? maxWidth : this.items[index].width;
      }

      // The text starts 10 pixels into the bar, so every bar gets 10 pixels on both sides of the
      // widest row.
      this.width = maxWidth + 20;
      for(int index = 0; index < this.count; ++index) {
         this.items[index].width = this.width;
      }

      // No spacing follows the last row: three 30 px rows with spacing 4 give 3 * 30 + 2 * 4 = 98.
      this.height = this.count * this.stripHeight + (this.count - 1) * this.spacing;
      this.screen.elements.addElement(this);
   }

   public final void setPosition(int x, int y, int anchor) {
      this.anchorX = x;
      this.anchorY = y;
      this.anchor = anchor;
   }

   /**
    * Places the strip and its rows at the anchor given to setPosition and puts the choice arrows
    * beside each row's choice.
    */
   public final void layout() {
      int left = this.anchorX;
      int top = this.anchorY;
      // The bits are the lcdui Graphics anchor values: 1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM;
      // without them the point is the left or top edge. Anchor 3 at (120, 170) with width 100
      // gives left 70.
      if((this.anchor & 1) != 0) {
         left -= this.width >> 1;
      } else if((this.anchor & 8) != 0) {
         left -= this.width;
      }

      if((this.anchor & 2) != 0) {
         top -= this.height >> 1;
      } else if((this.anchor & 32) != 0) {
         top -= this.height;
      }

      this.bounds.set(left, top, left + this.width, top + this.height);
      int y = top;

      for(int index = 0; index < this.count; ++index) {
         OptionField item = this.items[index];
         item.bounds.set(left, y, left + this.width, y + this.stripHeight);
         if(item.choices != null) {
            // Centres a 12 px arrow in the bar, so a 30 px bar puts it 9 px down.
            int arrowY = y + (this.stripHeight - 12 >> 1);
            // The 10 px is the text inset also counted in the width; each call makes new arrow
            // icons.
            item.leftArrow = new IndicatorIcon(this.screen, left + 10 + item.choiceX, arrowY, 0);
            item.rightArrow = new IndicatorIcon(this.screen, left + 10 + item.arrowRightX, arrowY, 1);
         }

         y += this.stripHeight + this.spacing;
      }

      this.visible = true;
      this.dirty = true;
   }

   public final void setOption(int item, int value) {
      this.items[item].selectedIndex = value;
      this.dirty = true;
   }

   public final int option(int item) {
      return this.items[item].selectedIndex;
   }

   /**
    * Polls the keys; returns the focused row when FIRE is pressed, otherwise -1.
    */
   public final int selection() {
      return this.update();
   }

   public final int update() {
      int result = -1;
      // GameMidlet's leftHeld/rightHeld are the physical UP/DOWN keys, upHeld/downHeld LEFT/RIGHT.
      if(GameMidlet.leftHeld) {
         GameMidlet.leftHeld = false;
         this.moveFocus(-1);
      }

      if(GameMidlet.rightHeld) {
         GameMidlet.rightHeld = false;
         this.moveFocus(1);
      }

      // Focus starts on row 0 whether or not that row is enabled, and update needs at least one
      // row.
      OptionField item = this.items[this.selected];
      if(item.choices != null) {
         if(GameMidlet.upHeld) {
            GameMidlet.upHeld = false;
            item.moveSelection(-1);
            this.dirty = true;
            this.screen.handleEvent(this, 1);
         }

         if(GameMidlet.downHeld) {
            GameMidlet.downHeld = false;
            item.moveSelection(1);
            this.dirty = true;
            this.screen.handleEvent(this, 1);
         }

         // Repaints when the blink bit flips so the arrows flash.
         if(this.flagBit3 != this.prevFlagBit3) {
            this.dirty = true;
         }
      }

      // FIRE returns the focused row even when that row has no choices.
      if(GameMidlet.selectHeld) {
         GameMidlet.selectHeld = false;
         result = this.selected;
      }

      return result;
   }

   /**
    * Steps over disabled rows; the focus stays put when no enabled row lies in that direction.
    */
   private void moveFocus(int direction) {
      int index = this.selected + direction;
      // Rows whose visible2 is false count as disabled. From row 1 with row 0 disabled, moving up
      // reaches -1 and the focus stays.
      while(index >= 0 && index < this.count && !this.items[index].visible2) {
         index += direction;
      }

      if(index >= 0 && index < this.count) {
         this.selected = index;
         this.dirty = true;
         this.screen.handleEvent(this, 0);
      }
   }

   public final void paint() {
      for(int index = 0; index < this.count; ++index) {
         if(index == this.selected) {
            this.items[index].paintBody(true);
         } else {
            this.items[index].paint();
         }
      }
   }
}
