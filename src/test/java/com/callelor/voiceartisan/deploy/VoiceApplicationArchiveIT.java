/*
 * Integration tests that export real workspace projects with VoiceApplicationArchive.create and
 * read the written ZIP back into a map from entry name to bytes. setUp runs once: it sets up
 * python3 from the PATH for the .py extension, which every test needs before compile can find an
 * interpreter, and builds Main, which references Lib and itself. The tests share that static Main
 * project and the workspace, so files written by one export stay in place for later ones.
 */
package com.callelor.voiceartisan.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callelor.voiceartisan.preferences.CodeProtectionLevel;
import com.callelor.voiceartisan.util.VCPCHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VoiceApplicationArchiveIT {

    private static final IWorkspaceRoot ROOT = ResourcesPlugin.getWorkspace().getRoot();
    private static IProject main;

    @BeforeAll
    static void setUp() throws Exception {
        VCPCHelper.setupInterpreters(VCPCHelper.getExtensions(), null, new NullProgressMonitor());
        IProject lib = project("Lib", "util.py", "def greet(name):\n    return 'Hello ' + name\n");
        main = project("Main", "app.py", "import util\nprint(util.greet('caller'))\n");
        main.getFile("prompts.txt").create(new ByteArrayInputStream("welcome.wav".getBytes()), true, null);
        IProjectDescription description = main.getDescription();
        // Main lists itself among its references; addFiles skips any project already in its set,
        // so the walk neither loops nor adds Main's files twice.
        description.setReferencedProjects(new IProject[] {lib, main});
        main.setDescription(description, null);
    }

    private static IProject project(String name, String file, String source) throws Exception {
        IProject project = ROOT.getProject(name);
        project.create(null);
        project.open(null);
        project.getFile(file).create(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)), true, null);
        return project;
    }

    private static Map<String, byte[]> export(IProject project, CodeProtectionLevel level) throws Exception {
        // The VAD goes inside the project's own folder, so once the workspace is refreshed a later
        // export walks over it as an ordinary file.
        File vad = project.getLocation().append(project.getName() + ".vad").toFile();
        new VoiceApplicationArchive(project, vad.getPath(), level).create();
        // Without this refresh the workspace would not know the new .vad, and the next export
        // could not meet it in its file walk.
        project.refreshLocal(IProject.DEPTH_INFINITE, null);
        Map<String, byte[]> entries = new TreeMap<>();
        try (ZipFile zip = new ZipFile(vad)) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                entries.put(entry.getName(), zip.getInputStream(entry).readAllBytes());
            }
        }
        return entries;
    }

    private static void assertCompiledPython(byte[] content) {
        // A Python 3.7 or later .pyc starts with a 16-byte header whose magic number ends in \r\n,
        // so bytes 2 and 3 are checked and some code must follow.
        assertTrue(content.length > 16 && content[2] == '\r' && content[3] == '\n', "a .pyc header");
    }

    @Test
    void createWritesCompiledPythonAndPlainFiles() throws Exception {
        // The first export leaves Main/Main.vad behind; the second must skip it, because create
        // drops the file whose absolute path equals its target.
        export(main, CodeProtectionLevel.Unprotected);
        Map<String, byte[]> entries = export(main, CodeProtectionLevel.Unprotected);
        // Entry names are workspace paths made relative, so each starts with its project's name;
        // the .project files are kept like any other file.
        assertTrue(entries.keySet().containsAll(List.of("Main/.project", "Main/app.pyc", "Main/prompts.txt",
                "Lib/.project", "Lib/util.pyc")), entries.keySet().toString());
        assertTrue(entries.keySet().stream().noneMatch(name -> name.endsWith(".py") || name.endsWith(".vad")),
                "no source, and not the first VAD that now stands in the project: " + entries.keySet());
        assertCompiledPython(entries.get("Main/app.pyc"));
        assertCompiledPython(entries.get("Lib/util.pyc"));
        assertEquals("welcome.wav", new String(entries.get("Main/prompts.txt")));
    }

    @Test
    void encryptedCodeDecryptsWithTheKey() throws Exception {
        Map<String, byte[]> entries = export(main, CodeProtectionLevel.Encrypted);
        // Plain "AES" is the same transformation that encrypt asks for, so decrypting with the
        // same key must give back the .pyc bytes.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(VoiceApplicationArchive.KEY, "AES"));
        assertCompiledPython(cipher.doFinal(entries.get("Main/app.pyc")));
        // Only Python entries are encrypted; other files keep their exact bytes.
        assertEquals("welcome.wav", new String(entries.get("Main/prompts.txt")));
    }

    @Test
    void sourceThatDoesNotCompileFails() throws Exception {
        // The source has a syntax error, so the compile script exits with the PyCompileError
        // message, which names the file by its relative workspace path, "Broken/bad.py".
        IProject broken = project("Broken", "bad.py", "def broken(:\n");
        CoreException e = assertThrows(CoreException.class,
                () -> new VoiceApplicationArchive(broken, broken.getLocation() + "/Broken.vad",
                        CodeProtectionLevel.Unprotected).create());
        assertTrue(e.getMessage().contains("Broken/bad.py"), e.getMessage());
    }
}
