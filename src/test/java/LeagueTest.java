/*
 * Drives a 16-club career through GameState and Tournament the way the front end does. setUp gives
 * each test a fresh GameState in ManagerScreen.game, clears the saved records and loads the club
 * data; startLeague then picks the user's club and builds the league. playRound stands in for a
 * played match by filling two TeamStats and handing them to pairRound, after which currentRound
 * has moved on and the other pairs of that round hold simulated scores. The assertions read back
 * the string tables built for the screens, and the last test compares them before a save and after
 * a load.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The career's data side as the front end drives it: the clubs, the league season, its views and
 * the career save.
 */
public class LeagueTest {
    private GameState game;

    @Before
    public void setUp() throws Exception {
        TestHost.game();
        // Clearing the records keeps a career saved by an earlier test from showing up;
        // aLoadedCareerIsTheSavedOne expects loadCareer to fail before its own save.
        TestHost.clearRecords();
        // The static field and the local one point at the same object, so the code under test and
        // the assertions see the same state.
        game = ManagerScreen.game = new GameState();
        ManagerScreen.loadClub("lfp");
    }

    private Tournament startLeague(int club) throws Exception {
        // club is an index from 0 to 15 into game.sections.
        game.selectSection(club);
        game.setLeague("lfp_league.bin", "ch_LFP2009_1D_LEAGUE");
        return game.league;
    }

    /** Plays the user's match of the current round: home goals, away goals, user-club scorer rows. */
    private void playRound(Tournament league, int homeGoals, int awayGoals, int[] scorerRows) {
        // findSlot gives the index of the user's pair in the current round; entry 0 of a pair is
        // the home club, which decides which TeamStats carries the user's goals.
        int pair = league.findSlot(league.currentRound, (byte) game.selectedSection);
        boolean home = league.pairings[league.currentRound][pair][0] == game.selectedSection;
        TeamStats homeStats = new TeamStats();
        TeamStats awayStats = new TeamStats();
        homeStats.score = homeGoals;
        awayStats.score = awayGoals;
        TeamStats user = home ? homeStats : awayStats;
        // Each scorer adds a triple to the user's log with minutes 10, 11, 12 and so on. For {9,
        // -1, 9} that is (9, 10, false), (3, 11, true), (9, 12, false): two goals for row 9, while
        // the own goal credits nobody.
        for (int i = 0; i < scorerRows.length; i++) {
            // -1: an own goal of the other side, which counts for no scorer of the user's club
            user.notes.addElement(new Integer(scorerRows[i] < 0 ? 3 : scorerRows[i]));
            user.notes.addElement(new Integer(10 + i));
            user.notes.addElement(new Boolean(scorerRows[i] < 0));
        }
        league.pairRound(homeStats, awayStats);
    }

    private static int num(String s) {
        return Integer.parseInt(s);
    }

    @Test
    public void loadsClubsWithSquadsTheMatchCanPlay() {
        // 16 clubs of 18 players; row 0 of each lineup has position 0 and rows 1 to 10 have
        // positions 1 to 3.
        assertEquals(16, game.sectionCount);
        assertEquals(18, game.rowsPerSection);
        for (int c = 0; c < game.sectionCount; c++) {
            TeamInfo club = game.sections[c];
            assertTrue(club.name.length() > 0 && club.description.length() > 0);
            assertTrue(club.kind >= 0 && club.kind <= 8);
            assertEquals(0, club.getEntry(0).position);
            for (int row = 1; row < 11; row++) {
                assertTrue(club.getEntry(row).position >= 1 && club.getEntry(row).position <= 3);
            }
            // the result simulator (GameScreen.initTeamRatings) lets a club score away from home
            // only when it is rated 205 or more
            assertTrue(club.averageRating() >= 205);
        }
        // every tactic and every number of players left on the pitch has frames on the pitch
        Team.loadTables();
        // Each frame writes two shorts per player for 7 to 11 players, 9 kinds and 13 frames. The
        // unused tail stays at Short.MIN_VALUE; even entries stay within 2516 and odd ones within
        // 4016.
        short[] out = new short[22];
        for (int players = 7; players <= 11; players++) {
            for (int kind = 0; kind < 9; kind++) {
                for (int frame = 0; frame < 13; frame++) {
                    java.util.Arrays.fill(out, Short.MIN_VALUE);
                    Team.fillFrame(players, kind, frame, out, 32.0F);
                    for (int i = 0; i < 22; i++) {
                        boolean used = i < 2 * players;
                        assertEquals(used, out[i] != Short.MIN_VALUE);
                        assertTrue(!used || Math.abs(out[i]) <= (i % 2 == 0 ? 2516 : 4016));
                    }
                }
            }
        }
    }

