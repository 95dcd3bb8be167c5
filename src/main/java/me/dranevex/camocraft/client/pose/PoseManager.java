/*
 * Keeps client-side pose state in three parts: a list of POSE_COUNT poses read from bundled JSON
 * resources, a map from player UUID to pose index, and a single preview for the local player. load
 * must run before any lookup succeeds, because byId checks ids against the list size. Rendering
 * reads getRenderPose, which returns the preview pose for the local player while a preview is
 * active and the stored pose otherwise. Changing a stored pose, or clearing poses, asks the
 * affected entities to refresh their dimensions.
 */
package me.dranevex.camocraft.client.pose;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public final class PoseManager {
    private PoseManager() {}

    /**
     * Key used to attach a MechaPose to an entity's render state; "camocraft:pose" is the name its
     * supplier gives.
     */
    public static final RenderStateDataKey<MechaPose> POSE_KEY =
            RenderStateDataKey.create(() -> "camocraft:pose");
    public static final int POSE_COUNT = 9;

    private static final List<MechaPose> POSES = new ArrayList<>();
    private static final Map<UUID, Integer> ACTIVE = new HashMap<>();
    private static boolean previewActive;
    private static MechaPose previewPose;

    public static void load() {
        POSES.clear();
        // File numbers run from 1 to POSE_COUNT but list ids from 0, so pose_1.json becomes id 0.
        // Every slot gets an entry: a missing resource or any read or parse failure adds an empty
        // pose named "Pose i", which keeps later ids aligned.
        for (int i = 1; i <= POSE_COUNT; i++) {
            String path = "/assets/camocraft/poses/pose_" + i + ".json";
            try (InputStream in = PoseManager.class.getResourceAsStream(path)) {
                if (in == null) {
                    POSES.add(new MechaPose("Pose " + i));
                    continue;
                }
                JsonObject json = JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                POSES.add(MechaPose.fromJson(json));
            } catch (Exception e) {
                POSES.add(new MechaPose("Pose " + i));
            }
        }
    }

    public static MechaPose byId(int id) {
        // Negative ids, ids at or past the list size, and every id before load has filled the list
        // return null.
        return id >= 0 && id < POSES.size() ? POSES.get(id) : null;
    }

    public static String nameOf(int id) {
        MechaPose pose = byId(id);
        return pose == null ? "?" : pose.name;
    }

    /** Set a pose for any player. Pass poseId < 0 to clear. */
    public static void setPose(UUID uuid, int poseId) {
        // -1 stands for "no pose". Clearing when nothing is stored, or setting the same id again,
        // therefore skips the dimension refresh.
        int previous = ACTIVE.getOrDefault(uuid, -1);
        if (poseId < 0) {
            ACTIVE.remove(uuid);
        } else {
            ACTIVE.put(uuid, poseId);
        }
        if (previous != poseId) {
            refreshDimensions(uuid);
        }
    }

    public static MechaPose getPose(UUID uuid) {
        Integer id = ACTIVE.get(uuid);
        return id == null ? null : byId(id);
    }

    /** Live preview for the local player. */
    public static void beginPreview(int poseId) {
        previewActive = true;
        // An unknown id stores a null preview pose while previewActive stays true, so
        // getRenderPose then returns null for the local player rather than the player's stored
        // pose.
        previewPose = byId(poseId);
    }

    public static void endPreview() {
        previewActive = false;
        previewPose = null;
    }

    public static boolean isPreviewing(UUID uuid) {
        Minecraft mc = Minecraft.getInstance();
        // Only the local player can be previewing. This returns false when no player exists.
        return previewActive && mc.player != null && mc.player.getUUID().equals(uuid);
    }

    public static MechaPose getRenderPose(UUID uuid) {
        return isPreviewing(uuid) ? previewPose : getPose(uuid);
    }

    public static int getPoseId(UUID uuid) {
        return ACTIVE.getOrDefault(uuid, -1);
    }

    /** Drop all poses and end any preview. */
    public static void clearAll() {
        // Entities are refreshed only when at least one pose was stored, and then every entity in
        // the level is refreshed, not only posed ones.
        boolean hadPoses = !ACTIVE.isEmpty();
        ACTIVE.clear();
        endPreview();
        if (hadPoses) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level != null) {
                for (Entity entity : mc.level.entitiesForRendering()) {
                    entity.refreshDimensions();
                }
            }
        }
    }

    private static void refreshDimensions(UUID uuid) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded there is nothing to refresh. Otherwise the scan stops at the first
        // entity with a matching UUID.
        if (mc.level == null) return;
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity.getUUID().equals(uuid)) {
                entity.refreshDimensions();
                return;
            }
        }
    }
}
