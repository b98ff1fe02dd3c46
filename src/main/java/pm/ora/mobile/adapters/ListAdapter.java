/*
 * Backs the RecyclerView of one board column. Each position maps to a card, an optional
 * placeholder task or a final add row, and every other method works through taskAt to make that
 * mapping. Tapping a card opens it, and tapping the add row asks BoardViewManager for a new task.
 * A long press starts a platform drag, and the shared DragController tracks that drag across
 * columns. As the pointer moves, the card passes between the columns' item lists, and on drop its
 * index goes to BoardViewManager.moveTask. setRv must be called before binding, scrolling or
 * dragging, because those steps use rv.
 */
package pm.ora.mobile.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import java.util.List;

import pm.ora.mobile.BoardViewManager;
import pm.ora.mobile.R;
import pm.ora.mobile.draggable.DragController;
import pm.ora.mobile.helpers.Utils;
import pm.ora.mobile.projectData.ProjectManager;
import pm.ora.mobile.projectData.Task;

/**
 * The cards of one column, then a row that adds a card. While a new card is pending, a placeholder
 * shows where it will go; while a card is dragged, it shows as a placeholder where it would land.
 */
public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ListViewHolder> {
    private static final int TYPE_TASK = 0;
    private static final int TYPE_ADD = 1;

    /**
     * The caller's list itself, changed in place by drags, including drags run by other columns'
     * adapters.
     */
    private final List<Task> items;
    private final DragController drag;
    private final Context context;
    private final ProjectManager manager;
    private final Integer listId;
    /**
     * Lets scrollBottom and removePlaceholder be called from any thread, since the RecyclerView is
     * only touched in posted work on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RecyclerView rv;

    /** True while the pending new card's placeholder shows at the bottom. */
    public boolean showPlaceholderBottom;
    /**
     * An empty Task that stands for the card being created; null when no card is pending.
     * onBindViewHolder compares it by identity.
     */
    private Task placeholder;

    public ListAdapter(List<Task> items, DragController drag, Context context, ProjectManager manager, Integer listId, Boolean showHeader) {
        this.items = items;
        this.drag = drag;
        this.context = context;
        this.manager = manager;
        this.listId = listId;
    }

    public void setRv(RecyclerView rv) {
        this.rv = rv;
        // Every column's RecyclerView gets a listener, so a drag can enter any column.
        rv.setOnDragListener((v, event) -> onDrag(event));
    }

    private int offset() {
        // Equals 1 when the placeholder sits above the cards and shifts each card down one
        // position; otherwise 0.
        return placeholder != null && !showPlaceholderBottom ? 1 : 0;
    }

    /** The task shown at the position: a card, the placeholder, or null for the add row. */
    private Task taskAt(int position) {
        // Example: 3 cards with the placeholder on top give 5 positions, where 0 is the
        // placeholder, 1 to 3 are the cards and 4 is the add row.
        int index = position - offset();
        if (index >= 0 && index < items.size()) {
            return items.get(index);
        }
        // Off the card range, the last position is the add row and any other position is the
        // placeholder. With the placeholder at the bottom and 3 cards, position 3 is the
        // placeholder and 4 is the add row.
        return position == getItemCount() - 1 ? null : placeholder;
    }

    @Override
    public int getItemCount() {
        // Counts the cards, plus one for a pending placeholder, plus the add row, so the count is
        // at least 1.
        return items.size() + (placeholder != null ? 1 : 0) + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the add row maps to null, so only that row gets TYPE_ADD; the placeholder uses a
        // task row.
        return taskAt(position) == null ? TYPE_ADD : TYPE_TASK;
    }

    @NonNull
    @Override
    public ListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_ADD) {
            // The add row is text built in code with 12 dp padding on every side. Its holder finds
            // none of list_row's views, so all its fields are null.
            TextView add = new TextView(context);
            int padding = Utils.dpToPixels(context, 12);
            add.setPadding(padding, padding, padding, padding);
            add.setText("+ Add task");
            return new ListViewHolder(add);
        }
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return new ListViewHolder(LayoutInflater.from(context).inflate(R.layout.list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ListViewHolder holder, int position) {
        final Task task = taskAt(position);
        if (task == null) {
            holder.itemView.setOnClickListener(v -> addTask());
            return;
        }
        // The pending placeholder and the dragged card are drawn in placeholder style and skip the
        // click and long-press setup below.
        if (task == placeholder || (drag.getDragged() != null && task == drag.draggedTask)) {
            task.populateCell(holder, context);
            task.styleAsPlaceholder(holder);
            return;
        }
        task.style(holder);
        task.populateCell(holder, context);
        holder.itemView.setOnClickListener(v -> BoardViewManager.openTask(String.valueOf(task.id)));
        holder.itemView.setOnLongClickListener(v -> {
            // dragStart records the card and its column first. The task travels as the drag's
            // local state, and the rebind redraws it as a placeholder; returning true consumes the
            // long press.
            drag.dragStart(v, rv, task);
            v.startDragAndDrop(null, new View.DragShadowBuilder(v), task, 0);
            notifyDataSetChanged();
            return true;
        });
    }

    /**
     * Asks JavaScript for a new card in this list, at the top when the project adds tasks there, and
     * shows its placeholder until removePlaceholder.
     */
    private void addTask() {
        // Anything other than TRUE, including null, puts the placeholder at the bottom.
        showPlaceholderBottom = !Boolean.TRUE.equals(manager.features().tasksGoesToTop);
        placeholder = new Task();
        notifyDataSetChanged();
        // A sprint is sent only in a sprint view; otherwise null goes out.
        Integer sprint = manager.isCurrentViewSprintView() ? manager.selectedSprint : null;
        BoardViewManager.addTask(manager.projectId, listId, sprint, showPlaceholderBottom);
    }

    public void scrollBottom() {
        // The last position is the add row, so the list scrolls past every card.
        mainHandler.post(() -> rv.scrollToPosition(getItemCount() - 1));
    }

    public void removePlaceholder() {
        mainHandler.post(() -> {
            // Also resets the placement flag, so the next pending card starts from the default of
            // top.
            placeholder = null;
            showPlaceholderBottom = false;
            notifyDataSetChanged();
        });
    }

    /**
     * Returning true for every action, ACTION_DRAG_STARTED included, keeps this column receiving
     * the drag's later events.
     */
    private boolean onDrag(DragEvent event) {
        // Reads the dragged task from the shared controller, not from the event's local state.
        Task task = drag.draggedTask;
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_LOCATION:
                // Location events are ignored once the controller holds no dragged view.
                if (drag.getDragged() != null) {
                    moveDragged(task, event);
                }
                return true;
            case DragEvent.ACTION_DROP:
                if (drag.getDragged() != null) {
                    // Location events have already placed the card in this list, so its current
                    // index is the drop position sent.
                    BoardViewManager.moveTask(task.id, listId, items.indexOf(task));
                    drag.dragEnd();
                }
                notifyDataSetChanged();
                return true;
            // Every listening column receives this event when the drag finishes, dropped or not,
            // so each one clears the drag and redraws without the placeholder.
            case DragEvent.ACTION_DRAG_ENDED:
                drag.dragEnd();
                notifyDataSetChanged();
                return true;
            default:
                return true;
        }
    }

    /** Moves the dragged card to the place under the pointer, from another list if need be. */
    private void moveDragged(Task task, DragEvent event) {
        // When draggedLocation reports true, the list scrolls 40 dp toward the pointer's half.
        // With a height of 800, y=600 scrolls down and y=100 scrolls up.
        if (drag.draggedLocation(rv, event)) {
            int step = Utils.dpToPixels(context, 40);
            rv.scrollBy(0, event.getY() > rv.getHeight() / 2f ? step : -step);
        }
        View under = rv.findChildViewUnder(event.getX(), event.getY());
        // Takes the position under the pointer minus the top placeholder's offset. Over empty
        // space the index is items.size(), the end.
        int index = under != null ? rv.getChildAdapterPosition(under) - offset() : items.size();
        RecyclerView from = drag.getDraggedParent();
        // Entering a new column removes the card from the previous column's list and makes this
        // column the drag's parent, so later moves stay local.
        if (from != rv) {
            ListAdapter previous = (ListAdapter) from.getAdapter();
            previous.items.remove(task);
            previous.notifyDataSetChanged();
            drag.setDraggedParent(rv);
        } else if (items.indexOf(task) == index) {
            return;
        } else {
            items.remove(task);
        }
        // Clamped to 0..size. Example: 3 cards, one removed and the pointer over the add row at
        // index 3, so min(3, 2) appends the card; a negative index goes to the top.
        items.add(Math.max(0, Math.min(index, items.size())), task);
        notifyDataSetChanged();
    }

    /**
     * Holds the views of a list_row card; for the add row every field is null.
     */
    public static class ListViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout frameLayout;
        public FlexboxLayout content;
        public TextView text;
        public ImageView cover;
        public LinearLayout assigneesContainer;

        public ListViewHolder(View view) {
            super(view);
            frameLayout = view.findViewById(R.id.frameLayout);
            content = view.findViewById(R.id.content);
            text = view.findViewById(R.id.text);
            cover = view.findViewById(R.id.cover);
            assigneesContainer = view.findViewById(R.id.assigneesContainer);
        }
    }
}
