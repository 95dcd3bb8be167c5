/*
 * Runs an in-game skin painting screen. A left panel holds an HSV colour picker, recent swatches,
 * a brush-size slider, tool buttons and a model-rotation slider. Clicks and drags in the open
 * viewport raycast the local avatar and write colours into the shared skin pixel array from
 * ClientSkinManager. Opening switches PaintMode on, saving the camera type and forcing the
 * third-person back view; closing restores it and flushes the rotation and the skin upload. Each
 * stroke takes an undo snapshot first, drags are interpolated between samples, and the mouse
 * release flushes the result. The eyedropper either samples a block albedo under the cursor or
 * queues a request that reads a pixel back from the presented frame.
 */
package me.dranevex.camocraft.client.screen;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

import me.dranevex.camocraft.CamoCraft;
import me.dranevex.camocraft.client.CamoCraftClient;
import me.dranevex.camocraft.client.ClientGameState;
import me.dranevex.camocraft.client.ModelRotationManager;
import me.dranevex.camocraft.client.paint.BlockAlbedoPicker;
import me.dranevex.camocraft.client.paint.PaintBrushRenderer;
import me.dranevex.camocraft.client.paint.PaintGeometry;
import me.dranevex.camocraft.client.paint.PaintMode;
import me.dranevex.camocraft.client.skin.ClientSkinManager;
import me.dranevex.camocraft.game.MechaSkins;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/**
 * Paint UI: left panel for colour/tools, per-body visibility toggles. The
 * viewport stays clear so the avatar is visible while painting.
 */
public class PaintScreen extends Screen {

    /**
     * The active painting tool. Eyedropper mode is a separate flag layered over it, so leaving the
     * picker returns to the previous tool. COPY_FACE is only offered in block mode.
     */
    private enum Tool {
        BRUSH_FACE, BRUSH_3D, FILL_FACE, COPY_FACE
    }

    /**
     * Texture id under which the 96x96 saturation/value gradient is registered and blitted.
     */
    private static final Identifier SV_TEXTURE = CamoCraft.id("paint_sv");

    private static final int PANEL_X = 6;
    private static final int PANEL_Y = 6;
    private static final int PANEL_W = 154;
    private static final int PANEL_H = 240;
    /**
     * Drawn size of the SV square and the hue strip. The markers map 0..1 onto 0..87 so they stay
     * inside it.
     */
    private static final int SV_SIZE = 88;
    /**
     * Recent colours are capped at ten and laid out five per row, giving at most two rows of
     * 16-pixel swatches with a 3-pixel gap.
     */
    private static final int MAX_RECENT_COLORS = 10;
    private static final int RECENT_COLUMNS = 5;
    private static final int RECENT_SWATCH_SIZE = 16;
    private static final int RECENT_SWATCH_GAP = 3;
    private static final int UI_PANEL = 0xE0141414;
    private static final int UI_PANEL_BORDER = 0xFF626262;
    private static final int UI_CONTROL = 0xFF292929;
    private static final int UI_CONTROL_HOVER = 0xFF454545;
    private static final int UI_CONTROL_ACTIVE = 0xFF555555;
    private static final int UI_CONTROL_BORDER = 0xFF505050;
    private static final int UI_CONTROL_HOVER_BORDER = 0xFF858585;
    private static final int UI_ACCENT = 0xFFD2D2D2;
    private static final int UI_TEXT = 0xFFECECEC;
    private static final int UI_TEXT_MUTED = 0xFFB5B5B5;
    private static final int UI_TRACK = 0xFF383838;

    // Persists across screen open/close so the colour and tool survive toggling.
    private static DynamicTexture svTexture;
    /**
     * HSV selection shared by every PaintScreen instance, each component in 0..1. Hue is kept
     * below 1 by the clamps that write it.
     */
    private static float hue = 0f, sat = 0.8f, val = 0.9f;
    private static int brushSize = 2; // paint radius in texels around the hit (1 = single pixel)
    private static Tool tool = Tool.BRUSH_FACE;
    /**
     * When non-null, this exact ARGB colour (from a picked pixel or a recent swatch) overrides the
     * HSV triple. Any SV or hue drag clears it.
     */
    private static Integer exactPickedColor;
    /**
     * Most recent first, holding opaque ARGB values without duplicates; see rememberColor.
     */
    private static final Deque<Integer> recentColors = new ArrayDeque<>();

    /**
     * Picker mode flag, independent of tool. It is turned off after a committed pick and after any
     * tool or swatch choice.
     */
    private boolean eyedropper;
    private boolean paintingStroke;
    /**
     * Which panel control the left button is dragging. Each is set on press in handlePanelClick
     * and all are cleared on release, so a drag keeps updating its control even after the cursor
     * leaves it.
     */
    private boolean draggingHue, draggingSv, draggingSlider, draggingRotation;
    private boolean orbiting;
    /**
     * Eyedropper readback state. Pending is true while a framebuffer read is queued, delay
     * throttles how often the hover preview asks for one, and generation lets stale results be
     * discarded.
     */
    private boolean pickerCapturePending;
    private int pickerCaptureDelay;
    private int pickerCaptureGeneration;
    /**
     * Colour shown in the hover swatch while the picker is active; every capture updates it,
     * committed or not.
     */
    private int pickerColor = 0xFFFFFFFF;
    /**
     * Rotation shown on the rotation slider, in degrees. In block mode it holds multiples of 90.
     */
    private float rotationDegrees;
    private PickerCapture queuedPickerCapture;

    /** Last texel painted in the current stroke, for Bresenham line interpolation. */
    private PaintGeometry.Part lastBrushPart;
    private PaintGeometry.Face lastBrushFace;
    /**
     * Integer.MIN_VALUE marks that there is no previous texel, so the next stamp starts a new line
     * instead of joining a stale point.
     */
    private int lastBrushU = Integer.MIN_VALUE;
    private int lastBrushV = Integer.MIN_VALUE;
    /** Last world-space point painted in 3D-brush mode, for stroke interpolation. */
    private Vec3 lastBrushWorldPoint;
    /**
     * Counts consecutive brush samples that missed the avatar. Up to two are tolerated before the
     * stroke chain is broken.
     */
    private int missedBrushSamples;

    /**
     * Face under the cursor in copy mode, refreshed each frame by drawBrushPreview. The Ctrl+C and
     * Ctrl+V handlers act on it.
     */
    private PaintGeometry.Hit copyHoverHit;
    /**
     * Row-major copy of one block face, copiedFaceWidth texels per row. It stays null until
     * something has been copied.
     */
    private int[] copiedFacePixels;
    private int copiedFaceWidth;
    private int copiedFaceHeight;
    /**
     * Quarter turns (0..3) applied when pasting; each new copy resets it to 0.
     */
    private int copyRotation;

    /**
     * A framebuffer read request in screen-normalised coordinates (0 up to just under 1). This
     * lets it be mapped onto the render target's real pixel size when the read happens. The
     * generation ties it to the capture that created it.
     */
    private record PickerCapture(
            double normalizedX,
            double normalizedY,
            boolean commit,
            int generation) {
    }

    /** Undo stack: each entry is a full copy of the texture pixel array before a stroke. */
    private final Deque<int[]> undoStack = new ArrayDeque<>();
    /** Redo stack: populated by undo, cleared whenever a new undo checkpoint is taken. */
    private final Deque<int[]> redoStack = new ArrayDeque<>();

    /**
     * Camera type saved before painting started. It stays null if this instance did not switch
     * PaintMode on, and then closing leaves the camera alone.
     */
    private CameraType previousCameraType;

    public PaintScreen() {
        super(Component.translatable("screen.camocraft.paint.title"));
    }

