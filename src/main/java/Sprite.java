/*
 * Parses a packed sprite entry into module, frame and animation tables, keeps the PNG atlas
 * undecoded until the first draw, and recolours it per palette into cached images. Every drawing
 * path (frames, modules, animation steps, text) ends in drawModuleAt, which picks the atlas for
 * the current palette and turns the module onto the device. The text methods share the palette
 * field: a \digit escape changes it partway through a line, and each public text call restores it
 * afterwards. load must run before any draw; until then the tables are empty and every draw does
 * nothing.
 */
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite set, bitmap font and text renderer. Modules are rectangles of one PNG atlas, frames are
 * lists of modules, animations are lists of frames. All positions are game coordinates (400x240
 * landscape); every draw is turned a quarter onto the 240x400 portrait device Graphics, the same way
 * as GameCanvas.fillMirroredRect: game (x, y) lands at device (displayWidth - y - 1, x).
 *
 * Payload read by load (little-endian, after the entry's lead byte):
 * u8 version; u16 nModules, {u16 x, y, w, h}; u16 nFrames, {u8 nParts, {u16 module, s16 dx, s16 dy,
 * u8 flip}}; u16 nAnims, {u8 nSteps, {u16 frame, u8 ticks, s16 dx, s16 dy}}; u8 nPalettes,
 * {u32 ARGB, 0 = original colours}; u32 pngLen, PNG atlas.
 */
final class Sprite {

    /** Device width used by the quarter turn. */
    static int displayWidth = 240;
    /** When either is >= 0, drawString draws only s[rangeStart, rangeEnd). */
    static int rangeStart = -1, rangeEnd = -1;
    /** Widest line of the last measureString. */
    static int lastTextWidth;

    /** Device transforms for part flips 0..3 (bit 1 = mirror x, bit 2 = mirror y). */
    private static final int[] TURN = {
            javax.microedition.lcdui.game.Sprite.TRANS_ROT90,
            javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90,
            javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270,
            javax.microedition.lcdui.game.Sprite.TRANS_ROT270
    };

    /** Shared cache slots 0..5: sprite -> its recoloured atlases (Image[] by palette). */
    private static Hashtable[] caches = new Hashtable[6];

    /** Extra pixels between characters. */
    int charSpacing;

    private int[] modules = new int[0];      // x, y, w, h per module
    private int[][] frames = new int[0][];   // module, dx, dy, flip per part
    private int[] frameRects = new int[0];   // x, y, w, h per frame, relative to its origin
    private int[][] anims = new int[0][];    // frame, ticks, dx, dy per step
    /**
     * Starts as one zero entry, so palette 0 always draws the plain atlas, even before load.
     */
    private int[] palettes = {0};
    /**
     * Current palette index; setPalette ignores negatives, and image falls back to the plain atlas
     * for values past the table.
     */
    private int palette;
    /**
     * Tallest module height, set in load; the text methods use it as the line height.
     */
    private int glyphHeight;
    private short[] charMap;
    /**
     * -1 keeps recoloured atlases in this sprite's own tinted array instead of a shared cache
     * table.
     */
    private int cacheSlot = -1;

    /**
     * The whole entry buffer; the PNG is cut out of it from pngOffset for pngLength bytes when the
     * atlas is first needed.
     */
    private byte[] data;
    private int pngOffset, pngLength;
    private Image atlas;
    private Image[] tinted;

    Sprite() {
    }

    // ---------------------------------------------------------------- cache slots

    static void configureCache(int slot, int capacity) {
        // Replaces any earlier table in the slot, so sprites lose the recoloured atlases stored
        // there and rebuild them on their next draw.
        caches[slot] = new Hashtable(capacity);
    }

    /** Frees cache slot {@code slot} (not audio). Recoloured atlases are rebuilt when next drawn. */
    static void freeCache(int slot) {
        caches[slot] = null;
    }

    /**
     * Read on each tints call; once the slot has a table, atlases already in the sprite's tinted
     * array are no longer used.
     */
    void setCacheSlot(int slot) {
        cacheSlot = slot;
    }

    // ---------------------------------------------------------------- loading

    void load(byte[] bytes, int offset) {
        // An offset past the end leaves the previous tables in place, so the sprite keeps drawing
        // what it had.
        if (offset >= bytes.length) {
            return;
        }
        // Skips the version byte at offset; nModules follows it.
        int p = offset + 1; // version
        int count = u16(bytes, p);
        p += 2;
        modules = new int[count * 4];
        glyphHeight = 0;
        for (int i = 0; i < count * 4; i++, p += 2) {
            modules[i] = u16(bytes, p);
            // Index (i & 3) == 3 is each module's h, so glyphHeight ends as the tallest module
            // height.
            if ((i & 3) == 3 && modules[i] > glyphHeight) {
                glyphHeight = modules[i];
            }
        }
        count = u16(bytes, p);
        p += 2;
        frames = new int[count][];
        frameRects = new int[count * 4];
        for (int f = 0; f < count; f++) {
            int parts = bytes[p++] & 0xFF;
            int[] fr = frames[f] = new int[parts * 4];
            int left = 0, top = 0, right = 0, bottom = 0;
            boolean any = false;
            // Each part record is 7 bytes: u16 module, s16 dx, s16 dy, u8 flip.
            for (int k = 0; k < parts * 4; k += 4, p += 7) {
                fr[k] = u16(bytes, p);
                // The cast to short sign-extends the offset, so bytes FE FF give -2.
                fr[k + 1] = (short) u16(bytes, p + 2);
                fr[k + 2] = (short) u16(bytes, p + 4);
                // Only the two flip bits are kept, matching the four TURN entries.
                fr[k + 3] = bytes[p + 6] & 3;
                int m = fr[k] * 4;
                // Parts that name a module past the table are left out of the bounds, and
                // paintFrame skips them when drawing.
                if (m < modules.length) {
                    int x2 = fr[k + 1] + modules[m + 2];
                    int y2 = fr[k + 2] + modules[m + 3];
                    // The first valid part seeds the box and later parts widen it. Example: parts
                    // at (0, 0) 10x10 and (-4, 2) 6x12 give left -4, top 0, right 10, bottom 14,
                    // stored as (-4, 0, 14, 14).
                    left = any ? Math.min(left, fr[k + 1]) : fr[k + 1];
                    top = any ? Math.min(top, fr[k + 2]) : fr[k + 2];
                    right = any ? Math.max(right, x2) : x2;
                    bottom = any ? Math.max(bottom, y2) : y2;
                    any = true;
                }
            }
            // A frame with no valid part gets an all-zero rect.
            frameRects[f * 4] = left;
            frameRects[f * 4 + 1] = top;
            frameRects[f * 4 + 2] = right - left;
            frameRects[f * 4 + 3] = bottom - top;
        }
        count = u16(bytes, p);
        p += 2;
        anims = new int[count][];
        for (int a = 0; a < count; a++) {
            int steps = bytes[p++] & 0xFF;
            int[] st = anims[a] = new int[steps * 4];
            // Step records are also 7 bytes: u16 frame, u8 ticks, s16 dx, s16 dy.
            for (int k = 0; k < steps * 4; k += 4, p += 7) {
                st[k] = u16(bytes, p);
                st[k + 1] = bytes[p + 2] & 0xFF;
                st[k + 2] = (short) u16(bytes, p + 3);
                st[k + 3] = (short) u16(bytes, p + 5);
            }
        }
        count = bytes[p++] & 0xFF;
        // With zero palettes one slot is still kept, left 0, so palette 0 means the original
        // colours.
        palettes = new int[count > 0 ? count : 1];
        for (int i = 0; i < count; i++, p += 4) {
            palettes[i] = u32(bytes, p);
        }
        // Nothing is decoded here: only the PNG's place is remembered and the buffer kept, and
        // atlases from an earlier load are dropped.
        pngLength = u32(bytes, p);
        pngOffset = p + 4;
        data = bytes;
        atlas = null;
        tinted = null;
    }

    /** Decodes the atlas now; the arguments (palette, first, last, extra) are not needed. */
    void loadModules(int pal, int first, int last, int extra) {
        // Uses palette 0, so only the plain atlas is built here; tinted copies are still made on
        // first use.
        image(0);
    }

    /** Drops the PNG bytes once the atlas is decoded. */
    void releaseData(Object unused, int a, int b) {
        // Only once the atlas exists, because image needs data to decode it; later tints are built
        // from the decoded atlas.
        if (atlas != null) {
            data = null;
        }
    }

    void setBuffered(boolean keep) {
    }

    private static int u16(byte[] b, int p) {
        return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8;
    }

    private static int u32(byte[] b, int p) {
        return u16(b, p) | u16(b, p + 2) << 16;
    }

    // ---------------------------------------------------------------- images and palettes

    void setPalette(int p) {
        // Negative values are ignored and keep the current palette.
        if (p >= 0) {
            palette = p;
        }
    }

    int getPalette() {
        return palette;
    }

    /** The atlas in palette {@code pal} (palette 0 if out of range), or null if there is none. */
    private Image image(int pal) {
        if (atlas == null) {
            // With no PNG, or once the bytes were dropped before any decode, there is nothing to
            // draw and drawModuleAt skips the module.
            if (pngLength <= 0 || data == null) {
                return null;
            }
            atlas = Image.createImage(data, pngOffset, pngLength);
        }
        // Out-of-range indexes and zero entries both mean the original colours.
        if (pal >= palettes.length || palettes[pal] == 0) {
            return atlas;
        }
        Image[] atlases = tints();
        if (atlases[pal] == null) {
            int w = atlas.getWidth();
            int h = atlas.getHeight();
            int[] rgb = new int[w * h];
            atlas.getRGB(rgb, 0, w, 0, 0, w, h);
            // Only the entry's RGB is used and each pixel keeps its own alpha, so the shape is
            // filled with one flat colour.
            int colour = palettes[pal] & 0xFFFFFF;
            for (int i = 0; i < rgb.length; i++) {
                // Fully transparent pixels stay as they are.
                if ((rgb[i] & 0xFF000000) != 0) {
                    rgb[i] = (rgb[i] & 0xFF000000) | colour;
                }
            }
            // Built once per palette and stored in the array from tints, so later draws reuse it.
            atlases[pal] = Image.createRGBImage(rgb, w, h, true);
        }
        return atlases[pal];
    }

    /** Recoloured atlases: kept in the sprite's cache slot if it has one, else in the sprite. */
    private Image[] tints() {
        // A slot that was configured and then freed (null table) falls back to the sprite's own
        // array.
        Hashtable slot = cacheSlot >= 0 ? caches[cacheSlot] : null;
        if (slot == null) {
            if (tinted == null) {
                tinted = new Image[palettes.length];
            }
            return tinted;
        }
        // Keyed by the sprite object itself, so each sprite has its own array within a shared
        // slot.
        Image[] atlases = (Image[]) slot.get(this);
        if (atlases == null) {
            slot.put(this, atlases = new Image[palettes.length]);
        }
        return atlases;
    }

    /**
     * Draws module {@code m} with its top-left at game (x, y), flipped by {@code flip}, turned onto
     * the device: the game rect (x, y, w, h) covers device (displayWidth - y - h, x, h, w).
     */
    private void drawModuleAt(Graphics g, int m, int x, int y, int flip) {
        // The region is cut unrotated from the atlas and TURN rotates it, so on the device it is h
        // wide and w high; the left edge displayWidth - y - h makes game y grow leftwards.
        // Example: displayWidth 240, y 10, h 20 gives device x 210.
        int w = modules[m * 4 + 2];
        int h = modules[m * 4 + 3];
        Image img = image(palette);
        if (img == null || w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(img, modules[m * 4], modules[m * 4 + 1], w, h, TURN[flip & 3],
                displayWidth - y - h, x, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Turns or mirrors an ARGB block into a new w x h buffer (dst if it is big enough). Bits 1 and 2
     * mirror x and y of the source; bit 4 then turns it a quarter clockwise, as the game-to-device
     * turn does, so the source is h wide and w high: result(c, r) = source(r, w - 1 - c).
     */
    static int[] transformRgb(int[] rgb, int w, int h, int transform, int[] dst) {
        // Reuses dst only when it holds at least w * h ints; otherwise allocates a new buffer.
        int[] out = dst != null && dst.length >= w * h ? dst : new int[w * h];
        boolean turn = (transform & 4) != 0;
        // With the turn, the source's size is swapped: it is h wide and w high.
        int sw = turn ? h : w;
        int sh = turn ? w : h;
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                // Example with w 3, h 2 and only bit 4: output (c 0, r 1) reads source (1, 2),
                // since sx = r and sy = w - 1 - c.
                int sx = turn ? r : c;
                int sy = turn ? w - 1 - c : r;
                // The mirrors work in source coordinates, after the turn has picked the source
                // pixel.
                if ((transform & 1) != 0) {
                    sx = sw - 1 - sx;
                }
                if ((transform & 2) != 0) {
                    sy = sh - 1 - sy;
                }
                out[r * w + c] = rgb[sy * sw + sx];
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- frames and animations

    void paintFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        if (frame < 0 || frame >= frames.length) {
            return;
        }
        int[] fr = frames[frame];
        for (int k = 0; k < fr.length; k += 4) {
            int m = fr[k];
            // Parts with an unknown module are skipped, as they were when load computed the
            // bounds.
            if (m * 4 >= modules.length) {
                continue;
            }
            int px = x + fr[k + 1];
            int py = y + fr[k + 2];
            // Flipping the frame mirrors each part about the frame origin, so the part's far edge
            // lands at x - dx and its left edge at x - dx - w. Example: dx 4, w 10, x 100 gives px
            // 86.
            if ((flags & 1) != 0) {
                px = x - fr[k + 1] - modules[m * 4 + 2];
            }
            if ((flags & 2) != 0) {
                py = y - fr[k + 2] - modules[m * 4 + 3];
            }
            // XOR combines the part's own flip with the frame flip, so a mirrored part in a
            // mirrored frame draws unmirrored.
            drawModuleAt(g, m, px, py, fr[k + 3] ^ flags);
        }
    }

    /**
     * Draws the frame placed by a MIDP anchor on its (flipped) bounds: 0 = at the frame origin as
     * the 7-argument form, HCENTER/LEFT/RIGHT and VCENTER/TOP/BOTTOM align the bounds with x / y.
     */
    void paintFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy, int anchor) {
        if (frame < 0 || frame >= frames.length) {
            return;
        }
        int left = frameRects[frame * 4];
        int top = frameRects[frame * 4 + 1];
        int w = frameRects[frame * 4 + 2];
        int h = frameRects[frame * 4 + 3];
        // Mirrors the bounds the way paintFrame mirrors parts: a box from left to left + w becomes
        // -left - w to -left. Example: left -4, w 14 becomes left -10.
        if ((flags & 1) != 0) {
            left = -left - w;
        }
        if ((flags & 2) != 0) {
            top = -top - h;
        }
        paintFrame(g, frame, place(x, left, w, anchor, Graphics.HCENTER, Graphics.LEFT, Graphics.RIGHT),
                place(y, top, h, anchor, Graphics.VCENTER, Graphics.TOP, Graphics.BOTTOM), flags, hx, hy);
    }

    /** Origin position that puts a box starting at {@code start} (from the origin) at pos by anchor. */
    private static int place(int pos, int start, int size, int anchor, int centre, int near, int far) {
        // Centre wins when several bits are set; with no bit for this axis pos stays the origin.
        // Example: pos 100, start -10, size 40, centred gives 100 + 10 - 20 = 90, so the box spans
        // 80..120.
        if ((anchor & centre) != 0) {
            return pos - start - (size >> 1);
        }
        if ((anchor & far) != 0) {
            return pos - start - size;
        }
        if ((anchor & near) != 0) {
            return pos - start;
        }
        return pos;
    }

    /** Draws module {@code module} with its top-left at (x, y); flags mirror it about that point. */
    void paintModule(Graphics g, int module, int x, int y, int flags) {
        // Rejects negative and out-of-table modules before any lookup.
        if (module < 0 || module * 4 >= modules.length) {
            return;
        }
        // Mirroring about (x, y) makes the module end at x, so its left edge moves back by its
        // width.
        if ((flags & 1) != 0) {
            x -= modules[module * 4 + 2];
        }
        if ((flags & 2) != 0) {
            y -= modules[module * 4 + 3];
        }
        // The flags also choose the TURN entry, and only their two low bits are used there.
        drawModuleAt(g, module, x, y, flags);
    }

    /** Draws step {@code aframe} of animation {@code anim}, moved by the step's offset. */
    void drawAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int anchor) {
        int k = step(anim, aframe);
        if (k < 0) {
            return;
        }
        int[] st = anims[anim];
        // Step offsets are negated on each mirrored axis, so the movement is mirrored with the
        // frame.
        x += (flags & 1) != 0 ? -st[k + 2] : st[k + 2];
        y += (flags & 2) != 0 ? -st[k + 3] : st[k + 3];
        // The anchored form places the frame by its flipped bounds; hy is passed as 0.
        paintFrame(g, st[k], x, y, flags, hx, 0, anchor);
    }

    /** Index of the step in anims[anim], or -1. */
    private int step(int anim, int aframe) {
        // aframe * 4 must stay inside the step array, which holds four ints per step.
        if (anim < 0 || anim >= anims.length || aframe < 0 || aframe * 4 >= anims[anim].length) {
            return -1;
        }
        return aframe * 4;
    }

    int getFrameCount(int anim) {
        return anim < 0 || anim >= anims.length ? 0 : anims[anim].length / 4;
    }

    /** Frame shown by step {@code aframe} of {@code anim}, or -1. */
    int getAnimationFrame(int anim, int aframe) {
        int k = step(anim, aframe);
        return k < 0 ? -1 : anims[anim][k];
    }

    /** Ticks step {@code aframe} of {@code anim} lasts, 0 if out of range. */
    int getFrameTicks(int anim, int aframe) {
        int k = step(anim, aframe);
        return k < 0 ? 0 : anims[anim][k + 1];
    }

    /** Left edge of the frame's bounds relative to its origin (unflipped). */
    int getFrameX(int f) {
        return frameRect(f, 0);
    }

    /** Top edge of the frame's bounds relative to its origin (unflipped). */
    int getFrameY(int f) {
        return frameRect(f, 1);
    }

    int getFrameWidth(int f) {
        return frameRect(f, 2);
    }

    int getFrameHeight(int f) {
        return frameRect(f, 3);
    }

    private int frameRect(int f, int i) {
        // Frames out of range read as 0 on every edge.
        return f < 0 || f >= frames.length ? 0 : frameRects[f * 4 + i];
    }

    // ---------------------------------------------------------------- text

    /** map[code] = glyph module, -1 = none. Codes not mapped are drawn as '?' when that is mapped. */
    void setCharMap(short[] map) {
        charMap = map;
    }

    /**
     * Looks up the code's own entry first, then '?' when the code has none or lies past the map; a
     * module past the table gives -1, so such characters draw nothing and have zero width.
     */
    private int glyph(char c) {
        if (charMap == null) {
            return -1;
        }
        int m = c < charMap.length ? charMap[c] : -1;
        if (m < 0 && '?' < charMap.length) {
            m = charMap['?'];
        }
        return m * 4 < modules.length ? m : -1;
    }

    /** Advance of {@code c}: glyph width plus charSpacing, 0 when nothing is drawn. */
    int charWidth(char c) {
        int m = glyph(c);
        return m < 0 ? 0 : modules[m * 4 + 2] + charSpacing;
    }

    /** True at a backslash followed by a digit before {@code end}: a palette switch. */
    private static boolean isEscape(String s, int i, int end) {
        // The digit must come before end, so a trailing backslash counts as an ordinary character.
        return s.charAt(i) == '\\' && i + 1 < end && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9';
    }

    private int measure(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            // Escape pairs add no width: the backslash and the digit are both skipped.
            if (isEscape(s, i, to)) {
                i++;
            } else {
                w += charWidth(s.charAt(i));
            }
        }
        return w;
    }

    /** Height of a block of {@code lines} lines: lines are glyphHeight high, 2 px apart. */
    private int blockHeight(int lines) {
        // Example: glyphHeight 10 and 3 lines give 3 * 12 - 2 = 34; no gap follows the last line.
        return lines * (glyphHeight + 2) - 2;
    }

    /** Draws s[from, to) as one line with its top at y, placed horizontally by anchor. */
    private void drawLine(Graphics g, String s, int from, int to, int x, int y, int anchor) {
        // The line is measured first so the anchor can place it; measure and this loop skip
        // escapes the same way, so the placed width matches what is drawn.
        x = place(x, 0, measure(s, from, to), anchor, Graphics.HCENTER, Graphics.LEFT, Graphics.RIGHT);
        for (int i = from; i < to; i++) {
            if (isEscape(s, i, to)) {
                // Sets the sprite's palette for the glyphs that follow; each public text method
                // restores it afterwards.
                palette = s.charAt(++i) - '0';
                continue;
            }
            int m = glyph(s.charAt(i));
            if (m >= 0) {
                // Glyphs are drawn unflipped with their top at y.
                drawModuleAt(g, m, x, y, 0);
                x += modules[m * 4 + 2] + charSpacing;
            }
        }
    }

    /** One line of text; honours rangeStart/rangeEnd. A \digit switches palette until the end. */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        int from = 0;
        int to = s.length();
        // Setting either bound turns clipping on; an unset or too-large end keeps the full length.
        if (rangeStart >= 0 || rangeEnd >= 0) {
            from = Math.max(rangeStart, 0);
            if (rangeEnd >= 0 && rangeEnd < to) {
                to = rangeEnd;
            }
        }
        // Saved so that palette escapes inside the string do not carry over to later draws.
        int saved = palette;
        // The vertical anchor places the one-line block here; drawLine does the horizontal
        // placement.
        drawLine(g, s, from, to, x, place(y, 0, blockHeight(1), anchor,
                Graphics.VCENTER, Graphics.TOP, Graphics.BOTTOM), anchor);
        palette = saved;
    }

    /** Block of text s[start, end); '\n' breaks lines; each line is aligned by anchor. */
    void drawText(Graphics g, String s, int x, int y, int anchor, int start, int end) {
        int lines = 1;
        for (int i = start; i < end; i++) {
            if (s.charAt(i) == '\n') {
                lines++;
            }
        }
        y = place(y, 0, blockHeight(lines), anchor, Graphics.VCENTER, Graphics.TOP, Graphics.BOTTOM);
        int saved = palette;
        int from = start;
        // Runs to end inclusive so the last line, which has no trailing '\n', is drawn too; the
        // '\n' itself is never drawn.
        for (int i = start; i <= end; i++) {
            if (i == end || s.charAt(i) == '\n') {
                drawLine(g, s, from, i, x, y, anchor);
                y += glyphHeight + 2;
                from = i + 1;
            }
        }
        palette = saved;
    }

    /** Pixel height of s as a block of its '\n'-separated lines. */
    int getTextHeight(String s) {
        int lines = 1;
        // Every '\n' counts, including a trailing one, which adds an empty line.
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            lines++;
        }
        return blockHeight(lines);
    }

    /** Sets lastTextWidth to the width of the widest '\n'-separated line of s. */
    void measureString(String s, short[] breaks) {
        int widest = 0;
        int from = 0;
        // Measures each line up to '\n' or the end of the string and keeps the widest; escapes add
        // no width.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\n') {
                widest = Math.max(widest, measure(s, from, i));
                from = i + 1;
            }
        }
        lastTextWidth = widest;
    }

    /**
     * Breaks s into lines no wider than {@code width} (at spaces, '\n', or inside a word too long for
     * a line). Result: [0] = the line count, [1 + i] = end (exclusive) of line i. Line i > 0 starts at
     * the end of line i - 1, plus one when the character there is the space or '\n' broken at.
     */
    short[] wrapText(String s, int width, boolean unused) {
        int len = s.length();
        // len + 2 is enough: each character adds at most one break, plus the count and the final
        // end.
        short[] out = new short[len + 2];
        int lines = 0;
        int lineStart = 0;
        int space = -1;
        int w = 0;
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            // A hard break ends the line at the '\n'; lineStart skips that character when the line
            // is drawn.
            if (c == '\n') {
                out[++lines] = (short) i;
                lineStart = i + 1;
                space = -1;
                w = 0;
                continue;
            }
            // Escape pairs add no width and are never chosen as break points.
            if (isEscape(s, i, len)) {
                i++;
                continue;
            }
            if (c == ' ') {
                space = i;
            }
            w += charWidth(c);
            // i > lineStart keeps at least one character on every line, so a glyph wider than
            // width still moves the loop on.
            if (w > width && i > lineStart) {
                // The last space on the line is preferred: it is stored as the end and the next
                // line starts after it.
                if (space >= lineStart) {
                    out[++lines] = (short) space;
                    lineStart = space + 1;
                } else {
                    // Without a space the current character moves to the next line, which starts
                    // at i.
                    out[++lines] = (short) i;
                    lineStart = i;
                }
                space = -1;
                // Restarts the width from the text carried over, including character i. Example:
                // width 50, 10 px characters, "aaaa bbbb": at i 5 the width reaches 60, the break
                // goes at the space at 4, and w becomes 10 for the one 'b'.
                w = measure(s, lineStart, i + 1);
            }
        }
        // The last end is always the string length, so an empty string gives [1, 0].
        out[++lines] = (short) len;
        out[0] = (short) lines;
        short[] result = new short[lines + 1];
        System.arraycopy(out, 0, result, 0, lines + 1);
        return result;
    }

    private static int lineStart(String s, short[] breaks, int line) {
        if (line == 0) {
            return 0;
        }
        // breaks[line] is the end of the previous line, because index 0 holds the count.
        int prevEnd = breaks[line];
        return prevEnd < s.length() && (s.charAt(prevEnd) == ' ' || s.charAt(prevEnd) == '\n') ? prevEnd + 1 : prevEnd;
    }

    /** Draws lines firstLine .. firstLine + maxLines - 1 of a wrapText result as a block by anchor. */
    void drawWrappedText(Graphics g, String s, short[] breaks, int x, int y, int firstLine, int maxLines,
                         int anchor, int a, boolean b) {
        // Clamps to the lines that exist; an empty window or one past the end draws nothing.
        int last = Math.min(breaks[0], firstLine + maxLines);
        if (last <= firstLine) {
            return;
        }
        // The block height counts only the visible lines, so the anchor places the window and not
        // the whole text.
        y = place(y, 0, blockHeight(last - firstLine), anchor, Graphics.VCENTER, Graphics.TOP, Graphics.BOTTOM);
        int saved = palette;
        for (int i = firstLine; i < last; i++) {
            drawLine(g, s, lineStart(s, breaks, i), breaks[i + 1], x, y, anchor);
            y += glyphHeight + 2;
        }
        palette = saved;
    }
}
