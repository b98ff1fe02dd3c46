package pm.ora.mobile.projectData;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import pm.ora.mobile.BoardView;
import pm.ora.mobile.BoardViewManager;
import pm.ora.mobile.R;
import pm.ora.mobile.adapters.ListAdapter;
import pm.ora.mobile.helpers.SortableElement;

/**
 * A column of the board. Its items are the tasks it shows, kept by ProjectManager.
 */
public class ProjectList extends SortableElement {
    public Integer projectId;
    /** Null for a list of view 0. */
    public Integer viewId;
    public String title;
    public Boolean archived;

    /**
     * transient keeps these out of serialization. items is filled by updateListItems.
     */
    public transient List<Task> items = new ArrayList<>();
    public transient ListAdapter adapter;

    /**
     * Fills the column's header with the title and its actions, or hides it.
     */
    public void styleList(ViewGroup column, Resources resources, Boolean showHeader) {
        // showHeader is unboxed here, so a null throws.
        column.findViewById(R.id.listHeader).setVisibility(showHeader ? View.VISIBLE : View.GONE);
        ((TextView) column.findViewById(R.id.listTitle)).setText(title);
        column.findViewById(R.id.listEdit).setOnClickListener(v -> BoardViewManager.editList(projectId, id));
        column.findViewById(R.id.listDelete).setOnClickListener(v -> BoardViewManager.deleteList(projectId, id));
    }

    /**
     * Refills items in place with this list's shown tasks, in position order.
     */
    public void updateListItems(Map<Integer, Task> tasks) {
        // A null filter shows every task; otherwise only tasks whose ids it holds are shown.
        // contains is a linear search for each task.
        List<Integer> filteredTasks = BoardView.currentProject.filteredTasks;
        // The list is cleared in place rather than replaced, so whatever holds this list sees the
        // new contents.
        items.clear();
        for (Task task : tasks.values()) {
            // Calling id.equals first means a task with a null listId is skipped instead of
            // throwing.
            if (id.equals(task.listId) && !task.archived && !task.deleted
                    && (filteredTasks == null || filteredTasks.contains(task.id))) {
                items.add(task);
            }
        }
        // Tasks without a position come first, and tasks with equal positions keep their map
        // order.
        Collections.sort(items, new SortableElement.SortByRoll());
    }
}
