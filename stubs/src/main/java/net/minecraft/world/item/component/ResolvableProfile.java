// Stand-in for Minecraft's ResolvableProfile: whose look (name and UUID) a figure shows.
package net.minecraft.world.item.component;

import java.util.UUID;

public record ResolvableProfile(UUID id, String name) {
}
