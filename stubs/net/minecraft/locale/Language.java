// Stand-in for the game's Language: the loaded en_us translations that texts are resolved with.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class Language {
    private static final Map<String, String> TRANSLATIONS = new HashMap<>();

    private Language() {
    }

    public static void load(Map<String, String> translations) {
        TRANSLATIONS.putAll(translations);
    }

    /**
     * A missing key gives the key itself, except for the game's own items, blocks and entities,
     * whose English name the stand-in derives from the id (item.minecraft.iron_sword: Iron Sword).
     */
    public static String getOrDefault(String key) {
        String text = TRANSLATIONS.get(key);
        if (text != null) {
            return text;
        }
        String[] parts = key.split("\\.");
        if (parts.length == 3 && parts[1].equals("minecraft")) {
            StringBuilder name = new StringBuilder();
            for (String word : parts[2].split("_")) {
                name.append(name.isEmpty() ? "" : " ").append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
            }
            return name.toString();
        }
        return key;
    }
}
