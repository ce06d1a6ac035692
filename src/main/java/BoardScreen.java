/*
 * Runs a tree-shaped menu drawn as tile pieces: TreeNode holds the levels and cursors, and update
 * turns held keys into moves between siblings, into a child level or back to the parent. Each move
 * calls advanceFrame, which lays out the selected branch and sends pieces to new targets over a
 * short eased animation. Two-bit states per sprite, built from the previous and current active id
 * lists, decide which pieces animate and which fly back to their parent. When an animation ends,
 * update either shows the arrows and reports the cursor to the screen or, after a collapse, hides
 * the board and returns the chosen node's index.
 */
import java.util.Vector;

public final class BoardScreen extends Widget {
   TreeNode currentNode; // current navigation node
   /**
    * Looked up by sprite id in advanceFrame and focus; its ids are shared with sprites, tileTypes2
    * and the state arrays.
    */
   Vector nodes = new Vector(); // all nodes, indexed by sprite id
   byte[] tileTypes2; // per-piece tile type indices
   SpriteSet tileSet; // tile set used by this board
   int spriteCount2; // number of pieces on the board
   int auxValue;
   int boardMode;
   MovingPanel[] sprites; // board piece sprites
   private int[] prevActiveIds; // previous frame active sprite ids
   int[] activeIds; // current frame active sprite ids
   int activeCount; // current frame active sprite count
   private int[] animIds; // sprites needing animation updates
   private int animCount;
   private int[] spriteStates; // 2 bits per sprite: current & previous activity
   boolean dualLayer; // enables TrailEffect sprites
   TrailEffect[] extraSprites;
   private int[] prevExtraIds;
   int[] extraIds;
   int extraCount;
   private int[] extraAnimIds;
   private int extraAnimCount;
   private int[] extraStates;
   int originX; // label and target origin x
   int originY; // label and target origin y
   private float scale; // piece scale factor
   float timing;
   private int buttonMask; // bitmask of available navigation directions
   private boolean transitioning;
   private IndicatorIcon[] buttons = new IndicatorIcon[4];
   boolean animating;
   private float angle;
   private float targetAngle;
   private float angleStep;
   float wobble; // eased animation progress (sine of the current angle)
   private ItemList listener;
   private int eventCode;
   /**
    * Rows of button bits: row 0 when hasMatchingParity holds, row 1 otherwise; the entries are the
    * bits for a child that has children, for a possible step back and for a possible step forward,
    * where bit 1 << i shows buttons[i].
    */
   private static int[][] buttonMasks = new int[][]{{2, 4, 8}, {8, 1, 2}};

   public BoardScreen(ManagerScreen manager, int tileSetIndex, Object[] nodeData, byte[] tileTypes, float timing, boolean dualLayer, int boardMode, int originY, int top, ItemList listener) {
      super(manager, -1);
      this.originX = 120;
      this.originY = originY;
      this.scale = 1.0F;
      this.timing = timing;
      this.listener = listener;
      this.eventCode = 1;
      this.bounds.set(12, top, 228, 300);
      setClipRectFromBounds(this.bounds);
      this.tileSet = (SpriteSet)DataBlock.instances[tileSetIndex];
      // Half the tile set's columns and rows go into MovingPanel statics; paint multiplies them by
      // a sprite's value to centre each frame on the sprite's position.
      MovingPanel.frameCount = (MovingPanel.cachedLayer = this.tileSet).columns >> 1;
      MovingPanel.frameIndex3 = MovingPanel.cachedLayer.rows >> 1;
      // Built before the arrays below, which are sized from spriteCount2 as it stands after this
      // call.
      this.currentNode = new TreeNode(this, nodeData);
      this.dualLayer = dualLayer;
      this.boardMode = boardMode;
      this.tileTypes2 = tileTypes;
      this.sprites = new MovingPanel[this.spriteCount2];

      for(int index = 0; index < this.spriteCount2; ++index) {
         this.sprites[index] = new MovingPanel(this);
      }

      this.prevActiveIds = new int[this.spriteCount2];
      this.activeIds = new int[this.spriteCount2];
      this.animIds = new int[this.spriteCount2];
      this.spriteStates = new int[this.spriteCount2];
      this.activeCount = 0;
      this.animCount = 0;
      if(this.dualLayer) {
         this.extraSprites = new TrailEffect[this.spriteCount2];

         for(int index = 0; index < this.spriteCount2; ++index) {
            this.extraSprites[index] = new TrailEffect(this);
         }

         this.prevExtraIds = new int[this.spriteCount2];
         this.extraIds = new int[this.spriteCount2];
         this.extraAnimIds = new int[this.spriteCount2];
         this.extraStates = new int[this.spriteCount2];
         this.extraCount = 0;
         this.extraAnimCount = 0;
      }

      // Arrows sit left and right of the origin row and above and below the board; slot i is shown
      // by bit 1 << i of buttonMask.
      int buttonY = originY - 6;
      this.buttons[0] = new IndicatorIcon(this.screen, 0, buttonY, 0);
      this.screen.elements.addElement(this.buttons[0]);
      this.buttons[1] = new IndicatorIcon(this.screen, 228, buttonY, 1);
      this.screen.elements.addElement(this.buttons[1]);
      this.buttons[2] = new IndicatorIcon(this.screen, 114, top - 12, 2);
      this.screen.elements.addElement(this.buttons[2]);
      this.buttons[3] = new IndicatorIcon(this.screen, 114, 300, 3);
      this.screen.elements.addElement(this.buttons[3]);

      // All start hidden; buttonMask stays zero until the first finished animation computes it.
      for(IndicatorIcon button : this.buttons) {
         button.dirty = false;
         button.visible = false;
      }

      this.transitioning = false;
      this.screen.elements.addElement(this);
   }

