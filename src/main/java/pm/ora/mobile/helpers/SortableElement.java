package pm.ora.mobile.helpers;

import java.util.Comparator;

/**
 * A board element that the server orders by position: tasks within a list, lists within a view and
 * the views themselves.
 */
public class SortableElement {
    public Integer id;
    public Double position;

    /**
     * Ascending position; an element without a position comes first.
     */
    public static class SortByRoll implements Comparator<SortableElement> {
        @Override
        public int compare(SortableElement a, SortableElement b) {
            if (a.position == null || b.position == null) {
                // Two null positions compare equal, and Collections.sort is stable, so they keep
                // their order. For example, null, 2.0, 1.0 sorts to null, 1.0, 2.0.
                return a.position == null ? (b.position == null ? 0 : -1) : 1;
            }
            return Double.compare(a.position, b.position);
        }
    }
}
