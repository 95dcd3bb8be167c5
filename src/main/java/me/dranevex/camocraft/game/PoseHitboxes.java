/*
 * Supplies entity dimensions for pose ids 0 to 8. forPose checks the range, then on first request
 * calls load, which reads that pose's bundled json and picks the standing or crawling box. The
 * result is cached, so later calls return the stored box without touching the resource again.
 */
package me.dranevex.camocraft.game;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.world.entity.EntityDimensions;

/**
 * Hitboxes for the camouflage poses. Each pose json may declare its hitbox
 * class ({@code "hitbox": "crawling"}); everything else, including missing or
 * unreadable pose files, keeps the standing box. The per-pose dimensions are
 * loaded once and cached.
 */
public final class PoseHitboxes {
    private static final int POSE_COUNT = 9;

    private static final EntityDimensions STANDING =
            EntityDimensions.fixed(0.6f, 1.8f).withEyeHeight(1.62f);
    private static final EntityDimensions CRAWLING =
            EntityDimensions.fixed(0.6f, 0.6f).withEyeHeight(0.4f);

    private static final EntityDimensions[] CACHE = new EntityDimensions[POSE_COUNT];

    private PoseHitboxes() {
    }

    public static EntityDimensions forPose(int poseId) {
        // Out-of-range ids return null rather than the standing box, so callers must handle null.
        if (poseId < 0 || poseId >= POSE_COUNT) return null;
        EntityDimensions dimensions = CACHE[poseId];
        if (dimensions == null) {
            synchronized (CACHE) {
                // The second check inside the lock stops two threads that both saw an empty slot
                // from each loading it; load never returns null, so a filled slot stays filled.
                dimensions = CACHE[poseId];
                if (dimensions == null) {
                    dimensions = load(poseId);
                    CACHE[poseId] = dimensions;
                }
            }
        }
        return dimensions;
    }

    private static EntityDimensions load(int poseId) {
        // Resource files are numbered from 1, so pose id 0 reads pose_1.json.
        String path = "/assets/camocraft/poses/pose_" + (poseId + 1) + ".json";
        try (InputStream in = PoseHitboxes.class.getResourceAsStream(path)) {
            if (in == null) return STANDING;
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // Only the exact string crawling switches the box; a hitbox value that is not a string
            // makes getAsString throw, and the catch then falls back to standing like any read or
            // parse failure.
            if (root.has("hitbox") && root.get("hitbox").getAsString().equals("crawling")) {
                return CRAWLING;
            }
        } catch (Exception ignored) {
        }
        return STANDING;
    }
}
