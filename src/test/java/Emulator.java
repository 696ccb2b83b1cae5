import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs MainMidlet in MicroEmulator's headless host on a 128 x 128 device, or a taller one. Each
 * start loads the game classes afresh in the host's MIDlet class loader, so they are reached by
 * name.
 */
final class Emulator {
    /**
     * Key codes the emulated keypad sends: negative for the navigation and soft keys, and 42, the
     * character code of '*', for the star key.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

    final MIDlet midlet;
    final List<String> platformRequests = new Vector<String>();
    volatile int destroyed;
    volatile boolean whiteFrameSeen;
    private final NoUiDisplayComponent display;

    private Emulator(int height) throws Exception {
        // The MIDlet's class loader also serves the test sheets of target/test-classes.
        Headless.main(new String[] {"--propertiesjad", "MainMidlet.jad", "--resizableDevice", "128", String.valueOf(height),
                "--appclasspath", "target/test-classes", "MainMidlet"});
        // The MIDlet that Headless.main has just started.
        midlet = MIDletBridge.getCurrentMIDlet();
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        // Common keeps its context in a private field, read by reflection to reach the headless
        // display.
        Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        display = (NoUiDisplayComponent) ((EmulatorContext) context.get(host)).getDisplayComponent();
        // Records the platform requests and exits the MIDlet makes, then hands them on to the host.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest"))
                            platformRequests.add((String) args[0]);
                        if (method.getName().equals("notifyDestroyed"))
                            destroyed++;
                        // Every call is still forwarded, so the host exits and handles requests as
                        // before.
                        return method.invoke(host, args);
                    }
                }));
        display.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                // Only the centre pixel of the 128-pixel-wide screen is checked; the mask drops
                // alpha.
                if ((((BufferedImage) ((J2SEMutableImage) image).getImage()).getRGB(64, 64) & 0xffffff) == 0xffffff)
                    whiteFrameSeen = true;
            }
        });
    }

    /** Starts MainMidlet and waits for its launcher. */
    static Emulator start() throws Exception {
        return start(128);
    }

    static Emulator start(int height) throws Exception {
        final Emulator emulator = new Emulator(height);
        // The launcher is up once the MIDlet has a current Displayable.
        emulator.waitFor(() -> emulator.current() != null);
        return emulator;
    }

    /** Chooses game i in the launcher. */
    Emulator choose(int game) throws Exception {
        // The launcher starts on entry 0, so i presses of DOWN reach game i.
        for (int k = 0; k < game; k++)
            press(DOWN);
        press(FIRE);
        return this;
    }

    /** Starts MainMidlet and chooses game i in its launcher. */
    static Emulator startGame(int game) throws Exception {
        return start().choose(game);
    }

    /** The screen as the device shows it, ARGB. */
    BufferedImage screen() throws Exception {
        return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    }

    /** A pixel of a game's off-screen image, RGB. */
    static int imagePixel(Object image, int x, int y) {
        int[] rgb = new int[1];
        ((Image) image).getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, leaving plain RGB.
        return rgb[0] & 0xffffff;
    }

    MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    DisplayAccess displayAccess() {
        return access().getDisplayAccess();
    }

    Displayable current() {
        return displayAccess().getCurrent();
    }

    /** Presses and releases a key, as the device's keypad does. */
    void press(int keyCode) throws Exception {
        displayAccess().keyPressed(keyCode);
        // The pauses let the game's frame loop run between press and release, so each event is
        // seen on its own.
        Thread.sleep(40);
        displayAccess().keyReleased(keyCode);
        Thread.sleep(40);
    }

    void hold(int keyCode, long ms) throws Exception {
        displayAccess().keyPressed(keyCode);
        Thread.sleep(ms);
        displayAccess().keyReleased(keyCode);
    }

