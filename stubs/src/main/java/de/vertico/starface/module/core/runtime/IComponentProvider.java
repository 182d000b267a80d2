// Stand-in for the STARFACE module API: hands out the PBX's components by their class.
package de.vertico.starface.module.core.runtime;

public interface IComponentProvider {

    <T> T fetch(Class<T> type);
}
