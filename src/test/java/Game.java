/*
 * Boots MicroEmulator headless once per JVM with the game as its MIDlet, then gives tests
 * reflective access to GameCanvas's static fields and routines. The first start() writes a small
 * JAD, launches the emulator, pulls its Common instance and display out through private fields,
 * and hooks a repaint listener that counts frames and copies the last image; later starts only
 * destroy and re-initialise the MIDlet. Tests drive input through tap, touch and key, and keep in
 * step with the game by waiting on that frame counter (frames, waitForScreen). Every other helper
 * needs start() to have run first and the game thread to keep drawing.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;

/**
 * Runs the game for the tests the way MicroEmulator runs it: headless, with the MIDlet loaded from
 * target/classes by the emulator's MIDlet class loader (which serves the game's resources), at 240x400.
 * The game's own frame loop keeps running; a test taps, waits for frames and reads the game's state.
 */
final class Game {

   /**
    * Set once, on the first start(), and never cleared; its being non-null is what tells later
    * calls that the emulator already runs.
    */
   private static Common emulator;
   /**
    * The MIDlet of the latest start(); it is compared by identity with the emulator's current
    * MIDlet to tell whether it has ended.
    */
   private static Object midlet;
   /**
    * GameCanvas as loaded by the MIDlet's class loader; get, set and call with no class given act
    * on its static members.
    */
   private static Class<?> canvas;
   /**
    * Written only by the repaint listener on the emulator's thread and polled by the test thread,
    * hence volatile.
    */
   private static volatile int frames;
   /**
    * Replaced by a new array on every repaint rather than filled in place, so the array screen()
    * hands out never changes after it is returned.
    */
   private static volatile int[] lastFrame;

   private Game() {
   }

   /** A new game, started as the user starts it, after the save records are removed. */
   static void startFresh() throws Exception {
      // Stores are deleted only once the emulator exists and the MIDlet has been stopped, so on
      // the first call of the JVM any stores already present are kept.
      if (emulator != null) {
         stop();
         deleteStore("ac.sav");
         deleteStore("AC3_GUILD");
      }
      start();
   }

   /** Starts the game (again), keeping the record stores, and waits for the sound prompt. */
   static void start() throws Exception {
      if (emulator == null) {
         // The JAD path can be moved with the game.jad system property; the file is rewritten on
         // every first start.
         File jad = new File(System.getProperty("game.jad", "target/test.jad"));
         FileOutputStream out = new FileOutputStream(jad);
         // MIDlet-Version is the version the About screen shows; MenuTest looks for "Version
         // 1.2.3" in its text.
         out.write("MIDlet-1: GloftACRE,,GloftACRE\nMIDlet-Version: 1.2.3\nHAS-BLOOD: 1\n".getBytes("UTF-8"));
         out.close();
         // The 240x400 device size must match the pixel buffer the repaint listener below reads.
         Headless.main(new String[] {"--resizableDevice", "240", "400", "--propertiesjad", jad.getPath(),
               "--appclasspath", System.getProperty("game.classes", "target/classes"), "GloftACRE"});
         // Common keeps its instance and emulator context in private fields, so both are read by
         // reflection.
         Field instance = Common.class.getDeclaredField("instance");
         instance.setAccessible(true);
         emulator = (Common) instance.get(null);
         Field context = Common.class.getDeclaredField("emulatorContext");
         context.setAccessible(true);
         DisplayComponent display = ((org.microemu.EmulatorContext) context.get(emulator)).getDisplayComponent();
         display.addDisplayRepaintListener(new DisplayRepaintListener() {
            // Runs once for each repaint of the emulator display, so frames counts drawn frames.
            public void repaintInvoked(MutableImage image) {
               // getRGB, not getData: getData grabs the pixels once and keeps returning that copy.
               int[] pixels = new int[240 * 400];
               image.getRGB(pixels, 0, 240, 0, 0, 240, 400);
               lastFrame = pixels;
               frames++;
            }
         });
      } else {
         // A restart reuses the running emulator: the old MIDlet is destroyed and a new one
         // created, while the record stores stay as they are.
         stop();
         emulator.initMIDlet(true);
      }
      // A new MIDlet object on every start, which is what makes ended() false again.
      midlet = MIDletBridge.getCurrentMIDlet();
      // GameCanvas must come from the MIDlet's class loader; a copy loaded by the test's loader
      // would be a separate class with its own static fields.
      canvas = Class.forName("GameCanvas", true, midlet.getClass().getClassLoader());
      // start() returns only on screen 23, the sound prompt, and fails if the game has not reached
      // it within 600 frames.
      waitForScreen(23, 600);
   }

