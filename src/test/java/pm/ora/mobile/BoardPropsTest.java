/*
 * Each test starts from the sample project loaded through projectData and reads the board back
 * through BoardExample's describe, cards and find helpers. setProp passes one prop to the board
 * through the "CMKanban" view manager and lets a second of pending work run, and clickTab taps a
 * view tab's title and runs only work that is already due. Tests cover filtering and selecting
 * tasks by ID from JSON, which updatedData is applied, and switching between the board, sprint and
 * roadmap views.
 */
package pm.ora.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pm.ora.mobile.BoardExample.bridge;
import static pm.ora.mobile.BoardExample.cards;
import static pm.ora.mobile.BoardExample.describe;
import static pm.ora.mobile.BoardExample.find;
import static pm.ora.mobile.BoardExample.props;
import static pm.ora.mobile.BoardExample.sampleProject;
import static pm.ora.mobile.BoardExample.settle;
import static pm.ora.mobile.BoardExample.startBoard;

import android.view.ViewGroup;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The props that JavaScript sets on the board after its project, and switching views and sprints. */
@RunWith(RobolectricTestRunner.class)
public class BoardPropsTest {
    private BoardView board;

    @Before
    public void showSampleProject() throws Exception {
        // Runs before every test, so each one begins from an unchanged sample board.
        board = startBoard(props("projectData", sampleProject()));
    }

    private void setProp(String name, String value) {
        bridge().getViewManager("CMKanban").updateProperties(board, props(name, value));
        // One second of settling lets the board rebuild after the prop before the test reads it.
        settle(Duration.ofSeconds(1));
    }

    private void clickTab(int index) {
        ((ViewGroup) find(board, R.id.viewsContainer)).getChildAt(index).findViewById(R.id.view_title).performClick();
        // Zero duration runs only work that is already due.
        settle(Duration.ZERO);
    }

    @Test
    public void filteredTasksShowOnlyTheirCardsUntilCleared() {
        // Only task 103 matches the filter, so a single card remains.
        setProp("filteredTasks", "{\"tasks\":[103]}");
        assertEquals(1, cards(board).size());
        assertTrue(describe(board), describe(board).contains("|   card Fix the crash on start"));
        // A null prop clears the filter and brings back all three cards of the board view.
        setProp("filteredTasks", null);
        assertEquals(3, cards(board).size());
    }

    @Test
    public void selectedTasksGetTheSelectedBorder() {
        setProp("selectedTasks", "{\"tasks\":[103]}");
        // The second selection replaces the first: card 0 (task 102) gets the selected border and
        // card 2, selected before, goes back to the plain one.
        setProp("selectedTasks", "{\"tasks\":[102]}");
        assertEquals(R.drawable.list_row_border_selected, shadowOf(cards(board).get(0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.list_row_border, shadowOf(cards(board).get(2).getBackground()).getCreatedFromResId());
    }

    @Test
    public void onlyTheFirstUpdatedDataRebuildsTheBoard() throws Exception {
        // Only the first rename is checked to appear; the second call, with the title "Ignored",
        // must not change the board.
        setProp("updatedData", sampleProject().replace("Write the API docs", "Write the docs"));
        setProp("updatedData", sampleProject().replace("Write the API docs", "Ignored"));
        assertTrue(describe(board), describe(board).contains("|   card Write the docs #13\n"));
    }

    @Test
    public void aTabShowsItsViewAndASprintViewItsPickedSprint() {
        // Tab 2 shows the roadmap view, with one column and no cards.
        clickTab(2);
        assertEquals("tabs: [Board] [Sprint 4] [Roadmap]\n| column Next quarter Edit Delete\n|   + Add task\n| add-list column",
                describe(board));

        clickTab(1);
        // Tab 1's slot in the views container is a Spinner of sprints, starting on "Sprint 4".
        Spinner sprints = (Spinner) ((ViewGroup) find(board, R.id.viewsContainer)).getChildAt(1);
        assertEquals("Sprint 4", ((android.widget.TextView) sprints.getSelectedView()).getText().toString());
        assertTrue(describe(board), describe(board).endsWith("| column Sprint to do Edit Delete\n|   card Ship the beta #16\n"
                + "|   + Add task\n| column (no header)\n|   + Add task\n| add-list column"));
        // Picking another sprint and settling rebuilds the columns with that sprint's card.
        sprints.setSelection(1);
        settle(Duration.ZERO);
        assertTrue(describe(board), describe(board).contains("| column Sprint to do Edit Delete\n|   card Plan the release #17\n"));
    }
}
