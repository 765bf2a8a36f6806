import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas keeps all game and menu state in static fields. Menu drawing also hit-tests touches
 * and turns taps into key states through setKeyState.
 */
final class GameCanvas extends Canvas implements Callback, Assets, Runnable {

    private static Sprite screen;
    public static Sprite[] sprites;
    private static Image backBuffer;
    private static Graphics screenGraphics;
    private static long frameTime;
    public static int screenId;

    public static int stateTicks;
    private static boolean cameraLocked;
    public static int[] cameraBounds;
    public static int cameraFlags;

    public static Actor activeScreen;
    public static Actor enemyBoss;
    private static int[] colorTable;
    private static boolean gameOver;
    private static boolean needsRedraw;
    /**
     * Entry 46 of a main menu stores its text y in [0] and whether it is selected in [2].
     */
    private static int[] cursorRegion;
    private static Sprite backgroundSprite;
    private static short[] pageSizes;
    private static boolean paused2;
    private static int assassinIndex;
    private static short bannerText;
    private static Graphics offscreenGraphics;

    private static int[] maxValues;
    public static boolean buttonPressed;

    /**
     * collisionMap below holds mapWidth * mapHeight bytes, row-major.
     */
    public static int[][] entries;
    public static int[] counters;
    public static long savedTimestamp;
    public static int currentStage;
    private static int frameSkip;

    public static int cursor;
    /**
     * Per menu block, the string indices of its entries.
     */
    private static int[][] activeTileMap;
    private static int mapWidth;
    private static int mapHeight;
    private static byte[] collisionMap;
    /**
     * Despite its name, this holds the 256-entry sine table that initTables fills and sinDegrees
     * reads.
     */
    private static int[] levelOrder;
    private static String[][] assetTables;
    private static byte[][] pageBytes;
    /**
     * Per string block: count+1 absolute positions into pageBytes of that block, stored as shorts.
     */
    private static short[][] stringOffsetsTable;
    private static Image cachedImage;
    private static Graphics cachedGraphics;
    private static boolean drawPending;
    private static boolean showTimer;
    private static boolean hasSaveSlot;
    private static boolean movedUp;
    private static int visibleCount;
    private static int scrollOffset;
    private static int pageSize;
    /**
     * Set by drawMenuOverlay for blocks 0 and 3. drawMenuList reads it to decide whether to show
     * only a pageSize window starting at scrollOffset.
     */
    private static boolean isGameOver;
    private static boolean autoStart;
    static byte[] saveData;
    private static int[] levelOffsets;
    private static int currentPage;
    private static int displayY;

    private static Graphics activeGraphics = null;

