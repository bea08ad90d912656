/*
 * Runs a 240x320 MIDP canvas with an intro slideshow (screenState 0), a menu delegated to
 * MenuScreen (1) and the in-game scene (2); paint draws only these three states. A thread started
 * by startThread loops in run(). Each pass turns the key flags set by keyPressed/keyReleased into
 * menu keys or cursor moves with auto-repeat, steps the script rule in Actor.currentRule, then
 * calls repaint and serviceRepaints, pacing passes to about 20 ms. paint reads the same static
 * state (screenState, sprites, mapEvents and many Actor fields) to draw the background, map
 * sprites, bottom panel, dialog, player, walking marker and cursor. Sprite frames are short arrays
 * from loadResourceTable, timed by currentFrameIndex against Actor.startMillis and drawn part by
 * part by drawSprite.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas
  implements Runnable
{
  /**
   * Receives handleKey codes in screen state 1. It is replaced by a fresh MenuScreen whenever play
   * returns to the menu, and set to null when exitFlag is handled.
   */
  public MenuScreen currentScene;
  public static boolean running = false;

  /**
   * 0 is the intro, 1 the menu and 2 the game. paint draws nothing for any other value, and
   * keyPressed drops keys in states 3 to 6 for 1500 ms after keyPressTime.
   */
  public static int screenState = 0;

  /**
   * One flag per player map 4, 74, 20 and 38. paint clears a map's flag the first time the player
   * is in state 1 there, so that extra player draw happens once per map.
   */
  public boolean menuItemFlag4 = true; public boolean menuItemFlag74 = true; public boolean menuItemFlag20 = true; public boolean menuItemFlag38 = true;

  /**
   * A Pressed flag is true while its key is held. A Step counter is set to 1 on a fresh press and
   * advanced by run() on each handled repeat; it is zeroed by resetCounters or by a press of the
   * opposite direction.
   */
  public static boolean upPressed = false; public static boolean downPressed = false; public static boolean leftPressed = false; 
  public static boolean rightPressed = false; public static boolean firePressed = false; public static boolean softRightPressed = false; 
  public static boolean softLeftPressed = false; public static int upStep = 0; public static int downStep = 0; public static int leftStep = 0; 
  public static int rightStep = 0; public static int fireStep = 0; public static int softRightStep = 0; public static int softLeftStep = 0; 
  /**
   * needsRepaint makes run() repaint once and then clear it. refreshPending also forces a full
   * scene redraw and a cursor redraw on the next pass.
   */
  public static boolean needsRepaint = false; public static boolean refreshPending = false;
  /**
   * screenSwitchPending is handled at the top of the next run() pass. flipped selects cursor
   * animation 3 instead of 1.
   */
  public static boolean screenChanged = false; public static boolean screenSwitchPending = false; public static boolean flipped = false;
  public int portraitIndex = 0;
  /**
   * Pen position for the row of bottom-panel sprites. paint resets it to 92,250 before every row
   * and moves it right after each sprite.
   */
  public int drawX = 92; public int drawY = 250;

  /**
   * isMoving is true while the player slides toward moveTargetX. Once moveDone is set, by the end
   * of a slide or by the left soft key, paint stops snapping the player to the map's start event.
   */
  public boolean isMoving = false; public static boolean moveDone = false;

  /**
   * Screen pixels of the slide. Only x is interpolated; y stays at moveStartY.
   */
  public int moveStartX = 0; public int moveStartY = 0; public int moveTargetX = 0; public int moveTargetY = 0;
  /**
   * introTimer counts slides and introImageIndex is the slide paint last loaded. When the two
   * differ, paint loads a new introImage.
   */
  public static Image logoImage; public static Image siteImage; public static Image introImage; public static int introTimer = 0; public static int introImageIndex = 0;

  // first key repeat delay, then the repeat interval (ms)
  public static int[] keyRepeatDelays = {250, 50 };
  /**
   * Each direction records when its last press or repeat was handled. currentTime and
   * lastFrameTime bound one run() pass and are used both for repeat timing and for the 20 ms
   * pacing.
   */
  public static long introStartTime = 0L; public static long upKeyTime = 0L; public static long downKeyTime = 0L; public static long leftKeyTime = 0L;
  public static long rightKeyTime = 0L; public static long keyPressTime = 0L; public static long lastFrameTime = 0L; public static long currentTime = 0L;

  /**
   * One row per map event. Column [1] is a sprite id and [2] a map id; [3],[4] are the top-left
   * pixel and [5],[6] the bottom-right of its hit box. A row with [0] == 2 and [1] == 0 gives the
   * player's start position.
   */
  public static short[][] mapEvents = null;
  /**
   * The bottom-panel sprite chosen by paint, with its 10x10 pixel box (drawX..drawX+9,
   * drawY..drawY+9). The fire handler in run() tests the cursor against this box.
   */
  public static short touchedSpriteId = 0; public static short touchMinX; public static short touchMaxX; public static short touchMinY; public static short touchMaxY;

  /**
   * Rules indexed by Actor.matchIndex. Each rule is a list of steps whose [0] is a command and
   * whose [1] and [3] are passed with it to Actor.handleCommand.
   */
  public static int[][][] scriptTable = null;

  /**
   * Filled by the fire handler with Actor.lastIndex, the target sprite's id and 0. It must already
   * hold at least three slots when fire is pressed in the game.
   */
  public static int[] actionArgs;
  public static int[] spareArray;
  /**
   * The map the player was on before map 7 was opened. Leaving map 7 restores it, and paint uses
   * it to pick the marker's initial facing.
   */
  public static int lastMapId = 0;
  /**
   * Points as [x, y] that transitionSprite walks through on map 7. A walk visits indices 0 to 5.
   */
  public static short[][] pathPoints = null;
  /**
   * targetMapId is the destination of a map-7 walk. activeSpriteId is the event sprite whose
   * script starts once the player's slide ends; values of 2 or less mean none.
   */
  public static int targetMapId = 0; public static int activeSpriteId = 0;

  /**
   * Indexes transitionSprite.frames. It is 0 or 1 for leftward or rightward motion and 2 or 3 for
   * upward or downward motion, as worked out in paint.
   */
  public static int facingDirection = 0;

  /**
   * Index into Actor.strings of the dialog line shown. run() advances it after 5000 ms or on fire,
   * and resets it to 0 after the last line.
   */
  public static int messageIndex = 0;

  public static boolean messageAdvance = false;

  /**
   * followerSprite is the cursor, drawn at Actor.cameraX*5, Actor.cameraY*5. modeSprite.mapId
   * selects the map being shown, and value 7 is the map on which transitionSprite walks.
   */
  public static Actor playerSprite = null; public static Actor followerSprite = null; public static Actor modeSprite = null;
  public static Actor transitionSprite = null;
  /**
   * Indexed by sprite id, which must match the ids used in mapEvents. Ids 3 to 27 make up the
   * bottom-panel row, and entry 17 has its animation switched by map.
   */
  public static Actor[] sprites;
  /**
   * Records read from the record store, or null when there is none. The intro sends the player to
   * menu screen 0 when null and to screen 1 otherwise.
   */
  public static byte[][] savedData = null;

  public static boolean exitFlag = false;

  public GameScreen()
  {
    // Cleared before anything loads so that a previous exit request does not carry into this
    // instance.
    exitFlag = false;
    screenSwitchPending = false;
    try {
      // A failed load leaves the image null. paint then skips the slide, and the state-1 branch
      // still releases the other image.
      logoImage = Image.createImage("/images/menu/logo.png");
      siteImage = Image.createImage("/images/menu/seclub.org");
    } catch (Exception ignored) {
    }
    // Loaded here so that savedData is known before the intro chooses a menu screen.
    loadRecordStore();
    try {
      // Three font images named by Main.fontNames. An exception leaves that entry and every later
      // one null, and paint draws dialog text only while Main.images[0] exists.
      Main.images = new Image[3];

      for (int i = 0; i < 3; i++)
        Main.images[i] = 
          Image.createImage('/' + "images" + '/' + Main.fontNames[i] + ".png");
    }
    catch (Exception ignored)
    {
    }
    resetCounters();
    this.currentScene = new MenuScreen();
  }

  public static void loadRecordStore() {
    try {
      // The false argument opens only an existing store. When there is no store the exception is
      // swallowed and savedData keeps its previous value.
      RecordStoreManager.recordStore = RecordStore.openRecordStore("Pro_Mob_1.0", false);
      // The store is read only when it holds records, so an empty store also leaves savedData
      // unchanged.
      if (RecordStoreManager.recordStore.getNumRecords() > 0) savedData = RecordStoreManager.loadRecords();
      RecordStoreManager.recordStore.closeRecordStore();
    }
    catch (Exception ignored)
    {
    }
  }

  public final void startThread()
  {
    // Must be set before the thread starts, because run() exits as soon as this flag is false.
    running = true;
    new Thread(this).start();
  }

  public static void resetCounters() {
    // Clears every held flag and step counter, so a key held across a screen change neither
    // repeats nor fires in the new screen.
    upPressed = false;
    downPressed = false;
    leftPressed = false;
    rightPressed = false;
    firePressed = false;
    softRightPressed = false;
    softLeftPressed = false;
    upStep = 0;
    downStep = 0;
    leftStep = 0;
    rightStep = 0;
    fireStep = 0;
    softRightStep = 0;
    softLeftStep = 0;
  }

  public final void paint(Graphics graphics)
  {
    // drawSprite leaves a part-sized clip behind, so each paint starts with the full screen.
    graphics.setClip(0, 0, 240, 320);

    if (screenState != 0)
    {
      if ((screenState != 1) && (screenState != 2))
        return;
    }
    int j;
    short[][][] spriteArr;
    if (screenState == 0)
    {
      // introTimer 1 selects logoImage; any other value selects siteImage. run() nulls introImage
      // on every intro pass, so this branch runs again each frame.
      if ((introImageIndex != introTimer) || (introImage == null)) {
        try {
          introImageIndex = introTimer;
          if (introImageIndex != 1)
            introImage = siteImage;
          else
            introImage = logoImage;
        } catch (Exception e) {
          System.err.println("intro");
        }
        System.gc();
      }

      if (introImage != null)
        graphics.drawImage(introImage, 0, 0, 20);
    }

    // The first menu frame drops both intro images so their memory can be reclaimed.
    if (screenState == 1) {
      if ((logoImage != null) || (siteImage != null)) {
        logoImage = null;
        siteImage = null;
        System.gc();
      }

      this.currentScene.paint(graphics);
    }
    else if (screenState == 2)
    {
      // Map 6 switches sprite 17 to animation 1 and puts the player in state 0, which turns off
      // the player logic below. Map 1 switches sprite 17 back to animation 0.
      if (modeSprite.mapId == 6) {
        sprites[17].animIndex  =  1;
        playerSprite.state  =  0;
      }
      if (modeSprite.mapId == 1) {
        sprites[17].animIndex  =  0;
      }


      // Full redraw: background, then map-event sprites, then the bottom panel. It ends by setting
      // hitFlag so the cursor is drawn over the result in this same paint.
      if (Actor.redrawScene)
      {
        Actor.redrawScene = false;

        System.gc();

        if ((!Actor.active) && (modeSprite.mapId == 7))
        {
          // Opening map 7 with no walk running faces the marker up (2) after maps 1 or 2 and down
          // (3) after any other map.
          facingDirection = ((lastMapId == 1) || (lastMapId == 2) ? 2 : 3);
        }

        if (Actor.loadedScene != null) {
          graphics.drawImage(Actor.loadedScene, 0, 0, 20);
        }

        for (j = 0; j < mapEvents.length; j++) {
          // An event is drawn only when its sprite id is 3, 4 or above 5, the sprite is in state
          // 1, 3, 4, 5 or 8, its own id equals the event's id, and it is on the event's map.
          if ((mapEvents[j][1] <= 2) || (mapEvents[j][1] == 5) || ((sprites[mapEvents[j][1]].state != 1) && (sprites[mapEvents[j][1]].state != 3) && (sprites[mapEvents[j][1]].state != 5) && (sprites[mapEvents[j][1]].state != 4) && (sprites[mapEvents[j][1]].state != 8)) || (sprites[mapEvents[j][1]].id != mapEvents[j][1]) || (sprites[mapEvents[j][1]].mapId != mapEvents[j][2])) {
            continue;
          }
          spriteArr = sprites[mapEvents[j][1]].frames[sprites[mapEvents[j][1]].animIndex];
          int frame = 0;
          frame = currentFrameIndex(spriteArr, sprites[mapEvents[j][1]].animStart, true);

          drawSprite(sprites[mapEvents[j][1]].image, mapEvents[j][3], mapEvents[j][4], graphics, sprites[mapEvents[j][1]].frames[sprites[mapEvents[j][1]].animIndex][frame]);
        }

        if (modeSprite.mapId != 7) {
          if (Actor.bottomImage != null) {
            // The panel is placed directly under the background image, so it starts at
            // loadedScene's height.
            graphics.setClip(0, Actor.loadedScene.getHeight(), Actor.bottomImage.getWidth(), Actor.bottomImage.getHeight());

            graphics.drawImage(Actor.bottomImage, 0, Actor.loadedScene.getHeight(), 20);
          }

          drawX = 92;
          drawY = 250;
          // While a dialog is open the row is not drawn and touchedSpriteId is not updated.
          if (!Actor.dialogShown)
            for (byte index = 3; index < 28; index = (byte)(index + 1)) {
              // A state-2 sprite is taken every time it is seen and turned into state 7. A state-6
              // sprite is taken only while nothing has been chosen yet, so the first state-6
              // sprite wins unless a state-2 sprite follows.
              if ((sprites[index].state == 2) || ((touchedSpriteId == 0) && (sprites[index].state == 6))) {
                touchedSpriteId = (short)index;
                touchMinX = (short)drawX;
                touchMaxX = (short)(drawX + 9);
                touchMinY = (short)drawY;
                touchMaxY = (short)(drawY + 9);

                if (sprites[index].state == 2)
                  sprites[index].state = 7;
              }

              if ((sprites[index].state != 7) && (sprites[index].state != 6))
                continue;
              spriteArr = sprites[index].frames[sprites[index].animIndex];
              int frame = 0;
              frame = currentFrameIndex(spriteArr, sprites[index].animStart, true);

              drawSprite(sprites[index].image, drawX, drawY, graphics, sprites[index].frames[sprites[index].animIndex][frame]);

              // The pen moves by the width of the frame's first part plus 3. For a part spanning 0
              // to 20 the next sprite starts 23 pixels further right.
              drawX += sprites[index].frames[sprites[index].animIndex][frame][1][2] - sprites[index].frames[sprites[index].animIndex][frame][1][0] + 3;
            }
        }

        Actor.hitFlag = true;
      }

      if (Actor.dialogShown) {
        if (Main.images[0] != null)
        {
          // The text goes at 77,247 and the portrait at 22,250. portraitIndex picks an entry of
          // Actor.portraits, which in turn indexes Actor.ingameImages.
          Main.drawText(new String(Actor.strings[messageIndex]), 77, 247, graphics, 0);

          if (Actor.ingameImages[Actor.portraits[portraitIndex]] != null) {
            try {
              if ((Actor.portraits[portraitIndex] != 1) && (Actor.portraits[portraitIndex] != 2))
                Main.portraitX = 22;
              else
                Main.portraitX = 22;

              graphics.drawImage(Actor.ingameImages[Actor.portraits[portraitIndex]], Main.portraitX, 250, 20);
            }
            catch (Exception e) {
              System.out.println("portrait");
            }
          }

          System.gc();
        }

        Actor.hitFlag = true;
        // run() sets redrawScene again on every dialog pass, so each dialog frame repaints the
        // scene before drawing the text over it.
        Actor.redrawScene = false;
      } else {
        // The right soft-key label is always drawn. The left one appears on normal maps unless the
        // player is on map 82, and on map 7 only while no walk is running.
        Main.drawText("МЕНЮ", 200, 305, graphics, 0);

        if (modeSprite.mapId != 7) {
          if (playerSprite.mapId != 82)
            Main.drawText("КАРТА", 5, 305, graphics, 0);
        }
        else if (!Actor.active) {
          Main.drawText("НАЗАД", 5, 305, graphics, 0);
        }
      }

      if (((playerSprite.mapId == 4) && (menuItemFlag4)) || ((playerSprite.mapId == 74) && (menuItemFlag74)) || ((playerSprite.mapId == 20) && (menuItemFlag20)) || ((playerSprite.mapId == 38) && (menuItemFlag38)))
      {
        // These four maps draw the player once in animation 0 the first time state 1 is seen
        // there. The cleared flag keeps the draw from repeating.
        if (playerSprite.state == 1)
        {
          if (playerSprite.mapId == 4) {
            menuItemFlag4 = false;
          }

          if (playerSprite.mapId == 74) {
            menuItemFlag74 = false;
          }

          if (playerSprite.mapId == 20) {
            menuItemFlag20 = false;
          }

          if (playerSprite.mapId == 38) {
            menuItemFlag38 = false;
          }

          playerSprite.animIndex  =  0;

          spriteArr = playerSprite.frames[playerSprite.animIndex];

          j = 0;

          j = currentFrameIndex(spriteArr, playerSprite.animStart, true);

          drawSprite(playerSprite.image, playerSprite.x, playerSprite.y, graphics, playerSprite.frames[playerSprite.animIndex][j]);

          spriteArr = followerSprite.frames[followerSprite.animIndex];

          j = 0;
          j = currentFrameIndex(spriteArr, followerSprite.animStart, true);

          System.gc();
        }
      }

      // Player movement and drawing run only once Actor.loaded is set, off map 7, and when the
      // player's map is not 0.
      if ((Actor.loaded) && (modeSprite.mapId != 7) && (playerSprite.mapId != 0)) {
        j = 0;

        if (playerSprite.state == 1) {
          // Until the first slide finishes, the player is placed at the last type-2 event for
          // sprite 0 on every frame.
          if (!moveDone)
          {
            for (j = 0; j < mapEvents.length; j++) {
              if ((mapEvents[j][0] != 2) || (mapEvents[j][1] != 0))
                continue;
              playerSprite.x = mapEvents[j][3];
              playerSprite.y = mapEvents[j][4];
            }

          }

          if (isMoving) {
            long elapsed = System.currentTimeMillis() - Actor.startMillis;

            int distance = 0;

            distance = Actor.scaledDistance(this.moveStartX, this.moveStartY, this.moveTargetX, this.moveTargetY);

            // Position is start + (target - start) * progress / distance, with progress =
            // walkSpeed * elapsed ms / 8. For example, walkSpeed 2 and 400 ms give 100; with
            // distance 200, start 10 and target 110 the player is at x = 60.
            int progress = Actor.walkSpeed * ((int)elapsed - playerSprite.animStart) / 8;

            playerSprite.x = (this.moveStartX + (this.moveTargetX - this.moveStartX) * progress / distance);
            playerSprite.y = this.moveStartY;

            spriteArr = playerSprite.frames[playerSprite.animIndex];

            j = 0;
            j = currentFrameIndex(spriteArr, playerSprite.animStart, true);

            drawSprite(playerSprite.image, playerSprite.x, playerSprite.y, graphics, playerSprite.frames[playerSprite.animIndex][j]);

            int spriteWidth = playerSprite.frames[playerSprite.animIndex][j][1][2] - playerSprite.frames[playerSprite.animIndex][j][1][0];

            spriteArr = followerSprite.frames[followerSprite.animIndex];

            j = 0;

            j = currentFrameIndex(spriteArr, followerSprite.animStart, true);

            // Animation 0 moves right and stops once the right edge passes the target. Animation 1
            // moves left and stops once the left edge passes it. Either way moveDone is set, which
            // ends the start-position snapping.
            if ((playerSprite.animIndex == 0) && (playerSprite.x + spriteWidth > this.moveTargetX)) {
              isMoving = false;
              moveDone = true;
            }
            else if ((playerSprite.animIndex == 1) && (playerSprite.x < this.moveTargetX)) {
              isMoving = false;
              moveDone = true;
            }

          }
        }
        else {
          // Leaving state 1 cancels any slide in progress.
          isMoving = false;
        }


        if (!isMoving)
        {
          if (playerSprite.state == 1) {
            // Restarting animStart at the current time on every idle frame makes elapsed 0, which
            // holds the standing player on its first frame.
            playerSprite.animStart = ((int)(System.currentTimeMillis() - Actor.startMillis));

            spriteArr = playerSprite.frames[playerSprite.animIndex];

            j = 0;

            j = currentFrameIndex(spriteArr, playerSprite.animStart, true);

            drawSprite(playerSprite.image, playerSprite.x, playerSprite.y, graphics, playerSprite.frames[playerSprite.animIndex][j]);
          }

          // A target chosen by fire starts its script only after the slide ends. The match is
          // tried only when no rule is running, and activeSpriteId is cleared whether or not a
          // rule matched.
          if ((activeSpriteId > 2) && ((sprites[activeSpriteId].state == 4) || (sprites[activeSpriteId].state == 3) || (sprites[activeSpriteId].state == 5) || (sprites[activeSpriteId].state == 6) || (sprites[activeSpriteId].state == 8)))
          {
            if (!Actor.ready) {
              Actor.currentStep  =  0;

              Actor.updateMatch();

              if (Actor.matched) {
                Actor.currentRule = scriptTable[Actor.matchIndex];
                Actor.ready = true;
              }
            }

            activeSpriteId = 0;
          }
        }

      }

      if ((Actor.loaded) && (modeSprite.mapId == 7)) {
        // j is the width of the first part of frame 0, and the marker is drawn that many pixels
        // above its point.
        j = transitionSprite.frames[facingDirection][0][1][2] - transitionSprite.frames[facingDirection][0][1][0];

        drawSprite(transitionSprite.image, transitionSprite.x, transitionSprite.y - j, graphics, transitionSprite.frames[facingDirection][0]);
      }

      if (Actor.active) {
        int distance = 0;
        int progress = 0;

        // Level 0 places the marker on pathPoints[0], starts its clock and moves to the first
        // segment. Level n then walks from point n-1 to point n.
        if (Actor.currentLevel == 0) {
          transitionSprite.animStart = ((int)(System.currentTimeMillis() - Actor.startMillis));

          transitionSprite.x = pathPoints[Actor.currentLevel][0];
          transitionSprite.y = pathPoints[Actor.currentLevel][1];

          Actor.currentLevel++;
        }

        if (Actor.currentLevel < 6)
        {
          // Clips to the marker's previous rectangle and redraws the background there, erasing the
          // old marker before it is drawn at its new place.
          graphics.setClip(0, 0, 240, 320);
          graphics.clipRect(transitionSprite.x, transitionSprite.y, transitionSprite.image.getWidth(), transitionSprite.image.getHeight());
          graphics.drawImage(Actor.loadedScene, 0, 0, 20);

          // When Actor.isNearer reports the marker close enough to the segment's start point, the
          // clock restarts and the next point becomes the target. Otherwise the position is
          // interpolated below.
          if (Actor.isNearer(Actor.currentLevel - 1)) {
            transitionSprite.animStart = ((int)(System.currentTimeMillis() - Actor.startMillis));
            Actor.currentLevel++;
          }
          else if (!Actor.isNearer(Actor.currentLevel - 1)) {
            long elapsed = System.currentTimeMillis() - Actor.startMillis;

            distance = Actor.scaledDistance(pathPoints[(Actor.currentLevel - 1)][0], pathPoints[(Actor.currentLevel - 1)][1], pathPoints[Actor.currentLevel][0], pathPoints[Actor.currentLevel][1]);

            // progress = mapWalkSpeed * elapsed ms / 50, scaled by the segment's
            // Actor.scaledDistance in the same way as the player slide.
            progress = Actor.mapWalkSpeed * ((int)elapsed - transitionSprite.animStart) / 50;

            transitionSprite.x = (pathPoints[(Actor.currentLevel - 1)][0] + (pathPoints[Actor.currentLevel][0] - pathPoints[(Actor.currentLevel - 1)][0]) * progress / distance);

            transitionSprite.y = (pathPoints[(Actor.currentLevel - 1)][1] + (pathPoints[Actor.currentLevel][1] - pathPoints[(Actor.currentLevel - 1)][1]) * progress / distance);

            // The larger axis decides the facing, and ties go to the horizontal pair. For example,
            // dx -3 and dy 5 give 3, while dx -5 and dy 5 give 0.
            if (Math.abs(pathPoints[Actor.currentLevel][0] - pathPoints[(Actor.currentLevel - 1)][0]) < Math.abs(pathPoints[Actor.currentLevel][1] - pathPoints[(Actor.currentLevel - 1)][1]))
            {
              if (pathPoints[Actor.currentLevel][1] - pathPoints[(Actor.currentLevel - 1)][1] <= 0) {
                facingDirection = 2;
              }
              else if (pathPoints[Actor.currentLevel][1] - pathPoints[(Actor.currentLevel - 1)][1] > 0) {
                facingDirection = 3;
              }
            }
            else if (Math.abs(pathPoints[Actor.currentLevel][0] - pathPoints[(Actor.currentLevel - 1)][0]) >= Math.abs(pathPoints[Actor.currentLevel][1] - pathPoints[(Actor.currentLevel - 1)][1]))
            {
              if (pathPoints[Actor.currentLevel][0] - pathPoints[(Actor.currentLevel - 1)][0] <= 0) {
                facingDirection = 0;
              }
              else if (pathPoints[Actor.currentLevel][0] - pathPoints[(Actor.currentLevel - 1)][0] > 0) {
                facingDirection = 1;
              }
            }

          }

          j = 0;
          j = currentFrameIndex(transitionSprite.frames[facingDirection], transitionSprite.animStart, true);

          int frameOffset = transitionSprite.frames[facingDirection][j][1][2] - transitionSprite.frames[facingDirection][j][1][0];

          drawSprite(transitionSprite.image, transitionSprite.x, transitionSprite.y - frameOffset, graphics, transitionSprite.frames[facingDirection][j]);
        }
        else if (Actor.currentLevel >= 6)
        {
          // At level 6 the walk ends. The view switches to targetMapId, which is loaded through
          // handleCommand(0, map, 0), and the map's script is matched if no rule is running.
          Actor.currentLevel = 0;
          Actor.active = false;
          modeSprite.mapId = targetMapId;
          Actor.handleCommand(0, targetMapId, 0);
          if (!Actor.ready) {
            Actor.currentStep  =  0;
            Actor.updateMatch();
            if (Actor.matched) {
              Actor.currentRule = scriptTable[Actor.matchIndex];
              Actor.ready = true;
            }
          }
          refreshPending = true;
        }
      }
      if ((Actor.hitFlag) && (followerSprite.image != null)) {
        graphics.setClip(followerSprite.x, followerSprite.y, followerSprite.width, followerSprite.height);
        // The animation is set before Actor.checkHits(mapEvents) runs. The fire handler in run()
        // later tests this same field for animations 0 or 2.
        if (!flipped)
          followerSprite.animIndex  =  1;
        else {
          followerSprite.animIndex  =  3;
        }
        Actor.checkHits(mapEvents);

        spriteArr = followerSprite.frames[followerSprite.animIndex];

        j = 0;
        j = currentFrameIndex(spriteArr, followerSprite.animStart, true);

        // The camera counts in 5-pixel cells, so cell (10, 20) draws the cursor at pixel (50,
        // 100).
        drawSprite(followerSprite.image, Actor.cameraX * 5, Actor.cameraY * 5, graphics, followerSprite.frames[followerSprite.animIndex][j]);


        graphics.setClip(0, 0, 240, 320);

        // The next paint then begins with a full scene redraw, which erases this cursor before it
        // is drawn again.
        Actor.redrawScene = true;

        Actor.hitFlag = false;
      }
    }
  }

  public final void run() {
    // A scratch frame index used only by the fire handler's width measurements.
    int frameIndex = 0;
    lastFrameTime = System.currentTimeMillis();
    while (running)
    {
      // Repeat timing in this pass uses the time the previous pass ended.
      currentTime = lastFrameTime;

      if (screenSwitchPending) {
        screenSwitchPending = false;

        // exitFlag drops the scene without a new menu. Otherwise MenuScreen.saveAndExit runs and
        // the menu opens on screen 1 with clean key state.
        if (exitFlag)
        {
          this.currentScene = null;

          System.gc();
        } else {
          this.currentScene = new MenuScreen();
          MenuScreen.saveAndExit();

          MenuScreen.screen = 1;

          resetCounters();

          screenState = 1;

          screenChanged = true;
        }
      }

      int value = 0;

      if (screenState == 0) {
        introImage = null;
        System.gc();

        // The menu opens on screen 0 when nothing was loaded from the record store and on screen 1
        // when a save exists.
        if (savedData == null) {
          MenuScreen.screen = 0;
        }
        else if (savedData != null) {
          MenuScreen.screen = 1;
        }

        resetCounters();

        // Slides advance only once introImageIndex is above 0. After that, every pass more than
        // 3000 ms after introStartTime moves introTimer on, and past 2 the menu (state 1) takes
        // over.
        if (introImageIndex > 0)
        {
          if (introStartTime == 0L) {
            introStartTime = System.currentTimeMillis();
          }

          value = 3000;
          if (value < currentTime - introStartTime) {
            introStartTime = System.currentTimeMillis();

            introTimer++;

            if (introTimer > 2) {
              introImage = null;

              System.gc();
              screenState = 1;

              resetCounters();
            }
          }
        }

        needsRepaint = true;
      }

      if (screenState == 1)
      {
        // Fires when the key is held without its opposite, or when a tap is still at step 1. A
        // press at t=0 fires at step 1; the next fires after more than 250 ms (step 2) and later
        // ones after more than 50 ms each. A tap shorter than one pass still registers through
        // step 1.
        if ((((leftPressed) && (!rightPressed)) || ((leftStep == 1) && (rightStep == 0))) && ((keyRepeatDelays[0] < currentTime - leftKeyTime) && (leftStep == 2) || (keyRepeatDelays[1] < currentTime - leftKeyTime) && (leftStep > 2) || leftStep == 1))
        {
          if (leftStep == 1) {
            leftKeyTime = currentTime;
          }
          // Menu key codes: left flag 0, right 1, up 2, down 3, fire 4, left soft key 5, right
          // soft key 6.
          this.currentScene.handleKey(0);

          needsRepaint = true;

          leftStep++;
          leftKeyTime = currentTime;
        }

        if ((((rightPressed) && (!leftPressed)) || ((rightStep == 1) && (leftStep == 0))) && ((keyRepeatDelays[0] < currentTime - rightKeyTime) && (rightStep == 2) || (keyRepeatDelays[1] < currentTime - rightKeyTime) && (rightStep > 2) || rightStep == 1))
        {
          if (rightStep == 1) {
            rightKeyTime = currentTime;
          }
          this.currentScene.handleKey(1);

          needsRepaint = true;

          rightStep++;
          rightKeyTime = currentTime;
        }

        if ((((upPressed) && (!downPressed)) || ((upStep == 1) && (downStep == 0))) && ((keyRepeatDelays[0] < currentTime - upKeyTime) && (upStep == 2) || (keyRepeatDelays[1] < currentTime - upKeyTime) && (upStep > 2) || upStep == 1))
        {
          if (upStep == 1) {
            upKeyTime = currentTime;
          }
          this.currentScene.handleKey(2);

          needsRepaint = true;

          upStep++;
          upKeyTime = currentTime;
        }

        if ((((downPressed) && (!upPressed)) || ((downStep == 1) && (upStep == 0))) && ((keyRepeatDelays[0] < currentTime - downKeyTime) && (downStep == 2) || (keyRepeatDelays[1] < currentTime - downKeyTime) && (downStep > 2) || downStep == 1))
        {
          if (downStep == 1) {
            downKeyTime = currentTime;
          }
          this.currentScene.handleKey(3);

          needsRepaint = true;

          downStep++;
          downKeyTime = currentTime;
        }

        if ((softLeftPressed) || (softLeftStep == 1))
        {
          this.currentScene.handleKey(5);

          needsRepaint = true;

          softLeftPressed = false;
          softLeftStep = 0;
        }

        // The right soft key takes priority over fire in the same pass. Both press flags are
        // cleared, so a held key acts once rather than repeating.
        if ((softRightPressed) || (softRightStep == 1) || (firePressed) || (fireStep == 1))
        {
          if ((softRightPressed) || (softRightStep == 1)) {
            this.currentScene.handleKey(6);
          }
          else if ((firePressed) || (fireStep == 1)) {
            this.currentScene.handleKey(4);
          }

          needsRepaint = true;

          softRightPressed = false;
          softRightStep = 0;
          firePressed = false;
          fireStep = 0;
        }
      }
      else if (screenState == 2)
      {
        // Set on every game pass, so the scene is repainted every pass through the final repaint
        // test.
        Actor.hitFlag = true;

        if ((((leftPressed) && (!rightPressed)) || ((leftStep == 1) && (rightStep == 0))) && ((keyRepeatDelays[0] < currentTime - leftKeyTime) && (leftStep == 2) || (keyRepeatDelays[1] < currentTime - leftKeyTime) && (leftStep > 2) || leftStep == 1))
        {
          if (leftStep == 1) {
            leftKeyTime = currentTime;
          }
          // The left and right flags move the cursor vertically through cameraY 0 to 62, which is
          // pixel rows 0 to 310.
          if (Actor.cameraY - 1 >= 0) {
            Actor.cameraY--;

            needsRepaint = true;
          }
          leftStep++;
          leftKeyTime = currentTime;
        }

        if ((((rightPressed) && (!leftPressed)) || ((rightStep == 1) && (leftStep == 0))) && ((keyRepeatDelays[0] < currentTime - rightKeyTime) && (rightStep == 2) || (keyRepeatDelays[1] < currentTime - rightKeyTime) && (rightStep > 2) || rightStep == 1))
        {
          Actor.hitFlag = true;
          if (rightStep == 1) {
            rightKeyTime = currentTime;
          }
          if (Actor.cameraY - 1 < 61) {
            Actor.cameraY++;

            needsRepaint = true;
          }
          rightStep++;
          rightKeyTime = currentTime;
        }

        if ((((upPressed) && (!downPressed)) || ((upStep == 1) && (downStep == 0))) && ((keyRepeatDelays[0] < currentTime - upKeyTime) && (upStep == 2) || (keyRepeatDelays[1] < currentTime - upKeyTime) && (upStep > 2) || upStep == 1))
        {
          Actor.hitFlag = true;
          if (upStep == 1) {
            upKeyTime = currentTime;
          }
          // The up and down flags move the cursor horizontally through cameraX 0 to 46, which is
          // pixel columns 0 to 230.
          if (Actor.cameraX - 1 >= 0) {
            Actor.cameraX--;

            needsRepaint = true;
          }
          upStep++;
          upKeyTime = currentTime;
        }

        if ((((downPressed) && (!upPressed)) || ((downStep == 1) && (upStep == 0))) && ((keyRepeatDelays[0] < currentTime - downKeyTime) && (downStep == 2) || (keyRepeatDelays[1] < currentTime - downKeyTime) && (downStep > 2) || downStep == 1))
        {
          Actor.hitFlag = true;
          if (downStep == 1) {
            downKeyTime = currentTime;
          }
          if (Actor.cameraX - 1 < 45) {
            Actor.cameraX++;

            needsRepaint = true;
          }
          downStep++;
          downKeyTime = currentTime;
        }

        if ((softLeftPressed) || (softLeftStep == 1))
        {
          Actor.hitFlag = true;

          // The left soft key always ends a slide. moveDone also stops the start-position snapping
          // in paint.
          isMoving = false;
          moveDone = true;

          if ((Actor.dialogShown) || (modeSprite.mapId == 7) || (playerSprite.mapId == 82))
          {
            // With a dialog open, on map 7 or with the player on map 82, the key does something
            // only on map 7 with no walk running, where it returns to lastMapId.
            if ((!Actor.active) && (modeSprite.mapId == 7)) {
              if (modeSprite.mapId != 7) {
                lastMapId = modeSprite.mapId;
                modeSprite.mapId = 7;
              }
              else {
                Actor.currentLevel = 0;
                Actor.active = false;
                modeSprite.mapId = lastMapId;
              }

              Actor.lastIndex = 0;

              Actor.handleCommand(Actor.lastIndex, modeSprite.mapId, 0);

              refreshPending = true;
            }
          }
          else {
            // From a normal map it opens map 7 with the marker on the first point returned by
            // Actor.findLinks for the current map. On map 7 it cancels the walk and returns.
            if (modeSprite.mapId != 7) {
              lastMapId = modeSprite.mapId;

              pathPoints = Actor.findLinks(lastMapId);

              transitionSprite.x = pathPoints[0][0];
              transitionSprite.y = pathPoints[0][1];
              modeSprite.mapId = 7;
            }
            else {
              Actor.currentLevel = 0;
              Actor.active = false;
              modeSprite.mapId = lastMapId;
            }

            Actor.lastIndex = 0;

            Actor.handleCommand(Actor.lastIndex, modeSprite.mapId, 0);

            refreshPending = true;
          }

          softLeftPressed = false;
          softLeftStep = 0;
        }

        if ((softRightPressed) || (softRightStep == 1))
        {
          if (!Actor.dialogShown) {
            exitFlag = false;
            // Handled at the top of the next pass, which saves through MenuScreen.saveAndExit and
            // returns to the menu. The key is ignored while a dialog is open.
            screenSwitchPending = true;
          }

          softRightPressed = false;
          softRightStep = 0;
        }

        if ((firePressed) || (fireStep == 1))
        {
          Actor.hitFlag = true;

          // On map 82, fire deletes the whole record store, releases the level tables and reopens
          // the menu on screen 0 with fresh key state.
          if (playerSprite.mapId == 82) {
            this.currentScene = new MenuScreen();
            try
            {
              RecordStore.deleteRecordStore("Pro_Mob_1.0");
            } catch (Exception ignored) {
            }
            clearLevelData();
            MenuScreen.screen = 0;

            resetCounters();

            this.currentScene = new MenuScreen();
            screenState = 1;

            screenChanged = true;
          }

          // Click-to-walk applies when the cursor shows animation 0 or 2, the view is not map 7,
          // the cursor lies above the background's bottom and the player is in state 1.
          if (((followerSprite.animIndex == 0) || (followerSprite.animIndex == 2)) && (modeSprite.mapId != 7) && (Actor.cameraY < Actor.loadedScene.getHeight() / 5) && (playerSprite.state == 1)) {
            frameIndex = currentFrameIndex(playerSprite.frames[playerSprite.animIndex], playerSprite.animStart, true);

            int playerWidth = playerSprite.frames[playerSprite.animIndex][frameIndex][1][2] - playerSprite.frames[playerSprite.animIndex][frameIndex][1][0];

            frameIndex = currentFrameIndex(followerSprite.frames[followerSprite.animIndex], followerSprite.animStart, true);

            int followerWidth = followerSprite.frames[followerSprite.animIndex][frameIndex][1][2] - followerSprite.frames[followerSprite.animIndex][frameIndex][1][0];

            // A slide starts only when cursor column (cameraX-1)*5 lies outside the player's span.
            // With the player at x 100, width 20 and cameraX 30, 145 > 120, so it walks right
            // toward 145.
            if (((Actor.cameraX - 1) * 5 + followerWidth < playerSprite.x) || ((Actor.cameraX - 1) * 5 > playerSprite.x + playerWidth))
            {
              if ((Actor.cameraX - 1) * 5 > playerSprite.x + playerWidth) {
                playerSprite.animIndex  =  0;
                this.moveTargetX = ((Actor.cameraX - 1) * 5);
                this.moveTargetY = (Actor.cameraY * 5);
                moveStartX = playerSprite.x;
              }
              else if ((Actor.cameraX - 1) * 5 + followerWidth < playerSprite.x) {
                playerSprite.animIndex  =  1;
                this.moveTargetX = ((Actor.cameraX - 1) * 5 + followerWidth);
                this.moveTargetY = (Actor.cameraY * 5);
                moveStartX = (playerSprite.x + playerWidth);
              }

              // The slide begins from the player's current top-left, whichever direction was
              // chosen.
              this.moveStartX = playerSprite.x;
              this.moveStartY = playerSprite.y;

              playerSprite.animStart = ((int)(System.currentTimeMillis() - Actor.startMillis));
              isMoving = true;
            }
          }

          // While a dialog is open, fire only asks run() to move to the next line.
          if (Actor.dialogShown) {
            messageAdvance = true;
          } else if (mapEvents != null)
          {
            for (int index = 0; index < mapEvents.length; index++) {
              // Considers only events whose box [3]..[5] by [4]..[6] contains the cursor pixel.
              if ((Actor.cameraX * 5 < mapEvents[index][3]) || (Actor.cameraX * 5 > mapEvents[index][5]) || (Actor.cameraY * 5 < mapEvents[index][4]) || (Actor.cameraY * 5 > mapEvents[index][6])) continue;
              // Interactive states map to script selectors: 3 to 1, 4 to 11, 5 to 2 and 8 to 3.
              // The selector, sprite id and 0 go into actionArgs, and the sprite waits in
              // activeSpriteId until the slide ends.
              if ((sprites[mapEvents[index][1]].state == 4) || (sprites[mapEvents[index][1]].state == 3) || (sprites[mapEvents[index][1]].state == 5) || (sprites[mapEvents[index][1]].state == 8))
              {
                flipped = false;

                if (sprites[mapEvents[index][1]].state == 3) {
                  Actor.lastIndex = 1;
                }
                if (sprites[mapEvents[index][1]].state == 4) {
                  Actor.lastIndex = 11;
                }
                if (sprites[mapEvents[index][1]].state == 5) {
                  Actor.lastIndex = 2;
                }
                if (sprites[mapEvents[index][1]].state == 8) {
                  Actor.lastIndex = 3;
                }
                actionArgs[0] = Actor.lastIndex;

                actionArgs[1] = sprites[mapEvents[index][1]].id;
                actionArgs[2] = 0;

                activeSpriteId = mapEvents[index][1];

                if (!Actor.dialogShown) {
                  Actor.loaded = true;
                }
              }
              else if ((mapEvents[index][1] == 1) && (followerSprite.animIndex == 0) && (mapEvents[index][2] != modeSprite.mapId)) {
                if (playerSprite.mapId != 82) {
                  pathPoints = Actor.collectExits(mapEvents[index][2]);
                }

                targetMapId = mapEvents[index][2];

                if ((modeSprite.mapId == 7) && (targetMapId != lastMapId)) {
                  Actor.loaded = false;
                  Actor.active = true;
                }
                else if ((modeSprite.mapId == 7) && (targetMapId == lastMapId)) {
                  Actor.active = false;
                  Actor.currentLevel = 0;
                  modeSprite.mapId = lastMapId;

                  Actor.handleCommand(0, modeSprite.mapId, 0);
                }
              }

              // Set once for each event whose box holds the cursor, whether or not it was acted
              // on.
              refreshPending = true;
            }

            // Clicking inside the chosen bottom-panel sprite's box while that sprite is in state 6
            // uses selector 10 and switches the cursor to its flipped animation.
            if ((touchedSpriteId != 0) && (Actor.cameraX * 5 >= touchMinX) && (Actor.cameraX * 5 <= touchMaxX) && (Actor.cameraY * 5 >= touchMinY) && (Actor.cameraY * 5 <= touchMaxY) && (sprites[touchedSpriteId].state == 6))
            {
              Actor.lastIndex = 10;
              actionArgs[0] = Actor.lastIndex;

              actionArgs[1] = sprites[touchedSpriteId].id;
              actionArgs[2] = 0;

              activeSpriteId = touchedSpriteId;

              flipped = true;
            }

          }

          firePressed = false;
          fireStep = 0;
        }

      }

      // Executes one step per pass. A command-4 step opens a dialog, and later steps then wait
      // until the dialog closes.
      if (Actor.ready) {
        if (Actor.currentStep < Actor.currentRule.length)
        {
          if (Actor.currentRule[Actor.currentStep][0] == 4) {
            Actor.dialogShown = true;
            Actor.handleCommand(Actor.currentRule[Actor.currentStep][0], Actor.currentRule[Actor.currentStep][1], Actor.currentRule[Actor.currentStep][3]);

            Actor.currentStep += 1;
          }

          if (!Actor.dialogShown) {
            Actor.handleCommand(Actor.currentRule[Actor.currentStep][0], Actor.currentRule[Actor.currentStep][1], Actor.currentRule[Actor.currentStep][3]);

            Actor.currentStep += 1;
          }

          if (Actor.dialogShown) {
            Actor.redrawScene = true;
            value = 5000;
            // A line changes after 5000 ms since Actor.startTime or on fire. With three strings,
            // messageIndex goes 0, 1, 2, then resets to 0 and closes the dialog.
            if (((int)System.currentTimeMillis() - Actor.startTime > value) || (messageAdvance)) {
              if (messageIndex < Actor.stringCount - 1) {
                Actor.startTime = ((int)System.currentTimeMillis());
                Actor.dialogShown = true;
                portraitIndex += 1;
                messageIndex += 1;
              } else {
                portraitIndex = 0;
                messageIndex = 0;

                Actor.redrawScene = true;

                Actor.dialogShown = false;
              }

              messageAdvance = false;
            }
          }
        }
        else if (Actor.currentStep >= Actor.currentRule.length) {
          // Once every step has run, the flags are cleared so that Actor.updateMatch can start
          // another rule.
          Actor.currentStep = -1;
          Actor.ready = false;
          Actor.matched = false;
        }
      }

      if (refreshPending) {
        needsRepaint = true;

        Actor.redrawScene = true;

        // A refresh on a normal map with the player in state 1 re-enables the player logic in
        // paint.
        if ((screenState == 2) && (playerSprite.state == 1) && (modeSprite.mapId != 7)) {
          Actor.loaded = true;
        }

        Actor.hitFlag = true;

        refreshPending = false;

        System.gc();
      }

      if (screenChanged) {
        needsRepaint = true;

        screenChanged = false;
      }

      // Repaints every pass while a walk runs, a dialog is open or the cursor needs drawing.
      if ((Actor.active) || (Actor.dialogShown) || (Actor.hitFlag)) {
        needsRepaint = true;
      }

      if (needsRepaint) {
        repaint();
        serviceRepaints();

        needsRepaint = false;
      }

      currentTime = System.currentTimeMillis();

      value = 20;

      // Sleeps for the rest of a 20 ms pass; a pass that took 8 ms sleeps 12. Passes measured at 0
      // ms, or with the clock going backwards, do not sleep.
      if ((value > currentTime - lastFrameTime) && (currentTime > lastFrameTime))
      {
        try
        {
          Thread.sleep(value - (currentTime - lastFrameTime));
        }
        catch (Exception ignored)
        {
        }
      }

      lastFrameTime = System.currentTimeMillis();
    }
  }

  public static void clearLevelData() {
    // Drops the level tables so they can be reclaimed. They must be reloaded before paint or run
    // touches them again in state 2.
    scriptTable = null;
    mapEvents = null;
    sprites = null;
    System.gc();
  }

  // Clips to the rectangle cut down to the 240x320 screen; returns false when nothing of it is visible
  private static boolean clipToRect(int x, int y, int width, int height, Graphics graphics)
  {
    // For example, x -10 with width 30 gives clipX 0 and width 20, and x 230 with width 30 leaves
    // 10 visible columns.
    int clipX = x > 0 ? x : 0;
    int clipY = y > 0 ? y : 0;

    int clipWidth = width - Math.abs(x - clipX);
    int clipHeight = height - Math.abs(y - clipY);

    int visibleWidth = clipWidth - (clipX + clipWidth < 240 ? 0 : clipX + clipWidth - 240);

    int visibleHeight = clipHeight - (clipY + clipHeight < 320 ? 0 : clipY + clipHeight - 320);

    if ((visibleWidth > 0) && (visibleHeight > 0)) {
      graphics.setClip(clipX, clipY, visibleWidth, visibleHeight);

      return true;
    }

    // An empty clip makes the following drawImage draw nothing.
    graphics.setClip(0, 0, 0, 0);

    return false;
  }

  public static void drawSprite(Image image, int x, int y, Graphics graphics, short[][] frame)
  {
    // Row 0 holds the frame's duration, so parts start at 1. Each part gives a source rectangle
    // [0]..[3] (left, top, right, bottom) in the image and an offset [4],[5] from x,y.
    for (int part = 1; part < frame.length; part++) {
      clipToRect(x + frame[part][4], y + frame[part][5], frame[part][2] - frame[part][0], frame[part][3] - frame[part][1], graphics);

      // The whole image is shifted so the part's source corner lands at x+[4], y+[5], and the clip
      // shows only that part. Anchor 20 is Graphics.TOP|Graphics.LEFT.
      graphics.drawImage(image, x + frame[part][4] - frame[part][0], y + frame[part][5] - frame[part][1], 20);
    }
  }

  // Little-endian 16-bit values: entry count, then per entry its animations, each animation a frame count
  // and per frame a duration row followed by six-value parts whose last two are offsets biased by 30000
  public static short[][][][] loadResourceTable(String path)
  {
    // path.getClass() is String.class, so the path is looked up as a classpath resource.
    DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));

    int entryCount = 0;
    try {
      // Bytes 0x34 then 0x12 give 0x1234. A failed read leaves the count 0, and an empty table is
      // returned.
      entryCount = ((stream.readByte() & 0xFF) << 0) + ((stream.readByte() & 0xFF) << 8);
    } catch (IOException e) {
      e.printStackTrace();
    }

    short[][][][] table = new short[entryCount][][][];
    try {
      for (int i = 0; i < entryCount; i++) {
        int animCount = ((stream.readByte() & 0xFF) << 0) + ((stream.readByte() & 0xFF) << 8);

        table[i] = new short[animCount][][];

        for (int n = 0; n < animCount; n++) {
          int partCount = ((stream.readByte() & 0xFF) << 0) + ((stream.readByte() & 0xFF) << 8);

          // table[i][n] is a single frame: row 0 holds its duration and rows 1..partCount its
          // parts. This is the layout drawSprite and currentFrameIndex read.
          table[i][n] = new short[partCount + 1][];

          for (int part = 0; part < partCount + 1; part++) {
            if (part != 0) {
              table[i][n][part] = new short[6];

              for (int field = 0; field < 6; field++) {
                table[i][n][part][field] = (short)((stream.readByte() & 0xFF) << 0);
                table[i][n][part][field] += (short)((stream.readByte() & 0xFF) << 8);

                if (field >= 4) {
                  // Offsets are stored with a 30000 bias, so a stored 30010 becomes 10 and 29990
                  // becomes -10.
                  table[i][n][part][field] -= 30000;
                }

              }

            }
            else
            {
              table[i][n][part] = new short[1];

              table[i][n][part][0] = ((short)((stream.readByte() & 0xFF) << 0));

              table[i][n][part][0] += (short)((stream.readByte() & 0xFF) << 8);
            }
          }
        }
      }

      // An IOException partway through returns the table with the entries not yet read left null.
      stream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    System.gc();
    return table;
  }

  // Index of the frame shown now for an animation started at startTime, or -1 once a non-looping one has ended
  public static int currentFrameIndex(short[][][] frames, int startTime, boolean loop)
  {
    // Measured against Actor.startMillis, the same base the callers use when they set animStart.
    int elapsed = (int)(System.currentTimeMillis() - Actor.startMillis) - startTime;

    int j = 0;

    int total = 0;

    if (loop) {
      total = 0;
      for (j = 0; j < frames.length; j++) {
        total += frames[j][0][0];
      }
      // Looping subtracts whole cycles. With durations 100, 100 and 200 the cycle is 400, so an
      // elapsed 950 becomes 150 and frame 1 is shown. A start time in the future leaves elapsed
      // negative and gives frame 0.
      if ((j = elapsed / total) > 0) {
        elapsed -= j * total;
      }
    }

    for (j = 0; j < frames.length; j++) {
      if (elapsed < frames[j][0][0]) {
        return j;
      }
      elapsed -= frames[j][0][0];
    }

    // Reached only without looping, once elapsed is past every frame: 450 ms on the example above
    // gives -1.
    return -1;
  }

  public final void keyPressed(int keyCode)
  {
    if (screenState == 0) {
      return;
    }

    if ((((screenState == 3) || (screenState == 6) || (screenState == 4) || (screenState == 5))) && (currentTime - keyPressTime < 1500L))
    {
      return;
    }

    // Each press sets the step to 1 only if the key was not already held, so repeated keyPressed
    // calls while held do not restart the repeat timing.
    if (keyCode == -6) {
      if (!softLeftPressed) {
        softLeftStep = 1;
      }
      softLeftPressed = true;
      return;
    }

    if (keyCode == -7) {
      if (!softRightPressed) {
        softRightStep = 1;
      }
      softRightPressed = true;
      return;
    }

    // Keys 49 to 57 are Canvas.KEY_NUM1 to KEY_NUM9. 2 and 8 set the left and right flags, 4 and 6
    // up and down, 5 fire, and 1, 3, 7 and 9 set two flags at once.
    if (keyCode == 49) {
      if (!upPressed) {
        upStep = 1;
      }
      upPressed = true;

      // Zeroing the opposite step drops a pending tap of that key, so opposing moves never both
      // fire.
      downStep = 0;
      if (!leftPressed) {
        leftStep = 1;
      }
      leftPressed = true;

      rightStep = 0;
      return;
    }

    if (keyCode == 50) {
      if (!leftPressed) {
        leftStep = 1;
      }
      leftPressed = true;

      rightStep = 0;
      return;
    }

    if (keyCode == 51) {
      if (!downPressed) {
        downStep = 1;
      }
      downPressed = true;

      upStep = 0;
      if (!leftPressed) {
        leftStep = 1;
      }
      leftPressed = true;

      rightStep = 0;
      return;
    }

    if (keyCode == 52) {
      if (!upPressed) {
        upStep = 1;
      }
      upPressed = true;

      downStep = 0;
      return;
    }

    if (keyCode == 54) {
      if (!downPressed) {
        downStep = 1;
      }
      downPressed = true;

      upStep = 0;
      return;
    }

    if (keyCode == 55) {
      if (!upPressed) {
        upStep = 1;
      }
      upPressed = true;

      downStep = 0;
      if (!rightPressed) {
        rightStep = 1;
      }
      rightPressed = true;

      leftStep = 0;
      return;
    }

    if (keyCode == 56) {
      if (!rightPressed) {
        rightStep = 1;
      }
      rightPressed = true;

      leftStep = 0;
      return;
    }

    if (keyCode == 57) {
      if (!downPressed) {
        downStep = 1;
      }
      downPressed = true;

      upStep = 0;
      if (!rightPressed) {
        rightStep = 1;
      }
      rightPressed = true;

      leftStep = 0;
      return;
    }

    if (keyCode == 53) {
      if (!firePressed) {
        fireStep = 1;
      }
      firePressed = true;
      return;
    }

    // Canvas.UP (1) and DOWN (6) drive the left and right flags, and LEFT (2) and RIGHT (5) drive
    // up and down. In the game this moves the cursor in the direction of the pressed arrow.
    int gameAction = getGameAction(keyCode);

    if (gameAction == 1) {
      if (!leftPressed) {
        leftStep = 1;
      }
      leftPressed = true;

      rightStep = 0;
      return;
    }

    if (gameAction == 6) {
      if (!rightPressed) {
        rightStep = 1;
      }
      rightPressed = true;

      leftStep = 0;
      return;
    }

    if (gameAction == 2) {
      if (!upPressed) {
        upStep = 1;
      }
      upPressed = true;

      downStep = 0;
      return;
    }

    if (gameAction == 5) {
      if (!downPressed) {
        downStep = 1;
      }
      downPressed = true;

      upStep = 0;
      return;
    }

    if (gameAction == 8) {
      if (!firePressed) {
        fireStep = 1;
      }
      firePressed = true;
    }
  }

  public final void keyReleased(int keyCode)
  {
    // Release only clears the held flags. Step counters stay, so a tap released before the next
    // pass is still handled once through the step-1 test in run().
    if (screenState == 0) {
      return;
    }

    if (keyCode == -6) {
      softLeftPressed = false;
    }

    if (keyCode == -7) {
      softRightPressed = false;
    }
    else if (keyCode == 49) {
      upPressed = false;

      leftPressed = false;
    }
    else if (keyCode == 50) {
      leftPressed = false;
    }
    else if (keyCode == 51) {
      downPressed = false;

      leftPressed = false;
    }
    else if (keyCode == 52) {
      upPressed = false;
    }
    else if (keyCode == 54) {
      downPressed = false;
    }
    else if (keyCode == 55) {
      upPressed = false;

      rightPressed = false;
    }
    else if (keyCode == 56) {
      rightPressed = false;
    }
    else if (keyCode == 57) {
      downPressed = false;

      rightPressed = false;
    }
    else if (keyCode == 53) {
      firePressed = false;
    }
    else
    {
      int gameAction = getGameAction(keyCode);

      if (gameAction == 1) {
        leftPressed = false;
      }
      else if (gameAction == 6) {
        rightPressed = false;
      }
      else if (gameAction == 2) {
        upPressed = false;
      }
      else if (gameAction == 5) {
        downPressed = false;
      }
      else if (gameAction == 8)
        firePressed = false;
    }
  }
}
