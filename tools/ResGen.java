// Builds every resource file the game loads from the small text sources in res/.
// Run from the project root: java tools/ResGen.java res <outdir>   (Maven: outdir = target/classes)
//
// Inputs:  res/font.txt, res/sprites.txt, res/strings.txt, res/levels/legend.txt, res/levels/L0..L6.txt,
//          res/sounds.txt
// Outputs: /0 (track MIME types), /1 (char map + font), /2 (menu art), /3 (level sprite sets),
//          /4 (interface sprites), /5../11 (levels 0..6), /12 (string blocks 0..8), /13 (tile sets),
//          /14 (sine table), /15 (sound tracks), /logo.png, /u.png
//
// Every archive has one page: u16 entryCount, u16 pageTotal=1, u16 pageStart=0, u32 offsets[count+1]
// (absolute, the last one = file length), then the entries; each entry is a 0x00 lead byte + payload.
// All numbers are little-endian. Any broken input stops the tool with a message and exit code 1.

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Runs as a single-file program. Each nested builder parses one source and puts finished files
 * into the shared files map; main writes them only after every builder has succeeded, so a Bad
 * stops the tool before any file is written.
 */
public class ResGen {

    /** A broken input; the message names the file and line. */
    static final class Bad extends RuntimeException {
        Bad(String message) {
            super(message);
        }
    }

    /**
     * Root of the sources; main sets it before any builder runs, and Level.build resolves the
     * levels folder from it.
     */
    static Path res;
    /** Output file name -> content, in writing order. */
    static final Map<String, byte[]> files = new LinkedHashMap<>();
    /** "13#k" -> number of tiles, for the level checks. */
    static final Map<String, Integer> tileCounts = new TreeMap<>();
    /** Level text blocks 1..7, filled by the levels and written with /12. */
    static final Map<Integer, TreeMap<Integer, String>> levelText = new TreeMap<>();

    /** GameCanvas.tileIndexes: bottom and top tile set of each level. */
    static final int[] TILE_SETS = {0, 2, 0, 2, 0, 2, 1, 3, 0, 3, 1, 3, 1, 3};
    /**
     * Seven levels, written as /5 to /11; TILE_SETS holds two tile sets per level, fourteen
     * entries in all.
     */
    static final int LEVELS = 7;

