/*
 * Gradle task that fetches one file from a URL to a fixed path and skips the fetch when that file
 * already has content.
 */
package sybelix.gradle.cpp.llvm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.Channels;

import javax.inject.Inject;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.TaskAction;

public class TaskDownload extends DefaultTask
{
    /**
     * PluginImpl uses this as the task name, with the profile appended when profiles are
     * supported.
     */
    static final String Name = "llvmDownload";

    private final Property<URL> serverUrl;

    private final RegularFileProperty outputFile;

    /**
     * Arguments arrive in the order PluginImpl passes to createTask: object factory, URL, target
     * file.
     */
    @Inject
    public TaskDownload(ObjectFactory objectFactory, URL serverUrl, File file)
    {
        this.serverUrl = objectFactory.property(URL.class);
        this.serverUrl.set(serverUrl);
        this.outputFile = objectFactory.fileProperty();
        this.outputFile.set(file);
    }

    @Input
    public Property<URL> getServerUrl() { return this.serverUrl; }

    @OutputFile
    public RegularFileProperty getOutputFile()
    {
        return outputFile;
    }

    @TaskAction
    public void download()
    {
        // A missing file has length 0, so only an existing non-empty file counts as already
        // downloaded.
        if (outputFile.getAsFile().get().length() > 0)
            return;

        try
        {
            try (InputStream inStream = serverUrl.get().openStream();
                 FileOutputStream outStream = new FileOutputStream(outputFile.getAsFile().get()))
            {

                // Passing Long.MAX_VALUE copies from position 0 until the stream ends.
                outStream.getChannel().transferFrom(Channels.newChannel(inStream), 0, Long.MAX_VALUE);
            }
        }
        catch (Exception e)
        {
            // The partial file is removed so the length check does not skip the next run.
            outputFile.getAsFile().get().delete();
            throw new IllegalStateException("Download from '" + serverUrl.get() + "' failed with reason: " + e.getLocalizedMessage());
        }
    }
}
