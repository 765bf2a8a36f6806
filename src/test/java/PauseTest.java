/*
 * Tests the pause menu during play by touch, and checks that hiding the canvas or a long gap
 * between frames pauses the game. Each test starts in play: the @Before method leaves play as it
 * is, otherwise returns to the main menu, chooses Play and taps past the briefing. The checkpoint
 * tests write a checkpoint through the player Actor's own routine and read the result from
 * saveData with the game's readShort.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The pause menu during play, chosen by touch, and the canvas hidden and shown again. */
public class PauseTest {

   @BeforeClass
   public static void startGame() throws Exception {
      Game.startFresh();
      Game.toMainMenu();
   }

   /** Each test starts in play: from the main menu, Play, and a tap once the briefing has loaded. */
   @Before
   public void play() throws Exception {
      // Already in play (screen 8) from the previous test, so nothing to do.
      if (Game.getInt("screenId") == 8) {
         return;
      }
      // From any screen but the main menu, closes any dialog and sets screen 2 before choosing
      // Play.
      if (Game.getInt("screenId") != 2) {
         Game.set("confirmOpen", Boolean.FALSE);
         Game.call("setScreen", Integer.valueOf(2));
         Game.frames(2);
      }
      Game.chooseMenuEntry(110);
      Game.waitForScreen(9, 10);
      Game.frames(55);
      Game.tap(200, 120);
      Game.waitForScreen(8, 10);
   }

   private static void pause() throws Exception {
      // The pause button sits top right; screen 14 is the pause menu.
      Game.tap(380, 18);
      Game.waitForScreen(14, 5);
   }

   /** The player's checkpoint record, written by the Actor's own checkpoint routine at x. */
   private static void saveCheckpointAt(int x) throws Exception {
      Object player = Game.get("player");
      // The position is set first so that the checkpoint saved next records it.
      Game.set(Game.type("Actor"), player, "posX", Integer.valueOf(x));
      Game.call(Game.type("Actor"), player, "saveCheckpoint");
      // Two frames for the game to take in the new checkpoint.
      Game.frames(2);
   }

   private static int savedShort(int at) throws Exception {
      return ((Number) Game.call("readShort", Game.get("saveData"), Integer.valueOf(at))).intValue();
   }

   @Test
   public void thePauseButtonPausesAndResumeGoesOnPlaying() throws Exception {
      pause();
      Game.tap(200, 40);
      Game.waitForScreen(8, 5);
   }

   @Test
   public void restartAsksThenStartsTheLevelAgainWithoutItsCheckpoint() throws Exception {
      saveCheckpointAt(60);
      pause();
      // Restart at y 72 opens screen 33, where the tap at y 180 chooses the level start.
      Game.tap(200, 72);
      Game.waitForScreen(33, 5);
      Game.tap(200, 180);
      Game.waitForScreen(34, 5);
      assertTrue(((String) Game.call("getString", Integer.valueOf(0), Integer.valueOf(150))).indexOf("level start") >= 0);
      Game.tap(200, 139);
      Game.waitForScreen(8, 5);
      // The short at 17 of the save is 0 once the checkpoint is dropped.
      assertEquals("checkpoint dropped", 0, savedShort(17));
   }

   @Test
   public void restartWithACheckpointCanGoBackToIt() throws Exception {
      // The coins are set before the checkpoint so that going back to it must restore 200.
      Game.set("coins", Integer.valueOf(200));
      saveCheckpointAt(123);
      pause();
      Game.tap(200, 72);
      Game.waitForScreen(33, 5);
      // The tap at y 140 chooses the checkpoint, whose question differs from the level start's.
      Game.tap(200, 140);
      Game.waitForScreen(34, 5);
      assertTrue(((String) Game.call("getString", Integer.valueOf(0), Integer.valueOf(149))).indexOf("checkpoint") >= 0);
      Game.tap(200, 139);
      Game.waitForScreen(8, 5);
      Object player = Game.get("player");
      assertEquals("at the checkpoint", 123, ((Number) Game.get(Game.type("Actor"), player, "posX")).intValue());
      assertEquals("the coins of the checkpoint", 200, Game.getInt("coins"));
   }

   @Test
   public void helpFromThePauseMenuComesBackToIt() throws Exception {
      pause();
      Game.tap(200, 138);
      Game.waitForScreen(5, 5);
      Game.tap(380, 225);
      Game.waitForScreen(14, 5);
   }

   @Test
   public void mainMenuAsksThenLoadsTheMenu() throws Exception {
      pause();
      Game.tap(200, 171);
      assertEquals("the question", 14, Game.getInt("screenId"));
      Game.tap(200, 139);
      // Screen 35 comes first, then the main menu within 80 frames.
      Game.waitForScreen(35, 5);
      Game.waitForScreen(2, 80);
      // Leaving play drops the player.
      assertEquals(null, Game.get("player"));
   }

   @Test
   public void hidingTheGameDuringPlayPausesIt() throws Exception {
      Object canvas = Game.canvas();
      Game.call(canvas.getClass(), canvas, "hideNotify");
      // Hiding and showing the canvas again pauses play: screen 14 after two frames.
      Game.call(canvas.getClass(), canvas, "showNotify");
      Game.frames(2);
      assertEquals(14, Game.getInt("screenId"));
      Game.tap(200, 40);
      Game.waitForScreen(8, 5);
      // A long gap between two frames counts as hidden and shown again.
      Game.set("lastRunTime", Long.valueOf(System.currentTimeMillis() - 2000L));
      Game.waitForScreen(14, 5);
   }
}
