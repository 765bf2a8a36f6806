/*
 * Checks the game's archive reader against archive files read directly from the build output,
 * driving the running game through the Game helper's reflective calls. Entry bytes are compared in
 * mixed order and across file switches and a release, the font's char map is checked as read, and
 * every text of res/strings.txt is compared with getString, including the empty results outside a
 * block and offsets above 32767. One test also opens the about screen and checks the version in
 * its text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The archive reader (openResource, seekPage, readEntry, readObject) and the string blocks on it. */
public class ArchiveTest {

   @BeforeClass
   public static void startGame() throws Exception {
      Game.start();
      // The prompt and the menu load their art on their first frames; the reader is shared.
      Game.toMainMenu();
      Game.frames(5);
   }

   @AfterClass
   public static void closeArchive() throws Exception {
      // Releases the shared stream so no file stays open after these tests.
      Game.call("releaseStream");
   }

   /** Entry i of an archive file as built: the bytes after its lead byte, up to the next offset. */
   private static byte[] entry(String name, int i) throws Exception {
      // The layout read here: byte 2 gives the count of 2-byte items after a 4-byte header, then
      // comes a table of little-endian u32 offsets; entry i runs from its offset plus one, past
      // the lead byte, to the next offset. Example: with f[2] = 3 the table starts at 10.
      byte[] f = Files.readAllBytes(Paths.get(System.getProperty("game.classes", "target/classes"), name));
      int table = 4 + 2 * (f[2] & 0xFF);
      int from = le32(f, table + 4 * i) + 1;
      int to = le32(f, table + 4 * i + 4);
      byte[] e = new byte[to - from];
      System.arraycopy(f, from, e, 0, e.length);
      return e;
   }

   private static int le32(byte[] b, int p) {
      return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8 | (b[p + 2] & 0xFF) << 16 | (b[p + 3] & 0xFF) << 24;
   }

   private static byte[] read(int i) throws Exception {
      return (byte[]) Game.call("readEntry", Integer.valueOf(i));
   }

   @Test
   public void entriesReadForwardBackwardAndAfterAReleaseMatchTheFile() throws Exception {
      // /3 has entries of several KB (skipped through the 256-byte buffer), /4 has empty ones.
      Game.call("openResource", "/3");
      // Out-of-order indexes, with backward jumps, make the reader seek in both directions.
      for (int i : new int[] {0, 1, 13, 14, 29, 2, 33, 0, 31, 30}) {
         assertArrayEquals("/3 entry " + i, entry("3", i), read(i));
      }
      Game.call("openResource", "/4");
      for (int i : new int[] {17, 0, 16, 33, 1, 26}) {
         assertArrayEquals("/4 entry " + i, entry("4", i), read(i));
      }
      // The same name keeps the stream where it is; another name switches files.
      Game.call("openResource", "/4");
      assertArrayEquals(entry("4", 30), read(30));
      Game.call("openResource", "/12");
      assertArrayEquals(entry("12", 8), read(8));
      Game.call("releaseStream");
      // releaseStream must clear the stream field, and readEntry must then reopen the last file
      // without another openResource.
      assertNull(Game.get("resourceStream"));
      assertArrayEquals("reopened after release", entry("12", 3), read(3));
      assertArrayEquals(entry("12", 4), read(4));
   }

   @Test
   public void theCharMapIsReadAsShortsAfterTheLeadByte() throws Exception {
      Game.call("openResource", "/1");
      Game.call("seekPage", Integer.valueOf(0));
      short[] map = (short[]) Game.call("readObject", Game.get("resourceStream"));
      Game.call("releaseStream");
      // One entry for each 8-bit code.
      assertEquals(256, map.length);
      // The font holds ASCII 32..126 as modules 0..94; every other code has none.
      for (int c = 0; c < 256; c++) {
         assertEquals("char " + c, c >= 32 && c <= 126 ? c - 32 : -1, map[c]);
      }
      // The game's own copy must be equal, so the font was loaded from this same entry.
      assertArrayEquals("the map the game loaded", map, (short[]) Game.get("fontCharMap"));
   }

