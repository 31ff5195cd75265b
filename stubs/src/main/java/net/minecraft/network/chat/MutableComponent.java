// Stand-in for Minecraft's MutableComponent: a component with siblings and formatting that can be changed.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import org.jetbrains.annotations.Nullable;

public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String text;        // literal text; unused when key is set
    @Nullable private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(String text, @Nullable String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    static MutableComponent literalOf(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatableOf(String key, Object[] args) {
        return new MutableComponent("", key, args);
    }

    @Nullable String key() { return key; }
    String text() { return text; }
    Object[] args() { return args; }
    List<Component> siblings() { return siblings; }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(ChatFormatting formatting) {
        style = style.applyFormat(formatting);
        return this;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(key == null ? text : translate());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    // Fills %s and %N$s with the arguments; a broken format shows the translated text as is.
    private String translate() {
        String format = Language.getInstance().getOrDefault(key);
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(format);
        int next = 0;
        int end = 0;
        while (m.find()) {
            out.append(format, end, m.start());
            end = m.end();
            String type = m.group(2);
            if ("%".equals(type) && m.group(1) == null) {
                out.append('%');
            } else if ("s".equals(type)) {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                if (index < 0 || index >= args.length) return format;
                Object arg = args[index];
                out.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
            } else {
                return format;
            }
        }
        out.append(format.substring(end));
        return out.toString();
    }

    @Override
    public String toString() {
        // Minecraft's toString gives a debug form listing contents, style and siblings; here it is
        // the resolved plain text, so logs and string comparisons differ.
        return getString();
    }
}
