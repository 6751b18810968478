/*
 * Connects blipm to the client at start-up, then reacts to events. Each chat line and each
 * non-overlay game line goes through WhisperPatterns.parse. A match becomes an unread incoming
 * message in ConversationStorage.INSTANCE, and the cached unread total is recomputed for the HUD
 * element, which draws it every frame. Joining a world first swaps the store to that server's file
 * and recomputes the total. At the end of each client tick, each pending press of the key mapping
 * opens a fresh MessagesScreen.
 */
package com.evveren.blipm.client;

import com.evveren.blipm.client.gui.MessagesScreen;
import com.evveren.blipm.client.storage.ConversationStorage;
import com.evveren.blipm.client.util.WhisperPatterns;
import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class ImprovedPrivateMessagesClient implements ClientModInitializer {
    /**
     * Set in onInitializeClient, so it is null until the client has initialised; it lets other
     * code reach setTotalUnread.
     */
    public static ImprovedPrivateMessagesClient INSTANCE;

    /** GLFW's code for the M key. */
    private static final int OPEN_KEY = 77;

    private KeyMapping openKey;
    /** The unread total the screen and the listeners push; the HUD draws it. */
    private int totalUnread = 0;

    @Override
    public void onInitializeClient() {
        INSTANCE = this;
        openKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.blipm.open", InputConstants.Type.KEYSYM, OPEN_KEY,
                KeyMapping.Category.register(Identifier.fromNamespaceAndPath("blipm", "main"))));
        // The while loop drains every queued press, so two presses in one tick open two screens,
        // and the second replaces the first.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (openKey.consumeClick()) client.setScreen(new MessagesScreen());
        });
        // Overlay lines are action-bar text, never whispers.
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (!overlay) onChatLine(message);
        });
        ClientReceiveMessageEvents.CHAT.register((message, signedMessage, sender, params, receptionTimestamp) ->
                onChatLine(message));
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            ServerData server = client.getCurrentServer();
            // With no ServerData the store uses the single key "singleplayer"; otherwise the
            // server's address picks the file.
            ConversationStorage.INSTANCE.loadServer(server != null ? server.ip : "singleplayer");
            // Without this, the HUD would keep the previous server's total until the next whisper
            // arrived.
            setTotalUnread(ConversationStorage.INSTANCE.getTotalUnreadCount());
        });
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("blipm", "unread"), (graphics, deltaTracker) -> {
            // Nothing is drawn at zero; with 3 unread it draws "✉ 3" at (4, 4) with a shadow.
            if (totalUnread > 0)
                graphics.text(Minecraft.getInstance().font, Component.literal("✉ " + totalUnread), 4, 4, 0xFFFFCC44, true);
        });
    }

    private void onChatLine(Component message) {
        WhisperPatterns.WhisperMatch match = WhisperPatterns.parse(message.getString());
        // A null match means the line is not a whisper, so it changes neither the store nor the
        // count.
        if (match == null) return;
        ConversationStorage.INSTANCE.addIncomingMessage(match.sender(), match.content());
        // Recomputes the sum over every conversation rather than adding one, so conversations
        // marked read elsewhere are taken into account.
        setTotalUnread(ConversationStorage.INSTANCE.getTotalUnreadCount());
    }

    public void setTotalUnread(int totalUnread) {
        this.totalUnread = totalUnread;
    }
}
