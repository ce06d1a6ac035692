/**
 * One club's row in the league table. Draws are not kept; Tournament derives them from the rounds
 * played.
 */
public final class TableRow {
  /** Position in the table, 0 = top. */
  int seat;
  int points;
  int wins;
  int losses;
  int goalsFor;
  int goalsAgainst;

  public TableRow() {
  }

  /**
   * Ranking key, higher is better: points first, then goal difference, then goals scored.
   */
  public final int score() {
    // For example, 10 points, 15 scored and 5 conceded give (10000 + 10) * 1000 + 15 = 10010015.
    return (this.points * 1000 + (this.goalsFor - this.goalsAgainst)) * 1000 + this.goalsFor;
  }
}
