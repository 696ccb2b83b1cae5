import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Game 0's engine: its texts, font, saved progress and screen. Sheets, text files and the bitmap
 * font go through BitmapTextMidlet's helpers, whose sheet cache Sprite uses.
 */
public final class Game
{
    public static MIDlet midlet;

    public static Config canvas;

    public static Sprite font;

    /** Set by a pause; the help screen then drops its held scroll keys. */
    public static boolean keysCleared;

    public static int packCount = 1;

    public static int progress = 1;

    public static int unlockedLevels = 1;

    /** Text file of the chosen language, or null for the default /k44.hex. */
    public static String selectedPack;

    private static int score;

    private static boolean firstStart = true;

    /**
     * Loads the font and builds its character map from entry 20 of game 0's default text file.
     */
    public static final void initialize(MIDlet midlet1)
    {
        midlet = midlet1;
        String path = BitmapTextMidlet.textPath;
        // The path is swapped only for the load, so initialize reads game 0's default text file
        // and the previous path comes back afterwards.
        BitmapTextMidlet.textPath = "/k44.hex";
        BitmapTextMidlet.initialize(midlet1);
        BitmapTextMidlet.textPath = path;
        font = BitmapTextMidlet.font;
    }

    public static final int screenWidth()
    {
        return canvas.getWidth();
    }

    public static final int screenHeight()
    {
        return canvas.getHeight();
    }

    public static final String text(int i)
    {
        return readText(i, selectedPack == null ? "/k44.hex" : selectedPack);
    }

    public static final String readText(int i, String path)
    {
        return BitmapTextMidlet.readLine(i, path);
    }

    public static final String[] wrapText(String s, int width)
    {
        // BitmapTextMidlet.font is shared, so it is pointed at this game's font before every wrap
        // or draw.
        BitmapTextMidlet.font = font;
        return BitmapTextMidlet.wrapText(s, width);
    }

    /**
     * Draws s in the current font and returns its width; a null g only measures, and x == 10000
     * centres the text.
     */
    public static final int drawText(Graphics g, String s, int x, int y)
    {
        BitmapTextMidlet.font = font;
        if (x == 10000)
            x = (screenWidth() - BitmapTextMidlet.drawText(null, s, 0, 0)) >> 1;
        return BitmapTextMidlet.drawText(g, s, x, y);
    }

    public static final void freeMemory()
    {
        BitmapTextMidlet.clearResources();
    }

    public static final void markPaused()
    {
        keysCleared = true;
    }

    /**
     * Writes progress, score and unlocked levels as three ints, the only record of rms_data.
     */
    public static final void saveProgress()
    {
        // Unlocked levels never fall below progress and never exceed entry 30 of the data table
        // plus one.
        unlockedLevels = Math.max(unlockedLevels, progress);
        unlockedLevels = Math.min(unlockedLevels, Config.get(30) + 1);
        // Any failure while saving is dropped, and the values then stay only in memory.
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(progress);
            out.writeInt(score);
            out.writeInt(unlockedLevels);
            try
            {
                // Deleting first leaves exactly one record; a store that does not exist yet throws
                // here and is ignored.
                RecordStore.deleteRecordStore("rms_data");
            }
            catch (Exception e) { }
            RecordStore store = RecordStore.openRecordStore("rms_data", true);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
        }
        catch (Exception e) { }
    }

    /**
     * The first start reads the saved progress and shows the screen; later starts only pause.
     */
    public static final void startOrResume()
    {
        if (firstStart)
        {
            firstStart = false;
            canvas = new Config();
            try
            {
                RecordStore store = RecordStore.openRecordStore("rms_data", false);
                // Reads the first record the enumeration yields, which is the only one
                // saveProgress writes.
                byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
                store.closeRecordStore();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                progress = in.readInt();
                score = in.readInt();
                unlockedLevels = in.readInt();
            }
            catch (Exception e)
            {
                // No store, no record or a short record all fall back to a fresh start.
                progress = 1;
                score = 0;
                unlockedLevels = 1;
            }
            canvas.start();
            Display.getDisplay(midlet).setCurrent(canvas);
        }
        else
        {
            // A later start follows a pause, so held keys are marked to be dropped.
            markPaused();
        }
    }

    public static final void exit()
    {
        if (canvas != null)
            canvas.stop();
        // Clearing canvas keeps a second exit from stopping it again.
        canvas = null;
        Display.getDisplay(midlet).setCurrent(null);
        midlet.notifyDestroyed();
    }
}
