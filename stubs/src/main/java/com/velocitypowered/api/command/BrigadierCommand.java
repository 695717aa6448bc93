// Stand-in for the proxy's API, which is not served here.
package com.velocitypowered.api.command;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

/** A command given as a Brigadier tree; the proxy registers its root under each alias. */
public final class BrigadierCommand {
    private final LiteralArgumentBuilder<CommandSource> node;

    public BrigadierCommand(LiteralArgumentBuilder<CommandSource> node) {
        this.node = node;
    }

    public LiteralArgumentBuilder<CommandSource> getNode() {
        // Returns the builder itself; Velocity's getNode returns the built LiteralCommandNode.
        return node;
    }

    public static LiteralArgumentBuilder<CommandSource> literalArgumentBuilder(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSource, T> requiredArgumentBuilder(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }
}
