// Stand-in for Minecraft's Component: chat text, either literal or a translation key with arguments.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public interface Component extends Message, FormattedText {
    @Override
    String getString();

    Style getStyle();

    MutableComponent copy();

    static MutableComponent empty() {
        return MutableComponent.literalOf("");
    }

    static MutableComponent literal(String text) {
        return MutableComponent.literalOf(text);
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.translatableOf(key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.translatableOf(key, args);
    }
}
