// Stand-in for the proxy's API, which is not served here.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
