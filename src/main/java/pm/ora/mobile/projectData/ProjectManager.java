package pm.ora.mobile.projectData;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import pm.ora.mobile.BoardView;
import pm.ora.mobile.helpers.Debouncer;
import pm.ora.mobile.helpers.SortableElement;
import pm.ora.mobile.helpers.Utils;
import pm.ora.mobile.projectData.ProjectStore.Features;
import pm.ora.mobile.projectData.ProjectStore.Members;
import pm.ora.mobile.projectData.ProjectStore.Milestones;
import pm.ora.mobile.projectData.ProjectStore.Sprints;
import pm.ora.mobile.projectData.ProjectStore.TaskTypes;

/**
 * Project manager that provides data manipulation and updating methods for the project model.
 *
 */
public class ProjectManager {

    private Gson gson = new Gson();
    private ProjectStore project;
    public int projectId;

    public Map<Integer, ProjectList> lists;
    public Map<Integer, Task> tasks;
    public Map<Integer, Labels> labels;
    public Map<Integer, Members> members;
    public Map<Integer, TaskTypes> taskTypes;
    public Map<Integer, Milestones> milestones;
    public Map<Integer, Sprints> sprints;
    public Map<Integer, ProjectViews> views;
    public ArrayList<Integer> selectedTasks;
    public Integer selectedView = 0;
    public Integer selectedSprint = 0;
    public Integer selectedSprintSpinnerPosition = 0;
    public ArrayList<Integer> filteredTasks;


    private BoardView board;

    /**
     * Initialize project model.
     * @param project JSON data of project
     * @param board initialized board
     */
    public ProjectManager(String project, final BoardView board) {
        this.lists = new HashMap<>();
        this.tasks = new HashMap<>();
        this.labels = new HashMap<>();
        this.members = new HashMap<>();
        this.taskTypes = new HashMap<>();
        this.milestones = new HashMap<>();
        this.sprints = new HashMap<>();
        this.views = new HashMap<>();
        this.selectedTasks = new ArrayList<>();

        // Only the parsed store is kept here; the lookup maps stay empty until prepareData() fills
        // them.
        this.project = gson.fromJson(project, ProjectStore.class);
        this.board = board;

    }

    /**
     * Must run once before any update method, since those read from the maps filled here. List
     * items are appended, not cleared, so lists are assumed to start with empty items.
     */
    public void prepareData() {
        this.projectId = project.projectData.id;

        List<ProjectList> lists = this.project.lists;
        for(int i = 0; i < lists.size(); i++){
            ProjectList li = lists.get(i);
            // Archived lists never enter the map, so their tasks find no list below and are not
            // shown.
            if(!li.archived) {
                this.lists.put(li.id, li);
            }
        }

        List<Task> tasks = this.project.tasks;
        // Sorting before insertion means each list's items come out already in roll order, without
        // a sort per list.
        Collections.sort(tasks, new SortableElement.SortByRoll());
        for(int i = 0; i < tasks.size(); i++){
            Task ta = tasks.get(i);
            // Every task goes into the map, archived and deleted ones included. Only visible tasks
            // are added to list items.
            this.tasks.put(ta.id, ta);

            if(!ta.archived && !ta.deleted) {
                ProjectList list = this.lists.get(ta.listId);
                // A null filteredTasks means no filter. A non-null but empty filter hides every
                // task.
                if(list != null && (this.filteredTasks == null || this.filteredTasks.contains(ta.id))) {
                    list.items.add(ta);
                }
            }
        }

        List<ProjectViews> views = this.project.views;
        for(int i = 0; i < views.size(); i++){
            ProjectViews vi = views.get(i);
            this.views.put(vi.id, vi);
        }

        for (Map.Entry<Integer, ProjectList> entry : this.lists.entrySet()) {
            ProjectList value = entry.getValue();
            // A list with no viewId belongs to view 0.
            ProjectViews vi = this.views.get((value.viewId != null ? value.viewId : 0));
            if(vi != null) {
                if(vi.lists == null) {
                    vi.lists = new ArrayList<>();
                }

                // Lists are added in HashMap order here and are not sorted by roll, unlike in
                // addList and updateList.
                vi.lists.add(value);
            }
        }

        List<Labels> labels = this.project.labels;
        for(int i = 0; i < labels.size(); i++){
            Labels la = labels.get(i);
            this.labels.put(la.id, la);
        }

        List<Members> members = this.project.developers;
        for(int i = 0; i < members.size(); i++){
            Members me = members.get(i);
            // Members are keyed by devId, not by their own id.
            this.members.put(me.devId, me);
        }

        List<TaskTypes> taskTypes = this.project.taskTypes;
        for(int i = 0; i < taskTypes.size(); i++){
            TaskTypes ta = taskTypes.get(i);
            this.taskTypes.put(ta.id, ta);
        }

        List<Milestones> mil = this.project.milestones;
        for(int i = 0; i < mil.size(); i++){
            Milestones mi = mil.get(i);
            this.milestones.put(mi.id, mi);
        }

        List<Sprints> spr = this.project.sprints;
        for(int i = 0; i < spr.size(); i++){
            Sprints sp = spr.get(i);
            this.sprints.put(sp.id, sp);
        }
        // The first entry is an active sprint when one exists. With no sprints, selectedSprint
        // keeps its previous value.
        ArrayList<Sprints> future = futureSprints();
        if(future.size() > 0) {
            selectedSprint = future.get(0).id;
        }
    }

