// Stand-in for Forge 1.20.1's ServerChatEvent (Forge can't be had here): only what the mod calls.
package net.minecraftforge.event;

import net.minecraft.server.level.ServerPlayer;

public class ServerChatEvent {
    private final ServerPlayer player;
    private final String rawText;

    public ServerChatEvent(ServerPlayer player, String rawText) {
        this.player = player;
        this.rawText = rawText;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public String getRawText() {
        return rawText;
    }
}
