import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One canvas runs the whole game. Nearly all state is static, so it is shared by every instance
 * and outlives any of them. The constructor resets only timing, the random source and screen
 * state.
 */
final class GameCanvas extends Canvas
      implements Callback, Assets,
          Runnable
{

   private static Sprite screen;
   private static Sprite bottomTiles;
   private static Sprite topTiles;
   public static Sprite[] sprites;

   private static Image backBuffer;

   private static Image titleImage;

   private static Graphics screenGraphics;

   // Set to the creation time in the constructor.
   private long frameStartTime;

   private static int frameDelay;

   private static long frameTime;

   public static int screenId;

   private static int cachedIndex;

   public static int stateTicks;

   private static long frameStartTime2;

   private static long elapsedStep;

   private static long lastFrameTime;

   private static boolean paused;

   public static boolean pauseRequested;

   public static int cameraX;
   public static int cameraY;

   public static int lastMenuAction;

   public static int menuCursor;

   private static int cursorX;

   private static int hitCount;

   private static int actionCode;

   private static int dialogCounter;

   public static int minCameraX;

   public static int levelWidth2;

   public static int currentLevel3;

   public static int gameTimer;

   private static int bannerOffset;

   private static int cursorY;

   private static boolean cameraLocked;

   public static int[] cameraBounds;

   private static int dialogPhase;

   public static int cameraMask;

   public static int cameraFlags;

   private static boolean cameraReset;

   public static Actor activeScreen;

   public static Actor enemyBoss;

   private static int[] colorTable;

   private static int currentLevel;

   private static boolean gameOver;

   private static Image logoImage;

   private static boolean needsRedraw;

   private static int[] cursorRegion;

   private static long gameTimer2;

   private static Sprite hudSprite;

   private static Sprite backgroundSprite;

   private static short[] mapData;

   private static short[] pageSizes;

   private static short[] assassinSlots;

   private static short[] heightTable;

   private static boolean paused2;

   private static int menuSelection;

   private static int listTop;

   private static int listIndex;

   private static int assassinIndex;

   private static int selectedCell;

   private static boolean cleanFlag;

   private static int progressPercent;

   private static int missionProgress;

   private static Sprite iconSprite;

   private static Sprite bankMenu;

   private static short bannerText;

   private static boolean hasSave;

   private static Image offscreenImage;
   private static Graphics offscreenGraphics;

   private static boolean confirmPending;

   static int[] levelTypes;

   public static int levelIndex;

   private static int[] maxValues;

   public static boolean buttonPressed;

   private static boolean bgDrawn;

   static int flashCounter;

   private static int messageTime;

   private static String message;

   public static int[][] entries;

   public static int entryCount;

   public static int[] counters;

   private static final int[] scoreTableA;

   private static final int[] levelXs;

   private static final int[] colOffsets;

   private static final int[] levelYs;

   private static final int[] hitMasks;

   public static boolean animating;

   public static long savedTimestamp;

   public static long elapsedMillis;

   private static boolean gameOver2;

   private static int[] playerStats;

   private static Actor[] panels;

   public static int currentStage;

   private static int frameSkip;

   public static int cursor;

   private static int[][] activeTileMap;

   private static int[][] alternateMenuItems;

   private static int[][] altTileMap;

   private static int[][] wideTileMap;

   private static int[][] narrowTileMap;

   private static boolean exitRequested3;

   private static int pendingAction2;

   private static boolean pendingNext;

   private static boolean canAutoSave;

   public static boolean autoSaved;

   public static boolean bloodEnabled;

   public static int targetScroll;
   public static int currentScroll;

   private static Actor hudIcon;

   private static Actor hudBar;

   public static byte difficulty;

   public static byte healthStep;

   private static byte healthRegen;

   private static byte manaRegen;

   public static int hudShift;

   public static String currentMusic;

   public static int bonusCount;

   private static Actor hudExtra;

   public static int coins;

   private static int animFrame;

   public static int bonusCoins;

   public static int savedCoins;

   private static Actor cursorSprite;

   private static int menuBaseY;

   private static byte[] tileIndexes;

   private static byte[] tileFlags;

   private static Image backImage;

   private static Graphics offscreenGraphics2;

   private static boolean mapDirty;

   private static int dirtyLeft;

   private static int dirtyTop;

   private static int dirtyRight;

   private static int dirtyBottom;

   private static boolean confirmed2;

   public static Actor firstActor;
   public static Actor secondActor;
   public static Actor thirdActor;
   public static Actor fourthActor;

   // Size of the actor tables below.
   public static int actorCapacity;

   public static Actor[] actors;
   public static int actorTotal;

   public static Actor[] decorSprites;
   public static int decorTotal;

   private static int[] freeSlots;

   private static int freeCount;

   private static int maxSprites;

   private static Actor[] reserveActors;

   private static int reserveCount;

   public static byte[] dataBuffer;
   public static byte[] spriteSaveFlags;

   private static short[] sequenceData;

   private static byte[] levelBytes;

   private static String[] levelFiles;

   private static int[] unlockedObjects;

   private static int mapWidth;

   private static int mapHeight;

   private static int levelWidth;

   private static int levelHeight;

   private static byte[] bottomTileIds;

   private static byte[] bottomTileFlags;

   private static byte[] collisionMap;

   private static byte[] topTileIds;

   private static byte[] topTileFlags;

   private static int bottomRowStride;

   private static int mapRowCount;

   private static int topRowStride;

   public static int bonusPoints;

   private static final String[] levelPrefixes;

   private static int[] levelOrder;

   private static String[][] assetTables;

   private static byte[][] pageBytes;

   private static short[][] stringOffsetsTable;

   // 240x400 off-screen image and its graphics context.
   private static Image cachedImage;

   private static Graphics cachedGraphics;

   private static boolean drawPending;

   private static boolean showTimer;

   private static boolean hasSaveSlot;

   private static boolean movedUp;

   private static int visibleCount;

   private static int scrollOffset;

   private static int pageSize;

   private static boolean isGameOver;

   private static byte[][][] nestedBlocks;

   private static short[] scriptIds;

   private static short[] scriptOffsets;

   private static int[][] scriptOffsets2Table;

   private static boolean exitRequested;

   private static boolean exitRequested2;
   private static boolean confirmed;

   private static boolean autoStart;

   public static long lastMillis;

   private static int[] keyMasks;

   private static boolean isLevelReady;

   private static int[] scriptOffsets2;

   private static int[] musicTicks;

   public static Actor bossSprite;

   static byte[] saveData;

   private static byte[] recordData;

   public static byte[] deployed;

   private static int flags;

   private static int currentEvents;

   private static int actorCount;

   private static int keysPressed;

   private static int currentKind;

   static int jumpSpeed;

   private static int keysJustPressed;

   private static int keysLatched;

   private static int keysReleased;

   private static int lastEvents;

   private static boolean levelCompleted;

   private static boolean ended;

   private static boolean fireHeld;

   public static boolean selectPressed;

   public static boolean confirmPressed;

   private static int[] levelOffsets;

   private static int currentPage;

   private static int creditsY;

   private static String creditsText;

   private static int highlightPage;

   private static int creditsSpeed;

   private static int creditsHeight;

   private static int creditsReset;

   private static Image textImage;

   private static Graphics textGraphics;

   private static boolean textLayoutDirty;

   private static int[] lineStarts;

   private static int lineCount;

   private static final boolean[] repeatKeys;

   private static boolean audioReady;

   public static boolean audioPaused;

   private static int displayY;

   private static int currentTrack;

   // Track to resume when the canvas is shown again; -1 when none.
   private static int pendingAction;

   private static int panelSpacing;

   private static final byte[] scriptData;

   private static byte[] stateData;

   private static Actor menuCursor2;

   private static boolean needsLayout;

   public static int dialogMode;

   private static int currentLevel2;

   private static int lineTotal;

   private static String[] lines;

   private static int[] lineTypes;

   public static int currentScript;

   private static int lineDelay;

   private static boolean pointerDown;

   private static int canvasHeight;

   private static int canvasBottom;

   private static int buttonWidth;

   static int rightButtonWidth;

   private static int tapY;

   private static int tapX;

   private static int releaseY;

   private static int releaseX;

   private static int lastTouchY;

   private static int lastTouchX;

   private static int touchY;

   private static int touchX;

   private static boolean touchReleased;

   private static boolean inGameMenu;

   public static Actor pendingUnit;

   private static int pendingTimer;

   public static int[] unitBounds;

   private static Graphics activeGraphics = null;
   private static Graphics spareGraphics = null;

   /**
    * Defaults match the 240x400 size of cachedImage.
    */
   static int screenHeight = 400;
   static int screenWidth = 240;

   private static Display display;

   private static long startMillis;

   static GameCanvas instance;
   private static Hashtable keyCodeMap;
   private static Hashtable gameActionMap;

   private static int trigScale = 256;
   private static Random random;

   // Angle units in a full circle; the constants below are fractions of it.
   private static int angleScale = 256;

   /**
    * Integer division truncates, so with 256 units this gives 64, and the three below give 128,
    * 192 and 256. Changing angleScale rescales all four.
    */
   static final int angle90 = 90 * angleScale / 360;
   private static int angle180 = 180 * angleScale / 360;
   private static int angle270 = 270 * angleScale / 360;
   private static int angle360 = 360 * angleScale / 360;

   private static int hudWidth = 804;
   private static String currentResource;

   private static InputStream   resourceStream;
   private static int loadMode;
   private static byte[] memoryData;
   private static int memoryOffset;
   private static int bytesRead;
   private static short totalSize;
   private static int[] spriteIds;
   private static short pageTotal;
   private static short[] pageStarts;
   private static int pageIndex;

   static int spriteCount;
   private static boolean pendingRead;
   private static byte[] skipBuffer;

   private static byte[][] resourceData;

   private static int readCount = 0;
   private static RecordStore recordStore;

   private static int fillColor;

   private static int[] fillBuffer;
   private static boolean drawingEnabled = false;
   static final boolean debugEnabled = false;
   static int tileCount = 0;
   static int[][] tileMapLayers = null;
   private static Image hudImage = null;
   static Image menuImage = null;
   private static int tickCounter = 0;

   static {
      frameDelay = 55;
      cameraBounds = new int[4];
      dialogPhase = 1;
      cameraMask = 2;
      cameraFlags = 4;
      cameraReset = false;
      colorTable = new int[500];
      currentLevel = -1;
      cursorRegion = new int[3];
      gameTimer2 = 0L;
      paused2 = false;
      menuSelection = 0;
      listTop = 0;
      listIndex = 0;
      assassinIndex = -1;
      selectedCell = 0;
      cleanFlag = true;
      progressPercent = 0;
      missionProgress = 0;
      iconSprite = null;
      bankMenu = null;
      bannerText = 1;
      hasSave = false;
      levelTypes = new int[]{0, 0, 0, 1, 1, 1, 1, 1, 1};
      int[] unusedOffsets = {0, 3, 4, 5, 6, 8, 9, 14, -1, -1, -1, -1, 21, 22, 23, 26, 27, 28, 35, 37, 38, 43, -1, -1, 55, 57, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1};
      maxValues = new int[3];
      bgDrawn = false;
      flashCounter = -1;
      messageTime = 0;
      message = null;
      counters = new int[6];
      scoreTableA = new int[]{200, 300, 500};
      levelXs = new int[]{50, 100, 150};
      colOffsets = new int[]{150, 200, 300};
      levelYs = new int[]{100, 150, 200};
      hitMasks = new int[]{50, 100, 150};
      elapsedMillis = -1L;
      gameOver2 = false;
      int[] unusedFlags = {1, 1, 1, 0, 0, 0, 0};
      playerStats = new int[]{0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
      panels = new Actor[4];
      currentStage = 0;
      frameSkip = 0;
      activeTileMap = new int[][]{{110, 1, 3, 46, 4, 115, 6, 7, 8}, {11, 12, 24, 6, 0, 8}, {10}, {2, 1, 3, 46, 4, 115, 6, 7, 8},
            {48, 49, 50}, {15, 16}, {110, 1, 3, 46, 107, 4, 115, 6, 7, 8}, {2, 1, 3, 46, 107, 4, 115, 6, 7, 8},
            {24, 99}};
      alternateMenuItems = new int[][]{{110, 1, 3, 46, 4, 115, 6, 7, 8}, {11, 12, 24, 6, 0, 8}, {10}, {2, 1, 3, 46, 4, 115, 6, 7, 8},
            {48, 49, 50}, {15, 16}, {110, 1, 3, 46, 107, 4, 115, 6, 7, 8}, {2, 1, 3, 46, 107, 4, 115, 6, 7, 8},
            {24, 99}};
      altTileMap = new int[][]{{110, 1, 3, 4, 115, 6, 7, 8}, {11, 12, 24, 6, 0, 8}, {10}, {2, 1, 3, 4, 115, 6, 7, 8},
            {48, 49, 50}, {15, 16}, new int[0], new int[0], {24, 99}};
      wideTileMap = new int[][]{{110, 1, 3, 46, 4, 6, 7, 8}, {11, 12, 24, 6, 0, 8}, {10}, {2, 1, 3, 46, 4, 6, 7, 8},
            {48, 49, 50}, {15, 16}, {110, 1, 3, 46, 107, 4, 6, 7, 8}, {2, 1, 3, 46, 107, 4, 6, 7, 8}, {24, 99}};
      // This table has eleven rows, two more than the other menu tables above.
      narrowTileMap = new int[][]{{110, 1, 3, 4, 6, 7, 8}, {11, 12, 24, 6, 0, 8}, {10}, {2, 1, 3, 4, 6, 7, 8}, {48, 49, 50},
            {15, 16}, new int[0], new int[0], {24, 99}, {136, 137}, {24, 135}};
      exitRequested3 = true;
      pendingAction2 = -1;
      pendingNext = false;
      canAutoSave = false;
      autoSaved = false;
      difficulty = 60;
      healthStep = 60;
      healthRegen = 60;
      manaRegen = 60;
      menuBaseY = 280;
      tileIndexes = new byte[]{0, 2, 0, 2, 0, 2, 1, 3, 0, 3, 1, 3, 1, 3};
      tileFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0};
      confirmed2 = true;
      actorCapacity = 300;
      actors = new Actor[300];
      decorSprites = new Actor[actorCapacity];
      freeSlots = new int[actorCapacity];
      freeCount = 0;
      maxSprites = 10;
      reserveActors = new Actor[10];
      // Fourteen bytes per actor slot, so 300 slots give 4200 bytes. The size follows
      // actorCapacity, as do the three tables above.
      dataBuffer = new byte[actorCapacity * 14];
      spriteSaveFlags = new byte[actorCapacity];
      // levelFiles and levelPrefixes hold the same seven resource names, "/5" through "/11".
      levelFiles = new String[]{"/5", "/6", "/7", "/8", "/9", "/10", "/11"};
      unlockedObjects = new int[34];
      levelPrefixes = new String[]{"/5", "/6", "/7", "/8", "/9", "/10", "/11"};
      // Nine slots each, the same count as levelTypes has entries.
      assetTables = new String[9][];
      pageBytes = new byte[9][];
      stringOffsetsTable = new short[9][];
      // Built when the class loads, before any constructor runs, at a fixed 240x400 size rather
      // than the canvas size.
      cachedGraphics = (cachedImage = Image.createImage(240, 400)).getGraphics();
      drawPending = true;
      showTimer = false;
      hasSaveSlot = false;
      movedUp = false;
      visibleCount = 3;
      scrollOffset = 0;
      pageSize = 4;
      isGameOver = false;
      autoStart = false;
      lastMillis = 0L;
      scriptOffsets2 = new int[]{6, 2, 2, 0, 2, 2, 4, 4};
      musicTicks = new int[]{39, 42, 45, 48, 51, 54, 57, 60, 63, 66};
      // Fixed 512-byte buffer; anything stored in it must fit that size.
      saveData = new byte[512];
      recordData = new byte[15];
      deployed = new byte[5];
      int[] unusedSizes = {2, 1, 1, 32};
      levelCompleted = false;
      int[] unusedLimits = {1024, 2, 2, 1024};
      ended = false;
      fireHeld = false;
      selectPressed = false;
      confirmPressed = false;
      levelOffsets = new int[]{0, 6, 8, 13};
      highlightPage = -1;
      creditsSpeed = 2;
      lineStarts = new int[400];
      repeatKeys = new boolean[]{false, false, false, false, true, true, false, false, false, false, false, true, true,
            true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true};
      audioReady = false;
      audioPaused = false;
      pendingAction = -1;
      panelSpacing = 80;
      scriptData = new byte[]{1, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 2, 2, 5, 3, 4, 4, 5, 4, 3, 3, 4, 4, 4, 4, 4, 4, 4, 5, 4, 3, 3,
            3};
      stateData = new byte[]{1, 1, 1, 2, 1, 2, 10, 9};
      needsLayout = true;
      lines = new String[15];
      lineTypes = new int[15];
      lineDelay = 0;
      pointerDown = false;
      canvasHeight = 240;
      canvasBottom = 400;
      buttonWidth = -1;
      rightButtonWidth = -1;
      tapY = -1;
      tapX = -1;
      releaseY = -1;
      releaseX = -1;
      lastTouchY = -1;
      lastTouchX = -1;
      touchY = -1;
      touchX = -1;
      touchReleased = false;
      inGameMenu = false;
      pendingUnit = null;
      pendingTimer = 6;
      unitBounds = new int[4];
   }

   private static boolean isDeviceReady() { return Device.isReady(); }

   GameCanvas(Object deviceRef, Object displayRef) {
      // instance is set before anything else, so static code can reach this canvas while the rest
      // of construction runs.
      instance = this;
      display = (Display) displayRef;
      GameCanvas self = this;
      self.setFullScreenMode(true);
      // setCurrent is called only when this canvas is not already showing. With a null display,
      // nothing is made current here.
      if (display != null && display.getCurrent() != self)
         display.setCurrent(self);

      // Key code to game action tables.
      gameActionMap = new Hashtable<Integer, Integer>();
      keyCodeMap    = new Hashtable<Integer, Integer>();
      // Keypad keys are stored under their character codes, so '2' is keyed by 50. A lookup must
      // box the raw key code the same way.
      keyCodeMap.put(new Integer('0'),   new Integer(6));
      keyCodeMap.put(new Integer('1'),   new Integer(7));
      keyCodeMap.put(new Integer('2'),   new Integer(1));
      keyCodeMap.put(new Integer('3'),   new Integer(9));
      keyCodeMap.put(new Integer('4'),   new Integer(3));
      keyCodeMap.put(new Integer('5'),   new Integer(5));
      keyCodeMap.put(new Integer('6'),   new Integer(4));
      keyCodeMap.put(new Integer('7'),   new Integer(13));
      keyCodeMap.put(new Integer('8'),   new Integer(2));
      keyCodeMap.put(new Integer('9'),   new Integer(15));
      keyCodeMap.put(new Integer('#'),   new Integer(17));
      keyCodeMap.put(new Integer('*'),   new Integer(16));
      // Negative codes are keys outside the standard keypad. They map into the same action numbers
      // as the digit keys.
      keyCodeMap.put(new Integer(-6),   new Integer(18));
      keyCodeMap.put(new Integer(-7),  new Integer(19));
      keyCodeMap.put(new Integer(-8), new Integer(24));
      // Codes -1 to -5 map to actions 1 to 5. They live in a separate table from keyCodeMap, so a
      // lookup must consult the right one.
      gameActionMap.put(new Integer(-5),  new Integer(5));
      gameActionMap.put(new Integer(-1),   new Integer(1));
      gameActionMap.put(new Integer(-2),  new Integer(2));
      gameActionMap.put(new Integer(-3),  new Integer(3));
      gameActionMap.put(new Integer(-4), new Integer(4));

      // init frame
      startMillis = System.currentTimeMillis();
      paused = false;
      long currentTime = System.currentTimeMillis();
      // random is static and outlives any one canvas. A later instance reseeds the existing
      // generator with the current time instead of creating a new one.
      if (GameCanvas.random == null)
      {
         GameCanvas.random = new Random(currentTime);
      } else
      {
         GameCanvas.random.setSeed(currentTime);
      }
      // Screen state starts over at screen 0 with no ticks counted.
      GameCanvas.screenId       = 0;
      cachedIndex       = -1;
      GameCanvas.stateTicks     = 0;
      frameStartTime = System.currentTimeMillis();
   }

   public final void hideNotify() {
      // Store the playing track before audio is paused, so showNotify can restart it when the
      // canvas comes back.
      pendingAction = currentTrack;
      GameCanvas.pauseAudio();
   }

   /**
    * Runs when the canvas is shown again. It moves off some screens, sets the menu cursor, resumes
    * saved music and drops stale input before the next frame.
    */
   public final void showNotify() {
      if(screenId != 1 && screenId != 9 && screenId != 15 && screenId != 26 && screenId != 32)
      {
         // Screens 8, 17 and 21 are not resumed after a hide. Every touch coordinate goes back to
         // -1, meaning no touch recorded, and play moves to screen 14.
         if(screenId == 8 || screenId == 17 || screenId == 21)
         {
            cursor = 0;
            touchY = -1;
            touchX = -1;
            releaseY = -1;
            releaseX = -1;
            lastTouchY = -1;
            lastTouchX = -1;
            tapY = -1;
            tapX = -1;
            touchReleased = false;
            GameCanvas.setScreen(14);
         }
      }
      // Screens 14 and 12 start on the first entry, unless one of the checks below sets the cursor
      // to 1.
      if(screenId == 14 || screenId == 12)
         cursor = 0;
      // After a game over, returning with one of these pending actions puts the cursor on entry 1.
      if(pendingAction2 == 8 || pendingAction2 == 12 || pendingAction2 == 0 || pendingAction2 == 99)
         if(gameOver)
            cursor = 1;
      // These checks run in order and the last match wins. Screen 34, screen 11 or pending action
      // 8 always end with cursor 1, even after a reset to 0 above.
      if(screenId == 34 || screenId == 11 || pendingAction2 == 8)
         cursor = 1;
      GameCanvas.updatePointerState();
      // Frame timing restarts from the moment the canvas is shown again.
      frameStartTime2 = System.currentTimeMillis();
      // Only tracks 0, 1, 2 and 9 are restarted, and never while one of the listed screens is
      // current. Any other stored track stays silent after the canvas returns.
      if((pendingAction == 0 || pendingAction == 1 || pendingAction == 9 || pendingAction == 2) && pendingAction >= 0 && screenId != 14 && screenId != 9 && screenId != 7 && screenId != 32 && screenId != 23 && screenId != 26 && screenId != 1 && screenId != 5 && screenId != 33 && screenId != 34)
         GameCanvas.startTrack(pendingAction, false);
      // Drop key state gathered before the hide, so a key held at that moment does not act on
      // return.
      GameCanvas.clearKeys();
      // The next paint redraws everything.
      needsRedraw = true;
   }

}
