/*
 * Builds a ProjectManager from the sample project file and checks how prepareData lays out tasks,
 * lists, views, members and sprints, and how a filter or a list update changes them.
 */
package pm.ora.mobile.projectData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The rules by which ProjectManager fills lists and views from the project and its updates. */
@RunWith(RobolectricTestRunner.class)
public class ProjectManagerTest {
    private ProjectManager manager;

    @Before
    public void prepareSampleProject() throws Exception {
        // The file path is relative to the working directory the tests run in; prepareData must
        // run before lists, views and sprints are read.
        manager = new ProjectManager(new String(Files.readAllBytes(Paths.get("example/sample-project.json")), "UTF-8"), null);
        manager.prepareData();
    }

    private static List<String> titles(List<Task> tasks) {
        List<String> titles = new ArrayList<>();
        for (Task task : tasks) {
            titles.add(task.title);
        }
        return titles;
    }

    @Test
    public void prepareDataFillsShownListsWithShownTasksInPositionOrder() {
        // List 11 holds its shown tasks by position; list 13's tasks are archived, so that list is
        // empty while task 104 stays in the tasks map, and archived list 14 is left out.
        assertEquals("[Write the API docs, Design the login screen]", titles(manager.lists.get(11).items).toString());
        assertTrue("archived tasks stay out of lists", manager.lists.get(13).items.isEmpty());
        assertTrue("but stay in the task map", manager.tasks.containsKey(104));
        assertTrue("archived lists stay out", !manager.lists.containsKey(14));
        assertEquals("lists without a view belong to view 0", 3, manager.views.get(0).lists.size());
        assertEquals("Ana Lee", manager.members.get(5).fullName);
    }

    @Test
    public void futureSprintsPutActiveThenUnactiveThenTheRest() {
        List<String> order = new ArrayList<>();
        for (ProjectStore.Sprints sprint : manager.futureSprints()) {
            order.add(sprint.title);
        }
        // Active Sprint 4 leads, unactive Sprint 5 follows and Sprint 3 is last; selectedSprint is
        // set to the first one's id, 41.
        assertEquals("[Sprint 4, Sprint 5, Sprint 3]", order.toString());
        assertEquals("the first future sprint is selected", Integer.valueOf(41), manager.selectedSprint);
    }

    @Test
    public void theFilterKeepsOnlyItsTasksAndAFilterWithoutTasksHidesAll() {
        // resetListTasks has to follow each setFilteredTasks to rebuild the lists. A filter naming
        // 101 keeps just that task, one with no tasks key hides all, and null drops the filter,
        // bringing back both.
        manager.setFilteredTasks("{\"tasks\":[101]}");
        manager.resetListTasks();
        assertEquals("[Design the login screen]", titles(manager.lists.get(11).items).toString());
        manager.setFilteredTasks("{}");
        manager.resetListTasks();
        assertTrue(manager.lists.get(11).items.isEmpty());
        manager.setFilteredTasks(null);
        manager.resetListTasks();
        assertEquals(2, manager.lists.get(11).items.size());
    }

    @Test
    public void aListMovedToAnotherViewLeavesItsOldViewAndKeepsItsTasks() {
        // Moving list 11 to view 300 takes it out of view 0 (3 lists down to 2) and puts it first
        // in view 300, ahead of Next quarter, with its two tasks kept.
        manager.updateList(11, "{\"id\":11,\"projectId\":7,\"viewId\":300,\"title\":\"To do\",\"position\":0,\"archived\":false}");
        assertEquals(2, manager.views.get(0).lists.size());
        assertEquals("[To do, Next quarter]", "[" + manager.views.get(300).lists.get(0).title + ", "
                + manager.views.get(300).lists.get(1).title + "]");
        assertEquals(2, manager.lists.get(11).items.size());
    }
}
