// Stand-in for Minecraft's Entity: position, motion, box, flags and synched data; no physics.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final EntityType<?> type;
    private final Level level;
    private UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    /** Counted up by the level just before each tick. */
    public int tickCount;
    public double fallDistance;
    public float yRotO;
    public float xRotO;
    /** Position at the previous tick, for render interpolation; kept by the client's player copies. */
    public double xOld;
    public double yOld;
    public double zOld;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private Pose pose = Pose.STANDING;
    private EntityDimensions dimensions;
    private AABB boundingBox;
    private boolean removed;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean shiftKeyDown;
    private boolean sprinting;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
        this.dimensions = getDimensions(pose);
        this.boundingBox = dimensions.makeBoundingBox(position);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /** One tick of this entity's own behaviour; the base entity does nothing. */
    public void tick() {
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public RandomSource getRandom() {
        return random;
    }

    /** Players go by their name, other entities by their UUID. */
    public String getScoreboardName() {
        return uuid.toString();
    }

    // ---------------------------------------------------------------- position and look

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getEyeY() {
        return position.y + dimensions.eyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, getEyeY(), position.z);
    }

    /** The position partialTick of the way from the previous tick's to this one's. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xOld, yOld, zOld).lerp(position, partialTick);
    }

    public Vec3 getEyePosition(float partialTick) {
        return getPosition(partialTick).add(0.0D, dimensions.eyeHeight(), 0.0D);
    }

    public float getViewYRot(float partialTick) {
        return yRotO + (yRot - yRotO) * partialTick;
    }

    public float getViewXRot(float partialTick) {
        return xRotO + (xRot - xRotO) * partialTick;
    }

    public void setPos(Vec3 pos) {
        this.position = pos;
        this.boundingBox = dimensions.makeBoundingBox(pos);
    }

    public void setPos(double x, double y, double z) {
        setPos(new Vec3(x, y, z));
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public void snapTo(Vec3 pos) {
        setPos(pos);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** Sets the look with no turn in between: the previous-tick angles are set too. */
    public void absSnapRotationTo(float yRot, float xRot) {
        setYRot(yRot);
        setXRot(xRot);
        this.yRotO = yRot;
        this.xRotO = xRot;
    }

    /** Unit vector of the look: yaw 0 faces +z, yaw 90 faces -x, pitch 90 faces down. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos((int) Math.floor(position.x) >> 4, (int) Math.floor(position.z) >> 4);
    }

    public double distanceToSqr(Entity other) {
        return position.distanceToSqr(other.position);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(new Vec3(x, y, z)));
    }

    /** Moves the two entities apart horizontally, each by 0.05 a call. */
    public void push(Entity other) {
        Vec3 away = new Vec3(getX() - other.getX(), 0.0D, getZ() - other.getZ()).normalize().scale(0.05D);
        push(away.x, 0.0D, away.z);
        other.push(-away.x, 0.0D, -away.z);
    }

    // ---------------------------------------------------------------- size

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
        refreshDimensions();
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public void refreshDimensions() {
        this.dimensions = getDimensions(pose);
        this.boundingBox = dimensions.makeBoundingBox(position);
    }

    public AABB getBoundingBox() {
        return boundingBox;
    }

    /**
     * After a size change that left the box inside blocks, lifts the entity by up to one block
     * in quarter steps until it fits; false if it never does.
     */
    public boolean fudgePositionAfterSizeChange(EntityDimensions previous) {
        for (int step = 0; step <= 4; step++) {
            Vec3 candidate = position.add(new Vec3(0.0D, step * 0.25D, 0.0D));
            if (level.noCollision(this, dimensions.makeBoundingBox(candidate))) {
                setPos(candidate);
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- life

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public boolean shouldBeSaved() {
        return true;
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    public boolean shouldRenderAtSqrDistance(double distanceSquared) {
        return distanceSquared < 64.0D * 64.0D;
    }

    // ---------------------------------------------------------------- interaction rules

    public boolean isPickable() {
        return false;
    }

    /** How far past its box this entity can be picked. */
    public float getPickRadius() {
        return 0.0F;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean canBeHitByProjectile() {
        return isAlive() && isPickable();
    }

    /** Whether other entities bump into this one as into a wall. */
    public boolean canBeCollidedWith(Entity other) {
        return false;
    }

    public boolean canCollideWith(Entity other) {
        return other.canBeCollidedWith(this);
    }

    public boolean isPushable() {
        return false;
    }

    // ---------------------------------------------------------------- flags

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /** Sounds, outlines and name tags are not shown here, so these three flags are not kept. */
    public void setSilent(boolean silent) {
    }

    public void setGlowingTag(boolean glowing) {
    }

    public void setCustomNameVisible(boolean visible) {
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    /** Whether running kicks up particles from the ground; particles are not shown here. */
    public boolean canSpawnSprintParticle() {
        return sprinting && isAlive() && !isSpectator() && !isInWater();
    }

    /** Nothing here reads the flag, so it is not kept. */
    public void setOnGround(boolean onGround) {
    }

    public void resetFallDistance() {
        fallDistance = 0.0D;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    /** Nothing here drowns, so the air supply is not kept. */
    public void setAirSupply(int airSupply) {
    }

    /** In water when the block at the feet is water. */
    public boolean isInWater() {
        return level.getBlockState(BlockPos.containing(getX(), getY(), getZ())).getBlock() == Blocks.WATER;
    }
}
