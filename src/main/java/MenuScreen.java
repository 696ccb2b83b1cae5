/*
 * Drives a group of screens chosen by an integer type: a splash, an intro animation, a main menu
 * and a pack menu, a page viewer, a scrolling text screen, two-choice prompts and a final step
 * that may open a URL before stopping. initScreen loads sprites and texts and sets start and
 * target positions for the chosen type. handleKey and keyReleased only change fields such as
 * selection, state, scroll flags and page. paint advances the active animation by one step per
 * call and draws it. Screen changes are requested by setting nextScreen. Static fields carry the
 * last selection, the pause timer and the URL flags across instances.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Vertical positions and scroll values are kept in fixed point with 5 fractional bits.
public final class MenuScreen {
    public static final int screenWidth = Game.screenWidth();
    public static final int screenHeight = Game.screenHeight();

    /**
     * Eight offsets that sum to zero, indexed by animFrame, so the selection box grows and shrinks
     * by up to two pixels and returns to its size every eight frames.
     */
    public static final int [] pulseOffsets = { 1, 2, 2, 1, -1, -2, -2, -1 };

    // key codes of the secret key sequence
    public static final int [] cheatCode = { 42, 54, 57, 54, 57, 42 };

    /**
     * Not final because the intro layout replaces it when headerOffset is non-zero, which then
     * affects every MenuScreen built later.
     */
    public static int defaultHeaderY = Config.get( 0 ) << 5;
    public static final int headerTop = Config.get( 1 );
    public static final int itemHeight = Config.get( 2 );
    public static final int itemGap = Config.get( 3 );
    public static final int softKeyMargin = Config.get( 4 );
    public static final int boxMarginX = Config.get( 5 );
    public static final int boxMarginY = Config.get( 6 );
    public static final int boxMarginX2 = boxMarginX + boxMarginX;
    public static final int boxMarginY2 = boxMarginY + boxMarginY;
    public static final int slideExtra = Config.get( 7 );
    public static final int menuPadding = Config.get( 8 );
    public static final int lineHeight = Config.get( 9 );
    public static final int lineGap = Config.get( 10 );
    public static final int lineStep = lineHeight + lineGap;
    /**
     * One whole line in fixed point, so holding a scroll key moves the scroll target by one line
     * per painted frame.
     */
    public static final int scrollSpeed = lineStep * 32;
    public static final int textMargin = Config.get( 11 );
    public static final int hiddenMargin = Config.get( 12 );
    public static final int footerMargin = Config.get( 13 );
    public static final int viewPadding = Config.get( 14 );
    /**
     * Packs three config values into a 0xRRGGBB color, keeping only the low 8 bits of each.
     */
    public static final int splashColor = ( ( Config.get( 15 ) & 0xff ) << 16 ) + ( ( Config.get( 16 ) & 0xff ) << 8 ) + ( Config.get( 17 ) & 0xff );
    /**
     * Config values 18 and 19 are multiplied by 100 to give the splash and intro pauses in
     * milliseconds.
     */
    public static final long splashDelay = Config.get( 18 ) * 100;
    public static final long introDelay = Config.get( 19 ) * 100;
    public static final int headerOffset = Config.get( 28 ) << 5;

    /**
     * Set by the intro layout so the next menu starts with header and logo already in place
     * instead of sliding them in; cleared after one menu layout.
     */
    public static boolean firstLayout = false;
    /**
     * Static so the main menu reopens on the entry chosen last, across MenuScreen instances.
     */
    public static int lastSelected = 0;
    public static boolean cheatUnlocked = false;
    /**
     * Example: backgroundId 7 gives "/k07.hex"; ids of 10 and up get no leading zero.
     */
    public static final String backgroundPath = new StringBuffer().append( "/k" ).append( Config.backgroundId < 10 ? "0" : "" ).append( Config.backgroundId ).append( ".hex" ).toString();
    /**
     * Shared pause used after the splash and the intro: while the current time is before
     * pauseUntil, paint for the intro and menu screens returns without drawing.
     */
    public static boolean pausing = false;
    public static long pauseUntil = 0L;

    /**
     * hasUrl is set when the application property read in type 1 is non-empty; openUrlOnSelect
     * makes type 11 open appUrl before stopping.
     */
    public static boolean hasUrl, openUrlOnSelect;
    public static String appUrl;

    public Sprite arrowSprite;
    /**
     * Slots play different roles per screen: in menus slot 1 is the full backdrop and slot 0 shows
     * only inside the selection box; in the page viewer slot 1 holds a newly loaded page that
     * paint moves into slot 0.
     */
    public Sprite [] backgrounds = new Sprite [ 2 ];
    public boolean flashPending = false;
    public int cheatIndex = 0;
    public Sprite disabledFont;
    public boolean scrollDownHeld = false;
    public Sprite enabledFont;
    public int scrollOffset = 0;
    /**
     * Header (main) and logo (sub) vertical positions and their targets, eased toward each other
     * in the shared tail of paint.
     */
    public int subY, subTargetY, headerRestY = defaultHeaderY, mainY, mainTargetY;
    public int maxScroll;
    /**
     * Fixed-point offset added once per item to each item position, so the larger it is, the
     * further the menu is pushed down and the wider its items are spread.
     */
    public int menuSlide;
    /**
     * Per-frame step of the text screen's exit slide; it grows by 33 each frame, so the text
     * accelerates off to the right.
     */
    public int slideVelocity = 32;
    public int slideX = 0;
    public int scrollY = 0;
    public int scrollTarget = 0;
    public int animFrame = 0;
    public Sprite logoSprite;
    public Sprite headerSprite;
    private String [] labels;
    private boolean [] itemEnabled;
    public int selectedIndex = 0;
    private int [] labelWidths;
    public boolean blinkPhase = false;
    public int selectedBottomY;
    /**
     * Starts far below any screen, so the selection box is not drawn until the first pass over the
     * items records real bounds.
     */
    public int selectedTopY = 1000;
    public int pageIndex = 0;
    /*
    / States:
    / 0 - sliding in
    / 1 - leaving
    / 2 - active
    / 3 - exiting
     */
    public int state;
    public Sprite overlaySprite;
    public String [] textLines;
    public String titleText;
    public String leftSoftKey;
    public String rightSoftKey;
    public int [] lineX;
    public int menuTop;
    public int screenType;
    public boolean scrollUpHeld = false;
    public int nextScreen = 0;

    public MenuScreen( int type ) {
        initScreen( type );
    }

    /**
     * View bottom minus menuPadding; with getContentTop it bounds where the selected item must sit
     * before the menu scrolls.
     */
    public final int getContentBottom() {
        return getViewTop() + getViewHeight() - menuPadding;
    }
    /**
     * Fixed-point y just below the screen, the logo's target when a menu leaves.
     */
    public final int getBelowScreenY() { return ( screenHeight + hiddenMargin ) << 5; }
    /**
     * Fixed-point y that puts the header fully above the screen; needs headerSprite loaded.
     */
    public final int getHiddenY() {
        return ( 0 - headerSprite.height - hiddenMargin ) << 5;
    }
    public final int getFooterTop() {
        return screenHeight - logoSprite.height - footerMargin;
    }

    /**
     * Height of the menu area between header and footer; both layout and clipping use it, so
     * headerSprite and logoSprite must be loaded first.
     */
    public final int getViewHeight() {
        return ( getFooterTop() - getViewTop() - viewPadding );
    }


    public final int getViewTop() {
        return headerTop + headerSprite.height + viewPadding;
    }

    public final int getContentTop() {
        return getViewTop() + menuPadding;
    }

    public final void stopLoop() {
        if ( Game.canvas != null ) Game.canvas.stop();
    }

    /**
     * Resets scrollOffset, then per screen type loads sprites and texts and computes the start and
     * target values that paint animates.
     */
    public final void initScreen( int type ) {
        screenType = type;

        scrollOffset = 0;
        
        switch (type ) {
        case 7:
            state = 0;
            
            arrowSprite = Sprite.get( "/k15.hex" );
            
            backgrounds[ 1 ] = loadBackdrop();
            
            if ( screenType == 7 ) {
                textLines = Game.wrapText( Game.text( 21 ), screenWidth - 16 );
            }
            
            lineX = new int [ textLines.length ];
            
            for ( int i = 0  ; i < textLines.length ; ++i )
                lineX[ i ] = ( screenWidth - Game.drawText( null, textLines[ i ], 0, 0 ) ) / 2;
            
            // Text height minus the visible height between the margins, in pixels before the
            // shift; e.g. 10 lines at lineStep 12 and lineGap 2 give 118, and a 150 px visible
            // area gives -32.
            maxScroll = textLines.length * lineStep - lineGap - (screenHeight - textMargin - textMargin);
            
            maxScroll <<= 5;
            
            // Text starts one screen width to the right and slides in during state 0.
            slideX = screenWidth << 5;
            
            // Text shorter than the view: in the example, maxScroll -1024 gives scrollY 512, i.e.
            // 16 px down, which centers the block, and maxScroll 0 turns scrolling off.
            if ( maxScroll < 0 ) {
                scrollY = ( 0 - ( maxScroll >> 1 ) );
                maxScroll = 0;
            }
            else
                scrollY = 0;
            
            break;
        case 1:
            logoSprite = Sprite.get( "/k50.hex" );
            
            // Falls back to the regular logo sprite when the first sprite has no frames.
            if ( logoSprite.frames == null ) {
                logoSprite = Sprite.get( "/k14.hex" );
            }
            
            try {
                // Failures reading the property are ignored and leave hasUrl unchanged.
                appUrl = Game.midlet.getAppProperty( new StringBuffer().append( "GMG-U" ).append( "RL" ).append( "T" ).toString() );
                
                if ( appUrl != null && appUrl.length() > 0 )
                    hasUrl = true;
            }
            catch ( Exception e ) {}
            
            break;
            
        case 2:
            firstLayout = true;
            
            headerSprite = Sprite.get( "/k16.hex" );
            logoSprite = Sprite.get( "/k14.hex" );
            overlaySprite = Sprite.get( "/k12.hex" );
            backgrounds[ 0 ] = Sprite.getCached( backgroundPath, 64 );
            
            // Entry 0 of this text file holds the number of packs; Integer.parseInt throws on
            // non-numeric text.
            String countText = Game.readText( 0, "/k60.hex" );
            
            if ( countText != null )
                Game.packCount = Integer.parseInt( countText );
            
            // The logo starts at the bottom edge and rises to the footer top; the header also
            // starts at the bottom and rises to headerRestY.
            subY = screenHeight << 5;
            subTargetY = getFooterTop() << 5;
            
            if ( headerOffset != 0 ) {
                // With a header offset, the header rests headerOffset above the footer top instead
                // of at the configured default height, which takes that place for the menu built
                // next.
                headerRestY = defaultHeaderY = subTargetY - headerOffset - ( headerSprite.height << 5 );
            }
            
            mainY = screenHeight << 5;
            mainTargetY = headerRestY;
            
            break;
        case 3:
        case 12:
            state = 0;
            titleText = Game.text( 10 );
            

            // Backdrops are loaded only once per instance, with memory freed after each load.
            if ( backgrounds[ 0 ] == null )
                backgrounds[ 0 ] = Sprite.getCached( backgroundPath, 80 );
            
            Game.freeMemory();
            
            if ( backgrounds[ 1 ] == null )
                backgrounds[ 1 ] = loadBackdrop();
            
            Game.freeMemory();
            
            // Enabled items use the current game font and disabled ones a separate sprite font;
            // paint swaps Game.font between them per item.
            enabledFont = Game.font;
            
            disabledFont = Sprite.getCached( "/k13.hex", 512 );
            headerSprite = Sprite.get( "/k16.hex" );
            logoSprite = Sprite.get( "/k14.hex" );
            
            if (screenType == 3) {
                // Restores the entry chosen the last time the main menu was left.
                selectedIndex = lastSelected;
                int count = 6;

                // Five entries when no URL is known.
                if (! hasUrl)
                    count= count - 1;

                labels = new String[count];

                labelWidths = new int[count];

                itemEnabled = new boolean[count];

                for (int i = 0; i < count; i++) {
                    setItem( 0 + i, i, null );
                }

                // without a URL the last slot shows the entry that follows the URL item
                if (! hasUrl)
                    setItem(0 + count, count - 1, null);
            }

            if (screenType == 3) {
                // Entries 0 and 2 need at least two unlocked levels, and entry 0 also needs
                // progress of at least 2; paint checks the same limits when entry 1 picks its next
                // screen.
                if ( Game.unlockedLevels < 2 ) {
                    itemEnabled[ 2 ]  = false;
                    itemEnabled[ 0 ]  = false;
                }
                if ( Game.progress < 2 ) {
                    itemEnabled[ 0 ]  = false;
                }
            }

            if (screenType == 12) {
                labels = new String[Game.packCount];
                labelWidths = new int[Game.packCount];
                itemEnabled = new boolean[Game.packCount];

                // Pack labels sit at odd entries 1, 3, 5 of the pack file; the even entry after
                // each label is read when that pack is selected.
                for (int i = 0; i < Game.packCount; i++) {
                    setItem(1 + i * 2, i, "/k60.hex");
                }
            }
            
            // Example: 5 items of height 20 with gap 4 and padding 6 give 5*24-4+12 = 128; in a
            // 200 px view menuTop = contentTop + 36, centering the list.
            int totalHeight = labels.length * (itemHeight + itemGap) - itemGap
                + menuPadding + menuPadding;
            
            if (totalHeight < getViewHeight()) {
                menuTop = getContentTop() + (getViewHeight() - totalHeight) / 2;
            } else {
                menuTop = getContentTop();
            }
            
            // The shift applies to the whole sum, so the first item starts slideExtra pixels below
            // the screen bottom.
            menuSlide = screenHeight - menuTop + slideExtra << 5;
            mainTargetY = headerTop << 5;
            subTargetY = getFooterTop() << 5;
            
            // After the intro the header and logo are already at rest, so they start in place;
            // otherwise they start off screen and slide in, with the header target one pixel
            // lower.
            if (firstLayout) {
                mainY = headerRestY;
                subY = getFooterTop() << 5;
            } else {
                mainY = getHiddenY();
                subY = getBelowScreenY();
                mainTargetY += 32;
            }
                
            firstLayout = false;
            
            break;
        case 6:
            Config.setFrameDelay( 200 );
            // Pages start at 1, already in slot 0; slot 1 stays null until a key loads another
            // page.
            pageIndex = 1;
            backgrounds[ 0 ] = Sprite.fromIndex( 1, 64 );
            backgrounds[ 1 ] = null;
            leftSoftKey = Game.text( 13 );
            rightSoftKey = Game.text( 14 );
            
            break;
        case 9:
        case 10:
            Config.setFrameDelay( 200 );

            backgrounds[ 1 ] = loadBackdrop();

            labels = new String[2];
            labels[0] = Game.text(17);
            labels[1] = Game.text(18);

            // Types 9 and 10 show different prompt texts with the same two soft key labels.
            int textId = 19;

            if (type == 10)
                textId = 16;

            textLines = Game.wrapText( Game.text( textId ), screenWidth - 16 );

            lineX = new int [ textLines.length ];

            for ( int i = 0  ; i < textLines.length ; ++i )
                lineX[ i ] = ( screenWidth - Game.drawText( null, textLines[ i ], 0, 0 ) ) >> 1;

            break;
        case 11:
            try {
                // Opens appUrl only when the menu's URL entry led here; any exception is swallowed
                // so stopLoop still runs.
                if ( openUrlOnSelect )
                    Game.midlet.platformRequest( appUrl );
            }
            catch ( Exception e ) {
                ;
            }
            
            stopLoop();
            
            break;
        default:
            break;
        }
    }