   private static void stop() throws Exception {
      // The MIDlet is destroyed only while it is still the current one; after it ended itself (as
      // on Exit) there is nothing to destroy.
      if (MIDletBridge.getCurrentMIDlet() == midlet && midlet != null) {
         midlet.getClass().getMethod("destroyApp", boolean.class).invoke(midlet, Boolean.TRUE);
      }
      // A fixed pause gives the destroy time to take effect before stores are deleted or the
      // MIDlet is created again.
      Thread.sleep(200);
   }

   /** True once the MIDlet has ended (notifyDestroyed took it out of the emulator). */
   static boolean ended() {
      // Compares by identity, so it becomes true once the emulator drops this MIDlet or a new one
      // replaces it.
      return MIDletBridge.getCurrentMIDlet() != midlet;
   }

   private static void deleteStore(String name) {
      try {
         // Any exception is swallowed, so removing a store that does not exist is not an error.
         RecordStore.deleteRecordStore(name);
      } catch (Exception e) {
         // absent already
      }
   }

   /** A class of the running game (loaded by its MIDlet class loader). */
   static Class<?> type(String name) throws Exception {
      // Passing true runs the class's static initialisers if they have not run yet.
      return Class.forName(name, true, midlet.getClass().getClassLoader());
   }

   static Object get(String field) throws Exception {
      // Reads a static field of GameCanvas, since the target is null.
      return get(canvas, null, field);
   }

   static int getInt(String field) throws Exception {
      // Works for any numeric field type; a field that is null or not numeric throws instead.
      return ((Number) get(field)).intValue();
   }

   static Object get(Class<?> type, Object target, String field) throws Exception {
      // getDeclaredField finds only fields declared in that class itself, not inherited ones.
      Field f = type.getDeclaredField(field);
      f.setAccessible(true);
      return f.get(target);
   }

   static void set(String field, Object value) throws Exception {
      set(canvas, null, field, value);
   }

   static void set(Class<?> type, Object target, String field, Object value) throws Exception {
      Field f = type.getDeclaredField(field);
      f.setAccessible(true);
      // The value must suit the field's type; reflection unboxes an Integer into an int field but
      // does not widen it into a short one.
      f.set(target, value);
   }

   /** Calls a routine of GameCanvas by name (the first one with that many arguments). */
   static Object call(String name, Object... args) throws Exception {
      return call(canvas, null, name, args);
   }

