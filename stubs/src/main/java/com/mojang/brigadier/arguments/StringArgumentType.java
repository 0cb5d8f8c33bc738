// Stand-in for Brigadier's StringArgumentType (Brigadier is not served by any registry we reach).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * One unquoted word, or the whole rest of the line.
 */
public class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String value = greedy ? reader.getRemaining() : reader.readUnquotedString();
        if (greedy) reader.setCursor(reader.getString().length());
        // This stub rejects an empty word or an empty rest of the line with a syntax error, unlike
        // Brigadier, whose string argument returns the empty string as it is.
        if (value.isEmpty()) throw new CommandSyntaxException("Expected string at position " + reader.getCursor());
        return value;
    }
}
