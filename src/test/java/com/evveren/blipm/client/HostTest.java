package com.evveren.blipm.client;

import com.evveren.blipm.client.storage.ConversationStorage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeAll;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Runs the mod in the host example of stubs/, as the game would, with a temporary config folder. */
abstract class HostTest {
    static final Minecraft MC = Minecraft.getInstance();
    static final ConversationStorage STORE = ConversationStorage.INSTANCE;
    static Path config;

    @BeforeAll
    static void loadOnce() throws Exception {
        if (ImprovedPrivateMessagesClient.INSTANCE != null) return;
        config = Files.createTempDirectory(Path.of("target"), "test-config");
        System.setProperty("fabric.configDir", config.toString());
        Main.load();
    }

    /** Closes the window and joins this server with these players in the tab list. */
    static void join(String server, String players) throws Exception {
        MC.setScreen(null);
        run("join " + server + " " + players);
    }

    /** Lines arrive 2 ms apart, so each message has its own timestamp and newest-first order is certain. */
    static void run(String... lines) throws Exception {
        for (String line : lines) {
            Main.run(line);
            Thread.sleep(2);
        }
    }

    /** The texts the HUD and the screen draw, without their positions. */
    static List<String> shown() {
        return Main.render().texts.stream().map(t -> t.substring(t.indexOf(' ') + 1)).toList();
    }

    /** The names on the sidebar's rows, top to bottom (a row is 44 pixels; its name is at x 42). */
    static List<String> rows() {
        return Main.render().texts.stream()
                .filter(t -> t.startsWith("42,") && Integer.parseInt(t.substring(3, t.indexOf(' '))) % 44 == 40)
                .map(t -> t.substring(t.indexOf(' ') + 1)).toList();
    }

    /** Clicks the sidebar's row i. */
    static void clickRow(int i) throws Exception {
        run("click 100 " + (98 + 44 * i));
    }
}
