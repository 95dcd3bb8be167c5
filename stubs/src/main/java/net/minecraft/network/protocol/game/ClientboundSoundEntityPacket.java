// Stand-in for Minecraft's ClientboundSoundEntityPacket: a sound that follows an entity, for one player.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

public record ClientboundSoundEntityPacket(Holder<SoundEvent> sound, SoundSource source, Entity entity,
        float volume, float pitch, long seed) implements Packet<Object> {
}
