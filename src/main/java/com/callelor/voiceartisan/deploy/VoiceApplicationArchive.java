package com.callelor.voiceartisan.deploy;

import com.callelor.voiceartisan.preferences.CodeProtectionLevel;
import com.callelor.voiceartisan.util.VCPCHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Status;

/**
 * A VoiceArtisan application archive (VAD): a ZIP archive holding every file
 * of a project and of the projects it references, with the Python code
 * compiled, and encrypted where asked.
 */
public class VoiceApplicationArchive {

    /** The key that the VoiceArtisan platform decrypts protected code with. */
    static final byte[] KEY =
        "Callelor-VA-Code".getBytes(StandardCharsets.US_ASCII);

    /**
     * Replaces the source extension in entry names, so "Main/app.py" is stored as "Main/app.pyc".
     */
    private static final String COMPILED_EXTENSION = "pyc";

    /** Compiles argv[1] into argv[2], naming it argv[3] in messages. */
    private static final String COMPILE_SCRIPT = "import py_compile, sys\n"
        + "try: py_compile.compile(sys.argv[1], sys.argv[2], sys.argv[3], True)\n"
        + "except py_compile.PyCompileError as e: sys.exit(e.msg)\n";

    private final IProject project;
    private final String target;
    private final CodeProtectionLevel codeProtectionLevel;

    /**
     * @param project the project to export
     * @param target the path of the VAD to write
     * @param codeProtectionLevel how the Python code is protected
     */
    public VoiceApplicationArchive(IProject project, String target,
            CodeProtectionLevel codeProtectionLevel) {
        this.project = project;
        this.target = target;
        this.codeProtectionLevel = codeProtectionLevel;
    }

    /**
     * Writes the VAD.
     * @throws Exception if a file cannot be read, compiled or written
     */
    public void create() throws Exception {
        // Made absolute so the check in the loop compares it with absolute file locations.
        File vad = new File(target).getAbsoluteFile();
        List<IFile> files = new ArrayList<IFile>();
        // A fresh set per export, so projects that reference each other, or themselves, are listed
        // once.
        addFiles(project, new HashSet<IProject>(), files);
        // A file without an extension gives null, which this list never contains, so such a file
        // is copied as it is.
        List<String> pythonExtensions = Arrays.asList(VCPCHelper.getExtensions());

        // On failure the stream is closed, but the partly written file stays at the target.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(vad))) {
            for (IFile file : files) {
                // Skips the archive itself when the target lies inside an exported project, so the
                // file being written is never read into it.
                if (vad.equals(file.getLocation().toFile().getAbsoluteFile())) {
                    continue;
                }
                // The workspace path without its leading slash starts with the project name, so
                // files of different projects stay apart.
                IPath path = file.getFullPath().makeRelative();
                byte[] content;
                if (pythonExtensions.contains(file.getFileExtension())) {
                    content = compile(file);
                    if (codeProtectionLevel == CodeProtectionLevel.Encrypted) {
                        content = encrypt(content);
                    }
                    path = path.removeFileExtension()
                        .addFileExtension(COMPILED_EXTENSION);
                } else {
                    try (InputStream in = file.getContents()) {
                        content = in.readAllBytes();
                    }
                }
                // A source next to a .pyc of the same name gives a duplicate entry name, and
                // ZipOutputStream throws a ZipException for that.
                zip.putNextEntry(new ZipEntry(path.toString()));
                zip.write(content);
                zip.closeEntry();
            }
        }
    }

    /**
     * Adds the files of a project and of the projects it references, each
     * project once.
     */
    private void addFiles(IProject aProject, HashSet<IProject> added,
            final List<IFile> files) throws CoreException {
        // add gives false for a project already visited, which ends reference cycles.
        if (!added.add(aProject)) {
            return;
        }
        // Returning true descends into folders; every file is kept, .project included.
        aProject.accept(resource -> {
            if (resource.getType() == IResource.FILE) {
                files.add((IFile) resource);
            }
            return true;
        });
        for (IProject referenced : aProject.getReferencedProjects()) {
            addFiles(referenced, added, files);
        }
    }

    /**
     * Compiles a Python source, by the interpreter set up for it, into a
     * temporary file.
     * @return the compiled code
     */
    private byte[] compile(IFile source) throws Exception {
        String interpreter = VCPCHelper.getInterpreter(source.getFileExtension());
        if (interpreter == null) {
            throw new CoreException(Status.error(
                "No Python interpreter is set up to compile " + source.getFullPath()));
        }
        File compiled = File.createTempFile("vad", "." + COMPILED_EXTENSION);
        try {
            // argv[3] is the workspace path, so a compile error names for example "Broken/bad.py"
            // and exits non-zero.
            Process process = new ProcessBuilder(interpreter, "-c", COMPILE_SCRIPT,
                    source.getLocation().toOSString(), compiled.getPath(),
                    source.getFullPath().makeRelative().toString())
                .redirectErrorStream(true).start();
            // Merged output is read to its end before waitFor, so a full pipe cannot stall the
            // child.
            String output = new String(process.getInputStream().readAllBytes());
            if (process.waitFor() != 0) {
                throw new CoreException(Status.error(output.trim()));
            }
            // Read before the finally block deletes the file.
            return Files.readAllBytes(compiled.toPath());
        } finally {
            compiled.delete();
        }
    }

    private byte[] encrypt(byte[] content) throws Exception {
        // "AES" alone takes the provider's default mode and padding, so the platform must decrypt
        // with the same transformation; KEY has 16 bytes, which gives AES-128.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return cipher.doFinal(content);
    }
}
