// Sets up the game's data: the 28 actors, the rule arrays, the script table and the new-game start table.
public final class Startup {
    // id, mapId, state, animIndex of each actor when a new game starts
    public static final byte[][] startTable = {
        {0, 8, 1, 0}, {1, 1, 0, 0}, {2, 0, 0, 1}, {3, 1, 3, 0}, {4, 2, 8, 0}, {5, 0, 0, 0}, {6, 0, 0, 0},
        {7, 0, 0, 0}, {8, 0, 0, 0}, {9, 0, 0, 0}, {10, 0, 0, 0}, {11, 0, 0, 0}, {12, 0, 0, 0}, {13, 0, 0, 0},
        {14, 0, 0, 0}, {15, 0, 0, 0}, {16, 0, 0, 0}, {17, 0, 0, 0}, {18, 0, 0, 0}, {19, 0, 0, 0}, {20, 0, 0, 0},
        {21, 0, 0, 0}, {22, 0, 0, 0}, {23, 0, 0, 0}, {24, 0, 0, 0}, {25, 0, 0, 0}, {26, 0, 0, 0}, {27, 0, 0, 0}
    };

    /**
     * Builds one Actor per row of startTable, 28 in all. The aliases below must come after this
     * loop, because they read the filled slots 0, 1, 2 and 5.
     */
    public Startup() {
        GameScreen.sprites = new Actor[28];
        for(int i = 0; i < 28; ++i) {
            GameScreen.sprites[i] = Actor.create(i);
        }

        GameScreen.playerSprite = GameScreen.sprites[0];
        GameScreen.modeSprite = GameScreen.sprites[1];
        GameScreen.followerSprite = GameScreen.sprites[2];
        GameScreen.transitionSprite = GameScreen.sprites[5];
        // Holds action, actor and argument in that order, the triple that Actor.updateMatch checks
        // against the rules.
        GameScreen.actionArgs = new int[3];
        GameScreen.spareArray = new int[3];
        GameScreen.scriptTable = Actor.loadScript("/images/script.bin");
    }
}
