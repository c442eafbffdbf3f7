package com.callelor.voiceartisan.tools;

import com.callelor.voiceartisan.deploy.VoiceApplicationArchive;
import com.callelor.voiceartisan.licensing.VoiceArtisanLicense;
import com.callelor.voiceartisan.preferences.CodeProtectionLevel;
import com.callelor.voiceartisan.util.VCPCHelper;

import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * Equinox headless application that exports the first project given by -project as a VAD archive.
 * Any failure ends with exit code -1.
 */
public class HeadlessVadExport implements IApplication {

    private static final String DEFAULT_EXPORT_DIR = "export";
    private static final String VAD_EXTENSION = ".vad";

    /**
     * Holds all the projects referenced by the application.
     */
    private ArrayList<IProject> allProjects = new ArrayList<IProject>();
    private Properties properties = null;
    private String exportTarget;
    private CodeProtectionLevel codeProtectionLevel;

    // Parameters
    private static final String ARG_PROJECT = "-project";
    private static final String ARG_VAD = "-vad";
    private static final String ARG_ENCRYPTED = "-encrypted";
    private static final String ARG_PROPERTIES = "-properties";

    /**
     * 86,400,000 ms. The product still fits in an int, so it does not overflow before it is
     * widened to long.
     */
    private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * Returns the first project in the project list, which is expected to be
     * the only executable project.
     * @return IProject of executable project
     * @throws Exception if no projects exist
     */
    private IProject getMainApp() throws Exception {
        // Precondition for every caller: at least one project has been opened through -project.
        if (allProjects.size() < 1) {
            throw new Exception("Main project is not defined");
        }
        return allProjects.get(0);
    }

    /**
     * Gets VAD export target.
     *
     * @return A String representing the vad export path.
     * @throws Exception if target cannot be determined
     */
    private String getExportTarget() throws Exception {
        String exportPath = null;
        
        // Computed once and cached, and only when -vad was not given. A project at /ws/MyProject
        // named MyProject gives /ws/MyProject/export/MyProject.vad.
        if (exportTarget == null) {
            String exportRoot = getMainApp().getLocation().toOSString();
            if (exportRoot != null) {
                 exportPath = exportRoot
                    + File.separator
                    + DEFAULT_EXPORT_DIR + File.separator
                    + getMainApp().getName() + VAD_EXTENSION;
            }
            exportTarget = exportPath;
        }
        return exportTarget;
    }

    /**
     * Sets VAD export target.
     *
     * @param exportTarget
     *            A String representing the vad export path.
     */
    private void setExportTarget(String exportTarget) {
        this.exportTarget = exportTarget;
    }

    /**
     * Gets code protection level for export.
     *
     * @return CodeProtectionLevel the code protection level for export.
     */
    private CodeProtectionLevel getCodeProtectionLevel() {
        // With no -encrypted flag the export defaults to Unprotected.
        if (codeProtectionLevel == null) {
            codeProtectionLevel = CodeProtectionLevel.Unprotected;
        }

        return codeProtectionLevel;
    }

    /**
     * Sets code protection level for export.
     *
     * @param codeProtectionLevel
     *            the code protection level for export.
     */
    private void setCodeProtectionLevel(CodeProtectionLevel codeProtectionLevel) {
        this.codeProtectionLevel = codeProtectionLevel;
    }

    /**
     * This is where the headless application starts.
     * @param context the IApplicationContext
     * @return EXIT_OK if successful, -1 if not
     * @throws Exception if something failed
     */
    public Object start(IApplicationContext context)
        throws Exception {

        try {
            // Any exception from run becomes exit code -1. run has already printed the message,
            // except in the case noted there.
            run(context.getArguments().get(IApplicationContext.APPLICATION_ARGS));
        } catch (Exception e) {
            return -1;
        }
        return IApplication.EXIT_OK;

    }

    /**
     * Currently does nothing.
     */
    public void stop() {
    }

