// Stand-in for Minecraft 1.20.1's ChatFormatting (the game can't be had here): only what the mod calls.
package net.minecraft;

public enum ChatFormatting {
    GREEN, RED, YELLOW, GOLD, AQUA, DARK_AQUA, WHITE, BOLD
}
