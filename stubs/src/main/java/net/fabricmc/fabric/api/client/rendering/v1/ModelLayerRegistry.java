// Stand-in for Fabric API's ModelLayerRegistry: layer definitions by model layer location.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

public final class ModelLayerRegistry {
    private static final Map<ModelLayerLocation, TexturedLayerDefinitionProvider> PROVIDERS = new HashMap<>();

    private ModelLayerRegistry() {
    }

    public static void registerModelLayer(ModelLayerLocation location, TexturedLayerDefinitionProvider provider) {
        PROVIDERS.put(location, provider);
    }

    /** Creates the layer registered under location; throws if there is none. */
    public static LayerDefinition create(ModelLayerLocation location) {
        TexturedLayerDefinitionProvider provider = PROVIDERS.get(location);
        if (provider == null) throw new IllegalArgumentException("No model layer " + location);
        return provider.createModelData();
    }

    @FunctionalInterface
    public interface TexturedLayerDefinitionProvider {
        LayerDefinition createModelData();
    }
}
