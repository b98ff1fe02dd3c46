/*
 * Keeps the state of one drag: dragStart records the view, its RecyclerView and its task, and
 * dragEnd clears the view and parent but leaves draggedTask set. draggedLocation reports, from
 * successive drag positions, whether the pointer is in the edge band it is moving toward.
 */
package pm.ora.mobile.draggable;

import android.view.DragEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import pm.ora.mobile.projectData.Task;

public class DragController {
    private View dragged;
    private RecyclerView draggedParent;
    public Task draggedTask;
    private float _x;
    private float _y;


    public void dragStart(View v, RecyclerView parent, Task task) {
        dragged = v;
        draggedParent = parent;
        draggedTask = task;
    }

    public boolean draggedLocation(View view, DragEvent event) {
        float currentX = event.getX();
        float currentY = event.getY();
        float maxDelta = 5f;
        int threshold = 10;
        int maxY = view.getHeight();

        if (_x == currentX && _y == currentY) return false;

        // Moves of 5 pixels or less on both axes return false and keep the old reference point,
        // which starts at 0,0.
        if (Math.abs(_x - currentX) > maxDelta || Math.abs(_y - currentY) > maxDelta) {
            int direction = currentY > _y ? 1 : -1;
            _x = currentX;
            _y = currentY;

            // The band is a tenth of the height by integer division: with height 500, moving down
            // at y 460 gives true (460 > 450), and moving up at y 40 gives true (40 < 50).
            return direction > 0 ? currentY > maxY - (maxY / threshold) : currentY < maxY / threshold;
        }

        return false;
    }

    public RecyclerView getDraggedParent() {
        return draggedParent;
    }

    public void setDraggedParent(RecyclerView parent){
        draggedParent = parent;
    }

    public View getDragged() {
        return dragged;
    }

    public void dragEnd() {
        dragged = null;
        draggedParent = null;
    }
}
