/*
 * Integration tests of the HeadlessVadExport application, driven through start with arguments
 * supplied by a proxy context. They write minimal .project folders to disk, run one or two
 * exports, and check the exit code, which projects end up open, the export target and whether
 * projectHasErrors finds error markers across project references.
 */
package com.callelor.voiceartisan.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.junit.jupiter.api.Test;

class HeadlessVadExportIT {

    private static final IWorkspaceRoot ROOT = ResourcesPlugin.getWorkspace().getRoot();

    private static Object start(String... args) throws Exception {
        return start(new HeadlessVadExport(), args);
    }

    private static Object start(HeadlessVadExport export, String... args) throws Exception {
        // Every call on this proxy returns the same map, which holds the arguments under
        // APPLICATION_ARGS.
        IApplicationContext context = (IApplicationContext) Proxy.newProxyInstance(
                IApplicationContext.class.getClassLoader(), new Class<?>[] {IApplicationContext.class},
                (proxy, method, arguments) -> Map.of(IApplicationContext.APPLICATION_ARGS, args));
        return export.start(context);
    }

    private static void writeProject(Path dir, String name, String reference) throws Exception {
        Files.createDirectories(dir);
        // The reference text is pasted into the XML unchanged, so callers pass a whole project
        // element or an empty string.
        Files.writeString(dir.resolve(".project"), "<projectDescription><name>" + name
                + "</name><projects>" + reference + "</projects></projectDescription>");
    }

    private static IProject project(String name, String... references) throws Exception {
        IProject project = ROOT.getProject(name);
        project.create(null);
        project.open(null);
        IProjectDescription description = project.getDescription();
        // getProject only returns a handle, so a project may be referenced before it has been
        // created.
        IProject[] referenced = new IProject[references.length];
        for (int i = 0; i < references.length; i++) {
            referenced[i] = ROOT.getProject(references[i]);
        }
        description.setReferencedProjects(referenced);
        project.setDescription(description, null);
        return project;
    }

    @Test
    void startEndsWithItsExitCode() throws Exception {
        // "-help" must end with EXIT_OK; no arguments at all, or "-project" without a value, must
        // end with -1.
        assertEquals(IApplication.EXIT_OK, start("-help"));
        assertEquals(-1, start());
        assertEquals(-1, start("-project"));
    }

    @Test
    void exportOpensProjectsAndStopsWithoutLicense() throws Exception {
        Path dir = Files.createTempDirectory("projects");
        writeProject(dir.resolve("AppMain"), "AppMain", "<project>AppLib</project>");
        writeProject(dir.resolve("AppLib"), "AppLib", "");

        // Both folders go in one argument, separated by ';', with AppMain first even though it
        // references AppLib; -1 is expected, yet both projects must already be open.
        assertEquals(-1, start("-project", dir.resolve("AppMain") + ";" + dir.resolve("AppLib")));
        assertTrue(ROOT.getProject("AppMain").isOpen());
        assertTrue(ROOT.getProject("AppLib").isOpen());
    }

    @Test
    void secondRunOpensAProjectInTheWorkspaceAndExportsToItsExportFolder() throws Exception {
        // This folder lies directly inside the workspace location, unlike the temporary folders of
        // the other test.
        Path home = ROOT.getLocation().toFile().toPath().resolve("HomeApp");
        writeProject(home, "HomeApp", "");
        assertEquals(-1, start("-project", home.toString()));

        // A fresh instance now meets HomeApp already known to the workspace after the first run.
        HeadlessVadExport secondRun = new HeadlessVadExport();
        assertEquals(-1, start(secondRun, "-project", home.toString()));
        // getExportTarget is private, so reflection is needed to read it.
        Method exportTarget = HeadlessVadExport.class.getDeclaredMethod("getExportTarget");
        exportTarget.setAccessible(true);
        assertEquals(home.resolve("export").resolve("HomeApp.vad").toString(),
                exportTarget.invoke(secondRun));
    }

    @Test
    void projectHasErrorsLooksThroughReferences() throws Exception {
        // CheckMain references CheckLib before CheckLib exists, and CheckLib references CheckMain
        // back, so the search must end despite the cycle.
        IProject main = project("CheckMain", "CheckLib");
        IProject lib = project("CheckLib", "CheckMain");
        HeadlessVadExport export = new HeadlessVadExport();
        assertFalse(export.projectHasErrors(main), "clean projects that reference each other");

        // The marker sits on the referenced project, not on the one asked about; a warning must
        // not count, while an error must.
        IMarker marker = lib.createMarker(IMarker.PROBLEM);
        marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
        assertFalse(export.projectHasErrors(main), "a warning is no error");
        marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
        assertTrue(export.projectHasErrors(main));
    }
}
