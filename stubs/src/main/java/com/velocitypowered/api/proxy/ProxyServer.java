// Stand-in for the proxy's API, which is not served here.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;

import java.net.InetSocketAddress;

public interface ProxyServer {
    /**
     * Velocity's ProxyServer has many more members than these two.
     */
    InetSocketAddress getBoundAddress();

    CommandManager getCommandManager();
}
