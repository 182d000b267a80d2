/*
 * Removes a firewall opening for a port, protocol and client IP in two places: the persistent rule
 * store reached through the data source, and the live firewall reached through the runtime
 * context. execute validates the inputs first and returns without changing anything if the port or
 * the IP is rejected. When clientIp is "all" in any letter case, it then also sweeps every
 * remaining persistent rule for the port and protocol and closes the live port once more. log is
 * assigned at the start of execute, and isConfigValid reads it, so validation must run after that
 * assignment.
 */
package de.o33.smf.mulitline.module;

import de.o33.smf.mulitline.util.FirewallUtils;
import de.vertico.starface.StarfaceDataSource;
import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;

@Function(visibility = Visibility.Private)
public class CloseFirewall implements IBaseExecutable {

	@InputVar
	public int port = 0;
	/**
	 * The default "ALL" is compared with "all" case-insensitively to pick the all-client live call
	 * and the final sweep.
	 */
	@InputVar(type = VariableType.STRING)
	public String clientIp = "ALL";
	@InputVar(possibleValues = { "tcp", "udp" })
	public String protocol = "tcp";

	/**
	 * Assigned in execute and read by isConfigValid.
	 */
	private Log log;

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		log = context.getLog();
		DataSource dataSource = context.provider().fetch(StarfaceDataSource.class);

		if (!isConfigValid()) {
			return;
		}

		// close persistently first
		if (FirewallUtils.ruleExists(dataSource, port, clientIp, protocol)) {
			// Success is logged only when exactly one row is reported removed; any other count
			// passes without a log line.
			if (FirewallUtils.removeFirewallRule(dataSource, port, clientIp, protocol) == 1) {
				log.debug("Persistent firewall rule for " + clientIp + ":" + port + " " + protocol
						+ " removed successfully");
			}
		} else {
			log.debug("Persistent firewall rule for " + clientIp + ":" + port + " " + protocol
					+ " did not exist");
		}

		// close live firewall
		if (clientIp.equalsIgnoreCase("all")) {
			// The all-client overload takes no IP; a return of 0 is read as success.
			if (FirewallUtils.closeLiveFirewall(context, port, protocol) == 0) {
				log.debug(
						"Live firewall rule for " + clientIp + ":" + port + " " + protocol + " removed successfully");
			}
		} else {
			if (FirewallUtils.closeLiveFirewall(context, port, clientIp, protocol) == 0) {
				log.debug(
						"Live firewall rule for " + clientIp + ":" + port + " " + protocol + " removed successfully");
			}
		}


		// For a single IP the work ends here, because the sweep below matches on port and protocol
		// only and would also remove other clients' rules.
		if (!clientIp.equalsIgnoreCase("all")) {
			return;
		}
		// final check for any leftover persistent rules on this port
		if(FirewallUtils.removeFirewallRule(dataSource, port, protocol)>0)
			log.debug("Removed remaining persistent firewall rules for port "+port+" successfully");
		else
			log.debug("No remaining persistent firewall rules found");
		// final check for any leftover live rules on this port
		if((FirewallUtils.closeLiveFirewall(context, port, protocol))==0)
			log.debug("Removed remaining live firewall rules for port "+port+" successfully");
		
	}

	/**
	 * Both checks always run, so a call with a bad port and a bad IP logs two errors before
	 * returning false.
	 */
	private boolean isConfigValid() {
		boolean isValid = true;

		if (!FirewallUtils.isPortValid(port)) {
			log.error("Invalid port " + port + " selected");
			isValid = false;
		}

		if (!FirewallUtils.isIpValid(clientIp)) {
			log.error("Invalid IP " + clientIp + " selected");
			isValid = false;
		}

		return isValid;
	}
}
