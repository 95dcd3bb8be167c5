// Stand-in for Fabric API's LevelRenderContext: what a level render event gets.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public interface LevelRenderContext {
    LevelRenderState levelState();

    MultiBufferSource bufferSource();
}
