/*
 * Gradle task that prints each string of a collection given at creation, indented by two spaces,
 * in the collection's iteration order.
 */
package sybelix.gradle.cpp.llvm;

import java.util.Collection;

import javax.inject.Inject;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

public class TaskDumpList extends DefaultTask
{
    private final Collection<String> list;

    @Inject
    public TaskDumpList(Collection<String> list)
    {
        this.list = list;
    }

    @TaskAction
    public void dump()
    {
        for (String item : list)
            System.out.println("  " + item);
    }
}
