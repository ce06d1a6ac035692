import java.io.DataInputStream;
import java.io.IOException;

public final class UnitRecord extends GameUtils {
  public String name;
  public byte level;
  public byte attack;
  public byte defense;
  public byte speed;
  public byte health;
  public byte cost;
  public byte range;

  /**
   * Field order must match the resource byte order: name, level, attack, defense, speed, health,
   * cost, range.
   */
  public UnitRecord(DataInputStream stream) throws IOException {
    this.name = readString(stream);
    this.level = stream.readByte();
    this.attack = stream.readByte();
    this.defense = stream.readByte();
    this.speed = stream.readByte();
    this.health = stream.readByte();
    this.cost = stream.readByte();
    this.range = stream.readByte();
  }

  /**
   * Attack, level, cost and range are not counted.
   */
  public final int totalStats() {
    return defense + speed + health;
  }
}
