// Stand-in for Minecraft's RenderSystem: the stand-in has no render thread, so GL reads are skipped.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {
    }

    public static boolean isOnRenderThread() {
        return false;
    }
}
