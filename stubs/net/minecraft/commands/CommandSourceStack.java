// Stand-in for Minecraft 1.20.1's CommandSourceStack (the game can't be had here): who runs a command, at which
// permission level (the server 4, an operator 2 and up, another player 0).
package net.minecraft.commands;

public class CommandSourceStack {
    final String name;
    final int permissionLevel;

    public CommandSourceStack(String name, int permissionLevel) {
        this.name = name;
        this.permissionLevel = permissionLevel;
    }
}
