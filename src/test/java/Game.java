import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: the game's classes loaded afresh, as a phone starts a MIDlet in a new VM, and, with
 * start(), the real MIDlet running in MicroEmulator's headless mode inside the test JVM. The game
 * keeps its state in private statics, which the tests read and call by name.
 */
final class Game {
    /**
     * Negative codes are the special keys; STAR, POUND and digits are sent as their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            CLEAR = -8, STAR = '*', POUND = '#';
    /**
     * Every wait below gives up after 15 seconds.
     */
    private static final long TIMEOUT = 15000;
    /**
     * These classes, with their nested $ classes, are defined anew for each Game; everything else
     * comes from the parent.
     */
    private static final List<String> GAME_CLASSES = Arrays.asList("GameCanvas", "GameMidlet", "MusicManager",
            "AudioPlayer");

    final Class<?> canvas;
    private final ClassLoader loader;
    private final Map<String, String> properties = new LinkedHashMap<String, String>();
    private RecordStoreManager recordStore = new MemoryRecordStoreManager();
    private MIDlet midlet;
    private Display display;
    private Thread gameThread;
    private NoUiDisplayComponent screen;
    final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());

    Game() {
        // Loads child-first for the game classes only, so each Game has its own statics, while
        // MicroEmulator and MIDP types stay shared.
        loader = new ClassLoader(Game.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (null == c && GAME_CLASSES.contains(name.split("\\$")[0])) {
                        // The bytes come from the parent's resource, not its class, so the class
                        // is defined by this loader.
                        byte[] bytes = read(getParent().getResourceAsStream(name.replace('.', '/') + ".class"));
                        c = defineClass(name, bytes, 0, bytes.length);
                    }
                    // A game class already defined here is returned as it is; all other names go
                    // to the normal delegation.
                    return null != c ? c : super.loadClass(name, resolve);
                }
            }
        };
        try {
            canvas = loader.loadClass("GameCanvas");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    Game property(String key, String value) {
        properties.put(key, value);
        return this;
    }

    /** Starts the MIDlet headless on a 128x160 screen; startApp has run when this returns. */
    Game start() throws Exception {
        // Kept so that pixel() can read the painted screen.
        final NoUiDisplayComponent component = screen = new NoUiDisplayComponent();
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public org.microemu.DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            // Resources come through the game's own loader, as the MIDlet would find them in its
            // jar.
            public InputStream getResourceAsStream(String name) {
                return canvas.getResourceAsStream(name);
            }

            // Requests are recorded for the tests; false tells the MIDlet it need not exit first.
            public boolean platformRequest(String url) {
                platformRequests.add(url);
                return false;
            }
        };
        Common common = new Common(context);
        List<String> params = new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--resizableDevice",
                "128", "160", "--quiet", "GameMidlet"));
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        // An in-memory store; restart() hands it on, so saves outlive a run.
        common.setRecordStoreManager(recordStore);
        // The jad field and loadJadProperties are private, so they are reached by reflection.
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        Method loadJad = Common.class.getDeclaredMethod("loadJadProperties", String.class);
        loadJad.setAccessible(true);
        jad.set(common, loadJad.invoke(null, writeJad().toURI().toURL().toString()));
        Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        startMidlet.setAccessible(true);
        // The game thread is the one new thread with GameMidlet.run on its stack; 100 tries of 10
        // ms give it one second, and it may stay null.
        java.util.Set<Thread> before = new java.util.HashSet<Thread>(Thread.getAllStackTraces().keySet());
        startMidlet.invoke(common, loader.loadClass("GameMidlet"), MIDletBridge.getMIDletAccess());
        midlet = MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        for (int tries = 0; null == gameThread && tries < 100; tries++) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(t) && Arrays.toString(t.getStackTrace()).contains("GameMidlet.run")) {
                    gameThread = t;
                }
            }
            Thread.sleep(10);
        }
        return this;
    }

    /** Ends this run and starts the MIDlet again in a fresh VM image, with the same record store. */
    Game restart() throws Exception {
        stop();
        Game next = new Game();
        // The properties are copied and the record store is shared, so the next run sees this
        // run's save.
        next.properties.putAll(properties);
        next.recordStore = recordStore;
        return next.start();
    }

    /**
     * Ends the run as the game's own exit does (shutdown: the loop stops, saves and calls
     * notifyDestroyed), then cancels the emulator's input timer.
     */
    void stop() {
        try {
            if (running()) {
                // The game's own shutdown, called by name on GameCanvas.
                call("shutdown");
                waitFor(new Callable<Boolean>() {
                    public Boolean call() {
                        return !running() && !gameThreadAlive();
                    }
                });
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            // Runs even if shutdown fails, so the next Game starts with a cleared bridge.
            if (null != DeviceFactory.getDevice()) {
                InputMethod input = DeviceFactory.getDevice().getInputMethod();
                input.dispose();
                try {
                    // The emulator's key-release timer thread would outlive the run; its private
                    // field is reached by name.
                    Field timer = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
                    timer.setAccessible(true);
                    ((java.util.Timer) timer.get(input)).cancel();
                } catch (Exception ignored) {
                    // another emulator version: nothing to cancel
                }
            }
            MIDletBridge.clear();
        }
    }

    private boolean gameThreadAlive() {
        return null != gameThread && gameThread.isAlive();
    }

    boolean running() {
        // False once the emulator has dropped the MIDlet's context.
        return null != midlet && null != MIDletBridge.getMIDletContext(midlet);
    }

    MIDlet midlet() {
        return midlet;
    }

    Displayable current() {
        return display.getCurrent();
    }

    void press(int keyCode) throws Exception {
        access().keyPressed(keyCode);
        flush();
    }

    void release(int keyCode) throws Exception {
        access().keyReleased(keyCode);
        flush();
    }

    /** Presses and releases a key, then waits until the game loop has taken it from its queue. */
    void tap(int keyCode) throws Exception {
        press(keyCode);
        // A key that ends the MIDlet leaves nothing to release or wait for.
        if (!running()) {
            return;
        }
        release(keyCode);
        if (running()) {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // Returns once the loop has emptied its key queue, or the MIDlet has ended.
                    return 0 == i("keyQueueLength") || !running();
                }
            });
        }
    }

    void tap(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            tap(keyCode);
        }
    }

    /** Holds a key down for the given time. */
    void hold(int keyCode, long millis) throws Exception {
        // Unlike tap(), this does not wait for the queue to drain.
        press(keyCode);
        Thread.sleep(millis);
        release(keyCode);
    }

    private DisplayAccess access() {
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        if (null == access || null == access.getDisplayAccess()) {
            throw new IllegalStateException("the MIDlet has no display");
        }
        return access.getDisplayAccess();
    }

    /** Waits until the event thread has handled everything queued so far. */
    void flush() throws Exception {
        // Two rounds, because events handled in the first may queue serial calls that the second
        // then waits behind.
        for (int round = 0; round < 2 && running(); round++) {
            final CountDownLatch done = new CountDownLatch(1);
            display.callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            long end = System.currentTimeMillis() + TIMEOUT;
            // Polls every 20 ms so that a MIDlet that ends stops the wait early.
            while (!done.await(20, TimeUnit.MILLISECONDS) && running()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the event thread is blocked");
                }
            }
        }
    }

    /** The canvas is taken off the screen (hideNotify) and put back (showNotify). */
    void hide() throws Exception {
        // Any other Displayable takes the canvas off the screen.
        display.setCurrent(new javax.microedition.lcdui.Form("other"));
        flush();
    }

    void show(Displayable shown) throws Exception {
        display.setCurrent(shown);
        flush();
    }

    void pauseApp() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    void startApp() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).startApp();
        flush();
    }

    void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        // Polls every 10 ms; on timeout the error names the screen state and the top 8 frames of
        // every thread.
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                StringBuilder threads = new StringBuilder();
                for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                    threads.append("\n").append(t.getKey().getName());
                    for (int i = 0; i < Math.min(8, t.getValue().length); i++) {
                        threads.append("\n    ").append(t.getValue()[i]);
                    }
                }
                throw new AssertionError("timed out in screen state " + get("gameState") + ", alert " + get("alertActive")
                        + ", paused " + get("paused") + ", message " + get("loadingScreen") + threads);
            }
            Thread.sleep(10);
        }
    }

    /**
     * Waits until the screen state (0 loading .. 10 results) is the one given and, from state 3 on
     * where the game loop runs, the tick that entered it has painted it, as a player sees a screen
     * before pressing a key: the menu takes keys only once a paint has counted its rows.
     */
    void waitState(final int state) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return state == i("gameState") && 0 == i("pendingState");
            }
        });
        // States 0 to 2 come before the loop, so there is no tick to wait for.
        if (state > 2) {
            final Object tick = get("lastTickTime");
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // A changed tick time means a later tick has painted the screen.
                    return !tick.equals(get("lastTickTime")) || !running();
                }
            });
        }
    }

    /** Starts the game and answers the language list, the sound question and the splash. */
    Game toMenu(boolean sound) throws Exception {
        start();
        waitState(2);
        tap(FIRE);
        waitState(8);
        tap(sound ? SOFT_LEFT : SOFT_RIGHT);
        return skipSplash();
    }

    /**
     * Skips the second and third splash stages with a key each (the first cannot be skipped) and
     * waits for the main menu; no key is sent once the last stage is skipped, so none reaches the
     * menu.
     */
    Game skipSplash() throws Exception {
        waitState(3);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The first stage cannot be skipped, so the first FIRE waits until 3000 ms.
                return i("elapsed") >= 3000;
            }
        });
        tap(FIRE);
        // A second FIRE only while the splash still shows and before 8500 ms; later it could reach
        // the menu.
        if (3 == i("gameState") && i("elapsed") < 8500) {
            tap(FIRE);
        }
        waitState(4);
        return this;
    }

    /** From the menu of a new install: New game, the name as it is, the tutorial answer, level 0. */
    Game newGame(boolean tutorial) throws Exception {
        // 35 is the text id of New game.
        selectMenu(35);
        waitState(7);
        tap(SOFT_LEFT);
        waitState(8);
        tap(tutorial ? SOFT_LEFT : SOFT_RIGHT);
        return play();
    }

    /** Closes the loading box, the text page and any story box, so that the world runs. */
    Game play() throws Exception {
        closeLoadingBox();
        return closeTexts();
    }

    /** Reads the text page and the story boxes to their ends and closes them. */
    Game closeTexts() throws Exception {
        // At most 20 pages of the text page.
        for (int tries = 0; b("dialogOpen") && tries < 20; tries++) {
            tap(FIRE);
        }
        // Each FIRE waits for the box or its scroll to change, with at most 40 steps.
        for (int tries = 0; (Boolean) call("hasTitledDialog") && tries < 40; tries++) {
            final Object box = get("currentDialog");
            final int line = i("dialogScroll");
            tap(FIRE);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return box != get("currentDialog") || line != i("dialogScroll");
                }
            });
        }
        return this;
    }

    /** Waits for the loading box to finish and closes it, then any story box in the way. */
    Game closeLoadingBox() throws Exception {
        waitState(9);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return b("confirmPending");
            }
        });
        tap(FIRE);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !b("loadingScreen");
            }
        });
        return this;
    }

    /** Moves the menu highlight to the item with the given text id and selects it. */
    void selectMenu(int item) throws Exception {
        int[] items = (int[]) get("menuItems");
        int index = -1;
        // With a duplicated id the last match wins.
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) {
                index = i;
            }
        }
        if (index < 0) {
            throw new AssertionError("no item " + item + " in " + Arrays.toString(items));
        }
        // Relies on each UP or DOWN moving the highlight by one.
        while (i("selectedIndex") > index) {
            tap(UP);
        }
        while (i("selectedIndex") < index) {
            tap(DOWN);
        }
        tap(SOFT_LEFT);
    }

    Object get(String name) {
        try {
            Field f = canvas.getDeclaredField(name);
            f.setAccessible(true);
            // The game's state is static, so no instance is needed.
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    int i(String name) {
        return ((Number) get(name)).intValue();
    }

    boolean b(String name) {
        return (Boolean) get(name);
    }

    void set(String name, Object value) {
        try {
            Field f = canvas.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    /** Calls the game's static method of that name and arity. */
    Object call(String name, Object... args) {
        // The first method with a matching name and arity is called; boxed arguments are unboxed
        // by invoke.
        for (Method m : canvas.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The game's own exception is passed on as the cause.
                    throw new IllegalStateException(name, e.getCause());
                } catch (Exception e) {
                    throw new IllegalStateException(name, e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + name);
    }

    /** The colour of a pixel of the screen as last painted. */
    int pixel(int x, int y) {
        Object image = ((org.microemu.device.j2se.J2SEMutableImage) screen.getDisplayImage()).getImage();
        return ((java.awt.image.BufferedImage) image).getRGB(x, y) & 0xffffff;
    }

    /** Whether MusicManager's track is playing. */
    boolean playing(int track) throws Exception {
        // The game classes come from another loader, so their types cannot be cast to and are
        // reached by reflection.
        Object stage = get("musicManager");
        Field tracks = stage.getClass().getDeclaredField("tracks");
        tracks.setAccessible(true);
        Object player = ((Object[]) tracks.get(stage))[track];
        Method playing = player.getClass().getDeclaredMethod("isPlaying");
        playing.setAccessible(true);
        return (Boolean) playing.invoke(player);
    }

    /** The save: record 1 of the game's one record store, or null before the first save. */
    byte[] savedRecord() throws Exception {
        String[] stores = javax.microedition.rms.RecordStore.listRecordStores();
        if (null == stores) {
            return null;
        }
        // Takes the first store listed; the game uses only one.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(stores[0], false);
        try {
            // RMS record ids start at 1.
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    String text(int index) {
        return ((String[]) get("texts"))[index];
    }

    int[] entity(int index) {
        return ((int[][]) get("entities"))[index];
    }

    private File writeJad() throws IOException {
        File file = File.createTempFile("game-", ".jad");
        file.deleteOnExit();
        Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            for (Map.Entry<String, String> e : properties.entrySet()) {
                // One "key: value" line per property, ended by a blank line.
                w.write(e.getKey() + ": " + e.getValue() + "\n");
            }
            w.write("\n");
        } finally {
            w.close();
        }
        return file;
    }

    private static byte[] read(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read gives -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
