// Stand-in for the STARFACE module API: runs command with bash as the process's own user, and keeps
// the last bufferSize bytes of its output and error output, and its exit code.
package de.vertico.starface.module.core.runtime.functions.system;

import de.starface.core.component.concurrent.ExecutorComponent;
import de.vertico.commons.io.CircularByteArrayOutputStream;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;

public class Execute4 implements IBaseExecutable {

    public String command = "";
    public int bufferSize = 1024;

    public String output = "";
    public String errorOutput = "";
    public int resultCode = 0;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        run(context, "bash", "-c", command);
    }

    protected void run(IRuntimeEnvironment context, String... commandLine) throws Exception {
        Process process = new ProcessBuilder(commandLine).start();
        process.getOutputStream().close();
        CircularByteArrayOutputStream stdOut = new CircularByteArrayOutputStream(bufferSize);
        CircularByteArrayOutputStream errOut = new CircularByteArrayOutputStream(bufferSize);
        Future<Integer> errCopy = context.provider().fetch(ExecutorComponent.class).getExecutorService()
                .submit(() -> IOUtils.copy(process.getErrorStream(), errOut));
        IOUtils.copy(process.getInputStream(), stdOut);
        errCopy.get();
        resultCode = process.waitFor();
        output = new String(stdOut.toByteArray());
        errorOutput = new String(errOut.toByteArray());
    }
}
