/*
 * Drives the launcher and the MIDlet lifecycle through Emulator, reading private fields by name
 * with Emulator.get. Each test starts a fresh emulator and steers it with key presses or with
 * direct lifecycle calls through access(). Where the change happens on another thread, waitFor
 * polls for it. The After method stops the emulator that was started last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;

/** MainMidlet's launcher, and the MIDlet states that MainMidlet routes to the running game. */
public class LauncherTest {
    /**
     * Class name of the screen each launcher entry opens, indexed by entry.
     */
    private static final String[] canvases = {"Config", "GameCanvas", "GameView"};
    /**
     * Field on each game's canvas that destroyApp must leave null, indexed by game.
     */
    private static final String[] loops = {"loop", "gameThread", "loopThread"};

    private Emulator emulator;

    @After
    public void stop() throws Exception {
        if (emulator != null)
            emulator.stop();
    }

    @Test
    public void startShowsTheLauncherWithThreeEntries() throws Exception {
        emulator = Emulator.start();
        Displayable launcher = emulator.current();
        assertEquals("MenuScreen2", launcher.getClass().getName());
        assertSame(launcher, Emulator.get(emulator.midlet, "menuScreen"));
        assertEquals(3, ((String[]) Emulator.get(launcher, "entries")).length);

        // Selection clamps rather than wraps: UP on entry 0 stays at 0, and three DOWNs go 0, 1,
        // 2, 2.
        emulator.press(Emulator.UP);
        assertEquals(0, Emulator.get(launcher, "selected"));
        for (int i = 0; i < 3; i++)
            emulator.press(Emulator.DOWN);
        assertEquals(2, Emulator.get(launcher, "selected"));
    }

    @Test
    public void fireOnEntryIStartsGameI() throws Exception {
        for (int i = 0; i < 3; i++) {
            emulator = Emulator.start();
            final Displayable launcher = emulator.current();
            for (int k = 0; k < i; k++)
                emulator.press(Emulator.DOWN);
            emulator.press(Emulator.FIRE);
            // The switch is not immediate, so wait until the launcher stops being current.
            emulator.waitFor(() -> emulator.current() != launcher);

            // Entry i sets state i + 1, so the third entry (i = 2) gives state 3 and a GameView.
            assertEquals(i + 1, Emulator.get(emulator.midlet, "state"));
            assertEquals(canvases[i], emulator.current().getClass().getName());
            // Leaving the launcher ends its loop and drops the MIDlet's reference to it.
            assertNull(Emulator.get(launcher, "loop"));
            assertNull(Emulator.get(emulator.midlet, "menuScreen"));
            emulator.stop();
        }
    }

    @Test
    public void pauseAndResumeReachThePlayScreenOfTheRunningGame() throws Exception {
        // Covers games 1 and 2 only; game 0 is checked by the held-keys test.
        for (int game = 1; game <= 2; game++) {
            emulator = Emulator.startAtMenu(game, 0);
            // DOWN then FIRE picks the second menu entry, which leads to screen 5.
            emulator.press(Emulator.DOWN);
            emulator.press(Emulator.FIRE);
            emulator.waitForScreen(5);
            final Object play = emulator.screenObject();
            // FIRE brings gameState to 2 before pausing; after pause and start, that same object
            // must reach 3 and remain the screen object.
            emulator.press(Emulator.FIRE);
            emulator.waitFor(() -> (Integer) Emulator.get(play, "gameState") == 2);

            emulator.access().pauseApp();
            emulator.access().startApp();
            emulator.waitFor(() -> (Integer) Emulator.get(play, "gameState") == 3);
            assertSame(play, emulator.screenObject());
            emulator.stop();
        }
    }

    @Test
    public void pauseAndResumeInGame0ClearTheHeldKeys() throws Exception {
        emulator = Emulator.startGame(0);
        emulator.waitFor(() -> emulator.screenId() == 2);
        emulator.access().pauseApp();
        assertEquals(true, emulator.get("Game", "keysCleared"));
        // Resetting the flag between the calls shows that startApp clears the keys itself, not
        // only pauseApp.
        emulator.set("Game", "keysCleared", false);
        emulator.access().startApp();
        assertEquals(true, emulator.get("Game", "keysCleared"));
        assertSame(emulator.get("Game", "canvas"), emulator.current());
    }

    @Test
    public void exitInTheLauncherEndsItsLoopAndDestroysTheMidlet() throws Exception {
        emulator = Emulator.start();
        Displayable launcher = emulator.current();
        emulator.access().destroyApp(true);
        // Asserted with no wait, so in the launcher both effects are done before destroyApp
        // returns.
        assertNull(Emulator.get(launcher, "loop"));
        assertEquals(1, emulator.destroyed);
    }

    @Test
    public void exitInAGameEndsThatGamesLoopAndDestroysTheMidlet() throws Exception {
        for (int i = 0; i < 3; i++) {
            emulator = Emulator.startGame(i);
            emulator.waitFor(() -> emulator.screenId() == 2);
            Displayable canvas = emulator.current();
            emulator.access().destroyApp(true);
            assertNull(Emulator.get(canvas, loops[i]));
            // In a game only the loop field is cleared by return; the destroy count is waited for.
            emulator.waitFor(() -> emulator.destroyed > 0);
        }
    }
}
