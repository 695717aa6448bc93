// Stand-in for the proxy's API, which is not served here.
package com.velocitypowered.api.command;

import net.kyori.adventure.text.Component;

public interface CommandSource {
    /**
     * Velocity's source is an Adventure Audience and a permission subject.
     */
    boolean hasPermission(String permission);

    void sendMessage(Component message);
}
