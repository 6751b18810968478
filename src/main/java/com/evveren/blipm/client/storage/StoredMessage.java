package com.evveren.blipm.client.storage;

/**
 * One message of a conversation; timestamp is in epoch milliseconds.
 */
public class StoredMessage {
    public final String author;
    public final String content;
    public final long timestamp;

    public StoredMessage(String author, String content, long timestamp) {
        this.author = author;
        this.content = content;
        this.timestamp = timestamp;
    }
}
