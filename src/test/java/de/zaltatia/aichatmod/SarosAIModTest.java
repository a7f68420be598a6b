/*
 * Runs the mod end to end: loadMods constructs it and registers its subscribers, each test posts
 * ServerChatEvents on the server's single thread, and the replies are read back from captured
 * System.out. OUTPUT, the one PLAYER, the Config values and the player's chat context are shared
 * by all tests, so resetConfig restores them before every test and no test depends on another's
 * order. The chat helper blocks until an expected text appears, then drains the server thread so
 * that late prints are in place before the assertions run.
 */
package de.zaltatia.aichatmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import com.sun.net.httpserver.HttpServer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Game;
import standin.GeminiServer;

/** The mod loaded by the stand-in game, chatting with the Gemini stand-in; the game folder is target/. */
class SarosAIModTest {
    private static final Path CONFIG_FILE = Path.of("config/sarosaichatmod-common.toml");
    /**
     * Every print from the mod and the game lands here once loadMod swaps System.out; tests read
     * it back as UTF-8.
     */
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    private static final MinecraftServer SERVER = new MinecraftServer();
    /**
     * The coordinates 8.5, 64.0, -3.5 are the ones the summon assertions expect the mod to insert.
     */
    private static final ServerPlayer PLAYER = new ServerPlayer(SERVER, "Steve", 8.5, 64.0, -3.5);
    private static String apiUrl;

    @BeforeAll
    static void loadMod() throws Exception {
        // Output is swapped before loadMods so that anything printed while the mod is constructed
        // is captured too.
        System.setOut(new PrintStream(OUTPUT, true, StandardCharsets.UTF_8));
        // Deleting the file makes loading write a fresh config, which is what
        // modLoadsAndWritesItsConfigWithDefaults reads.
        Files.deleteIfExists(CONFIG_FILE);
        Game.loadMods();
        // Port 0 lets the system pick a free port, so the URL is built from the port actually
        // bound.
        HttpServer gemini = GeminiServer.start(0, "test-key");
        apiUrl = "http://127.0.0.1:" + gemini.getAddress().getPort() + "/v1beta/models/gemini-2.0-flash:generateContent";
    }

    @BeforeEach
    void resetConfig() {
        Config.API_URL.set(apiUrl);
        Config.GEMINI_API_KEY.set("test-key");
        Config.RESPOND_TO_TEXT_MESSAGES.set(true);
        Config.ENABLE_CHEAT_AI.set(false);
        PLAYER.permissionLevel = 0;
        // Without this, earlier tests' turns would stay in the context and break the turn counts
        // asserted below.
        GeminiClient.clearContext(PLAYER.m_20148_());
        OUTPUT.reset();
    }

