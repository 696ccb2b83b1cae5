import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * Game 2's play screen BubbleGame, reached through the launcher's entry 2 and the main menu. The
 * board is grid[cell][line], 10 cells to a line and 11 lines; line 0 is staggered by 7 pixels,
 * so its cells 4 and 5 sit either side of the cannon's straight-up shot, which lands in line 1,
 * cell 5.
 */
public class Game2Test {
    /**
     * Cell value of a free place in the grid.
     */
    private static final byte EMPTY = 80;

    private Emulator emulator;
    private Object play;

    @After
    public void stop() throws Exception {
        if (emulator != null)
            emulator.stop();
    }

    private int state() throws Exception {
        return (Integer) Emulator.get(play, "gameState");
    }

    private byte[][] grid() throws Exception {
        return (byte[][]) Emulator.get(play, "grid");
    }

    /**
     * Starts a new game, and while level 1's intro shows, replaces its board by the given
     * bubbles {cell, line, colour} and loads the cannon with colour shot.
     */
    private void startPlaying(int shot, int[]... bubbles) throws Exception {
        if (emulator == null)
            emulator = Emulator.startAtMenu(2, 0);
        emulator.select(1);
        emulator.waitForScreen(5);
        play = emulator.screenObject();
        if (bubbles.length > 0) {
            // Counts are kept in step with the bubbles placed, one per bubble of each colour.
            int[] counts = (int[]) Emulator.get(play, "colorCounts");
            Arrays.fill(counts, 0);
            for (byte[] cells : grid())
                Arrays.fill(cells, EMPTY);
            for (int[] bubble : bubbles) {
                grid()[bubble[0]][bubble[1]] = (byte) bubble[2];
                counts[bubble[2]]++;
            }
            Emulator.set(play, "currentColor", (byte) shot);
            // The next shot takes the colour of the first listed bubble.
            Emulator.set(play, "nextColor", (byte) bubbles[0][2]);
        }
        emulator.press(Emulator.FIRE);
        emulator.waitFor(() -> state() == 2);
    }

    /** Fires and waits until the shot has landed and its pops have fallen. */
    private void shoot() throws Exception {
        emulator.press(Emulator.FIRE);
        // Phase 3 is a shot in flight; a null activeHead means no popped bubbles are still
        // falling.
        emulator.waitFor(() -> (Integer) Emulator.get(play, "phase") != 3 && emulator.get("FlyingBubble", "activeHead") == null);
    }

    @Test
    public void leftAndRightAimAndFireShoots() throws Exception {
        startPlaying(0);
        long angle = (Long) Emulator.get(play, "aimAngle");
        emulator.hold(Emulator.LEFT, 300);
        // LEFT raises aimAngle and RIGHT lowers it; the longer hold takes the aim back past its
        // start.
        assertTrue((Long) Emulator.get(play, "aimAngle") > angle);
        angle = (Long) Emulator.get(play, "aimAngle");
        emulator.hold(Emulator.RIGHT, 600);
        assertTrue((Long) Emulator.get(play, "aimAngle") < angle);

        emulator.press(Emulator.FIRE);
        // FIRE puts the shot in flight, phase 3; phase 2 is ready again.
        assertEquals(3, Emulator.get(play, "phase"));
        emulator.waitFor(() -> (Integer) Emulator.get(play, "phase") == 2);
    }

    @Test
    public void aBubbleJoiningTwoOfItsColourPopsThemAndDropsTheBubblesCutLoose() throws Exception {
        startPlaying(0, new int[] {0, 0, 1}, new int[] {4, 0, 0}, new int[] {5, 0, 0}, new int[] {6, 1, 1});
        shoot();
        byte[][] grid = grid();
        assertEquals(1, grid[0][0]);
        for (int[] gone : new int[][] {{4, 0}, {5, 0}, {5, 1}, {6, 1}})
            assertEquals(EMPTY, grid[gone[0]][gone[1]]);
        assertArrayEquals(new int[] {0, 1, 0, 0}, (int[]) Emulator.get(play, "colorCounts"));
        assertEquals(2, state());
    }

    @Test
    public void onATallScreenAShotStopsAtALowLineAndLandsBelowIt() throws Exception {
        // 240 pixels give 23 lines; a chain from line 0 hangs down to cell 5 of line 19.
        emulator = Emulator.start(240).choose(2).toMenu(0);
        int[][] chain = new int[20][];
        for (int line = 0; line < chain.length; line++)
            chain[line] = new int[] {5, line, 1};
        startPlaying(0, chain);
        shoot();
        assertEquals(0, grid()[4][20]);
        assertEquals(1, grid()[5][19]);
    }

