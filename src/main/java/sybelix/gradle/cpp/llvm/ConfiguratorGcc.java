/*
 * Supplies GCC-style command-line fragments: -I include paths, -L library paths and -l library
 * names, plus parsing of -l names back out of an argument string. The two stateless helpers are
 * created once per configurator instance, and tune edits a binary's link task in place.
 */
package sybelix.gradle.cpp.llvm;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.gradle.language.cpp.CppBinary;
import org.gradle.nativeplatform.tasks.AbstractLinkTask;

public class ConfiguratorGcc implements ToolChainConfigurator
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
        // A null result means the binary has no link task, and then it is left unchanged.
        final AbstractLinkTask linkTask = PluginImpl.extractLinkTask(binary);

        if (linkTask != null) {
            // Opens a GNU linker group so the libraries after it are rescanned until no new
            // symbols resolve, letting static libraries that depend on each other link in any
            // order.
            linkTask.getLinkerArgs().add("-Wl,--start-group");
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

        private static final String IncludePrefix = "-I";
    }

    private static class LinkerConfigurator implements Linker
    {
        @Override
        public String getLibDir(File dir) {
            return DirPrefix + dir.getAbsolutePath();
        }

        @Override
        public String getLib(String name) {
            return LibPrefix + name;
        }

        @Override
        public Collection<String> extractLibs(String arg) {
            // Splits on each single whitespace character, so consecutive spaces yield empty tokens
            // that fail the prefix test. For "-lfoo -lbar -lfoo -l" the result is [foo, bar]: the
            // set drops the repeat and keeps first-seen order, and a bare -l is skipped by the
            // length check.
            final String[] tokens = arg.split("\\s");
            final Collection<String> result = new LinkedHashSet<>();

            for (String token: tokens) {
                if (token.startsWith(LibPrefix) && token.length() > LibPrefix.length()) {
                    result.add(token.substring(LibPrefix.length()));
                }
            }

            return result;
        }

        private static final String DirPrefix = "-L";
        private static final String LibPrefix = "-l";
    }
}
