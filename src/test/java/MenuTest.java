/*
 * Walks through the main menu's entries by touch on one game started fresh once: Play, Continue,
 * New Game, level select, options reset, help, about, results, end credits and Exit. Before each
 * test the progress bytes of saveData are cleared and the main menu is set again, so every test
 * starts from no progress whatever the previous one left. play() takes a level from its briefing
 * into play, and the results tests jump straight to screen 15 to stand in for a level's end. The
 * Exit test ends the MIDlet and starts it again for the tests that follow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's entries, the level's briefing, the results and the end credits, chosen by touch. */
public class MenuTest {

   @BeforeClass
   public static void startGame() throws Exception {
      Game.startFresh();
      Game.toMainMenu();
   }

   /** Each test starts on the main menu with no progress saved. */
   @Before
   public void noProgress() throws Exception {
      // Clears save bytes 8, 14, 15 and 16, which the tests below set; the game object and its
      // save stay between tests.
      save()[8] = 0;
      save()[14] = 0;
      save()[15] = 0;
      save()[16] = 0;
      mainMenu();
   }

   /** The main menu, the one the save calls for. */
   private static void mainMenu() throws Exception {
      // A dialog left open by the previous test would otherwise catch the taps.
      Game.set("confirmOpen", Boolean.FALSE);
      Game.call("setScreen", Integer.valueOf(2));
      Game.frames(2);
   }

   private static byte[] save() throws Exception {
      return (byte[]) Game.get("saveData");
   }

   /** From the level's briefing (screen 9), once it has loaded, a tap starts the play. */
   private static void play() throws Exception {
      // 55 frames give the briefing time to load before the tap that starts play.
      Game.waitForScreen(9, 10);
      Game.frames(55);
      Game.tap(200, 120);
      Game.waitForScreen(8, 10);
   }

   @Test
   public void playStartsTheFirstLevelAfterItsBriefing() throws Exception {
      Game.chooseMenuEntry(110);
      Game.waitForScreen(9, 10);
      assertEquals(0, Game.getInt("levelIndex"));
      play();
   }

   @Test
   public void continueLoadsTheSavedStageAndLevel() throws Exception {
      // Byte 8 set to 1 and byte 15 to 2 give currentStage 1 and levelIndex 2 below.
      save()[8] = 1;
      save()[15] = 2;
      mainMenu();
      assertEquals("the menu that starts with Continue", 3, Game.getInt("menuBlock"));
      Game.chooseMenuEntry(2);
      Game.waitForScreen(9, 10);
      assertEquals(1, Game.getInt("currentStage"));
      assertEquals(2, Game.getInt("levelIndex"));
      play();
   }

   @Test
   public void newGameOverASaveWarnsFirstThenClearsIt() throws Exception {
      save()[14] = 3;
      mainMenu();
      Game.chooseMenuEntry(1);
      // Screen 30 is the warning; the tap at (20, 225) accepts it and clears byte 14.
      Game.waitForScreen(30, 5);
      Game.tap(20, 225);
      Game.waitForScreen(2, 5);
      assertEquals(0, save()[14]);
      assertEquals("the stage menu", 4, Game.getInt("menuBlock"));
   }

   @Test
   public void levelSelectPagesThroughTheUnlockedLevelsOfTheChosenStage() throws Exception {
      // Byte 15 set to 4 opens levels 0 to 4, five in all.
      save()[15] = 4;
      mainMenu();
      Game.chooseMenuEntry(3);
      assertEquals("the stage menu", 4, Game.getInt("menuBlock"));
      Game.tap(200, 150);
      assertEquals("the level list", 2, Game.getInt("menuBlock"));
      assertEquals(1, Game.getInt("currentStage"));
      assertEquals("the stage byte of the save", 1, save()[8]);
      // Five levels, three rows: the down arrow moves to the fifth, on the last row.
      for (int i = 0; i < 4; i++) {
         Game.tap(200, 217);
      }
      // The fifth level is now on the last row, at y 184.
      Game.tap(200, 184);
      Game.waitForScreen(9, 5);
      assertEquals(4, Game.getInt("levelIndex"));
      play();
      // Starting level 4 applies the upgrades of levels 0 to 4.
      assertEquals("the upgrades of levels 0 to 4", 4, ((Number) Game.get(Game.type("Actor"), null, "statBonus")).intValue());
   }

