// Stand-in for the STARFACE module API: a module function that the runtime executes.
package de.vertico.starface.module.core.runtime;

public interface IBaseExecutable {

    void execute(IRuntimeEnvironment context) throws Exception;
}
