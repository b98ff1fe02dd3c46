/*
 * Native kanban board for a React Native screen. BoardView fills the layout's board container with
 * one column per task list plus a trailing add-list column, and adds a row of view tabs or a
 * sprint spinner when the project uses views. Board state lives in static fields (currentProject,
 * dragController, updatedFromServer, emptyView) shared by all instances and by the view manager.
 * setProjectData has to run first: it inflates the layout, builds the ProjectManager and starts
 * the per-frame layout pass. Later props (server updates, filters, selections) reuse
 * currentProject and call loadView, which rebuilds every column.
 */
package pm.ora.mobile;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import pm.ora.mobile.adapters.ListAdapter;
import pm.ora.mobile.adapters.SprintsSpinnerAdapter;
import pm.ora.mobile.draggable.DragController;
import pm.ora.mobile.helpers.SortableElement;
import pm.ora.mobile.helpers.Utils;
import pm.ora.mobile.projectData.ProjectList;
import pm.ora.mobile.projectData.ProjectManager;
import pm.ora.mobile.projectData.ProjectStore;
import pm.ora.mobile.projectData.ProjectViews;
import pm.ora.mobile.projectData.Task;

@SuppressWarnings("FieldCanBeLocal")
public class BoardView extends FrameLayout {

    /**
     * Three states: null before setProjectData or after clearData, false once the initial data is
     * shown, and true once one server update has been accepted. setUpdatedProjectData acts only in
     * the false state.
     */
    public static Boolean updatedFromServer;
    /**
     * While this is non-null, setProjectData returns at once, so only the first projectData prop
     * is honoured until clearData runs.
     */
    public static ProjectManager currentProject;
    /**
     * Replaced whenever a project is loaded or reloaded. Each ListAdapter gets the instance that
     * is current when its column is built.
     */
    public static DragController dragController;
    /**
     * Child view handed over by the view manager. It is placed inside the add-list column only
     * when the project has no lists.
     */
    public static View emptyView;

    /**
     * Created by setupLayoutHack and null until project data is first set, so attach and detach do
     * nothing before that.
     */
    private Choreographer.FrameCallback layoutHack;

    /**
     * Resets the shared project state so the next board starts from scratch; the view manager
     * calls this for each new instance. emptyView and any running frame callback are left as they
     * are.
     */
    public static void clearData(){
        dragController = null;
        currentProject = null;
        updatedFromServer = null;
    }

    public BoardView(Context context) {
        super(context);
    }

