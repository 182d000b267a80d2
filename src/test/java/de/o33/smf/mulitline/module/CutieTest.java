/*
 * Tests Cutie through the stubbed ModuleRunner in two modes: running a shell command, and handing
 * an Asterisk application command to the PBX. Each test sets Cutie's public fields, calls execute
 * once, then checks its outputs and the lines in RecordingLog. In shell mode, starface.version and
 * executeAsRoot together decide which user runs the command.
 */
package de.o33.smf.mulitline.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vertico.starface.module.core.runtime.ModuleRunner;

import java.io.File;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Runs against the host that stubs/start-host prepares. */
class CutieTest {

    /**
     * Prints to both streams, prints the running user, and ends with code 3, so one run checks
     * output, error output, user and result code.
     */
    private static final String COMMAND = "echo hello; echo oops >&2; id -un; exit 3";
    private static final File SCRIPT_REPO = new File("/var/starface/module/modules/repo");

    private final RecordingLog log = new RecordingLog();

    @AfterEach
    void resetRelease() {
        // Without this, a version set by shell would remain for later tests, because the
        // StarfaceReleaseInfo stub reads the property on every call.
        System.clearProperty("starface.version");
    }

    /** An empty user is the one that runs the tests. */
    @ParameterizedTest
    @CsvSource({ "6.4.3, false, ", "6.4.3, true, root", "6.3.0, false, moduleuser", "6.3.0, true, root" })
    void runsAShellCommand(String version, boolean executeAsRoot, String user) throws Exception {
        Set<String> scripts = Set.of(SCRIPT_REPO.list());

        Cutie cutie = shell(version, executeAsRoot, 1024);

        // An empty last CSV column reaches here as null, which stands for the JVM's own user.
        assertEquals("hello\n" + (user == null ? System.getProperty("user.name") : user) + "\n", cutie.output);
        assertEquals("oops\n", cutie.errorOutput);
        assertEquals(3, cutie.resultCode);
        // Any file that Cutie puts into the script folder must be gone after the run.
        assertEquals(scripts, Set.of(SCRIPT_REPO.list()));
    }

    @Test
    void keepsTheLastBytesOfEachStream() throws Exception {
        // With 6.3.0 the output is "hello\nmoduleuser\n", so a 4-byte buffer keeps "ser\n"; the
        // error output "oops\n" keeps "ops\n".
        Cutie cutie = shell("6.3.0", false, 4);

        assertEquals("ser\n", cutie.output);
        assertEquals("ops\n", cutie.errorOutput);
    }

    @Test
    void handsAnApplicationAndItsParametersToThePbx() throws Exception {
        UUID channel = UUID.randomUUID();

        Cutie cutie = asteriskApplication("Dial(SIP/100|20)", channel);

        assertEquals(0, cutie.resultCode);
        // The stub logs its parameters with Arrays.toString, so "[SIP/100|20]" shows one parameter
        // that was not split at the bar.
        assertTrue(log.lines.contains("Asterisk application on channel " + channel + ": Dial [SIP/100|20]"));
    }

    @Test
    void refusesAnApplicationOutsideACall() throws Exception {
        // A null call leg id gives ModuleRunner no call.
        Cutie cutie = asteriskApplication("Playback(hello-world)", null);

        assertEquals(-10, cutie.resultCode);
        assertTrue(log.lines.get(0).startsWith("Execute: No active channel exists."));
    }

    @Test
    void refusesAnApplicationThatDoesNotParse() throws Exception {
        Cutie cutie = asteriskApplication("Playback(hello", UUID.randomUUID());

        assertEquals(-11, cutie.resultCode);
        // A single line means nothing reached the ModuleBusinessObject stub, which logs one line
        // per command.
        assertEquals(1, log.lines.size());
        assertTrue(log.lines.get(0).startsWith("Cannot parse this Asterisk Application Command: Playback(hello."));
    }

    private Cutie shell(String version, boolean executeAsRoot, int bufferSize) throws Exception {
        System.setProperty("starface.version", version);
        Cutie cutie = new Cutie();
        cutie.command = COMMAND;
        cutie.executeAsRoot = executeAsRoot;
        cutie.bufferSize = bufferSize;
        cutie.execute(new ModuleRunner(log, null));
        return cutie;
    }

    private Cutie asteriskApplication(String command, UUID callLegId) throws Exception {
        Cutie cutie = new Cutie();
        // This value switches Cutie from shell mode to application mode.
        cutie.executeAs = "Asterisk Application Command";
        cutie.command = command;
        cutie.execute(new ModuleRunner(log, callLegId));
        return cutie;
    }
}
