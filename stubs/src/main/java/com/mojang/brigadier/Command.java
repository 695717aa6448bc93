// Stand-in for Brigadier, which is not served here.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

public interface Command<S> {
    /**
     * Brigadier's run may throw CommandSyntaxException; this one declares no exception.
     */
    int run(CommandContext<S> context);
}
