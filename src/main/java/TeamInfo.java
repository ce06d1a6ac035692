/*
 * Reads a club record from a stream and keeps a per-row permutation, order, that maps lineup rows
 * into the club's block of rowsPerSection entries in owner.records. readOrder and writeOrder
 * persist only kind and that permutation, so both sides must agree on rowsPerSection. Each kit
 * word packs six 5-bit fields. offsetOf turns a field into the offset of a 5-int group in a shared
 * table, which copyRows and colorDistance read.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A club: name, short name (description), tier, tactic (kind), four packed kit words (keeper and
 * outfield, home and away), and a per-row lineup order into the owner's player records.
 */
public final class TeamInfo extends GameUtils {
    private GameState owner;
    public byte slot;
    public String name;
    public String description;
    public byte tier;
    private int keeperHomeKit;
    public int homeKit;
    private int keeperAwayKit;
    public int awayKit;
    public byte kind;
    public byte[] order;
    /**
     * Bit positions of the six 5-bit fields in a kit word.
     */
    private static int[] OFFSETS = new int[]{0, 5, 10, 15, 20, 25};

    public TeamInfo(GameState owner, byte slot, DataInputStream stream) throws IOException {
        this.owner = owner;
        this.slot = slot;
        name = readString(stream);
        description = readString(stream);
        tier = stream.readByte();
        kind = stream.readByte();
        keeperHomeKit = stream.readInt();
        homeKit = stream.readInt();
        keeperAwayKit = stream.readInt();
        awayKit = stream.readInt();

        // The default order is the identity, so row i maps to record i of this club's block.
        int rows = owner.rowsPerSection;
        order = new byte[rows];

        for (byte i = 0; i < rows; i++) {
            order[i] = i;
        }
    }

    public final void readOrder(DataInputStream stream) throws IOException {
        kind = stream.readByte();
        int rows = owner.rowsPerSection;
        order = new byte[rows];

        for (int i = 0; i < rows; i++) {
            order[i] = stream.readByte();
        }
    }

    public final void writeOrder(DataOutputStream stream) throws IOException {
        stream.writeByte(kind);
        for (int i = 0; i < owner.rowsPerSection; i++) {
            stream.writeByte(order[i]);
        }
    }

    public final int averageRating() {
        int sum = 0;
        for (int i = 0; i < owner.rowsPerSection; i++) {
            sum += getEntry(i).totalStats();
        }
        // Integer division truncates; a rowsPerSection of zero throws ArithmeticException.
        return sum / owner.rowsPerSection;
    }

    public final PlayerRecord getEntry(int row) {
        // Example: slot 2, rowsPerSection 11 and order[3] = 5 gives records[27].
        return owner.records[slot * owner.rowsPerSection + order[row]];
    }

    public final void swapOrder(int from, int to) {
        byte tmp = order[from];
        order[from] = order[to];
        order[to] = tmp;
    }

    /**
     * Extracts the 5-bit field at bit OFFSETS[index] and maps it to 57 + 5 * field; example: field
     * 3 gives 72. index must be 0 to 5.
     */
    public static int offsetOf(int value, int index) {
        int shift = OFFSETS[index];
        return 57 + ((value >> shift) & 0x1F) * 5;
    }

    public final void copyRows(byte side, int half, int[] values, int[] target) {
        int start;
        if (side == 0) {
            start = half == 0 ? keeperHomeKit : keeperAwayKit;
        } else {
            start = half == 0 ? homeKit : awayKit;
        }

        // Copies six 5-int groups, fields 5 down to 0, into target[19..48], so target needs at
        // least 49 entries.
        int dst = 19;
        for (int i = 5; i >= 0; i--) {
            System.arraycopy(values, offsetOf(start, i), target, dst, 5);
            dst += 5;
        }
    }

    /**
     * Takes element +2 of each field's 5-int group from data. The average of fields 2 to 5 is
     * weighted 150, and that average combined with fields 0 and 1 is weighted 100. Field 1 is
     * weighted 25, fields 2 to 5 are weighted 20 each, and field 0 is weighted 10.
     */
    public static int colorDistance(int slotA, int slotB, int[] data) {
        int[] ratingsA = new int[6];
        int[] ratingsB = new int[6];

        for (int i = 0; i < 6; i++) {
            ratingsA[i] = data[offsetOf(slotA, i) + 2];
            ratingsB[i] = data[offsetOf(slotB, i) + 2];
        }

        int avgA = averageColor(new int[]{ratingsA[2], ratingsA[3], ratingsA[4], ratingsA[5]});
        int avgB = averageColor(new int[]{ratingsB[2], ratingsB[3], ratingsB[4], ratingsB[5]});
        return colordistance(avgA, avgB) * 150
                + colordistance(ratingsA[0], ratingsB[0]) * 10
                + colordistance(ratingsA[1], ratingsB[1]) * 25
                + colordistance(ratingsA[5], ratingsB[5]) * 20
                + colordistance(ratingsA[4], ratingsB[4]) * 20
                + colordistance(ratingsA[3], ratingsB[3]) * 20
                + colordistance(ratingsA[2], ratingsB[2]) * 20
                + colordistance(averageColor(new int[]{avgA, ratingsA[0], ratingsA[1]}),
                averageColor(new int[]{avgB, ratingsB[0], ratingsB[1]})) * 100;
    }
}
