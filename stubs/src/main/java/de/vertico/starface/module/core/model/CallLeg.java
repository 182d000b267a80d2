// Stand-in for the STARFACE call model: one leg of a call.
package de.vertico.starface.module.core.model;

import java.util.UUID;

public class CallLeg {

    private final UUID callLegId;

    public CallLeg(UUID callLegId) {
        this.callLegId = callLegId;
    }

    public UUID getCallLegId() {
        return callLegId;
    }
}
