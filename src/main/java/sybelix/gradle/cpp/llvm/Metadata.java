/*
 * Resolves what is needed to build one C++ binary against a requested LLVM version: where the
 * distribution comes from, where it is cached locally, and the include directories, library
 * directories, macros, libraries and component map listed in classpath resources under
 * /metadata/<version>/. getMetadata validates the version and picks the source in a fixed order: a
 * configured local directory first, then a configured server, then a built-in download URL. It
 * then builds the instance and fills its collections through loadConfig. The static version sets
 * decide which combinations of platform, linkage and profile are offered. Parsed component maps
 * are cached per version in a static map.
 */
package sybelix.gradle.cpp.llvm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.CRC32;

import org.gradle.api.Project;
import org.gradle.language.cpp.CppBinary;
import org.gradle.nativeplatform.Linkage;
import org.gradle.nativeplatform.TargetMachine;

class Metadata
{
    /**
     * toString of these constants becomes a lower-cased segment of cache paths and download URLs,
     * so renaming a constant changes those paths.
     */
    public enum Profile { Debug, Release }

    String getVersion() { return version; }
    Profile getProfile() { return profile; }

    /**
     * serverUrl is null only when a local path was configured, so this returns false only in that
     * case.
     */
    boolean hasServerUrl() { return serverUrl != null; }
    URL getServerUrl() { return serverUrl; }
    File getLocalPath() { return localPath; }

    boolean isSupportProfile() { return isSupportProfile; }

    Collection<File> getIncludeDirs() { return includeDirs; }
    Collection<File> getLibDirs() { return libDirs; }
    Collection<String> getLibraries() { return libraries; }
    Map<String, String> getMacros() { return macros; }
    Map<String, List<String>> getComponents() { return components; }

    /**
     * Returns false when there is no URL, or when the URL path has no last segment.
     */
    boolean hasRemoteFileName() { return remoteFileName != null && !remoteFileName.isEmpty(); }
    String getRemoteFileName() { return remoteFileName; }

    static Collection<String> getSupportedVersions() { return allSupportedVersions; }

    /**
     * Only x86-64 targets get any versions. The shared-linkage check comes before the OS checks,
     * so shared linkage yields only the shared builds on any OS. Otherwise Windows gets only the
     * unofficial builds and Linux gets the full list, newest first.
     */
    static Collection<String> getSupportedVersions(TargetMachine targetMachine, Linkage linkage)
    {
        if (!targetMachine.getArchitecture().getName().equals(ArchX86_64)) {
            return Collections.emptyList();
        }

        if (linkage == Linkage.SHARED) {
            return unofficialSoBuilds;
        }

        if (targetMachine.getOperatingSystemFamily().isWindows()) {
            return unofficialBuilds;
        }

        if (targetMachine.getOperatingSystemFamily().isLinux()) {
            return getSupportedVersions();
        }

        return Collections.emptyList();
    }

