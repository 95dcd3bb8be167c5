// Stand-in for Minecraft's RenderType: a named render setup; nothing is drawn with it, so neither is kept.
package net.minecraft.client.renderer.rendertype;

public class RenderType {
    private RenderType() {
    }

    /** Invoked through RenderTypeInvoker. */
    static RenderType create(String name, RenderSetup setup) {
        return new RenderType();
    }
}
