/*
 * Exercises the assassins' guild through the real running game: assassins are freed, screen 4 is
 * opened by touch from the main menu, team slots are filled, a team is sent on a contract, and the
 * outcome, experience, ranks and record bytes are read back from GameCanvas's static fields. All
 * three tests share one game started fresh once, so state carries from one to the next; this is
 * why the later tests call resetRecords. The helpers at the end hold the touch paths in and out of
 * the guild and through a mission's confirmation and progress bar.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The assassins' guild (screen 4): a team sent on a contract, and the rules it rests on. */
public class GuildTest {

   @BeforeClass
   public static void startGame() throws Exception {
      Game.startFresh();
   }

   @Test
   public void teamSentOnAContractGainsExperienceThatARestartKeeps() throws Exception {
      // Freed as Actor frees them: assassin 0 in level 6 (600 XP, rank 4), assassin 1 in level 0.
      Game.call("unlockAssassin", 0, 0, 6);
      // Level 0 and no extra experience: assassin 1 starts at 0 XP.
      Game.call("unlockAssassin", 1, 0, 0);
      openGuild();
      Game.tap(151, 40); // the first city's marker opens its contracts
      // guildState 2 is the contract list of the chosen city.
      assertEquals(2, Game.getInt("guildState"));
      Game.tap(200, 121); // contract 0: 1 icon + 1 extra
      // guildState 4 is the team screen where slots are filled.
      assertEquals(4, Game.getInt("guildState"));
      Game.tap(115, 130); // slot 0, then assassin 0
      Game.tap(115, 183);
      Game.tap(155, 130); // slot 1, then assassin 1
      Game.tap(155, 183);
      // Slots hold assassin indexes in the order they were filled, -1 for an empty slot.
      assertArrayEquals(new short[] {0, 1, -1, -1, -1}, (short[]) Game.get("assassinSlots"));
      // Rank 4 gives power 5 and assassin 1's rank gives 2 (rank plus one, as the next test
      // checks), so 100 * 7 / 6 = 116, capped at 100.
      assertEquals("chance 100 * (5 + 2) / 6, capped", 100, Game.getInt("progressPercent"));
      sendTeam();
      assertTrue("mission succeeded", ((Boolean) Game.get("missionSucceeded")).booleanValue());
      // Each member gained 20: 600 + 20 = 620 and 0 + 20 = 20.
      assertArrayEquals(new short[] {620, 20, 0, 0, 0}, (short[]) Game.get("assassinExperience"));
      leaveGuild();

      // A restart keeps the record stores, so the experience must come back from the saved guild
      // record.
      Game.start();
      openGuild();
      Game.tap(151, 40);
      Game.tap(200, 121);
      assertArrayEquals(new short[] {620, 20, 0, 0, 0}, (short[]) Game.get("assassinExperience"));
      assertArrayEquals("ranks", new short[] {4, 1, 0, 0, 0}, (short[]) Game.get("assassinRanks"));
      assertArrayEquals("bars", new short[] {5, 20, 0, 0, 0}, (short[]) Game.get("rankProgress"));
      // assassin 1 alone: chance 100 * 2 / 6 = 33, against a roll of 50
      Game.set("random", new java.util.Random() {
         public int nextInt() {
            return 50;
         }
      });
      // Only assassin 1 goes in slot 0 this time, leaving the other slots empty.
      Game.tap(115, 130);
      Game.tap(155, 183);
      assertEquals(33, Game.getInt("progressPercent"));
      sendTeam();
      // A roll of 50 against a chance of 33 fails the mission.
      assertFalse("mission failed", ((Boolean) Game.get("missionSucceeded")).booleanValue());
      // A failed mission adds no experience.
      assertArrayEquals(new short[] {620, 20, 0, 0, 0}, (short[]) Game.get("assassinExperience"));
      leaveGuild();
   }

   @Test
   public void ranksFollowTheThresholdsAndTeamPowerIsRankPlusOne() throws Exception {
      // One value per assassin, chosen around the rank thresholds: 99 and 100, 999 and 1300 over
      // the cap.
      Game.set("assassinExperience", new short[] {0, 99, 100, 999, 1300});
      // Assassin 0 stays locked, so its experience must give it no rank.
      Game.set("assassinUnlocked", new byte[] {0, 1, 1, 1, 1});
      Game.set("assassinRanks", new short[5]);
      Game.set("rankProgress", new short[5]);
      // Only slots 1 and 3 are filled, with assassins 3 and 1.
      Game.set("assassinSlots", new short[] {-1, 3, -1, 1, -1});
      Game.call("updateAssassinRanks");
      short[] ranks = (short[]) Game.get("assassinRanks");
      assertEquals("locked", 0, ranks[0]);
      assertEquals(1, ranks[1]);
      assertEquals(2, ranks[2]);
      assertEquals(4, ranks[3]);
      assertEquals("capped", 1000, ((short[]) Game.get("assassinExperience"))[4]);
      // Progress to the next rank for 0, 99, 100 and 999 XP: 0, 99, 0 and 99.
      assertArrayEquals("to next rank", new short[] {0, 99, 0, 99}, java.util.Arrays.copyOf((short[]) Game.get("rankProgress"), 4));
      // empty slots add nothing: (4 + 1) + (1 + 1)
      assertEquals(7, ((Integer) Game.call("selectedAssassinPower")).intValue());
      assertEquals("top rank", 5, ((short[]) Game.get("assassinRanks"))[4]);
      // Clears the records so the arrays set here do not reach the next test.
      Game.call("resetRecords");
   }

