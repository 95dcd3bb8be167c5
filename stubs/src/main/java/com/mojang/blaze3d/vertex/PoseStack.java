// Stand-in for Minecraft's PoseStack: the matrix stack renderers push, scale and pop; nothing is drawn here, so it keeps no matrices.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    public void pushPose() {
    }

    public void popPose() {
    }

    public void scale(float x, float y, float z) {
    }

    public static final class Pose {
    }
}
