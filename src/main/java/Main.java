/*
 * Runs the MIDlet lifecycle and holds the shared bitmap-font tables and help-screen drawing. The
 * constructor runs Startup, stores the instance and builds the GameScreen canvas. startApp raises
 * GameScreen's static redraw flags, starts its thread and shows it. pauseApp clears
 * GameScreen.running and detaches the display. drawText uses the per-font alphabets and charWidths
 * tables, which have the same shape, together with the matching entry of images. drawHelpScreen
 * uses drawText and GameScreen's sprite helpers to lay out the controls page.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static int portraitX = 0;
    public static Main instance;
    public GameScreen canvas;
    private static char[] textBuffer;
    public static Image[] images;
    public static final String[] fontNames = {"alphabet", "malpha", "malphactive"};
    /**
     * Indexed as [font][row][col], with font matching fontNames and images; fonts 1 and 2 have no
     * comma in row 0, so drawText skips commas in those fonts.
     */
    public static char[][][] alphabets = {
        {{'А','Б','В','Г','Д','Е','Ё','Ж','З','И','Й',','}, {'К','Л','М','Н','О','П','Р','С','Т','У','Ф','.'}, {'Х','Ц','Ч','Ш','Щ','Ъ','Ы','Ь','Э','Ю','Я','/'}},
        {{'А','Б','В','Г','Д','Е','Ё','Ж','З','И','Й'}, {'К','Л','М','Н','О','П','Р','С','Т','У','Ф','.'}, {'Х','Ц','Ч','Ш','Щ','Ъ','Ы','Ь','Э','Ю','Я','/'}},
        {{'А','Б','В','Г','Д','Е','Ё','Ж','З','И','Й'}, {'К','Л','М','Н','О','П','Р','С','Т','У','Ф','.'}, {'Х','Ц','Ч','Ш','Щ','Ъ','Ы','Ь','Э','Ю','Я','/'}}
    };
    /**
     * Glyph widths in pixels, shaped like alphabets so the same [font][row][col] picks a
     * character's width.
     */
    public static int[][][] charWidths = {
        {{8,8,8,8,10,8,8,11,8,8,8,4}, {8,8,11,8,8,8,8,8,8,8,8,4}, {8,9,8,11,11,9,11,8,8,11,8,6}},
        {{8,8,8,8,10,8,8,11,8,8,8}, {8,8,11,8,8,8,8,8,8,8,8,4}, {8,9,8,11,11,9,11,8,8,11,8,6}},
        {{8,8,8,8,10,8,8,11,8,8,8}, {8,8,11,8,8,8,8,8,8,8,8,2}, {8,9,8,11,11,9,11,8,8,11,8,6}}
    };

    public Main() {
        new Startup();
        instance = this;
        this.canvas = new GameScreen();
    }

    public void startApp() {
        GameScreen.introTimer = 1;
        GameScreen.needsRepaint = true;
        GameScreen.screenChanged = true;
        this.canvas.setFullScreenMode(true);
        this.canvas.startThread();
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    public void pauseApp() {
        GameScreen.running = false;
        Display.getDisplay(this).setCurrent(null);
    }

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
    }

    // Draws text glyph by glyph from the font sheet; each sheet is 3 rows of 11px-wide, 12px-high cells.
    public static void drawText(String text, int x, int y, Graphics g, int font) {
        // Horizontal pen position relative to x; a newline resets it to 0.
        int offset = 0;
        // The static buffer is overwritten on each call.
        textBuffer = text.toCharArray();

        for(int i = 0; i < textBuffer.length; ++i) {
            if (textBuffer[i] == ' ') {
                offset += 4;
            } else if (textBuffer[i] == '\n') {
                offset = 0;
                y += 13;
            } else {
                // Characters not found in any row are skipped without moving the pen.
                for(int row = 0; row < 3; ++row) {
                    for(int col = 0; col < alphabets[font][row].length; ++col) {
                        if (textBuffer[i] == alphabets[font][row][col]) {
                            // Clip to a single cell so only that glyph shows from the whole sheet.
                            g.setClip(x + offset, y, charWidths[font][row][col], 12);
                            // Shifts the sheet so cell (col,row) lands at the pen; anchor 20 is
                            // TOP|LEFT. For example, 'Ж' (row 0, col 7, width 11) draws the sheet
                            // at x+offset-77 and advances offset by 10.
                            g.drawImage(images[font], x + offset + -(11 * col), y + -(12 * row), 20);
                            // Glyphs overlap by one pixel because the advance is the width minus
                            // one.
                            offset += charWidths[font][row][col] - 1;
                        }
                    }
                }
            }
        }

        // Restores a full 240x320 clip so later drawing is not cut to the last glyph.
        g.setClip(0, 0, 240, 320);
    }

    public static void drawHelpScreen(Graphics g) {
        // A new cursor actor, image and frame table are loaded on every call.
        Actor cursor = Actor.create(2);
        try {
            cursor.image = Image.createImage("/images/items/cursor.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        cursor.frames = GameScreen.loadResourceTable("/images/items/cursor.bin");
        // Frame rows 1, 0 and 2 are drawn stacked at y offsets 12, 24 and 33 from the layout
        // origin. Layout entries 4 and 5 give that origin's x and y.
        int frame = GameScreen.currentFrameIndex(cursor.frames[1], cursor.animStart, true);
        GameScreen.drawSprite(cursor.image, MenuScreen.layout[2][3][2][4], MenuScreen.layout[2][3][2][5] + 12, g, cursor.frames[1][frame]);
        frame = GameScreen.currentFrameIndex(cursor.frames[0], cursor.animStart, true);
        GameScreen.drawSprite(cursor.image, MenuScreen.layout[2][3][2][4], MenuScreen.layout[2][3][2][5] + 24, g, cursor.frames[0][frame]);
        frame = GameScreen.currentFrameIndex(cursor.frames[2], cursor.animStart, true);
        GameScreen.drawSprite(cursor.image, MenuScreen.layout[2][3][2][4], MenuScreen.layout[2][3][2][5] + 33, g, cursor.frames[2][frame]);
        drawText("УПРАВЛЕНИЕ КУРСОРОМ:", MenuScreen.layout[2][3][2][4], MenuScreen.layout[2][3][2][5] + 1, g, 0);
        drawText("ПО УМОЛЧАНИЮ", MenuScreen.layout[2][3][2][4] + 15, MenuScreen.layout[2][3][2][5] + 14, g, 0);
        drawText("ПЕРЕДВИЖЕНИЕ", MenuScreen.layout[2][3][2][4] + 15, MenuScreen.layout[2][3][2][5] + 28, g, 0);
        drawText("ВЗЯТЬ ПРЕДМЕТ, 5", MenuScreen.layout[2][3][2][4] + 15, MenuScreen.layout[2][3][2][5] + 42, g, 0);
        drawText("ДВИЖЕНИЕ ДЖОЙСТИКОМ", MenuScreen.layout[2][3][2][4], MenuScreen.layout[2][3][2][5] + 60, g, 0);
        drawText("И ЦИФРАМИ (2,4,6,8)", MenuScreen.layout[2][3][2][4], MenuScreen.layout[2][3][2][5] + 70, g, 0);
        System.gc();
    }
}
