// Stand-in for the host class of this name (see README): only the members blipm and the host example use.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