    @Test
    public void startsADoubleRoundRobin() throws Exception {
        Tournament league = startLeague(5);
        // Each club meets the other 15 at home and away, which makes 2 x 15 = 30 rounds of 8
        // pairs.
        assertEquals(30, league.roundCount);
        assertEquals(0, league.currentRound);
        assertTrue(league.title.length() > 0);
        // meetings[a][b] counts a at home to b. A count of exactly 1 for each ordered pair means
        // every club hosts every other club once, and seen ensures no club plays twice in a round.
        int[][] meetings = new int[16][16];
        for (int r = 0; r < league.roundCount; r++) {
            boolean[] seen = new boolean[16];
            for (int p = 0; p < league.pairsPerRound; p++) {
                byte[] pair = league.pairings[r][p];
                assertFalse(seen[pair[0]] || seen[pair[1]]);
                seen[pair[0]] = seen[pair[1]] = true;
                meetings[pair[0]][pair[1]]++;
            }
        }
        for (int a = 0; a < 16; a++) {
            for (int b = 0; b < 16; b++) {
                assertEquals(a == b ? 0 : 1, meetings[a][b]);
            }
        }
    }

    @Test
    public void aPlayedRoundGoesIntoTheTableAndTheViews() throws Exception {
        Tournament league = startLeague(3);
        int pair = league.findSlot(0, (byte) 3);
        byte[] match = league.pairings[0][pair];
        // Column 1 of row 0 holds the user's first fixture as "home - away".
        String[] fixture = league.buildPairingTable()[0];
        assertEquals(game.sections[match[0]].name + " - " + game.sections[match[1]].name, fixture[1]);
        String[][] roundRows = league.buildRoundRows(0);
        assertEquals(game.sections[match[0]].name, roundRows[pair][0]);

        int scorer = 9;
        String scorerName = game.currentSection.getEntry(scorer).name;
        boolean home = match[0] == 3;
        // A 3-0 win for the user's club, home or away, with the own goal in the middle.
        playRound(league, home ? 3 : 0, home ? 0 : 3, new int[] {scorer, -1, scorer});

        assertEquals(1, league.currentRound);
        String[][] last = league.buildPreviousRound();
        assertEquals(game.sections[match[0]].name, last[pair][0]);
        assertEquals((home ? 3 : 0) + "", last[pair][1]);
        assertEquals((home ? 0 : 3) + "", last[pair][2]);
        // Column 1 is the name, 2 points, 3 played, 4 won and 7 goals for. After one round every
        // club has played once, and the 3-0 gives the user 3 points, 1 win and 3 goals.
        String[][] table = league.buildStandings();
        for (int i = 0; i < table.length; i++) {
            assertEquals("1", table[i][3]);
            if (table[i][1].equals(game.currentSection.name)) {
                assertEquals("3", table[i][2]);
                assertEquals("1", table[i][4]);
                assertEquals("3", table[i][7]);
            }
        }
        String[][] scorers = league.buildScorerTable();
        assertEquals(scorerName, scorers[0][2]);
        assertEquals("2", scorers[0][3]);
        assertEquals("0", scorers[1][3]);

        String[][] squad = game.buildRows(game.currentSection, false, null);
        assertEquals(18, squad.length);
        assertEquals(GameUtils.getText(30), squad[0][2]);
        assertEquals(game.currentSection.getEntry(0).number + "", squad[0][0]);
    }

