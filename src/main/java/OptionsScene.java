import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

/**
 * Screen 2, the front end between the splash and the matches. It keeps the settings that outlive
 * a match (sound choice, camera view) and receives the result of the last match from GameScreen.
 * The options record is written by GameMidlet.stop through writeSettings and read back here on
 * construction.
 *
 * The main menu is a BoardScreen tree over the menu backdrop; choosing a leaf hides the board and
 * opens that job (a list, the squad, the tactics strip, a help page...) on a titled panel drawn
 * into the back buffer. The back soft key closes the job and brings the board back.
 */
public final class OptionsScene extends ManagerScreen {
  /** Answer to the start prompt: 0 = sound on, 1 = sound off. */
  int soundSetting;
  /** Match camera, an index into GameScreen's camera angles; GameScreen stores changes here. */
  int cameraView;
  /** How the last match ended: 0 = played to the final whistle, 1 = quit from the pause menu. */
  int outcome;
  /** Statistics of the home and away side of the last match. */
  TeamStats homeStats;
  TeamStats awayStats;

  // Menu nodes in pre-order, the values BoardScreen.update returns for the leaves; the tile of
  // node i is frame i of menuicons.bin.
  static final int NEW = 0, NEXT = 2, TABLE = 3, FIXTURES = 4, RESULTS = 5, SCORERS = 6,
      SQUAD = 8, TACTICS = 9, FRIENDLY = 10, TRAINING = 11, SAVE = 13, LOAD = 14, OPTIONS = 15,
      HELP = 16, ABOUT = 17, EXIT = 18;
  private static final int[] HELP_PAGES = {0, 3, 4, 5};

  BoardScreen menu;
  ItemList caption;
  private Object captionShown;
  /** Soft-key hints: select on the left soft key (layer 1), back on the right one (layer 0). */
  Indicator okKey;
  Indicator backKey;
  /** The menu leaf whose job is open, -1 while the menu shows. */
  int job = -1;
  /** Page of a help job, or 1 once a friendly's own club is chosen. */
  private int step;
  ItemList page;
  private int marked = -1;
  private int pitchY;
  int homeClub;
  int awayClub;

  public OptionsScene() {
    // Without a stored record the defaults stay: sound on (0) and camera view 0.
    DataInputStream stream = readRecordStream("ch_LFP2009CFG");
    if (stream != null) {
      try {
        readSettings(stream);
        stream.close();
      }
      catch (IOException e) {
      }
    }
  }

  /**
   * Record layout: s8 soundSetting, s8 cameraView; readSettings reads the same two bytes.
   */
  public final void writeSettings(DataOutputStream stream) throws IOException {
    // writeByte keeps the low 8 bits, so both values must stay within -128 to 127 to read back
    // unchanged.
    stream.writeByte(this.soundSetting);
    stream.writeByte(this.cameraView);
  }

  public final void readSettings(DataInputStream stream) throws IOException {
    this.soundSetting = stream.readByte();
    this.cameraView = stream.readByte();
  }

  /**
   * Sets up what every menu draws with (fonts, texts, backdrop, tiles, clubs), builds the menu,
   * and on the way back from a match records it and shows its score.
   */
  public void onLoad() {
    super.onLoad();
    midlet.startLoadingIndicator();
    try {
      mainFont = newFont(0, 0);
      smallFont = newFont(0, 8);
      infoFont = newFont(1, 0);
      loadTexts(1);
      init("menu");
      drawLoadedSprites(false);
      SpriteSet.load(6, "menuicons.bin", 1.0F);
      // game is null only before the first load; returning from a match keeps the career and only
      // reloads the club data.
      if (game == null) {
        game = new GameState();
        loadClub("lfp");
      }
      else {
        loadClubData();
      }
      Team.loadTables();
      MenuList.buildStrip(mainFont.getLineAdvance(), mainFont.getLineAdvance(), palette,
                          shadowPalette);
      buildMenu();
      // A non-negative selection is the leaf whose match just ended; it is cleared so a later
      // onLoad opens the plain menu.
      int played = this.selection;
      this.selection = -1;
      if (played >= 0) {
        this.menu.focus(played);
        showScore(played);
      }
      else {
        this.menu.reset();
      }
    }
    catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
    midlet.stopLoadingIndicator();
    if (GameMidlet.sound != null) {
      GameMidlet.sound.play(this.job < 0 ? 1 : 3, this.job < 0 ? 0 : 1);
    }
  }

