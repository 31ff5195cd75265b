// Stand-in for Minecraft's ComponentSerialization: sends a component (text or key + args, formats, siblings) over a buffer.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class ComponentSerialization {
    private static final int MAX_STRING = 262144;

    /**
     * Minecraft sends components as NBT through the component codec; this stub writes its own
     * layout of key or text, string arguments, format names and siblings, so its bytes differ and
     * non-component arguments come back as strings.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public Component decode(RegistryFriendlyByteBuf buf) {
            return read(buf);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, Component value) {
            write(buf, value instanceof MutableComponent m ? m : value.copy());
        }
    };

    private ComponentSerialization() {}

    private static void write(RegistryFriendlyByteBuf buf, MutableComponent c) {
        buf.writeBoolean(c.key() != null);
        if (c.key() != null) {
            buf.writeUtf(c.key(), MAX_STRING);
            buf.writeVarInt(c.args().length);
            for (Object arg : c.args()) {
                buf.writeBoolean(arg instanceof Component);
                if (arg instanceof Component component) STREAM_CODEC.encode(buf, component);
                else buf.writeUtf(String.valueOf(arg), MAX_STRING);
            }
        } else {
            buf.writeUtf(c.text(), MAX_STRING);
        }
        List<ChatFormatting> formats = c.getStyle().formats();
        buf.writeVarInt(formats.size());
        for (ChatFormatting f : formats) buf.writeUtf(f.name());
        buf.writeVarInt(c.siblings().size());
        for (Component sibling : c.siblings()) STREAM_CODEC.encode(buf, sibling);
    }

    private static MutableComponent read(RegistryFriendlyByteBuf buf) {
        MutableComponent c;
        if (buf.readBoolean()) {
            String key = buf.readUtf(MAX_STRING);
            Object[] args = new Object[buf.readVarInt()];
            for (int i = 0; i < args.length; i++) {
                args[i] = buf.readBoolean() ? read(buf) : buf.readUtf(MAX_STRING);
            }
            c = Component.translatable(key, args);
        } else {
            c = Component.literal(buf.readUtf(MAX_STRING));
        }
        int formats = buf.readVarInt();
        for (int i = 0; i < formats; i++) c.withStyle(ChatFormatting.valueOf(buf.readUtf()));
        int siblings = buf.readVarInt();
        for (int i = 0; i < siblings; i++) c.append(read(buf));
        return c;
    }
}
