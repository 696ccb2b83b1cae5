import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** Game 1, started from the launcher's entry 1: its menus (GameScreen) and play (GameCanvas2). */
public class Game1Test {
    private Emulator emulator;

    @After
    public void stop() throws Exception {
        if (emulator != null)
            emulator.stop();
    }

    private Object menu() throws Exception {
        return emulator.screenObject();
    }

    private Object stat(String field) throws Exception {
        return emulator.get("BitmapTextMidlet", field);
    }

    /** The colour the screen shows at (x, y). */
    private int pixel(int x, int y) throws Exception {
        return emulator.screen().getRGB(x, y) & 0xffffff;
    }

    @Test
    public void startShowsTheSplashTheIntroTheLanguagesAndTheChosenLanguagesMenu() throws Exception {
        emulator = Emulator.startGame(1);
        emulator.waitFor(() -> emulator.screenId() == 2);
        // The intro holds the splash: the table's colour with the /k50.hex picture in the middle.
        assertEquals(0x000060, pixel(0, 0));
        assertEquals(0xff8000, pixel(64, 64));

        emulator.waitForScreen(12);
        assertArrayEquals(new String[] {"ENGLISH", "DEUTSCH"}, (String[]) Emulator.get(menu(), "itemLabels"));
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        emulator.waitForScreen(3);
        assertEquals("/s46.hex", stat("textPath"));
        assertArrayEquals(new String[] {"WEITER", "NEUES SPIEL", "GALERIE", "HILFE", "MEHR SPIELE", "ENDE"},
                (String[]) Emulator.get(menu(), "itemLabels"));
    }

    @Test
    public void savedProgressIsReadAtStartAndContinuePlaysTheSavedLevel() throws Exception {
        emulator = Emulator.start();
        Emulator.save("rms_datb", 2, 40, 3);
        emulator.choose(1).toMenu(0);
        assertEquals(2, stat("unlocked"));
        assertEquals(40, stat("score"));
        assertEquals(3, stat("level"));
        assertArrayEquals(new boolean[] {true, true, true, true, true, true}, (boolean[]) Emulator.get(menu(), "itemEnabled"));

        emulator.select(0);
        emulator.waitForScreen(5);
        assertEquals(2, Emulator.get(menu(), "level"));
    }

    @Test
    public void withoutProgressContinueAndGalleryAreDisabledAndNewGamePlaysAtOnce() throws Exception {
        emulator = Emulator.startAtMenu(1, 0);
        assertArrayEquals(new boolean[] {false, true, false, true, true, true}, (boolean[]) Emulator.get(menu(), "itemEnabled"));
        emulator.press(Emulator.FIRE);
        emulator.select(2);
        Thread.sleep(500);
        assertEquals(3, emulator.screenId());
        assertEquals(0, Emulator.get(menu(), "nextState"));

        emulator.select(1);
        emulator.waitForScreen(5);
        assertEquals(1, Emulator.get(menu(), "level"));
    }

    @Test
    public void newGameAsksFirstWhenProgressExistsAndYesResetsIt() throws Exception {
        emulator = Emulator.start();
        Emulator.save("rms_datb", 2, 40, 3);
        emulator.choose(1).toMenu(0);
        emulator.select(1);
        emulator.waitForScreen(9);
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.waitForScreen(3);
        emulator.select(1);
        emulator.waitForScreen(9);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitForScreen(5);
        assertEquals(1, Emulator.get(menu(), "level"));
        assertArrayEquals(new int[] {1, 40, 3}, Emulator.load("rms_datb"));
    }

