/*
 * Writes chosen values into the live save buffer, stores it, restarts the game and checks that
 * they come back at the same offsets, then checks which flag bits a new game keeps. assertStored
 * opens ac.sav and requires record 1 to be exactly 512 bytes. Flags are set through the game's
 * setFlag and tested through its isFlagClear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The save record ac.sav: the offsets the game writes and reads, and the flag bits of byte 10. */
public class SaveLayoutTest {

   @BeforeClass
   public static void startGame() throws Exception {
      Game.startFresh();
   }

   private static byte[] save() throws Exception {
      return (byte[]) Game.get("saveData");
   }

   private static boolean flagClear(int bit) throws Exception {
      return ((Boolean) Game.call("isFlagClear", Integer.valueOf(bit))).booleanValue();
   }

   private static void assertStored() throws Exception {
      RecordStore store = RecordStore.openRecordStore("ac.sav", false);
      // 512 is the size of the whole save buffer, which the record must match.
      assertEquals("record 1 holds the whole buffer", 512, store.getRecordSize(1));
      store.closeRecordStore();
   }

   @Test
   public void theSaveKeepsItsOffsetsAcrossARestart() throws Exception {
      byte[] save = save();
      Game.set("flags", Integer.valueOf(0));
      // setFlag keeps only the low byte: 4 and 0x110 give 4 | 0x10 = 0x14.
      Game.call("setFlag", Integer.valueOf(4));
      Game.call("setFlag", Integer.valueOf(0x110));
      assertEquals("only the low byte is kept", 0x14, Game.getInt("flags"));
      save[8] = 2;
      // Byte 10 of the save holds the flag byte.
      save[10] = (byte) Game.getInt("flags");
      save[14] = 3;
      save[15] = 0x12;
      save[16] = 5;
      // best score of stage 2, level 5: 48 + 14 * 2 + 2 * 5
      assertEquals(88, ((Integer) Game.call("writeShort", save, Integer.valueOf(86), Short.valueOf((short) 1234))).intValue());
      // 1234 is 0x04D2, so it is stored as D2 then 04.
      assertEquals("low byte first", (byte) 0xD2, save[86]);
      assertEquals(4, save[87]);
      Game.call("accessRecordStore", Boolean.TRUE);
      assertStored();

      // A restart and the way to the main menu must reload the save, so every value below has to
      // come from the record store.
      Game.start();
      Game.toMainMenu();
      save = save();
      assertEquals(2, Game.getInt("currentStage"));
      assertEquals(0x14, Game.getInt("flags"));
      assertFalse(flagClear(4));
      // 0x14 has bits 4 and 16 set and bit 8 clear.
      assertTrue(flagClear(8));
      assertFalse(flagClear(16));
      assertEquals(3, save[14]);
      assertEquals(0x12, save[15]);
      assertEquals(5, save[16]);
      assertEquals(1234, ((Short) Game.call("readShort", save, Integer.valueOf(86))).intValue());
      // Bytes FE FF read low first give 0xFFFE, which as a signed short is -2.
      save[90] = (byte) 0xFE;
      save[91] = (byte) 0xFF;
      assertEquals("read back signed", -2, ((Short) Game.call("readShort", save, Integer.valueOf(90))).intValue());
   }

   @Test
   public void aNewGameKeepsOnlyTheExtraBitAndTheChapter2Mark() throws Exception {
      Game.toMainMenu();
      byte[] save = save();
      save[14] = 0;
      save[15] = 0x10;
      save[16] = 0;
      // 0x1C is 0x10 | 0x08 | 0x04; a new game must clear all but 0x10.
      Game.set("flags", Integer.valueOf(0x1C));
      Game.chooseMenuEntry(1);
      assertEquals("on to the chapter menu", 4, Game.getInt("menuBlock"));
      assertEquals(0x10, Game.getInt("flags"));
      assertEquals(0x10, save[15]);
      // the reset was stored
      assertStored();
      // Clearing byte 15 and reloading must bring 0x10 back, which shows the new game's reset was
      // written to the store.
      save[15] = 0;
      Game.call("accessRecordStore", Boolean.FALSE);
      assertEquals(0x10, save[15]);
   }
}
