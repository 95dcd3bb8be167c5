// Stand-in for Minecraft's AABB: an axis-aligned box.
package net.minecraft.world.phys;

import java.util.Optional;

public class AABB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    /** The box with these two opposite corners. */
    public AABB(Vec3 corner1, Vec3 corner2) {
        this(corner1.x, corner1.y, corner1.z, corner2.x, corner2.y, corner2.z);
    }

    public double getXsize() {
        return maxX - minX;
    }

    public double getYsize() {
        return maxY - minY;
    }

    public double getZsize() {
        return maxZ - minZ;
    }

    public Vec3 getCenter() {
        return new Vec3((minX + maxX) * 0.5D, (minY + maxY) * 0.5D, (minZ + maxZ) * 0.5D);
    }

    public AABB inflate(double amount) {
        return new AABB(minX - amount, minY - amount, minZ - amount, maxX + amount, maxY + amount, maxZ + amount);
    }

    /** True when the boxes overlap; boxes that only touch do not. */
    public boolean intersects(AABB other) {
        return minX < other.maxX && maxX > other.minX
                && minY < other.maxY && maxY > other.minY
                && minZ < other.maxZ && maxZ > other.minZ;
    }

    public boolean contains(Vec3 point) {
        return point.x >= minX && point.x < maxX
                && point.y >= minY && point.y < maxY
                && point.z >= minZ && point.z < maxZ;
    }

    /**
     * The first point where the segment from-to enters this box; from itself when it starts
     * inside.
     */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        // A segment that starts inside keeps t at 0 and yields its start, whereas Minecraft's AABB
        // returns empty in that case.
        double[] range = {0.0D, 1.0D};
        if (!slab(from.x, to.x - from.x, minX, maxX, range)
                || !slab(from.y, to.y - from.y, minY, maxY, range)
                || !slab(from.z, to.z - from.z, minZ, maxZ, range)) {
            return Optional.empty();
        }
        double t = range[0];
        return Optional.of(new Vec3(from.x + (to.x - from.x) * t,
                from.y + (to.y - from.y) * t, from.z + (to.z - from.z) * t));
    }

    private static boolean slab(double start, double delta, double min, double max, double[] range) {
        if (delta == 0.0D) {
            return start >= min && start <= max;
        }
        double t1 = (min - start) / delta;
        double t2 = (max - start) / delta;
        range[0] = Math.max(range[0], Math.min(t1, t2));
        range[1] = Math.min(range[1], Math.max(t1, t2));
        return range[0] <= range[1];
    }
}