    @Test
    public void galleryPagesThroughTheUnlockedLevelBackdrops() throws Exception {
        emulator = Emulator.start();
        Emulator.save("rms_datb", 2, 0, 3);
        emulator.choose(1).toMenu(0);
        emulator.select(2);
        emulator.waitForScreen(6);
        int[] backdrops = {0, 0x0000a0, 0x006e00};
        int[][] steps = {{Emulator.RIGHT, 2}, {Emulator.RIGHT, 1}, {Emulator.LEFT, 2}};
        assertEquals(backdrops[1], pixel(64, 64));
        for (int[] step : steps) {
            emulator.press(step[0]);
            emulator.waitFor(() -> (Integer) Emulator.get(menu(), "levelIndex") == step[1]);
            Thread.sleep(300);
            assertEquals(backdrops[step[1]], pixel(64, 64));
        }
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitForScreen(3);
    }

    @Test
    public void helpScrollsWithUpAndDownAndLeftReturnsToTheMenu() throws Exception {
        emulator = Emulator.startAtMenu(1, 0);
        emulator.select(3);
        emulator.waitForScreen(7);
        emulator.waitFor(() -> (Integer) Emulator.get(menu(), "subState") == 2);
        int maxScroll = (Integer) Emulator.get(menu(), "maxScroll");
        assertTrue(maxScroll > 0);
        emulator.hold(Emulator.DOWN, 300);
        int down = (Integer) Emulator.get(menu(), "scrollTarget");
        assertTrue(down < 0 && down >= -maxScroll);
        emulator.hold(Emulator.UP, 300);
        assertEquals(0, Emulator.get(menu(), "scrollTarget"));
        emulator.press(Emulator.LEFT);
        emulator.waitForScreen(3);
    }

    @Test
    public void moreGamesAsksThenOpensTheAddressAndExits() throws Exception {
        emulator = Emulator.startAtMenu(1, 0);
        emulator.select(4);
        emulator.waitForScreen(10);
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.waitForScreen(3);
        assertEquals(false, emulator.get("GameScreen", "requestPending"));
        emulator.select(4);
        emulator.waitForScreen(10);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitFor(() -> emulator.destroyed > 0);
        assertEquals(Arrays.asList("http://localhost/"), emulator.platformRequests);
    }

    @Test
    public void exitAsksThenDestroysTheMidlet() throws Exception {
        emulator = Emulator.startAtMenu(1, 0);
        emulator.select(5);
        emulator.waitForScreen(10);
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.waitForScreen(3);
        assertEquals(0, emulator.destroyed);
        emulator.select(5);
        emulator.waitForScreen(10);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitFor(() -> emulator.destroyed > 0);
        assertTrue(emulator.platformRequests.isEmpty());
    }

    @Test
    public void keySequenceFlashesTheScreenAndStarThenSkipsTheLevel() throws Exception {
        emulator = Emulator.startAtMenu(1, 0);
        emulator.whiteFrameSeen = false;
        // A wrong key restarts the sequence.
        for (int key : new int[] {42, 54, 57, 50, 54, 57, 42})
            emulator.press(key);
        assertEquals(false, emulator.get("GameScreen", "unlocked"));
        assertFalse(emulator.whiteFrameSeen);
        for (int key : new int[] {50, 42, 54, 57, 54, 57, 42})
            emulator.press(key);
        emulator.waitFor(() -> emulator.whiteFrameSeen);
        assertEquals(true, emulator.get("GameScreen", "unlocked"));

        Object play = startPlaying();
        emulator.press(Emulator.STAR);
        emulator.waitFor(() -> (Integer) Emulator.get(play, "gameState") == 4);
        assertEquals(2, Emulator.get(play, "level"));
        assertEquals(2, stat("unlocked"));
    }

    // ---- play

