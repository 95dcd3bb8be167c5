/*
 * Keeps a client-side copy of the round state that the server sends, and answers rendering and
 * permission questions from it. applyState replaces the whole snapshot at once. It drops per-role
 * data the local player no longer qualifies for, and it refreshes player hitboxes only when an
 * input to the block-hitbox checks has changed. clientTick counts the timers down locally between
 * server updates. The query methods combine phase, the membership sets and the local player's
 * UUID. ModelRotationManager and RoundInteractionRulesClient read these queries to decide what to
 * allow.
 */
package me.dranevex.camocraft.client;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.dranevex.camocraft.game.GameManager;
import me.dranevex.camocraft.game.GamePhase;
import me.dranevex.camocraft.net.MechaPayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;

/** The game state, as last reported by the server. */
public final class ClientGameState {
    private ClientGameState() {}

    public static GamePhase phase = GamePhase.IDLE;
    public static int phaseTicksLeft;
    public static int hideTicksTotal;
    public static int searchTicksTotal;
    public static int roundEndTicksTotal = GameManager.ROUND_END_DURATION_TICKS;
    /**
     * These sets start empty and immutable, and applyState replaces them with fresh copies instead
     * of changing them in place.
     */
    public static Set<UUID> hunters = Set.of();
    public static Set<UUID> participants = Set.of();
    public static Set<UUID> frozenHiders = Set.of();
    public static Set<UUID> invisibleHiders = Set.of();
    /**
     * Unlike the sets above, this one is mutable and changed only through setHunterCrawling and
     * the clears; applyState trims it to the current hunters.
     */
    private static final Set<UUID> crawlingHunters = new HashSet<>();
    public static Vec3 mapCenter = Vec3.ZERO;
    public static int winner;
    /** 1 = block mode. */
    public static int roundMode;
    public static List<String> survivors = List.of();
    public static List<MechaPayloads.PointsEntry> points = List.of();
    public static int snapshotTicksLeft;
    /**
     * -1 marks no known ammo, which is the value clearHunterAmmo restores; hasHunterAmmo needs a
     * value above zero, so -1 and 0 both mean no shot.
     */
    public static int hunterAmmo = -1;
    public static int hunterAmmoRefillTicksLeft;
    public static int cloneCharges;
    public static int nextCloneMilestone;
    public static int invisibilityCharges;
    public static int nextInvisibilityMilestone;
    public static int invisibilityTicksLeft;

