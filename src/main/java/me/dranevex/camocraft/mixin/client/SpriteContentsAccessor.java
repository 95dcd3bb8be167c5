/*
 * Mixin accessor that lets mod code read the originalImage field of SpriteContents, the sprite's
 * source NativeImage.
 */
package me.dranevex.camocraft.mixin.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SpriteContents.class)
public interface SpriteContentsAccessor {
    /**
     * The sprite's original image.
     */
    @Accessor("originalImage")
    NativeImage camocraft$getOriginalImage();
}
