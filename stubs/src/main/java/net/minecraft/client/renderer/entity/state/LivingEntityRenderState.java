// Stand-in for Minecraft's LivingEntityRenderState: the snapshot fields of a living entity.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Pose;

/**
 * Plain living-entity fields; scale and ageScale start at 1 and pose at STANDING.
 */
public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float scale = 1.0F;
    public float ageScale = 1.0F;
    public float deathTime;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public float ticksSinceKineticHitFeedback;
    public boolean isUpsideDown;
    public boolean isFullyFrozen;
    public boolean isBaby;
    public boolean isInWater;
    public boolean hasRedOverlay;
    public boolean isInvisibleToPlayer;
    public Pose pose = Pose.STANDING;
    public Direction bedOrientation;
    public final ItemStackRenderState headItem = new ItemStackRenderState();
}
