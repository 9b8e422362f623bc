// Stand-in for Brigadier (stubs/): word() takes one unquoted word.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {

    private StringArgumentType() {
    }

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    /** Like Brigadier's unquoted strings: letters, digits and _ - . + only. */
    @Override
    public String parse(String word) throws CommandSyntaxException {
        for (char c : word.toCharArray()) {
            boolean allowed = (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || c == '_' || c == '-' || c == '.' || c == '+';
            if (!allowed) {
                // Throws on the first character outside the set, with its own message; Brigadier's
                // reader instead stops there and reports the leftover text.
                throw new CommandSyntaxException("Invalid character '" + c + "' in word: " + word);
            }
        }
        return word;
    }
}
