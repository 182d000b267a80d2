// Stand-in for the STARFACE module API: what the runtime hands a module function.
package de.vertico.starface.module.core.runtime;

import org.apache.commons.logging.Log;

public interface IRuntimeEnvironment {

    Log getLog();

    IComponentProvider provider();
}
