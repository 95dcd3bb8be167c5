// Stand-in for Fabric API's RenderStateDataKey: a key for extra data on a render state, compared by identity.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.function.Supplier;

public final class RenderStateDataKey<T> {
    private RenderStateDataKey() {
    }

    /** The name is only for debugging; the stand-in does not keep it. */
    public static <T> RenderStateDataKey<T> create(Supplier<String> name) {
        return new RenderStateDataKey<>();
    }
}
