// Stand-in for Minecraft's LocalPlayer: the player at the keyboard, with its key input.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

public class LocalPlayer extends AbstractClientPlayer {
    private static final double DEGREES_PER_MOUSE_UNIT = 0.15;

    public ClientInput input;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.input = new KeyboardInput(minecraft.options);
    }

    @Override
    public void tick() {
        input.tick();
        super.tick();
    }

    /** Mouse look: dx turns right, dy looks down; pitch stops at straight up or down. */
    public void turn(double dx, double dy) {
        float yaw = (float) (dx * DEGREES_PER_MOUSE_UNIT);
        float pitch = (float) (dy * DEGREES_PER_MOUSE_UNIT);
        setYRot(getYRot() + yaw);
        setXRot(Mth.clamp(getXRot() + pitch, -90.0F, 90.0F));
        yRotO += yaw;
        xRotO = Mth.clamp(xRotO + pitch, -90.0F, 90.0F);
    }
}
