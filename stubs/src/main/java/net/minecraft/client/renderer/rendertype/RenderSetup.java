// Stand-in for Minecraft's RenderSetup: how a render type draws; kept only as a description.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public record RenderSetup(RenderPipeline pipeline, Map<String, Identifier> textures) {
    public static Builder builder(RenderPipeline pipeline) {
        return new Builder(pipeline);
    }

    public enum OutlineProperty {
        AFFECTS_OUTLINE
    }

    public static final class Builder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();

        private Builder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public Builder useLightmap() {
            return this;
        }

        public Builder withTexture(String sampler, Identifier texture) {
            textures.put(sampler, texture);
            return this;
        }

        public Builder affectsCrumbling() {
            return this;
        }

        public Builder setOutline(OutlineProperty outline) {
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, Map.copyOf(textures));
        }
    }
}