    static Metadata getMetadata(Project project, ConfigExtension config, CppBinary binary) {
        final String version = config.getVersion().get();

        // Validation runs first, so an unknown version or an unsupported shared linkage fails with
        // a clear message before any resource is read.
        checkVersion(version, config);
        final Map<String, List<String>> components = getComponents(version);
        final Profile profile = binary.isOptimized() ? Profile.Release : Profile.Debug;
        final Metadata metadata;

        // A configured local path wins over a server URL. Neither of these sources has per-profile
        // archives, so isSupportProfile is false for both.
        if (config.hasLocalPath()) {
            metadata = new Metadata(version, profile, null, new File(config.getLocalPath().get()), false, components);
        } else if (config.hasServerUrl()) {
            try {
                final URL serverUrl = new URL(config.getServerUrl().get());

                // The cache folder for a server is derived from its URL, so builds that name the
                // same server share one folder.
                metadata = new Metadata(version, profile, serverUrl, getLocalPath(getUserCachePath(project), serverUrl), false, components);
            } catch (MalformedURLException e) {
                throw new IllegalStateException(MsgInvalidUrlPattern + e.getLocalizedMessage());
            }
        } else {
            final TargetMachine targetMachine = binary.getTargetMachine();
            boolean isUnofficialBuild = isUnofficial(version);
            // Only unofficial builds have separate debug and release archives, so only they keep
            // the binary's profile, and every other source uses Release.
            boolean isSupportProfile = isUnofficialBuild;

            // forceRelease applies only to Linux targets, and only when the option is set to true.
            final boolean forceRelease = binary.getTargetMachine().getOperatingSystemFamily().isLinux() && config.hasForceReleaseLinux() && config.getForceReleaseLinux().get();
            // Example: version 8.0.0 for an unoptimized Windows binary keeps Debug. The same
            // version on Linux with forceReleaseLinux true, or version 7.0.0 on any target, uses
            // Release.
            final Profile targetProfile = isSupportProfile && !forceRelease ? profile : Profile.Release;

            // Unofficial versions take a per-profile URL and official ones a fixed release URL.
            // Both URL builders throw UnsupportedOperationException for targets they do not cover.
            metadata = new Metadata(
                version, targetProfile,
                isUnofficialBuild
                    ? getUnofficialUrl(version, targetMachine, targetProfile)
                    : getOfficialUrl(version, targetMachine),
                getLocalPath(getUserCachePath(project), version, targetProfile, targetMachine, isSupportProfile),
                isSupportProfile,
                components
            );
        }

        try {
            // The collections are filled only after construction, because the resource paths
            // depend on the chosen version and, for macros and libraries, on the target's OS
            // family. A missing resource surfaces here as an IllegalStateException.
            loadConfig(metadata, binary.getTargetMachine());
        } catch (IOException e) {
            throw new IllegalStateException("Internal error: Failed to load configuration for requested LLVM: " + e.getLocalizedMessage());
        }

        return metadata;
    }

    static File getUserCachePath(Project project) {
        // Downloads live under caches/llvm in the Gradle user home, so all projects run by that
        // user share them.
        return new File(project.getGradle().getGradleUserHomeDir(), CacheDir + File.separator + DownloadDir);
    }

    private Metadata(
                String version,
                Profile profile,
                URL serverUrl,
                File localPath,
                boolean isSupportProfile,
                Map<String, List<String>> components
            )
    {
        this.version = version;
        this.profile = profile;
        this.serverUrl = serverUrl;
        this.localPath = localPath;
        this.isSupportProfile = isSupportProfile;
        this.components = components;
        // remoteFileName is the last path segment of the URL, such as the archive's file name, and
        // stays null when there is no URL, as in the local-path case.
        remoteFileName = getUrlFileName(serverUrl);
    }

    private static void checkVersion(String version, ConfigExtension config) {
        // Every version must be in allSupportedVersions. Shared linkage is further limited to
        // unofficialSoBuilds, which holds only 9.0.0.
        if (version == null || !allSupportedVersions.contains(version)) {
            throw new UnsupportedOperationException("The LLVM version " + version + " is not supported.");
        }

        if (config.hasLinkage() && config.getLinkage().get() == Linkage.SHARED) {
            if (!unofficialSoBuilds.contains(version)) {
                throw new UnsupportedOperationException("The shared linkage of LLVM version " + version + " is not supported. Try to use static.");
            }
        }
    }

    private static boolean isUnofficial(String version) {
        return unofficialBuilds.contains(version);
    }

    private static String getUrlFileName(URL url) {
        return url != null ? new File(url.getPath()).getName() : null;
    }

    private static URL getUnofficialUrl(String version, TargetMachine targetMachine, Profile profile)
    {
        if ((!targetMachine.getOperatingSystemFamily().isLinux() && !targetMachine.getOperatingSystemFamily().isWindows()) || !targetMachine.getArchitecture().getName().equals(ArchX86_64)) {
            throw new UnsupportedOperationException(MsgUnsupportedVersion);
        }

        try {
            // The format arguments are, in order: the version twice, the architecture with '-'
            // turned into '_', the OS family name and the profile, all lower-cased. An x86-64
            // Linux Debug target gives the segments x86_64, linux and debug.
            return new URL(String.format(
                UnofficialUrl,
                version,
                version,
                targetMachine.getArchitecture().getName().replace('-', '_').toLowerCase(),
                targetMachine.getOperatingSystemFamily().getName().toLowerCase(),
                profile.toString().toLowerCase()
            ));
        } catch (MalformedURLException e) {
            throw new IllegalStateException(MsgInvalidUrlPattern + e.getLocalizedMessage());
        }
    }

