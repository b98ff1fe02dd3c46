/*
 * Holds one list field, tasks, of Integer values; it starts null.
 */
package pm.ora.mobile;

import java.util.ArrayList;

class SelectedTasks{
    ArrayList<Integer> tasks;
}