   static Object call(Class<?> type, Object target, String name, Object... args) throws Exception {
      // The first method matching both name and argument count wins, in the order
      // getDeclaredMethods returns them, so overloads of equal arity cannot be told apart.
      for (Method m : type.getDeclaredMethods()) {
         if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
            m.setAccessible(true);
            // A method handle, not Method.invoke: after 15 calls Method.invoke makes an accessor
            // class that the MIDlet class loader cannot link (IllegalAccessError).
            java.lang.invoke.MethodHandle h = java.lang.invoke.MethodHandles.lookup().unreflect(m);
            try {
               // A null target calls the method as static; otherwise bindTo makes the target the
               // receiver. invokeWithArguments unboxes the arguments to the parameter types.
               return (target == null ? h : h.bindTo(target)).invokeWithArguments(args);
            } catch (Throwable t) {
               // Whatever the routine throws, errors included, reaches the test wrapped, as
               // Method.invoke would wrap it.
               throw new java.lang.reflect.InvocationTargetException(t);
            }
         }
      }
      throw new NoSuchMethodException(name);
   }

   static Object canvas() throws Exception {
      // The canvas object is kept in GameCanvas's static field "instance".
      return get("instance");
   }

   /**
    * Presses and releases the touch screen at a point of the 400x240 game view. The game takes a
    * touch or release in at the end of a frame (updatePointerState) and acts on it in the next, so
    * with a frame already under way that is 3 frames; a button a tap presses (setKeyState) is
    * acted on one frame later still.
    */
   static void tap(int x, int y) throws Exception {
      touch(x, y);
      frames(3);
      release(x, y);
      frames(4);
   }

   /** Puts a finger down at a point of the game view (turned onto the portrait screen). */
   static void touch(int x, int y) throws Exception {
      // The 400x240 game view lies turned on the portrait screen, so view point (x, y) is screen
      // point (240 - y, x): tap(200, 137) presses at (103, 200).
      call(canvas, canvas(), "pointerPressed", Integer.valueOf(240 - y), Integer.valueOf(x));
   }

   static void release(int x, int y) throws Exception {
      call(canvas, canvas(), "pointerReleased", Integer.valueOf(240 - y), Integer.valueOf(x));
   }

   /** Waits until the game has drawn n more frames. */
   static void frames(int n) throws Exception {
      // Counting from the current total means a frame already under way counts as the first one.
      int end = frames + n;
      // Allows 20 s plus 200 ms a frame before giving up: frames(55) may take up to 31 s.
      long deadline = System.currentTimeMillis() + 20000L + n * 200L;
      while (frames < end) {
         if (System.currentTimeMillis() > deadline) {
            // The screen id in the message shows where the game stalled.
            throw new AssertionError("the game stopped drawing on screen " + getInt("screenId"));
         }
         Thread.sleep(5);
      }
   }

   static void waitForScreen(int screen, int maxFrames) throws Exception {
      for (int i = 0; i < maxFrames; i++) {
         // Checked before each wait, so a screen already shown returns at once without waiting for
         // a frame.
         if (getInt("screenId") == screen) {
            return;
         }
         frames(1);
      }
      throw new AssertionError("screen " + screen + " not reached; on " + getInt("screenId"));
   }

   /** From the sound prompt, where start() stops (the save is read after it), to the main menu. */
   static void toMainMenu() throws Exception {
      // Already on the main menu (screen 2): nothing to tap.
      if (getInt("screenId") == 2) {
         return;
      }
      // Two taps with a wait after each: the first leads to screen 18, the second from there to
      // screen 2.
      tap(200, 137);
      waitForScreen(18, 200);
      tap(200, 120);
      waitForScreen(2, 200);
   }

   /** Presses a key mask as the on-screen buttons do (setKeyState), lets the game act on it once, lets go. */
   static void key(int mask) throws Exception {
      // setKeyState holds the mask for three frames, long enough for the game to act on it once,
      // before clearKeys lets go.
      call("setKeyState", Integer.valueOf(mask));
      frames(3);
      call("clearKeys");
   }

   /**
    * Taps an entry (a string id, e.g. 4 = options) of the main menu on screen: the down arrow until
    * the entry is on the page of four rows, then its row.
    */
   static void chooseMenuEntry(int entry) throws Exception {
      // The entries of the menu block on screen, in their order; the loop below stops at the first
      // row holding the entry and fails with an index error if none does.
      int[] rows = ((int[][]) get("menuEntries"))[getInt("menuBlock")];
      int index = 0;
      while (rows[index] != entry) {
         index++;
      }
      // Four rows show from scrollOffset, so the entry is visible while index - scrollOffset is 0
      // to 3; each tap of the down arrow is followed by a fresh read of scrollOffset.
      while (index - getInt("scrollOffset") > 3) {
         tap(200, 225);
      }
      // Rows are 33 px apart from y 98: entry 5 with scrollOffset 2 sits in row 3, tapped at y
      // 197.
      tap(200, 98 + 33 * (index - getInt("scrollOffset")));
   }

   /** The track on the audio channel while it plays, or -1. */
   static int playingTrack() throws Exception {
      Class<?> audio = type("AudioPlayer");
      Object[] players = (Object[]) get(audio, null, "players");
      // Channel 0's player, compared by identity against the players array, whose index is the
      // track number.
      Object playing = ((Object[]) get(audio, null, "channels"))[0];
      // A channel whose player has stopped counts as silent even if it still holds a player.
      if (!((Boolean) call(audio, null, "isPlaying", Integer.valueOf(0))).booleanValue()) {
         return -1;
      }
      for (int i = 0; i < players.length; i++) {
         if (players[i] == playing) {
            return i;
         }
      }
      return -1;
   }

   /** The last frame drawn, as 240x400 portrait ARGB pixels. */
   static int[] screen() {
      // Null until the emulator has repainted once.
      return lastFrame;
   }
}