public final void handleKey( int keyCode, int gameAction )
{
    switch ( screenType ) {
    case 6:
        if ( isLeftSoftKey( keyCode, gameAction ) ) {
            nextScreen = 3;
            break;
        }
        
        boolean changed = false;
        
        // LEFT pages back, and the right soft key or RIGHT pages forward, wrapping within 1 to
        // unlockedLevels - 1; e.g. with 4 unlocked levels, LEFT on page 1 goes to page 3.
        if ( gameAction == Canvas.LEFT ) {
            changed = true;
            pageIndex--;
            
            if ( pageIndex < 1 ) {
                pageIndex = Game.unlockedLevels - 1;
            }
        }
        
        if ( isRightSoftKey( keyCode, gameAction ) ) {
            changed = true;
            pageIndex++;
            
            if ( pageIndex >= Game.unlockedLevels ) {
                pageIndex = 1;
            }
        }
        
        // The new page goes into slot 1; paint moves it into slot 0 on the next frame.
        if ( changed ) {
            backgrounds[ 1 ] = Sprite.fromIndex( pageIndex, 64 );
            Game.freeMemory();
        }
        
        break;
    case 7:
        switch ( gameAction ) {
        // Up and down only mark a key as held; paint moves the scroll target while it is held, and
        // keyReleased clears the flags.
        case Canvas.UP:
            scrollUpHeld = true;
            break;
        case Canvas.LEFT:
        case Canvas.FIRE:
            // Leaving is allowed only from the settled state and starts the slide to the right.
            if ( state == 2 ) {
                state = 1;
            }
            
            break;
        case Canvas.DOWN:
            scrollDownHeld = true;
            break;
        default:
            break;
        }
        
        break;
    case 9:
        if ( isLeftSoftKey( keyCode, gameAction ) ) {
            // Confirming resets and saves progress before moving on.
            resetProgress();
            nextScreen = 5;
        }
        
        if ( isRightSoftKey( keyCode, gameAction ) ) {
            nextScreen = 3;
        }
        
        break;
    case 10:
        if ( isLeftSoftKey( keyCode, gameAction ) ) {
            nextScreen = 11;
        }
        
        if ( isRightSoftKey( keyCode, gameAction ) ) {
            nextScreen = 3;
            // Declining clears the flag so a later visit to type 11 does not open the URL.
            openUrlOnSelect = false;
        }
        
        break;
    case 3:
    case 12:
        // Each matching key advances cheatIndex; any other key resets it to 0 without counting as
        // a new first key. Completing the sequence unlocks it for all instances and requests one
        // white flash frame.
        if ( !MenuScreen.cheatUnlocked ) {
            if ( MenuScreen.cheatCode[ cheatIndex ]
                == keyCode ) {
                if ( ++cheatIndex == MenuScreen.cheatCode.length ) {
                    MenuScreen.cheatUnlocked = true;
                    flashPending = true;
                }
            }
            else
                cheatIndex = 0;
        }
        
        switch ( gameAction ) {
        case Canvas.DOWN:
            // Selection moves only while sliding in or settled, and is clamped to the list without
            // wrapping.
            if ( state != 2 && state != 0 )
                break;
            
            selectedIndex = Math.min( selectedIndex + 1,
                    labels.length - 1 );
            break;
        case Canvas.UP:
            if ( state != 2 && state != 0 )
                break;
            
            selectedIndex = Math.max( selectedIndex - 1, 0 );
            break;
        case Canvas.FIRE:
            // Disabled entries ignore FIRE. Otherwise the menu starts leaving: menuSlide must be
            // non-zero because it grows by a quarter of itself, and header and logo head off
            // screen.
            if ( itemEnabled[ selectedIndex ] ) {
                state = 1;
                
                if ( menuSlide == 0 ) {
                    menuSlide = 32;
                }
                
                mainTargetY = getHiddenY();
                subTargetY = getBelowScreenY();
            }
            
            break;
        default:
            break;
        }
        
        break;
    default:
        break;
    }
}

    // -6 is the left soft key, -7 the right one
    public final boolean isLeftSoftKey( int keyCode, int gameAction )
    {
        // FIRE counts as the left soft key unless the key code is the right soft key.
        return ( keyCode == -6 || gameAction == Canvas.FIRE )
            && keyCode != -7;
    }
    
    public final boolean isRightSoftKey(int keyCode, int gameAction) {
        return keyCode == -7
            || gameAction == Canvas.RIGHT;
    }
    
    public final void keyReleased(int keyCode, int gameAction) {
        switch (screenType) {
        case 7:
            switch (gameAction) {
            case Canvas.UP:
                scrollUpHeld = false;
                return;
            case Canvas.DOWN:
                scrollDownHeld = false;
                return;
            default:
                return;
            }
        default:
            break;
        }
    }

    public final Sprite loadBackdrop() {
        return Sprite.getCached( backgroundPath, 320 );
    }