    private static URL getOfficialUrl(String version, TargetMachine targetMachine)
    {
        if (!targetMachine.getOperatingSystemFamily().isLinux() || !targetMachine.getArchitecture().getName().equals(ArchX86_64)) {
            throw new UnsupportedOperationException(MsgUnsupportedVersion);
        }

        try {
            // Versions whose archive names follow no shared pattern are listed one by one and
            // return early.
            switch (version) {
                case "4.0.1":
                    return new URL("https://releases.llvm.org/4.0.1/clang+llvm-4.0.1-x86_64-linux-gnu-debian8.tar.xz");
                case "3.5.1":
                    return new URL("https://releases.llvm.org/3.5.1/clang+llvm-3.5.1-x86_64-linux-gnu.tar.xz");
                case "3.4.2":
                    return new URL("https://releases.llvm.org/3.4.2/clang+llvm-3.4.2-x86_64-linux-gnu-ubuntu-14.04.xz");
                case "3.3":
                    return new URL("https://releases.llvm.org/3.3/clang+llvm-3.3-amd64-Ubuntu-12.04.2.tar.gz");
                case "3.2":
                    return new URL("https://releases.llvm.org/3.2/clang+llvm-3.2-x86_64-linux-ubuntu-12.04.tar.gz");
                case "3.1":
                    return new URL("https://releases.llvm.org/3.1/clang+llvm-3.1-x86_64-linux-ubuntu_12.04.tar.gz");
                case "3.0":
                    return new URL("https://releases.llvm.org/3.0/clang+llvm-3.0-x86_64-linux-Ubuntu-11_10.tar.gz");
            }

            // The remaining versions build the URL from a pattern plus an ubuntuVersion value, and
            // later rules below override earlier ones.
            String url = LlvmServerUrl;
            String ubuntuVersion = "18.04";

            // Only 5.0.0 uses the second pattern, whose file name orders the platform parts
            // differently.
            if (version.equals("5.0.0")) {
                url = LlvmServerUrl2;
            }

            // compareTo compares strings character by character, not numerically. "6.0.1" sorts
            // before "7.0.0" and picks 16.04, while 7.0.1 sorts after it and keeps 18.04.
            if (version.compareTo("7.0.0") <= 0) {
                ubuntuVersion = "16.04";
            }

            // 7.1.0 sorts after 7.0.0 but still takes 14.04 through this explicit match. Versions
            // up to 3.7.1, such as 3.6.2, take 14.04 as well.
            if (version.compareTo("3.7.1") <= 0 || version.equals("7.1.0")) {
                ubuntuVersion = "14.04";
            }

            // Of the versions that reach this point, only 3.4.1 and 3.4 sort at or below "3.4.1",
            // because 3.4.2 and the older listed versions returned from the switch. These two
            // switch to the third pattern with 12.04.
            if (version.compareTo("3.4.1") <= 0) {
                url = LlvmServerUrl3;
                ubuntuVersion = "12.04";
            }

            return new URL(String.format(url, version, version, ubuntuVersion));
        } catch (MalformedURLException e) {
            throw new IllegalStateException(MsgInvalidUrlPattern + e.getLocalizedMessage());
        }
    }

    // Cache directory for a custom server is named after the CRC32 of its URL.
    private static File getLocalPath(File localPathRoot, URL url) {
        CRC32 crc = new CRC32();

        // getBytes uses the platform default charset. The 32-bit checksum is written in lower-case
        // hex without leading zeros, so the folder name has at most eight characters.
        crc.update(url.toString().getBytes());
        return new File(localPathRoot, Long.toHexString(crc.getValue()));
    }

    private static File getLocalPath(File localPathRoot, String version, Profile profile, TargetMachine targetMachine, boolean isSupportProfile)
    {
        // Builds <version>/<os>/<arch>[/<profile>], for example 8.0.0/windows/x86_64/debug for a
        // build with profiles or 7.0.0/linux/x86_64 for an official one, so debug and release
        // archives never share a folder.
        final StringBuilder path = new StringBuilder(version);

        path.append(File.separator);
        path.append(targetMachine.getOperatingSystemFamily().getName().toLowerCase());
        path.append(File.separator);
        path.append(targetMachine.getArchitecture().getName().replace('-', '_').toLowerCase());

        if (isSupportProfile) {
            path.append(File.separator);
            path.append(profile.toString().toLowerCase());
        }

        return new File(localPathRoot, path.toString());
    }

