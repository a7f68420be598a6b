// Stand-in for Minecraft 1.20.1's Component (the game can't be had here): only what the mod calls.
package net.minecraft.network.chat;

public interface Component {
    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    String getString();
}
