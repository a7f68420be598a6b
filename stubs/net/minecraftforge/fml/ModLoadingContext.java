// Stand-in for Forge 1.20.1's ModLoadingContext (Forge can't be had here): a registered config is read at once
// from config/<modid>-<type>.toml under the working folder, which stands for the game folder.
package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext CONTEXT = new ModLoadingContext();

    /** The id of the mod being constructed; the loader sets it. */
    public String activeModId;

    public static ModLoadingContext get() {
        return CONTEXT;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        spec.load(Path.of("config", activeModId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml"));
    }
}
