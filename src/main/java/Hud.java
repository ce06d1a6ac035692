/*
 * Renders the lower panel of the match screen (y 240 to 320), a centred intro graphic over the
 * play area and a round-time header, all repainted from draw() once per frame. setMode switches
 * among six panel modes: mode 0 shows the score header and two event columns, mode 1 a minimap
 * with the two team rows, mode 2 two gauges, modes 4 and 5 one caption bar each, and mode 3 no
 * panels. Each switch slides the old group out and the new group in. Two small script interpreters
 * run alongside: animScripts drive the intro graphic through setupAnimation and nextAnimStep, and
 * bannerSteps drive a text ticker in the 298 to 320 strip, fed by the queue methods by priority.
 * recordMove and refreshLabels push score text into the panels, while drawBuffer and bannerBuffer
 * collect dirty rectangles so that only changed areas are repainted.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Hud extends GameUtils
{
	private GameScreen gameState;
	private Ball ball;
	private Team[] teams;
	private SceneGraph effects;
	Image[] frameImages;
	boolean showHeader;
	private int headerX = 228;
	private int headerY = 3;
	String subtitle;
	String[] labels = new String[2];
	/**
	 * Entry step values per mode, indexed [random variant][mode][panel within that mode]. Mode 3
	 * is null because it slides no panels.
	 */
	private static final int[][][] leftSteps = {{{2, 0, 1}, {3, 1, 0}, {0, 1}, null, {2}, {3}}, {{3, 2, 2}, {1, 2, 3}, {3, 3}, null, {2}, {3}}, {{2, 3, 3}, {1, 0, 0}, {3, 1}, null, {2}, {3}}};
	/**
	 * Exit step values with the same [variant][mode][panel] layout as leftSteps, read by setMode
	 * for the mode being left.
	 */
	private static final int[][][] rightSteps = 
		{{{2, 0, 1}, {1, 2, 3}, {0, 1}, null, {3}, {2}}, {{2, 3, 3}, {1, 0, 0}, {3, 3}, null, {3}, {2}}};
	// Opcodes: 0 slide in (step), 1 wait (frames), 2 blink (frames, period), 3 slide out (step), -1 end
	private static short[][] animScripts = {{0, 19, 1, 50, 3, 24, -1}, {3, 24, -1}, {0, 19, 1, 10, 2, 64, 8, 1, 30, 3, 24, -1}};
	/**
	 * Current intro-script opcode. It is -1 when idle, because the constructor sets it and the
	 * default branch of nextAnimStep leaves the -1 it read, so draw's switch then does nothing.
	 */
	private short animOp;
	private short[] animCode;
	private int animPc;
	private int spriteId;
	private int spriteWidth;
	private int spriteHeight;
	private int sliceCount;
	private int sliceHeight;
	private int scrollX2;
	private int scrollEndX;
	private int spriteY;
	private int scrollStep;
	private int waitUntil;
	private int waitPeriod;
	/**
	 * Panel tweens by role: 0 and 1 are the event columns, 2 the score header, 3 the minimap, 4
	 * and 5 the team rows, 6 and 7 the gauges, and 8 and 9 the caption bars.
	 */
	private Tween[] sprites = new Tween[10];
	/**
	 * Starts at 3, the mode with no panels, so the first setMode into another mode only swaps the
	 * background before sliding panels in.
	 */
	private int currentMode = 3;
	private boolean needsRedraw;
	private Rect drawBuffer = new Rect();
	private byte backgroundId = 50;
	/**
	 * For each mode, lists the panels that do not belong to it. Only these are checked for a
	 * finished slide and deactivated, so the visible group is never retired. Modes 4 and 5 both
	 * leave out 8 and 9.
	 */
	private int[][] drawOrder = {{3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 8, 9}, {6, 7, 0, 1, 2, 3, 4, 5, 8, 9}, {6, 7, 0, 1, 2, 3, 4, 5}, {6, 7, 0, 1, 2, 3, 4, 5}};
	private Image headerImage;
	private int halfWidth;
	private int logoWidth;
	Image[] digitImages;
	private Vector[] textLines = {new Vector(), new Vector()};
	private String[][] textRows = new String[2][];
	private int rowHeight;
	private int rowCount;
	private int textWidth;
	private static int[] rowOffsets = {24, 20};
	/**
	 * rowScroll is the total pixel height of a column's text (18 per line). rowPos is the current
	 * scroll offset, rowDelay is the frame before which scrolling pauses, and rowFlip marks that
	 * the column is scrolling back toward the top.
	 */
	private int[] rowScroll = new int[2];
	private int[] rowPos = new int[2];
	private int[] rowDelay = new int[2];
	private boolean[] rowFlip = new boolean[2];
	private Image[] trackImages = new Image[2];
	private Image markerImage;
	private Image dialImage;
	private int dialWidth;
	private int dialHeight;
	private float dialOffsetX;
	private float dialOffsetY;
	private float markerOffsetX;
	private float markerOffsetY;
	private float needleX;
	private float needleY;
	/**
	 * Pixels per world unit on the minimap: a world z of ±4016 or an x of ±2516 reaches the dial's
	 * edge.
	 */
	private float needleScaleX;
	private float needleScaleY;
	private int panelX;
	private int panelY;
	private Image[] rowImages = new Image[2];
	float scrollPos;
	float progress;
	private float scrollLimit;
	private float scrollSpeed;
	private boolean scrolling;
	private Image[] arrowImages;
	private int arrowWidth;
	private int arrowHeight;
	private static int[] arrowX = {0, 3};
	private String[] captions = {getText(97), getText(96)};
	private String[] values = new String[2];
	/**
	 * RibbonSprite parameters for spawnFlash, one row per index.
	 */
	private static short[][] flashParams = {{600, 16}, {500, 13}, {430, 12}, {600, 13}};
	private boolean bannerDirty;
	private Rect bannerBuffer = new Rect();
	private String[] bannerTexts;
	private String[] bannerTextBuf = new String[1];
	private String bannerText;
	private short[] bannerStyles;
	private int bannerIndex;
	private short[] bannerStyleBuf = new short[1];
	/**
	 * Priority of the banner queue now playing; lower numbers win. It is Integer.MAX_VALUE while
	 * idle, so any request is accepted then.
	 */
	private int bannerNextAt;
	private short bannerOp;
	private int bannerUntil;
	private short[] bannerCode;
	private int bannerPc;
	private int bannerX;
	private int bannerY;
	private int bannerVel;
	private int bannerTextW;
	private int bannerPeriod;
	private int lastQueueTick;
	RibbonSprite flash;
	// Opcodes: 0 hold, 1-4 move in from a side, 5-8 move to the centre, 9 blink, -1 next line
	private static short[][] bannerSteps = {{0, 80, -1}, {0, 30, -1}, {2, 2, -1}, {2, 3, -1}, {2, 4, -1}, {9, 64, 8, 3, 1, 4, 1, 7, 1, 0, 30, -1}};

	static 
	{
		int[] colors = {0, 180};
	}

	public final void refreshLabels()
	{
		// Score strings are shared by the header (sprite 2) and the team rows (sprites 4 and 5),
		// so all three are flagged for repaint.
		labels[0] = "" + teams[0].score.score;
		labels[1] = "" + teams[1].score.score;
		sprites[2].requestRedraw();
		sprites[4].requestRedraw();
		sprites[5].requestRedraw();
	}

	public final void recordMove(Player kart, boolean opposite)
	{
		// With opposite set, the line goes to the other column (mode ^ 1) and the point to the
		// opponent team.
		Team lane = kart.team;
		int mode = lane.mode;
		if(opposite)
		{
			mode ^= 1;
			lane = lane.opponent;
		}
		// A column stops receiving lines once its team has 10 points, but the score below still
		// increments. rowScroll grows by 18 per line to match the font row height that draw's
		// scroll logic assumes.
		if(lane.score.score < 10)
		{
			String s = buildLabel(kart.record, gameState.roundTime, opposite);
			textLines[mode].addElement(s);
			textRows[mode] = new String[textLines[mode].size()];
			textLines[mode].copyInto(textRows[mode]);
			rowScroll[mode] += 18;
			sprites[mode].requestRedraw();
		}
		lane.score.score++;
		refreshLabels();
	}

	public final void startScroll(float limit, float speed)
	{
		// draw bounces scrollPos between 0 and limit, adding speed each frame and reversing it at
		// either bound.
		scrollPos = 0.0F;
		scrollLimit = limit;
		scrollSpeed = speed;
		scrolling = true;
	}

	public final void stopScroll()
	{
		scrolling = false;
	}

	public final void setLeftLabel(Player kart)
	{
		// Text shown after captions[0] on caption bar 8; setRightLabel feeds bar 9.
		values[0] = concatNonNull("" + kart.record.number + " ", kart.record.name);
	}

	public final void setRightLabel(Player kart)
	{
		values[1] = concatNonNull("" + kart.record.number + " ", kart.record.name);
	}

	public Hud(GameScreen gameState, Image[] frameImages, Image[] digitImages)
	{
		this.frameImages = frameImages;
		this.digitImages = digitImages;
		this.gameState = gameState;
		effects = this.gameState.sceneGraph;
		ball = this.gameState.ball;
		teams = this.gameState.teams;
		animOp = -1;
		if(this.gameState.roundTimer != 33)
		{
			Image image;
			int width = (image = loadImage(51)).getWidth();
			int height = image.getHeight();
			int depth = ManagerScreen.lastFrame;
			halfWidth = width >> 1;
			TeamInfo trackA = teams[0].formation;
			TeamInfo trackB = teams[1].formation;
			Image image1 = loadImage(52);
			logoWidth = image1.getWidth();
			Frame frame;
			ClipCanvas canvas;
			(canvas = (frame = Frame.create(width, depth)).wrap()).drawImage(image, 0, 5, 20);
			canvas.drawImage(frameImages[0], 3, 0, 20);
			canvas.drawImage(frameImages[1], width - 3, 0, 24);
			canvas.drawImage(image1, halfWidth, 5, 17);
			mainFont.drawTextColored(trackA.description, 3 + ManagerScreen.tickCount - 2, 7, 20, false, canvas, 1);
			mainFont.drawTextColored(trackB.description, width - 3 - ManagerScreen.tickCount + 2, 7, 24, false, canvas, 1);
			headerImage = frame.toImage();
			releaseImageRange(51, 52);
			// Centres the header horizontally on the 240-pixel screen; caption bars 8 and 9 reuse
			// this x.
			int i = 240 - width >> 1;
			sprites[2] = new Tween(i, 240.0F, width, depth, drawBuffer, halfWidth - (logoWidth >> 1), 7, logoWidth, 18);
			textWidth = 91;
			// The event columns fill the space between the header's bottom and y 298, rounded down
			// to whole 18-pixel rows and centred. For example, a 30-pixel header gives baseY 273
			// and 25 free pixels, so 1 row of height 18 with a 3-pixel top offset.
			float baseY = 240.0F + height + 3.0F;
			int i1 = (int) (298.0F - baseY);
			rowCount = i1 / 18;
			rowHeight = rowCount * 18;
			float fcalc = baseY + (i1 - rowHeight >> 1);
			sprites[0] = new Tween(114 - textWidth, fcalc, textWidth, rowHeight, drawBuffer, 0, 0, textWidth, rowHeight);
			sprites[1] = new Tween(126, fcalc, textWidth, rowHeight, drawBuffer, 0, 0, textWidth, rowHeight);
			dialImage = loadImage(31);
			int a2 = computeOffset(teams[0], Player.palette);
			int a3 = computeOffset(teams[1], Player.palette);
			int length;
			// Copies the sprite frame data twice so each team gets its own kit-coloured minimap
			// dot.
			byte[] bytesA = new byte[length = spriteFrames[6][0].length];
			byte[] bytesB = new byte[length];
			System.arraycopy(spriteFrames[6][0], 0, bytesA, 0, length);
			System.arraycopy(bytesA, 0, bytesB, 0, length);
			// Bytes 6 to 8 take the team colour from computeOffset, most significant byte first.
			bytesA[6] = (byte) (a2 >> 16);
			bytesA[7] = (byte) (a2 >> 8);
			bytesA[8] = (byte) a2;
			bytesB[6] = (byte) (a3 >> 16);
			bytesB[7] = (byte) (a3 >> 8);
			bytesB[8] = (byte) a3;
			trackImages[0] = buildSprite(3, bytesA, nullByte);
			trackImages[1] = buildSprite(3, bytesB, nullByte);
			markerImage = loadImage(30);
			dialWidth = markerImage.getWidth();
			dialHeight = markerImage.getHeight();
			float f3 = dialWidth / 2.0F;
			float f4 = dialHeight / 2.0F;
			// Needle scale, offsets and position are all measured from the marker image's centre.
			// The + 0.5F rounds the later (int) casts to nearest.
			needleScaleX = f3 / 4016.0F;
			needleScaleY = f4 / 2516.0F;
			dialOffsetX = f3 - trackImages[0].getWidth() / 2.0F + 0.5F;
			dialOffsetY = f4 - trackImages[0].getHeight() / 2.0F + 0.5F;
			markerOffsetX = f3 - dialImage.getWidth() / 2.0F + 0.5F;
			markerOffsetY = f4 - dialImage.getHeight() / 2.0F + 0.5F;
			needleX = f3 - 8.0F;
			needleY = f4 - 8.0F;
			// Right-aligns the minimap to x 233 and centres it vertically in the 58-pixel panel
			// band starting at y 240.
			panelX = 233 - dialWidth;
			panelY = 240 + (58 - dialHeight + 1 >> 1);
			sprites[3] = new Tween(panelX, panelY, dialWidth, dialHeight, drawBuffer, 0, 0, dialWidth, dialHeight);
			int[] colors = {-2144846728, Integer.MIN_VALUE};
			int i2 = 0;
			int i3 = 248;
			while(i2 <= 1)
			{
				Frame frame1;
				ClipCanvas canvas1;
				(canvas1 = (frame1 = Frame.create(134, 20)).wrap()).setColor(colors[i2]);
				canvas1.fillRect(0, 0, 108, 20);
				canvas1.fillRect(110, 0, 24, 20);
				smallFont.drawTextColored(teams[i2].formation.name, 3, 1, 20, false, canvas1, 0);
				rowImages[i2] = frame1.toImage();
				// Rows sit at y 248 and 270, centred in the space left of the minimap.
				sprites[i2 + 4] = new Tween((panelX - 134) >> 1, i3, 134.0F, 20.0F, drawBuffer, 110, 1, 24, 18);
				i2++;
				i3 += 22;
			}
			refreshLabels();
			sprites[6] = new Tween(23.0F, 244.0F, 51.0F, 51.0F, drawBuffer, 0, 0, 51, 51);
			sprites[7] = new Tween(100.0F, 255.0F, 113.0F, 28.0F, drawBuffer, 0, 0, 113, 28);
			arrowImages = new Image[]{buildSpriteFrame(0, 0), buildSpriteFrame(0, 1)};
			arrowWidth = arrowImages[0].getWidth();
			arrowHeight = arrowImages[0].getHeight();
			// Caption bars are 2 pixels taller than the arrow; draw centres content vertically
			// using marginY.
			int i4 = arrowImages[0].getHeight() + 2;
			for(int i5 = 8; i5 <= 9; i5++)
			{
				sprites[i5] = new Tween(i, 241.0F, width, i4, drawBuffer, 0, 0, width, i4);
			}
			Hud self = this;
			// Leaves the banner idle, ready to accept any priority.
			bannerNextAt = 0x7fffffff;
			self.bannerOp = -1;
		}
	}

	public final void draw(boolean forceRedraw)
	{
		// Round time is right-aligned at headerX. The subtitle is right-aligned 7 pixels left of
		// the time text.
		if(showHeader)
		{
			String title = "" + gameState.roundTime + "'";
			smallFont.drawText(title, headerX, headerY, 24, false, gfx);
			if(subtitle != null)
			{
				mainFont.drawTextColored(subtitle, headerX - smallFont.getWidth(title) - 7, headerY + 1, 24, false, gfx, 0);
			}
		}
		// Intro-graphic interpreter, one opcode per frame. It draws directly over the play area
		// with its own clip, outside the dirty-rectangle bookkeeping.
		switch(animOp)
		{
			case 0:
			{
				scrollX2 += scrollStep;
				scrollEndX -= scrollStep;
				// Exact equality works because nextAnimStep puts both halves a multiple of
				// scrollStep away from centre.
				if(scrollX2 == scrollEndX)
				{
					drawSlide();
					nextAnimStep();	
					break;	
				}
				drawTiled();
				break;		
			}
			case 1:
			{
				drawSlide();
				// Holds the assembled image until frameIndex reaches waitUntil.
				if(waitUntil <= frameIndex)
				{
					nextAnimStep();	
					break;	
				}
				break;	
				
			}
			case 2:
			{
				int remaining;
				if((remaining = waitUntil - frameIndex) < 0)
				{
					drawSlide();	
					nextAnimStep();	
					break;
				}
				// Blinks by drawing only while remaining / waitPeriod is even. For example, a
				// period of 8 shows for 8 frames, then hides for 8.
				if((remaining / waitPeriod & 1) == 0)
				{
					drawSlide();	
				}
				break;
			}
			case 3:
			{
				scrollX2 += scrollStep;
				scrollEndX -= scrollStep;
				// Slide-out ends once the left half's x passes the screen's right edge.
				if(scrollX2 > 240)
				{
					nextAnimStep();	
					break;	
				}
				drawTiled();
				break;	
				
			}
			default:
				break;
		}
		// Round timer 33 means the constructor created no panels, so only the background is
		// painted here.
		if(gameState.roundTimer == 33)
		{
			if(forceRedraw)
			{
				resetClip(gfx);
				gfx.drawImage(loadImage(backgroundId), 0, 240, 20);
				midlet.markDirty(0, 240, 240, 320);	
			}
			return;
			
		}
		else
		{
			// Each frame rebuilds the panel dirty area from the tweens' updates.
			drawBuffer.reset();
			for(int i = 0; i < 10; i++)
			{
				needsRedraw |= sprites[i].update();
			}
			int[] order;
			// A finished panel outside the current mode is retired, and the images it alone uses
			// are released; 8 and 9 share image 51.
			for(int i = (order = drawOrder[currentMode]).length - 1; i >= 0; i--)
			{
				int i1 = order[i];
				if(this.sprites[i1].finished)
				{
					switch(i1)
					{
						case 6:
						{
							releaseImageRange(45, 46);
							break;			
						}
						case 7:
						{
							releaseImageRange(47, 48);
							break;		
						}
						case 8:
						case 9:
						{
							releaseImage(51);
							break;		
						}
						default:
							break;
					}
					this.sprites[i1].deactivate();
				}
			}
			needsRedraw |= this.sprites[2].paintIfDirty();
			for(int i = 4; i <= 5; i++)
			{
				needsRedraw |= this.sprites[i].paintIfDirty();
			}
			for(int i = 0; i <= 1; i++)
			{
				Tween tw;
				if((tw = this.sprites[i]).active)
				{
					// A column auto-scrolls only when its text exceeds the visible height. It
					// moves 1 pixel per frame to the end, pauses 150 frames, then reverses. For
					// example, 5 lines (90 pixels) in a 54-pixel view travel between 0 and 36.
					if(this.rowScroll[i] > rowHeight && frameIndex > rowDelay[i])
					{
						int i1 = 0;
						if(rowFlip[i])
						{
							if(this.rowPos[i] > 0)
							{
								rowPos[i]--;
								tw.needsRedraw = true;
							}
							else
							{
								i1 = 1;	
							}
						}
						else
						{
							if(rowPos[i] < rowScroll[i] - rowHeight)
							{
								rowPos[i]++;
								tw.needsRedraw = true;
							}
							else
							{
								i1 = 1;	
							}
						}
						if(i1 != 0)
						{
							rowDelay[i] = frameIndex + 150;
							rowFlip[i] = !rowFlip[i];
						}
					}
					needsRedraw |= tw.paintIfDirty();
				}
			}
			Tween tw;
			if((tw = sprites[3]).active)
			{
				// The minimap repaints every active frame because karts and ball move
				// continuously.
				tw.needsRedraw = true;
				needsRedraw |= tw.paintIfDirty();
			}
			Tween tw1 = sprites[6];
			if(flash != null && flash.swaying)
			{
				tw1.needsRedraw = true;
				// Maps the flash's sway within [minSway, maxSway] to a 0 to 100 gauge value.
				progress = (flash.sway - flash.minSway) * 100.0F / (flash.maxSway - flash.minSway);
			}
			needsRedraw |= tw1.paintIfDirty();
			Tween tw2 = sprites[7];
			if(scrolling)
			{
				tw2.needsRedraw = true;
				// Clamping to the bound before reversing keeps scrollPos within 0 to scrollLimit.
				scrollPos += scrollSpeed;
				if(scrollPos >= scrollLimit)
				{
					scrollPos = scrollLimit;
					scrollSpeed = -scrollSpeed;	
				}
				else
				{
					if(scrollPos <= 0.0F)
					{
						scrollPos = 0.0F;
						scrollSpeed = -scrollSpeed;	
					}	
				}	
			}
			needsRedraw |= tw2.paintIfDirty();
			// Panel repaints are confined to y 240 to 298; the banner strip below is handled
			// separately.
			drawBuffer.clipTo(0, 240, 240, 298);
			if(forceRedraw)
			{
				drawBuffer.union(0, 240, 240, 298);		
			}
			// Repaints the dirty part of the panel band back to front: background, team rows,
			// minimap, columns, header, gauges, then caption bars.
			if(forceRedraw || needsRedraw)
			{
				drawBuffer.applyClip(gfx);
				gfx.drawImage(loadImage(backgroundId), 0, 240, 20);
				for(int i = 0; i <= 1; i++)
				{
					Tween tw3;
					if((tw3 = sprites[i + 4]).active)
					{
						int i1 = (int)tw3.posX;
						int i2 = (int)tw3.posY;
						gfx.drawImage(rowImages[i], i1, i2, 20);
						smallFont.drawTextColored(labels[i], i1 + 134 - 3, i2 + 1, 24, true, gfx, 0);
						// Restores the dirty clip before the next element.
						drawBuffer.applyClip(gfx);	
					}	
				}
				Tween tw3;
				if((tw3 = sprites[3]).active)
				{
					int i = (int)tw3.posX;
					int i1 = (int)tw3.posY;
					gfx.clipRect(i, i1, dialWidth, dialHeight);
					gfx.drawImage(markerImage, i, i1, 20);
					float f1 = tw3.posX + dialOffsetX;
					float f2 = tw3.posY + dialOffsetY;
					for(int i2 = 0; i2 <= 1; i2++) 
					{
						Team lane = teams[i2];
						Player[] karts = lane.karts;
						for(int i3 = lane.kartCount - 1; i3 >= 0; i3--)
						{
							Player kart = karts[i3];
							// World z runs right to left and world x top to bottom on the minimap.
							// Each team's karts use that team's coloured dot.
							gfx.drawImage(trackImages[i2], (int)(f1 - kart.z * needleScaleX), (int)(f2 + kart.x * needleScaleY), 20);
						}
					}
					float f3 = tw3.posX - ball.z * needleScaleX;
					float f4 = tw3.posY + ball.x * needleScaleY;
					gfx.drawImage(dialImage, (int)(f3 + markerOffsetX), (int)(f4 + markerOffsetY), 20);
					// The ball's 16x16 box is outlined for 8 frames and hidden for 8.
					if((frameIndex / 8 & 1) == 0)
					{
						gfx.setColor(-3679275);
						gfx.drawRect((int)(f3 + needleX), (int)(f4 + needleY), 16, 16);
					}	
				}
				for(int i = 0; i <= 1; i++)
				{
					Tween tw4;
					if((tw4 = sprites[i]).active)
					{
						int i1 = (int)tw4.posX;
						int i2 = (int)tw4.posY;
						drawBuffer.applyClip(gfx);
						gfx.clipRect(i1, i2, textWidth, rowHeight);
						// Leading is zeroed so lines land on the 18-pixel rows the scroll math
						// assumes, then it is restored for other callers. Only the left column (i
						// = 0) is shifted by marginX.
						int savedLeading = mainFont.leading;
						mainFont.leading = 0;
						mainFont.drawLines(textRows[i], i1 + (int)tw4.marginX * (1 - i), i2 - rowPos[i], rowOffsets[i], true, gfx, 0);
						mainFont.leading = savedLeading;	
					}	
				}
				Tween tw4;
				if((tw4 = sprites[2]).active)
				{
					int i = (int)tw4.posX;
					int i1 = (int)tw4.posY;
					drawBuffer.applyClip(gfx);
					gfx.drawImage(headerImage, i, i1, 20);
					int i2 = i1 + 7;
					// Scores flank the header centre: the left score is right-aligned 3 pixels
					// before it and the right score left-aligned 4 pixels after it.
					smallFont.drawTextColored(labels[0], i + halfWidth - 3, i2, 24, true, gfx, 0);
					smallFont.drawText(labels[1], i + halfWidth + 3 + 1, i2, 20, true, gfx);	
				}
				Tween tw5;
				if((tw5 = sprites[6]).active)
				{
					int i = (int)tw5.posX;
					int i1 = (int)tw5.posY;
					drawBuffer.applyClip(gfx);
					gfx.drawImage(loadImage(45), i, i1, 20);
					// Gauge needle image 46 moves 0.37 pixels per progress point, so 0 to 100
					// spans 37 pixels.
					gfx.drawImage(loadImage(46), i + (int)(progress * 0.37F), i1 + 18, 20);	
				}
				Tween tw6;
				if((tw6 = sprites[7]).active)
				{
					int i = (int)tw6.posX;
					int i1 = (int)tw6.posY;
					drawBuffer.applyClip(gfx);
					gfx.drawImage(loadImage(48), i + 5, i1 + 19, 20);
					// Splits the 113-pixel bar at i2. Left of i2 shows image 47 drawn 113 pixels
					// to the left, right of i2 shows it in place. For example, scrollPos 50 gives
					// i2 = (int)(52.0) + 4 = 56.
					int i2 = (int)(scrollPos * 1.03F + 0.5F) + 4;
					gfx.clipRect(i, i1, i2, 28);
					gfx.drawImage(loadImage(47), i - 113, i1, 20);
					drawBuffer.applyClip(gfx);
					gfx.clipRect(i + i2, i1, 113 - i2, 28);
					gfx.drawImage(loadImage(47), i, i1, 20);	
				}
				for(int i = 0; i <= 1; i++)
				{
					Tween tw7;
					if((tw7 = sprites[i + 8]).active)
					{
						int i1 = (int)tw7.posX;
						int i2 = (int)(tw7.posY + tw7.marginY / 2.0F);
						drawBuffer.applyClip(gfx);
						gfx.drawImage(loadImage(51), i1, i2, 6);
						// Transform 3 rotates the second arrow 180 degrees; anchor 6 is
						// VCENTER|LEFT.
						gfx.drawRegion(arrowImages[i], 0, 0, arrowWidth, arrowHeight, arrowX[i], i1 + 14, i2, 6);
						i2 -= 2;
						int i3 = i1 + arrowWidth + 22;
						mainFont.drawTextColored(captions[i], i3, i2, 6, true, gfx, 1);
						mainFont.drawText(values[i], i3 + mainFont.getWidth(captions[i]) + 8, i2, 6, true, gfx);	
					}	
				}
				midlet.markDirty(drawBuffer);
				needsRedraw = false;	
			}
			// A pending banner change from a new command or a previous frame marks the whole
			// strip.
			if(bannerDirty)
			{
				bannerBuffer.union(0, 298, 240, 320);	
			}
			// Banner interpreter. Moving opcodes union the old and new text boxes so the area
			// swept this frame is repainted. The union is skipped when the whole strip is already
			// dirty.
			switch(bannerOp)
			{
				case 0:
				{
					if(frameIndex >= bannerUntil)
					{
						nextBannerCommand();		
					}
					break;
				}
				case 1:
				{
					if(bannerX > 240)
					{
						nextBannerCommand();
						break;
						
					}
					else
					{
						int i = bannerX;
						bannerX += bannerVel;
						if(bannerDirty)
						{
							break;
						}
						bannerBuffer.union(i, bannerY, bannerX + bannerTextW, bannerY + 18);
						bannerDirty = true;
						
					}
					break;	
				}
				case 2:
				{
					if(bannerX + bannerTextW < 0)
					{
						nextBannerCommand();
						break;
						
					}
					else
					{
						int i = bannerX;
						bannerX += bannerVel;
						if(bannerDirty)
						{
							break;
						}
						bannerBuffer.union(bannerX, bannerY, i + bannerTextW, bannerY + 18);
						bannerDirty = true;
						
					}
					break;
				}
				case 3:
				{
					if(bannerY > 320)
					{
						nextBannerCommand();
						break;
						
					}
					else
					{
						int i = bannerY;
						bannerY += bannerVel;
						if(bannerDirty)
						{
							break;	
						}
						bannerBuffer.union(bannerX, i, bannerX + bannerTextW, bannerY + 18);
						bannerDirty = true;	
						
					}
					break;
					
				}
				case 4:
				{
					if(bannerY + 18 < 298)
					{
						nextBannerCommand();
						break;
						
					}
					else
					{
						int i = bannerY;
						bannerY += bannerVel;
						if(bannerDirty)
						{
							break;
						}
						bannerBuffer.union(bannerX, bannerY, bannerX + bannerTextW, i + 18);
						bannerDirty = true;
						
					}
					break;
					
				}
				case 5:
				{
					if(frameIndex > bannerUntil)
					{
						nextBannerCommand();
						break;
						
					}
					else
					{
						int i = bannerX;
						bannerX += bannerVel;
						if(bannerDirty)
						{
							break;
						}
						bannerBuffer.union(bannerX, bannerY, i + bannerTextW, bannerY + 18);
						bannerDirty = true;
						
					}
					break;
					
				}
				case 6:
				{
					if(frameIndex > bannerUntil)
					{
						nextBannerCommand();
						break;
						
					}
					else
					{
						int i = bannerX;
						bannerX += bannerVel;
						if(bannerDirty)
						{
							break;	
						}
						bannerBuffer.union(i, bannerY, bannerX + bannerTextW, bannerY + 18);
						bannerDirty = true;
						
					}
					break;
					
				}
				case 7:
				{
					if(frameIndex > bannerUntil)
					{
						nextBannerCommand();
						break;
						
					}
					else
					{
						int i = bannerY;
						bannerY += bannerVel;
						if(bannerDirty)
						{
							break;
						}
						bannerBuffer.union(bannerX, i, bannerX + bannerTextW, bannerY + 18);
						bannerDirty = true;
						
					}
					break;
					
				}
				case 8:
				{
					if(frameIndex > bannerUntil)
					{
						nextBannerCommand();
						break;
						
					}
					else
					{
						int i = bannerY;
						bannerY += bannerVel;
						if(bannerDirty)
						{
							break;
						}
						bannerBuffer.union(bannerX, bannerY, bannerX + bannerTextW, i + 18);
						bannerDirty = true;
						
					}
					break;
					
				}
				case 9:
				{
					int i;
					if((i = bannerUntil - frameIndex) <= 0)
					{
						nextBannerCommand();
						break;
					}
					else
					{
						if(i % bannerPeriod != 0)
						{
							// The blink repaints only on frames where it toggles, which happens
							// every bannerPeriod frames.
							break;	
						}
						if(bannerDirty)
						{
							break;	
						}
						bannerBuffer.union(bannerX, bannerY, bannerX + bannerTextW, bannerY + 18);
						bannerDirty = true;	
						
					}
					break;
					
				}
				default:
					break;
			}
			// Without a forced redraw, the banner's dirty area is kept inside its strip.
			if(forceRedraw)
			{
				bannerBuffer.union(0, 298, 240, 320);	
			}
			else
			{
				if(bannerDirty)
				{
					bannerBuffer.clipTo(0, 298, 240, 320);
				}	
			}	
			if(forceRedraw || bannerDirty)
			{
				bannerBuffer.applyClip(gfx);
				gfx.drawImage(loadImage(backgroundId), 0, 240, 20);
				// Opcode 9 hides the text on odd blink phases. Text is clipped to the 22-pixel
				// strip so entering or leaving lines are cut at its edges.
				if((bannerOp != 9 || ((bannerUntil - frameIndex) / bannerPeriod & 1) == 0) && bannerText != null)
				{
					gfx.clipRect(0, 298, 240, 22);
					smallFont.drawTextColored(bannerText, bannerX, bannerY, 20, true, gfx, 0);	
				}
				midlet.markDirty(bannerBuffer);
				bannerDirty = false;	
			}
	
		}
	
	}

	public final void setupAnimation(int spriteId, int sliceCount, int index)
	{
		this.spriteId = spriteId;
		Image image = loadImage(this.spriteId);
		spriteWidth = image.getWidth();
		spriteHeight = image.getHeight();
		// Centres the graphic vertically in the SceneGraph clip area.
		this.spriteY = SceneGraph.clipY + (SceneGraph.clipHeight - spriteHeight >> 1);
		this.sliceCount = sliceCount;
		// Rounded height of one of 2 × sliceCount stripes. For example, a height of 60 with 3
		// slices gives 63 / 6 = 10.
		sliceHeight = (spriteHeight + sliceCount) / (sliceCount + sliceCount);
		animCode = animScripts[index];
		animPc = 0;
		nextAnimStep();
	}

	public final void skipAnimation()
	{
		// Jumps to the slide-out script from wherever the halves are now. This is skipped when
		// idle or already sliding out.
		if(animOp != -1 && animOp != 3)
		{
			animCode = animScripts[1];
			animPc = 0;
			nextAnimStep();
		}
	}

	private void drawSlide()
	{
		resetClip(gfx);
		gfx.drawImage(loadImage(spriteId), scrollX2, spriteY, 20);
	}

	// Draws the sprite as interleaved horizontal slices coming from both sides
	private void drawTiled()
	{
		Image image = loadImage(spriteId);
		int drawY = spriteY;
		int step = sliceHeight + sliceHeight;
		// The left-moving copy fills the even stripes: sliceCount of them, each sliceHeight tall,
		// 2 × sliceHeight apart.
		for(int row = 0; row < sliceCount; row++)
		{
			gfx.setClip(0, drawY, 240, sliceHeight);
			gfx.drawImage(image, scrollX2, spriteY, 20);
			drawY += step;
		}
		int y2 = spriteY + sliceHeight;
		// The right copy fills the odd stripes in between, and its last clip runs to the screen
		// bottom to take any remainder. With 3 slices of 10, the left copy fills y0, y0+20 and
		// y0+40, and the right copy fills y0+10, y0+30 and y0+50 onward.
		for(int row2 = sliceCount - 1; row2 > 0; row2--)
		{
			gfx.setClip(0, y2, 240, sliceHeight);
			gfx.drawImage(image, scrollEndX, spriteY, 20);
			y2 += step;
		}
		gfx.setClip(0, y2, 240, 320 - y2);
		gfx.drawImage(image, scrollEndX, spriteY, 20);
	}

	private void nextAnimStep()
	{
		animOp = animCode[animPc++];
		switch(animOp)
		{
			case 0:
			{
				scrollStep = animCode[animPc++];
				int start;
				// Start offset is the distance from centre to past the screen edge, rounded up to
				// a multiple of the step so both halves meet exactly at centre. For example, width
				// 100 and step 19 give start 70 and end 171, so the halves start at -101 and 241
				// and meet after 9 frames.
				int end = ((start = 240 - spriteWidth >> 1) + spriteWidth + scrollStep - 1) / scrollStep;
				end *= scrollStep;
				scrollX2 = start - end;
				scrollEndX = start + end;
				return;
			}
			case 1:
			{
				waitUntil = frameIndex + animCode[animPc++];
				return;
			}
			case 2:
			{
				waitUntil = frameIndex + animCode[animPc++];
				waitPeriod = animCode[animPc++];
				return;
			}
			case 3:
			{
				scrollStep = animCode[animPc++];
				return;
			}
			default:
			{
				// End of script: frees the graphic and leaves animOp at -1 so draw stops running
				// the script.
				releaseImage(spriteId);
				animCode = null;
				System.gc();
				return;
			}
		}
	}

	public static String buildLabel(PlayerRecord unit, int value, boolean quoted)
	{
		StringBuffer buffer;
		(buffer = new StringBuffer()).append(unit.name);
		buffer.append("" + " " + value + "" + "'");
		if(quoted)
		{
			buffer.append(getText(34));
		}
		return buffer.toString();
	}

	public final void queueText(String text, int style, int priority)
	{
		// A request at an equal or higher priority (lower number) restarts the banner with this
		// single line. The shared one-element buffers are reused.
		if(bannerNextAt >= priority)
		{
			bannerNextAt = priority;
			bannerTextBuf[0] = text;
			bannerStyleBuf[0] = (short)style;
			startTextQueue(bannerTextBuf, bannerStyleBuf);	
		}
	}

	public final void queueTextIfRoom(String[] texts, short[] styles, int priority)
	{
		if(bannerNextAt >= priority)
		{
			bannerNextAt = priority;
			startTextQueue(texts, styles);
		}
	}

	public final void queueTextDelayed(String s)
	{
		// Low-priority lines (20) are dropped if any queue started less than 15 frames ago.
		if(frameIndex >= lastQueueTick + 15)
		{
			queueText(s, 1, 20);	
		}	
	}

	private void startTextQueue(String[] texts, short[] styles)
	{
		// The banner is inert when no panels were built.
		if(gameState.roundTimer != 33)
		{
			bannerTexts = texts;
			bannerStyles = styles;
			bannerIndex = 0;
			nextTextLine();
			lastQueueTick = frameIndex;	
		}
	}

	private void nextTextLine()
	{
		// Each line picks its script from bannerSteps by style, and then the first command starts
		// it.
		if(bannerIndex < bannerTexts.length)
		{
			bannerText = bannerTexts[bannerIndex];
			bannerTextW = smallFont.getWidth(bannerText);
			bannerCode = bannerSteps[bannerStyles[bannerIndex++]];
			bannerPc = 0;
			nextBannerCommand();	
		}
		else
		{
			bannerTexts = null;
			bannerStyles = null;
			bannerCode = null;
			// Queue finished, so any priority is accepted again. bannerOp stays at the -1 just
			// read, which keeps draw's banner switch idle.
			bannerNextAt = 0x7fffffff;	
		}	
	}

	private void nextBannerCommand()
	{
		bannerOp = bannerCode[bannerPc++];
		switch(bannerOp)
		{
			case 0:
			{
				// Hold: centred at y 300 for the given frames plus one.
				bannerX = (240 - bannerTextW) >> 1;
				bannerY = 300;
				bannerUntil = frameIndex + bannerCode[bannerPc++] + 1;
				break;
			}
			case 1:
			{
				// Opcodes 1 to 4 pass the text right across, left across, down past y 320 or up
				// past the strip's top, starting just outside the strip. draw advances to the next
				// command when the text is clear.
				bannerX = 0 - bannerTextW;
				bannerY = 300;
				bannerVel = bannerCode[bannerPc++];
				break;
			}
			case 2:
			{
				bannerX = 240;
				bannerY = 300;
				bannerVel = -bannerCode[bannerPc++];
				break;
			}
			case 3:
			{
				bannerX = 240 - bannerTextW >> 1;
				bannerY = 280;
				bannerVel = bannerCode[bannerPc++];
				break;
			}
			case 4:
			{
				bannerX = 240 - bannerTextW >> 1;
				bannerY = 338;
				bannerVel = -bannerCode[bannerPc++];
				break;
			}
			case 5:
			{
				// Opcodes 5 to 8 run the motion backwards from centre so the text lands exactly
				// there on frame bannerUntil. For example, width 100 at speed 2 gives x 70, 85
				// frames and a start x of 240; at speed 3, 56 frames and start 238.
				bannerX = 240 - bannerTextW >> 1;
				bannerY = 300;
				bannerVel = -bannerCode[bannerPc++];
				bannerUntil = (240 - bannerX) / -bannerVel;
				bannerX -= bannerVel * bannerUntil;
				bannerUntil += frameIndex;
				break;
			}
			case 6:
			{
				bannerX = 240 - bannerTextW >> 1;
				bannerY = 300;
				bannerVel = bannerCode[bannerPc++];
				bannerUntil = (0 - bannerTextW - bannerX) / -bannerVel;
				bannerX -= bannerVel * bannerUntil;
				bannerUntil += frameIndex;
				break;
			}
			case 7:
			{
				bannerX = 240 - bannerTextW >> 1;
				bannerY = 300;
				bannerVel = bannerCode[bannerPc++];
				bannerUntil = (280 - bannerY) / -bannerVel;
				bannerY -= bannerVel * bannerUntil;
				bannerUntil += frameIndex;
				break;
			}
			case 8:
			{
				bannerX = 240 - bannerTextW >> 1;
				bannerY = 300;
				bannerVel = -bannerCode[bannerPc++];
				bannerUntil = (320 - bannerY) / -bannerVel;
				bannerY -= bannerVel * bannerUntil;
				bannerUntil += frameIndex;
				break;
			}
			case 9:
			{
				bannerX = 240 - bannerTextW >> 1;
				bannerY = 300;
				bannerUntil = frameIndex + bannerCode[bannerPc++] + 1;
				bannerPeriod = bannerCode[bannerPc++];
				break;
			}
			default:
			{
				nextTextLine();	
				break;
			}
	
		}
		// Any new command or line repaints the whole strip next frame.
		bannerDirty = true;
	}

	public final void setMode(int mode)
	{
		if(currentMode != mode)
		{
			int oldMode = currentMode;
			// Exit steps for the old mode's panels come from a random variant of rightSteps.
			int[] oldSteps = rightSteps[randomInt(rightSteps.length)][oldMode];
			switch(oldMode)
			{
				case 0:
				{
					sprites[2].startSlideTo(1, oldSteps[0]);
					sprites[0].startSlideTo(1, oldSteps[1]);
					sprites[1].startSlideTo(1, oldSteps[2]);
					break;	
				}
				case 1:
				{
					sprites[3].startSlideTo(1, oldSteps[0]);
					sprites[4].startSlideTo(1, oldSteps[1]);
					sprites[5].startSlideTo(1, oldSteps[2]);
					break;				
				}
				case 2:
				{
					sprites[6].startSlideTo(1, oldSteps[0]);
					sprites[7].startSlideTo(1, oldSteps[1]);
					break;
				}
				// Leaving mode 3 swaps background 50 for 49, and entering it swaps back. A full
				// repaint is requested because the backdrop changes.
				case 3:
				{
					releaseImage(50);
					backgroundId = 49;
					loadImage(backgroundId);
					System.gc();
					midlet.needsRepaint = true;
					break;
				}
				case 4:
				{
					sprites[8].startSlideTo(1, oldSteps[0]);
					break;	
				}
				case 5:
				{
					sprites[9].startSlideTo(1, oldSteps[0]);
					break;
				}
				default:
					break;
			}
			// Entry steps for the new mode come from a random leftSteps variant; the old group is
			// already sliding out.
			int[] steps = leftSteps[randomInt(leftSteps.length)][mode];
			switch(mode)
			{
				case 0:
				{
					sprites[2].startSlideFrom(steps[0]);
					sprites[0].startSlideFrom(steps[1]);
					sprites[1].startSlideFrom(steps[2]);
					break;
				}
				case 1:
				{
					sprites[3].startSlideFrom(steps[0]);
					sprites[4].startSlideFrom(steps[1]);
					sprites[5].startSlideFrom(steps[2]);
					break;
				}
				case 2:
				{
					sprites[6].startSlideFrom(steps[0]);
					sprites[7].startSlideFrom(steps[1]);
					// Gauge starts centred each time mode 2 is entered.
					progress = 50.0F;
					break;
				}
				case 3:
				{
					releaseImage(49);
					backgroundId = 50;
					loadImage(backgroundId);
					System.gc();
					midlet.needsRepaint = true;
					break;
				}
				case 4:
				{
					sprites[8].startSlideFrom(steps[0]);
					break;
				}
				case 5:
				{
					sprites[9].startSlideFrom(steps[0]);
					break;
				}
				default:
					break;
			}
			currentMode = mode;	
		}
	}

	public final void spawnFlash(int index, float f1, float f2)
	{
		// The flash starts at the ball's position. Registering it both as a listener and as an
		// entry on the scene graph is why removeFlash undoes both.
		flash = new RibbonSprite(ball.x, ball.y, ball.z, flashParams[index][0], flashParams[index][1], 6, -66048, -110592, 1073741824, f1, f2);
		effects.getLayer(0).addListener(flash);
		effects.addEntry(flash);
	}

	public final void removeFlash()
	{
		effects.getLayer(0).removeListener(flash);
		effects.removeEntry(flash);
		flash = null;	
	}

	private static int computeOffset(Team lane, int[] table)
	{
		// Kit colours come from the home or alternate kit according to altKit.
		int offset = lane.formation.homeKit;
		if(lane.altKit == 1)
		{
			offset = lane.formation.awayKit;
		}
		int left = table[TeamInfo.offsetOf(offset, 0) + 1];
		int right = table[TeamInfo.offsetOf(offset, 1) + 1];
		int avg = averageColor(new int[]{table[TeamInfo.offsetOf(offset, 2) + 1], table[TeamInfo.offsetOf(offset, 3) + 1], table[TeamInfo.offsetOf(offset, 4) + 1], table[TeamInfo.offsetOf(offset, 5) + 1]});
		// Slot 0 is passed once, slot 1 twice and the combined value of slots 2 to 5 three times,
		// so the repeated entries count more in the final average.
		return averageColor(new int[]{left, right, right, avg, avg, avg});
	}
}
