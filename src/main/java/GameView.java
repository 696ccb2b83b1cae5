/*
 * Runs the game loop on a Nokia full-screen canvas and hosts one screen at a time, a BubbleGame
 * for mode 5 or a GameScreen2 for any other non-zero mode. A thread started by start repaints
 * about every frameDelayMs milliseconds. Each paint asks the active screen for an exit code,
 * switches screens when it is non-zero, then paints the active one. Key events go to the active
 * screen, with presses dropped for 200 ms after a switch.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameView extends FullCanvas implements Runnable {
    private boolean transitionPending;
    private GameScreen2 gameScreen;
    private BubbleGame playScreen;
    /**
     * Volatile so a stop from another thread is seen by the loop, which runs only while this field
     * names the current thread.
     */
    private volatile Thread loopThread;
    private long frameStart;
    private long lastFrameTime;
    
    private long lastSwitchTime;
    
    /**
     * Read at class load, which triggers the lazy load in readDataByte.
     */
    public static final int backgroundId = readDataByte(29);
    public static final int levelCount = readDataByte(30);
    
    private static int frameDelayMs = 25;
    private static byte[] dataBytes;
    
    private int screenMode;
    private boolean needsInit;

    public GameView(int mode) {
        this.loopThread = null;
        this.gameScreen = null;
        this.playScreen = null;
        this.frameStart = 0L;
        this.lastFrameTime = 0L;
        this.needsInit = true;
        this.transitionPending = false;
        this.screenMode = mode;
    }
    
    public static final int getFrameDelay() {
        return frameDelayMs;
    }
    
    public static final void setFrameDelay(int ms) {
        frameDelayMs = ms;
    }
    
    /**
     * Returns the signed byte; callers mask with 0xff for 0 to 255.
     */
    public static final int readDataByte(int index) {
        if (dataBytes == null) {
            dataBytes = BitmapTextMidletAlt.loadInitialData();
        }
        return dataBytes[index];
    }

    private void handleKey(boolean pressed, int keyCode) {
        // Stays 0 when getGameAction throws for a key it cannot map.
        int gameAction = 0;
        
        // Ignore key presses shortly after a screen switch
        if (pressed && this.transitionPending) {
            // The first press after the 200 ms window clears the flag, so later presses skip this
            // check; releases are never dropped.
            if (this.lastSwitchTime + 200L > System.currentTimeMillis()) {
                return;
            }
            this.transitionPending = false;
        }
        
        try {
            gameAction = this.getGameAction(keyCode);
        } catch (Exception e) {
        }
        
        if (this.playScreen != null) {
            if (pressed) {
                this.playScreen.handleKey(keyCode, gameAction);
            } else {
                this.playScreen.handleKeyReleased(keyCode, gameAction);
            }
        }
        
        if (this.gameScreen != null) {
            if (pressed) {
                this.gameScreen.handleKey(keyCode, gameAction);
            } else {
                this.gameScreen.releaseKey(gameAction);
            }
        }
    }

    /**
     * Mode 0 means no change. Otherwise cached resources and both screens are released and
     * collected before the new screen is built, and the frame delay returns to 25 ms.
     */
    private void switchScreen(int mode) {
        if (mode != 0) {
            BitmapTextMidletAlt.clearResources();
            this.playScreen = null;
            this.gameScreen = null;
            System.gc();
            frameDelayMs = 25;
            this.screenMode = mode;
            
            if (this.screenMode == 5) {
                this.playScreen = new BubbleGame();
            } else {
                this.gameScreen = new GameScreen2(this.screenMode);
            }
            
            // Starts the 200 ms key guard checked in handleKey.
            this.frameStart = System.currentTimeMillis();
            this.transitionPending = true;
            this.lastSwitchTime = this.frameStart;
        }
    }

    protected final void hideNotify() {
        BitmapTextMidletAlt.markPaused();
    }

    protected final void keyPressed(int keyCode) {
        this.handleKey(true, keyCode);
    }

    protected final void keyReleased(int keyCode) {
        this.handleKey(false, keyCode);
    }

    protected final void paint(Graphics gfx) {
        // The first paint builds the initial screen from the constructor's mode.
        if (this.needsInit) {
            this.needsInit = false;
            this.switchScreen(this.screenMode);
        }
        
        try {
            int exitCode = 0;
            
            if (this.gameScreen != null) {
                ++this.gameScreen.frame;
            }
            
            if (this.gameScreen != null) {
                exitCode = this.gameScreen.getNextState();
            }
            
            if (this.playScreen != null) {
                // switchScreen leaves at most one screen set, so only one exit code applies.
                exitCode = this.playScreen.consumeExitCode();
            }
            
            // A non-zero code replaces the screen, and the new one is painted in this same call.
            this.switchScreen(exitCode);
            
            if (this.gameScreen != null) {
                this.gameScreen.paint(gfx);
                // While the splash shows, the key guard keeps restarting if still pending.
                if (GameScreen2.splashActive) {
                    this.lastSwitchTime = System.currentTimeMillis();
                }
            }
            
            if (this.playScreen != null) {
                this.playScreen.paint(gfx);
            }
        } catch (Exception e) {
        }
    }

    public final void run() {
        boolean shouldExit = false;
        
        try {
            while (Thread.currentThread() == this.loopThread) {
                // Set once the body runs, so exit is called when the loop ends after at least one
                // frame, including after an interrupt.
                shouldExit = true;
                this.frameStart = System.currentTimeMillis();
                
                // A gap over 2500 ms between frames marks the game paused.
                if (this.lastFrameTime != 0L && this.frameStart - this.lastFrameTime > 2500L) {
                    BitmapTextMidletAlt.markPaused();
                }
                
                this.lastFrameTime = this.frameStart;
                
                if (this.loopThread != null) {
                    this.repaint();
                    this.serviceRepaints();
                }
                
                // With 25 ms and a 10 ms frame it waits 15 ms; an overrun still waits 2 ms.
                long waitTime = this.frameStart + frameDelayMs - System.currentTimeMillis();
                if (waitTime <= 0L) {
                    waitTime = 2L;
                }
                
                // wait needs this object's monitor and releases it while waiting.
                synchronized (this) {
                    this.wait(waitTime);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        if (shouldExit) {
            BitmapTextMidletAlt.exit();
        }
    }

    public final synchronized void start() {
        this.loopThread = new Thread(this);
        this.loopThread.start();
    }

    /**
     * The loop notices at its next check, after its current wait, then calls exit.
     */
    public final synchronized void stop() {
        this.loopThread = null;
    }
}
