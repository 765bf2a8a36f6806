import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Resource and page-stream readers, record-store helpers and the drawing and clipping routines
// that map game coordinates onto the rotated screen.
final class GameCanvas extends Canvas implements Callback, Assets, Runnable {
    private static Game game;
    private static int[] intData;
    private static short[] shortData;
    private static int stateX;
    private static int stateY;
    private static int stateZ;
    private static boolean stateFlag;
    private static int auxValue;
    private static String currentText;
    public static boolean enabledFlag;
    private static String[] strings;
    private static String[][] stringTable;
    private static byte[][] byteTable;
    private static byte[][][] byteTables;
    private static short[] shortTable;
    private static final boolean[] flags;
    private static Graphics activeGraphics = null;
    static int screenWidth = 240;

    // --- Buffered resource archive / paged stream reader ---
    private static String currentResource;
    private static InputStream resourceStream;
    private static int loadMode;
    private static byte[] memoryData;
    private static int memoryOffset;
    private static int bytesRead;
    private static short totalSize;
    private static int[] pageOffsets;
    private static short pageTotal;
    private static short[] pageStarts;
    private static int pageIndex;
    static int currentByte;
    private static boolean pendingRead;
    private static byte[] skipBuffer;
    private static byte[][] resourceData;

    private static int readCount = 0;

    // --- Record store access ---
    private static RecordStore recordStore;

    // --- Fill pattern buffer ---
    private static int fillColor;
    private static int[] fillBuffer;

    /**
     * Reads entryCount + 1 offsets so each entry's size is the next offset minus its own. With
     * pageStarts {0, 40} and totalSize 100, page 0 reads 41 offsets and page 1 reads 61.
     */
    private static void loadPageOffsets() {
        int entryCount;
        if (pageIndex == pageTotal - 1) {
            entryCount = totalSize - pageStarts[pageIndex];
        } else {
            entryCount = pageStarts[pageIndex + 1] - pageStarts[pageIndex];
        }
        pageOffsets = new int[entryCount + 1];
        for (int i = 0; i < entryCount + 1; i++) {
            pageOffsets[i] = readInt();
        }
    }

    /**
     * The header holds the entry total, the page count and each page's first entry index, all as
     * little-endian u16 values, followed by page 0's offset table. The same name keeps the open
     * stream and its position.
     */
    static final void openResource(String resource) {
        loadMode = 1;

        if (currentResource == null || resource == null || resource.compareTo(currentResource) != 0) {
            releaseStream();
            currentResource = resource;
            memoryData = null;
            memoryOffset = 0;
            resourceStream = openStream(currentResource);

            // bytesRead was zeroed by releaseStream, so header bytes are counted too. Entry
            // offsets are therefore positions from the start of the file.
            totalSize = (short) readUnsignedShort();
            pageTotal = (short) readUnsignedShort();
            pageStarts = new short[pageTotal];
            for (int i = 0; i < pageTotal; i++) {
                pageStarts[i] = (short) readUnsignedShort();
            }

            pageIndex = 0;
            loadPageOffsets();
        }
    }

    /**
     * Mode 3 reads memoryData from memoryOffset and ignores the name. Mode 2 yields no stream.
     */
    private static InputStream openStream(String resource) {
        InputStream input = null;

        if (loadMode == 3) {
            input = new ByteArrayInputStream(memoryData, memoryOffset, memoryData.length - memoryOffset);
        } else if (loadMode == 2) {
            input = null;
        } else if (loadMode == 1) {
            input = "".getClass().getResourceAsStream(resource);
        }

        return input;
    }

    private static void releaseStream() {
        closeStream();

        if (loadMode == 3) {
            memoryData = null;
        }

        System.gc();
    }

