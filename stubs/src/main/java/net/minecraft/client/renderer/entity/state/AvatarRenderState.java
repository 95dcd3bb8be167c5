// Stand-in for Minecraft's AvatarRenderState: the snapshot fields of a player-shaped entity.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;

/**
 * Plain public fields with defaults: both arm poses EMPTY, every equipment and hand stack
 * ItemStack.EMPTY, cape shown and speed 1.
 */
public class AvatarRenderState extends LivingEntityRenderState {
    public PlayerSkin skin;
    public boolean isSpectator;
    public boolean showCape = true;
    public float attackTime;
    public float swimAmount;
    public float ticksUsingItem;
    public float speedValue = 1.0F;
    public boolean isCrouching;
    public boolean isFallFlying;
    public boolean isVisuallySwimming;
    public boolean isPassenger;
    public boolean isUsingItem;
    public boolean isAutoSpinAttack;
    public float capeFlap;
    public float capeLean;
    public float capeLean2;
    public HumanoidModel.ArmPose rightArmPose = HumanoidModel.ArmPose.EMPTY;
    public HumanoidModel.ArmPose leftArmPose = HumanoidModel.ArmPose.EMPTY;
    public float elytraRotX;
    public float elytraRotY;
    public float elytraRotZ;
    public float fallFlyingTimeInTicks;
    public boolean shouldApplyFlyingYRot;
    public float flyingYRot;
    public final ItemStackRenderState rightHandItemState = new ItemStackRenderState();
    public final ItemStackRenderState leftHandItemState = new ItemStackRenderState();
    public final ItemStackRenderState heldOnHead = new ItemStackRenderState();
    public ItemStack rightHandItemStack = ItemStack.EMPTY;
    public ItemStack leftHandItemStack = ItemStack.EMPTY;
    public ItemStack headEquipment = ItemStack.EMPTY;
    public ItemStack chestEquipment = ItemStack.EMPTY;
    public ItemStack legsEquipment = ItemStack.EMPTY;
    public ItemStack feetEquipment = ItemStack.EMPTY;
    public int arrowCount;
    public int stingerCount;
    /** The parrot variant on each shoulder; the stand-in has no parrots, so these stay null. */
    public Object parrotOnLeftShoulder;
    public Object parrotOnRightShoulder;
}
