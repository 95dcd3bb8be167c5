/*
 * Implements a gravity-free paintball projectile that is held at a constant speed each tick,
 * leaves a rainbow dust trail, and on any hit bursts into particles and a sound before removing
 * itself. On the server, hits are screened twice: canHitEntity filters candidates, and onHitEntity
 * rechecks for blocks between this tick's start point and the impact before handing the hit to
 * GameManager. tick records the start position before movement so that both checks measure from
 * where this tick's flight began.
 */
package me.dranevex.camocraft.entity;

import me.dranevex.camocraft.CamoCraft;
import me.dranevex.camocraft.game.GameManager;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class PaintballEntity extends ThrowableItemProjectile {
    /**
     * Blocks per tick: tick rescales the velocity to this length, so the paintball covers 10
     * blocks each tick however it was launched.
     */
    public static final float FLIGHT_SPEED = 10.0F;

    /**
     * Position at the start of the current tick, set before super.tick moves the projectile; it
     * stays Vec3.ZERO until the first tick.
     */
    private Vec3 flightSegmentStart = Vec3.ZERO;

    public PaintballEntity(EntityType<? extends PaintballEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    /**
     * The given owner is what getOwner() later returns, and hit handling requires it to be a
     * ServerPlayer.
     */
    public PaintballEntity(EntityType<? extends PaintballEntity> type, LivingEntity owner, Level level) {
        super(type, owner, level, paintballStack());
        setNoGravity(true);
    }

    @Override
    protected Item getDefaultItem() {
        return CamoCraft.PAINTBALL_ITEM;
    }

    private static ItemStack paintballStack() {
        return new ItemStack(CamoCraft.PAINTBALL_ITEM);
    }

    @Override
    public void tick() {
        // Must be captured before super.tick, which moves the projectile and runs hit detection;
        // capturing it afterwards would measure the block-line checks from the end of the move.
        flightSegmentStart = position();
        super.tick();

        // The length check skips a zero velocity, which cannot be normalised; a velocity of (0, 0,
        // 2.5) becomes (0, 0, 10).
        if (isAlive() && getDeltaMovement().lengthSqr() > 1.0E-8D) {
            setDeltaMovement(getDeltaMovement().normalize().scale(FLIGHT_SPEED));
        }

        // Removes the projectile after 600 ticks even if it has hit nothing.
        if (tickCount > 600) {
            discard();
            return;
        }

        if (level() instanceof ServerLevel serverLevel) {
            // The hue advances 25 degrees per tick: tick 10 gives 250 degrees, which is hue
            // 250/360, about 0.694.
            int color = rainbow(tickCount * 25);
            serverLevel.sendParticles(
                    new DustParticleOptions(color, 1.3F),
                    getX(), getY(), getZ(),
                    3, 0.08D, 0.08D, 0.08D, 0.0D
            );
        }
    }

    private static int rainbow(int deg) {
        // The angle is wrapped first, so 375 degrees gives the same colour as 15; saturation is
        // 0.85 and brightness is full.
        float h = (deg % 360) / 360.0F;
        return Mth.hsvToRgb(h, 0.85F, 1.0F);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        // Only the server handles entity hits, and only for a paintball whose owner is a player.
        if (level().isClientSide() || !(getOwner() instanceof ServerPlayer shooter)) {
            return;
        }
        // Ignores the hit unless no block stands between this tick's start point and the impact
        // point, where this tick's path enters the target's box (the result itself lies at the
        // target's feet). A path that misses the bare box, starting inside it or only grazing it,
        // uses the box's centre.
        AABB box = result.getEntity().getBoundingBox();
        Vec3 impact = box.clip(flightSegmentStart, flightSegmentStart.add(getDeltaMovement())).orElse(box.getCenter());
        if (!hasClearBlockLine(flightSegmentStart, impact)) {
            return;
        }
        // A clone hit is checked first and ends the handling when onCloneHit returns true;
        // otherwise the target's type picks the handler, and any other entity is ignored.
        GameManager manager = GameManager.get(shooter.level().getServer());
        if (manager.onCloneHit(shooter, result.getEntity())) {
            return;
        }
        if (result.getEntity() instanceof BlockAvatarEntity avatar) {
            manager.onBlockAvatarHit(shooter, avatar);
        } else if (result.getEntity() instanceof ServerPlayer target) {
            manager.onPaintballHit(shooter, target);
        }
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // The custom filtering applies only on the server with a player owner; in every other case
        // the default rules decide.
        if (level() instanceof ServerLevel && getOwner() instanceof ServerPlayer shooter) {
            // Entities that GameManager counts as block-mode participants are never hit directly.
            // Avatars are hit only when targetable, not owned by the shooter and in a straight
            // block-free line to their centre, and they skip the default checks.
            if (GameManager.isBlockModeParticipant(entity)) {
                return false;
            }
            if (entity instanceof BlockAvatarEntity avatar) {
                return avatar.isTargetable()
                        && !avatar.getOwnerUuid().equals(shooter.getUUID())
                        && hasClearBlockLine(flightSegmentStart, avatar.getBoundingBox().getCenter());
            }
            // Players need a block-free line to their centre and must also pass the default
            // projectile checks.
            if (entity instanceof ServerPlayer) {
                return hasClearBlockLine(flightSegmentStart, entity.getBoundingBox().getCenter())
                        && super.canHitEntity(entity);
            }
        }
        return super.canHitEntity(entity);
    }

    private boolean hasClearBlockLine(Vec3 start, Vec3 target) {
        // The line is traced against block collision shapes only, with fluids ignored and this
        // projectile as the context entity.
        BlockHitResult blockHit = level().clip(new ClipContext(
                start,
                target,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                this
        ));
        // A miss means no solid block lies on the segment. Otherwise the line is clear only if the
        // block hit is no closer than the target: with the target 5 blocks away (25 squared), a
        // hit at 4.9 blocks gives 24.01 plus the slack, short of 25, so the line counts as
        // blocked.
        if (blockHit.getType() == HitResult.Type.MISS) {
            return true;
        }
        // The 1e-5 slack counts a block hit at or just short of the target as a clear line.
        return start.distanceToSqr(blockHit.getLocation()) + 1.0E-5D >= start.distanceToSqr(target);
    }

    @Override
    protected void onHit(HitResult result) {
        // super.onHit dispatches to onHitEntity or onHitBlock, so the game handling runs before
        // the burst and the discard below.
        super.onHit(result);
        if (level() instanceof ServerLevel serverLevel) {
            // Six bursts of ten particles each, every burst with its own random hue.
            for (int i = 0; i < 6; i++) {
                int color = rainbow(random.nextInt(360));
                serverLevel.sendParticles(
                        new DustParticleOptions(color, 1.6F),
                        getX(), getY(), getZ(),
                        10, 0.25D, 0.25D, 0.25D, 0.05D
                );
            }
            serverLevel.playSound(null, getX(), getY(), getZ(), SoundEvents.SLIME_BLOCK_BREAK, SoundSource.PLAYERS, 1.0F, 1.4F);
            discard();
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distanceSquared) {
        // Squared distances are compared, so the paintball renders out to 1024 blocks.
        return distanceSquared < 1024.0D * 1024.0D;
    }
}