    public BoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BoardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Both orientations lead to the same full rebuild. On phones this recomputes the column
        // widths, which come from the current display width.
        int ort = getResources().getConfiguration().orientation;
        if(ort == Configuration.ORIENTATION_LANDSCAPE) {
            loadView();
        }
        else {
            loadView();
        }
    }

    /**
     * Constructor used by the React Native view manager.
     */
    public BoardView(ThemedReactContext reactContext) {
        super(reactContext);
    }

    /**
     * The callback re-posts itself every frame, so children are measured, laid out and
     * global-layout listeners fired on every frame while the view is attached to a window.
     */
    void setupLayoutHack() {
        layoutHack = new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                // Children are sized to this view's own measured size on each frame, and listeners
                // on the view tree get a global-layout event each time.
                manuallyLayoutChildren();
                getViewTreeObserver().dispatchOnGlobalLayout();
                Choreographer.getInstance().postFrameCallback(this);
            }
        };
        Choreographer.getInstance().postFrameCallback(layoutHack);
    }

    /**
     * The layout hack stops while the board is out of a window and starts again, once, when it is
     * attached again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutHack != null) {
            // Removing before posting keeps at most one pending copy of the callback, so repeated
            // attaches do not double the per-frame work.
            Choreographer.getInstance().removeFrameCallback(layoutHack);
            Choreographer.getInstance().postFrameCallback(layoutHack);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layoutHack != null) {
            // Stops the per-frame loop; onAttachedToWindow restarts it.
            Choreographer.getInstance().removeFrameCallback(layoutHack);
        }
    }

    /**
     * Uses this view's last measured size. Before the first measure pass that size is 0, so
     * children stay 0x0 until a later frame.
     */
    void manuallyLayoutChildren() {
        // Manually layout the child's top,left,right,bottom
        // For simplicity I'm laying out all children the same
        // width and height as the layout itself.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(
                    MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY)
            );

            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    /**
     * Inflates the board layout and sets up snapping on phones. It then builds the drag controller
     * and the project before calling loadView, because loadView and the list adapters read both
     * statics.
     */
    public void setProjectData(String project){
        if (currentProject != null){
            return;
        }

        // Inflated with a null root and added as this view's child. The findViewById lookups in
        // setHorizontalSnapping and loadView need it to be added first.
        this.addView(inflate(getContext(), R.layout.board, null));
        Boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        // Snapping is wired only on phones, where each column is nearly as wide as the screen.
        if(!isTablet) {
            setHorizontalSnapping();
        }

        // Define drag behaviour.
        dragController = new DragController();

        // Project
        currentProject = new ProjectManager(project, this);
        currentProject.prepareData();

        // generate view.
        loadView();

        // Some strange hack DO NOT REMOVE
        this.setupLayoutHack();

        // We are not updated from server.
        updatedFromServer = false;
    }

    /**
     * The flag is set before the delayed work is posted, so a second call inside the 100 ms delay
     * is also ignored. The delayed run builds a new drag controller and ProjectManager in place of
     * the old ones, then rebuilds the columns.
     */
    public void setUpdatedProjectData(String project){
        if (updatedFromServer == null || updatedFromServer) {
            return;
        }

        updatedFromServer = true;

        // new Handler() binds to the calling thread's looper, so the rebuild runs on that thread
        // after 100 ms.
        Handler handler = new Handler();
        final BoardView board = this;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Define drag behaviour.
                dragController = new DragController();

                // Project
                currentProject = new ProjectManager(project, board);
                currentProject.prepareData();

                // generate view.
                loadView();
            }
        }, 100);
    }

    /**
     * A null filter is ignored when no filter is active. In every other case, including a null
     * that clears an active filter, the filter is applied, list contents are reset and the columns
     * are rebuilt after one second.
     */
    public void setFilteredTasks(String tasks){
        Handler handler = new Handler();
        final BoardView board = this;

        if (tasks == null && currentProject.filteredTasks == null){
            return;
        }


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                currentProject.setFilteredTasks(tasks);
                currentProject.resetListTasks();
                loadView();
            }
        }, 1000);
    }

    /**
     * Runs at once, with no delay. It first clears the selected flag on the previous selection's
     * tasks, then sets it on the new ids, so tasks that left the selection are unmarked. Ids with
     * no task in the map are skipped, and the parsed id list replaces currentProject.selectedTasks
     * as a whole.
     */
    public void setSelectedTasks(String tasks){
        SelectedTasks selectedTasks = new Gson().fromJson(tasks, SelectedTasks.class);

        Handler handler = new Handler();
        for(Integer taskId: currentProject.selectedTasks){
            Task task = currentProject.tasks.get(taskId);
            if (task != null) {
                task.selected = false;
            }
        }
        currentProject.selectedTasks = selectedTasks.tasks;
        for(Integer taskId: currentProject.selectedTasks){
            Task task = currentProject.tasks.get(taskId);
            if (task != null) {
                task.selected = true;
            }
        }
        currentProject.resetListTasks();
        loadView();
    }

    public void setHorizontalSnapping() {
        final HorizontalScrollView horizontalScrollView = findViewById(R.id.horizontalViewScroll);
        final LinearLayout horizontalContainer = findViewById(R.id.board);
        // Snaps to a column when the finger lifts. The swipe direction chooses a focus point a
        // quarter of the viewport in from one side, and the column under that point is centred.
        horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {

            // Raw x where the gesture began; null between gestures. It is kept on the listener so
            // it lasts across events.
            Float startPoint = null;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_DOWN:
                        // Only the first DOWN or MOVE sets it; otherwise each MOVE would drag the
                        // start point along with the finger.
                        if (startPoint == null){
                            startPoint = event.getRawX();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // calculate which child view is predominant
                        if (v.getScrollX() == 0 || v.getScrollX() == v.getMeasuredWidth()) {
                            // When the scroll is 0 or equals the viewport width, the gesture is
                            // consumed without snapping and the start point is reset.
                            startPoint = null;
                            return true;
                        }

                        Float end = event.getRawX();
                        // An UP with no recorded start falls back to default scrolling.
                        if (startPoint == null){
                            return false;
                        }

                        Boolean right = end > startPoint;
                        startPoint = null;
                        int width = v.getMeasuredWidth();
                        // Example: a 1000 px viewport gives snapEvery 250. A swipe with the finger
                        // moving right at scrollX 2000 puts focusX at 2250, a quarter in from the
                        // left edge; a leftward swipe would put it at 2750.
                        int snapEvery = width / 4;
                        int focusX = right ? snapEvery : width - snapEvery;
                        int scrollX = v.getScrollX();
                        focusX = scrollX + focusX;
                        Rect  rect = new Rect();
                        for (int i = 0; i < horizontalContainer.getChildCount(); i++) {
                            View child = horizontalContainer.getChildAt(i);
                            // The hit rect is in the container's coordinates, the same space as
                            // the child.getLeft() value used for the scroll target.
                            child.getHitRect(rect);
                            if ((rect.left < focusX) && (focusX < rect.right)) { // hit test
                                // Scroll target that centres the hit column: its left edge minus
                                // half the width plus half the column width.
                                int focusedChildX = child.getLeft() - (width/2) + (child.getWidth()/2);
                                // With the numbers above, a 950 px column at left 1950 is centred
                                // by scrolling to 1950 - 500 + 475 = 1925.
                                horizontalScrollView.smoothScrollTo(focusedChildX, 0);
                                return true; // we handled the scroll, don't perform default scrolling
                            }
                        }
                        // When the focus point lands in padding or past the last column, the
                        // normal fling continues.
                        return false; // do default scrolling
                }
                // do default scrolling
                return false;
            }
        });
    }

    /**
     * Clears the board container and inflates the columns again. When views are enabled it
     * refreshes the tabs, picks the selected view (falling back to the view under key 0) and
     * inflates that view's lists; otherwise it inflates all project lists. Both paths end with the
     * add-list column. It returns early if the board layout has not been added yet.
     */
    public void loadView(){
        ViewGroup group = findViewById(R.id.board);
        if (group == null){
            return;
        }

        // removeAllViewsInLayout clears the columns without requesting a layout pass.
        group.removeAllViewsInLayout();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Map<Integer, ProjectViews> views = currentProject.views;
        if (currentProject.features().views) {
            this.inflateViews(views);

            ProjectViews view = views.get(currentProject.selectedView);
            if (view == null) {
                view = views.get(0);
            }

            if (view.lists != null) {
                List<ProjectList> lists = view.lists;

                // Sorts the view's own list in place, so its order stays changed for later
                // readers.
                Collections.sort(lists, new SortableElement.SortByRoll());
                Integer index = 0;

                // In a sprint view only the first column (index 0) shows a header; in other views
                // every column does.
                Boolean showHeader = !view.isSprintView();
                for (ProjectList list : lists) {
                    this.inflateList(group, inflater, list,  showHeader || index.equals(0), index);
                    index++;
                }
            }

            inflateAddListButton(group, inflater, view);
        } else {
            Map<Integer, ProjectList> lists = currentProject.lists;
            // Convert lists to ArrayList to sort
            List<ProjectList> listsArray = new ArrayList<ProjectList>(lists.values());
            Collections.sort(listsArray, new SortableElement.SortByRoll());
            Integer index = 0;

            for (ProjectList list : listsArray) {
                this.inflateList(group, inflater, list, true, index);
                index++;
            }

            inflateAddListButton(group, inflater, null);
        }
    }

    /**
     * Rebuilds the row of view tabs. Views with active false are skipped, and a null active counts
     * as active. The selected view of type 1 becomes a sprint spinner; every other view becomes a
     * title tab that is highlighted when selected. Sorting by roll happens only on API 24 and
     * above; below that, tabs follow the map's value order.
     */
    public void inflateViews(Map<Integer, ProjectViews> views){
        final LinearLayout viewsLayout = findViewById(R.id.viewsContainer);
        viewsLayout.removeAllViewsInLayout();

        List<ProjectViews> viewsArray = new ArrayList<ProjectViews>(views.values());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Collections.sort(viewsArray, new SortableElement.SortByRoll());
        }

        final ProjectManager manager = currentProject;
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (final ProjectViews projectView : viewsArray) {
            if (projectView.active == null || projectView.active) {
                boolean isSprintView = projectView.type != null && projectView.type.equals(1);
                boolean isCurrentView = projectView.id.equals(manager.selectedView);

                if(isSprintView && isCurrentView) {
                    final Spinner sprintSpinner = new Spinner(getContext());
                    viewsLayout.addView(sprintSpinner);
                    // The spinner is recreated on every rebuild, so it restores the position saved
                    // in the manager.
                    SprintsSpinnerAdapter adapter = new SprintsSpinnerAdapter(getContext(), manager.futureSprints());
                    sprintSpinner.setAdapter(adapter);
                    sprintSpinner.setSelection(manager.selectedSprintSpinnerPosition);

                    // The position is saved on every selection. selectView runs only while this
                    // view is still selected and the chosen sprint differs from
                    // manager.selectedSprint, so picking the current sprint again changes nothing.
                    sprintSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // Get the selected Sprint
                            ProjectStore.Sprints sprint = (ProjectStore.Sprints)adapterView.getItemAtPosition(i);
                            // Update the spinner position value
                            manager.selectedSprintSpinnerPosition = i;
                            // If its not the same as the current sprint
                            if(manager.selectedView.equals(projectView.id) && manager.selectedSprint != sprint.id) {
                                // Change the sprint
                                manager.selectView(projectView.id, sprint.id);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                }
                else {
                    ViewGroup viewLayout = (ViewGroup) inflater.inflate(R.layout.view, null);
                    viewsLayout.addView(viewLayout);

                    TextView viewTitle = viewLayout.findViewById(R.id.view_title);
                    if (projectView.id.equals(manager.selectedView)) {
                        viewTitle.setBackgroundResource(R.drawable.selected_view);
                        viewTitle.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        viewTitle.setTextColor(getResources().getColor(R.color.subtle));
                    }

                    String viewName = projectView.title;
                    // For the sprint view, the tab shows the current sprint's title when
                    // manager.sprints has an entry for selectedSprint; otherwise it shows the
                    // view's own title.
                    if(isSprintView) {
                        // Check if we can get a current sprint
                        ProjectStore.Sprints currentSprint = manager.sprints.get(manager.selectedSprint);
                        // If we can
                        if (currentSprint != null) {
                            // Use the name of the actual Sprint as the view title
                            viewName = currentSprint.title;
                        }
                    }
                    viewTitle.setText(viewName);
                    viewTitle.setOnClickListener(projectView.clickListener(currentProject));
                }
            }
        }
    }

    /**
     * Builds one column: 300 dp wide on tablets, and on phones the screen width minus 50 dp. On
     * phones the first column also sets the board's left padding to centre it. Example: on a 1080
     * px screen where 50 dp is 150 px and 8 dp is 24 px, columns are 930 px and the padding is
     * (1080 - 930 - 24) / 2 = 63 px.
     */
    private void inflateList(ViewGroup layout, LayoutInflater inflater, ProjectList list, Boolean showHeader, Integer index){

        Resources resources = getResources();
        boolean isTablet = resources.getBoolean(R.bool.isTablet);

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.list_column, null);
        Integer listSize = Utils.dpToPixels(this.getContext(), 300.0f);
        if (!isTablet) {
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            listSize = displayMetrics.widthPixels - Utils.dpToPixels(this.getContext(), 50.0f);
            if (index.equals(0)) {
                Integer padding = (displayMetrics.widthPixels - listSize - Utils.dpToPixels(this.getContext(), 8.0f)) / 2;
                layout.setPadding(padding, 0, 0, 0);
            }
        }
        view.setLayoutParams(new ViewGroup.LayoutParams(listSize, ViewGroup.LayoutParams.WRAP_CONTENT));

        layout.addView(view);

        list.styleList(view, resources, showHeader);

        RecyclerView recyclerView = view.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        ListAdapter adapter = new ListAdapter(list.items, dragController, this.getContext(), currentProject, list.id, showHeader);
        recyclerView.setAdapter(adapter);
        adapter.setRv(recyclerView);
        // Overwritten on each rebuild, so list.adapter points at the adapter of the newest column
        // for that list.
        list.adapter = adapter;
    }



    /**
     * Appends the trailing add-list column. Clicking its button swaps the button for an input row
     * and shows the keyboard. Cancel clears the text and hides the row. Submit sends the typed
     * title to React through BoardViewManager.addList and hides the row without clearing the
     * field. The keyboard's Done action triggers submit.
     */
    private void inflateAddListButton(ViewGroup group, LayoutInflater inflater, final ProjectViews view){
        Resources r = getResources();
        boolean isTablet = r.getBoolean(R.bool.isTablet);

        final ViewGroup addListView = (ViewGroup) inflater.inflate(R.layout.add_list, null);

        Integer listSize = Utils.dpToPixels(this.getContext(), 300.0f);
        // The empty view is placed here only when the project has no lists and React has supplied
        // one.
        if(currentProject.lists.size() == 0 && emptyView != null) {
            final ViewGroup fragment = addListView.findViewById(R.id.emptyListFragment);
            // The empty view still sits in the add-list column of the previous build.
            if(emptyView.getParent() != null) {
                ((ViewGroup) emptyView.getParent()).removeView(emptyView);
            }
            fragment.addView(emptyView);
        }
        if(!isTablet) {
            listSize = getContext().getResources().getDisplayMetrics().widthPixels - Utils.dpToPixels(this.getContext(), 50.0f);
        }

        final View button = addListView.findViewById(R.id.addList);
        // The cancel, submit and Done listeners are set again on each click, replacing the earlier
        // ones, because each view holds one listener of each kind.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                final View container = addListView.findViewById(R.id.addListInputContainer);
                container.setVisibility(View.VISIBLE);
                button.setVisibility(View.GONE);
                final TextInputEditText field = container.findViewById(R.id.addListInput);
                field.requestFocus();
                final InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);

                container.findViewById(R.id.addListCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View cancelView) {
                        field.setText("");
                        button.setVisibility(View.VISIBLE);
                        container.setVisibility(View.GONE);
                        imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
                    }
                });

                final View submit = container.findViewById(R.id.addListSubmit);
                submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View submitView) {
                        String title = field.getText().toString();
                        // viewId is null on the no-views path, and addList then leaves it out of
                        // the event.
                        Integer viewId = view != null ? view.id : null;
                        BoardViewManager.addList(currentProject.projectId, viewId, title);
                        button.setVisibility(View.VISIBLE);
                        container.setVisibility(View.GONE);
                        imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
                    }
                });

                field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            submit.performClick();
                            return true;
                        }
                        return false;
                    }
                });

            }
        });

        addListView.setLayoutParams(new ViewGroup.LayoutParams(listSize, ViewGroup.LayoutParams.WRAP_CONTENT));

        group.addView(addListView);
    }

}
