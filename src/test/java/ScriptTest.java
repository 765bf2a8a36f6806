/*
 * Checks how the game runs level scripts, using level 0 entered in chapter 1. playLevel0, which
 * PlayTest also uses, starts a new game from the main menu in the given chapter and presses key
 * 65536 until screen 9 gives way to play on screen 8. The tests run in name order: script0 swaps
 * in a hand-built script table and puts the game's own tables back, script1 triggers zone 1 by
 * moving the player, and script2 goes on to the level end and the saved score.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The level scripts (entry 6 of the level archive) as level 0 uses them: zone 1 runs script 1 (a
 * dialogue, then a message), zone 2 runs script 2 (command 38, the level end), which saves the score.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {

   @BeforeClass
   public static void startGame() throws Exception {
      Game.startFresh();
      playLevel0(1);
   }

   /** New game from the main menu in the given chapter (stage), then level 0 until it is played. */
   static void playLevel0(int chapter) throws Exception {
      Game.toMainMenu();
      Game.chooseMenuEntry(1);
      // The chapter is chosen by writing cursor directly, then key 32 confirms it.
      Game.set("cursor", Integer.valueOf(chapter));
      Game.key(32);
      Game.waitForScreen(9, 20);
      // Up to 300 presses to get past screen 9; the asserts then require play on level 0.
      for (int i = 0; i < 300 && Game.getInt("screenId") == 9; i++) {
         Game.key(65536);
      }
      assertEquals("playing", 8, Game.getInt("screenId"));
      assertEquals(0, Game.getInt("levelIndex"));
   }

   static void movePlayer(int x) throws Exception {
      Game.set(Game.type("Actor"), Game.get("player"), "posX", Integer.valueOf(x));
   }

   static int playerX() throws Exception {
      return ((Integer) Game.get(Game.type("Actor"), Game.get("player"), "posX")).intValue();
   }

   /**
    * indexOfScriptId gives a script id's position in scriptIds, or -1 when the level has no such
    * script, as script1's asserts show.
    */
   private static int scriptIndex(int id) throws Exception {
      return ((Integer) Game.call("indexOfScriptId", Integer.valueOf(id))).intValue();
   }

   /**
    * A block on guard 10: at 0 command 23 sets the flags in the high half of its 32-bit payload
    * (0x81, bit 1 freezes), at 1 command 24 clears the high half's flag 1; the low halves are no flags.
    */
   @Test
   public void script0FlagCommandsTakeTheHighHalfOfTheirPayload() throws Exception {
      // The level's four script tables are kept here and written back before any assert runs, so
      // later tests see level 0's own scripts again.
      Object[] tables = {Game.get("scriptCounters"), Game.get("nestedBlocks"), Game.get("scriptOffsets"), Game.get("scriptIds")};
      byte[] block = {2, 0, 10, 0, 2, 0, 0, 0, 1, 23, 0x01, 0, (byte) 0x81, 0, 1, 0, 1, 24, (byte) 0x80, 0, 0x01, 0, 6, 0};
      Object guard = Game.call("findActorById", Integer.valueOf(10));
      Class<?> actor = Game.type("Actor");
      Game.set(actor, guard, "stateFlags", Integer.valueOf(0));
      // One script with id 99, counter -1 (not running, as the "none running" assert reads), one
      // nested block and offset 0 replaces the level's tables.
      Game.set("scriptIds", new short[] {99});
      Game.set("scriptCounters", new short[] {-1});
      Game.set("nestedBlocks", new byte[][][] {{block}});
      Game.set("scriptOffsets", new int[][] {new int[1]});
      // initScripts then startScript(0) runs the table's only script.
      Game.call("initScripts");
      Game.call("startScript", Integer.valueOf(0));
      // -2 marks a finished script, as script1's last assert expects; polled for up to 20 frames.
      for (int i = 0; i < 20 && ((short[]) Game.get("scriptCounters"))[0] != -2; i++) {
         Game.frames(1);
      }
      int flags = ((Integer) Game.get(actor, guard, "stateFlags")).intValue();
      boolean frozen = ((Boolean) Game.get(actor, guard, "frozen")).booleanValue();
      // stateFlags is reset on the guard so the later tests find it as before.
      Game.set(actor, guard, "stateFlags", Integer.valueOf(0));
      String[] names = {"scriptCounters", "nestedBlocks", "scriptOffsets", "scriptIds"};
      for (int i = 0; i < names.length; i++) {
         Game.set(names[i], tables[i]);
      }
      // 0x81 set and then 0x01 cleared leaves 0x80, and the frozen state must follow the cleared
      // flag.
      assertEquals(0x80, flags);
      assertEquals(false, frozen);
   }

   @Test
   public void script1ShowsItsDialogueAndAfterItTheMessage() throws Exception {
      // Level 0 defines scripts 1 and 2: id 2 sits at index 1 and id 3 is absent.
      assertArrayEquals(new short[] {1, 2}, (short[]) Game.get("scriptIds"));
      assertEquals(1, scriptIndex(2));
      assertEquals(-1, scriptIndex(3));
      assertArrayEquals("none running", new short[] {-1, -1}, (short[]) Game.get("scriptCounters"));
      // x 150 is inside zone 1, whose script opens the dialogue on screen 21.
      movePlayer(150);
      Game.waitForScreen(21, 30);
      assertEquals(3, Game.getInt("lineTotal"));
      assertEquals(Arrays.asList("Quiet now. The dock guard must not see us.",
            "Our brother is locked up past the warehouses.", "Free him, then make for the far end of the docks."),
            Arrays.asList((String[]) Game.get("lines")).subList(0, 3));
      // lineTypes holds each line's speaker; only the first three entries belong to this dialogue.
      assertArrayEquals("speakers", new int[] {2, 3, 2}, Arrays.copyOf((int[]) Game.get("lineTypes"), 3));
      for (int i = 0; i < 10 && Game.getInt("screenId") == 21; i++) {
         Game.key(65536);
      }
      assertEquals(8, Game.getInt("screenId"));
      for (int i = 0; i < 10 && Game.get("message") == null; i++) {
         Game.frames(1);
      }
      assertEquals("Pick up the coins on the way.", Game.get("message"));
      // The window above 70 allows for the up to 20 frames spent polling for the message.
      int time = Game.getInt("messageTime");
      assertTrue("shown for 90 frames: " + time, time > 70 && time <= 90);
      assertEquals("script 1 is over", -2, ((short[]) Game.get("scriptCounters"))[0]);
   }

   @Test
   public void script2EndsTheLevelAndTheResultsSaveTheScore() throws Exception {
      // x 1070 is inside zone 2, whose script ends the level.
      movePlayer(1070);
      // Actors act only near the view.
      Game.set("cameraX", Integer.valueOf(720));
      Game.waitForScreen(15, 30);
      Game.frames(2);
      byte[] save = (byte[]) Game.get("saveData");
      // Chapter 1 was chosen, so the stage is 1; save[8] holds the stage and save[14 + stage] the
      // level reached.
      int stage = Game.getInt("currentStage");
      assertEquals(1, stage);
      assertEquals(1, save[8]);
      assertEquals("level 1 reached in chapter 2", 1, save[14 + stage]);
      // Stage 1, level 0 sits at 48 + 14 * 1 = 62, and the saved best score must equal that
      // stage's base score.
      assertEquals("best score of stage 1, level 0", ((int[]) Game.get("stageBaseScore"))[stage],
            ((Short) Game.call("readShort", save, Integer.valueOf(48 + 14 * stage))).intValue());
      // The whole buffer is zeroed and accessRecordStore(false) must restore the copy, which shows
      // the results were stored.
      byte[] saved = save.clone();
      Arrays.fill(save, (byte) 0);
      Game.call("accessRecordStore", Boolean.FALSE);
      assertArrayEquals("stored", saved, save);
   }
}
