/*
 * Data generator entry point that creates a single pack and registers no providers in it.
 */
package me.dranevex.camocraft.client;

import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;

public class CamoCraftDataGenerator implements DataGeneratorEntrypoint {

    @Override
    public void onInitializeDataGenerator(FabricDataGenerator fabricDataGenerator) {
        // The pack is created without any providers.
        fabricDataGenerator.createPack();
    }
}
