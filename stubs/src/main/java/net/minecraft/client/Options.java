// Stand-in for Minecraft's Options: the key mappings, view settings and the options file.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

public class Options {
    private static final KeyMapping.Category GAME = KeyMapping.Category.register(Identifier.withDefaultNamespace("game"));

    public final KeyMapping keyUp = new KeyMapping("key.forward", GLFW.GLFW_KEY_W, GAME);
    public final KeyMapping keyLeft = new KeyMapping("key.left", GLFW.GLFW_KEY_A, GAME);
    public final KeyMapping keyDown = new KeyMapping("key.back", GLFW.GLFW_KEY_S, GAME);
    public final KeyMapping keyRight = new KeyMapping("key.right", GLFW.GLFW_KEY_D, GAME);
    public final KeyMapping keyJump = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, GAME);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, GAME);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, GAME);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, GAME);
    public final KeyMapping keyDrop = new KeyMapping("key.drop", GLFW.GLFW_KEY_Q, GAME);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_LEFT, GAME);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    public boolean hideGui;

    private final Path file;
    private final OptionInstance<Boolean> ambientOcclusion = new OptionInstance<>(true);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /**
     * Unlike Minecraft's Options, whose constructor reads the options file itself, this
     * constructor reads nothing; key bindings stay at their defaults until the host calls load.
     */
    public Options(Path gameDirectory) {
        for (int i = 0; i < 9; i++) {
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), GLFW.GLFW_KEY_1 + i, GAME);
        }
        this.file = gameDirectory.resolve("options.txt");
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public OptionInstance<Boolean> ambientOcclusion() {
        return ambientOcclusion;
    }

    /** In chunks. */
    public int getEffectiveRenderDistance() {
        // This stub gives a fixed 12, unlike Minecraft, which takes the render distance option,
        // capped by the server's view distance when the server sends one.
        return 12;
    }

    /** Host-facing: sets each key binding named in options.txt, if the file exists, to the key saved there. */
    public void load() {
        if (!Files.isRegularFile(file)) return;
        try {
            for (String line : Files.readAllLines(file)) {
                String[] parts = line.split(":", 2);
                KeyMapping mapping = parts[0].startsWith("key_") ? KeyMapping.byName(parts[0].substring(4)) : null;
                InputConstants.Key key = parts.length == 2 ? InputConstants.getKey(parts[1]) : null;
                if (mapping != null && key != null) mapping.setKey(key);
            }
        } catch (IOException exception) {
            System.err.println("Could not read " + file + ": " + exception.getMessage());
        }
    }

    /** Writes every key binding as key_NAME:KEY, one a line. */
    public void save() {
        List<String> lines = new ArrayList<>();
        for (KeyMapping mapping : KeyMapping.all()) {
            lines.add("key_" + mapping.getName() + ":" + mapping.saveString());
        }
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines);
        } catch (IOException exception) {
            System.err.println("Could not save " + file + ": " + exception.getMessage());
        }
    }
}
