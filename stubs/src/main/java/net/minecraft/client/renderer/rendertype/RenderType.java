// Stand-in for Minecraft's RenderType: a named render setup; nothing is drawn with it.
package net.minecraft.client.renderer.rendertype;

public class RenderType {
    private final String name;
    private final RenderSetup setup;

    private RenderType(String name, RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    /** Invoked through RenderTypeInvoker. */
    static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }

    @Override
    public String toString() {
        return name + setup;
    }
}
