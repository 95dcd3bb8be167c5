// Stand-in for Minecraft's BuiltInRegistries: the registries CamoCraft and the host look values up in.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<TicketType> TICKET_TYPE = new Registry<>();
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>();
    public static final Registry<Item> ITEM = new Registry<>();
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>();
    /** The host's setblock looks blocks up here by id, e.g. minecraft:stone. */
    public static final Registry<Block> BLOCK = new Registry<>();

    static {
        for (Block block : new Block[] {Blocks.AIR, Blocks.STONE, Blocks.OAK_LEAVES, Blocks.WATER}) {
            Registry.register(BLOCK, block.id(), block);
        }
    }

    private BuiltInRegistries() {
    }
}
