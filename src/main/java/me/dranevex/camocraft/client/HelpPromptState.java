/*
 * Decides whether to show the help prompt to the current local player, and remembers across
 * sessions who has opened it. The record is a properties file under the game's config folder, with
 * one "seen.<uuid>" key per player. tick re-evaluates only when the player's UUID changes.
 * markOpened marks that player as seen and rewrites the file. The file is loaded lazily, at most
 * once per run.
 */
package me.dranevex.camocraft.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

import net.minecraft.client.Minecraft;

/** Tracks which players have already seen the help prompt. */
public final class HelpPromptState {
    private static final Properties SEEN_PLAYERS = new Properties();

    /**
     * Set before reading, so a missing or unreadable file is not retried on later calls.
     */
    private static boolean loaded;
    private static UUID activePlayer;
    private static boolean showPrompt;

    private HelpPromptState() {}

    public static void tick(Minecraft minecraft) {
        if (minecraft.player == null || minecraft.level == null) {
            activePlayer = null;
            showPrompt = false;
            return;
        }

        UUID current = minecraft.player.getUUID();
        // The lookup runs once per new player identity, not every tick.
        if (current.equals(activePlayer)) return;

        load(minecraft);
        activePlayer = current;
        // A player with no key reads as "false", so the prompt shows until markOpened stores
        // "true".
        showPrompt = !Boolean.parseBoolean(SEEN_PLAYERS.getProperty(key(current), "false"));
    }

    public static boolean shouldShowPrompt() {
        return showPrompt;
    }

    public static void markOpened(Minecraft minecraft) {
        if (minecraft.player == null) {
            showPrompt = false;
            return;
        }
        // Loading first keeps entries from the file when the whole property set is written back.
        load(minecraft);
        UUID current = minecraft.player.getUUID();
        activePlayer = current;
        showPrompt = false;
        SEEN_PLAYERS.setProperty(key(current), "true");
        save(minecraft);
    }

    public static void onDisconnect() {
        activePlayer = null;
        showPrompt = false;
    }

    private static String key(UUID uuid) {
        return "seen." + uuid;
    }

    private static Path configPath(Minecraft minecraft) {
        return minecraft.gameDirectory.toPath()
                .resolve("config")
                .resolve("camocraft-client.properties");
    }

    private static void load(Minecraft minecraft) {
        if (loaded) return;
        loaded = true;

        Path path = configPath(minecraft);
        if (!Files.isRegularFile(path)) return;
        try (InputStream input = Files.newInputStream(path)) {
            SEEN_PLAYERS.load(input);
        } catch (IOException exception) {
            System.err.println("[CamoCraft] Could not read " + path + ": " + exception.getMessage());
        }
    }

    private static void save(Minecraft minecraft) {
        Path path = configPath(minecraft);
        try {
            // Creates the config folder if needed; store rewrites the whole file with every known
            // key.
            Files.createDirectories(path.getParent());
            try (OutputStream output = Files.newOutputStream(path)) {
                SEEN_PLAYERS.store(output, "CamoCraft client help prompt state");
            }
        } catch (IOException exception) {
            System.err.println("[CamoCraft] Could not write " + path + ": " + exception.getMessage());
        }
    }
}
