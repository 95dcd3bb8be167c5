// Stand-in for Minecraft's Mth: only the maths helper CamoCraft calls.
package net.minecraft.util;

/**
 * Only the maths helpers the mod calls; sin and cos here differ from Minecraft's.
 */
public final class Mth {
    public static final float PI = (float) Math.PI;

    private Mth() {
    }

    /**
     * Computes Math.sin exactly, as cos does below, whereas Minecraft reads a lookup table, so
     * results can differ slightly.
     */
    public static float sin(float radians) {
        return (float) Math.sin(radians);
    }

    public static float cos(float radians) {
        return (float) Math.cos(radians);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double clamp(double value, double min, double max) {
        return Math.min(Math.max(value, min), max);
    }

    /** a at delta 0, b at delta 1. */
    public static float lerp(float delta, float a, float b) {
        return a + delta * (b - a);
    }

    public static double lerp(double delta, double a, double b) {
        return a + delta * (b - a);
    }

    /** Degrees into -180..180. */
    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    /** Lerps between two angles the short way round. */
    public static float rotLerp(float delta, float from, float to) {
        return from + delta * wrapDegrees(to - from);
    }

    /**
     * Hue, saturation and value, each 0..1, to a 0xRRGGBB colour.
     */
    public static int hsvToRgb(float hue, float saturation, float value) {
        float h = (hue - (float) Math.floor(hue)) * 6.0F;
        int sector = (int) h % 6;
        float f = h - (int) h;
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - f * saturation);
        float t = value * (1.0F - (1.0F - f) * saturation);
        float r;
        float g;
        float b;
        switch (sector) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            default -> { r = value; g = p; b = q; }
        }
        return (channel(r) << 16) | (channel(g) << 8) | channel(b);
    }

    private static int channel(float c) {
        return Math.max(0, Math.min(255, (int) (c * 255.0F)));
    }
}
