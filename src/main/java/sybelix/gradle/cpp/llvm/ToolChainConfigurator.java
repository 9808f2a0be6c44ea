/*
 * Per-toolchain strategy: tune adjusts a binary, and Compiler and Linker format directories and
 * library names as command-line arguments.
 */
package sybelix.gradle.cpp.llvm;

import java.io.File;
import java.util.Collection;

import org.gradle.language.cpp.CppBinary;

public interface ToolChainConfigurator
{
    void tune(CppBinary binary);

    Compiler getCompiler();

    Linker getLinker();

    interface Compiler
    {
        String getIncludeDir(File dir);
    }

    interface Linker
    {
        String getLibDir(File dir);
        String getLib(String lib);

        /**
         * Returns the library names that one existing linker argument already names.
         */
        Collection<String> extractLibs(String arg);
    }
}
