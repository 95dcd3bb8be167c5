/*
 * Loads the pose assets and checks each id below POSE_COUNT. Each pose must have a real, distinct
 * name and a pivot and angles for all six parts. Angles must fall within plus or minus pi, and at
 * least one must be non-zero. Hitbox heights must be 1.8, except for exactly one pose at 0.6.
 */
package me.dranevex.camocraft.client.pose;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.dranevex.camocraft.game.PoseHitboxes;

import org.junit.jupiter.api.Test;

class PoseManagerTest {
    private static final List<String> PARTS = List.of("head", "body", "right_arm", "left_arm", "right_leg", "left_leg");

    @Test
    void nineDistinctPosesLoadFromTheAssetsWithOneCrawlingHitbox() {
        PoseManager.load();
        Set<String> names = new HashSet<>();
        int crawling = 0;
        boolean rotated = false;
        for (int id = 0; id < PoseManager.POSE_COUNT; id++) {
            MechaPose pose = PoseManager.byId(id);
            String name = PoseManager.nameOf(id);
            // A missing or unreadable file would load as "Pose N", a nameless one as "?".
            assertFalse(name.equals("Pose " + (id + 1)) || name.equals("?"), name);
            names.add(name);
            for (String part : PARTS) {
                assertNotNull(pose.pivot(part), name + " " + part);
                for (float angle : pose.get(part)) {
                    // Degrees in the file, radians once loaded.
                    assertTrue(Math.abs(angle) <= Math.PI + 1e-4, name + " " + part);
                    rotated |= angle != 0;
                }
            }
            float height = PoseHitboxes.forPose(id).height();
            if (height == 0.6f) crawling++;
            else assertEquals(1.8f, height);
        }
        assertEquals(PoseManager.POSE_COUNT, names.size());
        assertTrue(rotated);
        assertEquals(1, crawling);
        // Ids outside the range give a null pose and the name "?".
        assertNull(PoseManager.byId(PoseManager.POSE_COUNT));
        assertEquals("?", PoseManager.nameOf(-1));
    }
}
