/*
 * Defines the custom network messages exchanged between client and server as payload records, each
 * with its own Type identifier in the camocraft namespace and a StreamCodec. Every codec is built
 * from a private write method as encoder and a private constructor reading a FriendlyByteBuf as
 * decoder, so each record's wire format is exactly the sequence of calls in those two places. The
 * records with S2C in their names go in the clientbound play registry and those with C2S in the
 * serverbound one, both through register(). GameStateS2C decodes its count-prefixed lists with the
 * shared helpers readUuidList and readStringList, while PointsS2C has its own entry reader.
 */
package me.dranevex.camocraft.net;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Has no state and is never instantiated; it only groups the payload records, their shared helpers
 * and the registration step.
 */
public final class MechaPayloads {
    private MechaPayloads() {
    }

    /**
     * Gives every payload identifier the same namespace, so the path "points" becomes
     * camocraft:points; paths must differ between payloads so that each Type gets its own
     * identifier.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("camocraft", path);
    }

    /**
     * Each record calls this factory for its TYPE constant, and T is inferred from the field type
     * it is assigned to.
     */
    static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> payloadType(String path) {
        return new CustomPacketPayload.Type<>(id(path));
    }

    // ===== S2C =====

    public record GameStateS2C(
            int phase,
            int phaseTicksLeft,
            int hideTicksTotal,
            int searchTicksTotal,
            int roundEndTicksTotal,
            List<UUID> hunters,
            List<UUID> participants,
            List<UUID> frozenHiders,
            List<UUID> invisibleHiders,
            double centerX, double centerY, double centerZ,
            int winner,
            List<String> survivors,
            int roundMode
    ) implements CustomPacketPayload {
        /**
         * Carries a full round snapshot: five VarInt phase and tick counters, four UUID lists, a
         * center point as three doubles, a winner code, survivor names and a round mode, in that
         * order on the wire.
         */
        public static final CustomPacketPayload.Type<GameStateS2C> TYPE = payloadType("game_state");

        /**
         * The encoder is the instance method write, called as write on the value with the buffer,
         * and the decoder is the private buffer constructor; the same pairing is used by every
         * record with fields.
         */
        public static final StreamCodec<FriendlyByteBuf, GameStateS2C> CODEC =
                CustomPacketPayload.codec(GameStateS2C::write, GameStateS2C::new);

        /**
         * Java evaluates constructor arguments left to right, so these reads consume the buffer in
         * the same order write filled it; moving one read or one write shifts every later field
         * and corrupts the decode.
         */
        private GameStateS2C(FriendlyByteBuf buf) {
            this(
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    readUuidList(buf),
                    readUuidList(buf),
                    readUuidList(buf),
                    readUuidList(buf),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readVarInt(),
                    readStringList(buf),
                    buf.readVarInt()
            );
        }

        private void write(FriendlyByteBuf buf) {
            buf.writeVarInt(phase);
            buf.writeVarInt(phaseTicksLeft);
            buf.writeVarInt(hideTicksTotal);
            buf.writeVarInt(searchTicksTotal);
            buf.writeVarInt(roundEndTicksTotal);
            // Each list goes out as a VarInt count followed by its elements, the shape
            // readUuidList expects; an empty list costs one byte, and two hunters cost 1 + 2 × 16
            // = 33 bytes.
            buf.writeVarInt(hunters.size());
            for (UUID u : hunters) buf.writeUUID(u);
            buf.writeVarInt(participants.size());
            for (UUID u : participants) buf.writeUUID(u);
            buf.writeVarInt(frozenHiders.size());
            for (UUID u : frozenHiders) buf.writeUUID(u);
            buf.writeVarInt(invisibleHiders.size());
            for (UUID u : invisibleHiders) buf.writeUUID(u);
            // Doubles are written as fixed eight-byte values rather than VarInts, so the center
            // point always takes 24 bytes whatever its coordinates.
            buf.writeDouble(centerX);
            buf.writeDouble(centerY);
            buf.writeDouble(centerZ);
            buf.writeVarInt(winner);
            // readStringList reads each survivor name back with a 64-character cap, so the names
            // written here have to fit within it.
            buf.writeVarInt(survivors.size());
            for (String s : survivors) buf.writeUtf(s);
            buf.writeVarInt(roundMode);
        }

        @Override
        public CustomPacketPayload.Type<GameStateS2C> type() {
            return TYPE;
        }
    }