    /**
     * Actual entrance point.
     * @param args String params from the command line
     * @return Object of null
     * @throws Exception if anything goes wrong
     */
    private Object run(Object args) throws Exception {

        try {
            // Only CoreException is ignored here. Any other exception escapes before the handler
            // below, so start returns -1 without printing a message.
            VCPCHelper.setupInterpreters(VCPCHelper.getExtensions(), null,
                    new NullProgressMonitor());
        } catch (CoreException e1) {
            // Interpreter setup failures are ignored.
        }

        try {
            // False only after help has been printed. Nothing is exported and start returns
            // EXIT_OK.
            if (parseArgs(args)) {
                // Check license.
                validateLicense();

                // Make sure at least one project was supplied.
                if (allProjects.size() < 1) {
                    // Reached when arguments are present but none of them is -project.
                    throw new Exception("No projects were supplied");
                }

                // Check the executable project for errors
                validateProject();

                // create the vad
                exportVad();
            }
            return null;

        } catch (Exception e) {
            System.err.println("HeadlessBuild Failed:  " + e.getMessage());
            e.printStackTrace();
            // We are going to throw an exception if we have
            // an exception already. This is so the main try/catch
            // from the Application.start() method can get it, thus
            // returning -1 for an exit code.
            throw new Exception(e);
        }
    }

    private boolean parseArgs(Object args) throws Exception {

        // The loop does not skip the value after a flag, so each value is also tested as a flag.
        // Values that match no flag are ignored.
        String[] cmdArgs = (String[]) args;
        if (cmdArgs.length == 0) {
            throw new Exception("Missing required parameter [" + ARG_PROJECT
                    + "]");
        }

        for (int i = 0; i < cmdArgs.length; i++) {
            // Arguments before -help have already been handled, and any projects named there are
            // opened, before help ends parsing.
            if (cmdArgs[i].equalsIgnoreCase("-help")
                    || cmdArgs[i].equalsIgnoreCase("-h")) {
                printHelp();
                return false;
            } else if (cmdArgs[i].equalsIgnoreCase(ARG_PROJECT)) {
                if (cmdArgs.length > i + 1) {
                    // A path cannot contain ';'. String.split drops trailing empty entries.
                    String[] projectPaths = cmdArgs[i + 1].split(";");
                    // The order of the projects in the arg
                    // are significant so we have to keep them
                    // in that order. Thus we add them in reverse order.
                    for (int j = projectPaths.length - 1; j >= 0; j--) {
                        // Inserting at index 0 while walking the paths backwards keeps the given
                        // order. For "A;B;C", C, then B, then A is inserted at the front, giving
                        // [A, B, C]. A later -project argument puts its projects in front of
                        // earlier ones, so its first path becomes the main app.
                        this.allProjects.add(0, openProject(projectPaths[j]));
                    }
                } else {
                    throw new Exception(ARG_PROJECT + " parameter value missing");
                }
            } else if (cmdArgs[i].equalsIgnoreCase(ARG_VAD)) {
                if (cmdArgs.length > i + 1) {
                    // If -vad is repeated, the last value wins.
                    setExportTarget(cmdArgs[i + 1]);
                } else {
                    throw new Exception(ARG_VAD + " parameter value missing");
                }
            } else if (cmdArgs[i].equalsIgnoreCase(ARG_ENCRYPTED)) {
                setCodeProtectionLevel(CodeProtectionLevel.Encrypted);
            } else if (cmdArgs[i].equalsIgnoreCase(ARG_PROPERTIES)) {
                System.out.println(ARG_PROPERTIES + " parameter has not been"
                        + " implemented yet.");
            }
        }
        return true;
    }

    /**
     * Verifies that a valid VoiceArtisan license exists.
     * @throws Exception if license doesn't exist
     */
    private void validateLicense() throws Exception {
        VoiceArtisanLicense theLicense = null;

        try {
            theLicense = VoiceArtisanLicense.loadLicense();
        }
        catch (CoreException e) {
            throw new Exception("Could not load VoiceArtisan License");
        }

        if (theLicense != null) {
            if (theLicense.getExpirationDate() != null) {
                Date currentExpirationDate = theLicense.getExpirationDate();
                Date currentDate = new Date();
                Calendar expirationWarningDate = Calendar.getInstance();

                expirationWarningDate.setTime(currentExpirationDate);
                //Subtracting 30 days from current expiration date.
                expirationWarningDate.add(Calendar.DAY_OF_YEAR, -30);

                // The comparison is strict, so a license is still valid at the exact millisecond
                // it expires.
                if (currentExpirationDate.getTime() < currentDate.getTime()) {
                    throw new Exception("VoiceArtisan License has expired");
                }
                else if (expirationWarningDate.getTime().getTime()
                        < currentDate.getTime()) {
                    // Integer division drops the partial day and the +1 rounds it up. 10.5 days
                    // left gives 10 + 1 = 11, and exactly 10 days left also gives 11.
                    long differenceInDays =
                        (currentExpirationDate.getTime() - currentDate.getTime())
                        / MILLISECS_PER_DAY + 1;
                    System.out.println(MessageFormat.format(
                            "VoiceArtisan License will expire in {0} days",
                            differenceInDays).toString());
                }
            }

            System.out.println("License check passed");
        }
        else {
            throw new Exception("VoiceArtisan License does not exist");
        }
    }

