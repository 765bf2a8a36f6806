/*
 * Runs the whole game on one full-screen canvas. paint draws one frame of the screen chosen by
 * screenId and then queues run through callSerially; run measures frame time, calls repaint and
 * ticks the audio player, so each keeps the other going. Every screen change goes through
 * setScreen, which resets stateTicks, records previousScreenId, clears input and applies side
 * effects such as music and memory release. State lives in static fields shared by the menus,
 * guild screens, level loading, tile map, actor lists and cutscene interpreter, and key and touch
 * input is folded into bit masks that updateEventCounters exposes for exactly one frame. Most
 * drawing uses a 400x240 landscape layout that the mirrored helpers turn a quarter turn onto the
 * 240x400 portrait surface, and resources come from paged files read through openResource,
 * seekPage and readEntry.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
/**
 * Keeps nearly all state in static fields so other classes can call in without a reference; the
 * instance exists to receive the platform's paint, run, key and pointer callbacks, and the
 * constructor stores it in instance.
 */
final class GameCanvas extends Canvas
      implements LayoutConstants, Assets,
          Runnable
{

   /**
    * Bitmap font used for every text draw; screen 1 loads it from resource /1 together with its
    * character map, and setPalette picks its colors.
    */
   private static Sprite font;
   /**
    * Tile sheets of the map's lower and upper layers, loaded from resource /13 by loadLevelStep
    * with two ids per level from tileIndexes, and painted only into the ring back buffer by
    * drawTileLayers.
    */
   private static Sprite bottomTiles;
   private static Sprite topTiles;
   /**
    * Sprite sets by id, created with 34 slots on the first loading frame; the ids match
    * neededSpriteSets and the set numbers loaded in loadLevelStep, and unloadLevel drops all but a
    * few of them between levels.
    */
   public static Sprite[] sprites;

   private static Image backBuffer;

   private static Image titleImage;

   /**
    * Graphics handed to paint for the current frame; paint sets it to null again at the end, so it
    * is valid only while a frame is being drawn.
    */
   private static Graphics screenGraphics;

   // Set to the creation time in the constructor.
   private long frameStartTime;

   /**
    * Target frame length in milliseconds; paint sleeps whatever part of it the frame did not use.
    */
   private static int frameDelay;

   /**
    * Time run last executed; a gap of 1.5 s or more between two calls is treated as a suspension.
    */
   private static long lastRunTime;

   /**
    * Current screen; paint's switch picks the code for it, and setScreen and a few direct writes
    * change it.
    */
   public static int screenId;

   /**
    * Screen shown before the current one, recorded by setScreen; several screens return to it or
    * branch on it.
    */
   private static int previousScreenId;

   /**
    * Frames since the last setScreen. paint increments it before drawing, so the first frame of a
    * screen sees 1, and the loading screens run one step per value.
    */
   public static int stateTicks;

   /**
    * Start of the current run tick; the previous tick's start is kept in lastFrameTime, and their
    * difference adds play time to counters[2].
    */
   private static long tickStartTime;

   /**
    * Length in milliseconds of the last game tick, measured in run and subtracted from the
    * countdown in updateGame.
    */
   private static long elapsedStep;

   private static long lastFrameTime;

   private static boolean paused;

   /**
    * Full-repaint request read by several screens as a reason to redraw everything; paint clears
    * it at the end of every frame.
    */
   public static boolean repaintRequested;

   /**
    * Top-left corner of the view in level pixels; drawScene draws the map and the actors relative
    * to it.
    */
   public static int cameraX;
   public static int cameraY;

   /**
    * Position updateCamera wants the view to reach; the view moves toward it by stepCamera each
    * frame.
    */
   public static int targetCameraX;

   public static int targetCameraY;

   /**
    * Last per-frame movement of the view on each axis, rewritten by updateCamera.
    */
   private static int cameraStepX;

   private static int cameraStepY;

   /**
    * Cleared together with dialogCounter whenever the camera snaps back to the player.
    */
   private static int actionCode;

   private static int dialogCounter;

   /**
    * Extra view limits in level pixels; 0 means no limit, and updateCamera applies them only while
    * no script runs.
    */
   public static int minCameraX;

   public static int maxCameraX;

   public static int minCameraY;

   public static int maxCameraY;

   /**
    * Horizontal step limit of the camera; it ramps up while the target's frame keeps changing.
    */
   private static int cameraSpeedX;

   /**
    * Target's animation frame at the previous updateCamera call, used to tell whether the target
    * is animating.
    */
   private static int lastTargetFrame;

   /**
    * While true, updateCamera leaves the view where it is and only clamps it; scripts set it and
    * clear it when they end.
    */
   private static boolean cameraLocked;

   /**
    * View rectangle as left, top, right and bottom, rewritten at the end of every updateCamera
    * call.
    */
   public static int[] cameraBounds;

   /**
    * Flags passed to updateCamera each game frame; the value 1 matches neither the snap flag (2)
    * nor the keep-follow flag (4).
    */
   private static int cameraUpdateFlags;

   /**
    * Flag bit that makes updateCamera jump straight to its target and reset the follow state.
    */
   public static int cameraSnapFlag;

   /**
    * Flag bit that keeps horizontal following going even while the target stands still.
    */
   public static int cameraKeepFollowFlag;

   private static boolean cameraReset;

   /**
    * Actor the camera follows; every snap resets it to the player.
    */
   public static Actor cameraTarget;

   /**
    * Actor describing a boss arena: its mode chooses how the camera is anchored, and mode 1 also
    * walls off the arena in the collision map.
    */
   public static Actor bossArea;

   /**
    * Undo stack for collision cells changed by markTile, holding pairs of old value and offset;
    * 500 ints give room for 250 cells.
    */
   private static int[] markStack;

   /**
    * Index of the top used element of markStack; -1 when the stack is empty.
    */
   private static int markTop;

   /**
    * When set, menu screens draw and run the confirmation dialog instead of their own input.
    */
   private static boolean confirmOpen;

   private static Image logoImage;

   /**
    * Redraw request; screens set it when input or state changes, and some clear it after drawing.
    */
   private static boolean needsRedraw;

   /**
    * Layout of the row holding menu entry 46: [0] its y, or -1 when the row was not drawn this
    * frame, [1] the scroll offset of its label, [2] 1 while the cursor is on it.
    */
   private static int[] cursorRegion;

   /**
    * Time the current splash page began; the splash screens wait until 3 s have passed since it.
    */
   private static long splashStartTime;

   private static Sprite titleSprite;

   private static Sprite backgroundSprite;

   /**
    * Rank of each of the five assassins from updateAssassinRanks: 0 while locked with no
    * experience, else 1 to 5; the team screen negates entries while drawing to mark members placed
    * in slots.
    */
   private static short[] assassinRanks;

   /**
    * Experience of each assassin, read from and written to the guild record.
    */
   private static short[] assassinExperience;

   /**
    * Five team slots, each -1 or the index of the assassin placed there.
    */
   private static short[] assassinSlots;

   /**
    * Percent of the way from the current rank's threshold to the next, 100 at the top rank.
    */
   private static short[] rankProgress;

   private static boolean teamHasMember;

   /**
    * Selected city, 0 to 2; it indexes the map frames, the city texts and MISSION_DATA.
    */
   private static int cityIndex;

   /**
    * Last contract shown in the four-row contract list, from 3 to 7.
    */
   private static int lastVisibleContract;

   /**
    * Selected contract, 0 to 7; MISSION_DATA holds four values per contract starting at
    * contractIndex << 2.
    */
   private static int contractIndex;

   /**
    * Assassin highlighted in the lower row of the team screen; -1 before one is chosen.
    */
   private static int assassinIndex;

   /**
    * Team slot highlighted in the upper row, 0 to 4.
    */
   private static int selectedSlot;

   /**
    * Outcome rolled when the team is sent, shown once the progress animation ends.
    */
   private static boolean missionSucceeded;

   /**
    * Team power as a percent of the contract's requirement, capped at 100 and drawn as the thin
    * bar of the team screen.
    */
   private static int progressPercent;

   /**
    * Progress counter of the result view: 0 to 100 while counting, 101 on the frame that grants
    * rewards, then 102.
    */
   private static int missionProgress;

   /**
    * Guild screen sprites, loaded when screen 4 starts and dropped by setScreen for any other
    * screen.
    */
   private static Sprite iconSprite;

   private static Sprite cityMapSprite;

   /**
    * Step of the guild screen: 1 city choice, 2 contract list, 4 slot choice, 5 assassin choice, 6
    * confirmation, 7 result.
    */
   private static short guildState;

   /**
    * Whether screen 33's second option led to screen 34; it picks screen 34's text and whether
    * confirming restarts or resumes the level.
    */
   private static boolean secondOptionChosen;

   /**
    * Landscape-sized image the overlay paints into before drawTiles turns it onto the screen.
    */
   private static Image offscreenImage;
   private static Graphics offscreenGraphics;

   /**
    * Set by setScreen when the main menu opens and cleared again by the pause screen.
    */
   private static boolean confirmPending;

   /**
    * Layout type per level index; code branches on type 3 for the touch controls and type 5 for
    * the missing upper layer and the zone handling.
    */
   static int[] levelTypes;

   /**
    * Current level; it indexes the level files, tracks, tile sheets and string block 1 +
    * levelIndex.
    */
   public static int levelIndex;

   /**
    * Per stage, the number of levels open in the level list: one more than the stage's saved
    * level, set by the level-select entry and zeroed on reset.
    */
   private static int[] maxValues;

   /**
    * Set by setScreen on entering screens 12, 13, 16, 17 and 21, and cleared on every other
    * change.
    */
   public static boolean buttonPressed;

   /**
    * Whether updateGame's one-time draw of animation 88 has run for this level.
    */
   private static boolean bgDrawn;

   /**
    * -1 when idle; any value from 0 starts a blink of string 109 in drawScene that ends after 16
    * frames.
    */
   static int flashCounter;

   /**
    * Frames left for message, the timed text set by script command 107 and drawn near the bottom
    * of the scene.
    */
   private static int messageTime;

   private static String message;

   /**
    * Zones of type-5 levels: each is a rectangle tested with Actor.intersects whose element [4] is
    * 1 while the player is inside it.
    */
   public static int[][] entries;

   public static int entryCount;

   /**
    * Level statistics shown on the results screen: [0] and [3] counts shown in rows one and four,
    * [1] raised on every resume, [2] play time in milliseconds.
    */
   public static int[] counters;

   /**
    * Score tables indexed by currentStage: base points, points per counted item or coin, and the
    * bonus for finishing under 180, 300 or 600 seconds.
    */
   private static final int[] stageBaseScore;

   private static final int[] pointsPerItem;

   private static final int[] fastTimeBonus;

   private static final int[] mediumTimeBonus;

   private static final int[] slowTimeBonus;

   /**
    * While true, elapsedMillis counts down each game frame and reaching 0 opens screen 12.
    */
   public static boolean timerRunning;

   /**
    * Countdown value restored into elapsedMillis when a level resumes.
    */
   public static long savedTimestamp;

   /**
    * Remaining countdown in milliseconds; -1 when no countdown is set.
    */
   public static long elapsedMillis;

   /**
    * Whether the results screen has already stored scores and progress for this visit.
    */
   private static boolean resultsSaved;

   /**
    * Upgrade id applied for each level index up to the current one by applyLevelState.
    */
   private static int[] playerStats;

   /**
    * Four actors drawing from sprite set 26; index 2 shows the loading animation.
    */
   private static Actor[] panels;

   /**
    * Save stage, 0 to 2; it indexes the score tables, the best-score rows and progress bytes 14 to
    * 16 of saveData.
    */
   public static int currentStage;

   /**
    * Row of menuEntries shown by the main menu screen.
    */
   private static int menuBlock;

   /**
    * Selected row of whichever menu or list is on screen; most screen changes reset it to 0.
    */
   public static int cursor;

   /**
    * Active menu table: each row is a menu block and each value is both the string id of its label
    * in block 0 and the action handleMenuKeys runs for it.
    */
   private static int[][] menuEntries;

   /**
    * Menu table variants chosen by setScreen from whether an assassin is unlocked and whether the
    * overlay reports a touch screen; the key variants leave out entries 46 and 107 and have empty
    * blocks 6 and 7, and only the guild variants list entry 115.
    */
   private static int[][] touchMenuEntriesWithGuild;

   private static int[][] keyMenuEntriesWithGuild;

   private static int[][] touchMenuEntries;

   private static int[][] keyMenuEntries;

   /**
    * Set when the pause screen opens; the next main menu frame then draws its background through
    * drawFrame instead of copying the cached image.
    */
   private static boolean menuFrameDue;

   /**
    * Entry the open confirmation dialog belongs to (0, 8, 11, 12 or 99), or -1;
    * updateConfirmDialog reads it to choose the message and the action.
    */
   private static int confirmEntry;

   /**
    * Set when stage choice was reached from the level-select path, so picking a stage opens the
    * level list instead of starting a level.
    */
   private static boolean pendingNext;

   /**
    * Set by the new-game entry; with it set, starting level 0 also sets autoSaved.
    */
   private static boolean canAutoSave;

   public static boolean autoSaved;

   /**
    * Read from the application property HAS-BLOOD on the loading screen; true only for the value
    * 1.
    */
   public static boolean bloodEnabled;

   /**
    * Height the black bars at the top and bottom of the scene move toward, 50 px per frame, and
    * their current height.
    */
   public static int letterboxTarget;
   public static int letterboxHeight;

   /**
    * HUD actor showing the tier icon; initHud rebuilds it for each level.
    */
   private static Actor hudIcon;

   /**
    * HUD actor showing the stat bar, clipped to its filled width when drawn.
    */
   private static Actor hudBar;

   /**
    * Current stat tier, 60, 80 or 100; it divides the HUD bar and caps Actor.statValues[1].
    */
   public static byte difficulty;

   /**
    * Raised by 20 with each tier step below the cap and carried between levels with the tier.
    */
   public static byte healthStep;

   /**
    * Tier values carried from one level into the next and restored when a level starts.
    */
   private static byte carriedDifficulty;

   private static byte carriedHealthStep;

   public static int hudShift;

   /**
    * Text box at the bottom of the HUD; hudMessageTicks counts its frames, and a negative count
    * keeps it up.
    */
   public static String hudMessage;

   public static int hudMessageTicks;

   private static Actor hudExtra;

   /**
    * Coins at the start of the current level; coins picked up go to bonusCoins until the results
    * screen merges them.
    */
   public static int coins;

   /**
    * Coins carried into the next level and saved at offset 46.
    */
   private static int carriedCoins;

   /**
    * Coins picked up in the current level; the HUD shows (coins + bonusCoins) % 50.
    */
   public static int bonusCoins;

   /**
    * Value bonusCoins is restored to when a level resumes.
    */
   public static int savedCoins;

   private static Actor cursorSprite;

   private static int menuBaseY;

   /**
    * Per level, the sprite ids of the lower and upper tile sheets in resource /13, two entries per
    * level.
    */
   private static byte[] tileIndexes;

   /**
    * Palette of the upper tile sheet at index levelIndex * 2; 0 keeps the default.
    */
   private static byte[] tilePalettes;

   /**
    * Ring back buffer of the tile map, 260 wide and 420 tall in portrait, which holds 21 by 13
    * tiles of the landscape map.
    */
   private static Image backImage;

   private static Graphics backGraphics;

   /**
    * Forces drawMapRegion to redraw every visible tile into the ring buffer.
    */
   private static boolean mapDirty;

   /**
    * Tile columns and rows last drawn into the ring buffer; drawMapRegion compares the new range
    * with them to draw only the strip that came into view.
    */
   private static int dirtyLeft;

   private static int dirtyTop;

   private static int dirtyRight;

   private static int dirtyBottom;

   /**
    * While false, drawBackBuffer does nothing, so the map can be drawn into the ring buffer
    * without touching the screen.
    */
   private static boolean backBufferReady;

   /**
    * Player and named actors reachable from other classes; clearLevel resets player and
    * thirdActor.
    */
   public static Actor player;
   public static Actor secondActor;
   public static Actor thirdActor;
   public static Actor fourthActor;

   // Size of the actor tables below.
   public static int actorCapacity;

   /**
    * Level actors with null holes; actorTotal is one past the highest slot ever used.
    */
   public static Actor[] actors;
   public static int actorTotal;

   /**
    * Actors to draw this frame in ascending depth, rebuilt by drawScene.
    */
   public static Actor[] drawList;
   public static int drawCount;

   /**
    * Stack of null slots in actors that addSprite reuses before appending.
    */
   private static int[] freeSlots;

   private static int freeCount;

   /**
    * Most actors scriptActors can hold.
    */
   private static int maxSprites;

   /**
    * Actors spawned by script blocks of type 3, found again by spawnKey and forgotten when a
    * script ends.
    */
   private static Actor[] scriptActors;

   private static int scriptActorCount;

   /**
    * Saved state of the level's actors, 14 bytes per save slot, written by saveSprite and read
    * back by loadSprites on resume.
    */
   public static byte[] dataBuffer;
   /**
    * One byte per save slot; removeSprite writes -99 into the slot of an actor it removes.
    */
   public static byte[] spriteSaveFlags;

   /**
    * Character map of the font, read from page 0 of resource /1.
    */
   private static short[] fontCharMap;

   /**
    * Actor records of the current level: each is a count byte followed by that many little-endian
    * shorts.
    */
   private static byte[] levelBytes;

   /**
    * Resource holding each level's map layers, indexed by levelIndex; levelPrefixes lists the same
    * names for the upper layer.
    */
   private static String[] levelFiles;

   /**
    * One flag per sprite set, 1 when an actor of the level needs it; filled in loading step 9.
    */
   private static int[] neededSpriteSets;

   /**
    * Size in tiles of the layer last read by loadTileLayer.
    */
   private static int mapWidth;

   private static int mapHeight;

   /**
    * Level size in pixels, from mapWidth and mapHeight after the lower layer is read.
    */
   private static int levelWidth;

   private static int levelHeight;

   /**
    * Tile ids of the lower layer, 0xff for an empty cell, and their flip bits, two per tile and
    * four tiles per byte.
    */
   private static byte[] bottomTileIds;

   private static byte[] bottomTileFlags;

   /**
    * Collision value per tile, row-major with mapWidth cells per row; -1 entries become 0 on load.
    */
   private static byte[] collisionMap;

   /**
    * Tile ids and flip bits of the upper layer; read only on levels whose type is not 5.
    */
   private static byte[] topTileIds;

   private static byte[] topTileFlags;

   /**
    * Row length of the lower layer in tiles.
    */
   private static int bottomRowStride;

   /**
    * Row count of the map, used to clamp the visible rows.
    */
   private static int mapRowCount;

   /**
    * Row length of the upper layer in tiles; its columns wrap modulo this value.
    */
   private static int topRowStride;

   public static int bonusPoints;

   private static final String[] levelPrefixes;

   /**
    * 256 sine values from resource /14, indexed by angle * 256 / 360.
    */
   private static int[] sineTable;

   private static String[][] assetTables;

   /**
    * Raw string blocks read from resource /12, and for each block the offsets bounding its
    * strings.
    */
   private static byte[][] pageBytes;

   private static short[][] stringOffsetsTable;

   // 240x400 off-screen image and its graphics context.
   private static Image cachedImage;

   private static Graphics cachedGraphics;

   /**
    * Whether the cached menu background must be repainted before it is copied.
    */
   private static boolean drawPending;

   /**
    * Whether the level list has drawn its up and down arrows this frame.
    */
   private static boolean upArrowShown;

   private static boolean downArrowShown;

   /**
    * Whether the last touch moved the level-list cursor upward.
    */
   private static boolean movedUp;

   /**
    * Rows the level list shows at once.
    */
   private static int visibleCount;

   /**
    * First menu row shown when a menu scrolls.
    */
   private static int scrollOffset;

   /**
    * Rows a paged menu shows at once.
    */
   private static int pageSize;

   /**
    * Whether the current menu shows only pageSize rows from scrollOffset.
    */
   private static boolean menuPaged;

   /**
    * Script data of the level: per script, one byte block per condition, each ending with two
    * bytes that give the offset of its first command group.
    */
   private static byte[][][] nestedBlocks;

   /**
    * Id of each script as named by script commands and actors.
    */
   private static short[] scriptIds;

   /**
    * Frame count of each script: -1 idle, -2 finished, 0 or more while running.
    */
   private static short[] scriptCounters;

   /**
    * Read position in each script block; a block is live while this is below its length minus 2.
    */
   private static int[][] scriptOffsets;

   /**
    * While true, scripts neither run nor count as running; dialogue opened by a script sets it.
    */
   private static boolean scriptsPaused;

   /**
    * Skip request for the running cutscene; skipAllowed says whether a skip is accepted now.
    */
   private static boolean skipRequested;
   private static boolean skipAllowed;

   /**
    * Whether the running script lets actors update and the HUD draw, as startScriptSilently sets.
    */
   private static boolean autoStart;

   /**
    * Time the last restart-pending script ended.
    */
   public static long lastMillis;

   /**
    * Key prompt of the running script: [0] the mask expected, [1] the answer state, [2] the index
    * into keyPromptAnims.
    */
   private static int[] keyPrompt;

   /**
    * Whether the on-screen control buttons are drawn this frame.
    */
   private static boolean keyPromptButtons;

   /**
    * Payload length in bytes of script commands 100 to 107.
    */
   private static int[] commandLengths;

   /**
    * Prompt animation per key bit index; the next two animations show a right and a wrong answer.
    */
   private static int[] keyPromptAnims;

   /**
    * Actor showing the key prompt, or null.
    */
   public static Actor keyPromptActor;

   /**
    * Save data of 512 bytes: 8 stage, 10 flags, 14 to 16 progress per stage with the level in the
    * low nibble and 0x10 once finished, 17 to 39 the checkpoint, 42 to 46 carried values, and from
    * 48 the best scores, 14 bytes per stage.
    */
   static byte[] saveData;

   /**
    * Guild record of 15 bytes, three per assassin: experience / 100, experience % 100 and the
    * unlock byte.
    */
   private static byte[] recordData;

   /**
    * Non-zero for each assassin unlocked by unlockAssassin or read as unlocked from the guild
    * record.
    */
   public static byte[] assassinUnlocked;

   /**
    * Progress flag bits: 4 and 8 mark one-time coin messages as shown, and 16 survives every
    * reset.
    */
   private static int flags;

   /**
    * Keys pressed during the previous frame; wasKeyPressed tests it.
    */
   private static int framePresses;

   private static int actorCount;

   /**
    * Presses gathered since the last updateEventCounters, from key events and simulated button
    * taps.
    */
   private static int keysPressed;

   /**
    * Keys held since their press; any key release clears it.
    */
   private static int keysHeld;

   static int sameKeysFrames;

   /**
    * Held keys as seen at the last frame boundary; isKeyDown tests it.
    */
   private static int keysDown;

   /**
    * Keys released during the previous frame; isKeyLatched tests it.
    */
   private static int keysLatched;

   /**
    * Releases gathered since the last frame boundary.
    */
   private static int keysReleased;

   /**
    * Last non-zero framePresses, compared by isKeyRepeating.
    */
   private static int lastFramePresses;

   private static boolean levelCompleted;

   private static boolean ended;

   /**
    * Direction the player last pressed, true for right; hitTestButton uses it to pick the action
    * button's mask.
    */
   private static boolean lastMoveRight;

   /**
    * Set while an up key is held and the player is able to interact.
    */
   public static boolean interactPressed;

   /**
    * Set while an up key is held.
    */
   public static boolean upPressed;

   /**
    * First level index of each chapter; chapter c covers chapterStarts[c] up to chapterStarts[c +
    * 1] - 1.
    */
   private static int[] chapterStarts;

   /**
    * Chapter picked on screen 19, whose levels the level list shows.
    */
   private static int selectedChapter;

   /**
    * Position of the scrolling text; it drops by creditsSpeed each frame and returns to
    * creditsReset when the text ends.
    */
   private static int creditsY;

   /**
    * Text scrolling on the story and text screens; null makes the screen load it again.
    */
   private static String creditsText;

   /**
    * Digit after the first backslash marker found during layout, or 0 when none; -1 before layout.
    */
   private static int highlightPage;

   /**
    * Pixels the text moves per frame, 0 to 3.
    */
   private static int creditsSpeed;

   /**
    * Height of the text box; setScreen sets it to 154.
    */
   private static int creditsHeight;

   /**
    * Starting position of the scroll, 40 + creditsHeight - 25.
    */
   private static int creditsReset;

   /**
    * Strip image the text is drawn into line by line before it is copied to the screen.
    */
   private static Image textImage;

   private static Graphics textGraphics;

   /**
    * Whether drawScrollingText must split the text into lines again.
    */
   private static boolean textLayoutDirty;

   /**
    * Character index where each line starts; element 0 is -1.
    */
   private static int[] lineStarts;

   private static int lineCount;

   /**
    * Tracks loaded up front by loadResourceTable; the rest load on first use.
    */
   private static final boolean[] preloadTracks;

   /**
    * Audio mode: soundOn plays every track, musicOnly only tracks 12 and below, and neither
    * silences everything.
    */
   private static boolean soundOn;

   public static boolean musicOnly;

   /**
    * String id of the current audio mode's label: 23, 95 or 96.
    */
   private static int soundModeLabel;

   /**
    * Track last started.
    */
   private static int currentTrack;

   // Track to resume when the canvas is shown again; -1 when none.
   private static int resumeTrack;

   /**
    * Volume used for every track.
    */
   private static int musicVolume;

   /**
    * Priority per track; startTrack compares them before replacing a playing track.
    */
   private static final byte[] trackPriorities;

   /**
    * Track played by each level index.
    */
   private static byte[] levelTracks;

   /**
    * Actor showing the speaker's portrait in dialogue.
    */
   private static Actor speakerPortrait;

   /**
    * Whether the dialogue screen must draw the scene behind its text.
    */
   private static boolean needsLayout;

   /**
    * Dialogue kind: -1 none, 0, 4, 5 and 7 a single text, 1 to 3 a sequence of speaker lines.
    */
   public static int dialogMode;

   /**
    * Line of the sequence shown now; dialogue ends once it reaches lineTotal.
    */
   private static int dialogueLine;

   private static int lineTotal;

   private static String[] lines;

   private static int[] lineTypes;

   /**
    * Script to start after the dialogue, or -1 and below for none.
    */
   public static int currentScript;

   /**
    * First wrapped line shown in the dialogue box.
    */
   private static int scrollLine;

   /**
    * True between pointerPressed and pointerReleased; key events are ignored meanwhile.
    */
   private static boolean pointerDown;

   /**
    * Width of the portrait surface, used to turn a pointer's x into a landscape y.
    */
   private static int canvasHeight;

   /**
    * Landscape height used by isTapInside.
    */
   private static int canvasBottom;

   /**
    * Widths of the left and right softkey buttons from the last drawSoftkeys, -1 before any.
    */
   private static int buttonWidth;

   static int rightButtonWidth;

   /**
    * Landscape coordinates of the pointer: the fields named Y hold landscape x and those named X
    * landscape y. tap is the release of the previous frame, lastTouch the contact of the previous
    * frame, release and touch the latest events.
    */
   private static int tapY;

   private static int tapX;

   private static int releaseY;

   private static int releaseX;

   private static int lastTouchY;

   private static int lastTouchX;

   private static int touchY;

   private static int touchX;

   /**
    * Set by pointerReleased so updatePointerState drops the contact after one frame.
    */
   private static boolean touchReleased;

   /**
    * Whether the last press happened on the dialogue screen; isTapInside ignores dialogue taps
    * otherwise.
    */
   private static boolean inGameMenu;

   /**
    * Unit accepted by setFocusedUnit, and the counter that gates replacing it.
    */
   public static Actor pendingUnit;

   private static int pendingTimer;

   /**
    * 60 by 60 area in front of the player, from updateUnitBounds.
    */
   public static int[] unitBounds;

   /**
    * Graphics the rotated image helpers draw on.
    */
   private static Graphics activeGraphics = null;
   private static Graphics spareGraphics = null;

   /**
    * Size of the portrait surface.
    */
   static int screenHeight = 400;
   static int screenWidth = 240;

   /**
    * Display passed to the constructor.
    */
   private static Display display;

   private static long startMillis;

   /**
    * The one canvas, set by the constructor.
    */
   static GameCanvas instance;
   /**
    * Tables from key codes to small numbers, built in the constructor.
    */
   private static Hashtable keyCodeMap;
   private static Hashtable gameActionMap;

   private static int trigScale = 256;
   /**
    * Generator behind randomRange, seeded with the creation time.
    */
   private static Random random;

   // Angle units in a full circle; the constants below are fractions of it.
   private static int angleScale = 256;

   /**
    * With angleScale 256 these come to 64, 128, 192 and 256.
    */
   static final int angle90 = 90 * angleScale / 360;
   private static int angle180 = 180 * angleScale / 360;
   private static int angle270 = 270 * angleScale / 360;
   private static int angle360 = 360 * angleScale / 360;

   private static int hudWidth = 804;
   /**
    * Name of the open resource file; openResource does nothing more when asked for the same name.
    */
   private static String currentResource;

   /**
    * Stream of the open resource page.
    */
   private static InputStream   resourceStream;
   /**
    * Source used by openStream: 1 application resources, 2 none, 3 the memoryData array.
    */
   private static int loadMode;
   private static byte[] memoryData;
   private static int memoryOffset;
   /**
    * Bytes consumed from resourceStream since it was opened; seekPage uses it to skip forward or
    * reopen.
    */
   private static int bytesRead;
   /**
    * Entries in the open resource across all pages.
    */
   private static short entryTotal;
   /**
    * Offsets of the current page's entries, one more than its entry count.
    */
   private static int[] entryOffsets;
   /**
    * Pages in the open resource; pageStarts holds the first entry index of each.
    */
   private static short pageTotal;
   private static short[] pageStarts;
   /**
    * Page whose file resourceStream is reading.
    */
   private static int pageIndex;

   /**
    * First byte of the entry seekPage last moved to; seekPage reads it off before the caller reads
    * the rest.
    */
   static int currentByte;
   private static boolean pendingRead;
   private static byte[] skipBuffer;

   /**
    * Byte arrays read from resource /0, returned as text by readText.
    */
   private static byte[][] resourceData;

   /**
    * Bytes read through readStreamByte; reset before the font's character map is read.
    */
   private static int readCount = 0;
   private static RecordStore recordStore;

   /**
    * Color held in fillBuffer, whose 256 pixels the pattern fill copies.
    */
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
      cameraUpdateFlags = 1;
      cameraSnapFlag = 2;
      cameraKeepFollowFlag = 4;
      cameraReset = false;
      markStack = new int[500];
      markTop = -1;
      cursorRegion = new int[3];
      splashStartTime = 0L;
      teamHasMember = false;
      cityIndex = 0;
      lastVisibleContract = 0;
      contractIndex = 0;
      assassinIndex = -1;
      selectedSlot = 0;
      missionSucceeded = true;
      progressPercent = 0;
      missionProgress = 0;
      iconSprite = null;
      cityMapSprite = null;
      guildState = 1;
      secondOptionChosen = false;
      levelTypes = new int[]{0, 0, 0, 1, 1, 1, 1, 1, 1};
      maxValues = new int[3];
      bgDrawn = false;
      flashCounter = -1;
      messageTime = 0;
      message = null;
      counters = new int[6];
      stageBaseScore = new int[]{200, 300, 500};
      pointsPerItem = new int[]{50, 100, 150};
      fastTimeBonus = new int[]{150, 200, 300};
      mediumTimeBonus = new int[]{100, 150, 200};
      slowTimeBonus = new int[]{50, 100, 150};
      elapsedMillis = -1L;
      resultsSaved = false;
      playerStats = new int[]{0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
      panels = new Actor[4];
      currentStage = 0;
      menuBlock = 0;
      menuEntries = new int[][]{{110, 1, 3, 46, 4, 115, 6, 7, 8}, {11, 12, 24, 6, 0, 8}, {10}, {2, 1, 3, 46, 4, 115, 6, 7, 8},
            {48, 49, 50}, {15, 16}, {110, 1, 3, 46, 107, 4, 115, 6, 7, 8}, {2, 1, 3, 46, 107, 4, 115, 6, 7, 8},
            {24, 99}};
      touchMenuEntriesWithGuild = new int[][]{{110, 1, 3, 46, 4, 115, 6, 7, 8}, {11, 12, 24, 6, 0, 8}, {10}, {2, 1, 3, 46, 4, 115, 6, 7, 8},
            {48, 49, 50}, {15, 16}, {110, 1, 3, 46, 107, 4, 115, 6, 7, 8}, {2, 1, 3, 46, 107, 4, 115, 6, 7, 8},
            {24, 99}};
      keyMenuEntriesWithGuild = new int[][]{{110, 1, 3, 4, 115, 6, 7, 8}, {11, 12, 24, 6, 0, 8}, {10}, {2, 1, 3, 4, 115, 6, 7, 8},
            {48, 49, 50}, {15, 16}, new int[0], new int[0], {24, 99}};
      touchMenuEntries = new int[][]{{110, 1, 3, 46, 4, 6, 7, 8}, {11, 12, 24, 6, 0, 8}, {10}, {2, 1, 3, 46, 4, 6, 7, 8},
            {48, 49, 50}, {15, 16}, {110, 1, 3, 46, 107, 4, 6, 7, 8}, {2, 1, 3, 46, 107, 4, 6, 7, 8}, {24, 99}};
      keyMenuEntries = new int[][]{{110, 1, 3, 4, 6, 7, 8}, {11, 12, 24, 6, 0, 8}, {10}, {2, 1, 3, 4, 6, 7, 8}, {48, 49, 50},
            {15, 16}, new int[0], new int[0], {24, 99}, {136, 137}, {24, 135}};
      menuFrameDue = true;
      confirmEntry = -1;
      pendingNext = false;
      canAutoSave = false;
      autoSaved = false;
      // Every tier value starts at the lowest tier, 60.
      difficulty = 60;
      healthStep = 60;
      carriedDifficulty = 60;
      carriedHealthStep = 60;
      menuBaseY = 280;
      tileIndexes = new byte[]{0, 2, 0, 2, 0, 2, 1, 3, 0, 3, 1, 3, 1, 3};
      tilePalettes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0};
      backBufferReady = true;
      actorCapacity = 300;
      actors = new Actor[300];
      drawList = new Actor[actorCapacity];
      freeSlots = new int[actorCapacity];
      freeCount = 0;
      maxSprites = 10;
      scriptActors = new Actor[10];
      // actorCapacity * 14 = 4200 bytes, one 14-byte record per actor slot.
      dataBuffer = new byte[actorCapacity * 14];
      spriteSaveFlags = new byte[actorCapacity];
      levelFiles = new String[]{"/5", "/6", "/7", "/8", "/9", "/10", "/11"};
      neededSpriteSets = new int[34];
      levelPrefixes = new String[]{"/5", "/6", "/7", "/8", "/9", "/10", "/11"};
      assetTables = new String[9][];
      pageBytes = new byte[9][];
      stringOffsetsTable = new short[9][];
      // Created when the class loads, so the cached menu image exists before any screen runs.
      cachedGraphics = (cachedImage = Image.createImage(240, 400)).getGraphics();
      drawPending = true;
      upArrowShown = false;
      downArrowShown = false;
      movedUp = false;
      visibleCount = 3;
      scrollOffset = 0;
      pageSize = 4;
      menuPaged = false;
      autoStart = false;
      lastMillis = 0L;
      // Command 100 carries 6 bytes, 103 none, 106 and 107 four; commandLength subtracts 100 to
      // index this table.
      commandLengths = new int[]{6, 2, 2, 0, 2, 2, 4, 4};
      keyPromptAnims = new int[]{39, 42, 45, 48, 51, 54, 57, 60, 63, 66};
      saveData = new byte[512];
      recordData = new byte[15];
      assassinUnlocked = new byte[5];
      levelCompleted = false;
      ended = false;
      lastMoveRight = false;
      interactPressed = false;
      upPressed = false;
      chapterStarts = new int[]{0, 6, 8, 13};
      highlightPage = -1;
      creditsSpeed = 2;
      lineStarts = new int[400];
      preloadTracks = new boolean[]{false, false, false, false, true, true, false, false, false, false, false, true, true,
            true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true};
      soundOn = false;
      musicOnly = false;
      resumeTrack = -1;
      musicVolume = 80;
      trackPriorities = new byte[]{1, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 2, 2, 5, 3, 4, 4, 5, 4, 3, 3, 4, 4, 4, 4, 4, 4, 4, 5, 4, 3, 3,
            3};
      levelTracks = new byte[]{1, 1, 1, 2, 1, 2, 10, 9};
      needsLayout = true;
      lines = new String[15];
      lineTypes = new int[15];
      scrollLine = 0;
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

   /**
    * Asks the overlay whether entry 107 is shown; the menus use it to choose tables and to allow
    * the scrolling label of entry 46.
    */
   private static boolean isDeviceReady() { return Overlay.isEntry107Shown(); }

   /**
    * Makes this canvas the current full-screen display, builds the key tables, seeds the random
    * generator with the current time and starts on screen 0.
    */
   GameCanvas(Object midlet, Object displayRef) {
      instance = this;
      display = (Display) displayRef;
      setFullScreenMode(true);
      if (display != null && display.getCurrent() != this)
         display.setCurrent(this);

      // Key code to game action tables.
      gameActionMap = new Hashtable<Integer, Integer>();
      keyCodeMap    = new Hashtable<Integer, Integer>();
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
      keyCodeMap.put(new Integer(-6),   new Integer(18));
      keyCodeMap.put(new Integer(-7),  new Integer(19));
      keyCodeMap.put(new Integer(-8), new Integer(24));
      gameActionMap.put(new Integer(-5),  new Integer(5));
      gameActionMap.put(new Integer(-1),   new Integer(1));
      gameActionMap.put(new Integer(-2),  new Integer(2));
      gameActionMap.put(new Integer(-3),  new Integer(3));
      gameActionMap.put(new Integer(-4), new Integer(4));

      // init frame
      startMillis = System.currentTimeMillis();
      paused = false;
      long currentTime = System.currentTimeMillis();
      // A generator left from an earlier canvas is reseeded, so each start draws a new sequence.
      if (GameCanvas.random == null)
      {
         GameCanvas.random = new Random(currentTime);
      } else
      {
         GameCanvas.random.setSeed(currentTime);
      }
      GameCanvas.screenId       = 0;
      previousScreenId       = -1;
      GameCanvas.stateTicks     = 0;
      frameStartTime = System.currentTimeMillis();
   }

   /**
    * Called when the canvas is hidden: remembers the playing track so showNotify can restart it,
    * then stops audio.
    */
   public final void hideNotify() {
      resumeTrack = currentTrack;
      GameCanvas.pauseAudio();
   }

   /**
    * Called when the canvas is shown again: moves gameplay to the pause menu, sets the cursor of
    * the menu or dialog on screen, restarts remembered music where allowed, clears keys and asks
    * for a redraw.
    */
   public final void showNotify() {
      // Screens 1, 9, 15, 26 and 32 are left as they are; of the others, only gameplay screens 8,
      // 17 and 21 go to the pause menu, with every touch coordinate dropped so no old tap acts
      // there.
      if(screenId != 1 && screenId != 9 && screenId != 15 && screenId != 26 && screenId != 32)
      {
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
      // The pause menu and the retry prompt open on their first entry.
      if(screenId == 14 || screenId == 12)
         cursor = 0;
      // While a confirm dialog is open for one of these entries, the cursor goes to entry 1.
      if(confirmEntry == 8 || confirmEntry == 12 || confirmEntry == 0 || confirmEntry == 99)
         if(confirmOpen)
            cursor = 1;
      // Screen 34 and the quit dialog open on entry 1.
      if(screenId == 34 || screenId == 11 || confirmEntry == 8)
         cursor = 1;
      // Advances the pointer state one step, as at the end of a frame.
      GameCanvas.updatePointerState();
      // Restarting the tick clock keeps the hidden time out of the play time run adds.
      tickStartTime = System.currentTimeMillis();
      // Only tracks 0, 1, 2 and 9 resume, and none of them on the listed screens.
      if((resumeTrack == 0 || resumeTrack == 1 || resumeTrack == 9 || resumeTrack == 2) && resumeTrack >= 0 && screenId != 14 && screenId != 9 && screenId != 7 && screenId != 32 && screenId != 23 && screenId != 26 && screenId != 1 && screenId != 5 && screenId != 33 && screenId != 34)
         GameCanvas.startTrack(resumeTrack, false);
      GameCanvas.clearKeys();
      needsRedraw = true;
   }
	/**
	 * Landscape layout size; the drawing helpers rotate it onto the 240 by 400 portrait surface.
	 */
	private static final int SCR_W = 400;
	private static final int SCR_H = 240;

	/**
	 * Mask keyToMask gives for codes 6 and -6; a tap on the left softkey button sets it too.
	 */
	private static final int KEY_SELECT = 262144;
	/**
	 * Mask for codes 7 and -7; a tap on the right softkey button sets it, and most screens treat
	 * it as back.
	 */
	private static final int KEY_START = 131072;

	/**
	 * Tile size in pixels.
	 */
	private static final int TILE = 20;

	/**
	 * Cap on the camera's vertical step and top of its horizontal ramp, in pixels per frame.
	 */
	private static final int CAM_LERP = 28;
	/**
	 * Frames since a frame last had presses, for isKeyRepeating.
	 */
	private static int framesSincePress;

	/**
	 * Draws the current screen, then schedules the next frame and waits
	 * for the rest of the frame delay.
	 */
	public final void paint(Graphics graphics) {
		try {
			// Actor draws through its own static Graphics, so both point at this frame's surface.
			screenGraphics = graphics;
			Actor.graphics = graphics;
			// Incremented before dispatch, so the first frame after setScreen sees 1.
			stateTicks++;
			switch (screenId) {
			case 0: {
				// splash logo
				initTables();
				// setClip(0, 0, 240, 400) covers the whole portrait surface; most screens start
				// this way.
				screenGraphics.setClip(0, 0, 240, 400);
				screenGraphics.setColor(0);
				fillMirroredRect(screenGraphics, 0, 0, SCR_W, SCR_H);
				try {
					// A logo that fails to load leaves logoImage null, and drawScaledImage's own
					// catch then skips the draw.
					if (logoImage == null) {
						logoImage = Image.createImage("/logo.png");
					}
				} catch (Exception e) {
				}
				activeGraphics = screenGraphics;
				drawScaledImage(screenGraphics, logoImage, 200, 100, 3, true);
				// Recorded only once, so the wait on screen 1 counts from the first logo frame.
				if (splashStartTime == 0L) {
					splashStartTime = System.currentTimeMillis();
				}
				// Screen 1 runs its loading steps from the next frame on.
				setScreen(1);
				break;
			}
			case 1:
				// first loading steps, spread over several frames
				screenGraphics.setClip(0, 0, 240, 400);
				cursor = 0;
				activeGraphics = screenGraphics;
				// Step 1 opens resource /1: page 0 holds the character map that readObject
				// decodes, and entry 1 the font sprite.
				if (stateTicks == 1) {
					sprites = new Sprite[34];
					openResource("/1");
					seekPage(0);
					readCount = 0;
					Object data = readObject(resourceStream);
					// readObject counts its bytes in readCount; adding them keeps bytesRead in
					// step with the stream so later seeks skip the right amount.
					bytesRead += readCount;
					fontCharMap = (short[]) data;
					(font = loadSprite(1)).setCharMap(fontCharMap);
					font.charSpacing = 1;
					font.setCacheSlot(2);
					Sprite.configureCache(2, 30);
					releaseStream();
				} else if (stateTicks == 2) {
					// Step 2 loads string block 0, which every getString(0, …) call needs; step 3
					// does nothing.
					loadStringBlock(0);
				} else if (stateTicks >= 4) {
					// From step 4 on, sleep out the rest of 3 s since splashStartTime: after 1200
					// ms it sleeps 1800. Then the second splash, screen 26, takes over.
					if (System.currentTimeMillis() - splashStartTime < 3000L) {
						Thread.sleep(3000L - (System.currentTimeMillis() - splashStartTime));
					}
					logoImage = null;
					setScreen(26);
				}
				// Each loading frame ends by asking for garbage collection.
				System.gc();
				break;
			// Screen 2, main menu.
			case 2:
				if (repaintRequested) {
					needsRedraw = true;
				}
				if (titleSprite != null) {
					titleSprite = null;
				}
				// cursorRegion is reset each frame; drawMenuList fills it again if it draws entry
				// 46.
				if (!confirmOpen) {
					cursorRegion[0] = -1;
					cursorRegion[1] = 0;
					cursorRegion[2] = 0;
					// Unless coming from loading screen 35, the first menu frame after start or
					// after the pause screen draws the background through drawFrame; later frames
					// copy the cached image.
					if (previousScreenId != 35 && menuFrameDue) {
						menuFrameDue = false;
						drawFrame(0);
					} else {
						if (drawPending) {
							// redraw the cached menu background image
							Graphics savedGraphics = screenGraphics;
							screenGraphics = cachedGraphics;
							backgroundSprite.paintFrame(screenGraphics, 0, 120, 120, 0, 0, 0);
							try {
								// Sprite set 1 may have been dropped by a level start, so it is
								// reloaded here before the cached image is painted.
								if (sprites[1] == null) {
									openResource("/2");
									sprites[1] = loadSprite(1);
									sprites[1].loadModules(0, 0, -1, -1);
									sprites[1].releaseData(null, 0, 0);
									releaseStream();
								}
							} catch (Exception e) {
							}
							sprites[1].paintFrame(screenGraphics, 0, 200, 5, 0, 0, 0);
							screenGraphics = savedGraphics;
							drawPending = false;
						}
						// The cached background is copied every frame, whether it was repainted or
						// not.
						activeGraphics.drawImage(cachedImage, 0, 0, 0);
					}
					font.setPalette(0);
					// Lists start at y 90 for blocks 0, 2, 3, 6 and 7, at 130 for block 4 and at
					// 125 for the others.
					drawMenuPanel(menuBlock, 200, menuBlock == 2 ? 90 : menuBlock == 4 ? 130 : menuBlock != 0 && menuBlock != 3 && menuBlock != 6 && menuBlock != 7 ? 125 : 90);
					font.setPalette(0);
					needsRedraw = true;
					// The marker beside entry 46 shows only when its row was drawn, on blocks 0
					// and 3, with entry 107 shown and no dialog open.
					if (cursorRegion[0] >= 0 && (menuBlock == 0 || menuBlock == 3) && isDeviceReady() && !confirmOpen) {
						int palette = font.getPalette();
						String label = getString(0, 46);
						font.measureString(label, null);
						int textWidth = Sprite.lastTextWidth;
						int y = cursorRegion[0] - 15 + 7;
						// While the row is selected and the label (string 46) is wider than 21 px,
						// cursorRegion[1] grows 2 px per frame and wraps by textWidth + 61 once
						// past textWidth. For a 100 px label it climbs to 102, then drops to -59.
						if (cursorRegion[2] == 1 && textWidth > 21) {
							cursorRegion[1] += 2;
							if (cursorRegion[1] > textWidth) {
								cursorRegion[1] -= textWidth + 61;
							}
						} else {
							cursorRegion[1] = 0;
						}
						// The clip keeps the drawing to the strip beside entry 46's row.
						setMirroredClip(screenGraphics, 115, y - 6, 21, 31);
						font.setPalette(palette);
						// The marker blinks on frames 0 to 4 of every 10 while flag 16 is clear.
						if (isFlagClear(16) && stateTicks % 10 < 5) {
							setMirroredClip(screenGraphics, 300, y - 6 + 15, 55, 11);
							sprites[17].paintFrame(screenGraphics, 77, 300, cursorRegion[0] + 5, 0, 0, 0);
						}
					}
					// Any navigation, select or back mask, or any touch, asks for a redraw. 16388
					// is the union of the masks of key '2' and code ±1, 33024 of '8' and ±2.
					if (wasKeyPressed(16388) || wasKeyPressed(33024) || wasKeyPressed(32) || wasKeyPressed(KEY_START) || wasKeyPressed(KEY_SELECT) || wasKeyPressed(65536)
							|| isTouchIn(0, 0, SCR_W, SCR_H)) {
						needsRedraw = true;
					}
				}
				if (confirmOpen) {
					updateConfirmDialog();
				} else {
					// End of the chapter's range: maxValues for the stage if that comes before the
					// next chapter's start, else that start. For chapter 0 with maxValues 4, 3 < 6
					// gives 4, so the cursor moves over 4 rows.
					int missionCount = maxValues[currentStage] - 1 < chapterStarts[selectedChapter + 1] ? maxValues[currentStage] : chapterStarts[selectedChapter + 1];
					moveCursor(menuBlock == 2 ? missionCount - chapterStarts[selectedChapter] : menuEntries[menuBlock].length);
				}
				// Key actions run after drawing, so their effect shows from the next frame.
				handleMenuKeys(menuBlock);
				break;
			// Screen 4, assassin guild.
			case 4:
				// assassins guild: city, contract and team selection
				if (iconSprite == null) {
					if (iconSprite == null) {
						loadMissionSprites();
					}
					cityIndex = 0;
					lastVisibleContract = 3;
					contractIndex = 0;
					guildState = 1;
					needsRedraw = true;
					assassinSlots = new short[5];
					assassinRanks = new short[5];
					rankProgress = new short[5];
					loadRecords();
				}
				// State 6 skips the whole draw so only the confirmation dialog below runs.
				if (guildState != 6) {
					screenGraphics.setClip(0, 0, 240, 400);
					screenGraphics.setColor(13355979);
					fillMirroredRect(screenGraphics, 0, 0, SCR_W, SCR_H);
					needsRedraw = false;
					drawGuildHeader();
					switch (guildState) {
					case 1: {
						// State 1, city choice: the city's map frame, name and description, and
						// arrows to the neighboring cities.
						cityMapSprite.paintFrame(screenGraphics, 1 + cityIndex, 160, 0, 0, 0, 0, 0);
						font.setPalette(7);
						font.drawString(screenGraphics, getString(0, 125), 2, 1, 20);
						screenGraphics.setColor(3158064);
						fillMirroredRect(screenGraphics, 10, 73, 125, 16);
						font.drawString(screenGraphics, getString(8, Assets.cityTextIds[cityIndex]), 72, 81, 3);
						screenGraphics.setColor(9474192);
						fillMirroredRect(screenGraphics, 5, 114, 390, 76);
						font.setPalette(6);
						String description = getString(8, Assets.cityTextIds[cityIndex] + 1);
						font.drawText(screenGraphics, description, 200, 119, 17, 0, description.length());
						// Right arrow for cities 0 and 1, left arrow 36 px further left for cities
						// 1 and 2; arrowPositions holds an x and y per city.
						if (cityIndex < 2) {
							iconSprite.paintFrame(screenGraphics, 14, LayoutConstants.arrowPositions[cityIndex << 1], LayoutConstants.arrowPositions[(cityIndex << 1) + 1], 0, 0, 0, 4);
						}
						if (cityIndex > 0) {
							iconSprite.paintFrame(screenGraphics, 15, LayoutConstants.arrowPositions[cityIndex << 1] - 36, LayoutConstants.arrowPositions[(cityIndex << 1) + 1], 0, 0, 0, 4);
						}
						drawSoftkeys(getString(0, 18), "");
						break;
					}
					// State 2, contract list: four rows of the window ending at
					// lastVisibleContract.
					case 2: {
						cityMapSprite.paintFrame(screenGraphics, 1 + cityIndex, 160, 0, 0, 0, 0, 0);
						font.setPalette(7);
						font.drawString(screenGraphics, getString(0, 126), 2, 1, 20);
						screenGraphics.setColor(3158064);
						fillMirroredRect(screenGraphics, 10, 73, 125, 16);
						font.drawString(screenGraphics, getString(8, Assets.cityTextIds[cityIndex]), 72, 81, 3);
						screenGraphics.setColor(4408131);
						for (int row = 0; row < 4; row++) {
							fillMirroredRect(screenGraphics, 40, 112 + row * 25, 320, 18);
						}
						int y = 112;
						int textIndex;
						// textIndex starts one before the first visible contract,
						// lastVisibleContract - 4, or at -1 while the window is at the top, and is
						// pre-incremented per row. With lastVisibleContract 5 the rows show
						// contracts 2 to 5.
						int firstIndex = textIndex = lastVisibleContract >= 4 ? lastVisibleContract - 4 : -1;
						for (int row = 0; row < 4; row++) {
							// A row is highlighted when it is touched or holds contractIndex;
							// touching it also selects it.
							if (isTouchIn(40, y, 320, 18) || row == contractIndex - firstIndex - 1) {
								contractIndex = firstIndex + row + 1;
								screenGraphics.setColor(15073280);
								setMirroredClip(screenGraphics, 0, y - 2, 400, 21);
								drawMirroredLine(screenGraphics, 39, y - 2, 361, y - 2);
								drawMirroredRect(screenGraphics, 40, y, 320, 18);
								drawMirroredRect(screenGraphics, 39, y - 2, 322, 21);
								iconSprite.paintFrame(screenGraphics, 1, 30, y + 3, 0, 0, 0, 0);
							}
							font.drawString(screenGraphics, getString(8, Assets.contractTextIds[cityIndex][++textIndex]), 200, y + 9 - 2, 3);
							setMirroredClip(screenGraphics, 0, 0, SCR_W, SCR_H);
							// Scroll arrows: up past the first contract, down before the last one
							// (7).
							if (contractIndex != 0) {
								sprites[30].paintFrame(screenGraphics, 4, 200, 102, 0, 0, 0);
							}
							if (contractIndex < 7) {
								sprites[30].paintFrame(screenGraphics, 6, 200, 212, 0, 0, 0);
							}
							// A tap on a row queues mask 32, which handleMissionInput sees next
							// frame inside mask 65568.
							if (isTapIn(40, y, 320, 18)) {
								setKeyState(32);
							}
							y += 25;
						}
						drawSoftkeys(getString(0, 18), "");
						break;
					}
					// States 4 and 5 share the team screen; 4 moves between slots, 5 picks the
					// assassin for the selected slot.
					case 4:
					case 5: {
						screenGraphics.setClip(0, 0, 240, 400);
						screenGraphics.setColor(13355979);
						fillMirroredRect(screenGraphics, 0, 0, SCR_W, SCR_H);
						cityMapSprite.paintFrame(screenGraphics, 1 + cityIndex, 160, 0, 0, 0, 0, 0);
						font.setPalette(7);
						font.drawString(screenGraphics, getString(0, 127), 2, 1, 20);
						screenGraphics.setClip(0, 0, 240, 400);
						screenGraphics.setColor(0);
						fillMirroredRect(screenGraphics, 0, 60, 70, 16);
						font.drawString(screenGraphics, getString(0, 117), 35, 68, 3);
						// Five empty markers, then as many filled markers as the contract's first
						// value.
						for (int i = 0; i < 5; i++) {
							iconSprite.paintFrame(screenGraphics, 4, iconSprite.getFrameWidth(4) * i, 76, 0, 0, 0, 0);
						}
						// MISSION_DATA holds four values per contract. contractIndex << 2 is the
						// first value, and offsets +2 and +3 are the ones shown and used below.
						for (int i = 0; i < Assets.MISSION_DATA[cityIndex][contractIndex << 2]; i++) {
							iconSprite.paintFrame(screenGraphics, 3, iconSprite.getFrameWidth(3) * i, 76, 0, 0, 0, 0);
						}
						screenGraphics.setColor(0);
						fillMirroredRect(screenGraphics, 320, 58, 80, 16);
						screenGraphics.setColor(10000536);
						fillMirroredRect(screenGraphics, 320, 74, 80, 16);
						font.drawString(screenGraphics, getString(0, 118), 360, 66, 3);
						// The contract's third value, shown with string 119, is the experience
						// each team member gains on success.
						font.drawString(screenGraphics, new StringBuffer().append(Assets.MISSION_DATA[cityIndex][(contractIndex << 2) + 2]).append(getString(0, 119))
								.toString(), 360, 82, 3);
						screenGraphics.setColor(3158064);
						fillMirroredRect(screenGraphics, 100, 92, 190, 16);
						screenGraphics.setColor(10000536);
						fillMirroredRect(screenGraphics, 100, 108, 190, 5);
						screenGraphics.setColor(3158064);
						fillMirroredRect(screenGraphics, 100, 148, 190, 15);
						font.drawString(screenGraphics, getString(0, 120), 195, 100, 3);
						font.drawString(screenGraphics, getString(0, 123), 195, 155, 3);
						screenGraphics.setClip(0, 0, 240, 400);
						// upper row: team slots
						int slotX = 100;
						for (int slot = 0; slot < 5; slot++) {
							if (slot == selectedSlot) {
								screenGraphics.setColor(16711680);
								fillMirroredRect(screenGraphics, slotX - 2, 114, iconSprite.getFrameWidth(16) + 4, iconSprite.getFrameHeight(16) + 4);
								// In state 4, arrows beside the selected slot show it can move
								// left or right.
								if (guildState == 4) {
									if (selectedSlot > 0) {
										iconSprite.paintFrame(screenGraphics, 15, slotX - 2, 116 + iconSprite.getFrameHeight(16) / 2, 0, 0, 0);
									}
									if (selectedSlot < 4) {
										iconSprite.paintFrame(screenGraphics, 14, slotX + iconSprite.getFrameWidth(16) + 4, 116 + iconSprite.getFrameWidth(16) / 2, 0, 0, 0);
									}
								}
							}
							if (assassinSlots[slot] >= 0) {
								short member = assassinSlots[slot];
								// Negating marks this assassin as placed in a slot; the lower row
								// drawn next reads the sign.
								assassinRanks[member] = (short) -assassinRanks[member];
								iconSprite.paintFrame(screenGraphics, 17, slotX, 116, 0, 0, 0);
							} else {
								iconSprite.paintFrame(screenGraphics, 16, slotX, 116, 0, 0, 0);
							}
							// Touching a slot selects it only outside state 5 and while more
							// assassins have a nonzero rank than slots are filled; a tap then
							// opens state 5 on the first assassin with a nonzero rank.
							if (isTouchIn(slotX - 5, 111, 40, 40)) {
								int assigned = 0;
								int available = 0;
								for (int i = 0; i < 5; i++) {
									if (assassinSlots[i] != -1) {
										assigned++;
									}
								}
								for (int i = 0; i < 5; i++) {
									if (assassinRanks[i] != 0 || assassinRanks[i] >= 5) {
										available++;
									}
								}
								if (guildState != 5 && available > assigned) {
									selectedSlot = slot;
								}
								if (isTapIn(slotX - 5, 111, 40, 40)) {
									int i;
									for (i = 0; i < 5 && assassinRanks[i] == 0 && assassinRanks[i] < 5; i++) {
									}
									if (i < 5) {
										assassinIndex = i;
										guildState = 5;
									}
								}
								needsRedraw = true;
							}
							slotX += 40;
						}
						// lower row: available assassins
						int memberX = 100;
						for (int member = 0; member < 5; member++) {
							if (member == assassinIndex) {
								screenGraphics.setColor(16711680);
								fillMirroredRect(screenGraphics, memberX - 2, 166, iconSprite.getFrameWidth(17) + 4, iconSprite.getFrameHeight(17) + 4);
								if (guildState == 5) {
									if (assassinIndex > 0) {
										iconSprite.paintFrame(screenGraphics, 15, memberX - 2, 168 + iconSprite.getFrameHeight(17) / 2, 0, 0, 0);
									}
									if (assassinIndex < 4) {
										iconSprite.paintFrame(screenGraphics, 14, memberX + iconSprite.getFrameWidth(17) + 4, 168 + iconSprite.getFrameWidth(17) / 2, 0, 0, 0);
									}
								}
							}
							iconSprite.paintFrame(screenGraphics, 17, memberX, 168, 0, 0, 0);
							// Badge modules: a slotted assassin shows module 5 and module 7 -
							// rank, so rank -2 gives 9; a free one shows 7 + rank, so rank 2 also
							// gives 9; a locked one shows module 6.
							if (assassinRanks[member] < 0) {
								iconSprite.paintModule(screenGraphics, 5, memberX + 5, 173, 0);
								iconSprite.paintModule(screenGraphics, 7 - assassinRanks[member], memberX + 25, 193, 0);
							} else if (assassinRanks[member] > 0) {
								iconSprite.paintModule(screenGraphics, 7 + assassinRanks[member], memberX + 25, 193, 0);
							} else {
								iconSprite.paintModule(screenGraphics, 6, memberX + 25 - 2, 190, 0);
							}
							if (isTouchIn(memberX - 5, 163, 40, 40)) {
								// Only an assassin not already slotted, with a nonzero rank below
								// 5, can be highlighted or placed; a tap places it in the selected
								// slot and returns to state 4.
								if (guildState != 4 && indexOf(assassinSlots, member) == -1 && assassinRanks[member] < 5 && assassinRanks[member] != 0) {
									assassinIndex = member;
								}
								if (isTapIn(memberX - 5, 163, 40, 40) && indexOf(assassinSlots, member) == -1 && assassinRanks[member] < 5
										&& assassinRanks[member] != 0) {
									assassinSlots[selectedSlot] = (short) member;
									guildState = 4;
								}
								needsRedraw = true;
							}
							if (member < 4) {
								memberX += 40;
							}
						}
						// experience bar of the selected assassin
						if (guildState == 5 && assassinRanks[assassinIndex] != 0 && indexOf(assassinSlots, assassinIndex) == -1) {
							int level;
							// percent is how far the experience lies between this rank's threshold
							// and the next: with thresholds 100 and 300 and experience 200 it is
							// 50, and the top rank shows 100.
							int percent = (level = assassinRanks[assassinIndex] - 1) == 4 ? 100
									: 100 * (assassinExperience[assassinIndex] - Assets.RANK_EXPERIENCE[level]) / (Assets.RANK_EXPERIENCE[level + 1] - Assets.RANK_EXPERIENCE[level]);
							screenGraphics.setColor(16711680);
							fillMirroredRect(screenGraphics, 100, 201, 190, 10);
							screenGraphics.setColor(7895160);
							fillMirroredRect(screenGraphics, 101, 202, 188, 8);
							screenGraphics.setColor(16777215);
							fillMirroredRect(screenGraphics, 101, 202, percent * 188 / 100, 8);
							font.setPalette(7);
							if (level < 4) {
								// Experience still missing for the next rank, shown with string
								// 122 and that rank's number.
								int needed = Assets.RANK_EXPERIENCE[level + 1] - assassinExperience[assassinIndex];
								font.setPalette(3);
								font.drawString(screenGraphics, new StringBuffer().append(needed).append(getString(0, 122))
										.append(assassinRanks[assassinIndex] + 1).toString(), 200, 216, 3);
								font.setPalette(7);
							} else {
								font.drawString(screenGraphics, getString(0, 124), 200, 216, 3);
							}
						}
						screenGraphics.setColor(16777215);
						// Team power against 5 * the contract's first value plus its fourth,
						// capped at 100: power 6 against 5 * 2 + 5 gives 40, so the bar is 188 *
						// 40 / 100 = 75 px.
						if ((progressPercent = 100 * selectedAssassinPower() / (5 * Assets.MISSION_DATA[cityIndex][contractIndex << 2] + Assets.MISSION_DATA[cityIndex][(contractIndex << 2) + 3])) > 100) {
							progressPercent = 100;
						}
						fillMirroredRect(screenGraphics, 101, 109, 188 * progressPercent / 100, 3);
						boolean anyAssigned = false;
						for (int i = 0; i < 5; i++) {
							if (indexOf(assassinSlots, i) != -1) {
								anyAssigned = true;
								break;
							}
						}
						// The confirm softkey shows only once a slot is filled.
						if (anyAssigned) {
							drawSoftkeys(getString(0, 18), getString(0, 91));
							break;
						}
						drawSoftkeys(getString(0, 18), "");
						break;
					}
					// State 7 draws the mission result.
					case 7:
						drawMissionResult();
						break;
					default:
						break;
					}
					// Guild keys are handled after drawing, so the new state shows from the next
					// frame.
					handleMissionInput();
					break;
				}
				// In state 6 only the confirmation dialog runs.
				if (confirmOpen) {
					updateConfirmDialog();
				}
				break;
			case 5: {
				// help pages
				needsRedraw = true;
				// From the pause screen only a black background is drawn; from anywhere else the
				// menu background too.
				drawFrame(previousScreenId == 14 ? -1 : 0);
				// Block 999 draws the two page arrows, lit while touched.
				drawMenuEntry(999, 200, 80);
				font.setPalette(1);
				font.drawString(screenGraphics, getString(0, 6), 200, 70, 17);
				if (previousScreenId == 14) {
					font.setPalette(7);
				} else {
					font.setPalette(8);
				}
				// The five pages are strings 61 to 65.
				String pageText = getString(0, 61 + cursor);
				font.drawText(screenGraphics, pageText, 200, 140, 3, 0, pageText.length());
				String pageNumber = new StringBuffer().append(cursor + 1).append(" / ").append(5).toString();
				font.drawText(screenGraphics, pageNumber, 200, 240, 33, 0, pageNumber.length());
				font.setPalette(0);
				drawSoftkeys(getString(0, 18), null);
				if (wasKeyPressed(8256) || wasKeyPressed(4112) || wasKeyPressed(KEY_START)) {
					needsRedraw = true;
				}
				int page;
				// Right key or the right arrow steps forward with wrap, 4 to 0; left key or the
				// left arrow steps back, wrapping 0 to 4.
				if (!wasKeyPressed(8256) && !isTapIn(337, 80, 55, 80)) {
					if (wasKeyPressed(4112) || isTapIn(8, 80, 55, 80)) {
						if (cursor < 1) {
							page = 4;
						} else {
							page = cursor - 1;
							cursor = page;
						}
						cursor = page;
					}
				} else {
					page = ++cursor % 5;
					cursor = page;
				}
				// Back returns to the screen the help was opened from.
				if (wasKeyPressed(KEY_START)) {
					setScreen(previousScreenId);
					playTrack(30);
					cursor = 0;
					scrollOffset = 0;
				}
				break;
			}
			case 6:
			case 20:
				drawTextScreen();
				break;
			case 7: {
				// popup drawn over an offscreen copy of the screen
				if (offscreenImage == null) {
					offscreenImage = Image.createImage(SCR_W, SCR_H);
				}
				// The overlay paints into the landscape image, and drawTiles then turns it onto
				// the screen in 80 by 80 blocks.
				offscreenGraphics = offscreenImage.getGraphics();
				activeGraphics = offscreenGraphics;
				Overlay.paint(offscreenGraphics);
				offscreenGraphics = null;
				activeGraphics = screenGraphics;
				drawTiles(screenGraphics, offscreenImage);
				// This frame's key masks are translated into the codes Overlay.handleKey takes.
				int key = 0;
				if (wasKeyPressed(16388)) {
					key = 21;
				} else if (wasKeyPressed(33024)) {
					key = 32;
				} else if (wasKeyPressed(4112)) {
					key = 23;
				} else if (wasKeyPressed(8256)) {
					key = 24;
				} else if (wasKeyPressed(KEY_START)) {
					key = 26;
				} else if (wasKeyPressed(327712)) {
					key = 25;
				}
				// A true result closes the overlay. The menu then returns with resumeTrack if it
				// is 0 or more, otherwise sound 0.
				if (Overlay.handleKey(key)) {
					setScreen(2);
					if (resumeTrack >= 0) {
						playTrack(resumeTrack);
						break;
					}
					playTrack(0);
				}
				break;
			}
			case 8:
				updateGame();
				break;
			case 9:
				// Outside game mode 6, carriedCoins is kept in 0..49.
				if (levelIndex != 6) {
					carriedCoins %= 50;
				}
				// Screen 9 shows the level's story text while loadLevelStep runs one step per
				// frame.
				drawCredits();
				// loadLevelStep reports done only from step 49, so select or a tap cannot enter
				// the level before loading ends.
				if (loadLevelStep(stateTicks) && (wasKeyPressed(65568) || isTapInside())) {
					screenGraphics.setColor(0);
					fillMirroredRect(screenGraphics, 0, 0, SCR_W, SCR_H);
					setScreen(8);
					releaseTextResources();
					creditsText = null;
				}
				System.gc();
				break;
			case 12:
			case 13:
				updateInfoScreen();
				break;
			case 14:
				// pause menu
				needsLayout = true;
				// With no dialog open the pause menu is drawn as block 1.
				if (!confirmOpen) {
					drawFrame(-1);
					font.setPalette(0);
					drawMenuPanel(1, 200, 60);
					needsRedraw = true;
					if (wasKeyPressed(16388) || wasKeyPressed(33024) || wasKeyPressed(32) || wasKeyPressed(KEY_START) || wasKeyPressed(KEY_SELECT) || wasKeyPressed(65536)) {
						needsRedraw = true;
					}
				}
				if (confirmOpen) {
					updateConfirmDialog();
				}
				// While framePresses is nonzero, the pause screen's tick count is held at 0.
				if (framePresses != 0) {
					stateTicks = 0;
				}
				if (!confirmOpen) {
					// The cursor moves over block 1 only while no dialog is open.
					moveCursor(menuEntries[1].length);
				}
				handleMenuKeys(1);
				if (confirmPending) {
					confirmPending = false;
				}
				break;
			case 15:
				updateResults();
				break;
			case 17:
				drawScene();
				drawGameOverlay();
				break;
			case 18:
				// title screen
				if (repaintRequested) {
					needsRedraw = true;
				}
				// A full redraw uses the whole clip. Otherwise the clip covers only portrait
				// columns 80 to 99, which are landscape rows 140 to 159 where the blinking prompt
				// sits, so only that strip repaints.
				if (needsRedraw) {
					screenGraphics.setClip(0, 0, 240, 400);
					needsRedraw = false;
				} else {
					screenGraphics.setClip(80, 0, 20, 400);
				}
				try {
					// The title sprite loads once here and is dropped by setScreen when another
					// screen opens.
					if (titleSprite == null) {
						openResource("/2");
						(titleSprite = loadSprite(3)).loadModules(0, 0, -1, -1);
						titleSprite.setBuffered(true);
						releaseStream();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				titleSprite.paintFrame(screenGraphics, 0, 200, 120, 0, 0, 0);
				font.setPalette(1);
				// The prompt shows on frames 6 to 9 of every 10.
				if (stateTicks % 10 > 5) {
					font.drawString(screenGraphics, getString(0, 9), 200, 140, 17);
				}
				// Select or a tap inside the play area opens the main menu.
				if (!wasKeyPressed(65568) && !isTapInside()) {
					break;
				}
				setScreen(2);
				break;
			case 19:
				// chapter selection
				font.setPalette(1);
				font.drawString(screenGraphics, getString(0, 85), 200, 104, 17);
				font.setPalette(0);
				if (stateTicks % 10 < 5) {
					String prompt = getString(0, 86);
					font.drawText(screenGraphics, prompt, 200, 180, 17, 0, prompt.length());
				}
				drawSoftkeys(getString(0, 18), getString(0, 17));
				if (wasKeyPressed(327712)) {
					if (chapterStarts[cursor] < maxValues[currentStage]) {
						selectedChapter = cursor;
						cursor = 0;
						setScreen(2);
						menuBlock = 2;
					}
					break;
				}
				if (wasKeyPressed(KEY_START)) {
					setScreen(2);
					break;
				}
				if (wasKeyPressed(4112) && cursor > 0) {
					cursor--;
					break;
				}
				if (wasKeyPressed(8256) && cursor < 2 && maxValues[currentStage] > chapterStarts[cursor + 1]) {
					cursor++;
				}
				break;
			case 21:
				// in-game dialogue
				if (stateTicks % 5 == 0) {
					needsRedraw = true;
				}
				if (wasKeyPressed(KEY_START) || wasKeyPressed(327712)) {
					needsRedraw = true;
				}
				if (needsRedraw) {
					needsRedraw = true;
					screenGraphics.setClip(0, 0, 240, 400);
					if (needsLayout) {
						drawScene();
						needsLayout = false;
					}
					switch (dialogMode) {
					case 0:
					case 4:
					case 5: {
						int textHeight = font.getTextHeight(lines[0]);
						int top = 240 - textHeight - 25 - 2;
						screenGraphics.setColor(0);
						fillMirroredRect(screenGraphics, 0, top - 3, 400, 240 - textHeight);
						drawBorder(0, top - 1, 400, textHeight + 4);
						font.setPalette(7);
						String text = lines[0];
						short[] lineBreaks = font.wrapText(text, 390, false);
						font.drawWrappedText(screenGraphics, text, lineBreaks, 200, top + (textHeight >> 1), scrollLine, 3, 3, -1, false);
						if (stateTicks % 10 < 5) {
							int palette = font.getPalette();
							font.setPalette(0);
							font.drawString(screenGraphics, getString(0, 9), 200, 227, 17);
							font.setPalette(palette);
						}
						if (!wasKeyPressed(65568) && !isTapInside()) {
							break;
						}
						if (scrollLine >= lineBreaks[0] - 3) {
							scrollLine = 0;
							dialogMode = -1;
							if (dialogMode == 5) {
								setScreen(15);
								break;
							}
							setScreen(8);
							break;
						}
						if (scrollLine < lineBreaks[0] - 3) {
							scrollLine += 3;
						}
						playTrack(28);
						break;
					}
					case 1:
					case 2:
					case 3: {
						setMirroredClip(screenGraphics, 0, 0, SCR_W, SCR_H);
						int textHeight = font.getTextHeight(lines[dialogueLine]);
						// speaker portrait
						if (lineTypes[dialogueLine] == 1) {
							speakerPortrait.setAnimation(39);
							speakerPortrait.offsetY = textHeight + 2;
						} else if (lineTypes[dialogueLine] == 2) {
							speakerPortrait.setAnimation(37);
							speakerPortrait.offsetY = 0;
						} else if (lineTypes[dialogueLine] != 3) {
							if (lineTypes[dialogueLine] == 4) {
								speakerPortrait.setAnimation(58);
								speakerPortrait.offsetY = 19;
							} else if (lineTypes[dialogueLine] == 5) {
								speakerPortrait.setAnimation(59);
								speakerPortrait.offsetY = 19;
							} else if (lineTypes[dialogueLine] == 6) {
								speakerPortrait.setAnimation(60);
								speakerPortrait.offsetY = 19;
							} else if (lineTypes[dialogueLine] == 7) {
								speakerPortrait.setAnimation(61);
								speakerPortrait.offsetY = 19;
							} else {
								speakerPortrait.setAnimation(38);
								speakerPortrait.offsetY = 19;
							}
						} else {
							speakerPortrait.setAnimation(38);
							speakerPortrait.offsetY = 19;
						}
						screenGraphics.setColor(0);
						fillMirroredRect(screenGraphics, 0, 240 - textHeight, 400, textHeight);
						drawBorder(0, -1, 400, textHeight + 8);
						speakerPortrait.render(0, 0);
						font.setPalette(7);
						String text = lines[dialogueLine];
						short[] lineBreaks = font.wrapText(text, 300, false);
						font.drawWrappedText(screenGraphics, text, lineBreaks, 60, 6, scrollLine, 2, 20, -1, false);
						if (isTouchIn(358, 2, 42, 30)) {
							sprites[30].paintFrame(screenGraphics, 1, 379, 15, 0, 0, 0);
						} else {
							sprites[30].paintFrame(screenGraphics, 0, 379, 15, 0, 0, 0);
						}
						if (stateTicks % 10 < 5) {
							int palette = font.getPalette();
							font.setPalette(0);
							font.drawString(screenGraphics, getString(0, 9), 200, 225, 17);
							font.setPalette(palette);
						}
						if (wasKeyPressed(65568) || isTapInside()) {
							if (dialogueLine < lineTotal && scrollLine >= lineBreaks[0] - 2) {
								dialogueLine++;
								scrollLine = 0;
							} else {
								if (scrollLine < lineBreaks[0] - 2) {
									scrollLine += 2;
								}
								playTrack(28);
							}
							needsRedraw = true;
						}
						if (skipAllowed && wasKeyPressed(KEY_START)) {
							dialogueLine = lineTotal;
							clearScriptPause();
						} else {
							if (skipAllowed) {
								drawSoftkeys(getString(0, 20), "");
							}
							if (dialogueLine != lineTotal) {
								break;
							}
							if (dialogMode == 1) {
								if (levelIndex == 7) {
									levelIndex = 0;
									unloadLevel();
									setScreen(2);
									break;
								}
								setScreen(8);
								break;
							}
							if (dialogMode == 3) {
								setScreen(15);
								break;
							}
							if (skipAllowed) {
								clearScriptPause();
							} else if (currentScript > -1) {
								startScript(currentScript);
							} else if (Actor.player != null && Actor.player.animation == 21 && Actor.player.frame == 0) {
								Actor.player.setAnimation(0);
							}
						}
						setScreen(8);
						break;
					}
					default:
						break;
					}
				}
				if (!wasKeyPressed(KEY_SELECT) && !isTapIn(360, 0, 40, 40)) {
					break;
				}
				cursor = 0;
				setScreen(14);
				break;
			case 23:
				// new game or continue
				if (wasKeyPressed(16388) || wasKeyPressed(33024)) {
					needsRedraw = true;
				}
				drawFrame(0);
				moveCursor(menuEntries[5].length);
				drawMenuPanel(5, 200, 140);
				screenGraphics.setClip(0, 0, 240, 400);
				font.setPalette(7);
				font.drawString(screenGraphics, getString(0, 21), 200, 100, 3);
				if (wasKeyPressed(327712)) {
					if (cursor == 0) {
						soundOn = true;
						musicOnly = false;
						soundModeLabel = 96;
					} else {
						soundOn = false;
						musicOnly = false;
						soundModeLabel = 23;
					}
					setScreen(32);
					stateTicks = 0;
				}
				break;
			case 24:
			case 25:
				drawTextScreen();
				break;
			case 26:
				// second splash sequence, loads the common resources
				screenGraphics.setClip(0, 0, 240, 400);
				screenGraphics.setColor(0);
				font.setPalette(7);
				if (stateTicks == 1 || stateTicks == 16 || stateTicks == 24) {
					fillMirroredRect(screenGraphics, 0, 0, SCR_W, SCR_H);
					splashStartTime = System.currentTimeMillis();
				}
				if (repaintRequested) {
					needsRedraw = true;
				}
				if (stateTicks < 16) {
					if (stateTicks == 1) {
						try {
							if (logoImage == null) {
								logoImage = Image.createImage("/u.png");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						activeGraphics = screenGraphics;
						drawScaledImage(screenGraphics, logoImage, 200, 60, 3, true);
						String text = getString(0, 77);
						font.drawText(screenGraphics, text, 200, 170, 3, 0, text.length());
					}
					if (stateTicks == 2) {
						try {
							openResource("/4");
							sprites[26] = loadSprite(26);
							sprites[30] = loadSprite(30);
							sprites[26].setCacheSlot(3);
							sprites[30].setCacheSlot(3);
							releaseStream();
							sprites[17] = loadSprite(17);
							if (sprites[17] != null) {
								sprites[17].loadModules(0, 0, -1, -1);
								sprites[17].setBuffered(true);
							}
							sprites[33] = loadSprite(33);
							if (sprites[33] != null) {
								sprites[33].loadModules(0, 0, -1, -1);
								sprites[33].setBuffered(true);
							}
							sprites[16] = loadSprite(16);
							sprites[16].loadModules(0, 0, -1, -1);
							sprites[16].setBuffered(true);
							initSpeakerPortrait();
							try {
								loadRecords();
								Overlay.init(GloftACRE.instance, GloftACRE.display, SCR_W, SCR_H);
								if (!isDeviceReady()) {
									menuEntries = touchMenuEntries;
								} else {
									menuEntries = touchMenuEntriesWithGuild;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							Sprite.configureCache(3, 10);
							initPanels();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (stateTicks == 15) {
						try {
							if (System.currentTimeMillis() - splashStartTime < 3000L) {
								Thread.sleep(3000L - (System.currentTimeMillis() - splashStartTime));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
				if (stateTicks < 24) {
					String text = getString(0, 79);
					font.drawText(screenGraphics, text, 200, 120, 3, 0, text.length());
					logoImage = null;
					if (stateTicks == 23) {
						try {
							if (System.currentTimeMillis() - splashStartTime < 3000L) {
								Thread.sleep(3000L - (System.currentTimeMillis() - splashStartTime));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
				if (stateTicks < 32) {
					String text = getString(0, 80);
					font.drawText(screenGraphics, text, 200, 120, 3, 0, text.length());
					if (stateTicks == 31) {
						try {
							if (System.currentTimeMillis() - splashStartTime < 3000L) {
								Thread.sleep(3000L - (System.currentTimeMillis() - splashStartTime));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
				setScreen(23);
				break;
			case 27: {
				screenGraphics.setClip(0, 0, 240, 400);
				screenGraphics.setColor(0);
				fillMirroredRect(screenGraphics, 0, 0, SCR_W, SCR_H);
				font.setPalette(7);
				String text = getString(0, 84);
				font.drawText(screenGraphics, text, 200, 120, 3, 0, text.length());
				drawSoftkeys("", getString(0, 17));
				if (wasKeyPressed(327712)) {
					if (isDeviceReady()) {
						setFlag(16);
						writeByte(saveData, 10, (byte) flags);
						accessRecordStore(true);
						setScreen(7);
						Overlay.showMessage(new StringBuffer().append(getString(0, 26)).append("...").toString(), 0);
						break;
					}
					setScreen(2);
				}
				break;
			}
			case 30:
			case 301:
			case 302:
				updateMessageScreen();
				break;
			case 32:
				// game loading, one step per frame
				try {
					if (stateTicks == 2) {
						Overlay.init(GloftACRE.instance, GloftACRE.display, SCR_W, SCR_H);
						if (!isDeviceReady()) {
							menuEntries = touchMenuEntries;
						} else {
							menuEntries = touchMenuEntriesWithGuild;
						}
						accessRecordStore(false);
						currentStage = readByte(saveData, 8);
						flags = readByte(saveData, 10);
					} else if (stateTicks == 3) {
						loadStringBlock(8);
						loadRecords();
					} else if (stateTicks == 4) {
						initTables();
						String appProperty;
						bloodEnabled = (appProperty = GloftACRE.instance.getAppProperty("HAS-BLOOD")) == null ? false
								: appProperty.equals("1");
					} else if (stateTicks == 6) {
						loadResourceTable();
					} else if (stateTicks == 8) {
						openResource("/4");
						sprites[17] = loadSprite(17);
						sprites[33] = loadSprite(33);
						sprites[16] = loadSprite(16);
						sprites[17].setCacheSlot(3);
						sprites[33].setCacheSlot(3);
						Sprite.configureCache(3, 10);
						releaseStream();
					} else if (stateTicks == 10) {
						initSpeakerPortrait();
					} else if (stateTicks > 10) {
						stateTicks = 0;
						setScreen(18);
						playTrack(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (stateTicks > 0) {
					// progress bar
					screenGraphics.setColor(0);
					fillMirroredRect(screenGraphics, 0, 0, SCR_W, SCR_H);
					screenGraphics.setColor(16777215);
					drawMirroredRect(screenGraphics, 30, 221, 340, 10);
					screenGraphics.setColor(16711680);
					fillMirroredRect(screenGraphics, 31, 221, 339 * stateTicks / 10, 9);
					font.setPalette(7);
					font.drawString(screenGraphics, getString(0, 26), 200, 210, 3);
				}
				break;
			case 33:
				updateStartMenu();
				break;
			case 34:
				updateMenu();
				break;
			case 35:
				drawLoading();
				break;
			default:
				break;
			}
			updatePointerState();
			// The per-frame state is cleared only after finishFrame. Nulling screenGraphics means
			// no drawing goes through it outside paint. Clearing repaintRequested and the input means a
			// press or a full-repaint request is seen for exactly one frame.
			screenGraphics = null;
			repaintRequested = false;
			updateEventCounters();
			Display.getDisplay(GloftACRE.instance).callSerially(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			long now = System.currentTimeMillis();
			frameStartTime = Math.min(frameStartTime, now);
			Thread.sleep(Math.max(1L, frameDelay - (now - frameStartTime)));
			frameStartTime = System.currentTimeMillis();
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static void startLevelMusic() {
		byte track = levelTracks[levelIndex];
		// Level 6 plays the next entry's track instead while musicOnly is set.
		if (levelIndex == 6 && musicOnly) {
			startTrack(levelTracks[levelIndex + 1], true);
			return;
		}
		if (screenId == 14) {
			startTrack(track, true);
			return;
		}
		startTrack(track, false);
	}

	public static void setScreen(int newScreen) {
		if (newScreen == 14) {
			menuFrameDue = true;
		}
		if (screenId == 23 || screenId == 35) {
			drawPending = true;
		}
		if (newScreen != 9 && newScreen != 32) {
			if (newScreen != 12 && newScreen != 13) {
				if (newScreen == 15) {
					resultsSaved = false;
				} else if (newScreen != 8 && newScreen != 21 || screenId != 9) {
					if (newScreen == 8 && previousScreenId == 17) {
						newScreen = 17;
					} else if (newScreen == 8 && (previousScreenId == 21
							|| (previousScreenId == 5 || previousScreenId == 33)
									&& (dialogueLine != lineTotal || dialogMode == 0))) {
						newScreen = 21;
					}
				} else {
					startLevelMusic();
					timerRunning = false;
					savedTimestamp = -1L;
					if (levelIndex < 6) {
						letterboxTarget = 0;
					}
					letterboxHeight = 0;
				}
			} else {
				pauseAudio();
				startTrack(7, false);
				cursor = 0;
			}
		} else {
			resumeTrack = -1;
			pauseAudio();
		}
		if (newScreen == 8 && levelIndex == 6 && musicOnly) {
			startLevelMusic();
		}
		if (newScreen == 6 || newScreen == 20 || newScreen == 24 || newScreen == 25 || newScreen == 9) {
			creditsHeight = 154;
			(textGraphics = (textImage = Image.createImage(creditsReset = 40 + creditsHeight - 25, 400)).getGraphics())
					.setColor(0);
			textGraphics.fillRect(240 - creditsReset - 28, 0, creditsReset + 28, 400);
			textLayoutDirty = true;
			creditsY = creditsReset;
		}
		if (newScreen == 6) {
			// Put the MIDlet version in place of the "X.X.X" marker
			String aboutText = getString(0, 28);
			String version = GloftACRE.instance.getAppProperty("MIDlet-Version");
			int markerIndex;
			if ((markerIndex = aboutText.indexOf("X.X.X")) != -1) {
				assetTables[0][28] = new StringBuffer().append(aboutText.substring(0, markerIndex)).append(" ")
						.append(version).append(aboutText.substring(markerIndex + 5)).toString();
			}
		}
		if (newScreen == 2) {
			currentStage = saveData[8];
			if ((saveData[14 + currentStage] & 0xf) == 0) {
				menuBlock = 0;
			} else {
				menuBlock = 3;
			}
			if (hasUnlockedAssassin()) {
				if (Overlay.isTouchScreen()) {
					menuEntries = touchMenuEntriesWithGuild;
				} else {
					menuEntries = keyMenuEntriesWithGuild;
				}
			} else if (Overlay.isTouchScreen()) {
				menuEntries = touchMenuEntries;
			} else {
				menuEntries = keyMenuEntries;
			}
			cursor = 0;
			scrollOffset = 0;
			switch (screenId) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 18:
			case 19:
			case 20:
			case 30:
			case 301:
			case 302:
				break;
			default:
				pauseAudio();
				startTrack(0, false);
				break;
			}
			confirmPending = true;
		}
		if (newScreen == 14 || newScreen == 7) {
			cursor = 0;
			pauseAudio();
			if (newScreen == 14) {
				startTrack(29, false);
			}
		}
		if (newScreen == 7) {
			backBuffer = null;
			titleImage = null;
			if (backgroundSprite != null) {
				backgroundSprite = null;
			}
			System.gc();
		}
		if (newScreen == 4) {
			if (backgroundSprite != null) {
				backgroundSprite = null;
			}
			backBuffer = null;
			titleImage = null;
		} else {
			iconSprite = null;
			cityMapSprite = null;
		}
		if (newScreen != 18 && titleSprite != null) {
			titleSprite = null;
		}
		if (newScreen == 9) {
			if (levelIndex < 6) {
				resetCounters();
			}
			titleImage = null;
			backBuffer = null;
			if (backgroundSprite != null) {
				backgroundSprite = null;
			}
		}
		if (newScreen == 5) {
			sprites[16].setPalette(-1);
		}
		buttonPressed = false;
		if (newScreen == 21 || newScreen == 13 || newScreen == 12 || newScreen == 17 || newScreen == 16) {
			buttonPressed = true;
		}
		if ((resumeTrack == 1 || resumeTrack == 9 || resumeTrack == 2 || resumeTrack == 3) && newScreen == 8
				&& resumeTrack >= 0 && screenId == 14) {
			startTrack(resumeTrack, false);
		}
		stateTicks = 0;
		previousScreenId = screenId;
		screenId = newScreen;
		clearKeys();
		needsRedraw = true;
	}

	public final void run() {
		if (screenId != 11) {
			lastFrameTime = tickStartTime;
			tickStartTime = System.currentTimeMillis();
			if (screenId == 8 && !hasRunningScript() && tickStartTime > lastFrameTime) {
				counters[2] = (int) (counters[2] + (tickStartTime - lastFrameTime));
			}
			// A long gap between ticks means the app was suspended
			if (lastRunTime != 0L && screenId != 1 && System.currentTimeMillis() - lastRunTime >= 1500L) {
				elapsedStep = 0L;
				hideNotify();
				showNotify();
			}
			lastRunTime = System.currentTimeMillis();
			repaint();
			AudioPlayer.tick();
			if (screenId == 8) {
				elapsedStep = System.currentTimeMillis() - tickStartTime;
				while (elapsedStep > 0L && elapsedStep < 66L) {
					Thread.yield();
					elapsedStep = System.currentTimeMillis() - tickStartTime;
				}
			}
		} else {
			GloftACRE.instance.destroyApp(true);
		}
	}

	public static void onIdle() {}

	public static void haltAudio() {
		pauseAudio();
	}

	private static void setClipRect(int x, int y, int width, int height) {
		// Maps a landscape rectangle onto the 240-wide portrait surface: width and height swap, x
		// becomes the portrait y, and y is mirrored into the portrait x.
		screenGraphics.setClip(240 - y - height, x, height, width);
	}

	private static void resetCameraState() {
		cameraY = 0;
		cameraX = 0;
		targetCameraY = 0;
		targetCameraX = 0;
		cameraStepY = 0;
		cameraStepX = 0;
		cameraLocked = false;
		cameraSpeedX = 0;
		updateCamera(cameraSnapFlag);
	}

	public static void updateCamera(int forceFlags) {
		if ((forceFlags & cameraSnapFlag) != 0) {
			player.resetState();
			cameraTarget = player;
			Actor.focusTarget = null;
			bossArea = null;
			actionCode = 0;
			dialogCounter = 0;
		}

		if (!cameraLocked) {
			boolean followX;

			if (cameraTarget.kind == 4 && cameraTarget.animation == 6) {
				targetCameraX = cameraTarget.posX - (SCR_W / 2);
				followX = true;
			} else {
				boolean bossAnchorsX = false;
				boolean bossAnchorsY = false;
				followX = cameraTarget == player
						&& (cameraTarget.animation == 97
								|| cameraTarget.animation == 94
								|| cameraTarget.animation == 96
								|| cameraTarget.animation == 50
								|| cameraTarget.animation == 51
								|| cameraTarget.animation == 78
								|| cameraTarget.animation == 102
								|| cameraTarget.animation == 105
								|| cameraTarget.animation == 106
								|| cameraTarget.animation == 126
								|| cameraTarget.animation == 125
								|| cameraTarget.animation == 65
								|| cameraTarget.animation == 66
								|| cameraTarget.animation == 67
								|| cameraTarget.animation == 81
								|| cameraTarget.animation == 61
								|| cameraTarget.animation == 64
								|| (cameraTarget.animation == 42
										|| cameraTarget.animation == 43
										|| cameraTarget.animation == 45) && cameraTarget.owner != null
										&& cameraTarget.owner.kind == 17);

				if (bossArea != null && bossArea.bounds != null) {
					switch (bossArea.mode) {
					case 0:
						targetCameraX = cameraTarget.posX - (bossArea.bounds[2] - bossArea.posX);
						targetCameraY = cameraTarget.posY - (bossArea.bounds[3] - bossArea.posY);
						followX = true;
						bossAnchorsY = true;
						bossAnchorsX = true;
						break;
					case 2:
					{
						int dx = bossArea.bounds[2] - bossArea.posX;
						int dy = bossArea.bounds[3] - bossArea.posY;

						if (dx == 1) {
							bossAnchorsX = true;
						} else if (dx > 1) {
							targetCameraX = cameraTarget.posX - dx;
							bossAnchorsX = true;
						}

						if (dy == 1) {
							bossAnchorsY = true;
						} else if (dy > 1) {
							targetCameraY = cameraTarget.posY - dy;
							bossAnchorsY = true;
						}
						break;
					}
					default:
						break;
					}
				}

				if (!bossAnchorsX) {
					if (Actor.focusTarget != null
							&& (Math.abs(Actor.focusTarget.posX - cameraTarget.posX) < (SCR_W / 2)
							|| (Actor.focusTarget == Actor.secondFocus && Math
									.abs(Actor.focusTarget.posX - cameraTarget.posX) < SCR_W))) {

						targetCameraX = ((Actor.focusTarget.posX + cameraTarget.posX) / 2)
								- (SCR_W / 2);
					} else if (cameraTarget == player
							&& (cameraTarget.animation == 50
									|| cameraTarget.animation == 51
									|| cameraTarget.animation == 78
									|| cameraTarget.animation == 126
									|| cameraTarget.animation == 125
									|| cameraTarget.animation == 102
									|| cameraTarget.animation == 105
									|| cameraTarget.animation == 106
									|| cameraTarget.animation == 65
									|| cameraTarget.animation == 66
									|| cameraTarget.animation == 67
									|| cameraTarget.animation == 35
									|| cameraTarget.animation == 81
									|| cameraTarget.animation == 94
									|| cameraTarget.animation == 61
									|| ((cameraTarget.animation == 42
											|| cameraTarget.animation == 43 || cameraTarget.animation == 45) && cameraTarget.owner != null
											&& cameraTarget.owner.kind == 17)
									)) {

						targetCameraX = cameraTarget.posX - (SCR_W / 2);
					} else if (player.animation != 7
							&& player.animation != 6) {
						targetCameraX = cameraTarget.posX - (SCR_W / 2);
					} else {
						targetCameraX = cameraTarget.facingLeft ? cameraTarget.posX
								- ((SCR_W / 2) + (SCR_W / 4)) : cameraTarget.posX
								- (SCR_W / 4);
					}
				}

				if (!bossAnchorsY) {

					if (!Actor.noFollow && (forceFlags & cameraSnapFlag) == 0) {
						if (cameraTarget.animation == 209
								|| cameraTarget.animation == 208) {
							targetCameraY = cameraTarget.posY + 120;
						} else if (cameraTarget.animation == 32
								|| cameraTarget.animation == 33) {
							targetCameraY = cameraTarget.posY - 120;
						} else if (cameraTarget.animation == 56
								|| cameraTarget.animation == 102
								|| cameraTarget.animation == 105
								|| cameraTarget.animation == 106
								|| cameraTarget.animation == 48
								|| cameraTarget.animation == 49
								|| cameraTarget.animation == 50
								|| cameraTarget.animation == 51
								|| cameraTarget.animation == 52
								|| cameraTarget.animation == 78
								|| cameraTarget.animation == 79
								|| cameraTarget.animation == 94
								|| cameraTarget.animation == 61
								||

								(cameraTarget.animation == 42 && cameraTarget.owner != null
										&& cameraTarget.owner.kind == 17)
										||

								((Actor.attacker != null && Actor.attacker.kind == 4) && Actor.attacker.animation == 58)
								) {

							targetCameraY = cameraTarget.posY - 120;
						} else if (cameraTarget.animation == 55) {
							targetCameraY = cameraTarget.posY - 160;
						}
					} else {
						targetCameraY = cameraTarget.posY - 150;
					}

					if (cameraTarget.box[1] < targetCameraY + 40) {
						targetCameraY = cameraTarget.box[1] - 40;
					} else if (cameraTarget.box[3] > targetCameraY + SCR_H
							- 40) {
						targetCameraY = cameraTarget.box[3] + 40
								- SCR_H;
					}
				}

				// Keep the camera inside the boss area when it defines one (mode 1)
				if (bossArea != null && bossArea.limits != null
						&& bossArea.mode == 1) {
					int left = bossArea.limits[0];
					int top = bossArea.limits[1];
					int right = bossArea.limits[2];
					int bottom = bossArea.limits[3];

					if (targetCameraX < left) {
						targetCameraX = left;
					} else if (targetCameraX + SCR_W > right) {
						targetCameraX = right - SCR_W;
					}

					if (targetCameraY < top) {
						targetCameraY = top;
					} else if (targetCameraY + SCR_H > bottom) {
						targetCameraY = bottom - SCR_H;
					}
				}

				// While the target's frame keeps changing, horizontal speed ramps up by one per
				// call to CAM_LERP. An unchanged frame drops it back to 14.
				if (lastTargetFrame != cameraTarget.frame) {
					if (cameraSpeedX < CAM_LERP) {
						cameraSpeedX++;
					}
				} else {
					cameraSpeedX = CAM_LERP / 2;
				}
				lastTargetFrame = cameraTarget.frame;
			}

			if ((forceFlags & cameraSnapFlag) != 0) {
				cameraX = targetCameraX;
				cameraY = targetCameraY;
				cameraStepX = 0;
				cameraStepY = 0;
				maxCameraY = 0;
				maxCameraX = 0;
				minCameraY = 0;
				minCameraX = 0;
			} else {
				if (cameraTarget.speed == 0 && (forceFlags & cameraKeepFollowFlag) == 0 && Actor.focusTarget == null && !followX) {
					cameraStepX = 0;
				} else {
					cameraStepX = stepCamera(targetCameraX - cameraX, cameraSpeedX);
				}

				cameraStepY = stepCamera(targetCameraY - cameraY, CAM_LERP);

				cameraX += cameraStepX;
				cameraY += cameraStepY;
			}
		}

		if (cameraX < 0) {
			cameraX = 0;
		} else if (cameraX > levelWidth - SCR_W) {
			cameraX = levelWidth - SCR_W;
		}

		if (cameraY < 0) {
			cameraY = 0;
		} else if (cameraY > levelHeight - SCR_H) {
			cameraY = levelHeight - SCR_H;
		}

		if (!hasRunningScript()) {
			if (minCameraX > 0 && cameraX < minCameraX) {
				cameraX = minCameraX;
			} else if (maxCameraX > 0 && cameraX > maxCameraX - SCR_W) {
				cameraX = maxCameraX - SCR_W;
			}

			if (minCameraY > 0 && cameraY < minCameraY) {
				cameraY = minCameraY;
			} else if (maxCameraY > 0 && cameraY > maxCameraY - SCR_H) {
				cameraY = maxCameraY - SCR_H;
			}
		}

		cameraBounds[0] = cameraX;
		cameraBounds[1] = cameraY;
		cameraBounds[2] = cameraX + SCR_W;
		cameraBounds[3] = cameraY + SCR_H;
	}

	private static int stepCamera(int delta, int maxStep) {
		int step = delta / 2;

		if (step > maxStep) {
			step = maxStep;
		} else if (step < -maxStep) {
			step = -maxStep;
		}

		return step;
	}

	public static void enterBossArea(Actor actor) {
		bossArea = actor;

		// Only mode 1 builds walls, two tiles thick on each side: one inside the limit and one
		// outside. With limits[0] = 200, leftCol = 10, so columns 9 and 10 are blocked for rows
		// topRow to bottomRow - 1.
		if (actor.mode == 1) {
			int leftCol = bossArea.limits[0] / TILE;
			int topRow = bossArea.limits[1] / TILE;
			int rightCol = bossArea.limits[2] / TILE;
			int bottomRow = bossArea.limits[3] / TILE;

			if (leftCol != 0 && rightCol != 0) {
				for (int row = topRow; row < bottomRow; ++row) {
					markTile(leftCol, row, TILE);
					markTile(leftCol - 1, row, TILE);
					markTile(rightCol, row, TILE);
					markTile(rightCol + 1, row, TILE);
				}
			}

			if (topRow != 0 && bottomRow != 0) {
				for (int col = leftCol; col < rightCol; ++col) {
					markTile(col, topRow, TILE);
					markTile(col, topRow - 1, TILE);
					markTile(col, bottomRow, TILE);
					markTile(col, bottomRow + 1, TILE);
				}
			}
		}
	}

	public static void leaveBossArea() {

		// Only mode 1 marked cells, so only it restores them. bossArea must be non-null here.
		if (bossArea.mode == 1) {
			flushMarks();
		}

		bossArea = null;
	}

	private static void markTile(int col, int row, int type) {
		int offset = col + (row * mapWidth);

		if (offset >= collisionMap.length) {
			return;
		}

		markStack[++markTop] = collisionMap[offset];
		markStack[++markTop] = offset;

		collisionMap[offset] = 20;
	}

	private static void flushMarks() {
		while (markTop > 0) {
			int offset = markStack[markTop--];
			collisionMap[offset] = (byte) markStack[markTop--];
		}
	}

	public static void drawSoftkeys(String rightLabel, String leftLabel) {
		String optionRight = rightLabel;
		String optionLeft = leftLabel;

		screenGraphics.setClip(0, 0, 240, 400);
		screenGraphics.setColor(0xFFFFFF);

		setFontStyle(7);

		if (optionLeft != null && optionLeft != "") {
			int btnTextWidth = optionLeft.length() << 1;

			sprites[30].paintFrame(screenGraphics, 12, 18, SCR_H - 17, 0, 0, 0);
			buttonWidth = (btnTextWidth * 4) + 4;

			if (buttonWidth <= 40) {
				buttonWidth = 40;
			}

			if (isTouchIn(0, 205, buttonWidth + 10, 35)) {
				sprites[30].paintFrame(screenGraphics, 13, 18, SCR_H - 17, 0, 0, 0);
			}

			if (isTapIn(0, 205, buttonWidth + 10, 35)) {
				setKeyState(KEY_SELECT);
				sprites[30].paintFrame(screenGraphics, 13, 18, SCR_H - 17, 0, 0, 0);
			}

			setFontStyle(0);
		}

		if (optionRight != null && optionRight != "") {
			int btnTextWidth = optionRight.length() << 1;

			if (optionRight.equals(getString(0, 20))) {
				sprites[30].paintFrame(screenGraphics, 24, SCR_W - 40, SCR_H - 17, 0, 0, 0);
			} else {
				sprites[30].paintFrame(screenGraphics, 2, 382, SCR_H - 17, 0, 0, 0);
			}

			rightButtonWidth = (btnTextWidth * 4) + 4;

			if (rightButtonWidth <= 40) {
				rightButtonWidth = 40;
			}

			if (isTouchIn(SCR_W - rightButtonWidth - 10, 205,
					rightButtonWidth + 10, 35)) {
				setFontStyle(1);
				if (optionRight.equals(getString(0, 20))) {
					sprites[30].paintFrame(screenGraphics, 25, SCR_W - 40, SCR_H - 17, 0, 0, 0);
				} else {
					sprites[30].paintFrame(screenGraphics, 3, 382, SCR_H - 17, 0, 0, 0);
				}
			}

			if (isTapIn(SCR_W - rightButtonWidth - 10, 205,
					rightButtonWidth + 10, 35)) {
				setKeyState(KEY_START);

				if (optionRight.equals(getString(0, 20))) {
					sprites[30].paintFrame(screenGraphics, 25, SCR_W - 40, SCR_H - 17, 0, 0, 0);
				} else {
					sprites[30].paintFrame(screenGraphics, 3, 382, SCR_H - 17, 0, 0, 0);
				}
			}

			// Only the label equal to string 20 gets its text, right-aligned (anchor 10), and its own
			// frames.
			if (optionRight.equals(getString(0, 20))) {
				font.drawString(screenGraphics, optionRight, SCR_W - 10, SCR_H - 17, 10);
			}

			setFontStyle(0);
		}

	}

    private static void updateConfirmDialog() {
        if (wasKeyPressed(16388) || wasKeyPressed(33024)) {
            needsRedraw = true;
        }
        drawFrame(0);
        moveCursor(menuEntries[5].length);
        drawMenuPanel(5, 200, 140);
        screenGraphics.setClip(0, 0, 240, 400);
        String message = "";
        // Screens 4 and 15 choose the message before confirmEntry is checked. On confirm, they are
        // handled only after every confirmEntry case.
        if (screenId == 4) {
            message = getString(0, 128);
        } else if (screenId == 15) {
            message = getString(0, 116);
        } else if (confirmEntry == 8) {
            message = getString(0, 14);
        } else if (confirmEntry == 12) {
            message = getString(0, 27);
        } else if (confirmEntry == 0) {
            message = getString(0, 112);
        } else if (confirmEntry == 99) {
            message = getString(0, 88);
        }
        font.drawText(screenGraphics, message, 200, 95, 3, 0, message.length());
        if (wasKeyPressed(327712)) {
            needsRedraw = true;
            if (cursor == 0) {
                clearKeys();
                if (confirmEntry == 8) {
                    confirmOpen = false;
                    cursor = 0;
                    screenId = 11;
                    accessRecordStore(true);
                } else if (confirmEntry != 11) {
                    if (confirmEntry == 12) {
                        confirmOpen = false;
                        cursor = 0;
                        startLevel(false);
                    } else if (confirmEntry == 0) {
                        confirmOpen = false;
                        cursor = 0;
                        scrollOffset = 0;
                        startTrack(29, false);
                        setScreen(35);
                        stateTicks = 0;
                    } else if (confirmEntry == 99) {
                        // full reset: only the 0x10 settings bit survives
                        if ((flags & 0x10) != 0) {
                            flags = 16;
                        } else {
                            flags = 0;
                        }
                        levelIndex = 0;
                        currentStage = 0;
                        writeByte(saveData, 8, currentStage);
                        maxValues[0] = 0;
                        maxValues[1] = 0;
                        maxValues[2] = 0;
                        writeByte(saveData, 14, maxValues[0]);
                        writeByte(saveData, 15, maxValues[1]);
                        writeByte(saveData, 16, maxValues[2]);
                        accessRecordStore(true);
                        for (int i = 0; i < 7; i++) {
                            for (int j = 0; j < 3; j++) {
                                writeShort(saveData, 48 + j * 14 + (i << 1), (short) 0);
                            }
                        }
                        accessRecordStore(true);
                        carriedDifficulty = 60;
                        carriedHealthStep = 60;
                        carriedCoins = 0;
                        resetRecords();
                        needsRedraw = true;
                        confirmOpen = false;
                        cursor = 0;
                        clearKeys();
                        startTrack(29, false);
                        setScreen(302);
                    } else if (screenId != 4) {
                        if (screenId == 15) {
                            confirmOpen = false;
                            clearKeys();
                            setScreen(4);
                        }
                    } else {
                        confirmOpen = false;
                        // success chance grows with the power of the chosen team
                        if (randomRange(0, 100) < 100 * selectedAssassinPower() / (5 * Assets.MISSION_DATA[cityIndex][contractIndex << 2] + Assets.MISSION_DATA[cityIndex][(contractIndex << 2) + 3])) {
                            missionSucceeded = true;
                        } else {
                            missionSucceeded = false;
                        }
                        System.out.println(new StringBuffer().append("s_missionSuccessfull=====").append(missionSucceeded).toString());
                        guildState = 7;
                        clearKeys();
                    }
                }
            } else {
                confirmOpen = false;
                cursor = 0;
                if (screenId == 4) {
                    guildState = 5;
                } else if (screenId == 15) {
                    setScreen(9);
                } else if (previousScreenId == 15) {
                    setScreen(15);
                }
                clearKeys();
            }
            // Any confirm or decline clears confirmEntry, so the next dialog must set it again.
            confirmEntry = -1;
        }
        // The back key closes the dialog without applying anything, whatever confirmEntry is.
        if (wasKeyPressed(131072)) {
            startTrack(30, false);
            needsRedraw = true;
            confirmEntry = -1;
            confirmOpen = false;
            cursor = 0;
            if (screenId == 4) {
                guildState = 5;
            }
            clearKeys();
        }
    }

    private static void loadMenuSprites() {
        try {
            openResource("/2");
            (backgroundSprite = loadSprite(2)).loadModules(0, 0, -1, -1);
            backgroundSprite.releaseData(null, 0, 0);
            releaseStream();
            if (sprites[1] == null) {
                openResource("/2");
                sprites[1] = loadSprite(1);
                sprites[1].loadModules(0, 0, -1, -1);
                sprites[1].releaseData(null, 0, 0);
                releaseStream();
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static void updateMessageScreen() {
        drawFrame(-1);
        screenGraphics.setClip(0, 0, 240, 400);
        int textId = 88;
        if (screenId == 301) {
            textId = 113;
        } else if (screenId == 302) {
            textId = 114;
        }
        font.setPalette(7);
        String message = getString(0, textId);
        font.drawText(screenGraphics, message, 200, 120, 3, 0, message.length());
        if (screenId == 30) {
            drawSoftkeys(getString(0, 16), getString(0, 15));
        } else {
            drawSoftkeys(getString(0, 18), null);
        }
        if (wasKeyPressed(131072)) {
            if (screenId != 301 && screenId != 302) {
                setScreen(2);
                return;
            }
            setScreen(2);
            // Only screens 301 and 302 set menuBlock to 8 and clear the keys on back.
            menuBlock = 8;
            clearKeys();
            return;
        }
        if (wasKeyPressed(262144) && screenId == 30) {
            setScreen(2);
            if ((flags & 0x10) != 0) {
                flags = 16;
            } else {
                flags = 0;
            }
            levelIndex = 0;
            maxValues[0] = 0;
            maxValues[1] = 0;
            maxValues[2] = 0;
            writeByte(saveData, 14, 0);
            if (saveData[15] >= 16) {
                writeByte(saveData, 15, 16);
            } else {
                writeByte(saveData, 15, 0);
            }
            writeByte(saveData, 16, 0);
            accessRecordStore(true);
            carriedDifficulty = 60;
            carriedHealthStep = 60;
            carriedCoins = 0;
            menuBlock = 4;
            currentStage = saveData[8];
        }
    }

    private static void updateInfoScreen() {
        drawFrame(0);
        font.setPalette(1);
        if (screenId == 12) {
            moveCursor(menuEntries[5].length);
            drawMenuOverlay(5, 135, 10);
            drawMenuList(5, 200, 135);
            setMirroredClip(screenGraphics, 0, 0, 400, 240);
        } else {
            String message = getString(0, 69 + cursor);
            font.drawText(screenGraphics, message, 200, 120, 3, 0, message.length());
        }
        if (screenId == 12) {
            activeGraphics.setColor(16777215);
            drawMirroredLine(activeGraphics, 0, 59, 400, 59);
            drawMirroredLine(activeGraphics, 0, 210, 400, 210);
            String title = getString(0, 13);
            font.drawText(screenGraphics, title, 200, 89, 3, 0, title.length());
            if (wasKeyPressed(327712)) {
                if (cursor == 0) {
                    cursor = 0;
                    clearKeys();
                    startLevel(true);
                    return;
                }
                clearKeys();
                setScreen(35);
                stateTicks = 0;
                cursor = 0;
                scrollOffset = 0;
                return;
            }
        } else {
            font.setPalette(0);
            String hint = getString(0, 27);
            font.drawText(screenGraphics, hint, 200, 180, 3, 0, hint.length());
            drawSoftkeys(getString(0, 16), getString(0, 15));
            if (wasKeyPressed(131072)) {
                setScreen(35);
                stateTicks = 0;
                return;
            }
            if (wasKeyPressed(262144)) {
                startLevel(true);
            }
        }
    }

    private static void handleMissionInput() {
        if (wasKeyPressed(16388) || wasKeyPressed(33024) || wasKeyPressed(8256) || wasKeyPressed(4112) || wasKeyPressed(131072) || wasKeyPressed(65568) || wasKeyPressed(262144)
                || wasKeyPressed(262144) || wasKeyPressed(327712)) {
            needsRedraw = true;
        }
        switch (guildState) {
            case 1:
                // region selection on the map
                if (wasKeyPressed(8256)) {
                    if (cityIndex < 2) {
                        cityIndex++;
                        return;
                    }
                    break;
                }
                if (wasKeyPressed(4112)) {
                    if (cityIndex > 0) {
                        cityIndex--;
                        return;
                    }
                    break;
                }
                if (isTouchIn(135, 20, 30, 30)) {
                    if (isTapIn(135, 20, 30, 30)) {
                        if (cityIndex != 0) {
                            cityIndex = 0;
                        } else {
                            guildState = 2;
                        }
                    }
                    needsRedraw = true;
                    return;
                }
                if (isTouchIn(185, 40, 30, 30)) {
                    if (isTapIn(185, 40, 30, 30)) {
                        if (cityIndex != 1) {
                            cityIndex = 1;
                        } else {
                            guildState = 2;
                        }
                    }
                    needsRedraw = true;
                    return;
                }
                if (isTouchIn(240, 10, 30, 30)) {
                    if (isTapIn(240, 10, 30, 30)) {
                        if (cityIndex != 2) {
                            cityIndex = 2;
                        } else {
                            guildState = 2;
                        }
                    }
                    needsRedraw = true;
                    return;
                }
                if (wasKeyPressed(131072)) {
                    if (previousScreenId != 15) {
                        setScreen(2);
                        startTrack(0, false);
                        return;
                    }
                    setScreen(9);
                    return;
                }
                if (!wasKeyPressed(65568) && !wasKeyPressed(262144)) {
                    break;
                }
                guildState = 2;
                return;
            case 2:
                // mission list
                if (wasKeyPressed(131072)) {
                    lastVisibleContract = 3;
                    contractIndex = 0;
                    guildState = 1;
                    return;
                }
                if (!wasKeyPressed(16388) && !isTapIn(170, 82, 60, 30)) {
                    if (!wasKeyPressed(33024) && !isTapIn(170, 202, 60, 30)) {
                        if (!wasKeyPressed(65568) && !wasKeyPressed(262144)) {
                            break;
                        }
                        guildState = 4;
                        clearSelectedAssassins();
                        return;
                    }
                    if (lastVisibleContract < 7) {
                        sprites[30].paintFrame(screenGraphics, 7, 200, 212, 0, 0, 0);
                    }
                    needsRedraw = true;
                    // The list shows four rows ending at lastVisibleContract (3..7), over missions
                    // 0..7. Moving down past row 3 scrolls the window. For example, from mission 3
                    // with end 3, pressing down selects 4 and moves the end to 4.
                    if (contractIndex < 7 && ++contractIndex >= 4 && lastVisibleContract < 7) {
                        lastVisibleContract++;
                        return;
                    }
                    break;
                }
                if (contractIndex > 0) {
                    sprites[30].paintFrame(screenGraphics, 5, 200, 102, 0, 0, 0);
                }
                needsRedraw = true;
                if (contractIndex > 0) {
                    contractIndex--;
                }
                if (lastVisibleContract - contractIndex >= 4) {
                    lastVisibleContract--;
                    return;
                }
                break;
            case 4:
                // team slot selection
                if (wasKeyPressed(131072)) {
                    guildState = 2;
                    return;
                }
                if (wasKeyPressed(8256)) {
                    if (selectedSlot < 4) {
                        selectedSlot++;
                        return;
                    }
                    break;
                }
                if (wasKeyPressed(4112)) {
                    if (selectedSlot > 0) {
                        selectedSlot--;
                        return;
                    }
                    break;
                }
                if (wasKeyPressed(65568)) {
                    int first;
                    for (first = 0; first < 5 && assassinRanks[first] == 0; first++) {}
                    if (first < 5) {
                        assassinIndex = first;
                        guildState = 5;
                        return;
                    }
                    break;
                }
                if (wasKeyPressed(262144)) {
                    teamHasMember = false;
                    for (int i = 0; i < 5; i++) {
                        if (assassinSlots[i] != -1) {
                            teamHasMember = true;
                        }
                    }
                    if (teamHasMember) {
                        confirmOpen = true;
                        cursor = 1;
                        guildState = 6;
                        return;
                    }
                }
                break;
            case 5:
                // assassin selection for the current slot
                if (wasKeyPressed(131072)) {
                    guildState = 4;
                    return;
                }
                if (wasKeyPressed(8256)) {
                    int next;
                    for (next = assassinIndex + 1; next < 5 && assassinRanks[next] == 0; next++) {}
                    if (next < 5) {
                        assassinIndex = next;
                        return;
                    }
                    break;
                }
                if (wasKeyPressed(4112)) {
                    int previous;
                    for (previous = assassinIndex - 1; previous >= 0 && assassinRanks[previous] == 0; previous--) {}
                    if (previous >= 0) {
                        assassinIndex = previous;
                        return;
                    }
                    break;
                }
                if (wasKeyPressed(65568)) {
                    if (indexOf(assassinSlots, assassinIndex) == -1 && assassinRanks[assassinIndex] < 5) {
                        assassinSlots[selectedSlot] = (short) assassinIndex;
                    }
                    guildState = 4;
                    return;
                }
                if (wasKeyPressed(262144)) {
                    teamHasMember = false;
                    for (int i = 0; i < 5; i++) {
                        if (assassinSlots[i] != -1) {
                            teamHasMember = true;
                        }
                    }
                    if (teamHasMember) {
                        confirmOpen = true;
                        cursor = 1;
                        guildState = 6;
                        return;
                    }
                }
                break;
            case 7:
                if (missionProgress >= 100 && (wasKeyPressed(65568) || wasKeyPressed(262144) || wasKeyPressed(262144))) {
                    guildState = 1;
                    missionProgress = 0;
                    clearSelectedAssassins();
                    for (int i = 0; i < 5; i++) {
                        assassinSlots[i] = -1;
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void drawMissionResult() {
        screenGraphics.setClip(0, 0, 240, 400);
        cityMapSprite.paintFrame(screenGraphics, 1 + cityIndex, 160, 0, 0, 0, 0, 0);
        font.setPalette(7);
        font.drawString(screenGraphics, getString(0, 127), 2, 1, 20);
        screenGraphics.setColor(0);
        fillMirroredRect(screenGraphics, 0, 60, 70, 16);
        font.drawString(screenGraphics, getString(0, 117), 35, 68, 3);
        for (int i = 0; i < 5; i++) {
            iconSprite.paintFrame(screenGraphics, 4, iconSprite.getFrameWidth(4) * i, 76, 0, 0, 0, 0);
        }
        for (int i = 0; i < Assets.MISSION_DATA[cityIndex][contractIndex << 2]; i++) {
            iconSprite.paintFrame(screenGraphics, 3, iconSprite.getFrameWidth(3) * i, 76, 0, 0, 0, 0);
        }
        screenGraphics.setColor(0);
        fillMirroredRect(screenGraphics, 320, 58, 80, 16);
        screenGraphics.setColor(10000536);
        fillMirroredRect(screenGraphics, 320, 74, 80, 16);
        font.drawString(screenGraphics, getString(0, 118), 360, 66, 3);
        font.drawString(screenGraphics, new StringBuffer().append(Assets.MISSION_DATA[cityIndex][(contractIndex << 2) + 2]).append(getString(0, 119)).toString(), 360, 82, 3);
        font.setPalette(1);
        if (missionProgress <= 100) {
            font.drawString(screenGraphics, new StringBuffer().append(getString(0, 129)).append(" ").append(missionProgress).append("%").toString(), 200, 114, 3);
            iconSprite.paintFrame(screenGraphics, iconSprite.getAnimationFrame(0, missionProgress * 6 / 101), 200, 134, 0, 0, 0);
            missionProgress++;
            needsRedraw = true;
            drawSoftkeys("", "");
        } else {
            if (missionSucceeded) {
                iconSprite.paintFrame(screenGraphics, 6, 200, 134, 0, 0, 0);
                font.drawString(screenGraphics, getString(0, 130), 200, 114, 3);
            } else {
                iconSprite.paintFrame(screenGraphics, 5, 200, 134, 0, 0, 0);
                font.drawString(screenGraphics, getString(0, 73), 200, 114, 3);
            }
            // rewards are granted once, on the first frame after the progress bar fills
            if (missionProgress == 101) {
                if (missionSucceeded) {
                    for (int i = 0; i < 5; i++) {
                        if (assassinSlots[i] >= 0) {
                            assassinExperience[assassinSlots[i]] += Assets.MISSION_DATA[cityIndex][(contractIndex << 2) + 2];
                        }
                    }
                    packRecords();
                    saveRecords();
                    updateAssassinRanks();
                }
                if (!missionSucceeded) {
                    startTrack(31, false);
                } else {
                    startTrack(23, false);
                }
                missionProgress++;
            }
            drawSoftkeys("", getString(0, 17));
        }
        int x = 100;
        for (int slot = 0; slot < 5; slot++) {
            if (assassinSlots[slot] >= 0) {
                iconSprite.paintFrame(screenGraphics, 17, x, 159, 0, 0, 0);
                iconSprite.paintModule(screenGraphics, 7 + assassinRanks[assassinSlots[slot]], x + 25, 184, 0);
            }
            x += 40;
        }
    }

    private static void loadMissionSprites() {
        openResource("/2");
        try {
            (iconSprite = loadSprite(0)).loadModules(0, 0, -1, -1);
        } catch (Exception e) {}
        releaseStream();
        openResource("/2");
        try {
            (cityMapSprite = loadSprite(4)).loadModules(0, 0, -1, -1);
        } catch (Exception e) {}
        releaseStream();
    }

    private static void clearSelectedAssassins() {
        for (int i = 0; i < 5; i++) {
            assassinSlots[i] = -1;
        }
        updateAssassinRanks();
    }

    private static int selectedAssassinPower() {
        int power = 0;
        updateAssassinRanks();
        for (int i = 0; i < 5; i++) {
            if (assassinSlots[i] >= 0) {
                power += assassinRanks[assassinSlots[i]] + 1;
            }
        }
        return power;
    }

    private static void updateAssassinRanks() {
        for (int i = 0; i < 5; i++) {
            if (assassinExperience[i] <= 0 && assassinUnlocked[i] == 0) {
                assassinRanks[i] = 0;
            } else if (assassinExperience[i] > Assets.RANK_EXPERIENCE[4]) {
                assassinExperience[i] = Assets.RANK_EXPERIENCE[4];
            } else {
                int rank;
                for (rank = 4; assassinExperience[i] < Assets.RANK_EXPERIENCE[rank]; rank--) {}
                assassinRanks[i] = (short) (rank + 1);
            }
            // percentage of the way to the next rank; the top rank counts as full
            int rankIndex;
            rankProgress[i] = (short) (assassinRanks[i] == 0 ? 0
                    : (rankIndex = assassinRanks[i] - 1) == 4 ? 100
                    : 100 * (assassinExperience[i] - Assets.RANK_EXPERIENCE[rankIndex]) / (Assets.RANK_EXPERIENCE[rankIndex + 1] - Assets.RANK_EXPERIENCE[rankIndex]));
        }
    }

    private static int indexOf(short[] values, int value) {
        if (values == null) {
            return -1;
        }
        int index;
        for (index = 0; index < values.length; index++) {
            if (values[index] == value) {
                return index;
            }
        }
        if (index > values.length - 1) {
            return -1;
        }
        return index;
    }

    private static boolean hasUnlockedAssassin() {
        for (int i = 0; i < assassinUnlocked.length; i++) {
            if (assassinUnlocked[i] != 0) {
                return true;
            }
        }
        return false;
    }

    private static void updateStartMenu() {
        if (repaintRequested) {
            needsRedraw = true;
        }
        if (Actor.useAltPauseScreen || levelIndex == 6) {
            if (wasKeyPressed(16388)) {
                startTrack(28, false);
                needsRedraw = true;
                cursor = 0;
            } else if (wasKeyPressed(33024)) {
                startTrack(28, false);
                needsRedraw = true;
                cursor = 1;
            }
        } else {
            cursor = 1;
        }
        setMirroredClip(screenGraphics, 0, 0, 400, 240);
        screenGraphics.setColor(0);
        fillMirroredRect(screenGraphics, 0, 0, 400, 240);
        drawSoftkeys(getString(0, 18), null);
        font.setPalette(1);
        String title = getString(0, 146);
        font.drawText(screenGraphics, title, 200, 80, 3, 0, title.length());
        if (!Actor.useAltPauseScreen && levelIndex != 6) {
            sprites[30].paintFrame(screenGraphics, 18, 200, 140, 0, 0, 0, 3);
        } else {
            sprites[30].paintFrame(screenGraphics, 18, 200, 140, 0, 0, 0, 3);
            sprites[30].paintFrame(screenGraphics, 18, 200, 180, 0, 0, 0, 3);
        }
        if (!Actor.useAltPauseScreen && levelIndex != 6) {
            font.setPalette(3);
        } else {
            font.setPalette(7);
        }
        if (Actor.useAltPauseScreen || levelIndex == 6) {
            font.drawString(screenGraphics, getString(0, 147), 200, 140, 3);
        }
        font.setPalette(7);
        if (!Actor.useAltPauseScreen && levelIndex != 6) {
            font.drawString(screenGraphics, getString(0, 148), 200, 140, 3);
        } else {
            font.drawString(screenGraphics, getString(0, 148), 200, 180, 3);
        }
        drawSoftkeys(getString(0, 18), null);
        if (!Actor.useAltPauseScreen && levelIndex != 6) {
            if (isTouchIn(124, 120, 152, 42)) {
                cursor = 1;
                sprites[30].paintFrame(screenGraphics, 19, 200, 140, 0, 0, 0, 3);
                font.drawString(screenGraphics, getString(0, 148), 200, 140, 3);
            }
            if (isTapIn(124, 120, 152, 42)) {
                setKeyState(32);
            }
        } else {
            if (isTouchIn(124, 120, 152, 42) && (Actor.useAltPauseScreen || levelIndex == 6)) {
                cursor = 0;
                sprites[30].paintFrame(screenGraphics, 19, 200, 140, 0, 0, 0, 3);
                font.drawString(screenGraphics, getString(0, 147), 200, 140, 3);
            } else if (isTouchIn(124, 160, 152, 42)) {
                cursor = 1;
                sprites[30].paintFrame(screenGraphics, 19, 200, 180, 0, 0, 0, 3);
                font.drawString(screenGraphics, getString(0, 148), 200, 180, 3);
            }
            if (isTapIn(124, 120, 152, 42) && (Actor.useAltPauseScreen || levelIndex == 6)) {
                setKeyState(32);
            }
            if (isTapIn(124, 160, 152, 42)) {
                setKeyState(32);
            }
        }
        needsRedraw = false;
        if (wasKeyPressed(327712)) {
            needsRedraw = true;
            if (cursor == 0) {
                secondOptionChosen = false;
            } else {
                secondOptionChosen = true;
            }
            cursor = 1;
            setScreen(34);
        }
        if (wasKeyPressed(131072)) {
            needsRedraw = true;
            cursor = 0;
            setScreen(14);
            clearKeys();
        }
    }

    private static void updateMenu() {
        if (repaintRequested) {
            needsRedraw = true;
        }

        if (wasKeyPressed(16388)) {
            startTrack(28, false);
            needsRedraw = true;
            cursor = 0;
        } else if (wasKeyPressed(33024)) {
            startTrack(28, false);
            needsRedraw = true;
            cursor = 1;
        }

        screenGraphics.setColor(0);
        fillMirroredRect(screenGraphics, 0, 0, 400, 240);
        fillMirroredRect(screenGraphics, 0, 0, 400, 240);




        if (repaintRequested) {
            screenGraphics.setColor(0);
            fillMirroredRect(screenGraphics, 0, 0, 400, 240);
            drawSoftkeys(getString(0, 18), null);
            cursor = 1;
        }

        drawMenuPanel(5, 200, 140);
        setMirroredClip(screenGraphics, 0, 0, 400, 240);
        font.setPalette(7);
        // secondOptionChosen selects both the label and the confirm action; without a save, confirm clears
        // keys and calls startLevel(true).
        if (!secondOptionChosen) {
            String text = getString(0, 149);
            font.drawText(screenGraphics, text, 200, 100, 3, 0, text.length());
        } else {
            String text = getString(0, 150);
            font.drawText(screenGraphics, text, 200, 100, 3, 0, text.length());
        }


        needsRedraw = false;
        drawSoftkeys(getString(0, 18), null);
        if (wasKeyPressed(327712)) {
            if (cursor == 0) {
                if (!secondOptionChosen) {
                    cursor = 0;
                    clearKeys();
                    startLevel(true);
                } else {
                    startLevel(false);
                }
            } else {
                needsRedraw = true;
                cursor = 0;
                if (!Actor.useAltPauseScreen && levelIndex != 6) {
                    setScreen(14);
                } else {
                    setScreen(33);
                }

                clearKeys();
            }
        }

        if (wasKeyPressed(131072) || isTapIn(400 - rightButtonWidth, 215, rightButtonWidth, 25)) {
            needsRedraw = true;
            cursor = 0;
            if (!Actor.useAltPauseScreen && levelIndex != 6) {
                setScreen(14);
            } else {
                setScreen(33);
            }

            clearKeys();
        }

    }

    private static void drawTiles(Graphics g, Image img) {
        for (int i = 0; i < 400; i += 80) {
            for (int j = 0; j < 240; j += 80) {
                g.drawRegion(img, i, j, 80, 80, 0x05, 240 - j - 80, i, 0x14);
            }
        }

    }

    // Inserts the actor into the draw list, keeping it sorted by depth.
    private static void addToDrawList(Actor actor) {
        int idx;
        // Stops at the first entry whose depth is at least the new actor's, so the list stays in
        // ascending depth. An actor of equal depth goes in front of those already listed and is
        // drawn beneath them. drawList needs room for drawCount + 1 entries.
        for (idx = 0; idx < drawCount;) {
            if (drawList[idx].depth >= actor.depth) {
                break;
            }

            idx++;
        }

        for (int i = drawCount; i > idx; i--) {
            drawList[i] = drawList[i - 1];
        }

        drawList[idx] = actor;
        drawCount++;
    }

    private static void updateActors() {
        player.update();
        if (player.linkedActor != null) {
            player.linkedActor.update();
        }

        if (player.overlayActor != null) {
            player.overlayActor.update();
        }

        if (levelTypes[levelIndex] == 5) {
            for (int i = 0; i < entryCount; i++) {
                if (Actor.intersects(entries[i], player.bounds)) {
                    if (entries[i][4] == 0) {
                        entries[i][4] = 1;

                        for (int j = 0; j < actorTotal; j++) {
                            if (actors[j] != null && (actors[j].stateFlags & 0x100) == 0
                                    && (actors[j].kind == 17 && actors[j].animation == 28 || actors[j].kind == 9 && actors[j].animation == 38
                                    || actors[j].kind == 4 && (actors[j].animation == 47 || actors[j].animation == 49))
                                    && Actor.intersects(entries[i], actors[j].bounds) && (actors[j].stateFlags & 16) == 0) {
                                actors[j].stateFlags |= 0x10;
                            }
                        }
                    }
                } else if (entries[i][4] != 0) {
                    entries[i][4] = 0;

                    for (int j = 0; j < actorTotal; j++) {
                        if (actors[j] != null && (actors[j].stateFlags & 0x100) == 0 && actors[j].kind != 22
                                && Actor.intersects(entries[i], actors[j].bounds) && (actors[j].stateFlags & 16) != 0) {
                            actors[j].stateFlags &= -17;
                            if (actors[j].linkedActor != null) {
                                actors[j].linkedActor.stateFlags &= -257;
                                actors[j].linkedActor = null;
                            }
                        }
                    }
                }
            }
        }

        for (int i = 0; i < actorTotal; i++) {
            if (actors[i] != null) {
                actors[i].preUpdate();
            }

            if (actors[i] != null && (actors[i].stateFlags & 0x100) == 0) {
                if ((actors[i].activityLevel < 2 && (actors[i].stateFlags & 32) == 0 || (actors[i].stateFlags & 16) != 0)) {
                    actors[i].update();
                    if (actors[i] != null && actors[i].linkedActor != null) {
                        actors[i].linkedActor.update();
                    }

                    if (actors[i] != null && actors[i].overlayActor != null) {
                        actors[i].overlayActor.update();
                    }
                }
            }
        }
    }

    private static void updateGame() {
        if (timerRunning && elapsedMillis > 0 && screenId == 8) {
            elapsedMillis -= elapsedStep;
        }

        if (timerRunning && elapsedMillis <= 0L) {
            setScreen(12);
        }

        if (wasKeyPressed(2048)) {
            Actor.optionToggled = !Actor.optionToggled;
        }

        if (hasRunningScript()) {
            runScripts();
            if (autoStart) {
                updateActors();
            }
        } else {
            updateActors();
        }

        if (skipRequested) {
            while (hasRunningScript()) {
                runScripts();
            }

            skipRequested = false;
        }

        if (!bgDrawn) {
            if (sprites[8] != null) {
                for (int i = 0; i < sprites[8].getFrameCount(88); i++) {
                    sprites[8].drawAnimFrame(screenGraphics, 88, i, 200, 120, 0, 0, 0);
                }
            }

            bgDrawn = true;
        }

        drawScene();
        if (keyPromptActor != null) {
            keyPromptActor.update();
            keyPromptActor.draw();
        }

        if (wasKeyPressed(262144) || isTapIn(358, 2, 42, 30)) {

            cursor = 0;
            Actor.showWarning = false;
            setScreen(14);
        }

        updateCamera(cameraUpdateFlags);
        if (Actor.showWarning) {
            sprites[3].drawAnimFrame(screenGraphics, 48, stateTicks % sprites[3].getFrameCount(48), 200, 60, 0, 0, 3);
        }

        if (Actor.showIndicator) {
            sprites[13].drawAnimFrame(screenGraphics, 17, stateTicks % sprites[13].getFrameCount(17), 170, 60, 0, 0, 3);
        }

        if (Actor.showMarker) {
            sprites[11].drawAnimFrame(screenGraphics, 1, stateTicks % sprites[11].getFrameCount(1), Actor.markerX, Actor.markerY, 0, 0, 3);
        }

    }

    private static void drawScene() {
        drawMapRegion(cameraX, cameraY);
        setClipRect(0, 0, 400, 240);
        drawCount = 0;

        int i;
        Actor actor;
        for (i = 0; i < actorTotal; i++) {
            if (actors[i] != null) {
                if (((actor = actors[i]).stateFlags & 0x80) == 0) {
                    if (actor.isVisible() || (actor.stateFlags & 0x10) != 0 || (actor.stateFlags & 0x100) != 0) {
                        if (actor.kind != 22 && actor.kind != 2 && (!hasRunningScript() || actor.kind != 12)) {
                            addToDrawList(actor);
                        }
                    } else if (actor == Actor.focusActor) {
                        Actor.focusActor.detach();
                        Actor.focusActor = null;
                        Actor.focusCounter = 0;
                        Actor.focusState = 0;
                    }
                }
            }
        }

        if (hasRunningScript()) {
            for (i = 0; i < scriptActorCount; i++) {
                if (scriptActors[i] != null && (actor = scriptActors[i]).isVisible() && (actor.stateFlags & 0x80) == 0) {
                    addToDrawList(actor);
                }
            }
        }

        if ((player.stateFlags & 0x80) == 0) {
            addToDrawList(player);
        }

        for (i = 0; i < drawCount; i++) {
            (actor = drawList[i]).draw();
            if (actor.overlayActor != null && actor.overlayActor.isVisible() && (actor.overlayActor.stateFlags & 0x80) == 0) {
                actor.overlayActor.draw();
            }

            Actor current = actor;
            if (actor.kind == 21) {
                if (current.animation != 15 && current.animation != 0 && !hasRunningScript() && screenId == 8) {
                    sprites[17].paintFrame(screenGraphics, 76, 195, 50, 0, 0, 0);
                    if (current.health < 90) {
                        screenGraphics.setColor(stateTicks % 2 == 0 ? 16711680 : 16777215);
                        fillMirroredRect(screenGraphics, 122, 47, current.health * 145 / 900, 4);
                    } else if (current.health < 90 * 5) {
                        screenGraphics.setColor(16776960);
                        fillMirroredRect(screenGraphics, 122, 47, current.health * 145 / 900, 4);
                    } else {
                        screenGraphics.setColor(65280);
                        fillMirroredRect(screenGraphics, 122, 47, current.health * 145 / 900, 4);
                    }
                }
            } else if (current.kind == 0 && (current.animation == 137 || current.animation == 156 && current.linkedActor != null)) {
                int[] bounds = current.bounds;
                screenGraphics.setColor(16777215);
                if (current.animation == 156) {
                    drawMirroredRect(screenGraphics, bounds[0] - cameraX, bounds[1] - cameraY + 12, 42, 5);
                    screenGraphics.setColor(16711680);
                    fillMirroredRect(screenGraphics, bounds[0] - cameraX + 1, bounds[1] - cameraY + 13, Actor.bossHealth * 40 / 40, 4);
                } else {
                    drawMirroredRect(screenGraphics, bounds[0] - cameraX, bounds[1] - cameraY - 20, 42, 5);
                    screenGraphics.setColor(16711680);
                    fillMirroredRect(screenGraphics, bounds[0] - cameraX + 1, bounds[1] - cameraY - 20 + 1, Actor.bossHealth * 40 / 40, 4);
                }
            } else if (current.kind == 4 && current.animation == 24) {
                screenGraphics.setColor(8355711);
                fillMirroredRect(screenGraphics, 71, 71, 71, 4);
                screenGraphics.setColor(16777215);
                drawMirroredRect(screenGraphics, 70, 70, 72, 5);
                screenGraphics.setColor(55296);
                fillMirroredRect(screenGraphics, 71, 71, current.progress * 71 / current.progressMax, 4);
                current.sheet.paintFrame(screenGraphics, 0, 71, 53, 0, 0, 0);
            } else if (current.kind == 4 && current.animation == 40) {
                int[] bounds = current.bounds;
                screenGraphics.setColor(16777215);
                drawMirroredRect(screenGraphics, bounds[0] - cameraX, bounds[1] - cameraY + 15, 42, 5);
                screenGraphics.setColor(16711680);
                fillMirroredRect(screenGraphics, bounds[0] - cameraX + 1, bounds[1] - cameraY + 16, Actor.bossHealth * 40 / 40, 4);
            } else if (current.kind == 9 && current.mode == 1 && current.animation != 27 && current.animation != 24 && current.animation != 0) {
                int[] bounds = current.bounds;
                int width = 40;
                int totalEnergy = Actor.guardFullHealth[currentStage];
                if (current.rank == 1) {
                    width = 44;
                    // Higher ranks get a wider bar and more energy: rank 1 is 44 px at 110%, rank
                    // 2 is 48 px at 120%. With guardFullHealth 100 at rank 2, the total is 120, and 60
                    // health fills 24 px.
                    totalEnergy = Actor.guardFullHealth[currentStage] * 11 / 10;
                } else if (current.rank == 2) {
                    width = 48;
                    totalEnergy = Actor.guardFullHealth[currentStage] * 6 / 5;
                }

                screenGraphics.setColor(16777215);
                drawMirroredRect(screenGraphics, current.centerX - (width >> 1) - cameraX, bounds[1] - cameraY - 9, width + 1, 5);
                screenGraphics.setColor(current.health > (totalEnergy >> 1) ? 65280 : (stateTicks % 2 == 0 ? 16711680 : 16777215));
                fillMirroredRect(screenGraphics, current.centerX - (width >> 1) - cameraX + 1, bounds[1] - cameraY - 10 + 1, current.health * width / totalEnergy, 4);
            } else if (current.kind == 17 && current.animation == 1 && current.progress > 0) {
                screenGraphics.setColor(8355711);
                fillMirroredRect(screenGraphics, 80, 100, 80, 4);
                screenGraphics.setColor(16777215);
                drawMirroredRect(screenGraphics, 79, 99, 81, 5);
                screenGraphics.setColor(55296);
                fillMirroredRect(screenGraphics, 80, 100, current.progress * 80 / 60, 4);
                sprites[17].paintFrame(screenGraphics, 22, 80, 100, 0, 0, 0);
            }
        }

        if (!hasRunningScript()) {
            drawHud();
            keyPromptButtons = false;
        } else if (autoStart) {
            drawHud();
        }

        if (Actor.hintEnabled && (Actor.hintAlways || player.mode == 1) && (player.animation == 0 || player.animation == 74)) {
            sprites[11].drawAnimFrame(screenGraphics, 2, stateTicks % sprites[11].getFrameCount(2), 360, 200, 0, 0, 3);
        }

        if (levelIndex != 3) {
            if (letterboxTarget != letterboxHeight) {
                // The letterbox moves toward letterboxTarget by 50 per frame and snaps once it is
                // within 49. Going from 0 to 120 takes the steps 50, 100, 120.
                if ((i = letterboxTarget - letterboxHeight) > -50 && i < 50) {
                    letterboxHeight = letterboxTarget;
                } else {
                    letterboxHeight += i > 0 ? 50 : -50;
                }
            }

            screenGraphics.setClip(0, 0, 240, 400);
            if (letterboxHeight > 0) {
                screenGraphics.setColor(0);
                // Bars of height letterboxHeight cover both the top and bottom edges.
                fillMirroredRect(screenGraphics, 0, 0, 400, letterboxHeight);
                fillMirroredRect(screenGraphics, 0, 240 - letterboxHeight, 400, letterboxHeight);
            }
        }

        if (hasRunningScript() && skipAllowed) {
            drawSoftkeys(getString(0, 20), "");
        }

        int savedPalette;
        if (flashCounter >= 0) {
            if (++flashCounter % 8 < 4) {
                savedPalette = font.getPalette();
                font.setPalette(1);
                font.drawString(screenGraphics, getString(0, 109), 392, 50, 24);
                font.setPalette(savedPalette);
            }

            if (flashCounter >= 16) {
                flashCounter = -1;
            }
        }

        if (messageTime >= 0 && message != null) {
            font.setPalette(0);
            // The saved palette is the 0 set just above, so the palette stays 0 after the message.
            savedPalette = font.getPalette();
            font.setPalette(1);
            font.drawString(screenGraphics, message, 200, 215, 33);
            font.setPalette(savedPalette);
            messageTime--;
        } else {
            message = null;
        }

        // cameraTarget must be set whenever bossWarning is on.
        if (Actor.bossWarning && cameraTarget.animation == 240) {
            sprites[13].drawAnimFrame(screenGraphics, 17, stateTicks % sprites[13].getFrameCount(17), 170, 60, 0, 0, 3);
        }

        if (isTouchIn(358, 2, 42, 30)) {
            sprites[30].paintFrame(screenGraphics, 1, 379, 15, 0, 0, 0);
        } else {
            sprites[30].paintFrame(screenGraphics, 0, 379, 15, 0, 0, 0);
        }

        if (keyPromptButtons && screenId != 14 && screenId != 21) {
            drawButtons();
        }

    }

    public static void incrementCounter(int id) {
        counters[id]++;
    }

    private static void resetCounters() {
        for (int i = 0; i < 6; i++) {
            counters[i] = 0;
        }

    }

    private static void updateResults() {
        int totalScore = stageBaseScore[currentStage];
        int kills = counters[0];
        int rowValue;
        // The save bookkeeping runs once per results screen, because resultsSaved stays set
        // afterward.
        if (!resultsSaved) {
            unloadLevel();
            pauseAudio();
            resultsSaved = true;
            if (levelIndex == 5) {
                levelIndex++;
                setScreen(9);
                return;
            }

            if (totalScore > (rowValue = readShort(saveData, 48 + currentStage * 14 + (levelIndex << 1)))) {
                writeShort(saveData, 48 + currentStage * 14 + (levelIndex << 1), (short) totalScore);
            }

            if (++levelIndex < 7) {
                carriedDifficulty = difficulty;
                carriedHealthStep = healthStep;
                carriedCoins = coins;
                writeByte(saveData, 8, currentStage);
                writeByte(saveData, 10, flags);
                if ((saveData[14 + currentStage] & 15) < levelIndex) {
                    if (saveData[14 + currentStage] >= 16) {
                        writeByte(saveData, 14 + currentStage, 0x10 | levelIndex);
                    } else {
                        writeByte(saveData, 14 + currentStage, levelIndex);
                    }
                }

                writeShort(saveData, 42, (short) difficulty);
                writeShort(saveData, 44, (short) healthStep);
                writeShort(saveData, 46, (short) coins);
                writeShort(saveData, 34, (short) 0);
                accessRecordStore(true);
            } else {
                if (currentStage == 0) {
                    writeByte(saveData, 14, 0x10 | levelIndex - 1);
                } else if (currentStage == 1) {
                    writeByte(saveData, 15, 0x10 | levelIndex - 1);
                } else if (currentStage == 2) {
                    writeByte(saveData, 16, 0x10 | levelIndex - 1);
                }

                if (currentStage < 2) {
                    writeByte(saveData, 8, currentStage + 1);
                }
            }

            startTrack(6, false);
        }

        if (wasKeyPressed(327712)) {
            needsRedraw = true;
        }

        if (!confirmOpen) {
            if (needsRedraw) {
                needsRedraw = true;
                if (stateTicks == 1) {
                    carriedCoins = coins += bonusCoins;
                    writeShort(saveData, 46, (short) carriedCoins);
                    bonusCoins = 0;
                    unloadLevel();
                }

                stateTicks = 25;

                screenGraphics.setClip(0, 0, 240, 400);
                drawFrame(-1);
                font.setPalette(1);
                font.drawString(screenGraphics, getString(0, 74), 200, 15, 17);
                font.setPalette(7);
                for (int row = 0; row < 5; row++) {
                    if (stateTicks > row * 5) {
                        font.drawString(screenGraphics, getString(0, row + 52), 30, 60 + row * 20, 6);
                    }
                }

                if (stateTicks > 0) {
                    font.drawString(screenGraphics, new StringBuffer().append("").append(kills).toString(), 370, 60, 10);
                    // Each counted item and each coin is worth pointsPerItem[currentStage] points.
                    totalScore += kills * pointsPerItem[currentStage];
                }

                if (stateTicks > 5) {
                    rowValue = counters[1];
                    font.drawString(screenGraphics, new StringBuffer().append("").append(rowValue).toString(), 370, 80, 10);
                }

                if (stateTicks > 10) {
                    rowValue = carriedCoins;
                    font.drawString(screenGraphics, new StringBuffer().append("").append(rowValue).toString(), 370, 100, 10);
                    totalScore += rowValue * pointsPerItem[currentStage];
                }

                if (stateTicks > 15) {
                    rowValue = counters[3];
                    font.drawString(screenGraphics, new StringBuffer().append("").append(rowValue).toString(), 370, 120, 10);
                }

                if (stateTicks > 20) {
                    rowValue = counters[2] / 1000;
                    int timeBonus = 0;
                    // The time bonus depends on seconds: under 180 gives fastTimeBonus, under 300
                    // gives mediumTimeBonus, under 600 gives slowTimeBonus, and 600 or more gives none.
                    if (rowValue < 180) {
                        timeBonus = fastTimeBonus[currentStage];
                    } else if (rowValue < 300) {
                        timeBonus = mediumTimeBonus[currentStage];
                    } else if (rowValue < 600) {
                        timeBonus = slowTimeBonus[currentStage];
                    }

                    String timeText = new StringBuffer().append(rowValue / 60).append(":").toString();
                    int seconds;
                    if ((seconds = rowValue % 60) < 0) {
                        seconds = -seconds;
                    }

                    if (seconds < 10) {
                        timeText = new StringBuffer().append(timeText).append("0").toString();
                    }

                    font.drawString(screenGraphics, new StringBuffer().append(timeText).append(seconds).toString(), 371, 140, 10);
                    totalScore += timeBonus;
                }

                font.drawString(screenGraphics, getString(0, 75), 30, 160, 6);
                font.drawString(screenGraphics, new StringBuffer().append("").append(1).toString(), 370, 160, 10);
                totalScore += stageBaseScore[currentStage];
                font.drawString(screenGraphics, getString(0, 57), 30, 180, 6);
                font.setPalette(1);
                font.drawString(screenGraphics, new StringBuffer().append("").append(totalScore).toString(), 370, 180, 10);
                drawSoftkeys("", getString(0, 17));
            }

        } else {
            pauseAudio();
            needsRedraw = true;
            updateConfirmDialog();
        }

        if (wasKeyPressed(327712)) {
            // levelIndex 6 opens screen 9; below 6, confirmOpen is set so later calls run
            // processMenuActions; 7 wraps to 0 and opens screen 24.
            if (levelIndex < 7) {
                if (levelIndex == 6) {
                    setScreen(9);
                    return;
                }

                confirmOpen = true;
                cursor = 0;
                needsRedraw = true;
            } else {
                levelIndex = 0;
                cursor = 0;


                setScreen(24);
            }
        }

    }

    private static void drawProgressBar(int current, int max) {
        screenGraphics.setColor(14237252);
        fillMirroredRect(screenGraphics, 13, 210, 374, 11);
        screenGraphics.setColor(8159358);
        fillMirroredRect(screenGraphics, 15, 211, 370, 9);
        if (current > 0) {
            screenGraphics.setColor(16777215);
            fillMirroredRect(screenGraphics, 13, 211, current * 374 / 49, 9);
        }

        font.drawString(screenGraphics, getString(0, 26), 200, 221, 17);
    }

    private static void applyLevelState(int lvl) {
        Actor.statLevel = 0;
        if (lvl >= 0) {
            Actor.grantAbility(1);
        }

        Actor.statBonus = 0;
        Actor.abilityFlags = 0;

        int level;
        for (level = 0; level <= lvl; level++) {
            Actor.applyUpgrade(playerStats[level]);
        }

        if (levelIndex == 8) {
            Actor.abilityFlags = (Actor.abilityFlags = (Actor.abilityFlags &= ~1) & ~2) & ~4;
        }
    }

  private static void drawCredits() {
    setMirroredClip(screenGraphics, 0, 0, 400, 240);
    screenGraphics.setColor(0);
    fillMirroredRect(screenGraphics, 0, 0, 400, 240);
    screenGraphics.setColor(16777215);
    font.setPalette(7);
    if (stateTicks <= 49) {
      panels[2].posX = 200;
      panels[2].posY = 65;
      panels[2].setAnimation(1);
      panels[2].prepare(0, 0);
      panels[2].paint();
      drawProgressBar(stateTicks, 49);
    } else {
      sprites[26].paintFrame(screenGraphics, sprites[26].getAnimationFrame(1, 0), 200, 65, 0, 0, 0);
      if (stateTicks % 10 < 5) {
        font.drawString(
            screenGraphics, getString(0, 9), 200, 210, 17);
      }
    }
    setMirroredClip(screenGraphics, 0, 70, 400, creditsHeight - 30);
    if (creditsText == null) {
      creditsText = getString(0, 139 + levelIndex);
    }
    boolean done =
        drawScrollingText(screenGraphics, creditsText, creditsY, 40, creditsHeight);
    if (creditsY >= 80) {
      creditsY -= creditsSpeed;
      if (done) {
        creditsY = creditsReset;
      }
    }
    Sprite.rangeStart = -1;
    Sprite.rangeEnd = -1;
  }

  private static void drawLoading() {
    setMirroredClip(screenGraphics, 0, 0, 400, 240);
    screenGraphics.setColor(0);
    fillMirroredRect(screenGraphics, 0, 0, 400, 240);
    screenGraphics.setColor(16777215);
    font.setPalette(7);
    if (stateTicks <= 49) {
      panels[2].posX = 200;
      panels[2].posY = 65;
      panels[2].setAnimation(1);
      panels[2].prepare(0, 0);
      panels[2].paint();
      drawProgressBar(stateTicks, 49);
    } else {
      setScreen(2);
    }
    // resources are loaded step by step on fixed ticks of the loading screen
    try {
      if (stateTicks == 2) {
        unloadLevel();
      }
      if (stateTicks == 4 && backgroundSprite == null) {
        loadMenuSprites();
      }
      if (stateTicks == 6 && sprites[1] == null) {
        openResource("/2");
        sprites[1] = loadSprite(1);
        sprites[1].loadModules(0, 0, -1, -1);
        sprites[1].releaseData(null, 0, 0);
        releaseStream();
      }
    } catch (Exception ex) {
      // loading failures are ignored
    }
  }

  private static void initPanels() {
    try {
      for (int i = 0; i < 4; i++) {
        panels[i] = new Actor();
        panels[i].sheet = sprites[26];
        if (i == 1) {
          panels[1].setAnimation(0);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private static void handleMenuKeys(int block) {
    // While confirmOpen is set, this acts as a confirm prompt. KEY_START cancels it; KEY_SELECT acts
    // on the entry under the cursor.
    if (confirmOpen) {
      if (wasKeyPressed(KEY_START)) {
        confirmOpen = false;
        stateTicks = 0;
      } else if (wasKeyPressed(KEY_SELECT)) {
        confirmOpen = false;
        if (menuEntries[block][cursor] == 8) {
          screenId = 11;
        } else if (menuEntries[block][cursor] == 12) {
          startLevel(false);
        } else if (menuEntries[block][cursor] == 0) {
          unloadLevel();
          setScreen(2);
        }
      }
    } else if (wasKeyPressed(KEY_START)) {
      pendingNext = false;
      if (block == 2) {
        scrollOffset = 0;
        cursor = 0;
        pendingNext = true;
        setScreen(2);
        currentStage = saveData[8];
        menuBlock = 4;
      } else if (block == 4) {
        setScreen(2);
      } else if (block == 1) {
        startTrack(30, false);
        clearKeys();
        setScreen(8);
      } else if (block == 8) {
        setScreen(2);
      }
      // Blocks 0, 3, 6 and 7 play no sound here.
      if (block != 0 && block != 3 && block != 6 && block != 7) {
        startTrack(30, false);
      }
    } else if (wasKeyPressed(327712)) {
      if (block == 2) {
        titleImage = null;
        backBuffer = null;
        sprites[1] = null;
        System.gc();
        levelIndex = cursor + chapterStarts[selectedChapter];
        writeShort(saveData, 17, (short) 0);
        cursor = 0;
        setScreen(9);
        return;
      } else if (block == 4) {
        titleImage = null;
        backBuffer = null;
        writeByte(saveData, 8, (byte) (currentStage = cursor));
        writeShort(saveData, 17, (short) 0);
        if (pendingNext) {
          pendingNext = false;
          cursor = 0;
          menuBlock = 2;
        } else {
          setScreen(9);
          cursor = 1;
          menuBlock = 1;
        }
        return;
      } else
        switch (menuEntries[block][cursor]) {
          case 0:
            confirmOpen = true;
            cursor = 1;
            confirmEntry = 0;
            break;
          case 1:
            if ((saveData[14] & 0xF) <= 0 && (saveData[15] & 0xF) <= 0
                && (saveData[16] & 0xF) <= 0) {
              if ((flags & 0x10) != 0) {
                flags = 16;
              } else {
                flags = 0;
              }
              levelIndex = 0;
              currentStage = saveData[8];
              maxValues[0] = 0;
              maxValues[1] = 0;
              maxValues[2] = 0;
              writeByte(saveData, 14, maxValues[0]);
              if (saveData[15] >= 16) {
                writeByte(saveData, 15, 16);
              } else {
                writeByte(saveData, 15, maxValues[1]);
              }
              writeByte(saveData, 16, maxValues[2]);
              accessRecordStore(true);
              resetRecords();
              carriedDifficulty = carriedHealthStep = 60;
              carriedCoins = 0;
              menuBlock = 4;
            } else {
              setScreen(30);
            }
            canAutoSave = autoSaved = false;
            break;
          case 2:
            titleImage = null;
            backBuffer = null;
            sprites[1] = null;
            levelIndex = saveData[14 + currentStage] & 0xF;
            carriedDifficulty = (byte) readShort(saveData, 42);
            if (carriedDifficulty == 0) {
              carriedDifficulty = 60;
            }
            carriedHealthStep = (byte) readShort(saveData, 44);
            if (carriedHealthStep == 0) {
              carriedHealthStep = 60;
            }
            carriedCoins = readShort(saveData, 46);
            currentStage = saveData[8];
            flags = saveData[10];
            cursor = 0;
            setScreen(9);
            canAutoSave = autoSaved = false;
            break;
          case 3:
            carriedCoins = 0;
            cursor = 0;
            currentStage = saveData[8];
            maxValues[0] = (saveData[14] & 0xF) + 1;
            maxValues[1] = (saveData[15] & 0xF) + 1;
            maxValues[2] = (saveData[16] & 0xF) + 1;
            menuBlock = 4;
            pendingNext = true;
            break;
          case 4:
            setScreen(2);
            menuBlock = 8;
            break;
          case 6:
            cursor = 0;
            setScreen(5);
            break;
          case 7:
            setScreen(6);
            break;
          case 8:
            confirmOpen = true;
            cursor = 1;
            confirmEntry = 8;
            break;
          case 11:
            clearKeys();
            setScreen(8);
            cursor = 0;
            confirmEntry = 11;
            break;
          case 12:
            if (Actor.useAltPauseScreen || levelIndex == 6) {
              cursor = 0;
            }
            if (Actor.useAltPauseScreen || levelIndex == 6) {
              setScreen(33);
            } else {
              secondOptionChosen = true;
              cursor = 1;
              setScreen(34);
            }
            needsRedraw = true;
            break;
          case 24:
            // cycles through the three audio modes
            if (soundModeLabel == 23) {
              soundOn = false;
              musicOnly = true;
              soundModeLabel = 95;
            } else if (soundModeLabel == 95) {
              soundOn = true;
              musicOnly = false;
              soundModeLabel = 96;
            } else if (soundModeLabel == 96) {
              soundOn = false;
              musicOnly = false;
              soundModeLabel = 23;
            }
            stateTicks = 0;
            if (!soundOn && !musicOnly) {
              pauseAudio();
              currentTrack = 0;
            } else if (block == 1) {
              if (musicOnly) {
                startLevelMusic();
              } else {
                pauseAudio();
                AudioPlayer.play(0, 29, 1, musicVolume,
                    trackPriorities[29]);
                currentTrack = 29;
              }
            } else if (musicOnly) {
              startTrack(0, false);
            } else {
              pauseAudio();
              AudioPlayer.play(0, 29, 1, musicVolume,
                  trackPriorities[29]);
              currentTrack = 29;
            }
            break;
          case 46:
            if (Overlay.isEntry46Shown()) {
              setFlag(16);
              writeByte(saveData, 10, (byte) flags);
              accessRecordStore(true);
              setScreen(0x07);
              Overlay.showMessage(
                  (new StringBuffer()).append(getString(0, 26)).append("...").toString(),
                  0);
            }
            break;
          case 107:
            if (Overlay.isEntry107Shown()) {
              setScreen(0x07);
              pauseAudio();
              Overlay.launch();
            }
            break;
          case 99:
            if (saveData[14] == 0 && saveData[15] == 0 && saveData[16] == 0) {
              int total = 0;
              for (int slot = 0; slot < 3; slot++) {
                total += readShort(saveData, 48 + slot * 14);
              }
              if (total != 0 || hasUnlockedAssassin()) {
                confirmOpen = true;
                cursor = 1;
                confirmEntry = 99;
              } else {
                setScreen(301);
              }
            } else {
              confirmOpen = true;
              cursor = 1;
              confirmEntry = 99;
            }
            break;
          case 110:
            levelIndex = 0;
            currentStage = 1;
            sprites[1] = null;
            canAutoSave = autoSaved = true;
            cursor = 0;
            carriedDifficulty = carriedHealthStep = 60;
            carriedCoins = 0;
            accessRecordStore(true);
            setScreen(9);
            break;
          case 115:
            setScreen(4);
            cursor = 0;
            break;
          default:
            break;
        }
      if (menuEntries[block][cursor] != 24
          && menuEntries[block][cursor] != 11) {
        startTrack(29, false);
      }
    }
  }

  private static void initHud() {
    hudIcon = null;
    hudIcon = new Actor();
    hudIcon.sheet = sprites[17];
    hudBar = null;
    hudBar = new Actor();
    hudBar.sheet = sprites[17];
    if (difficulty == 60) {
      if (levelIndex != 2 && levelIndex != 4) {
        hudIcon.setAnimation(12);
      } else {
        hudIcon.setAnimation(15);
      }
      hudBar.setAnimation(55);
    } else if (difficulty == 80) {
      if (levelIndex != 2 && levelIndex != 4) {
        hudIcon.setAnimation(13);
      } else {
        hudIcon.setAnimation(16);
      }
      hudBar.setAnimation(56);
    } else {
      if (levelIndex != 2 && levelIndex != 4) {
        hudIcon.setAnimation(14);
      } else {
        hudIcon.setAnimation(17);
      }
      hudBar.setAnimation(57);
    }
    hudBar.posX = hudIcon.posX = 0;
    hudBar.posY = hudIcon.posY = 0;
    hudShift = 0;
    Actor.selectedIndex = -1;
    Actor.hudFlag = false;
    hudExtra = new Actor();
    hudExtra.sheet = sprites[17];
  }

  private static void drawHud() {
    if (screenId != 14 && screenId != 21) {
      updateUnitBounds();
    }
    if (player.animation == 12 && player.frame < player.sheet.getFrameCount(12) - 1) {
      hudIcon.sheet = sprites[33];
    } else {
      hudIcon.sheet = sprites[17];
    }
    setMirroredClip(screenGraphics, 0, 0, SCR_W, 32);
    screenGraphics.setColor(2404825);
    if (difficulty == 0) {
      difficulty = 60;
    }
    if (levelIndex != 2 && levelIndex != 4) {
      // Animations 30/31 (32/33 on levels 2 and 4) are the upgrade animations started by collectCoin().
      // When one finishes, the icon and bar switch to the next tier's frames, matching the mapping
      // in initHud.
      if ((hudIcon.animation == 30 || hudIcon.animation == 31) && hudIcon.isAnimationFinished()) {
        if ((difficulty += 20) > 100) {
          difficulty = 100;
        } else {
          healthStep += 20;
        }
        Actor.statValues[1] = difficulty;
        if (hudIcon.animation == 30) {
          hudIcon.setAnimation(13);
          hudBar.setAnimation(56);
        } else {
          hudIcon.setAnimation(14);
          hudBar.setAnimation(57);
        }
      }
    } else if ((hudIcon.animation == 32 || hudIcon.animation == 33) && hudIcon.isAnimationFinished()) {
      if ((difficulty += 20) > 100) {
        difficulty = 100;
      } else {
        healthStep += 20;
      }
      Actor.statValues[1] = difficulty;
      if (hudIcon.animation == 32) {
        hudIcon.setAnimation(16);
        hudBar.setAnimation(56);
      } else {
        hudIcon.setAnimation(17);
        hudBar.setAnimation(57);
      }
    }
    if (Actor.statValues[1] > difficulty) {
      Actor.statValues[1] = difficulty;
    }
    setMirroredClip(screenGraphics, 0, 0, SCR_W, SCR_H);
    hudIcon.prepare(0, 0);
    hudIcon.paint();
    int[] bounds = hudBar.getBounds();
    int barWidth = (bounds[2] - bounds[0]) * Actor.statValues[1] / difficulty;
    // the bar is drawn clipped to its filled width
    setMirroredClip(screenGraphics, bounds[0], bounds[1],
        Actor.statValues[1] != 0 && barWidth <= 1 ? 2 : barWidth,
        bounds[3] - bounds[1]);
    hudBar.prepare(0, 0);
    hudBar.paint();
    setMirroredClip(screenGraphics, 0, 0, SCR_W, SCR_H);
    sprites[17].paintFrame(screenGraphics, 94, 205, 16, 0, 0, 0);
    font.setPalette(7);
    font.drawString(
        screenGraphics, (new StringBuffer()).append(" ").append((coins + bonusCoins) % 50).toString(),
        225, 16, 6);
    if (hudMessage != null && hudMessageTicks != 0) {
      screenGraphics.setColor(0);
      fillMirroredRect(screenGraphics, 0, 195, SCR_W, 45);
      String text = hudMessage;
      font.drawText(screenGraphics, text, 200, 202, 17, 0, text.length());
      // A negative hudMessageTicks keeps the message on screen until it is changed elsewhere; only
      // positive counts run down.
      if (hudMessageTicks > 0) {
        hudMessageTicks--;
      }
      if (hudMessageTicks == 0) {
        hudMessage = null;
      }
    }
    if (timerRunning && screenId != 14) {
      setMirroredClip(screenGraphics, 0, 0, SCR_W, SCR_H);
      screenGraphics.setColor(0);
      screenGraphics.setColor(16776960);
      int previousFont = font.getPalette();
      font.setPalette(1);
      font.drawString(screenGraphics,
          (new StringBuffer()).append(getString(0, 90)).append(":").append(elapsedMillis / 1000L)
              .toString(),
          18, 45, 20);
      font.setPalette(previousFont);
    }
  }

  public static void collectCoin() {
    bonusCoins++;
    if ((coins + bonusCoins) % 50 == 0 && coins + bonusCoins > 0) {
      if (isFlagClear(8)) {
        setFlag(8);
        if (setTextLines(0, 0, 60, -1)) {
          setScreen(21);
        }
      }
      if (difficulty == 60) {
        if (levelIndex != 2 && levelIndex != 4) {
          hudIcon.setAnimation(30);
        } else {
          hudIcon.setAnimation(32);
        }
      } else if (difficulty == 80) {
        if (levelIndex != 2 && levelIndex != 4) {
          hudIcon.setAnimation(31);
        } else {
          hudIcon.setAnimation(33);
        }
      }
    } else if (isFlagClear(4)) {
      setFlag(4);
      if (setTextLines(0, 0, 59, -1)) {
        setScreen(21);
      }
    }
  }

  private static void drawMapRegion(int left, int top) {
    if (top < 0) {
      top -= TILE;
    }
    int leftCol;
    int drawLeft = leftCol = left / TILE;
    int rightCol;
    int drawRight = rightCol = (left + SCR_W - 1) / TILE;
    int topRow = top / TILE;
    int bottomRow = (top + SCR_H - 1) / TILE;
    if (top < 0) {
      top += TILE;
    }
    if (leftCol < 0) {
      leftCol = 0;
      drawLeft = 0;
    } else if (leftCol > bottomRowStride - 1) {
      leftCol = bottomRowStride - 1;
    }
    if (topRow < 0 && levelTypes[levelIndex] != 3) {
      topRow = 0;
    } else if (topRow > mapRowCount - 1) {
      topRow = mapRowCount - 1;
    }
    // only the tiles that scrolled into view are redrawn
    if (!mapDirty && (leftCol != dirtyLeft || rightCol != dirtyRight)) {
      if (rightCol >= dirtyLeft && leftCol <= dirtyRight) {
        if (leftCol < dirtyLeft) {
          drawLeft = dirtyLeft;
          drawTileLayers(leftCol, topRow, dirtyLeft - 1, bottomRow);
        } else if (rightCol > dirtyRight) {
          drawRight = dirtyRight;
          drawTileLayers(dirtyRight + 1, topRow, rightCol, bottomRow);
        }
      } else {
        mapDirty = true;
      }
    }
    if (!mapDirty && (topRow != dirtyTop || bottomRow != dirtyBottom)) {
      if (bottomRow >= dirtyTop && topRow <= dirtyBottom) {
        if (topRow < dirtyTop) {
          drawTileLayers(drawLeft, topRow, drawRight, dirtyTop - 1);
        } else if (bottomRow > dirtyBottom) {
          drawTileLayers(drawLeft, dirtyBottom + 1, drawRight, bottomRow);
        }
      } else {
        mapDirty = true;
      }
    }
    if (mapDirty) {
      mapDirty = false;
      drawTileLayers(leftCol, topRow, rightCol, bottomRow);
    }
    dirtyLeft = leftCol;
    dirtyTop = topRow;
    dirtyRight = rightCol;
    dirtyBottom = bottomRow;
    int wy = top;
    int wx = left;
    if (wy < 0) {
      wy = wy % 260 + 260;
    }
    // the back buffer wraps around as a 420x260 ring
    int sx = wx % 420;
    int sy = wy % 260;
    int ex = (wx + SCR_W) % 420;
    int ey = (wy + SCR_H) % 260;
    if (ex > sx) {
      if (ey > sy) {
        drawBackBuffer(sx, sy, SCR_W, SCR_H, 0, 0);
      } else {
        drawBackBuffer(sx, sy, SCR_W, SCR_H - ey, 0, 0);
        drawBackBuffer(sx, 0, SCR_W, ey, 0, SCR_H - ey);
      }
    } else if (ey > sy) {
      drawBackBuffer(sx, sy, SCR_W - ex, SCR_H, 0, 0);
      drawBackBuffer(0, sy, ex, SCR_H, SCR_W - ex, 0);
    } else {
      drawBackBuffer(sx, sy, SCR_W - ex, SCR_H - ey, 0, 0);
      drawBackBuffer(sx, 0, SCR_W - ex, ey, 0, SCR_H - ey);
      drawBackBuffer(0, sy, ex, SCR_H - ey, SCR_W - ex, 0);
      drawBackBuffer(0, 0, ex, ey, SCR_W - ex, SCR_H - ey);
    }
  }


    private static void drawTileLayers(int startX, int startY, int endX, int endY) {
        for (int row = startY; row <= endY; row++) {
            int ringRow = row % 13;

            for (int col = startX; col <= endX; col++) {
                int ringCol = col % 21;

                int mapIndex, x, y;

                if (levelTypes[levelIndex] != 5) {
                    mapIndex = (row * topRowStride) + (col % topRowStride);

                    x = TILE * ringCol;
                    y = (TILE * ringRow) - TILE;
                    if ((topTileIds[mapIndex] & 0xff) != 0xff) {
                        // two flip bits per tile, four tiles per byte
                        int flip = 0;
                        int flipBits = topTileFlags[mapIndex >> 2] & 0xFF;
                        flipBits = (flipBits >> (3 - (mapIndex&3)) * 2) & 3;
                        if (flipBits != 0) {
                            if ((flipBits & 1) != 0) flip = 1;
                            if ((flipBits & 2) != 0) flip |= 2;
                        }

                        if ((flip & 1) != 0) x += TILE;
                        if ((flip & 2) != 0) y += TILE;

                        topTiles.paintFrame(backGraphics, topTileIds[mapIndex] & 0xff, x, y, flip, 0, 0);
                    }
                }

                mapIndex = col + (row * bottomRowStride);
                x = TILE * ringCol;
                y = (TILE * ringRow) - TILE;
                if (mapIndex >= 0 && mapIndex < bottomTileIds.length) {
                    if ((bottomTileIds[mapIndex] & 0xff) != 0xff) {
                        int flip = 0;
                        int flipBits = bottomTileFlags[mapIndex >> 2] & 0xFF;
                        flipBits = (flipBits >> (3 - (mapIndex&3)) * 2) & 3;
                        if (flipBits != 0) {

                            if ((flipBits & 1) != 0) flip = 1;
                            if ((flipBits & 2) != 0) flip |= 2;
                        }

                        if ((flip & 1) != 0) x += TILE;
                        if ((flip & 2) != 0) y += TILE;

                        bottomTiles.paintFrame(backGraphics, bottomTileIds[mapIndex] & 0xff, x, y, flip, 0, 0);

                    }
                } else {
                    System.out.println("invalid bottom map index : " + mapIndex);
                }

            }
        }
    }

    private static void drawBackBuffer(int srcX, int srcY, int w, int h, int x, int y) {
        if (!backBufferReady) return;

        // The axes are swapped: the y offset sets the draw x and the x offset sets the draw y. For
        // x = srcX + 10 and y = srcY, this gives drawX = -20 and drawY = 10.
        int drawX = 240 - (y - srcY) - 260;
        int drawY = x - srcX;

        setClipRect(x, y, w, h);
        screenGraphics.drawImage(backImage, drawX, drawY, 0);
    }

    public static int notifyNearbySprites(Actor sender) {
        Actor other;
        for (int i = 0; i < actorTotal; i++) {
            other = actors[i];
            if (other != null && other != sender && other.kind == 1 && other.phase <= 1)
                other.receiveEvent(10, sender.posX, sender.posY, sender);
        }
        return 0;
    }

    public static void addSprite(Actor actor) {
        actor.slotIndex = -98;

        if (freeCount > 0) {
            actors[freeSlots[--freeCount]] = actor;
            return;
        }

        if (actorTotal >= actorCapacity) return;
        actors[actorTotal++] = actor;
    }

    public static void removeSprite(Actor actor) {

        if (actor == null) return;

        for (int i = 0; i < actorTotal; i++) {
            if (actors[i] == actor) {
                if (actor.slotIndex != -98) {
                    spriteSaveFlags[actor.slotIndex] = -99;
                }
                actors[i].destroy();
                actors[i] = null;
                freeSlots[freeCount++] = i;
                return;
            }
        }
    }

    public static Actor findActorById(int id) {
        Actor actor;
        if (player != null && player.spriteId == id) {
            return player;
        }

        for (int i = 0; i < actorTotal; i++) {
            actor = actors[i];
            if (actor != null && actor.spriteId == id) return actor;
        }
        return null;
    }

    public static void saveSprite(Actor actor, int slotIndex) {
        // Each actor uses a 14-byte record: the two states at 0 and 1, posX at 2, posY at 4,
        // savedHealth at 6 and timer at 10. Slot 3 therefore starts at byte 42. Values are cut to
        // byte, short and int widths.
        dataBuffer[slotIndex * 14] = (byte) actor.stateA;
        dataBuffer[slotIndex * 14 + 1] = (byte) actor.facingFlag;
        writeShort(dataBuffer, slotIndex * 14 + 2, (short) actor.posX);
        writeShort(dataBuffer, slotIndex * 14 + 4, (short) actor.posY);
        writeInt(dataBuffer, slotIndex * 14 + 6, actor.savedHealth);
        writeInt(dataBuffer, slotIndex * 14 + 10, actor.timer);
    }

    private static void loadSprites(boolean resume) {
        Actor actor;
        int slotCount = 0;
        short props[] = new short[20];
        int off = 0;

        Actor.resetState();
        entryCount = 0;
        entries = new int[10][];

        if (!resume) {
            for (int i = 0; i < actorCapacity; i++) {
                spriteSaveFlags[i] = 0;
            }

        }

        while (off < levelBytes.length) {

            byte len = levelBytes[off++];

            for (int i = 0; i < len; i++) {
                props[i] = (short) ((levelBytes[off++] & 0xff) + (levelBytes[off++] << 8));
            }

            actor = new Actor(props);

            if (actor.kind != 0) {
                actor.slotIndex = slotCount++;
                if (!resume) {
                    saveSprite(actor, slotCount - 1);
                } else {
                    // -99 marks an actor removed in the saved game
                    if (dataBuffer[(slotCount - 1) * 14] == -99) continue;
                    actor.stateA = (dataBuffer[(slotCount - 1) * 14] & 0xff);
                    actor.facingFlag = (dataBuffer[(slotCount - 1) * 14 + 1] & 0xff);
                    actor.posX = readShort(dataBuffer, (slotCount - 1) * 14 + 2);
                    actor.posY = readShort(dataBuffer, (slotCount - 1) * 14 + 4);
                    actor.savedHealth = readInt(dataBuffer, (slotCount - 1) * 14 + 6);
                    actor.timer = readInt(dataBuffer, (slotCount - 1) * 14 + 10);
                }
            }

            actor.initFromData(props);

            if (actor.kind == 0) {
                if (player == null) {
                    player = actor;
                }
                continue;
            }
            if (actor.kind == 23) {

                continue;
            }

            addSprite(actor);
            actors[actorTotal - 1].slotIndex = slotCount - 1;

        }
    }

    private static void clearLevel() {

        for (int i = 0; i < actorTotal; i++) {
            if (actors[i] != null) {
                actors[i].destroy();
                actors[i] = null;
            }
        }
        actorTotal = 0;
        freeCount = 0;
        player = null;
        thirdActor = null;
        bossArea = null;
        hudMessage = null;
        flushMarks();
    }

    // Runs one step of level loading; returns true once every step is done.
    private static boolean loadLevelStep(int step) {

        try {
            if (step == 1) {

                loadStringBlock(1 + levelIndex);
                return false;
            }
            if (step == 2) {
                if (backImage == null) {
                    backImage = Image.createImage(260, 420);
                }
                if (backGraphics == null) {
                    backGraphics = backImage.getGraphics();
                }
                mapDirty = true;
                return false;
            }
            if (step == 3) {

                int level = levelIndex;

                if (levelTypes[level] != 5) {
                    openResource(levelPrefixes[level]);
                    topTileIds = loadTileLayer(7);
                    topTileFlags = readEntry(9);
                    topRowStride = mapWidth;
                    releaseStream();
                }

                openResource(levelFiles[level]);
                collisionMap = loadTileLayer(1);
                bonusPoints = mapWidth;
                bottomRowStride = mapWidth;
                mapRowCount = mapHeight;
                bottomTileIds = loadTileLayer(3);
                bottomTileFlags = readEntry(5);
                levelWidth = mapWidth * TILE;
                levelHeight = mapHeight * TILE;
                releaseStream();
                for (int i = 0; i < collisionMap.length; i++) {
                    if (collisionMap[i] == -1) collisionMap[i] = 0;
                }

                markTop = -1;
                return false;
            } else if (step < 8) {
                int subStep = step - 4;

                if (subStep == 0) {
                    openResource("/13");
                    bottomTiles = loadSprite(tileIndexes[levelIndex * 2]);
                } else if (subStep == 1) {
                    if (levelTypes[levelIndex] != 5) {
                        topTiles = loadSprite(tileIndexes[levelIndex * 2 + 1]);
                    }
                    byte palette;
                    if (levelTypes[levelIndex] != 5 && (palette = tilePalettes[levelIndex * 2]) > 0) {
                        topTiles.setPalette(palette);
                    }
                    mapDirty = true;
                    releaseStream();

                } else if (subStep == 2) {
                    bottomTiles.setCacheSlot(1);
                    if (levelTypes[levelIndex] != 5) {
                        topTiles.setCacheSlot(1);
                    }
                } else if (subStep == 3) {
                    Sprite.configureCache(1, 100);
                }
                System.gc();
                return false;
            } else if (step == 8) {

                int level = levelIndex;
                sprites[1] = null;

                Actor.skipUpdate = false;
                Actor.isVisible = false;
                Actor.isActive = true;
                Actor.isDead = false;
                Actor.hasTarget = false;
                Actor.isFrozen = false;
                Actor.spawnTime = 0;
                Actor.isBlocked = false;
                Actor.isLocked = false;

                bgDrawn = false;
                dialogMode = -1;

                openResource(levelFiles[level]);

                byte[] actorData = readEntry(0);
                byte[] data = readEntry(6);
                releaseStream();
                levelBytes = actorData;

                // split the script data into one block per condition, each followed by its command offset
                byte nbScripts, nbConds;
                nbScripts = data[0];

                int off = 0;
                off++;
                nestedBlocks = new byte[nbScripts][][];
                scriptIds = new short[nbScripts];
                scriptOffsets = new int[nbScripts][];
                int scriptLength;
                for (int scriptIdx = 0; scriptIdx < nbScripts; scriptIdx++) {
                    scriptIds[scriptIdx] = (short) ((data[off] & 0xff) + ((data[off + 1] & 0xff) << 8));
                    off += 2;
                    nbConds = data[off++];
                    off += 2;
                    nestedBlocks[scriptIdx] = new byte[nbConds][];
                    scriptOffsets[scriptIdx] = new int[nbConds];

                    for (int condIdx = 0; condIdx < nbConds; condIdx++) {

                        int startIdx = off;
                        byte condId = data[off++];
                        off++;

                        switch (condId) {
                            default:
                                break;
                            case 2:
                                off += 2;
                                break;
                            case 3:
                                off += 2;
                                break;
                        }
                        scriptLength = (short) ((data[off] & 0xff) + ((data[off + 1] & 0xff) << 8));
                        off += 2;
                        int start = off;

                        for (int cmdIndex = 0; cmdIndex < scriptLength; cmdIndex++) {
                            byte paramType;
                            off += 2;
                            int paramCount = data[off++];
                            for (int j = 0; j < paramCount; j++) {
                                if ((paramType = data[off++]) >= 100) {
                                    off += commandLength(paramType);
                                } else {
                                    switch (paramType) {
                                        case 11:
                                            off += 4;
                                            break;
                                        case 12:
                                            off += 4;
                                            break;


                                        case 21:
                                            off += 4;
                                            break;


                                        case 22:
                                            off++;
                                            break;
                                        case 23:
                                            off += 4;
                                            break;
                                        case 24:
                                            off += 4;
                                            break;


                                        case 31:
                                            off += 4;
                                            break;
                                        case 32:
                                            off++;
                                            break;

                                        case 34:
                                            off += 2 + (((paramType - 34) % 3 + 1) * 2);
                                            break;
                                        case 35:
                                            off += 2 + (((paramType - 34) % 3 + 1) * 2);
                                            break;
                                        case 36:
                                            off += 2 + (((paramType - 34) % 3 + 1) * 2);
                                            break;

                                        case 37:
                                            off += (((paramType - 34) % 3 + 1) * 2);
                                            break;
                                        case 38:
                                            off += (((paramType - 34) % 3 + 1) * 2);
                                            break;
                                        case 39:
                                            off += (((paramType - 34) % 3 + 1) * 2);
                                            break;

                                        case 41:
                                            off += 4;
                                            break;
                                        case 42:
                                            off++;
                                            break;
                                        case 43:
                                            off += 4;
                                            break;
                                        case 44:
                                            off += 4;
                                            break;

                                    }
                                }
                            }
                        }
                        scriptLength = off - startIdx;
                        nestedBlocks[scriptIdx][condIdx] = new byte[scriptLength + 2];
                        scriptOffsets[scriptIdx][condIdx] = start - startIdx; 
                        System.arraycopy(data, startIdx, nestedBlocks[scriptIdx][condIdx], 0, scriptLength);
                        nestedBlocks[scriptIdx][condIdx][scriptLength] = (byte) scriptOffsets[scriptIdx][condIdx];
                        nestedBlocks[scriptIdx][condIdx][scriptLength + 1] = (byte) (scriptOffsets[scriptIdx][condIdx] >> 8);
                    }
                }

                scriptCounters = new short[nbScripts];

                initScripts();

                return false;
            } else if (step == 9) {
                openResource("/3");       
                {
                    int off;
                    for (int i = 0; i < 34; i++) {
                        neededSpriteSets[i] = 0;
                    }
                    short props[] = new short[20];
                    off = 0;

                    // mark the sprite sets used by the level's actors
                    while (off < levelBytes.length) {

                        byte nbProps = levelBytes[off++];

                        for (int i = 0; i < nbProps; i++) {
                            props[i] = (short) ((levelBytes[off++] & 0xff) + (levelBytes[off++] << 8));
                        }
                        if (props[0] < Actor.slotByType.length && Actor.slotByType[props[0]] != -1) {
                            neededSpriteSets[Actor.slotByType[props[0]]] = 1;
                        }
                    }
                    neededSpriteSets[16] = 0;

                    if (sprites[29] == null) {
                        sprites[29] = loadSprite(29);
                        sprites[29].loadModules(0, 0, -1, -1);
                        sprites[29].setBuffered( true);
                    }

                    return false;
                }
            } else if (step < 44) {
                // Steps 10 to 43 map to sprite sets 0 to 33, one set per step, which covers the 34
                // entries of neededSpriteSets.
                int set = step - 10;

                if (neededSpriteSets[set] == 1) {
                    sprites[set] = loadSprite(set);
                    if (set != 0 && set != 8 && set != 23) {
                        sprites[set].setCacheSlot(0);
                        return false;
                    }
                    if (set == 0) {
                        Sprite.configureCache(4, 120);
                        sprites[set].setCacheSlot(4);

                        return false;
                    }
                    if (set == 8) {
                        Sprite.configureCache(5, 120);
                        sprites[set].setCacheSlot(5);

                        return false;
                    }
                    if (set == 23) {
                        if (levelIndex < 6) {

                            sprites[set].setCacheSlot(0);
                            return false;
                        }
                        sprites[set].loadModules(0, 0, -1, -1);
                        sprites[set].setBuffered( true);

                        return false;
                    }
                }
                return false;
            }

            if (step == 44) {

                int level = levelIndex;

                if (level == 2 || level == 3 || level == 5) {
                    sprites[11] = loadSprite(11);
                }
                sprites[14] = loadSprite(14);
                sprites[14].setCacheSlot(0);
                Sprite.configureCache(0, 160);
                releaseStream();

                return false;
            } else if (step == 45) {
                return false;
            } else {
                if (step == 46) {
                    return false;
                }

                if (step == 47) {
                    return false;
                }

                if (step == 48) {
                    loadSprites(false);

                    if (sprites[8] != null) {
                        for (int i = 0; i < sprites[8].getFrameCount(0x58); i++)
                            sprites[8].drawAnimFrame(backGraphics, 0x58, i, 200, 120, 0, 0, 0);
                    }

                    if (sprites[0] != null) {
                        sprites[0].setPalette(0);

                    }

                    if (sprites[0] != null) {
                        for (int i = 0; i < sprites[0].getFrameCount(0xf5); i++)
                            sprites[0].drawAnimFrame(backGraphics, 0xf5, i, 200, 120, 0, 0, 0);
                    }

                    backBufferReady = false;
                    writeShort(saveData, 17, (short) 0);
                    difficulty = carriedDifficulty;
                    healthStep = carriedHealthStep;
                    coins = carriedCoins;
                    Actor.statValues[1] = difficulty;
                    resetCameraState();
                    initHud();
                    letterboxHeight = 120;
                    letterboxTarget = 0;

                    applyLevelState(levelIndex);
                    if (levelIndex == 6) {
                        Actor.guardAlertness = 3;
                    } else {
                        Actor.guardAlertness = Actor.alertnessByStage[currentStage];
                    }
                    drawMapRegion(cameraX, cameraY);
                    backBufferReady = true;

                    return false;
                }

                if (step <= 48) {
                    return false;
                }

                return true;
            }
        } catch (Exception e) {

            return false;
        }


    }

    private static void startLevel(boolean resume) {

        Actor.skipUpdate = false;
        int i;

        if (timerRunning) {
            timerRunning = false;
            elapsedMillis = -1;
        }

        if (canAutoSave && !resume && levelIndex == 0) {
            autoSaved = true;
        }

        if (!resume) Actor.isActive = true;
        else Actor.isActive = Actor.defaultActive;
        Actor.isVisible = false;
        Actor.isDead = false;
        Actor.hasTarget = false;
        Actor.isFrozen = false;
        Actor.spawnTime = 0;
        Actor.isBlocked = false;
        Actor.isHidden = false;

        if (!resume) Actor.isLocked = false;
        pauseAudio();

        clearLevel();

        loadSprites(resume);

        if (resume) {

            incrementCounter(1);

            // a non-zero value at offset 17 means a checkpoint was saved
            if ((i = readShort(saveData, 17)) != 0) {

                player.posX = readShort(saveData, 18);
                player.posY = readShort(saveData, 20);
                player.facingLeft = (readShort(saveData, 22) == 1);

                Actor.checkpointEnergy = readShort(saveData, 24);
                Actor.checkpointHitBonus = readShort(saveData, 26);
                counters[0] = readShort(saveData, 34);
                counters[3] = readShort(saveData, 36);
                counters[2] = 1000 * readShort(saveData, 38);

                difficulty = (byte) readShort(saveData, 28);
                healthStep = (byte) readShort(saveData, 30);
                coins = readShort(saveData, 32);

            } else {
                i = counters[1];

                resetCounters();
                counters[1] = i;
                applyLevelState(levelIndex);
                difficulty = carriedDifficulty;
                healthStep = carriedHealthStep;
                coins = carriedCoins;
                cursorSprite = null;
            }

        } else {

            if (levelIndex == 6) {
                unloadLevel();

                pauseAudio();

                levelIndex = 5;
                setScreen(9);

                return;
            }

            resetCounters();
            applyLevelState(levelIndex);
            writeShort(saveData, 17, (short) 0);
            difficulty = carriedDifficulty;
            healthStep = carriedHealthStep;
            coins = carriedCoins;
            cursorSprite = null;
        }
        Actor.statValues[1] = difficulty;

        initScripts();
        resetCameraState();

        initHud();
        Actor.guardAlertness = Actor.alertnessByStage[currentStage];
        previousScreenId = -1;

        setScreen(8);

        startLevelMusic();

        if (resume && (secondActor == null || secondActor.stateA == 6)) {
            elapsedMillis = savedTimestamp;
        } else {
            timerRunning = false;
            elapsedMillis = -1;
        }

        Actor.lastTarget = -1;
        if (!resume) {
            bonusCoins = 0;
            savedCoins = 0;
        } else {
            bonusCoins = savedCoins;
        }
        letterboxTarget = 0;
        keyPromptActor = null;
    }

    private static byte[] loadTileLayer(int resId) {
        byte[] rleData = readEntry(resId);
        seekPage(resId + 1);
        mapWidth = readUnsignedShort();
        mapHeight = readUnsignedShort();
        return rleData;
    }
    public static int getCollisionTile(int gridX, int gridY) {
        if (gridX < 0 || gridX >= mapWidth || gridY >= mapHeight) {
            return 20;
        }
        if (gridY < 0) return 20;

        return collisionMap[gridX + gridY * mapWidth];
    }
    private static void unloadLevel() {
        clearLevel();
        levelBytes = null;

        backGraphics = null;
        backImage = null;

        Actor.resetState();
        nestedBlocks = null;
        scriptIds = null;
        scriptCounters = null;
        scriptOffsets = null;

        System.gc();

        bottomTileIds = null;
        bottomTileFlags = null;
        collisionMap = null;
        topTileIds = null;
        topTileFlags = null;
        bottomTiles = null;
        topTiles = null;

        if (hudIcon != null) {
            hudIcon.sheet = null;
            hudIcon = null;
        }
        if (hudBar != null) {
            hudBar.sheet = null;
            hudBar = null;
        }

        // sprite sets 16, 17, 26, 30 and 33 stay loaded between levels
        for (int i = 0; i < 34; i++) {
            if (sprites[i] != null && i != 17 && i != 33 && i != 16 && i != 26 && i != 30) {
                sprites[i] = null;
            }
        }

        for (int i = 0; i < actorCapacity; i++) {
            if (drawList[i] != null) {
                (drawList[i]).sheet = null;
                drawList[i] = null;
            }
        }

        for (int i = 1; i < 9; i++) {
            assetTables[i] = null;
        }

        if (cameraTarget != null) cameraTarget.sheet = null;
        cameraTarget = null;
        hudExtra = null;
        entryCount = 0;
        entries = null;

        Sprite.freeCache(0);
        Sprite.freeCache(1);
        Sprite.freeCache(4);
        Sprite.freeCache(5);

        flashCounter = -1;
        message = null;
        keyPromptActor = null;
        System.gc();
    }

    public static void setMapTile(int x, int y, int value) {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return;
        }
        collisionMap[x + y * mapWidth] = (byte) value;
    }

    // Loads the 256-entry sine table from resource "/14"
    private static void initTables() {
        final int SIZE = 256;
        openResource("/14");
        seekPage(0);
        sineTable = new int[SIZE];
        for (int i = 0; i < SIZE; i++) {
            sineTable[i] = readInt();
        }
        releaseStream();
    }

    public static int sinDegrees(int angle) {
        while (angle < 0) {
            angle += 360;
        }
        return sineTable[(angle % 360 << 8) / 360];
    }

    public static int cosDegrees(int angle) {
        return sinDegrees(90 - angle);
    }

    public static int randomRange(final int a, final int b) {
        int high = b;
        // the lower bound is always zero; the first argument is not used
        int low = 0;
        if (high != low) {
            int rndInt;
            if ((rndInt = random.nextInt()) < 0) {
                rndInt = -rndInt;
            }
            return low + rndInt % (high - low);
        }
        return high;
    }
    // Octagonal approximation of the length of the vector (a, b)
    public static int approxDistance(int a, int b) {
        if (a == 0 && b == 0)
            return 0;
        if (a < 0)
            a = -a;
        if (b < 0)
            b = -b;
        final int smaller = (a > b) ? b : a;
        return a + b - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }

    private static Sprite loadSprite(final int page) {
        final Sprite sprite = new Sprite();
        sprite.load(readEntry(page), 0);
        return sprite;
    }

    public static Sprite getSprite(final int id) {
        return sprites[id];
    }
    

    // A string block starts with a little-endian count, followed by that many offsets and then the UTF-8 text
    private static void loadStringBlock(int block) {
        openResource("/12");
        pageBytes[block] = readEntry(block);
        releaseStream();
        byte[] page = pageBytes[block];
        int count = (page[3] & 0xFF) << 24 | (page[2] & 0xFF) << 16 | (page[1] & 0xFF) << 8 | (page[0] & 0xFF);
        stringOffsetsTable[block] = new short[count + 1];
        int index = 4;
        int base = index + (count << 2);
        stringOffsetsTable[block][0] = (short)base;
        for (int i = 0; i < count; i++) {
            stringOffsetsTable[block][i + 1] = (short)(base + ((page[index + 3] & 0xFF) << 24 | (page[index + 2] & 0xFF) << 16 | (page[index + 1] & 0xFF) << 8 | (page[index] & 0xFF)));
            index += 4;
        }
    }
    static String getString(int block, int index) {
        if (index >= 0 && index + 1 < stringOffsetsTable[block].length) {
            int len = (stringOffsetsTable[block][index + 1] & 0xFFFF) - (stringOffsetsTable[block][index] & 0xFFFF);
            if (len == 0) {
                return "";
            }
            try {
            return new String(pageBytes[block], stringOffsetsTable[block][index] & 0xFFFF, len, "UTF-8");
            } catch (Exception e) {}
        }
        return "";
    }

    static int writeByte(byte[] buf, int pos, int val) {
        buf[pos++] = (byte) val;
        return pos;
    }

    static int writeShort(byte[] buf, int pos, short val) {
        buf[pos++] = (byte) val;
        buf[pos++] = (byte) (val >>> 8);
        return pos;
    }

    static int writeInt(byte[] buf, int pos, int val) {
        buf[pos++] = (byte) val;
        buf[pos++] = (byte) (val >>> 8);
        buf[pos++] = (byte) (val >>> 16);
        buf[pos++] = (byte) (val >>> 24);
        return pos;
    }

    static byte readByte(byte[] buf, int pos) {
        return buf[pos];
    }

    static short readShort(byte[] buf, int pos) {
        return (short) ((buf[pos++] & 0xFF) | (buf[pos] & 0xFF) << 8);
    }

    static int readInt(byte[] buf, int pos) {
        return (buf[pos++] & 0xFF) | (buf[pos++] & 0xFF) << 8 | (buf[pos++] & 0xFF) << 16 | (buf[pos] & 0xFF) << 24;
    }
    private static String getMenuItemText(int block, int index) {
    return getString(0, menuEntries[block][index]);
    }
    private static void drawFrame(int c) {
        screenGraphics.setClip(0, 0, 240, 400);
        screenGraphics.setColor(0);
        fillMirroredRect(screenGraphics, 0, 0, SCR_W, SCR_H);
        if (c != 0 || screenId == 12 || screenId == 13 || screenId == 14 || screenId == 4) {
            return;
        }
        if (backgroundSprite == null) {
            loadMenuSprites();
        }
        if (drawPending) {
            if (screenId == 23) {
                backgroundSprite.paintFrame(cachedGraphics, 0, 120, 120, 0, 0, 0);
            } else {
                backgroundSprite.paintFrame(cachedGraphics, 0, 120, 120, 0, 0, 0);
                sprites[1].paintFrame(cachedGraphics, 0, 200, 5, 0, 0, 0);
            }
            drawPending = false;
        }
        activeGraphics.drawImage(cachedImage, 0, 0, 0);
    }

    private static void drawMenuOverlay(int block, int drawPercent, int fadePercent) {
        if (block == 0 || block == 1 || block == 2 || block == 3 || block == 4 || block == 5) {
            int length = menuEntries[block].length;
            if (block == 0 || block == 3) {
                menuPaged = true;
                if (length > pageSize) {
                    return;
                }
            }
            else {
                menuPaged = false;
            }
            return;
        }
        if (block == 999) {
            screenGraphics.setClip(0, 0, 240, 400);
            if (isTouchIn(8, 80, 55, 80)) {
                sprites[30].paintFrame(screenGraphics, 11, 23, 120, 0, 0, 0);
            }
            else {
                sprites[30].paintFrame(screenGraphics, 10, 23, 120, 0, 0, 0);
            }
            if (isTouchIn(337, 80, 55, 80)) {
                sprites[30].paintFrame(screenGraphics, 9, 377, 120, 0, 0, 0);
            }
            else {
                sprites[30].paintFrame(screenGraphics, 8, 377, 120, 0, 0, 0);
            }
        }
    }

    private static void drawMenuEntry(int block, int x, int drawPercent) {
        drawMenuOverlay(block, drawPercent, 0);
    }

    private static void drawMenuPanel(int block, int x, int drawPercent) {
        drawMenuOverlay(block, drawPercent, 0);
        drawMenuList(block, 200, drawPercent);
    }

    private static void drawMenuList(final int block, final int centerX, final int topY) {
        int baseY = topY - 1;
        if (block == 2) {
            final int pageEnd = maxValues[currentStage] - 1 < chapterStarts[selectedChapter + 1] ? maxValues[currentStage] : chapterStarts[selectedChapter + 1];
            int drawnRows = 0;
            upArrowShown = false;
            downArrowShown = false;
            for (int row = 0; row < pageEnd - chapterStarts[selectedChapter]; ++row) {
                int rowNumber;
                if ((cursor < visibleCount && cursor - row > visibleCount - 1) || (cursor >= visibleCount && row <= scrollOffset) || (movedUp && row == scrollOffset && scrollOffset == 0 && cursor == visibleCount - 1)) {
                    baseY -= 41;
                }
                else {
                    rowNumber = drawnRows + 1;
                    drawnRows = rowNumber;
                    if (rowNumber > visibleCount) {
                        continue;
                    }
                    final int rowY = baseY + row * 41;
                    if (!upArrowShown && cursor != 0) {
                        sprites[30].paintFrame(screenGraphics, 14, 200, 75, 0, 0, 0);
                        upArrowShown = true;
                    }
                    if (!downArrowShown && cursor < pageEnd - chapterStarts[selectedChapter] - 1) {
                        sprites[30].paintFrame(screenGraphics, 16, 200, 217, 0, 0, 0);
                        downArrowShown = true;
                    }
                    sprites[30].paintFrame(screenGraphics, cursor == row ? 19 : 18, 200, rowY + 12, 0, 0, 0, 3);
                    final String label = getMenuItemText(block, 0) + " " + (row + chapterStarts[selectedChapter] + 1);
                    font.setPalette(7);
                    font.drawString(screenGraphics, label, 200, rowY + 6 + 7, 3);
                    if (isTouchIn(124, rowY - 7, 152, 40) && cursor != row) {
                        if (row < cursor) {
                            movedUp = true;
                        }
                        else if (row > cursor) {
                            movedUp = false;
                        }
                        cursor = row;
                        needsRedraw = true;
                    }
                    if (isTapIn(124, rowY - 7, 152, 40)) {
                        sprites[30].paintFrame(screenGraphics, 18, 200, rowY + 12, 0, 0, 0, 3);
                        sprites[30].paintFrame(screenGraphics, 18, 200, rowY + 12, 0, 0, 0, 3);
                        sprites[30].paintFrame(screenGraphics, 19, 200, rowY + 12, 0, 0, 0, 3);
                        sprites[30].paintFrame(screenGraphics, 19, 200, rowY + 12, 0, 0, 0, 3);
                        sprites[30].paintFrame(screenGraphics, 18, 200, rowY + 12, 0, 0, 0, 3);
                        sprites[30].paintFrame(screenGraphics, 18, 200, rowY + 12, 0, 0, 0, 3);
                        setKeyState(32);
                    }
                }
            }
            if (upArrowShown && isTapIn(162, 50, 76, 32)) {
                movedUp = false;
                sprites[30].paintFrame(screenGraphics, 15, 200, 74, 0, 0, 0);
                setKeyState(4);
            }
            if (downArrowShown && isTapIn(162, 202, 76, 42)) {
                movedUp = false;
                sprites[30].paintFrame(screenGraphics, 17, 200, 217, 0, 0, 0);
                setKeyState(256);
            }
        }
        else {
            if (block == 5) {
                screenGraphics.setColor(0);
                fillMirroredRect(screenGraphics, 0, 75, 400, 120);
            }
            if (menuBlock == 8 && !confirmOpen) {
                font.setPalette(1);
                font.drawString(screenGraphics, getString(0, 4), 200, baseY - 49, 17);
                font.setPalette(0);
            }
            int drawnRows = 0;
            int end;
            if (menuPaged) {
                end = scrollOffset + pageSize;
            }
            else {
                end = menuEntries[block].length;
                scrollOffset = 0;
            }
            for (int index = scrollOffset; index < menuEntries[block].length && index < end; index++) {
                // entries 46 and 107 of the main menus are only listed when enabled
                if ((block == 0 || block == 3) && !((Overlay.isEntry46Shown() || menuEntries[block][index] != 46) && (Overlay.isEntry107Shown() || menuEntries[block][index] != 107))) {
                    continue;
                }
                int rowY = baseY + drawnRows * 33;
                if (index == scrollOffset && cursor != 0 && (block == 0 || block == 3 || block == 2 || block == 6 || block == 7)) {
                    sprites[30].paintFrame(screenGraphics, 14, 200, rowY - 14, 0, 0, 0);
                    if (isTapIn(162, rowY - 7 - 2 - 32, 76, 32)) {
                        sprites[30].paintFrame(screenGraphics, 15, 200, rowY - 14, 0, 0, 0);
                        setKeyState(4);
                    }
                }
                else if (index + 1 >= menuEntries[block].length || index + 1 >= end || drawnRows + 1 > pageSize) {
                    if (cursor < menuEntries[block].length - 1 && (block == 0 || block == 3 || block == 2 || block == 6 || block == 7) && (block != 4 || cursor != ((currentStage == 2) ? 2 : 1))) {
                        sprites[30].paintFrame(screenGraphics, 16, 200, rowY + 31 + 15, 0, 0, 0);
                        if (isTapIn(162, rowY - 7 + 31 + 2, 76, 32)) {
                            sprites[30].paintFrame(screenGraphics, 17, 200, rowY + 31 + 15, 0, 0, 0);
                            setKeyState(256);
                        }
                    }
                }
                final String label = getMenuItemText(block, index);
                font.setPalette(7);
                if ((block == 0 || block == 3) && ((Overlay.isEntry46Shown() && menuEntries[block][index] == 46) || (Overlay.isEntry107Shown() && menuEntries[block][index] == 107))) {
                    font.setPalette((cursor == index) ? 5 : 1);
                }
                // This entry shows its label plus the string soundModeLabel. It sits 10 pixels higher on
                // screen 14, and its hit box further down moves with it.
                if (menuEntries[block][index] == 24) {
                    if (screenId == 14) {
                        sprites[30].paintFrame(screenGraphics, cursor == index ? 19 : 18, 200, rowY + 6 - 25, 0, 0, 0, 3);
                        font.drawString(screenGraphics, label + ": " + getString(0, soundModeLabel), 200, rowY + 6 - 25, 3);
                    }
                    else {
                        sprites[30].paintFrame(screenGraphics, cursor == index ? 19 : 18, 200, rowY + 6 - 15, 0, 0, 0, 3);
                        font.drawString(screenGraphics, label + ": " + getString(0, soundModeLabel), 200, rowY + 6 - 15, 3);
                    }
                }
                else if (block == 4) {
                    final int savedPalette = font.getPalette();
                    if (index == 2 && saveData[15] < 16 && block == 4) {
                        font.setPalette(8);
                    }
                    if (index != 2 || currentStage >= 2 || block != 4) {
                        sprites[30].paintFrame(screenGraphics, 18, 200, baseY + index * 38 + 6 - 15, 0, 0, 0, 3);
                        if (cursor == index) {
                            sprites[30].paintFrame(screenGraphics, 19, 200, baseY + index * 38 + 6 - 15, 0, 0, 0, 3);
                        }
                    }
                    if (index != 2 || currentStage >= 2 || block != 4) {
                        font.drawString(screenGraphics, label, 200, baseY + index * 38 + 6 - 15, 3);
                    }
                    font.setPalette(savedPalette);
                }
                else {
                    if (block != 5) {
                        if (block == 1) {
                            rowY -= 30;
                        }
                        if (block == 8) {
                            rowY += 5;
                        }
                        if (block == 8) {
                            sprites[30].paintFrame(screenGraphics, cursor == index ? 19 : 18, 200, rowY + 7, 0, 0, 0, 3);
                        }
                        else {
                            sprites[30].paintFrame(screenGraphics, cursor == index ? 19 : 18, 200, rowY + 12, 0, 0, 0, 3);
                        }
                        if (block == 8) {
                            font.drawString(screenGraphics, label, 200, rowY + 6, 3);
                        }
                        else {
                            font.drawString(screenGraphics, label, 200, rowY + 6 + 5, 3);
                        }
                    }
                    else {
                        sprites[30].paintFrame(screenGraphics, cursor == index ? 21 : 20, 200, rowY, 0, 0, 0, 3);
                        if (cursor == index) {
                            sprites[26].paintFrame(screenGraphics, 18, 115, rowY, 0, 0, 0, 3);
                        }
                        font.drawString(screenGraphics, label, 200, rowY - 2, 3);
                    }
                    if (Overlay.isEntry46Shown() && menuEntries[block][index] == 46) {
                        cursorRegion[0] = rowY + 6;
                        if (cursor == index) {
                            cursorRegion[2] = 1;
                        }
                        else {
                            cursorRegion[2] = 0;
                        }
                    }
                }
                drawnRows++;
                if ((block == 0 || block == 3) && drawnRows >= pageSize) {
                    break;
                }
                if (menuPaged) {
                    drawnRows %= pageSize;
                }
                if (block != 5) {
                    if (menuEntries[block][index] == 24) {
                        if (screenId == 14) {
                            if (isTouchIn(124, rowY - 37, 152, 42) && cursor != index) {
                                cursor = index;
                                needsRedraw = true;
                            }
                            if (isTapIn(124, rowY - 37, 152, 42)) {
                                setKeyState(32);
                            }
                        }
                        else {
                            if (isTouchIn(124, rowY - 27, 152, 42) && cursor != index) {
                                cursor = index;
                                needsRedraw = true;
                            }
                            if (isTapIn(124, rowY - 27, 152, 42)) {
                                setKeyState(32);
                            }
                        }
                    }
                    else if (menuEntries[block][index] == 135) {
                        if (isTouchIn(124, rowY - 17, 152, 42) && cursor != index) {
                            cursor = index;
                            needsRedraw = true;
                        }
                        if (isTapIn(124, rowY - 17, 152, 42)) {
                            setKeyState(32);
                        }
                    }
                    else if (block == 4) {
                        if (isTouchIn(124, baseY + 38 * index - 32, 152, 42) && cursor != index) {
                            if (index != 2 || currentStage >= 2 || block != 4) {
                                cursor = index;
                            }
                            needsRedraw = true;
                        }
                        if (isTapIn(124, baseY + 38 * index - 32, 152, 42) && (index != 2 || currentStage >= 2 || block != 4)) {
                            sprites[30].paintFrame(screenGraphics, 18, 200, baseY + index * 38 + 6 - 15, 0, 0, 0, 3);
                            sprites[30].paintFrame(screenGraphics, 18, 200, baseY + index * 38 + 6 - 15, 0, 0, 0, 3);
                            sprites[30].paintFrame(screenGraphics, 19, 200, baseY + index * 38 + 6 - 15, 0, 0, 0, 3);
                            sprites[30].paintFrame(screenGraphics, 19, 200, baseY + index * 38 + 6 - 15, 0, 0, 0, 3);
                            sprites[30].paintFrame(screenGraphics, 18, 200, baseY + index * 38 + 6 - 15, 0, 0, 0, 3);
                            sprites[30].paintFrame(screenGraphics, 18, 200, baseY + index * 38 + 6 - 15, 0, 0, 0, 3);
                            setKeyState(32);
                        }
                    }
                    else {
                        if (isTouchIn(124, rowY - 7, 152, 32) && cursor != index) {
                            cursor = index;
                            needsRedraw = true;
                        }
                        if (isTapIn(124, rowY - 7, 152, 32)) {
                            if (block == 8) {
                                sprites[30].paintFrame(screenGraphics, 18, 200, rowY + 7, 0, 0, 0, 3);
                                sprites[30].paintFrame(screenGraphics, 18, 200, rowY + 7, 0, 0, 0, 3);
                                sprites[30].paintFrame(screenGraphics, 19, 200, rowY + 7, 0, 0, 0, 3);
                                sprites[30].paintFrame(screenGraphics, 19, 200, rowY + 7, 0, 0, 0, 3);
                                sprites[30].paintFrame(screenGraphics, 18, 200, rowY + 7, 0, 0, 0, 3);
                                sprites[30].paintFrame(screenGraphics, 18, 200, rowY + 7, 0, 0, 0, 3);
                            }
                            else {
                                sprites[30].paintFrame(screenGraphics, 18, 200, rowY + 12, 0, 0, 0, 3);
                                sprites[30].paintFrame(screenGraphics, 18, 200, rowY + 12, 0, 0, 0, 3);
                                sprites[30].paintFrame(screenGraphics, 19, 200, rowY + 12, 0, 0, 0, 3);
                                sprites[30].paintFrame(screenGraphics, 19, 200, rowY + 12, 0, 0, 0, 3);
                                sprites[30].paintFrame(screenGraphics, 18, 200, rowY + 12, 0, 0, 0, 3);
                                sprites[30].paintFrame(screenGraphics, 18, 200, rowY + 12, 0, 0, 0, 3);
                            }
                            setKeyState(32);
                            movedUp = false;
                        }
                    }
                }
                else {
                    if (isTouchIn(124, baseY + 43 * index - 27, 152, 42) && cursor != index) {
                        cursor = index;
                        needsRedraw = true;
                    }
                    if (isTapIn(124, baseY + 43 * index - 27, 152, 42)) {
                        sprites[30].paintFrame(screenGraphics, 20, 200, rowY, 0, 0, 0, 3);
                        sprites[30].paintFrame(screenGraphics, 20, 200, rowY, 0, 0, 0, 3);
                        sprites[30].paintFrame(screenGraphics, 21, 200, rowY, 0, 0, 0, 3);
                        sprites[30].paintFrame(screenGraphics, 21, 200, rowY, 0, 0, 0, 3);
                        sprites[30].paintFrame(screenGraphics, 20, 200, rowY, 0, 0, 0, 3);
                        sprites[30].paintFrame(screenGraphics, 20, 200, rowY, 0, 0, 0, 3);
                        setKeyState(32);
                    }
                }
            }
        }
        if (block == 0 || block == 3 || block == 6 || block == 7) {
            if (isTouchIn(124, baseY + 33 * (pageSize - 1) - 7, 152, 32) && cursor != 4 && scrollOffset == 0) {
                cursor = pageSize - 1;
                needsRedraw = true;
            }
            if (isTapIn(124, baseY + 33 * (pageSize - 1) - 7, 152, 32)) {
                sprites[30].paintFrame(screenGraphics, 18, 200, baseY + 33 * (pageSize - 1) + 12, 0, 0, 0, 3);
                sprites[30].paintFrame(screenGraphics, 18, 200, baseY + 33 * (pageSize - 1) + 12, 0, 0, 0, 3);
                sprites[30].paintFrame(screenGraphics, 19, 200, baseY + 33 * (pageSize - 1) + 12, 0, 0, 0, 3);
                sprites[30].paintFrame(screenGraphics, 19, 200, baseY + 33 * (pageSize - 1) + 12, 0, 0, 0, 3);
                sprites[30].paintFrame(screenGraphics, 18, 200, baseY + 33 * (pageSize - 1) + 12, 0, 0, 0, 3);
                sprites[30].paintFrame(screenGraphics, 18, 200, baseY + 33 * (pageSize - 1) + 12, 0, 0, 0, 3);
                setKeyState(32);
            }
        }
        drawSoftkeys((block == 1 || block == 2 || block == 8 || block == 4) ? getString(0, 18) : null, null);
    }


	private static void moveCursor(int itemCount){
		if(itemCount<=0){
			return;
		}
		if(wasKeyPressed(16388)){
			if(cursor!=0){
				startTrack(28,false);
			}
			if(menuBlock==4){
				if(--cursor<0){
					cursor=0;
				}
				return;
			}
			if(--cursor<0){
				scrollOffset=cursor=0;
			}else{
				cursor=cursor%itemCount;
			}
			if(cursor<scrollOffset){
				--scrollOffset;
			}
			if((menuBlock==0||menuBlock==3)&&((!Overlay.isEntry46Shown()&&menuEntries[menuBlock][cursor]==46)||(!Overlay.isEntry107Shown()&&menuEntries[menuBlock][cursor]==107))){
				cursor=(cursor+(itemCount-1))%itemCount;
			}
		}else if(wasKeyPressed(33024)){
			if(cursor!=itemCount-1){
				startTrack(28,false);
			}
			if(menuBlock==4){
				if(++cursor>1){
					if(saveData[15]<16){
						cursor=1;
						return;
					}
					cursor=2;
				}
				return;
			}
			if(++cursor>=itemCount){
				cursor=itemCount-1;
			}
			cursor=cursor%itemCount;
			// Keeps a window of pageSize rows with scrollOffset+pageSize <= itemCount.
			if(cursor>=pageSize&&++scrollOffset+pageSize>itemCount){
				--scrollOffset;
			}
			if(cursor==0){
				scrollOffset=0;
			}
			if((menuBlock==0||menuBlock==3)&&((!Overlay.isEntry46Shown()&&menuEntries[menuBlock][cursor]==46)||(!Overlay.isEntry107Shown()&&menuEntries[menuBlock][cursor]==107))){
				cursor=(++cursor)%itemCount;
			}
		}
	}
	private static void initScripts(){
		scriptsPaused=false;
		for(int i=0; i<scriptCounters.length; ++i){
			scriptCounters[i]=(short)-1;
		}
		for(int i=0; i<scriptIds.length; ++i){
			byte[][] blocks=nestedBlocks[i];
			for(int j=0; j<blocks.length; ++j){
				byte[] data=blocks[j];
				// Each block's read position is set from its trailing bytes. A block stays live
				// while the position is below data.length-2.
				scriptOffsets[i][j]=(data[data.length-2]&0xFF)+((data[data.length-1]<<8)&0xFF00);
			}
		}
	}
	public static void startScript(int script){
		currentScript=script;
		cameraLocked=!Actor.restartPending;
		scriptCounters[script]=0;
		letterboxTarget=38;
		autoStart=false;
		clearKeys();
		if(keyPrompt==null){
			(keyPrompt=new int[4])[1]=-1;
		}
		skipAllowed=false;
	}
	public static void startScriptSilently(int script){
		currentScript=script;
		cameraLocked=true;
		scriptCounters[script]=0;
		letterboxTarget=0;
		autoStart=true;
		if(keyPrompt==null){
			(keyPrompt=new int[4])[1]=-1;
		}
		skipAllowed=false;
	}
	private static void clearScriptPause(){
		scriptsPaused=false;
	}
	public static int indexOfScriptId(int id){
		for(int i=0; i<scriptIds.length; ++i){
			if(scriptIds[i]==id){
				return i;
			}
		}
		return -1;
	}
	private static boolean hasRunningScript(){
		if(scriptsPaused){
			return false;
		}
		if(scriptCounters!=null){
			for(int i=0; i<scriptCounters.length; ++i){
				if(scriptCounters[i]>=0){
					return true;
				}
			}
		}
		return false;
	}
	private static void runScripts(){
		if(scriptsPaused){
			return;
		}
		Actor act=null;
		if(wasKeyPressed(KEY_START)&&skipAllowed){
			skipRequested=true;
		}
		for(int si=0; si<scriptIds.length; ++si){
			if(scriptCounters[si]>=0){
				boolean over=true;
				byte[][] blocks=nestedBlocks[si];
				short time=scriptCounters[si]++;
				for(int i=0; i<blocks.length; ++i){
					int arg3=-1,arg2=-1,arg1=-1;
					int paramCount;
					Actor target=null;
					byte[] data=blocks[i];
					if(scriptOffsets[si][i]<data.length-2){
						// data[0] selects the block's target: 2 an existing actor by id, 3 an actor
						// spawned once per key, 1 the camera.
						switch(data[0]){
							case 2:
								final int findId=(data[2]&0xFF)+((data[3]<<8)&0xFF00);
								target=findActorById(findId);
								break;
							case 3:{
									final int factoryId=(data[2]&0xFF)+((data[3]<<8)&0xFF00);
									final short factory=(short)factoryId;
									final int key=(factory<<16)+(si<<8)+i;
									target=null;
									for(int j=0; j<scriptActorCount; ++j){
										if(scriptActors[j]!=null&&scriptActors[j].spawnKey==key){
											target=scriptActors[j];
											break;
										}
									}
									if(target==null){
										player.spawn(0,factory,0,200);
										Actor spawned=Actor.spawnedActor;
										Actor.spawnedActor=null;
										spawned.spawnKey=key;
										spawned.frozen=false;
										target=spawned;
										if(scriptActorCount<maxSprites){
											scriptActors[scriptActorCount++]=spawned;
										}
									}
								}
								break;
						}
						int off=scriptOffsets[si][i];
						int x=0,y=0;
						short endTime=-1;
						final short startTime=(short)((data[off++]&0xFF)+((data[off++]<<8)&0xFF00));
						int cmdCount=data[off++];
						for(int j=0; j<cmdCount; ++j){
							final byte cmd=data[off++];
							if(cmd>=100){
								// commands from 100 on have a fixed payload length; a negative one stops all scripts this frame
								int pos=off;
								int payloadLength=commandLength(cmd);
								if(time==startTime||cmd==106){
									switch(cmd){
										case 100:
											{
												final int id=(short)((data[pos]&0xFF)+((data[pos+1]<<8)&0xFF00));
												pos+=2;
												final int px=(short)((data[pos]&0xFF)+((data[pos+1]<<8)&0xFF00));
												pos+=2;
												final int py=(short)((data[pos]&0xFF)+((data[pos+1]<<8)&0xFF00));
												findActorById(id).moveTo((short)px,(short)py);
												break;
											}
										case 102:
											{
												final int id=(short)((data[pos]&0xFF)+((data[pos+1]<<8)&0xFF00));
												startTrack(id,false);
												break;
											}
										case 103:
											pauseAudio();
											break;
										case 105:
											{
												final int keyBit=(data[pos]&0xFF)+((data[pos+1]<<8)&0xFF00);
												keyPrompt[0]=keyBit;
												int bitIndex=0;
												// bitIndex is the index of the highest set bit, for
												// example 32 gives 5; it indexes keyPromptAnims.
												while((keyBit>>bitIndex)>1){
													++bitIndex;
												}
												if(keyPrompt[0]==32){
													keyPrompt[0]=65568;
												}else if(keyPrompt[0]==4){
													keyPrompt[0]=16388;
												}else if(keyPrompt[0]==16){
													keyPrompt[0]=4112;
												}else if(keyPrompt[0]==64){
													keyPrompt[0]=8256;
												}else if(keyPrompt[0]==256){
													keyPrompt[0]=33024;
												}
												keyPrompt[2]=bitIndex;
												// keyPrompt[1]: -1 no question, 0 waiting, 1 expected
												// key, 2 another key.
												keyPrompt[1]=0;
												if(keyPromptActor==null){
													player.spawn(12,13,keyPromptAnims[bitIndex],302);
													keyPromptActor=Actor.spawnedActor;
													keyPromptActor.frozen=false;
												}
												keyPromptButtons=true;
												break;
											}
										case 106:
											{
												final int expectedScript=(data[pos]&0xFF)+((data[pos+1]<<8)&0xFF00);
												pos+=2;
												final int otherScript=(data[pos]&0xFF)+((data[pos+1]<<8)&0xFF00);
												// Only the first answer counts, because keyPrompt[1]
												// must still be 0. 1020 covers bits 4 to 512, any
												// key other than the expected one.
												if(time<startTime&&wasKeyPressed(keyPrompt[0])&&keyPrompt[1]==0){
													keyPrompt[1]=1;
													keyPromptActor.setAnimation(keyPromptAnims[keyPrompt[2]]+1);
												}else if(time<startTime&&wasKeyPressed(1020)&&keyPrompt[1]==0){
													keyPrompt[1]=2;
													keyPromptActor.setAnimation(keyPromptAnims[keyPrompt[2]]+2);
												}
												// At the start time the choice resolves: expectedScript if the
												// expected key was pressed, otherScript otherwise, and
												// screen 12 with no branch if neither is set. A
												// negative payloadLength then ends runScripts, because
												// initScripts has just reset every offset.
												if(time==startTime){
													if(keyPrompt[1]==1&&expectedScript>0){
														initScripts();
														startScript(indexOfScriptId(expectedScript));
														keyPrompt[0]=0;
														payloadLength=-1;
														break;
													}
													if(keyPrompt[1]!=1&&otherScript>0){
														if(keyPrompt[1]==0){
															keyPromptActor.setAnimation(keyPromptAnims[keyPrompt[2]]+2);
														}
														initScripts();
														startScript(indexOfScriptId(otherScript));
														keyPrompt[0]=0;
														payloadLength=-1;
														break;
													}
													if(expectedScript<=0&&otherScript<=0){
														if(keyPrompt[1]==0){
															setScreen(12);
														}
														keyPromptActor=null;
														payloadLength=-1;
														break;
													}
												}
												break;
											}
										case 106+1:
											{
												final int id=(data[pos]&0xFF)+((data[pos+1]<<8)&0xFF00);
												pos+=2;
												final int duration=(data[pos]&0xFF)+((data[pos+1]<<8)&0xFF00);
												message=getString(1+levelIndex,id);
												messageTime=duration;
												break;
											}
									}
								}
								if(payloadLength<0){
									return;
								}
								off+=payloadLength;
							}else{
								switch(cmd){
									case 11:
									case 12:
									case 21:
									case 31:
									case 41:
										{
											final int px=(short)((data[off++]&0xFF)+((data[off++]<<8)&0xFF00));
											final int py=(short)((data[off++]&0xFF)+((data[off++]<<8)&0xFF00));
											if(time<=startTime){
												x=px;
												y=py;
												if(cmd==12){
													x-=200;
													y-=120;
												}
												if(cmd==11||cmd==12){
													if(x<0){
														x=0;
													}else if(x>levelWidth-SCR_W){
														x=levelWidth-SCR_W;
													}
													if(y<0){
														y=0;
													}else if(y>levelHeight-SCR_H){
														y=levelHeight-SCR_H;
													}
												}
												endTime=startTime;
											}
											if(data[0]==3&&time==0&&startTime==0){
												target.posX=(short)px;
												target.posY=(short)py;
											}
											break;
										}
									case 22:
									case 32:
									case 42:
										if(startTime<=time){
											int frame=data[off];
											if(frame<0){
												frame+=256;
											}
											target.setAnimation(frame);
										}
										++off;
										break;
									case 23:
									case 43:
										if(startTime<=time){
											int flags=(data[off]&0xFF)+(((data[off+1])<<8)&0xFF00)+((data[off+2]&0xFF)<<16)+(((data[off+3])<<24)&0xFF000000);
											target.stateFlags|=flags>>16;
											target.frozen=((target.stateFlags&1)!=0);
										}
										off+=4;
										break;
									case 24:
									case 44:
										if(startTime<=time){
											int flags=(data[off]&0xFF)+(((data[off+1])<<8)&0xFF00)+((data[off+2]&0xFF)<<16)+(((data[off+3])<<24)&0xFF000000);
											target.stateFlags&=~(flags>>16);
											target.frozen=(((flags>>16)&1)==0)?target.frozen:false;
										}
										off+=4;
										break;
									case 34:
									case 35:
									case 36:
										final int id=(data[off++]&0xFF)+((data[off++]<<8)&0xFF00);
										act=findActorById(id);
									case 37:
									case 38:
									case 39:
										paramCount=(cmd-34)%3+1;
										arg3=-1;
										arg2=-1;
										arg1=-1;
										if(paramCount>=1){
											arg1=(data[off++]&0xFF)+((data[off++]<<8)&0xFF00);
										}
										if(paramCount>=2){
											arg2=(data[off++]&0xFF)+((data[off++]<<8)&0xFF00);
										}
										if(paramCount>=3){
											arg3=(data[off++]&0xFF)+((data[off++]<<8)&0xFF00);
										}
										if(act!=null){
											act=null;
										}else{
											if(startTime!=time){
												break;
											}
											switch(paramCount){
												case 3:
													switch(arg1){
														case 0:
															if(!skipRequested){
																if(setTextLines(2,1+levelIndex,arg2,arg3)){
																	setScreen(21);
																	scriptsPaused=true;
																}
															}
															break;
													}
													break;
												case 2:
													switch(arg1){
														case 0:
															letterboxTarget=120;
															break;
														case 1:
															letterboxTarget=38;
															break;
														case 2:
															letterboxTarget=0;
															break;
														case 3:
															setScreen(15);
															break;
														case 4:
															setScreen(13);
															break;
													}
													break;
												case 1:
													switch(arg1){
														case 4:
															skipAllowed=true;
															break;
														case 5:
															skipAllowed=false;
															break;
													}
													break;
											}
											break;
										}
								}
							}
						}
						if(startTime==time){
							scriptOffsets[si][i]=off;
						}else if(startTime<time){
							scriptOffsets[si][i]=off;
						}
						if(scriptOffsets[si][i]<data.length-2){
							over=false;
						}else if(data[0]==3){
							removeSprite(target);
						}
						if(endTime>=0){
							if(data[0]==1){
								cameraX+=(x-cameraX)/(endTime-time+1);
								cameraY+=(y-cameraY)/(endTime-time+1);
							}else{
								target.posX+=(x-target.posX)/(endTime-time+1);
								target.posY+=(y-target.posY)/(endTime-time+1);
								target.refreshBounds();
							}
						}
					}
				}
				if(over){
					if(Actor.restartPending){
						Actor.restarted=true;
						Actor.restartPending=false;
						lastMillis=System.currentTimeMillis();
					}
					cameraLocked=false;
					scriptCounters[si]=-2;
					letterboxTarget=0;
					for(int k=0; k<scriptActorCount; ++k){
						scriptActors[k]=null;
					}
					scriptActorCount=0;
					if(Actor.loadPending){
						if(setTextLines(0,0,132,-1)){
							startTrack(23,false);
							setScreen(21);
						}
						Actor.loadPending=false;
					}
				}
			}
		}
	}
	private static int commandLength(int cmd){
		return commandLengths[cmd-100];
	}
	private static void loadRecords(){
		recordData=null;
		recordData=readRecord("AC3_GUILD");
		assassinExperience=new short[5];
		if(recordData==null){
			recordData=new byte[15];
		}
		for(int i=0; i<15; i+=3){
			if(recordData[i+2]!=0){
				assassinExperience[i/3]=(short)(recordData[i]*100+recordData[i+1]);
				assassinUnlocked[i/3]=recordData[i+2];
			}
		}
	}
	private static void saveRecords(){
		writeRecord("AC3_GUILD",recordData,0,recordData.length);
	}
	private static void resetRecords(){
		recordData=new byte[15];
		assassinExperience=new short[5];
		assassinUnlocked=new byte[5];
		saveRecords();
	}
	private static void packRecords(){
		for(int i=0; i<5; ++i){
			if(assassinUnlocked[i]!=0){
				recordData[i*3]=(byte)(assassinExperience[i]/100);
				recordData[i*3+1]=(byte)(assassinExperience[i]%100);
				recordData[i*3+2]=assassinUnlocked[i];
			}else{
				recordData[i*3]=(byte)0;
				recordData[i*3+1]=(byte)0;
				recordData[i*3+2]=(byte)0;
			}
		}
	}
	public static void unlockAssassin(final int index,final int experience,final int level){
		if(assassinUnlocked[index]==0){
			assassinExperience[index]=(short)(experience+Assets.levelExperience[level]);
			assassinUnlocked[index]=1;
			packRecords();
			saveRecords();
		}
	}
	static void accessRecordStore(boolean write){
		RecordStore store=null;
		try{
			store=RecordStore.openRecordStore("ac.sav",true);
			if(store.getNumRecords()>0){
				if(write){
					store.setRecord(1,saveData,0,512);
				}else{
					store.getRecord(1,saveData,0);
				}
			}else if(write){
				store.addRecord(saveData,0,512);
			}else{
				store.closeRecordStore();
				return;
			}
			store.closeRecordStore();
		}catch(Exception ex){
			// A failed read or write still closes the store.
			try{
				store.closeRecordStore();
			}catch(Exception e){
			}
		}
	}
	public static boolean isFlagClear(int id){
		if((flags&id)==0){
			return true;
		}
		return false;
	}
	public static void setFlag(int id){
		flags|=id&0xFF;
	}
	private static int keyToMask(final int key){
		switch(Math.abs(key)){
			case 1:
				return 16384;
			case 2:
				return 32768;
			case 3:
				return 4096;
			case 4:
				return 8192;
			case 5:
				return 65536;
			case 6:
				return KEY_SELECT;
			case 7:
				return KEY_START;
			case 35:
				return 1024;
			case 42:
				return 2048;
			case 48:
				return 1;
			case 49:
				return 2;
			case 50:
				return 4;
			case 51:
				return 8;
			case 52:
				return 16;
			case 53:
				return 32;
			case 54:
				return 64;
			case 55:
				return 128;
			case 56:
				return 256;
			case 57:
				return 512;
		}
		return 0;
	}
	private static void updateEventCounters(){
		if(framePresses!=0){
			lastFramePresses=framePresses;
			framesSincePress=0;
		}
		++framesSincePress;
		// sameKeysFrames counts consecutive frames with the same non-zero value, starting at 0.
		// framesSincePress counts frames since framePresses was last non-zero.
		if(keysDown!=keysHeld){
			sameKeysFrames=-1;
		}
		if(keysDown!=0){
			++sameKeysFrames;
		}
		keysDown=keysHeld;
		framePresses=keysPressed;
		keysLatched=keysReleased;
		keysPressed=0;
		keysReleased=0;
	}

    /**
     * Key events are ignored while the screen is touched. On screen 8 with a running script,
     * only masks 0x20000 and 0x40000, keys in keyPrompt[0], or autoStart get through; any other key
     * clears all key state.
     */
    protected final void keyPressed(int keyCode)  {
        if (!pointerDown) {
            keysPressed |= keyToMask(keyCode);
            if (!hasRunningScript() || keysPressed == KEY_START || keysPressed == KEY_SELECT || (keyPrompt[0] & keysPressed) != 0 || screenId != 8 || autoStart) {
                keysDown |= keysPressed;
                if (((keysHeld |= keysPressed) & 0x2040) != 0 || (keysHeld & 0x1010) != 0) {
                    if (Actor.inputBlocked) {
                        keysDown = keysHeld = keysPressed = 0;
                    }
                }
                if ((keysHeld & 16388) != 0 && (Actor.actionState == 20 || Actor.actionState == 7 || Actor.interactTarget != null)) {
                    interactPressed = true;
                } else {
                    interactPressed = false;
                }
                if ((keysHeld & 16388) != 0 ) {
                   upPressed = true;
                } else {
                    upPressed = false;
                }
                if (( (keysHeld & 8192) != 0 || (keysHeld & 64) != 0 ) || keysHeld == 8 || keysHeld == 512 ) {
                    lastMoveRight = true;
                }
                if ( (( ((keysHeld & 4096) != 0) || (keysHeld & 16) != 0 ) || keysHeld == 2 ) || ( keysHeld == 128 ) ) {
                    lastMoveRight = false;
                }
            } else {
                clearKeys();
            }
        }
    }

    protected final void keyReleased(int keyCode)  {
        keysHeld = keysDown = keysPressed = 0;
        keysReleased |= keyToMask(keyCode);
    }

    public static boolean isKeyDown(int mask) {
        return (keysDown & mask) != 0;
    }

    public static boolean wasKeyPressed(int mask) {
        return (framePresses & mask) != 0;
    }

    public static boolean isKeyLatched(int mask) {
        return (keysLatched & mask) != 0;
    }

    public static boolean isKeyRepeating(int mask) {
        // True only while the held set is unchanged from lastFramePresses and framesSincePress is below 8.
        if ((framePresses & mask) != 0 && framePresses == lastFramePresses) {
            return framesSincePress < 8;
        }
        return false;
    }

    public static void clearKeys() {
        keysHeld = keysDown = framePresses = keysLatched = keysPressed = keysReleased = 0;
    }

    private static void drawTextScreen() {
        setMirroredClip(screenGraphics, 0, 0, SCR_W, SCR_H);
        screenGraphics.setColor(0);
        fillMirroredRect(screenGraphics, 0, 0, SCR_W, SCR_H);
        if (screenId != 24) {
            font.drawString(screenGraphics, getString(0, 7), 200, 19, 17);
        }

        setMirroredClip(screenGraphics, 0, 0, 400, 215);
        setMirroredClip(screenGraphics, 0, 60, 400, creditsHeight - 20);
        if (creditsText == null) {
            creditsText = getString(0, 33);
            if (screenId != 6  &&  screenId != 25) {
                if (screenId == 24) {
                    creditsText = getString(0, 68);
                }
            } else {
                creditsText = getString(0, 28);
                // substitute the application version for the "$VVV" placeholder
                int versionIndex = creditsText.indexOf("$VVV");
                creditsText = new StringBuffer().append(creditsText.substring(0, versionIndex)).append(GloftACRE.instance.getAppProperty("MIDlet-Version")).append(creditsText.substring(versionIndex + 4)).toString();
            }
        }

        boolean finished = drawScrollingText(screenGraphics, creditsText, creditsY, 40, creditsHeight);
        creditsY -= creditsSpeed;
        if (finished) {
            creditsY = creditsReset;
        }

        Sprite.rangeStart = Sprite.rangeEnd = -1;
        font.setPalette(0);
        drawSoftkeys(screenId != 24 && screenId != 25 && screenId != 20 ? getString(0, 18) : "", screenId != 6  ? getString(0, 17) : "");
        if (screenId == 6 || screenId == 24 || screenId == 25) {
            sprites[30].paintFrame(screenGraphics, 4, 200, 50, 0 ,0 , 0);
            sprites[30].paintFrame(screenGraphics, 6, 200, 220, 0, 0, 0);
        }

        if (wasKeyPressed(KEY_SELECT) && screenId == 20) {
            setScreen(9);
            releaseTextResources();
            highlightPage = -1;
            creditsText = null;
        } else if (wasKeyPressed(KEY_SELECT) && screenId == 24) {
            if (creditsText.equals(getString(0, 108)) || currentStage != 1) {
                releaseTextResources();
                highlightPage = -1;
                creditsText =null;
                setScreen(25);
            } else {
                creditsText = getString(0, 108);
                creditsY = creditsReset;
                textLayoutDirty = true;
            }
        } else if (wasKeyPressed(KEY_SELECT) && screenId == 25) {
            if (Overlay.isEntry46Shown()) {
                setScreen(27);
            } else {
                setScreen(2);
            }

            releaseTextResources();
            highlightPage = -1;
            creditsText = null;
        } else if (wasKeyPressed(16388) || isTapIn(180, 10, 40, 50)) {
            sprites[30].paintFrame(screenGraphics, 5, 200, 50, 0, 0, 0);
            if (creditsSpeed > 0) {
                --creditsSpeed;
            } else {
                return;
            }
        } else if (wasKeyPressed(33024) || isTapIn(180, 190, 40, 50)) {
            sprites[30].paintFrame(screenGraphics, 7, 200, 220, 0, 0, 0);
            if (creditsSpeed < 3) {
                ++creditsSpeed;
            } else {
                return;
            }
        } else  if (wasKeyPressed(KEY_START) && screenId != 24 && screenId != 25 && screenId != 20) {
            setScreen(2);
            releaseTextResources();
            highlightPage = -1;
            creditsSpeed = 2;
            scrollOffset = 0;
            creditsText = null;
        }
    }

    private static void releaseTextResources() {
        textImage = null;
        textGraphics = null;
        System.gc();
    }

    private static boolean drawScrollingText(Graphics graphics, String text, int startY, int x, int height) {
        int period = (creditsHeight / 14 + 1) * 14;
        if (textLayoutDirty) {
            // split the text into lines no wider than 348 pixels
            String source = text;
            int breakCount = 0;
            int lineWidth = 0;
            int charsOnLine = 0;
            int length = source.length();
            int[] breaks = new int[400];

            int k;
            int pos;
            for (k = 0; k < lineStarts.length; ++k) {
                lineStarts[k] = 0;
            }

            lineStarts[0] = -1;
            lineCount = 0;

            for (pos = 0; pos < length; ++pos) {
                if (highlightPage == -1 && source.charAt(pos) == '\\' && source.charAt(pos + 1) >= '0' && source.charAt(pos + 1) <= '9') {
                    highlightPage = source.charAt(pos + 1) - 48;
                }

                if (source.charAt(pos) == '\n' && lineWidth <= 348) {
                    breaks[breakCount++] = pos;
                    lineStarts[breakCount] = pos;
                    charsOnLine = 0;
                    lineWidth = 0;
                } else if ((source.charAt(pos) == '\n' || source.charAt(pos) == ' ' || pos == length - 1) && lineWidth > 348) {
                    do {
                        --pos;
                    } while (source.charAt(pos) != ' ' && pos > (breakCount > 0 ? breaks[breakCount - 1] : 0));

                    if (pos == (breakCount > 0 ? breaks[breakCount - 1] : 0)) {
                        pos = (breakCount > 0 ? breaks[breakCount - 1] : 0) + charsOnLine;
                    }

                    breaks[breakCount++] = pos;
                    lineStarts[breakCount] = pos;
                    charsOnLine = 0;
                    lineWidth = 0;
                } else {
                    lineWidth += font.charWidth(source.charAt(pos));
                    ++charsOnLine;
                }
            }

            if (highlightPage == -1) {
                highlightPage = 0;
            }

            breaks[breakCount++] = length;
            lineStarts[breakCount] = source.length();
            lineCount = breakCount;
            textLayoutDirty = false;
        }

        int line;
        if ((line = (creditsReset - startY) / 14) >= lineCount + creditsReset / 14) {
            return true;
        } else {
            int shift = line * 14 % period;
            textGraphics.setColor(0);
            textGraphics.fillRect(240 - shift - 14 - 100 + 28, 0, 14, 400);
            font.setPalette(7);
            if (lineStarts[line] >= 0 && lineStarts[line] < text.length() && text.charAt(lineStarts[line]) == '\\') {
                Sprite.rangeStart = lineStarts[line] + (line > 0 ? 2 : 0);
                Sprite.rangeEnd = lineStarts[line + 1];
            } else {
                Sprite.rangeStart = lineStarts[line] + (line > 0 ? 1 : 0);
                Sprite.rangeEnd = lineStarts[line + 1];
            }

            font.drawString(textGraphics, text, 200, shift + 2 + 100 - 28, 17);
            int phase = (startY - 40) % period;
            graphics.drawImage(textImage, 240 - phase - 40 - 28, 0, 24);
            if (phase + period < height) {
                graphics.drawImage(textImage, 240 - phase - 40 - 28 - period, 0, 24);
            }
        }
        return false;
    }

    private static void loadTrack(int track) {
        try {
            if (!AudioPlayer.isLoaded(track)) {
                openResource("/15");
                AudioPlayer.load("/15", track, false);
                releaseStream();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isAudioPlaying() {
       try {
           if (!soundOn) {
               return false;
           }
           return AudioPlayer.isPlaying(0);
       } catch (Exception e) {
            return false;
       }
    }

    public static void playTrack(int track) {
        startTrack(track, false);
    }

    private static void startTrack(int track, boolean loop) {
        if (track == -1 || !soundOn && !musicOnly) {
            return;
        }
        if (!soundOn && track > 12) {
            return;
        }
        // A playing track is replaced only by a different track whose trackPriorities entry is not
        // greater than the current one's. The same track is never restarted while it plays.
        if (isAudioPlaying() && (trackPriorities[currentTrack] < trackPriorities[track] || track == currentTrack)) {
            return;
        }
        // Tracks flagged in preloadTracks are loaded up front by loadResourceTable, and the rest on
        // first use.
        if (!preloadTracks[track]) {
            loadTrack(track);
        }

        try {
            AudioPlayer.play(0, track, loop ? 0 : 1, musicVolume, trackPriorities[track]);
            currentTrack = track;
        } catch (Exception e) {
        }
    }

    private static void pauseAudio() {
         try {
             Thread.sleep(100L);
             AudioPlayer.stop(0);
         } catch (Exception e) {
         }
    }

    private static void loadResourceTable() {
        try {
            if (resourceData == null) {
                InputStream savedStream = resourceStream;
                resourceStream = openStream("/0");

                int count;
                resourceData = new byte[count = readUnsignedByte()][];
                for (int i = 0; i < count; ++i) {
                    int length = readUnsignedByte();
                    resourceData[i] = new byte[length];
                    readFully(resourceData[i], 0, length);
                }

                try {
                    resourceStream.close();
                } catch (Exception e) {
                }

                resourceStream = savedStream;
            }

            AudioPlayer.init(32);
            AudioPlayer.setVolume(musicVolume);

            for(int i = 0; i < 32; ++i) {
                if (preloadTracks[i]) {
                    loadTrack(i);
                }
            }

        } catch (Exception e) {
            //noop
        }
    }

    /**
     * first == -1 returns false and changes nothing but scrollLine. Modes 0, 4, 5 and 7 store one
     * string in lines[0]. Other modes read first..last, with last raised to first when lower, so
     * 10..12 fills three lines.
     */
    public static boolean setTextLines(int mode, int table, int first, int last) {
        scrollLine = 0;
        if (first == -1) {
            return false;
        } else {
            dialogMode = mode;
            String text;
            if (mode == 0 || mode == 4 || mode == 5 || mode == 7) {
                if ((text = getString(table, first)).charAt(0) >= '0' && text.charAt(0) <= '9') {
                    text = text.substring(2, text.length());
                }
                lines[0] = text;
            } else {
                int i;
                if (last < first) {
                    last = first;
                }

                lineTotal = last - first + 1;

                for(i = 0; i < lineTotal; ++i) {
                    // a leading digit gives the line's type
                    if ((text = getString(table, first + i)).charAt(0) >= '0' && text.charAt(0) <= '9') {
                        lineTypes[i] = text.charAt(0) - 48;
                        lines[i] = text.substring(2, text.length());
                    } else  {
                        lineTypes[i] = 4;
                        lines[i] = text.substring(0, text.length());
                    }
                }
                dialogueLine = 0;
            }

            return true;
        }
    }

    private static void initSpeakerPortrait() {
        (speakerPortrait = new Actor()).sheet = sprites[17];
        speakerPortrait.posX = 20;
    }

    private static void drawBorder(int x, int y, int width, int height) {
        screenGraphics.setColor(0);
        fillMirroredRect(screenGraphics, 0, y, 400, height);
        screenGraphics.setColor(5100522);
        drawMirroredLine(screenGraphics, 0, y - 2, 400, y - 2);
        drawMirroredLine(screenGraphics, 0, y + height + 1, 400, y + height + 1);
        screenGraphics.setColor(3306690);
        drawMirroredLine(screenGraphics, 0, y - 1, 400, y - 1);
        drawMirroredLine(screenGraphics, 0, y + height, 400, y + height);
    }

    private static void updatePointerState() {
        lastTouchY = touchY;
        lastTouchX = touchX;
        if (touchReleased) {
            touchY = touchX = -1;
            touchReleased = false;
        }

        tapY = releaseY;
        tapX = releaseX;
        releaseY = releaseX = -1;
        if (tapY != -1 || lastTouchY != -1) {
            needsRedraw = true;
        }

    }

    protected final void pointerPressed(int pressedX, int pressedY) {
        if (screenId == 21) {
            inGameMenu = true;
        } else {
            inGameMenu = false;
        }

        pointerDown = true;

        // the screen is rotated: coordinates are swapped and mirrored
        int button;
        if ((button = hitTestButton(pressedY, canvasHeight - pressedX)) != -1) {
            setKeyState(2 << button);
        }

        touchY = pressedY;
        touchX = canvasHeight - pressedX;
        Overlay.onPointerPressed(touchY, touchX);
    }

    protected final void pointerReleased(int releasedX, int releasedY) {
        pointerDown = false;
        touchY = releasedY;
        touchX = canvasHeight - releasedX;
        releaseY = releasedY;
        releaseX = canvasHeight - releasedX;
        touchReleased = true;
        // Hands the held on-screen button over to keysReleased so its press ends with the finger.
        // keysPressed and keysDown are left as they are.
        if (keysHeld != 0) {
            keysReleased = keysHeld;
            keysHeld = 0;
        }

        Overlay.onPointerReleased(touchY, touchX);
    }

    protected final void pointerDragged(int draggedX, int draggedY) {
        int button;
        if ((button = hitTestButton(draggedY, canvasHeight - draggedX)) != -1 && !wasKeyPressed(2 << button)) {
            setKeyState(2 << button);
        }

        touchY = draggedY;
        touchX = canvasHeight - draggedX;
        Overlay.onPointerDragged(touchY, touchX);
    }

    static boolean isTapIn(int x, int y, int width, int height) {
        return isPointInRect(tapY, tapX, x, y, width, height);
    }

    private static boolean isTapInside() {
        if (!inGameMenu && screenId == 21) {
            return false;
        } else if (tapY == -1 && tapX == -1) {
            return false;
        } else if (tapY > 350 && tapX < 40 && screenId == 21) {
            return false;
        } else {
            return tapY >= buttonWidth && tapY <= canvasHeight - rightButtonWidth && tapX > canvasBottom - 21 && tapX < canvasBottom || tapX >= 0 && tapX <= canvasBottom - 21;
        }
    }

    private static boolean isTouchIn(int x, int y, int width, int height) {
        return isPointInRect(lastTouchY, lastTouchX, x, y, width, height);
    }

    private static boolean isPointInRect(int touchX, int touchY, int x, int y, int width, int height) {
        if (touchX == -1 && touchY == -1) {
            return false;
        } else if (touchX >= x && touchX <= x + width && touchY >= y && touchY <= y + height) {
            return true;
        }
        return false;
    }

    private static boolean isPointInCircle(int touchX, int touchY, int x, int y, int diameter) {
        int radius = diameter >> 1;
        int cx = x + radius;
        int cy = y + radius;

        return (touchX != -1 || touchY != -1) && approxDistance(Math.abs(touchX - cx), Math.abs(touchY - cy)) <= radius;
    }

    private static void setKeyState(int mask) {
        clearKeys();
        keysPressed |= mask;
        // on levels of type 3 each direction maps to a combined key mask
        if (screenId == 8 && levelTypes[levelIndex] == 3) {
            switch(mask) {
                case 2:
                    keysPressed = 4;
                    keysPressed |= 0x10;
                    break;
                case 8:
                    keysPressed = 64;
                    keysPressed |= 0x4;
                    break;
                case 128:
                    keysPressed = 256;
                    keysPressed |= 0x10;
                    break;
                case 512:
                    keysPressed = 256;
                    keysPressed |= 0x40;
            }
        }

        keysDown |= keysPressed;
        if (((keysHeld |= keysPressed) & 16388) != 0 && (Actor.actionState == 20 || Actor.actionState == 7 || Actor.interactTarget != null)) {
            interactPressed = true;
        } else {
            interactPressed = false;
        }

        if ((keysHeld & 16388) != 0 ) {
            upPressed = true;
        } else {
            upPressed = false;
        }

        if ( (( (keysHeld & 8192) != 0) || (keysHeld & 64) != 0) || keysHeld == 8 || keysHeld == 512) {
            lastMoveRight = true;
        }
        // The clearing tests run after the setting tests, so a mask matching both leaves lastMoveRight
        // false.
        if ((( (keysHeld & 4096) != 0 || (keysHeld & 16) != 0) || keysHeld == 2 ) || keysHeld == 128) {
            lastMoveRight = false;
        }

    }

    private static int hitTestButton(int touchX, int touchY) {
        if (screenId != 21 && screenId != 8) {
            return -1;
        } else if (touchX != -1 && touchY != -1 && touchY < 240) {
            if (touchX > 358 && touchX < 400 && touchY > 0 && touchY < 26) {
                return -1;
            } else {
                if (levelTypes[levelIndex] == 3) {
                    if (isPointInCircle(touchX, touchY, 290, 150, 65)) {
                        return 4;
                    }

                    if (isPointInCircle(touchX, touchY, 260, 70, 79) || isPointInCircle(touchX, touchY, 329, 70, 79)) {
                        return -1;
                    }
                } else {
                    if (isPointInCircle(touchX, touchY, 275, 175, 65)) {
                        return 4;
                    }

                    if (isPointInCircle(touchX, touchY, 330, 125, 65)) {
                        // During animations 37, 38, 31, 71 and 72, or while actionLocked, this
                        // circle gives index 1 (mask 4). Otherwise it gives 2 (mask 8) when
                        // unflipped with lastMoveRight set, else 0 (mask 2).
                        if (player.animation != 37 && player.animation != 38 && player.animation != 31 && player.animation != 71 && player.animation != 72 && !Actor.actionLocked) {
                            return !player.facingLeft && lastMoveRight ? 2 : 0;
                        }
                        return 1;
                    }
                }

                if (isPointInCircle(touchX, touchY, -27, 80, 196)) {
                    int button;
                    if ((button = getRegionIndex(touchX, touchY, 55, 90, 162, 197)) == 4) {
                        return -1;
                    }

                    if (player.animation == 57 && Actor.zoneX == 9 && Actor.zoneY == 9 && (button == 0 || button == 2)) {
                        return 1;
                    }
                    return button;
                }
                return -1;
            }
        } else {
            return -1;
        }
    }

    private static int getRegionIndex(int touchX, int touchY, int minX, int maxX, int minY, int maxY) {
        if ((touchX != -1 || touchY != -1) && touchY >= 0) {
            int row, col;
            if (touchY < 162) {
                row = 0;
            } else if (touchY > 197) {
                row = 2;
            } else  {
                row = 1;
            }

            if (touchX < 55) {
                col = 0;
            } else if (touchX > 90) {
                col = 2;
            } else  {
                col = 1;
            }
            return row * 3 + col;
        }
        return -1;
    }

    private static void drawButtons() {
        int frame = 0;
        int button;
        if (screenId != 21 && isPointInCircle(lastTouchY, lastTouchX, -27, 80, 196)) {
            button = getRegionIndex(lastTouchY, lastTouchX, 55, 90, 162, 197);
        } else  {
            button = -1;
        }

        if (button != -1 && button  != 4) {
            frame = button + 1;
            if (button > 4) {
                --frame;
            }
        }

        sprites[29].paintFrame(screenGraphics, frame, 23, 130, 0, 0, 0);
        if (levelTypes[levelIndex] == 3) {
            frame = 13;
            if (isTouchIn(290, 150, 65, 65)) {
                frame = 14;
            }

            sprites[29].paintFrame(screenGraphics, frame, 290, 150, 0, 0, 0);
            frame = 15;
            if (isTouchIn(260, 70, 69, 79)) {
                frame = 16;
            }

            if (isTouchIn(329, 70, 69, 79)) {
                frame = 17;
            }

            sprites[29].paintFrame(screenGraphics, frame, 260, 70, 0, 0, 0);
        } else {
            frame = 9;
            if (screenId != 21 && isTouchIn(275, 175, 65, 65)) {
                frame = 10;
            }

            sprites[29].paintFrame(screenGraphics, frame, 275, 175, 0, 0, 0);
            frame = 11;
            if (screenId != 21 && isTouchIn(330, 125, 65, 65)) {
                frame = 12;
            }

            sprites[29].paintFrame(screenGraphics, frame, 330, 125, 0, 0, 0);
        }
    }

    public static void updateUnitBounds() {
        if (unitBounds == null) {
            unitBounds = new int[4];
        }

        int x = player.posX;
        if (player.facingLeft) {
            x = player.posX - 60;
        }

        unitBounds[0] = x;
        unitBounds[1] = player.posY - 60;
        unitBounds[2] = x + 60;
        unitBounds[3] = player.posY;
    }

    public static void setFocusedUnit(Actor unit, int index, int[] bounds) {
        if (pendingUnit == null || unit == null || pendingUnit.spriteId != unit.spriteId) {
            if (unit != null) {
                if (pendingTimer <= 0) {
                    return;
                }

                pendingTimer = 0;
                pendingUnit = unit;
            }
        }
    }

    public static void clearFocusedUnit() {
        pendingTimer = 6;
        pendingUnit = null;
    }

    public final void sizeChanged(int width, int height) {
    }

    /**
     * Reads entryCount + 1 offsets so each entry's size is the next offset minus its own. With
     * pageStarts {0, 40} and entryTotal 100, page 0 reads 41 offsets and page 1 reads 61.
     */
    private static void loadPageOffsets() {
        int entryCount;
        if (pageIndex == pageTotal - 1) {
            entryCount = entryTotal - pageStarts[pageIndex];
        } else {
            entryCount = pageStarts[pageIndex + 1] - pageStarts[pageIndex];
        }
        entryOffsets = new int[entryCount + 1];
        for (int i = 0; i < entryCount + 1; i++) {
            entryOffsets[i] = readInt();
        }
    }

    static final void openResource(String resource) {
        loadMode = 1;

        if (currentResource == null || resource == null || resource.compareTo(currentResource) != 0) {
            releaseStream();
            currentResource = resource;
            memoryData = null;
            memoryOffset = 0;
            resourceStream = openStream(currentResource);

            entryTotal = (short) readUnsignedShort();
            pageTotal = (short) readUnsignedShort();
            pageStarts = new short[pageTotal];
            for (int i = 0; i < pageTotal; i++) {
                pageStarts[i] = (short) readUnsignedShort();
            }

            pageIndex = 0;
            loadPageOffsets();
        }
    }

    private static InputStream openStream(String resource) {
        InputStream input = null;

        if (loadMode == 3) {
            input = new ByteArrayInputStream(memoryData, memoryOffset, memoryData.length - memoryOffset);
        } else if (loadMode == 2) {
            input = null;
        } else if (loadMode == 1) {
            input = "".getClass().getResourceAsStream(resource);
        }

        return input;
    }

    private static void releaseStream() {
        closeStream();

        if (loadMode == 3) {
            memoryData = null;
        }

        System.gc();
    }

    private static final void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = null;
        }
        bytesRead = 0;
    }

    private static int seekPage(int index) {
        int page;
        // Scans down for the last page whose start is not above the index. The index must be at
        // least pageStarts[0] and below entryTotal.
        for (page = pageTotal - 1; page >= 0 && pageStarts[page] > index; page--) {
        }

        if (pageIndex != page) {
            pageIndex = page;
            releaseStream();

            if (pageIndex == 0) {
                String name = currentResource;
                currentResource = null;
                openResource(name);
            } else {
                resourceStream = openStream(new StringBuffer().append(currentResource).append(".").append(pageIndex).toString());
                loadPageOffsets();
            }
        } else if (resourceStream == null) {
            if (pageIndex == 0) {
                String name = currentResource;
                currentResource = null;
                openResource(name);
            } else {
                resourceStream = openStream(new StringBuffer().append(currentResource).append(".").append(pageIndex).toString());
            }
        }

        int localIndex = index - pageStarts[pageIndex];

        int entryOffset = entryOffsets[localIndex];
        int entrySize = entryOffsets[localIndex + 1] - entryOffsets[localIndex];

        int bytesToSkip = entryOffset;
        if (bytesRead != bytesToSkip) {
            if (bytesRead > bytesToSkip) {
                closeStream();

                if (pageIndex == 0) {
                    resourceStream = openStream(currentResource);
                } else {
                    resourceStream = openStream(new StringBuffer().append(currentResource).append(".").append(pageIndex).toString());
                }
            } else {
                bytesToSkip -= bytesRead;
            }

            skipBytes(bytesToSkip);
        }

        pendingRead = false;

        if (entrySize > 0) {
            currentByte = readUnsignedByte() & 255;
            entrySize--;
        }

        return entrySize;
    }

    static final byte[] readEntry(int index) {
        int length = seekPage(index);
        byte[] buffer = new byte[length];
        readFully(buffer, 0, buffer.length);
        return buffer;
    }

    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }

        if (loadMode == 3) {
            bytesRead += count;
            try {
                while (count > 0) {
                    count = (int) (count - resourceStream.skip(count));
                }
            } catch (Exception e) {
            }
            return;
        }

        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }

        while (count > 256) {
            readFully(skipBuffer, 0, 256);
            count -= 256;
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    private static int readUnsignedByte() {
        int value = 0;
        try {
            value = resourceStream.read();
        } catch (Exception e) {
        }
        bytesRead++;
        return value;
    }

    private static int readUnsignedShort() {
        return (readUnsignedByte() & 255) | ((readUnsignedByte() & 255) << 8);
    }

    private static int readInt() {
        return (readUnsignedByte() & 255)
                | ((readUnsignedByte() & 255) << 8)
                | ((readUnsignedByte() & 255) << 16)
                | ((readUnsignedByte() & 255) << 24);
    }

    // Always fills the buffer from its start; the offset argument is not used.
    private static int readFully(byte[] buffer, int offset, int length) {
        int remaining = length;
        int pos = 0;
        try {
            while (remaining > 0) {
                int read = resourceStream.read(buffer, pos, remaining);
                remaining -= read;
                pos += read;
            }
        } catch (Exception e) {
        }
        bytesRead += length;
        return length;
    }

    static String readText(int id) {
        if (id >= resourceData.length) {
            return "";
        }
        try {
            return new String(resourceData[id], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static final int clipTop(Graphics g) {
        return g.getClipY();
    }

    static final int clipLeft(Graphics g) {
        return Sprite.displayWidth - g.getClipX() - g.getClipWidth();
    }

    static final int clipHeight(Graphics g) {
        return g.getClipHeight();
    }

    static final int clipWidth(Graphics g) {
        return g.getClipWidth();
    }

    static final void setMirroredClip(Graphics g, int top, int left, int height, int width) {
        g.setClip(Sprite.displayWidth - left - width, top, width, height);
    }

    static final void drawMirroredLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(Sprite.displayWidth - y1 - 1, x1, Sprite.displayWidth - y2 - 1, x2);
    }

    static final void fillMirroredRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(Sprite.displayWidth - y - h, x, h, w);
    }

    static final void drawMirroredRect(Graphics g, int x, int y, int w, int h) {
        g.drawRect(screenWidth - y - h, x, h, w);
    }

    static final void fillMirroredArc(Graphics g, int x, int y, int w, int h, int startAngle, int arcAngle) {
        g.fillArc(Sprite.displayWidth - y - h, x, h, w, startAngle - 90, arcAngle);
    }

    static final void drawMirroredArc(Graphics g, int x, int y, int w, int h, int startAngle, int arcAngle) {
        g.drawArc(Sprite.displayWidth - y - h, x, h, w, startAngle - 90, arcAngle);
    }

    private static void drawScaledImage(Graphics g, Image image, int x, int y, int style, boolean flipped) {
        try {
            drawRegionMirrored(image, 0, 0, image.getWidth(), image.getHeight(), 0, 200, y, 3, true);
        } catch (Exception e) {
        }
    }

    private static final void drawRegionMirrored(
            Image image,
            int srcX,
            int srcY,
            int srcWidth,
            int srcHeight,
            int transform,
            int x,
            int y,
            int anchor,
            boolean screenRelative
    ) {
        // Turn the anchor a quarter turn to match the rotated screen.
        int drawAnchor = 0;
        if ((anchor & 4) != 0) {
            drawAnchor = 16;
        }
        if ((anchor & 8) != 0) {
            drawAnchor |= 0x20;
        }
        if ((anchor & 0x10) != 0) {
            drawAnchor |= 8;
        }
        if ((anchor & 0x20) != 0) {
            drawAnchor |= 4;
        }
        if ((anchor & 1) != 0) {
            drawAnchor |= 2;
        }
        if ((anchor & 2) != 0) {
            drawAnchor |= 1;
        }
        // Same for the sprite transform.
        if (transform == 0) {
            transform = 5;
        } else if (transform == 5) {
            transform = 3;
        } else if (transform == 3) {
            transform = 6;
        } else if (transform == 6) {
            transform = 0;
        } else if (transform == 2) {
            transform = 7;
        }
        int destX = Sprite.displayWidth - y;
        int destY = x;
        if (srcX < 0) {
            srcWidth += srcX;
            srcX = 0;
        }
        if (srcX + srcWidth >= image.getWidth()) {
            srcWidth += image.getWidth() - (srcX + srcWidth);
        }
        if (srcY < 0) {
            srcHeight += srcY;
            srcY = 0;
        }
        if (srcY + srcHeight >= image.getHeight()) {
            srcHeight += image.getHeight() - (srcY + srcHeight);
        }
        if (srcHeight > 0 && srcWidth > 0) {
            try {
                activeGraphics.drawRegion(
                        image,
                        srcX,
                        srcY,
                        srcWidth,
                        srcHeight,
                        transform,
                        destX,
                        destY,
                        drawAnchor
                );
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    static final void fillMirroredTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(
                Sprite.displayWidth - y1,
                x1,
                Sprite.displayWidth - y2,
                x2,
                Sprite.displayWidth - y3,
                x3
        );
    }

    static final void drawMirrored(Graphics g, int[] rgb, int offset, int scanLength,
                                    int x, int y, int width, int height,
                                    boolean processAlpha, boolean prescaleAlpha,
                                    int transform, int rotation, boolean screenRelative) {
        if (screenRelative) {
            int extent = height;

            if ((transform & 4) != 0) {
                extent = width;
                transform &= ~4;
                if ((transform & 2) != 0) {
                    transform &= ~2;
                } else {
                    transform |= 2;
                }
                if ((transform & 1) != 0) {
                    transform &= ~1;
                } else {
                    transform |= 1;
                }
            } else {
                transform |= 4;
            }

            int oldX = x;
            x = Sprite.displayWidth - y - extent;
            y = oldX;
        }

        if (transform != 0) {
            int savedWidth = 0;
            if ((transform & 4) != 0) {
                savedWidth = width;
                width = height;
                height = scanLength;
                scanLength = width;
            }
            rgb = Sprite.transformRgb(rgb, width, height, transform, null);
            if ((transform & 4) != 0) {
                height = savedWidth;
            }
        }

        int originX = g.getTranslateX();
        int originY = g.getTranslateY();
        g.translate(-originX, -originY);
        g.drawRGB(rgb, offset, scanLength, x + originX, y + originY, width, height, processAlpha);
        g.translate(originX, originY);
    }

    public static final void getRgbData(Image image, int[] rgb, int offset, int scanLength,
                                         int x, int y, int width, int height) {
        image.getRGB(rgb, offset, scanLength, x, y, width, height);
    }

    private static int writeByte(byte[] buffer, int offset, byte value) {
        buffer[offset++] = value;
        return offset;
    }

    private static Object readObject(InputStream input) {
        Object value = null;
        try {
            int header = readStreamByte(input);
            int format = header >> 4;
            int type = header & 7;
            int count = (header & 8) != 0 ? readStreamShort(input) : readStreamByte(input);

            switch (type) {
                case 0: {
                    byte[] arr = new byte[count];
                    for (int i = 0; i < count; i++) {
                        arr[i] = (byte) readStreamByte(input);
                    }
                    value = arr;
                    break;
                }
                case 1: {
                    short[] arr = new short[count];
                    if (format == 0) {
                        for (int i = 0; i < count; i++) {
                            arr[i] = (byte) readStreamByte(input);
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            arr[i] = (short) readStreamShort(input);
                        }
                    }
                    value = arr;
                    break;
                }
                case 2: {
                    int[] arr = new int[count];
                    if (format == 0) {
                        for (int i = 0; i < count; i++) {
                            arr[i] = (byte) readStreamByte(input);
                        }
                    } else if (format == 1) {
                        for (int i = 0; i < count; i++) {
                            arr[i] = (short) readStreamShort(input);
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            arr[i] = (readStreamByte(input) & 255)
                                    | ((readStreamByte(input) & 255) << 8)
                                    | ((readStreamByte(input) & 255) << 16)
                                    | ((readStreamByte(input) & 255) << 24);
                        }
                    }
                    value = arr;
                    break;
                }
                default: {
                    Object[] arr;
                    switch (type & 3) {
                        case 0:
                            if (format == 2) {
                                arr = new byte[count][];
                            } else {
                                arr = new byte[count][][];
                            }
                            break;
                        case 1:
                            if (format == 2) {
                                arr = new short[count][];
                            } else {
                                arr = new short[count][][];
                            }
                            break;
                        default:
                            if (format == 2) {
                                arr = new int[count][];
                            } else {
                                arr = new int[count][][];
                            }
                            break;
                    }
                    for (int i = 0; i < count; i++) {
                        arr[i] = readObject(input);
                    }
                    value = arr;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return value;
    }

    private static int readStreamByte(InputStream input) throws IOException {
        int value = input.read();
        if (value >= 0) {
            readCount++;
        }
        return value;
    }

    private static int readStreamShort(InputStream input) throws IOException {
        return (readStreamByte(input) & 255) | ((readStreamByte(input) & 255) << 8);
    }

    private static void closeRecord() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        recordStore = null;
    }

    private static void openRecord(String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    private static byte[] readRecord(String name) {
        byte[] data = null;
        try {
            openRecord(name);
            if (recordStore.getNumRecords() <= 0) {
                data = null;
            } else {
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            data = null;
        }
        closeRecord();
        return data;
    }

    private static void writeRecord(String name, byte[] data, int offset, int length) {
        try {
            openRecord(name);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, offset, length);
            } else {
                recordStore.addRecord(data, offset, length);
            }
        } catch (RecordStoreException e) {
        }
        closeRecord();
    }

    public static void setFillColor(int color) {
        if (color != fillColor || fillBuffer == null) {
            fillColor = color;
            if (fillBuffer == null) {
                fillBuffer = new int[256];
            }
            int i = 256;
            while (i > 0) {
                fillBuffer[--i] = color;
            }
        }
    }

    public static void fillPatternRect(Graphics g, int x, int y, int width, int height) {
        int clipY = g.getClipY();
        int clipX = clipLeft(g);
        int clipH = g.getClipHeight();
        int clipW = g.getClipWidth();

        int startY = x > clipY ? x : clipY;
        int startX = y > clipX ? y : clipX;

        int endY = x + width < clipY + clipH ? x + width : clipY + clipH;
        int endX = y + height < clipX + clipW ? y + height : clipX + clipW;

        int finalH = endY - startY;
        int finalW = endX - startX;

        if (finalH > 0 && finalW > 0) {
            setMirroredClip(g, startY, startX, finalH, finalW);

            int deviceLeft = Sprite.displayWidth - startX - finalW;

            if (finalW * finalH < 256) {
                drawMirrored(g, fillBuffer, 0, finalW, deviceLeft, startY, finalW, finalH, true, true, 0, -1, false);
            } else {
                // Cover the area with 16x16 tiles of the fill buffer.
                for (int deviceX = deviceLeft; deviceX < deviceLeft + finalW; deviceX += 16) {
                    for (int deviceY = startY; deviceY < startY + finalH; deviceY += 16) {
                        drawMirrored(g, fillBuffer, 0, 16, deviceX, deviceY, 16, 16, true, true, 0, -1, false);
                    }
                }
            }

            setMirroredClip(g, clipY, clipX, clipH, clipW);
        }
    }

    public static void fillGradientRect(Graphics g, int x, int y, int width, int height, int color1, int color2, int direction) {
        int r1 = (color1 >> 16) & 255;
        int g1 = (color1 >> 8) & 255;
        int b1 = color1 & 255;

        int r2 = (color2 >> 16) & 255;
        int g2 = (color2 >> 8) & 255;
        int b2 = color2 & 255;

        int dr = r2 - r1;
        int dg = g2 - g1;
        int db = b2 - b1;

        int endX = x + width - 1;
        int endY = y + height - 1;

        int fr = r1 << 16;
        int fg = g1 << 16;
        int fb = b1 << 16;

        if (direction == 4) {
            int steps = endX - x;
            int stepR = (dr << 16) / steps;
            int stepG = (dg << 16) / steps;
            int stepB = (db << 16) / steps;

            for (int i = endX; i >= x; i--) {
                int cr = fr >> 16;
                int cg = fg >> 16;
                int cb = fb >> 16;
                g.setColor((cr << 16) | (cg << 8) | cb);
                drawMirroredLine(g, i, y, i, endY);
                fr += stepR;
                fg += stepG;
                fb += stepB;
            }
        } else if (direction == 8) {
            int steps = endX - x;
            int stepR = (dr << 16) / steps;
            int stepG = (dg << 16) / steps;
            int stepB = (db << 16) / steps;

            for (int i = x; i <= endX; i++) {
                int cr = fr >> 16;
                int cg = fg >> 16;
                int cb = fb >> 16;
                g.setColor((cr << 16) | (cg << 8) | cb);
                drawMirroredLine(g, i, y, i, endY);
                fr += stepR;
                fg += stepG;
                fb += stepB;
            }
        } else if (direction == 16) {
            int steps = endY - y;
            int stepR = (dr << 16) / steps;
            int stepG = (dg << 16) / steps;
            int stepB = (db << 16) / steps;

            for (int i = endY; i >= y; i--) {
                int cr = fr >> 16;
                int cg = fg >> 16;
                int cb = fb >> 16;
                g.setColor((cr << 16) | (cg << 8) | cb);
                drawMirroredLine(g, x, i, endX, i);
                fr += stepR;
                fg += stepG;
                fb += stepB;
            }
        } else if (direction == 32) {
            int steps = endY - y;
            int stepR = (dr << 16) / steps;
            int stepG = (dg << 16) / steps;
            int stepB = (db << 16) / steps;

            for (int i = y; i <= endY; i++) {
                int cr = fr >> 16;
                int cg = fg >> 16;
                int cb = fb >> 16;
                g.setColor((cr << 16) | (cg << 8) | cb);
                drawMirroredLine(g, x, i, endX, i);
                fr += stepR;
                fg += stepG;
                fb += stepB;
            }
        }
    }

    public final void addCommand(Command command) {
        super.addCommand(command);
    }
	// The font palette for the softkey labels drawn by drawSoftkeys(String, String).
	private static void setFontStyle(int style) {
		font.setPalette(style);
	}

	// Runs before each guild state draws its own portrait and title; nothing is shared between them.
	private static void drawGuildHeader() {
	}

	// Screen 17 draws the scene alone; no overlay is drawn over it.
	private static void drawGameOverlay() {
	}
}
