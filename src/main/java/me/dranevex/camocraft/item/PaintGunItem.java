package me.dranevex.camocraft.item;

import me.dranevex.camocraft.CamoCraft;
import me.dranevex.camocraft.entity.PaintballEntity;
import me.dranevex.camocraft.game.GameManager;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * Fires one paintball per use, straight along the player's look. The gun itself is never used
 * up; only the hunter's ammo is counted, by GameManager.
 */
public class PaintGunItem extends Item {

    public PaintGunItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The server decides the shot. The client only reports success, so the hand swings.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!GameManager.tryConsumePaintGunAmmo(player)) {
            return InteractionResult.FAIL;
        }
        PaintballEntity paintball = new PaintballEntity(CamoCraft.PAINTBALL, player, level);
        // Starts at the eye and flies along the look at full speed from the first tick.
        paintball.setPos(player.getEyePosition());
        paintball.setDeltaMovement(player.getLookAngle().scale(PaintballEntity.FLIGHT_SPEED));
        // A level that refuses the ball gets no shot, so the ammo taken above is given back.
        if (!level.addFreshEntity(paintball)) {
            GameManager.refundPaintGunAmmo(player);
            return InteractionResult.FAIL;
        }
        return InteractionResult.SUCCESS;
    }
}
