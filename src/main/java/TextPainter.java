import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextPainter
{
	/**
	 * Extra pixels added below each line; the line advance is the font height, capped at 18, plus
	 * this value.
	 */
	public int leading = 1;

	public float scale;
	private int height;
	private int colorIndex;
	private Font font;
	/**
	 * ARGB colors picked by colorIndex; the Graphics path byte-reverses the entry before setColor,
	 * the ClipCanvas path passes it unchanged.
	 */
	private int[] colors = { 0xFFFFFFFF, 0xFF000000 };

	/**
	 * Vertical distance between the tops of consecutive lines in drawLines.
	 */
	public final int getLineAdvance()
	{
		return height + leading;
	}

	/**
	 * Height of the whole block, including the leading after the last line; an empty array gives
	 * 0.
	 */
	public final int getBlockHeight(String[] lines)
	{
		return getLineAdvance() * lines.length;
	}

	/**
	 * Widest line in pixels; null entries count as 0 and an empty array gives 0.
	 */
	public final int getMaxWidth(String[] lines)
	{
		int max = 0;
		for (int i = lines.length - 1; i >= 0; --i)
		{
			int width = getWidth(lines[i]);
			max = max > width ? max : width;
		}
		return max;
	}

	public final int getWidth(String text)
	{
		if (text != null)
		{
			return measureSubstring(text, text.length());
		}
		return 0;
	}

	/**
	 * Draws a string at a given position with alignment.
	 * 
	 * @param text  the string to draw
	 * @param x     the X coordinate of the text origin (or the left/right edge of the block, depending on flags)
	 * @param y     the Y coordinate of the text origin (or the top/bottom edge of the block, depending on flags)
	 * @param flags alignment flags (see {@link javax.microedition.lcdui.Graphics#HCENTER} etc.)
	 * @param clip  if false, the clip is set to the text's bounds before drawing
	 * @param dest  the destination graphics context
	 * @return the X coordinate just past the drawn text, or {@code x} if the text is null
	 */
	public final int drawText(String text, int x, int y, int flags, boolean clip, Object dest)
	{
		if (text != null)
		{
			return drawStringAt(text, 0, text.length(), x, y, flags, clip, dest);
		}
		return x;
	}

	/**
	 * Draws a string with a specific color index; a variant of {@link #drawText(String, int, int, int, boolean, Object)}.
	 * 
	 * @param text  the string to draw
	 * @param x     the X coordinate of the text origin
	 * @param y     the Y coordinate of the text origin
	 * @param flags alignment flags (see {@link javax.microedition.lcdui.Graphics#HCENTER} etc.)
	 * @param clip  if false, the clip is set to the text's bounds before drawing
	 * @param dest  the destination graphics context
	 * @param color index into the internal ARGB color array ({@code 0} for white, {@code 1} for black)
	 * @return the X coordinate just past the drawn text, or {@code x} if the text is null
	 */
	public final int drawTextColored(String text, int x, int y, int flags, boolean clip, Object dest, int color)
	{
		// The color index persists in the field, so later drawText calls reuse it.
		colorIndex = color;
		if (text != null)
		{
			return drawStringAt(text, 0, text.length(), x, y, flags, clip, dest);
		}
		return x;
	}

	/**
	 * Draws lines top to bottom, skipping the call when the block lies fully outside the clip and
	 * skipping whole rows hidden above or below it.
	 */
	public final void drawLines(String[] lines, int x, int y, int flags, boolean clip, Object dest, int color)
	{
		colorIndex = color;
		if (lines != null)
		{
			int first = 0;
			int count = lines.length;
			Object target = dest;
			int align = flags;
			int top = y;
			int left = x;
			String[] rows = lines;
			TextPainter painter = this;
			if (rows != null)
			{
				// Equal to rows.length here, since count was taken from the same array.
				int last = Math.min(count, rows.length);
				int advance = painter.getLineAdvance();
				int blockHeight = painter.getLineAdvance() * rows.length;
				// Vertical alignment is applied to the whole block and its bit cleared, so each
				// row is drawn top-anchored and not shifted again.
				if ((align & 0x20) != 0)
				{
					top -= blockHeight;
					align &= ~0x20;
				}
				else if ((align & 2) != 0)
				{
					top -= blockHeight >> 1;
					align &= ~2;
				}
				int clipLeft, clipTop, clipRight, clipBottom;
				// Any destination that is not a Graphics must be a ClipCanvas, otherwise the cast
				// throws.
				if (target instanceof Graphics)
				{
					Graphics g = (Graphics) target;
					clipLeft = g.getClipX();
					clipTop = g.getClipY();
					clipRight = clipLeft + g.getClipWidth();
					clipBottom = clipTop + g.getClipHeight();
				}
				else
				{
					ClipCanvas canvas = (ClipCanvas) target;
					clipLeft = canvas.clipRect.left;
					clipTop = canvas.clipRect.top;
					clipRight = clipLeft + canvas.width;
					clipBottom = clipTop + canvas.height;
				}
				int bottom = top + blockHeight;
				if (top >= clipBottom || left >= clipRight || bottom <= clipTop || left + painter.getMaxWidth(rows) <= clipLeft)
				{
					return;
				}
				// skip whole lines lying above or below the clip area
				int hiddenAbove;
				// Example: clipTop - top = 45 with an advance of 20 skips 2 rows and moves top
				// down 40, leaving the partly visible third row drawn.
				if ((hiddenAbove = clipTop - top) >= advance)
				{
					int skipped;
					first = skipped = hiddenAbove / advance;
					top += skipped * advance;
				}
				int hiddenBelow;
				// Only rows lying completely below the clip are dropped; a partly visible last row
				// stays.
				if ((hiddenBelow = bottom - clipBottom) >= advance)
				{
					last -= hiddenBelow / advance;
				}
				int lineY = top;
				for (int i = first; i < last; ++i)
				{
					// clip is true, so each row keeps the caller's clip instead of being clipped
					// to its own bounds.
					painter.drawText(rows[i], left, lineY, align, true, target);
					lineY += advance;
				}
			}
		}
	}

	public TextPainter(Font font, int variant, float scale)
	{
		this.font = font;
		// Line height is capped at 18 even for taller fonts, so tall glyphs can overlap the next
		// line.
		height = Math.min(18, this.font.getHeight());
		this.scale = scale;
	}

	private int measureSubstring(String text, int length)
	{
		return font.substringWidth(text, 0, length);
	}

	/**
	 * Core string renderer: draws a substring at (x, y) with alignment.
	 * For {@link Graphics} destinations it calls {@code drawString} directly;
	 * for {@link ClipCanvas} destinations it draws each character into an offscreen image
	 * and blends its pixels into the canvas.
	 * 
	 * @param text  the source string
	 * @param start index of the first character to draw (unused)
	 * @param end   length of the substring to measure
	 * @param x     X coordinate of the text origin
	 * @param y     Y coordinate of the text origin
	 * @param flags alignment flags (see {@link javax.microedition.lcdui.Graphics#HCENTER} etc.)
	 * @param clip  if true, skip setting clip (caller manages clipping)
	 * @param dest  the destination graphics context
	 * @return the X coordinate just past the drawn text, or {@code x} if the text is null
	 */
	private int drawStringAt(String text, int start, int end, int x, int y, int flags, boolean clip, Object dest)
	{
		if (text != null)
		{
			// Width is taken from the start of the string regardless of start; both callers pass 0
			// and the full length.
			int totalWidth = measureSubstring(text, end);
			int originX = x;
			int originY = y;
			// Flag bits 0x20 and 2 shift the origin up by the full or half line height, 8 and 1
			// shift it left by the full or half width.
			if ((flags & 0x20) != 0)
			{
				originY -= height;
			}
			else if ((flags & 2) != 0)
			{
				originY -= height >> 1;
			}
			if ((flags & 8) != 0)
			{
				originX -= totalWidth;
			}
			else if ((flags & 1) != 0)
			{
				originX -= totalWidth >> 1;
			}
			if (dest instanceof Graphics)
			{
				Graphics g = (Graphics) dest;
				if (!clip)
				{
					g.setClip(originX, originY, totalWidth, height);
				}
				// reverseBytes gives the ARGB table entry back unchanged; setColor uses its low 24 bits.
				g.setColor(GameUtils.reverseBytes(colors[colorIndex]));
				g.setFont(font);
				// The origin has already been adjusted, so the string is always drawn top-left
				// anchored.
				g.drawString(text, originX, originY, 0x14);
			}
			else
			{
				ClipCanvas canvas = (ClipCanvas) dest;
				if (!clip)
				{
					canvas.setClip(originX, originY, totalWidth, height);
				}
				canvas.setColor(colors[colorIndex]);
				canvas.font = font;
				int startPos = 0;
				int cursorX = originX;
				int cursorY = originY;
				int endPos = text.length();
				String str = text;
				ClipCanvas cvs = canvas;
				if (canvas.font != null)
				{
					int fontHeight = cvs.font.getHeight();
					if (cursorY < cvs.clipRect.bottom && cursorY + fontHeight > cvs.clipRect.top)
					{
						int textRight = cursorX + cvs.font.stringWidth(str);
						if (cursorX < cvs.clipRect.right && textRight > cvs.clipRect.left)
						{
							// Scratch buffer two font-heights wide, which assumes no glyph plus
							// its 1-pixel margin is wider than that.
							int[] pixels = new int[fontHeight * (fontHeight + fontHeight)];
							Image buf = Image.createImage(fontHeight + fontHeight, fontHeight);
							Graphics g2 = buf.getGraphics();
							if (g2 != null)
							{
								g2.setFont(cvs.font);
								int inv = cvs.blended ^ 0xFFFFFF;
								Rect rect = new Rect();
								// each glyph is drawn on a background of the inverted color,
								// whose pixels are then made transparent before blending
								for (int i = startPos; i < endPos; ++i)
								{
									char ch = str.charAt(i);
									// One extra column is left on the left of each glyph; the
									// glyph is drawn at x = 1.
									int chW = cvs.font.charWidth(ch) + 1;
									int bufSize = chW * fontHeight;
									g2.setColor(inv);
									g2.fillRect(0, 0, chW, fontHeight);
									g2.setColor(cvs.blended);
									g2.drawChar(ch, 1, 0, 0x14);
									buf.getRGB(pixels, 0, chW, 0, 0, chW, fontHeight);
									// The top-left pixel is taken as the background color; every
									// pixel equal to it becomes fully transparent.
									int bgColor = pixels[0];
									for (int px = 0; px < bufSize; ++px)
									{
										if (pixels[px] == bgColor)
										{
											pixels[px] = 0;
										}
									}
									rect.set(cursorX, cursorY, cursorX + chW - 1, cursorY + fontHeight);
									rect.intersect(cvs.clipRect);
									int rw, rh;
									if ((rw = rect.right - rect.left) > 0 && (rh = rect.bottom - rect.top) > 0)
									{
										int dstX = rect.left - cursorX;
										if (dstX < 0)
										{
											dstX = 0;
										}
										int dstY = rect.top - cursorY;
										if (dstY < 0)
										{
											dstY = 0;
										}
										// The source offset starts one column in, skipping the
										// margin column added to the glyph.
										ClipCanvas.blendPixels(pixels, 1 + chW * dstY + dstX, chW, rw, rh, cvs.source.pixels, rect.top * cvs.source.width + rect.left, cvs.source.width);
									}
									// Advance by the glyph width, the margin column excluded.
									cursorX += chW - 1;
								}
							}
						}
					}
				}
			}
			// Returned from the aligned origin, so right- or center-aligned text returns its real
			// right edge, not x plus width.
			return originX + totalWidth;
		}
		return x;
	}
}
