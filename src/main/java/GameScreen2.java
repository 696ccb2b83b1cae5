/*
 * Runs a family of menu-style screens chosen by an integer id: a splash image, a title with a
 * sliding header and footer, a main menu or pack list, an image gallery, a scrolling text page,
 * two two-choice prompts and a final screen that may open a web address. The constructor calls
 * loadScreen once, which loads sprites and text and sets starting positions for that id. handleKey
 * and releaseKey change selection, scroll flags and sub-state, and paint moves every animation one
 * step per call before drawing. Positions are in fixed point with 5 fractional bits (32 units per
 * pixel) and ease toward targets. The screen never switches itself; it writes the wanted screen id
 * into nextState, exposed through getNextState, and layout constants come from data bytes read
 * once in the static initializer.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 {
    /**
     * Static, so once the key sequence is completed it stays set for every later instance.
     */
    public static boolean unlocked;
    /**
     * Phase counter for blinking and shake. Nothing in this class changes it; paint only reads it.
     */
    public int frame = 0;
    /**
     * While true and timerEnd is still ahead, paint draws nothing at all on screens 2, 3 and 12.
     */
    public static boolean splashActive;
    public static final int itemGap;
    public static final int lineHeight;
    /**
     * On menu screens slot 0 is the highlight image and slot 1 the backdrop. On the gallery, slot
     * 1 holds a freshly loaded page that paint moves into slot 0.
     */
    private FrameSet[] images = new FrameSet[2];
    private FrameSet arrowSprite;
    /**
     * Fixed-point step of the text page's exit slide; it starts at one pixel and grows by 33 units
     * on every frame.
     */
    private int slideVelocity;

    private boolean blinkToggle;
    /**
     * Per-line X position that centres each wrapped line horizontally.
     */
    private int[] itemOffsets;
    /**
     * Sub-state: 0 sliding in, 1 sliding out, 2 interactive, and on menus 3 once the slide-out has
     * finished.
     */
    private int state;
    private int nextState;
    private int screenId;
    /**
     * Count of keys of cheatCode matched in a row so far.
     */
    private int cheatIndex;
    /**
     * Makes the next paint that reaches its common tail end with one white full-screen fill.
     */
    private boolean flashPending;
    /**
     * Held-key flags for the text page, set on press and cleared on release or after a pause.
     */
    private boolean scrollUp;
    private boolean scrollDown;
    private String leftSoftKey;
    private String rightSoftKey;
    private String titleText;
    /**
     * headerY, footerY and their targets are fixed-point Y values; paint moves each a fifth of the
     * way toward its target per call.
     */
    private FrameSet headerSprite;
    private int headerY;
    private int headerTargetY;
    private FrameSet footerSprite;
    private int footerY;
    private int footerTargetY;
    /**
     * Pixel top of the selected row as measured during the previous menu paint. It starts large,
     * so the highlight test in paint skips drawing until a row pass has recorded a real value, on
     * screens shorter than that.
     */
    private int selectedTopY = 1000;
    /**
     * Fixed-point resting Y of the header on the title screen, copied from startY.
     */
    private int homeY;
    private FrameSet overlayImage;

    /**
     * Lower limit of the area the menu keeps the selected row inside, edgeGap pixels above the
     * view's bottom.
     */
    private int getContentBottom() {
        return getViewTop() + getViewHeight() - edgeGap;
    }

    private static int getBelowScreenY() {
        // Shift binds looser than addition, so this is (screenHeight + hiddenMargin) << 5, a
        // fixed-point Y just past the bottom edge.
        return screenHeight + hiddenMargin << 5;
    }

    /**
     * Pixel sizes of the display, read once in the static initializer.
     */
    private static int screenHeight;
    private static int extraGap;
    private int selectedIndex = 0;
    /**
     * Fixed-point vertical scroll added to every menu row, used to keep the selection in view. It
     * is reset to zero each time a screen loads.
     */
    private int scrollOffset;
    /**
     * Gallery page number, cycled between 1 and unlockedLevels - 1.
     */
    private int pageIndex;
    private String[] lines;
    private String[] itemLabels;
    private int[] itemWidths;
    private boolean[] itemEnabled;
    private FrameSet disabledFont;
    private FrameSet enabledFont;
    /**
     * Pixel Y of the first menu row at rest, either centred in the view or at the content top.
     */
    private int listTop;
    /**
     * Fixed-point spread added before the first row and again between each pair of rows. Row i
     * sits at listTop + (i+1)*listSpring + i*pitch, so lower rows travel further. The list fans
     * open as this grows and closes as it shrinks toward zero.
     */
    private int listSpring;
    /**
     * Pixel height of the menu view. For example, with screenHeight 208, a footer 20 high and
     * bottomMargin 2, the bottom edge is 186; with marginTop 4, a header 30 high and viewPad 3,
     * the top is 37, giving 186 - 37 - 3 = 146.
     */
    private int getViewHeight() {
        return getBottomEdge() - getViewTop() - viewPad;
    }
    private static int edgeGap;

    private static int bottomMargin;
    /**
     * Needs headerSprite to be loaded, so it only works on screens that load it.
     */
    private int getViewTop() {
        return marginTop + headerSprite.heightUnits + viewPad;
    }
    private static int marginTop;
    private static int viewPad;

    private int getContentTop() {
        return getViewTop() + edgeGap;
    }

    private static int screenWidth;
    private static int rowGap;
    /**
     * rowPitch is the pixel distance between text lines, and scrollStep is the same distance in
     * fixed point.
     */
    private static int rowPitch;
    private static int scrollStep;
    private static int textLineHeight;
    private static int clipMargin;
    private static int listOffset;
    /**
     * Key codes that have to be pressed in this exact order on a menu to set unlocked.
     */
    private static int[] cheatCode;

    /**
     * Set by menu entry 4 when a URL exists and cleared by declining on screen 10. It is checked
     * when screen 11 loads.
     */
    private static boolean pendingPlatformRequest;

    private static int hiddenMargin;
    private static int startY;
    private static int offsetAdjust;

    /**
     * Fixed-point distance the text page can scroll; it is zero when all lines fit inside the
     * clipped band.
     */
    private int scrollLimit;
    private static int padX;
    private static int padY;
    private static int padXTotal;
    private static int padYTotal;
    private static int backgroundColor;

    /**
     * Both delays are data bytes times 100, so they are in milliseconds for comparison with
     * currentTimeMillis.
     */
    private static long splashDelay;
    private static long screenDelay;
    private static long timerEnd;

    private static String resourcePath;

    /**
     * Horizontal slide of the text page, then the current and aimed vertical scroll. All are fixed
     * point, and the vertical values are zero or negative while scrolling.
     */
    private int scrollPosX;
    private int scrollPos;
    private int scrollTarget;
    /**
     * homeY is set before loadScreen because loading screen 2 can overwrite it from offsetAdjust.
     */
    public GameScreen2(int screenId) {
        this.homeY = startY;
        this.cheatIndex = 0;
        this.flashPending = false;
        this.scrollPosX = 0;
        this.scrollPos = 0;
        this.scrollTarget = 0;
        this.slideVelocity = 32;
        this.scrollUp = false;
        this.scrollDown = false;
        this.blinkToggle = false;
        loadScreen(screenId);
    }

    /**
     * Loads each screen's sprites, text and start positions. Unknown ids only store screenId and
     * clear scrollOffset, and paint then draws nothing for them.
     */
    private void loadScreen(int index) {
        screenId = index;
        scrollOffset = 0;
        switch (index) {
            case 1:
                // Falls back to the common footer sheet when the first sheet has no frames.
                footerSprite = FrameSet.load("/k50.hex");
                if (footerSprite.frames == null) {
                    footerSprite = FrameSet.load("/k14.hex");
                }
                try {
                    // Any exception, or an empty or absent property, leaves urlEnabled unchanged;
                    // because it is static, an earlier true stays true.
                    url = BitmapTextMidletAlt.midlet.getAppProperty("GMG-URLT");
                    if (url != null && url.length() > 0) {
                        urlEnabled = true;
                    }
                } catch (Exception ignored) {
                }
                break;

            case 2:
                // Makes the next menu load keep the header where the title left it instead of
                // sliding it in from above.
                firstEntry = true;
                headerSprite = FrameSet.load("/t16.hex");
                footerSprite = FrameSet.load("/k14.hex");
                overlayImage = FrameSet.load("/k12.hex");
                images[0] = FrameSet.load(resourcePath, 64);
                // When the line is present it replaces BitmapTextMidletAlt.packCount; a
                // non-numeric line throws NumberFormatException out of this method.
                String countText = BitmapTextMidletAlt.readLine(0, "/t60.hex");
                if (countText != null) {
                    BitmapTextMidletAlt.packCount = Integer.parseInt(countText);
                }
                // Footer and header both start at the screen's bottom edge and glide to their
                // resting places as paint runs.
                footerY = screenHeight << 5;
                footerTargetY = getBottomEdge() << 5;
                if (offsetAdjust != 0) {
                    // Places the header so its bottom sits offsetAdjust above the footer's resting
                    // Y; all three values are already fixed-point. startY keeps it for the menu
                    // built next.
                    homeY = startY = footerTargetY - offsetAdjust - (headerSprite.heightUnits << 5);
                }
                headerY = screenHeight << 5;
                headerTargetY = homeY;
                break;

            case 3:
            case 12:
                state = 0;
                titleText = BitmapTextMidletAlt.readText(10);
                if (images[0] == null) {
                    images[0] = FrameSet.load(resourcePath, 80);
                }
                BitmapTextMidletAlt.clearResources();
                if (images[1] == null) {
                    images[1] = loadBackdrop();
                }
                BitmapTextMidletAlt.clearResources();
                enabledFont = BitmapTextMidletAlt.font;
                disabledFont = FrameSet.load("/k13.hex", 512);
                headerSprite = FrameSet.load("/t16.hex");
                footerSprite = FrameSet.load("/k14.hex");
                if (index == 3) {
                    // Restores the menu position saved when an entry was last chosen.
                    selectedIndex = savedIndex;
                    // Six entries, or five without a URL.
                    int count = 6;
                    if (!urlEnabled) {
                        --count;
                    }
                    itemLabels = new String[count];
                    itemWidths = new int[count];
                    itemEnabled = new boolean[count];
                    for (int i = 0; i < count; ++i) {
                        setItem(i + 0, i, null);
                    }
                    if (!urlEnabled) {
                        // With five entries the loop fills indices 0 to 4 from texts 0 to 4; this
                        // then overwrites index 4 with text 5, so text 4 is the one left out.
                        setItem(count + 0, count - 1, null);
                    }
                    // Below level 2 the first and third entries are disabled; enabled items use
                    // enabledFont and disabled ones disabledFont.
                    if (index == 3 && BitmapTextMidletAlt.unlockedLevels < 2) {
                        itemEnabled[2] = false;
                        itemEnabled[0] = false;
                    }
                    if (index == 3 && BitmapTextMidletAlt.progress < 2) {
                        itemEnabled[0] = false;
                    }
                }
                if (index == 12) {
                    itemLabels = new String[BitmapTextMidletAlt.packCount];
                    itemWidths = new int[BitmapTextMidletAlt.packCount];
                    itemEnabled = new boolean[BitmapTextMidletAlt.packCount];
                    for (int i = 0; i < BitmapTextMidletAlt.packCount; ++i) {
                        setItem(1 + (i << 1), i, "/t60.hex");
                    }
                }
                // n rows plus n-1 gaps plus edgeGap at both ends. For example, 5 rows with
                // lineHeight 12 and itemGap 4 and edgeGap 3 give 5*16 - 4 + 6 = 82 pixels.
                final int totalMenuHeight = this.itemLabels.length * (GameScreen2.lineHeight + GameScreen2.itemGap) - GameScreen2.itemGap + GameScreen2.edgeGap + GameScreen2.edgeGap;
                // A list shorter than the view is centred in it; a longer one starts at the
                // content top and relies on scrollOffset.
                if (totalMenuHeight < this.getViewHeight()) {
                    this.listTop = this.getContentTop() + (this.getViewHeight() - totalMenuHeight) / 2;
                }
                else {
                    this.listTop = this.getContentTop();
                }
                // Shift binds looser than the additions, so the whole pixel distance is scaled.
                // The first row therefore starts listOffset pixels below the screen bottom.
                this.listSpring = GameScreen2.screenHeight - this.listTop + GameScreen2.listOffset << 5;
                this.headerTargetY = GameScreen2.marginTop << 5;
                this.footerTargetY = this.getBottomEdge() << 5;
                // Coming straight from the title, header and footer stay where they are; otherwise
                // both start off-screen and the header's target is one pixel (32 units) lower.
                if (firstEntry) {
                    this.headerY = this.homeY;
                    this.footerY = this.getBottomEdge() << 5;
                }
                else {
                    this.headerY = this.getOffscreenY();
                    this.footerY = getBelowScreenY();
                    this.headerTargetY += 32;
                }
                firstEntry = false;
                break;

            case 6:
                GameView.setFrameDelay(200);
                pageIndex = 1;
                // Page 1 is loaded first and the second slot is emptied so paint does not swap in
                // a stale page.
                images[0] = FrameSet.loadIndexed(pageIndex, 64);
                images[1] = null;
                leftSoftKey = BitmapTextMidletAlt.readText(13);
                rightSoftKey = BitmapTextMidletAlt.readText(14);
                break;

            case 7:
                state = 0;
                arrowSprite = FrameSet.load("/k15.hex");
                images[1] = loadBackdrop();
                if (index == 7) {
                    // Lines wrap to the screen width less 16 pixels.
                    lines = BitmapTextMidletAlt.wrapText(BitmapTextMidletAlt.readText(21), screenWidth - 16);
                }
                itemOffsets = new int[lines.length];
                for (int i = 0; i < lines.length; ++i) {
                    // drawText with a null Graphics is used here only for its return value, the
                    // text width.
                    itemOffsets[i] = (screenWidth - BitmapTextMidletAlt.drawText(null, lines[i], 0, 0)) / 2;
                }
                // Text height (rows times pitch minus the last gap) minus the clipped band height,
                // all scaled afterwards. For example, 10 lines with pitch 14 and rowGap 2 on a 208
                // screen with clipMargin 20 give 140 - 2 - 168 = -30 pixels.
                scrollLimit = lines.length * rowPitch - rowGap - (screenHeight - clipMargin - clipMargin) << 5;
                // Text starts one screen width to the right and slides in.
                scrollPosX = screenWidth << 5;
                // Text that fits is shifted down by half the spare room, so in the example above
                // scrollPos becomes 15 pixels, and scrolling is turned off.
                if (scrollLimit < 0) {
                    scrollPos = 0 - (scrollLimit >> 1);
                    scrollLimit = 0;
                } else {
                    scrollPos = 0;
                }
                break;

            case 11:
                try {
                    // Any failure to open the address is ignored, and stopping the shared screen
                    // still happens either way.
                    if (pendingPlatformRequest) {
                        BitmapTextMidletAlt.midlet.platformRequest(url);
                    }
                } catch (Exception ignored) {
                }
                if (BitmapTextMidletAlt.screen != null) {
                    BitmapTextMidletAlt.screen.stop();
                }
                break;

            case 9:
            case 10:
                GameView.setFrameDelay(200);
                images[1] = loadBackdrop();
                itemLabels = new String[2];
                itemLabels[0] = BitmapTextMidletAlt.readText(17);
                itemLabels[1] = BitmapTextMidletAlt.readText(18);
                // Screen 9 shows text 19 and screen 10 shows text 16; both use texts 17 and 18 as
                // soft key labels.
                int textIndex = 19;
                if (index == 10) {
                    textIndex = 16;
                }
                lines = BitmapTextMidletAlt.wrapText(BitmapTextMidletAlt.readText(textIndex), screenWidth - 16);
                itemOffsets = new int[lines.length];
                for (int i = 0; i < lines.length; ++i) {
                    itemOffsets[i] = (screenWidth - BitmapTextMidletAlt.drawText(null, lines[i], 0, 0)) >> 1;
                }
                break;
        }
    }

    /**
     * Takes a raw key code and an action code. On menus every key also feeds the key-sequence
     * check before the action is handled.
     */
    public final void handleKey(int keyCode, int keyAction) {
        switch (screenId) {
            case 1:
                break;
            case 2:
                break;
            case 3:
            case 12:
                if (!unlocked) {
                    // Progress through the key sequence restarts on any wrong key; once it
                    // completes it cannot trigger again, since unlocked is static and stays set.
                    if (GameScreen2.cheatCode[cheatIndex] == keyCode) {
                        ++cheatIndex;
                        if (cheatIndex == GameScreen2.cheatCode.length) {
                            unlocked = true;
                            flashPending = true;
                        }
                    }
                    else {
                        cheatIndex = 0;
                    }
                }
                switch (keyAction) {
                    case 1:
                        // Selection moves only while the list is sliding in or interactive, so it
                        // cannot change during the exit slide.
                        if (state != 2 && state != 0) {
                            break;
                        }
                        selectedIndex = Math.max(selectedIndex - 1, 0);
                        break;
                    case 6:
                        if (state != 2 && state != 0) {
                            break;
                        }
                        selectedIndex = Math.min(selectedIndex + 1, itemLabels.length - 1);
                        break;
                    case 8:
                        // Disabled entries ignore confirm. listSpring grows by a quarter of itself
                        // when sliding out, so a zero value is bumped to one pixel or it would
                        // never grow.
                        if (itemEnabled[selectedIndex]) {
                            state = 1;
                            if (listSpring == 0) {
                                listSpring = 32;
                            }
                            this.headerTargetY = this.getOffscreenY();
                            this.footerTargetY = GameScreen2.getBelowScreenY();
                        }
                        break;
                }
                break;

            case 6:
                // The left key returns to the main menu.
                if (isLeftKey(keyCode, keyAction)) {
                    nextState = 3;
                }
                else {
                    boolean changed = false;
                    // Pages wrap in both directions. With unlockedLevels 4 the pages are 1, 2, 3,
                    // and stepping back from 1 gives 3.
                    if (keyAction == 2) {
                        changed = true;
                        --pageIndex;
                        if (pageIndex < 1) {
                            pageIndex = BitmapTextMidletAlt.unlockedLevels - 1;
                        }
                    }
                    if (isRightKey(keyCode, keyAction)) {
                        changed = true;
                        ++pageIndex;
                        if (pageIndex >= BitmapTextMidletAlt.unlockedLevels) {
                            pageIndex = 1;
                        }
                    }
                    if (changed) {
                        // The new page goes into slot 1, and the next paint moves it into slot 0.
                        images[1] = FrameSet.loadIndexed(pageIndex, 64);
                        BitmapTextMidletAlt.clearResources();
                        break;
                    }
                }
                break;

            case 7:
                switch (keyAction) {
                    case 1:
                        scrollUp = true;
                        break;
                    case 2:
                    case 8:
                        // Either key starts the exit slide, but only from the interactive state.
                        if (state == 2) {
                            state = 1;
                        }
                        break;
                    case 6:
                        scrollDown = true;
                        break;
                }
                break;

            case 9:
                if (isLeftKey(keyCode, keyAction)) {
                    // Progress is reset to 1 and saved before moving to screen 5.
                    BitmapTextMidletAlt.progress = 1;
                    BitmapTextMidletAlt.saveProgress();
                    nextState = 5;
                }
                if (isRightKey(keyCode, keyAction)) {
                    nextState = 3;
                }
                break;

            case 10:
                if (isLeftKey(keyCode, keyAction)) {
                    nextState = 11;
                }
                if (isRightKey(keyCode, keyAction)) {
                    nextState = 3;
                    // Declining clears the request set by menu entry 4 so the address is not
                    // opened later.
                    pendingPlatformRequest = false;
                }
                break;
        }
    }

    /**
     * Right is key code -7 or action 5.
     */
    private static boolean isRightKey(int keyCode, int keyAction) {
        return keyCode == -7 || keyAction == 5;
    }

    private static boolean isLeftKey(int keyCode, int keyAction) {
        // Left is key code -6 or action 8, unless the code is -7, so a key that matches both rules
        // counts only as right.
        return (keyCode == -6 || keyAction == 8) && keyCode != -7;
    }

    /**
     * Only the text page tracks releases, to end a held scroll.
     */
    public final void releaseKey(int keyAction) {
        switch (screenId) {
            default:
                break;
            case 7:
                switch (keyAction) {
                    case 1:
                        scrollUp = false;
                        break;
                    case 6:
                        scrollDown = false;
                        break;
                }
                break;
        }
    }

    private static FrameSet loadBackdrop() {
        return FrameSet.load(resourcePath, 320);
    }

    /**
     * Pixel Y of the footer's top when it is at rest.
     */
    private int getBottomEdge() {
        return GameScreen2.screenHeight - this.footerSprite.heightUnits - this.bottomMargin;
    }

    private int selectedBottomY;
    /**
     * Eight-step offset loop. paint reads X at frame and Y a quarter cycle later, so at frame 0
     * the highlight is offset by 1 and 2.
     */
    private static int[] shakeTable = new int[]{1, 2, 2, 1, -1, -2, -2, -1};

    private int getOffscreenY() {
        // Fixed-point Y that puts the header fully above the top edge by hiddenMargin extra pixels.
        return 0 - this.headerSprite.heightUnits - GameScreen2.hiddenMargin << 5;
    }

    /**
     * Static, so it carries the title-to-menu handoff between separate instances.
     */
    private static boolean firstEntry;
    /**
     * Screens 2, 3 and 12 break out of the switch into the shared header and footer tail; all
     * others return early. Several branches also advance animation state, so each call is one
     * frame.
     */
    public final void paint(Graphics g) {
        switch (this.screenId) {
            case 1: {
                g.setColor(GameScreen2.backgroundColor);
                g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);

                this.footerSprite.drawFrame(g, 0, (GameScreen2.screenWidth - this.footerSprite.widthUnits) / 2, (GameScreen2.screenHeight - this.footerSprite.heightUnits) / 2);
                // The splash draws once, then at once asks for screen 2 and starts the splash
                // timer, during which screen 2 paints nothing.
                this.nextState = 2;
                GameScreen2.splashActive = true;
                timerEnd = System.currentTimeMillis() + splashDelay;
                return;
            }
            case 2: {
                if (GameScreen2.splashActive && System.currentTimeMillis() < GameScreen2.timerEnd) {
                    return;
                }
                GameScreen2.splashActive = false;

                this.images[0].drawFrame(g, 0, 0, 0);
                
                if (this.overlayImage.frames != null) {
                    this.overlayImage.drawFrame(g, 0, 0, 0);
                }
                break;
            }
            case 6: {
                g.setColor(16777215);
                g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);

                // Moves a page loaded by handleKey into the drawn slot.
                if (this.images[1] != null) {
                    this.images[0] = this.images[1];
                    this.images[1] = null;
                }

                this.images[0].drawFrame(g, 0, 0, 0);
                
                // Soft key labels show on odd frames only. The right label appears only when there
                // are at least two pages to cycle.
                if ((this.frame & 1) == 0x1) {
                    BitmapTextMidletAlt.drawText(g, this.leftSoftKey, 1, GameScreen2.screenHeight - GameScreen2.lineHeight - 1);
                    if (BitmapTextMidletAlt.unlockedLevels > 2) {
                        BitmapTextMidletAlt.drawText(g, this.rightSoftKey, GameScreen2.screenWidth - BitmapTextMidletAlt.drawText(null, this.rightSoftKey, 0, 0) - 1, GameScreen2.screenHeight - GameScreen2.lineHeight - 1);
                    }
                }
                return;
            }
            case 7: {
                this.images[1].drawFrame(g, 0, 0, 0);
                
                // Consumes the shared pause flag and drops held-scroll flags, so scrolling does
                // not continue after a pause.
                if (BitmapTextMidletAlt.paused) {
                    BitmapTextMidletAlt.paused = false;
                    this.scrollUp = false;
                    this.scrollDown = false;
                }
                
                switch (this.state) {
                    case 0: {
                        // Slide-in covers a fifth of the remaining distance per frame and becomes
                        // interactive once under one pixel is left.
                        if (this.scrollPosX >> 5 > 0) {
                            this.scrollPosX -= this.scrollPosX / 5;
                            break;
                        }
                        this.state = 2;
                        break;
                    }
                    case 1: {
                        // The exit slide accelerates until the text is a full screen width to the
                        // right, then asks for the main menu.
                        if (this.scrollPosX < GameScreen2.screenWidth << 5) {
                            this.scrollPosX += this.slideVelocity;
                            this.slideVelocity += 33;
                            break;
                        }
                        this.nextState = 3;
                        break;
                    }
                    case 2: {
                        if (this.scrollLimit > 0) {
                            // Adding 3 before dividing rounds the step up, so a gap of 1 or 2
                            // units still moves one unit and the target is reached exactly.
                            if (this.scrollPos < this.scrollTarget) {
                                this.scrollPos += (this.scrollTarget - this.scrollPos + 3) / 4;
                            }
                            if (this.scrollPos > this.scrollTarget) {
                                this.scrollPos -= (this.scrollPos - this.scrollTarget + 3) / 4;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                }

                // text items
                g.setClip(0, this.clipMargin, GameScreen2.screenWidth, GameScreen2.screenHeight - (this.clipMargin << 1));
                int i = 0;
                int rowY = this.scrollPos >> 5;
                int offsetX = this.scrollPosX >> 5;
                g.translate(0, this.clipMargin);
                // Stops at the first row below the band and skips rows that end above it.
                while (rowY < GameScreen2.screenHeight - this.clipMargin - this.clipMargin && i < this.lines.length) {
                    if (rowY + GameScreen2.textLineHeight >= 0) {
                        BitmapTextMidletAlt.drawText(g, this.lines[i], this.itemOffsets[i] + offsetX, rowY);
                    }
                    rowY += this.rowPitch;
                    ++i;
                }
                g.translate(0, -this.clipMargin);
                g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                
                if (this.state == 2) {

                    // scroll arrows
                    if (this.scrollLimit > 0) {
                        if (this.scrollUp) {
                            // While a key is held the target moves one row per frame, clamped
                            // between -scrollLimit and 0.
                            this.scrollTarget = Math.min(this.scrollTarget + GameScreen2.scrollStep, 0);
                        }
                        if (this.scrollDown) {
                            this.scrollTarget = Math.max(this.scrollTarget - GameScreen2.scrollStep, -this.scrollLimit);
                        }
                        // Arrows show on 4 of every 8 frames. Up shows once scrolled at least a
                        // pixel, down shows until the limit, and frame 2 is always drawn at the
                        // left.
                        if ((this.frame & 7) > 0x3) {
                            if (this.scrollTarget >> 5 < 0) {
                                this.arrowSprite.drawFrame(g, 0, GameScreen2.screenWidth - this.arrowSprite.widthUnits >> 1, 3);
                            }
                            if (this.scrollTarget > -this.scrollLimit) {
                                this.arrowSprite.drawFrame(g, 1, GameScreen2.screenWidth - this.arrowSprite.widthUnits >> 1, GameScreen2.screenHeight - 3 - this.arrowSprite.heightUnits);
                            }
                            this.arrowSprite.drawFrame(g, 2, 3, (GameScreen2.screenHeight - this.arrowSprite.heightUnits) * 3 >> 2);
                        }
                    }
                }
                return;
            }
            case 3:
            case 12: {
                if (GameScreen2.splashActive && System.currentTimeMillis() < GameScreen2.timerEnd) {
                    return;
                }
                GameScreen2.splashActive = false;

                this.images[1].drawFrame(g, 0, 0, 0);
                
                switch (this.state) {
                    case 0: {
                        // The list closes by a quarter of the spread per frame until less than one
                        // pixel is left.
                        if (this.listSpring >> 5 > 0) {
                            this.listSpring -= this.listSpring / 4;
                            break;
                        }
                        this.state = 2;
                        break;
                    }
                    case 1: {
                        // Opens by a quarter per frame until the first row, adjusted for
                        // scrollOffset, is listOffset below the screen.
                        if (this.listSpring >> 5 < GameScreen2.screenHeight - this.listTop - (this.scrollOffset >> 5) + GameScreen2.listOffset) {
                            this.listSpring += this.listSpring / 4;
                            break;
                        }
                        this.state = 3;
                        break;
                    }
                    case 2: {
                        // Uses row bounds recorded during the previous paint, and each frame
                        // scrolls a fifth of the overshoot toward the content area.
                        if (this.selectedTopY < this.getContentTop()) {
                            this.scrollOffset += (this.getContentTop() - this.selectedTopY << 5) / 5;
                        }
                        if (this.selectedBottomY > this.getContentBottom()) {
                            this.scrollOffset -= (this.selectedBottomY - this.getContentBottom() << 5) / 5;
                        }
                        break;
                    }
                    case 3: {
                        // Turns the saved selection into the next screen id. Entry 1 goes to
                        // screen 9 only with both unlockedLevels and progress at least 2,
                        // otherwise to screen 5.
                        if (this.screenId == 3) {
                            GameScreen2.savedIndex = this.selectedIndex;
                            switch (this.selectedIndex) {
                                case 0: {
                                    this.nextState = 5;
                                    break;
                                }
                                case 1: {
                                    this.nextState = 9;
                                    if (BitmapTextMidletAlt.unlockedLevels < 2) {
                                        this.nextState = 5;
                                    }
                                    if (BitmapTextMidletAlt.progress < 2) {
                                        this.nextState = 5;
                                    }
                                    break;
                                }
                                case 2: {
                                    this.nextState = 6;
                                    break;
                                }
                                case 3: {
                                    this.nextState = 7;
                                    break;
                                }
                                case 4: {
                                    if (GameScreen2.urlEnabled) {
                                        GameScreen2.pendingPlatformRequest = true;
                                        this.nextState = 10;
                                        break;
                                    }
                                    this.nextState = 10;
                                    break;
                                }
                                case 5: {
                                    this.nextState = 10;
                                    break;
                                }
                            }
                            final int textY = GameScreen2.screenHeight - BitmapTextMidletAlt.font.heightUnits >> 1;
                            BitmapTextMidletAlt.drawText(g, this.titleText, 10000, textY - (GameScreen2.lineHeight >> 1));
                        }
                        if (this.screenId == 12) {
                            this.nextState = 3;
                            BitmapTextMidletAlt.textPath = BitmapTextMidletAlt.readLine(2 + (this.selectedIndex << 1), "/t60.hex");
                            break;
                        }
                        break;
                    }
                }
                // Fixed-point Y of the first row, moved down by the spread and the scroll.
                int itemY = this.listSpring + (this.listTop << 5) + this.scrollOffset;
                g.setClip(0, this.getViewTop(), GameScreen2.screenWidth, this.getViewHeight());
                // The highlight box is the selected row grown by the padding on every side,
                // widened or narrowed by the shake offsets. Drawing slot 0 clipped to that box
                // shows only the part of the image under it.
                int shakeX = GameScreen2.shakeTable[this.frame % GameScreen2.shakeTable.length];
                final int shakeY = GameScreen2.shakeTable[(this.frame + GameScreen2.shakeTable.length / 4) % GameScreen2.shakeTable.length];
                final int highlightY = this.selectedTopY - GameScreen2.padY - shakeY;
                if (highlightY < GameScreen2.screenHeight) {
                    g.clipRect(GameScreen2.padX - shakeX, highlightY, GameScreen2.screenWidth - GameScreen2.padXTotal + shakeX + shakeX, GameScreen2.lineHeight + GameScreen2.padYTotal + shakeY + shakeY);
                    this.images[0].drawFrame(g, 0, 0, 0);
                    g.setClip(0, this.getViewTop(), GameScreen2.screenWidth, this.getViewHeight());
                }
                for (int i = 0; i < this.itemLabels.length; ++i) {
                    final String label = this.itemLabels[i];
                    final int y = itemY >> 5;
                    if (this.selectedIndex == i) {
                        this.selectedTopY = y;
                        this.selectedBottomY = y + GameScreen2.lineHeight;
                    }
                    // Writes the shared font for each row, so after the loop it keeps the last
                    // row's font.
                    BitmapTextMidletAlt.font = (this.itemEnabled[i] ? this.enabledFont : this.disabledFont);
                    BitmapTextMidletAlt.drawText(g, label, (GameScreen2.screenWidth - this.itemWidths[i]) / 2, y);
                    itemY += this.listSpring + (GameScreen2.lineHeight + GameScreen2.itemGap << 5);
                }
                g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                break;
            }
            case 9: {
                this.images[1].drawFrame(g, 0, 0, 0);

                // Centres the whole block of lines vertically.
                int i = GameScreen2.screenHeight - GameScreen2.rowPitch * this.lines.length >> 1;
                for (int j = 0; j < this.lines.length; ++j) {
                    BitmapTextMidletAlt.drawText(g, this.lines[j], this.itemOffsets[j], i);
                    i += GameScreen2.rowPitch;
                }

                // Soft key labels appear on every other paint.
                if (this.blinkToggle) {
                    BitmapTextMidletAlt.drawText(g, this.itemLabels[0], 1, GameScreen2.screenHeight - GameScreen2.lineHeight - 1);
                    BitmapTextMidletAlt.drawText(g, this.itemLabels[1], GameScreen2.screenWidth - BitmapTextMidletAlt.drawText(null, this.itemLabels[1], 0, 0) - 1, GameScreen2.screenHeight - GameScreen2.lineHeight - 1);
                }
                this.blinkToggle = !this.blinkToggle;
                return;
            }
            case 10: {
                this.images[1].drawFrame(g, 0, 0, 0);

                int i = GameScreen2.screenHeight - GameScreen2.rowPitch * this.lines.length >> 1;
                for (int j = 0; j < this.lines.length; ++j) {
                    BitmapTextMidletAlt.drawText(g, this.lines[j], this.itemOffsets[j], i);
                    i += GameScreen2.rowPitch;
                }

                if (this.blinkToggle) {
                    BitmapTextMidletAlt.drawText(g, this.itemLabels[0], 1, GameScreen2.screenHeight - GameScreen2.lineHeight - 1);
                    BitmapTextMidletAlt.drawText(g, this.itemLabels[1], GameScreen2.screenWidth - BitmapTextMidletAlt.drawText(null, this.itemLabels[1], 0, 0) - 1, GameScreen2.screenHeight - GameScreen2.lineHeight - 1);
                }
                this.blinkToggle = !this.blinkToggle;
                return;
            }
            default:
                return;
        }
        // Header and footer move a fifth of the remaining gap per paint; a gap of 160 units (5
        // pixels) moves them 32 units.
        this.headerY += (this.headerTargetY - this.headerY) / 5;
        this.footerY += (this.footerTargetY - this.footerY) / 5;
        this.headerSprite.drawFrame(g, 0, (GameScreen2.screenWidth - this.headerSprite.widthUnits) / 2, this.headerY >> 5);
        this.footerSprite.drawFrame(g, 0, (GameScreen2.screenWidth - this.footerSprite.widthUnits) / 2, this.footerY >> 5);
        // Once both reach their targets to the pixel, the title asks for the pack list if there is
        // more than one pack, else the menu. It also starts screenDelay, during which that screen
        // paints nothing.
        if (this.screenId == 2 && this.headerY >> 5 == this.headerTargetY >> 5 && this.footerY >> 5 == this.footerTargetY >> 5) {
            if (BitmapTextMidletAlt.packCount > 1) {
                this.nextState = 12;
            }
            else {
                this.nextState = 3;
            }
            GameScreen2.splashActive = true;
            GameScreen2.timerEnd = System.currentTimeMillis() + GameScreen2.screenDelay;
        }
        if (this.flashPending) {
            this.flashPending = false;
            g.setColor(16777215);
            g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        }
    }

    static {
        GameScreen2.screenHeight = BitmapTextMidletAlt.screenHeight();
        unlocked = false;
        GameScreen2.cheatCode = new int[] { 42, 54, 57, 54, 57, 42 };
        GameScreen2.screenWidth = BitmapTextMidletAlt.screenWidth();
        GameScreen2.startY = GameView.readDataByte(0) << 5;
        GameScreen2.marginTop = GameView.readDataByte(1);
        lineHeight = GameView.readDataByte(2);
        itemGap = GameView.readDataByte(3);
        GameScreen2.extraGap = GameView.readDataByte(4);
        GameScreen2.padX = GameView.readDataByte(5);
        GameScreen2.padY = GameView.readDataByte(6);
        GameScreen2.padXTotal = GameScreen2.padX + GameScreen2.padX;
        GameScreen2.padYTotal = GameScreen2.padY + GameScreen2.padY;
        GameScreen2.listOffset = GameView.readDataByte(7);
        GameScreen2.edgeGap = GameView.readDataByte(8);
        GameScreen2.textLineHeight = GameView.readDataByte(9);
        GameScreen2.rowGap = GameView.readDataByte(10);
        GameScreen2.rowPitch = GameScreen2.textLineHeight + GameScreen2.rowGap;
        GameScreen2.scrollStep = GameScreen2.rowPitch << 5;
        GameScreen2.clipMargin = GameView.readDataByte(11);
        GameScreen2.hiddenMargin = GameView.readDataByte(12);
        GameScreen2.bottomMargin = GameView.readDataByte(13);
        GameScreen2.viewPad = GameView.readDataByte(14);
        // Data bytes 15, 16 and 17 become the red, green and blue parts of one 0xRRGGBB colour.
        GameScreen2.backgroundColor = ((GameView.readDataByte(15) & 0xff) << 16) + ((GameView.readDataByte(16) & 0xff) << 8) + (GameView.readDataByte(17) & 0xff);
        GameScreen2.splashDelay = GameView.readDataByte(18) * 100;
        GameScreen2.screenDelay = GameView.readDataByte(19) * 100;
        GameScreen2.offsetAdjust = GameView.readDataByte(28) << 5;
        GameScreen2.firstEntry = false;
        GameScreen2.savedIndex = 0;
        // Resource name pads backgroundId to two digits, so sheet 7 gives "/k07.hex".
        GameScreen2.resourcePath = new StringBuffer().append("/k").append((GameView.backgroundId < 10) ? "0" : "").append(GameView.backgroundId).append(".hex").toString();
        GameScreen2.splashActive = false;
        GameScreen2.timerEnd = 0L;
    }

    /**
     * textIndex is the text number or line number; every item set here starts enabled and its
     * width is measured for centring.
     */
    private void setItem(int textIndex, int index, String path) {
        this.itemLabels[index] = ((path == null) ? BitmapTextMidletAlt.readText(textIndex) : BitmapTextMidletAlt.readLine(textIndex, path));
        this.itemWidths[index] = BitmapTextMidletAlt.drawText(null, this.itemLabels[index], 0, 0);
        this.itemEnabled[index] = true;
    }

    /**
     * Static menu position remembered across instances and restored when the main menu loads.
     */
    private static int savedIndex;
    private static boolean urlEnabled;
    private static String url;
    /**
     * Returns 0 until the screen has asked to move to another screen id.
     */
    public final int getNextState() {
        return this.nextState;
    }
}
