import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void introShowsLogoThenSiteThenMenu() throws Exception {
        phone = new Phone();
        List<String> shown = new ArrayList<String>();
        while (phone.num("GameScreen", "screenState") == 0) {
            Object image = phone.get("GameScreen", "introImage");
            String now = image == null ? null : image == phone.get("GameScreen", "logoImage") ? "logo" : image == phone.get("GameScreen", "siteImage") ? "site" : "?";
            if (now != null && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(now))) {
                shown.add(now);
            }
            Thread.sleep(5);
        }
        assertEquals("[logo, site]", shown.toString());
        assertEquals(0, phone.num("MenuScreen", "screen"));
    }

    @Test
    public void highlightMovesAndHelpOpensAndReturns() throws Exception {
        phone = new Phone().menu();
        Object menu = phone.canvas.getClass().getField("currentScene").get(phone.canvas);
        phone.key(Phone.DOWN);
        assertEquals(1, menu.getClass().getField("selected").getInt(menu));
        phone.key(Phone.UP);
        phone.key(Phone.UP);
        assertEquals(2, menu.getClass().getField("selected").getInt(menu));
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        assertEquals(2, phone.num("MenuScreen", "screen"));
        phone.key(Phone.DOWN);
        assertEquals(0, phone.num("MenuScreen", "screen"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        phone = new Phone().menu();
        assertSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
        phone.keys(Phone.DOWN, 2);
        phone.key(Phone.FIRE);
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
