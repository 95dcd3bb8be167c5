// Stand-in for Fabric API's PlayerBlockBreakEvents: the veto before a player breaks a block.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class PlayerBlockBreakEvents {
    private PlayerBlockBreakEvents() {
    }

    /** The first listener that returns false cancels the break. */
    public static final Event<Before> BEFORE = new Event<>(listeners -> (level, player, pos, state, blockEntity) -> {
        for (Before listener : listeners) {
            if (!listener.beforeBlockBreak(level, player, pos, state, blockEntity)) {
                return false;
            }
        }
        return true;
    });

    @FunctionalInterface
    public interface Before {
        /** The mod ignores blockEntity; the flat world has none, so it is null. */
        boolean beforeBlockBreak(Level level, Player player, BlockPos pos, BlockState state, Object blockEntity);
    }
}
