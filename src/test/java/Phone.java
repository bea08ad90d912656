/*
 * Wraps one emulated phone for the tests: it boots the MIDlet in a headless emulator with a 240 by
 * 320 screen, keeps the last painted frame, and sends keys by calling the canvas's key methods
 * reflectively. Game fields and static methods are reached by class and member name, through the
 * loader that loaded the MIDlet. Only one Phone drives the game at a time, because a new one stops
 * the game loop of the one held in last. waitUntil and waitFor poll with a timeout, and the other
 * helpers build on key and num.
 */
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;

// Test helper: boots the MIDlet headless in MicroEmulator and reaches the game's classes through the MIDlet's loader.
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public final Object midlet;
    public final Object canvas;
    static Phone last;
    volatile int[] frame;

    // Starts the MIDlet; menu() waits until the intro has led to the menu.
    public Phone(String... args) throws Exception {
        if (last != null) {
            last.stop();
        }
        // The emulator's arguments are the fixed four, then the caller's, then the MIDlet class
        // last; for ("--rms", "file") that is --quiet --resizableDevice 240 320 --rms file Main.
        String[] all = new String[args.length + 5];
        String[] fixed = {"--quiet", "--resizableDevice", "240", "320"};
        System.arraycopy(fixed, 0, all, 0, 4);
        System.arraycopy(args, 0, all, 4, args.length);
        all[args.length + 4] = "Main";
        Headless.main(all);
        midlet = MIDletBridge.getCurrentMIDlet();
        // canvas is read from the MIDlet's public field; key and the tests reach the game's scene
        // through it.
        canvas = midlet.getClass().getField("canvas").get(midlet);
        last = this;
        // Each repaint copies the whole screen into a new array and only then publishes it through
        // the volatile field, so pixel never reads a half-copied frame.
        DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                int[] pixels = new int[240 * 320];
                image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
                frame = pixels;
            }
        });
    }

    public Phone menu() throws Exception {
        // GameScreen.screenState is 1 while the menu shows; the tests wait for 2 once a game has
        // started.
        waitFor("GameScreen", "screenState", 1);
        return this;
    }

    public Class<?> type(String name) throws Exception {
        // Loading through the MIDlet's loader gives the classes whose statics the running game
        // actually uses.
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    public Object get(String className, String field) throws Exception {
        return type(className).getField(field).get(null);
    }

    public int num(String className, String field) throws Exception {
        return ((Number) get(className, field)).intValue();
    }

    // a field of one of GameScreen's actors (playerSprite, modeSprite, followerSprite) or of sprites[i]
    public int actor(Object which, String field) throws Exception {
        // An Integer picks an entry of GameScreen.sprites; a String names one of GameScreen's
        // actor fields.
        Object actor = which instanceof Integer ? ((Object[]) get("GameScreen", "sprites"))[(Integer) which] : get("GameScreen", (String) which);
        return actor.getClass().getField(field).getInt(actor);
    }

    public Object call(String className, String method, Object... args) throws Exception {
        for (Method m : type(className).getMethods()) {
            // The first public method with that name and argument count is invoked statically, so
            // overloads with the same count cannot be told apart.
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    public void key(int code) throws Exception {
        Method pressed = canvas.getClass().getMethod("keyPressed", int.class);
        Method released = canvas.getClass().getMethod("keyReleased", int.class);
        // Each press and each release is followed by 60 ms, so one key takes about 120 ms and
        // gives the game's loop time to handle it before the next.
        pressed.invoke(canvas, code);
        Thread.sleep(60);
        released.invoke(canvas, code);
        Thread.sleep(60);
    }

    public void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; ++i) {
            key(code);
        }
    }

    // moves the game's cursor to (x, y) in its 5-pixel steps
    public void cursorTo(int x, int y) throws Exception {
        // Moves along x first, then along y, rereading the camera after each key; it stops only
        // when both equal the target exactly.
        while (num("Actor", "cameraX") != x || num("Actor", "cameraY") != y) {
            int cx = num("Actor", "cameraX"), cy = num("Actor", "cameraY");
            key(cx < x ? RIGHT : cx > x ? LEFT : cy < y ? DOWN : UP);
        }
        Thread.sleep(100);
    }

    public void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Polls every 20 ms and fails with an AssertionError after 15 seconds.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    public void waitFor(final String className, final String field, final Object value) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The comparison uses equals on the boxed field, so value must have the field's
                // boxed type, for example an Integer for an int field and a Boolean for a boolean
                // one.
                return value.equals(get(className, field));
            }
        });
    }

    // the colour at (x, y) in the last frame that was painted whole
    public int pixel(int x, int y) {
        // The mask drops the alpha byte so colours compare as 0xRRGGBB; frame is null until the
        // first repaint.
        return frame[y * 240 + x] & 0xffffff;
    }

    // stops the game loop, whose repaints would otherwise reach the next MIDlet's screen before it has its size
    void stop() throws Exception {
        type("GameScreen").getField("running").set(null, false);
    }
}
