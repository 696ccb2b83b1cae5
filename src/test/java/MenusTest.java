/*
 * Runs one set of menu tests per game, taking the engine, menu class and field names from the
 * parameter rows so the same steps check all three games. Tests often write a saved record into
 * the game's store first, then steer the menu with keys and entry selections and read fields by
 * name. Screens are told apart by the number screenId returns. Waits poll because the games change
 * screens and fields on their own threads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * The start and the main menu of each game, reached from the launcher: game 0's MenuScreen,
 * game 1's GameScreen and game 2's GameScreen2.
 */
@RunWith(Parameterized.class)
public class MenusTest {
    @Parameters(name = "game {0}")
    public static Collection<Object[]> games() {
        // game, engine, its progress fields, record store, second language file,
        // menu class, its fields: gallery page, help state, help scroll limit, "more games" flag, key sequence flag
        return Arrays.asList(new Object[][] {
            {0, "Game", new String[] {"progress", "score", "unlockedLevels", "selectedPack"}, "rms_data", "/k46.hex",
                "MenuScreen", new String[] {"labels", "pageIndex", "state", "maxScroll", "openUrlOnSelect", "cheatUnlocked"}},
            {1, "BitmapTextMidlet", new String[] {"progress", "score", "unlockedLevels", "textPath"}, "rms_datb", "/s46.hex",
                "GameScreen", new String[] {"itemLabels", "levelIndex", "subState", "maxScroll", "requestPending", "unlocked"}},
            {2, "BitmapTextMidletAlt", new String[] {"progress", "score", "unlockedLevels", "textPath"}, "rms_datc", "/t46.hex",
                "GameScreen2", new String[] {"itemLabels", "pageIndex", "state", "scrollLimit", "pendingPlatformRequest", "unlocked"}},
        });
    }

    private final int game;
    private final String engine;
    /**
     * Indexes 0 to 2 match the three ints of a saved record in order; index 3 holds the path of
     * the loaded language file.
     */
    private final String[] progress;
    private final String store;
    /**
     * Path the engine's progress[3] field must hold once DEUTSCH is chosen.
     */
    private final String german;
    private final String menuClass;
    private final String[] fields;
    private Emulator emulator;

    public MenusTest(int game, String engine, String[] progress, String store, String german, String menuClass, String[] fields) {
        this.game = game;
        this.engine = engine;
        this.progress = progress;
        this.store = store;
        this.german = german;
        this.menuClass = menuClass;
        this.fields = fields;
    }

    @After
    public void stop() throws Exception {
        if (emulator != null)
            emulator.stop();
    }

    /**
     * Reads from whatever screen object is current, so the result depends on which screen is
     * showing.
     */
    private Object menu(String field) throws Exception {
        return Emulator.get(emulator.screenObject(), field);
    }

    private int pixel(int x, int y) throws Exception {
        return emulator.screen().getRGB(x, y) & 0xffffff;
    }

    /** Starts the game with a saved record of progress, score and level, and goes to its menu. */
    private void startWithProgress(int... record) throws Exception {
        emulator = Emulator.start();
        // The record is written before the game is chosen, so the game finds it when it starts.
        Emulator.save(store, record);
        emulator.choose(game).toMenu(0);
    }

    /** Chooses menu entry i, waits for its confirmation screen and answers with the soft key. */
    private void answer(int entry, int confirmation, int softKey) throws Exception {
        emulator.select(entry);
        emulator.waitForScreen(confirmation);
        emulator.press(softKey);
    }

    @Test
    public void startShowsTheSplashTheIntroTheLanguagesAndTheChosenLanguagesMenu() throws Exception {
        emulator = Emulator.startGame(game);
        emulator.waitFor(() -> emulator.screenId() == 2);
        // The intro holds the splash: the table's colour with the /k50.hex picture in the middle.
        assertEquals(0x000060, pixel(0, 0));
        assertEquals(0xff8000, pixel(64, 64));

        // Screen 12 offers the two languages; DOWN then FIRE takes DEUTSCH, and the menu on screen
        // 3 must come up in German.
        emulator.waitForScreen(12);
        assertArrayEquals(new String[] {"ENGLISH", "DEUTSCH"}, (String[]) menu(fields[0]));
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        emulator.waitForScreen(3);
        assertEquals(german, emulator.get(engine, progress[3]));
        assertArrayEquals(new String[] {"WEITER", "NEUES SPIEL", "GALERIE", "HILFE", "MEHR SPIELE", "ENDE"}, (String[]) menu(fields[0]));
    }

    @Test
    public void savedProgressIsReadAtStartAndEnablesContinue() throws Exception {
        // Record (2, 40, 3) lands in progress, score and unlocked levels in that order, and with
        // progress saved all six entries are enabled.
        startWithProgress(2, 40, 3);
        assertEquals(2, emulator.get(engine, progress[0]));
        assertEquals(40, emulator.get(engine, progress[1]));
        assertEquals(3, emulator.get(engine, progress[2]));
        assertArrayEquals(new boolean[] {true, true, true, true, true, true}, (boolean[]) menu("itemEnabled"));

        emulator.select(0);
        emulator.waitForScreen(5);
        // Continue resumes at the saved progress, so games 1 and 2 must start play at level 2.
        if (game != 0)
            assertEquals(2, menu("level"));
    }

