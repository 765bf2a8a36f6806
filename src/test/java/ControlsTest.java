/*
 * Plays level 0 in a fresh game and checks input handling from outside through the Game helper. It
 * covers camera clamping after walking to each edge of the level, that every key code maps to a
 * single mask bit the screens test for, the touch pad's cells and their edges, and that a pad
 * touch appears as a one-frame press and then stays held until the finger lifts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** In a level: the camera's clamps, the key masks, the touch pad's regions and how long a press lasts. */
public class ControlsTest {

   @BeforeClass
   public static void startGame() throws Exception {
      Game.startFresh();
      ScriptTest.playLevel0(0);
   }

   private static int call(String routine, int a, int b) throws Exception {
      return ((Integer) Game.call(routine, Integer.valueOf(a), Integer.valueOf(b))).intValue();
   }

   private static boolean is(String routine, int mask) throws Exception {
      return ((Boolean) Game.call(routine, Integer.valueOf(mask))).booleanValue();
   }

   /** Walks from x with the pad cell at (padX, 180) until the camera stops at the level's edge. */
   private static int[] walkToEdge(int x, int camera, int padX) throws Exception {
      // Starting the camera close to the edge, eight frames of walking must be enough to reach the
      // clamp.
      ScriptTest.movePlayer(x);
      Game.set("cameraX", Integer.valueOf(camera));
      Game.touch(padX, 180);
      for (int i = 0; i < 8; i++) {
         Game.frames(1);
      }
      Game.release(padX, 180);
      Game.frames(2);
      return (int[]) Game.get("cameraBounds");
   }

   @Test
   public void theCameraFollowsThePlayerOnlyToTheLevelsEdges() throws Exception {
      // cameraBounds is compared as x, y, x + 400, y + 240, so the rightmost camera x is one
      // 400-wide screen before the level's end.
      int right = Game.getInt("levelWidth") - 400;
      // Pad x 110 at y 180 is the right cell and x 30 the left cell, as the grid test below shows.
      assertArrayEquals(new int[] {right, 0, right + 400, 240}, walkToEdge(right + 240, right - 20, 110));
      assertArrayEquals(new int[] {0, 0, 400, 240}, walkToEdge(60, 30, 30));
   }

   @Test
   public void keysGiveTheMasksTheScreensTest() throws Exception {
      // key code, a mask the game tests for it: up, down, select/fire, the softkeys, back
      int[][] keys = {{-1, 16388}, {50, 16388}, {-2, 33024}, {56, 33024}, {-3, 4112}, {-4, 8256},
            {-5, 65568}, {53, 65568}, {-6, 327712}, {-7, 131072}};
      // Each mask must be a single bit that shares a bit with the listed mask; an unmapped code
      // such as 99 gives 0.
      for (int[] k : keys) {
         int mask = ((Integer) Game.call("keyToMask", Integer.valueOf(k[0]))).intValue();
         assertEquals("key " + k[0], 1, Integer.bitCount(mask));
         assertTrue("key " + k[0], (mask & k[1]) != 0);
      }
      assertEquals(0, ((Integer) Game.call("keyToMask", Integer.valueOf(99))).intValue());
   }

   @Test
   public void thePadIsAThreeByThreeGridAroundADeadCentre() throws Exception {
      int[][] cells = {{30, 140, 0}, {72, 140, 1}, {110, 140, 2}, {30, 180, 3}, {72, 180, -1}, {110, 180, 5},
            {35, 215, 6}, {72, 215, 7}, {105, 215, 8}, {307, 207, 4}, {200, 100, -1}, {72, 250, -1}};
      for (int[] c : cells) {
         assertEquals("(" + c[0] + ", " + c[1] + ")", c[2], call("hitTestButton", c[0], c[1]));
      }
      // The centre cell spans 55..90 by 162..197, edges included.
      int[][] edges = {{54, 161, 0}, {55, 162, 4}, {90, 197, 4}, {91, 197, 5}, {90, 198, 7}, {91, 198, 8}};
      for (int[] e : edges) {
         assertEquals("(" + e[0] + ", " + e[1] + ")", e[2],
               ((Integer) Game.call("getRegionIndex", Integer.valueOf(e[0]), Integer.valueOf(e[1]),
                     Integer.valueOf(55), Integer.valueOf(90), Integer.valueOf(162), Integer.valueOf(197))).intValue());
      }
   }

   @Test
   public void aPadPressIsSeenOnceAndHeldUntilTheFingerLifts() throws Exception {
      // Moves the player away from the left edge so that walking left can be seen.
      Game.set(Game.type("Actor"), Game.get("player"), "posX", Integer.valueOf(300));
      Game.frames(2);
      Game.touch(30, 180); // left, mask 16
      boolean pulse = false;
      // Polls in real time for 300 ms, because the press lasts one frame and could fall between
      // calls to frames.
      for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; Thread.sleep(1)) {
         pulse |= is("wasKeyPressed", 16);
      }
      Game.frames(2);
      assertTrue("seen once", pulse);
      assertFalse("for one frame only", is("wasKeyPressed", 16));
      assertTrue("held", is("isKeyDown", 16));
      int x = ScriptTest.playerX();
      Game.frames(3);
      // While the finger is held the player keeps walking left; after release the position must
      // stay the same.
      assertTrue("still walking left", ScriptTest.playerX() < x);
      Game.release(30, 180);
      Game.frames(2);
      assertFalse(is("isKeyDown", 16));
      x = ScriptTest.playerX();
      Game.frames(3);
      assertEquals("stopped", x, ScriptTest.playerX());
   }
}
