import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BubbleGame
{
   
   private int[][] bubbleX;   // x coord of bubble's top-left corner
   private int[][] bubbleY;   // y coord of bubble's top-left corner

   private int anchorY = 0;
   private int aimX = 0;     // position of the aim marker
   private int aimY = 0;
   private boolean dirty = true;

   private int cuX;          // position of the current bubble
   private int cuY;

   private long aimAngle;    // units of 1/2097152 of pi
   private long velX;        // 20-bit fixed point
   private long velY;        // 20-bit fixed point
   private long leftPull;
   private long rightPull;
   private long animPhase;
   private static final int MAX_SPEED = 1048576;
   private static final int MAX_ANIM = 1048576;
   private static final int MAX_ANGLE = 2936012;
   private static final int MIN_ANGLE = 1258291;
   private static final int START_ANGLE = 2097152;
   private static final int POP_DELAY_STEP = 104857;
   private static final int BUBBLE_RAD = 6;
   private static final int BUBBLE_DIAM = 12;
   private long shotX;
   private long shotY;
   private static final int MIN_FADE = 16;
   private static final int FADE_RANGE = 256;
   private static int rowCount = 10;
   private static final int TILE_DIAM = 10;
   private static final int G_OFFSET_Y = 1;
   private byte[][] visited;   // flood fill marks: 2 = part of the cluster,
                               // 1 = checked, other color, 0 = not visited
   private int phase;
   

   private FrameSet backdrop;
 
   private FrameSet tileSprite;
   private FrameSet bubbleSheet;
   private FrameSet aimSprite;
   private FrameSet[] bubbleSheets = new FrameSet[9];
   private FrameSet nextFrame;
   private FrameSet dropFrame;

   private boolean leftHeld;
   private boolean rightHeld;
   private int level = BitmapTextMidletAlt.progress;

   private int[] rowLength; // number of cells in each line
   private byte[][] grid;      // bubble colors in current game
   private int[] colorCounts; // number of bubbles of each color

   // game states
   private int gameState;
   
   private byte currentColor;
   private byte nextColor;
   private byte shotsUntilDrop;

   // temp variables to call popCluster with
   private int hitCol;
   private int hitRow;

   private boolean blinkOn;

   private int savedTime;
   private int previousState;
   private int exitCode = 0;

   private long lastFrameTime;
   
   private String continueText;
   private String gameOverText;
   private String levelLabel;
   private String loadingText;
   private String pressText;
   private String pausedMenuText;
   private String levelClearText;

   private static Graphics g;
   private static Image bubbleBuffer;
   private static Graphics stripGraphics;
   private static Image spriteBuf;
  
   private static final int GS_INTRO = 0;
   private static final int GS_PLAYING = 2;
   private static final int GS_PAUSED = 3;
   private static final int GS_LEVEL_CLEAR = 4;
   private static final int GS_NEXT_BACKDROP = 5;
   private static final int GS_RESTART = 6;
   private static final int GS_MENU = 8;
   private static final int GS_RETRY = 9;
   
   // soft key codes
   private static final int KEY_SOFT1 = -6;
   private static final int KEY_SOFT2 = -7;

   private static int screenWidth = BitmapTextMidletAlt.screenWidth();
   private static int screenHeight = BitmapTextMidletAlt.screenHeight();
   private static int levelCount = GameView.levelCount;
   
   private static byte[] angleTable = {0, 2, 4, 7, 9, 12, 14, 17, 19, 21, 24, 26,
   29, 31, 33, 35, 38, 40, 42, 44, 47, 49, 51, 53, 55, 57, 59, 61,
   63, 65, 67, 68, 70, 72, 74, 75, 77, 78, 80, 81, 83, 84, 85, 87,
   88, 89, 90, 91, 92, 93, 94, 94, 95, 96, 97, 97, 98, 98, 98, 99,
   99, 99, 99, 99};

   private static int cannonY = screenHeight - 6 - 7;
   private static int columnCount = (screenHeight - 1 - 9) / 10;
   private static int rightWall = screenWidth << 20;
   private static int anchorBaseY = cannonY + 6 - 1;


   public BubbleGame()
   {
    bubbleX = new int[rowCount][columnCount];
    bubbleY = new int[rowCount][columnCount];


    rowLength = new int[columnCount];
    colorCounts = new int[4];

    visited = new byte[rowCount][columnCount];
    grid = new byte[rowCount][columnCount];
   
    startLevel();

    }
 
  /**
   * Sine from the table, scaled to -99..99.
   * @param angle  bits 12..19 give 256 steps per full turn
   */
  private static int sinFixed(long angle) {
    // Bits 12..19 of the angle select one of 256 steps per full turn. The 64-entry table covers a
    // quarter turn, and the other quarters mirror or negate it. For example, index 100 reads table
    // entry 27, and index 130 gives minus table entry 2.
    int index = (int) (angle >> 12) & 0xFF;
    if (index < 64) return angleTable[index]; 
    if (index < 128) return angleTable[127 - index]; 
    if (index < 192) return -angleTable[index - 128]; 
    return -angleTable[63 - (index - 192)]; 
  }
    
  private static final int GS_PROMPT = 1;
  private static final int GS_MENU_BACKDROP = 7;
    
  private static final int EMPTY_CELL = 80;
  
  private static final int FADE_STEPS = 10;
// states for phase
  private static final int PH_START = 0;
  private static final int PH_READY = 1;
  private static final int PH_AIMING = 2;
  private static final int PH_FLYING = 3;
  private static final int PH_POPPING = 4;
  private static final int PH_CLEARING = 5;
  private static final int PH_SWEEPING = 6;
    
    
    public final void paint(Graphics g)
    {
        if(gameState == GS_MENU_BACKDROP){
            backdrop.drawFrame(g, 0, 0, 0);
        BitmapTextMidletAlt.drawText(g, loadingText, 10000, (screenHeight - BitmapTextMidletAlt.font.heightUnits >> 1) - (GameScreen2.lineHeight >> 1));
        gameState = GS_RESTART;
        return;
            
        }else if(gameState == GS_NEXT_BACKDROP){
     backdrop.drawFrame(g, 0, 0, 0);
            
        }else if(gameState != GS_RESTART){
         final BubbleGame gong = this;

        long now = System.currentTimeMillis();
        long elapsed = 0;
    
        if (gong.gameState != GS_PLAYING) gong.lastFrameTime = 0;
        else
        {
            // Elapsed milliseconds are turned into 20-bit fixed-point seconds and capped at
            // 104857, about 0.1 s. After a long stall the shot moves at most one capped step. The
            // first frame after leaving GS_PLAYING gets zero because lastFrameTime was reset.
            if (gong.lastFrameTime != 0) elapsed = Math.min((now - gong.lastFrameTime << 20)
                                              / 1000, 104857);
            gong.lastFrameTime = now;
        }

    
        // limit redrawing to the area that changes
        if (gong.phase == PH_AIMING && !gong.dirty)
            setClipRect(g, gong.aimX - 2, gong.aimY - 2, 5, 5);
        // While the shot flies, only a 12-pixel-wide column from the bubble down is redrawn. Its
        // height reaches the screen bottom only while the anchor sprite is on screen.
        if (gong.phase == PH_FLYING && !gong.dirty)
            setClipRect(g, gong.cuX - BUBBLE_RAD, gong.cuY - BUBBLE_RAD,
            BUBBLE_DIAM, gong.anchorY < screenHeight
            ? screenHeight - gong.cuY + BUBBLE_RAD : BUBBLE_DIAM);

    // redraw backdrop
    g.drawImage(bubbleBuffer, 0, 0, 20);

    // The clip is reset before any other drawing, so the later full-screen elements are not cut to
    // the small dirty rectangle.
    if (gong.phase == PH_AIMING || gong.phase == PH_FLYING)
        setClipRect(g, 0, 0, screenWidth, screenHeight);
        gong.dirty = false;
    
    if (gong.gameState == GS_PAUSED) // 16 pixels wide, 13 pixels tall
    {
        setClipRect(g, 0, screenHeight- 12 - 1, 16, 13);
        g.drawImage(spriteBuf, 0, 0 + screenHeight - 16, 20);
        setClipRect(g, 0, 0, screenWidth, screenHeight);
    }

    switch (gong.phase)
    {
    case PH_READY:
    case PH_AIMING:
       // control bubble angle with left/right keys
       if (gong.leftHeld)
       {
          // Holding a key builds speed: the pull grows by twice the elapsed time up to MAX_SPEED.
          // The angle then moves by pull times time, in 20-bit fixed point, and is clamped to
          // MIN_ANGLE..MAX_ANGLE.
          gong.leftPull = Math.min(gong.leftPull + (elapsed << 1), MAX_SPEED);
          gong.aimAngle = Math.min(gong.aimAngle + (gong.leftPull * elapsed >> 20),
                                   MAX_ANGLE);
       }
       if (gong.rightHeld)
       {
          gong.rightPull = Math.min(gong.rightPull + (elapsed << 1), MAX_SPEED);
          gong.aimAngle = Math.max(gong.aimAngle - (gong.rightPull * elapsed >> 20),
                                   MIN_ANGLE);
         
       }
        
       // aimAngle is shifted right by 2 so its units match the 1048576-per-turn scale of sinFixed
       // and cosFixed. The factor 15*100/60 = 25 gives a result of 25/100 of the -99..99 value, a
       // radius of about 24 pixels. aimDX comes from the sine and aimDY from the cosine.
       final int aimDX = sinFixed(gong.aimAngle >> 2) * ((15) * 100 / (BUBBLE_DIAM * 5)) / 100;
       final int aimDY = cosFixed(gong.aimAngle >> 2) * ((15) * 100 / (BUBBLE_DIAM * 5)) / 100;

    //animate aim line movement
    gong.animPhase += elapsed << 1;
    // The dot animation phase wraps to 0 once it passes one unit. That makes the dots creep 0..25
    // pixels and restart.
    if (gong.animPhase > MAX_ANIM) gong.animPhase = 0;

       gong.cuX = screenWidth >> 1;
       gong.cuY = cannonY;
       gong.anchorY = anchorBaseY;
       gong.aimX = gong.cuX + aimDX;
       gong.aimY = gong.cuY + aimDY;

       // The shot starts at the cannon in 20-bit fixed point. Its velocity is the aim-marker
       // offset in whole pixels, also shifted by 20.
       gong.shotX = gong.cuX << 20;
       gong.shotY = gong.cuY << 20;
       gong.velX = gong.aimX - gong.cuX << 20;
       gong.velY = gong.aimY - gong.cuY << 20;   

       gong.bubbleSheet.drawFrame(g, 4, gong.aimX - 2, gong.aimY - 2);
       gong.bubbleSheet.drawFrame(g, gong.currentColor, gong.cuX - BUBBLE_RAD,
                              gong.cuY - BUBBLE_RAD);

       gong.aimSprite.drawFrame(g, gong.currentColor, gong.cuX - BUBBLE_RAD,
                              gong.anchorY);

        // dots along the aim line on the easy levels
        if (gong.level < 5)
        {
            int iX = 0;
        int iY = 0;
        // Easy levels show more dots: level 1 gets 20 dots and level 4 gets 5. Only every fifth
        // sample point is drawn.
        int count = 5 - gong.level;
        int skip = 0;
        for (int i = 0; i < count * 5; i++)
        {
            skip++;
        
            int distance = 25 + i * 5 + (int) (gong.animPhase * 25 >> 20);

            iX = gong.cuX + (sinFixed(gong.aimAngle >> 2) * distance / 100) - 1;
            iY = gong.cuY + (cosFixed(gong.aimAngle >> 2) * distance / 100) - 1;

            // The dotted line stops at the top edge or at the first occupied cell it enters.
            if (iY < 1) break;

            int gy = (iY - G_OFFSET_Y) / TILE_DIAM;
            int gx = (iX - 1 - (gong.bubbleX[0][gy] == 1 ? 0 : 6)) / BUBBLE_DIAM;
        
            if (gx < 0 || gx >= gong.bubbleX.length) break;
            else if (gong.grid[gx][gy] != EMPTY_CELL) break;
            else
            {
                if (skip == 5)
                {
                    skip = 0;
                    g.setColor(0xc00000);
                    g.fillRect(iX, iY, 2, 2);
                   
                    gong.dirty = true;
                }
            }
        }
       }

       if (gong.phase == PH_READY) gong.phase = PH_AIMING;

    break;

    // update position of currently flying bubble, check collision
    case PH_FLYING :
       // The elapsed time is cut into slices of at most 6291, about 6 ms. This keeps the shot from
       // passing through a bubble or a wall in one large step.
       long remaining = elapsed;
       boolean hit = false;
       while (remaining > 0)
       {
           long step = remaining;
           if (remaining > 6291) step = 6291;
           remaining -= step;

           // The shift is 18 rather than 20, so the velocity vector is applied at four times its
           // length per unit of time.
           gong.shotX += gong.velX * step >> 18;
           gong.shotY += gong.velY * step >> 18;

           // 7340032 is 7 pixels in 20-bit fixed point. The shot is mirrored off the left wall at
           // x = 7: a point 2 px past the wall ends up 2 px inside it.
           if (gong.shotX < 7340032)
           {
              gong.shotX = 14680064 - gong.shotX; 
              gong.velX = -gong.velX;
           }
           // This is the same reflection against the right wall, offset by 7 pixels from
           // screenWidth.
           if (gong.shotX + 7340032 >= rightWall)
           {
              gong.shotX = rightWall - (gong.shotX + 7340032
                                        - rightWall) - 7340032;
              gong.velX = -gong.velX;
           }

           gong.cuX = (int) (gong.shotX >> 20);
           gong.cuY = (int) (gong.shotY >> 20);
           // The anchor sprite moves down by as much as the shot has risen. It leaves the screen
           // once the shot is high enough.
           gong.anchorY = anchorBaseY + (cannonY - gong.cuY);

           // The shot stops when its top passes y = 0 or it touches an occupied cell.
           if (gong.cuY - BUBBLE_RAD < 0 || gong.findCollision(false))
           {
              hit = true;
              break;
           }
       }

       // draw shooting bubble
       gong.bubbleSheet.drawFrame(g, gong.currentColor, gong.cuX - BUBBLE_RAD,
                              gong.cuY - BUBBLE_RAD);

       if (gong.anchorY < screenHeight)
          gong.aimSprite.drawFrame(g, gong.currentColor, gong.cuX - BUBBLE_RAD,
                                 gong.anchorY);

       if (hit)
       {
          // snap the bubble into the nearest free cell
          gong.findCollision(true);

          // hitCol/hitRow are set by the snapping call above. If the shot stopped at the top with
          // no free cell near, they keep their previous value.
          gong.grid[gong.hitCol][gong.hitRow] = gong.currentColor;
          gong.colorCounts[gong.currentColor]++;

          // pop if 3 or more of the same color are connected
          if (gong.popCluster(gong.hitCol, gong.hitRow))
          {
             gong.phase = PH_POPPING;
             gong.drawBoard();
          
             // If the pop empties the board, play goes to clearing, and the level advances once
             // the falling bubbles finish.
             if (gong.cycleNextBubble()) gong.phase = PH_CLEARING;
          }
          // bubbles reached the last line: game over
          else if (gong.lastColumnHasBubbles())
          {
             gong.phase = PH_SWEEPING;
             gong.drawBoard();
          }
          else
          {
             gong.phase = PH_READY; 

             // The board drops a line after dropInterval()+1 shots without a pop.
             gong.shotsUntilDrop--;
             if (gong.shotsUntilDrop < 0)
             {
                gong.shotsUntilDrop = gong.dropInterval();

                // re-stagger the lines
                gong.layoutGrid(gong.bubbleX[0][0]);
                
                // shift all lines down by one
                for (int i = columnCount - 1; i > 0; i--)
                   for (int j = 0; j < rowCount; j++)
                      gong.grid[j][i] = gong.grid[j][i - 1];

                // fill the new top line
                for (int i = 0; i < gong.rowLength[0]; i++)
                   gong.grid[i][0] = gong.pickColor(true);

                if (gong.lastColumnHasBubbles())
                   gong.phase = PH_SWEEPING;
             }
             gong.cycleNextBubble();
             gong.drawBoard();
          }
       }
    break;

    case PH_POPPING :
    case PH_CLEARING :

       // The popping phase lasts until the falling-bubble list is empty.
       if (FlyingBubble.activeHead == null)
       {
           if (gong.phase == PH_CLEARING)
           {
              gong.phase = PH_START;

              gong.advanceLevel();
           }
           else
           {
              gong.phase = PH_READY;
              gong.drawBoard();
           }
           break;
       }

       // draw the falling bubbles
       FlyingBubble.activeHead.drawChain(g, elapsed, gong.bubbleSheets);
       break;

    case PH_SWEEPING :
       gong.phase = PH_START;

       // A negative score is reset to 0 and saved before returning to the menu.
       if (0 > BitmapTextMidletAlt.score)
       {
          BitmapTextMidletAlt.score = 0;
          BitmapTextMidletAlt.saveProgress();
       }
       gong.gameState = GS_MENU;
       break;


    default :
       break;
    }
        }

    switch (gameState)
    {
    case GS_PLAYING :
        if (BitmapTextMidletAlt.paused)
         {
            BitmapTextMidletAlt.paused = false;
            previousState = gameState;
            // The frame delay is saved so resuming through the left soft key restores it.
            savedTime = GameView.getFrameDelay();
            gameState = GS_PAUSED;

            leftHeld = false;
            leftPull = 0;
            rightHeld = false;
            rightPull = 0;
            return;
         }
        break;

    case GS_PAUSED :
        GameView.setFrameDelay(200);
        
        if (blinkOn)
        {
            BitmapTextMidletAlt.drawText(g, continueText, 1, screenHeight - GameScreen2.lineHeight - 1);
            BitmapTextMidletAlt.drawText(g, pausedMenuText, screenWidth - BitmapTextMidletAlt.drawText(null, pausedMenuText, 0, 0) - 1, screenHeight - GameScreen2.lineHeight - 1);
        }
        blinkOn = !blinkOn;
        markDirty();
        break;

    case GS_PROMPT:
        GameView.setFrameDelay(5);
        BitmapTextMidletAlt.paused = false;
        gameState = GS_PLAYING;
        break;

    case GS_NEXT_BACKDROP:
        drawCenteredText(g, "", null, true);
        blinkOn = !blinkOn;
        break;
                
    case GS_INTRO :
        GameView.setFrameDelay(200);
        drawCenteredText(g, new StringBuffer().append(levelLabel).append(" ").append(level).toString(), null, false);
        blinkOn = !blinkOn;
        markDirty();
        break;   
            
    case GS_LEVEL_CLEAR :
        GameView.setFrameDelay(200);
        drawCenteredText(g, levelClearText, null, false);
        blinkOn = !blinkOn;
        markDirty();
        break;
            
    case GS_MENU:
        GameView.setFrameDelay(200);
        drawCenteredText(g, gameOverText, null, false);
        blinkOn = !blinkOn;
        markDirty();
        break;  
            
    case GS_RESTART:
        startLevel();
        break;

    case GS_RETRY:
        startLevel();
        break;

    default :
        break;
    }
    }

  /**
   * Pause the game.
   */
    private void pauseGame()
    {
        previousState = gameState;
        savedTime = GameView.getFrameDelay();
        gameState = GS_PAUSED;
    }
    
  /**
   * Respond to keyboard input.
   * @param keyCode  keyCode of the key which was pressed
   * @param action   game action corresponding to keyCode
   */
  public final void handleKey(int keyCode, int action)
  {
      // test for soft keys
        if (isLeftSoftKey(keyCode))
        {
            if (gameState == GS_LEVEL_CLEAR || gameState == GS_NEXT_BACKDROP) return;
            else if (gameState == GS_PAUSED)
            {
                GameView.setFrameDelay(savedTime);
                gameState = previousState;
                
                dirty = true;
            }
            else pauseGame();
            
        }
        else if (isRightSoftKey(keyCode))
        {
            if (gameState == GS_LEVEL_CLEAR || gameState == GS_NEXT_BACKDROP) return;
            else if (gameState == GS_PAUSED)
            {
                GameView.setFrameDelay(savedTime);
                exitCode = 3;
            }
            else pauseGame();
        }
        else        // test for regular keys
        {
      switch (keyCode)
      {
      // Key code 42 is the '*' key.
      case 42:    // '*' key skips the level when enabled
      if (GameScreen2.unlocked)
      {
          
          advanceLevel();
      }
      return;
      default : break;     
      }


      switch (action)
      {
      case Canvas.LEFT : leftHeld = true; return;
      case Canvas.RIGHT : rightHeld = true; return;
      case Canvas.FIRE :
        switch (gameState)
        {
        case GS_INTRO :
           gameState = GS_PROMPT;
           break;

        case GS_LEVEL_CLEAR :
           // The old backdrop is released and collected before the next one is loaded, which keeps
           // the peak memory down.
           backdrop = null;
           System.gc();
           BitmapTextMidletAlt.clearResources();

           // show the backdrop of the level just cleared
           backdrop = FrameSet.loadIndexed(1 + (level - 2) % levelCount, 64);

           gameState = GS_NEXT_BACKDROP;
           break;
        
            case GS_NEXT_BACKDROP :
           gameState = GS_MENU_BACKDROP;
           break;
            
            case GS_MENU:
                gameState = GS_RETRY;
                break;

        case GS_PLAYING :
           if (phase == PH_AIMING)
           {
              phase = PH_FLYING;
              dirty = true;
           }
           break;
        }
      break;
      }
        }
    }
            
    private static boolean isLeftSoftKey(int keyCode)
    {
        switch (keyCode)
        {
        case KEY_SOFT1:
        return true;
        default: 
        break;
        }
        return false;
    }
    
    private static boolean isRightSoftKey(int keyCode)
    {
        switch (keyCode)
        {
        case KEY_SOFT2:
        return true;
        default:
        break;
        }
        return false;
    }

  public final void handleKeyReleased(int keyCode, int action)
  {
      if (isLeftSoftKey(keyCode) || isRightSoftKey(keyCode)) return;
        else {
    switch (action)
    {
    case Canvas.LEFT :
       leftHeld = false;
       leftPull = 0;
    break;

    case Canvas.RIGHT :
       rightHeld = false;
       rightPull = 0;
       break;
       default: break;
        }
    }
  }
  
  /**
   * Sets up the screen for a specific level. This entails loading sprites,
   * generating the grid, initializing and calculating various parameters,
   * and preparing some offscreen buffers.
   */
  private void startLevel()
  {
    gameState = GS_INTRO;
    phase = PH_READY;

    dirty = true;
    lastFrameTime = 0;
    blinkOn = true;
      
    aimAngle = START_ANGLE;
    // Both colors are drawn from 0..3, matching the four colorCounts slots.
    currentColor = (byte) (BitmapTextMidletAlt.randomFour(4));
    nextColor = (byte) (BitmapTextMidletAlt.randomFour(4));
    shotsUntilDrop = dropInterval();

    backdrop = null;
    System.gc();
    // load the bubble sprite sheets, each with a different fade
    if (bubbleSheet == null)
    {
        // Sheet i gets fade 16 + i*256/10. The last sheet, the most faded, is used for bubbles in
        // play, and the others serve the fade-out of popped bubbles.
        for (int sheet = 0; sheet < bubbleSheets.length; sheet++)
        {
            FrameSet.tintAmount = MIN_FADE + (sheet * FADE_RANGE / FADE_STEPS);
            bubbleSheets[sheet] = new FrameSet(4096, "/t20.hex");
        }
        
        nextFrame = FrameSet.load("/t21.hex");
        dropFrame = FrameSet.load("/t22.hex");

        bubbleSheet = bubbleSheets[bubbleSheets.length - 1];
    }

    layoutGrid(1);

    int filledLines;

    // number of lines filled at the start
    switch (level)
    {
    case 1:
        filledLines = 2;
        break;
    case 2:
        filledLines = 3;
        break;
    default:
        // From level 3 on, starting lines are level-6, at least 4 and never more than
        // columnCount-3, so three empty lines remain below.
        filledLines = Math.min(Math.max(level - 6, 4),
                      columnCount - 3);
        break;
    }

    for (int i = 0; i < colorCounts.length; i++) colorCounts[i] = 0;

    for (int i = 0; i < columnCount; i++)
       for (int j = 0; j < rowLength[i]; j++)
       {
          byte color;
          
          // Cells below the filled lines hold EMPTY_CELL (80), the marker for an empty cell
          // throughout.
          if (i < filledLines)
          {
             color = (byte) BitmapTextMidletAlt.randomFour(4);
             colorCounts[color]++;
          }
          else color = (byte) EMPTY_CELL;

          grid[j][i] = color;
       }

    if (g == null)
    {
       bubbleBuffer = Image.createImage(screenWidth, screenHeight);
       g = bubbleBuffer.getGraphics();
    }

    tileSprite = null;
    System.gc();

    // strip along the bottom of the screen
    if (stripGraphics == null)
    {
       spriteBuf = Image.createImage(screenWidth, 10 * 1 + 6);
       stripGraphics = spriteBuf.getGraphics();
    }

    final int imageIndex = (level - 1) % levelCount;
    FrameSet.tintAmount = 24;
    FrameSet.fadeAmount = MIN_FADE * 3;
    tileSprite = new FrameSet(5184, 1 + imageIndex);

    if (aimSprite == null) aimSprite = FrameSet.load("/t23.hex", 4096);
    // The strip of the tile image that lies under the bottom 16 pixels of the screen is drawn into
    // the 16-pixel buffer.
    tileSprite.drawFrame(stripGraphics, 0, 0, 16 - screenHeight);

    tileSprite = null;
    System.gc();

    FrameSet.tintAmount = 51;
    FrameSet.fadeAmount = 0;
     
    // load the level backdrop
    final int idx = (level - 1) % levelCount;
    tileSprite = FrameSet.loadIndexed(1 + idx, 4160);

    drawBoard();
    
    if (pressText == null)
    {
         loadingText = BitmapTextMidletAlt.readText(10);
         continueText = BitmapTextMidletAlt.readText(0);
         pausedMenuText = BitmapTextMidletAlt.readText(15);
         pressText = BitmapTextMidletAlt.readText(7);
        }
    levelLabel = BitmapTextMidletAlt.readText(6);
    levelClearText = BitmapTextMidletAlt.readText(8);
    gameOverText = BitmapTextMidletAlt.readText(9);

    GameView.setFrameDelay(5);
  }

  /**
   * Initializes the board tiles with a specific layout
   * @param variant offset of the previous line; each line toggles it
   *                between 1 and 7
   */
  private void layoutGrid(int variant)
  {
    int oY = G_OFFSET_Y;

    for (int col = 0; col < columnCount; col++)
    {
       int oX = 0;
       
       // The stagger alternates 1 and 7 per line. A value of 1 at bubbleX[0][b] is how other code
       // identifies a line's shift.
       variant = (variant == 1) ? 7 : 1;

       // Despite the names, index [row][col] here is [cell within line][line]. Lines have rowCount
       // cells and there are columnCount lines.
       rowLength[col] = rowCount;

       for (int row = 0; row < rowCount; row++)
       {
          bubbleX[row][col] = oX + variant;
          bubbleY[row][col] = oY;
          oX += BUBBLE_DIAM;
       }

       oY += TILE_DIAM;
    }
  }

  /**
   * Looks for grid cells within a bubble's diameter of the shot and
   * stores the nearest one in hitCol/hitRow.
   * @param answerHit  if false, checks occupied cells (collision test)
   *                   if true, checks empty cells (where to place the shot)
   * @return            true if any such cell was found
   */
  private boolean findCollision(boolean answerHit)
  {
    // used for checking bounding box
    int cuX = (int) (shotX >> 20);
    int cuY = (int) (shotY >> 20);

    // The search starts one and a half bubble widths left and half a bubble up of the shot. It
    // checks 4 lines by 3 cells.
    int minX = cuX - BUBBLE_DIAM - BUBBLE_RAD;
    int minY = cuY - BUBBLE_RAD;

    int startCol = minX / (BUBBLE_DIAM);
    // Lines are TILE_DIAM apart. The window starts at or just above the highest line whose
    // bubbles can touch the shot, so its 4 lines reach the lowest one.
    int startRow = (minY - BUBBLE_RAD) / TILE_DIAM;

    boolean foundHit = false;
    int bestDist2 = 10000;

    for (int row = startRow; row < startRow + 4; row++)
       for (int col = startCol; col < startCol + 3; col++)
       {
          if (col < 0 || row < 0 || row >= columnCount
              || col >= rowLength[row]) continue;

          int oX = bubbleX[col][row] + BUBBLE_RAD;
          int oY = bubbleY[col][row] + BUBBLE_RAD;

          // This XOR picks occupied cells when answerHit is false and empty cells when it is true.
          // Only cells whose centres lie within one diameter (144 squared distance) count, and the
          // closest one wins.
          if (answerHit ^ grid[col][row] != EMPTY_CELL)
          {
             oX -= cuX;
             oY -= cuY;
             int dist2 = oX * oX + oY * oY;
             if (dist2 < BUBBLE_DIAM * BUBBLE_DIAM)
             {
                foundHit = true;
                if (dist2 < bestDist2)
                {
                   bestDist2 = dist2;
                   hitCol = col;
                   hitRow = row;
                }
             }
          }
       }
    return foundHit;
  }

  /**
   * Recursively counts how many balls with the same color (either same
   * color as tile (a, b) or any color) are adjacent to (a, b)
   * @param anyColor  if true, count bubbles of any color
   *                   if false, count bubbles w/ the given color
   * @param color     color to count (if not anyColor)
   * @param a         column number
   * @param b         row number of bubble
   * @param counted   current count
   * @return          total count
   */
  private int floodFill(boolean anyColor, int color, int a, int b, int counted)
  {
    // The flood fill stops at the edges, empty cells and cells already checked. The visited marks
    // must be cleared before the first call.
    if (a < 0 || b < 0 || b >= columnCount || a >= rowLength[b]
        || grid[a][b] == EMPTY_CELL
        || visited[a][b] != 0) return counted;

    if (anyColor || grid[a][b] == color)
    {
       visited[a][b] = 2; // visited

       counted++;

       counted = floodFill(anyColor, color, a - 1, b, counted);
       counted = floodFill(anyColor, color, a + 1, b, counted);
       
       // Hex neighbours depend on the line's stagger. A line shifted by 1 links to a-1 and a in
       // the lines above and below, and a line shifted by 7 links to a and a+1.
       if (bubbleX[0][b] == 1)
       {
          counted = floodFill(anyColor, color, a - 1, b - 1, counted);
          counted = floodFill(anyColor, color, a, b - 1, counted);
          counted = floodFill(anyColor, color, a - 1, b + 1,
                              counted);
          counted = floodFill(anyColor, color, a, b + 1, counted);
       }
       else
       {
          counted = floodFill(anyColor, color, a, b - 1, counted);
          counted = floodFill(anyColor, color, a + 1, b - 1,
                              counted);
          counted = floodFill(anyColor, color, a, b + 1, counted);
          counted = floodFill(anyColor, color, a + 1, b + 1,
                              counted);
       }
    }
    else
    {
       // A cell of another color is marked 1, so it is checked only once per fill.
       visited[a][b] = 1;
    }

    return counted;
  }
  
  /**
   * Pops a cluster (including any bubbles that are no longer connected to
   * the others due to the pop), if there are three or more bubbles
   * in the cluster.
   * @param a    column number
   * @param b    row number
   * @return    true if cluster popped
   *            false if not
   */
  private boolean popCluster(int a, int b)
  {
    int bubbles = 0;

    for (int col = 0; col < columnCount; col++)
       for (int row = 0; row < rowCount; row++)
          visited[row][col] = 0;

    // The fill counts the placed bubble too, so a cluster of 3 or more pops.
    if (floodFill(false, grid[a][b], a, b, 0)
        > 2)
    {
       for (int col = 0; col < columnCount; col++)
          for (int row = 0; row < rowCount; row++)
          {
             // Each released bubble gets a pop delay 104857 (about 0.1 s) longer than the one
             // before. The marks are cleared for the connectivity pass that follows.
             if (visited[row][col] == 2)
                bubbles = releaseBubble(bubbles, row, col);
             visited[row][col] = 0;
          }

       // mark everything still connected to the top line
       for (int row = 0; row < rowCount; row++)
          floodFill(true, 0, row, 0, 0);

       for (int row = 0; row < columnCount; row++)
          for (int col = 0; col < rowLength[row]; col++)
             if (grid[col][row] != EMPTY_CELL
                 && visited[col][row] == 0)
                bubbles = releaseBubble(bubbles, col, row);

       return true;
    }

    return false;
  }

  /**
   * Returns true if the last line holds any bubble.
   */
  private boolean lastColumnHasBubbles()
  {
    for (int i = 0; i < rowLength[columnCount - 1]; i++)
       if (grid[i][columnCount - 1] != EMPTY_CELL)
       {
          return true;
       }

    return false;
  }

  /**
   * Clears the bubble from the grid and adds it to the falling bubbles list.
   * @param delay  delay before this bubble pops
   * @param i     column number
   * @param j     row number
   * @return      delay for the next bubble
   */
  private int releaseBubble(int delay, int i, int j)
  {
    byte index = grid[i][j];
    colorCounts[index]--;

    int x = bubbleX[i][j];
    int y = bubbleY[i][j];

    // A new node registers itself as freeHead, so freeHead is never null below.
    if (FlyingBubble.freeHead == null) new FlyingBubble();

    if (FlyingBubble.activeHead != null)
    {
       FlyingBubble last = FlyingBubble.activeHead;
       while (last.next != null) last = last.next;

       last.next = FlyingBubble.freeHead;
    }
    else FlyingBubble.activeHead = FlyingBubble.freeHead;

    FlyingBubble.freeHead.popping = true;
    FlyingBubble.freeHead.timeLeft = delay;
    FlyingBubble.freeHead.colorIndex = index;
    FlyingBubble.freeHead.x = x;
    FlyingBubble.freeHead.y = y;

    FlyingBubble node = FlyingBubble.freeHead;
    // The node is unlinked from the free list and becomes the tail of the active list.
    FlyingBubble.freeHead = FlyingBubble.freeHead.next;
    node.next = null;

    grid[i][j] = EMPTY_CELL;

    return delay + POP_DELAY_STEP;
  }

  /**
   * Picks a random color that is still on the board.
   */
  private byte pickColor(boolean addToCount)
  {
    byte index;

    // This loops forever if every color count is zero. Callers only call it while bubbles remain.
    do {
       index = (byte) BitmapTextMidletAlt.randomFour(4);
    } while (colorCounts[index] == 0);

    if (addToCount) colorCounts[index]++;
    return index;
  }

  private byte dropInterval()
  {
    // The result ranges from 9 shots at level 1 down to 0 from level 10 on.
    return (byte) Math.max((10 - level), 0);
  }

  /**
   * Moves the "next" color into the cannon and picks a new "next" color,
   * answers whether or not any bubbles remain.
   * @return  true if no bubbles remain
   *           false otherwise
   */
  private boolean cycleNextBubble()
  {
    int bc = 0;

    for (int i = 0; i < 4; i++) bc += colorCounts[i];

    currentColor = nextColor;

    // The next color is drawn only from colors still present. When the board is empty, it keeps
    // its old value.
    if (bc > 0)
        nextColor = pickColor(false);
    if (bc == 0) return true;
   
    return false;
  }

  /**
   * Draws the background and the loaded and "on-deck" bubbles
   * on the offscreen image buffer, which is then blitted to
   * the screen display.
   */
    private void drawBoard()
    {
    tileSprite.drawFrame(g, 0, 0, 0);
    g.drawImage(spriteBuf, 0, screenHeight - 10 * 1 - 6, 20);

    for (int i = 0; i < columnCount; i++)
       for (int j = 0; j < rowLength[i]; j++)
       {
          int oX = bubbleX[j][i];
          int oY = bubbleY[j][i];
          byte color;

       // draw sprite for current bubble
          if ((color = grid[j][i]) != EMPTY_CELL)
            bubbleSheet.drawFrame(g, color, oX, oY);
       }

    // draw "next" bubble
    nextFrame.drawFrame(g, nextColor, 1, screenHeight - nextFrame.heightUnits - 1);

    // draw the shotsUntilDrop value
    dropFrame.drawFrame(g, shotsUntilDrop, 10, screenHeight
                       - dropFrame.heightUnits - 1);
  }

  /**
   * Draws text information, including prompts.
   * @param g     graphics to draw in
   * @param text  text to be drawn
   * @param text2 unused
   * @param clear true to draw the blinking prompt at the bottom of the screen
   *              false to center the text and draw the prompt under it
   */
  private void drawCenteredText(Graphics g, String text, String text2, boolean clear)
  {
      // The headline sits above the centre and the prompt below, each by half of lineHeight+itemGap.
      int padding = (GameScreen2.lineHeight + GameScreen2.itemGap) / 2;
      int centerY = (screenHeight - GameScreen2.lineHeight >> 1);

      BitmapTextMidletAlt.drawText(g, text, 10000, centerY - padding);

      if (blinkOn)
      {
      int textY = centerY + padding;
      if (clear) textY = screenHeight - GameScreen2.lineHeight - 1;

      BitmapTextMidletAlt.drawText(g, pressText, 10000, textY);
      }
           }
    
    private void advanceLevel(){
        BitmapTextMidletAlt.progress++;
            level++;

            BitmapTextMidletAlt.saveProgress();
            gameState = GS_LEVEL_CLEAR;      
    }
            
  /**
   * Takes an angle and returns the cosine of it, scaled to -99..99.
   * @param angle  angle, 1048576 units per full turn
   * @return        cosine (scaled)
   */
  private static int cosFixed(long angle)
  {
    // 262144 is a quarter of 1048576, so this is the sine shifted by a quarter turn.
    return sinFixed(angle + 262144);    // quarter turn
  }

  /**
   * Indicates to main game thread that playing has ended
   */
  public final int consumeExitCode()
  {
    // The shared screen buffer is dropped on any exit. On exit code 3 both bubble lists are
    // dropped too.
    if (exitCode != 0)
    {
       bubbleBuffer = null;
       g = null;
    }
    if (exitCode == 3)
    {
       FlyingBubble.activeHead = null;
       FlyingBubble.freeHead = null;
    }
    return exitCode;
  }
      
      private static void setClipRect(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
    }
      
      private void markDirty()
      {
      this.dirty = true;
      }

}
