/*
 * Draws the CamoCraft overlay for the local player from the static fields of ClientGameState,
 * RoundCamera and the key mappings in CamoCraftClient. extractRenderState returns early when there
 * is no player and draws the help prompt whenever HelpPromptState allows it. In the IDLE phase
 * nothing else is drawn. In any other phase it chooses what to draw by the current phase and
 * whether the player is the hunter, then adds the freecam controls on top. The helper methods only
 * read shared state and hold no fields of their own except the two icon textures.
 */
package me.dranevex.camocraft.client.hud;

import java.util.ArrayList;
import java.util.List;

import me.dranevex.camocraft.CamoCraft;
import me.dranevex.camocraft.client.CamoCraftClient;
import me.dranevex.camocraft.client.ClientGameState;
import me.dranevex.camocraft.client.HelpPromptState;
import me.dranevex.camocraft.client.camera.RoundCamera;
import me.dranevex.camocraft.game.GameManager;
import me.dranevex.camocraft.game.GamePhase;
import me.dranevex.camocraft.net.MechaPayloads;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Everything CamoCraft paints on screen: phase timers, the points list,
 * hunter ammo, hider abilities, freecam controls and the help prompt.
 */
public final class MechaHud implements HudElement {
	/**
	 * drawAbilityIcon samples both icons as a full 16x16 texture, whatever size they are drawn at.
	 */
	private static final Identifier CLONE_ICON = CamoCraft.id("textures/gui/clone.png");
	private static final Identifier INVISIBILITY_ICON = CamoCraft.id("textures/gui/eye.png");

	@Override
	public void extractRenderState(GuiGraphicsExtractor gfx, DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) return;
		Font font = mc.font;
		int w = gfx.guiWidth();
		int h = gfx.guiHeight();
		// The prompt is drawn before the IDLE check, so it also shows outside a round.
		if (HelpPromptState.shouldShowPrompt()) drawHelpPrompt(gfx, font, w);
		if (ClientGameState.phase == GamePhase.IDLE) return;
		boolean hunter = ClientGameState.isSelfHunter();

