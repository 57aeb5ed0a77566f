// Stand-in for the Velocity proxy API, which no reachable registry serves: only the members the plugin calls.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
