/*
 * Keeps client-side custom skins per player: received compressed data is decompressed into a pixel
 * array that backs a registered DynamicTexture and a PlayerSkin. Local edits write straight into
 * the local player's array, are re-uploaded to the GPU through refreshLocal, and are sent to the
 * server from tick or flushUpload. After the local player has painted, server data for that player
 * no longer replaces the local entry. All state is static; clearAll resets it and releases the
 * registered textures.
 */
package me.dranevex.camocraft.client.skin;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.dranevex.camocraft.CamoCraft;
import me.dranevex.camocraft.client.ClientGameState;
import me.dranevex.camocraft.client.render.BlockAvatarRenderTypes;
import me.dranevex.camocraft.game.MechaSkins;
import me.dranevex.camocraft.net.MechaPayloads;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public final class ClientSkinManager {

    private ClientSkinManager() {}

    /**
     * Pairs a row-major SKIN_SIZE×SKIN_SIZE pixel array with a texture whose id is built from the
     * UUID with hyphens removed.
     */
    private static final class Entry {
        final int[] pixels;
        final Identifier assetId;
        final Identifier texturePath;
        final DynamicTexture texture;
        final PlayerSkin skin;

        Entry(UUID uuid, int[] pixels) {
            this.pixels = pixels;
            assetId = CamoCraft.id("skins/" + uuid.toString().replace("-", ""));
            ClientAsset.ResourceTexture asset = new ClientAsset.ResourceTexture(assetId);
            texturePath = asset.texturePath();
            texture = new DynamicTexture(assetId::toString, MechaSkins.SKIN_SIZE, MechaSkins.SKIN_SIZE, true);
            // Pixels are uploaded before the texture is registered, so the first lookup already
            // finds the skin contents.
            uploadPixels();
            Minecraft.getInstance().getTextureManager().register(texturePath, texture);
            // The skin has no cape or elytra and uses the wide model.
            skin = PlayerSkin.insecure(asset, null, null, PlayerModelType.WIDE);
        }

        /**
         * Copies every pixel into the native image at index y*SKIN_SIZE+x, then uploads it; if
         * there is no image, it returns without uploading.
         */
        void uploadPixels() {
            NativeImage img = texture.getPixels();
            if (img == null) return;
            for (int y = 0; y < MechaSkins.SKIN_SIZE; y++)
                for (int x = 0; x < MechaSkins.SKIN_SIZE; x++)
                    img.setPixel(x, y, pixels[y * MechaSkins.SKIN_SIZE + x]);
            texture.upload();
        }
    }

    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();
    /**
     * Created lazily and kept outside ENTRIES, so clearAll neither releases nor drops it.
     */
    private static Entry OPAQUE_GREY_FALLBACK;
    /**
     * Set when the local pixels still need sending to the server.
     */
    private static boolean uploadPending;
    private static int uploadCooldown;
    /**
     * Set once the local player has painted, and reset only by clearAll.
     */
    private static boolean localPaintAuthority;

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Applies received skin data for a player.
     * Zero-length data clears the entry.
     */
    public static void applySkinData(UUID uuid, byte[] data) {
        if (data.length == 0) {
            // Removing an entry also releases the render types and the texture that were
            // registered for its path.
            Entry removed = ENTRIES.remove(uuid);
            if (removed != null) {
                BlockAvatarRenderTypes.release(removed.texturePath);
                Minecraft.getInstance().getTextureManager().release(removed.texturePath);
            }
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // While local authority is set, server data for the local player is ignored once that
        // player has an entry.
        if (localPaintAuthority && minecraft.player != null && uuid.equals(minecraft.player.getUUID())
                && ENTRIES.containsKey(uuid)) {
            return;
        }
        int[] pixels = MechaSkins.decompress(data);
        Entry entry = ENTRIES.get(uuid);
        if (entry == null) {
            ENTRIES.put(uuid, new Entry(uuid, pixels));
        } else {
            // Copying in place keeps the same array and registered texture, so callers holding the
            // array from getOrCreateLocalPixels see the new pixels.
            System.arraycopy(pixels, 0, entry.pixels, 0, pixels.length);
            entry.uploadPixels();
        }
    }

    public static void clearAll() {
        uploadPending = false;
        uploadCooldown = 0;
        localPaintAuthority = false;
        for (Entry e : ENTRIES.values())
            Minecraft.getInstance().getTextureManager().release(e.texturePath);
        ENTRIES.clear();
        BlockAvatarRenderTypes.clear();
    }

    /**
     * Returns true if this player has a received skin override.
     */
    public static boolean hasOverride(UUID uuid) {
        return ENTRIES.containsKey(uuid);
    }

    /**
     * Returns the PlayerSkin override for this UUID, or null if none.
     */
    public static PlayerSkin getOverrideSkin(UUID uuid) {
        Entry e = ENTRIES.get(uuid);
        return e == null ? null : e.skin;
    }

    /**
     * Returns the texture Identifier for this UUID's override, or null if none.
     */
    public static Identifier getOverrideTexture(UUID uuid) {
        Entry e = ENTRIES.get(uuid);
        return e == null ? null : e.texturePath;
    }

    /**
     * Boxed, so that null can signal a missing entry or coordinates outside the skin.
     */
    public static Integer sampleOverridePixel(UUID uuid, int x, int y) {
        Entry entry = ENTRIES.get(uuid);
        if (entry == null || x < 0 || y < 0 || x >= MechaSkins.SKIN_SIZE || y >= MechaSkins.SKIN_SIZE) return null;
        return entry.pixels[y * MechaSkins.SKIN_SIZE + x];
    }

    public static Identifier getOpaqueGreyTexture() {
        if (OPAQUE_GREY_FALLBACK == null) {
            OPAQUE_GREY_FALLBACK = new Entry(new UUID(0, 0), MechaSkins.createGreyBlockSkin());
        }
        return OPAQUE_GREY_FALLBACK.texturePath;
    }

    /**
     * Returns the local player's pixel array, creating a grey default if needed.
     */
    public static int[] getOrCreateLocalPixels() {
        Minecraft mc = Minecraft.getInstance();
        // With no player, a fresh zeroed array is returned and not stored.
        if (mc.player == null) return new int[MechaSkins.PIXEL_COUNT];
        UUID uuid = mc.player.getUUID();
        Entry e = ENTRIES.get(uuid);
        if (e == null) {
            // In block mode the default is the grey block skin; otherwise it is the plain grey
            // skin.
            int[] basePixels = ClientGameState.isBlockMode()
                    ? MechaSkins.createGreyBlockSkin()
                    : MechaSkins.createGreySkin();
            e = new Entry(uuid, basePixels);
            ENTRIES.put(uuid, e);
            // A newly created local skin is queued for sending; callers write into the returned
            // live array and then call refreshLocal.
            uploadPending = true;
        }
        return e.pixels;
    }

    /**
     * Re-upload local DynamicTexture after direct pixel modification.
     */
    public static void refreshLocal() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        Entry e = ENTRIES.get(mc.player.getUUID());
        if (e != null) e.uploadPixels();
        // The entry is marked dirty and authoritative even when no local entry exists.
        markLocalDirty();
    }

    private static void markLocalDirty() {
        uploadPending = true;
        localPaintAuthority = true;
    }

    // ── Tick: debounced upload ─────────────────────────────────────────────────

    public static void tick() {
        // The cooldown is decremented before the check, so after a flush leaves it at 1, the next
        // call brings it to 0 and may send again.
        if (uploadCooldown > 0) uploadCooldown--;
        if (uploadPending && uploadCooldown <= 0) flushUpload();
    }

    /**
     * Immediately send the local player's skin to the server.
     * Only uploads the local player's skin.
     */
    public static void flushUpload() {
        Minecraft mc = Minecraft.getInstance();
        // Without a player, a connection or a local entry, the pending flag is dropped rather than
        // kept for a later tick.
        if (mc.player == null || mc.getConnection() == null) {
            uploadPending = false;
            return;
        }
        Entry e = ENTRIES.get(mc.player.getUUID());
        if (e == null) { uploadPending = false; return; }
        uploadPending = false;
        uploadCooldown = 1;
        // The skin is sent compressed, and only if the server accepts that payload; pending is
        // already cleared either way.
        if (ClientPlayNetworking.canSend(MechaPayloads.UploadSkinC2S.TYPE))
            ClientPlayNetworking.send(new MechaPayloads.UploadSkinC2S(MechaSkins.compress(e.pixels)));
    }
}
