/*
 * Runs a user-supplied command in one of three ways and exposes stdout, stderr and the exit code
 * as output variables. execute dispatches on executeAs: Asterisk application mode runs the command
 * on the active call's channel. Otherwise, on platform version 6.4.3 or newer it delegates to the
 * platform's Execute4 or ExecuteAsRoot functions, and on older versions it starts bash through
 * sudo itself. The Asterisk CLI choice has no branch of its own and goes down the shell path.
 * context is stored at the start of execute and read by every helper, so the helpers only work
 * when called from it.
 */
package de.o33.smf.mulitline.module;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.core.component.concurrent.ExecutorComponent;
import de.vertico.commons.io.CircularByteArrayOutputStream;
import de.vertico.starface.StarfaceReleaseInfo;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;
import de.vertico.starface.module.core.runtime.functions.callHandling.audio.StopBackgroundPlayback;
import de.vertico.starface.module.core.runtime.functions.system.Execute4;
import de.vertico.starface.module.core.runtime.functions.system.ExecuteAsRoot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

@Function(visibility = Visibility.Private)
public class Cutie implements IBaseExecutable {
	private static final String EXECUTE_USER = "moduleuser";
	private static final int DEFAULT_BUFFER_SIZE = 1024;
	private static final String SHELL_COMMAND = "Shell Command";
	private static final String ASTERISK_APPLICATION_COMMAND = "Asterisk Application Command";
	private static final String ASTERISK_CLI_COMMAND = "Asterisk CLI Command";
	@InputVar(possibleValues = { SHELL_COMMAND, ASTERISK_APPLICATION_COMMAND, ASTERISK_CLI_COMMAND })
	public String executeAs = SHELL_COMMAND;
	@InputVar
	public String command = "";
	@InputVar
	public boolean executeAsRoot = false;
	/**
	 * In the older shell path a value of 0 or less skips reading the streams, so only resultCode
	 * is set; otherwise it sizes the buffer for each stream. The newer path passes it on
	 * unchanged.
	 */
	@InputVar
	public int bufferSize = DEFAULT_BUFFER_SIZE;

	@OutputVar
	public String output = "";
	@OutputVar
	public String errorOutput = "";
	/**
	 * Holds the process exit code, -10 when no channel is available, or -11 when an application
	 * command cannot be parsed.
	 */
	@OutputVar
	public int resultCode = 0;

	private IRuntimeEnvironment context = null;

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		this.context = context;
		// Only the older shell path logs the elapsed time; the other branches return before that.
		final long startTime = System.currentTimeMillis();
		// ===Asterisk Application Command compatibility===
		if (this.executeAs.equalsIgnoreCase(ASTERISK_APPLICATION_COMMAND)) {
			executeAsteriskApplicationCommand();
			return;
		}

		if (isHardenedStarface()) {
			executeShellCommand();
			return;
		}