   @Test
   public void optionsResetAsksFirstAndClearsTheProgress() throws Exception {
      save()[14] = 2;
      mainMenu();
      Game.chooseMenuEntry(4);
      assertEquals("the options menu", 8, Game.getInt("menuBlock"));
      Game.tap(200, 167);
      Game.tap(200, 139);
      // Screen 302 follows the confirmed reset, with byte 14 already cleared.
      Game.waitForScreen(302, 5);
      assertEquals(0, save()[14]);
      Game.tap(380, 225);
      Game.waitForScreen(2, 5);
      assertEquals(8, Game.getInt("menuBlock"));
      // With nothing left, reset only says so.
      Game.tap(200, 167);
      // Screen 301, not the question, when there is no progress to clear.
      Game.waitForScreen(301, 5);
   }

   @Test
   public void helpHasFivePagesTurnedByTheArrows() throws Exception {
      Game.chooseMenuEntry(6);
      Game.waitForScreen(5, 5);
      // The right arrow turns to the next page; the left arrow wraps from the first page to the
      // fifth.
      Game.tap(365, 120);
      assertEquals(1, Game.getInt("cursor"));
      Game.tap(35, 120);
      Game.tap(35, 120);
      assertEquals("from the first page back to the fifth", 4, Game.getInt("cursor"));
      Game.tap(380, 225);
      Game.waitForScreen(2, 5);
   }

   @Test
   public void aboutScrollsItsTextWithTheVersion() throws Exception {
      Game.chooseMenuEntry(7);
      Game.waitForScreen(6, 5);
      Game.frames(2);
      // The version comes from the MIDlet-Version that Game.start writes into the JAD.
      assertTrue((String) Game.get("creditsText"), ((String) Game.get("creditsText")).indexOf("Version 1.2.3") >= 0);
      int y = Game.getInt("creditsY");
      Game.frames(3);
      assertTrue("the text moves up", Game.getInt("creditsY") < y);
      Game.tap(380, 225);
      Game.waitForScreen(2, 5);
   }

   @Test
   public void resultsKeepTheBestScoreAndLeadToTheNextLevel() throws Exception {
      // Clearing the stored short at 62 lets the level's score of 300 stand as the best.
      save()[62] = 0;
      Game.chooseMenuEntry(110);
      play();
      // The level's end, as its script's command 3 reaches it.
      Game.call("setScreen", Integer.valueOf(15));
      Game.frames(3);
      assertEquals("best score of stage 1, level 0", 300, ((Number) Game.call("readShort", save(), Integer.valueOf(62))).intValue());
      // The low four bits of byte 15 hold the level to go on at.
      assertEquals("stage 1 goes on at level 1", 1, save()[15] & 0xF);
      Game.tap(20, 225);
      Game.tap(200, 172);
      Game.waitForScreen(9, 5);
      assertEquals(1, Game.getInt("levelIndex"));
      play();
   }

   @Test
   public void theLastLevelsResultsLeadThroughTheCreditsBackToTheMenu() throws Exception {
      Game.chooseMenuEntry(110);
      play();
      // Index 6 is the seventh and last level.
      Game.set("levelIndex", Integer.valueOf(6));
      Game.call("setScreen", Integer.valueOf(15));
      Game.frames(3);
      Game.tap(20, 225);
      Game.waitForScreen(24, 5);
      // Stage 1 done: the first tap tells of the new stage, the next goes on.
      Game.tap(20, 225);
      Game.tap(20, 225);
      Game.waitForScreen(25, 5);
      Game.tap(20, 225);
      Game.waitForScreen(27, 5);
      Game.tap(20, 225);
      Game.waitForScreen(7, 5);
      Game.tap(200, 120);
      Game.waitForScreen(2, 5);
   }

   @Test
   public void exitAsksFirstThenEndsTheGame() throws Exception {
      Game.chooseMenuEntry(8);
      // Yes: the game draws no further frame, so no waiting for frames here.
      Game.touch(200, 139);
      Game.frames(3);
      Game.release(200, 139);
      // Polls for up to 2 s for the MIDlet to leave the emulator.
      for (int i = 0; i < 100 && !Game.ended(); i++) {
         Thread.sleep(20);
      }
      assertTrue(Game.ended());
      // Starts the game again, keeping its stores, so the tests that run later still find a menu.
      Game.start();
      Game.toMainMenu();
   }
}
