// Stand-in for Fabric API's FabricDataGenerator: creates data packs; with no providers they generate nothing.
package net.fabricmc.fabric.api.datagen.v1;

public class FabricDataGenerator {
    public Pack createPack() {
        return new Pack();
    }

    public static class Pack {
    }
}
