// Stand-in for the STARFACE host: the PBX's Asterisk is not rebuilt here. An application command
// is only logged with what it was given.
package de.starface.bo.callhandling.actions;

import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.logging.Log;

public class ModuleBusinessObject {

    private final Log log;

    public ModuleBusinessObject(Log log) {
        this.log = log;
    }

    public void executeAsteriskApplicationCommand(UUID channelId, String application, String[] parameters) {
        log.info("Asterisk application on channel " + channelId + ": " + application + " " + Arrays.toString(parameters));
    }
}
