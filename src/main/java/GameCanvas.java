/*
 * Drives the game loop. A worker thread repaints the canvas at a steady period. On each paint, the
 * current screen is asked for a next-screen number; when that number is non-zero, the screen is
 * discarded and the next one is built. Screen 5 is a GameCanvas2 and every other number is a
 * GameScreen, so at most one of the two fields is set. Key events go to whichever screen exists,
 * with presses held back just after a switch. Setup bytes are read lazily from BitmapTextMidlet
 * data and shared with GameScreen.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Owns the frame loop and holds either the play screen or a GameScreen, never both.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Target frame period in milliseconds. switchScreen resets it to 25, and a screen may raise it
     * afterwards, for example to 200.
     */
    private static int frameDelay;
    public static final int levelCount;
    public static final int backgroundId;
    /**
     * True from a screen switch until the first key press that is accepted 200 ms or more after
     * switchTime.
     */
    private boolean transitioning;
    private long switchTime;
    private int screenId;
    private GameCanvas2 playScreen;
    private GameScreen gameScreen;
    /**
     * The first screen is built on the first paint rather than in the constructor.
     */
    private boolean needsInit;
    private static byte[] dataBytes;
    /**
     * The loop in run continues only while the running thread is the one stored here, so clearing
     * or replacing this field ends the old loop at its next check.
     */
    private volatile Thread gameThread;

    /** Start time of the current frame */
    private long frameStart;
    private long lastFrameTime;

    public static final int getFrameDelay() {
        return frameDelay;
    }

    /** Reads data bytes from embedded resource */
    public static final int readDataByte(final int index) {
        // The data array is loaded once, on first use, which may happen during static
        // initialisation of this class or of GameScreen. The index must lie within the loaded
        // array.
        if (dataBytes == null) {
            dataBytes = BitmapTextMidlet.loadInitialData();
        }
        return dataBytes[index];
    }

    public GameCanvas(final int initialScreen) {
        gameThread = null;
        gameScreen = null;
        playScreen = null;
        frameStart = 0L;
        lastFrameTime = 0L;
        needsInit = true;
        transitioning = false;
        screenId = initialScreen;
    }

    private void dispatchKey(final boolean isPress, final int keyCode) {
        int action = 0;
        // Presses are dropped within 200 ms of switchTime after a switch. Releases always pass, so
        // a screen still sees the release of a key pressed before the lock.
        if (isPress && transitioning) {
            if (switchTime + 200L > System.currentTimeMillis()) {
                return;
            }
            transitioning = false;
        }
        // If getGameAction throws for an unusual key code, the action stays 0.
        try {
            action = this.getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (playScreen != null) {
            if (isPress) {
                playScreen.handleKey(keyCode, action);
            } else {
                playScreen.releaseKey(keyCode, action);
            }
        }
        if (gameScreen != null) {
            if (isPress) {
                gameScreen.handleKeyPress(keyCode, action);
            } else {
                gameScreen.handleKeyRelease(action);
            }
        }
    }

    public static final void setFrameDelay(final int delay) {
        frameDelay = delay;
    }

    private void switchScreen(final int nextId) {
        // A next id of 0 means stay on the current screen.
        if (nextId != 0) {
            // Both screens and the shared resources are dropped before gc, so the old screen's
            // assets can be freed before the new screen loads its own.
            BitmapTextMidlet.clearResources();
            playScreen = null;
            gameScreen = null;
            System.gc();
            frameDelay = 25;
            screenId = nextId;
            if (screenId == 5) {
                playScreen = new GameCanvas2();
            } else {
                gameScreen = new GameScreen(screenId);
            }
            frameStart = System.currentTimeMillis();
            transitioning = true;
            switchTime = frameStart;
        }
    }

    protected final void hideNotify() {
        BitmapTextMidlet.markPaused();
    }

    protected final void keyPressed(final int keyCode) {
        this.dispatchKey(true, keyCode);
    }

    protected final void keyReleased(final int keyCode) {
        this.dispatchKey(false, keyCode);
    }

    protected final void paint(final Graphics g) {
        if (needsInit) {
            needsInit = false;
            switchScreen(screenId);
        }
        try {
            int nextState = 0;
            if (gameScreen != null) {
                // The counter advances before the next state is read. If both screens existed,
                // playScreen's finish result would override gameScreen's.
                gameScreen.frameCounter++;
            }
            if (gameScreen != null) {
                nextState = gameScreen.getNextState();
            }
            if (playScreen != null) {
                nextState = playScreen.finish();
            }
            this.switchScreen(nextState);
            if (gameScreen != null) {
                gameScreen.render(g);
                // While a GameScreen fade runs, switchTime keeps moving. The 200 ms press lock
                // therefore counts from the end of the fade, as long as no press has been accepted
                // since the switch.
                if (GameScreen.fadeActive) {
                    switchTime = System.currentTimeMillis();
                }
            }
            if (playScreen != null) {
                playScreen.paint(g);
            }
        } catch (Exception e) {
        }
    }

    public final void run() {
        boolean running = false;
        try {
            while (Thread.currentThread() == this.gameThread) {
                running = true;
                frameStart = System.currentTimeMillis();
                // A gap of more than 2500 ms between frames is treated the same as the canvas
                // being hidden.
                if (lastFrameTime != 0L && frameStart - lastFrameTime > 2500L) {
                    BitmapTextMidlet.markPaused();
                }
                lastFrameTime = frameStart;
                if (gameThread != null) {
                    this.repaint();
                    this.serviceRepaints();
                }
                // Waits only for the rest of the frame period. For example, a delay of 25 with a
                // 10 ms paint leaves 15 ms, and an overrun still waits 2 ms.
                long sleepTime = frameStart + frameDelay - System.currentTimeMillis();
                if (sleepTime <= 0L) {
                    sleepTime = 2L;
                }
                synchronized (this) {
                    this.wait(sleepTime);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Once the loop has run at least once, ending it, for instance through stopThread, exits
        // the application.
        if (running) {
            BitmapTextMidlet.exit();
        }
    }

    public final synchronized void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final synchronized void stopThread() {
        gameThread = null;
    }

    static {
        backgroundId = readDataByte(29);
        levelCount = readDataByte(30);
        frameDelay = 25;
    }
}
