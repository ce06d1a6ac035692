import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Abstract base class for persistent record serialization
public abstract class PersistentRecord extends GameUtils {

    String name;
    String value;

    // Set the record entry name/value pair
    public void setEntry(String name, String value) throws IOException {
        // Stores the pair only; the declared IOException is never thrown here.
        this.name = name;
        this.value = value;
    }

    // Clear the record data
    public void clear() {
        this.name = null;
        this.value = null;
    }

    // Abstract methods to be implemented by subclasses
    public abstract void readFrom(DataInputStream de) throws IOException;

    public abstract void writeTo(DataOutputStream dos) throws IOException;
}
