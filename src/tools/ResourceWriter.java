import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resource archive /Bejeweled.0 (read by FileIndex, ResourceStream and
 * ObjectStreamReader) from the descriptions below. Build-time tool, JDK 17:
 * {@code java src/tools/ResourceWriter.java <outDir>}. All art is placeholder: palette PNGs of
 * solid colours, a glyph sheet drawn from a JDK font, short generated WAV beeps, texts in five
 * languages (TEXTS).
 *
 * Archive layout (one block): int blockSize (0), int totalLength, cshort n, n x int offset.
 * Resource: byte 0, int 0 (no skipped cshorts), int objectCount, int poolSize, objects.
 * Object: cshort 0 + [tag byte] + body (inline), 1 (null) or 2 + index (back reference: first
 * the objects of the resource's children in order, then the pool of inline objects in read order).
 */
public class ResourceWriter {

    // ------------------------------------------------------------------------------------------
    // Encoder

    /** One object in a resource's stream; body() writes what the tag's load code reads. */
    abstract static class O {
        final int tag;
        O(int tag) { this.tag = tag; }
        abstract void body(Enc e);
    }

    /** Reference to top-level object idx of child resource res (never inline). */
    static class Ext extends O {
        final int res, idx;
        Ext(int res, int idx) { super(-1); this.res = res; this.idx = idx; }
        void body(Enc e) { throw new IllegalStateException(); }
    }

    /** Row k of TEXTS: through the language key the resource lists (1-4), else through 12's copies. */
    static final class Txt extends Ext {
        Txt(int k) { super(-1, k); }
    }

    /** Byte sink with the stream's primitive encodings and the object graph rules. */
    static final class Enc {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final Map<O, Integer> pool = new IdentityHashMap<>();
        final Map<Integer, Integer> childBase = new java.util.HashMap<>();
        int childTotal;
        int counter;

        void b(int v) { out.write(v & 0xFF); }
        void bool(boolean v) { b(v ? 1 : 0); }
        void i(int v) { b(v >>> 24); b(v >>> 16); b(v >>> 8); b(v); }
        void raw(byte[] d) { out.write(d, 0, d.length); }

        /** Compact short (ObjectStreamReader.readCompactShort): 7 bits per byte, bit 0 = more. */
        void cs(int v) {
            if (v < -32768 || v > 32767) throw new IllegalArgumentException("cshort " + v);
            if (v >= -64 && v < 64) {
                b(v << 1);
            } else if (v >= -8192 && v < 8192) {
                b(((v & 0x7F) << 1) | 1);
                b((v >> 7) << 1);
            } else {
                b(((v & 0x7F) << 1) | 1);
                b((((v >> 7) & 0x7F) << 1) | 1);
                b((v >> 14) << 1);
            }
        }

        /** readObject(type, true, ..): the tag is in the stream. */
        void obj(O o) { write(o, -1); }

        /** readObject(type, false, ..): no tag byte; an inline object must have that type. */
        void untagged(O o, int type) { write(o, type); }

        private void write(O o, int type) {
            if (o == null) { cs(1); return; }
            if (o instanceof Ext) {
                Ext x = (Ext) o;
                Integer base = childBase.get(x.res);
                if (x instanceof Txt) // a text: through 12's copies, or the language key the resource lists
                    for (int key : new int[] { 12, 1, 2, 3, 4 })
                        if (childBase.containsKey(key)) base = childBase.get(key) + (key == 12 ? R12_COPIES : 0);
                if (base == null) throw new IllegalStateException("resource " + x.res + " is not a child here");
                cs(2 + base + x.idx);
                return;
            }
            Integer slot = pool.get(o);
            if (slot != null) { cs(2 + childTotal + slot); return; }
            cs(0);
            if (type < 0) b(o.tag);
            else if (type != o.tag) throw new IllegalStateException("tag " + o.tag + " where " + type + " is read");
            pool.put(o, counter++); // the slot is taken before the body (ObjectStreamReader)
            o.body(this);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Primitive objects (ObjectStreamReader's tag switch)

    /** Tag 35 ByteString: cshort len, len bytes; the text is written with its 0 terminator. */
    static final class Str extends O {
        final byte[] d;
        Str(String s) {
            super(35);
            byte[] t = s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
            d = java.util.Arrays.copyOf(t, t.length + 1);
        }
        void body(Enc e) { e.cs(d.length); e.raw(d); }
    }

    /** Tag 5 Integer: int. */
    static final class Int extends O {
        final int v;
        Int(int v) { super(5); this.v = v; }
        void body(Enc e) { e.i(v); }
    }

    /** Tag 20 short[3] RGB: three unsigned bytes (GameBoard.readHeader). */
    static final class Rgb extends O {
        final int r, g, bl;
        Rgb(int rgb) { super(20); r = rgb >> 16 & 255; g = rgb >> 8 & 255; bl = rgb & 255; }
        void body(Enc e) { e.b(r); e.b(g); e.b(bl); }
    }

    /** Tag 89 short[]: cshort n, n cshorts (curve points, CurveSprite/GameBoard.setKeyframe). */
    static final class Shorts extends O {
        final short[] v;
        Shorts(short[] v) { super(89); this.v = v; }
        void body(Enc e) { e.cs(v.length); for (short s : v) e.cs(s); }
    }

    /** Tag 52 short[8n]: cshort n, 8n cshorts (Image2 parts, font glyph rows). */
    static final class Parts extends O {
        final short[] v;
        Parts(short[] v) { super(52); this.v = v; if (v.length % 8 != 0) throw new IllegalArgumentException(); }
        void body(Enc e) { e.cs(v.length >> 3); for (short s : v) e.cs(s); }
    }

    /** Tag 33 palette: cshort k, 3k bytes RGB, 4 bytes CRC of "PLTE" + data (decodeImage). */
    static final class Palette extends O {
        final int[] rgb;
        Palette(int... rgb) { super(33); this.rgb = rgb; }
        byte[] data() {
            byte[] d = new byte[rgb.length * 3];
            for (int k = 0; k < rgb.length; k++) {
                d[3 * k] = (byte) (rgb[k] >> 16); d[3 * k + 1] = (byte) (rgb[k] >> 8); d[3 * k + 2] = (byte) rgb[k];
            }
            return d;
        }
        void body(Enc e) { e.cs(rgb.length); byte[] d = data(); e.raw(d); e.i(crc("PLTE", d)); }
    }

    /** Tag 83 MediaInfo: int code (0 = audio/x-wav), int length, bytes. */
    static final class Media extends O {
        final int code; final byte[] d;
        Media(int code, byte[] d) { super(83); this.code = code; this.d = d; }
        void body(Enc e) { e.i(code); e.i(d.length); e.raw(d); }
    }

    // ------------------------------------------------------------------------------------------
    // Images

    /**
     * Tag 91 ImageResource: a palette PNG stripped of its constant parts. Body (ImageResource.load):
     * int cap (= IDAT data length + 25, + tRNS length + 4 when there is a tRNS), cshort palette
     * entries, cshort tRNS length, byte keepData, 13 IHDR bytes + CRC, [tRNS data + CRC],
     * int IDAT length, IDAT data + CRC, then an untagged palette (tag 33) object.
     */
    static final class Img extends O {
        final int w, h; final byte[] pix; final Palette pal; final byte[] trns; boolean keep;
        Img(int w, int h, byte[] pix, Palette pal, byte[] trns) {
            super(91); this.w = w; this.h = h; this.pix = pix; this.pal = pal; this.trns = trns;
        }
        void body(Enc e) {
            byte[] ihdr = new byte[13];
            put32(ihdr, 0, w); put32(ihdr, 4, h);
            ihdr[8] = 8; ihdr[9] = 3; // 8-bit palette indexes
            byte[] idat = deflate(w, h, pix);
            int tl = trns == null ? 0 : trns.length;
            int cap = idat.length + 25 + (tl > 0 ? tl + 4 : 0);
            e.i(cap);
            e.cs(pal.rgb.length);
            e.cs(tl);
            e.bool(keep);
            e.raw(ihdr); e.i(crc("IHDR", ihdr));
            if (tl > 0) { e.raw(trns); e.i(crc("tRNS", trns)); }
            e.i(idat.length);
            e.raw(idat); e.i(crc("IDAT", idat));
            e.untagged(pal, 33);
        }
    }

    /** Tag 43 StateLoader: the same pixels as a kept ImageResource with another palette. */
    static final class Recolor extends O {
        final Img base; final Palette pal;
        Recolor(Img base, Palette pal) { super(43); this.base = base; this.pal = pal; base.keep = true; }
        void body(Enc e) { e.obj(base); e.untagged(pal, 33); }
    }

    /** Tag 37 Image2: untagged short[8n] parts (tag 52), tagged Resource (91 or 43). */
    static final class Sheet extends O {
        final O parts; final O res;
        Sheet(O parts, O res) { super(37); this.parts = parts; this.res = res; }
        void body(Enc e) { e.untagged(parts, 52); e.obj(res); }
    }

    /** Solid image of one colour. */
    static Img solid(int w, int h, int rgb) {
        return new Img(w, h, new byte[w * h], new Palette(rgb), null);
    }

    /** Image with a transparent background (index 0) and a shape in index 1. */
    static Img shape(int w, int h, int rgb, java.util.function.BiPredicate<Integer, Integer> in) {
        byte[] p = new byte[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) if (in.test(x, y)) p[y * w + x] = 1;
        return new Img(w, h, p, new Palette(0x000000, rgb), new byte[] { 0 });
    }

    /** One part row of an Image2: x, y, w, h in the sheet, draw offset x/y, frame w, h. */
    static short[] part(int x, int y, int w, int h) {
        return new short[] { (short) x, (short) y, (short) w, (short) h, 0, 0, (short) w, (short) h };
    }

    static short[] cat(short[]... rows) {
        int n = 0; for (short[] r : rows) n += r.length;
        short[] o = new short[n]; int k = 0;
        for (short[] r : rows) { System.arraycopy(r, 0, o, k, r.length); k += r.length; }
        return o;
    }

    /** Horizontal strip of n frames of w x h: Image2 over one image. */
    static Sheet strip(Img img, int n, int w, int h) {
        short[][] rows = new short[n][];
        for (int k = 0; k < n; k++) rows[k] = part(k * w, 0, w, h);
        return new Sheet(new Parts(cat(rows)), img);
    }

    static byte[] deflate(int w, int h, byte[] pix) {
        byte[] raw = new byte[h * (w + 1)];
        for (int y = 0; y < h; y++) System.arraycopy(pix, y * w, raw, y * (w + 1) + 1, w); // filter 0
        Deflater d = new Deflater(9);
        d.setInput(raw); d.finish();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) o.write(buf, 0, d.deflate(buf));
        d.end();
        return o.toByteArray();
    }

    static int crc(String type, byte[] data) {
        CRC32 c = new CRC32();
        c.update(type.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        c.update(data);
        return (int) c.getValue();
    }

    static void put32(byte[] d, int o, int v) {
        d[o] = (byte) (v >>> 24); d[o + 1] = (byte) (v >>> 16); d[o + 2] = (byte) (v >>> 8); d[o + 3] = (byte) v;
    }

    // ------------------------------------------------------------------------------------------
    // Font (tag 36 ResourceEntry = tag 51 FontMetrics handler + tag 37 Image2 glyph sheet)

    /** Tag 51 FontMetrics: untagged glyph table (tag 52), int charMap length, 3 bytes lineMetrics. */
    static final class Metrics extends O {
        final Parts glyphs; final int rangeLen; final byte[] extra;
        Metrics(Parts glyphs, int rangeLen, byte[] extra) { super(51); this.glyphs = glyphs; this.rangeLen = rangeLen; this.extra = extra; }
        void body(Enc e) { e.untagged(glyphs, 52); e.i(rangeLen); e.raw(extra); }
    }

    /** Tag 36 font: tagged handler (FontMetrics), tagged Image2 whose data is the glyph table. */
    static final class Font extends O {
        final Metrics m; final Sheet img;
        Font(Metrics m, Sheet img) { super(36); this.m = m; this.img = img; }
        void body(Enc e) { e.obj(m); e.obj(img); }
    }

    static final int FIRST_CHAR = 32, LAST_CHAR = 126;

    /** Glyph sheet drawn from a JDK font: index 0 transparent, index 1 the text colour. */
    static final class GlyphSheet {
        Img img; Parts glyphs; int lineHeight, ascent;
        GlyphSheet(String family, int style, int size, int rgb) {
            java.awt.Font f = new java.awt.Font(family, style, size);
            BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            Graphics2D pg = probe.createGraphics();
            java.awt.FontMetrics fm = pg.getFontMetrics(f);
            ascent = fm.getAscent();
            lineHeight = fm.getAscent() + fm.getDescent();
            pg.dispose();
            int sheetW = 256, x = 0, y = 0;
            int n = LAST_CHAR - FIRST_CHAR + 1;
            int[][] pos = new int[n][];
            for (int c = FIRST_CHAR; c <= LAST_CHAR; c++) {
                int gw = Math.max(1, fm.charWidth((char) c));
                if (x + gw > sheetW) { x = 0; y += lineHeight; }
                pos[c - FIRST_CHAR] = new int[] { x, y, gw };
                x += gw;
            }
            int sheetH = y + lineHeight;
            BufferedImage bi = new BufferedImage(sheetW, sheetH, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = bi.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(f);
            g.setColor(Color.WHITE);
            short[] rows = new short[n * 8];
            for (int c = FIRST_CHAR; c <= LAST_CHAR; c++) {
                int[] p = pos[c - FIRST_CHAR];
                g.drawString(String.valueOf((char) c), p[0], p[1] + ascent);
                int k = (c - FIRST_CHAR) * 8;
                // FontMetrics.process: [2] width alone, [6] advance, [4] spacing added unless
                // noSpacing; [7] low byte = character code (tag 36 builds charMap from it).
                rows[k] = (short) p[0]; rows[k + 1] = (short) p[1];
                rows[k + 2] = (short) p[2]; rows[k + 3] = (short) lineHeight;
                rows[k + 4] = 0; rows[k + 5] = 0;
                rows[k + 6] = (short) p[2]; rows[k + 7] = (short) c;
            }
            g.dispose();
            byte[] pix = new byte[sheetW * sheetH];
            for (int yy = 0; yy < sheetH; yy++)
                for (int xx = 0; xx < sheetW; xx++)
                    if ((bi.getRGB(xx, yy) >>> 24) > 96) pix[yy * sheetW + xx] = 1;
            img = new Img(sheetW, sheetH, pix, new Palette(0x000000, rgb), new byte[] { 0 });
            glyphs = new Parts(rows);
        }

        /** A font over this sheet; other colours share the pixels through a StateLoader. */
        Font font(Integer rgb) {
            // charMap: first code, count, one glyph index per code (2 + 95 entries).
            // lineMetrics: [0] line height, [1] ascent, [2] first-line trim (WrappedText).
            Metrics m = new Metrics(glyphs, 2 + (LAST_CHAR - FIRST_CHAR + 1),
                    new byte[] { (byte) lineHeight, (byte) ascent, 0 });
            O res = rgb == null ? img : new Recolor(img, new Palette(0x000000, rgb));
            return new Font(m, new Sheet(glyphs, res));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Sounds: tiny 8 kHz 8-bit mono WAV beeps (MediaInfo code 0, audio/x-wav)

    static Media beep(int hz, int ms) {
        int n = 8000 * ms / 1000;
        byte[] d = new byte[44 + n];
        System.arraycopy("RIFF".getBytes(), 0, d, 0, 4); le32(d, 4, 36 + n);
        System.arraycopy("WAVEfmt ".getBytes(), 0, d, 8, 8); le32(d, 16, 16);
        d[20] = 1; d[22] = 1; le32(d, 24, 8000); le32(d, 28, 8000); d[32] = 1; d[34] = 8;
        System.arraycopy("data".getBytes(), 0, d, 36, 4); le32(d, 40, n);
        for (int k = 0; k < n; k++) {
            double env = Math.min(1.0, (n - k) / (double) (n / 4 + 1));
            d[44 + k] = (byte) (128 + (int) (40 * env * Math.sin(2 * Math.PI * hz * k / 8000.0)));
        }
        return new Media(0, d);
    }

    static void le32(byte[] d, int o, int v) {
        d[o] = (byte) v; d[o + 1] = (byte) (v >> 8); d[o + 2] = (byte) (v >> 16); d[o + 3] = (byte) (v >> 24);
    }

    // ------------------------------------------------------------------------------------------
    // Widgets (each body in the order of the class's load method)

    /** Widget3.load: cshort x, y, width, height; byte visible (bit 0). */
    abstract static class W3 extends O {
        int x, y, w, h; boolean visible = true;
        W3(int tag, int x, int y, int w, int h) { super(tag); this.x = x; this.y = y; this.w = w; this.h = h; }
        W3 hidden() { visible = false; return this; }
        void w3(Enc e) { e.cs(x); e.cs(y); e.cs(w); e.cs(h); e.bool(visible); }
    }

    /**
     * Tag 68 Widget2. Widget2.load: Widget3 body, int n, n tagged children (each setParent to
     * this in stream order; none may be null).
     */
    static class W2 extends W3 {
        final List<O> kids = new ArrayList<>();
        W2(int x, int y, int w, int h, O... kids) { this(68, x, y, w, h, kids); }
        W2(int tag, int x, int y, int w, int h, O... kids) { super(tag, x, y, w, h); add(kids); }
        W2 add(O... k) { for (O o : k) kids.add(o); return this; }
        void w2(Enc e) { w3(e); e.i(kids.size()); for (O k : kids) e.obj(k); }
        void body(Enc e) { w2(e); }
    }

    /** Tag 76 ColorRect.load: Widget3 body, 3 RGB bytes. */
    static final class Rect extends W3 {
        final int rgb;
        Rect(int x, int y, int w, int h, int rgb) { super(76, x, y, w, h); this.rgb = rgb; }
        void body(Enc e) { w3(e); e.b(rgb >> 16); e.b(rgb >> 8); e.b(rgb); }
    }

    /** Tag 53 SpriteObject.load: Widget3 body, tagged Resource, byte flags (1 fill x, 2 fill y). */
    static class Sprite extends W3 {
        final O res; int flags;
        Sprite(int x, int y, int w, int h, O res) { this(53, x, y, w, h, res); }
        Sprite(int tag, int x, int y, int w, int h, O res) { super(tag, x, y, w, h); this.res = res; }
        void body(Enc e) { w3(e); e.obj(res); e.b(flags); }
    }

    /** Tag 90 AnimatedSprite.load: SpriteObject body (null Resource), tagged Image2, int frame. */
    static final class Anim extends Sprite {
        final O sheet; final int frame;
        Anim(int x, int y, int w, int h, O sheet, int frame) { super(90, x, y, w, h, null); this.sheet = sheet; this.frame = frame; }
        void body(Enc e) { super.body(e); e.obj(sheet); e.i(frame); }
    }

    /**
     * Tag 71 WrappedText.load: Widget3 body, untagged ByteString (35), untagged font (36),
     * byte align (0 left, 1 centre, 2 right), one ignored cshort, byte wrap ("ready").
     */
    static final class Text extends W3 {
        final O text, font; final int align; final boolean wrap;
        Text(int x, int y, int w, int h, O text, O font, int align, boolean wrap) {
            super(71, x, y, w, h); this.text = text; this.font = font; this.align = align; this.wrap = wrap;
        }
        void body(Enc e) { w3(e); e.untagged(text, 35); e.untagged(font, 36); e.b(align); e.cs(0); e.bool(wrap); }
    }

    /** Tag 97 ToggleWidget.load: Widget2 body, tagged shape, byte enabled, byte kind, cshort state. */
    static final class Toggle extends W2 {
        O shape; boolean enabled = true; final int kind, state;
        Toggle(int x, int y, int w, int h, int kind, int state, O... kids) { super(97, x, y, w, h, kids); this.kind = kind; this.state = state; }
        void body(Enc e) { w2(e); e.obj(shape); e.bool(enabled); e.b(kind); e.cs(state); }
    }

    /**
     * Tag 98 ScrollList.load: Widget2 body, tagged up arrow, down arrow, container, byte vertical,
     * byte wrap, int count, int capacity, count tagged items. Children here are [up, down,
     * container] (GameScreen reads a list's container as getChild(2)); the items are the
     * container's children, so the fields are back references.
     */
    static class Scroll extends W2 {
        final Toggle up, down; final W2 box; boolean vertical = true, wrap; final List<O> items = new ArrayList<>();
        Scroll(int tag, int x, int y, int w, int h, Toggle up, Toggle down, W2 box) {
            super(tag, x, y, w, h); this.up = up; this.down = down; this.box = box;
            add(up, down, box);
        }
        Scroll item(O... it) { for (O o : it) { items.add(o); box.add(o); } return this; }
        void scroll(Enc e) {
            w2(e); e.obj(up); e.obj(down); e.obj(box); e.bool(vertical); e.bool(wrap);
            e.i(items.size()); e.i(items.size());
            for (O o : items) e.obj(o);
        }
        void body(Enc e) { scroll(e); }
    }

    /** Tag 96 SelectionList.load: ScrollList body, int selected (-1 none), byte flags. */
    static final class Select extends Scroll {
        int selected = -1, flags = 1;
        Select(int x, int y, int w, int h, Toggle up, Toggle down, W2 box) { super(96, x, y, w, h, up, down, box); }
        void body(Enc e) { scroll(e); e.i(selected); e.b(flags); }
    }

    /**
     * Tag 99 ChatInputBox.load: Widget2 body, tagged caret widget, tagged WrappedText, cshort max
     * length, byte upper case, byte (ignored), byte numeric only, byte scroll offset (-1 = width).
     */
    static final class Input extends W2 {
        final O caret; final Text owner; final int maxLen;
        Input(int x, int y, int w, int h, O caret, Text owner, int maxLen) { super(99, x, y, w, h); this.caret = caret; this.owner = owner; this.maxLen = maxLen; }
        void body(Enc e) { w2(e); e.obj(caret); e.obj(owner); e.cs(maxLen); e.b(1); e.b(0); e.b(0); e.b(-1); }
    }

    /** Tag 85 Layer.readState: int position, byte stopped, int rate (16.16), int n, n tagged children. */
    static final class Timeline extends O {
        final List<O> kids = new ArrayList<>(); boolean stopped = true; int rate = 65536;
        Timeline(O... k) { super(85); for (O o : k) kids.add(o); }
        void body(Enc e) { e.i(0); e.bool(stopped); e.i(rate); e.i(kids.size()); for (O o : kids) e.obj(o); }
    }

    /**
     * Tag 88 CurveSprite.load: MovableObject body (tagged owner, int rank = property key, byte
     * passed to setActive), then untagged points (tag 89).
     */
    static final class Curve extends O {
        final O owner; final int rank; final boolean active; final O points;
        Curve(O owner, int rank, boolean active, O points) { super(88); this.owner = owner; this.rank = rank; this.active = active; this.points = points; }
        void body(Enc e) { e.obj(owner); e.i(rank); e.bool(active); e.untagged(points, 89); }
    }

    /**
     * Curve points (GameBoard.setKeyframe/getKeyframe, CurveSprite.onChange): [0] keys, [1]
     * channels, [2] bytes per value (2), [3] shift 0, [4] interpolate 1, [5] period 0, [6] cached
     * segment -1, key times, then channels values per key.
     */
    static Shorts curve(int channels, int[] times, int... values) {
        short[] p = new short[7 + times.length + values.length];
        p[0] = (short) times.length; p[1] = (short) channels; p[2] = 2; p[3] = 0; p[4] = 1; p[5] = 0; p[6] = -1;
        for (int k = 0; k < times.length; k++) p[7 + k] = (short) times[k];
        for (int k = 0; k < values.length; k++) p[7 + times.length + k] = (short) values[k];
        if (values.length != channels * times.length) throw new IllegalArgumentException();
        return new Shorts(p);
    }

    // ------------------------------------------------------------------------------------------
    // Resources

    /** One resource: its children (as BejeweledScreen.getResource builds them) and objects. */
    static final class Res {
        final int id; final int[] children; final O[] objs;
        Res(int id, int count, int... children) { this.id = id; this.children = children; this.objs = new O[count]; }
        Res set(int i, O o) { objs[i] = o; return this; }
    }

    final Res[] all = new Res[53];

    Res res(int id, int count, int... children) {
        Res r = new Res(id, count, children);
        all[id] = r;
        return r;
    }

    /**
     * Language resources in the language screen's order (modes 11, 14, 19, 12, 9, whose key 1
     * resolveSlot maps to 37, 45, 49, 41, 33; keys 2..4 -> next three, children [key 1]).
     */
    static final int[] LANG_BASE = { 37, 45, 49, 41, 33 };

    /** 12's own objects; its copies of key 2's texts follow (the screens reach them through 12). */
    static final int R12_COPIES = 15;

    /** The texts of every language: English, French, German, Italian, Spanish (ASCII letters). */
    static final String[][] TEXTS = {
        { "Select", "Choisir", "Waehlen", "Scegli", "Elegir" },
        { "Quit", "Quitter", "Beenden", "Esci", "Salir" },
        { "Back", "Retour", "Zurueck", "Indietro", "Volver" },
        { "Language", "Langue", "Sprache", "Lingua", "Idioma" },
        { "OK", "OK", "OK", "OK", "OK" },
        { "Delete", "Effacer", "Loeschen", "Cancella", "Borrar" },
        { "Enter your name", "Entrez votre nom", "Name eingeben", "Inserisci il nome", "Escribe tu nombre" },
        { "Menu", "Menu", "Menue", "Menu", "Menu" },
        { "Resume", "Reprendre", "Weiter", "Riprendi", "Seguir" },
        { "Reset", "Effacer", "Loeschen", "Azzera", "Reiniciar" },
        { "Play", "Jouer", "Spielen", "Gioca", "Jugar" },
        { "Yes", "Oui", "Ja", "Si", "Si" },
        { "No", "Non", "Nein", "No", "No" },
        { "Sound", "Son", "Ton", "Audio", "Sonido" },
        { "Quit the game?", "Quitter le jeu ?", "Spiel beenden?", "Uscire dal gioco?", "Salir del juego?" },
        { "Saved game", "Partie sauvegardee", "Gespeichertes Spiel", "Partita salvata", "Partida guardada" },
        { "Resume the saved game?", "Reprendre la partie sauvegardee ?", "Gespeichertes Spiel fortsetzen?",
            "Riprendere la partita salvata?", "Seguir la partida guardada?" },
        { "More games", "Plus de jeux", "Mehr Spiele", "Altri giochi", "Mas juegos" },
        { "Leave the game to open the web page?", "Quitter le jeu pour ouvrir la page web ?",
            "Das Spiel verlassen und die Webseite oeffnen?", "Uscire dal gioco per aprire la pagina web?",
            "Salir del juego para abrir la pagina web?" },
        { "Turn the sound on?", "Activer le son ?", "Ton einschalten?", "Attivare l'audio?", "Activar el sonido?" },
        { "Reset the high scores?", "Effacer les records ?", "Bestenliste loeschen?",
            "Azzerare i record?", "Reiniciar los records?" },
        { "Statistics", "Statistiques", "Statistik", "Statistiche", "Estadisticas" },
        { "The statistics have been reset.", "Les statistiques ont ete effacees.",
            "Die Statistik wurde geloescht.", "Le statistiche sono state azzerate.",
            "Las estadisticas se han reiniciado." },
        { "Leave", "Quitter", "Verlassen", "Esci", "Salir" },
        { "Go back? No goes to the main menu.", "Revenir ? Non mene au menu principal.",
            "Zurueck? Nein fuehrt zum Hauptmenue.", "Tornare indietro? No porta al menu principale.",
            "Volver? No lleva al menu principal." },
        { "Play Classic", "Jouer en Classique", "Klassisch spielen", "Gioca a Classico", "Jugar a Clasico" },
        { "Play Action", "Jouer en Action", "Action spielen", "Gioca ad Azione", "Jugar a Accion" },
        { "Options", "Options", "Optionen", "Opzioni", "Opciones" },
        { "High Scores", "Records", "Bestenliste", "Record", "Records" },
        { "About", "A propos", "Info", "Informazioni", "Acerca de" },
        { "More Games", "Plus de jeux", "Mehr Spiele", "Altri giochi", "Mas juegos" },
        { "Vibration", "Vibreur", "Vibration", "Vibrazione", "Vibracion" },
        { "On", "Oui", "An", "Si", "Si" },
        { "Off", "Non", "Aus", "No", "No" },
        { "Version ", "Version ", "Version ", "Versione ", "Version " },
        { "GEMS\nSwap two neighbouring gems to make a row of three or more of the same colour. "
            + "Classic ends when no move is left; Action ends when the timer runs out.\n\n"
            + "Keys: arrows or 2, 4, 6, 8 move; FIRE or 5 picks a gem, then a direction swaps it. "
            + "The left soft key selects, the right soft key goes back.\n\n",
          "GEMS\nEchangez deux gemmes voisines pour aligner trois gemmes ou plus de la meme couleur. "
            + "Classique se termine quand aucun coup ne reste ; Action quand le temps est ecoule.\n\n"
            + "Touches : fleches ou 2, 4, 6, 8 pour bouger ; FIRE ou 5 prend une gemme, puis une direction l'echange. "
            + "La touche gauche choisit, la touche droite revient.\n\n",
          "GEMS\nTausche zwei benachbarte Steine, um eine Reihe aus drei oder mehr gleichen Farben zu bilden. "
            + "Klassisch endet, wenn kein Zug mehr bleibt; Action endet, wenn die Zeit ablaeuft.\n\n"
            + "Tasten: Pfeile oder 2, 4, 6, 8 bewegen; FIRE oder 5 nimmt einen Stein, dann tauscht ihn eine Richtung. "
            + "Die linke Taste waehlt, die rechte Taste geht zurueck.\n\n",
          "GEMS\nScambia due gemme vicine per formare una fila di tre o piu dello stesso colore. "
            + "Classico finisce quando non resta alcuna mossa; Azione quando il tempo scade.\n\n"
            + "Tasti: frecce o 2, 4, 6, 8 muovono; FIRE o 5 prende una gemma, poi una direzione la scambia. "
            + "Il tasto sinistro sceglie, il tasto destro torna indietro.\n\n",
          "GEMS\nIntercambia dos gemas vecinas para formar una linea de tres o mas del mismo color. "
            + "Clasico termina cuando no queda ningun movimiento; Accion cuando se acaba el tiempo.\n\n"
            + "Teclas: flechas o 2, 4, 6, 8 mueven; FIRE o 5 coge una gema, luego una direccion la cambia. "
            + "La tecla izquierda elige, la tecla derecha vuelve.\n\n" },
        { "\n\nPlaceholder art, sound and text.", "\n\nGraphismes, sons et textes provisoires.",
            "\n\nGrafik, Ton und Text sind Platzhalter.", "\n\nGrafica, audio e testi provvisori.",
            "\n\nGraficos, sonido y textos provisionales." },
        { "Buy", "Acheter", "Kaufen", "Compra", "Comprar" },
        { "Get", "Obtenir", "Holen", "Ottieni", "Obtener" },
        { "Race the clock.", "Course contre la montre.", "Gegen die Uhr.", "Corsa contro il tempo.", "Carrera contra el reloj." },
        { "One move at a time.", "Un coup a la fois.", "Ein Zug nach dem anderen.", "Una mossa alla volta.", "Un movimiento cada vez." },
        { "A long journey.", "Un long voyage.", "Eine lange Reise.", "Un lungo viaggio.", "Un largo viaje." },
        { "This is not available on this phone.", "Ceci n'est pas disponible sur ce telephone.",
            "Auf diesem Telefon nicht verfuegbar.", "Non disponibile su questo telefono.", "No esta disponible en este telefono." },
        { "Quit to menu", "Quitter vers le menu", "Zum Menue", "Torna al menu", "Salir al menu" },
        { "Paused", "Pause", "Pause", "Pausa", "Pausa" },
        { "Classic", "Classique", "Klassisch", "Classico", "Clasico" },
        { "Action", "Action", "Action", "Azione", "Accion" },
        { "Results", "Resultats", "Ergebnis", "Risultati", "Resultados" },
        { "Score", "Score", "Punkte", "Punti", "Puntos" },
        { "Matches", "Lignes", "Reihen", "File", "Lineas" },
        { "Cascades", "Cascades", "Kaskaden", "Cascate", "Cascadas" },
        { "Best move", "Meilleur coup", "Bester Zug", "Mossa migliore", "Mejor jugada" },
        { "Game over", "Partie terminee", "Spiel vorbei", "Partita finita", "Fin de la partida" },
        { "New High Score", "Nouveau record", "Neuer Rekord", "Nuovo record", "Nuevo record" },
        { "GO!", "PARTEZ !", "LOS!", "VIA!", "YA!" },
        { "EXCELLENT!", "EXCELLENT !", "SPITZE!", "ECCELLENTE!", "EXCELENTE!" },
        { "INCREDIBLE!", "INCROYABLE !", "UNGLAUBLICH!", "INCREDIBILE!", "INCREIBLE!" },
        { "NO MORE MOVES", "PLUS DE COUPS", "KEINE ZUEGE MEHR", "NESSUNA MOSSA", "SIN MOVIMIENTOS" },
        { "LEVEL COMPLETE", "NIVEAU TERMINE", "STUFE GESCHAFFT", "LIVELLO COMPLETATO", "NIVEL COMPLETADO" },
        { "TIME UP", "TEMPS ECOULE", "ZEIT UM", "TEMPO SCADUTO", "SE ACABO EL TIEMPO" },
        { "LEVEL 88", "NIVEAU 88", "STUFE 88", "LIVELLO 88", "NIVEL 88" },
        { "SCORE", "SCORE", "PUNKTE", "PUNTI", "PUNTOS" },
        { "LEVEL", "NIVEAU", "STUFE", "LIVELLO", "NIVEL" },
        { "Welcome to GEMS! Swap two neighbouring gems to make a line of three or more.",
            "Bienvenue dans GEMS ! Echangez deux gemmes voisines pour en aligner trois ou plus.",
            "Willkommen bei GEMS! Tausche zwei benachbarte Steine, um eine Reihe aus drei oder mehr zu bilden.",
            "Benvenuto in GEMS! Scambia due gemme vicine per formare una fila di tre o piu.",
            "Bienvenido a GEMS! Intercambia dos gemas vecinas para formar una linea de tres o mas." },
        { "Move the cursor with the arrow keys or 2, 4, 6 and 8.", "Deplacez le curseur avec les fleches ou 2, 4, 6 et 8.",
            "Bewege den Cursor mit den Pfeiltasten oder 2, 4, 6 und 8.", "Muovi il cursore con le frecce o con 2, 4, 6 e 8.",
            "Mueve el cursor con las flechas o con 2, 4, 6 y 8." },
        { "Press FIRE or 5 to pick up the gem under the cursor.", "Appuyez sur FIRE ou 5 pour prendre la gemme sous le curseur.",
            "Druecke FIRE oder 5, um den Stein unter dem Cursor zu nehmen.", "Premi FIRE o 5 per prendere la gemma sotto il cursore.",
            "Pulsa FIRE o 5 para coger la gema bajo el cursor." },
        { "Then press a direction to swap it with its neighbour.", "Puis appuyez sur une direction pour l'echanger avec sa voisine.",
            "Druecke dann eine Richtung, um ihn mit seinem Nachbarn zu tauschen.", "Poi premi una direzione per scambiarla con la vicina.",
            "Luego pulsa una direccion para cambiarla con su vecina." },
        { "Keep making lines to fill the gauge at the bottom.", "Continuez a aligner pour remplir la jauge en bas.",
            "Bilde weiter Reihen, um die Leiste unten zu fuellen.", "Continua a formare file per riempire la barra in basso.",
            "Sigue formando lineas para llenar la barra de abajo." },
        { "Good luck!", "Bonne chance !", "Viel Glueck!", "Buona fortuna!", "Buena suerte!" },
        { "Lines of three or more vanish and score points.", "Les lignes de trois ou plus disparaissent et rapportent des points.",
            "Reihen aus drei oder mehr verschwinden und bringen Punkte.", "Le file di tre o piu spariscono e danno punti.",
            "Las lineas de tres o mas desaparecen y dan puntos." },
        { "Gems above fall down and new ones drop in. Chains score more!",
            "Les gemmes du dessus tombent et de nouvelles arrivent. Les enchainements rapportent plus !",
            "Steine darueber fallen nach und neue kommen hinzu. Ketten bringen mehr!",
            "Le gemme sopra cadono e ne arrivano di nuove. Le catene valgono di piu!",
            "Las gemas de arriba caen y llegan otras nuevas. Las cadenas dan mas puntos!" },
        { "Each line fills the level gauge.", "Chaque ligne remplit la jauge du niveau.", "Jede Reihe fuellt die Stufenleiste.",
            "Ogni fila riempie la barra del livello.", "Cada linea llena la barra del nivel." },
        { "A full gauge completes the level.", "Une jauge pleine termine le niveau.", "Eine volle Leiste schliesst die Stufe ab.",
            "Una barra piena completa il livello.", "Una barra llena completa el nivel." },
        { " of ", " sur ", " von ", " di ", " de " },
    };

    /** The TEXTS row of an English text, or -1. */
    static int row(String en) {
        for (int k = 0; k < TEXTS.length; k++) if (TEXTS[k][0].equals(en)) return k;
        return -1;
    }

    /** A text of TEXTS, read from the language's resources; any other text stays in the resource. */
    static O t(String s) { int k = row(s); return k < 0 ? new Str(s) : new Txt(k); }

    /** The reader id a child key stands for; the language slots 1..4 take language 0's ids. */
    int resolve(int key) { return key >= 1 && key <= 4 ? LANG_BASE[0] + key - 1 : key; }

    int count(int key) { Res r = all[resolve(key)]; return r == null ? 0 : r.objs.length; }

    byte[] encode(Res r) {
        Enc e = new Enc();
        int base = 0;
        for (int c : r.children) { e.childBase.put(c, base); base += count(c); }
        e.childTotal = base;
        // First pass counts the pool, second writes with the exact pool size.
        for (O o : r.objs) e.obj(o);
        int pool = e.counter;
        Enc f = new Enc();
        f.childBase.putAll(e.childBase); f.childTotal = e.childTotal;
        f.b(0); f.i(0); f.i(r.objs.length); f.i(pool);
        for (O o : r.objs) f.obj(o);
        return f.out.toByteArray();
    }

    // Colours
    static final int BLACK = 0x000000, WHITE = 0xFFFFFF, PANEL = 0x20305A, DARK = 0x101830, GOLD = 0xFFD040;

    // Fonts (res 8) re-exported by res 10 at the same indexes, so screens reach them as Ext(10, i).
    static final Ext TITLE = new Ext(10, 0), NORMAL = new Ext(10, 1), SELECTED = new Ext(10, 2), DISABLED = new Ext(10, 3);

    void build() {
        // ---- 0: child of 10, nothing reads its objects.
        res(0, 0);

        // ---- 5: Hero.setHighlight reads #0 as SpriteObject (the highlight overlay).
        res(5, 1).set(0, new Sprite(0, 0, 16, 16, shape(16, 16, GOLD, (x, y) -> x == y || x == 15 - y)).hidden());

        // ---- 6: MenuPanel (the highlight bar): #0 rightIcon, #1 leftIcon, #2 cursorIcon
        // (Resource: width, height), #3 animator Layer, #4-7 item curves
        // (short[], rewritten by setKeyframe keys 1/2 at 300/500 ms), #8-11 CurveSprites driving
        // #12-15 SpriteObjects (property 1, position).
        Img marker = shape(7, 9, GOLD, (x, y) -> Math.abs(y - 4) <= 3 - Math.abs(x - 3) + 1);
        Img capL = solid(4, 21, GOLD), capR = solid(4, 21, GOLD);
        Res r6 = res(6, 16);
        r6.set(0, marker).set(1, capL).set(2, capR);
        Timeline anim6 = new Timeline();
        for (int k = 0; k < 4; k++) {
            Shorts pts = curve(2, new int[] { 0, 300, 500 }, 0, 0, 0, 0, 0, 0);
            Sprite it = (Sprite) new Sprite(0, 0, 7, 9, marker).hidden();
            Curve c = new Curve(it, 1, false, pts);
            anim6.kids.add(c);
            r6.set(4 + k, pts).set(8 + k, c).set(12 + k, it);
        }
        r6.set(3, anim6);

        // ---- 7: BejeweledScreen.setLoading reads #0 as the loading overlay (cast ArrayLayer).
        res(7, 1).set(0, new W2(0, 0, 320, 240, new Rect(0, 0, 320, 240, BLACK), new Rect(110, 116, 100, 8, GOLD)));

        // ---- 8: fonts. GameScreen.styleRow: #1 normal, #2 selected, #3 disabled; #0 title.
        GlyphSheet body = new GlyphSheet("SansSerif", java.awt.Font.BOLD, 12, WHITE);
        GlyphSheet big = new GlyphSheet("SansSerif", java.awt.Font.BOLD, 18, GOLD);
        res(8, 4).set(0, big.font(null)).set(1, body.font(null)).set(2, body.font(GOLD)).set(3, body.font(0x808080));

        // ---- 9: particle images, BejeweledScreen constructor #0/#1 -> SoundEngine.images
        // (Voice reads [6] as size, parts = frames).
        Img spark = shape(32, 8, 0xFFFFC0, (x, y) -> { int cx = x % 8 - 3, cy = y - 3; int r = 3 - (x / 8); return cx * cx + cy * cy <= r * r + 1; });
        Img star = shape(24, 8, 0xC0E0FF, (x, y) -> { int cx = x % 8 - 3, cy = y - 3; return cx == 0 || cy == 0; });
        res(9, 2).set(0, strip(spark, 4, 8, 8)).set(1, strip(star, 3, 8, 8));

        // ---- 10: shared layout (children 7, 8, 9, 0, 6).
        Res r10 = res(10, 46, 7, 8, 9, 0, 6);
        for (int k = 0; k < 4; k++) r10.set(k, new Ext(8, k)); // #0-3 fonts of res 8, for screens
        for (int k = 0; k < 4; k++) r10.set(4 + k, arrowSheet(k)); // #4-7 arrows up/down/left/right
        // Hero: #8 head (background panel, LayoutPanel mode 1), #9 body (dimmer, LayoutPanel
        // mode 4, hidden), #10 root for the highlight (no children: Hero.setHighlight reparents
        // it to its child 1), #12 idle layer (slides 2-5), #15 flash layer (9).
        r10.set(8, new W2(0, 0, 320, 240));
        r10.set(9, new W2(0, 0, 320, 240));
        r10.set(10, new W2(0, 0, 320, 240));
        r10.set(12, new Timeline());
        r10.set(15, new Timeline());
        // GameScreen.init: #13/#14 soft-key panel curves (property 1, relative x/y), 0..200 ms. A
        // screen that has entered holds its overlay at time 0, so time 0 is the shown place.
        r10.set(13, curve(2, new int[] { 0, 200 }, 0, 0, 0, 24));
        r10.set(14, curve(2, new int[] { 0, 200 }, 0, 0, 0, 24));
        // LayoutPanel colours: mode 1 (#26-32 background), 2 (#22-26), 3 (#26), 4 (#36), dimmer
        // steps applyStyle #33-36.
        int[] c22 = { 0x304878, 0x3C5890, 0x4868A8, 0x5478C0, 0x182848, 0x203058, 0x2C4070, 0x28386A,
                0x34487E, 0x405494, 0x1C2C50, 0x404040, 0x303030, 0x202020, 0x101010 };
        for (int k = 0; k < c22.length; k++) r10.set(22 + k, new Rgb(c22[k]));
        // GaugeController.applyFrame: #37-45 gauge colours.
        int[] c37 = { 0x40C040, 0x60D040, 0x90D040, 0xC0D040, 0xE0C040, 0xE0A040, 0xE08040, 0xE06040, 0xE04040 };
        for (int k = 0; k < c37.length; k++) r10.set(37 + k, new Rgb(c37[k]));

        // ---- Languages: key 1 holds the language's TEXTS column; keys 2..4 (child key 1) copy it for
        // the resources that list them: 2 for 12 and 31, 3 for 11, 17 and 18, 4 for 19.
        for (int l = 0; l < LANG_BASE.length; l++)
            for (int key = 1; key <= 4; key++) {
                Res r = key == 1 ? res(LANG_BASE[l], TEXTS.length) : res(LANG_BASE[l] + key - 1, TEXTS.length, 1);
                for (int k = 0; k < TEXTS.length; k++) r.set(k, key == 1 ? new Str(TEXTS[k][l]) : new Ext(1, k));
            }

        // ---- 12: soft-key strings (children 10, 2, 5). #4, #6 back, #8 select, #9 name prompt,
        // #10 delete, #14 (right label with no command); #15.. copies of key 2's texts.
        Res r12 = res(12, R12_COPIES + TEXTS.length, 10, 2, 5).set(4, t("OK")).set(6, t("Back")).set(8, t("Select"))
                .set(9, t("Enter your name")).set(10, t("Delete")).set(14, new Str(""));
        for (int k = 0; k < TEXTS.length; k++) r12.set(R12_COPIES + k, new Ext(2, k));

        // ---- 15: store catalogue ids (PurchaseInfo.list #0, comma list).
        // The same ids as the store screen's entries (res 14) and the JAD's MG_PRODUCTS.
        res(15, 1).set(0, new Str("GAME1,GAME2,GAME3"));

        // ---- 29/30: sounds (BejeweledScreen constructor -> soundTable[]).
        Res r29 = res(29, 11);
        int[] hz = { 660, 880, 523, 587, 659, 698, 440, 784, 988, 330, 392 };
        for (int k = 0; k < 11; k++) r29.set(k, beep(hz[k], 80));
        res(30, 1).set(0, beep(1047, 60));

        buildScoreScreens();
        buildStartScreens();
        buildPlayResources();
        buildStoreScreens();

        // Every other id gets an empty resource so that a request completes instead of reading
        // another resource's bytes.
        for (int id = 0; id < all.length; id++) if (all[id] == null) res(id, 0);
    }

    // ---------------- screen helpers

    /** Soft-key panel: ToggleWidget kind 2 (label shown while enabled), child 0 the label. */
    Toggle softKey(boolean left, String label, int state) {
        Text t = new Text(2, 3, 96, 16, t(label), NORMAL, left ? 0 : 2, false);
        Toggle k = new Toggle(left ? 2 : 218, 220, 100, 20, 2, state, t);
        k.enabled = state != 0;
        return k;
    }

    /** Scroll arrow: ToggleWidget kind 4 over an AnimatedSprite of res 10 sheet #4..#7. */
    Toggle arrowToggle(int x, int y, int sheet) {
        return new Toggle(x, y, 11, 7, 4, 0, new Anim(0, 0, 11, 7, new Ext(10, sheet), 0));
    }

    /** Arrow frames: normal, pressed, disabled; dir 0 up, 1 down, 2 left, 3 right. */
    static Sheet arrowSheet(int dir) {
        boolean vert = dir < 2;
        int fw = vert ? 11 : 7, fh = vert ? 7 : 11;
        byte[] p = new byte[3 * fw * fh];
        for (int f = 0; f < 3; f++)
            for (int y = 0; y < fh; y++)
                for (int x = 0; x < fw; x++) {
                    int a = vert ? x : y, b = vert ? y : x; // a across (0..10), b along (0..6)
                    int d = (dir == 0 || dir == 2) ? b : 6 - b;
                    if (Math.abs(a - 5) <= d) p[y * 3 * fw + f * fw + x] = (byte) (1 + f);
                }
        Img img = new Img(3 * fw, fh, p, new Palette(0x000000, WHITE, GOLD, 0x606060), new byte[] { 0 });
        return strip(img, 3, fw, fh);
    }

    /** A row: ToggleWidget kind 6 (label restyled and highlighted by GameScreen.styleRow). */
    Toggle row(int y, int w, String label, int cmd) {
        return new Toggle(0, y, w, 19, 6, cmd, new Text(0, 2, w, 16, t(label), NORMAL, 1, false));
    }

    /**
     * Options row: ToggleWidget kind 13 running command 5, [label, horizontal On/Off list (flags
     * 3: skip disabled, wrap) whose arrows carry cmd and whose kind-14 items also run 5].
     */
    Toggle onOffRow(int y, String label, int cmd) {
        Toggle next = new Toggle(0, 4, 7, 11, 4, cmd, new Anim(0, 0, 7, 11, new Ext(10, 7), 0));
        Toggle prev = new Toggle(0, 4, 7, 11, 4, cmd, new Anim(0, 0, 7, 11, new Ext(10, 6), 0));
        Select onOff = new Select(0, 0, 108, 19, next, prev, new W2(0, 0, 108, 19));
        onOff.vertical = false;
        onOff.flags = 3;
        onOff.item(new Toggle(0, 0, 108, 19, 14, 5, new Text(0, 2, 108, 16, t("On"), NORMAL, 1, false)),
                new Toggle(108, 0, 108, 19, 14, 5, new Text(0, 2, 108, 16, t("Off"), NORMAL, 1, false)));
        return new Toggle(0, y, 240, 19, 13, 5, new Text(64, 2, 170, 16, t(label), NORMAL, 0, false), onOff);
    }

    /**
     * Vertical menu: SelectionList [upArrow, downArrow, container], rows 19 px apart in the
     * container. ScrollList's upArrow is the "more below" arrow, so it sits at the bottom.
     */
    Select menu(int x, int y, int w, int h, Toggle... rows) {
        Select s = new Select(x, y, w, h, arrowToggle(w / 2 - 5, h - 7, 5), arrowToggle(w / 2 - 5, 0, 4),
                new W2(0, 9, w, h - 18));
        s.item(rows);
        return s;
    }

    /** Text scroller: ScrollList [up, down, container] over the given items. */
    Scroll scroller(int x, int y, int w, int h, O... items) {
        Scroll s = new Scroll(98, x, y, w, h, arrowToggle(w / 2 - 5, h - 7, 5), arrowToggle(w / 2 - 5, 0, 4),
                new W2(0, 9, w, h - 18));
        s.item(items);
        return s;
    }

    /**
     * A GameScreen resource: #0 root (extra widgets, then content and the soft keys), #1 content,
     * #2 left and #3 right soft-key panel (GameScreen.init reads them in this order).
     */
    Res screen(int id, int count, int[] children, O content, Toggle left, Toggle right, O... extra) {
        W2 root = new W2(0, 0, 320, 240, extra);
        root.add(content, left, right);
        return res(id, count, children).set(0, root).set(1, content).set(2, left).set(3, right);
    }

    static Text title(String s) { return new Text(0, 6, 320, 24, t(s), TITLE, 1, false); }

    static final int[] SCREEN_CHILDREN = { 10, 12 };

    void buildStartScreens() {
        // ---- 31: language screen (SelectScreen; children 10, 6, 5, 2). Rows carry the states
        // 118/120/123/119/122 that SelectScreen maps to modes 11/14/19/12/9 (list order 0..4 as
        // SelectScreen.enter preselects). #4 title (GameScreen hides/shows it for mode 31);
        // #21-40 per language: left label, right label with/without "continue", title.
        Text langTitle = title("Language");
        Select langs = menu(60, 50, 200, 130, row(0, 200, "English", 118), row(19, 200, "Francais", 120),
                row(38, 200, "Deutsch", 123), row(57, 200, "Italiano", 119), row(76, 200, "Espanol", 122));
        Res r31 = screen(31, 41, new int[] { 10, 6, 5, 2 }, langs, softKey(true, "Select", 4), softKey(false, "Quit", 6), langTitle);
        r31.set(4, langTitle);
        // SelectScreen order per mode (list order, the TEXTS columns): 11 -> 21 left, 22/23 right,
        // 24 title; 14 -> 29, 30/31, 32; 19 -> 33, 34/35, 36; 12 -> 25, 26/27, 28; 9 -> 37, 38/39,
        // 40. Each in its own language.
        int[][] order = { { 21, 22, 23, 24 }, { 29, 30, 31, 32 }, { 33, 34, 35, 36 }, { 25, 26, 27, 28 }, { 37, 38, 39, 40 } };
        String[] labels = { "Select", "Quit", "Back", "Language" };
        for (int l = 0; l < order.length; l++)
            for (int k = 0; k < 4; k++) r31.set(order[l][k], new Str(TEXTS[row(labels[k])][l]));

        // ---- 23: yes/no dialog (MenuScene; children 10, 12). #13 panel, #4 text scroller with
        // #5 title and #6 message, content #1 = horizontal list of #7 (left answer, label #9)
        // and #8 (right answer, label #10); MenuScene sets #9 from #16 and #10 from #15.
        // Texts #14-32 are the titles and messages BejeweledScreen passes by number. The list's
        // first answer (No) runs the first answer command: for 126/127 that is 2, the main menu.
        Text dTitle = new Text(0, 0, 256, 22, new Str(""), TITLE, 1, false);
        Text dMsg = new Text(0, 26, 256, 40, new Str(""), NORMAL, 1, true);
        Scroll dText = scroller(16, 6, 256, 118, dTitle, dMsg);
        W2 panel = new W2(16, 30, 288, 180, new Rect(0, 0, 288, 180, PANEL), dText);
        Text no = new Text(0, 2, 246, 16, t("No"), NORMAL, 1, false);
        Text yes = new Text(0, 2, 246, 16, t("Yes"), NORMAL, 1, false);
        Toggle tNo = new Toggle(0, 0, 246, 20, 6, 0, no), tYes = new Toggle(246, 0, 246, 20, 6, 0, yes);
        Select answers = new Select(37, 176, 246, 20, arrowToggle(235, 4, 7), arrowToggle(0, 4, 6), new W2(0, 0, 246, 20));
        answers.vertical = false;
        answers.flags = 3;
        answers.item(tNo, tYes);
        Res r23 = screen(23, 33, SCREEN_CHILDREN, answers, softKey(true, "Select", 4), softKey(false, "", 0), panel);
        r23.set(4, dText).set(5, dTitle).set(6, dMsg).set(7, tNo).set(8, tYes).set(9, no).set(10, yes).set(13, panel);
        String[] texts = { "Sound", "Yes", "No", "", "Quit", "Quit the game?", "", "", "Saved game",
                "Resume the saved game?", "More games", "Leave the game to open the web page?", "Turn the sound on?",
                "Reset", "Reset the high scores?", "Statistics", "The statistics have been reset.", "Leave",
                "Go back? No goes to the main menu." };
        for (int k = 0; k < texts.length; k++) r23.set(14 + k, t(texts[k]));

        // ---- 27/28: intro (IntroScene; children 10, 5). 27: #0 first splash, #1 second.
        // 28: #0 root, #2 and #3 Layers (#3 runs ~2.6 s), the title slides in. No language
        // resource is among the children, so the splashes hold names and art only.
        Text logo = new Text(-320, 100, 320, 24, new Str("GEMS"), TITLE, 1, false);
        W2 gems = new W2(0, 140, 320, 20), splashGems = new W2(0, 112, 320, 20);
        int[] gemRgb = GEM_RGB;
        for (int k = 0; k < 7; k++) {
            gems.add(new Rect(62 + k * 28, 0, 16, 16, gemRgb[k]));
            splashGems.add(new Rect(62 + k * 28, 0, 16, 16, gemRgb[k]));
        }
        res(27, 2, 10, 5)
                .set(0, new W2(0, 0, 320, 240, new Rect(0, 0, 320, 240, DARK), new Text(0, 108, 320, 24, new Str("PLACEHOLDER GAMES"), TITLE, 1, false)))
                .set(1, new W2(0, 0, 320, 240, new Rect(0, 0, 320, 240, DARK), splashGems));
        Curve slide = new Curve(logo, 1, true, curve(2, new int[] { 0, 1200, 2600 }, -320, 100, 0, 100, 0, 100));
        Timeline l2 = new Timeline(), l3 = new Timeline(slide);
        l2.stopped = false;
        res(28, 4, 10, 5).set(0, new W2(0, 0, 320, 240, new Rect(0, 0, 320, 240, DARK), logo, gems)).set(2, l2).set(3, l3);

        // ---- 20: main menu (ScriptedActor; children 10, 12). Row states are the commands
        // BejeweledScreen.handleCommand runs; row 6 (store) is hidden when there is no store.
        Select main = menu(50, 36, 220, 174, row(0, 220, "Play Classic", 83), row(19, 220, "Play Action", 80),
                row(38, 220, "Options", 14), row(57, 220, "High Scores", 16), row(76, 220, "About", 15),
                row(95, 220, "Language", 20), row(114, 220, "More Games", 87), row(133, 220, "Quit", 21));
        screen(20, 4, SCREEN_CHILDREN, main, softKey(true, "Select", 4), softKey(false, "Quit", 21), title("GEMS"));

        // ---- 21: options (SettingsPanel; children 10, 12). Rows of kind 13 (row 0 sound, row 1
        // vibration) hold #0 the label and #1 an On/Off list; SettingsPanel.enter moves the list
        // to the row's left edge, so the label sits right of it. Select and the row run command
        // 5 (GameScreen: the list steps on, wrapping), whose arrows then send 11 / 12.
        Select opts = menu(40, 60, 240, 80, onOffRow(0, "Sound", 11), onOffRow(24, "Vibration", 12));
        screen(21, 4, SCREEN_CHILDREN, opts, softKey(true, "Select", 4), softKey(false, "Back", 17), title("Options"));

        // ---- 16: About (GameScreen mode 16; children 10, 12). enter() sets #4's text to #5 +
        // #4's text + version + #6 and lays out the scroller (content).
        Text about = new Text(0, 0, 264, 20, t("Version "), NORMAL, 0, true);
        Res r16 = screen(16, 7, SCREEN_CHILDREN, scroller(20, 36, 280, 180, about), softKey(true, "", 0), softKey(false, "Back", 1), title("About"));
        r16.set(4, about)
                .set(5, t("GEMS\nSwap two neighbouring gems to make a row of three or more of the same colour. "
                        + "Classic ends when no move is left; Action ends when the timer runs out.\n\n"
                        + "Keys: arrows or 2, 4, 6, 8 move; FIRE or 5 picks a gem, then a direction swaps it. "
                        + "The left soft key selects, the right soft key goes back.\n\n"))
                .set(6, t("\n\nPlaceholder art, sound and text."));
    }

    /**
     * 14: More games (SelectionMenu; children 10, 12). #4 product strip (the content after enter):
     * horizontal SelectionList whose children are [item panel, arrows (prev, next)], items kind 7
     * (child 0 the picture, shape the focus frame) with command -122 (run the action list's
     * selected button); #5 action list (#1) [container with #6 Buy and #7 Get/Info, arrows, #4]:
     * the Up / Down a product passes on reach it and move the focus to the buttons; #9 name and #10
     * text of the focused product; #11 entry count, #12-14 ids, #15-17 texts, #18-20 names,
     * #21-23 pictures. 13: the "not available" message (GameScreen mode 13).
     */
    void buildStoreScreens() {
        Toggle prev = arrowToggle(0, 26, 6), next = arrowToggle(0, 26, 7);
        W2 panel = new W2(0, 0, 320, 64);
        Select strip = new Select(0, 0, 320, 64, next, prev, panel);
        strip.kids.clear();
        strip.add(panel, new W2(0, 0, 320, 64, prev, next));
        strip.vertical = false;
        for (int k = 0; k < 3; k++) {
            Toggle item = new Toggle(0, 0, 80, 64, 7, -122, new Sprite(8, 4, 64, 48, null));
            item.shape = new W2(0, 0, 80, 56, new Rect(0, 0, 80, 2, GOLD), new Rect(0, 54, 80, 2, GOLD),
                    new Rect(0, 0, 2, 56, GOLD), new Rect(78, 0, 2, 56, GOLD));
            item.add(item.shape);
            strip.item(item);
        }
        Text name = new Text(0, 100, 320, 22, new Str(""), TITLE, 1, false);
        Text text = new Text(20, 124, 280, 36, new Str(""), NORMAL, 1, true);
        Toggle buy = row(0, 120, "Buy", -125), get = row(19, 120, "Get", -126);
        W2 box = new W2(100, 128, 120, 40);
        Toggle up = arrowToggle(54, 0, 4), down = arrowToggle(54, 7, 5);
        Select actions = new Select(0, 34, 320, 182, up, down, box);
        actions.kids.clear();
        actions.add(box, new W2(100, 168, 120, 14, down, up), strip);
        actions.item(buy, get);
        Res r14 = screen(14, 24, SCREEN_CHILDREN, actions, softKey(true, "Select", 4), softKey(false, "Back", 1),
                title("More games"), name, text);
        r14.set(4, strip).set(5, actions).set(6, buy).set(7, get).set(9, name).set(10, text).set(11, new Int(3));
        String[] ids = { "GAME1", "GAME2", "GAME3" };
        String[] names = { "GEMS Rush", "GEMS Puzzle", "GEMS Quest" };
        String[] texts = { "Race the clock.", "One move at a time.", "A long journey." };
        int[] rgb = { 0xE02020, 0x20C040, 0x2080F0 };
        for (int k = 0; k < 3; k++) {
            final int c = k;
            r14.set(12 + k, new Str(ids[k])).set(15 + k, t(texts[k])).set(18 + k, new Str(names[k]));
            r14.set(21 + k, new Sprite(0, 0, 64, 48, shape(64, 48, rgb[k], (x, y) -> Math.abs(x - 32) + Math.abs(y - 24) < 22 + 4 * c)));
        }

        Text msg = new Text(0, 0, 264, 40, t("This is not available on this phone."), NORMAL, 1, true);
        screen(13, 4, SCREEN_CHILDREN, scroller(20, 80, 280, 100, msg), softKey(true, "", 0), softKey(false, "Back", 1),
                title("More games"));
    }

    /**
     * 22: pause menu (ScriptedActor, command 18; children 10, 12). Resume (90: back to the same
     * game on a new play screen), quit to the menu (127: confirm, then 2).
     */
    void buildPauseMenu() {
        Select pause = menu(50, 70, 220, 60, row(0, 220, "Resume", 90), row(19, 220, "Quit to menu", 127));
        screen(22, 4, SCREEN_CHILDREN, pause, softKey(true, "Select", 4), softKey(false, "Resume", 90), title("Paused"));
    }

    static final int[] GEM_RGB = { 0xE02020, 0xF0F0F0, 0x20C040, 0xF0E020, 0xC040E0, 0xF08020, 0x2080F0 };

    /**
     * Play resources (PlayScreen, Board, GameBoard, SlideCursor, GaugeController).
     * 17 (children 10, 3): #0 cursor widget, #1/#2 cursor frames (normal, selected), #3 label font
     * (Ext 10#1), #7-13 gem sheets for codes 0..6 (AnimationChannel.setFrame, GameBoard 1075:
     * Image2, 26x26 frames; frame 0 whole gem, 1-3 shrinking, 4 empty), board curves and texts.
     * Position curves bound by AnimationChannel.tryBind run relative (offsets from the cell).
     */
    void buildPlayResources() {
        Res r17 = res(17, 50, 10, 3);
        W2 cursorBox = (W2) new W2(0, 0, 28, 28).hidden();
        r17.set(0, cursorBox).set(1, cursorSheet(GOLD)).set(2, cursorSheet(WHITE));
        r17.set(3, NORMAL);
        for (int g = 0; g < 7; g++) r17.set(7 + g, gemSheet(g));
        // #14 selected gem (kind 2) and #15 hint gem (kind 1): frame pulse, 300 ms period.
        Shorts pulse = curve(1, new int[] { 0, 150, 300 }, 0, 2, 0);
        pulse.v[5] = 300;
        Shorts hintPulse = curve(1, new int[] { 0, 150, 300 }, 0, 2, 0);
        hintPulse.v[5] = 300;
        r17.set(14, pulse).set(15, hintPulse);
        // #18 hint marker (SpriteObject in res 18's root, placed at the gem sprite + (6, -4) in
        // the board panel's coordinates: the image carries the panel's offset (56, 6)).
        Sprite marker = (Sprite) new Sprite(0, 0, 72, 20, shape(72, 20, GOLD,
                (x, y) -> x >= 58 && y >= 6 && y < 14 && Math.abs(x - 63) <= (13 - y))).hidden();
        Shorts bob = curve(2, new int[] { 0, 250, 500 }, 0, 0, 0, -3, 0, 0);
        bob.v[5] = 500;
        r17.set(16, new Curve(marker, 5, true, curve(1, new int[] { 0, 100 }, 1, 1)));
        r17.set(17, new Curve(marker, 1, false, bob));
        r17.set(18, marker);
        // #19-26 neighbour wobble (kind 8), directions in 3x3 order without the centre.
        int[][] dirs = { { -1, -1 }, { 0, -1 }, { 1, -1 }, { -1, 0 }, { 1, 0 }, { -1, 1 }, { 0, 1 }, { 1, 1 } };
        for (int k = 0; k < 8; k++)
            r17.set(19 + k, curve(2, new int[] { 0, 100, 200 }, 0, 0, 3 * dirs[k][0], 3 * dirs[k][1], 0, 0));
        // #27 explosion on the cleared gem's label (frames 0..4 in 231 ms), #29 idle glint.
        r17.set(27, curve(1, new int[] { 0, 231 }, 0, 4));
        r17.set(29, curve(1, new int[] { 0, 125, 250 }, 0, 1, 0));
        r17.set(30, new Str(""));
        // #32 banner label (centred by PlayScreen.centerSprite), #33-39 banner texts: go, 4th and
        // 8th cascade, no more moves, level complete, time up, level (the '8's take the digits).
        Text banner = (Text) new Text(0, 0, 320, 24, new Str(""), TITLE, 1, false).hidden();
        r17.set(32, banner);
        String[] banners = { "GO!", "EXCELLENT!", "INCREDIBLE!", "NO MORE MOVES", "LEVEL COMPLETE", "TIME UP", "LEVEL 88" };
        for (int k = 0; k < banners.length; k++) r17.set(33 + k, t(banners[k]));
        // #40 pulse layer with #41 a small bob of the banner label.
        Shorts labelBob = curve(2, new int[] { 0, 300, 600 }, 0, 0, 0, -3, 0, 0);
        labelBob.v[5] = 600;
        Curve labelCurve = new Curve(banner, 1, false, labelBob);
        r17.set(40, new Timeline(labelCurve)).set(41, labelCurve);
        // #42/#43 no-move scatter (kind 5): fall off the board, then back home hidden (frame 4);
        // #44/#45 level complete (kind 3) the same, faster.
        r17.set(42, curve(2, new int[] { 0, 1600, 1601 }, 0, 0, 0, 260, 0, 0));
        r17.set(43, curve(1, new int[] { 0, 1400, 1600 }, 0, 0, 4));
        r17.set(44, curve(2, new int[] { 0, 600, 601 }, 0, 0, 0, 260, 0, 0));
        r17.set(45, curve(1, new int[] { 0, 500, 600 }, 0, 0, 4));
        // #46/#47 level banner (MenuPanel): slides in (position), shown (visibility); absolute.
        r17.set(46, new Curve(null, 1, true, curve(2, new int[] { 0, 400 }, 37, -40, 37, 96)));
        r17.set(47, new Curve(null, 5, true, curve(1, new int[] { 0, 100 }, 1, 1)));
        // #48 cursor stretch timer: size of the cursor widget from #49 (SlideCursor rewrites it).
        Shorts stretch = curve(2, new int[] { 0, 300 }, 28, 28, 28, 28);
        r17.set(48, new Timeline(new Curve(cursorBox, 2, true, stretch))).set(49, stretch);

        buildPlayScreen();
        buildTutorial();
        buildPauseMenu();
    }

    /** Nine-slice cursor frame (SlideCursor, LayoutPanel mode 5): parts 0-3 edges, 4-35 corners. */
    static Sheet cursorSheet(int rgb) {
        Img img = shape(12, 12, rgb, (x, y) -> x < 2 || x >= 10 || y < 2 || y >= 10);
        short[][] rows = new short[36][];
        rows[0] = part(5, 0, 1, 6); rows[1] = part(6, 5, 6, 1); rows[2] = part(5, 6, 1, 6); rows[3] = part(0, 5, 6, 1);
        for (int f = 0; f < 8; f++) {
            rows[4 + f] = part(0, 0, 6, 6); rows[12 + f] = part(6, 0, 6, 6);
            rows[20 + f] = part(0, 6, 6, 6); rows[28 + f] = part(6, 6, 6, 6);
        }
        return new Sheet(new Parts(cat(rows)), img);
    }

    /**
     * 18: PlayScreen (children 10, 17, 11, 3). #0 root, #1 content (the board's panel at (56, 6)),
     * #2/#3 soft keys, #4 board panel (gem sprites), #5 score, #6 banner panel, #7-13 gauge
     * ColorRects, #14-21 swap curves, #22 points pop-up curve, #23 HUD background, #24 and #25
     * level boxes, #26 fade layer, #27 level number.
     */
    void buildPlayScreen() {
        Res r18 = res(18, 28, 10, 17, 11, 3);
        W2 board = new W2(0, 0, 208, 212, new Rect(0, 0, 208, 212, 0x182040));
        for (int r = 0; r < 8; r++)
            for (int c = 0; c < 8; c++)
                if ((r + c) % 2 == 0) board.add(new Rect(c * 26 + 2, r * 26 + 4, 26, 26, 0x243060));
        W2 content = new W2(56, 6, 208, 212, board);
        Text score = new Text(0, 46, 56, 16, new Str("0"), NORMAL, 1, false);
        Text level = new Text(0, 104, 56, 16, new Str("1"), NORMAL, 1, false);
        W2 hudBack = new W2(0, 0, 56, 218), levelBox = new W2(8, 102, 40, 20), overBox = new W2(8, 44, 40, 20);
        W2 hud = new W2(0, 0, 56, 218, hudBack, overBox, levelBox,
                new Text(0, 28, 56, 14, t("SCORE"), SELECTED, 1, false), score,
                new Text(0, 86, 56, 14, t("LEVEL"), SELECTED, 1, false), level);
        // GaugeController: #13 colorBar (left cap), #7 colorFrame (fill), #11 bottom (fill shade),
        // #12 center (end cap), #9 top and #10 left (hidden unless activated), #8 frame.
        Rect frame = new Rect(0, 0, 148, 11, 0x404040), cap = new Rect(1, 2, 2, 7, 0x40C040),
                fill = new Rect(2, 1, 0, 7, 0x40C040), shade = new Rect(2, 3, 0, 5, 0x208020),
                end = new Rect(2, 2, 2, 7, 0x40C040), top = (Rect) new Rect(0, 0, 148, 1, WHITE).hidden(),
                side = (Rect) new Rect(146, 0, 2, 11, WHITE).hidden();
        W2 gauge = new W2(86, 224, 148, 11, frame, cap, fill, shade, end, top, side);
        W2 banners = new W2(0, 0, 320, 240);
        Toggle left = softKey(true, "", 0), right = softKey(false, "Menu", 18);
        W2 root = new W2(0, 0, 320, 240, new Rect(0, 0, 320, 240, DARK), hud, gauge, content, banners, left, right);
        r18.set(0, root).set(1, content).set(2, left).set(3, right).set(4, board).set(5, score).set(6, banners)
                .set(7, fill).set(8, frame).set(9, top).set(10, side).set(11, shade).set(12, end).set(13, cap);
        // #14-21 swap curves: 0-3 legal (from the neighbour's place to home, 200 ms: right cell,
        // left cell, lower cell, upper cell), 4-7 refused (there and back, 400 ms: left, right,
        // upper, lower cell).
        int[][] d = { { -26, 0 }, { 26, 0 }, { 0, -26 }, { 0, 26 } };
        for (int k = 0; k < 4; k++) {
            r18.set(14 + k, curve(2, new int[] { 0, 200 }, d[k][0], d[k][1], 0, 0));
            r18.set(18 + k, curve(2, new int[] { 0, 200, 400 }, 0, 0, d[k ^ 1][0], d[k ^ 1][1], 0, 0));
        }
        r18.set(22, curve(2, new int[] { 0, 999 }, 0, 0, 0, -20));
        r18.set(23, hudBack).set(24, overBox).set(25, levelBox).set(26, new Timeline()).set(27, level);
    }

    /**
     * 11: tutorial panel and texts (children 8, 3). #0 panel, #1 and #2 its backgrounds, #3 the
     * message in #4, #25 the "(n of m)" line; #5-14 messages (PlayScreen.stageTable), #16/#19
     * tutorial soft keys, #17/#18 play soft keys, #20 the last left label, #21/#22 "(" and " of ".
     */
    void buildTutorial() {
        Res r11 = res(11, 26, 8, 3);
        Ext font = new Ext(8, 1), gold = new Ext(8, 2);
        W2 back = new W2(0, 0, 208, 130), inner = new W2(3, 3, 202, 124);
        Text msg = new Text(0, 15, 196, 109, new Str(""), font, 1, true);
        W2 msgBox = new W2(3, 15, 196, 109, msg);
        Text step = new Text(3, 4, 196, 15, new Str(""), gold, 1, false);
        W2 panel = (W2) new W2(56, 6, 208, 130, back, inner, step, msgBox).hidden();
        r11.set(0, panel).set(1, back).set(2, inner).set(3, msg).set(4, msgBox).set(25, step);
        String[] texts = { "Welcome to GEMS! Swap two neighbouring gems to make a line of three or more.",
                "Move the cursor with the arrow keys or 2, 4, 6 and 8.", "Press FIRE or 5 to pick up the gem under the cursor.",
                "Then press a direction to swap it with its neighbour.", "Keep making lines to fill the gauge at the bottom.",
                "Good luck!", "Lines of three or more vanish and score points.",
                "Gems above fall down and new ones drop in. Chains score more!", "Each line fills the level gauge.",
                "A full gauge completes the level." };
        for (int k = 0; k < texts.length; k++) r11.set(5 + k, t(texts[k]));
        r11.set(15, new Str("")).set(16, t("Quit")).set(17, t("Menu")).set(18, new Str(""))
                .set(19, t("Play")).set(20, t("Play")).set(21, new Str("(")).set(22, t(" of "));
        r11.set(23, new Str("")).set(24, new Str(""));
    }

    /** Gem code g: 5 frames of 26x26 (4 empty), one shape per code (index 1 body, 2 light edge). */
    static Sheet gemSheet(int g) {
        int fw = 26, n = 5;
        byte[] p = new byte[n * fw * fw];
        for (int f = 0; f < 4; f++) { // frame 4 stays empty
            int r = 11 - 3 * f; // radius shrinks over the pop frames
            for (int y = 0; y < fw; y++)
                for (int x = 0; x < fw; x++) {
                    int dx = x - 13, dy = y - 13, ax = Math.abs(dx), ay = Math.abs(dy);
                    boolean in;
                    switch (g) {
                        case 0: in = Math.max(ax, ay) <= r; break;                        // square
                        case 1: in = dx * dx + dy * dy <= r * r; break;                    // circle
                        case 2: in = ax + ay <= r + 1; break;                              // diamond
                        case 3: in = dy >= -r && ax * 2 <= dy + r; break;                  // triangle
                        case 4: in = ax + ay <= r + 3 && Math.max(ax, ay) <= r; break;     // octagon
                        case 5: in = Math.max(ax, ay) <= r && (ax <= r / 2 || ay <= r / 2); break; // cross
                        default: in = ax <= r && ay <= r * 2 / 3; break;                   // bar
                    }
                    if (in) p[y * n * fw + f * fw + x] = (byte) (dx + dy < -r / 2 ? 2 : 1);
                }
        }
        int c = GEM_RGB[g];
        int light = ((c >> 16 & 255) + 255) / 2 << 16 | ((c >> 8 & 255) + 255) / 2 << 8 | ((c & 255) + 255) / 2;
        Img img = new Img(n * fw, fw, p, new Palette(0x000000, c, light), new byte[] { 0 });
        return strip(img, n, fw, fw);
    }

    // ------------------------------------------------------------------------------------------

    byte[] archive() {
        byte[][] body = new byte[all.length][];
        for (int id = 0; id < all.length; id++) body[id] = encode(all[id]);
        Enc head = new Enc();
        head.cs(all.length);
        int headLen = 8 + head.out.size() + 4 * all.length;
        int[] off = new int[all.length];
        int p = headLen;
        for (int id = 0; id < all.length; id++) { off[id] = p; p += body[id].length; }
        Enc f = new Enc();
        f.i(0); f.i(p); f.cs(all.length);
        for (int o : off) f.i(o);
        for (byte[] b : body) f.raw(b);
        return f.out.toByteArray();
    }

    /**
     * High scores, results and name entry (children 10, 12; 19 also 4). 19 (ScoreScreen, command
     * 16): #4-13 mode 1's five name/score labels, #14-23 mode 2's (showTable), left key Reset (92),
     * right Back (1). 24 (OptionsScreen, command 86): #4-13 the current mode's table, names centred
     * (the highlight is placed centred on the new name), left key Menu (2). 26 (HudPanel): #4
     * header, #5-8 score, matches, cascades, best move (read in order after #0-3), #9 header text;
     * the code sets the left key (name entry 91) and the right key's command (126 or 2). 25
     * (GameScreen mode 25): #1 the name field (ChatInputBox: caret, owner text), #4 right label
     * with no text, #5 left and #6 right label with text (GameScreen.onTextChanged); left runs 13 (the
     * table insertion), right 126; the field deletes on the right key while it holds text.
     */
    void buildScoreScreens() {
        String[] heads = { "Classic", "Action" };
        W2 tables = new W2(0, 34, 320, 184);
        Res r19 = screen(19, 24, new int[] { 10, 12, 4 }, tables, softKey(true, "Reset", 92), softKey(false, "Back", 1), title("High Scores"));
        for (int m = 0; m < 2; m++) {
            int x = 8 + 164 * m;
            tables.add(new Text(x, 0, 144, 20, t(heads[m]), SELECTED, 1, false));
            for (int k = 0; k < 5; k++) {
                Text name = new Text(x, 26 + 22 * k, 92, 16, new Str(""), NORMAL, 0, false);
                Text score = new Text(x + 92, 26 + 22 * k, 52, 16, new Str(""), NORMAL, 2, false);
                tables.add(name, score);
                r19.set(4 + 10 * m + 2 * k, name).set(5 + 10 * m + 2 * k, score);
            }
        }

        W2 table = new W2(0, 40, 320, 170);
        Res r24 = screen(24, 14, SCREEN_CHILDREN, table, softKey(true, "Menu", 2), softKey(false, "", 0), title("High Scores"));
        for (int k = 0; k < 5; k++) {
            Text name = new Text(40, 10 + 26 * k, 150, 16, new Str(""), NORMAL, 1, false);
            Text score = new Text(190, 10 + 26 * k, 90, 16, new Str(""), NORMAL, 2, false);
            table.add(name, score);
            r24.set(4 + 2 * k, name).set(5 + 2 * k, score);
        }

        Text header = new Text(0, 0, 200, 20, new Str(""), SELECTED, 1, false);
        W2 results = new W2(60, 50, 200, 130, header);
        String[] rows = { "Score", "Matches", "Cascades", "Best move" };
        Res r26 = screen(26, 10, SCREEN_CHILDREN, results, softKey(true, "", 0), softKey(false, "Menu", 2), title("Results"));
        r26.set(4, header);
        for (int k = 0; k < 4; k++) {
            Text value = new Text(120, 36 + 22 * k, 80, 16, new Str("0"), NORMAL, 2, false);
            results.add(new Text(0, 36 + 22 * k, 120, 16, t(rows[k]), NORMAL, 0, false), value);
            r26.set(5 + k, value);
        }
        r26.set(9, t("Game over"));

        Text typed = new Text(0, 0, 196, 18, new Str(""), NORMAL, 1, false);
        Input field = new Input(60, 110, 200, 18, new Rect(0, 0, 2, 16, GOLD), typed, 10);
        Res r25 = screen(25, 7, SCREEN_CHILDREN, field, softKey(true, "OK", 13), softKey(false, "Back", 126), title("New High Score"),
                new Text(0, 70, 320, 20, t("Enter your name"), NORMAL, 1, false), new Rect(56, 108, 208, 22, PANEL));
        r25.set(4, t("Back")).set(5, t("OK")).set(6, t("Delete"));
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        File dir = new File(args.length > 0 ? args[0] : "target/classes");
        dir.mkdirs();
        ResourceWriter w = new ResourceWriter();
        w.build();
        byte[] a = w.archive();
        try (FileOutputStream o = new FileOutputStream(new File(dir, "Bejeweled.0"))) { o.write(a); }
        System.out.println("ResourceWriter: " + new File(dir, "Bejeweled.0") + " " + a.length + " bytes");
    }
}
