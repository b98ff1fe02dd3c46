package pm.ora.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays React Native's part under Robolectric: starts the app, creates the board "CMKanban" through
 * its view manager with the sample project, applies a filter, sends an update through
 * "CMKanbanUpdater", taps a card, and prints what the board shows and what it sent to JavaScript;
 * then opens the library's home screen and prints what it shows.
 * Not part of the test run: `mvn test -Dtest=BoardExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardExample {

    @Test
    public void run() throws IOException {
        // The sample project is read from a path relative to the working directory, so the example
        // must run from the project root.
        BoardView board = startBoard(props("projectData", sampleProject()));
        System.out.println("== The sample project\n" + describe(board));

        // The filter goes in as a JSON string of task ids; the board has to lay itself out again
        // before describe() shows the result.
        bridge().getViewManager("CMKanban").updateProperties(board, props("filteredTasks", "{\"tasks\":[101,103]}"));
        // settle(1s) moves the clock 1.25 s in all, about 78 frames at the 16 ms frame delay.
        settle(Duration.ofSeconds(1));
        System.out.println("== Filtered to tasks 101 and 103\n" + describe(board));

        // The id argument, 107, matches the id inside the JSON.
        bridge().callNativeMethod("CMKanbanUpdater", "newTask", 107,
                "{\"id\":107,\"projectId\":7,\"listId\":12,\"position\":0.5,\"title\":\"Review the release notes\","
                        + "\"archived\":false,\"deleted\":false,\"checklist\":\"1/3\",\"dueDate\":\"2099-01-05T10:00:00Z\"}");
        settle(Duration.ofMillis(400));
        System.out.println("== After CMKanbanUpdater.newTask(107)\n" + describe(board));

        // This throws IndexOutOfBoundsException when no card shows, for example after the filter
        // hides every card.
        cards(board).get(0).performClick();
        System.out.println("== Events sent to JavaScript");
        // Each pair is an event name and its payload, in the order the board emitted them.
        for (Pair<String, Object> event : bridge().getCurrentReactContext().getEmittedEvents()) {
            System.out.println(event.first + " " + event.second);
        }
    }

    /** Opens the library's home screen as a host app would, and prints what it shows. */
    @Test
    public void home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                HomeActivity.newIntent(RuntimeEnvironment.getApplication(), "")).setup().get();
        View tabs = home.findViewById(com.melvinia.beacon.ui.R.id.homeTabs);
        // This tries at most 40 rounds of settle(Duration.ZERO), at 250 ms of clock and 500 ms of
        // real sleep each, so 10 s of clock and 20 s of waiting before giving up.
        for (int i = 0; i < 40 && tabs.getVisibility() != View.VISIBLE; i++) {
            settle(Duration.ZERO);
        }
        System.out.println("== The library's home screen\n" + text(home.findViewById(android.R.id.content)));
    }

    static String sampleProject() throws IOException {
        return new String(Files.readAllBytes(Paths.get("example/sample-project.json")), "UTF-8");
    }

    static Map<String, Object> props(String name, Object value) {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put(name, value);
        return props;
    }

    static ReactInstanceManager bridge() {
        return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    /** Starts MainActivity and shows the board created with the props, as React Native would. */
    static BoardView startBoard(Map<String, ?> props) {
        // The board lays itself out again on every frame, so frames come only as the clock moves on.
        ShadowChoreographer.setPaused(true);
        // While the choreographer is paused, frames fire only as idleFor moves the clock on; 250
        // ms gives about 15 frames.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast throws ClassCastException if the CMKanban manager creates any other view type.
        BoardView board = (BoardView) bridge().createView("CMKanban", activity, props);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(board);
        // This lets the first layout and the board's startup work run before anything is read.
        settle(Duration.ZERO);
        return board;
    }

    /** Lets background work and the main thread's due tasks run, then moves the clock on. */
    static void settle(Duration duration) {
        try {
            // The real sleep lets work on other threads finish, because the paused main looper
            // does not wait for it.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // settle(1s) idles 1.2 s here and a further 50 ms on the next line, so duration plus 250
        // ms in all.
        shadowOf(Looper.getMainLooper()).idleFor(duration.plusMillis(200));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static ViewGroup find(View root, int id) {
        // The generic findViewById casts to ViewGroup; it returns null when the id is absent, and
        // callers then throw NullPointerException.
        return root.findViewById(id);
    }

    /** The card views of every column, left to right and top to bottom. */
    static List<View> cards(BoardView board) {
        List<View> cards = new ArrayList<>();
        ViewGroup columns = find(board, R.id.board);
        for (int c = 0; c < columns.getChildCount(); c++) {
            // A column without a list, the add-list column, gives null and adds no cards.
            RecyclerView rv = columns.getChildAt(c).findViewById(R.id.rv);
            for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
                // Only rows with the id frameLayout count as cards; other rows in the list are
                // skipped.
                if (rv.getChildAt(i).getId() == R.id.frameLayout) {
                    cards.add(rv.getChildAt(i));
                }
            }
        }
        return cards;
    }

    /** The view tabs, then each column with its cards, one line a card. */
    static String describe(BoardView board) {
        StringBuilder out = new StringBuilder("tabs:");
        ViewGroup tabs = find(board, R.id.viewsContainer);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            out.append(" [").append(text(tabs.getChildAt(i))).append("]");
        }
        ViewGroup columns = find(board, R.id.board);
        for (int c = 0; c < columns.getChildCount(); c++) {
            View column = columns.getChildAt(c);
            RecyclerView rv = column.findViewById(R.id.rv);
            // A column without a list is taken to be the add-list column.
            if (rv == null) {
                out.append("\n| add-list column");
                continue;
            }
            View header = column.findViewById(R.id.listHeader);
            // A hidden header prints as "(no header)" rather than its text.
            out.append("\n| column ").append(header.getVisibility() == View.VISIBLE ? text(header) : "(no header)");
            for (int i = 0; i < rv.getChildCount(); i++) {
                View row = rv.getChildAt(i);
                // Rows that are not cards print their text without the "card" prefix.
                out.append("\n|   ").append(row.getId() == R.id.frameLayout ? "card " + text(row) : text(row));
            }
        }
        return out.toString();
    }

    /** The texts within a view, with [image] for each picture and icon that shows. */
    static String text(View view) {
        if (view instanceof TextView) {
            // TextViews are read whatever their visibility.
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ImageView) {
            // An image counts only when it is visible and laid out with a non-zero height.
            return view.getVisibility() == View.VISIBLE && view.getHeight() != 0 ? "[image]" : "";
        }
        StringBuilder out = new StringBuilder();
        // GONE groups give nothing, but INVISIBLE ones are still read.
        if (view instanceof ViewGroup && view.getVisibility() != View.GONE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = text(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    // Non-empty child texts are joined with single spaces.
                    out.append(out.length() > 0 ? " " : "").append(child);
                }
            }
        }
        return out.toString();
    }
}
