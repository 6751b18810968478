// Stand-in for the host class of this name (see README): only the members blipm and the host example use.
package net.minecraft.network.chat;

import java.util.HashMap;
import java.util.Map;

public final class Component {
    /** Translations, filled by the host from each mod's lang/en_us.json. */
    public static final Map<String, String> LANGUAGE = new HashMap<>();

    private final String text;
    private final Object[] args;

    private Component(String text, Object[] args) {
        this.text = text;
        this.args = args;
    }

    public static Component literal(String text) { return new Component(text, null); }

    public static Component translatable(String key, Object... args) { return new Component(key, args); }

    public static Component empty() { return literal(""); }

    public String getString() {
        return args == null ? text : String.format(LANGUAGE.getOrDefault(text, text), args);
    }

    @Override
    public String toString() { return getString(); }
}
