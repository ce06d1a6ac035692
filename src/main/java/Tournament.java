/*
 * Runs a league season for the sections in GameState. setEntry loads a schedule resource and
 * builds a double round of pairings with the return leg mirrored, plus empty standings and per-row
 * goal counters. pairRound plays currentRound, adds the results to standings and pairings and
 * re-ranks, while writeTo and readFrom save and restore the progress fields in one fixed order.
 * The build methods turn this state into string tables for display.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Tournament
  extends PersistentRecord
{
  GameState state;
  String title, notes;
  int roundCount, pairsPerRound;
  byte[][][] pairings;
  private byte[] seatOrder;
  int currentRound, stageFlag, modeFlag;
  TableRow[] standings;
  private short[] scorerGoals;
  
  public Tournament(GameState state)
  {
    this.state = state;
  }
  
  public final void setEntry(String name, String section) throws IOException
  {
    super.setEntry(name, section);
    
    currentRound = 0;
    DataInputStream stream = new DataInputStream(openResource(this.name));
    try
    {
      title = readString(stream);
      notes = readString(stream);
      
      // With 8 sections this gives 14 rounds of 4 pairs, and the resource holds the first 7
      // rounds, two bytes per pair.
      roundCount = (state.sectionCount - 1) << 1;
      pairsPerRound = state.sectionCount >> 1;
      pairings = new byte[roundCount][pairsPerRound][4];
      
      // The second half of the rounds repeats the first with both sides swapped
      byte k = (byte) (roundCount >> 1);
      for (int i = 0; i < k; i++)
        for (int j = 0; j < pairsPerRound; j++)
        {
          // Each byte is a section index; the chained assignment writes it to the first leg and,
          // swapped, to the mirrored round i + k.
          pairings[i][j][0] = pairings[i + k][j][1] = stream.readByte();
          pairings[i][j][1] = pairings[i + k][j][0] = stream.readByte();
        }

      seatOrder = new byte[state.sectionCount];
      standings = new TableRow[state.sectionCount];
      for (byte i = 0; i < state.sectionCount; i++)
      {
        standings[i] = new TableRow();
        TableRow player = standings[i];
        
        // The starting order is the section index. Standings follow it until rankClubs reorders
        // seatOrder.
        seatOrder[i] = i;
        player.seat = i;
      }
      
      // One goal counter per row of a section, indexed through the current section's order table
      // in pairRound and buildScorerTable.
      scorerGoals = new short[state.rowsPerSection];
    }
    finally
    {
      // closed also when a damaged file stops the reading part way
      stream.close();
    }
    System.gc();
  }
  
  public final void readFrom(DataInputStream stream) throws IOException
  {
    // Order and widths must match writeTo: three header bytes, then three bytes and two shorts per
    // club, then one short per row, then two goal bytes per pair.
    currentRound = stream.readByte();
    stageFlag = stream.readByte();
    modeFlag = stream.readByte();

    for (int i = 0; i < state.sectionCount; i++)
    {
      TableRow player = standings[i];
      DataInputStream input = stream;
      TableRow p = player;
      p.points = input.readByte();
      p.wins = input.readByte();
      p.losses = input.readByte();
      p.goalsFor = input.readShort();
      p.goalsAgainst = input.readShort();
    }
    
    for (int i = 0; i < state.rowsPerSection; i++)
    {
      scorerGoals[i] = stream.readShort();
    }
    
    for (int i = 0; i < roundCount; i++)
    {
      for (int j = 0; j < pairsPerRound; j++)
      {
        pairings[i][j][2] = stream.readByte();
        pairings[i][j][3] = stream.readByte();
      }
    }
    
    // seatOrder is not saved, so the table order is rebuilt from the loaded scores.
    rankClubs();
  }
  
  public final void writeTo(DataOutputStream stream) throws IOException {
    stream.writeByte(currentRound);
    stream.writeByte(stageFlag);
    stream.writeByte(modeFlag);

    for (int i = 0; i < state.sectionCount; i++) {
      TableRow player = standings[i];
      DataOutputStream output = stream;
      TableRow p = player;
      output.writeByte(p.points);
      output.writeByte(p.wins);
      output.writeByte(p.losses);
      output.writeShort(p.goalsFor);
      output.writeShort(p.goalsAgainst);
    }
    
    for (int i = 0; i < state.rowsPerSection; i++) {
      stream.writeShort(scorerGoals[i]);
    }
    
    for (int i = 0; i < roundCount; i++) {
      for (int j = 0; j < pairsPerRound; j++) {
        // write(int) stores the low eight bits, which readFrom reads back with readByte.
        stream.write(pairings[i][j][2]);
        stream.write(pairings[i][j][3]);
      }
    }
  }
  
  // Selection sort: the lowest score moves to the back, so seats end up in descending score order
  private void rankClubs()
  {
    // Each ranking starts from the club order, so tied clubs come out the same after a load.
    for (byte i = 0; i < state.sectionCount; i++)
      seatOrder[i] = i;
    // Each pass finds the lowest score among positions 0 to i and swaps it into position i, whose
    // seat is then final; e.g. with scores 5, 9, 5 the first pass keeps club 2 at the back.
    // Position 0 is never a pass target and gets its seat after the loop.
    for (byte i = (byte) (state.sectionCount - 1); i > 0; i--)
    {
      byte min = i;
      int minScore = standings[seatOrder[min]].score();
      
      for (byte j = (byte) (i - 1); j >= 0; j--)
      {
        int s;
        // Strict less-than keeps the later index on ties, so tied clubs do not swap.
        if (((s = standings[seatOrder[j]].score()) < minScore))
        {
          min = j;
          minScore = s;
        }
      }
      
      byte tmp = seatOrder[i];
      seatOrder[i] = seatOrder[min];
      seatOrder[min] = tmp;
      
      standings[seatOrder[i]].seat = i;
    }
    
    standings[seatOrder[0]].seat = 0;
  }
  
  public final void pairRound(TeamStats scoreA, TeamStats scoreB)
  {
    TeamStats sA = new TeamStats(), sB = new TeamStats();
    // currentRound must be below roundCount, or this index is out of range.
    byte[][] pairingRound = pairings[currentRound];
    
    for (int i = 0; i < pairsPerRound; i++)
    {
      byte teamA = pairingRound[i][0], teamB = pairingRound[i][1];
      // side stays -1 when the selected section is not in this pair. The result is then produced
      // by GameScreen.initTeamRatings and not taken from the passed scores.
      int side = -1;
      if (teamA == state.selectedSection) side = 0;
      else if (teamB == state.selectedSection) side = 1;
      
      int g1, g2;
      if (side == -1)
      {
        GameScreen.initTeamRatings(teamA, teamB, sA, sB);
        g1 = sA.score;
        g2 = sB.score;
      }
      else
      {
        // scoreA always counts for the first side of the pair and scoreB for the second, whichever
        // side the selected section is on; side only chooses whose scorer list is read.
        g1 = scoreA.score;
        g2 = scoreB.score;
        
        TeamStats rS = scoreA;
        if (side == 1) rS = scoreB;
        
        Vector entries = rS.notes;
        // entries is read in groups of three: an index into the league, then one unused slot, then
        // a Boolean. Each entry whose flag is false adds one goal to the mapped row.
        for (int j = 0; j < entries.size(); j += 3)
          if (!((Boolean) entries.elementAt(j + 2)).booleanValue())
            scorerGoals[
              state.currentSection.order[((Integer) entries.elementAt(j)).intValue()]
            ]++;
      }
      
      // Slots 2 and 3 hold the goals of the first and second side; buildPreviousRound and writeTo
      // read them from here.
      pairingRound[i][2] = (byte) g1;
      pairingRound[i][3] = (byte) g2;
      
      TableRow ps = standings[teamA], 
        pb = standings[teamB];
      // A win earns 3 points and a draw 1 for each side; e.g. 2 - 1 gives the first side 3 points
      // and a win and the second side a loss, and the goal totals below change in every case.
      if (g1 > g2)
      {
        ps.points += 3;
        ps.wins++;
        pb.losses++;
      }
      else if (g1 == g2)
      {
        ps.points++;
        pb.points++;
      }
      else
      {
        pb.points += 3;
        pb.wins++;
        ps.losses++;
      }
  
      ps.goalsFor += g1;
      ps.goalsAgainst += g2;
      
      pb.goalsFor += g2;
      pb.goalsAgainst += g1;
    }
    
    rankClubs();
    // The round is played; after the last one currentRound equals roundCount and the season is over.
    currentRound++;
  }
  
  public final int findSlot(int round, byte player)
  {
    // Returns the index of the pair that holds the club, or pairsPerRound when no pair in that
    // round contains it.
    byte[][] roundData = pairings[round];
    int pair = 0;
    while (pair < pairsPerRound) {
      if ((roundData[pair][0] == player) || (roundData[pair][1] == player))
        break;
      pair++;
    }
    
    return pair;
  }
  
  public final String[][] buildPairingTable()
  {
    String[][] ss = new String[roundCount][2];
    byte player = (byte) state.selectedSection;
    
    for (int i = 0; i < roundCount; i++)
    {
      // One row per round with the selected section's fixture, numbered from 1.
      int pair = findSlot(i, player);
      
      ss[i][0] = i+1 + "";
      ss[i][1] = state.sections[pairings[i][pair][0]].name + " - " +
        state.sections[pairings[i][pair][1]].name;
    }
    
    return ss;
  }
  
  public final String[][] buildRoundRows(int r)
  {
    String[][] ss = new String[pairsPerRound][2];
    byte[][] round = pairings[r];
    
    for (int i = 0; i < pairsPerRound; i++)
    {
      ss[i][0] = state.sections[round[i][0]].name;
      ss[i][1] = state.sections[round[i][1]].name;
    }
    
    return ss;
  }
  
  public final String[][] buildStandings()
  {
    String[][] ss = new String[state.sectionCount][9];
    
    for (int i = 0; i < state.sectionCount; i++)
    {
      byte g1 = seatOrder[i];
      TableRow player = standings[g1];
      
      ss[i][1] = state.sections[g1].name;
      ss[i][0] = i+1 + "";
      ss[i][2] = player.points + "";
      // Played is taken as currentRound for every club, and draws as played minus wins and losses;
      // e.g. 5 rounds with 3 wins and 1 loss give 1 draw.
      ss[i][3] = currentRound + "";
      ss[i][4] = player.wins + "";
      ss[i][5] = currentRound - player.wins - player.losses + "";
      ss[i][6] = player.losses + "";
      ss[i][7] = player.goalsFor + "";
      ss[i][8] = player.goalsAgainst + "";
    }
    
    return ss;
  }
  
  public final String[][] buildPreviousRound()
  {
    String[][] ss = new String[pairsPerRound][4];
    // Needs currentRound of at least 1; the columns are first side, its goals, the second side's
    // goals, second side.
    byte[][] round = pairings[currentRound-1];
    
    for (int i = 0; i < pairsPerRound; i++)
    {
      ss[i][0] = state.sections[round[i][0]].name;
      ss[i][3] = state.sections[round[i][1]].name;
      ss[i][1] = round[i][2] + "";
      ss[i][2] = round[i][3] + "";
    }
    
    return ss;
  }
  
  public final String[][] buildScorerTable()
  {
    String[][] ss = new String[state.rowsPerSection][5];
    // order holds row indices that get sorted by their goal counts, read through the section's
    // order table.
    int[] order = new int[state.rowsPerSection];
    
    for (int i = 0; i < order.length; i++)
    {
      order[i] = i;
    }
    
    byte[] team = state.currentSection.order;
    // The same selection sort as rankClubs is used here, giving rows in descending goal
    // count.
    for (int i = order.length - 1; i > 0; i--)
    {
      int min = i;
      short minScore = scorerGoals[team[order[min]]];
      for (int j = i - 1; j >= 0; j--)
      {
        short s;
        if ((s = scorerGoals[team[order[j]]]) < minScore)
        {
          min = j;
          minScore = s;
        }
      }
      
      int tmp = order[i];
      order[i] = order[min];
      order[min] = tmp;
    }

    for (int i = 0; i < ss.length; i++)
    {
      PlayerRecord unit = state.currentSection.getEntry(order[i]);
      ss[i][2] = unit.name;
      ss[i][0] = i+1 + "";
      ss[i][1] = unit.number + "";
      ss[i][3] = scorerGoals[team[order[i]]] + "";
      // The label text id is the row's position plus 30.
      ss[i][4] = getText(unit.position + 30);
    }
    
    return ss;
  }
}
