// Stand-in for Minecraft's LocatorBarRenderer: the locator bar draws nothing here.
package net.minecraft.client.gui.contextualbar;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class LocatorBarRenderer {
    public void extractRenderState(GuiGraphicsExtractor gfx, DeltaTracker delta) {
    }

    public void extractBackground(GuiGraphicsExtractor gfx, DeltaTracker delta) {
    }
}
