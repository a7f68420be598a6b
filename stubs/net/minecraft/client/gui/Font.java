// Stand-in for Minecraft 1.20.1's Font (the game can't be had here): the mod calls none of its members.
package net.minecraft.client.gui;

public class Font {
}
