/*
 * Caches one solid RenderType per skin texture. Each is built on the solid block pipeline with the
 * lightmap, the texture bound to Sampler0, and crumbling and outline support enabled. solid builds
 * an entry on the first request for a texture and returns the same instance afterwards; release
 * and clear drop entries, so the next request builds a fresh one.
 */
package me.dranevex.camocraft.client.render;

import java.util.HashMap;
import java.util.Map;

import me.dranevex.camocraft.mixin.client.RenderTypeInvoker;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/// Cached solid RenderTypes keyed by skin texture.
public final class BlockAvatarRenderTypes {
    private static final Map<Identifier, RenderType> SOLID_BY_TEXTURE = new HashMap<>();

    private BlockAvatarRenderTypes() {}

    static RenderType solid(Identifier texture) {
        // Identifier is the map key, so equal identifiers share one RenderType.
        return SOLID_BY_TEXTURE.computeIfAbsent(texture, BlockAvatarRenderTypes::createSolid);
    }

    /** Forget the cached RenderType for a texture. */
    public static void release(Identifier texture) {
        SOLID_BY_TEXTURE.remove(texture);
    }

    /** Drop every cached skin RenderType. */
    public static void clear() {
        SOLID_BY_TEXTURE.clear();
    }

    private static RenderType createSolid(Identifier texture) {
        RenderSetup setup = RenderSetup.builder(RenderPipelines.SOLID_BLOCK)
                .useLightmap()
                .withTexture("Sampler0", texture)
                .affectsCrumbling()
                .setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
                .createRenderSetup();
        // Every texture's type is created under this same name; they differ only in the texture
        // bound in their setup.
        return RenderTypeInvoker.camocraft$create("camocraft_block_avatar_solid", setup);
    }
}
