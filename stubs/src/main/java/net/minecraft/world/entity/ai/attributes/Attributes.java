// Stand-in for Minecraft's Attributes: only the attributes CamoCraft changes.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = Holder.direct(new Attribute("block_interaction_range"));
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = Holder.direct(new Attribute("entity_interaction_range"));

    private Attributes() {
    }
}
