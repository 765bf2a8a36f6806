/*
 * Draws with the game's Sprite code onto a 240 x 400 image and compares the pixels with where a
 * frame must land once turned onto the portrait screen, then checks the text wrap against widths
 * the game measures itself. on calls a Sprite routine with the game's font as the instance, so the
 * glyph atlas and modules come from that font; lineStart is called with no instance.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sprite: frames turned onto the portrait screen and flipped, and the text wrap, with the game's font. */
public class SpriteTest {

   private static Class<?> sprite;
   private static Object font;

   @BeforeClass
   public static void startGame() throws Exception {
      Game.start();
      sprite = Game.type("Sprite");
      font = Game.get("font");
   }

   private static Object on(String routine, Object... args) throws Exception {
      return Game.call(sprite, font, routine, args);
   }

   private static int[] pixels(Image img) {
      // The image is read back 240 pixels wide and 400 high, row by row.
      int[] p = new int[240 * 400];
      img.getRGB(p, 0, 240, 0, 0, 240, 400);
      return p;
   }

   private static int lit(int[] p) {
      int n = 0;
      for (int v : p) {
         // A pixel counts as lit when any RGB bit is set; alpha is ignored.
         n += (v & 0xFFFFFF) != 0 ? 1 : 0;
      }
      return n;
   }

   @Test
   public void aFrameLandsTurnedAndFlippedInsideTheBoxFillMirroredRectCovers() throws Exception {
      // 'F' is 70, so its module and frame are 70 - 32 = 38.
      int glyph = 'F' - 32; // the font's frame and module of 'F'
      // modules holds four ints per module, x, y, w and h in the atlas, as the getRGB call below
      // uses them.
      int[] m = (int[]) Game.get(sprite, font, "modules");
      int w = m[glyph * 4 + 2];
      int h = m[glyph * 4 + 3];
      // The glyph's pixels are copied out of atlas image 0 so each pixel's opacity can be checked.
      int[] atlas = new int[w * h];
      ((Image) on("image", Integer.valueOf(0))).getRGB(atlas, 0, w, m[glyph * 4], m[glyph * 4 + 1], w, h);
      int x = 100;
      int y = 50;
      Image img = Image.createImage(240, 400);
      Graphics g = img.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, 240, 400);
      g.setColor(0xFFFFFF);
      // fillMirroredRect gets the unturned box; its lit pixels must number exactly w * h and cover
      // every device pixel the frame uses at flip 0.
      Game.call("fillMirroredRect", g, Integer.valueOf(x), Integer.valueOf(y), Integer.valueOf(w), Integer.valueOf(h));
      int[] box = pixels(img);
      assertEquals(w * h, lit(box));
      // Each flip is drawn on a freshly blacked image, so the count at the end sees only that
      // flip's pixels.
      for (int flip = 0; flip < 4; flip++) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 400);
         on("paintFrame", g, Integer.valueOf(glyph), Integer.valueOf(x), Integer.valueOf(y), Integer.valueOf(flip),
               Integer.valueOf(0), Integer.valueOf(0));
         int[] p = pixels(img);
         int ink = 0;
         for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
               // flip 1 mirrors x and flip 2 mirrors y, both about the frame origin
               int gx = (flip & 1) != 0 ? x - 1 - i : x + i;
               int gy = (flip & 2) != 0 ? y - 1 - j : y + j;
               // Turning onto the portrait screen: game x becomes the device row and game y the
               // column 239 - gy, so gx 100, gy 50 lands at index 100 * 240 + 189.
               int device = gx * 240 + 240 - gy - 1;
               // Only alpha decides whether a glyph pixel must be drawn.
               boolean opaque = atlas[j * w + i] >>> 24 != 0;
               assertEquals("flip " + flip + " pixel " + i + "," + j, opaque, (p[device] & 0xFFFFFF) != 0);
               if (flip == 0) {
                  assertEquals("inside the box", 0xFFFFFF, box[device] & 0xFFFFFF);
               }
               ink += opaque ? 1 : 0;
            }
         }
         // The lit total of the whole image must equal the glyph's opaque pixels, so nothing lands
         // outside the expected places.
         assertEquals("nothing else drawn", ink, lit(p));
      }
   }

   private static short[] wrap(String s, int width) throws Exception {
      return (short[]) on("wrapText", s, Integer.valueOf(width), Boolean.FALSE);
   }

   private static int width(String s) throws Exception {
      return ((Integer) on("measure", s, Integer.valueOf(0), Integer.valueOf(s.length()))).intValue();
   }

   private static int lineStart(String s, short[] breaks, int line) throws Exception {
      return ((Integer) Game.call(sprite, null, "lineStart", s, breaks, Integer.valueOf(line))).intValue();
   }

   @Test
   public void textWrapsAtSpacesInsideOverlongWordsAndAtNewlines() throws Exception {
      // [0] = line count, then the end of each line
      String s = "aaa aaa aaa";
      // At exactly the width of "aaa aaa" the first two words fit: two lines, ending at 7 and 11.
      short[] b = wrap(s, width("aaa aaa"));
      assertArrayEquals("a line exactly as wide fits", new short[] {2, 7, 11}, b);
      assertEquals("the space broken at is skipped", 8, lineStart(s, b, 1));
      // One pixel narrower, each word takes its own line, ending at 3, 7 and 11.
      assertArrayEquals(new short[] {3, 3, 7, 11}, wrap(s, width("aaa aaa") - 1));
      String word = "aaaaaaaaaa";
      // A ten-letter word with room for four letters breaks inside the word at 4 and 8, the last
      // line ending at 10; the next line starts right at 4, since there is no space to skip.
      b = wrap(word, width("aaaa"));
      assertArrayEquals(new short[] {3, 4, 8, 10}, b);
      assertEquals(4, lineStart(word, b, 1));
      String lines = "aa\naa";
      // The newline at index 2 ends the first line; the second line starts at 3, just after it.
      b = wrap(lines, 400);
      assertArrayEquals(new short[] {2, 2, 5}, b);
      assertEquals(3, lineStart(lines, b, 1));
   }
}
