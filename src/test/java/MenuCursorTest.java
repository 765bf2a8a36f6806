/*
 * Checks the menu cursor by pressing key masks as the on-screen buttons do: it must stop at both
 * ends of the main menu and keep its row inside the visible page, and the chapter and level lists
 * must offer only what the save bytes open. Both tests run on one game brought to the main menu
 * once; choose() jumps the cursor straight to an entry and selects it, and press() repeats
 * Game.key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menu cursor (moveCursor): its ends, the rows in view (scrollOffset), and the level list's length. */
public class MenuCursorTest {

   /**
    * Key masks given to setKeyState.
    */
   private static final int UP = 16384, DOWN = 32768, SELECT = 32, BACK = 131072;

   @BeforeClass
   public static void startGame() throws Exception {
      Game.startFresh();
      Game.toMainMenu();
   }

   private static void press(int mask, int times) throws Exception {
      for (int i = 0; i < times; i++) {
         Game.key(mask);
      }
   }

   /** Puts the main menu's cursor on the entry with that action and selects it. */
   private static void choose(int action) throws Exception {
      // The entries of the menu on screen; the loop finds the first index with that action.
      int[] menu = ((int[][]) Game.get("menuEntries"))[Game.getInt("menuBlock")];
      int i = 0;
      while (menu[i] != action) {
         i++;
      }
      // Setting the cursor directly skips scrolling, so the selection does not depend on
      // scrollOffset.
      Game.set("cursor", Integer.valueOf(i));
      Game.key(SELECT);
   }

   @Test
   public void theMainMenuCursorStopsAtItsEndsAndItsRowStaysInView() throws Exception {
      // steps is the number of entries and rows the page height.
      int steps = ((int[][]) Game.get("menuEntries"))[Game.getInt("menuBlock")].length;
      int rows = Game.getInt("pageSize");
      Game.set("cursor", Integer.valueOf(0));
      Game.set("scrollOffset", Integer.valueOf(0));
      // Down is pressed steps + 1 times, one past the last entry, then up as many times, one past
      // the first.
      for (int i = 1; i <= 2 * steps + 2; i++) {
         Game.key(i <= steps + 1 ? DOWN : UP);
         int cursor = Game.getInt("cursor");
         int top = Game.getInt("scrollOffset");
         // With 6 entries: press 7 stays on 5, press 8 (the first up) gives 12 - 8 = 4, and press
         // 14 gives 0, not -2.
         assertEquals("press " + i, i <= steps + 1 ? Math.min(i, steps - 1) : Math.max(0, 2 * steps - i), cursor);
         assertTrue("row " + cursor + " in view from " + top, top <= cursor && cursor < top + rows);
         // The page never reaches past the last entry, so no empty rows show below it.
         assertTrue("no empty rows below", top >= 0 && top + rows <= steps);
      }
   }

   @Test
   public void selectLevelOffersTheOpenChaptersAndLevels() throws Exception {
      byte[] save = (byte[]) Game.get("saveData");
      save[14] = 2;
      save[15] = 0;
      choose(3);
      assertEquals("chapter menu", 4, Game.getInt("menuBlock"));
      // Three presses down with only two chapters open leave the cursor on the second.
      press(DOWN, 3);
      assertEquals("no chapter 3 before chapter 2 is done", 1, Game.getInt("cursor"));
      // The save is changed while the menu is open; the next press already takes it into account.
      save[15] = 0x10;
      press(DOWN, 1);
      assertEquals(2, Game.getInt("cursor"));
      press(UP, 3);
      assertEquals(0, Game.getInt("cursor"));
      Game.key(SELECT);
      assertEquals("level list", 2, Game.getInt("menuBlock"));
      press(DOWN, 4);
      assertEquals("levels 1 to 3 of chapter 1 are open", 2, Game.getInt("cursor"));
      Game.key(BACK);
      assertEquals(4, Game.getInt("menuBlock"));
      Game.key(BACK);

      // All seven levels open: the first page shows levels 1 to 6 (chapterStarts 0 and 6).
      save[14] = 6;
      choose(3);
      Game.key(SELECT);
      assertEquals(2, Game.getInt("menuBlock"));
      // Seven presses down stop on the sixth row, the last of the first page.
      press(DOWN, 7);
      assertEquals(5, Game.getInt("cursor"));
      Game.key(BACK);
      Game.key(BACK);
   }
}
