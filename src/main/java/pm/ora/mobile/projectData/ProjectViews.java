package pm.ora.mobile.projectData;

import android.view.View;

import java.util.List;

import pm.ora.mobile.helpers.SortableElement;

/**
 * A view of the project: a tab with its own lists. Type 1 is a sprint view.
 */
public class ProjectViews extends SortableElement {
    public Integer projectId;
    public String title;
    public Integer type;
    public Boolean active;

    /** Filled by ProjectManager; null while the view has no lists. */
    public transient List<ProjectList> lists;

    public boolean isSprintView() {
        // equals avoids unboxing, so a null type is simply not a sprint view.
        return type != null && type.equals(1);
    }

    /** Shows this view's lists, keeping the selected sprint. */
    public View.OnClickListener clickListener(final ProjectManager manager) {
        // The lambda reads id when it is clicked, not when the listener is built.
        return v -> manager.selectView(id, null);
    }
}