    /**
     * One scoreboard row; it has no codec of its own and is encoded field by field inside
     * PointsS2C.
     */
    public record PointsEntry(UUID uuid, String name, int points, boolean dead) {
    }

    public record PointsS2C(List<PointsEntry> entries, int snapshotTicksLeft) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PointsS2C> TYPE = payloadType("points");

        public static final StreamCodec<FriendlyByteBuf, PointsS2C> CODEC =
                CustomPacketPayload.codec(PointsS2C::write, PointsS2C::new);

        /**
         * The entry list has to be read before snapshotTicksLeft because write puts that trailing
         * counter after the last entry.
         */
        private PointsS2C(FriendlyByteBuf buf) {
            this(readEntries(buf), buf.readVarInt());
        }

        /**
         * Reads a VarInt count, then for each entry a UUID, a name of at most 64 characters, a
         * VarInt and a boolean, mirroring the loop in write.
         */
        private static List<PointsEntry> readEntries(FriendlyByteBuf buf) {
            int n = buf.readVarInt();
            List<PointsEntry> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                list.add(new PointsEntry(buf.readUUID(), buf.readUtf(64), buf.readVarInt(), buf.readBoolean()));
            }
            return list;
        }

        private void write(FriendlyByteBuf buf) {
            buf.writeVarInt(entries.size());
            for (PointsEntry e : entries) {
                buf.writeUUID(e.uuid());
                // This 64-character limit has to match the readUtf(64) in readEntries.
                buf.writeUtf(e.name(), 64);
                buf.writeVarInt(e.points());
                buf.writeBoolean(e.dead());
            }
            buf.writeVarInt(snapshotTicksLeft);
        }

        @Override
        public CustomPacketPayload.Type<PointsS2C> type() {
            return TYPE;
        }
    }

    public record SkinDataS2C(UUID uuid, byte[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SkinDataS2C> TYPE = payloadType("skin_data");

        public static final StreamCodec<FriendlyByteBuf, SkinDataS2C> CODEC =
                CustomPacketPayload.codec(SkinDataS2C::write, SkinDataS2C::new);

        private SkinDataS2C(FriendlyByteBuf buf) {
            // The byte array arrives length-prefixed, and decoding accepts at most 64 * 1024 =
            // 65536 bytes.
            this(buf.readUUID(), buf.readByteArray(64 * 1024));
        }

        private void write(FriendlyByteBuf buf) {
            buf.writeUUID(uuid);
            buf.writeByteArray(data);
        }

        @Override
        public CustomPacketPayload.Type<SkinDataS2C> type() {
            return TYPE;
        }
    }

    public record RoundResetS2C() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RoundResetS2C> TYPE = payloadType("round_reset");

        /**
         * Has no fields: the encoder writes nothing and the decoder just builds a new instance, so
         * the packet body is empty and only its type carries meaning.
         */
        public static final StreamCodec<FriendlyByteBuf, RoundResetS2C> CODEC =
                CustomPacketPayload.codec((v, b) -> {
                }, buf -> new RoundResetS2C());

        @Override
        public CustomPacketPayload.Type<RoundResetS2C> type() {
            return TYPE;
        }
    }

    // ===== Animation pose sync =====

    public record PoseS2C(UUID uuid, int poseId) implements CustomPacketPayload {
        /**
         * Carries the UUID of the player the pose belongs to alongside the id, whereas SetPoseC2S
         * carries only the id.
         */
        public static final CustomPacketPayload.Type<PoseS2C> TYPE = payloadType("pose_s2c");
        public static final StreamCodec<FriendlyByteBuf, PoseS2C> CODEC =
                CustomPacketPayload.codec(PoseS2C::write, PoseS2C::new);

        private PoseS2C(FriendlyByteBuf buf) { this(buf.readUUID(), buf.readVarInt()); }
        private void write(FriendlyByteBuf buf) {
            buf.writeUUID(uuid);
            // As a VarInt, a pose id from 0 to 127 takes one byte.
            buf.writeVarInt(poseId);
        }
        @Override public CustomPacketPayload.Type<PoseS2C> type() { return TYPE; }
    }

    public record SetPoseC2S(int poseId) implements CustomPacketPayload {
        /**
         * Only the pose id travels in this direction, as a single VarInt.
         */
        public static final CustomPacketPayload.Type<SetPoseC2S> TYPE = payloadType("set_pose");
        public static final StreamCodec<FriendlyByteBuf, SetPoseC2S> CODEC =
                CustomPacketPayload.codec(SetPoseC2S::write, SetPoseC2S::new);

        private SetPoseC2S(FriendlyByteBuf buf) { this(buf.readVarInt()); }
        private void write(FriendlyByteBuf buf) { buf.writeVarInt(poseId); }
        @Override public CustomPacketPayload.Type<SetPoseC2S> type() { return TYPE; }
    }

    // ===== Model rotation =====

    public record ModelRotationS2C(UUID uuid, int rotationTenths) implements CustomPacketPayload {
        /**
         * Pairs a UUID with a rotation held as an integer; as a VarInt, 900 is above 127 and below
         * 16384 and so takes two bytes, while any negative value takes five.
         */
        public static final CustomPacketPayload.Type<ModelRotationS2C> TYPE = payloadType("model_rotation_s2c");
        public static final StreamCodec<FriendlyByteBuf, ModelRotationS2C> CODEC =
                CustomPacketPayload.codec(ModelRotationS2C::write, ModelRotationS2C::new);

        private ModelRotationS2C(FriendlyByteBuf buf) { this(buf.readUUID(), buf.readVarInt()); }
        private void write(FriendlyByteBuf buf) { buf.writeUUID(uuid); buf.writeVarInt(rotationTenths); }
        @Override public CustomPacketPayload.Type<ModelRotationS2C> type() { return TYPE; }
    }

    public record SetModelRotationC2S(int rotationTenths) implements CustomPacketPayload {
        /**
         * Holds the same integer rotation as ModelRotationS2C but without a UUID.
         */
        public static final CustomPacketPayload.Type<SetModelRotationC2S> TYPE = payloadType("set_model_rotation");
        public static final StreamCodec<FriendlyByteBuf, SetModelRotationC2S> CODEC =
                CustomPacketPayload.codec(SetModelRotationC2S::write, SetModelRotationC2S::new);

        private SetModelRotationC2S(FriendlyByteBuf buf) { this(buf.readVarInt()); }
        private void write(FriendlyByteBuf buf) { buf.writeVarInt(rotationTenths); }
        @Override public CustomPacketPayload.Type<SetModelRotationC2S> type() { return TYPE; }
    }

    // ===== C2S =====

    public record UploadSkinC2S(byte[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<UploadSkinC2S> TYPE = payloadType("upload_skin");

        public static final StreamCodec<FriendlyByteBuf, UploadSkinC2S> CODEC =
                CustomPacketPayload.codec(UploadSkinC2S::write, UploadSkinC2S::new);

        private UploadSkinC2S(FriendlyByteBuf buf) {
            // Decoding accepts uploads of at most 30000 bytes, less than the 65536 bytes
            // SkinDataS2C accepts.
            this(buf.readByteArray(30000));
        }

        private void write(FriendlyByteBuf buf) {
            buf.writeByteArray(data);
        }

        @Override
        public CustomPacketPayload.Type<UploadSkinC2S> type() {
            return TYPE;
        }
    }

    public record WhistleC2S() implements CustomPacketPayload {
        /**
         * Same empty body as RoundResetS2C: the type alone is the message.
         */
        public static final CustomPacketPayload.Type<WhistleC2S> TYPE = payloadType("whistle");

        public static final StreamCodec<FriendlyByteBuf, WhistleC2S> CODEC =
                CustomPacketPayload.codec((v, b) -> {
                }, buf -> new WhistleC2S());

        @Override
        public CustomPacketPayload.Type<WhistleC2S> type() {
            return TYPE;
        }
    }

    // ===== Clones =====

    public record PlaceCloneC2S(int visualRotationTenths) implements CustomPacketPayload {
        /**
         * Holds a single integer rotation, encoded as one VarInt.
         */
        public static final CustomPacketPayload.Type<PlaceCloneC2S> TYPE = payloadType("place_clone");

        public static final StreamCodec<FriendlyByteBuf, PlaceCloneC2S> CODEC =
                CustomPacketPayload.codec(PlaceCloneC2S::write, PlaceCloneC2S::new);

        private PlaceCloneC2S(FriendlyByteBuf buf) {
            this(buf.readVarInt());
        }

        private void write(FriendlyByteBuf buf) {
            buf.writeVarInt(visualRotationTenths);
        }

        @Override
        public CustomPacketPayload.Type<PlaceCloneC2S> type() {
            return TYPE;
        }
    }

    // ===== Invisibility =====

    public record UseInvisibilityC2S() implements CustomPacketPayload {
        /**
         * Also an empty-bodied payload like WhistleC2S; receiving the type is the whole message.
         */
        public static final CustomPacketPayload.Type<UseInvisibilityC2S> TYPE = payloadType("use_invisibility");

        public static final StreamCodec<FriendlyByteBuf, UseInvisibilityC2S> CODEC =
                CustomPacketPayload.codec((v, b) -> {
                }, buf -> new UseInvisibilityC2S());

        @Override
        public CustomPacketPayload.Type<UseInvisibilityC2S> type() {
            return TYPE;
        }
    }

    // ===== Freecam state (client → server) =====

    public record FreecamStateC2S(boolean active) implements CustomPacketPayload {
        /**
         * Holds one boolean flag, which takes a single byte on the wire.
         */
        public static final CustomPacketPayload.Type<FreecamStateC2S> TYPE = payloadType("freecam_state");
        public static final StreamCodec<FriendlyByteBuf, FreecamStateC2S> CODEC =
                CustomPacketPayload.codec(FreecamStateC2S::write, FreecamStateC2S::new);

        private FreecamStateC2S(FriendlyByteBuf buf) { this(buf.readBoolean()); }
        private void write(FriendlyByteBuf buf) { buf.writeBoolean(active); }
        @Override public CustomPacketPayload.Type<FreecamStateC2S> type() { return TYPE; }
    }

    // ===== Hunter crawl toggle (client → server) =====

    public record ToggleHunterCrawlC2S(boolean crawling) implements CustomPacketPayload {
        /**
         * Also a single boolean flag, encoded and decoded as one byte.
         */
        public static final CustomPacketPayload.Type<ToggleHunterCrawlC2S> TYPE = payloadType("toggle_hunter_crawl");
        public static final StreamCodec<FriendlyByteBuf, ToggleHunterCrawlC2S> CODEC =
                CustomPacketPayload.codec(ToggleHunterCrawlC2S::write, ToggleHunterCrawlC2S::new);

        private ToggleHunterCrawlC2S(FriendlyByteBuf buf) { this(buf.readBoolean()); }
        private void write(FriendlyByteBuf buf) { buf.writeBoolean(crawling); }
        @Override public CustomPacketPayload.Type<ToggleHunterCrawlC2S> type() { return TYPE; }
    }

    // ===== Hunter crawl state (S2C) =====

    public record HunterCrawlS2C(UUID uuid, boolean crawling) implements CustomPacketPayload {
        /**
         * Pairs a player UUID with a boolean, 16 + 1 = 17 bytes per packet.
         */
        public static final CustomPacketPayload.Type<HunterCrawlS2C> TYPE = payloadType("hunter_crawl_s2c");
        public static final StreamCodec<FriendlyByteBuf, HunterCrawlS2C> CODEC =
                CustomPacketPayload.codec(HunterCrawlS2C::write, HunterCrawlS2C::new);

        private HunterCrawlS2C(FriendlyByteBuf buf) { this(buf.readUUID(), buf.readBoolean()); }
        private void write(FriendlyByteBuf buf) { buf.writeUUID(uuid); buf.writeBoolean(crawling); }
        @Override public CustomPacketPayload.Type<HunterCrawlS2C> type() { return TYPE; }
    }

    // ===== Hunter ammo state (S2C) =====

    public record HunterAmmoS2C(int ammo, int refillTicksLeft) implements CustomPacketPayload {
        /**
         * Two VarInts, ammo first and then refillTicksLeft, matching the read order in the
         * constructor.
         */
        public static final CustomPacketPayload.Type<HunterAmmoS2C> TYPE = payloadType("hunter_ammo_s2c");
        public static final StreamCodec<FriendlyByteBuf, HunterAmmoS2C> CODEC =
                CustomPacketPayload.codec(HunterAmmoS2C::write, HunterAmmoS2C::new);

        private HunterAmmoS2C(FriendlyByteBuf buf) { this(buf.readVarInt(), buf.readVarInt()); }
        private void write(FriendlyByteBuf buf) { buf.writeVarInt(ammo); buf.writeVarInt(refillTicksLeft); }
        @Override public CustomPacketPayload.Type<HunterAmmoS2C> type() { return TYPE; }
    }

    // ===== Clone / milestone state (S2C) =====

    public record CloneStateS2C(int charges, int nextMilestone,
                                 int invisibilityCharges, int nextInvisibilityMilestone,
                                 int invisibilityTicksLeft) implements CustomPacketPayload {
        /**
         * Five VarInt counters whose order in write must match the order of the five reads in the
         * constructor, since nothing on the wire marks which value is which.
         */
        public static final CustomPacketPayload.Type<CloneStateS2C> TYPE = payloadType("clone_state_s2c");
        public static final StreamCodec<FriendlyByteBuf, CloneStateS2C> CODEC =
                CustomPacketPayload.codec(CloneStateS2C::write, CloneStateS2C::new);

        private CloneStateS2C(FriendlyByteBuf buf) {
            // The arguments are evaluated left to right, so the first VarInt becomes charges and
            // the fifth becomes invisibilityTicksLeft.
            this(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
        }

        private void write(FriendlyByteBuf buf) {
            buf.writeVarInt(charges);
            buf.writeVarInt(nextMilestone);
            buf.writeVarInt(invisibilityCharges);
            buf.writeVarInt(nextInvisibilityMilestone);
            buf.writeVarInt(invisibilityTicksLeft);
        }

        @Override
        public CustomPacketPayload.Type<CloneStateS2C> type() {
            return TYPE;
        }
    }

    // ===== Helpers =====

    private static List<UUID> readUuidList(FriendlyByteBuf buf) {
        // Reads the VarInt count written before the list, then that many 16-byte UUIDs; a count of
        // 0 gives an empty list without consuming further bytes.
        int n = buf.readVarInt();
        List<UUID> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) list.add(buf.readUUID());
        return list;
    }

    private static List<String> readStringList(FriendlyByteBuf buf) {
        // Same count-then-elements layout as readUuidList, with each string read under a
        // 64-character cap.
        int n = buf.readVarInt();
        List<String> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) list.add(buf.readUtf(64));
        return list;
    }

    /**
     * Tells Fabric how to encode and decode each payload in the direction it travels; this has to
     * run before any of these payloads is sent or received, and every type here is registered
     * once, in a single direction.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(GameStateS2C.TYPE, GameStateS2C.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PointsS2C.TYPE, PointsS2C.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SkinDataS2C.TYPE, SkinDataS2C.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RoundResetS2C.TYPE, RoundResetS2C.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PoseS2C.TYPE, PoseS2C.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ModelRotationS2C.TYPE, ModelRotationS2C.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(HunterCrawlS2C.TYPE, HunterCrawlS2C.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(HunterAmmoS2C.TYPE, HunterAmmoS2C.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CloneStateS2C.TYPE, CloneStateS2C.CODEC);
        // The serverbound registrations start here, covering the payloads the client sends to the
        // server.
        PayloadTypeRegistry.serverboundPlay().register(SetPoseC2S.TYPE, SetPoseC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SetModelRotationC2S.TYPE, SetModelRotationC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(UploadSkinC2S.TYPE, UploadSkinC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(WhistleC2S.TYPE, WhistleC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PlaceCloneC2S.TYPE, PlaceCloneC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(UseInvisibilityC2S.TYPE, UseInvisibilityC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(FreecamStateC2S.TYPE, FreecamStateC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ToggleHunterCrawlC2S.TYPE, ToggleHunterCrawlC2S.CODEC);
    }
}
