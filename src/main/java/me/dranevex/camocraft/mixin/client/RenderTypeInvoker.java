/*
 * Exposes RenderType's create factory through a Mixin invoker, so mod code can build a RenderType
 * from a name and a RenderSetup.
 */
package me.dranevex.camocraft.mixin.client;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderType.class)
public interface RenderTypeInvoker {
    /** Invokes RenderType's static create factory. */
    @Invoker("create")
    static RenderType camocraft$create(String name, RenderSetup setup) {
        // Mixin replaces this body, so the throw runs only if the invoker was never applied.
        throw new AssertionError("mixin invoker was not applied");
    }
}
