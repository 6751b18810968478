// Stand-in for the host class of this name (see README): only the members blipm and the host example use.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) { this.profile = profile; }

    public GameProfile getProfile() { return profile; }

    public PlayerSkin getSkin() { return PlayerSkin.of(profile.name()); }
}
