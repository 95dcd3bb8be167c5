// Stand-in for Minecraft's Level: a flat world (stone below FLOOR_Y, air above) plus set blocks, and its entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    /** Blocks below this height are stone unless set otherwise; players stand at it. */
    public static final int FLOOR_Y = 64;
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final RandomSource random = RandomSource.create();
    private final WorldBorder worldBorder = new WorldBorder();
    private final Map<BlockPos, BlockState> placedBlocks = new HashMap<>();
    /** Entities in the order they were added; removed ones leave on the next tick. */
    protected final List<Entity> entities = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    /** The server running this level, or null on the client. */
    public MinecraftServer getServer() {
        return null;
    }

    public RandomSource getRandom() {
        return random;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    // ---------------------------------------------------------------- blocks

    public BlockState getBlockState(BlockPos pos) {
        BlockState placed = placedBlocks.get(pos);
        if (placed != null) {
            return placed;
        }
        return (pos.getY() < FLOOR_Y ? Blocks.STONE : Blocks.AIR).defaultBlockState();
    }

    /** Host-facing (setblock): places the state, replacing what was there. */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        if (!isInWorldBounds(pos)) {
            return false;
        }
        placedBlocks.put(pos, state);
        return true;
    }

    /** The lowest block y. */
    public int getMinY() {
        return MIN_Y;
    }

    /** The highest block y. */
    public int getMaxY() {
        return MAX_Y - 1;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return pos.getY() >= MIN_Y && pos.getY() < MAX_Y
                && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }

    /** The unit boxes of the colliding blocks that overlap the box (touching does not count). */
    public Iterable<AABB> getBlockCollisions(Entity entity, AABB box) {
        List<AABB> shapes = new ArrayList<>();
        for (int x = (int) Math.floor(box.minX); x < box.maxX; x++) {
            for (int y = (int) Math.floor(box.minY); y < box.maxY; y++) {
                for (int z = (int) Math.floor(box.minZ); z < box.maxZ; z++) {
                    AABB cell = new AABB(x, y, z, x + 1, y + 1, z + 1);
                    if (getBlockState(new BlockPos(x, y, z)).getBlock().collides() && cell.intersects(box)) {
                        shapes.add(cell);
                    }
                }
            }
        }
        return shapes;
    }

    public boolean noBlockCollision(Entity entity, AABB box) {
        return !getBlockCollisions(entity, box).iterator().hasNext();
    }

    /** No colliding block, and no entity that the given one bumps into, overlaps the box. */
    public boolean noCollision(Entity entity, AABB box) {
        if (!noBlockCollision(entity, box)) {
            return false;
        }
        for (Entity other : entities) {
            if (other != entity && !other.isRemoved() && other.canBeCollidedWith(entity)
                    && other.getBoundingBox().intersects(box)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks the segment through the blocks it crosses, in order, and returns the first face it
     * enters of a colliding block; a segment starting inside one hits at its start.
     */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        int x = (int) Math.floor(from.x);
        int y = (int) Math.floor(from.y);
        int z = (int) Math.floor(from.z);
        int stepX = (int) Math.signum(delta.x);
        int stepY = (int) Math.signum(delta.y);
        int stepZ = (int) Math.signum(delta.z);
        double nextX = boundary(from.x, delta.x, x);
        double nextY = boundary(from.y, delta.y, y);
        double nextZ = boundary(from.z, delta.z, z);
        double stepTX = stepX == 0 ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(delta.x);
        double stepTY = stepY == 0 ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(delta.y);
        double stepTZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(delta.z);
        while (true) {
            BlockHitResult hit = hitBlock(new BlockPos(x, y, z), from, to);
            if (hit != null) {
                return hit;
            }
            if (nextX > 1.0D && nextY > 1.0D && nextZ > 1.0D) {
                return BlockHitResult.miss(to, nearestDirection(delta), BlockPos.containing(to.x, to.y, to.z));
            }
            if (nextX <= nextY && nextX <= nextZ) {
                x += stepX;
                nextX += stepTX;
            } else if (nextY <= nextZ) {
                y += stepY;
                nextY += stepTY;
            } else {
                z += stepZ;
                nextZ += stepTZ;
            }
        }
    }

    /** The fraction of the segment at which it first leaves the cell along one axis. */
    private static double boundary(double start, double delta, int cell) {
        if (delta > 0.0D) {
            return (cell + 1 - start) / delta;
        }
        if (delta < 0.0D) {
            return (cell - start) / delta;
        }
        return Double.POSITIVE_INFINITY;
    }

    private BlockHitResult hitBlock(BlockPos pos, Vec3 from, Vec3 to) {
        if (!getBlockState(pos).getBlock().collides()) {
            return null;
        }
        AABB cell = new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
        if (cell.contains(from)) {
            return new BlockHitResult(from, nearestDirection(from.subtract(to)), pos);
        }
        Optional<Vec3> entry = cell.clip(from, to);
        if (entry.isEmpty()) {
            return null;
        }
        Vec3 p = entry.get();
        // The face entered is the one the entry point lies on.
        double[] distances = {
                Math.abs(p.y - pos.getY()), Math.abs(p.y - pos.getY() - 1),
                Math.abs(p.z - pos.getZ()), Math.abs(p.z - pos.getZ() - 1),
                Math.abs(p.x - pos.getX()), Math.abs(p.x - pos.getX() - 1)};
        int nearest = 0;
        for (int i = 1; i < distances.length; i++) {
            if (distances[i] < distances[nearest]) {
                nearest = i;
            }
        }
        return new BlockHitResult(p, Direction.values()[nearest], pos);
    }

    private static Direction nearestDirection(Vec3 v) {
        double ax = Math.abs(v.x);
        double ay = Math.abs(v.y);
        double az = Math.abs(v.z);
        if (ay >= ax && ay >= az) {
            return v.y < 0.0D ? Direction.DOWN : Direction.UP;
        }
        if (ax >= az) {
            return v.x < 0.0D ? Direction.WEST : Direction.EAST;
        }
        return v.z < 0.0D ? Direction.NORTH : Direction.SOUTH;
    }

    // ---------------------------------------------------------------- entities

    /** False for an entity of another level, a removed one, or one already here. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.level() != this || entity.isRemoved() || entities.contains(entity)) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    /** Live entities of the class whose boxes overlap the area and that pass the filter. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : new ArrayList<>(entities)) {
            if (!entity.isRemoved() && type.isInstance(entity) && entity.getBoundingBox().intersects(area)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    /** Sounds reach no one in this stand-in. */
    public void playSound(Entity source, double x, double y, double z, SoundEvent sound, SoundSource category,
            float volume, float pitch) {
    }
}
