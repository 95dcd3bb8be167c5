package me.dranevex.camocraft.client.paint;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;

/**
 * Client-side state for the paint tool.
 */
public final class PaintMode {
    /** Whether world paint mode is active. */
    public static boolean active;

    private PaintMode() {}

    /** Orbit camera angles and distance for paint mode. */
    public static float orbitYaw = 180f;
    public static float orbitPitch = 15f;
    public static float orbitDistance = 3f;

    /** Bit flags for {@link #hiddenParts}. */
    public static final int HEAD      = 0x01;
    public static final int BODY      = 0x02;
    public static final int RIGHT_ARM = 0x04;
    public static final int LEFT_ARM  = 0x08;
    public static final int RIGHT_LEG = 0x10;
    public static final int LEFT_LEG  = 0x20;

    /** Per-part hide mask, flipped by {@link PaintMode#toggle}. */
    public static int hiddenParts = 0;

    public static final RenderStateDataKey<Integer> HIDDEN_PARTS_KEY = RenderStateDataKey.create(() -> "camocraft:hidden_paint_parts");
    public static final RenderStateDataKey<Boolean> STATIC_PREVIEW_KEY = RenderStateDataKey.create(() -> "camocraft:static_paint_preview");

    /**
     * XOR flips exactly the given bits. Calling it twice restores the mask, a combined mask flips
     * each part, and 0 changes nothing.
     */
    public static void toggle(int part) { hiddenParts ^= part; }
}