    /**
     * Sorted sprint list. First come active sprints, then unactive sprints,
     * then all others.
     */
    public ArrayList<Sprints> futureSprints() {
        ArrayList<Sprints> sprints = new ArrayList<>();
        ArrayList<Sprints> completed = new ArrayList<>();

        for(Sprints s : this.sprints.values()) {
            if(s.state.equals("active")) {
                sprints.add(0, s);
            } else if(s.state.equals("unactive")) {
                sprints.add(s);
            } else {
                completed.add(s);
            }
        }
        for(Sprints c : completed) {
            sprints.add(c);
        }
        return sprints;
    }

    /**
     * Feature flags of project.
     * @return features
     */
    public Features features() {
        return this.project.features;
    }

    /**
     * Returns true if currently displayed view is sprint type
     * If no views available or selected view is undefined "false"
     * is returned.
     * @return result
     */
    public Boolean isCurrentViewSprintView() {
        ProjectViews selectedView = this.views.get(this.selectedView);
        // Only view type 1 counts as a sprint view. With selectedView at its default 0 and no view
        // 0, this is false.
        if (selectedView != null && selectedView.type != null && selectedView.type.equals(1)) {
            return true;
        }

        return false;
    }


    /**
     * Assign selected values and resort tasks in list.
     * Notifies the board to load view.
     * @param view ID of view
     * @param sprint ID of sprint
     */
    public void selectView(Integer view, Integer sprint) {
        if (view.equals(this.selectedView) && sprint != null && sprint.equals(this.selectedSprint)) {
            return;
        }
        this.selectedView = view;

        if (sprint != null) {
            this.selectedSprint = sprint;
        }

        this.tasksByLists();
        this.board.loadView();
    }

    /**
     * Clear all lists in project and refill them with tasks, only those of
     * the selected sprint when the current view is a sprint view.
     */
    private void tasksByLists() {
        Boolean isCurrentViewSprintView = this.isCurrentViewSprintView();
        for (final ProjectList li : lists.values()) {
            li.items.clear();
        }

        ArrayList<Task> tasksArray = new ArrayList<>(this.tasks.values());
        Collections.sort(tasksArray, new SortableElement.SortByRoll());
        for (Task ta : tasksArray) {
            ProjectList list = lists.get(ta.listId);

            if(!ta.archived && !ta.deleted  && list != null &&
              (!isCurrentViewSprintView || (ta.sprintId != null && ta.sprintId.equals(this.selectedSprint)))) {
                list.items.add(ta);
            }
        }
    }

    /**
     * Notifies list that data set changed, debounced.
     * @param list list
     */
    private void updateListView(final ProjectList list) {
        final BoardView board = this.board;
        final ProjectManager manager = this;

        // Debounced so notifyDataSetChanged runs only once in a short amount of time.
        new Debouncer().debounce(Void.class, new Runnable() {
            @Override
            public void run() {
                board.post(new Runnable() {
                    @Override
                    public void run() {
                        if (list.adapter != null) {
                            // In sprint views an edit can move a task into or out of the selected
                            // sprint, so every list is rebuilt before the adapter is told.
                            if (manager.isCurrentViewSprintView()) {
                                manager.tasksByLists();
                            }
                            list.adapter.notifyDataSetChanged();
                        }
                    }

                });
            }

        }, 300, TimeUnit.MILLISECONDS);
    }

