package me.dranevex.camocraft.game;

/**
 * Pixel data for 64x64 mecha skins, held as ARGB ints and transferred as
 * deflate-compressed big-endian ints.
 */
public final class MechaSkins {
    public static final int SKIN_SIZE = 64;
    public static final int PIXEL_COUNT = SKIN_SIZE * SKIN_SIZE;

    private MechaSkins() {
    }

    /**
     * Packs every pixel's ARGB value as a big-endian int and deflates the
     * result.
     */
    public static byte[] compress(int[] pixels) {
        // Sized for exactly PIXEL_COUNT ints (16384 bytes). A longer array throws
        // BufferOverflowException, and a shorter one is padded with zero bytes.
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(PIXEL_COUNT * 4);
        for (int p : pixels) buf.putInt(p);
        java.util.zip.Deflater deflater = new java.util.zip.Deflater(
                java.util.zip.Deflater.BEST_SPEED);
        deflater.setInput(buf.array());
        deflater.finish();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(PIXEL_COUNT * 2);
        byte[] chunk = new byte[4096];
        // Drains the deflater in 4096-byte chunks until all the finished input has been written
        // out.
        while (!deflater.finished()) {
            int n = deflater.deflate(chunk);
            out.write(chunk, 0, n);
        }
        // Releases the deflater's native memory, since it is not reused.
        deflater.end();
        return out.toByteArray();
    }

    /**
     * Never returns null. Any payload that tryDecompress rejects becomes a uniform opaque grey
     * skin.
     */
    public static int[] decompress(byte[] data) {
        int[] pixels = tryDecompress(data);
        if (pixels != null) return pixels;
        pixels = new int[PIXEL_COUNT];
        java.util.Arrays.fill(pixels, 0xFF808080);
        return pixels;
    }

    /**
     * Decompresses a texture payload. Returns null for malformed payloads or
     * ones that don't inflate to exactly 64x64 pixels.
     */
    public static int[] tryDecompress(byte[] data) {
        if (data == null || data.length == 0) return null;
        java.util.zip.Inflater inflater = new java.util.zip.Inflater();
        try {
            inflater.setInput(data);
            byte[] raw = new byte[PIXEL_COUNT * 4];
            int offset = 0;
            // Inflating stops only when all 16384 bytes are filled, so shorter payloads cannot get
            // through.
            while (offset < raw.length) {
                int count = inflater.inflate(raw, offset, raw.length - offset);
                if (count > 0) {
                    offset += count;
                } else {
                    return null;
                }
            }
            // Reject trailing/extra compressed data and unread inflater input.
            if (inflater.inflate(new byte[1]) != 0
                    || !inflater.finished()
                    || inflater.getRemaining() != 0) return null;
            java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(raw);
            int[] pixels = new int[PIXEL_COUNT];
            // ByteBuffer reads big-endian by default, which matches the order compress writes.
            for (int i = 0; i < PIXEL_COUNT; i++) pixels[i] = buffer.getInt();
            return pixels;
        } catch (java.util.zip.DataFormatException e) {
            return null;
        } finally {
            // Runs on every return path, including the early nulls.
            inflater.end();
        }
    }

    /** Grey default skin for the mecha. */
    public static int[] createGreySkin() {
        int[] px = new int[PIXEL_COUNT];
        int base = 0xFF8C9196;

        // Pixels outside these boxes stay 0, which is fully transparent.
        fillBox(px, 0, 0, 8, 8, 8, base); // head: box at (0,0), 8x8x8

        fillBox(px, 16, 16, 8, 12, 4, base); // body: box at (16,16), 8x12x4

        fillBox(px, 40, 16, 4, 12, 4, base); // right arm: box at (40,16), 4x12x4

        fillBox(px, 32, 48, 4, 12, 4, base); // left arm: box at (32,48), 4x12x4

        fillBox(px, 0, 16, 4, 12, 4, base); // right leg: box at (0,16), 4x12x4

        fillBox(px, 16, 48, 4, 12, 4, base); // left leg: box at (16,48), 4x12x4

        return px;
    }

    /** Grey skin used for block mecha — identical flat colour on all faces. */
    public static int[] createGreyBlockSkin() {
        int[] px = new int[PIXEL_COUNT];
        java.util.Arrays.fill(px, 0xFF8C9196);
        return px;
    }

    private static void set(int[] px, int x, int y, int argb) {
        // Row-major indexing, with no clipping. Coordinates outside the grid either land in a
        // different row or throw.
        px[y * SKIN_SIZE + x] = argb;
    }

    private static void fillBox(int[] px, int u, int v, int w, int h, int d, int color) {
        // Unfolds a w*h*d box. Top and bottom are d rows tall, and the four side faces start d
        // rows lower. For example, the head (0,0,8,8,8) puts top at (8,0), bottom at (16,0), left
        // at (0,8), front at (8,8), right at (16,8) and back at (24,8).
        fillRect(px, u + d,         v,     w, d, color); // top
        fillRect(px, u + d + w,     v,     w, d, color); // bottom
        fillRect(px, u,             v + d, d, h, color); // left
        fillRect(px, u + d,         v + d, w, h, color); // front
        fillRect(px, u + d + w,     v + d, d, h, color); // right
        fillRect(px, u + d + w + d, v + d, w, h, color); // back
    }

    private static void fillRect(int[] px, int x0, int y0, int w, int h, int argb) {
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                set(px, x, y, argb);
            }
        }
    }
}
