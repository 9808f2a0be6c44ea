/*
 * Holds the LLVM options a build script can set, as Gradle lazy properties created through the
 * injected ObjectFactory. Each option has a getter and a presence check. Metadata.getMetadata
 * reads the local path, server URL, linkage and forceReleaseLinux only after the matching
 * has-method returns true. String options count as set only when present and not blank.
 */
package sybelix.gradle.cpp.llvm;

import javax.inject.Inject;

import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;
import org.gradle.nativeplatform.Linkage;

public class ConfigExtension
{
    @Inject
    public ConfigExtension(ObjectFactory factory)
    {
        version = factory.property(String.class);
        localPath = factory.property(String.class);
        serverUrl = factory.property(String.class);
        // Starts as an explicit empty list rather than unset, so hasComponents reports that a
        // value exists, not that it holds any entries.
        components = factory.listProperty(String.class).empty();
        forceReleaseLinux = factory.property(Boolean.class);
        linkage = factory.property(Linkage.class);
        preferCLang = factory.property(Boolean.class);
    }

    Property<String> getVersion() {
        return version;
    }

    boolean hasVersion() {
        return hasStringProperty(version);
    }

    Property<String> getLocalPath() {
        return localPath;
    }

    boolean hasLocalPath() {
        return hasStringProperty(localPath);
    }

    Property<String> getServerUrl() {
        return serverUrl;
    }

    boolean hasServerUrl() {
        return hasStringProperty(serverUrl);
    }

    ListProperty<String> getComponents() {
        return components;
    }

    boolean hasComponents() {
        return components.isPresent();
    }

    Property<Boolean> getForceReleaseLinux() {
        return forceReleaseLinux;
    }

    boolean hasForceReleaseLinux() {
        return forceReleaseLinux.isPresent();
    }

    Property<Linkage> getLinkage() {
        return linkage;
    }

    boolean hasLinkage() {
        return linkage.isPresent();
    }

    Property<Boolean> getPreferCLang() {
        return preferCLang;
    }

    boolean hasPreferCLang() {
        return preferCLang.isPresent();
    }

    /**
     * A value of only spaces, such as "  ", trims to empty and counts as missing, so getMetadata
     * treats a blank local path as unset and moves on to the server URL.
     */
    private static boolean hasStringProperty(Property<String> property) {
        return property.isPresent() && !property.get().trim().isEmpty();
    }

    private final Property<String> version;
    private final Property<String> localPath;
    private final Property<String> serverUrl;
    private final ListProperty<String> components;
    private final Property<Boolean> forceReleaseLinux;
    private final Property<Linkage> linkage;
    private final Property<Boolean> preferCLang;
}
