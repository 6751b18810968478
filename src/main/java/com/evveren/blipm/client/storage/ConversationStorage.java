/*
 * Keeps one server's conversations and friend names in memory and mirrors them to a pretty-printed
 * JSON file under the config folder's blipm directory. loadServer has to run first: it sets the
 * server key, empties both collections and reads that server's file. Until it runs,
 * saveCurrentServer writes nothing. Each friend, delete and message method saves at once, but
 * changes made straight on a Conversation, such as pinned or markRead, reach disk only with the
 * next save.
 */
package com.evveren.blipm.client.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import net.fabricmc.loader.api.FabricLoader;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The conversations and friends of the server joined last, saved as one JSON file per server under
 * the config folder's blipm/. Names match whatever their case.
 */
public class ConversationStorage {
    public static final ConversationStorage INSTANCE = new ConversationStorage();

    /**
     * Pretty printing writes a space after each colon, e.g. "pinned": true, which the saved-file
     * checks in JobsTest look for.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** What one server's file holds. */
    private record Saved(List<Conversation> conversations, Set<String> friends) {}

    /** Keyed by the lower-case name. */
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    /**
     * The case-insensitive comparator makes contains("alice") find "Alice". A later add in another
     * case counts as a duplicate, so the first spelling is kept.
     */
    private final Set<String> friends = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private String serverKey = null;

    /**
     * Locale.ROOT keeps lower-casing the same whatever the default locale is.
     */
    private static String key(String name) { return name.toLowerCase(Locale.ROOT); }

    public Conversation getByName(String name) { return conversations.get(key(name)); }

    public Conversation getOrCreate(String name) {
        // The conversation keeps the case of the first name seen. For example, "Alice" and then
        // "ALICE" both map to key "alice", and playerName stays "Alice".
        return conversations.computeIfAbsent(key(name), k -> new Conversation(name));
    }

    public List<Conversation> getAllSorted() {
        List<Conversation> all = new ArrayList<>(conversations.values());
        // Newest activity comes first; List.sort is stable, so equal timestamps keep the map's
        // insertion order.
        all.sort(Comparator.comparingLong((Conversation c) -> c.lastActivity).reversed());
        return all;
    }

    public boolean isFriend(String name) { return friends.contains(name); }

    public void addFriend(String name) {
        friends.add(name);
        saveCurrentServer();
    }

    public void removeFriend(String name) {
        friends.remove(name);
        saveCurrentServer();
    }

    public void deleteConversation(String name) {
        conversations.remove(key(name));
        saveCurrentServer();
    }

    public int getTotalUnreadCount() {
        return conversations.values().stream().mapToInt(c -> c.unreadCount).sum();
    }

    public void addIncomingMessage(String sender, String text) {
        Conversation conv = getOrCreate(sender);
        conv.add(new StoredMessage(sender, text, System.currentTimeMillis()));
        // Only incoming messages raise the unread count; addOutgoingMessage leaves it unchanged.
        conv.unreadCount++;
        saveCurrentServer();
    }

    public void addOutgoingMessage(String recipient, String text, String selfName) {
        getOrCreate(recipient).add(new StoredMessage(selfName, text, System.currentTimeMillis()));
        saveCurrentServer();
    }

    private Path file(String server) {
        // Each character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, e.g. "my server:1" gives "my_server_1.json".
        String name = server.replaceAll("[^A-Za-z0-9._-]", "_") + ".json";
        return FabricLoader.getInstance().getConfigDir().resolve("blipm").resolve(name);
    }

    /** Replaces the store with the one saved for this server; a server with no file starts empty. */
    public void loadServer(String server) {
        serverKey = server;
        conversations.clear();
        friends.clear();
        Path path = file(server);
        // The server key is already set, so the first save creates the missing file.
        if (!Files.exists(path)) return;
        try (Reader in = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            Saved saved = GSON.fromJson(in, Saved.class);
            // Entries are re-keyed by lower-case name so that lookups after a reload match those
            // made before it.
            for (Conversation c : saved.conversations()) conversations.put(key(c.playerName), c);
            friends.addAll(saved.friends());
        } catch (IOException e) {
            // Wrapped as unchecked, so the failure propagates out of the calling listener without
            // a throws clause.
            throw new UncheckedIOException("Cannot read " + path, e);
        }
    }

    /** Does nothing before a server is joined. */
    public void saveCurrentServer() {
        if (serverKey == null) return;
        Path path = file(serverKey);
        try {
            // Creates the blipm folder on the first save.
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(new Saved(new ArrayList<>(conversations.values()), friends)));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + path, e);
        }
    }
}
