import java.io.DataInputStream;
import java.io.IOException;

public final class PlayerRecord extends GameUtils {
  public String name;
  public byte level;
  public byte position;
  public byte defense;
  public byte speed;
  public byte health;
  public byte number;
  public byte range;

  /**
   * Field order must match the resource byte order: name, level, position, defense, speed, health,
   * number, range.
   */
  public PlayerRecord(DataInputStream stream) throws IOException {
    this.name = readString(stream);
    this.level = stream.readByte();
    this.position = stream.readByte();
    this.defense = stream.readByte();
    this.speed = stream.readByte();
    this.health = stream.readByte();
    this.number = stream.readByte();
    this.range = stream.readByte();
  }

  /**
   * Position, level, shirt number and range are not counted.
   */
  public final int totalStats() {
    // Bytes are signed, so each stat lies between -128 and 127 and a stored value above 127 counts
    // as negative. The sum of three such bytes always fits in an int.
    return defense + speed + health;
  }
}
