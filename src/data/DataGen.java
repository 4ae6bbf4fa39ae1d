import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Writes every data file the game loads (see RESOURCES.md) into the build output, from the
 * readable sources beside it: texts.txt, trophies.txt and levels.txt. Every value is
 * little-endian. Images are flat-colour placeholders; only the two fonts are drawn glyphs.
 * Usage: java -Djava.awt.headless=true DataGen.java srcDataDir outDir
 */
public class DataGen {
    static Path src, out;

    // colours of the placeholder art, one per role
    static final int WHITE = 0xFFFFFF, YELLOW = 0xFFE040, ORANGE = 0xFF9020, RED = 0xE03030,
            GREY = 0x8A8A8A, GOLD = 0xE0B030, MAGENTA = 0xD040D0, PANEL = 0x1E4A30,
            PANEL_DARK = 0x12301E, UI_LIGHT = 0x90DB2A, UI_MID = 0x5A9A20, SKIN = 0xE0B080;
    static final int[] FORM_COLORS = {0x3060E0, 0x30B8E0, 0x20A0A0, 0x5A70B0, 0xB0A8F0,
            0x4088FF, 0x2840A0, 0x80C8FF, 0x6040D0, 0xD0E8FF};
    /** Half the body size per form 0..9 (GameEngine.spriteSize). */
    static final int[] FORM_HALF = {16, 13, 11, 12, 10, 10, 15, 9, 15, 3};
    /** The attack point that lands the blow: frameB for close-combat forms, 2 (aim point) else. */
    static final int[] FORM_HIT = {6, 2, 2, 2, 2, 2, 2, 2, 3, 1};
    /** Bin chunk -> R1 chunk of the form pictures (form 9 is the last pair). */
    static final int[] FORM_R1 = {0, 2, 4, 5, 6, 7, 8, 9, 1, 3};

    public static void main(String[] args) throws Exception {
        src = Paths.get(args[0]);
        out = Paths.get(args[1]);
        Files.createDirectories(out);
        write("ConstData.bin", constData());

        byte[][] bin = new byte[24][], r1 = new byte[12][], r2 = new byte[11][];
        for (int form = 0; form < 10; form++) {
            TMap m = hero(new Sheet(), FORM_HALF[form], FORM_COLORS[form], FORM_HIT[form], false);
            bin[form] = m.bytes();
            r1[FORM_R1[form]] = m.sheet.png();
        }
        put(bin, 10, r1, 10, prompt());
        put(bin, 11, r1, 11, overlay());
        put(bin, 12, r2, 0, font(new Font("DejaVu Sans", Font.PLAIN, 11), WHITE));
        put(bin, 13, r2, 1, font(new Font("DejaVu Sans", Font.BOLD, 14), YELLOW));
        put(bin, 14, r2, 2, hud());
        put(bin, 15, r2, 3, pageBin());
        put(bin, 16, r2, 4, pageOverlay());
        put(bin, 17, r2, 5, layout());
        put(bin, 18, r2, 6, bullets());
        bin[19] = new Out().u8('\n').i16(0).i16(0).i16(0).toByteArray();
        r2[7] = new Sheet().png();
        put(bin, 20, r2, 8, message());
        put(bin, 21, r2, 9, splash());
        put(bin, 22, r2, 10, imagePack());
        bin[23] = texts();
        write("Bin.pak", pack(bin));
        write("R1.pak", pack(r1));
        write("R2.pak", pack(r2));

        // a level pak: entries 0-3, then the tile atlas (chunk 4) and the depth decor (chunk 5)
        byte[] decor = levelBin();
        List<Level> levels = Level.read(src.resolve("levels.txt"));
        for (int level = 0; level < 4; level++) {
            byte[][] chunks = {null, null, null, null, atlas(level), decor};
            for (Level l : levels)
                if (l.level == level)
                    chunks[l.entry] = l.bytes();
            for (int e = 0; e < 4; e++)
                check(chunks[e] != null, "levels.txt has no level " + (level + 1) + " " + e);
            write("Lvl" + (level + 1) + ".pak", pack(chunks));
        }
        write("Trophy.pak", trophies());
        write("mus_theme.mid", midi(0, 60, 67, 72, 67, 64, 60, 62, 64, 67, 72));
        write("mus_action.mid", midi(30, 57, 57, 60, 57, 62, 60, 57, 55, 57, 57));
        write("mus_death.mid", midi(19, 67, 64, 60, 55, 48));
        write("mus_victory.mid", midi(56, 60, 64, 67, 72, 67, 72));
        // sound effects: blank AMR files, the header and one no-data frame
        for (String sfx : new String[] {"bigexplode", "smallexplode", "bigpunch", "smallpunch", "techfire",
                "orgofire", "sweepmelee"})
            write("sfx_" + sfx + ".amr", new byte[] {'#', '!', 'A', 'M', 'R', '\n', 0x7C});
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(out.resolve(name), data);
    }

    static void put(byte[][] bin, int binChunk, byte[][] pics, int picChunk, TMap m) {
        bin[binChunk] = m.bytes();
        pics[picChunk] = m.sheet.png();
    }

    /** A pack: int32 size of what follows, then each chunk as int32 length and payload. */
    static byte[] pack(byte[][] chunks) {
        int size = 0;
        for (byte[] c : chunks)
            size += 4 + c.length;
        Out o = new Out().i32(size);
        for (byte[] c : chunks)
            o.i32(c.length).raw(c);
        return o.toByteArray();
    }

    static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(img, "png", b);
            return b.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static int shade(int rgb, int d) {
        int r = Math.max(0, Math.min(255, (rgb >> 16 & 255) + d));
        int g = Math.max(0, Math.min(255, (rgb >> 8 & 255) + d));
        int b = Math.max(0, Math.min(255, (rgb & 255) + d));
        return r << 16 | g << 8 | b;
    }

    static void check(boolean ok, String what) {
        if (!ok)
            throw new IllegalArgumentException(what);
    }

    // ---------------------------------------------------------------- ConstData.bin (RESOURCES §4)

    /** Sign-magnitude fixed point as FixedPoint(String): integer << 10 | thousandths * 1024 / 1000. */
    static long fx(String s) {
        boolean negative = s.startsWith("-");
        String[] p = s.replace("-", "").split("\\.");
        String digits = (p.length > 1 ? p[1] : "") + "000";
        return (long) Integer.parseInt(p[0]) << 10 | (Integer.parseInt(digits.substring(0, 3)) << 10) / 1000
                | (negative ? 1L << 30 : 0);
    }

