/*
 * Drives the mod end to end through HostTest. Each test joins its own server name, so it starts
 * with a fresh store and file. The tests feed the host chat lines, GLFW key codes (77 M, 256
 * Escape, 257 Enter, 259 Backspace, 65 A), clicks, scrolls and typing, then check the store, the
 * commands sent, the drawn texts, pixels and the saved JSON. The tab at x 30 lists online players,
 * the one at x 100 lists friends, and the one at x 160 lists, in these tests, conversations with
 * players absent from the tab list.
 */
package com.evveren.blipm.client;

import com.evveren.blipm.client.gui.MessagesScreen;
import com.evveren.blipm.client.storage.StoredMessage;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test a job, run through the host example. */
class JobsTest extends HostTest {
    /**
     * Main.load runs once per JVM, so each listener, the one key mapping and the HUD element are
     * registered exactly once.
     */
    @Test
    void loadRegistersEverything() {
        assertNotNull(ImprovedPrivateMessagesClient.INSTANCE);
        assertEquals(1, KeyMapping.ALL.size());
        assertEquals(1, ClientTickEvents.END_CLIENT_TICK.listeners.size());
        assertEquals(1, ClientReceiveMessageEvents.GAME.listeners.size());
        assertEquals(1, ClientReceiveMessageEvents.CHAT.listeners.size());
        assertEquals(1, ClientPlayConnectionEvents.JOIN.listeners.size());
        assertTrue(HudElementRegistry.ELEMENTS.containsKey(Identifier.fromNamespaceAndPath("blipm", "unread")));
    }

    @Test
    void whispersBecomeUnreadMessagesAndOtherLinesChangeNothing() throws Exception {
        join("whispers", "Alice");
        // Bob's "PM from" game line counts; Dave's public line does not; "ALICE" lands in Alice's
        // conversation because keys are lower-cased.
        run("chat Alice whispers to you: hi", "game PM from Bob: yo", "chat <Dave> hello everyone", "chat ALICE whispers: again");
        // An overlay line is ignored, so Carol gets no conversation and only Alice and Bob remain.
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(Component.literal("Carol whispers: x"), true);
        assertEquals("again", STORE.getByName("Alice").getLastMessagePreview());
        assertEquals(2, STORE.getByName("alice").unreadCount);
        assertEquals(2, STORE.getAllSorted().size());
        // Alice's 2 unread plus Bob's 1 give "✉ 3".
        assertTrue(shown().contains("✉ 3"));
    }

    @Test
    void theKeyOpensTheLastOpenedConversationOnItsTabAndEscapeOrCloseCloses() throws Exception {
        join("reopen", "Gina");
        run("chat Gina whispers: hi", "chat Hank whispers: hello", "key 77");
        // Hank is newest, but the Online tab is active and holds only Gina.
        assertInstanceOf(MessagesScreen.class, MC.screen);
        assertTrue(shown().contains("Message Gina..."));
        // Switches to the friends tab and then to the x 160 tab, where row 0 is Hank, who is not
        // in the tab list.
        run("click 100 35", "click 160 35");
        clickRow(0);
        run("key 256");
        assertNull(MC.screen);
        // Reopening restores both the last conversation and its tab.
        run("key 77");
        assertTrue(shown().contains("Message Hank..."));
        assertEquals(List.of("Hank"), rows());
        // The click at the window's top-right corner closes it, like Escape.
        run("click 600 10");
        assertNull(MC.screen);
    }

    @Test
    void tabsListAndCountTheirConversations() throws Exception {
        join("tabs", "Alice");
        run("chat Alice whispers: hi", "chat Carol whispers: hey", "key 77");
        assertEquals(List.of("Alice"), rows());
        run("click 100 35");
        assertTrue(shown().contains("No friends yet"));
        STORE.addFriend("Carol");
        run("click 160 35");
        assertEquals(List.of("Carol"), rows());
        run("click 100 35");
        assertEquals(List.of("Carol"), rows());
        // The three tab counts and Carol's unread badge.
        assertEquals(4, shown().stream().filter("1"::equals).count());
    }

    @Test
    void searchKeepsTheNamesThatContainTheText() throws Exception {
        join("search", "Alice Bob Alina");
        run("chat Alice whispers: a", "chat Bob whispers: b", "chat Alina whispers: c", "key 77", "click 50 60", "type LI");
        // "LI" matches both names whatever their case and skips Bob; Alina comes first because she
        // whispered last.
        assertEquals(List.of("Alina", "Alice"), rows());
    }

    @Test
    void newChatOpensOnlinePlayersOnly() throws Exception {
        join("newchat", "Alice");
        // Enter on an empty name shows no error.
        run("key 77", "click 50 340", "key 257");
        assertFalse(shown().contains("Player is not online!"));
        run("type Zed", "key 257");
        assertTrue(shown().contains("Player is not online!"));
        assertNull(STORE.getByName("Zed"));
        // Three backspaces erase "Zed"; "aLiCe" matches the tab list, and the conversation takes
        // the tab list's spelling "Alice".
        run("key 259", "key 259", "key 259", "type aLiCe", "click 175 315");
        assertEquals("Alice", STORE.getByName("alice").playerName);
        assertEquals(List.of("Alice"), rows());
        assertTrue(shown().contains("Message Alice..."));
    }

