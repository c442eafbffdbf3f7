package com.callelor.voiceartisan.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * Sets up the Python interpreter that compiles the Python code of
 * VoiceArtisan projects.
 */
public final class VCPCHelper {

    /**
     * Used when no path is given; ProcessBuilder looks it up on the PATH.
     */
    private static final String DEFAULT_INTERPRETER = "python3";

    /** The interpreter set up for each source file extension. */
    private static final Map<String, String> interpreters =
        new HashMap<String, String>();

    private VCPCHelper() {
    }

    /**
     * @return the file name extensions of the Python sources of a project
     */
    public static String[] getExtensions() {
        return new String[] {"py"};
    }

    /**
     * Sets up the Python interpreter that compiles files with the given
     * extensions.
     * @param extensions the source file name extensions
     * @param interpreterPath the interpreter, or null for python3 on the PATH
     * @param monitor the progress monitor
     * @throws CoreException if the interpreter does not run
     */
    public static void setupInterpreters(String[] extensions,
            String interpreterPath, IProgressMonitor monitor)
        throws CoreException {
        String interpreter = interpreterPath != null ? interpreterPath
            : DEFAULT_INTERPRETER;
        monitor.beginTask("Setting up Python interpreter " + interpreter,
            IProgressMonitor.UNKNOWN);
        try {
            // Only checks that the interpreter starts and exits with 0.
            Process process = new ProcessBuilder(interpreter, "--version")
                .redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes());
            if (process.waitFor() != 0) {
                throw new CoreException(Status.error("Python interpreter "
                    + interpreter + " does not run: " + output.trim()));
            }
        } catch (IOException | InterruptedException e) {
            throw new CoreException(Status.error("Python interpreter "
                + interpreter + " does not run", e));
        } finally {
            monitor.done();
        }
        // Filled only after the check passes, so a failing interpreter leaves earlier setups in
        // place.
        for (String extension : extensions) {
            interpreters.put(extension, interpreter);
        }
    }

    /**
     * @param extension a source file name extension
     * @return the interpreter set up for it, or null where none is
     */
    public static String getInterpreter(String extension) {
        return interpreters.get(extension);
    }
}
