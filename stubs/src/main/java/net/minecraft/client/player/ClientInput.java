// Stand-in for Minecraft's ClientInput: the local player's movement keys for this tick.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

public class ClientInput {
    public Input keyPresses = Input.EMPTY;
    /** x is strafe (left positive), y is forward. */
    protected Vec2 moveVector = Vec2.ZERO;

    public void tick() {
    }

    /** A jump the game makes for the player; targeted by ClientInputMixin. Nothing here makes one. */
    public void makeJump() {
    }
}