    private static final void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = null;
        }
        bytesRead = 0;
    }

    /**
     * Finds the page holding the entry, reopens it if needed, and positions the stream at the
     * entry. Page 0 is the base file and page n is the file "<name>.n". It returns the entry's
     * size minus the one byte it has already placed in currentByte. With pageStarts {0, 40, 80}
     * and index 55, this picks page 1 and local entry 15.
     */
    private static int seekPage(int index) {
        int page;
        // Scans down for the last page whose start is not above the index. The index must be at
        // least pageStarts[0] and below totalSize.
        for (page = pageTotal - 1; page >= 0 && pageStarts[page] > index; page--) {
        }

        if (pageIndex != page) {
            pageIndex = page;
            releaseStream();

            if (pageIndex == 0) {
                // currentResource is cleared so the name check in openResource fails and page 0's
                // header and offset table are read again.
                String name = currentResource;
                currentResource = null;
                openResource(name);
            } else {
                resourceStream = openStream(new StringBuffer().append(currentResource).append(".").append(pageIndex).toString());
                loadPageOffsets();
            }
        } else if (resourceStream == null) {
            if (pageIndex == 0) {
                String name = currentResource;
                currentResource = null;
                openResource(name);
            } else {
                resourceStream = openStream(new StringBuffer().append(currentResource).append(".").append(pageIndex).toString());
            }
        }

        int localIndex = index - pageStarts[pageIndex];

        int entryOffset = pageOffsets[localIndex];
        int entrySize = pageOffsets[localIndex + 1] - pageOffsets[localIndex];

        int bytesToSkip = entryOffset;
        // The stream only reads forward. With bytesRead 120 and a target of 150, it skips 30. With
        // a target of 100, it reopens the same file and skips 100 from the start.
        if (bytesRead != bytesToSkip) {
            if (bytesRead > bytesToSkip) {
                closeStream();

                if (pageIndex == 0) {
                    resourceStream = openStream(currentResource);
                } else {
                    resourceStream = openStream(new StringBuffer().append(currentResource).append(".").append(pageIndex).toString());
                }
            } else {
                bytesToSkip -= bytesRead;
            }

            skipBytes(bytesToSkip);
        }

        pendingRead = false;

        // The first byte of a non-empty entry is read ahead into currentByte, so a 10-byte entry
        // leaves 9 bytes for the caller. An empty entry returns 0 and leaves currentByte
        // unchanged.
        if (entrySize > 0) {
            currentByte = readUnsignedByte() & 255;
            entrySize--;
        }

        return entrySize;
    }

    /**
     * The returned array excludes the entry's first byte, which seekPage stored in currentByte.
     */
    static final byte[] readEntry(int index) {
        int length = seekPage(index);
        byte[] buffer = new byte[length];
        readFully(buffer, 0, buffer.length);
        return buffer;
    }

    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }

        // In mode 3 the stream can skip, so bytesRead is advanced up front. Other modes read
        // through a 256-byte scratch buffer, and readFully counts those bytes, so skipping 600
        // takes reads of 256, 256 and 88.
        if (loadMode == 3) {
            bytesRead += count;
            try {
                while (count > 0) {
                    count = (int) (count - resourceStream.skip(count));
                }
            } catch (Exception e) {
            }
            return;
        }

        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }

        while (count > 256) {
            readFully(skipBuffer, 0, 256);
            count -= 256;
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    /**
     * It counts a byte even at end of stream, where it returns -1. A thrown exception yields 0.
     */
    private static int readUnsignedByte() {
        int value = 0;
        try {
            value = resourceStream.read();
        } catch (Exception e) {
        }
        bytesRead++;
        return value;
    }

    /**
     * Little-endian, so the bytes 0x34, 0x12 give 0x1234.
     */
    private static int readUnsignedShort() {
        return (readUnsignedByte() & 255) | ((readUnsignedByte() & 255) << 8);
    }

    private static int readInt() {
        return (readUnsignedByte() & 255)
                | ((readUnsignedByte() & 255) << 8)
                | ((readUnsignedByte() & 255) << 16)
                | ((readUnsignedByte() & 255) << 24);
    }

    // Always fills the buffer from its start; the offset argument is not used.
    private static int readFully(byte[] buffer, int offset, int length) {
        int remaining = length;
        int pos = 0;
        try {
            while (remaining > 0) {
                int read = resourceStream.read(buffer, pos, remaining);
                remaining -= read;
                pos += read;
            }
        } catch (Exception e) {
        }
        // The full length is counted even if a read failed part way.
        bytesRead += length;
        return length;
    }

    static String readText(int id) {
        if (id >= resourceData.length) {
            return "";
        }
        try {
            return new String(resourceData[id], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static final int clipTop(Graphics g) {
        return g.getClipY();
    }

    /**
     * Converts the device clip into the game-side left edge. With displayWidth 240, a clip at x 40
     * and width 100 gives 100.
     */
    static final int clipLeft(Graphics g) {
        return TextRenderer.displayWidth - g.getClipX() - g.getClipWidth();
    }

    static final int clipHeight(Graphics g) {
        return g.getClipHeight();
    }

    static final int clipWidth(Graphics g) {
        return g.getClipWidth();
    }

    /**
     * This is the inverse of clipLeft and clipTop. Game top maps to device y, and game left maps
     * to device x counted from the right edge.
     */
    static final void setMirroredClip(Graphics g, int top, int left, int height, int width) {
        g.setClip(TextRenderer.displayWidth - left - width, top, width, height);
    }

    /**
     * A game point (x, y) lands at device (displayWidth - y - 1, x). With width 240, y 0 maps to
     * device column 239.
     */
    static final void drawMirroredLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(TextRenderer.displayWidth - y1 - 1, x1, TextRenderer.displayWidth - y2 - 1, x2);
    }

    /**
     * Covers device columns displayWidth - y - h up to displayWidth - y. With y 0 and h 10, that
     * is 230 to 239.
     */
    static final void fillMirroredRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(TextRenderer.displayWidth - y - h, x, h, w);
    }

    static final void drawMirroredRect(Graphics g, int x, int y, int w, int h) {
        g.drawRect(screenWidth - y - h, x, h, w);
    }

    static final void fillMirroredArc(Graphics g, int x, int y, int w, int h, int startAngle, int arcAngle) {
        // The start angle is shifted by 90 degrees to match the quarter turn of the coordinates.
        g.fillArc(TextRenderer.displayWidth - y - h, x, h, w, startAngle - 90, arcAngle);
    }

    static final void drawMirroredArc(Graphics g, int x, int y, int w, int h, int startAngle, int arcAngle) {
        g.drawArc(TextRenderer.displayWidth - y - h, x, h, w, startAngle - 90, arcAngle);
    }

    private static void drawScaledImage(Graphics g, Image image, int x, int y, int style, boolean flipped) {
        try {
            int imgW = image.getWidth();
            int imgH = image.getHeight();
            drawRegionMirrored(image, 0, 0, imgW, imgH, 0, 200, y, 3, true);
        } catch (Exception e) {
        }
    }

    private static final void drawRegionMirrored(
            Image image,
            int srcX,
            int srcY,
            int srcWidth,
            int srcHeight,
            int transform,
            int x,
            int y,
            int anchor,
            boolean screenRelative
    ) {
        // Turn the anchor a quarter turn to match the rotated screen.
        int drawAnchor = 0;
        // For example, LEFT|TOP (20) becomes TOP|RIGHT (24). BASELINE has no counterpart and is
        // dropped.
        if ((anchor & 4) != 0) {
            drawAnchor = 16;
        }
        if ((anchor & 8) != 0) {
            drawAnchor |= 0x20;
        }
        if ((anchor & 0x10) != 0) {
            drawAnchor |= 8;
        }
        if ((anchor & 0x20) != 0) {
            drawAnchor |= 4;
        }
        if ((anchor & 1) != 0) {
            drawAnchor |= 2;
        }
        if ((anchor & 2) != 0) {
            drawAnchor |= 1;
        }
        // Same for the sprite transform.
        if (transform == 0) {
            // In Sprite terms, each of these adds a 90 degree clockwise turn: NONE becomes ROT90,
            // ROT90 becomes ROT180, ROT180 becomes ROT270, ROT270 becomes NONE, and MIRROR becomes
            // MIRROR_ROT90. Values 1, 4 and 7 pass through unchanged.
            transform = 5;
        } else if (transform == 5) {
            transform = 3;
        } else if (transform == 3) {
            transform = 6;
        } else if (transform == 6) {
            transform = 0;
        } else if (transform == 2) {
            transform = 7;
        }
        int destX = TextRenderer.displayWidth - y;
        int destY = x;
        // Clamps the source rectangle to the image. With a 50-wide image, srcX -5 and width 20
        // become srcX 0 and width 15. A rectangle left empty draws nothing.
        if (srcX < 0) {
            srcWidth += srcX;
            srcX = 0;
        }
        if (srcX + srcWidth >= image.getWidth()) {
            srcWidth += image.getWidth() - (srcX + srcWidth);
        }
        if (srcY < 0) {
            srcHeight += srcY;
            srcY = 0;
        }
        if (srcY + srcHeight >= image.getHeight()) {
            srcHeight += image.getHeight() - (srcY + srcHeight);
        }
        if (srcHeight > 0 && srcWidth > 0) {
            try {
                // Draws through activeGraphics, which must already be set. Failures are swallowed.
                activeGraphics.drawRegion(
                        image,
                        srcX,
                        srcY,
                        srcWidth,
                        srcHeight,
                        transform,
                        destX,
                        destY,
                        drawAnchor
                );
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    static final void fillMirroredTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(
                TextRenderer.displayWidth - y1,
                x1,
                TextRenderer.displayWidth - y2,
                x2,
                TextRenderer.displayWidth - y3,
                x3
        );
    }

    static final void drawMirrored(Graphics g, int[] rgb, int offset, int scanLength,
                                    int x, int y, int width, int height,
                                    boolean processAlpha, boolean prescaleAlpha,
                                    int transform, int rotation, boolean screenRelative) {
        // Turns the position a quarter turn as the other mirrored routines do. The transform turns
        // with it: 0 becomes 4, 4 becomes 3, and 5 becomes 2.
        if (screenRelative) {
            int extent = height;

            if ((transform & 4) != 0) {
                extent = width;
                transform &= ~4;
                if ((transform & 2) != 0) {
                    transform &= ~2;
                } else {
                    transform |= 2;
                }
                if ((transform & 1) != 0) {
                    transform &= ~1;
                } else {
                    transform |= 1;
                }
            } else {
                transform |= 4;
            }

            int oldX = x;
            x = TextRenderer.displayWidth - y - extent;
            y = oldX;
        }

        if (transform != 0) {
            int savedWidth = 0;
            // Bit 4 swaps the axes. A 16x8 block with scan length 16 is drawn 8 wide and 16 high
            // with scan length 8.
            if ((transform & 4) != 0) {
                savedWidth = width;
                width = height;
                height = scanLength;
                scanLength = width;
            }
            rgb = TextRenderer.transformRgb(rgb, width, height, transform, null);
            if ((transform & 4) != 0) {
                height = savedWidth;
            }
        }

        // Drawing at origin plus x with the translation cleared puts pixels where (x, y) would
        // fall under the current translation, which is then restored.
        int originX = g.getTranslateX();
        int originY = g.getTranslateY();
        g.translate(-originX, -originY);
        g.drawRGB(rgb, offset, scanLength, x + originX, y + originY, width, height, processAlpha);
        g.translate(originX, originY);
    }

    public static final void getRgbData(Image image, int[] rgb, int offset, int scanLength,
                                         int x, int y, int width, int height) {
        image.getRGB(rgb, offset, scanLength, x, y, width, height);
    }

    private static int writeByte(byte[] buffer, int offset, byte value) {
        buffer[offset++] = value;
        return offset;
    }

    /**
     * In the header byte, the high nibble is the format, the low 3 bits are the type, and bit 3
     * selects a u16 count over a u8 count. For example, 0x1A is format 1, type 2, with a u16
     * count: that many little-endian shorts widened to int. Any failure returns null for this
     * level.
     */
    private static Object readObject(InputStream input) {
        Object value = null;
        try {
            int header = readStreamByte(input);
            int format = header >> 4;
            int type = header & 7;
            int count = (header & 8) != 0 ? readStreamShort(input) : readStreamByte(input);

            switch (type) {
                case 0: {
                    byte[] arr = new byte[count];
                    for (int i = 0; i < count; i++) {
                        arr[i] = (byte) readStreamByte(input);
                    }
                    value = arr;
                    break;
                }
                case 1: {
                    short[] arr = new short[count];
                    if (format == 0) {
                        for (int i = 0; i < count; i++) {
                            // Format 0 stores signed bytes, which are sign-extended into the wider
                            // element.
                            arr[i] = (byte) readStreamByte(input);
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            arr[i] = (short) readStreamShort(input);
                        }
                    }
                    value = arr;
                    break;
                }
                case 2: {
                    int[] arr = new int[count];
                    if (format == 0) {
                        for (int i = 0; i < count; i++) {
                            arr[i] = (byte) readStreamByte(input);
                        }
                    } else if (format == 1) {
                        for (int i = 0; i < count; i++) {
                            arr[i] = (short) readStreamShort(input);
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            arr[i] = (int) ((readStreamByte(input) & 255)
                                    | ((readStreamByte(input) & 255) << 8)
                                    | ((readStreamByte(input) & 255) << 16)
                                    | ((readStreamByte(input) & 255) << 24));
                        }
                    }
                    value = arr;
                    break;
                }
                default: {
                    Object[] arr;
                    // Types 3 to 7 build nested arrays whose element kind is type & 3: 0 is byte,
                    // 1 is short, and anything else is int. Format 2 gives 2-D arrays and any
                    // other format gives 3-D, each element read recursively.
                    switch (type & 3) {
                        case 0:
                            if (format == 2) {
                                byte[][] typed = new byte[count][];
                                arr = typed;
                            } else {
                                byte[][][] typed = new byte[count][][];
                                arr = typed;
                            }
                            break;
                        case 1:
                            if (format == 2) {
                                short[][] typed = new short[count][];
                                arr = typed;
                            } else {
                                short[][][] typed = new short[count][][];
                                arr = typed;
                            }
                            break;
                        default:
                            if (format == 2) {
                                int[][] typed = new int[count][];
                                arr = typed;
                            } else {
                                int[][][] typed = new int[count][][];
                                arr = typed;
                            }
                            break;
                    }
                    for (int i = 0; i < count; i++) {
                        arr[i] = readObject(input);
                    }
                    value = arr;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return value;
    }

    private static int readStreamByte(InputStream input) throws IOException {
        // Unlike readUnsignedByte, only bytes actually returned are counted.
        int value = input.read();
        if (value >= 0) {
            readCount++;
        }
        return value;
    }

    private static int readStreamShort(InputStream input) throws IOException {
        return (readStreamByte(input) & 255) | ((readStreamByte(input) & 255) << 8);
    }

    private static void closeRecord() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        recordStore = null;
    }

    private static void openRecord(String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    /**
     * Only record 1 is used. The store is created if absent and closed after each call. An empty
     * store or a store error gives null.
     */
    private static byte[] readRecord(String name) {
        byte[] data = null;
        try {
            openRecord(name);
            if (recordStore.getNumRecords() <= 0) {
                data = null;
            } else {
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            data = null;
        }
        closeRecord();
        return data;
    }

    /**
     * Replaces record 1 when any record exists, and otherwise adds the first one. Errors are
     * ignored.
     */
    private static void writeRecord(String name, byte[] data, int offset, int length) {
        try {
            openRecord(name);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, length);
            } else {
                recordStore.addRecord(data, 0, length);
            }
        } catch (RecordStoreException e) {
        }
        closeRecord();
    }

    public static void setFillColor(int color) {
        // The 256-entry buffer is one 16x16 tile for fillPatternRect and is refilled only when the
        // colour changes. The colour's alpha byte is used as is, because drawing processes alpha,
        // so 0x00RRGGBB draws nothing visible.
        if (color != fillColor || fillBuffer == null) {
            fillColor = color;
            if (fillBuffer == null) {
                fillBuffer = new int[256];
            }
            int i = 256;
            while (i > 0) {
                fillBuffer[--i] = color;
            }
        }
    }

    /**
     * The fill colour must be set first. Here x and width run along the game axis that maps to
     * device y, and y and height along the one that maps to device x.
     */
    public static void fillPatternRect(Graphics g, int x, int y, int width, int height) {
        int clipY = g.getClipY();
        int clipX = clipLeft(g);
        int clipH = g.getClipHeight();
        int clipW = g.getClipWidth();

        int startY = x > clipY ? x : clipY;
        int startX = y > clipX ? y : clipX;

        int endY = x + width < clipY + clipH ? x + width : clipY + clipH;
        int endX = y + height < clipX + clipW ? y + height : clipX + clipW;

        int finalH = endY - startY;
        int finalW = endX - startX;

        if (finalH > 0 && finalW > 0) {
            // Clipping to the intersection trims tiles that overrun the edge. The caller's clip is
            // restored afterwards.
            setMirroredClip(g, startY, startX, finalH, finalW);

            int flippedY = TextRenderer.displayWidth - startX - finalW;

            // Areas below 256 pixels fit in the buffer in one call, so a 10x20 area uses 200
            // entries with scan length 10.
            if (finalW * finalH < 256) {
                drawMirrored(g, fillBuffer, 0, finalW, flippedY, startY, finalW, finalH, true, true, 0, -1, false);
            } else {
                // Cover the area with 16x16 tiles of the fill buffer.
                for (int deviceX = flippedY; deviceX < flippedY + finalW; deviceX += 16) {
                    for (int deviceY = startY; deviceY < startY + finalH; deviceY += 16) {
                        drawMirrored(g, fillBuffer, 0, 16, deviceX, deviceY, 16, 16, true, true, 0, -1, false);
                    }
                }
            }

            setMirroredClip(g, clipY, clipX, clipH, clipW);
        }
    }

    /**
     * Channels step in 16.16 fixed point. Directions 4 and 8 step along x, and 16 and 32 along y.
     * Directions 4 and 16 place color1 at the far end. Any other direction draws nothing.
     */
    public static void fillGradientRect(Graphics g, int x, int y, int width, int height, int color1, int color2, int direction) {
        int r1 = (color1 >> 16) & 255;
        int g1 = (color1 >> 8) & 255;
        int b1 = color1 & 255;

        int r2 = (color2 >> 16) & 255;
        int g2 = (color2 >> 8) & 255;
        int b2 = color2 & 255;

        int dr = r2 - r1;
        int dg = g2 - g1;
        int db = b2 - b1;

        int endX = x + width - 1;
        int endY = y + height - 1;

        int fr = r1 << 16;
        int fg = g1 << 16;
        int fb = b1 << 16;

        if (direction == 4) {
            // The span must be at least 2, since steps is one less. With red going from 0 to 255
            // over 6 columns, steps is 5 and the columns get 0, 51, 102, 153, 204 and 255.
            int steps = endX - x;
            int stepR = (dr << 16) / steps;
            int stepG = (dg << 16) / steps;
            int stepB = (db << 16) / steps;

            for (int i = endX; i >= x; i--) {
                int cr = fr >> 16;
                int cg = fg >> 16;
                int cb = fb >> 16;
                g.setColor((cr << 16) | (cg << 8) | cb);
                drawMirroredLine(g, i, y, i, endY);
                fr += stepR;
                fg += stepG;
                fb += stepB;
            }
        } else if (direction == 8) {
            int steps = endX - x;
            int stepR = (dr << 16) / steps;
            int stepG = (dg << 16) / steps;
            int stepB = (db << 16) / steps;

            for (int i = x; i <= endX; i++) {
                int cr = fr >> 16;
                int cg = fg >> 16;
                int cb = fb >> 16;
                g.setColor((cr << 16) | (cg << 8) | cb);
                drawMirroredLine(g, i, y, i, endY);
                fr += stepR;
                fg += stepG;
                fb += stepB;
            }
        } else if (direction == 16) {
            int steps = endY - y;
            int stepR = (dr << 16) / steps;
            int stepG = (dg << 16) / steps;
            int stepB = (db << 16) / steps;

            for (int i = endY; i >= y; i--) {
                int cr = fr >> 16;
                int cg = fg >> 16;
                int cb = fb >> 16;
                g.setColor((cr << 16) | (cg << 8) | cb);
                drawMirroredLine(g, x, i, endX, i);
                fr += stepR;
                fg += stepG;
                fb += stepB;
            }
        } else if (direction == 32) {
            int steps = endY - y;
            int stepR = (dr << 16) / steps;
            int stepG = (dg << 16) / steps;
            int stepB = (db << 16) / steps;

            for (int i = y; i <= endY; i++) {
                int cr = fr >> 16;
                int cg = fg >> 16;
                int cb = fb >> 16;
                g.setColor((cr << 16) | (cg << 8) | cb);
                drawMirroredLine(g, x, i, endX, i);
                fr += stepR;
                fg += stepG;
                fb += stepB;
            }
        }
    }

    public final void addCommand(Command command) {
        super.addCommand(command);
    }
}