    /**
     * Enters paint mode only if it is not already active, so a second init keeps the originally
     * saved camera type instead of recording the forced third-person one. The remaining steps run
     * every time. The SV texture is created once and redrawn for the current hue, and the local
     * skin pixels are ensured. A persisted COPY_FACE tool falls back to the face brush outside
     * block mode. The rotation slider is seeded from the synced rotation, or from the body yaw
     * when there is none.
     */
    @Override
    protected void init() {
        if (!PaintMode.active) {
            PaintMode.active = true;
            previousCameraType = minecraft.options.getCameraType();
            minecraft.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }
        ensureSvTexture();
        rebuildSvTexture();
        ClientSkinManager.getOrCreateLocalPixels();
        if (!ClientGameState.isBlockMode() && tool == Tool.COPY_FACE) {
            tool = Tool.BRUSH_FACE;
        }
        if (minecraft.player != null) {
            Float syncedRotation = ModelRotationManager.getDegrees(minecraft.player.getUUID());
            float initialRotation = syncedRotation != null
                    ? syncedRotation.floatValue()
                    : minecraft.player.yBodyRot;
            // Block mode snaps to quarter turns with the sign flipped, matching the negated
            // quarter count in updateRotationSlider. For example, 100 degrees gives round(-1.11) =
            // -1, which floorMod turns into 3, so 270. Otherwise the angle is wrapped into
            // -180..180.
            rotationDegrees = ClientGameState.isBlockMode()
                    ? Math.floorMod(Math.round(-initialRotation / 90f), 4) * 90f
                    : Mth.wrapDegrees(initialRotation);
        }
    }

    /**
     * Runs on close. It flushes the local rotation and bumps the generation so any read still in
     * flight is ignored, then drops the queued read. It then clears PaintMode and the brush
     * overlay, restores the saved camera and flushes the pending skin upload.
     */
    @Override
    public void removed() {
        ModelRotationManager.flushLocal();
        pickerCaptureGeneration++;
        queuedPickerCapture = null;
        pickerCapturePending = false;
        PaintMode.active = false;
        PaintBrushRenderer.clear();
        if (previousCameraType != null) {
            minecraft.options.setCameraType(previousCameraType);
        }
        ClientSkinManager.flushUpload();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // ── SV gradient texture ──────────────────────────────────────────────────

    private void ensureSvTexture() {
        // The texture is static and registered once; later screens reuse it.
        if (svTexture == null) {
            svTexture = new DynamicTexture(SV_TEXTURE::toString, 96, 96, true);
            minecraft.getTextureManager().register(SV_TEXTURE, svTexture);
        }
    }

    private void rebuildSvTexture() {
        if (svTexture == null || svTexture.getPixels() == null) {
            return;
        }
        // Columns run saturation 0..1 left to right and rows run value 1..0 top to bottom.
        // Dividing by 95 makes the last column and row reach exactly 1 and 0.
        for (int j = 0; j < 96; j++) {
            for (int i = 0; i < 96; i++) {
                float s = i / 95f;
                float v = 1f - j / 95f;
                svTexture.getPixels().setPixel(i, j, 0xFF000000 | Mth.hsvToRgb(hue, s, v));
            }
        }
        // Pushes the edited pixels to the GPU; this runs after every hue change and every colour
        // set from ARGB.
        svTexture.upload();
    }

    private int currentColor() {
        // An exactly picked colour takes precedence over the HSV selection.
        return exactPickedColor != null
                ? exactPickedColor
                : 0xFF000000 | Mth.hsvToRgb(hue, sat, val);
    }

    // ── rendering ────────────────────────────────────────────────────────────

    @Override
    public void extractBackground(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {
        // No background, so the world and avatar stay visible.
    }

    /**
     * Draws the panel each frame in a fixed order: SV square and marker, hue strip, current swatch
     * and recent colours, brush slider, tool buttons, rotation slider and, outside block mode, the
     * body-part toggles. It also drives per-frame work. In eyedropper mode it issues throttled
     * captures; otherwise the brush preview refreshes copyHoverHit and the world overlay.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(gfx, mouseX, mouseY, partialTick);
        gfx.fill(PANEL_X, PANEL_Y, PANEL_X + PANEL_W, PANEL_Y + PANEL_H, UI_PANEL);
        gfx.outline(PANEL_X, PANEL_Y, PANEL_W, PANEL_H, UI_PANEL_BORDER);

        // SV
        gfx.blit(RenderPipelines.GUI_TEXTURED, SV_TEXTURE, svX(), svY(), 0, 0, SV_SIZE, SV_SIZE, 96, 96);
        // The marker scales the 0..1 values onto 87 pixels, so sat 0.5 gives svX + 43.
        int svPickX = svX() + (int) (sat * 87);
        int svPickY = svY() + (int) ((1f - val) * 87);
        gfx.outline(svPickX - 2, svPickY - 2, 5, 5, UI_TEXT);

        // Hue
        for (int j = 0; j < SV_SIZE; j++) {
            // Each of the 88 rows gets hue j/88 at full saturation and value, so the strip never
            // quite reaches hue 1.
            int rgb = 0xFF000000 | Mth.hsvToRgb(j / (float) SV_SIZE, 1f, 1f);
            gfx.fill(hueX(), hueY() + j, hueX() + 12, hueY() + j + 1, rgb);
        }
        // Inverts updateHue, which divides by 87. Hue 0.5 sits 44 pixels down, from round(43.5).
        int huePickY = hueY() + Math.round(hue * 87);
        gfx.outline(hueX() - 1, huePickY - 1, 14, 3, UI_TEXT);

        // swatch
        gfx.fill(10, 107, 50, 142, currentColor());
        gfx.outline(10, 107, 40, 35, UI_ACCENT);
        drawRecentColors(gfx, mouseX, mouseY);

        // brush size slider
        gfx.text(font, translated("screen.camocraft.paint.brush_size", brushSize), 10, 145, UI_TEXT_MUTED, false);
        gfx.fill(sliderX(), sliderY(), sliderX() + sliderW(), sliderY() + 4, UI_TRACK);
        // Maps brushSize 1..8 onto the track minus the knob width. Size 5 gives 4/7 of 138, so
        // sliderX + 78.
        int knobX = sliderX() + (int) ((brushSize - 1) / 7f * (sliderW() - 4));
        gfx.fill(knobX, sliderY() - 2, knobX + 4, sliderY() + 6, UI_ACCENT);

        // tool buttons
        drawButton(gfx, btn(0), translated("screen.camocraft.paint.tool.brush"), tool == Tool.BRUSH_FACE && !eyedropper, mouseX, mouseY);
        drawButton(gfx, btn(1), translated("screen.camocraft.paint.tool.brush_3d"), tool == Tool.BRUSH_3D && !eyedropper, mouseX, mouseY);
        drawButton(gfx, btn(2), translated("screen.camocraft.paint.tool.fill"), tool == Tool.FILL_FACE && !eyedropper, mouseX, mouseY);
        drawButton(gfx, btn(3), translated("screen.camocraft.paint.tool.picker"), eyedropper, mouseX, mouseY);
        // The copy button occupies the band where the rotation slider sits outside block mode.
        // That is why rotationSliderY and rotationLabelY move down in block mode.
        if (ClientGameState.isBlockMode()) {
            drawButton(gfx, copyBtn(), translated("screen.camocraft.paint.tool.copy"), tool == Tool.COPY_FACE && !eyedropper, mouseX, mouseY);
        }
        drawRotationSlider(gfx);
        if (!ClientGameState.isBlockMode()) {
            drawBodyVisibility(gfx, mouseX, mouseY);
        }

        // The picker shows its sampled colour instead of a brush preview.
        if (eyedropper) {
            // The hover face and world overlay are dropped so no brush or face outline stays
            // visible while picking.
            copyHoverHit = null;
            PaintBrushRenderer.clear();
            updatePickerColor(mouseX, mouseY);
            drawPickerColor(gfx, mouseX, mouseY);
        } else {
            drawBrushPreview(gfx, mouseX, mouseY);
        }
    }

    /**
     * Anchored 84 pixels from the right edge and vertically centred, but never closer than 16
     * pixels to the top. The backing panel encloses the rectangles returned by bodyPartRect.
     */
    private void drawBodyVisibility(GuiGraphicsExtractor gfx, int mouseX, int mouseY) {
        // Six toggles, positioned to match the avatar: head / body / arms / legs.
        int x = width - 84;
        int y = Math.max(16, height / 2 - 48);
        gfx.fill(x + 12, y - 6, x + 72, y + 102, UI_PANEL);
        gfx.outline(x + 12, y - 6, 60, 108, UI_PANEL_BORDER);
        drawPartButton(gfx, bodyPartRect(0), PaintMode.HEAD, mouseX, mouseY);
        drawPartButton(gfx, bodyPartRect(1), PaintMode.BODY, mouseX, mouseY);
        drawPartButton(gfx, bodyPartRect(2), PaintMode.RIGHT_ARM, mouseX, mouseY);
        drawPartButton(gfx, bodyPartRect(3), PaintMode.LEFT_ARM, mouseX, mouseY);
        drawPartButton(gfx, bodyPartRect(4), PaintMode.RIGHT_LEG, mouseX, mouseY);
        drawPartButton(gfx, bodyPartRect(5), PaintMode.LEFT_LEG, mouseX, mouseY);
    }

    /**
     * Returns {x, y, width, height} for toggles 0..5, laid out as a head, torso, two arms and two
     * legs. Any index above 4 falls into the left-leg case. In the click handlers the same index
     * selects the bit 1 << index to toggle.
     */
    private int[] bodyPartRect(int part) {
        int x = width - 84;
        int y = Math.max(16, height / 2 - 48);
        return switch (part) {
            case 0 -> new int[]{x + 30, y, 24, 24};       // head
            case 1 -> new int[]{x + 30, y + 24, 24, 36};  // body
            case 2 -> new int[]{x + 18, y + 24, 12, 36};  // right arm (image-left)
            case 3 -> new int[]{x + 54, y + 24, 12, 36};  // left arm (image-right)
            case 4 -> new int[]{x + 30, y + 60, 12, 36};  // right leg
            default -> new int[]{x + 42, y + 60, 12, 36}; // left leg
        };
    }

    /**
     * A part counts as visible while its bit is clear in PaintMode.hiddenParts. Visible parts get
     * the lighter fill and the accent border.
     */
    private void drawPartButton(GuiGraphicsExtractor gfx, int[] r, int bit, int mouseX, int mouseY) {
        boolean visible = (PaintMode.hiddenParts & bit) == 0;
        boolean hover = inside(mouseX, mouseY, r);
        int color = visible ? (hover ? UI_CONTROL_HOVER : UI_CONTROL_ACTIVE) : (hover ? UI_CONTROL_HOVER : UI_CONTROL);
        gfx.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], color);
        gfx.outline(r[0], r[1], r[2], r[3], visible ? UI_ACCENT : UI_CONTROL_BORDER);
    }

