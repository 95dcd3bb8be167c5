// Stand-in for Minecraft's InputConstants: keys by GLFW code, named as in the options file.
package com.mojang.blaze3d.platform;

import java.util.Map;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    private static final Map<Integer, String> SPECIAL_KEYS = Map.of(
            GLFW.GLFW_KEY_SPACE, "space",
            GLFW.GLFW_KEY_ESCAPE, "escape",
            GLFW.GLFW_KEY_LEFT_SHIFT, "left.shift",
            GLFW.GLFW_KEY_LEFT_CONTROL, "left.control",
            GLFW.GLFW_KEY_RIGHT_CONTROL, "right.control",
            GLFW.GLFW_KEY_F1, "f1");
    private static final String[] MOUSE_BUTTONS = {"left", "right", "middle"};

    private InputConstants() {
    }

    /** The key with this options-file name (key.keyboard.q, key.mouse.left ...), or null. */
    public static Key getKey(String name) {
        for (int value = GLFW.GLFW_KEY_0; value <= GLFW.GLFW_KEY_Z; value++) {
            if (value > GLFW.GLFW_KEY_9 && value < GLFW.GLFW_KEY_A) continue;
            if (Type.KEYSYM.getOrCreate(value).getName().equals(name)) return Type.KEYSYM.getOrCreate(value);
        }
        for (int value : SPECIAL_KEYS.keySet()) {
            if (Type.KEYSYM.getOrCreate(value).getName().equals(name)) return Type.KEYSYM.getOrCreate(value);
        }
        for (int value = 0; value < MOUSE_BUTTONS.length; value++) {
            if (Type.MOUSE.getOrCreate(value).getName().equals(name)) return Type.MOUSE.getOrCreate(value);
        }
        // Any other name gives null in this stub, unlike Minecraft, which throws
        // IllegalArgumentException; here only digits, letters, the six SPECIAL_KEYS and three
        // mouse buttons resolve.
        return null;
    }

    public enum Type {
        KEYSYM, MOUSE;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    public record Key(Type type, int value) {
        public int getValue() {
            return value;
        }

        /** The options-file name, e.g. key.keyboard.q or key.mouse.left. */
        public String getName() {
            if (type == Type.MOUSE) {
                return "key.mouse." + (value >= 0 && value < MOUSE_BUTTONS.length ? MOUSE_BUTTONS[value] : value + 1);
            }
            if ((value >= GLFW.GLFW_KEY_A && value <= GLFW.GLFW_KEY_Z)
                    || (value >= GLFW.GLFW_KEY_0 && value <= GLFW.GLFW_KEY_9)) {
                return "key.keyboard." + Character.toLowerCase((char) value);
            }
            return "key.keyboard." + SPECIAL_KEYS.getOrDefault(value, "unknown");
        }

        /** What a key label shows: Q, 2, LEFT.CONTROL ... */
        public String displayName() {
            return getName().replaceFirst("^key\\.(keyboard|mouse)\\.", "").toUpperCase();
        }
    }
}