/**
 * Draws one frame and advances the active screen's animation by one step, so animation speed
 * follows the paint rate.
 */
public final void paint(Graphics g) {
	switch (screenType) {
		case 1:
			g.setColor(splashColor);
			g.fillRect(0, 0, screenWidth, screenHeight);

			this.logoSprite.draw(g, 0, (screenWidth - this.logoSprite.width) / 2, (screenHeight - this.logoSprite.height) / 2);

			// Requests the intro and starts its pause, which the intro's paint waits out before
			// drawing.
			nextScreen = 2;

			pausing = true;
			pauseUntil = System.currentTimeMillis() + splashDelay;
			return;
		case 2:
			break;
		case 3:
		case 12:
			if (pausing && System.currentTimeMillis() < pauseUntil) {
				return;
			}
			pausing = false;

			// draw background
			backgrounds[1].draw(g, 0, 0, 0);

			switch (state) {
			case 0:
				// Slides in by removing a quarter of menuSlide per frame, e.g. 3200, 2400, 1800,
				// 1350, until it drops below one pixel (32).
				if ((menuSlide >> 5) > 0) {
					menuSlide -=(menuSlide / 4);
				} else {
					state = 2;
				}
				break;

			case 1:
				// Grows menuSlide by a quarter per frame until the first item, allowing for
				// scrolling, is pushed slideExtra below the screen bottom; state 3 then picks the
				// next screen.
				if (menuSlide >> 5 < screenHeight - menuTop - (scrollOffset >> 5) + slideExtra) {
					menuSlide +=(menuSlide / 4);
				} else {
					state = 3;
				}
				break;

			case 2:
				// Uses bounds recorded in the previous frame and closes a fifth of the gap per
				// frame; e.g. a selected item 10 px above the content top adds 320/5 = 64, two
				// pixels.
				if (selectedTopY < getContentTop()) {
					scrollOffset += ((getContentTop() - selectedTopY) << 5) / 5;
				}

				if (selectedBottomY > getContentBottom()) {
					scrollOffset -= ((selectedBottomY - getContentBottom()) << 5) / 5;
				}
				break;
			case 3:
				if (screenType == 3) {
					lastSelected = selectedIndex;

					// Entry 4 arms the URL open only when a URL exists; both of its branches go to
					// screen 10.
					switch (selectedIndex) {
					case 0:
						nextScreen = 5;
						break;
					case 1:
						nextScreen = 9;

						if (Game.unlockedLevels < 2) {
							nextScreen = 5;
						}

						if (Game.progress < 2) {
							nextScreen = 5;
						}

						break;
					case 2:
						nextScreen = 6;
						break;
					case 3:
						nextScreen = 7;
						break;
					case 4:
						if (hasUrl) {
							openUrlOnSelect = true;
							nextScreen = 10;
						} else {
							nextScreen = 10;
						}
						break;
					case 5:
						nextScreen = 10;
						break;
					default:
						break;
					}

					int titleY = (screenHeight - Game.font.height) >>1;
					Game.drawText(
						g,
						titleText,
						10000,
						titleY
							- (itemHeight >>1));
				}

				if (screenType == 12) {
					nextScreen = 3;
					// Reads the even entry that follows the selected pack's label.
					Game.selectedPack = Game.readText(2 + selectedIndex * 2, "/k60.hex");
				}
				break;
			default:
				break;
			}

			// Fixed-point top of item 0; item i lands at (i + 1) * menuSlide + menuTop*32 + i *
			// (itemHeight + itemGap) * 32 + scrollOffset, so lower items lag further behind while
			// sliding.
			int itemY = menuSlide + (menuTop << 5) + scrollOffset;

			g.setClip(0, getViewTop(), screenWidth, getViewHeight());

			//-------------------------------
			// draw selection box
			//-------------------------------
			int pulseX = pulseOffsets[animFrame % pulseOffsets.length];
			// Samples the pulse table a quarter cycle ahead, so the vertical pulse pulseY leads the
			// horizontal pulse pulseX by two of the eight entries.
			int pulseY = pulseOffsets[((animFrame + (pulseOffsets.length / 4)) % pulseOffsets.length)];

			// selectedTopY comes from the previous frame's pass over the items.
			int boxTop = (selectedTopY - boxMarginY) - pulseY;

			if (boxTop < screenHeight) {
				// Restricts drawing to the pulsing box around the selected item and draws slot 0
				// there, so that image shows only inside the box; the view clip is restored
				// afterwards.
				g.clipRect(boxMarginX - pulseX, boxTop, screenWidth - boxMarginX2 + pulseX + pulseX, itemHeight + boxMarginY2 + pulseY + pulseY);

				backgrounds[0].draw(g, 0, 0, 0);
				
				g.setClip(0, getViewTop(), screenWidth, getViewHeight());
			}
			//-------------------------------

			for (int i = 0; i < labels.length; ++i) {
				int top = (itemY >> 5);

				if (selectedIndex == i) {
					// Recorded for the next frame's box and scroll step.
					selectedTopY = top;
					selectedBottomY = top + itemHeight;
				}

				Game.font = itemEnabled[i] ? enabledFont : disabledFont;
				
				Game.drawText(g, labels[i], (screenWidth - labelWidths[i]) / 2, top);

				itemY += (menuSlide + ((itemHeight + itemGap) << 5));
			}

			g.setClip(0, 0, screenWidth, screenHeight);

			break;
		case 6:
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			
			if (backgrounds[1] != null) {
				// Takes over a page loaded by handleKey.
				backgrounds[0] = backgrounds[1];
				backgrounds[1] = null;
			}
			
			backgrounds[0].draw(g, 0, 0, 0);
			
			// Soft key labels blink on odd frames; the forward label appears only when there is
			// more than one page.
			if ((animFrame & 0x01) == 1) {
				Game.drawText(g, leftSoftKey, 1, screenHeight - itemHeight - 1);
				
				if (Game.unlockedLevels > 2) {
					Game.drawText(g, rightSoftKey, screenWidth - Game.drawText(null, rightSoftKey, 0, 0) - 1, screenHeight - itemHeight - 1);
				}
			}
			
			return;
		case 7:

			backgrounds[1].draw(g, 0, 0, 0);
			
			// Game.keysCleared drops any held scroll keys once and is reset here.
			if (Game.keysCleared) {
				Game.keysCleared = false;
				scrollUpHeld = scrollDownHeld = false;
			}
			
			switch (state) {
			case 0:
				if ((slideX >> 5) > 0) {
					// Eases in by a fifth of the remaining offset per frame until less than one
					// pixel remains.
					slideX -= (slideX / 5);
				} else {
					state = 2;
				}
				break;
			case 1:
				// Accelerating exit at 32, 65, 98 and so on fixed-point units per frame until the
				// text has moved a full screen width, then returns to screen 3.
				if (slideX < screenWidth << 5) {
					slideX += slideVelocity;
					slideVelocity += 33;
				} else {
					nextScreen = 3;
				}
				break;
			case 2:
				if (maxScroll > 0) {
					if (scrollY < scrollTarget) {
						// Moves a quarter of the distance per frame, rounded up, so scrollY
						// reaches scrollTarget exactly instead of stalling.
						scrollY += ((scrollTarget - scrollY) + 3) / 4;
					}
					if (scrollY > scrollTarget) {
						scrollY -= ((scrollY - scrollTarget) + 3) / 4;
					}
				}
				break;
			default:
				break;
			}

			g.setClip(0, textMargin, screenWidth, screenHeight
							- (textMargin << 1));

			int lineY = scrollY >> 5;

			int offsetX = slideX >> 5;

			// Translating by textMargin makes lineY relative to the top of the clipped area; the
			// loop stops at the first line starting below it and skips lines fully above.
			g.translate(0, textMargin);

			for (int i = 0; lineY < (screenHeight - textMargin - textMargin) && i < textLines.length; lineY += lineStep, ++i) {
				if (lineY + lineHeight < 0) {
					continue;
				}

				Game.drawText(
					g,
					textLines[i],
					lineX[i] + offsetX, lineY);
			}

			g.translate(0, -textMargin);
			g.setClip(0, 0, screenWidth, screenHeight);

			if (state == 2 && maxScroll > 0) {
				// scrollTarget stays within -maxScroll to 0, and a more negative target shows text
				// further down.
				if (scrollUpHeld)
					scrollTarget = Math.min(scrollTarget + scrollSpeed, 0);
				
				if (scrollDownHeld)
					scrollTarget = Math.max(scrollTarget - scrollSpeed, -maxScroll);
				
				// Arrows blink four frames on and four off; frame 0 shows while scrolled away from
				// the top, frame 1 while more text lies below, frame 2 always.
				if (((animFrame) & 0x07) > 3) {
					if ((scrollTarget >> 5) < 0) {
						arrowSprite.draw(g, 0, (screenWidth - arrowSprite.width) >> 1, 3);
					}
					
					if (scrollTarget > -maxScroll) {
						arrowSprite.draw(g, 1, (screenWidth - arrowSprite.width) >> 1, screenHeight - 3 - arrowSprite.height);
					}
					
					arrowSprite.draw(g, 2, 3, ((screenHeight - arrowSprite.height) * 3) >> 2);
				}
			}
			
			return;
		case 9:
		case 10:
			backgrounds[1].draw(g, 0, 0, 0);
			
			// Centers the text block vertically.
			int sy = (screenHeight - lineStep * textLines.length) >> 1;
			
			for (int i = 0; i < textLines.length; ++i) {
				Game.drawText(g, textLines[i], lineX[i], sy);
				
				sy +=lineStep;
			}
			
			// blinkPhase flips on every paint, so the two labels show on every other frame.
			if (blinkPhase) {
				Game.drawText(g, labels[0], 1, screenHeight - itemHeight - 1);
				Game.drawText(g, labels[1], screenWidth - Game.drawText(null, labels[1], 0, 0) - 1, screenHeight - itemHeight - 1);
			}
			
			blinkPhase = !blinkPhase;
			
			return;
		default:
			return;
	}

	// header and logo animation shared by the intro and the menus
	if (screenType == 2) {
		// The intro draws its backdrop and overlay only after the shared pause ends.
		if (pausing && System.currentTimeMillis() < pauseUntil) {
			return;
		}
		pausing = false;

		backgrounds[0].draw(g, 0, 0, 0);
		if(overlaySprite.frames != null)
		overlaySprite.draw(g, 0, 0, 0);
	}

	// Eases header and logo a fifth of the way to their targets; integer division can leave them
	// up to 4 units short, so the arrival check below compares whole pixels.
	mainY += (mainTargetY - mainY) / 5;
	subY += (subTargetY - subY) / 5;

	headerSprite.draw(g, 0, (screenWidth - headerSprite.width) / 2, mainY >> 5);
	this.logoSprite.draw(g, 0, (screenWidth - this.logoSprite.width) / 2, subY >> 5);

	// Once the intro's header and logo arrive, requests the pack menu when there is more than one
	// pack, else the main menu, and starts the intro pause.
	if (screenType == 2 && mainY >> 5 == mainTargetY >> 5 && subY >> 5 == subTargetY >> 5) {
		if (Game.packCount > 1) {
			nextScreen = 12;
		} else {
			nextScreen = 3;
		}
		pausing = true;
		pauseUntil = System.currentTimeMillis() + introDelay;
	}
	
	// A single white frame drawn over everything after the secret sequence is completed.
	if (flashPending) {
		flashPending = false;
		
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}
}

public final void resetProgress() {
	// The main menu disables entry 0 while progress is below 2, so this reset disables it.
	Game.progress = 1;
	Game.saveProgress();
}

/**
 * A null path reads from the game text table, otherwise entry textIndex of the given file; the
 * width is stored for centering, and the item starts enabled.
 */
public final void setItem(int textIndex, int index, String path) {
	labels[index] = (path == null) ? Game.text(textIndex) : Game.readText(textIndex, path);
	labelWidths[index] = Game.drawText(null, labels[index], 0, 0);
	itemEnabled[index] = true;
}

/**
 * The screen requested by key or paint handling; it stays 0 until something sets it.
 */
public final int getNextScreen() {
	return nextScreen;
}

}
