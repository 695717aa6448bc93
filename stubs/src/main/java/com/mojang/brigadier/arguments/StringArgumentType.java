// Stand-in for Brigadier, which is not served here.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType {
    private StringArgumentType() {
    }

    /** Any single word. */
    public static ArgumentType<String> word() {
        // Any word passes here; Brigadier's word() reads only letters, digits and _ - . +.
        return word -> word;
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }
}
