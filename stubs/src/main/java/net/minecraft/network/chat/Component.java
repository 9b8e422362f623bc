// Stand-in for Minecraft (stubs/): literal and translatable text.
package net.minecraft.network.chat;

import net.minecraft.locale.Language;

/**
 * No equals here, so two components with the same text compare unequal, unlike the game's
 * components.
 */
public final class Component {

    private final String literal;
    private final String key;
    private final Object[] args;

    private Component(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, null, new Object[0]);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(null, key, args == null ? new Object[0] : args.clone());
    }

    /**
     * Translated with the loaded language. Like the game, only %s, %n$s and %% are formats; an
     * argument past the end is left empty.
     */
    public String getString() {
        if (literal != null) {
            return literal;
        }
        String pattern = Language.getInstance().getOrDefault(key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            char f = pattern.charAt(i + 1);
            if (f == '%') {
                out.append('%');
                i++;
            } else if (f == 's') {
                out.append(argument(next++));
                i++;
            } else {
                int dollar = pattern.indexOf("$s", i);
                String index = dollar < 0 ? "" : pattern.substring(i + 1, dollar);
                if (!index.isEmpty() && index.chars().allMatch(Character::isDigit)) {
                    out.append(argument(Integer.parseInt(index) - 1));
                    i = dollar + 1;
                } else {
                    out.append(c);
                }
            }
        }
        return out.toString();
    }

    private String argument(int index) {
        if (index < 0 || index >= args.length) {
            return "";
        }
        Object arg = args[index];
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }

    /**
     * Gives the display text, where the game's toString gives a debug form of the contents.
     */
    @Override
    public String toString() {
        return getString();
    }
}
