// Stand-in for Fabric API's LevelRenderEvents: the level render stage CamoCraft draws in.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
    private LevelRenderEvents() {
    }

    public static final Event<BeforeGizmos> BEFORE_GIZMOS = new Event<>(listeners -> context -> {
        for (BeforeGizmos listener : listeners) {
            listener.beforeGizmos(context);
        }
    });

    @FunctionalInterface
    public interface BeforeGizmos {
        void beforeGizmos(LevelRenderContext context);
    }
}
