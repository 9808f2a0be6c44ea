/*
 * Adds LLVM headers, macros and libraries to Gradle C++ builds. apply waits for each C++ component
 * plugin, and configure then visits every binary of that component. Each binary is set up one of
 * two ways. With static linkage it may get a download and extract chain that runs before
 * compilation, then include directories, macros and linker arguments. With shared linkage it gets
 * macros and a Maven dependency. createTask looks tasks up by name before creating them, so
 * binaries and component types that need the same task share one.
 */
package sybelix.gradle.cpp.llvm;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.tasks.Delete;
import org.gradle.language.cpp.CppApplication;
import org.gradle.language.cpp.CppBinary;
import org.gradle.language.cpp.CppComponent;
import org.gradle.language.cpp.CppLibrary;
import org.gradle.language.cpp.internal.DefaultCppBinary;
import org.gradle.language.cpp.tasks.CppCompile;
import org.gradle.language.nativeplatform.ComponentWithExecutable;
import org.gradle.language.nativeplatform.ComponentWithSharedLibrary;
import org.gradle.nativeplatform.Linkage;
import org.gradle.nativeplatform.tasks.AbstractLinkTask;
import org.gradle.nativeplatform.test.cpp.CppTestSuite;
import org.gradle.nativeplatform.toolchain.GccCompatibleToolChain;
import org.gradle.nativeplatform.toolchain.NativeToolChain;
import org.gradle.nativeplatform.toolchain.VisualCpp;

public class PluginImpl implements Plugin<Project>
{
    /**
     * Task names are built from this prefix, giving "llvmVersions", "llvmComponents" and
     * "llvmCleanCache".
     */
    private static final String NamePrefix = "llvm";
    private static final String ExtensionName = NamePrefix;
    private static final String TaskNameVersions = NamePrefix + "Versions";
    private static final String TaskNameComponents = NamePrefix + "Components";
    private static final String TaskNameCleanCache = NamePrefix + "CleanCache";
    /**
     * Used as the component key when the extension sets no components; it must exist in the
     * metadata's components map or configureBinary throws.
     */
    private static final String DefaultComponent = "all";

    private static final String RepoMaven = "https://devuser.example/maven";
    private static final String DependencyConfiguration = "implementation";
    private static final String ArtifactName = "org.bitbucket.devuser:llvm-so";
    /**
     * Filled lazily by getConfigurator; being static, each instance is shared by all PluginImpl
     * objects loaded by the same class.
     */
    private static ToolChainConfigurator configuratorGcc;
    private static ToolChainConfigurator configuratorVisualCpp;

    /**
     * Keys are Gradle plugin ids and values are the component extension type that configure reads
     * once that plugin is applied; insertion order is kept.
     */
    private static final Map<String, Class<? extends CppComponent>> componentPlugins = new LinkedHashMap<String, Class<? extends CppComponent>>() {{
        put("cpp-library", CppLibrary.class);
        put("cpp-unit-test", CppTestSuite.class);
        put("cpp-application", CppApplication.class);
    }};

    /**
     * withPlugin runs the action at once if the plugin is already applied, otherwise when it is,
     * so configure may run up to three times for one project.
     */
    @Override
    public void apply(Project project)
    {
        // We are able to apply configurations only after the component plugin was applied.
        componentPlugins.forEach(( key, value) -> project
            .getPluginManager()
            .withPlugin(key, p -> configure(project, value)));
    }

