/*
 * Keeps one shared set of enabled ad network names and answers lookups by exact, case-sensitive
 * name.
 */
package net.mivorio.dev546104.app954999;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The on/off switch of each ad network, by the network's name.
 */
public final class AdNetworkSettings {
    private static final AdNetworkSettings instance = new AdNetworkSettings();
    /**
     * Starts with "admob" alone, and no method here changes it, so any other name reads as
     * disabled.
     */
    private final Set<String> enabledNetworks = new HashSet<String>(Collections.singleton("admob"));

    private AdNetworkSettings() {
    }

    public static AdNetworkSettings getInstance() {
        return instance;
    }

    public boolean isEnabled(String networkName) {
        return enabledNetworks.contains(networkName);
    }
}
