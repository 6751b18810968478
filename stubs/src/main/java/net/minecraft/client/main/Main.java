// Host example (see README): plays the game's part for the mod, with the stand-in classes of stubs/.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;

import javax.imageio.ImageIO;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Loads the mod named by fabric.mod.json, then runs one command a line from standard input:
 * join SERVER PLAYER..., online PLAYER..., chat LINE, game LINE, key CODE, type TEXT,
 * click X Y [BUTTON], scroll X Y AMOUNT, show, shot FILE.png, leave.
 * The local player's name comes from the system property "player".
 */
public final class Main {
    private static final Minecraft MC = Minecraft.getInstance();
    private static double mouseX = -1, mouseY = -1;

    /**
     * Unlike the game's own Main, which parses launch options and opens the game, this ignores
     * args and runs one command per standard-input line until end of input.
     */
    public static void main(String[] args) throws IOException {
        load();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) run(line);
    }

    /** Reads fabric.mod.json, takes in the mod's translations and starts its client entrypoints. */
    public static void load() throws IOException {
        JsonObject mod = JsonParser.parseString(resource("fabric.mod.json")).getAsJsonObject();
        String lang = resource("assets/" + mod.get("id").getAsString() + "/lang/en_us.json");
        JsonParser.parseString(lang).getAsJsonObject().entrySet()
                .forEach(e -> Component.LANGUAGE.put(e.getKey(), e.getValue().getAsString()));
        for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            try {
                Object initializer = Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance();
                ((ClientModInitializer) initializer).onInitializeClient();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot start " + entrypoint, e);
            }
        }
    }

    public static void run(String line) throws IOException {
        String[] words = line.trim().split("\\s+");
        String rest = line.trim().substring(words[0].length()).trim();
        var screen = MC.screen;
        if (screen == null && List.of("type", "click", "scroll").contains(words[0])) {
            System.out.println("no screen is open");
            return;
        }
        switch (words[0]) {
            case "" -> { }
            case "join" -> {
                ClientPacketListener connection = new ClientPacketListener();
                MC.player = new LocalPlayer(profile(System.getProperty("player", "Steve")));
                MC.setConnection(new ServerData(words[1], words[1]), connection);
                setOnline(words, 2);
                ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, null, MC);
            }
            case "online" -> setOnline(words, 1);
            case "chat" -> ClientReceiveMessageEvents.CHAT.invoker()
                    .onReceiveChatMessage(Component.literal(rest), null, null, new ChatType.Bound(), Instant.now());
            case "game" -> ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(Component.literal(rest), false);
            case "key" -> {
                int key = Integer.parseInt(words[1]);
                if (screen != null) screen.keyPressed(new KeyEvent(key, 0, 0));
                else KeyMapping.click(key);
                // Each key command fires one end-of-tick event, so key mappings are polled once
                // per command rather than on the game's regular tick loop.
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(MC);
            }
            case "type" -> rest.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c, 0)));
            case "click" -> {
                point(words);
                int button = words.length > 3 ? Integer.parseInt(words[3]) : 0;
                screen.mouseClicked(new MouseButtonEvent(mouseX, mouseY, button), false);
            }
            case "scroll" -> {
                point(words);
                screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(words[3]));
            }
            case "show" -> render().texts.forEach(System.out::println);
            case "shot" -> ImageIO.write(render().image, "png", new File(words[1]));
            case "leave" -> MC.setConnection(null, null);
            default -> System.out.println("unknown command: " + words[0]);
        }
    }

    /** Draws the HUD, then the open screen, at the last pointer position. */
    public static GuiGraphicsExtractor render() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        HudElementRegistry.ELEMENTS.values().forEach(element -> element.extractRenderState(graphics, null));
        if (MC.screen != null) MC.screen.extractRenderState(graphics, (int) mouseX, (int) mouseY, 0f);
        return graphics;
    }

    private static void setOnline(String[] words, int from) {
        MC.getConnection().onlinePlayers.clear();
        for (int i = from; i < words.length; i++) MC.getConnection().onlinePlayers.add(new PlayerInfo(profile(words[i])));
    }

    private static void point(String[] words) {
        mouseX = Double.parseDouble(words[1]);
        mouseY = Double.parseDouble(words[2]);
    }

    private static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = Main.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) throw new IOException("No " + name + " on the class path");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