   /**
    * The angle runs from 0 to 90 degrees in equal parts, e.g. 12 steps give 7.5 degrees per
    * update, and wobble follows its sine from 0 to 1.
    */
   private void startAnimation(int steps) {
      this.wobble = 0.0F;
      this.angle = 0.0F;
      this.targetAngle = 90.0F;
      this.angleStep = this.targetAngle / steps;
      this.animating = true;
   }

   public final int update() {
      int result = -1;
      boolean changed = false;
      // Keys are read only while no animation runs, and a consumed key flag is cleared so one
      // press makes one move.
      if(!this.animating) {
         if(GameMidlet.selectHeld) {
            GameMidlet.selectHeld = false;
            TreeNode next;
            // Select first tries to enter the selected child's level; only when there is none does
            // an expanded child start the collapse.
            if((next = this.currentNode.advance()) != null) {
               this.currentNode = next;
               this.notifyListener();
               changed = true;
            } else if(this.currentNode.currentChild().expanded) {
               // collapse every visible piece into the origin before leaving
               this.transitioning = true;
               // Twelve steps; transitioning makes the end of this animation hide the board and
               // return a result instead of reporting the cursor.
               this.startAnimation(12);
               float targetX = this.originX;
               float targetY = this.originY;
               // Only pieces active now take part, so animIds is rebuilt from activeIds alone.
               this.animCount = 0;

               for(int n = 0; n < this.activeCount; ++n) {
                  int id = this.activeIds[n];
                  this.sprites[id].setTarget(2, targetX, targetY, 0.5F, 0.0F);
                  this.animIds[this.animCount++] = id;
               }

               if(this.dualLayer) {
                  this.extraAnimCount = 0;

                  for(int n = 0; n < this.extraCount; ++n) {
                     int id = this.extraIds[n];
                     this.extraSprites[id].startMove(2, targetX, targetY, targetX, targetY, 0.0F);
                     this.extraAnimIds[this.extraAnimCount++] = id;
                  }
               }

               // computeMasks leaves buttonMask zero while animating, so this hides every arrow
               // during the collapse.
               this.computeMasks();
               this.updateButtons();
            }
         } else if(this.currentNode.hasMatchingParity()) {
            if(GameMidlet.downHeld) {
               TreeNode next;
               if((next = this.currentNode.advance()) != null) {
                  // down is consumed only when a child level exists.
                  GameMidlet.downHeld = false;
                  this.currentNode = next;
                  this.notifyListener();
                  changed = true;
               }
            } else if(GameMidlet.leftHeld) {
               GameMidlet.leftHeld = false;
               // Going back first moves the cursor among siblings and climbs to the parent only
               // from the first child.
               if(this.currentNode.childIndex > 0) {
                  this.currentNode.childIndex--;
                  changed = true;
               } else if(this.currentNode.parent != null) {
                  this.currentNode = this.currentNode.getParent();
                  this.notifyListener();
                  changed = true;
               }
            } else if(GameMidlet.rightHeld) {
               GameMidlet.rightHeld = false;
               // Forward stops at the last child without wrapping.
               if(this.currentNode.childIndex < this.currentNode.children.length - 1) {
                  this.currentNode.childIndex++;
                  changed = true;
               }
            }
         } else if(GameMidlet.upHeld) {
            GameMidlet.upHeld = false;
            if(this.currentNode.childIndex > 0) {
               this.currentNode.childIndex--;
               changed = true;
            } else if(this.currentNode.parent != null) {
               this.currentNode = this.currentNode.getParent();
               this.notifyListener();
               changed = true;
            }
         } else if(GameMidlet.downHeld) {
            GameMidlet.downHeld = false;
            if(this.currentNode.childIndex < this.currentNode.children.length - 1) {
               this.currentNode.childIndex++;
               changed = true;
            }
         } else {
            TreeNode next;
            if(GameMidlet.rightHeld && (next = this.currentNode.advance()) != null) {
               GameMidlet.rightHeld = false;
               this.currentNode = next;
               this.notifyListener();
               changed = true;
            }
         }
      } else {
         // While animating, keys stay unread and the board repaints on every update.
         this.dirty = true;
      }

      // Each move gets an 8-step relayout; updateButtons here hides the arrows because
      // advanceFrame computed its mask while animating.
      if(changed) {
         this.advanceFrame(8);
         this.updateButtons();
         this.dirty = true;
      }

      boolean wasAnimating = this.animating;
      if(this.animating) {
         // Whole degrees are compared; the clamp makes angle equal the target after exactly steps
         // increments, e.g. 8 steps of 11.25 reach 90, and the following update ends the
         // animation.
         if((int)this.angle != (int)this.targetAngle) {
            this.angle += this.angleStep;
            this.angle = this.angle > this.targetAngle?this.targetAngle:this.angle;
            this.wobble = (float)Math.sin(this.angle * 0.017453292F);
         } else {
            this.animating = false;
         }

         // Pieces still advance on the update that ends the animation.
         for(int n = this.animCount - 1; n >= 0; --n) {
            this.sprites[this.animIds[n]].advance();
         }

         for(int n = this.extraAnimCount - 1; n >= 0; --n) {
            this.extraSprites[this.extraAnimIds[n]].advance();
         }
      }

      // True only on the update where animating has just turned false.
      if(wasAnimating != this.animating) {
         if(this.transitioning) {
            this.visible = false;
            this.dirty = false;
            this.buttonMask = 0;
            // The selected child's index, also its sprite id, is returned; every other update
            // returns -1.
            result = this.currentNode.currentChild().index;
         } else {
            this.computeMasks();
            // With animating now false, the real arrow mask is computed and the cursor position is
            // reported to the screen.
            this.screen.handleEvent(this, this.currentNode.childIndex);
         }

         this.updateButtons();
      } else if(this.flagBit3 != this.prevFlagBit3) {
         this.updateButtons();
      }

      return result;
   }