    /**
     * Walks the deque in order, so the most recent colour sits top-left. The swatch equal to the
     * current colour is outlined as active.
     */
    private void drawRecentColors(GuiGraphicsExtractor gfx, int mouseX, int mouseY) {
        int selected = currentColor();
        int index = 0;
        for (int color : recentColors) {
            if (index >= MAX_RECENT_COLORS) {
                break;
            }
            int[] r = recentColorRect(index++);
            boolean hovered = inside(mouseX, mouseY, r);
            boolean active = color == selected;
            gfx.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], color);
            gfx.outline(r[0], r[1], r[2], r[3], active ? UI_ACCENT : (hovered ? UI_CONTROL_HOVER_BORDER : UI_CONTROL_BORDER));
        }
    }

    /** Shows the brush footprint for the active tool. */
    private void drawBrushPreview(GuiGraphicsExtractor gfx, int mouseX, int mouseY) {
        // Paint tools preview with the same texel raycast as real painting.
        if (tool == Tool.COPY_FACE && ClientGameState.isBlockMode()) {
            // With no player there is nothing to raycast, so the hover face and the overlay are
            // cleared.
            if (minecraft.player == null) {
                copyHoverHit = null;
                PaintBrushRenderer.clear();
                return;
            }
            // The hover hit is stored for the copy and paste keys. The overlay is also told
            // whether a copy exists and the current paste rotation.
            copyHoverHit = paintHit(mouseX, mouseY);
            PaintBrushRenderer.updateFaceSelection(
                    minecraft.player,
                    copyHoverHit,
                    copiedFacePixels != null,
                    copyRotation);
            return;
        }
        copyHoverHit = null;
        if (tool == Tool.BRUSH_3D) {
            // 3D tool shows a flat screen-space stamp at the cursor.
            PaintBrushRenderer.clear();
            drawPixelBrush(gfx, mouseX, mouseY);
            return;
        }
        // The face brush is previewed in the world at the same raycast hit, size and colour that a
        // click would paint.
        if (tool == Tool.BRUSH_FACE && minecraft.player != null) {
            PaintBrushRenderer.update(
                    minecraft.player,
                    paintHit(mouseX, mouseY),
                    brushSize,
                    currentColor());
            return;
        }
        // Fill shows no brush preview.
        PaintBrushRenderer.clear();
    }

    /**
     * Draws the brush footprint as 4-pixel cells centred on the cursor. It uses the same
     * containsOffset test as stampFaceBrush, so the preview shape matches the painted texels. For
     * brushSize 3 the radius is 2 and the grid is 5 cells or 20 pixels wide, starting 10 pixels
     * left of and above the cursor.
     */
    private void drawPixelBrush(GuiGraphicsExtractor gfx, int cx, int cy) {
        // `brushSize` is still the paint radius; 1 is one texel, 2 adds one ring, etc.
        int radius = Math.max(0, brushSize - 1);
        int pixel = 4;
        int diameter = radius * 2 + 1;
        int x0 = cx - diameter * pixel / 2;
        int y0 = cy - diameter * pixel / 2;
        int rgb = currentColor() & 0xFFFFFF;
        // Keeps the colour's RGB with a fixed translucent alpha so the world stays visible under
        // the stamp.
        int fill = 0xB8000000 | rgb;
        int outline = 0xFFFFFFFF;

        for (int dv = -radius; dv <= radius; dv++) {
            for (int du = -radius; du <= radius; du++) {
                if (!PaintBrushRenderer.containsOffset(du, dv, brushSize)) {
                    continue;
                }
                int x = x0 + (du + radius) * pixel;
                int y = y0 + (dv + radius) * pixel;
                gfx.fill(x, y, x + pixel, y + pixel, fill);
            }
        }

        // The second pass draws a one-pixel white edge on each cell side whose neighbour is
        // outside the footprint, so only the outer border is traced. It runs after all fills so no
        // fill covers an edge.
        for (int dv = -radius; dv <= radius; dv++) {
            for (int du = -radius; du <= radius; du++) {
                if (!PaintBrushRenderer.containsOffset(du, dv, brushSize)) {
                    continue;
                }
                int x = x0 + (du + radius) * pixel;
                int y = y0 + (dv + radius) * pixel;
                if (!PaintBrushRenderer.containsOffset(du - 1, dv, brushSize)) {
                    gfx.fill(x, y, x + 1, y + pixel, outline);
                }
                if (!PaintBrushRenderer.containsOffset(du + 1, dv, brushSize)) {
                    gfx.fill(x + pixel - 1, y, x + pixel, y + pixel, outline);
                }
                if (!PaintBrushRenderer.containsOffset(du, dv - 1, brushSize)) {
                    gfx.fill(x, y, x + pixel, y + 1, outline);
                }
                if (!PaintBrushRenderer.containsOffset(du, dv + 1, brushSize)) {
                    gfx.fill(x, y + pixel - 1, x + pixel, y + pixel, outline);
                }
            }
        }
    }

    /**
     * Active takes priority over hover for the fill. The label is centred assuming an 8-pixel text
     * height, so a 16-high button puts it 4 pixels down.
     */
    private void drawButton(GuiGraphicsExtractor gfx, int[] r, String label, boolean active, int mouseX, int mouseY) {
        boolean hover = inside(mouseX, mouseY, r);
        int bg = active ? UI_CONTROL_ACTIVE : (hover ? UI_CONTROL_HOVER : UI_CONTROL);
        gfx.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], bg);
        gfx.outline(r[0], r[1], r[2], r[3], active ? UI_ACCENT : (hover ? UI_CONTROL_HOVER_BORDER : UI_CONTROL_BORDER));
        gfx.centeredText(font, label, r[0] + r[2] / 2, r[1] + (r[3] - 8) / 2, UI_TEXT);
    }

    /**
     * Block mode shows the rotation as one of four notches (0, 90, 180 or 270) and puts the knob
     * on the matching notch. Otherwise the wrapped angle maps -180..180 onto the track; for
     * example, -90 gives t = 0.25.
     */
    private void drawRotationSlider(GuiGraphicsExtractor gfx) {
        boolean blockMode = ClientGameState.isBlockMode();
        int shownDegrees = blockMode
                ? Math.floorMod(Math.round(rotationDegrees / 90f), 4) * 90
                : Math.round(Mth.wrapDegrees(rotationDegrees));
        gfx.text(font, translated("screen.camocraft.paint.rotation", shownDegrees),
                rotationSliderX(), rotationLabelY(), UI_TEXT_MUTED, false);
        int trackStart = rotationSliderX() + 2;
        int trackEnd = rotationSliderX() + rotationSliderW() - 2;
        gfx.fill(trackStart, rotationSliderY(), trackEnd + 1, rotationSliderY() + 4, UI_TRACK);
        if (blockMode) {
            for (int quarter = 0; quarter < 4; quarter++) {
                // Notches sit at 0, 1/3, 2/3 and the full track span.
                int notchCenter = trackStart + Math.round(quarter / 3f * (trackEnd - trackStart));
                gfx.fill(notchCenter - 1, rotationSliderY() - 2, notchCenter + 1, rotationSliderY() + 6, UI_CONTROL_BORDER);
            }
        }
        float t = blockMode
                ? Math.floorMod(Math.round(rotationDegrees / 90f), 4) / 3f
                : Mth.clamp((rotationDegrees + 180f) / 360f, 0f, 1f);
        int knobCenter = trackStart + Math.round(t * (trackEnd - trackStart));
        gfx.fill(knobCenter - 2, rotationSliderY() - 2, knobCenter + 2, rotationSliderY() + 6, UI_ACCENT);
    }

    /**
     * Panel layout helpers. Positions are fixed offsets from the panel origin, and the rotation
     * slider and its label move down in block mode to clear the copy button.
     */
    private int svX() {
        return PANEL_X + 4;
    }

    private int svY() {
        return PANEL_Y + 6;
    }

    private int hueX() {
        return PANEL_X + 98;
    }

    private int hueY() {
        return PANEL_Y + 6;
    }

    private int sliderX() {
        return PANEL_X + 4;
    }

    private int sliderY() {
        return PANEL_Y + 150;
    }

    private int sliderW() {
        return PANEL_W - 12;
    }

    private int rotationSliderX() {
        return PANEL_X + 4;
    }

    private int rotationSliderY() {
        return PANEL_Y + (ClientGameState.isBlockMode() ? 225 : 206);
    }

    private int rotationLabelY() {
        return PANEL_Y + (ClientGameState.isBlockMode() ? 213 : 196);
    }

    private int rotationSliderW() {
        return PANEL_W - 12;
    }

    /**
     * Lays out a two-column grid of 70x16 buttons, 74 pixels apart and 18 pixels per row, starting
     * at screen y 166. Index 3 gives row 1, column 1, so x 84 and y 184.
     */
    private int[] btn(int index) {
        int row = index / 2;
        int col = index % 2;
        return new int[]{PANEL_X + 4 + col * 74, 166 + row * 18, 70, 16};
    }

    /**
     * Full-width button below the four tool buttons, drawn and clickable only in block mode.
     */
    private int[] copyBtn() {
        return new int[]{PANEL_X + 4, 202, PANEL_W - 10, 16};
    }

    /**
     * Index 7 gives row 1, column 2: x = 56 + 2*19 = 94 and y = 107 + 19 = 126, to the right of
     * the current-colour swatch.
     */
    private int[] recentColorRect(int index) {
        int row = index / RECENT_COLUMNS;
        int column = index % RECENT_COLUMNS;
        return new int[]{
                PANEL_X + 50 + column * (RECENT_SWATCH_SIZE + RECENT_SWATCH_GAP),
                107 + row * (RECENT_SWATCH_SIZE + RECENT_SWATCH_GAP),
                RECENT_SWATCH_SIZE,
                RECENT_SWATCH_SIZE
        };
    }

    /**
     * Half-open test: the right and bottom edges lie outside, matching the fill extents drawn for
     * r.
     */
    private static boolean inside(double mx, double my, int[] r) {
        return mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    /**
     * Covers the whole panel background, so panel clicks never reach the painting code.
     */
    private boolean overPanel(double mx, double my) {
        return mx >= PANEL_X && mx < PANEL_X + PANEL_W && my >= PANEL_Y && my < PANEL_Y + PANEL_H;
    }

    // ── input ────────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // A left click routes in priority order: body-part toggles, then the panel, then the
        // eyedropper, then the copy tool. The copy tool swallows the click because copying works
        // through keys. Otherwise the click starts a stroke and paints the first sample. A right
        // click outside the panel starts orbiting, and anything else goes to the base screen.
        double mx = event.x(), my = event.y();
        if (event.button() == 0) {
            // Body-part visibility toggles sit on the avatar — handle before the panel/paint branch.
            if (!ClientGameState.isBlockMode()) {
                for (int i = 0; i < 6; i++) {
                    if (inside(mx, my, bodyPartRect(i))) {
                        PaintMode.toggle(1 << i);
                        return true;
                    }
                }
            }
            if (overPanel(mx, my)) {
                return handlePanelClick(mx, my);
            }
            if (eyedropper) {
                pickScreenColor(mx, my);
                return true;
            }
            if (tool == Tool.COPY_FACE && ClientGameState.isBlockMode()) {
                return true;
            }
            // The undo checkpoint is taken before the first dab, so a whole drag undoes as one
            // step.
            beginStroke();
            paintAt(mx, my);
            return true;
        }
        if (event.button() == 1 && !overPanel(mx, my)) {
            // Right-drag outside the panel orbits the camera.
            orbiting = true;
            return true;
        }
        return super.mouseClicked(event, doubled);
    }

    /**
     * Tests hit areas from top to bottom. Each slider hit zone is 12 pixels tall, starting 4 above
     * its 4-pixel track. Picking a swatch or tool leaves eyedropper mode, while the picker button
     * toggles it. Any other click inside the panel is consumed.
     */
    private boolean handlePanelClick(double mx, double my) {
        if (inside(mx, my, new int[]{svX(), svY(), SV_SIZE, SV_SIZE})) {
            draggingSv = true;
            updateSv(mx, my);
            return true;
        }
        if (inside(mx, my, new int[]{hueX(), hueY(), 12, SV_SIZE})) {
            draggingHue = true;
            updateHue(my);
            return true;
        }
        if (inside(mx, my, new int[]{sliderX(), sliderY() - 4, sliderW(), 12})) {
            draggingSlider = true;
            updateSlider(mx);
            return true;
        }
        if (inside(mx, my, new int[]{rotationSliderX(), rotationSliderY() - 4, rotationSliderW(), 12})) {
            draggingRotation = true;
            updateRotationSlider(mx);
            return true;
        }
        Integer recentColor = recentColorAt(mx, my);
        if (recentColor != null) {
            setColorFromArgb(recentColor);
            eyedropper = false;
            return true;
        }

        if (inside(mx, my, btn(0))) {
            tool = Tool.BRUSH_FACE;
            eyedropper = false;
            return true;
        }
        if (inside(mx, my, btn(1))) {
            tool = Tool.BRUSH_3D;
            eyedropper = false;
            return true;
        }
        if (inside(mx, my, btn(2))) {
            tool = Tool.FILL_FACE;
            eyedropper = false;
            return true;
        }
        if (inside(mx, my, btn(3))) {
            eyedropper = !eyedropper;
            return true;
        }
        if (ClientGameState.isBlockMode() && inside(mx, my, copyBtn())) {
            tool = Tool.COPY_FACE;
            eyedropper = false;
            // Switching to copy drops any stroke chain, so a later brush stroke does not join an
            // old texel.
            resetLastBrushTexel();
            return true;
        }
        if (!ClientGameState.isBlockMode()) {
            for (int i = 0; i < 6; i++) {
                if (inside(mx, my, bodyPartRect(i))) {
                    PaintMode.toggle(1 << i);
                    return true;
                }
            }
        }
        return true; // swallow clicks on the panel background
    }

    /**
     * Orbiting scales mouse movement by 0.6 degrees per pixel, with pitch held within ±85 degrees;
     * 10 pixels right adds 6 degrees of yaw. Left drags update whichever control was grabbed on
     * press. Paint drags over the panel are ignored, but the stroke stays open.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (event.button() == 1 && orbiting) {
            PaintMode.orbitYaw += (float) dx * 0.6f;
            PaintMode.orbitPitch = Mth.clamp(PaintMode.orbitPitch + (float) dy * 0.6f, -85f, 85f);
            return true;
        }
        if (event.button() == 0) {
            if (draggingSv) {
                updateSv(event.x(), event.y());
                return true;
            }
            if (draggingHue) {
                updateHue(event.y());
                return true;
            }
            if (draggingSlider) {
                updateSlider(event.x());
                return true;
            }
            if (draggingRotation) {
                updateRotationSlider(event.x());
                return true;
            }
            if (paintingStroke && !overPanel(event.x(), event.y())) {
                paintAt(event.x(), event.y());
                return true;
            }
        }
        return super.mouseDragged(event, dx, dy);
    }

    /**
     * Releasing the left button ends every drag at once. A rotation drag flushes the local
     * rotation, and an SV or hue drag records the chosen colour as recent. A paint stroke resets
     * interpolation and flushes the skin upload once for the whole stroke.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 1) {
            orbiting = false;
        }
        if (event.button() == 0) {
            boolean colorWasDragging = draggingHue || draggingSv;
            boolean rotationWasDragging = draggingRotation;
            draggingHue = false;
            draggingSv = false;
            draggingSlider = false;
            draggingRotation = false;
            if (rotationWasDragging) {
                ModelRotationManager.flushLocal();
            }
            if (colorWasDragging) {
                rememberColor(currentColor());
            }
            if (paintingStroke) {
                paintingStroke = false;
                resetLastBrushTexel();
                ClientSkinManager.flushUpload();
            }
        }
        return super.mouseReleased(event);
    }

    /**
     * One scroll notch (sy = 1) moves the camera 0.3 closer, within 1.2..8.0.
     */
    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Scrolling zooms the paint camera.
        PaintMode.orbitDistance = Mth.clamp(PaintMode.orbitDistance - (float) sy * 0.3f, 1.2f, 8.0f);
        return true;
    }

    /**
     * The paint key closes the screen before anything else. In block mode with the copy tool and
     * no picker, Ctrl+C copies the hovered face and Ctrl+V pastes it. Plain R adds a quarter turn
     * once something is copied. Ctrl+Z and Ctrl+Y undo and redo in every mode.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (CamoCraftClient.PAINT_KEY_MAPPING != null && CamoCraftClient.PAINT_KEY_MAPPING.matches(event)) {
            onClose();
            return true;
        }
        boolean ctrl = (event.modifiers() & GLFW.GLFW_MOD_CONTROL) != 0;
        if (ClientGameState.isBlockMode() && tool == Tool.COPY_FACE && !eyedropper) {
            if (ctrl && event.key() == GLFW.GLFW_KEY_C) {
                copyHoveredFace();
                return true;
            }
            if (ctrl && event.key() == GLFW.GLFW_KEY_V) {
                pasteHoveredFace();
                return true;
            }
            if (!ctrl && event.key() == GLFW.GLFW_KEY_R && copiedFacePixels != null) {
                // The & 3 wraps 3 back to 0.
                copyRotation = (copyRotation + 1) & 3;
                return true;
            }
        }
        if (ctrl && event.key() == GLFW.GLFW_KEY_Z) {
            undo();
            return true;
        }
        if (ctrl && event.key() == GLFW.GLFW_KEY_Y) {
            redo();
            return true;
        }
        return super.keyPressed(event);
    }

    // ── logic ────────────────────────────────────────────────────────────────

    private void updateSv(double mx, double my) {
        // Dragging in the SV square returns colour to HSV control. Both axes divide by 87,
        // matching the marker, so svX + 87 and beyond is full saturation.
        exactPickedColor = null;
        sat = Mth.clamp((float) (mx - svX()) / 87f, 0f, 1f);
        val = 1f - Mth.clamp((float) (my - svY()) / 87f, 0f, 1f);
    }

    private void updateHue(double my) {
        // Hue is clamped below 1. The SV texture must be redrawn because its gradient depends on
        // hue.
        exactPickedColor = null;
        hue = Mth.clamp((float) (my - hueY()) / 87f, 0f, 0.999f);
        rebuildSvTexture();
    }

    private void updateSlider(double mx) {
        // The track span excludes the 4-pixel knob. Halfway (69 of 138 pixels) gives round(3.5) =
        // 4, so size 5; the result always lands in 1..8.
        float t = Mth.clamp((float) (mx - sliderX()) / (sliderW() - 4), 0f, 1f);
        brushSize = 1 + Math.round(t * 7f);
    }

    /**
     * Block mode snaps to the nearest of four quarter turns and passes the negated count, the
     * inverse of the mapping in init. Free mode maps the track linearly to -180..180. The final
     * value is flushed on release.
     */
    private void updateRotationSlider(double mx) {
        int trackStart = rotationSliderX() + 2;
        int trackWidth = rotationSliderW() - 4;
        float t = Mth.clamp((float) (mx - trackStart) / trackWidth, 0f, 1f);
        if (ClientGameState.isBlockMode()) {
            int quarterTurn = Math.round(t * 3f);
            rotationDegrees = quarterTurn * 90f;
            ModelRotationManager.setFrozenBlockRotation(-quarterTurn, false);
        } else {
            rotationDegrees = -180f + t * 360f;
            ModelRotationManager.setLocalPreviewAndSend(rotationDegrees, false);
        }
    }

    /**
     * The order matters. Interpolation state is reset so this stroke does not join the last one,
     * the undo snapshot is taken before anything is painted, and then the colour enters the recent
     * list.
     */
    private void beginStroke() {
        paintingStroke = true;
        resetLastBrushTexel();
        checkpointUndo();
        rememberColor(currentColor());
    }

    /**
     * Iterates in the same order as drawRecentColors so indexes match the drawn swatches. Returns
     * null when the point is on no swatch.
     */
    private Integer recentColorAt(double mouseX, double mouseY) {
        int index = 0;
        for (int color : recentColors) {
            if (index >= MAX_RECENT_COLORS) {
                return null;
            }
            if (inside(mouseX, mouseY, recentColorRect(index++))) {
                return color;
            }
        }
        return null;
    }

    /**
     * Alpha is forced opaque before de-duplicating, so values differing only in alpha share one
     * entry. An existing entry moves to the front, and anything beyond ten is dropped from the
     * end.
     */
    private static void rememberColor(int argb) {
        int opaqueColor = 0xFF000000 | (argb & 0xFFFFFF);
        recentColors.remove(opaqueColor);
        recentColors.addFirst(opaqueColor);
        while (recentColors.size() > MAX_RECENT_COLORS) {
            recentColors.removeLast();
        }
    }

    private static String translated(String key, Object... arguments) {
        return Component.translatable(key, arguments).getString();
    }

    /**
     * Save the current pixel state before a stroke begins, so Ctrl+Z can undo
     * the entire stroke (held-mouse drag) as one unit. Any pending redo history
     * is cleared, since a new stroke invalidates the redo timeline.
     */
    private void checkpointUndo() {
        int[] pixels = ClientSkinManager.getOrCreateLocalPixels();
        // The push adds at the head, so removeLast drops the oldest snapshots once more than 40
        // are held.
        undoStack.push(pixels.clone());
        while (undoStack.size() > 40) {
            undoStack.removeLast();
        }
        redoStack.clear();
    }

    /**
     * Copies only block-part faces. The face's UV rectangle [u0,u1) x [v0,v1) is copied row by row
     * out of the SKIN_SIZE-wide skin array, and the paste rotation resets.
     */
    private void copyHoveredFace() {
        PaintGeometry.Hit hit = copyHoverHit;
        if (hit == null || hit.part() != PaintGeometry.BLOCK_PART) {
            return;
        }
        int[] pixels = ClientSkinManager.getOrCreateLocalPixels();
        int u0 = PaintGeometry.uMin(hit.part(), hit.face());
        int u1 = PaintGeometry.uMax(hit.part(), hit.face());
        int v0 = PaintGeometry.vMin(hit.part(), hit.face());
        int v1 = PaintGeometry.vMax(hit.part(), hit.face());
        copiedFaceWidth = u1 - u0;
        copiedFaceHeight = v1 - v0;
        copiedFacePixels = new int[copiedFaceWidth * copiedFaceHeight];
        for (int y = 0; y < copiedFaceHeight; y++) {
            for (int x = 0; x < copiedFaceWidth; x++) {
                copiedFacePixels[y * copiedFaceWidth + x] = pixels[(v0 + y) * MechaSkins.SKIN_SIZE + u0 + x];
            }
        }
        copyRotation = 0;
    }

    /**
     * Pastes only if the target face's size matches the copy after rotation. Odd quarter turns
     * swap width and height, so a 4x2 copy with rotation 1 fits only a 2x4 face. A mismatch
     * returns before the undo snapshot, so a refused paste leaves no undo entry.
     */
    private void pasteHoveredFace() {
        PaintGeometry.Hit hit = copyHoverHit;
        if (hit == null || hit.part() != PaintGeometry.BLOCK_PART || copiedFacePixels == null) {
            return;
        }
        int u0 = PaintGeometry.uMin(hit.part(), hit.face());
        int u1 = PaintGeometry.uMax(hit.part(), hit.face());
        int v0 = PaintGeometry.vMin(hit.part(), hit.face());
        int v1 = PaintGeometry.vMax(hit.part(), hit.face());
        int targetWidth = u1 - u0;
        int targetHeight = v1 - v0;
        int expectedWidth = (copyRotation & 1) == 0 ? copiedFaceWidth : copiedFaceHeight;
        int expectedHeight = (copyRotation & 1) == 0 ? copiedFaceHeight : copiedFaceWidth;
        if (targetWidth != expectedWidth || targetHeight != expectedHeight) {
            return;
        }
        checkpointUndo();
        int[] pixels = ClientSkinManager.getOrCreateLocalPixels();
        for (int y = 0; y < targetHeight; y++) {
            for (int x = 0; x < targetWidth; x++) {
                int sourceX;
                int sourceY;
                // Each target texel reads its source through the inverse rotation. With rotation 1
                // and a copy 2 texels high, target (0,0) reads source (0,1), the bottom-left
                // copied texel.
                switch (copyRotation & 3) {
                    case 1 -> {
                        sourceX = y;
                        sourceY = copiedFaceHeight - 1 - x;
                    }
                    case 2 -> {
                        sourceX = copiedFaceWidth - 1 - x;
                        sourceY = copiedFaceHeight - 1 - y;
                    }
                    case 3 -> {
                        sourceX = copiedFaceWidth - 1 - y;
                        sourceY = x;
                    }
                    default -> {
                        sourceX = x;
                        sourceY = y;
                    }
                }
                setPixel(pixels, u0 + x, v0 + y, copiedFacePixels[sourceY * copiedFaceWidth + sourceX]);
            }
        }
        // A paste has no mouse release to finish it, so the skin is refreshed and the upload
        // flushed here.
        resetLastBrushTexel();
        ClientSkinManager.refreshLocal();
        ClientSkinManager.flushUpload();
    }

    /**
     * The current pixels go onto the redo stack, and the snapshot is copied into the existing
     * array rather than replacing it, so every holder of that array sees the restored skin. With
     * an empty stack nothing changes.
     */
    private void undo() {
        int[] pixels = ClientSkinManager.getOrCreateLocalPixels();
        if (undoStack.isEmpty()) {
            return;
        }
        redoStack.push(pixels.clone());
        System.arraycopy(undoStack.pop(), 0, pixels, 0, pixels.length);
        ClientSkinManager.refreshLocal();
    }

    /**
     * Mirrors undo. Redo history lasts until the next checkpointUndo clears it.
     */
    private void redo() {
        int[] pixels = ClientSkinManager.getOrCreateLocalPixels();
        if (redoStack.isEmpty()) {
            return;
        }
        undoStack.push(pixels.clone());
        System.arraycopy(redoStack.pop(), 0, pixels, 0, pixels.length);
        ClientSkinManager.refreshLocal();
    }

    /**
     * Raycasts the cursor against the avatar, applies the current tool at the hit, then refreshes
     * the local skin. During a brush stroke up to two consecutive misses are ignored without
     * breaking the line. A third miss, or any miss with the fill tool, resets the chain.
     */
    private void paintAt(double mx, double my) {
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        PaintGeometry.Hit hit = paintHit(mx, my);
        if (hit == null) {
            if (paintingStroke && (tool == Tool.BRUSH_FACE || tool == Tool.BRUSH_3D) && missedBrushSamples < 2) {
                missedBrushSamples++;
                return;
            }
            // Leaving the avatar ends the interpolation chain so separate marks don't drag connecting lines.
            resetLastBrushTexel();
            return;
        }
        missedBrushSamples = 0;
        int[] pixels = ClientSkinManager.getOrCreateLocalPixels();
        int color = currentColor();

        switch (tool) {
            case BRUSH_FACE -> paintFaceStroke(pixels, hit, color);
            case BRUSH_3D -> paint3DStroke(pixels, player, hit.worldPoint(), color);
            case FILL_FACE -> floodFillFace(pixels, hit, color);
            case COPY_FACE -> {
                return;
            }
        }
        ClientSkinManager.refreshLocal();
    }

    /**
     * Stamps along the segment from the previous point, spaced at half the radius but at least
     * 1/32, in 1 to 64 steps. With brushSize 2 the radius is 0.11875 and the spacing 0.059375, so
     * a 0.3 move gives ceil(5.05) = 6 stamps. The first sample of a chain gets one stamp; later
     * ones start at step 1, skipping the start point already painted.
     */
    private void paint3DStroke(int[] pixels, AbstractClientPlayer player, Vec3 currentPoint, int color) {
        double radius = Math.max(brushSize, 1) / 16.0 * 0.95; // brushSize texels -> world-space brush radius
        if (lastBrushWorldPoint == null) {
            paint3DStamp(pixels, player, currentPoint, radius, color);
        } else {
            double distance = lastBrushWorldPoint.distanceTo(currentPoint);
            double spacing = Math.max(0.25 / 8.0, radius * 0.5);
            int steps = Mth.clamp((int) Math.ceil(distance / spacing), 1, 64);
            for (int step = 1; step <= steps; step++) {
                Vec3 sample = lastBrushWorldPoint.lerp(currentPoint, (double) step / steps);
                paint3DStamp(pixels, player, sample, radius, color);
            }
        }
        lastBrushWorldPoint = currentPoint;
    }

    /**
     * Writes every texel that PaintGeometry.texelsNear returns for the point, through the
     * bounds-checked setPixel.
     */
    private static void paint3DStamp(
            int[] pixels,
            AbstractClientPlayer player,
            Vec3 point,
            double radius,
            int color) {
        for (int[] texel : PaintGeometry.texelsNear(player, point, radius)) {
            setPixel(pixels, texel[0], texel[1], color);
        }
    }

    /** Queue-based flood fill, bounded to the hovered part/face UV island. */
    private void floodFillFace(int[] pixels, PaintGeometry.Hit hit, int replacementColor) {
        // The UV island is [u0,u1) x [v0,v1) for the hit's part and face. The fill never leaves
        // it, even when the same colour continues beyond its edge.
        int u0 = PaintGeometry.uMin(hit.part(), hit.face());
        int u1 = PaintGeometry.uMax(hit.part(), hit.face());
        int v0 = PaintGeometry.vMin(hit.part(), hit.face());
        int v1 = PaintGeometry.vMax(hit.part(), hit.face());
        int startU = hit.texU();
        int startV = hit.texV();
        if (startU < u0 || startU >= u1 || startV < v0 || startV >= v1) {
            return;
        }
        int targetColor = pixels[startV * MechaSkins.SKIN_SIZE + startU];
        // With equal colours, every filled texel would still match the target and be queued again,
        // so the fill would never end.
        if (targetColor == replacementColor) {
            return;
        }

        Deque<Integer> queue = new ArrayDeque<>();
        // Texels are recoloured when queued rather than when dequeued, so each one is enqueued at
        // most once. Queue entries pack v * SKIN_SIZE + u.
        pixels[startV * MechaSkins.SKIN_SIZE + startU] = replacementColor;
        queue.addLast(startV * MechaSkins.SKIN_SIZE + startU);
        while (!queue.isEmpty()) {
            int packed = queue.removeFirst();
            int u = packed % MechaSkins.SKIN_SIZE;
            int v = packed / MechaSkins.SKIN_SIZE;
            enqueueFillNeighbor(pixels, queue, u - 1, v, u0, u1, v0, v1, targetColor, replacementColor);
            enqueueFillNeighbor(pixels, queue, u + 1, v, u0, u1, v0, v1, targetColor, replacementColor);
            enqueueFillNeighbor(pixels, queue, u, v - 1, u0, u1, v0, v1, targetColor, replacementColor);
            enqueueFillNeighbor(pixels, queue, u, v + 1, u0, u1, v0, v1, targetColor, replacementColor);
        }
    }

    /**
     * One 4-neighbour step: a texel outside the island, or not of the target colour, is left
     * alone.
     */
    private static void enqueueFillNeighbor(
            int[] pixels,
            Deque<Integer> queue,
            int u,
            int v,
            int u0,
            int u1,
            int v0,
            int v1,
            int targetColor,
            int replacementColor) {
        if (u < u0 || u >= u1 || v < v0 || v >= v1) {
            return;
        }
        int index = v * MechaSkins.SKIN_SIZE + u;
        if (pixels[index] == targetColor) {
            pixels[index] = replacementColor;
            queue.addLast(index);
        }
    }

    /**
     * When the previous and current texels lie on the same part and face, joins them with
     * Bresenham's line, stamping the brush at each step. Otherwise it stamps only the current
     * texel. From (2,3) to (6,5), dx = 4 and dy = -2, which stamps (2,3), (3,4), (4,4), (5,5) and
     * (6,5).
     */
    private void paintFaceStroke(int[] pixels, PaintGeometry.Hit hit, int color) {
        if (lastBrushPart == hit.part()
                && lastBrushFace == hit.face()
                && lastBrushU != Integer.MIN_VALUE) {
            int x0 = lastBrushU;
            int y0 = lastBrushV;
            int x1 = hit.texU();
            int y1 = hit.texV();
            int dx = Math.abs(x1 - x0);
            int sx = x0 < x1 ? 1 : -1;
            int dy = -Math.abs(y1 - y0);
            int sy = y0 < y1 ? 1 : -1;
            int error = dx + dy;
            while (true) {
                stampFaceBrush(pixels, hit, x0, y0, color);
                if (x0 == x1 && y0 == y1) {
                    break;
                }
                int twiceError = error * 2;
                if (twiceError >= dy) {
                    error += dy;
                    x0 += sx;
                }
                if (twiceError <= dx) {
                    error += dx;
                    y0 += sy;
                }
            }
        } else {
            stampFaceBrush(pixels, hit, hit.texU(), hit.texV(), color);
        }
        // The end point becomes the start of the next segment, so consecutive drag samples form a
        // continuous line.
        lastBrushPart = hit.part();
        lastBrushFace = hit.face();
        lastBrushU = hit.texU();
        lastBrushV = hit.texV();
    }

    /**
     * Paints the containsOffset footprint around the centre, clipped to the hit face's UV
     * rectangle. A large brush near an edge therefore does not spill into neighbouring regions of
     * the skin.
     */
    private void stampFaceBrush(int[] pixels, PaintGeometry.Hit hit, int centerU, int centerV, int color) {
        int radius = Math.max(0, brushSize - 1);
        int u0 = PaintGeometry.uMin(hit.part(), hit.face());
        int u1 = PaintGeometry.uMax(hit.part(), hit.face());
        int v0 = PaintGeometry.vMin(hit.part(), hit.face());
        int v1 = PaintGeometry.vMax(hit.part(), hit.face());
        for (int dv = -radius; dv <= radius; dv++) {
            for (int du = -radius; du <= radius; du++) {
                int u = centerU + du;
                int v = centerV + dv;
                if (!PaintBrushRenderer.containsOffset(du, dv, brushSize)) {
                    continue;
                }
                if (u < u0 || u >= u1 || v < v0 || v >= v1) {
                    continue;
                }
                setPixel(pixels, u, v, color);
            }
        }
    }

    /**
     * Also drops the 3D-brush point and the miss counter, so every way of ending a chain resets
     * both brushes.
     */
    private void resetLastBrushTexel() {
        lastBrushPart = null;
        lastBrushFace = null;
        lastBrushU = Integer.MIN_VALUE;
        lastBrushV = Integer.MIN_VALUE;
        lastBrushWorldPoint = null;
        missedBrushSamples = 0;
    }

    /** Raycast the local avatar for the clicked point, body-relative. */
    private PaintGeometry.Hit paintHit(double mx, double my) {
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return null;
        }
        // The origin is made relative to the player's position interpolated at the current partial
        // tick, matching the body-relative raycast. The ray reaches 16 blocks.
        Camera camera = minecraft.gameRenderer.getMainCamera();
        float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        Vec3 origin = camera.position().subtract(player.getPosition(partialTick));
        Vec3 direction = rayDirection(camera, mx, my);
        return PaintGeometry.raycast(player, origin, direction, 16.0);
    }

    /**
     * Writes outside the SKIN_SIZE square are skipped without error.
     */
    private static void setPixel(int[] pixels, int u, int v, int color) {
        if (u >= 0 && u < MechaSkins.SKIN_SIZE && v >= 0 && v < MechaSkins.SKIN_SIZE) {
            pixels[v * MechaSkins.SKIN_SIZE + u] = color;
        }
    }

    /** Mouse position to a camera-space ray, using the camera's own basis vectors. */
    private Vec3 rayDirection(Camera camera, double mx, double my) {
        // Builds the ray from the camera basis. NDC runs -1..1 across and up the screen and is
        // scaled by tan(fov/2), with the horizontal part also scaled by aspect. Left is negated to
        // get rightward. The screen centre yields exactly the forward vector.
        Vector3fc fwd = camera.forwardVector();
        Vector3fc up = camera.upVector();
        Vector3fc left = camera.leftVector();
        double fov = camera.getFov();
        double tanHalf = Math.tan(Math.toRadians(fov) / 2.0);
        double aspect = width / (double) Math.max(1, height);
        double ndcX = 2.0 * mx / width - 1.0;
        double ndcY = 1.0 - 2.0 * my / height;
        double rx = -left.x() * ndcX * tanHalf * aspect + up.x() * ndcY * tanHalf + fwd.x();
        double ry = -left.y() * ndcX * tanHalf * aspect + up.y() * ndcY * tanHalf + fwd.y();
        double rz = -left.z() * ndcX * tanHalf * aspect + up.z() * ndcY * tanHalf + fwd.z();
        return new Vec3(rx, ry, rz).normalize();
    }

    /**
     * A click commits, so the sampled colour becomes the paint colour and picker mode ends.
     */
    private void pickScreenColor(double mx, double my) {
        captureScreenColor(mx, my, true);
    }

    /**
     * Throttles hover captures. Nothing is requested while one is pending, and after each request
     * the next two calls only count down, so at most one request goes out every third call.
     */
    private void updatePickerColor(int mouseX, int mouseY) {
        if (pickerCapturePending || pickerCaptureDelay-- > 0) {
            return;
        }
        pickerCaptureDelay = 2;
        captureScreenColor(mouseX, mouseY, false);
    }

    /**
     * Each call takes a new generation, so only the newest request can apply. A block albedo found
     * under the cursor is used at once and cancels any queued read. Otherwise the position is
     * stored normalised for captureQueuedPickerPixelFromPresentedFrame. Commit requests also set
     * the paint colour and leave picker mode.
     */
    private void captureScreenColor(double screenX, double screenY, boolean commit) {
        int generation = ++pickerCaptureGeneration;
        Integer blockAlbedo = sampleBlockAlbedo(screenX, screenY);
        if (blockAlbedo != null) {
            queuedPickerCapture = null;
            pickerCapturePending = false;
            pickerColor = blockAlbedo;
            if (commit && generation == pickerCaptureGeneration) {
                setColorFromArgb(blockAlbedo);
                eyedropper = false;
            }
            return;
        }

        // The upper clamp keeps floor(n * width) below the target width; the reader clamps again
        // as well.
        double normalizedX = Mth.clamp(screenX / Math.max(1.0, width), 0.0, 0.999999999);
        double normalizedY = Mth.clamp(screenY / Math.max(1.0, height), 0.0, 0.999999999);
        queuedPickerCapture = new PickerCapture(normalizedX, normalizedY, commit, generation);
        pickerCapturePending = true;
    }

    /**
     * Over the panel or the toggles there is no world to sample. It returns null there, and the
     * caller falls back to reading the screen pixel.
     */
    private Integer sampleBlockAlbedo(double screenX, double screenY) {
        if (minecraft == null || minecraft.player == null || minecraft.level == null || overPaintUi(screenX, screenY)) {
            return null;
        }
        Camera camera = minecraft.gameRenderer.getMainCamera();
        return BlockAlbedoPicker.sample(
                minecraft,
                camera.position(),
                rayDirection(camera, screenX, screenY));
    }

    /**
     * Covers the panel and, outside block mode, the body-part toggles.
     */
    private boolean overPaintUi(double mouseX, double mouseY) {
        if (overPanel(mouseX, mouseY)) {
            return true;
        }
        if (!ClientGameState.isBlockMode()) {
            for (int i = 0; i < 6; i++) {
                if (inside(mouseX, mouseY, bodyPartRect(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Reads the queued picker pixel from the presented frame and restores the touched GL state afterwards. */
    public void captureQueuedPickerPixelFromPresentedFrame() {
        if (queuedPickerCapture == null || minecraft == null) {
            return;
        }
        // The request is taken off the queue before reading, so a skipped or failed read is not
        // retried.
        PickerCapture request = queuedPickerCapture;
        queuedPickerCapture = null;
        RenderTarget target = minecraft.getMainRenderTarget();
        if (target.width <= 0 || target.height <= 0) {
            pickerCapturePending = false;
            return;
        }

        // Normalised coordinates are scaled to the framebuffer, and the row is flipped because GL
        // rows count from the bottom. With height 1080 and y 0.25, top row 270 becomes row 809.
        int pixelX = Mth.clamp((int) Math.floor(request.normalizedX() * target.width), 0, target.width - 1);
        int pixelYTop = Mth.clamp((int) Math.floor(request.normalizedY() * target.height), 0, target.height - 1);
        int sourceY = target.height - 1 - pixelYTop;
        // Every read and pack binding touched below is saved here and restored in finally, even if
        // the read throws. The GL calls need the render thread with a current context.
        int previousReadFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int previousReadBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
        int previousPackAlignment = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);
        int previousPackRowLength = GL11.glGetInteger(GL11.GL_PACK_ROW_LENGTH);
        int previousPackSkipPixels = GL11.glGetInteger(GL11.GL_PACK_SKIP_PIXELS);
        int previousPackSkipRows = GL11.glGetInteger(GL11.GL_PACK_SKIP_ROWS);
        int previousPixelPackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        try {
            // Read one tightly packed pixel from the default framebuffer's back buffer.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
            GL11.glReadBuffer(GL11.GL_BACK);
            // With no pixel pack buffer bound, glReadPixels writes into the client buffer instead
            // of a buffer offset. Alignment 1 with zero row length and skips makes it one tightly
            // packed RGBA pixel.
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                ByteBuffer rgba = stack.malloc(4);
                GL11.glReadPixels(pixelX, sourceY, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba);
                // RGBA bytes are repacked as opaque ARGB; the framebuffer's alpha is discarded.
                int sampledColor = 0xFF000000
                        | ((rgba.get(0) & 0xFF) << 16)
                        | ((rgba.get(1) & 0xFF) << 8)
                        | (rgba.get(2) & 0xFF);
                // A newer capture, or closing the screen, changes the generation, and then this
                // result is dropped.
                if (request.generation() == pickerCaptureGeneration) {
                    pickerColor = sampledColor;
                    if (request.commit()) {
                        setColorFromArgb(sampledColor);
                        eyedropper = false;
                    }
                }
            }
        } catch (RuntimeException ignored) {
        } finally {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
            GL11.glReadBuffer(previousReadBuffer);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, previousPackAlignment);
            GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, previousPackRowLength);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, previousPackSkipPixels);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, previousPackSkipRows);
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, previousPixelPackBuffer);
            // Pending stays set only if another request was queued meanwhile; otherwise the hover
            // throttle may request again.
            pickerCapturePending = queuedPickerCapture != null;
        }
    }

    /**
     * Places the swatch 14 pixels below and right of the cursor. It flips to 28 pixels above or
     * left when it would pass the right or bottom edge.
     */
    private void drawPickerColor(GuiGraphicsExtractor gfx, int mouseX, int mouseY) {
        int x = mouseX + 14;
        int y = mouseY + 14;
        if (x + 22 > width) {
            x = mouseX - 28;
        }
        if (y + 22 > height) {
            y = mouseY - 28;
        }
        gfx.fill(x - 3, y - 3, x + 21, y + 21, 0xEE000000);
        gfx.fill(x, y, x + 18, y + 18, pickerColor);
        gfx.outline(x, y, 18, 18, 0xFFFFFFFF);
    }

    /**
     * Sets HSV from an ARGB colour so the markers move to it, and also stores the exact opaque
     * colour so HSV rounding never alters what is painted. Greys (delta under 0.0001) get hue 0.
     * For r = 1, g = 0, b = 0.5, the red branch gives -0.5 / 6 = -0.083, wrapped to 0.917, with
     * saturation delta/max = 1 and value 1.
     */
    private void setColorFromArgb(int argb) {
        int exactColor = 0xFF000000 | (argb & 0xFFFFFF);
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        float h;
        if (delta < 0.0001f) {
            h = 0f;
        } else if (max == r) {
            h = ((g - b) / delta % 6f) / 6f;
        } else if (max == g) {
            h = (((b - r) / delta) + 2f) / 6f;
        } else {
            h = (((r - g) / delta) + 4f) / 6f;
        }
        if (h < 0f) {
            h += 1f;
        }
        hue = Mth.clamp(h, 0f, 0.999f);
        sat = max <= 0f ? 0f : delta / max;
        val = max;
        rebuildSvTexture();
        // Set after rebuildSvTexture; any later SV or hue drag clears it again.
        exactPickedColor = exactColor;
        rememberColor(exactColor);
    }
}
