/*
 * Holds one player's messages in the order they were added, plus the pinned flag, last-activity
 * time and unread count that ConversationStorage sorts, sums and saves.
 */
package com.evveren.blipm.client.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages exchanged with one player, oldest first.
 */
public class Conversation {
    public final String playerName;
    public boolean pinned = false;
    public long lastActivity = 0;
    public int unreadCount = 0;
    private final List<StoredMessage> messages = new ArrayList<>();

    public Conversation(String playerName) {
        this.playerName = playerName;
    }

    public List<StoredMessage> getMessages() { return messages; }

    public String getDisplayName() { return playerName; }

    public String getLastMessagePreview() {
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1).content;
    }

    public void markRead() { unreadCount = 0; }

    /**
     * Package-private, so messages are added through ConversationStorage; lastActivity comes from
     * the message's own timestamp, not from the clock.
     */
    void add(StoredMessage msg) {
        messages.add(msg);
        lastActivity = msg.timestamp;
    }
}
