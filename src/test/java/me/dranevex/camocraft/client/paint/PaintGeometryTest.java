/*
 * Tests PaintGeometry, which maps player model parts to texels of the 64x64 skin. Each face has a
 * box on the skin net, and every texel maps to a 3D point and back to the same texel. A raycast
 * picks the nearest part, face, texel, distance and world point under a ray. Paint mode hides
 * parts of the local player only. Block mode swaps the humanoid for one block snapped to a quarter
 * turn. rotationOf chooses a part's rotation from a pose, the head look, or zero.
 */
package me.dranevex.camocraft.client.paint;

import static me.dranevex.camocraft.client.ClientTestSupport.*;
import static me.dranevex.camocraft.client.paint.PaintGeometry.Face.NORTH;
import static me.dranevex.camocraft.client.paint.PaintGeometry.Face.SOUTH;
import static me.dranevex.camocraft.client.paint.PaintGeometry.Face.WEST;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.dranevex.camocraft.client.ModelRotationManager;
import me.dranevex.camocraft.client.paint.PaintGeometry.Face;
import me.dranevex.camocraft.client.paint.PaintGeometry.Hit;
import me.dranevex.camocraft.client.paint.PaintGeometry.Part;
import me.dranevex.camocraft.client.pose.PoseManager;
import me.dranevex.camocraft.game.GamePhase;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PaintGeometryTest {
    private static final UUID OTHER = UUID.randomUUID();
    /** Straight at the face of a player at the origin looking south (+Z), at eye height. */
    private static final Vec3 FRONT = new Vec3(0.05, 1.6, 2), NORTHWARD = new Vec3(0, 0, -1);
    private LocalPlayer self;
    private AbstractClientPlayer other;

    @BeforeEach
    void setUp() {
        self = freshClient();
        other = new AbstractClientPlayer(null, OTHER, "Other");
    }

    /**
     * Returns the face's box as {uMin, vMin, uMax, vMax}. The loops below treat the max values as
     * exclusive.
     */
    private static int[] box(Part part, Face face) {
        return new int[] {PaintGeometry.uMin(part, face), PaintGeometry.vMin(part, face),
                PaintGeometry.uMax(part, face), PaintGeometry.vMax(part, face)};
    }

    @Test
    void facesUnwrapToTheSkinNetAndTexelCentresMapBackToTheirTexel() {
        Part head = PaintGeometry.PARTS.get(0), leftArm = PaintGeometry.PARTS.get(3);
        // The head's 8x8 faces: DOWN and UP share the top row (v 0 to 8), and the four side faces
        // follow each other along v 8 to 16.
        assertArrayEquals(new int[] {8, 0, 16, 8}, box(head, Face.DOWN));
        assertArrayEquals(new int[] {16, 0, 24, 8}, box(head, Face.UP));
        assertArrayEquals(new int[] {0, 8, 8, 16}, box(head, WEST));
        assertArrayEquals(new int[] {8, 8, 16, 16}, box(head, NORTH));
        assertArrayEquals(new int[] {16, 8, 24, 16}, box(head, Face.EAST));
        assertArrayEquals(new int[] {24, 8, 32, 16}, box(head, SOUTH));
        // The left arm's north face is 4 texels wide and 12 tall, in the lower half of the skin.
        assertArrayEquals(new int[] {36, 52, 40, 64}, box(leftArm, NORTH));

        // BLOCK_PART is added so the round trip also covers the block-mode model.
        List<Part> parts = new ArrayList<>(PaintGeometry.PARTS);
        parts.add(PaintGeometry.BLOCK_PART);
        for (Part part : parts) {
            for (Face face : Face.values()) {
                int[] b = box(part, face);
                for (int v = b[1]; v < b[3]; v++) {
                    for (int u = b[0]; u < b[2]; u++) {
                        // Every texel's point must map back to that same texel, for every face of
                        // every part.
                        Vector3f p = PaintGeometry.pointOfTexel(part, face, u, v);
                        assertArrayEquals(new int[] {u, v}, PaintGeometry.uvOf(part, face, p.x, p.y, p.z),
                                part.name + " " + face);
                    }
                }
            }
        }
        // A point on the far edge stays on the face.
        assertArrayEquals(new int[] {15, 15}, PaintGeometry.uvOf(head, NORTH, 4, 0, -4));
    }

    @Test
    void raycastHitsTheNearestPartAtTheTexelUnderTheRay() {
        // The ray hits the head's north face at texel 12,12. That face sits at z = 0.25 * 0.9375 =
        // 0.234375, so the distance is 2 - 0.234375.
        Hit hit = PaintGeometry.raycast(self, FRONT, NORTHWARD, 5);
        assertEquals("head", hit.part().name);
        assertEquals(NORTH, hit.face());
        assertArrayEquals(new int[] {12, 12}, new int[] {hit.texU(), hit.texV()});
        assertEquals(2 - 0.25 * 0.9375, hit.distance(), 1e-3);
        assertEquals(0, hit.worldPoint().distanceTo(new Vec3(0.05, 1.6, 0.234375)), 1e-3);
        // A range of 1.5 ends before that face, so there is no hit. A ray at height 2.5 passes
        // over the head.
        assertNull(PaintGeometry.raycast(self, FRONT, NORTHWARD, 1.5));
        assertNull(PaintGeometry.raycast(self, new Vec3(0, 2.5, 2), NORTHWARD, 5));

        // A ray from the west at height 1 meets the right arm's west face first.
        Hit side = PaintGeometry.raycast(self, new Vec3(-2, 1, 0), new Vec3(1, 0, 0), 5);
        assertEquals("right_arm", side.part().name);
        assertEquals(WEST, side.face());

        // A stored model rotation turns the model instead of the body yaw.
        ModelRotationManager.setFromServer(OTHER, 1800);
        // 1800 tenths is 180 degrees, so the other player's model faces the ray with its south
        // face.
        assertEquals(SOUTH, PaintGeometry.raycast(other, FRONT, NORTHWARD, 5).face());
    }

    @Test
    void paintModeHidesPartsOfTheLocalPlayerOnly() {
        // With the local player's head hidden, the ray finds nothing, while the other player's
        // head is still hit. texelsNear also returns nothing for the hidden head.
        PaintMode.active = true;
        PaintMode.hiddenParts = PaintMode.HEAD;
        assertNull(PaintGeometry.raycastHumanoid(self, FRONT, NORTHWARD, 5));
        assertEquals("head", PaintGeometry.raycastHumanoid(other, FRONT, NORTHWARD, 5).part().name);
        assertEquals(List.of(), PaintGeometry.texelsNear(self, new Vec3(0.05, 1.6, 0.234375), 0.03));

        PaintMode.hiddenParts = 0;
        // With no parts hidden, a 0.03 radius around the hit point covers exactly the one texel
        // 12,12.
        List<int[]> texels = PaintGeometry.texelsNear(self, new Vec3(0.05, 1.6, 0.234375), 0.03);
        assertEquals(1, texels.size());
        assertArrayEquals(new int[] {12, 12}, texels.get(0));
    }

    @Test
    void blockModeHitsOneBlockTurnedToTheNearestQuarter() {
        // Mode 1 is block mode and SELF is an unfrozen hider. The low ray at height 0.55 hits the
        // block's face at z 0.5, a distance of 1.5. Body yaw 130 snaps to the quarter 90, so it
        // gives the same face and texel as yaw 90.
        round(GamePhase.SEEKING, 1, List.of(OTHER), List.of(SELF, OTHER), List.of(), List.of());
        Vec3 low = new Vec3(0.05, 0.55, 2);
        self.yBodyRot = self.yBodyRotO = 90;
        Hit square = PaintGeometry.raycast(self, low, NORTHWARD, 5);
        self.yBodyRot = self.yBodyRotO = 130;
        Hit snapped = PaintGeometry.raycast(self, low, NORTHWARD, 5);
        assertSame(PaintGeometry.BLOCK_PART, snapped.part());
        assertEquals(1.5, snapped.distance(), 1e-3);
        assertEquals(square.face(), snapped.face());
        assertArrayEquals(new int[] {square.texU(), square.texV()}, new int[] {snapped.texU(), snapped.texV()});
        // The humanoid raycast still finds the body parts.
        assertEquals("head", PaintGeometry.raycastHumanoid(self, FRONT, new Vec3(0, 0, -1), 5).part().name);
    }

    @Test
    void rotationOfPrefersThePoseThenTheWrappedHeadLook() {
        // The head follows the look relative to the body: 350 - 10 = 340 wraps to -20, and pitch
        // is 30, both in radians. The body gets all zeros.
        Part head = PaintGeometry.PARTS.get(0), body = PaintGeometry.PARTS.get(1);
        other.yHeadRot = 350;
        other.yBodyRot = 10;
        other.setXRot(30);
        assertArrayEquals(new float[] {(float) Math.toRadians(30), (float) Math.toRadians(-20), 0},
                PaintGeometry.rotationOf(other, head), 1e-5f);
        assertArrayEquals(new float[3], PaintGeometry.rotationOf(other, body));

        // A set pose wins: rotationOf returns the pose's own head array, the same instance, not a
        // copy.
        PoseManager.load();
        PoseManager.setPose(OTHER, 8);
        assertSame(PoseManager.byId(8).get("head"), PaintGeometry.rotationOf(other, head));

        // In paint mode the local player's head is drawn unturned, so rotationOf gives zeros.
        self.yHeadRot = 60;
        PaintMode.active = true;
        assertArrayEquals(new float[3], PaintGeometry.rotationOf(self, head));
    }
}
