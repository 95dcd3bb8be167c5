/*
 * Defines a one-block, motionless, undamageable entity tied to an owner UUID, whose owner, numeric
 * state and targetable flag live in synched entity data so clients see the same values. The state
 * decides collision: only a frozen avatar is solid, and never for its own owner, while the
 * targetable flag alone decides whether it can be picked or hit by projectiles. It is never
 * written to the world save.
 */
package me.dranevex.camocraft.entity;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class BlockAvatarEntity extends Entity {
    public static final int STATE_MOVING = 0;
    public static final int STATE_FROZEN = 1;
    public static final int STATE_RESULT = 2;
    public static final int STATE_FREE_SNAPSHOT = 3;
    /**
     * An alias rather than another state: clone and free snapshot share the value 3, so the two
     * cannot be told apart by state.
     */
    public static final int STATE_CLONE = STATE_FREE_SNAPSHOT;

    /**
     * The same 1 by 1 box with eye height 0.5 is returned for every pose.
     */
    private static final EntityDimensions FULL_BLOCK_DIMENSIONS = EntityDimensions.fixed(1.0F, 1.0F)
            .withEyeHeight(0.5F);
    /**
     * The owner UUID is kept as its two 64-bit halves in two LONG entries; getOwnerUuid joins them
     * back into one UUID.
     */
    private static final EntityDataAccessor<Long> DATA_OWNER_MOST =
            SynchedEntityData.defineId(BlockAvatarEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> DATA_OWNER_LEAST =
            SynchedEntityData.defineId(BlockAvatarEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> DATA_STATE =
            SynchedEntityData.defineId(BlockAvatarEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_TARGETABLE =
            SynchedEntityData.defineId(BlockAvatarEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Gravity, damage and sound are disabled from construction, before any tick runs.
     */
    public BlockAvatarEntity(EntityType<? extends BlockAvatarEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        setInvulnerable(true);
        setSilent(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_OWNER_MOST, 0L);
        builder.define(DATA_OWNER_LEAST, 0L);
        builder.define(DATA_STATE, STATE_MOVING);
        builder.define(DATA_TARGETABLE, false);
    }

    public UUID getOwnerUuid() {
        return new UUID(entityData.get(DATA_OWNER_MOST), entityData.get(DATA_OWNER_LEAST));
    }

    public void setOwnerUuid(UUID ownerUuid) {
        entityData.set(DATA_OWNER_MOST, ownerUuid.getMostSignificantBits());
        entityData.set(DATA_OWNER_LEAST, ownerUuid.getLeastSignificantBits());
    }

    public int getAvatarState() {
        return entityData.get(DATA_STATE);
    }

    public void setAvatarState(int state) {
        // Accepts 0 to 3 inclusive; STATE_CLONE passes because it equals STATE_FREE_SNAPSHOT, and
        // any other value throws before the synched value changes.
        if (state < STATE_MOVING || state > STATE_FREE_SNAPSHOT) {
            throw new IllegalArgumentException("Unknown block avatar state: " + state);
        }
        entityData.set(DATA_STATE, state);
    }

    public boolean isTargetable() {
        return entityData.get(DATA_TARGETABLE);
    }

    public void setTargetable(boolean targetable) {
        entityData.set(DATA_TARGETABLE, targetable);
    }

    @Override
    public void tick() {
        super.tick();
        // Velocity is cleared and gravity re-disabled after every base tick, so no motion carries
        // over to the next tick; resetting fallDistance stops fall distance from building up.
        setDeltaMovement(Vec3.ZERO);
        setNoGravity(true);
        fallDistance = 0.0D;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return FULL_BLOCK_DIMENSIONS;
    }

    @Override
    public boolean isPickable() {
        return isTargetable();
    }

    @Override
    public boolean canBeHitByProjectile() {
        return isTargetable();
    }

    @Override
    public boolean canBeCollidedWith(Entity other) {
        return isSolidFor(other);
    }

    @Override
    public boolean canCollideWith(Entity other) {
        return isSolidFor(other);
    }

    /**
     * Used for both collision directions. Example: a frozen avatar owned by A blocks B and a null
     * entity but lets A pass through; in any other state it blocks nobody.
     */
    public boolean isSolidFor(Entity other) {
        return getAvatarState() == STATE_FROZEN
                && (other == null || !getOwnerUuid().equals(other.getUUID()));
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * Together with isPushable returning false, these empty overrides stop pushes from other
     * entities and added impulses from moving the avatar.
     */
    @Override
    public void push(Entity other) {
    }

    @Override
    public void push(double x, double y, double z) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Returning false reports every damage attempt as not applied.
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Not saved with its chunk, so avatars are gone after an unload or restart; the empty read
        // and write methods below fit that.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