    @Test
    void sendSendsMsgStoresItAndClearsTheInput() throws Exception {
        join("send", "Alice");
        run("chat Alice whispers: hi", "key 77");
        clickRow(0);
        // The first and last Enter find an empty input and send nothing, so exactly one command is
        // sent.
        run("key 257", "type hello there", "key 257", "key 257");
        assertEquals(List.of("msg Alice hello there"), MC.getConnection().sentCommands);
        // Index 1 follows Alice's "hi"; the author is the host's local player name.
        StoredMessage sent = STORE.getByName("Alice").getMessages().get(1);
        assertEquals("Steve: hello there", sent.author + ": " + sent.content);
        assertTrue(shown().contains("Message Alice..."));
    }

    @Test
    void messagesAreGroupedWrappedScrolledAndSelectingMarksRead() throws Exception {
        join("read", "Alice");
        for (int i = 0; i < 20; i++) run("chat Alice whispers: line " + i);
        run("chat Alice whispers: " + "word ".repeat(20), "chat Bob whispers: hi");
        // 20 numbered lines and the long line from Alice plus Bob's line give 22 unread; selecting
        // Alice clears her 21 and leaves Bob's 1.
        assertTrue(shown().contains("✉ 22"));
        run("key 77");
        clickRow(0);
        List<String> texts = shown();
        assertFalse(texts.contains("✉ 22"));
        assertTrue(texts.contains("✉ 1"));
        // 99 characters wrap at the last space that fits 383 pixels.
        assertTrue(texts.containsAll(List.of("word ".repeat(12).trim(), "word ".repeat(8).trim())));
        assertFalse(texts.contains("line 0"));
        // A scroll of 100 over the message pane moves back far enough to show the oldest line.
        run("scroll 400 200 100");
        texts = shown();
        assertTrue(texts.contains("line 0"));
        // 21 messages from one author share one header with its time.
        assertEquals(1, texts.stream().filter(t -> t.matches("\\d{1,2}:\\d\\d \\S+")).count());
    }

    @Test
    void sidebarRowsShowHeadDotMarksBadgeAndPreviewAndScroll() throws Exception {
        join("sidebar", "Alice");
        // The seven senders are not in the tab list; only Alice is.
        for (String name : List.of("Cyd", "Dan", "Eve", "Finn", "Gus", "Hal", "Ivy")) run("chat " + name + " whispers: hi");
        run("chat Alice whispers: hey", "key 77", "click 160 35");
        STORE.addFriend("Alice");
        // Set straight on the conversation without a save; only the sidebar order is checked.
        STORE.getByName("Cyd").pinned = true;
        run("click 100 35", "click 30 35");
        assertTrue(shown().containsAll(List.of("♥", "hey")));
        run("click 160 35");
        assertTrue(shown().contains("C"));
        int offlineDot = Main.render().image.getRGB(32, 108);
        run("click 30 35");
        // Row 0's dot pixel differs between the x 160 tab (offline Cyd) and the online tab
        // (Alice).
        assertNotEquals(offlineDot, Main.render().image.getRGB(32, 108));
        run("click 160 35");
        // Cyd is the oldest, but pinning puts her first, marked with a star.
        assertEquals("★ Cyd", rows().get(0));
        run("scroll 100 200 -1");
        // One scroll notch down drops Cyd, leaving Ivy, the newest unpinned conversation, on top.
        assertEquals("Ivy", rows().get(0));
    }

    @Test
    void rightClickMenuStarsFriendsAndDeletes() throws Exception {
        join("menu", "Alice");
        // Button 1 on row 0 (y 98) opens the context menu.
        run("chat Alice whispers: hi", "key 77", "click 100 98 1");
        assertTrue(shown().containsAll(List.of("☆ Star", "♡ Friend", "✕ Delete chat")));
        run("key 65");
        assertFalse(shown().contains("☆ Star"));
        run("click 100 98 1", "click 120 110");
        // The screen saves after starring, so the file holds the new flag.
        assertTrue(Files.readString(config.resolve("blipm/menu.json")).contains("\"pinned\": true"));
        run("click 100 98 1", "click 120 124");
        // Friend names are matched without regard to case, so "alice" finds Alice.
        assertTrue(STORE.isFriend("alice"));
        // A click outside the menu, at (300, 300), comes before the menu is reopened and delete is
        // picked.
        run("click 100 98 1", "click 300 300", "click 100 98 1", "click 120 138");
        assertNull(STORE.getByName("Alice"));
        assertTrue(Files.readString(config.resolve("blipm/menu.json")).contains("\"conversations\": []"));
    }

    @Test
    void emoticonPickerScrollsAndInsertsWithASpace() throws Exception {
        join("emoticons", "Alice");
        run("chat Alice whispers: hi", "key 77");
        clickRow(0);
        run("type hi", "click 540 340");
        assertTrue(shown().contains("Emoticons"));
        // Scrolling the picker and clicking an entry inserts "=D" after a space, which Enter then
        // sends.
        run("scroll 400 250 -1", "click 320 205", "key 257");
        assertEquals(List.of("msg Alice hi =D"), MC.getConnection().sentCommands);
    }

    @Test
    void eachServersStoreIsSavedAndComesBack() throws Exception {
        join("saved", "Alice");
        run("chat Alice whispers: hi", "chat Bob whispers: yo");
        // Not saved here, but addFriend's save on the next line writes the flag to the file.
        STORE.getByName("Bob").pinned = true;
        STORE.addFriend("Alice");
        join("saved-other", "Alice");
        // Another server's file starts empty, and loading it clears the previous store.
        assertTrue(STORE.getAllSorted().isEmpty());
        join("saved", "Alice");
        assertEquals("hi", STORE.getByName("Alice").getLastMessagePreview());
        assertTrue(STORE.getByName("Bob").pinned);
        // Alice's and Bob's single unread counts survive the reload.
        assertEquals(2, STORE.getTotalUnreadCount());
        assertTrue(STORE.isFriend("Alice"));
    }
}
