// Stand-in for Minecraft's Attribute: a named number of an entity.
package net.minecraft.world.entity.ai.attributes;

public record Attribute(String name) {
}
