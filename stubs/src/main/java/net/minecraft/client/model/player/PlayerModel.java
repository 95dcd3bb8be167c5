// Stand-in for Minecraft's PlayerModel: the humanoid model with its outer layer parts.
package net.minecraft.client.model.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    public final ModelPart jacket;
    public final ModelPart rightSleeve;
    public final ModelPart leftSleeve;
    public final ModelPart rightPants;
    public final ModelPart leftPants;

    public PlayerModel(ModelPart root) {
        super(root);
        jacket = body.getChild("jacket");
        rightSleeve = rightArm.getChild("right_sleeve");
        leftSleeve = leftArm.getChild("left_sleeve");
        rightPants = rightLeg.getChild("right_pants");
        leftPants = leftLeg.getChild("left_pants");
    }

    /** Targeted by PlayerModelMixin at TAIL. */
    @Override
    public void setupAnim(AvatarRenderState state) {
        // Only the inherited pose here; Minecraft's PlayerModel also sets which outer layers show.
        super.setupAnim(state);
    }
}
