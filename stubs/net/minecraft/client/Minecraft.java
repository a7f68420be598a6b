// Stand-in for Minecraft 1.20.1's client (the game can't be had here): setScreen posts Forge's ScreenEvent.Opening
// to the mod's subscribers, then opens the screen it ends with.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.ScreenEvent;
import standin.Game;

public class Minecraft {
    public final Font font = new Font();
    public Screen screen;

    /** setScreen */
    public void m_91152_(Screen screen) {
        ScreenEvent.Opening event = new ScreenEvent.Opening(screen);
        Game.post(event);
        this.screen = event.getNewScreen();
        this.screen.init(this, 427, 240);
    }
}