    /**
     * Call loadView() on board with debouncer to prevent
     * multiple calls and lags.
     */
    private void updateBoard() {

        final BoardView board = this.board;
        if (board != null) {

            // Debounced so loadView runs only once in a short amount of time.
            new Debouncer().debounce(Void.class, new Runnable() {
                @Override
                public void run() {
                    board.post(new Runnable() {
                        @Override
                        public void run() {
                            board.loadView();
                        }
                    });
                }

            }, 300, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Update task in model when item changed, notify board (list and all lists) about
     * new data.
     * @param id ID of task
     * @param newItem JSON data of new item
     */
    public void updateTask(final int id, String newItem) {

        Task newTask = this.gson.fromJson(newItem, Task.class);
        final Task currentTask = this.tasks.get(id);

        if(currentTask != null && currentTask.id.equals(newTask.id)) {

            // Replace current task with new task
            this.tasks.put(newTask.id, newTask);

            if(!currentTask.listId.equals(newTask.listId)) {

                // Task changed list, remove item
                ProjectList oldList = this.lists.get(currentTask.listId);
                if(oldList != null) {
                    // Looked up with the old instance, which is the one held in the list items.
                    int index = Utils.getTaskIndex(oldList.items, currentTask);

                    if(index != -1) {
                        oldList.items.remove(index);
                        this.updateListView(oldList);
                    } else {
                        // The task was not found in the old list, so its items are rebuilt from
                        // the task map instead.
                        oldList.updateListItems(this.tasks);
                    }
                }

                ProjectList newList = this.lists.get(newTask.listId);
                if(newList != null) {
                    int index = Utils.getTaskIndex(newList.items, currentTask);

                    if(index == -1) {
                        newList.items.add(newTask);
                    } else {
                        // Index exists already
                        newList.updateListItems(this.tasks);
                    }

                    Collections.sort(newList.items, new SortableElement.SortByRoll());
                    this.updateListView(newList);
                }


            } else {

                // Same list but a new position, so only a resort is needed.
                if(!currentTask.position.equals(newTask.position)) {
                    // Item changed position, only resort items
                    ProjectList currentList = this.lists.get(currentTask.listId);
                    if(currentList != null) {
                        currentList.updateListItems(this.tasks);
                        Collections.sort(currentList.items, new SortableElement.SortByRoll());
                        this.updateListView(currentList);
                    }
                } else {
                    // Other event, set data to list
                    ProjectList currentList = this.lists.get(currentTask.listId);
                    int index = currentList != null ? Utils.getTaskIndex(currentList.items, currentTask) : -1;
                    if(index != -1) {
                        currentList.items.set(index, newTask);
                    }
                    if(currentTask.currentHolder != null && currentTask.context != null) {
                        this.board.post(new Runnable() {
                            @Override
                            public void run() {
                                newTask.populateCell(currentTask.currentHolder, currentTask.context);
                            }
                        });
                    }
                }

            }
        }
    }

    /**
     * Insert task from JSON to lists and update board.
     * @param id ID of task
     * @param newItem JSON data of new item
     */
    public void newTask(int id, String newItem) {

        Task newTask = this.gson.fromJson(newItem, Task.class);

        // Events for another project, or with an id that disagrees with the JSON, are ignored.
        if(newTask.id.equals(id) && newTask.projectId.equals(this.project.projectData.id)) {
            Log.d("NEWTASK", newItem);

            // Set task to tasks hash
            this.tasks.put(newTask.id, newTask);

            ProjectList list = this.lists.get(newTask.listId);
            if (list != null) {
                list.items.add(newTask);

                // Resort and add task to list
                Collections.sort(list.items, new SortableElement.SortByRoll());
                this.updateListView(list);
                // A new task appended while the bottom placeholder shows is scrolled into view.
                if(list.adapter != null && list.adapter.showPlaceholderBottom) {
                    list.adapter.scrollBottom();
                }
            }

        }
    }

    /**
     * Delete task from model and update board.
     * @param id ID of task
     * @param removeItem JSON data of removed task
     */
    public void removeTask(int id, String removeItem) {
        Task removeTask = this.gson.fromJson(removeItem, Task.class);
        Task currentTask = this.tasks.get(id);

        if(currentTask != null && currentTask.id.equals(removeTask.id)) {
            // The removed task is kept in the map with its new data rather than deleted from it.
            // Only the list items lose it.
            this.tasks.put(removeTask.id, removeTask);

            ProjectList oldList = this.lists.get(currentTask.listId);
            if (oldList != null) {
                int index = Utils.getTaskIndex(oldList.items, currentTask);
                if(index != -1) {
                    oldList.items.remove(index);
                    this.updateListView(oldList);
                }
            }
        }
    }

    /**
     * Replace list in model by new list in JSON data and update board.
     * @param id ID of list
     * @param newItem JSON data of new item
     */
    public void updateList(int id, String newItem) {
        ProjectList newList = this.gson.fromJson(newItem, ProjectList.class);
        ProjectList currentList = this.lists.get(id);

        if(currentList != null && currentList.id.equals(newList.id)) {

            // Set list data to current list i.e removed or added tasks
            newList.items = currentList.items;
            this.lists.put(newList.id, newList);

            if (newList.viewId != currentList.viewId) {

                // List changed to other view
                ProjectViews oldView = this.views.get((currentList.viewId != null ? currentList.viewId : 0));
                if (oldView != null && oldView.lists != null) {
                    int index = oldView.lists.indexOf(currentList);
                    oldView.lists.remove(index);
                }

                ProjectViews newView = this.views.get((newList.viewId != null ? newList.viewId : 0));
                if (newView != null) {
                    if (newView.lists == null) {
                        newView.lists = new ArrayList<>();
                    }
                    newView.lists.add(newList);

                    // Lists within a view stay in roll order.
                    Collections.sort(newView.lists, new SortableElement.SortByRoll());
                }
            } else if(newList.position != currentList.position) {

                ProjectViews view = this.views.get((currentList.viewId != null ? currentList.viewId : 0));
                if (view != null && view.lists != null) {
                    view.lists.remove(view.lists.indexOf(currentList));
                    view.lists.add(newList);
                    Collections.sort(view.lists, new SortableElement.SortByRoll());
                }


            }

            this.updateBoard();
        }
    }

    /**
     * Remove list from model and update board.
     * @param id ID of list
     * @param removeItem JSON data of removed item
     */
    public void removeList(int id, String removeItem) {
        ProjectList removeList = this.gson.fromJson(removeItem, ProjectList.class);
        ProjectList currentList = this.lists.get(id);

        if(currentList != null && currentList.id.equals(removeList.id)) {
            // The list leaves its view before it leaves the map, so no view keeps a list that the
            // map has lost.
            ProjectViews view = this.views.get((currentList.viewId != null ? currentList.viewId : 0));
            if (view != null && view.lists != null) {
                view.lists.remove(view.lists.indexOf(currentList));
            }

            this.lists.remove(currentList.id);
            this.updateBoard();
        }
    }

    /**
     * Insert new list in model from JSON data and update board.
     * @param id ID of list
     * @param newItem JSON data of added item
     */
    public void addList(int id, String newItem) {
        ProjectList newList = this.gson.fromJson(newItem, ProjectList.class);
        if(newList.id.equals(id) && newList.projectId.equals(this.project.projectData.id)) {
            this.lists.put(newList.id, newList);

            ProjectViews newView = this.views.get((newList.viewId != null ? newList.viewId : 0));
            if (newView != null) {
                if (newView.lists == null) {
                    newView.lists = new ArrayList<>();
                }

                newView.lists.add(newList);
                Collections.sort(newView.lists, new SortableElement.SortByRoll());
            }

            this.updateBoard();
        }
    }

    /**
     * Replace view in model from JSON data.
     * @param id ID of view
     * @param newItem JSON data of new item
     */
    public void updateView(int id, String newItem) {
        ProjectViews newView = this.gson.fromJson(newItem, ProjectViews.class);
        if(newView.id.equals(id) && newView.projectId.equals(this.project.projectData.id)) {
            ProjectViews currentView = this.views.put(newView.id, newView);
            // The view keeps its lists, as updateList keeps a list's items.
            if(currentView != null) {
                newView.lists = currentView.lists;
            }
            this.updateBoard();
        }
    }

    /**
     * Insert new view into model.
     * @param id ID of view
     * @param newItem JSON data of new view
     */
    public void newView(int id, String newItem) {
        ProjectViews newView = this.gson.fromJson(newItem, ProjectViews.class);
        if (newView.id.equals(id) && newView.projectId.equals(this.project.projectData.id)) {
            this.views.put(newView.id, newView);
            this.updateBoard();
        }
    }

    /**
     * Remove view from model.
     * @param id ID of view
     * @param removeItem JSON data of removed view
     */
    public void removeView(int id, String removeItem) {
        ProjectViews removeView = this.gson.fromJson(removeItem, ProjectViews.class);
        if (removeView.id.equals(id) && removeView.projectId.equals(this.project.projectData.id)) {
            this.views.remove(removeView.id);
            this.updateBoard();
        }
    }

    /**
     * Add sprint to model.
     * @param id ID of sprint
     * @param newItem JSON data of sprint
     */
    public void addSprint(int id, String newItem) {
        Sprints sprint = this.gson.fromJson(newItem, Sprints.class);
        if (sprint.id.equals(id) && sprint.projectId.equals(this.project.projectData.id)) {
            this.sprints.put(sprint.id, sprint);
            this.updateBoard();
        }
    }

    /**
     * Replace sprint in model.
     * @param id ID of sprint
     * @param newItem JSON data of sprint
     */
    public void updateSprint(int id, String newItem) {
        Sprints sprint = this.gson.fromJson(newItem, Sprints.class);
        if (sprint.id.equals(id) && sprint.projectId.equals(this.project.projectData.id)) {
            this.sprints.put(sprint.id, sprint);
            this.updateBoard();
        }
    }

    /**
     * Delete sprint from model.
     * @param id ID of sprint
     * @param removeItem JSON data of sprint
     */
    public void removeSprint(int id, String removeItem) {
        Sprints sprint = this.gson.fromJson(removeItem, Sprints.class);
        if (sprint.id.equals(id) && sprint.projectId.equals(this.project.projectData.id)) {
            this.sprints.remove(sprint.id);
            this.updateBoard();
        }
    }

    /**
     * Iterate over all lists and remove task placeholders.
     */
    public void removeTaskPlaceholders() {
        for(final ProjectList li : this.lists.values()) {
            if(li.adapter != null) {
                li.adapter.removePlaceholder();
            }
        }
    }


    /**
     * Set filtered tasks array or set null
     * @param data JSON data
     */
    public void setFilteredTasks(String data) {
        // null clears the filter. JSON without a "tasks" array gives an empty filter that hides
        // every task. Example: {"tasks":[3,7]} keeps only tasks 3 and 7. Every element must be
        // numeric.
        if (data == null) {
            this.filteredTasks = null;
            return;
        }

        JsonObject obj = this.gson.fromJson(data, JsonObject.class);
        int result;
        JsonArray jsonArr = obj.getAsJsonArray("tasks");
        ArrayList<Integer> tasks = new ArrayList<>();

        if (jsonArr != null) {
            int len = jsonArr.size();
            for (int i=0; i < len; i++) {
                result = jsonArr.get(i).getAsInt();
                tasks.add(result);
            }
        }
        this.filteredTasks = tasks;
    }

    /**
     * Remove tasks from all lists and add all tasks from tasks array
     *   to lists.
     */
    public void resetListTasks() {
        List<Task> tasksArray = new ArrayList<>(this.tasks.values());
        Collections.sort(tasksArray, new SortableElement.SortByRoll());
        tasksArray.sort(new SortableElement.SortByRoll());

        List<ProjectList> listsArray = new ArrayList<>(this.lists.values());
        for(int i = 0; i < listsArray.size(); i++){
            // Each list gets a fresh items list instead of a cleared one.
            listsArray.get(i).items = new ArrayList<>();
        }

        for(int i = 0; i < tasksArray.size(); i++){
            Task ta = tasksArray.get(i);
            this.tasks.put(ta.id, ta);

            if(!ta.archived && !ta.deleted) {
                ProjectList list = this.lists.get(ta.listId);
                if(list != null && (this.filteredTasks == null || this.filteredTasks.contains(ta.id))) {
                    list.items.add(ta);
                }
            }
        }
    }



}
