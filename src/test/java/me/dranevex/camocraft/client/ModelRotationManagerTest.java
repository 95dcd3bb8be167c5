/*
 * Tests for ModelRotationManager, which keeps each player's model rotation in tenths of a degree.
 * Server values are stored only inside the valid range, and -1 clears them. A local rotation is
 * mirrored onto the player's yaw and overrides server echoes until the clear is confirmed. Frozen
 * block-mode hiders turn in quarter steps. freshClient runs before each test and resets the static
 * rotation, pose and game state, so no test sees another test's values.
 */
package me.dranevex.camocraft.client;

import static me.dranevex.camocraft.client.ClientTestSupport.*;
import static me.dranevex.camocraft.game.GamePhase.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ModelRotationManagerTest {
    private static final UUID OTHER = UUID.randomUUID();
    private static final List<UUID> ALL = List.of(SELF, OTHER);
    private LocalPlayer self;

    @BeforeEach
    void setUp() {
        self = freshClient();
    }

    @Test
    void serverRotationsAreKeptInRangeAndClearedByMinusOne() {
        // The value arrives in tenths, so 1234 reads back as 123.4 degrees.
        ModelRotationManager.setFromServer(OTHER, 1234);
        assertEquals(123.4f, ModelRotationManager.getDegrees(OTHER), 1e-4f);
        // 3600 and -5 lie outside 0 to 3599, so both are ignored and the earlier 1234 stays
        // stored, as the next assert shows.
        ModelRotationManager.setFromServer(OTHER, 3600);
        ModelRotationManager.setFromServer(OTHER, -5);
        assertEquals(1234, ModelRotationManager.getTenths(OTHER));
        ModelRotationManager.setFromServer(OTHER, -1);
        assertNull(ModelRotationManager.getDegrees(OTHER));
    }

    @Test
    void localRotationIsWrappedAndWinsOverServerEchoesUntilTheClearIsConfirmed() {
        self.yBodyRot = -90f;
        // With nothing stored, the visual rotation comes from body yaw: -90 wraps to 270 degrees,
        // which is 2700 tenths.
        assertEquals(2700, ModelRotationManager.getLocalVisualRotationTenths());

        // Only a hider who may pose turns the model.
        round(SEEKING, List.of(SELF), ALL);
        // SELF is the hunter here, so the preview is ignored. In the block-mode round that
        // follows, SELF is a hider but not frozen, so it is ignored too.
        ModelRotationManager.setLocalPreviewAndSend(30f, true);
        round(SEEKING, 1, List.of(OTHER), ALL, List.of(), List.of());
        ModelRotationManager.setLocalPreviewAndSend(30f, true);
        assertNull(ModelRotationManager.getTenths(SELF));

        round(SEEKING, List.of(OTHER), ALL);
        // NaN is refused. Then -90.04 degrees rounds to -900 tenths and wraps to 2700, and the
        // body and head yaw are both set to 270.
        ModelRotationManager.setLocalPreviewAndSend(Float.NaN, true);
        assertNull(ModelRotationManager.getTenths(SELF));
        ModelRotationManager.setLocalPreviewAndSend(-90.04f, false);
        assertEquals(2700, ModelRotationManager.getTenths(SELF));
        assertEquals(270f, self.yBodyRot, 1e-4f);
        assertEquals(270f, self.getYRot(), 1e-4f);

        // While a local rotation is set, a differing server echo (100) does not replace it.
        ModelRotationManager.setFromServer(SELF, 100);
        assertEquals(2700, ModelRotationManager.getTenths(SELF));
        // After the local clear, a late echo of the old 2700 is dropped. The server's -1 confirms
        // the clear, and only after that is a new server value such as 450 accepted.
        ModelRotationManager.clearLocalAndSend();
        ModelRotationManager.setFromServer(SELF, 2700);
        assertNull(ModelRotationManager.getTenths(SELF));
        ModelRotationManager.setFromServer(SELF, -1);
        ModelRotationManager.setFromServer(SELF, 450);
        assertEquals(450, ModelRotationManager.getTenths(SELF));
    }

    @Test
    void frozenBlockHiderTurnsInWrappingQuarterTurns() {
        // Block mode with SELF not frozen: both the step and the absolute set are ignored.
        round(HIDING, 1, List.of(OTHER), ALL, List.of(), List.of());
        ModelRotationManager.rotateFrozenBlockStep(1);
        ModelRotationManager.setFrozenBlockRotation(1, true);
        assertNull(ModelRotationManager.getTenths(SELF));

        round(HIDING, 1, List.of(OTHER), ALL, List.of(SELF), List.of());
        // Once SELF is frozen, yaw -100 snaps to the nearest quarter, -90, which is 270. Five
        // steps of 90 give 270 + 450 = 720, which wraps to 0.
        self.setYRot(-100f);
        ModelRotationManager.rotateFrozenBlockStep(5);
        assertEquals(0, ModelRotationManager.getTenths(SELF));
        // One step back from 0 wraps to 2700, and the player's yaw follows to 270.
        ModelRotationManager.rotateFrozenBlockStep(-1);
        assertEquals(2700, ModelRotationManager.getTenths(SELF));
        assertEquals(270f, self.getYRot(), 1e-4f);
        // An absolute quarter index of 5 wraps to 1, which is 900 tenths.
        ModelRotationManager.setFrozenBlockRotation(5, false);
        assertEquals(900, ModelRotationManager.getTenths(SELF));

        // A frozen block hider takes the server's rotation even over its own.
        ModelRotationManager.setFromServer(SELF, 1800);
        assertEquals(1800, ModelRotationManager.getTenths(SELF));
    }
}
