import javax.microedition.lcdui.Graphics;

// The menu: page 0 without a save, page 1 with one (adds ПРОДОЛЖИТЬ), page 2 the help.
public final class MenuScreen {
    public static int screen = 0;
    // per page, per item: a duration row, then rows whose values 4 and 5 are the x, y of the item's text
    public static short[][][][] layout = GameScreen.loadResourceTable("/images/menu/menu.bin");
    public static final String[][] items = {
        {"НОВАЯ ИГРА", "ПОМОЩЬ", "ВЫХОД"},
        {"ПРОДОЛЖИТЬ", "НОВАЯ ИГРА", "ПОМОЩЬ", "ВЫХОД"}
    };
    public int selected = 0;
    public int previous = 0;

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (screen == 2) {
            Main.drawHelpScreen(g);
            return;
        }

        for(int i = 0; i < items[screen].length; ++i) {
            Main.drawText(items[screen][i], layout[screen][i][1][4], layout[screen][i][1][5], g, i == selected ? 2 : 1);
        }
    }

    // 0 up, 1 down, 2 left, 3 right, 4 fire, 5 left soft key, 6 right soft key
    public void handleKey(int key) {
        if (screen == 2) {
            screen = previous;
        } else if (key == 0) {
            selected = (selected + items[screen].length - 1) % items[screen].length;
        } else if (key == 1) {
            selected = (selected + 1) % items[screen].length;
        } else if (key == 4) {
            // 0 continue, 1 new game, 2 help, 3 exit
            int choice = selected + 1 - screen;
            if (choice == 2) {
                previous = screen;
                screen = 2;
            } else if (choice == 3) {
                GameScreen.exitFlag = true;
                GameScreen.screenSwitchPending = true;
                Main.instance.notifyDestroyed();
            } else {
                new Startup();
                Actor.initPlayers(choice == 0 ? RecordStoreManager.loadRecords() : Startup.startTable);
                Actor.handleCommand(0, GameScreen.modeSprite.mapId, 0);
                GameScreen.screenState = 2;
            }
        }
    }

    public static void saveAndExit() {
        RecordStoreManager.saveRecords(RecordStoreManager.collectState());
    }
}
