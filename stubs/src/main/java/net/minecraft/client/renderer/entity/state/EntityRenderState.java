// Stand-in for Minecraft's EntityRenderState, with Fabric's per-state data: a per-frame snapshot of an entity.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.network.chat.Component;

/**
 * Per-frame fields plus extra data keyed by RenderStateDataKey; an unset key reads as null, which
 * getDataOrDefault replaces with the default.
 */
public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float eyeHeight;
    public boolean isInvisible;
    public boolean displayFireAnimation;
    public int outlineColor;
    public int lightCoords = 0x00F000F0;
    public float shadowRadius;
    public final List<Object> shadowPieces = new ArrayList<>();
    public Component nameTag;
    public Component scoreText;
    private final Map<RenderStateDataKey<?>, Object> data = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getData(RenderStateDataKey<T> key) {
        return (T) data.get(key);
    }

    public <T> T getDataOrDefault(RenderStateDataKey<T> key, T defaultValue) {
        T value = getData(key);
        return value != null ? value : defaultValue;
    }

    public <T> void setData(RenderStateDataKey<T> key, T value) {
        data.put(key, value);
    }
}