    /**
     * The four loaders read separate resources into separate collections, so their order does not
     * change the result. The first missing resource stops loading with a FileNotFoundException.
     */
    private static void loadConfig(Metadata metadata, TargetMachine targetMachine) throws IOException {
        loadIncludeDirs(metadata);
        loadLibDirs(metadata);
        loadMacros(metadata, targetMachine);
        loadLibs(metadata, targetMachine);
    }

    private static void loadIncludeDirs(Metadata metadata) throws IOException {
        // Each listed directory is relative to the distribution root and is resolved against
        // localPath, without checking that it exists.
        useResourceLines(
            MetadataRoot + metadata.getVersion() + "/" + MetadataIncludeDirs,
            true,
            line -> metadata.getIncludeDirs().add(new File(metadata.getLocalPath(), line.trim()))
        );
    }

    private static void loadLibDirs(Metadata metadata) throws IOException {
        useResourceLines(
            MetadataRoot + metadata.getVersion() + "/" + MetadataLibDirs,
            true,
            line -> metadata.getLibDirs().add(new File(metadata.getLocalPath(), line.trim()))
        );
    }

    private static void loadMacros(Metadata metadata, TargetMachine targetMachine) throws IOException {
        // Macros and libraries vary by OS, so they come from a subfolder named after the
        // lower-cased OS family name.
        useResourceLines(
            MetadataRoot + metadata.getVersion() + "/" + targetMachine.getOperatingSystemFamily().getName().toLowerCase() + "/" + MetadataMacros,
            true,
            line -> {
                // "NAME=VALUE" stores NAME with VALUE, both trimmed. A line with no '=' stores the
                // whole trimmed line with a null value, and for "A=B=C" only B is kept as the
                // value.
                final String[] tokens = line.split("=");

                if (tokens.length > 1) {
                    metadata.getMacros().put(tokens[0].trim(), tokens[1].trim());
                } else {
                    metadata.getMacros().put(line.trim(), null);
                }
            }
        );
    }

    private static void loadLibs(Metadata metadata, TargetMachine targetMachine) throws IOException {
        useResourceLines(
            MetadataRoot + metadata.getVersion() + "/" + targetMachine.getOperatingSystemFamily().getName().toLowerCase() + "/" + MetadataLibs,
            true,
            line -> metadata.getLibraries().add(line.trim())
        );
    }

    private static Map<String, List<String>> getComponents(String version) {
        // Repeated calls for the same version return the same map instance, so a change made by
        // one caller is seen by later ones.
        final Map<String, List<String>> cachedResult = componentsCache.get(version);

        if (cachedResult != null) {
            return cachedResult;
        }

        final Map<String, List<String>> result = new LinkedHashMap<>();

        try {
            useResourceLines(
                    MetadataRoot + version + "/" + MetadataComponents,
                    true,
                    line -> {
                        // Each line reads component:lib1,lib2. The component name is trimmed and
                        // lower-cased and each library trimmed, so "Core: a, b" maps core to [a,
                        // b]. A line without ':' throws ArrayIndexOutOfBoundsException, and a
                        // repeated component replaces the earlier entry.
                        final String[] parts = line.split(":");
                        final String component = parts[0].trim().toLowerCase();
                        final String[] libs = parts[1].split(",");
                        final List<String> libList = new ArrayList<>();

                        for (String lib: libs) {
                            libList.add(lib.trim());
                        }

                        result.put(component, libList);
                    }
            );
        } catch (IOException e) {
            throw new IllegalStateException("Internal error: Failed to extract components from resources: " + e.getLocalizedMessage());
        }

        // Only a fully parsed map is cached. A failure throws before this line, so the next call
        // reads the resource again.
        componentsCache.put(version, result);
        return result;
    }

    private static void useResourceLines(String resourcePath, boolean trimEmptyLines, Consumer<String> worker) throws IOException {
        // The nested try-with-resources closes the reader chain and the stream even when the
        // worker throws. Text is decoded with the platform default charset.
        try (InputStream inputStream = createResourceInputStream(resourcePath)) {
            try (InputStreamReader reader = new InputStreamReader(inputStream)) {
                try (BufferedReader bufReader = new BufferedReader(reader)) {
                    String line;

                    while ((line = bufReader.readLine()) != null) {
                        // Every caller passes true, so blank or whitespace-only lines never reach
                        // a worker.
                        if (trimEmptyLines && line.trim().isEmpty()) {
                            continue;
                        }

                        worker.accept(line);
                    }
                }
            }
        }
    }

