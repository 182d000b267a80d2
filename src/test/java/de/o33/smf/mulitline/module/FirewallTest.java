/*
 * Checks OpenFirewall and CloseFirewall against two stores at once: the iptablesrule table in the
 * PBX database, read by rows, and the live iptables chain RH-Firewall-1-INPUT, read by liveRules.
 * All calls share one ModuleRunner outside a call, so the database they write to is the one rows
 * reads. Every test starts and ends with ports 4808 and 48080 closed for ALL on both protocols.
 * This keeps each test independent of rules that an earlier or failed test left behind.
 */
package de.o33.smf.mulitline.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vertico.starface.StarfaceDataSource;
import de.vertico.starface.module.core.runtime.ModuleRunner;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs against the host that stubs/start-host prepares, on ports that nothing else uses. */
class FirewallTest {

    private final RecordingLog log = new RecordingLog();
    private final ModuleRunner runtime = new ModuleRunner(log, null);

    @BeforeEach
    @AfterEach
    void closeTestPorts() throws Exception {
        // 4808 is a string prefix of 48080, so matchesWholePortsAndIps can prove that a port is
        // matched as a whole.
        for (int port : new int[] { 4808, 48080 }) {
            close(port, "ALL", "tcp");
            close(port, "ALL", "udp");
        }
    }

    @Test
    void opensForAllOnceAndForOneIp() throws Exception {
        open(48080, "192.0.2.10", "tcp");
        open(48080, "ALL", "tcp");
        // Lowercase "all" counts as the rule that already exists, so it adds neither a row nor a
        // live rule, only the log line checked below.
        open(48080, "all", "tcp");

        assertEquals(List.of("192.0.2.10 tcp", "ALL tcp"), rows(48080));
        assertEquals(List.of("192.0.2.10 tcp dpt:48080", "0.0.0.0/0 tcp dpt:48080"), liveRules(48080));
        assertTrue(log.lines.contains("Persistent firewall rule for all:48080 tcp already exists"));
    }

    @Test
    void closesTheRuleAndWhatIsLeftOnThePort() throws Exception {
        open(48080, "192.0.2.10", "tcp");
        open(48080, "192.0.2.20", "tcp");
        open(48080, "ALL", "udp");

        // Closing one IP's tcp rule leaves the other IP's tcp rule and the udp rule on the same
        // port.
        close(48080, "192.0.2.10", "tcp");
        assertEquals(List.of("192.0.2.20 tcp", "ALL udp"), rows(48080));
        assertEquals(List.of("192.0.2.20 tcp dpt:48080", "0.0.0.0/0 udp dpt:48080"), liveRules(48080));

        close(48080, "ALL", "tcp");
        assertEquals(List.of("ALL udp"), rows(48080));
        assertEquals(List.of("0.0.0.0/0 udp dpt:48080"), liveRules(48080));
    }

    @Test
    void refusesAnInvalidPortOrIp() throws Exception {
        open(48080, "ALL", "tcp");

        open(0, "ALL", "tcp");
        open(4808, "300.1.1.1", "tcp");
        close(48080, "300.1.1.1", "tcp");

        assertEquals(List.of(), rows(0));
        assertEquals(List.of(), rows(4808));
        assertEquals(List.of(), liveRules(4808));
        assertEquals(List.of("ALL tcp"), rows(48080));
        assertEquals(List.of("0.0.0.0/0 tcp dpt:48080"), liveRules(48080));
        assertTrue(log.lines.contains("Invalid IP 300.1.1.1 selected"));
    }

    @Test
    void matchesWholePortsAndIps() throws Exception {
        open(48080, "ALL", "tcp");
        open(4808, "ALL", "tcp");
        open(4808, "192.0.2.10", "udp");
        open(4808, "192.0.201.5", "udp");
        open(4808, "192.0.2.1", "udp");

        assertEquals(List.of("0.0.0.0/0 tcp dpt:4808", "192.0.2.10 udp dpt:4808", "192.0.201.5 udp dpt:4808",
                "192.0.2.1 udp dpt:4808"), liveRules(4808));

        // Closing port 4808 must leave the rule on 48080 alone.
        close(4808, "ALL", "tcp");
        assertEquals(List.of("0.0.0.0/0 tcp dpt:48080"), liveRules(48080));
    }

    private void open(int port, String clientIp, String protocol) throws Exception {
        OpenFirewall function = new OpenFirewall();
        function.port = port;
        function.clientIp = clientIp;
        function.protocol = protocol;
        function.execute(runtime);
    }

    private void close(int port, String clientIp, String protocol) throws Exception {
        CloseFirewall function = new CloseFirewall();
        function.port = port;
        function.clientIp = clientIp;
        function.protocol = protocol;
        function.execute(runtime);
    }

    /** The persistent rules of the port, as "clientip protocol". */
    private List<String> rows(int port) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection connection = runtime.fetch(StarfaceDataSource.class).getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT clientip, protocoltype FROM iptablesrule WHERE startportnumber = ?")) {
            statement.setInt(1, port);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    rows.add(rs.getString(1) + " " + rs.getString(2));
                }
            }
        }
        return rows;
    }

    /** The live rules of the port, as "source protocol dpt:port". */
    private static List<String> liveRules(int port) throws Exception {
        Process process = new ProcessBuilder("iptables", "-nL", "RH-Firewall-1-INPUT").start();
        return IOUtils.readLines(process.getInputStream(), StandardCharsets.UTF_8).stream()
                .map(line -> line.trim().split("\\s+"))
                .filter(fields -> fields[fields.length - 1].equals("dpt:" + port))
                .map(fields -> fields[3] + " " + fields[fields.length - 2] + " " + fields[fields.length - 1])
                .collect(Collectors.toList());
    }
}
