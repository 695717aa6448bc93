/*
 * Drives the QuanotixUpnpMod plug-in end to end: each test writes or omits config.json in a
 * temporary plugins folder, loads the plug-in into a StandInProxy on port 25577 and fires the
 * start event. It then checks the router's mappings through UPnP queries and reads the config the
 * plug-in saved back. Commands run as an all-permission source whose plain-text replies collect in
 * messages. Checks that depend on mapping or replying that may finish later poll through await.
 * shutdown fires the stop event after every test, and tests that restart the proxy call it
 * themselves first, so each proxy's mappings close before the next proxy starts.
 */
package quanotix.upnp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.simtechdata.waifupnp.UPnP;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInProxy;

/** Runs in quanotix-lan beside the stand-in router (stubs/lan.sh); mappings are read from the router. */
class QuanotixUpnpModTest {
    /**
     * JUnit gives each test a fresh empty folder, so a test that passes null to start always
     * begins without a config.json.
     */
    @TempDir
    Path plugins;
    /**
     * Replaced by each start; shutdown fires its stop event, so start must have run before the
     * test ends.
     */
    StandInProxy proxy;
    /**
     * Copy-on-write so await can stream over the list while replies are still being added.
     */
    final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * Holds every permission and adds each reply, as plain text, to messages.
     */
    final CommandSource admin = StandInProxy.source(true, messages::add);

    /**
     * StandInProxy.load puts the data folder at plugins/<id>, so this is where the plug-in reads
     * and saves its config.
     */
    Path config() {
        return plugins.resolve("quanotix-upnp/config.json");
    }

    /** Starts the proxy over this config.json, or over none when null. */
    void start(String json) throws Exception {
        // Only a given config is written; with null the plug-in finds no file, and the first test
        // checks that it then writes its defaults.
        if (json != null) {
            Files.createDirectories(config().getParent());
            Files.writeString(config(), json);
        }
        // 25577 is the server port that the tests below expect to be mapped as TCP.
        proxy = new StandInProxy(25577);
        proxy.load(QuanotixUpnpMod.class, plugins);
        // fire returns once the start handler has, so mappings may still be pending afterwards;
        // tests wait for them.
        proxy.fire(new ProxyInitializeEvent());
    }

    /** Starts with the default config and waits for its last mapping. */
    void startMapped() throws Exception {
        start(null);
        // UDP 19132 comes from the last rule of the default extraPorts, so it is the mapping that
        // is waited on.
        await(() -> UPnP.isMappedUDP(19132));
    }

    @AfterEach
    void shutdown() throws Exception {
        // It fires the event on the current proxy, so start must have run first.
        proxy.fire(new ProxyShutdownEvent());
    }

