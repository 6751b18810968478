// Stand-in for the host class of this name (see README): only the members blipm and the host example use.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClientPacketListener {
    /** The tab list, set by the host. */
    public final List<PlayerInfo> onlinePlayers = new ArrayList<>();
    /** What the server received. */
    public final List<String> sentCommands = new ArrayList<>();

    public Collection<PlayerInfo> getOnlinePlayers() { return onlinePlayers; }

    public void sendCommand(String command) {
        sentCommands.add(command);
        System.out.println("server received: /" + command);
    }
}
