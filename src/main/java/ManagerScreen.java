/*
 * Base for menu screens that repaint a list of widgets over a shared 240x320 back buffer, which
 * drawLoadedSprites fills with image strips read from a resource. Static helpers load club badge
 * sheets into DataBlock slots 4 and 5, build the 3D scene arrays and camera, create popup panels
 * and return fixed sprite tables. pushState and popState share one stack of integers to leave a
 * scene and later return to it with its selection restored. init must run before drawLoadedSprites
 * does anything, and loadClubData before createPopup cases 1 and 6, which read the sizes it
 * stores.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ManagerScreen
    extends GameUtils {

  /**
   * Widgets of this screen; setActive and repaintElements cast each entry to Widget.
   */
  Vector elements = new Vector();
  IconStrip teamPanel;
  /**
   * The corner cell is the only true entry in row 0 and column 0; the other nine cells are all
   * true.
   */
  public static final boolean[][] activeGrid =
      {
      {true, false, false, false},
      {false, true, true, true},
      {false, true, true, true},
      {false, true, true, true}
  };

  MenuList listPanel;

  int screenWidth;
  int screenX;
  int screenY;
  int screenHeight;
  int screenDepth;
  /**
   * Nine colours each, filled in by the static initialiser.
   */
  static int[] palette;
  static int[] shadowPalette;

  private static String dataPrefix;
  /**
   * Created by init and dropped by releaseImages; while null, drawLoadedSprites and drawBackBuffer
   * do nothing.
   */
  private static Image backBuffer;
  static Graphics backGraphics;
  int currentIndex;
  boolean isPaused;

  int previousSelection;
  int selection = -1;
  int lastSelection;

  /**
   * Holds boxed ints in pairs: pushState pushes a value then the scene index, and popState pops
   * them in reverse.
   */
  private static Stack history;
  static String clubPrefix;
  static GameState game;
  // Sizes of the club badge sheets, set by loadClubData: slot 5 (large) and slot 4 (small).
  private static int largeSpriteWidth;
  private static int largeSpriteHeight;
  static int tickCount;
  static int lastFrame;

  /**
   * The width lands in screenWidth and the height in screenHeight; createListPanel reads them back.
   */
  protected final void setBounds(int x, int y, int w, int h) {
    this.screenX = x;
    this.screenY = y;
    this.screenWidth = w;
    this.screenHeight = h;
    midlet.needsRepaint = true;
  }

  /**
   * Needs setBounds first. The list is inset 16 pixels left, right and bottom and 48 at the top;
   * bounds 0,0,240,320 give a list at 16,48 sized 208x256.
   */
  protected final void createListPanel() {
    this.listPanel = new MenuList(this, this.screenX + 16, this.screenY + 48,
                                 (this.screenWidth - 16) - 16,
                                 (this.screenHeight - 48) - 16);
  }

  protected final void destroyListPanel() {
    if (this.listPanel != null) {
      this.listPanel.remove();
      this.listPanel = null;
    }
  }

  protected final void destroyTeamPanel() {
    if (this.teamPanel != null) {
      this.teamPanel.remove();
      this.teamPanel = null;
    }
  }

  public static void init(String dataPrefix) {
    // Image.createImage(width, height) gives a mutable image; its Graphics is kept so strips can
    // be drawn into it.
    backGraphics = (backBuffer = Image.createImage(240, 320)).getGraphics();
    ManagerScreen.dataPrefix = dataPrefix;
  }

  public static void releaseImages() {
    backBuffer = null;
    backGraphics = null;
    dataPrefix = null;
    System.gc();
  }

  /**
   * Reads a header of pixel format, mode, strip count as one unsigned byte, width, strip height
   * and last strip height, then decodes each strip with encodePng and stacks it below the previous
   * one. Any Exception is swallowed, so a failed read leaves whatever strips were already drawn.
   */
  public static void drawLoadedSprites(boolean forceRedraw) {
    if (backBuffer != null) {
      resetClip(backGraphics);
      try {
        DataInputStream stream;
        byte pixelFormat = (stream = new DataInputStream(openResource(dataPrefix + ".bin")))
            .readByte();
        byte mode = stream.readByte();
        int stripCount = stream.read();
        int width = stream.readUnsignedShort();
        int stripHeight = stream.readUnsignedShort();
        int lastStripHeight = stream.readUnsignedShort();
        // Outside mode 3 both palette entries stay null, so encodePng gets null palettes.
        byte[][] palettes = new byte[2][];
        if (mode == 3) {
          palettes = (byte[][]) (byte[][]) readArray(2, 0  /* byte[][]*/, stream);
        }
        byte[] secondPalette = null;
        if (palettes.length > 1) {
          secondPalette = palettes[1];
        }
        int y = 0;
        for (int i = 0; i < stripCount; i++) {
          // Only the last strip uses the separate height; 3 strips of 128 with a last height of 64
          // cover 320 rows.
          if (i == stripCount - 1) {
            stripHeight = lastStripHeight;
          }
          byte[] stripData = (byte[]) (byte[]) readArray(0, 0  /* byte[]*/, stream);
          Image image = encodePng(width,
                                           stripHeight, pixelFormat,
                                           mode, palettes[0], secondPalette, stripData, 0,
                                           stripData.length);
          backGraphics.drawImage(image, 0, y, 20);
          y += image.getHeight();
          // Requests collection after each strip, once it has been copied into the back buffer.
          System.gc();
        }
        stream.close();
        System.gc();
      }
      catch (Exception e) {
      }
      // Only raises the repaint flag; a false argument leaves it as it was.
      midlet.needsRepaint |= forceRedraw;
    }
  }

  public static void drawBackground(Rect rect) {
    // Clipping to the rect first limits the full-screen blit to that area.
    rect.applyClip(gfx);
    drawBackBuffer();
  }

  private static void drawBackBuffer() {
    if (backBuffer != null) {
      gfx.drawImage(backBuffer, 0, 0, 20);
    }
  }

  /**
   * A full refresh redraws the back buffer and every visible widget. Otherwise the first pass
   * handles every dirty widget, marking its bounds dirty on the midlet, before the second pass
   * paints any, so all recycles come before any painting.
   */
  public void setActive(boolean full) {
    int size = this.elements.size();
    if (full) {
      resetClip(gfx);
      drawBackBuffer();
      repaintElements();
    }
    else {
      Widget element;
      for (int i = 0; i < size; i++) {
        if ( (element = (Widget) this.elements.elementAt(i)).dirty) {
          element.recycle();
          midlet.markDirty(element.bounds);
          // Hidden widgets stop being dirty here, so the second pass paints only visible ones.
          element.dirty = element.visible;
        }
      }
      ManagerScreen self = this;
      int count = self.elements.size();
      for (int i = 0; i < count; i++) {
        if ( (element = (Widget) self.elements.elementAt(i)).visible && element.dirty) {
          element.paint();
          element.dirty = false;
        }
      }
    }
  }

  protected final void repaintElements() {
    int size = this.elements.size();
    for (int i = 0; i < size; i++) {
      Widget element;
      if ( (element = (Widget) this.elements.elementAt(i)).visible) {
        // markDirty runs before paint and the flag is cleared after, leaving every visible widget
        // clean.
        element.markDirty();
        element.paint();
        element.dirty = false;
      }
    }
  }

  private static void pushInt(int value) {
    history.push(new Integer(value));
  }

  private static int popInt() {
    // Stack.pop throws EmptyStackException when nothing was pushed.
    return ( (Integer) history.pop()).intValue();
  }

  /**
   * Example: from scene 5, pushState(2) leaves 2 then 5 on the stack and requests scene 3;
   * popState later requests scene 5 with selection 2.
   */
  public final void pushState(int value) {
    pushInt(value);
    pushInt(this.currentIndex);
    midlet.setRequestedScene(3);
  }

  public static void popState() {
    // The scene index comes off first because it was pushed last.
    int index = popInt();
    midlet.scene_list[index].setSelection(popInt());
    midlet.setRequestedScene(index);
    midlet.needsRepaint = true;
  }

  public final void setSelection(int value) {
    // previousSelection keeps the old value; lastSelection and selection both take the new one.
    this.previousSelection = this.selection;
    this.lastSelection = value;
    this.selection = value;
  }

  public void onLoad() {
    this.isPaused = false;
  }

  public void onResume() {
    this.isPaused = true;
  }

  public abstract void update();

  public abstract void handleEvent(Widget element, int action);

  public static void loadClub(String clubPrefix) throws IOException {
    ManagerScreen.clubPrefix = clubPrefix;
    // The club file name is built from the prefix before either sprite sheet loads.
    game.setEntry(clubPrefix + "_clubs.bin", "ch_LFP2009_INDIVIDUAL");
    loadClubData();
  }

  /**
   * Slot 5 holds the large renderer and slot 4 the small sheet; their sizes are copied into
   * statics that createPopup uses to place badges and names.
   */
  public static void loadClubData() {
    // Slot 5 is read back only after finishLoad has run.
    SpriteSet.load(5, clubPrefix + "_ls.bin",
                         1.0F);
    SpriteSet.finishLoad();
    SpriteSet largeSprites;
    largeSpriteWidth = (largeSprites = (SpriteSet) DataBlock.instances[5]).columns;
    largeSpriteHeight = largeSprites.rows;
    SpriteSheet.loadSprite(4, clubPrefix + "_ss.bin");
    SpriteSheet smallSprites;
    // The small sheet's width and height are stored in tickCount and lastFrame, and createPopup
    // case 6 reads them as badge sizes.
    tickCount = (smallSprites = (SpriteSheet) DataBlock.instances[4]).width;
    lastFrame = smallSprites.height;
    System.gc();
  }

  public static void unloadClubData() {
    DataBlock.clearInstance(5);
    DataBlock.clearInstance(4);
  }

  /**
   * Draws image 11 centred on x,y (anchor 3 is HCENTER|VCENTER), fills 22 shorts through
   * Team.fillFrame for the current section's kind, scaled by the image width times 0.006, and
   * centres image 12 at each offset. A 200-pixel-wide pitch gives a scale of 1.2.
   */
  protected static void drawPitch(int x, int y, Graphics graphics) {
    resetClip(graphics);
    graphics.drawImage(loadImage(11), x, y,
                       3);
    short[] positions = new short[22];
    Team.fillFrame(11,
                                         ManagerScreen.game.currentSection.kind, 3, positions,
        loadImage(11).getWidth() * 0.006F);
    Image image = loadImage(12);
    int index = 0;
    for (int i = 0; i < 11; i++) {
      // Each player reads an x offset then a y offset, walking the 22 shorts pairwise.
      graphics.drawImage(image, x +
                         positions[index++], y + positions[index++], 3);
    }
    midlet.needsRepaint = true;
  }

  /**
   * Note the parameter order: the strip is created at panelX and panelY, the last argument, then
   * repositioned with anchorX, anchorY and anchor value 3. Its selected entry takes the section's
   * kind.
   */
  protected final void createTactics(int panelX, int anchorX, int anchorY, int panelY) {
    this.teamPanel = new IconStrip(this, panelX, panelY,
        new String[] {
                  "4-3-3", "4-5-1", "3-4-3", "3-5-2", "5-4-1",
                  "5-2-3", "4-2-4", "5-3-2", "4-4-2"},
                                 loadImage(9));
    this.teamPanel.selected = ManagerScreen.game.currentSection.kind;
    this.teamPanel.setPosition(anchorX, anchorY, 3);
    this.teamPanel.layout();
  }

  protected final void createFormationMenu() {
    // Requires createListPanel first. Rows are built from the current section; the seven column
    // headings are text ids 23 to 29, each with its own entry in the two parallel int arrays.
    int[] rowStyles;
    // the first eleven rows use one style, the rest another
    MenuList.fillRange(rowStyles = new int[ManagerScreen.game.rowsPerSection], 6, 0, 11);
    MenuList.fillRange(rowStyles, 10, 11, ManagerScreen.game.rowsPerSection);
    this.listPanel.setData(ManagerScreen.game.buildRows(ManagerScreen.game.currentSection, false,
        null),
                               new String[] {
                               getText(23), getText(
        24), getText(25), getText(26), getText(27), getText(28), getText(29)},
                               new int[] {3, 6, 3, 3, 3, 3, 3},
                               new int[] {24, 20, 20, 24, 24, 24, 24}, rowStyles);
  }

  /**
   * Replaces the shared polygon arrays with fresh ones sized for 150 vertices and 100 polygons and
   * resets their counters, discarding any earlier scene's data, then adds two front and four back
   * render passes numbered 0 to 5.
   */
  public static SceneGraph createScene() {
    SharedPolygon.valid = new boolean[150];
    SharedPolygon.vertexX = new float[150];
    SharedPolygon.vertexY = new float[150];
    SharedPolygon.vertexZ = new float[150];
    SharedPolygon.viewX = new float[150];
    SharedPolygon.viewY = new float[150];
    SharedPolygon.depth = new float[150];
    SharedPolygon.screenX = new float[150];
    SharedPolygon.screenY = new float[150];
    SharedPolygon.projected = new boolean[150];
    SharedPolygon.vertexCount2 = 0;
    SharedPolygon.instances = new SharedPolygon[100];
    SharedPolygon.count = 0;
    SceneNode.allNodes = new Vector(150);
    SceneGraph scene;
    (scene = new SceneGraph()).addFrontLayer(new RenderPass(25, 0));
    scene.addFrontLayer(new RenderPass(1, 1));
    scene.addBackLayer(new RenderPass(1, 2));
    scene.addBackLayer(new RenderPass(1, 3));
    scene.addBackLayer(new RenderPass(1, 4));
    scene.addBackLayer(new RenderPass(1, 5));
    return scene;
  }

  public static CameraController createCamera() {
    CameraController camera;
    (camera = new CameraController(CameraController.cameras[0], CameraController.transforms[0])).setFov(
        13.0F, 32768.0F);
    return camera;
  }

  public static Scheduler createScheduler() {
    return new Scheduler();
  }

  /**
   * Builds popup panel 0, 1, 6 or 7; any other index returns null. Cases 1 and 6 read
   * Team.gameScreen and the badge sizes stored by loadClubData.
   */
  public static TitledPanel createPopup(int index) {
    switch (index) {
      case 0:
        return new TitledPanel(199, 192,
                                               getText(5), 177, -1207957488, 536872976);
      case 1: {
        GameScreen screen;
        Hud score = (screen = Team.gameScreen).hud;
        Team[] teams = screen.teams;
        // Badges are centred half their width in from 25 and 195. With a 40x40 large sheet, leftX
        // is 45, rightX 175 and names sit at 72 + 20 + 3 = 95.
        int halfWidth = largeSpriteWidth >> 1;
        int nameY = 72 + (largeSpriteHeight >> 1) + 3;
        int leftX = halfWidth + 25;
        int rightX = 195 - halfWidth;
        TitledPanel panel;
        ClipCanvas canvas;
        drawDefaultGradient(canvas = (panel = new TitledPanel(220, 163,
            screen.competition.title, 160,
            -1207957488, 536872976)).pieces[0].wrap(), 98, 71, 24, 3);
        canvas.setClip(0, 0, 220, 163);
        canvas.drawImage(score.digitImages[0], leftX, 72, 3);
        canvas.drawImage(score.digitImages[1], rightX, 72, 3);
        // The hud's digit images are released once drawn into the panel.
        score.digitImages = null;
        smallFont.drawTextColored(teams[0].formation.name,
                     leftX, nameY, 17, false, canvas, 0);
        smallFont.drawTextColored(teams[1].formation.name,
                     rightX, nameY, 17, false, canvas, 0);
        return panel;
      }
      case 6: {
        GameScreen screen;
        Hud score = (screen = Team.gameScreen).hud;
        Team[] teams = screen.teams;
        // Uses the small sheet sizes: a 30-pixel width gives leftX 53 and rightX 148.
        int halfWidth = tickCount >> 1;
        int leftX = halfWidth + 38;
        int rightX = 163 - halfWidth;
        int nameY = 60 + (lastFrame >> 1) + 6;
        TitledPanel panel;
        ClipCanvas canvas = (panel = new TitledPanel(201, 120,
            getText(10), 160,
            -1207957488, 536872976)).pieces[0].wrap();
        String[] scores = score.labels;
        // Anchors 24, 17 and 20 are TOP|RIGHT, TOP|HCENTER and TOP|LEFT, so the two scores sit on
        // either side of a dash centred at 100.
        ManagerScreen.mainFont.drawText(scores[0], 93,
                                               51, 24, true, canvas);
        ManagerScreen.mainFont.drawText("-", 100, 51, 17, true,
                                               canvas);
        ManagerScreen.mainFont.drawText(scores[1], 107,
                                               51, 20, true, canvas);
        canvas.setClip(0, 0, 201,
                              120);
        canvas.drawImage(score.frameImages[0], leftX, 60, 3);
        canvas.drawImage(score.frameImages[1], rightX, 60, 3);
        smallFont.drawTextColored(teams[0].formation.name,
                     leftX, nameY, 17, false, canvas, 0);
        smallFont.drawTextColored(teams[1].formation.name,
                     rightX, nameY, 17, false, canvas, 0);
        return panel;
      }
      case 7: {
        Image image;
        int width = (image = loadImage( 11)).getWidth();
        int height = image.getHeight();
        // Shift binds looser than minus, so this centres the 204-wide panel: a 240 clip width
        // gives 18.
        int panelX = clipWidth - 204 >> 1;
        int panelY = clipHeight - 218 >> 1;
        // Side effect: scoreX is set on GameScreen as well as used for the image's vertical
        // position.
        GameScreen.scoreX = 125;
        // With panelX 18 and a 100-pixel-wide image, the image's x is 151 - 50 - 18 = 83.
        return new TitledPanel(panelX, panelY, 204, 218,
                                               getText(4), 156,
                                               -1207957488, 536872976,
                                               151 - (width >> 1) - panelX,
                                               GameScreen.scoreX - (height >> 1),
                                               width, height);
      }
    }
    return null;
  }

  /**
   * Returns a new array on each call; cases 1 and 2 share the same contents and any other index
   * returns null.
   */
  public static short[] getSpriteData(int index) {
    switch (index) {
      case 0:
        return new short[]
            {
            (short) 0, (short) 1, (short) 1, (short) 125,
            (short) 0, (short) 0, (short) 3, (short) 3,
            (short) 1, (short) 126, (short) 3,
            (short) 0, (short) 2, (short) 1,
            (short) 127, (short) 0, (short) 0,
            (short) 3, (short) 1, (short) 128,
            (short) 1, (short) 129, (short) 3,
            (short) 1, (short) 130, (short) 1,
            (short) 131, (short) 3, (short) 3,
            (short) 1, (short) 132, (short) 3,
            (short) 0, (short) 2, (short) 1,
            (short) 133, (short) 0, (short) 0,
            (short) 3,
            (short) 1, (short) 134, (short) 3, (short) 3,
            (short) 1, (short) 135, (short) 3,
            (short) 0, (short) 2, (short) 1,
            (short) 136, (short) 0, (short) 0,
            (short) 3,
            (short) 1, (short) 137, (short) 3, (short) 3,
            (short) 1, (short) 138};
      case 1:
      case 2:
        return new short[] {(short) 0, (short) 0,
            (short) 1, (short) 163, (short) 3,
            (short) 1, (short) 164, (short) 3,
            (short) 1, (short) 165, (short) 3,
            (short) 1, (short) 166, (short) 3,
            (short) 1, (short) 167, (short) 1,
            (short) 168, (short) 1, (short) 169};
      case 3:
        return new short[] {(short) 0, (short) 0,
            (short) 1, (short) 142, (short) 3,
            (short) 2, (short) 13, (short) 3,
            (short) 1, (short) 143, (short) 3,
            (short) 1, (short) 144, (short) 3,
            (short) 1, (short) 145, (short) 3,
            (short) 1, (short) 146, (short) 3,
            (short) 1, (short) 147};
      case 4:
        return new short[] {(short) 0, (short) 0,
            (short) 1, (short) 148, (short) 3,
            (short) 2, (short) 13, (short) 3,
            (short) 1, (short) 143, (short) 3,
            (short) 1, (short) 144, (short) 3,
            (short) 1, (short) 145, (short) 3,
            (short) 1, (short) 146, (short) 3,
            (short) 1, (short) 147};
      case 5:
        return new short[] {(short) 1, (short) 149,
            (short) 3, (short) 2, (short) 14,
            (short) 0, (short) 1, (short) 3,
            (short) 1, (short) 68};
    }
    return null;
  }

  static {
    // The history stack is created at class load, so pushState works before init.
    ManagerScreen.palette = new int[] {
      15503748, 16757043, 16768627, 16777215, 13695198,
          14150143, 16049919, 16376269, 16251341};
    ManagerScreen.shadowPalette
        = new int[] {
        0, 12289861, 12755566, 11382189, 10073763,
                 10136770, 11839678, 12692119, 12040596};
    ManagerScreen.history = new Stack();
  }
}
