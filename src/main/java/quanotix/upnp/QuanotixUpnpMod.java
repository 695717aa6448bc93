/*
 * Velocity plugin that uses WaifUPnP to map router ports for the proxy's bound port (or a
 * configured custom port) plus configured extra ports, and closes them on shutdown. At proxy start
 * it loads ModConfig into the static CONFIG, records the bound port and starts a daemon scheduler
 * that reruns openConfiguredPorts at a fixed interval. The commands /upnp and unpn offer status,
 * retry, reload, close, add and remove, and run their gateway calls through
 * CompletableFuture.runAsync. mappedPorts is changed only inside code synchronized on this
 * instance, so closeAllPorts undoes the mappings this plugin recorded.
 */
package quanotix.upnp;

import com.google.inject.Inject;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.simtechdata.waifupnp.UPnP;
import com.velocitypowered.api.command.BrigadierCommand;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(
        id = "quanotix-upnp",
        name = "QuanotixUpnpMod",
        version = "1.0.2",
        description = "Opens configurable TCP and UDP ports via WaifUPnP",
        authors = { "PluginAuthor" }
)
public class QuanotixUpnpMod {

    public static final String MOD_ID = "quanotix-upnp";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    public static ModConfig CONFIG;
    // Holds ports where at least one protocol mapped successfully through openPortWithProtocol.
    // closeAllPorts closes both TCP and UDP for each of them, whichever actually succeeded.
    private static final Set<Integer> mappedPorts = new HashSet<>();

    private static ScheduledExecutorService scheduler;
    private static ScheduledFuture<?> refreshTask;
    // Stays -1 until initialization stores the bound port. Callers treat a resolved port of 0 or
    // below as no port.
    private static int activeServerPort = -1;

    private final ProxyServer server;
    private final Path dataDirectory;

    @Inject
    public QuanotixUpnpMod(ProxyServer server, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        CONFIG = ModConfig.load(dataDirectory);
        // Read once here, so later changes to the bound address are not picked up.
        activeServerPort = server.getBoundAddress().getPort();
        startAutoRefreshTask();

        CommandManager commandManager = server.getCommandManager();
        registerUpnpCommand(commandManager, "upnp");
        registerUpnpCommand(commandManager, "unpn"); // Alias
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        stopAutoRefreshTask();
        closeAllPorts();
    }

