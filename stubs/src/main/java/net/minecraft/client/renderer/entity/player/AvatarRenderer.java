// Stand-in for Minecraft's AvatarRenderer: the render state of players and mannequins.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Pose;

public class AvatarRenderer extends EntityRenderer<Avatar, AvatarRenderState> {
    private static final double NAME_TAG_RANGE_SQ = 64.0 * 64.0;

    public AvatarRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.5F;
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    /** Targeted by AvatarRendererMixin at TAIL. */
    @Override
    public void extractRenderState(Avatar entity, AvatarRenderState state, float partialTick) {
        // Only these fields are filled here; Minecraft's renderer also sets arm poses, held items,
        // cape and equipment, so in this stub those fields keep their defaults.
        super.extractRenderState(entity, state, partialTick);
        state.bodyRot = entity.yBodyRot;
        state.yRot = entity.yHeadRot - entity.yBodyRot;
        state.xRot = entity.getXRot();
        state.pose = entity.getPose();
        state.isCrouching = entity.getPose() == Pose.CROUCHING;
        state.isSpectator = entity.isSpectator();
        if (entity instanceof AbstractClientPlayer player) state.skin = player.getSkin();
        double distanceSq = Minecraft.getInstance().gameRenderer.getMainCamera().position()
                .distanceToSqr(entity.position());
        // The name tag is the plain scoreboard name, where Minecraft uses the entity's display
        // name.
        if (shouldShowName(entity, distanceSq)) state.nameTag = Component.literal(entity.getScoreboardName());
    }

    /** Targeted by AvatarRendererMixin at HEAD. */
    protected boolean shouldShowName(Avatar entity, double distanceSq) {
        // Distance alone decides here; Minecraft's check also weighs things such as invisibility
        // to the viewer and team name-tag rules.
        return distanceSq < NAME_TAG_RANGE_SQ;
    }
}
