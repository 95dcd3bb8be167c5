// Stand-in for Minecraft's ItemStackRenderState: what a held item would draw; the stand-in draws none.
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {
    public void clear() {
    }
}