    /** Waits up to 20 s for the condition, then a little longer so that the screen settles. */
    void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms and fails the test once 20 s have passed.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Thread.sleep(250);
    }

    /**
     * The object that draws the shown screen: game 0's MenuScreen, game 1's GameScreen or
     * GameCanvas2, game 2's GameScreen2 or BubbleGame.
     */
    Object screenObject() throws Exception {
        Object canvas = current();
        // With nothing shown, the empty name matches no class and null comes back.
        String name = canvas == null ? "" : canvas.getClass().getName();
        if (name.equals("Config"))
            return get(canvas, "screen");
        if (!name.equals("GameCanvas") && !name.equals("GameView"))
            return null;
        Object play = get(canvas, "playScreen");
        // A set playScreen wins over gameScreen.
        return play != null ? play : get(canvas, "gameScreen");
    }

    /** The id of the shown screen: 1 splash, 2 intro, 3 main menu, 5 play, 12 languages... */
    int screenId() throws Exception {
        Object screen = screenObject();
        if (screen == null)
            return 0;
        String name = screen.getClass().getName();
        // These play screens keep no id field and count as 5.
        if (name.equals("GameCanvas2") || name.equals("BubbleGame"))
            return 5;
        // Each screen class keeps its id in a field of its own name.
        return (Integer) get(screen, name.equals("MenuScreen") ? "screenType" : name.equals("GameScreen") ? "state" : "screenId");
    }

    /** Waits for screen id, and for the key guard of games 1 and 2 to open after a fade. */
    void waitForScreen(final int id) throws Exception {
        waitFor(() -> {
            if (screenId() != id)
                return false;
            String canvas = current().getClass().getName();
            // fadeActive and splashActive are static fields, read by class name.
            if (canvas.equals("GameCanvas"))
                return !(Boolean) get("GameScreen", "fadeActive");
            return !canvas.equals("GameView") || !(Boolean) get("GameScreen2", "splashActive");
        });
    }

    /** Goes through the splash, intro and language choice of the chosen game to its main menu. */
    Emulator toMenu(int language) throws Exception {
        // The language screen 12 starts on its first entry, and DOWN moves to the chosen one.
        waitForScreen(12);
        for (int k = 0; k < language; k++)
            press(DOWN);
        press(FIRE);
        waitForScreen(3);
        return this;
    }

    static Emulator startAtMenu(int game, int language) throws Exception {
        return startGame(game).toMenu(language);
    }

    /** Moves a menu's selection to entry i and presses FIRE. */
    void select(int i) throws Exception {
        Object menu = screenObject();
        // Steps one entry per press, rereading the selection each time.
        while ((Integer) get(menu, "selectedIndex") != i)
            press((Integer) get(menu, "selectedIndex") < i ? DOWN : UP);
        press(FIRE);
    }

    void stop() throws Exception {
        try {
            // Errors while destroying are ignored, so cleanup after a failed test does not throw
            // again.
            access().destroyApp(true);
        } catch (Exception e) {
        }
    }

    // ---- the game classes, reached by name in the MIDlet's class loader

    Class<?> type(String name) throws Exception {
        // The MIDlet's loader holds this start's copy of the class. The test's own loader would
        // give a different class with separate statics.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** A static field of a game class. */
    Object get(String className, String field) throws Exception {
        return field(type(className), field).get(null);
    }

    void set(String className, String field, Object value) throws Exception {
        field(type(className), field).set(null, value);
    }

    /** A field of a game object. */
    static Object get(Object target, String field) throws Exception {
        return field(target.getClass(), field).get(target);
    }

    static void set(Object target, String field, Object value) throws Exception {
        field(target.getClass(), field).set(target, value);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // Walks up the superclasses so inherited fields are found; the nearest declaration wins.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a static method of a game class, or a method of a game object. */
    Object call(Object target, String method, Object... args) throws Exception {
        // A String target names a class whose static method is called.
        Class<?> type = target instanceof String ? type((String) target) : target.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
        throw new NoSuchMethodException(method);
    }

    // ---- record stores

    /** Writes a store of one record of ints, as the games save their progress. */
    static void save(String store, int... values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int value : values)
            out.writeInt(value);
        try {
            // Deleting first leaves the single record the games read; a missing store throws here
            // and is ignored.
            RecordStore.deleteRecordStore(store);
        } catch (Exception e) {
        }
        RecordStore rs = RecordStore.openRecordStore(store, true);
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
    }

    /** The three ints of a store's record, or null when there is no store. */
    static int[] load(String store) throws Exception {
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore(store, false);
        } catch (Exception e) {
            return null;
        }
        // Only the first record is read; a record of fewer than three ints makes readInt throw.
        byte[] record = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        rs.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        return new int[] {in.readInt(), in.readInt(), in.readInt()};
    }
}
