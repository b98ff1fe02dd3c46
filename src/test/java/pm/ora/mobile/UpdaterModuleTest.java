/*
 * Drives the CMKanbanUpdater native module through the bridge as JavaScript would, against a board
 * started from the sample project before each test. It checks the board's text description, its
 * tabs and its views after each batch of calls. Every call is followed by settle, so the UI work
 * it queues has run before anything is read. The calls within a test build on each other's
 * results.
 */
package pm.ora.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pm.ora.mobile.BoardExample.bridge;
import static pm.ora.mobile.BoardExample.describe;
import static pm.ora.mobile.BoardExample.find;
import static pm.ora.mobile.BoardExample.props;
import static pm.ora.mobile.BoardExample.sampleProject;
import static pm.ora.mobile.BoardExample.settle;
import static pm.ora.mobile.BoardExample.startBoard;
import static pm.ora.mobile.BoardExample.text;

import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pm.ora.mobile.projectData.ProjectStore;

/** Live updates that JavaScript sends through CMKanbanUpdater, as the board shows them. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterModuleTest {
    private BoardView board;

    @Before
    public void showSampleProject() throws Exception {
        board = startBoard(props("projectData", sampleProject()));
    }

    private void call(String method, Object... args) {
        bridge().callNativeMethod("CMKanbanUpdater", method, args);
        settle(Duration.ZERO);
    }

    /**
     * Builds a task's JSON with projectId fixed at 7; task(107, 12, 0.5, "Review the notes") gives
     * {"id":107,"projectId":7,"listId":12,"position":0.5,...}.
     */
    static String task(int id, int listId, double position, String title) {
        return "{\"id\":" + id + ",\"projectId\":7,\"listId\":" + listId + ",\"position\":" + position
                + ",\"title\":\"" + title + "\",\"archived\":false,\"deleted\":false}";
    }

    /**
     * The more text is spliced in raw before the closing brace, so it must be empty or start with
     * a comma.
     */
    private static String element(int id, String title, double position, String more) {
        return "{\"id\":" + id + ",\"projectId\":7,\"title\":\"" + title + "\",\"position\":" + position + more + "}";
    }

    /**
     * The first line of the description holds the view tabs, e.g. tabs: [Plans] [Board] [Sprint
     * 4].
     */
    private String tabs() {
        return describe(board).split("\n")[0];
    }

    @Test
    public void taskUpdatesShowOnTheBoard() {
        // Traced: 107 lands in list 12 at 0.5 and then moves to 2, and 108 belongs to project 8
        // and never shows. 102 moves to list 13, 101 goes, 103 joins list 12 at 1 and 109 at 3. So
        // Doing reads 103, 107, 109, and To do is left empty.
        call("newTask", 107, task(107, 12, 0.5, "Review the notes"));
        call("newTask", 108, task(108, 12, 3, "Other project's task").replace("\"projectId\":7", "\"projectId\":8"));
        call("updateTask", 107, task(107, 12, 2, "Review the notes"));
        call("updateTask", 102, task(102, 13, 1, "Write the API docs"));
        call("removeTask", 101, task(101, 11, 2, "Design the login screen"));
        call("updateTask", 103, task(103, 12, 1, "Fix the crash on launch"));
        call("newTask", 109, task(109, 12, 3, "Tidy up"));
        assertTrue(describe(board), describe(board).endsWith("| column To do Edit Delete\n|   + Add task\n"
                + "| column Doing Edit Delete\n|   card Fix the crash on launch\n|   card Review the notes\n|   card Tidy up\n|   + Add task\n"
                + "| column Done Edit Delete\n|   card Write the API docs\n|   + Add task\n| add-list column"));
    }

    @Test
    public void listUpdatesShowOnTheBoard() {
        // Blocked comes in at 2.5 and list 11, renamed Backlog, moves to 4, so both follow Doing
        // in position order; Done is removed.
        call("newList", 15, element(15, "Blocked", 2.5, ",\"archived\":false"));
        call("updateList", 11, element(11, "Backlog", 4, ",\"archived\":false"));
        call("removeList", 13, element(13, "Done", 3, ",\"archived\":false"));
        String shown = describe(board);
        assertTrue(shown, shown.contains("| column Doing Edit Delete\n|   card Fix the crash on start #14 [image] 2 1h 15m [image]\n"
                + "|   + Add task\n| column Blocked Edit Delete\n|   + Add task\n| column Backlog Edit Delete\n|   card Write the API docs #13\n"));
        assertTrue(shown, shown.endsWith("| add-list column"));
    }

    @Test
    public void viewAndSprintUpdatesShowOnTheBoard() {
        ((ViewGroup) find(board, R.id.viewsContainer)).getChildAt(2).findViewById(R.id.view_title).performClick();
        // Before the updates the third tab is selected; view 300 then moves to position 0, and the
        // selection follows the view to the first tab and keeps showing its Next quarter column.
        call("newView", 400, element(400, "Ideas", 4, ""));
        call("updateView", 300, element(300, "Plans", 0, ""));
        assertEquals("tabs: [Plans] [Board] [Sprint 4] [Ideas]", tabs());
        TextView selected = ((ViewGroup) find(board, R.id.viewsContainer)).getChildAt(0).findViewById(R.id.view_title);
        assertEquals("the changed view stays selected", board.getResources().getColor(R.color.white), selected.getCurrentTextColor());
        assertTrue(describe(board), describe(board).contains("| column Next quarter Edit Delete\n"));
        call("removeView", 400, element(400, "Ideas", 4, ""));
        // Renaming the active sprint renames its tab; removing it leaves a generic Sprints tab.
        call("updateSprint", 41, element(41, "Sprint 4b", 0, ",\"state\":\"active\""));
        assertEquals("tabs: [Plans] [Board] [Sprint 4b]", tabs());
        call("removeSprint", 41, element(41, "Sprint 4b", 0, ",\"state\":\"active\""));
        assertEquals("tabs: [Plans] [Board] [Sprints]", tabs());

        // Sprint 43 is added as unactive and the sprint tab becomes a Spinner; the replace lets
        // Sprint 5 and Sprint 6 come in either order, while Sprint 3 must still be last.
        call("newSprint", 43, element(43, "Sprint 6", 0, ",\"state\":\"unactive\""));
        ((ViewGroup) find(board, R.id.viewsContainer)).getChildAt(2).findViewById(R.id.view_title).performClick();
        settle(Duration.ZERO);
        Spinner sprints = (Spinner) ((ViewGroup) find(board, R.id.viewsContainer)).getChildAt(2);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < sprints.getCount(); i++) {
            titles.add(((ProjectStore.Sprints) sprints.getItemAtPosition(i)).title);
        }
        assertEquals("[Sprint 5, Sprint 6, Sprint 3]", titles.toString().replace("Sprint 6, Sprint 5", "Sprint 5, Sprint 6"));
    }

    @Test
    public void removeAllPlaceholdersRemovesThePendingCard() {
        // Done has no cards, so its first child is the add row; tapping it adds a pending card,
        // and removeAllPlaceholders takes that away again, leaving just + Add task.
        RecyclerView done = ((ViewGroup) find(board, R.id.board)).getChildAt(2).findViewById(R.id.rv);
        done.getChildAt(0).performClick();
        settle(Duration.ZERO);
        assertEquals(2, done.getChildCount());
        call("removeAllPlaceholders");
        assertEquals("+ Add task", text(done.getChildAt(0)));
        assertEquals(1, done.getChildCount());
    }

    @Test
    public void getFirebaseTokenHandsTheTokenToTheCallback() {
        List<Object> tokens = new ArrayList<>();
        // Both requests go in before settle runs, and both callbacks get the same non-empty
        // string.
        bridge().callNativeMethod("CMKanbanUpdater", "getFirebaseToken", (com.facebook.react.bridge.Callback) args -> tokens.add(args[0]));
        bridge().callNativeMethod("CMKanbanUpdater", "getFirebaseToken", (com.facebook.react.bridge.Callback) args -> tokens.add(args[0]));
        settle(Duration.ZERO);
        assertEquals(2, tokens.size());
        assertTrue(tokens.get(0) instanceof String && !((String) tokens.get(0)).isEmpty());
        assertEquals("the token is kept", tokens.get(0), tokens.get(1));
    }
}