    static byte[] constData() {
        int[] ints = {
            50, 50,   // 0, 1 scroll region of forms 0,3,5,7,8,9,11: % of width, % of height
            50, 60,   // 2, 3 the same for the ranged forms 1, 2, 4, 6 (more room ahead)
            2500,     // 4 ms between regeneration steps
            0, 0,     // 5, 6 unused
            10, 25,   // 7 score for a small heal, 8 for a full heal
            0,        // 9 unused
            100,      // 10 score for a completed stage
            0,        // 11 unused
            -20,      // 12 score on defeat
            700};     // 13 ms to hold the special-attack key
        // per form 0..9, 10 unused, 11: ms between attacks
        int[] attackMs = {450, 500, 400, 450, 600, 400, 700, 300, 500, 350, 500, 400};
        String[] fixed = {
            "0.025", "0.025", "0.350",  // 0 dialog margin x (*w), 1 top y (*h), 2 height (*240)
            "0.025", "0.300",           // 3, 4 dialog icon x (*w), y (*h): just under the dialog
            "0.050", "0.030",           // 5 text x inset (*w), 6 text y inset (*h)
            "0.110", "0.170",           // 7, 8 one- and two-line trophy box heights (*240)
            "0.010", "0.150",           // 9 extra text inset (*h), 10 lock label from the bottom
            "1.500", "1.250",           // 11, 12 close-combat damage with items 10 and 3
            "0.050",                    // 13 share of the maximum health per regeneration step
            "1.500", "2.000",           // 14, 15 energy gain with items 5 and 15 (15: shield divisor)
            "1.250", "1.500",           // 16, 17 reach with items 6 and 11
            "0", "0",                   // 18, 19 unused
            "0.500", "1.000",           // 20, 21 sideways speed of two- and three-shot spreads
            "4.000",                    // 22 auto-scroll pixels per tick
            "2.000"};                   // 23 speed scale of walking, bullets and actors
        String[][] fixedArrays = {
            // yPositions (*h): title, menu top, band y, band height, content top, panel bottom
            // margin, panel offset, row padding, arrow gap, name divider, name y, info spacing
            {"0.050", "0.200", "0.180", "0.530", "0.200", "0.100", "0.050", "0.010", "0.010",
             "0.300", "0.310", "0.010"},
            {"0.050"},  // xPositions (*w): left margin
            // rowOffsets (*h), form selector and HUD: portrait top, arrows, HUD bottom margin,
            // name, label, description box y and height, far and near pages, centre page
            {"0.130", "0.200", "0.050", "0.350", "0.420", "0.480", "0.300", "0.100", "0.160",
             "0.100"},
            // columnOffsets (*w): arrows inset, HUD left, description inset, far and near pages
            {"0.050", "0.010", "0.040", "0", "0"},
            // per form 0..9, 10 unused, 11: walk speed (* fixed 23)
            {"1.500", "2.000", "2.000", "1.500", "1.750", "1.750", "1.500", "2.500", "1.750",
             "2.500", "2.000", "1.500"},
            // maximum health
            {"30", "20", "18", "24", "16", "20", "26", "14", "28", "10", "20", "20"},
            // attack damage
            {"3", "2", "2", "3", "2", "2", "3", "2", "3", "1", "2", "2"},
            // reach as a share of the screen height (also the bullet range)
            {"0.100", "0.350", "0.300", "0.100", "0.350", "0.100", "0.400", "0.100", "0.100",
             "0.100", "0.100", "0.100"},
            // bullet speed (* fixed 23)
            {"3", "3", "3", "3", "3", "3", "3", "3", "3", "3", "3", "3"}};
        Out o = new Out().i32(ints.length).i32(1).i32(fixed.length).i32(fixedArrays.length)
                .i32(0).i32(0);
        for (int v : ints)
            o.i32(v);
        o.i32(attackMs.length);
        for (int v : attackMs)
            o.i32(v);
        for (String f : fixed)
            o.i64(fx(f));
        for (String[] a : fixedArrays) {
            o.i32(a.length);
            for (String f : a)
                o.i64(fx(f));
        }
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- texts (RESOURCES §5)

    /** Line i of texts.txt is text i: three '~' segments, a line break written as \n. */
    static byte[] texts() throws IOException {
        List<String> lines = Files.readAllLines(src.resolve("texts.txt"), UTF_8);
        check(lines.size() == 226, "texts.txt needs 226 lines, has " + lines.size());
        Out o = new Out();
        for (int i = 0; i < lines.size(); i++) {
            String t = text(lines.get(i), "text " + i);
            check(!t.isEmpty() && t.indexOf('|') < 0, "text " + i + ": empty or holds '|'");
            o.raw(t.getBytes(ISO_8859_1)).u8('|');
        }
        return o.toByteArray();
    }

    /** Checks a three-language text for the font's characters and turns \n into a line break. */
    static String text(String s, String where) {
        check(s.split("~", -1).length == 3, where + ": needs three '~' segments");
        s = s.replace("\\n", "\n");
        for (char c : s.toCharArray())
            check(c == '\n' || c >= ' ' && c <= '~' || c >= 0xC0 && c <= 0xFF && c != 0xD8
                    || c == '\u00a1' || c == '\u00bf' || c == '\u00a9' || c == '\u00a7',
                    where + ": the font has no '" + c + "'");
        return s;
    }

    /** Non-ASCII as backslash-u escapes, for readers that take signed bytes. */
    static byte[] escaped(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray())
            b.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return b.toString().getBytes(ISO_8859_1);
    }