   public final void paint() {
      this.bounds.applyClip(gfx);
      // Trail sprites are drawn first so the pieces cover them.
      if(this.dualLayer) {
         for(int n = this.extraAnimCount - 1; n >= 0; --n) {
            this.extraSprites[this.extraAnimIds[n]].draw();
         }
      }

      // Only ids in animIds are drawn: after advanceFrame, pieces active in the previous or the
      // current layout.
      for(int n = this.animCount - 1; n >= 0; --n) {
         int id = this.animIds[n];
         MovingPanel sprite = this.sprites[id];
         byte tileType = this.tileTypes2[id];
         // The frame's corner is the sprite position minus half the tile size scaled by
         // sprite.value, which centres the piece there.
         MovingPanel.cachedLayer
            .drawFrame(sprite.x - MovingPanel.frameCount * sprite.value, sprite.y - MovingPanel.frameIndex3 * sprite.value, sprite.value, tileType, MovingPanel.cachedLayer.table[tileType], (int)sprite.z, MovingPanel.gfx);
      }

      // The label waits until motion stops, so it is never drawn over moving pieces.
      if(!this.animating) {
         TreeNode node = this.currentNode.children[this.currentNode.childIndex];
         // Placed under the piece at 55% of its tile height plus 2, e.g. a 40-pixel tile gives
         // originY + 24; anchor 17 matches MIDP's HCENTER|TOP, centring it on originX.
         int labelY = this.originY + (int)(this.tileSet.heights[this.tileSet.indices[this.tileTypes2[node.index]]] * 0.55F) + 2;
         mainFont.drawTextColored(node.label, this.originX, labelY, 17, false, gfx, 0);
      }
   }