    /**
     * Opens a specified project.
     * @param projPath the path to the project
     * @return the IProject
     * @throws Exception if this fails
     */
    private IProject openProject(String projPath) throws Exception {

        // The workspace name comes from the project's .project file, not from the directory name.
        // Two paths whose .project files share a name resolve to the same workspace project, and
        // it is listed twice.
        IProjectDescription projDesc =
            ResourcesPlugin.getWorkspace().loadProjectDescription(
                new Path(projPath + "/.project"));

        System.out.println("Opening project:  " + projDesc.getName());
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(
            projDesc.getName());

        // If a project of that name already exists, the description loaded from this path is not
        // applied.
        if (!project.exists()) {
            project.create(projDesc, new NullProgressMonitor());
        }

        project.open(null);
        return project;
    }


    /**
     * Checks the executable project and its referenced projects for errors.
     * @throws Exception if any of them has errors
     */
    private void validateProject() throws Exception {
        // Only the main app and the projects reachable through its references are checked. Other
        // -project entries that it does not reference are not checked.
        if (projectHasErrors(getMainApp())) {
            throw new Exception("Project " + getMainApp().getName()
                + " has errors - cannot create vad");
        }
    }

    /**
     * Actually exports the VAD.
     * @throws Exception if something goes wrong
     */
    private void exportVad() throws Exception {
        File exportPath = new File(getExportTarget());
        // The file name is stripped from the absolute path and the trailing separator is kept:
        // "/work/out/app.vad" gives "/work/out/".
        String exportDir = exportPath.getAbsolutePath().substring(0,
                exportPath.getAbsolutePath().length()
                - exportPath.getName().length());

        // Creates the directory and its parents when needed. This fails if a plain file already
        // exists at that path.
        if (!ensureTargetIsValid(new File(exportDir))) {
            throw new Exception(
                    "Failed validating export target file: " + exportDir);
        }

        VoiceApplicationArchive archive =
            new VoiceApplicationArchive(getMainApp(), getExportTarget(),
                    getCodeProtectionLevel());
        archive.create();

        System.out.println(getMainApp().getName() + " exported to:  "
            + getExportTarget());
    }

    private void closeProjects() throws Exception {
        // Refreshing first brings the workspace in line with the disk before the projects are
        // removed.
        ResourcesPlugin.getWorkspace().getRoot().refreshLocal(
            IResource.DEPTH_INFINITE, new NullProgressMonitor());

        for (IProject thisProject : this.allProjects) {
            thisProject.delete(true, new NullProgressMonitor());
        }

        ResourcesPlugin.getWorkspace().getRoot().delete(
                IResource.NEVER_DELETE_PROJECT_CONTENT,
                new NullProgressMonitor());
    }

    private void printHelp() {
        System.out.println();
        System.out.println("com.callelor.voiceartisan..HeadlessBuild Help");
        System.out.println("Required:");
        System.out.println("  " + ARG_PROJECT + " <semicolon separated list"
                + " of directory paths to VoiceArtisan");
        System.out.println("       projects that are required in order to"
                + " create the vad>");
        System.out.println("       The first project in the list is the project"
                + " to be exported");
        System.out.println("     ex: C:\\MyProject;C:\\MyLibrary"
                + ";C:\\MyOtherLibrary");
        System.out.println();
        System.out.println("Optional:");
        System.out.println("  " + ARG_VAD  +" <vad file name to generate>");
        System.out.println("       If not supplied, a vad will be generated in"
                + " the \\export folder of the");
        System.out.println("       1st project and the name of the vad file"
                + " will be the name of the");
        System.out.println("       project with a .vad extension");
        System.out.println("  " + ARG_ENCRYPTED);
        System.out.println("       When present, instructs the exporter to "
                + "compile and encrypt the ");
        System.out.println("       python code");
        System.out.println("       When not provided, the exported python code is only compiled");
        System.out.println("-help");
        System.out.println();
    }

