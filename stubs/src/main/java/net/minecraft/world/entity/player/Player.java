// Stand-in for Minecraft's Player: name, inventory and menus, food, reach attributes and pose.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;

public abstract class Player extends Avatar {
    private static final EntityDimensions STANDING = EntityDimensions.fixed(0.6F, 1.8F).withEyeHeight(1.62F);
    private static final EntityDimensions CROUCHING = EntityDimensions.fixed(0.6F, 1.5F).withEyeHeight(1.27F);
    private static final EntityDimensions SWIMMING = EntityDimensions.fixed(0.6F, 0.6F).withEyeHeight(0.4F);

    private final String name;
    private final Inventory inventory = new Inventory();
    private final FoodData foodData = new FoodData();
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    /** The open menu; the player's own inventory when nothing else is open. */
    public AbstractContainerMenu containerMenu = inventoryMenu;

    protected Player(Level level, UUID uuid, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
        setUUID(uuid);
        attributes.put(Attributes.BLOCK_INTERACTION_RANGE, new AttributeInstance());
        attributes.put(Attributes.ENTITY_INTERACTION_RANGE, new AttributeInstance());
    }

    @Override
    public void tick() {
        super.tick();
        updatePlayerPose();
    }

    /**
     * Crouches while sneaking, otherwise stands; where that box would not fit, crouches, and
     * where that would not fit either, crawls (SWIMMING).
     */
    protected void updatePlayerPose() {
        Pose wanted = isShiftKeyDown() && !isSpectator() ? Pose.CROUCHING : Pose.STANDING;
        if (!isSpectator() && !fits(wanted)) {
            wanted = fits(Pose.CROUCHING) ? Pose.CROUCHING : Pose.SWIMMING;
        }
        if (getPose() != wanted) {
            setPose(wanted);
        }
    }

    private boolean fits(Pose pose) {
        return level().noCollision(this, getDimensions(pose).makeBoundingBox(position()));
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        return switch (pose) {
            case CROUCHING -> CROUCHING;
            case SWIMMING -> SWIMMING;
            default -> STANDING;
        };
    }

    @Override
    public String getScoreboardName() {
        return name;
    }

    public ResolvableProfile getProfile() {
        return new ResolvableProfile(getUUID(), name);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public boolean isSpectator() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return super.isPickable() && !isSpectator();
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return inventory.getSelectedItem();
    }

    /** Throws the stack out of the inventory; the stand-in has no item entities, so it is gone. */
    public void drop(ItemStack stack, boolean includeThrowerName) {
    }

    /** Closes the open menu; the cursor stack goes back into the inventory. */
    public void closeContainer() {
        ItemStack carried = containerMenu.getCarried();
        containerMenu.setCarried(ItemStack.EMPTY);
        if (!inventory.add(carried) && !carried.isEmpty()) {
            drop(carried, false);
        }
        containerMenu = inventoryMenu;
    }
}
