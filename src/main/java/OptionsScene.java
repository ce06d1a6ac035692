import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Screen 2, the front end between the splash and the matches. It keeps the settings that outlive
 * a match (sound choice, camera view) and receives the result of the last match from GameScreen.
 * The options record is written by GameMidlet.stop through writeSettings and read back here on
 * construction.
 */
public final class OptionsScene extends ManagerScreen {
  /** Answer to the start prompt: 0 = sound on, 1 = sound off. */
  int soundSetting;
  /** Match camera, an index into GameScreen's camera angles; GameScreen stores changes here. */
  int cameraView;
  /** How the last match ended: 0 = played to the final whistle, 1 = quit from the pause menu. */
  int outcome;
  /** Statistics of the home and away side of the last match. */
  RoundScore homeStats;
  RoundScore awayStats;

  public OptionsScene() {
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
    stream.writeByte(this.soundSetting);
    stream.writeByte(this.cameraView);
  }

  public final void readSettings(DataInputStream stream) throws IOException {
    this.soundSetting = stream.readByte();
    this.cameraView = stream.readByte();
  }

  public void update() {
  }

  public void handleEvent(Effect element, int action) {
  }
}
