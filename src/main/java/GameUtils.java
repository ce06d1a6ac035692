/*
 * Static toolkit shared by the rest of a MIDP game. It holds global graphics contexts, fonts, a
 * frame counter and a clip rectangle. It loads resources: cached PNG images by index,
 * length-prefixed arrays and strings from binary files, and sprite images assembled into PNG byte
 * streams with computed CRCs. It also offers angle math over an arcsin lookup table, text wrapping
 * and placeholder filling, color blending, gradient drawing and single-record RMS save and load.
 * midlet must be set before loadStartupData, which must run before loadImage, atan2Degrees or
 * getText; loadTileData must run before buildSprite or buildSpriteFrame.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameUtils
{
	/**
	 * Drawing context used by applyClip; releaseGraphicsResources sets it to null.
	 */
	public static Graphics gfx;

	public static DirectGraphics directGraphics;

	public static Graphics3D graphics3D;

	public static GameMidlet midlet;

	public static TextPainter mainFont;

	public static TextPainter smallFont;

	public static TextPainter infoFont;

	public static int globalValue0;

	public static int globalValue1;

	public static int globalValue2;

	public static int globalValue3;

	/**
	 * Starts at 1 and is raised by advanceFrame; the two flag bits below are derived from it.
	 */
	public static int frameIndex = 1;

	/**
	 * Bit 2 of frameIndex, so it flips every four advanceFrame calls; frameIndex 4 to 7 gives 1, 8
	 * to 11 gives 0.
	 */
	public static int flagBit2;

	/**
	 * Bit 3 of frameIndex, flipping every eight frames.
	 */
	public static int flagBit3;

	/**
	 * Values of the flag bits before the last advanceFrame, so callers can detect a flip by
	 * comparing old and new.
	 */
	private static int prevFlagBit2;

	public static int prevFlagBit3;

	/**
	 * Created in loadStartupData; pushState and popState each move five entries.
	 */
	public static Stack stateStack;

	public static Random random = new Random();

	/**
	 * Parallel to imageNames and sized in loadStartupData; a null entry means the image is not
	 * loaded yet.
	 */
	private static Image[] imageCache;

	/**
	 * Size type used by readArray; 1 makes every length prefix an unsigned 16-bit value.
	 */
	private static int defaultSizeType;

	/**
	 * Fixed bytes that encodePng copies to offset 0 of every image it builds; the width field
	 * follows at offset 16.
	 */
	private static byte[] pngHeader;

	/**
	 * Fixed bytes that encodePng copies after the IDAT chunk; their length is part of every
	 * payload size.
	 */
	private static byte[] pngTrailer;

	/**
	 * Filled from arcsin.bin by loadStartupData; atan2Degrees indexes it with a ratio from 0 to 1
	 * scaled by arcsinScale.
	 */
	private static float[] arcsinTable;

	/**
	 * Last valid index of arcsinTable, so a ratio of exactly 1 maps to the final entry.
	 */
	private static int arcsinScale;

	/**
	 * Text ids 0 to 34, read from texts0.bin at startup.
	 */
	private static String[] textsFirst;

	/**
	 * Text ids 35 and above, replaced on each loadTexts call.
	 */
	public static String[] textsExtra;

	/**
	 * Marker that fillPlaceholder replaces; only its first occurrence is substituted.
	 */
	private static char placeholderChar;

	public static final byte[] sliceOrder = { 0, 2, 1, 3 };

	/**
	 * Resource base names; loadImage turns index i into "/" + imageNames[i] + ".png".
	 */
	private static String[] imageNames;

	public static final String[] soundFiles = {
			"splash.mid",
			"menu.mid",
			"prev.mid",
			"final.mid",
			"env.mid" };

	static final byte[] nullByte = new byte[1];

/**
 * Integer clip rectangle, set only through setClipRect; right and bottom are exclusive edges,
 * equal to x + width and y + height.
 */
public	static int clipX;
public	static int clipY;
public	static int clipWidth;
public	static int clipHeight;
public	static int clipRight;
public	static int clipBottom;

/**
 * Float copies of the integer clip fields, refreshed by the same setClipRect call.
 */
