/*
 * Keeps each player's recent role-tagged chat messages in one static map keyed by UUID. addMessage
 * creates the player's list on first use and trims it; getContext reads it; clearContext discards
 * it.
 */
package de.zaltatia.aichatmod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ChatContext {
    private static final int MAX_CONTEXT_SIZE = 10; // Store last 10 messages
    private static final Map<UUID, List<ChatMessage>> playerContexts = new HashMap<>();

    public static class ChatMessage {
        private final String role;
        private final String content;

        public ChatMessage(String role, String content) {
            this.role = role;
            this.content = content;
        }

        public String getRole() {
            return role;
        }

        public String getContent() {
            return content;
        }
    }

    public static void addMessage(UUID playerId, String role, String content) {
        List<ChatMessage> context = playerContexts.computeIfAbsent(playerId, k -> new ArrayList<>());
        context.add(new ChatMessage(role, content));

        // Keep only the last MAX_CONTEXT_SIZE messages
        if (context.size() > MAX_CONTEXT_SIZE) {
            // Only one entry is removed per call, which is enough because each call adds one. For
            // example, the eleventh message evicts the first.
            context.remove(0);
        }
    }

    public static List<ChatMessage> getContext(UUID playerId) {
        // An unknown player gets a new empty list that is not stored in the map, so adding to it
        // records nothing.
        return playerContexts.getOrDefault(playerId, new ArrayList<>());
    }

    public static void clearContext(UUID playerId) {
        playerContexts.remove(playerId);
    }
}
