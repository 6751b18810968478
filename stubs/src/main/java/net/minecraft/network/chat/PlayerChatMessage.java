// Stand-in for the host class of this name (see README): only the members blipm and the host example use.
package net.minecraft.network.chat;

public final class PlayerChatMessage {}