    @Test
    public void tableCountsPointsAndRanksByPointsThenGoalDifference() throws Exception {
        Tournament league = startLeague(0);
        int simulatedGoals = 0;
        // The user draws 1-1 six times, which alone gives 12 goals. Entries 2 and 3 of each pair
        // hold its goals after the round, so a sum above 12 shows the other pairs scored.
        for (int r = 0; r < 6; r++) {
            playRound(league, 1, 1, new int[] {10});
            for (int p = 0; p < league.pairsPerRound; p++) {
                simulatedGoals += league.pairings[r][p][2] + league.pairings[r][p][3];
            }
        }
        // the other matches are simulated from the club ratings, not left at 0-0
        assertTrue(simulatedGoals > 12);
        String[][] table = league.buildStandings();
        int goalsFor = 0;
        int goalsAgainst = 0;
        long previous = Long.MAX_VALUE;
        for (int i = 0; i < table.length; i++) {
            String[] row = table[i];
            int won = num(row[4]), drawn = num(row[5]), lost = num(row[6]);
            assertEquals(i + 1 + "", row[0]);
            assertEquals(6, won + drawn + lost);
            assertEquals(3 * won + drawn, num(row[2]));
            // This is TableRow.score computed in long. For example, 10 points with 8 for and 5
            // against gives (10000 + 3) * 1000 + 8 = 10003008. Rows must come in non-increasing
            // key order.
            long key = (num(row[2]) * 1000L + num(row[7]) - num(row[8])) * 1000L + num(row[7]);
            assertTrue(key <= previous);
            previous = key;
            goalsFor += num(row[7]);
            goalsAgainst += num(row[8]);
        }
        assertEquals(goalsFor, goalsAgainst);
    }

    @Test
    public void theSeasonEndsAfterTheLastRound() throws Exception {
        Tournament league = startLeague(15);
        for (int r = 0; r < league.roundCount; r++) {
            // The user loses every match 0-3.
            playRound(league, 0, 3, new int[0]);
        }
        assertEquals(league.roundCount, league.currentRound);
        String[][] table = league.buildStandings();
        int points = 0;
        for (int i = 0; i < table.length; i++) {
            // After 30 rounds every club has played 30 matches.
            assertEquals("30", table[i][3]);
            points += num(table[i][2]);
        }
        // 240 matches: 3 points for a win, 2 shared for a draw
        assertTrue(points >= 480 && points <= 720);
        String[][] last = league.buildPreviousRound();
        // After the final round, the previous round is round 29, and its first row opens with the
        // home club of pair 0.
        assertEquals(game.sections[league.pairings[29][0][0]].name, last[0][0]);
    }

    @Test
    public void aLoadedCareerIsTheSavedOne() throws Exception {
        assertFalse(GameState.loadCareer());
        Tournament league = startLeague(7);
        for (int r = 0; r < 4; r++) {
            playRound(league, 2, 1, new int[] {8});
        }
        // The kind and the order of lineup rows 9 and 14 are changed before the save, so the load
        // must bring them back as well.
        game.currentSection.kind = 3;
        game.currentSection.swapOrder(9, 14);
        assertTrue(game.saveCareer());
        String[][] table = league.buildStandings();
        String[][] last = league.buildPreviousRound();
        String[][] scorers = league.buildScorerTable();
        String[][] squad = game.buildRows(game.currentSection, false, null);

        // A fresh GameState drops everything held in memory, so what follows comes only from the
        // saved record.
        game = ManagerScreen.game = new GameState();
        assertTrue(GameState.loadCareer());
        assertEquals(7, game.selectedSection);
        assertEquals(4, game.league.currentRound);
        assertEquals(3, game.currentSection.kind);
        assertArrayEquals(table, game.league.buildStandings());
        assertArrayEquals(last, game.league.buildPreviousRound());
        assertArrayEquals(scorers, game.league.buildScorerTable());
        assertArrayEquals(squad, game.buildRows(game.currentSection, false, null));
        // the career goes on from the loaded round
        playRound(game.league, 0, 0, new int[0]);
        assertEquals(5, game.league.currentRound);
    }
}
