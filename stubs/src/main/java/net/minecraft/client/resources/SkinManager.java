// Stand-in for the host class of this name (see README): only the members blipm and the host example use.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.player.PlayerSkin;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public class SkinManager {
    public CompletableFuture<Optional<PlayerSkin>> get(GameProfile profile) {
        return CompletableFuture.completedFuture(Optional.of(PlayerSkin.of(profile.name())));
    }
}