		switch (ClientGameState.phase) {
			case SELECTING -> drawScaledCentered(gfx, font, "SELECTING THE HUNTER...", w / 2, h / 4, 2.0f, 0xFFFF5555);
			case COUNTDOWN -> {
				// This rounds up to whole seconds: 21 ticks gives 2, 20 gives 1 and 0 gives 0. The
				// max below then keeps the countdown from ever showing 0.
				int secs = (ClientGameState.phaseTicksLeft + 19) / 20;
				drawScaledCentered(gfx, font, String.valueOf(Math.max(secs, 1)), w / 2, h / 2 - 30, 6.0f, 0xFFFFD700);
			}
			case HIDING -> {
				if (hunter) {
					// This starts a new layer so the opaque full-screen fill covers everything
					// drawn before it, including the help prompt, and blinds the hunter during
					// hiding.
					gfx.nextStratum();
					gfx.fill(0, 0, w, h, 0xFF000000);
					drawScaledCentered(gfx, font, "HIDE TIME", w / 2, h / 2 - 46, 2.0f, 0xFFAAAAAA);
					drawScaledCentered(gfx, font, formatTime(ClientGameState.phaseTicksLeft), w / 2, h / 2 - 20,
							5.0f, 0xFFFF5555);
				} else {
					String text = "HIDE: " + formatTime(ClientGameState.phaseTicksLeft);
					int tw = font.width(text);
					// The translucent box pads the text width by 6 pixels on each side.
					gfx.fill(w / 2 - tw / 2 - 6, h - 46, w / 2 + tw / 2 + 6, h - 32, 0xA0000000);
					gfx.centeredText(font, text, w / 2, h - 43, 0xFF55FFFF);
				}
			}
			case SEEKING -> {
				String text = "SEARCH: " + formatTime(ClientGameState.phaseTicksLeft);
				drawScaledCentered(gfx, font, text, w / 2, 8, 2.0f, 0xFFFF5555);
				drawPoints(gfx, font, h, hunter);
				if (hunter) {
					drawAmmo(gfx, font, w, h);
				} else if (ClientGameState.isSelfParticipant() && !RoundCamera.freecam) {
					drawHiderAbilities(gfx, font, w, h);
				}
			}
			case ENDED -> {
				// phaseTicksLeft counts down, so the title shows only during the first
				// ROUND_END_TITLE_DURATION_TICKS of the ended phase. For example, with a total of
				// 200 and a duration of 60, it shows while ticksLeft > 140.
				boolean showWinnerTitle = ClientGameState.phaseTicksLeft
						> ClientGameState.roundEndTicksTotal - GameManager.ROUND_END_TITLE_DURATION_TICKS;
				// Winner 1 means the hunters won and winner 2 means the hiders won. Any other
				// value draws only the points list. The survivors line stays for the whole ended
				// phase.
				if (ClientGameState.winner == 1 && showWinnerTitle) {
					drawScaledCentered(gfx, font, "THE HUNTERS WIN!", w / 2, h / 3, 3.0f, 0xFFFF4444);
				} else if (ClientGameState.winner == 2) {
					if (showWinnerTitle) {
						drawScaledCentered(gfx, font, "THE HIDERS WIN!", w / 2, h / 3, 3.0f, 0xFF55FFFF);
					}
					List<String> survivors = ClientGameState.survivors;
					if (!survivors.isEmpty()) {
						gfx.centeredText(font, "Survivors: " + String.join(", ", survivors), w / 2, h / 3 + 34,
								0xFFCCFFFF);
					}
				}
				// Passing false leaves out the hunter-only update timer at round end.
				drawPoints(gfx, font, h, false);
			}
			default -> {
			}
		}
		// This is drawn last, so it appears over the phase content in every phase except IDLE.
		if (RoundCamera.freecam) drawFreecamControls(gfx, font, w, h, mc);
	}

	private void drawPoints(GuiGraphicsExtractor gfx, Font font, int screenHeight, boolean hunter) {
		// The list is copied so that sorting does not reorder the shared list in ClientGameState.
		List<MechaPayloads.PointsEntry> entries = new ArrayList<>(ClientGameState.points);
		// The list is sorted by points, highest first. Because List.sort is stable, tied entries
		// keep their received order.
		entries.sort((a, b) -> Integer.compare(b.points(), a.points()));
		int lineHeight = 11;
		int extra = hunter ? 2 : 1;
		// The block is centered vertically. For example, 3 entries for a hunter take (3 + 2) * 11
		// = 55 pixels, so it starts at h/2 - 27.
		int totalHeight = (entries.size() + extra) * lineHeight;
		int y = screenHeight / 2 - totalHeight / 2;
		int x = 6;
		gfx.text(font, "POINTS", x, y, 0xFFFFD700, true);
		y += lineHeight;
		if (hunter) {
			int secs = (ClientGameState.snapshotTicksLeft + 19) / 20;
			gfx.text(font, "UPDATE: " + secs + "s", x, y, 0xFFFF8888, true);
			y += lineHeight;
		}
		for (MechaPayloads.PointsEntry entry : entries) {
			int color = entry.dead() ? 0xFFFF4444 : 0xFFFFFFFF;
			gfx.text(font, entry.name() + ": " + entry.points(), x, y, color, true);
			y += lineHeight;
		}
	}

	private void drawAmmo(GuiGraphicsExtractor gfx, Font font, int screenWidth, int screenHeight) {
		// A negative ammo value hides the whole widget.
		if (ClientGameState.hunterAmmo < 0) return;
		int width = 104;
		int height = 19;
		int x = screenWidth / 2 - width / 2;
		int y = screenHeight - 45;
		// The accent is red when the ammo is empty and amber otherwise.
		int accent = ClientGameState.hunterAmmo == 0 ? 0xFFFF4D4D : 0xFFFFB52E;
		gfx.fill(x + 2, y + 2, x + width + 2, y + height + 2, 0x70000000);
		gfx.fill(x, y, x + width, y + height, 0xE0181A1F);
		gfx.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xE0060709);
		gfx.outline(x, y, width, height, 0xB04B5057);
		gfx.fill(x + 1, y + 1, x + 3, y + height - 1, accent);
		// Three bullet icons are always drawn, each 6 pixels wide and 8 pixels apart, whatever the
		// ammo count.
		for (int i = 0; i < 3; i++) {
			int bulletX = x + 7 + i * 8;
			gfx.fill(bulletX + 2, y + 3, bulletX + 4, y + 4, 0xFFF0A15B);
			gfx.fill(bulletX + 1, y + 4, bulletX + 5, y + 6, 0xFFC9783D);
			gfx.fill(bulletX, y + 6, bulletX + 6, y + 13, 0xFFB58A35);
			gfx.fill(bulletX, y + 6, bulletX + 1, y + 13, 0xFF695024);
			gfx.fill(bulletX + 1, y + 7, bulletX + 5, y + 8, 0xFFE2BD62);
			gfx.fill(bulletX, y + 13, bulletX + 6, y + 15, 0xFF75602F);
			gfx.fill(bulletX + 1, y + 13, bulletX + 5, y + 14, 0xFFD4AC50);
		}
		gfx.text(font, "AMMO", x + 34, y + 5, 0xFFC7CAD1, false);
		// The count is zero-padded to two digits, so 5 becomes "05", and right-aligned 7 pixels
		// from the edge.
		String amount = String.format("%02d", Math.max(0, ClientGameState.hunterAmmo));
		gfx.text(font, amount, x + width - 7 - font.width(amount), y + 5, accent, true);
		// Progress is the refill fraction already done, clamped to [0, 1]. For example, with a
		// refill time of 100 ticks and 25 left, progress is 0.75 and the bar is round(99 * 0.75) =
		// 74 pixels.
		float progress = 1.0f - Math.min(1.0f, ClientGameState.hunterAmmoRefillTicksLeft
				/ (float) GameManager.HUNTER_AMMO_REFILL_TICKS);
		int progressWidth = Math.round((width - 5) * Math.max(0.0f, progress));
		if (progressWidth > 0) gfx.fill(x + 3, y + height - 2, x + 3 + progressWidth, y + height - 1, accent);
	}

	private void drawHiderAbilities(GuiGraphicsExtractor gfx, Font font, int screenWidth, int screenHeight) {
		int width = 76;
		int gap = 8;
		int y = screenHeight - 45;
		// These fallback labels are used when the key mappings are null.
		String cloneKey = CamoCraftClient.CLONE_KEY_MAPPING == null ? "2"
				: CamoCraftClient.CLONE_KEY_MAPPING.getTranslatedKeyMessage().getString();
		String invisibilityKey = CamoCraftClient.INVISIBILITY_KEY_MAPPING == null ? "3"
				: CamoCraftClient.INVISIBILITY_KEY_MAPPING.getTranslatedKeyMessage().getString();
		// The timer text exists only while invisibility is active. For example, 30 ticks gives
		// "1.5s".
		String invisibilityTimer = ClientGameState.invisibilityTicksLeft > 0
				? String.format("%.1fs", ClientGameState.invisibilityTicksLeft / 20.0f) : null;
		// The two chips sit symmetrically around the screen center with an 8-pixel gap between
		// them.
		drawAbilityChip(gfx, font, screenWidth / 2 - gap / 2 - width, y, width, cloneKey, ClientGameState.cloneCharges,
				ClientGameState.cloneCharges > 0, 0xFF55DDE0, false, null);
		drawAbilityChip(gfx, font, screenWidth / 2 + gap / 2, y, width, invisibilityKey,
				ClientGameState.invisibilityCharges,
				ClientGameState.invisibilityCharges > 0 || ClientGameState.invisibilityTicksLeft > 0, 0xFFC68CFF,
				true, invisibilityTimer);
	}

	private void drawAbilityChip(GuiGraphicsExtractor gfx, Font font, int x, int y, int width, String key,
			int charges, boolean available, int activeColor, boolean invisibility, String activeTimer) {
		int height = 19;
		int accent = available ? activeColor : 0xFF687078;
		// The key box is at least 14 pixels wide, or the key's text width plus 6 if that is wider.
		int keyWidth = Math.max(14, font.width(key) + 6);
		gfx.fill(x + 1, y + 2, x + width + 1, y + height + 2, 0x65000000);
		gfx.fill(x, y, x + width, y + height, 0xE00B0D12);
		gfx.outline(x, y, width, height, 0xB04B5057);
		gfx.fill(x, y, x + 2, y + height, accent);
		gfx.fill(x + 5, y + 3, x + 5 + keyWidth, y + 16, 0xFF202529);
		gfx.outline(x + 5, y + 3, keyWidth, 13, accent);
		gfx.centeredText(font, key, x + 5 + keyWidth / 2, y + 5, 0xFFF4F7F8);
		int iconX = x + 10 + keyWidth;
		// The icon is centered in the 19-pixel chip. The 24-pixel clone icon gets an offset of (19
		// - 24) / 2 = -2, so it spills past the chip's top and bottom edges.
		int iconSize = invisibility ? 16 : 24;
		drawAbilityIcon(gfx, invisibility ? INVISIBILITY_ICON : CLONE_ICON, iconX, y + (height - iconSize) / 2,
				iconSize, available);
		// While a timer is running it replaces the charge count.
		String value = activeTimer != null ? activeTimer : "x" + Math.max(0, charges);
		gfx.text(font, value, x + width - 5 - font.width(value), y + 5, available ? 0xFFFFFFFF : 0xFF9AA0A6, false);
	}

	private void drawAbilityIcon(GuiGraphicsExtractor gfx, Identifier texture, int x, int y, int size,
			boolean available) {
		// Unavailable abilities are drawn with a dark grey tint.
		int tint = available ? 0xFFFFFFFF : 0xFF555555;
		gfx.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0.0f, 0.0f, size, size, 16, 16, 16, 16, tint);
	}

	private void drawScaledCentered(GuiGraphicsExtractor gfx, Font font, String text, int cx, int cy, float scale, int color) {
		// Push and pop keep the translate and scale limited to this text. After the translate, the
		// text is centered horizontally on cx and its top sits at cy.
		gfx.pose().pushMatrix();
		gfx.pose().translate(cx, cy);
		gfx.pose().scale(scale, scale);
		gfx.centeredText(font, text, 0, 0, color);
		gfx.pose().popMatrix();
	}

	private void drawFreecamControls(GuiGraphicsExtractor gfx, Font font, int screenWidth, int screenHeight,
			Minecraft minecraft) {
		int buttonWidth = 76;
		int buttonHeight = 19;
		int gap = 8;
		int y = screenHeight - 45;
		int leftX = screenWidth / 2 - buttonWidth - gap / 2;
		int rightX = screenWidth / 2 + gap / 2;
		// The status line names the spectated hunter, or shows FREECAM when RoundCamera returns
		// null.
		AbstractClientPlayer hunter = RoundCamera.getSpectatedHunter(minecraft);
		String status = hunter == null ? "FREECAM" : "SPECTATING: " + hunter.getScoreboardName();
		gfx.centeredText(font, status, screenWidth / 2, y - 12, 0xFFE5E5E5);
		// The labels Q and E are fixed strings and are not read from any key mapping.
		drawFreecamButton(gfx, font, leftX, y, buttonWidth, buttonHeight, "Q", "BACK");
		drawFreecamButton(gfx, font, rightX, y, buttonWidth, buttonHeight, "E", "NEXT");
	}

	private void drawFreecamButton(GuiGraphicsExtractor gfx, Font font, int x, int y, int width, int height,
			String key, String action) {
		int keyWidth = Math.max(14, font.width(key) + 6);
		gfx.fill(x + 1, y + 2, x + width + 1, y + height + 2, 0x65000000);
		gfx.fill(x, y, x + width, y + height, 0xE00B0D12);
		gfx.outline(x, y, width, height, 0xB05A5E63);
		gfx.fill(x, y, x + 2, y + height, 0xFF9A9EA3);
		gfx.fill(x + 5, y + 3, x + 5 + keyWidth, y + 16, 0xFF292929);
		gfx.outline(x + 5, y + 3, keyWidth, 13, 0xFF777B80);
		gfx.centeredText(font, key, x + 5 + keyWidth / 2, y + 5, 0xFFF4F4F4);
		int actionX = x + 5 + keyWidth;
		// The action word is centered in the width left over to the right of the key box.
		gfx.centeredText(font, action, actionX + (width - (actionX - x)) / 2, y + 5, 0xFFE5E5E5);
	}

	private void drawHelpPrompt(GuiGraphicsExtractor gfx, Font font, int screenWidth) {
		String key = CamoCraftClient.HELP_KEY_MAPPING == null ? "Y"
				: CamoCraftClient.HELP_KEY_MAPPING.getTranslatedKeyMessage().getString();
		String title = Component.translatable("hud.camocraft.help_prompt", key).getString();
		String subtitle = Component.translatable("hud.camocraft.help_prompt.subtitle").getString();
		int panelWidth = Math.max(156, Math.max(font.width(title), font.width(subtitle)) + 22);
		int x = screenWidth - panelWidth - 8;
		int y = 8;
		// The prompt flips between bright and dim every 450 ms of wall-clock time.
		boolean bright = (System.currentTimeMillis() / 450L & 1L) == 0;
		int panelAlpha = bright ? 0xEE : 0xA8;
		int accent = bright ? 0xFFF0F2F4 : 0xFF8E9499;
		gfx.fill(x + 2, y + 3, x + panelWidth + 2, y + 38, 0x62000000);
		// The blinking alpha is shifted into the top byte and combined with a fixed dark RGB
		// color.
		gfx.fill(x, y, x + panelWidth, y + 35, (panelAlpha << 24) | 0x17191C);
		gfx.outline(x, y, panelWidth, 35, accent);
		gfx.fill(x, y, x + 3, y + 35, accent);
		gfx.text(font, title, x + 10, y + 7, 0xFFF3F5F6, true);
		gfx.text(font, subtitle, x + 10, y + 20, 0xFFB7BCC1, false);
	}

	/** Formats ticks as m:ss, rounding up to whole seconds. */
	public static String formatTime(int ticks) {
		// Ticks are rounded up to whole seconds. For example, 1201 ticks gives 61 seconds, shown
		// as "1:01".
		int totalSeconds = (ticks + 19) / 20;
		int minutes = totalSeconds / 60;
		int seconds = totalSeconds % 60;
		return String.format("%d:%02d", minutes, seconds);
	}
}
