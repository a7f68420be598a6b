/*
 * Sends a player's chat message, with that player's earlier turns, to the configured Gemini
 * generateContent URL and returns the reply text as a future. The JSON body holds a system
 * instruction naming the player, extended with CHEAT_INSTRUCTIONS when ENABLE_CHEAT_AI is on, then
 * the stored history, then the new message as the last user turn. The key goes URL-encoded in the
 * key query parameter. The message and reply reach ChatContext.addMessage only after a reply has
 * been extracted, so a failed call leaves the history as it was.
 */
package de.zaltatia.aichatmod;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public class GeminiClient {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

    private static final String CHEAT_INSTRUCTIONS = """
            You can run commands for the player by writing these tags in your reply:
            [GIVE:item:count] gives items, e.g. [GIVE:minecraft:diamond:3]
            [REMOVE:item:count] removes items from the inventory
            [CLEAR_INVENTORY] clears the inventory
            [KILL] kills the player
            [EFFECT:effect:seconds:amplifier] gives an effect, e.g. [EFFECT:minecraft:speed:30:1]
            [WEATHER:type] sets the weather: clear, rain or thunder
            [TIME:ticks] sets the time, e.g. [TIME:1000] for the morning
            [COMMAND:command] runs a command without its slash, e.g. [COMMAND:summon minecraft:zombie {Count:3}]
            """;

    public static CompletableFuture<String> getAIResponseAsync(ServerPlayer player, String message) {
        String apiKey = Config.GEMINI_API_KEY.get();
        // A blank key fails at once with no request sent, and the returned future holds a
        // CompletionException with no cause.
        if (apiKey.isBlank()) {
            return CompletableFuture.failedFuture(new CompletionException("No Gemini API key configured", null));
        }
        UUID playerId = player.m_20148_();

        JsonArray contents = new JsonArray();
        // Stored turns come first, in the order getContext returns them, so the new message is the
        // final user turn the model answers.
        for (ChatContext.ChatMessage chatMessage : ChatContext.getContext(playerId)) {
            contents.add(content(chatMessage.getRole(), chatMessage.getContent()));
        }
        contents.add(content("user", message));

        String instruction = "You are an assistant inside Minecraft and answer the player " + player.m_7755_().getString()
                + " in the game chat. Keep your answers short; you may use #, ## and ### headings and - list items.";
        if (Config.ENABLE_CHEAT_AI.get()) {
            instruction += "\n" + CHEAT_INSTRUCTIONS;
        }
        JsonObject systemInstruction = new JsonObject();
        systemInstruction.add("parts", parts(instruction));
        JsonObject body = new JsonObject();
        body.add("system_instruction", systemInstruction);
        body.add("contents", contents);

        // The configured URL is used as given, with ?key= added to its end, and encoding the key
        // keeps characters such as & or + from altering the query.
        HttpRequest request = HttpRequest.newBuilder(URI.create(Config.API_URL.get() + "?key=" + URLEncoder.encode(apiKey, StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        return HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .handle((response, error) -> {
                    if (error != null) {
                        Throwable cause = error.getCause() != null ? error.getCause() : error;
                        LOGGER.error("Could not reach the Gemini API: {}", cause.toString());
                        throw new CompletionException("Could not reach the Gemini API: " + cause, cause);
                    }
                    // The body is parsed before the status check, so a body that is not a JSON
                    // object fails the future with the parser's exception rather than the API
                    // message.
                    JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                    if (response.statusCode() != 200) {
                        // Error bodies are read as error.message, so status 400 gives "Gemini API
                        // error 400: " followed by that message.
                        String reason = json.getAsJsonObject("error").get("message").getAsString();
                        LOGGER.error("Gemini API error {}: {}", response.statusCode(), reason);
                        throw new CompletionException("Gemini API error " + response.statusCode() + ": " + reason, null);
                    }
                    // Only the first part of the first candidate is used, and a response lacking
                    // candidates, content or parts throws here and fails the future.
                    String reply = json.getAsJsonArray("candidates").get(0).getAsJsonObject()
                            .getAsJsonObject("content").getAsJsonArray("parts").get(0).getAsJsonObject()
                            .get("text").getAsString();
                    ChatContext.addMessage(playerId, "user", message);
                    ChatContext.addMessage(playerId, "model", reply);
                    return reply;
                });
    }

    public static void clearContext(UUID playerId) {
        ChatContext.clearContext(playerId);
    }

    /**
     * Builds one turn in Gemini's shape, an object with role and a parts array holding one text
     * part.
     */
    private static JsonObject content(String role, String text) {
        JsonObject content = new JsonObject();
        content.addProperty("role", role);
        content.add("parts", parts(text));
        return content;
    }

    /**
     * Wraps text as a one-element parts array, used for both the turns and the system instruction.
     */
    private static JsonArray parts(String text) {
        JsonObject part = new JsonObject();
        part.addProperty("text", text);
        JsonArray parts = new JsonArray();
        parts.add(part);
        return parts;
    }
}
