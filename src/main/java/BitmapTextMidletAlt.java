/*
 * Provides static state and helpers for one MIDlet built on FrameSet and GameView: bitmap-font
 * drawing and measuring, wrapping to a pixel width, ';'-separated text entries from /t44.hex or
 * textPath, a name-and-id registry of FrameSets, CRC-32, and a saved record in store rms_datc.
 * initialize loads the font and derives charIndex from text entry 20, and every text routine
 * depends on that mapping. The first startOrResume builds the GameView, loads progress, score and
 * unlockedLevels, and starts the view. saveProgress clamps unlockedLevels and rewrites the record.
 * Every field is static and shared by all callers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class BitmapTextMidletAlt extends MIDlet
{	
	public static final byte[] pngBytes;
	
	/**
	 * Indexed by 7-bit character code and holding the font frame for that character; codes missing
	 * from the glyph entry stay at frame 0.
	 */
	private static byte[] charIndex;

	/**
	 * Added between neighbouring glyphs in drawText; -1 pulls each following glyph one pixel
	 * closer.
	 */
	private static int letterSpacing;
    
    /**
     * Shared flag between fitLine, which sets it on a newline cut, and wrapInto, which then skips
     * the '\n'.
     */
    private static boolean cutAtNewline;
    
    /**
     * Parallel with resources and resourceNames: entry j of each describes the same registered
     * FrameSet.
     */
    public static int[] resourceIds;
    
    public static int score;
    
    public static FrameSet[] resources;
    
    public static String textPath;
    
    public static int packCount;
         
    public static int progress;
    
    public static MIDlet midlet;
    
    public static String[] resourceNames;
    
    public static GameView screen;
    
    public static boolean paused;
    
    public static FrameSet font;
    
    private static Random random;
    
    /**
     * 0 marks a size not yet read, and a size of 0 is re-read on every call.
     */
    private static int cachedHeight;
    
    private static int cachedWidth;
    
    private static boolean firstStart;

    /**
     * Third int of the saved record, kept within [progress, GameView.levelCount + 1] when saving.
     */
    public static int unlockedLevels;
    
    private static int spaceWidth;
    
	public BitmapTextMidletAlt()
	{
		initialize(this);
	}

    /**
     * Standard table-driven CRC-32 (reflected polynomial 0xEDB88320) over the half-open range
     * abyte0[i1..i2), with the table rebuilt on each call. For i1 >= i2 the register is never
     * changed, so the result is 0xFFFFFFFF ^ 0xFFFFFFFF = 0.
     */
    public static final int crc32(int i1, int i2, byte abyte0[])
    {
        long al[] = new long[256];
        int j = 0;
        do
        {
            if (j >= 256)
            {
                break;
            }
            long l1 = j;
            for (int k = 7; k >= 0; k--)
            {
                boolean flag = (l1 & 1L) == 1L;
                l1 >>= 1;
                if (flag)
                {
                    l1 ^= 0xedb88320L;
                }
            }

            al[j] = l1;
            j++;
        } while (true);
        long l2;
        for (l2 = 0xffffffffL; i1 < i2; i1++)
        {
            // Masking with 255 after the XOR discards the sign extension of negative bytes, so the
            // table index stays within 0 to 255.
            l2 = l2 >> 8 ^ al[(int)((l2 ^ abyte0[i1]) & 255L)];
        }

        return (int)(l2 ^ 0xffffffffL);
    }

    /**
     * Copies the lines that wrapInto builds into an array, each fitting i pixels as drawText
     * measures it.
     */
    public static final String[] wrapText(String s, int i)
    {
        Vector vector = wrapInto(new Vector(), s, i);
        String as[] = new String[vector.size()];
        for (int j = 0; j < as.length; j++)
        {
            as[j] = (String)vector.elementAt(j);
        }

        return as;
    }

    /**
     * Walks s in windows of at most 30 characters after skipping leading spaces, lets fitLine
     * shorten each window to width i, and appends the trimmed result. offset moves by the
     * untrimmed length, plus one after a newline cut: for x\ny, offset goes from 0 to 2 and the
     * next window is y.
     */
    private static Vector wrapInto(Vector vector, String s, int i)
    {        
        int offset = 0;
        while (true)
        {
            if (offset < s.length() && s.charAt(offset) == ' ')
            {
                offset++;
                continue;
            }

            int j = Math.min(s.length(), offset + 30);
        	// Cleared before each call: fitLine sets cutAtNewline only when it cut at a newline.
        	cutAtNewline = false;
            String s1 = fitLine(new String(s.substring(offset, j)), i);
            offset += cutAtNewline ? 1 : 0;
            offset += s1.length();
        	vector.addElement(s1.trim());
        	// The check comes after the append, so an empty s still yields one empty line.
        	if (offset >= s.length())
        		return vector;
        }
    }

    /**
     * Stops the view, shows null and calls notifyDestroyed, in that order.
     */
    public static final void exit()
    {
        if (screen != null)
            screen.stop();
        screen = null;
        Display.getDisplay(midlet).setCurrent(screen);
        midlet.notifyDestroyed();
    }

    public static final void clearResources()
    {
        resources = new FrameSet[0];
        resourceNames = new String[0];
        resourceIds = new int[0];
        System.gc();
    }

    /**
     * Linear search that skips entries whose id differs before comparing names; returns null if no
     * entry has both id i and name s.
     */
    public static final FrameSet findResource(String s, int i)
    {
        for (int j = 0; j < resourceNames.length; j++)
        {
            if (i != resourceIds[j])
                continue;
            if (0 == s.compareTo(resourceNames[j]))
                return resources[j];
        }

        return null;
    }

    /**
     * Falls back to i when the application property is absent, empty or fails Integer.parseInt.
     */
    private static int getIntProperty(String s, int i)
    {
        try
        {
            String s1 = midlet.getAppProperty(s);
            if (s1 == null || s1.length() <= 0)
            {
                return i;
            } else
            {
                return Integer.parseInt(s1);
            }
        }
        catch (Exception e)
        {
            return i;
        }
    }

    /**
     * Result is in 0..3 on every call.
     */
    public static final int randomFour(int i)
    {
        return Math.abs(random.nextInt()) % 4;
    }

    /**
     * The property value wins over the view height, and screen must be set whenever this runs with
     * an empty cache.
     */
    public static final int screenHeight()
    {
        if (cachedHeight == 0)
            cachedHeight = getIntProperty("Device-Display-Height", screen.getHeight());
        return cachedHeight;
    }

    public static final int screenWidth()
    {
        if (cachedWidth == 0)
            cachedWidth = getIntProperty("Device-Display-Width", screen.getWidth());
        return cachedWidth;
    }

    /**
     * Resizes the registry to i + 1 slots, keeping entries 0 to i - 1; the new last slot starts as
     * null, null and 0. Requires i no larger than the current arrays.
     */
    public static final void resizeResources(int i)
    {
        FrameSet[] aimage = new FrameSet[i + 1];
        String[] as = new String[i + 1];
        System.arraycopy(resourceNames, 0, as, 0, i);
        System.arraycopy(resources, 0, aimage, 0, i);
        int ai[] = new int[i + 1];
        System.arraycopy(resourceIds, 0, ai, 0, i);
        resourceNames = as;
        resources = aimage;
        resourceIds = ai;
    }

    /**
     * Loads the font and numbers the characters of text entry 20 in order, so the character at
     * position k draws font frame k; for an entry XY, X maps to 0 and Y to 1.
     */
    public static final void initialize(MIDlet midlet1)
    {
        midlet = midlet1;
        font = FrameSet.load("/k13.hex");
        String s = readText(20);
        for (int i = 0; i < s.length(); i++)
        {
            byte byte0 = (byte) s.charAt(i);
            charIndex[byte0] = (byte) i;
        }

    }

    /**
     * With a null canvas only the width is computed. Otherwise each non-space byte draws its frame
     * and advances by frameX plus the frame width, with letterSpacing between glyphs, and a space
     * advances spaceWidth. For glyphs 3 and 3 wide with zero frameX, the text draws 3 - 1 + 3 = 5
     * pixels wide.
     */
    public static final int drawText(Graphics canvas, String s, int x, int y)
    {
        byte abyte0[] = s.getBytes();
        int k = x;
        // x == 10000 centres the text horizontally
        if (x == 10000)
            k = (screenWidth() - drawText(null, s, 0, 0)) >> 1;
        x = k;
        for (int i = 0; i < abyte0.length; i++)
            if (abyte0[i] != 32)
            {
                byte byte0 = charIndex[abyte0[i]];
                if (canvas!= null)
                	font.drawFrame(canvas, byte0, x, y);
                x += font.frameX[byte0];
                x += font.frames[byte0].getWidth();
                if (i + 1 < abyte0.length)
                    x += letterSpacing;
            } else
            {
                x += spaceWidth;
            }

        return x - k;
    }

    /**
     * The leading byte times three gives the payload size, and a leading 0 stands for 768 bytes.
     * null is returned on any exception, which includes a resource that cannot be found.
     */
    private static byte[] readResourceBytes(String s, boolean flag)
    {
        try
        {
            InputStream inputstream = midlet.getClass().getResourceAsStream(s);
            int i = inputstream.read();
            if ((i *= 3) == 0)
                i = 768;
            byte abyte0[] = new byte[i];
            FrameSet.readFully(inputstream, abyte0);
            inputstream.close();
            return abyte0;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static final byte[] loadResource(String s)
    {
        return readResourceBytes(s, true);
    }

    /**
     * Opens the store without creating it and returns its first enumerated record; a missing or
     * empty store yields an empty array, which makes the later readInt calls in startOrResume
     * fail.
     */
    private static byte[] readRecord(String s)
    {
        byte abyte0[] = new byte[0];
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(s, false);
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
            if (recordenumeration.hasNextElement())
                abyte0 = recordstore.getRecord(recordenumeration.nextRecordId());
            recordstore.closeRecordStore();
        }
        catch (Exception e) { }
        return abyte0;
    }

    /**
     * The leading byte is the payload length, so at most 255 bytes are returned; null on failure.
     */
    public static final byte[] loadInitialData()
    {
        try
        {
            InputStream inputstream = midlet.getClass().getResourceAsStream("/k45.hex");
            byte abyte0[] = new byte[inputstream.read()];
            FrameSet.readFully(inputstream, abyte0);
            inputstream.close();
            return abyte0;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // Returns the i-th ';'-separated entry of the resource
    public static final String readLine(int i, String s)
    {
        // i counts down at each ';', bytes are collected only while it is 0, and the next ';' ends
        // the read; '\r' bytes are skipped. Entry 2 of p;q;rs is rs. Past the last entry the
        // result is empty, and a missing resource gives null.
        try
        {
            InputStream inputstream = midlet.getClass().getResourceAsStream(s);
            String s1 = new String("");
            do
            {
                int j = inputstream.read();
                if (j < 0)
                    break;
                if (j == ';')
                {
                    if (--i < 0)
                        break;
                    continue;
                }
                if (i == 0 && j != '\r')
                {
                    s1 = new StringBuffer().append(s1).append((char)j).toString();
                }
            } while (true);
            inputstream.close();
            System.gc();
            return s1;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static final String readText(int i)
    {
        // /t44.hex is used whenever textPath is null.
        return readLine(i, textPath == null ? "/t44.hex" : textPath);
    }

    /**
     * A '\n' cut comes first. Then, while the text is wider than i, characters are removed from
     * the end until it ends in a space, shrinks to one character, or has no space beyond index 0.
     * A single long word therefore loses one character per measurement, while text with spaces
     * backs up to the last word boundary.
     */
    private static String fitLine(String s, int i)
    {
        int j = s.indexOf("\n");
        if (j >= 0)
        {
        	cutAtNewline = true;
            s = s.substring(0, j);
        }
        while (drawText(null, s, 0, 0) > i)
        {
        	do
        	{
        		// Trimming for width clears the newline flag, since the cut '\n' is no longer
        		// right after the kept text.
        		cutAtNewline = false;
        		s = s.substring(0, s.length() - 1);
        	} while(!s.endsWith(" ") && s.length() > 1 && s.indexOf(" ")>0);
        }

        return s;
    }

    /**
     * Writes progress, score and unlockedLevels as one 12-byte record after deleting store
     * rms_datc, so the new record replaces the old one; exceptions are swallowed.
     */
    public static final void saveProgress()
    {
    	// Keeps unlockedLevels between progress and levelCount + 1.
    	unlockedLevels = Math.max(unlockedLevels, progress);
    	// For progress 5, unlockedLevels 7 and levelCount 4, max keeps 7 and min lowers it to 5.
    	unlockedLevels = Math.min(unlockedLevels, GameView.levelCount + 1);
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeInt(progress);
            dataoutputstream.writeInt(score);
            dataoutputstream.writeInt(unlockedLevels);
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            String s = "rms_datc";
            try
            {
                RecordStore.deleteRecordStore(s);
            }
            catch (Exception e) { }
            try
            {
                RecordStore recordstore = RecordStore.openRecordStore(s, true);
                recordstore.addRecord(abyte0, 0, abyte0.length);
                recordstore.closeRecordStore();
            }
            catch (Exception e) { }
        }
        catch (Exception e) { }
    }

    public static final void markPaused()
    {
        paused = true;
    }

    /**
     * Only the first call creates and starts the GameView and loads the save; every later call
     * just sets paused.
     */
    public static final void startOrResume()
    {
        if (firstStart)
        {
            firstStart = false;
            screen = new GameView(1);
            try
            {
                // A missing record gives an empty stream, so the first readInt throws and the
                // defaults below apply.
                DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(readRecord("rms_datc")));
                progress = datainputstream.readInt();
                score = datainputstream.readInt();
                unlockedLevels = datainputstream.readInt();
            }
            catch (Exception e)
            {
                progress = 1;
                score = 0;
                unlockedLevels = 1;
            }
            screen.start();
            Display.getDisplay(midlet).setCurrent(screen);
        } else
        {
            markPaused();
        }
    }

    protected final void destroyApp(boolean flag)
    {
        exit();
    }

    protected final void pauseApp()
    {
        paused = true;
    }

    protected final void startApp()
    {
        startOrResume();
    }

    /**
     * Defaults for a new game and empty caches, applied once when the class loads.
     */
    static 
    {   
    	letterSpacing = -1;
    	random = new Random();
    	packCount = 1;
    	textPath = null; 
    	progress = 1;
    	score = 0;
    	unlockedLevels = 1;
    	charIndex = new byte[128];
    	
    	// PNG signature and chunk tags
    	pngBytes = new byte [] {
                (byte)  -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 
                13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 
                0, 0, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, 
                -26, -40, 102, 73, 68, 65, 84, 
                120, -38, 1, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 
                96, -126, 0, 0, 0, 0, 80, 76, 84, 69};
    	
        resourceNames = new String[0];

        resources = new FrameSet[0];

        resourceIds = new int[0];

        paused = false;

        cachedWidth = 0;

        cachedHeight = 0;

        firstStart = true;

        spaceWidth = 6;
    }
}
