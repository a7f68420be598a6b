/*
 * Shows an error screen for when no usable Gemini API key is set. It offers three stacked buttons:
 * one passes the key-request page URL to the platform helper, one tries to show the config file or
 * its folder, and one returns to the title screen. openConfigFile writes configStatus, and the
 * render method reads it on every frame to draw an extra yellow line under the buttons. m_7856_
 * places all the buttons from the current screen size.
 */
package de.zaltatia.aichatmod;

import java.io.File;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

public class ApiKeyErrorScreen extends Screen {
    private static final String GEMINI_API_KEY_URL = "https://aistudio.google.com/apikey";
    private static final String CONFIG_FILE_PATH = "config/sarosaichatmod-common.toml";
    
    /**
     * Stays empty until openConfigFile has run, and while it is empty the render method draws no
     * status line.
     */
    private String configStatus = "";

    public ApiKeyErrorScreen() {
        super(Component.m_237113_("API Key Error"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        
        // All three buttons share this size and are centred at f_96543_ / 2 - 100. Each one sits
        // 24 units below the one before, so with f_96544_ = 240 their tops land at y = 150, 174
        // and 198.
        int buttonWidth = 200;
        int buttonHeight = 20;
        int buttonSpacing = 24;
        int startY = this.f_96544_ / 2 + 30;
        
        this.m_142416_(Button.m_253074_(Component.m_237113_("Get API Key (free trial available)"), button -> {
            Util.m_137581_().m_137646_(GEMINI_API_KEY_URL);
        }).m_252987_(this.f_96543_ / 2 - buttonWidth / 2, startY, buttonWidth, buttonHeight).m_253136_());
        
        this.m_142416_(Button.m_253074_(Component.m_237113_("Open Config"), button -> {
            openConfigFile();
        }).m_252987_(this.f_96543_ / 2 - buttonWidth / 2, startY + buttonSpacing, buttonWidth, buttonHeight).m_253136_());
        
        this.m_142416_(Button.m_253074_(Component.m_237113_("Back to Main Menu"), button -> {
            this.f_96541_.m_91152_(new TitleScreen());
        }).m_252987_(this.f_96543_ / 2 - buttonWidth / 2, startY + buttonSpacing * 2, buttonWidth, buttonHeight).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The drawing order matters here: this call paints before the text lines, and
        // super.m_88315_ runs last, so whatever it draws lands on top of the text.
        this.m_280273_(guiGraphics);
        
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 70, 0xFFFFFF);
        
        guiGraphics.m_280653_(this.f_96547_, Component.m_237113_("No valid Gemini API key configured!"), this.f_96543_ / 2, this.f_96544_ / 2 - 40, 0xFF5555);
        guiGraphics.m_280653_(this.f_96547_, Component.m_237113_("The mod will not work without a valid API key."), this.f_96543_ / 2, this.f_96544_ / 2 - 20, 0xFFFFFF);
        guiGraphics.m_280653_(this.f_96547_, Component.m_237113_("Please get an API key and configure it in the config file."), this.f_96543_ / 2, this.f_96544_ / 2, 0xFFFFFF);
        // The status line is drawn in yellow at half height plus 92, counted from the same centre
        // line as the buttons.
        if (!configStatus.isEmpty()) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237113_(configStatus).m_130940_(ChatFormatting.YELLOW), this.f_96543_ / 2, this.f_96544_ / 2 + 92, 0xFFFFFF);
        }
        
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6913_() {
        return false;
    }
    
    @Override
    public boolean m_7043_() {
        return true;
    }

    /**
     * Tries the config file first and falls back to its parent directory if handing the file over
     * throws. It passes only the directory when the file is missing but the directory exists. Any
     * exception outside the inner handlers becomes "Error: " plus its message, so a failure shows
     * on screen instead of leaving the click handler.
     */
    private void openConfigFile() {
        try {
            File configFile = new File(CONFIG_FILE_PATH);
            File configDir = configFile.getParentFile();
            
            if (configFile.exists()) {
                try {
                    Util.m_137581_().m_137644_(configFile);
                    configStatus = " ";
                } catch (Exception e1) {
                    try {
                        Util.m_137581_().m_137644_(configDir);
                        configStatus = " ";
                    } catch (Exception e2) {
                        configStatus = " ";
                    }
                }
            } else {
                // getParentFile returns null for a path with no parent, so this branch checks it
                // before use.
                if (configDir != null && configDir.exists()) {
                    try {
                        Util.m_137581_().m_137644_(configDir);
                        configStatus = " ";
                    } catch (Exception e) {
                        configStatus = " ";
                    }
                } else {
                    configStatus = " ";
                }
            }
            
            // Logs the path and the resulting status once, whichever branch ran.
            SarosAIMod.LOGGER.info("Config file path: {}, Status: {}", CONFIG_FILE_PATH, configStatus);
            
        } catch (Exception e) {
            configStatus = "Error: " + e.getMessage();
            SarosAIMod.LOGGER.error("Failed to open config file: {}", CONFIG_FILE_PATH, e);
        }
    }
}
