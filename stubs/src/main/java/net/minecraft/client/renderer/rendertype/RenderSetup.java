// Stand-in for Minecraft's RenderSetup: how a render type draws; nothing is drawn here, so the builder keeps nothing.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

/**
 * Builder calls keep nothing here, unlike Minecraft's, which records pipeline, textures and flags.
 */
public final class RenderSetup {
    private RenderSetup() {
    }

    public static Builder builder(RenderPipeline pipeline) {
        return new Builder();
    }

    public enum OutlineProperty {
        AFFECTS_OUTLINE
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder useLightmap() {
            return this;
        }

        public Builder withTexture(String sampler, Identifier texture) {
            return this;
        }

        public Builder affectsCrumbling() {
            return this;
        }

        public Builder setOutline(OutlineProperty outline) {
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup();
        }
    }
}
