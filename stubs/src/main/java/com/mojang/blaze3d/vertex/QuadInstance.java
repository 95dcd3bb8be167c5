// Stand-in for Minecraft's QuadInstance: per-vertex colour and light of a tesselated quad.
package com.mojang.blaze3d.vertex;

public class QuadInstance {
    private final int[] colors = {-1, -1, -1, -1};
    private final int[] lightCoords = new int[4];

    public int getColor(int vertex) {
        return colors[vertex];
    }

    public int getLightCoordsWithEmission(int vertex, int lightEmission) {
        int light = lightCoords[vertex];
        int block = Math.max((light & 0xFFFF) >> 4, lightEmission);
        return (light & 0xFFFF0000) | (block << 4);
    }
}
