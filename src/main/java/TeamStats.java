import java.util.Vector;

/**
 * One side's statistics for a single match. GameScreen gives each side a fresh one at kick-off and
 * hands the pair to screen 2, which passes them to Tournament.pairRound as the match result;
 * Tournament also fills two throwaway ones through the result simulator.
 */
public final class TeamStats {
  /** Goals scored. */
  int score;
  /** Ball possession in percent, averaged over both halves. */
  int bonus;
  /**
   * Goal log in triples: Integer lineup row of the scorer, Integer minute, Boolean own goal.
   */
  Vector notes = new Vector();
  /** Integer ids of the players substituted off, in order. */
  Vector logs = new Vector();
  /** Substitutions made so far. */
  int sequence;
  /** Corners won. */
  int count;
  int offsides;
  int penalties;
  int yellowCards;
  int redCards;
  int fouls;
  /** Integer ids of the players sent off. */
  Vector sentOff = new Vector();

  public TeamStats() {
  }

  /**
   * The match relies on Integer.equals, so ids must be added to sentOff as Integer; a Short or
   * Long of the same value would not be found.
   */
  public final boolean isSentOff(int id) {
    return this.sentOff.contains(new Integer(id));
  }
}
