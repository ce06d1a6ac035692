/*
 * Loads fixed data from a resource into sections of player records, and saves or restores the
 * changing career state on top of it. setEntry must run first: it reads the section count, the
 * rows per section, every TeamInfo and then sectionCount times rowsPerSection PlayerRecords.
 * readFrom and writeTo rely on those sections existing. writeTo and readFrom mirror each other
 * byte for byte, and saveCareer and loadCareer wrap them with the clubs prefix through saveRecord
 * and readRecordStream. buildRows turns one section's records into string rows for a table.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

public final class GameState extends PersistentRecord {
  int sectionCount;
  int rowsPerSection;
  TeamInfo[] sections;
  PlayerRecord[] records;
  int selectedSection;
  TeamInfo currentSection;
  int turn;
  Tournament league;
  /**
   * Wall-clock milliseconds stamped by setEntry; writeTo and readFrom carry it as the first long
   * of the saved state.
   */
  private long timestamp;

  public GameState() {
    new Hashtable();
  }

  public final void setEntry(String name, String value) throws IOException {
    super.setEntry(name, value);
    this.timestamp = (new Date()).getTime();
    // -1 marks that no section is selected yet. selectSection must be called before writeTo,
    // because readFrom passes the saved byte straight to selectSection as an index, and -1 would
    // come back as 255.
    this.selectedSection = -1;
    DataInputStream stream = new DataInputStream(this.openResource(this.name));
    this.sectionCount = stream.readUnsignedByte();
    this.rowsPerSection = stream.readUnsignedByte();
    this.sections = new TeamInfo[this.sectionCount];

    // Sections come before records in the resource, so this order of reads must match the file
    // layout.
    for (byte section = 0; section < this.sectionCount; ++section) {
      this.sections[section] = new TeamInfo(this, section, stream);
    }

    // Records are stored flat, rowsPerSection per section; for example 20 sections of 25 rows give
    // 500 records.
    int recordCount = this.sectionCount * this.rowsPerSection;
    this.records = new PlayerRecord[recordCount];

    for (int index = 0; index < recordCount; ++index) {
      this.records[index] = new PlayerRecord(stream);
    }

    stream.close();
    System.gc();
  }

  public final void clear() {
    super.clear();
    this.sections = null;
    this.records = null;
    this.currentSection = null;
    this.league = null;
    System.gc();
  }

  /**
   * Fields are read in exactly the order writeTo writes them. The sections must already be built
   * by setEntry, because each one reads its order into an existing TeamInfo.
   */
  public final void readFrom(DataInputStream stream) throws IOException {
    this.timestamp = stream.readLong();
    this.selectSection(stream.readUnsignedByte());
    this.turn = stream.readUnsignedByte();

    for (int section = 0; section < this.sectionCount; ++section) {
      this.sections[section].readOrder(stream);
    }

    // Java evaluates the two readString calls left to right, so the name is read before the value,
    // as writeTo wrote them. The league must be recreated before league.readFrom can read its own
    // state.
    this.setLeague(readString(stream), readString(stream));
    this.league.readFrom(stream);
  }

  public final void writeTo(DataOutputStream stream) throws IOException {
    stream.writeLong(this.timestamp);
    // Only the low 8 bits are written; readFrom reads them back unsigned, so section indexes 0 to
    // 255 round-trip.
    stream.writeByte(this.selectedSection);
    stream.writeByte(this.turn);

    for (int section = 0; section < this.sectionCount; ++section) {
      this.sections[section].writeOrder(stream);
    }

    writeString(this.league.name, stream);
    writeString(((PersistentRecord) this.league).value, stream);
    this.league.writeTo(stream);
  }

  /**
   * Career save, one record under this.value: the clubs prefix first, since loading needs the clubs
   * before the rest, then writeTo.
   */
  public final boolean saveCareer() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream stream = new DataOutputStream(bytes);
    writeString(ManagerScreen.clubPrefix, stream);
    this.writeTo(stream);
    return saveRecord(this.value, bytes.toByteArray());
  }

  /**
   * Loads the career saved by saveCareer into ManagerScreen.game: the clubs of the saved prefix
   * through ManagerScreen.loadClub, then readFrom. False when no career is saved.
   */
  public static boolean loadCareer() throws IOException {
    DataInputStream stream = readRecordStream("ch_LFP2009_INDIVIDUAL");
    if (stream == null) {
      return false;
    }
    ManagerScreen.loadClub(readString(stream));
    ManagerScreen.game.readFrom(stream);
    stream.close();
    return true;
  }

  public final void selectSection(int section) {
    this.selectedSection = section;
    // There is no range check, so the index must lie in 0 to sectionCount - 1.
    this.currentSection = this.sections[this.selectedSection];
  }

  public final void setLeague(String name, String value) throws IOException {
    // Only this one league value creates a Tournament; any other value leaves league as it was.
    if (value.equals("ch_LFP2009_1D_LEAGUE")) {
      this.league = new Tournament(this);
      this.league.setEntry(name, value);
    }

  }

  /**
   * When order is given, it maps each display row to a record index within the section, so order
   * {2, 0, 1} shows entry 2 first; null keeps the stored order. Compact rows hold number, name and
   * position text, and full rows add health, defense, speed and level.
   */
  public final String[][] buildRows(TeamInfo section, boolean compact, int[] order) {
    int columns = 7;
    if (compact) {
      columns = 3;
    }

    String[][] rows = new String[this.rowsPerSection][columns];

    for (int row = 0; row < this.rowsPerSection; ++row) {
      int entry = row;
      if (order != null) {
        entry = order[row];
      }

      PlayerRecord record = section.getEntry(entry);
      rows[row][0] = new StringBuffer().append("").append(record.number).toString();
      rows[row][1] = record.name;
      // The position byte is an offset into the text table from 30, so position 2 shows text 32.
      rows[row][2] = getText(30 + record.position);
      if (!compact) {
        rows[row][3] = new StringBuffer().append("").append(record.health).toString();
        rows[row][4] = new StringBuffer().append("").append(record.defense).toString();
        rows[row][5] = new StringBuffer().append("").append(record.speed).toString();
        rows[row][6] = new StringBuffer().append("").append(record.level).toString();
      }
    }

    return rows;
  }
}
