// Stand-in for the STARFACE module API: marks a field that the runtime reads after execute.
package de.vertico.starface.module.core.runtime.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface OutputVar {
}
