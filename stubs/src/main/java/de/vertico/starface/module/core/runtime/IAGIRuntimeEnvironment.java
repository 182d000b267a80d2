// Stand-in for the STARFACE module API: the runtime environment of a function that runs inside a call.
package de.vertico.starface.module.core.runtime;

import de.vertico.starface.module.core.model.Call;

public interface IAGIRuntimeEnvironment extends IRuntimeEnvironment {

    Call getModelCall();
}
