/*
 * Keeps firewall rules in two places: rows in the iptablesrule table, always written and matched
 * with chain id 1 and target ACCEPT, and the running iptables chain RH-Firewall-1-INPUT, changed
 * by shell commands that Cutie runs as root. Nothing here links the two, so each database call and
 * each live call stands alone. Every method opens and closes its own connection or command and
 * shares no state. The two validators check a port and a source address.
 */
package de.o33.smf.mulitline.util;

import de.o33.smf.mulitline.module.Cutie;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Pattern;

import javax.sql.DataSource;

public class FirewallUtils {

    private static final Pattern IP_PATTERN = Pattern.compile("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])(\\/(\\d|[1-2]\\d|3[0-2]))?$");
    /**
     * Unlike the delete queries, this does not check endportnumber, so it also finds rows whose
     * end port is not 0.
     */
    private static final String SELECT_RULE_EXISTS= "SELECT EXISTS(\n" +
            "        SELECT 1\n" +
            "        FROM iptablesrule\n" +
            "        WHERE iptableschainid = 1\n" +
            "          AND startportnumber = ?\n" +
            "          AND target = 'ACCEPT'\n" +
            "          AND clientip = ?\n" +
            "          AND protocoltype = ?" +
            ");";


    public static boolean ruleExists(DataSource dataSource, int port, String clientIp, String protocol) throws SQLException {
        try (final Connection connection = dataSource.getConnection();
             final PreparedStatement statement = connection.prepareStatement(SELECT_RULE_EXISTS);
        ) {
            statement.setInt(1, port);
            // The IP is uppercased to match what insertFirewallRule stores, so "all" is written
            // and looked up as "ALL". A null clientIp throws NullPointerException.
            statement.setString(2, clientIp.toUpperCase());
            statement.setString(3, protocol);
            try(final ResultSet rs = statement.executeQuery()) {
                // rs.next() guards an empty result, which gives false instead of failing.
                return rs.next() && rs.getBoolean(1);
            }
        }
    }

    public static boolean isPortValid(int port) {
        // Valid ports are 1 to 65535, so 0 and negatives are rejected.
        if (port > 0 && port <= 65535) {
            return true;
        }
        return false;
    }

    public static boolean isIpValid(String ip){
        // "all" in any case is accepted as the wildcard source before the pattern is tried. A null
        // ip throws NullPointerException.
        if (ip.equalsIgnoreCase("all")){
            return true;
        }
        return IP_PATTERN.matcher(ip).matches();

    }

    /**
     * No duplicate check is made here, and ruleExists is the separate check. The row count from
     * executeUpdate is returned. endportnumber is written as 0, which both delete queries also
     * require.
     */
    public static int insertFirewallRule(DataSource dataSource, int port, String ip, String protocol) throws SQLException {
        try (final Connection connection = dataSource.getConnection();
             final PreparedStatement updateStmt = connection.prepareStatement("INSERT INTO iptablesrule (\n" +
                     "   iptableschainid, \n" +
                     "   startportnumber,   endportnumber, \n" +
                     "   target, \n" +
                     "   clientip, \n" +
                     "   protocoltype\n" +
                     ") VALUES (1, ?, 0, 'ACCEPT', ?, ?)");
        ) {
            updateStmt.setInt(1, port);
            updateStmt.setString(2, ip.toUpperCase());
            updateStmt.setString(3, protocol);
            return updateStmt.executeUpdate();
        }

    }

    /**
     * Returns the number of rows deleted, which is 0 when nothing matched.
     */
    public static int removeFirewallRule(DataSource dataSource, int port, String ip, String protocol) throws SQLException {
        try (final Connection connection = dataSource.getConnection();
             final PreparedStatement updateStmt = connection.prepareStatement("DELETE FROM iptablesrule\n" +
                     "WHERE iptableschainid = 1\n" +
                     "  AND startportnumber = ?\n" +
                     "  AND endportnumber = 0\n" +
                     "  AND target = 'ACCEPT'\n" +
                     "  AND clientip = ?\n" +
                     "  AND protocoltype = ?");
        ) {
            updateStmt.setInt(1, port);
            updateStmt.setString(2, ip.toUpperCase());
            updateStmt.setString(3, protocol);
            return updateStmt.executeUpdate();
        }
    }