    /** The player says the message, as the server posts it; returns what is printed once the expected text is. */
    private static String chat(String message, String expected) throws InterruptedException {
        // The join only waits until the handler returns; replies can print later, which is why the
        // loop below polls.
        CompletableFuture.runAsync(() -> Game.post(new ServerChatEvent(PLAYER, message)), SERVER).join();
        long deadline = System.currentTimeMillis() + 10_000;
        while (!OUTPUT.toString(StandardCharsets.UTF_8).contains(expected) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // The server runs one thread, so joining an empty task waits for every task queued before
        // it.
        CompletableFuture.runAsync(() -> { }, SERVER).join();
        String output = OUTPUT.toString(StandardCharsets.UTF_8);
        // On a timeout this fails with the whole output as its message.
        assertTrue(output.contains(expected), output);
        return output;
    }

    @Test
    void modLoadsAndWritesItsConfigWithDefaults() throws Exception {
        String config = Files.readString(CONFIG_FILE);
        assertTrue(config.contains("geminiApiKey = \"\""), config);
        assertTrue(config.contains("respondToTextMessages = true"), config);
        assertTrue(config.contains("enableCheatAI = false"), config);
    }

    @Test
    void replyIsFormattedFromMarkdownUnlessRepliesAreOff() throws Exception {
        chat("# Title", "[to Steve] {DARK_AQUA}[AI] {GOLD,BOLD}Title");
        chat("- item", "{DARK_AQUA}[AI] {YELLOW}\u2022 {WHITE}item");

        Config.RESPOND_TO_TEXT_MESSAGES.set(false);
        // No reply is awaited here; because OUTPUT is not reset, the next chat's output still
        // covers this message and must not echo it.
        CompletableFuture.runAsync(() -> Game.post(new ServerChatEvent(PLAYER, "unanswered")), SERVER).join();
        Config.RESPOND_TO_TEXT_MESSAGES.set(true);
        assertFalse(chat("answered", "[AI] {WHITE}answered").contains("unanswered"));
    }

    @Test
    void clearEmptiesTheContextThatTheNextRequestCarries() throws Exception {
        chat("first", "1 turn(s)");
        // Three turns means the first message, its reply and the second message.
        chat("second", "3 turn(s)");
        chat("!CLEAR", "{GREEN}Chat context has been cleared.");
        // Clearing here leaves only the third exchange to check.
        OUTPUT.reset();
        chat("third", "[AI] {WHITE}third");
        assertTrue(OUTPUT.toString(StandardCharsets.UTF_8).contains("generateContent: 1 turn(s)"));
    }

    @Test
    void contextKeepsTheLastTenMessages() throws Exception {
        for (int i = 1; i <= 6; i++) {
            chat("message " + i, "[AI] {WHITE}message " + i);
        }
        // After five exchanges the context holds ten entries, and the sixth request adds its own
        // message: 10 + 1 = 11 turns.
        assertTrue(OUTPUT.toString(StandardCharsets.UTF_8).contains("generateContent: 11 turn(s)"));
        // Six exchanges make twelve entries; keeping the last ten drops message 1 and its reply,
        // so message 2 comes first.
        assertEquals("message 2", ChatContext.getContext(PLAYER.m_20148_()).get(0).getContent());
    }

    @Test
    void cheatTagsRunCommandsOnlyWhileCheatAIIsOn() throws Exception {
        // With cheats off, the tag only comes back as reply text and nothing is performed.
        assertFalse(chat("[GIVE:minecraft:diamond:3]", "[AI] {WHITE}[GIVE").contains("[server performs]"));

        Config.ENABLE_CHEAT_AI.set(true);
        // At level 0, the give and weather lines are performed by the server, while the COMMAND
        // line runs as Steve and is refused.
        String output = chat("[GIVE:minecraft:diamond:3] [WEATHER:rain] [COMMAND:op Steve]", "AI executed command: op");
        assertTrue(output.contains("[server performs] weather rain\n"), output);
        assertTrue(output.contains("[Steve may not perform] op Steve\n"), output);
        assertTrue(output.contains("[server performs] give Steve minecraft:diamond 3"), output);
        assertTrue(output.contains("{GREEN}AI gave you 3 minecraft:diamond"), output);
    }

    @Test
    void commandTagsAreMended() throws Exception {
        Config.ENABLE_CHEAT_AI.set(true);
        PLAYER.permissionLevel = 2;
        String output = chat("[COMMAND:summon minecraft:zombie {Count:3}] [COMMAND:summon minecraft:pig ~ ~1 ~]"
                + " [COMMAND:summon minecraft:cow {NoAI:1b}] [COMMAND:MULTI_SUMMON:60:summon minecraft:zombie]"
                + " [COMMAND:effect give @s[distance=..5] minecraft:speed 10 1] [COMMAND:kill @e[type=minecraft:zombie]", "AI executed command: kill");
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of matches; {Count:3} must yield three zombie summons at the player's position.
        assertEquals(3, output.split("performs\\] summon minecraft:zombie 8.5 64.0 -3.5\n", -1).length - 1, output);
        assertTrue(output.contains("AI summoned 3 minecraft:zombie") && !output.contains("AI summoned 60"), output);
        // The selector's brackets must survive the tag parsing unchanged.
        assertTrue(output.contains("Steve performs] effect give @s[distance=..5] minecraft:speed 10 1\n"), output);
        assertTrue(output.contains("performs] summon minecraft:pig ~ ~1 ~\n"), output);
        // The position goes before the NBT, and the NBT is kept.
        assertTrue(output.contains("performs] summon minecraft:cow 8.5 64.0 -3.5 {NoAI:1b}\n"), output);
        assertTrue(output.contains("performs] kill @e[type=minecraft:zombie]\n"), output);
    }

    @Test
    void failedCallsShowAnAIError() throws Exception {
        Config.GEMINI_API_KEY.set("wrong-key");
        chat("hello", "{RED}AI Error: Gemini API error 400: API key not valid.");

        // A blank key is reported like a missing one.
        Config.GEMINI_API_KEY.set(" ");
        chat("hello", "{RED}AI Error: No Gemini API key configured");

        Config.GEMINI_API_KEY.set("test-key");
        // The port is released when the block ends, so the URL points where nothing is expected to
        // listen.
        try (ServerSocket closed = new ServerSocket(0)) {
            Config.API_URL.set("http://127.0.0.1:" + closed.getLocalPort() + "/v1beta/models/gemini-2.0-flash:generateContent");
        }
        chat("hello", "{RED}AI Error: Could not reach the Gemini API");
    }

    @Test
    void apiKeyScreenReplacesTheTitleScreenWhileNoKeyIsSet() {
        Minecraft minecraft = new Minecraft();
        // m_91152_ posts ScreenEvent.Opening first, so a subscriber may swap the screen that ends
        // up open.
        minecraft.m_91152_(new TitleScreen());
        assertInstanceOf(TitleScreen.class, minecraft.screen);

        Config.GEMINI_API_KEY.set("");
        minecraft.m_91152_(new TitleScreen());
        assertInstanceOf(ApiKeyErrorScreen.class, minecraft.screen);
        // Pressing each button must open the key page, then the config file, and return to a
        // TitleScreen.
        for (Button button : minecraft.screen.children()) {
            button.onPress();
        }
        String output = OUTPUT.toString(StandardCharsets.UTF_8);
        assertTrue(output.contains("[opened] https://aistudio.google.com/apikey\n[opened] config/sarosaichatmod-common.toml"), output);
        assertInstanceOf(TitleScreen.class, minecraft.screen);
    }
}
