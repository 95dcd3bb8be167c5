/*
 * Client-side entry point that registers models, entity renderers, key bindings, the HUD, tick
 * handlers and network receivers for the mod. The end-of-tick handler updates game state, closes
 * screens the current state no longer allows, and turns key presses into screens or packets sent
 * to the server. Edge-detection flags for the clone, invisibility and crawl keys, the help
 * suppression flag and the saved GUI visibility are static, and are shared between the tick
 * handler, the disconnect handler and suppressHelpKeyUntilRelease. The disconnect and round-reset
 * handlers clear per-player data so that no stale data carries over.
 */
package me.dranevex.camocraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import me.dranevex.camocraft.CamoCraft;
import me.dranevex.camocraft.client.camera.RoundCamera;
import me.dranevex.camocraft.client.hud.MechaHud;
import me.dranevex.camocraft.client.model.BlockAvatarModel;
import me.dranevex.camocraft.client.model.PaintballModel;
import me.dranevex.camocraft.client.paint.PaintBrushRenderer;
import me.dranevex.camocraft.client.pose.PoseManager;
import me.dranevex.camocraft.client.render.BlockAvatarRenderer;
import me.dranevex.camocraft.client.render.PaintballRenderer;
import me.dranevex.camocraft.client.screen.HelpScreen;
import me.dranevex.camocraft.client.screen.PaintScreen;
import me.dranevex.camocraft.client.screen.PoseWheelScreen;
import me.dranevex.camocraft.client.skin.ClientSkinManager;
import me.dranevex.camocraft.game.GamePhase;
import me.dranevex.camocraft.net.MechaPayloads;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.gui.components.debug.DebugScreenEntryStatus;
import org.lwjgl.glfw.GLFW;

public class CamoCraftClient implements ClientModInitializer {
    /**
     * The bindings are null until onInitializeClient assigns them, which is why
     * suppressHelpKeyUntilRelease checks for null.
     */
    public static KeyMapping POSE_KEY_MAPPING;
    public static KeyMapping PAINT_KEY_MAPPING;
    public static KeyMapping FREECAM_KEY_MAPPING;
    public static KeyMapping WHISTLE_KEY_MAPPING;
    public static KeyMapping CLONE_KEY_MAPPING;
    public static KeyMapping INVISIBILITY_KEY_MAPPING;
    /**
     * Defaults to Q, the same key as FREECAM_KEY_MAPPING.
     */
    public static KeyMapping HUNTER_CRAWL_KEY_MAPPING;
    public static KeyMapping HELP_KEY_MAPPING;

    /**
     * Each of these three flags holds its key's isDown value from the previous tick and is used to
     * detect a fresh press; the disconnect handler clears all three.
     */
    private static boolean hunterCrawlKeyWasDown = false;
    private static boolean cloneKeyWasDown = false;
    private static boolean invisibilityKeyWasDown = false;
    /**
     * Set by suppressHelpKeyUntilRelease and cleared only on a tick where the help key is seen
     * released.
     */
    private static boolean helpKeySuppressedUntilRelease = false;
    /**
     * Stays true after a legacy binding is moved but the options file could not be saved yet, so
     * later calls retry the save.
     */
    private static boolean hunterCrawlBindingNeedsSave = false;
    /**
     * True while updateHunterBlackoutGui is forcing hideGui off; the next field holds the player's
     * own hideGui value to put back afterwards.
     */
    private static boolean hunterBlackoutForcingGui = false;
    private static boolean hunterBlackoutPreviousHideGui = false;

