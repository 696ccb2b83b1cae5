/*
 * Drives game 1's breakout play through the emulator and checks its fields, its statics in
 * BitmapTextMidlet and its record store rms_datb. Each test opens the main menu in language 0,
 * starts a new game and waits for gameState 2. The tests expect gameState 0 before a level starts,
 * 2 in play, 3 paused, 4 after a finished level and 8 after a lost game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** Game 1's play screen GameCanvas2, reached through the launcher's entry 1 and the main menu. */
public class Game1Test {
    private Emulator emulator;

    /**
     * Destroys the MIDlet after each test so the next one gets a fresh host; the null check covers
     * tests that fail before an emulator exists.
     */
    @After
    public void stop() throws Exception {
        if (emulator != null)
            emulator.stop();
    }

    private Object menu() throws Exception {
        return emulator.screenObject();
    }

    /**
     * Reads a static of BitmapTextMidlet as loaded by the MIDlet's class loader, where the game
     * keeps its progress, score and paused flag.
     */
    private Object stat(String field) throws Exception {
        return emulator.get("BitmapTextMidlet", field);
    }

    private int pixel(int x, int y) throws Exception {
        return emulator.screen().getRGB(x, y) & 0xffffff;
    }

    @Test
    public void afterTheKeySequenceStarSkipsTheLevel() throws Exception {
        emulator = Emulator.startAtMenu(1, 0);
        // The six-key sequence, which starts and ends with STAR (42), is typed on the main menu
        // before play begins; only after it does STAR in play skip to level 2.
        for (int key : new int[] {42, 54, 57, 54, 57, 42})
            emulator.press(key);
        Object play = startPlaying();
        emulator.press(Emulator.STAR);
        emulator.waitFor(() -> (Integer) Emulator.get(play, "gameState") == 4);
        assertEquals(2, Emulator.get(play, "level"));
        assertEquals(2, stat("progress"));
    }

    // ---- play

    /** Chooses new game from the menu and starts the first level; returns the play screen. */
    private Object startPlaying() throws Exception {
        // Starts the emulator only if the test has not already done so, so a test can press keys
        // on the menu first.
        if (emulator == null)
            emulator = Emulator.startAtMenu(1, 0);
        emulator.select(1);
        emulator.waitForScreen(5);
        Object play = menu();
        emulator.press(Emulator.FIRE);
        emulator.waitFor(() -> (Integer) Emulator.get(play, "gameState") == 2);
        return play;
    }

    private Object ball(Object play, int i) throws Exception {
        return ((Object[]) Emulator.get(play, "pieces"))[i];
    }

    /** FIRE launches the ball waiting on the paddle. */
    private void launch(Object play) throws Exception {
        // Ball 0 has state 1 while it waits on the paddle and 2 once it flies; balls counts every
        // piece whose state is not 0.
        assertEquals(1, Emulator.get(ball(play, 0), "state"));
        emulator.press(Emulator.FIRE);
        emulator.waitFor(() -> (Integer) Emulator.get(ball(play, 0), "state") == 2);
    }

    private int balls(Object play) throws Exception {
        int n = 0;
        for (Object piece : (Object[]) Emulator.get(play, "pieces"))
            n += (Integer) Emulator.get(piece, "state") != 0 ? 1 : 0;
        return n;
    }

    @Test
    public void thePaddleMovesAndFireLaunchesTheBallWhichBreaksBlocksAndScores() throws Exception {
        Object play = startPlaying();
        int x = (Integer) Emulator.get(play, "scrollX");
        emulator.hold(Emulator.LEFT, 300);
        assertTrue((Integer) Emulator.get(play, "scrollX") < x);
        x = (Integer) Emulator.get(play, "scrollX");
        emulator.hold(Emulator.RIGHT, 300);
        assertTrue((Integer) Emulator.get(play, "scrollX") > x);

        int blocks = (Integer) Emulator.get(play, "pendingBlocks");
        launch(play);
        emulator.waitFor(() -> (Integer) Emulator.get(play, "score") > 0);
        // Assumes each broken block adds 10 points: with 3 points of score 30 the count must have
        // dropped by 3.
        assertEquals(blocks - (Integer) Emulator.get(play, "score") / 10, Emulator.get(play, "pendingBlocks"));
    }

    @Test
    public void theFooterShowsTheBackdropRowsUnderItTinted() throws Exception {
        startPlaying();
        // Level 1's backdrop is black in its bottom 16 rows and blue above them. The footer's tint
        // turns that black into grey B7B7B7, and the blue into B7B7C6.
        Object footer = emulator.get("GameCanvas2", "footerImage");
        assertEquals(0xb7b7b7, Emulator.imagePixel(footer, 0, 0));
        assertEquals(0xb7b7b7, Emulator.imagePixel(footer, 127, 11));
    }