    private synchronized void startAutoRefreshTask() {
        // Stopping first means a reload replaces the previous scheduler instead of leaving two
        // running.
        stopAutoRefreshTask();

        if (!CONFIG.enabled) {
            LOGGER.info("UPnP is disabled in plugins/quanotix-upnp/config.json.");
            return;
        }

        int primaryPort = resolvePrimaryPort(activeServerPort);
        // With useServerPort off, a customPort of 0 or below means no scheduler is created, so
        // nothing is mapped automatically.
        if (primaryPort <= 0) return;

        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "QuanotixUPnP-AutoRetry");
            t.setDaemon(true);
            return t;
        });

        // Clamped to at least one minute, so 0 or -5 becomes 1. The first run happens immediately
        // because the initial delay is 0.
        long intervalMinutes = Math.max(1, CONFIG.retryIntervalMinutes);
        refreshTask = scheduler.scheduleAtFixedRate(() -> {
            try {
                int port = resolvePrimaryPort(activeServerPort);
                if (port <= 0) return;

                // A protocol that is not enabled counts as mapped. This check only decides whether
                // to log, because openConfiguredPorts runs either way and reopens every configured
                // port on each interval.
                boolean alreadyMapped = (!CONFIG.openTcp || UPnP.isMappedTCP(port))
                                     && (!CONFIG.openUdp || UPnP.isMappedUDP(port));

                if (!alreadyMapped) {
                    LOGGER.info("[UPnP Auto-Retry] Port {} is not mapped. Attempting to map configured ports...", port);
                }
                openConfiguredPorts(port);
            } catch (Exception e) {
                LOGGER.error("[UPnP Auto-Retry] Unexpected error during scheduled port check.", e);
            }
        }, 0, intervalMinutes, TimeUnit.MINUTES);
    }

    private synchronized void stopAutoRefreshTask() {
        if (refreshTask != null) {
            // cancel(false) does not interrupt a running check, but shutdownNow below still tries
            // to interrupt it.
            refreshTask.cancel(false);
            refreshTask = null;
        }
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    private int resolvePrimaryPort(int serverPort) {
        // customPort is used unchecked. For example, useServerPort false with customPort 25566
        // yields 25566.
        return CONFIG.useServerPort ? serverPort : CONFIG.customPort;
    }

    private void registerUpnpCommand(CommandManager commandManager, String name) {
        // Both names get the same tree. The permission check on the root covers every subcommand,
        // and the bare command runs status.
        LiteralArgumentBuilder<CommandSource> node = BrigadierCommand.literalArgumentBuilder(name)
                .requires(source -> source.hasPermission("quanotix.upnp.admin"))
                .executes(ctx -> executeStatus(ctx.getSource()))
                .then(BrigadierCommand.literalArgumentBuilder("status")
                        .executes(ctx -> executeStatus(ctx.getSource())))
                .then(BrigadierCommand.literalArgumentBuilder("retry")
                        .executes(ctx -> executeRetry(ctx.getSource())))
                .then(BrigadierCommand.literalArgumentBuilder("reload")
                        .executes(ctx -> executeReload(ctx.getSource())))
                .then(BrigadierCommand.literalArgumentBuilder("close")
                        .executes(ctx -> executeClose(ctx.getSource())))
                // Subcommand: /upnp add <port> [protocol]
                .then(BrigadierCommand.literalArgumentBuilder("add")
                        .then(BrigadierCommand.requiredArgumentBuilder("port", IntegerArgumentType.integer(1, 65535))
                                .executes(ctx -> executeAddPort(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "port"), "BOTH"))
                                .then(BrigadierCommand.requiredArgumentBuilder("protocol", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            // These are only suggestions; executeAddPort validates
                                            // whatever word is typed, ignoring case.
                                            builder.suggest("BOTH");
                                            builder.suggest("TCP");
                                            builder.suggest("UDP");
                                            return builder.buildFuture();
                                        })
                                        .executes(ctx -> executeAddPort(
                                                ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "port"),
                                                StringArgumentType.getString(ctx, "protocol")
                                        ))
                                )
                        )
                )
                // Subcommand: /upnp remove <port>
                .then(BrigadierCommand.literalArgumentBuilder("remove")
                        .then(BrigadierCommand.requiredArgumentBuilder("port", IntegerArgumentType.integer(1, 65535))
                                .executes(ctx -> executeRemovePort(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "port")))
                        )
                );

        CommandMeta meta = commandManager.metaBuilder(name)
                .plugin(this)
                .build();

        commandManager.register(meta, new BrigadierCommand(node));
    }

    private void sendMsg(CommandSource source, String message) {
        source.sendMessage(LEGACY.deserialize(message));
    }

    private int executeStatus(CommandSource source) {
        // Replies right away, then queries the gateway on the common pool because UPnP lookups
        // block. The command returns 1 before the result arrives.
        sendMsg(source, "§eChecking UPnP status...");
        CompletableFuture.runAsync(() -> {
            if (!UPnP.isUPnPAvailable()) {
                sendMsg(source, "§c[UPnP] No UPnP gateway detected on your network.");
                return;
            }

            String externalIp = UPnP.getExternalIP();
            int port = resolvePrimaryPort(activeServerPort);
            // The port > 0 guard skips router queries for an invalid port. These flags ask the
            // router about the primary port, while Active Ports shows only this plugin's recorded
            // mappings.
            boolean tcpOpen = port > 0 && UPnP.isMappedTCP(port);
            boolean udpOpen = port > 0 && UPnP.isMappedUDP(port);

            sendMsg(source, String.format(
                    "§a[UPnP Status]\n§7• External IP: §f%s:%d\n§7• TCP Mapped: %s\n§7• UDP Mapped: %s\n§7• Active Ports: §f%s\n§7• Auto-Retry: §fEvery %d min",
                    externalIp != null ? externalIp : "Unknown",
                    port,
                    tcpOpen ? "§aYes" : "§cNo",
                    udpOpen ? "§aYes" : "§cNo",
                    mappedPorts.isEmpty() ? "None" : mappedPorts.toString(),
                    Math.max(1, CONFIG.retryIntervalMinutes)
            ));
        });
        return 1;
    }

    private int executeRetry(CommandSource source) {
        int port = resolvePrimaryPort(activeServerPort);
        if (port <= 0) {
            sendMsg(source, "§c[UPnP] No valid port configured or open yet.");
            return 0;
        }

        sendMsg(source, "§e[UPnP] Mapping configured ports...");
        CompletableFuture.runAsync(() -> {
            // Success reflects only the primary port. Failures on extra ports are logged but not
            // reported to the sender.
            boolean success = openConfiguredPorts(port);
            if (success) {
                sendMsg(source, "§a[UPnP] Mapped ports " + mappedPorts + " -> " + UPnP.getExternalIP());
            } else {
                sendMsg(source, "§c[UPnP] Failed to map port " + port + ". Check router UPnP settings or CGNAT.");
            }
        });
        return 1;
    }

    private int executeReload(CommandSource source) {
        sendMsg(source, "§e[UPnP] Reloading plugins/quanotix-upnp/config.json...");
        CompletableFuture.runAsync(() -> {
            // Closing before reloading means ports removed from the file are not left open. A
            // reload that finds UPnP disabled leaves everything closed.
            stopAutoRefreshTask();
            closeAllPorts();
            CONFIG = ModConfig.load(dataDirectory);

            if (!CONFIG.enabled) {
                sendMsg(source, "§e[UPnP] Config reloaded (UPnP is disabled).");
                return;
            }

            startAutoRefreshTask();
            sendMsg(source, "§a[UPnP] Config reloaded! Auto-retry active every " + Math.max(1, CONFIG.retryIntervalMinutes) + " min.");
        });
        return 1;
    }

    private int executeClose(CommandSource source) {
        // Auto-retry stops even when nothing is mapped, and only a reload or a restart starts it
        // again.
        stopAutoRefreshTask();
        if (mappedPorts.isEmpty()) {
            sendMsg(source, "§c[UPnP] No active UPnP port mappings to close.");
            return 0;
        }

        CompletableFuture.runAsync(() -> {
            closeAllPorts();
            sendMsg(source, "§e[UPnP] Closed all UPnP port mappings and paused auto-retry.");
        });
        return 1;
    }

    private int executeAddPort(CommandSource source, int port, String rawProtocol) {
        String protocol = rawProtocol.toUpperCase();
        if (!protocol.equals("TCP") && !protocol.equals("UDP") && !protocol.equals("BOTH")) {
            sendMsg(source, "§c[UPnP] Invalid protocol '" + rawProtocol + "'. Use TCP, UDP, or BOTH.");
            return 0;
        }

        // Add/update rule in config
        CONFIG.extraPorts.removeIf(existing -> existing.port == port);
        ModConfig.PortRule rule = new ModConfig.PortRule(port, protocol);
        CONFIG.extraPorts.add(rule);
        // The rule is saved before the gateway check, so it persists and later openConfiguredPorts
        // runs include it even if mapping fails now.
        CONFIG.save();

        sendMsg(source, "§e[UPnP] Opening port " + port + " (" + protocol + ")...");
        CompletableFuture.runAsync(() -> {
            if (!UPnP.isUPnPAvailable()) {
                sendMsg(source, "§c[UPnP] Saved rule, but no UPnP gateway was found.");
                return;
            }

            // Unlike the scheduled pass, this path does not skip a port equal to the primary port.
            if (openPortWithProtocol(port, rule.isTcp(), rule.isUdp())) {
                sendMsg(source, "§a[UPnP] Mapped port " + port + " (" + protocol + ").");
            } else {
                sendMsg(source, "§c[UPnP] Saved rule, but failed to map port " + port + ".");
            }
        });
        return 1;
    }

    private int executeRemovePort(CommandSource source, int port) {
        CONFIG.extraPorts.removeIf(rule -> rule.port == port);
        CONFIG.save();

        CompletableFuture.runAsync(() -> {
            // Both protocols are closed whatever the rule said. This runs under the same lock that
            // openPortWithProtocol holds when it adds to mappedPorts.
            synchronized (this) {
                UPnP.closePortTCP(port);
                UPnP.closePortUDP(port);
                mappedPorts.remove(port);
            }
            sendMsg(source, "§e[UPnP] Removed and closed port " + port + ".");
        });
        return 1;
    }

    // Holding the lock for the whole pass stops scheduled and command-triggered runs from
    // overlapping. Extra rules outside 1 to 65535 or equal to the primary port are skipped, and
    // their results never affect the return value.
    private synchronized boolean openConfiguredPorts(int primaryPort) {
        if (!UPnP.isUPnPAvailable()) {
            LOGGER.warn("No UPnP-enabled router found. Will retry automatically in {} min.", Math.max(1, CONFIG.retryIntervalMinutes));
            return false;
        }

        boolean primaryOk = openPortWithProtocol(primaryPort, CONFIG.openTcp, CONFIG.openUdp);

        // Map the extra ports rules defined in your config
        if (CONFIG.extraPorts != null) {
            for (ModConfig.PortRule rule : CONFIG.extraPorts) {
                if (rule.port <= 0 || rule.port > 65535 || rule.port == primaryPort) continue;
                openPortWithProtocol(rule.port, rule.isTcp(), rule.isUdp());
            }
        }

        return primaryOk;
    }

    private synchronized boolean openPortWithProtocol(int port, boolean wantTcp, boolean wantUdp) {
        // Short-circuiting means an unwanted protocol is never requested. If neither protocol is
        // wanted, as with a rule whose protocol is unrecognized, the port is logged as a failure.
        boolean tcp = wantTcp && UPnP.openPortTCP(port);
        boolean udp = wantUdp && UPnP.openPortUDP(port);

        if (!tcp && !udp) {
            LOGGER.error("UPnP gateway found, but failed to map port {} (TCP requested: {}, UDP requested: {}).", port, wantTcp, wantUdp);
            return false;
        }

        // A port counts as mapped when either protocol succeeds. For example, TCP succeeding while
        // UDP fails still returns true.
        mappedPorts.add(port);
        LOGGER.info("UPnP mapped port {} (TCP: {}, UDP: {}) -> External IP: {}", port, tcp, udp, UPnP.getExternalIP());
        return true;
    }

    private synchronized void closeAllPorts() {
        // Closes both protocols for each port regardless of which one succeeded, then clears the
        // set so a later close or reload starts from empty.
        for (int port : mappedPorts) {
            UPnP.closePortTCP(port);
            UPnP.closePortUDP(port);
            LOGGER.info("Closed UPnP port mappings for port {}.", port);
        }
        mappedPorts.clear();
    }
}
