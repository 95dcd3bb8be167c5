package me.dranevex.camocraft.client.screen;

import java.util.ArrayList;
import java.util.List;

import me.dranevex.camocraft.client.CamoCraftClient;
import me.dranevex.camocraft.client.HelpPromptState;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Lists every CamoCraft key binding by name, with the key it is bound to now. The help key or
 * Escape closes it, and the game keeps running underneath.
 */
public final class HelpScreen extends Screen {
    private static final int ROW_HEIGHT = 14;
    private static final int PADDING = 10;
    private static final int UI_PANEL = 0xE0141414;
    private static final int UI_PANEL_BORDER = 0xFF626262;
    private static final int UI_TEXT = 0xFFECECEC;
    private static final int UI_TEXT_MUTED = 0xFFB5B5B5;
    private static final int UI_KEY = 0xFFFFD700;

    private boolean markedOpened;

    public HelpScreen() {
        super(Component.translatable("screen.camocraft.help.title"));
    }

    @Override
    protected void init() {
        // init runs again whenever the window is resized. The prompt is marked seen only once.
        if (!markedOpened) {
            markedOpened = true;
            HelpPromptState.markOpened(minecraft);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (CamoCraftClient.HELP_KEY_MAPPING != null && CamoCraftClient.HELP_KEY_MAPPING.matches(event)) {
            // The press that closes the screen must not open it again on the next tick.
            CamoCraftClient.suppressHelpKeyUntilRelease();
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(gfx, mouseX, mouseY, partialTick);
        List<KeyMapping> mappings = keyMappings();
        String title = getTitle().getString();
        String helpKey = CamoCraftClient.HELP_KEY_MAPPING == null ? "Y"
                : CamoCraftClient.HELP_KEY_MAPPING.getTranslatedKeyMessage().getString();
        String footer = Component.translatable("screen.camocraft.help.close", helpKey).getString();

        // The panel is wide enough for the longest name and the longest key side by side, with a
        // 16 px gap between the two columns.
        int nameWidth = 0;
        int keyWidth = 0;
        for (KeyMapping mapping : mappings) {
            nameWidth = Math.max(nameWidth, font.width(name(mapping)));
            keyWidth = Math.max(keyWidth, font.width(key(mapping)));
        }
        int panelWidth = Math.max(nameWidth + 16 + keyWidth, Math.max(font.width(title), font.width(footer)))
                + PADDING * 2;
        int panelHeight = 26 + mappings.size() * ROW_HEIGHT + 18;
        int x = (width - panelWidth) / 2;
        int y = (height - panelHeight) / 2;

        gfx.fill(x, y, x + panelWidth, y + panelHeight, UI_PANEL);
        gfx.outline(x, y, panelWidth, panelHeight, UI_PANEL_BORDER);
        gfx.centeredText(font, title, width / 2, y + 8, UI_TEXT);
        int rowY = y + 26;
        for (KeyMapping mapping : mappings) {
            String key = key(mapping);
            gfx.text(font, name(mapping), x + PADDING, rowY, UI_TEXT, false);
            gfx.text(font, key, x + panelWidth - PADDING - font.width(key), rowY, UI_KEY, true);
            rowY += ROW_HEIGHT;
        }
        gfx.centeredText(font, footer, width / 2, rowY + 4, UI_TEXT_MUTED);
    }

    /**
     * The bindings in the order a round uses them. Any not registered yet is left out.
     */
    private static List<KeyMapping> keyMappings() {
        List<KeyMapping> mappings = new ArrayList<>();
        for (KeyMapping mapping : new KeyMapping[]{
                CamoCraftClient.POSE_KEY_MAPPING,
                CamoCraftClient.PAINT_KEY_MAPPING,
                CamoCraftClient.FREECAM_KEY_MAPPING,
                CamoCraftClient.WHISTLE_KEY_MAPPING,
                CamoCraftClient.CLONE_KEY_MAPPING,
                CamoCraftClient.INVISIBILITY_KEY_MAPPING,
                CamoCraftClient.HUNTER_CRAWL_KEY_MAPPING,
                CamoCraftClient.HELP_KEY_MAPPING}) {
            if (mapping != null) {
                mappings.add(mapping);
            }
        }
        return mappings;
    }

    private static String name(KeyMapping mapping) {
        return Component.translatable(mapping.getName()).getString();
    }

    private static String key(KeyMapping mapping) {
        return mapping.getTranslatedKeyMessage().getString();
    }
}