public	static float clipXf;
public	static float clipYf;
public	static float clipWidthf;
public	static float clipHeightf;
public	static float clipRightf;
public	static float clipBottomf;

	static
	{
		imageCache = null;
		defaultSizeType = 1;
		pngHeader = (	new byte[]
						{-119,
							80,
							78,
							71,
							13,
							10,
							26,
							10,
							0,
							0,
							0,
							13,
							73,
							72,
							68,
							82});
		pngTrailer = (	new byte[]
						{0,
							0,
							0,
							0,
							73,
							69,
							78,
							68,
							-82,
							66,
							96,
							-126});
		arcsinTable = null;
		arcsinScale = 0;
		textsFirst = null;
		textsExtra = null;
		placeholderChar = '@';
		imageNames = (	new String[]
						{
							"logo1",
							"logo2",
							"logo3",
							"logo4",
							"splash",
							"sk_ex",
							"sk_bk",
							"sk_fw",
							"sk_del",
							"menubar",
							"indi0",
							"campo",
							"point",
							"esq1",
							"esq2",
							"tel",
							"tef",
							"tv1",
							"tv1_2",
							"tpv1",
							"tpv1_2",
							"tpv2",
							"tpv2_2",
							"tp1",
							"tp1_2",
							"tp2",
							"tp2_2",
							"tp3",
							"indi1",
							"indi2",
							"scan",
							"scanball",
							"tprep",
							"tf1",
							"tf2",
							"tfin",
							"tfalta",
							"tfjuego",
							"tpenalti",
							"tsbanda",
							"tspuerta",
							"tcorner",
							"tgol",
							"tta",
							"ttr",
							"balone",
							"efect",
							"fuerza",
							"mfuerza",
							"mfondo",
							"mfondob",
							"bmarc",
							"mgoles"
						});
	}
	/**
	 * Runs the startup sequence: sets the clip to the full 240x320 screen, fixes DataBlock at nine
	 * slots, and sets the Tween limits. It then sizes the image cache and reads the arcsin table
	 * and the first text block. openResource dereferences midlet, so midlet must be set first.
	 */
	public static void loadStartupData() throws IOException
	{

		stateStack = new Stack();
		setClipRect(0, 0, 240, 320);
		byte countNumber = 9;

		DataBlock.count = countNumber;
		DataBlock.instances = new DataBlock[countNumber];
		Tween.screenHeight = 240F;
		Tween.bottomLimit = 298F;
		imageCache = new Image[imageNames.length];
		// Size type 3 matches no case in readSizedInt, so the length comes back as -1. A negative
		// length makes the float branch read floats until the stream ends, so the whole file
		// becomes the table, and readAllFloats closes the stream itself.
		DataInputStream dataStream = new DataInputStream(openResource("arcsin.bin"));
		arcsinTable = (float[])(float[])readArrayOfType(0, 3, 4, dataStream);
		arcsinScale = arcsinTable.length - 1;
		// The arcsin stream was already closed by readAllFloats, so the variable is simply reused.
		dataStream = new DataInputStream(openResource("texts0.bin"));
		textsFirst = readStringArray(dataStream);
		dataStream.close();
		System.gc();
	}

	/**
	 * Copies the old bits before recomputing them. Going from 7 to 8, flagBit2 changes from 1 to 0
	 * and flagBit3 from 0 to 1, with the prev fields still holding 1 and 0.
	 */
	public static void advanceFrame()
	{
		frameIndex++;
		prevFlagBit2 = flagBit2;
		prevFlagBit3 = flagBit3;
		flagBit2 = frameIndex >> 2 & 1;
		flagBit3 = frameIndex >> 3 & 1;
	}

	/**
	 * Saves the five counter values; popState pops them in the reverse order, so each push must be
	 * paired with exactly one pop.
	 */
	public static void pushState()
	{
		stateStack.push(new Integer(frameIndex));
		stateStack.push(new Integer(flagBit2));
		stateStack.push(new Integer(flagBit3));
		stateStack.push(new Integer(prevFlagBit2));
		stateStack.push(new Integer(prevFlagBit3));
	}

	public static void popState()
	{
		prevFlagBit3 = ((Integer)stateStack.pop()).intValue();
		prevFlagBit2 = ((Integer)stateStack.pop()).intValue();
		flagBit3 = ((Integer)stateStack.pop()).intValue();
		flagBit2 = ((Integer)stateStack.pop()).intValue();
		frameIndex = ((Integer)stateStack.pop()).intValue();
	}

	/**
	 * A bound of zero or below gives 0. Otherwise the result is the absolute value of a random int
	 * taken modulo i.
	 */
	public static int randomInt(int i)
	{
		if(i > 0) return Math.abs(random.nextInt()) % i;
		else return 0;
	}

	/**
	 * Draws from 0 to range - 1; for threshold 3 and range 10 it returns true on draws 0, 1 and 2.
	 */
	public static boolean rollChance(int threshold, int range)
	{
		return randomInt(range) < threshold;
	}

	/**
	 * Loads lazily with up to two attempts, swallowing exceptions. If both attempts fail it
	 * returns null and leaves the slot empty, so the next call tries again.
	 */
	public static Image loadImage(int imageIndex)
	{
		if(imageCache[imageIndex] == null)
		{
			boolean flag = false;
			byte countNumber = 0;
			do
			{
				if(flag || countNumber >= 2) break;
				try
				{
					imageCache[imageIndex] = Image.createImage("/" + imageNames[imageIndex] + ".png");
					flag = true;
				}
				catch(Exception exception)
				{}
				countNumber++;
			}
			while(true);
		}
		return imageCache[imageIndex];
	}
	/**
	 * Drops only the cache reference; a later loadImage with the same index reads the file again.
	 */
	public static void releaseImage(int imageIndex)
	{
		imageCache[imageIndex] = null;
		System.gc();
	}
	/**
	 * Both bounds are inclusive; the garbage collector is requested once per image and once more
	 * at the end.
	 */
	public static void releaseImageRange(int intFrom, int intTo)
	{
		for(int i = intFrom; i <= intTo; i++)
		{
			releaseImage(i);
		}

		System.gc();
	}

	/**
	 * Both bounds are inclusive; images already cached are not reloaded.
	 */
	public static void preloadImages(int startIndex, int endIndex)
	{
		for (int index = startIndex; index <= endIndex; ++index)
		{
			loadImage(index);
		}
	}

	/**
	 * Resolves the name from the root of the application's resources through the midlet's class,
	 * so midlet must be non-null.
	 */
	public static InputStream openResource(String resourceName)
	{
		return midlet.getClass().getResourceAsStream("/" + resourceName);
	}

	/**
	 * Reads lengths with defaultSizeType, that is as unsigned shorts.
	 */
	public static Object readArray(int shape, int elementType, DataInputStream stream) throws IOException
	{
		return readArrayOfType(shape, elementType, defaultSizeType, stream);
	}

	/**
	 * Reads an array from the stream. shape: 0 = one-dimensional, 1 = rectangular two-dimensional,
	 * 2 = jagged two-dimensional. elementType: 0 = byte, 1 = short, 2 = int, 3 = float.
	 * A negative length reads the rest of the stream.
	 */
	public static Object readArrayOfType(int shape, int elementType, int sizeType, DataInputStream stream) throws IOException
	{

		int arrayLength = 0;
		// A stored length of zero yields null rather than an empty array; a jagged row of length
		// zero therefore becomes a null row.
		if ((arrayLength = readSizedInt(sizeType, stream)) == 0)
		{
			return null;
		}

		switch(shape)
		{
			case 0:
				{
					switch(elementType)
					{
						case 0:

							{
								// A positive length reads exactly that many bytes; a negative one
								// reads, and closes, the rest of the stream.
								byte b[] = arrayLength > 0 ? (byte[])readBytes(stream, arrayLength) : (byte[])readAllBytes(stream);
								return b;
							}
						case 1:
							{

								short s[];

								if(arrayLength > 0)
								{
									s = new short[arrayLength];

									for(int i1 = 0; i1 < arrayLength; i1++)
									{
										s[i1] = stream.readShort();
									}

								}
								else
								{
									byte b[] = null;
									// Pairs the remaining bytes big-endian; an odd trailing byte
									// is dropped because the count is the byte length shifted
									// right by one.
									s = new short[(b = (byte[])readAllBytes(stream)).length >> 1];


									for(int i1 = 0; i1 < s.length; i1++)
									{
										// Bytes 0x01 and 0x02 give 0x0102, that is 258; masking
										// with 0xFF stops sign extension of the low byte.
										s[i1] = (short)((b[i1 + i1] & 0xFF) << 8 | b[i1 + i1 + 1] & 0xFF);
									}

								}

								return s;
							}
						case 2:
							{
								int ai[];

								if(arrayLength > 0)
								{
									ai = new int[arrayLength];

									for(int i1 = 0; i1 < ai.length; i1++)
									{
										ai[i1] = stream.readInt();
									}

								}
								else
								{

									byte b[] = null;
									// Groups the remaining bytes by four, big-endian; one to three
									// trailing bytes are ignored.
									ai = new int[(b = (byte[])readAllBytes(stream)).length >> 2];

									for(int i1 = 0; i1 < ai.length; i1++)
									{
										ai[i1] = (b[i1 << 2] & 0xFF) << 24 | (b[(i1 << 2) + 1] & 0xFF) << 16 | (b[(i1 << 2) + 2] & 0xFF) << 8 | b[(i1 << 2) + 3] & 0xFF;
									}

								}

								return ai;
							}
						case 3:
							{

								int i1;
								float af[];

								if(arrayLength > 0)
								{
									af = new float[arrayLength];

									for(i1 = 0; i1 < af.length; i1++)
									{
										af[i1] = stream.readFloat();
									}

								}
								else
								{

									af = (float[])readAllFloats(stream);
								}

								return af;
							}
					}
					return null;
				}
			case 1:
				{
					// A rectangular array stores a second size, the column count, in the same
					// width; the values follow row after row.
					int j1 = readSizedInt(sizeType, stream);

					switch(elementType)
					{
						case 0:
							{
								// Each preallocated row is replaced by the array readBytes
								// returns.
								byte b2[][] = new byte[arrayLength][j1];

								for(int j2 = 0; j2 < b2.length; j2++)
								{
									b2[j2] = (byte[])readBytes(stream, j1);
								}

								return b2;
							}
						case 1:
							{

								int j2;
								short s3[][] = new short[arrayLength][j1];

								for(j2 = 0; j2 < s3.length; j2++)
								{
									for(int k2 = 0; k2 < j1; k2++)
									{
										s3[j2][k2] = stream.readShort();
									}

								}

								return s3;
							}
						case 2:
							{

								int j2;
								int ai1[][] = new int[arrayLength][j1];

								for(j2 = 0; j2 < ai1.length; j2++)
								{
									for(int k2 = 0; k2 < j1; k2++)
									{
										ai1[j2][k2] = stream.readInt();
									}

								}

								return ai1;
							}
						case 3:
							{
								int j2;
								float af2[][] = new float[arrayLength][j1];

								for(j2 = 0; j2 < af2.length; j2++)
								{
									for(int k2 = 0; k2 < j1; k2++)
									{
										af2[j2][k2] = stream.readFloat();
									}

								}

								return af2;
							}
					}
					return null;
				}
			// A jagged array gives every row its own length prefix, read through a recursive
			// one-dimensional call.
			case 2:
				{
					switch(elementType)
					{
						case 0:

							{
								int k1;
								byte ab2[][] = new byte[arrayLength][];

								for(k1 = 0; k1 < ab2.length; k1++)
								{
									ab2[k1] = (byte[])(byte[])readArrayOfType(0, elementType, sizeType, stream);
								}

								return ab2;
							}
						case 1:

							{
								int k1;
								short as2[][] = new short[arrayLength][];

								for(k1 = 0; k1 < as2.length; k1++)
								{
									as2[k1] = (short[])(short[])readArrayOfType(0, elementType, sizeType, stream);
								}

								return as2;
							}
						case 2:

							{
								int k1;
								int ai2[][] = new int[arrayLength][];

								for(k1 = 0; k1 < ai2.length; k1++)
								{
									ai2[k1] = (int[])(int[])readArrayOfType(0, elementType, sizeType, stream);
								}

								return ai2;
							}
						case 3:

							{
								int k1;
								float af3[][] = new float[arrayLength][];

								for(k1 = 0; k1 < af3.length; k1++)
								{
									af3[k1] = (float[])(float[])readArrayOfType(0, elementType, sizeType, stream);
								}

								return af3;
							}
					}
					return null;
				}
			default:
				return null;
		}
	}

	/**
	 * Collects the rest of the stream in 512-byte reads. Both streams are closed even when a read
	 * throws, and the input stream can no longer be used afterwards.
	 */
	private static byte[] readAllBytes(DataInputStream stream) throws IOException
	{
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(1024);
		byte buffer[] = new byte[512];
		int bytesRead;
		byte result[];
		try
		{
			// Stops at the first read that returns zero or -1.
			for(; (bytesRead = stream.read(buffer)) > 0; byteStream.write(buffer, 0, bytesRead));
			result = byteStream.toByteArray();
		}
		finally
		{
			try
			{
				byteStream.close();
			}
			catch(Exception exception1) { }
			try
			{
				stream.close();
			}
			catch(Exception exception2) { }
		}
		System.gc();
		return result;
	}

	/**
	 * Reads floats until any exception, normally end of stream, ends the loop. The loop never
	 * exits normally, so only the catch paths return the values gathered so far, after closing the
	 * stream.
	 */
	private static float[] readAllFloats(DataInputStream stream)
	{
		Vector vector = new Vector(1024);
		try
		{
			do
			{
				vector.addElement(new Float(stream.readFloat()));
			}
			while(true);
		}
		catch(Exception exception1)
		{
			try
			{
				stream.close();
			}
			catch(Exception exception2) { }
			System.gc();
			float af1[];
			int j = (af1 = new float[vector.size()]).length;
			for(int i = 0; i < j; i++)
			{
				af1[i] = ((Float)vector.elementAt(i)).floatValue();
			}

			return af1;
		}
		catch(Throwable throwable)
		{
			try
			{
				stream.close();
			}
			catch(Exception exception3) { }
			System.gc();
			float af2[];
			int l = (af2 = new float[vector.size()]).length;
			for(int k = 0; k < l; k++)
			{
				af2[k] = ((Float)vector.elementAt(k)).floatValue();
			}

			return af2;
		}
	}

	/**
	 * Loops because one read may return fewer bytes than requested. It stops when the array is
	 * full or the stream ends, in which case the unread tail stays zero.
	 */
	private static byte[] readBytes(DataInputStream stream, int byteCount) throws IOException
	{
		int total = 0;
		byte result[] = new byte[byteCount];
		int bytesRead;
		do
		{
			bytesRead = stream.read(result, total, result.length - total);
			total += bytesRead;
		}
		while(!(bytesRead == -1 | total >= result.length));
		return result;
	}

	/**
	 * Type 0 reads 0 to 255, type 1 reads 0 to 65535 and type 2 a signed int. Any other type gives
	 * -1, which readArrayOfType treats as "read to end of stream".
	 */
	private static int readSizedInt(int sizeType, DataInputStream stream) throws IOException
	{
		switch(sizeType)
		{
			case 0:
				return stream.readUnsignedByte();
			case 1:
				return stream.readUnsignedShort();
			case 2:
				return stream.readInt();
		}
		return -1;
	}

	/**
	 * Per-sprite tables filled by loadTileData. buildSprite passes tileIndices as the PNG width,
	 * tileFlags as the height and tileTypes as the bit depth.
	 */
	private static short[] tileIndices;
	private static short[] tileFlags;
	private static byte[] tileTypes;
	private static byte pixelData[];
	/**
	 * Start offsets into pixelData; entry i + 1 minus entry i is sprite i's byte count, so this
	 * table holds one entry more than there are sprites.
	 */
	private static int frameOffsets[];
	static
	{
		tileIndices = null;
		tileFlags = null;
		tileTypes = null;
		pixelData = null;
		frameOffsets = null;
		int[] angleSteps = { 0, 8192, 16384, 24576 };
	}

	static int spriteCount = 0;
	/**
	 * One jagged byte array per frame: row 0 goes into the PLTE chunk and an optional row 1 into
	 * the tRNS chunk.
	 */
	static byte spriteFrames[][][];

	/**
	 * The read order must match the file: bit depths, widths, heights, offsets, then pixel data
	 * with a 32-bit length, then an unsigned-short frame count and that many jagged arrays. With a
	 * count of zero, spriteFrames keeps its earlier value.
	 */
	public static void loadTileData(DataInputStream stream) throws IOException
	{

		tileTypes = (byte[])(byte[])readArray(0, 0, stream);
		tileIndices = (short[])(short[])readArray(0, 1, stream);
		tileFlags = (short[])(short[])readArray(0, 1, stream);
		frameOffsets = (int[])(int[])readArray(0, 2, stream);
		pixelData = (byte[])(byte[])readArrayOfType(0, 0, 2, stream);
		spriteCount = stream.readUnsignedShort();

		if(spriteCount > 0)
		{
			spriteFrames = new byte[spriteCount][][];
			for(int j = 0; j < spriteCount; j++)
			{
				spriteFrames[j] = (byte[][])(byte[][])readArray(2, 0, stream);
			}
		}
	}

	public static void releaseTileData()
	{
		pixelData = null;
		spriteFrames = null;
		tileIndices = null;
		tileFlags = null;
		tileTypes = null;
		frameOffsets = null;
		System.gc();
	}

	/**
	 * The parameter frameIndex hides the static counter: it picks the palette rows, while
	 * spriteIndex picks size, depth and pixel range. A frame with a single row produces no tRNS
	 * chunk.
	 */
	public static Image buildSpriteFrame(int spriteIndex, int frameIndex)
	{
		byte secondaryData[] = null;
		if(spriteFrames[frameIndex].length > 1)
		{
			secondaryData = spriteFrames[frameIndex][1];
		}
		return buildSprite(spriteIndex, spriteFrames[frameIndex][0], secondaryData);
	}

	/**
	 * Colour type 3 is PNG indexed colour. With offsets 100 and 340 for this sprite, 240 bytes
	 * starting at pixelData[100] become the IDAT contents.
	 */
	public static Image buildSprite(int spriteIndex, byte primaryData[], byte secondaryData[])
	{
		return encodePng(tileIndices[spriteIndex], tileFlags[spriteIndex], tileTypes[spriteIndex], (byte)3, primaryData, secondaryData, pixelData, frameOffsets[spriteIndex], frameOffsets[spriteIndex + 1] - frameOffsets[spriteIndex]);
	}

	/**
	 * Assembles a PNG file from the header, optional PLTE and tRNS chunks and the IDAT data
	 * (which already carries its own CRC), then decodes it.
	 */
	public static Image encodePng(int width, int height, byte bitDepth, byte colorType, byte primaryData[], byte secondaryData[], byte inputData[], int inputOffset, int inputLength)
	{
		// The IHDR CRC ends at offset 32, so the next chunk's length sits at 33 and its type at
		// 37. The variables ending in Offset mark chunk type positions and CRC positions, not data
		// starts.
		int paletteCrcOffset = 0;
		int chunkDataOffset = 0;
		int chunkCrcOffset = 0;
		// Without palette data the size is 33 IHDR bytes, 8 for the IDAT length and type, the
		// input, and the trailer. An input of 100 bytes gives 153, with IDAT data at 41 to 140 and
		// the trailer at 141 to 152.
		int payloadSize = inputLength + 41 + pngTrailer.length;
		int idatOffset;
		if(primaryData != null)
		{
			// Each extra chunk adds 12 bytes of length, type and CRC plus its data. A 48-byte
			// palette puts its data at 41 to 88, its CRC at 89 and the IDAT type at 97.
			payloadSize += 12 + primaryData.length;
			paletteCrcOffset = 37 + primaryData.length + 4;
			if(secondaryData != null)
			{
				payloadSize += 12 + secondaryData.length;
				chunkDataOffset = paletteCrcOffset + 8;
				chunkCrcOffset = chunkDataOffset + secondaryData.length + 4;
				idatOffset = chunkCrcOffset + 8;
			}
			else
			{
				idatOffset = paletteCrcOffset + 8;
			}
		}
		else
		{
			idatOffset = 37;
		}
		int trailerStartOffset = idatOffset + inputLength;
		byte output[] = new byte[payloadSize];
		System.arraycopy(pngHeader, 0, output, 0, pngHeader.length);
		writeInt32BE(output, 16, width);
		writeInt32BE(output, 20, height);
		// Bytes 26 to 28 are left at zero for the remaining IHDR fields.
		output[24] = bitDepth;
		output[25] = colorType;
		// The CRC covers the chunk type and data, offsets 12 to 28, and is written at 29.
		writeCrc(output, 12, 29);
		if(primaryData != null)
		{
			writeInt32BE(output, 33, primaryData.length);
			writeInt32BE(output, 37, 0x504c5445);
			System.arraycopy(primaryData, 0, output, 41, primaryData.length);
			writeCrc(output, 37, paletteCrcOffset);
			if(secondaryData != null)
			{
				writeInt32BE(output, chunkDataOffset - 4, secondaryData.length);
				writeInt32BE(output, chunkDataOffset, 0x74524e53);
				System.arraycopy(secondaryData, 0, output, chunkDataOffset + 4, secondaryData.length);
				writeCrc(output, chunkDataOffset, chunkCrcOffset);
			}
		}
		// The last four input bytes are the stored CRC, so the declared length is four less than
		// the number of bytes copied.
		writeInt32BE(output, idatOffset - 4, inputLength - 4);
		writeInt32BE(output, idatOffset, 0x49444154);
		System.arraycopy(inputData, inputOffset, output, idatOffset + 4, inputLength);
		// The trailer goes right after the four CRC bytes that close the input.
		System.arraycopy(pngTrailer, 0, output, trailerStartOffset + 4, pngTrailer.length);
		Image result = null;
		boolean isValid = false;
		byte attempt = 0;
		// Decoding is tried at most twice; if both tries fail or throw, null is returned.
		do
		{
			if(isValid || attempt >= 2)
			{
				break;
			}
			try
			{
				if((result = Image.createImage(output, 0, output.length)) != null)
				{
					isValid = true;
				}
			}
			catch(Exception exception) { }
			attempt++;
		}
		while(true);
		return result;
	}

	private static int[] crcTable = null;

	/**
	 * Computes the CRC-32 of bytes from startOffset up to, but not including, endOffset and stores
	 * it big-endian at endOffset. The 256-entry table is built once, on first use, from the
	 * reflected polynomial 0xedb88320.
	 */
	private static void writeCrc(byte bytes[], int startOffset, int endOffset)
	{
		int workingByte;
		int count;

		byte data[] = bytes;
		int crc = -1;
		if(crcTable == null)
		{
			crcTable = new int[256];
			for(count = 0; count < 256; count++)
			{
				workingByte = count;
				for(int bitIndex = 0; bitIndex < 8; bitIndex++)
				{
					if((workingByte & 1) == 1)
					{
						workingByte = 0xedb88320 ^ workingByte >>> 1;
					}
					else
					{
						workingByte >>>= 1;
					}
				}
				crcTable[count] = workingByte;
			}
		}

		for(int i = startOffset; i < endOffset; i++)
		{
			// data[i] is sign-extended, but masking after the XOR keeps only the low eight bits,
			// which are unaffected.
			crc = crcTable[(crc ^ data[i]) & 0xff] ^ crc >>> 8;
		}

		// The register starts at all ones and is inverted at the end, as CRC-32 requires.
		writeInt32BE(bytes, endOffset, ~crc);
	}
	private static void writeInt32BE(byte bytes[], int offset, int value)
	{
		// Big-endian; whether the shift is signed does not matter because the byte cast keeps only
		// the low eight bits.
		bytes[offset++] = (byte)(value >> 24);
		bytes[offset++] = (byte)(value >>> 16);
		bytes[offset++] = (byte)(value >>> 8);
		bytes[offset] = (byte)value;
	}
	/**
	 * Linear scan that returns the first matching index, or -1 when there is none.
	 */
	public static int indexOf(int values[], int target)
	{
		int count = values.length;
		for(int i = 0; i < count; i++)
		{
			if(values[i] == target)
			{
				return i;
			}
		}
		return -1;
	}




	public static void swapElements(int values[], int idxA, int idxB)
	{
		if(idxA != idxB)
		{
			int temp = values[idxA];
			values[idxA] = values[idxB];
			values[idxB] = temp;
		}
	}

	/**
	 * Folds the vector into one octant, with both components made non-negative and swapped so dx
	 * is at most dy. The resulting ratio of 0 to 1 indexes the table. Bit 1 of quadrant marks a
	 * negative dx, bit 4 a negative dy and bit 2 a swap; each code picks a base angle and a sign.
	 */
	public static float atan2Degrees(float dx, float dy)
	{
		int quadrant = 0;
		if(dx < 0F)
		{
			dx = -dx;
			quadrant++;
		}
		if(dy < 0F)
		{
			dy = -dy;
			quadrant += 4;
		}
		if(dx > dy)
		{
			float temp = dx;
			dx = dy;
			dy = temp;
			quadrant += 2;
		}
		if(dy != 0F)
		{
			// The float-to-int cast truncates, so the index is the ratio times arcsinScale rounded
			// down.
			float angle = arcsinTable[(int)(dx / dy * (float)arcsinScale)];
			switch(quadrant)
			{
				case 5:
					return 90F + angle;

				case 4:
					return 90F - angle;

				case 3:
					return 180F + angle;

				case 0:
					return 270F + angle;

				case 1:
					return 270F - angle;

				case 7:
					return 180F - angle;

				case 2:
					return 360F - angle;
			}
			// Code 6, meaning negative dy and swapped components, falls through here and uses the
			// table value as it is.
			return angle;
		}
		else
		{
			// dy is zero only when both inputs are zero, which gives 0.
			return 0F;
		}
	}

	/**
	 * Unsigned shortest distance, from 0 to 180; 350 and 10 differ by 340, so 20 is returned.
	 */
	public static float angleDiff(float angleA, float angleB)
	{
		angleA = normalizeAngle(angleA);
		angleB = normalizeAngle(angleB);
		float diff;
		if((diff = Math.abs(angleA - angleB)) > 1.8E+002F)
		{
			return 3.6E+002F - diff;
		}
		else
		{
			return diff;
		}
	}

	/**
	 * Signed shortest turn from angleA to angleB. A = 350 and B = 10 give +20, A = 10 and B = 350
	 * give -20, and otherwise the result is B - A.
	 */
	public static float angleDelta(float angleA, float angleB)
	{
		angleA = normalizeAngle(angleA);
		angleB = normalizeAngle(angleB);
		float delta;
		if((delta = angleA - angleB) > 1.8E+002F)
		{
			return 3.6E+002F - delta;
		}
		if(delta < -1.8E+002F)
		{
			return -3.6E+002F - delta;
		}
		else
		{
			return -delta;
		}
	}

	/**
	 * When the gap exceeds 180 the plain average points the wrong way and is moved by 180. 350 and
	 * 10 give 360; the result is not wrapped and can be 360 or more.
	 */
	public static float angleMidpoint(float angleA, float angleB)
	{
		angleA = normalizeAngle(angleA);
		angleB = normalizeAngle(angleB);
		if(Math.abs(angleA - angleB) > 1.8E+002F)
		{
			return (angleA + angleB) / 2.0F + 1.8E+002F;
		}
		else
		{
			return (angleA + angleB) / 2.0F;
		}
	}

	/**
	 * Moves from angleA toward angleB along the shorter arc by fraction t. For 350, 10 and t = 0.5
	 * it returns 360; the result is not wrapped.
	 */
	public static float angleLerp(float angleA, float angleB, float t)
	{
		angleA = normalizeAngle(angleA);
		angleB = normalizeAngle(angleB);
		float diff;
		if((diff = Math.abs(angleA - angleB)) > 1.8E+002F)
		{
			if(angleA < angleB)
			{
				return angleA - (3.6E+002F - diff) * t;
			}
			else
			{
				return angleA + (3.6E+002F - diff) * t;
			}
		}
		if(angleA > angleB)
		{
			return angleA - diff * t;
		}
		else
		{
			return angleA + diff * t;
		}
	}

	/**
	 * Java's % keeps the sign of the dividend, so negatives are shifted up: -30 becomes 330 and
	 * 725 becomes 5.
	 */
	public static float normalizeAngle(float angle)
	{
		float wrapped;
		if((wrapped = angle % 3.6E+002F) < 0.0F)
		{
			wrapped += 3.6E+002F;
		}
		return wrapped;
	}

	/**
	 * An unsigned-short count followed by that many strings in readString format.
	 */
	private static String[] readStringArray(DataInputStream stream) throws IOException
	{
		String names[] = new String[stream.readUnsignedShort()];
		for(int i = 0; i < names.length; i++)
		{
			names[i] = readString(stream);
		}
		return names;
	}

	/**
	 * Replaces textsExtra with the strings of texts<index>.bin. Any failure, checked or not, is
	 * passed on as thrown.
	 */
	public static void loadTexts(int index)
	{
		try
		{
			DataInputStream dis = new DataInputStream(openResource("texts" + index + ".bin"));
			textsExtra = readStringArray(dis);
			dis.close();
			System.gc();
		}
		catch(Throwable t)
		{
			// rethrowUnchecked never returns; the throw only tells the compiler that this path
			// ends here.
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Ids below 35 come from textsFirst and the rest from textsExtra, shifted down; id 40 reads
	 * textsExtra[5], which needs loadTexts first.
	 */
	public static String getText(int textId)
	{
		if(textId < 35)
		{
			return textsFirst[textId];
		}
		else
		{
			return textsExtra[textId - 35];
		}
	}

	public static String[] wrapTextById(int textId, TextPainter font, int maxWidth)
	{
		return wrapText((String)getText(textId), font, maxWidth);
	}

	/**
	 * Each line starts as an estimated number of characters: maxWidth over the font scale, minus
	 * one. It then grows one character at a time while the measured width stays within maxWidth.
	 * Lines break between any two characters, not only at spaces. A null text gives null.
	 */
	public static String[] wrapText(String text, TextPainter font, int maxWidth)
	{
		if(text != null)
		{
			// With maxWidth 100 and scale 10 the estimate is 10, then 9 after the decrement below,
			// so each line starts with nine characters before measuring.
			int feetIndex = (int)((float)maxWidth / font.scale);
			Vector lines = new Vector();
			int lineStart = 0;
			feetIndex--;
			int len = text.length();
			StringBuffer ss = new StringBuffer();
			int wrapIndex;
			do
			{
				if((wrapIndex = Math.min(lineStart + feetIndex, len)) > lineStart)
				{
					String s = text.substring(lineStart, wrapIndex);
					// A chunk that reaches the end of the text is added without being measured.
					if(wrapIndex < len)
					{
						ss.append(s);
						int tempWidth;
						do
						{
							ss.append(text.charAt(wrapIndex++));
							tempWidth = font.getWidth(ss.toString());
						}
						while(wrapIndex < len && tempWidth <= maxWidth);
						// The last character appended pushed the line past maxWidth, so it is
						// removed and left to start the next line.
						if(tempWidth > maxWidth)
						{
							ss.deleteCharAt(ss.length() - 1);
							--wrapIndex;
						}
						s = ss.toString();
						ss.delete(0, ss.length());
					}
					lines.addElement(s);
				}
				lineStart = wrapIndex;
			}
			while(wrapIndex < len);

			String result[] = new String[lines.size()];
			for(int idx = 0; idx < result.length; idx++)
			{
				result[idx] = (String)lines.elementAt(idx);
			}

			return result;
		}
		else
		{
			return null;
		}
	}

	public static String fillPlaceholderTexts(int templateId, int valueId)
	{
		return fillPlaceholder((String)getText(templateId), (String)getText(valueId));
	}

	public static String fillPlaceholderById(int templateId, String value)
	{
		return fillPlaceholder((String)getText(templateId), value);
	}

	/**
	 * Replaces only the first placeholder character: "Score: @" with "10" gives "Score: 10". A
	 * null value, or a text without the marker, returns the text unchanged.
	 */
	public static String fillPlaceholder(String text, String value)
	{
		if(value != null)
		{
			text.length();
			int placeholderIndex;
			if((placeholderIndex = text.indexOf(placeholderChar)) >= 0)
			{
				StringBuffer sb = new StringBuffer();
				sb.append(text.substring(0, placeholderIndex));
				sb.append(value);
				sb.append(text.substring(placeholderIndex + 1));
				return sb.toString();
			}
		}
		return text;
	}

	/**
	 * Returns null only when both arguments are null.
	 */
	public static String concatNonNull(String first, String second)
	{
		if(first == null)
		{
			return second;
		}
		if(second == null)
		{
			return first;
		}
		else
		{
			return first.concat(second);
		}
	}

	/**
	 * One unsigned length byte, then that many two-byte big-endian chars, so at most 255
	 * characters.
	 */
	public static String readString(DataInputStream stream) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		int length = stream.readUnsignedByte();
		for(int i = 0; i < length; i++)
		{
			sb.append(stream.readChar());
		}

		return sb.toString();
	}

	/**
	 * Writes the format readString reads: one length byte, then two bytes per char. Texts up to
	 * 255 characters read back intact.
	 */
	public static void writeString(String text, DataOutputStream stream) throws IOException
	{
		stream.writeByte(text.length());
		stream.writeChars(text);
	}

	public static int reverseBytes(int value)
	{
		return value >>> 24 << 8 >>> 8 << 24 | value >>> 16 << 8 >>> 8 << 16 | value >>> 8 << 8 >>> 8 << 8 | value << 8 >>> 8;
	}

	/**
	 * Sums the per-channel differences weighted by 20 and the difference of the channel averages
	 * weighted by 30; alpha is ignored. Black against white gives 3 * 255 * 20 + 255 * 30 = 22950.
	 */
	public static int colordistance(int color1, int color2)
	{
		int r1 = color1 >> 16 & 0xff;
		int g1 = color1 >> 8 & 0xff;
		int b1 = color1 & 0xff;
		int gray1 = (r1 + g1 + b1) / 3;
		int r2 = color2 >> 16 & 0xff;
		int g2 = color2 >> 8 & 0xff;
		int b2 = color2 & 0xff;
		int gray2 = (r2 + g2 + b2) / 3;
		int distance = Math.abs(r2 - r1) * 20 + Math.abs(g2 - g1) * 20 + Math.abs(b2 - b1) * 20 + Math.abs(gray2 - gray1) * 30;
		return distance;
	}

	/**
	 * Takes the truncated mean of each channel and leaves alpha at zero. The array must be
	 * non-empty, since each sum is divided by its length.
	 */
	public static int averageColor(int colors[])
	{
		int sr = 0;
		int sg = 0;
		int sb = 0;
		int length = colors.length;
		for(int i = 0; i < length; i++)
		{
			int c = colors[i];
			sr += c >> 16 & 0xff;
			sg += c >> 8 & 0xff;
			sb += c & 0xff;
		}
		return sr / length << 16 | sg / length << 8 | sb / length;
	}

	/**
	 * Composites color1 over color2 by their alpha bytes. An opaque color1 wins outright, a fully
	 * transparent color1 yields color2, and a fully transparent color2 yields color1.
	 */
	public static int blendColors(int color1, int color2)
	{
		switch(color1 & 0xff000000)
		{
			case -16777216:
				return color1;

			case 0:
				return color2;

			default:
				switch(color2 & 0xff000000)
				{
					case -16777216:
						// Red and blue are weighted together in one int and green separately; the
						// shift right by 8 divides by 256. 0x80FF0000 over 0xFF0000FF gives
						// 0xFF7F007E.
						int alphaMain = color1 >>> 24;
						int alphaSub = 255 - alphaMain;
						return 0xff000000 | ((color1 & 0xff00ff) * alphaMain + (color2 & 0xff00ff) * alphaSub & 0xff00ff00 | (color1 & 0xff00) * alphaMain + (color2 & 0xff00) * alphaSub & 0xff0000) >> 8;

					case 0:
						return color1;

					default:
						// Both colors are partly transparent: color2's weight is its alpha scaled
						// by what color1 leaves. Each channel is the weighted mean divided by the
						// summed alpha a.
						int a1 = color1 >>> 24;
						int a2 = (255 - a1) * (color2 >>> 24) >> 8;
						int a = a1 + a2;
						return a << 24 | ((color1 >>> 16 & 0xff) * a1 + (color2 >>> 16 & 0xff) * a2) / a << 16 | ((color1 & 0xff00) * a1 + (color2 & 0xff00) * a2) / a & 0xff00 | ((color1 & 0xff) * a1 + (color2 & 0xff) * a2) / a;
				}
		}
	}

	/**
	 * Draws a multi-stop gradient onto a Graphics or a ClipCanvas. A stop whose upperWeights entry is 1
	 * has its position in lowerWeights given in 1/1024 of the gradient length.
	 */
	public static void drawGradient(Object target, int x, int y, int width, int height, int colorStops[], int upperWeights[], int lowerWeights[], boolean vertical)
	{
		int rangeStart = 0;
		// A Graphics target is drawn one line at a time with drawRGB from a reused scanline
		// buffer. Any other target is cast to ClipCanvas and drawn with fillRect.
		boolean isGraphics = target instanceof Graphics;
		Graphics g = null;
		ClipCanvas clip = null;
		int rgbScanline[] = null;
		int iterSteps;
		int iterLength;
		// vertical steps down the rows, drawing lines as wide as the area; otherwise it steps
		// across the columns, drawing lines as tall as the area.
		if(vertical)
		{
			iterSteps = height;
			iterLength = width;
		}
		else
		{
			iterSteps = width;
			iterLength = height;
		}
		if(isGraphics)
		{
			g = (Graphics)target;
			// The Graphics clip is reset to the full 240x320 area, so any clip the caller set is
			// lost.
			resetClip(g);
			rgbScanline = new int[iterLength];
		}
		else
		{
			clip = (ClipCanvas)target;
			clip.setClip(x, y, width, height);
		}
		// Starting from the first stop's own color makes the span before the first stop position a
		// solid band.
		int currentColor = colorStops[0];
		for(int stop = 0; stop < colorStops.length; stop++)
		{
			int nextColor = colorStops[stop];
			// When upperWeights is not 1 the stop position is taken as an absolute line count.
			int rangeEnd = lowerWeights[stop];
			if(upperWeights[stop] == 1)
			{
				// Rounds to the nearest line: position 256 over 200 steps gives (51200 + 512) >>
				// 10 = 50.
				rangeEnd = lowerWeights[stop] * iterSteps + 512 >> 10;
			}
			int rangeLength;
			if((rangeLength = rangeEnd - rangeStart) > 0)
			{
				// Channels are kept as fixed point with 10 fractional bits. Adding 512 makes the
				// later shift right by 10 round to nearest, and each integer step moves a channel
				// by the truncated delta.
				int a = currentColor >>> 24 << 10;
				int deltaA = ((nextColor >>> 24 << 10) - a) / rangeLength;
				a += 512;
				int r = (currentColor >>> 16 & 0xff) << 10;
				int green = (currentColor >>> 8 & 0xff) << 10;
				int blue = (currentColor & 0xff) << 10;
				int deltaR = (((nextColor >>> 16 & 0xff) << 10) - r) / rangeLength;
				int deltaG = (((nextColor >>> 8 & 0xff) << 10) - green) / rangeLength;
				int deltaB = (((nextColor & 0xff) << 10) - blue) / rangeLength;
				r += 512;
				green += 512;
				blue += 512;
				for(; rangeStart < rangeEnd; rangeStart++)
				{
					int lineColor = a >> 10 << 24 | r >> 10 << 16 | green >> 10 << 8 | blue >> 10;
					a += deltaA;
					r += deltaR;
					green += deltaG;
					blue += deltaB;
					if(isGraphics)
					{
						fillArray(lineColor, rgbScanline, 0, iterLength);
						if(vertical)
						{
							// processAlpha is true, so the alpha bytes of the gradient blend with
							// what is already drawn.
							g.drawRGB(rgbScanline, 0, width, x, y + rangeStart, width, 1, true);
						}
						else
						{
							g.drawRGB(rgbScanline, 0, 1, x + rangeStart, y, 1, height, true);
						}
					}
					else
					{
						clip.setColor(lineColor);
						if(vertical)
						{
							clip.fillRect(x, y + rangeStart, width, 1);
						}
						else
						{
							clip.fillRect(x + rangeStart, y, 1, height);
						}
					}
				}

			}
			// Spans of zero or negative length draw nothing but still move the start and the
			// current color on.
			rangeStart = rangeEnd;
			currentColor = nextColor;
		}

	}

	public static void drawDefaultGradient(Object target, int x, int y, int width, int height)
	{
		// The middle stops have the same RGB as the outer ones but are opaque, so the band fades
		// in, stays solid and fades out. At a width of 240 the stops fall at 0, 60, 180 and 240.
		int colorStops[] =
		{
			0xefefef,
			-1052689,
			-1052689,
			0xefefef
		};
		int upperWeights[] =
		{
			1,
			1,
			1,
			1
		};
		int lowerWeights[] =
		{
			0,
			256,
			768,
			1024
		};
		drawGradient(target, x, y, width, height, colorStops, upperWeights, lowerWeights, false);
	}


	/**
	 * Fills up to eight slots, then keeps doubling the filled prefix with arraycopy. Length 20
	 * fills 8, copies to reach 16, then copies the remaining 4. The copies start at index 0, so
	 * callers pass position 0, as drawGradient does.
	 */
	public static void fillArray(int fillValue, int elements[], int position, int length)
	{
		int filled;

		if(length < 8)
		{
			filled = length;
		}
		else
		{
			filled = 8;
		}


		for(int currentPos = position; currentPos < filled; currentPos++)
		{
			elements[currentPos] = fillValue;
		}


		if(length > 8)
		{
			for(; filled + filled <= length; filled += filled)
			{
				System.arraycopy(elements, 0, elements, filled, filled);
			}

			int remaining;
			if((remaining = length - filled) > 0)
			{
				System.arraycopy(elements, 0, elements, filled, remaining);
			}
		}


	}


	/**
	 * Opens, creating if absent, the named store and wraps a copy of its first enumerated record
	 * in a stream. It returns null when the store is empty or anything fails; the return inside
	 * finally discards any exception.
	 */
	public static DataInputStream readRecordStream(String recordName)
	{
			RecordStore store = null;
			ByteArrayInputStream bais = null;
			DataInputStream stream = null;
			RecordEnumeration re;

			try
			{
				store = RecordStore.openRecordStore(recordName, true);

				if ( store.getNumRecords() > 0 &&
					(re = store.enumerateRecords(null, null, false)).hasNextElement() )
				{
					int rID = re.nextRecordId();
					bais = new ByteArrayInputStream(store.getRecord( rID ));
					stream = new DataInputStream(bais);
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (bais != null )
				{
					try
					{
						// Closing the byte-array stream does not stop the returned stream from
						// reading the bytes already copied from the record.
						bais.close();
					}
					catch (IOException ioe)
					{ }
				}

				if (store != null)
				{
					try
					{
						store.closeRecordStore();
					}
					catch (RecordStoreException e)
					{ }
				}

				System.gc();
				return stream;
			}
	}

	/**
	 * Adds the record to an empty store, or else overwrites the first enumerated record, matching
	 * the record that readRecordStream reads back. Any failure gives false.
	 */
	public static boolean saveRecord(String recordName, byte[] record)
	{
			RecordStore store = null;
			RecordEnumeration re;

			try
			{
				store = RecordStore.openRecordStore(recordName, true);

				if ( store.getNumRecords() == 0 )
				{
					store.addRecord( record, 0, record.length);
				}
				else if ( (re = store.enumerateRecords(null, null, false)).hasNextElement() )
				{
					store.setRecord( re.nextRecordId(), record, 0, record.length );
				}
			}
			catch (RecordStoreException e)
			{
				return false;
			}
			catch (Throwable e)
			{
				return false;
			}
			finally
			{
				if (store != null)
				{
					try
					{
						store.closeRecordStore();
					}
					catch (RecordStoreException e)
					{ }
				}
			}

			return true;
	}

	/**
	 * Copies the region into an ARGB array and builds a new image with alpha processing enabled.
	 */
	public static Image cropImage(Image img, int x, int y, int width,int height)
	{
		int[] data = new int[width*height];
		img.getRGB(data,0 ,width,x ,y,width,height);
		return Image.createRGBImage(data, width, height, true);
	}

	/**
	 * Bounds of (10, 20, 100, 50) give right 110 and bottom 70, with float copies of all six
	 * values.
	 */
	public static void setClipRect(int xRect, int yRect, int widthRect, int heightRect)
	{
		clipX = xRect;
		clipY = yRect;
		clipWidth = widthRect;
		clipHeight = heightRect;
		clipRight = clipX + clipWidth;
		clipBottom = clipY + clipHeight;
		clipXf = clipX;
		clipYf = clipY;
		clipWidthf = clipWidth;
		clipHeightf = clipHeight;
		clipRightf = clipRight;
		clipBottomf = clipBottom;
	}

	public static void setClipRectFromBounds(Rect bounds)
	{
		// The Rect edges become a width and height: left 10 and right 110 give width 100.
		setClipRect(bounds.left, bounds.top, bounds.right - bounds.left, bounds.bottom - bounds.top);
	}
	/**
	 * Applies the stored rectangle to gfx, which must be non-null.
	 */
	public static void applyClip()
	{
		gfx.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static void resetClip(Graphics graphicsContext)
	{
		graphicsContext.setClip(0, 0, 240, 320);
	}
	/**
	 * An 80 ms vibration; failures are ignored, and midlet.app must already be set.
	 */
	public static void vibrate2()
	{
		try
		{
			Display.getDisplay(midlet.app).vibrate(80);
		}
		catch(Exception exception) { }
	}

	/**
	 * Drops the shared context references and passes the same release on to TileMesh.
	 */
	public static void releaseGraphicsResources()
	{
		gfx = null;
		directGraphics = null;
		graphics3D = null;
		TileMesh.releaseGraphicsResources();
	}

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		// Because of erasure the cast is unchecked. The call site infers T as an unchecked type,
		// so checked exceptions escape without a throws clause, and the method never returns
		// normally.
		throw (T) thrown;
	}
}
