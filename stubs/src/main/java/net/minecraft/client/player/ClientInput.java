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

    /** A jump the game makes for the player; targeted by ClientInputMixin. */
    public void makeJump() {
        keyPresses = new Input(keyPresses.forward(), keyPresses.backward(), keyPresses.left(),
                keyPresses.right(), true, keyPresses.shift(), keyPresses.sprint());
    }
}