    @Test
    public void theBottomStripShowsTheBackdropRowsUnderItTinted() throws Exception {
        startPlaying(0);
        // Level 1's backdrop is black in its bottom 16 rows and blue above them. The strip's tint
        // turns that black into grey B7B7B7, and the blue into B7B7C6.
        Object strip = emulator.get("BubbleGame", "spriteBuf");
        assertEquals(0xb7b7b7, Emulator.imagePixel(strip, 0, 0));
        assertEquals(0xb7b7b7, Emulator.imagePixel(strip, 127, 15));
    }

    @Test
    public void shotsThatPopNothingBringTheCeilingDownWhenTheCounterRunsOut() throws Exception {
        startPlaying(2, new int[] {0, 0, 1}, new int[] {4, 0, 0}, new int[] {5, 0, 0});
        // With one shot left, the first shot that pops nothing brings the count to 0. The next one
        // drops the ceiling and resets the count to 9.
        Emulator.set(play, "shotsUntilDrop", (byte) 1);
        shoot();
        assertEquals(2, grid()[5][1]);
        assertEquals((byte) 0, Emulator.get(play, "shotsUntilDrop"));
        shoot();
        // Every line moved down one, and line 0 was filled again.
        byte[][] grid = grid();
        assertEquals(1, grid[0][1]);
        assertEquals(0, grid[4][1]);
        assertEquals(2, grid[5][2]);
        for (byte[] cells : grid)
            assertTrue(cells[0] != EMPTY);
        assertEquals((byte) 9, Emulator.get(play, "shotsUntilDrop"));
    }

    @Test
    public void anEmptyBoardCompletesTheLevelAndTheNextLevelFollowsWithItsProgressSaved() throws Exception {
        // A colour-0 shot pops both bubbles and empties the board; gameState 4 ends the level.
        startPlaying(0, new int[] {4, 0, 0}, new int[] {5, 0, 0});
        emulator.press(Emulator.FIRE);
        emulator.waitFor(() -> state() == 4);
        assertEquals(2, emulator.get("BitmapTextMidletAlt", "progress"));
        // rms_datc holds game 2's progress, score and unlocked levels.
        assertArrayEquals(new int[] {2, 0, 2}, Emulator.load("rms_datc"));

        emulator.press(Emulator.FIRE);
        emulator.press(Emulator.FIRE);
        emulator.waitFor(() -> state() == 0);
        assertEquals(2, Emulator.get(play, "level"));
        // Level 2 starts its ceiling counter at 8.
        assertEquals((byte) 8, Emulator.get(play, "shotsUntilDrop"));
    }

    @Test
    public void bubblesReachingTheBottomEndTheGameAndFireRetries() throws Exception {
        startPlaying(2, new int[] {0, 0, 1}, new int[] {3, 10, 1});
        emulator.press(Emulator.FIRE);
        emulator.waitFor(() -> state() == 8);
        emulator.press(Emulator.FIRE);
        emulator.waitFor(() -> state() == 0);
        // Retrying reloads level 1's own board, so the placed bubble is gone.
        assertEquals(1, Emulator.get(play, "level"));
        assertEquals(EMPTY, grid()[3][10]);
    }

    @Test
    public void softKeysPauseAndResumeOrReturnToTheMenu() throws Exception {
        startPlaying(0);
        emulator.press(Emulator.SOFT_LEFT);
        assertEquals(3, state());
        emulator.press(Emulator.SOFT_LEFT);
        assertEquals(2, state());
        emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(3, state());
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.waitForScreen(3);
    }

    @Test
    public void afterTheKeySequenceStarSkipsTheLevel() throws Exception {
        emulator = Emulator.startAtMenu(2, 0);
        // Entered at the main menu; afterwards STAR during play skips the level and records
        // progress 2.
        for (int key : new int[] {42, 54, 57, 54, 57, 42})
            emulator.press(key);
        emulator.select(1);
        emulator.waitForScreen(5);
        play = emulator.screenObject();
        emulator.press(Emulator.STAR);
        emulator.waitFor(() -> state() == 4);
        assertEquals(2, Emulator.get(play, "level"));
        assertEquals(2, emulator.get("BitmapTextMidletAlt", "progress"));
    }
}