    private static InputStream createResourceInputStream(String name) throws FileNotFoundException {
        // The name starts with '/', so it resolves from the classpath root rather than from this
        // class's package.
        final InputStream in = Metadata.class.getResourceAsStream(name);

        // A missing resource becomes a FileNotFoundException carrying the path, which getMetadata
        // and getComponents wrap in an IllegalStateException.
        if (in == null)
            throw new FileNotFoundException(name);

        return in;
    }

    private final String version;
    private final Profile profile;
    private final URL serverUrl;
    private final File localPath;
    /**
     * True only for unofficial builds fetched from the built-in URL, and it adds the profile
     * segment to the cache path.
     */
    private final boolean isSupportProfile;
    private final String remoteFileName;
    /**
     * These four collections start empty and are filled by loadConfig, and the getters return the
     * live collections.
     */
    private final Collection<File> includeDirs = new ArrayList<>();
    private final Collection<File> libDirs = new ArrayList<>();
    private final Collection<String> libraries = new ArrayList<>();
    private final Map<String, String> macros = new LinkedHashMap<>();
    private final Map<String, List<String>> components;
    private static final String MsgUnsupportedVersion = "The requested version of LLVM for target platform or architecture is not supported.";
    private static final String MsgInvalidUrlPattern = "Internal error: Invalid URL pattern: ";
    private static final String ArchX86_64 = "x86-64";
    private static final String LlvmServerUrl = "https://releases.llvm.org/%s/clang+llvm-%s-x86_64-linux-gnu-ubuntu-%s.tar.xz";
    private static final String LlvmServerUrl2 = "https://releases.llvm.org/%s/clang+llvm-%s-linux-x86_64-ubuntu%s.tar.xz";
    private static final String LlvmServerUrl3 = "https://releases.llvm.org/%s/clang+llvm-%s-x86_64-unknown-ubuntu%s.tar.xz";
    private static final String UnofficialUrl = "https://builds.example/llvm-%s/downloads/llvm-%s-%s-%s-%s.tar.xz";
    private static final String CacheDir = "caches";
    private static final String DownloadDir = "llvm";
    private static final String MetadataRoot = "/metadata/";
    private static final String MetadataIncludeDirs = "include-dirs.txt";
    private static final String MetadataLibDirs = "lib-dirs.txt";
    private static final String MetadataMacros = "macros.txt";
    private static final String MetadataLibs = "libs.txt";
    private static final String MetadataComponents = "components.txt";
    private static final Map<String, Map<String, List<String>>> componentsCache = new HashMap<>();
    /**
     * Static fields initialize in textual order, so each set must stay declared after the set it
     * copies with addAll. LinkedHashSet keeps insertion order, so the version lists offered to
     * users run newest first.
     */
    private static final Set<String> unofficialSoBuilds = new LinkedHashSet<String>() {{
        add("9.0.0");
    }};
    private static final Set<String> unofficialBuilds = new LinkedHashSet<String>() {{
        addAll(unofficialSoBuilds);
        add("8.0.0");
    }};

    /**
     * Holds every version accepted by checkVersion, with the unofficial builds first.
     */
    private static final Set<String> allSupportedVersions = new LinkedHashSet<String>() {{
        addAll(unofficialBuilds);
        add("7.1.0");
        add("7.0.1");
        add("7.0.0");
        add("6.0.1");
        add("6.0.0");
        add("5.0.2");
        add("5.0.1");
        add("5.0.0");
        add("4.0.1");
        add("4.0.0");
        add("3.9.1");
        add("3.9.0");
        add("3.8.1");
        add("3.8.0");
        add("3.7.1");
        add("3.7.0");
        add("3.6.2");
        add("3.6.1");
        add("3.6.0");
        add("3.5.2");
        add("3.5.1");
        add("3.5.0");
        add("3.4.2");
        add("3.4.1");
        add("3.4");
        add("3.3");
        add("3.2");
        add("3.1");
        add("3.0");
    }};
}
