/*
 * Base for blocks read from a stream. The constructor reads a short array into indices and then a
 * byte array into flags, in that order, through readArray. The static instances table is cleared
 * one slot at a time.
 */
import java.io.DataInputStream;
import java.io.IOException;

public abstract class DataBlock extends GameUtils {

	public static int count;
	public static DataBlock[] instances;
	
	short[] indices;
	byte[] flags;
	
	public static void clearInstance(int index) {
		
		instances[index] = null;
		
		System.gc();
	}
	
	public DataBlock(DataInputStream input) throws IOException {
		indices = (short[])readArray(0, 1, input);
		flags = (byte[])readArray(0, 0, input);
	}

}
