/*
 * Boots the game headless and checks the menu through reflection: the intro's colour sequence,
 * moving the highlight and opening help, pausing and resuming, and exiting. Each test starts its
 * own Phone, which first stops the previous Phone's game loop. Fields such as selected and screen
 * are read by name from the running MIDlet's objects and classes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class MenuTest {
    Phone phone;

    @Test
    public void introShowsLogoThenSiteThenMenu() throws Exception {
        phone = new Phone();
        final List<String> shown = new ArrayList<String>();
        // Polls frames until three different colours have followed each other at a point near the
        // bottom; a colour that stays on screen over several frames is recorded once.
        phone.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                String colour = phone.frame == null ? null : Integer.toHexString(phone.pixel(120, 300));
                // white is the emulator's blank screen before the canvas first paints
                if (colour != null && !colour.equals("ffffff") && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(colour))) {
                    shown.add(colour);
                }
                return shown.size() == 3;
            }
        });
        // the logo, the site image, then the menu's black
        assertEquals("[2040a0, 208040, 0]", shown.toString());
        // Page 0 is the menu without a save, which is where a fresh boot lands.
        assertEquals(0, phone.num("MenuScreen", "screen"));
    }

    @Test
    public void highlightMovesAndHelpOpensAndReturns() throws Exception {
        phone = new Phone().menu();
        Object menu = phone.canvas.getClass().getField("currentScene").get(phone.canvas);
        // One DOWN from the first item selects index 1.
        phone.key(Phone.DOWN);
        assertEquals(1, menu.getClass().getField("selected").getInt(menu));
        // The pause lets a frame with the moved selection be painted before the two rows' pixels
        // are compared.
        Thread.sleep(100);
        assertEquals(0x909090, phone.pixel(72, 122));
        assertEquals(0xffd000, phone.pixel(72, 142));
        phone.key(Phone.UP);
        // On page 0, with three items, UP wraps: (1 + 3 - 1) % 3 = 0, then (0 + 3 - 1) % 3 = 2.
        phone.key(Phone.UP);
        assertEquals(2, menu.getClass().getField("selected").getInt(menu));
        phone.key(Phone.UP);
        // The third UP leaves index 1, so FIRE computes choice 1 + 1 - 0 = 2 and opens the help
        // page.
        phone.key(Phone.FIRE);
        assertEquals(2, phone.num("MenuScreen", "screen"));
        Thread.sleep(100);
        assertEquals(0xff0000, phone.pixel(12, 54));
        // On the help page any key returns to the page kept in previous, here 0.
        phone.key(Phone.DOWN);
        assertEquals(0, phone.num("MenuScreen", "screen"));
    }

    @Test
    public void pauseAndResumeLeaveOneGameLoop() throws Exception {
        phone = new Phone().menu();
        final MIDletAccess access = MIDletBridge.getMIDletAccess((MIDlet) phone.midlet);
        // the window pauses and resumes the MIDlet from its own thread when it is minimized and restored
        Thread window = new Thread() {
            public void run() {
                try {
                    access.pauseApp();
                    sleep(200);
                    access.startApp();
                    sleep(200);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        window.start();
        window.join();
        // Counts frames of GameScreen.run across the stacks of all live threads; a second loop
        // started by startApp would raise the count above 1.
        int loops = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement element : stack) {
                if (element.getClassName().equals("GameScreen") && element.getMethodName().equals("run")) {
                    ++loops;
                }
            }
        }
        assertEquals(1, loops);
        Object menu = phone.canvas.getClass().getField("currentScene").get(phone.canvas);
        // The menu still answers keys after the resume.
        phone.key(Phone.DOWN);
        assertEquals(1, menu.getClass().getField("selected").getInt(menu));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        phone = new Phone().menu();
        assertSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
        // Two DOWNs select index 2, so FIRE gives choice 2 + 1 - 0 = 3, which calls
        // notifyDestroyed; the emulator then no longer reports this MIDlet as current.
        phone.keys(Phone.DOWN, 2);
        phone.key(Phone.FIRE);
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