    String savedConfig() throws Exception {
        // Strips all whitespace so checks match however the plug-in indents the JSON; for example
        // "port": 24454 becomes "port":24454.
        return Files.readString(config()).replaceAll("\\s", "");
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds, then asserts once more so that a
        // timeout fails the test instead of passing quietly.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the line as the admin and waits for a message holding expected; returns all messages. */
    String run(String line, String expected) throws Exception {
        // Cleared first so earlier replies can neither end the wait nor show up in the result.
        messages.clear();
        // A refused line throws CommandSyntaxException here, before any waiting.
        proxy.dispatcher.execute(line, admin);
        // The reply may come later, so the wait ends on the first message that contains expected.
        await(() -> messages.stream().anyMatch(message -> message.contains(expected)));
        return String.join("\n", messages);
    }

    @Test
    void startWritesTheDefaultsAndMapsThePrimaryAndExtraPorts() throws Exception {
        startMapped();
        // The default extraPorts: UDP 24454, then BOTH 19132, in that order.
        assertTrue(savedConfig().contains("[{\"port\":24454,\"protocol\":\"UDP\"},{\"port\":19132,\"protocol\":\"BOTH\"}]"));
        // The server port is mapped on TCP only and 24454 on UDP only, while the BOTH rule maps
        // 19132 on both protocols.
        assertTrue(UPnP.isMappedTCP(25577) && UPnP.isMappedUDP(24454) && UPnP.isMappedTCP(19132));
        assertFalse(UPnP.isMappedUDP(25577) || UPnP.isMappedTCP(24454));
    }

    @Test
    void anExistingConfigIsWrittenBackWithMissingFieldsAndItsPortsMapped() throws Exception {
        // useServerPort false with customPort 26100 moves the primary mapping off 25577; the
        // expectations are TCP 26100 and TCP 26101 mapped, with UDP 26100 and 25577 not mapped.
        start("{\"useServerPort\": false, \"customPort\": 26100, \"extraPorts\": [{\"port\": 26100, \"protocol\": \"UDP\"},"
                + " {\"port\": 26101, \"protocol\": \"TCP\"}]}");
        // Waits on TCP 26101, from the last rule listed, before checking the rest.
        await(() -> UPnP.isMappedTCP(26101));
        assertTrue(UPnP.isMappedTCP(26100));
        assertFalse(UPnP.isMappedUDP(26100) || UPnP.isMappedTCP(25577));
        // retryIntervalMinutes was absent from the written file, so finding it at 30 shows that
        // defaults were merged in and saved back.
        assertTrue(savedConfig().contains("\"retryIntervalMinutes\":30"));
    }

    @Test
    void anUnreadableConfigIsReplacedByDefaultsAndADisabledOneMapsNothing() throws Exception {
        // Malformed JSON must not stop the start: the file is replaced by the defaults and the
        // default 19132 rule gets mapped.
        start("{not json");
        await(() -> UPnP.isMappedUDP(19132));
        assertTrue(savedConfig().contains("{\"port\":19132,\"protocol\":\"BOTH\"}"));
        // Closes the first proxy's mappings before a second proxy starts on the same ports.
        shutdown();
        start("{\"enabled\": false}");
        // With enabled set to false, status must still answer while the default ports stay
        // unmapped.
        run("upnp status", "Auto-Retry");
        assertFalse(UPnP.isMappedTCP(25577) || UPnP.isMappedUDP(24454));
    }

    @Test
    void statusTheBareCommandAndTheAliasReportTheMapping() throws Exception {
        startMapped();
        String status = run("upnp status", "Auto-Retry");
        // The report must show the router's external address with the server port, TCP yes and UDP
        // no, and the 30-minute default retry; the status text is passed along so that a failure
        // shows it.
        assertTrue(status.contains("External IP: " + UPnP.getExternalIP() + ":25577") && status.contains("TCP Mapped: Yes")
                && status.contains("UDP Mapped: No") && status.contains("Every 30 min"), status);
        // The bare root and the unpn alias must give the same report as upnp status.
        assertTrue(run("upnp", "Auto-Retry").contains("TCP Mapped: Yes"));
        assertTrue(run("unpn status", "Auto-Retry").contains("TCP Mapped: Yes"));
    }

    @Test
    void retryMapsThePortsNowOrReportsFailure() throws Exception {
        startMapped();
        // Closed directly through the library, so that retry has mappings to restore.
        UPnP.closePortTCP(25577);
        UPnP.closePortUDP(24454);
        run("upnp retry", "Mapped ports");
        assertTrue(UPnP.isMappedTCP(25577) && UPnP.isMappedUDP(24454));
        shutdown();
        // With openTcp false, retry is expected to report a failure for 25577 instead of mapping
        // it.
        start("{\"openTcp\": false}");
        run("upnp retry", "Failed to map port 25577");
    }

    @Test
    void reloadClosesTheMappingsAndAppliesTheNewConfig() throws Exception {
        startMapped();
        // Rewritten while the proxy runs, so reload must read it again: a 5-minute retry and no
        // extra ports.
        Files.writeString(config(), "{\"retryIntervalMinutes\": 5, \"extraPorts\": []}");
        run("upnp reload", "every 5 min");
        // Only the server port is mapped again; both of the old extra ports stay closed.
        await(() -> UPnP.isMappedTCP(25577));
        assertFalse(UPnP.isMappedUDP(24454) || UPnP.isMappedUDP(19132));
    }

    @Test
    void closeClosesEveryMapping() throws Exception {
        startMapped();
        run("upnp close", "Closed all UPnP port mappings");
        assertFalse(UPnP.isMappedTCP(25577) || UPnP.isMappedUDP(24454) || UPnP.isMappedTCP(19132));
        // A second close, with nothing mapped, must say so rather than fail.
        run("upnp close", "No active UPnP port mappings");
    }

    @Test
    void addSavesTheRuleMapsItAndSuggestsTheProtocols() throws Exception {
        startMapped();
        run("upnp add 26000 udp", "Mapped port 26000 (UDP).");
        assertTrue(UPnP.isMappedUDP(26000));
        assertFalse(UPnP.isMappedTCP(26000));
        assertTrue(savedConfig().contains("{\"port\":26000,\"protocol\":\"UDP\"}"));
        // The dispatcher keeps the provider's order, so the plug-in must supply BOTH, TCP, UDP in
        // this order.
        assertEquals(List.of("BOTH", "TCP", "UDP"), proxy.dispatcher.suggest("upnp add 26000 ", admin));
    }

    @Test
    void addRefusesAWrongProtocolAndAPortOutOfRange() throws Exception {
        startMapped();
        // foo passes the dispatcher as a word, so the plug-in itself must refuse it with a
        // message.
        run("upnp add 26001 foo", "Invalid protocol 'foo'");
        // 70000 falls outside the port argument's range, so parsing refuses the line, execute
        // throws and no command runs.
        assertThrows(CommandSyntaxException.class, () -> proxy.dispatcher.execute("upnp add 70000", admin));
        // Neither refused rule may reach the saved config.
        assertFalse(savedConfig().contains("26001") || savedConfig().contains("70000"));
    }

    @Test
    void removeDropsTheRuleAndClosesBothProtocols() throws Exception {
        startMapped();
        // 19132 was a BOTH rule, so remove must close it on TCP and on UDP and drop it from the
        // file.
        run("upnp remove 19132", "Removed and closed port 19132.");
        assertFalse(UPnP.isMappedTCP(19132) || UPnP.isMappedUDP(19132) || savedConfig().contains("19132"));
    }

    @Test
    void aSourceWithoutThePermissionGetsNothingRun() throws Exception {
        startMapped();
        // Without the permission the upnp node is skipped while matching, so the line is refused
        // as unknown.
        assertThrows(CommandSyntaxException.class, () -> proxy.dispatcher.execute("upnp close", StandInProxy.source(false, messages::add)));
        // No reply and the server port still mapped show that nothing ran.
        assertTrue(messages.isEmpty() && UPnP.isMappedTCP(25577));
    }

    @Test
    void shutdownClosesEveryMapping() throws Exception {
        startMapped();
        // The stop event alone must close every mapping, just as upnp close does.
        shutdown();
        assertFalse(UPnP.isMappedTCP(25577) || UPnP.isMappedUDP(24454) || UPnP.isMappedUDP(19132));
    }
}