    public static void applyState(MechaPayloads.GameStateS2C payload) {
        GamePhase nextPhase = GamePhase.byOrdinal(payload.phase());
        Set<UUID> nextHunters = Set.copyOf(payload.hunters());
        Set<UUID> nextParticipants = Set.copyOf(payload.participants());
        Set<UUID> nextFrozenHiders = Set.copyOf(payload.frozenHiders());
        Set<UUID> nextInvisibleHiders = Set.copyOf(payload.invisibleHiders());
        int nextRoundMode = payload.roundMode();
        // Computed before any field is overwritten, because it compares old against new values;
        // these are the inputs of shouldReplaceAvatar and usesFrozenBlockHitbox. For example, IDLE
        // to HIDING triggers a refresh, while HIDING to SEEKING with the same sets and mode does
        // not. invisibleHiders does not take part.
        boolean dimensionsChanged = roundMode != nextRoundMode
                || !hunters.equals(nextHunters)
                || !participants.equals(nextParticipants)
                || !frozenHiders.equals(nextFrozenHiders)
                || (phase == GamePhase.IDLE) != (nextPhase == GamePhase.IDLE);

        phase = nextPhase;
        phaseTicksLeft = payload.phaseTicksLeft();
        hideTicksTotal = payload.hideTicksTotal();
        searchTicksTotal = payload.searchTicksTotal();
        roundEndTicksTotal = payload.roundEndTicksTotal();
        hunters = nextHunters;
        participants = nextParticipants;
        frozenHiders = nextFrozenHiders;
        invisibleHiders = nextInvisibleHiders;
        mapCenter = new Vec3(payload.centerX(), payload.centerY(), payload.centerZ());
        winner = payload.winner();
        roundMode = nextRoundMode;
        survivors = payload.survivors();
        // Outside SEEKING, crawl flags, ammo and clone charges are all wiped. Inside it, crawl
        // flags survive only for players still hunting, ammo only for a local hunter, and clone
        // state only for a local participant who is not a hunter.
        if (phase != GamePhase.SEEKING) {
            crawlingHunters.clear();
            clearHunterAmmo();
            clearCloneState();
        } else {
            crawlingHunters.retainAll(hunters);
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || !hunters.contains(mc.player.getUUID())) {
                clearHunterAmmo();
            }
            if (mc.player == null || !participants.contains(mc.player.getUUID()) || hunters.contains(mc.player.getUUID())) {
                clearCloneState();
            }
        }
        // Points are cleared only on IDLE, so an ENDED round keeps its last standings visible.
        if (phase == GamePhase.IDLE) {
            points = List.of();
            snapshotTicksLeft = 0;
        }
        if (dimensionsChanged) {
            // Runs after all fields are assigned, so the dimension code reads the new state.
            refreshClientPlayerDimensions();
        }
    }

    /**
     * Replaces the standings and restarts the snapshot countdown that clientTick decrements.
     */
    public static void applyPoints(MechaPayloads.PointsS2C payload) {
        points = payload.entries();
        snapshotTicksLeft = payload.snapshotTicksLeft();
    }

    public static void reset() {
        // Captured before roundMode and phase are reset, since isBlockMode reads roundMode;
        // hitboxes are refreshed only if block hiders could have been in use.
        boolean hadBlockHiders = isBlockMode() && phase != GamePhase.IDLE;
        phase = GamePhase.IDLE;
        phaseTicksLeft = 0;
        roundEndTicksTotal = GameManager.ROUND_END_DURATION_TICKS;
        hunters = Set.of();
        participants = Set.of();
        frozenHiders = Set.of();
        invisibleHiders = Set.of();
        crawlingHunters.clear();
        winner = 0;
        roundMode = 0;
        survivors = List.of();
        points = List.of();
        snapshotTicksLeft = 0;
        clearHunterAmmo();
        clearCloneState();
        if (hadBlockHiders) refreshClientPlayerDimensions();
    }

    /**
     * Called once per client tick so countdowns keep moving between server packets. Each timer
     * stops at zero, and the snapshot, refill and invisibility timers move only during SEEKING.
     */
    public static void clientTick() {
        if (phase != GamePhase.IDLE && phaseTicksLeft > 0) phaseTicksLeft--;
        if (phase == GamePhase.SEEKING && snapshotTicksLeft > 0) snapshotTicksLeft--;
        if (phase == GamePhase.SEEKING && hunterAmmoRefillTicksLeft > 0) hunterAmmoRefillTicksLeft--;
        if (phase == GamePhase.SEEKING && invisibilityTicksLeft > 0) invisibilityTicksLeft--;
    }

    public static boolean roundActive() {
        return phase != GamePhase.IDLE && phase != GamePhase.ENDED;
    }

    public static boolean isHunter(UUID uuid) {
        return hunters.contains(uuid);
    }

    public static boolean isSelfHunter() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && isHunter(mc.player.getUUID());
    }

    public static void setHunterCrawling(UUID uuid, boolean crawling) {
        if (crawling) crawlingHunters.add(uuid);
        else crawlingHunters.remove(uuid);
    }

    public static boolean isHunterCrawling(UUID uuid) {
        // A stored crawl flag counts only during SEEKING and only for a current hunter, so stale
        // entries have no effect.
        return phase == GamePhase.SEEKING && hunters.contains(uuid) && crawlingHunters.contains(uuid);
    }

    public static void clearHunterCrawls() {
        crawlingHunters.clear();
    }

    public static void applyHunterAmmo(MechaPayloads.HunterAmmoS2C payload) {
        hunterAmmo = payload.ammo();
        hunterAmmoRefillTicksLeft = Math.max(0, payload.refillTicksLeft());
    }

    public static void clearHunterAmmo() {
        hunterAmmo = -1;
        hunterAmmoRefillTicksLeft = 0;
    }

    public static void applyCloneState(MechaPayloads.CloneStateS2C payload) {
        cloneCharges = Math.max(0, payload.charges());
        nextCloneMilestone = Math.max(0, payload.nextMilestone());
        invisibilityCharges = Math.max(0, payload.invisibilityCharges());
        nextInvisibilityMilestone = Math.max(0, payload.nextInvisibilityMilestone());
        invisibilityTicksLeft = Math.max(0, payload.invisibilityTicksLeft());
    }

    public static void clearCloneState() {
        cloneCharges = 0;
        nextCloneMilestone = 0;
        invisibilityCharges = 0;
        nextInvisibilityMilestone = 0;
        invisibilityTicksLeft = 0;
    }

    public static boolean hasCloneCharge() {
        return phase == GamePhase.SEEKING && isSelfParticipant() && !isSelfHunter() && cloneCharges > 0;
    }

    public static boolean hasInvisibilityCharge() {
        // A charge is offered only while no invisibility is already running.
        return phase == GamePhase.SEEKING && isSelfParticipant() && !isSelfHunter() && invisibilityCharges > 0 && invisibilityTicksLeft <= 0;
    }

    public static boolean hasHunterAmmo() {
        return phase == GamePhase.SEEKING && isSelfHunter() && hunterAmmo > 0;
    }

    public static boolean isSelfParticipant() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && participants.contains(mc.player.getUUID());
    }

    public static boolean isSelfFrozen() {
        // True for a participating local hunter during HIDING.
        return isSelfParticipant() && phase == GamePhase.HIDING && isSelfHunter();
    }

    public static boolean hideLocatorBar() {
        return roundActive() && isSelfParticipant();
    }

    public static boolean shouldHideNameTag(UUID target) {
        return roundActive() && isSelfParticipant() && participants.contains(target);
    }

    public static boolean shouldHideHiderFromSelf(UUID target) {
        Minecraft minecraft = Minecraft.getInstance();
        // During HIDING, a participating non-hunter does not see other non-hunter participants;
        // the player is never hidden from themselves.
        if (minecraft.player == null || phase != GamePhase.HIDING || !isSelfParticipant() || isSelfHunter()) return false;
        UUID self = minecraft.player.getUUID();
        return !self.equals(target) && participants.contains(target) && !hunters.contains(target);
    }

    public static boolean shouldHideInvisibleHider(UUID target) {
        return phase == GamePhase.SEEKING
                && isSelfParticipant()
                && isSelfHunter()
                && invisibleHiders.contains(target);
    }

    public static boolean isLivingHider(UUID target) {
        return phase != GamePhase.IDLE && participants.contains(target) && !hunters.contains(target);
    }

    public static boolean hideVanillaRoundStatus() {
        return phase != GamePhase.IDLE;
    }

    public static boolean isBlockMode() {
        return roundMode == 1;
    }

    public static boolean shouldReplaceAvatar(UUID uuid) {
        // Only non-hunter participants in block mode get the replaced avatar; hunters keep theirs.
        return isBlockMode() && phase != GamePhase.IDLE && participants.contains(uuid) && !hunters.contains(uuid);
    }

    public static boolean usesBlockHitbox(UUID uuid) {
        return shouldReplaceAvatar(uuid);
    }

    public static boolean usesFrozenBlockHitbox(UUID uuid) {
        // A frozen hider must also qualify for the block hitbox, so frozen status alone changes
        // nothing outside block mode.
        return usesBlockHitbox(uuid) && frozenHiders.contains(uuid);
    }

    /** Whether the local player may paint themselves. */
    public static boolean mayPaint() {
        return roundActive() && isSelfParticipant() && !isSelfHunter();
    }

    /** Whether the local player may pose their model. Not allowed in block mode. */
    public static boolean mayPose() {
        return mayPaint() && !isBlockMode();
    }

    /** Whether model edits are allowed independently of pose permissions. */
    public static boolean mayCustomize() {
        return mayPaint();
    }

    /**
     * Makes each loaded player recompute its size after the block-hitbox inputs change; with no
     * level loaded it does nothing.
     */
    private static void refreshClientPlayerDimensions() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        for (AbstractClientPlayer player : minecraft.level.players()) {
            player.refreshDimensions();
        }
    }
}
