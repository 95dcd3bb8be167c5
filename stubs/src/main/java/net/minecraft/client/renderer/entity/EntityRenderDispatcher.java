// Stand-in for Minecraft's EntityRenderDispatcher: render states for entities; nothing is drawn.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    private final AvatarRenderer avatarRenderer = new AvatarRenderer(new EntityRendererProvider.Context(this));

    /** Players and mannequins get an AvatarRenderState; other entities a plain one. */
    public EntityRenderState extractEntity(Entity entity, float partialTick) {
        if (entity instanceof Avatar avatar) return avatarRenderer.createRenderState(avatar, partialTick);
        EntityRenderState state = new EntityRenderState();
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.boundingBoxWidth = (float) entity.getBoundingBox().getXsize();
        state.boundingBoxHeight = (float) entity.getBoundingBox().getYsize();
        return state;
    }

    /** Full sky light and no block light: the flat world is open to the sky and has no lamps. */
    public int getPackedLightCoords(Entity entity, float partialTick) {
        return 15 << 20;
    }
}