    /**
     * Because this can run once per component plugin, the extension and the clean task are created
     * only if an earlier call has not created them already.
     */
    private void configure(Project project, Class<? extends CppComponent> type)
    {
        // Initialize backed objects.
        if (project.getExtensions().findByType(ConfigExtension.class) == null)
            project.getExtensions().create(ExtensionName, ConfigExtension.class);

        if (project.getTasks().findByName(TaskNameCleanCache) == null)
        {
            // The Delete task only records the cache path from Metadata here; nothing is removed
            // until the task runs.
            Delete taskCleanCache = project.getTasks().create(TaskNameCleanCache, Delete.class);
            taskCleanCache.delete(Metadata.getUserCachePath(project));
        }

        CppComponent component = project.getExtensions().getByType(type);
        ConfigExtension config = project.getExtensions().getByType(ConfigExtension.class);

        // configureEach is lazy and also covers binaries added after this call.
        component.getBinaries().configureEach(binary ->
        {
            // Without a configured linkage the static path is taken.
            Linkage linkage = config.hasLinkage()
                ? config.getLinkage().get()
                : Linkage.STATIC;

            // Create single task for the project, it is shared when several binaries are used.
            createTask(project,
                TaskNameVersions,
                TaskDumpList.class,
                Metadata.getSupportedVersions(
                    binary.getTargetMachine(),
                    linkage));

            // With no version configured, or a binary without a compile task, only the versions
            // task is created for that binary.
            if (config.hasVersion() && binary.getCompileTask().isPresent())
            {
                Metadata metadata = Metadata.getMetadata(project, config, binary);

                // Create single task for the project, it is shared when several binaries are used.
                createTask(project,
                    TaskNameComponents,
                    TaskDumpList.class,
                    metadata.getComponents().keySet());

                // Only static linkage downloads the archive and edits the link task; shared
                // linkage relies on the Maven dependency instead.
                if (linkage == Linkage.STATIC)
                {
                    // Without a server URL no download or extract task is created, and
                    // configureBinary uses the metadata paths as they are.
                    if (metadata.hasServerUrl())
                    {
                        if (!metadata.hasRemoteFileName())
                            throw new IllegalArgumentException("The serverUrl should contains link to file with tar.xz or tar.gz archive.");

                        // With profiles the task name gets the profile appended, so a profile "X"
                        // gives "llvmDownloadX", and each profile has its own task.
                        TaskDownload taskDownload = createTask(project,
                            metadata.isSupportProfile()
                                ? TaskDownload.Name + metadata.getProfile()
                                : TaskDownload.Name,
                            TaskDownload.class,
                            project.getObjects(),
                            metadata.getServerUrl(),
                            new File(metadata.getLocalPath(), metadata.getRemoteFileName()));

                        // The extract task's input is the download's output file, and it unpacks
                        // into the same local path.
                        TaskExtract taskExtract = createTask(project,
                            metadata.isSupportProfile()
                                ? TaskExtract.Name + metadata.getProfile()
                                : TaskExtract.Name,
                            TaskExtract.class,
                            project,
                            taskDownload.getOutputFile().getAsFile().get(),
                            metadata.getLocalPath());

                        // These two dependencies order the work as download, then extract, then
                        // compile, so headers exist before compilation starts.
                        taskExtract.dependsOn(taskDownload);
                        binary.getCompileTask().get().dependsOn(taskExtract);
                    }

                    configureBinary(project,
                        binary,
                        metadata,
                        config);
                }
                else
                    configureBinaryShared(project,
                        binary,
                        metadata,
                        config);
            }
        });
    }

    /**
     * An existing task is returned as it is, with no type check and with params ignored; params
     * reach the task's injected constructor only when the task is first created.
     */
    @SuppressWarnings("unchecked")
    private <T extends Task> T createTask(Project project, String name, Class<T> type, Object... params)
    {
        T task = (T) project.getTasks().findByName(name);
        if (task != null)
            return task;

        return project.getTasks().create(name, type, params);
    }

