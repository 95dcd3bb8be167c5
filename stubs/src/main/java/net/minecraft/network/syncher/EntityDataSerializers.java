// Stand-in for Minecraft's EntityDataSerializers: only the entry types CamoCraft and the stand-in use.
package net.minecraft.network.syncher;

import net.minecraft.world.item.component.ResolvableProfile;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Long> LONG = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<ResolvableProfile> RESOLVABLE_PROFILE = new EntityDataSerializer<>() { };

    private EntityDataSerializers() {
    }
}
