// Stand-in for Minecraft's RenderTypes: the entity render types CamoCraft asks for.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private RenderTypes() {
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return RenderType.create("entity_translucent", textured(texture));
    }

    public static RenderType outline(Identifier texture) {
        return RenderType.create("outline", textured(texture));
    }

    /**
     * Both types share one setup on a fixed block pipeline; Minecraft gives each its own.
     */
    private static RenderSetup textured(Identifier texture) {
        return RenderSetup.builder(RenderPipelines.SOLID_BLOCK).withTexture("Sampler0", texture).createRenderSetup();
    }
}
