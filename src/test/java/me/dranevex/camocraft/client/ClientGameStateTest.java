/*
 * Checks ClientGameState on its own, fed with payload records through ClientTestSupport's round
 * helpers instead of a console. freshClient runs before each test, so every test starts from a
 * cleared client. The short round form sets the phase, hunters and participants; the long form
 * also sets a mode number and two further UUID lists, which the tests use for frozen and invisible
 * hiders. The tests then check how permissions, roles, counters and timers follow phase, mode and
 * role changes.
 */
package me.dranevex.camocraft.client;

import static me.dranevex.camocraft.client.ClientTestSupport.*;
import static me.dranevex.camocraft.game.GamePhase.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;

import me.dranevex.camocraft.net.MechaPayloads;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClientGameStateTest {
    /**
     * Random per run; OUTSIDER is never put in any list, and ALL includes SELF, so self is always
     * a participant.
     */
    private static final UUID HUNTER = UUID.randomUUID();
    private static final UUID HIDER = UUID.randomUUID();
    private static final UUID OUTSIDER = UUID.randomUUID();
    private static final List<UUID> ALL = List.of(SELF, HUNTER, HIDER);

    @BeforeEach
    void setUp() {
        freshClient();
    }

    @Test
    void rolesAndPermissionsFollowPhaseModeAndRole() {
        // Mode 0 while seeking: a hider at the keyboard may paint and pose, and avatars are not
        // replaced.
        round(SEEKING, List.of(HUNTER), ALL);
        assertTrue(ClientGameState.mayPaint() && ClientGameState.mayPose());
        assertTrue(ClientGameState.isLivingHider(HIDER));
        assertFalse(ClientGameState.isLivingHider(HUNTER) || ClientGameState.isLivingHider(OUTSIDER));
        assertFalse(ClientGameState.shouldReplaceAvatar(HIDER));

        // Mode 1 turns posing off but keeps painting and gives hiders block hitboxes; HIDER, given
        // in the fifth argument, gets the frozen one, while hunters get none.
        round(SEEKING, 1, List.of(HUNTER), ALL, List.of(HIDER), List.of());
        assertTrue(ClientGameState.mayPaint());
        assertFalse(ClientGameState.mayPose());
        assertTrue(ClientGameState.usesBlockHitbox(SELF) && ClientGameState.usesFrozenBlockHitbox(HIDER));
        assertFalse(ClientGameState.usesBlockHitbox(HUNTER) || ClientGameState.usesFrozenBlockHitbox(SELF));

        // In ENDED the round counts as inactive and painting stops, yet block avatars stay until
        // the phase leaves.
        round(ENDED, 1, List.of(HUNTER), ALL, List.of(), List.of());
        assertFalse(ClientGameState.roundActive() || ClientGameState.mayPaint());
        assertTrue(ClientGameState.shouldReplaceAvatar(HIDER));

        round(SEEKING, List.of(SELF), ALL);
        assertTrue(ClientGameState.isSelfHunter());
        assertFalse(ClientGameState.mayPaint());

        // An unknown phase ordinal falls back to IDLE, which ends block avatars.
        ClientGameState.applyState(new MechaPayloads.GameStateS2C(99, 0, 0, 0, 0, List.of(), ALL,
                List.of(), List.of(), 0, 0, 0, 0, List.of(), 1));
        assertEquals(IDLE, ClientGameState.phase);
        assertFalse(ClientGameState.shouldReplaceAvatar(HIDER));
    }

    @Test
    void seekingKeepsAmmoCrawlAndChargesOnlyForTheirRole() {
        round(SEEKING, List.of(SELF, HUNTER), ALL);
        // A negative refill time is clamped to 0, and 0 ammo means no ammo.
        ClientGameState.applyHunterAmmo(new MechaPayloads.HunterAmmoS2C(0, -5));
        assertFalse(ClientGameState.hasHunterAmmo());
        assertEquals(0, ClientGameState.hunterAmmoRefillTicksLeft);
        ClientGameState.applyHunterAmmo(new MechaPayloads.HunterAmmoS2C(3, 40));
        assertTrue(ClientGameState.hasHunterAmmo());
        ClientGameState.setHunterCrawling(HUNTER, true);
        // A crawl flag for a non-hunter is not kept.
        ClientGameState.setHunterCrawling(HIDER, true);
        assertTrue(ClientGameState.isHunterCrawling(HUNTER));
        assertFalse(ClientGameState.isHunterCrawling(HIDER));

        // HUNTER leaves the hunters: its crawl flag is dropped, not just masked.
        round(SEEKING, List.of(SELF), ALL);
        // Removing and re-adding HUNTER drops its stored crawl flag, while SELF's ammo survives
        // because SELF stayed a hunter.
        round(SEEKING, List.of(SELF, HUNTER), ALL);
        assertFalse(ClientGameState.isHunterCrawling(HUNTER));
        assertTrue(ClientGameState.hasHunterAmmo());

        round(SEEKING, List.of(HUNTER), ALL);
        // Self is no longer a hunter, so ammo falls back to -1.
        assertEquals(-1, ClientGameState.hunterAmmo);
        ClientGameState.applyCloneState(new MechaPayloads.CloneStateS2C(2, 5, 1, 10, 40));
        assertTrue(ClientGameState.hasCloneCharge());
        assertFalse(ClientGameState.hasInvisibilityCharge());
        // With 40 invisibility ticks left the charge is unavailable; a negative value is clamped
        // to 0 and makes it available again.
        ClientGameState.applyCloneState(new MechaPayloads.CloneStateS2C(2, 5, 1, 10, -3));
        assertEquals(0, ClientGameState.invisibilityTicksLeft);
        assertTrue(ClientGameState.hasInvisibilityCharge());

        round(SEEKING, List.of(SELF, HUNTER), ALL);
        // Becoming a hunter clears the hider's clone charges.
        assertEquals(0, ClientGameState.cloneCharges);
    }

    @Test
    void leavingSeekingDropsRoundStateAndIdleOrResetDropsTheRest() {
        round(SEEKING, List.of(SELF), ALL);
        ClientGameState.applyHunterAmmo(new MechaPayloads.HunterAmmoS2C(3, 40));
        ClientGameState.setHunterCrawling(SELF, true);
        ClientGameState.applyPoints(new MechaPayloads.PointsS2C(
                List.of(new MechaPayloads.PointsEntry(SELF, "Self", 7, false)), 60));

        round(ENDED, List.of(SELF), ALL);
        round(SEEKING, List.of(SELF), ALL);
        // Leaving SEEKING drops ammo and crawl, but the points list and snapshot timer survive
        // ENDED.
        assertEquals(-1, ClientGameState.hunterAmmo);
        assertFalse(ClientGameState.isHunterCrawling(SELF));
        assertEquals(1, ClientGameState.points.size());
        assertEquals(60, ClientGameState.snapshotTicksLeft);

        round(IDLE, List.of(), List.of());
        assertTrue(ClientGameState.points.isEmpty());
        assertEquals(0, ClientGameState.snapshotTicksLeft);

        round(SEEKING, 1, List.of(SELF), ALL, List.of(), List.of());
        // reset also clears the mode and hunters and puts roundEndTicksTotal back to 400.
        ClientGameState.reset();
        assertEquals(IDLE, ClientGameState.phase);
        assertFalse(ClientGameState.isBlockMode() || ClientGameState.isHunter(SELF));
        assertEquals(400, ClientGameState.roundEndTicksTotal);
    }

    @Test
    void hidingAndInvisibilityDependOnPhaseAndOwnRole() {
        // HIDER in the last list stays hidden from a hider at the keyboard while hiding, and the
        // hunter's name tag is hidden too.
        round(HIDING, 0, List.of(HUNTER), ALL, List.of(), List.of(HIDER));
        assertTrue(ClientGameState.shouldHideHiderFromSelf(HIDER));
        assertFalse(ClientGameState.shouldHideHiderFromSelf(SELF) || ClientGameState.shouldHideHiderFromSelf(HUNTER));
        assertTrue(ClientGameState.shouldHideNameTag(HUNTER));
        assertFalse(ClientGameState.shouldHideNameTag(OUTSIDER) || ClientGameState.isSelfFrozen());

        round(HIDING, 0, List.of(SELF), ALL, List.of(), List.of(HIDER));
        assertTrue(ClientGameState.isSelfFrozen());
        assertFalse(ClientGameState.shouldHideHiderFromSelf(HIDER) || ClientGameState.shouldHideInvisibleHider(HIDER));

        // Only a hunter at the keyboard has invisible hiders hidden while seeking; the hunter
        // stops being frozen once HIDING ends.
        round(SEEKING, 0, List.of(SELF), ALL, List.of(), List.of(HIDER));
        assertTrue(ClientGameState.shouldHideInvisibleHider(HIDER));
        assertFalse(ClientGameState.isSelfFrozen());

        round(SEEKING, 0, List.of(HUNTER), ALL, List.of(), List.of(HIDER));
        assertFalse(ClientGameState.shouldHideInvisibleHider(HIDER));
    }

    @Test
    void clientTickCountsDownToZeroOnlyInItsPhases() {
        round(IDLE, List.of(), List.of());
        ClientGameState.phaseTicksLeft = 5;
        // IDLE does not count down, so 5 stays 5.
        ClientGameState.clientTick();
        assertEquals(5, ClientGameState.phaseTicksLeft);

        round(HIDING, List.of(HUNTER), ALL);
        ClientGameState.applyPoints(new MechaPayloads.PointsS2C(List.of(), 5));
        ClientGameState.clientTick();
        // HIDING counts the phase timer down one per tick but leaves the snapshot timer at 5.
        assertEquals(99, ClientGameState.phaseTicksLeft);
        assertEquals(5, ClientGameState.snapshotTicksLeft);

        round(SEEKING, List.of(SELF), ALL);
        ClientGameState.phaseTicksLeft = 1;
        ClientGameState.applyHunterAmmo(new MechaPayloads.HunterAmmoS2C(0, 1));
        ClientGameState.clientTick();
        ClientGameState.clientTick();
        assertEquals(0, ClientGameState.phaseTicksLeft);
        assertEquals(0, ClientGameState.hunterAmmoRefillTicksLeft);
        // SEEKING counts both timers: phase and refill stop at 0 after two ticks, and the snapshot
        // timer kept from HIDING goes from 5 to 3.
        assertEquals(3, ClientGameState.snapshotTicksLeft);
    }
}
