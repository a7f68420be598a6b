// Stand-in for the Gemini API server (no language model can be had here): on 127.0.0.1, it answers
// POST .../models/<model>:generateContent?key=<key> in Gemini's JSON. Its reply is the text of the request's
// last user turn, echoed. Usage: GeminiServer <port> <api key>
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GeminiServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Gemini stand-in at http://127.0.0.1:" + server.getAddress().getPort()
                + "/v1beta/models/gemini-2.0-flash:generateContent");
    }

    public static HttpServer start(int port, String apiKey) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, apiKey);
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, String apiKey) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        // The key is accepted only as the whole query string key=<key>; the Gemini API also allows
        // other query parameters and accepts the key in an x-goog-api-key header.
        if (query == null || !query.equals("key=" + apiKey)) {
            answer(exchange, 400, Map.of("error", Map.of("code", 400, "status", "INVALID_ARGUMENT",
                    "message", "API key not valid. Please pass a valid API key.")));
            return;
        }
        JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray contents = request.getAsJsonArray("contents");
        System.out.println("generateContent: " + contents.size() + " turn(s) in contents, system instruction: "
                + (request.has("system_instruction") ? "yes" : "no"));
        String lastUserText = "";
        for (JsonElement turn : contents) {
            if (turn.getAsJsonObject().get("role").getAsString().equals("user")) {
                lastUserText = turn.getAsJsonObject().getAsJsonArray("parts").get(0).getAsJsonObject().get("text").getAsString();
            }
        }
        // The response carries only candidates, while the Gemini API's response also includes
        // usageMetadata.
        answer(exchange, 200, Map.of("candidates", List.of(Map.of("finishReason", "STOP",
                "content", Map.of("role", "model", "parts", List.of(Map.of("text", lastUserText)))))));
    }

    private static void answer(HttpExchange exchange, int status, Map<String, Object> body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
