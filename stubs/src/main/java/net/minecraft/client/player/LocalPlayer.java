// Stand-in for the host class of this name (see README): only the members blipm and the host example use.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

public class LocalPlayer {
    private final GameProfile profile;

    public LocalPlayer(GameProfile profile) { this.profile = profile; }

    public GameProfile getGameProfile() { return profile; }
}
