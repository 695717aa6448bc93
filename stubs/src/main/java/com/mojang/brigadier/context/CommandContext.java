// Stand-in for Brigadier, which is not served here.
package com.mojang.brigadier.context;

import java.util.HashMap;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    /** The parsed arguments by name. */
    public final Map<String, Object> arguments = new HashMap<>();

    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }

    public <V> V getArgument(String name, Class<V> type) {
        // A name that was never parsed gives null here, where Brigadier throws
        // IllegalArgumentException.
        return type.cast(arguments.get(name));
    }
}