    /**
     * With no client IP in the filter, this removes matching rows for every source address on that
     * port and protocol.
     */
    public static int removeFirewallRule(DataSource dataSource, int port, String protocol) throws SQLException {
        try (final Connection connection = dataSource.getConnection();
             final PreparedStatement updateStmt = connection.prepareStatement("DELETE FROM iptablesrule\n" +
                     "WHERE iptableschainid = 1\n" +
                     "  AND startportnumber = ?\n" +
                     "  AND endportnumber = 0\n" +
                     "  AND target = 'ACCEPT'\n" +
                     "  AND protocoltype = ?");
        ) {
            updateStmt.setInt(1, port);
            updateStmt.setString(2, protocol);
            return updateStmt.executeUpdate();
        }
    }

    // Appends the rule only if no rule for this protocol and port open to all sources is listed yet
    public static int openLiveFirewall(final IRuntimeEnvironment context, int port, String protocol) throws Exception {
        final Cutie iptablesExecution = new Cutie();
        iptablesExecution.executeAsRoot = true;
        iptablesExecution.command = String.format("iptables -nL RH-Firewall-1-INPUT | grep -w %s | awk '{ print $4 }' | grep -Fx 0.0.0.0/0 " +
                "|| iptables -A RH-Firewall-1-INPUT -m state --state NEW -p %s --dport %d -j ACCEPT",
                shellQuote(protocol + " dpt:" + port), shellQuote(protocol), port);
        iptablesExecution.execute(context);
        return iptablesExecution.resultCode;
    }

    // Appends the rule only if no rule for this protocol, port and source is listed yet
    public static int openLiveFirewall(final IRuntimeEnvironment context, int port, String ip, String protocol) throws Exception {
        final Cutie iptablesExecution = new Cutie();
        iptablesExecution.executeAsRoot = true;
        iptablesExecution.command = String
                .format("iptables -nL RH-Firewall-1-INPUT | grep -w %s | awk '{ print $4 }' | grep -Fw %s "
                        + "|| iptables -A RH-Firewall-1-INPUT -m state --state NEW -p %s -s %s --dport %d -j ACCEPT",
                        shellQuote(protocol + " dpt:" + port), shellQuote(ip), shellQuote(protocol), shellQuote(ip), port);
        iptablesExecution.execute(context);
        return iptablesExecution.resultCode;
    }

    // Deletes all matching rules by line number, highest first so the remaining numbers stay valid
    public static int closeLiveFirewall(final IRuntimeEnvironment context, int port, String protocol) throws Exception {

        final Cutie cutie = new Cutie();
        cutie.executeAsRoot = true;
        cutie.command = String.format("for NUMBER in $(iptables --line-numbers -nL RH-Firewall-1-INPUT | grep -w %s | awk '{ print $1 }' | tac);" +
                "    do iptables -D RH-Firewall-1-INPUT $NUMBER; done" , shellQuote(protocol + " dpt:" + port));
        cutie.execute(context);
        return cutie.resultCode;
    }

    public static int closeLiveFirewall(final IRuntimeEnvironment context, int port, String ip, String protocol) throws Exception {

        final Cutie cutie = new Cutie();
        cutie.executeAsRoot = true;
        // Deleting by full rule spec removes one matching rule per call. If none exists, iptables
        // fails and the non-zero code is returned.
        cutie.command = String.format("iptables -D RH-Firewall-1-INPUT -s %s -p %s -m state --state NEW -m %s --dport %d -j ACCEPT",
                shellQuote(ip), shellQuote(protocol), shellQuote(protocol), port);
        cutie.execute(context);
        return cutie.resultCode;
    }

    private static String shellQuote(String value) {
        // Each embedded quote becomes '\'' (close, escaped quote, reopen), so a'b becomes
        // 'a'\''b'. A null value becomes 'null' through String.valueOf.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

}