    @Test
    public void withoutProgressContinueAndGalleryAreDisabledAndNewGamePlaysAtOnce() throws Exception {
        emulator = Emulator.startAtMenu(game, 0);
        assertArrayEquals(new boolean[] {false, true, false, true, true, true}, (boolean[]) menu("itemEnabled"));
        // FIRE on entry 0, selected at first, and selecting entry 2 must both do nothing; with no
        // event to wait for, the test sleeps and then checks that screen 3 still shows.
        emulator.press(Emulator.FIRE);
        emulator.select(2);
        Thread.sleep(500);
        assertEquals(3, emulator.screenId());

        // With no progress to lose, New Game goes straight to play with no confirmation.
        emulator.select(1);
        emulator.waitForScreen(5);
    }

    @Test
    public void newGameAsksFirstWhenProgressExistsAndYesResetsIt() throws Exception {
        startWithProgress(2, 40, 3);
        // Screen 9 asks before progress is overwritten; SOFT_RIGHT declines back to the menu,
        // SOFT_LEFT accepts.
        answer(1, 9, Emulator.SOFT_RIGHT);
        emulator.waitForScreen(3);
        answer(1, 9, Emulator.SOFT_LEFT);
        emulator.waitForScreen(5);
        // Accepting resets only progress and saves at once: the record goes from (2, 40, 3) to (1,
        // 40, 3).
        assertEquals(1, emulator.get(engine, progress[0]));
        assertArrayEquals(new int[] {1, 40, 3}, Emulator.load(store));
    }

    @Test
    public void galleryPagesThroughTheUnlockedLevelBackdrops() throws Exception {
        startWithProgress(2, 0, 3);
        emulator.select(2);
        emulator.waitForScreen(6);
        // Backdrop colour per gallery page; index 0 is never checked because the gallery opens at
        // page 1.
        int[] backdrops = {0, 0x0000a0, 0x006e00};
        // Each step is a key and the page it must reach: RIGHT takes 1 to 2, RIGHT wraps 2 to 1,
        // LEFT wraps 1 to 2.
        int[][] steps = {{Emulator.RIGHT, 2}, {Emulator.RIGHT, 1}, {Emulator.LEFT, 2}};
        assertEquals(backdrops[1], pixel(64, 64));
        for (int[] step : steps) {
            emulator.press(step[0]);
            emulator.waitFor(() -> (Integer) menu(fields[1]) == step[1]);
            // Gives the repaint time to show the new page before the pixel is read.
            Thread.sleep(300);
            assertEquals(backdrops[step[1]], pixel(64, 64));
        }
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitForScreen(3);
    }

    @Test
    public void helpScrollsWithUpAndDownAndLeftReturnsToTheMenu() throws Exception {
        emulator = Emulator.startAtMenu(game, 0);
        emulator.select(3);
        emulator.waitForScreen(7);
        emulator.waitFor(() -> (Integer) menu(fields[2]) == 2);
        int limit = (Integer) menu(fields[3]);
        assertTrue(limit > 0);
        emulator.hold(Emulator.DOWN, 300);
        int down = (Integer) menu("scrollTarget");
        // Scrolling down makes the target negative but never past the limit: with a limit of 80,
        // down must lie in -80 to -1.
        assertTrue(down < 0 && down >= -limit);
        // Holding UP twice as long must bring the target back to exactly 0, so scrolling stops at
        // the top.
        emulator.hold(Emulator.UP, 600);
        assertEquals(0, menu("scrollTarget"));
        emulator.press(Emulator.LEFT);
        emulator.waitForScreen(3);
    }

    @Test
    public void moreGamesAsksThenOpensTheAddressAndExits() throws Exception {
        emulator = Emulator.startAtMenu(game, 0);
        // Screen 10 confirms More Games; declining keeps the flag false, accepting destroys the
        // MIDlet after exactly one platform request for the listed address.
        answer(4, 10, Emulator.SOFT_RIGHT);
        emulator.waitForScreen(3);
        assertEquals(false, emulator.get(menuClass, fields[4]));
        answer(4, 10, Emulator.SOFT_LEFT);
        emulator.waitFor(() -> emulator.destroyed > 0);
        assertEquals(Arrays.asList("http://localhost/"), emulator.platformRequests);
    }

    @Test
    public void exitAsksThenDestroysTheMidlet() throws Exception {
        emulator = Emulator.startAtMenu(game, 0);
        answer(5, 10, Emulator.SOFT_RIGHT);
        emulator.waitForScreen(3);
        // Declining leaves the MIDlet alive; accepting destroys it with no platform request.
        assertEquals(0, emulator.destroyed);
        answer(5, 10, Emulator.SOFT_LEFT);
        emulator.waitFor(() -> emulator.destroyed > 0);
        assertTrue(emulator.platformRequests.isEmpty());
    }

    @Test
    public void keySequenceFlashesTheScreenWhiteAndAWrongKeyRestartsIt() throws Exception {
        emulator = Emulator.startAtMenu(game, 0);
        // Cleared so that only a white frame drawn from here on counts.
        emulator.whiteFrameSeen = false;
        // This run has 50 inserted after the third key, so it never completes the sequence and
        // must neither set the flag nor flash.
        for (int key : new int[] {42, 54, 57, 50, 54, 57, 42})
            emulator.press(key);
        assertEquals(false, emulator.get(menuClass, fields[5]));
        assertFalse(emulator.whiteFrameSeen);
        // This run starts with the stray 50 and passes only if a wrong key restarts the match, so
        // that the six keys after it complete the sequence.
        for (int key : new int[] {50, 42, 54, 57, 54, 57, 42})
            emulator.press(key);
        emulator.waitFor(() -> emulator.whiteFrameSeen);
        assertEquals(true, emulator.get(menuClass, fields[5]));
    }
}