    /**
     * The build order matters: Art must run first because buildTiles fills tileCounts, which
     * Level.build reads for its tile checks, and the levels must run before Strings because they
     * fill levelText, which Strings.build merges as blocks 1 to 7.
     */
    public static void main(String[] args) throws IOException {
        // Exit code 2 marks bad usage, 1 a broken input.
        if (args.length != 2) {
            System.err.println("usage: java tools/ResGen.java res <outdir>");
            System.exit(2);
        }
        res = Paths.get(args[0]);
        Path dir = Paths.get(args[1]);
        try {
            Font font = Font.load(res.resolve("font.txt"));
            Art.build(font, res.resolve("sprites.txt"));
            for (int level = 0; level < LEVELS; level++) {
                Level.build(level);
            }
            Strings.build(res.resolve("strings.txt"));
            Sounds.build(res.resolve("sounds.txt"));
            // The sine table is archive 14's only entry.
            files.put("14", archive(List.of(sineTable())));
        } catch (Bad e) {
            System.err.println("ResGen: " + e.getMessage());
            System.exit(1);
        }
        // Files are written in the order they were put into the map, each named by its key: bare
        // numbers for archives, plus the two PNG names.
        Files.createDirectories(dir);
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            Files.write(dir.resolve(e.getKey()), e.getValue());
        }
        System.out.println("ResGen: wrote " + files.size() + " files to " + dir);
    }

    // ---------------------------------------------------------------- shared helpers

    /** Little-endian byte writer. */
    static final class Out {
        /**
         * Collects all output in memory; get returns a copy of what was written so far.
         */
        final ByteArrayOutputStream b = new ByteArrayOutputStream();

        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits, so callers may pass wider or
         * negative values.
         */
        Out u8(int v) {
            b.write(v);
            return this;
        }

        /**
         * Low byte first; the high byte is also cut to 8 bits, so -1 gives FF FF and 0x12345 gives
         * 45 23.
         */
        Out u16(int v) {
            b.write(v);
            b.write(v >> 8);
            return this;
        }

        /**
         * Two u16 halves, low first: 0x01020304 gives 04 03 02 01.
         */
        Out u32(int v) {
            u16(v);
            return u16(v >>> 16);
        }

        Out bytes(byte[] v) {
            b.write(v, 0, v.length);
            return this;
        }

        byte[] get() {
            return b.toByteArray();
        }
    }

    /** One-page archive; each payload gets the 0x00 lead byte. */
    static byte[] archive(List<byte[]> payloads) {
        // The header is 6 bytes (count, page total 1, page start 0) plus count + 1 u32 offsets, so
        // with two payloads the first entry starts at 6 + 4 * 3 = 18.
        int count = payloads.size();
        Out o = new Out().u16(count).u16(1).u16(0);
        int pos = 6 + 4 * (count + 1);
        for (byte[] p : payloads) {
            // Offsets are absolute and count the lead byte: payloads of 3 and 5 bytes after an
            // 18-byte header sit at 18 and 22, and the closing offset is 28, the file length.
            o.u32(pos);
            pos += 1 + p.length;
        }
        o.u32(pos);
        for (byte[] p : payloads) {
            // An empty payload still gets its lead byte, so an empty entry takes exactly one byte.
            o.u8(0).bytes(p);
        }
        return o.get();
    }

    /**
     * An IOException becomes a Bad, so main reports it like any broken input.
     */
    static List<String> lines(Path p) {
        try {
            return Files.readAllLines(p, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new Bad("cannot read " + p + ": " + e.getMessage());
        }
    }

    /**
     * Level.legend and Level.sections do not use this, because there '#' can be a map character.
     */
    static boolean skip(String line) {
        String trimmed = line.trim();
        return trimmed.isEmpty() || trimmed.startsWith("#");
    }

    /**
     * Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so "010" reads as 8 and
     * "#10" as 16.
     */
    static int parseInt(String s, String where) {
        try {
            return Integer.decode(s);
        } catch (NumberFormatException e) {
            throw new Bad(where + ": not a number: " + s);
        }
    }

    /**
     * Parsed as a long and then cast, so "FF000000" comes out as a negative int instead of failing
     * as Integer.parseInt would.
     */
    static int hex(String s, String where) {
        try {
            return (int) Long.parseLong(s, 16);
        } catch (NumberFormatException e) {
            throw new Bad(where + ": not a hex number: " + s);
        }
    }

    /** "key=value" options of a line, in order; bare words get the value "". */
    static Map<String, String> options(String[] tokens, int from) {
        // Splits at the first '=', so "a=b=c" gives key a with value "b=c"; a repeated key keeps
        // its first position and takes the later value.
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = from; i < tokens.length; i++) {
            int eq = tokens[i].indexOf('=');
            if (eq < 0) {
                m.put(tokens[i], "");
            } else {
                m.put(tokens[i].substring(0, eq), tokens[i].substring(eq + 1));
            }
        }
        return m;
    }

    /** Frame lists such as "3", "3-7" or "3,5,9". */
    static int[] list(String s, String where) {
        // A dash counts as a range only after the first character, so "-3" is the number -3; "3-7"
        // expands to 3 to 7, and a range whose last value is below its first adds nothing.
        List<Integer> values = new ArrayList<>();
        for (String part : s.split(",")) {
            int dash = part.indexOf('-');
            if (dash > 0) {
                int first = parseInt(part.substring(0, dash), where), last = parseInt(part.substring(dash + 1), where);
                for (int i = first; i <= last; i++) {
                    values.add(i);
                }
            } else {
                values.add(parseInt(part, where));
            }
        }
        return values.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Standard PNG, 8-bit RGBA, rows unfiltered. */
    static byte[] png(int[] argb, int w, int h) {
        // Each row is one filter byte (0, none) followed by four bytes per pixel: a 2 x 1 image
        // needs 1 * (1 + 8) = 9 bytes.
        byte[] raw = new byte[h * (1 + 4 * w)];
        int pos = 0;
        for (int y = 0; y < h; y++) {
            raw[pos++] = 0;
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                // ARGB ints are reordered into PNG's R, G, B, A byte order.
                raw[pos++] = (byte) (c >> 16);
                raw[pos++] = (byte) (c >> 8);
                raw[pos++] = (byte) c;
                raw[pos++] = (byte) (c >>> 24);
            }
        }
        // A Deflater made this way writes the zlib stream that IDAT requires, at the strongest
        // level.
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Each deflate call fills at most 8192 bytes, so the loop runs until the stream is
        // finished.
        while (!deflater.finished()) {
            compressed.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8);
        // IHDR: width and height big-endian, bit depth 8, colour type 6 (RGBA), then compression,
        // filter and interlace methods 0.
        byte[] ihdr = new Out().bytes(be32(w)).bytes(be32(h)).u8(8).u8(6).u8(0).u8(0).u8(0).get();
        chunk(o, "IHDR", ihdr);
        chunk(o, "IDAT", compressed.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    /**
     * Big-endian, unlike Out; the PNG and MIDI headers use it.
     */
    static byte[] be32(int v) {
        return new byte[] {(byte) (v >>> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    static void chunk(ByteArrayOutputStream o, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        // The CRC covers the chunk type and data but not the length, as PNG requires.
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        o.write(be32(data.length), 0, 4);
        o.write(typeBytes, 0, 4);
        o.write(data, 0, data.length);
        o.write(be32((int) crc.getValue()), 0, 4);
    }

    /** /14: table[i] = round(256 * sin(2*pi*i/256)) as 256 s32. */
    static byte[] sineTable() {
        Out o = new Out();
        for (int i = 0; i < 256; i++) {
            // Values run from -256 to 256 with 256 steps per turn: i = 64 is a quarter turn and
            // stores 256, i = 192 stores -256.
            o.u32((int) Math.round(256 * Math.sin(2 * Math.PI * i / 256)));
        }
        return o.get();
    }

    // ---------------------------------------------------------------- font

    /** The bitmap font of res/font.txt: ASCII 32..126, 9 rows, trimmed widths. */
    static final class Font {
        /**
         * Rows per glyph; every block in font.txt must give this many rows.
         */
        static final int HEIGHT = 9;
        static final int FIRST = 32, LAST = 126;
        /**
         * Indexed by character code; after load only 32 to 126 are filled, each trimmed to its
         * inked columns.
         */
        final boolean[][][] glyph = new boolean[LAST + 1][][];

        /**
         * Finds "block HEX" lines; the nine glyph rows start two lines below the header, so one
         * line in between is skipped. Each row holds space-separated 5-wide fields of '#' and '.',
         * and field k belongs to code first + k.
         */
        static Font load(Path p) {
            List<String> ls = lines(p);
            boolean[][][] cells = new boolean[LAST + 1][][];
            for (int i = 0; i < ls.size(); i++) {
                String l = ls.get(i);
                if (!l.startsWith("block ")) {
                    continue;
                }
                // substring(6) drops "block ", leaving the hex code of the block's first glyph.
                int first = hex(l.substring(6).trim(), p + ":" + (i + 1));
                for (int r = 0; r < HEIGHT; r++) {
                    int li = i + 2 + r;
                    String where = p + ":" + (li + 1);
                    if (li >= ls.size()) {
                        // A block too close to the end of the file stops the tool instead of
                        // reading past the last line.
                        throw new Bad(where + ": block " + l.substring(6) + " needs 9 rows");
                    }
                    String[] fields = ls.get(li).trim().split(" ");
                    for (int k = 0; k < fields.length; k++) {
                        int code = first + k;
                        if (code < FIRST || code > LAST || fields[k].length() != 5 || !fields[k].matches("[#.]+")) {
                            throw new Bad(where + ": bad glyph field " + k + ": '" + fields[k] + "'");
                        }
                        // A code given again in a later block keeps its array and has those rows
                        // overwritten.
                        if (cells[code] == null) {
                            cells[code] = new boolean[HEIGHT][5];
                        }
                        for (int x = 0; x < 5; x++) {
                            cells[code][r][x] = fields[k].charAt(x) == '#';
                        }
                    }
                }
            }
            // Every printable code must have been given; each glyph is then trimmed to the columns
            // that hold ink.
            Font font = new Font();
            for (int c = FIRST; c <= LAST; c++) {
                if (cells[c] == null) {
                    throw new Bad(p + ": no glyph for '" + (char) c + "' (" + c + ")");
                }
                // left starts past the last column and right before the first, so a glyph with no
                // ink leaves right at -1.
                int left = 5, right = -1;
                for (int x = 0; x < 5; x++) {
                    for (int y = 0; y < HEIGHT; y++) {
                        if (cells[c][y][x]) {
                            left = Math.min(left, x);
                            right = Math.max(right, x);
                        }
                    }
                }
                // Only the space may be empty; it gets columns 0 to 2, a width of 3.
                if (right < 0) {
                    if (c != ' ') {
                        throw new Bad(p + ": glyph '" + (char) c + "' is empty");
                    }
                    left = 0;
                    right = 2;
                }
                boolean[][] g = new boolean[HEIGHT][right - left + 1];
                for (int y = 0; y < HEIGHT; y++) {
                    for (int x = left; x <= right; x++) {
                        g[y][x - left] = cells[c][y][x];
                    }
                }
                font.glyph[c] = g;
            }
            return font;
        }

        /**
         * glyph[c] is null outside 32 to 126, so any other character throws here; Font.check
         * guards labels and texts before they are drawn.
         */
        int width(char c) {
            return glyph[c][0].length;
        }

        /**
         * One blank column between glyphs and none after the last: widths 4 and 3 give 4 + 1 + 3 =
         * 8, and the empty string gives 0.
         */
        int textWidth(String s) {
            int w = 0;
            for (int i = 0; i < s.length(); i++) {
                w += width(s.charAt(i)) + (i > 0 ? 1 : 0);
            }
            return w;
        }

        /** Draws s with its top-left at (x, y), each font pixel as a scale x scale square. */
        void draw(int[] px, int w, int h, String s, int x, int y, int color, int scale) {
            for (int i = 0; i < s.length(); i++) {
                boolean[][] g = glyph[s.charAt(i)];
                for (int gy = 0; gy < HEIGHT; gy++) {
                    for (int gx = 0; gx < g[0].length; gx++) {
                        if (g[gy][gx]) {
                            fill(px, w, h, x + gx * scale, y + gy * scale, scale, scale, color);
                        }
                    }
                }
                // Advances by the glyph width plus the gap column, both scaled, so a drawn label
                // is textWidth times scale wide.
                x += (g[0].length + 1) * scale;
            }
        }

        /**
         * A newline passes although it has no glyph, so texts may hold line breaks; any other code
         * outside 32 to 126 stops the tool.
         */
        static void check(String s, String where) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c != '\n' && (c < FIRST || c > LAST)) {
                    throw new Bad(where + ": character " + (int) c + " is not in the font");
                }
            }
        }
    }

    /**
     * Clips to the w x h image, so parts outside are dropped and a zero or negative size fills
     * nothing.
     */
    static void fill(int[] px, int w, int h, int x, int y, int fw, int fh, int color) {
        for (int yy = Math.max(0, y); yy < Math.min(h, y + fh); yy++) {
            for (int xx = Math.max(0, x); xx < Math.min(w, x + fw); xx++) {
                px[yy * w + xx] = color;
            }
        }
    }

    /**
     * Scales each channel, caps it at 255 and keeps alpha: 0xFF808080 at 0.55 gives 128 * 0.55 =
     * 70.4, cut to 70 (0x46) per channel.
     */
    static int shade(int argb, double factor) {
        int r = (int) Math.min(255, ((argb >> 16) & 255) * factor);
        int g = (int) Math.min(255, ((argb >> 8) & 255) * factor);
        int b = (int) Math.min(255, (argb & 255) * factor);
        return (argb & 0xFF000000) | r << 16 | g << 8 | b;
    }

    // ---------------------------------------------------------------- sprites

    /** A sprite: modules (pixel boxes), frames (parts), animations (steps) and palettes. */
    static final class Sprite {
        final List<int[]> modules = new ArrayList<>();  // pixels
        final List<int[]> sizes = new ArrayList<>();    // {w, h}
        final List<int[][]> frames = new ArrayList<>(); // parts {module, dx, dy, flip}
        final List<int[][]> anims = new ArrayList<>();  // steps {frame, ticks, dx, dy}
        /**
         * One palette of 0 by default; payload stops the tool on fewer than 1 or more than 255.
         */
        int[] palettes = {0};

        /**
         * Returns the new module's index, by which frame parts refer to it.
         */
        int addModule(int[] px, int w, int h) {
            modules.add(px);
            sizes.add(new int[] {w, h});
            return modules.size() - 1;
        }

        /**
         * u8 version=1; u16 nModules {u16 x,y,w,h}; u16 nFrames {u8 nParts {u16 module, s16 dx, s16 dy,
         * u8 flip}}; u16 nAnims {u8 nSteps {u16 frame, u8 ticks, s16 dx, s16 dy}}; u8 nPalettes {u32 ARGB};
         * u32 pngLen; PNG atlas.
         */
        byte[] payload(String name) {
            int moduleCount = modules.size();
            // Atlas rows are 512 wide, or as wide as the widest module, so every module fits into
            // a single row.
            int maxW = 512;
            for (int[] size : sizes) {
                maxW = Math.max(maxW, size[0]);
            }
            int[][] positions = new int[moduleCount][];
            int x = 0, y = 0, rowH = 0, atlasW = 1;
            // Shelf packing in list order: modules go left to right, and a new row starts when the
            // next one would pass maxW, each row as high as its tallest module. Widths 300 and 300
            // with maxW 512 put the second module at x 0 of the next row.
            for (int i = 0; i < moduleCount; i++) {
                int[] size = sizes.get(i);
                if (x + size[0] > maxW) {
                    x = 0;
                    y += rowH;
                    rowH = 0;
                }
                positions[i] = new int[] {x, y};
                x += size[0];
                rowH = Math.max(rowH, size[1]);
                atlasW = Math.max(atlasW, x);
            }
            // At least one pixel high, so a sprite without modules still gives a valid 1 x 1 PNG.
            int atlasH = Math.max(1, y + rowH);
            int[] atlas = new int[atlasW * atlasH];
            for (int i = 0; i < moduleCount; i++) {
                int[] size = sizes.get(i), px = modules.get(i);
                for (int yy = 0; yy < size[1]; yy++) {
                    // Copies each module row by row to its packed place; packed places never
                    // overlap.
                    System.arraycopy(px, yy * size[0], atlas, (positions[i][1] + yy) * atlasW + positions[i][0], size[0]);
                }
            }
            byte[] image = png(atlas, atlasW, atlasH);
            Out o = new Out().u8(1).u16(moduleCount);
            for (int i = 0; i < moduleCount; i++) {
                o.u16(positions[i][0]).u16(positions[i][1]).u16(sizes.get(i)[0]).u16(sizes.get(i)[1]);
            }
            o.u16(frames.size());
            for (int[][] parts : frames) {
                // Counts are single bytes, so more than 255 parts in a frame or steps in an
                // animation stop the tool.
                if (parts.length > 255) {
                    throw new Bad(name + ": too many parts in a frame");
                }
                o.u8(parts.length);
                for (int[] part : parts) {
                    // Module and frame indexes are checked here, once the whole sprite has been
                    // built.
                    if (part[0] >= moduleCount) {
                        throw new Bad(name + ": frame uses missing module " + part[0]);
                    }
                    // dx and dy go out through u16, so a negative offset such as -10 is written as
                    // its 16-bit two's complement F6 FF and read back as s16.
                    o.u16(part[0]).u16(part[1]).u16(part[2]).u8(part[3]);
                }
            }
            o.u16(anims.size());
            for (int[][] steps : anims) {
                if (steps.length > 255) {
                    throw new Bad(name + ": too many steps in an animation");
                }
                o.u8(steps.length);
                for (int[] step : steps) {
                    if (step[0] >= frames.size()) {
                        throw new Bad(name + ": animation uses missing frame " + step[0]);
                    }
                    o.u16(step[0]).u8(step[1]).u16(step[2]).u16(step[3]);
                }
            }
            if (palettes.length < 1 || palettes.length > 255) {
                throw new Bad(name + ": needs 1..255 palettes");
            }
            o.u8(palettes.length);
            for (int palette : palettes) {
                o.u32(palette);
            }
            // The PNG's length comes just before the atlas bytes, at the end of the payload.
            return o.u32(image.length).bytes(image).get();
        }
    }

    /** Reads res/sprites.txt and writes /1, /2, /3, /4, /13 and the two PNGs. */
    static final class Art {
        final Font font;
        /**
         * Archive number to its entry slots, sized by the archive line; a null slot has not been
         * filled yet.
         */
        final Map<Integer, byte[][]> archives = new TreeMap<>();
        /**
         * Archive number to its fill option, "empty" unless the archive line gives one.
         */
        final Map<Integer, String> fills = new TreeMap<>();
        // the sprite being read: its header options and per-frame overrides
        String spriteName;
        Map<String, String> head;
        List<Map<String, String>> frameOpts;
        /**
         * Animation id to its steps, from the 'a' lines.
         */
        Map<Integer, int[][]> animSteps;
        /**
         * One {id, style, colour, second colour or null, where} per 't' line.
         */
        List<String[]> tileLines;

        Art(Font font) {
            this.font = font;
        }

        /**
         * Reads every line and then calls finish, because otherwise only the next header line
         * would write the last sprite.
         */
        static void build(Font font, Path p) {
            Art art = new Art(font);
            List<String> ls = lines(p);
            for (int i = 0; i < ls.size(); i++) {
                if (skip(ls.get(i))) {
                    continue;
                }
                // Trimmed and split on runs of whitespace, so t[0] is always the keyword.
                art.line(ls.get(i).trim().split("\\s+"), p + ":" + (i + 1));
            }
            art.finish();
            for (Map.Entry<Integer, byte[][]> e : art.archives.entrySet()) {
                byte[][] entries = e.getValue();
                List<byte[]> payloads = new ArrayList<>();
                for (int k = 0; k < entries.length; k++) {
                    // Unfilled slots get a grey box numbered with the entry when the archive said
                    // fill=box, otherwise an empty payload, which archive still gives its lead
                    // byte.
                    if (entries[k] == null) {
                        entries[k] = "box".equals(art.fills.get(e.getKey())) ? art.placeholder(e.getKey(), k) : new byte[0];
                    }
                    payloads.add(entries[k]);
                }
                // Archives come out in number order, since archives is a TreeMap.
                files.put(String.valueOf(e.getKey()), archive(payloads));
            }
            // sprites.txt must define these five archives and the two PNGs.
            for (String need : new String[] {"1", "2", "3", "4", "13"}) {
                if (!files.containsKey(need)) {
                    throw new Bad(p + ": archive " + need + " is not defined");
                }
            }
            if (!files.containsKey("logo.png") || !files.containsKey("u.png")) {
                throw new Bad(p + ": logo.png and u.png must be defined");
            }
        }

        /**
         * Every header line (archive, sprite, tileset, font, png) calls finish first, so the
         * sprite being read is stored before its state is replaced.
         */
        void line(String[] t, String where) {
            switch (t[0]) {
                case "archive": {
                    finish();
                    int archive = parseInt(t[1], where);
                    Map<String, String> o = options(t, 2);
                    // entries defaults to 0, which leaves no slot any sprite could use.
                    archives.put(archive, new byte[parseInt(o.getOrDefault("entries", "0"), where)][]);
                    fills.put(archive, o.getOrDefault("fill", "empty"));
                    break;
                }
                case "sprite":
                case "tileset":
                    finish();
                    // The name carries the file and line, so payload's errors point back to the
                    // sprite line.
                    spriteName = t[0] + " " + t[1] + " (" + where + ")";
                    head = options(t, 2);
                    head.put("@kind", t[0]);
                    head.put("@where", where);
                    head.put("@entry", t[1]);
                    frameOpts = new ArrayList<>();
                    animSteps = new TreeMap<>();
                    tileLines = new ArrayList<>();
                    break;
                case "f": {
                    // 'f' and 'a' lines need an open sprite, 't' lines an open tileset.
                    need(spriteName != null && head.get("@kind").equals("sprite"), where, "'f' outside a sprite");
                    Map<String, String> o = options(t, 2);
                    o.put("@list", t[1]);
                    o.put("@where", where);
                    frameOpts.add(o);
                    break;
                }
                case "a": {
                    need(spriteName != null && head.get("@kind").equals("sprite"), where, "'a' outside a sprite");
                    int id = parseInt(t[1], where);
                    int[][] steps = new int[t.length - 2][];
                    for (int i = 2; i < t.length; i++) {
                        String[] fs = t[i].split(":");
                        // Each step is FRAME or FRAME:TICKS with ticks defaulting to 1 and no
                        // offset: "2:5 3" gives {2, 5, 0, 0} and {3, 1, 0, 0}.
                        steps[i - 2] = new int[] {parseInt(fs[0], where), fs.length > 1 ? parseInt(fs[1], where) : 1, 0, 0};
                    }
                    need(steps.length > 0, where, "animation without steps");
                    // A second 'a' line with the same id replaces the first.
                    animSteps.put(id, steps);
                    break;
                }
                case "t":
                    need(spriteName != null && head.get("@kind").equals("tileset"), where, "'t' outside a tileset");
                    // Stored as {id, style, colour, second colour, where}; a missing colour is
                    // stopped later when buildTiles passes it to color.
                    tileLines.add(new String[] {t[1], t[2], t.length > 3 ? t[3] : null, t.length > 4 ? t[4] : null, where});
                    break;
                case "font":
                    finish();
                    buildFont(t, where);
                    break;
                case "png": {
                    finish();
                    // "png NAME WxH color=.. label=.. scale=.." writes a file under its own name,
                    // such as logo.png; a labelY of -1 centres the label.
                    Map<String, String> o = options(t, 3);
                    int[] wh = size(t[2], where);
                    int[] px = box(wh[0], wh[1], color(o.get("color"), where), label(o.get("label")), -1,
                            parseInt(o.getOrDefault("scale", "1"), where));
                    files.put(t[1], png(px, wh[0], wh[1]));
                    break;
                }
                default:
                    throw new Bad(where + ": unknown line '" + t[0] + "'");
            }
        }

        static void need(boolean ok, String where, String what) {
            if (!ok) {
                throw new Bad(where + ": " + what);
            }
        }

        /**
         * "WxH" with both sides 1 to 1024: "32x16" gives {32, 16}.
         */
        static int[] size(String s, String where) {
            String[] parts = s.split("x");
            need(parts.length == 2, where, "size must be WxH: " + s);
            int[] wh = {parseInt(parts[0], where), parseInt(parts[1], where)};
            need(wh[0] > 0 && wh[1] > 0 && wh[0] <= 1024 && wh[1] <= 1024, where, "bad size " + s);
            return wh;
        }

        /**
         * Six hex digits made opaque: "FF0000" gives 0xFFFF0000.
         */
        static int color(String s, String where) {
            need(s != null && s.length() == 6, where, "colour must be RRGGBB");
            return 0xFF000000 | hex(s, where);
        }

        /**
         * Underscores become spaces, since the line is split on whitespace and a label cannot hold
         * one.
         */
        static String label(String s) {
            return s == null ? "" : s.replace('_', ' ');
        }

        /** Element i of a comma list, used in turn ("at:DX,DY" is one value). */
        static String pick(String s, int i) {
            // Lists wrap around: with "red,blue" frame 0 gets red, 1 blue and 2 red again; an at:
            // value holds a comma of its own, so it is never split.
            if (s == null || s.startsWith("at:")) {
                return s;
            }
            String[] parts = s.split(",", -1);
            return parts[i % parts.length];
        }

        /** Puts the sprite or tile set being read into its archive. */
        void finish() {
            // Does nothing unless a sprite or tileset is open; clearing spriteName afterwards
            // makes a second call harmless.
            if (spriteName == null) {
                return;
            }
            String where = head.get("@where");
            // The entry is "ARCHIVE#ENTRY"; its archive line must come earlier and the slot must
            // still be free.
            String[] ref = head.get("@entry").split("#");
            need(ref.length == 2, where, "entry must be ARCHIVE#ENTRY");
            int archive = parseInt(ref[0], where), entry = parseInt(ref[1], where);
            byte[][] entries = archives.get(archive);
            need(entries != null, where, "archive " + archive + " is not declared before it");
            need(entry < entries.length, where, "entry " + entry + " is past the archive's " + entries.length + " entries");
            need(entries[entry] == null, where, "entry " + archive + "#" + entry + " is defined twice");
            Sprite sprite = head.get("@kind").equals("sprite") ? buildSprite(where) : buildTiles(where, archive + "#" + entry);
            // Both kinds end in payload and its checks; tile sets also record their tile count
            // under "ARCHIVE#ENTRY" for the level checks.
            entries[entry] = sprite.payload(spriteName);
            spriteName = null;
        }

        /**
         * The only options that vary per frame; any other key on an 'f' line is ignored.
         */
        static final String[] FRAME_KEYS = {"size", "origin", "color", "label", "labely", "scale"};

        /**
         * Each frame gets one labelled box as its own module and one part at the chosen origin;
         * frames defaults to 1 and size to 20x20.
         */
        Sprite buildSprite(String where) {
            int frameCount = parseInt(head.getOrDefault("frames", "1"), where);
            need(frameCount >= 1, where, "frames must be >= 1");
            Sprite sprite = new Sprite();
            for (int i = 0; i < frameCount; i++) {
                Map<String, String> o = frameOptions(i, frameCount);
                String frameWhere = o.get("@where");
                int[] wh = size(o.getOrDefault("size", "20x20"), frameWhere);
                // '#' in a label becomes the frame number, so label=walk_# gives "walk 0", "walk
                // 1" and so on.
                String frameLabel = label(o.get("label")).replace("#", String.valueOf(i));
                int labelY = o.containsKey("labely") ? parseInt(o.get("labely"), frameWhere) : -1;
                int module = sprite.addModule(box(wh[0], wh[1], color(o.get("color"), frameWhere), frameLabel, labelY,
                        parseInt(o.getOrDefault("scale", "1"), frameWhere)), wh[0], wh[1]);
                int[] offset = origin(o.getOrDefault("origin", "center"), wh, frameWhere);
                sprite.frames.add(new int[][] {{module, offset[0], offset[1], 0}});
            }
            // anims defaults to the frame count, and an animation without an 'a' line shows frame
            // anim % frameCount for one tick: with frames=2 anims=3, animation 2 shows frame 0.
            int animCount = parseInt(head.getOrDefault("anims", String.valueOf(frameCount)), where);
            for (int id : animSteps.keySet()) {
                need(id < animCount, where, "animation " + id + " is past anims=" + animCount);
            }
            for (int anim = 0; anim < animCount; anim++) {
                int[][] steps = animSteps.get(anim);
                sprite.anims.add(steps != null ? steps : new int[][] {{anim % frameCount, 1, 0, 0}});
            }
            sprite.palettes = palettes(head.get("palettes"), where);
            return sprite;
        }

        /**
         * The options of frame i: the sprite line's values (lists used in turn by frame number), then
         * those of every "f" line naming the frame (lists used in turn by position in its frame list).
         */
        Map<String, String> frameOptions(int i, int frameCount) {
            // @where follows the last 'f' line that named this frame, so errors about its options
            // point there.
            Map<String, String> o = new LinkedHashMap<>();
            o.put("@where", head.get("@where"));
            for (String key : FRAME_KEYS) {
                if (head.containsKey(key)) {
                    o.put(key, pick(head.get(key), i));
                }
            }
            for (Map<String, String> f : frameOpts) {
                int[] ids = list(f.get("@list"), f.get("@where"));
                for (int k = 0; k < ids.length; k++) {
                    // Every 'f' line's ids are checked each time a frame is looked up, so an id
                    // past the frame count fails on the first frame.
                    need(ids[k] >= 0 && ids[k] < frameCount, f.get("@where"), "frame " + ids[k] + " is past frames=" + frameCount);
                    if (ids[k] != i) {
                        continue;
                    }
                    o.put("@where", f.get("@where"));
                    for (String key : FRAME_KEYS) {
                        if (f.containsKey(key)) {
                            // k is the position in this line's list: "f 2,5 color=AA0000,00AA00"
                            // gives frame 2 the first colour and frame 5 the second.
                            o.put(key, pick(f.get(key), k));
                        }
                    }
                }
            }
            return o;
        }

        /**
         * Offset of the box's top-left from the anchor: for a 20 x 10 box, center gives {-10, -5}
         * and bottom gives {-10, -10}.
         */
        static int[] origin(String spec, int[] wh, String where) {
            switch (spec) {
                case "center":
                    return new int[] {-wh[0] / 2, -wh[1] / 2};
                case "topleft":
                    return new int[] {0, 0};
                case "top":
                    return new int[] {-wh[0] / 2, 0};
                case "bottom":
                    return new int[] {-wh[0] / 2, -wh[1]};
                default:
                    // "at:DX,DY" gives the offset directly.
                    if (spec.startsWith("at:")) {
                        String[] parts = spec.substring(3).split(",");
                        need(parts.length == 2, where, "origin at:DX,DY");
                        return new int[] {parseInt(parts[0], where), parseInt(parts[1], where)};
                    }
                    throw new Bad(where + ": unknown origin " + spec);
            }
        }

        /**
         * Each entry is RRGGBB made opaque, except a bare 0, which stays 0; no option gives the
         * single palette {0}.
         */
        static int[] palettes(String s, String where) {
            if (s == null) {
                return new int[] {0};
            }
            String[] parts = s.split(",");
            int[] out = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                out[i] = parts[i].equals("0") ? 0 : color(parts[i], where);
            }
            return out;
        }

        /** A filled box with a darker 1-px border and a centred label. */
        int[] box(int w, int h, int color, String label, int labelY, int scale) {
            int[] px = new int[w * h];
            // The whole box first takes the darkened colour and the inside is refilled, leaving a
            // one-pixel border; a box 2 pixels wide or less is all border.
            Arrays.fill(px, shade(color, 0.55));
            fill(px, w, h, 1, 1, w - 2, h - 2, color);
            if (!label.isEmpty()) {
                Font.check(label, "label '" + label + "'");
                int r = (color >> 16) & 255, g = (color >> 8) & 255, b = color & 255;
                // Dark ink on light boxes and white on dark ones, by the usual luma weights: pure
                // yellow FFFF00 scores about 0.299 * 255 + 0.587 * 255 = 226, so it gets dark ink.
                int ink = 0.299 * r + 0.587 * g + 0.114 * b > 150 ? 0xFF101010 : 0xFFFFFFFF;
                // Centred by the scaled text width; a label wider than the box starts left of 0,
                // and fill clips it.
                int tx = (w - font.textWidth(label) * scale) / 2;
                int ty = labelY >= 0 ? labelY : (h - 7 * scale) / 2;
                font.draw(px, w, h, label, tx, ty, ink, scale);
            }
            return px;
        }

        /** The grey box put in unlisted entries of a fill=box archive. */
        byte[] placeholder(int archive, int entry) {
            // A 20 x 20 grey box labelled with the entry number, centred on its anchor by the -10,
            // -10 offset, with one frame and one one-tick animation.
            Sprite sprite = new Sprite();
            sprite.addModule(box(20, 20, 0xFF707070, String.valueOf(entry), -1, 1), 20, 20);
            sprite.frames.add(new int[][] {{0, -10, -10, 0}});
            sprite.anims.add(new int[][] {{0, 1, 0, 0}});
            return sprite.payload("placeholder " + archive + "#" + entry);
        }

        /** /1: entry 0 = readObject short[256] char map (0x19, u16 count, s16 each), entry 1 = font. */
        void buildFont(String[] t, String where) {
            // The font and its character map must be entries of the same archive, for example
            // "font 1#1 map=1#0".
            Map<String, String> o = options(t, 2);
            String[] fontRef = t[1].split("#"), mapRef = o.getOrDefault("map", "").split("#");
            need(fontRef.length == 2 && mapRef.length == 2 && fontRef[0].equals(mapRef[0]), where, "font N#E map=N#E in one archive");
            byte[][] entries = archives.get(parseInt(fontRef[0], where));
            need(entries != null, where, "archive " + fontRef[0] + " is not declared before it");
            Sprite sprite = new Sprite();
            // The map is a 0x19 byte, a count of 256, then one s16 per character code: its module,
            // or -1 for codes outside 32 to 126.
            Out map = new Out().u8(0x19).u16(256);
            int[] module = new int[256];
            Arrays.fill(module, -1);
            for (int c = Font.FIRST; c <= Font.LAST; c++) {
                boolean[][] g = font.glyph[c];
                int w = g[0].length;
                int[] px = new int[w * Font.HEIGHT];
                for (int y = 0; y < Font.HEIGHT; y++) {
                    for (int x = 0; x < w; x++) {
                        px[y * w + x] = g[y][x] ? 0xFFFFFFFF : 0;
                    }
                }
                // Modules and frames are added in code order from 32, so 'A' (65) is module and
                // frame 33.
                module[c] = sprite.addModule(px, w, Font.HEIGHT);
                sprite.frames.add(new int[][] {{module[c], 0, 0, 0}});
            }
            for (int c = 0; c < 256; c++) {
                map.u16(module[c]);
            }
            sprite.palettes = palettes(o.get("palettes"), where);
            // The font must name exactly nine palettes.
            need(sprite.palettes.length == 9, where, "the font needs 9 palettes (0..8)");
            entries[parseInt(mapRef[1], where)] = map.get();
            entries[parseInt(fontRef[1], where)] = sprite.payload("font");
        }

        /**
         * Each tile line makes its own 20 x 20 module, frame and one-tick animation, so tile n is
         * module, frame and animation n.
         */
        Sprite buildTiles(String where, String name) {
            Sprite sprite = new Sprite();
            for (int i = 0; i < tileLines.size(); i++) {
                String[] t = tileLines.get(i);
                // Ids must run 0, 1, 2 in file order, so a tile's index is its line's position.
                need(parseInt(t[0], t[4]) == i, t[4], "tile ids must run 0, 1, 2, ...");
                // Without a second colour the tile uses the first at 70 %.
                int c1 = color(t[2], t[4]), c2 = t[3] == null ? shade(c1, 0.7) : color(t[3], t[4]);
                int module = sprite.addModule(tile(t[1], c1, c2, t[4]), 20, 20);
                sprite.frames.add(new int[][] {{module, 0, 0, 0}});
                sprite.anims.add(new int[][] {{sprite.frames.size() - 1, 1, 0, 0}});
            }
            need(!tileLines.isEmpty(), where, "tile set without tiles");
            sprite.palettes = palettes(head.get("palettes"), where);
            // name is "ARCHIVE#ENTRY", which Level.build looks up as "13#" plus the tile set
            // number.
            tileCounts.put(name, tileLines.size());
            return sprite;
        }

        /** One 20x20 tile in the given style; c2 is the style's second colour. */
        static int[] tile(String style, int c1, int c2, String where) {
            // 400 pixels, row-major, index y * 20 + x; pixels a style does not paint stay 0, fully
            // transparent.
            int[] px = new int[400];
            // c1 at 70 %, used for the speckles and edges of several styles.
            int dark = shade(c1, 0.7);
            switch (style) {
                case "sky":
                    Arrays.fill(px, c1);
                    break;
                case "stars":
                    Arrays.fill(px, c1);
                    for (int[] p : new int[][] {{3, 4}, {14, 2}, {9, 11}, {17, 15}, {5, 17}}) {
                        px[p[1] * 20 + p[0]] = c2;
                    }
                    break;
                case "cloud":
                    Arrays.fill(px, c1);
                    for (int y = 6; y < 15; y++) {
                        for (int x = 1; x < 19; x++) {
                            // An ellipse centred at (9.5, 10) with radii 9 and 4.5, drawn in c2
                            // over rows 6 to 14.
                            double dx = (x - 9.5) / 9, dy = (y - 10) / 4.5;
                            if (dx * dx + dy * dy < 1) {
                                px[y * 20 + x] = c2;
                            }
                        }
                    }
                    break;
                case "hills":
                    for (int x = 0; x < 20; x++) {
                        // The skyline is 12 - round(5 sin(pi x / 20)): row 12 at x 0 and row 7 at
                        // x 10, with c1 above it and c2 from it down.
                        int top = 12 - (int) Math.round(5 * Math.sin(Math.PI * x / 20));
                        for (int y = 0; y < 20; y++) {
                            px[y * 20 + x] = y < top ? c1 : c2;
                        }
                    }
                    break;
                case "solid":
                    Arrays.fill(px, c1);
                    for (int[] p : new int[][] {{4, 3}, {13, 6}, {7, 12}, {16, 15}, {2, 17}, {10, 18}}) {
                        px[p[1] * 20 + p[0]] = dark;
                    }
                    break;
                case "ground":
                    // A c2 body under a five-row c1 top, with a lighter first row and a darker
                    // line just below the top.
                    Arrays.fill(px, c2);
                    fill(px, 20, 20, 0, 0, 20, 5, c1);
                    fill(px, 20, 20, 0, 0, 20, 1, shade(c1, 1.25));
                    fill(px, 20, 20, 0, 5, 20, 1, shade(c2, 0.7));
                    for (int[] p : new int[][] {{4, 9}, {13, 11}, {8, 15}, {17, 17}}) {
                        px[p[1] * 20 + p[0]] = shade(c2, 0.7);
                    }
                    break;
                case "brick":
                    Arrays.fill(px, c2);
                    for (int row = 0; row < 2; row++) {
                        // Two rows of bricks 9 high with a one-pixel mortar line; joints at x 9
                        // and 19 in the first row and 4 and 14 in the second, so they alternate.
                        int y0 = row * 10, joint = row == 0 ? 9 : 4;
                        fill(px, 20, 20, 0, y0, 20, 9, c1);
                        fill(px, 20, 20, joint, y0, 1, 9, c2);
                        fill(px, 20, 20, joint + 10, y0, 1, 9, c2);
                    }
                    break;
                case "plank":
                    // A plank covers only the top seven rows; the rest stays transparent.
                    fill(px, 20, 20, 0, 0, 20, 7, c1);
                    fill(px, 20, 20, 0, 0, 20, 1, shade(c1, 1.25));
                    fill(px, 20, 20, 0, 6, 20, 1, dark);
                    px[3 * 20 + 3] = dark;
                    px[3 * 20 + 16] = dark;
                    break;
                case "crate":
                    Arrays.fill(px, dark);
                    fill(px, 20, 20, 2, 2, 16, 16, c1);
                    // Two diagonals across the inner square, from (2, 2) to (17, 17) and from (17,
                    // 2) to (2, 17).
                    for (int i = 2; i < 18; i++) {
                        px[i * 20 + i] = dark;
                        px[i * 20 + 19 - i] = dark;
                    }
                    break;
                case "post":
                    // post and torch paint only their shapes, leaving the rest transparent.
                    fill(px, 20, 20, 8, 2, 4, 18, c1);
                    fill(px, 20, 20, 7, 0, 6, 3, dark);
                    break;
                case "torch":
                    fill(px, 20, 20, 9, 8, 2, 12, c1);
                    fill(px, 20, 20, 7, 3, 6, 5, c2);
                    fill(px, 20, 20, 9, 1, 2, 2, shade(c2, 1.2));
                    break;
                case "window":
                    Arrays.fill(px, c1);
                    // A dark frame, a c2 pane inside it and a dark bar down the middle.
                    fill(px, 20, 20, 4, 3, 12, 14, dark);
                    fill(px, 20, 20, 5, 4, 10, 12, c2);
                    fill(px, 20, 20, 9, 4, 2, 12, dark);
                    break;
                default:
                    throw new Bad(where + ": unknown tile style " + style);
            }
            return px;
        }
    }

    // ---------------------------------------------------------------- strings

    /** /12: blocks 0..8; block 0 and 8 from res/strings.txt, 1..7 from the level files. */
    static final class Strings {
        /**
         * Block 0 must hold exactly 151 texts and block 8 exactly 30; check enforces both.
         */
        static final int BLOCK0_COUNT = 151, GUILD_COUNT = 30;

        static void build(Path p) {
            Map<Integer, TreeMap<Integer, String>> blocks = new TreeMap<>();
            TreeMap<Integer, String> cur = null;
            int curBlock = -1;
            List<String> ls = lines(p);
            for (int i = 0; i < ls.size(); i++) {
                String l = ls.get(i), where = p + ":" + (i + 1);
                if (skip(l)) {
                    continue;
                }
                if (l.startsWith("@")) {
                    curBlock = parseInt(l.substring(1).trim(), where);
                    if (curBlock != 0 && curBlock != 8) {
                        throw new Bad(where + ": only blocks 0 and 8 live here; level lines go in res/levels/L*.txt");
                    }
                    cur = blocks.computeIfAbsent(curBlock, k -> new TreeMap<>());
                    continue;
                }
                if (cur == null) {
                    throw new Bad(where + ": text before the first @block line");
                }
                put(cur, l, where);
            }
            // putAll adds the level blocks 1 to 7, which Level.build filled earlier.
            blocks.putAll(levelText);
            check(blocks, p.toString());
            List<byte[]> payloads = new ArrayList<>();
            // All nine blocks are written, even empty ones, which are just a zero count.
            for (int b = 0; b <= 8; b++) {
                byte[] block = block(blocks.getOrDefault(b, new TreeMap<>()), "block " + b);
                if (block.length >= 32768) {
                    throw new Bad("string block " + b + " is " + block.length + " bytes; it must stay below 32768");
                }
                payloads.add(block);
            }
            files.put("12", archive(payloads));
        }

        /** Adds one "id=text" line. */
        static void put(TreeMap<Integer, String> block, String line, String where) {
            // Splits at the first '=', so a text may itself contain '='; an id may appear only
            // once per block.
            int eq = line.indexOf('=');
            if (eq < 0) {
                throw new Bad(where + ": expected id=text");
            }
            int id = parseInt(line.substring(0, eq).trim(), where);
            if (block.containsKey(id)) {
                throw new Bad(where + ": id " + id + " is given twice");
            }
            String text = unescape(line.substring(eq + 1), where);
            Font.check(text, where);
            block.put(id, text);
        }

        /**
         * Backslash-n becomes a newline, two backslashes one backslash and backslash-u with four
         * hex digits one character; a backslash followed by a digit is kept as both characters for
         * the game's scrolling text.
         */
        static String unescape(String s, String where) {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (i + 1 >= s.length()) {
                    throw new Bad(where + ": a text may not end with a backslash");
                }
                char next = s.charAt(++i);
                if (next == 'n') {
                    out.append('\n');
                } else if (next == '\\') {
                    out.append('\\');
                } else if (next == 'u' && i + 4 < s.length()) {
                    out.append((char) hex(s.substring(i + 1, i + 5), where));
                    // Skips the four hex digits; the loop's i++ then moves past the last one.
                    i += 4;
                } else if (next >= '0' && next <= '9') {
                    out.append('\\').append(next); // highlight code of the scrolling text
                } else {
                    throw new Bad(where + ": unknown escape \\" + next);
                }
            }
            return out.toString();
        }

        /** u32 count; u32 end[count] (relative to the text start); UTF-8 text. */
        static byte[] block(TreeMap<Integer, String> strings, String name) {
            // count is the highest id + 1, so ids must run from 0 with no gap. Ends are cumulative
            // byte lengths: texts "ab" and "c" give count 2, ends 2 and 3, then "abc".
            int count = strings.isEmpty() ? 0 : strings.lastKey() + 1;
            Out o = new Out().u32(count);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            for (int i = 0; i < count; i++) {
                if (!strings.containsKey(i)) {
                    throw new Bad(name + ": id " + i + " is missing");
                }
                // Lengths are in UTF-8 bytes, not characters.
                byte[] b = strings.get(i).getBytes(StandardCharsets.UTF_8);
                text.write(b, 0, b.length);
                o.u32(text.size());
            }
            return o.bytes(text.toByteArray()).get();
        }

        /** A line the dialog code reads: not empty, and a leading digit only as a "d:" prefix. */
        static void dialogLine(String s, String where) {
            // "3:Go" passes, as does any text not starting with a digit; "3Go" or "3:" stop the
            // tool.
            if (s.isEmpty()) {
                throw new Bad(where + ": a dialog text may not be empty");
            }
            if (Character.isDigit(s.charAt(0)) && (s.length() < 3 || s.charAt(1) != ':')) {
                throw new Bad(where + ": a dialog text may start with a digit only as 'd:text'");
            }
        }

        static void check(Map<Integer, TreeMap<Integer, String>> blocks, String where) {
            TreeMap<Integer, String> b0 = blocks.get(0), b8 = blocks.get(8);
            // Size and last key together require a complete block, every id from 0 to count - 1.
            if (b0 == null || b0.size() != BLOCK0_COUNT || b0.lastKey() != BLOCK0_COUNT - 1) {
                throw new Bad(where + ": block 0 must hold every id 0.." + (BLOCK0_COUNT - 1));
            }
            if (b8 == null || b8.size() != GUILD_COUNT || b8.lastKey() != GUILD_COUNT - 1) {
                throw new Bad(where + ": block 8 must hold every id 0.." + (GUILD_COUNT - 1));
            }
            for (Map.Entry<Integer, String> e : b0.entrySet()) {
                if (e.getValue().isEmpty()) {
                    throw new Bad(where + ": 0:" + e.getKey() + " is empty");
                }
            }
            if (!b0.get(28).contains("$VVV")) {
                throw new Bad(where + ": 0:28 must contain $VVV (the version goes there)");
            }
            if (b0.get(17).equals(b0.get(18)) || b0.get(17).equals(b0.get(20)) || b0.get(18).equals(b0.get(20))) {
                throw new Bad(where + ": 0:17, 0:18 and 0:20 must all differ");
            }
            // Texts 59, 60 and 132 of block 0 must also meet the dialog line rules.
            for (int id : new int[] {59, 60, 132}) {
                dialogLine(b0.get(id), where + ": 0:" + id);
            }
            for (Map.Entry<Integer, String> e : b8.entrySet()) {
                if (e.getValue().isEmpty()) {
                    throw new Bad(where + ": 8:" + e.getKey() + " is empty");
                }
            }
        }
    }

    // ---------------------------------------------------------------- levels

    /** One level archive /5+L from res/levels/L<L>.txt (10 entries, see GameCanvas.loadLevelStep). */
    static final class Level {
        /**
         * An actor's type number is its word's index here, player 0 to zone 5.
         */
        static final String[] TYPES = {"player", "guard", "coin", "checkpoint", "captive", "zone"};
        /**
         * MAX_PROPS caps the values of one actor record; MAX_DIALOG caps the line range of one
         * dialog command.
         */
        static final int MAX_PROPS = 20, MAX_DIALOG = 15;
        /**
         * Loaded on the first level and shared by all of them.
         */
        static Map<Character, int[]> legend;

        static void build(int level) {
            if (legend == null) {
                legend = legend(res.resolve("levels").resolve("legend.txt"));
            }
            Path p = res.resolve("levels").resolve("L" + level + ".txt");
            Map<String, List<String[]>> sec = sections(p);
            List<String[]> map = sec.get("map"), back = sec.get("back");
            if (map == null || back == null || !sec.containsKey("actors") || !sec.containsKey("scripts")) {
                throw new Bad(p + ": needs [map], [back], [actors], [text] and [scripts]");
            }
            // Width comes from the first row and height from the number of rows; every other row
            // must match that width.
            int h = map.size(), w = map.get(0)[0].length();
            if (w < 20 || h < 12 || w > 255 * 4) {
                throw new Bad(p + ": the map must be at least 20 x 12 cells, is " + w + " x " + h);
            }
            byte[] collision = new byte[w * h], bottom = new byte[w * h], top = new byte[w * h];
            // TILE_SETS holds each level's bottom set at 2 * level and top set at 2 * level + 1:
            // level 3 uses sets 1 and 3.
            int bottomTiles = tileCounts.get("13#" + TILE_SETS[2 * level]);
            int topTiles = tileCounts.get("13#" + TILE_SETS[2 * level + 1]);
            for (int y = 0; y < h; y++) {
                String row = map.get(y)[0], where = map.get(y)[1];
                if (row.length() != w) {
                    throw new Bad(where + ": map rows must all be " + w + " wide");
                }
                for (int x = 0; x < w; x++) {
                    int[] cell = legend.get(row.charAt(x));
                    if (cell == null) {
                        throw new Bad(where + ": '" + row.charAt(x) + "' is not in legend.txt");
                    }
                    // A bottom tile of 0xFF is exempt from the tile set check.
                    if (cell[1] != 0xFF && cell[1] >= bottomTiles) {
                        throw new Bad(where + ": bottom tile " + cell[1] + " is not in tile set " + TILE_SETS[2 * level]);
                    }
                    // Cells are row-major, index y * w + x, one byte each.
                    collision[y * w + x] = (byte) cell[0];
                    bottom[y * w + x] = (byte) cell[1];
                }
            }
            if (back.size() != h) {
                throw new Bad(p + ": [back] needs one line per map row (" + h + ")");
            }
            for (int y = 0; y < h; y++) {
                String row = back.get(y)[0], where = back.get(y)[1];
                for (int x = 0; x < w; x++) {
                    // Back rows repeat to fill the width: "01" over a 20-wide map alternates tiles
                    // 0 and 1; each character is one hex digit, so at most 16 top tiles can be
                    // named.
                    int id = Character.digit(row.charAt(x % row.length()), 16);
                    if (id < 0 || id >= topTiles) {
                        throw new Bad(where + ": top tile '" + row.charAt(x % row.length()) + "' is not in tile set "
                                + TILE_SETS[2 * level + 1]);
                    }
                    top[y * w + x] = (byte) id;
                }
            }
            TreeMap<Integer, String> text = new TreeMap<>();
            // [text] is read with a default, so a level without it has an empty text block.
            for (String[] l : sec.getOrDefault("text", List.of())) {
                Strings.put(text, l[0], l[1]);
            }
            Map<Integer, Integer> scriptIds = new TreeMap<>();
            // Scripts are read before actors so that zones can check their script ids and count
            // how often each is started.
            byte[] scripts = scripts(sec.get("scripts"), text, scriptIds, p);
            byte[] actors = actors(sec.get("actors"), w, h, scriptIds, p);
            // Every script must be started by at least one zone.
            for (int id : scriptIds.keySet()) {
                if (scriptIds.get(id) == 0) {
                    throw new Bad(p + ": script " + id + " is started by no zone");
                }
            }
            // Level L's text becomes string block L + 1.
            levelText.put(1 + level, text);
            byte[] dims = new Out().u16(w).u16(h).get();
            // Four cells per byte, all zero: a 20 x 12 map needs (240 + 3) / 4 = 60 bytes.
            byte[] flips = new byte[(w * h + 3) / 4];
            // Ten entries: actors, collision, dims, bottom tiles, dims, flips, scripts, top tiles,
            // dims, flips.
            files.put(String.valueOf(5 + level), archive(List.of(actors, collision, dims, bottom, dims, flips, scripts, top,
                    dims, flips)));
        }

        /** legend.txt: "char collision bottomTile description"; '#' is a map character, not a comment. */
        static Map<Character, int[]> legend(Path p) {
            Map<Character, int[]> m = new LinkedHashMap<>();
            List<String> ls = lines(p);
            for (int i = 0; i < ls.size(); i++) {
                String l = ls.get(i), where = p + ":" + (i + 1);
                String[] t = l.trim().split("\\s+");
                // a data line has a number second; other lines (blank or "# ...") are comments
                if (t.length < 2 || !t[1].matches("\\d+")) {
                    continue;
                }
                // The character must be a single code unit, and a line needs at least three
                // fields.
                if (t[0].length() != 1 || t.length < 3) {
                    throw new Bad(where + ": expected 'char collision bottomTile ...'");
                }
                // Collision is decimal (the second field must be digits) and the tile hex: "# 1
                // 0A" gives collision 1, tile 10.
                int collision = parseInt(t[1], where), tile = hex(t[2], where);
                if (collision < 0 || collision > 127 || tile < 0 || tile > 255) {
                    throw new Bad(where + ": collision 0..127, tile 00..FF");
                }
                m.put(t[0].charAt(0), new int[] {collision, tile});
            }
            return m;
        }

        /** "[name]" sections; each line kept with its file:line. The map keeps '#' lines. */
        static Map<String, List<String[]>> sections(Path p) {
            // A section named again replaces the earlier section's lines.
            Map<String, List<String[]>> m = new LinkedHashMap<>();
            List<String[]> cur = null;
            String name = null;
            List<String> ls = lines(p);
            for (int i = 0; i < ls.size(); i++) {
                String l = ls.get(i).trim(), where = p + ":" + (i + 1);
                if (l.startsWith("[") && l.endsWith("]")) {
                    name = l.substring(1, l.length() - 1);
                    cur = new ArrayList<>();
                    m.put(name, cur);
                    continue;
                }
                // '#' lines are comments everywhere except in [map], where '#' is a cell.
                if (l.isEmpty() || (l.startsWith("#") && !"map".equals(name))) {
                    continue;
                }
                if (cur == null) {
                    throw new Bad(where + ": line before the first [section]");
                }
                // Lines are kept trimmed, together with their file:line.
                cur.add(new String[] {l, where});
            }
            return m;
        }

        /** Entry 0: {s8 len; len x s16 props}: type, x, y, id, then the type's own values. */
        static byte[] actors(List<String[]> lines, int w, int h, Map<Integer, Integer> scriptIds, Path p) {
            Out o = new Out();
            int players = 0, actorCount = 0;
            for (String[] l : lines) {
                String where = l[1];
                String[] t = l[0].split("\\s+");
                // The type is the first word's index in TYPES.
                int type = Arrays.asList(TYPES).indexOf(t[0]);
                if (type < 0 || t.length < 3) {
                    throw new Bad(where + ": expected '<" + String.join("|", TYPES) + "> col row [key=value ...]'");
                }
                int col = parseInt(t[1], where), row = parseInt(t[2], where);
                if (col < 0 || col >= w || row < 0 || row >= h) {
                    throw new Bad(where + ": cell " + col + "," + row + " is outside the map");
                }
                Map<String, String> opt = options(t, 3);
                // Cells become pixel positions at 20 per cell: column 3, row 5 gives x 70 (the
                // cell centre) and y 120 (the cell bottom).
                List<Integer> props = new ArrayList<>(List.of(type, col * 20 + 10, row * 20 + 20, num(opt, "id", 0, where)));
                switch (type) {
                    case 0:
                        // The player must come first; the count after the loop allows exactly one.
                        if (actorCount != 0) {
                            throw new Bad(where + ": the player must be the first actor");
                        }
                        players++;
                        break;
                    case 1:
                        // Guards add health (default 3), captives an index 0 to 4, zones their
                        // script id and a size defaulting to 40 x 60; other types add nothing.
                        props.add(num(opt, "health", 3, where));
                        break;
                    case 4: {
                        int index = num(opt, "index", -1, where);
                        if (index < 0 || index > 4) {
                            throw new Bad(where + ": captive needs index=0..4");
                        }
                        props.add(index);
                        break;
                    }
                    case 5: {
                        int script = num(opt, "script", -1, where);
                        if (!scriptIds.containsKey(script)) {
                            throw new Bad(where + ": zone starts script " + script + ", which [scripts] does not define");
                        }
                        // Counts the zones that start each script; build then rejects any script
                        // counted 0.
                        scriptIds.put(script, scriptIds.get(script) + 1);
                        props.add(script);
                        props.add(num(opt, "w", 40, where));
                        props.add(num(opt, "h", 60, where));
                        break;
                    }
                    default:
                        break;
                }
                if (props.size() > MAX_PROPS) {
                    throw new Bad(where + ": more than " + MAX_PROPS + " values");
                }
                // Each record is a count byte and that many 16-bit values; a zone record has
                // seven.
                o.u8(props.size());
                for (int v : props) {
                    o.u16(v);
                }
                actorCount++;
            }
            if (players != 1) {
                throw new Bad(p + ": a level needs exactly one player record, has " + players);
            }
            return o.get();
        }

        /**
         * Values must fit 16 bits signed, so u16 never has to cut one.
         */
        static int num(Map<String, String> opt, String key, int dflt, String where) {
            int value = opt.containsKey(key) ? parseInt(opt.get(key), where) : dflt;
            if (value < -32768 || value > 32767) {
                throw new Bad(where + ": " + key + " does not fit in 16 bits");
            }
            return value;
        }

        /** Mnemonic -> {command, argument count}; see Level.command for the payloads. */
        static final Map<String, int[]> COMMANDS = new LinkedHashMap<>();

        static {
            // Each mnemonic maps to the byte code written and the number of values its 'at' line
            // must give; stopmusic takes none.
            COMMANDS.put("camera", new int[] {11, 2});
            COMMANDS.put("center", new int[] {12, 2});
            COMMANDS.put("move", new int[] {21, 2});
            COMMANDS.put("frame", new int[] {22, 1});
            COMMANDS.put("setflags", new int[] {23, 1});
            COMMANDS.put("clearflags", new int[] {24, 1});
            COMMANDS.put("skip", new int[] {37, 1});
            COMMANDS.put("end", new int[] {38, 1});
            COMMANDS.put("dialog", new int[] {39, 2});
            COMMANDS.put("place", new int[] {100, 3});
            COMMANDS.put("track", new int[] {102, 1});
            COMMANDS.put("stopmusic", new int[] {103, 0});
            COMMANDS.put("prompt", new int[] {105, 1});
            COMMANDS.put("branch", new int[] {106, 2});
            COMMANDS.put("message", new int[] {107, 2});
        }

        /** A script block: its target (0 none, 1 camera, 2 actor, 3 spawned actor), the actor id, and
         *  its command groups by start time. */
        static final class Block {
            /**
             * target selects the block's subject; id is written only for targets 2 and 3.
             */
            final int target, id;
            /**
             * Commands grouped by start time; the TreeMap keeps groups in time order, and commands
             * at the same time share a group in line order.
             */
            final TreeMap<Integer, List<byte[]>> groups = new TreeMap<>();

            Block(int target, int id) {
                this.target = target;
                this.id = id;
            }
        }

        /**
         * Entry 6: s8 nScripts; per script u16 id, s8 nBlocks, u16 0; per block u8 target, u8 0,
         * [u16 id for targets 2/3], u16 nGroups; per group u16 startTime, s8 nCmds, cmds (s8 cmd + payload).
         * Fills ids with each script id (mapped to 0 zones so far).
         */
        static byte[] scripts(List<String[]> lines, TreeMap<Integer, String> text, Map<Integer, Integer> ids, Path p) {
            // Script id to its blocks, in file order.
            Map<Integer, List<Block>> scripts = new LinkedHashMap<>();
            List<Block> blocks = null;
            Block block = null;
            for (String[] l : lines) {
                String where = l[1];
                String[] t = l[0].split("\\s+");
                if (t[0].equals("script")) {
                    int id = parseInt(t[1], where);
                    // ids also serves as the list of defined scripts, each starting at a zone
                    // count of 0.
                    if (ids.containsKey(id) || id <= 0 || id > 32767) {
                        throw new Bad(where + ": script ids must be unique and 1..32767");
                    }
                    ids.put(id, 0);
                    blocks = new ArrayList<>();
                    scripts.put(id, blocks);
                    block = null;
                } else if (blocks == null) {
                    throw new Bad(where + ": expected 'script ID' first");
                } else if (t[0].equals("block")) {
                    // The target word sets the number; actor and spawn need an id, none and camera
                    // must not have one.
                    int target = Arrays.asList("none", "camera", "actor", "spawn").indexOf(t.length > 1 ? t[1] : "");
                    if (target < 0 || (target >= 2) != (t.length == 3)) {
                        throw new Bad(where + ": block none | camera | actor ID | spawn ID");
                    }
                    block = new Block(target, target >= 2 ? parseInt(t[2], where) : 0);
                    blocks.add(block);
                } else if (t[0].equals("at") && t.length > 1) {
                    // An 'at' line before any block line opens an implicit target-0 block.
                    if (block == null) {
                        block = new Block(0, 0);
                        blocks.add(block);
                    }
                    int time = parseInt(t[1], where);
                    // Times may repeat but never go back within a block: "at 5", "at 5", "at 3"
                    // fails on the third.
                    if (time < 0 || time > 32767 || (!block.groups.isEmpty() && block.groups.lastKey() > time)) {
                        throw new Bad(where + ": times are 0..32767 and must not go down within a block");
                    }
                    block.groups.computeIfAbsent(time, k -> new ArrayList<>()).add(command(t, text, where));
                } else {
                    throw new Bad(where + ": expected script, block or at");
                }
            }
            // Counts are single bytes read as signed, so 127 is the limit for scripts, blocks per
            // script and commands per time.
            if (scripts.size() > 127) {
                throw new Bad(p + ": at most 127 scripts");
            }
            Out o = new Out().u8(scripts.size());
            for (Map.Entry<Integer, List<Block>> script : scripts.entrySet()) {
                if (script.getValue().size() > 127) {
                    throw new Bad(p + ": script " + script.getKey() + " has more than 127 blocks");
                }
                // The u16 0 after the block count is a fixed zero field.
                o.u16(script.getKey()).u8(script.getValue().size()).u16(0);
                for (Block b : script.getValue()) {
                    // Likewise a zero byte follows each block's target.
                    o.u8(b.target).u8(0);
                    if (b.target >= 2) {
                        o.u16(b.id);
                    }
                    o.u16(b.groups.size());
                    for (Map.Entry<Integer, List<byte[]>> group : b.groups.entrySet()) {
                        if (group.getValue().size() > 127) {
                            throw new Bad(p + ": more than 127 commands at one time");
                        }
                        o.u16(group.getKey()).u8(group.getValue().size());
                        for (byte[] cmd : group.getValue()) {
                            o.bytes(cmd);
                        }
                    }
                }
            }
            return o.get();
        }

        /** One command: "at T name args..." -> s8 cmd + payload. */
        static byte[] command(String[] t, TreeMap<Integer, String> text, String where) {
            // t[0] is "at", t[1] the time, t[2] the mnemonic, and the rest its values.
            if (t.length < 3 || !COMMANDS.containsKey(t[2])) {
                throw new Bad(where + ": expected 'at TIME <" + String.join("|", COMMANDS.keySet()) + "> ...'");
            }
            int[] spec = COMMANDS.get(t[2]);
            if (t.length - 3 != spec[1]) {
                throw new Bad(where + ": " + t[2] + " takes " + spec[1] + " values");
            }
            int[] args = new int[spec[1]];
            for (int i = 0; i < args.length; i++) {
                // on and off stand for 4 and 5, so "skip on" writes 4; any other word must be a
                // number.
                args[i] = t[3 + i].equals("on") ? 4 : t[3 + i].equals("off") ? 5 : parseInt(t[3 + i], where);
            }
            Out o = new Out().u8(spec[0]);
            switch (spec[0]) {
                case 11:
                case 12:
                case 21:
                    // camera, center and move carry two 16-bit values.
                    return o.u16(args[0]).u16(args[1]).get();
                case 22:
                    return o.u8(args[0]).get();
                case 23:
                case 24:
                    // A mask of 0x81 is written as 00 00 81 00, the low half zero.
                    if (args[0] < 0 || args[0] > 0x7FFF) {
                        throw new Bad(where + ": flag mask 0..0x7FFF");
                    }
                    // The mask is the high half of the 32-bit payload.
                    return o.u16(0).u16(args[0]).get();
                case 37:
                    if (args[0] != 4 && args[0] != 5) {
                        throw new Bad(where + ": skip on | off");
                    }
                    return o.u16(args[0]).get();
                case 38:
                    if (args[0] < 0 || args[0] > 4) {
                        throw new Bad(where + ": end 0..4 (3 = results)");
                    }
                    // The end code, followed by a zero half.
                    return o.u16(args[0]).u16(0).get();
                case 39: {
                    // FIRST to LAST with at most 15 lines, each in the level's [text] and a valid
                    // dialog line; "dialog 1 3" writes 00 00 01 00 03 00.
                    if (args[1] < args[0] || args[1] - args[0] + 1 > MAX_DIALOG) {
                        throw new Bad(where + ": dialog FIRST LAST with at most " + MAX_DIALOG + " lines");
                    }
                    for (int i = args[0]; i <= args[1]; i++) {
                        if (!text.containsKey(i)) {
                            throw new Bad(where + ": dialog line " + i + " is not in [text]");
                        }
                        Strings.dialogLine(text.get(i), where + ": line " + i);
                    }
                    return o.u16(0).u16(args[0]).u16(args[1]).get();
                }
                case 100:
                    return o.u16(args[0]).u16(args[1]).u16(args[2]).get();
                case 102:
                    // There are 32 tracks, so 0 to 31.
                    if (args[0] < 0 || args[0] > 31) {
                        throw new Bad(where + ": track 0..31");
                    }
                    return o.u16(args[0]).get();
                case 103:
                    return o.get();
                case 105:
                    // Only one of these five key values is accepted.
                    if (args[0] != 4 && args[0] != 16 && args[0] != 32 && args[0] != 64 && args[0] != 256) {
                        throw new Bad(where + ": prompt key 4, 16, 32, 64 or 256");
                    }
                    return o.u16(args[0]).get();
                case 106:
                    return o.u16(args[0]).u16(args[1]).get();
                case 107:
                    // The text id must be in [text] and not empty; the second value is written as
                    // given.
                    if (!text.containsKey(args[0]) || text.get(args[0]).isEmpty()) {
                        throw new Bad(where + ": message " + args[0] + " is not in [text]");
                    }
                    return o.u16(args[0]).u16(args[1]).get();
                // Reached only by a COMMANDS code without a case here, so a new mnemonic needs a
                // case as well.
                default:
                    throw new Bad(where + ": unhandled command " + spec[0]);
            }
        }
    }

    // ---------------------------------------------------------------- sounds

    /** /15: one small MIDI file per track; /0: u8 count, then {u8 len, MIME type} per track. */
    static final class Sounds {
        /**
         * A note length counts sixteenths, 24 ticks each at this resolution.
         */
        static final int TRACKS = 32, TICKS = 96; // ticks per quarter note
        /**
         * Matches "R:LENGTH" or NAME, an optional # or b, and a one-digit octave that may be
         * negative, then ":LENGTH": "C#4:4", "Bb-1:2", "R:8".
         */
        static final Pattern NOTE = Pattern.compile("(R|([A-G])([#b]?)(-?\\d)):(\\d+)");

        /**
         * Each line is "id name program tempo notes..."; all 32 tracks must be given by the end of
         * the file.
         */
        static void build(Path p) {
            byte[][] tracks = new byte[TRACKS][];
            List<String> ls = lines(p);
            for (int i = 0; i < ls.size(); i++) {
                String where = p + ":" + (i + 1);
                if (skip(ls.get(i))) {
                    continue;
                }
                String[] t = ls.get(i).trim().split("\\s+");
                if (t.length < 5) {
                    throw new Bad(where + ": expected 'id name program tempo notes...'");
                }
                int id = parseInt(t[0], where);
                // Ids 0 to 31, each only once.
                if (id < 0 || id >= TRACKS || tracks[id] != null) {
                    throw new Bad(where + ": track id must be 0.." + (TRACKS - 1) + " and unique");
                }
                tracks[id] = midi(parseInt(t[2], where), parseInt(t[3], where), Arrays.copyOfRange(t, 4, t.length), where);
            }
            Out mime = new Out().u8(TRACKS);
            for (int i = 0; i < TRACKS; i++) {
                if (tracks[i] == null) {
                    throw new Bad(p + ": track " + i + " is missing");
                }
                // Every track is declared as "audio/midi", ten bytes long.
                mime.u8(10).bytes("audio/midi".getBytes(StandardCharsets.US_ASCII));
            }
            files.put("0", mime.get());
            // Track i becomes entry i of /15.
            files.put("15", archive(Arrays.asList(tracks)));
        }

        /** Format 0 MIDI: tempo, program change, then each note as note-on / note-off on channel 0. */
        static byte[] midi(int program, int bpm, String[] notes, String where) {
            if (program < 0 || program > 127 || bpm < 20 || bpm > 400) {
                throw new Bad(where + ": program 0..127, tempo 20..400");
            }
            ByteArrayOutputStream events = new ByteArrayOutputStream();
            // Microseconds per quarter note: 120 bpm gives 500000.
            int usPerQuarter = 60000000 / bpm;
            // The Set Tempo meta event FF 51 03 with its three-byte value, high byte first by the
            // shifts.
            write(events, 0, 0xFF, 0x51, 3, usPerQuarter >> 16, usPerQuarter >> 8, usPerQuarter);
            // Program change on channel 0.
            write(events, 0, 0xC0, program);
            int delay = 0;
            for (String note : notes) {
                Matcher m = NOTE.matcher(note);
                if (!m.matches()) {
                    throw new Bad(where + ": bad note " + note + " (NAME[#|b]OCTAVE:LENGTH or R:LENGTH)");
                }
                // LENGTH counts sixteenths: 4 gives 96 ticks, a quarter note, and 1 gives 24.
                int len = Integer.parseInt(m.group(5)) * TICKS / 4;
                if (m.group(1).equals("R")) {
                    // A rest only lengthens the delay before the next note-on.
                    delay += len;
                    continue;
                }
                // Key = 12 per octave counted from octave -1, plus the letter's place in "C D EF G
                // A B", plus one for a sharp or minus one for a flat: C4 is 12 * 5 + 0 = 60, A4 is
                // 60 + 9 = 69, Bb3 is 48 + 11 - 1 = 58.
                int key = 12 * (Integer.parseInt(m.group(4)) + 1) + "C D EF G A B".indexOf(m.group(2))
                        + (m.group(3).equals("#") ? 1 : m.group(3).equals("b") ? -1 : 0);
                if (key < 0 || key > 127) {
                    throw new Bad(where + ": note " + note + " is out of range");
                }
                // Note-on at velocity 100 after any rest, then note-off one note length later.
                write(events, delay, 0x90, key, 100);
                write(events, len, 0x80, key, 0);
                delay = 0;
            }
            // The End of Track meta event, after any trailing rest.
            write(events, delay, 0xFF, 0x2F, 0);
            byte[] body = events.toByteArray();
            Out o = new Out();
            // Header chunk: length 6, format 0, one track, and 96 ticks per quarter note as the
            // division.
            o.bytes("MThd".getBytes(StandardCharsets.US_ASCII)).bytes(be32(6)).bytes(new byte[] {0, 0, 0, 1, 0, (byte) TICKS});
            o.bytes("MTrk".getBytes(StandardCharsets.US_ASCII)).bytes(be32(body.length)).bytes(body);
            return o.get();
        }

        /** Delta time as a variable-length number, then the event bytes. */
        static void write(ByteArrayOutputStream o, int delta, int... bytes) {
            // Builds the variable-length number in buf low byte first: the lowest 7 bits without
            // the high bit, each higher group shifted in below it with 0x80 set. Bytes then go out
            // from the low end, most significant group first: a delta of 200 gives buf 0x48, then
            // 0x4881, written as 81 48.
            int buf = delta & 0x7F;
            while ((delta >>= 7) > 0) {
                buf = (buf << 8) | 0x80 | (delta & 0x7F);
            }
            while (true) {
                o.write(buf & 0xFF);
                if ((buf & 0x80) == 0) {
                    break;
                }
                buf >>= 8;
            }
            // Event bytes are cut to 8 bits, so callers may pass shifted ints such as usPerQuarter
            // >> 8.
            for (int b : bytes) {
                o.write(b & 0xFF);
            }
        }
    }
}
