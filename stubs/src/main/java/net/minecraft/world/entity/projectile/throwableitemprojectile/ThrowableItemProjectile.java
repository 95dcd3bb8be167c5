// Stand-in for Minecraft's ThrowableItemProjectile: a thrown item that flies by its motion and hits what its path crosses.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableItemProjectile extends Entity {
    private static final double GRAVITY = 0.03D;

    private Entity owner;

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    /** Starts just below the owner's eyes. */
    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity owner,
            Level level, ItemStack item) {
        this(type, level);
        this.owner = owner;
        setPos(owner.getX(), owner.getEyeY() - 0.1D, owner.getZ());
    }

    protected abstract Item getDefaultItem();

    public Entity getOwner() {
        return owner;
    }

    /**
     * Moves by the delta movement. If the segment crosses an entity box or a colliding block,
     * the projectile stops at the nearer one and onHit runs; gravity then pulls unless it is off.
     */
    @Override
    public void tick() {
        super.tick();
        Vec3 start = position();
        Vec3 end = start.add(getDeltaMovement());
        HitResult hit = findHit(start, end);
        setPos(hit == null ? end : hit.getLocation());
        if (hit != null) {
            onHit(hit);
        }
        if (!isRemoved() && !isNoGravity()) {
            setDeltaMovement(getDeltaMovement().add(new Vec3(0.0D, -GRAVITY, 0.0D)));
        }
    }

    /**
     * The nearest hit on the segment. Entity boxes are grown by half this projectile's width,
     * so the nearest is the one whose box the path touches first. Like the engine's, an entity hit
     * lies at the entity's position (its feet), not where the path touched it.
     */
    private HitResult findHit(Vec3 start, Vec3 end) {
        BlockHitResult blockHit = level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        Vec3 limit = blockHit.getType() == HitResult.Type.MISS ? end : blockHit.getLocation();
        double margin = getBoundingBox().getXsize() / 2.0D;
        AABB path = new AABB(start.x, start.y, start.z, limit.x, limit.y, limit.z).inflate(margin + 1.0E-3D);
        EntityHitResult nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Entity entity : level().getEntitiesOfClass(Entity.class, path, e -> e != this && canHitEntity(e))) {
            Optional<Vec3> point = entity.getBoundingBox().inflate(margin).clip(start, limit);
            if (point.isPresent() && start.distanceToSqr(point.get()) < nearestDistance) {
                nearestDistance = start.distanceToSqr(point.get());
                nearest = new EntityHitResult(entity, entity.position());
            }
        }
        if (nearest != null) {
            return nearest;
        }
        return blockHit.getType() == HitResult.Type.MISS ? null : blockHit;
    }

    /** Entities that can be hit at all, and never the owner. */
    protected boolean canHitEntity(Entity entity) {
        return entity.canBeHitByProjectile() && entity != owner;
    }

    protected void onHit(HitResult result) {
        if (result instanceof EntityHitResult entityHit) {
            onHitEntity(entityHit);
        } else if (result instanceof BlockHitResult blockHit) {
            onHitBlock(blockHit);
        }
    }

    protected void onHitEntity(EntityHitResult result) {
    }

    protected void onHitBlock(BlockHitResult result) {
    }
}
