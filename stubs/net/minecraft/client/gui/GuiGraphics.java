// Stand-in for Minecraft 1.20.1's GuiGraphics (the game can't be had here): each drawn text is printed.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    /** drawCenteredString */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        System.out.println("  " + text + String.format(" (#%06X)", color));
    }
}
