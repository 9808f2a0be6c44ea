/*
 * Tests how the plugin sets up projects that Gradle's ProjectBuilder builds in memory. Each test
 * applies the C++ application plugin and this plugin, runs a configuration lambda and evaluates
 * the project. It then checks the extension, the tasks, the compile macros and includes, the
 * linker arguments, the repositories and the dependencies that result. StaticLinkageTest reuses
 * the static helpers here through static imports. dump captures standard output to read what a
 * listing task prints, and failure reduces any thrown chain to its innermost message.
 */
package sybelix.gradle.cpp.llvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.repositories.MavenArtifactRepository;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.language.cpp.CppApplication;
import org.gradle.language.cpp.tasks.CppCompile;
import org.gradle.nativeplatform.tasks.AbstractLinkTask;
import org.gradle.nativeplatform.Linkage;
import org.gradle.nativeplatform.TargetMachine;
import org.gradle.nativeplatform.TargetMachineFactory;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class PluginImplTest
{
    /**
     * JUnit gives each test a fresh folder; tests that build several projects put each in its own
     * subfolder so that their project folders and Gradle homes never mix.
     */
    @TempDir
    Path dir;

    /**
     * A project with cpp-application and this plugin, targeting the given machine, set up by the
     * build script and then evaluated, as Gradle does.
     */
    static Project project(Path dir, Function<TargetMachineFactory, TargetMachine> machine, Consumer<Project> script)
    {
        // The Gradle user home sits inside the temporary folder, so cache paths such as
        // home/caches/llvm that the tests check stay under dir.
        Project project = ProjectBuilder.builder()
            .withProjectDir(dir.resolve("project").toFile())
            .withGradleUserHomeDir(dir.resolve("home").toFile())
            .build();
        project.getPluginManager().apply("cpp-application");
        project.getPluginManager().apply("sybelix.cpp.llvm");
        // Exactly one target machine is set, which keeps the task names free of a machine part;
        // the fixed names compileDebugCpp and linkDebug used below rely on that.
        project.getExtensions().getByType(CppApplication.class).getTargetMachines()
            .set(Collections.singleton(machine.apply(project.getExtensions().getByType(TargetMachineFactory.class))));
        // The script runs before evaluate, so anything Gradle defers until evaluation already sees
        // the configured values.
        script.accept(project);
        ((ProjectInternal) project).evaluate();
        return project;
    }

    /**
     * Shortcut for a Linux x86_64 target whose script only touches the llvm extension.
     */
    static Project project(Path dir, Consumer<ConfigExtension> llvm)
    {
        return project(dir, machines -> machines.getLinux().getX86_64(), project -> llvm.accept(project.getExtensions().getByType(ConfigExtension.class)));
    }

    /** Runs the action of a list task and returns the items it printed. */
    static String dump(Project project, String task)
    {
        // The real stream is kept so the finally block can restore it even when dump throws;
        // otherwise later tests would print into a dead buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            ((TaskDumpList) project.getTasks().getByName(task)).dump();
        } finally {
            System.setOut(out);
        }
        // Runs of whitespace collapse to single spaces, so the result reads as a space-separated
        // list whatever line breaks the task used; no output gives "".
        return buffer.toString().trim().replaceAll("\\s+", " ");
    }

    /** The message of the exception at the root of what the call threw. */
    static String failure(Executable call)
    {
        // assertThrows fails the test if the call returns normally. The loop then walks to the
        // last cause, whose message may be null.
        Throwable e = assertThrows(Throwable.class, call);
        while (e.getCause() != null)
            e = e.getCause();
        return e.getMessage();
    }

    static CppCompile compileTask(Project project)
    {
        return (CppCompile) project.getTasks().getByName("compileDebugCpp");
    }

    static List<String> linkerArgs(Project project)
    {
        return ((AbstractLinkTask) project.getTasks().getByName("linkDebug")).getLinkerArgs().get();
    }

    /**
     * The default static linkage lists many versions, while shared linkage and an aarch64 target
     * narrow the list down.
     */
    @Test
    void addsExtensionAndTasksAndListsVersionsByTargetAndLinkage()
    {
        Project project = project(dir.resolve("static"), llvm -> {});
        assertNotNull(project.getExtensions().findByName("llvm"));
        assertNotNull(project.getTasks().findByName("llvmCleanCache"));
        String versions = dump(project, "llvmVersions");
        // 31 entries separated by spaces; the list runs from 9.0.0, newest first, down to one
        // ending in "3.0".
        assertEquals(31, versions.split(" ").length);
        assertEquals("9.0.0 8.0.0 7.1.0", versions.substring(0, 17));
        assertEquals("3.0", versions.substring(versions.length() - 3));

        assertEquals("9.0.0", dump(project(dir.resolve("shared"), llvm -> llvm.getLinkage().set(Linkage.SHARED)), "llvmVersions"));
        // An architecture with no entries prints nothing, and dump turns that into "".
        assertEquals("", dump(project(dir.resolve("arm"), machines -> machines.getLinux().architecture("aarch64"), script -> {}), "llvmVersions"));
    }

    @Test
    void everyVersionListsItsComponentAndWiresItsMetadataFromLocalPath()
    {
        // Gradle takes a folder into the include path only once it exists.
        File llvm = dir.resolve("llvm").toFile();
        new File(llvm, "include").mkdirs();
        // Every supported version gets its own subfolder, so each loop pass evaluates an
        // independent project.
        for (String version : Metadata.getSupportedVersions())
        {
            Project project = project(dir.resolve(version), config -> {
                config.getVersion().set(version);
                config.getLocalPath().set(llvm.getPath());
            });
            // With no components set, the listing prints just "all".
            assertEquals("all", dump(project, "llvmComponents"), version);
            assertTrue(compileTask(project).getMacros().containsKey("__STDC_LIMIT_MACROS"), version);
            assertTrue(compileTask(project).getIncludes().contains(new File(llvm, "include")), version);
            List<String> args = linkerArgs(project);
            // Only the argument text is checked, so the lib folder does not need to exist.
            assertTrue(args.contains("-L" + new File(llvm, "lib")), version);
            assertTrue(args.containsAll(Arrays.asList("-lpthread", "-lLLVMCore", "-lLLVMSupport")), version);
        }
    }

    @Test
    void unknownComponentFails()
    {
        // The component is checked while the project is configured, so the error surfaces from
        // project() itself.
        assertEquals("The LLVM component 'nope' is not supported.", failure(() -> project(dir, config -> {
            config.getVersion().set("7.0.0");
            config.getComponents().add("nope");
        })));
    }

    @Test
    void sharedLinkageDeclaresTheArtifactAndItsRepository()
    {
        Project project = project(dir.resolve("shared"), config -> {
            config.getVersion().set("9.0.0");
            config.getLinkage().set(Linkage.SHARED);
        });
        assertTrue(project.getRepositories().withType(MavenArtifactRepository.class).stream()
            .anyMatch(repository -> repository.getUrl().toString().equals("https://devuser.example/maven")));
        assertTrue(project.getConfigurations().getByName("implementation").getDependencies().stream()
            .anyMatch(dependency -> (dependency.getGroup() + ":" + dependency.getName() + ":" + dependency.getVersion()).equals("org.bitbucket.devuser:llvm-so:9.0.0")));
        assertTrue(compileTask(project).getMacros().containsKey("__STDC_LIMIT_MACROS"));
        // Shared linkage takes LLVM from the declared Maven dependency, so no download task exists
        // for the Debug binary.
        assertNull(project.getTasks().findByName(TaskDownload.Name + "Debug"));
        assertFalse(linkerArgs(project).contains("-lLLVMCore"));

        // Shared linkage is accepted only for versions that support it, as the llvmVersions
        // listing showed with 9.0.0 alone.
        assertEquals("The shared linkage of LLVM version 8.0.0 is not supported. Try to use static.", failure(() -> project(dir.resolve("8"), config -> {
            config.getVersion().set("8.0.0");
            config.getLinkage().set(Linkage.SHARED);
        })));
    }

    @Test
    void cleanCacheDeletesTheLlvmCache()
    {
        Project project = project(dir, config -> {});
        // A version folder is created so that there is something under the llvm cache to delete.
        File cache = dir.resolve("home/caches/llvm/7.0.0").toFile();
        cache.mkdirs();
        Task clean = project.getTasks().getByName("llvmCleanCache");
        // The task actions are run directly because ProjectBuilder projects do not execute tasks
        // through a build.
        clean.getActions().forEach(action -> action.execute(clean));
        // The whole llvm cache folder goes, but caches, its parent, stays.
        assertFalse(cache.getParentFile().exists());
        assertTrue(cache.getParentFile().getParentFile().exists());
    }
}
