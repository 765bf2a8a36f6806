/*
 * Checks the promotion menu entry and the music under the sound settings off, music only and on.
 * The game starts fresh once, and the screens are then driven with taps. startWithSound restarts
 * unless the game is on the sound prompt (screen 23), chooses on or off by tap height and waits
 * for the title (screen 18); mainMenu forces screen 2 with any confirm box closed. No method order
 * is fixed, so each test brings the game to the screen it needs itself, and the asserts treat -1
 * from playingTrack as silence.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The promotion entry's page and its saved flag; the tracks the screens play, by sound setting. */
public class PromotionAudioTest {

   @BeforeClass
   public static void startGame() throws Exception {
      Game.startFresh();
   }

   /** To the title with sound on or off: the sound prompt, after a restart unless the game waits there. */
   private static void startWithSound(boolean on) throws Exception {
      // Only screen 23 offers the sound choice, so from any other screen, or after the game has
      // ended, it is started again.
      if (Game.ended() || Game.getInt("screenId") != 23) {
         Game.start();
      }
      // y 137 chooses sound on, as StartTest also taps; y 172 chooses off.
      Game.tap(200, on ? 137 : 172);
      Game.waitForScreen(18, 200);
      Game.frames(1);
   }

   private static void mainMenu() throws Exception {
      // From the sound prompt the title must still be passed with the tap at (200, 120) before
      // screen 2 is set directly.
      if (Game.getInt("screenId") == 23) {
         startWithSound(true);
         Game.tap(200, 120);
      }
      // confirmOpen is cleared so a confirm box left from an earlier test does not sit over the
      // menu after setScreen(2).
      Game.set("confirmOpen", Boolean.FALSE);
      Game.call("setScreen", Integer.valueOf(2));
      Game.frames(2);
   }

   private static int flags() throws Exception {
      return Game.getInt("flags");
   }

   @Test
   public void thePromotionEntryOpensItsPageAndKeepsItsFlagOverARestart() throws Exception {
      mainMenu();
      // Entry 46 is the promotion entry: it opens screen 7 and must set bit 16 of flags.
      Game.chooseMenuEntry(46);
      Game.waitForScreen(7, 5);
      assertEquals(16, flags() & 16);
      // One tap closes the page back to screen 2; the three frames after give that tap a chance to
      // reach the menu, which the next asserts rule out.
      Game.tap(200, 120);
      Game.waitForScreen(2, 5);
      Game.frames(3);
      assertEquals("the closing tap chose nothing", 2, Game.getInt("screenId"));
      assertEquals(0, Game.getInt("cursor"));
      // Bit 16 still being set after Game.start shows that the flag is kept over a restart.
      Game.start();
      startWithSound(true);
      assertEquals(16, flags() & 16);
   }

   @Test
   public void withSoundOffNothingPlays() throws Exception {
      startWithSound(false);
      // -1 from playingTrack: nothing plays with sound off.
      assertEquals(-1, Game.playingTrack());
      Game.tap(200, 120);
      Game.waitForScreen(2, 5);
      // The tap at y 225 moves the menu cursor to entry 1; with sound off this plays nothing
      // either.
      Game.tap(200, 225);
      assertEquals(1, Game.getInt("cursor"));
      assertEquals(-1, Game.playingTrack());
   }

   @Test
   public void withSoundOnTheTitlePlaysItsTrackAndTheMenuMovesTheirsOnceItEnds() throws Exception {
      startWithSound(true);
      assertEquals(0, Game.playingTrack());
      Game.tap(200, 120);
      Game.waitForScreen(2, 5);
      // Waits up to 300 frames for the title's track 0 to stop, then the menu tap must start track
      // 28.
      for (int i = 0; i < 300 && Game.playingTrack() == 0; i++) {
         Game.frames(1);
      }
      Game.tap(200, 225);
      assertEquals(28, Game.playingTrack());
   }

   @Test
   public void theSoundEntryTurnsSoundOffThenMusicOnlyThenOn() throws Exception {
      mainMenu();
      // Entry 4 opens the sound options; soundMode(96) first brings the label to on, so the three
      // taps below walk the fixed cycle 96, 23, 95 and back to 96.
      Game.chooseMenuEntry(4);
      soundMode(96);
      Game.tap(200, 115);
      assertEquals(23, Game.getInt("soundModeLabel"));
      assertFalse(((Boolean) Game.get("soundOn")).booleanValue() || ((Boolean) Game.get("musicOnly")).booleanValue());
      assertEquals(-1, Game.playingTrack());
      Game.tap(200, 115);
      assertEquals(95, Game.getInt("soundModeLabel"));
      assertTrue(((Boolean) Game.get("musicOnly")).booleanValue());
      assertEquals("music", 0, Game.playingTrack());
      Game.tap(200, 115);
      assertEquals(96, Game.getInt("soundModeLabel"));
      assertTrue(((Boolean) Game.get("soundOn")).booleanValue());
      // Switching fully on plays track 29, the select sound, rather than the music.
      assertEquals("the select sound", 29, Game.playingTrack());
   }

   /** Taps the options menu's sound entry until it shows the given mode (23 off, 95 music only, 96 on). */
   private static void soundMode(int mode) throws Exception {
      // At most three taps, one full cycle of the three modes; the assert fails if the wanted mode
      // is never shown.
      for (int i = 0; i < 3 && Game.getInt("soundModeLabel") != mode; i++) {
         Game.tap(200, 115);
      }
      assertEquals(mode, Game.getInt("soundModeLabel"));
   }

   @Test
   public void hidingTheGameStopsTheMusicAndShowingItStartsItAgain() throws Exception {
      mainMenu();
      Game.chooseMenuEntry(4);
      // Off and then music only, so track 0 is playing before the canvas is hidden.
      soundMode(23);
      soundMode(95);
      assertEquals(0, Game.playingTrack());
      Object canvas = Game.canvas();
      // hideNotify and showNotify are the MIDP Canvas callbacks for the canvas leaving and
      // returning to the display; the test calls them directly.
      Game.call(canvas.getClass(), canvas, "hideNotify");
      assertEquals(-1, Game.playingTrack());
      Game.call(canvas.getClass(), canvas, "showNotify");
      assertEquals(0, Game.playingTrack());
   }

   @Test
   public void aTrackWhosePlayerClosedAtItsEndPlaysAgain() throws Exception {
      mainMenu();
      Game.chooseMenuEntry(4);
      soundMode(95);
      // players is read with a null instance, so it is a static array of AudioPlayer; its entry 0
      // is the player of track 0.
      Object[] players = (Object[]) Game.get(Game.type("AudioPlayer"), null, "players");
      Object closed = players[0];
      // Closing the player stands for one that closed when its track ended; pauseAudio and then
      // startTrack(0, false) must put a new player into players[0] and play it.
      Game.call(Game.type("javax.microedition.media.Player"), closed, "close");
      Game.call("pauseAudio");
      Game.call("startTrack", Integer.valueOf(0), Boolean.FALSE);
      assertEquals(0, Game.playingTrack());
      assertTrue("a new player", players[0] != closed);
   }
}
