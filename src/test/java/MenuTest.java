/*
 * Drives OptionsScene (screen 2) through its menu tree the way the game loop would, by holding
 * GameMidlet's static key flags for a fixed number of frames. Each frame is one update, one paint
 * that receives the pending repaint flag, and a frame advance. The small key helpers combine into
 * choose, which always starts again from the root. newCareer and playMatch build on choose, and
 * playMatch hands the menu a finished result and pops back to screen 2. Key flags and
 * ManagerScreen.game are static, so each test relies on setUp to reset them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Screen 2 as GameMidlet builds and runs it: each menu job reached from the main menu
 * with the key flags GameMidlet sets, one update and one paint per frame.
 */
public class MenuTest {
    private GameMidlet game;
    private OptionsScene menu;

    @Before
    public void setUp() throws Exception {
        game = TestHost.game();
        TestHost.clearRecords();
        // ManagerScreen.game is static and outlives a test, so it is cleared here; each test then
        // sees only what onLoad and its own steps create.
        ManagerScreen.game = null;
        // A 240x320 offscreen image gives every paint call a graphics target.
        GameUtils.gfx = Image.createImage(240, 320).getGraphics();
        // Only slots 2 and 3 exist, so a request for any other screen has no scene to land on.
        game.scene_list = new ManagerScreen[] {null, null, new OptionsScene(), new GameScreen()};
        for (int i = 0; i < 4; i++) {
            if (game.scene_list[i] != null) {
                // Each scene's currentIndex must equal its slot, because playMatch checks
                // scene_requested against 3 and 2.
                game.scene_list[i].currentIndex = i;
            }
        }
        menu = (OptionsScene) game.scene_list[2];
        menu.onLoad();
        // Setting needsRepaint before the 14 warm-up frames means the first frame paints the whole
        // screen before any key is pressed.
        game.needsRepaint = true;
        frames(14);
    }

    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            menu.update();
            // The repaint flag is passed to exactly one paint and then cleared, so only the frame
            // right after a request sees true.
            menu.setActive(game.needsRepaint);
            game.needsRepaint = false;
            GameUtils.advanceFrame();
        }
    }

    /** Physical keys: GameMidlet names LEFT/RIGHT upHeld/downHeld and UP/DOWN leftHeld/rightHeld. */
    private void right() {
        GameMidlet.downHeld = true;
        // The key is held for 12 frames and released before the next helper starts.
        frames(12);
        GameMidlet.downHeld = false;
    }

    private void down() {
        GameMidlet.rightHeld = true;
        frames(12);
        GameMidlet.rightHeld = false;
    }

    private void fire() {
        GameMidlet.selectHeld = true;
        frames(16);
    }

    /** The right soft key: the back hint acts when the key is released. */
    private void back() {
        GameMidlet.leftSoftHeld = true;
        // The key is held for exactly one frame and then released; because the hint acts on
        // release, the 12 frames that follow are where the back step happens.
        frames(1);
        GameMidlet.leftSoftHeld = false;
        frames(12);
    }

    private void left() {
        GameMidlet.upHeld = true;
        frames(12);
        GameMidlet.upHeld = false;
    }

    /** Picks leaf sub of the top-level entry top (sub -1: top is itself a leaf), from the root. */
    private void choose(int top, int sub) {
        // Stepping back to the root and then left to its first entry makes choose independent of
        // where the previous action left the cursor.
        while (menu.menu.currentNode.parent != null) {
            back();
        }
        while (menu.menu.currentNode.childIndex > 0) {
            left();
        }
        for (int i = 0; i < top; i++) {
            right();
        }
        if (sub >= 0) {
            // The first down enters the submenu of entry top, and each further down moves one leaf
            // along, so choose(5, 2) goes right five times, down three times, then fires.
            down();
            for (int i = 0; i < sub; i++) {
                down();
            }
        }
        fire();
    }

    private void newCareer(int club) {
        // Top entry 0 is a leaf whose FIRE opens the club list, where club downs pick the club;
        // newCareer(2) leaves selectedSection at 2.
        choose(0, -1);
        for (int i = 0; i < club; i++) {
            down();
        }
        fire();
    }

    /** GameScreen's side of a match: leaving screen 2, the two sides' stats, popState back. */
    private void playMatch(int homeGoals, int awayGoals) {
        // A match start must have requested screen 3 before the results can be faked.
        assertEquals(3, game.scene_requested);
        menu.onResume();
        menu.outcome = 0;
        menu.homeStats = new TeamStats();
        menu.awayStats = new TeamStats();
        menu.homeStats.score = homeGoals;
        menu.awayStats.score = awayGoals;
        // popState must request screen 2 again; onLoad and two frames then let the menu process
        // the result.
        ManagerScreen.popState();
        assertEquals(2, game.scene_requested);
        menu.onLoad();
        frames(2);
    }

    /** The pieces the board shows, each as id@x,y where its layout put it. */
    private String pieces() {
        StringBuffer shown = new StringBuffer();
        // Only the activeCount entries of activeIds are shown, so the string lists the visible
        // pieces in board order.
        for (int n = 0; n < menu.menu.activeCount; n++) {
            MovingPanel piece = menu.menu.sprites[menu.menu.activeIds[n]];
            shown.append(menu.menu.activeIds[n]).append('@').append(piece.targetX).append(',').append(piece.targetY).append(' ');
        }
        return shown.toString();
    }

    @Test
    public void menuTreeDescendsGreysAndGoesBack() {
        assertNull(ManagerScreen.game.league);
        assertEquals(GameUtils.getText(101), menu.caption.items[1]);
        right();
        // The preview is recorded after moving to the second top entry, so it can be compared once
        // the same level is re-entered.
        String preview = pieces();
        down();
        assertEquals(GameUtils.getText(98), menu.menu.currentNode.label);
        assertTrue(menu.backKey.visible);
        // no career yet: "next match" is grey and FIRE on it opens nothing
        fire();
        assertEquals(-1, menu.job);
        down();
        back();
        assertNull(menu.menu.currentNode.parent);
        assertFalse(menu.backKey.visible);
        // the level left from its second entry is previewed as before, from its first, each piece once
        assertEquals(preview, pieces());
    }

    @Test
    public void newCareerChoosesClubAndStartsLeague() {
        newCareer(2);
        assertEquals(-1, menu.job);
        assertEquals(2, ManagerScreen.game.selectedSection);
        assertEquals(0, ManagerScreen.game.league.currentRound);
        assertTrue(((TreeNode) menu.menu.nodes.elementAt(OptionsScene.NEXT)).expanded);
    }

    @Test
    public void nextMatchPlaysUserFixtureAndRecordsRound() {
        newCareer(2);
        Tournament league = ManagerScreen.game.league;
        // findSlot gives the index of club 2's fixture in round 0, and the test later reads the
        // stored home and away goals from columns 2 and 3 of that fixture.
        int pair = league.findSlot(0, (byte) 2);
        choose(1, 0);
        assertSame(league, ((GameScreen) game.scene_list[3]).competition);
        playMatch(3, 1);
        assertEquals(1, league.currentRound);
        assertEquals(3, league.pairings[0][pair][2]);
        assertEquals(1, league.pairings[0][pair][3]);
        // the score panel: the round's results over the hidden menu
        assertEquals(OptionsScene.RESULTS, menu.job);
        assertFalse(menu.menu.visible);
        back();
        assertEquals(-1, menu.job);
        assertEquals(GameUtils.getText(1), menu.menu.currentNode.currentChild().label);
    }

    @Test
    public void leagueViewsListTableFixturesResultsScorers() {
        newCareer(0);
        int cell = GameUtils.mainFont.getLineAdvance();
        // table, fixtures, (results), scorers: the leaves after "next match"
        int[] rows = {16, 30, 0, 18};
        choose(1, 1);
        for (int i = 0; i < rows.length; i++) {
            if (i > 0) {
                // After back, the cursor stays on the leaf just closed, so one down and one fire
                // open the next view.
                down();
                fire();
            }
            if (rows[i] == 0) {
                // results only once a round is played
                assertEquals(-1, menu.job);
                // Nothing opened, so there is no panel to close with back.
                continue;
            }
            assertEquals((rows[i] + 1) * cell, menu.listPanel.contentHeight);
            back();
            assertNull(menu.listPanel);
        }
    }

    @Test
    public void squadSwapsOnlyPlayersWhosePositionsAllow() {
        newCareer(0);
        TeamInfo club = ManagerScreen.game.currentSection;
        choose(2, 0);
        fire();
        down();
        fire();
        // goalkeeper with a defender: refused
        assertEquals(1, club.order[1]);
        fire();
        down();
        fire();
        assertEquals(2, club.order[1]);
        assertEquals(1, club.order[2]);
    }

    @Test
    public void tacticsPicksFormationOfUserClub() {
        newCareer(0);
        TeamInfo club = ManagerScreen.game.currentSection;
        int kind = club.kind;
        // kind must be above zero so that the one-step decrease checked below stays in range.
        assertTrue(kind > 0);
        choose(2, 1);
        assertNotNull(menu.teamPanel);
        // leftHeld is the physical UP key; holding it for 12 frames lowers the formation by one.
        GameMidlet.leftHeld = true;
        frames(12);
        assertEquals(kind - 1, club.kind);
        fire();
        assertNull(menu.teamPanel);
    }

    @Test
    public void friendlyPicksTwoClubsAndShowsScore() {
        choose(3, -1);
        fire();
        // the opponent list starts on another club; choosing the own club again is ignored
        GameMidlet.leftHeld = true;
        frames(12);
        fire();
        assertEquals(OptionsScene.FRIENDLY, menu.job);
        down();
        fire();
        assertEquals(GameUtils.getText(9), ((GameScreen) game.scene_list[3]).competition.title);
        playMatch(0, 2);
        assertEquals(OptionsScene.RESULTS, menu.job);
        assertEquals(0, menu.homeClub);
        assertEquals(1, menu.awayClub);
    }

    @Test
    public void trainingStartsWithChosenClub() {
        choose(4, -1);
        down();
        fire();
        assertEquals(1, ManagerScreen.game.selectedSection);
        playMatch(0, 0);
        assertEquals(-1, menu.job);
        assertTrue(menu.menu.visible);
    }

    @Test
    public void saveThenLoadRestoresCareer() {
        // The career with club 3 is saved, then overwritten by a new career with club 5, so a
        // successful load must bring section 3 back.
        newCareer(3);
        choose(5, 0);
        assertEquals(OptionsScene.SAVE, menu.job);
        back();
        newCareer(5);
        choose(5, 1);
        assertEquals(-1, menu.job);
        assertEquals(3, ManagerScreen.game.selectedSection);
        assertNotNull(ManagerScreen.game.league);
    }

    @Test
    public void optionsKeepSoundAndCameraInSettingsRecord() throws Exception {
        choose(5, 2);
        right();
        down();
        right();
        back();
        // A fresh OptionsScene reads both values back, so the settings record must already hold
        // them once back closes the options page.
        assertEquals(1, menu.soundSetting);
        assertEquals(1, menu.cameraView);
        OptionsScene next = new OptionsScene();
        assertEquals(1, next.soundSetting);
        assertEquals(1, next.cameraView);
    }

    @Test
    public void helpStepsThroughPagesAndAboutCloses() {
        choose(5, 3);
        // Three FIREs step through the help pages with a page still shown. Only the fourth FIRE
        // ends the help job.
        for (int i = 0; i < 3; i++) {
            assertNotNull(menu.page);
            fire();
        }
        assertEquals(OptionsScene.HELP, menu.job);
        fire();
        assertEquals(-1, menu.job);
        down();
        fire();
        assertEquals(OptionsScene.ABOUT, menu.job);
        fire();
        assertNull(menu.page);
    }
}
