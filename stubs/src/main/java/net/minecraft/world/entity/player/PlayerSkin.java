// Stand-in for the host class of this name (see README): only the members blipm and the host example use.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;

public record PlayerSkin(ClientAsset.Texture body) {
    /** The host's skin for a player: a texture named for them. */
    public static PlayerSkin of(String playerName) {
        Identifier texture = Identifier.fromNamespaceAndPath("minecraft", "skins/" + playerName.toLowerCase());
        return new PlayerSkin(() -> texture);
    }
}
