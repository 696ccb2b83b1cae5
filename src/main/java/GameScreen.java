/*
 * Runs the non-play screens as a state machine built around one state number per instance. The
 * constructor's enterState loads the sprites and texts for that state. handleKeyPress and
 * handleKeyRelease change the selection and flags, and render draws and animates each frame. When
 * a screen finishes, it sets nextState; GameCanvas polls that through getNextState and replaces
 * the instance with a new one. Animated positions are fixed-point with 5 fractional bits (value =
 * pixels × 32). Layout values come once from data bytes, and static fields such as lastSelection,
 * firstEntry, fadeActive and the URL flags carry over between instances.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen {

    private static int vertOffset;
    private static int hiddenMargin;
    private static int slideExtra;

    private static int headerTop;

    private static int footerPad;
    private static int bodyGap;

    private static int clearColor;
    private static int smallPad;
    private static int bigPadTwice;
    private static int smallPadTwice;

    private static int innerPad;

    private Sprite titleSprite;
    private Sprite logoSprite;
    private Sprite overlaySprite;
    /**
     * Set only by enterState. Both render and handleKeyPress switch on it.
     */
    private int state;

    /**
     * Incremented by GameCanvas before each render. It drives the highlight wobble, the footer
     * blink and the arrow flashing.
     */
    public int frameCounter = 0;
    /**
     * Fixed-point y where the logo rests at the end of the intro. The first menu after the intro
     * starts the logo from here, so it continues without a jump.
     */
    private int startY;

    /**
     * Built from GameCanvas.backgroundId, padded to two digits. For example, id 7 gives "/k07.hex"
     * and id 12 gives "/k12.hex".
     */
    private static String hexPath;
    /** Delay (ms) after the splash screen */
    private static long splashDelay;
    /** Delay (ms) after the intro animation */
    private static long transitionDelay;

    /**
     * In menus, slot 0 is the image shown through the highlight and slot 1 is the full backdrop.
     * In state 6, slot 1 holds a newly loaded image until render moves it into slot 0.
     */
    private Sprite[] sprites;
    private String[] itemLabels;
    private boolean[] itemEnabled;
    private int[] itemWidths;
    private int selectedIndex;
    private int levelIndex;
    /**
     * Menu phases are 0 slide in, 2 idle, 1 slide out and 3 finished. The text viewer uses 0 slide
     * in, 2 scrolling and 1 slide out.
     */
    private int subState;
    private int logoY;
    private int logoTargetY;
    private int listTop;
    private int scrollOffset;
    private int titleY;
    private int titleTargetY;
    /**
     * Screen rows of the selected item, recorded during the last list pass and used one frame
     * later. The start value of 1000 keeps the highlight far below the list until the first pass
     * records the real row.
     */
    private int selectedTopY, selectedBottomY;
    private Sprite disabledFont, enabledFont;
    private int slideX;

    /**
     * Fixed-point vertical text offset in the viewer. It eases toward scrollTarget, which ranges
     * from -maxScroll (bottom of text) to 0 (top).
     */
    private int scrollPos;

    private int scrollTarget;
    /**
     * Viewer slide-out speed in fixed-point units per frame. It starts at 32 and grows by 33 each
     * frame, so the text accelerates off to the right.
     */
    private int slideVelocity;
    /**
     * Fixed-point value used in the menu both as the list's offset and as the extra gap added
     * before every row. This makes the rows fan out while sliding and close up as it shrinks
     * toward zero.
     */
    private int slideSpeed;

    private boolean scrollUp;

    private boolean scrollDown;
    private String subtitleText;
    private String titleText;
    private String footerLeft;
    private String footerRight;

    /**
     * Flips on every rendered frame of states 9 and 10, so the footer labels show on alternate
     * frames.
     */
    private boolean blinkToggle;
    private String[] lineTexts;

    private int[] itemXOffsets;
    /**
     * Next state for GameCanvas. 0 keeps this screen.
     */
    private int nextState;

    /** Key code sequence that unlocks all menu items */
    private static int[] unlockCode;
    /**
     * Number of consecutive key codes matched against unlockCode. Any wrong key resets it to zero,
     * even one equal to the first entry.
     */
    private int unlockIndex;
    /**
     * Fixed-point distance the viewer text can scroll, or 0 when the text fits in the window.
     */
    private int maxScroll;

    private boolean flashPending;

    private Sprite arrowSprite;
    public static boolean unlocked;

    /**
     * Set in state 1 when the GMG-URLT application property is non-empty. It adds a sixth
     * main-menu item and makes choosing item 4 arm requestPending.
     */
    private static boolean urlEnabled;
    private static String urlProperty;
    /**
     * Armed by choosing menu item 4 with a URL and cleared by the right soft key in state 10. In
     * state 11, it decides whether platformRequest is called.
     */
    private static boolean requestPending;

    /**
     * Main-menu selection remembered when a choice is made, so a rebuilt main menu starts on the
     * same item.
     */
    private static int lastSelection;
    /**
     * True only for the menu built right after the intro, so that menu skips its logo and title
     * slide-in.
     */
    private static boolean firstEntry;

    /** Step size for scrolling the text viewer */
    private static int scrollStep;

    /**
     * While fadeActive is set and this deadline has not passed, render in states 2, 3 and 12
     * returns without drawing. GameCanvas also reads fadeActive to stretch its key lock.
     */
    private static long stateDeadline;
    public static boolean fadeActive;

    /** Display width in pixels */
    private static int screenWidth;
    /** Display height in pixels */
    private static int screenHeight;

    /** Computed layout values */
    private static int lineGap;
    private static int textLineHeight;
    private static int rowStride;
    private static int listInset;
    private static int leftMargin;
    public static final int lineHeight;
    public static final int itemSpacing;
    private static int bigPad;

    /** Wobble offsets for the selection highlight */
    private static int[] wobbleOffsets;
    private static int offsetY;

    /**
     * Fields must be initialised before enterState, since several states read sprites, startY or
     * slideVelocity on entry.
     */
    public GameScreen(final int newScreen) {
        sprites = new Sprite[2];
        selectedIndex = 0;
        levelIndex = 0;
        scrollOffset = 0;
        // 1000 keeps the highlight clip below the list until render records the real selected row.
        selectedTopY = 1000;
        // Takes vertOffset as it stands when this instance is created. State 2 may overwrite
        // vertOffset for later instances.
        startY = vertOffset;
        unlockIndex = 0;
        flashPending = false;
        slideX = 0;
        scrollPos = 0;
        scrollTarget = 0;
        slideVelocity = 32;
        scrollUp = false;
        scrollDown = false;
        blinkToggle = false;
        this.enterState(newScreen);
    }

    /** Computes the bottom limit for content scrolling. */
    private int contentBottom() {
        // Lowest y the selected row may reach before the menu scrolls it up. For example, with
        // viewportTop 34, viewportHeight 120 and innerPad 3, it is 151.
        return viewportTop() + viewportHeight() - innerPad;
    }

    /** Returns a fixed-point position just below the screen. */
    private static int belowScreenY() {
        // For example, height 208 and hiddenMargin 4 give 212 << 5 = 6784, a y at which nothing of
        // the title shows.
        return (screenHeight + hiddenMargin) << 5;
    }

    /** Returns the top offset for off-screen elements. */
    private int topOffset() {
        // Negative fixed-point y that places the logo fully above the top edge, hiddenMargin pixels
        // clear of it.
        return (0 - logoSprite.height - hiddenMargin) << 5;
    }

    /** Computes the bottom edge of the viewport. */
    private int bottomEdge() {
        // Pixel y of the bottom title, so that its lower edge sits footerPad above the screen
        // bottom.
        return screenHeight - titleSprite.height - footerPad;
    }

    /** Returns the height of the content viewport. */
    private int viewportHeight() {
        // Height between the header and the bottom title, less bodyGap on each side. Render clips
        // the menu list to this band.
        return bottomEdge() - viewportTop() - bodyGap;
    }

    /** Computes the top edge of the viewport below header elements. */
    private int viewportTop() {
        // For example, headerTop 10, logo height 20 and bodyGap 4 give a viewport starting at y
        // 34.
        return headerTop + logoSprite.height + bodyGap;
    }

    /** Computes the top coordinate where content should be drawn. */
    private int contentTop() {
        return viewportTop() + innerPad;
    }

    /** Initializes a specific screen state and loads required assets. */
    private void enterState(final int newScreen) {
        state = newScreen;
        this.scrollOffset = 0;
        // Each instance enters exactly one state, from the constructor, so every field a state
        // needs is loaded here.
        switch (newScreen) {
            case 1: {
                titleSprite = Sprite.get("/k50.hex");
                // If the first splash image has no frames, the bottom-title image is used instead.
                if (titleSprite.frames == null) {
                    titleSprite = Sprite.get("/k14.hex");
                }
                try {
                    // getAppProperty reads a MIDlet descriptor attribute. Any exception leaves
                    // urlEnabled as it was.
                    urlProperty = BitmapTextMidlet.midlet.getAppProperty("GMG-URLT");
                    if (urlProperty != null) {
                        if (urlProperty.length() > 0) {
                            urlEnabled = true;
                        }
                    }
                } catch (Exception e) {
                }
                return;
            }
            case 2: {
                firstEntry = true;
                logoSprite = Sprite.get("/s16.hex");
                titleSprite = Sprite.get("/k14.hex");
                this.overlaySprite = Sprite.get("/k12.hex");
                sprites[0] = Sprite.getCached(hexPath, 64);
                // The first line of /s60.hex, when present, gives the number of content packs.
                // That number decides after the intro whether the pack list (12) or the main menu
                // (3) follows.
                final String line1 = BitmapTextMidlet.readLine(0, "/s60.hex");
                if (line1 != null) {
                    BitmapTextMidlet.packCount = Integer.parseInt(line1);
                }
                // Title and logo both start at the screen's bottom edge and rise to their targets
                // through the easing at the end of render.
                titleY = screenHeight << 5;
                titleTargetY = bottomEdge() << 5;
                if (offsetY != 0) {
                    // With a non-zero offset the logo settles offsetY above the title instead of
                    // at the default vertOffset, which takes that place for the menu built next.
                    startY = vertOffset = titleTargetY - offsetY - (logoSprite.height << 5);
                }
                logoY = screenHeight << 5;
                logoTargetY = startY;
                return;
            }
            case 3:
            case 12: {
                subState = 0;
                titleText = BitmapTextMidlet.readText(10);
                subtitleText = BitmapTextMidlet.readText(11);
                if (sprites[0] == null) {
                    sprites[0] = Sprite.getCached(hexPath, 80);
                }
                // Shared resources are released between the large image loads to keep peak memory
                // down.
                BitmapTextMidlet.clearResources();
                if (sprites[1] == null) {
                    sprites[1] = loadBackdrop();
                }
                BitmapTextMidlet.clearResources();
                enabledFont = BitmapTextMidlet.font;
                disabledFont = Sprite.getCached("/k13.hex", 512);
                logoSprite = Sprite.get("/s16.hex");
                titleSprite = Sprite.get("/k14.hex");
                if (state == 3) {
                    selectedIndex = lastSelection;
                    // With no URL, five slots are made and the loop fills them with texts 0 to 4.
                    // Slot 4 is then overwritten with text 5, so text 4 is left out and the last
                    // item keeps the meaning of item 5.
                    int menuCount = 6;
                    if (!urlEnabled) {
                        --menuCount;
                    }
                    itemLabels = new String[menuCount];
                    itemWidths = new int[menuCount];
                    itemEnabled = new boolean[menuCount];
                    for (int idx = 0; idx < menuCount; ++idx) {
                        setItem(0 + idx, idx, null);
                    }
                    if (!urlEnabled) {
                        setItem(0 + menuCount, menuCount - 1, null);
                    }
                    // Items 0 and 2 need at least two unlocked levels. Item 0 also needs progress
                    // of at least 2.
                    if (newScreen == 3 && BitmapTextMidlet.unlockedLevels < 2) {
                        itemEnabled[2] = false;
                        itemEnabled[0] = false;
                    }
                    if (newScreen == 3 && BitmapTextMidlet.progress < 2) {
                        itemEnabled[0] = false;
                    }
                }
                if (state == 12) {
                    itemLabels = new String[BitmapTextMidlet.packCount];
                    itemWidths = new int[BitmapTextMidlet.packCount];
                    itemEnabled = new boolean[BitmapTextMidlet.packCount];
                    for (int mi = 0; mi < BitmapTextMidlet.packCount; ++mi) {
                        setItem(1 + (mi << 1), mi, "/s60.hex");
                    }
                }
                // Total list height including padding. For example, 5 items, lineHeight 12,
                // itemSpacing 4 and innerPad 3 give 5·16 − 4 + 6 = 82. In a 120 px viewport, the
                // list is then centred 19 px below contentTop.
                int combinedH = itemLabels.length * (lineHeight + itemSpacing) - itemSpacing + innerPad + innerPad;
                if (combinedH < viewportHeight()) {
                    listTop = contentTop() + (viewportHeight() - combinedH) / 2;
                } else {
                    listTop = contentTop();
                }
                // Start offset that puts the first row slideExtra pixels below the screen bottom.
                // It is fixed-point, so render can shrink it by a quarter per frame.
                slideSpeed = (screenHeight - listTop + slideExtra) << 5;
                logoTargetY = headerTop << 5;
                titleTargetY = bottomEdge() << 5;
                if (firstEntry) {
                    logoY = startY;
                    titleY = bottomEdge() << 5;
                } else {
                    logoY = topOffset();
                    titleY = belowScreenY();
                    // Integer easing by a fifth stops up to 4 units short. Coming from above, a
                    // target of headerTop << 5 would leave the logo drawn one pixel high, so the
                    // target is set one pixel lower and it rests at headerTop.
                    logoTargetY += (1 << 5);
                }
                firstEntry = false;
                return;
            }
            case 6: {
                // This state redraws slowly. GameCanvas restores 25 ms on the next switch.
                GameCanvas.setFrameDelay(200);
                levelIndex = 1;
                sprites[0] = Sprite.fromIndex(1, 64);
                sprites[1] = null;
                this.footerLeft = BitmapTextMidlet.readText(13);
                this.footerRight = BitmapTextMidlet.readText(14);
                return;
            }
            case 9:
            case 10: {
                GameCanvas.setFrameDelay(200);
                sprites[1] = loadBackdrop();
                itemLabels = new String[2];
                itemLabels[0] = BitmapTextMidlet.readText(17);
                itemLabels[1] = BitmapTextMidlet.readText(18);
                int txtId = 19;
                if (newScreen == 10) {
                    txtId = 16;
                }
                // Wraps the message to the screen width less 16 pixels.
                lineTexts = BitmapTextMidlet.wrapText(BitmapTextMidlet.readText(txtId), screenWidth - 16);
                itemXOffsets = new int[lineTexts.length];
                for (int li = 0; li < lineTexts.length; ++li) {
                    // Subtraction binds before the shift, so this centres each line. For example,
                    // width 176 and a 100 px line give x 38.
                    itemXOffsets[li] = screenWidth - BitmapTextMidlet.drawText(null, lineTexts[li], 0, 0) >> 1;
                }
                return;
            }
            case 7: {
                subState = 0;
                arrowSprite = Sprite.get("/k15.hex");
                sprites[1] = loadBackdrop();
                if (newScreen == 7) {
                    lineTexts = BitmapTextMidlet.wrapText(BitmapTextMidlet.readText(21), screenWidth - 16);
                }
                itemXOffsets = new int[lineTexts.length];
                for (int ci = 0; ci < lineTexts.length; ++ci) {
                    itemXOffsets[ci] = (screenWidth - BitmapTextMidlet.drawText(null, lineTexts[ci], 0, 0)) / 2;
                }
                // Full text height, less the last line's gap, less the window inside listInset,
                // converted to fixed-point. For example, 20 lines of stride 14, gap 2, screen 208
                // and inset 10 give (280 − 2 − 188) << 5 = 2880.
                maxScroll = lineTexts.length * rowStride - lineGap - (screenHeight - listInset - listInset) << 5;
                slideX = screenWidth << 5;
                if (maxScroll < 0) {
                    // When the text is shorter than the window, half the spare space becomes a
                    // downward offset that centres it. For example, −1280 gives scrollPos 640,
                    // which is 20 px.
                    scrollPos = 0 - (maxScroll >> 1);
                    maxScroll = 0;
                    return;
                }
                scrollPos = 0;
                return;
            }
            case 11: {
                try {
                    if (requestPending) {
                        // platformRequest asks the device to open the URL. After that, stopping
                        // the GameCanvas thread makes its loop exit the application.
                        BitmapTextMidlet.midlet.platformRequest(urlProperty);
                    }
                } catch (Exception e2) {
                }
                if (BitmapTextMidlet.screen != null) {
                    BitmapTextMidlet.screen.stopThread();
                    return;
                }
                return;
            }
        }
    }

    /** Processes key presses for the active screen state. */
    public final void handleKeyPress(final int keyCode, final int keyAction) {
        switch (state) {
            case 3:
            case 12: {
                if (!unlocked) {
                    // Each key code matching the next entry of unlockCode advances the count.
                    // Completing the sequence sets unlocked, which nothing here clears again.
                    if (unlockCode[unlockIndex] == keyCode) {
                        ++unlockIndex;
                        if (unlockIndex == unlockCode.length) {
                            unlocked = true;
                            // Completion sets flashPending so the next frame flashes the screen
                            // white.
                            flashPending = true;
                        }
                    } else {
                        unlockIndex = 0;
                    }
                }
                // Game actions follow the Canvas constants: 1 UP, 6 DOWN, 2 LEFT, 5 RIGHT, 8 FIRE.
                // Up and down move the selection only while idle or sliding in.
                switch (keyAction) {
                    case 1: {
                        if (subState == 2 || subState == 0) {
                            selectedIndex = Math.max(selectedIndex - 1, 0);
                        }
                        return;
                    }
                    case 6: {
                        if (subState == 2 || subState == 0) {
                            selectedIndex = Math.min(selectedIndex + 1, itemLabels.length - 1);
                            return;
                        }
                        return;
                    }
                    case 8: {
                        // FIRE on a disabled item falls through to default and does nothing.
                        if (itemEnabled[selectedIndex]) {
                            subState = 1;
                            // The slide-out grows by a quarter of the current value, so a speed of
                            // zero would never grow.
                            if (slideSpeed == 0) {
                                slideSpeed = 32;
                            }
                            // Sends the logo above the screen and the title below it while the
                            // list slides down.
                            logoTargetY = topOffset();
                            titleTargetY = belowScreenY();
                            return;
                        }
                    }
                    default: {
                        return;
                    }
                }
            }
            case 6: {
                if (isLeftSoftKey(keyCode, keyAction)) {
                    nextState = 3;
                    return;
                }
                boolean navigate = false;
                if (keyAction == 2) {
                    navigate = true;
                    // LEFT steps back through images 1 to unlockedLevels−1 and wraps. For example,
                    // with 4 unlocked levels, 1 goes to 3. The right soft key or RIGHT steps
                    // forward, wrapping back to 1.
                    --levelIndex;
                    if (levelIndex < 1) {
                        levelIndex = BitmapTextMidlet.unlockedLevels - 1;
                    }
                }
                if (isRightSoftKey(keyCode, keyAction)) {
                    navigate = true;
                    ++levelIndex;
                    if (levelIndex >= BitmapTextMidlet.unlockedLevels) {
                        levelIndex = 1;
                    }
                }
                if (navigate) {
                    // The new image waits in slot 1 until the next render moves it into slot 0.
                    sprites[1] = Sprite.fromIndex(levelIndex, 64);
                    BitmapTextMidlet.clearResources();
                    return;
                }
                return;
            }
            case 7: {
                switch (keyAction) {
                    case 1: {
                        // Held-key flags. handleKeyRelease clears them, and render moves the
                        // scroll target while they stay set.
                        scrollUp = true;
                        return;
                    }
                    case 6: {
                        scrollDown = true;
                        return;
                    }
                    case 2:
                    case 8: {
                        // LEFT or FIRE while scrolling starts the slide-out back to the main menu.
                        if (subState == 2) {
                            subState = 1;
                            return;
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 9: {
                if (isLeftSoftKey(keyCode, keyAction)) {
                    // The left soft key records progress 1, saves it, and moves on to state 5.
                    BitmapTextMidlet.progress = 1;
                    BitmapTextMidlet.saveProgress();
                    nextState = 5;
                }
                if (isRightSoftKey(keyCode, keyAction)) {
                    nextState = 3;
                    return;
                }
                return;
            }
            case 10: {
                if (isLeftSoftKey(keyCode, keyAction)) {
                    nextState = 11;
                }
                if (isRightSoftKey(keyCode, keyAction)) {
                    nextState = 3;
                    requestPending = false;
                    return;
                }
                return;
            }
        }
    }

    /** Checks whether the key event represents the left soft key. */
    private static boolean isLeftSoftKey(final int keyCode, final int keyAction) {
        // Matches keyCode −6 or the FIRE action, but never keyCode −7, which isRightSoftKey
        // claims.
        return (keyCode == -6 || keyAction == 8) && keyCode != -7;
    }

    /** Checks whether the key event represents the right soft key. */
    private static boolean isRightSoftKey(final int keyCode, final int keyAction) {
        return (keyCode == -7 || keyAction == 5);
    }

    /** Processes key releases when the viewer is active. */
    public final void handleKeyRelease(final int keyAction) {
        switch (state) {
            case 7: {
                switch (keyAction) {
                    case 1: {
                        scrollUp = false;
                        return;
                    }
                    case 6: {
                        scrollDown = false;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }

    /** Loads the full-size background sprite. */
    private static Sprite loadBackdrop() {
        return Sprite.getCached(hexPath, 320);
    }

    /** Draws the appropriate visual state each frame. */
    public final void render(final Graphics g) {
        switch (state) {
            case 2: {
                // During a fade, nothing is drawn until stateDeadline passes.
                if (fadeActive && System.currentTimeMillis() < stateDeadline) {
                    return;
                }
                fadeActive = false;
                sprites[0].draw(g, 0, 0, 0);
                if (overlaySprite.frames != null) {
                    overlaySprite.draw(g, 0, 0, 0);
                }
                break;
            }
            case 1: {
                g.setColor(clearColor);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // The splash is drawn once. Its next state is set at once, and the fade makes the
                // intro wait splashDelay before drawing.
                titleSprite.draw(g, 0, (screenWidth - titleSprite.width) / 2, (screenHeight - titleSprite.height) / 2);
                nextState = 2;
                fadeActive = true;
                stateDeadline = System.currentTimeMillis() + splashDelay;
                return;
            }
            case 3:
            case 12: {
                if (fadeActive && System.currentTimeMillis() < stateDeadline) {
                    return;
                }
                fadeActive = false;
                sprites[1].draw(g, 0, 0, 0);
                switch (subState) {
                    case 0: {
                        // The slide-in loses a quarter per frame until under one pixel. For
                        // example, 3200 → 2400 → 1800 … ends between 24 and 31, after which the
                        // menu becomes idle.
                        if (slideSpeed >> 5 > 0) {
                            slideSpeed -= slideSpeed / 4;
                            break;
                        }
                        subState = 2;
                        break;
                    }
                    case 1: {
                        // The slide-out grows by a quarter per frame until the rows, allowing for
                        // the current scroll, have passed slideExtra below the screen.
                        if (slideSpeed >> 5 < screenHeight - listTop - (scrollOffset >> 5) + slideExtra) {
                            slideSpeed += slideSpeed / 4;
                            break;
                        }
                        subState = 3;
                        break;
                    }
                    case 2: {
                        // Scrolls by a fifth of the overshoot per frame, using the row recorded on
                        // the previous frame, until the selected row lies inside the content band.
                        if (selectedTopY < contentTop()) {
                            scrollOffset += (contentTop() - selectedTopY << 5) / 5;
                        }
                        if (selectedBottomY > contentBottom()) {
                            scrollOffset -= (selectedBottomY - contentBottom() << 5) / 5;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (state == 3) {
                            lastSelection = selectedIndex;
                            switch (selectedIndex) {
                                // Maps the remembered selection to the next state. Item 1 leads to
                                // 9 only when there are at least 2 unlocked levels and progress is
                                // at least 2; otherwise it leads to 5.
                                case 0: {
                                    nextState = 5;
                                    break;
                                }
                                case 1: {
                                    nextState = 9;
                                    if (BitmapTextMidlet.unlockedLevels < 2) {
                                        nextState = 5;
                                    }
                                    if (BitmapTextMidlet.progress < 2) {
                                        nextState = 5;
                                        break;
                                    }
                                    break;
                                }
                                case 2: {
                                    nextState = 6;
                                    break;
                                }
                                case 3: {
                                    nextState = 7;
                                    break;
                                }
                                case 4: {
                                    if (urlEnabled) {
                                        requestPending = true;
                                        nextState = 10;
                                        break;
                                    }
                                    nextState = 10;
                                    break;
                                }
                                case 5: {
                                    nextState = 10;
                                    break;
                                }
                            }
                            // Shows a centred title line, and for state 5 a second line with the
                            // score, on the last frame before the switch.
                            final int textY = (screenHeight - BitmapTextMidlet.font.height >> 1);
                            BitmapTextMidlet.drawText(g, titleText, 10000, textY - (lineHeight >> 1));
                            if (nextState == 5) {
                                BitmapTextMidlet.drawText(g, subtitleText + " " + BitmapTextMidlet.score, 10000, textY + (lineHeight >> 1) + 3);
                            }
                        }
                        if (state == 12) {
                            nextState = 3;
                            BitmapTextMidlet.textPath = BitmapTextMidlet.readLine(2 + (selectedIndex << 1), "/s60.hex");
                            break;
                        }
                        break;
                    }
                }
                // Row i's top is listTop + scrollOffset + (i+1)·slideSpeed +
                // i·(lineHeight+itemSpacing), in fixed-point. For example, with slideSpeed 0,
                // listTop 40, lineHeight 12 and spacing 4, row 2 is at y 72.
                int drawY = slideSpeed + (listTop << 5) + scrollOffset;
                g.setClip(0, viewportTop(), screenWidth, viewportHeight());
                // The y wobble reads the 8-entry table two entries ahead of the x wobble, so the
                // highlight's size pulses out of phase on the two axes.
                final int wobbleX = wobbleOffsets[(this.frameCounter % wobbleOffsets.length)];
                final int wobbleY = wobbleOffsets[(this.frameCounter + wobbleOffsets.length / 4) % wobbleOffsets.length];
                // Clips to a box around the selected row, padded by smallPad horizontally and
                // bigPad vertically and widened by the wobble. The full-screen sprites[0] drawn
                // inside it then shows only through that box, after which the viewport clip is
                // restored.
                final int topClipY = selectedTopY - bigPad - wobbleY;
                if (topClipY < screenHeight) {
                    g.clipRect(smallPad - wobbleX, topClipY, screenWidth - smallPadTwice + wobbleX + wobbleX, lineHeight + bigPadTwice + wobbleY + wobbleY);
                    sprites[0].draw(g, 0, 0, 0);
                    g.setClip(0, viewportTop(), screenWidth, viewportHeight());
                }
                for (int idx = 0; idx < itemLabels.length; ++idx) {
                    final String itemTxt = itemLabels[idx];
                    final int itemTop = drawY >> 5;
                    if (selectedIndex == idx) {
                        selectedTopY = itemTop;
                        selectedBottomY = itemTop + lineHeight;
                    }
                    // Enabled entries use the engine's main font and disabled ones the secondary
                    // font; BitmapTextMidlet.font stays on the last one used after the loop.
                    BitmapTextMidlet.font = (itemEnabled[idx] ? enabledFont : disabledFont);
                    BitmapTextMidlet.drawText(g, itemTxt, (screenWidth - itemWidths[idx]) / 2, itemTop);
                    // Each row adds slideSpeed again, which spreads the rows apart while the list
                    // is moving.
                    drawY += slideSpeed + (lineHeight + itemSpacing << 5);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                break;
            }
            case 6: {
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // A newly chosen image in slot 1 replaces the shown one before drawing.
                if (sprites[1] != null) {
                    sprites[0] = sprites[1];
                    sprites[1] = null;
                }
                sprites[0].draw(g, 0, 0, 0);
                // Footer labels show on odd frames only. The right label is drawn only with more
                // than two unlocked levels, right-aligned using the width drawText returns when
                // given no Graphics.
                if ((frameCounter & 1) == 1) {
                    BitmapTextMidlet.drawText(g, footerLeft, 1, screenHeight - lineHeight - 1);
                    if (BitmapTextMidlet.unlockedLevels <= 2) {
                        return;
                    }
                    BitmapTextMidlet.drawText(g, footerRight, screenWidth - BitmapTextMidlet.drawText(null, footerRight, 0, 0) - 1, screenHeight - lineHeight - 1);
                    return;
                }
                return;
            }
            case 7: {
                sprites[1].draw(g, 0, 0, 0);
                // After a pause, both held-scroll flags are cleared so a key held at that moment
                // does not keep scrolling.
                if (BitmapTextMidlet.paused) {
                    BitmapTextMidlet.paused = false;
                    scrollUp = (scrollDown = false);
                }
                switch (subState) {
                    case 0: {
                        // Text slides in from the right, losing a fifth of its offset per frame
                        // until under one pixel.
                        if (slideX >> 5 > 0) {
                            slideX -= slideX / 5;
                            break;
                        }
                        subState = 2;
                        break;
                    }
                    case 1: {
                        // The slide-out accelerates until the text is a full screen width to the
                        // right, then returns to the main menu.
                        if (slideX < screenWidth << 5) {
                            slideX += slideVelocity;
                            slideVelocity += 33;
                            break;
                        }
                        nextState = 3;
                        break;
                    }
                    case 2: {
                        if (maxScroll <= 0) {
                            break;
                        }
                        if (scrollPos < scrollTarget) {
                            // Moves a quarter of the distance, rounded up, so scrollPos reaches
                            // scrollTarget exactly instead of stalling short.
                            scrollPos += (scrollTarget - scrollPos + 3) / 4;
                        }
                        if (scrollPos > scrollTarget) {
                            scrollPos -= (scrollPos - scrollTarget + 3) / 4;
                            break;
                        }
                        break;
                    }
                }
                g.setClip(0, listInset, screenWidth, screenHeight - (listInset << 1));
                int lineIdx = 0;
                int lineY = scrollPos >> 5;
                final int offsetX = slideX >> 5;
                // Line y is counted from the top of the window inside listInset. The translate is
                // undone after the loop.
                g.translate(0, listInset);
                for (; lineY < screenHeight - listInset - listInset && lineIdx < lineTexts.length; lineY += rowStride, ++lineIdx) {
                    // Lines entirely above the window are skipped. The loop stops at the first
                    // line below it.
                    if (lineY + textLineHeight < 0) {
                        continue;
                    }
                    BitmapTextMidlet.drawText(g, lineTexts[lineIdx], itemXOffsets[lineIdx] + offsetX, lineY);
                }
                g.translate(0, 0 - listInset);
                g.setClip(0, 0, screenWidth, screenHeight);
                if (subState == 2 && maxScroll > 0) {
                    // Each frame a key is held moves the target one row, kept between −maxScroll
                    // and 0.
                    if (scrollUp) {
                        scrollTarget = Math.min(scrollTarget + scrollStep, 0);
                    }
                    if (scrollDown) {
                        scrollTarget = Math.max(scrollTarget - scrollStep, -maxScroll);
                    }
                    // Arrows show on 4 of every 8 frames. Frame 0 is the up arrow when scrolled
                    // down, frame 1 the down arrow when more text remains, and frame 2 is always
                    // drawn at the left.
                    if ((frameCounter & 7) > 3) {
                        if (scrollTarget >> 5 < 0) {
                            arrowSprite.draw(g, 0, screenWidth - arrowSprite.width >> 1, 3);
                        }
                        if (scrollTarget > -maxScroll) {
                            arrowSprite.draw(g, 1, screenWidth - arrowSprite.width >> 1, screenHeight - 3 - arrowSprite.height);
                        }
                        arrowSprite.draw(g, 2, 3, (screenHeight - arrowSprite.height) * 3 >> 2);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            }
            case 9:
            case 10: {
                sprites[1].draw(g, 0, 0, 0);
                // Vertically centres the block of lines. For example, height 208 and 4 lines of
                // stride 14 start at y 76.
                int textY2 = screenHeight - rowStride * lineTexts.length >> 1;
                for (int ln = 0; ln < lineTexts.length; ++ln) {
                    BitmapTextMidlet.drawText(g, lineTexts[ln], itemXOffsets[ln], textY2);
                    textY2 += rowStride;
                }
                if (blinkToggle) {
                    BitmapTextMidlet.drawText(g, itemLabels[0], 1, screenHeight - lineHeight - 1);
                    BitmapTextMidlet.drawText(g, itemLabels[1], screenWidth - BitmapTextMidlet.drawText(null, itemLabels[1], 0, 0) - 1, screenHeight - lineHeight - 1);
                }
                blinkToggle = !blinkToggle;
                return;
            }
            default: {
                return;
            }
        }
        // Only states 2, 3 and 12 reach here. The logo and title move a fifth of the way to their
        // targets each frame.
        logoY += (logoTargetY - logoY) / 5;
        titleY += (titleTargetY - titleY) / 5;
        logoSprite.draw(g, 0, (screenWidth - logoSprite.width) / 2, logoY >> 5);
        titleSprite.draw(g, 0, (screenWidth - titleSprite.width) / 2, titleY >> 5);
        // Both values approach whole-pixel targets from below the screen and stop within 4 units,
        // so the pixel comparison turns true once the intro has settled.
        if (state == 2 && logoY >> 5 == logoTargetY >> 5 && titleY >> 5 == titleTargetY >> 5) {
            if (BitmapTextMidlet.packCount > 1) {
                nextState = 12;
            } else {
                nextState = 3;
            }
            fadeActive = true;
            stateDeadline = System.currentTimeMillis() + transitionDelay;
        }
        // Completing the unlock sequence paints the whole screen white for this one frame.
        if (flashPending) {
            flashPending = false;
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
    }

    /** Loads an item's label and width and marks it enabled. */
    private void setItem(final int textIndex, final int position, final String path) {
        // A null path reads numbered text, and a path reads that line of the file. The width is
        // measured by drawing with no Graphics.
        itemLabels[position] = (path == null) ? BitmapTextMidlet.readText(textIndex) : BitmapTextMidlet.readLine(textIndex, path);
        itemWidths[position] = BitmapTextMidlet.drawText(null, itemLabels[position], 0, 0);
        itemEnabled[position] = true;
    }

    /** Returns the next state to transition to. */
    public final int getNextState() {
        return nextState;
    }

    static {
        screenWidth = BitmapTextMidlet.screenWidth();
        screenHeight = BitmapTextMidlet.screenHeight();
        wobbleOffsets = new int[]{1, 2, 2, 1, -1, -2, -2, -1};
        unlockCode = new int[]{42, 54, 57, 54, 57, 42};
        // Stored in fixed-point, the same as the logo positions it seeds.
        vertOffset = GameCanvas.readDataByte(0) << 5;
        headerTop = GameCanvas.readDataByte(1);
        lineHeight = GameCanvas.readDataByte(2);
        itemSpacing = GameCanvas.readDataByte(3);
        leftMargin = GameCanvas.readDataByte(4);
        smallPad = GameCanvas.readDataByte(5);
        bigPad = GameCanvas.readDataByte(6);
        smallPadTwice = smallPad + smallPad;
        bigPadTwice = bigPad + bigPad;
        slideExtra = GameCanvas.readDataByte(7);

        innerPad = GameCanvas.readDataByte(8);
        textLineHeight = GameCanvas.readDataByte(9);
        lineGap = GameCanvas.readDataByte(10);
        rowStride = (textLineHeight + lineGap);
        // One text row in fixed-point, which is the viewer's scroll step per frame.
        scrollStep = rowStride << 5;
        listInset = GameCanvas.readDataByte(11);
        hiddenMargin = GameCanvas.readDataByte(12);
        footerPad = GameCanvas.readDataByte(13);
        bodyGap = GameCanvas.readDataByte(14);
        // Three bytes form a 0xRRGGBB colour, each masked to its unsigned value.
        clearColor = ((GameCanvas.readDataByte(15) & 0xff) << 16) + ((GameCanvas.readDataByte(16) & 0xff) << 8) + (GameCanvas.readDataByte(17) & 0xff);
        // Data bytes count tenths of a second. For example, 15 gives 1500 ms.
        splashDelay = GameCanvas.readDataByte(18) * 100;
        transitionDelay = GameCanvas.readDataByte(19) * 100;

        offsetY = GameCanvas.readDataByte(28) << 5;
        firstEntry = false;
        lastSelection = 0;
        unlocked = false;
        hexPath = "/k" + ((GameCanvas.backgroundId < 10) ? "0" : "") + GameCanvas.backgroundId + ".hex";
        fadeActive = false;
        stateDeadline = 0L;
    }
}