    public static void setMapTile(int x, int y, int value) {
        // Coordinates outside the map are ignored silently rather than throwing.
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return;
        }
        // The map is row-major with mapWidth bytes per row. For example, with mapWidth 20, (3, 2)
        // lands at index 43. The value is truncated to a byte.
        collisionMap[x + y * mapWidth] = (byte) value;
    }

    // Loads the 256-entry sine table from resource "/14"
    private static void initTables() {
        final int SIZE = 256;
        openResource("/14");
        seekPage(0);
        levelOrder = new int[SIZE];
        for (int i = 0; i < SIZE; i++) {
            levelOrder[i] = readStreamInt();
        }
        releaseStream();
    }

    public static int sinDegrees(int angle) {
        // Negative angles are raised one full turn at a time until they are non-negative.
        // cosDegrees depends on this, because it can pass 90 - angle < 0.
        while (angle < 0) {
            angle += 360;
        }
        // % binds tighter than <<, so this maps 0..359 degrees onto table indices 0..255. For
        // example, 90 gives 90*256/360 = 64, and 359 gives 255.
        return levelOrder[(angle % 360 << 8) / 360];
    }

    public static int cosDegrees(int angle) {
        // This uses cos(a) = sin(90 - a).
        return sinDegrees(90 - angle);
    }

    public static int randomRange(final int a, final int b) {
        int b2 = b;
        // the lower bound is always zero; the first argument is not used
        int a2 = 0;
        if (b2 != a2) {
            int rndInt;
            // Flipping a negative value keeps the remainder non-negative, so the result lies in
            // [0, b) for b > 0. When b is 0 the result is 0.
            if ((rndInt = random.nextInt()) < 0) {
                rndInt = -rndInt;
            }
            return a2 + rndInt % (b2 - a2);
        }
        return b2;
    }
    private static Random random;
    // Octagonal approximation of the length of the vector (a, b)
    public static int approxDistance(int a, int b) {
        if (a == 0 && b == 0)
            return 0;
        // Signs are dropped because only magnitudes matter. Zero was handled above.
        if (a < 0)
            a = -a;
        if (b < 0)
            b = -b;
        final int v3 = (a > b) ? b : a;
        // The smaller side is weighted by 1/2 + 1/4 - 1/8 less, so the result is max + 0.375*min.
        // For example, (30, 40) gives 70 - 15 - 7 + 3 = 51, against a true length of 50.
        return a + b - (v3 >> 1) - (v3 >> 2) + (v3 >> 3);
    }

    private static Sprite loadSprite(final int page) {
        final Sprite sprite = new Sprite();
        sprite.load(loadChunk(page), 0);
        return sprite;
    }

    public static Sprite getSprite(final int id) {
        return sprites[id];
    }
    

    // A string block starts with a little-endian count, followed by that many offsets and then the UTF-8 text
    private static void loadStringBlock(int n) {
        openResource("/12");
        pageBytes[n] = loadChunk(n);
        // The stream is released as soon as the chunk is read. All parsing below works on the
        // in-memory copy in pageBytes.
        releaseStream();
        byte[] page = pageBytes[n];
        int count = (page[3] & 0xFF) << 24 | (page[2] & 0xFF) << 16 | (page[1] & 0xFF) << 8 | (page[0] & 0xFF);
        // The table holds count+1 absolute positions. Entry 0 is the start of string 0, so every
        // string's length is the difference of two neighbouring entries.
        stringOffsetsTable[n] = new short[count + 1];
        int index = 4;
        // The text starts right after the count and the 4-byte offsets. For example, a count of 3
        // puts the text at byte 4 + 3*4 = 16.
        int base = index + (count << 2);
        stringOffsetsTable[n][0] = (short)base;
        for (int i = 0; i < count; i++) {
            // Each stored offset is the end of string i, relative to the start of the text. Entry
            // i+1 is therefore that end as an absolute position, and string i spans entries i to
            // i+1.
            stringOffsetsTable[n][i + 1] = (short)(base + ((page[index + 3] & 0xFF) << 24 | (page[index + 2] & 0xFF) << 16 | (page[index + 1] & 0xFF) << 8 | (page[index] & 0xFF)));
            index += 4;
        }
    }
    static String getString(int block, int index) {
        // An index outside the block gives "" instead of an exception. The block must already have
        // been loaded by loadStringBlock.
        if (index >= 0 && index + 1 < stringOffsetsTable[block].length) {
            // The positions are masked to unsigned 16-bit values so that lengths stay correct past
            // 32767.
            int len = (stringOffsetsTable[block][index + 1] & 0xFFFF) - (stringOffsetsTable[block][index] & 0xFFFF);
            if (len == 0) {
                return "";
            }
            try {
            return new String(pageBytes[block], stringOffsetsTable[block][index], len, "UTF-8");
            } catch (Exception e) {}
        }
        return "";
    }

    static int writeByte(byte[] buf, int pos, int val) {
        buf[pos++] = (byte) val;
        return pos;
    }

    /**
     * Low byte first, matching the little-endian layout of the resource files. For example, 0x1234
     * is written as 0x34, 0x12. Each writer returns the position after what it wrote, so calls can
     * be chained.
     */
    static int writeShort(byte[] buf, int pos, short val) {
        buf[pos++] = (byte) val;
        buf[pos++] = (byte) (val >>> 8);
        return pos;
    }

    static int writeInt(byte[] buf, int pos, int val) {
        buf[pos++] = (byte) val;
        buf[pos++] = (byte) (val >>> 8);
        buf[pos++] = (byte) (val >>> 16);
        buf[pos++] = (byte) (val >>> 24);
        return pos;
    }

    static byte readByte(byte[] buf, int pos) {
        return buf[pos];
    }

    static short readShort(byte[] buf, int pos) {
        // The cast sign-extends, so stored values of 0x8000 and above read back negative.
        return (short) ((buf[pos++] & 0xFF) | (buf[pos] & 0xFF) << 8);
    }

    static int readInt(byte[] buf, int pos) {
        return (buf[pos++] & 0xFF) | (buf[pos++] & 0xFF) << 8 | (buf[pos++] & 0xFF) << 16 | (buf[pos] & 0xFF) << 24;
    }
    private static String getMenuItemText(int block, int index) {
    // Menu entries are string indices into string block 0, so that block must be loaded before any
    // menu is drawn.
    return getString(0, activeTileMap[block][index]);
    }
    private static void drawFrame(int c) {
        // Everything is first cleared to black. For a nonzero c and screens 4, 12, 13 and 14, this
        // black clear is all that is drawn.
        screenGraphics.setClip(0, 0, 240, 400);
        screenGraphics.setColor(0);
        fillMirroredRect(screenGraphics, 0, 0, 400, 240);
        if (c != 0 || screenId == 12 || screenId == 13 || screenId == 14 || screenId == 4) {
            return;
        }
        // Background sprites are loaded lazily on the first frame that needs them.
        if (backgroundSprite == null) {
            loadBackgroundSprites();
        }
        // The cached image is redrawn only while drawPending is set. Every other frame just blits
        // it.
        if (drawPending) {
            if (screenId == 23) {
                backgroundSprite.draw(cachedGraphics, 0, 120, 120, 0, 0, 0);
            } else {
                backgroundSprite.draw(cachedGraphics, 0, 120, 120, 0, 0, 0);
                sprites[1].draw(cachedGraphics, 0, 200, 5, 0, 0, 0);
            }
            drawPending = false;
        }
        // activeGraphics starts out null, so it must be assigned before this blit runs.
        activeGraphics.drawImage(cachedImage, 0, 0, 0);
    }

    private static void drawMenuOverlay(int block, int n3, int fadePercent) {
        // Blocks 0 to 5 draw nothing here. Only blocks 0 and 3 switch on paged mode, and the
        // others switch it off.
        if (block == 0 || block == 1 || block == 2 || block == 3 || block == 4 || block == 5) {
            int length = activeTileMap[block].length;
            if (block == 0 || block == 3) {
                isGameOver = true;
                if (length > pageSize) {
                    return;
                }
            }
            else {
                isGameOver = false;
            }
            return;
        }
        if (block == 999) {
            screenGraphics.setClip(0, 0, 240, 400);
            // Left and right arrows switch to their pressed frames while a finger rests on them.
            if (isTouchIn(8, 80, 55, 80)) {
                sprites[30].draw(screenGraphics, 11, 23, 120, 0, 0, 0);
            }
            else {
                sprites[30].draw(screenGraphics, 10, 23, 120, 0, 0, 0);
            }
            if (isTouchIn(337, 80, 55, 80)) {
                sprites[30].draw(screenGraphics, 9, 377, 120, 0, 0, 0);
            }
            else {
                sprites[30].draw(screenGraphics, 8, 377, 120, 0, 0, 0);
            }
        }
    }

    private static void drawMenuEntry(int block, int n2, int n3) {
        drawMenuOverlay(block, n3, 0);
    }

    private static void drawMenuPanel(int block, int x, int drawPercent) {
        // The overlay must run first, because it sets the paging flag that drawMenuList reads.
        drawMenuOverlay(block, drawPercent, 0);
        drawMenuList(block, 200, drawPercent);
    }

    private static void drawMenuList(final int block, final int n2, final int n3) {
        int n4 = n3 - 1;
        if (block == 2) {
            // The end of the current page is capped at this stage's maximum. For example, a
            // maximum of 12 and a next page offset of 10 gives 10.
            final int n5 = maxValues[currentStage] - 1 < levelOffsets[currentPage + 1] ? maxValues[currentStage] : levelOffsets[currentPage + 1];
            int min = 0;
            showTimer = false;
            hasSaveSlot = false;
            for (int n6 = 0; n6 < n5 - levelOffsets[currentPage]; ++n6) {
                int n7;
                // Rows scrolled out of view pull the start y up by one 41-pixel pitch each, so the
                // first visible row sits at the top.
                if ((cursor < visibleCount && cursor - n6 > visibleCount - 1) || (cursor >= visibleCount && n6 <= scrollOffset) || (movedUp && n6 == scrollOffset && scrollOffset == 0 && cursor == visibleCount - 1)) {
                    n4 -= 41;
                }
                else {
                    n7 = min + 1;
                    min = n7;
                    // At most visibleCount rows are drawn.
                    if (n7 > visibleCount) {
                        continue;
                    }
                    final int n8 = n4 + n6 * 41;
                    // The up arrow is drawn once, and only when the cursor is not on the first
                    // row. The down arrow below is drawn once when it is not on the last row.
                    if (!showTimer && cursor != 0) {
                        sprites[30].draw(screenGraphics, 14, 200, 75, 0, 0, 0);
                        showTimer = true;
                    }
                    if (!hasSaveSlot && cursor < n5 - levelOffsets[currentPage] - 1) {
                        sprites[30].draw(screenGraphics, 16, 200, 217, 0, 0, 0);
                        hasSaveSlot = true;
                    }
                    final Sprite sprite = sprites[30];
                    final Graphics graphics = screenGraphics;
                    byte b;
                    if (cursor == n6) {
                        b = 19;
                    }
                    else {
                        b = 18;
                    }
                    sprite.drawAnchored(graphics, b, 200, n8 + 12, 0, 0, 0, 3);
                    // The label is the item text followed by the level number counted from 1.
                    final String string = String.valueOf(getMenuItemText(block, 0)) + " " + (n6 + levelOffsets[currentPage] + 1);
                    screen.setStyle(7);
                    screen.drawString(screenGraphics, string, 200, n8 + 6 + 7, 3);
                    if (isTouchIn(124, n8 - 7, 152, 40) && cursor != n6) {
                        new StringBuffer().append("s_menuPos =  ").append(cursor);
                        new StringBuffer().append("i =  ").append(n6);
                        // The direction of the move is kept in movedUp, which the scroll skip test
                        // above reads.
                        if (n6 < cursor) {
                            movedUp = true;
                        }
                        else if (n6 > cursor) {
                            movedUp = false;
                        }
                        cursor = n6;
                        needsRedraw = true;
                    }
                    if (isTapIn(124, n8 - 7, 152, 40)) {
                        sprites[30].drawAnchored(screenGraphics, 18, 200, n8 + 12, 0, 0, 0, 3);
                        sprites[30].drawAnchored(screenGraphics, 18, 200, n8 + 12, 0, 0, 0, 3);
                        sprites[30].drawAnchored(screenGraphics, 19, 200, n8 + 12, 0, 0, 0, 3);
                        sprites[30].drawAnchored(screenGraphics, 19, 200, n8 + 12, 0, 0, 0, 3);
                        sprites[30].drawAnchored(screenGraphics, 18, 200, n8 + 12, 0, 0, 0, 3);
                        sprites[30].drawAnchored(screenGraphics, 18, 200, n8 + 12, 0, 0, 0, 3);
                        // A tap on a row feeds key state 32, the same value every menu here uses
                        // to choose an entry. The arrows feed 4 and 256.
                        setKeyState(32);
                    }
                }
            }
            if (showTimer && isTapIn(162, 50, 76, 32)) {
                movedUp = false;
                sprites[30].draw(screenGraphics, 15, 200, 74, 0, 0, 0);
                setKeyState(4);
            }
            if (hasSaveSlot && isTapIn(162, 202, 76, 42)) {
                movedUp = false;
                sprites[30].draw(screenGraphics, 17, 200, 217, 0, 0, 0);
                setKeyState(256);
            }
        }
        else {
            if (block == 5) {
                screenGraphics.setColor(0);
                // Block 5 first blanks a band behind its rows.
                fillMirroredRect(screenGraphics, 0, 75, 400, 120);
            }
            if (frameSkip == 8 && !gameOver) {
                screen.setStyle(1);
                screen.drawString(screenGraphics, getString(0, 4), 200, n4 - 49, 17);
                screen.setStyle(0);
            }
            int size = 0;
            int max;
            if (isGameOver) {
                max = scrollOffset + pageSize;
            }
            else {
                max = activeTileMap[block].length;
                // In unpaged mode the whole list is shown and the scroll position is reset as a
                // side effect.
                scrollOffset = 0;
            }
            for (int index = scrollOffset; index < activeTileMap[block].length && index < max; index++) {
                // entries 46 and 107 of the main menus are only listed when enabled
                if ((block == 0 || block == 3) && !((MenuOptions.isEntry46Shown() || activeTileMap[block][index] != 46) && (MenuOptions.isEntry107Shown() || activeTileMap[block][index] != 107))) {
                    continue;
                }
                // The pitch is 33 per drawn row, not per index, so hidden entries leave no gap.
                int n10 = n4 + size * 33;
                if (index == scrollOffset && cursor != 0 && (block == 0 || block == 3 || block == 2 || block == 6 || block == 7)) {
                    sprites[30].draw(screenGraphics, 14, 200, n10 - 14, 0, 0, 0);
                    if (isTapIn(162, n10 - 7 - 2 - 32, 76, 32)) {
                        sprites[30].draw(screenGraphics, 15, 200, n10 - 14, 0, 0, 0);
                        setKeyState(4);
                    }
                }
                else if (index + 1 >= activeTileMap[block].length || index + 1 >= max || size + 1 > pageSize) {
                    if (cursor < activeTileMap[block].length - 1 && (block == 0 || block == 3 || block == 2 || block == 6 || block == 7) && (block != 4 || cursor != ((currentStage == 2) ? 2 : 1))) {
                        sprites[30].draw(screenGraphics, 16, 200, n10 + 31 + 15, 0, 0, 0);
                        if (isTapIn(162, n10 - 7 + 31 + 2, 76, 32)) {
                            sprites[30].draw(screenGraphics, 17, 200, n10 + 31 + 15, 0, 0, 0);
                            setKeyState(256);
                        }
                    }
                }
                final String string2 = getMenuItemText(block, index);
                screen.setStyle(7);
                // Optional entries that are enabled get their own styles, 5 when selected and 1
                // otherwise.
                if ((block == 0 || block == 3) && ((MenuOptions.isEntry46Shown() && activeTileMap[block][index] == 46) || (MenuOptions.isEntry107Shown() && activeTileMap[block][index] == 107))) {
                    screen.setStyle((cursor == index) ? 5 : 1);
                }
                // This entry shows its label plus the string displayY. It sits 10 pixels higher on
                // screen 14, and its hit box further down moves with it.
                if (activeTileMap[block][index] == 24) {
                    if (screenId == 14) {
                        final Sprite sprite2 = sprites[30];
                        final Graphics graphics2 = screenGraphics;
                        byte b2;
                        if (cursor == index) {
                            b2 = 19;
                        }
                        else {
                            b2 = 18;
                        }
                        sprite2.drawAnchored(graphics2, b2, 200, n10 + 6 - 25, 0, 0, 0, 3);
                        screen.drawString(screenGraphics, String.valueOf(string2) + ": " + getString(0, displayY), 200, n10 + 6 - 25, 3);
                    }
                    else {
                        final Sprite sprite3 = sprites[30];
                        final Graphics graphics3 = screenGraphics;
                        byte b3;
                        if (cursor == index) {
                            b3 = 19;
                        }
                        else {
                            b3 = 18;
                        }
                        sprite3.drawAnchored(graphics3, b3, 200, n10 + 6 - 15, 0, 0, 0, 3);
                        screen.drawString(screenGraphics, String.valueOf(string2) + ": " + getString(0, displayY), 200, n10 + 6 - 15, 3);
                    }
                }
                else if (block == 4) {
                    final int keyCode = screen.getStyle();
                    // Entry 2 of block 4 is greyed out while saveData[15] < 16. It is hidden and
                    // cannot be selected while currentStage < 2.
                    if (index == 2 && saveData[15] < 16 && block == 4) {
                        screen.setStyle(8);
                    }
                    if (index != 2 || currentStage >= 2 || block != 4) {
                        final Sprite sprite4 = sprites[30];
                        final Graphics graphics4 = screenGraphics;
                        // Block 4 places rows by index at a pitch of 38, so its hit boxes use the
                        // same formula.
                        final int n11 = index * 38;
                        final int n12 = 200;
                        final int n13 = n4 + n11 + 6 - 15;
                        final int n14 = 0;
                        final byte b4 = 0;
                        final byte b5 = 0;
                        final byte b6 = 18;
                        final int n15 = n12;
                        final int n16 = n13;
                        final int n17 = n14;
                        final int n18 = b4;
                        final byte b7 = b5;
                        final byte b8 = b6;
                        final int n19 = 3;
                        final int n20 = b7;
                        sprite4.drawAnchored(graphics4, b8, n15, n16, n17, n18, n20, n19);
                        if (cursor == index) {
                            final Sprite sprite5 = sprites[30];
                            final Graphics graphics5 = screenGraphics;
                            final int n21 = index * 38;
                            final int n22 = 200;
                            final int n23 = n4 + n21 + 6 - 15;
                            final int n24 = 0;
                            final byte b9 = 0;
                            final byte b10 = 0;
                            final byte b11 = 19;
                            final int n25 = n22;
                            final int n26 = n23;
                            final int n27 = n24;
                            final int n28 = b9;
                            final byte b12 = b10;
                            final byte b13 = b11;
                            final int n29 = 3;
                            final int n30 = b12;
                            sprite5.drawAnchored(graphics5, b13, n25, n26, n27, n28, n30, n29);
                        }
                    }
                    if (index != 2 || currentStage >= 2 || block != 4) {
                        screen.drawString(screenGraphics, string2, 200, n4 + index * 38 + 6 - 15, 3);
                    }
                    // The style is restored so that greying out entry 2 does not carry over to
                    // later rows.
                    screen.setStyle(keyCode);
                }
                else {
                    if (block != 5) {
                        if (block == 1) {
                            // Block 1 is drawn 30 pixels higher and block 8 5 pixels lower.
                            n10 -= 30;
                        }
                        if (block == 8) {
                            n10 += 5;
                        }
                        if (block == 8) {
                            final Sprite sprite6 = sprites[30];
                            final Graphics graphics6 = screenGraphics;
                            byte b15;
                            if (cursor == index) {
                                b15 = 19;
                            }
                            else {
                                b15 = 18;
                            }
                            sprite6.drawAnchored(graphics6, b15, 200, n10 + 7, 0, 0, 0, 3);
                        }
                        else {
                            final Sprite sprite7 = sprites[30];
                            final Graphics graphics7 = screenGraphics;
                            byte b16;
                            if (cursor == index) {
                                b16 = 19;
                            }
                            else {
                                b16 = 18;
                            }
                            sprite7.drawAnchored(graphics7, b16, 200, n10 + 12, 0, 0, 0, 3);
                        }
                        if (block == 8) {
                            screen.drawString(screenGraphics, string2, 200, n10 + 6, 3);
                        }
                        else {
                            screen.drawString(screenGraphics, string2, 200, n10 + 6 + 5, 3);
                        }
                    }
                    else {
                        final Sprite sprite8 = sprites[30];
                        final Graphics graphics10 = screenGraphics;
                        byte b19;
                        if (cursor == index) {
                            b19 = 21;
                        }
                        else {
                            b19 = 20;
                        }
                        sprite8.drawAnchored(graphics10, b19, 200, n10, 0, 0, 0, 3);
                        if (cursor == index) {
                            // In block 5 the selected row also gets a marker at its left.
                            sprites[26].drawAnchored(screenGraphics, 18, 115, n10, 0, 0, 0, 3);
                        }
                        screen.drawString(screenGraphics, string2, 200, n10 - 2, 3);
                    }
                    if (MenuOptions.isEntry46Shown() && activeTileMap[block][index] == 46) {
                        cursorRegion[0] = n10 + 6;
                        if (cursor == index) {
                            cursorRegion[2] = 1;
                        }
                        else {
                            cursorRegion[2] = 0;
                        }
                    }
                }
                size++;
                // The main menus stop after one page of drawn rows.
                if ((block == 0 || block == 3) && size >= pageSize) {
                    break;
                }
                if (isGameOver) {
                    size %= pageSize;
                }
                if (block != 5) {
                    if (activeTileMap[block][index] == 24) {
                        if (screenId == 14) {
                            if (isTouchIn(124, n10 - 37, 152, 42) && cursor != index) {
                                cursor = index;
                                needsRedraw = true;
                            }
                            if (isTapIn(124, n10 - 37, 152, 42)) {
                                setKeyState(32);
                            }
                        }
                        else {
                            if (isTouchIn(124, n10 - 27, 152, 42) && cursor != index) {
                                cursor = index;
                                needsRedraw = true;
                            }
                            if (isTapIn(124, n10 - 27, 152, 42)) {
                                setKeyState(32);
                            }
                        }
                    }
                    else if (activeTileMap[block][index] == 135) {
                        if (isTouchIn(124, n10 - 17, 152, 42) && cursor != index) {
                            cursor = index;
                            needsRedraw = true;
                        }
                        if (isTapIn(124, n10 - 17, 152, 42)) {
                            setKeyState(32);
                        }
                    }
                    else if (block == 4) {
                        if (isTouchIn(124, n4 + 38 * index - 32, 152, 42) && cursor != index) {
                            if (index != 2 || currentStage >= 2 || block != 4) {
                                cursor = index;
                            }
                            needsRedraw = true;
                        }
                        if (isTapIn(124, n4 + 38 * index - 32, 152, 42) && (index != 2 || currentStage >= 2 || block != 4)) {
                            sprites[30].drawAnchored(screenGraphics, 18, 200, n4 + index * 38 + 6 - 15, 0, 0, 0, 3);
                            sprites[30].drawAnchored(screenGraphics, 18, 200, n4 + index * 38 + 6 - 15, 0, 0, 0, 3);
                            sprites[30].drawAnchored(screenGraphics, 19, 200, n4 + index * 38 + 6 - 15, 0, 0, 0, 3);
                            sprites[30].drawAnchored(screenGraphics, 19, 200, n4 + index * 38 + 6 - 15, 0, 0, 0, 3);
                            sprites[30].drawAnchored(screenGraphics, 18, 200, n4 + index * 38 + 6 - 15, 0, 0, 0, 3);
                            sprites[30].drawAnchored(screenGraphics, 18, 200, n4 + index * 38 + 6 - 15, 0, 0, 0, 3);
                            setKeyState(32);
                        }
                    }
                    else {
                        if (isTouchIn(124, n10 - 7, 152, 32) && cursor != index) {
                            cursor = index;
                            needsRedraw = true;
                        }
                        if (isTapIn(124, n10 - 7, 152, 32)) {
                            if (block == 8) {
                                sprites[30].drawAnchored(screenGraphics, 18, 200, n10 + 7, 0, 0, 0, 3);
                                sprites[30].drawAnchored(screenGraphics, 18, 200, n10 + 7, 0, 0, 0, 3);
                                sprites[30].drawAnchored(screenGraphics, 19, 200, n10 + 7, 0, 0, 0, 3);
                                sprites[30].drawAnchored(screenGraphics, 19, 200, n10 + 7, 0, 0, 0, 3);
                                sprites[30].drawAnchored(screenGraphics, 18, 200, n10 + 7, 0, 0, 0, 3);
                                sprites[30].drawAnchored(screenGraphics, 18, 200, n10 + 7, 0, 0, 0, 3);
                            }
                            else {
                                sprites[30].drawAnchored(screenGraphics, 18, 200, n10 + 12, 0, 0, 0, 3);
                                sprites[30].drawAnchored(screenGraphics, 18, 200, n10 + 12, 0, 0, 0, 3);
                                sprites[30].drawAnchored(screenGraphics, 19, 200, n10 + 12, 0, 0, 0, 3);
                                sprites[30].drawAnchored(screenGraphics, 19, 200, n10 + 12, 0, 0, 0, 3);
                                sprites[30].drawAnchored(screenGraphics, 18, 200, n10 + 12, 0, 0, 0, 3);
                                sprites[30].drawAnchored(screenGraphics, 18, 200, n10 + 12, 0, 0, 0, 3);
                            }
                            setKeyState(32);
                            movedUp = false;
                        }
                    }
                }
                else {
                    // Block 5 hit boxes follow the index at a 43-pixel pitch, not the drawn y.
                    if (isTouchIn(124, n4 + 43 * index - 27, 152, 42) && cursor != index) {
                        cursor = index;
                        needsRedraw = true;
                    }
                    if (isTapIn(124, n4 + 43 * index - 27, 152, 42)) {
                        sprites[30].drawAnchored(screenGraphics, 20, 200, n10, 0, 0, 0, 3);
                        sprites[30].drawAnchored(screenGraphics, 20, 200, n10, 0, 0, 0, 3);
                        sprites[30].drawAnchored(screenGraphics, 21, 200, n10, 0, 0, 0, 3);
                        sprites[30].drawAnchored(screenGraphics, 21, 200, n10, 0, 0, 0, 3);
                        sprites[30].drawAnchored(screenGraphics, 20, 200, n10, 0, 0, 0, 3);
                        sprites[30].drawAnchored(screenGraphics, 20, 200, n10, 0, 0, 0, 3);
                        setKeyState(32);
                    }
                }
            }
        }
        if (block == 0 || block == 3 || block == 6 || block == 7) {
            if (isTouchIn(124, n4 + 33 * (pageSize - 1) - 7, 152, 32) && cursor != 4 && scrollOffset == 0) {
                cursor = pageSize - 1;
                needsRedraw = true;
            }
            if (isTapIn(124, n4 + 33 * (pageSize - 1) - 7, 152, 32)) {
                sprites[30].drawAnchored(screenGraphics, 18, 200, n4 + 33 * (pageSize - 1) + 12, 0, 0, 0, 3);
                sprites[30].drawAnchored(screenGraphics, 18, 200, n4 + 33 * (pageSize - 1) + 12, 0, 0, 0, 3);
                sprites[30].drawAnchored(screenGraphics, 19, 200, n4 + 33 * (pageSize - 1) + 12, 0, 0, 0, 3);
                sprites[30].drawAnchored(screenGraphics, 19, 200, n4 + 33 * (pageSize - 1) + 12, 0, 0, 0, 3);
                sprites[30].drawAnchored(screenGraphics, 18, 200, n4 + 33 * (pageSize - 1) + 12, 0, 0, 0, 3);
                sprites[30].drawAnchored(screenGraphics, 18, 200, n4 + 33 * (pageSize - 1) + 12, 0, 0, 0, 3);
                setKeyState(32);
            }
        }
        // Blocks 1, 2, 4 and 8 show string 18 in the dialog line. Other blocks pass null.
        drawDialog((block == 1 || block == 2 || block == 8 || block == 4) ? getString(0, 18) : null, null);
    }

}
