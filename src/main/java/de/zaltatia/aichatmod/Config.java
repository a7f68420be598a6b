/*
 * Declares the mod's settings on one Forge config spec: the Gemini API key, which defaults to
 * empty and counts as missing while blank, the generateContent URL, and two switches, one for
 * answering chat and one, off by default, for letting replies run commands.
 */
package de.zaltatia.aichatmod;

import net.minecraftforge.common.ForgeConfigSpec;

public class Config {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    public static final ForgeConfigSpec.ConfigValue<String> GEMINI_API_KEY = BUILDER
            .comment("Your Gemini API key, from https://aistudio.google.com/apikey")
            .define("geminiApiKey", "");

    public static final ForgeConfigSpec.ConfigValue<String> API_URL = BUILDER
            .comment("The Gemini generateContent URL that chat messages are sent to")
            .define("apiUrl", "https://generativelanguage.googleapis.com/v1beta/models/gemini-2.0-flash:generateContent");

    public static final ForgeConfigSpec.BooleanValue RESPOND_TO_TEXT_MESSAGES = BUILDER
            .comment("Whether the AI answers players' chat messages")
            .define("respondToTextMessages", true);

    public static final ForgeConfigSpec.BooleanValue ENABLE_CHEAT_AI = BUILDER
            .comment("Whether the AI's replies may run commands (give items, effects, weather, time, summon...)")
            .define("enableCheatAI", false);

    /**
     * Built after every define so that the spec holds all four values.
     */
    static final ForgeConfigSpec SPEC = BUILDER.build();
}
