// Stand-in for Minecraft's Font: text metrics (every character 6 px wide, lines 9 px high) and word wrapping.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class Font {
    /**
     * Every code point counts this fixed width here, whereas Minecraft's Font sums each glyph's
     * own advance, so widths and wrap points differ from the game's.
     */
    private static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] count = {0};
        text.accept((position, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * CHAR_WIDTH;
    }

    /** Wraps the text at spaces (or inside a word longer than a line) so no line is wider than maxWidth. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        // Only the plain string is kept, so every line carries Style.EMPTY; Minecraft's split
        // keeps each piece's style.
        String all = text.getString();
        if (all.isEmpty()) {
            return lines;
        }
        for (String paragraph : all.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                while (word.length() > perLine) {
                    if (line.length() > 0) {
                        lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
                        line.setLength(0);
                    }
                    lines.add(FormattedCharSequence.forward(word.substring(0, perLine), Style.EMPTY));
                    word = word.substring(perLine);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                    lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
                    line.setLength(0);
                } else if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
        }
        return lines;
    }

    /** Drawing does nothing; returns the x where the text ends, as the real draw does. */
    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
                           MultiBufferSource bufferSource, DisplayMode displayMode, int backgroundColor,
                           int packedLightCoords) {
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH
    }
}
