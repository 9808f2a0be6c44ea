/*
 * Unpacks a .tar.xz or .tar.gz archive into a directory. It drops a leading top folder whose name
 * contains "llvm" or "clang". Before anything is written it rejects any entry or link target that
 * resolves outside that directory. It also restores the owner execute bit and modification times.
 * A ".done" marker is written only after every entry succeeds, and while the marker exists later
 * runs return at once.
 */
package sybelix.gradle.cpp.llvm;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;

import javax.inject.Inject;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.gradle.api.DefaultTask;
import org.gradle.api.Project;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.TaskAction;

public class TaskExtract extends DefaultTask
{
    static final String Name = "llvmExtract";

    private static final String DoneFilename = ".done";

    private static final String SuffixXz = ".xz";
    private static final String SuffixGz = ".gz";

    /**
     * Octal 0100 is the owner execute bit of a POSIX mode.
     */
    private static final int PosixUserExecuteBit = 0100;

    private final RegularFileProperty inputFile;

    private final RegularFileProperty outputDirectory;

    private final RegularFileProperty doneFile;

    /**
     * Arguments arrive in the order PluginImpl passes to createTask: project, archive file, output
     * directory.
     */
    @Inject
    public TaskExtract(Project project,
                       File inputFile,
                       File outputDirectory)
    {
        this.inputFile = project.getObjects().fileProperty();
        this.inputFile.set(inputFile);
        this.outputDirectory = project.getObjects().fileProperty();
        this.outputDirectory.set(outputDirectory);

        this.doneFile = project.getObjects().fileProperty();
        // The marker sits inside the output directory, so deleting that directory also resets the
        // task.
        doneFile.set(new File(this.outputDirectory.getAsFile().get(), DoneFilename));
    }

    @InputFile
    public File getInputFile()
    {
        return inputFile.getAsFile().get();
    }

    @OutputFile
    public String getDoneFilename()
    {
        return DoneFilename;
    }

    @OutputDirectory
    public RegularFileProperty getOutputDirectory()
    {
        return outputDirectory;
    }

    @TaskAction
    public void extract() throws IOException
    {
        // The marker, not the archive or output contents, decides whether the task skips.
        if (doneFile.getAsFile().get().exists())
            return;

        try (InputStream fileStream = new FileInputStream(inputFile.getAsFile().get());
             BufferedInputStream bufferedStream = new BufferedInputStream(fileStream);
             InputStream decompressedStream = createDecompressedInputStream(bufferedStream, inputFile.getAsFile().get());
             TarArchiveInputStream tarStream = new TarArchiveInputStream(decompressedStream))
        {
            // The base is a real path so that checkInside compares paths in the same form.
            Path basePath = realPath(outputDirectory.getAsFile().get().toPath());

            // Directory entries are skipped; the folders a file needs are created from its parent
            // path below.
            for (TarArchiveEntry entry = tarStream.getNextTarEntry(); entry != null; entry = tarStream.getNextTarEntry())
                if (!entry.isDirectory())
                {
                    // Skip the top directory of the LLVM/CLang archive.
                    Path outputPath = Paths.get(entry.getName());
                    // For example "llvm-root/lib/libA.a" becomes "lib/libA.a", while "include/x.h"
                    // keeps all its elements.
                    String head = outputPath.getName(0).toString();
                    if (head.contains("llvm") || head.contains("clang"))
                        outputPath = outputPath.subpath(1, outputPath.getNameCount());

                    File outputFile = new File(outputDirectory.getAsFile().get(), outputPath.toString());

                    Path entryPath = outputFile.toPath();
                    // The check comes before mkdirs, so a rejected entry creates nothing.
                    checkInside(basePath, entryPath, entry.getName());

                    if (outputFile.getParentFile() != null)
                        outputFile.getParentFile().mkdirs();

                    if (entry.isSymbolicLink())
                    {
                        // A relative target is resolved from the link's folder; "bin/cc" linking
                        // to "clang" resolves to base/bin/clang, while a target that climbs above
                        // the base is rejected.
                        Path targetPath = Paths.get(entry.getLinkName());
                        if (targetPath.isAbsolute())
                            throw new IOException("Archive link '" + entry.getName() + "' points outside of '" + basePath + "'.");
                        checkInside(basePath, entryPath.toAbsolutePath().getParent().resolve(targetPath), entry.getLinkName());
                        // createSymbolicLink fails if the path exists, so a link left by an
                        // earlier run is removed first.
                        Files.deleteIfExists(entryPath);
                        Files.createSymbolicLink(entryPath, targetPath);
                    }
                    else if (entry.isFile())
                    {
                        // A file left by an earlier, failed run is replaced.
                        Files.copy(tarStream, entryPath, StandardCopyOption.REPLACE_EXISTING);
                        // setExecutable(true, true) grants execute to the owner only.
                        if ((entry.getMode() & PosixUserExecuteBit) != 0)
                            outputFile.setExecutable(true, true);
                        // Keeping the archive's modification time makes the files carry the times
                        // recorded in the archive, not the time of extraction.
                        Files.setLastModifiedTime(entryPath, FileTime.from(entry.getLastModifiedDate().toInstant()));
                    }
                }
        }
        catch(Exception e)
        {
            // Deleting the marker makes the next run extract again from the start.
            doneFile.getAsFile().get().delete();
            throw e;
        }

        // Reached only when every entry was written.
        doneFile.getAsFile().get().createNewFile();
    }

    /**
     * The path is resolved through the links already written before the check. Path.startsWith
     * compares whole elements, so "/out2" does not count as inside "/out".
     */
    private static void checkInside(Path basePath, Path path, String name) throws IOException
    {
        if (!realPath(path).startsWith(basePath))
            throw new IOException("Archive entry '" + name + "' is outside of '" + basePath + "'.");
    }

    /**
     * Resolves the links and ".." of the deepest existing ancestor, then appends the rest.
     */
    private static Path realPath(Path path) throws IOException
    {
        Path existing = path.toAbsolutePath();
        while (!Files.exists(existing))
            existing = existing.getParent();
        // With base "/out" existing and path "/out/a/b" where "a" is missing, this gives the real
        // form of "/out" followed by "a/b".
        return existing.toRealPath().resolve(existing.relativize(path.toAbsolutePath())).normalize();
    }

    private static InputStream createDecompressedInputStream(InputStream stream, File file) throws IOException
    {
        // Trimmed and lower-cased, so "X.TAR.XZ" picks XZ; only the suffix is checked, and a
        // non-tar stream fails later when read as tar.
        String filename = file.getName().trim().toLowerCase();
        if (filename.endsWith(SuffixXz))
            return new XZCompressorInputStream(stream);
        else if (filename.endsWith(SuffixGz))
            return new GzipCompressorInputStream(stream);
        else
            throw new UnsupportedOperationException("Archive '" + filename + "' is not supported.");
    }
}
