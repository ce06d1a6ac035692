/**
 * Renders a panel background into Frames. drawTitledBox paints a two-colour gradient box and, when
 * a title is given, centres it near the top with a rule 32 pixels down. The first constructor
 * draws the whole panel into one frame. The second covers everything except a rectangular hole
 * with up to four frames. Each frame is drawn from the full box shifted by minus the frame's
 * offset, so the pieces join into a single picture. pieceX and pieceY are relative to x and y.
 */
public final class TitledPanel extends GameUtils {

	int x;
	int y;
	int width;
	int height;
	int pieceCount;
	Frame[] pieces = new Frame[4];
	int[] pieceX = new int[4];
	int[] pieceY = new int[4];
	private int[] pieceWidths = new int[4];
	private int[] pieceHeights = new int[4];

	public static void drawTitledBox(int x, int y, int width, int height, String title, int lineWidth, int color1, int color2, Object view) {
		drawGradient(view, x, y, width, height, new int[]{color1, color2}, new int[]{1, 1}, new int[]{600, 1024}, true);
		if (title != null) {
			// x becomes the horizontal centre, so both the title and the rule are centred.
			x += width >> 1;
			infoFont.drawTextColored(title, x, y + 8, 17, false, view, 0);
			drawDefaultGradient(view, x - (lineWidth >> 1), y + 32, lineWidth, 1);
		}

	}

	public TitledPanel(int width, int height, String title, int lineWidth, int color1, int color2) {
		pieceCount = 1;
		x = 0;
		y = 0;
		pieceX[0] = 0;
		pieceY[0] = 0;
		pieceWidths[0] = width;
		this.width = width;
		pieceHeights[0] = height;
		this.height = height;
		pieces[0] = Frame.create(this.width, this.height);
		drawTitledBox(0, 0, this.width, this.height, title, lineWidth, color1, color2, pieces[0].wrap());
	}

	// Covers the panel around the given hole with up to four frames.
	public TitledPanel(int x, int y, int width, int height, String title, int lineWidth, int color1, int color2, int holeX, int holeY, int holeWidth, int holeHeight) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		pieceCount = 0;
		// Width 100, height 80 and hole (20, 10, 40, 30) give a 100x10 top strip, a 100x40 bottom
		// strip at y 40, a 20x30 left piece and a 40x30 right piece at x 60. The side pieces are
		// only as tall as the hole, so no piece overlaps another.
		int holeBottom = holeY + holeHeight;
		int bottomHeight = height - holeBottom;
		int holeRight = holeX + holeWidth;
		int rightWidth = width - holeRight;
		if (holeY > 0) {
			pieceX[pieceCount] = 0;
			pieceY[pieceCount] = 0;
			pieceWidths[pieceCount] = width;
			pieceHeights[pieceCount++] = holeY;
		}

		if (bottomHeight > 0) {
			pieceX[pieceCount] = 0;
			pieceY[pieceCount] = holeBottom;
			pieceWidths[pieceCount] = width;
			pieceHeights[pieceCount++] = bottomHeight;
		}

		if (holeX > 0) {
			pieceX[pieceCount] = 0;
			pieceY[pieceCount] = holeY;
			pieceWidths[pieceCount] = holeX;
			pieceHeights[pieceCount++] = holeHeight;
		}

		if (rightWidth > 0) {
			pieceX[pieceCount] = holeRight;
			pieceY[pieceCount] = holeY;
			pieceWidths[pieceCount] = rightWidth;
			pieceHeights[pieceCount++] = holeHeight;
		}

		for(int i = 0; i < pieceCount; ++i) {
			pieces[i] = Frame.create(pieceWidths[i], pieceHeights[i]);
			// Negative offsets place the part of the full box that this piece covers at its
			// frame's origin.
			drawTitledBox(-pieceX[i], -pieceY[i], this.width, this.height, title, lineWidth, color1, color2, pieces[i].wrap());
		}

	}
}
