// Stand-in for Minecraft 1.20.1's Screen (the game can't be had here): only what the mod calls;
// rendering prints the labels of its buttons.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    public final Component f_96539_;
    protected Minecraft f_96541_;
    public int f_96543_;
    public int f_96544_;
    protected Font f_96547_;
    private final List<Button> buttons = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** Called by Minecraft.setScreen. */
    public void init(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.font;
        this.f_96543_ = width;
        this.f_96544_ = height;
        buttons.clear();
        m_7856_();
    }

    /** init */
    protected void m_7856_() {
    }

    /** addRenderableWidget */
    protected <T extends Button> T m_142416_(T widget) {
        buttons.add(widget);
        return widget;
    }

    public List<Button> children() {
        return buttons;
    }

    /** render */
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Prints each button's toString instead of drawing it; Minecraft's Screen renders its
        // widgets through GuiGraphics, and its renderBackground, empty here, draws a darkened or
        // dirt background.
        buttons.forEach(button -> System.out.println("  " + button));
    }

    /** renderBackground */
    public void m_280273_(GuiGraphics guiGraphics) {
    }

    /** shouldCloseOnEsc */
    public boolean m_6913_() {
        return true;
    }

    /** isPauseScreen */
    public boolean m_7043_() {
        return true;
    }
}
