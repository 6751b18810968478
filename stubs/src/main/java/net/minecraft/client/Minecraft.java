// Stand-in for the host class of this name (see README): only the members blipm and the host example use.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.SkinManager;

public class Minecraft {
    /** The one GUI size screens are laid out at here. */
    public static final int GUI_WIDTH = 640, GUI_HEIGHT = 360;
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public LocalPlayer player;
    public Screen screen;
    private ClientPacketListener connection;
    private ServerData currentServer;
    private final SkinManager skinManager = new SkinManager();

    public static Minecraft getInstance() { return INSTANCE; }

    public ClientPacketListener getConnection() { return connection; }

    public ServerData getCurrentServer() { return currentServer; }

    public SkinManager getSkinManager() { return skinManager; }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    /** The host's connection: null for both ends it. */
    public void setConnection(ServerData server, ClientPacketListener connection) {
        this.currentServer = server;
        this.connection = connection;
    }
}
