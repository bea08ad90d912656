/*
 * Plays the game end to end through Phone: starting a new game, moving the cursor and the hero,
 * taking the diskette, walking the map path to the street, talking to Shura, handing the diskette
 * over, and saving, continuing and finishing. The constants are the pixel colours the assertions
 * expect at fixed screen points. The helpers chain: newGame reaches the flat, take and toStreet
 * each end with a dialog open, closeDialog clears it, and toPanel fires on the panel item, so the
 * tests call them in that order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PlayTest {
    static final int HERO = 0x0000ff, DISKETTE = 0x23eff7, SHURA = 0x842414, WALKER = 0xff00ff, PANEL = 0x403020,
            FLOOR_FLAT_IN = 0xc8aa78, TEXT = 0xffffff, GENA_PORTRAIT = 0x0000c8, SHURA_PORTRAIT = 0xc80064;
    static {
        // the save test's file record store lives in a new folder
        System.setProperty("user.home", new File("target/home-" + System.nanoTime()).getAbsolutePath());
    }

    Phone phone;

    void newGame() throws Exception {
        phone = new Phone().menu();
        // On menu page 0 the first item is НОВАЯ ИГРА, so FIRE starts from startTable; the wait
        // then covers loading until screenState becomes 2.
        phone.key(Phone.FIRE);
        phone.waitFor("GameScreen", "screenState", 2);
        Thread.sleep(200);
    }

    // waits until the dialog shows this line
    void assertDialog(final String line) throws Exception {
        phone.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // strings can still be null while the dialog loads, so it is checked before being
                // indexed with messageIndex.
                char[][] strings = (char[][]) phone.get("Actor", "strings");
                return Boolean.TRUE.equals(phone.get("Actor", "dialogShown")) && strings != null
                        && line.equals(new String(strings[phone.num("GameScreen", "messageIndex")]));
            }
        });
    }

    // paint sets the cursor's default before its hit tests turn it, so wait for the animation they settle on
    void cursorShows(final int animation) throws Exception {
        phone.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.actor("followerSprite", "animIndex") == animation;
            }
        });
    }

    void closeDialog() throws Exception {
        // FIRE is pressed for as long as the dialog shows, because a dialog can hold several
        // lines; ready must then turn false before the next action.
        while (Boolean.TRUE.equals(phone.get("Actor", "dialogShown"))) {
            phone.key(Phone.FIRE);
            Thread.sleep(100);
        }
        phone.waitFor("Actor", "ready", false);
        Thread.sleep(100);
    }

    void take() throws Exception {
        // This is the point where the cursor test sees animation 2, and FIRE there starts the
        // take.
        phone.cursorTo(31, 41);
        phone.key(Phone.FIRE);
        phone.waitFor("Actor", "dialogShown", true);
    }

    void toStreet() throws Exception {
        // SOFT_LEFT opens the map (modeSprite mapId 7), and FIRE at (40, 10) walks actor 5 along
        // the path to the street, which opens the street's first dialog.
        phone.key(Phone.SOFT_LEFT);
        phone.cursorTo(40, 10);
        phone.key(Phone.FIRE);
        phone.waitFor("Actor", "dialogShown", true);
    }

    void toPanel() throws Exception {
        // No wait here: on the flat nothing follows, so each caller waits for its own outcome.
        phone.cursorTo(19, 50);
        phone.key(Phone.FIRE);
    }

    @Test
    public void newGameShowsFlatInWithHeroDisketteAndPanel() throws Exception {
        newGame();
        // modeSprite mapId 1 comes from startTable row 1; the pixels then check the hero, the
        // diskette, the floor, the panel and the two soft-key texts.
        assertEquals(1, phone.actor("modeSprite", "mapId"));
        assertEquals(HERO, phone.pixel(25, 170));
        assertEquals(DISKETTE, phone.pixel(155, 205));
        assertEquals(FLOOR_FLAT_IN, phone.pixel(100, 100));
        assertEquals(PANEL, phone.pixel(120, 245));
        assertEquals(TEXT, phone.pixel(7, 310));
        assertEquals(TEXT, phone.pixel(202, 310));
    }

    @Test
    public void cursorMovesTurnsAndWalksTheHero() throws Exception {
        newGame();
        cursorShows(0);
        // One RIGHT and one DOWN bring the camera to (25, 33).
        phone.key(Phone.RIGHT);
        phone.key(Phone.DOWN);
        assertEquals(25, phone.num("Actor", "cameraX"));
        assertEquals(33, phone.num("Actor", "cameraY"));
        // The cursor's animation depends on what lies under it: 2 at (31, 41), 1 at (2, 2), 0 at
        // (36, 36).
        phone.cursorTo(31, 41);
        cursorShows(2);
        phone.cursorTo(2, 2);
        cursorShows(1);
        phone.cursorTo(36, 36);
        cursorShows(0);
        phone.key(Phone.FIRE);
        // FIRE at (36, 36) walks the hero right until its x plus 20 passes 175, with y staying at
        // 160.
        phone.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.actor("playerSprite", "x") + 20 > 175;
            }
        });
        assertEquals(160, phone.actor("playerSprite", "y"));
    }

    @Test
    public void takeMovesTheDisketteToThePanelAndShowsDialog0() throws Exception {
        newGame();
        take();
        assertTrue(phone.actor("playerSprite", "x") > 100);
        assertDialog("ДИСКЕТА. ВОЗЬМУ\nС СОБОЙ.");
        Thread.sleep(100);
        assertEquals(GENA_PORTRAIT, phone.pixel(30, 260));
        // Actor 3 holds state 7 while the dialog is open and 6 after it closes; the diskette is
        // then drawn on the panel, and the floor shows where it lay.
        assertEquals(7, phone.actor(3, "state"));
        closeDialog();
        assertEquals(6, phone.actor(3, "state"));
        assertEquals(DISKETTE, phone.pixel(95, 255));
        assertEquals(FLOOR_FLAT_IN, phone.pixel(152, 202));
    }

    @Test
    public void mapWalksPath2ToTheStreetAndBack() throws Exception {
        newGame();
        phone.key(Phone.SOFT_LEFT);
        assertEquals(7, phone.actor("modeSprite", "mapId"));
        assertEquals(40, phone.actor(5, "x"));
        assertEquals(50, phone.actor(5, "y"));
        Thread.sleep(100);
        assertEquals(WALKER, phone.pixel(44, 46));
        phone.cursorTo(40, 10);
        cursorShows(0);
        phone.key(Phone.FIRE);
        int lastX = 40;
        // While the walk is active, actor 5 stays at y 50 and x never decreases; the path's points
        // are 40, 72, 104, 136, 168 and 200, so the last x read is past 168.
        while (Boolean.TRUE.equals(phone.get("Actor", "active"))) {
            int x = phone.actor(5, "x");
            assertEquals(50, phone.actor(5, "y"));
            assertTrue(x >= lastX);
            lastX = x;
            Thread.sleep(20);
        }
        assertTrue(lastX > 168);
        phone.waitFor("Actor", "dialogShown", true);
        assertEquals(2, phone.actor("modeSprite", "mapId"));
        assertDialog("ВОТ И УЛИЦА.");
        closeDialog();
        // Reopening the map from the street puts actor 5 at x 200, the street's end of the path,
        // and a second SOFT_LEFT closes it back to map 2.
        phone.key(Phone.SOFT_LEFT);
        assertEquals(200, phone.actor(5, "x"));
        phone.key(Phone.SOFT_LEFT);
        assertEquals(2, phone.actor("modeSprite", "mapId"));
    }

    @Test
    public void fireOnShuraShowsDialog1() throws Exception {
        newGame();
        toStreet();
        closeDialog();
        assertEquals(SHURA, phone.pixel(190, 180));
        // (37, 36) is over Shura in the street; the first FIRE opens her line and the next FIRE
        // moves on to the reply.
        phone.cursorTo(37, 36);
        phone.key(Phone.FIRE);
        phone.waitFor("Actor", "dialogShown", true);
        assertDialog("ГЕНА, Я ПОТЕРЯЛА\nСВОЮ ДИСКЕТУ.");
        Thread.sleep(100);
        assertEquals(SHURA_PORTRAIT, phone.pixel(30, 260));
        phone.key(Phone.FIRE);
        assertDialog("ПОИЩУ ЕЕ ДОМА.");
    }

    @Test
    public void disketteIsUsedInTheStreetOnly() throws Exception {
        newGame();
        take();
        closeDialog();
        toPanel();
        // On the flat, FIRE on the panel opens no dialog within 500 ms and leaves actor 3 at state
        // 6.
        Thread.sleep(500);
        assertFalse((Boolean) phone.get("Actor", "dialogShown"));
        assertEquals(6, phone.actor(3, "state"));
        toStreet();
        closeDialog();
        toPanel();
        phone.waitFor("Actor", "dialogShown", true);
        assertDialog("СПАСИБО, ГЕНА.\nЭТО МОЯ ДИСКЕТА.");
        // Handing the diskette over in the street sets actor 3 to state 0; after the dialog the
        // panel spot shows the panel colour and playerSprite mapId is 82.
        assertEquals(0, phone.actor(3, "state"));
        closeDialog();
        assertEquals(PANEL, phone.pixel(93, 251));
        assertEquals(82, phone.actor("playerSprite", "mapId"));
    }

    @Test
    public void fireAtTheEndDeletesTheSaveAndANewGameStartsAfresh() throws Exception {
        newGame();
        take();
        closeDialog();
        // SOFT_RIGHT returns to the menu and leaves exactly one record store; FIRE then brings the
        // game back.
        phone.key(Phone.SOFT_RIGHT);
        phone.waitFor("GameScreen", "screenState", 1);
        assertEquals(1, RecordStore.listRecordStores().length);
        phone.key(Phone.FIRE);
        phone.waitFor("GameScreen", "screenState", 2);
        toStreet();
        closeDialog();
        toPanel();
        phone.waitFor("Actor", "dialogShown", true);
        closeDialog();
        // FIRE after the ending returns to menu page 0 with no record store left, so
        // listRecordStores returns null.
        phone.key(Phone.FIRE);
        phone.waitFor("GameScreen", "screenState", 1);
        assertEquals(0, phone.num("MenuScreen", "screen"));
        assertEquals(null, RecordStore.listRecordStores());
        // The next new game starts from startTable again: player mapId 8, modeSprite mapId 1,
        // actor 3 state 3, with the diskette back at its starting spot.
        phone.key(Phone.FIRE);
        phone.waitFor("GameScreen", "screenState", 2);
        assertNotNull(phone.get("GameScreen", "scriptTable"));
        assertEquals(8, phone.actor("playerSprite", "mapId"));
        assertEquals(1, phone.actor("modeSprite", "mapId"));
        assertEquals(3, phone.actor(3, "state"));
        Thread.sleep(200);
        assertEquals(DISKETTE, phone.pixel(155, 205));
        assertEquals(PANEL, phone.pixel(95, 255));
    }

    @Test
    public void menuSavesAndContinueRestoresAfterARestart() throws Exception {
        phone = new Phone("--rms", "file").menu();
        assertEquals(0, phone.num("MenuScreen", "screen"));
        phone.key(Phone.FIRE);
        phone.waitFor("GameScreen", "screenState", 2);
        take();
        closeDialog();
        // Saving while the map is open stores the scene the map was opened from, so continuing
        // brings back mapId 1 rather than the map's 7.
        phone.key(Phone.SOFT_LEFT);
        phone.key(Phone.SOFT_RIGHT);
        phone.waitFor("GameScreen", "screenState", 1);
        assertEquals(1, phone.num("MenuScreen", "screen"));
        Thread.sleep(100);
        // Page 1 lists ПРОДОЛЖИТЬ first, and this row shows the colour the selected row showed in
        // MenuTest.
        assertEquals(0xffd000, phone.pixel(72, 112));
        // A second Phone on the same file store acts as a restart; on page 1, FIRE at index 0
        // gives choice 0 + 1 - 1 = 0, which loads the saved records.
        phone = new Phone("--rms", "file").menu();
        assertEquals(1, phone.num("MenuScreen", "screen"));
        phone.key(Phone.FIRE);
        phone.waitFor("GameScreen", "screenState", 2);
        assertEquals(1, phone.actor("modeSprite", "mapId"));
        assertEquals(6, phone.actor(3, "state"));
        Thread.sleep(200);
        assertEquals(DISKETTE, phone.pixel(95, 255));
        assertEquals(FLOOR_FLAT_IN, phone.pixel(152, 202));
        toStreet();
        closeDialog();
        toPanel();
        assertDialog("СПАСИБО, ГЕНА.\nЭТО МОЯ ДИСКЕТА.");
    }
}
