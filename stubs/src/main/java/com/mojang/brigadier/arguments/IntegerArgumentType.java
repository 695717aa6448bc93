// Stand-in for Brigadier, which is not served here.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class IntegerArgumentType {
    private IntegerArgumentType() {
    }

    /** A whole number from min to max; anything else refuses the line. */
    public static ArgumentType<Integer> integer(int min, int max) {
        return word -> {
            int value;
            try {
                // Integer.parseInt accepts a leading plus, as in +26000, which Brigadier's integer
                // reader refuses.
                value = Integer.parseInt(word);
            } catch (NumberFormatException e) {
                throw new CommandSyntaxException("Expected a whole number, found '" + word + "'");
            }
            if (value < min || value > max) {
                throw new CommandSyntaxException("The number must be from " + min + " to " + max + ", found " + value);
            }
            return value;
        };
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }
}
