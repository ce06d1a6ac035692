/*
 * Lays out a vertical list of mixed items in a scrolling panel: TextPainter entries, strings,
 * string arrays, images, and null or other gaps. runCommands decodes a short array into entries in
 * a shared static Vector. drainPending hands those entries back as an array that can be passed to
 * the constructor. measure and paint walk the items in the same way: a TextPainter switches the
 * font for the entries after it, and every other entry moves the vertical position down, so the
 * two methods must stay in step. update scrolls by stepY while left or right is held.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ItemList extends ScrollPanel {

	/**
	 * Shared by every instance; null until the first add, and null again after each drain.
	 */
	private static Vector pendingItems;
	private int alignFlags;
	private int spacing;
	private int itemCount;
	Object[] items;

	public static void addPending(Object item) {
		if (pendingItems == null) {
			pendingItems = new Vector();
		}

		pendingItems.addElement(item);
	}

	public static void addPendingNull() {
		if (pendingItems == null) {
			pendingItems = new Vector();
		}

		pendingItems.addElement((Object)null);
	}

	/**
	 * At least one add must have happened since the last drain, because pendingItems is null
	 * otherwise.
	 */
	public static Object[] drainPending() {
		Object[] drained = new Object[pendingItems.size()];
		pendingItems.copyInto(drained);
		pendingItems = null;
		return drained;
	}

	/**
	 * Commands come as an opcode and then an argument: 0 picks main, small or info font and queues
	 * it, 1 queues text by id wrapped to width 170 in the current font, and 2 queues an image by
	 * id. Any other opcode queues a null gap and takes no argument, so {1, 7, 9} queues text 7 and
	 * then a gap. reserved is never read.
	 */
	public static void runCommands(short[] commands, int reserved) {
		TextPainter font = mainFont;
		int pos = 0;

		while(pos < commands.length) {
			switch(commands[pos++]) {
			case 0:
				// An unknown font code keeps the previous font and still queues it.
				switch(commands[pos++]) {
				case 0:
					font = mainFont;
					break;
				case 1:
					font = smallFont;
					break;
				case 2:
					font = infoFont;
				}

				addPending(font);
				break;
			case 1:
				addPending(wrapTextById(commands[pos++], font, 170));
				break;
			case 2:
				addPending(loadImage((byte)commands[pos++]));
				break;
			default:
				addPendingNull();
			}
		}

	}

	public ItemList(ManagerScreen screen, int x, int y, int width, int height, int alignFlags, int spacing, Object[] items) {
		super(screen, x, y, width, height);
		this.alignFlags = alignFlags;
		this.spacing = spacing;
		this.items = items;
		// The count is fixed here; setItem replaces entries but never changes it.
		itemCount = this.items.length;
		this.measure();
		this.clampViewport(); this.addArrows();
	}

	/**
	 * Width is the widest single item and height is the sum of item heights, e.g. a line advance
	 * of 12 with "ab", a String[3] and null gives 12 + 36 + 12 = 60. Font entries add nothing.
	 */
	private void measure() {
		contentWidth = 0;
		contentHeight = 0;
		TextPainter font = mainFont;

		for(int i = 0; i < itemCount; ++i) {
			Object item = items[i];
			int itemWidth = 0;
			if (item instanceof TextPainter) {
				font = (TextPainter)item;
			} else if (item instanceof String) {
				itemWidth = font.getWidth((String)item);
				contentHeight += font.getLineAdvance();
			} else if (item instanceof String[]) {
				itemWidth = font.getMaxWidth((String[])item);
				contentHeight += ((String[])item).length * font.getLineAdvance();
			} else if (item instanceof Image) {
				itemWidth = ((Image)item).getWidth();
				contentHeight += ((Image)item).getHeight();
			} else {
				contentHeight += font.getLineAdvance();
			}

			contentWidth = itemWidth > contentWidth ? itemWidth : contentWidth;
		}

	}

	public final void setItem(int index, Object value) {
		items[index] = value;
		this.measure();
		// A null value also clears the area it leaves.
		if (value == null) {
			this.recycle();
			midlet.markDirty(bounds);
		}

		dirty = true;
	}

	public final void relayout() {
		this.removeArrows();
		this.clampViewport(); this.addArrows();
	}

	/**
	 * When both keys are held, right wins because it is checked last.
	 */
	public final int update() {
		int delta = 0;
		if (GameMidlet.leftHeld) {
			delta = stepY;
		}

		if (GameMidlet.rightHeld) {
			delta = -stepY;
		}

		if (delta != 0) {
			this.scrollBy(0, delta);
		} else if (flagBit3 != prevFlagBit3) {
			this.updateArrows();
		}

		return -1;
	}

	public final void paint() {
		TextPainter font = mainFont;
		int drawY = bounds.top;
		// Bits 32 and 2 anchor at the bottom or the vertical middle, and bits 8 and 1 at the right
		// or the horizontal middle. The same flags are passed to each draw call. For the middle,
		// top 40 and bottom 200 give (200 + 40) >> 1 = 120.
		if ((alignFlags & 32) != 0) {
			drawY = bounds.bottom;
		} else if ((alignFlags & 2) != 0) {
			drawY = bounds.bottom + bounds.top >> 1;
		}

		int drawX = bounds.left;
		if ((alignFlags & 8) != 0) {
			drawX = bounds.right;
		} else if ((alignFlags & 1) != 0) {
			drawX = bounds.right + bounds.left >> 1;
		}

		// The scroll offset is added once to the origin, so every item moves together.
		drawX += scrollX;
		drawY += scrollY;
		bounds.applyClip(gfx);

		for(int i = 0; i < itemCount; ++i) {
			Object item = items[i];
			if (item instanceof TextPainter) {
				font = (TextPainter)item;
			} else if (item instanceof String) {
				font.drawTextColored((String)item, drawX, drawY, alignFlags, true, gfx, spacing);
				drawY += font.getLineAdvance();
			} else if (item instanceof String[]) {
				font.drawLines((String[])item, drawX, drawY, alignFlags, true, gfx, spacing);
				drawY += ((String[])item).length * font.getLineAdvance();
			} else if (item instanceof Image) {
				gfx.drawImage((Image)item, drawX, drawY, alignFlags);
				drawY += ((Image)item).getHeight();
			} else {
				drawY += font.getLineAdvance();
			}
		}

	}
}
