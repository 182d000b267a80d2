// Stand-in for the STARFACE module API: the PBX's Asterisk is not rebuilt here, so stopping the
// background playback of the call is only logged.
package de.vertico.starface.module.core.runtime.functions.callHandling.audio;

import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;

public class StopBackgroundPlayback {

    public void execute(IAGIRuntimeEnvironment context) {
        context.getLog().info("Stop background playback on channel " + context.getModelCall().getCaller().getCallLegId());
    }
}
