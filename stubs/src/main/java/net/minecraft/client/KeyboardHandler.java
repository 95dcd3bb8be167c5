// Stand-in for Minecraft's KeyboardHandler: key events go to the open screen or to the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Host-facing: action is GLFW_PRESS, GLFW_REPEAT or GLFW_RELEASE. */
    public void keyPress(long window, int action, KeyEvent event) {
        if (window != minecraft.getWindow().handle()) return;
        InputConstants.Key key = InputConstants.Type.KEYSYM.getOrCreate(event.key());
        if (action == GLFW.GLFW_RELEASE) {
            KeyMapping.set(key, false);
            return;
        }
        if (minecraft.screen != null) {
            minecraft.screen.keyPressed(event);
            return;
        }
        if (action != GLFW.GLFW_PRESS) return;
        if (event.key() == GLFW.GLFW_KEY_F1) {
            minecraft.options.hideGui = !minecraft.options.hideGui;
        }
        KeyMapping.set(key, true);
        KeyMapping.click(key);
    }
}
