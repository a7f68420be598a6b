/*
 * Mod entry point: the constructor registers Config.SPEC as a COMMON config, and a client-only
 * subscriber replaces the first title screen that opens with ApiKeyErrorScreen while the API key
 * is blank.
 */
package de.zaltatia.aichatmod;

import com.mojang.logging.LogUtils;

import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(SarosAIMod.MODID)
public class SarosAIMod {
    public static final String MODID = "sarosaichatmod";
    public static final Logger LOGGER = LogUtils.getLogger();

    public SarosAIMod() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, Config.SPEC);
    }

    @Mod.EventBusSubscriber(modid = MODID, value = Dist.CLIENT)
    public static class ClientModEvents {
        /**
         * Set before the screen is swapped, so the key screen appears once per run and later title
         * screens open normally even if the key is still blank.
         */
        private static boolean apiKeyErrorShown = false;

        @SubscribeEvent
        public static void onScreenOpening(ScreenEvent.Opening event) {
            if (!apiKeyErrorShown && event.getNewScreen() instanceof TitleScreen && Config.GEMINI_API_KEY.get().isBlank()) {
                apiKeyErrorShown = true;
                LOGGER.warn("No Gemini API key configured, showing the API key screen");
                event.setNewScreen(new ApiKeyErrorScreen());
            }
        }
    }
}
