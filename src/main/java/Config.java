import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Game 0's canvas: reads the shared data table, runs the frame loop and shows one MenuScreen at a
 * time, building the next one whenever the current one names it.
 */
public final class Config extends FullCanvas implements Runnable
{
    /** Number NN of the menu backdrop /kNN.hex. */
    public static final int backgroundId = get(29);

    /**
     * Milliseconds each frame aims to take. Every new screen resets it to 25, so a setFrameDelay
     * lasts only until the next screen change.
     */
    private static int frameDelay = 25;

    private volatile Thread loop;

    private MenuScreen screen;

    /** Entry i of the data table /k45.hex. */
    public static final int get(int i)
    {
        return GameCanvas.readDataByte(i);
    }

    public static final void setFrameDelay(int ms)
    {
        frameDelay = ms;
    }

    protected final void keyPressed(int keyCode)
    {
        if (screen != null)
            screen.handleKey(keyCode, getGameAction(keyCode));
    }

    protected final void keyReleased(int keyCode)
    {
        if (screen != null)
            screen.keyReleased(keyCode, getGameAction(keyCode));
    }

    protected final void paint(Graphics g)
    {
        // The first frame builds screen 1; later a nonzero next screen replaces the current one.
        int next = screen == null ? 1 : screen.getNextScreen();
        // Shared resources are freed before the next screen is built, so that screen loads its
        // own, and the frame delay goes back to the default.
        if (next != 0)
        {
            Game.freeMemory();
            frameDelay = 25;
            screen = new MenuScreen(next);
        }
        screen.animFrame++;
        screen.paint(g);
    }

    public final void run()
    {
        // Runs until stop() clears loop; leaving the loop exits the game.
        while (Thread.currentThread() == loop)
        {
            long start = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            // Waits out the rest of the frame but never less than 2 ms. With a 25 ms delay, a 20
            // ms frame waits 5 ms and a 30 ms frame waits 2 ms.
            long delay = Math.max(start + frameDelay - System.currentTimeMillis(), 2L);
            try
            {
                synchronized (this)
                {
                    wait(delay);
                }
            }
            catch (InterruptedException e) { }
        }
        Game.exit();
    }

    public final synchronized void start()
    {
        loop = new Thread(this);
        loop.start();
    }

    /** Ends the frame loop, whose end exits the game. */
    public final synchronized void stop()
    {
        loop = null;
    }
}
