// Stand-in for the host class of this name (see README): only the members blipm and the host example use.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    public static KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        KeyMapping.ALL.add(keyMapping);
        return keyMapping;
    }
}