    private void readPropertiesFile(String propFileName) throws Exception {
        properties = new Properties();
        properties.load(new FileInputStream(propFileName));
        // Properties.getProperty returns null for a missing key, so "null" is printed.
        System.out.println("export.target = "
                + properties.getProperty("export.target"));
        System.out.println("code.protection.level = "
                + properties.getProperty("code.protection.level"));

    }

    /**
     * Returns whether the project or any project it references has problem
     * markers of error severity.
     * @param project
     *            the project to check
     * @return boolean <br>
     *         true = errors were found <br>
     *         false = no errors were found
     * @throws CoreException
     *             on exception
     */
    public boolean projectHasErrors(final IProject project)
        throws CoreException {
        return projectHasErrors(project, new HashSet<String>());
    }


    /**
     * Returns whether the project or any project it references has problem
     * markers of error severity. Each project is checked only once.
     *
     * @param project
     *            the IProject to check for errors
     * @param checkedProjectNames
     *            HashSet of the project names that have been checked
     * @return boolean, true = errors were found, false = no errors were found
     * @throws CoreException
     *             thrown anywhere down the line
     */
    private boolean projectHasErrors(final IProject project,
                                     final HashSet<String> checkedProjectNames)
        throws CoreException {

        // Project has already been checked. Just say that it is okay.
        if (checkedProjectNames.contains(project.getName())) {
            // The visited set stops endless recursion on cyclic references. Returning false here
            // is neutral, because an error found on the earlier visit would already have stopped
            // the search with true.
            return false;
        }

        checkedProjectNames.add(project.getName());

        boolean retValue = false;

        // First check this project.
        // Return if we find something.
        retValue = checkProjectForErrors(project);
        if (!retValue) {

            // Now we check the referenced projects
            IProject[] projects = project.getReferencedProjects();
            int index = 0;

            // Recursively call to check the referenced projects
            while ((!retValue) && (index < projects.length)) {
                retValue = projectHasErrors(projects[index],
                                            checkedProjectNames);
                index++;
            }
        }
        return retValue;
    }

    /**
     * Checks for errors in the specified project. A check for severity of 2
     * means that there are errors in the project.
     *
     * @param project
     *            the project to check for errors
     * @return retVal <br>
     *         true, the project has errors, false if there are no errors
     * @throws CoreException
     *             if this request fails. Reasons include:
     *             <ul>
     *             <li>This project does not exist.</li>
     *             <li>This project is not open.</li>
     *             </ul>
     */
    private boolean checkProjectForErrors(final IProject project)
        throws CoreException {
        boolean retVal = false;
        // Subtypes of problem markers count too, across the whole resource tree. Only error
        // severity and above counts; warnings do not.
        if (project.findMaxProblemSeverity(IMarker.PROBLEM, true,
            IResource.DEPTH_INFINITE) >= IMarker.SEVERITY_ERROR) {
            retVal = true;
        }
        else {
            retVal = false;
        }

        return retVal;
    }


    /**
     * Ensure that target for export is valid.
     *
     * @param targetDirectory
     *            the directory to ensure.
     * @return true if valid.
     */
    protected boolean ensureTargetIsValid(final File targetDirectory) {

        // If the target is not a directory, abort.
        if (targetDirectory.exists() && !targetDirectory.isDirectory()) {
            return false;
        }

        return ensureDirectoryExists(targetDirectory);
    }

    /**
     * Ensure that target for export, and all its parents, are valid directories
     * that exist, creating them if needed.
     *
     * @param directory
     *            the directory to ensure.
     * @return true if valid.
     */
    protected boolean ensureDirectoryExists(final File directory) {
        // Make sure the directory is around
        if (!directory.exists() && !directory.mkdirs()) {
            return false;
        }
        return true;
    }


} // End class HeadlessVadExport
