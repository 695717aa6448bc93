/*
 * Loads, repairs and stores the UPnP settings as pretty-printed JSON in config.json under the
 * given data directory. load parses the file with Gson, replaces a null extraPorts with an empty
 * list and writes the result back. If the file is absent, unreadable or parses to null, it builds
 * defaults with two extra port rules and writes those. save does nothing unless configPath is set,
 * and only load sets it.
 */
package quanotix.upnp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * plugins/quanotix-upnp/config.json
 * Manages stored UPnP settings including primary ports, retry intervals, and additional port rules.
 */
public class ModConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Transient, so Gson neither writes nor reads it; load assigns it after parsing.
     */
    private transient Path configPath;

    public boolean enabled = true;
    public boolean useServerPort = true;
    public int customPort = 25565;
    public boolean openTcp = true;
    public boolean openUdp = false;
    public int retryIntervalMinutes = 30;

    // List of specific ports to automatically map at startup
    public List<PortRule> extraPorts = new ArrayList<>();

    public static class PortRule {
        public int port;
        public String protocol; // "TCP", "UDP", or "BOTH"

        public PortRule() {}

        /**
         * Uppercases the protocol, and a null protocol throws here. Rules built by Gson keep the
         * file's casing, which isTcp and isUdp accept because they compare without regard to case.
         */
        public PortRule(int port, String protocol) {
            this.port = port;
            this.protocol = protocol.toUpperCase();
        }

        /**
         * A null or unrecognized protocol makes both checks false, so that rule maps nothing.
         */
        public boolean isTcp() { return "TCP".equalsIgnoreCase(protocol) || "BOTH".equalsIgnoreCase(protocol); }
        public boolean isUdp() { return "UDP".equalsIgnoreCase(protocol) || "BOTH".equalsIgnoreCase(protocol); }
    }

    public static ModConfig load(Path dataDirectory) {
        Path path = dataDirectory.resolve("config.json");
        if (Files.exists(path)) {
            try {
                String json = Files.readString(path);
                ModConfig config = GSON.fromJson(json, ModConfig.class);
                if (config != null) {
                    config.configPath = path;
                    if (config.extraPorts == null) {
                        config.extraPorts = new ArrayList<>();
                    }
                    // Writing back puts fields that were absent from the file on disk with their
                    // default values.
                    config.save();
                    return config;
                }
            } catch (Exception e) {
                QuanotixUpnpMod.LOGGER.error("Failed to read plugins/quanotix-upnp/config.json, using defaults.", e);
            }
        }

        // Write default config if missing, with default extra port rules
        ModConfig defaultConfig = new ModConfig();
        defaultConfig.configPath = path;
        defaultConfig.extraPorts.add(new PortRule(24454, "UDP"));
        defaultConfig.extraPorts.add(new PortRule(19132, "BOTH"));

        defaultConfig.save();
        return defaultConfig;
    }

    public void save() {
        if (configPath == null) return;
        try {
            Files.createDirectories(configPath.getParent());
            Files.writeString(configPath, GSON.toJson(this));
        } catch (IOException e) {
            QuanotixUpnpMod.LOGGER.error("Failed to save plugins/quanotix-upnp/config.json", e);
        }
    }
}