    /** Trophy.pak: per line "points hidden title | description". */
    static byte[] trophies() throws IOException {
        List<String> lines = Files.readAllLines(src.resolve("trophies.txt"), UTF_8);
        check(lines.size() == 26, "trophies.txt needs 26 lines");
        Out o = new Out();
        for (int i = 0; i < 26; i++) {
            String[] w = lines.get(i).split(" ", 3);
            String[] td = w[2].split(" \\| ");
            byte[] title = escaped(text(td[0], "trophy " + i)), desc = escaped(text(td[1], "trophy " + i));
            check(title.length < 128, "trophy " + i + ": title too long");
            o.u8(i).i32(Integer.parseInt(w[0])).u8(Integer.parseInt(w[1]));
            o.u8(title.length).raw(title).i16(desc.length).raw(desc);
        }
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- fonts (RESOURCES §3)

    /** Font cell i: ' '..'~', then the Latin-1 cells the readers map; 0 for a blank cell. */
    static char fontChar(int i) {
        if (i < 95) return (char) (' ' + i);
        if (i == 95) return '\u00a1';
        if (i == 103) return '\u00a9';
        if (i == 110) return '\u00bf';
        if (i == 135) return '\u00a7';
        return i > 110 ? (char) (0xC0 + i - 111) : 0;
    }

    /**
     * Group 0 holds 175 cells, one per character. Each glyph frame runs from its top ink row to
     * the bottom of the line, so every cell gives the full line height; dy is the top row.
     */
    static TMap font(Font font, int color) {
        Graphics2D g0 = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics fm = g0.getFontMetrics(font);
        int ascent = fm.getAscent(), height = ascent + fm.getDescent() + 1;
        TMap m = new TMap(new Sheet());
        int blank = m.frame(fm.charWidth(' ') + 1, height, 0);
        int[] cells = new int[175 * 3];
        for (int i = 0; i < 175; i++) {
            char c = fontChar(i);
            if (c == 0 || c == ' ') {
                cells[i * 3] = blank;
                continue;
            }
            BufferedImage img = new BufferedImage(fm.charWidth(c) + 1, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(Color.BLACK);
            g.drawString(String.valueOf(c), 1, ascent + 1);
            g.setColor(new Color(color));
            g.drawString(String.valueOf(c), 0, ascent);
            int top = 0;
            while (top < height - 1 && isBlankRow(img, top))
                top++;
            cells[i * 3] = m.frame(img.getWidth(), height - top, img.getSubimage(0, top, img.getWidth(), height - top));
            cells[i * 3 + 2] = top;
        }
        m.group(cells);
        return m;
    }

    static boolean isBlankRow(BufferedImage img, int y) {
        for (int x = 0; x < img.getWidth(); x++)
            if (img.getRGB(x, y) >>> 24 != 0)
                return false;
        return true;
    }

    // ---------------------------------------------------------------- the hero (Bin 0-9, LvlBin 15)

    static final int[][] DIRS = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
    /**
     * Poses, each drawn in the 8 facings (group = pose * 8 + facing): body shade, marker colour,
     * marker distance (0 on the edge, 1 just outside, 2 thrust out). 0 stand, 1 step, 2 strike,
     * 3 wind-up, 4 spare, 5 crouch, 6 crouch step, 7 crouched strike, 8 crouched wind-up,
     * 9 spare, 10 holding up a found item (group 83).
     */
    static final int[][] POSES = {{0, 0, 1}, {1, 0, 1}, {0, 1, 2}, {0, 0, 0}, {0, 2, 1}, {2, 0, 0},
            {2, 0, 1}, {2, 1, 2}, {2, 0, 0}, {1, 2, 1}, {0, 1, 1}};

    /**
     * A player record: 88 groups and 48 point groups of 7 points. Cells are offsets from the body
     * centre and cell 0 is the marker showing the facing (the muzzle point); with topLeft (the
     * form 11 body) each group is the body alone at the origin. Sequences per facing: 0 stand,
     * 8 walk, 16 attack, 24 pick up, 32 crouched walk (attack for form 11), 40 crouched attack.
     * In an attack only point hit shows the strike pose, so a blow lands once.
     */
    static TMap hero(Sheet sheet, int half, int color, int hit, boolean topLeft) {
        TMap m = new TMap(sheet);
        int size = half * 2, k = Math.max(4, half / 2);
        int[] body = {m.frame(size, size, color), m.frame(size, size, shade(color, 40)),
                m.frame(size, size, shade(color, -50))};
        int[] mark = {m.frame(k, k, WHITE), m.frame(k, k, YELLOW), m.frame(k, k, ORANGE)};
        for (int p = 0; p < POSES.length; p++)
            for (int d = 0; d < 8; d++) {
                int[] pose = POSES[p], dir = DIRS[p == 10 ? 0 : d];
                int c = half + pose[2] * k / 2;
                if (topLeft)
                    m.group(body[pose[0]], 0, 0);
                else
                    m.group(mark[pose[1]], dir[0] * c - k / 2, dir[1] * c - k / 2, body[pose[0]], -half, -half);
            }
        for (int seq = 0; seq < 6; seq++)
            for (int d = 0; d < 8; d++) {
                int[] pts = new int[14];
                for (int j = 0; j < 7; j++) {
                    int pose = 0, ms = 150;
                    if (seq == 2 || seq == 5 || seq == 4 && topLeft) {
                        pose = (seq == 5 ? 7 : 2) + (j == hit ? 0 : 1);
                        ms = j == hit ? 50 : 60;
                    } else if (seq == 1 || seq == 4) {
                        pose = (seq == 4 ? 5 : 0) + (j & 1);
                        ms = 100;
                    } else if (seq == 3) {
                        pose = 5;
                        ms = 100;
                    }
                    pts[j * 2] = pose * 8 + d;
                    pts[j * 2 + 1] = ms;
                }
                m.points(pts);
            }
        return m;
    }

    // ---------------------------------------------------------------- effects (Bin 10, 11, 18, 20)

    /** Bin 10: the defeat sequence; 1 blinks the hero, 0 follows; group 2 marks the spot. */
    static TMap prompt() {
        TMap m = new TMap(new Sheet());
        m.group(m.frame(24, 24, 0xCFD8DC), -12, -12);
        m.group(m.frame(24, 24, WHITE), -12, -12);
        m.group(m.frame(20, 26, 0x78909C), -10, 0);
        m.points(0, 150, 1, 150, 0, 150, 1, 150);
        m.points(0, 120, 1, 120, 0, 120, 1, 120, 0, 120, 1, 120, 0, 120, 1, 120);
        return m;
    }

    /** Bin 11: the special attack, 22 steps of 14 flash groups. */
    static TMap overlay() {
        TMap m = new TMap(new Sheet());
        int[][] sizes = {{48, 48}, {64, 64}, {96, 96}, {120, 40}, {40, 120}, {140, 140}};
        int[] colors = {YELLOW, ORANGE, 0xFFF59D, WHITE, WHITE, 0xFFFDE7};
        for (int i = 0; i < sizes.length; i++)
            m.frame(sizes[i][0], sizes[i][1], colors[i]);
        for (int g = 0; g < 14; g++)
            m.group(g % 6, -sizes[g % 6][0] / 2, -sizes[g % 6][1] / 2);
        int[] pts = new int[44];
        for (int step = 0; step < 22; step++) {
            pts[step * 2] = step < 13 ? step % 3 : step - 8;
            pts[step * 2 + 1] = 70;
        }
        m.points(pts);
        return m;
    }

    /** Bin 18: bullet kinds 0..13; point group = kind, point = facing, x = group drawn. */
    static TMap bullets() {
        TMap m = new TMap(new Sheet());
        int shot = m.frame(6, 6, RED), bolt = m.frame(8, 8, YELLOW), boss = m.frame(10, 10, 0x9030C0),
                boss2 = m.frame(10, 10, 0xE060E0), dart = m.frame(6, 6, 0x40E0FF),
                seed = m.frame(8, 8, 0x60E060), orb = m.frame(8, 8, WHITE);
        m.frame(10, 10, WHITE);   // 7 spark
        m.frame(14, 14, YELLOW);  // 8 spark of a blow
        int hitA = m.frame(8, 8, WHITE), hitA2 = m.frame(8, 8, GREY), hitB = m.frame(12, 12, ORANGE),
                hitB2 = m.frame(12, 12, RED);
        int[][] groups = {{shot}, {bolt}, {boss, boss2}, {dart}, {shot}, {shot}, {shot}, {shot},
                {shot}, {shot}, {hitA, hitA2}, {hitB, hitB2}, {seed}, {orb}};
        for (int[] g : groups) {
            int[] cells = new int[g.length * 3];
            for (int i = 0; i < g.length; i++)
                cells[i * 3] = g[i];
            m.group(cells);
        }
        for (int kind = 0; kind < 14; kind++) {
            int[] pts = new int[16];
            for (int dir = 0; dir < 8; dir++) {
                pts[dir * 2] = kind;
                pts[dir * 2 + 1] = 100;
            }
            m.points(pts);
        }
        return m;
    }

    /** Bin 20: sinking into solid ground. */
    static TMap message() {
        TMap m = new TMap(new Sheet());
        m.group(m.frame(24, 24, 0x6D4C41), -12, -12);
        m.group(m.frame(24, 14, 0x4E342E), -12, -2);
        m.points(0, 150, 1, 150, 0, 150, 1, 150, 0, 150, 1, 150);
        return m;
    }

    // ---------------------------------------------------------------- screens (Bin 14-17, 21, 22)

    /** Bin 21: the three splash pictures (green, red, red for other languages, black). */
    static TMap splash() {
        TMap m = new TMap(new Sheet());
        for (int c : new int[] {0x2E7D32, 0x8E1B1B, 0xB71C1C, 0x606060})
            m.group(m.frame(160, 64, c), 0, 0);
        return m;
    }

    /** Bin 22: the four pieces the menu backdrop lays out. */
    static TMap imagePack() {
        TMap m = new TMap(new Sheet());
        for (int c : new int[] {0x4FC3F7, 0xFFB74D, 0xAED581, 0xF06292})
            m.group(m.frame(24, 24, c), 0, 0);
        return m;
    }

    /**
     * Bin 14: frames 0/1 arrow, 9/10 bar edges, 11/12 loading dots, 19/20 trophy icons; group 0
     * the soft-key labels 0 menu, 1 back, 2 select, 3 yes, 4 no, 5 skip.
     */
    static TMap hud() {
        TMap m = new TMap(new Sheet());
        m.frame(10, 12, WHITE);
        m.frame(10, 12, YELLOW);
        int spare = m.frame(2, 2, UI_MID);
        for (int i = 3; i < 9; i++)
            m.frame(2, 2, UI_MID);
        m.frame(16, 14, UI_LIGHT);
        m.frame(16, 14, UI_MID);
        int dim = m.frame(8, 8, PANEL), lit = m.frame(8, 8, YELLOW);
        for (int i = 13; i < 19; i++)
            m.frame(2, 2, UI_MID);
        m.frame(12, 12, GOLD);
        m.frame(12, 12, GREY);
        int[] keyColors = {0x4070FF, 0xE04040, 0x40C040, 0x40C040, 0xE04040, 0xE0C040}, labels = new int[18];
        for (int i = 0; i < 6; i++)
            labels[i * 3] = m.frame(28, 12, keyColors[i]);
        m.group(labels);
        for (int g = 1; g < 9; g++)
            m.group(spare, 0, 0);
        m.group(row(9, 16, 16));
        m.group(row(10, 16, 16));
        for (int on = 0; on < 3; on++)
            m.group(on == 0 ? lit : dim, 0, 0, on == 1 ? lit : dim, 12, 0, on == 2 ? lit : dim, 24, 0);
        m.points(11, 150, 12, 150, 13, 150);
        return m;
    }

    /** count cells of one frame side by side, step pixels apart */
    static int[] row(int frame, int step, int count) {
        int[] cells = new int[count * 3];
        for (int i = 0; i < count; i++) {
            cells[i * 3] = frame;
            cells[i * 3 + 1] = i * step;
        }
        return cells;
    }

    /**
     * Bin 15: the form selector page (groups 0-3), the 72x40 HUD panel (4-7, extras 8-9, health
     * bar 10-11 under a 16-pixel unit, form icons 35), the dialog icon with its 8 badges (12),
     * form portraits (13-22), dialog frame pieces (24, 29, 32, 33), aim markers (frames 57, 58).
     */
    static TMap pageBin() {
        TMap m = new TMap(new Sheet());
        int pageL = m.frame(48, 100, PANEL), pageR = m.frame(48, 100, PANEL), strip = m.frame(96, 4, UI_LIGHT);
        m.frame(8, 16, RED);  // 3 health unit
        int panel = m.frame(72, 40, PANEL_DARK), line = m.frame(72, 2, UI_LIGHT), top = m.frame(72, 2, UI_LIGHT),
                edge = m.frame(2, 40, UI_LIGHT), slot = m.frame(26, 26, 0x0A1A10), under = m.frame(30, 4, UI_MID),
                bar = m.frame(8, 32, RED), shine = m.frame(2, 32, 0xFF9090), icon = m.frame(32, 32, SKIN);
        int[] badgeColors = {RED, ORANGE, YELLOW, 0x60E060, 0x40C0FF, 0x6060FF, MAGENTA, WHITE};
        int[] iconCells = new int[27];
        iconCells[0] = icon;
        for (int i = 0; i < 8; i++) {
            iconCells[i * 3 + 3] = m.frame(10, 10, badgeColors[i]);
            iconCells[i * 3 + 4] = 22;
            iconCells[i * 3 + 5] = 22;
        }
        int portrait = m.frames.size();
        for (int f = 0; f < 10; f++)
            m.frame(64, 64, FORM_COLORS[f]);
        int[] icons = new int[30];
        for (int f = 0; f < 10; f++) {
            icons[f * 3] = m.frame(24, 24, FORM_COLORS[f]);
            icons[f * 3 + 1] = 34;
            icons[f * 3 + 2] = 8;
        }
        int corner = m.frame(6, 6, UI_LIGHT), topPiece = m.frame(16, 4, UI_LIGHT), side = m.frame(4, 16, UI_LIGHT),
                dimEnergy = m.frame(30, 30, GREY), dimBar = m.frame(8, 32, GREY);
        int spare = m.frame(2, 2, UI_MID);
        while (m.frames.size() < 57)
            m.frame(2, 2, UI_MID);
        m.frame(12, 12, WHITE);  // 57 aim marker
        m.frame(12, 12, RED);    // 58 aim marker on an actor
        m.group(pageL, 0, 0);
        m.group(pageR, 48, 0);
        m.group(strip, 0, 0);
        m.group(strip, 0, 96);
        m.group(panel, 0, 0);
        m.group(line, 0, 38);
        m.group(top, 0, 0);
        m.group(edge, 70, 0);
        m.group(slot, 33, 7);
        m.group(under, 0, 32);
        m.group(bar, 62, 4);
        m.group(shine, 62, 4);
        m.group(iconCells);
        for (int f = 0; f < 10; f++)
            m.group(portrait + f, 0, 0);
        m.group(spare, 0, 0);                  // 23
        m.group(corner, 0, 0);                 // 24 top-left corner
        for (int g = 25; g < 29; g++)
            m.group(spare, 0, 0);
        m.group(corner, 0, 0);                 // 29 bottom-right corner
        m.group(spare, 0, 0);
        m.group(spare, 0, 0);
        m.group(topPiece, -8, 0);              // 32 top edge
        m.group(side, 0, -8);                  // 33 left edge
        m.group(spare, 0, 0);
        m.group(icons);                        // 35
        m.group(spare, 0, 0);
        m.group(dimEnergy, 0, 0);              // 37, 38: HUD while a soft-key label shows
        m.group(dimBar, 62, 4);
        return m;
    }

    /**
     * Bin 16: frame 0 is 15 high, so the energy square is 30 pixels; groups 0-3 energy, 4-7
     * full energy and healing, 8-11 a hit.
     */
    static TMap pageOverlay() {
        TMap m = new TMap(new Sheet());
        m.frame(30, 15, YELLOW);
        int energy = m.frame(30, 30, 0xFFD54F), full = m.frame(30, 30, 0xFFF59D),
                heal = m.frame(72, 40, 0x6040FF40), hit = m.frame(72, 40, 0x60FF3030), none = m.frame(1, 1, 0);
        for (int g : new int[] {energy, none, none, none, full, heal, none, none, hit, none, none, none})
            m.group(g, 0, 0);
        return m;
    }

    /**
     * Bin 17: group 0 the menu backdrop (4 markers, frames 30-33, 33 the target; the last cell
     * covers the screen), 1-3 and 23 the title art, 24 the bottom strip, 4-7 the 7 menu rows,
     * 8-17 the sprites shown at the target.
     */
    static TMap layout() {
        TMap m = new TMap(new Sheet());
        int backdrop = m.frame(240, 320, 0x1E3A3A), banner = m.frame(240, 76, 0x2B5F4A),
                logoEn = m.frame(200, 44, UI_LIGHT), logo = m.frame(200, 44, 0x6FC0E0),
                bottom = m.frame(240, 22, 0x2B5F4A), rule = m.frame(240, 3, UI_LIGHT);
        int[] spriteColors = {0xEF5350, 0xAB47BC, 0x5C6BC0, 0x29B6F6, 0x26A69A, 0x9CCC65, 0xFFEE58,
                0xFFA726, 0x8D6E63, 0xBDBDBD};
        int sprite = m.frames.size();
        for (int c : spriteColors)
            m.frame(20, 20, c);
        int spare = m.frame(1, 1, 0);
        while (m.frames.size() < 30)
            m.frame(1, 1, 0);
        for (int i = 0; i < 4; i++)
            m.frame(8, 8, WHITE);
        m.group(30, 216, 112, 31, 216, 170, 32, 216, 228, 33, 200, 282, backdrop, 0, 0);
        m.group(banner, 0, 0);
        m.group(logoEn, 20, 16);
        m.group(logo, 20, 16);
        int[] intro = new int[21], rows = new int[21];
        for (int i = 0; i < 7; i++) {
            intro[i * 3] = rows[i * 3] = spare;
            intro[i * 3 + 2] = rows[i * 3 + 2] = 104 + i * 26;
            rows[i * 3 + 1] = 40;
        }
        m.group(intro);
        m.group(intro);
        m.group(rows);
        m.group(rows);
        for (int i = 0; i < 10; i++)
            m.group(sprite + i, 0, 0);
        for (int g = 18; g < 23; g++)
            m.group(spare, 0, 0);
        m.group(rule, 0, 76);
        m.group(bottom, 0, 0);
        m.points(0, 1000);
        m.points(0, 1000);
        return m;
    }

    // ---------------------------------------------------------------- LvlBin.pak, LvlPreload.pak

    /**
     * Writes LvlBin.pak (37 records) and LvlPreload.pak (8 pictures of the preloaded tile sets);
     * returns the picture of tile set 7, the depth decor, which each level pak carries.
     */
    static byte[] levelBin() throws IOException {
        int[] preload = new int[37];
        Arrays.fill(preload, -1);
        preload[0] = 0;
        preload[1] = 1;
        preload[9] = 2;
        preload[11] = 4;
        for (int i = 15; i < 20; i++)
            preload[i] = 3;
        for (int i = 20; i < 24; i++)
            preload[i] = 5;
        for (int i = 25; i < 28; i++)
            preload[i] = 6;
        for (int i = 28; i < 37; i++)
            preload[i] = 7;
        Sheet[] pictures = new Sheet[8];
        for (int i = 0; i < 8; i++)
            pictures[i] = new Sheet();
        Sheet decor = new Sheet();
        byte[][] records = new byte[37][];
        for (int i = 0; i < 37; i++) {
            Sheet s = preload[i] >= 0 ? pictures[preload[i]] : i == 7 ? decor : new Sheet();
            TMap m;
            switch (i) {
                case 0: m = sprite(s, 400, new int[][] {{12, 12, YELLOW}, {12, 12, 0x8D6E63}}, new int[] {0, 1}, new int[] {1, 0}); break;
                case 1: m = sprite(s, 1000, new int[][] {{32, 32, 0x8D5524}, {24, 24, 0x6D4C41}}, new int[] {0}, new int[] {1}); break;
                case 7: m = decor(s); break;
                case 15: m = hero(s, 14, MAGENTA, 0, true); break;
                case 16: m = sprite(s, 300, new int[][] {{20, 20, MAGENTA}, {20, 20, 0xF0A0F0}}, new int[] {0, 1}); break;
                case 17: m = pickups(s); break;
                case 23: m = sprite(s, 150, new int[][] {{40, 40, 0x6040E0FF}, {40, 40, 0x4080F0FF}}, new int[] {0, 1}); break;
                case 25: m = actor(s, 24, 0xC62828); break;
                case 26: m = actor(s, 24, 0xEF6C00); break;
                case 27: m = actor(s, 48, 0x6A1B9A); break;
                default: m = sprite(s, 500, new int[][] {{16, 16, GREY}}, new int[] {0});
            }
            records[i] = m.bytes();
        }
        write("LvlBin.pak", pack(records));
        byte[][] pngs = new byte[8][];
        for (int i = 0; i < 8; i++)
            pngs[i] = pictures[i].png();
        write("LvlPreload.pak", pack(pngs));
        return decor.png();
    }

    /**
     * A scenery record: frame i drawn by group i at the origin; each animation a point group
     * that steps through the given groups, ms apart.
     */
    static TMap sprite(Sheet s, int ms, int[][] frames, int[]... anims) {
        TMap m = new TMap(s);
        for (int[] f : frames)
            m.group(m.frame(f[0], f[1], f[2]), 0, 0);
        for (int[] a : anims) {
            int[] pts = new int[a.length * 2];
            for (int i = 0; i < a.length; i++) {
                pts[i * 2] = a[i];
                pts[i * 2 + 1] = ms;
            }
            m.points(pts);
        }
        return m;
    }

    /** LvlBin 7 (mode 7): frame 0 a tree (canopy in front, solid trunk behind), 6 a passable bush. */
    static TMap decor(Sheet s) {
        TMap m = new TMap(s);
        int canopy = m.frame(48, 32, 0x2E7D32), trunk = m.frame(16, 24, 0x5D4037), bush = m.frame(32, 32, 0x81C784);
        m.group(canopy, 0, 0, trunk, 16, 32);
        for (int g = 1; g < 6; g++)
            m.group(trunk, 0, 0);
        m.group(bush, 0, 0);
        for (int p = 0; p < 7; p++)
            m.points(p, 1000);
        return m;
    }

    /** LvlBin 17: frames 0 small heal, 1 full heal, 4/5 item box (point groups = entity frames). */
    static TMap pickups(Sheet s) {
        TMap m = new TMap(s);
        m.group(m.frame(12, 12, 0x43A047), 0, 0);
        m.group(m.frame(12, 12, 0xA5D6A7), 0, 0);
        m.group(m.frame(16, 16, 0x00E676), 0, 0);
        m.group(m.frame(16, 16, 0xB9F6CA), 0, 0);
        m.group(m.frame(24, 24, GOLD), 0, 0);
        m.group(m.frame(24, 24, ORANGE), 0, 0);
        m.points(0, 300, 1, 300);
        m.points(2, 300, 3, 300);
        m.points(0, 500);
        m.points(2, 500);
        m.points(4, 500, 5, 500);
        m.points(5, 500, 4, 500);
        return m;
    }

    /**
     * LvlBin 25-27: group 0 the body box, centred on the origin (the hero aims at an actor's
     * origin); point groups 0 walk, 1 struck, 2 fall.
     */
    static TMap actor(Sheet s, int size, int color) {
        TMap m = new TMap(s);
        int c = -size / 2;
        m.group(m.frame(size, size, color), c, c);
        m.group(m.frame(size, size, shade(color, -50)), c, c);
        m.group(m.frame(size, size, WHITE), c, c);
        m.group(m.frame(size, size, GREY), c, c);
        m.group(m.frame(size / 2, size / 2, GREY), c / 2, c / 2);
        m.points(0, 250, 1, 250);
        m.points(2, 150);
        m.points(3, 120, 4, 120, 3, 120, 4, 120);
        return m;
    }

    // ---------------------------------------------------------------- levels (RESOURCES §6)

    /** The 32-tile atlas of a level: 1, 2 floor, 5 decoration, 6, 7 wall, solid 31/32 or 3/4. */
    static byte[] atlas(int level) {
        int[] floor = {0x5D8C3A, 0xC8A965, 0x6B6B6B, 0x4A3F5C}, wall = {0x6D5A45, 0x8B6B3E, 0x3A3A48, 0x2A2238};
        BufferedImage img = new BufferedImage(128, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int t = 1; t <= 32; t++) {
            int x = (t - 1) % 8 * 16, y = (t - 1) / 8 * 16, c = shade(floor[level], t == 2 ? 12 : 0);
            if (t == 6 || t == 7)
                c = shade(wall[level], t == 7 ? 15 : 0);
            if (level == 0 && t >= 31 || level == 2 && (t == 3 || t == 4))
                c = level == 0 ? 0x2A6FB0 + (t - 31) * 0x101008 : 0x7A3A10 + (t - 3) * 0x101008;
            g.setColor(new Color(t == 5 ? 0xF0E060 : c));
            if (t == 5)
                g.fillRect(x + 5, y + 5, 6, 6);
            else
                g.fillRect(x, y, 16, 16);
        }
        return png(img);
    }

    static byte[] midi(int program, int... notes) {
        Out track = new Out().u8(0).u8(0xFF).u8(0x51).u8(3).u8(0x07).u8(0xA1).u8(0x20);
        track.u8(0).u8(0xC0).u8(program);
        for (int n : notes)
            track.u8(0).u8(0x90).u8(n).u8(96).u8(0x60).u8(0x80).u8(n).u8(64);
        track.u8(0).u8(0xFF).u8(0x2F).u8(0);
        byte[] t = track.toByteArray();
        Out o = new Out();
        o.raw("MThd".getBytes(ISO_8859_1)).raw(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
        o.raw("MTrk".getBytes(ISO_8859_1)).raw(new byte[] {0, 0, (byte) (t.length >> 8), (byte) t.length});
        return o.raw(t).toByteArray();
    }
}

/** Little-endian byte writer. */
final class Out extends ByteArrayOutputStream {
    Out u8(int v) {
        write(v);
        return this;
    }

    Out i16(int v) {
        return u8(v).u8(v >> 8);
    }

    Out i32(int v) {
        return i16(v).i16(v >> 16);
    }

    Out i64(long v) {
        return i32((int) v).i32((int) (v >>> 32));
    }

    Out raw(byte[] b) {
        write(b, 0, b.length);
        return this;
    }
}

/** A picture of rectangles packed in rows, each a flat colour (0xAARRGGBB, or opaque RGB) or a drawn piece. */
final class Sheet {
    private final List<int[]> rects = new ArrayList<>();
    private final List<Object> fills = new ArrayList<>();
    private int x, y, rowHeight, width;

    int[] rect(int w, int h, Object fill) {
        if (x + w > 256) {
            x = 0;
            y += rowHeight;
            rowHeight = 0;
        }
        int[] r = {x, y, w, h};
        x += w;
        rowHeight = Math.max(rowHeight, h);
        width = Math.max(width, x);
        rects.add(r);
        fills.add(fill);
        return r;
    }

    byte[] png() {
        BufferedImage img = new BufferedImage(Math.max(1, width), Math.max(1, y + rowHeight), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < rects.size(); i++) {
            int[] r = rects.get(i);
            if (fills.get(i) instanceof BufferedImage) {
                g.drawImage((BufferedImage) fills.get(i), r[0], r[1], null);
            } else {
                int c = (Integer) fills.get(i);
                g.setColor(new Color(c >>> 24 == 0 && c != 0 ? c | 0xFF000000 : c, true));
                g.fillRect(r[0], r[1], r[2], r[3]);
            }
        }
        return DataGen.png(img);
    }
}

/** One TileMap record: frames in a sheet, cell groups (frame, dx, dy triples), point groups (x, y pairs). */
final class TMap {
    final Sheet sheet;
    final List<int[]> frames = new ArrayList<>(), groups = new ArrayList<>(), points = new ArrayList<>();

    TMap(Sheet sheet) {
        this.sheet = sheet;
    }

    int frame(int w, int h, Object fill) {
        frames.add(sheet.rect(w, h, fill));
        return frames.size() - 1;
    }

    int group(int... cells) {
        groups.add(cells);
        return groups.size() - 1;
    }

    int points(int... xy) {
        points.add(xy);
        return points.size() - 1;
    }

    byte[] bytes() {
        Out o = new Out().u8('\n').i16(frames.size());
        for (int[] f : frames)
            o.i16(f[0]).i16(f[1]).i16(f[2]).i16(f[3]);
        o.i16(groups.size());
        for (int[] g : groups) {
            o.i16(g.length / 3).i32(0);
            for (int v : g)
                o.i16(v);
            o.u8(0);
        }
        o.i16(points.size());
        for (int[] p : points) {
            o.i16(p.length / 2);
            for (int v : p)
                o.i16(v);
        }
        return o.toByteArray();
    }
}

/**
 * One level entry of levels.txt (its head describes the format), written in the order
 * LevelManager.loadLevel reads it. Map positions are tiles of 16 pixels: things sit at the
 * tile's top-left, path points at its centre. An actor's origin (and route points) is its body
 * centre, so its body box covers the tiles from the one marked.
 */
final class Level {
    final int level, entry;
    final List<String> rows = new ArrayList<>(), lines = new ArrayList<>();

    Level(int level, int entry) {
        this.level = level;
        this.entry = entry;
    }

    static List<Level> read(Path file) throws IOException {
        List<Level> all = new ArrayList<>();
        Level l = null;
        boolean inMap = false;
        for (String line : Files.readAllLines(file, UTF_8)) {
            if (line.startsWith("level ")) {
                String[] w = line.split(" ");
                all.add(l = new Level(Integer.parseInt(w[1]) - 1, Integer.parseInt(w[2])));
                inMap = true;
            } else if (l != null && line.isBlank()) {
                inMap = false;
            } else if (l != null) {
                (inMap ? l.rows : l.lines).add(line.trim());
            }
        }
        return all;
    }

    static int[] ints(String csv) {
        return Arrays.stream(csv.split(",")).mapToInt(Integer::parseInt).toArray();
    }

    byte[] bytes() {
        String where = "level " + (level + 1) + " " + entry;
        int w = rows.get(0).length(), h = rows.size();
        DataGen.check(w * h <= 4125 && w >= 15 && h >= 20, where + ": map size " + w + "x" + h);
        byte[][] layer = new byte[3][w * h];
        TreeMap<Character, int[]> path = new TreeMap<>();
        // entity groups 0 (scenery), 1 (solid), 2 (pickups, boxes, warp), 4 (depth decor):
        // slot, frame, x, y; actors: kind, sprite, route, x, y
        List<int[]> scenery = new ArrayList<>(), solid = new ArrayList<>(), things = new ArrayList<>(),
                decor = new ArrayList<>(), actors = new ArrayList<>();
        for (int y = 0; y < h; y++) {
            DataGen.check(rows.get(y).length() == w, where + ": row " + y + " has another width");
            for (int x = 0; x < w; x++) {
                char c = rows.get(y).charAt(x);
                int i = y * w + x, px = x * 16, py = y * 16;
                layer[0][i] = 1;
                switch (c) {
                    case '.': break;
                    case ',': layer[0][i] = 2; break;
                    case '*': layer[1][i] = 5; break;
                    case '#': layer[2][i] = 6; break;
                    case '~':
                        DataGen.check(level == 0 || level == 2, where + ": only levels 1 and 3 have solid ground");
                        layer[0][i] = (byte) ((level == 0 ? 31 : 3) + (x + y) % 2);
                        break;
                    case 'l': scenery.add(new int[] {0, 0, px, py}); break;
                    case 'c': solid.add(new int[] {1, 0, px, py}); break;
                    case 't': decor.add(new int[] {2, 0, px, py}); break;
                    case 'u': decor.add(new int[] {2, 6, px, py}); break;
                    case 'h': things.add(new int[] {0, 0, px, py}); break;
                    case 'H': things.add(new int[] {0, 1, px, py}); break;
                    case 'b': things.add(new int[] {0, 4, px, py}); break;
                    case 'w': things.add(new int[] {1, 0, px, py}); break;
                    case 'm': actors.add(new int[] {0, 0, -1, px + 12, py + 12}); break;
                    case 's': actors.add(new int[] {1, 1, -1, px + 12, py + 12}); break;
                    case 'B': actors.add(new int[] {2, 2, -1, px + 24, py + 24}); break;
                    default:
                        DataGen.check(c >= '0' && c <= '9', where + ": unknown map character '" + c + "'");
                        path.put(c, new int[] {px + 8, py + 8});
                }
            }
        }
        Out routes = new Out(), triggers = new Out();
        int routeCount = 0, triggerCount = 0;
        for (String line : lines) {
            String[] a = line.split(" ");
            if (a[0].equals("patrol")) {
                // patrol kind mode x,y x,y ...: a route (mode 1 back and forth, 2 random, 3 loop)
                // and an actor of that kind starting on its first point
                routes.u8(Integer.parseInt(a[2])).u8(a.length - 3);
                for (int k = 3; k < a.length; k++)
                    routes.i16(ints(a[k])[0] * 16 + 12).i16(ints(a[k])[1] * 16 + 12);
                int kind = Integer.parseInt(a[1]);
                actors.add(new int[] {kind, kind, routeCount++, ints(a[3])[0] * 16 + 12, ints(a[3])[1] * 16 + 12});
            } else {
                // hint kind param x,y,w,h text | barrier x,y,w,h text: text in three languages
                boolean hint = a[0].equals("hint");
                DataGen.check(hint || a[0].equals("barrier"), where + ": unknown line " + line);
                String[] b = line.split(" ", hint ? 5 : 3);
                byte[] text = DataGen.escaped(DataGen.text(b[b.length - 1], where));
                triggers.u8(hint ? Integer.parseInt(b[1]) : 2).u8(hint ? Integer.parseInt(b[2]) : 0);
                for (int v : ints(b[b.length - 2]))
                    triggers.i16(v * 16);
                triggers.i16(0).i16(text.length).raw(text);
                triggerCount++;
            }
        }
        long bosses = actors.stream().filter(a -> a[0] == 2).count();
        DataGen.check(bosses == (entry == 3 ? 1 : 0), where + ": entry 3, and only it, has one boss");
        DataGen.check(actors.size() <= 24 && triggerCount <= 19 && path.size() >= 2, where + ": counts");
        int[] prev = null;
        for (int[] p : path.values()) {
            if (prev != null) {
                DataGen.check(p[0] == prev[0] || p[1] == prev[1], where + ": path points must share x or y");
                int n = Math.max(Math.abs(p[0] - prev[0]), Math.abs(p[1] - prev[1])) / 4;
                for (int s = 0; s <= n; s++) {
                    int x = prev[0] + (p[0] - prev[0]) * s / n, y = prev[1] + (p[1] - prev[1]) * s / n;
                    DataGen.check(clear(layer, w, x - 16, y - 16, solid, decor),
                            where + ": a 32-pixel body on the path at " + x + "," + y + " hits a wall, solid ground or object");
                }
            }
            prev = p;
        }

        Out o = new Out().i16(w).i16(h).u8(16).u8(16).u8(3).u8(5);
        o.u8(path.size());
        for (int[] p : path.values())
            o.i16(p[0]).i16(p[1]);
        o.u8(0);
        o.u8(triggerCount).raw(triggers.toByteArray());
        o.u8(level).u8(4);
        // sprite tables, records {ignored, tile set, source key, chunk}: objects (0 lamps, 1 crates,
        // 7 decor from this pak), UI (17 pickups and boxes, 16 warp target), actors (25, 26, 27)
        o.u8(3).raw(new byte[] {0, 0, 4, 0, 0, 1, 4, 1, 0, 7, (byte) level, 5});
        o.u8(2).raw(new byte[] {0, 17, 4, 3, 0, 16, 4, 3});
        o.u8(3).raw(new byte[] {0, 25, 4, 6, 0, 26, 4, 6, 0, 27, 4, 6});
        o.u8(routeCount).raw(routes.toByteArray());
        for (byte[] l : layer)
            o.raw(l);
        for (List<int[]> group : List.of(scenery, solid, things)) {
            o.i32(group.size());
            for (int[] e : group)
                o.u8(e[0]).u8(e[1]).i16(e[2]).i16(e[3]);
        }
        o.u8(actors.size());
        for (int[] a : actors)
            o.u8(a[0]).u8(a[1]).u8(a[2]).i16(a[3]).i16(a[4]);
        o.i32(decor.size());
        for (int[] e : decor)
            o.u8(e[0]).u8(e[1]).i16(e[2]).i16(e[3]);
        return o.toByteArray();
    }

    /** True when a 32-pixel box at x, y meets no wall, solid ground, crate or tree trunk. */
    boolean clear(byte[][] layer, int w, int x, int y, List<int[]> solid, List<int[]> decor) {
        for (int ty = y / 16; ty <= (y + 31) / 16; ty++)
            for (int tx = x / 16; tx <= (x + 31) / 16; tx++) {
                int i = ty * w + tx, t = layer[0][i];
                if (layer[2][i] != 0 || level == 0 && t >= 31 || level == 2 && (t == 3 || t == 4))
                    return false;
            }
        for (int[] c : solid)
            if (x < c[2] + 32 && c[2] < x + 32 && y < c[3] + 32 && c[3] < y + 32)
                return false;
        for (int[] d : decor)
            if (d[1] == 0 && x < d[2] + 32 && d[2] + 16 < x + 32 && y < d[3] + 56 && d[3] + 32 < y + 32)
                return false;
        return true;
    }
}
