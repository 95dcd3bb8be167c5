// Stand-in for Minecraft's Minecraft: the one client, driven tick by tick by the host console.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.File;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.impl.networking.HostNetwork;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.level.ServerPlayer;

public class Minecraft {
    /** The GUI-scaled window size: a 1920x1080 window at GUI scale 3. */
    public static final int GUI_WIDTH = 640;
    public static final int GUI_HEIGHT = 360;
    private static final int GUI_SCALE = 3;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final DebugScreenEntryList debugEntries = new DebugScreenEntryList();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    private final Window window = new Window(GUI_WIDTH, GUI_HEIGHT);
    private final RenderTarget mainRenderTarget = new RenderTarget(GUI_WIDTH * GUI_SCALE, GUI_HEIGHT * GUI_SCALE);
    private final TextureManager textureManager = new TextureManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private ClientPacketListener connection;

    /** Host-facing: made once, before the client entrypoints run; options.txt and config/ go in gameDirectory. */
    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.options = new Options(gameDirectory.toPath());
        instance = this;
    }

    /** Null until the host has made the client. */
    public static Minecraft getInstance() {
        return instance;
    }

    /** Host-facing: the client joins as this server player, which becomes the player at the keyboard. */
    public void connect(ServerPlayer serverPlayer) {
        level = new ClientLevel(serverPlayer.level());
        player = new LocalPlayer(this, level, serverPlayer.getUUID(), serverPlayer.getScoreboardName());
        level.pullFromServer(player);
        connection = new ClientPacketListener();
        HostNetwork.attachClient(serverPlayer);
    }

    /** Host-facing: closes the screen, fires DISCONNECT, then drops the connection, player and level. */
    public void disconnect() {
        if (connection == null) return;
        setScreen(null);
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        HostNetwork.detachClient();
        connection = null;
        player = null;
        level = null;
    }

    /**
     * Host-facing: one client tick. Players are refreshed from the server and payloads delivered,
     * then START_CLIENT_TICK, key bindings, the players' ticks, END_CLIENT_TICK, and a frame.
     */
    public void tick() {
        if (level != null) level.pullFromServer(player);
        HostNetwork.deliverToClient();
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        if (player != null) handleKeybinds();
        if (level != null) level.tickPlayers();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        if (level != null && player != null) level.pushToServer(player);
        renderFrame(true);
    }

    /** Host-facing: draws the HUD once (nothing while hideGui is on); the returned extractor holds its text. */
    public GuiGraphicsExtractor extractHud() {
        GuiGraphicsExtractor gfx = new GuiGraphicsExtractor(GUI_WIDTH, GUI_HEIGHT);
        if (!options.hideGui) {
            for (HudElement element : HudElementRegistry.elements()) {
                element.extractRenderState(gfx, getDeltaTracker());
            }
        }
        return gfx;
    }

    /** Targeted by MinecraftMixin. Hotbar keys select a slot; the attack key attacks. */
    private void handleKeybinds() {
        for (int slot = 0; slot < options.keyHotbarSlots.length; slot++) {
            while (options.keyHotbarSlots[slot].consumeClick()) {
                player.getInventory().setSelectedSlot(slot);
            }
        }
        // The stand-in has no inventory screen, and dropping is left to the server.
        while (options.keyInventory.consumeClick()) {
        }
        while (options.keyDrop.consumeClick()) {
        }
        while (options.keyAttack.consumeClick()) {
            startAttack();
        }
    }

    /**
     * Targeted by MinecraftMixin. The stand-in has no crosshair target, so a client attack hits
     * nothing (the console's "attack" command attacks on the server); false means no attack.
     */
    private boolean startAttack() {
        return false;
    }

    /**
     * Targeted by MinecraftMixin. Places the camera and runs the level render events, then lets the
     * open screen extract its frame at the cursor; nothing is drawn.
     */
    private void renderFrame(boolean renderLevel) {
        if (renderLevel && player != null && level != null) {
            Camera camera = gameRenderer.getMainCamera();
            camera.update(getDeltaTracker());
            LevelRenderState levelState = new LevelRenderState();
            levelState.cameraRenderState.pos = camera.position();
            MultiBufferSource buffers = type -> VertexConsumer.DISCARD;
            LevelRenderEvents.BEFORE_GIZMOS.invoker().beforeGizmos(new LevelRenderContext() {
                @Override
                public LevelRenderState levelState() {
                    return levelState;
                }

                @Override
                public MultiBufferSource bufferSource() {
                    return buffers;
                }
            });
        }
        if (screen != null) {
            GuiGraphicsExtractor gfx = new GuiGraphicsExtractor(GUI_WIDTH, GUI_HEIGHT);
            int mouseX = (int) mouseHandler.xpos();
            int mouseY = (int) mouseHandler.ypos();
            float partialTick = getDeltaTracker().getGameTimeDeltaPartialTick(false);
            screen.extractBackground(gfx, mouseX, mouseY, partialTick);
            screen.extractRenderState(gfx, mouseX, mouseY, partialTick);
        }
        mainRenderTarget.blitToScreen();
    }

    public void setScreen(Screen newScreen) {
        if (screen != null) screen.removed();
        screen = newScreen;
        if (newScreen != null) newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Runs the task at once: the console's client runs on the one thread. */
    public void execute(Runnable task) {
        task.run();
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getDeltaTracker() {
        return DeltaTracker.ONE;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }
}
