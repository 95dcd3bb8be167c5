// Stand-in for Fabric API's KeyMappingHelper: a mod's key mapping joins the game's list.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    /** Every KeyMapping is listed from its construction on (see KeyMapping.all), so this only checks and returns it. */
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        if (KeyMapping.byName(mapping.getName()) != mapping) {
            throw new IllegalArgumentException("Key mapping " + mapping.getName() + " is already registered");
        }
        return mapping;
    }
}
