/*
 * Tests static linkage, where LLVM comes from a tar archive that is downloaded and extracted into
 * the Gradle user home. The helpers write small tar archives on the fly and point serverUrl at
 * them through file or jar URIs. They then call the download and extract task actions directly, in
 * that order, because nothing runs the tasks through Gradle. The checks cover the extracted files,
 * their modes and symbolic links, the done marker, task dependencies and compile and link wiring.
 * Further tests check that archive entries leading outside the cache, unknown suffixes, broken
 * downloads and bad settings are refused, and test the built-in URLs and both tool-chain
 * configurators.
 */
package sybelix.gradle.cpp.llvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sybelix.gradle.cpp.llvm.PluginImplTest.compileTask;
import static sybelix.gradle.cpp.llvm.PluginImplTest.failure;
import static sybelix.gradle.cpp.llvm.PluginImplTest.linkerArgs;
import static sybelix.gradle.cpp.llvm.PluginImplTest.project;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.gradle.api.Project;
import org.gradle.language.cpp.CppApplication;
import org.gradle.language.cpp.CppBinary;
import org.gradle.language.cpp.tasks.CppCompile;
import org.gradle.nativeplatform.tasks.AbstractLinkTask;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StaticLinkageTest
{
    /**
     * The top folder of the archive; the checks below find files in the cache without this prefix.
     */
    private static final String Top = "clang+llvm-7.0.0-x86_64-linux-gnu-ubuntu-16.04/";

    @TempDir
    Path dir;

    /**
     * Writes a tar archive, compressed by the suffix of its name. An entry "name*" is an executable
     * file, "name>target" a symbolic link, any other name a plain file.
     */
    static File archive(File file, String... entries) throws Exception
    {
        // The suffix picks the compressor. Any other suffix, such as .zip, gets an uncompressed
        // tar, so the zip test below is refused by its name alone. Resources close in reverse
        // order: tar first to finish the archive, then the compressor, then the file.
        try (OutputStream out = new FileOutputStream(file);
             OutputStream compressed = file.getName().endsWith(".xz") ? new XZCompressorOutputStream(out)
                 : file.getName().endsWith(".gz") ? new GzipCompressorOutputStream(out) : out;
             TarArchiveOutputStream tar = new TarArchiveOutputStream(compressed))
        {
            for (String entry : entries)
            {
                // "lib/a>b" splits into two parts and makes a link; a name without ">" gives one
                // part and a file.
                String[] link = entry.split(">");
                TarArchiveEntry tarEntry = link.length > 1
                    ? new TarArchiveEntry(link[0], TarConstants.LF_SYMLINK)
                    : new TarArchiveEntry(entry.replace("*", ""));
                // Each file's content is its own entry text, which is never empty, so every file
                // has a size above zero.
                byte[] data = entry.getBytes(StandardCharsets.UTF_8);
                if (link.length > 1)
                    tarEntry.setLinkName(link[1]);
                else
                    tarEntry.setSize(data.length);
                // 0100755 is a regular file with rwxr-xr-x permissions, 0100644 one with
                // rw-r--r--. In these tests a link never ends in "*", so links get the second
                // mode.
                tarEntry.setMode(entry.endsWith("*") ? 0100755 : 0100644);
                tar.putArchiveEntry(tarEntry);
                // Links carry no body; writing data here would go beyond the size the header
                // declares.
                if (link.length == 1)
                    tar.write(data);
                tar.closeArchiveEntry();
            }
        }
        return file;
    }

    /** Configures 7.0.0 with serverUrl at the file, then runs the download and extract actions. */
    static Project downloadAndExtract(Path dir, File archive) throws Exception
    {
        Project project = project(dir, config -> {
            config.getVersion().set("7.0.0");
            config.getServerUrl().set(archive.toURI().toString());
        });
        // Download must come before extract, because extract reads the file that download writes.
        TaskDownload download = (TaskDownload) project.getTasks().getByName(TaskDownload.Name);
        // Gradle makes the folder of an output file before the action runs.
        download.getOutputFile().getAsFile().get().getParentFile().mkdirs();
        download.download();
        ((TaskExtract) project.getTasks().getByName(TaskExtract.Name)).extract();
        return project;
    }

    /**
     * The extract task's output folder is where the archive lands, minus its top folder.
     */
    static File cache(Project project)
    {
        return ((TaskExtract) project.getTasks().getByName(TaskExtract.Name)).getOutputDirectory().getAsFile().get();
    }

    @Test
    void serverUrlArchiveIsDownloadedExtractedAndWiredIntoEveryBinary() throws Exception
    {
        File archive = archive(dir.resolve("llvm.tar.xz").toFile(),
            Top + "bin/clang-7*", Top + "bin/clang>clang-7", Top + "include/llvm/Config.h", Top + "lib/libLLVMCore.a");
        Project project = downloadAndExtract(dir, archive);
        File cache = cache(project);
        // The cache lives under the Gradle user home that project() placed inside dir.
        assertTrue(cache.getPath().startsWith(dir.resolve("home/caches/llvm").toString()));
        assertTrue(new File(cache, "include/llvm/Config.h").isFile());
        assertTrue(new File(cache, "bin/clang-7").canExecute());
        assertFalse(new File(cache, "include/llvm/Config.h").canExecute());
        // The link keeps its relative target instead of being turned into a copy or an absolute
        // path.
        assertEquals(Paths.get("clang-7"), Files.readSymbolicLink(new File(cache, "bin/clang").toPath()));
        // The marker is written after the files, so its presence means extraction finished.
        assertTrue(new File(cache, ".done").exists());
        // A run that stopped before the marker leaves its files behind; the next run completes.
        assertTrue(new File(cache, ".done").delete());
        ((TaskExtract) project.getTasks().getByName(TaskExtract.Name)).extract();
        assertTrue(new File(cache, ".done").exists());

        // For 7.0.0 one unsuffixed extract task serves both build types.
        for (String compile : Arrays.asList("compileDebugCpp", "compileReleaseCpp"))
            assertTrue(project.getTasks().getByName(compile).getDependsOn().contains(project.getTasks().getByName(TaskExtract.Name)));
        assertTrue(project.getTasks().getByName(TaskExtract.Name).getDependsOn().contains(project.getTasks().getByName(TaskDownload.Name)));
        assertTrue(compileTask(project).getIncludes().contains(new File(cache, "include")));
        assertTrue(compileTask(project).getMacros().containsKey("_GNU_SOURCE"));
        List<String> args = linkerArgs(project);
        // The link arguments open with the group start, the library folder, then the system
        // libraries, so -lm comes before any LLVM library.
        assertEquals(Arrays.asList("-Wl,--start-group", "-L" + new File(cache, "lib"), "-lz", "-lrt"), args.subList(0, 4));
        assertTrue(args.indexOf("-lm") < args.indexOf("-lLLVMCore"));
    }

    @Test
    void componentsPickTheLibrariesAndLinkerArgsAreNotRepeated()
    {
        Project project = project(dir, machines -> machines.getLinux().getX86_64(), script -> {
            ConfigExtension config = script.getExtensions().getByType(ConfigExtension.class);
            config.getVersion().set("7.0.0");
            config.getLocalPath().set(dir.resolve("llvm").toString());
            config.getComponents().add("ALL");
            // The script adds -lpthread itself; the plugin must not add it a second time.
            script.getTasks().withType(AbstractLinkTask.class).configureEach(task -> task.getLinkerArgs().add("-lpthread"));
        });
        // With localPath set, nothing is downloaded or extracted, so neither task is created.
        assertNull(project.getTasks().findByName(TaskDownload.Name));
        assertNull(project.getTasks().findByName(TaskExtract.Name));
        List<String> args = linkerArgs(project);
        // "ALL" in capitals is accepted and pulls in the LLVM libraries.
        assertTrue(args.contains("-lLLVMCore"));
        assertEquals(1, Collections.frequency(args, "-lpthread"));
    }

    @Test
    void extractTakesGzipAndRefusesWhatLeadsOutsideOrAnUnknownSuffix() throws Exception
    {
        Project project = downloadAndExtract(dir.resolve("gz"), archive(dir.resolve("llvm.tar.gz").toFile(), Top + "include/llvm/Config.h"));
        assertTrue(new File(cache(project), "include/llvm/Config.h").isFile());

        // An entry whose own path climbs out of the cache is refused.
        assertTrue(failure(() -> downloadAndExtract(dir.resolve("entry"), archive(dir.resolve("entry.tar.xz").toFile(), "../evil.h")))
            .startsWith("Archive entry '../evil.h' is outside of"));
        // From cache/lib, the target ../../../evil climbs above the cache, so the message names
        // the link target.
        assertTrue(failure(() -> downloadAndExtract(dir.resolve("link"), archive(dir.resolve("link.tar.xz").toFile(), Top + "lib/evil>../../../evil")))
            .startsWith("Archive entry '../../../evil' is outside of"));
        // lib/up points to lib itself. Going through up, the target ../.. of lib/up/out leads
        // above the cache, though the path read literally would stay inside.
        assertTrue(failure(() -> downloadAndExtract(dir.resolve("linked"), archive(dir.resolve("linked.tar.xz").toFile(), Top + "lib/up>.", Top + "lib/up/out>../..")))
            .startsWith("Archive entry '../..' is outside of"));
        // An absolute target is refused with a message that names the link entry and not its
        // target.
        assertTrue(failure(() -> downloadAndExtract(dir.resolve("absolute"), archive(dir.resolve("absolute.tar.xz").toFile(), Top + "lib/evil>/etc/passwd")))
            .startsWith("Archive link '" + Top + "lib/evil' points outside of"));
        assertEquals("Archive 'llvm.zip' is not supported.",
            failure(() -> downloadAndExtract(dir.resolve("zip"), archive(dir.resolve("llvm.zip").toFile(), Top + "lib/libLLVMCore.a"))));
    }

    @Test
    void unsupportedVersionAndServerUrlWithoutFileNameFail()
    {
        // A version outside the supported list fails during configuration.
        assertEquals("The LLVM version 2.9 is not supported.", failure(() -> project(dir.resolve("version"), config -> config.getVersion().set("2.9"))));
        assertEquals("The serverUrl should contains link to file with tar.xz or tar.gz archive.", failure(() -> project(dir.resolve("url"), config -> {
            config.getVersion().set("7.0.0");
            // A URL ending in "/" has no file name from which to learn the archive type.
            config.getServerUrl().set("http://127.0.0.1:1/");
        })));
    }

    @Test
    void failedDownloadLeavesNoFile() throws Exception
    {
        // A zip entry whose deflated data is broken: the stream opens, then fails at the first read.
        File zip = dir.resolve("broken.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
        {
            out.putNextEntry(new ZipEntry("llvm.tar.xz"));
            // 4096 zero bytes are deflated into the entry's data.
            out.write(new byte[4096]);
        }
        try (RandomAccessFile file = new RandomAccessFile(zip, "rw"))
        {
            // A zip local header is 30 bytes plus the name, with no extra field written here, so
            // this seeks to the first byte of the deflated data and corrupts it.
            file.seek(30 + "llvm.tar.xz".length());
            file.write(0xFF);
        }
        Project project = project(dir, config -> {
            config.getVersion().set("7.0.0");
            // The jar: URL reads the entry through Java's own jar handling, so opening works and
            // the failure comes during the copy.
            config.getServerUrl().set("jar:" + zip.toURI() + "!/llvm.tar.xz");
        });
        TaskDownload download = (TaskDownload) project.getTasks().getByName(TaskDownload.Name);
        File output = download.getOutputFile().getAsFile().get();
        output.getParentFile().mkdirs();
        assertTrue(failure(download::download).startsWith("Download from 'jar:"));
        // A download that fails midway removes what it had written.
        assertFalse(output.exists());
    }

    @Test
    void builtInUrlsFollowVersionAndProfile()
    {
        // Version 9.0.0 gets one download and one extract task for each build type, named with the
        // profile suffix.
        Project unofficial = project(dir.resolve("9"), config -> config.getVersion().set("9.0.0"));
        for (String profile : Arrays.asList("Debug", "Release"))
        {
            TaskDownload download = (TaskDownload) unofficial.getTasks().getByName(TaskDownload.Name + profile);
            assertEquals("https://builds.example/llvm-9.0.0/downloads/llvm-9.0.0-x86_64-linux-" + profile.toLowerCase() + ".tar.xz",
                download.getServerUrl().get().toString());
            // Each profile downloads into its own folder under version/linux/x86_64/profile in
            // lower case.
            assertEquals(dir.resolve("9/home/caches/llvm/9.0.0/linux/x86_64/" + profile.toLowerCase()).toFile(),
                download.getOutputFile().getAsFile().get().getParentFile());
            assertTrue(unofficial.getTasks().getByName("compile" + profile + "Cpp").getDependsOn()
                .contains(unofficial.getTasks().getByName(TaskExtract.Name + profile)));
        }

        Project forced = project(dir.resolve("forced"), config -> {
            config.getVersion().set("9.0.0");
            config.getForceReleaseLinux().set(true);
        });
        // With forceReleaseLinux set, the Debug download is not created, and Debug compiles depend
        // on the Release extract.
        assertNull(forced.getTasks().findByName(TaskDownload.Name + "Debug"));
        assertTrue(forced.getTasks().getByName("compileDebugCpp").getDependsOn().contains(forced.getTasks().getByName(TaskExtract.Name + "Release")));

        for (String url : Arrays.asList(
            "https://releases.llvm.org/4.0.1/clang+llvm-4.0.1-x86_64-linux-gnu-debian8.tar.xz",
            "https://releases.llvm.org/6.0.1/clang+llvm-6.0.1-x86_64-linux-gnu-ubuntu-16.04.tar.xz",
            "https://releases.llvm.org/5.0.0/clang+llvm-5.0.0-linux-x86_64-ubuntu16.04.tar.xz",
            "https://releases.llvm.org/3.4.1/clang+llvm-3.4.1-x86_64-unknown-ubuntu12.04.tar.xz"))
        {
            String version = url.split("/")[3];
            TaskDownload download = (TaskDownload) project(dir.resolve(version), config -> config.getVersion().set(version))
                .getTasks().getByName(TaskDownload.Name);
            assertEquals(url, download.getServerUrl().get().toString());
            // The download is stored under the name of the URL's last part, inside
            // version/linux/x86_64.
            assertEquals(dir.resolve(version + "/home/caches/llvm/" + version + "/linux/x86_64/" + url.substring(url.lastIndexOf('/') + 1)).toFile(),
                download.getOutputFile().getAsFile().get());
        }
    }

    @Test
    void toolChainArgumentsAndVisualCppRuntime()
    {
        File lib = new File("/opt/llvm/lib");
        ToolChainConfigurator gcc = new ConfiguratorGcc();
        ToolChainConfigurator visualCpp = new ConfiguratorVisualCpp();
        // The GCC form uses the -I and -L prefixes with absolute paths.
        assertEquals("-I" + lib.getAbsolutePath(), gcc.getCompiler().getIncludeDir(lib));
        assertEquals("-L" + lib.getAbsolutePath(), gcc.getLinker().getLibDir(lib));
        assertEquals("-lz", gcc.getLinker().getLib("z"));
        // Only tokens starting with -l and followed by a name count: -L/x and a bare -l are
        // skipped, and the repeated foo keeps its first place.
        assertEquals(Arrays.asList("foo", "bar"), new ArrayList<>(gcc.getLinker().extractLibs("-lfoo -L/x -l -lbar -lfoo")));
        assertEquals("/I" + lib.getAbsolutePath(), visualCpp.getCompiler().getIncludeDir(lib));
        assertEquals("/LIBPATH:" + lib.getAbsolutePath(), visualCpp.getLinker().getLibDir(lib));
        // getLib appends .lib only when the name lacks it.
        assertEquals(Arrays.asList("psapi.lib", "psapi.lib"), Arrays.asList(visualCpp.getLinker().getLib("psapi"), visualCpp.getLinker().getLib("psapi.lib")));
        // Tokens ending in .lib are taken without the suffix; a bare ".lib" has no name and is
        // skipped, and the repeated a is dropped.
        assertEquals(Arrays.asList("a", "b"), new ArrayList<>(visualCpp.getLinker().extractLibs("a.lib /x b.lib .lib a.lib")));

        // Tuned on the binaries of this machine, as Visual C++ binaries are made only on Windows. The
        // second round finds a runtime flag already given and keeps it.
        Project project = project(dir, config -> {});
        for (int round = 0; round < 2; round++)
            for (CppBinary binary : project.getExtensions().getByType(CppApplication.class).getBinaries().get())
                visualCpp.tune(binary);
        // Debug gets the debug runtime flag and Release the plain one, each only once despite the
        // two rounds.
        assertEquals(Collections.singletonList("/MDd"), compileTask(project).getCompilerArgs().get());
        assertEquals(Collections.singletonList("/MD"), ((CppCompile) project.getTasks().getByName("compileReleaseCpp")).getCompilerArgs().get());
    }
}
