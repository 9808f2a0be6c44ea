/*
 * Supplies Visual C++ style fragments: /I include paths, /LIBPATH: library paths and library names
 * written as .lib files, plus recovery of names from an argument string. The two stateless helpers
 * are created once per configurator instance. tune makes sure each compile task links the DLL C
 * runtime, choosing the release or debug variant from the binary's optimization setting, unless
 * the arguments already name one.
 */
package sybelix.gradle.cpp.llvm;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.gradle.language.cpp.CppBinary;
import org.gradle.language.cpp.tasks.CppCompile;

public class ConfiguratorVisualCpp implements ToolChainConfigurator
{
    @Override
    public Compiler getCompiler() {
        return compilerConfigurator;
    }

    @Override
    public Linker getLinker() {
        return linkerConfigurator;
    }

    @Override
    public void tune(CppBinary binary) {
        if (binary.getCompileTask().isPresent()) {
            final CppCompile compileTask = binary.getCompileTask().get();

            // Any existing argument that begins with /MD or -MD, including /MDd, counts as a
            // choice already made. A user setting is therefore never overridden, and the flag is
            // never added twice.
            if (compileTask.getCompilerArgs().get().stream().map(String::trim).noneMatch(t -> t.startsWith("/MD") || t.startsWith("-MD"))) {
                // Optimized binaries get /MD and all others /MDd, so the runtime variant follows
                // the binary's release or debug build.
                if (compileTask.isOptimized()) {
                    compileTask.getCompilerArgs().add("/MD");
                } else {
                    compileTask.getCompilerArgs().add("/MDd");
                }
            }
        }
    }

    private final Compiler compilerConfigurator = new CompilerConfigurator();
    private final Linker linkerConfigurator = new LinkerConfigurator();

    private static class CompilerConfigurator implements Compiler
    {
        @Override
        public String getIncludeDir(File dir) {
            return IncludePrefix + dir.getAbsolutePath();
        }

        private static final String IncludePrefix = "/I";
    }

    private static class LinkerConfigurator implements Linker
    {
        @Override
        public String getLibDir(File dir) {
            return DirPrefix + dir.getAbsolutePath();
        }

        @Override
        public String getLib(String name) {
            // Adds the suffix only once: "foo" becomes "foo.lib", and "foo.lib" is returned
            // unchanged.
            return name.endsWith(LibSuffix) ? name : name + LibSuffix;
        }

        @Override
        public Collection<String> extractLibs(String arg) {
            final String[] tokens = arg.split("\\s");
            final Collection<String> result = new LinkedHashSet<>();

            for (String token: tokens) {
                // The length check drops a token that is only ".lib". For "a.lib b.lib a.lib
                // x.obj" the result is [a, b], with repeats merged and first-seen order kept.
                if (token.endsWith(LibSuffix) && token.length() > LibSuffix.length()) {
                    result.add(token.substring(0, token.length() - LibSuffix.length()));
                }
            }

            return result;
        }

        private static final String DirPrefix = "/LIBPATH:";
        private static final String LibSuffix = ".lib";
    }
}
