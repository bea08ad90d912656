/*
 * Keeps one sprite record (position, size, state, animation index and frame table) plus shared
 * static game state, and the loaders and rule helpers that act on GameScreen's sprites. Resources
 * under /images are read as little-endian 16-bit fields: item tables give hotspot rows and start
 * points, a script file gives rules that updateMatch tests against the last action, and a dialog
 * file supplies the lines for command 4. handleCommand applies one command to the sprites, and
 * command 0 reloads a whole scene through loadItemTable and loadScene. checkHits tests the point
 * cameraX*5, cameraY*5 against hotspot rectangles to choose the follower sprite's animation index.
 * collectExits, isNearer and scaledDistance give map points and integer distances for movement.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Actor {
    public int id;
    public int mapId;
    public int x;
    public int y;
    public int width;
    public int height;
    public int state;
    public int animStart;
    public int animIndex;
    public Image image;
    /**
     * Indexed first by animIndex and then by frame; checkHits takes a frame's width as entry
     * [1][2] minus [1][0].
     */
    public short[][][][] frames;
    public static int startTime;
    public static long startMillis;
    public static short mapWalkSpeed;
    public static short walkSpeed;
    public static short currentLevel;
    public static int score;
    /**
     * Set to each rule in turn by updateMatch, so after a pass it holds the last rule in the
     * table, not the matched one; matchIndex identifies the match.
     */
    public static int[][] currentRule;
    /**
     * Row 2 is the first step row, because rows 0 and 1 of every rule are its two header rows.
     */
    public static int currentStep;
    /**
     * Starts at -1 in the static block; updateMatch never resets it, so an earlier match stays in
     * place when a later pass finds none.
     */
    public static int matchIndex;
    public static boolean matched;
    public static int lastIndex;
    /**
     * Indexed by scene number; rows 0, 4 and 5 are empty, and every other row holds seven pairs,
     * with {-1,-1} meaning no entry. In collectExits, the first value of a pair is compared with
     * item column 2, and the second picks front (0) or back (1) filling.
     */
    public static final short[][][] sceneTable;
    public static int cameraX;
    public static int cameraY;
    public static Image loadedScene;
    public static Image bottomImage;
    public static Image[] ingameImages;
    public static boolean redrawScene;
    public static boolean loaded;
    public static boolean hitFlag;
    public static boolean active;
    public static boolean dialogShown;
    public static boolean ready;
    public static final String[] sceneNames;
    public static final String[] itemNames;
    public static final String[] bottomNames;
    /**
     * Parallel to strings: entry j is the 16-bit value read just before line j's text, and
     * stringCount gives the length of both.
     */
    public static int[] portraits;
    public static char[][] strings;
    public static int stringCount;

    /**
     * Returns a record with every field zeroed or null; the caller sets the image, frames and
     * position later.
     */
    public static Actor create(int n) {
        final Actor actor = new Actor();
        actor.id = n;
        actor.mapId = 0;
        actor.x = 0;
        actor.y = 0;
        actor.width = 0;
        actor.height = 0;
        actor.state = 0;
        actor.animStart = 0;
        actor.image = null;
        actor.frames = null;
        actor.animIndex = 0;
        return actor;
    }

    public static void loadScene(final int n) {
        // Each row whose type column is 2 moves the player to that row's columns 3 and 4, so when
        // several rows qualify, the last one wins.
        final short[][] items = loadItemTable(n);
        for (int i = 0; i < items.length; ++i) {
            if (items[i][0] == 2) {
                GameScreen.playerSprite.x = items[i][3];
                GameScreen.playerSprite.y = items[i][4];
            }
        }
        try {
            Actor.loadedScene = Image.createImage("/images/" + Actor.sceneNames[n] + ".png");
        }
        catch (Exception ex) {
            // When createImage fails, loadedScene still holds the previous scene's image, and that
            // is what gets printed.
            System.err.println("scene image = " + Actor.loadedScene + " scene = " + n);
        }
    }

    /**
     * Reads the item table of scene n: the header is a 16-bit row count and twelve more bytes,
     * followed by count rows of seven 16-bit little-endian values. For example, bytes 0x34,0x12
     * give 0x1234. A value of 0x8000 or above wraps negative in the short cast. If the header read
     * fails, the result is an empty array; if a later read fails, the rows not yet read stay zero.
     */
    public static short[][] loadItemTable(final int n) {
        final String string = "/images/" + Actor.sceneNames[n] + ".bin";
        // getClass() here is String's class, so the absolute path resolves from the root of the
        // classpath.
        final DataInputStream dataInputStream = new DataInputStream(string.getClass().getResourceAsStream(string));
        int count = 0;
        try {
            // little-endian item count
            count = (dataInputStream.readByte() & 0xFF) << 0;
            count += (dataInputStream.readByte() & 0xFF) << 8;
            // skip the rest of the header
            for (int i = 1; i < 7; ++i) {
                dataInputStream.readShort();
            }
        }
        catch (IOException x) {
            x.printStackTrace();
        }
        // Allocated after the header so that the row count is known.
        final short[][] array = new short[count][7];
        try {
            for (int j = 0; j < count; ++j) {
                for (int k = 0; k < 7; ++k) {
                    array[j][k] = (short)((dataInputStream.readByte() & 0xFF) << 0);
                    array[j][k] += (short)((dataInputStream.readByte() & 0xFF) << 8);
                }
            }
            dataInputStream.close();
        }
        catch (IOException ex) {
            System.err.println("LoadItems");
        }
        return array;
    }

    /**
     * array needs at least 28 rows with columns 1 to 3 present: row k feeds sprites[k]. Rows 0 to
     * 2 also feed the player, mode and follower sprites before any image loads.
     */
    public static void initPlayers(final byte[][] array) {
        GameScreen.playerSprite.mapId = array[0][1];
        GameScreen.playerSprite.state = array[0][2];
        GameScreen.playerSprite.animIndex = array[0][3];
        GameScreen.modeSprite.mapId = array[1][1];
        GameScreen.modeSprite.state = array[1][2];
        GameScreen.modeSprite.animIndex = array[1][3];
        GameScreen.followerSprite.mapId = array[2][1];
        GameScreen.followerSprite.state = array[2][2];
        GameScreen.followerSprite.animIndex = array[2][3];
        // Slots 0 to 2 are skipped because their images are loaded separately below. Each failed
        // item is reported and skipped, so the loop moves on to the next one.
        for (int i = 3; i < 28; ++i) {
            try {
                GameScreen.sprites[i].image = Image.createImage("/images/items/" + Actor.itemNames[i] + ".png");
                GameScreen.sprites[i].frames = GameScreen.loadResourceTable("/images/items/" + Actor.itemNames[i] + ".bin");
            }
            catch (IOException ex) {
                System.out.println("items");
            }
        }
        // Each load in this block depends on the one before it, so the first failure leaves the
        // later images and ingameImages unset or partly filled.
        try {
            Actor.bottomImage = Image.createImage("/images/ingame/bottom.png");
            GameScreen.followerSprite.image = Image.createImage("/images/items/cursor.png");
            GameScreen.followerSprite.frames = GameScreen.loadResourceTable("/images/items/cursor.bin");
            GameScreen.playerSprite.image = Image.createImage("/images/items/gena.png");
            GameScreen.playerSprite.frames = GameScreen.loadResourceTable("/images/items/gena.bin");
            GameScreen.transitionSprite.image = Image.createImage("/images/items/phout.png");
            GameScreen.transitionSprite.frames = GameScreen.loadResourceTable("/images/items/phout.bin");
            Actor.ingameImages = new Image[4];
            for (int j = 0; j < 4; ++j) {
                Actor.ingameImages[j] = Image.createImage("/images/ingame/" + Actor.bottomNames[j] + ".png");
            }
        }
        catch (IOException ex2) {
            System.out.println("bottom");
        }
        // This runs after the image loads, so the state from array is applied even when some
        // images failed.
        for (int k = 0; k < 28; ++k) {
            GameScreen.sprites[k].mapId = array[k][1];
            GameScreen.sprites[k].state = array[k][2];
            GameScreen.sprites[k].animIndex = array[k][3];
        }
    }

    /**
     * Reads a signed byte for the rule count, so the file can hold at most 127 rules. Each rule is
     * then two 4-byte header rows, a step-count byte and four bytes per step. For example, a rule
     * with 3 steps takes 8 + 1 + 12 = 21 bytes and becomes a 5-row array.
     */
    public static int[][][] loadScript(final String str) {
        final DataInputStream dataInputStream = new DataInputStream(str.getClass().getResourceAsStream(str));
        // Scratch buffer for the two header rows; it is reused for every rule, which is why each
        // rule copies it instead of keeping a reference.
        final int[][] array = new int[][] { new int[4], new int[4] };
        byte b = 0;
        try {
            b = dataInputStream.readByte();
        }
        catch (IOException x) {
            x.printStackTrace();
        }
        final int[][][] rules = new int[b][][];
        try {
            for (int i = 0; i < b; ++i) {
                // two header rows precede the steps of each rule
                for (int j = 0; j < 2; ++j) {
                    for (int k = 0; k < 4; ++k) {
                        array[j][k] = dataInputStream.readByte();
                    }
                }
                final byte stepCount = dataInputStream.readByte();
                rules[i] = new int[stepCount + 2][4];
                System.arraycopy(array[0], 0, rules[i][0], 0, array[0].length);
                System.arraycopy(array[1], 0, rules[i][1], 0, array[1].length);
                for (int l = 0; l < stepCount; ++l) {
                    for (int n2 = 0; n2 < 4; ++n2) {
                        rules[i][l + 2][n2] = dataInputStream.readByte();
                    }
                }
            }
            dataInputStream.close();
        }
        catch (IOException x2) {
            x2.printStackTrace();
        }
        return rules;
    }

    /**
     * Pairs each of the 28 sprite slots with every rule. A rule matches when columns 0 to 2 of
     * header row 0 equal actionArgs and columns 0 to 2 of header row 1 equal the sprite's id,
     * mapId and state; column 3 is not compared. Later matches overwrite earlier ones, so the last
     * match in slot-then-rule order sets matchIndex. Rules that do not match leave matchIndex and
     * matched unchanged.
     */
    public static void updateMatch() {
        for (int i = 0; i < 28; ++i) {
            // Slot 0 uses playerSprite instead of sprites[0].
            if (i == 0) {
                GameScreen.spareArray[0] = GameScreen.playerSprite.id;
                GameScreen.spareArray[1] = GameScreen.playerSprite.mapId;
                GameScreen.spareArray[2] = GameScreen.playerSprite.state;
            }
            else {
                GameScreen.spareArray[0] = GameScreen.sprites[i].id;
                GameScreen.spareArray[1] = GameScreen.sprites[i].mapId;
                GameScreen.spareArray[2] = GameScreen.sprites[i].state;
            }
            for (int j = 0; j < GameScreen.scriptTable.length; ++j) {
                Actor.currentRule = GameScreen.scriptTable[j];
                Actor.currentStep = 2;
                final boolean b;
                if (Actor.currentRule[0][0] == GameScreen.actionArgs[0] && Actor.currentRule[0][1] == GameScreen.actionArgs[1] && Actor.currentRule[0][2] == GameScreen.actionArgs[2] && Actor.currentRule[1][0] == GameScreen.spareArray[0] && Actor.currentRule[1][1] == GameScreen.spareArray[1] && Actor.currentRule[1][2] == GameScreen.spareArray[2]) {
                    Actor.matchIndex = j;
                    b = true;
                }
                else {
                    if (j != GameScreen.scriptTable.length || Actor.matchIndex != -1) {
                        continue;
                    }
                    b = false;
                }
                Actor.matched = b;
            }
        }
    }

    /**
     * Command 0 loads scene target, 1 and 2 set a sprite's state, 4 opens dialog target, 5 to 7
     * set mapId, state or animIndex, and 8 adds value to score. Any other command does nothing.
     */
    public static void handleCommand(final int command, final int target, final int value) {
        switch (command) {
            case 0: {
                GameScreen.moveDone = false;
                // The player uses animation 0 in scenes 2 and 3 and animation 1 everywhere else.
                GameScreen.playerSprite.animIndex = (target != 2 && target != 3) ? 1 : 0;
                Actor.cameraX = 24;
                Actor.cameraY = 32;
                // loadScene reads the same table again to place the player, so scene target's file
                // is parsed twice.
                GameScreen.mapEvents = loadItemTable(target);
                loadScene(target);
                // Records the arrival as the action {0, 1, target}, so updateMatch can then find
                // rules keyed on entering this scene.
                GameScreen.actionArgs[0] = command;
                GameScreen.actionArgs[1] = 1;
                GameScreen.actionArgs[2] = target;
                GameScreen.sprites[1].mapId = target;
                GameScreen.refreshPending = true;
                return;
            }
            case 1: {
                GameScreen.sprites[target].state = 1;
                return;
            }
            case 2: {
                GameScreen.sprites[target].state = 2;
                return;
            }
            // For target 0 or 1, the named sprite is updated and sprites[target] is updated as
            // well, so target must be a valid index into sprites.
            case 7: {
                if (target == 0) {
                    GameScreen.playerSprite.animIndex = value;
                }
                else if (target == 1) {
                    GameScreen.modeSprite.animIndex = value;
                }
                GameScreen.sprites[target].animIndex = value;
                return;
            }
            case 6: {
                if (target == 0) {
                    GameScreen.playerSprite.state = value;
                }
                else if (target == 1) {
                    GameScreen.modeSprite.state = value;
                }
                GameScreen.sprites[target].state = value;
                return;
            }
            case 5: {
                if (target == 0) {
                    GameScreen.playerSprite.mapId = value;
                }
                else if (target == 1) {
                    GameScreen.modeSprite.mapId = value;
                }
                GameScreen.sprites[target].mapId = value;
                return;
            }
            case 4: {
                // The cast keeps only the low 32 bits of the millisecond clock.
                Actor.startTime = (int)System.currentTimeMillis();
                loadStrings("/images/dialogs.bin", target);
                Actor.dialogShown = true;
                return;
            }
            case 8: {
                Actor.score += value;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * The file starts with a 16-bit block count. Each block holds a 16-bit id, a line count, a
     * body length in 16-bit words, and then the body. A body line is a 16-bit portrait value, a
     * 16-bit length and that many UTF-16LE chars. The loop keeps reading after a match. When no id
     * matches, portraits, strings and stringCount keep their earlier values.
     */
    private static void loadStrings(final String str, final int dialogId) {
        final DataInputStream dataInputStream = new DataInputStream(str.getClass().getResourceAsStream(str));
        int dialogCount = 0;
        try {
            dialogCount = (dataInputStream.readByte() & 0xFF) << 0;
            dialogCount += (dataInputStream.readByte() & 0xFF) << 8;
        }
        catch (IOException x) {
            x.printStackTrace();
        }
        try {
            for (int i = 0; i < dialogCount; ++i) {
                final int id = ((dataInputStream.readByte() & 0xFF) << 0) + ((dataInputStream.readByte() & 0xFF) << 8);
                if (dialogId == id) {
                    final int lineCount = ((dataInputStream.readByte() & 0xFF) << 0) + ((dataInputStream.readByte() & 0xFF) << 8);
                    // Skips the body word count, which is only needed when a block is skipped.
                    dataInputStream.skipBytes(2);
                    Actor.stringCount = lineCount;
                    Actor.portraits = new int[lineCount];
                    Actor.strings = new char[lineCount][];
                    for (int j = 0; j < lineCount; ++j) {
                        Actor.portraits[j] = (dataInputStream.readByte() & 0xFF) << 0;
                        Actor.portraits[j] += (dataInputStream.readByte() & 0xFF) << 8;
                        final int length = ((dataInputStream.readByte() & 0xFF) << 0) + ((dataInputStream.readByte() & 0xFF) << 8);
                        Actor.strings[j] = new char[length];
                        for (int k = 0; k < length; ++k) {
                            // Each char is two bytes, low byte first; for example, 0x41,0x00 gives
                            // 'A'.
                            Actor.strings[j][k] = (char)(((dataInputStream.readByte() & 0xFF) << 0) + ((dataInputStream.readByte() & 0xFF) << 8));
                        }
                    }
                }
                else {
                    // skip a block belonging to another dialog
                    dataInputStream.skipBytes(2);
                    final int wordCount = ((dataInputStream.readByte() & 0xFF) << 0) + ((dataInputStream.readByte() & 0xFF) << 8);
                    dataInputStream.skipBytes(2 * wordCount);
                }
            }
            dataInputStream.close();
        }
        catch (IOException x2) {
            x2.printStackTrace();
        }
    }

    /**
     * Looks up pair {a, b} at sceneTable[GameScreen.lastMapId][n] and scans scene 7's item table.
     * Type-2 rows whose column 2 equals a add their columns 3 and 4: from slot 0 upward when b is
     * 0, and from slot 5 downward when b is 1. Unused slots stay {0,0}. A pair of {-1,-1} adds
     * nothing. lastMapId must index a non-empty row of sceneTable, and no more than six rows may
     * qualify.
     */
    public static short[][] collectExits(final int n) {
        final short[][] array = new short[6][2];
        final short[] array3 = Actor.sceneTable[GameScreen.lastMapId][n];
        final short[][] loadItemTable = loadItemTable(7);
        int n2 = 0;
        int n3 = 5;
        for (int n4 = 0; n4 < loadItemTable.length; ++n4) {
            if (loadItemTable[n4][0] == 2 && loadItemTable[n4][2] == array3[0] && array3[1] == 0) {
                array[n2][0] = loadItemTable[n4][3];
                array[n2++][1] = loadItemTable[n4][4];
            }
            else if (loadItemTable[n4][0] == 2 && loadItemTable[n4][2] == array3[0] && array3[1] == 1) {
                array[n3][0] = loadItemTable[n4][3];
                array[n3--][1] = loadItemTable[n4][4];
            }
        }
        return array;
    }

    /**
     * Takes the first column i whose first value is above 0, and returns collectExits(i), or all
     * zeros if no column qualifies. For example, n = 6 skips {0,1} and picks i = 2. Rows 0, 4 and
     * 5 are empty, so any n other than 1, 2, 3 or 6 throws. Inside collectExits the row comes from
     * GameScreen.lastMapId, so n here only chooses the column.
     */
    public static short[][] findLinks(final int n) {
        short[][] collectExits = new short[6][2];
        for (int i = 0; i < 7; ++i) {
            if (Actor.sceneTable[n][i][0] > 0) {
                collectExits = collectExits(i);
                break;
            }
        }
        return collectExits;
    }

    /**
     * True once the transition sprite is at least as far from point n as point n + 1 is, which
     * means it has reached or passed the end of that leg. n + 1 must be a valid index into
     * pathPoints.
     */
    public static boolean isNearer(final int n) {
        return scaledDistance(GameScreen.pathPoints[n][0], GameScreen.pathPoints[n][1], GameScreen.transitionSprite.x, GameScreen.transitionSprite.y) >= scaledDistance(GameScreen.pathPoints[n][0], GameScreen.pathPoints[n][1], GameScreen.pathPoints[n + 1][0], GameScreen.pathPoints[n + 1][1]);
    }

    /**
     * Rounds the Euclidean distance to the nearest integer using integers only. For dx = 3 and dy
     * = 4: 25 becomes 2500, whose square root is 50, giving 5. For dx = dy = 1: 200 gives 14,
     * which rounds to 1. The factor of 100 in sqrtScaled overflows int once the squared distance
     * passes about 21 million, which is a distance of about 4634.
     */
    public static int scaledDistance(final int n, final int n2, final int n3, final int n4) {
        final int n5 = n3 - n;
        final int n7 = n4 - n2;
        final int n8 = n5 * n5 + n7 * n7;
        return roundTenths(sqrtScaled(n8));
    }

    // integer square root of n * 100, found by subtracting successive odd numbers
    private static int sqrtScaled(final int n) {
        int n2 = 0;
        int i = n * 100;
        int n3 = 1;
        while (i > 0) {
            i -= n3;
            n3 += 2;
            n2 += (i < 0) ? 0 : 1;
        }
        return n2;
    }

    // divides by ten, rounding halves away from zero
    private static int roundTenths(final int n) {
        // For example, 25 gives 3, -25 gives -3 and 14 gives 1.
        return n / 10 + (Math.abs(n) % 10 < 5 ? 0 : 1) * (n >= 0 ? 1 : -1);
    }

    /**
     * Each row is a hotspot: column 0 is its type, 1 a sprite or target id, 2 a code, and 3 to 6
     * the inclusive rectangle x1, y1, x2, y2, compared against the point cameraX*5, cameraY*5. A
     * row containing the point sets hitFlag, which is never cleared here. A row that does not
     * contain it falls through to the touch-rectangle check. A null table does nothing.
     */
    public static void checkHits(final short[][] shorts) {
        if (shorts != null) {
            for (int i = 0; i < shorts.length; ++i) {
                if (Actor.cameraX * 5 >= shorts[i][3] && Actor.cameraX * 5 <= shorts[i][5] && Actor.cameraY * 5 >= shorts[i][4] && Actor.cameraY * 5 <= shorts[i][6]) {
                    if (shorts[i][0] == 2 && shorts[i][1] != 0 && GameScreen.modeSprite.mapId != 7 && !Actor.dialogShown) {
                        // Widths come from each sprite's current frame, so the overlap test uses
                        // the frame being shown right now.
                        final int currentFrameIndex = GameScreen.currentFrameIndex(GameScreen.playerSprite.frames[GameScreen.playerSprite.animIndex], GameScreen.playerSprite.animStart, true);
                        final int n = GameScreen.playerSprite.frames[GameScreen.playerSprite.animIndex][currentFrameIndex][1][2] - GameScreen.playerSprite.frames[GameScreen.playerSprite.animIndex][currentFrameIndex][1][0];
                        final int currentFrameIndex2 = GameScreen.currentFrameIndex(GameScreen.followerSprite.frames[GameScreen.followerSprite.animIndex], GameScreen.followerSprite.animStart, true);
                        final int n3 = GameScreen.followerSprite.frames[GameScreen.followerSprite.animIndex][currentFrameIndex2][1][2] - GameScreen.followerSprite.frames[GameScreen.followerSprite.animIndex][currentFrameIndex2][1][0];
                        // cursor does not overlap the hero horizontally
                        if ((Actor.cameraX - 1) * 5 + n3 <= GameScreen.playerSprite.x || (Actor.cameraX - 1) * 5 > GameScreen.playerSprite.x + n) {
                            GameScreen.followerSprite.animIndex = 0;
                        }
                    }
                    else if (shorts[i][1] == 1 && shorts[i][2] != 7 && GameScreen.modeSprite.mapId == 7) {
                        if (shorts[i][2] == 6 && (GameScreen.playerSprite.mapId == 25 || GameScreen.playerSprite.mapId == 66)) {
                            GameScreen.followerSprite.animIndex = 0;
                        }
                        if (shorts[i][2] == 3 && (GameScreen.playerSprite.mapId == 5 || GameScreen.playerSprite.mapId == 15 || GameScreen.playerSprite.mapId == 45 || GameScreen.playerSprite.mapId == 53 || GameScreen.playerSprite.mapId == 59 || GameScreen.playerSprite.mapId == 77 || GameScreen.playerSprite.mapId == 75)) {
                            GameScreen.followerSprite.animIndex = 0;
                        }
                        if (shorts[i][2] == 1 && (GameScreen.playerSprite.mapId == 8 || GameScreen.playerSprite.mapId == 19 || GameScreen.playerSprite.mapId == 34 || GameScreen.playerSprite.mapId == 34 || GameScreen.playerSprite.mapId == 51 || GameScreen.playerSprite.mapId == 64 || GameScreen.playerSprite.mapId == 74)) {
                            GameScreen.followerSprite.animIndex = 0;
                        }
                        if (shorts[i][2] == 2 && (GameScreen.playerSprite.mapId == 8 || GameScreen.playerSprite.mapId == 43 || GameScreen.playerSprite.mapId == 52 || GameScreen.playerSprite.mapId == 55 || GameScreen.playerSprite.mapId == 72 || GameScreen.playerSprite.mapId == 75)) {
                            GameScreen.followerSprite.animIndex = 0;
                        }
                    }
                    else if (shorts[i][1] > 2 && (GameScreen.sprites[shorts[i][1]].state == 4 || GameScreen.sprites[shorts[i][1]].state == 3 || GameScreen.sprites[shorts[i][1]].state == 5)) {
                        GameScreen.followerSprite.animIndex = 2;
                    }
                    Actor.hitFlag = true;
                }
                else {
                    // The touch rectangle applies only when touchedSpriteId is nonzero and the
                    // point lies inside it; it is checked again for every row that misses.
                    if (GameScreen.touchedSpriteId == 0 || Actor.cameraX * 5 < GameScreen.touchMinX || Actor.cameraX * 5 > GameScreen.touchMaxX || Actor.cameraY * 5 < GameScreen.touchMinY || Actor.cameraY * 5 > GameScreen.touchMaxY) {
                        continue;
                    }
                    if (GameScreen.sprites[GameScreen.touchedSpriteId].state == 6) {
                        GameScreen.followerSprite.animIndex = 2;
                    }
                    else {
                        if (GameScreen.sprites[GameScreen.touchedSpriteId].state != 0) {
                            continue;
                        }
                        // Zeroing the rectangle leaves only the point 0,0 inside it, so the switch
                        // to animation 3 does not repeat on later rows or calls until the
                        // rectangle is set again.
                        GameScreen.touchMinX = 0;
                        GameScreen.touchMaxX = 0;
                        GameScreen.touchMinY = 0;
                        GameScreen.touchMaxY = 0;
                        GameScreen.followerSprite.animIndex = 3;
                    }
                }
            }
        }
    }

    static {
        // Taken once, when the class is loaded.
        Actor.startMillis = System.currentTimeMillis();
        Actor.mapWalkSpeed = 6;
        Actor.walkSpeed = 1;
        Actor.currentLevel = 0;
        Actor.score = 0;
        // -1 means no rule has matched yet.
        Actor.matchIndex = -1;
        Actor.matched = false;
        sceneTable = new short[][][] { new short[0][], { { -1, -1 }, { -1, -1 }, { 2, 0 }, { 1, 0 }, { -1, -1 }, { -1, -1 }, { 0, 0 } }, { { -1, -1 }, { 2, 1 }, { -1, -1 }, { 5, 1 }, { -1, -1 }, { -1, -1 }, { 4, 1 } }, { { -1, -1 }, { 1, 1 }, { 5, 0 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { 3, 1 } }, new short[0][], new short[0][], { { -1, -1 }, { 0, 1 }, { 4, 0 }, { 3, 0 }, { -1, -1 }, { -1, -1 }, { -1, -1 } } };
        sceneNames = new String[] { "flat_out", "flat_in", "street", "dump_out", "dump_in", "kafe_out", "kafe_in", "karta" };
        // Indexed like sprites: slot i's item image and frames come from entry i, and there are 28
        // entries to match the 28 slots.
        itemNames = new String[] { "gena", "place", "cursor", "diskette", "shura", "phout", "gdown", "jug", "hottabich", "ment", "scullcap", "bin", "jerrican", "rug", "refuse", "petroltank", "cigarette", "computer", "dollars", "laserdisk", "monitor", "fire", "musora", "money", "pan", "local", "conflagration", "headband" };
        // One image name per entry of ingameImages.
        bottomNames = new String[] { "gena", "shura", "ment", "hottabich" };
        Actor.portraits = null;
        Actor.strings = null;
        Actor.stringCount = 0;
    }
}