    @Test
    public void aCaughtBonusBringsMoreBalls() throws Exception {
        Object play = startPlaying();
        launch(play);
        Object bonus = ((Object[]) Emulator.get(play, "sparePieces"))[0];
        // scrollX is 16.16 fixed point, so shifting by 16 gives the paddle's pixel x; the bonus
        // starts 4 pixels right of it at y 100, above the paddle.
        int paddle = (Integer) Emulator.get(play, "scrollX") >> 16;
        emulator.call(bonus, "launch", paddle + 4, 100);
        emulator.waitFor(() -> balls(play) == 3);
        assertEquals(0, Emulator.get(bonus, "state"));
    }

    @Test
    public void theLastCountedBlockEndsTheLevelAndTheNextLevelIsSavedAndShowsItsBackdrop() throws Exception {
        Object play = startPlaying();
        byte[][] cells = (byte[][]) Emulator.get(play, "cells");
        // Hits every cell valued 1 to 5 or 20 and more, the ones pendingBlocks counts; the points
        // passed are column * 9 - 12 and row * 5 - 9, so column 2, row 3 gives (6, 6).
        for (int column = 0; column < cells.length; column++)
            for (int row = 0; row < cells[column].length; row++)
                if (cells[column][row] >= 1 && cells[column][row] <= 5 || cells[column][row] >= 20)
                    emulator.call(play, "hitCell", ball(play, 0), column, row, -12 + column * 9, -9 + row * 5);
        assertEquals(0, Emulator.get(play, "pendingBlocks"));
        emulator.waitFor(() -> (Integer) Emulator.get(play, "gameState") == 4);
        assertEquals(2, stat("progress"));
        // The record holds progress, score and unlocked levels, in that order.
        assertArrayEquals(new int[] {2, 0, 2}, Emulator.load("rms_datb"));

        // Two FIREs leave the finished level; the next level then waits in state 0 until another
        // FIRE.
        emulator.press(Emulator.FIRE);
        emulator.press(Emulator.FIRE);
        emulator.waitFor(() -> (Integer) Emulator.get(play, "gameState") == 0);
        assertEquals(2, Emulator.get(play, "level"));
        assertEquals(8, Emulator.get(play, "pendingBlocks"));
        emulator.press(Emulator.FIRE);
        emulator.waitFor(() -> (Integer) Emulator.get(play, "gameState") == 2);
        // Level 2's backdrop /k02.hex, (0, 110, 0), tinted towards white as resetLevel loads it.
        int tint = 38;
        // With tint 38, white is 218 * 255 = 55590, so red and blue are 55590 >> 8 = 217 and green
        // is (4180 + 55590) >> 8 = 233, giving D9E9D9.
        int white = (256 - tint) * 255;
        assertEquals((white >> 8) << 16 | (110 * tint + white) >> 8 << 8 | white >> 8, pixel(64, 80));
    }

    @Test
    public void losingEveryBallEndsTheGameAndFireRestarts() throws Exception {
        Object play = startPlaying();
        launch(play);
        Emulator.set(play, "lives", 1);
        Emulator.set(play, "score", 50);
        // Puts the last ball at y 150, below the 128-pixel screen, so its loss ends the game.
        Emulator.set(ball(play, 0), "posY", 150 << 16);
        emulator.waitFor(() -> (Integer) Emulator.get(play, "gameState") == 8);
        assertEquals(50, stat("score"));
        assertArrayEquals(new int[] {1, 50, 1}, Emulator.load("rms_datb"));

        // FIRE after the game is lost restarts with 3 lives and no score.
        emulator.press(Emulator.FIRE);
        emulator.waitFor(() -> (Integer) Emulator.get(play, "gameState") == 0);
        assertEquals(3, Emulator.get(play, "lives"));
        assertEquals(0, Emulator.get(play, "score"));
    }

    @Test
    public void softKeysPauseAndResumeOrReturnToTheMenu() throws Exception {
        Object play = startPlaying();
        emulator.press(Emulator.SOFT_LEFT);
        assertEquals(3, Emulator.get(play, "gameState"));
        emulator.press(Emulator.SOFT_LEFT);
        assertEquals(2, Emulator.get(play, "gameState"));
        emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(3, Emulator.get(play, "gameState"));
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.waitForScreen(3);
    }

    /**
     * Showing another Displayable sets BitmapTextMidlet's paused flag; when the canvas returns,
     * play stays paused in state 3.
     */
    @Test
    public void hidingTheGamePausesIt() throws Exception {
        Object play = startPlaying();
        Display display = Display.getDisplay(emulator.midlet);
        Displayable canvas = emulator.current();
        display.setCurrent(new Form("other"));
        emulator.waitFor(() -> (Boolean) stat("paused"));
        display.setCurrent(canvas);
        emulator.waitFor(() -> (Integer) Emulator.get(play, "gameState") == 3);
    }
}
