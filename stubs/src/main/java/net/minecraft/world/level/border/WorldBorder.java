// Stand-in for Minecraft's WorldBorder: a square centred on a point.
package net.minecraft.world.level.border;

import net.minecraft.world.phys.AABB;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7D;

    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    public double getSize() {
        return size;
    }

    /** True when the box lies wholly inside the border. */
    public boolean isWithinBounds(AABB box) {
        double half = size / 2.0D;
        return box.minX >= centerX - half && box.maxX <= centerX + half
                && box.minZ >= centerZ - half && box.maxZ <= centerZ + half;
    }
}
