/*
 * Checks small helpers: duration and date text from Utils, finding a task by id, and the
 * SortByRoll order by position.
 */
package pm.ora.mobile.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import pm.ora.mobile.projectData.Task;

public class UtilsTest {
    @Test
    public void timeToStringGivesHoursAndMinutesOrNothing() {
        // Seconds are dropped and a zero part is left out: "0:45:10" gives 45m and "03:00" gives
        // 3h; all-zero, empty or non-numeric input gives null.
        assertEquals("2h 30m", Utils.timeToString("2:30:00"));
        assertEquals("3h", Utils.timeToString("03:00"));
        assertEquals("45m", Utils.timeToString("0:45:10"));
        assertNull(Utils.timeToString("0:00:00"));
        assertNull(Utils.timeToString(""));
        assertNull(Utils.timeToString("soon"));
    }

    @Test
    public void toCalendarDateShowsTheMonthOnlyWhenAsked() {
        // The deprecated Date constructor counts years from 1900 and takes a zero-based month,
        // here given through the Calendar constant.
        Date date = new Date(126, Calendar.MARCH, 5);
        assertEquals("Mar 5", Utils.toCalendarDate(date, true));
        assertEquals("5", Utils.toCalendarDate(date, false));
    }

    private static Task task(int id, Double position) {
        Task task = new Task();
        task.id = id;
        task.position = position;
        return task;
    }

    @Test
    public void tasksAreFoundByIdAndSortedByPositionWithUnpositionedFirst() {
        List<Task> tasks = new ArrayList<>(Arrays.asList(task(1, 2.5), task(2, null), task(3, 1.0)));
        // Matching is by id alone: task 3 with position 9.0 still finds index 2.
        assertEquals("another instance of a task is found by its id", 2, Utils.getTaskIndex(tasks, task(3, 9.0)));
        assertEquals(-1, Utils.getTaskIndex(tasks, task(4, 1.0)));
        // A null position sorts first, then the rest ascend: 2 (null), 3 (1.0), 1 (2.5).
        Collections.sort(tasks, new SortableElement.SortByRoll());
        assertEquals(Integer.valueOf(2), tasks.get(0).id);
        assertEquals(Integer.valueOf(3), tasks.get(1).id);
        assertEquals(Integer.valueOf(1), tasks.get(2).id);
    }
}