   /**
    * Lays out the selected child, classifies every sprite by whether it was active before and
    * after, and starts a steps-long animation.
    */
   private void advanceFrame(int steps) {
      this.startAnimation(steps);
      // The active lists are double-buffered: the current list becomes the previous one and the
      // old previous array is reused, so a move allocates nothing.
      int[] swap = this.prevActiveIds;
      this.prevActiveIds = this.activeIds;
      this.activeIds = swap;
      this.activeCount = 0;
      if(this.dualLayer) {
         int[] extraSwap = this.prevExtraIds;
         this.prevExtraIds = this.extraIds;
         this.extraIds = extraSwap;
         this.extraCount = 0;
      }

      float targetX = this.originX;
      float targetY = this.originY;
      // The loops below read activeIds and activeCount as refilled by this layout of the selected
      // child at the origin.
      this.currentNode.children[this.currentNode.childIndex].layout(targetX, targetY, this.scale, 255.0F, true, true);

      for(int id = 0; id < this.spriteCount2; ++id) {
         // Shifting moves last layout's bit 0 into bit 1 and drops older history, e.g. 3 or 1
         // becomes 2; after bit 0 is set below, 0 means hidden, 1 newly shown, 2 just hidden and 3
         // still shown.
         this.spriteStates[id] = this.spriteStates[id] << 1 & 3;
      }

      for(int n = 0; n < this.activeCount; ++n) {
         this.spriteStates[this.activeIds[n]] |= 1;
      }

      // animIds is rebuilt to hold every sprite in state 1, 2 or 3; state 0 sprites are neither
      // moved nor drawn.
      this.animCount = 0;

      for(int id = 0; id < this.spriteCount2; ++id) {
         switch(this.spriteStates[id]) {
         case 2:
            // was shown, now hidden: move back towards the parent piece
            TreeNode node = (TreeNode)this.nodes.elementAt(id);
            MovingPanel sprite = this.sprites[id];
            // A just-hidden piece flies to its parent piece's target, or to the origin when the
            // parent is missing or has a negative index.
            if(node.parent != null && node.parent.index >= 0) {
               MovingPanel parentSprite;
               targetX = (parentSprite = this.sprites[node.parent.index]).targetX;
               targetY = parentSprite.targetY;
            } else {
               targetX = this.originX;
               targetY = this.originY;
            }

            sprite.setTarget(2, targetX, targetY, 0.5F, 0.0F);
         // State 2 falls through here, since hidden pieces still animate until they reach the
         // parent.
         case 1:
         case 3:
            this.animIds[this.animCount++] = id;
            break;
         default:
            break;
         }
      }

      if(this.dualLayer) {
         for(int id = 0; id < this.spriteCount2; ++id) {
            this.extraStates[id] = this.extraStates[id] << 1 & 3;
         }

         for(int n = 0; n < this.extraCount; ++n) {
            this.extraStates[this.extraIds[n]] |= 1;
         }

         this.extraAnimCount = 0;

         for(int id = 0; id < this.spriteCount2; ++id) {
            switch(this.extraStates[id]) {
            case 2:
               // Just-hidden trail sprites move to targetX and targetY as last set above, then
               // fall through.
               this.extraSprites[id].startMove(2, targetX, targetY, targetX, targetY, 0.0F);
            case 1:
            case 3:
               this.extraAnimIds[this.extraAnimCount++] = id;
               break;
            default:
               break;
            }
         }
      }

      // Still animating here, so this sets buttonMask to zero.
      this.computeMasks();
   }

