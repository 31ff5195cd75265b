// Stand-in for Minecraft's Style: the formatting (colour, bold, ...) applied to a component.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(List.of());

    private final List<ChatFormatting> formats;

    private Style(List<ChatFormatting> formats) {
        this.formats = formats;
    }

    List<ChatFormatting> formats() {
        return formats;
    }

    /**
     * Minecraft sets a colour or flag and RESET clears all; here every format is appended.
     */
    public Style applyFormat(ChatFormatting format) {
        List<ChatFormatting> next = new ArrayList<>(formats);
        next.add(format);
        return new Style(List.copyOf(next));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style other && formats.equals(other.formats);
    }

    @Override
    public int hashCode() {
        return formats.hashCode();
    }
}
