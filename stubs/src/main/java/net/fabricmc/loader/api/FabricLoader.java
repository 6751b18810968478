// Stand-in for the host class of this name (see README): only the members blipm and the host example use.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() { return INSTANCE; }

    /** The folder named by the system property fabric.configDir, else ./config. */
    public Path getConfigDir() { return Path.of(System.getProperty("fabric.configDir", "config")); }
}
