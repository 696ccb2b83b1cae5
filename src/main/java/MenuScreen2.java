/*
 * Draws a three-entry list on a full-screen canvas that its own thread redraws about every 50 ms.
 * keyPressed moves the highlighted index and, on FIRE, ends that thread and passes the index to
 * MainMidlet.switchTo. Nothing is redrawn until start runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The launcher MainMidlet shows first: one entry per game, UP and DOWN choose and FIRE starts the
 * chosen game through MainMidlet.switchTo.
 */
public final class MenuScreen2 extends Canvas implements Runnable
{
    private static final String[] entries = { "Game 0", "Game 1", "Game 2" };

    public int selected = 0;

    private volatile Thread loop;

    public MenuScreen2()
    {
        setFullScreenMode(true);
    }

    public final synchronized void start()
    {
        loop = new Thread(this);
        loop.start();
    }

    /** Only ends the frame loop. */
    public final synchronized void stop()
    {
        loop = null;
    }

    public final void run()
    {
        // The loop runs while this thread is still the one stored in loop, so clearing the field
        // in stop ends it after the current pass.
        while (Thread.currentThread() == loop)
        {
            repaint();
            serviceRepaints();
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e) { }
        }
    }

    protected final void paint(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        for (int i = 0; i < entries.length; i++)
        {
            g.setColor(i == selected ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(entries[i], getWidth() / 2, 20 + i * 20, Graphics.TOP | Graphics.HCENTER);
        }
    }

    protected final void keyPressed(int keyCode)
    {
        switch (getGameAction(keyCode))
        {
        case UP:
            // UP and DOWN clamp at the first and last entry and do not wrap.
            selected = Math.max(selected - 1, 0);
            break;
        case DOWN:
            selected = Math.min(selected + 1, entries.length - 1);
            break;
        case FIRE:
            // Ends the launcher's loop before control passes on with the chosen index.
            stop();
            MainMidlet.instance.switchTo(selected);
            break;
        }
    }
}