    @Override
    public void onInitializeClient() {
        PoseManager.load();

        RoundInteractionRulesClient.register();

        // Register the paintball and block avatar models and renderers.
        ModelLayerRegistry.registerModelLayer(
                PaintballModel.LAYER_LOCATION,
                PaintballModel::createBodyLayer
        );

        ModelLayerRegistry.registerModelLayer(
                BlockAvatarModel.LAYER_LOCATION,
                BlockAvatarModel::createBodyLayer
        );

        EntityRendererRegistry.register(
                CamoCraft.PAINTBALL,
                PaintballRenderer::new
        );

        EntityRendererRegistry.register(
                CamoCraft.BLOCK_AVATAR,
                BlockAvatarRenderer::new
        );

        // Register our keybinding category and bindings.
        KeyMapping.Category category = KeyMapping.Category.register(CamoCraft.id("camocraft"));

        POSE_KEY_MAPPING = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.camocraft.pose",
                GLFW.GLFW_KEY_R,
                category
        ));

        PAINT_KEY_MAPPING = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.camocraft.paint",
                GLFW.GLFW_KEY_F,
                category
        ));

        FREECAM_KEY_MAPPING = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.camocraft.freecam",
                GLFW.GLFW_KEY_Q,
                category
        ));

        WHISTLE_KEY_MAPPING = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.camocraft.whistle",
                GLFW.GLFW_KEY_1,
                category
        ));

        CLONE_KEY_MAPPING = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.camocraft.clone",
                GLFW.GLFW_KEY_2,
                category
        ));

        INVISIBILITY_KEY_MAPPING = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.camocraft.invisibility",
                GLFW.GLFW_KEY_3,
                category
        ));

        HUNTER_CRAWL_KEY_MAPPING = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.camocraft.hunter_crawl",
                GLFW.GLFW_KEY_Q,
                category
        ));

        HELP_KEY_MAPPING = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.camocraft.help",
                GLFW.GLFW_KEY_Y,
                category
        ));
        // Runs once after registration and again on every tick, so a binding later set to one of
        // the legacy keys is moved back to Q.
        migrateLegacyHunterCrawlBinding();

        // Register the HUD.
        HudElementRegistry.addLast(CamoCraft.id("hud"), new MechaHud());

        // Render paint before gizmos.
        LevelRenderEvents.BEFORE_GIZMOS.register(PaintBrushRenderer::render);

        // Round camera ticks at the start and at the end of each client tick.
        ClientTickEvents.START_CLIENT_TICK.register(RoundCamera::tick);
        ClientTickEvents.END_CLIENT_TICK.register(RoundCamera::endTick);

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            migrateLegacyHunterCrawlBinding();
            ClientGameState.clientTick();
            HelpPromptState.tick(client);
            ClientSkinManager.tick();
            updateHunterBlackoutGui(client);

            // Keep entity hitboxes hidden during rounds. Outside rounds, leave the
            // player's existing debug preference untouched.
            if (ClientGameState.phase != GamePhase.IDLE
                    && client.debugEntries.getStatus(DebugScreenEntries.ENTITY_HITBOXES) != DebugScreenEntryStatus.NEVER) {
                client.debugEntries.setStatus(DebugScreenEntries.ENTITY_HITBOXES, DebugScreenEntryStatus.NEVER);
            }

            // Closes the paint or pose screen as soon as the game state stops allowing it.
            if (client.screen instanceof PaintScreen && !ClientGameState.mayPaint()) {
                client.setScreen(null);
            } else if (client.screen instanceof PoseWheelScreen && !ClientGameState.mayPose()) {
                client.setScreen(null);
            }

            // While suppressed, help presses are ignored until the key is released.
            boolean helpRequested = false;
            // All queued clicks are drained, so several presses within one tick open at most one
            // help screen.
            while (HELP_KEY_MAPPING.consumeClick()) {
                helpRequested = true;
            }
            // While suppressed, clicks are thrown away; suppression ends on the first tick the key
            // is up, so the next real press works.
            if (helpKeySuppressedUntilRelease) {
                helpRequested = false;
                if (!HELP_KEY_MAPPING.isDown()) {
                    helpKeySuppressedUntilRelease = false;
                }
            }
            // Help opens only when in a world and no other screen is open.
            if (helpRequested && client.player != null && client.screen == null) {
                client.setScreen(new HelpScreen());
            }

            // A key activates on a fresh press, or on a click that was pressed and
            // released between two ticks.
            boolean crawlKeyDown = HUNTER_CRAWL_KEY_MAPPING.isDown();
            // Example: the key goes down this tick after being up last tick, so it counts as
            // pressed. A tap that was pressed and released between ticks gives down=false,
            // wasDown=false and a queued click, so it also activates. A key held across both ticks
            // does not activate, and a key released this tick with a leftover click has
            // wasDown=true, so it does not fire twice.
            boolean crawlKeyWasDown = hunterCrawlKeyWasDown;
            boolean crawlKeyPressed = crawlKeyDown && !crawlKeyWasDown;
            boolean crawlClickQueued = false;
            while (HUNTER_CRAWL_KEY_MAPPING.consumeClick()) {
                crawlClickQueued = true;
            }
            boolean crawlKeyActivated = crawlKeyPressed
                    || (crawlClickQueued && !crawlKeyDown && !crawlKeyWasDown);
            // Saved even if the tick returns early below, so a press made while a screen is open
            // is not replayed later.
            hunterCrawlKeyWasDown = crawlKeyDown;

            // The clone key uses the same activation rule as the crawl key.
            boolean cloneKeyDown = CLONE_KEY_MAPPING.isDown();
            boolean cloneKeyWasPreviouslyDown = cloneKeyWasDown;
            boolean cloneKeyPressed = cloneKeyDown && !cloneKeyWasPreviouslyDown;
            boolean cloneClickQueued = false;
            while (CLONE_KEY_MAPPING.consumeClick()) {
                cloneClickQueued = true;
            }
            boolean cloneKeyActivated = cloneKeyPressed
                    || (cloneClickQueued && !cloneKeyDown && !cloneKeyWasPreviouslyDown);
            cloneKeyWasDown = cloneKeyDown;

            // The invisibility key uses the same activation rule as well.
            boolean invisibilityKeyDown = INVISIBILITY_KEY_MAPPING.isDown();
            boolean invisibilityKeyWasPreviouslyDown = invisibilityKeyWasDown;
            boolean invisibilityKeyPressed = invisibilityKeyDown && !invisibilityKeyWasPreviouslyDown;
            boolean invisibilityClickQueued = false;
            while (INVISIBILITY_KEY_MAPPING.consumeClick()) {
                invisibilityClickQueued = true;
            }
            boolean invisibilityKeyActivated = invisibilityKeyPressed
                    || (invisibilityClickQueued && !invisibilityKeyDown && !invisibilityKeyWasPreviouslyDown);
            invisibilityKeyWasDown = invisibilityKeyDown;

            // This key can only turn freecam on. Because it runs before the screen check, it also
            // works while a screen is open.
            while (FREECAM_KEY_MAPPING.consumeClick()) {
                if (!RoundCamera.freecam) {
                    RoundCamera.toggleFreecam(client);
                }
            }

            // With no player or an open screen, pose, paint and whistle clicks are dropped so they
            // don't fire after the screen closes. The early return also discards the clone,
            // invisibility and crawl activations computed above.
            if (client.player == null || client.screen != null) {
                while (POSE_KEY_MAPPING.consumeClick()) {}
                while (PAINT_KEY_MAPPING.consumeClick()) {}
                while (WHISTLE_KEY_MAPPING.consumeClick()) {}
                return;
            }

            while (POSE_KEY_MAPPING.consumeClick()) {
                if (ClientGameState.mayPose()) {
                    client.setScreen(new PoseWheelScreen());
                }
            }
            while (PAINT_KEY_MAPPING.consumeClick()) {
                if (ClientGameState.mayPaint()) {
                    client.setScreen(new PaintScreen());
                }
            }
            while (WHISTLE_KEY_MAPPING.consumeClick()) {
                // Only a participant who is not the hunter can whistle, only during SEEKING, and
                // only if the server accepts the payload.
                if (ClientGameState.phase == GamePhase.SEEKING
                        && ClientGameState.isSelfParticipant()
                        && !ClientGameState.isSelfHunter()
                        && ClientPlayNetworking.canSend(MechaPayloads.WhistleC2S.TYPE)) {
                    ClientPlayNetworking.send(new MechaPayloads.WhistleC2S());
                }
            }
            if (cloneKeyActivated && !RoundCamera.freecam && client.player.isAlive()
                    && !client.player.isSpectator()
                    && ClientGameState.hasCloneCharge()
                    && ClientPlayNetworking.canSend(MechaPayloads.PlaceCloneC2S.TYPE)) {
                // Skin and rotation are flushed before the clone request, which carries the
                // getLocalVisualRotationTenths value.
                ClientSkinManager.flushUpload();
                ModelRotationManager.flushLocal();
                ClientPlayNetworking.send(new MechaPayloads.PlaceCloneC2S(
                        ModelRotationManager.getLocalVisualRotationTenths()
                ));
            }
            if (invisibilityKeyActivated && !RoundCamera.freecam && client.player.isAlive()
                    && !client.player.isSpectator()
                    && ClientGameState.hasInvisibilityCharge()
                    && ClientPlayNetworking.canSend(MechaPayloads.UseInvisibilityC2S.TYPE)) {
                ClientPlayNetworking.send(new MechaPayloads.UseInvisibilityC2S());
            }
            if (crawlKeyActivated && ClientGameState.phase == GamePhase.SEEKING
                    && ClientGameState.isSelfParticipant()
                    && ClientGameState.isSelfHunter()
                    && ClientPlayNetworking.canSend(MechaPayloads.ToggleHunterCrawlC2S.TYPE)) {
                // Toggles from the local crawl state and applies the new state right away. A later
                // HunterCrawlS2C for this player can overwrite it.
                boolean desiredState = !ClientGameState.isHunterCrawling(
                        client.player.getUUID()
                );
                ClientGameState.setHunterCrawling(client.player.getUUID(), desiredState);
                ClientPlayNetworking.send(new MechaPayloads.ToggleHunterCrawlC2S(desiredState));
            }
        });

        // Reset state on disconnect so that re-joining doesn't carry over stale data.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
                client.execute(() -> {
                    // Runs on the client thread through execute, so these resets don't race the
                    // tick handler.
                    hunterCrawlKeyWasDown = false;
                    cloneKeyWasDown = false;
                    invisibilityKeyWasDown = false;
                    helpKeySuppressedUntilRelease = false;
                    HelpPromptState.onDisconnect();
                    // Puts back the player's hideGui value if the blackout was forcing it.
                    restoreHunterBlackoutGui(client);
                    ClientGameState.reset();
                    ClientSkinManager.clearAll();
                    PoseManager.clearAll();
                    ModelRotationManager.clearAll();
                    RoundCamera.reset();
                })
        );

        ClientPlayNetworking.registerGlobalReceiver(
                MechaPayloads.GameStateS2C.TYPE,
                (payload, context) -> ClientGameState.applyState(payload)
        );

        ClientPlayNetworking.registerGlobalReceiver(
                MechaPayloads.PointsS2C.TYPE,
                (payload, context) -> ClientGameState.applyPoints(payload)
        );

        ClientPlayNetworking.registerGlobalReceiver(
                MechaPayloads.SkinDataS2C.TYPE,
                (payload, context) -> ClientSkinManager.applySkinData(payload.uuid(), payload.data())
        );

        // Clears per-round visuals, crawl, ammo and clone data, but does not call
        // ClientGameState.reset as a disconnect does. Any open paint or pose screen is closed.
        ClientPlayNetworking.registerGlobalReceiver(
                MechaPayloads.RoundResetS2C.TYPE,
                (payload, context) -> {
                    ClientSkinManager.clearAll();
                    PoseManager.clearAll();
                    ModelRotationManager.clearAll();
                    ClientGameState.clearHunterCrawls();
                    ClientGameState.clearHunterAmmo();
                    ClientGameState.clearCloneState();
                    PaintBrushRenderer.clear();
                    if (context.client().screen instanceof PaintScreen
                            || context.client().screen instanceof PoseWheelScreen) {
                        context.client().setScreen(null);
                    }
                }
        );

        ClientPlayNetworking.registerGlobalReceiver(
                MechaPayloads.PoseS2C.TYPE,
                (payload, context) -> PoseManager.setPose(payload.uuid(), payload.poseId())
        );

        ClientPlayNetworking.registerGlobalReceiver(
                MechaPayloads.ModelRotationS2C.TYPE,
                (payload, context) ->
                        ModelRotationManager.setFromServer(payload.uuid(), payload.rotationTenths())
        );

        ClientPlayNetworking.registerGlobalReceiver(
                MechaPayloads.HunterCrawlS2C.TYPE,
                (payload, context) ->
                        ClientGameState.setHunterCrawling(payload.uuid(), payload.crawling())
        );

        ClientPlayNetworking.registerGlobalReceiver(
                MechaPayloads.HunterAmmoS2C.TYPE,
                (payload, context) -> ClientGameState.applyHunterAmmo(payload)
        );

        ClientPlayNetworking.registerGlobalReceiver(
                MechaPayloads.CloneStateS2C.TYPE,
                (payload, context) -> ClientGameState.applyCloneState(payload)
        );
    }

    /**
     * Checks the saved key name against the legacy keys. On a match, it releases the key, drops
     * queued clicks, rebinds to Q, rebuilds the key lookup with resetMapping and marks the options
     * for saving.
     */
    private static void migrateLegacyHunterCrawlBinding() {
        String savedKey = HUNTER_CRAWL_KEY_MAPPING.saveString();
        boolean legacyBinding = savedKey.equals("key.keyboard.left.control")
                || savedKey.equals("key.keyboard.right.control")
                || savedKey.equals("key.keyboard.e");
        if (legacyBinding) {
            // Clearing the down state, the clicks and the previous-tick flag keeps the rebind
            // itself from counting as a crawl press.
            HUNTER_CRAWL_KEY_MAPPING.setDown(false);
            while (HUNTER_CRAWL_KEY_MAPPING.consumeClick()) {
            }
            hunterCrawlKeyWasDown = false;
            // Move legacy bindings over to Q.
            HUNTER_CRAWL_KEY_MAPPING.setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_Q));
            KeyMapping.resetMapping();
            hunterCrawlBindingNeedsSave = true;
        }
        if (!hunterCrawlBindingNeedsSave) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // If the client or its options are not available yet, the flag stays set and the next call
        // retries the save.
        if (minecraft != null && minecraft.options != null) {
            minecraft.options.save();
            hunterCrawlBindingNeedsSave = false;
        }
    }

    /**
     * While the player is frozen, the player's own hideGui value is recorded once and hideGui is
     * then forced to false on every tick. Recording only on the first frozen tick keeps the forced
     * value from being saved as the previous one.
     */
    private static void updateHunterBlackoutGui(Minecraft client) {
        if (ClientGameState.isSelfFrozen()) {
            if (!hunterBlackoutForcingGui) {
                hunterBlackoutPreviousHideGui = client.options.hideGui;
                hunterBlackoutForcingGui = true;
            }
            client.options.hideGui = false;
        } else {
            restoreHunterBlackoutGui(client);
        }
    }

    /**
     * Does nothing unless the blackout is forcing hideGui, so the player's own hideGui changes are
     * not overwritten.
     */
    private static void restoreHunterBlackoutGui(Minecraft client) {
        if (!hunterBlackoutForcingGui) {
            return;
        }
        client.options.hideGui = hunterBlackoutPreviousHideGui;
        hunterBlackoutForcingGui = false;
    }

    /**
     * Drops any clicks already queued so they can't open help on the next tick; the null check
     * covers calls made before the bindings exist.
     */
    public static void suppressHelpKeyUntilRelease() {
        helpKeySuppressedUntilRelease = true;
        if (HELP_KEY_MAPPING != null) while (HELP_KEY_MAPPING.consumeClick()) {
        }
    }
}
