/**
 * Holds three float coordinates x, y and z and declares no methods.
 */
public class Vector3 extends GameUtils {
  float x;
  float y;
  float z;
}
