// Stand-in for Minecraft's ChatFormatting: the chat colour codes the mod uses.
package net.minecraft;

import java.util.Locale;
import org.jetbrains.annotations.Nullable;

/**
 * Only six colours exist in this stub, unlike Minecraft's enum, which also has the other colours,
 * the style codes and the reset code.
 */
public enum ChatFormatting {
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555),
    GREEN('a', 0x55FF55),
    RED('c', 0xFF5555),
    LIGHT_PURPLE('d', 0xFF55FF);

    public static final char PREFIX_CODE = '\u00a7';

    private final char code;
    @Nullable
    private final Integer color;

    ChatFormatting(char code, @Nullable Integer color) {
        this.code = code;
        this.color = color;
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Nullable
    public Integer getColor() {
        return color;
    }

    @Override
    public String toString() {
        return "" + PREFIX_CODE + code;
    }
}
