/*
 * Runs hide-and-seek rounds on the server. One manager per MinecraftServer, reached through get,
 * holds each participant's PlayerData plus maps of skins, poses and model rotations keyed by
 * entity UUID, and mirrors those maps to clients through MechaPayloads. The server calls tick
 * every game tick; it enforces round protections, moves block-mode avatars and advances the phases
 * SELECTING, COUNTDOWN, HIDING, SEEKING and ENDED, after which cleanup returns to IDLE (a
 * development test round skips SELECTING). Network handlers and hit callbacks check the phase and
 * the player's role before they change state, and captureHider turns a found hider into a hunter.
 * endRound builds the result presentation, while cleanup and serverStopping give participants back
 * their original game mode, flags, team and attributes.
 */
package me.dranevex.camocraft.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.dranevex.camocraft.CamoCraft;
import me.dranevex.camocraft.entity.BlockAvatarEntity;
import me.dranevex.camocraft.net.MechaPayloads;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

/**
 * Holds all round state for one server. Every public entry point checks the current phase and the
 * caller's PlayerData before it acts, so calls made in the wrong phase or by non-participants
 * mostly become no-ops or echo the server's state back to the client.
 */
public final class GameManager {

    /**
     * Scoreboard team names, created on demand by getOrCreateTeam. TEAM_SELECT holds the entity
     * that glows during hunter selection, TEAM_SURVIVOR and TEAM_FOUND hold end-of-round glowing
     * markers, and TEAM_CLONE hides clone name tags and turns off their collision.
     */
    private static final String TEAM_SELECT = "mecha_select";
    private static final String TEAM_SURVIVOR = "mecha_survivor";
    private static final String TEAM_FOUND = "mecha_found";
    private static final String TEAM_CLONE = "mecha_clone";

    /**
     * Cooldowns in server ticks at 20 per second: a hider may whistle once per 100 ticks (5 s),
     * and a hunter may make a paint-gun melee attempt once per 200 ticks (10 s).
     */
    private static final int WHISTLE_COOLDOWN_TICKS = 100;
    private static final int PAINT_GUN_MELEE_COOLDOWN_TICKS = 20 * 10;
    /**
     * Point thresholds for hider rewards. Each 50 points earns a clone charge and each 75 earns an
     * invisibility charge, so a hider who reaches 150 points has earned 3 clone charges and 2
     * invisibility charges.
     */
    private static final int HIDER_CLONE_INTERVAL_POINTS = 50;
    private static final int HIDER_INVISIBILITY_INTERVAL_POINTS = 75;
    /**
     * Invisibility lasts 60 ticks (3 s). It is public so other code can show the same duration.
     */
    public static final int HIDER_INVISIBILITY_DURATION_TICKS = 3 * 20;
    /**
     * In block mode every hider whistles on its own once per 1200 seeking ticks. A hider must hold
     * a valid snap cell for 40 ticks (2 s) before it freezes in place.
     */
    private static final int BLOCK_AUTO_WHISTLE_INTERVAL_TICKS = 60 * 20;
    private static final int BLOCK_LATCH_TICKS = 40;
    /**
     * Hunter ammo: 5 shots when released, 2 more for the hunter credited with a capture, and 1
     * more each 1200 ticks through tickHunterAmmo.
     */
    private static final int HUNTER_START_AMMO = 5;
    private static final int HUNTER_KILL_AMMO = 2;
    public static final int HUNTER_AMMO_REFILL_TICKS = 60 * 20;
    /**
     * Rotation in tenths of a degree for a freshly frozen block hider: 900 is 90°.
     * handleFrozenBlockRotation accepts only multiples of it, so the choices are 0, 900, 1800 and
     * 2700.
     */
    private static final int FROZEN_BLOCK_BASE_ROTATION_TENTHS = 900;
    /**
     * Box for a frozen block: a 1×1 cube with the eye halfway up. Snap checks use it to test the
     * target cell for collisions, world bounds and the border.
     */
    private static final EntityDimensions FROZEN_BLOCK_DIMENSIONS =
            EntityDimensions.fixed(1.0F, 1.0F).withEyeHeight(0.5F);

