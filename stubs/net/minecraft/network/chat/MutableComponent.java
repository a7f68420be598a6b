// Stand-in for Minecraft 1.20.1's MutableComponent (the game can't be had here): only what the mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<ChatFormatting> style = new ArrayList<>();
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) {
        this.text = text;
    }

    /** withStyle */
    public MutableComponent m_130940_(ChatFormatting format) {
        style.add(format);
        return this;
    }

    /** withStyle */
    public MutableComponent m_130944_(ChatFormatting... formats) {
        style.addAll(List.of(formats));
        return this;
    }

    /** append */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text);
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    /** The text as a player sees it, each styled part behind the names of its formatting: {GOLD,BOLD}Title */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        render(out, List.of(), List.of());
        return out.toString();
    }

    private List<ChatFormatting> render(StringBuilder out, List<ChatFormatting> inherited, List<ChatFormatting> shown) {
        // A part with any style of its own drops the inherited formatting entirely here; in
        // Minecraft a sibling's style is merged onto its parent's and overrides only what it sets.
        List<ChatFormatting> effective = style.isEmpty() ? inherited : style;
        if (!text.isBlank() && !effective.equals(shown)) {
            out.append(effective.toString().replace('[', '{').replace(']', '}').replace(" ", ""));
            shown = effective;
        }
        out.append(text);
        for (Component sibling : siblings) {
            shown = ((MutableComponent) sibling).render(out, effective, shown);
        }
        return shown;
    }
}