    /** Chooses new game from the menu and starts the first level; returns the play screen. */
    private Object startPlaying() throws Exception {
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

    private int balls(Object play) throws Exception {
        int n = 0;
        for (Object piece : (Object[]) Emulator.get(play, "pieces"))
            n += (Integer) Emulator.get(piece, "state") != 0 ? 1 : 0;
        return n;
    }

    @Test
    public void thePaddleMovesAndFireLaunchesTheBallWhichBreaksBlocksAndScores() throws Exception {
        Object play = startPlaying();
        int x = (Integer) Emulator.get(play, "scrollY");
        emulator.hold(Emulator.LEFT, 300);
        assertTrue((Integer) Emulator.get(play, "scrollY") < x);
        x = (Integer) Emulator.get(play, "scrollY");
        emulator.hold(Emulator.RIGHT, 300);
        assertTrue((Integer) Emulator.get(play, "scrollY") > x);

        int blocks = (Integer) Emulator.get(play, "pendingBlocks");
        assertEquals(1, Emulator.get(ball(play, 0), "state"));
        emulator.press(Emulator.FIRE);
        assertEquals(2, Emulator.get(ball(play, 0), "state"));
        emulator.waitFor(() -> (Integer) Emulator.get(play, "score") > 0);
        assertEquals(blocks - (Integer) Emulator.get(play, "score") / 10, Emulator.get(play, "pendingBlocks"));
    }

    @Test
    public void aCaughtBonusBringsMoreBalls() throws Exception {
        Object play = startPlaying();
        emulator.press(Emulator.FIRE);
        Object bonus = ((Object[]) Emulator.get(play, "sparePieces"))[0];
        int paddle = (Integer) Emulator.get(play, "scrollY") >> 16;
        emulator.call(bonus, "launch", paddle + 4, 100);
        emulator.waitFor(() -> balls(play) == 3);
        assertEquals(0, Emulator.get(bonus, "state"));
    }

    @Test
    public void theLastCountedBlockEndsTheLevelAndTheNextLevelIsSavedAndShowsItsBackdrop() throws Exception {
        Object play = startPlaying();
        byte[][] cells = (byte[][]) Emulator.get(play, "cells");
        for (int column = 0; column < cells.length; column++)
            for (int row = 0; row < cells[column].length; row++)
                if (cells[column][row] >= 1 && cells[column][row] <= 5 || cells[column][row] >= 20)
                    emulator.call(play, "tryMove", ball(play, 0), column, row, -12 + column * 9, -9 + row * 5);
        assertEquals(0, Emulator.get(play, "pendingBlocks"));
        emulator.waitFor(() -> (Integer) Emulator.get(play, "gameState") == 4);
        assertEquals(2, stat("unlocked"));
        assertArrayEquals(new int[] {2, 0, 2}, Emulator.load("rms_datb"));

        emulator.press(Emulator.FIRE);
        emulator.press(Emulator.FIRE);
        emulator.waitFor(() -> (Integer) Emulator.get(play, "gameState") == 0);
        assertEquals(2, Emulator.get(play, "level"));
        assertEquals(8, Emulator.get(play, "pendingBlocks"));
        emulator.press(Emulator.FIRE);
        emulator.waitFor(() -> (Integer) Emulator.get(play, "gameState") == 2);
        // Level 2's backdrop /k02.hex, (0, 110, 0), tinted towards white as resetLevel loads it.
        int tint = 38;
        int white = (256 - tint) * 255;
        assertEquals((white >> 8) << 16 | (110 * tint + white) >> 8 << 8 | white >> 8, pixel(64, 80));
    }

    @Test
    public void losingEveryBallEndsTheGameAndFireRestarts() throws Exception {
        Object play = startPlaying();
        emulator.press(Emulator.FIRE);
        Emulator.set(play, "remainingBlocks", 1);
        Emulator.set(play, "score", 50);
        Emulator.set(ball(play, 0), "posY", 150 << 16);
        emulator.waitFor(() -> (Integer) Emulator.get(play, "gameState") == 8);
        assertEquals(50, stat("score"));
        assertArrayEquals(new int[] {1, 50, 1}, Emulator.load("rms_datb"));

        emulator.press(Emulator.FIRE);
        emulator.waitFor(() -> (Integer) Emulator.get(play, "gameState") == 0);
        assertEquals(3, Emulator.get(play, "remainingBlocks"));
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
