// Stand-in for Minecraft 1.20.1's ServerPlayer (the game can't be had here): a message sent to the player is printed.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class ServerPlayer {
    private final MinecraftServer server;
    private final String name;
    private final double x, y, z;
    /** The player's operator level: 0 for none. */
    public int permissionLevel;

    public ServerPlayer(MinecraftServer server, String name, double x, double y, double z) {
        this.server = server;
        this.name = name;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getUUID, as an offline server makes it */
    public UUID m_20148_() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** sendSystemMessage */
    public void m_213846_(Component message) {
        // This prints the message, unlike Minecraft, which sends it to the player's client.
        System.out.println("[to " + name + "] " + message);
    }

    /** getServer */
    public MinecraftServer m_20194_() {
        return server;
    }

    /** createCommandSourceStack: commands run as the player, with the player's permission level */
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(name, permissionLevel);
    }

    /** getName */
    public Component m_7755_() {
        return Component.m_237113_(name);
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }
}
