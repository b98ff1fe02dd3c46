/*
 * Checks what the board view shows for the sample project and which events it sends back through
 * the React context. lastEvent formats the most recently emitted event as its name and payload
 * map, and column(i) is the ith child of the board container, where the child after the list
 * columns is the add-list column. Tests cover column order and card details, hidden archived
 * items, list and task actions, dragging a card into another column, moving an added empty view
 * into the rebuilt board, and layout stopping once the board leaves its window.
 */
package pm.ora.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pm.ora.mobile.BoardExample.bridge;
import static pm.ora.mobile.BoardExample.cards;
import static pm.ora.mobile.BoardExample.describe;
import static pm.ora.mobile.BoardExample.find;
import static pm.ora.mobile.BoardExample.props;
import static pm.ora.mobile.BoardExample.sampleProject;
import static pm.ora.mobile.BoardExample.settle;
import static pm.ora.mobile.BoardExample.startBoard;
import static pm.ora.mobile.BoardExample.text;

import android.util.Pair;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BoardViewTest {
    private BoardView board;

    @Before
    public void showSampleProject() throws Exception {
        board = startBoard(props("projectData", sampleProject()));
    }

    private String lastEvent() {
        // Needs at least one emitted event; with none, get(-1) throws.
        List<Pair<String, Object>> events = bridge().getCurrentReactContext().getEmittedEvents();
        Pair<String, Object> last = events.get(events.size() - 1);
        return last.first + " " + last.second;
    }

    private View column(int index) {
        return ((ViewGroup) find(board, R.id.board)).getChildAt(index);
    }

    @Test
    public void showsViewTabsColumnsInPositionOrderAndCardDetails() {
        String shown = describe(board);
        assertTrue(shown, shown.startsWith("tabs: [Board] [Sprint 4] [Roadmap]\n| column To do Edit Delete\n"
                + "|   card Write the API docs #13\n|   card [image] Design the login screen Bug UI #12 [image] "));
        assertTrue(shown, shown.contains("[image] 3 [image] 2h 30m 3 8 [image] 2/5 [image] Beta Mar 12 [image] [image]\n"));
        assertTrue(shown, shown.contains("| column Doing Edit Delete\n|   card Fix the crash on start #14 [image] 2 1h 15m [image]\n"));
        assertTrue(shown, shown.endsWith("| column Done Edit Delete\n|   + Add task\n| add-list column"));
        assertFalse("archived lists and tasks stay hidden", shown.contains("Old ideas") || shown.contains("Set up CI"));
    }

    @Test
    public void boardActionsAreSentToJavaScript() {
        // Index 3 comes after the three list columns (To do, Doing, Done), which is the add-list
        // column.
        View addListColumn = column(3);
        addListColumn.findViewById(R.id.addList).performClick();
        ((EditText) addListColumn.findViewById(R.id.addListInput)).setText("Review");
        addListColumn.findViewById(R.id.addListSubmit).performClick();
        // The event carries project 7, view 0 and the typed title.
        assertEquals("ADD_LIST {projectId=7, viewId=0, title=Review}", lastEvent());

        // The first card is task 102.
        cards(board).get(0).performClick();
        assertEquals("OPEN_TASK {taskId=102}", lastEvent());

        // Column 1 is Doing, whose list ID is 12.
        column(1).findViewById(R.id.listEdit).performClick();
        assertEquals("EDIT_LIST {projectId=7, listId=12}", lastEvent());
        column(1).findViewById(R.id.listDelete).performClick();
        assertEquals("DELETE_LIST {projectId=7, listId=12}", lastEvent());

        RecyclerView done = column(2).findViewById(R.id.rv);
        // Done has no cards, so its first list child is the add-task row.
        done.getChildAt(0).performClick();
        assertEquals("ADD_TASK {projectId=7, listId=13, top=false}", lastEvent());
        settle(Duration.ZERO);
        // After settling, Done shows an empty card ahead of its add-task row.
        assertTrue(describe(board), describe(board).endsWith("| column Done Edit Delete\n|   card \n|   + Add task\n| add-list column"));
        // The pending card's content has alpha 0, so only its space shows until JavaScript
        // supplies the task.
        assertEquals("the pending card shows as a placeholder", 0f, done.getChildAt(0).findViewById(R.id.content).getAlpha(), 0);
    }

    @Test
    public void aCardDroppedInAnotherColumnIsMovedThere() {
        View card = cards(board).get(0);
        // A long click starts the drag and returns true when handled.
        assertTrue(card.performLongClick());
        RecyclerView doing = column(1).findViewById(R.id.rv);
        // One pixel above the bottom of Doing's list lies below its only card, so the drop lands
        // at index 1.
        float belowTheCards = doing.getHeight() - 1;
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP}) {
            // Started, location and drop all use the same point; no clip data or description is
            // needed for this check.
            doing.dispatchDragEvent(DragEvent.obtain(action, 10, belowTheCards, 0, 0, 0, null, null, null, null, null, false));
        }
        // Task 102 goes to list 12 at index 1, just after the existing card.
        assertEquals("MOVE_TASK {taskId=102, listId=12, newIndex=1}", lastEvent());
        settle(Duration.ZERO);
        // After settling, the moved card sits below the card already in Doing.
        assertTrue(describe(board), describe(board).contains("| column Doing Edit Delete\n"
                + "|   card Fix the crash on start #14 [image] 2 1h 15m [image]\n|   card Write the API docs #13\n"));
    }

    @Test
    public void theEmptyViewOfABoardWithoutListsMovesToTheRebuiltBoard() throws Exception {
        // Every "archived": false} in the sample is flipped to true, which leaves a board without
        // visible lists.
        board = startBoard(props("projectData", sampleProject().replace("\"archived\": false}", "\"archived\": true}")));
        View empty = new View(board.getContext());
        ((BoardViewManager) bridge().getViewManager("CMKanban")).addView(board, empty, 0);
        // A prop update rebuilds the board, and the empty view must follow into the first column's
        // emptyListFragment container.
        bridge().getViewManager("CMKanban").updateProperties(board, props("selectedTasks", "{\"tasks\":[]}"));
        assertEquals(column(0).findViewById(R.id.emptyListFragment), empty.getParent());
    }

    @Test
    public void aBoardOutOfItsWindowStopsLayingOutEveryFrame() {
        ((ViewGroup) board.getParent()).removeView(board);
        // The board's first child asks for layout after the board has left its window.
        board.getChildAt(0).requestLayout();
        settle(Duration.ofMillis(100));
        // After 100 ms the request is still pending, so no frame callback laid the board out.
        assertTrue(board.getChildAt(0).isLayoutRequested());
    }
}
