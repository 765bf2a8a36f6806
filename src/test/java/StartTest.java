/*
 * From a fresh start, taps sound on at the prompt, waits for the title (screen 18), taps past it
 * and waits for the main menu (screen 2), where sound must be on and the cursor on the first
 * entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start: splash, loading, the sound prompt, the title and the main menu. */
public class StartTest {

   @BeforeClass
   public static void startGame() throws Exception {
      Game.startFresh();
   }

   @Test
   public void soundPromptLeadsThroughTheTitleToTheMainMenu() throws Exception {
      Game.tap(200, 137);
      Game.waitForScreen(18, 200);
      Game.tap(200, 120);
      Game.waitForScreen(2, 200);
      assertTrue("sound on", ((Boolean) Game.get("soundOn")).booleanValue());
      assertEquals(0, Game.getInt("cursor"));
   }
}