  private static TextPainter newFont(int style, int size) {
    Font font = Font.getFont(0, style, size);
    return new TextPainter(font, 0, font.charWidth('\u7403'));
  }

  /** Leaving for a match: drops the widgets and the menu's images. */
  public void onResume() {
    super.onResume();
    this.elements.removeAllElements();
    this.menu = null;
    this.caption = null;
    this.okKey = this.backKey = null;
    this.listPanel = null;
    this.teamPanel = null;
    this.page = null;
    MovingPanel.cachedLayer = null;
    MenuList.stripImage = null;
    DataBlock.clearInstance(6);
    releaseImages();
  }

  private void buildMenu() {
    this.caption = new ItemList(this, 0, 14, 240, 30, 17, 0,
                                new Object[] {infoFont, getText(101)});
    // The first element of each array titles its level and is no node. Counting the rest in
    // pre-order gives NEW 0 up to EXIT 18, matching the constants, and the byte array gives node i
    // tile i.
    this.menu = new BoardScreen(this, 6, new Object[] {getText(101), getText(0),
        new Object[] {getText(98), getText(1), getText(2), getText(3), getText(102), getText(7)},
        new Object[] {getText(99), getText(6), getText(4)}, getText(9), getText(12),
        new Object[] {getText(100), getText(13), getText(14), getText(19), getText(20),
        getText(21), getText(22)}}, new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
        13, 14, 15, 16, 17, 18}, 0.7F, true, 1, 118, 51, this.caption);
    // The board narrows the clip globals to its own bounds; the panels are centred on the screen.
    setClipRect(0, 0, 240, 320);
    this.okKey = new Indicator(this, 1, loadImage(7));
    this.backKey = new Indicator(this, 0, loadImage(6));
    enableOptions();
    this.job = -1;
  }

  /** Greys the leaves that have nothing to show yet; a grey leaf cannot be chosen. */
  private void enableOptions() {
    boolean career = game.league != null;
    boolean team = game.currentSection != null;
    // NEXT is off once currentRound reaches roundCount, after the last round; RESULTS needs at
    // least one round played.
    enable(NEXT, career && game.league.currentRound < game.league.roundCount);
    enable(TABLE, career);
    enable(FIXTURES, career);
    enable(RESULTS, career && game.league.currentRound > 0);
    enable(SCORERS, career);
    enable(SQUAD, team);
    enable(TACTICS, team);
    enable(SAVE, career);
    // LOAD depends on whether a record named by game.value exists, not on whether a career is
    // running.
    enable(LOAD, readRecordStream(game.value) != null);
  }

  private void enable(int node, boolean on) {
    ( (TreeNode)this.menu.nodes.elementAt(node)).expanded = on;
  }

  public void update() {
    // The select soft key is turned into FIRE so the menu, lists and strips read it in this same
    // frame.
    if (this.okKey.update() == 1) {
      GameMidlet.selectHeld = true;
    }
    boolean back = this.backKey.update() == 0;
    if (this.job < 0) {
      if (back) {
        this.menu.back();
      }
      int leaf = this.menu.update();
      // Compared by identity: the caption is re-laid out only when a different label object is
      // set.
      if (this.caption.items[1] != this.captionShown) {
        // The caption's width follows its label: erase the old one before re-centring.
        this.captionShown = this.caption.items[1];
        this.caption.recycle();
        midlet.markDirty(this.caption.bounds);
        this.caption.relayout();
      }
      if (leaf >= 0) {
        open(leaf);
      }
    }
    else if (back) {
      close();
    }
    else {
      runJob();
    }
    // the caption names the menu level; a job's panel has its own title
    this.caption.visible = this.job < 0;
    // Select shows on the menu and on jobs with a list, strip or page; back shows in a job or
    // below the menu root.
    showKeys(this.job < 0 || this.listPanel != null || this.page != null
             || this.teamPanel != null, this.job >= 0 || this.menu.currentNode.parent != null);
  }

  private void showKeys(boolean ok, boolean back) {
    if (this.okKey.visible != ok || this.backKey.visible != back) {
      this.okKey.visible = ok;
      this.backKey.visible = back;
      this.okKey.dirty = this.backKey.dirty = true;
    }
  }

  /** Starts the job of a chosen leaf. */
  void open(int leaf) {
    this.job = leaf;
    this.step = 0;
    Tournament league = game.league;
    try {
      switch (leaf) {
        case NEW:
          pickClub(getText(103), 0);
          break;
        case NEXT: {
          int round = league.currentRound;
          byte[] pair = league.pairings[round][league.findSlot(round, (byte) game.selectedSection)];
          startMatch(pair[0], pair[1], league);
          break;
        }
        case TABLE:
          showList(getText(2), league.buildStandings(), new int[] {109, 99, 110, 111, 112, 113,
                   114, 115, 116}, new int[] {2, 5, 2, 2, 2, 2, 2, 2, 2});
          this.listPanel.select(game.league.standings[game.selectedSection].seat);
          break;
        case FIXTURES:
          showList(getText(3), league.buildPairingTable(), new int[] {117, 118},
                   new int[] {2, 9});
          // Clamped so that after the last round the last one stays selected; the scroll uses the
          // unclamped round.
          this.listPanel.select(Math.min(league.currentRound, league.roundCount - 1));
          this.listPanel.scrollToRow(league.currentRound);
          break;
        case RESULTS:
          showList(getText(102), league.buildPreviousRound(), new int[] {119, 121, -1, 120},
                   new int[] {4, 2, 2, 4});
          break;
        case SCORERS:
          showList(getText(7), league.buildScorerTable(), new int[] {109, 23, 24, 115, 25},
                   new int[] {2, 2, 4, 2, 2});
          break;
        case SQUAD:
          showPanel(new TitledPanel(232, 288, getText(6), 180, -1207957488, 536872976), 4, 6);
          createListPanel();
          createFormationMenu();
          this.listPanel.updateLayout();
          this.listPanel.select(0);
          this.marked = -1;
          break;
        case TACTICS: {
          TitledPanel panel = createPopup(7);
          showPanel(panel, panel.x, panel.y);
          this.pitchY = GameScreen.scoreX + panel.y;
          createTactics(1, 63, this.pitchY, -5);
          drawPitch(151, this.pitchY, backGraphics);
          break;
        }
        case FRIENDLY:
        case TRAINING:
          // Without a career a club list comes first; with one, the career's club is taken as the
          // first pick.
          if (game.league == null) {
            pickClub(getText(103), 0);
          }
          else {
            picked(game.selectedSection);
          }
          break;
        case SAVE:
          game.saveCareer();
          showPanel(new TitledPanel(160, 48, getText(108), 120, -1207957488, 536872976), 40, 120);
          break;
        case LOAD:
          game = new GameState();
          GameState.loadCareer();
          close();
          break;
        case OPTIONS:
          showPanel(new TitledPanel(200, 120, getText(19), 150, -1207957488, 536872976), 20, 90);
          // teamPanel holds both the tactics strip and this one: two sound choices and three
          // camera views, starting from the stored settings.
          this.teamPanel = new IconStrip(this, new String[] {getText(105), getText(15)},
                                         new String[][] { {getText(106), getText(107)},
                                         {getText(16), getText(18), getText(17)}}, loadImage(9));
          this.teamPanel.setOption(0, this.soundSetting);
          this.teamPanel.setOption(1, this.cameraView);
          this.teamPanel.setPosition(120, 170, 3);
          this.teamPanel.layout();
          break;
        case HELP:
        case ABOUT:
          showPage();
          break;
        case EXIT:
          midlet.app.destroyApp(true);
          break;
      }
    }
    catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
  }

  /** Each frame of an open job: the keys of its list, strip or page. */
  private void runJob() {
    // Checked in this order; a job with none of the three, such as SAVE, closes on any action.
    if (this.listPanel != null) {
      int row = this.listPanel.update();
      if (row >= 0) {
        if (this.job == SQUAD) {
          swapPlayers(row);
        }
        else if (this.job == NEW || this.job == FRIENDLY || this.job == TRAINING) {
          picked(row);
        }
      }
    }
    else if (this.teamPanel != null) {
      if (this.teamPanel.update() >= 0) {
        close();
      }
    }
    else if (this.page != null) {
      this.page.update();
      if (GameMidlet.selectHeld) {
        GameMidlet.selectHeld = false;
        this.step++;
        // HELP walks HELP_PAGES and ABOUT has one page; after the fourth help page step is 4 and
        // the job closes.
        if (this.job == HELP && this.step < HELP_PAGES.length) {
          showPage();
        }
        else {
          close();
        }
      }
    }
    else if (GameMidlet.consumeAction()) {
      close();
    }
  }

  /** A club picked from the list: the career's club, or the sides of a friendly or training. */
  private void picked(int club) {
    try {
      if (this.job == NEW) {
        // a new career starts from the clubs as the file has them
        game = new GameState();
        loadClub("lfp");
        game.selectSection(club);
        game.setLeague("lfp_league.bin", "ch_LFP2009_1D_LEAGUE");
        close();
      }
      else if (this.step == 0) {
        game.selectSection(club);
        this.step = 1;
        if (this.job == TRAINING) {
          ( (GameScreen) midlet.scene_list[3]).configureTraining(club, this.cameraView, 0);
          this.homeClub = club;
          pushState(TRAINING);
        }
        else {
          pickClub(getText(104), club == 0 ? 1 : 0);
        }
      }
      else if (club != game.selectedSection) {
        Tournament friendly = new Tournament(game);
        friendly.title = getText(9);
        startMatch(game.selectedSection, club, friendly);
      }
    }
    catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
  }

  /** The user plays the side of the career's (or chosen) club; the other side is the computer's. */
  private void startMatch(int home, int away, Tournament competition) {
    int side = home == game.selectedSection ? 0 : 1;
    GameScreen match = (GameScreen) midlet.scene_list[3];
    match.configure(home, away, side, 1 - side, 1, 2, this.cameraView, 0);
    match.competition = competition;
    this.homeClub = home;
    this.awayClub = away;
    pushState(this.job);
  }

  /** Back from a match: a league round is recorded; a played match shows its score panel. */
  private void showScore(int played) {
    // A quit match or a training session shows no score and records nothing.
    if (this.outcome != 0 || played == TRAINING) {
      this.menu.reset();
      return;
    }
    String[][] rows = { {game.sections[this.homeClub].name, "" + this.homeStats.score,
                       "" + this.awayStats.score, game.sections[this.awayClub].name}};
    if (played == NEXT) {
      // The round is recorded before the table is built so the new result appears in it.
      game.league.pairRound(this.homeStats, this.awayStats);
      rows = game.league.buildPreviousRound();
      enableOptions();
    }
    this.menu.visible = this.menu.dirty = false;
    this.job = RESULTS;
    showList(getText(10), rows, new int[] {119, 121, -1, 120}, new int[] {4, 2, 2, 4});
    if (played == NEXT) {
      this.listPanel.select(game.league.findSlot(game.league.currentRound - 1,
          (byte) game.selectedSection));
    }
  }

  /** Squad rows: the first pick marks a row, the second swaps the two if their positions allow. */
  private void swapPlayers(int row) {
    if (this.marked < 0) {
      this.marked = row;
      this.listPanel.markRow(row);
      return;
    }
    TeamInfo club = game.currentSection;
    // Picking the marked row again only unmarks it; different rows swap only where activeGrid
    // allows their two positions.
    if (this.marked != row
        && activeGrid[club.getEntry(this.marked).position][club.getEntry(row).position]) {
      club.swapOrder(this.marked, row);
      this.listPanel.swapRows(this.marked, row);
    }
    this.listPanel.unmarkRow(this.marked);
    this.listPanel.select(row);
    this.marked = -1;
  }

  private void pickClub(String title, int row) {
    String[][] rows = new String[game.sectionCount][];
    for (int i = 0; i < rows.length; i++) {
      rows[i] = new String[] {"" + (i + 1), game.sections[i].name};
    }
    destroyListPanel();
    drawLoadedSprites(true);
    showList(title, rows, new int[] {-1, 99}, new int[] {2, 6});
    this.listPanel.select(row);
  }

  /**
   * A titled panel sized to the table (at most 232x288), centred above the soft keys, with the
   * list inset as createListPanel places it.
   */
  private void showList(String title, String[][] rows, int[] header, int[] cells) {
    int cell = mainFont.getLineAdvance();
    String[] labels = new String[header.length];
    int[] aligns = new int[header.length];
    // 32 px of frame plus each column's width in line advances: with a 16 px advance, columns {2,
    // 6} give 32 + 128 = 160 px.
    int width = 32;
    for (int i = 0; i < header.length; i++) {
      labels[i] = header[i] < 0 ? null : getText(header[i]);
      // names start at the left of their column, numbers are centred
      aligns[i] = cells[i] > 3 ? 20 : 17;
      width += cells[i] * cell;
    }
    width = Math.min(width, 232);
    // A header row plus one row per entry plus 64 px; 20 clubs at 16 px give 21 * 16 + 64 = 400,
    // cut to 288.
    int height = Math.min((rows.length + 1) * cell + 64, 288);
    showPanel(new TitledPanel(width, height, title, width * 4 / 5, -1207957488, 536872976),
              120 - (width >> 1), 150 - (height >> 1));
    createListPanel();
    this.listPanel.setData(rows, labels, cells, aligns, MenuList.createFilled(0, rows.length));
    this.listPanel.updateLayout();
  }

  private void showPanel(TitledPanel panel, int x, int y) {
    panel.x = x;
    panel.y = y;
    for (int i = 0; i < panel.pieceCount; i++) {
      Frame piece = panel.pieces[i];
      // The panel pieces are drawn once into the back buffer, with alpha, rather than every frame.
      backGraphics.drawRGB(piece.pixels, 0, piece.width, x + panel.pieceX[i],
                           y + panel.pieceY[i], piece.width, piece.height, true);
    }
    setBounds(x, y, panel.width, panel.height);
  }

  /** A help or about page: a getSpriteData script run into an ItemList on the info panel. */
  private void showPage() {
    if (this.page != null) {
      this.page.remove();
    }
    drawLoadedSprites(true);
    showPanel(createPopup(0), 20, 54);
    // runCommands queues the page items and drainPending hands them to the new list, so this order
    // is needed.
    ItemList.runCommands(getSpriteData(this.job == HELP ? HELP_PAGES[this.step] : 1), 0);
    this.page = new ItemList(this, 28, 102, 183, 128, 17, 0, ItemList.drainPending());
  }

  /** Closes the open job and brings the menu back. */
  void close() {
    // The settings reach the record only when the options job closes, not on each change.
    if (this.job == OPTIONS) {
      saveSettings();
    }
    destroyListPanel();
    destroyTeamPanel();
    if (this.page != null) {
      this.page.remove();
      this.page = null;
    }
    this.job = -1;
    drawLoadedSprites(true);
    enableOptions();
    this.menu.reset();
  }

  private void saveSettings() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      writeSettings(new DataOutputStream(bytes));
    }
    catch (IOException e) {
    }
    saveRecord("ch_LFP2009CFG", bytes.toByteArray());
  }

  /** Tactics: a new formation redraws the pitch. Options: a new choice takes effect at once. */
  public void handleEvent(Widget element, int action) {
    if (element == this.teamPanel && this.job == TACTICS) {
      // In tactics any strip event, a focus move included, sets the formation to the focused row.
      game.currentSection.kind = (byte) this.teamPanel.selected;
      drawPitch(151, this.pitchY, backGraphics);
    }
    else if (element == this.teamPanel && this.job == OPTIONS && action == 1) {
      this.soundSetting = this.teamPanel.option(0);
      this.cameraView = this.teamPanel.option(1);
      // Reads as (soundSetting == 0) != enabled: the sound toggles only when it differs from the
      // choice.
      if (GameMidlet.sound != null && this.soundSetting == 0 != GameMidlet.sound.enabled) {
        GameMidlet.sound.toggleEnabled();
      }
    }
  }
}
