// Stand-in for Minecraft's SoundEvents: only the sounds CamoCraft plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/**
 * Only the sounds the mod plays, built as unregistered events; the three holders are direct,
 * whereas Minecraft's are registry references.
 */
public final class SoundEvents {
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(sound("ui.button.click"));
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = Holder.direct(sound("block.note_block.pling"));
    public static final Holder<SoundEvent> RAID_HORN = Holder.direct(sound("event.raid.horn"));
    public static final SoundEvent ENDER_DRAGON_GROWL = sound("entity.ender_dragon.growl");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = sound("entity.experience_orb.pickup");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = sound("block.amethyst_block.chime");
    public static final SoundEvent ILLUSIONER_MIRROR_MOVE = sound("entity.illusioner.mirror_move");
    public static final SoundEvent ANVIL_LAND = sound("block.anvil.land");
    public static final SoundEvent WITHER_SPAWN = sound("entity.wither.spawn");
    public static final SoundEvent PLAYER_LEVELUP = sound("entity.player.levelup");
    public static final SoundEvent SLIME_BLOCK_BREAK = sound("block.slime_block.break");

    private SoundEvents() {
    }

    private static SoundEvent sound(String path) {
        return new SoundEvent(Identifier.withDefaultNamespace(path));
    }
}
