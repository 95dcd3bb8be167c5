/*
 * Draws a nine-sector pose wheel with a centre disc over a dimmed background, shows the local
 * player in each pose, and on a left click sends the chosen pose to the server and closes. Drawing
 * and hit-testing share the same radius and angle helpers, so the sector a pixel is painted in is
 * the sector hoveredSlot reports for that point. Slots 0 to 8 are poses, -2 is the centre disc
 * (sent as pose -1), and -1 means nothing is under the cursor. Each preview is wrapped in
 * PoseManager.beginPreview/endPreview, so the pose shown applies only while that one entity state
 * is being extracted.
 */
package me.dranevex.camocraft.client.screen;

import me.dranevex.camocraft.client.pose.PoseManager;
import me.dranevex.camocraft.net.MechaPayloads;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.network.chat.Component;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class PoseWheelScreen extends Screen {
   private static final double TAU = Math.PI * 2.0D;
   /**
    * Each of the nine sectors spans 2π/9, which is 40 degrees.
    */
   private static final double SECTOR_ANGLE = TAU / 9.0D;
   /**
    * ARGB colours with alpha in the high byte; the overlay is black at 0x78/0xFF, roughly 47%
    * opacity.
    */
   private static final int OVERLAY = 0x78000000;
   private static final int BORDER = 0xFF666666;
   private static final int SECTOR = 0xED242424;
   private static final int SECTOR_HOVER = 0xF0444444;
   private static final int SECTOR_SELECTED = 0xF05A5A5A;
   private static final int CENTRE = 0xF02B2B2B;
   private static final int CENTRE_HOVER = 0xF04A4A4A;
   private static final int CENTRE_SELECTED = 0xF0606060;

   public PoseWheelScreen() {
      super(Component.literal("Pose Wheel"));
   }

   @Override
   public boolean isPauseScreen() {
      return false;
   }

   @Override
   public boolean shouldCloseOnEsc() {
      return true;
   }

   @Override
   public void extractBackground(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {
      gfx.fill(0, 0, this.width, this.height, OVERLAY);
   }

   @Override
   public void extractRenderState(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {
      super.extractRenderState(gfx, mouseX, mouseY, partialTick);

      int cx = this.width / 2;
      int cy = this.height / 2;
      int radius = this.wheelRadius();
      int centreRadius = centreRadius(radius);
      int ringInnerRadius = ringInnerRadius(radius);
      int hovered = this.hoveredSlot(mouseX, mouseY);
      // With no player this is -1, the same id the centre stands for, so the centre is drawn as
      // selected.
      int current = this.minecraft.player == null ? -1 : PoseManager.getPoseId(this.minecraft.player.getUUID());

      drawWheel(gfx, cx, cy, radius, centreRadius, ringInnerRadius, hovered, current);
      if (this.minecraft.player == null) {
         return;
      }

      // Previews go into a later stratum than the wheel fills extracted above.
      gfx.nextStratum();

      // The ring spans 29% to 100% of the radius, and previews sit at 70%; at radius 180 that is
      // an orbit of 126 with a pose scale of 26.
      int previewOrbit = Math.round(radius * 0.70F);
      int poseScale = Math.max(12, Math.round(radius * 0.145F));
      for (int slot = 0; slot < PoseManager.POSE_COUNT; slot++) {
         // The angle starts at -π/2, straight up because screen y grows downward, and steps
         // clockwise by one sector, matching the sector centres from normalizedSectorAngle.
         double angle = -Math.PI / 2.0D + slot * SECTOR_ANGLE;
         int previewX = cx + (int) Math.round(Math.cos(angle) * previewOrbit);
         int previewY = cy + (int) Math.round(Math.sin(angle) * previewOrbit);
         drawPlayerPreview(gfx, slot, previewX, previewY, poseScale);
      }
      // The centre shows pose -1 slightly larger; at radius 180 its scale is 31.
      drawPlayerPreview(gfx, -1, cx, cy, Math.max(13, Math.round(radius * 0.17F)));
   }

   /**
    * Rasterises the wheel row by row, sampling each pixel centre through wheelPixel and merging
    * equal colours into one fill per run; colour 0 is transparent and is never filled.
    */
   private void drawWheel(GuiGraphicsExtractor gfx, int cx, int cy, int radius, int centreRadius, int ringInnerRadius,
         int hovered, int current) {
      for (int dy = -radius; dy < radius; dy++) {
         int runColor = 0;
         int runStart = -radius;
         for (int dx = -radius; dx <= radius; dx++) {
            // The extra column at dx == radius yields 0, which forces the row's last run to be
            // flushed.
            int color = dx < radius ? wheelPixel(dx + 0.5D, dy + 0.5D, radius, centreRadius,
                  ringInnerRadius, hovered, current) : 0;
            if (color == runColor) {
               continue;
            }
            if (runColor != 0) {
               gfx.fill(cx + runStart, cy + dy, cx + dx, cy + dy + 1, runColor);
            }
            runColor = color;
            runStart = dx;
         }
      }
   }

   /**
    * Classifies a pixel by squared distance, avoiding square roots: outside the radius, the centre
    * disc with a 2-pixel border, the ring's 2-pixel inner and outer borders, then angular
    * separators, then the sector fill.
    */
   private int wheelPixel(double dx, double dy, int radius, int centreRadius, int ringInnerRadius, int hovered,
         int current) {
      double distanceSquared = dx * dx + dy * dy;
      if (distanceSquared > radius * (double) radius) {
         return 0;
      }
      if (distanceSquared <= centreRadius * (double) centreRadius) {
         if (distanceSquared >= Math.max(0, centreRadius - 2) * (double) Math.max(0, centreRadius - 2)) {
            return BORDER;
         }
         // When no pose is active the centre shows as selected, and this takes precedence over
         // hover.
         if (current == -1) {
            return CENTRE_SELECTED;
         }
         return hovered == -2 ? CENTRE_HOVER : CENTRE;
      }

      if (distanceSquared < ringInnerRadius * (double) ringInnerRadius) {
         return 0;
      }
      if (distanceSquared >= Math.max(0, radius - 2) * (double) Math.max(0, radius - 2)
            || distanceSquared <= (ringInnerRadius + 2) * (double) (ringInnerRadius + 2)) {
         return BORDER;
      }

      double shifted = normalizedSectorAngle(dx, dy);
      double withinSector = shifted % SECTOR_ANGLE;
      double separator = Math.toRadians(1.25D);
      // A 1.25 degree band on each side of every boundary makes 2.5 degree separator lines between
      // sectors.
      if (withinSector < separator || withinSector > SECTOR_ANGLE - separator) {
         return BORDER;
      }

      // The clamp keeps an angle that rounds to the top of the range from producing a tenth slot.
      int slot = Math.min(8, (int) Math.floor(shifted / SECTOR_ANGLE));
      if (current == slot) {
         return SECTOR_SELECTED;
      }
      return hovered == slot ? SECTOR_HOVER : SECTOR;
   }

   /**
    * The preview box is 3×scale square but at least 28 wide and 36 tall, and the scissor clips the
    * model to it.
    */
   private void drawPlayerPreview(GuiGraphicsExtractor gfx, int poseId, int cx, int cy, int scale) {
      int boxWidth = Math.max(28, scale * 3);
      int boxHeight = Math.max(36, scale * 3);
      int left = cx - boxWidth / 2;
      int top = cy - boxHeight / 2;
      int right = left + boxWidth;
      int bottom = top + boxHeight;
      gfx.enableScissor(left, top, right, bottom);
      PoseManager.beginPreview(poseId);
      // try/finally ensures the preview pose and the scissor are reset even if extraction throws.
      try {
         EntityRenderState state = this.minecraft.getEntityRenderDispatcher()
               .extractEntity(this.minecraft.player, 1.0F);
         // Shadows and the outline are cleared so the preview shows only the model.
         state.shadowPieces.clear();
         state.outlineColor = 0;
         float yaw = previewYaw(poseId);
         float tilt = previewTilt(poseId);
         if (state instanceof LivingEntityRenderState living) {
            // The inventory renderer uses body yaw (+180) and face yaw separately.
            // Preserve that composition, then spin around the character's vertical axis.
            living.bodyRot = 180.0F + yaw;
            living.yRot = yaw;
            living.xRot = 0.0F;
            // Preserve the character's normal bounding height (camera fit) while
            // forcing the displayed avatar to a fixed preview size.
            living.boundingBoxWidth /= living.scale;
            living.boundingBoxHeight /= living.scale;
            living.scale = 1.0F;
         }
         Quaternionf cameraTilt = new Quaternionf().rotateX((float) Math.toRadians(tilt));
         // The model rotation is a half turn about Z combined with the tilt, while the tilt alone
         // is also passed as the camera orientation.
         Quaternionf modelRotation = new Quaternionf().rotateZ((float) Math.PI).mul(cameraTilt);
         // Offsetting by half the bounding height centres the model vertically in the box.
         Vector3f translation = new Vector3f(0.0F, state.boundingBoxHeight / 2.0F, 0.0F);
         gfx.entity(state, scale, translation, modelRotation, cameraTilt, left, top, right, bottom);
      } finally {
         PoseManager.endPreview();
         gfx.disableScissor();
      }
   }

   /**
    * Pose 0 is turned to -122 degrees and poses 1 to 3 to -92 degrees; every other id, including
    * the centre's -1, faces -180.
    */
   private static float previewYaw(int poseId) {
      return switch (poseId) {
         case 0 -> -122.0F;
         case 1, 2, 3 -> -92.0F;
         default -> -180.0F;
      };
   }

   private static float previewTilt(int poseId) {
      return switch (poseId) {
         case 0 -> 18.0F;
         case 1, 2, 3 -> 24.0F;
         default -> 0.0F;
      };
   }

   /**
    * Returns -2 anywhere in the centre disc, border included, -1 outside the ring, otherwise 0 to
    * 8. Straight up gives atan2 = -π/2, shifted to 20 degrees, so slot 0; straight right gives 110
    * degrees, and 110/40 = 2.75, so slot 2.
    */
   private int hoveredSlot(double mouseX, double mouseY) {
      double dx = mouseX - this.width / 2.0D;
      double dy = mouseY - this.height / 2.0D;
      int radius = wheelRadius();
      double distanceSquared = dx * dx + dy * dy;
      int centreRadius = centreRadius(radius);
      if (distanceSquared <= centreRadius * (double) centreRadius) {
         return -2;
      }
      int ringInnerRadius = ringInnerRadius(radius);
      if (distanceSquared < ringInnerRadius * (double) ringInnerRadius || distanceSquared > radius * (double) radius) {
         return -1;
      }
      return Math.min(8, (int) Math.floor(normalizedSectorAngle(dx, dy) / SECTOR_ANGLE));
   }

   private static double normalizedSectorAngle(double dx, double dy) {
      // Adding π/2 puts "up" at zero, and the extra half sector centres slot 0 on the top.
      double shifted = Math.atan2(dy, dx) + Math.PI / 2.0D + SECTOR_ANGLE / 2.0D;
      shifted %= TAU;
      // Java's % keeps the dividend's sign, so negatives are wrapped to give a result in [0, TAU).
      return shifted < 0.0D ? shifted + TAU : shifted;
   }

   private int wheelRadius() {
      // Half the smaller screen side minus a 24-pixel margin, clamped to 64..180; at 854×480 this
      // gives 180, and at 320×240 it gives 108.
      return Math.max(64, Math.min(180, (Math.min(this.width, this.height) - 24) / 2));
   }

   private static int centreRadius(int radius) {
      // 29% of the radius, at least 20; radius 180 gives 52, and radius 64 gives 20.
      return Math.max(20, Math.round(radius * 0.29F));
   }

   private static int ringInnerRadius(int radius) {
      return centreRadius(radius);
   }

   private void select(int slot) {
      // A click outside the wheel does nothing and the screen stays open.
      if (slot == -1) {
         return;
      }
      int poseId = slot == -2 ? -1 : slot;
      // The pose is sent only if the server accepts that payload, but the screen closes either
      // way.
      if (ClientPlayNetworking.canSend(MechaPayloads.SetPoseC2S.TYPE)) {
         ClientPlayNetworking.send(new MechaPayloads.SetPoseC2S(poseId));
      }
      this.onClose();
   }

   @Override
   public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
      if (event.button() == 0) {
         this.select(this.hoveredSlot(event.x(), event.y()));
      }
      return true;
   }
}