   /**
    * Picks a row of buttonMasks by parity and ORs its bits for a child with children, a possible
    * step back and a possible step forward; e.g. with a match, a middle child without children
    * gives 4 | 8, showing buttons 2 and 3.
    */
   private void computeMasks() {
      this.buttonMask = 0;
      // Arrows stay hidden for the whole animation.
      if(!this.animating) {
         TreeNode node = this.currentNode;
         int mask = 0;
         int[] masks = buttonMasks[0];
         if(!node.hasMatchingParity()) {
            masks = buttonMasks[1];
         }

         if(node.children[node.childIndex].children != null) {
            mask = 0 | masks[0];
         }

         if(node.childIndex > 0 || node.parent != null) {
            mask |= masks[1];
         }

         if(node.childIndex < node.children.length - 1) {
            mask |= masks[2];
         }

         this.buttonMask = mask;
         masks = buttonMasks[0];
         if(!this.currentNode.hasMatchingParity()) {
            masks = buttonMasks[1];
         }

         if(this.currentNode.children[this.currentNode.childIndex].children != null) {
            this.buttonMask |= masks[0];
         }

         if(this.currentNode.childIndex > 0 || this.currentNode.parent != null) {
            this.buttonMask |= masks[1];
         }

         if(this.currentNode.childIndex < this.currentNode.children.length - 1) {
            this.buttonMask |= masks[2];
         }
      }

   }

   private void updateButtons() {
      for(int index = 0; index < 4; ++index) {
         IndicatorIcon button;
         // A button that was visible is marked dirty before it may be hidden, so its old area is
         // repainted; a visible one is marked dirty so it is drawn.
         if((button = this.buttons[index]).visible) {
            button.dirty = true;
         }

         button.visible = (this.buttonMask & 1 << index) != 0;
         if(button.visible) {
            button.dirty = true;
         }
      }

   }

   public final void reset() {
      this.transitioning = false;

      // Clearing all states makes every piece of the next layout count as newly shown, and none as
      // just hidden.
      for(int id = 0; id < this.spriteCount2; ++id) {
         this.spriteStates[id] = 0;
         if(this.dualLayer) {
            this.extraStates[id] = 0;
         }
      }

      // A longer 12-step entrance; visible is restored after a collapse hid the board.
      this.advanceFrame(12);
      this.visible = true;
      this.notifyListener();
   }

   private void notifyListener() {
      if(this.listener != null) {
         // Sends the current level's label under event code 1.
         this.listener.setItem(this.eventCode, (Object)this.currentNode.label);
      }

   }

   public final void remove() {
      for(int index = 0; index < 4; ++index) {
         IndicatorIcon button;
         if((button = this.buttons[index]) != null) {
            this.screen.elements.removeElement(button);
         }
      }

      super.remove();
      // Clears the static tile layer shared with MovingPanel so this board's tile set is no longer
      // held there.
      MovingPanel.cachedLayer = null;
      System.gc();
      System.gc();
   }

   /**
    * Climbs to the parent level, as the back keys do from the first child (the back soft key): the
    * cursor goes back to the first child, which the parent's layout previews this level from.
    */
   public final void back() {
      // Ignored during animation, like key input in update.
      if(!this.animating && this.currentNode.parent != null) {
         this.currentNode.childIndex = 0;
         this.currentNode = this.currentNode.getParent();
         this.notifyListener();
         this.advanceFrame(8);
         this.updateButtons();
         this.dirty = true;
      }
   }

   /**
    * Makes the node with the given pre-order index the selected child of the current level, as
    * when coming back to the menu at the leaf that was chosen.
    */
   public final void focus(int index) {
      // index is a sprite id into nodes; the node needs a parent, since that parent becomes the
      // current level, and only cursors change here, with no layout or animation started.
      TreeNode node = (TreeNode)this.nodes.elementAt(index);
      this.currentNode = node.parent;
      // every level on the way up selects the branch that leads to the node
      for(; node.parent != null; node = node.parent) {
         for(int i = 0; i < node.parent.children.length; ++i) {
            // Matched by reference; if a child appears twice, the last match wins.
            if(node.parent.children[i] == node) {
               node.parent.childIndex = i;
            }
         }
      }
   }

   public final void setCursorIndex(int index) {
      // No range check: index must lie within the current children, because paint, advanceFrame
      // and computeMasks index children with it.
      this.currentNode.childIndex = index;
   }

   public final void disableOption(int index) {
      // With expanded false, select on that child does nothing unless advance finds a level to
      // enter.
      this.currentNode.children[index].expanded = false;
   }
}
