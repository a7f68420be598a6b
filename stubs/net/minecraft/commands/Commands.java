// Stand-in for Minecraft 1.20.1's Commands (the game can't be had here): a performed command is printed.
package net.minecraft.commands;

public class Commands {
    /** performPrefixedCommand */
    public void m_230957_(CommandSourceStack source, String command) {
        System.out.println("[server performs] " + command);
    }
}
