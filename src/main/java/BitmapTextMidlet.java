/*
 * Holds one MIDlet's shared static state and helpers: a bitmap-font text renderer, ';'-separated
 * text entries read from resources, a registry of loaded sprites kept in three parallel arrays, a
 * CRC-32 routine, and a saved record of progress, score and unlocked levels. The constructor calls
 * initialize, which loads the font and builds charIndex from text entry 20. drawText maps each
 * byte through charIndex to a font frame, and wrapText measures with drawText to split strings
 * into lines of a given pixel width. The first startOrResume restores the saved record and starts
 * the GameCanvas, and saveProgress writes the record back.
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

public final class BitmapTextMidlet extends MIDlet
{	
	public static final byte[] pngBytes;
	
	/**
	 * Maps a 7-bit character code to the font frame that draws it; initialize fills it, and codes
	 * absent from the glyph string stay 0.
	 */
	private static byte[] charIndex;

	/**
	 * Pixels added between consecutive glyphs; the static block sets -1, so each glyph starts one
	 * pixel earlier than its neighbour's width alone would give.
	 */
	private static int letterSpacing;
    
    /**
     * Set by fitLine when it cut a line at a '\n' and read by wrapInto to step over that newline.
     */
    private static boolean cutAtNewline;
    
    /**
     * resourceIds, resources and resourceNames are parallel arrays: entry j is the sprite stored
     * under name resourceNames[j] and id resourceIds[j], and clearResources and resizeResources
     * keep their lengths equal.
     */
    public static int[] resourceIds;
    
    public static int score;
    
    public static Sprite[] resources;
    
    /**
     * Resource that readText reads from; null selects the default path.
     */
    public static String textPath;
    
    public static int packCount;
         
    /**
     * Written as the first int of the saved record, and the lower bound for unlockedLevels in
     * saveProgress.
     */
    public static int progress;
    
    public static MIDlet midlet;
    
    public static String[] resourceNames;
    
    public static GameCanvas screen;
    
    public static boolean paused;
    
    public static Sprite font;
    
    private static Random random;
    
    /**
     * Cached display size; 0 means not read yet, so a size that comes back as 0 is queried again
     * on the next call.
     */
    private static int cachedHeight;
    
    private static int cachedWidth;
    
    /**
     * True until the first startOrResume, which creates the screen and loads the save.
     */
    private static boolean firstStart;

    public static int unlockedLevels;
    
    /**
     * Horizontal advance in pixels for a space, which drawText uses instead of drawing a glyph.
     */
    private static int spaceWidth;
    
	public BitmapTextMidlet()
	{
		initialize(this);
	}

    /**
     * Computes the standard reflected CRC-32 (polynomial 0xEDB88320, initial value and final XOR
     * 0xFFFFFFFF) over abyte0[i1] up to but not including abyte0[i2], rebuilding the 256-entry
     * table on every call. An empty range (i1 >= i2) returns 0, because the register stays
     * 0xFFFFFFFF and the final XOR clears it.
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
            // XOR with the signed byte sign-extends it, but the mask keeps only the low eight
            // bits, so negative bytes still pick the right table entry.
            l2 = l2 >> 8 ^ al[(int)((l2 ^ abyte0[i1]) & 255L)];
        }

        return (int)(l2 ^ 0xffffffffL);
    }

    /**
     * Splits s into lines no wider than i pixels as measured by drawText; an empty s gives one
     * empty line.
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
     * Each pass skips leading spaces and gives fitLine a window of at most 30 characters. It then
     * advances offset by the kept length, plus one when the cut was at a '\n', so that newline is
     * not carried into the next line. For ab\ncd the first window is cut to ab, offset becomes 3,
     * and the next window starts at cd.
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

            // The 30-character window caps every line at 30 characters, even when width i would
            // allow more.
            int j = Math.min(s.length(), offset + 30);
        	// fitLine sets cutAtNewline only when it cut at a '\n', so it is cleared before each
        	// call.
        	cutAtNewline = false;
            String s1 = fitLine(new String(s.substring(offset, j)), i);
            offset += cutAtNewline ? 1 : 0;
            // The untrimmed length is used, so a trailing space kept by fitLine is consumed here
            // and does not begin the next line.
            offset += s1.length();
        	vector.addElement(s1.trim());
        	if (offset >= s.length())
        		return vector;
        }
    }

    /**
     * screen is nulled before setCurrent, so the display is handed null before notifyDestroyed
     * ends the MIDlet.
     */
    public static final void exit()
    {
        if (screen != null)
            screen.stopThread();
        screen = null;
        Display.getDisplay(midlet).setCurrent(screen);
        midlet.notifyDestroyed();
    }

    public static final void clearResources()
    {
        resources = new Sprite[0];
        resourceNames = new String[0];
        resourceIds = new int[0];
        System.gc();
    }

    /**
     * Compares the id first and the name only on an id match, and returns the first entry matching
     * both; null when none does.
     */
    public static final Sprite findResource(String s, int i)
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
     * Reads an application (JAD or manifest) property as an int, falling back to i when it is
     * missing, empty or not a valid integer.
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
     * For positive i the result lies in [0, i); i of 0 returns 0 instead of dividing by zero.
     */
    public static final int randomInt(int i)
    {
    	if(i == 0)
    		return 0;
        return Math.abs(random.nextInt()) % i;
    }

    /**
     * A Device-Display-Height property overrides the canvas height; screen must exist on any call
     * made while the cache is 0.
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
     * Grows the three registry arrays to i + 1 entries by copying the first i, leaving slot i
     * empty (null name and sprite, id 0) for the caller to fill. i must not exceed the current
     * length, and entries from index i onward are dropped.
     */
    public static final void resizeResources(int i)
    {
        Sprite[] aimage = new Sprite[i + 1];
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
     * The k-th character of text entry 20 is mapped to font frame k: for an entry AB,
     * charIndex['A'] becomes 0 and charIndex['B'] becomes 1.
     */
    public static final void initialize(MIDlet midlet1)
    {
        midlet = midlet1;
        font = Sprite.get("/k13.hex");
        String s = readText(20);
        for (int i = 0; i < s.length(); i++)
        {
            byte byte0 = (byte) s.charAt(i);
            // A character listed twice keeps its last position.
            charIndex[byte0] = (byte) i;
        }

    }

    /**
     * Draws s at (x, y) and returns its width in pixels; a null canvas only measures. A glyph
     * advances by its frame x offset plus frame width, with letterSpacing added after every glyph
     * except the last, and a space advances by spaceWidth. Two glyphs 5 and 4 wide with zero
     * offsets and a space between them measure 5 - 1 + 6 + 4 = 14.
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
                	font.draw(canvas, byte0, x, y);
                x += font.xOffsets[byte0];
                x += font.frames[byte0].getWidth();
                if (i + 1 < abyte0.length)
                    x += letterSpacing;
            } else
            {
                x += spaceWidth;
            }

        // Subtracting the start k gives the width, so the centred case also returns a width and
        // not an end position.
        return x - k;
    }

    /**
     * The first byte gives the payload length in units of three bytes, with 0 meaning 256 units
     * (768 bytes), and that many bytes follow. Any failure, including a missing resource whose
     * stream is null, returns null.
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
            Sprite.readFully(inputstream, abyte0);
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
     * openRecordStore is called with createIfNecessary false, so reading never creates a store; a
     * missing or empty store, or any error, yields an empty array.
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
     * /k45.hex holds one length byte (0 to 255) followed by that many bytes; any failure returns
     * null.
     */
    public static final byte[] loadInitialData()
    {
        try
        {
            InputStream inputstream = midlet.getClass().getResourceAsStream("/k45.hex");
            byte abyte0[] = new byte[inputstream.read()];
            Sprite.readFully(inputstream, abyte0);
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
        // Counts ';' separators while streaming bytes. Bytes are kept only while the counter is 0,
        // the ';' that takes it below 0 ends the read, and '\r' is dropped. For a;bc;d and i = 1
        // the result is bc; an index past the last entry gives an empty string, and a missing
        // resource gives null.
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
                    // Each byte becomes one char, so the resource is read as a single-byte
                    // encoding.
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
        return readLine(i, textPath == null ? "/s44.hex" : textPath);
    }

    /**
     * Cuts s at its first '\n', then, while drawText measures it wider than i, drops characters
     * from the end. Each run stops once the text ends in a space, is one character long, or has no
     * space after index 0; in that last case only one character goes per pass. A too-wide hello
     * world backs off to hello plus its trailing space.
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
        		// Any width trimming clears the flag, because the '\n' then lies beyond the kept
        		// text and wrapInto must not skip a character for it.
        		cutAtNewline = false;
        		s = s.substring(0, s.length() - 1);
        	} while(!s.endsWith(" ") && s.length() > 1 && s.indexOf(" ")>0);
        }

        return s;
    }

    /**
     * Stores the three values as one record in store rms_datb, deleting the store first so the new
     * record replaces the old one; every failure is ignored.
     */
    public static final void saveProgress()
    {
    	// Clamps unlockedLevels into [progress, levelCount + 1] before it is written.
    	unlockedLevels = Math.max(unlockedLevels, progress);
    	// With progress 4, unlockedLevels 2 and levelCount 2, max gives 4 and min then gives 3.
    	unlockedLevels = Math.min(unlockedLevels, GameCanvas.levelCount + 1);
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // Record layout is three big-endian ints: progress, score, unlockedLevels.
            // startOrResume reads them in the same order.
            dataoutputstream.writeInt(progress);
            dataoutputstream.writeInt(score);
            dataoutputstream.writeInt(unlockedLevels);
            // Three ints make a 12-byte record.
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            String s = "rms_datb";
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
     * On the first call this creates the GameCanvas, restores the saved ints, starts the canvas
     * thread and shows it; later calls only set paused and leave the existing screen as it is.
     */
    public static final void startOrResume()
    {
        if (firstStart)
        {
            firstStart = false;
            screen = new GameCanvas(1);
            try
            {
                // An empty array from readRecord or a record shorter than 12 bytes makes readInt
                // throw, and the catch resets all three values to the defaults.
                DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(readRecord("rms_datb")));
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
            screen.startThread();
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
     * Sets the new-game values 1, 0, 1, a 128-entry charIndex covering 7-bit codes, empty registry
     * arrays and unset size caches before any instance exists.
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

        resources = new Sprite[0];

        resourceIds = new int[0];

        paused = false;

        cachedWidth = 0;

        cachedHeight = 0;

        firstStart = true;

        spaceWidth = 6;
    }
}