   @Test
   public void stringBlocksGiveEveryTextAndEmptyOutsideTheBlock() throws Exception {
      // Blocks 0 and 8 are loaded up front; in the file, a line starting with '@' names the block
      // of the lines that follow it.
      Game.call("loadStringBlock", Integer.valueOf(0));
      Game.call("loadStringBlock", Integer.valueOf(8));
      int block = -1;
      int[] count = new int[9];
      List<String> lines = Files.readAllLines(Paths.get("res/strings.txt"));
      for (String l : lines) {
         if (l.startsWith("@")) {
            block = Integer.parseInt(l.substring(1).trim());
         } else if (!l.trim().isEmpty() && !l.startsWith("#")) {
            // Lines have the form id=text; count keeps one past the highest id of each block,
            // which is used below as the first missing id.
            int id = Integer.parseInt(l.substring(0, l.indexOf('=')).trim());
            assertEquals(block + ":" + id, unescape(l.substring(l.indexOf('=') + 1)), string(block, id));
            count[block] = Math.max(count[block], id + 1);
         }
      }
      for (int b : new int[] {0, 8}) {
         assertEquals("past the last", "", string(b, count[b]));
         // Both -1 and one past the last id must give the empty string.
         assertEquals("before the first", "", string(b, -1));
      }
      // Level 0's text, block 1, with its speaker prefix.
      Game.call("loadStringBlock", Integer.valueOf(1));
      assertEquals("2:Quiet now. The dock guard must not see us.", string(1, 0));
      assertEquals("Pick up the coins on the way.", string(1, 3));
      // A line that a level script shows with "message" is plain text, with no speaker prefix.
      for (int level = 0; level < 7; level++) {
         // Level n's text is block n + 1.
         Game.call("loadStringBlock", Integer.valueOf(1 + level));
         for (String l : Files.readAllLines(Paths.get("res/levels/L" + level + ".txt"))) {
            // The message id is the fourth word of such a line.
            if (l.matches("at \\d+ message \\d+ \\d+")) {
               String text = string(1 + level, Integer.parseInt(l.split(" ")[3]));
               assertFalse("level " + level + ": " + text, text.isEmpty() || text.matches("\\d:.*"));
            }
         }
      }
      // Past 32767 bytes a block's positions still count as unsigned.
      byte[] big = new byte[33004];
      System.arraycopy("tail".getBytes("UTF-8"), 0, big, 33000, 4);
      ((byte[][]) Game.get("pageBytes"))[8] = big;
      ((short[][]) Game.get("stringOffsetsTable"))[8] = new short[] {(short) 33000, (short) 33004};
      assertEquals("tail", string(8, 0));
      // Reloading block 8 puts its real data back for the other tests.
      Game.call("loadStringBlock", Integer.valueOf(8));
   }

   @Test
   public void theAboutTextShowsTheMidletVersion() throws Exception {
      // The test opens the about screen from menu entry 7, then sends key mask 131072 and waits
      // for screen 2, so later tests start from the same place.
      Game.chooseMenuEntry(7);
      Game.waitForScreen(6, 50);
      Game.frames(2);
      String text = (String) Game.get("creditsText");
      assertTrue(text, text.contains("Version 1.2.3\n"));
      // The placeholder must not be left in the text.
      assertFalse(text.contains("$VVV"));
      Game.key(131072);
      Game.waitForScreen(2, 50);
      Game.frames(5);
   }

   private static String string(int block, int id) throws Exception {
      return (String) Game.call("getString", Integer.valueOf(block), Integer.valueOf(id));
   }

   /** The escapes of res/strings.txt: \n, \\, \\uXXXX; a backslash before a digit stays. */
   private static String unescape(String s) {
      StringBuilder b = new StringBuilder();
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         if (c == '\\') {
            c = s.charAt(++i);
            if (c == 'n') {
               c = '\n';
            } else if (c == 'u') {
               c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
               i += 4;
            } else if (c != '\\') {
               b.append('\\');
            }
         }
         b.append(c);
      }
      return b.toString();
   }
}
