// Stand-in for the host class of this name (see README): only the members blipm and the host example use.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {}