   @Test
   public void guildRecordKeepsHundredsAndRemainderAndTakesAnEntryOnce() throws Exception {
      // Starts from an empty guild record, so the bytes read below come from this test alone.
      Game.call("resetRecords");
      Game.call("unlockAssassin", 2, 34, 6); // 34 + 600 from level 6
      Game.call("unlockAssassin", 2, 0, 0); // already freed: no change
      // Three bytes per assassin, 15 in all: for assassin 2, bytes 6 to 8 hold 6 hundreds,
      // remainder 34 and 1.
      assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 6, 34, 1, 0, 0, 0, 0, 0, 0},
            (byte[]) Game.call("readRecord", "AC3_GUILD"));
      ((short[]) Game.get("assassinExperience"))[2] = 1234;
      Game.call("packRecords");
      Game.call("saveRecords");
      // With the array gone, only loadRecords can bring the 1234 back.
      Game.set("assassinExperience", null);
      Game.call("loadRecords");
      assertEquals(1234, ((short[]) Game.get("assassinExperience"))[2]);
      assertTrue((Boolean) Game.call("hasUnlockedAssassin"));

      Game.call("resetRecords");
      Game.call("loadRecords");
      // After a reset the stored record is all zero, and loading it gives no experience and no
      // freed assassin.
      assertArrayEquals(new byte[15], (byte[]) Game.call("readRecord", "AC3_GUILD"));
      assertArrayEquals(new short[5], (short[]) Game.get("assassinExperience"));
      assertFalse((Boolean) Game.call("hasUnlockedAssassin"));
   }

   /** Start, Yes in the confirm dialog, and the progress bar run to its result. */
   private static void sendTeam() throws Exception {
      // Start opens the confirm dialog; the tap at (200, 137) below is its Yes.
      Game.tap(20, 222);
      assertTrue("confirm dialog", ((Boolean) Game.get("confirmOpen")).booleanValue());
      Game.tap(200, 137);
      // Waits while missionProgress is at most 101, up to 400 frames.
      for (int i = 0; i < 400 && Game.getInt("missionProgress") <= 101; i++) {
         Game.frames(1);
      }
      // guildState 7 shows the mission's result.
      assertEquals(7, Game.getInt("guildState"));
   }

   /** OK on the result (back to the city map), then Back to the main menu. */
   private static void leaveGuild() throws Exception {
      Game.tap(20, 222);
      assertEquals(1, Game.getInt("guildState"));
      Game.tap(382, 222);
      // Back on the main menu (screen 2) within 50 frames.
      Game.waitForScreen(2, 50);
   }

   /** From the sound prompt through the title to the main menu, down to the guild entry and in. */
   private static void openGuild() throws Exception {
      Game.toMainMenu();
      // Taps the down arrow up to nine times until the cursor rests on entry 115, the guild.
      for (int i = 0; i < 9 && menuEntry() != 115; i++) {
         Game.tap(200, 232);
      }
      assertEquals("guild entry", 115, menuEntry());
      // rows are 33 px apart from y 99, counted from the scroll offset over the entries shown
      int[] entries = ((int[][]) Game.get("menuEntries"))[Game.getInt("menuBlock")];
      Class<?> overlay = Game.type("Overlay");
      // Entries 46 and 107 take a row only while Overlay shows them, so hidden ones are left out
      // of the count.
      boolean shown46 = (Boolean) Game.call(overlay, null, "isEntry46Shown");
      boolean shown107 = (Boolean) Game.call(overlay, null, "isEntry107Shown");
      int row = 0;
      // Counts the rows shown between the top of the page and the cursor: scrollOffset 2, cursor 5
      // and a hidden entry 46 at index 3 give row 2, tapped at y 165.
      for (int i = Game.getInt("scrollOffset"); i < Game.getInt("cursor"); i++) {
         if ((entries[i] != 46 || shown46) && (entries[i] != 107 || shown107)) {
            row++;
         }
      }
      Game.tap(200, 99 + 33 * row);
      Game.waitForScreen(4, 50);
      // Two more frames so the guild has drawn before the first tap on it.
      Game.frames(2);
   }

   private static int menuEntry() throws Exception {
      return ((int[][]) Game.get("menuEntries"))[Game.getInt("menuBlock")][Game.getInt("cursor")];
   }
}
