// Stand-in for the proxy's API, which is not served here.
package com.velocitypowered.api.command;

public interface CommandManager {
    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, BrigadierCommand command);
}
