/*
 * Runs one play screen of a block-breaking game. resetLevel fills a 17 by 24 grid of cell codes
 * from level data, draws the blocks once into a static off-screen buffer and adds each block's
 * footprint to a per-pixel occupancy map. Each paint copies that buffer to the screen, turns
 * wall-clock time into 16.16 fixed point, moves the paddle from held keys, updates the pieces,
 * spare pieces and pooled sprites, and draws lives and an animated score. hitCell, given a piece
 * and a cell, clears or changes the cell and erases a cleared block from the buffer and the map.
 * gameState is advanced by handleKey and paint, and finish hands exitCode to the caller.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 {
   public static final int screenWidth = BitmapTextMidlet.screenWidth();
   public static final int screenHeight = BitmapTextMidlet.screenHeight();
   /**
    * A nonzero value tells the caller through finish to leave this screen; the only value set here
    * is 3, by the right soft key while paused.
    */
   private int exitCode = 0;
   private static int levelCount = GameCanvas.levelCount;
   /**
    * Holds the backdrop with the level's blocks drawn in. It is static, so it is kept across
    * levels and is created again in resetLevel only after finish has nulled it.
    */
   private static Graphics bufferGraphics;
   private static Image bufferImage;
   /**
    * A 12-pixel strip rendered once with the first tint settings and pasted over the bottom of the
    * buffer.
    */
   private static Graphics footerGraphics;
   private static Image footerImage;
   private int displayScore;
   private int scoreBase;
   /**
    * Progress of the score count-up in 16.16 fixed point, from 0 to 65536; elapsed is added each
    * frame, so one count-up lasts one second of play.
    */
   private int animProgress;
   public int scrollHeight;
   private int lives;
   /**
    * The paddle's left x in 16.16 fixed point, kept between 2 and maxScroll minus the paddle
    * width.
    */
   public int scrollX;
   /**
    * The y where the paddle is drawn: floorY normally, floorY + 2 after resetScroll until
    * fallTimer runs out.
    */
   public int scrollOffset;
   public int scrollWidth;
   private int score;
   private int fallTimer;
   /**
    * Cell codes indexed [column][row]; 0 means empty, and hitCell reads the other codes.
    */
   public byte[][] cells;
   /**
    * Per-pixel sums indexed [x][y] of the pieceShapes footprints of every placed cell, with the
    * high and low four bits of each byte summed separately.
    */
   public byte[][] occupancy;
   /**
    * Sub-step of play: 0 is normal, 1 and 2 are the frames before advancing a cleared level, and 3
    * and 4 are the frames before game over.
    */
   private int stateStep;
   /**
    * Cells still needed to clear the level; codes 6 to 19 are not counted.
    */
   private int pendingBlocks;
   private int level;
   private int scoreWidth;
   private boolean leftHeld;
   private boolean rightHeld;
   private boolean dropRequested;
   /**
    * 0 intro, 1 start, 2 playing, 3 paused, 4 level cleared, 5 overlay before the next level, 7
    * loading text, 6 reload, 8 game over, 9 restart.
    */
   private int gameState;
   private int previousState;
   /**
    * Restored, along with previousState, when the left soft key leaves the pause state.
    */
   private int savedFrameDelay;
   private Sprite2[] pieces;
   /**
    * Alternates on every restart in updatePieces and keeps its value between calls.
    */
   private boolean toggle;
   private Sprite2[] sparePieces;
   /**
    * Flips on every message-screen frame so that prompts blink.
    */
   private boolean blinkOn;
   /**
    * Time of the previous playing frame in ms; 0 means there was none, so the next elapsed is 0.
    */
   private long lastFrameTime;
   public Sprite bonusSprite;
   private Sprite backdrop;
   public Sprite blockSprites;
   private Sprite scrollSprite;
   private Sprite tileSprite;
   private Sprite numberSprite;
   /**
    * Full-screen image shown in states 5 and 7; it is loaded when the level-cleared screen is
    * left.
    */
   private Sprite overlayImage;
   private String loadingText;
   private String continueText;
   private String pausedMenuText;
   private String pressText;
   private String scoreLabel;
   private String levelLabel;
   private String levelClearText;
   private String gameOverText;
   /**
    * Set last among the texts, so it also serves as the flag that they have all been read.
    */
   private String bestLabel = null;
   /**
    * The resting y of the paddle, 8 pixels above the bottom of the screen.
    */
   private static int floorY;
   /**
    * 8 rows by 12 columns indexed [dy][dx], added to occupancy around each placed block and
    * subtracted when the block is cleared.
    */
   private static byte[][] pieceShapes;
   /**
    * Right limit for the paddle's right end: screenWidth - 2 in 16.16 fixed point.
    */
   private static int maxScroll;

   static {
      floorY = screenHeight - 8;
      pieceShapes = new byte[][]{
         {-1, -1, -1, 15, 15, 15, 15, 15, 15, 31, 31, 31}, 
         {-1, -1, -1, 15, 15, 15, 15, 15, 15, 31, 31, 31}, 
         {-1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 31, 31}, 
         {-16, -16, 0, 0, 0, 0, 0, 0, 0, 0, 16, 16}, 
         {-16, -16, 0, 0, 0, 0, 0, 0, 0, 0, 16, 16}, 
         {-15, -15, 0, 0, 0, 0, 0, 0, 0, 0, 17, 17}, 
         {-15, -15, -15, 1, 1, 1, 1, 1, 1, 17, 17, 17}, 
         {-15, -15, -15, 1, 1, 1, 1, 1, 1, 17, 17, 17}
      };
      maxScroll = screenWidth - 2 << 16;
   }

   /**
    * Starts from the saved level progress; resetLevel(true) then loads sprites, texts and the
    * level with score 0 and 3 lives.
    */
   public GameCanvas2() {
      this.level = BitmapTextMidlet.progress;
      this.cells = new byte[17][24];
      this.occupancy = new byte[screenWidth][103];
      this.pieces = new Sprite2[3];
      this.sparePieces = new Sprite2[3];
      this.resetLevel(true);
   }

   /**
    * Drops the paddle 2 pixels. Four units of 16.16 time are used up by the first playing frame
    * with 5 or more units of elapsed, so the dip usually lasts one frame, and it stays while not
    * playing because elapsed is 0 then.
    */
   public final void resetScroll() {
      this.fallTimer = 4;
      this.scrollOffset = floorY + 2;
   }

   // signed value of the upper four bits
   public static final int highNibble(byte value) {
      // Example: byte 0xF0 (-16) masks to 240 and shifts to 15, and since 15 > 7 the result is -1;
      // results always lie in -8..7.
      value = (byte)((value & 240) >> 4);
      if (value > 7) {
         value -= 16;
      }

      return value;
   }

   // signed value of the lower four bits
   public static final int lowNibble(byte value) {
      // Example: 0x1F masks to 15, which gives -1; 0x11 gives 1.
      value = (byte)(value & 15);
      if (value > 7) {
         value -= 16;
      }

      return value;
   }

   /**
    * Prepares the current level: it rebuilds the pieces and the pool, redraws the buffer from the
    * backdrop and level data, and returns to state 0. newGame also resets score, lives and score
    * width; a level advance keeps them.
    */
   private void resetLevel(boolean newGame) {
      this.gameState = 0;
      this.stateStep = 0;
      this.lastFrameTime = 0L;
      this.blinkOn = true;
      if (newGame) {
         this.score = 0;
         this.lives = 3;
         this.scoreWidth = 0;
      }

      // Ends any score count-up, so displayScore equals score on the first frame.
      this.animProgress = 65536;
      this.overlayImage = null;
      System.gc();
      // Sprites are loaded once per instance; numberSprite is the last one set, so it marks all
      // five as loaded.
      if (this.numberSprite == null) {
         this.blockSprites = Sprite.get("/s20.hex");
         this.scrollSprite = Sprite.get("/s21.hex");
         this.bonusSprite = Sprite.get("/s22.hex");
         this.tileSprite = Sprite.get("/s24.hex");
         this.numberSprite = Sprite.get("/s23.hex");
      }

      // The pool is emptied before the new pieces are made, so no sprites from the old level tick
      // in the new one.
      Sprite2.resetActiveCount();
      Sprite2.clearPool();

      for(int index = 0; index < this.pieces.length; ++index) {
         this.pieces[index] = new Sprite2(this);
      }

      for(int index = 0; index < this.sparePieces.length; ++index) {
         this.sparePieces[index] = new Sprite2(this);
      }

      // Only the first piece is active at the start, and it is set to kind 0.
      this.pieces[0].activate();
      this.pieces[0].kind = 0;
      this.scrollWidth = this.scrollSprite.width - 1;
      this.scrollHeight = this.scrollSprite.height - 1;
      // Centres the paddle, since shifting by 15 instead of 16 halves the gap. Example:
      // screenWidth 128 and scrollWidth 23 give 105 << 15, which is x 52.5.
      this.scrollX = screenWidth - this.scrollWidth << 15;
      this.scrollOffset = floorY;
      // Created only when missing, because finish may have released it.
      if (bufferGraphics == null) {
         bufferImage = Image.createImage(screenWidth, screenHeight);
         bufferGraphics = bufferImage.getGraphics();
      }

      System.gc();
      if (footerGraphics == null) {
         footerImage = Image.createImage(screenWidth, 12);
         footerGraphics = footerImage.getGraphics();
      }

      Sprite.tintAmount = 24;
      Sprite.fadeAmount = 48;
      // The footer strip is rendered once with tinting, using the 12 rows of the level backdrop
      // that lie under it at the bottom of the screen. The tint settings are then changed before
      // the full backdrop is loaded into the buffer, so the order of these steps matters.
      this.backdrop = new Sprite(5184, 1 + (this.level - 1) % levelCount);
      this.backdrop.draw(footerGraphics, 0, 0, 12 - screenHeight);
      // Dropped before the second backdrop is loaded, so the two are not held at the same time.
      this.backdrop = null;
      System.gc();
      Sprite.tintAmount = 38;
      Sprite.fadeAmount = 0;
      // Backdrops cycle through levelCount images; level 1 and level levelCount + 1 both use index
      // 1.
      this.backdrop = Sprite.fromIndex(1 + (this.level - 1) % levelCount, 4160);
      this.backdrop.draw(bufferGraphics, 0, 0, 0);
      // The footer is pasted after the backdrop, so the bottom 12 rows keep the footer's tint.
      bufferGraphics.drawImage(footerImage, 0, screenHeight - 12, 20);

      // Both maps are cleared before placeCell adds the new level to them.
      for(int x = 0; x < screenWidth; ++x) {
         for(int y = 0; y < 103; ++y) {
            this.occupancy[x][y] = 0;
         }
      }

      for(int column = 0; column < 17; ++column) {
         for(int row = 0; row < 24; ++row) {
            this.cells[column][row] = 0;
         }
      }

      // Each byte is one cell code, 13 per row from row 2; for example, 26 bytes fill rows 2 and
      // 3.
      byte[] levelData = Sprite2.loadResource(this.level);
      int dataIndex = 0;
      int column = 2;
      int row = 2;
      // Reset here because placeCell counts the blocks as they are placed.
      this.pendingBlocks = 0;

      // level data fills columns 2..14, row by row
      for(int count = 0; count < levelData.length; ++count) {
         this.placeCell(column, row, levelData[dataIndex]);
         ++dataIndex;
         ++column;
         if (column == 15) {
            column = 2;
            ++row;
         }
      }

      // Texts are read once per instance; both blocks test bestLabel, which is assigned last.
      if (this.bestLabel == null) {
         this.loadingText = BitmapTextMidlet.readText(10);
         this.continueText = BitmapTextMidlet.readText(0);
         this.pausedMenuText = BitmapTextMidlet.readText(15);
         this.pressText = BitmapTextMidlet.readText(7);
         this.scoreLabel = BitmapTextMidlet.readText(12);
      }

      if (this.bestLabel == null) {
         this.levelLabel = BitmapTextMidlet.readText(6);
         this.levelClearText = BitmapTextMidlet.readText(8);
         this.gameOverText = BitmapTextMidlet.readText(9);
         this.bestLabel = BitmapTextMidlet.readText(11);
      }

      // A short delay for play; the state 0 branch of paint raises it to 200 on the first frame.
      GameCanvas.setFrameDelay(5);
   }

   /**
    * The soft keys pause from any state except 4 and 5, or resume or quit from state 3. Key 42
    * skips the level when GameScreen.unlocked is set. Game actions 2 and 5 (LEFT and RIGHT in MIDP
    * Canvas) set held flags, and 8 (FIRE) advances the state machine.
    */
   public final void handleKey(int keyCode, int gameAction) {
      if (isLeftSoftKey(keyCode)) {
         if (this.gameState != 4 && this.gameState != 5) {
            if (this.gameState == 3) {
               GameCanvas.setFrameDelay(this.savedFrameDelay);
               this.gameState = this.previousState;
            } else {
               this.pauseGame();
            }
         }
      } else if (isRightSoftKey(keyCode)) {
         if (this.gameState != 4 && this.gameState != 5) {
            if (this.gameState == 3) {
               GameCanvas.setFrameDelay(this.savedFrameDelay);
               // The saved delay is restored before leaving; finish then returns 3.
               this.exitCode = 3;
            } else {
               this.pauseGame();
            }
         }
      } else {
         switch(keyCode) {
         case 42:
            // Returning here skips the game-action handling for this key.
            if (GameScreen.unlocked) {
               this.advanceLevel();
               return;
            }
            break;
         default:
            switch(gameAction) {
            case 2:
               this.leftHeld = true;
               break;
            case 5:
               this.rightHeld = true;
               break;
            case 8:
               switch(this.gameState) {
               case 0:
                  this.gameState = 1;
                  break;
               case 2:
                  this.dropRequested = true;
                  break;
               // advanceLevel has already incremented level, so level - 2 picks the backdrop of
               // the level just finished. Example: after level 3 is cleared, level is 4 and the
               // index is 1 + 2 % levelCount.
               case 4:
                  this.overlayImage = null;
                  System.gc();
                  BitmapTextMidlet.clearResources();
                  this.overlayImage = Sprite.fromIndex(1 + (this.level - 2) % levelCount, 64);
                  this.gameState = 5;
                  break;
               case 5:
                  // State 7 paints the loading text once, and state 6 then reloads on the next
                  // paint.
                  this.gameState = 7;
                  break;
               case 8:
                  this.gameState = 9;
               }
            }
         }
      }
   }

   private static boolean isLeftSoftKey(int keyCode) {
      return keyCode == -6;
   }

   private static boolean isRightSoftKey(int keyCode) {
      return keyCode == -7;
   }

   /**
    * Soft-key releases are ignored, and only LEFT and RIGHT clear their held flags, so FIRE acts
    * only on press.
    */
   public final void releaseKey(int keyCode, int gameAction) {
      if (!isLeftSoftKey(keyCode) && !isRightSoftKey(keyCode)) {
         switch(gameAction) {
         case 2:
            this.leftHeld = false;
            break;
         case 5:
            this.rightHeld = false;
         }
      }

   }

   /**
    * Restarts each piece whose state is 0, passing a flag that alternates across successive
    * restarts.
    */
   public final void updatePieces() {
      for(int index = 0; index < this.pieces.length; ++index) {
         if (this.pieces[index].state == 0) {
            this.pieces[index].reset(this.toggle);
            this.toggle = !this.toggle;
         }
      }

   }

   /**
    * Draws one frame and advances the state machine. States 0 to 4, 8 and 9 first draw the play
    * field from the buffer, state 5 draws the overlay, and states 6 and 7 skip both. The final
    * switch then draws each state's screen on top and makes its transition.
    */
   public final void paint(Graphics graphics) {
      if (this.gameState == 7) {
         this.overlayImage.draw(graphics, 0, 0, 0);
         BitmapTextMidlet.drawText(graphics, this.loadingText, 10000, (screenHeight - BitmapTextMidlet.font.height >> 1) - (GameScreen.lineHeight >> 1));
         // Returning skips the final switch, so the loading text stays as drawn and resetLevel
         // runs on the next paint in state 6.
         this.gameState = 6;
         return;
      } else if (this.gameState != 6) {
         if (this.gameState != 5) {
            long now = System.currentTimeMillis();
            // time since the previous frame in 16.16 fixed point, capped at about 0.1 s
            long elapsed = 0L;
            if (this.gameState != 2) {
               // Outside play the clock is cleared, so the first playing frame after a pause or
               // message screen gets elapsed 0 instead of the whole gap.
               this.lastFrameTime = 0L;
            } else {
               if (this.lastFrameTime != 0L) {
                  // Example: 50 ms gives (50 << 16) / 1000 = 3276, and a 200 ms gap is capped at
                  // 6553.
                  elapsed = Math.min((now - this.lastFrameTime << 16) / 1000L, 6553L);
               }

               this.lastFrameTime = now;
            }

            // The buffer already holds the backdrop and blocks, so drawing it also clears the
            // screen.
            graphics.drawImage(bufferImage, 0, 0, 20);
            // A cleared level waits two frames (steps 1 and 2) before advanceLevel, and game over
            // waits two (steps 3 and 4). Lives are checked after blocks, so losing the last life
            // as the last block goes leads to game over.
            switch(this.stateStep) {
            case 0:
               if (this.gameState == 2) {
                  if (this.pendingBlocks == 0) {
                     this.stateStep = 1;
                  }

                  if (this.lives == 0) {
                     this.stateStep = 3;
                  }
               }
               break;
            case 1:
               this.stateStep = 2;
               break;
            case 2:
               this.stateStep = 0;
               this.advanceLevel();
               break;
            case 3:
               this.stateStep = 4;
               break;
            case 4:
               this.stateStep = 0;
               // The score is written back and saved only when it beats the stored best.
               if (this.score > BitmapTextMidlet.score) {
                  BitmapTextMidlet.score = this.score;
                  BitmapTextMidlet.saveProgress();
               }

               this.gameState = 8;
            }

            if (this.stateStep != 0) {
               // Freezes the paddle, pieces and count-up during the transition frames.
               elapsed = 0L;
            }

            if (this.leftHeld) {
               // Moves 60 pixels per second; at 3276 elapsed the paddle moves 196560, about 3
               // pixels.
               this.scrollX = (int)(this.scrollX - elapsed * 60L);
            }

            if (this.rightHeld) {
               this.scrollX = (int)(this.scrollX + elapsed * 60L);
            }

            // 131072 is 2 in 16.16, which is the left limit.
            if (this.scrollX < 131072) {
               this.scrollX = 131072;
            }

            // Keeps the paddle's right end (scrollX plus its width) inside maxScroll.
            if (this.scrollX + (this.scrollWidth << 16) > maxScroll) {
               this.scrollX = maxScroll - (this.scrollWidth << 16);
            }

            // fallTimer is counted in the same 16.16 units as elapsed.
            this.fallTimer = (int)(this.fallTimer - elapsed);
            if (this.fallTimer < 0) {
               this.fallTimer = 0;
               this.scrollOffset = floorY;
            }

            // Pooled sprites are advanced through the head of Sprite2's pool, if there is one.
            if (Sprite2.poolHead != null) {
               Sprite2.poolHead.tick(elapsed);
            }

            if (this.gameState != 3) {
               int iconWidth = this.blockSprites.frames[0].getWidth();
               int iconCount = this.lives - 1;
               int iconX = screenWidth - iconWidth * iconCount - 2;
               int minX;
               // Remaining-life icons are right-aligned, but they are pushed right so they never
               // sit under the paddle. The block in play is not counted, hence lives -
               // 1.
               if ((minX = this.scrollWidth + (this.scrollX >> 16) + 4) > iconX) {
                  iconX = minX;
               }

               for(int index = 0; index < iconCount; ++index) {
                  this.blockSprites.draw(graphics, 0, iconX, screenHeight - 6);
                  iconX += iconWidth + 1;
               }
            }

            for(int index = 0; index < this.pieces.length; ++index) {
               if (this.pieces[index].update(graphics, elapsed, this.dropRequested)) {
                  // Runs when a piece reports loss. At zero lives the piece is deactivated so
                  // pendingBlocks and lives stop changing before the game-over step.
                  --this.lives;
                  if (this.lives == 0) {
                     this.pieces[index].deactivate();
                  }
               }

               this.pieces[index].render(graphics);
            }

            // The drop request lasts one frame, because every piece has been passed it by now.
            this.dropRequested = false;
            // In the pause state the paddle is hidden, like the lives and the score.
            if (this.gameState != 3) {
               this.scrollSprite.draw(graphics, 0, this.scrollX >> 16, this.scrollOffset);
            }

            for(int index = 0; index < this.sparePieces.length; ++index) {
               this.sparePieces[index].updateFalling(graphics, elapsed);
            }

            this.animProgress += (int)elapsed;
            if (this.animProgress < 65536) {
               // Example: scoreBase 100, score 110 and animProgress 32768 give 100 + 10 * 32768 /
               // 65536 = 105.
               this.displayScore = this.scoreBase + (this.score - this.scoreBase) * this.animProgress / 65536;
            } else {
               // Clamped, so later frames hold the final value and the next count-up starts from
               // score.
               this.animProgress = 65536;
               this.displayScore = this.score;
               this.scoreBase = this.score;
            }

            int paddleX = this.scrollX >> 16;
            int scoreX = 2;
            // Slides the score left so its right end stays 4 pixels left of the paddle. Example:
            // with scoreWidth 20 and the paddle at x 16, 26 > 16, so scoreX = 2 - 10 = -8.
            if (paddleX < 2 + this.scoreWidth + 4) {
               scoreX = 2 - (2 + this.scoreWidth + 4 - paddleX);
            }

            if (this.gameState != 3) {
               // The width measured here places the score on the next frame.
               this.scoreWidth = this.drawNumber(graphics, this.displayScore, scoreX) - scoreX;
            }
         } else {
            // State 5 shows only the overlay in place of the play field.
            this.overlayImage.draw(graphics, 0, 0, 0);
         }
      }

      switch(this.gameState) {
      case 0:
         // The slow delay makes the blinking prompt visible; it is set again on every such frame.
         GameCanvas.setFrameDelay(200);
         this.drawBackground(graphics);
         // Shows this run's score once it is above zero, otherwise the saved best.
         this.drawMessage(graphics, String.valueOf(this.levelLabel) + " " + this.level, this.score > 0 ? String.valueOf(this.scoreLabel) + " " + this.score : String.valueOf(this.bestLabel) + " " + BitmapTextMidlet.score, false);
         this.blinkOn = !this.blinkOn;
         return;
      case 1:
         GameCanvas.setFrameDelay(5);
         // Clears any pause request raised before play, so it does not pause the first playing
         // frame.
         BitmapTextMidlet.paused = false;
         this.gameState = 2;
         return;
      case 2:
         // An external pause request (BitmapTextMidlet.paused) during play goes to state 3, like the soft
         // keys. Held directions are cleared so the paddle does not drift after resuming.
         if (BitmapTextMidlet.paused) {
            BitmapTextMidlet.paused = false;
            this.previousState = this.gameState;
            this.savedFrameDelay = GameCanvas.getFrameDelay();
            this.gameState = 3;
            this.leftHeld = false;
            this.rightHeld = false;
         }
         break;
      case 3:
         GameCanvas.setFrameDelay(200);
         if (this.blinkOn) {
            String leftText = this.continueText;
            String rightText = this.pausedMenuText;
            BitmapTextMidlet.drawText(graphics, leftText, 1, screenHeight - GameScreen.lineHeight - 1);
            // Continue goes at the bottom left, and the other text is right-aligned using
            // drawText's return value for the same text drawn at x 0.
            BitmapTextMidlet.drawText(graphics, rightText, screenWidth - BitmapTextMidlet.drawText(null, rightText, 0, 0) - 1, screenHeight - GameScreen.lineHeight - 1);
         }

         this.blinkOn = !this.blinkOn;
         return;
      case 4:
         GameCanvas.setFrameDelay(200);
         this.drawBackground(graphics);
         this.drawMessage(graphics, this.levelClearText, null, false);
         this.blinkOn = !this.blinkOn;
         return;
      case 5:
         // pressAtBottom puts the prompt at the foot of the overlay.
         this.drawMessage(graphics, "", null, true);
         this.blinkOn = !this.blinkOn;
         return;
      case 6:
         // Keeps score and lives; resetLevel ends in state 0.
         this.resetLevel(false);
         return;
      case 8:
         GameCanvas.setFrameDelay(200);
         this.drawBackground(graphics);
         this.drawMessage(graphics, this.gameOverText, String.valueOf(this.scoreLabel) + " " + this.score, false);
         this.blinkOn = !this.blinkOn;
         return;
      case 9:
         // Covers the play field, then starts a new game at the current level.
         this.drawBackground(graphics);
         this.resetLevel(true);
      }

   }

   /**
    * Tiles tileSprite over the whole screen to hide the play field on message screens; the last
    * row or column may be cut off at the edge.
    */
   private void drawBackground(Graphics graphics) {
      for(int y = 0; y < screenHeight; y += this.tileSprite.height) {
         for(int x = 0; x < screenWidth; x += this.tileSprite.width) {
            this.tileSprite.draw(graphics, 0, x, y);
         }
      }

   }

   // draws the number digit by digit and returns the x after the last digit
   private int drawNumber(Graphics graphics, int value, int x) {
      // Higher digits are drawn first by recursion, and each digit advances x by the digit width
      // minus 1. Example: 305 draws 3, 0 and then 5, and 0 draws a single 0.
      int rest = value / 10;
      int digit = value - rest * 10;
      if (rest > 0) {
         x = this.drawNumber(graphics, rest, x);
      }

      this.numberSprite.draw(graphics, digit, x, screenHeight - this.numberSprite.height - 1);
      return x + this.numberSprite.width - 1;
   }

   /**
    * Centres the title, an optional subtitle and the blinking press prompt vertically. Without a
    * subtitle the line offset is halved, so the title and prompt sit closer around the centre.
    */
   private void drawMessage(Graphics graphics, String title, String subtitle, boolean pressAtBottom) {
      int lineOffset = (GameScreen.lineHeight + GameScreen.itemSpacing) / (subtitle == null ? 2 : 1);
      int centerY = screenHeight - GameScreen.lineHeight >> 1;
      BitmapTextMidlet.drawText(graphics, title, 10000, centerY - lineOffset);
      if (subtitle != null) {
         BitmapTextMidlet.drawText(graphics, subtitle, 10000, centerY);
      }

      if (this.blinkOn) {
         int pressY = centerY + lineOffset;
         if (pressAtBottom) {
            pressY = screenHeight - GameScreen.lineHeight - 1;
         }

         BitmapTextMidlet.drawText(graphics, this.pressText, 10000, pressY);
      }

   }

   /**
    * Returns true when the cell stays: for code 6, for codes 8 to 19, which set the piece's kind
    * and frame, or for a plain cell touched by a piece of a different nonzero kind. Otherwise the
    * cell is cleared, erased from the buffer and occupancy, and false is returned. Code 7 also
    * spawns a pooled sprite, and other clears may launch a spare piece.
    */
   public final boolean hitCell(Sprite2 piece, int column, int row, int screenX, int screenY) {
      byte cell = this.cells[column][row];
      switch(cell) {
      case 6:
         return true;
      case 7:
         break;
      case 8:
      case 9:
         piece.kind = 1;
         piece.frame = 25;
         return true;
      case 10:
      case 11:
         piece.kind = 2;
         piece.frame = 26;
         return true;
      case 12:
      case 13:
         piece.kind = 3;
         piece.frame = 27;
         return true;
      case 14:
      case 15:
         piece.kind = 4;
         piece.frame = 28;
         return true;
      case 16:
      case 17:
         piece.kind = 5;
         piece.frame = 29;
         return true;
      case 18:
      case 19:
         piece.kind = 0;
         piece.frame = 0;
         return true;
      default:
         // Kind 0 clears any plain cell, while kind k clears only cells with code k.
         if (piece.kind > 0 && piece.kind != cell) {
            return true;
         }

         --this.pendingBlocks;
         this.score += 10;
         // The count-up restarts from the value on screen, so quick successive hits do not make it
         // jump.
         this.scoreBase = this.displayScore;
         this.animProgress = 0;
         break;
      }

      this.cells[column][row] = 0;
      // The footprint starts 2 pixels up and left of the 9 by 5 block, as in placeCell. Example:
      // column 2, row 2 gives 4, -1.
      int cellX = -12 + column * 9 - 2;
      int cellY = -9 + row * 5 - 2;

      // remove the cell's footprint from the occupancy map
      for(int dx = 0; dx < pieceShapes[0].length; ++dx) {
         for(int dy = 0; dy < pieceShapes.length; ++dy) {
            int x = cellX + dx;
            int y = cellY + dy;
            if (x >= 0 && y >= 0 && x < screenWidth && y < screenHeight) {
               byte current = this.occupancy[x][y];
               byte shape = pieceShapes[dy][dx];
               // High and low parts are subtracted separately, the exact reverse of placeCell's
               // add, so the map returns to what it was before the cell was placed.
               this.occupancy[x][y] = (byte)((current & 240) - (shape & 240) + (current - shape & 15));
            }
         }
      }

      // Redraws the backdrop only inside the 9 by 5 area at screenX, screenY, erasing the block
      // from the buffer, then restores the full clip so later buffer drawing is not cut.
      setClipRect(bufferGraphics, screenX, screenY, 9, 5);
      this.backdrop.draw(bufferGraphics, 0, 0, 0);
      setClipRect(bufferGraphics, 0, 0, screenWidth, screenHeight);
      if (cell == 7) {
         // Code 7 leaves frame 31 drawn in its place in the buffer.
         this.blockSprites.draw(bufferGraphics, 31, screenX, screenY);
         Sprite2.spawn(this, column, row);
         return false;
      } else {
         // When randomInt(8) returns 0, the first idle spare is launched 6 pixels right of the
         // cell; if every spare is busy, nothing is launched.
         if (BitmapTextMidlet.randomInt(8) == 0) {
            for(int index = 0; index < this.sparePieces.length; ++index) {
               if (!this.sparePieces[index].isActive()) {
                  this.sparePieces[index].launch(screenX + 6, screenY);
                  return false;
               }
            }
         }

         return false;
      }
   }

   /**
    * 0 is empty, and 25 to 29 give every piece kind 1 to 5 with that frame instead of placing a
    * cell. Any other code is drawn into the buffer, stored in cells and added to occupancy, and
    * codes outside 6 to 19 add one to pendingBlocks.
    */
   public final void placeCell(int column, int row, byte cell) {
      switch(cell) {
      case 0:
         return;
      case 25:
         this.setAllPieces(1, 25);
         return;
      case 26:
         this.setAllPieces(2, 26);
         return;
      case 27:
         this.setAllPieces(3, 27);
         return;
      case 28:
         this.setAllPieces(4, 28);
         return;
      case 29:
         this.setAllPieces(5, 29);
         return;
      default:
         int cellX = -12 + column * 9 - 2;
         int cellY = -9 + row * 5 - 2;
         // Drawn 2 pixels in from the footprint corner; for example, column 2, row 2 draws at 6,
         // 1.
         this.blockSprites.draw(bufferGraphics, cell, cellX + 2, cellY + 2);
         this.cells[column][row] = cell;

         // add the cell's footprint to the occupancy map
         for(int dy = 0; dy < pieceShapes.length; ++dy) {
            for(int dx = 0; dx < pieceShapes[0].length; ++dx) {
               int x = cellX + dx;
               int y = cellY + dy;
               if (x >= 0 && y >= 0 && x < screenWidth && y < screenHeight) {
                  byte current = this.occupancy[x][y];
                  byte shape = pieceShapes[dy][dx];
                  // High and low parts are added separately, so a carry from the low part never
                  // reaches the high part. Example: 0x00 plus 0xFF gives 0xFF, and adding 0xFF
                  // again gives 0xEE.
                  this.occupancy[x][y] = (byte)((current & 240) + (shape & 240) + (current + shape & 15));
               }
            }
         }

         switch(cell) {
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
            return;
         default:
            ++this.pendingBlocks;
         }
      }
   }

   private static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
   }

   /**
    * Saves the state and frame delay so the left soft key can restore them; held directions are
    * left as they were.
    */
   private void pauseGame() {
      this.previousState = this.gameState;
      this.savedFrameDelay = GameCanvas.getFrameDelay();
      this.gameState = 3;
   }

   /**
    * Gives every piece the same kind and frame; used by level codes 25 to 29.
    */
   private void setAllPieces(int kind, int frame) {
      for(int index = 0; index < this.pieces.length; ++index) {
         this.pieces[index].kind = kind;
         this.pieces[index].frame = frame;
      }

   }

   /**
    * Returns 0 while the screen should stay. For any other code the static buffer is released, so
    * the next level setup creates a new one, and code 3 also empties the sprite pool.
    */
   public final int finish() {
      if (this.exitCode != 0) {
         bufferImage = null;
         bufferGraphics = null;
      }

      if (this.exitCode == 3) {
         Sprite2.clearPool();
      }

      return this.exitCode;
   }

   /**
    * Increments both the saved progress and this level and saves before showing the level-cleared
    * screen; the new level is loaded later by resetLevel from state 6.
    */
   private void advanceLevel() {
      ++BitmapTextMidlet.progress;
      ++this.level;
      BitmapTextMidlet.saveProgress();
      this.gameState = 4;
   }
}
