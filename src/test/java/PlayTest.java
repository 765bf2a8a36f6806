/*
 * Plays level 0 of chapter 0 as one continuous run. The class setup starts a fresh game and enters
 * the level once, and each test starts from whatever state the previous one left, so the
 * NAME_ASCENDING order is required. The helpers read and write game fields by name through Game,
 * and field turns booleans into 1 or 0 so every actor value compares as an int. Tests move the
 * player by writing posX, step frames, touch the pad or set key bits, and poll in bounded loops
 * until the expected screen or value appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 0 played through the touch pad and the keys, in order: the walk into the intro dialogue, a
 * jump onto the platform and its coins, the checkpoint, losing and the retry from the checkpoint, a
 * guard fought, a wall jumped, the captive freed and the exit. Long walks already shown are skipped by moving the
 * player.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

   /**
    * The game's Actor class, looked up once after the level is entered; field and moveTo reach
    * player and level actors through it.
    */
   private static Class<?> actor;

   @BeforeClass
   public static void startGame() throws Exception {
      // playLevel0 asserts screen 8 and level index 0 before returning, so every test here begins
      // in play on level 0.
      Game.startFresh();
      ScriptTest.playLevel0(0);
      actor = Game.type("Actor");
   }

   private static Object player() throws Exception {
      return Game.get("player");
   }

   /**
    * Booleans come back as 1 or 0, so flags such as onGround and facingLeft compare with
    * assertEquals like numbers; any other value must be a Number or the cast throws.
    */
   private static int field(Object a, String name) throws Exception {
      Object v = Game.get(actor, a, name);
      return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
   }

   /**
    * Writes posX directly instead of walking, then runs two frames so the new position is acted on
    * before the caller asserts.
    */
   private static void moveTo(int x) throws Exception {
      Game.set(actor, player(), "posX", Integer.valueOf(x));
      Game.frames(2);
   }

   /** The first level actor of that kind (guards are kind 1, kind 9 while fighting). */
   private static Object find(int kind, int otherKind) throws Exception {
      // Scans actors in array order and returns the first non-null one whose kind matches either
      // argument, or null; callers pass the same kind twice when one kind is enough, as find(5, 5)
      // does for the checkpoint.
      for (Object a : (Object[]) Game.get("actors")) {
         if (a != null && (field(a, "kind") == kind || field(a, "kind") == otherKind)) {
            return a;
         }
      }
      return null;
   }

   private static int screen() throws Exception {
      return Game.getInt("screenId");
   }

   /**
    * Reads through the game's own readShort, so the byte order is the game's; offsets 18, 20 and
    * 24 are checked after the checkpoint and 48 after the exit.
    */
   private static int saved(int offset) throws Exception {
      return ((Number) Game.call("readShort", Game.get("saveData"), Integer.valueOf(offset))).intValue();
   }

   @Test
   public void a_thePadWalksThePlayerIntoTheIntroDialogueAndTapsEndIt() throws Exception {
      int x = field(player(), "posX");
      Game.touch(110, 180); // the pad's right cell
      // Stops as soon as the screen leaves 8 or after 40 frames, so the touch is held only as long
      // as the walk into zone 1 takes; the assert below then requires screen 21.
      for (int i = 0; i < 40 && screen() == 8; i++) {
         Game.frames(1);
      }
      Game.release(110, 180);
      assertEquals("zone 1 starts the intro dialogue", 21, screen());
      assertTrue(field(player(), "posX") > x + 50);
      assertEquals("walking", 6, field(player(), "animation"));
      assertEquals(0, field(player(), "facingLeft"));
      // Each tap advances the dialogue; up to 10 taps, stopping once screen 21 has closed.
      for (int i = 0; i < 10 && screen() == 21; i++) {
         Game.tap(200, 120);
      }
      assertEquals(8, screen());
      // The message shows a few frames after the dialogue closes, so this polls up to 10 frames
      // before comparing.
      for (int i = 0; i < 10 && Game.get("message") == null; i++) {
         Game.frames(1);
      }
      assertEquals("Pick up the coins on the way.", Game.get("message"));
   }

   @Test
   public void b_aJumpLeavesTheGroundLandsOnThePlatformAndPicksUpItsCoins() throws Exception {
      Game.call("setKeyState", Integer.valueOf(8192)); // the right key, held
      // Right is held until posX reaches 200 or 20 frames pass, and released before the jump.
      for (int i = 0; i < 20 && field(player(), "posX") < 200; i++) {
         Game.frames(1);
      }
      Game.call("clearKeys");
      // The pad's up-right cell: a jump that keeps the walk; the platform's top is y 140.
      Game.touch(110, 140);
      Game.frames(3);
      Game.release(110, 140);
      // top starts below any height the jump reaches and keeps the smallest posY seen; y grows
      // downward, so top < 120 means the player rose above the platform top at 140.
      int top = 200;
      // The i < 3 term keeps the loop going for the first frames, so it cannot end before take-off
      // while onGround still reads 1.
      for (int i = 0; i < 40 && (field(player(), "onGround") == 0 || i < 3); i++) {
         Game.frames(1);
         top = Math.min(top, field(player(), "posY"));
      }
      assertTrue("rose above the platform: " + top, top < 120);
      assertEquals(140, field(player(), "posY"));
      // The jump clears the coins; back along the platform with the left key.
      for (int i = 0; i < 30 && Game.getInt("bonusCoins") < 2; i++) {
         // Touching a coin can open a dialogue (screen 21); then the loop taps instead of holding
         // left.
         if (screen() == 21) {
            Game.tap(200, 120); // the first coin's tip
         } else {
            Game.call("setKeyState", Integer.valueOf(4096));
            Game.frames(1);
         }
      }
      Game.call("clearKeys");
      // Walking back with the left key must leave the player facing left.
      assertEquals(1, field(player(), "facingLeft"));
      assertEquals(2, Game.getInt("bonusCoins"));
      // bonusCoins alone is already 2, so this also requires coins to be 0.
      assertEquals("the HUD counts coins and bonus coins", 2, Game.getInt("coins") + Game.getInt("bonusCoins"));
   }

   @Test
   public void c_theCheckpointWritesTheSaveRecord() throws Exception {
      // The player starts short of the checkpoint and walks right into it; the saved x must then
      // lie between 590 and 620.
      moveTo(580);
      Game.call("setKeyState", Integer.valueOf(8192));
      Object checkpoint = find(5, 5);
      // stateA turns 1 when the checkpoint is reached; polled for up to 10 frames while right is
      // held.
      for (int i = 0; i < 10 && field(checkpoint, "stateA") == 0; i++) {
         Game.frames(1);
      }
      Game.call("clearKeys");
      assertEquals("reached", 1, field(checkpoint, "stateA"));
      int x = saved(18);
      assertTrue("saved x " + x, x > 590 && x < 620);
      assertEquals(200, saved(20));
      assertEquals("energy", 60, saved(24));
      // Bytes 17 to 39 of the live buffer are zeroed (Arrays.fill's end index 40 is exclusive) and
      // accessRecordStore(false) must refill them, so the whole buffer matching the earlier copy
      // shows the record was stored.
      byte[] save = (byte[]) Game.get("saveData");
      byte[] written = save.clone();
      java.util.Arrays.fill(save, 17, 40, (byte) 0);
      Game.call("accessRecordStore", Boolean.FALSE);
      assertTrue("stored", java.util.Arrays.equals(written, save));
   }

   @Test
   public void d_losingOffersARetryThatStartsAtTheCheckpoint() throws Exception {
      Object guard = find(1, 9);
      // Standing 20 past the guard puts the player in its reach for the loss.
      moveTo(field(guard, "posX") + 20);
      // One blow left instead of six.
      ((int[]) Game.get(actor, null, "statValues"))[1] = 10;
      // Screen 12 is the loss screen with the "Try again?" choice.
      Game.waitForScreen(12, 200);
      Game.tap(200, 133); // "Try again?" Yes
      Game.waitForScreen(8, 5);
      // The retry must put the player at the x the checkpoint saved at offset 18.
      assertEquals(saved(18), field(player(), "posX"));
      // statValues is read with a null instance, so it is a static array of Actor; index 1 is the
      // energy the checkpoint saved as 60, which the retry must refill.
      assertEquals("full energy", 60, ((int[]) Game.get(actor, null, "statValues"))[1]);
      // counters[1] counts retries; this run has had exactly one.
      assertEquals("one retry", 1, ((int[]) Game.get("counters"))[1]);
   }

   @Test
   public void e_aGuardFollowsOverACrateAndTheAttackButtonBeatsIt() throws Exception {
      Object guard = find(1, 9);
      // Standing 20 to the left of the guard starts the fight: its kind switches to 9 and its mode
      // to 1.
      moveTo(field(guard, "posX") - 20);
      assertEquals("fighting, with its bar", 9, field(guard, "kind"));
      assertEquals(1, field(guard, "mode"));
      // Back behind the crate (x 360..380): the guard jumps it and fights on.
      moveTo(340);
      // Waits up to 80 frames for the guard to cross x 370 over the crate, then 12 more frames so
      // it has landed before the checks.
      for (int i = 0; i < 80 && field(guard, "posX") > 370; i++) {
         Game.frames(1);
      }
      Game.frames(12);
      // stateA 2 is the fighting state; 3, reached by the attack taps below, is down.
      assertEquals("still fighting", 2, field(guard, "stateA"));
      assertTrue(field(guard, "posX") < 370);
      assertEquals("facing the guard", 0, field(player(), "facingLeft"));
      // Up to 12 attack taps, stopping once the guard is down.
      for (int i = 0; i < 12 && field(guard, "stateA") != 3; i++) {
         Game.tap(307, 207); // the attack button
      }
      assertEquals("down", 3, field(guard, "stateA"));
      // counters[0] counts defeated guards.
      assertEquals("guards defeated", 1, ((int[]) Game.get("counters"))[0]);
   }

   @Test
   public void f_aJumpStartedBesideAWallGoesOverIt() throws Exception {
      moveTo(612); // against the wall at x 620..660
      // The same jump as in test b: the pad's up-right cell held for three frames.
      Game.touch(110, 140);
      Game.frames(3);
      Game.release(110, 140);
      for (int i = 0; i < 40 && (field(player(), "onGround") == 0 || i < 3); i++) {
         Game.frames(1);
      }
      // The wall spans 620 to 660, so an x past 640 is beyond its middle, which a jump stopped at
      // the wall face near 612 never reaches.
      assertTrue("over the wall: " + field(player(), "posX"), field(player(), "posX") > 640);
   }

   @Test
   public void g_freeingTheCaptiveGivesTheGuildItsAssassinAndTheExitShowsTheResults() throws Exception {
      // From 900 the player walks right until assassinUnlocked[0] turns 1, which the test takes as
      // the captive freed.
      moveTo(900);
      Game.call("setKeyState", Integer.valueOf(8192));
      // The array is read once and polled, so the loop relies on the game writing into this same
      // array object.
      byte[] deployed = (byte[]) Game.get("assassinUnlocked");
      for (int i = 0; i < 10 && deployed[0] == 0; i++) {
         Game.frames(1);
      }
      assertEquals("assassin 0 joined", 1, deployed[0]);
      // Freeing the captive must not end the level at once; the results screen 15 comes later
      // while right stays held.
      assertFalse(screen() == 15);
      Game.waitForScreen(15, 40);
      Game.call("clearKeys");
      Game.frames(2);
      // Offset 48 is stage 0, level 0 in the layout 48 + 14 * stage + 2 * level that
      // SaveLayoutTest uses; the exit must leave a non-zero best score there.
      assertTrue("best score of stage 0, level 0", saved(48) > 0);
   }
}