    /**
     * ADD_MULTIPLIED_TOTAL with -1.0 scales the attribute total by (1 + -1) = 0, so block
     * interaction reach is zero while the modifier is present. Its id lets addReachLock and
     * removeRoundProtection find it again.
     */
    private static final AttributeModifier ROUND_BLOCK_REACH_LOCK = new AttributeModifier(
            CamoCraft.id("round_block_interaction_lock"), -1.0,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

    /**
     * Same zero-reach lock for entity interaction. applyRoundProtection lifts it only for a
     * seeking hunter who holds the paint gun in the main hand.
     */
    private static final AttributeModifier ROUND_ENTITY_REACH_LOCK = new AttributeModifier(
            CamoCraft.id("round_entity_interaction_lock"), -1.0,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

    /**
     * Default review length, 400 ticks (20 s). The short startRound overload divides it by 20 to
     * get review seconds. The title duration is exposed for other code.
     */
    public static final int ROUND_END_DURATION_TICKS = 20 * 20;
    public static final int ROUND_END_TITLE_DURATION_TICKS = 2 * 20;

    /**
     * Current manager. get replaces it when a different server object asks, and serverStopping
     * clears it.
     */
    private static GameManager instance;

    /**
     * Only one manager exists at a time, and a different server object replaces it. serverStopping
     * performs the teardown before the reference is dropped.
     */
    public static GameManager get(MinecraftServer server) {
        // The server is compared by identity, so a new server gets a fresh manager in IDLE with no
        // map set. The old instance is simply replaced here without any teardown of its own.
        if (instance == null || instance.server != server) {
            instance = new GameManager(server);
        }
        return instance;
    }

    public static void serverStopping(MinecraftServer server) {
        // Acts only on the manager owned by the stopping server. Most of these helpers look
        // participants up through the players map, so they run while it is still filled: paint
        // guns, reach locks, end-of-round spectator mode and late-joiner spectator mode are undone
        // first, then markers, clones, the selection team, avatars and chunk tickets are removed.
        if (instance != null && instance.server == server) {
            instance.removePaintGunsFromParticipants();
            instance.removeRoundProtectionsFromParticipants();
            instance.restoreRoundEndGameModes();
            instance.restoreLateJoiners();
            instance.clearRoundEndPresentation();
            instance.clearClones(false);
            instance.clearSelectionTeam();
            instance.clearBlockAvatars();
            instance.clearOrphanedChunkTickets();
            instance = null;
        }
    }

    private final MinecraftServer server;
    /**
     * Current phase. phaseTicks counts down the time left in it, and setPhase sets both at once.
     */
    private GamePhase phase = GamePhase.IDLE;
    private RoundMode roundMode = RoundMode.CLASSIC;
    private int phaseTicks;
    /**
     * Hide and search lengths in ticks. These defaults are overwritten by each startRound and are
     * also sent to clients in buildState.
     */
    private int hideTicksTotal = 60 * 20;
    private int searchTicksTotal = 180 * 20;
    private int roundEndTicksTotal = ROUND_END_DURATION_TICKS;

    // 隠れる/探す領域の中心。ランダムなテレポート場所の代わりに、すべてのラウンド参加者はこの地点を共有する。
    private Vec3 mapCenter;
    /**
     * Dimension of the configured map. startRound refuses to run while it or mapCenter is null, or
     * while its level is not loaded.
     */
    private ResourceKey<Level> mapDimension;
    /**
     * Radius as given to setMap; the world border side is twice this.
     */
    private int mapRadius;

    /**
     * Round participants keyed by player UUID. LinkedHashMap keeps the order in which startRound
     * added them, which fixes the order of points entries and the base list that selection
     * shuffles.
     */
    private final Map<UUID, PlayerData> players = new LinkedHashMap<>();
    // クライアントが表示するために送信済みのスキンデータ（UUID -> 圧縮済みバイト列）
    private final Map<UUID, byte[]> skins = new HashMap<>();
    // クライアントが表示するために同期されたハイダーのポーズ（UUID -> ポーズ ID）。
    private final Map<UUID, Integer> poses = new HashMap<>();
    /**
     * Model yaw in tenths of a degree (0–3599) for hiders, clones and markers, keyed by entity
     * UUID. Clients are told -1 when an entry is removed.
     */
    private final Map<UUID, Integer> modelRotations = new HashMap<>();
    /**
     * Live block-mode avatar per owner player UUID. The avatar's own UUID, not the owner's, keys
     * the avatar's skin in skins.
     */
    private final Map<UUID, BlockAvatarEntity> blockAvatars = new HashMap<>();
    /**
     * Capture-position markers spawned by spawnBlockFoundMarkers for block-mode results, discarded
     * in clearRoundEndPresentation.
     */
    private final List<BlockAvatarEntity> blockResultMarkers = new ArrayList<>();
    /**
     * Placed clones keyed by the clone entity's UUID, which is what hit callbacks look up.
     */
    private final Map<UUID, CloneInstance> clones = new HashMap<>();
    /**
     * Reference count per chunk ticket. The ticket goes into the chunk source when the count rises
     * from 0 and comes out when it falls back, so several clones or markers in one chunk share a
     * single ticket.
     */
    private final Map<CloneChunkTicket, Integer> cloneChunkTickets = new HashMap<>();
    /**
     * At most one ticket reference per end-of-round entity, so retaining or releasing the same
     * entity twice does not unbalance cloneChunkTickets.
     */
    private final Map<UUID, CloneChunkTicket> presentationChunkTickets = new HashMap<>();
    /**
     * Players who joined during a round. They are held in spectator mode and restored from the
     * snapshot when the round ends or they leave.
     */
    private final Map<UUID, LateJoinState> lateJoiners = new HashMap<>();

    /**
     * Hunter requested with queueNextHunter for the next round. startRound moves it into
     * forcedHunterThisRound and clears it.
     */
    private UUID queuedNextHunter;
    private String queuedNextHunterName;
    /**
     * Forced hunter for the current round. It is cleared once a hunter is confirmed; if the round
     * ends before that, cleanup puts it back in the queue.
     */
    private UUID forcedHunterThisRound;
    private String forcedHunterThisRoundName;

    // SELECTING のアニメーション状態
    private List<UUID> selectionOrder = List.of();
    /**
     * Index of the next delay in selectionDelays. It also picks the highlighted player as
     * selectionStep modulo the order size.
     */
    private int selectionStep;
    /**
     * Ticks left before the next selection step, reloaded from selectionDelays on each step.
     */
    private int selectionTickTimer;
    private int[] selectionDelays = new int[0];
    /**
     * UUID being spotlighted, plus the scoreboard entry actually placed on TEAM_SELECT: the
     * avatar's name in block mode, otherwise the player's.
     */
    private UUID highlighted;
    private String highlightedScoreboardEntry;

    // 勝敗と探索時間の記録
    private int winner; // 1=ハンター, 2=ハイダー
    /**
     * Names of hiders still alive when endRound ran, sent with the game state.
     */
    private List<String> survivors = List.of();
    /**
     * Ticks since seeking began. Per-second scoring, auto-whistles and the 600-tick points
     * snapshot cadence all count from it.
     */
    private int seekElapsed;
    /**
     * Test rounds have a single participant. They do not end when no hider is left, and the hunter
     * flag decides who wins on time-out.
     */
    private boolean developmentTestRound;
    private boolean developmentTestHunter;
    /**
     * Mannequin markers with the position and yaw they must keep; maintainRoundEndMarkers
     * re-applies these each ended tick.
     */
    private final List<RoundEndMarker> roundEndMarkers = new ArrayList<>();

    /**
     * Per-participant round state. A hider who is caught gets both dead and hunter set to true,
     * which buildPoints and the alive checks rely on to tell converted hiders from original
     * hunters.
     */
    private static final class PlayerData {
        // ラウンド開始時のスコアボード名を固定して保持する。
        final String name;
        /**
         * True for the selected hunter and for caught hiders.
         */
        boolean hunter;
        boolean dead; // ハイダーがペイントして捕まった場合
        /**
         * Points earned while seeking, through sightings and whistles. The next*Points fields hold
         * the next threshold at which a charge is granted.
         */
        int points;
        int nextClonePoints = HIDER_CLONE_INTERVAL_POINTS;
        int cloneCharges;
        int nextInvisibilityPoints = HIDER_INVISIBILITY_INTERVAL_POINTS;
        int invisibilityCharges;
        /**
         * Server tick at which invisibility ends. 0 means invisibility is not active, and
         * tickHiderInvisibility resets it to 0 when it runs out.
         */
        int invisibleUntilTick;
        /**
         * Tick of the current skin upload window. Together with skinUploadsThisTick it limits
         * uploads to four per tick.
         */
        int skinUploadWindowTick = Integer.MIN_VALUE;
        int skinUploadsThisTick;
        /**
         * Earliest ticks at which the whistle and paint-gun melee may be used again.
         */
        int nextWhistleTick;
        int nextPaintGunMeleeTick;

        // 捕獲時の見た目（ラウンド終了時のマーカー用）
        Vec3 capturePosition;
        /**
         * Where and how the hider looked when caught. These fields are filled in before the hider
         * is turned into a hunter and are used later by the found markers.
         */
        ResourceKey<Level> captureDimension;
        float captureYaw;
        ResolvableProfile captureProfile;
        byte[] captureSkin;
        /**
         * Pose at capture; -1 means the default pose.
         */
        int capturePoseId = -1;
        /**
         * True when the hider was caught while frozen as a block. The block marker then uses the
         * grid-aligned result state.
         */
        boolean captureGridAligned;
        /**
         * Latest accepted skin for the player, kept apart from skins because the end-of-round
         * steps clear that map.
         */
        byte[] currentSkin;

        // ラウンド中の保護と補助状態
        boolean originalNoGravity;
        /**
         * Flags taken at round start and restored when a frozen hider thaws or round state is
         * cleared.
         */
        boolean originalInvulnerable;
        /**
         * Baselines that applyRoundProtection lets rise but never lets fall, so health and food
         * can only go up during a round.
         */
        float protectedHealth;
        int protectedFoodLevel;
        float protectedSaturation;
        /**
         * Frozen-block state. stableTicks counts ticks on a snap target, and frozenPosition and
         * frozenSupportDirection pin the player in place.
         */
        boolean frozen;
        int stableTicks;
        /**
         * Limits rotation updates to two per tick.
         */
        int modelRotationRateTick = Integer.MIN_VALUE;
        int modelRotationUpdatesThisTick;
        /**
         * Hunter crawl state, toggled no more than once per 4 ticks.
         */
        boolean hunterCrawling;
        int nextCrawlToggleTick;
        /**
         * Paint-gun shots left. nextAmmoGrantTick is the tick of the next free shot, and 0 means
         * no refill timer is running.
         */
        int hunterAmmo;
        int nextAmmoGrantTick;
        /**
         * Set while the client reports freecam. It blocks clones, invisibility and whistles.
         */
        boolean freecam;
        /**
         * Game mode and team from before the round. They are given back at cleanup and after the
         * selection highlight.
         */
        GameType originalGameMode;
        String originalTeamName;
        /**
         * Set once the player enters end-of-round spectator mode, together with the position and
         * view to return to afterwards.
         */
        boolean roundEndSpectator;
        Vec3 roundEndReturnPosition;
        ResourceKey<Level> roundEndReturnDimension;
        float roundEndReturnYaw;
        float roundEndReturnPitch;
        Vec3 stablePosition;
        /**
         * Frozen block position (bottom-center of the cell) and the side that supports it. A null
         * direction means support by water or another player.
         */
        Vec3 frozenPosition;
        Direction frozenSupportDirection;

        PlayerData(String name) {
            this.name = name;
        }
    }

    /**
     * Appearance copied at the moment a clone is placed. The skin bytes are a copy, so later
     * uploads do not change the clone.
     */
    private record CloneSnapshot(
            byte[] skin, int poseId, int rotationTenths, ResolvableProfile profile) {
    }

    /**
     * A placed clone and the chunk ticket that keeps its chunk loaded until destroyClone releases
     * it.
     */
    private record CloneInstance(UUID ownerUuid, Entity entity, CloneChunkTicket chunkTicket) {
    }

    /**
     * Record equality on level and chunk position lets this act as the key for reference counting
     * in cloneChunkTickets.
     */
    private record CloneChunkTicket(ServerLevel level, ChunkPos chunkPos) {
    }

    /**
     * Game mode, position and view of a late joiner, used to put them back afterwards.
     */
    private record LateJoinState(
            GameType gameMode, Vec3 position, ResourceKey<Level> dimension, float yaw,
            float pitch) {
    }

    /**
     * A round-end mannequin plus the position and yaw it is held to.
     */
    private record RoundEndMarker(RoundEndMannequin entity, Vec3 position, float yaw) {
    }

    /**
     * A surviving classic hider's look and place, taken before endRound clears the appearance
     * maps.
     */
    private record ClassicSurvivorSnapshot(
            ResolvableProfile profile, Vec3 position, ResourceKey<Level> dimension, float yaw,
            byte[] skin, int poseId) {
    }

    /**
     * Candidate freeze position: the bottom-center of the occupied cell plus the supporting side,
     * or null when water or another player gives the support.
     */
    private record BlockSnapTarget(
            Vec3 position, BlockPos occupiedCell, Direction supportDirection) {
    }

    /**
     * Inert result mannequin: no AI, no movement, not pickable, not collidable and not saved with
     * the world, so nothing can hit or push it and it does not survive a restart.
     */
    private static final class RoundEndMannequin extends Mannequin {
        RoundEndMannequin(Level level) {
            super(EntityType.MANNEQUIN, level);
        }

        @Override
        protected boolean isImmobile() {
            return true;
        }

        @Override
        public boolean isEffectiveAi() {
            return false;
        }

        @Override
        public boolean isPickable() {
            return false;
        }

        @Override
        public boolean canCollideWith(Entity other) {
            return false;
        }

        @Override
        public boolean shouldBeSaved() {
            return false;
        }

        /**
         * Writes the profile straight into the synced data so the mannequin renders the hider's
         * profile.
         */
        void useProfile(ResolvableProfile profile) {
            entityData.set(DATA_PROFILE, profile);
        }
    }

    /**
     * Decoy mannequin. Unlike the result mannequin it is pickable and can be hit by projectiles,
     * so paint shots and melee can find it; its hitbox comes from the pose table.
     */
    private static final class CloneMannequin extends Mannequin {
        private final EntityDimensions cloneDimensions;

        CloneMannequin(Level level, int poseId) {
            super(EntityType.MANNEQUIN, level);
            // The super constructor runs before this field is assigned, so any dimension lookup
            // during it falls back to the default size. refreshDimensions recomputes with the pose
            // box once it is known.
            this.cloneDimensions = PoseHitboxes.forPose(poseId);
            if (this.cloneDimensions != null) {
                refreshDimensions();
            }
        }

        @Override
        protected boolean isImmobile() {
            return true;
        }

        @Override
        public boolean isEffectiveAi() {
            return false;
        }

        @Override
        public boolean isPickable() {
            return true;
        }

        @Override
        public boolean canBeHitByProjectile() {
            return true;
        }

        @Override
        public boolean canCollideWith(Entity other) {
            return false;
        }

        @Override
        public EntityDimensions getDefaultDimensions(Pose pose) {
            return cloneDimensions != null ? cloneDimensions : super.getDefaultDimensions(pose);
        }

        @Override
        public boolean shouldBeSaved() {
            return false;
        }

        @Override
        public void tick() {
            super.tick();
            setDeltaMovement(Vec3.ZERO);
            setNoGravity(true);
            this.fallDistance = 0;
        }

        void useProfile(ResolvableProfile profile) {
            entityData.set(DATA_PROFILE, profile);
        }
    }

    private GameManager(MinecraftServer server) {
        this.server = server;
    }

    // ---------------------------------------------------------------- 設定 + ラウンド制御

    public int setMap(ServerPlayer executor, int radius) {
        // Centres the border on the executor and makes it 2 × radius blocks wide (radius 50 gives
        // a 100-block square). The executor's full position becomes the shared teleport point.
        // Returns 1 as command success.
        ServerLevel level = executor.level();
        WorldBorder border = level.getWorldBorder();
        // 実行者の位置を中心に、一辺が半径の 2 倍のワールドボーダーを設定する。
        border.setCenter(executor.getX(), executor.getZ());
        border.setSize(radius * 2.0D);
        mapCenter = executor.position();
        mapDimension = level.dimension();
        mapRadius = radius;
        broadcast(Component.literal("Map configured. Radius: " + radius + " blocks.")
                .withStyle(ChatFormatting.GREEN));
        syncStateToAll();
        return 1;
    }

    public int resetMap(ServerPlayer executor) {
        // Uses the configured dimension's level if it is still loaded, otherwise the executor's.
        // The border goes back to the origin with the fixed large size, and clearing the map
        // fields makes startRound refuse until /map is run again.
        ServerLevel configuredLevel = mapDimension == null ? null : server.getLevel(mapDimension);
        ServerLevel level = configuredLevel == null ? executor.level() : configuredLevel;
        WorldBorder border = level.getWorldBorder();
        border.setCenter(0.0D, 0.0D);
        border.setSize(5.9999968E7D);
        mapCenter = null;
        mapDimension = null;
        mapRadius = 0;
        broadcast(Component.literal("Map reset and world border removed.")
                .withStyle(ChatFormatting.YELLOW));
        syncStateToAll();
        return 1;
    }

    public int queueNextHunter(ServerPlayer executor, ServerPlayer target) {
        // Only records the target. startRound applies it if the target is a participant and clears
        // the queue either way.
        queuedNextHunter = target.getUUID();
        queuedNextHunterName = target.getScoreboardName();
        executor.sendSystemMessage(Component.translatable(
                        "message.camocraft.hunter.queued", queuedNextHunterName)
                .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    public int startRound(ServerPlayer executor, int hideSeconds, int searchSeconds) {
        // Overloads fill in defaults: CLASSIC mode and a review of ROUND_END_DURATION_TICKS / 20 =
        // 20 seconds.
        return startRound(executor, hideSeconds, searchSeconds, RoundMode.CLASSIC);
    }

    public int startRound(
            ServerPlayer executor, int hideSeconds, int searchSeconds, RoundMode mode) {
        return startRound(executor, hideSeconds, searchSeconds,
                ROUND_END_DURATION_TICKS / 20, mode);
    }

    public int startRound(ServerPlayer executor, int hideSeconds, int searchSeconds,
            int reviewSeconds, RoundMode mode) {
        return startRound(executor, hideSeconds, searchSeconds, reviewSeconds, mode, null);
    }

    public int startDevelopmentTestRound(ServerPlayer executor, boolean hunter, int hideSeconds,
            int searchSeconds, RoundMode mode) {
        // A test round uses only the executor, a 5-second review and a fixed role, and skips
        // hunter selection.
        return startRound(executor, hideSeconds, searchSeconds, 5, mode, hunter);
    }

    private int startRound(ServerPlayer executor, int hideSeconds, int searchSeconds,
            int reviewSeconds, RoundMode mode, Boolean testHunter) {
        // Only one round at a time. The map must be configured and its level loaded before players
        // are touched.
        if (phase != GamePhase.IDLE) {
            executor.sendSystemMessage(
                    Component.literal("A round is already running. Use /stop first.")
                            .withStyle(ChatFormatting.RED));
            return 0;
        }
        if (mapCenter == null || mapDimension == null || server.getLevel(mapDimension) == null) {
            executor.sendSystemMessage(Component.literal("Configure the map first: /map <radius>")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // A non-null testHunter marks a development test round, which needs no second player.
        boolean developmentTest = testHunter != null;
        List<ServerPlayer> online = developmentTest
                ? List.of(executor) : server.getPlayerList().getPlayers();
        if (!developmentTest && online.size() < 2) {
            executor.sendSystemMessage(
                    Component.literal("At least two players are required to start a round.")
                            .withStyle(ChatFormatting.RED));
            return 0;
        }

        // Seconds become ticks at 20 per second; for example 60 hide seconds give 1200 ticks.
        this.hideTicksTotal = hideSeconds * 20;
        this.searchTicksTotal = searchSeconds * 20;
        this.roundEndTicksTotal = reviewSeconds * 20;
        this.roundMode = mode;
        this.winner = 0;
        this.survivors = List.of();
        this.seekElapsed = 0;
        this.developmentTestRound = developmentTest;
        this.developmentTestHunter = Boolean.TRUE.equals(testHunter);
        // Leftovers from the previous round are removed while the old participants are still in
        // players, because these helpers look them up there to reset flags, charges and teams.
        clearClones(false);
        clearRoundEndPresentation();
        clearSelectionTeam();
        clearBlockAvatars();
        clearOrphanedChunkTickets();
        players.clear();
        skins.clear();
        poses.clear();
        modelRotations.clear();

        for (ServerPlayer p : online) {
            // Closes open menus, then records each player's original gravity, invulnerability,
            // game mode and team so cleanup can restore them.
            p.closeContainer();
            PlayerData data = new PlayerData(p.getScoreboardName());
            data.hunter = developmentTest && developmentTestHunter;
            data.originalNoGravity = p.isNoGravity();
            data.originalInvulnerable = p.isInvulnerable();
            data.originalGameMode = p.gameMode();
            PlayerTeam originalTeam = server.getScoreboard().getPlayersTeam(p.getScoreboardName());
            data.originalTeamName = originalTeam == null ? null : originalTeam.getName();
            p.setGameMode(GameType.ADVENTURE);
            // The starting health, food and saturation become the floors that applyRoundProtection
            // keeps up.
            data.protectedHealth = p.getHealth();
            data.protectedFoodLevel = p.getFoodData().getFoodLevel();
            data.protectedSaturation = p.getFoodData().getSaturationLevel();

            // ラウンド参加者全員が無地のグレースキンで始まる（ブロックモードのハイダーはブロック用スキン）。
            int[] basePixels = mode == RoundMode.BLOCK && !data.hunter
                    ? MechaSkins.createGreyBlockSkin() : MechaSkins.createGreySkin();
            byte[] skin = MechaSkins.compress(basePixels);
            // currentSkin keeps its own copy, so later changes to the skins entry do not reach it.
            data.currentSkin = skin.clone();
            players.put(p.getUUID(), data);
            skins.put(p.getUUID(), skin);
            applyRoundProtection(p, data);
        }
        forcedHunterThisRound = null;
        forcedHunterThisRoundName = null;
        // Queued hunters are ignored in test rounds. Otherwise the queue becomes this round's
        // forced hunter only if that player is a participant, and it is cleared in both cases.
        if (!developmentTest && queuedNextHunter != null) {
            if (players.containsKey(queuedNextHunter)) {
                forcedHunterThisRound = queuedNextHunter;
                forcedHunterThisRoundName = queuedNextHunterName;
                executor.sendSystemMessage(Component.translatable(
                                "message.camocraft.hunter.applied", queuedNextHunterName)
                        .withStyle(ChatFormatting.GOLD));
            } else {
                executor.sendSystemMessage(Component.translatable(
                                "message.camocraft.hunter.unavailable", queuedNextHunterName)
                        .withStyle(ChatFormatting.YELLOW));
            }
            queuedNextHunter = null;
            queuedNextHunterName = null;
        }

        if (roundMode == RoundMode.BLOCK) {
            // ブロックモードの当たり判定に合わせて寸法を更新する。
            for (ServerPlayer p : online) {
                p.refreshDimensions();
            }
        }
        // Teleporting comes before spawnBlockAvatars because each avatar is created at its owner's
        // current position, which is now the map centre.
        teleportParticipantsToMapCenter();
        if (roundMode == RoundMode.BLOCK) {
            spawnBlockAvatars();
        }
        // Sends every participant's starting skin to every client, then each participant's own
        // clone and invisibility counters.
        for (var e : skins.entrySet()) {
            sendToAll(new MechaPayloads.SkinDataS2C(e.getKey(), e.getValue()));
        }
        for (Map.Entry<UUID, PlayerData> entry : players.entrySet()) {
            ServerPlayer participant =
                    server.getPlayerList().getPlayer(entry.getKey());
            if (participant != null) {
                syncCloneState(participant, entry.getValue());
            }
        }

        // Test rounds reset the selection state and go straight to a 3-second countdown.
        if (developmentTest) {
            selectionOrder = List.of();
            selectionDelays = new int[0];
            selectionStep = 0;
            selectionTickTimer = 0;
            highlighted = null;
            highlightedScoreboardEntry = null;
            setPhase(GamePhase.COUNTDOWN, 3 * 20);
            broadcast(Component.literal("Development test started as "
                            + (developmentTestHunter ? "HUNTER." : "HIDER."))
                    .withStyle(developmentTestHunter
                            ? ChatFormatting.RED : ChatFormatting.AQUA));
            return 1;
        }

        // Selection order is a shuffle of the participants. The spotlight steps through it with
        // the delays built below.
        selectionOrder = new ArrayList<>(players.keySet());
        Collections.shuffle(selectionOrder);
        // 段階的に減速する遅延 + ランダムな追加分。
        List<Integer> delays = new ArrayList<>();
        // 18 fast steps of 3 ticks, then a random number of 4-tick steps, then the slowing tail.
        // The final step lands on index (28 + extra) mod n of the shuffled list, and because extra
        // ranges over 0..n-1 any participant can be the final one.
        for (int i = 0; i < 18; i++) {
            delays.add(3);
        }
        int[] tail = {4, 4, 5, 6, 7, 8, 10, 12, 15, 18};
        // With 3 players and extra = 2: 18·3 + 2·4 + 89 (tail sum) = 151 ticks over 30 steps, and
        // the last step highlights index 30 mod 3 = 0.
        var extra = server.overworld().getRandom().nextInt(selectionOrder.size());
        for (int i = 0; i < extra; i++) {
            delays.add(4);
        }
        for (int d : tail) {
            delays.add(d);
        }
        selectionDelays = delays.stream().mapToInt(Integer::intValue).toArray();
        selectionStep = 0;
        selectionTickTimer = 0;
        highlighted = null;
        highlightedScoreboardEntry = null;

        // The phase length starts as the delay total plus 40 for display. tickSelecting sets
        // phaseTicks to 45 once the last step has run.
        setPhase(GamePhase.SELECTING, selectionDelaysTotal() + 40);
        broadcast(Component.literal("Round starting. Selecting the hunter...")
                .withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Sum of all selection delays in ticks; 151 in the three-player example above.
     */
    private int selectionDelaysTotal() {
        int t = 0;
        for (int d : selectionDelays) {
            t += d;
        }
        return t;
    }

    public int stopRound(ServerPlayer executor) {
        // Stopping is refused when nothing runs; otherwise cleanup restores everyone at once,
        // whatever the phase.
        if (phase == GamePhase.IDLE) {
            executor.sendSystemMessage(
                    Component.literal("No round is running.").withStyle(ChatFormatting.RED));
            return 0;
        }
        broadcast(Component.literal("The round was stopped.").withStyle(ChatFormatting.YELLOW));
        cleanup();
        return 1;
    }

    // ---------------------------------------------------------------- ティック

    public void tick() {
        // Protections and avatar following run before the phase logic each tick, so phase code
        // sees players already clamped and avatars already moved.
        if (phase == GamePhase.IDLE) {
            return;
        }
        tickRoundMovementRules();
        tickBlockAvatars();
        switch (phase) {
            case SELECTING -> tickSelecting();
            case COUNTDOWN -> tickCountdown();
            case HIDING -> tickHiding();
            case SEEKING -> tickSeeking();
            case ENDED -> tickEnded();
            default -> {
            }
        }
        // phase may have reached IDLE during the tick switch (the
        // ENDED→cleanup path). Re-check before the twice-a-second sync so
        // we never send a state delta from a session that just
        // terminated.
        if (phase != GamePhase.IDLE && server.getTickCount() % 10 == 0) {
            syncStateToAll(); // カウントダウン/スポットライト区間の更新のための1秒あたり2回のリフレッシュ
            if (phase == GamePhase.SEEKING) {
                syncAmmoToHunters();
            }
        }
    }

    private void tickSelecting() {
        // Post-decrement means a delay of d fires on the (d+1)th tick: with d = 3 the checks see
        // 3, 2, 1, 0 and fire on the fourth.
        if (selectionStep < selectionDelays.length) {
            if (selectionTickTimer-- <= 0) {
                selectionTickTimer = selectionDelays[selectionStep];
                selectionStep++;
                boolean finalSelectionStep = selectionStep >= selectionDelays.length;
                // On the final step a forced hunter is used only if still online and a
                // participant; otherwise the round falls back to the random landing and says so.
                if (finalSelectionStep && forcedHunterThisRound != null
                        && (server.getPlayerList()
                        .getPlayer(forcedHunterThisRound) == null
                        || !players.containsKey(forcedHunterThisRound))) {
                    broadcast(Component.translatable("message.camocraft.hunter.forced_left")
                            .withStyle(ChatFormatting.YELLOW));
                    forcedHunterThisRound = null;
                    forcedHunterThisRoundName = null;
                }
                UUID next = finalSelectionStep && forcedHunterThisRound != null
                        ? forcedHunterThisRound
                        : selectionOrder.get(selectionStep % selectionOrder.size());
                setHighlight(next);
                playToAll(SoundEvents.UI_BUTTON_CLICK.value(), 0.6F, 1.6F);
                if (selectionStep >= selectionDelays.length) {
                    phaseTicks = 45; // スポットライトを保持 + ドラマチックな警告
                }
            }
        } else {
            // The hold counts down from 45. From 40 the highlighted player is confirmed once (the
            // data.hunter check stops repeats), and at 0 the 3-second countdown starts.
            phaseTicks--;
            if (phaseTicks <= 40 && highlighted != null) { // スポットライトを少し見せてからハンターを確定する。
                ServerPlayer hunter = server.getPlayerList().getPlayer(highlighted);
                PlayerData data = players.get(highlighted);
                // If the highlighted player left, stepping starts again from the first delay so
                // someone else can be chosen.
                if (hunter == null || data == null) {
                    selectionStep = 0;
                    return;
                }
                if (!data.hunter) {
                    // The size is taken before hunter is set, so restoreHumanDimensionsSafely can
                    // nudge the player out of blocks when they grow back to human size.
                    EntityDimensions oldDimensions = hunter.getDimensions(hunter.getPose());
                    data.hunter = true;
                    // A hunter must not keep a hider pose or model rotation, so both are cleared
                    // for all clients.
                    if (poses.remove(highlighted) != null) {
                        sendToAll(new MechaPayloads.PoseS2C(highlighted, -1));
                    }
                    clearModelRotation(highlighted);
                    if (roundMode == RoundMode.BLOCK) {
                        // In block mode the selection glow moves from the avatar to the player
                        // before the avatar is discarded.
                        promoteHighlightToHumanHunter(hunter,
                                blockAvatars.get(highlighted));
                        discardBlockAvatar(highlighted);
                        restoreHumanDimensionsSafely(hunter, oldDimensions);
                    } else {
                        restoreHumanDimensionsSafely(hunter, oldDimensions);
                    }
                    broadcast(Component.literal(data.name + " is the HUNTER!")
                            .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
                    playToAll(SoundEvents.ENDER_DRAGON_GROWL, 0.7F, 1.3F);
                    syncStateToAll();
                }
                // Clearing the forced hunter after confirmation keeps cleanup from putting them
                // back in the queue.
                forcedHunterThisRound = null;
                forcedHunterThisRoundName = null;
                if (phaseTicks <= 0) {
                    clearHighlight();
                    setPhase(GamePhase.COUNTDOWN, 3 * 20);
                }
            }
        }
    }

    private void tickCountdown() {
        // Whole seconds left, rounded up with (ticks + 19) / 20. From 60 ticks the pling sounds
        // when this drops to 2 (tick 40) and to 1 (tick 20); at 0 the higher final pling plays
        // instead.
        int before = (phaseTicks + 19) / 20;
        phaseTicks--;
        int after = (phaseTicks + 19) / 20;
        if (after != before && after > 0) {
            playToAll(SoundEvents.NOTE_BLOCK_PLING.value(), 1.0F, 1.2F);
        }
        if (phaseTicks <= 0) {
            playToAll(SoundEvents.NOTE_BLOCK_PLING.value(), 1.0F, 1.8F);
            // Everyone is teleported to the centre again as hiding starts, so hiders all leave
            // from the same point.
            teleportParticipantsToMapCenter();
            setPhase(GamePhase.HIDING, hideTicksTotal);
            broadcast(Component.literal("Hide now! The hunter will be released in "
                            + (hideTicksTotal / 20) + " seconds.")
                    .withStyle(ChatFormatting.AQUA));
        }
    }

    private void tickHiding() {
        // Hunters get zero velocity each hiding tick. The ammo timer and paint gun are handed out
        // only when seeking starts.
        anchorHunters(); // 待機中はハンターを凍らせておく
        phaseTicks--;
        if (phaseTicks <= 0) {
            setPhase(GamePhase.SEEKING, searchTicksTotal);
            seekElapsed = 0;
            for (var e : players.entrySet()) {
                if (e.getValue().hunter) {
                    ServerPlayer hunter = server.getPlayerList().getPlayer(e.getKey());
                    if (hunter != null) {
                        // Ammo is set up before the gun is given, so the client has the count when
                        // the gun appears.
                        initializeHunterAmmo(hunter, e.getValue());
                        givePaintGun(hunter);
                    }
                } else {
                    ServerPlayer hider =
                            server.getPlayerList().getPlayer(e.getKey());
                    if (hider != null) {
                        // Hiders are sent their clone counters as seeking opens, since points and
                        // charges only build up in SEEKING.
                        syncCloneState(hider, e.getValue());
                    }
                }
            }
            broadcast(Component.literal("The HUNTER has been released! Search time: "
                            + (searchTicksTotal / 20) + " seconds.")
                    .withStyle(ChatFormatting.RED));
            playToAll(SoundEvents.RAID_HORN.value(), 1.0F, 1.0F);
            sendPointsToAll(true);
        }
    }

    private void tickSeeking() {
        phaseTicks--;
        // Seeking clocks run before win checks: ammo refills, invisibility expiry, then
        // auto-whistles every 1200 ticks in block mode.
        seekElapsed++;
        tickHunterAmmo();
        tickHiderInvisibility();
        if (roundMode == RoundMode.BLOCK
                && seekElapsed % BLOCK_AUTO_WHISTLE_INTERVAL_TICKS == 0) {
            playBlockModeAutoWhistles();
        }
        // Points for hunters go out at second 1 and then each 600 ticks (30 s); hiders get them
        // every second.
        if (seekElapsed % 20 == 0) { // 1秒ごとに、ハンターから見えているハイダーに1ポイント
            scorePass();
            sendPointsToHiders();
        }
        if (seekElapsed % 600 == 0 || seekElapsed == 20) {
            sendPointsToHunters();
        }
        // Test rounds are exempt, since a hunter test has no hiders at all.
        if (aliveHiderCount() == 0 && !developmentTestRound) {
            endRound(1); // 全員捕まった -> ハンターの勝利
            return;
        }
        if (phaseTicks <= 0) {
            // On time-out the hiders win, except in a hunter test round, which counts as a hunter
            // win.
            endRound(developmentTestRound && developmentTestHunter ? 1 : 2); // 時間切れ
        }
    }

    private void tickHiderInvisibility() {
        // Ends invisibility whose tick has passed by resetting it to 0, sends that player's
        // counters, and sends one state update to all if any hider changed.
        int now = server.getTickCount();
        boolean visibilityChanged = false;
        for (Map.Entry<UUID, PlayerData> entry : players.entrySet()) {
            PlayerData data = entry.getValue();
            if (data.invisibleUntilTick > 0 && data.invisibleUntilTick <= now) {
                data.invisibleUntilTick = 0;
                visibilityChanged = true;
                ServerPlayer player = server.getPlayerList()
                        .getPlayer(entry.getKey());
                if (player != null) {
                    syncCloneState(player, data);
                }
            }
        }
        if (visibilityChanged) {
            syncStateToAll();
        }
    }

    private void tickEnded() {
        // Re-applies the glow each ended tick so it holds on surviving block avatars and block
        // result markers; motion on the markers is zeroed.
        phaseTicks--;
        if (winner == 2) {
            for (var e : players.entrySet()) {
                PlayerData d = e.getValue();
                if (!d.hunter && !d.dead) {
                    BlockAvatarEntity avatar = blockAvatars.get(e.getKey());
                    if (roundMode
                            == RoundMode.BLOCK
                            && avatar != null && !avatar.isRemoved()) {
                        avatar.setGlowingTag(true);
                    }
                }
            }
        }
        if (roundMode == RoundMode.BLOCK) {
            for (var entry : players.entrySet()) {
                BlockAvatarEntity avatar = blockAvatars.get(entry.getKey());
                if (avatar != null && !avatar.isRemoved()) {
                    if (!entry.getValue().hunter && !entry.getValue().dead) {
                        avatar.setGlowingTag(true);
                    }
                }
            }
            for (BlockAvatarEntity marker : blockResultMarkers) {
                if (!marker.isRemoved()) {
                    marker.setGlowingTag(true);
                    marker.setDeltaMovement(Vec3.ZERO);
                }
            }
        }
        // Keeps the classic result mannequins pinned to their stored place and yaw.
        maintainRoundEndMarkers();
        if (phaseTicks <= 0) {
            cleanup();
        }
    }

    private void scorePass() {
        // Online hunters are collected first. Each living hider then gains 1 point per second if
        // at least one hunter can see them, and in a test round with no hunter they gain it
        // regardless.
        List<ServerPlayer> hunters = new ArrayList<>();
        for (var e : players.entrySet()) {
            if (e.getValue().hunter) {
                ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
                if (p != null) {
                    hunters.add(p);
                }
            }
        }
        for (var e : players.entrySet()) {
            PlayerData d = e.getValue();
            if (d.hunter || d.dead) {
                continue;
            }
            ServerPlayer hider = server.getPlayerList().getPlayer(e.getKey());
            if (hider == null) {
                continue;
            }
            if (hunters.isEmpty() && developmentTestRound) {
                addHiderPoints(hider, d, 1);
                continue;
            }
            for (ServerPlayer hunter : hunters) {
                if (isVisibleTo(hunter, hider)) {
                    addHiderPoints(hider, d, 1);
                    break;
                }
            }
        }
    }

    private void addHiderPoints(ServerPlayer hider, PlayerData data, int amount) {
        // Points count only during SEEKING for living hiders. The while loops grant every
        // threshold crossed, so 48 + 5 (whistle) = 53 earns one clone charge and moves the next
        // clone threshold to 100, while 75 for invisibility is not yet reached.
        if (amount <= 0 || data.hunter || data.dead || phase != GamePhase.SEEKING) {
            return;
        }
        data.points += amount;
        while (data.points >= data.nextClonePoints) {
            int milestone = data.nextClonePoints;
            data.nextClonePoints += HIDER_CLONE_INTERVAL_POINTS;
            data.cloneCharges++;
            syncCloneState(hider, data);
            hider.sendSystemMessage(Component.translatable(
                    "message.camocraft.clone.earned", milestone)
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            playPrivateSound(hider, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.9F, 1.45F);
        }
        while (data.points >= data.nextInvisibilityPoints) {
            int milestone = data.nextInvisibilityPoints;
            data.nextInvisibilityPoints += HIDER_INVISIBILITY_INTERVAL_POINTS;
            data.invisibilityCharges++;
            syncCloneState(hider, data);
            hider.sendSystemMessage(Component.translatable(
                    "message.camocraft.invisibility.earned", milestone)
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.BOLD));
            playPrivateSound(hider, SoundEvents.AMETHYST_BLOCK_CHIME, 0.9F, 1.25F);
        }
    }

    private void playPrivateSound(
            ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        // Sent only to this player's connection at their own position, so nobody else hears the
        // reward sound.
        player.connection.send(new ClientboundSoundPacket(Holder.direct(sound),
                SoundSource.PLAYERS, player.getX(), player.getY(), player.getZ(),
                volume, pitch, player.getRandom().nextLong()));
    }

    private CloneSnapshot captureCurrentCloneSnapshot(
            ServerPlayer hider, PlayerData data, int requestedRotationTenths) {
        // Falls back to the skins entry when no current skin is stored. Poses apply only in
        // classic mode.
        byte[] skin = data.currentSkin != null ? data.currentSkin : skins.get(hider.getUUID());
        int poseId = roundMode == RoundMode.CLASSIC
                ? poses.getOrDefault(hider.getUUID(), -1) : -1;
        Integer rotationOverride = modelRotations.get(hider.getUUID());
        BlockAvatarEntity avatar = blockAvatars.get(hider.getUUID());
        // The fallback yaw comes from a live block avatar if there is one, otherwise the body yaw,
        // turned into tenths in 0..3599; a yaw of -90 gives floorMod(-900, 3600) = 2700.
        float visibleYaw = avatar != null && !avatar.isRemoved()
                ? avatar.getYRot() : hider.yBodyRot;
        int fallbackRotation = rotationOverride != null
                ? rotationOverride : Math.floorMod(Math.round(visibleYaw * 10.0F), 3600);
        // The client's requested rotation is used only in classic mode and only when in range;
        // block clones take the stored or visible yaw.
        int rotationTenths = roundMode == RoundMode.CLASSIC
                && requestedRotationTenths >= 0 && requestedRotationTenths < 3600
                ? requestedRotationTenths : fallbackRotation;
        return new CloneSnapshot(skin == null ? null : skin.clone(), poseId, rotationTenths,
                hider.getProfile());
    }

    public void handlePlaceClone(ServerPlayer hider, int visualRotationTenths) {
        PlayerData data = players.get(hider.getUUID());
        // A rejected request still resyncs the client's counters, so its display matches the
        // server again.
        boolean allowed = phase == GamePhase.SEEKING
                && data != null
                && !data.hunter
                && !data.dead
                && !data.freecam
                && hider.isAlive()
                && !hider.isSpectator();
        if (!allowed || data.cloneCharges <= 0) {
            if (data != null) {
                syncCloneState(hider, data);
            }
            return;
        }

        CloneSnapshot snapshot =
                captureCurrentCloneSnapshot(hider, data, visualRotationTenths);
        Entity clone = roundMode == RoundMode.BLOCK
                ? spawnBlockClone(hider, snapshot) : spawnClassicClone(hider, snapshot);
        if (clone == null) {
            hider.sendSystemMessage(Component.translatable("message.camocraft.clone.place_failed")
                    .withStyle(ChatFormatting.RED));
            syncCloneState(hider, data);
            return;
        }
        // The charge is spent only after the entity was added to the level, so a failed spawn
        // costs nothing.
        data.cloneCharges--;
        // The clone's chunk is held loaded until the clone is destroyed, so it stays in place and
        // can be hit while nobody is near.
        CloneChunkTicket chunkTicket = retainCloneChunk(clone);
        clones.put(clone.getUUID(), new CloneInstance(hider.getUUID(), clone, chunkTicket));
        registerCloneAppearance(clone, snapshot);
        syncCloneState(hider, data);
        hider.sendOverlayMessage(Component.translatable("message.camocraft.clone.placed",
                        data.cloneCharges)
                .withStyle(ChatFormatting.GRAY));
    }

    public void handleUseInvisibility(ServerPlayer hider) {
        PlayerData data = players.get(hider.getUUID());
        int now = server.getTickCount();
        boolean allowed = phase == GamePhase.SEEKING
                && data != null
                && !data.hunter
                && !data.dead
                && !data.freecam
                && hider.isAlive()
                && !hider.isSpectator();
        // Invisibility cannot be stacked while it is active; the request is answered with the
        // current counters.
        if (!allowed
                || data.invisibilityCharges <= 0
                || data.invisibleUntilTick > now) {
            if (data != null) {
                syncCloneState(hider, data);
            }
            return;
        }

        data.invisibilityCharges--;
        data.invisibleUntilTick = now + HIDER_INVISIBILITY_DURATION_TICKS;
        syncCloneState(hider, data);
        // The full state goes to all clients because the invisible-hider list is part of
        // buildState.
        syncStateToAll();
        hider.sendOverlayMessage(Component.translatable("message.camocraft.invisibility.activated")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.BOLD));
        playPrivateSound(hider, SoundEvents.ILLUSIONER_MIRROR_MOVE, 0.65F, 1.35F);
    }

    public void handleFreecamState(ServerPlayer hider, boolean active) {
        PlayerData data = players.get(hider.getUUID());
        if (data == null) {
            return;
        }
        // Freecam counts only for a living hider in SEEKING. It is reset to false as soon as any
        // of those conditions fails when the client reports again.
        data.freecam = active && phase == GamePhase.SEEKING
                && !data.hunter && !data.dead && hider.isAlive();
    }

    private Entity spawnClassicClone(ServerPlayer owner, CloneSnapshot snapshot) {
        ServerLevel level = owner.level();
        CloneMannequin clone = new CloneMannequin(level, snapshot.poseId());
        if (snapshot.profile() != null) {
            clone.useProfile(snapshot.profile());
        }
        // Tenths become degrees, so 2700 gives 270.0, and that yaw goes on the body, head and
        // entity. The decoy is also invulnerable, silent and nameless.
        float yaw = snapshot.rotationTenths() / 10.0F;
        clone.setPos(owner.position());
        clone.setYRot(yaw);
        clone.setYBodyRot(yaw);
        clone.setYHeadRot(yaw);
        clone.setPose(Pose.STANDING);
        clone.setDeltaMovement(Vec3.ZERO);
        clone.setNoGravity(true);
        clone.setInvulnerable(true);
        clone.setSilent(true);
        clone.setCustomNameVisible(false);
        return level.addFreshEntity(clone) ? clone : null;
    }

    private Entity spawnBlockClone(ServerPlayer owner, CloneSnapshot snapshot) {
        // A block clone is placed where the live avatar sits, falling back to the player.
        ServerLevel level = owner.level();
        BlockAvatarEntity liveAvatar = blockAvatars.get(owner.getUUID());
        Vec3 position = liveAvatar != null && !liveAvatar.isRemoved()
                ? liveAvatar.position() : owner.position();
        BlockAvatarEntity clone = new BlockAvatarEntity(CamoCraft.BLOCK_AVATAR, level);
        // The clone owns itself, so avatar ownership checks in hit handling do not point it at the
        // hider; clones are caught by onCloneHit first.
        clone.setOwnerUuid(clone.getUUID());
        clone.setAvatarState(BlockAvatarEntity.STATE_CLONE);
        clone.setTargetable(true);
        clone.setPos(position);
        clone.setYRot(snapshot.rotationTenths() / 10.0F);
        clone.setXRot(0.0F);
        clone.setSilent(true);
        return level.addFreshEntity(clone) ? clone : null;
    }

    private void registerCloneAppearance(Entity clone, CloneSnapshot snapshot) {
        // Clones join a team that hides name tags and turns off collision. Their skin, pose and
        // rotation are stored under the clone's UUID so onPlayerJoin can replay them.
        PlayerTeam team = getOrCreateTeam(TEAM_CLONE, ChatFormatting.DARK_GRAY);
        team.setNameTagVisibility(Team.Visibility.NEVER);
        team.setCollisionRule(Team.CollisionRule.NEVER);
        server.getScoreboard().addPlayerToTeam(clone.getScoreboardName(), team);

        UUID cloneId = clone.getUUID();
        if (snapshot.skin() != null) {
            byte[] skin = snapshot.skin().clone();
            skins.put(cloneId, skin);
            sendToAll(new MechaPayloads.SkinDataS2C(cloneId, skin));
        }
        if (snapshot.poseId() >= 0) {
            poses.put(cloneId, snapshot.poseId());
            sendToAll(new MechaPayloads.PoseS2C(cloneId, snapshot.poseId()));
        }
        modelRotations.put(cloneId, snapshot.rotationTenths());
        sendToAll(new MechaPayloads.ModelRotationS2C(
                cloneId, snapshot.rotationTenths()));
    }

    private void syncCloneState(ServerPlayer player, PlayerData data) {
        // The invisibility time left is sent as ticks from now, clamped at 0.
        ServerPlayNetworking.send(player, new MechaPayloads.CloneStateS2C(
                data.cloneCharges, data.nextClonePoints,
                data.invisibilityCharges, data.nextInvisibilityPoints,
                Math.max(0, data.invisibleUntilTick - server.getTickCount())));
    }

    public boolean onCloneHit(ServerPlayer hunter, Entity hitEntity) {
        // The stored entity must be the same object that was hit, not just share its UUID.
        CloneInstance clone = hitEntity == null ? null : clones.get(hitEntity.getUUID());
        PlayerData hunterData = players.get(hunter.getUUID());
        if (phase != GamePhase.SEEKING
                || clone == null
                || clone.entity() != hitEntity
                || hunterData == null
                || !hunterData.hunter
                || !hunter.isAlive()) {
            return false;
        }
        destroyClone(hitEntity.getUUID(), true);
        return true;
    }

    private void destroyClone(UUID cloneId, boolean foundByHunter) {
        // Removing from the map first makes repeat calls for the same clone return at once.
        CloneInstance clone = clones.remove(cloneId);
        if (clone == null) {
            return;
        }
        Entity entity = clone.entity();
        releaseCloneChunk(clone.chunkTicket());
        // Effects and the owner's message come only when a hunter found the clone; silent clears
        // skip them.
        if (foundByHunter && entity.level() instanceof ServerLevel level) {
            Vec3 center = entity.getBoundingBox().getCenter();
            level.sendParticles(ParticleTypes.POOF,
                    center.x, center.y, center.z, 35, 0.45D, 0.65D, 0.45D, 0.05D);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    center.x, center.y, center.z, 24, 0.4D, 0.55D, 0.4D, 0.12D);
            level.playSound(null, center.x, center.y, center.z,
                    SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.0F, 1.25F);
            ServerPlayer owner = server.getPlayerList().getPlayer(clone.ownerUuid());
            if (owner != null) {
                owner.sendSystemMessage(Component.translatable("message.camocraft.clone.found")
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
            }
        }
        // The team entry is dropped and the entity discarded before the clients are told to forget
        // its appearance.
        PlayerTeam team = server.getScoreboard().getPlayerTeam(TEAM_CLONE);
        if (team != null) {
            server.getScoreboard().removePlayerFromTeam(entity.getScoreboardName(), team);
        }
        entity.discard();
        clearCloneAppearance(cloneId);
    }

    private void clearCloneAppearance(UUID cloneId) {
        // An empty skin array and -1 for pose and rotation are how clients are told to drop an
        // entity's entry.
        skins.remove(cloneId);
        poses.remove(cloneId);
        modelRotations.remove(cloneId);
        sendToAll(new MechaPayloads.SkinDataS2C(cloneId, new byte[0]));
        sendToAll(new MechaPayloads.PoseS2C(cloneId, -1));
        sendToAll(new MechaPayloads.ModelRotationS2C(cloneId, -1));
    }

    private void clearClonesForOwner(UUID ownerUuid, boolean particles) {
        // Ids are collected first because destroyClone removes from clones, and removing inside
        // the entry iteration would break it.
        List<UUID> owned = new ArrayList<>();
        for (Map.Entry<UUID, CloneInstance> entry : clones.entrySet()) {
            if (entry.getValue().ownerUuid().equals(ownerUuid)) {
                owned.add(entry.getKey());
            }
        }
        for (UUID cloneId : owned) {
            destroyClone(cloneId, particles);
        }
    }

    private void clearClones(boolean particles) {
        // Iterates over a copy of the keys for the same reason. Afterwards the clone team is
        // removed and all charges and timers are zeroed, with counters sent only to players whose
        // values changed.
        for (UUID cloneId : new ArrayList<>(clones.keySet())) {
            destroyClone(cloneId, particles);
        }
        PlayerTeam team = server.getScoreboard().getPlayerTeam(TEAM_CLONE);
        if (team != null) {
            server.getScoreboard().removePlayerTeam(team);
        }
        for (Map.Entry<UUID, PlayerData> entry : players.entrySet()) {
            PlayerData data = entry.getValue();
            if (data.cloneCharges != 0
                    || data.invisibilityCharges != 0
                    || data.invisibleUntilTick != 0) {
                data.cloneCharges = 0;
                data.invisibilityCharges = 0;
                data.invisibleUntilTick = 0;
                ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                if (player != null) {
                    syncCloneState(player, data);
                }
            }
        }
    }

    private CloneChunkTicket retainCloneChunk(Entity clone) {
        // The ticket has radius 2 around the clone's chunk. It is added to the chunk source only
        // on the first reference for that level and chunk.
        ServerLevel level = (ServerLevel) clone.level();
        CloneChunkTicket ticket = new CloneChunkTicket(level, clone.chunkPosition());
        int references = cloneChunkTickets.getOrDefault(ticket, 0);
        if (references == 0) {
            level.getChunkSource().addTicketWithRadius(
                    CamoCraft.CLONE_CHUNK_TICKET, ticket.chunkPos(), 2);
        }
        cloneChunkTickets.put(ticket, references + 1);
        return ticket;
    }

    private void releaseCloneChunk(CloneChunkTicket ticket) {
        if (ticket == null) {
            return;
        }
        int references = cloneChunkTickets.getOrDefault(ticket, 0);
        // A count of 1, or a ticket that was never counted, removes both the map entry and the
        // chunk-source ticket; a higher count just goes down by one.
        if (references <= 1) {
            cloneChunkTickets.remove(ticket);
            ticket.level().getChunkSource().removeTicketWithRadius(
                    CamoCraft.CLONE_CHUNK_TICKET, ticket.chunkPos(), 2);
        } else {
            cloneChunkTickets.put(ticket, references - 1);
        }
    }

    private void retainPresentationChunk(Entity entity) {
        // computeIfAbsent takes at most one reference per entity, however often it is called.
        presentationChunkTickets.computeIfAbsent(
                entity.getUUID(), uuid -> retainCloneChunk(entity));
    }

    private void releasePresentationChunk(UUID entityId) {
        CloneChunkTicket ticket = presentationChunkTickets.remove(entityId);
        releaseCloneChunk(ticket);
    }

    private void clearOrphanedChunkTickets() {
        // Each key added its chunk-source ticket once, so a single removal per key balances it
        // whatever the count.
        for (CloneChunkTicket ticket : new ArrayList<>(cloneChunkTickets.keySet())) {
            ticket.level().getChunkSource().removeTicketWithRadius(
                    CamoCraft.CLONE_CHUNK_TICKET, ticket.chunkPos(), 2);
        }
        cloneChunkTickets.clear();
        presentationChunkTickets.clear();
    }

    private boolean isVisibleTo(ServerPlayer hunter, ServerPlayer hider) {
        PlayerData hiderData = players.get(hider.getUUID());
        // An invisible hider cannot be seen. In block mode the avatar is the target, not the
        // player.
        if (hiderData != null
                && hiderData.invisibleUntilTick > server.getTickCount()) {
            return false;
        }
        BlockAvatarEntity avatar = blockAvatars.get(hider.getUUID());
        Entity visibleTarget =
                roundMode == RoundMode.BLOCK && avatar != null && !avatar.isRemoved()
                ? avatar : hider;
        if (visibleTarget.level() != hunter.level()) {
            return false;
        }
        Vec3 eye = hunter.getEyePosition();

        // 目の位置から境界ボックス上の最も近い点までの距離を測定する。
        AABB bounds = visibleTarget.getBoundingBox();
        Vec3 closest = new Vec3(
                Math.max(bounds.minX, Math.min(eye.x, bounds.maxX)),
                Math.max(bounds.minY, Math.min(eye.y, bounds.maxY)),
                Math.max(bounds.minZ, Math.min(eye.z, bounds.maxZ)));
        // Distance is measured to the nearest point of the box, so a large target can count as in
        // range even when its centre is past 32 blocks.
        if (eye.distanceToSqr(closest) > 32.0D * 32.0D) { // 32 ブロックより遠ければ見えない
            return false;
        }

        // 境界ボックスを少し内側に縮め、中心・各面の中心・各角へ視線を送る。
        // 1 本でも遮られずに届けば見えているとみなす。
        final double inset = 0.03D;
        // The inset is 0.03 or 10% of that axis, whichever is smaller. A 1-block box uses 0.03, a
        // 0.2-wide box 0.02, so sample points stay inside even thin boxes.
        double insetX = Math.min(inset, bounds.getXsize() * 0.1D);
        double insetY = Math.min(inset, bounds.getYsize() * 0.1D);
        double insetZ = Math.min(inset, bounds.getZsize() * 0.1D);
        double minX = bounds.minX + insetX;
        double maxX = bounds.maxX - insetX;
        double minY = bounds.minY + insetY;
        double maxY = bounds.maxY - insetY;
        double minZ = bounds.minZ + insetZ;
        double maxZ = bounds.maxZ - insetZ;
        double midX = (minX + maxX) * 0.5D;
        double midY = (minY + maxY) * 0.5D;
        double midZ = (minZ + maxZ) * 0.5D;
        // Samples are the centre, the six face centres and the eight corners: 15 rays, and one
        // clear ray is enough.
        List<Vec3> samples = List.of(
                new Vec3(midX, midY, midZ),
                new Vec3(minX, midY, midZ),
                new Vec3(maxX, midY, midZ),
                new Vec3(midX, minY, midZ),
                new Vec3(midX, maxY, midZ),
                new Vec3(midX, midY, minZ),
                new Vec3(midX, midY, maxZ),
                new Vec3(minX, minY, minZ),
                new Vec3(minX, minY, maxZ),
                new Vec3(minX, maxY, minZ),
                new Vec3(minX, maxY, maxZ),
                new Vec3(maxX, minY, minZ),
                new Vec3(maxX, minY, maxZ),
                new Vec3(maxX, maxY, minZ),
                new Vec3(maxX, maxY, maxZ));
        for (Vec3 sample : samples) {
            if (hasClearSightLine(hunter, eye, sample)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasClearSightLine(ServerPlayer hunter, Vec3 start, Vec3 end) {
        BlockHitResult hit =
                hunter.level()
                        .clip(new ClipContext(start, end,
                                ClipContext.Block.COLLIDER,
                                ClipContext.Fluid.NONE, hunter));
        // A hit counts as clear when it lies at or past the end point (within 1e-5), so a block
        // whose surface holds the sample point does not block the ray.
        return hit.getType() == HitResult.Type.MISS
                || start.distanceToSqr(hit.getLocation()) + 1.0E-5D
                >= start.distanceToSqr(end);
    }

    // ---------------------------------------------------------------- キャプチャ

    /** 捕獲したハンターがいない場合（死亡時など）のキャプチャ。
     * プレイヤーの現在位置・ディメンション・向きで捕獲する。 */
    public void captureWithoutHunter(ServerPlayer target) {
        captureHider(target, target.position(), target.level().dimension(),
                target.getYRot(), null);
    }

    private void captureHider(ServerPlayer target, Vec3 capturePosition,
                              ResourceKey<Level> captureDimension, float captureYaw,
                              ServerPlayer capturingHunter) {
        // Captures happen only in HIDING or SEEKING and only for living hiders, so a second hit on
        // the same player does nothing.
        if (phase != GamePhase.SEEKING && phase != GamePhase.HIDING) {
            return;
        }
        PlayerData d = players.get(target.getUUID());
        if (d == null || d.hunter || d.dead) {
            return;
        }
        // ハンターになって見た目が変わる前に、捕獲時の位置・向き・スキン・ポーズを記録する。
        d.capturePosition = capturePosition;
        // A stored model rotation wins over the given yaw, converted from tenths: 2700 gives
        // 270.0.
        d.captureDimension = captureDimension;
        Integer rotationOverride = modelRotations.get(target.getUUID());
        d.captureYaw = rotationOverride == null ? captureYaw : rotationOverride / 10.0F;
        d.captureProfile = target.getProfile();
        byte[] paintedSkin = skins.get(target.getUUID());
        d.captureSkin = paintedSkin == null ? null : paintedSkin.clone();
        d.capturePoseId = poses.getOrDefault(target.getUUID(), -1);
        // Grid alignment is read before unfreezePlayer clears the frozen state and before the
        // avatar is discarded.
        BlockAvatarEntity capturedAvatar = blockAvatars.get(target.getUUID());
        d.captureGridAligned = roundMode == RoundMode.BLOCK
                && capturedAvatar != null
                && capturedAvatar.getAvatarState() == BlockAvatarEntity.STATE_FROZEN;
        clearModelRotation(target.getUUID());
        unfreezePlayer(target, d);
        // The size is taken after unfreezing but before the role changes, so it is the hider's
        // size for the later nudge.
        EntityDimensions oldDimensions = target.getDimensions(target.getPose());

        // Setting both dead and hunter marks a converted hider. Its charges, timers and clones are
        // dropped, silently.
        d.dead = true;
        d.hunter = true;
        d.cloneCharges = 0;
        d.invisibilityCharges = 0;
        d.invisibleUntilTick = 0;
        syncCloneState(target, d);
        clearClonesForOwner(target.getUUID(), false);
        if (poses.remove(target.getUUID()) != null) {
            sendToAll(new MechaPayloads.PoseS2C(target.getUUID(), -1));
        }
        if (roundMode == RoundMode.BLOCK) {
            // In block mode the avatar goes away and the player switches to the plain grey human
            // skin.
            discardBlockAvatar(target.getUUID());
            byte[] humanSkin =
                    MechaSkins.compress(MechaSkins.createGreySkin());
            d.currentSkin = humanSkin.clone();
            skins.put(target.getUUID(), humanSkin);
            sendToAll(new MechaPayloads.SkinDataS2C(
                    target.getUUID(), humanSkin));
        }

        broadcast(Component.literal(d.name + " was found and is now a HUNTER!")
                .withStyle(ChatFormatting.RED));
        playToAll(SoundEvents.ANVIL_LAND, 0.8F, 1.5F);

        // The new hunter returns to the centre, regains human size, and gets fresh ammo and a gun.
        teleportPlayerToMapCenter(target);
        restoreHumanDimensionsSafely(target, oldDimensions);
        initializeHunterAmmo(target, d);
        givePaintGun(target);
        // The kill bonus goes only to a real capturing hunter who is not the target; death
        // captures pass null.
        if (capturingHunter != null && capturingHunter != target) {
            grantHunterAmmo(capturingHunter, HUNTER_KILL_AMMO);
        }
        syncStateToAll();
        sendPointsToAll(true);
        // The last capture ends the round at once as a hunter win.
        if (aliveHiderCount() == 0) {
            endRound(1); // ハンターの勝利
        }
    }

    public void handleWhistle(ServerPlayer player) {
        // Only living, non-spectating hiders may whistle, not in freecam, and only during SEEKING.
        if (phase != GamePhase.SEEKING || !player.isAlive() || player.isSpectator()) {
            return;
        }
        PlayerData data = players.get(player.getUUID());
        if (data == null || data.hunter || data.dead || data.freecam) {
            return;
        }

        int now = server.getTickCount();
        if (now < data.nextWhistleTick) {
            return;
        }

        // Cooldown of 100 ticks from now. Each whistle gives 5 points and plays to the whistler as
        // well.
        data.nextWhistleTick = now + WHISTLE_COOLDOWN_TICKS;
        addHiderPoints(player, data, 5);
        playFollowingWhistle(player, true);
        sendPointsToHiders();
    }

    private void playBlockModeAutoWhistles() {
        // Auto-whistles skip the hider's own client and reach only other listeners in range.
        for (Map.Entry<UUID, PlayerData> entry : players.entrySet()) {
            PlayerData data = entry.getValue();
            if (data.hunter || data.dead) {
                continue;
            }
            ServerPlayer hider = server.getPlayerList().getPlayer(entry.getKey());
            if (hider != null && hider.isAlive() && !hider.isSpectator()) {
                playFollowingWhistle(hider, false);
            }
        }
    }

    private void playFollowingWhistle(ServerPlayer hider, boolean includeOwner) {
        // The packet is tied to the entity, so the sound follows the hider. Listeners must be in
        // the same level and within 32 blocks.
        ClientboundSoundEntityPacket packet = new ClientboundSoundEntityPacket(
                Holder.direct(CamoCraft.WHISTLE_SOUND), SoundSource.PLAYERS,
                hider, 2.0F, 1.0F, hider.getRandom().nextLong());
        double audibleDistanceSquared = 32.0D * 32.0D;
        for (ServerPlayer listener : server.getPlayerList().getPlayers()) {
            if (listener.level() != hider.level()) {
                continue;
            }
            if (!includeOwner && listener.getUUID().equals(hider.getUUID())) {
                continue;
            }
            if (listener.distanceToSqr(hider) > audibleDistanceSquared) {
                continue;
            }
            listener.connection.send(packet);
        }
    }

    public void handleToggleHunterCrawl(ServerPlayer player, boolean crawling) {
        PlayerData data = players.get(player.getUUID());
        // Outside SEEKING, or when the player is not a living hunter, the client is told crawl is
        // off.
        if (phase != GamePhase.SEEKING || data == null || !data.hunter || !player.isAlive()) {
            ServerPlayNetworking.send(player,
                    new MechaPayloads.HunterCrawlS2C(player.getUUID(), false));
            return;
        }

        int tick = server.getTickCount();
        // Toggles come no faster than once per 4 ticks; early requests get the current state back.
        if (tick < data.nextCrawlToggleTick) {
            ServerPlayNetworking.send(player,
                    new MechaPayloads.HunterCrawlS2C(player.getUUID(), data.hunterCrawling));
            return;
        }

        data.nextCrawlToggleTick = tick + 4;
        data.hunterCrawling = crawling;
        // Sprinting is stopped and the swimming pose set for crawling. All clients hear of the new
        // state.
        player.setSprinting(false);
        if (data.hunterCrawling) {
            player.setPose(Pose.SWIMMING);
        }
        sendToAll(new MechaPayloads.HunterCrawlS2C(
                player.getUUID(), data.hunterCrawling));
    }

    /** ハンターのペイント弾がハイダーに命中したときのキャプチャ。 */
    public void onPaintballHit(ServerPlayer shooter, ServerPlayer target) {
        // Only a hunter's shot during SEEKING captures, at the target's current place and yaw.
        PlayerData shooterData = players.get(shooter.getUUID());
        if (phase != GamePhase.SEEKING || shooterData == null || !shooterData.hunter) {
            return;
        }
        captureHider(target, target.position(), target.level().dimension(),
                target.getYRot(), shooter);
    }

    public void onBlockAvatarHit(ServerPlayer shooter, BlockAvatarEntity avatar) {
        // Block clones are checked first, so a hit on a clone never reaches the capture path.
        if (onCloneHit(shooter, avatar)) {
            return;
        }
        if (roundMode != RoundMode.BLOCK
                || phase != GamePhase.SEEKING || !avatar.isTargetable()) {
            return;
        }
        PlayerData shooterData = players.get(shooter.getUUID());
        if (shooterData == null || !shooterData.hunter) {
            return;
        }
        UUID ownerId = avatar.getOwnerUuid();
        PlayerData targetData = players.get(ownerId);
        ServerPlayer target =
                server.getPlayerList().getPlayer(ownerId);
        // The avatar must still be the one registered for its owner, so a stale or replaced avatar
        // cannot capture anyone.
        if (target == null || targetData == null || targetData.hunter || targetData.dead
                || blockAvatars.get(ownerId) != avatar) {
            return;
        }
        // A frozen block keeps its snapped avatar yaw; a moving one uses the player's body yaw.
        float captureYaw = avatar.getAvatarState() == BlockAvatarEntity.STATE_FROZEN
                ? avatar.getYRot() : target.yBodyRot;
        captureHider(target, avatar.position(), avatar.level().dimension(),
                captureYaw, shooter);
    }

    public static boolean tryPaintGunMeleeHit(Player attacker, Entity attackedEntity) {
        // Static entry for melee hooks: resolves the manager from the attacker's server, and
        // non-server players never count as hits.
        if (attacker instanceof ServerPlayer hunter && hunter.level().getServer() != null) {
            return get(hunter.level().getServer()).tryPaintGunMeleeHit(hunter, attackedEntity);
        }
        return false;
    }

    private boolean tryPaintGunMeleeHit(ServerPlayer hunter, Entity attackedEntity) {
        PlayerData hunterData = players.get(hunter.getUUID());
        if (phase != GamePhase.SEEKING
                || hunterData == null
                || !hunterData.hunter
                || !hunter.isAlive()
                || !isPaintGun(hunter.getMainHandItem())
                || attackedEntity == null
                || attackedEntity.level() != hunter.level()) {
            return false;
        }

        int now = server.getTickCount();
        if (now < hunterData.nextPaintGunMeleeTick) {
            return false;
        }

        // The 200-tick cooldown starts once the hunter passes the gun and phase checks, even if
        // the target is then rejected.
        hunterData.nextPaintGunMeleeTick = now + PAINT_GUN_MELEE_COOLDOWN_TICKS;
        CloneInstance clone = clones.get(attackedEntity.getUUID());
        // Clone melee needs a target within 5 blocks (squared 25) and a clear line to its box.
        if (clone != null && clone.entity() == attackedEntity) {
            if (attackedEntity == hunter
                    || hunter.distanceToSqr(attackedEntity) > 5.0D * 5.0D
                    || !hasClearMeleeLine(hunter, attackedEntity)) {
                return false;
            }
            destroyClone(attackedEntity.getUUID(), true);
            return true;
        }

        BlockAvatarEntity targetAvatar = null;
        ServerPlayer target;
        if (attackedEntity instanceof BlockAvatarEntity avatar) {
            // An avatar must be the registered, targetable one for its owner. Attacking the player
            // itself in block mode is redirected to their targetable avatar.
            if (roundMode != RoundMode.BLOCK
                    || !avatar.isTargetable()
                    || blockAvatars.get(avatar.getOwnerUuid()) != avatar) {
                return false;
            }
            target = server.getPlayerList().getPlayer(avatar.getOwnerUuid());
            targetAvatar = avatar;
        } else if (attackedEntity instanceof ServerPlayer attackedPlayer) {
            target = attackedPlayer;
            if (roundMode == RoundMode.BLOCK) {
                BlockAvatarEntity attackedAvatar =
                        blockAvatars.get(attackedPlayer.getUUID());
                if (attackedAvatar == null
                        || attackedAvatar.isRemoved()
                        || !attackedAvatar.isTargetable()) {
                    return false;
                }
                targetAvatar = attackedAvatar;
            }
        } else {
            return false;
        }

        PlayerData targetData = target == null ? null : players.get(target.getUUID());
        Entity visibleTarget = targetAvatar == null ? target : targetAvatar;
        // The hidden target must be a living hider other than the hunter, within 5 blocks of what
        // is visible, with no block in between.
        if (target == null
                || targetData == null
                || targetData.hunter
                || targetData.dead
                || !target.isAlive()
                || visibleTarget == hunter
                || hunter.distanceToSqr(visibleTarget) > 5.0D * 5.0D
                || !hasClearMeleeLine(hunter, visibleTarget)) {
            return false;
        }

        // Avatar captures use the avatar's place and yaw, so the found marker appears where the
        // block was seen.
        if (targetAvatar != null) {
            float captureYaw = targetAvatar.getAvatarState() == BlockAvatarEntity.STATE_FROZEN
                    ? targetAvatar.getYRot() : target.yBodyRot;
            captureHider(target, targetAvatar.position(), targetAvatar.level().dimension(),
                    captureYaw, hunter);
        } else {
            captureHider(target, target.position(), target.level().dimension(),
                    target.getYRot(), hunter);
        }
        return true;
    }

    private static boolean hasClearMeleeLine(ServerPlayer hunter, Entity target) {
        // Casts from the hunter's eye to the nearest point of the target box, with the same
        // tolerance as hasClearSightLine.
        Vec3 start = hunter.getEyePosition();
        AABB bounds = target.getBoundingBox();
        Vec3 end = new Vec3(
                Math.max(bounds.minX, Math.min(start.x, bounds.maxX)),
                Math.max(bounds.minY, Math.min(start.y, bounds.maxY)),
                Math.max(bounds.minZ, Math.min(start.z, bounds.maxZ)));
        BlockHitResult hit = hunter.level().clip(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, hunter));
        return hit.getType() == HitResult.Type.MISS
                || start.distanceToSqr(hit.getLocation()) + 1.0E-5D
                >= start.distanceToSqr(end);
    }

    public void onPlayerDeath(ServerPlayer player) {
        // Dying while hidden during HIDING or SEEKING counts as being found, with no hunter
        // credited.
        if (phase == GamePhase.SEEKING || phase == GamePhase.HIDING) {
            PlayerData d = players.get(player.getUUID());
            if (d != null && !d.hunter && !d.dead) {
                captureWithoutHunter(player);
            }
        }
    }

    // リスポーンしたプレイヤーは新しいエンティティになるため、ゲームモードと保護を再適用し、
    // マップ中心（凍結中のブロックハイダーは凍結位置）に戻す。
    public void onPlayerRespawn(ServerPlayer oldPlayer, ServerPlayer newPlayer) {
        // Late joiners stay spectators. Participants get spectator mode if ENDED, otherwise
        // adventure, and protections come back.
        if (phase == GamePhase.IDLE) {
            return;
        }
        if (lateJoiners.containsKey(newPlayer.getUUID())) {
            newPlayer.setGameMode(GameType.SPECTATOR);
            return;
        }
        PlayerData data = players.get(newPlayer.getUUID());
        if (data == null) {
            return;
        }
        newPlayer.setGameMode(
                phase == GamePhase.ENDED ? GameType.SPECTATOR : GameType.ADVENTURE);
        applyRoundProtection(newPlayer, data);
        // Any gun is removed, then given back only to a seeking hunter, so a respawned hider never
        // carries one.
        removePaintGunsFromPlayer(newPlayer);
        BlockAvatarEntity avatar = blockAvatars.get(newPlayer.getUUID());
        // A frozen block hider is pinned back at the frozen spot; others return to the centre
        // unless the round is over.
        if (roundMode == RoundMode.BLOCK
                && data.frozen
                && avatar != null && !avatar.isRemoved()) {
            pinFrozenPlayer(newPlayer, avatar, data);
            newPlayer.refreshDimensions();
        } else if (phase != GamePhase.ENDED) {
            teleportPlayerToMapCenter(newPlayer);
            newPlayer.refreshDimensions();
        }
        // Crawl is reset after respawn and all clients are told.
        if (data.hunterCrawling) {
            data.hunterCrawling = false;
            sendToAll(new MechaPayloads.HunterCrawlS2C(newPlayer.getUUID(), false));
        }
        if (phase == GamePhase.SEEKING && data.hunter) {
            givePaintGun(newPlayer);
            syncAmmo(newPlayer, data);
        } else if (!data.hunter) {
            syncCloneState(newPlayer, data);
        }
        syncStateToAll();
        sendPointsToAll(true);
    }

    public void onPlayerDisconnect(ServerPlayer player) {
        // Late joiners are given back their saved state and leave no other traces.
        LateJoinState lateJoinState = lateJoiners.remove(player.getUUID());
        if (lateJoinState != null) {
            restoreLateJoiner(player, lateJoinState);
            return;
        }

        if (phase == GamePhase.IDLE) {
            return;
        }
        if (player.getUUID().equals(highlighted)) {
            clearHighlight();
        }
        // A departing participant loses their gun, clones, reach locks, freeze and spectator
        // state, and clients forget their appearance.
        if (players.containsKey(player.getUUID())) {
            removePaintGunsFromPlayer(player);
            clearClonesForOwner(player.getUUID(), false);
            PlayerData playerData = players.get(player.getUUID());
            if (playerData != null) {
                removeRoundProtection(player);
                unfreezePlayer(player, playerData);
                restoreRoundEndGameMode(player, playerData);
            }
            discardBlockAvatar(player.getUUID());
            skins.remove(player.getUUID());
            poses.remove(player.getUUID());
            modelRotations.remove(player.getUUID());
            sendToAll(
                    new MechaPayloads.SkinDataS2C(player.getUUID(), new byte[0]));
            sendToAll(new MechaPayloads.PoseS2C(player.getUUID(), -1));
            sendToAll(
                    new MechaPayloads.ModelRotationS2C(player.getUUID(), -1));
            if (playerData != null && playerData.hunterCrawling) {
                sendToAll(new MechaPayloads.HunterCrawlS2C(
                        player.getUUID(), false));
            }
        }
        PlayerData d = players.remove(player.getUUID());
        if (d == null) {
            return;
        }
        // The forced hunter leaving during selection, with two or more left, is announced and
        // dropped.
        boolean forcedHunterLeft =
                player.getUUID().equals(forcedHunterThisRound);
        if (forcedHunterLeft
                && phase == GamePhase.SELECTING
                && players.size() >= 2) {
            broadcast(Component.translatable("message.camocraft.hunter.forced_left")
                    .withStyle(ChatFormatting.YELLOW));
            forcedHunterThisRound = null;
            forcedHunterThisRoundName = null;
        }
        // Whether anyone is already a hunter decides between a reshuffle, stopping, and carrying
        // on.
        boolean anyHunter = players.values().stream().anyMatch(p -> p.hunter);
        // A leave during selection, before the hunter is confirmed, reshuffles the remaining
        // players and restarts the stepping with the existing delays. Once the hunter is
        // confirmed, the hold goes on to the countdown.
        if (phase == GamePhase.SELECTING && players.size() >= 2
                && !anyHunter) {
            // 選択中に抜けた場合は、残りのプレイヤーで新しい順序にして選択をやり直す。
            clearHighlight();
            // The new order comes from the remaining players. The old delay list is reused, and
            // the phase length is set from its total plus 40.
            selectionOrder = new ArrayList<>(players.keySet());
            Collections.shuffle(selectionOrder);
            selectionStep = 0;
            selectionTickTimer = 0;
            phaseTicks = selectionDelaysTotal() + 40;
            syncStateToAll();
            return;
        }
        // Stops the round if fewer than two players remain or no hunter is left; a one-player test
        // round stops when its player leaves.
        if (players.size() < 2 || !anyHunter) {
            broadcast(Component.literal("Too few players remain. The round has been stopped.")
                    .withStyle(ChatFormatting.YELLOW));
            cleanup();
            return;
        }
        // The leaving player may have been the last hider, which ends the round as a hunter win.
        if ((phase == GamePhase.SEEKING || phase == GamePhase.HIDING)
                && aliveHiderCount() == 0) {
            endRound(1);
        }
    }

    public void onPlayerJoin(ServerPlayer player) {
        // Non-participants joining mid-round become spectators. computeIfAbsent keeps the first
        // snapshot if the entry already exists.
        if (phase != GamePhase.IDLE && !players.containsKey(player.getUUID())) {
            lateJoiners.computeIfAbsent(player.getUUID(), uuid ->
                    new LateJoinState(player.gameMode(), player.position(),
                            player.level().dimension(), player.getYRot(), player.getXRot()));
            player.setGameMode(GameType.SPECTATOR);
        }
        // フルゲーム状態を再生 + 初期同期（既存のスキン、ポーズ、カウントダウンを含む）
        for (var e : skins.entrySet()) {
            // Replays every stored skin, pose, rotation and active crawl to the new client, then
            // the state and, during a round, the points.
            ServerPlayNetworking.send(player, new MechaPayloads.SkinDataS2C(e.getKey(), e.getValue()));
        }
        for (var e : poses.entrySet()) {
            ServerPlayNetworking.send(player, new MechaPayloads.PoseS2C(e.getKey(), e.getValue()));
        }
        for (var e : modelRotations.entrySet()) {
            ServerPlayNetworking.send(player,
                    new MechaPayloads.ModelRotationS2C(e.getKey(), e.getValue()));
        }
        for (var e : players.entrySet()) {
            if (e.getValue().hunterCrawling) {
                ServerPlayNetworking.send(player,
                        new MechaPayloads.HunterCrawlS2C(e.getKey(), true));
            }
        }
        ServerPlayNetworking.send(player, buildState());
        if (phase != GamePhase.IDLE) {
            ServerPlayNetworking.send(player, new MechaPayloads.PointsS2C(buildPoints(), snapshotTicksLeft()));
        }
        PlayerData ownData = players.get(player.getUUID());
        // Returning participants also get their own clone counters and, as seeking hunters, their
        // ammo.
        if (ownData != null) {
            syncCloneState(player, ownData);
        }
        if (phase == GamePhase.SEEKING && ownData != null && ownData.hunter) {
            syncAmmo(player, ownData);
        }
    }

    private void endRound(int winnerSide) {
        // Clones, ammo and guns go first so nothing can be used during the result view.
        clearClones(false);
        clearHunterAmmoState();
        removePaintGunsFromParticipants();
        this.winner = winnerSide;
        List<String> alive = new ArrayList<>();
        // Survivors are the living hiders at this moment, listed by the names fixed at round
        // start.
        for (PlayerData d : players.values()) {
            if (!d.hunter && !d.dead) {
                alive.add(d.name);
            }
        }
        this.survivors = alive;

        if (winnerSide == 1) {
            broadcast(Component.literal("THE HUNTERS WIN!")
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        } else {
            broadcast(Component.literal("THE HIDERS WIN!")
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
            broadcast(Component.literal("Survivors: " + String.join(", ", alive))
                    .withStyle(ChatFormatting.GRAY));
            // On a hider win, surviving block avatars join the survivor team and glow.
            PlayerTeam team = getOrCreateTeam(TEAM_SURVIVOR, ChatFormatting.AQUA);
            team.setNameTagVisibility(Team.Visibility.NEVER);
            for (var e : players.entrySet()) {
                PlayerData d = e.getValue();
                if (!d.hunter && !d.dead) {
                    BlockAvatarEntity avatar = blockAvatars.get(e.getKey());
                    if (roundMode == RoundMode.BLOCK && avatar != null) {
                        server.getScoreboard().addPlayerToTeam(avatar.getScoreboardName(), team);
                        avatar.setGlowingTag(true);
                    }
                }
            }
        }
        playToAll(winnerSide == 1 ? SoundEvents.WITHER_SPAWN : SoundEvents.PLAYER_LEVELUP, 1.0F, 1.0F);
        sendPointsToAll(true);

        if (roundMode == RoundMode.BLOCK) {
            prepareBlockRoundResults();
        } else {
            // Classic survivor snapshots must be taken before the appearance maps are cleared
            // below.
            List<ClassicSurvivorSnapshot> survivorSnapshots =
                    winnerSide == 2
                    ? captureClassicSurvivorSnapshots() : List.of();
            // Clearing the maps and sending RoundResetS2C drops live hider appearances on clients;
            // the markers then register their own entries.
            skins.clear();
            poses.clear();
            modelRotations.clear();
            for (UUID uuid : players.keySet()) {
                ServerPlayer player =
                        server.getPlayerList().getPlayer(uuid);
                if (player != null) {
                    player.refreshDimensions();
                }
            }
            sendToAll(new MechaPayloads.RoundResetS2C());
            spawnFoundMarkers();
            spawnClassicSurvivorMarkers(survivorSnapshots);
        }

        // ENDED starts with the review length, and then all online participants switch to
        // spectator mode.
        setPhase(GamePhase.ENDED, roundEndTicksTotal);
        enterRoundEndSpectatorMode();
    }

    private void cleanup() {
        // Undoes round state in the same order as serverStopping, while participants are still
        // mapped.
        clearClones(false);
        clearHunterAmmoState();
        removePaintGunsFromParticipants();
        clearRoundEndPresentation();
        clearSelectionTeam();
        clearBlockAvatars();
        clearOrphanedChunkTickets();
        highlighted = null;
        highlightedScoreboardEntry = null;
        // A forced hunter who was never confirmed is put back in the queue, unless another is
        // already queued.
        if (forcedHunterThisRound != null && queuedNextHunter == null) {
            queuedNextHunter = forcedHunterThisRound;
            queuedNextHunterName = forcedHunterThisRoundName;
        }
        forcedHunterThisRound = null;
        forcedHunterThisRoundName = null;
        // Sizes are recorded while participants are still mapped. The refresh runs after players
        // is cleared and the mode reset, and the recorded size lets fudgePositionAfterSizeChange
        // nudge a player out of blocks.
        Map<ServerPlayer, EntityDimensions> dimensionRefresh = new LinkedHashMap<>();
        for (UUID uuid : players.keySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player != null) {
                removeRoundProtection(player);
                PlayerData data = players.get(uuid);
                if (data != null) {
                    restoreRoundEndGameMode(player, data);
                }
                dimensionRefresh.put(player, player.getDimensions(player.getPose()));
            }
        }
        players.clear();
        skins.clear();
        poses.clear();
        modelRotations.clear();
        roundMode = RoundMode.CLASSIC;
        for (Map.Entry<ServerPlayer, EntityDimensions> entry : dimensionRefresh.entrySet()) {
            restoreHumanDimensionsSafely(entry.getKey(), entry.getValue());
        }
        restoreLateJoiners();
        winner = 0;
        survivors = List.of();
        developmentTestRound = false;
        developmentTestHunter = false;
        sendToAll(new MechaPayloads.RoundResetS2C());
        setPhase(GamePhase.IDLE, 0);
    }

    private void enterRoundEndSpectatorMode() {
        // The return position is saved only on the first switch, so a repeat call does not
        // overwrite it with a spectator position.
        for (Map.Entry<UUID, PlayerData> entry : players.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) {
                continue;
            }
            PlayerData data = entry.getValue();
            if (!data.roundEndSpectator) {
                data.roundEndReturnPosition = player.position();
                data.roundEndReturnDimension = player.level().dimension();
                data.roundEndReturnYaw = player.getYRot();
                data.roundEndReturnPitch = player.getXRot();
            }
            data.roundEndSpectator = true;
            player.setGameMode(GameType.SPECTATOR);
        }
    }

    private void restoreRoundEndGameModes() {
        for (Map.Entry<UUID, PlayerData> entry : players.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player != null) {
                restoreRoundEndGameMode(player, entry.getValue());
            }
        }
    }

    private static void restoreRoundEndGameMode(ServerPlayer player, PlayerData data) {
        // The original game mode comes back first. The teleport happens only for a round-end
        // spectator whose original mode was not spectator and whose saved level still exists.
        boolean wasRoundEndSpectator = data.roundEndSpectator;
        data.roundEndSpectator = false;
        if (data.originalGameMode != null) {
            player.setGameMode(data.originalGameMode);
        }
        if (wasRoundEndSpectator
                && data.originalGameMode != GameType.SPECTATOR
                && data.roundEndReturnPosition != null
                && data.roundEndReturnDimension != null) {
            ServerLevel destination = player.level().getServer()
                    .getLevel(data.roundEndReturnDimension);
            if (destination != null) {
                Vec3 position = data.roundEndReturnPosition;
                player.teleportTo(destination, position.x, position.y,
                        position.z, Set.of(), data.roundEndReturnYaw,
                        data.roundEndReturnPitch, true);
                player.setDeltaMovement(Vec3.ZERO);
            }
        }
        data.roundEndReturnPosition = null;
        data.roundEndReturnDimension = null;
    }

    private void restoreLateJoiners() {
        // Iterates over a copy, then clears. Players who are offline are dropped without being
        // restored.
        for (Map.Entry<UUID, LateJoinState> entry : new ArrayList<>(lateJoiners.entrySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player != null) {
                restoreLateJoiner(player, entry.getValue());
            }
        }
        lateJoiners.clear();
    }

    private void restoreLateJoiner(ServerPlayer player, LateJoinState state) {
        ServerLevel destination = server.getLevel(state.dimension());
        // A late joiner who was already a spectator keeps their current position and only gets
        // their mode back.
        if (destination != null && state.gameMode() != GameType.SPECTATOR) {
            Vec3 position = state.position();
            player.teleportTo(destination, position.x, position.y, position.z,
                    Set.of(), state.yaw(), state.pitch(), true);
            player.setDeltaMovement(Vec3.ZERO);
        }
        player.setGameMode(state.gameMode());
    }

    public void handleSkinUpload(ServerPlayer sender, byte[] data) {
        // Uploads must be 1 to 30,000 bytes, from a living hider while a round runs, and at most
        // four per tick.
        if (data.length == 0 || data.length > 30_000) {
            return;
        }
        PlayerData d = players.get(sender.getUUID());
        boolean allowed = d != null && !d.hunter && !d.dead
                && phase != GamePhase.IDLE && phase != GamePhase.ENDED;
        if (!allowed) {
            return;
        }
        int tick = server.getTickCount();
        if (d.skinUploadWindowTick != tick) {
            d.skinUploadWindowTick = tick;
            d.skinUploadsThisTick = 0;
        }
        if (d.skinUploadsThisTick >= 4) {
            return;
        }
        d.skinUploadsThisTick++;
        // Uploads that fail to decompress or clear opaque template texels are dropped. The stored
        // bytes are the server's re-compression of the pixels, not the client's bytes.
        int[] pixels = MechaSkins.tryDecompress(data);
        if (pixels == null || !hasOpaqueRequiredSkinTexels(pixels)) {
            return;
        }
        byte[] safeCopy = MechaSkins.compress(pixels);
        d.currentSkin = safeCopy;
        skins.put(sender.getUUID(), safeCopy);
        sendToAll(new MechaPayloads.SkinDataS2C(sender.getUUID(), safeCopy));
        // A live block avatar gets its own copy under its UUID, so clients show the new skin on
        // the block too.
        BlockAvatarEntity avatar = blockAvatars.get(sender.getUUID());
        if (avatar != null) {
            byte[] avatarCopy = safeCopy.clone();
            skins.put(avatar.getUUID(), avatarCopy);
            sendToAll(new MechaPayloads.SkinDataS2C(
                    avatar.getUUID(), avatarCopy));
        }
    }

    private boolean hasOpaqueRequiredSkinTexels(int[] pixels) {
        // The template comes from the current mode. Its length must match, and every texel with
        // alpha 255 in the template must still have alpha 255.
        int[] required = roundMode == RoundMode.BLOCK
                ? MechaSkins.createGreyBlockSkin() : MechaSkins.createGreySkin();
        if (pixels.length != required.length) {
            return false;
        }
        for (int i = 0; i < required.length; i++) {
            if ((required[i] >>> 24) == 255 && (pixels[i] >>> 24) != 255) {
                return false;
            }
        }
        return true;
    }

    public void handleSetPose(ServerPlayer sender, int poseId) {
        PlayerData d = players.get(sender.getUUID());
        // Poses apply only in classic mode, to living hiders while a round runs, with ids from -1
        // to 8. Rejected requests get the current pose back, or -1 if not allowed.
        boolean allowed = roundMode == RoundMode.CLASSIC && d != null
                && !d.hunter && !d.dead
                && phase != GamePhase.IDLE && phase != GamePhase.ENDED;
        int previousPoseId = poses.getOrDefault(sender.getUUID(), -1);
        if (!allowed || poseId < -1 || poseId > 8) {
            ServerPlayNetworking.send(sender,
                    new MechaPayloads.PoseS2C(
                            sender.getUUID(), allowed ? previousPoseId : -1));
            return;
        }
        if (poseId == previousPoseId) {
            ServerPlayNetworking.send(sender,
                    new MechaPayloads.PoseS2C(sender.getUUID(), previousPoseId));
            return;
        }

        // The pose is written to the map before the size is asked for, and reverted if the new box
        // would collide with the world.
        if (poseId == -1) {
            poses.remove(sender.getUUID());
        } else {
            poses.put(sender.getUUID(), poseId);
        }

        EntityDimensions candidateDimensions = sender.getDimensions(sender.getPose());
        AABB candidateBox = candidateDimensions.makeBoundingBox(sender.position());
        if (!sender.level().noCollision(sender, candidateBox)) {
            if (previousPoseId == -1) {
                poses.remove(sender.getUUID());
            } else {
                poses.put(sender.getUUID(), previousPoseId);
            }
            ServerPlayNetworking.send(sender, new MechaPayloads.PoseS2C(
                    sender.getUUID(), previousPoseId));
            return;
        }

        // Only an accepted pose resizes the player and goes to all clients.
        sender.refreshDimensions();
        sendToAll(new MechaPayloads.PoseS2C(sender.getUUID(), poseId));
    }

    public void handleSetModelRotation(ServerPlayer sender, int rotationTenths) {
        // -1 clears the override; other values must be 0..3599 tenths of a degree.
        if (rotationTenths < -1 || rotationTenths >= 3600) {
            return;
        }
        PlayerData data = players.get(sender.getUUID());
        boolean allowed = data != null
                && !data.hunter
                && !data.dead
                && sender.isAlive()
                && phase != GamePhase.IDLE
                && phase != GamePhase.ENDED;
        if (!allowed) {
            return;
        }
        // Block hiders take the snapped frozen path; the classic path follows.
        if (roundMode == RoundMode.BLOCK) {
            handleFrozenBlockRotation(sender, data, rotationTenths);
            return;
        }
        if (roundMode != RoundMode.CLASSIC) {
            return;
        }
        if (rotationTenths == -1) {
            modelRotations.remove(sender.getUUID());
            sendToAll(
                    new MechaPayloads.ModelRotationS2C(sender.getUUID(), -1));
            return;
        }
        // At most two rotation updates per tick are accepted. Unchanged values are stored but not
        // broadcast.
        int tick = server.getTickCount();
        if (data.modelRotationRateTick != tick) {
            data.modelRotationRateTick = tick;
            data.modelRotationUpdatesThisTick = 0;
        }
        if (data.modelRotationUpdatesThisTick >= 2) {
            return;
        }
        data.modelRotationUpdatesThisTick++;
        Integer previous = modelRotations.put(sender.getUUID(), rotationTenths);
        if (previous == null || previous != rotationTenths) {
            sendToAll(new MechaPayloads.ModelRotationS2C(
                    sender.getUUID(), rotationTenths));
        }
    }

    private void handleFrozenBlockRotation(
            ServerPlayer sender, PlayerData data, int requestedTenths) {
        BlockAvatarEntity avatar = blockAvatars.get(sender.getUUID());
        int current = modelRotations.getOrDefault(
                sender.getUUID(), FROZEN_BLOCK_BASE_ROTATION_TENTHS);
        // Rotation changes need a frozen hider with a live avatar and a multiple of 900. Otherwise
        // the client gets the current value back, or -1 if not frozen.
        if (!data.frozen
                || avatar == null
                || avatar.isRemoved()
                || requestedTenths < 0
                || requestedTenths >= 3600
                || requestedTenths % FROZEN_BLOCK_BASE_ROTATION_TENTHS != 0) {
            ServerPlayNetworking.send(sender,
                    new MechaPayloads.ModelRotationS2C(
                            sender.getUUID(), data.frozen ? current : -1));
            return;
        }
        int tick = server.getTickCount();
        if (data.modelRotationRateTick != tick) {
            data.modelRotationRateTick = tick;
            data.modelRotationUpdatesThisTick = 0;
        }
        if (data.modelRotationUpdatesThisTick >= 2) {
            // Over the per-tick limit, the client is told the current value instead of the
            // request.
            ServerPlayNetworking.send(sender,
                    new MechaPayloads.ModelRotationS2C(
                            sender.getUUID(), current));
            return;
        }
        data.modelRotationUpdatesThisTick++;
        modelRotations.put(sender.getUUID(), requestedTenths);
        applyFrozenBlockRotation(sender, avatar, requestedTenths);
        sendToAll(new MechaPayloads.ModelRotationS2C(
                sender.getUUID(), requestedTenths));
    }

    private static void applyFrozenBlockRotation(
            ServerPlayer player, BlockAvatarEntity avatar, int rotationTenths) {
        // Sets player body, head and view yaw with the avatar. Setting yRotO stops the avatar from
        // interpolating from its old angle.
        float yaw = rotationTenths / 10.0F;
        player.absSnapRotationTo(yaw, player.getXRot());
        player.setYBodyRot(yaw);
        player.setYHeadRot(yaw);
        avatar.setYRot(yaw);
        avatar.yRotO = yaw;
    }

    private void clearModelRotation(UUID uuid) {
        // Clients are told only when an entry actually existed.
        if (modelRotations.remove(uuid) != null) {
            sendToAll(new MechaPayloads.ModelRotationS2C(uuid, -1));
        }
    }

    // ---------------------------------------------------------------- ヘルパー

    private int aliveHiderCount() {
        // Counts participants who are neither hunters nor caught; converted hiders have hunter set
        // and are not counted.
        int n = 0;
        for (PlayerData d : players.values()) {
            if (!d.hunter && !d.dead) {
                n++;
            }
        }
        return n;
    }

    private void setPhase(GamePhase newPhase, int ticks) {
        // Each phase change sends the full state, so clients see the new phase and its length at
        // once.
        this.phase = newPhase;
        this.phaseTicks = ticks;
        syncStateToAll();
    }

    private void teleportParticipantsToMapCenter() {
        // Does nothing without a configured map or a loaded map level.
        if (mapCenter == null || mapDimension == null) {
            return;
        }
        if (server.getLevel(mapDimension) == null) {
            return;
        }
        for (UUID uuid : players.keySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player == null) {
                continue;
            }
            teleportPlayerToMapCenter(player);
        }
    }

    private void teleportPlayerToMapCenter(ServerPlayer player) {
        if (mapCenter == null || mapDimension == null) {
            return;
        }
        ServerLevel destination = server.getLevel(mapDimension);
        if (destination == null) {
            return;
        }
        // Keeps the player's own view direction and clears momentum on arrival.
        player.teleportTo(destination, mapCenter.x, mapCenter.y, mapCenter.z,
                Set.of(), player.getYRot(), player.getXRot(), true);
        player.setDeltaMovement(Vec3.ZERO);
    }

    private void restoreHumanDimensionsSafely(
            ServerPlayer player, EntityDimensions oldDimensions) {
        // Refreshes first and returns if the new box is free. Otherwise it tries the vanilla nudge
        // from the old size, and falls back to the map centre.
        player.refreshDimensions();
        if (player.level().noCollision(player, player.getBoundingBox())) {
            return;
        }

        if (!player.fudgePositionAfterSizeChange(oldDimensions)) {
            teleportPlayerToMapCenter(player);
            player.refreshDimensions();
        }
    }

    private void anchorHunters() {
        // Only velocity is zeroed, every hiding tick, so hunters stay held at the centre.
        for (var e : players.entrySet()) {
            if (!e.getValue().hunter) {
                continue;
            }
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p != null) {
                p.setDeltaMovement(Vec3.ZERO);
            }
        }
    }

    private void tickRoundMovementRules() {
        // Every round tick each online participant gets protection again and has sneaking cleared.
        for (var entry : players.entrySet()) {
            ServerPlayer player =
                    server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) {
                continue;
            }
            applyRoundProtection(player, entry.getValue());
            if (player.isShiftKeyDown()) {
                player.setShiftKeyDown(false);
            }
        }
    }

    private void applyRoundProtection(ServerPlayer player, PlayerData data) {
        // Health works as a ratchet: with a baseline of 20, damage to 14 is healed back to 20
        // (capped at max health), while healing to 22 raises the baseline to 22. Food and
        // saturation follow the same rule.
        float currentHealth = player.getHealth();
        if (currentHealth < data.protectedHealth) {
            player.setHealth(Math.min(data.protectedHealth, player.getMaxHealth()));
        } else if (currentHealth > data.protectedHealth) {
            data.protectedHealth = currentHealth;
        }

        int currentFood = player.getFoodData().getFoodLevel();
        if (currentFood < data.protectedFoodLevel) {
            player.getFoodData().setFoodLevel(data.protectedFoodLevel);
        } else if (currentFood > data.protectedFoodLevel) {
            data.protectedFoodLevel = currentFood;
        }
        float currentSaturation = player.getFoodData().getSaturationLevel();
        if (currentSaturation < data.protectedSaturation) {
            player.getFoodData().setSaturation(data.protectedSaturation);
        } else if (currentSaturation > data.protectedSaturation) {
            data.protectedSaturation = currentSaturation;
        }

        // Fall damage and drowning are headed off by resetting fall distance and air each tick.
        player.resetFallDistance();
        player.setAirSupply(player.getMaxAirSupply());

        // Block reach stays locked for everyone. Entity reach opens only for a living seeking
        // hunter holding the gun and is locked again when they switch items.
        addReachLock(player.getAttribute(Attributes.BLOCK_INTERACTION_RANGE),
                ROUND_BLOCK_REACH_LOCK);
        AttributeInstance entityRange =
                player.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
        if (phase == GamePhase.SEEKING
                && data.hunter
                && player.isAlive()
                && isPaintGun(player.getMainHandItem())) {
            if (entityRange != null) {
                entityRange.removeModifier(ROUND_ENTITY_REACH_LOCK.id());
            }
        } else {
            addReachLock(entityRange, ROUND_ENTITY_REACH_LOCK);
        }
    }

    private static void addReachLock(
            AttributeInstance attribute, AttributeModifier modifier) {
        // Adds a transient modifier, checked by id, so repeated ticks do not stack it.
        if (attribute != null && !attribute.hasModifier(modifier.id())) {
            attribute.addTransientModifier(modifier);
        }
    }

    private static void removeRoundProtection(ServerPlayer player) {
        // Removes both reach locks by id, whether or not they are present.
        AttributeInstance blockRange =
                player.getAttribute(Attributes.BLOCK_INTERACTION_RANGE);
        if (blockRange != null) {
            blockRange.removeModifier(ROUND_BLOCK_REACH_LOCK.id());
        }
        AttributeInstance entityRange =
                player.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
        if (entityRange != null) {
            entityRange.removeModifier(ROUND_ENTITY_REACH_LOCK.id());
        }
    }

    private void removeRoundProtectionsFromParticipants() {
        for (UUID uuid : players.keySet()) {
            ServerPlayer player =
                    server.getPlayerList().getPlayer(uuid);
            if (player != null) {
                removeRoundProtection(player);
            }
        }
    }

    // ---------------------------------------------------------------- ブロックモード

    private void spawnBlockAvatars() {
        // Gives each online hider an avatar; hunters and caught players get none.
        for (Map.Entry<UUID, PlayerData> entry : players.entrySet()) {
            ServerPlayer owner =
                    server.getPlayerList().getPlayer(entry.getKey());
            if (owner == null) {
                continue;
            }
            createBlockAvatar(owner, entry.getValue());
        }
    }

    private BlockAvatarEntity createBlockAvatar(ServerPlayer owner, PlayerData data) {
        if (data.hunter || data.dead) {
            return null;
        }
        ServerLevel level = owner.level();
        // A new avatar starts moving, at the owner's position and body yaw, and is targetable.
        BlockAvatarEntity avatar = new BlockAvatarEntity(CamoCraft.BLOCK_AVATAR, level);
        avatar.setOwnerUuid(owner.getUUID());
        avatar.setAvatarState(BlockAvatarEntity.STATE_MOVING);
        avatar.setTargetable(!data.hunter && !data.dead);
        avatar.setPos(owner.position());
        avatar.setYRot(owner.yBodyRot);
        avatar.setXRot(0.0F);
        if (!level.addFreshEntity(avatar)) {
            return null;
        }
        // Registered only after the level accepts it. Its skin is stored under the avatar's UUID.
        blockAvatars.put(owner.getUUID(), avatar);
        if (data.currentSkin != null) {
            skins.put(avatar.getUUID(), data.currentSkin.clone());
        }
        return avatar;
    }

    private void tickBlockAvatars() {
        // Avatars are frozen in their result states during ENDED, so following stops.
        if (roundMode != RoundMode.BLOCK || phase == GamePhase.ENDED) {
            return;
        }
        for (Map.Entry<UUID, PlayerData> entry : players.entrySet()) {
            ServerPlayer player
                    = server.getPlayerList().getPlayer(entry.getKey());
            BlockAvatarEntity avatar = blockAvatars.get(entry.getKey());
            PlayerData data = entry.getValue();
            if (player == null || avatar == null || avatar.isRemoved()) {
                continue;
            }
            // After the owner changes level the old avatar is discarded, a new one made in the new
            // level, and clients sent its skin.
            if (avatar.level() != player.level()) {
                unfreezePlayer(player, data);
                UUID oldAvatarId = avatar.getUUID();
                avatar.discard();
                blockAvatars.remove(entry.getKey());
                skins.remove(oldAvatarId);
                sendToAll(new MechaPayloads.SkinDataS2C(
                        oldAvatarId, new byte[0]));
                avatar = createBlockAvatar(player, data);
                if (avatar == null) {
                    continue;
                }
                byte[] replacementSkin = skins.get(avatar.getUUID());
                if (replacementSkin != null) {
                    sendToAll(new MechaPayloads.SkinDataS2C(
                            avatar.getUUID(), replacementSkin));
                }
            }

            // Avatars are targetable only while their owner is a living hider. Freezing is allowed
            // only in HIDING or SEEKING.
            boolean livingHider = !data.hunter && !data.dead && player.isAlive();
            boolean canFreezeNow = livingHider
                    && (phase == GamePhase.HIDING || phase == GamePhase.SEEKING);
            avatar.setTargetable(livingHider);

            // Any move, jump, sneak or sprint input breaks a freeze.
            Input input = player.getLastClientInput();
            boolean movementInput = input.forward() || input.backward()
                    || input.left() || input.right()
                    || input.jump() || input.shift() || input.sprint();
            if (data.frozen && movementInput) {
                unfreezePlayer(player, data);
            }
            // A frozen hider is pinned again each tick. Outside the freeze phases they are
            // unfrozen and follow as normal.
            if (data.frozen) {
                if (canFreezeNow) {
                    pinFrozenPlayer(player, avatar, data);
                    continue;
                }
                unfreezePlayer(player, data);
            }

            followOwner(avatar, player);
            // STATE_MOVING is set while following; pinFrozenPlayer sets STATE_FROZEN.
            avatar.setAvatarState(BlockAvatarEntity.STATE_MOVING);
            // A snap target is looked for only when freezing is allowed and there is no input. The
            // counter goes up each tick a target exists and resets when none does.
            BlockSnapTarget snapTarget = canFreezeNow && !movementInput
                    ? findBlockSnapTarget(player) : null;
            if (snapTarget == null) {
                resetStableTimer(data);
                continue;
            }

            data.stablePosition = snapTarget.position();
            data.stableTicks++;
            // After 40 ticks in a row with a target, tryFreezePlayer checks once more and freezes.
            if (data.stableTicks >= BLOCK_LATCH_TICKS) {
                tryFreezePlayer(player, avatar, data, snapTarget);
            }
        }
    }

    private static void followOwner(BlockAvatarEntity avatar, ServerPlayer owner) {
        // Copies position and body yaw, keeps the pitch flat and cancels motion.
        avatar.setPos(owner.position());
        avatar.setYRot(owner.yBodyRot);
        avatar.setXRot(0.0F);
        avatar.setDeltaMovement(Vec3.ZERO);
    }

    private static void resetStableTimer(PlayerData data) {
        data.stableTicks = 0;
        data.stablePosition = null;
    }

    private static BlockSnapTarget findBlockSnapTarget(ServerPlayer player) {
        // Only cells whose centre lies within 0.5001 horizontally, and whose floor lies within
        // 0.5001 vertically, are tried. At x = 10.3 only cell 10 passes (centre 10.5); at x = 10.0
        // cells 9 and 10 both pass. At y = 64.3 only floor 64 passes.
        Vec3 current = player.position();
        int baseX = (int) Math.floor(current.x);
        int baseY = (int) Math.floor(current.y);
        int baseZ = (int) Math.floor(current.z);
        BlockSnapTarget best = null;
        double bestDistance = Double.MAX_VALUE;

        for (int x = baseX - 1; x <= baseX + 1; x++) {
            double snapX = x + 0.5D;
            if (Math.abs(snapX - current.x) > 0.5001D) {
                continue;
            }
            for (int y = baseY - 1; y <= baseY + 1; y++) {
                if (Math.abs(y - current.y) > 0.5001D) {
                    continue;
                }
                for (int z = baseZ - 1; z <= baseZ + 1; z++) {
                    double snapZ = z + 0.5D;
                    if (Math.abs(snapZ - current.z) > 0.5001D) {
                        continue;
                    }
                    BlockPos cell = new BlockPos(x, y, z);
                    Direction support =
                            findSolidSupport(player, cell);
                    // A cell counts if a solid side supports it, the player is in water, or
                    // another player stands just below it.
                    boolean floatingInWater =
                            support == null && player.isInWater();
                    Vec3 snapped = Vec3.atBottomCenterOf(cell);
                    boolean supportedByPlayer = support == null
                            && hasPlayerSupport(player, snapped);
                    if (support == null && !floatingInWater && !supportedByPlayer) {
                        continue;
                    }
                    BlockSnapTarget candidate =
                            new BlockSnapTarget(snapped, cell, support);
                    if (!isValidSnapTarget(player, candidate)) {
                        continue;
                    }
                    // The closest valid bottom-centre wins by squared distance.
                    double distance = snapped.distanceToSqr(current);
                    if (distance < bestDistance) {
                        best = candidate;
                        bestDistance = distance;
                    }
                }
            }
        }
        return best;
    }

    private static Direction findSolidSupport(ServerPlayer player, BlockPos occupiedCell) {
        // Looks at the floor first, then the four walls, then the ceiling, and returns the first
        // side that qualifies.
        Direction[] directions =
                {Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, Direction.UP};
        for (Direction direction : directions) {
            BlockPos support = occupiedCell.relative(direction);
            BlockState state = player.level().getBlockState(support);
            if (isBlockLatchSupport(player, support, state, direction)) {
                return direction;
            }
        }
        return null;
    }

    private static boolean isBlockLatchSupport(
            ServerPlayer player, BlockPos support, BlockState state, Direction direction) {
        // Since && binds tighter than ||, this reads as leaves, or a sturdy face that also has a
        // full collision shape.
        return state.is(BlockTags.LEAVES)
                || state.isFaceSturdy(player.level(), support, direction.getOpposite())
                && state.isCollisionShapeFullBlock(player.level(), support);
    }

    private static boolean isValidSnapTarget(
            ServerPlayer player, BlockSnapTarget target) {
        // The support is checked again because the world may have changed since the target was
        // found.
        Direction supportDirection = target.supportDirection();
        if (supportDirection != null) {
            BlockPos support =
                    target.occupiedCell().relative(supportDirection);
            BlockState state = player.level().getBlockState(support);
            if (!isBlockLatchSupport(player, support, state, supportDirection)) {
                return false;
            }
        } else if (!player.isInWater()
                && !hasPlayerSupport(player, target.position())) {
            return false;
        }

        // The frozen cube must be in world bounds, inside the border and free of block collisions.
        AABB targetBox =
                FROZEN_BLOCK_DIMENSIONS.makeBoundingBox(target.position());
        return player.level().isInWorldBounds(target.occupiedCell())
                && player.level().getWorldBorder().isWithinBounds(targetBox)
                && player.level().noBlockCollision(player, targetBox);
    }

    private static boolean hasPlayerSupport(
            ServerPlayer player, Vec3 targetPosition) {
        // The probe is inset 0.05 on each side and runs from 0.55 below the block's base to 0.08
        // above it, looking for a living, non-spectator other player.
        AABB targetBox =
                FROZEN_BLOCK_DIMENSIONS.makeBoundingBox(targetPosition);
        AABB lowerFaceProbe =
                new AABB(
                        targetBox.minX + 0.05D, targetBox.minY - 0.55D,
                        targetBox.minZ + 0.05D,
                        targetBox.maxX - 0.05D, targetBox.minY + 0.08D,
                        targetBox.maxZ - 0.05D);
        return !player.level()
                .getEntitiesOfClass(
                        ServerPlayer.class, lowerFaceProbe,
                        other -> other != player
                        && other.isAlive()
                        && !other.isSpectator())
                .isEmpty();
    }

    private void tryFreezePlayer(ServerPlayer player, BlockAvatarEntity avatar,
                                 PlayerData data, BlockSnapTarget target) {
        // A target that became invalid resets the timer instead of freezing.
        if (!isValidSnapTarget(player, target)) {
            resetStableTimer(data);
            return;
        }

        Vec3 snapped = target.position();
        data.frozen = true;
        data.frozenPosition = snapped;
        data.frozenSupportDirection = target.supportDirection();
        // The player becomes weightless, invulnerable and 90° (900 tenths) oriented, and clients
        // learn the rotation before the first pin.
        data.stableTicks = BLOCK_LATCH_TICKS;
        modelRotations.put(player.getUUID(), FROZEN_BLOCK_BASE_ROTATION_TENTHS);
        sendToAll(new MechaPayloads.ModelRotationS2C(
                player.getUUID(), FROZEN_BLOCK_BASE_ROTATION_TENTHS));
        player.setNoGravity(true);
        player.setInvulnerable(true);
        player.teleportTo(snapped.x, snapped.y, snapped.z);
        player.refreshDimensions();
        player.absSnapRotationTo(90.0F, player.getXRot());
        pinFrozenPlayer(player, avatar, data);
        syncStateToAll();
    }

    private void pinFrozenPlayer(ServerPlayer player, BlockAvatarEntity avatar,
                                 PlayerData data) {
        // Does nothing without a frozen position. Otherwise it snaps position and rotation,
        // cancels all motion, and holds onGround only for floor support.
        Vec3 fixed = data.frozenPosition;
        if (fixed == null) {
            return;
        }
        player.snapTo(fixed);
        int rotationTenths = modelRotations.getOrDefault(
                player.getUUID(), FROZEN_BLOCK_BASE_ROTATION_TENTHS);
        applyFrozenBlockRotation(player, avatar, rotationTenths);
        player.setDeltaMovement(Vec3.ZERO);
        player.setKnownMovement(Vec3.ZERO);
        player.setOnGround(data.frozenSupportDirection == Direction.DOWN);
        player.fallDistance = 0.0D;
        player.setNoGravity(true);
        player.setInvulnerable(true);
        // The avatar moves with the player and stays frozen and targetable.
        avatar.setPos(fixed);
        avatar.setXRot(0.0F);
        avatar.setDeltaMovement(Vec3.ZERO);
        avatar.setAvatarState(BlockAvatarEntity.STATE_FROZEN);
        avatar.setTargetable(true);
    }

    private void unfreezePlayer(ServerPlayer player, PlayerData data) {
        // Only a frozen hider thaws. Wall or ceiling mounts lose onGround so gravity takes them
        // again.
        if (!data.frozen) {
            return;
        }
        boolean wasWallMounted = data.frozenSupportDirection != null
                && data.frozenSupportDirection != Direction.DOWN;
        data.frozen = false;
        data.frozenPosition = null;
        data.frozenSupportDirection = null;
        data.stableTicks = 0;
        data.stablePosition = null;
        clearModelRotation(player.getUUID());
        if (wasWallMounted) {
            player.setOnGround(false);
        }
        player.refreshDimensions();
        // Gravity and invulnerability go back to the values recorded at round start.
        player.setNoGravity(data.originalNoGravity);
        player.setInvulnerable(data.originalInvulnerable);
        syncStateToAll();
    }

    private static void restorePlayerFlags(ServerPlayer player, PlayerData data) {
        // Bulk form of unfreezing: it leaves rotation entries alone and sends no state; it
        // refreshes the size only if the player was frozen.
        boolean dimensionsChanged = data.frozen;
        data.frozen = false;
        data.frozenPosition = null;
        data.frozenSupportDirection = null;
        data.stableTicks = 0;
        data.stablePosition = null;
        if (dimensionsChanged) {
            player.refreshDimensions();
        }
        player.setNoGravity(data.originalNoGravity);
        player.setInvulnerable(data.originalInvulnerable);
    }

    private void discardBlockAvatar(UUID ownerId) {
        // Removes the avatar's chunk ticket and its client skin before discarding it.
        BlockAvatarEntity avatar = blockAvatars.remove(ownerId);
        if (avatar != null && !avatar.isRemoved()) {
            releasePresentationChunk(avatar.getUUID());
            skins.remove(avatar.getUUID());
            sendToAll(new MechaPayloads.SkinDataS2C(
                    avatar.getUUID(), new byte[0]));
            avatar.discard();
        }
    }

    private void clearBlockAvatars() {
        // Players' flags are restored before their avatars are discarded. Each avatar's
        // presentation ticket is released.
        for (Map.Entry<UUID, PlayerData> entry : players.entrySet()) {
            ServerPlayer player =
                    server.getPlayerList().getPlayer(entry.getKey());
            if (player != null) {
                restorePlayerFlags(player, entry.getValue());
            }
        }
        for (BlockAvatarEntity avatar : blockAvatars.values()) {
            releasePresentationChunk(avatar.getUUID());
            if (!avatar.isRemoved()) {
                avatar.discard();
            }
        }
        blockAvatars.clear();
    }

    public static boolean isBlockModeHider(Entity entity) {
        // Static queries resolve the manager through the player's server. Non-server entities
        // always answer false.
        if (entity instanceof ServerPlayer player
                && player.level().getServer() != null) {
            GameManager manager = get(player.level().getServer());
            PlayerData data = manager.players.get(player.getUUID());
            return manager.roundMode == RoundMode.BLOCK
                    && data != null && !data.hunter && !data.dead;
        }
        return false;
    }

    public static boolean isBlockRoundParticipant(Entity entity) {
        if (entity instanceof ServerPlayer player
                && player.level().getServer() != null) {
            GameManager manager = get(player.level().getServer());
            // True for any block-mode participant, hunters included, but only in HIDING or
            // SEEKING.
            return manager.roundMode == RoundMode.BLOCK
                    && (manager.phase == GamePhase.HIDING || manager.phase == GamePhase.SEEKING)
                    && manager.players.containsKey(player.getUUID());
        }
        return false;
    }

    public static boolean isFrozenBlockModeHider(Entity entity) {
        if (entity instanceof ServerPlayer player
                && player.level().getServer() != null) {
            GameManager manager = get(player.level().getServer());
            PlayerData data = manager.players.get(player.getUUID());
            return manager.roundMode == RoundMode.BLOCK
                    && data != null && !data.hunter && !data.dead && data.frozen;
        }
        return false;
    }

    public static int getClassicHiderPoseId(Entity entity) {
        if (entity instanceof ServerPlayer player
                && player.level().getServer() != null) {
            GameManager manager = get(player.level().getServer());
            PlayerData data = manager.players.get(player.getUUID());
            // Reports a pose only for a living classic hider while a round runs; otherwise -1.
            if (manager.roundMode == RoundMode.CLASSIC
                    && manager.phase != GamePhase.IDLE
                    && manager.phase != GamePhase.ENDED
                    && data != null && !data.hunter && !data.dead) {
                return manager.poses.getOrDefault(player.getUUID(), -1);
            }
        }
        return -1;
    }

    /** Alias of isBlockModeHider. */
    public static boolean isBlockModeParticipant(Entity entity) {
        return isBlockModeHider(entity);
    }

    public static boolean canWallClimb(Player player) {
        if (player instanceof ServerPlayer serverPlayer
                && serverPlayer.level().getServer() != null) {
            GameManager manager = get(serverPlayer.level().getServer());
            // Any participant may wall-climb during HIDING and SEEKING, whatever the mode.
            return (manager.phase == GamePhase.HIDING || manager.phase == GamePhase.SEEKING)
                    && manager.players.containsKey(player.getUUID());
        }
        return false;
    }

    public static boolean isHunterCrawling(Entity entity) {
        if (entity instanceof ServerPlayer player
                && player.level().getServer() != null) {
            GameManager manager = get(player.level().getServer());
            PlayerData data = manager.players.get(player.getUUID());
            // Crawl counts only for a living seeking hunter with crawl switched on.
            return manager.phase == GamePhase.SEEKING && data != null
                    && data.hunter && data.hunterCrawling && player.isAlive();
        }
        return false;
    }

    // 選択中のプレイヤー（ブロックモードではそのアバター）を選択チームに入れて光らせる。
    private void setHighlight(UUID uuid) {
        // The previous highlight is cleared first. In block mode the avatar carries the glow and
        // team entry, otherwise the player.
        clearHighlight();
        highlighted = uuid;
        ServerPlayer p = server.getPlayerList().getPlayer(uuid);
        BlockAvatarEntity avatar = blockAvatars.get(uuid);
        Entity visible =
                roundMode == RoundMode.BLOCK && avatar != null ? avatar : p;
        if (visible != null) {
            PlayerTeam team = getOrCreateTeam(TEAM_SELECT, ChatFormatting.RED);
            team.setNameTagVisibility(Team.Visibility.NEVER);
            highlightedScoreboardEntry = visible.getScoreboardName();
            server.getScoreboard().addPlayerToTeam(highlightedScoreboardEntry, team);
            visible.setGlowingTag(true);
        }
    }

    private void promoteHighlightToHumanHunter(
            ServerPlayer hunter, BlockAvatarEntity avatar) {
        // Moves the select team entry from the avatar to the hunter, so the confirmed hunter keeps
        // glowing through the hold.
        PlayerTeam team = getOrCreateTeam(TEAM_SELECT, ChatFormatting.RED);
        team.setNameTagVisibility(Team.Visibility.NEVER);
        if (avatar != null) {
            avatar.setGlowingTag(false);
        }
        if (highlightedScoreboardEntry != null
                && team.getPlayers().contains(highlightedScoreboardEntry)) {
            server.getScoreboard().removePlayerFromTeam(highlightedScoreboardEntry, team);
        }
        highlightedScoreboardEntry = hunter.getScoreboardName();
        server.getScoreboard().addPlayerToTeam(highlightedScoreboardEntry, team);
        hunter.setGlowingTag(true);
    }

    private void clearHighlight() {
        // Glow is removed from both the player and avatar. If the team entry was the player's own
        // name, their original team is restored.
        if (highlighted != null) {
            ServerPlayer prev = server.getPlayerList().getPlayer(highlighted);
            BlockAvatarEntity avatar = blockAvatars.get(highlighted);
            PlayerTeam team = server.getScoreboard().getPlayerTeam(TEAM_SELECT);
            if (prev != null) {
                prev.setGlowingTag(false);
            }
            if (avatar != null) {
                avatar.setGlowingTag(false);
            }
            if (team != null && highlightedScoreboardEntry != null
                    && team.getPlayers().contains(highlightedScoreboardEntry)) {
                server.getScoreboard().removePlayerFromTeam(highlightedScoreboardEntry, team);
            }
            if (prev != null
                    && highlightedScoreboardEntry != null
                    && highlightedScoreboardEntry.equals(prev.getScoreboardName())) {
                PlayerData data = players.get(highlighted);
                PlayerTeam original = data != null && data.originalTeamName != null
                        ? server.getScoreboard().getPlayerTeam(data.originalTeamName)
                        : null;
                if (original != null) {
                    server.getScoreboard().addPlayerToTeam(prev.getScoreboardName(), original);
                }
            }
            highlighted = null;
            highlightedScoreboardEntry = null;
        }
    }

    private void clearSelectionTeam() {
        clearHighlight(); // clears any member
        // After the highlight is cleared the select team itself is removed.
        PlayerTeam team = server.getScoreboard().getPlayerTeam(TEAM_SELECT);
        if (team != null) {
            server.getScoreboard().removePlayerTeam(team);
        }
    }

    private PlayerTeam getOrCreateTeam(String name, ChatFormatting color) {
        // The colour is set again on every call, so an existing team takes the requested colour.
        ServerScoreboard scoreboard = server.getScoreboard();
        PlayerTeam team = scoreboard.getPlayerTeam(name);
        if (team == null) {
            team = scoreboard.addPlayerTeam(name);
        }
        team.setColor(color);
        return team;
    }

    private void prepareBlockRoundResults() {
        // Results are shown on the existing avatars. Their chunks are held loaded and they can no
        // longer be hit.
        for (Map.Entry<UUID, PlayerData> entry : players.entrySet()) {
            ServerPlayer player =
                    server.getPlayerList().getPlayer(entry.getKey());
            // Read before restorePlayerFlags clears it. Frozen hiders show grid-aligned (STATE_RESULT),
            // the rest free (STATE_FREE_SNAPSHOT).
            boolean gridAligned = entry.getValue().frozen;
            // Flags are restored only for online players, but the avatar state is set either way.
            if (player != null) {
                restorePlayerFlags(player, entry.getValue());
            }
            BlockAvatarEntity avatar = blockAvatars.get(entry.getKey());
            if (avatar == null || avatar.isRemoved()) {
                continue;
            }
            avatar.setAvatarState(gridAligned
                    ? BlockAvatarEntity.STATE_RESULT : BlockAvatarEntity.STATE_FREE_SNAPSHOT);
            avatar.setTargetable(false);
            avatar.setDeltaMovement(Vec3.ZERO);
            retainPresentationChunk(avatar);
        }
        // The client maps are reset, then only avatar skins from each currentSkin are registered
        // again.
        skins.clear();
        poses.clear();
        modelRotations.clear();
        sendToAll(new MechaPayloads.RoundResetS2C());
        for (Map.Entry<UUID, PlayerData> entry : players.entrySet()) {
            BlockAvatarEntity avatar = blockAvatars.get(entry.getKey());
            byte[] skin = entry.getValue().currentSkin;
            if (avatar != null && !avatar.isRemoved() && skin != null) {
                byte[] copy = skin.clone();
                skins.put(avatar.getUUID(), copy);
                sendToAll(new MechaPayloads.SkinDataS2C(avatar.getUUID(), copy));
            }
        }
        spawnBlockFoundMarkers();
    }

    private void spawnBlockFoundMarkers() {
        // One marker per caught hider at the capture spot, with the capture skin, or the current
        // skin when none was recorded.
        PlayerTeam team = getOrCreateTeam(TEAM_FOUND, ChatFormatting.YELLOW);
        team.setNameTagVisibility(Team.Visibility.NEVER);
        team.setCollisionRule(Team.CollisionRule.NEVER);
        for (Map.Entry<UUID, PlayerData> entry : players.entrySet()) {
            PlayerData data = entry.getValue();
            if (!data.dead || data.capturePosition == null || data.captureDimension == null) {
                continue;
            }
            ServerLevel level = server.getLevel(data.captureDimension);
            if (level == null) {
                continue;
            }
            BlockAvatarEntity marker = new BlockAvatarEntity(CamoCraft.BLOCK_AVATAR, level);
            // The marker owns itself and is not targetable, so hit handling does not treat it as a
            // hider.
            marker.setOwnerUuid(marker.getUUID());
            marker.setAvatarState(data.captureGridAligned
                    ? BlockAvatarEntity.STATE_RESULT : BlockAvatarEntity.STATE_FREE_SNAPSHOT);
            marker.setTargetable(false);
            marker.setPos(data.capturePosition);
            marker.setYRot(data.captureYaw);
            marker.setXRot(0.0F);
            marker.setGlowingTag(true);
            if (level.addFreshEntity(marker)) {
                blockResultMarkers.add(marker);
                retainPresentationChunk(marker);
                server.getScoreboard().addPlayerToTeam(marker.getScoreboardName(), team);
                byte[] skin = data.captureSkin != null ? data.captureSkin : data.currentSkin;
                if (skin != null) {
                    byte[] copy = skin.clone();
                    skins.put(marker.getUUID(), copy);
                    sendToAll(new MechaPayloads.SkinDataS2C(marker.getUUID(), copy));
                }
            }
        }
    }

    private List<ClassicSurvivorSnapshot> captureClassicSurvivorSnapshots() {
        // Skips offline or caught players. The skin comes from skins or else currentSkin, and the
        // yaw from a rotation override or else the body yaw.
        List<ClassicSurvivorSnapshot> snapshots = new ArrayList<>();
        for (Map.Entry<UUID, PlayerData> entry : players.entrySet()) {
            PlayerData data = entry.getValue();
            if (data.hunter || data.dead) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) {
                continue;
            }
            byte[] skin = skins.get(entry.getKey());
            if (skin == null) {
                skin = data.currentSkin;
            }
            Integer rotation = modelRotations.get(entry.getKey());
            float yaw = rotation == null ? player.yBodyRot : rotation / 10.0F;
            snapshots.add(new ClassicSurvivorSnapshot(player.getProfile(), player.position(),
                    player.level().dimension(), yaw, skin == null ? null : skin.clone(),
                    poses.getOrDefault(entry.getKey(), -1)));
        }
        return snapshots;
    }

    private void spawnClassicSurvivorMarkers(List<ClassicSurvivorSnapshot> snapshots) {
        // No snapshots means no survivor team is created.
        if (snapshots.isEmpty()) {
            return;
        }
        PlayerTeam team = getOrCreateTeam(TEAM_SURVIVOR, ChatFormatting.AQUA);
        team.setNameTagVisibility(Team.Visibility.NEVER);
        team.setCollisionRule(Team.CollisionRule.NEVER);
        for (ClassicSurvivorSnapshot snapshot : snapshots) {
            ServerLevel level = server.getLevel(snapshot.dimension());
            if (level == null) {
                continue;
            }
            RoundEndMannequin marker = new RoundEndMannequin(level);
            if (snapshot.profile() != null) {
                marker.useProfile(snapshot.profile());
            }
            marker.setPos(snapshot.position());
            marker.setYRot(snapshot.yaw());
            marker.setYBodyRot(snapshot.yaw());
            marker.setYHeadRot(snapshot.yaw());
            marker.setPose(Pose.STANDING);
            marker.setDeltaMovement(Vec3.ZERO);
            marker.setNoGravity(true);
            marker.setInvulnerable(true);
            marker.setSilent(true);
            marker.setCustomNameVisible(false);
            marker.setGlowingTag(true);
            // Markers the level refuses are skipped before any ticket or team is taken.
            if (!level.addFreshEntity(marker)) {
                continue;
            }
            retainPresentationChunk(marker);
            server.getScoreboard().addPlayerToTeam(marker.getScoreboardName(), team);
            roundEndMarkers.add(new RoundEndMarker(
                    marker, snapshot.position(), snapshot.yaw()));
            UUID markerId = marker.getUUID();
            if (snapshot.skin() != null) {
                byte[] markerSkin = snapshot.skin().clone();
                skins.put(markerId, markerSkin);
                sendToAll(new MechaPayloads.SkinDataS2C(markerId, markerSkin));
            }
            if (snapshot.poseId() >= 0) {
                poses.put(markerId, snapshot.poseId());
                sendToAll(new MechaPayloads.PoseS2C(markerId, snapshot.poseId()));
            }
            // Yaw becomes tenths in 0..3599: 270.4 gives 2704 and -90 gives 2700.
            int rotationTenths = Math.floorMod(Math.round(snapshot.yaw() * 10.0F), 3600);
            modelRotations.put(markerId, rotationTenths);
            sendToAll(new MechaPayloads.ModelRotationS2C(markerId, rotationTenths));
        }
    }

    // ---------------------------------------------------------------- 見つかったマーカー（捕獲位置に置く動かないマネキン）

    private void spawnFoundMarkers() {
        // Old markers are removed first. Survivor markers are appended to the same list
        // afterwards.
        clearRoundEndMarkers();
        PlayerTeam team = getOrCreateTeam(TEAM_FOUND, ChatFormatting.YELLOW);
        team.setNameTagVisibility(Team.Visibility.NEVER);
        team.setCollisionRule(Team.CollisionRule.NEVER);
        for (PlayerData data : players.values()) {
            if (!data.dead || data.capturePosition == null || data.captureDimension == null) {
                continue;
            }
            ServerLevel level = server.getLevel(data.captureDimension);
            if (level == null) {
                continue;
            }
            RoundEndMannequin marker = new RoundEndMannequin(level);
            if (data.captureProfile != null) {
                marker.useProfile(data.captureProfile);
            }
            marker.setPos(data.capturePosition);
            marker.setYRot(data.captureYaw);
            marker.setYBodyRot(data.captureYaw);
            marker.setYHeadRot(data.captureYaw);
            marker.setPose(Pose.STANDING);
            marker.setDeltaMovement(Vec3.ZERO);
            marker.setNoGravity(true);
            marker.setInvulnerable(true);
            marker.setSilent(true);
            marker.setCustomNameVisible(false);
            marker.setGlowingTag(true);
            if (!level.addFreshEntity(marker)) {
                continue;
            }
            retainPresentationChunk(marker);
            server.getScoreboard().addPlayerToTeam(marker.getScoreboardName(), team);
            roundEndMarkers.add(new RoundEndMarker(
                    marker, data.capturePosition, data.captureYaw));
            UUID markerId = marker.getUUID();
            if (data.captureSkin != null) {
                byte[] markerSkin = data.captureSkin.clone();
                skins.put(markerId, markerSkin);
                sendToAll(new MechaPayloads.SkinDataS2C(
                        markerId, markerSkin));
            }
            if (data.capturePoseId >= 0) {
                poses.put(markerId, data.capturePoseId);
                sendToAll(new MechaPayloads.PoseS2C(markerId, data.capturePoseId));
            }
            // Same tenths conversion as for survivors, so client models face the capture yaw.
            int markerRotationTenths = Math.floorMod(
                    Math.round(data.captureYaw * 10.0F), 3600);
            modelRotations.put(markerId, markerRotationTenths);
            sendToAll(new MechaPayloads.ModelRotationS2C(
                    markerId, markerRotationTenths));
        }
    }

    private void maintainRoundEndMarkers() {
        // Skips removed markers and puts the rest back in place, facing and glowing each ended
        // tick.
        for (RoundEndMarker markerData : roundEndMarkers) {
            RoundEndMannequin marker = markerData.entity();
            if (marker.isRemoved()) {
                continue;
            }
            marker.setPos(markerData.position());
            marker.setYRot(markerData.yaw());
            marker.setYBodyRot(markerData.yaw());
            marker.setYHeadRot(markerData.yaw());
            marker.setDeltaMovement(Vec3.ZERO);
            marker.setGlowingTag(true);
        }
    }

    private void clearRoundEndMarkers() {
        // Releases each marker's chunk ticket even if the marker was already removed.
        for (RoundEndMarker markerData : roundEndMarkers) {
            RoundEndMannequin marker = markerData.entity();
            releasePresentationChunk(marker.getUUID());
            if (!marker.isRemoved()) {
                marker.discard();
            }
        }
        roundEndMarkers.clear();
    }

    private void clearRoundEndPresentation() {
        // Removes markers and result blocks, clears player glow, and drops the survivor and found
        // teams.
        clearRoundEndMarkers();
        for (BlockAvatarEntity marker : blockResultMarkers) {
            releasePresentationChunk(marker.getUUID());
            if (!marker.isRemoved()) {
                marker.discard();
            }
        }
        blockResultMarkers.clear();
        for (UUID uuid : players.keySet()) {
            ServerPlayer player =
                    server.getPlayerList().getPlayer(uuid);
            if (player != null) {
                player.setGlowingTag(false);
            }
        }
        ServerScoreboard scoreboard = server.getScoreboard();
        PlayerTeam survivorTeam = scoreboard.getPlayerTeam(TEAM_SURVIVOR);
        if (survivorTeam != null) {
            scoreboard.removePlayerTeam(survivorTeam);
        }
        PlayerTeam foundTeam = scoreboard.getPlayerTeam(TEAM_FOUND);
        if (foundTeam != null) {
            scoreboard.removePlayerTeam(foundTeam);
        }
    }

    // ---------------------------------------------------------------- 支給、クリーンアップ、同期

    private void givePaintGun(ServerPlayer player) {
        // Does nothing if a gun is already held. When the inventory is full the gun replaces the
        // selected item, which is dropped.
        if (hasPaintGun(player)) {
            return;
        }
        Inventory inventory = player.getInventory();
        ItemStack gun = new ItemStack(CamoCraft.PAINT_GUN);
        if (!inventory.add(gun)) {
            ItemStack displaced = inventory.setSelectedItem(gun);
            if (!displaced.isEmpty()) {
                player.drop(displaced, false);
            }
        }
        inventory.setChanged();
    }

    private void initializeHunterAmmo(ServerPlayer hunter, PlayerData data) {
        // Starts at 5 shots, with the first free shot 1200 ticks after release.
        data.hunterAmmo = HUNTER_START_AMMO;
        data.nextAmmoGrantTick = server.getTickCount() + HUNTER_AMMO_REFILL_TICKS;
        syncAmmo(hunter, data);
    }

    private void tickHunterAmmo() {
        // Catches up on missed grants: with next at 1000 and now at 3450, grants = 1 + 2450/1200 =
        // 3, ammo goes up by 3 and next becomes 4600.
        int now = server.getTickCount();
        for (Map.Entry<UUID, PlayerData> entry : players.entrySet()) {
            PlayerData data = entry.getValue();
            if (!data.hunter || data.nextAmmoGrantTick <= 0 || now < data.nextAmmoGrantTick) {
                continue;
            }
            int grants = 1
                    + (now - data.nextAmmoGrantTick) / HUNTER_AMMO_REFILL_TICKS;
            data.hunterAmmo += grants;
            data.nextAmmoGrantTick +=
                    grants * HUNTER_AMMO_REFILL_TICKS;
            ServerPlayer hunter =
                    server.getPlayerList().getPlayer(entry.getKey());
            if (hunter != null) {
                syncAmmo(hunter, data);
            }
        }
    }

    private void grantHunterAmmo(ServerPlayer hunter, int amount) {
        PlayerData data = players.get(hunter.getUUID());
        // Bonus ammo only during SEEKING for hunters, and only for positive amounts.
        if (phase != GamePhase.SEEKING
                || data == null
                || !data.hunter
                || amount <= 0) {
            return;
        }
        data.hunterAmmo += amount;
        syncAmmo(hunter, data);
    }

    private void syncAmmoToHunters() {
        // Sends ammo to online hunters; tick calls it twice a second during SEEKING.
        for (Map.Entry<UUID, PlayerData> entry : players.entrySet()) {
            PlayerData data = entry.getValue();
            if (!data.hunter) {
                continue;
            }
            ServerPlayer hunter =
                    server.getPlayerList().getPlayer(entry.getKey());
            if (hunter != null) {
                syncAmmo(hunter, data);
            }
        }
    }

    private void syncAmmo(ServerPlayer hunter, PlayerData data) {
        // With no timer running, the full refill period is shown. Otherwise the ticks left,
        // clamped at 0.
        int refillTicks = data.nextAmmoGrantTick <= 0
                ? HUNTER_AMMO_REFILL_TICKS
                : Math.max(0, data.nextAmmoGrantTick - server.getTickCount());
        ServerPlayNetworking.send(hunter,
                new MechaPayloads.HunterAmmoS2C(data.hunterAmmo, refillTicks));
    }

    private void clearHunterAmmoState() {
        // -1 ammo with 0 ticks is the reset sent to each online participant; the timers are
        // zeroed.
        MechaPayloads.HunterAmmoS2C reset =
                new MechaPayloads.HunterAmmoS2C(-1, 0);
        for (Map.Entry<UUID, PlayerData> entry : players.entrySet()) {
            PlayerData data = entry.getValue();
            data.hunterAmmo = 0;
            data.nextAmmoGrantTick = 0;
            ServerPlayer participant =
                    server.getPlayerList().getPlayer(entry.getKey());
            if (participant != null) {
                ServerPlayNetworking.send(participant, reset);
            }
        }
    }

    private boolean hasPaintGun(ServerPlayer player) {
        // Searches every inventory slot, not just the hotbar.
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (isPaintGun(inv.getItem(i))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPaintGun(ItemStack stack) {
        // Matches on the item type alone.
        return stack.is(CamoCraft.PAINT_GUN);
    }

    private void removePaintGunsFromParticipants() {
        for (UUID uuid : players.keySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player == null) {
                continue;
            }
            removePaintGunsFromPlayer(player);
        }
    }

    private void removePaintGunsFromPlayer(ServerPlayer player) {
        // Empties every gun from the inventory, the open menu's slots and the cursor stack, then
        // pushes the changes to the client.
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (isPaintGun(inventory.getItem(slot))) {
                inventory.setItem(slot, ItemStack.EMPTY);
            }
        }
        inventory.setChanged();

        for (Slot menuSlot : player.containerMenu.slots) {
            if (isPaintGun(menuSlot.getItem())) {
                menuSlot.set(ItemStack.EMPTY);
            }
        }
        if (isPaintGun(player.containerMenu.getCarried())) {
            player.containerMenu.setCarried(ItemStack.EMPTY);
        }
        player.containerMenu.broadcastChanges();
    }

    public static boolean isRoundInteractionLocked(Player player) {
        if (player instanceof ServerPlayer serverPlayer
                && serverPlayer.level().getServer() != null) {
            GameManager manager = get(serverPlayer.level().getServer());
            // Interaction is locked in every active phase from SELECTING to ENDED.
            boolean active = manager.phase == GamePhase.SELECTING
                    || manager.phase == GamePhase.COUNTDOWN
                    || manager.phase == GamePhase.HIDING
                    || manager.phase == GamePhase.SEEKING
                    || manager.phase == GamePhase.ENDED;
            return active;
        }
        return false;
    }

    public static boolean canUsePaintGun(Player player) {
        if (player instanceof ServerPlayer serverPlayer
                && serverPlayer.level().getServer() != null) {
            GameManager manager = get(serverPlayer.level().getServer());
            PlayerData data = manager.players.get(player.getUUID());
            // Non-participants may fire only while no round runs. Participants need to be living
            // seeking hunters with ammo.
            if (data == null) {
                return manager.phase == GamePhase.IDLE;
            }
            return manager.phase == GamePhase.SEEKING
                    && data.hunter
                    && serverPlayer.isAlive()
                    && data.hunterAmmo > 0;
        }
        return true;
    }

    public static boolean tryConsumePaintGunAmmo(Player player) {
        if (player instanceof ServerPlayer serverPlayer
                && serverPlayer.level().getServer() != null) {
            GameManager manager = get(serverPlayer.level().getServer());
            PlayerData data = manager.players.get(player.getUUID());
            // Non-participants fire without spending ammo. Otherwise one shot is taken only when
            // the same checks as canUsePaintGun pass.
            if (data == null) {
                return true;
            }
            if (manager.phase != GamePhase.SEEKING
                    || !data.hunter
                    || !serverPlayer.isAlive()
                    || data.hunterAmmo <= 0) {
                return false;
            }
            data.hunterAmmo--;
            manager.syncAmmo(serverPlayer, data);
            return true;
        }
        return true;
    }

    public static void refundPaintGunAmmo(Player player) {
        if (player instanceof ServerPlayer serverPlayer
                && serverPlayer.level().getServer() != null) {
            GameManager manager = get(serverPlayer.level().getServer());
            PlayerData data = manager.players.get(player.getUUID());
            // Gives a shot back only to a living seeking hunter, and sends the new count.
            if (manager.phase == GamePhase.SEEKING
                    && data != null
                    && data.hunter
                    && serverPlayer.isAlive()) {
                data.hunterAmmo++;
                manager.syncAmmo(serverPlayer, data);
            }
        }
    }

    private MechaPayloads.GameStateS2C buildState() {
        List<UUID> hunters = new ArrayList<>();
        List<UUID> frozenHiders = new ArrayList<>();
        List<UUID> invisibleHiders = new ArrayList<>();
        int now = server.getTickCount();
        // Lists hunters, frozen living hiders and invisible living hiders. Converted hiders appear
        // among hunters only.
        for (var e : players.entrySet()) {
            if (e.getValue().hunter) {
                hunters.add(e.getKey());
            }
            if (!e.getValue().hunter && !e.getValue().dead && e.getValue().frozen) {
                frozenHiders.add(e.getKey());
            }
            if (!e.getValue().hunter
                    && !e.getValue().dead
                    && e.getValue().invisibleUntilTick > now) {
                invisibleHiders.add(e.getKey());
            }
        }
        // With no map, the centre is sent as zero. Phase and mode go as enum ordinals.
        Vec3 c = mapCenter == null ? Vec3.ZERO : mapCenter;
        return new MechaPayloads.GameStateS2C(
                phase.ordinal(), Math.max(phaseTicks, 0),
                hideTicksTotal, searchTicksTotal, roundEndTicksTotal,
                hunters, new ArrayList<>(players.keySet()), frozenHiders,
                invisibleHiders,
                c.x, c.y, c.z, winner, survivors, roundMode.ordinal());
    }

    private void syncStateToAll() {
        // Full state to every online player.
        sendToAll(buildState());
    }

    private List<MechaPayloads.PointsEntry> buildPoints() {
        List<MechaPayloads.PointsEntry> list = new ArrayList<>();
        for (var e : players.entrySet()) {
            PlayerData d = e.getValue();
            // Includes living hiders and converted hiders and leaves out original hunters, so the
            // list covers everyone who started hiding.
            boolean startedAsHider = !d.hunter || d.dead;
            if (startedAsHider) {
                list.add(new MechaPayloads.PointsEntry(e.getKey(), d.name, d.points, d.dead));
            }
        }
        return list;
    }

    private int snapshotTicksLeft() {
        // Ticks until the next 600-tick snapshot: a seekElapsed of 650 gives 550, and multiples of
        // 600 give 600.
        return 600 - (seekElapsed % 600);
    }

    private void sendPointsToHiders() {
        // The same payload goes to every online non-hunter.
        MechaPayloads.PointsS2C payload = new MechaPayloads.PointsS2C(buildPoints(), snapshotTicksLeft());
        for (var e : players.entrySet()) {
            if (!e.getValue().hunter) {
                ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
                if (p != null) {
                    ServerPlayNetworking.send(p, payload);
                }
            }
        }
    }

    private void sendPointsToHunters() {
        // The same payload goes to every online hunter, converted hiders included.
        MechaPayloads.PointsS2C payload = new MechaPayloads.PointsS2C(buildPoints(), snapshotTicksLeft());
        for (var e : players.entrySet()) {
            if (e.getValue().hunter) {
                ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
                if (p != null) {
                    ServerPlayNetworking.send(p, payload);
                }
            }
        }
    }

    private void sendPointsToAll(boolean force) {
        // Sends the points to every online player.
        MechaPayloads.PointsS2C payload = new MechaPayloads.PointsS2C(buildPoints(), snapshotTicksLeft());
        sendToAll(payload);
    }

    private void sendToAll(CustomPacketPayload payload) {
        // Goes to every online player, participant or not.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            ServerPlayNetworking.send(p, payload);
        }
    }

    private void broadcast(Component message) {
        // Chat message to everyone, not as an overlay.
        server.getPlayerList().broadcastSystemMessage(message, false);
    }

    private void playToAll(SoundEvent sound, float volume, float pitch) {
        // Plays the sound at each player's position in their own level.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            p.level().playSound(
                    null, p.getX(), p.getY(), p.getZ(), sound, SoundSource.PLAYERS, volume, pitch);
        }
    }

    public GamePhase getPhase() {
        return phase;
    }
}
