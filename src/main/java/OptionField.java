/*
 * Draws a label, optionally followed by a cycling choice between two arrow icons, over an optional
 * tiled frame. The constructor measures the label and the widest choice to fix all offsets and the
 * total width. paintBody draws the frame from three slices of one strip, then the texts and, with
 * a frame, the arrows; moveSelection steps the choice and skips disabled ones.
 */
import javax.microedition.lcdui.Image;

public final class OptionField extends Widget {
   private IconStrip iconStrip; // frame image strip
   private String label; // static label text
   String[] choices; // dropdown choices
   private int choiceCount;
   int selectedIndex; // currently selected choice index
   int choiceX; // x offset of left arrow
   private int choiceOffset; // x offset of choice text center
   int arrowRightX; // x offset of right arrow
   int width; // total visual width including arrows and spacing
   boolean visible2;
   private boolean[] enabledChoices; // per-choice enabled flags
   IndicatorIcon leftArrow;
   IndicatorIcon rightArrow;

   public OptionField(ManagerScreen world, int y, IconStrip strip, String label, String[] choices) {
      super(world, -1);
      this.visible2 = true;
      this.iconStrip = strip;
      this.label = label;
      this.choices = choices;
      this.width = mainFont.getWidth(this.label);
      if(this.choices != null) {
         this.choiceCount = this.choices.length;
         this.enabledChoices = new boolean[this.choiceCount];
         int maxChoiceWidth = 0;

         for(int index = 0; index < this.choiceCount; ++index) {
            this.enabledChoices[index] = true;
            int choiceWidth = mainFont.getWidth(this.choices[index]);
            maxChoiceWidth = maxChoiceWidth > choiceWidth?maxChoiceWidth:choiceWidth;
         }

         // Layout with a 2-pixel gap: a 50-pixel label and a 40-pixel widest choice give choiceX
         // 52, choiceOffset 84, arrowRightX 104 and width 116.
         this.width += 2;
         this.choiceX = this.width;
         this.width += 12; // arrow button
         this.choiceOffset = this.width + (maxChoiceWidth >> 1);
         this.width += maxChoiceWidth;
         this.arrowRightX = this.width;
         this.width += 12; // arrow button
      }
   }

   public final void paint() {
      this.paintBody(false);
   }

   public final void paintBody(boolean hasFrame) {
      int x = this.bounds.left;
      int y = this.bounds.top;
      int textX = x + 10;
      int textY = y + 2;
      // tiled frame background
      int width = 0;
      // The strip holds an 8-pixel left cap, a 27-pixel middle tile at x 8 and a 13-pixel right
      // cap at x 35, each drawn with the image shifted under its clip; the middle spans width
      // minus 21, e.g. width 116 gives three tiles plus a 14-pixel remainder.
      if(hasFrame) {
         width = this.width;
         Image img = this.iconStrip.image;
         int patH = this.iconStrip.stripHeight;
         gfx.setClip(x, y, 8, patH);
         gfx.drawImage(img, x, y, 20);
         x += 8;
         width -= 21;
         int numPatterns = width / 27;

         for(int pattern = 0; pattern < numPatterns; ++pattern) {
            gfx.setClip(x, y, 27, patH);
            gfx.drawImage(img, x - 8, y, 20);
            x += 27;
         }

         int rest;
         if((rest = width % 27) > 0) {
            gfx.setClip(x, y, rest, patH);
            gfx.drawImage(img, x - 8, y, 20);
            x += rest;
         }

         gfx.setClip(x, y, 13, patH);
         gfx.drawImage(img, x - 27 - 8, y, 20);
      }

      mainFont.drawTextColored(this.label, textX, textY, 20, false, gfx, 0);
      if(this.choices != null) {
         // The choice is centred (anchor 17) at its offset from the text start.
         mainFont.drawText(this.choices[this.selectedIndex], textX + this.choiceOffset, textY, 17, false, gfx);
         if(hasFrame) {
            // leftArrow and rightArrow are not set here and must be assigned before
            // paintBody(true) runs on a field with choices.
            this.leftArrow.paint();
            this.rightArrow.paint();
         }
      }

   }

   public final void moveSelection(int direction) {
      do {
         // Adding choiceCount keeps the sum non-negative for direction -1, e.g. 3 choices at 0 go
         // to 2; every choice starts enabled, at least one must stay enabled for the loop to end,
         // and a field without choices must not call this.
         this.selectedIndex = (this.selectedIndex + direction + this.choiceCount) % this.choiceCount;
      } while(!this.enabledChoices[this.selectedIndex]);

      this.dirty = true;
   }

   public final int update() {
      return -1;
   }
}
