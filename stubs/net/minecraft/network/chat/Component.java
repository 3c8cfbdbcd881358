// Stand-in for the game's text components: literal or translatable text with arguments and a colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private ChatFormatting style;

    private Component(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, null, new Object[0]);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(null, key, args);
    }

    public Component withStyle(ChatFormatting style) {
        this.style = style;
        return this;
    }

    /** The text with its translation resolved and each %s (or %n$s) filled with the next argument. */
    public String getString() {
        if (key == null) {
            return text;
        }
        String format = Language.getOrDefault(key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) {
                out.append(c);
                continue;
            }
            char spec = format.charAt(++i);
            if (spec == '%') {
                out.append('%');
            } else if (spec == 's') {
                out.append(argument(next++));
            } else if (Character.isDigit(spec) && format.startsWith("$s", i + 1)) {
                out.append(argument(spec - '1'));
                i += 2;
            } else {
                out.append(c).append(spec);
            }
        }
        return out.toString();
    }

    private String argument(int index) {
        // An out-of-range index gives an empty string here; the game shows the whole translation
        // unformatted instead.
        if (index < 0 || index >= args.length) {
            return "";
        }
        return args[index] instanceof Component component ? component.getString() : String.valueOf(args[index]);
    }

    @Override
    public String toString() {
        return getString();
    }
}
