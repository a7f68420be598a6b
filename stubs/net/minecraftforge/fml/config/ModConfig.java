// Stand-in for Forge 1.20.1's ModConfig (Forge can't be had here): only what the mod uses.
package net.minecraftforge.fml.config;

public class ModConfig {
    public enum Type {
        COMMON
    }
}
