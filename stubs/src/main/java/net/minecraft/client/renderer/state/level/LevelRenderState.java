// Stand-in for Minecraft's LevelRenderState: the per-frame snapshot of the level render.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
