// Stand-in for the STARFACE module API: runs the script commandFile as root through sudo, with the
// outputs of Execute4.
package de.vertico.starface.module.core.runtime.functions.system;

import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

public class ExecuteAsRoot extends Execute4 {

    public String commandFile = "";

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        run(context, "sudo", "-n", "-u", "root", commandFile);
    }
}