		context.getLog().debug("Executing " + executeAs + ": " + command);
		executeUnsecureShellCommand();
		context.getLog().debug("Execution took " + (System.currentTimeMillis() - startTime) + " ms");

	}

	/**
	 * checks if the Starface version is hardened (6.4.3 or newer)
	 * 
	 * @return true if the version is 6.4.3 or newer
	 */
	private boolean isHardenedStarface() {
		// The version is split on literal dots, because split takes a regex and a bare "." would
		// match every character. "6.4.3" gives [6, 4, 3]. Every part must parse as an integer, and
		// a 6.4 version needs a third part for the last check.
		String[] versionStrings = StarfaceReleaseInfo.getVersion().split(Pattern.quote("."));
		List<Integer> versionParts = new ArrayList<>(4);
		for (String versionString : versionStrings) {
			versionParts.add(Integer.parseInt(versionString));
		}

		// Traces: 5.9.9 fails here, 6.3.1 fails on the minor check, 6.4.2 fails on the patch
		// check, while 6.4.3, 6.5.0 and 7.0.0 all reach true.
		if (versionParts.get(0) < 6) {
			return false;
		}
		if (versionParts.get(0) == 6 && versionParts.get(1) < 4) {
			return false;
		}
		if (versionParts.get(0) == 6 && versionParts.get(1) == 4 && versionParts.get(2) < 3) {
			return false;
		}

		return true;
	}

	/**
	 * hardened starface functions for executing commands
	 * 
	 * @throws Exception
	 */
	private void executeShellCommand() throws Exception {
		if (executeAsRoot) {
			// The root path writes the command into a bash script with a random UUID name, so
			// separate runs never share a file. It marks the script executable, passes its path to
			// ExecuteAsRoot, copies the results and deletes the script afterwards.
			String scriptFile = "/var/starface/module/modules/repo/" + UUID.randomUUID() + ".sh";
			PrintWriter writer = new PrintWriter(scriptFile, "UTF-8");
			writer.println("#!/bin/bash");
			writer.println(command);
			writer.flush();
			writer.close();
			File script = new File(scriptFile);
			script.setExecutable(true);

			ExecuteAsRoot exe = new ExecuteAsRoot();
			exe.commandFile = scriptFile;
			exe.bufferSize = bufferSize;
			exe.execute(context);
			output = exe.output;
			errorOutput = exe.errorOutput;
			resultCode = exe.resultCode;

			Files.delete(Paths.get(scriptFile));
		} else {
			// The non-root path hands the command string directly to Execute4 and copies its three
			// results.
			Execute4 exe = new Execute4();
			exe.command = command;
			exe.bufferSize = bufferSize;
			exe.execute(context);
			output = exe.output;
			errorOutput = exe.errorOutput;
			resultCode = exe.resultCode;
		}
	}

	/**
	 * function for executing commands like in the Execute block (only
	 * executeAsRoot adjusted)
	 * 
	 * @throws Exception
	 */
	private void executeUnsecureShellCommand() throws Exception {
		Process proc;
		// The command is fed to bash -s on stdin, and stdin is closed so bash reaches end of input
		// and exits. The non-root branch first runs useradd and waits for it to finish; its exit
		// status is not checked, so an existing user does not stop the run.
		if (executeAsRoot) {
			proc = Runtime.getRuntime().exec("sudo -u root  bash -s");
			proc.getOutputStream().write(command.getBytes());
			proc.getOutputStream().close();
		} else {
			// ensure the execution user exists
			Runtime.getRuntime().exec("useradd " + EXECUTE_USER).waitFor();

			// execute command as execution user
			proc = Runtime.getRuntime().exec("sudo -u " + EXECUTE_USER + " bash -s");
			proc.getOutputStream().write(command.getBytes());
			proc.getOutputStream().close();
		}

		// Both streams are drained on the platform executor while the process runs, with the latch
		// counting one per stream. After waitFor, the code waits up to 10 seconds for the copiers
		// and uses whatever has been copied by then. The bytes are decoded with the default
		// charset.
		if (bufferSize > 0) {
			ScheduledExecutorService executor = context.provider().fetch(ExecutorComponent.class)
					.getExecutorService();
			CountDownLatch countdown = new CountDownLatch(2);
			CircularByteArrayOutputStream errOut = new CircularByteArrayOutputStream(bufferSize);
			copyStream(executor, proc.getErrorStream(), errOut, countdown);
			CircularByteArrayOutputStream stdOut = new CircularByteArrayOutputStream(bufferSize);
			copyStream(executor, proc.getInputStream(), stdOut, countdown);
			resultCode = proc.waitFor();
			countdown.await(10, TimeUnit.SECONDS);
			output = new String(stdOut.toByteArray());
			errorOutput = new String(errOut.toByteArray());
		} else {
			resultCode = proc.waitFor();
		}
	}

	/**
	 * Submits one copy task. An IOException ends the copy quietly, and the finally block counts
	 * the latch down on every outcome so the waiting thread is released when both tasks end.
	 */
	private void copyStream(ScheduledExecutorService executor, final InputStream in, final OutputStream out,
			final CountDownLatch countdown) {
		executor.execute(() -> {
			try {
				IOUtils.copy(in, out);
			} catch (IOException e) {
				// nop
			} finally {
				countdown.countDown();
			}
		});
	}

	/**
	 * function for executing asterisk application commands on the active channel
	 * 
	 * @throws Exception
	 * 
	 */
	private void executeAsteriskApplicationCommand() throws Exception {
		// The channel comes from the AGI call's caller leg. Any failure, such as a context that is
		// not an AGI environment, leaves it null and leads to -10.
		UUID channelId = null;
		try {
			channelId = IAGIRuntimeEnvironment.class.cast(context).getModelCall().getCaller().getCallLegId();
		} catch (Exception e) {
			// nop
		}
		// Exit function if no channel is available
		if (channelId == null) {
			context.getLog()
					.error("Execute: No active channel exists. Execute as " + executeAs + " cannot operate without an active channel.");
			resultCode = -10;
			return;
		}

		// Split application and parameters from "command"
		String asteriskCommand = StringUtils.substringBefore(command, "(");
		String asteriskParameters = null;
		boolean isSuccessfullyParsed = false;
		if (StringUtils.isNotBlank(asteriskCommand)) {
			// check if command does not equal asterisk command (which means
			// syntax is correct yet no parameters were defined)
			if (!asteriskCommand.equals(command)) {
				if (command.startsWith(asteriskCommand + "(") && command.endsWith(")")) {
					asteriskParameters = StringUtils
							.substringBeforeLast(StringUtils.substringAfter(command, "("), ")");
					isSuccessfullyParsed = true;
				}
			} else {
				isSuccessfullyParsed = true;
			}
		}
		// Exit function if syntax for Asterisk applications not correct
		if (!isSuccessfullyParsed) {
			context.getLog().error(
					"Cannot parse this Asterisk Application Command: " + command
							+ ". Please check the syntax to ensure that it is correct; AppCommand(param1|param2()|...)");
			resultCode = -11;
			return;
		}
		// Stop any existing playbacks, if required
		new StopBackgroundPlayback().execute((IAGIRuntimeEnvironment) context);

		// The whole parameter string, "|" separators included and possibly null, goes as a single
		// array element; background playback was stopped just before.
		context.provider().fetch(ModuleBusinessObject.class)
				.executeAsteriskApplicationCommand(channelId, asteriskCommand, new String[] { asteriskParameters });
	}
}
