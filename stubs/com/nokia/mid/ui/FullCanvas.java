package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no package registry
 * serves. Like the real class it is a Canvas that uses the whole display, so its subclasses get
 * the full screen height and the raw soft-key codes (-6 and -7) in keyPressed.
 */
public abstract class FullCanvas extends Canvas {
    /**
     * Unlike Nokia's FullCanvas, whose addCommand throws IllegalStateException, this stub accepts
     * commands.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
