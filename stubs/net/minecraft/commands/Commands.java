// Stand-in for Minecraft 1.20.1's Commands (the game can't be had here): a performed command is printed with who
// performs it. Like the game's cheat commands, each needs permission level 2; below it, the command is refused.
package net.minecraft.commands;

public class Commands {
    /** performPrefixedCommand */
    public void m_230957_(CommandSourceStack source, String command) {
        // This only prints; Minecraft would run the command.
        System.out.println("[" + source.name + (source.permissionLevel < 2 ? " may not perform] " : " performs] ") + command);
    }
}