    private void configureBinary(Project project,
                                 CppBinary binary,
                                 Metadata metadata,
                                 ConfigExtension config)
    {
        // Throws for any toolchain that is neither GCC-compatible nor Visual C++.
        ToolChainConfigurator configurator = getConfigurator(binary.getToolChain());
        configurator.tune(binary);

        CppCompile compileTask = binary.getCompileTask().get();
        // Include directories are added as file dependencies of the binary's include path
        // configuration, which requires the binary to be a DefaultCppBinary.
        project
            .getDependencies()
            .add(
                ((DefaultCppBinary)binary).getIncludePathConfiguration().getName(),
                project.files(metadata.getIncludeDirs()));

        configureMacros(metadata, compileTask);

        // Binaries without a link task, such as static library binaries, get only include
        // directories and macros.
        AbstractLinkTask linkTask = extractLinkTask(binary);
        if (linkTask != null)
        {
            // A LinkedHashSet keeps the metadata order and drops duplicate names.
            Set<String> libs = new LinkedHashSet<>(metadata.getLibraries());

            // Remove libraries already given by linker arguments.
            for (String arg : linkTask.getLinkerArgs().get())
                libs.removeAll(configurator.getLinker().extractLibs(arg));

            // This filter runs before component libraries are added, so it removes entries of
            // getLibraries only.
            Set<String> components = new LinkedHashSet<>();

            if (config.hasComponents())
                components.addAll(config.getComponents().get());
            // An unset or empty component list becomes just "all".
            if (components.isEmpty())
                components.add(DefaultComponent);

            for (String component : components)
            {
                // Lookup is lower-cased, so a configured "Core" matches the key "core"; an unknown
                // name stops configuration with an exception.
                List<String> componentLibs = metadata.getComponents().get(component.toLowerCase());
                if (componentLibs == null)
                    throw new IllegalArgumentException("The LLVM component '" + component + "' is not supported.");
                libs.addAll(componentLibs);
            }

            // All library directory arguments are appended first, followed by one argument per
            // library, each formatted by the toolchain's linker.
            for (File dir : metadata.getLibDirs())
                linkTask.getLinkerArgs().add(configurator.getLinker().getLibDir(dir));
            for (String lib : libs)
                linkTask.getLinkerArgs().add(configurator.getLinker().getLib(lib));
        }
    }

    /**
     * No include directories or linker arguments are added here; they come from the resolved
     * dependency.
     */
    private void configureBinaryShared(Project project,
                                       CppBinary binary,
                                       Metadata metadata,
                                       ConfigExtension config)
    {
        configureMacros(metadata, binary.getCompileTask().get());

        // Adds the repository on every call, once for each shared binary.
        project.getRepositories().maven(maven -> maven.setUrl(RepoMaven));

        // Append the artifact.
        StringBuilder builder = new StringBuilder(ArtifactName);
        // Builds a group:name:version coordinate; for example, version "V" under Visual C++ with
        // CLang preferred ends in ":V-1".
        builder.append(':');
        builder.append(metadata.getVersion());

        // In case of using the Visual Studio the artifact is selected by suffix:
        //  - Binary compiled by CLang compiler (suffix '-1') when CLang is preferred;
        //  - By default binary compiled by MSVC compiler (suffix '-2').
        if (binary.getToolChain() instanceof VisualCpp)
            if (config.hasPreferCLang() && config.getPreferCLang().get())
                builder.append("-1");
            else
                builder.append("-2");

        project
            .getDependencies()
            .add(DependencyConfiguration, builder.toString());
    }

    /**
     * Each macro is put on the compile task, replacing any macro of the same name.
     */
    private void configureMacros(Metadata metadata, CppCompile task)
    {
        for (String name : metadata.getMacros().keySet())
            task.getMacros().put(name, metadata.getMacros().get(name));
    }

    /**
     * One configurator per toolchain family is created on first use and then reused.
     */
    private static ToolChainConfigurator getConfigurator(NativeToolChain toolChain)
    {
        if (toolChain instanceof GccCompatibleToolChain)
        {
            if (configuratorGcc == null)
                configuratorGcc = new ConfiguratorGcc();

            return configuratorGcc;
        }
        else if (toolChain instanceof VisualCpp)
        {
            if (configuratorVisualCpp == null)
                configuratorVisualCpp = new ConfiguratorVisualCpp();

            return configuratorVisualCpp;
        }

        throw new UnsupportedOperationException("The toolchain '" + toolChain.getName() + "' is not supported.");
    }

    /**
     * Executable and shared-library binaries yield their link task, or null if it is not set; any
     * other binary yields null.
     */
    static AbstractLinkTask extractLinkTask(CppBinary binary)
    {
        if (binary instanceof ComponentWithExecutable)
            return ((ComponentWithExecutable) binary).getLinkTask().getOrNull();
        if (binary instanceof ComponentWithSharedLibrary)
            return ((ComponentWithSharedLibrary) binary).getLinkTask().getOrNull();
        return null;
    }
}
